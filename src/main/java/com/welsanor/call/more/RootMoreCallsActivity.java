/*
 * Concrete base that supplies the `activity_more_calls` layout and a `DefaultCallsFragment` for
 * the calls page.
 */
package com.welsanor.call.more;

import unnamed.CallsFragment;
import unnamed.DefaultCallsFragment;

public abstract class RootMoreCallsActivity extends FrsipMoreCallsActivity {

    @Override
    public int getLayoutId() {
        return com.welsanor.call.R.layout.activity_more_calls;
    }

    @Override
    public CallsFragment createCallsFragment() {
        return new DefaultCallsFragment();
    }
}
