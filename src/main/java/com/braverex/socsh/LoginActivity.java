/*
 * Password screen for this app, built on the login template. It sets up the Img2AppCore store,
 * reads the password stored under "pass" and opens MainActivity on success.
 */
package com.braverex.socsh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.braverex.img2utils.TemplateLoginActivity;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.ui.staggeredgridview.loader.ImageLoader;
import com.dradato.utils2.Utils;

public class LoginActivity extends TemplateLoginActivity {
	public LoginActivity() {
		super(R.layout.login);
	}

	@Override
	protected View getActionView() {
		return findViewById(R.id.login);
	}

	@Override
	protected String getInputPass() {
		final EditText passInput = (EditText) findViewById(R.id.passInput);
		// Concatenation turns the Editable into a String that is never null.
		return "" + passInput.getText();
	}

	@Override
	protected void configureImgBoard() {
		ImageLoader.setUseSDCard(true);

		Img2AppCore.getInstance().init(getApplicationContext(), ".socsh", "socsh", "socsh");
	}

	@Override
	protected void loginOk() {
		final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected String getSavedPass() {
		// Because the default is "", an app with no saved password lets the template log in
		// straight away.
		return Img2AppCore.getInstance().get("pass", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This runs after the template's onCreate, which may already have called finish. The lock
		// image is one of four chosen at random.
		super.onCreate(savedInstanceState);

		ImageView login = (ImageView) findViewById(R.id.login);
		login.setImageResource((Integer) Utils.getRandomValue(new Integer[] { R.drawable.lock1, R.drawable.lock2,
				R.drawable.lock3, R.drawable.lock4 }));
	}
}
