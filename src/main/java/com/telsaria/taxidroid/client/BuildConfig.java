package com.telsaria.taxidroid.client;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
