package org.linphone;

import unnamed.Status;

/**
 * The status being edited in the newer status editor (StatusEditorNew), with its place in
 * SettingsActivityNew.statusList.
 */
public class StatusManagerNew {

    public static Status currentStatus;
    public static int currentStatusIndex;
    public static boolean isNewStatus;
    /** False while the status has changes the server has not got yet. */
    public static boolean isSaved = true;
}
