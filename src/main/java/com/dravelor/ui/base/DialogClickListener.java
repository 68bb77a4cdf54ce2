package com.dravelor.ui.base;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Forwards each click to resetMoneyOffer, together with the dialog views captured at construction.
 * It keeps no state of its own.
 */
final class DialogClickListener implements View.OnClickListener {

    private final ItemDetailsPresenter presenter;

    private final TextView titleView;

    private final Dialog dialog;

    private final TextView valueView;

    private final SeekBar seekBar;

    private final Button button;

    private final View cancelView;

    private final View confirmView;

    DialogClickListener(ItemDetailsPresenter presenter, TextView titleView,
                        Dialog dialog, TextView valueView, SeekBar seekBar,
                        Button button, View cancelView, View confirmView) {
        this.presenter = presenter;
        this.titleView = titleView;
        this.dialog = dialog;
        this.valueView = valueView;
        this.seekBar = seekBar;
        this.button = button;
        this.cancelView = cancelView;
        this.confirmView = confirmView;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed last, so the presenter receives which view triggered the
        // call.
        presenter.resetMoneyOffer(titleView, dialog, valueView, seekBar,
                button, cancelView, confirmView, v);
    }
}
