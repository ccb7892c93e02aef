/*
 * Base for a settings screen: a subclass passes its layout id to the constructor, and onCreate
 * inflates that layout, then wires the subclass's save, reset and back views to doSave, doReset
 * and finish.
 */
package com.braverex.img2utils;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

public abstract class TemplateSettingsActivity extends SherlockActivity {
	protected int contentResourceId;

	public TemplateSettingsActivity(int contentResourceId) {
		super();
		this.contentResourceId = contentResourceId;
	}

	protected abstract View getSaveView();

	protected abstract View getBackView();

	protected abstract View getResetView();

	protected abstract void doSave();

	protected abstract void doReset();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, because a theme set after the
		// content is inflated does not restyle it.
		setTheme(com.actionbarsherlock.R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(contentResourceId);

		// The three view getters run only after setContentView, so they can look up views in the
		// inflated layout.
		getSaveView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSave();
			}
		});

		getResetView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doReset();
			}
		});

		// back closes the screen
		getBackView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
