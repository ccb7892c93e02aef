package com.dradato.utils2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * UI helpers. showProgress and hideProgress may be called from any thread: both are posted to the
 * UI thread in the order they are called, and one progress dialog is shown at a time.
 */
public class UIUtils {
	static final Handler handler = new Handler(Looper.getMainLooper());
	static ProgressDialog progress = null;

	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static void configureWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setBackgroundColor(Color.BLACK);
	}

	public static void showProgress(final Activity activity, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progress != null && progress.isShowing() && progress.getOwnerActivity() == activity) {
					progress.setMessage(message);
					return;
				}
				dismiss();
				progress = new ProgressDialog(activity);
				progress.setOwnerActivity(activity);
				progress.setMessage(message);
				progress.setCancelable(false);
				progress.show();
			}
		});
	}

	public static void hideProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	static void dismiss() {
		if (progress != null && progress.isShowing())
			progress.dismiss();
		progress = null;
	}
}
