package unnamed;

import android.os.Bundle;

import com.welsanor.settings.R;

/**
 * The time period editor dialog of the time slot screens: buttons and icons in the primary
 * colour. newInstance(true) adds a period, newInstance(false) edits one (with a delete button).
 */
public class PeriodDialogFragment extends TimePeriodEditorFragment {

    public static PeriodDialogFragment newInstance(boolean isNew) {
        PeriodDialogFragment fragment = new PeriodDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.welsanor.settings.timelot.timeperiod.FrsipTimePeriodEditorFragment.ADD_OR_EDIT", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getButtonColor() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getIconColor() {
        return R.color.colorPrimary;
    }
}
