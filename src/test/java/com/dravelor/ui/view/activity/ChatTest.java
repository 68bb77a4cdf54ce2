/*
 * Exercises tab 4 of MainActivity and ChatActivity against the backend. The Backend helper creates
 * the users, articles, matches and messages directly. Before each test two fresh users are signed
 * up, and as() switches the signed-in user so each side of a chat can be opened in turn.
 * Activities are built with Robolectric. Await.until and idle() drive the main looper, including
 * the 7 s steps the tests use to let a poll run, until the expected views, toasts or stored
 * records appear.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravelor.R;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Tab 4 and the chat between Anna and Ben, each signed in in turn. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Ids and usernames of the two users. The names carry System.nanoTime(), so each test gets new
     * accounts with no matches or messages from earlier runs.
     */
    private String anna;
    private String ben;
    private String annaName;
    private String benName;

    @Before
    public void users() throws Exception {
        // Both users get the same password, which as() relies on to log in by name alone.
        benName = "ben" + System.nanoTime();
        ben = Backend.signUp(benName, "geheim12!", (User) new User().set("email", "ben@example.com")).getId();
        annaName = "anna" + System.nanoTime();
        anna = Backend.signUp(annaName, "geheim12!", (User) new User().set("email", "anna@example.com")).getId();
    }

    /**
     * Works only for users made in users(), since it reuses their shared password.
     */
    private void as(String name) throws Exception {
        Backend.login(name, "geheim12!");
    }

    private GenericJson article(String user) throws Exception {
        // Saves an article owned by the given user with a unique name, fixed category, condition
        // and shipping values, a value range of 10 to 20, one placeholder image id and one
        // thumbnail under key "0". The saved object is returned with its "_id", which messages use
        // to refer to it.
        return Backend.save("UserItems", new GenericJson().set("userId", user).set("itemName", "Artikel " + System.nanoTime()).set("itemCategory", 1)
                .set("lowerValue", 10).set("higherValue", 20).set("conditionValue", 1).set("permittedShipping", 1).set("itemImages", Arrays.asList("none"))
                .set("itemThumbnailLink", Collections.singletonMap("0", "file:///none.jpg")));
    }

    /** A match of Anna and Ben over these articles, the first its own, and its messages. */
    private String match(List<GenericJson> items, GenericJson... messages) throws Exception {
        // The users and usernames lists run in parallel, anna first. Items holds the whole saved
        // article objects, while messages name articles only by "_id".
        String id = (String) Backend.save("Matches", new GenericJson().set("users", Arrays.asList(anna, ben))
                .set("usernames", Arrays.asList(annaName, benName)).set("items", items)).get("_id");
        // Each message gets this match's id here, so callers build messages without one.
        for (GenericJson message : messages) {
            Backend.save("Messages", message.set("matchId", id));
        }
        return id;
    }

    private String match() throws Exception {
        // The default match has one article from each user and no messages.
        return match(Arrays.asList(article(anna), article(ben)));
    }

    private List<GenericJson> messages(String matchId) {
        // Reads messages straight from the backend, independent of any activity, so tests can
        // compare stored state with the bubbles that are shown.
        return Backend.find("Messages", new Query().equals("matchId", matchId));
    }

    /**
     * Advances the main looper clock and runs every task due within that time; idle(0) runs only
     * what is already due.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The chat with the partner, once its overlay is gone. */
    private ActivityController<ChatActivity> chat(String matchId, String partner, String partnerName) throws Exception {
        return chat(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("MATCH_ID", matchId).putExtra("USER_ID", partner).putExtra("USERNAME", partnerName));
    }

    /**
     * setup() takes the activity through create, start and resume. It returns only once the root
     * layout holds exactly two children, the settled state every button or bubble check below
     * assumes.
     */
    private ActivityController<ChatActivity> chat(Intent intent) throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ViewGroup root = chat.get().findViewById(R.id.activity_chat);
        Await.until(() -> root.getChildCount() == 2);
        return chat;
    }

    /**
     * Only TextView children are collected, so image bubbles and other views are skipped. The
     * list's toString form lets callers run contains on it or compare it whole, as with "[Hallo]".
     */
    private String texts(Activity activity) {
        List<String> out = new ArrayList<>();
        ViewGroup content = activity.findViewById(R.id.chat_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                out.add(((TextView) content.getChildAt(i)).getText().toString());
            }
        }
        return out.toString();
    }

    /**
     * A hidden button reads as an empty string, so an assertion on a label also proves the button
     * is shown.
     */
    private String button(Activity activity, int id) {
        TextView button = activity.findViewById(id);
        return button.getVisibility() == View.VISIBLE ? button.getText().toString() : "";
    }

    /**
     * The "startPage" extra opens page 4. The wait ends once the match list exists and its
     * load-more progress bar is GONE.
     */
    private MainActivity tab4() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", 4)).setup().get();
        Await.until(() -> main.findViewById(R.id.match_list) != null && main.findViewById(R.id.progressBarLoadMoreMatches).getVisibility() == View.GONE);
        return main;
    }

    @Test
    public void tab4ShowsItsSectionsLoadsMoreAndKeepsOneSectionShown() throws Exception {
        // Four matches in all, the last with an offer message of state 1 sent by anna. Only three
        // fit the first page, so the fourth appears after load more. In anna's list, that state-1
        // offer shows as ben's rejection text.
        for (int i = 0; i < 3; i++) {
            match();
        }
        List<GenericJson> items = Arrays.asList(article(anna), article(ben));
        match(items, new GenericJson().set("userId", anna).set("items", Arrays.asList(items.get(0).get("_id"))).set("offerState", 1));
        MainActivity main = tab4();
        ListView matches = main.findViewById(R.id.match_list);
        assertEquals(3, matches.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noOfferInfo).getVisibility());

        main.findViewById(R.id.loadMoreMatches).performClick();
        Await.until(() -> matches.getAdapter().getCount() == 4);
        List<String> lastMessages = new ArrayList<>();
        for (int i = 0; i < matches.getChildCount(); i++) {
            lastMessages.add(((TextView) matches.getChildAt(i).findViewById(R.id.match_last_message)).getText().toString());
        }
        assertTrue(lastMessages.toString(), lastMessages.contains(benName + " hat dein Tauschangebot abgelehnt."));

        ((CheckBox) main.findViewById(R.id.hideMatches)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.hideOffers)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.hideLikedArticles)).setChecked(false);
        // Unchecking all three boxes is refused for the last one. It stays checked and its section
        // stays visible, and a toast names the limit, so one section is always shown.
        assertEquals(View.GONE, main.findViewById(R.id.match_things).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.offer_things).getVisibility());
        assertTrue(((CheckBox) main.findViewById(R.id.hideLikedArticles)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.liked_things).getVisibility());
        assertEquals(main.getString(R.string.error_checked_boxes_limits), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTextReachesThePartnerWithinOnePollAndAnEmptyOneIsNotSent() throws Exception {
        String matchId = match();
        as(benName);
        ChatActivity benChat = chat(matchId, anna, annaName).get();
        as(annaName);
        ActivityController<ChatActivity> annaChat = chat(matchId, ben, benName);

        // An empty send only shows a toast. The stored count of 1 further down proves nothing was
        // saved for it.
        annaChat.get().findViewById(R.id.chat_send).performClick();
        assertEquals("Du kannst keine leeren Nachrichten senden!", ShadowToast.getTextOfLatestToast());
        ((TextView) annaChat.get().findViewById(R.id.chat_message)).setText("Hallo Ben");
        annaChat.get().findViewById(R.id.chat_send).performClick();
        Await.until(() -> texts(annaChat.get()).contains("Hallo Ben"));
        assertEquals(1, messages(matchId).size());
        // Anna's chat is destroyed before switching to ben, so the text can reach ben's chat only
        // through its own poll.
        annaChat.pause().stop().destroy();

        as(benName);
        // Seven seconds of looper time let ben's open chat run a poll that fetches the new
        // message.
        idle(7);
        Await.until(() -> texts(benChat).contains("Hallo Ben"));
    }

    @Test
    public void aSwapOfferWithMoneyIsAcceptedAndAnOpenOfferWithdrawnIsGoneForBoth() throws Exception {
        GenericJson annasOther = article(anna);
        // Anna picks her second article (row 1 of my_items) and ben's only one (row 0 of
        // others_items), then sets 5 on the money seek bar. The stored offer holds those two
        // articles, priceOffer 5 and ben as cashSender.
        String matchId = match(Arrays.asList(article(anna), annasOther, article(ben)));
        ActivityController<ChatActivity> annaChat = chat(matchId, ben, benName);
        annaChat.get().findViewById(R.id.button_one).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        ((ViewGroup) offer.findViewById(R.id.my_items)).getChildAt(1).performClick();
        ((ViewGroup) offer.findViewById(R.id.others_items)).getChildAt(0).performClick();
        offer.findViewById(R.id.trade_offer_extra_money).performClick();
        Dialog money = ShadowDialog.getLatestDialog();
        ((SeekBar) money.findViewById(R.id.moneySeekBar)).setProgress(5);
        money.findViewById(R.id.trade_extra_money_submit).performClick();
        offer.findViewById(R.id.trade_offer_submit).performClick();
        Await.until(() -> messages(matchId).size() == 1);
        GenericJson sent = messages(matchId).get(0);
        assertEquals(2, ((List) sent.get("items")).size());
        assertEquals(5, ((Number) sent.get("priceOffer")).intValue());
        assertEquals(ben, sent.get("cashSender"));
        // Once her offer is stored, anna's second button reads as cancel.
        assertEquals(annaChat.get().getString(R.string.match_button_cancel_offer), button(annaChat.get(), R.id.button_two));
        annaChat.pause().stop().destroy();

        as(benName);
        ChatActivity benChat = chat(matchId, anna, annaName).get();
        assertEquals(benChat.getString(R.string.match_button_accept_offer), button(benChat, R.id.button_one));
        // Accepting sets offerState to 2 on the stored offer, and ben's first button then offers
        // the trade.
        benChat.findViewById(R.id.button_one).performClick();
        Await.until(() -> ((Number) messages(matchId).get(0).get("offerState")).intValue() == 2);
        assertEquals(benChat.getString(R.string.match_button_trade), button(benChat, R.id.button_one));

        as(annaName);
        // A second match with an open offer (state 0) from anna over annasOther, the same article
        // offered in the first match.
        String other = match(Arrays.asList(article(anna), annasOther, article(ben)),
                new GenericJson().set("userId", anna).set("items", Arrays.asList(annasOther.get("_id"))).set("offerState", 0));
        ChatActivity withdrawing = chat(other, ben, benName).get();
        withdrawing.findViewById(R.id.button_two).performClick();
        // Withdrawing deletes the offer message from the backend, and the chat shows a local
        // notice in its place.
        Await.until(() -> messages(other).isEmpty());
        assertTrue(texts(withdrawing).contains("Du hast dein Tauschangebot zurückgezogen."));
    }

    /** A direct trade of two articles, without an offer: the chat opens again after it. */
    @Test
    public void bothConfirmTheTradeAndAnnaRatesBen() throws Exception {
        String matchId = match();
        ChatActivity annaChat = chat(matchId, ben, benName).get();
        // With no offer, anna's first button starts the trade directly. Her state text waits for
        // ben until he confirms in his own chat, and then his first button turns into rating.
        annaChat.findViewById(R.id.button_one).performClick();
        Await.until(() -> button(annaChat, R.id.chat_trade_text_state).equals("Warten auf " + benName + "'s Antwort"));
        as(benName);
        ChatActivity benChat = chat(matchId, anna, annaName).get();
        benChat.findViewById(R.id.button_one).performClick();
        Await.until(() -> button(benChat, R.id.button_one).equals(benChat.getString(R.string.match_button_rate_finished_trade)));

        as(annaName);
        // Anna's reopened chat shows the rating button. Submitting 4 stars stores a rating with
        // ben as userId and anna as senderId.
        ChatActivity reopened = chat(matchId, ben, benName).get();
        reopened.findViewById(R.id.button_one).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        ((TextView) rating.findViewById(R.id.rating_message)).setText("Alles bestens");
        rating.findViewById(R.id.rating_submit).performClick();
        // An empty list is turned into null because Await.until keeps waiting only on null or
        // FALSE. An empty list would otherwise end the wait at once.
        List<GenericJson> ratings = Await.until(() -> {
            List<GenericJson> found = Backend.find("MatchRatings", new Query().equals("userId", ben));
            return found.isEmpty() ? null : found;
        });
        assertEquals(4, ((Number) ratings.get(0).get("ratingValue")).intValue());
        assertEquals("Alles bestens", ratings.get(0).get("comment"));
        assertEquals(anna, ratings.get(0).get("senderId"));
        assertEquals("Danke, dass du " + benName + " bewertet hast!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLocationIsSentAsAMapBubble() throws Exception {
        // The permission is granted before the chat is built so its location request is allowed.
        // The simulated fix at 52.52, 13.40 is then delivered by idle(0).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        String matchId = match();
        ChatActivity annaChat = chat(matchId, ben, benName).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) annaChat.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);

        annaChat.findViewById(R.id.chat_offers).performClick();
        // _geoloc is stored longitude first, so index 0 holds 13.40 and index 1 holds 52.52.
        List sent = Await.until(() -> messages(matchId).isEmpty() ? null : (List) messages(matchId).get(0).get("_geoloc"));
        assertEquals(13.40, ((Number) sent.get(0)).doubleValue(), 1e-9);
        assertEquals(52.52, ((Number) sent.get(1)).doubleValue(), 1e-9);
        ViewGroup content = annaChat.findViewById(R.id.chat_content);
        Await.until(() -> content.getChildCount() == 1);
        // The bubble may be an ImageView itself or a layout whose first child is one.
        assertTrue(content.getChildAt(0) instanceof ImageView || ((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void theChatOpensFromTab4WithBothSidesAndItsMenuEndsTheMatch() throws Exception {
        String matchId = match(Arrays.asList(article(anna), article(ben)), new GenericJson().set("userId", ben).set("message", "Hallo"));
        MainActivity main = tab4();
        ListView matches = main.findViewById(R.id.match_list);
        // Robolectric records the chat's start intent instead of launching it. chat(Intent) builds
        // the activity from that intent, so its extras come from the list row.
        matches.performItemClick(matches.getChildAt(0), 0, 0);
        ActivityController<ChatActivity> chat = chat(shadowOf(main).getNextStartedActivity());
        assertEquals(benName, chat.get().getSupportActionBar().getTitle());
        assertEquals(3, ((ViewGroup) chat.get().findViewById(R.id.article_pictures)).getChildCount());
        assertEquals("[Hallo]", texts(chat.get()));
        // With only a text message and no offer, the first button offers the trade.
        assertEquals(chat.get().getString(R.string.match_button_trade), button(chat.get(), R.id.button_one));

        shadowOf(chat.get()).clickMenuItem(R.id.action_show_profile);
        Intent profile = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(AmbassadorAndForeignProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ben, profile.getStringExtra("foreignProfileUserId"));
        shadowOf(chat.get()).clickMenuItem(R.id.action_show_offer);
        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ListView) summary.findViewById(R.id.my_items)).getAdapter().getCount());
        assertEquals(1, ((ListView) summary.findViewById(R.id.others_items)).getAdapter().getCount());
        summary.dismiss();

        // Deleting starts DeleteMatchQueryActivity for a result. The test builds that activity
        // from the recorded intent and submits it, then feeds RESULT_OK back to the chat, which
        // must finish. Tab 4, built earlier and not reloaded here, then shows an empty list and
        // the no-match info.
        shadowOf(chat.get()).clickMenuItem(R.id.action_delete_match);
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(chat.get()).getNextStartedActivityForResult();
        assertEquals(9954, ask.requestCode);
        DeleteMatchQueryActivity query = Robolectric.buildActivity(DeleteMatchQueryActivity.class, ask.intent).setup().get();
        query.findViewById(R.id.delete_match_submit).performClick();
        Await.until(query::isFinishing);
        assertTrue(Backend.find("Matches", new Query().equals("_id", matchId)).isEmpty());
        shadowOf(chat.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(chat.get().isFinishing());
        assertEquals(0, matches.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noMatchInfo).getVisibility());
    }

    @Test
    public void aNewMessageMovesItsMatchToTheTopOfTab4WithTheNewBadge() throws Exception {
        String older = match();
        Thread.sleep(5); // the list orders by save time, in ms
        match();
        MainActivity main = tab4();
        ListView matches = main.findViewById(R.id.match_list);
        // Before the new message arrives, the older match is the second row.
        String olderTitle = ((TextView) matches.getChildAt(1).findViewById(R.id.match_name)).getText().toString();

        as(benName);
        // Ben's message is saved straight to the backend, so anna's tab 4 only learns of it
        // through a poll during idle(7). That poll must move the match to row 0 with the new badge
        // and leave the other row without it.
        Backend.save("Messages", new GenericJson().set("matchId", older).set("userId", ben).set("message", "Noch da?"));
        as(annaName);
        idle(7);
        Await.until(() -> ((TextView) matches.getChildAt(0).findViewById(R.id.match_last_message)).getText().toString().equals("Noch da?"));
        assertEquals(olderTitle, ((TextView) matches.getChildAt(0).findViewById(R.id.match_name)).getText().toString());
        assertEquals(View.VISIBLE, matches.getChildAt(0).findViewById(R.id.symbolNewMatch).getVisibility());
        assertFalse(matches.getChildAt(1).findViewById(R.id.symbolNewMatch).getVisibility() == View.VISIBLE);
    }

    /** Ben counters Anna's price offer with his own. */
    @Test
    public void aSentBuyOfferIsShownOnceAcrossPolls() throws Exception {
        List<GenericJson> items = Arrays.asList(article(anna), article(ben));
        String matchId = match(items, new GenericJson().set("userId", anna).set("items", Arrays.asList(items.get(1).get("_id")))
                .set("priceOffer", 20).set("offerState", 0));
        as(benName);
        ChatActivity benChat = chat(matchId, anna, annaName).get();
        // Ben's second button opens the buy dialog. Choosing its first image and a price of 30
        // adds his counter offer as a second message and a second bubble.
        benChat.findViewById(R.id.button_two).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        ((ViewGroup) buy.findViewById(R.id.buy_offer_img)).getChildAt(0).performClick();
        ((TextView) buy.findViewById(R.id.buy_offer_price)).setText("30");
        buy.findViewById(R.id.buy_offer_submit).performClick();
        ViewGroup content = benChat.findViewById(R.id.chat_content);
        Await.until(() -> content.getChildCount() == 2);

        // Two poll rounds, each 7 s of looper time, then a real 300 ms pause for the worker thread
        // and an idle to deliver its result. The stored count and the bubble count must both stay
        // at 2, so a poll must not add again an offer that is already shown.
        for (int poll = 0; poll < 2; poll++) {
            idle(7);
            Thread.sleep(300);
            idle(0);
        }
        assertEquals(2, messages(matchId).size());
        assertEquals(2, content.getChildCount());
    }

    /**
     * Saves a plain text from ben directly in the backend, so it reaches anna's chat only by
     * polling.
     */
    private void write(String matchId, String text) throws Exception {
        Backend.save("Messages", new GenericJson().set("matchId", matchId).set("userId", ben).set("message", text));
    }

    /** Ben's texts reach Anna's chat while her offer is open, after a failed poll and after she comes back to it. */
    @Test
    public void thePartnersTextsKeepArrivingWhileAnOfferIsOpenAfterAFailedPollAndAfterComingBack() throws Exception {
        List<GenericJson> items = Arrays.asList(article(anna), article(anna), article(ben));
        // Anna's open offer, her first article for ben's, is the first bubble before any text
        // arrives.
        String matchId = match(items, new GenericJson().set("userId", anna)
                .set("items", Arrays.asList(items.get(0).get("_id"), items.get(2).get("_id"))).set("offerState", 0));
        ActivityController<ChatActivity> annaChat = chat(matchId, ben, benName);
        write(matchId, "Hallo Anna");
        idle(7);
        Await.until(() -> texts(annaChat.get()).contains("Hallo Anna"));

        // A poll fails: a stored message can't be read
        String unreadable = (String) Backend.save("Messages", new GenericJson().set("matchId", matchId).set("userId", ben).set("offerState", "offen")).get("_id");
        // A string offerState makes the next poll fail with the error toast.
        idle(7);
        Await.until(() -> "Fehler beim Laden von Nachrichten.".equals(ShadowToast.getTextOfLatestToast()));
        // Once the bad record is deleted, the chat must still be polling and deliver the next
        // text.
        Backend.delete("Messages", unreadable);
        write(matchId, "Bist du da?");
        idle(7);
        Await.until(() -> texts(annaChat.get()).contains("Bist du da?"));

        // A full stop and restart of the activity must leave polling running without showing
        // earlier messages again.
        annaChat.pause().stop().restart().start().resume();
        write(matchId, "Noch da?");
        idle(7);
        Await.until(() -> texts(annaChat.get()).contains("Noch da?"));
        // her open offer and the three texts, each once
        assertEquals(4, ((ViewGroup) annaChat.get().findViewById(R.id.chat_content)).getChildCount());
    }

    /** A new offer after a withdrawn one with money carries no money of its own. */
    @Test
    public void aNewOfferAfterAWithdrawnOneWithMoneyHasNoMoney() throws Exception {
        String matchId = match(Arrays.asList(article(anna), article(anna), article(ben)));
        ChatActivity annaChat = chat(matchId, ben, benName).get();
        // Two rounds. The first offer carries 5 of money and is withdrawn at once, which deletes
        // it. The second uses the same articles without money and must be stored with neither
        // priceOffer nor cashSender.
        for (int offer = 0; offer < 2; offer++) {
            annaChat.findViewById(R.id.button_one).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((ViewGroup) dialog.findViewById(R.id.my_items)).getChildAt(0).performClick();
            ((ViewGroup) dialog.findViewById(R.id.others_items)).getChildAt(0).performClick();
            if (offer == 0) {
                dialog.findViewById(R.id.trade_offer_extra_money).performClick();
                Dialog money = ShadowDialog.getLatestDialog();
                ((SeekBar) money.findViewById(R.id.moneySeekBar)).setProgress(5);
                money.findViewById(R.id.trade_extra_money_submit).performClick();
            }
            dialog.findViewById(R.id.trade_offer_submit).performClick();
            Await.until(() -> messages(matchId).size() == 1);
            if (offer == 0) {
                assertEquals(5, ((Number) messages(matchId).get(0).get("priceOffer")).intValue());
                annaChat.findViewById(R.id.button_two).performClick();
                Await.until(() -> messages(matchId).isEmpty());
            }
        }
        assertNull(messages(matchId).get(0).get("priceOffer"));
        assertNull(messages(matchId).get(0).get("cashSender"));
    }

    /** Both confirmed a trade whose last message is Anna's accepted buy offer for Ben's article. */
    @Test
    public void aTradeEndedByABuyOfferShowsTheFinishedTradeButtons() throws Exception {
        List<GenericJson> items = Arrays.asList(article(anna), article(ben));
        String matchId = match(items, new GenericJson().set("userId", anna).set("items", Arrays.asList(items.get(1).get("_id")))
                .set("priceOffer", 20).set("offerState", 2));
        // The match is read back and saved again with both users in acceptedUsers, so the trade
        // counts as confirmed by both before the chat opens.
        Backend.save("Matches", Backend.find("Matches", new Query().equals("_id", matchId)).get(0).set("acceptedUsers", Arrays.asList(anna, ben)));
        ChatActivity annaChat = chat(matchId, ben, benName).get();

        // When the last message is an accepted price offer (state 2) for ben's article, anna sees
        // the rating button first and the mail_item label second.
        assertEquals(annaChat.getString(R.string.match_button_rate_finished_trade), button(annaChat, R.id.button_one));
        assertEquals(annaChat.getString(R.string.mail_item), button(annaChat, R.id.button_two));
    }

    /** Ben's price offer without a state arrives by poll and is open to accept. */
    @Test
    public void aPriceOfferWithoutAStateCanBeAccepted() throws Exception {
        List<GenericJson> items = Arrays.asList(article(anna), article(ben));
        String matchId = match(items);
        ChatActivity annaChat = chat(matchId, ben, benName).get();
        // Saved by ben with priceOffer 15 and no offerState key. It reaches anna's already open
        // chat only through a poll.
        Backend.save("Messages", new GenericJson().set("matchId", matchId).set("userId", ben)
                .set("items", Arrays.asList(items.get(0).get("_id"))).set("priceOffer", 15));
        idle(7);
        Await.until(() -> button(annaChat, R.id.button_one).equals(annaChat.getString(R.string.match_button_accept_offer)));
    }

    /** A match row whose article name wraps keeps its whole height in tab 4 (text wraps with native graphics). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWrappedArticleNameKeepsItsRowWhole() throws Exception {
        // The article is renamed to a long name and saved again, so the match holds the renamed
        // copy.
        GenericJson chair = Backend.save("UserItems", article(ben).set("itemName", "Alter Holzstuhl aus massiver Eiche mit geflochtener Sitzfläche"));
        match(Arrays.asList(article(anna), chair));
        MainActivity main = tab4();
        ListView matches = main.findViewById(R.id.match_list);
        View row = matches.getChildAt(0);
        // The name must really wrap, or the height check proves nothing. The list's layout height
        // must then equal the measured height of its one tall row.
        assertTrue(((TextView) row.findViewById(R.id.match_name)).getLineCount() > 1);
        assertEquals(row.getHeight(), matches.getLayoutParams().height);
    }
}
