package com.jalnedor;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * Drives the screen set-up of every activity: assignApplication, onActivityCreate, onInitUI and
 * onInitOrientationUI on create, onInitOrientationUI again on a configuration change, and onBack
 * on the back key (true means consumed).
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assignApplication();
        onActivityCreate(savedInstanceState);
        onInitUI();
        onInitOrientationUI(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onInitOrientationUI(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (!onBack()) {
            super.onBackPressed();
        }
    }

    protected void assignApplication() {
    }

    public abstract void onActivityCreate(Bundle savedInstanceState);

    public void onInitUI() {
    }

    public abstract void onInitOrientationUI(Configuration config);

    public abstract SparseArray<Object> getCapabilities();

    public boolean onBack() {
        return false;
    }
}
