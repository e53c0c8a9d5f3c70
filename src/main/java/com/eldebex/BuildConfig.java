package com.eldebex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
