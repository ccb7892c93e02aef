/*
 * Shows a dialog for writing a comment on a gallery and checks the text locally before posting it.
 * The text must be non-empty after trimming and at most 200 characters, and at least 30 seconds
 * must have passed since the last successful post, whose time is kept under "last_comment".
 * commentQuery then posts on a worker thread and handles the result on the UI thread. On code 200
 * it stores the post time and calls postOk; on any other code it calls postFailed and shows the
 * server's message.
 */
package com.dradato.imgboard2.ui.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.R;
import com.dradato.utils2.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgBoard2Comment {
	/**
	 * Implemented by the caller; commentQuery invokes these from a runOnUiThread block, so they
	 * run on the UI thread.
	 */
	public interface CommentCallback {
		public void postOk();

		public void postFailed(String message);
	}

	public static void showCommentDialog(final Activity activity,
			final CommentCallback callBack, final String galleryId) {

		AlertDialog.Builder commentDialog = new AlertDialog.Builder(activity);
		LayoutInflater adbInflater = LayoutInflater.from(activity);
		final View layout = adbInflater.inflate(
				R.layout.comment_post_dialog, null);
		commentDialog.setView(layout);
		commentDialog.setTitle("Add comment");
		// The dialog is created before the listeners are attached so both click handlers can
		// capture it to cancel or dismiss it.
		final AlertDialog dialog = commentDialog.create();

		Button post = (Button) layout.findViewById(R.id.post);

		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText commentText = (EditText) layout
						.findViewById(R.id.comment);

				// Concatenating with "" turns the Editable into a String before trimming.
				String comment = "" + commentText.getText();
				comment = comment.trim();

				// Length is measured after trim, so "   " counts as empty; the dialog is cancelled
				// and the typed text is discarded.
				if (comment.length() == 0) {
					Toast.makeText(activity,
							"Empty comment", Toast.LENGTH_SHORT).show();
					dialog.cancel();
					return;
				}

				// Trimmed text of 201 characters or more is rejected the same way, closing the
				// dialog.
				if (comment.length() > 200) {
					Toast.makeText(activity,
							"Comment too long", Toast.LENGTH_SHORT).show();
					dialog.cancel();
					return;
				}

				// Holds the millisecond time, as text, written after the last successful post;
				// null if nothing was ever posted.
				String lastComment = Img2AppCore.getInstance().get(
						"last_comment", null);
				if (lastComment != null) {
					long lastPost = Long.valueOf(lastComment);
					// E.g. last post at 1,000,000 ms and now 1,020,000 ms gives 20,000 < 30,000,
					// so it is refused; unlike the length checks, the dialog stays open with its
					// text.
					if (System.currentTimeMillis() - lastPost < 30000) {

						Toast.makeText(activity,
								"You comment too often!", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}

				// The dialog stays visible while posting; only commentQuery dismisses it.
				commentQuery(activity, dialog, callBack, galleryId, comment);

			}
		});

		Button cancel = (Button) layout.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();

	}

	static void commentQuery(final Activity activity,
			final AlertDialog dialog, final CommentCallback callBack,
			final String galleryId, final String comment) {
		UIUtils.showProgress(activity, "Posting...");
		new Thread() {
			public void run() {
				final JSONObject result = Img2AppCore.getInstance()
						.postComment(galleryId, comment);

				UIUtils.hideProgress();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// A null result is treated as a connection error; the comment dialog stays
						// open so the same text can be posted again.
						if (result == null) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage("Internet connection error")
									.setCancelable(false)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

												}
											});
							AlertDialog alert = builder.create();
							alert.show();

							return;
						}

						String msg = null;
						int code = 0;
						// If "code" or "msg" is missing, the dialog is dismissed and neither
						// callback is called.
						try {
							code = result.getInt("code");
							msg = result.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
							return;
						}

						// Only here is "last_comment" updated, so a rejected post does not start
						// the 30-second wait.
						if (code == 200) {
							dialog.dismiss();

							Img2AppCore.getInstance().set("last_comment",
									"" + System.currentTimeMillis());

							callBack.postOk();

						} else {
							// On a non-200 code the comment dialog stays open, and the server
							// message is shown in a separate alert after postFailed.
							callBack.postFailed(msg);

							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(msg).setCancelable(false)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

												}
											});
							AlertDialog alert = builder.create();
							alert.show();

						}

					}
				});

			}

		}.start();
	}

}
