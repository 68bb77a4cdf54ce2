package com.dravelor.ui.base;

import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.api.model.Item;
import com.dravelor.utils.Category;

/**
 * Defers a bindItemDetails call until run() executes, for example after being posted to a view or
 * handler. All arguments are captured at construction, so the call uses the references held then,
 * not anything reassigned later.
 */
final class DeferredUpdateRunnable implements Runnable {

    private final ItemDetailsPresenter presenter;

    private final TextView title;

    private final Item model;

    private final TextView subtitle;

    private final TextView description;

    private final Category helper;

    private final ImageView image;

    private final TextView caption;

    private final String text;

    private final TextView footer;

    private final TextView hint;

    DeferredUpdateRunnable(ItemDetailsPresenter presenter, TextView title,
                           Item model,
                           TextView subtitle, TextView description,
                           Category helper,
                           ImageView image, TextView caption,
                           String text, TextView footer, TextView hint) {
        this.presenter = presenter;
        this.title = title;
        this.model = model;
        this.subtitle = subtitle;
        this.description = description;
        this.helper = helper;
        this.image = image;
        this.caption = caption;
        this.text = text;
        this.footer = footer;
        this.hint = hint;
    }

    @Override
    public void run() {
        // Arguments go in the same order the constructor took them.
        presenter.bindItemDetails(title, model, subtitle, description, helper, image, caption,
                text, footer, hint);
    }
}
