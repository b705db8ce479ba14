package com.alrono.hellatron;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
