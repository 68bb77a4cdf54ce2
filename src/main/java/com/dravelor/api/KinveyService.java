/*
 * Adapts the app's ApiService calls to one Kinvey client, with a Facebook Graph fallback for a few
 * user fields. Requests take one of three forms: custom endpoint calls with GenericJson arguments,
 * DataStore reads and writes on the Messages, UserItems, Matches and MatchRatings collections, and
 * FileStore uploads and downloads. Results always come back through callbacks, sometimes on a
 * thread started here that makes a blocking call. Many methods read or change the client's active
 * user in place and then push it back with update, so they share that object as state. getInstance
 * must run before fetchItemImage or downloadImage, because the shared bitmap cache is only created
 * there.
 */
package com.dravelor.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.IOUtils;
import com.google.gson.Gson;
import com.kinvey.android.AsyncCustomEndpoints;
import com.kinvey.android.Client;
import com.kinvey.android.callback.AsyncDownloaderProgressListener;
import com.kinvey.android.callback.AsyncUploaderProgressListener;
import com.kinvey.android.callback.KinveyDeleteCallback;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.callback.KinveyUserManagementCallback;
import com.kinvey.android.model.User;
import com.kinvey.android.store.DataStore;
import com.kinvey.android.store.UserStore;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.KinveyJsonResponseException;
import com.kinvey.java.core.MediaHttpDownloader;
import com.kinvey.java.core.MediaHttpUploader;
import com.kinvey.java.model.FileMetaData;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.store.StoreType;
import com.dravelor.api.model.Address;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.ItemLike;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.Message;
import com.dravelor.api.model.PackageSize;
import com.dravelor.api.model.Rating;
import com.dravelor.api.model.ShippingOption;
import com.dravelor.api.model.TrackingEvent;
import com.dravelor.utils.ListingScope;
import com.dravelor.utils.kinvey.KinveyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Singleton adapter: the private constructor leaves getInstance as the only way to get an object.
 * Every method works through the static kinveyClient rather than per-object state.
 */
public class KinveyService implements ApiService {

    /**
     * Shared by fetchItemImage and downloadImage and keyed by the id passed to them, so one
     * id maps to one bitmap for both methods.
     */
    private static LruCache<String,Bitmap> bitmapCache;
    /**
     * Stays null until the first getInstance call and then holds the one object that call created.
     */
    private static KinveyService instance;

    /**
     * Set once by the static initializer below. Every method reads it, and the logout and login
     * paths change which user it holds as active.
     */
    public static Client kinveyClient;

    static{
        // Runs when the class is first loaded, so KinveyManager has to be able to hand out its
        // client before anything here is touched.
        kinveyClient = KinveyManager.getInstance().getClient();
    }

    private KinveyService(){}

    /**
     * Largest power-of-two sample size that keeps both half dimensions at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Only the encoded bounds are used here, so options must come from a decode with
        // inJustDecodeBounds set, as in downloadImage.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size in both dimensions keeps a sample size of 1
        // and is decoded at full size.
        if(height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The sample size doubles while both half dimensions, divided by it, still reach the
            // request. For 2000x1500 and 512x512 the halves are 1000x750. At 1 both pass, so it
            // becomes 2. At 2, 500 is below 512, so 2 is returned and the decoded bitmap is about
            // 1000x750.
            while((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The cache is built on the same first call that creates the object, so bitmapCache is
     * non-null from then on.
     */
    public static KinveyService getInstance(){
        if(instance == null) {
            instance = new KinveyService();
            KinveyService.initCache();
        }
        return instance;
    }

    /**
     * The Throwable overload is chosen for callback errors. Anything other than a
     * KinveyJsonResponseException is dropped without a log line.
     */
    private void logJsonError(Throwable e, String methodName){
        if(e instanceof KinveyJsonResponseException) {
            KinveyJsonResponseException error = (KinveyJsonResponseException) e;
            Log.d(methodName, "description " + error.getDetails().getDescription());
            Log.d(methodName, "debug " + error.getDetails().getDebug());
            Log.d(methodName, "error " + error.getDetails().getError());
        }
    }

    /**
     * Same logging as the Throwable overload. This one is picked for caught Exception values, such
     * as those from blocking endpoint calls.
     */
    private void logJsonError(Exception e, String methodName){
        if(e instanceof KinveyJsonResponseException) {
            KinveyJsonResponseException error = (KinveyJsonResponseException) e;
            Log.d(methodName, "description " + error.getDetails().getDescription());
            Log.d(methodName, "debug " + error.getDetails().getDebug());
            Log.d(methodName, "error " + error.getDetails().getError());
        }
    }

    private static void initCache(){
        // Converts the heap limit from bytes to kilobytes, so the cache budget and sizeOf below
        // use the same unit.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A tenth of the heap. With a 256 MB limit that is 262144 KB / 10 = 26214 KB of bitmaps.
        final int cacheSize = maxMemory / 10;
        Log.d("Cache", "Cache init");
        KinveyService.bitmapCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value){
                // Charges each entry its byte count in whole kilobytes, rounded down. A bitmap
                // under 1024 bytes counts as 0 toward the budget.
                return value.getByteCount() / 1024;
            }
        };
    }


    /**
     * Sends an update to store the location of this user.
     * @param latitude
     * @param longitude
     * @param callback
     */
    @Override
    public void postLocation(double latitude, double longitude, CharSequence adress, final VoidResultCallback callback) {
        // The existing home map is changed in place and set back, so keys other than lat, long and
        // locality are kept. getLocation and getHomeLocality read these same keys.
        Map<String, Object> map = (Map) kinveyClient.getActiveUser().get("home");
        if(map==null){
            map = new ArrayMap<String, Object>();
        }
        map.put("lat", latitude);
        map.put("long", longitude);
        // The string is split on commas without trimming. "Main St 1, Berlin, Germany" gives three
        // parts, and locality becomes " Berlin" with its leading space. Any other part count
        // stores the first part.
        String[] address = adress.toString().split(",");
        if(address.length==3){
            map.put("locality", address[1]);
        } else {
            map.put("locality", address[0]);
        }
        kinveyClient.getActiveUser().set("home", map);

        // After the update, the user is fetched again and made the active user before onSuccess, so
        // later reads see the server's copy.
        kinveyClient.getActiveUser().update(new KinveyClientCallback<User>() {

            @Override
            public void onSuccess(User user) {
                UserStore.retrieve(kinveyClient, new KinveyClientCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        kinveyClient.setActiveUser(user);
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    @Override
    public void fetchLikedPage(final int max, int skip, final JsonResultCallback callback) {

        // The deals endpoint is driven by three maps: types picks which lists to build, while
        // skips and max give the offset and length per list, here only for the "liked" list.
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();

        GenericJson args = new GenericJson();

        GenericJson types = new GenericJson();
        types.set("likedItems", true);
        args.set("types", types);

        // Einen Part der Liste zurückgeben, ab Index skip
        Map<String, Integer> skips = new HashMap<String, Integer>();
        skips.put("liked", skip);

        args.set("skips", skips);


        // Einen Part, mit zahlenmäßiger länge max beschränkt zurückgeben
        Map<String, Integer> sizes = new HashMap<String, Integer>();
        sizes.put("liked", max );

        args.set("max", sizes);

        endpoints.callEndpoint("getDealsListObjects", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable e) {
                // A failure is only logged, and callback receives no call in that case.
                Log.d("getDealsListObjects", "failed " + e.getMessage());
            }

            @Override
            public void onSuccess(final GenericJson r) {
                callback.onSuccess(r);
            }
        });

    }

    @Override
    public void fetchMatchesPage(final int max, final int skip, final JsonItemCallback callback) {
        // Same request shape as fetchLikedPage, but it switches on listMatches and uses the
        // "matches" key in skips and max.
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();

        final GenericJson args = new GenericJson();

        GenericJson types = new GenericJson();
        types.set("listMatches", true);
        args.set("types", types);

        // Einen Part der Liste zurückgeben, ab Index skip
        Map<String, Integer> skips = new HashMap<String, Integer>();
        skips.put("matches", skip);
        args.set("skips", skips);

        // Einen Part, mit zahlenmäßiger länge max beschränkt zurückgeben
        Map<String, Integer> sizes = new HashMap<String, Integer>();
        sizes.put("matches", max);
        args.set("max", sizes);

        endpoints.callEndpoint("getDealsListObjects", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable e) {
                Log.d("getDealsListObjects", "failed " + e.getMessage());
            }

            @Override
            public void onSuccess(final GenericJson r) {
                callback.onSuccess(r);
            }
        });
    }


    @Override
    public void fetchOffersPage(final int max, int skip, final JsonCallback callback) {
        // Same request shape as fetchLikedPage, but it switches on listOffers and uses the
        // "offers" key in skips and max.
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();

        final GenericJson args = new GenericJson();

        final GenericJson types = new GenericJson();
        types.set("listOffers", true);
        args.set("types", types);

        // Einen Part der Liste zurückgeben, ab Index skip
        Map<String, Integer> skips = new HashMap<>();
        skips.put("offers", skip);
        args.set("skips", skips);


        Map<String, Integer> maxs = new HashMap<>();
        maxs.put("offers", max);
        args.set("max", maxs);

        endpoints.callEndpoint("getDealsListObjects", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable e) {
                Log.d("getDealsListObjects", "failed " + e.getMessage());
            }

            @Override
            public void onSuccess(final GenericJson r) {
                callback.onSuccess(r);
            }
        });

    }

    /**
     * Requests the MarketPlace items
     * @param skip
     * @param max
     * @param location lat and lon coordinates as double array with length 2
     * @param categories an array with the categories, null for all categories
     * @param callback
     */
    public void loadMarketPlaceItems(int skip, int max, double[] location, @Nullable int[] categories, @Nullable String text, boolean ambassador, final ItemsCallback callback) {
        // Asks for GenericJson results, so onSuccess below receives the raw response map to
        // unpack.
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints(GenericJson.class);
        final GenericJson args = new GenericJson();
        args.set("skip", skip).set("max", max);

        if(location!=null){
            // location[0] is read as latitude and location[1] as longitude, so the array needs at
            // least two entries.
            double lat = location[0];
            double lon = location[1];
            args.set("lat", lat).set("lon", lon);
        } else {
            // Without a location, a fixed coordinate pair is sent, so the endpoint always receives
            // lat and lon.
            args.set("lat", 49.8727891).set("lon", 8.6534499);
        }

        if(categories!=null){
            args.set("categories", categories);
        } else {
            // A null categories array is replaced by every index from 0 to 18, 19 entries in all,
            // rather than by leaving the argument out.
            final int[] defCats = new int[19];
            for (int i = 0; i < defCats.length; i++) {
                defCats[i] = i;
            }
            args.set("categories", defCats);
        }

        // Both null and "" leave the text argument out entirely.
        if(!TextUtils.isEmpty(text)){
            args.set("text", text);
        }

        endpoints.callEndpoint("getMarketPlaceItems", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable e) {
                logJsonError(e, "getMarketPlaceItems");
                callback.onError(e);
            }

            @Override
            public void onSuccess(final GenericJson r) {
                // Each map in the marketPlaceItems list becomes one Item, kept in response order,
                // and the list is sized to match.
                final List<ArrayMap<String, Object>> items = (List<ArrayMap<String, Object>>) r.get("marketPlaceItems");
                final ArrayList<Item> itemList = new ArrayList<>(items.size());
                for (ArrayMap<String, Object> i : items){
                    itemList.add(new Item(i));
                }
                callback.onSuccess(itemList);
            }
        });
    }

    @Override
    public void loginWithFacebook(final AccessToken session, final FinishCallback callback) {
        try {
            // When a user is already logged in, that user is logged out first, and the method
            // calls itself again from the logout callback so the Facebook login starts with no
            // active user. A logout failure goes to onError.
            if(kinveyClient.isUserLoggedIn()) {
                logout(new KinveyClientCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        loginWithFacebook(session, callback);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
                return;
            }
            // Only the Facebook token string is handed to Kinvey. The application id is stored
            // afterwards on the user record.
            UserStore.loginFacebook(session.getToken(), kinveyClient, new KinveyClientCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    // The appid written into _socialIdentity.facebook is read back wherever an
                    // AccessToken is rebuilt from that map (downloadCoverPicture, downloadOwnCoverPicture,
                    // fetchFacebookPictureUrl, fetchEmail, fetchProfilePictureUrl). onSuccess fires only after this
                    // update has been stored.
                    Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("_socialIdentity");
                    Map<String, Object> fbMap = (Map<String, Object>) map.get("facebook");
                    fbMap.put("appid", session.getApplicationId());
                    kinveyClient.getActiveUser().update(new KinveyClientCallback<User>() {
                        @Override
                        public void onSuccess(User user) {
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            callback.onError(throwable);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    callback.onError(throwable);
                }
            });
        }catch (IOException e){
            // Only an IOException thrown while starting the login reaches here. Later failures
            // arrive through the callbacks above.
            callback.onError(e);
        }
    }

    @Override
    public void loginTestUser(final KinveyUserCallback<User> callback){
        // Same logout-then-retry pattern as loginWithFacebook: a logged-in user is logged out, and
        // the method calls itself again from the logout callback.
        if (kinveyClient.isUserLoggedIn()){
            logout(new KinveyClientCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    loginTestUser(callback);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    callback.onFailure(throwable);
                }
            });
            return;
        }

        try {
            // This UserStore.login overload takes no username or password. The callback's success
            // and failure are passed through to the caller.
            UserStore.login(kinveyClient, new KinveyClientCallback<User>() {
                @Override
                public void onSuccess(final User result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.d("TEST USER", "error logging in test user");
                    callback.onFailure(error);
                }
            });
        }catch (IOException e){
            callback.onFailure(e);
        }
    }

    @Override
    public void downloadCoverPicture(User user, final BytesCallback callback) {
        // A stored coverPicture file id wins over the Facebook cover. A user with neither field
        // gets no callback at all.
        if(user.get("coverPicture") != null){
            try {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                String id = (String) user.get("coverPicture");
                FileMetaData meta = new FileMetaData();
                meta.setId(id);
                // The whole file is collected in memory, and onSuccess hands over all of its bytes
                // at once after the download finishes.
                kinveyClient.getFileStore(StoreType.NETWORK).download(meta, outputStream, new AsyncDownloaderProgressListener<FileMetaData>() {
                    public void progressChanged(com.kinvey.java.core.MediaHttpDownloader d) throws IOException {
                    }

                    // Downloads are never cancelled from here, and onCancelled below therefore
                    // ignores cancellation.
                    public boolean isCancelled() {
                        return false;
                    }

                    public void onSuccess(FileMetaData result) {
                        final byte[] byteArray = outputStream.toByteArray();

                        callback.onSuccess(byteArray);
                    }

                    public void onFailure(Throwable error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }catch (Exception e){
                callback.onError(e);
            }

        } else if(user.get("_socialIdentity")!=null){
            Map<String, Object> map = (Map<String, Object>) user.get("_socialIdentity");
            Map<String, String> fbMap = (Map<String, String>) map.get("facebook");

            // The token is rebuilt from the access_token, appid and id entries of the stored
            // facebook map. The remaining AccessToken arguments are null.
            AccessToken session =
                    new AccessToken(fbMap.get("access_token"),fbMap.get("appid"),
                            fbMap.get("id"),null, null,null, null, null
                    );

            // Asks the Graph API for the cover field of the user that the rebuilt token belongs
            // to.
            new GraphRequest(session, "/me?fields=cover", null, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // A non-null response.getError() ends with onError(null), so callers must
                            // accept a null throwable.
                            if (response.getError() != null) {
                                callback.onError((Throwable)null);
                                return;
                            }
                            // The cover URL is opened on a new thread so the blocking read stays
                            // off the thread that delivered the Graph callback. onSuccess and
                            // onError then arrive on that new thread.
                            new Thread() {
                                @Override public void run() {
                                    JSONObject json = response.getJSONObject();
                                    try {
                                        // The picture URL comes from cover.source in the Graph
                                        // JSON. A missing field throws a JSONException, which goes
                                        // to onError.
                                        String coverSource = json.getJSONObject("cover").getString("source");
                                        URL coverThumbnailUrl = new URL(coverSource);
                                        final InputStream inputStream = coverThumbnailUrl.openStream();
                                        // The stream opened on that URL is passed through
                                        // IOUtils.deserialize, and its result is handed to
                                        // onSuccess.
                                        callback.onSuccess(IOUtils.deserialize(inputStream));
                                    } catch (Exception e){
                                        callback.onError(e);
                                    }
                                }
                            }.start();
                        }
                    }
            ).executeAsync();
        }

    }

    /**
     * Delivers the Facebook profile picture URL as a string. A
     * user without _socialIdentity gets onSuccess(null) at once.
     */
    @Override
    public void fetchFacebookPictureUrl(User user, final StringFailCallback callback) {
        if(user.get("_socialIdentity")==null) {
            callback.onSuccess(null);
            return;
        }

        // A _socialIdentity map without a facebook entry leaves fbMap null, so the token
        // construction below depends on that entry being present.
        Map<String, Object> map = (Map<String, Object>) user.get("_socialIdentity");
        Map<String, String> fbMap = (Map<String, String>) map.get("facebook");

        AccessToken session =
                new AccessToken(fbMap.get("access_token"),fbMap.get("appid"),
                        fbMap.get("id"),null, null,null, null, null
                );

        // redirect=false makes the Graph API answer with JSON holding data.url instead of the
        // image itself, and type=large asks for the large picture size.
        Bundle params = new Bundle();
        params.putBoolean("redirect", false);
        params.putString("type", "large");
        new GraphRequest(session, "/me/picture", params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            Log.d("GetFBProfilePictureUrl", "Error: " + response.getError().getErrorMessage());
                            callback.onError((Throwable) null);
                            return;
                        }
                        new Thread() {
                            @Override public void run() {
                                // The JSON is read on a new thread, so onSuccess and onError
                                // arrive on that thread rather than on the Graph callback's
                                // thread.
                                JSONObject json = response.getJSONObject();
                                try {
                                    String locUrl = json.getJSONObject("data").getString("url");
                                    callback.onSuccess(locUrl);
                                } catch (Exception e){
                                    callback.onError(e);
                                }
                            }
                        }.start();
                    }
                }
        ).executeAsync();
    }

    public void logout(@Nullable final KinveyClientCallback<Void> callback) {
        // callback may be null, as the annotation allows, and is passed to UserStore.logout
        // unchanged.
        UserStore.logout(this.kinveyClient, callback);
    }

    @Override
    public void deleteMessage(Message message) {
        // The delete goes straight to the network store, and both callbacks are empty, so the
        // caller learns nothing about the result.
        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);
        store.delete(message.getId(), new KinveyDeleteCallback() {
            @Override
            public void onSuccess(Integer count) {

            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    @Override
    public void updateOfferState(Message message, int newState, final MessageResultCallback callback) {
        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, KinveyService.kinveyClient);
        // The state is set on the caller's object before the save, so that object already carries
        // newState even when the save fails.
        message.setOfferState(newState);
        store.save(message, new KinveyClientCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The carrier is sent by name and the service is always "standard". A failure ends with
     * onSuccess and no value.
     */
    public void getShipmentQuote(Address from, Address to, ShippingOption carrier, PackageSize packageSize, final ValueCallback callback) {

        // The request is {shipment: {from, to, carrier, service, package}}. createShipment sends
        // the same fields plus the creation-only ones.
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        final GenericJson shipment = new GenericJson();
        shipment.set("from", from);
        shipment.set("to", to);
        shipment.set("carrier", carrier.getName());
        shipment.set("service", "standard");
        shipment.set("package", packageSize);
        args.set("shipment", shipment);
        endpoints.callEndpoint("ShipmentQuote", args, new KinveyClientCallback<Map>() {
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                callback.onSuccess();
            }

            @Override
            public void onSuccess(Map list) {
                // The price is cast to BigDecimal and converted, so a price of 4.99 reaches
                // onSuccess as the double 4.99.
                double value = ((BigDecimal)list.get("price")).doubleValue();
                callback.onSuccess(value);
            }
        });

    }

    public void createShipment(Address from, Address to, ShippingOption carrier, PackageSize packageSize, String notificationEmail, double calculatedPrice, String matchId, JSONObject paypalPayment, final ToggleHandler callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        final GenericJson shipment = new GenericJson();
        shipment.set("from", from);
        shipment.set("to", to);
        shipment.set("carrier", carrier.getName());
        shipment.set("service", "standard");
        shipment.set("package", packageSize);
        // These five fields set creation apart from a quote: they ask for a label and pass the
        // email, the price already quoted, the match id and the payment.
        shipment.set("create_shipping_label", true);
        shipment.set("notification_email", notificationEmail);
        shipment.set("calculatedPrice", calculatedPrice);
        shipment.set("matchId", matchId);
        // As a map: the JSON writer would send an org.json object as {}.
        shipment.set("paypalPayment", new Gson().fromJson(paypalPayment.toString(), Map.class));
        args.set("shipment", shipment);
        endpoints.callEndpoint("ShipmentCreate", args, new KinveyClientCallback<Map>() {
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                callback.onFailure();
            }

            @Override
            public void onSuccess(Map result) {
                // onSuccess only logs the response. The caller gets a plain signal with no data.
                Log.d("SHIPMENT", result.toString());
                callback.onSuccess();
            }
        });

    }




    /**
     * Uploads the given images and saves the item with their file ids
     * @param userItem
     *              Item for which to save images
     * @param bitmaps
     *              The images to upload; the first three entries are checked, null entries are skipped
     * @param callback
     *              The finish callback
     */
    @Override
    public void uploadItemImages(final Item userItem, final Bitmap[] bitmaps, final ItemCallback callback){

        // Every save below goes to the network store of the UserItems collection.
        final DataStore<Item> store = DataStore.collection("UserItems", Item.class, StoreType.NETWORK, kinveyClient);
        // Optional fields are cleared before any upload starts, and every save below writes the item
        // after this call.
        userItem.clearOptionalFields();
        // total counts uploads started and success counts uploads finished. Both are atomic
        // because upload callbacks may run on other threads.
        final AtomicInteger total = new AtomicInteger();
        final AtomicInteger success = new AtomicInteger();
        int validImageCount = 0;
        // Only indexes 0 to 2 are counted, so bitmaps needs at least three entries. This count
        // only decides whether the upload-free save at the end runs.
        for(int i = 0; i<3; i++){
            if(bitmaps[i] != null)
                validImageCount++;
        }

        final int validImages = validImageCount;

        AsyncUploaderProgressListener<FileMetaData> progressListener=new AsyncUploaderProgressListener<FileMetaData>(){
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException{
            }

            @Override
            public boolean isCancelled(){
                return false;
            }

            @Override
            public void onCancelled(){
                // A cancelled upload reports onError(null), so callers must accept a null
                // throwable.
                callback.onError((Throwable)null);
            }

            @Override
            public void onSuccess(FileMetaData result){
                Log.d("upload", "success");
                // File ids are appended in the order uploads finish, which can differ from the
                // order of the bitmaps array.
                userItem.getItemImages().add((String)result.getId());
                int succ = success.incrementAndGet();
                // save the item once every started upload has finished
                if(succ == total.get()) {
                    final GenericJson response = new GenericJson();
                    // The thumbnail is a one-key map whose "key" is the first id in itemImages.
                    // The owner is set to the active user right before saving.
                    response.put("key", userItem.getItemImages().get(0));
                    userItem.setItemThumbnailLink(response);
                    userItem.setUserId(kinveyClient.getActiveUser().getId());
                    store.save(userItem, new KinveyClientCallback<Item>() {
                        @Override
                               public void onSuccess(Item r) {
                            Log.d("successful", "successful");
                            callback.onSuccess(r);
                        }

                        @Override
                               public void onFailure(Throwable error) {
                            callback.onError(error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error){
                // Every failed upload calls onError. With several failures the callback may hear
                // of more than one error.
                callback.onError(error);
            }

        };

        FileMetaData mediaKinveyMetaData;

        // Unlike the count above, this loop walks the whole array and uploads every non-null
        // entry, each with its own metadata.
        for(final Bitmap b : bitmaps) {

            if (b != null) {
                total.incrementAndGet();
                mediaKinveyMetaData = new FileMetaData();
                // Each image gets a globally readable ACL and the public flag, as in uploadCoverPicture
                // and uploadProfilePicture, so other users can read it by id.
                KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();
                acl.setGloballyReadable(true);

                mediaKinveyMetaData.setAcl(acl);
                mediaKinveyMetaData.setPublic(true);
                mediaKinveyMetaData.setMimetype("image/png");

                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Each bitmap is encoded as PNG in memory, matching the mimetype set above.
                // Android ignores the quality value of 100 for PNG.
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                final byte[] imageBytes = stream.toByteArray();
                final ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
                Log.d("upload", "before");
                try {
                    // An IOException while starting one upload goes to onError, and the loop still
                    // goes on to the remaining bitmaps.
                    kinveyClient.getFileStore(StoreType.NETWORK).upload(imageStream, mediaKinveyMetaData, progressListener);
                }catch (IOException e){
                    callback.onError(e);
                }
                Log.d("upload", "after");
            }
        }

        // With no images in the first three slots, the item is saved at once, using the first
        // entry already in itemImages as the thumbnail key.
        if(validImages == 0) {
            final GenericJson response = new GenericJson();
            response.put("key", userItem.getItemImages().get(0));
            userItem.setItemThumbnailLink(response);
            userItem.setUserId(kinveyClient.getActiveUser().getId());
            store.save(userItem, new KinveyClientCallback<Item>() {
                @Override
                public void onSuccess(Item r) {
                    Log.d("successful", "successful");
                    callback.onSuccess(r);
                }

                @Override
                public void onFailure (Throwable error){
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Fetches the current user's items that are not swapped, deleted or muted
     * @param callback
     */
    @Override
    public void fetchOwnItems(final ItemsResultCallback callback){
        final String userId = kinveyClient.getActiveUser().getId();

        // Items must belong to the active user. notEqual(true) also lets through items whose flag
        // is false or unset, so only items marked true are left out.
        final Query query = kinveyClient.query();
        query.equals("userId", userId);
        query.notEqual("isSwapped", true);
        query.notEqual("isDeleted", true);
        query.notEqual("muted", true);

        final DataStore<Item> store = DataStore.collection("UserItems", Item.class, StoreType.NETWORK, this.kinveyClient);

        // store.find(query) blocks, so it runs on a new thread. Both callbacks arrive on that
        // thread.
        new Thread(){
            @Override
            public void run(){
                try {
                    List<Item> items = store.find(query);

                    callback.onSuccess(items);

                } catch (Exception e){
                    // The log tag is getUserItems, and only KinveyJsonResponseException details
                    // get logged.
                    logJsonError(e, "getUserItems");
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     * The endpoint is called with no arguments, and each entry becomes one ShippingOption. A
     * failure ends with onFailure and no list.
     */
    public void loadShipmentCarriers(final ParcelListCallback callback){
        kinveyClient.customEndpoints().callEndpoint("ShipmentCarriers", null, new KinveyListCallback<GenericJson>() {
            @Override
            public void onSuccess(final List<GenericJson> list) {
                final List<ShippingOption> options = new ArrayList<>();
                for(final GenericJson q : list){
                    // Each entry of the endpoint's list becomes one ShippingOption, in list order.
                    options.add(new ShippingOption(q));
                }
                callback.onSuccess(options);
            }

            @Override
            public void onFailure(final Throwable error) {
                error.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Same flow as downloadCoverPicture, but for the active user.
     */
    @Override
    public void downloadOwnCoverPicture(final BytesCallback callback) {
        // Reads the active user at each step instead of a passed-in user. If neither field is set,
        // no callback runs, as in downloadCoverPicture.
        if(kinveyClient.getActiveUser().get("coverPicture") != null){
            try {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                String id = (String) kinveyClient.getActiveUser().get("coverPicture");
                FileMetaData meta = new FileMetaData();
                meta.setId(id);
                kinveyClient.getFileStore(StoreType.NETWORK).download(meta, outputStream, new AsyncDownloaderProgressListener<FileMetaData>() {
                    public void progressChanged(com.kinvey.java.core.MediaHttpDownloader d) throws IOException {
                    }

                    public boolean isCancelled() {
                        return false;
                    }

                    public void onSuccess(FileMetaData result) {
                        final byte[] byteArray = outputStream.toByteArray();

                        callback.onSuccess(byteArray);
                    }

                    public void onFailure(Throwable error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }catch (Exception e){
                callback.onError(e);
            }

        } else if(kinveyClient.getActiveUser().get("_socialIdentity")!=null){
            Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("_socialIdentity");
            Map<String, String> fbMap = (Map<String, String>) map.get("facebook");

            AccessToken session =
                    new AccessToken(fbMap.get("access_token"),fbMap.get("appid"),
                            fbMap.get("id"),null, null,null, null, null
                    );

            new GraphRequest(session, "/me?fields=cover", null, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                // A Graph error ends with onError(null), as in
                                // downloadCoverPicture, so callers must accept a null throwable.
                                callback.onError((Throwable)null);
                                return;
                            }
                            new Thread() {
                                @Override public void run() {
                                    JSONObject json = response.getJSONObject();
                                    try {
                                        String coverSource = json.getJSONObject("cover").getString("source");
                                        URL coverThumbnailUrl = new URL(coverSource);
                                        final InputStream inputStream = coverThumbnailUrl.openStream();
                                        callback.onSuccess(IOUtils.deserialize(inputStream));
                                    } catch (Exception e){
                                        callback.onError(e);
                                    }
                                }
                            }.start();
                        }
                    }
            ).executeAsync();
        }
    }

    public void loadPreGameItems(final ItemsStatusCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();

        new Thread() {
            public void run() {
                try {
                    // An empty argument object is sent. The blocking call runs on this new thread,
                    // and both callbacks arrive there.
                    final Map<String, Object> map = ((GenericJson) endpoints.callEndpointBlocking("fetchPreGameItems", args).execute());
                    // isUpdate depends only on whether the key "message" is present, not on its
                    // value. {"message": "", "gameItems": []} gives true and an empty list.
                    boolean isUpdate = map.keySet().contains("message");
                    List<ArrayMap<String, Object>> data = (List<ArrayMap<String, Object>>) map.get("gameItems");
                    List<Item> results = new ArrayList<>();
                    // A response without gameItems yields an empty list rather than null.
                    if(data!=null){
                        for (ArrayMap<String, Object> itemMap : data) {
                            Item temp = new Item(itemMap);
                            results.add(temp);
                        }
                    }

                    callback.onSuccess(isUpdate, results);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }.start();
    }

    @Override
    public void fetchProfileStats(final JsonErrorCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        // The active user's id goes out under "user" to the fetchRatings endpoint, unlike
        // fetchRatings(String, ...), which calls getMatchRatings with "userId".
        args.set("user", kinveyClient.getActiveUser().getId());

        endpoints.callEndpoint("fetchRatings", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {

                callback.onError(e);
            }

            public void onSuccess(final GenericJson r) {
                callback.onSuccess(r);
            }
        });
    }

    @Override
    public void fetchEmail(final StringCallback callback){
        // A stored email wins, and Facebook is asked only when none is stored.
        final String email = (String) kinveyClient.getActiveUser().get("email");
        if(email==null){
            Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("_socialIdentity");
            // With no email and no _socialIdentity, the method returns and the callback is never
            // called.
            if(map==null)
                return;
            final Map<String, Object> fbMap = (Map<String, Object>) map.get("facebook");

            AccessToken session =
                    new AccessToken((String) fbMap.get("access_token"),(String) fbMap.get("appid"),
                            (String) fbMap.get("id"),null, null,null, null, null
                    );

            Bundle parameters = new Bundle();
            // Asks the Graph API for only the email field of /me.
            parameters.putString("fields","email");
            new GraphRequest(session, "/me", parameters, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                callback.onError((Throwable)null);
                                return;
                            }

                            new Thread() {
                                @Override public void run() {
                                    try {
                                        JSONObject json = response.getJSONObject();

                                        // getString throws when the Graph response has no email,
                                        // for example when that permission was not granted, and
                                        // the JSONException goes to onError.
                                        final String email = json.getString("email");
                                        callback.onSuccess(email);
                                    } catch (Exception e){
                                        callback.onError(e);
                                    }
                                }
                            }.start();
                        }
                    }
            ).executeAsync();

        } else {
            callback.onSuccess(email);
        }
    }

    @Override
    public void fetchDealsOverview(final MapResultCallback callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();

        // Turns on all three list types in one request, each capped at 3 entries. No skips are
        // sent, so every list starts at its first entry.
        GenericJson types = new GenericJson();
        types.set("likedItems", true);
        types.set("listMatches", true);
        types.set("listOffers", true);
        args.set("types", types);

        GenericJson max = new GenericJson();
        max.set("liked", 3);
        max.set("matches", 3);
        max.set("offers", 3);
        args.set("max", max);

        endpoints.callEndpoint("getDealsListObjects", args, new KinveyClientCallback<GenericJson>(){
            public void onFailure(final Throwable e) {
                // A failure is only logged through logJsonError, and callback receives no call.
                logJsonError(e, "getDealsListObjects");;
            }

            public void onSuccess(final GenericJson r) {
                callback.onSuccess(r);
            }
        });
    }

    @Override
    public void fetchProfilePictureUrl(final StringFailCallback callback) {
        String url = null;
        if(kinveyClient.getActiveUser().get("profilePictureLink") != null){
            // The profilePictureLink map's link is preferred. The Graph API is asked only when
            // that link is missing.
            url = (String) ((Map<String, Object>) kinveyClient.getActiveUser().get("profilePictureLink")).get("link");
        }
        // Neither a stored link nor a Facebook identity: onError(null), the same null-throwable
        // convention as the Graph error paths.
        if(url==null && kinveyClient.getActiveUser().get("_socialIdentity")==null) {
            callback.onError((Throwable) null);
            return;
        } else if(url==null && kinveyClient.getActiveUser().get("_socialIdentity")!=null) {
            Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("_socialIdentity");
            final Map<String, Object> fbMap = (Map<String, Object>) map.get("facebook");

            AccessToken session =
                    new AccessToken((String) fbMap.get("access_token"),(String) fbMap.get("appid"),
                            (String) fbMap.get("id"),null, null,null, null, null
                    );

            Bundle parameters = new Bundle();
            // redirect=false and type=large, the same request as fetchFacebookPictureUrl, so
            // data.url holds the large picture's address.
            parameters.putBoolean("redirect", false);
            parameters.putString("type", "large");
            new GraphRequest(session, "/me/picture", parameters, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                callback.onError((Throwable) null);
                                return;
                            }
                            new Thread() {
                                @Override public void run() {
                                    JSONObject json = response.getJSONObject();
                                    try {
                                        String locUrl = json.getJSONObject("data").getString("url");
                                        callback.onSuccess(locUrl);
                                    } catch (Exception e){
                                        callback.onError(e);
                                    }
                                }
                            }.start();
                        }
                    }
            ).executeAsync();
        } else {
            callback.onSuccess(url);
        }
    }

    /**
     * The scope maps to "all", "mp" or "mg". Any other value, including null, sends a null
     * location. On success, the user is fetched again and made active before onSuccess.
     */
    @Override
    public void saveHighlights(ListingScope scope, int numberOfDays, int numberOfItems, final SignalCallback callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();

        final GenericJson args = new GenericJson();
        String loc = null;
        if(scope==ListingScope.ALL){
            loc = "all";
        } else if(scope==ListingScope.MARKETPLACE){
            loc = "mp";
        } else if(scope==ListingScope.MATCHGAME) {
            loc = "mg";
        }
        args.set("numberOfItems", numberOfItems);
        // A scope outside the three handled values sends location as null.
        args.set("location", loc);
        args.set("duration", numberOfDays);

        endpoints.callEndpoint("setHighlights", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                // A failed setHighlights call, like a failed user fetch afterwards, is only logged
                // or ignored, and callback.onSignal is not called.
                Log.d("setHighlights", "failed " + e.getMessage());
            }

            public void onSuccess(final GenericJson r) {

                UserStore.retrieve(kinveyClient, new KinveyClientCallback<User>() {
                    @Override
                    public void onSuccess(User r) {
                        // The re-fetched user replaces the active user, so later reads see the
                        // server's copy after the change.
                        kinveyClient.setActiveUser(r);
                        callback.onSignal();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
            }
        });
    }

    /**
     * The length is set as the file size before upload. The stored id becomes coverPicture, which
     * downloadCoverPicture and downloadOwnCoverPicture read.
     */
    @Override
    public void uploadCoverPicture(InputStream is, long length, final VoidCallback callback) {
        final com.kinvey.java.model.FileMetaData mediaMetaData=new com.kinvey.java.model.FileMetaData();
        KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();
        acl.setGloballyReadable(true);

        mediaMetaData.setAcl(acl);
        mediaMetaData.setPublic(true);
        // Cover uploads are labeled image/jpeg, while item and profile images are labeled
        // image/png.
        mediaMetaData.setMimetype("image/jpeg");
        mediaMetaData.setSize(length);

        AsyncUploaderProgressListener<FileMetaData> progressListener=new AsyncUploaderProgressListener<FileMetaData>(){
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException{
            }

            @Override
            public boolean isCancelled(){
                return false;
            }

            @Override
            public void onCancelled(){
                // A cancelled upload reports onError(null).
                callback.onError(null);
            }

            @Override
            public void onSuccess(FileMetaData result){
                // The file id is written to the active user first and then pushed with update.
                // onSuccess waits for that update to finish.
                kinveyClient.getActiveUser().set("coverPicture", result.getId());
                kinveyClient.getActiveUser().update(new KinveyUserCallback<User>() {
                    @Override
                    public void onFailure(Throwable error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onSuccess(User r) {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error){
                callback.onError(error);
            }

        };

        try {
            kinveyClient.getFileStore(StoreType.NETWORK).upload(is, mediaMetaData, progressListener);
        } catch (IOException e){
            callback.onError(e);
        }
    }

    /**
     * Steps run in this order: upload, store the file id as profilePicture on the user, then call
     * updateProfilePicture. onSuccess receives that endpoint's JSON, and a failure at any step goes
     * to onError.
     */
    @Override
    public void uploadProfilePicture(InputStream is, final JsonOptionalCallback callback){
        final FileMetaData metaData = new FileMetaData();
        KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();
        acl.setGloballyReadable(true);

        metaData.setAcl(acl);
        metaData.setPublic(true);
        // The same public, globally readable metadata as the cover upload, but labeled PNG and
        // with no size set.
        metaData.setMimetype("image/png");

        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        AsyncUploaderProgressListener<FileMetaData> progressListener=new AsyncUploaderProgressListener<FileMetaData>(){
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException{
            }

            @Override
            public boolean isCancelled(){
                return false;
            }

            @Override
            public void onCancelled(){
                callback.onError((Throwable)null);
            }

            @Override
            public void onSuccess(final FileMetaData result){
                kinveyClient.getActiveUser().set("profilePicture", result.getId());
                kinveyClient.getActiveUser().update(new KinveyUserCallback<User>() {
                    @Override
                    public void onFailure(Throwable error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onSuccess(User r) {
                        // The endpoint call blocks, so it runs on a new thread. onSuccess and
                        // onError for this last step arrive on that thread.
                        new Thread(){
                            @Override
                            public void run(){
                                try {
                                    final GenericJson args = new GenericJson();
                                    // The same file id that was just stored on the user is passed
                                    // to updateProfilePicture.
                                    args.put("fileId",(String)result.getId());

                                    final GenericJson map = (GenericJson) endpoints.callEndpointBlocking("updateProfilePicture", args).execute();

                                    callback.onSuccess(map);
                                }catch (Exception e){
                                    Log.d("isUpdate", "isUpdate : " + e);
                                    callback.onError(e);
                        }
                            }
                        }.start();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error){
                callback.onError(error);
            }
        };

        try {
            kinveyClient.getFileStore(StoreType.NETWORK).upload(is, metaData, progressListener);
        }catch (IOException e) {
            callback.onError(e);
        }
    }

    @Override
    public void sendLocationMessage(String matchId, Location location, final MessageCallback callback) {
        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);
        final Message message = new Message();
        message.setMatchId(matchId);
        message.setUserId(kinveyClient.getActiveUser().getId());
        // Longitude comes first and latitude second. new BigDecimal(double) keeps the double's
        // exact binary value, so 8.65 becomes a long decimal rather than 8.65.
        message.setLocation(new BigDecimal[]{new BigDecimal(location.getLongitude()), new BigDecimal(location.getLatitude())});
        store.save(message, new KinveyClientCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onError(ex);
            }
        });
    }

    @Override
    public void resetPassword(String mail, final KinveyUserManagementCallback callback){

        try {
            // A synchronous exception from UserStore goes to onFailure. Results that arrive later
            // go straight to the caller's callback.
            UserStore.resetPassword(mail, kinveyClient, callback);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    public void setShipmentAddress(String matchId, Address toAddress, final ToggleListener callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("matchId", matchId);
        // A missing country is filled in as "DE" on the caller's Address object itself, before it
        // is sent.
        if(toAddress.getCountry()==null) {
            toAddress.setCountry("DE");
        }
        args.set("shipmentAddress", toAddress);
        endpoints.callEndpoint("ShipmentSetAddress", args, new KinveyClientCallback<Map>() {
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                callback.onFailure();
            }

            @Override
            public void onSuccess(Map result) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void fetchUser(String userId, final UserCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        // The endpoint takes a list of ids. Here it always gets one, and only the first returned
        // entry is used.
        String[] userIds = new String[]{userId};
        args.set("users", userIds);
        new Thread() {
            public void run() {
                try {
                    final GenericJson resMap = (GenericJson) endpoints.callEndpointBlocking("getUsers", args).execute();
                    // Only the fields copied below reach the new User. profilePictureLink is set
                    // only when present, while the other fields are set even when null.
                    List<ArrayMap<String, Object>> matchList = (ArrayList<ArrayMap<String, Object>>)resMap.get("user");
                    User user = new User();
                    user.setId((String)matchList.get(0).get("_id"));
                    user.setUsername((String) matchList.get(0).get("username"));
                    ArrayMap<String, Object> profilePictureLink = (ArrayMap<String, Object> )matchList.get(0).get("profilePictureLink");
                    if(profilePictureLink != null)
                        user.set("profilePictureLink", profilePictureLink);
                    user.set("home", matchList.get(0).get("home"));
                    user.set("_socialIdentity", matchList.get(0).get("_socialIdentity"));
                    user.set("socialname", matchList.get(0).get("socialname"));
                    user.set("askedAmbassador", matchList.get(0).get("askedAmbassador"));
                    user.set("isAmbassador", matchList.get(0).get("isAmbassador"));
                    user.set("ambassadorContent", matchList.get(0).get("ambassadorContent"));
                    callback.onSuccess(user);
                } catch (Exception e) {
                    logJsonError(e, "getUser");;
                    callback.onError(e);
                }
            }
        }.start();
    }

    @Override
    public void lookupUser(String userId, final JsonFailableCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("userId", userId);
        new Thread() {
            public void run() {
                try {
                    // The endpoint's JSON is passed to onSuccess as is, on the new thread.
                    final GenericJson map = (GenericJson) endpoints.callEndpointBlocking("getUserContent", args).execute();
                    callback.onSuccess(map);
                } catch (Exception e) {
                    Log.d("getUserContent", "Fail: " + e.getMessage());
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     * Saves a new message for the match id given in matchId, from the active user and with
     * acceptedMessage set. Nothing is read from the store.
     */
    @Override
    public void sendAcceptedMessage(String matchId, final MessageSingleCallback callback) {

        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);
        final Message messageObject = new Message();
        messageObject.setMatchId(matchId);
        messageObject.setUserId(kinveyClient.getActiveUser().getId());
        // Marks the message as an acceptance, with no text, location or items set.
        messageObject.setAcceptedMessage(true);
        store.save(messageObject, new KinveyClientCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onError(ex);
            }
        });
    }

    public void loadShipment(String id, final TrackingListCallback callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("shipmentId", id);
        endpoints.callEndpoint("ShipmentGet", args, new KinveyListCallback<GenericJson>() {
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                // A failure ends with onSuccess() and no arguments, not with an error callback.
                callback.onSuccess();
            }

            @Override
            public void onSuccess(List<GenericJson> list) {
                List<TrackingEvent> events = new ArrayList<>();
                for(GenericJson q : list){
                    // Each entry becomes one TrackingEvent, in list order. The list is logged
                    // before it is delivered.
                    events.add(new TrackingEvent(q));
                }
                Log.d("SHIPMENT", events.toString());
                callback.onSuccess(events);
            }
        });
    }

    /**
     * testUserId is sent under the key "userId" to UserTransferOfflineData.
     */
    @Override
    public void transferTestUserData(String testUserId, final ActionCallback callback) {

        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("userId", testUserId);
        new Thread() {
            public void run() {
                try {
                    // The endpoint's response is ignored. Only whether the call threw decides
                    // between onSuccess and onError.
                    endpoints.callEndpointBlocking("UserTransferOfflineData", args).execute();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }.start();
    }


    /**
     * An empty result reaches onError as a RuntimeException, unlike loadMatch(String,
     * MatchCallback), which then returns without any callback.
     */
    @Override
    public void fetchMatch(String key, final MatchCallback callback) {
        final DataStore<Match> store = DataStore.collection("Matches", Match.class, StoreType.NETWORK, kinveyClient);

        final Query query = kinveyClient.query();
        // _id is unique, so a successful find returns zero or one match.
        query.equals("_id", key);

        store.find(query, new KinveyListCallback<Match>() {
            @Override
            public void onSuccess(List<Match> matches) {
                if (!matches.isEmpty()) {
                    callback.onSuccess(matches.get(0));
                } else {
                    callback.onError(new RuntimeException("No results for query."));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Leaving userId null leaves the argument out. onSuccess receives null, not an empty list, when
     * no ratings come back.
     */
    @Override
    public void fetchRatings(String userId, final RatingListCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        if(userId!=null) {
            args.set("userId", userId);
        }
        endpoints.callEndpoint("getMatchRatings", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                Log.d("getMatchRatings", "failed " + e.getMessage());
                callback.onError(e);
            }

            public void onSuccess(final GenericJson r) {
                List<Rating> ratingItems = null;
                if(r!=null && r.get("ratings")!=null) {
                    List<ArrayMap<String, Object>> ratings = (List<ArrayMap<String, Object>>) r.get("ratings");
                    // {"ratings": []} and a missing ratings key both end as onSuccess(null). Two
                    // rating maps give a list of two Rating objects in response order.
                    if (ratings != null && ratings.size() > 0) {
                        ratingItems = new ArrayList<>();
                        for (ArrayMap<String, Object> ratingMap : ratings) {
                            Rating rating = new Rating(ratingMap);
                            ratingItems.add(rating);
                        }
                    }
                }
                callback.onSuccess(ratingItems);
            }
        });
    }

    @Override
    public void fetchMessages(String matchId, final MessagesCallback callback) {
        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);

        final Query queryMatchId = kinveyClient.query();
        // Fetches every message of the match, with no sort or paging, through a blocking find on a
        // new thread.
        queryMatchId.equals("matchId", matchId);

        new Thread(){
            @Override
            public void run(){
                try {
                    final List<Message> messageList = store.find(queryMatchId);
                    callback.onSuccess(messageList);
                } catch (Exception e){
                    callback.onError(e);
                }
            }
        }.start();
    }

    @Override
    public void createRating(String matchId, Integer ratingValue, String senderName, String comment, String userId, final RatingCallback callback) {
        final DataStore<Rating> store = DataStore.collection("MatchRatings", Rating.class, StoreType.NETWORK, kinveyClient);

        Rating item = new Rating();
        item.setRatingValue(ratingValue);
        item.setComment(comment);
        item.setSenderName(senderName);
        item.setUserId(userId);
        // The sender is always the active user. userId, senderName and comment come from the
        // caller unchecked.
        item.setSenderId(kinveyClient.getActiveUser().getId());
        item.setMatchId(matchId);
        store.save(item, new KinveyClientCallback<Rating>() {
            @Override
            public void onSuccess(Rating result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onError(ex);
            }
        });
    }

    @Override
    public void loginUser(final String username, final String pass, final KinveyUserCallback<User> callback){
        // Same logout-then-retry pattern as the other login methods.
        if (kinveyClient.isUserLoggedIn()){
            logout(new KinveyClientCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    loginUser(username, pass, callback);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    callback.onFailure(throwable);
                }
            });
            return;
        }
        try {
            // The caller's callback goes straight to UserStore, so its results are not changed
            // here.
            UserStore.login(username, pass, kinveyClient, callback);
        }catch (IOException e){
            callback.onFailure(e);
        }
    }

    @Override
    public void askForAmbassador(String username, String message, String email, final DoneCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("username", username);
        args.set("description", message);
        args.set("email", email);
        // Sends username, description and email to askForAmbassador. On success, the user is
        // fetched again and made active before onSuccess.
        endpoints.callEndpoint("askForAmbassador", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                Log.d("askForAmbassador", "failed " + e.getMessage());
            }

            public void onSuccess(final GenericJson r) {
                UserStore.retrieve(kinveyClient, new KinveyClientCallback<User>() {
                    @Override
                    public void onSuccess(User r) {
                        kinveyClient.setActiveUser(r);
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
            }
        });
    }

    /**
     * Calls UserItemAskQuestion with itemId plus date and text, and no _id.
     * insertAnswerToQuestion and deleteQuestion use the same endpoint and are told apart by _id,
     * editAnswer and delete.
     */
    @Override
    public void askQuestion(String itemId, String text, String date, final ConfirmCallback callback) {

        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("itemId", itemId);
        args.set("date", date);
        args.set("text", text);
        new Thread() {
            public void run() {
                try {
                    // The endpoint's response is ignored. Completion without an exception counts
                    // as success.
                    endpoints.callEndpointBlocking("UserItemAskQuestion", args).execute();
                    callback.onSuccess();
                } catch (Exception e) {
                    logJsonError(e, "insertNewQuestion");
                    callback.onError(e);
                }
            }
        }.start();
    }

    public void deleteItem(String itemId, String deleteReason, String deleteDescription, final FailableCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("itemId", itemId);
        args.set("deleteReason", deleteReason);
        // deleteDescription is sent only when non-null and non-empty. deleteReason is always sent,
        // even when null.
        if(deleteDescription!=null && !deleteDescription.isEmpty()) {
            args.set("deleteDescription", deleteDescription);
        }
        new Thread() {
            public void run() {
                try {
                    endpoints.callEndpointBlocking("deleteItem", args).execute();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }.start();
    }

    public void deleteMatch(String matchId, String deleteReason, String deleteDescription, final StatusCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("matchId", matchId);
        args.set("deleteReason", deleteReason);
        // Same optional-description rule as deleteItem, aimed at the deleteMatch endpoint with a
        // matchId.
        if(deleteDescription!=null && !deleteDescription.isEmpty()) {
            args.set("deleteDescription", deleteDescription);
        }
        new Thread() {
            public void run() {
                try {
                    endpoints.callEndpointBlocking("deleteMatch", args).execute();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }.start();
    }

    @Override
    public void saveAmbassadorContent(String title, String description, String contact, final TaskCallback callback) {
        // The map is created when absent and then filled in place. Keys other than these three are
        // kept. The user is updated and fetched again before onSuccess.
        if(kinveyClient.getActiveUser().get("ambassadorContent")==null){
            kinveyClient.getActiveUser().set("ambassadorContent", new ArrayMap<String, Object>());
        }
        Map<String, Object> ambassadorContent = (Map<String, Object>) kinveyClient.getActiveUser().get("ambassadorContent");

        ambassadorContent.put("ambassadorTitle", title);
        ambassadorContent.put("ambassadorDescription", description);
        ambassadorContent.put("ambassadorContact", contact);

        kinveyClient.getActiveUser().update(new KinveyClientCallback<User>() {
            @Override
            public void onSuccess(User user) {
                UserStore.retrieve(kinveyClient, new KinveyClientCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        kinveyClient.setActiveUser(user);
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    public void insertAnswerToQuestion(String itemId, String questionId, String answer, String date, boolean editAnswer, final OperationCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("itemId", itemId);
        // Passing the question's _id is what makes the endpoint add an answer instead of creating
        // a question.
        args.set("_id", questionId);
        args.set("text", answer);
        args.set("date", date);
        // editAnswer is sent only when true, so a new answer and an edit differ only by this key.
        if(editAnswer) {
            args.set("editAnswer", true);
        }
        new Thread() {
            public void run() {
                try {
                    endpoints.callEndpointBlocking("UserItemAskQuestion", args).execute();
                    callback.onSuccess();
                } catch (Exception e) {
                    logJsonError(e, "insertAnswerToQuestion");
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     * Calls highlightItem with itemId and highlightId.
     */
    @Override
    public void highlightItem(String itemId, String highlightId, final SimpleCallback callback) {

        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("itemId", itemId);
        args.set("highlightId", highlightId);
        endpoints.callEndpoint("highlightItem", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                // A failure is only logged, and callback receives no call.
                Log.d("highlightItem", "failed " + e.getMessage());
            }

            public void onSuccess(final GenericJson r) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void sendMessageText(String matchId, String message, final MessageSendCallback callback) {
        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);
        final Message messageObject = new Message();
        messageObject.setMatchId(matchId);
        messageObject.setUserId(kinveyClient.getActiveUser().getId());
        // A plain text message. No offer state, items or location are set.
        messageObject.setMessage(message);
        store.save(messageObject, new KinveyClientCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onError(ex);
            }
        });
    }

    public void deleteQuestion(String selectedItemId, String questionId, final HandlerCallback callback) {
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("itemId", selectedItemId);
        args.set("_id", questionId);
        // The delete flag together with _id tells UserItemAskQuestion to remove the question.
        args.set("delete", true);
        new Thread() {
            public void run() {
                try {
                    endpoints.callEndpointBlocking("UserItemAskQuestion", args).execute();
                    callback.onSuccess();
                } catch (Exception e) {
                    logJsonError(e, "deleteQuestion");
                    callback.onError(e);
                }
            }
        }.start();
    }

    @Override
    public void createUser(final String username, final String pass, final String mail, final boolean update, final KinveyUserCallback<User> callback){
        if(kinveyClient.isUserLoggedIn()){
            // A logged-in user with update set has username, password and email changed in place
            // instead of a new account being created. Without update, the user is logged out and
            // the method calls itself again.
            if(update){
                updateUserCredentials(username, pass, mail, callback);
            } else {
                logout(new KinveyClientCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        createUser(username, pass, mail, update, callback);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        callback.onFailure(throwable);
                    }
                });
            }
            return;
        }
        final User user = new User();
        // The email is stored as a user field before sign-up, which fetchEmail later reads.
        user.put("email", mail);
        UserStore.signUp(username, pass, user, kinveyClient, new KinveyClientCallback<User>() {
            @Override
            public void onSuccess(User user) {
                callback.onSuccess(user);
            }

            @Override
            public void onFailure(Throwable error) {
                logJsonError(error, "signUp");
                callback.onFailure(error);
            }
        });
    }

    private void updateUserCredentials(String username, String pass, String mail, final KinveyUserCallback<User> callback){
        // All three values are set on the active user and sent in one update. The callback
        // receives the updated user.
        kinveyClient.getActiveUser().set("username",username);
        kinveyClient.getActiveUser().set("password", pass);
        kinveyClient.getActiveUser().set("email", mail);
        kinveyClient.getActiveUser().update(new KinveyClientCallback<User>() {
            @Override
            public void onSuccess(final User result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void fetchItemImage(final String itemId, String link, final boolean useCache, final BitmapCallback callback) {

        // The cache is checked whatever useCache says; useCache only decides whether a fresh
        // download that decoded to a picture is stored. The image is decoded at full size, unlike
        // in downloadImage. Only IOException goes to onError.
        if(bitmapCache.get(itemId)!=null) {
            callback.onSuccess(bitmapCache.get(itemId));
            return;
        }

        new Thread(){
            @Override
            public void run(){
                try {
                    // The link is opened with HttpURLConnection, not the Kinvey file store that
                    // downloadImage uses.
                    final URL url = new URL(link);
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    final InputStream is = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode. That null still reaches
                    // onSuccess and is never cached.
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    connection.disconnect();
                    if(useCache && bitmap != null) {
                        KinveyService.bitmapCache.put(itemId, bitmap);
                        callback.onSuccess(bitmap);
                    } else {
                        callback.onSuccess(bitmap);
                    }

                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     * Saves an offer message with the given items for a match.
     * @param itemIds
     * @param callback
     */
    @Override
    public void sendTradeOffer(String matchId, List<String> itemIds, int additionalCash, String cashSender, final MatchCreateCallback callback) {

        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);
        final Message message = new Message();
        message.setMatchId(matchId);
        message.setUserId(kinveyClient.getActiveUser().getId());
        // The items list is stored on the message as given. An offer with additionalCash 0 or no
        // cashSender carries items only.
        message.setItems(itemIds);
        message.setOfferState(0);
        // Cash terms are attached only when a sender is given and the amount is non-zero. New
        // offers start with offerState 0, as in sendBuyOffer.
        if(cashSender != null && additionalCash!=0) {
            message.setPriceOffer(additionalCash);
            message.setCashSender(cashSender);
        }
        store.save(message, new KinveyClientCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onError(ex);
            }
        });
    }

    @Override
    public void fetchNewMessages(String matchId, List<String> knownMessageIds, final MessagesCallback callback) {

        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);

        final Query matchQuery = kinveyClient.query();
        matchQuery.equals("matchId", matchId);

        // Copies the list into an array for notIn. Known ids ["a", "b"] return only this match's
        // messages whose _id is neither a nor b.
        String[] ids = new String[knownMessageIds.size()];
        for(int i = 0; i<knownMessageIds.size(); i++){
            ids[i]=knownMessageIds.get(i);
        }
        // Messages whose ids are in knownMessageIds are left out of the result.
        matchQuery.notIn("_id", ids);

        // The blocking find runs on a new thread, and both callbacks arrive there.
        new Thread(){
            @Override
            public void run(){
                try {
                    final List<Message> messageList = store.find(matchQuery);
                    callback.onSuccess(messageList);
                } catch (Exception e){
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     * Saves an answer message with the given items and price offer for a match.
     * @param itemIds
     * @param priceOffer
     * @param callback
     */
    @Override
    public void sendBuyOffer(String matchId, List<String> itemIds, Integer priceOffer, final SwapAcceptCallback callback) {
        final DataStore<Message> store = DataStore.collection("Messages", Message.class, StoreType.NETWORK, kinveyClient);
        final Message message = new Message();
        message.setMatchId(matchId);
        message.setUserId(kinveyClient.getActiveUser().getId());
        // The price is stored even when null, with no cash sender, unlike sendTradeOffer.
        message.setPriceOffer(priceOffer);
        message.setItems(itemIds);
        message.setOfferState(0);
        store.save(message, new KinveyClientCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onError(ex);
            }
        });
    }

    /**
     * sets the liked field for an item on the server
     * @param itemId the key of the item
     * @param liked boolean if liked == true or disliked
     * @param callback callback called when the server request is fulfilled
     */
    @Override
    public void likeItem(final String itemId, final boolean liked, final PlainCallback callback){
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("itemId", itemId);
        // One endpoint serves both choices: liked=true likes the item and false dislikes it.
        args.set("liked", liked);

        endpoints.callEndpoint("likeItem", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable e) {
                logJsonError(e, "likeItem");
                callback.onError(e);
            }

            @Override
            public void onSuccess(final GenericJson r) {
                callback.onSuccess();
            }
        });
    }

    /**
     * fetches an image file, from the cache or from the file store, scaled down to about 512x512.
     * @param fileId the file id (key), also used for the cache
     * @param cache whether the downloaded bitmap is put into the cache
     * @param callback callback called when the server request is fulfilled
     */
    @Override
    public void downloadImage(String fileId, final boolean cache, final ThumbnailCallback callback){

        // Uses the same cache as fetchItemImage with the file id as key, so a cached entry is
        // returned whatever the cache flag says.
        if(bitmapCache.get(fileId)!=null) {
            callback.onSuccess(bitmapCache.get(fileId));
            return;
        }

        final FileMetaData metaData = new FileMetaData();
        metaData.setId(fileId);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            kinveyClient.getFileStore(StoreType.NETWORK).download(metaData, stream, new AsyncDownloaderProgressListener<FileMetaData>() {
                @Override
                public void progressChanged(MediaHttpDownloader mediaHttpDownloader) throws IOException {
                    // Progress is only logged and has no effect on the download.
                    Log.d("Progress", "Bytes: " + mediaHttpDownloader.getNumBytesDownloaded() + "\t Progress: " + mediaHttpDownloader.getProgress());
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onSuccess(FileMetaData file) {
                    final byte[] byteArray = stream.toByteArray();
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image bounds and allocates no pixels, so the
                    // sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    // A 2048x2048 image gets sample size 4 (halves 1024: 1 passes, 2 passes with
                    // 512, 4 fails with 256) and decodes to 512x512.
                    options.inSampleSize = KinveyService.calculateInSampleSize(options, 512, 512);
                    options.inJustDecodeBounds = false;

                    final Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,options);
                    // The cache is consulted on every call, but a new download is stored only when
                    // cache is true and it decoded to a picture.
                    if(cache && bitmap != null){
                        bitmapCache.put(fileId, bitmap);
                    }
                    callback.onSuccess(bitmap);
                }

                @Override
                public void onFailure(Throwable error) {
                    callback.onError(error);
                }

                @Override
                public void onCancelled() {
                    // A cancelled download reports onError(null).
                    callback.onError(null);
                }
            });
        } catch (Exception e){
            callback.onError(e);
        }
    }

    /**
     * Creates an offer match for the given items via the createOfferMatch endpoint
     * @param userId the user the offer is made to
     * @param itemIds the ids of the offered items
     * @param callback callback called when the server request is fulfilled
     */
    @Override
    public void createOfferMatch(String userId, String[] itemIds, @Nullable String cashSender, int cash, final JsonOnlyCallback callback){

        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        args.set("items", itemIds);
        // Cash sender and amount are sent only together, under the same rule as sendTradeOffer.
        if(cashSender != null && cash!=0) {
            args.set("cashSender", cashSender);
            args.set("additionalCash", cash);
        }
        // userId is sent as offerUser. A failure is only logged, and callback receives no call.
        args.set("offerUser", userId);
        endpoints.callEndpoint("createOfferMatch", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                logJsonError(e, "createOfferMatch");
            }

            public void onSuccess(final GenericJson r) {
                callback.onSuccess(r);
            }
        });

    }

    /**
     * this method requests the Server to update the 'votes' for the games items
     * @param likedItems the items that were liked
     * @param callback callback called when the server request is fulfilled
     */
    public void saveMatchGameVotes(List<ItemLike> likedItems, final CompletionCallback callback){

        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        // The ItemLike list is serialized as it is under "votes".
        args.set("votes", likedItems);

        endpoints.callEndpoint("MatchGameSaveVotes", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                callback.onError(e);
            }

            public void onSuccess(final GenericJson r) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void fetchNewDeals(List<String> ids, String date, final MapCallback callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();


        GenericJson types = new GenericJson();
        types.set("newMatches", true);
        types.set("newOffers", true);
        types.set("newContent", true);
        args.set("types", types);

        if(date!=null) {
            // lastModifiedTime is left out when date is null. loadedMatches is left out when ids
            // is null or empty.
            args.set("lastModifiedTime", date);
        }
        if(ids!=null && ids.size()>0){
            args.set("loadedMatches", ids);
        }

        // This request asks only for the new* types; fetchLikedPage, fetchMatchesPage, fetchOffersPage and
        // fetchDealsOverview use the same endpoint with other types.
        Log.d("LOAD", "SENT " + date);
        endpoints.callEndpoint("getDealsListObjects", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                // A failure is only logged, and callback receives no call.
                Log.d("getDealsListObjects", "failed " + e.getMessage());
            }

            public void onSuccess(final GenericJson r) {
                    callback.onSuccess(r);
            }
        });
    }

    @Override
    public void sendShipmentRequest(boolean send, String matchId, final ToggleCallback callback) {
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();
        // true sends "send" and false sends "reject". No other request type can come from here.
        args.set("requestType", send? "send" : "reject");
        args.set("matchId", matchId);
        endpoints.callEndpoint("ShipmentRequest", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable error) {
                error.printStackTrace();
                callback.onFailure();
            }

            @Override
            public void onSuccess(final GenericJson list) {
                callback.onSuccess();
            }
        });
    }

    public void loadMatchGameItems(int[] categories, String[] tags, GenericJson searchDetails, final String isoCode, double[] location, Integer radius, String[] excludedIds, boolean notRegistered, boolean ambassadorsOnly, boolean onlyActiveItems, final ItemPairCallback callback){
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();

        final GenericJson args = new GenericJson();

        // These three are set even when null, unlike tags, which are left out when null.
        args.set("notHandledRequests", excludedIds);
        args.set("categories", categories);
        args.set("searchDetails", searchDetails);
        // tags are sent under the key "hashTags" and excludedIds under "notHandledRequests", the
        // names the endpoint reads.
        if(tags!=null){
            args.set("hashTags", tags);
        }
        args.set("ambassadorItems", ambassadorsOnly);
        args.set("activeItems", onlyActiveItems);

        // An ISO code wins over coordinates. A location is sent only when a radius is also given,
        // and with neither, no area filter is sent.
        if(isoCode != null) {
            args.set("ISOCode", isoCode);
        } else if( location != null && radius !=null ) {
            double lat = location[0];
            double lon = location[1];
            args.set("lat", lat).set("lon", lon);
            args.set("radius", radius);
        }

        args.set("notRegistered", notRegistered);

        new Thread() {
            public void run() {
                try {
                    // A blocking call on a new thread, so both callbacks arrive on that thread.
                    final Map<String, Object> map = (Map<String, Object>) ((GenericJson) endpoints.callEndpointBlocking("MatchgameGetItems", args).execute());
                    // gameItems fills the first list and activeItems the second. A missing key
                    // gives an empty list, not null.
                    List<ArrayMap<String, Object>> data = (List<ArrayMap<String, Object>>) map.get("gameItems");
                    List<ArrayMap<String, Object>> active = (List<ArrayMap<String, Object>>) map.get("activeItems");

                    List<Item> results = new ArrayList<>();
                    if(data!=null){
                        for (ArrayMap<String, Object> itemMap : data) {
                            Item temp = new Item(itemMap);
                            results.add(temp);
                        }
                    }

                    List<Item> results2 = new ArrayList<>();
                    if(active!=null){
                        for (ArrayMap<String, Object> itemMap : active) {
                            Item temp = new Item(itemMap);
                            results2.add(temp);
                        }
                    }

                    callback.onSuccess(results, results2);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }.start();
    }

    @Override
    public void fetchOfflineFavorites(final Object[] loadedItemIds, final int max, final ItemListCallback callback){
        AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();

        final GenericJson args = new GenericJson();
        // loadedItemIds is sent as loadedItems. The response must contain likedItems.
        args.set("loadedItems", loadedItemIds);
        args.set("max", max);

        endpoints.callEndpoint("DealsListGetOfflineFavorites", args, new KinveyClientCallback<GenericJson>() {
            public void onFailure(final Throwable e) {
                callback.onError(e);
            }

            public void onSuccess(final GenericJson r) {
                List<ArrayMap<String, Object>> data = (ArrayList<ArrayMap<String, Object>>) r.get("likedItems");
                List<Item> results = new ArrayList<>();

                // likedItems is assumed present, and each entry becomes one Item in response
                // order.
                for (ArrayMap<String, Object> itemMap : data) {
                    Item temp = new Item(itemMap);
                    results.add(temp);
                }
                callback.onSuccess(results);
            }
        });
    }

    @Override
    public void fetchItemsByIds(final Object[] keys, final ItemsResultCallback callback){

        final DataStore<Item> store = DataStore.collection("UserItems", Item.class, StoreType.NETWORK, kinveyClient);

        final Query query = kinveyClient.query();
        // Selects the UserItems whose _id is one of keys, with no filter on swapped, deleted or
        // muted items, unlike fetchOwnItems.
        query.in("_id", keys);

        store.find(query, new KinveyListCallback<Item>(){
            @Override
            public void onSuccess(List<Item> items){
                callback.onSuccess(items);
            }

            @Override
            public void onFailure(Throwable error){
                Log.e("TAG","failed to query ",error);
                callback.onError(error);
            }
        });
    }

    public void saveMatch(String[] keys, String[] preselectedItems, final MatchLookupCallback callback){
        final AsyncCustomEndpoints endpoints = kinveyClient.customEndpoints();
        final GenericJson args = new GenericJson();

        // keys go out as userIds and preselectedItems as preSelectedItems. The whole response is
        // wrapped in one Match.
        args.set("userIds", keys);
        args.set("preSelectedItems", preselectedItems);

        endpoints.callEndpoint("MatchGameSaveMatch", args, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onFailure(final Throwable e) {
                logJsonError(e, "MatchGameSaveMatch");
                callback.onError(e);
            }

            @Override
            public void onSuccess(final GenericJson r) {
                final Match match = new Match(r);
                callback.onSuccess(match);
            }
        });
    }

    @Override
    public void refreshActiveUser(final KinveyClientCallback<User> callback){
            UserStore.retrieve(kinveyClient,
                      new KinveyClientCallback<User>() {
                          @Override
                          public void onSuccess(User r) {
                              Log.d("RETRIEVE", "Retrieved user " + r.getId());
                              // Every key of the fetched user is copied onto the existing active
                              // user object. Keys the server copy lacks keep their local values.
                              for (String key : r.keySet()){
                                  kinveyClient.getActiveUser().set(key, r.get(key));
                              }
                              // The merged user is then pushed back with update, and the callback
                              // receives the result of that update, not the fetched copy.
                              kinveyClient.getActiveUser().update(new KinveyClientCallback<User>() {
                                  @Override
                                  public void onSuccess(User r) {
                                      callback.onSuccess(r);
                                  }

                                  @Override
                                  public void onFailure(Throwable t) {
                                      callback.onFailure(t);
                                  }
                              });
                          }

                          @Override
                          public void onFailure(Throwable error) {
                              callback.onFailure(error);
                          }
                      });
    }

    /**
     * Loads the given match from the server.
     *
     * @param key      the match to load
     * @param callback the callback called when the load process is finished
     */
    @Override
    public void loadMatch(final String key, final MatchCallback callback) {
        final DataStore<Match> store = DataStore.collection("Matches", Match.class, StoreType.NETWORK, kinveyClient);

        final Query query = kinveyClient.query();
        query.equals("_id", key);

        new Thread() {
            public void run() {
                try {
                    // The find blocks, so it runs on this new thread.
                    final List<Match> matches = store.find(query);
                    // No match means no callback at all, unlike fetchMatch, which reports onError.
                    if (matches == null || matches.size() == 0) {
                        return;
                    }
                    callback.onSuccess(matches.get(0));
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }.start();
    }

    /**
     *
     * @return flag used to check if the user is logged in
     */
    @Override
    public boolean isLoggedIn(){
        // Asks the client directly. Nothing about the login state is kept in this class.
        return kinveyClient.isUserLoggedIn();
    }

    /**
     * returns the authenticated user's display name: the Facebook name for linked users, else the username
     * @return the name
     */
    @Override
    public String getDisplayName() {
        if (kinveyClient.getActiveUser().get("_socialIdentity")==null) {
            return kinveyClient.getActiveUser().getUsername();
        } else {
            // Linked users get the name entry of the facebook map. A missing name returns null.
            Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("_socialIdentity");
            final Map<String, Object> fbMap = (Map<String, Object>) map.get("facebook");

            return (String) fbMap.get("name");
        }
    }

    /**
     * returns the authenticated user's kinvey id
     * @return the kinvey id
     */
    @Override
    public String getActiveUserId(){
        // Assumes a logged-in user; getActiveUser is called without a null check.
        return this.kinveyClient.getActiveUser().getId();
    }

    /**
     * gets the current users location as a string
     * @return a string representation of the users location
     */
    @Override
    public String getHomeLocality(){
        Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("home");
        if(map==null){
            // Without a home map, a fixed fallback text is returned. A home map without locality
            // returns null.
            return "Unbekannt";
        }
        return (String) map.get("locality");
    }

    /**
     * returns the users latitude and longitude coords as a double array
     * @return the latitude and longitude coords
     */
    @Override
    public double[] getLocation(){
        double[] value = new double[2];
        Map<String, Object> map = (Map<String, Object>) kinveyClient.getActiveUser().get("home");
        // null means no usable coordinates, either because there is no home map or because lat or
        // long is missing.
        if(map==null || map.get("lat")==null ||  map.get("long")==null){
            return null;
        }
        // Values can be BigDecimal or Double, and postLocation stores them as Double. Any other
        // number type leaves the array at 0.0, 0.0.
        if(map.get("lat") instanceof BigDecimal){
            value[0] = ((BigDecimal)map.get("lat")).doubleValue();
            value[1] = ((BigDecimal)map.get("long")).doubleValue();
        } else if(map.get("lat") instanceof Double){
            value[0] = (double)map.get("lat");
            value[1] = (double)map.get("long");
        }

        return value;
    }

    @Override
    /**
     * returns whether the authenticated user is an ambassador
     * @return  the user's isAmbassador flag, false if unset
     */
    public boolean isAmbassador() {
        // The stored value is cast to boolean, so it must be a Boolean when present. An unset flag
        // returns false.
        if(kinveyClient.getActiveUser().get("isAmbassador")!=null){
            return (boolean)kinveyClient.getActiveUser().get("isAmbassador");
        } else {
            return false;
        }
    }



    /**
     * returns this users cached highlight matches
     * @return the matches
     */
    @Override
    public ArrayList getHighlightContent() {
        if(kinveyClient.getActiveUser().get("highlightContent")!=null){
            // Returns the list stored on the active user, not a copy, and null when the field is
            // unset.
            return (ArrayList) kinveyClient.getActiveUser().get("highlightContent");
        } else {
            return null;
        }
    }

}
