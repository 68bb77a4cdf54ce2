/*
 * Fills the six annotated view fields of a UserItemAdapter.ViewHolder by looking up each id in the
 * row's root view, and clears them all again on unbind. The constructor runs when the holder calls
 * ButterKnife.bind in its own constructor, so the fields are set before onBindViewHolder uses
 * them. Unbind may be called once per binding.
 */
package com.dravelor.ui.view.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.nex3z.notificationbadge.NotificationBadge;
import com.dravelor.R;

public class UserItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserItemAdapter.ViewHolder target;

  @UiThread
  public UserItemAdapter$ViewHolder_ViewBinding(UserItemAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, if the id is missing or its view has
    // another type. So the root view must contain all six views with matching types.
    target.title = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'title'", TextView.class);
    target.subline = Utils.findRequiredViewAsType(source, R.id.list_item_subline, "field 'subline'", TextView.class);
    target.thumbnail1 = Utils.findRequiredViewAsType(source, R.id.item_thumbnail, "field 'thumbnail1'", ImageView.class);
    target.pb_thumbnail1 = Utils.findRequiredViewAsType(source, R.id.itemList_progressBar_thumbnail1, "field 'pb_thumbnail1'", ProgressBar.class);
    target.deleteOption = Utils.findRequiredViewAsType(source, R.id.delete_item, "field 'deleteOption'", ImageView.class);
    target.questionsAmountBadge = Utils.findRequiredViewAsType(source, R.id.questionsAmountBadge, "field 'questionsAmountBadge'", NotificationBadge.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserItemAdapter.ViewHolder target = this.target;
    // A repeated unbind throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.subline = null;
    target.thumbnail1 = null;
    target.pb_thumbnail1 = null;
    target.deleteOption = null;
    target.questionsAmountBadge = null;
  }
}
