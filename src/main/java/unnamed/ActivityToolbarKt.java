/*
 * Installs the toolbar view with the given id as the activity's support action bar, then passes
 * the resulting action bar to the callback. The callback is skipped when the activity still
 * reports no support action bar afterwards.
 */
package unnamed;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ActivityToolbarKt {
    public static final void withToolbar(AppCompatActivity activity, int toolbarId, Function1<? super ActionBar, Unit> action) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        Intrinsics.checkNotNullParameter(action, "action");
        activity.setSupportActionBar(((Toolbar)activity.findViewById(toolbarId)));
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            action.invoke(actionBar);
        }
    }
}
