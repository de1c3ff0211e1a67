/*
 * A WebView that always reports itself as a text editor and is focusable, including in touch mode,
 * so the soft keyboard can target its content. Each constructor builds on a context wrapped by
 * withDefaultConfiguration and then calls enableFocus.
 */
package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebView;

public class EditableWebView extends WebView {

    public EditableWebView(Context context) {
        super(withDefaultConfiguration(context));
        enableFocus();
    }

    /**
     * Static because it runs inside the super(...) argument, before the instance exists.
     */
    public static Context withDefaultConfiguration(Context context) {
        // Wrap the context with a default configuration.
        return context.createConfigurationContext(new Configuration());
    }

    public void enableFocus() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public EditableWebView(Context context, AttributeSet attrs) {
        super(withDefaultConfiguration(context), attrs);
        enableFocus();
    }

    public EditableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(withDefaultConfiguration(context), attrs, defStyleAttr);
        enableFocus();
    }

    // instruct the view to take the keyboard inputs.
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
