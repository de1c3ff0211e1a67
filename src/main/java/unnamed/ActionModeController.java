package unnamed;

import androidx.appcompat.view.ActionMode;

/**
 * The contextual action bar (selection mode) a screen has started; it is hidden by finishing the
 * action mode.
 */
public class ActionModeController {

    private ActionMode actionMode;

    public ActionModeController(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /** Closes the contextual action bar; nothing happens when it is closed already. */
    public void hideActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }
}
