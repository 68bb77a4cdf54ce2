/*
 * Hosts the match list: the layout is inflated once and handed to MatchListPresenter, and fragment
 * lifecycle events are forwarded to the presenter.
 */
package com.dravelor.ui.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.matchlist.MatchListPresenter;

/**
 * The presenter's calls are shifted from their names: onStart drives presenter.onResume, onStop
 * drives onPauseCycle, and onDestroy drives onStop.
 */
public class MatchListFragment extends Fragment{

    /**
     * Created in the constructor, so it exists before any lifecycle callback reaches it.
     */
    MatchListPresenter presenter;

    View rootView;

    public static MatchListFragment newInstance() {
        MatchListFragment fragment = new MatchListFragment();

        return fragment;
    }

    public MatchListFragment() {
        presenter = new MatchListPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call, so presenter.onViewCreated runs once per fragment
        // instance and later calls reuse the same view.
        if(rootView == null) {
            //Inflate parent view
            rootView = inflater.inflate(R.layout.fragment_match_list, container, false);
            presenter.onViewCreated(this, rootView, savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host activity is passed here, while the fragment is attached and starting.
        presenter.onResume(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();

        presenter.onPauseCycle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        presenter.onStop();
    }

}
