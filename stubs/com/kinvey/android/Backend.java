/*
 * Each request runs synchronously on the caller's thread under one class-wide lock instead of
 * going over the network, and save applies each collection's follow-up changes to items, matches
 * and users within the same call.
 */
package com.kinvey.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.kinvey.android.model.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.KinveyJsonResponseException;
import com.kinvey.java.model.FileMetaData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Kinvey service behind the client library: an in-process backend that keeps
 * users, the collections, files, likes and the custom endpoints for the life of the process, and
 * the loopback HTTP server for file links and the two plain-HTTP endpoints (port from the system
 * property kinvey.port, default 8765). Records are kept as JSON trees, so values come back as
 * google-http-client parses them: objects ArrayMap, arrays ArrayList, numbers BigDecimal.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Backend {

    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Map<String, Map<String, GenericJson>> collections = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    /** user id -> item id -> liked, in the order of the votes */
    private static final Map<String, Map<String, Boolean>> votes = new HashMap<>();
    /** name, display name, max weight kg, max length, width, height mm, base price */
    private static final Object[][] CARRIERS = {
            {"dhl", "DHL Paket", 31.5, 1200, 600, 600, 4.99},
            {"hermes", "Hermes Paket", 25, 1200, 500, 500, 4.49},
            {"dpd", "DPD Paket", 31.5, 1750, 1000, 1000, 5.49}};
    static User activeUser;
    private static HttpServer server;
    private static int port = Integer.getInteger("kinvey.port", 8765);

    private Backend() {
    }

    /**
     * Runs the work on the calling thread and hands its answer to the callback on the main looper.
     */
    public static <T> void async(KinveyClientCallback<T> callback, Callable<T> work) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The work runs before anything is posted, so the caller waits for it; only the
            // callback goes to the main looper.
            T result = call(work);
            if (callback != null) main.post(() -> callback.onSuccess(result));
        } catch (Exception e) {
            if (callback != null) main.post(() -> callback.onFailure(e));
        }
    }

    /** Runs the work on the calling thread, one request at a time. */
    public static <T> T call(Callable<T> work) throws Exception {
        synchronized (Backend.class) {
            return work.call();
        }
    }

    // ------------------------------------------------------------------ JSON records

    static GenericJson tree(Object value) throws IOException {
        return value == null ? new GenericJson() : JSON.fromString(JSON.toString(value), GenericJson.class);
    }

    public static <T> T parse(Object value, Class<T> type) throws IOException {
        return JSON.fromString(JSON.toString(value), type);
    }

    /** Answers an endpoint the way the client library parses it: an object or a list of objects. */
    static Object answer(Object value) throws IOException {
        if (!(value instanceof List)) return tree(value);
        List<GenericJson> list = new ArrayList<>();
        for (Object o : (List) value) list.add(tree(o));
        return list;
    }

    static String newId() {
        // The ids are 24 hex digits like the service's, but random rather than ordered by creation
        // time.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static Map<String, GenericJson> collection(String name) {
        return collections.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /**
     * Stores the value as a record of the collection: _id is assigned when absent, _kmd.lmt is the
     * time of this save and _acl.creator the user who first saved it. The collection's rules run
     * after.
     */
    public static GenericJson save(String name, Object value) throws IOException {
        GenericJson record = tree(value);
        if (record.get("_id") == null) record.set("_id", newId());
        GenericJson old = collection(name).get(record.get("_id"));
        Map acl = new LinkedHashMap();
        acl.put("creator", old != null ? ((Map) old.get("_acl")).get("creator") : activeUser != null ? activeUser.getId() : record.get("_id"));
        // Only lmt is kept in _kmd; the service also records the creation time as ect.
        record.set("_kmd", Collections.singletonMap("lmt", now())).set("_acl", acl);
        record = tree(record);
        collection(name).put((String) record.get("_id"), record);
        if (name.equals("UserItems")) {
            // File ids become their links, which the app opens over HTTP.
            Map links = new LinkedHashMap();
            for (Object id : list(record, "itemImages")) links.put(id, link((String) id));
            record.set("itemImagesLinks", links);
            Map thumbnail = new LinkedHashMap();
            for (Object key : map(record, "itemThumbnailLink").keySet()) {
                Object file = map(record, "itemThumbnailLink").get(key);
                thumbnail.put(key, files.containsKey(file) ? link((String) file) : file);
            }
            record.set("itemThumbnailLink", thumbnail);
        } else if (name.equals("Messages") && match(record.get("matchId")) != null) {
            GenericJson match = match(record.get("matchId"));
            match.set("lastMessage", record);
            if (Boolean.TRUE.equals(record.get("isAcceptedMessage"))) {
                addTo(match, "acceptedUsers", record.get("userId"));
                // Both accepting ends the trade: the agreed (else the preselected) items are swapped.
                if (list(match, "acceptedUsers").size() == 2) {
                    for (Object id : match.get("selectedItems") != null ? list(match, "selectedItems") : list(match, "preSelectedItems")) {
                        GenericJson item = collection("UserItems").get(id);
                        if (item != null) save("UserItems", item.set("isSwapped", true));
                    }
                }
            }
            if (new BigDecimal(2).equals(record.get("offerState"))) match.set("selectedItems", record.get("items"));
            save("Matches", match);
        } else if (name.equals("MatchRatings") && match(record.get("matchId")) != null) {
            save("Matches", addTo(match(record.get("matchId")), "ratedUsers", record.get("senderId")));
        }
        return record;
    }

    /** The records of the collection that meet the query. */
    public static List<GenericJson> find(String name, com.kinvey.java.Query query) {
        List<GenericJson> found = new ArrayList<>();
        for (GenericJson record : collection(name).values()) {
            if (query.matches(record)) found.add(record);
        }
        return found;
    }

    public static Integer delete(String name, String id) {
        return collection(name).remove(id) != null ? 1 : 0;
    }

    private static GenericJson match(Object id) {
        return collection("Matches").get(id);
    }

    private static GenericJson addTo(GenericJson record, String key, Object value) {
        List values = new ArrayList(list(record, key));
        if (!values.contains(value)) values.add(value);
        record.set(key, values);
        return record;
    }

    private static List list(Map map, String key) {
        return map != null && map.get(key) instanceof List ? (List) map.get(key) : new ArrayList();
    }

    private static Map map(Map map, String key) {
        return map != null && map.get(key) instanceof Map ? (Map) map.get(key) : new GenericJson();
    }

    private static int number(Map map, String key, int fallback) {
        return map.get(key) instanceof Number ? ((Number) map.get(key)).intValue() : fallback;
    }

    private static boolean flag(Map map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    private static KinveyJsonResponseException error(String error, String description) {
        return new KinveyJsonResponseException(error, description);
    }

    // ------------------------------------------------------------------ users

    private static GenericJson findUser(Object key) {
        for (GenericJson user : collection("user").values()) {
            if (key != null && (key.equals(user.get("_id")) || key.equals(user.get("username")) || key.equals(user.get("email")))) {
                return user;
            }
        }
        return null;
    }

    /** The stored user as others see it: everything but the password. */
    private static Map publicUser(Map user) {
        Map copy = new LinkedHashMap(user);
        copy.remove("password");
        return copy;
    }

    private static User loggedIn(GenericJson record) throws IOException {
        // No auth token is issued; the login lives only in this static field.
        activeUser = parse(publicUser(record), User.class);
        return activeUser;
    }

    private static String me() throws IOException {
        if (activeUser == null) throw error("InsufficientCredentials", "No user is logged in.");
        return activeUser.getId();
    }

    public static User signUp(String username, String password, User user) throws IOException {
        if (username == null || findUser(username) != null) {
            throw error("UserAlreadyExists", "This username is already taken. Please retry your request with a different username.");
        }
        GenericJson record = tree(user);
        record.set("username", username).set("password", password).set("_id", newId());
        activeUser = null;
        return loggedIn(save("user", record));
    }

    /** With no username, the implicit (guest) user: a new user without password. */
    public static User login(String username, String password) throws IOException {
        // The guest gets no password, so, unlike the service's implicit users, it can never log in
        // again by name.
        if (username == null) return signUp("guest-" + newId(), null, new User());
        GenericJson record = findUser(username);
        if (record == null || password == null || !password.equals(record.get("password")) || !username.equals(record.get("username"))) {
            throw error("InvalidCredentials", "Invalid credentials. Please retry your request with correct credentials.");
        }
        return loggedIn(record);
    }

    public static User retrieve() throws IOException {
        GenericJson record = collection("user").get(me());
        if (record == null) throw error("UserNotFound", "This user does not exist for this app backend.");
        return parse(publicUser(record), User.class);
    }

    public static User updateUser(User user) throws IOException {
        GenericJson record = collection("user").get(user.getId());
        GenericJson other = findUser(user.getUsername());
        if (record == null) throw error("UserNotFound", "This user does not exist for this app backend.");
        if (other != null && other != record) throw error("UserAlreadyExists", "This username is already taken.");
        GenericJson merged = tree(record);
        merged.putAll(tree(user));
        return parse(publicUser(save("user", merged)), User.class);
    }

    public static Void resetPassword(String usernameOrEmail) throws IOException {
        if (findUser(usernameOrEmail) == null) throw error("UserNotFound", "This user does not exist for this app backend.");
        // Nothing is sent: the method only confirms that the user exists, where the service would
        // e-mail a reset link.
        return null;
    }

    // ------------------------------------------------------------------ files

    public static FileMetaData saveFile(FileMetaData meta, byte[] bytes) {
        if (meta.getId() == null) meta.setId(newId());
        files.put(meta.getId(), bytes);
        return meta;
    }

    public static byte[] file(String id) throws IOException {
        if (!files.containsKey(id)) throw error("BlobNotFound", "This blob not found for this app backend.");
        return files.get(id);
    }

    static String link(String fileId) {
        // Links name this process's loopback server and stay valid as long as the file is kept,
        // where the service hands out download URLs that expire.
        return "http://127.0.0.1:" + port + "/files/" + fileId;
    }

    /**
     * Starts the loopback server once. When the port is taken it takes a free one, which file
     * links then name. The server's threads are daemons, so they never keep the process alive.
     */
    static synchronized void start() {
        if (server != null) return;
        Thread starter = new Thread(() -> {
            try {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                } catch (java.net.BindException e) {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    port = server.getAddress().getPort();
                }
                server.createContext("/", Backend::serve);
                server.start();
            } catch (IOException e) {
                Log.w("Backend", "no loopback server", e);
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * GET /files/{id} answers the file. POST /rpc/UserSignInVerifying {email, text} answers the
     * username of the user with that e-mail or name, or {error: noUser}. POST /rpc/getUsersByMail
     * {email, username} answers {} when both are free, else {errorKey}.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/files/")) {
                body = call(() -> files.get(path.substring(7)));
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                GenericJson request = JSON.fromInputStream(exchange.getRequestBody(), GenericJson.class);
                GenericJson response = call(() -> {
                    GenericJson result = new GenericJson();
                    if (path.equals("/rpc/UserSignInVerifying")) {
                        GenericJson user = findUser(request.get("text"));
                        boolean byMail = flag(request, "email");
                        if (user == null || !request.get("text").equals(user.get(byMail ? "email" : "username"))) {
                            result.set("error", "noUser");
                        } else {
                            result.set("username", user.get("username"));
                        }
                    } else if (path.equals("/rpc/getUsersByMail")) {
                        boolean name = findUser(request.get("username")) != null;
                        boolean mail = findUser(request.get("email")) != null;
                        if (name || mail) result.set("errorKey", name && mail ? "username_mail_used" : name ? "username_used" : "mail_used");
                    } else {
                        throw error("EndpointNotFound", path);
                    }
                    return result;
                });
                body = JSON.toByteArray(response);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes();
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------ custom endpoints

    private static boolean active(Map item) {
        return !flag(item, "isSwapped") && !flag(item, "isDeleted") && !flag(item, "muted");
    }

    private static Map<String, Boolean> votes(String userId) {
        return votes.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private static void vote(String userId, Object itemId, Object liked) {
        votes(userId).remove(itemId);
        votes(userId).put((String) itemId, Boolean.TRUE.equals(liked));
    }

    /** An item as the given user sees it: with liked, inDeals and the owner's picture link. */
    private static Map itemFor(String userId, Map item) {
        Map copy = new LinkedHashMap(item);
        if (Boolean.TRUE.equals(votes(userId).get(item.get("_id")))) copy.put("liked", true);
        for (GenericJson match : matchesOf(userId, null)) {
            for (Object dealItem : list(match, "items")) {
                if (item.get("_id").equals(((Map) dealItem).get("_id"))) copy.put("inDeals", true);
            }
        }
        Object link = map(findUser(item.get("userId")), "profilePictureLink").get("link");
        if (link != null) copy.put("imageURL", link);
        return copy;
    }

    private static List<Map> itemsOf(String userId) {
        List<Map> items = new ArrayList<>();
        for (GenericJson item : collection("UserItems").values()) {
            if (active(item) && userId.equals(item.get("userId"))) items.add(itemFor(userId, item));
        }
        return items;
    }

    /** The user's liked items, last liked first, without the given ids. */
    private static List<Map> likedItems(String userId, List excluded) {
        List<Map> liked = new ArrayList<>();
        for (Map.Entry<String, Boolean> vote : votes(userId).entrySet()) {
            GenericJson item = collection("UserItems").get(vote.getKey());
            if (vote.getValue() && item != null && active(item) && !excluded.contains(item.get("_id"))) {
                liked.add(0, itemFor(userId, item));
            }
        }
        return liked;
    }

    /** The user's matches, last changed first; offers only, matches only, or (null) both. */
    private static List<GenericJson> matchesOf(String userId, Boolean offers) {
        List<GenericJson> found = new ArrayList<>();
        for (GenericJson match : collection("Matches").values()) {
            if (list(match, "users").contains(userId) && (offers == null || offers == flag(match, "isOfferMatch"))) found.add(match);
        }
        found.sort((a, b) -> lmt(b).compareTo(lmt(a)));
        return found;
    }

    private static String lmt(Map record) {
        return (String) map(record, "_kmd").get("lmt");
    }

    private static <T> List<T> page(List<T> list, int skip, int max) {
        return new ArrayList<>(list.subList(Math.min(skip, list.size()), (int) Math.min(list.size(), (long) skip + Math.max(0, max))));
    }

    /** Kilometres between the item's _geoloc [lon, lat] and the point; unknown places are farthest. */
    private static double distance(Map item, double lat, double lon) {
        List geoloc = list(item, "_geoloc");
        if (geoloc.size() < 2) return Double.MAX_VALUE;
        double lat2 = Math.toRadians(((Number) geoloc.get(1)).doubleValue());
        double dLat = lat2 - Math.toRadians(lat);
        double dLon = Math.toRadians(((Number) geoloc.get(0)).doubleValue() - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** An empty category list means every category. */
    private static boolean inCategories(Map item, List categories) {
        for (Object category : categories) {
            if (((Number) category).intValue() == number(item, "itemCategory", -1)) return true;
        }
        return categories.isEmpty();
    }

    /** comments (ratings with text), deals (trades both accepted), ratings and their ids. */
    private static GenericJson ratings(String userId, GenericJson out) {
        List values = new ArrayList();
        List ids = new ArrayList();
        int comments = 0;
        int deals = 0;
        for (GenericJson rating : collection("MatchRatings").values()) {
            if (!userId.equals(rating.get("userId"))) continue;
            values.add(rating.get("ratingValue"));
            ids.add(rating.get("_id"));
            if (rating.get("comment") != null && !rating.get("comment").toString().isEmpty()) comments++;
        }
        for (GenericJson match : matchesOf(userId, null)) {
            if (list(match, "acceptedUsers").size() == 2) deals++;
        }
        return out.set("comments", comments).set("deals", deals).set("ratings", values).set("ratingIds", ids);
    }

    private static GenericJson newMatch(List userIds, List itemIds, boolean offer) throws IOException {
        List names = new ArrayList();
        List items = new ArrayList();
        for (Object id : userIds) names.add(findUser(id) != null ? findUser(id).get("username") : null);
        for (Object id : itemIds) {
            if (collection("UserItems").get(id) == null) throw error("EntityNotFound", "No item " + id);
            items.add(collection("UserItems").get(id));
        }
        return save("Matches", new GenericJson().set("users", userIds).set("usernames", names).set("items", items).set("isOfferMatch", offer));
    }

    private static GenericJson myMatch(Object matchId) throws IOException {
        GenericJson match = match(matchId);
        if (match == null || !list(match, "users").contains(me())) throw error("EntityNotFound", "No match " + matchId);
        return match;
    }

    private static Object[] carrier(Object name) throws IOException {
        for (Object[] carrier : CARRIERS) {
            if (carrier[0].equals(name)) return carrier;
        }
        throw error("CarrierNotFound", "No carrier " + name);
    }

    /** The carrier's base price plus 0.50 a started kilo; a parcel over the carrier's limits is refused. */
    private static double price(Map shipment) throws IOException {
        Object[] carrier = carrier(shipment.get("carrier"));
        Map size = map(shipment, "package");
        String[] keys = {"weight", "length", "width", "height"};
        for (int i = 0; i < keys.length; i++) {
            if (!(size.get(keys[i]) instanceof Number) || ((Number) size.get(keys[i])).doubleValue() > ((Number) carrier[i + 2]).doubleValue()) {
                throw error("PackageTooLarge", "The parcel exceeds the " + keys[i] + " limit of " + carrier[1]);
            }
        }
        return Math.round(((Double) carrier[6] + 0.5 * Math.ceil(((Number) size.get("weight")).doubleValue())) * 100) / 100.0;
    }

    /** Answers the custom endpoint from the stored records; see each case. */
    public static Object endpoint(String name, GenericJson input) throws IOException {
        GenericJson args = tree(input);
        GenericJson out = new GenericJson();
        String me = me();
        GenericJson user = collection("user").get(me);
        switch (name) {
            case "getDealsListObjects": {
                // Pages of liked items, matches and offers; or what is new or changed since
                // lastModifiedTime besides the loadedMatches.
                Map types = map(args, "types");
                Map skips = map(args, "skips");
                Map max = map(args, "max");
                if (flag(types, "likedItems")) out.set("likedItems", page(likedItems(me, new ArrayList()), number(skips, "liked", 0), number(max, "liked", Integer.MAX_VALUE)));
                if (flag(types, "listMatches")) out.set("listMatches", page(matchesOf(me, false), number(skips, "matches", 0), number(max, "matches", Integer.MAX_VALUE)));
                if (flag(types, "listOffers")) out.set("listOffers", page(matchesOf(me, true), number(skips, "offers", 0), number(max, "offers", Integer.MAX_VALUE)));
                if (flag(types, "newMatches")) {
                    String since = (String) args.get("lastModifiedTime");
                    List loaded = list(args, "loadedMatches");
                    List newMatches = new ArrayList();
                    List newOffers = new ArrayList();
                    List updateMatches = new ArrayList();
                    List updateMessages = new ArrayList();
                    for (GenericJson match : matchesOf(me, null)) {
                        if (!loaded.contains(match.get("_id"))) {
                            (flag(match, "isOfferMatch") ? newOffers : newMatches).add(match);
                        } else if (since != null && lmt(match).compareTo(since) > 0) {
                            updateMatches.add(match);
                        }
                    }
                    for (GenericJson message : collection("Messages").values()) {
                        GenericJson match = match(message.get("matchId"));
                        if (since != null && match != null && list(match, "users").contains(me) && lmt(message).compareTo(since) > 0) updateMessages.add(message);
                    }
                    out.set("newMatches", newMatches).set("newOffers", newOffers).set("updateMatches", updateMatches).set("updateMessages", updateMessages);
                }
                break;
            }
            case "DealsListGetOfflineFavorites":
                // The next max liked items after the loadedItems.
                out.set("likedItems", page(likedItems(me, list(args, "loadedItems")), 0, number(args, "max", Integer.MAX_VALUE)));
                break;
            case "getMarketPlaceItems": {
                // Active items in the categories whose name, details or hash tags hold the text,
                // nearest to lat/lon first, paged by skip and max.
                double lat = ((Number) args.get("lat")).doubleValue();
                double lon = ((Number) args.get("lon")).doubleValue();
                String text = args.get("text") == null ? "" : args.get("text").toString().toLowerCase(Locale.ROOT);
                List<Map> items = new ArrayList<>();
                for (GenericJson item : collection("UserItems").values()) {
                    String words = (item.get("itemName") + " " + Objects.toString(item.get("details"), "") + " " + list(item, "hashTags")).toLowerCase(Locale.ROOT);
                    if (active(item) && inCategories(item, list(args, "categories")) && words.contains(text)) items.add(itemFor(me, item));
                }
                items.sort((x, y) -> Double.compare(distance(x, lat, lon), distance(y, lat, lon)));
                out.set("marketPlaceItems", page(items, number(args, "skip", 0), number(args, "max", 20)));
                break;
            }
            case "MatchgameGetItems": {
                // Active items of other users not yet voted on by the user nor in
                // notHandledRequests, filtered by categories, searchDetails, hashTags, ambassador
                // owners and ISOCode or lat/lon/radius. possibleMatch names the user's own item
                // that the card's owner has liked.
                List<Map> cards = new ArrayList<>();
                for (GenericJson item : collection("UserItems").values()) {
                    GenericJson owner = findUser(item.get("userId"));
                    if (owner == null || !active(item) || me.equals(item.get("userId")) || votes(me).containsKey(item.get("_id"))
                            || list(args, "notHandledRequests").contains(item.get("_id")) || !inCategories(item, list(args, "categories"))
                            || (flag(args, "ambassadorItems") && !flag(owner, "isAmbassador"))
                            || (args.get("ISOCode") != null && item.get("countryCode") != null && !args.get("ISOCode").equals(item.get("countryCode")))
                            || (args.get("radius") != null && distance(item, ((Number) args.get("lat")).doubleValue(), ((Number) args.get("lon")).doubleValue()) > ((Number) args.get("radius")).doubleValue())) {
                        continue;
                    }
                    boolean wanted = true;
                    Map filter = map(map(args, "searchDetails"), String.valueOf(number(item, "itemCategory", -1)));
                    for (Object key : filter.keySet()) {
                        Object detail = map(item, "additionalDetails").get(key);
                        List options = list(filter, (String) key);
                        wanted &= detail == null || options.isEmpty() || options.contains(detail.toString());
                    }
                    if (args.get("hashTags") != null) {
                        List tags = new ArrayList(list(item, "hashTags"));
                        tags.retainAll(list(args, "hashTags"));
                        wanted &= !tags.isEmpty();
                    }
                    if (!wanted) continue;
                    Map card = itemFor(me, item);
                    for (Map mine : itemsOf(me)) {
                        if (Boolean.TRUE.equals(votes(owner.get("_id").toString()).get(mine.get("_id"))) && !card.containsKey("possibleMatch")) {
                            card.put("possibleMatch", mine.get("_id"));
                        }
                    }
                    cards.add(card);
                }
                out.set("gameItems", page(cards, 0, 20));
                if (flag(args, "activeItems")) out.set("activeItems", itemsOf(me));
                break;
            }
            case "fetchPreGameItems": {
                // The first run's cards: active items of other users not yet voted on by the user,
                // without possibleMatch (the game holds no own items then); {message} when there
                // are none.
                List<Map> cards = new ArrayList<>();
                for (GenericJson item : collection("UserItems").values()) {
                    if (active(item) && !me.equals(item.get("userId")) && !votes(me).containsKey(item.get("_id"))) cards.add(itemFor(me, item));
                }
                if (cards.isEmpty()) out.set("message", "noPreGameItems");
                else out.set("gameItems", page(cards, 0, 20));
                break;
            }
            case "likeItem":
                // Records the user's like or dislike of itemId.
                vote(me, args.get("itemId"), args.get("liked"));
                break;
            case "MatchGameSaveVotes":
                // Records each vote {itemId, liked}.
                for (Object v : list(args, "votes")) vote(me, ((Map) v).get("itemId"), ((Map) v).get("liked"));
                break;
            case "MatchGameSaveMatch":
                // A match of the two users over their preSelectedItems.
                out = save("Matches", newMatch(list(args, "userIds"), list(args, "preSelectedItems"), false).set("preSelectedItems", list(args, "preSelectedItems")));
                break;
            case "createOfferMatch": {
                // An offer match between the user and offerUser over the items, and its first
                // message offering them (with the cash, when both cash keys are sent).
                List users = new ArrayList();
                users.add(me);
                users.add(args.get("offerUser"));
                GenericJson match = newMatch(users, list(args, "items"), true);
                GenericJson message = new GenericJson().set("matchId", match.get("_id")).set("userId", me).set("items", list(args, "items")).set("offerState", 0);
                if (args.get("cashSender") != null) message.set("cashSender", args.get("cashSender")).set("priceOffer", args.get("additionalCash"));
                save("Messages", message);
                out.set("match", match(match.get("_id")));
                break;
            }
            case "deleteMatch":
                // Removes the user's match.
                collection("Matches").remove(myMatch(args.get("matchId")).get("_id"));
                break;
            case "deleteItem": {
                // Marks the user's item deleted, with the reason.
                GenericJson item = collection("UserItems").get(args.get("itemId"));
                if (item == null || !me.equals(item.get("userId"))) throw error("EntityNotFound", "No item " + args.get("itemId"));
                save("UserItems", item.set("isDeleted", true).set("deleteReason", args.get("deleteReason")).set("deleteDescription", args.get("deleteDescription")));
                break;
            }
            case "UserItemAskQuestion": {
                // Adds a question to the item (newest first); with _id answers it, edits the
                // answer, or with delete removes it.
                GenericJson item = collection("UserItems").get(args.get("itemId"));
                if (item == null) throw error("EntityNotFound", "No item " + args.get("itemId"));
                List questions = new ArrayList(list(item, "questions"));
                Map question = null;
                for (Object q : questions) {
                    if (args.get("_id") != null && args.get("_id").equals(((Map) q).get("_id"))) question = (Map) q;
                }
                if (args.get("_id") == null) {
                    question = new LinkedHashMap();
                    question.put("_id", newId());
                    question.put("text", args.get("text"));
                    question.put("date", args.get("date"));
                    question.put("userId", me);
                    question.put("username", user.get("username"));
                    question.put("imageURL", map(user, "profilePictureLink").get("link"));
                    question.put("facebookId", user.get("facebookId"));
                    questions.add(0, question);
                } else if (question == null) {
                    throw error("EntityNotFound", "No question " + args.get("_id"));
                } else if (flag(args, "delete")) {
                    questions.remove(question);
                } else {
                    question.put("answer", args.get("text"));
                    question.put("answername", user.get("username"));
                    question.put("answerDate", args.get("date"));
                }
                save("UserItems", item.set("questions", questions));
                break;
            }
            case "fetchRatings":
                // The counts and ratings of the given user.
                ratings((String) args.get("user"), out);
                break;
            case "getMatchRatings": {
                // The ratings the given user (or the active user) received.
                List list = new ArrayList();
                for (GenericJson rating : collection("MatchRatings").values()) {
                    if ((args.get("userId") != null ? args.get("userId") : me).equals(rating.get("userId"))) list.add(rating);
                }
                out.set("ratings", list);
                break;
            }
            case "getUsers": {
                // The users with the given ids, names or e-mails.
                List users = new ArrayList();
                for (Object key : list(args, "users")) {
                    if (findUser(key) != null) users.add(publicUser(findUser(key)));
                }
                out.set("user", users);
                break;
            }
            case "getUserContent": {
                // The user, the user's active items and rating counts.
                GenericJson other = findUser(args.get("userId"));
                if (other == null) throw error("UserNotFound", "No user " + args.get("userId"));
                ratings((String) other.get("_id"), out).set("user", publicUser(other)).set("items", itemsOf((String) other.get("_id")));
                break;
            }
            case "UserTransferOfflineData": {
                // Hands the items, likes and matches of the guest user userId to the active user.
                Object guest = args.get("userId");
                if (findUser(guest) == null) throw error("UserNotFound", "No user " + guest);
                if (guest.equals(me)) break;
                for (GenericJson item : new ArrayList<>(collection("UserItems").values())) {
                    if (guest.equals(item.get("userId"))) save("UserItems", item.set("userId", me));
                }
                for (Map.Entry<String, Boolean> v : votes(guest.toString()).entrySet()) vote(me, v.getKey(), v.getValue());
                for (GenericJson match : matchesOf(guest.toString(), null)) {
                    Collections.replaceAll(list(match, "users"), guest, me);
                    save("Matches", match);
                }
                votes.remove(guest);
                collection("user").remove(guest);
                break;
            }
            case "askForAmbassador":
                // Records the user's request to become an ambassador.
                save("user", user.set("askedAmbassador", true));
                break;
            case "setHighlights": {
                // Adds numberOfItems bought highlights {_id, location, duration} to the user.
                List highlights = new ArrayList(list(user, "highlightContent"));
                for (int i = 0; i < number(args, "numberOfItems", 0); i++) {
                    highlights.add(new GenericJson().set("_id", newId()).set("location", args.get("location")).set("duration", args.get("duration")));
                }
                save("user", user.set("highlightContent", highlights));
                break;
            }
            case "highlightItem": {
                // Moves the user's highlight highlightId onto the user's item itemId.
                GenericJson item = collection("UserItems").get(args.get("itemId"));
                List highlights = new ArrayList(list(user, "highlightContent"));
                Map highlight = null;
                for (Object h : highlights) {
                    if (((Map) h).get("_id").equals(args.get("highlightId"))) highlight = (Map) h;
                }
                if (item == null || highlight == null || !me.equals(item.get("userId"))) throw error("EntityNotFound", "No highlight or item");
                highlights.remove(highlight);
                save("user", user.set("highlightContent", highlights));
                save("UserItems", item.set("highlightContent", highlight));
                break;
            }
            case "updateProfilePicture": {
                // Makes the file fileId the user's picture: {link}.
                file((String) args.get("fileId"));
                out.set("link", link((String) args.get("fileId")));
                save("user", user.set("profilePictureLink", out));
                break;
            }
            case "ShipmentRequest": {
                // "send" adds the user to the match's shipmentUsers; "reject" clears them.
                GenericJson match = myMatch(args.get("matchId"));
                save("Matches", "send".equals(args.get("requestType")) ? addTo(match, "shipmentUsers", me) : match.set("shipmentUsers", new ArrayList()));
                break;
            }
            case "ShipmentSetAddress": {
                // Stores the user's shipment address on the match.
                GenericJson match = myMatch(args.get("matchId"));
                Map addresses = new LinkedHashMap(map(match, "shipmentAddresses"));
                addresses.put(me, args.get("shipmentAddress"));
                save("Matches", match.set("shipmentAddresses", addresses));
                break;
            }
            case "ShipmentCarriers": {
                // The carrier table.
                List carriers = new ArrayList();
                for (Object[] c : CARRIERS) {
                    GenericJson size = new GenericJson().set("weight", c[2]).set("l", c[3]).set("w", c[4]).set("h", c[5]);
                    carriers.add(new GenericJson().set("name", c[0]).set("display_name", c[1]).set("maxSize", size));
                }
                return answer(carriers);
            }
            case "ShipmentQuote":
                // The price of the parcel with that carrier.
                out.set("price", price(map(args, "shipment")));
                break;
            case "ShipmentCreate": {
                // A shipment of the user on the match, with a tracking number and its first
                // tracking event.
                Map request = map(args, "shipment");
                GenericJson match = myMatch(request.get("matchId"));
                String id = newId();
                GenericJson event = new GenericJson().set("id", newId()).set("timestamp", now()).set("status", "created")
                        .set("location", map(request, "from").get("city")).set("details", "Sendungsdaten übermittelt");
                GenericJson shipment = tree(request).set("shipment", new GenericJson().set("id", id).set("events", Collections.singletonList(event)))
                        .set("carrier_tracking_no", id).set("price", price(request)).set("userId", me);
                shipment.remove("paypalPayment");
                Map shipments = new LinkedHashMap(map(match, "shipments"));
                shipments.put(me, shipment);
                save("Matches", match.set("shipments", shipments));
                out.set("shipment", shipment);
                break;
            }
            case "ShipmentGet":
                // The tracking events of the shipment.
                for (GenericJson match : collection("Matches").values()) {
                    for (Object shipment : map(match, "shipments").values()) {
                        if (map((Map) shipment, "shipment").get("id").equals(args.get("shipmentId"))) {
                            return answer(list(map((Map) shipment, "shipment"), "events"));
                        }
                    }
                }
                throw error("EntityNotFound", "No shipment " + args.get("shipmentId"));
            default:
                throw error("EndpointNotFound", "No custom endpoint " + name);
        }
        return answer(out);
    }
}
