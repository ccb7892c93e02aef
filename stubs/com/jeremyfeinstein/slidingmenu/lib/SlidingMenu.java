/*
 * Stand-in for the SlidingMenu library, which no package registry here serves: a small working
 * replacement with the members this app calls. The menu lies over the left side of the
 * activity's content, as wide as the screen less the behind offset; toggle() shows and hides it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;

	int behindOffset = 0;

	public SlidingMenu(Activity activity) {
		super(activity);
		setVisibility(View.GONE);
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	public void setMenu(int layoutResource) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResource, this, true);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth() - behindOffset;
		content.addView(this, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
	}
}
