package com.sun.mail;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
