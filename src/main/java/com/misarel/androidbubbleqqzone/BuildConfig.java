package com.misarel.androidbubbleqqzone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
