package org.linphone.setup;

/**
 * The login screen's view (the login fragment) and presenter ({@link LoginController}).
 */
public interface LoginContract {

    interface LoginView {
        void setPresenter(Presenter presenter);

        void showLoading(boolean show, String message);

        void onLoginSuccess(String username, String password, String domain, String address);

        void onLoginError(String message);

        /** The server sent a one-time code; the view opens the two-factor screen with these values. */
        void onTwoFactorRequired(String sipUsername, String sipDomain, String sipPassword, boolean forceSipHost,
                                 String username, String password, Long expiresIn);

        /** The saved login was cleared (sign-out asked for it, or a remote wipe). */
        void clearCredentials();
    }

    interface Presenter {
        void subscribe();

        void unsubscribe();

        void start();

        /** A fixed server name (from the flavor) overrides the one typed in. */
        void setServerName(String serverName);

        void login(String username, String password, String domain, boolean autoLogin);

        void onProfilesLoaded();

        boolean shouldClearCredentials();

        void setClearCredentials(boolean clear);
    }
}
