/*
 * Shows the user's own article list and hands view setup, removal, shared-article handling and
 * tooltips to an OwnArticlesCycle. The inflated root view is kept in a field and returned again on
 * later onCreateView calls, so the cycle is attached once per fragment instance. The fragment
 * listens on EventBus from onStart until onDestroy and removes list entries by position when a
 * delete event arrives.
 */
package com.dravelor.ui.view.fragment.ownarticles;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.R;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.ui.view.lightcycle.ownarticles.OwnArticlesCycle;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;
import com.dravelor.utils.kinvey.KinveyManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OwnArticlesFragment extends OwnArticlesBaseFragment {

  private View rootView;
  private OwnArticlesCycle cycle = new OwnArticlesCycle();
  /**
   * Last value passed to setUserVisibleHint, read in onViewCreated.
   */
  private boolean userVisible = false;

  private void removeItem(int position) {
    this.cycle.removeArticle(position);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Tell the activity that the fragment wants to add items to the
    // toolbar
    this.setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    KinveyManager.getInstance().initialize(this.getActivity().getApplicationContext());
    // Only the first call inflates and attaches; later calls return the same view with the cycle
    // already bound to it.
    if (this.rootView == null) {
      this.rootView = inflater.inflate(R.layout.fragment_item_list, container, false);
      this.cycle.attach((MainActivity) getActivity(), (ViewGroup) this.rootView);
      this.setHasOptionsMenu(true);
      Toolbar myToolbar = (Toolbar) this.rootView.findViewById(R.id.item_add_toolbar);
      ((AppCompatActivity) this.getActivity()).setSupportActionBar(myToolbar);
      ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("");
    }
    return this.rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onMessageEvent(MessageEvent event) {
    if (event.getType() == EventType.DELETE_USER_ITEM) {
      // A position of -1 is skipped and never passed to the cycle.
      if (event.getPosition() != -1) {
        this.removeItem(event.getPosition());
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStop does not unregister, so after a stop and restart the fragment is still registered,
    // and EventBus throws on a second register of the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    this.cycle.consumeSharedArticle();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The visibility hint can arrive before the view exists, so the stored flag lets the tooltip
    // show once the view is created.
    if (this.userVisible) {
      this.cycle.showTooltip();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    this.userVisible = isVisibleToUser;
    if (isVisibleToUser) {
      this.cycle.showTooltip();
    }
  }

}
