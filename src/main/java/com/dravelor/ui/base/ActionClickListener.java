package com.dravelor.ui.base;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravelor.ui.view.adapter.QuestionAdapter;

import java.util.ArrayList;

/**
 * Click listener that forwards every click to loadMoreQuestions, together with the views, lists
 * and adapter captured at construction. It keeps no state of its own.
 */
final class ActionClickListener implements View.OnClickListener {

    private final ItemDetailsPresenter presenter;

    private final TextView label;

    private final ProgressBar progressBar;

    private final ArrayList items;

    private final ArrayList selectedItems;

    private final QuestionAdapter adapter;

    ActionClickListener(ItemDetailsPresenter presenter, TextView label,
                        ProgressBar progressBar, ArrayList items,
                        ArrayList selectedItems, QuestionAdapter adapter) {
        this.presenter = presenter;
        this.label = label;
        this.progressBar = progressBar;
        this.items = items;
        this.selectedItems = selectedItems;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed last, after the captured arguments.
        presenter.loadMoreQuestions(label, progressBar, items,
                selectedItems, adapter, v);

    }
}
