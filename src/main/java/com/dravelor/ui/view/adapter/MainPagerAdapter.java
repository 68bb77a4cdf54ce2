/*
 * Supplies the five pages of a fragment pager, where positions 0 to 4 map in that order to the
 * profile, own articles, matching game, marketplace and match list fragments. The stored context
 * is passed on only to the own-articles page.
 */
package com.dravelor.ui.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravelor.ui.view.fragment.MarketplaceFragment;
import com.dravelor.ui.view.fragment.MatchListFragment;
import com.dravelor.ui.view.fragment.MatchingGameFragment;
import com.dravelor.ui.view.fragment.ProfileFragment;
import com.dravelor.ui.view.fragment.ownarticles.OwnArticlesBaseFragment;

public final class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Held only so that getItem can hand it to OwnArticlesBaseFragment.create.
     */
    private final Context context;

    public MainPagerAdapter(final FragmentManager fm, final Context context) {
        super(fm);

        this.context = context;
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem, because any position from 5 up falls to the
        // default branch.
        return 5;
    }

    @Override
    public Fragment getItem(final int i) {
        // FragmentPagerAdapter calls this only when it holds no fragment for a position yet, so
        // each case builds a new instance.
        switch (i) {
            case 0:
                return ProfileFragment.newInstance();
            case 1:
                return OwnArticlesBaseFragment.create(context);
            case 2:
                return MatchingGameFragment.newInstance();
            case 3:
                return MarketplaceFragment.FACTORY.newInstance();
            case 4:
                return MatchListFragment.newInstance();
            default:
                return null;
        }
    }

    public static final class Companion {
        /**
         * The private constructor leaves the static Companion field below as the only instance.
         */
        private Companion() {

        }
    }

    public static final Companion Companion = new Companion();
}
