package com.braverex.socsh;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}
