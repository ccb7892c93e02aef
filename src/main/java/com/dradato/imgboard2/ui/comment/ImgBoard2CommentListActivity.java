/*
 * Shows the comments of one gallery, passed as JSON in the "gallery" intent extra, as a paged list
 * with menu actions to add a comment and to log in or out. setUpUi, run on each resume, binds an
 * adapter that reads the shared comments array directly and loads the first page if nothing is
 * loaded. Scrolling to the bottom calls loadComments, which fetches the next page from startKey on
 * a worker thread and appends it on the UI thread. Login state is cached in loginStatus and
 * refreshed asynchronously by checkUserStatus, and updateLoginButton mirrors it in the menu.
 * postOk clears the list and paging state and reloads from the first page.
 */
package com.dradato.imgboard2.ui.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.R;
import com.dradato.imgboard2.ui.ImgBoard2Login;
import com.dradato.imgboard2.ui.ImgBoard2RegisterActivity;
import com.dradato.utils2.UIUtils;
import com.dradato.utils2.Utils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgBoard2CommentListActivity extends SherlockActivity implements
		ImgBoard2Login.LoginCallback, ImgBoard2Comment.CommentCallback {
	/**
	 * Created in onCreateOptionsMenu; updateLoginButton switches its title between Login and
	 * Logout.
	 */
	MenuItem loginLogOut;

	JSONObject gallery;

	/**
	 * Every loaded comment in display order; the adapter reads it by position, and postOk replaces
	 * it with an empty array.
	 */
	JSONArray comments = new JSONArray();
	/**
	 * Date of the last loaded comment, as text; null means the next load fetches the first page.
	 */
	String startKey = null;
	boolean loginStatus = false;
	/**
	 * Millisecond time when the last login check finished; 0 marks the cached status as expired.
	 */
	long lastLoginCheck = 0;
	/**
	 * loadingComments keeps scroll events from starting overlapping loads. Once noMoreComments is
	 * set, scrolling loads no more until postOk clears it and reloads from the first page.
	 */
	AtomicBoolean loadingComments = new AtomicBoolean(false);
	AtomicBoolean noMoreComments = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.Theme_Sherlock);
		// The window feature is requested before super.onCreate and setContentView, as Android
		// requires for window features.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		try {
			// On any failure, such as missing extras or bad JSON, gallery stays null.
			String rawJSON = getIntent().getExtras().getString("gallery");
			gallery = new JSONObject(rawJSON);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		setContentView(R.layout.comments);
		setSupportProgressBarIndeterminateVisibility(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, rebinding the adapter and rechecking login; comments survive, so
		// only an empty list triggers a load.
		setUpUi();
	}

	private void setUpUi() {
		try {
			setTitle(gallery.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView list = (ListView) findViewById(R.id.list);

		list.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A recycled row is reused; a new one is inflated only when none is offered.
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ImgBoard2CommentListActivity.this).inflate(
							R.layout.comment_item, null);
				}

				TextView author = (TextView) convertView
						.findViewById(R.id.author);
				TextView comment = (TextView) convertView
						.findViewById(R.id.comment);

				JSONObject item;
				try {
					item = comments.getJSONObject(position);

					String user = item.getString("user");
					long date = item.getLong("date");
					Date parsedDate = new Date(date);
					java.text.DateFormat dateFormat = android.text.format.DateFormat
							.getDateFormat(getApplicationContext());
					// The author line reads like "<locale-formatted date> by <user>", built from
					// the comment's millisecond "date".
					author.setText(dateFormat.format(parsedDate) + " by "
							+ user);

					comment.setText(item.getString("comment"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return comments.length();
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (noMoreComments.get()) {
					return;
				}
				if (loadingComments.get()) {
					return;
				}

				// E.g. firstVisibleItem 10 + visibleItemCount 5 == totalItemCount 15 means the
				// last row is on screen; an empty list never triggers here, since the first load
				// comes from setUpUi.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					// The flag is set before the thread starts so later scroll events return early
					// until the UI-thread result clears it.
					loadingComments.set(true);
					loadComments();
				}

			}
		});

		if (comments.length() == 0) {
			loadComments();
		}

		checkUserStatus();
	}

	void loadComments() {
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread() {
			public void run() {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					String id = gallery.getString("_id");
					JSONArray newComments = Img2AppCore.getInstance()
							.getComments(id, startKey);

					// A null page is treated as a network error and stops further scroll loads
					// until postOk resets noMoreComments.
					if (newComments == null) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingComments.set(false);
								noMoreComments.set(true);

								setSupportProgressBarIndeterminateVisibility(false);
								Toast.makeText(getApplicationContext(),
										"Network error...", Toast.LENGTH_SHORT)
										.show();
							}
						});

						return;
					}

					if (newComments.length() == 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingComments.set(false);
								noMoreComments.set(true);

								setSupportProgressBarIndeterminateVisibility(false);
							}
						});
						return;
					}

					List<JSONObject> list = Utils.jsonArrayToList(newComments);
					// The first page is kept whole, and the key becomes the date of its last
					// entry.
					if (startKey == null) {
						startKey = "" + list.get(list.size() - 1).get("date");

					} else {
						// On later pages the first entry is dropped; e.g. a page of 5 appends 4
						// and moves the key to the 4th appended entry's date. A page of one entry
						// appends nothing and ends paging.
						if (list.size() >= 2) {
							list.remove(0);
							newComments = Utils.listToJSONArray(list);
							startKey = ""
									+ list.get(list.size() - 1).get("date");
						} else {
							newComments = new JSONArray();
							noMoreComments.set(true);
						}
					}

					// comments grows on the UI thread, where the adapter is notified at once.
					final JSONArray added = newComments;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// Appending and notifying happen together on the UI thread, so the
								// adapter's count always matches what it can read.
								Utils.addToJSONArray(comments, added);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ListView list = (ListView) findViewById(R.id.list);

							((BaseAdapter) list.getAdapter())
									.notifyDataSetChanged();

							loadingComments.set(false);
							setSupportProgressBarIndeterminateVisibility(false);

						}
					});

				} catch (JSONException e) {

					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Nothing is done here; ImgBoard2Comment already shows the server message in an alert.
	 */
	@Override
	public void postFailed(String msg) {

	}

	@Override
	public void postOk() {

		// reset load list
		startKey = null;
		noMoreComments.set(false);
		comments = new JSONArray();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ListView list = (ListView) findViewById(R.id.list);

				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
				
				// The list is notified first so it shows empty, then reloaded from the first page.
				loadComments();

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add("Add comment")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						// A logged-in user gets the comment dialog with this activity as callback;
						// otherwise the login dialog opens instead.
						if (isLoggedIn()) {
							try {
								String id = gallery.getString("_id");
								ImgBoard2Comment.showCommentDialog(
										ImgBoard2CommentListActivity.this,
										ImgBoard2CommentListActivity.this, id);
							} catch (JSONException e) {

								e.printStackTrace();
							}
						} else {
							logIn();
						}
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		loginLogOut = menu.add("Login").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						doLoginLogOut();

						return true;
					}

				});

		loginLogOut.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;

	}

	boolean isLoggedIn() {
		// When the cached status is older than the interval, a background check starts, but the
		// old value is returned immediately, since checkUserStatus does not wait for its result.
		if (System.currentTimeMillis() - lastLoginCheck > LOGIN_CHECK_INTERVAL) {
			checkUserStatus();
			return loginStatus;
		} else {
			return loginStatus;
		}

	}

	/**
	 * Milliseconds a login check result is trusted before isLoggedIn refreshes it.
	 */
	static final long LOGIN_CHECK_INTERVAL = 3000;

	void doLoginLogOut() {
		if (isLoggedIn()) {
			logOut();
		} else {
			logIn();
		}
	}

	void logIn() {
		ImgBoard2Login.showLoginDialog(this, this);
	}

	@Override
	public void loginOk() {
		// Zero expires the cache before checking, so a later isLoggedIn call within the interval
		// does not reuse the pre-login value.
		lastLoginCheck = 0;
		checkUserStatus();
	}

	@Override
	public void loginFailed(final String message) {

		// The Toast is posted to the UI thread whichever thread calls this.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Login failed : " + message, Toast.LENGTH_SHORT).show();

			}
		});

	}

	@Override
	public void showRegisterDialog() {
		Intent intent = new Intent(this, ImgBoard2RegisterActivity.class);
		startActivity(intent);
	}

	void logOut() {

		new Thread() {
			public void run() {
				Img2AppCore.getInstance().logout();
				// Logged out now; as after login, the cached status counts as expired, so the button
				// is checked again.
				loginStatus = false;
				lastLoginCheck = 0;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// updateLoginButton sees lastLoginCheck 0, starts checkUserStatus and
						// shows the cached false; the check then updates the title again.
						updateLoginButton();
					}
				});

			}
		}.start();
	}

	void checkUserStatus() {
		UIUtils.showProgress(this, "Checking login status...");
		new Thread() {
			public void run() {
				loginStatus = Img2AppCore.getInstance().isLoggedIn();
				// Stamped after the result arrives, so the 3000 ms window starts when the check
				// finishes.
				lastLoginCheck = System.currentTimeMillis();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Within the fresh window isLoggedIn returns the cached value, so this
						// update starts no further check.
						updateLoginButton();

					}
				});

				UIUtils.hideProgress();
			}
		}.start();
	}

	void updateLoginButton() {
		// Relies on loginLogOut having been set by onCreateOptionsMenu.
		if (isLoggedIn()) {
			loginLogOut.setTitle("Logout");
		} else {
			loginLogOut.setTitle("Login");
		}
	}

}
