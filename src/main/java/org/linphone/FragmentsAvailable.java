package org.linphone;

/**
 * The screens {@link RootMainActivity} can show in its content area: the tabs, and the screens
 * opened over a tab through switchFragment / showFragment.
 */
public enum FragmentsAvailable {
    CONVERSATIONS,
    HISTORY,
    HISTORY_DETAIL,
    DIALER,
    CONTACTS,
    CONTACT,
    FRSIPCONTACTEDIT,
    FRSIPCONTACTOPTIONS,
    ALARM_HISTORY,
    ANNOUNCEMENT_DETAIL,
    SCHEDULE,
    SETTINGS,
    ABOUT,
    MYSTATUS,
    STATUSMANAGER,
    FRSIPSTATUSMANAGERNEW,
    STEPSACTIVITY,
    ADDOVERRIDE,
    TIMESLOTOVERVIEW,
    TIMESLOTEDITOR
}
