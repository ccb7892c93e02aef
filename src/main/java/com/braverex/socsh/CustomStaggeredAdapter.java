/*
 * Grid adapter that fills each row from one JSON object of the gallery list. The HTML "title" is
 * shown as plain text, "ratio" sets the rating bar, and the first entry of "urls" is loaded into
 * the image through the inherited loader.
 */
package com.braverex.socsh;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.ui.staggeredgridview.ScaleImageView;
import com.dradato.imgboard2.ui.staggeredgridview.StaggeredAdapter;

import org.json.JSONObject;

public class CustomStaggeredAdapter extends StaggeredAdapter {

	public CustomStaggeredAdapter(Context context, GalleryList list, int rowResource, int loadingImageResource) {
		super(context, list, rowResource, loadingImageResource);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Only a freshly inflated row gets a new holder. Recycled views keep theirs in the tag,
		// which is read back below.
		if (convertView == null) {
			LayoutInflater layoutInflator = LayoutInflater.from(context);
			convertView = layoutInflator.inflate(rowResource, null);
			holder = new ViewHolder();
			holder.imageView = ((ScaleImageView) convertView.findViewById(R.id.imageView));
			convertView.setTag(holder);
		}

		holder = (ViewHolder) convertView.getTag();

		try {
			final JSONObject image = list.get(position);

			final TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
			final String title = "" + Html.fromHtml(image.getString("title"));
			titleTextView.setText(title);

			final RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating);
			// The value is read as text and then parsed, so a stored "3.5" gives 3.5 stars.
			final float ratio = Float.parseFloat("" + image.getString("ratio"));
			rating.setRating(ratio);

			String url = "" + image.getJSONArray("urls").get(0);
			mLoader.displayImage(url, holder.imageView, loadingImageResource);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
