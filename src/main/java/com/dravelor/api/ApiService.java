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
 * only the plain getters such as isLoggedIn, getLocation and getCachedMatches return a value
 * directly.
 */
public interface ApiService {

    /**
     * StatusCallback, CompletionCallback, FailableCallback and TaskCallback have the same shape,
     * but Java treats them as unrelated types, so an implementation of one cannot be passed where
     * another is declared.
     */
    interface StatusCallback {
        void onSuccess();

        void onError(Throwable t);
    }

    interface CompletionCallback {
        void onSuccess();

        void onError(Throwable t);
    }

    interface FailableCallback {
        void onSuccess();

        void onError(Throwable t);
    }

    interface TaskCallback {
        void onSuccess();

        void onError(Throwable e);
    }

    interface ItemsCallback {
        void onSuccess(List<Item> items);

        void onError(Throwable t);
    }

    interface ItemsStatusCallback {
        void onSuccess(boolean hasMoreItems, List<Item> items);

        void onError(Throwable t);
    }

    interface ItemPairCallback {
        void onSuccess(List<Item> left, List<Item> right);

        void onError(Throwable t);
    }

    /**
     * DoneCallback has no error method, so a caller handing one in gets no signal at all when the
     * operation fails.
     */
    interface DoneCallback {
        void onSuccess();
    }

    interface BitmapCallback {
        public void onSuccess(Bitmap bitmap);

        public void onError(Throwable error);
    }

    boolean isLoggedIn();

    void loadConfig(final JsonErrorCallback callback);

    double[] getLocation();

    void postLocation(double latitude, double longitude, final CharSequence displayText, final VoidResultCallback callback);

    void createMatchSwap(final String matchId, final List<String> itemIds, final int currentUserSelectionIndex,
                         final String senderId, final MatchCreateCallback callback);

    void fetchMatches(final String senderId, final List<String> itemIds, final MessagesCallback callback);

    /**
     * priceOffer is an Integer rather than an int, so the signature admits null.
     */
    void acceptSwap(final String matchId, final List<String> userIds, final Integer priceOffer, final SwapAcceptCallback callback);

    void setSwapped(String matchId, boolean boolValue, PlainCallback callback);

    void sendLocationMessage(final String matchId, final Location location, final MessageCallback callback);

    void deleteItem(String itemId, final ActionCallback callback);

    void fetchToken(final StringCallback callback);

    void sendMessageText(String matchId, String s,final MessageSendCallback callback);

    void fetchAllItems(final ItemsResultCallback callback);

    void fetchPage(final int page, final int pageSize, final JsonResultCallback callback);

    void fetchPageItems(final int page, final int pageSize, final JsonItemCallback callback);

    void fetchPageMeta(final int page, final int pageSize, final JsonCallback callback);

    void fetchByIds(List<String> ids, String onlyIfLike, final MapCallback callback);

    void lookupUser(String username, final JsonFailableCallback callback);

    /**
     * These methods take the Kinvey library's own callback types rather than a type declared here,
     * so callers depend directly on that library's signatures.
     */
    void resetPassword(String email, final KinveyUserManagementCallback callback);

    void fetchMessage(String id, final MessageSingleCallback callback);

    void fetchMessages(final String matchId, final MessagesCallback callback);

    void fetchUserByEmail(String email, final UserCallback callback);

    void fetchCurrentUser(final KinveyUserCallback<User> callback);

    void fetchPagedItems(final Object[] ids, final int page, final ItemListCallback callback);

    void fetchItemsBy(final Object[] attrs, final ItemsResultCallback callback);

    void fetchRatings(final String userId, final RatingListCallback callback);

    void cancelMatch(final String matchId, final String reason, final String senderId, final TaskCallback callback);

    void deleteMatch(final String matchId, final MatchCallback callback);

    void fetchMatch(final String matchId, final MatchCallback callback);

    void confirmShipment(final String matchId, final String userId, final String shipmentId, final ConfirmCallback callback);

    void changePassword(String newPassword, String oldPassword, final SimpleCallback callback);

    void updateUserName(final User user, final StringFailCallback callback);

    void loginWithFacebook(final AccessToken accessToken, final FinishCallback callback);

    void login(String username, String password, final KinveyUserCallback<User> callback);

    void createUser(String username, String email, String password, final boolean keepMeLoggedIn, final KinveyUserCallback<User> callback);

    void fetchSession(KinveyClientCallback<User> callback);

    void fetchVersion(final StringFailCallback callback);

    void updateOfferState(final Message message, final int offerState, final MessageResultCallback callback);

    void uploadItemImages(final Item item, final Bitmap[] images, final ItemCallback callback);

    boolean isOnline();

    String getAuthToken();

    String getUsername();

    String getUserId();

    void sendMessage(final Message message);

    void fetchUserThumbnail(String sellerId, boolean filter, final ThumbnailCallback callback);

    void fetchItemImage(String imageName, String type, boolean filter, final BitmapCallback callback);

    void saveItemLike(String itemId, String type, String message, final DoneCallback callback);

    /**
     * rating is boxed too; null is accepted by the signature.
     */
    void createRating(final String userId, final Integer rating, final String comment, final String senderId, final String senderName, final RatingCallback callback);

    void createItem(final String uri, final String[] uris, @Nullable final String comment, final int likable, final JsonOnlyCallback callback);

    void downloadDefaultAvatar(final BytesCallback callback);

    void uploadImage(ListingScope mScope, int imageWidth, int imageHeight, final SignalCallback callback);

    void setMessagesEnabled(boolean setViewsMessagesEnabled, String matchId, final ToggleCallback callback);

    /**
     * Raw ArrayList with no element type, so callers must cast each entry they read.
     */
    ArrayList getCachedMatches();

    public void fetchStats(final MapResultCallback callback);

    public void downloadAvatar(User user, final BytesCallback callback);

    public void uploadFile(InputStream stream, final JsonOptionalCallback callback);

    public void uploadStream(final InputStream inputStream, final long bytesAvailable, final VoidCallback callback);

    public interface StringFailCallback {
        void onSuccess(String token);

        void onError(Throwable throwable);
    }

    /**
     * SignalCallback, like SimpleCallback, MapCallback, MapResultCallback, JsonCallback,
     * JsonOnlyCallback, JsonResultCallback and JsonItemCallback, has only a success method and no
     * error path.
     */
    public interface SignalCallback {
        void onSuccess();
    }

    /**
     * No onError here; an implementer only learns which of the two states resulted.
     */
    public interface ToggleCallback {
        void onEnabled();

        void onDisabled();
    }

    /**
     * Two onSuccess overloads. An implementer must handle both the call without a price and the
     * call carrying one, since either may be the one invoked.
     */
    public interface ValueCallback {
        void onSuccess();

        void onSuccess(double price);
    }

    public interface VoidCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface JsonErrorCallback {
        void onSuccess(GenericJson config);

        void onError(Throwable throwable);
    }

    public interface StringCallback {
        void onSuccess(String value);

        void onError(Throwable throwable);
    }

    public interface MapCallback {
        void onSuccess(Map map);
    }

    public interface MapResultCallback {
        void onSuccess(Map map);
    }

    public interface MatchCallback {
        void onSuccess(Match match);

        void onError(Throwable throwable);
    }

    public interface PlainCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface ItemListCallback {
        void onSuccess(List<Item> list);

        void onError(Throwable throwable);
    }

    /**
     * Same pattern as ValueCallback: a no-argument onSuccess next to one that carries the list.
     */
    public interface TrackingListCallback {
        void onSuccess();

        void onSuccess(List<TrackingEvent> list);
    }

    public interface MatchLookupCallback {
        void onSuccess(Match match);

        void onError(Throwable throwable);
    }

    /**
     * Again a no-argument onSuccess beside the list-bearing one; both need handling.
     */
    public interface ParcelListCallback {
        void onSuccess();

        void onSuccess(List<ShippingOption> list);
    }

    public interface JsonFailableCallback {
        void onSuccess(GenericJson json);

        void onError(Throwable throwable);
    }

    public interface HandlerCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    /**
     * ToggleListener and ToggleHandler mirror ToggleCallback but are distinct types and cannot
     * stand in for it.
     */
    public interface ToggleListener {
        void onEnabled();

        void onDisabled();
    }

    public interface ToggleHandler {
        void onEnabled();

        void onDisabled();
    }

    public interface RatingListCallback {
        void onError(Throwable throwable);

        void onSuccess(List<Rating> list);
    }

    public interface SimpleCallback {
        void onSuccess();
    }

    public interface ActionCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface BytesCallback {
        void onError(Throwable throwable);

        void onSuccess(byte[] bytes);
    }

    public interface MessageCallback {
        void onSuccess(Message message);

        void onError(Throwable throwable);
    }

    public interface UserCallback {
        void onSuccess(User user);

        void onError(Throwable throwable);
    }

    public interface ConfirmCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface MessagesCallback {
        void onError(Throwable throwable);

        void onSuccess(List<Message> list);
    }

    public interface MessageSendCallback {
        void onSuccess(Message message);

        void onError(Throwable throwable);
    }

    public interface JsonCallback {
        void onSuccess(GenericJson meta);
    }

    public interface OperationCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface RatingCallback {
        void onSuccess(Rating object);

        void onError(Throwable throwable);
    }

    public interface SwapAcceptCallback {
        void onSuccess(Message m);

        void onError(Throwable throwable);
    }

    public interface MessageSingleCallback {
        void onSuccess(Message message);

        void onError(Throwable throwable);
    }

    public interface MatchCreateCallback {
        void onSuccess(Message message);

        void onError(Throwable throwable);
    }

    public interface JsonOnlyCallback {
        void onSuccess(GenericJson json);
    }

    public interface ItemsResultCallback {
        void onError(Throwable throwable);

        void onSuccess(List<Item> items);
    }

    public interface ItemCallback {
        void onSuccess(Item item);

        void onError(Throwable throwable);
    }

    public interface JsonResultCallback {
        void onSuccess(GenericJson json);
    }

    public interface JsonItemCallback {
        void onSuccess(GenericJson json);
    }

    public interface VoidResultCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface JsonOptionalCallback {
        void onSuccess(GenericJson question);

        void onError(Throwable throwable);
    }

    public interface ThumbnailCallback {
        void onSuccess(Bitmap userPic);

        void onError(Throwable throwable);
    }

    public interface FinishCallback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public interface MessageResultCallback {
        void onSuccess(Message message);

        void onError(Throwable throwable);
    }
}
