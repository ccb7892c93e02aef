/*
 * Robolectric tests of the single-gallery viewer: opening from the grid, the favorite toggle,
 * saving and refreshing the image, random mode and the rating dialog. Helpers open the first grid
 * cell, read the base URL last loaded into the WebView (the shown image's address) and drive the
 * rating dialog. Menu actions are clicked through AppRule by icon or by title, and each step
 * settles so backend replies land before the asserts. ViewActivity.image is a static field holding
 * the gallery on show, which the rating tests read after each vote.
 */
package com.braverex.socsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.ui.Mode;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J6 viewer, J7 favorite toggle, J8 save and refresh, J9 random viewer, J12 rating. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public AppRule app = new AppRule();

	/** Opens the first grid cell, as a user taps it. */
	static ViewActivity openFirstCell(MainActivity main) throws Exception {
		// The grid's first child is a column, its first child a cell, and the cell's first child
		// takes the click.
		StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.staggeredGridView);
		((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		ViewActivity view = AppRule.follow(main, ViewActivity.class);
		AppRule.settle();
		return view;
	}

	static String shownUrl(ViewActivity view) {
		// The viewer loads its HTML with the image address as base URL, so the base URL identifies
		// the picture on screen.
		return shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().baseUrl;
	}

	@Test
	public void gridCellOpensViewerWithTitleAndImage() throws Exception {
		MainActivity main = AppRule.main();
		ViewActivity view = openFirstCell(main);
		Intent sent = view.getIntent();
		// The intent carries the mode and the gallery as a JSON string. The first cell of the NEW
		// grid is g01.
		assertEquals(Mode.NEW, sent.getSerializableExtra("mode"));
		assertEquals("g01", new JSONObject(sent.getStringExtra("image")).getString("_id"));
		assertEquals("Sunset over the bay", "" + view.getTitle());
		assertEquals("http://backend.example/images/g01.png", shownUrl(view));
	}

	@Test
	public void favoriteToggleAddsAndRemoves() throws Exception {
		ViewActivity view = openFirstCell(AppRule.main());
		// The menu item's icon flips on each toggle: favadd adds and becomes favremove, and
		// favremove removes and brings favadd back.
		AppRule.click(view, R.drawable.favadd);
		assertEquals("Added...", AppRule.toast());
		assertTrue(Img2AppCore.getInstance().getFavorites().hasGallery("g01"));
		assertNotNull(AppRule.item(AppRule.menus.get(view), R.drawable.favremove));

		AppRule.click(view, R.drawable.favremove);
		assertEquals("Removed...", AppRule.toast());
		assertEquals(0, Img2AppCore.getInstance().getFavorites().size());
		assertNotNull(AppRule.item(AppRule.menus.get(view), R.drawable.favadd));
	}

	@Test
	public void saveDownloadsTheImageAndRefreshShowsItAgain() throws Exception {
		ViewActivity view = openFirstCell(AppRule.main());
		AppRule.click(view, "Save");
		AppRule.settle();
		String toast = AppRule.toast();
		// The toast names the saved file, a numbered .png under a .socsh folder. Bytes 1 to 3 of
		// any PNG header read "PNG", which proves that image data was written.
		assertTrue(toast, toast.matches("Saved in .*/\\.socsh/\\d+\\.png"));
		byte[] saved = Files.readAllBytes(new File(toast.substring("Saved in ".length())).toPath());
		assertEquals("PNG", new String(saved, 1, 3));

		((WebView) view.findViewById(R.id.webView)).loadDataWithBaseURL("", "", "text/html", "utf-8", "");
		// The WebView was blanked just above, so the g01 URL seen here can only have been loaded
		// again by Refresh.
		AppRule.click(view, "Refresh");
		assertEquals("http://backend.example/images/g01.png", shownUrl(view));
	}

	@Test
	public void randomViewerShowsARandomGalleryAndFetchesAnotherOnItsIcon() throws Exception {
		MainActivity main = AppRule.main();
		openFirstCell(main);
		java.util.Set<String> shown = new java.util.HashSet<String>();
		ViewActivity view = null;
		// Each of five fresh Random launches fetches its own gallery, so they cannot all show the
		// same one.
		for (int i = 0; i < 5; i++) {
			view = (ViewActivity) AppRule.start(new Intent(main, ViewActivity.class).putExtra("mode", Mode.RANDOM));
			AppRule.settle();
			assertTrue(shownUrl(view).matches("http://backend.example/images/g\\d\\d.png"));
			shown.add(shownUrl(view));
		}
		assertTrue("each fresh launch fetches one", shown.size() > 1);
		String first = shownUrl(view), next = first;
		// The random icon is clicked up to 20 times until another gallery shows, because a single
		// fetch may repeat the current one.
		for (int i = 0; i < 20 && next.equals(first); i++) {
			AppRule.click(view, R.drawable.random);
			next = shownUrl(view);
		}
		assertNotEquals(first, next);
	}

	/** Opens the rank dialog and votes the given stars; returns the dialog. */
	static Dialog rate(ViewActivity view, int stars) {
		AppRule.click(view, "Rate");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(stars);
		dialog.findViewById(R.id.rank_dialog_button).performClick();
		AppRule.settle();
		return dialog;
	}

	@Test
	public void rateShowsStatsVotesAndRefusesARepeat() throws Exception {
		ViewActivity view = openFirstCell(AppRule.main());
		AppRule.click(view, "Rate");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog shows g01's totals before any vote. Clicking the button with no stars set is
		// then refused with a toast.
		assertEquals("Total votes : 11 Rating : 3", "" + ((TextView) dialog.findViewById(R.id.totalVotes)).getText());
		assertEquals("5", "" + ((TextView) dialog.findViewById(R.id.star4Txt)).getText());
		dialog.findViewById(R.id.rank_dialog_button).performClick();
		assertEquals("Rating not selected", AppRule.toast());

		rate(view, 5);
		assertEquals("Done!", AppRule.toast());
		// A 5-star vote takes g01 from 11 to 12 votes. 3.2 is the rounded mean of 38 stars over
		// 12, that is 33 + 5, and 33 over 11 gave the earlier 3.
		assertEquals(12, ViewActivity.image.getInt("votes"));
		assertEquals(3.2, ViewActivity.image.getDouble("ratio"), 0.001);

		// A second vote on the same gallery is refused, and the dialog is closed.
		assertTrue(!rate(view, 4).isShowing());
		assertEquals("You can vote once in 24 hours...", AppRule.toast());
	}

	@Test
	public void rateFailureShowsTheBackendsMessage() throws Exception {
		MainActivity main = AppRule.main();
		// A gallery the backend lacks is passed straight in as the image extra. Its vote fails,
		// and the toast appends the backend's own message.
		JSONObject gone = new JSONObject("{\"_id\":\"gone\",\"title\":\"Gone\",\"urls\":[\"x.png\"],"
				+ "\"votes\":0,\"ratio\":0,\"vote_stats\":{}}");
		ViewActivity view = (ViewActivity) AppRule.start(new Intent(main, ViewActivity.class).putExtra("mode", Mode.NEW)
				.putExtra("image", "" + gone));
		rate(view, 3);
		assertEquals("Failed... Gallery not found", AppRule.toast());
	}

	@Test
	public void rateWorksFromFavoritesTopAndRandomViewers() throws Exception {
		MainActivity main = AppRule.main();
		GalleryList favorites = new GalleryList();
		favorites.add(Img2AppCore.getInstance().getBoardClient().getGallery("socsh", "g02"));
		Img2AppCore.getInstance().setFavorites(favorites);
		// Random gets no image extra, so the viewer fetches one itself. The other two modes get
		// g02 and g08 as JSON strings.
		Object[][] viewers = { { Mode.RANDOM, null }, { Mode.FAVORITES, "g02" }, { Mode.TOP, "g08" } };
		for (Object[] viewer : viewers) {
			Intent intent = new Intent(main, ViewActivity.class).putExtra("mode", (Mode) viewer[0]);
			if (viewer[1] != null)
				intent.putExtra("image", "" + Img2AppCore.getInstance().getBoardClient().getGallery("socsh", (String) viewer[1]));
			ViewActivity view = (ViewActivity) AppRule.start(intent);
			AppRule.settle();
			// The count is read before voting, so the check can show that the vote adds exactly
			// one.
			int votes = ViewActivity.image.getInt("votes");
			// the Random viewer may show one of the others: the 24-hour rule is not under test here
			Img2AppCore.getInstance().set("vote_" + ViewActivity.image.getString("_id"), "");
			rate(view, 2);
			assertEquals("Done!", AppRule.toast());
			assertEquals(votes + 1, ViewActivity.image.getInt("votes"));
		}
		// The vote on g02 from the Favorites viewer must also reach its stored copy, which then
		// matches the backend's count.
		assertEquals("the stored favorite is updated", Img2AppCore.getInstance().getBoardClient().getGallery("socsh", "g02").getInt("votes"),
				Img2AppCore.getInstance().getFavorites().getGallery("g02").getInt("votes"));
	}
}
