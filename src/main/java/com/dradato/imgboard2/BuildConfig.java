package com.dradato.imgboard2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
