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

import java.util.Locale;
import java.util.Map;

/**
 * The parcel's size and weight for the chosen carrier, and the price the carrier asks for it.
 */
public class ShipmentSizeActivity extends AppCompatActivity {

    private static final String EXTRA_CARRIER = "CARRIER";

    private ShippingOption carrier;
    private Address from;
    private Address to;
    private String matchId;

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

        ShippingOption.MaxSize max = carrier.getMaxSize();
        ((TextView) findViewById(R.id.shipment_size_carrier)).setText(carrier.getDisplayName());
        ((TextView) findViewById(R.id.shipment_size_max)).setText(String.format(Locale.GERMANY, "max. %dx%dx%d cm, %.1f kg",
                max.getLength(), max.getWidth(), max.getHeight(), max.getWeight()));

        findViewById(R.id.shipment_size_quote).setOnClickListener(v -> requestQuote());
    }

    /**
     * Every field is required. The carrier refuses a parcel beyond its limits.
     */
    private void requestQuote() {
        PackageSize size = new PackageSize();
        try {
            size.setLength(Integer.parseInt(text(R.id.shipment_size_length)));
            size.setWidth(Integer.parseInt(text(R.id.shipment_size_width)));
            size.setHeight(Integer.parseInt(text(R.id.shipment_size_height)));
            size.setWeight(Double.parseDouble(text(R.id.shipment_size_weight).replace(',', '.')));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Bitte fülle alle Felder aus.", Toast.LENGTH_SHORT).show();
            return;
        }

        final View progress = findViewById(R.id.shipment_size_progress);
        final TextView price = (TextView) findViewById(R.id.shipment_size_price);
        progress.setVisibility(View.VISIBLE);
        price.setText("");
        KinveyService.getInstance().getShipmentQuote(from, to, carrier, size, new ApiService.ValueCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(ShipmentSizeActivity.this, "Für dieses Paket gibt es keinen Preis.", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSuccess(double value) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    price.setText(String.format(Locale.GERMANY, "%.2f €", value));
                });
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
