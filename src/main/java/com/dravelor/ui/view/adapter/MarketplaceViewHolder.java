/*
 * Holds a marketplace row's container, image and title views. They are looked up once by id when
 * the holder is built and exposed through getters, along with a tag string that callers may set.
 */
package com.dravelor.ui.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.R;

import kotlin.jvm.internal.Intrinsics;

public final class MarketplaceViewHolder extends RecyclerView.ViewHolder {
    private final View container;
    private String tag;

    private final ImageView image;

    private final TextView title;

    public final View getContainer() {
        return this.container;
    }

    public final void setTag(String value) {
        this.tag = value;
    }

    public final ImageView getImage() {
        return this.image;
    }

    public final TextView getTitle() {
        return this.title;
    }

    public MarketplaceViewHolder(View view) {
        super(view);
        TextView titleView = null;
        View containerView;
        // A null view leaves containerView null, and so does a layout without this id.
        if (view != null) {
            containerView = view.findViewById(R.id.item_marketplace_container);
        } else {
            containerView = null;
        }
        // Each lookup that yields null goes to Intrinsics.throwNpe and throws, so the layout must
        // contain all three ids.
        if (containerView == null) {
            Intrinsics.throwNpe();
        }
        this.container = containerView;

        ImageView imageView;
        if (view != null) {
            imageView = (ImageView) view.findViewById(R.id.item_marketplace_image);
        } else {
            imageView = null;
        }
        if (imageView == null) {
            Intrinsics.throwNpe();
        }
        this.image = imageView;

        // titleView starts as null, so the check below also covers a null view.
        if (view != null) {
            titleView = (TextView) view.findViewById(R.id.item_marketplace_title);
        }
        if (titleView == null) {
            Intrinsics.throwNpe();
        }
        this.title = titleView;
    }
}
