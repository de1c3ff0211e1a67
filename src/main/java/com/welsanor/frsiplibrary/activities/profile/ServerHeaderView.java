/*
 * Section header row for a list: a single-line, 13sp text view spanning the list width on a light
 * grey background. It gets 25dp start padding and 10dp top and bottom padding, converted by
 * AppUtils.dpToPx for the given context.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import unnamed.AppUtils;

/**
 * View for each section header in the servers list.
 */

public final class ServerHeaderView extends AppCompatTextView {

    public final int verticalPadding;
    public final int horizontalPadding;
    public static final ServerHeaderDefaults defaults = new ServerHeaderDefaults();

    public static final class ServerHeaderDefaults {
        public ServerHeaderDefaults() {
        }
    }

    /**
     * Creates a new header.
     *
     * @param context the context of this application
     */
    public ServerHeaderView(@NonNull Context context) {
        super(context);

        // Both paddings are computed per instance from the context passed in, so each header
        // matches that context's display.
        verticalPadding = AppUtils.dpToPx(context, 10);
        horizontalPadding = AppUtils.dpToPx(context, 25);

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.parseColor("#e0e0e0"));
        // Right padding is 0 while the left side uses horizontalPadding, so only the start of the
        // text is inset.
        setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
        setMaxLines(1);
        setTextSize(13);
    }
}
