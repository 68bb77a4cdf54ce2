/*
 * Wires the login-or-signup view of OwnArticlesImplicitUserFragment so that a debounced click
 * calls the fragment's login method; unbind removes the listener and drops both references.
 */
package com.dravelor.ui.view.fragment.ownarticles;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.R;

public class OwnArticlesImplicitUserFragment_ViewBinding implements Unbinder {
  private OwnArticlesImplicitUserFragment target;

  private View loginView;

  @UiThread
  public OwnArticlesImplicitUserFragment_ViewBinding(final OwnArticlesImplicitUserFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.item_list_login_or_signup, "method 'login'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.login();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind returns here, because target is already null after the first.
    if (target == null) {
      return;
    }
    target = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
