package com.rallevik.passenger;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
