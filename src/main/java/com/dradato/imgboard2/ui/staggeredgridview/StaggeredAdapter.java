package com.dradato.imgboard2.ui.staggeredgridview;

import android.content.Context;
import android.widget.BaseAdapter;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.ui.staggeredgridview.loader.ImageLoader;

import org.json.JSONObject;

/**
 * Adapter over a gallery list for the staggered grid. Subclasses bind the row views; the shared
 * loader puts each gallery's image into the row's ScaleImageView.
 */
public abstract class StaggeredAdapter extends BaseAdapter {
	protected Context context;
	protected GalleryList list;
	protected int rowResource;
	protected int loadingImageResource;
	protected ImageLoader mLoader;

	public StaggeredAdapter(Context context, GalleryList list, int rowResource, int loadingImageResource) {
		this.context = context;
		this.list = list;
		this.rowResource = rowResource;
		this.loadingImageResource = loadingImageResource;
		this.mLoader = new ImageLoader(context);
	}

	/**
	 * Binds the adapter to another list; callers notify the change themselves.
	 */
	public void setImages(GalleryList list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public ScaleImageView imageView;
	}
}
