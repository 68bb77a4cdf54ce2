/*
 * Runs a swipe-card voting screen: items fetched through a ListPresenter wait in pendingItems, the
 * front of that queue becomes stacked CardViews in cards, and dragging the top card left or right
 * records a dislike or like in actions. removeTopCard is the hub after every vote: it tops the
 * stack back up, sends the votes as a batch once more than seven are held, and refetches when
 * fewer than five items are queued. The presenter callbacks clear the fetching and
 * actionsSubmitting flags and switch the container between the game view, a progress overlay and a
 * fallback view with buttons. initialize must run before anything else, because it sets the
 * activity, container, presenter and prefs that every other method reads.
 */
package com.dravelor.ui.view.lightcycle.matchinggame;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.ItemLike;
import com.dravelor.api.model.Match;
import com.dravelor.ui.base.ItemDetailsPresenter;
import com.dravelor.ui.base.ListPresenter;
import com.dravelor.ui.contract.ItemListContract;
import com.dravelor.ui.view.activity.ItemDetailsActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.ui.view.activity.NewItemActivity;
import com.dravelor.ui.view.fragment.MatchingGameFragment;
import com.dravelor.utils.Category;
import com.dravelor.utils.CategoryList;
import com.dravelor.utils.card.CardItem;
import com.dravelor.utils.confetti.ConfettiLauncher;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;
import com.dravelor.utils.filter.MatchingGameCard;
import com.dravelor.utils.prefs.MatchGamePrefs;
import com.dravelor.utils.prefs.MatchGameSettingsPrefs;
import com.dravelor.utils.prefs.OnboardingPrefs;
import com.dravelor.utils.prefs.TestUserPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View side of ItemListContract. The presenter created in initialize calls the on* methods, which
 * wrap their view changes in runOnUiThread so they work from whichever thread delivers them.
 */
public class MatchingGameCycle implements ItemListContract.ItemListView{
    private ItemListContract.ItemListPresenter presenter;
    private MatchGamePrefs gameCache;
    private MatchGameSettingsPrefs matchPrefs;
    /**
     * Votes not yet confirmed by onVotesSaved. buildExcludedIds and onItemsLoaded also read it so
     * that voted items are not offered again, and saveActions persists it.
     */
    private List<ItemLike> actions = new ArrayList<>();
    /**
     * The card stack, with index 0 as the top, interactive card and index 1 as the scaled-down
     * card behind it. loadCards inserts each view at child index 0 and dismissTopCard removes the
     * last child, so the list order is the reverse of the container's child order.
     */
    private List<CardItem> cards = new ArrayList<>();
    /**
     * Fetched items waiting to become cards. loadCards always takes them from index 0.
     */
    private List <Item> pendingItems = new ArrayList<>();
    /**
     * The user's own items. It is null until the first load and set to an empty list on the
     * preselected-cards path. While it is null or empty, a non-test user gets the upload fallback
     * instead of cards, and showNewMatchDialog looks up the linked item in it.
     */
    private List<Item> userItems;
    private MainActivity activity;
    private ViewGroup container;
    /**
     * Fallback layout added by showDummy. onItemsLoaded removes it once items arrive, so that the
     * game view can return.
     */
    private View dummyView;
    /**
     * View-local touch point from ACTION_DOWN. Each ACTION_MOVE measures its step from this point.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Total drag since ACTION_DOWN, built up from the per-event steps. ACTION_UP compares it with
     * 10 px and with the threshold to choose between a tap, a snap-back or a swipe-out.
     */
    private float dragX;
    private float dragY;
    /**
     * Set by sendActions and cleared by onVotesSaved or onVotesSaveFailed. removeTopCard checks it
     * before flushing an empty stack.
     */
    private boolean actionsSubmitting = false;
    /**
     * Guard that lets only one item request run at a time. Both load callbacks clear it, so a
     * request that never answers blocks later requests.
     */
    private boolean fetching = false;
    /**
     * Set only for the preselected onboarding cards. While it is set, removeTopCard neither sends
     * votes nor fetches, and onVotesSaved clears it.
     */
    private boolean refreshPending = false;
    private Button newMatchCloseButton;
    private Button newMatchShowButton;
    private ProgressBar newMatchShowProgress;
    private ProgressBar newMatchCloseProgress;
    private View gameView;
    private View progressOverlay;
    private MatchingGameFragment fragment;
    /**
     * The handler that schedules the hint. It is bound to the Looper of the thread that constructs
     * this object.
     */
    private Handler handler = new Handler();
    private Runnable hintRunnable;
    /**
     * Upload-preview card that has no item behind it. Code throughout recognises it by reference
     * comparison with cards.get(0).
     */
    private CardItem placeholderCard;
    /**
     * Static, so it can be set while this screen is not active. onResume consumes it and triggers
     * a full reload.
     */
    private static boolean needsReload;

    private Tooltip.TooltipView cardSwipeTooltip,firstCardTooltip,filterTooltip;

    /**
     * Marks the first-card onboarding step done only when the tooltip is actually visible. Calling
     * this with no tooltip showing leaves the prefs untouched.
     */
    private void hideFirstCardTooltip(){
        if(firstCardTooltip!=null&&firstCardTooltip.isShown()){
            OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
            onboardingPrefs.setFirstCard(true);
            firstCardTooltip.hide();
        }
    }

    /**
     * Called after every completed swipe. It stops early once the search-settings step is recorded
     * as done; otherwise it replaces any earlier filter tooltip with a new one anchored under the
     * filter action.
     */
    private void showFilterTooltip(){

        OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
        if (onboardingPrefs.isSearchSettingsCompleted()) {
            return;
        }

        View filterBtn = activity.findViewById(R.id.action_filter_matchgame);
        if(filterBtn.getVisibility()==View.VISIBLE) {
            // Removes the earlier tooltip so that repeated swipes never stack two filter tooltips.
            if (filterTooltip != null) {
                filterTooltip.remove();
            }
            // Shows the tooltip only while the fragment is visible to the user, so that it is not
            // anchored to an off-screen toolbar.
            if (fragment.isUserVisible()) {
                activity.runOnUiThread(()->{

                    filterTooltip = Tooltip.make(
                            activity,
                            new Tooltip.Builder(101)
                                    .anchor(filterBtn,Tooltip.Gravity.BOTTOM)
                                    .closePolicy(new    Tooltip.ClosePolicy()
                                                    .insidePolicy(true,true)
                                                    .outsidePolicy(false,false)
                                            ,-1
                                    )
                                    // Text
                                    .text(activity.getResources(),R.string.tooltip_search_settings)
                                    .maxWidth(activity.getResources(),R.dimen.tooltip_width)
                                    .withArrow(true)
                                    // Behavior
                                    .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                                    .withOverlay(false)
                                    // Callback
                                    .withCallback(
                                            new Tooltip.Callback() {
                                                @Override
                                                public void onTooltipFailed(Tooltip.TooltipView tooltip) {

                                                }

                                                @Override
                                                public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
                                                    // Only a close by the user completes the step.
                                                    // hideFilterTooltip records the step itself when it
                                                    // hides the tooltip from code.
                                                    if (fromUser) {
                                                        onboardingPrefs.setSearchSettingsCompleted(true);
                                                    }
                                                }

                                                @Override
                                                public void onTooltipShown(Tooltip.TooltipView tooltip) {

                                                }

                                                @Override
                                                public void onTooltipHidden(Tooltip.TooltipView tooltip) {

                                                }
                                            })
                                    // Build
                                    .withStyleId(R.style.TooltipLayoutStyle)
                                    .build()

                    );
                    filterTooltip.show();
                });
            }
        }
    }


    /**
     * Opens NewItemActivity with request code 0. The fallback views and the end-of-stack case
     * share this listener.
     */
    private View.OnClickListener newItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, NewItemActivity.class);
            activity.startActivityForResult(intent,0);
        }
    };

    /**
     * Used by the fallback reload buttons. It runs the same full path as initialize.
     */
    private View.OnClickListener reloadClickListener = (v)->{
        refresh();
    };



    // lets the top card wobble after 30 seconds without interaction
    private void scheduleHint() {
        // Cancels first, so at most one hint is pending and every touch-up restarts the 30-second
        // wait.
        cancelHint();
        if(cards!=null && cards.size()!=0) {
            // The runnable checks the stack again when it fires, because the cards may have been
            // swiped away during the delay.
            hintRunnable = () -> {
                activity.runOnUiThread(() -> {
                    if(cards!=null && cards.size()!=0) {
                        CardView firstCard = cards.get(0).getCardView();
                        YoYo.with(Techniques.Tada)
                                .duration(1000)
                                .repeat(1)
                                .playOn(firstCard);
                    }
                });
            };

            handler.postDelayed(hintRunnable,30000);
        }

    };

    /**
     * Removes only the runnable most recently created. scheduleHint always cancels before it
     * replaces that runnable, so no older runnable stays queued.
     */
    private void cancelHint(){
        if(hintRunnable!=null &&handler!=null ) {
            handler.removeCallbacks(hintRunnable);
        }
    }

    /**
     * Restores full scale on the card behind the top one, which dragging shrinks to between 0.9
     * and 1. The caller runs this before removeTopCard, so the card that becomes the top is not
     * left shrunk.
     */
    private void resetSecondCard(){
        if(cards.size()>=2) {
            CardItem secondCard = cards.get(1);
            if (secondCard != null) {
                secondCard.getCardView().setScaleX(1);
                secondCard.getCardView().setScaleY(1);
            }
        }
    }

    /**
     * Called once per vote after the top view has left the container. It reorders the stack,
     * refills it, batches votes, refetches and handles the empty-stack cases, in that order.
     */
    private void removeTopCard(){
        cards.remove(0);
        if(cards.size()>0) {
            CardItem newTopItem = cards.get(0);
            // Each remaining card moves up one level of elevation. For example, the card behind
            // the top goes from 3 dp to 6 dp, and the next card gains 3 dp over its layout
            // default.
            newTopItem.getCardView().setCardElevation(newTopItem.getCardView().getCardElevation() + dpToPx(3));
            newTopItem.getCardView().invalidate();
            newTopItem.getCardView().setEnabled(true);
        }

        if(cards.size()>1) {
            CardItem secondCard = cards.get(1);
            secondCard.getCardView().setCardElevation(secondCard.getCardView().getCardElevation() + dpToPx(3));
            secondCard.getCardView().invalidate();
        }
        //loads more items
        if(cards.size() == 0){
           loadCards(2);
        }else{
           loadCards(1);
        }

        //submits like/dislikes
        if(!refreshPending && actions.size()>7){
           sendActions();
        }

        //gets more items to display
        if(!refreshPending && pendingItems.size()<5){
           requestItems(buildExcludedIds());
        }

        // Handles an empty stack. A non-test user with no own items gets the upload fallback;
        // during a running fetch only the progress overlay appears; otherwise pending votes are
        // flushed and a new fetch starts.
        if(cards.size() == 0){
            if((userItems==null||userItems.size()==0)&&!new TestUserPrefs(activity).isTest()){
                showDummy(
                        R.drawable.matchgame_dummy,
                        R.string.upload_teaser,
                        -1,
                        R.string.upload_first_article,
                        null,
                        newItemClickListener);
                return;
            }
            // A fetch is already running, and its callback will load cards and hide the progress
            // overlay.
            if(fetching) {
                showProgress();
                return;
            }

            showProgress();
            if(actions.size()>0&&!actionsSubmitting){
                sendActions();
            }

            requestItems(buildExcludedIds());
        }else{
            // When the preview card reaches the top, the held votes are sent at once rather than
            // waiting for the batch size.
            if(cards.get(0)==placeholderCard) {
                sendActions();
            }
        }

    }
    /**
     * Marks a submission in flight. onVotesSaved or onVotesSaveFailed clears it, and only
     * onVotesSaved empties the actions.
     */
    private void sendActions(){
        actionsSubmitting = true;
       presenter.saveMatchGameVotes(actions);
    }


    /**
     * Restores votes that saveActions wrote as an object with an "actions" array, then clears the
     * cache so they are merged only once. On a JSONException the cache stays, and any entries
     * parsed before the error remain in actions.
     */
    private void loadCachedActions(){
        String cache = gameCache.getSaveActions();
        if(cache!=null){
            try {
                JSONObject obj = new JSONObject(cache);
                JSONArray cachedActions = obj.getJSONArray("actions");
                List<ItemLike> cachedActionList = new ArrayList<>();
                for(int i = 0; i < cachedActions.length();i++){
                    ItemLike action = new ItemLike(cachedActions.getJSONObject(i));
                    actions.add(action);
                }
                gameCache.clearSaveActions();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Merges cached votes before sizing the array, so they count both as exclusions and as pending
     * votes. The array is sized to the exact total; for example, 2 cards, 3 queued items and 8
     * votes give 13 ids.
     */
    private String [] buildExcludedIds(){
        loadCachedActions();

        String [] excludedIdsArr = new String[cards.size()+pendingItems.size()+actions.size()];
        List<String> excluded = new ArrayList<>();

        for(CardItem card : cards){
            excluded.add(card.getItemId());
        }
        for(Item item:pendingItems){
            excluded.add(item.getId());
        }
        for(ItemLike item:actions){
            excluded.add(item.getItemId());
        }

        return excluded.toArray(excludedIdsArr);
    }

    /**
     * Empties the stack list and removes every card view from the card container inside gameView.
     * placeholderCard keeps its value.
     */
    private void clearCards(){
        if(!cards.isEmpty()) {
            cards.clear();
        }
        ViewGroup cardContainer = (ViewGroup) gameView.findViewById(R.id.card);
        cardContainer.removeAllViews();
    }
    /**
     * The result arrives in onPreGameItemsLoaded or onPreGameItemsLoadFailed.
     */
    private void loadPreselectedCards(){
        presenter.loadPreGameItems();
    }
    /**
     * Inflates the overlay into the container only once. Repeated calls just bring the existing
     * overlay to the front, so this method never adds a second one.
     */
    private void showProgress(){
        if(!isProgressShowing()){
            progressOverlay  = activity.getLayoutInflater().inflate(R.layout.overlay_progress_matching_game,container,false);
            container.addView(progressOverlay);
        }else{
            container.bringChildToFront(progressOverlay);
        }
    }
    /**
     * Clearing the reference makes the next showProgress inflate a fresh overlay.
     */
    private void hideProgress(){
        if(isProgressShowing()) {
            container.removeView(progressOverlay);
            progressOverlay = null;
        }
    }
    private boolean isProgressShowing(){
        return progressOverlay!=null;
    }


    /**
     * Set on every card. Cards below the top are disabled in loadCards, and a disabled View does
     * not invoke its OnTouchListener, so only the enabled top card reacts to drags.
     */
    private View.OnTouchListener cardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Drag distance, in pixels, at which the tilt caps at ±10 degrees and a release swipes
            // the card out instead of snapping it back.
            int threshold = dpToPx(100);

            View thumbUp = v.findViewById(R.id.mg_thumb_up);
            View thumbDown = v.findViewById(R.id.mg_thumb_down);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragX = 0;
                    dragY = 0;
                    // getX and getY are relative to the card, which moves with every step. Each
                    // ACTION_MOVE therefore measures only the movement since the previous event
                    // from the down point.
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    cancelHint();
                    break;


                case MotionEvent.ACTION_MOVE:
                    float newTouchX = event.getX();
                    float newX = v.getX();
                    // Worked example: down at x=50, and the finger moves 12 px right, so a move
                    // arrives at 62. The card shifts 12 and dragX becomes 12. After 5 px more, the
                    // next move arrives at 55, and dragX becomes 17.
                    float newDragX = newTouchX - touchDownX;
                    dragX += newDragX;

                    float newTouchY = event.getY();
                    float newY = v.getY();
                    float newDragY = newTouchY - touchDownY;
                    dragY += newDragY;

                    v.setX(newX + newDragX);
                    v.setY(newY + newDragY);

                    // Both thumbs are hidden first, and then only the one for the current drag
                    // direction is shown again.
                    if(thumbUp!=null){
                        thumbUp.setVisibility(View.INVISIBLE);
                    }
                    if(thumbDown!=null){
                        thumbDown.setVisibility(View.INVISIBLE);
                    }


                    //Scaling the cards
                    float scaleFactor = (float)(0.8 + Math.abs(dragX/1000));
                    // Clamps the scale to the range 0.9 to 1. The raw value 0.8 + |dragX|/1000
                    // gives 0.95 at 150 px and reaches 1 at 200 px, so the card behind grows back
                    // to full size as the top card travels.
                    if (scaleFactor <1){
                        scaleFactor = scaleFactor;
                    }else{
                        scaleFactor = 1f;
                    }
                    if(scaleFactor > 0.9){
                        scaleFactor = scaleFactor;
                    }else{
                        scaleFactor = 0.9f;
                    }

                    if(cards.size()>=2) {
                        CardItem secondCard = cards.get(1);

                        if(secondCard!=null) {
                            secondCard.getCardView().setScaleX(scaleFactor);
                            secondCard.getCardView().setScaleY(scaleFactor);
                        }
                    }

                    // tilts the card and fades in the thumb matching the drag direction
                    if(dragX<0){
                        if (thumbDown!=null){
                            thumbDown.setVisibility(View.VISIBLE);
                        }
                        // Within the threshold, rotation and thumb alpha grow in proportion to the
                        // drag. With a 300 px threshold (100 dp at density 3) and dragX = -150,
                        // the rotation is -5 degrees and thumbDown has alpha 0.5.
                        if(Math.abs(dragX)>threshold){
                            v.setRotation(-10);
                        } else{
                            v.setRotation((10*dragX)/threshold);
                            if(thumbDown!=null){
                                thumbDown.setAlpha((-1*dragX)/threshold);
                            }
                        }
                    }else{
                        if(thumbUp!=null){
                            thumbUp.setVisibility(View.VISIBLE);
                        }
                        if(Math.abs(dragX)>threshold){
                            v.setRotation(10);
                        } else{
                            v.setRotation((10*dragX)/threshold);
                            if(thumbUp!=null){
                                thumbUp.setAlpha(dragX/threshold);
                            }
                        }
                    }
                    v.invalidate();
                    break;

                // Every release restarts the 30-second hint timer that ACTION_DOWN cancelled.
                case MotionEvent.ACTION_UP:
                    scheduleHint();

                    // Under 10 px on both axes counts as a tap. A real card opens its details, and
                    // the preview card switches the start page instead.
                    if(Math.abs(dragX)<10 && Math.abs(dragY)<10) {
                        CardItem card = cards.get(0);
                        if(card!=placeholderCard){
                            Intent i = new Intent(activity, ItemDetailsActivity.class);
                            i.putExtra(ItemDetailsPresenter.EXTRA_USER_ITEM,card.getItem());
                            i.putExtra(ItemDetailsPresenter.EXTRA_MATCH_GAME,true);
                            activity.startActivityForResult(i,9951);
                        }else{
                            activity.getStartPageController().selectPage(1);
                        }
                        if(thumbDown!=null){
                            thumbDown.setVisibility(View.INVISIBLE);
                        }
                        if(thumbUp!=null){
                            thumbUp.setVisibility(View.INVISIBLE);
                        }


                    } else {
                        // A drag at or beyond the threshold flies the card off-screen by its own
                        // width. The end listener then records the vote with showCard false,
                        // because the animation has already happened. If performLike or
                        // performDislike opens the first-time dialog instead, the card stays in
                        // the stack, and the reset in the listener brings it back into view.
                        if(!(Math.abs(dragX)<threshold)){
                            Animator.AnimatorListener listener;
                            ViewPropertyAnimator animator;
                            if(dragX<0) {
                                listener = new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        performDislike(false);
                                        // Resets the transform and clears the listener. The
                                        // ViewPropertyAnimator keeps its listener, so without this
                                        // the next animation on this view would record another
                                        // vote.
                                        v.animate().translationX(0).translationY(0).alpha(1).rotation(0).setListener(null);
                                        if (thumbDown != null) {
                                            thumbDown.setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                };
                                animator = v.animate().translationX(v.getWidth()*-1).alpha(0).rotation(-70);
                            }else{
                                listener = new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        performLike(false);
                                        v.animate().translationX(0).translationY(0).alpha(1).rotation(0).setListener(null);
                                        if (thumbUp != null) {
                                            thumbUp.setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                };
                                animator = v.animate().translationX(v.getWidth()).alpha(0).rotation(70);
                            }
                            animator.setListener(listener);
                            showFilterTooltip();
                            // Returns before the snap-back below, whose translation and rotation
                            // targets would replace the fly-out animation.
                            return true;

                        } else{
                            // A short drag is neither a tap nor a swipe. The thumbs are hidden and
                            // the card falls through to the snap-back.
                            if(thumbDown!=null){
                                thumbDown.setVisibility(View.INVISIBLE);
                            }
                            if(thumbUp!=null){
                                thumbUp.setVisibility(View.INVISIBLE);
                            }

                        }

                    }

                    // Taps and short drags animate the card back to its resting position.
                    v.animate().translationX(0).translationY(0).rotation(0);

                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Shown once, because the flag is cleared before the dialog inflates and a cancel does not
     * bring it back. Inflating with container as root attaches the dialog to container and returns
     * container. The top card is disabled while the dialog shows, and both buttons remove
     * container's child at index 1, where the dialog sits when the game view is the only child
     * before it.
     */
    private void showFirstDislikeDialog(){
        gameCache.setFirstDislike(false);
        View dialog = activity.getLayoutInflater().inflate(R.layout.dialog_first_dislike,container);
        cards.get(0).getCardView().setEnabled(false);
        TextView text = (TextView)dialog.findViewById(R.id.first_dislike_text);
        String title = cards.get(0).getTitle();
        text.setText(activity.getString(R.string.dialog_first_dislike_text,title));
        dialog.findViewById(R.id.first_dislike_cancel).setOnClickListener((v1)->{
            cards.get(0).getCardView().setEnabled(true);
            container.removeViewAt(1);
        });
        dialog.findViewById(R.id.first_dislike_submit).setOnClickListener((v1)->{
            cards.get(0).getCardView().setEnabled(true);
            // This second call finds the first-dislike flag cleared, so it records the vote and
            // animates the card out with showCard true.
            performDislike(true);
            container.removeViewAt(1);
        });
    }
    /**
     * Same flow as the dislike dialog, with performLike(true) on submit.
     */
    private void showFirstLikeDialog(){
        gameCache.setFirstLike(false);
        View dialog = activity.getLayoutInflater().inflate(R.layout.dialog_first_like,container);
        cards.get(0).getCardView().setEnabled(false);
        TextView text = (TextView)dialog.findViewById(R.id.first_like_text);
        String title = cards.get(0).getTitle();
        text.setText(activity.getString(R.string.dialog_first_like_text,title));
        dialog.findViewById(R.id.first_like_cancel).setOnClickListener((v1)->{
            cards.get(0).getCardView().setEnabled(true);
            container.removeViewAt(1);
        });
        dialog.findViewById(R.id.first_like_submit).setOnClickListener((v1)->{
            cards.get(0).getCardView().setEnabled(true);
            performLike(true);
            container.removeViewAt(1);
        });
    }

    /**
     * Inflates without attaching, so the caller chooses the position. The Glide load is posted to
     * run later on the UI thread, through the image view's queue.
     */
    private ViewGroup createImageItemView(String imgUrl,ViewGroup parent){
        ViewGroup singleMatchView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_single_match_no_caption,parent,false);
        CircleImageView img = (CircleImageView) singleMatchView.getChildAt(0);
        img.post(()-> Glide.with(activity.getApplicationContext()).load(imgUrl).into(img));
        return singleMatchView;
    }
    /**
     * Turns saved subcategory choices into one entry per category id, skipping categories with
     * nothing saved. A flat String[] list becomes a "types" array. A map of groups to String[]
     * keeps, for each group, only the saved ids: saved {a,c} with g1:[a,b] and g2:[c] gives g1:[a]
     * and g2:[c], and a group with no saved id gets an empty array.
     */
    private GenericJson buildTypeFilters(int[] typeIds){
        GenericJson typeFilters = new GenericJson();
        for(int i=0;i<typeIds.length;i++){

            Category category  = CategoryList.getCategory(typeIds[i]);
            Set<String> set = matchPrefs.getCategory(String.valueOf(typeIds[i]));
            if(set!=null){
                if(category.getSubcategories() instanceof String[]){
                    GenericJson subType = new  GenericJson();
                    subType.put("types",set.toArray());
                    typeFilters.put(String.valueOf(typeIds[i]),subType);
                }else if(category.getSubcategories() instanceof Map){
                    Map subNames = (Map)category.getSubcategories();
                    GenericJson subTypes = new GenericJson();
                    Set<String> keys =subNames.keySet();
                    Iterator it = keys.iterator();
                    while(it.hasNext()){
                        String subType = (String) it.next();
                        String [] subCategories =(String[]) subNames.get(subType);
                        Set<String> ids = new HashSet<>();
                        for(String subCategory:subCategories){
                            if(set.contains(subCategory)){
                                ids.add(subCategory);
                            }
                        }
                        subTypes.put(subType,ids.toArray());

                    }
                    typeFilters.put(String.valueOf(typeIds[i]),subTypes);
                }
            }

        }
        return typeFilters;
    }

    /**
     * Moves up to numCards items from the front of the queue into the stack. If the queue is
     * empty, it adds only the preview card, and only for a non-test user with no items and no
     * existing preview. Any exception goes to Crashlytics and ends the call, leaving the cards
     * added so far in place.
     */
    private void loadCards(int numCards){
        try {
            // Any progress overlay is removed whenever cards are about to be loaded.
            activity.runOnUiThread(()->hideProgress());
            ViewGroup cardContainer = (ViewGroup) gameView.findViewById(R.id.card);
            if (pendingItems.size() == 0) {
                if((userItems==null||userItems.size()==0)){
                    if(placeholderCard == null) {
                        if(!new TestUserPrefs(activity).isTest()) {
                            showPreviewCard(cardContainer);
                        }
                    }
                }
                return;
            }

            for (int i = 0; i < numCards; i++) {
                if (pendingItems.size() == 0) {
                    return;
                }
                Item pendingItem = pendingItems.get(0);

                CardItem card = new CardItem(pendingItem);
                MatchingGameCard gameCard = new MatchingGameCard(activity, userItems, pendingItem);
                Category category = CategoryList.getCategory(pendingItem.getItemCategory());

                double[] listingLocation = pendingItem.getLocation();
                String title = pendingItem.getItemName();
                float [] distanceArr = new float[1];
                // The current location is the default reference point. A saved search location
                // replaces it when both of its coordinates are set.
                double[] referenceLocation =presenter.getCurrentLocation();
                // the item stores its location as lng, lat
                double [] markerLocation = new double[]{
                        listingLocation[1],
                        listingLocation[0]
                };

                int distance;
                if(matchPrefs.getSearchLocationLat()!=null&&matchPrefs.getSearchLocationLng()!=null){
                    referenceLocation = new double[]{
                            Double.valueOf(matchPrefs.getSearchLocationLat()),
                            Double.valueOf(matchPrefs.getSearchLocationLng())
                    };
                }

                // With no reference point the distance is passed as -1.
                if(referenceLocation == null){
                    distance=-1;
                }else{
                    Location.distanceBetween(referenceLocation[0],referenceLocation[1],markerLocation[0],markerLocation[1],distanceArr);
                    // Converts metres to rounded kilometres: 2499 m gives 2 and 2500 m gives 3.
                    distance = Math.round(distanceArr[0]/1000);
                }

                // The first image key selects the image URL from the links map.
                String key = pendingItem.getItemImages().get(0);
                String imgUrl = (String)pendingItem.getItemImagesLinks().get(key);

                gameCard
                    .setTitle(title)
                    .loadImage(imgUrl)
                    .setDistance(distance)
                    .setCategory(category.getTitle());

                // Only the highlight locations "mg" and "all" mark the card as highlighted.
                if(pendingItem.getHighlightContent()!=null){
                    String location =  (String)((ArrayMap) pendingItem.getHighlightContent()).get("location");
                    if(location.equals("mg")||location.equals("all")){
                        gameCard.showHighlight();
                    }
                }

                card.setCardView(gameCard.showRandomItemImage());
                cards.add(card);
                pendingItems.remove(0);


                // The view is attached on the UI thread, while the stack list changes right away.
                // Later checks on cards.size() therefore already count this card.
                activity.runOnUiThread(() -> {
                    cardContainer.addView(card.getCardView(), 0);
                    cardContainer.bringToFront();
                });


                // After the add, the first card gets 6 dp elevation, and the second gets 3 dp and
                // 0.9 scale. Every card after the first is disabled.
                if(cards.size()==1){
                    card.getCardView().setCardElevation(dpToPx(6));
                    card.getCardView().invalidate();

                }else if(cards.size()==2){
                    card.getCardView().setCardElevation(dpToPx(3));
                    card.getCardView().invalidate();
                    card.getCardView().setScaleX(0.9f);
                    card.getCardView().setScaleY(.9f);
                    card.getCardView().setEnabled(false);

                }else{
                    card.getCardView().setEnabled(false);
                }
                card.getCardView().setOnTouchListener(cardTouchListener);

                // The first-card tooltip is anchored on the last card loaded in this call.
                if(i==numCards-1){
                    showFirstCardTooltip(card.getCardView());
                }
            }
            // The swipe tooltip is attached to the current top card.
            showCardSwipeTooltip();
        }catch (Exception e){
            Crashlytics.log(Log.ERROR,"loadDisplayableItems","CRASHING "+e.getMessage());
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }



    }
    /**
     * Replaces everything in the container, including the game view, with the fallback layout. A
     * text id of -1 hides that element, and each button appears only when both its text and its
     * listener are given. When only the right button is used, it gets the bordered accent
     * background.
     */
    private void showDummy(int background,int textId,int optionOneText,int optionTwoText,@Nullable View.OnClickListener optionOneListener, @Nullable View.OnClickListener optionTwoListener){
        activity.runOnUiThread(() -> {
            container.removeAllViews();
            // Inflated with no parent and then added. onItemsLoaded later removes it and adds
            // gameView back at index 0.
            dummyView = activity.getLayoutInflater().inflate(R.layout.default_dummy_fallback,null);
            container.addView(dummyView);
            ImageView bgView = (ImageView)dummyView.findViewById(R.id.mg_background);
            TextView dummyTextView = (TextView) dummyView.findViewById(R.id.matching_game_dummy);
            Button leftButton = (Button) dummyView.findViewById(R.id.mg_option_one);
            Button rightButton = (Button) dummyView.findViewById(R.id.mg_option_two);

            bgView.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(),background));

            if(textId!=-1){
                dummyTextView.setText(textId);
            }else{
                dummyTextView.setVisibility(View.GONE);
            }

            if(optionOneText!=-1&&optionOneListener!=null) {
                leftButton.setOnClickListener(optionOneListener);
                leftButton.setText(optionOneText);
                leftButton.setVisibility(View.VISIBLE);
            }
            else{
                leftButton.setVisibility(View.GONE);
            }

            if(optionTwoText!=-1&&optionTwoListener!=null){
                if(optionOneListener==null&&optionOneText==-1){
                    rightButton.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.background_accent_greyborder));
                }
                rightButton.setText(optionTwoText);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(optionTwoListener);
            }
            else{
                rightButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the upload-preview card and appends it to the stack. It is added directly rather than
     * through runOnUiThread, and it is never disabled. Its CardItem holds null, so reference
     * checks against placeholderCard tell it apart from item cards.
     */
    private void showPreviewCard(ViewGroup container){
        CardView previewCard = (CardView) activity.getLayoutInflater().inflate(R.layout.matching_game_preview_card,null);
        FrameLayout frameContainer = (FrameLayout) previewCard.findViewById(R.id.id_card_frameLayout);
        ImageView imageView = (ImageView) frameContainer.findViewById(R.id.card_background);
        imageView.setColorFilter(Color.parseColor("#BE000000"), PorterDuff.Mode.DARKEN);
        Glide.with(activity).load(R.mipmap.matching_game_preview_card_bg).centerCrop().into(imageView);

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        View previewButton = previewCard.findViewById(R.id.id_matchgame_preview_button);

        // Switches the start page and then opens NewItemActivity with request code 0.
        previewButton.setOnClickListener((v)->{
            activity.getStartPageController().selectPage(1);
            Intent uploadIntent = new Intent(activity,NewItemActivity.class);
            activity.startActivityForResult(uploadIntent,0);
        });


        placeholderCard = new CardItem(null);
        placeholderCard.setCardView(previewCard);

        cards.add(placeholderCard);
        container.addView(placeholderCard.getCardView(),0);

        // Uses the same elevation and scale rules as loadCards, so the preview fits into either
        // stack position.
        if(cards.size()==1){
            placeholderCard.getCardView().setCardElevation(dpToPx(6));
            placeholderCard.getCardView().invalidate();

        }else if(cards.size()==2){
            placeholderCard.getCardView().setCardElevation(dpToPx(3));
            placeholderCard.getCardView().invalidate();
            placeholderCard.getCardView().setScaleX(0.9f);
            placeholderCard.getCardView().setScaleY(.9f);

        }

        placeholderCard.getCardView().setOnTouchListener(cardTouchListener);



    }

    /**
     * Builds the match overlay on main_layout, which this local container shadows over the field.
     * The order is a translucent FrameLayout, confetti, and then the new_match layout. Both
     * buttons remove three consecutive children starting at that frame. On Lollipop and later, the
     * status bar takes the accent colour until one of the buttons restores it.
     */
    private void showNewMatchDialog(CardItem matchedCard){

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.main_layout);
        ViewGroup newMatchContainer = new FrameLayout(activity);
        newMatchContainer.setBackgroundResource(R.color.blackMediumOpacity);
        container.addView(newMatchContainer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        ConfettiLauncher.launch(activity,container);

        int oldStatusBarColor = Color.BLACK;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            oldStatusBarColor = activity.getWindow().getStatusBarColor();
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity,R.color.colorAccent));
        }

        ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.new_match,container);
        ViewGroup heroesContainer = (ViewGroup) layout.findViewById(R.id.new_match_items);

        // keeps the confetti below the dialog
        for(int i = container.getChildCount()-1;i>=0;i--){
            // Searching from the end finds the most recently added confetti view and drops its
            // elevation.
            View v = container.getChildAt(i);
            if(v instanceof com.github.jinatonic.confetti.ConfettiView){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    v.setElevation(0);
                }
                break;
            }
        }

        TextView title = (TextView)layout.findViewById(R.id.new_match_title);
        title.setText(R.string.new_match_title);

        // Finds the user's own item whose id equals the card's linked id, and uses the first key
        // of its thumbnail map for the image.
        Item myItem = null;
        for(Item item:this.userItems){
            if(item.getId().equals(matchedCard.getLinkedItemId())){
                myItem = item;
                break;
            }
        }
        ArrayList<String> thumbTags = new ArrayList<String>(myItem.getItemThumbnailLink().keySet());

        String myItemUrl = myItem.getItemThumbnailLink().get(thumbTags.get(0));

        ViewGroup myItemView = createImageItemView(myItemUrl,heroesContainer);
        ViewGroup otherItemView = createImageItemView(matchedCard.getImageUrl(),heroesContainer);

        // The own item goes to index 0, and the matched item goes to index 2 after the layout's
        // existing child, which now sits at index 1.
        heroesContainer.addView(myItemView,0);
        heroesContainer.addView(otherItemView,2);

        // Effectively final copy of the previous status bar colour, for use in the button lambdas.
        final int statusBarColor = oldStatusBarColor;
        newMatchCloseButton = (Button) layout.findViewById(R.id.new_match_close);
        newMatchCloseButton.setOnClickListener((v1)->{
            container.removeViews(container.indexOfChild(newMatchContainer),3);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
        });



        newMatchShowButton = (Button)layout.findViewById(R.id.new_match_show);
        newMatchShowButton.setOnClickListener((v2)->{
            container.removeViews(container.indexOfChild(newMatchContainer),3);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
            activity.getStartPageController().selectPage(4);
        });


        // The progress bars stay visible until onMatchSaved hides them and reveals both buttons.
        newMatchShowProgress = (ProgressBar) layout.findViewById(R.id.new_match_show_progressbar);
        newMatchCloseProgress = (ProgressBar) layout.findViewById(R.id.new_match_close_progressbar);

        // Index 0 always holds the user's own item and index 1 the matched one, in both arrays.
        String [] itemIds = {myItem.getId(),matchedCard.getItemId()};
        String [] userIds = {myItem.getUserId(),matchedCard.getUserId()};

        // This reports the match. Success arrives in onMatchSaved, and failure in
        // onMatchSaveFailed, which closes this dialog.
        presenter.saveMatch(userIds,itemIds);
    }



    /**
     * Checked and reset in onResume, which then reloads the user's items and the queue.
     */
    public static void setNeedsReload(boolean needsReload) {
        MatchingGameCycle.needsReload = needsReload;
    }

    /**
     * Removes the top card. dislike picks the direction. showCard true first animates the card
     * off-screen, as used for event-driven votes and dialog confirms; false removes it at once,
     * because the touch listener has already animated it. The removed child is the last one in
     * cardContainer, which is the top card given loadCards' insert-at-0 order.
     */
    private void dismissTopCard(boolean dislike,boolean showCard) {
        ViewGroup cardContainer = (ViewGroup)gameView.findViewById(R.id.card);
        if(showCard){
            Animator.AnimatorListener listener;
            ViewPropertyAnimator animator;

            final CardItem card;

            if(dislike) {
                card = cards.get(0);
                animator = card.getCardView().animate().translationX(card.getCardView().getWidth()*-1).alpha(0).rotation(-70);
                listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the listener on the view's ViewPropertyAnimator so that later
                        // animate() calls do not run this removal again.
                        card.getCardView().animate().translationX(0).translationY(0).alpha(1).rotation(0).setListener(null);
                        View v = card.getCardView().findViewById(R.id.mg_thumb_down);
                        if(v!=null){
                            v.setVisibility(View.INVISIBLE);
                        }

                        // Removal comes before resetSecondCard and removeTopCard, so the view and
                        // the list shrink together.
                        cardContainer.removeViewAt(cardContainer.getChildCount()-1);
                        resetSecondCard();
                        removeTopCard();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                };



            }else {
                card = cards.get(0);
                animator = card.getCardView().animate().translationX(card.getCardView().getWidth()).alpha(0).rotation(70);
                listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card.getCardView().animate().translationX(0).translationY(0).alpha(1).rotation(0).setListener(null);
                        View v = card.getCardView().findViewById(R.id.mg_thumb_up);
                        if(v!=null){
                            v.setVisibility(View.INVISIBLE);
                        }

                        cardContainer.removeViewAt(cardContainer.getChildCount()-1);

                        resetSecondCard();
                        removeTopCard();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                };
            }

            animator.setListener(listener);
        }else{
            cardContainer.removeViewAt(cardContainer.getChildCount()-1);
            removeTopCard();

        }

    }

    /**
     * Only one request runs at a time. fetching is cleared in onItemsLoaded and onItemsLoadFailed.
     */
    private void requestItems(String[] excludedIds) {

        if(fetching){
            return;
        }else{
            fetching = true;
        }
        // Search mode 0 uses a distance and a location: the saved search point if set, otherwise
        // the current location. Any other mode sends a fixed country code and no location.
        int type = matchPrefs.getSearchMode();
        int[] categories =null;
        String [] tags = null;
        double[] latlng = null;
        String country = null;
        Integer distance = null;

        if (type==0) {
            distance = matchPrefs.getSearchDistance();
            if(matchPrefs.getSearchLocationLat()!=null&&matchPrefs.getSearchLocationLng()!=null){
                latlng = new double[]{
                        Double.valueOf(matchPrefs.getSearchLocationLat()),
                        Double.valueOf(matchPrefs.getSearchLocationLng())
                };
            }else{
                latlng = presenter.getCurrentLocation();
            }

        }else{
            country = "DE";
        }
        // Category ids are stored as strings and parsed here, so a value that is not numeric
        // throws NumberFormatException. With no saved set, an empty array is used.
        Set<String> categoryList = matchPrefs.getCategories();
        if(categoryList!=null) {
            categories = new int[categoryList.size()];
            String [] stringValues =  new String[categoryList.size()];
            categoryList.toArray(stringValues);
            for (int i = 0; i < categoryList.size(); i++) {
                categories[i] = Integer.parseInt(stringValues[i]);
            }
        }else{

            categories = new int[0];
        }


        // Tags stay null unless at least one is saved.
        Set<String> tagsList = matchPrefs.getSearchTags();
        if(tagsList!=null&&tagsList.size()>0) {
            tags =  new String[tagsList.size()];
            tagsList.toArray(tags);
        }

        GenericJson typeFiltersMap = buildTypeFilters(categories);

        boolean isTesting = new TestUserPrefs(activity).isTest();
        // true for a non-test user without own items. The same condition that shows the upload
        // fallback.
        boolean first =(((userItems==null)||(userItems.size()==0))&&!isTesting);

        presenter.loadMatchGameItems(categories,tags,typeFiltersMap, country, latlng, distance, excludedIds, isTesting, false, first);

    }

    /**
     * Rounds the scaled value; for example, at density 2.0, 3 dp gives 6 px.
     */
    private int dpToPx(int dp){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics()));
    }

    /**
     * Runs on the UI thread, where swipes change the queue and the cards. It searches the queue
     * first and stops at the first match, and checks the cards only when the queue has none.
     */
    private void updateLikeState(String itemId,boolean liked){
       activity.runOnUiThread(()->{
           for(Item item:pendingItems){
               if (item.getId().equals(itemId)){
                   item.setLiked(liked);
                   return;
               }
           }
            for(CardItem item:cards){
                if(item.getItemId().equals(itemId)){
                    item.getItem().setLiked(liked);
                    break;
                }
            }
       });
    }

    /**
     * Order of steps: hide tooltips; on the first like of a real card, show the dialog and stop,
     * since its submit calls back here. The preview card opens the upload screen and stays on top.
     * Otherwise it records the like, opens the match dialog when the card carries a linked item
     * id, and dismisses the card.
     */
    private void performLike(boolean showCard){
        hideCardSwipeTooltip();
        hideFirstCardTooltip();
        if(gameCache.isFirstLike()){
            if(cards.get(0)!=placeholderCard) {
                showFirstLikeDialog();
                return;
            }
        }

        final CardItem card = cards.get(0);
        if(card ==placeholderCard){
            Intent intent = new Intent(activity,NewItemActivity.class);
            activity.startActivityForResult(intent,0);
            return;
        }

        ItemLike itemLike = new ItemLike();
        itemLike.setLike(true);
        itemLike.setItemId(card.getItemId());

        actions.add(itemLike);

        if(cards.get(0).getLinkedItemId()!=null){
            showNewMatchDialog(card);
        }
        dismissTopCard(false,showCard);
    }

    /**
     * Same gating as performLike, except that disliking the preview card dismisses it without
     * recording a vote.
     */
    private void performDislike(boolean showCard){
        hideCardSwipeTooltip();
        hideFirstCardTooltip();
        if(gameCache.isFirstDislike()){
            CardItem topCard = cards.get(0);
            if(topCard!=placeholderCard) {
                showFirstDislikeDialog();
                return;
            }
        }
        final CardItem card = cards.get(0);
        if(card !=placeholderCard){
            ItemLike itemLike = new ItemLike();
            itemLike.setLike(false);
            itemLike.setItemId(card.getItemId());

            actions.add(itemLike);
        }
        dismissTopCard(true,showCard);
    }

    /**
     * Anchors on the given card's inner image, and skips when the step is done or that image is
     * hidden. Any earlier tooltip is removed first, so only one exists.
     */
    private void showFirstCardTooltip(View cardView){
        OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
        if(onboardingPrefs.isFirstCard()){
            return;
        }
        View view = cardView.findViewById(R.id.mg_inner_img);
        if(view.getVisibility()==View.VISIBLE) {
            if(firstCardTooltip!=null){
                activity.runOnUiThread(firstCardTooltip::remove);
            }
            if (fragment.isUserVisible()) {
                activity.runOnUiThread(()->{
                    firstCardTooltip = Tooltip.make(
                            activity,
                            new Tooltip.Builder(101)
                                    .anchor(view,Tooltip.Gravity.BOTTOM)
                                    .closePolicy(new    Tooltip.ClosePolicy()
                                                    .insidePolicy(true,true)
                                                    .outsidePolicy(false,false)
                                            ,-1
                                    )
                                    // Text
                                    .text(activity.getResources(),R.string.tooltip_first_card)
                                    .maxWidth(activity.getResources(),R.dimen.tooltip_width)
                                    .withArrow(true)
                                    // Behavior
                                    .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                                    .withOverlay(false)
                                    // Callback
                                    .withCallback(
                                            new Tooltip.Callback() {
                                                @Override
                                                public void onTooltipFailed(Tooltip.TooltipView tooltip) {

                                                }

                                                @Override
                                                public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
                                                    if (fromUser) {
                                                        onboardingPrefs.setFirstCard(true);
                                                    }
                                                }

                                                @Override
                                                public void onTooltipShown(Tooltip.TooltipView tooltip) {

                                                }

                                                @Override
                                                public void onTooltipHidden(Tooltip.TooltipView tooltip) {

                                                }
                                            })
                                    // Build
                                    .withStyleId(R.style.TooltipLayoutStyle)
                                    .build()

                    );
                    firstCardTooltip.show();
                });
            }
        }

    }

    /**
     * Clears the stack and shows progress, then takes one of three paths: preselected onboarding
     * cards; a fallback when no location is known and the search mode is not 1; or a normal fetch.
     * In the fallback, a null userItems means no items have been loaded yet, so it offers only the
     * first upload rather than a reload.
     */
    private void refresh(){
        clearCards();
        showProgress();
        OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
        if(onboardingPrefs.shouldShowPreselectedCards()){
            // An empty list, not null. onItemsLoaded treats empty as unset and replaces it with
            // the user's real items later.
            userItems = Collections.emptyList();
            loadPreselectedCards();
            return;
        }
        int searchMode = matchPrefs.getSearchMode();
        if(presenter.getCurrentLocation()==null&&(matchPrefs.getSearchLocationLat()==null||matchPrefs.getSearchLocationLng()==null)&&searchMode!=1){
            activity.runOnUiThread(()->hideProgress());
            if(userItems!=null) {
                showDummy(
                        R.drawable.matchgame_dummy,
                        R.string.no_cards_default,
                        R.string.reload,
                        R.string.upload_new_articles,
                        reloadClickListener,
                        newItemClickListener);
            }
            else{
                showDummy(
                        R.drawable.matchgame_dummy,
                        R.string.no_own_article_default,
                        -1,
                        R.string.upload_first_article,
                        null,
                        newItemClickListener);
            }
        }else {
            requestItems(buildExcludedIds());
        }
    }

    private void hideCardSwipeTooltip() {
        if(cardSwipeTooltip!=null&&cardSwipeTooltip.isShown()){
            OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
            onboardingPrefs.setCardSwipe(true);
            cardSwipeTooltip.hide();
        }

    }

    /**
     * Drops every held vote and lifts refreshPending, which lets removeTopCard batch votes and
     * fetch again.
     */
    @Override
    public void onVotesSaved() {
        actions.clear();
        actionsSubmitting = false;
        if(refreshPending){
            refreshPending = false;
        }
    }

    /**
     * Reveals the buttons of the most recent match dialog, whose views the fields hold, and posts
     * LOAD_NEW_MATCH for other EventBus subscribers.
     */
    @Override
    public void onMatchSaved(Match newMatch) {
        activity.runOnUiThread(()->{
            newMatchCloseProgress.setVisibility(View.GONE);
            newMatchShowProgress.setVisibility(View.GONE);
            newMatchCloseButton.setVisibility(View.VISIBLE);
            newMatchShowButton.setVisibility(View.VISIBLE);
        });


        EventBus.getDefault().post(new MessageEvent(EventType.LOAD_NEW_MATCH,newMatch));


    }

    /**
     * Must run before anything else. The activity, container, presenter and prefs are all set
     * before refresh reads them.
     */
    public void initialize(MatchingGameFragment fragment, View parent){

        this.activity = (MainActivity)fragment.getActivity();
        this.fragment = fragment;
        this.container = (ViewGroup) parent.findViewById(R.id.content_container);
        presenter = new ListPresenter();
        presenter.attachView(this);
        matchPrefs = new MatchGameSettingsPrefs(activity);
        gameCache = new MatchGamePrefs(activity);
        // Inflated without a parent. onItemsLoaded or onPreGameItemsLoaded adds it to the container
        // once items arrive.
        gameView = activity.getLayoutInflater().inflate(R.layout.matching_game,null);
        // Starts the first load. The game view stays detached until items arrive.
        refresh();
    }

    /**
     * The votes stay in actions and go out with the next send, or through saveActions.
     */
    @Override
    public void onVotesSaveFailed(Throwable e) {
        actionsSubmitting = false;
    }

    /**
     * Clears fetching first, so that the next request is not blocked whatever happens below. New
     * items are appended to the queue, and any whose "_id" is already on a card or already voted
     * is removed. After that, either cards are loaded and gameView is placed in the container, or
     * an empty stack gets the reload fallback.
     */
    @Override
    public void onItemsLoaded(List<Item> gameItems, List<Item> myItems) {
        fetching = false;
        boolean isTesting = new TestUserPrefs(activity).isTest();
        // userItems is filled only while it is null or empty, and never for test users. Later
        // loads keep the first non-empty list.
        boolean shouldSetMyItems = (((userItems!=null)&&(userItems.size()!=0))||isTesting)?false:true;

        if(shouldSetMyItems){
            userItems = myItems;
        }


        // A non-test user with no own items gets the upload fallback, and the fetched items are
        // dropped.
        if(!isTesting && (userItems== null || userItems.size() == 0)){
            activity.runOnUiThread(()->hideProgress());
            showDummy(R.drawable.matchgame_dummy,
                    R.string.no_own_article_default,
                    -1,
                    R.string.upload_first_article,
                    null,
                    newItemClickListener);
            return;
        }
        pendingItems.addAll(gameItems);
        List<Item> duplicates = new ArrayList<>();

        // Compares each card's id with every queued "_id". For example, card X and queued X put X
        // into duplicates.
        if(cards!=null&&cards.size()!=0) {
            for (int i = 0; i < cards.size(); i++) {
                for(int j = 0;j<pendingItems.size();j++){
                    String id = (String)pendingItems.get(j).get("_id");
                    if(cards.get(i).getItemId().equals(id)){
                        duplicates.add(pendingItems.get(j));
                    }
                }
            }
        }
        // An item may land in duplicates more than once. removeAll still drops it.
        for(int i = 0;i< pendingItems.size();i++){
            String id = (String) pendingItems.get(i).get("_id");
            for(int a = 0;a<actions.size();a++){
                if(id.equals(actions.get(a).getItemId())){
                    duplicates.add(pendingItems.get(i));
                }
            }
        }



        if(duplicates!=null&&duplicates.size()>0){
            pendingItems.removeAll(duplicates);
        }


        if(pendingItems.size()>0) {
            activity.runOnUiThread(()->hideProgress());
            if(cards.isEmpty()) {
                loadCards(2);
            }

            activity.runOnUiThread(()->{
                if (dummyView != null) {
                    container.removeView(dummyView);
                    dummyView = null;
                }

                // gameView returns only when the container is empty at that point, for example
                // once the dummy removal above has emptied it after showDummy's removeAllViews.
                if(container.getChildAt(0)==null) {
                    container.addView(gameView,0);
                }
            });
        }else{
            activity.runOnUiThread(()->hideProgress());
            if(dummyView!=null){
                activity.runOnUiThread(()->container.removeView(dummyView));
                dummyView = null;
            }
            // The fallback replaces the view only when no cards remain. A non-empty stack keeps
            // playing.
            if(((cards==null)||(cards.size() ==0))){
                showDummy(
                        R.drawable.matchgame_dummy,
                        R.string.no_cards_default,
                        R.string.reload,
                        R.string.upload_new_articles,
                        reloadClickListener,
                        newItemClickListener);

            }
        }
    }



    @Override
    public void onPreGameItemsLoaded(boolean empty, List<Item> items) {
        // The preselected-cards flag is cleared so this path runs once. Setting refreshPending
        // stops removeTopCard from sending or fetching until onVotesSaved.
        OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
        onboardingPrefs.setShowPreselectedCards(false);
        // An empty result, or a result with no items, falls through to the upload fallback below.
        if(empty){
            activity.runOnUiThread(()->hideProgress());
        }else{
            pendingItems.addAll(items);
            if(pendingItems.size()>0) {
                refreshPending = true;
                if(cards.isEmpty()) {
                    loadCards(2);
                }
                activity.runOnUiThread(()->{
                    // Leaves the game view as the container's only child, dropping the overlay or
                    // fallback that was there.
                    container.removeAllViews();
                    container.addView(gameView);
                });

                return;
            }else{
                activity.runOnUiThread(()->hideProgress());
            }
        }

        showDummy(
                R.drawable.matchgame_dummy,
                R.string.no_own_article_default,
                -1,
                R.string.upload_first_article,
                null,
                newItemClickListener);
    }

    /**
     * Public hook for persisting unsent votes as an object with an "actions" array.
     * loadCachedActions merges them back on the next buildExcludedIds. With no votes it writes
     * nothing, so an earlier cache survives. After a JSONException, whatever was built is still
     * saved.
     */
    public void saveActions(){
        if(actions.size()>0){
            JSONObject obj = new JSONObject();
            try {

                JSONArray jsonArr = new JSONArray();
                for(ItemLike action:actions){
                    JSONObject json = action.toJson();
                    jsonArr.put(json);
                }
                obj.put("actions",jsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            gameCache.setSaveActions(obj.toString());

        }
    }

    /**
     * Clears fetching so that the next request can run. The error fallback replaces the view only
     * when no cards are left.
     */
    @Override
    public void onItemsLoadFailed(Throwable e) {
        fetching = false;
        Log.d("MatchingGameCycle", "GetGameItemsFailure: " + e.getMessage());
        if (cards == null || cards.size() == 0) {
            showDummy(
                    R.drawable.matchgame_dummy,
                    R.string.matchgame_error,
                    R.string.reload,
                    -1,
                    reloadClickListener,
                    null);
        }
        activity.runOnUiThread(()->hideProgress());
    }

    /**
     * Cancels the pending hint; onResume schedules it again.
     */
    public void pauseHint(){
        cancelHint();
    }

    /**
     * Shows the error fallback with a reload button, which runs refresh and so the preselected
     * path again while its flag is still set.
     */
    @Override
    public void onPreGameItemsLoadFailed(Throwable throwable) {
        activity.runOnUiThread(()->hideProgress());
        showDummy(R.drawable.matchgame_dummy,
                R.string.matchgame_error,
                R.string.reload,
                -1,
                reloadClickListener,
                null);
    }


    /**
     * EventBus throws when a subscriber registers twice, so registration is checked first.
     */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Clicking the close button removes the overlay and restores the status bar colour before the
     * toast appears.
     */
    @Override
    public void onMatchSaveFailed(Throwable throwable) {
        activity.runOnUiThread(()->{
            newMatchCloseButton.performClick();
            Toast.makeText(activity, "Der Match konnte nicht an den Server gesendet werden.", Toast.LENGTH_SHORT).show();
        });

    }

    /**
     * Restarts the hint. When a reload was requested, userItems and the queue are reset before
     * refresh, so onItemsLoaded stores the user's items again.
     */
    public void onResume(){
        scheduleHint();
        if(needsReload) {
            needsReload = false;
            userItems = null;
            pendingItems.clear();
            refresh();
        }
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Public counterpart to the user closing the tooltip. It records the step as done even though
     * the user did not close it.
     */
    public void hideFilterTooltip() {
        if(filterTooltip!=null &&filterTooltip.isShown()){
            OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
            onboardingPrefs.setSearchSettingsCompleted(true);
            filterTooltip.hide();
        }

    }

    /**
     * Replaces any earlier swipe tooltip. It returns without a new one when there is no activity,
     * the stack is empty or the step is done, and otherwise anchors it under the top card's
     * thumb-up view.
     */
    public void showCardSwipeTooltip(){
        if(cardSwipeTooltip!=null){
            activity.runOnUiThread(cardSwipeTooltip::remove);
        }
        if(this.activity==null){
            return;
        }
        OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);



        if(cards.isEmpty()){
            return;
        }
        View likeBtn = cards.get(0).getCardView().findViewById(R.id.mg_thumb_up);
        if(onboardingPrefs.isCardSwipe()){
            return;
        }
        activity.runOnUiThread(()->{

            cardSwipeTooltip = Tooltip.make(
                    activity,
                    new Tooltip.Builder(101)
                            .anchor(likeBtn,Tooltip.Gravity.BOTTOM)
                            .closePolicy(new    Tooltip.ClosePolicy()
                                            .insidePolicy(true,true)
                                            .outsidePolicy(false,false)
                                    ,-1
                            )
                            // Text
                            .text(activity.getResources(),R.string.tooltip_card_swipe)
                            .maxWidth(activity.getResources(),R.dimen.tooltip_width)
                            .withArrow(true)
                            // Behavior
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withOverlay(false)
                            // Callback
                            .withCallback(
                                    new Tooltip.Callback() {
                                        @Override
                                        public void onTooltipFailed(Tooltip.TooltipView tooltip) {

                                        }

                                        @Override
                                        public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
                                            if (fromUser) {
                                                onboardingPrefs.setCardSwipe(true);
                                            }
                                        }

                                        @Override
                                        public void onTooltipShown(Tooltip.TooltipView tooltip) {

                                        }

                                        @Override
                                        public void onTooltipHidden(Tooltip.TooltipView tooltip) {

                                        }
                                    })
                            // Build
                            .withStyleId(R.style.TooltipLayoutStyle)
                            .build()

            );
            cardSwipeTooltip.show();
        });

    }


    /**
     * Votes that arrive as events use showCard true, so the card animates out as after a swipe.
     * LIKED_ITEM takes the id from the event's item, while DISLIKED_ITEM takes the event's item
     * id.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event){
        if(event.getType()==EventType.PERFORM_LIKE){
            performLike(true);
            return;
        }

        if(event.getType()==EventType.PERFORM_DISLIKE){
            performDislike(true);
            return;
        }

        if(event.getType()==EventType.LIKED_ITEM){
            updateLikeState(event.getItem().getId(),true);
            return;
        }

        if(event.getType()==EventType.DISLIKED_ITEM){
            updateLikeState(event.getItemId(),false);
            return;
        }
    }
}
