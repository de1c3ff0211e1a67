package unnamed;

/**
 * The error side of a {@link com.welsanor.frsiplibrary.network.retro.Result}: a message for calls
 * that never got an answer, or the HTTP error body of a call the server refused.
 */
public final class ApiError {

    private final String message;
    private ErrorBody body;

    public ApiError() {
        this(null);
    }

    public ApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public ErrorBody getBody() {
        return body;
    }

    public void setErrorBody(ErrorBody errorBody) {
        body = errorBody;
    }

    @Override
    public String toString() {
        return "ApiError(message=" + message + ", body=" + body + ")";
    }
}
