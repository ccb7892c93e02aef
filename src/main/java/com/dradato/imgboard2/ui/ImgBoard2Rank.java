/*
 * Shows a rating dialog for one gallery JSON object, filling in its vote total, average and
 * per-star counts, and sends the chosen star value to the Navigator on a background thread. Before
 * sending, it checks the last vote time stored in Img2AppCore under "vote_<gallery id>", so a
 * gallery can be voted on at most once per 24 hours from this device. That time is recorded only
 * after the Navigator returns a new gallery. The outcome goes to RankCallback, with the updated
 * gallery passed to rankDone.
 */
package com.dradato.imgboard2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.R;
import com.dradato.imgboard2.navigator.Navigator;
import com.dradato.utils2.UIUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgBoard2Rank {

	/**
	 * Both methods are called on the UI thread, after the rank dialog has been dismissed.
	 */
	public interface RankCallback {
		// on success
		void rankDone(JSONObject newGallery);

		// on error
		void rankFailed();
	};

	public static void showRankDialog(final Activity activity,
			final JSONObject gallery, final int[] rankImages, final RankCallback callback, final Navigator navigator) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.rank_dialog);
		dialog.setCancelable(true);

		TextView star1Txt = (TextView) dialog.findViewById(R.id.star1Txt);
		TextView star2Txt = (TextView) dialog.findViewById(R.id.star2Txt);
		TextView star3Txt = (TextView) dialog.findViewById(R.id.star3Txt);
		TextView star4Txt = (TextView) dialog.findViewById(R.id.star4Txt);
		TextView star5Txt = (TextView) dialog.findViewById(R.id.star5Txt);

		// Zeros are set first so any count left unfilled because of a JSONException below still
		// reads 0.
		star1Txt.setText("0");
		star2Txt.setText("0");
		star3Txt.setText("0");
		star4Txt.setText("0");
		star5Txt.setText("0");

		// set stars images
		ImageView imageViewStar5 = (ImageView) dialog
				.findViewById(R.id.imageViewStar5);
		ImageView imageViewStar4 = (ImageView) dialog
				.findViewById(R.id.imageViewStar4);
		ImageView imageViewStar3 = (ImageView) dialog
				.findViewById(R.id.imageViewStar3);
		ImageView imageViewStar2 = (ImageView) dialog
				.findViewById(R.id.imageViewStar2);
		ImageView imageViewStar1 = (ImageView) dialog
				.findViewById(R.id.imageViewStar1);
	    // rankImages must hold at least five drawable ids, ordered from one star at index 0 to
	    // five stars at index 4.
	    imageViewStar1.setImageResource(rankImages[0]);
	    imageViewStar2.setImageResource(rankImages[1]);
	    imageViewStar3.setImageResource(rankImages[2]);
	    imageViewStar4.setImageResource(rankImages[3]);
	    imageViewStar5.setImageResource(rankImages[4]);
		TextView totalVotes = (TextView) dialog.findViewById(R.id.totalVotes);
		try {
			// The pattern groups thousands and keeps at most one decimal, so a ratio of 1234.56
			// shows as "1,234.6" and 4.0 shows as "4".
			totalVotes.setText("Total votes : " + gallery.getInt("votes")
					+ " Rating : "
					+ new DecimalFormat("#,##0.#").format(gallery
							.getDouble("ratio")));

			// vote_stats maps each star value as a string key, "1" to "5", to its count; an absent
			// key means no votes of that value.
			JSONObject voteStats = gallery.getJSONObject("vote_stats");
			if (voteStats.has("5")) {
				star5Txt.setText("" + voteStats.getInt("5"));
			} else {
				star5Txt.setText("0");
			}
			if (voteStats.has("4")) {
				star4Txt.setText("" + voteStats.getInt("4"));
			} else {
				star4Txt.setText("0");
			}
			if (voteStats.has("3")) {
				star3Txt.setText("" + voteStats.getInt("3"));
			} else {
				star3Txt.setText("0");
			}
			if (voteStats.has("2")) {
				star2Txt.setText("" + voteStats.getInt("2"));
			} else {
				star2Txt.setText("0");
			}
			if (voteStats.has("1")) {
				star1Txt.setText("" + voteStats.getInt("1"));
			} else {
				star1Txt.setText("0");
			}

		} catch (JSONException e) {
			// A missing votes, ratio or vote_stats field stops the filling here, but the dialog
			// still opens and voting still works.
			e.printStackTrace();
		}

		Button rankButton = (Button) dialog
				.findViewById(R.id.rank_dialog_button);
		rankButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				voteQuery(activity, gallery, callback, dialog, navigator);
			}
		});

		dialog.show();
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, compared against a difference of
	 * System.currentTimeMillis() values.
	 */
	static final long HOURS_24 = 24 * 60 * 60 * 1000;

	private static void voteQuery(final Activity activity,
			final JSONObject gallery, final RankCallback callback, final Dialog dialog, final Navigator navigator) {
		// voting
		RatingBar bar = (RatingBar) dialog.findViewById(R.id.ratingBar1);
		// The bar's float rating is cast down, so 3.5 becomes 3 and anything below 1 becomes 0.
		final int value = (int) bar.getRating();
		// Zero means nothing was chosen; the dialog closes and rankFailed is reported without any
		// request.
		if (value == 0) {
			Toast.makeText(activity, "Rating not selected", Toast.LENGTH_SHORT)
					.show();
			dialog.dismiss();
			callback.rankFailed();
		} else {
			// check last vote for gallery
			String galleryId = "";
			try {
				galleryId = gallery.getString("_id");
			} catch (JSONException e) {
				e.printStackTrace();
				// Without an "_id" the method returns with the dialog still open and no callback.
				return;
			}
			String lastVote = Img2AppCore.getInstance().get("vote_" + galleryId, "");
			if (lastVote.length() != 0) {
				long time = Long.valueOf(lastVote);
				// The limit is inclusive: a vote stored at time T is refused up to and including T
				// + 86,400,000 ms and allowed after that.
				if (System.currentTimeMillis() - time <= HOURS_24) {
					Toast.makeText(activity,
							"You can vote once in 24 hours...",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					callback.rankFailed();
					return;
				}
			}
			UIUtils.showProgress(activity, "Vote...");
			new Thread() {
				@Override
				public void run() {
					try {
						String galleryId = gallery.getString("_id");
						final JSONObject newGallery = navigator.vote(galleryId, value);
						Thread.sleep(100);
						if (newGallery != null) {
							// Only a non-null result records the vote time, so a failed vote does
							// not start the 24-hour wait.
							Img2AppCore.getInstance().set("vote_" + galleryId, "" + System.currentTimeMillis());
						}
						UIUtils.hideProgress();
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								if (newGallery != null) {
									Toast.makeText(activity, "Done!",
											Toast.LENGTH_SHORT).show();
									callback.rankDone(newGallery);
								} else {
									Toast.makeText(
											activity,
											"Failed... "
													+ Img2AppCore.getInstance().getBoardClient().getBackendResponse(),
											Toast.LENGTH_SHORT).show();
									callback.rankFailed();
								}
							}
						});
					} catch (Throwable e) {
						// On an exception only the progress is hidden; the dialog stays open and
						// neither callback runs.
						e.printStackTrace();
						UIUtils.hideProgress();
					}
				}
			}.start();
		}
	}

    /**
     * Looks up the gallery at index in the Navigator's current image list and delegates to the
     * JSON overload.
     */
    public static void showRankDialog(Activity activity,
                                      int index, final int[] rankImages, RankCallback callback, Navigator navigator) {
        JSONObject gallery = navigator.getImages().get(index);
        showRankDialog(activity, gallery, rankImages, callback, navigator);
    }
}
