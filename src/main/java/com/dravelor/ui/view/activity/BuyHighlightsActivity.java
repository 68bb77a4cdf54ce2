package com.dravelor.ui.view.activity;

import android.content.Intent;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.highlight.HighlightArticleCycle;
import com.dravelor.utils.billing.BillingHelper;

/**
 * Buys highlight credits: the cycle picks the product and runs the purchase through this
 * screen's billing helper. Answers 1231 after a purchase was saved.
 */
public class BuyHighlightsActivity extends LightCycleAppCompatActivity<BuyHighlightsActivity> {

    // Light Cycle OOP Magic
    HighlightArticleCycle highlightCycle = new HighlightArticleCycle();

    private BillingHelper billingHelper;

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_buy_highlights);
        billingHelper = new BillingHelper(this);
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * The store's purchase screen answers here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper.dispose();
    }
}
