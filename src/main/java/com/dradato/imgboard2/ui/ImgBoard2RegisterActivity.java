/*
 * Runs the registration screen, where the register button checks login, e-mail and the two
 * passwords in a fixed order and stops at the first failure with a toast. Once all pass, a
 * background thread fetches a captcha image through the board client, and the UI thread shows it
 * in a dialog. The entered text then goes with the form values, on yet another thread, to
 * Img2AppCore's register call. The server reply's "msg" is shown and, once acknowledged, a code of
 * 200 closes the activity while any other code repeats the message as a toast. The listener is
 * attached in onResume, after onCreate has set the layout.
 */
package com.dradato.imgboard2.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.R;
import com.dradato.utils2.UIUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ImgBoard2RegisterActivity extends SherlockActivity {
	static final String EMAIL_EXPR = "^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	static final Pattern EMAIL_PATTERN = Pattern
			.compile(EMAIL_EXPR, Pattern.CASE_INSENSITIVE);
	/**
	 * Used with String.matches, which must match the whole text: a letter followed by one or more
	 * letters or digits, so "a1" passes while "1a" and "a" fail.
	 */
	static final String NICKNAME_PATTERN = "[a-zA-Z][a-zA-Z0-9]+";
	long lastToast = 0;

	/**
	 * Called from onResume, so each resume sets the click listener again, replacing the previous
	 * one on the same button.
	 */
	void setUpUi() {
		setTitle("Register new user");
		final Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView textLogin = (TextView) findViewById(R.id.login);
				final TextView textEmail = (TextView) findViewById(R.id.email);
				final TextView textPass1 = (TextView) findViewById(R.id.pass1);
				final TextView textPass2 = (TextView) findViewById(R.id.pass2);
				final String login = "" + textLogin.getText();
				final String email = "" + textEmail.getText();
				final String pass1 = "" + textPass1.getText();
				final String pass2 = "" + textPass2.getText();
				// verify registration data
				if (login.length() == 0) {
					Toast.makeText(getApplicationContext(),
							"Empty login name", Toast.LENGTH_SHORT).show();
				} else {
					if (!login.matches(NICKNAME_PATTERN)) {
						Toast.makeText(getApplicationContext(),
								"Invalid login name", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (email.length() == 0) {
							Toast.makeText(getApplicationContext(),
									"Empty eMail", Toast.LENGTH_SHORT).show();
						} else {
							Matcher matcher = EMAIL_PATTERN.matcher(email);
							if (!matcher.matches()) {
								Toast.makeText(getApplicationContext(),
										"Invalid eMail", Toast.LENGTH_SHORT)
										.show();
							} else {
								// Both password fields must be non-empty before they are compared;
								// only pass1 is sent on.
								if ((pass1.length() == 0)
										|| (pass2.length() == 0)) {
									Toast.makeText(getApplicationContext(),
											"Password is empty",
											Toast.LENGTH_SHORT).show();
								} else {
									if (!pass1.equals(pass2)) {
										Toast.makeText(getApplicationContext(),
												"Passwords does not match",
												Toast.LENGTH_SHORT).show();
									} else {
										// fetch captcha image
										new Thread() {
											public void run() {
												UIUtils.showProgress(
														ImgBoard2RegisterActivity.this,
														"Getting security image...");
												// getCaptchaImage blocks on the network, which is
												// why this runs on its own thread; a null result is
												// shown as a connection error and nothing else
												// happens.
												final byte[] rawCaptcha = Img2AppCore
														.getInstance()
														.getBoardClient()
														.getCaptchaImage();
												UIUtils.hideProgress();
												if (rawCaptcha == null) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	ImgBoard2RegisterActivity.this);
															builder.setMessage(
																	"Internet connection error")
																	.setCancelable(
																			false)
																	.setPositiveButton(
																			"Ok",
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialog,
																						int id) {
																				}
																			});
															AlertDialog alert = builder
																	.create();
															alert.show();
														}
													});
												} else {

													// The bytes are decoded into a Bitmap on the UI
													// thread just before being placed in the dialog.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															AlertDialog.Builder captchaDialog = new AlertDialog.Builder(
																	ImgBoard2RegisterActivity.this);
															LayoutInflater adbInflater = LayoutInflater
																	.from(ImgBoard2RegisterActivity.this);
															View layout = adbInflater
																	.inflate(
																			R.layout.captcha_dialog,
																			null);
															ImageView captcha = (ImageView) layout
																	.findViewById(R.id.captcha);
															Bitmap captchaBitmap = BitmapFactory
																	.decodeByteArray(
																			rawCaptcha,
																			0,
																			rawCaptcha.length);
															captcha.setImageBitmap(captchaBitmap);
															captchaDialog
																	.setView(layout);
															captchaDialog
																	.setTitle("Enter text from image");

															// Final so the Ok handler can read the typed captcha
															// text when the button is pressed.
															final TextView captchaText = (TextView) layout
																	.findViewById(R.id.captchaText);
															captchaDialog
																	.setPositiveButton(
																			"Ok",
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					final String captchaTxt = ""
																							+ captchaText
																									.getText();
																					// AlertDialog buttons close the dialog when tapped,
																					// so on empty text only the toast shows and the user
																					// must press register again, which fetches a new
																					// image.
																					if (captchaTxt
																							.length() == 0) {
																						Toast.makeText(
																								getApplicationContext(),
																								"Empty text...",
																								Toast.LENGTH_SHORT)
																								.show();
																					} else {
																						// processRegisterRequest blocks on the register
																						// call, so it is started on a new thread and posts
																						// its own UI work back with runOnUiThread.
																						new Thread() {
																							public void run() {
																								processRegisterRequest(
																										login,
																										email,
																										pass1,
																										captchaTxt);
																							}
																						}
																								.start();
																					}
																				}
																			});
															captchaDialog
																	.setNegativeButton(
																			"Cancel",
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																				}
																			});
															AlertDialog alert = captchaDialog
																	.create();

															alert.show();
														}
													});
												}
											}
										}.start();
									}
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpUi();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the Sherlock theme is in place when the
		// window and layout are created.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
	}

	/**
	 * Called off the UI thread; sends pass1 as the password together with the captcha text, then
	 * shows the outcome on the UI thread.
	 */
	private void processRegisterRequest(final String login, final String email,
			final String pass1, final String captchaTxt) {
		UIUtils.showProgress(this, "Sending data...");
		final JSONObject result = Img2AppCore.getInstance().register(login, pass1, email,
				captchaTxt);
		UIUtils.hideProgress();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null reply is shown as a connection error; the form stays as filled so the
				// user can retry.
				if (result == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ImgBoard2RegisterActivity.this);
					builder.setMessage("Internet connection error")
							.setCancelable(false)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ImgBoard2RegisterActivity.this);
						builder.setMessage(result.getString("msg"))
								.setCancelable(false)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												try {
													// Only code 200 closes the activity; any other code
													// repeats "msg" in a toast after the dialog has
													// already shown it, and the form stays open.
													if (result.getInt("code") == 200) {
														// done!
														finish();
													} else {
														Toast.makeText(
																getApplicationContext(),
																result.getString("msg"),
																Toast.LENGTH_SHORT)
																.show();
													}

												} catch (Throwable t) {
													t.printStackTrace();
												}
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});
	}
}
