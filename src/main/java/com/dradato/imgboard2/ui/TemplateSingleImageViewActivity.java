/*
 * Shows one image in a WebView, chosen by the "mode" intent extra. NEW parses the image JSON
 * passed as the "image" extra, and RANDOM fetches one from the random navigator on a worker
 * thread. The image is kept in a field so that onResume can render it again. Rendering takes the
 * first URL of "urls" into a generated HTML page as wide as the display, and sets the title from
 * "title".
 */
package com.dradato.imgboard2.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.navigator.Navigator;
import com.dradato.utils2.UIUtils;

import org.json.JSONObject;

abstract public class TemplateSingleImageViewActivity extends SherlockActivity {

	/**
	 * Stays null until configureMode fills it; onResume shows nothing while it is null.
	 */
	protected JSONObject image;	
	protected Mode mode;
	protected Navigator navigator;
	protected int contentResourceId;
	
	public TemplateSingleImageViewActivity(int contentResourceId){
		this.contentResourceId = contentResourceId;
	}
	
	protected void configureWebView() {
		WebView webView = getWebView();
		
		UIUtils.configureWebView(webView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	// The spinner is on while progress is below 100 and off at 100.
            	if(progress==100) setSupportProgressBarIndeterminateVisibility(false);
            	else setSupportProgressBarIndeterminateVisibility(true);
             }
       });
        
	}
	
	protected abstract WebView getWebView();

	protected void showImage(JSONObject image) {
		if (image == null) {
			WebView webView = getWebView();
			String html = "";
			webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		} else {
			try {
				// A missing "urls" or "title" entry, or an empty array, throws; the exception is
				// printed and the page is left as it was.
				String imageURL = "" + image.getJSONArray("urls").get(0);
				String title = "" + Html.fromHtml(image.getString("title"));
				setTitle(title);
				showImage(imageURL);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	protected void showImage(String imageURL) {
		WebView webView = getWebView();
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();		
		// Escaping keeps quotes or ampersands in the URL from breaking the src attribute.
		String encodedImageURL = TextUtils.htmlEncode(imageURL);
		
		// On a display 720 pixels wide, both the viewport width and the img width become 720, with
		// the page zoomed out to 0.85.
		String html = "<html><head><title></title><meta name=\"viewport\""
				+ " content=\"width=" + displayWidth
				+ ", initial-scale=0.85 \" />" + "</head>";
		html += "<body><center><img width=\"" + displayWidth + "\" src=\""
				+ encodedImageURL
				+ "\" /><br/><br/><br/><font " + "color=\"white\"></font>"
				+ "</center></body></html>";

		webView.loadDataWithBaseURL(imageURL, html, "text/html", "UTF-8", "");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-renders the kept image on each resume, so the page is rebuilt when the activity comes
		// back to the foreground.
		if (image != null) {			
			showImage(image);			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);

		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(contentResourceId);

		configureMode(savedInstanceState);

		configureWebView();		
	}

	protected void configureMode(Bundle savedInstanceState) {
		mode = (Mode) getIntent().getSerializableExtra("mode");

		// A missing "mode" extra is null, and a switch on null throws NullPointerException; modes
		// other than NEW and RANDOM leave the image null.
		switch (mode) {
		case NEW:
			try {
				// A missing "image" extra leaves the image null; malformed JSON throws, is
				// printed, and also leaves it null.
				String imageJson = getIntent().getStringExtra("image");
				if (imageJson != null) {
					image = new JSONObject(imageJson);
					showImage(image);
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			break;
		case RANDOM:
			new Thread() {
				public void run() {
					UIUtils.showProgress(TemplateSingleImageViewActivity.this, "Loading...");
					// The fetch is skipped when an image is already held, so a random image is
					// pulled only while the field is null.
					if (image == null)
						image = Img2AppCore.getInstance()
								.getRandomNavigator().next();
					TemplateSingleImageViewActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The progress dialog is hidden on the UI thread just before
							// rendering; a null image from the navigator clears the page.
							UIUtils.hideProgress();
							showImage(image);
						}
					});
				};
			}.start();
			break;
		}
	}

}
