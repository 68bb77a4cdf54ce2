/*
 * Holds the item-detail views and values and, when run, passes them unchanged to
 * ItemDetailsPresenter.bindItemDetails. This lets the binding be queued as a Runnable and
 * performed later instead of at the point of construction.
 */
package com.dravelor.ui.base;

import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.api.model.Item;
import com.dravelor.utils.Category;

final class DeferredUpdateRunnable implements Runnable {

    private final ItemDetailsPresenter presenter;

    private final TextView title;

    private final Item model;

    private final TextView descriptionView;

    private final TextView categoryView;

    private final Category category;

    private final ImageView categoryIcon;

    private final TextView conditionView;

    private final String conditionText;

    private final TextView priceView;

    private final TextView locationView;

    /**
     * Every argument is stored as given in a final field. run therefore binds the model, category
     * and condition text captured here, even if the caller's variables change later.
     */
    DeferredUpdateRunnable(ItemDetailsPresenter presenter, TextView title,
                           Item model,
                           TextView descriptionView, TextView categoryView,
                           Category category,
                           ImageView categoryIcon, TextView conditionView,
                           String conditionText, TextView priceView, TextView locationView) {
        this.presenter = presenter;
        this.title = title;
        this.model = model;
        this.descriptionView = descriptionView;
        this.categoryView = categoryView;
        this.category = category;
        this.categoryIcon = categoryIcon;
        this.conditionView = conditionView;
        this.conditionText = conditionText;
        this.priceView = priceView;
        this.locationView = locationView;
    }

    @Override
    public void run() {
        // The argument order must match bindItemDetails exactly. Several parameters are TextViews,
        // so swapping two of them still compiles but binds text to the wrong view.
        presenter.bindItemDetails(title, model, descriptionView, categoryView, category, categoryIcon, conditionView,
                conditionText, priceView, locationView);
    }
}
