package com.zentedex.easynotifier;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
