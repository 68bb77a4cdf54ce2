/*
 * Login dialog for the intro screen: showLoginDialog builds the form and wires its buttons, and
 * the submit button checks for empty fields, switches to the loading state and starts
 * loginWithCredentials. That method asks the presenter for account data off the main thread and,
 * when a username comes back, posts the presenter's login with that name and the typed password to
 * the main looper. The presenter answers through onLoggedIn, showMessage or restoreForm; the view
 * fields are null until showLoginDialog has run, so those callbacks need it first.
 */
package com.dravelor.ui.view.lightcycle.introduction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelor.R;
import com.dravelor.ui.base.PasswordPresenter;
import com.dravelor.ui.contract.JsonRequestContract.JsonRequestPresenter;
import com.dravelor.ui.contract.JsonRequestContract.JsonRequestView;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.utils.prefs.TestUserPrefs;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form dialog. The credentials request is sent from doInBackground, and every widget change
 * goes through runOnUiThread or the main looper.
 */
public class LoginDialog implements JsonRequestView {

    private Activity activity;
    /**
     * A PasswordPresenter with this dialog attached as its view; it sends the account request and
     * performs the login and the password reset.
     */
    private JsonRequestPresenter authenticator;

    private EditText usernameField;
    private EditText passwordField;
    private TextView forgotPasswordLink;
    private ProgressBar progressBar;
    private Button submitButton;

    private boolean returnOnBackPress;

    public LoginDialog(Activity activity, boolean returnOnBackPress) {
        this.activity = activity;
        this.returnOnBackPress = returnOnBackPress;

        this.authenticator = new PasswordPresenter();
        authenticator.attachView(this);
    }

    private void loginWithCredentials(final String username, final String password) {
        // The request goes out on a background thread; the password is not part of it and is only
        // used in the later login call.
        new io.fabric.sdk.android.services.concurrency.AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    String authString = activity.getString(R.string.authString);
                    String verifyingText = activity.getString(R.string.UserSignInVerifying);

                    JSONObject json = authenticator.sendJsonRequest(username, authString, verifyingText);

                    // An error key wins over everything else: the value noUser gets its own
                    // message, any other value the generic one.
                    if (json.has("error")) {
                        Object error = json.get("error");
                        String message;

                        if (error.equals("noUser")) {
                            message = activity.getString(R.string.error_no_assign_account_found);
                        } else {
                            message = activity.getString(R.string.error_something_went_wrong);
                        }

                        // showError also restores the form, so a failed attempt re-enables the
                        // inputs and brings back the submit button.
                        showError(message);
                        return "failed";
                    }

                    if (json.has("username")) {
                        String name = (String) json.get("username");
                        // The login uses the username the server returned, not the typed one.
                        // This path never calls restoreForm, so the form stays disabled.
                        new Handler(Looper.getMainLooper()).post(() -> authenticator.login(name, password));
                        return "success";
                    } else {
                        showError(activity.getString(R.string.error_something_went_wrong));
                        return "failed";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached only after an IOException or JSONException, which are both logged and
                // reported with the generic message.
                showError(activity.getString(R.string.error_something_went_wrong));
                return "failed";
            }
        }.execute();
    }

    /**
     * The submit button is left out because showLoading and restoreForm hide and show it instead.
     */
    private void setFormEnabled(boolean status) {
        usernameField.setEnabled(status);
        passwordField.setEnabled(status);
        forgotPasswordLink.setEnabled(status);
    }

    /**
     * Hops to the UI thread since doInBackground calls it; restoreForm's own runOnUiThread then
     * runs at once, as it is already on that thread.
     */
    private void showError(String message) {
        activity.runOnUiThread(() -> {
            restoreForm();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }

    private void openMainScreen() {
        Intent main = new Intent(activity, MainActivity.class);

        main.putExtra("startPage", 0);

        activity.startActivity(main);
        activity.finish();
    }

    /**
     * Hides the submit button and shows the spinner so the form cannot be sent twice while the
     * request runs.
     */
    private void showLoading() {
        activity.runOnUiThread(() -> {
            submitButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            setFormEnabled(false);
        });
    }

    @Override
    public void onLoggedIn() {
        // A password login ends test mode before MainActivity opens on page 0.
        new TestUserPrefs(activity).setTest(false);
        openMainScreen();
    }

    @Override
    public void showMessage(int message) {
        // message is a string resource id, resolved here before the toast is shown.
        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(message), Toast.LENGTH_LONG).show());
    }

    @Override
    public void restoreForm() {
        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            setFormEnabled(true);
        });
    }

    /**
     * Opens a second dialog asking for an email address and hands it to the presenter's
     * resetPassword.
     */
    private class ForgotPasswordListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final View forgotPasswordView = activity.getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
            EditText emailField = (EditText) forgotPasswordView.findViewById(R.id.forgot_pw_email);

            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));

            dialog.setTitle(R.string.forgot_password);
            dialog.setView(forgotPasswordView);

            dialog.setPositiveButton(R.string.reset_password, (dialogInterface, which) -> {
                String email = emailField.getText().toString();
                // The typed email is passed to resetPassword as it is, with no check.
                authenticator.resetPassword(email);
                dialogInterface.cancel();
                dialogInterface.dismiss();
            });

            dialog.setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialogInterface.cancel());

            dialog.create().show();
        }
    }

    public void showLoginDialog() {
        // Each call builds a new Dialog and points the view fields at its widgets, so later
        // callbacks act on the most recent dialog.
        Dialog loginDialog = new Dialog(activity, R.style.DialogTheme);
        loginDialog.setContentView(R.layout.layout_login_new);
        loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The banner image goes through makeRounded, so R.mipmap.login_new must decode to a
        // BitmapDrawable.
        Bitmap banner = IntroductionCycle.makeRounded(activity, R.mipmap.login_new);
        TextView bannerTextView = (TextView) loginDialog.findViewById(R.id.banner);
        BitmapDrawable ob = new BitmapDrawable(activity.getResources(), banner);
        bannerTextView.setBackground(ob);
        loginDialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeInOutTheme;
        // The transparent window background keeps the default dialog frame from showing behind the
        // layout.
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loginDialog.show();

        Button loginBackButton = (Button) loginDialog.findViewById(R.id.login_back);

        // The back button only closes this dialog; the intro screen stays.
        loginBackButton.setOnClickListener(v -> {
            loginDialog.dismiss();
            loginDialog.cancel();
        });

        usernameField = (EditText) loginDialog.findViewById(R.id.login_username);
        passwordField = (EditText) loginDialog.findViewById(R.id.login_password);
        progressBar = (ProgressBar) loginDialog.findViewById(R.id.login_submit_progressbar);
        submitButton = (Button) loginDialog.findViewById(R.id.login_submit);
        forgotPasswordLink = (TextView) loginDialog.findViewById(R.id.login_forgotpw);

        submitButton.setOnClickListener(v -> {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            // Perform form validation
            if (username.equals("")) {
                showMessage(R.string.error_invalid_username);
                return;
            }

            if (password.equals("")) {
                showMessage(R.string.error_invalid_password);
                return;
            }

            showLoading();
            // The username is lowercased, e.g. User1 becomes user1, while the password is sent
            // exactly as typed.
            loginWithCredentials(username.toLowerCase(), password);
        });

        forgotPasswordLink.setOnClickListener(new ForgotPasswordListener());
    }
}
