/*
 * Checks that the highlight adapter keeps the picked position when a row view is recycled. A view
 * made for one position and handed back for another must not change which position is reported as
 * selected.
 */
package com.dravelor.ui.view.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.dravelor.R;
import com.google.api.client.util.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HighlightAdapterTest {

    @Test
    public void aRecycledRowKeepsThePickedHighlight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ArrayMap> highlights = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // All six entries are the same map with location and duration keys, so only the
            // position tells the rows apart.
            highlights.add(ArrayMap.of("location", "mp", "duration", new BigDecimal(7)));
        }
        HighlightAdapter adapter = new HighlightAdapter(activity, highlights);
        FrameLayout list = new FrameLayout(activity);
        // The first row's view is kept so it can be passed back as convertView below, the way a
        // list reuses a row that scrolled out of sight.
        View firstRow = adapter.getView(0, null, list);
        ((RadioButton) adapter.getView(5, null, list).findViewById(R.id.highlight_radio_button)).setChecked(true);

        // Scrolled down, the list hands the first row over to show the picked one
        adapter.getView(5, firstRow, list);
        // After binding the recycled first-row view to position 5, the adapter must still report
        // 5, not the position the view was made for.
        assertEquals(5, adapter.getSelectedPosition());
    }
}
