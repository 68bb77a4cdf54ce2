/*
 * Drives the profile screens under Robolectric against the Kinvey backend, starting each test from
 * a fresh pair of users who traded, with one rating from Ben to Anna and Anna signed in. Helpers
 * open the main activity on its profile page, read trimmed label text, fetch a stored user record
 * by id, click dialog list entries and write small real PNG files whose uris are fed into activity
 * results. Tests click views and dialogs or call onActivityResult directly, then poll with
 * Await.until until the stored record or the view shows the expected value.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dravelor.R;
import com.dravelor.api.model.Rating;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;
import com.yalantis.ucrop.UCrop;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * System.nanoTime() makes every test instance's user names differ from those of earlier
     * instances.
     */
    private final String annaName = "Anna" + System.nanoTime();
    private final String benName = "Ben" + System.nanoTime();
    /**
     * Backend ids of the two users, set in trade() before every test and used to look up and
     * change their stored records.
     */
    private String anna;
    private String ben;

    /** Anna and Ben traded; Ben rated Anna with 4 stars; Anna is signed in. */
    @Before
    public void trade() throws Exception {
        ben = Backend.signUp(benName, "geheim12!", (User) new User().set("email", "ben@example.com")).getId();
        // Anna signs up last; she is the signed-in user each test starts with.
        anna = Backend.signUp(annaName, "geheim12!", (User) new User().set("email", "anna@example.com")).getId();
        // One match that lists both users as accepted; the profile later counts it as the single
        // deal.
        Backend.save("Matches", new GenericJson().set("_id", "trade").set("users", Arrays.asList(anna, ben)).set("acceptedUsers", Arrays.asList(anna, ben)));
        // The single rating, four stars from Ben to Anna, which the comments list shows as one
        // row.
        Backend.save("MatchRatings", new GenericJson().set("matchId", "trade").set("senderId", ben).set("senderName", "Ben")
                .set("userId", anna).set("ratingValue", new BigDecimal(4)).set("comment", "Toller Tausch"));
    }

    private MainActivity profileTab() throws Exception {
        // setup() runs MainActivity through create, start, resume and visible before the test
        // touches its views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", 0)).setup().get();
        // The rating label marks that the profile data has arrived; the 4-star rating from trade()
        // reads as 4 / 5 = 80 %.
        Await.until(() -> text(main, R.id.profile_rating).equals("80 %"));
        return main;
    }

    private static String text(Activity screen, int id) {
        // Trims the label, so text padded with spaces still compares equal to the plain value.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    private GenericJson stored(String userId) {
        // Reads the record from the backend, so assertions see what was saved rather than the
        // screen's copy; get(0) needs the id to exist.
        return Backend.find("user", new Query().equals("_id", userId)).get(0);
    }

    private static void tapItem(int position) {
        // Acts on the latest AlertDialog, so that dialog must already be on screen with the row
        // laid out at that position.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static Uri picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8x8 PNG, so the file decodes as an image, unlike the text file in the
            // invalid-image test.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void profileTabShowsTheStatsAndTheOwnRatingsList() throws Exception {
        MainActivity main = profileTab();
        // Only the first four characters are compared because the username carries the nanoTime
        // suffix.
        assertEquals("Anna", text(main, R.id.profile_username).substring(0, 4));
        // One comment and one deal, matching the single rating and single match saved in trade().
        assertEquals("1", text(main, R.id.profile_comments));
        assertEquals("1", text(main, R.id.profile_deals));

        main.findViewById(R.id.profile_comments_section).performClick();
        // The click only records the started intent; the comments screen is then built from it by
        // hand.
        Intent comments = shadowOf(main).getNextStartedActivity();
        CommentsActivity ratings = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
        android.view.ViewGroup layout = (android.view.ViewGroup) ratings.findViewById(R.id.ratings_layout);
        // The list is added to ratings_layout once loading ends, so the wait lasts until that
        // first child exists.
        ListView list = Await.until(() -> (ListView) layout.getChildAt(0));
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Toller Tausch", ((TextView) row.findViewById(R.id.comment_message)).getText().toString());
        assertEquals("Ben", ((TextView) row.findViewById(R.id.comment_username)).getText().toString());
    }

    @Test
    public void croppedPictureAndBackgroundAreStoredAsTheUsers() throws Exception {
        MainActivity main = profileTab();
        // A crop success result as the crop screen would return it; the upload is done once
        // profilePictureLink is on Anna's stored record.
        main.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, picture("crop.png")));
        Await.until(() -> stored(anna).get("profilePictureLink"));
        // Request 888 with a picture uri as data is expected to end with coverPicture stored.
        main.onActivityResult(888, Activity.RESULT_OK, new Intent().setData(picture("bg.png")));
        Await.until(() -> stored(anna).get("coverPicture"));
    }

    @Test
    public void aCroppedFileThatIsNoImageEndsTheUploadWithAnError() throws Exception {
        MainActivity main = profileTab();
        // as on a phone (and in the start command's native graphics): what is no image decodes to null
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A text file stands in for the cropped image, so decoding fails.
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write("kein Bild".getBytes());
        }
        main.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(note)));
        // Runs queued main-thread work so the toast and the indicator change have happened before
        // the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Fehler beim Öffnen der Datei!", ShadowToast.getTextOfLatestToast());
        // After the failure the loading indicator must be hidden again.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.profile_picture_loading_indicator).getVisibility());
    }

    @Test
    public void aRecycledRatingRowKeepsNoAvatarOfItsEarlierSender() throws Exception {
        // Ben gets a picture link to a local PNG so his row loads an avatar; Cleo has none, so her
        // row must stay without one.
        Backend.save("user", stored(ben).set("profilePictureLink", new GenericJson().set("link", picture("ben.png").toString())));
        String cleo = Backend.signUp("Cleo" + System.nanoTime(), "geheim12!", new User()).getId();
        // Anna logs in again after Cleo's sign-up, so the ratings screen built below without
        // extras is hers.
        Backend.login(annaName, "geheim12!");
        Backend.save("MatchRatings", new GenericJson().set("matchId", "trade2").set("senderId", cleo).set("senderName", "Cleo")
                .set("userId", anna).set("ratingValue", new BigDecimal(5)).set("comment", "Gern wieder"));
        CommentsActivity ratings = Robolectric.buildActivity(CommentsActivity.class).setup().get();
        android.view.ViewGroup layout = (android.view.ViewGroup) ratings.findViewById(R.id.ratings_layout);
        // Yields null until the list holds two laid-out rows, so the ListView is returned only
        // when both ratings show.
        ListView list = Await.until(() -> layout.getChildCount() > 0 && ((ListView) layout.getChildAt(0)).getChildCount() == 2
                ? (ListView) layout.getChildAt(0) : null);
        // The adapter order is not fixed here, so Ben's position is looked up and Cleo's is 1 -
        // benAt.
        int benAt = ((Rating) list.getAdapter().getItem(0)).getSenderName().equals("Ben") ? 0 : 1;
        ImageView benAvatar = (ImageView) list.getChildAt(benAt).findViewById(R.id.user_image);
        Await.until(() -> benAvatar.getDrawable() instanceof GlideDrawable);

        // Cleo's row is recycled for Ben's rating and, before Ben's lookup answers, for Cleo's again.
        android.view.View row = list.getChildAt(1 - benAt);
        // Binding Cleo's row view to Ben's rating starts an avatar lookup on that view; binding it
        // straight back to Cleo leaves the lookup pending on a row that now shows Cleo.
        list.getAdapter().getView(benAt, row, list);
        list.getAdapter().getView(1 - benAt, row, list);
        // Rebinding Ben's own row starts a new lookup whose result, awaited next, shows that Ben's
        // lookups answer.
        list.getAdapter().getView(benAt, list.getChildAt(benAt), list);
        Await.until(() -> benAvatar.getDrawable() instanceof GlideDrawable);
        // The sleep plus the idle let any late avatar result land on the recycled row before it is
        // checked.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((ImageView) row.findViewById(R.id.user_image)).getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void aPickedPlaceIsShownAndStoredAsTheHomeTown() throws Exception {
        MainActivity main = profileTab();
        // Request 110 carries an address and coordinates; the locality should show and be stored
        // as Anna's home.
        main.onActivityResult(110, Activity.RESULT_OK, new Intent().putExtra("address", "Hauptstraße 5, Berlin, Deutschland")
                .putExtra("latitude", 52.5).putExtra("longitude", 13.4));
        Await.until(() -> text(main, R.id.profile_location).equals("Berlin"));
        // The stored locality is the text between the address's commas, leading space included;
        // the label check passed because text() trims.
        assertEquals(" Berlin", ((Map) stored(anna).get("home")).get("locality"));
    }

    @Test
    public void anAmbassadorApplicationNeedsADescriptionAndIsThenRecorded() throws Exception {
        MainActivity main = profileTab();
        main.findViewById(R.id.profile_edit).performClick();
        // The fourth entry of the edit menu opens the application dialog, read back as the latest
        // dialog.
        tapItem(3);
        Dialog apply = ShadowDialog.getLatestDialog();
        apply.findViewById(R.id.support_submit).performClick();
        assertEquals("Bitte beschreibe dein Anliegen.", ShadowToast.getTextOfLatestToast());

        ((TextView) apply.findViewById(R.id.own_description)).setText("Ich tausche gern");
        ((TextView) apply.findViewById(R.id.instagram_name)).setText("anna_tauscht");
        apply.findViewById(R.id.support_submit).performClick();
        // Success shows twice: askedAmbassador on Anna's record and the dialog closing.
        Await.until(() -> stored(anna).get("askedAmbassador"));
        Await.until(() -> !apply.isShowing());
        main.findViewById(R.id.profile_edit).performClick();
        // After applying, the edit menu lists four entries.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void aForeignAmbassadorsProfileShowsTheUserAndContactOpensTheMailApp() throws Exception {
        Backend.save("user", stored(ben).set("isAmbassador", true).set("ambassadorContent", new GenericJson()
                .set("ambassadorTitle", "ben_tauscht").set("ambassadorDescription", "Ich helfe").set("ambassadorContact", "ben@example.com")));
        // foreignProfileUserId opens Ben's profile rather than the signed-in Anna's.
        AmbassadorAndForeignProfileActivity profile = Robolectric.buildActivity(AmbassadorAndForeignProfileActivity.class,
                new Intent().putExtra("foreignProfileUserId", ben)).setup().get();
        Await.until(() -> text(profile, R.id.profile_username).equals(benName));
        assertEquals("ben_tauscht", text(profile, R.id.foreign_profile_ambassador_title));

        profile.findViewById(R.id.foreign_profile_ambassador_contact).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        ((TextView) contact.findViewById(R.id.ambassador_contact_text)).setText("Hallo Ben");
        contact.findViewById(R.id.ambassador_contact_submit).performClick();
        // The contact button starts a chooser; the mail intent sits in its EXTRA_INTENT with the
        // contact as mailto data and the typed text as EXTRA_TEXT.
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:ben@example.com", mail.getDataString());
        assertEquals("Hallo Ben", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offerAndDislikeEventsBeforeAProfilesArticlesLoadCrashNothing() throws Exception {
        // On a phone an exception no thread catches ends the app.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The previous default handler is kept so the finally block can restore it for later
        // tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Created and started but not resumed, so the profile's articles have not loaded when
            // the events arrive.
            org.robolectric.android.controller.ActivityController<AmbassadorAndForeignProfileActivity> profile = Robolectric.buildActivity(
                    AmbassadorAndForeignProfileActivity.class, new Intent().putExtra("foreignProfileUserId", ben)).create().start();
            EventBus.getDefault().post(new MessageEvent(EventType.MADE_OFFER, "x"));
            EventBus.getDefault().post(new MessageEvent(EventType.DISLIKED_ITEM, "x"));
            // Completes the lifecycle setup() would have run.
            profile.postCreate(null).resume().visible();
            Await.until(() -> text(profile.get(), R.id.profile_username).equals(benName));
            // Gives work started by the events time to throw before the crash list is checked.
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void anAmbassadorsEditIsSavedAndShownBackOnTheOwnProfile() throws Exception {
        Backend.save("user", stored(anna).set("isAmbassador", true));
        Backend.login(annaName, "geheim12!");
        // Without a foreignProfileUserId extra the screen shows the signed-in user's own profile,
        // including the edit button.
        AmbassadorAndForeignProfileActivity profile = Robolectric.buildActivity(AmbassadorAndForeignProfileActivity.class).setup().get();
        Await.until(() -> text(profile, R.id.profile_username).equals(annaName));
        profile.findViewById(R.id.ambassador_profile_edit).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditAmbassadorActivity editor = Robolectric.buildActivity(EditAmbassadorActivity.class, edit).setup().get();
        editor.findViewById(R.id.edit_ambassador_save).performClick();
        assertEquals("Bitte fülle alle Felder aus.", ShadowToast.getTextOfLatestToast());

        ((TextView) editor.findViewById(R.id.edit_ambassador_instagram)).setText("anna_tauscht");
        ((TextView) editor.findViewById(R.id.edit_ambassador_description)).setText("Ich helfe");
        ((TextView) editor.findViewById(R.id.edit_ambassador_contact)).setText("anna@example.com");
        editor.findViewById(R.id.edit_ambassador_save).performClick();
        Await.until(() -> stored(anna).get("ambassadorContent"));
        // Back finishes the editor with its result; Robolectric does not pass it between
        // separately built activities, so receiveResult hands it over.
        editor.onBackPressed();
        shadowOf(profile).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("anna_tauscht", text(profile, R.id.foreign_profile_ambassador_title));
    }

    @Test
    public void notificationsSettingIsKeptAndTheImprintOpensItsUrl() throws Exception {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        CheckBox notifications = (CheckBox) settings.findViewById(R.id.settings_notifications);
        // With no stored setting yet the box starts checked.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        // getBoolean defaults to true here, so only a stored false passes: the click must have
        // written the setting.
        assertFalse(settings.getSharedPreferences("Settings", 0).getBoolean("SETTINGS_NOTIFICATIONS", true));

        // start() only records the intent on settings; the page is built from it and its WebView
        // must have loaded the given url.
        ImpressumActivity.start(settings, "Ambassador", "http://trading-app.example/Ambassadors/");
        ImpressumActivity page = Robolectric.buildActivity(ImpressumActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertNotNull(page.findViewById(R.id.web_view));
        assertEquals("http://trading-app.example/Ambassadors/", shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
