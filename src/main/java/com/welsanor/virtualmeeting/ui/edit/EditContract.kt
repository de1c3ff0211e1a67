/*
 * Declares the meeting edit screen's tab and mode enums, the callbacks the hosting activity
 * provides for validating, submitting, deleting and finishing, and the finish outcomes. Loading
 * states carry distinct bit flags, and their mask ORs them into one Int.
 */
package com.welsanor.virtualmeeting.ui.edit

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType

import unnamed.BitFlag

interface EditContract {
    enum class TabContentType{
        Detail,
        Attendees
    }
    enum class Mode {
        EDIT, CREATE, VIEW, INVALID;

        companion object {
            /**
             * Cached once because each values() call returns a new array.
             */
            val values: Array<Mode> = values()
        }
    }
    interface ActivityControl {
        fun deleteVM(delete: Boolean? = null)
        fun setContentType(contentType: ContentType)

        /** Writes the pages into the meeting and tells whether it can be saved. */
        fun validateVM(vm: VirtualMeeting): Boolean

        /** Creates or updates the meeting on the server, then finishes. */
        suspend fun submitVM(vm: VirtualMeeting)

        fun showLoading(content: LoadingContent, loading: Boolean)

        fun selectDetailTab()

        fun selectAttendeesTab()

        fun refreshMenu()

        fun finishWithAction(action: FinishAction, meeting: VirtualMeeting?)

        /**
         * Each entry's flag is a distinct power of two, so several pending operations can be ORed
         * into one Int and tested independently.
         */
        enum class LoadingContent(val flag: BitFlag) {
            REQUESTING_VM(BitFlag(1)),
            REQUESTING_VM_GET(BitFlag(2)),
            REQUESTING_VM_CALL_TO(BitFlag(4)),
            SUBMITTING_VM(BitFlag(16)),
            DELETING_VM(BitFlag(32))
            ;
            companion object {
                /**
                 * The lazy mask below folds over this cached array.
                 */
                val values: Array<LoadingContent> = values()

                // Combination of all loading flags
                val mask: Int by lazy { values.fold(0) { acc, it -> acc.or(it.flag.value()) } }
            }
        }
    }

    enum class FinishAction { CANCELLED, CREATED, EDITED, DELETED }

}
