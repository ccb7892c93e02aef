/*
 * Stand-in for the ad service's banner view (an ad SDK is not rebuilt here): a plain strip that
 * says "Ad" and keeps the last request it was asked to load. It fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	final String adUnitId;
	AdRequest request;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setHeight(size.height);
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}
}
