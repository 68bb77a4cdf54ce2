/*
 * Wraps one marketplace RecyclerView row and looks up its progress bar once, at construction, so
 * binding code can reach it through getProgressBar without searching the view again.
 */
package com.dravelor.ui.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.dravelor.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MarketplaceProgressHolder extends RecyclerView.ViewHolder {
    private final ProgressBar progressBar;

    @NotNull
    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }


    public MarketplaceProgressHolder(@Nullable View item) {
        super(item);
        ProgressBar bar = (item != null?(ProgressBar)item.findViewById(R.id.marketplace_progress_bar):null);
        // A null item view, or a layout without R.id.marketplace_progress_bar, makes the
        // constructor throw NullPointerException, so the progressBar field and getProgressBar
        // never hold null.
        if(bar == null) {
            throw new NullPointerException();
        }

        this.progressBar = bar;
    }
}
