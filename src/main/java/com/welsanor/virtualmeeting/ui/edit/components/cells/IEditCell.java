package com.welsanor.virtualmeeting.ui.edit.components.cells;

import androidx.annotation.NonNull;

import com.welsanor.virtualmeeting.ui.ContentType;

import kotlin.enums.EnumEntriesKt;

import unnamed.d35;
import unnamed.rq1;
import unnamed.y51;

/**
 * Editable form cell. Out is the type of value passed to the modified listener.
 */
public interface IEditCell<In, Out> {
    void setAllowModify(boolean allowModify);

    void setOnModifiedListener(@NonNull rq1<? super ContentType, ? super IEditCell<In, Out>, ? super Out, d35> listener);

    enum Mode {
        CREATE,
        EDIT,
        VIEW,
        INVALID;

        /**
         * Built once from values() and shared by every getEntries() call.
         */
        private static final y51 $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static y51<Mode> getEntries() {
            return $ENTRIES;
        }
    }
}
