/*
 * Chooses the own-articles screen from the test-user preference: test users get
 * OwnArticlesImplicitUserFragment, everyone else gets OwnArticlesFragment.
 */
package com.dravelor.ui.view.fragment.ownarticles;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.dravelor.utils.prefs.TestUserPrefs;

public class OwnArticlesBaseFragment extends Fragment {

  public static OwnArticlesBaseFragment create(Context context) {
    TestUserPrefs prefs = new TestUserPrefs(context);

    if (!prefs.isTest()) {
      return new OwnArticlesFragment();
    } else {
      return new OwnArticlesImplicitUserFragment();
    }
  }

}
