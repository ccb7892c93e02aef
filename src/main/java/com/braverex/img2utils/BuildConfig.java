package com.braverex.img2utils;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}
