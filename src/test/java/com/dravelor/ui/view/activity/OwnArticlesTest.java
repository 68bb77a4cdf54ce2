/*
 * Exercises NewItemActivity and the own-articles list on MainActivity's tab 1 under Robolectric
 * with native graphics. A fresh user fills in a listing. Photos arrive by replaying the answers of
 * the gallery and crop apps, and a place by replaying the place picker's answer. Every submit
 * waits for the screen to finish and then reads the row back from UserItems, so checks see what
 * the backend stored. After a listing returns, MainActivity is cycled from pause back to resume
 * and its RecyclerView is laid out by hand so its rows can be read. Animation durations are scaled
 * to zero for each test and set back afterwards.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.ui.view.lightcycle.newitem.PhotoCycle;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native graphics makes eraseColor and PNG compression produce actual pixels, so picked photos are
 * real image files for the crop and upload steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnArticlesTest {

    @Before
    public void animationsOff() {
        // As on a phone with animations switched off: the first upload's confetti never ends, and
        // under Robolectric each of its frames comes at once.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    @After
    public void animationsOn() {
        // The duration scale is static, so it is set back to 1 to keep the zero scale out of later
        // test classes.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 1f));
    }

    private NewItemActivity open(Intent intent) throws Exception {
        // Camera, storage and location are granted up front, so the screen's permission checks
        // pass without prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(NewItemActivity.class, intent).setup().get();
    }

    /** A slot tapped, "Galerie" chosen, a photo of that colour picked and cropped, as the two outside apps answer. */
    private void pickPhoto(NewItemActivity activity, int slot, int color) throws Exception {
        click(activity, slot);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        File picked = File.createTempFile("picked", ".png");
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (OutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery request must use request code 3, and the same code is replayed with the
        // picked file's uri.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Moving the picked file to the crop's output path gives the same image back as the crop
        // result; if the rename fails the test stops here.
        assertTrue(picked.renameTo(new File(output.getPath())));
        activity.onActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** A tap, then what it set off (ButterKnife takes the next tap only after that). */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Draining the main looper also runs the dialogs and activity starts the tap posted, so
        // callers can read them straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickPlace(NewItemActivity activity) {
        click(activity, R.id.new_item_location2);
        // The place picker must be started with request code 110, and the reply carries the
        // address, latitude and longitude extras.
        assertEquals(110, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(110, Activity.RESULT_OK, new Intent().putExtra("address", "Hauptstr. 1, Darmstadt")
                .putExtra("latitude", 49.87).putExtra("longitude", 8.65));
    }

    private Item submit(NewItemActivity activity) throws Exception {
        click(activity, R.id.new_item_submit);
        // The upload runs asynchronously, so the test polls until the screen finishes before
        // reading its result.
        Await.until(activity::isFinishing);
        assertEquals(954, shadowOf(activity).getResultCode());
        // Only the id is taken from the result; the row is queried again so the returned Item
        // reflects the backend, not the object in memory.
        String id = ((Item) shadowOf(activity).getResultIntent().getSerializableExtra("createdUserItem")).getId();
        return new Item(Backend.find("UserItems", new Query().equals("_id", id)).get(0));
    }

    /** Two photos, the title, description, books with the first detail chip, 5-20 €, two hashtags, shipping, a place. */
    private Item addListing(NewItemActivity activity, String title) throws Exception {
        // Validation runs in order: with no photo the image toast appears; with photos but no
        // title the title toast appears and the screen stays open.
        click(activity, R.id.new_item_submit);
        assertTrue(ShadowToast.showedToast("Du musst mindenstens ein Bild hochladen!"));
        pickPhoto(activity, R.id.new_item_image_0, Color.RED);
        pickPhoto(activity, R.id.new_item_image_1, Color.BLUE);
        click(activity, R.id.new_item_submit);
        assertEquals("Der Titel darf nicht leer sein!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((TextView) activity.findViewById(R.id.new_item_title)).setText(title);
        ((TextView) activity.findViewById(R.id.new_item_description)).setText("Gut erhalten");
        click(activity, R.id.new_item_category);
        GridView categories = ShadowDialog.getLatestDialog().findViewById(R.id.category_list1);
        // Grid position 6 gives the stored category 6 and the "Romane" detail checked in the first
        // test.
        categories.performItemClick(null, 6, 6);
        ((TextView) activity.findViewById(R.id.edit_new_item_value_text_max)).setText("20");
        ((TextView) activity.findViewById(R.id.edit_new_item_value_text_min)).setText("5");
        ((TextView) activity.findViewById(R.id.new_item_add_hashtag)).setText("krimi ");
        ((TextView) activity.findViewById(R.id.new_item_add_hashtag)).setText("buch ");
        // Picking yes for shipping is stored as permitted shipping 1.
        click(activity, R.id.new_item_shipment_yes);
        pickPlace(activity);
        return submit(activity);
    }

    /**
     * Set by addListingFromTabOne and reused by tests to bring tab 1 back and read its list.
     */
    private ActivityController<MainActivity> main;

    /** A new user adds a listing with tab 1's "+" and comes back to the list. */
    private Item addListingFromTabOne() throws Exception {
        Backend.signUp("anna" + System.nanoTime(), "geheim12!", new User());
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        click(main.get(), R.id.item_list_add);
        Item stored = addListing(open(shadowOf(main.get()).getNextStartedActivity()), "Roman");
        // Running stop, restart and resume brings MainActivity back to the foreground as if the
        // listing screen had just closed, and the list refreshes.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return stored;
    }

    @Test
    public void aListingIsStoredWithBothPhotosAndShownAtTheTopOfTabOne() throws Exception {
        Item stored = addListingFromTabOne();

        assertEquals(6, stored.getItemCategory());
        assertEquals(Arrays.asList("#krimi", "#buch"), stored.getHashTags());
        assertEquals(1, stored.getPermittedShipping());
        assertEquals("Romane", stored.getAdditionalDetails().values().iterator().next());
        assertEquals(2, stored.getItemImages().size());
        // The thumbnail's key ends with the first image's name, so the thumbnail comes from photo
        // 0.
        assertTrue(stored.getItemThumbnailLink().get("key").endsWith(stored.getItemImages().get(0)));
        RecyclerView list = main.get().findViewById(R.id.item_list);
        // Laid out at phone size by hand so the RecyclerView makes row views the test can read.
        list.layout(0, 0, 1080, 1920);
        assertEquals("Roman", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
        // The subline puts the category name, three spaces, and the price range.
        assertEquals("Bücher   5€ - 20€", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_subline)).getText().toString());
    }

    @Test
    public void theFirstUploadOffersToGoSwiping() throws Exception {
        addListingFromTabOne();

        // The first upload's dialog is read from the latest dialog; its swipe button moves the
        // pager to the game page, index 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.first_upload_go_swipe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void editingReplacesOnePhotoAndKeepsTheOther() throws Exception {
        Item stored = addListingFromTabOne();
        List<String> before = stored.getItemImages();
        RecyclerView list = main.get().findViewById(R.id.item_list);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        // The article's details screen opens it for editing as it got it.
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        NewItemActivity activity = open(new Intent().putExtra("USERITEM", details.getSerializableExtra("USERITEM")));
        PhotoCycle photos = activity.getPhotoCycle();
        // The stored photos load into both slots asynchronously; editing before they are in would
        // lose the kept one.
        Await.until(() -> photos.getImageUri(0) != null && photos.getImageUri(1) != null);

        ((TextView) activity.findViewById(R.id.new_item_title)).setText("Krimi");
        // Only slot 0 gets a new green photo; slot 1 keeps the stored one.
        pickPhoto(activity, R.id.new_item_image_0, Color.GREEN);
        pickPlace(activity);
        Item edited = submit(activity);
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(stored.getId(), edited.getId());
        List<String> images = edited.getItemImages();
        assertEquals(2, images.size());
        // The kept photo moves to the front and the new one comes second under a name the listing
        // never had.
        assertEquals(before.get(1), images.get(0));
        assertFalse(before.contains(images.get(1)));
        list.layout(0, 0, 1080, 1920);
        // Still one row: the edit replaced the listing's row instead of adding one.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Krimi", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
    }

    @Test
    public void editingTheOlderOfTwoListingsReplacesItsOwnRow() throws Exception {
        addListingFromTabOne();
        RecyclerView list = main.get().findViewById(R.id.item_list);
        list.layout(0, 0, 1080, 1920);
        click(main.get(), R.id.item_list_add);
        addListing(open(shadowOf(main.get()).getNextStartedActivity()), "Kochbuch");
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1080, 1920);
        // Row 1 is the older listing, since the newest sits on top.
        list.getChildAt(1).performClick();
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        NewItemActivity activity = open(new Intent().putExtra("USERITEM", details.getSerializableExtra("USERITEM")));
        PhotoCycle photos = activity.getPhotoCycle();
        Await.until(() -> photos.getImageUri(0) != null);

        ((TextView) activity.findViewById(R.id.new_item_title)).setText("Krimi");
        pickPlace(activity);
        submit(activity);
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // The edited listing now sits at the top, above the newer Kochbuch.
        assertEquals("Krimi", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Kochbuch", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_title)).getText().toString());
    }

    @Test
    public void deletingAsksFirstThenRemovesTheRowAndMarksTheArticle() throws Exception {
        Item stored = addListingFromTabOne();
        RecyclerView list = main.get().findViewById(R.id.item_list);
        list.layout(0, 0, 1080, 1920);
        // The row's delete button starts a confirmation screen instead of deleting at once.
        list.getChildAt(0).findViewById(R.id.delete_item).performClick();
        Intent query = shadowOf(main.get()).getNextStartedActivity();

        // Both confirmation screens are built from the same intent; cancelling finishes the first
        // and leaves the row in place.
        DeleteArticleQueryActivity no = Robolectric.buildActivity(DeleteArticleQueryActivity.class, query).setup().get();
        click(no, R.id.delete_article_cancel);
        assertTrue(no.isFinishing());
        DeleteArticleQueryActivity yes = Robolectric.buildActivity(DeleteArticleQueryActivity.class, query).setup().get();
        assertEquals(1, list.getAdapter().getItemCount());
        click(yes, R.id.delete_article_submit);
        Await.until(yes::isFinishing);

        assertEquals(0, list.getAdapter().getItemCount());
        // The backend row is kept and marked isDeleted instead of being removed.
        assertEquals(true, Backend.find("UserItems", new Query().equals("_id", stored.getId())).get(0).get("isDeleted"));
    }

    @Test
    public void aListingOpenedButNotEditedStaysWhenAnotherIsAdded() throws Exception {
        addListingFromTabOne();
        RecyclerView list = main.get().findViewById(R.id.item_list);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        // The details screen's start is taken off the queue, so the next getNextStartedActivity
        // returns the new-listing screen.
        shadowOf(main.get()).getNextStartedActivity();
        // Back from its details screen without an edit
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        click(main.get(), R.id.item_list_add);
        addListing(open(shadowOf(main.get()).getNextStartedActivity()), "Kochbuch");
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // The opened listing stays, one row down under the newly added one.
        assertEquals("Roman", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_title)).getText().toString());
    }

    @Test
    public void anOptionWithItsOwnLimitChecksTheValueAgainstThatLimit() throws Exception {
        NewItemActivity activity = open(new Intent());
        click(activity, R.id.new_item_category);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list1)).performItemClick(null, 0, 0);
        // "Auto & Motorrad" starts at 25000 €, its option "Zubehör" has a limit of 3000 €
        ArrayList<View> chips = new ArrayList<>();
        // Chips are found by their text, and the first match is tapped.
        activity.getWindow().getDecorView().findViewsWithText(chips, "Zubehör", View.FIND_VIEWS_WITH_TEXT);
        chips.get(0).performClick();
        TextView max = activity.findViewById(R.id.edit_new_item_value_text_max);
        max.setText("5000");

        // The value over the limit is kept in the field, and the field shows an error instead.
        assertEquals("5000", max.getText().toString());
        assertEquals("Max. Wert darf nicht größer als max. Limit sein!", max.getError().toString());
    }

    @Test
    public void aPickedPhotoComesBackWhenTheScreenIsRecreatedFromAParceledState() throws Exception {
        NewItemActivity activity = open(new Intent());
        pickPhoto(activity, R.id.new_item_image_0, Color.RED);
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // Writing the bundle to a Parcel and reading it back makes the saved state go through real
        // serialization, as after the process is restarted; the test's class loader reads the
        // custom values.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        NewItemActivity recreated = Robolectric.buildActivity(NewItemActivity.class, new Intent())
                .setup(parcel.readBundle(getClass().getClassLoader())).get();

        assertEquals(activity.getPhotoCycle().getImageUri(0), recreated.getPhotoCycle().getImageUri(0));
    }

    @Test
    public void anArticleWithoutHashtagsGetsOneWhenEdited() throws Exception {
        Backend.signUp("anna" + System.nanoTime(), "geheim12!", new User());
        Item item = new Item();
        item.setItemName("Lampe");
        item.setDetails("Hell");
        item.setItemCategory(3);
        item.setLowerValue(5);
        item.setHigherValue(20);
        item.setLocation(new double[]{8.65, 49.87});
        AtomicReference<Item> saved = new AtomicReference<>();
        KinveyService.getInstance().uploadItemImages(item, new Bitmap[]{Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, null}, saved::set);
        // The row read back and parsed into an Item is the stored article with no hashtags, which
        // the edit screen opens.
        Item stored = Backend.parse(Backend.find("UserItems", new Query().equals("_id", Await.until(saved::get).getId())).get(0), Item.class);
        NewItemActivity activity = open(new Intent().putExtra("USERITEM", stored));
        Await.until(() -> activity.getPhotoCycle().getImageUri(0) != null);

        ((TextView) activity.findViewById(R.id.new_item_add_hashtag)).setText("retro ");
        pickPlace(activity);
        // The one hashtag typed during the edit is the article's only hashtag.
        assertEquals(Collections.singletonList("#retro"), submit(activity).getHashTags());
    }
}
