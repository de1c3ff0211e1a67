/*
 * Passes the call-forward lookup result to RootSettingsViewModel: success reports a start result
 * first, then publishes the forward number.
 */
package unnamed;

public final class ProfileRegistrationCallback implements ProfileCallback {
    public final RootSettingsViewModel viewModel;

    public ProfileRegistrationCallback(RootSettingsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCallForward(String callForward) {
        viewModel.handleStartResult(true, false, (String) null);
        // A null or empty number leaves the view model's stored forward number unchanged.
        if (callForward != null && callForward.length() > 0) {
            viewModel.setCallForwardNumber(callForward);
        }
    }

    @Override
    public void onError(boolean noPermission, String errorMsg) {
        viewModel.handleStartResult(false, noPermission, errorMsg);
    }
}
