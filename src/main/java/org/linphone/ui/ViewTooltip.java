/*
 * Builds a tooltip through a chain of setters, each storing one option and returning the same
 * object. show then creates a TextView on a rounded, coloured background, measures it and opens it
 * in a PopupWindow placed against the anchor view. The bubble fades in and is dismissed by close,
 * which a tap or a delayed main-thread post can trigger. The popup of the latest show is kept in a
 * field so that close can dismiss it.
 */
package org.linphone.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small text bubble shown next to a view (above, below, left or right of it), optionally hidden
 * after a delay or when tapped. Built with {@code on(activity, view)}, configured in a chain and
 * shown with {@link #show()}.
 */
public class ViewTooltip {

    public enum Position { LEFT, RIGHT, TOP, BOTTOM }

    private final Activity activity;
    private final View anchor;
    private Position position = Position.TOP;
    private CharSequence text = "";
    /**
     * Colours are packed ARGB ints with full alpha.
     */
    private int color = 0xFF455A64;
    private int textColor = 0xFFFFFFFF;
    /**
     * Padding in pixels on all four sides; half of it is also the corner radius.
     */
    private int padding = 20;
    private boolean autoHide = false;
    private long duration = 0L;
    private long animationDuration = 300L;
    private boolean clickToHide = false;
    private PopupWindow popup;

    private ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip padding(int padding) {
        this.padding = padding;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip text(CharSequence text) {
        this.text = text;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ViewTooltip animationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public ViewTooltip show() {
        TextView bubble = new TextView(activity);
        bubble.setText(text);
        bubble.setTextColor(textColor);
        bubble.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(padding / 2f);
        bubble.setBackground(background);
        bubble.setAlpha(0f);
        // The width is limited to half the root view's width so long text wraps, while the height
        // is free. The measured size is needed before showing to compute the offsets below.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth() / 2, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = bubble.getMeasuredWidth();
        int height = bubble.getMeasuredHeight();
        popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (clickToHide) {
            bubble.setOnClickListener(v -> close());
        }
        int x;
        int y;
        // showAsDropDown puts the popup's top left at the anchor's bottom left plus (x, y).
        // Example with a 100x40 anchor and a 60x30 bubble: TOP gives (20, -70), with the bubble's
        // bottom on the anchor's top. LEFT and RIGHT give y = -35, centring the bubble vertically
        // on the anchor.
        switch (position) {
            case BOTTOM:
                x = (anchor.getWidth() - width) / 2;
                y = 0;
                break;
            case LEFT:
                x = -width;
                y = -(anchor.getHeight() + height) / 2;
                break;
            case RIGHT:
                x = anchor.getWidth();
                y = -(anchor.getHeight() + height) / 2;
                break;
            case TOP:
            default:
                x = (anchor.getWidth() - width) / 2;
                y = -(anchor.getHeight() + height);
                break;
        }
        popup.showAsDropDown(anchor, x, y);
        bubble.animate().alpha(1f).setDuration(animationDuration).start();
        if (autoHide) {
            // The delayed close runs on the main thread whatever thread called show, and close
            // skips a popup that is already dismissed, e.g. by a tap.
            new Handler(Looper.getMainLooper()).postDelayed(this::close, duration);
        }
        return this;
    }

    public void close() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
