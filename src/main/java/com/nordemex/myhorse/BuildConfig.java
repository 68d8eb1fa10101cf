package com.nordemex.myhorse;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
