/*
 * Hands out one shared Configurator that calls the View methods for hardware acceleration and
 * alpha directly.
 */
package com.alrono.config;

import android.content.Context;
import android.view.View;

public class ConfiguratorFactory {
    private static final Configurator configurator = new Configurator() {
        @Override
        public boolean isHardwareAccelerated(View v) {
            return v.isHardwareAccelerated();
        }

        @Override
        public void setAlpha(View v, float alpha) {
            v.setAlpha(alpha);
        }
    };

    public static Configurator getConfigurator() {
        return configurator;
    }

    /**
     * Returns the same shared instance; the context and the flag do not change the result.
     */
    public static Configurator getConfigurator(Context ctx, boolean b) {
        return configurator;
    }
}
