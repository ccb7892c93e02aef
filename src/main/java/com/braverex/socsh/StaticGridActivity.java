/*
 * Grid showing a fixed gallery list chosen by the "mode" extra: either the favorites from the
 * Img2AppCore store, or the top list loaded on a background thread. A tap fetches the full gallery
 * by its "_id" on another thread and, in favorites mode, writes it back into the favorites at the
 * same position. It then opens ViewActivity with the gallery JSON and the mode. A banner ad is
 * loaded with MainActivity's keywords.
 */
package com.braverex.socsh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.braverex.img2utils.AdUtils;
import com.origamilabs.library.views.StaggeredGridView;
import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.navigator.Navigator;
import com.dradato.imgboard2.ui.Mode;
import com.dradato.imgboard2.ui.TemplateListAsGridViewActivity;
import com.dradato.imgboard2.ui.staggeredgridview.StaggeredAdapter;
import com.dradato.utils2.UIUtils;

import org.json.JSONObject;

public class StaticGridActivity extends TemplateListAsGridViewActivity {

	/**
	 * Starts empty so the adapter has a list before favorites or the top list arrive. Later loads
	 * replace it rather than fill it.
	 */
	GalleryList list = new GalleryList();
	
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

	public StaticGridActivity() {
		super(R.layout.grid);
	}
	
	/**
	 * Null when the intent has no "mode" extra. In that case neither branch below runs and the
	 * grid stays empty.
	 */
	Mode mode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getGridView().setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

			@Override
			public void onItemClick(StaggeredGridView parent, View view, final int position, long id) {
				
				new Thread() {					
					@Override
					public void run() {
						UIUtils.showProgress(StaticGridActivity.this, "Loading...");
						
						try {
							// The tapped entry is used only for its "_id". The gallery that opens
							// is the one the board client returns.
							final String id = list.get(position).getString("_id");
							final String boardName = Img2AppCore.getInstance().getBoardName();
							final JSONObject newGallery = Img2AppCore.getInstance().getBoardClient().getGallery(boardName, id);
							
							if (mode == Mode.FAVORITES) {
								// This local list is the stored favorites, not the field. It is
								// saved and then assigned to the field so that the grid and the
								// store hold the same list.
								GalleryList list = Img2AppCore.getInstance().getFavorites();
								list.set(position, newGallery);
								Img2AppCore.getInstance().setFavorites(list);
								
								StaticGridActivity.this.list = list;
							}							
							
							// Progress is hidden on both the success path and the failure path.
							UIUtils.hideProgress();
							
							final Intent intent = new Intent(StaticGridActivity.this, ViewActivity.class);
							intent.putExtra("image", "" + newGallery);
							intent.putExtra("mode", mode);
							startActivity(intent);
							
						} catch (Throwable e) {
							e.printStackTrace();
							
							UIUtils.hideProgress();
						}					
					}
				}.start();
			}
		});
		
		mode  = (Mode) getIntent().getSerializableExtra("mode");
		
		if (mode == Mode.FAVORITES) {
			setTitle("Favorites");
			list = Img2AppCore.getInstance().getFavorites();
		}
		
		if (mode == Mode.TOP) {
			setTitle("Top");
			
			new Thread() {
				@Override
				public void run() {
					UIUtils.showProgress(StaticGridActivity.this, "Loading...");
					
					final Navigator navigator = Img2AppCore.getInstance().getTopNavigator();
					list = navigator.getImages();
					
					UIUtils.hideProgress();
					
					// Adapter updates are posted to the UI thread once the load has finished.
					StaticGridActivity.this.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							adapter.setImages(list);
							adapter.notifyDataSetChanged();
							adapter.notifyDataSetInvalidated();
						}
					});					
				}
			}.start();
		}
					
		// configure ads
		final LinearLayout adsLayout = (LinearLayout) findViewById(R.id.ads);
		AdUtils.configureAdView(this, "YOUR_AD_UNIT_ID", MainActivity.keywords, adsLayout);
	}
	
	@Override
	public void onResume() {		
		// The current list is pushed into the adapter before the base resume, so an entry replaced
		// after a tap shows on return.
		adapter.setImages(list);
		super.onResume();
	}

	@Override
	protected StaggeredAdapter createStaggeredAdapter() {
		return new CustomStaggeredAdapter(this, list, R.layout.row, R.drawable.loading);
	}
}
