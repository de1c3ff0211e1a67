package unnamed;

import androidx.annotation.NonNull;

/**
 * Checks and submits the four fields of the change-password dialog.
 */
public interface PasswordValidator {
    /** The dialog is on screen. */
    void start();

    /** True when the values are valid and were sent, so the dialog may close. */
    boolean validate(@NonNull PasswordField adminNewPassword, @NonNull PasswordField adminConfirmPassword,
                     @NonNull PasswordField userNewPassword, @NonNull PasswordField userConfirmPassword);
}
