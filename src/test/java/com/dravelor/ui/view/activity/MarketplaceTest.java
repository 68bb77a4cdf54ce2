/*
 * Robolectric tests of the marketplace grid on the main screen's page 3 and of its search settings
 * screen. Before each test a seller's twelve articles are stored once for the whole process, and a
 * new buyer signs up with a home position at LAT, LNG. grid() opens the main screen and waits for
 * the marketplace adapter, and settings() opens the settings screen, whose saved choices the next
 * grid() applies. The tests check paging, ordering by distance, filtering by category and by
 * search text, opening details, and a like made in details showing up in the grid.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.ui.base.ItemDetailsPresenter;
import com.dravelor.ui.view.adapter.MarketplaceAdapter;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Articles 1..12 of another user lie 1 km apart northwards from the buyer's home, far from other tests' articles. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {

    /**
     * A point far from the coordinates the other tests store, so only this class's articles are
     * nearby.
     */
    private static final double LAT = -45, LNG = 170;
    /**
     * A unique suffix for the seller's name and the hashtags, so a search for TAG + "7" can only
     * match this run's article 7.
     */
    private static final String TAG = "mp" + System.nanoTime();
    /** The backend keeps its records for the life of the process. */
    private static boolean seeded;

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void articles() throws Exception {
        // The seller signs up only on the first run; later runs skip the loop because seeded is
        // already true.
        String seller = seeded ? null : Backend.signUp("sam" + TAG, "geheim12!", new User()).getId();
        for (int i = 1; !seeded && i <= 12; i++) {
            // seeded becomes true only once the twelfth article is reached.
            seeded = i == 12;
            Item item = new Item();
            item.setUserId(seller);
            item.setItemName("Artikel " + i);
            // i % 3 gives articles 2, 5, 8 and 11 category 2, articles 3, 6, 9 and 12 category 0
            // and the rest category 1.
            item.setItemCategory(i % 3);
            item.setHashTags(Arrays.asList(TAG + i));
            // 0.0089 degrees of latitude is about 0.99 km (at about 111 km per degree), so article
            // i lies about i km north of the buyer and article 12 about 11.9 km away.
            item.setLocation(new double[]{LNG, LAT + i * 0.0089});
            item.setItemImages(Arrays.asList("photo"));
            item.setItemThumbnailLink(new GenericJson().set("0", "photo"));
            Backend.save("UserItems", item);
        }
        // The buyer's home is the base point the grid measures distance from, and this sign-up
        // leaves the buyer as the active user.
        Backend.signUp("kim" + System.nanoTime(), "geheim12!", (User) new User().set("home", new GenericJson().set("lat", LAT).set("long", LNG)));
    }

    private MarketplaceAdapter grid() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", 3)).setup();
        main = controller.get();
        RecyclerView recycler = main.findViewById(R.id.content_recycler);
        // The adapter is set asynchronously, so the wait returns null until the RecyclerView holds
        // a MarketplaceAdapter.
        return Await.until(() -> recycler.getAdapter() instanceof MarketplaceAdapter ? (MarketplaceAdapter) recycler.getAdapter() : null);
    }

    private List<String> names(MarketplaceAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Item item : adapter.getItems()) {
            names.add(item.getItemName());
        }
        return names;
    }

    private MarketplaceSearchSettingsActivity settings() {
        MarketplaceSearchSettingsActivity settings = Robolectric.buildActivity(MarketplaceSearchSettingsActivity.class).setup().get();
        // Running the main looper lets the settings screen finish its setup before the test taps
        // its views.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void theNearestArticlesShowPageByPage() throws Exception {
        MarketplaceAdapter adapter = grid();
        // The first page holds ten articles, nearest first, so articles 11 and 12 are missing from
        // it.
        Await.until(() -> adapter.getItems().size() == 10);
        assertEquals("Artikel 1", adapter.getItems().get(0).getItemName());
        assertEquals("Angebote innerhalb 10 KM", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        ((RecyclerView) main.findViewById(R.id.content_recycler)).scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Await.until(() -> adapter.getItems().size() > 10);
        assertEquals(Arrays.asList("Artikel 11", "Artikel 12"), names(adapter).subList(10, 12));
    }

    @Test
    public void tappingAnArticleOpensItsDetails() throws Exception {
        MarketplaceAdapter adapter = grid();
        Await.until(() -> !adapter.getItems().isEmpty());
        RecyclerView recycler = main.findViewById(R.id.content_recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Artikel 1", ((Item) details.getSerializableExtra(ItemDetailsPresenter.EXTRA_USER_ITEM)).getItemName());
    }

    @Test
    public void twoPickedCategoriesShowOnlyTheirArticlesUntilAllIsPicked() throws Exception {
        MarketplaceSearchSettingsActivity settings = settings();
        GridView categories = settings.findViewById(R.id.category_list1);
        // The test expects grid positions 1 and 2 to be categories 0 and 1.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        settings.findViewById(R.id.save_changes).performClick();

        MarketplaceAdapter adapter = grid();
        Await.until(() -> !adapter.getItems().isEmpty());
        for (Item item : adapter.getItems()) {
            assertTrue(item.getItemCategory() <= 1);
        }
        // With category 2 excluded, the nearest articles are 1 (category 1), 3 (category 0) and 4
        // (category 1).
        assertEquals(Arrays.asList("Artikel 1", "Artikel 3", "Artikel 4"), names(adapter).subList(0, 3));

        // Pausing and resuming the same controller makes the open grid pick up the newly saved
        // settings without being rebuilt.
        controller.pause();
        settings = settings();
        categories = settings.findViewById(R.id.category_list1);
        // Picking position 0 is expected to clear the category filter, so the first page is back
        // to ten articles starting with article 1.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        settings.findViewById(R.id.save_changes).performClick();
        controller.resume();
        Await.until(() -> adapter.getItems().size() == 10 && adapter.getItems().get(0).getItemName().equals("Artikel 1"));
    }

    @Test
    public void articlesAreOrderedByDistanceFromThePickedPlace() throws Exception {
        MarketplaceSearchSettingsActivity settings = settings();
        settings.findViewById(R.id.marketplace_settings_location).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("address", "Ende, Süd, Insel").putExtra("latitude", LAT + 12 * 0.0089).putExtra("longitude", LNG));
        // The test expects the second comma-separated part of the address, leading space included.
        assertEquals(" Süd", ((TextView) settings.findViewById(R.id.marketplace_settings_location_text)).getText().toString());
        settings.findViewById(R.id.save_changes).performClick();

        MarketplaceAdapter adapter = grid();
        Await.until(() -> adapter.getItems().size() == 10);
        assertEquals(Arrays.asList("Artikel 12", "Artikel 11", "Artikel 10"), names(adapter).subList(0, 3));
    }

    @Test
    public void aSearchTextShowsOnlyMatchingArticlesOrTheEmptyState() throws Exception {
        MarketplaceSearchSettingsActivity settings = settings();
        ((EditText) settings.findViewById(R.id.marketplace_settings_search_query)).setText(TAG + "7");
        settings.findViewById(R.id.save_changes).performClick();
        MarketplaceAdapter adapter = grid();
        Await.until(() -> !adapter.getItems().isEmpty());
        assertEquals(Arrays.asList("Artikel 7"), names(adapter));

        settings = settings();
        ((EditText) settings.findViewById(R.id.marketplace_settings_search_query)).setText("nichts" + TAG);
        settings.findViewById(R.id.save_changes).performClick();
        grid();
        // A query that matches nothing must show the empty placeholder and its button.
        View empty = main.findViewById(R.id.list_dummy);
        Await.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.marketplace_empty_button).getVisibility());
    }

    @Test
    public void aLikeInTheDetailsReachesTheGrid() throws Exception {
        MarketplaceAdapter adapter = grid();
        Await.until(() -> !adapter.getItems().isEmpty());
        ((RecyclerView) main.findViewById(R.id.content_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        Await.until(() -> details.findViewById(R.id.makeLike).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.makeLike).performClick();
        // The like is made on another activity, and the grid's first item has to reflect it once
        // the update arrives.
        Await.until(() -> adapter.getItems().get(0).isLiked());
    }

    @Test
    public void aCategoryTappedButNotSavedLeavesTheSavedOnes() throws Exception {
        MarketplaceSearchSettingsActivity settings = settings();
        GridView categories = settings.findViewById(R.id.category_list1);
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        settings.findViewById(R.id.save_changes).performClick();
        settings = settings();
        categories = settings.findViewById(R.id.category_list1);
        categories.performItemClick(categories.getChildAt(3), 3, 0);
        // Leaving with Back instead of saving must drop the tap on the third category, so the grid
        // shows the same first three articles as after the earlier save.
        settings.onBackPressed();

        MarketplaceAdapter adapter = grid();
        Await.until(() -> !adapter.getItems().isEmpty());
        assertEquals(Arrays.asList("Artikel 1", "Artikel 3", "Artikel 4"), names(adapter).subList(0, 3));
    }
}
