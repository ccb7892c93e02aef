/*
 * Shows a login form prefilled from the values Img2AppCore stores, checks that both fields are
 * filled, and sends the login call on a new thread so the network wait stays off the UI thread.
 * loginQuery then hands the server's JSON reply back to the UI thread and shows its "msg" text.
 * Only once that message is acknowledged does it save or clear the stored credentials and report
 * to the LoginCallback. The login dialog stays open on any outcome other than code 200, so the
 * user can retry or switch to registration through the same callback.
 */
package com.dradato.imgboard2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dradato.imgboard2.Img2AppCore;
import com.dradato.imgboard2.R;
import com.dradato.utils2.UIUtils;

import org.json.JSONObject;

public class ImgBoard2Login {

    public static void showLoginDialog(final Activity activity, final LoginCallback callBack) {
        AlertDialog.Builder loginDialog = new AlertDialog.Builder(activity);
        LayoutInflater adbInflater = LayoutInflater.from(activity);
        final View layout = adbInflater.inflate(R.layout.login_dialog, null);
        TextView loginText = (TextView) layout.findViewById(R.id.login);
        TextView passText = (TextView) layout.findViewById(R.id.pass);
        loginText.setText(Img2AppCore.getInstance().get("user_login", ""));
        passText.setText(Img2AppCore.getInstance().get("user_pass", ""));
        CheckBox check = (CheckBox) layout.findViewById(R.id.signed);
        // restore the "save credentials" flag
        String result = Img2AppCore.getInstance().get("user_save_credentials", "").trim();
        // Any non-blank stored value counts as checked; the success path writes "1" to set the
        // flag and an empty string to clear it, and trim() makes a whitespace-only value read as
        // unchecked.
        if (result.length() == 0) {
            check.setChecked(false);
        } else {
            check.setChecked(true);
        }
        loginDialog.setView(layout);
        loginDialog.setTitle("User login");

        // Created before the listeners are wired so the login handler can pass this same dialog to
        // loginQuery, which later reads the checkbox and fields from it and dismisses it.
        final AlertDialog alert = loginDialog.create();

        Button login = (Button) layout.findViewById(R.id.loginButton);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView loginText = (TextView) layout.findViewById(R.id.login);
                TextView passText = (TextView) layout.findViewById(R.id.pass);
                // Concatenating with "" turns the CharSequence from getText() into a String.
                final String login = "" + loginText.getText();
                final String pass = "" + passText.getText();
                // Login is checked first, so with both fields empty only the login toast shows and
                // no request is sent.
                if (login.length() == 0) {
                    Toast.makeText(activity, "Login is empty", Toast.LENGTH_SHORT).show();
                } else {
                    if (pass.length() == 0) {
                        Toast.makeText(activity, "Password is empty", Toast.LENGTH_SHORT).show();
                    } else {

                        // loginQuery blocks on the network call, so it runs on its own thread;
                        // each valid click starts another thread.
                        new Thread() {
                            public void run() {
                                loginQuery(activity, alert, callBack, login, pass);
                            }
                        }.start();
                    }
                }
            }
        });

        Button register = (Button) layout.findViewById(R.id.registerButton);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login dialog is left open; the callback decides how registration is shown.
                callBack.showRegisterDialog();
            }
        });

        alert.show();
    }

    /**
     * Runs on the background thread started by the login button: the blocking login call happens
     * here, and everything that touches dialogs is posted to the UI thread afterwards.
     */
    static void loginQuery(final Activity activity, final AlertDialog loginDialog, final LoginCallback callBack, final String login, final String pass) {
        UIUtils.showProgress(activity, "Logging in...");
        final JSONObject result = Img2AppCore.getInstance().login(login, pass);
        UIUtils.hideProgress();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null reply is treated as a connection failure: only an error box is shown, the
                // login dialog stays open and no callback fires.
                if (result == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Internet connection error")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(result.getString("msg"))
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // The outcome is acted on only after the user taps Ok
                                            // on the server message, so loginOk or loginFailed is
                                            // called from that click.
                                            if (result.getInt("code") == 200) {
                                                // login done...
                                                CheckBox check = (CheckBox) loginDialog.findViewById(R.id.signed);
                                                // The fields are read again from the dialog at this
                                                // moment rather than reusing the strings that were
                                                // sent, and the checkbox decides whether they are
                                                // written to storage or all three keys are blanked.
                                                if (check.isChecked()) {
                                                    TextView loginText = (TextView) loginDialog.findViewById(R.id.login);
                                                    TextView passText = (TextView) loginDialog.findViewById(R.id.pass);
                                                    String login = "" + loginText.getText();
                                                    String pass = "" + passText.getText();
                                                    Img2AppCore.getInstance().set("user_login", login);
                                                    Img2AppCore.getInstance().set("user_pass", pass);
                                                    Img2AppCore.getInstance().set("user_save_credentials", "1");
                                                } else {
                                                    Img2AppCore.getInstance().set("user_login", "");
                                                    Img2AppCore.getInstance().set("user_pass", "");
                                                    Img2AppCore.getInstance().set("user_save_credentials", "");
                                                }
                                                // Dismissed only on success; on failure it stays
                                                // open behind the message for another try.
                                                loginDialog.dismiss();
                                                callBack.loginOk();
                                            } else {
                                                callBack.loginFailed(result.getString("msg"));
                                            }
                                        } catch (Throwable t) {
                                            // A reply missing "code" or "msg" ends here, with
                                            // neither callback called.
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

    /**
     * Implemented by the screen that opens the login dialog; all three methods are called on the
     * UI thread.
     */
    public interface LoginCallback {
        void loginOk();

        void loginFailed(String message);

        void showRegisterDialog();
    }
}
