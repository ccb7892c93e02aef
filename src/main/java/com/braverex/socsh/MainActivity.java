/*
 * Main grid of new galleries, fed by the navigator from Img2AppCore. A tap opens ViewActivity with
 * the tapped JSON object and Mode.NEW, and the home button toggles the sliding menu built by
 * MenuUtil. Without a network connection a dialog closes the screen; otherwise a banner ad is
 * loaded into the ads layout. Analytics tracking starts and stops with the activity.
 */
package com.braverex.socsh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.braverex.img2utils.AdUtils;
import com.origamilabs.library.views.StaggeredGridView;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.navigator.NavigatorWithBackend;
import com.dradato.imgboard2.ui.Mode;
import com.dradato.imgboard2.ui.TemplateGridViewActivity;
import com.dradato.imgboard2.ui.staggeredgridview.StaggeredAdapter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends TemplateGridViewActivity {

	/**
	 * Stays empty and is shared with StaticGridActivity as the ad keywords.
	 */
	public static Set<String> keywords = new HashSet<String>() {
	};

	public MainActivity() {
		super(R.layout.grid);
	}

	/**
	 * Set in onCreate. onOptionsItemSelected toggles it, so it must exist before the home button
	 * is handled.
	 */
	SlidingMenu menu;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected NavigatorWithBackend getNavigator() {
		return Img2AppCore.getInstance().getNewGallsNavigator();
	}

	@Override
	protected int getMenuBackIconResource() {
		return R.drawable.small_back;
	}

	@Override
	protected int getMenuNextIconResource() {
		return R.drawable.small_next;
	}

	@Override
	protected StaggeredAdapter createStaggeredAdapter() {
		NavigatorWithBackend navigator = getNavigator();

		// The adapter shows the list returned by the navigator's getImages().
		return new CustomStaggeredAdapter(this, navigator.getImages(), R.layout.row, R.drawable.loading);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getGridView().setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

			@Override
			public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
				NavigatorWithBackend navigator = getNavigator();

				// The tapped position is used as an index into getCurrentPageImages().
				final JSONObject selectedObject = navigator.getCurrentPageImages().get(position);
				try {
					Log.d("image", "" + selectedObject);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				final Intent intent = new Intent(MainActivity.this, ViewActivity.class);
				// The object is passed as its JSON text, so ViewActivity receives a string rather
				// than a JSONObject.
				intent.putExtra("image", "" + selectedObject);
				intent.putExtra("mode", Mode.NEW);
				startActivity(intent);

			}
		});

		// configure menu
		menu = MenuUtil.configureMenu(this);

		// menu handle
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The dialog cannot be cancelled, so Ok, which finishes the activity, is the only way out.
		// No ad is requested in this branch.
		if (!Img2AppCore.getInstance().isConnectedToNetwork()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Internet connection is required").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.this.finish();
						}
					});
			
			AlertDialog alert = builder.create();
			alert.show();	
		} else {
			// configure ads
			final LinearLayout adsLayout = (LinearLayout) findViewById(R.id.ads);

			AdUtils.configureAdView(this, "YOUR_AD_UNIT_ID", keywords, adsLayout);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// Only the home button is handled here. Every other item goes to the base class.
		case android.R.id.home:
			menu.toggle();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
