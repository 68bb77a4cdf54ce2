/*
 * Lets the user choose a promotion scope, an article count and a duration from three button
 * groups, maps that choice to an in-app product ID, and runs it through the activity's
 * BillingHelper: purchase flow, inventory query, then consumption of the purchase. After
 * consumption the choice is written to SharedPreferences and only then sent with
 * ApiService.saveHighlights; the stored entry is removed only when the save signals back, so a
 * purchase whose save never completes survives. On the next onCreate a stored entry overrides the
 * three selection fields and opens a dialog whose button retries the save. The selection fields
 * are shared state read by the click handlers, getProductId and both save paths.
 */
package com.dravelor.ui.view.lightcycle.highlight;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.activity.BuyHighlightsActivity;
import com.dravelor.utils.ListingScope;
import com.dravelor.utils.billing.BillingHelper;
import com.dravelor.utils.billing.BillingResult;
import com.dravelor.utils.billing.Inventory;
import com.dravelor.utils.billing.Purchase;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Highlight Article Cycle.
 */
public class HighlightArticleCycle extends DefaultActivityLightCycle<BuyHighlightsActivity> {

    /**
     * Used by both save paths, the first save after a purchase and the retry from the dialog.
     */
    private ApiService api = KinveyService.getInstance(); // KinveyService

    /**
     * The defaults ALL, 3 days and 1 article apply until a button is tapped or a stored entry
     * replaces them; untouched, getProductId yields com.dravelor.highlight.all.3days.1article.
     */
    private ListingScope location = ListingScope.ALL; // Location where the product should be promoted

    /**
     * The buttons only ever set 3, 5, 7 or 14; any other number can only come from preferences,
     * and then getProductId finds no match and returns null.
     */
    private int durationDays = 3; // Duration how long the product should be promoted
    /**
     * The buttons only ever set 1, 2 or 3, the only counts getProductId recognises.
     */
    private int articleCount = 1; // Amount of articles which will be highlighted

    /**
     * Filled asynchronously by Glide after the view is posted, see initViews.
     */
    private ImageView headerImage; // Image at the header

    /**
     * Tapping it starts the purchase with whatever the selection fields hold at that moment.
     */
    private FloatingActionButton purchaseButton; // Floating action button to initialize purchases

    // Define locations
    private TextView bothLocationView; // Both Location
    /**
     * The three location views act as one segmented control: each handler restyles all three, so
     * all must be looked up before bindLocationButtons runs.
     */
    private TextView marketplaceLocationView; // Marketplace View
    private TextView matchGameLocationView; // MatchGame View

    // Number of articles
    private TextView amountOneView; // One article
    private TextView amountTwoView; // Two articles
    private TextView amountThreeView; // Three articles

    // Durations
    private TextView duration3DaysView; // 3 Days duration
    private TextView duration5DaysView; // 5 Days duration
    private TextView duration7DaysView; // 7 Days duration
    private TextView duration14DaysView; // 14 Days duration

    // Preferences holding purchases which are not yet saved online
    private SharedPreferences preferences; // SharedPreferences
    /**
     * One editor is reused for every write and removal across the callbacks; each batch ends with
     * apply(), which commits in the background.
     */
    private SharedPreferences.Editor preferencesEditor; // Editor for "preferences"

    // The activity, declared here for handy use
    private BuyHighlightsActivity activity;

    /**
     * Initialize some views when the activity is shown to the user.
     *
     * @param activity The BuyHighlightsActivity class
     * @param bundle Optional saved-state Bundle
     */
    public void initViews(final BuyHighlightsActivity activity, Bundle bundle) {

        // Must be set before the bind methods and any click, because the handlers and the purchase
        // and dialog methods read this field rather than a parameter.
        this.activity = activity; // Set this as the activity

        // Get intent extras
        activity.getIntent().getExtras();

        // Header image for the top of the window
        this.headerImage = (ImageView) activity.findViewById(R.id.highlight_article_header);

        // Floating action button
        this.purchaseButton = (FloatingActionButton) activity.findViewById(R.id.init_purchasement);

        // Bring the FAB to front
        this.purchaseButton.bringToFront();

        // On purchase listener
        this.purchaseButton.setOnClickListener(new View.OnClickListener() {
            // Fires the whole billing chain; nothing prevents repeated taps while a purchase is in
            // progress.
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });

        // Load the header image once the view has been laid out
        this.headerImage.post(new Runnable() {
            // Posting to the view defers the load until the view is attached; Glide first
            // centre-crops the drawable, then blurs it with BlurTransformation at radius 12.
            @Override
            public void run() {
                // The application context ties the Glide request to the app's lifetime rather than
                // to this activity.
                Glide.with(activity.getApplicationContext())
                        .load(Integer.valueOf(R.drawable.highlight_article_header_image))
                        .bitmapTransform(new Transformation[] {
                                new CenterCrop(activity.getApplicationContext()),
                                new BlurTransformation(activity.getApplicationContext(), 12)
                        })
                        .centerCrop()
                        .into(headerImage);
            }
        });

        /**
         * ===========================================================================================
         * View handlers
         */

        this.bothLocationView = (TextView) activity.findViewById(R.id.highlight_selection_where_both);
        // Layout IDs use "mp" and "mg" for marketplace and MatchGame, the same short codes the
        // preference entry uses.
        this.marketplaceLocationView = (TextView) activity.findViewById(R.id.highlight_selection_where_mp);
        this.matchGameLocationView = (TextView) activity.findViewById(R.id.highlight_selection_where_mg);

        // Amount of articles
        this.amountOneView = (TextView) activity.findViewById(R.id.highlight_article_amount_one);
        this.amountTwoView = (TextView) activity.findViewById(R.id.highlight_article_amount_two);
        this.amountThreeView = (TextView) activity.findViewById(R.id.highlight_article_amount_three);

        // Number of days for promotion
        this.duration3DaysView = (TextView) activity.findViewById(R.id.highlight_selection_duration_3days);
        this.duration5DaysView = (TextView) activity.findViewById(R.id.highlight_selection_duration_5days);
        this.duration7DaysView = (TextView) activity.findViewById(R.id.highlight_selection_duration_7days);
        this.duration14DaysView = (TextView) activity.findViewById(R.id.highlight_selection_duration_14days);

        // Called only after every view in all three groups is assigned, since each handler touches
        // its sibling views.
        bindLocationButtons(); // Bind listeners for 'Key locations'
        bindAmountButtons(); // Bind listeners for 'Number of articles'
        bindDurationButtons(); // Bind listeners for 'Number of promoted days'

        /**
         * Restore purchases which are not yet saved online
         */

        // Shared preferences which store highlighted products locally, if they were not
        // highlighted because of problems with our backend
        this.preferences = activity.getSharedPreferences("SAVED_HIGHLIGHTS", Context.MODE_PRIVATE);
        this.preferencesEditor = this.preferences.edit(); // We will have to edit the prefs

        // A null location or a zero count or duration means no pending entry; all three must be
        // present to restore. Example: "mp", 7 and 2 become MARKETPLACE, 7 days and 2 articles,
        // and then the dialog opens.
        String savedLocation = preferences.getString("highlightLocation", null);
        int savedDuration = preferences.getInt("duration", 0);
        int savedNumberOfItems = preferences.getInt("numberOfItems", 0);

        // Saved products found!
        if (savedLocation != null && savedDuration != 0 && savedNumberOfItems != 0) {

            // Set the location string to an enum
            if (savedLocation.equals("all"))
                this.location = ListingScope.ALL;
            else if (savedLocation.equals("mp"))
                this.location = ListingScope.MARKETPLACE;
            else if (savedLocation.equals("mg"))
                this.location = ListingScope.MATCHGAME;

            // Only the fields change here; the button groups keep their layout styling.
            this.durationDays = savedDuration; // Set the duration in days
            this.articleCount = savedNumberOfItems; // Set the number of articles

            // The dialog shows the stored selection, so a retry resends exactly what was bought.
            showSaveFailedDialog();
        }
    }

    /**
     * Bind the OnClickListeners for the 'Key locations' button group.
     */
    private void bindLocationButtons() {

        // Both locations in one at a time
        this.bothLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen view is filled (accent background, primary text) and the others are
                // outlined with accent text; the outer views keep left or right rounded drawables
                // so the group still looks like one control.
                bothLocationView.setBackgroundResource(R.drawable.background_accent_left_round_corners);
                bothLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                matchGameLocationView.setBackgroundResource(R.drawable.background_accent_border);
                matchGameLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                marketplaceLocationView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                marketplaceLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // Only this field affects the product ID; the styling above is visual.
                location = ListingScope.ALL;
            }
        });

        // Promote only in MatchGame
        this.matchGameLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The middle view has no rounded corners, so a plain accent colour serves as its
                // filled background.
                bothLocationView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                bothLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                matchGameLocationView.setBackgroundResource(R.color.colorAccent);
                matchGameLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                marketplaceLocationView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                marketplaceLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                // MatchGame maps to the "matchgame" product IDs and to the "mg" preference code.
                location = ListingScope.MATCHGAME;
            }
        });

        // Promote only in the marketplace
        this.marketplaceLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both outer views use their rounded variants and the middle view a plain border,
                // so only the marketplace view appears filled.
                bothLocationView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                bothLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                matchGameLocationView.setBackgroundResource(R.drawable.background_accent_border);
                matchGameLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                marketplaceLocationView.setBackgroundResource(R.drawable.background_accent_right_round_corners);
                marketplaceLocationView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                // Marketplace maps to the "marketplace" product IDs and to the "mp" preference
                // code.
                location = ListingScope.MARKETPLACE;
            }
        });
    }

    /**
     * Bind the OnClickListeners for the 'Number of articles' button group.
     */
    private void bindAmountButtons() {

        // One article
        this.amountOneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the location group: rounded drawables at the ends, a plain
                // border or a plain accent colour in the middle.
                amountOneView.setBackgroundResource(R.drawable.background_accent_left_round_corners);
                amountOneView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                amountTwoView.setBackgroundResource(R.drawable.background_accent_border);
                amountTwoView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                amountThreeView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                amountThreeView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // Read by getProductId as the final level of its lookup.
                articleCount = 1;
            }
        });

        // Two articles
        this.amountTwoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountOneView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                amountOneView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // The middle option gets a flat accent colour because it needs no rounded corners.
                amountTwoView.setBackgroundResource(R.color.colorAccent);
                amountTwoView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                amountThreeView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                amountThreeView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // Two articles selects the 2article product for the current scope and duration.
                articleCount = 2;
            }
        });

        // Three articles
        this.amountThreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountOneView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                amountOneView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                amountTwoView.setBackgroundResource(R.drawable.background_accent_border);
                amountTwoView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // The right end gets the filled rounded drawable, matching how the left end is
                // filled in the one-article handler.
                amountThreeView.setBackgroundResource(R.drawable.background_accent_right_round_corners);
                amountThreeView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                // Three is the largest count the product lookup knows.
                articleCount = 3;
            }
        });
    }

    /**
     * Bind the OnClickListeners for the 'Number of days for promotion' button group.
     */
    private void bindDurationButtons() {

        // 3 days
        this.duration3DaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Four options here: 3 and 14 days sit at the rounded ends, 5 and 7 days in the
                // middle with plain borders.
                duration3DaysView.setBackgroundResource(R.drawable.background_accent_left_round_corners);
                duration3DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                duration5DaysView.setBackgroundResource(R.drawable.background_accent_border);
                duration5DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                duration7DaysView.setBackgroundResource(R.drawable.background_accent_border);
                duration7DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                duration14DaysView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                duration14DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // Same value as the field's default.
                durationDays = 3;
            }
        });

        // 5 days
        this.duration5DaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                duration3DaysView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                duration3DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // A middle option, so it is filled with the plain accent colour rather than a
                // rounded drawable.
                duration5DaysView.setBackgroundResource(R.color.colorAccent);
                duration5DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                duration7DaysView.setBackgroundResource(R.drawable.background_accent_border);
                duration7DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                duration14DaysView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                duration14DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // Five days selects the 5days products.
                durationDays = 5;
            }
        });

        // 7 days
        this.duration7DaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                duration3DaysView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                duration3DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                duration5DaysView.setBackgroundResource(R.drawable.background_accent_border);
                duration5DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // The other middle option, styled the same way as 5 days.
                duration7DaysView.setBackgroundResource(R.color.colorAccent);
                duration7DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                duration14DaysView.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
                duration14DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // Seven days selects the 7days products.
                durationDays = 7;
            }
        });

        // 14 days
        this.duration14DaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                duration3DaysView.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
                duration3DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                duration5DaysView.setBackgroundResource(R.drawable.background_accent_border);
                duration5DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                duration7DaysView.setBackgroundResource(R.drawable.background_accent_border);
                duration7DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                // The right end option; only this one is filled.
                duration14DaysView.setBackgroundResource(R.drawable.background_accent_right_round_corners);
                duration14DaysView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

                // Fourteen days is the longest duration the product lookup knows.
                durationDays = 14;
            }
        });
    }

    /**
     * Returns the corresponding product ID of a product with given
     * duration, location and amount of highlighted articles.
     *
     * @return Product ID
     */
    private String getProductId() {

        // Looks up scope, then duration, then count, covering 3 × 4 × 3 = 36 IDs. Example:
        // MATCHGAME, 5 days and 2 articles fall through to the 5-day branch under MATCHGAME and
        // return com.dravelor.highlight.matchgame.5days.2article.
        if (this.location == ListingScope.ALL) {
            if (this.durationDays == 3) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.all.3days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.all.3days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.all.3days.3article";
            }
            else if (this.durationDays == 5) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.all.5days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.all.5days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.all.5days.3article";
            }
            else if (this.durationDays == 7) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.all.7days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.all.7days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.all.7days.3article";
            }
            else if (this.durationDays == 14) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.all.14days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.all.14days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.all.14days.3article";
            }
        }
        else if (this.location == ListingScope.MARKETPLACE) {
            if (this.durationDays == 3) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.marketplace.3days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.marketplace.3days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.marketplace.3days.3article";
            }
            else if (this.durationDays == 5) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.marketplace.5days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.marketplace.5days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.marketplace.5days.3article";
            }
            else if (this.durationDays == 7) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.marketplace.7days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.marketplace.7days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.marketplace.7days.3article";
            }
            else if (this.durationDays == 14) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.marketplace.14days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.marketplace.14days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.marketplace.14days.3article";
            }
        }
        else if (this.location == ListingScope.MATCHGAME) {
            if (this.durationDays == 3) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.matchgame.3days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.matchgame.3days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.matchgame.3days.3article";
            }
            else if (this.durationDays == 5) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.matchgame.5days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.matchgame.5days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.matchgame.5days.3article";
            }
            else if (this.durationDays == 7) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.matchgame.7days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.matchgame.7days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.matchgame.7days.3article";
            }
            else if (this.durationDays == 14) {
                if (this.articleCount == 1)
                    return "com.dravelor.highlight.matchgame.14days.1article";
                else if (this.articleCount == 2)
                    return "com.dravelor.highlight.matchgame.14days.2article";
                else if (this.articleCount == 3)
                    return "com.dravelor.highlight.matchgame.14days.3article";
            }
        }

        // Reached for any duration outside 3, 5, 7, 14 or any count outside 1 to 3, which can only
        // come from a restored preference entry.
        return null;
    }

    /**
     * Starts the purchase flow callback.
     */
    public void startPurchase() {

        // Captured as final so the finish listener can compare the returned SKU with the ID that
        // was requested.
        final String productId = getProductId();

        Log.e("HighlightArticleCycle", productId);

        // The activity's BillingHelper drives the purchase flow and calls back on the listener;
        // the request code and payload arguments are passed as they stand.
        this.activity.getBillingHelper().launchPurchaseFlow(this.activity, productId, 42, new BillingHelper.PurchaseFinishedListener() {
                    // && binds tighter than ||, so the test reads (not failed and SKU matches) or
                    // response 7; on a failed result the getSku call is skipped.
                    @Override
                    public void onPurchaseFinished(BillingResult billingResult, Purchase purchase) {
                        // Bought successfully, or response code 7 (already owned)
                        if (!billingResult.isFailure() && purchase.getSku().equals(productId) ||
                                billingResult.getResponse() == 7) {
                            // Hands over to the inventory query and consumption; returning here
                            // keeps the error toast from showing.
                            completePurchase(productId);
                            return;
                        }

                        // Errors
                        Toast.makeText(activity.getApplicationContext(), "Fehler beim Bezahlvorgang!",
                                Toast.LENGTH_SHORT).show();
                    }
                }, "somestring"
        );
    }

    /**
     * Completes the purchase, this method gets called when
     * the user successfully paid.
     *
     * @param productId ID of the product
     */
    private void completePurchase(final String productId) {

        // When finished consuming
        final BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
            // Runs after consumeAsync finishes; this is the only place a new purchase gets written
            // to preferences.
            @Override
            public void onPurchase(Purchase purchase, BillingResult billingResult) {

                // Failure
                if (billingResult.isFailure()) {
                    // On a failed consumption nothing is stored and nothing is sent to the API.
                    Toast.makeText(activity.getApplicationContext(), "Fehler beim Bezahlvorgang!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Keep the consumed purchase offline until our backend has saved it
                preferencesEditor.putString("highlightLocation", location == ListingScope.ALL ? "all"
                        : location == ListingScope.MARKETPLACE ? "mp" : "mg");
                // The location just written uses the same all/mp/mg codes that initViews decodes;
                // any scope other than ALL or MARKETPLACE is stored as "mg". The entry is written
                // before the network call so it survives if the save never completes.
                preferencesEditor.putInt("duration", durationDays);
                preferencesEditor.putInt("numberOfItems", articleCount);
                // apply() returns at once and writes in the background, so the entry may not be on
                // disk yet when saveHighlights starts.
                preferencesEditor.apply();

                // Save the highlight on our backend
                api.saveHighlights(location, durationDays, articleCount, new ApiService.SignalCallback() {
                    // The callback has only onSignal; if it never fires, the entry stays and the
                    // dialog appears the next time this screen opens.
                    @Override
                    public void onSignal() {

                        // Saved online, the offline copy is no longer needed
                        preferencesEditor.remove("highlightLocation").remove("duration").remove("numberOfItems").apply();

                        // Toast message: Thanks for the purchase
                        Toast.makeText(activity.getApplicationContext(), "Vielen Dank für deinen Einkauf!",
                                Toast.LENGTH_SHORT).show();

                        // Report the result to the calling activity
                        activity.setResult(1231);

                        // Finish this activity
                        activity.finish();
                    }
                });
            }
        };

        // When the inventory was queried
        final BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
            // Second step of the chain: the inventory must be loaded before the purchase object
            // for productId can be looked up and consumed.
            @Override
            public void onInventory(BillingResult billingResult, Inventory inventory) {

                // Failure
                if (billingResult.isFailure()) {
                    Toast.makeText(activity.getApplicationContext(), "Fehler beim Bezahlvorgang!",
                            Toast.LENGTH_SHORT).show();
                    // On failure the chain stops, and the purchase is neither consumed nor stored.
                    return;
                }

                // Consuming the purchase lets the same consumable product be bought again;
                // purchaseListener then stores and saves the selection.
                activity.getBillingHelper().consumeAsync(inventory.getPurchase(productId), purchaseListener);
            }
        };

        // Starts the asynchronous chain of query, then consume, then store, then save;
        // completePurchase itself returns at once.
        this.activity.getBillingHelper().queryInventoryAsync(inventoryListener);
    }

    /**
     * Shows a dialog which indicates that the purchase could not
     * be saved on our backend.
     */
    private void showSaveFailedDialog() {

        // Create and build dialog
        AlertDialog dialog = new AlertDialog.Builder(this.activity).create();
        // Shown only from initViews, when a complete stored entry was found.
        dialog.setTitle("Fehlgeschlagen!");
        dialog.setMessage("Gekauftes Produkt konnte nicht in unserer Datenbank gespeichert werden." +
                " Deine gekauften Produkte werden offline abgesichert, damit diese nicht verloren" +
                " gehen. Wenn du später erneut dieses Kauf-Fenster öffnest, öffnet sich dieser" +
                " Dialog nochmal, falls deine gekauften Produkte noch nicht online gespeichert" +
                " werden konnten.");

        // Retry saving the highlight online
        dialog.setButton("Erneut versuchen", new DialogInterface.OnClickListener() {
            // The retry resends the location, duration and count restored from preferences in
            // initViews.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog is closed before the retry starts, so the progress dialog shows on
                // its own.
                dialogInterface.cancel();   // Cancel dialog
                dialogInterface.dismiss();

                // No new purchase happens here, only the online save.
                saveHighlightOnline();      // Save the highlight online
            }
        });

        // The dialog has a single button, so closing it any other way leaves the entry stored for
        // the next visit.
        dialog.show();
    }

    /**
     * Tries again to save the highlight in the KinveyService.
     */
    private void saveHighlightOnline() {

        // ProgressDialog which tells the user that we're continuing to upload
        final ProgressDialog progressDialog = new ProgressDialog(this.activity);
        // The progress dialog only shows a message; the success callback finishes the activity
        // rather than dismissing it.
        progressDialog.setMessage("Gekauftes Produkt wird online gespeichert...");

        // Unlike completePurchase, nothing is written to preferences first, because the entry
        // being retried is already stored.
        api.saveHighlights(location, durationDays, articleCount, new ApiService.SignalCallback() {
            @Override
            public void onSignal() {

                // Remove the stuff we saved at the local prefs
                preferencesEditor.remove("highlightLocation");
                preferencesEditor.remove("duration");
                preferencesEditor.remove("numberOfItems");
                preferencesEditor.apply();

                // Toast message: the product was saved online
                Toast.makeText(activity.getApplicationContext(),
                        "Das gekaufte Produkt wurde online gespeichert!", Toast.LENGTH_SHORT)
                        .show();

                // Report the result to the calling activity
                activity.setResult(1231);

                // Finish this activity
                activity.finish();

            }
        });
        // Shown right after the request is issued; a save that never signals leaves it visible.
        progressDialog.show();
    }

    /**
     * Executed when the activity starts.
     *
     * @param activity The BuyHighlightsActivity class
     * @param bundle Optional saved-state Bundle
     */
    @Override
    public void onCreate(BuyHighlightsActivity activity, Bundle bundle) {
        // All setup happens in initViews, including restoring a pending entry and opening the
        // retry dialog.
        initViews(activity, bundle);
    }
}
