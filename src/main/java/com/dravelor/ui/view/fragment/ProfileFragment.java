/*
 * Hosts the profile screen: the layout is inflated once and bound with ProfileCycle.init, the
 * cycle is refreshed on each resume, and the edit tooltip is requested whenever the fragment is
 * visible to the user. Visibility is checked on resume, on view creation and on each
 * setUserVisibleHint, so showEditTooltip can be called more than once for one appearance.
 */
package com.dravelor.ui.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.profile.ProfileCycle;

public class ProfileFragment extends Fragment {

    ProfileCycle cycle = new ProfileCycle();
    private View rootView;
    /**
     * Last value given to setUserVisibleHint, read by onResume and onViewCreated.
     */
    private boolean userVisible = false;

    public ProfileFragment() {
        super();
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and binds only on the first call; later calls reuse the same view, so
        // cycle.init runs once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile, container, false);

            //Bind the views
            cycle.init(this, rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before requesting the tooltip, so the tooltip is requested after the refresh
        // call returns.
        cycle.onResume();
        if (userVisible) {
            cycle.showEditTooltip();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (userVisible) {
            cycle.showEditTooltip();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            cycle.showEditTooltip();
        }
    }
}
