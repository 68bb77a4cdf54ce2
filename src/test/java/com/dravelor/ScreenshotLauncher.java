/*
 * Drives the app under Robolectric from system properties: launch.activity, launch.extras and
 * launch.offline set up the start, and launch.steps is a semicolon-separated list of verb:arg
 * steps. Each step runs through run and then settle. settle idles the main looper, opens the
 * activities the app started, closes finished screens while passing their results down, and
 * finally prints the top screen and saves its PNG. screens is the stack of running activities.
 * requests queues what the app asked of other apps until pick:, place: or cancel answers it, and
 * places links answered places to PlaceGeocoder's lookups.
 */
package com.dravelor;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;
import com.kinvey.java.model.FileMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's start command (see README), not a test: runs the launcher activity (or another) under
 * Robolectric the way a person meets it, follows the activities the app starts, carries results
 * back to their callers, runs the given steps, and prints each screen's texts and writes its PNG to
 * target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenshotLauncher.PlaceGeocoder.class)
public class ScreenshotLauncher {

    /** One running screen of the app and the request it was started with. */
    private static class Screen {
        /**
         * Built by open and set up there; closeFinished and restart take it down.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * -1 for a plain start; only a value of 0 or more makes closeFinished deliver a result to
         * the screen below.
         */
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** A request the app sent to another app (gallery, camera, crop, place picker), not yet answered. */
    private static class Request {
        final Intent intent;
        final int requestCode;
        /**
         * The top screen when the request was made; it gets the answer, and it is null if no
         * screen was open.
         */
        final Screen caller;

        Request(Intent intent, int requestCode, Screen caller) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    /** The places place: handed out (address, lat, lng), which the host's geocoder finds again. */
    private static final List<String[]> places = new ArrayList<>();

    /**
     * Used as a stack: push and peek work at the head, so peek gives the top screen.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /**
     * Kept in arrival order; pick:, place: and cancel each answer the oldest request.
     */
    private final Deque<Request> requests = new ArrayDeque<>();
    private final File outDir = new File("target/screenshots");
    /**
     * Counts written PNGs and numbers the next file, so the file names sort in the order shown.
     */
    private int shot;
    /**
     * The toast count already printed; show prints a toast only when the shown count has passed
     * it.
     */
    private int toasts;
    private Application app;
    /**
     * The latest opened activity: followStarted reads its started activities, and a permission
     * request is answered to it.
     */
    private Activity lastActivity;
    /**
     * Set by push: to the newest notification it posted; notification: sends that notification's
     * content intent.
     */
    private Notification latestNotification;

    @Test
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        outDir.mkdirs();
        // Old shots are removed so every file in the directory comes from this run.
        for (File old : outDir.listFiles()) {
            old.delete();
        }
        // Granted before the first screen, so the app's permission checks pass from its first
        // onCreate.
        grantPermissions();
        // As on a phone with animations switched off: an endless animation (the first upload's
        // confetti) would keep the main looper busy for good, each frame coming at once.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // -Dlaunch.offline=true makes the connectivity service report a disconnected Wi-Fi network
        // as the active one.
        if (Boolean.getBoolean("launch.offline")) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                    android.net.NetworkInfo.State.DISCONNECTED));
        }

        startFirstScreen(System.getProperty("launch.activity", ""));
        String steps = System.getProperty("launch.steps", "");
        // Blank pieces, such as one after a trailing semicolon, are skipped; e.g.
        // "type:a=1;click:b" runs two steps.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
            }
        }
    }

    private void startFirstScreen(String name) throws Exception {
        Intent intent;
        if (name.isEmpty()) {
            // An empty name opens the package's launcher activity, as tapping the app's icon
            // would.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent();
            // A name without a dot is a class in the app's activity package:
            // ShipmentStatusActivity becomes com.dravelor.ui.view.activity.ShipmentStatusActivity.
            intent.setClassName(app, name.contains(".") ? name : "com.dravelor.ui.view.activity." + name);
        }
        putExtras(intent, System.getProperty("launch.extras", ""));
        // -1 marks a plain start, so no result is delivered anywhere when this screen finishes.
        open(intent, -1);
        settle("start");
        if (name.isEmpty()) {
            // The splash stays for two seconds, then moves on.
            run("wait:2000");
        }
    }

    /** Extras as key=value;key=int:4;key=bool:true;key=long:5;key=double:1.5;key=item:Name (default String). */
    private static void putExtras(Intent intent, String extras) throws Exception {
        for (String extra : extras.split(";")) {
            // Only the first '=' splits, so values may contain '='; pieces without one are
            // skipped.
            int eq = extra.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = extra.substring(0, eq).trim();
            // The value is not trimmed, so a space after '=' stays part of a String extra.
            String value = extra.substring(eq + 1);
            if (value.startsWith("int:")) {
                intent.putExtra(key, Integer.parseInt(value.substring(4)));
            } else if (value.startsWith("bool:")) {
                intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            } else if (value.startsWith("long:")) {
                intent.putExtra(key, Long.parseLong(value.substring(5)));
            } else if (value.startsWith("double:")) {
                intent.putExtra(key, Double.parseDouble(value.substring(7)));
            } else if (value.startsWith("item:")) {
                // The stored article of that name (none yet: no extra), as the app hands it on
                for (GenericJson record : Backend.find("UserItems", new Query().equals("itemName", value.substring(5)))) {
                    // Several articles of that name are put in turn under one key, so the last one
                    // found remains.
                    intent.putExtra(key, Backend.parse(record, Item.class));
                }
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private void run(String step) throws Exception {
        // The first colon splits verb and argument, so an argument may hold more colons; "back"
        // has an empty argument.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click":
                View view = find(arg);
                if (view == null) {
                    throw new IllegalArgumentException("No visible view '" + arg + "' on " + describeTop());
                }
                // Climbs to the view directly inside an AdapterView, or to the top of the tree
                // when there is none.
                View row = view;
                while (!(row.getParent() instanceof AdapterView) && row.getParent() instanceof View) {
                    row = (View) row.getParent();
                }
                // A view that is not clickable itself but sits in a list row counts as a tap on
                // that row.
                if (!view.isClickable() && row.getParent() instanceof AdapterView) {
                    // A row of a list or grid (a dialog's choices, a category): the list's item click.
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    if (!list.isEnabled() || (list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position))) {
                        System.out.println("== click:" + arg + ": the row is disabled");
                    } else {
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    }
                } else if (!view.isEnabled()) {
                    // As on a phone, a disabled view takes no tap (performClick would run its listener).
                    System.out.println("== click:" + arg + ": the view is disabled");
                } else {
                    view.performClick();
                }
                break;
            case "type":
                // type:name=text: everything after the first '=' is the text; without an '=' the
                // substring calls throw.
                int eq = arg.indexOf('=');
                View field = find(arg.substring(0, eq));
                if (!(field instanceof TextView)) {
                    throw new IllegalArgumentException("No text field '" + arg.substring(0, eq) + "' on " + describeTop());
                }
                ((TextView) field).setText(arg.substring(eq + 1));
                break;
            case "done":
                // done:id_name: the keyboard's Done key in that field.
                ((TextView) find(arg)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "menu":
                // The menu item carries only the id, so onOptionsItemSelected sees no title or
                // checked state.
                top().activity().onOptionsItemSelected(new RoboMenuItem(id(arg)));
                break;
            case "back":
                // A visible dialog takes the back press first, since on a device it is the window
                // with focus.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().activity().onBackPressed();
                }
                break;
            case "wait":
                // Real time passes too: the app's own code and its background work read the wall clock.
                frames(Long.parseLong(arg));
                break;
            case "pick":
                answerWithFile(new File(arg));
                break;
            case "place":
                answerPlace(arg.split("\\|"));
                break;
            case "cancel":
                // Answers the oldest request with RESULT_CANCELED and no data; with none open,
                // pollFirst gives null and the step throws.
                Request request = requests.pollFirst();
                deliver(request.caller, request.requestCode, Activity.RESULT_CANCELED, null);
                break;
            case "location":
                // location:lat,lng, latitude first; the fix reaches the app's location listeners
                // through the LocationManager shadow.
                String[] latLng = arg.split(",");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latLng[0]));
                location.setLongitude(Double.parseDouble(latLng[1]));
                location.setTime(System.currentTimeMillis());
                LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                shadowOf(lm).simulateLocation(location);
                break;
            case "push":
                // push:text sends the text under "msg" as a C2DM-action broadcast limited to the
                // app's own package.
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
                push.setPackage(app.getPackageName());
                push.putExtra("msg", arg);
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // A snapshot taken before the broadcast, so only notifications this push posts can
                // become the latest.
                List<Notification> before = shadowOf(manager).getAllNotifications();
                app.sendBroadcast(push);
                idle();
                Intent service;
                // Robolectric only records started services, so each one the receiver started is
                // built here and given one start command.
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    if (service.getComponent() == null) {
                        continue; // another app's service (Facebook asks Play services for the ad id)
                    }
                    Class<?> cls = Class.forName(service.getComponent().getClassName());
                    android.app.Service started = Robolectric.buildService(cls.asSubclass(android.app.Service.class), service)
                            .create().startCommand(0, 1).get();
                    if (started instanceof android.app.IntentService) {
                        // an IntentService handles its intent on its own thread: wait for it
                        shadowOf((android.os.Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
                    }
                }
                idle();
                for (Notification posted : shadowOf(manager).getAllNotifications()) {
                    if (!before.contains(posted)) {
                        // When several are new, the last in the list is kept for notification:.
                        latestNotification = posted;
                    }
                }
                printNotifications();
                break;
            case "notification":
                // Fires the PendingIntent as a tap would, and the following settle looks for the
                // activity it started. When no push: has set a notification, this throws.
                latestNotification.contentIntent.send();
                break;
            case "restart":
                // Tears down every screen, top first; restart returns without settle because
                // startFirstScreen settles on its own.
                while (!screens.isEmpty()) {
                    screens.pop().controller.pause().stop().destroy();
                }
                idle();
                // Forgets the starts recorded by the torn-down screens, so they are not followed
                // again.
                shadowOf(app).clearNextStartedActivities();
                // restart:Name starts that activity instead of the first one
                startFirstScreen(arg.isEmpty() ? System.getProperty("launch.activity", "") : arg);
                return;
            case "trade":
                trade(arg.split(","));
                break;
            case "rate":
                // A limit of 3 keeps commas inside the comment: "X,4,gut, danke" gives the comment
                // "gut, danke".
                rate(arg.split(",", 3));
                break;
            case "article":
                article(arg);
                break;
            case "swipe":
                // swipe:card=300: drags the top (last) child of that view sideways by 300 px and
                // lets it go; 0 is a tap. From then on frames come only as time passes, in steps,
                // so the match's endless confetti lets the looper rest.
                int equals = arg.indexOf('=');
                ViewGroup stack = (ViewGroup) find(arg.substring(0, equals));
                View topCard = stack.getChildAt(stack.getChildCount() - 1);
                float dx = Float.parseFloat(arg.substring(equals + 1));
                ShadowChoreographer.setPaused(true);
                // Down at 0, move to dx, up at dx, all at time 0: the card sees one drag and its
                // release.
                topCard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                topCard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, 0, 0));
                topCard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, 0, 0));
                frames(1000);
                break;
            case "articles":
                articles(Integer.parseInt(arg));
                break;
            case "ambassador":
                // ambassador:Ben: the service makes that user an ambassador (a later login: reads it).
                Backend.save("user", Backend.find("user", new Query().equals("username", arg)).get(0).set("isAmbassador", true));
                break;
            case "login":
                // login:Ben: that user (made by trade:) is signed in.
                Backend.login(arg, "geheim12!");
                break;
            // Does nothing itself; the settle after the switch prints the screen and saves its
            // PNG.
            case "shot":
                break;
            default:
                // An unknown verb stops the whole run.
                throw new IllegalArgumentException("Unknown step '" + step + "'");
        }
        // Every step except restart ends here, giving one printout and, once the window has a
        // size, one PNG.
        settle(step);
    }

    /**
     * trade:Anna,Ben: two new users (password geheim12!), each with an article, and their match
     * "trade" whose last message is Anna's swap offer that Ben accepted; Anna stays signed in.
     */
    private void trade(String[] names) throws Exception {
        String[] ids = new String[2];
        List<GenericJson> items = new ArrayList<>();
        // Runs index 1 and then 0, so the first name signs up last and stays signed in;
        // items.add(0, …) keeps the articles in name order.
        for (int i = 1; i >= 0; i--) {
            ids[i] = Backend.signUp(names[i], "geheim12!", (User) new User().set("email", names[i].toLowerCase() + "@example.com")).getId();
            Item item = new Item();
            item.setItemName("Artikel von " + names[i]);
            Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            // The first user's photo is red and the second user's is blue.
            photo.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            AtomicReference<Item> saved = new AtomicReference<>();
            // Only the first of three image slots holds a photo; saved is set by the callback when
            // the upload ends.
            KinveyService.getInstance().uploadItemImages(item, new Bitmap[]{photo, null, null}, saved::set);
            // Waits up to 100 rounds of 20 ms, about two seconds, idling the main looper so a
            // callback posted there can run; if none comes, saved.get() below gives null and the
            // line throws.
            for (int wait = 0; saved.get() == null && wait < 100; wait++) {
                Thread.sleep(20);
                idle();
            }
            // The stored record is read back by id and goes into the match's items.
            items.add(0, Backend.find("UserItems", new Query().equals("_id", saved.get().getId())).get(0));
        }
        List<Object> itemIds = Arrays.asList(items.get(0).get("_id"), items.get(1).get("_id"));
        // users, usernames and items share one order: index 0 is the first name, its id and its
        // article.
        Backend.save("Matches", new GenericJson().set("_id", "trade").set("users", Arrays.asList(ids)).set("usernames", Arrays.asList(names)).set("items", items));
        // The message's sender is the first user, and the message names both article ids in name
        // order.
        Backend.save("Messages", new GenericJson().set("matchId", "trade").set("userId", ids[0]).set("items", itemIds).set("offerState", 2));
    }

    /** rate:Ben,4,Toller Tausch: Ben rates the other user of the match "trade" (4 stars, comment). */
    private void rate(String[] args) throws Exception {
        GenericJson match = Backend.find("Matches", new Query().equals("_id", "trade")).get(0);
        List users = (List) match.get("users");
        // indexOf gives the rater's slot and 1 - sender gives the rated user's; an unknown name
        // gives -1, and users.get(-1) throws.
        int sender = ((List) match.get("usernames")).indexOf(args[0]);
        // The stars are parsed into a BigDecimal, so "4" is stored exactly as 4.
        Backend.save("MatchRatings", new GenericJson().set("matchId", "trade").set("senderId", users.get(sender)).set("senderName", args[0])
                .set("userId", users.get(1 - sender)).set("ratingValue", new java.math.BigDecimal(args[1])).set("comment", args[2]));
    }

    /**
     * Lets ms of looper time pass in frames of 100 ms, each after as much real time, so that work
     * a frame starts on other threads (an image Glide fetches and decodes) is there by a later one.
     */
    private void frames(long ms) throws InterruptedException {
        // E.g. 250 ms gives frames of 100, 100 and 50 ms, and 0 gives none; each frame sleeps
        // first and then moves the looper clock by the same amount.
        for (long passed = 0; passed < ms; passed += 100) {
            Thread.sleep(Math.min(100, ms - passed));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - passed)));
        }
    }

    /**
     * article:Ben: a new user (password geheim12!) with one article near Berlin, named after the
     * user; that user stays signed in.
     */
    private void article(String name) throws Exception {
        Backend.signUp(name, "geheim12!", (User) new User().set("email", name.toLowerCase() + "@example.com"));
        Item item = new Item();
        item.setItemName("Artikel von " + name);
        item.setItemCategory(1);
        // Longitude comes first, then latitude: 13.40 east, 52.52 north.
        item.setLocation(new double[]{13.40, 52.52});
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The red channel is the name's hash masked to 0 to 255, so different names tend to get
        // different colors.
        photo.eraseColor(Color.rgb(name.hashCode() & 255, 120, 200));
        AtomicReference<Item> saved = new AtomicReference<>();
        KinveyService.getInstance().uploadItemImages(item, new Bitmap[]{photo, null, null}, saved::set);
        // The same bounded wait as in trade: up to 100 rounds of 20 ms while the main looper
        // idles.
        for (int wait = 0; saved.get() == null && wait < 100; wait++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * articles:25: a new user "Verkäufer" with that many articles, then the new user "Kim" (password
     * geheim12!, at home in Darmstadt) is signed in. Article
     * i is "Artikel i" with hashtag "nri", in category i % 19, i km north of Darmstadt; every tenth
     * from the first is highlighted in the marketplace.
     */
    private void articles(int count) throws Exception {
        String seller = Backend.signUp("Verkäufer", "geheim12!", (User) new User().set("email", "verkaeufer@example.com")).getId();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // Encoded once; each article gets its own saved file made from these bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 1; i <= count; i++) {
            String file = Backend.saveFile(new FileMetaData(), png.toByteArray()).getId();
            Item item = new Item();
            item.setUserId(seller);
            item.setItemName("Artikel " + i);
            // i % 19 runs from 1 to 18 and then gives 0 at i = 19.
            item.setItemCategory(i % 19);
            item.setHashTags(Arrays.asList("nr" + i));
            // 0.009 degrees of latitude is about 1 km, so article 25 lies about 25 km north.
            item.setLocation(new double[]{8.6534499, 49.8727891 + i * 0.009});
            item.setItemImages(Arrays.asList(file));
            // The single key "0" is what CardItem.getImageUrl reads as the first key.
            item.setItemThumbnailLink(new GenericJson().set("0", file));
            // i % 10 == 1 picks articles 1, 11, 21 and so on; the rest get no highlight.
            item.setHighlightContent(i % 10 == 1 ? Collections.singletonMap("location", "mp") : null);
            Backend.save("UserItems", item);
        }
        // The last sign-up is the user left signed in; its home is the point the articles count
        // north from.
        Backend.signUp("Kim", "geheim12!", (User) new User().set("email", "kim@example.com")
                .set("home", new GenericJson().set("lat", 49.8727891).set("long", 8.6534499)));
    }

    /** Runs what the step set off, follows new and finished activities, then shows the screen. */
    private void settle(String step) {
        // At most 20 rounds, so a screen that starts another every time cannot loop forever. Each
        // round idles, opens new screens and closes finished ones, and the loop stops once nothing
        // moved.
        for (int round = 0; round < 20; round++) {
            idle();
            boolean moved = followStarted();
            moved |= closeFinished();
            if (!moved) {
                break;
            }
        }
        show(step);
    }

    private void idle() {
        // Runs the main looper's tasks that are due now; delayed tasks wait for frames.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent, int requestCode) {
        // The top screen before the new one is pushed; null for the first screen.
        Screen caller = screens.peek();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // As on a phone where the user has allowed them: every permission asked for is
            // granted, back through Activity's own dispatch to the screen's onRequestPermissionsResult
            // (which also ends the pending request, so a later one is asked anew).
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] granted = new int[names.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            Intent data = new Intent();
            data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names);
            data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
            // Sent to lastActivity as the asking screen, under the who string Activity uses for
            // its own permission requests.
            shadowOf(lastActivity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
            return;
        }
        Class<? extends Activity> cls = appActivity(intent);
        // Anything not declared as an app activity waits in requests for pick:, place: or cancel.
        if (cls == null) {
            requests.add(new Request(intent, requestCode, caller));
            System.out.println("== request to another app: " + describe(intent) + " (answer with pick:, place: or cancel)");
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK empties the stack first; with no caller left, no calling
        // activity is set and no result goes back.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) {
                Screen old = screens.pop();
                old.controller.pause().stop().destroy();
            }
            caller = null;
        }
        // As on a device, the caller pauses before the new screen starts and stops after that
        // screen is set up; a finishing caller is left to closeFinished.
        if (caller != null && !caller.activity().isFinishing()) {
            caller.controller.pause();
        }
        // Built with the intent itself, so getIntent in the new screen returns it with its extras.
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent), requestCode, intent);
        screens.push(screen);
        lastActivity = screen.activity();
        if (caller != null && requestCode >= 0) {
            // As on a device, a screen started for a result knows who called it.
            shadowOf(screen.activity()).setCallingActivity(caller.activity().getComponentName());
        }
        // setup runs create, start, postCreate and resume and makes the window visible, so the
        // screen can be measured and drawn.
        screen.controller.setup();
        if (caller != null && !caller.activity().isFinishing()) {
            caller.controller.stop();
        }
    }

    private boolean followStarted() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // getNextStartedActivityForResult hands out the most recent start first; inserting at 0
        // restores start order, so the last one started ends on top.
        while (lastActivity != null && (next = shadowOf(lastActivity).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        // Afterwards the app-wide record is cleared too, so no start is followed twice.
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult intent : started) {
            open(intent.intent, intent.requestCode);
        }
        return !started.isEmpty();
    }

    private boolean closeFinished() {
        boolean moved = false;
        // Walks a copy because screens changes inside the loop, starting from the head, so the top
        // is handled before the screens below.
        for (Screen screen : new ArrayList<>(screens)) {
            if (!screen.activity().isFinishing()) {
                continue;
            }
            // Only a finishing top screen passes its result down and resumes the one below; a
            // finishing screen further down simply goes away.
            boolean wasTop = screen == screens.peek();
            screens.remove(screen);
            screen.controller.pause();
            Screen below = screens.peek();
            if (wasTop && below != null) {
                ShadowActivity shadow = shadowOf(screen.activity());
                // Code and data come from setResult; a screen finished without it delivers
                // RESULT_CANCELED.
                if (screen.requestCode >= 0) {
                    deliver(below, screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                // restart then resume walks the screen below through onRestart, onStart and
                // onResume.
                below.controller.restart().resume();
            }
            screen.controller.stop().destroy();
            moved = true;
        }
        return moved;
    }

    private void deliver(Screen caller, int requestCode, int resultCode, Intent data) {
        if (caller == null) {
            return;
        }
        // A null who marks an ordinary result, which Activity's own dispatch hands to
        // onActivityResult.
        shadowOf(caller.activity()).internalCallDispatchActivityResult(null, requestCode, resultCode, data);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // uCrop's and PayPal's screens stand for other apps: cancel answers them (PayPal: unpaid).
        if (component == null || component.getClassName().startsWith("com.yalantis.ucrop") || component.getClassName().startsWith("com.paypal")) {
            return null;
        }
        try {
            // Only activities declared in the app's manifest count; an explicit intent to any
            // other class becomes a request.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : info.activities) {
                if (activity.name.equals(component.getClassName())) {
                    return (Class<? extends Activity>) Class.forName(activity.name);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Answers the oldest request with an image file, as a person picking or taking a photo would. */
    private void answerWithFile(File file) throws Exception {
        Request request = requests.pollFirst();
        Intent asked = request.intent;
        // A chooser carries the real request in EXTRA_INTENT, and that intent's extras are read
        // instead.
        if (Intent.ACTION_CHOOSER.equals(asked.getAction())) {
            asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // Camera and crop requests name an output Uri, which receives the file and comes back as
        // the data; a gallery pick names none and gets a cache copy.
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            output = asked.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        }
        Intent data = new Intent();
        if (output != null) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = app.getContentResolver().openOutputStream(output)) {
                copy(in, out);
            }
            data.putExtra("com.yalantis.ucrop.OutputUri", output);
            data.setData(output);
        } else {
            // nanoTime in the name keeps repeated picks of one file apart.
            File copy = new File(app.getCacheDir(), "picked-" + System.nanoTime() + "-" + file.getName());
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
                copy(in, out);
            }
            data.setData(Uri.fromFile(copy));
        }
        deliver(request.caller, request.requestCode, Activity.RESULT_OK, data);
    }

    /** Answers the place picker with address|lat|lng, as the Play-services stand-in reads it back. */
    private void answerPlace(String[] place) {
        Request request = requests.pollFirst();
        // Remembered before answering, so later reverse lookups near it find this place.
        places.add(place);
        Intent data = new Intent();
        data.putExtra("address", place[0]);
        data.putExtra("latitude", Double.parseDouble(place[1]));
        data.putExtra("longitude", Double.parseDouble(place[2]));
        deliver(request.caller, request.requestCode, Activity.RESULT_OK, data);
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8192-byte chunks until read reports the end.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private Screen top() {
        if (screens.isEmpty()) {
            throw new IllegalStateException("No screen is open");
        }
        return screens.peek();
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched newest first; the first dialog still showing whose owner activity is alive is
        // the top dialog.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            // Unwraps context wrappers until an Activity or a non-wrapper is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // A dialog left open by a finished or destroyed screen went away with that screen's window.
            if (dialogs.get(i).isShowing() && !(owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed()))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private int id(String name) {
        // android:name looks in the framework's ids, e.g. android:list; getIdentifier gives 0 for
        // an unknown name.
        int id = name.startsWith("android:")
                ? app.getResources().getIdentifier(name.substring(8), "id", "android")
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No id named '" + name + "'");
        }
        return id;
    }

    /**
     * The visible view with this id name (name#N: the N-th one, from 0), in the top dialog first;
     * name/N: the N-th clickable view inside it (a tab without an id of its own).
     */
    private View find(String name) {
        int slash = name.indexOf('/');
        // '/' is split before '#', so "tabs#1/2" takes the second tabs view and its third
        // clickable child.
        if (slash >= 0) {
            List<View> clickable = new ArrayList<>();
            View parent = find(name.substring(0, slash));
            if (parent != null) {
                collectClickable(parent, clickable);
            }
            int index = Integer.parseInt(name.substring(slash + 1));
            return index < clickable.size() ? clickable.get(index) : null;
        }
        int hash = name.indexOf('#');
        int index = hash < 0 ? 0 : Integer.parseInt(name.substring(hash + 1));
        int id = id(hash < 0 ? name : name.substring(0, hash));
        List<View> found = new ArrayList<>();
        Dialog dialog = topDialog();
        // The activity is searched only when the dialog has no view with that id, so a dialog's
        // views come first.
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), id, found);
        }
        if (found.isEmpty()) {
            collect(top().activity().getWindow().getDecorView(), id, found);
        }
        return index < found.size() ? found.get(index) : null;
    }

    private static void collectClickable(View view, List<View> found) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A visible clickable child, or any visible child of an AdapterView, is counted
                // and not searched further.
                if (child.getVisibility() == View.VISIBLE && (child.isClickable() || group instanceof AdapterView)) {
                    found.add(child);
                } else {
                    collectClickable(child, found);
                }
            }
        }
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view hides its whole subtree, so only views a user could see are found, in
        // depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field prints its hint in brackets: hint Name gives [Name].
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                // Line breaks become spaces so each screen's texts stay on one printed line.
                out.add(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private String describeTop() {
        return screens.isEmpty() ? "no screen" : top().activity().getClass().getSimpleName();
    }

    private static String describe(Intent intent) {
        // Prints the action, the target class and the extra keys, e.g. for a request that no
        // screen in the app can answer.
        return intent.getAction() + " " + (intent.getComponent() != null ? intent.getComponent().getClassName() : "")
                + " " + (intent.getExtras() != null ? intent.getExtras().keySet() : "");
    }

    private void printNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints every notification posted so far, not only those of the last push.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Prints the top screen's texts (and an open dialog's) and writes its PNG. */
    private void show(String step) {
        // Only the newest toast is printed, even if several appeared since the last step.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (screens.isEmpty()) {
            System.out.println("== after " + step + ": no screen open");
            return;
        }
        Activity activity = top().activity();
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(decor, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " (after " + step + ")");
        System.out.println("   " + String.join(" | ", texts));
        // A window not laid out yet has width 0: its texts print, but no PNG is written and shot
        // stays the same.
        if (decor.getWidth() == 0) {
            return;
        }
        // As a phone's frame: a view's animation (Glide's fade-in) is drawn at the looper's time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            List<String> dialogTexts = new ArrayList<>();
            texts(dialogDecor, dialogTexts);
            System.out.println("   dialog: " + String.join(" | ", dialogTexts));
            // The screen is dimmed at alpha 120 of 255, then the dialog is drawn centered, with
            // its top kept at 0 when it is taller than the screen.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            if (dialogDecor.getWidth() > 0) {
                canvas.save();
                canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f,
                        Math.max(0, (bitmap.getHeight() - dialogDecor.getHeight()) / 2f));
                dialogDecor.draw(canvas);
                canvas.restore();
            }
        }
        // %02d: shot 7 gives 07-Name.png; from 100 on, the number grows to three digits.
        File file = new File(outDir, String.format("%02d-%s.png", shot++, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   -> " + file);
    }

    private void grantPermissions() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for none.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /**
     * The host's reverse geocoding (Robolectric's finds no address): a lookup within 100 m of a
     * place that place: handed out finds it again, its street and town from the place's text
     * ("Street 1, Town"), in Deutschland; other lookups find nothing.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Registered through @Config on the launcher, this replaces the platform geocoder, so
            // Geocoder in utils.location gets these addresses; places is static because the shadow
            // has no link to the launcher instance.
            List<Address> found = new ArrayList<>();
            float nearest = 100;
            for (String[] place : places) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, Double.parseDouble(place[1]), Double.parseDouble(place[2]), distance);
                // Each place at least as near as the best so far replaces it, so only the nearest
                // place within 100 m is returned; maxResults 0 finds nothing.
                if (distance[0] <= nearest && maxResults > 0) {
                    nearest = distance[0];
                    int comma = place[0].lastIndexOf(',');
                    Address address = new Address(Locale.GERMANY);
                    // The last comma splits street from town: "A, B, C" gives street "A, B" and
                    // town "C"; with no comma the street is null and all the text is the town.
                    address.setThoroughfare(comma < 0 ? null : place[0].substring(0, comma).trim());
                    address.setLocality(place[0].substring(comma + 1).trim());
                    address.setCountryName("Deutschland");
                    address.setCountryCode("DE");
                    // The address carries the place's own coordinates, not the ones asked for.
                    address.setLatitude(Double.parseDouble(place[1]));
                    address.setLongitude(Double.parseDouble(place[2]));
                    found.clear();
                    found.add(address);
                }
            }
            return found;
        }
    }
}
