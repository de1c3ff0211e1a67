/*
 * Defines the interface for form cells that take an In value and produce an Out value. Callers
 * switch editing on or off and register a listener that receives the content type, the cell and
 * its new Out value. Mode names the screen states.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import androidx.annotation.NonNull;

import com.welsanor.virtualmeeting.ui.ContentType;

import kotlin.enums.EnumEntriesKt;

import kotlin.Unit;
import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function3;

public interface IEditCell<In, Out> {
    void setAllowModify(boolean allowModify);

    void setOnModifiedListener(@NonNull Function3<? super ContentType, ? super IEditCell<In, Out>, ? super Out, Unit> listener);

    enum Mode {
        CREATE,
        EDIT,
        VIEW,
        INVALID;

        /**
         * The entry list is built once from values(), and getEntries returns that same object on
         * every call.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Mode> getEntries() {
            return $ENTRIES;
        }
    }
}
