/*
 * Declares the client's asynchronous backend operations: accounts and login, items and likes,
 * matches with their messages and offers, ratings, pictures, location and highlights. Each
 * operation hands its result to a nested callback interface, and that interface's onSuccess
 * parameter fixes the result's type: nothing, a Message, a list of Items, a Match, a Bitmap,
 * bytes, a raw Map or GenericJson. The callbacks differ in how a failure can reach the caller.
 * Some take a Throwable, some have a bare onFailure, and some have no failure method at all. A few
 * account operations take the user-management library's callback types directly.
 */
package com.dravelor.api;

import android.graphics.Bitmap;
import android.location.Location;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.callback.KinveyUserManagementCallback;
import com.kinvey.android.model.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.Message;
import com.dravelor.api.model.Rating;
import com.dravelor.api.model.ShippingOption;
import com.dravelor.api.model.TrackingEvent;
import com.dravelor.utils.ListingScope;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Most operations return void and report their outcome through one of the nested callback types;
 * only the plain getters such as isLoggedIn, getLocation and getHighlightContent return a value
 * directly. Failures arrive through onError, which hands them on to onFailure, so an implementer
 * overrides either one.
 */
public interface ApiService {

    interface StatusCallback {
        void onSuccess();

        /**
         * onFailure's default body is empty. An implementation that overrides neither onError nor
         * onFailure therefore ignores every failure reported to it.
         */
        default void onError(Throwable t) { onFailure(t); }
        default void onFailure(Throwable t) {}
    }

    /**
     * Has the same shape as StatusCallback, but the types cannot be swapped. Each operation
     * accepts only the callback type named in its signature, even when another nested interface is
     * structurally identical.
     */
    interface CompletionCallback {
        void onSuccess();

        default void onError(Throwable t) { onFailure(t); }
        default void onFailure(Throwable t) {}
    }

    interface FailableCallback {
        void onSuccess();

        default void onError(Throwable t) { onFailure(t); }
        default void onFailure(Throwable t) {}
    }

    interface TaskCallback {
        void onSuccess();

        default void onError(Throwable e) { onFailure(e); }
        default void onFailure(Throwable e) {}
    }

    interface ItemsCallback {
        void onSuccess(List<Item> items);

        default void onError(Throwable t) { onFailure(t); }
        default void onFailure(Throwable t) {}
    }

    /**
     * The flag and the list arrive in the same call, so a caller receives both parts of one result
     * at once.
     */
    interface ItemsStatusCallback {
        void onSuccess(boolean hasMoreItems, List<Item> items);

        default void onError(Throwable t) { onFailure(t); }
        default void onFailure(Throwable t) {}
    }

    /**
     * Two separate item lists arrive in one call. The signature alone does not say which list is
     * which.
     */
    interface ItemPairCallback {
        void onSuccess(List<Item> left, List<Item> right);

        default void onError(Throwable t) { onFailure(t); }
        default void onFailure(Throwable t) {}
    }

    /**
     * Has no failure method, so askForAmbassador, which takes this type, can only report success.
     * It cannot pass a failure on to the caller.
     */
    interface DoneCallback {
        void onSuccess();
    }

    interface BitmapCallback {
        public void onSuccess(Bitmap bitmap);

        default void onError(Throwable error) { onFailure(error); }
        default void onFailure(Throwable error) {}
    }

    /**
     * Answers synchronously, so the result reflects whatever state the implementation holds at the
     * moment of the call.
     */
    boolean isLoggedIn();

    void fetchProfileStats(final JsonErrorCallback callback);

    /**
     * Returns a raw double array. The signature fixes neither its length nor its order, nor
     * whether it can be null, so callers should check before indexing.
     */
    double[] getLocation();

    void postLocation(double latitude, double longitude, final CharSequence displayText, final VoidResultCallback callback);

    /**
     * The result is the Message created for the offer, not a Match, even though the callback type
     * is named MatchCreateCallback. The cash amount is a primitive int, so it always has a value.
     */
    void sendTradeOffer(final String matchId, final List<String> itemIds, final int additionalCash,
                         final String cashSender, final MatchCreateCallback callback);

    /**
     * Takes the ids the caller already holds, in addition to the match id. It reports through the
     * same MessagesCallback as fetchMessages, which takes the match id alone.
     */
    void fetchNewMessages(final String matchId, final List<String> knownMessageIds, final MessagesCallback callback);

    /**
     * priceOffer is a boxed Integer, so the signature accepts null. This differs from the
     * primitive additionalCash of sendTradeOffer.
     */
    void sendBuyOffer(final String matchId, final List<String> itemIds, final Integer priceOffer, final SwapAcceptCallback callback);

    void likeItem(String itemId, boolean liked, PlainCallback callback);

    void sendLocationMessage(final String matchId, final Location location, final MessageCallback callback);

    void transferTestUserData(String testUserId, final ActionCallback callback);

    void fetchEmail(final StringCallback callback);

    void sendMessageText(String matchId, String message,final MessageSendCallback callback);

    void fetchOwnItems(final ItemsResultCallback callback);

    /**
     * The three paging calls take the same max and skip pair, but each uses its own callback type.
     * None of those types has a failure method, so errors cannot reach the caller through them.
     */
    void fetchLikedPage(final int max, final int skip, final JsonResultCallback callback);

    void fetchMatchesPage(final int max, final int skip, final JsonItemCallback callback);

    void fetchOffersPage(final int max, final int skip, final JsonCallback callback);

    /**
     * The result is an untyped Map with no failure path. lastModifiedTime is a String, so its
     * format is set by the implementation.
     */
    void fetchNewDeals(List<String> loadedMatchIds, String lastModifiedTime, final MapCallback callback);

    void lookupUser(String userId, final JsonFailableCallback callback);

    void resetPassword(String email, final KinveyUserManagementCallback callback);

    void sendAcceptedMessage(String matchId, final MessageSingleCallback callback);

    void fetchMessages(final String matchId, final MessagesCallback callback);

    void fetchUser(String userId, final UserCallback callback);

    void loginTestUser(final KinveyUserCallback<User> callback);

    /**
     * Ids are passed as Object[], so the compiler does not check their element type. The same
     * holds for fetchItemsByIds.
     */
    void fetchOfflineFavorites(final Object[] loadedItemIds, final int max, final ItemListCallback callback);

    void fetchItemsByIds(final Object[] ids, final ItemsResultCallback callback);

    void fetchRatings(final String userId, final RatingListCallback callback);

    void saveAmbassadorContent(final String title, final String description, final String contact, final TaskCallback callback);

    /**
     * loadMatch and fetchMatch have identical signatures and both report through MatchCallback.
     * Any difference between them lies only in the implementation.
     */
    void loadMatch(final String matchId, final MatchCallback callback);

    void fetchMatch(final String matchId, final MatchCallback callback);

    void askQuestion(final String itemId, final String text, final String date, final ConfirmCallback callback);

    /**
     * SimpleCallback has only onSuccess, so a failed highlight cannot be reported through it.
     */
    void highlightItem(String itemId, String highlightId, final SimpleCallback callback);

    void fetchFacebookPictureUrl(final User user, final StringFailCallback callback);

    void loginWithFacebook(final AccessToken accessToken, final FinishCallback callback);

    /**
     * These account calls pass the library's own callback types straight through. Their error
     * reporting therefore follows that library, not the onError/onFailure pair used elsewhere
     * here.
     */
    void loginUser(String username, String password, final KinveyUserCallback<User> callback);

    void createUser(String username, String password, String email, final boolean update, final KinveyUserCallback<User> callback);

    void refreshActiveUser(KinveyClientCallback<User> callback);

    void fetchProfilePictureUrl(final StringFailCallback callback);

    /**
     * The new state is a primitive int, while Message stores offerState as a nullable Integer.
     */
    void updateOfferState(final Message message, final int offerState, final MessageResultCallback callback);

    void uploadItemImages(final Item item, final Bitmap[] images, final ItemCallback callback);

    boolean isAmbassador();

    String getActiveUserId();

    String getHomeLocality();

    String getDisplayName();

    /**
     * Takes no callback, so the caller is never told whether or when the deletion finished.
     */
    void deleteMessage(final Message message);

    void downloadImage(String fileId, boolean cache, final ThumbnailCallback callback);

    /**
     * Takes both a file id and a link, plus a flag saying whether a cached copy may be used. The
     * result arrives through BitmapCallback.
     */
    void fetchItemImage(String fileId, String link, boolean useCache, final BitmapCallback callback);

    void askForAmbassador(String username, String description, String email, final DoneCallback callback);

    /**
     * ratingValue is boxed too; null is accepted by the signature.
     */
    void createRating(final String matchId, final Integer ratingValue, final String senderName, final String comment, final String userId, final RatingCallback callback);

    void createOfferMatch(final String userId, final String[] itemIds, @Nullable final String cashSender, final int cash, final JsonOnlyCallback callback);

    void downloadOwnCoverPicture(final BytesCallback callback);

    /**
     * SignalCallback offers only onSignal, so the caller learns of completion but never of
     * failure.
     */
    void saveHighlights(ListingScope scope, int numberOfDays, int numberOfItems, final SignalCallback callback);

    /**
     * ToggleCallback reports failure without a cause, so the caller can tell only whether the
     * request succeeded.
     */
    void sendShipmentRequest(boolean send, String matchId, final ToggleCallback callback);

    /**
     * Returns a raw ArrayList, so the element type is unchecked and callers must cast each element
     * themselves.
     */
    ArrayList getHighlightContent();

    public void fetchDealsOverview(final MapResultCallback callback);

    public void downloadCoverPicture(User user, final BytesCallback callback);

    public void uploadProfilePicture(InputStream stream, final JsonOptionalCallback callback);

    /**
     * The stream is passed together with an explicit long length. uploadProfilePicture takes the
     * stream alone.
     */
    public void uploadCoverPicture(final InputStream inputStream, final long length, final VoidCallback callback);

    public interface StringFailCallback {
        void onSuccess(String token);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    /**
     * Has one method and no failure path, so it only signals that something happened.
     */
    public interface SignalCallback {
        void onSignal();
    }

    /**
     * No Throwable here; an implementer only learns whether the request succeeded.
     */
    public interface ToggleCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Neither onSuccess overload has a default, so an implementer must write both. The caller's
     * implementation decides which overload fires.
     */
    public interface ValueCallback {
        void onSuccess();

        void onSuccess(double price);
    }

    public interface VoidCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface JsonErrorCallback {
        void onSuccess(GenericJson config);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface StringCallback {
        void onSuccess(String value);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    /**
     * MapCallback and MapResultCallback have the same shape but are distinct types. Neither offers
     * a failure method.
     */
    public interface MapCallback {
        void onSuccess(Map map);
    }

    public interface MapResultCallback {
        void onSuccess(Map map);
    }

    public interface MatchCallback {
        void onSuccess(Match match);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface PlainCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface ItemListCallback {
        void onSuccess(List<Item> list);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    /**
     * Like ValueCallback, it has two abstract onSuccess overloads, one with a list and one
     * without, and both must be implemented.
     */
    public interface TrackingListCallback {
        void onSuccess();

        void onSuccess(List<TrackingEvent> list);
    }

    public interface MatchLookupCallback {
        void onSuccess(Match match);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    /**
     * The list arrives through onSuccess; a failure reaches onFailure without its cause.
     */
    public interface ParcelListCallback {
        void onFailure();

        void onSuccess(List<ShippingOption> list);
    }

    public interface JsonFailableCallback {
        void onSuccess(GenericJson json);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface HandlerCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    /**
     * ToggleListener and ToggleHandler repeat ToggleCallback's cause-free success/failure pair as
     * separate types.
     */
    public interface ToggleListener {
        void onSuccess();

        void onFailure();
    }

    public interface ToggleHandler {
        void onSuccess();

        void onFailure();
    }

    public interface RatingListCallback {
        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}

        void onSuccess(List<Rating> list);
    }

    public interface SimpleCallback {
        void onSuccess();
    }

    public interface ActionCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface BytesCallback {
        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}

        void onSuccess(byte[] bytes);
    }

    public interface MessageCallback {
        void onSuccess(Message message);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface UserCallback {
        void onSuccess(User user);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface ConfirmCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface MessagesCallback {
        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}

        void onSuccess(List<Message> list);
    }

    public interface MessageSendCallback {
        void onSuccess(Message message);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface JsonCallback {
        void onSuccess(GenericJson meta);
    }

    public interface OperationCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface RatingCallback {
        void onSuccess(Rating object);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface SwapAcceptCallback {
        void onSuccess(Message m);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface MessageSingleCallback {
        void onSuccess(Message message);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface MatchCreateCallback {
        void onSuccess(Message message);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    /**
     * Like JsonCallback, JsonResultCallback and JsonItemCallback, it has only onSuccess, so a
     * failure cannot be passed on to the caller.
     */
    public interface JsonOnlyCallback {
        void onSuccess(GenericJson json);
    }

    public interface ItemsResultCallback {
        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}

        void onSuccess(List<Item> items);
    }

    public interface ItemCallback {
        void onSuccess(Item item);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface JsonResultCallback {
        void onSuccess(GenericJson json);
    }

    public interface JsonItemCallback {
        void onSuccess(GenericJson json);
    }

    public interface VoidResultCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface JsonOptionalCallback {
        void onSuccess(GenericJson question);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface ThumbnailCallback {
        void onSuccess(Bitmap userPic);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface FinishCallback {
        void onSuccess();

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }

    public interface MessageResultCallback {
        void onSuccess(Message message);

        default void onError(Throwable throwable) { onFailure(throwable); }
        default void onFailure(Throwable throwable) {}
    }
}
