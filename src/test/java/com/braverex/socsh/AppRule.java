package com.braverex.socsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs a fresh backend stand-in for each test, with the JVM's proxy settings pointing the app at
 * it, and helps a test follow the app from screen to screen as its user would.
 */
public class AppRule extends ExternalResource {
	public BackendServer backend;
	static final WeakHashMap<Activity, Menu> menus = new WeakHashMap<Activity, Menu>();

	@Override
	protected void before() throws Throwable {
		backend = new BackendServer();
		backend.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + backend.getPort());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + backend.getTunnelPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.sslContext().getSocketFactory());
	}

	@Override
	protected void after() {
		backend.stop();
	}

	/**
	 * Creates, starts and shows the activity that the intent names, and keeps the options menu
	 * that its window builds. A first menu is built before the activity resumes, as a device's
	 * action bar does before any answer from the network comes in.
	 */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		Activity activity = controller.get();
		if (!activity.isFinishing())
			activity.onCreateOptionsMenu(new MenuBuilder(activity));
		controller.start().postCreate(null).resume().visible();
		Object[] panels = ReflectionHelpers.getField(activity.getWindow(), "mPanels");
		if (panels != null && panels[0] != null)
			menus.put(activity, ReflectionHelpers.<Menu> getField(panels[0], "menu"));
		return activity;
	}

	/** Starts the activity that the given one asked to start. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		return type.cast(start(intent));
	}

	/** The launcher with no saved password hands over to the grid; waits for its first page. */
	public static MainActivity main() throws ClassNotFoundException {
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.braverex.socsh", LoginActivity.class.getName());
		MainActivity main = follow(start(launch), MainActivity.class);
		settle();
		return main;
	}

	/** Clicks the options menu item (or sub-menu item) with this title or icon resource. */
	public static void click(Activity activity, Object titleOrIcon) {
		MenuItem item = item(menus.get(activity), titleOrIcon);
		if (item == null)
			throw new AssertionError("no menu item " + titleOrIcon);
		((MenuItemImpl) item).invoke();
	}

	public static MenuItem item(Menu menu, Object titleOrIcon) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (titleOrIcon.equals(item.getTitle()) || titleOrIcon.equals(icon(item)))
				return item;
			if (item.hasSubMenu() && item(item.getSubMenu(), titleOrIcon) != null)
				return item(item.getSubMenu(), titleOrIcon);
		}
		return null;
	}

	public static Integer icon(MenuItem item) {
		return item.getIcon() == null ? null : shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/** Every text of the views below this one, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView)
			out.add("" + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The shown dialog with this message. */
	public static AlertDialog dialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals("" + shadowOf((AlertDialog) dialog).getMessage()))
				return (AlertDialog) dialog;
		throw new AssertionError("no dialog says " + message);
	}

	/** The shown dialog that holds the view with this id. */
	public static Dialog dialogWith(int viewId) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(viewId) != null)
				return dialog;
		throw new AssertionError("no dialog holds " + viewId);
	}

	/** Clicks the Ok of the shown dialog with this message. */
	public static void ok(String message) {
		dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets worker threads finish and runs what they posted to the UI thread. */
	public static void settle() {
		for (int i = 0; i < 30; i++) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
