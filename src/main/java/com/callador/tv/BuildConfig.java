package com.callador.tv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
