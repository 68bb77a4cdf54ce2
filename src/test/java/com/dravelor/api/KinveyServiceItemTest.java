/*
 * Drives KinveyService end to end under Robolectric. Each test first signs in a test user, then
 * makes asynchronous calls whose callbacks push either the result or the error onto one shared
 * list, and next() reads the answers back in order. One test saves an item with a single bitmap
 * and finds it again through the marketplace search, checking that the image ids, image links,
 * thumbnail link and location survive the round trip. The other uploads bytes that are not an
 * image as the profile picture and checks that both download paths, with caching asked, answer
 * with no bitmap instead of an error. Calls run strictly one after another, since each next()
 * consumes the oldest answer.
 */
package com.dravelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.model.User;
import com.google.api.client.json.GenericJson;
import com.dravelor.api.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KinveyServiceItemTest {

    /**
     * Every callback in this class writes here. The list is synchronized because answers may be
     * added from the service's worker threads while next() removes them on the test thread. The
     * tests await each call before making the next, so answers never interleave.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    /** Answers come on the main looper or, from the service's own threads, within 5 s. */
    private Object next() throws InterruptedException {
        // 100 rounds with 50 ms sleeps make the 5 s limit. Each round idles the main looper first,
        // so callbacks posted there run before the list is checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!results.isEmpty()) {
                // May return a Throwable from onFailure. Callers cast the answer, so an error
                // surfaces as a ClassCastException or as a failed instanceof check.
                return results.remove(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer within 5 s");
    }

    /** Signs in a test user before the other calls, and waits for it. */
    private void signIn(KinveyService api) throws InterruptedException {
        api.loginTestUser(new KinveyUserCallback<User>() {
            @Override
            public void onSuccess(User user) {
                results.add(user);
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        });
        // A failed login leaves a Throwable on the list, so this stops the test before any call
        // that needs a signed-in user.
        assertTrue(next() instanceof User);
    }

    @Test
    public void itemSavedWithImagesIsWholeWhenReadBackThroughItemMap() throws Exception {
        KinveyService api = KinveyService.getInstance();
        signIn(api);

        Item item = new Item();
        item.setItemName("Fahrrad");
        // Stored with 8.65 first and 49.87 second; the last two assertions expect the same order
        // at index 0 and 1.
        item.setLocation(new double[]{8.65, 49.87});
        item.setHashTags(Arrays.asList("rad"));
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Only the first of three image slots holds a bitmap. The read-back expects exactly one
        // image id, so the two null slots must add nothing.
        api.uploadItemImages(item, new Bitmap[]{photo, null, null}, new ApiService.ItemCallback() {
            @Override
            public void onSuccess(Item saved) {
                results.add(saved);
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        });
        // The item handed to onSuccess already carries the id of its one uploaded image, which the
        // search result is compared against.
        String imageId = ((Item) next()).getItemImages().get(0);

        // The search position is given in the opposite order to the stored location, with "rad" as
        // the hashtag filter. The first of at most 20 results is taken as the saved item.
        api.loadMarketPlaceItems(0, 20, new double[]{49.87, 8.65}, null, "rad", false, new ApiService.ItemsCallback() {
            @Override
            public void onSuccess(List<Item> items) {
                results.add(items);
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        });
        Item readBack = ((List<Item>) next()).get(0);

        // The links map is keyed by image id. The link must be a local loopback URL ending in that
        // id, and the thumbnail map's "key" entry must be the same string.
        assertEquals(Arrays.asList(imageId), readBack.getItemImages());
        String link = (String) readBack.getItemImagesLinks().get(imageId);
        assertTrue(link, link.startsWith("http://127.0.0.1:") && link.endsWith(imageId));
        assertEquals(link, readBack.getItemThumbnailLink().get("key"));
        assertEquals(8.65, readBack.getLocation()[0], 1e-9);
        assertEquals(49.87, readBack.getLocation()[1], 1e-9);
    }

    /**
     * Native graphics decodes bitmaps for real, so bytes that are no image can come back as a null
     * bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageIsAnsweredWithoutPictureWhereCachingIsAsked() throws Exception {
        KinveyService api = KinveyService.getInstance();
        signIn(api);
        // The callback keeps only the answer's "link". The file id is not in the answer and is
        // read afterwards from the active user's "profilePicture" field.
        api.uploadProfilePicture(new ByteArrayInputStream("kein Bild".getBytes()), new ApiService.JsonOptionalCallback() {
            @Override
            public void onSuccess(GenericJson answer) {
                results.add(answer.get("link"));
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        });
        String link = (String) next();
        String fileId = (String) KinveyService.kinveyClient.getActiveUser().get("profilePicture");

        api.downloadImage(fileId, true, new ApiService.ThumbnailCallback() {
            @Override
            public void onSuccess(Bitmap picture) {
                // Recording the bitmap as text lets the assertion compare against "null", and a
                // real bitmap would show its description in the failure message.
                results.add(String.valueOf(picture));
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        });
        assertEquals("null", next());
        // Same check through fetchItemImage with the upload's link. Both paths must call onSuccess
        // with no bitmap, since an error object put on the list would not equal "null".
        api.fetchItemImage(fileId, link, true, new ApiService.BitmapCallback() {
            @Override
            public void onSuccess(Bitmap picture) {
                results.add(String.valueOf(picture));
            }

            @Override
            public void onFailure(Throwable error) {
                results.add(error);
            }
        });
        assertEquals("null", next());
    }
}
