/*
 * Feeds CategoryItem rows into an adapter view, and reuses each row view through a holder stored
 * in its tag. Each row shows the item's label and an icon loaded by Glide. Whether the row is
 * drawn highlighted or plain depends on the list passed to setSelectedPositions. The constructor
 * used decides the plain background and text colour.
 */
package com.dravelor.ui.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dravelor.R;

import java.util.List;

/**
 * ArrayAdapter for CategoryItems
 */
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {
    private Context context;
    /**
     * This is null until setSelectedPositions is called, and while it is null no row is
     * highlighted. The list is held by reference, so later changes to it show on the next redraw.
     */
    private List<Integer> selectedPositions;
    private @DrawableRes int backgroundRes = R.drawable.background_lightgrey_round_corners;
    private @ColorRes int textColorRes = R.color.darkGreyTextColor;

    public CategoryAdapter(Context context, List<CategoryItem> categoryItems) {
        // The layout resource is 0 because getView inflates category_list_item itself instead of
        // using a default row.
        super(context, 0, categoryItems);
        this.context = context;
    }

    public CategoryAdapter(Context context, List<CategoryItem> categoryItems, @DrawableRes int backgroundRes, @ColorRes int textColorRes) {
        super(context, 0, categoryItems);
        this.context = context;
        this.backgroundRes = backgroundRes;
        this.textColorRes = textColorRes;
    }

    public void setSelectedPositions(List<Integer> positions) {
        this.selectedPositions = positions;
    }

    @NonNull
    @Override
    public View getView(int i, View convertView, @Nullable ViewGroup parent) {
        CategoryItem categoryItem = getItem(i);
        CategoryViewHolder viewHolder;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_list_item, parent, false);
            viewHolder = new CategoryViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.category_list_item_icon);
            viewHolder.label = (TextView) convertView.findViewById(R.id.category_list_item_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        assert categoryItem != null;
        viewHolder.label.setText(categoryItem.label);
        // The resource id is boxed to an Integer so that Glide loads it as a drawable resource.
        // The request is made with the application context.
        Glide.with(context.getApplicationContext()).load(Integer.valueOf(categoryItem.iconRes)).into(viewHolder.icon);

        // Stored positions are offset by one from row indexes: row i is highlighted when i - 1 is
        // in the list. So a stored 0 highlights row 1, and row 0 is highlighted only when the list
        // is empty. A null list highlights no row.
        if (selectedPositions != null && (selectedPositions.contains(i - 1) || (selectedPositions.isEmpty() && i == 0))) {
            viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.white));
            convertView.setBackgroundResource(R.drawable.background_accent_round_corners);
            // Highlighted rows show the icon in its own colours. Plain rows tint it with the text
            // colour using MULTIPLY, and they set every style property again, so a reused view
            // loses any earlier highlight.
            viewHolder.icon.clearColorFilter();
        } else {
            viewHolder.label.setTextColor(ContextCompat.getColor(context, textColorRes));
            convertView.setBackgroundResource(backgroundRes);
            viewHolder.icon.setColorFilter(ContextCompat.getColor(context, textColorRes), PorterDuff.Mode.MULTIPLY);
        }

        return convertView;
    }

    private static class CategoryViewHolder {
        ImageView icon;
        TextView label;
    }
}
