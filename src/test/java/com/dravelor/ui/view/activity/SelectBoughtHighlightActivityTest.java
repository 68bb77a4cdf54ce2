/*
 * Tests the screen that spends bought highlights on an article and its path to the purchase
 * screen. openForArticle signs up a fresh user, saves one article and opens the selection for it;
 * buyMore opens BuyHighlightsActivity and clicks marketplace, two articles, seven days and pay.
 * Only the paid test binds PaidStore as the billing service, so elsewhere the payment fails.
 * Results are passed back by hand from the purchase screen to the selection screen under request
 * 123 with result 1231.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectBoughtHighlightActivityTest {

    /**
     * Purchase data for the product that the clicks in buyMore select; PaidStore lists it and the
     * paid test returns it as the purchase result.
     */
    private static final String PURCHASE = "{\"productId\":\"com.dravelor.highlight.marketplace.7days.2article\",\"purchaseToken\":\"t\"}";

    /**
     * Set by openForArticle and read in the paid test to load the article after the highlight is
     * placed.
     */
    private String itemId;

    /** User A with an article opens the bought highlights for it. */
    private SelectBoughtHighlightActivity openForArticle() throws Exception {
        User a = Backend.signUp("anna" + System.nanoTime(), "geheim12!", new User());
        // The saved article's backend id, passed to the screen in the itemId extra.
        itemId = (String) Backend.save("UserItems", new GenericJson().set("userId", a.getId()).set("itemName", "Fahrrad")).get("_id");
        return Robolectric.buildActivity(SelectBoughtHighlightActivity.class, new Intent().putExtra("itemId", itemId)).setup().get();
    }

    /** "Buy more", then marketplace, two articles, seven days, pay. */
    private BuyHighlightsActivity buyMore(SelectBoughtHighlightActivity select) {
        select.findViewById(R.id.select_bought_highlight_buy_more).performClick();
        ShadowActivity.IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        // The purchase screen is started for a result with request 123, which the paid test later
        // answers through onActivityResult.
        assertEquals(123, started.requestCode);
        BuyHighlightsActivity buy = Robolectric.buildActivity(BuyHighlightsActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.highlight_selection_where_mp, R.id.highlight_article_amount_two, R.id.highlight_selection_duration_7days, R.id.init_purchasement}) {
            buy.findViewById(id).performClick();
        }
        // Runs what the pay click queued, so toasts and started intent senders exist when the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return buy;
    }

    @Test
    public void withNoneBoughtSubmitStaysAndBuyMoreOpensThePurchaseScreen() throws Exception {
        SelectBoughtHighlightActivity select = openForArticle();
        // A new user owns no highlights, so the list is empty and submit leaves the screen open.
        assertEquals(0, ((ListView) select.findViewById(R.id.bought_highlights_of_user)).getCount());
        select.findViewById(R.id.select_bought_highlight_submit).performClick();
        assertFalse(select.isFinishing());

        select.findViewById(R.id.select_bought_highlight_buy_more).performClick();
        assertEquals(BuyHighlightsActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidPurchaseStoresNothingAndStays() throws Exception {
        BuyHighlightsActivity buy = buyMore(openForArticle());

        // No billing service is bound here, so paying ends in the error toast, with nothing on the
        // user and nothing kept in SAVED_HIGHLIGHTS.
        assertEquals("Fehler beim Bezahlvorgang!", ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        assertNull(Backend.retrieve().get("highlightContent"));
        assertTrue(buy.getSharedPreferences("SAVED_HIGHLIGHTS", 0).getAll().isEmpty());
    }

    @Test
    public void paidHighlightIsStoredListedAndPutOnTheArticle() throws Exception {
        // The billing bind intent now reaches PaidStore, so the purchase can go through.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new PaidStore());
        SelectBoughtHighlightActivity select = openForArticle();
        BuyHighlightsActivity buy = buyMore(select);

        // The store's purchase screen answers request 42: bought
        assertEquals(42, shadowOf(buy).getLastIntentSenderRequest().requestCode);
        // Answers request 42 with RESPONSE_CODE 0 and the purchase JSON, as the store's own screen
        // would.
        buy.onActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE));
        Await.until(buy::isFinishing);
        assertEquals("Vielen Dank für deinen Einkauf!", ShadowToast.getTextOfLatestToast());
        assertEquals(1231, shadowOf(buy).getResultCode());
        // The two-article package puts two highlight entries on the user, and the preferences are
        // empty again after success.
        assertEquals(2, ((List) Backend.retrieve().get("highlightContent")).size());
        assertTrue(buy.getSharedPreferences("SAVED_HIGHLIGHTS", 0).getAll().isEmpty());

        // Hands the purchase screen's result 1231 to the selection screen under request 123, which
        // reloads the owned highlights.
        select.onActivityResult(123, 1231, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = select.findViewById(R.id.bought_highlights_of_user);
        assertEquals("Highlight im Marketplace.", ((TextView) list.getChildAt(0).findViewById(R.id.bought_highlight_title)).getText().toString());
        assertEquals("7 Tage lang", ((TextView) list.getChildAt(0).findViewById(R.id.bought_highlight_subtitle)).getText().toString());

        // Spending one highlight finishes with 1341, marks the article with location mp and leaves
        // 2 - 1 = 1 entry on the user.
        select.findViewById(R.id.select_bought_highlight_submit).performClick();
        Await.until(select::isFinishing);
        assertEquals(1341, shadowOf(select).getResultCode());
        assertEquals("Dein Highlight wurde gesetzt.", ShadowToast.getTextOfLatestToast());
        Item article = Backend.parse(Backend.find("UserItems", new Query().equals("_id", itemId)).get(0), Item.class);
        // What the marketplace reads to show the article across the full width
        assertEquals("mp", article.getHighlightContent().get("location"));
        assertEquals(1, ((List) Backend.retrieve().get("highlightContent")).size());
    }

    /** The store as this test answers it: every purchase goes through. */
    private static class PaidStore extends IInAppBillingService.Stub {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // FLAG_IMMUTABLE is set because newer Android versions reject a PendingIntent that
            // names no mutability flag; the empty Intent only gives the sender something to start.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The owned purchases list holds only PURCHASE, under the key the billing API uses for
            // purchase data.
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(PURCHASE)));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Zero reports a successful consume for any token.
            return 0;
        }
    }
}
