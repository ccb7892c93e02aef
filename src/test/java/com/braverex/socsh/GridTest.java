/*
 * Checks the main grid against the rule's server: the first page's cells and downloaded images,
 * paging forward and back by menu icons, the dialog shown without a network, the sliding menu's
 * rows and the intents they start, and the ad banner with its kept targeting values. Each test
 * starts from AppRule.main, which opens the grid and waits for its first page.
 */
package com.braverex.socsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.ui.Mode;
import com.google.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.DateFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3 grid and paging, J4 offline, J5 sliding menu, J16 ads. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
	@Rule
	public AppRule app = new AppRule();

	/**
	 * The grid's first child holds one view per column, and each column's children are its cells
	 * from the top.
	 */
	static View cell(MainActivity main, int column, int row) {
		ViewGroup columns = (ViewGroup) ((ViewGroup) main.findViewById(R.id.staggeredGridView)).getChildAt(0);
		return ((ViewGroup) columns.getChildAt(column)).getChildAt(row);
	}

	@Test
	public void firstPageThenNextAndBack() throws Exception {
		MainActivity main = AppRule.main();
		List<String> page1 = AppRule.texts(main.findViewById(R.id.staggeredGridView));
		// The texts of page 1's cells come to 10 in all.
		assertEquals(10, page1.size());
		assertTrue(page1.contains("Sunset over the bay") && page1.contains("Cats & Dogs"));
		View first = cell(main, 0, 0);
		assertEquals(3.0f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0.01);
		Drawable image = ((ImageView) first.findViewById(R.id.imageView)).getDrawable();
		// A drawable created from R.drawable.loading would mean the download had not yet replaced
		// the loading image by the time settle returned.
		assertTrue("downloaded, not the loading image", shadowOf(image).getCreatedFromResId() != R.drawable.loading);

		// Paging items are found by their icon resource, not by title.
		AppRule.click(main, R.drawable.small_next);
		AppRule.settle();
		List<String> page2 = AppRule.texts(main.findViewById(R.id.staggeredGridView));
		assertEquals("the repeat of page 1's last is dropped", 9, page2.size());
		assertTrue(page2.contains("Abstract shapes") && !page2.contains("Harbour lights"));

		AppRule.click(main, R.drawable.small_back);
		AppRule.settle();
		// Going back rebuilds page 1 with the same texts in the same order.
		assertEquals(page1, AppRule.texts(main.findViewById(R.id.staggeredGridView)));
	}

	@Test
	public void offlineAsksForConnection() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app shows the connection dialog, and its Ok finishes the grid
		// screen.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = AppRule.main();
		AlertDialog dialog = AppRule.dialog("Internet connection is required");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRule.settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void slidingMenuOpensEachScreen() throws Exception {
		MainActivity main = AppRule.main();
		SlidingMenu menu = main.menu;
		assertEquals(View.GONE, menu.getVisibility());
		// The home item toggles the sliding menu from GONE to VISIBLE.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.getVisibility());

		ListView rows = (ListView) menu.findViewById(R.id.listView);
		// populateItems creates the row views, so that performItemClick can click them by
		// position.
		shadowOf(rows).populateItems();
		// Each row pairs the activity class it must start with its mode extra; the settings row
		// carries no mode, so that extra reads as null.
		Object[][] expected = { { StaticGridActivity.class, Mode.FAVORITES }, { StaticGridActivity.class, Mode.TOP },
				{ ViewActivity.class, Mode.RANDOM }, { SettingsActivity.class, null } };
		for (int row = 0; row < expected.length; row++) {
			shadowOf(rows).performItemClick(row);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) expected[row][0]).getName(), intent.getComponent().getClassName());
			assertEquals(expected[row][1], intent.getSerializableExtra("mode"));
		}
		// Four row clicks toggle the menu four times, which brings it back to VISIBLE.
		assertEquals("each row toggles the menu", View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void adBannerWithKeptGenderAndBirthday() throws Exception {
		MainActivity main = AppRule.main();
		assertTrue(((LinearLayout) main.findViewById(R.id.ads)).getChildAt(0) instanceof AdView);
		// The app keeps a gender and a birthday for ads: the gender must be one of three names,
		// and the birthday must parse in the default date format, or parse throws.
		String gender = Img2AppCore.getInstance().get("ad.gender", null);
		String birthdate = Img2AppCore.getInstance().get("ad.birthdate", null);
		assertTrue(gender.matches("MALE|FEMALE|UNKNOWN"));
		DateFormat.getDateInstance().parse(birthdate);

		// A second screen started directly gets its own banner but reads the same kept values
		// rather than picking new ones.
		StaticGridActivity top = (StaticGridActivity) AppRule.start(new Intent(main, StaticGridActivity.class).putExtra("mode", Mode.TOP));
		assertTrue(((LinearLayout) top.findViewById(R.id.ads)).getChildAt(0) instanceof AdView);
		assertEquals(gender, Img2AppCore.getInstance().get("ad.gender", null));
		assertEquals(birthdate, Img2AppCore.getInstance().get("ad.birthdate", null));
		assertNotEquals(null, top);
	}
}
