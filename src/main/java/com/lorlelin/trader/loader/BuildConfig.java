package com.lorlelin.trader.loader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
