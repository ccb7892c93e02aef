/*
 * Starts the app the way a device would, with the launch intent from the package manager, while
 * the rule's server answers its requests. It then starts each activity that the current screen
 * asked for, one after another, until none is pending. Finally it prints the last screen's view
 * tree with ids, texts and hidden flags.
 */
package com.braverex.socsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the launcher activity from the manifest against the backend
 * stand-in, follows the screens it starts and prints what the last one holds. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.braverex.socsh");
		Activity screen = AppRule.start(launch);
		// A launcher that hands over to another screen and closes itself is marked as finished.
		System.out.println("Launcher: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		// Each started screen may in turn start another, so the loop ends only when the latest one
		// started nothing.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
			screen = AppRule.start(next);
			System.out.println("Started: " + screen.getClass().getSimpleName());
		}
		// Lets network answers reach the final screen before its views are printed.
		AppRule.settle();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title \"" + screen.getTitle() + "\"");
		print(screen.findViewById(android.R.id.content), "  ");
	}

	static void print(View view, String indent) {
		// Views without an id have an id of 0 or less, so no resource name is looked up for them.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Recurses into children, with two more spaces of indent for each level.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
