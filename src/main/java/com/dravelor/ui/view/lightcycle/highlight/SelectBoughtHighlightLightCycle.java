/*
 * Lets the user pick one of their bought highlights and apply it to an item. setUp reads the item
 * id from the intent, binds the cached highlights to the list and wires two buttons. One button
 * opens the shop with request code 123. The other sends the selected highlight to the backend and,
 * on success, returns it to the caller with result code 1341 and finishes. The list and adapter
 * fields are shared between loadHighlights and the submit listener, so a reload changes what
 * submit reads.
 */
package com.dravelor.ui.view.lightcycle.highlight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.util.ArrayMap;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.activity.BuyHighlightsActivity;
import com.dravelor.ui.view.activity.SelectBoughtHighlightActivity;
import com.dravelor.ui.view.adapter.HighlightAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectBoughtHighlightLightCycle extends DefaultActivityLightCycle<SelectBoughtHighlightActivity> {

    private ListView highlightList;
    /**
     * Stays null when the intent has no extras or no "itemId", and is passed as is to
     * highlightItem.
     */
    private String selectedItemId = null;
    /**
     * Obtained once when the instance is created. It supplies both the cached highlights and the
     * highlightItem call.
     */
    private ApiService repository = KinveyService.getInstance();
    private SelectBoughtHighlightActivity activity;
    /**
     * Raw list whose elements the submit listener casts to ArrayMap before reading "_id" from
     * them.
     */
    private ArrayList highlights;
    private HighlightAdapter adapter;

    /**
     * Rebuilds the adapter from the cache; the submit listener reads the list and adapter shown
     * last.
     */
    public void loadHighlights() {
        highlights = repository.getHighlightContent();
        if (highlights == null) {
            // Nothing bought yet
            highlights = new ArrayList();
        }
        adapter = new HighlightAdapter(activity, highlights);
        highlightList.setAdapter(adapter);
    }

    public void setUp(final SelectBoughtHighlightActivity activity, Bundle bundle) {

        this.activity = activity;
        final Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            selectedItemId = extras.getString("itemId");
        }
        // Find the list view in the highlight layout
        highlightList = activity.findViewById(R.id.bought_highlights_of_user);

        Button submitButton = activity.findViewById(R.id.select_bought_highlight_submit);
        Button buyMoreButton = activity.findViewById(R.id.select_bought_highlight_buy_more);

        // Get highlights and bind them to the list view
        loadHighlights();

        buyMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BuyHighlightsActivity.class);
                // The outcome of the shop arrives in the host activity's onActivityResult with
                // request code 123.
                activity.startActivityForResult(intent, 123);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (highlights.isEmpty()) {
                    // Nothing bought yet, so there is no highlight to put on the item
                    return;
                }
                // The adapter's selected position indexes highlights directly, so both must come
                // from the same loadHighlights call.
                int position = adapter.getSelectedPosition();
                ArrayMap highlight = (ArrayMap) highlights.get(position);
                final String highlightId = (String) highlight.get("_id");
                final HashMap<String, Object> map = new HashMap<>();
                // Copies the entries into a HashMap so the whole highlight can be put into the
                // result intent as a Serializable extra.
                map.putAll(highlight);

                // Setting the result and finishing happen only in onSuccess, after the backend
                // call has returned.
                repository.highlightItem(selectedItemId, highlightId, new ApiService.SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent();
                        intent.putExtra("highlightContent", map);
                        activity.setResult(1341, intent);
                        activity.finish();

                        // Uses the application context so the toast is not tied to the activity
                        // that has just been told to finish.
                        Toast.makeText(activity.getApplicationContext(), "Dein Highlight wurde gesetzt.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(SelectBoughtHighlightActivity activity, Bundle bundle) {
        setUp(activity, bundle);
    }
}
