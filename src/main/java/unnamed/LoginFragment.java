package unnamed;

import android.app.Activity;

import com.welsanor.frsipacute.login.ForgotPasswordActivity;
import com.welsanor.frsipacute.login.profile.ProfilesActivity;

import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.RootForgotPasswordActivity;

import welsanor.com.root.R;

/**
 * The Acute flavor's login form: the generic layout, the server typed by the user, this flavor's
 * forgot-password and profile screens.
 */
public class LoginFragment extends AbstractLoginFragment {

    /** No fixed server: the one typed in the form is used. */
    @Override
    public String getServerName() {
        return null;
    }

    @Override
    public Class<? extends RootForgotPasswordActivity> getForgotPasswordActivityClass() {
        return ForgotPasswordActivity.class;
    }

    @Override
    public Class<? extends Activity> getProfileActivityClass() {
        return ProfilesActivity.class;
    }

    @Override
    public boolean isDomainHidden() {
        return false;
    }

    @Override
    public int getButtonColor() {
        return R.color.colorPrimary;
    }
}
