/*
 * Drives the comment list, the login dialog and the registration screen against the rule's server.
 * Each test reaches the comments of the grid's first cell, then clicks menu items, fills dialogs
 * by view id and checks toasts, dialogs, list rows and the values kept by Img2AppCore. The helpers
 * settle after each action, so that background requests and the UI work they post finish before
 * the next assertion.
 */
package com.braverex.socsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.ui.ImgBoard2RegisterActivity;
import com.dradato.imgboard2.ui.comment.ImgBoard2CommentListActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13 comments, J14 login and logout, J15 registration. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	@Rule
	public AppRule app = new AppRule();

	/**
	 * Goes from the main grid, through the viewer's Comment menu item, to the comment list, then
	 * settles so that its first load is in.
	 */
	static ImgBoard2CommentListActivity comments() throws Exception {
		ViewActivity view = ViewerTest.openFirstCell(AppRule.main());
		AppRule.click(view, "Comment");
		ImgBoard2CommentListActivity comments = AppRule.follow(view, ImgBoard2CommentListActivity.class);
		AppRule.settle();
		return comments;
	}

	/**
	 * Builds a new row view for the position, with no recycled view, and gathers its texts, so a
	 * row can be checked without scrolling it into sight.
	 */
	static List<String> row(ListView list, int position) {
		return AppRule.texts(list.getAdapter().getView(position, null, list));
	}

	static void typeIn(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/** Fills the login dialog and sends it. */
	static void login(String login, String pass, boolean save) {
		// The login dialog is found by its button; the save checkbox decides whether the login
		// name is kept.
		Dialog dialog = AppRule.dialogWith(R.id.loginButton);
		typeIn(dialog, R.id.login, login);
		typeIn(dialog, R.id.pass, pass);
		((CheckBox) dialog.findViewById(R.id.signed)).setChecked(save);
		dialog.findViewById(R.id.loginButton).performClick();
		AppRule.settle();
	}

	static void post(String text) {
		Dialog dialog = AppRule.dialogWith(R.id.post);
		typeIn(dialog, R.id.comment, text);
		dialog.findViewById(R.id.post).performClick();
		AppRule.settle();
	}

	@Test
	public void listPagesOnScrollAndPostsWhenLoggedIn() throws Exception {
		ImgBoard2CommentListActivity comments = comments();
		assertEquals("Sunset over the bay", "" + comments.getTitle());
		ListView list = (ListView) comments.findViewById(R.id.list);
		List<String> newest = row(list, 0);
		// Rows run newest first: row 0 is comment 7 with its author, and row 6 is comment 1.
		assertTrue(newest.get(0), newest.get(0).endsWith(" by tester"));
		assertEquals("Comment number 7", newest.get(1));
		// the first page's 5 rows all show, so the list has scrolled to its end and loaded page 2
		assertEquals("the repeated first of page 2 is dropped", 7, list.getAdapter().getCount());
		assertEquals("Comment number 1", row(list, 6).get(1));
		// Reporting the end of a list of 7 again loads nothing more, so those 7 rows are all there
		// are.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 7, 7);
		AppRule.settle();
		assertEquals(7, list.getAdapter().getCount());

		AppRule.click(comments, "Add comment");
		// Adding a comment while logged out opens the login dialog first; once Welcome is
		// confirmed, the next Add comment opens the post dialog.
		login("tester", "secret", false);
		AppRule.ok("Welcome, tester");
		AppRule.click(comments, "Add comment");
		// An empty text and one of 201 characters are each refused with a toast; the test reopens
		// the dialog for each try.
		post("");
		assertEquals("Empty comment", AppRule.toast());
		AppRule.click(comments, "Add comment");
		// new char[201] holds 201 NUL characters, and replace turns them into 201 x's.
		post(new String(new char[201]).replace('\0', 'x'));
		assertEquals("Comment too long", AppRule.toast());
		AppRule.click(comments, "Add comment");
		Dialog dialog = AppRule.dialogWith(R.id.post);
		typeIn(dialog, R.id.comment, "  Great shot  ");
		dialog.findViewById(R.id.post).performClick();
		// Idles the main looper in short steps only until the post dialog closes, and no further.
		while (dialog.isShowing()) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The sleep lets worker threads finish while nothing posted to the UI thread runs; a count
		// of 0 means the list was emptied for the reload, and the new rows still wait for the main
		// looper.
		Thread.sleep(500);
		assertEquals("the reloaded page reaches the adapter on the UI thread alone", 0, list.getAdapter().getCount());
		AppRule.settle();
		// Reporting the 5 reloaded rows as the whole list loads the next page; the earlier 7
		// comments plus the new one make 8, newest first.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 5, 5);
		AppRule.settle();
		assertEquals("reloaded, and scrolling loads the rest again", 8, list.getAdapter().getCount());
		assertEquals("Great shot", row(list, 0).get(1));
		assertEquals("Comment number 1", row(list, 7).get(1));
		AppRule.click(comments, "Add comment");
		post("Again");
		// A second post straight after is refused with a toast, and row 0 stays as it was.
		assertEquals("You comment too often!", AppRule.toast());
		assertEquals("Great shot", row(list, 0).get(1));
	}

	@Test
	public void loginChecksFieldsKeepsCredentialsAndLogsOut() throws Exception {
		ImgBoard2CommentListActivity comments = comments();
		AppRule.click(comments, "Login");
		// Empty fields are checked login first, then password, each with its own toast.
		login("", "", true);
		assertEquals("Login is empty", AppRule.toast());
		login("tester", "", true);
		assertEquals("Password is empty", AppRule.toast());
		// A wrong password shows its message in a dialog and, after Ok, a toast that repeats it.
		login("tester", "bad", true);
		AppRule.ok("Wrong login or password");
		assertEquals("Login failed : Wrong login or password", AppRule.toast());

		login("tester", "secret", true);
		AppRule.ok("Welcome, tester");
		// With save checked, the login name and a flag of "1" are kept among Img2AppCore's stored
		// values.
		assertEquals("tester", Img2AppCore.getInstance().get("user_login", ""));
		assertEquals("1", Img2AppCore.getInstance().get("user_save_credentials", ""));
		assertTrue(Img2AppCore.getInstance().isLoggedIn());
		AppRule.click(comments, "Logout");
		AppRule.settle();
		assertFalse(Img2AppCore.getInstance().isLoggedIn());
		// After logout the menu item is titled Login again.
		assertEquals("Login", "" + AppRule.item(AppRule.menus.get(comments), "Login").getTitle());

		AppRule.click(comments, "Login");
		// The kept login name fills in the dialog after logout.
		assertEquals("tester", "" + ((TextView) AppRule.dialogWith(R.id.loginButton).findViewById(R.id.login)).getText());
		login("tester", "secret", false);
		AppRule.ok("Welcome, tester");
		// Logging in with save unchecked clears the kept login name to an empty string.
		assertEquals("", Img2AppCore.getInstance().get("user_login", ""));
	}

	/**
	 * Types the four fields of the registration screen and presses register; a failed check shows
	 * up as a toast.
	 */
	static void fill(ImgBoard2RegisterActivity register, String login, String email, String pass1, String pass2) {
		((TextView) register.findViewById(R.id.login)).setText(login);
		((TextView) register.findViewById(R.id.email)).setText(email);
		((TextView) register.findViewById(R.id.pass1)).setText(pass1);
		((TextView) register.findViewById(R.id.pass2)).setText(pass2);
		register.findViewById(R.id.register).performClick();
		AppRule.settle();
	}

	/** Answers the captcha dialog with this text. */
	static void captcha(String text) {
		AlertDialog dialog = (AlertDialog) AppRule.dialogWith(R.id.captchaText);
		// The captcha image must have loaded before the answer is typed.
		assertTrue(((android.widget.ImageView) dialog.findViewById(R.id.captcha)).getDrawable() != null);
		typeIn(dialog, R.id.captchaText, text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRule.settle();
	}

	@Test
	public void registerChecksFieldsThenCaptchaThenLogsIn() throws Exception {
		ImgBoard2CommentListActivity comments = comments();
		AppRule.click(comments, "Login");
		AppRule.dialogWith(R.id.registerButton).findViewById(R.id.registerButton).performClick();
		ImgBoard2RegisterActivity register = AppRule.follow(comments, ImgBoard2RegisterActivity.class);

		// Each row holds a login, an email, a first and a second password, and the toast expected;
		// each row passes the earlier checks and breaks the next one, so the checks run login,
		// email, then password.
		String[][] mistakes = { { "", "a@b.cd", "p", "p", "Empty login name" }, { "1st", "a@b.cd", "p", "p", "Invalid login name" },
				{ "newbie", "", "p", "p", "Empty eMail" }, { "newbie", "newbie@", "p", "p", "Invalid eMail" },
				{ "newbie", "newbie@mail.org", "", "p", "Password is empty" },
				{ "newbie", "newbie@mail.org", "p", "q", "Passwords does not match" } };
		for (String[] mistake : mistakes) {
			fill(register, mistake[0], mistake[1], mistake[2], mistake[3]);
			assertEquals(mistake[4], AppRule.toast());
		}

		fill(register, "newbie", "newbie@mail.org", "pw", "pw");
		// A wrong captcha answer shows a dialog and leaves the registration screen open, so the
		// form is filled in again.
		captcha("wrong");
		AppRule.ok("Wrong security text");
		assertFalse(register.isFinishing());

		fill(register, "newbie", "newbie@mail.org", "pw", "pw");
		// The server's last captcha text is the right answer; success finishes the screen, and a
		// fresh login with the new account returns code 200.
		captcha(app.backend.getLastCaptcha());
		AppRule.ok("User registered");
		assertTrue(register.isFinishing());
		assertEquals(200, Img2AppCore.getInstance().login("newbie", "pw").getInt("code"));
	}
}
