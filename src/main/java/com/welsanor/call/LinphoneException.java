package com.welsanor.call;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class LinphoneException extends Exception {
    //A custom exception class for handling all actions related to linphone frs
    public LinphoneException() {  }
    public LinphoneException(String message) {
        super(message);
    }
    public LinphoneException(Throwable cause) {
        super(cause);
    }
    public LinphoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
