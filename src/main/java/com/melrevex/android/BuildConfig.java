package com.melrevex.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
