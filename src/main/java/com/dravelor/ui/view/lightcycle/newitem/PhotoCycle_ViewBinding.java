/*
 * Connects a PhotoCycle to its views. The constructor finds the three slot buttons in source by
 * id, in slot order, and reads the accent color once. unbind drops the buttons and the target, and
 * a second unbind throws IllegalStateException.
 */
package com.dravelor.ui.view.lightcycle.newitem;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dravelor.R;

public class PhotoCycle_ViewBinding implements Unbinder {
  private PhotoCycle target;

  @UiThread
  public PhotoCycle_ViewBinding(PhotoCycle target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when any button is missing from source or is not an
    // ImageButton.
    target.imageViews = Utils.arrayOf(
        Utils.findRequiredViewAsType(source, R.id.new_item_image_0, "field 'imageViews'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.new_item_image_1, "field 'imageViews'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.new_item_image_2, "field 'imageViews'", ImageButton.class));
    target.accentColor = ContextCompat.getColor(source.getContext(), R.color.colorAccent);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoCycle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViews = null;
  }
}
