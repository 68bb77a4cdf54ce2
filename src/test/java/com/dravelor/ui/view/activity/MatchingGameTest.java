package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;
import com.google.api.client.json.GenericJson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MatchingGameTest {

    private MainActivity main;

    /** Only this test's articles are in the game. */
    @Before
    public void clearArticles() {
        for (GenericJson item : Backend.find("UserItems", new Query())) {
            Backend.delete("UserItems", (String) item.get("_id"));
        }
    }

    /** A new user with one article near Berlin; that user stays signed in. */
    private String article(String title, int category) throws Exception {
        Backend.signUp(title + System.nanoTime(), "geheim12!", new User());
        Item item = new Item();
        item.setItemName(title);
        item.setItemCategory(category);
        item.setLocation(new double[]{13.40, 52.52});
        AtomicReference<Item> saved = new AtomicReference<>();
        KinveyService.getInstance().uploadItemImages(item, new Bitmap[]{Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, null}, saved::set);
        return Await.until(saved::get).getId();
    }

    private void openGame() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", 2)).setup().get();
    }

    private List<String> cardTitles() {
        ViewGroup deck = main.findViewById(R.id.card);
        List<String> titles = new ArrayList<>();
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

        Await.until(() -> main.findViewById(R.id.card) != null && ((ViewGroup) main.findViewById(R.id.card)).getChildCount() == 2);
        assertEquals("[Fahrrad, Lampe]", cardTitles().toString());
    }
}
