/*
 * A form row with a title, an optional description and a Material switch. A tap anywhere in the
 * container flips the switch and reports the new state through the inherited setOutValue. The
 * starting state comes from the android:checked attribute and is true when that attribute is
 * absent. displayValue does not move the switch; it only recomputes the description through the
 * optional descriptionUpdater callback, and a null or empty result hides the description.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EditCellSwitch extends EditCellAbs<Boolean, Boolean> {

    public final LinearLayout container;
    public final AppCompatTextView titleView;
    public final AppCompatTextView descriptionView;
    public final SwitchMaterial switchView;

    public Function3<? super ContentType, ? super EditCellSwitch, ? super Boolean, String> descriptionUpdater;

    {
        Context context = getContext();
        View inflated = inflate(context, R.layout.component_title_value_switch_cell, this);
        View containerView = inflated.findViewById(R.id.llAutoDialOut);
        container = (LinearLayout) containerView;
        titleView = inflated.findViewById(R.id.switchTitle);
        descriptionView = inflated.findViewById(R.id.switchDescription);
        switchView = inflated.findViewById(R.id.switchCellSwitch);
    }

    public EditCellSwitch(Context context) {
        // Mask 14 sets bits 2, 4 and 8: attrs becomes null, defStyleAttr becomes 0 and the default
        // Detail_Cell style is used.
        this(context, null, 0, 0, 14, null);
    }

    public EditCellSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0, 12, null);
    }

    public EditCellSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0, 8, null);
    }

    public EditCellSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        // Each set mask bit replaces one argument with its default; for example, mask 8 keeps
        // attrs and defStyleAttr but uses VirtualMeetingTheme_Detail_Cell as defStyleRes.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr,
                (mask & 8) != 0 ? R.style.VirtualMeetingTheme_Detail_Cell : defStyleRes);
    }

    public EditCellSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditCellSwitch, defStyleAttr, defStyleRes);

        boolean isChecked = attr.getBoolean(R.styleable.EditCellSwitch_android_checked, true);
        Unit unit = Unit.INSTANCE;
        // The attribute value is read into isChecked before recycle, so freeing the TypedArray
        // here loses nothing.
        attr.recycle();

        container.setOnClickListener(view -> onContainerClicked(this, view));

        // This sets the switch directly without calling setOutValue, so the starting state is not
        // reported as a change.
        setInitialSwitch(isChecked);
    }

    /**
     * The switch is flipped first and then read back, so setOutValue gets the new state; the
     * second argument is false while suppressUpdate is true.
     */
    public static final void onContainerClicked(@NonNull EditCellSwitch editCellSwitch, View view) {
        SwitchMaterial switchView1 = editCellSwitch.switchView;
        boolean isChecked = !switchView1.isChecked();
        switchView1.setChecked(isChecked);
        editCellSwitch.setOutValue(editCellSwitch.switchView.isChecked(), !editCellSwitch.suppressUpdate);
    }

    @Override
    public Boolean getOutValue() {
        // This reads the switch's current state each time instead of keeping a stored copy.
        return switchView.isChecked();
    }

    private String getDescription() {
        return descriptionView.getText().toString();
    }

    private String getTitle() {
        return titleView.getText().toString();
    }

    private void setDescription(String description) {
        // A null or empty description collapses the line completely.
        descriptionView.setVisibility(description == null || description.length() == 0 ? GONE : VISIBLE);
        descriptionView.setText(description);
    }

    private void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle2(String title) {
        setTitle(title);
    }

    @Override
    public void displayValue(Boolean value) {
        // value is unboxed, so it must not be null; only the description changes, not the switch.
        updateDescription(value.booleanValue());
    }

    public final Function3<ContentType, EditCellSwitch, Boolean, String> getDescriptionUpdater() {
        // This is an unchecked cast from the wildcard-typed field.
        return (Function3<ContentType, EditCellSwitch, Boolean, String>) descriptionUpdater;
    }

    public final void applyDescription(String description) {
        this.setDescription(description);
    }

    public void updateDescription(boolean checked) {
        Function3<? super ContentType, ? super EditCellSwitch, ? super Boolean, String> trigger = descriptionUpdater;
        // With no updater set, the description becomes null and is hidden.
        String description = trigger != null ? trigger.invoke(getContentType(), this, checked) : null;
        applyDescription(description);
    }

    @Override
    public void setAllowModify(boolean allowModify) {
        // Only the container's clickability changes; when it is false, tapping the row no longer
        // flips the switch.
        container.setClickable(allowModify);
    }

    public final void setDescriptionUpdater(@Nullable Function3<? super ContentType, ? super EditCellSwitch, ? super Boolean, String> description) {
        descriptionUpdater = description;
    }

    /**
     * False by default, so container taps pass true as the second setOutValue argument.
     */
    public boolean suppressUpdate;

    public final void setInitialSwitch(boolean initialSwitch) {
        switchView.setChecked(initialSwitch);
    }

}
