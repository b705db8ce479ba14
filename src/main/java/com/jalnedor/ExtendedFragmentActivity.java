/*
 * Sets up a fragment activity's window: removes the title bar, then either sets a custom layout or
 * a base layout whose stub is filled with the content layout, and lets the base class continue.
 */
package com.jalnedor;

import android.view.ViewStub;
import android.view.Window;

public abstract class ExtendedFragmentActivity extends BaseFragmentActivity {

    protected boolean isCustomLayout() {
        return false;
    }

    protected int getCustomLayout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onInitUI() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Unlike the activity version, the stub is inflated only for the base layout, so a custom
        // layout needs no stub.
        if (isCustomLayout()) {
            setContentView(getCustomLayout());
        } else {
            setContentView(getBaseLayout());
            ViewStub stub = (ViewStub)this.findViewById(getContentStubView());
            stub.setLayoutResource(this.getContentLayout());
            stub.inflate();
        }
        super.onInitUI();
    }

    protected abstract int getBaseLayout();

    protected abstract int getContentStubView();

    protected abstract int getContentLayout();
}
