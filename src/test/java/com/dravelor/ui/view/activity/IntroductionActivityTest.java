/*
 * Robolectric tests of the introduction screen's entry paths: sign-up, login, password reset, the
 * Facebook start, guest mode, and a guest's articles moving to the account they log into. Each
 * test starts from a logged-out client, drives the screen through its buttons and the dialogs
 * those buttons open, then reads the outcome from the next started activity, the latest toast or
 * the backend. Backend calls finish off the main thread, so outcomes that depend on them are
 * waited for through Await.until rather than read at once.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.KinveyService;
import com.dravelor.utils.prefs.TestUserPrefs;
import com.facebook.FacebookActivity;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    private IntroductionActivity intro;

    @Before
    public void loggedOut() {
        // Clearing the active user before building the activity makes every test start from the
        // logged-out introduction, even though the backend client is shared between tests.
        KinveyService.kinveyClient.setActiveUser(null);
        intro = Robolectric.setupActivity(IntroductionActivity.class);
    }

    /**
     * The intro's buttons drop a tap until the main looper has run after the last one.
     */
    private void click(int button) {
        intro.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the view up in the most recently shown dialog, so it only works after the button that
     * opens that dialog has been tapped.
     */
    private static TextView field(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Creates the account with the password the tests use and then clears the active user, so the
     * test has to log in through the screen itself.
     */
    private static void account(String username) throws Exception {
        User user = new User();
        user.put("email", username + "@example.org");
        Backend.signUp(username, "abc12!", user);
        KinveyService.kinveyClient.setActiveUser(null);
    }

    /**
     * Fills every sign-up field and ticks the terms box, so a submit can fail only on the username
     * or password rules.
     */
    private void signUp(String username, String password) {
        click(R.id.btn_signup);
        field(R.id.signup_username).setText(username);
        field(R.id.signup_email).setText(username + "@example.org");
        field(R.id.signup_password).setText(password);
        field(R.id.signup_password_repeat).setText(password);
        ((CheckBox) field(R.id.terms_Checkbox)).setChecked(true);
        field(R.id.signup_submit).performClick();
    }

    private void login(String username, String password) {
        click(R.id.btn_login);
        field(R.id.login_username).setText(username);
        field(R.id.login_password).setText(password);
        field(R.id.login_submit).performClick();
    }

    /**
     * The activity start follows an asynchronous backend reply, so the test waits for it instead
     * of reading it once.
     */
    private Intent started() throws InterruptedException {
        return Await.until(() -> shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void signUpOpensOwnArticlesLoggedIn() throws Exception {
        signUp("carla", "abc12!");

        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A fresh sign-up is expected to land on page 1 of the main screen, while the guest entry
        // below expects page 2.
        assertEquals(1, main.getIntExtra("startPage", -1));
        assertEquals("carla", KinveyService.kinveyClient.getActiveUser().getUsername());
    }

    @Test
    public void signUpRulesShowTheirErrorAndStay() {
        signUp("Dora", "abc12!");
        assertEquals(intro.getString(R.string.not_use_uppercase_in_username), ShadowToast.getTextOfLatestToast());

        // The sign-up dialog is still open after the first failure, so its fields are edited in
        // place and submitted again.
        field(R.id.signup_username).setText("dora");
        field(R.id.signup_password).setText("abcdef");
        field(R.id.signup_password_repeat).setText("abcdef");
        field(R.id.signup_submit).performClick();
        assertEquals(intro.getString(R.string.password_at_least_one_digit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        account("emil");
        login("emil", "abc12!");

        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("emil", KinveyService.kinveyClient.getActiveUser().getUsername());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        account("fritz");
        login("fritz", "abc12?");

        // This toast depends on the backend's login reply, so unlike the sign-up rule toasts it
        // has to be waited for.
        assertEquals(intro.getString(R.string.wrong_username_email_or_password), Await.until(ShadowToast::getTextOfLatestToast));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordConfirmsAKnownEmailOnly() throws Exception {
        account("gabi");
        click(R.id.btn_login);
        Dialog loginDialog = ShadowDialog.getLatestDialog();

        // The login dialog stays open underneath, so the same dialog can open the reset dialog
        // twice in a row.
        for (String email : new String[]{"gabi@example.org", "nobody@example.org"}) {
            loginDialog.findViewById(R.id.login_forgotpw).performClick();
            field(R.id.forgot_pw_email).setText(email);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The toast count is cumulative across the loop: 1 after the known address and 2 after
            // the unknown one, so the wait can't be satisfied by the first round's toast.
            Await.until(() -> ShadowToast.shownToastCount() == (email.startsWith("gabi") ? 1 : 2));
            assertEquals(intro.getString(email.startsWith("gabi") ? R.string.password_reset_mail_sent : R.string.password_reset_failed),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void facebookLoginStartsTheSdkAndACancelComesBack() {
        click(R.id.btn_fblogin);
        ShadowActivity.IntentForResult facebook = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());

        // A cancelled Facebook result has to leave the introduction open for another try.
        shadowOf(intro).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        assertFalse(intro.isFinishing());
    }

    @Test
    public void tryingAsGuestOpensTheGame() throws Exception {
        click(R.id.intro_test);

        Intent main = started();
        assertEquals(2, main.getIntExtra("startPage", -1));
        assertTrue(new TestUserPrefs(intro).isTest());
    }

    @Test
    public void aGuestWhoLogsInHandsTheGuestsArticlesToTheAccount() throws Exception {
        // The account exists first, but the guest session starts logged out because account()
        // clears the active user.
        account("hanna");
        click(R.id.intro_test);
        started();
        // An article, as the app saves one, has a thumbnail: the own articles list shows it.
        GenericJson article = Backend.save("UserItems", new GenericJson().set("userId", KinveyService.kinveyClient.getActiveUser().getId())
                .set("itemThumbnailLink", new GenericJson().set("thumbnail", "")));

        login("hanna", "abc12!");
        // Setting up the main screen from the intent the login started is the step the test
        // expects to move the guest's articles.
        Robolectric.buildActivity(MainActivity.class, started()).setup();

        String hanna = KinveyService.kinveyClient.getActiveUser().getId();
        // The article counts as handed over once its stored userId is the account's id instead of
        // the guest's.
        Await.until(() -> hanna.equals(Backend.find("UserItems", new com.kinvey.java.Query().equals("_id", article.get("_id"))).get(0).get("userId")));
    }
}
