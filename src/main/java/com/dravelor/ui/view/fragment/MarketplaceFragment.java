/*
 * Shows the marketplace screen: the layout is inflated once and kept, the search icon and the
 * empty-state button both open the search-settings screen, and the view is handed to
 * MarketplaceFragmentCycle, which is also told of start and resume. An onboarding tooltip under
 * the search icon is shown once the fragment is both visible to the user and has a view, whichever
 * of setUserVisibleHint or onViewCreated comes last. OnboardingPrefs records when the user has
 * seen it, either by closing it or by tapping the search icon while it shows, and no tooltip is
 * built after that. The tooltip anchor is looked up through an id-to-view cache that onDestroyView
 * empties.
 */
package com.dravelor.ui.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.lightcycle.LightCycleSupportFragment;
import com.dravelor.R;
import com.dravelor.ui.view.activity.MarketplaceSearchSettingsActivity;
import com.dravelor.ui.view.lightcycle.marketplace.MarketplaceFragmentCycle;
import com.dravelor.utils.prefs.OnboardingPrefs;

import java.util.HashMap;

import it.sephiroth.android.library.tooltip.Tooltip;

public final class MarketplaceFragment extends LightCycleSupportFragment<MarketplaceFragment> {
    /**
     * Shared factory; the private Factory constructor makes this field its only instance.
     */
    public static final Factory FACTORY = new Factory();
    private final MarketplaceFragmentCycle cycle = new MarketplaceFragmentCycle();
    /**
     * Last value given to setUserVisibleHint, kept so onViewCreated can show the tooltip if the
     * hint arrived before the view existed.
     */
    private boolean userVisible;
    /**
     * The most recently built tooltip; showTooltip removes it before building another, so repeated
     * calls do not stack tooltips.
     */
    private Tooltip.TooltipView tooltip;
    private View rootView;
    /**
     * Raw map from boxed view id to View, created on first use in findCachedView.
     */
    private HashMap viewCache;

    public MarketplaceFragment() {
        super();
    }

    public static final class Factory {
        private Factory() {
        }

        public final MarketplaceFragment newInstance() {
            return new MarketplaceFragment();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Empties the id-to-view cache so the next findCachedView searches getView() afresh.
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call; later calls return the same tree with its listeners, so
        // cycle.onViewCreated runs once per fragment instance.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_marketplace, container, false);
            View root = rootView;
            if (root != null) {
                ImageView searchButton = (ImageView) root.findViewById(R.id.action_search_marketplace);
                if (searchButton != null) {
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // Hiding first marks the search hint as seen if it was showing, so it
                            // will not be built again.
                            hideTooltip();
                            openMarketplaceSettings();
                        }
                    });
                }
            }


            View root1 = rootView;
            if (root1 != null) {
                View emptyView = root1.findViewById(R.id.marketplace_empty);
                if (emptyView != null) {
                    TextView button = (TextView) emptyView.findViewById(R.id.marketplace_empty_button);
                    if (button != null) {
                        button.setOnClickListener((new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                openMarketplaceSettings();
                            }
                        }));
                    }
                }
            }
            this.cycle.onViewCreated(this, this.rootView, savedInstanceState);

        }
        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.cycle.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.cycle.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // An earlier setUserVisibleHint(true) found no view and returned early in showTooltip;
        // this retries now that the view exists.
        if (this.userVisible) {
            this.showTooltip();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        if (this.userVisible) {
            this.showTooltip();
        }

    }

    /**
     * Builds tooltip 101 below the search icon, closed by touches inside it, unless the fragment
     * has no activity or view, or the hint was already seen.
     */
    public final void showTooltip() {
        if (tooltip != null) {
            tooltip.remove();
        }
        if (getActivity() == null || this.getView() == null) {
            return;
        }
        final OnboardingPrefs prefs = new OnboardingPrefs(getActivity());
        if (prefs.isItemSearch()) {
            return;
        }
        tooltip = Tooltip.make(getActivity(), new Tooltip.Builder(101)
                .anchor((ImageView) findCachedView(R.id.action_search_marketplace), Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), -1L)
                .text(getActivity().getResources(), R.string.tooltip_item_search)
                .maxWidth(getActivity().getResources(), R.dimen.tooltip_width).withArrow(true)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT).withOverlay(false)
                .withCallback(new Tooltip.Callback() {
                    @Override
                    public void onTooltipFailed(Tooltip.TooltipView tooltipView) {

                    }

                    @Override
                    public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
                        // Only a user-initiated close records the hint as seen; a close caused by
                        // remove() on the next showTooltip leaves it pending, so it can be shown
                        // again.
                        if (fromUser) {
                            prefs.setItemSearch(true);
                        }
                    }

                    @Override
                    public void onTooltipShown(Tooltip.TooltipView tooltipView) {

                    }

                    @Override
                    public void onTooltipHidden(Tooltip.TooltipView tooltipView) {

                    }
                }).withStyleId(R.style.TooltipLayoutStyle)
                .build());
        if (tooltip != null) {
            tooltip.show();
        }
    }

    /**
     * Does nothing unless the tooltip is currently on screen; then the hint counts as seen before
     * it is hidden.
     */
    private final void hideTooltip() {
        if (this.tooltip != null) {
            if (this.tooltip.isShown()) {
                new OnboardingPrefs(getActivity()).setItemSearch(true);
                this.tooltip.hide();
            }
        }
    }

    private final void openMarketplaceSettings() {
        Intent intent = new Intent(getActivity(), MarketplaceSearchSettingsActivity.class);
        startActivity(intent);
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Returns the cached view for the id; on a miss it searches getView() and caches whatever
     * findViewById returned, and returns null without caching when the fragment has no view.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            View fragmentView = this.getView();
            if (fragmentView == null) {
                return null;
            }

            view = fragmentView.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

}
