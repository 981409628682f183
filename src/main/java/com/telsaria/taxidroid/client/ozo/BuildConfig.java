package com.telsaria.taxidroid.client.ozo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
