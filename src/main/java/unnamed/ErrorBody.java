package unnamed;

/**
 * A refused HTTP call: its status code and the text of its error body as the message.
 */
public final class ErrorBody {

    private final int code;
    private final String message;

    public ErrorBody(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorBody(code=" + code + ", message=" + message + ")";
    }
}
