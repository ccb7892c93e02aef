/*
 * Sets up a StaggeredGridView from a layout and adapter supplied by the subclass, using the same
 * margins as the paged grid but with no navigator or paging. onResume only tells the adapter to
 * redraw from the data it already holds.
 */
package com.dradato.imgboard2.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.origamilabs.library.views.StaggeredGridView;
import com.dradato.imgboard2.R;
import com.dradato.imgboard2.ui.staggeredgridview.StaggeredAdapter;

public abstract class TemplateListAsGridViewActivity extends SherlockActivity {
	
	protected int contentViewId;
	protected StaggeredAdapter adapter;

	public TemplateListAsGridViewActivity(int contentViewId) {
		this.contentViewId = contentViewId;
	}
	
	protected StaggeredGridView getGridView() {
		// This id comes from the app's own R class, so the layout must define staggeredGridView
		// there.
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

		adapter = createStaggeredAdapter();
		
		gridView.setAdapter(adapter);

	}

	protected abstract StaggeredAdapter createStaggeredAdapter();
	
	@Override
	public void onResume() {
		super.onResume();
		// Calling invalidated and then changed makes the grid drop and rebuild its views on every
		// resume.
		adapter.notifyDataSetInvalidated();
		adapter.notifyDataSetChanged();
	}
}
