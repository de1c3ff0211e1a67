package unnamed;

import androidx.annotation.NonNull;

/**
 * A change-password dialog that takes its validator from outside.
 */
public interface ValidatorReceiver {
    void setValidator(@NonNull PasswordValidator validator);

    /** Shows or hides the characters of the password fields. */
    void showPassword(boolean show);
}
