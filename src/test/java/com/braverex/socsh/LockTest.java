/*
 * Robolectric tests of the password lock screen and of the settings screen that sets its password,
 * both driven through AppRule. AppRule starts activities, follows the intents they fire and reads
 * the last toast. Each test stores the password under the core's "pass" key before it starts a
 * screen, because both screens read that key when they are created.
 */
package com.braverex.socsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradato.imgboard2.Img2AppCore;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J1 lock screen, J2 settings. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	@Rule
	public AppRule app = new AppRule();

	/**
	 * Starts the lock screen by class name alone, with no calling activity.
	 */
	LoginActivity lock() throws Exception {
		return (LoginActivity) AppRule.start(new Intent().setClassName("com.braverex.socsh", LoginActivity.class.getName()));
	}

	@Test
	public void savedPasswordGuardsTheGrid() throws Exception {
		// With a password saved, the lock screen must stay open instead of finishing at once.
		AppRule.main().finish();
		Img2AppCore.getInstance().set("pass", "Secret");
		LoginActivity lock = lock();
		assertTrue(!lock.isFinishing());
		// Which of the four lock drawables is shown is not fixed, so the test only checks that the
		// icon is one of them.
		int icon = shadowOf(((ImageView) lock.findViewById(R.id.login)).getDrawable()).getCreatedFromResId();
		assertTrue(Arrays.asList(R.drawable.lock1, R.drawable.lock2, R.drawable.lock3, R.drawable.lock4).contains(icon));

		EditText pass = (EditText) lock.findViewById(R.id.passInput);
		pass.setText("wrong");
		lock.findViewById(R.id.login).performClick();
		// A second wrong click inside three seconds raises no new toast. So the count stays at
		// one, and no activity is started.
		assertEquals("Incorrect password", AppRule.toast());
		lock.findViewById(R.id.login).performClick();
		assertEquals("one toast per 3 s", 1, ShadowToast.shownToastCount());
		assertEquals(null, shadowOf(lock).getNextStartedActivity());

		// The check ignores case: "sECRET" unlocks the saved "Secret", opens the grid and finishes
		// the lock screen.
		pass.setText("sECRET");
		lock.findViewById(R.id.login).performClick();
		AppRule.follow(lock, MainActivity.class);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void settingsSaveResetAndBack() throws Exception {
		MainActivity main = AppRule.main();
		Img2AppCore.getInstance().set("pass", "old");
		SettingsActivity settings = (SettingsActivity) AppRule.start(new Intent(main, SettingsActivity.class));
		EditText pass = (EditText) settings.findViewById(R.id.passInput);
		assertEquals("old", "" + pass.getText());

		// Reset discards the typed text without saving it and puts the stored "old" back in the
		// field.
		pass.setText("typed");
		settings.findViewById(R.id.reset).performClick();
		assertEquals("Reseted", AppRule.toast());
		assertEquals("old", "" + pass.getText());

		pass.setText("new");
		settings.findViewById(R.id.ok).performClick();
		assertEquals("Saved...", AppRule.toast());
		assertEquals("new", Img2AppCore.getInstance().get("pass", ""));

		// Saving an empty password turns the lock off, so a lock screen started afterwards
		// finishes by itself.
		pass.setText("");
		settings.findViewById(R.id.ok).performClick();
		assertTrue("empty turns the lock off", lock().isFinishing());

		settings.findViewById(R.id.back).performClick();
		assertTrue(settings.isFinishing());
	}
}
