/*
 * Base for frame-layout rows that each show one contact. Subclasses fill themselves in setContact
 * and report a choice to the given ContactSelectListener.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ContactSelectListener;

public abstract class BaseContactSearchCell<C extends BaseContact> extends FrameLayout {

    public BaseContactSearchCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public abstract void setContact(BaseContact contact, ContactSelectListener listener);

}
