/*
 * Shows the tracking events of one shipment of a match, one row per event. start puts both
 * shipments as extras; onCreate prefers the partner's, falls back to the own one, and sends the id
 * from its nested "shipment" map to KinveyService.loadShipment. The returned events become
 * two-line rows of details and location in a plain list.
 */
package com.dravelor.ui.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Shipment;
import com.dravelor.api.model.TrackingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tracking events of a match's parcel: the partner's when there is one, else the own.
 */
public class ShipmentStatusActivity extends AppCompatActivity {

    private static final String EXTRA_OWN = "OWN_SHIPMENT";
    private static final String EXTRA_OTHER = "OTHER_SHIPMENT";

    public static void start(Context context, Shipment own, Shipment other) {
        Intent intent = new Intent(context, ShipmentStatusActivity.class);
        intent.putExtra(EXTRA_OWN, own);
        intent.putExtra(EXTRA_OTHER, other);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_status);

        // The shipments arrive as plain maps after passing through the intent.
        Map shipment = (Map) getIntent().getSerializableExtra(EXTRA_OTHER);
        // If both extras are missing, or the chosen one has no nested "shipment" map, nothing is
        // loaded and the layout stays as inflated.
        if (shipment == null) {
            shipment = (Map) getIntent().getSerializableExtra(EXTRA_OWN);
        }
        if (shipment == null || shipment.get("shipment") == null) {
            return;
        }

        // The id sits one level down, under the shipment map's own "shipment" map.
        KinveyService.getInstance().loadShipment((String) ((Map) shipment.get("shipment")).get("id"), new ApiService.TrackingListCallback() {
            // A failed load leaves the empty notice.
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(List<TrackingEvent> events) {
                // Rows are built on the callback's thread; only the adapter and the empty notice
                // change on the main thread.
                List<String> rows = new ArrayList<>();
                for (TrackingEvent event : events) {
                    rows.add(event.getDetails() + "\n" + event.getLocation());
                }
                runOnUiThread(() -> {
                    ListView list = (ListView) findViewById(R.id.shipment_status_list);
                    list.setAdapter(new ArrayAdapter<>(ShipmentStatusActivity.this, android.R.layout.simple_list_item_1, rows));
                    // The empty notice shows only when no events came back.
                    findViewById(R.id.shipment_status_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }
        });
    }
}
