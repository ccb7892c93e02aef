package com.braverex.socsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Runs a fresh backend stand-in for each test, with the JVM's proxy settings pointing the app at
 * it, and helps a test follow the app from screen to screen.
 */
public class AppRule extends ExternalResource {
	public BackendServer backend;

	@Override
	protected void before() throws Throwable {
		backend = new BackendServer();
		backend.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + backend.getPort());
	}

	@Override
	protected void after() {
		backend.stop();
	}

	/** Creates, starts and resumes the activity that the intent names. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
	}

	/** Starts the activity that the given one asked to start, and brings it to the front. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets worker threads finish and runs what they posted to the UI thread, until all is quiet. */
	public static void settle() {
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
