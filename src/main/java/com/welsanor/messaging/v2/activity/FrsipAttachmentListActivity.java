/*
 * Activity whose theme color of 0 makes the base class use the primary status bar color.
 */
package com.welsanor.messaging.v2.activity;

public final class FrsipAttachmentListActivity extends IMBaseActivity {
    @Override
    public int getThemeColor() {
        return 0;
    }
}
