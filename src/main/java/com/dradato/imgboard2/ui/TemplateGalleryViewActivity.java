/*
 * Shows one gallery image at a time in a WebView, stepping through a Navigator chosen from the
 * "mode" intent extra. onCreate sets the layout, picks the navigator in configureMode, then wires
 * up the WebView and the back and next views. onResume shows the navigator's current image, or
 * fetches the next one if there is none. Forward steps run navigator.next off the UI thread and
 * post progress, error toasts and the rendered image back to the UI thread, while back steps run
 * on the UI thread. Both showImage overloads end in a generated HTML page sized to the display
 * width.
 */
package com.dradato.imgboard2.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.navigator.Navigator;
import com.dradato.utils2.UIUtils;

import org.json.JSONObject;

abstract public class TemplateGalleryViewActivity extends SherlockActivity {

	/**
	 * Set from the intent on each onCreate; being static, it is one value shared by every instance
	 * of every subclass.
	 */
	protected static Mode mode;
	/**
	 * Null until configureMode assigns it, and for TOP until the background load finishes.
	 */
	protected Navigator navigator;
	protected int contentResourceId;
	
	public TemplateGalleryViewActivity(int resource){
		this.contentResourceId=resource;
	}
	
	protected void configureWebView() {
		WebView webView = getWebView();
		
		UIUtils.configureWebView(webView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	// The indeterminate spinner stays on for any progress below 100 and goes off once
            	// the page reports 100.
            	if(progress==100) setSupportProgressBarIndeterminateVisibility(false);
            	else setSupportProgressBarIndeterminateVisibility(true);
             }
       });
        
	}
	
	protected abstract WebView getWebView();
	protected abstract View getBackView();
	protected abstract View getNextView();
	
	protected void configureNavigation(){
		View back = getBackView();
		View next = getNextView();
		
		// Either view may be null, and that direction then simply gets no click handler.
		if(back!=null)
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();				
			}
		});
		
		
		if(next!=null)
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();				
			}
		});
		
	}
	
	protected void back(){
		// navigator.back runs on the UI thread; a null result leaves the current page as it is.
		JSONObject image = navigator.back();
		if(image!=null){
			showImage(image);
		}
	}
	
	protected void next(){
		// navigator.next may block, so it runs on a worker thread, and every view change is posted
		// back with runOnUiThread.
		new Thread() {
			public void run() {
				
				TemplateGalleryViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setSupportProgressBarIndeterminateVisibility(true);						
					}
				});
				final JSONObject image = navigator.next();
				try{
		    		Thread.sleep(100);
		    	}catch(Throwable t){
		    		t.printStackTrace();
		    	}
				TemplateGalleryViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setSupportProgressBarIndeterminateVisibility(false);						
					}
				});
				
				// A null from next is treated as a failed fetch: a toast is shown and the
				// displayed image stays.
				if(image==null){					
					TemplateGalleryViewActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Network error...", Toast.LENGTH_SHORT).show();						
						}
					});
					return;
				}
				TemplateGalleryViewActivity.this.runOnUiThread(new Runnable() {
					

					@Override
					public void run() {
						showImage(image);
					}
				});
			};
		}.start();
	}

	protected void showImage(JSONObject image) {
		// A null image clears the WebView with an empty page.
		if (image == null) {
			WebView webView = getWebView();
			String html = "";
			webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		} else {
			try {
				// Takes the first entry of the "urls" array; a missing key, an empty array or a
				// missing "title" throws and is only printed, so the page and title stay
				// unchanged.
				String imageURL = "" + image.getJSONArray("urls").get(0);
				// Html.fromHtml turns the title markup into plain text for the action bar title.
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
		// The URL is HTML-escaped so that quotes or ampersands in it cannot break out of the src
		// attribute.
		String encodedImageURL = TextUtils.htmlEncode(imageURL);
		
		// For a display 480 pixels wide this gives viewport "width=480, initial-scale=0.85" and an
		// img width of 480, so the image fills the width and is shown slightly zoomed out.
		String html = "<html><head><title></title><meta name=\"viewport\""
				+ " content=\"width=" + displayWidth
				+ ", initial-scale=0.85 \" />" + "</head>";
		html += "<body><center><img width=\"" + displayWidth + "\" src=\""
				+ encodedImageURL
				+ "\" /><br/><br/><br/><font " + "color=\"white\"></font>"
				+ "</center></body></html>";

		// The raw image URL is the base URL, so relative references in the page resolve against
		// it.
		webView.loadDataWithBaseURL(imageURL, html, "text/html", "UTF-8", "");
	}
	
	/**
	 * Empty hook for subclasses to add menu items; onCreateOptionsMenu calls it before the
	 * superclass.
	 */
	protected void createMenu(Menu menu){
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// For TOP the navigator stays null until its background load finishes, so nothing is shown
		// here.
		if (navigator != null) {
			JSONObject image = navigator.current();
			if (image == null) {
				next();
			} else {
				showImage(navigator.current());
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(contentResourceId);

		// Runs before the WebView and navigation setup; for NEW it starts the navigator over only
		// on a fresh launch, so a recreated activity keeps its position.
		configureMode(savedInstanceState);

		configureWebView();

		configureNavigation();
		
	}

	protected void configureMode(Bundle savedInstanceState) {
		// A missing "mode" extra gives null, and a switch on a null enum throws
		// NullPointerException.
		mode = (Mode) getIntent().getSerializableExtra("mode");

		switch (mode) {
		case NEW:
			navigator = Img2AppCore.getInstance().getNewGallsNavigator();
			if(savedInstanceState==null)navigator.startOver();
			break;
		case FAVORITES:
			navigator = Img2AppCore.getInstance().getFavoritesNavigator();
			break;
		case RANDOM:
			navigator = Img2AppCore.getInstance().getRandomNavigator();
			break;
		case IMAGE_VIEW:
			navigator = Img2AppCore.getInstance().getNewGallsNavigator();
			// IMAGE_VIEW reuses the new-galleries navigator and jumps to the position given by the
			// "id" extra.
			final int id = getIntent().getExtras().getInt("id");
			navigator.setPosition(id);				
			break;
		case TOP:
			// The top navigator is fetched off the UI thread, and its first image is shown on the
			// UI thread. A recreated activity fetches it again, as its navigator is not kept.
			{
				navigator = null;
				new Thread(){
					public void run(){
						UIUtils.showProgress(TemplateGalleryViewActivity.this, "Loading...");
						navigator = Img2AppCore.getInstance().getTopNavigator();
						UIUtils.hideProgress();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final JSONObject image = navigator.next();
								showImage(image);
							}
						});
					}
				}.start();
			}
			break;
		}
	}

}
