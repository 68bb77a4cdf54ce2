/*
 * Hosts the matching game screen: the layout is inflated once, the toolbar filter icon closes the
 * filter tooltip and opens the search settings, and the view is bound to MatchingGameCycle. Each
 * lifecycle override calls the cycle before the superclass: the event bus is registered on start
 * and unregistered on destroy, the hint pauses on stop, and actions are saved on pause. Visibility
 * from setUserVisibleHint shows the card-swipe tooltip and, once the view exists, refreshes data.
 */
package com.dravelor.ui.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soundcloud.lightcycle.LightCycleSupportFragment;
import com.dravelor.R;
import com.dravelor.ui.view.activity.MatchingGameSearchSettingsActivity;
import com.dravelor.ui.view.lightcycle.matchinggame.MatchingGameCycle;

public class MatchingGameFragment extends LightCycleSupportFragment<MatchingGameFragment> {
    private MatchingGameCycle cycle = new MatchingGameCycle();

    private View rootView;
    /**
     * Last value given to setUserVisibleHint; isUserVisible exposes it to other code.
     */
    private boolean userVisible = false;

    public boolean isUserVisible() {
        return userVisible;
    }

    public static MatchingGameFragment newInstance() {
        MatchingGameFragment fragment = new MatchingGameFragment();

        return fragment;
    }

    public MatchingGameFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            //Inflate parent view
            rootView = inflater.inflate(R.layout.fragment_matching_game, container, false);

            //Setup Header
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

            // The layout must contain the toolbar and the filter icon inside it, or these
            // unchecked lookups fail with a NullPointerException.
            ImageView imageView = (ImageView) toolbar.findViewById(R.id.action_filter_matchgame);
            imageView.setOnClickListener(view -> {
                //Close tooltip
                cycle.hideFilterTooltip();

                Intent intent = new Intent(getActivity(), MatchingGameSearchSettingsActivity.class);

                getActivity().startActivity(intent);
            });

            //Inflate the default fallback view without attaching it
            inflater.inflate(R.layout.default_dummy_fallback,
                    (ViewGroup)rootView.findViewById(R.id.content_container), false);

            //Bind the views
            cycle.initialize(this, rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStart() {
        // Registered here but unregistered only in onDestroy, so bus events still reach the cycle
        // while the fragment is stopped.
        cycle.registerEventBus();
        super.onStart();
    }

    @Override
    public void onStop() {
        //Pause possible active hint pop-up
        cycle.pauseHint();
        super.onStop();
    }

    @Override
    public void onResume() {
        cycle.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        //Save actions first
        cycle.saveActions();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        //Unregister the event bus
        cycle.unregisterEventBus();

        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers a visibility hint that arrived before the view was created.
        if (userVisible) {
            cycle.showCardSwipeTooltip();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            cycle.showCardSwipeTooltip();
        }

        // The rootView check limits the refresh to after onCreateView; since onResume also calls
        // cycle.onResume, becoming visible while resumed refreshes a second time.
        if (userVisible && rootView != null) {
            //Refresh data
            cycle.onResume();
        }
    }
}
