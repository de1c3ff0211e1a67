package unnamed;

import android.app.Activity;
import android.view.View;

/** Closes the given screen when its close button is tapped. */
public class CloseButtonClickListener implements View.OnClickListener {
    private final Activity activity;

    public CloseButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
