/*
 * Tests the shipping steps of a trade between two users: entering an address, listing carriers,
 * quoting and paying for a label, and showing tracking. trade() builds an accepted swap through
 * KinveyService and has both users agree to ship, ending with Anna signed in. Screens start
 * through their static start methods on chat, a bare activity, and open() builds the screen from
 * the intent chat started last, so each open() must directly follow a start call. Every
 * asynchronous call is awaited through a callback that fills an AtomicReference.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Address;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.PackageSize;
import com.dravelor.api.model.ShippingOption;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;
import com.kinvey.java.Query;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShipmentTest {

    private final KinveyService api = KinveyService.getInstance();
    /**
     * A bare activity used only as the launcher for start() calls, so its shadow holds the intents
     * the screens are built from.
     */
    private final Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
    private String anna;
    private String ben;
    /**
     * Id of the match made in trade(); every shipment call and storedMatch() use it.
     */
    private String matchId;

    /** Ben accepted Anna's swap offer, Anna proposed shipping and Ben agreed; Anna is signed in. */
    @Before
    public void trade() throws Exception {
        ben = signUp("ben");
        String benArticle = (String) Backend.save("UserItems", new GenericJson().set("userId", ben)).get("_id");
        anna = signUp("anna");
        String annaArticle = (String) Backend.save("UserItems", new GenericJson().set("userId", anna)).get("_id");
        AtomicReference<GenericJson> offer = new AtomicReference<>();
        // Ben's offer names Anna's article and his own; the callback result carries the new match
        // under the match key.
        api.createOfferMatch(ben, new String[]{annaArticle, benArticle}, null, 0, offer::set);
        Match match = new Match((Map) Await.until(offer::get).get("match"));
        matchId = match.getId();
        as(ben);
        // Ben sets the offer's last message to state 2; the empty callback is not awaited.
        api.updateOfferState(match.getLastMessage(), 2, accepted -> { });
        as(anna);
        // Both users must agree to ship, each while signed in, and each agreement is awaited
        // before switching user.
        agreeToShip();
        as(ben);
        agreeToShip();
        // Anna ends signed in, which decides whose address and shipment the tests store.
        as(anna);
    }

    private String signUp(String name) throws Exception {
        return Backend.signUp(name + System.nanoTime(), "geheim12!", (User) new User().set("email", name + "@example.com")).getId();
    }

    private void as(String userId) throws Exception {
        // Finds the username for the id, then logs in with the password all test users share.
        Backend.login((String) Backend.find("user", new Query().equals("_id", userId)).get(0).get("username"), "geheim12!");
    }

    private void agreeToShip() throws Exception {
        AtomicReference<Boolean> agreed = new AtomicReference<>();
        api.sendShipmentRequest(true, matchId, new ApiService.ToggleCallback() {
            public void onSuccess() { agreed.set(true); }
            public void onFailure() { }
        });
        // onSuccess sets the reference that ends the wait; onFailure leaves it unset.
        Await.until(agreed::get);
    }

    private GenericJson storedMatch() {
        return Backend.find("Matches", new Query().equals("_id", matchId)).get(0);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Takes the next intent chat started, so it must be called right after the matching
        // start().
        return Robolectric.buildActivity(type, shadowOf(chat).getNextStartedActivity()).setup();
    }

    private Address address(String user, String city) throws Exception {
        // The user stays signed in after the save, so the order of address() calls decides the
        // current user.
        as(user);
        Address address = new Address(new GenericJson().set("first_name", user).set("city", city));
        AtomicReference<Boolean> saved = new AtomicReference<>();
        api.setShipmentAddress(matchId, address, new ApiService.ToggleListener() {
            public void onSuccess() { saved.set(true); }
            public void onFailure() { }
        });
        Await.until(saved::get);
        return address;
    }

    @Test
    public void addressIsSavedOnTheMatchButNotWithoutACity() throws Exception {
        ShipmentAddressActivity.start(chat, matchId);
        ShipmentAddressActivity screen = open(ShipmentAddressActivity.class).get();
        int[] fields = {R.id.shipment_address_name, R.id.shipment_address_surname, R.id.shipment_address_street, R.id.shipment_address_number,
                R.id.shipment_address_zip, R.id.shipment_address_phone};
        // Fills every field but city; submit must then focus the empty city field and save
        // nothing.
        for (int field : fields) {
            ((TextView) screen.findViewById(field)).setText("1");
        }
        screen.findViewById(R.id.shipment_submit).performClick();
        assertTrue(screen.findViewById(R.id.shipment_address_city).hasFocus());
        assertNull(storedMatch().get("shipmentAddresses"));

        ((TextView) screen.findViewById(R.id.shipment_address_city)).setText("Berlin");
        screen.findViewById(R.id.shipment_submit).performClick();
        Await.until(screen::isFinishing);
        // Addresses are stored on the match under the user's id; company was never entered, so it
        // is absent.
        Map saved = (Map) ((Map) storedMatch().get("shipmentAddresses")).get(anna);
        assertEquals("Berlin", saved.get("city"));
        assertNull(saved.get("company"));
    }

    @Test
    public void eachCarrierShowsOnceAfterComingBack() throws Exception {
        Address to = address(ben, "Hamburg");
        // Ben's address is saved first and Anna's inside this call, so Anna is signed in again
        // when the screen opens.
        ShipmentCarriersActivity.start(chat, address(anna, "Berlin"), to, matchId);
        ActivityController<ShipmentCarriersActivity> controller = open(ShipmentCarriersActivity.class);
        // Leaving and returning runs start and resume again; three rows afterwards shows no
        // carrier was added twice.
        controller.pause().stop().restart().start().resume();
        LinearLayout rows = Await.until(() -> controller.get().findViewById(R.id.carriers_container));

        assertEquals(3, rows.getChildCount());
        LinearLayout dhl = (LinearLayout) rows.getChildAt(0);
        assertNotNull(((ImageView) dhl.getChildAt(0)).getDrawable());
        // Each row holds the logo at index 0 and the size text at index 1, leading spaces
        // included.
        assertEquals("   max. 1200x600x600mm", ((TextView) dhl.getChildAt(1)).getText().toString());
    }

    @Test
    public void onlyAConfirmedPaymentMakesTheLabel() throws Exception {
        Address to = address(ben, "Hamburg");
        // Limits of 1200x600x600 with weight 31.5, which the parcel entered below, 400x300x200
        // weighing 1,5, stays within.
        ShippingOption dhl = new ShippingOption(new GenericJson().set("name", "dhl").set("display_name", "DHL Paket")
                .set("maxSize", new GenericJson().set("weight", new BigDecimal("31.5")).set("l", BigDecimal.valueOf(1200)).set("w", BigDecimal.valueOf(600)).set("h", BigDecimal.valueOf(600))));
        ShipmentSizeActivity.start(chat, dhl, address(anna, "Berlin"), to, matchId);
        ShipmentSizeActivity screen = open(ShipmentSizeActivity.class).get();
        // The weight is typed with a decimal comma.
        String[] size = {"400", "300", "200", "1,5"};
        int[] fields = {R.id.shipment_size_length, R.id.shipment_size_width, R.id.shipment_size_height, R.id.shipment_size_weight};
        for (int i = 0; i < size.length; i++) {
            ((TextView) screen.findViewById(fields[i])).setText(size[i]);
        }
        screen.findViewById(R.id.shipment_size_quote).performClick();
        // Waits until the quote has enabled the pay button.
        Await.until(() -> screen.findViewById(R.id.shipment_size_pay).isEnabled());
        assertEquals("5,99 €", ((TextView) screen.findViewById(R.id.shipment_size_price)).getText().toString());

        // PayPal's payment screen comes back without a payment
        screen.findViewById(R.id.shipment_size_pay).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        // A cancelled result without data shows the toast and stores no shipment.
        shadowOf(screen).receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Die Bezahlung wurde nicht abgeschlossen.", ShadowToast.getTextOfLatestToast());
        assertNull(storedMatch().get("shipments"));

        // ... and with one, as the SDK hands it over
        screen.findViewById(R.id.shipment_size_pay).performClick();
        payment = shadowOf(screen).getNextStartedActivityForResult();
        // The OK result carries a PaymentConfirmation under the SDK's extra key; only this one
        // leads to a stored shipment under Anna's id.
        shadowOf(screen).receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation()));
        Await.until(screen::isFinishing);
        Map shipment = (Map) ((Map) storedMatch().get("shipments")).get(anna);
        assertEquals("dhl", shipment.get("carrier"));
        // compareTo ignores scale, so a stored 5.990 still matches 5.99, where BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal("5.99").compareTo((BigDecimal) shipment.get("calculatedPrice")));
        // The PayPal preferences are empty again once the label is made.
        assertTrue(screen.getSharedPreferences("PREFERENCES_PAYPAL", 0).getAll().isEmpty());
    }

    /** PayPal's confirmation of a payment, built from a parcel as it crosses from the SDK's screen. */
    private static PaymentConfirmation confirmation() {
        Parcel proof = Parcel.obtain();
        // ProofOfPayment.CREATOR reads these five strings back in the order written.
        for (String value : new String[]{"approved", "PAY-1", "2019-05-01T10:00:00Z", "sale", "TX-1"}) {
            proof.writeString(value);
        }
        // Rewinds the parcel so CREATOR reads from the first value written.
        proof.setDataPosition(0);
        Parcel parcel = Parcel.obtain();
        // Environment string, then payment, then proof, in the order PaymentConfirmation.CREATOR
        // reads them.
        parcel.writeString("live");
        parcel.writeParcelable(new PayPalPayment(new BigDecimal("5.99"), "EUR", "Versandlabel DHL Paket", PayPalPayment.PAYMENT_INTENT_SALE), 0);
        parcel.writeParcelable((ProofOfPayment) ProofOfPayment.CREATOR.createFromParcel(proof), 0);
        parcel.setDataPosition(0);
        return (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void trackingShowsThePartnersEventsInOrder() throws Exception {
        Address to = address(ben, "Hamburg");
        Address from = address(anna, "Berlin");
        ShippingOption dhl = new ShippingOption(new GenericJson().set("name", "dhl").set("maxSize", new GenericJson()));
        PackageSize size = new PackageSize();
        size.setLength(400);
        size.setWidth(300);
        size.setHeight(200);
        size.setWeight(1.5);
        AtomicReference<Boolean> created = new AtomicReference<>();
        // Creates Anna's shipment directly, skipping the payment screen.
        api.createShipment(from, to, dhl, size, "anna@example.com", 5.99, matchId, new JSONObject(), new ApiService.ToggleHandler() {
            public void onSuccess() { created.set(true); }
            public void onFailure() { }
        });
        Await.until(created::get);
        // The carrier reports the parcel on its way
        GenericJson stored = storedMatch();
        Map tracking = (Map) ((Map) ((Map) stored.get("shipments")).get(anna)).get("shipment");
        // Copies the events into a new list so one can be appended, then the record is written
        // back.
        List events = new ArrayList((List) tracking.get("events"));
        events.add(new GenericJson().set("details", "Sendung in Zustellung").set("location", "Hamburg"));
        tracking.put("events", events);
        Backend.save("Matches", stored);

        as(ben);
        AtomicReference<Match> match = new AtomicReference<>();
        api.fetchMatch(matchId, match::set);
        // Ben opens tracking with his shipment and Anna's; each row shows details and location
        // joined by a newline.
        ShipmentStatusActivity.start(chat, Await.until(match::get).getShipments().get(ben), match.get().getShipments().get(anna));
        ListView list = open(ShipmentStatusActivity.class).get().findViewById(R.id.shipment_status_list);
        Await.until(() -> list.getAdapter());

        // The event stored when the shipment was created comes first, the appended one second.
        assertEquals(Arrays.asList("Sendungsdaten übermittelt\nBerlin", "Sendung in Zustellung\nHamburg"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
    }
}
