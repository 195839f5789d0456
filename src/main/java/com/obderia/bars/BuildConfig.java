package com.obderia.bars;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
