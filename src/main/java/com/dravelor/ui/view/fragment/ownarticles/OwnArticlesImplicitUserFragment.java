/*
 * Gives a guest's own-articles page a sign-up prompt in place of a list; login opens the
 * introduction screen over the current activity.
 */
package com.dravelor.ui.view.fragment.ownarticles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.dravelor.R;
import com.dravelor.ui.view.activity.IntroductionActivity;

/**
 * The own-articles page of a guest: instead of a list, a prompt to sign up or log in.
 */
public class OwnArticlesImplicitUserFragment extends OwnArticlesBaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_item_list_implicit_user, container, false);
    // ButterKnife binds any annotated fields and handlers of the fragment to this layout before
    // the view is returned.
    ButterKnife.bind(this, view);
    return view;
  }

  /**
   * The introduction returns here on back press, as the other guest prompts do.
   */
  void login() {
    IntroductionActivity.start(getActivity(), true);
  }

}
