package com.jallemex.xuegao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
