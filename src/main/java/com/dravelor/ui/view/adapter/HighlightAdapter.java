/*
 * Lists highlight options held as maps. Each row gets a title chosen by its location code, a
 * subtitle with the duration in days, and a radio button. The selected index lives in the adapter,
 * and only the row at that index is drawn checked. When a row's button is checked, its position is
 * stored and the whole list is redrawn. Callers read the choice through getSelectedPosition.
 */
package com.dravelor.ui.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.api.client.util.ArrayMap;
import com.dravelor.R;

import java.math.BigDecimal;
import java.util.List;

public class HighlightAdapter extends ArrayAdapter<ArrayMap> {
    private List<ArrayMap> highlights;
    private Activity activity;
    /**
     * Defaults to 0, so the first option is preselected before any tap.
     */
    private int selectedPosition = 0;

    public HighlightAdapter(Context context, List<ArrayMap> highlights) {
        super(context, 0, highlights);
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.highlights = highlights;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    static class HighlightViewHolder {
        TextView titleView;
        TextView subtitleView;
        RadioButton radioButton;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayMap highlight = getItem(position);
        HighlightViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bought_highlight_item, parent, false);
            viewHolder = new HighlightViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.bought_highlight_title);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.bought_highlight_subtitle);
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.highlight_radio_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HighlightViewHolder) convertView.getTag();
            // The listener of the row's previous position must not hear the checks below
            viewHolder.radioButton.setOnCheckedChangeListener(null);
            viewHolder.titleView.setText("");
            viewHolder.subtitleView.setText("");
            viewHolder.radioButton.setChecked(false);
        }

        String location = (String) highlight.get("location");
        // A missing location, or any value other than all, mp or mg, sets no title. A reused row
        // keeps the empty text it was cleared to above, and a new row keeps the layout's text.
        if (location != null) {
            if (location.equals("all")) {
                viewHolder.titleView.setText("Highlight im Marketplace und Matchgame.");
            } else if (location.equals("mp")) {
                viewHolder.titleView.setText("Highlight im Marketplace.");
            } else if (location.equals("mg")) {
                viewHolder.titleView.setText("Highlight im Matchgame.");
            }
        }
        // The duration must be a BigDecimal. If it is missing, the next line throws
        // NullPointerException, and a value of another type fails this cast.
        BigDecimal bigDecimal = (BigDecimal) highlight.get("duration");
        viewHolder.subtitleView.setText(bigDecimal.toString() + " Tage lang");

        // Every row is drawn checked or unchecked here before its listener is attached, so only a
        // user's tap reaches the listener.
        if (position == selectedPosition) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }

        // The listener captures this row's position. When the button is checked,
        // notifyDataSetChanged redraws all rows, which unchecks the one that was selected before.
        viewHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }
}
