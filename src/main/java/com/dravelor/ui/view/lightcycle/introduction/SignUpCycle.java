/*
 * Runs the sign-up dialog. showSignUpDialog builds the dialog and stores its inputs in fields, and
 * the submit listener reads those fields, so the dialog must be shown before any submit.
 * Submitting validates the input locally, locks the form, and posts the registration on a
 * background task. If the server's JSON reply has an error key, the form is unlocked and a mapped
 * message is shown; otherwise the presenter's register runs on the UI thread. The presenter
 * reports back through onRegistered, which logs the sign-up and opens the main screen, or
 * onRegistrationFailed, which only logs.
 */
package com.dravelor.ui.view.lightcycle.introduction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.dravelor.R;
import com.dravelor.ui.base.RegistrationPresenter;
import com.dravelor.ui.contract.TutorialContract;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.utils.prefs.TestUserPrefs;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signup View Cycle - Controls the signup view
 */
public class SignUpCycle implements TutorialContract.TutorialView {

    /**
     * Created and attached in the constructor, then used from two threads: postRegistration runs
     * on the background task and register runs on the UI thread.
     */
    private RegistrationPresenter presenter;
    private Activity activity;
    private boolean returnOnBackPress;

    /**
     * These views stay null until showSignUpDialog assigns them, and each new dialog replaces
     * them.
     */
    private ProgressBar progressBar;
    private EditText usernameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText emailField;
    private CheckBox termsCheckBox;
    private Button submitButton;

    public SignUpCycle(Activity activity, boolean returnOnBackPress) {
        this.activity = activity;
        this.returnOnBackPress = returnOnBackPress;
        presenter = new RegistrationPresenter();
        presenter.attachView(this);
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so each tap shows at most one
     * message; for example, with both username and email empty, only the username error appears.
     * The uppercase check guards against an empty username so that an empty name reaches its own
     * message.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String repeatPassword = repeatPasswordField.getText().toString();
            String email = emailField.getText().toString();

            // Check for invalid input.
            if (!username.equals("") && containsUppercase(username)) {
                showMessage(R.string.not_use_uppercase_in_username);
                return;
            } else if (username.equals("")) {
                showMessage(R.string.error_invalid_username);
                return;
            } else if (email.equals("")) {
                showMessage(R.string.error_invalid_email);
                return;
            } else if (password.equals("")) {
                showMessage(R.string.error_invalid_password);
                return;
            } else if (repeatPassword.equals("") || !repeatPassword.equals(password)) {
                showMessage(R.string.passwords_are_not_equal);
                return;
            } else if (!termsCheckBox.isChecked()) {
                showMessage(R.string.accept_agb);
                return;
            } else if (!validatePassword(password)) {
                return;
            }

            if (!validateEmail(email)) {
                return;
            }

            // The form is locked before the request starts so the inputs cannot change while it
            // runs.
            showProgress();
            registerUser(username, password, email);
        }
    };

    /**
     * All UI changes from inside the background task go through restoreForm and showMessage, which
     * post their work to the UI thread.
     */
    private void registerUser(final String username, final String password, final String email) {

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    String authString = activity.getString(R.string.authString);
                    String usersUrl = activity.getString(R.string.getUsersByMailURL);
                    // Only the email, username, auth string and lookup URL are sent here; the
                    // password is passed later, to register.
                    JSONObject json = presenter.postRegistration(email, username, authString, usersUrl);

                    // Server can not create new user
                    if (json.has("errorKey")) {
                        // Map the error key to a message
                        String errorKey = json.getString("errorKey");
                        // Known keys map to specific messages, for example "mail_used" to the
                        // existing-email text; any other key falls back to the generic unknown-key
                        // message.
                        int msgCode;
                        if (errorKey.equals("username_used")) {
                            msgCode = R.string.username_exists_already;
                        } else if (errorKey.equals("mail_used")) {
                            msgCode = R.string.email_exists_already;
                        } else if (errorKey.equals("username_mail_used")) {
                            msgCode = R.string.username_mail_exists_already;
                        } else {
                            msgCode = R.string.user_exists_unknown_key;
                        }
                        // The form is unlocked before the message is shown so the user can edit
                        // the rejected values.
                        restoreForm();
                        showMessage(msgCode);
                        return "failed";
                    }

                    // Else everything cool, so register user
                    final boolean isTest = new TestUserPrefs(activity).isTest();
                    // The test flag is read on the background thread, and register is then posted
                    // to the UI thread with that value.
                    activity.runOnUiThread(() -> presenter.register(username, password, email, isTest));

                    return "success";
                } catch (IOException | JSONException e) {
                    // On an IO or JSON failure the form is unlocked, but no message is shown to
                    // the user.
                    e.printStackTrace();
                    // Server error, cant register. Reset the form on the UI Thread
                    restoreForm();
                }

                // In Case of Exception - Return failed
                return "failed";
            }
        }.execute();
    }

    /**
     * Toggles the inputs while a request runs. The submit button is handled by visibility in
     * showProgress and restoreForm.
     */
    private void setFieldsEnabled(boolean enabled) {
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        emailField.setEnabled(enabled);
        termsCheckBox.setEnabled(enabled);
    }

    /**
     * Stops at the first uppercase character and returns false for an empty string; "anna" gives
     * false and "anNa" gives true.
     */
    private boolean containsUppercase(String str) {
        char[] strArr = str.toCharArray();
        boolean upperCase = false;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(strArr[i])) {
                upperCase = true;
                break;
            }
        }
        return upperCase;
    }

    /**
     * The rules are checked in order and only the first failure is reported: "abc12" fails on
     * length, "abcdef" on the digit, "abcde1" on the special character, while "abcde1!" passes.
     * Any character outside ASCII letters and digits counts as special, so a space or "ä"
     * satisfies that rule.
     */
    private boolean validatePassword(String str) {
        String msg = null;
        // Check if Password less than 6 Characters long
        // Check if no digit exists
        // Check if Password does not contain special characters
        if (str.length() < 6) {
            msg = activity.getString(R.string.password_at_least_six_char);
        } else if (!str.matches(".*\\d.*")) {
            msg = activity.getString(R.string.password_at_least_one_digit);
        } else if (str.matches("[A-Za-z0-9]*")) {
            msg = activity.getString(R.string.password_at_least_one_special_char);
        }

        if (msg != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Only checks for an "@" anywhere in the string, so "a@" passes.
     */
    private boolean validateEmail(String str) {
        if (!str.contains("@")) {
            Toast.makeText(activity, R.string.error_no_valid_mail, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Hides the submit button and shows the spinner in its place, then disables the inputs;
     * restoreForm reverses each step.
     */
    private void showProgress() {
        activity.runOnUiThread(() -> {
            submitButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            setFieldsEnabled(false);
        });

    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; doInBackground
     * relies on this.
     */
    @Override
    public void restoreForm() {
        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            setFieldsEnabled(true);
        });
    }

    @Override
    public void showMessage(int resId) {
        activity.runOnUiThread(() -> Toast.makeText(activity,
                activity.getString(resId), Toast.LENGTH_LONG).show());
    }

    @Override
    public void onRegistered() {
        // Fabric is started lazily here so the Answers event can be logged even if it was not
        // started earlier.
        if (!Fabric.isInitialized()) Fabric.with(activity, new Crashlytics());
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Email").putSuccess(true));

        // The test-user preferences are cleared, then the main screen opens with a startPage extra
        // of 1, and finish removes this activity from the back stack.
        new TestUserPrefs(activity).clearAll();
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.putExtra("startPage", 1);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    @Override
    public void onRegistrationFailed() {
        // Only logs the failed sign-up; the form is neither unlocked nor given a message here.
        if (!Fabric.isInitialized()) Fabric.with(activity, new Crashlytics());
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Email").putSuccess(false));
    }

    public void showSignUpDialog() {
        // Open Signup Dialog
        final Dialog mSignUpDialog = new Dialog(activity, R.style.DialogTheme);
        mSignUpDialog.setContentView(R.layout.layout_signup_new);
        // ADJUST_PAN pans the dialog window so the focused field stays visible above the keyboard.
        mSignUpDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView agbTextView = (TextView) mSignUpDialog.findViewById(R.id.agb_textView);
        agbTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView imageView = (ImageView) mSignUpDialog.findViewById(R.id.login_image1);
        imageView.setImageBitmap(IntroductionCycle.makeRounded(activity, R.mipmap.register_new));

        mSignUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSignUpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeInOutTheme;

        mSignUpDialog.show();

        Button backButton = (Button) mSignUpDialog.findViewById(R.id.signup_back);
        // The back button closes the dialog through both cancel and dismiss.
        backButton.setOnClickListener(view -> {
            mSignUpDialog.cancel();
            mSignUpDialog.dismiss();
        });

        progressBar = (ProgressBar) mSignUpDialog.findViewById(R.id.signup_submit_progressbar);
        usernameField = (EditText) mSignUpDialog.findViewById(R.id.signup_username);
        passwordField = (EditText) mSignUpDialog.findViewById(R.id.signup_password);
        repeatPasswordField = (EditText) mSignUpDialog.findViewById(R.id.signup_password_repeat);
        emailField = (EditText) mSignUpDialog.findViewById(R.id.signup_email);
        termsCheckBox = (CheckBox) mSignUpDialog.findViewById(R.id.terms_Checkbox);

        submitButton = (Button) mSignUpDialog.findViewById(R.id.signup_submit);
        // Checking or unchecking the terms box hides the soft keyboard, and does nothing if the
        // input method service is unavailable.
        termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        buttonView.getWindowToken(), 0);
            }
        });

        // The submit listener is attached only after all the fields it reads have been assigned.
        submitButton.setOnClickListener(submitClickListener);
    }
}
