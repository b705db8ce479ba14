package com.alrono.config;

import android.view.View;

/**
 * View features that depend on the platform version.
 */
public interface Configurator {
    boolean isHardwareAccelerated(View v);

    void setAlpha(View v, float alpha);
}
