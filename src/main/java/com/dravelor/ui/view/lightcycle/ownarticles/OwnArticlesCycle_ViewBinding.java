/*
 * Connects an OwnArticlesCycle to its views. The constructor finds the add button, the placeholder
 * image and the header text in source by id and assigns them to the target's fields. unbind clears
 * them and the target, and a second unbind throws IllegalStateException.
 */
package com.dravelor.ui.view.lightcycle.ownarticles;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dravelor.R;

public class OwnArticlesCycle_ViewBinding implements Unbinder {
  private OwnArticlesCycle target;

  @UiThread
  public OwnArticlesCycle_ViewBinding(OwnArticlesCycle target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when a view is missing from source or is not of the given type.
    target.add = Utils.findRequiredViewAsType(source, R.id.item_list_add, "field 'add'", ImageView.class);
    target.bg_dummy = Utils.findRequiredViewAsType(source, R.id.item_list_img_dummy_articles_uncut, "field 'bg_dummy'", ImageView.class);
    target.bg_dummy_text = Utils.findRequiredViewAsType(source, R.id.item_list_header_text, "field 'bg_dummy_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OwnArticlesCycle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.add = null;
    target.bg_dummy = null;
    target.bg_dummy_text = null;
  }
}
