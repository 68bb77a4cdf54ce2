/*
 * Butter Knife view binding for IntroductionCycle: the constructor looks up root and the four
 * intro buttons in the source view and wires each button's click to the matching annotated method,
 * and unbind undoes all of it once.
 */
package com.dravelor.ui.view.lightcycle.introduction;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.R;

public class IntroductionCycle_ViewBinding implements Unbinder {
  private IntroductionCycle target;

  private View loginView;

  private View signupView;

  private View testView;

  private View facebookLoginView;

  @UiThread
  public IntroductionCycle_ViewBinding(final IntroductionCycle target, View source) {
    this.target = target;

    View view;
    // The required lookups fail with an exception naming the field or method when the id is
    // missing from the layout.
    target.root = Utils.findRequiredViewAsType(source, R.id.activity_introduction, "field 'root'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'navigateToLoginScreen'");
    loginView = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, so a double tap
    // does not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToLoginScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_signup, "method 'navigateToSignupScreen'");
    signupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToSignupScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.intro_test, "method 'navigateToTestScreen'");
    testView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToTestScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_fblogin, "method 'triggerFacebookLogin'");
    facebookLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.triggerFacebookLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroductionCycle target = this.target;
    // A second unbind throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root = null;

    // Each button loses its listener so it no longer holds the cycle after unbinding.
    loginView.setOnClickListener(null);
    loginView = null;
    signupView.setOnClickListener(null);
    signupView = null;
    testView.setOnClickListener(null);
    testView = null;
    facebookLoginView.setOnClickListener(null);
    facebookLoginView = null;
  }
}
