/*
 * Drives the matching game on MainActivity's game page under Robolectric against the backend. Each
 * test signs up fresh users, uploads their articles, opens the game, waits for the deck to reach
 * an exact size, then swipes or taps cards with synthetic touch events. The test checks the
 * results on deck views, dialogs, the pager position, prefs, and the liked and matched deals read
 * back from a backend endpoint. Backend articles are wiped before every test so the deck holds
 * only what that test made. The activity is torn down after every test so no earlier game keeps
 * running. Helpers act for whichever user is signed in, and article() switches that user on every
 * call.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.ui.view.lightcycle.matchinggame.MatchingGameCycle;
import com.dravelor.utils.prefs.MatchGamePrefs;
import com.dravelor.utils.prefs.MatchGameSettingsPrefs;
import com.dravelor.utils.prefs.OnboardingPrefs;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;
import com.google.api.client.json.GenericJson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MatchingGameTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Name of the user made by the latest article() call; a test copies it before the next call
     * overwrites it, to log back in as that user later.
     */
    private String user;

    /** Only this test's articles are in the game. */
    @Before
    public void clearArticles() {
        // An empty Query matches every row, so all UserItems rows are deleted, whoever owns them.
        for (GenericJson item : Backend.find("UserItems", new Query())) {
            Backend.delete("UserItems", (String) item.get("_id"));
        }
    }

    /** A new user with one article near Berlin; that user stays signed in. */
    private String article(String title, int category) throws Exception {
        // The nanoTime suffix keeps each sign-up unique, also when one title is used in several
        // tests.
        user = title + System.nanoTime();
        // Sign-up leaves this user signed in, so the upload below is theirs; after several
        // article() calls the user who uploaded last is the one playing.
        Backend.signUp(user, "geheim12!", new User());
        return upload(title, category);
    }

    /** An article of the signed-in user near Berlin. */
    private String upload(String title, int category) throws Exception {
        Item item = new Item();
        item.setItemName(title);
        item.setItemCategory(category);
        // Every article gets the same coordinates, so their places relative to each other never
        // decide which of them are dealt.
        item.setLocation(new double[]{13.40, 52.52});
        AtomicReference<Item> saved = new AtomicReference<>();
        // One 8x8 bitmap fills the first of three image slots and the other two stay null; the
        // callback stores the saved item, and Await.until polls until it is set, so the returned
        // id is the stored one.
        KinveyService.getInstance().uploadItemImages(item, new Bitmap[]{Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, null}, saved::set);
        return Await.until(saved::get).getId();
    }

    private android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An earlier game's screen is closed: its game leaves the event bus. */
    @After
    public void closeGame() {
        if (controller != null) {
            // Called by openGame too, so a test that opens the game twice never has two live game
            // screens.
            controller.pause().stop().destroy();
        }
    }

    private void openGame() {
        closeGame();
        // startPage 2 puts the pager on the game page; setup() runs the activity through create,
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", 2)).setup();
        main = controller.get();
    }

    private List<String> cardTitles() {
        ViewGroup deck = main.findViewById(R.id.card);
        List<String> titles = new ArrayList<>();
        // Walks children from last to first because the top card is the last child, so the list
        // reads top card first: children [Lampe, Fahrrad] give "[Fahrrad, Lampe]".
        for (int i = deck.getChildCount() - 1; i >= 0; i--) {
            titles.add(((TextView) deck.getChildAt(i).findViewById(R.id.mg_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theFirstRunDealsOtherUsersArticles() throws Exception {
        article("Fahrrad", 1);
        article("Lampe", 2);
        article("Buch", 1);
        openGame();

        // Three users upload one article each; the one who uploaded Buch is signed in, so only the
        // other two are dealt, with the earliest upload on top.
        Await.until(() -> main.findViewById(R.id.card) != null && ((ViewGroup) main.findViewById(R.id.card)).getChildCount() == 2);
        assertEquals("[Fahrrad, Lampe]", cardTitles().toString());
    }

    @Test
    public void aCardOfTheRegularDeckShowsItsArticlesPicture() throws Exception {
        article("Fahrrad", 1);
        article("Buch", 1);
        new OnboardingPrefs(app()).setShowPreselectedCards(false);
        openGame();
        // Only Fahrrad belongs to another user, so the deck settles at one card.
        dealt(1);

        ViewGroup deck = main.findViewById(R.id.card);
        ImageView picture = deck.getChildAt(0).findViewById(R.id.mg_image);
        // The picture arrives asynchronously; the wait itself is the assertion and fails by timing
        // out if no drawable appears.
        Await.until(() -> picture.getDrawable() != null);
    }

    /** The top card dragged by dx (0: a tap), and its flight run to the end. */
    private void swipe(float dx) {
        ViewGroup deck = main.findViewById(R.id.card);
        View top = deck.getChildAt(deck.getChildCount() - 1);
        // Down at 0, then move and up at dx, all at time 0; with dx 0 the finger lifts where it
        // landed, which the card takes as a tap.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, 0, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, 0, 0));
        // Ten 100 ms steps move the main looper's clock one second in total, so the card's flight
        // and whatever it posts run to the end.
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The signed-in user's deals of one type (likedItems, listMatches). */
    private List<Map> deals(String type) {
        try {
            // The endpoint takes a map naming the one wanted type and answers a map keyed by type,
            // of which only that key's list is returned; IOException becomes AssertionError so
            // lambdas given to Await.until can call this.
            return (List) ((Map) Backend.endpoint("getDealsListObjects", new GenericJson().set("types", new GenericJson().set(type, true)))).get(type);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> likedTitles() {
        List<String> titles = new ArrayList<>();
        for (Map item : deals("likedItems")) {
            titles.add((String) item.get("itemName"));
        }
        return titles;
    }

    private void dealt(int cards) throws Exception {
        // Waits for an exact child count, so a deck still holding more or fewer cards keeps it
        // polling.
        Await.until(() -> main.findViewById(R.id.card) != null && ((ViewGroup) main.findViewById(R.id.card)).getChildCount() == cards);
    }

    @Test
    public void theFirstLikeAndDislikeAskOnceAndTheEighthVoteStoresThemAll() throws Exception {
        article("Fahrrad", 1);
        // Seven articles numbered 2 to 8; together with Fahrrad they give eight articles from
        // other users, because Buch's uploader is the one playing.
        for (int i = 2; i <= 8; i++) {
            article("Teil " + i, 2);
        }
        article("Buch", 1);
        new OnboardingPrefs(app()).setShowPreselectedCards(false);
        openGame();
        dealt(2);

        // The first right swipe likes Fahrrad and opens the one-time first-like dialog naming it;
        // submitting closes it.
        swipe(300);
        assertEquals(main.getString(R.string.dialog_first_like_text, "Fahrrad"), ((TextView) main.findViewById(R.id.first_like_text)).getText().toString());
        main.findViewById(R.id.first_like_submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first left swipe dislikes the next card and opens the first-dislike dialog, which is
        // also closed.
        swipe(-300);
        main.findViewById(R.id.first_dislike_submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Five more dislikes (i from 3 to 7), each after the deck refills to two cards, bring the
        // vote count to seven.
        for (int i = 3; i < 8; i++) {
            dealt(2);
            swipe(-300);
        }
        // Seven votes cast and the backend holds no like yet, so the votes are still held by the
        // app.
        assertEquals("[]", likedTitles().toString());
        // The eighth vote; after it the stored like for Fahrrad shows up in the backend, polled
        // because the upload runs asynchronously (null keeps the wait going).
        swipe(-300);

        assertEquals("[Fahrrad]", Await.until(() -> likedTitles().isEmpty() ? null : likedTitles()).toString());
        // A fresh game screen shows the empty-deck placeholder, since all eight articles have been
        // voted on.
        openGame();
        Await.until(() -> main.findViewById(R.id.matching_game_dummy) != null);
        assertEquals(main.getString(R.string.no_cards_default), ((TextView) main.findViewById(R.id.matching_game_dummy)).getText().toString());
    }

    @Test
    public void aLikeInTheDetailsOfATappedCardQueuesItsLike() throws Exception {
        article("Fahrrad", 1);
        article("Lampe", 2);
        article("Buch", 1);
        new OnboardingPrefs(app()).setShowPreselectedCards(false);
        // Turning off the first-like dialog lets the like from the details screen go through
        // without a prompt.
        new MatchGamePrefs(app()).setFirstLike(false);
        openGame();
        dealt(2);

        swipe(0);
        ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        // The tap starts the details screen for a result, with this request code.
        assertEquals(9951, details.requestCode);
        ItemDetailsActivity screen = Robolectric.buildActivity(ItemDetailsActivity.class, details.intent).setup().get();
        screen.findViewById(R.id.item_details_like).performClick();
        // The details screen's result code is handed back to the game by hand; the intent is the
        // one the game sent.
        shadowOf(main).receiveResult(details.intent, shadowOf(screen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The liked card leaves the deck and only Lampe is left.
        assertEquals("[Lampe]", cardTitles().toString());
        // The check comes after pause, when the queued like is expected in MatchGamePrefs as JSON
        // with isLike true.
        controller.pause();
        assertTrue(new MatchGamePrefs(app()).getSaveActions().contains("\"isLike\":true"));
    }

    @Test
    public void likingTheArticleOfSomeoneWhoLikedOursIsAMatchForBoth() throws Exception {
        // The first user lists Buch; the second lists Fahrrad and likes Buch through the endpoint
        // before the first logs back in to play.
        String book = article("Buch", 1);
        String anna = user;
        article("Fahrrad", 1);
        Backend.endpoint("likeItem", new GenericJson().set("itemId", book).set("liked", true));
        String ben = user;
        Backend.login(anna, "geheim12!");
        new OnboardingPrefs(app()).setShowPreselectedCards(false);
        new MatchGamePrefs(app()).setFirstLike(false);
        openGame();
        // The player's own Buch is not dealt, so only Fahrrad appears.
        dealt(1);

        // Frames come only as the clock moves, so the match's endless confetti lets the looper rest.
        ShadowChoreographer.setPaused(true);
        // Liking the article of someone who already liked ours opens the match screen at once.
        swipe(300);
        assertEquals(main.getString(R.string.new_match_title), ((TextView) main.findViewById(R.id.new_match_title)).getText().toString());
        Await.until(() -> main.findViewById(R.id.new_match_show).getVisibility() == View.VISIBLE);
        // The match is stored for both sides: read as the player, then again after logging in as
        // the other user.
        assertEquals(1, deals("listMatches").size());
        Backend.login(ben, "geheim12!");
        assertEquals(1, deals("listMatches").size());
        main.findViewById(R.id.new_match_show).performClick();
        // The show button moves the pager to page 4.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aUserWithoutArticlesIsLedFromThePreviewCardToANewListing() throws Exception {
        article("Fahrrad", 1);
        // The signed-in player is a new user with no articles, so Fahrrad is the only card.
        Backend.signUp("neu" + System.nanoTime(), "geheim12!", new User());
        // Skips the first-dislike dialog so the swipe goes straight on to the preview card.
        new MatchGamePrefs(app()).setFirstDislike(false);
        openGame();
        dealt(1);

        // After the dislike the player, who has nothing listed, gets a preview card; its button
        // moves the pager to page 1 and starts NewItemActivity.
        swipe(-300);
        Await.until(() -> main.findViewById(R.id.id_matchgame_preview_button) != null);
        main.findViewById(R.id.id_matchgame_preview_button).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        Intent newListing = shadowOf(main).getNextStartedActivity();
        assertEquals(NewItemActivity.class.getName(), newListing.getComponent().getClassName());

        // The article is uploaded directly; the listing screen's result code 954, the same one
        // OwnArticlesTest's submit() expects, is then delivered back.
        upload("Buch", 1);
        shadowOf(main).receiveResult(newListing, 954, new Intent());
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Await.until(() -> main.findViewById(R.id.matching_game_dummy) != null);
        assertEquals(main.getString(R.string.no_cards_default), ((TextView) main.findViewById(R.id.matching_game_dummy)).getText().toString());
    }

    /** Picks or drops the category at that grid position in the settings and saves them. */
    private void toggleCategory(int position) {
        // A fresh settings screen starts from the stored settings, so a second call at the same
        // position drops what the first one picked.
        MatchingGameSearchSettingsActivity settings = Robolectric.buildActivity(MatchingGameSearchSettingsActivity.class).setup().get();
        settings.findViewById(R.id.search_settings_select_categories).performClick();
        // Lets the category dialog open before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.category_list1);
        // Grid child index and position match here because the grid's cells are laid out from its
        // first entry.
        grid.performItemClick(grid.getChildAt(position), position, position);
        dialog.findViewById(R.id.category_select_done1).performClick();
        settings.findViewById(R.id.save_changes).performClick();
        // Pausing and resuming the game lets it act on the saved settings and reload the deck.
        controller.pause().resume();
    }

    @Test
    public void savedCategoriesReloadTheDeckAndDroppingThemBringsTheOthersBack() throws Exception {
        article("Fahrrad", 1);
        article("Lampe", 2);
        article("Buch", 1);
        new OnboardingPrefs(app()).setShowPreselectedCards(false);
        openGame();
        dealt(2);

        // The category at position 2 keeps Fahrrad and drops Lampe; the second toggle below brings
        // Lampe back.
        toggleCategory(2);
        dealt(1);
        assertEquals("[Fahrrad]", cardTitles().toString());
        toggleCategory(2);
        dealt(2);
        assertEquals("[Fahrrad, Lampe]", cardTitles().toString());
    }

    /** The game's search settings, laid out. */
    private MatchingGameSearchSettingsActivity searchSettings() {
        MatchingGameSearchSettingsActivity settings = Robolectric.buildActivity(MatchingGameSearchSettingsActivity.class).setup().get();
        // Runs the work the new screen posted, so its views hold the stored settings before the
        // test touches them.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Lets the distance seekbar go at x, 0 (its least) or far right (its most). */
    private void releaseDistance(MatchingGameSearchSettingsActivity settings, float x) {
        // Only ACTION_UP is sent; an x of 10000 lies past the right end and sets the most.
        settings.findViewById(R.id.search_settings_distance_seekbar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
    }

    /** Saves; true when the game was told the settings changed. */
    private boolean savedAsChanged(MatchingGameSearchSettingsActivity settings) {
        settings.findViewById(R.id.save_changes).performClick();
        // Reads the flag, then resets it and the game's static reload flag, so the next save
        // starts clean and nothing carries into later saves or tests.
        boolean changed = new OnboardingPrefs(app()).isSearchSettingsChanged();
        new OnboardingPrefs(app()).setSearchSettingsChanged(false);
        MatchingGameCycle.setNeedsReload(false);
        return changed;
    }

    @Test
    public void anEditOfTheSearchSettingsStaysReportedAndTheSeekbarKeepsTheStoredDistance() throws Exception {
        Backend.signUp("suche" + System.nanoTime(), "geheim12!", new User());
        MatchGameSettingsPrefs prefs = new MatchGameSettingsPrefs(app());
        // Radius mode with 100 km stored is the starting point every later screen reads.
        prefs.setSearchMode(0);
        prefs.setSearchDistance(100);
        MatchingGameSearchSettingsActivity settings = searchSettings();
        ((EditText) settings.findViewById(R.id.search_settings_add_hashtag)).setText("auto ");
        // First edit: a hashtag typed with a trailing space plus the distance pushed to its most.
        releaseDistance(settings, 10000);
        assertTrue(savedAsChanged(settings));

        settings = searchSettings();
        // Two releases at the least: the second adds no change of its own, yet the save must still
        // report the edit the first made.
        releaseDistance(settings, 0);
        releaseDistance(settings, 0);
        assertTrue(savedAsChanged(settings));

        settings = searchSettings();
        ((EditText) settings.findViewById(R.id.search_settings_add_hashtag)).setText("buch ");
        releaseDistance(settings, 10000);
        // Leaving radius mode and coming back must show the stored 100 km, not the distance just
        // released.
        settings.findViewById(R.id.search_mode_germany).performClick();
        settings.findViewById(R.id.search_mode_radius).performClick();
        settings.findViewById(R.id.search_mode_radius).performClick();
        assertEquals("100 km", ((TextView) settings.findViewById(R.id.search_settings_distance)).getText().toString());
        assertTrue(savedAsChanged(settings));

        // Starting in mode 1, switching to radius and back to Germany ends where it began, so only
        // the hashtag edit remains to be reported.
        prefs.setSearchMode(1);
        settings = searchSettings();
        ((EditText) settings.findViewById(R.id.search_settings_add_hashtag)).setText("rad ");
        settings.findViewById(R.id.search_mode_radius).performClick();
        settings.findViewById(R.id.search_mode_germany).performClick();
        assertTrue(savedAsChanged(settings));
    }
}
