package org.linphone;

import java.util.ArrayList;

import unnamed.RoutingStep;
import unnamed.Status;

/**
 * The status being looked at or edited in the legacy status manager: the status list
 * (SettingsActivity) picks it, the steps screen (StepsActivity) and the step editor work on it.
 */
public class StatusManager {

    /** The status picked in the list, or the new one being added. */
    public static Status currentStatus;
    /** The status being added; the same object as currentStatus while isNewStatus. */
    public static Status newStatus;
    /** Name of the current status as shown and edited on the steps screen. */
    public static String statusName = "";
    /** The steps of the current status (or of the routing being edited). */
    public static ArrayList<RoutingStep> stepList = new ArrayList<RoutingStep>();
    public static boolean isNewStatus;
    public static boolean isExistingStatus;
    /** False while the current status has changes the server has not got yet. */
    public static boolean statusSaved = true;
}
