/*
 * Robolectric tests of the article details screen, run against a backend whose records persist
 * between tests. Each test has B list an article and then has A sign up, so A is the active user,
 * and then opens the stored article with the extras for the situation being tested: plain viewing,
 * editable by the owner, or from the match game. Questions, answers, likes and offers are sent
 * through the screen and checked in the backend's stored records. A test switches sides by logging
 * in as the other user and opening a fresh screen with open().
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.utils.CategoryList;
import com.dravelor.utils.prefs.TestUserPrefs;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailsActivityTest {

    /**
     * Id and username of the seller B, saved so later steps can log in as B or check ids against
     * B.
     */
    private String bId;
    private String bName;
    private String itemId;

    /** The active user lists an article with the given number of photos. */
    private String listArticle(String name, int photos) throws Exception {
        Item item = new Item();
        item.setItemName(name);
        item.setDetails("Rot, 28 Zoll");
        item.setItemCategory(3);
        item.setConditionValue(3);
        item.setLowerValue(50);
        item.setHigherValue(80);
        item.setHashTags(Arrays.asList("rad", "sport"));
        item.setPermittedShipping(1);
        // Longitude comes first, the same order MarketplaceTest uses with {LNG, LAT}.
        item.setLocation(new double[]{13.4, 52.5});
        Bitmap[] bitmaps = new Bitmap[3];
        for (int i = 0; i < photos; i++) {
            bitmaps[i] = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
        AtomicReference<Item> saved = new AtomicReference<>();
        // The upload reports the saved item through the callback, and the test waits until one
        // arrives before returning its id.
        KinveyService.getInstance().uploadItemImages(item, bitmaps, saved::set);
        return Await.until(saved::get).getId();
    }

    /** B lists an article with two photos, then A signs up. */
    private void bListsThenASignsUp() throws Exception {
        // The nanoTime suffix keeps usernames unique, because the backend keeps accounts from
        // earlier tests.
        bName = "ben" + System.nanoTime();
        bId = Backend.signUp(bName, "geheim12!", new User()).getId();
        itemId = listArticle("Fahrrad", 2);
        // This second sign-up leaves A as the active user, which is what the tests that follow
        // take for granted.
        Backend.signUp("anna" + System.nanoTime(), "geheim12!", new User());
    }

    /** The article as stored now, opened with the given extras. */
    private ItemDetailsActivity open(Intent extras) throws Exception {
        // The article is read back from the backend on every call, so a reopened screen shows the
        // questions and answers stored so far.
        Item item = Backend.parse(Backend.find("UserItems", new Query().equals("_id", itemId)).get(0), Item.class);
        ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, extras.putExtra("USERITEM", item)).setup().get();
        // Running the main looper lets the work the activity posted during setup finish before the
        // test looks at views.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<Map> storedQuestions() {
        // An article that has never had a question has no questions field, and this returns an
        // empty list in that case.
        List<Map> questions = (List<Map>) Backend.find("UserItems", new Query().equals("_id", itemId)).get(0).get("questions");
        return questions == null ? Collections.emptyList() : questions;
    }

    private void ask(ItemDetailsActivity details, String question) throws Exception {
        int before = storedQuestions().size();
        ((EditText) details.findViewById(R.id.item_details_ask_question_text_field)).setText(question);
        details.findViewById(R.id.item_details_ask_question_send).performClick();
        // The wait ends only when the question is stored and the send control is visible again, so
        // the next ask starts after the screen has finished the previous one.
        Await.until(() -> storedQuestions().size() > before && details.findViewById(R.id.item_details_ask_question_send).getVisibility() == View.VISIBLE);
    }

    private View row(ItemDetailsActivity details, int position) {
        RecyclerView list = details.findViewById(R.id.item_details_questions_list);
        // Without a real layout pass the RecyclerView has no child views; measuring and laying it
        // out in a 1000 by 5000 area creates a view for every row of these short lists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // The list is never scrolled, so child index and adapter position coincide.
        return list.getChildAt(position);
    }

    @Test
    public void aSeesTheArticleOfB() throws Exception {
        bListsThenASignsUp();
        ItemDetailsActivity details = open(new Intent());

        assertEquals("Fahrrad", text(details.getWindow().getDecorView(), R.id.item_details_title));
        assertEquals("Rot, 28 Zoll", text(details.getWindow().getDecorView(), R.id.item_details_description));
        assertEquals(CategoryList.getCategory(3).getTitle(), text(details.getWindow().getDecorView(), R.id.item_details_category));
        // The text for condition value 3 set in listArticle.
        assertEquals("Gut", text(details.getWindow().getDecorView(), R.id.item_details_conditionString));
        // Built from the lower value 50 and higher value 80 set in listArticle.
        assertEquals("50€ - 80€", text(details.getWindow().getDecorView(), R.id.item_detail_priceTextView));
        assertEquals("Versand möglich", text(details.getWindow().getDecorView(), R.id.item_details_shipment));
        assertEquals(View.VISIBLE, details.findViewById(R.id.item_details_hashtags).getVisibility());
        // Two pages because bListsThenASignsUp lists the article with two photos.
        assertEquals(2, ((ViewPager) details.findViewById(R.id.item_details_image)).getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.item_details_pageIndicatorView).getVisibility());
    }

    @Test
    public void aAsksBAnswersAndEditsAThenDeletesHerOtherQuestion() throws Exception {
        bListsThenASignsUp();
        ItemDetailsActivity details = open(new Intent());
        // Sending with an empty field must stop on the field error before anything is stored.
        details.findViewById(R.id.item_details_ask_question_send).performClick();
        assertEquals("Bitte keine leere Frage eingeben.", ((EditText) details.findViewById(R.id.item_details_ask_question_text_field)).getError().toString());

        ask(details, "Noch da?");
        ask(details, "Wie alt?");
        // The newest question comes first both on screen and in storage, so after asking "Noch
        // da?" and then "Wie alt?", row 0 and stored index 0 are the second question.
        assertEquals("Wie alt?", text(row(details, 0), R.id.question_item_text));
        assertEquals("Wie alt?", storedQuestions().get(0).get("text"));

        // B answers "Noch da?" on the own article, then edits the answer
        String aName = (String) KinveyService.kinveyClient.getActiveUser().get("username");
        Backend.login(bName, "geheim12!");
        details = open(new Intent().putExtra("editable", true));
        // Row 1 is the older question "Noch da?", the one B answers.
        View question = row(details, 1);
        for (String answer : new String[]{"Ja", "Ja, noch da"}) {
            ((EditText) question.findViewById(R.id.question_item_new_answer_text)).setText(answer);
            question.findViewById(R.id.question_item_new_answer_send).performClick();
            Await.until(() -> answer.equals(storedQuestions().get(1).get("answer")));
            // After each answer is sent, the edit control reopens the answer box, so the second
            // round replaces "Ja" with "Ja, noch da".
            question.findViewById(R.id.question_item_edit_answer).performClick();
        }

        Backend.login(aName, "geheim12!");
        details = open(new Intent());
        assertEquals("Ja, noch da", text(row(details, 1), R.id.question_item_answer_text));
        // Row 0 is A's newer question; after this tap the stored list is expected to shrink to the
        // older one.
        row(details, 0).findViewById(R.id.question_item_edit_question).performClick();
        Await.until(() -> storedQuestions().size() == 1);
        assertEquals("Noch da?", storedQuestions().get(0).get("text"));
    }

    @Test
    public void likeFillsTheHeartAndIsStoredUnlikeEmptiesIt() throws Exception {
        bListsThenASignsUp();
        ItemDetailsActivity details = open(new Intent());
        View heart = details.findViewById(R.id.makeLike);
        // Arguments for the backend endpoint, asking only for the liked items, which is what the
        // heart changes.
        GenericJson liked = new GenericJson().set("types", Collections.singletonMap("likedItems", true));

        heart.performClick();
        // The heart icon changes at once on the tap, while the stored like is written later and
        // has to be waited for.
        assertEquals(R.drawable.ic_heart_filled, shadowOf(((android.widget.ImageView) heart).getDrawable()).getCreatedFromResId());
        Await.until(() -> !((List) call(liked).get("likedItems")).isEmpty());

        heart.performClick();
        assertEquals(R.drawable.ic_heart_not_filled, shadowOf(((android.widget.ImageView) heart).getDrawable()).getCreatedFromResId());
        Await.until(() -> ((List) call(liked).get("likedItems")).isEmpty());
    }

    /**
     * Wraps the endpoint's checked exception so the call can be used inside the Await.until
     * lambdas.
     */
    private static GenericJson call(GenericJson args) {
        try {
            return (GenericJson) Backend.endpoint("getDealsListObjects", args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void anOfferOfTwoArticlesAndTenEuroRequestedMakesAMatch() throws Exception {
        bListsThenASignsUp();
        // These are A's own articles, since A is the active user after bListsThenASignsUp; they
        // fill the list the offer dialog shows.
        String own1 = listArticle("Buch", 1);
        String own2 = listArticle("Lampe", 1);
        ItemDetailsActivity details = open(new Intent());

        details.findViewById(R.id.makeOffer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout mine = dialog.findViewById(R.id.my_offer_item_list);
        // The dialog loads A's articles in the background, so the test waits until both are
        // listed.
        Await.until(() -> mine.getChildCount() == 2);
        mine.getChildAt(0).performClick();
        mine.getChildAt(1).performClick();
        dialog.findViewById(R.id.make_offer_add_money).performClick();
        ((SeekBar) dialog.findViewById(R.id.moneySeekBar)).setProgress(10);
        dialog.findViewById(R.id.trade_extra_money_submit).performClick();
        assertEquals("Du forderst dazu 10 €", ((TextView) dialog.findViewById(R.id.amount_of_money_user)).getText().toString());
        dialog.findViewById(R.id.make_offer_submit).performClick();

        Await.until(() -> "Bereits in deinen Deals".equals(text(details.getWindow().getDecorView(), R.id.makeOffer)));
        // The latest message is taken to be the last one the query returns.
        GenericJson message = Backend.find("Messages", new Query()).get(Backend.find("Messages", new Query()).size() - 1);
        // A requests the money, so B is recorded as the one paying it.
        assertEquals(bId, message.get("cashSender"));
        assertEquals(10, ((Number) message.get("priceOffer")).intValue());
        // The offer holds both of A's articles as well as B's article.
        assertTrue(((List) message.get("items")).containsAll(Arrays.asList(own1, own2, itemId)));
        List users = (List) Backend.find("Matches", new Query().equals("_id", message.get("matchId"))).get(0).get("users");
        assertTrue(users.contains(bId) && users.size() == 2);
    }

    @Test
    public void withNoOwnArticlesTheOfferDialogPromptsAnUpload() throws Exception {
        bListsThenASignsUp();
        ItemDetailsActivity details = open(new Intent());

        details.findViewById(R.id.makeOffer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A has no articles, so the dialog shows the upload prompt once it has finished loading
        // the empty list.
        Await.until(() -> dialog.findViewById(R.id.make_offer_upload_item).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.make_offer_upload_item).performClick();
        assertEquals(NewItemActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromTheGameLikeAndDislikeAnswer9952And9953() throws Exception {
        bListsThenASignsUp();
        // Each pair is a button and the result code the game screen is expected to finish with;
        // every round opens a new screen because the previous one has finished.
        for (int[] button : new int[][]{{R.id.item_details_like, 9952}, {R.id.item_details_dislike, 9953}}) {
            ItemDetailsActivity details = open(new Intent().putExtra("MATCHGAME", true));
            details.findViewById(button[0]).performClick();
            assertTrue(details.isFinishing());
            assertEquals(button[1], shadowOf(details).getResultCode());
        }
    }

    @Test
    public void theAvatarOpensTheProfileOfB() throws Exception {
        bListsThenASignsUp();
        ItemDetailsActivity details = open(new Intent());

        details.findViewById(R.id.toolbar_profile).performClick();
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(AmbassadorAndForeignProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bId, profile.getStringExtra("foreignProfileUserId"));
    }

    @Test
    public void aGuestAskingOrOfferingIsSentToTheIntroduction() throws Exception {
        bListsThenASignsUp();
        // Together with the guest flag below, this puts the screen in guest mode before it is
        // opened.
        Backend.login(null, null);
        new TestUserPrefs(RuntimeEnvironment.getApplication()).setTest(true);
        ItemDetailsActivity details = open(new Intent());

        assertEquals(View.GONE, details.findViewById(R.id.item_details_ask_question_layout).getVisibility());
        assertTrue(text(details.getWindow().getDecorView(), R.id.item_details_answers_error_text).startsWith("Registriere dich"));
        details.findViewById(R.id.makeOffer).performClick();
        assertEquals(IntroductionActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOwnerEditsTheArticleAndPutsAHighlightOnIt() throws Exception {
        bListsThenASignsUp();
        Backend.login(bName, "geheim12!");
        // The owner's screen, editable and opened from the game, which the owner menu actions
        // below use.
        ItemDetailsActivity details = open(new Intent().putExtra("editable", true).putExtra("MATCHGAME", true));

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_item));
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(NewItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(itemId, ((Map) edit.getSerializableExtra("USERITEM")).get("_id"));
        Item edited = new Item((Map) edit.getSerializableExtra("USERITEM"));
        edited.setItemName("Rennrad");
        // Result code 954 with the edited article makes the screen finish and start itself again
        // with the new name.
        shadowOf(details).receiveResult(edit, 954, new Intent().putExtra("createdUserItem", edited));
        assertTrue(details.isFinishing());
        assertEquals("Rennrad", ((Map) shadowOf(details).getNextStartedActivity().getSerializableExtra("USERITEM")).get("itemName"));

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_highlight_item));
        ShadowActivity.IntentForResult highlight = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SelectBoughtHighlightActivity.class.getName(), highlight.intent.getComponent().getClassName());
        assertEquals(itemId, highlight.intent.getStringExtra("itemId"));
        // Result code 1341 carries the bought highlight, which the test expects to be copied onto
        // the presenter's item.
        shadowOf(details).receiveResult(highlight.intent, 1341, new Intent().putExtra("highlightContent", new java.util.HashMap<>(Collections.singletonMap("location", "mp"))));
        assertEquals("mp", details.presenter.item.getHighlightContent().get("location"));
    }

    @Test
    public void aQuestionWithoutUserIdShowsItsAuthorsName() throws Exception {
        bListsThenASignsUp();
        // The question has no userId, only a username, so the row must show that name as its
        // author.
        Map<String, Object> question = new java.util.LinkedHashMap<>();
        question.put("_id", "q1");
        question.put("text", "Tauschst du auch?");
        question.put("username", "Gast");
        Backend.save("UserItems", Backend.find("UserItems", new Query().equals("_id", itemId)).get(0).set("questions", Collections.singletonList(question)));
        ItemDetailsActivity details = open(new Intent());

        assertEquals("Gast", text(row(details, 0), R.id.question_item_author));
        assertEquals("Tauschst du auch?", text(row(details, 0), R.id.question_item_text));
    }
}
