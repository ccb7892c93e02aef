/*
 * Robolectric tests of the library's viewer templates and of core, client and navigator calls that
 * the app's screens do not reach. Two small subclasses put the templates on the app's viewer
 * layout. open starts either one by class name with a mode and an optional id or gallery extra,
 * then settles. The remaining tests call Img2AppCore, ImgBoard2 and the navigators directly after
 * AppRule.main() has started the app.
 */
package com.dradato.imgboard2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.braverex.socsh.AppRule;
import com.braverex.socsh.R;
import com.dradato.imgboard2.navigator.ListNavigator;
import com.dradato.imgboard2.navigator.NewGallsByTagNavigator;
import com.dradato.imgboard2.ui.Mode;
import com.dradato.imgboard2.ui.TemplateGalleryViewActivity;
import com.dradato.imgboard2.ui.TemplateSingleImageViewActivity;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** L1 gallery view template, L2 single image template, L3 core and client calls no screen makes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public AppRule app = new AppRule();

	/** A caller's gallery viewer on the app's viewer layout, with its own back and next views. */
	public static class GalleryViewer extends TemplateGalleryViewActivity {
		/**
		 * These are filled in when the template asks for its back and next views, so the test can
		 * click them.
		 */
		View back, next;

		public GalleryViewer() {
			super(R.layout.activity_view);
		}

		@Override
		protected WebView getWebView() {
			return (WebView) findViewById(R.id.webView);
		}

		@Override
		protected View getBackView() {
			// Each call makes and keeps a new View, so the field holds whichever view the template
			// asked for last.
			return back = new View(this);
		}

		@Override
		protected View getNextView() {
			return next = new View(this);
		}
	}

	public static class SingleViewer extends TemplateSingleImageViewActivity {
		public SingleViewer() {
			super(R.layout.activity_view);
		}

		@Override
		protected WebView getWebView() {
			return (WebView) findViewById(R.id.webView);
		}
	}

	<T> T open(Class<T> type, Mode mode, Object extra) throws Exception {
		Intent intent = new Intent().setClassName("com.braverex.socsh", type.getName()).putExtra("mode", mode);
		// An Integer extra goes as "id", and any other non-null extra goes as the "image" string.
		if (extra instanceof Integer)
			intent.putExtra("id", (Integer) extra);
		else if (extra != null)
			intent.putExtra("image", "" + extra);
		T activity = type.cast(AppRule.start(intent));
		AppRule.settle();
		return activity;
	}

	static String shown(android.app.Activity viewer) {
		// Joins the title and the loaded image URL, so one string checks both.
		return viewer.getTitle() + " " + shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().baseUrl;
	}

	@Test
	public void galleryViewerInEachModeWithBackAndNext() throws Exception {
		AppRule.main();
		GalleryViewer viewer = open(GalleryViewer.class, Mode.NEW, null);
		assertEquals("Sunset over the bay http://backend.example/images/g01.png", shown(viewer));
		// next moves from g01 to g02, and back returns to g01.
		viewer.next.performClick();
		AppRule.settle();
		assertEquals("Cats & Dogs http://backend.example/images/g02.png", shown(viewer));
		viewer.back.performClick();
		assertTrue(shown(viewer).startsWith("Sunset over the bay"));

		assertTrue(shown(open(GalleryViewer.class, Mode.IMAGE_VIEW, 2)).startsWith("Morning fog"));
		// The Top viewer is built through Robolectric directly, so that the controller can
		// recreate it.
		ActivityController<GalleryViewer> top = Robolectric.buildActivity(GalleryViewer.class,
				new Intent().putExtra("mode", Mode.TOP)).setup();
		AppRule.settle();
		top.recreate();
		AppRule.settle();
		assertTrue("a recreated Top viewer loads again", shown(top.get()).contains(" http://backend.example/images/"));
		assertTrue(shown(open(GalleryViewer.class, Mode.RANDOM, null)).matches(".* http://backend.example/images/g\\d\\d.png"));

		open(GalleryViewer.class, Mode.FAVORITES, null);
		assertEquals("no favorites: next gives nothing", "Network error...", AppRule.toast());
	}

	@Test
	public void singleImageViewerShowsTheExtraOrARandomGallery() throws Exception {
		AppRule.main();
		JSONObject image = Img2AppCore.getInstance().getBoardClient().getGallery("socsh", "g05");
		SingleViewer viewer = open(SingleViewer.class, Mode.NEW, image);
		assertEquals("Winter lake http://backend.example/images/g05.png", shown(viewer));
		String html = shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		// The single-image template wraps the image in HTML that carries a viewport meta tag
		// setting its width.
		assertTrue(html, html.contains("<meta name=\"viewport\" content=\"width="));
		assertTrue(shown(open(SingleViewer.class, Mode.RANDOM, null)).matches(".* http://backend.example/images/g\\d\\d.png"));
	}

	@Test
	public void tagNavigatorPagesByTagWithoutRepeats() throws Exception {
		AppRule.main();
		// The "nature" tag gives a first page of 10 and a second of 2, and every gallery the
		// navigator holds carries that tag.
		NewGallsByTagNavigator navigator = Img2AppCore.getInstance().getTagNavigator("nature");
		navigator.next();
		// The page is cloned so page1 keeps the first page whatever the navigator does to its own
		// list later.
		GalleryList page1 = (GalleryList) navigator.getCurrentPageImages().clone();
		navigator.downloadNextPage();
		GalleryList page2 = navigator.getCurrentPageImages();
		assertEquals(10, page1.size());
		assertEquals(2, page2.size());
		for (JSONObject gallery : navigator.getImages())
			assertTrue(gallery.getJSONArray("tags").toString().contains("nature"));
		// -1 means the second page's first gallery is absent from the first page, so no gallery
		// repeats across pages.
		assertEquals(-1, page1.getGalleryIndex(page2.get(0)));
		navigator.downloadPreviousPage();
		// After going back, the navigator's images equal page1, and its current item is page1's
		// first.
		assertEquals("the previous page is reloaded in place of the cache", "" + page1, "" + navigator.getImages());
		assertEquals("" + page1.get(0), "" + navigator.current());
	}

	@Test
	public void coreAndClientCalls() throws Exception {
		AppRule.main();
		Img2AppCore core = Img2AppCore.getInstance();
		ImgBoard2 client = core.getBoardClient();
		// The tag list comes back alphabetical, with each tag once.
		assertEquals("[\"art\",\"cats\",\"city\",\"dogs\",\"nature\",\"winter\"]", "" + core.getTags());

		JSONArray byVotes = client.getTopVotes("socsh");
		for (int i = 1; i < byVotes.length(); i++)
			assertTrue(byVotes.getJSONObject(i - 1).getInt("votes") >= byVotes.getJSONObject(i).getInt("votes"));
		// Top-10 mode caps the top navigator at 10 galleries. It is switched off again right away,
		// so the full list is used afterwards.
		core.setTop10Mode(true);
		int top10 = core.getTopNavigator().getImages().size();
		core.setTop10Mode(false);
		assertEquals(10, top10);

		JSONObject some = client.getGalleries("socsh", Arrays.asList("g01", "g02"));
		// getGalleries returns the title with its ampersand escaped as &amp;, whereas the viewer
		// shows "Cats & Dogs".
		assertEquals("Cats &amp; Dogs", some.getJSONObject("g02").getString("title"));
		// Search ignores case, so "CAT" finds two titles.
		assertEquals(2, client.search("socsh", "CAT").length());
		assertEquals(null, client.getGallery("socsh", "none"));
		// A missing gallery gives null, and the backend's message is kept for getBackendResponse.
		assertEquals("Gallery not found", client.getBackendResponse());

		core.mkSavePath();
		File older = new File(core.getSavePath(), "1.png"), newer = new File(core.getSavePath(), "2.png");
		older.createNewFile();
		newer.createNewFile();
		// Modification times of 1000 and 2000 ms make 2.png the newer file, and listFavs returns
		// the newest first.
		older.setLastModified(1000);
		newer.setLastModified(2000);
		assertArrayEquals(new File[] { newer, older }, core.listFavs());
	}

	@Test
	public void favoritesNavigatorVotesIntoStoredFavorites() throws Exception {
		AppRule.main();
		Img2AppCore core = Img2AppCore.getInstance();
		GalleryList favorites = new GalleryList();
		favorites.add(core.getBoardClient().getGallery("socsh", "g01"));
		favorites.add(core.getBoardClient().getGallery("socsh", "g02"));
		core.setFavorites(favorites);
		// Voting 4 on index 1, which is g02 because it was added second, returns 13 votes. The
		// stored favorite must show the same count.
		assertEquals(13, core.getFavoritesNavigator().vote(1, 4).getInt("votes"));
		assertEquals(13, core.getFavorites().getGallery("g02").getInt("votes"));
	}

	@Test
	public void listNavigatorWrapsAround() throws Exception {
		GalleryList list = new GalleryList(new JSONArray("[{\"_id\":\"a\"},{\"_id\":\"b\"}]"));
		ListNavigator navigator = new ListNavigator(list);
		// No backend query is made per get, so the list is walked offline: a, b, then a again
		// after the end, and back from a wraps to b.
		navigator.setQueryBackendForEachGet(false);
		assertEquals("a", navigator.next().getString("_id"));
		assertEquals("b", navigator.next().getString("_id"));
		assertEquals("a", navigator.next().getString("_id"));
		assertEquals("b", navigator.back().getString("_id"));
	}
}
