package com.welsanor.settings.timeslot;

import java.util.List;

import unnamed.TimeslotActions;
import unnamed.BaseView;

/**
 * Implemented by TimeslotFragment, whose setPresenter takes a TimeslotUserActions. Each
 * showTimeslots call replaces the whole list.
 */
public interface TimeslotView extends BaseView<TimeslotActions> {

    //true while the fragment is attached and shows its views
    boolean isActive();

    //display snackbar message
    void showSnackbar(String msg);

    //display toast message
    void showMessage(String msg);

    //add schedules to the fragment
    void showTimeslots(List<TimeslotAdapter.TimeslotItem> items,
                       List<SectionedTimeslotAdapter.SectionItem>
                               sections);

    //display timezone error message
    void showTimeZoneError(String timeZoneLocation);

    //hide timezone discrepancy error message
    void hideTimeZoneError();
}
