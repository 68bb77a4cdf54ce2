/*
 * Takes the user from a carrier's size limits, through a price quote and a PayPal payment, to a
 * shipping label for one match. start packs the carrier, both addresses and the match id into the
 * intent, and onCreate rebuilds the models and shows the carrier's limits. A quote stores the
 * parcel and its price and enables paying. pay either reuses a payment kept for the match or opens
 * PayPal's screen, and onActivityResult keeps a confirmed payment before createShipment runs. The
 * kept payment in PayPalPrefs, keyed by match id, is the state shared across tries and is removed
 * only once the label is made.
 */
package com.dravelor.ui.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Address;
import com.dravelor.api.model.PackageSize;
import com.dravelor.api.model.ShippingOption;
import com.dravelor.utils.prefs.PayPalPrefs;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

/**
 * The parcel's size and weight for the chosen carrier, the price the carrier asks for it, its
 * payment with PayPal and then the shipping label.
 */
public class ShipmentSizeActivity extends AppCompatActivity {

    private static final String EXTRA_CARRIER = "CARRIER";
    /**
     * Request code that onActivityResult matches to pick out the payment screen's answer.
     */
    private static final int REQUEST_PAYMENT = 1;

    private ShippingOption carrier;
    private Address from;
    private Address to;
    private String matchId;
    // The parcel of the last quote and its price, which are paid and sent.
    private PackageSize size;
    private double price;
    /**
     * Holds one payment confirmation per match id: written in onActivityResult, read in pay and
     * createShipment, and removed after a made label.
     */
    private PayPalPrefs payPalPrefs;

    /**
     * The keys here must match those onCreate reads; only the carrier's key is a constant, the
     * others are repeated literals.
     */
    public static void start(Context context, ShippingOption carrier, Address from, Address to, String matchId) {
        Intent intent = new Intent(context, ShipmentSizeActivity.class);
        intent.putExtra(EXTRA_CARRIER, carrier);
        intent.putExtra("FROM", from);
        intent.putExtra("TO", to);
        intent.putExtra("MATCH_ID", matchId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_size);

        // The models arrive as plain maps after passing through the intent.
        Bundle extras = getIntent().getExtras();
        carrier = new ShippingOption((Map) extras.getSerializable(EXTRA_CARRIER));
        from = new Address((Map) extras.getSerializable("FROM"));
        to = new Address((Map) extras.getSerializable("TO"));
        matchId = extras.getString("MATCH_ID");

        // E.g. limits 600, 400, 300 and 31.5 show as "max. 600x400x300 mm, 31,5 kg", because the
        // German locale writes a decimal comma.
        ShippingOption.MaxSize max = carrier.getMaxSize();
        ((TextView) findViewById(R.id.shipment_size_carrier)).setText(carrier.getDisplayName());
        ((TextView) findViewById(R.id.shipment_size_max)).setText(String.format(Locale.GERMANY, "max. %dx%dx%d mm, %.1f kg",
                max.getLength(), max.getWidth(), max.getHeight(), max.getWeight()));

        // Both handlers read fields when clicked, so pay uses the size and price of the latest
        // successful quote.
        findViewById(R.id.shipment_size_quote).setOnClickListener(v -> requestQuote());
        findViewById(R.id.shipment_size_pay).setOnClickListener(v -> pay());
        payPalPrefs = new PayPalPrefs(this);
    }

    /**
     * Every field is required. The carrier refuses a parcel beyond its limits.
     */
    private void requestQuote() {
        // A local parcel that is copied into the field only when a price comes back, so a
        // priceless or failed quote leaves the earlier one in place.
        final PackageSize size = new PackageSize();
        try {
            // An empty or non-numeric field makes the parse throw, and the catch shows one toast
            // for all four fields.
            size.setLength(Integer.parseInt(text(R.id.shipment_size_length)));
            size.setWidth(Integer.parseInt(text(R.id.shipment_size_width)));
            size.setHeight(Integer.parseInt(text(R.id.shipment_size_height)));
            // A decimal comma is accepted: "2,5" becomes "2.5" and parses as 2.5.
            size.setWeight(Double.parseDouble(text(R.id.shipment_size_weight).replace(',', '.')));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Bitte fülle alle Felder aus.", Toast.LENGTH_SHORT).show();
            return;
        }

        final View progress = findViewById(R.id.shipment_size_progress);
        final TextView price = (TextView) findViewById(R.id.shipment_size_price);
        progress.setVisibility(View.VISIBLE);
        // Clearing the price and disabling pay until an answer arrives keeps the shown price and
        // the stored parcel from drifting apart.
        price.setText("");
        findViewById(R.id.shipment_size_pay).setEnabled(false);
        // The callbacks may arrive off the main thread, so each one changes views through
        // runOnUiThread.
        KinveyService.getInstance().getShipmentQuote(from, to, carrier, size, new ApiService.ValueCallback() {
            // The no-value success means there is no price for this parcel, and pay stays
            // disabled.
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(ShipmentSizeActivity.this, "Für dieses Paket gibt es keinen Preis.", Toast.LENGTH_SHORT).show();
                });
            }

            // E.g. 12.5 shows as "12,50 €". Size and price are stored together, so pay charges
            // exactly the quoted parcel.
            @Override
            public void onSuccess(double value) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    price.setText(String.format(Locale.GERMANY, "%.2f €", value));
                    ShipmentSizeActivity.this.size = size;
                    ShipmentSizeActivity.this.price = value;
                    findViewById(R.id.shipment_size_pay).setEnabled(true);
                });
            }
        });
    }

    /**
     * A payment kept from an earlier try that made no label is sent again; otherwise PayPal is
     * asked for the price.
     */
    private void pay() {
        // The check keys on matchId alone, so any kept confirmation for the match goes to
        // createShipment without opening PayPal.
        if (payPalPrefs.hasPayment(matchId)) {
            createShipment();
            return;
        }
        // Locale.US gives a decimal point, so 12.5 becomes "12.50", which BigDecimal parses; a
        // German "12,50" would make BigDecimal throw.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(String.format(Locale.US, "%.2f", price)), "EUR",
                "Versandlabel " + carrier.getDisplayName(), PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION).clientId(getString(R.string.paypal_client_id)));
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    /**
     * Only a confirmed payment is kept and makes the label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PAYMENT) {
            return;
        }
        // data is checked first because a cancelled payment screen may return none.
        PaymentConfirmation confirmation = data != null ? data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION) : null;
        if (resultCode != RESULT_OK || confirmation == null) {
            Toast.makeText(this, "Die Bezahlung wurde nicht abgeschlossen.", Toast.LENGTH_LONG).show();
            return;
        }
        // The payment is kept before the label request, so a failed createShipment leaves it for
        // the next pay click.
        payPalPrefs.savePayment(matchId, confirmation);
        createShipment();
    }

    /**
     * The payment stays kept until the label is made, so a failed try is not paid twice.
     */
    private void createShipment() {
        final JSONObject payment;
        try {
            // Read back from the prefs even right after saving, so a first try and a retry send
            // the same stored JSON.
            payment = payPalPrefs.getPayment(matchId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final View progress = findViewById(R.id.shipment_size_progress);
        progress.setVisibility(View.VISIBLE);
        findViewById(R.id.shipment_size_pay).setEnabled(false);
        // The account email is fetched first; createShipment starts only inside that callback,
        // with the stored size, price and payment.
        KinveyService.getInstance().fetchEmail(email -> KinveyService.getInstance().createShipment(from, to, carrier, size, email, price, matchId, payment,
                new ApiService.ToggleHandler() {
                    @Override
                    public void onSuccess() {
                        // Only a made label removes the kept payment.
                        payPalPrefs.removePayment(matchId);
                        Toast.makeText(ShipmentSizeActivity.this, "Dein Versandlabel wurde erstellt.", Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        // The payment stays kept and pay is enabled again, so the next click goes
                        // straight to createShipment through hasPayment.
                        progress.setVisibility(View.GONE);
                        findViewById(R.id.shipment_size_pay).setEnabled(true);
                        Toast.makeText(ShipmentSizeActivity.this, "Das Versandlabel konnte nicht erstellt werden.", Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * Returns the field's text without surrounding spaces, so " 12 " parses as 12.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
