/*
 * Lists the presence states and ties each one to the Android resources used to show it: two string
 * ids (getIdentifier and getStatus) and three drawables (a full image, a line and a short line).
 * Each constant overrides all five abstract getters and passes an int code to the constructor,
 * which getState reads back. Codes are not unique: AVAILABLE has 1, LONG_BREAK 3 and OFFLINE -1,
 * while BREAK, MEETING, OFF_WORK and VACATION all carry 2. The code alone therefore cannot pick
 * out one of the 2s.
 */
package com.welsanor.frsiplibrary.presence;

import com.welsanor.frsiplibrary.R;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum State {
    /**
     * Only AVAILABLE and OFFLINE have their own line drawables. Every other constant returns
     * busy_line and busy_line_short.
     */
    AVAILABLE(1) {

        @Override
        public int getIdentifier() {
            return R.string.available_presence_id;
        }

        @Override
        public int getStatus() {
            return R.string.available_presence;
        }

        @Override
        public int getImageResource() {
            return R.drawable.available;
        }

        @Override
        public int getLineResource() {
            return R.drawable.available_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.available_line_short;
        }
    },
    BREAK(2) {

        @Override
        public int getIdentifier() {
            return R.string.on_break_presence_id;
        }

        @Override
        public int getStatus() {
            return R.string.on_break_presence;
        }

        @Override
        public int getImageResource() {
            return R.drawable.break_precence;
        }

        @Override
        public int getLineResource() {
            return R.drawable.busy_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.busy_line_short;
        }
    },
    /**
     * MEETING's line drawables match BREAK's; only its strings and image differ.
     */
    MEETING(2) {

        @Override
        public int getIdentifier() {
            return R.string.in_meeting_id;
        }

        @Override
        public int getStatus() {
            return R.string.in_meeting;
        }

        @Override
        public int getImageResource() {
            return R.drawable.meeting;
        }

        @Override
        public int getLineResource() {
            return R.drawable.busy_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.busy_line_short;
        }
    },
    OFF_WORK(2) {

        @Override
        public int getIdentifier() {
            return R.string.off_work_presence_id;
        }

        @Override
        public int getStatus() {
            return R.string.off_work_presence;
        }

        @Override
        public int getImageResource() {
            return R.drawable.off_work_temp;
        }

        @Override
        public int getLineResource() {
            return R.drawable.busy_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.busy_line_short;
        }
    },
    VACATION(2) {

        @Override
        public int getIdentifier() {
            return R.string.vacation_presence_id;
        }

        @Override
        public int getStatus() {
            return R.string.vacation_presence;
        }

        @Override
        public int getImageResource() {
            return R.drawable.vacation_temp;
        }

        @Override
        public int getLineResource() {
            return R.drawable.busy_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.busy_line_short;
        }
    },
    /**
     * Returns the same identifier and status strings as VACATION and the same image as BREAK, so
     * its resources match other states. Only its code 3 sets it apart.
     */
    LONG_BREAK(3) {

        @Override
        public int getIdentifier() {
            return R.string.vacation_presence_id;
        }

        @Override
        public int getStatus() {
            return R.string.vacation_presence;
        }

        @Override
        public int getImageResource() {
            return R.drawable.break_precence;
        }

        @Override
        public int getLineResource() {
            return R.drawable.busy_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.busy_line_short;
        }
    },
    /**
     * Its code -1 is the only negative one. Its image is off_work, not the off_work_temp that
     * OFF_WORK uses.
     */
    OFFLINE(-1) {

        @Override
        public int getIdentifier() {
            return R.string.offline_presence_id;
        }

        @Override
        public int getStatus() {
            return R.string.offline;
        }

        @Override
        public int getImageResource() {
            return R.drawable.off_work;
        }

        @Override
        public int getLineResource() {
            return R.drawable.offline_line;
        }

        @Override
        public int getShortLineResource() {
            return R.drawable.offline_line_short;
        }
    };

    /**
     * Cached list of all seven constants in declaration order, created once from values() for
     * getEntries.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<State> getEntries() {
        return $ENTRIES;
    }

    /**
     * Each getter returns a resource id that must be resolved through Android resources; the int
     * is not the text or image itself.
     */
    public abstract int getIdentifier();

    public abstract int getStatus();

    public abstract int getImageResource();

    public abstract int getLineResource();

    public abstract int getShortLineResource();

    /**
     * Fixed per constant when the enum is loaded and never changed afterwards.
     */
    private final int state;

    State(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
