package unnamed;

import com.welsanor.settings.timeslot.TimeslotAdapter;

import java.util.List;

/**
 * The period list of the time slot editor ({@link PeriodListFragment}).
 */
public interface PeriodListView extends BaseView<PeriodListPresenter> {

    /** Replaces the shown periods and brings the one at updatedIndex into view. */
    void showPeriods(List<TimeslotAdapter.TimeslotItem> periods, int updatedIndex);
}
