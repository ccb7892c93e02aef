/*
 * Robolectric tests of the Favorites and Top grid screens, both reached from rows of the main
 * screen's sliding menu. openRow opens the menu, clicks a row, follows the intent and settles so
 * the grid can be read. clickFirstCell taps the first cell and settles again, after which each
 * test follows the intent to the viewer. The Favorites test checks that a tapped stored gallery is
 * fetched again and its stored copy replaced. The Top test also covers a load that fails with the
 * backend stopped.
 */
package com.braverex.socsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.ui.Mode;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J10 Favorites screen, J11 Top screen. */
@RunWith(RobolectricTestRunner.class)
public class StaticGridTest {
	@Rule
	public AppRule app = new AppRule();

	/** Opens a sliding-menu row of the grid: 0 Favorites, 1 Top. */
	static StaticGridActivity openRow(MainActivity main, int row) throws Exception {
		// The home item opens the sliding menu. Its ListView rows must be populated before
		// performItemClick can reach a row.
		shadowOf(main).clickMenuItem(android.R.id.home);
		ListView rows = (ListView) main.menu.findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(row);
		StaticGridActivity screen = AppRule.follow(main, StaticGridActivity.class);
		// The screen is settled after following it, so its grid is already filled when the caller
		// inspects it.
		AppRule.settle();
		return screen;
	}

	static void clickFirstCell(StaticGridActivity screen) {
		// The grid's first child holds the columns. A cell is a child of a column, and the cell's
		// own first child takes the click.
		ViewGroup columns = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.staggeredGridView)).getChildAt(0);
		((ViewGroup) columns.getChildAt(0)).getChildAt(0).performClick();
		AppRule.settle();
	}

	@Test
	public void favoritesShowsStoredAndRefreshesTheClickedOne() throws Exception {
		MainActivity main = AppRule.main();
		GalleryList favorites = new GalleryList();
		// g03 is stored with a stale title, while g05 is fetched live, so only g03 can differ from
		// the backend.
		favorites.add(new JSONObject("{\"_id\":\"g03\",\"title\":\"Stale title\",\"urls\":[\"u.png\"],\"ratio\":\"1\"}"));
		favorites.add(Img2AppCore.getInstance().getBoardClient().getGallery("socsh", "g05"));
		Img2AppCore.getInstance().setFavorites(favorites);

		StaticGridActivity screen = openRow(main, 0);
		assertEquals("Favorites", "" + screen.getTitle());
		assertEquals(Arrays.asList("Stale title", "Winter lake"), AppRule.texts(screen.findViewById(R.id.staggeredGridView)));

		// Tapping the stale g03 refreshes it. The favorite at index 0 now carries the backend
		// title "Morning fog", and the viewer opens in FAVORITES mode with that title.
		clickFirstCell(screen);
		assertEquals("Morning fog", Img2AppCore.getInstance().getFavorites().get(0).getString("title"));
		ViewActivity view = AppRule.follow(screen, ViewActivity.class);
		assertEquals(Mode.FAVORITES, view.getIntent().getSerializableExtra("mode"));
		assertEquals("Morning fog", "" + view.getTitle());
	}

	@Test
	public void topListsByRatioAndOpensTheClickedOne() throws Exception {
		MainActivity main = AppRule.main();
		StaticGridActivity screen = openRow(main, 1);
		assertEquals("Top", "" + screen.getTitle());
		java.util.List<String> titles = AppRule.texts(screen.findViewById(R.id.staggeredGridView));
		// Top lists 25 galleries by ratio, highest first, with "Night market" at the head and in
		// the first cell.
		assertEquals(25, titles.size());
		assertEquals("Night market", titles.get(0));

		clickFirstCell(screen);
		ViewActivity view = AppRule.follow(screen, ViewActivity.class);
		assertEquals(Mode.TOP, view.getIntent().getSerializableExtra("mode"));
		assertEquals("Night market", "" + view.getTitle());

		// With the backend stopped the Top list cannot load. The progress dialog must still be
		// dismissed, and the grid stays empty.
		app.backend.stop();
		StaticGridActivity offline = (StaticGridActivity) AppRule.start(new Intent(main, StaticGridActivity.class).putExtra("mode", Mode.TOP));
		AppRule.settle();
		assertFalse("no top list: the progress is hidden", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, AppRule.texts(offline.findViewById(R.id.staggeredGridView)).size());
	}
}
