/*
 * Stand-in for the ad service's AdSize (an ad SDK is not rebuilt here): the sizes this app names.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
