/*
 * Shows pages of images from a NavigatorWithBackend in a StaggeredGridView, with optional back and
 * next action bar items for paging. Subclasses supply the layout id, the adapter, the navigator
 * and the menu icons. onCreate builds the grid and adapter, and onResume loads a first page when
 * the navigator has none. Page changes clear the navigator's cached images and download on a
 * worker thread behind a progress dialog. They then hand the current page's images to the adapter
 * on the UI thread.
 */
package com.dradato.imgboard2.ui;

import android.os.Bundle;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.origamilabs.library.views.StaggeredGridView;
import com.dradato.imgboard2.navigator.NavigatorWithBackend;
import com.dradato.imgboard2.ui.staggeredgridview.StaggeredAdapter;
import com.dradato.utils2.UIUtils;

public abstract class TemplateGridViewActivity extends SherlockActivity {
	
	protected int contentViewId;
	protected StaggeredAdapter adapter;
	/**
	 * Read only in onCreateOptionsMenu, so it must be set before the menu is created for the
	 * paging items to be hidden.
	 */
	protected boolean enablePagination = true;

	public TemplateGridViewActivity(int contentViewId) {
		this.contentViewId = contentViewId;
	}

	protected void nextPage() {
		new Thread() {
			public void run() {
				UIUtils.showProgress(TemplateGridViewActivity.this, "Loading...");
				final NavigatorWithBackend navigator = getNavigator();
				// Cached images are dropped before each download, so only the new page's images
				// are held.
				navigator.clearCachedImages();
				navigator.downloadNextPage();
				UIUtils.hideProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setImages and both notify calls are posted to the UI thread because the
						// adapter backs a view.
						adapter.setImages(navigator.getCurrentPageImages());
						adapter.notifyDataSetInvalidated();
						adapter.notifyDataSetChanged();

					}
				});
			};
		}.start();
	}

	protected void backPage() {
		new Thread() {
			public void run() {
				UIUtils.showProgress(TemplateGridViewActivity.this, "Loading...");
				final NavigatorWithBackend navigator = getNavigator();
				navigator.clearCachedImages();
				navigator.downloadPreviousPage();
				UIUtils.hideProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setImages(navigator.getCurrentPageImages());
						adapter.notifyDataSetInvalidated();
						adapter.notifyDataSetChanged();

					}
				});
			};
		}.start();
	}

	
	protected abstract int getMenuBackIconResource();
	protected abstract int getMenuNextIconResource();

	/**
	 * Both items have empty titles and rely on the subclass icons; SHOW_AS_ACTION_ALWAYS keeps
	 * them in the action bar instead of an overflow menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		if(isEnablePagination()){
			MenuItem back = menu.add("")
					.setIcon(getMenuBackIconResource());
			back.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			back.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					backPage();
					return true;
				}
			});
			
			MenuItem next = menu.add("")
					.setIcon(getMenuNextIconResource());			
			next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					nextPage();
					return true;
				}
			});
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * The grid is looked up by id, so any layout given to the constructor must contain
	 * R.id.staggeredGridView.
	 */
	protected StaggeredGridView getGridView() {
		return (StaggeredGridView) findViewById(R.id.staggeredGridView);
	}

	protected void configureStaggeredGridView(StaggeredGridView gridView) {
		gridView.setItemMargin(5); // set the GridView margin
		gridView.setPadding(5, 0, 5, 0); // have the margin on the sides as
											// well
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);

		setContentView(contentViewId);

		StaggeredGridView gridView = getGridView();

		configureStaggeredGridView(gridView);

		// The adapter is created after the layout is set, and the paging methods and onResume
		// refill this same object.
		adapter = createStaggeredAdapter();
		gridView.setAdapter(adapter);

	}

	protected abstract StaggeredAdapter createStaggeredAdapter();
	protected abstract NavigatorWithBackend getNavigator();
	
	@Override
	public void onResume() {
		super.onResume();
		new Thread(){
			public void run(){
				final NavigatorWithBackend navigator = getNavigator();
				// navigator.current is read off the UI thread; a null means no page has been
				// loaded yet.
				if (navigator.current() == null) {
					UIUtils.showProgress(TemplateGridViewActivity.this, "Loading...");
					// nextPage starts its own thread, downloads, and refreshes the adapter itself
					// when done; the refresh posted just below uses whatever the navigator holds
					// at that moment.
					nextPage();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.setImages(navigator.getCurrentPageImages());
							adapter.notifyDataSetInvalidated();
							adapter.notifyDataSetChanged();
							UIUtils.hideProgress();
						}
					});
				}else{
					// With a page already loaded, the adapter is just refilled from it, for
					// example when returning to the activity.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.setImages(navigator.getCurrentPageImages());
							adapter.notifyDataSetInvalidated();
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}.start();		
	}
	
	public boolean isEnablePagination() {
		return enablePagination;
	}

	public void setEnablePagination(boolean enablePagination) {
		this.enablePagination = enablePagination;
	}
}
