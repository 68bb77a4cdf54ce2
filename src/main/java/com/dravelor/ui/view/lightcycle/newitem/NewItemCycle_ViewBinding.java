/*
 * Binds NewItemCycle's view fields to views found under a root view, forwards focus and click
 * events to the target's handler methods, and fills two color fields from resources. Each required
 * lookup fails, with its description string, when the id is missing or the view has the wrong
 * type. Views that receive listeners are also kept here so that unbind can detach the listeners.
 * unbind clears every bound target field and listener and works only once.
 */
package com.dravelor.ui.view.lightcycle.newitem;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.greenfrvr.hashtagview.HashtagView;
import com.dravelor.R;

/**
 * Set to null by unbind, which also makes this field the marker that the bindings are already
 * cleared.
 */
public class NewItemCycle_ViewBinding implements Unbinder {
    private NewItemCycle target;

    /**
     * These references exist only so that unbind can remove the listeners set on these views.
     */
    private View titleView;
    private View descriptionView;
    private View shipmentNoView;
    private View shipmentYesView;
    private View locationView;
    private View chooseTradeCategoriesBtnView;
    private View categoryView;

    @UiThread
    public NewItemCycle_ViewBinding(final NewItemCycle target, View source) {
        this.target = target;

        // Reused for each view that gets a listener: the untyped lookup is kept for unbind, and
        // castView produces the typed field.
        View view;
        target.root = Utils.findRequiredViewAsType(source, R.id.activity_new_item, "field 'root'", ViewGroup.class);
        target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.new_item_collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
        view = Utils.findRequiredView(source, R.id.new_item_title, "field 'title' and method 'onTitleFocusChange'");
        target.title = Utils.castView(view, R.id.new_item_title, "field 'title'", EditText.class);
        titleView = view;
        // Forwards both the view and its new focus state to the target.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.onTitleFocusChange(p0, p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.new_item_description, "field 'description' and method 'onDescriptionFocusChange'");
        target.description = Utils.castView(view, R.id.new_item_description, "field 'description'", EditText.class);
        descriptionView = view;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.onDescriptionFocusChange(p0, p1);
            }
        });
        target.circle1 = Utils.findRequiredViewAsType(source, R.id.new_item_circle1, "field 'circle1'", TextView.class);
        target.circle2 = Utils.findRequiredViewAsType(source, R.id.new_item_circle2, "field 'circle2'", TextView.class);
        target.circle3 = Utils.findRequiredViewAsType(source, R.id.new_item_circle3, "field 'circle3'", TextView.class);
        view = Utils.findRequiredView(source, R.id.new_item_shipment_no, "field 'shipmentNo' and method 'onClickShipmentNo'");
        target.shipmentNo = Utils.castView(view, R.id.new_item_shipment_no, "field 'shipmentNo'", TextView.class);
        shipmentNoView = view;
        // The debouncing listener ignores a click that arrives right after another click, so a
        // double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickShipmentNo();
            }
        });
        view = Utils.findRequiredView(source, R.id.new_item_shipment_yes, "field 'shipmentYes' and method 'onClickShipmentYes'");
        target.shipmentYes = Utils.castView(view, R.id.new_item_shipment_yes, "field 'shipmentYes'", TextView.class);
        shipmentYesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickShipmentYes();
            }
        });
        target.conditionTextView = Utils.findRequiredViewAsType(source, R.id.new_item_conditionTextView, "field 'conditionTextView'", TextView.class);
        target.conditionDescription = Utils.findRequiredViewAsType(source, R.id.new_item_condition_desc, "field 'conditionDescription'", EditText.class);
        target.addHashtag = Utils.findRequiredViewAsType(source, R.id.new_item_add_hashtag, "field 'addHashtag'", EditText.class);
        view = Utils.findRequiredView(source, R.id.new_item_location2, "field 'location' and method 'onClickLocation'");
        target.location = Utils.castView(view, R.id.new_item_location2, "field 'location'", Button.class);
        locationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickLocation();
            }
        });
        view = Utils.findRequiredView(source, R.id.new_item_choose_trade_categories_btn, "field 'choose_trade_categories_btn' and method 'showChooseCategoriesToTradeDialog'");
        target.choose_trade_categories_btn = Utils.castView(view, R.id.new_item_choose_trade_categories_btn, "field 'choose_trade_categories_btn'", TextView.class);
        chooseTradeCategoriesBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showChooseCategoriesToTradeDialog();
            }
        });
        target.choose_trade_categories_view = Utils.findRequiredViewAsType(source, R.id.new_item_choose_trade_categories_view, "field 'choose_trade_categories_view'", HashtagView.class);
        target.conditionSeekbar = Utils.findRequiredViewAsType(source, R.id.new_item_conditionRating, "field 'conditionSeekbar'", SeekBar.class);
        target.hashtagView = Utils.findRequiredViewAsType(source, R.id.new_item_hashtags, "field 'hashtagView'", HashtagView.class);
        // This view is bound only for its click handler and sets no field on the target.
        view = Utils.findRequiredView(source, R.id.new_item_category, "method 'showCategoryDialog'");
        categoryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showCategoryDialog();
            }
        });

        // The colors are resolved through the context of the source view, so they follow that
        // context's resources.
        Context context = source.getContext();
        target.accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        target.primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    /**
     * Subclasses that override unbind must call this implementation.
     */
    @Override
    @CallSuper
    public void unbind() {
        NewItemCycle target = this.target;
        // A second call throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.root = null;
        target.collapsingToolbar = null;
        target.title = null;
        target.description = null;
        target.circle1 = null;
        target.circle2 = null;
        target.circle3 = null;
        target.shipmentNo = null;
        target.shipmentYes = null;
        target.conditionTextView = null;
        target.conditionDescription = null;
        target.addHashtag = null;
        target.location = null;
        target.choose_trade_categories_btn = null;
        target.choose_trade_categories_view = null;
        target.conditionSeekbar = null;
        target.hashtagView = null;

        ((TextView) titleView).setOnFocusChangeListener(null);
        titleView = null;
        ((TextView) descriptionView).setOnFocusChangeListener(null);
        descriptionView = null;
        shipmentNoView.setOnClickListener(null);
        shipmentNoView = null;
        shipmentYesView.setOnClickListener(null);
        shipmentYesView = null;
        locationView.setOnClickListener(null);
        locationView = null;
        chooseTradeCategoriesBtnView.setOnClickListener(null);
        chooseTradeCategoriesBtnView = null;
        categoryView.setOnClickListener(null);
        categoryView = null;
    }
}
