/*
 * Shows the user's own articles in a RecyclerView and keeps it in step as articles are added,
 * edited or deleted. attach must run first: it binds the views, creates the presenter and asks it
 * to load, and wires the add button, while onItemsReceived builds the list from what it gets.
 * articles is the list handed to the adapter, and addArticle uses editedPosition, set by
 * onItemClick, to replace the version being edited. New articles arrive through the static
 * sharedArticle, which consumeSharedArticle moves into the list. It also shows an onboarding
 * tooltip on the add button, and a confetti dialog when the first article arrives after add was
 * pressed on an empty list.
 */
package com.dravelor.ui.view.lightcycle.ownarticles;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.jinatonic.confetti.ConfettiView;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.ui.base.ItemDetailsPresenter;
import com.dravelor.ui.base.OwnArticlesPresenter;
import com.dravelor.ui.contract.ItemsContract;
import com.dravelor.ui.view.activity.ItemDetailsActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.ui.view.activity.NewItemActivity;
import com.dravelor.ui.view.adapter.UserItemAdapter;
import com.dravelor.ui.view.lightcycle.matchinggame.MatchingGameCycle;
import com.dravelor.utils.confetti.ConfettiLauncher;
import com.dravelor.utils.prefs.OnboardingPrefs;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OwnArticlesCycle implements ItemsContract.ItemsView, UserItemAdapter.OnItemClickListener {

    @BindView(R.id.item_list_add)
    ImageView add;

    @BindView(R.id.item_list_img_dummy_articles_uncut)
    ImageView bg_dummy;

    @BindView(R.id.item_list_header_text)
    TextView bg_dummy_text;

    private ItemsContract.ItemsPresenter presenter;

    private RecyclerView itemList;

    private UserItemAdapter adapter;

    private MainActivity activity;

    private View progressOverlay;

    private ViewGroup container;

    /**
     * Kept so an earlier tooltip can be removed before a new one is shown, and hidden when add is
     * tapped.
     */
    private Tooltip.TooltipView tooltip;

    /**
     * Set when add is tapped while the list is empty. onItemsReceived then shows the first-upload
     * dialog once for a single received item and clears the flag.
     */
    boolean awaitingFirstUpload = false;

    /**
     * Adapter position of the article opened for editing; -1 when there is none, and again once
     * the list shows anew.
     */
    private Integer editedPosition = -1;

    /**
     * Backing list passed to the adapter; onItemsReceived appends to it rather than replacing it.
     */
    private List<Item> articles = new ArrayList<>();

    /**
     * Static, so it is shared by every instance and keeps the article until consumeSharedArticle
     * takes it.
     */
    public static void setSharedArticle(Item sharedArticle) {
        OwnArticlesCycle.sharedArticle = sharedArticle;
    }

    /**
     * With no list yet, the article goes through onItemsReceived, which builds the adapter.
     * Otherwise any article opened for editing is first taken out at editedPosition, and the new
     * one goes to the top. For example, after the article at position 3 was opened, it leaves
     * position 3, the new version is inserted at 0, and the list scrolls there.
     */
    private void addArticle(Item article) {
        if (adapter == null || adapter.isEmpty()) {
            onItemsReceived(Collections.singletonList(article));
        } else {
            if (editedPosition != -1) {
                articles.remove(getEditedArticle());
                adapter.notifyItemRemoved(editedPosition);
                editedPosition = -1;
            }
            articles.add(0, article);
            adapter.notifyItemInserted(0);
            itemList.getLayoutManager().scrollToPosition(0);
        }
    }

    private static Item sharedArticle;

    private boolean hasSharedArticle() {
        return sharedArticle != null;
    }

    private Item getSharedArticle() {
        return sharedArticle;
    }

    /**
     * Opening NewItemActivity while the list is empty marks awaitingFirstUpload, so the first
     * article triggers the hint.
     */
    private void setupAddButton() {
        add.setOnClickListener(v -> {
            dismissTooltip();
            if (adapter == null || adapter.isEmpty()) {
                awaitingFirstUpload = true;
            }
            Intent i = new Intent(activity, NewItemActivity.class);
            activity.startActivityForResult(i, 0);
        });
    }

    /**
     * Hiding a shown tooltip also records in OnboardingPrefs that the upload hint was seen, so
     * showTooltip won't show it again.
     */
    private void dismissTooltip() {
        if (tooltip != null && tooltip.isShown()) {
            OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
            onboardingPrefs.setItemUpload(true);
            tooltip.hide();
        }
    }

    /**
     * The dialog's own dimming is turned off and its window made transparent, and a
     * half-transparent black FrameLayout over main_layout does the dimming instead. The status bar
     * turns accent on Lollipop and later, and confetti is launched; the dismiss listener undoes
     * all three. Both buttons cancel the dialog, which also dismisses it, so the cleanup runs
     * either way.
     */
    private void showFirstUploadHint() {
        ViewGroup root = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.dialog_first_upload, null);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(root).create();

        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.main_layout);
        ViewGroup overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setAlpha(0.5f);
        layout.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int previousStatusBarColor = Color.BLACK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            previousStatusBarColor = activity.getWindow().getStatusBarColor();
            activity.getWindow().setStatusBarColor(
                    ContextCompat.getColor(activity, R.color.colorAccent));
        }
        ConfettiLauncher.launch(activity, layout);

        root.findViewById(R.id.first_upload_add_item).setOnClickListener(v -> {
            Intent i = new Intent(activity, NewItemActivity.class);
            activity.startActivityForResult(i, 0);
            alertDialog.cancel();
        });

        root.findViewById(R.id.first_upload_go_swipe).setOnClickListener(v -> {
            alertDialog.dismiss();
            alertDialog.cancel();
            activity.getStartPageController().selectPage(2);
        });

        // A copy is needed because previousStatusBarColor is assigned twice and so can't be
        // captured by the lambda.
        int statusBarColor = previousStatusBarColor;
        alertDialog.setOnDismissListener(dialog -> {
            layout.removeView(overlay);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
            // Searches from the last child and removes only the first ConfettiView it finds, then
            // stops.
            for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                View v = layout.getChildAt(i);
                if (v instanceof ConfettiView) {
                    layout.removeViewAt(i);
                    return;
                }
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.show();
    }

    /**
     * Valid only while editedPosition is not -1.
     */
    private Item getEditedArticle() {
        return adapter.getItem(editedPosition);
    }

    @Override
    public void hideProgress() {
        activity.runOnUiThread(() -> container.removeView(progressOverlay));
    }

    @Override
    public void showMessage(int message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT).show());
    }

    /**
     * Remembers the position so that addArticle replaces the article there with the next one it
     * gets. The details screen opens editable and with the matching-game flag.
     */
    @Override
    public void onItemClick(Item item, int position) {
        editedPosition = position;
        Intent itemIntent = new Intent(activity, ItemDetailsActivity.class);
        itemIntent.putExtra(ItemDetailsPresenter.EXTRA_USER_ITEM, item);
        itemIntent.putExtra(ItemDetailsPresenter.EXTRA_EDITABLE, true);
        itemIntent.putExtra(ItemDetailsPresenter.EXTRA_MATCH_GAME, true);
        activity.startActivityForResult(itemIntent, 0);
    }

    /**
     * Must run before the other methods: it sets activity and container, binds the views found in
     * container, and attaches this view to a new presenter. It then starts loading and wires the
     * add button.
     */
    public void attach(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        ButterKnife.bind(this, container);
        presenter = new OwnArticlesPresenter();
        presenter.attachView(this);
        progressOverlay = View.inflate(activity, R.layout.overlay_progress_indicator, null);
        presenter.loadItems();
        setupAddButton();
    }

    /**
     * Appends the items and builds a new adapter over the whole list, then hides the placeholder
     * and progress and hands the adapter to the RecyclerView on the UI thread. A single received
     * item while awaitingFirstUpload shows the first-upload dialog once and sets the first-card
     * onboarding flag to false.
     */
    @Override
    public void onItemsReceived(List<Item> items) {
        articles.addAll(items);
        adapter = new UserItemAdapter(activity, this, articles);
        activity.runOnUiThread(() -> {
            bg_dummy.setVisibility(View.GONE);
            bg_dummy_text.setVisibility(View.GONE);
        });
        hideProgress();
        itemList = (RecyclerView) container.findViewById(R.id.item_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        activity.runOnUiThread(() -> {
            itemList.setLayoutManager(layoutManager);
            itemList.setNestedScrollingEnabled(false);
            itemList.setAdapter(adapter);
        });
        if (items.size() == 1 && awaitingFirstUpload) {
            awaitingFirstUpload = false;
            showFirstUploadHint();
            new OnboardingPrefs(activity).setFirstCard(false);
        }
    }

    /**
     * Adds the shared article only when it has an id, then clears it so it is added once.
     */
    public void consumeSharedArticle() {
        if (hasSharedArticle() && getSharedArticle().getId() != null) {
            addArticle(getSharedArticle());
            setSharedArticle(null);
        }
        // Back on the list, an article opened but not edited is no longer the one being edited.
        editedPosition = -1;
    }

    /**
     * Removes the item through the adapter and shows the placeholder again when nothing is left.
     * It then marks the matching game for reload and shows the deletion message.
     */
    public void removeArticle(int position) {
        if (adapter != null) {
            Item removed = adapter.getItem(position);
            adapter.removeItem(removed);
            activity.runOnUiThread(() -> adapter.notifyItemRemoved(position));
            if (adapter == null || adapter.getItemCount() == 0) {
                activity.runOnUiThread(() -> {
                    bg_dummy.setVisibility(View.VISIBLE);
                    bg_dummy_text.setVisibility(View.VISIBLE);
                });
            }
            MatchingGameCycle.setNeedsReload(true);
            showMessage(R.string.article_deleted_hint);
        }
    }

    /**
     * Any earlier tooltip is removed first, so two never stack. Nothing shows before attach has
     * set activity, or once OnboardingPrefs says the upload hint was seen. A touch inside closes
     * the tooltip while a touch outside does not, and only a close by the user records the hint as
     * seen.
     */
    public void showTooltip() {
        if (tooltip != null) {
            tooltip.remove();
        }
        if (activity != null) {
            OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
            if (!onboardingPrefs.isItemUpload()) {
                tooltip = Tooltip.make(
                        activity,
                        new Tooltip.Builder(101)
                                .anchor(add, Tooltip.Gravity.BOTTOM)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false),
                                        -1)
                                .text(activity.getResources(), R.string.tooltip_item_upload)
                                .maxWidth(activity.getResources(), R.dimen.tooltip_width)
                                .withArrow(true)
                                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                                .withOverlay(false)
                                .withCallback(new Tooltip.Callback() {
                                    @Override
                                    public void onTooltipFailed(Tooltip.TooltipView view) {

                                    }

                                    @Override
                                    public void onTooltipClose(Tooltip.TooltipView view, boolean byUser, boolean fromSystem) {
                                        if (byUser) {
                                            onboardingPrefs.setItemUpload(true);
                                        }
                                    }

                                    @Override
                                    public void onTooltipShown(Tooltip.TooltipView view) {

                                    }

                                    @Override
                                    public void onTooltipHidden(Tooltip.TooltipView view) {

                                    }
                                }).withStyleId(R.style.TooltipLayoutStyle)
                                .build());
                tooltip.show();
            }
        }
    }
}
