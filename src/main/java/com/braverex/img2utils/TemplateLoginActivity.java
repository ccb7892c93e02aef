/*
 * Base screen that gates the app behind a stored password, with subclasses supplying the layout,
 * store setup, both passwords and the success action. A click compares the passwords
 * case-insensitively, so "Abc" matches "aBC". Both success paths finish this screen.
 */
package com.braverex.img2utils;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public abstract class TemplateLoginActivity extends SherlockActivity {
	protected int contentResourceId;
	protected long lastToast =0;

	public TemplateLoginActivity(int contentResourceId) {
		super();
		this.contentResourceId = contentResourceId;
	}

	protected void loginFail() {
		// lastToast starts at 0, so the first failure always shows the toast. Further failures
		// within 3000 ms show nothing.
		if ((System.currentTimeMillis()- lastToast) > 3000) {
			Toast.makeText(getApplicationContext(), "Incorrect password", Toast.LENGTH_SHORT).show();
			lastToast = System.currentTimeMillis();
		}
	}

	protected abstract void configureImgBoard();

	protected abstract View getActionView();

	protected abstract String getInputPass();

	protected abstract void loginOk();

	protected abstract String getSavedPass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views are built with it.
		setTheme(com.actionbarsherlock.R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(contentResourceId);

		// This runs before getSavedPass below, because subclasses read the password from the store
		// set up here.
		configureImgBoard();

		// configure login
		getActionView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String inputPass = getInputPass();

				final String savedPass = getSavedPass();

				if (savedPass.equalsIgnoreCase(inputPass)) {
					loginOk();
					finish();
				} else {
					loginFail();
				}

			}
		});

		// login if pass is empty
		final String savedPass = getSavedPass();
		if ((savedPass == null) || (savedPass.length() == 0)) {
			loginOk();
			finish();
		}

	}

}
