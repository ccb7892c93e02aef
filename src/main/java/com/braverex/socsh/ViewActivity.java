/*
 * Shows one gallery image in the WebView of TemplateGalleryViewActivity and builds the action bar
 * that acts on it. The image lives in the static field image. configureMode fills it either from
 * the intent's JSON extra or, in RANDOM mode, from the core's random navigator on a worker thread.
 * The menu items read image or replace it and call showImage again. The favorite item keeps its
 * icon in step with the favorites list stored by Img2AppCore. Save downloads the image's first URL
 * into the core's save path. onStart and onStop bracket the visible lifetime for EasyTracker
 * analytics.
 */
package com.braverex.socsh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.braverex.img2utils.AdUtils;
import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.navigator.Navigator;
import com.dradato.imgboard2.ui.ImgBoard2Rank;
import com.dradato.imgboard2.ui.Mode;
import com.dradato.imgboard2.ui.TemplateGalleryViewActivity;
import com.dradato.imgboard2.ui.comment.ImgBoard2CommentListActivity;
import com.dradato.utils2.UIUtils;
import com.dradato.utils2.http.HTTPClient;

import java.text.DateFormat;

import org.json.JSONObject;

public class ViewActivity extends TemplateGalleryViewActivity {
	/**
	 * Static, so the current image is shared by all instances and outlives this activity. In
	 * RANDOM mode a recreated instance shows the previous image instead of fetching a new one.
	 */
	static JSONObject image = null;
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees each start of this screen matched
		// by a stop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	DateFormat format = DateFormat.getDateInstance();
	
	public ViewActivity() {
		// The layout id goes to the template base class, and getWebView later looks up
		// R.id.webView in that layout.
		super(R.layout.activity_view);
	}

	@Override
	protected WebView getWebView() {
		return (WebView) findViewById(R.id.webView);
	}
	
	@Override
	protected View getBackView() {
		// No back view is supplied. In RANDOM mode the next image comes from the random item in
		// the action bar instead.
		return null;
	}
	
	@Override
	protected View getNextView() {
	    return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The banner is placed inside the "ads" LinearLayout of activity_view and is targeted with
	    // MainActivity.keywords.
	    LinearLayout adsLayout = (LinearLayout) findViewById(R.id.ads);
	    AdUtils.configureAdView(this, "YOUR_AD_UNIT_ID", MainActivity.keywords, adsLayout);
	}
	
	@Override
	protected void configureMode(final Bundle savedInstanceState) {
		// The mode comes from the launching intent. In RANDOM mode the image is fetched here, on a
		// fresh launch. Otherwise it is read from the "image" extra as JSON text.
		mode = (Mode) getIntent().getSerializableExtra("mode");
		if (mode == Mode.RANDOM) {
			
			// next() on the random navigator asks the board for a gallery, so it runs off the UI
			// thread. Only showImage is posted back with runOnUiThread.
			new Thread() {
				public void run() {
					UIUtils.showProgress(ViewActivity.this, "Loading...");
					if (image == null || savedInstanceState == null)
						image = Img2AppCore.getInstance().getRandomNavigator().next();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UIUtils.hideProgress();
							showImage(image);
						}
					});
				}
			}.start();
		} else {
			// A malformed "image" extra is only logged, and showImage is not called. A missing
			// extra also skips showImage.
			try {
				String imageJson = getIntent().getStringExtra("image");
				if (imageJson != null) {
					image = new JSONObject(imageJson);
					showImage(image);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Assigned in onCreateOptionsMenu. processFavorite is reached only through this item's
	 * listener, so the item exists by the time processFavorite runs.
	 */
	MenuItem fav = null;
	
	/**
	 * Toggles the current image in the stored favorites, matching on its "_id". The list is read
	 * from preferences, changed and written back whole through setFavorites. Any exception, such
	 * as image lacking "_id", is only logged.
	 */
	void processFavorite() {
		try {
			String id = image.getString("_id");
			if (Img2AppCore.getInstance().getFavorites().hasGallery(id)) {
				// The icon shows what the next tap will do: favadd after a removal, favremove
				// after an add.
				fav.setIcon(R.drawable.favadd); 
				// getFavorites parses a new list from preferences on every call, so the removal
				// persists only because of setFavorites below.
				GalleryList list = Img2AppCore.getInstance().getFavorites();
				list.removeGallery(id);
				Img2AppCore.getInstance().setFavorites(list);
				
				Toast.makeText(getApplicationContext(),
						"Removed...", Toast.LENGTH_SHORT)
				.show();
			} else {
				fav.setIcon(R.drawable.favremove);
				GalleryList list =  Img2AppCore.getInstance().getFavorites();
				list.add(image);
				Img2AppCore.getInstance().setFavorites(list);
				
				Toast.makeText(getApplicationContext(),
						"Added...", Toast.LENGTH_SHORT)
				.show();	
			}
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * Picks the navigator that matches the current mode for the rank dialog. FAVORITES and RANDOM
	 * get their own navigators, and every other mode keeps the new-galleries navigator. The five
	 * star drawables go in order from one to five.
	 */
	void showRankDialog() {
		
		Navigator navigator = Img2AppCore.getInstance().getNewGallsNavigator();
		switch (mode) {
		case FAVORITES:
			navigator = Img2AppCore.getInstance().getFavoritesNavigator();
			break;
		case RANDOM:
			navigator = Img2AppCore.getInstance().getRandomNavigator();
			break;
		}		
		
		ImgBoard2Rank.showRankDialog(this, image, new int [] { R.drawable.star1, R.drawable.star2, R.drawable.star3,
			R.drawable.star4, R.drawable.star5 }, new ImgBoard2Rank.RankCallback() {
			
			@Override
			public void rankFailed() {
				
			}
			
			@Override
			public void rankDone(JSONObject js) {
				// The returned JSON replaces the shown image, so later menu actions see the
				// updated gallery.
				image = js;
				showImage(image);
			}
		}, navigator);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The random item exists only in RANDOM mode. Each tap builds a new navigator through
		// getRandomNavigator and shows the gallery that next() returns.
		if (mode == Mode.RANDOM)
			menu.add("").setIcon(R.drawable.random).setOnMenuItemClickListener(new OnMenuItemClickListener() {
		
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					image = Img2AppCore.getInstance().getRandomNavigator().next();
					showImage(image);
					return true;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		fav = menu.add("").setIcon(R.drawable.favadd);
		fav.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		fav.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				
				processFavorite();
				
				return true;
			}
		});
		
	
		// Sets the initial favorite icon from the stored list. If image is still null, for example
		// while a RANDOM fetch is running, the icon stays favadd.
		if (image != null) {
			try {
				String id = image.getString("_id");
				if (Img2AppCore.getInstance().getFavorites().hasGallery(id)) {
					fav.setIcon(R.drawable.favremove);
				} else {
					fav.setIcon(R.drawable.favadd);
				}
			 
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
				
		
		
		// Groups Save, Refresh, Comment and Rate under one overflow icon, which is always shown in
		// the action bar.
		SubMenu subMenu = menu.addSubMenu("");
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.menu);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		subMenu.add("Save").setIcon(R.drawable.save).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				
				new Thread() {
					public void run() {
						// The static field is copied once, so the whole download uses one image
						// even if a menu action replaces image meanwhile. A null image is reported
						// as a network error.
						JSONObject info = image;
						if (info == null)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"Network error", Toast.LENGTH_SHORT)
									.show();
								}
							});
						else {
							UIUtils.showProgress(ViewActivity.this, "Downloading...");
							// Creates the save folder before writing. A false result, which
							// includes the case where the folder already exists, is ignored.
							Img2AppCore.getInstance().mkSavePath();
							HTTPClient client = new HTTPClient();
							try {
								String url = ""
										+ info.getJSONArray("urls").get(0);
								String t[] = url.split("\\.");
								String ext = t[t.length - 1];
								final String file = Img2AppCore.getInstance().getSavePath() + "/" + System.currentTimeMillis()
										+ "." + ext;
								client.getToFile(url, file);
								UIUtils.hideProgress();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ViewActivity.this,
												"Saved in " + file,
												Toast.LENGTH_SHORT).show();
									}
								});

								client.close();

							} catch (Throwable e) {
								// On failure the progress indicator is hidden and the error is
								// only logged, with no toast.
								e.printStackTrace();
								UIUtils.hideProgress();
							}
						}
					}
				}.start();
				return true;
			}
		});
		
		subMenu.add("Refresh").setIcon(R.drawable.refresh).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Reloads the current image into the WebView without fetching anything new.
				if (image != null)
					showImage(image);
				return true;
			}
		});
		
		subMenu.add("Comment").setIcon(R.drawable.comment).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (image != null) {
					Intent intent = new Intent(ViewActivity.this, ImgBoard2CommentListActivity.class);
					// The comment screen receives the gallery as JSON text, the toString of image.
					intent.putExtra("gallery", "" + image);
					startActivity(intent);
				}
				return true;
			}
		});
		
		subMenu.add("Rate").setIcon(R.drawable.vote).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				showRankDialog();
				return true;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}

	
}
