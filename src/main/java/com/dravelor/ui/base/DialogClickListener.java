/*
 * Turns a click inside the money-offer dialog into a call to ItemDetailsPresenter.resetMoneyOffer.
 * It passes along the dialog and its controls, which were captured at construction.
 */
package com.dravelor.ui.base;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

final class DialogClickListener implements View.OnClickListener {

    private final ItemDetailsPresenter presenter;

    private final TextView cancelView;

    private final Dialog dialog;

    private final TextView offerMoneyView;

    private final SeekBar seekBar;

    private final Button moneySubmitButton;

    private final View addMoneyView;

    private final View submitView;

    DialogClickListener(ItemDetailsPresenter presenter, TextView cancelView,
                        Dialog dialog, TextView offerMoneyView, SeekBar seekBar,
                        Button moneySubmitButton, View addMoneyView, View submitView) {
        this.presenter = presenter;
        this.cancelView = cancelView;
        this.dialog = dialog;
        this.offerMoneyView = offerMoneyView;
        this.seekBar = seekBar;
        this.moneySubmitButton = moneySubmitButton;
        this.addMoneyView = addMoneyView;
        this.submitView = submitView;
    }

    @Override
    public void onClick(View v) {
        // The clicked view v is passed last, after the captured views. The presenter receives the
        // dialog together with its seek bar, offer text and submit button in one call.
        presenter.resetMoneyOffer(cancelView, dialog, offerMoneyView, seekBar,
                moneySubmitButton, addMoneyView, submitView, v);
    }
}
