/*
 * Forwards a click on the load-more control to ItemDetailsPresenter.loadMoreQuestions, with the
 * views, the two question lists and the adapter it captured when it was built.
 */
package com.dravelor.ui.base;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravelor.ui.view.adapter.QuestionAdapter;

import java.util.ArrayList;

final class ActionClickListener implements View.OnClickListener {

    private final ItemDetailsPresenter presenter;

    private final TextView loadMoreView;

    private final ProgressBar progressBar;

    private final ArrayList allQuestions;

    private final ArrayList shownQuestions;

    private final QuestionAdapter adapter;

    ActionClickListener(ItemDetailsPresenter presenter, TextView loadMoreView,
                        ProgressBar progressBar, ArrayList allQuestions,
                        ArrayList shownQuestions, QuestionAdapter adapter) {
        this.presenter = presenter;
        this.loadMoreView = loadMoreView;
        this.progressBar = progressBar;
        this.allQuestions = allQuestions;
        this.shownQuestions = shownQuestions;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The lists are the same instances given to the constructor, so anything loadMoreQuestions
        // changes in them is seen by the code that built this listener.
        presenter.loadMoreQuestions(loadMoreView, progressBar, allQuestions,
                shownQuestions, adapter, v);

    }
}
