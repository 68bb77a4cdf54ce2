/*
 * Supplies rows for a list of Item objects, each showing the item name, a subline with its
 * category title and euro value range, and a thumbnail loaded by Glide. Rows are inflated from
 * layoutId, which the three-argument constructor can replace, and are reused through a
 * MatchOfferViewHolder kept as the view tag. getPosition is overridden to find items by id instead
 * of by equality.
 */
package com.dravelor.ui.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.utils.CategoryList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchOfferAdapter extends ArrayAdapter {

    /**
     * The row layout inflated in getView; the three-argument constructor replaces this default
     * before any row is built.
     */
    int layoutId = R.layout.match_offer_item;
    private Activity activity;
    private List<Item> items;

    public MatchOfferAdapter(Context context, List<Item> items) {
        super(context, 0, items);
        // The cast throws ClassCastException unless the context is an Activity, whose application
        // context is later passed to Glide.
        activity = (Activity) context;
        this.items = items;
    }

    public MatchOfferAdapter(Context context, List<Item> items, int layoutId) {
        super(context, 0, items);
        activity = (Activity) context;
        this.items = items;
        this.layoutId = layoutId;
    }

    private boolean pending = false;

    /**
     * Caches the child views of one row so that reused rows skip findViewById.
     */
    static class MatchOfferViewHolder {
        TextView title;
        TextView subline;
        ImageView thumbnail;
        ProgressBar progressBar;
    }

    /**
     * Returns the index of the first entry whose id equals item's id, or -1. Example: ids [5, 8,
     * 5] and an item with id 5 give 0. item and each entry's id must be non-null, since both are
     * dereferenced.
     */
    public int positionOf(@Nullable Item item) {
        for (Item i : items) {
            if (i.getId().equals(item.getId())) {
                return items.indexOf(i);
            }
        }
        return -1;
    }

    @Override
    public int getPosition(@Nullable Object object) {
        return positionOf((Item) object);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);
        final MatchOfferViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new MatchOfferViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.item_thumbnail);
            holder.subline = (TextView) convertView.findViewById(R.id.list_item_subline);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.itemList_progressBar_thumbnail1);
            convertView.setTag(holder);
        } else {
            // Only the image and spinner need resetting on a reused row, because title and subline
            // are always overwritten below.
            holder = (MatchOfferViewHolder) convertView.getTag();
            holder.thumbnail.setImageBitmap(null);
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        final String title = item.getItemName();
        // CategoryList.getCategory maps the item's category value to an object whose title starts
        // the subline.
        String category = CategoryList.getCategory(item.getItemCategory()).getTitle();

        // Example: title "Books", lower value 10 and higher value 20 give "Books   10€ - 20€",
        // with three spaces after the title.
        final String subline = category + "   " +  item.getLowerValue() + "€"  + " - " +  item.getHigherValue() + "€";

        Map itemThumbnailLink = item.getItemThumbnailLink();

        // The thumbnail URL is the value under the first key in the map's iteration order; an
        // empty map makes list.get(0) throw IndexOutOfBoundsException.
        List<String> list = new ArrayList<>(itemThumbnailLink.keySet());
        final String imageUrl = (String) itemThumbnailLink.get(list.get(0));

        holder.title.setText(title);
        holder.subline.setText(subline);

        // The load is posted to the thumbnail view so that it runs on the UI thread, using the
        // application context rather than the Activity.
        holder.thumbnail.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(activity.getApplicationContext()).load(imageUrl).centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                            Target<GlideDrawable> target,
                            boolean isFromMemoryCache, boolean isFirstResource) {
                        // The spinner is hidden only on success; after a failed load it stays
                        // visible.
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model,
                            Target<GlideDrawable> target,
                            boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.thumbnail);
            }
        });

        return convertView;
    }
}
