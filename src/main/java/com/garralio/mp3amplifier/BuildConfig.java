package com.garralio.mp3amplifier;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
