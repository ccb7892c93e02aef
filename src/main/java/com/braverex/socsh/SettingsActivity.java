/*
 * Settings screen for the app password, built on the settings template. The field starts with the
 * stored "pass" value, save writes the field back, and reset reloads it.
 */
package com.braverex.socsh;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braverex.img2utils.TemplateSettingsActivity;
import com.dradato.imgboard2.Img2AppCore;

public class SettingsActivity extends TemplateSettingsActivity {

	public SettingsActivity() {
		super(R.layout.settings);
	}

	@Override
	protected View getSaveView() {
		return findViewById(R.id.ok);
	}

	@Override
	protected View getBackView() {
		return findViewById(R.id.back);
	}

	@Override
	protected View getResetView() {
		return findViewById(R.id.reset);
	}

	@Override
	protected void doSave() {
		TextView pass = (TextView) findViewById(R.id.passInput);
		
		// Saving an empty field stores "", which makes the login screen let the user in without
		// asking.
		Img2AppCore.getInstance().set("pass", "" + pass.getText());
		
		Toast.makeText(getApplicationContext(), "Saved...", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void doReset() {
		TextView pass = (TextView) findViewById(R.id.passInput);
		
		// Reloads the stored value, so any unsaved edits are discarded.
		pass.setText(Img2AppCore.getInstance().get("pass", ""));
		
		Toast.makeText(getApplicationContext(), "Reseted", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView pass = (TextView) findViewById(R.id.passInput);		
		pass.setText(Img2AppCore.getInstance().get("pass", ""));

	}

}
