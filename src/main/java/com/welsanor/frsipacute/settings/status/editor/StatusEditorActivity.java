/*
 * Supplies the editor dialog and the color values the status editor base screen requests; the
 * accent and the background share one value.
 */
package com.welsanor.frsipacute.settings.status.editor;

import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.EditorDialogFragment;

/**
 * Status editor screen; its step dialog comes from EditorDialogFragment's factory.
 */
public class StatusEditorActivity extends RootStatusEditorActivity {
    @Override
    public EditorDialogFragment createEditorPresenter(boolean isAddScheduleMode) {
        return EditorDialogFragment.newInstance(isAddScheduleMode);
    }

    @Override
    public int getEditorThemeColorRes() {
        return 2131099724;
    }

    @Override
    public int getAccentColorRes() {
        return 2131099723;
    }

    @Override
    public int getBackgroundColorRes() {
        return 2131099723;
    }

    @Override
    public int getIndicatorColorRes() {
        return android.R.color.white;
    }

    @Override
    public int getSelectedTabColorRes() {
        return android.R.color.white;
    }

    /**
     * Normal tabs use a platform text color; selected tabs and the indicator are white.
     */
    @Override
    public int getNormalTabColorRes() {
        return android.R.color.secondary_text_light_nodisable;
    }
}
