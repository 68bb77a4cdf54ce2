/*
 * Lightcycle hook for MainActivity: on create it adds five icon tabs and wires them to a view
 * pager backed by MainPagerAdapter. A tab selection goes through selectPage. For a test user, that
 * method redirects the first tab to IntroductionActivity and restores the previously selected tab.
 * selectedTab tracks the last page that was actually shown, so the redirect knows where to return.
 */
package com.dravelor.ui.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.ui.view.activity.IntroductionActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.ui.view.adapter.MainPagerAdapter;
import com.dravelor.utils.customViews.CustomViewPager;
import com.dravelor.utils.prefs.TestUserPrefs;

/**
 * Sets up the main tabs and view pager and switches the page when a
 * user selects a tab.
 *
 */
public final class MainTabsLightCycle extends DefaultActivityLightCycle {

    private MainPagerAdapter pagerAdapter;
    private final MainActivity activity;
    /**
     * Starts as activity.startPage and changes only in the non-redirect branch of selectPage.
     */
    private int selectedTab;

    public MainTabsLightCycle( MainActivity mActivity) {
        activity = mActivity;
        selectedTab = activity.startPage;
    }

    /**
     * Lightcycle passes the activity as Object, so it is cast to MainActivity before the tabs are
     * built.
     */
    @Override
    public void onCreate(Object activity, Bundle bundle) {
        setupTabs((MainActivity) activity, bundle);
    }

    public void setupTabs( MainActivity mainActivity, Bundle bundle) {

        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).setTabMode(TabLayout.MODE_FIXED);
        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).addTab(((TabLayout) mainActivity.findViewById(R.id.tabLayout)).newTab().setIcon(R.drawable.ic_tab_profile));
        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).addTab(((TabLayout) mainActivity.findViewById(R.id.tabLayout)).newTab().setIcon(R.drawable.ic_tab_upload));
        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).addTab(((TabLayout) mainActivity.findViewById(R.id.tabLayout)).newTab().setIcon(R.drawable.ic_tab_s));
        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).addTab(((TabLayout) mainActivity.findViewById(R.id.tabLayout)).newTab().setIcon(R.drawable.ic_tab_search));
        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).addTab(((TabLayout) mainActivity.findViewById(R.id.tabLayout)).newTab().setIcon(R.drawable.ic_tab_chat));

        ((TabLayout) mainActivity.findViewById(R.id.tabLayout)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected( TabLayout.Tab tab) {
                selectPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected( TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected( TabLayout.Tab tab) {
            }
        });


        ((CustomViewPager) mainActivity.findViewById(R.id.viewPager)).setSwipeable(false);
        ((CustomViewPager) mainActivity.findViewById(R.id.viewPager)).addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener((TabLayout) mainActivity.findViewById(R.id.tabLayout)));
        // The fragment manager comes from the activity passed in, but the context comes from the
        // activity given to the constructor.
        pagerAdapter = new MainPagerAdapter(mainActivity.getSupportFragmentManager(), activity.getApplicationContext());
        ((CustomViewPager) mainActivity.findViewById(R.id.viewPager)).setAdapter(pagerAdapter);
        ((CustomViewPager) mainActivity.findViewById(R.id.viewPager)).setCurrentItem(mainActivity.startPage);
    }

    public void selectPage(int i) {
        // Example: a test user taps tab 0 while selectedTab is 3. The introduction starts and tab
        // 3 is selected again, which calls selectPage(3) through the listener and takes the else
        // branch.
        if (i == 0 && new TestUserPrefs(activity).isTest()) {
                IntroductionActivity.start(activity, true);
                TabLayout.Tab tabAt = ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(selectedTab);
                if (tabAt != null) {
                    tabAt.select();
                }
        } else {
            // Passing false switches pages without a scroll animation.
            selectedTab = i;
            ((CustomViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(i, false);
        }
    }
}
