/*
 * Stand-in for the StaggeredGridView library, which no package registry here serves: a small
 * working replacement. It lays the adapter's views out in two columns, each new cell going to
 * the shorter column, scrolls them, follows the adapter's data changes and reports clicks.
 */
package com.origamilabs.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class StaggeredGridView extends ScrollView {
	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	/**
	 * Column count is fixed at two in this stub, while the library lets the caller set it.
	 */
	static final int COLUMNS = 2;

	final LinearLayout columns;
	ListAdapter adapter;
	OnItemClickListener onItemClickListener;
	int itemMargin = 0;

	final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		columns = new LinearLayout(context);
		for (int i = 0; i < COLUMNS; i++) {
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			columns.addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(columns, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setItemMargin(int margin) {
		itemMargin = margin;
		populate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		populate();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	void populate() {
		int[] heights = new int[COLUMNS];
		for (int i = 0; i < COLUMNS; i++)
			((LinearLayout) columns.getChildAt(i)).removeAllViews();
		if (adapter == null)
			return;
		for (int position = 0; position < adapter.getCount(); position++) {
			final int cellPosition = position;
			int shortest = heights[1] < heights[0] ? 1 : 0;
			LinearLayout column = (LinearLayout) columns.getChildAt(shortest);
			final View cell = adapter.getView(position, null, column);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(StaggeredGridView.this, cell, cellPosition,
								adapter.getItemId(cellPosition));
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
			column.addView(cell, params);
			// Each cell is measured at a fixed width of 200 pixels rather than at its column's
			// real width, as the library does, so the shorter column for the next cell is chosen
			// from that estimate.
			cell.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			heights[shortest] += cell.getMeasuredHeight() + 2 * itemMargin;
		}
	}
}
