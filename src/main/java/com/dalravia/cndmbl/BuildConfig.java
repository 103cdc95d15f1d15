package com.dalravia.cndmbl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
