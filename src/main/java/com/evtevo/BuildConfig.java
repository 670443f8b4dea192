package com.evtevo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
