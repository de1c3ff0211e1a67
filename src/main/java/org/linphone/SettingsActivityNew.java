package org.linphone;

import java.util.ArrayList;

import unnamed.PriorityItem;
import unnamed.Status;
import unnamed.TimeSlot;

/**
 * The lists the legacy settings screens share: the user's statuses (the same list SettingsActivity
 * fetches from the server), the time slots and the status/priority of each slot.
 */
public class SettingsActivityNew {

    public static ArrayList<Status> statusList = SettingsActivity.statuses;
    public static ArrayList<TimeSlot> timeSlots = new ArrayList<TimeSlot>();
    public static ArrayList<PriorityItem> priorityItems = new ArrayList<PriorityItem>();
}
