/*
 * Contract for an editable cell: it can be locked against changes and hands each change to a
 * listener.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import com.welsanor.virtualmeeting.ui.ContentType

interface IEditCell<In, Out> {
    fun setAllowModify(allowModify: Boolean)

    /**
     * Gets the cell's content type, the cell itself and its new value, which may be null.
     */
    var onModifiedListener: ((contentType: ContentType, edittedCell: IEditCell<In, Out>, value: Out?) -> Unit)?

    enum class Mode {
        CREATE,
        EDIT,
        VIEW,
        INVALID;
    }
}
