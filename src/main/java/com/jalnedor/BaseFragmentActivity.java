package com.jalnedor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity counterpart of BaseActivity: builds its UI through onInitUI on create.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInitUI();
    }

    public void onInitUI() {
    }
}
