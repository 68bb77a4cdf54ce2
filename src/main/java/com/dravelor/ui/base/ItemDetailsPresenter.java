/*
 * Drives the item details screen as a lifecycle component attached to its activity. On create it
 * reads the item and display flags from the launching intent, fills an image pager, text fields,
 * hashtags, location and map, then wires the questions section, the like button and the offer
 * flow. The offer dialog lists the user's own items as selectable circles plus an optional money
 * add-on, whose choice lives in offerType and moneyAmount until submit sends an offer match
 * request. ApiService callbacks may run off the main thread, so view changes are posted through
 * runOnUiThread. Outcomes leave the screen as EventBus events, activity results or newly started
 * activities.
 */
package com.dravelor.ui.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.greenfrvr.hashtagview.HashtagView;
import com.mikepenz.iconics.utils.Utils;
import com.rd.PageIndicatorView;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.Message;
import com.dravelor.ui.view.activity.AmbassadorAndForeignProfileActivity;
import com.dravelor.ui.view.activity.IntroductionActivity;
import com.dravelor.ui.view.activity.ItemDetailsActivity;
import com.dravelor.ui.view.activity.NewItemActivity;
import com.dravelor.ui.view.adapter.QuestionAdapter;
import com.dravelor.utils.Category;
import com.dravelor.utils.CategoryList;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;
import com.dravelor.utils.location.Geocoder;
import com.dravelor.utils.prefs.OnboardingPrefs;
import com.dravelor.utils.prefs.TestUserPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import eightbitlab.com.blurview.BlurView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ItemDetailsPresenter extends DefaultActivityLightCycle<ItemDetailsActivity> {

    /**
     * Keys for the launching intent's extras. initialize reads the item map under EXTRA_USER_ITEM
     * and boolean flags under EXTRA_EDITABLE, EXTRA_MATCH_GAME and EXTRA_ONLY_ARTICLE, each of
     * which counts as false when absent.
     */
    public static String EXTRA_MARKETPLACE = "MARKETPLACE";
    public static String EXTRA_FOREIGN_PROFILE = "FOREIGNPROFILE";
    public static String EXTRA_USER_ITEM = "USERITEM";
    public static String EXTRA_EDITABLE = "editable";
    public static String EXTRA_MATCH_GAME = "MATCHGAME";
    public static String EXTRA_ONLY_ARTICLE = "ONLY_ARTICLE";

    /**
     * The item on display, rebuilt in initialize from the serialized map extra. The offer, like
     * and question requests all take their item id and owner id from it.
     */
    public Item item;

    private final String TAG = "ItemDetailsPresenter";
    private ViewGroup rootLayout;

    private Tooltip.TooltipView tooltip;

    private Geocoder geocoder;

    ViewPager imagePager;
    private PageIndicatorView pageIndicator;
    private TextView makeOfferView;
    /**
     * Copied from the item in initialize. When true, the make-offer view shows the "already in
     * your deals" text and gets no click handler.
     */
    private boolean isAlreadyInDeals;
    private ImagePagerAdapter imageAdapter = null;
    /**
     * Money add-on state for the offer dialog. -1 means no money part, 1 means the user asks the
     * owner for money, and 2 means the user pays extra. submitOffer turns it into the payer id,
     * and the dialog code sets it back to -1 on cancel or when the amount is zero.
     */
    private int offerType = -1;
    /**
     * Euro amount passed with every offer request, whatever offerType is. It starts at 25, is set
     * to 25 again when the money panel opens from the -1 state, follows the seek bar's progress,
     * and drops to 0 when the money part is cancelled.
     */
    private int moneyAmount = 25;

    private Intent intent;

    /**
     * Current like state. It is seeded from the item in initialize and flipped by each tap on the
     * heart before saveLike sends it.
     */
    private boolean isLiked = false;

    /**
     * Count of entries from the full question list already copied into the visible list. It only
     * advances when there are more than three questions, so it stays 0 otherwise. It lives on the
     * presenter, so it is shared by setupQuestions and loadMoreQuestions.
     */
    private int shownQuestionCount = 0;

    /**
     * Assigned in initialize before any helper runs. Every helper reads this field rather than a
     * parameter, so it must be set first.
     */
    private ItemDetailsActivity activity;

    private ApiService api = KinveyService.getInstance();

    /**
     * Returns the owner's picture URL the item carries if set, otherwise a picture URL built from
     * its Facebook id. Returns null if the item has neither.
     */
    private String getOwnerPictureUrl(Item item, boolean ownItem) {
        String url = null;
        if (item.getImageUrl() != null) {
            url = item.getImageUrl();
        } else if (item.getFacebookId() != null) {
            // The width query value is the pixel count that convertDpToPx gives for 50 on this
            // device, so the picture is requested at roughly the size of the small avatar.
            url = "https://graph.facebook.com/" + item.getFacebookId() + "/picture?width=" + Utils.convertDpToPx(activity, 50);
        }

        // When ownItem is set, the active user's picture replaces the item's one. The stored
        // profilePictureLink wins over the social identity picture. If neither key is present, the
        // item-based URL is kept, and it may be null.
        if (ownItem) {
            if (KinveyService.kinveyClient.getActiveUser().containsKey("profilePictureLink")) {
                // The cast assumes the active user stores profilePictureLink as a map holding a
                // "link" entry. Any other shape throws ClassCastException here.
                url = (String) ((ArrayMap) KinveyService.kinveyClient.getActiveUser().get("profilePictureLink")).get("link");
            } else if (KinveyService.kinveyClient.getActiveUser().containsKey("_socialIdentity")) {
                // Walks _socialIdentity, then its facebook entry, then that entry's id. Each level
                // has to be a map for the casts to hold, and the same dp-based width is appended
                // as above.
                url = "https://graph.facebook.com/" + ((ArrayMap) ((ArrayMap) KinveyService.kinveyClient.getActiveUser().get("_socialIdentity")).get("facebook")).get("id")
                        + "/picture?width=" + Utils.convertDpToPx(activity, 50);
            }
        }
        return url;
    }

    /**
     * Writes a sign-up prompt into the given text view. The leading phrase becomes a tappable link
     * that opens IntroductionActivity with the flag true. The text is built on the caller's
     * thread, and the view is only touched inside runOnUiThread.
     */
    private void showRegisterHint(TextView answersErrorText) {

        ClickableSpan registerLink = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                IntroductionActivity.start(activity, true);
            }
        };

        SpannableString str = new SpannableString("Registriere dich" +
                ", um die erste Frage zu diesem Artikel zu stellen.");

        // indexOf returns 0 because the text starts with the phrase, so the span covers characters
        // 0 up to 16, the phrase's length. EXCLUSIVE_EXCLUSIVE keeps the span from growing if text
        // is inserted at its edges.
        int i = str.toString().indexOf("Registriere dich");
        str.setSpan(registerLink, i, i + "Registriere dich".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        activity.runOnUiThread(() -> {
            answersErrorText.setText(str);
            // A ClickableSpan only receives taps when the text view uses LinkMovementMethod;
            // without it the link would render but do nothing.
            answersErrorText.setMovementMethod(LinkMovementMethod.getInstance());
            // Sets the background color shown while the link is pressed to the app's accent color.
            answersErrorText.setHighlightColor(ContextCompat.getColor(activity, R.color.colorAccent));
        });
    }

    /**
     * Fills a freshly created offer dialog. The viewed item's image and name go on top. Once the
     * user's own items arrive, the dialog shows either an upload prompt or one selectable circle
     * per own item together with the submit and add-money buttons. All views are looked up in the
     * dialog, not the activity.
     */
    private void setupMakeOfferDialog(Dialog dialog) {

        CircleImageView offerItemImageFromOther = (CircleImageView) dialog.findViewById(R.id.offerItemImageFromOther);
        TextView offerItemNameFromOther = (TextView) dialog.findViewById(R.id.offerItemNameFromOther);

        loadItemImage(item, offerItemImageFromOther, null);
        offerItemNameFromOther.setText(item.getItemName());

        // Everything below the header depends on this callback. Until it returns, submit and
        // add-money have no handlers. On error only a toast saying the user's items could not be
        // loaded is shown.
        api.fetchOwnItems(new ApiService.ItemsResultCallback() {
            @Override
            public void onSuccess(List<Item> items) {
                Button submitButton = (Button) dialog.findViewById(R.id.make_offer_submit);
                ProgressBar submitProgress = (ProgressBar) dialog.findViewById(R.id.make_offer_submit_progress);
                Button addItemButton = (Button) dialog.findViewById(R.id.make_offer_upload_item);
                Button addMoneyButton = (Button) dialog.findViewById(R.id.make_offer_add_money);

                HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.make_offer_item_horizontal_scrollview);
                TextView noItemMessage = (TextView) dialog.findViewById(R.id.make_offer_no_item_message);


                // With no own items nothing can be offered, so submit and add-money are hidden.
                // The upload button and a no-items message take their place.
                if (items.isEmpty()) {
                    // Hide the items box and show upload item button
                    activity.runOnUiThread(() -> {
                        submitButton.setVisibility(View.GONE);
                        addMoneyButton.setVisibility(View.GONE);
                        addItemButton.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        noItemMessage.setVisibility(View.VISIBLE);
                    });

                    // The dialog is closed before NewItemActivity starts, so the offer dialog is
                    // not left behind the new screen. A new dialog built later fetches the item
                    // list again.
                    addItemButton.setOnClickListener(v -> {
                        Intent intent = new Intent(activity, NewItemActivity.class);
                        // Reset item dialog
                        dialog.cancel();
                        dialog.dismiss();
                        activity.startActivity(intent);
                    });
                } else {
                    LinearLayout myOfferedItems = (LinearLayout) dialog.findViewById(R.id.my_offer_item_list);

                    // Add items with for loop
                    for (Item eachItem : items) {
                        // Each inflation is posted separately but in list order, so child i of
                        // myOfferedItems belongs to items.get(i). submitOffer relies on this
                        // pairing to map visible selection marks back to item ids.
                        activity.runOnUiThread(() -> {
                            activity.getLayoutInflater().inflate(R.layout.selectable_circle_image_new_offer, myOfferedItems);
                            // The last child of the linear layout will be the selectable offer item
                            ViewGroup newOffer = (ViewGroup) myOfferedItems.getChildAt(myOfferedItems.getChildCount() - 1);

                            // Add click listeners for each child individually
                            newOffer.setOnClickListener(v -> {
                                // Child 1 is the selection mark, switch to GONE if it was already visible
                                if (newOffer.getChildAt(1).getVisibility() == View.GONE) {
                                    newOffer.getChildAt(1).setVisibility(View.VISIBLE);
                                } else {
                                    newOffer.getChildAt(1).setVisibility(View.GONE);
                                }
                            });

                            // We can directly access the first child, as the image is the first according to the layout xml
                            CircleImageView view = (CircleImageView) newOffer.getChildAt(0);
                            loadItemImage(eachItem, view, null);
                        });
                    }

                    // Both handlers capture this callback's items list and layout, so a selection
                    // is always resolved against the same list the circles were built from.
                    submitButton.setOnClickListener(v -> submitOffer(dialog, myOfferedItems, items, submitButton, submitProgress, addMoneyButton));
                    addMoneyButton.setOnClickListener(v -> setupMoneyOptions(dialog, addMoneyButton));
                }
            }

            @Override
            public void onError(Throwable e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Deine Artikel konnten nicht geladen werden", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Turns the dialog state into an offer request. It collects the ids of own items whose mark is
     * visible, appends the viewed item's id, and picks the payer from offerType. For example, with
     * own items A, B and C and marks shown on A and C, the request carries A, C and the viewed
     * item, in that order.
     */
    private void submitOffer(Dialog dialog, ViewGroup myOfferedItems, List<Item> items, Button submitButton, ProgressBar submitProgress, Button addMoneyButton) {
        // Show progress
        showSubmitProgress(submitButton, submitProgress, addMoneyButton);

        // Which items were selected?
        List<String> itemIds = new ArrayList<>();
        for (int i = 0; i < myOfferedItems.getChildCount(); i++) {
            ViewGroup offerView = (ViewGroup) myOfferedItems.getChildAt(i);
            // Child 1 is read as a ViewGroup, so the selection mark in the layout has to be a view
            // group. Its visibility marks the circle as chosen.
            ViewGroup selectionMark = (ViewGroup) offerView.getChildAt(1);
            if (selectionMark.getVisibility() == View.VISIBLE) {
                itemIds.add(items.get(i).getId());
            }
        }

        // With no own item chosen there is nothing to trade. The buttons are restored, and a toast
        // says at least one article has to be selected.
        if (itemIds.size() == 0) {
            resetSubmitState(submitButton, submitProgress, addMoneyButton);
            activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), "Du musst mindestens einen Artikel auswählen!", Toast.LENGTH_SHORT).show());
            return;
        }

        // Also add the current item to the list of items that belong to the match
        itemIds.add(item.getId());

        // Copies the id list into a plain array in the same order, because createOfferMatch takes
        // String[].
        String[] itemIdsArray = new String[itemIds.size()];
        int index = 0;
        for (String itemId : itemIds) {
            itemIdsArray[index] = itemId;
            index++;
        }

        String senderId = null;

        // offerType 1 makes the item's owner the sender, and 2 makes the value from getActiveUserId
        // the sender. With -1 (no money option chosen), senderId stays null.
        switch (offerType) {
            case 1:
                senderId = item.getUserId();
                break;
            case 2:
                senderId = api.getActiveUserId();
                break;
        }

        // Sends the owner's id, all chosen ids, the payer id from the switch (null when offerType
        // is -1) and moneyAmount. Only onSuccess is handled here.
        api.createOfferMatch(item.getUserId(), itemIdsArray, senderId, moneyAmount, new ApiService.JsonOnlyCallback() {
            @Override
            public void onSuccess(GenericJson response) {
                // The response has to hold a "match" map that contains a "lastMessage" map. The
                // Match is built from the full map, and the parsed Message is attached to it.
                ArrayMap matchFull = (ArrayMap) response.get("match");
                ArrayMap lastMessageJson = (ArrayMap) matchFull.get("lastMessage");

                Message lastMessage = new Message(lastMessageJson);

                Match match = new Match(matchFull);
                match.setLastMessage(lastMessage);

                // Removes the make-offer handler and switches its text to "already in your deals",
                // so the same item cannot be offered again from this screen.
                makeOfferView.setOnClickListener(null);
                activity.runOnUiThread(() -> makeOfferView.setText("Bereits in deinen Deals"));

                // Closes the dialog before the snackbar appears, so the snackbar shows on the
                // activity's root layout rather than behind the dialog.
                dialog.cancel();
                dialog.dismiss();

                activity.runOnUiThread(() -> {
                    Snackbar bar = Snackbar.make(rootLayout, R.string.offer_success, Snackbar.LENGTH_LONG);
                    bar.show();
                });

                // Posts two events: MADE_OFFER with the item id, and LOAD_NEW_OFFER with the full
                // match including its last message.
                EventBus.getDefault().post(new MessageEvent(EventType.MADE_OFFER, item.getId()));
                EventBus.getDefault().post(new MessageEvent(EventType.LOAD_NEW_OFFER, match));
            }
        });
    }


    /**
     * Switches the offer dialog from item selection to the money panel. It hides add-money and
     * submit, shows the request/offer toggle, the seek bar row and the confirm button, then binds
     * those controls to offerType and moneyAmount.
     */
    private void setupMoneyOptions(Dialog dialog, Button addMoneyButton) {
        View addMoneyView = dialog.findViewById(R.id.make_offer_add_money);
        addMoneyView.setVisibility(View.GONE);

        View submitView = dialog.findViewById(R.id.make_offer_submit);
        submitView.setVisibility(View.GONE);


        TextView offer_money = (TextView) dialog.findViewById(R.id.offer_money);
        TextView request_money = (TextView) dialog.findViewById(R.id.request_money);
        ((ViewGroup) offer_money.getParent()).setVisibility(View.VISIBLE);

        TextView make_offer_cancel = (TextView) dialog.findViewById(R.id.make_offer_cancel);
        TextView moneyText = (TextView) dialog.findViewById(R.id.moneyText);
        SeekBar moneySeekBar = (SeekBar) dialog.findViewById(R.id.moneySeekBar);

        ((ViewGroup) moneySeekBar.getParent()).setVisibility(View.VISIBLE);
        Button trade_extra_money_submit = (Button) dialog.findViewById(R.id.trade_extra_money_submit);

        trade_extra_money_submit.setVisibility(View.VISIBLE);


        // Case -1 has no break and falls through into case 1. Opening the panel with no money
        // choice therefore resets the amount to 25 and preselects "request money", drawing the
        // same styles as an explicit request.
        switch (offerType) {
            case -1:
                moneyAmount = 25;
                offerType = 1;
            case 1: // Money to receive
                request_money.setBackgroundResource(R.drawable.dialog_money_btn_border_left_filled);
                offer_money.setBackgroundResource(R.drawable.dialog_money_btn_border_right);
                request_money.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                offer_money.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                offer_money.setBackgroundResource(R.drawable.dialog_money_btn_border_right_filled);
                request_money.setBackgroundResource(R.drawable.dialog_money_btn_border_left);
                offer_money.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                request_money.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                break;
        }


        // The seek bar's progress is taken directly as the euro amount and shown with a euro sign.
        // Until the user first moves the bar, moneyAmount keeps whatever value was set above.
        moneySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                moneyAmount = progress;
                activity.runOnUiThread(() -> moneyText.setText(progress + " €"));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The two toggles are mirror images. The filled drawable and primary text color mark the
        // active side, and the other side gets the outline drawable and accent color.
        request_money.setOnClickListener(v -> activity.runOnUiThread(() -> {
            offerType = 1;
            request_money.setBackgroundResource(R.drawable.dialog_money_btn_border_left_filled);
            offer_money.setBackgroundResource(R.drawable.dialog_money_btn_border_right);
            request_money.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            offer_money.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        }));

        offer_money.setOnClickListener(v -> activity.runOnUiThread(() -> {
            offerType = 2;
            offer_money.setBackgroundResource(R.drawable.dialog_money_btn_border_right_filled);
            request_money.setBackgroundResource(R.drawable.dialog_money_btn_border_left);
            offer_money.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            request_money.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        }));

        // Cancelling the money options resets the amount; a second click closes the dialog
        make_offer_cancel.setOnClickListener(new DialogClickListener(this, make_offer_cancel, dialog, offer_money,
                moneySeekBar, trade_extra_money_submit, addMoneyView, submitView));

        // Confirming turns the money choice into a one-line preview with a delete button. For
        // example, offerType 2 with amount 40 shows "Du gibst dazu 40 €". An amount of 0 turns any
        // choice back into -1 and brings the add-money button back instead.
        trade_extra_money_submit.setOnClickListener(v -> {

            TextView transaction_preview_text = (TextView) dialog.findViewById(R.id.amount_of_money_user);
            ImageButton cancel_transaction_button = (ImageButton) dialog.findViewById(R.id.delete_amount_of_money_user);

            // The delete button drops the money part entirely: the preview goes away, add-money
            // returns, the amount becomes 0 and offerType becomes -1.
            View.OnClickListener cancelListener = v1 -> {
                transaction_preview_text.setVisibility(View.GONE);
                cancel_transaction_button.setVisibility(View.GONE);
                addMoneyButton.setVisibility(View.VISIBLE);
                moneyAmount = 0;
                offerType = -1;
            };

            // A zero amount counts as no money part, so the preview branches below are skipped.
            if (moneyAmount == 0) {
                offerType = -1;
            }

            if (offerType == 1) {
                addMoneyButton.setVisibility(View.GONE);
                transaction_preview_text.setVisibility(View.VISIBLE);
                cancel_transaction_button.setVisibility(View.VISIBLE);
                cancel_transaction_button.setOnClickListener(cancelListener);
                transaction_preview_text.setText("Du forderst dazu " + moneyAmount + " €");
            } else if (offerType == 2) {
                addMoneyButton.setVisibility(View.GONE);
                transaction_preview_text.setVisibility(View.VISIBLE);
                cancel_transaction_button.setVisibility(View.VISIBLE);
                cancel_transaction_button.setOnClickListener(cancelListener);
                transaction_preview_text.setText("Du gibst dazu " + moneyAmount + " €");
            } else {
                addMoneyButton.setVisibility(View.VISIBLE);
            }
            ((ViewGroup) offer_money.getParent()).setVisibility(View.GONE);
            ((ViewGroup) moneySeekBar.getParent()).setVisibility(View.GONE);
            trade_extra_money_submit.setVisibility(View.GONE);
            // The add-money button stays hidden next to a money preview.
            addMoneyView.setVisibility(offerType == -1 ? View.VISIBLE : View.GONE);
            // Submit comes back in every case, because the money part is optional to the offer.
            submitView.setVisibility(View.VISIBLE);

        });
    }

    /**
     * Drops the money part by setting the amount to 0 and the type to -1. It hides the money
     * panel, shows add-money and submit again, and rebinds the cancel text so its next tap closes
     * the whole dialog.
     */
    void resetMoneyOffer(TextView make_offer_cancel, Dialog dialog, TextView offer_money, SeekBar moneySeekBar,
                         Button trade_extra_money_submit, View addMoneyView, View submitView, View v) {
        moneyAmount = 0;
        offerType = -1;
        make_offer_cancel.setOnClickListener(v1 -> {
            dialog.cancel();
            dialog.dismiss();
        });
        ((ViewGroup) offer_money.getParent()).setVisibility(View.GONE);
        ((ViewGroup) moneySeekBar.getParent()).setVisibility(View.GONE);
        trade_extra_money_submit.setVisibility(View.GONE);
        addMoneyView.setVisibility(View.VISIBLE);
        submitView.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the submit state that showSubmitProgress hid: spinner gone, add-money enabled,
     * submit visible.
     */
    private void resetSubmitState(Button submitButton, ProgressBar submitProgress, Button addMoneyButton) {
        activity.runOnUiThread(() -> {
            submitProgress.setVisibility(View.GONE);
            addMoneyButton.setEnabled(true);
            submitButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Replaces submit with a spinner and disables add-money, so the offer cannot be changed while
     * its request runs.
     */
    private void showSubmitProgress(Button submitButton, ProgressBar submitProgress, Button addMoneyButton) {
        activity.runOnUiThread(() -> {
            submitButton.setVisibility(View.GONE);
            addMoneyButton.setEnabled(false);
            submitProgress.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Shows an item's first thumbnail. It requires at least one thumbnail entry, because get(0) on
     * an empty key list throws. "First" follows the map's iteration order. The optional spinner is
     * hidden once the image is ready.
     */
    private void loadItemImage(Item item, CircleImageView img, ProgressBar loadingSpinner) {
        String firstImageName = new ArrayList<>(item.getItemThumbnailLink().keySet()).get(0);
        String imageUrl = item.getItemThumbnailLink().get(firstImageName);
        // The load is posted to the view's queue, so it runs on the UI thread after pending layout
        // work. Returning false from both listener methods lets Glide place the result or error on
        // the view itself.
        img.post(() -> Glide.with(activity.getApplicationContext()).load(imageUrl).centerCrop().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (loadingSpinner != null) {
                    activity.runOnUiThread(() -> loadingSpinner.setVisibility(View.GONE));
                }
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(img));
    }

    /**
     * Fetches the current user's picture link and loads it into the ask-question avatar. On error
     * the spinner is hidden and the image view is shown without a picture.
     */
    private void loadUserImage(CircleImageView img, ProgressBar loadingSpinner) {
        KinveyService.getInstance().fetchProfilePictureUrl(new ApiService.StringFailCallback() {
            @Override
            public void onSuccess(String firstImageLink) {
                // The string delivered by fetchProfilePictureUrl is used as the image link for the current
                // user's picture.
                loadAvatarImage(img, firstImageLink, loadingSpinner);
            }

            @Override
            public void onError(Throwable error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingSpinner.setVisibility(View.GONE);
                        img.setVisibility(View.VISIBLE);
                    }
                });

            }
        });
    }

    /**
     * Loads a picture link into an avatar while a spinner is showing. On success the spinner is
     * swapped for the avatar.
     */
    private void loadAvatarImage(final CircleImageView avatar, final String imageLink, final ProgressBar loadingSpinner) {
        avatar.post(new Runnable() {
            public void run() {
                Glide.with(activity.getApplicationContext())
                        .load(imageLink)
                        .listener(new RequestListener<Object, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingSpinner.setVisibility(View.GONE);
                                        avatar.setVisibility(View.VISIBLE);
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // On failure the bundled dummy avatar is loaded instead. Returning
                                // true tells Glide this failure is already handled, so it does not
                                // apply its own error handling to the target.
                                Glide.with(activity.getApplicationContext()).load(R.drawable.img_dummy_avatar).centerCrop().into(avatar);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingSpinner.setVisibility(View.GONE);
                                        avatar.setVisibility(View.VISIBLE);
                                    }
                                });
                                return true;
                            }
                        })
                        .into(avatar);
            }
        });
    }

    /**
     * Shows the owner's picture in the toolbar avatar, or the dummy avatar when no URL could be
     * derived. A tap opens the owner's foreign profile.
     */
    private void setAvatar(CircleImageView avatar, String pictureUrl) {

        if (pictureUrl != null) {
            loadAvatarWithFallback(avatar, pictureUrl);
        } else {
            avatar.post(() -> {
                Glide.with(activity.getApplicationContext()).load(R.drawable.img_dummy_avatar).centerCrop().into(avatar);
                avatar.setVisibility(View.VISIBLE);
            });
        }

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent foreignProfile = new Intent(activity, AmbassadorAndForeignProfileActivity.class);
                // The profile screen receives the item owner's user id and the current item id as
                // extras.
                foreignProfile.putExtra("foreignProfileUserId", item.getUserId());
                foreignProfile.putExtra("currentItemId", item.getId());
                activity.startActivity(foreignProfile);
            }
        });
    }

    /**
     * Appends one page to the image pager. Pages follow call order, so bindItem's loop decides the
     * image order.
     */
    private void addImageToPager(String url) {
        // Inflated without a parent, so the new layout is not attached here. The pager attaches it
        // later in instantiateItem.
        RelativeLayout viewLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.swipe_fragment, null);
        android.widget.ImageView view = (android.widget.ImageView) viewLayout.findViewById(R.id.imageView);

        activity.runOnUiThread(() -> Glide.with(activity.getApplicationContext())
                .load(url)
                .centerCrop()
                .into(view));

        // Registering a handler makes the image clickable, so taps on a page end here and do
        // nothing further.
        view.setOnClickListener(v -> {
            // Just consume the click event.
        });

        // The page is added to the adapter's list right away, but the pager is told about the
        // change on the UI thread.
        imageAdapter.addView(viewLayout);
        activity.runOnUiThread(() -> imageAdapter.notifyDataSetChanged());
    }

    /**
     * Like loadAvatarImage, but with no spinner and with centerCrop. On a failed load it puts the
     * dummy avatar in place and reports the failure as handled.
     */
    private void loadAvatarWithFallback(final CircleImageView avatar, final String imageLink) {
        avatar.post(() -> Glide.with(activity.getApplicationContext())
                .load(imageLink)
                .centerCrop()
                .listener(new RequestListener<Object, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        avatar.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Glide.with(activity.getApplicationContext()).load(R.drawable.img_dummy_avatar).centerCrop().into(avatar);
                        avatar.setVisibility(View.VISIBLE);
                        return true;
                    }
                })
                .into(avatar));
    }


    /**
     * Builds the questions section. At most three questions are shown first, and a load-more
     * button is added when there are more. The ask-question box, the empty-state message or the
     * sign-up hint is chosen from lockUI (the editable flag) and the test-user flag.
     */
    private void setupQuestions(boolean lockUI, String avatarUrl) {
        List<GenericJson> allQuestions = item.getQuestions();
        if (allQuestions == null) allQuestions = new ArrayList<>();
        // Works on a copy of the item's list. questionsArrayList starts empty and is the list the
        // adapter displays.
        ArrayList<GenericJson> allQuestionsArrayList = new ArrayList<>(allQuestions);
        ArrayList<GenericJson> questionsArrayList = new ArrayList<>();

        LinearLayout questionsView = (LinearLayout) activity.findViewById(R.id.item_details_questions_layout);
        TextView recentQuestionsLoadMore = (TextView) activity.findViewById(R.id.item_details_questions_load_more);
        RecyclerView questionsList = (RecyclerView) activity.findViewById(R.id.item_details_questions_list);
        LinearLayout questionError = (LinearLayout) activity.findViewById(R.id.item_details_answers_error_layout);
        LinearLayout askQuestionLayout = (LinearLayout) activity.findViewById(R.id.item_details_ask_question_layout);
        ProgressBar loadMoreProgressBar = (ProgressBar) activity.findViewById(R.id.item_details_questions_load_more_progress_bar);
        ProgressBar questionsProgressBar = (ProgressBar) activity.findViewById(R.id.item_details_questions_progress);
        CircleImageView currentUserImage = (CircleImageView) activity.findViewById(R.id.item_details_ask_question_user_image);
        ProgressBar currentUserImageProgress = (ProgressBar) activity.findViewById(R.id.item_details_ask_question_user_image_progress_bar);

        // The adapter keeps a reference to questionsArrayList. Later code changes that list
        // directly and then sends the matching notify call.
        QuestionAdapter questionAdapter = new QuestionAdapter(activity, questionsArrayList, lockUI, item.getId(), avatarUrl);

        // Example: with 5 questions, entries 0 to 2 are shown, shownQuestionCount becomes 3, and
        // the load-more button gets a handler. With 3 or fewer, all are shown, the button is
        // hidden, and the counter stays 0.
        if (allQuestionsArrayList.size() <= 3) {
            // If there are not more questions, this button will be hidden
            activity.runOnUiThread(() -> recentQuestionsLoadMore.setVisibility(View.GONE));
            questionsArrayList.addAll(allQuestionsArrayList);
        } else {
            // Otherwise, this is the onclick listener for loading more questions
            for (int i = 0; i < 3; i++) {
                questionsArrayList.add(allQuestionsArrayList.get(i));
                shownQuestionCount++;
            }

            recentQuestionsLoadMore.setOnClickListener(new ActionClickListener(this, recentQuestionsLoadMore,
                    loadMoreProgressBar, allQuestionsArrayList, questionsArrayList, questionAdapter));
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        activity.runOnUiThread(() -> {
            questionsList.setLayoutManager(layoutManager);
            questionsList.setNestedScrollingEnabled(false);
            questionsList.setAdapter(questionAdapter);

            questionsProgressBar.setVisibility(View.GONE);
            questionsView.setVisibility(View.VISIBLE);
        });

        // Three cases. Editable with no questions shows the empty-state layout. Not editable and
        // not a test user shows the ask box and the user's avatar. A test user with no questions
        // gets the sign-up hint in the empty-state layout.
        if (lockUI) {
            if (allQuestions == null || allQuestions.size() == 0) {
                activity.runOnUiThread(() -> questionError.setVisibility(View.VISIBLE));
            }
        } else if (!lockUI && !new TestUserPrefs(activity).isTest()) {
            loadUserImage(currentUserImage, currentUserImageProgress);
            activity.runOnUiThread(() -> askQuestionLayout.setVisibility(View.VISIBLE));
            setupAskQuestion(questionsArrayList, questionAdapter);
        } else if (new TestUserPrefs(activity).isTest()) {
            if (allQuestions == null || allQuestions.size() == 0) {
                showRegisterHint((TextView) questionError.findViewById(R.id.item_details_answers_error_text));
                activity.runOnUiThread(() -> questionError.setVisibility(View.VISIBLE));
            }
        }
    }

    /**
     * Appends up to three more questions to the visible list, swapping the load-more button for a
     * spinner while it works. Example: with 8 questions and 3 shown, the first call adds entries 3
     * to 5. The second adds 6 and 7, stops with one step left, and hides the button.
     */
    void loadMoreQuestions(TextView recentQuestionsLoadMore, ProgressBar loadMoreProgressBar,
                           ArrayList<GenericJson> allQuestionsArrayList, ArrayList<GenericJson> questionsArrayList,
                           QuestionAdapter questionAdapter, View v) {
        activity.runOnUiThread(() -> {
            recentQuestionsLoadMore.setVisibility(View.GONE);
            loadMoreProgressBar.setVisibility(View.VISIBLE);
        });

        // Nothing is left to show, so both the button and the spinner are hidden and the list is
        // left as it is.
        if (shownQuestionCount >= allQuestionsArrayList.size()) {
            activity.runOnUiThread(() -> {
                recentQuestionsLoadMore.setVisibility(View.GONE);
                loadMoreProgressBar.setVisibility(View.GONE);
            });
            return;
        }

        // Show up to three further questions
        int remaining;
        for (remaining = 3; shownQuestionCount < allQuestionsArrayList.size() && remaining > 0; remaining--) {
            questionsArrayList.add(allQuestionsArrayList.get(shownQuestionCount));
            shownQuestionCount++;
        }
        // remaining counts down from 3, so 3 minus remaining is the number actually appended. In
        // the example above the second call stops at remaining 1, which gives added 2.
        int added = 3 - remaining;

        activity.runOnUiThread(() -> {
            if (shownQuestionCount >= allQuestionsArrayList.size()) {
                recentQuestionsLoadMore.setVisibility(View.GONE);
            } else {
                recentQuestionsLoadMore.setVisibility(View.VISIBLE);
            }
            loadMoreProgressBar.setVisibility(View.GONE);
            // New entries were appended at the end, so the inserted range starts at size minus
            // added. For the second call that is notifyItemRangeInserted(6, 2). Questions the user
            // asks are inserted at the top, which does not change this.
            questionAdapter.notifyItemRangeInserted(questionsArrayList.size() - added, added);
        });
    }

    /**
     * Binds the send button of the ask-question box. Empty text is rejected on the spot. Otherwise
     * the question goes to the API, and on success a local copy is shown at the top of the visible
     * list without reloading.
     */
    private void setupAskQuestion(ArrayList<GenericJson> visibleQuestions, QuestionAdapter questionAdapter) {
        EditText questionEditText = (EditText) activity.findViewById(R.id.item_details_ask_question_text_field);
        TextView questionButton = (TextView) activity.findViewById(R.id.item_details_ask_question_send);
        ProgressBar questionProgress = (ProgressBar) activity.findViewById(R.id.item_details_ask_question_send_progress_bar);

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        questionButton.setVisibility(View.GONE);
                        questionProgress.setVisibility(View.VISIBLE);
                    }
                });


                // An empty field never reaches the API. The spinner is removed again and an error
                // asking for a non-empty question is set on the field.
                if (questionEditText.getText().toString().isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            questionProgress.setVisibility(View.GONE);
                            questionButton.setVisibility(View.VISIBLE);
                        }
                    });
                    questionEditText.setError("Bitte keine leere Frage eingeben.");
                } else {
                    // The date is sent as text in day.month.year form, with two-digit day and
                    // month and a four-digit year.
                    String currentDateTimeString = new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime());
                    String userQuestionText = questionEditText.getText().toString();

                    api.askQuestion(item.getId(), userQuestionText, currentDateTimeString, new ApiService.ConfirmCallback() {
                        @Override
                        public void onSuccess() {
                            // The local record uses the same keys as the questions in the item's
                            // list: text, date, the active user's id, and imageURL only when the
                            // user has a stored picture link.
                            GenericJson generatedQuestion = new GenericJson();
                            generatedQuestion.put("text", userQuestionText);
                            generatedQuestion.put("date", currentDateTimeString);
                            generatedQuestion.put("userId", KinveyService.kinveyClient.getActiveUser().get("_id"));
                            if (KinveyService.kinveyClient.getActiveUser().get("profilePictureLink") != null) {
                                generatedQuestion.put("imageURL", ((ArrayMap) KinveyService.kinveyClient.getActiveUser().get("profilePictureLink")).get("link"));
                            }
                            // Inserted at index 0 of the visible list, so the newest question
                            // shows first. It is not added to the full list that load-more reads
                            // from.
                            visibleQuestions.add(0, generatedQuestion);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    questionEditText.setText("");
                                    questionProgress.setVisibility(View.GONE);
                                    questionButton.setVisibility(View.VISIBLE);
                                    questionAdapter.notifyItemInserted(0);
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The failure is printed to standard output. The user sees a toast
                            // asking to try again, and the button comes back so they can resend.
                            System.out.println("FEHLER : " + e.getMessage());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Es ist ein Fehler aufgetreten. Bitte versuche es erneut.", Toast.LENGTH_SHORT).show();
                                    questionProgress.setVisibility(View.GONE);
                                    questionButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets up the screen's action controls. Items opened from the match game get like and dislike
     * buttons that end the screen; other items get the make-offer view. Both kinds get the heart
     * toggle and, on the first visit, a tooltip on it.
     */
    private void setupLikeButtons(boolean openedFromMatchGame) {
        boolean testUser = new TestUserPrefs(activity).isTest();
        if (openedFromMatchGame) {
            FloatingActionButton likeBtn = (FloatingActionButton) activity.findViewById(R.id.item_details_like);
            FloatingActionButton dislikeBtn = (FloatingActionButton) activity.findViewById(R.id.item_details_dislike);

            // Both buttons show the progress overlay, set a distinct result code for the caller
            // and finish. The choice is handed back through the activity result, not sent here.
            likeBtn.setOnClickListener(v -> {
                showProgressOverlay();
                activity.setResult(9952);
                activity.finish();
            });

            dislikeBtn.setOnClickListener(v -> {
                showProgressOverlay();
                activity.setResult(9953);
                activity.finish();
            });

            activity.runOnUiThread(() -> {
                likeBtn.setVisibility(View.VISIBLE);
                dislikeBtn.setVisibility(View.VISIBLE);
            });
        } else {
            // The make-offer view is assigned to the field, so submitOffer can later change its
            // text and remove its handler.
            makeOfferView = (TextView) activity.findViewById(R.id.makeOffer);

            if (isAlreadyInDeals) {
                activity.runOnUiThread(() -> makeOfferView.setText("Bereits in deinen Deals"));
            } else {
                if (testUser) {
                    // Test users are sent to the introduction screen instead of getting the offer
                    // dialog.
                    makeOfferView.setOnClickListener(v -> IntroductionActivity.start(activity, true));
                } else {
                    makeOfferView.setOnClickListener(v -> showMakeOfferDialog());
                }
            }

            activity.runOnUiThread(() -> makeOfferView.setVisibility(View.VISIBLE));
        }

        ImageView likeView = (ImageView) activity.findViewById(R.id.makeLike);
        activity.runOnUiThread(() -> likeView.setVisibility(View.VISIBLE));
        if (isLiked) {
            activity.runOnUiThread(() -> likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_heart_filled)));
        }

        // Each tap first closes the onboarding tooltip, then flips isLiked and the heart icon, and
        // saveLike sends the new state.
        likeView.setOnClickListener(v -> {
            dismissTooltip();
            if (!isLiked) {
                isLiked = true;
                activity.runOnUiThread(() -> likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_heart_filled)));
            } else {
                isLiked = false;
                activity.runOnUiThread(() -> likeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_heart_not_filled)));
            }
            saveLike();
        });

        // If it is the first time the user opens an item details, show the tooltip to show him where he can
        // add the item in his favourites
        OnboardingPrefs onboardingPrefs = new OnboardingPrefs(activity);
        // The tooltip closes on a touch inside it and ignores touches outside. The onboarding flag
        // is cleared only when the user closes it, or when dismissTooltip hides it after a heart
        // tap, so it comes back on later visits until then.
        if (onboardingPrefs.isFirstItemDetails()) {
            activity.runOnUiThread(() -> {
                tooltip = Tooltip.make(activity, new Tooltip.Builder(101)
                        .anchor(likeView, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), -1)
                        .text(activity.getResources(), R.string.tooltip_first_details)
                        .maxWidth(activity.getResources(), R.dimen.tooltip_width)
                        .withArrow(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withOverlay(false)
                        .withCallback(new Tooltip.Callback() {
                            @Override
                            public void onTooltipFailed(Tooltip.TooltipView f) {

                            }

                            @Override
                            public void onTooltipClose(Tooltip.TooltipView f, boolean fromUser, boolean containsTouch) {
                                if (fromUser) {
                                    // The first tooltip has been dismissed by the user
                                    onboardingPrefs.setFirstItemDetails(false);
                                }
                            }

                            @Override
                            public void onTooltipShown(Tooltip.TooltipView f) {

                            }

                            @Override
                            public void onTooltipHidden(Tooltip.TooltipView f) {

                            }
                        })
                        .withStyleId(R.style.TooltipLayoutStyle)
                        .build());

                // Show the tooltip
                tooltip.show();
            });
        }

    }

    /**
     * Fills the item views: page indicator and image pages, title, description, category,
     * condition, price, location, hashtags, shipping and extra details. The condition text and
     * geocoded location are worked out on the caller's thread, and views are written through
     * runOnUiThread.
     */
    private void bindItem(final Item item) {

        Spannable spannable = new SpannableString(item.getItemName());

        spannable.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.colorAccent)),
                0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.8f),
                0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The indicator shows one dot per image. With exactly one image it is hidden, and it
        // always starts at page 0.
        activity.runOnUiThread(() -> pageIndicator.setCount(item.getItemImages().size()));
        // Deactivate the pager indicator if the item has only one image.
        if (item.getItemImages().size() == 1) {
            activity.runOnUiThread(() -> pageIndicator.setVisibility(View.GONE));
        }
        activity.runOnUiThread(() -> pageIndicator.setSelection(0));

        // Each entry of getItemImages is a key into getItemImagesLinks. Pages are added in the
        // order of the key list.
        for (int i = 0; i < item.getItemImages().size(); i++) {
            String key = item.getItemImages().get(i);
            addImageToPager((String) item.getItemImagesLinks().get(key));
        }

        TextView itemDetailsTitle = (TextView) rootLayout.findViewById(R.id.item_details_title);
        TextView itemDetailsDescription = (TextView) rootLayout.findViewById(R.id.item_details_description);
        TextView itemDetailsCategory = (TextView) rootLayout.findViewById(R.id.item_details_category);
        ImageView itemDetailsCategoryIcon = (ImageView) rootLayout.findViewById(R.id.item_details_category_icon);

        Category category = CategoryList.getCategory(item.getItemCategory());

        TextView itemDetailsConditionString = (TextView) rootLayout.findViewById(R.id.item_details_conditionString);
        TextView itemDetailsPrice = (TextView) rootLayout.findViewById(R.id.item_detail_priceTextView);
        TextView itemDetailsConditionDetails = (TextView) rootLayout.findViewById(R.id.item_detail_conditionText);
        TextView locationTextView = (TextView) rootLayout.findViewById(R.id.item_details_location);

        String itemDetailsConditionText = "";

        // Maps condition values 4 down to 0 to text from "like new" to "bad". Any other value
        // leaves the condition text empty.
        switch (item.getConditionValue()) {
            case 4:
                itemDetailsConditionText = "Wie Neu";
                break;
            case 3:
                itemDetailsConditionText = "Gut";
                break;
            case 2:
                itemDetailsConditionText = "Kleinere Gebrauchsspuren";
                break;
            case 1:
                itemDetailsConditionText = "Gebraucht";
                break;
            case 0:
                itemDetailsConditionText = "Schlecht";
                break;
        }

        // The title, description, category, condition and price are handed over as one runnable
        // together with the views and values computed above.
        activity.runOnUiThread(new DeferredUpdateRunnable(this, itemDetailsTitle, item, itemDetailsDescription,
                itemDetailsCategory, category, itemDetailsCategoryIcon, itemDetailsConditionString,
                itemDetailsConditionText, itemDetailsPrice, locationTextView));

        // Condition details are shown only when present and non-empty; otherwise their text view
        // is hidden so no blank row remains.
        String conditionDetails = item.getConditionDetails();
        if (conditionDetails != null && !conditionDetails.equals("")) {
            activity.runOnUiThread(() -> itemDetailsConditionDetails.setText(item.getConditionDetails()));
        } else {
            activity.runOnUiThread(() -> itemDetailsConditionDetails.setVisibility(View.GONE));
        }

        // Fetch the address with the item Geocoder
        String cityLookupResult = geocoder.getCity(item.getLocation()[1], item.getLocation()[0]);
        // Both lookups pass the item's second location coordinate first and its first coordinate
        // second.
        String countryLookupResult = geocoder.getCountry(item.getLocation()[1], item.getLocation()[0]);
        String finalString;
        // Both lookups have to succeed. The text reads country, then city, separated by a space;
        // otherwise it reads "Unbekannt".
        if (cityLookupResult != null && countryLookupResult != null) {
            finalString = countryLookupResult + " " + cityLookupResult;
        } else {
            finalString = "Unbekannt";
        }
        activity.runOnUiThread(() -> locationTextView.setText(finalString));

        HashtagView hashtagView = (HashtagView) activity.findViewById(R.id.item_details_hashtags);
        List<String> tagList = item.getHashTags();

        // A null or empty tag list leaves the hashtag view hidden. Otherwise every tag is added as
        // its own item.
        if (tagList != null) {
            if (tagList.toArray().length != 0) {
                activity.runOnUiThread(() -> hashtagView.setVisibility(View.VISIBLE));
                for (int i = 0; i < tagList.toArray().length; i++) {
                    hashtagView.addItem(tagList.get(i).toString());
                }
            }
        }

        ImageView packet = (ImageView) activity.findViewById(R.id.delivery_packet);
        TextView itemDetailsShipment = (TextView) activity.findViewById(R.id.item_details_shipment);

        activity.runOnUiThread(() -> Glide.with(activity.getApplicationContext())
                .load(R.drawable.packet)
                .centerCrop()
                .into(packet));

        // Only a value of exactly 1 sets the "shipping possible" text; any other value leaves the
        // layout's text as it is.
        if (item.getPermittedShipping() == 1) {
            activity.runOnUiThread(() -> itemDetailsShipment.setText("Versand möglich"));
        }

        if (item.getAdditionalDetails() != null) {
            TextView itemDetailsAdditionalCategory = (TextView) activity.findViewById(R.id.item_details_additional_category);

            String types = "";
            for (String key : item.getAdditionalDetails().keySet()) {
                if (key.equals("types")) {
                    types += item.getAdditionalDetails().get(key) + ", ";
                } else {
                    types += item.getAdditionalDetails().get(key) + ", ";
                }
            }

            if (item.getAdditionalDetails().keySet().size() > 0) {
                // Each value is followed by ", ", and the last two characters are cut off. For
                // example, values "A" and "B" become "A, B, " and then "A, B". The size check
                // keeps an empty map from cutting an empty string.
                final CharSequence finalAdditionalDetails = types.subSequence(0, types.length() - 2);
                activity.runOnUiThread(() -> {
                    itemDetailsAdditionalCategory.setText(finalAdditionalDetails);
                    itemDetailsAdditionalCategory.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    /**
     * Writes the main item texts and the category icon. It also puts a loading message in the
     * location field; the geocoded text that bindItem posts later replaces it.
     */
    void bindItemDetails(TextView itemDetailsTitle, Item item, TextView itemDetailsDescription,
                         TextView itemDetailsCategory, Category category, ImageView itemDetailsCategoryIcon,
                         TextView itemDetailsConditionString, String itemDetailsConditionText,
                         TextView itemDetailsPrice, TextView locationTextView) {
        itemDetailsTitle.setText(item.getItemName());
        itemDetailsDescription.setText(item.getDetails());
        itemDetailsCategory.setText(category.getTitle());
        Glide.with(activity.getApplicationContext()).load(category.getIconColor()).centerCrop().into(itemDetailsCategoryIcon);
        itemDetailsConditionString.setText(itemDetailsConditionText);
        // Shows the value range with euro signs. For example, lower 10 and higher 20 give "10€ -
        // 20€".
        itemDetailsPrice.setText(item.getLowerValue() + "€ - " + item.getHigherValue() + "€");
        locationTextView.setText("Standort wird geladen...");
    }

    /**
     * Removes the overlay that showProgressOverlay inflated, found by its progress_indicator id in
     * the root layout.
     */
    private void hideProgressOverlay() {
        rootLayout.removeView(rootLayout.findViewById(R.id.progress_indicator));
    }

    /**
     * Inflating with the root as parent attaches the overlay directly on top of the screen
     * content.
     */
    private void showProgressOverlay() {
        activity.getLayoutInflater().inflate(R.layout.overlay_progress_indicator, rootLayout);
    }

    /**
     * Closing the tooltip through a heart tap also counts as having seen it, so the onboarding
     * flag is cleared here as well.
     */
    private void dismissTooltip() {
        // Remove the tooltip if it is still shown.
        if (tooltip != null && tooltip.isShown()) {
            new OnboardingPrefs(activity).setFirstItemDetails(false);
            tooltip.hide();
        }
    }

    /**
     * Sends the current like state. The success event is chosen from isLiked as it stands when the
     * response arrives. A like posts LIKED_ITEM with the whole item; an unlike posts DISLIKED_ITEM
     * with only the id.
     */
    private void saveLike() {

        ApiService.PlainCallback callback = new ApiService.PlainCallback() {
            @Override
            public void onSuccess() {
                if (isLiked) {
                    item.setLiked(true);
                    EventBus.getDefault().post(new MessageEvent(EventType.LIKED_ITEM, item));
                } else {
                    item.setLiked(false);
                    EventBus.getDefault().post(new MessageEvent(EventType.DISLIKED_ITEM, item.getId()));
                }
            }

            @Override
            public void onError(Throwable e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity.getApplicationContext(), "Fehler beim Speichern vom Like.", Toast.LENGTH_SHORT).show());
            }
        };

        api.likeItem(item.getId(), isLiked, callback);
    }

    /**
     * Builds a new dialog on every call with the app theme, so each offer starts from an empty
     * item list and a fresh layout.
     */
    private void showMakeOfferDialog() {
        final Dialog dialogNewOffer = new Dialog(activity, R.style.AppTheme);
        dialogNewOffer.setContentView(R.layout.dialog_make_new_offer);

        BlurView blurView = (BlurView) dialogNewOffer.findViewById(R.id.offerBlurView);
        // Blurs the activity's root layout behind the dialog with radius 10.
        blurView.setupWith(rootLayout)
                .blurAlgorithm(new eightbitlab.com.blurview.RenderScriptBlur(activity))
                .blurRadius(10);

        setupMakeOfferDialog(dialogNewOffer);

        // The fade animation is set on the window attributes before show, so it already applies to
        // this opening.
        dialogNewOffer.getWindow().getAttributes().windowAnimations = R.style.DialogFadeInOutTheme;
        dialogNewOffer.show();

        ((TextView) dialogNewOffer.findViewById(R.id.make_offer_cancel)).setOnClickListener(v -> {
            // Until the money panel replaces this handler, the cancel text simply closes the
            // dialog.
            dialogNewOffer.cancel();
            dialogNewOffer.dismiss();
        });
    }

    /**
     * Delegates to initialize, which does all the setup.
     */
    @Override
    public void onCreate(ItemDetailsActivity activity, Bundle bundle) {
        initialize(activity, bundle);
    }

    /**
     * Sets the screen up in a fixed order. The activity field, root layout, pager adapter and page
     * indicator must exist before bindItem, because the helpers read those fields. The progress
     * overlay covers the screen until the last posted step removes it.
     */
    public void initialize(ItemDetailsActivity activity, Bundle bundle) {

        intent = activity.getIntent();
        geocoder = new Geocoder(activity);

        // The extra is read as a serialized string map, and the Item is built from it.
        Map<String, String> itemMap = (Map<String, String>) activity.getIntent().getSerializableExtra(EXTRA_USER_ITEM);
        item = new Item(itemMap);

        if (item == null) {
            activity.finish();
        }

        boolean isEditable = activity.getIntent().getBooleanExtra(EXTRA_EDITABLE, false);

        boolean openedFromMatchGame = activity.getIntent().getBooleanExtra(EXTRA_MATCH_GAME, false);
        boolean onlyArticle = activity.getIntent().getBooleanExtra(EXTRA_ONLY_ARTICLE, false);
        isAlreadyInDeals = item.isInDeals();

        isLiked = item.isLiked();

        // The intent and flags were read through the parameter. From here on the helpers use the
        // field.
        this.activity = activity;
        rootLayout = (ViewGroup) activity.findViewById(R.id.activity_item_details);
        showProgressOverlay();

        // The adapter is created empty; bindItem later adds one page per image through
        // addImageToPager.
        imageAdapter = new ImagePagerAdapter();
        imagePager = (ViewPager) activity.findViewById(R.id.item_details_image);
        imagePager.setAdapter(imageAdapter);

        pageIndicator = (PageIndicatorView) activity.findViewById(R.id.item_details_pageIndicatorView);
        pageIndicator.setViewPager(imagePager);
        pageIndicator.setUnselectedColor(activity.getResources().getColor(R.color.grey_transparent));
        pageIndicator.setSelectedColor(activity.getResources().getColor(R.color.colorAccent));

        bindItem(item);

        // Editable items and article-only views get neither the action buttons nor the toolbar
        // avatar.
        if (!isEditable && !onlyArticle)
            setupLikeButtons(openedFromMatchGame);

        // With isEditable true, the active user's own picture is used. The same URL is passed to
        // the questions adapter and the toolbar avatar.
        String ownerPictureUrl = getOwnerPictureUrl(item, isEditable);

        setupQuestions(isEditable, ownerPictureUrl);

        if (!isEditable && !onlyArticle) {
            CircleImageView profile = (CircleImageView) activity.findViewById(R.id.toolbar_profile);
            setAvatar(profile, ownerPictureUrl);
        }

        // The map is set up asynchronously with the item's location once the fragment's map is
        // ready.
        activity.runOnUiThread(() -> activity.mapFragment.getMapAsync(googleMap -> activity.setupMap(googleMap, item.getLocation())));

        // Posted last, so on the UI thread it runs after the view updates queued above and removes
        // the overlay.
        activity.runOnUiThread(this::hideProgressOverlay);
    }


    @Override
    public void onStart(ItemDetailsActivity activity) {
        startLifecycle(activity);
    }

    /**
     * Passes the start call on to the base lifecycle class.
     */
    public void startLifecycle(ItemDetailsActivity activity) {
        super.onStart(activity);
    }

    @Override
    public void onStop(ItemDetailsActivity activity) {
        stopLifecycle(activity);
    }

    /**
     * Passes the stop call on to the base lifecycle class.
     */
    public void stopLifecycle(ItemDetailsActivity activity) {
        super.onStop(activity);
    }

    /**
     * Pager adapter over a plain list of page views. Each page is its own key object, so the pager
     * can match and remove pages by identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<View> views = new ArrayList<View>();

        /**
         * Adds a view at the end of the list.
         *
         * @param v View to add
         * @return Index of the new view
         */
        public int addView(View v) {
            return addView(v, views.size());
        }

        /**
         * Adds a view at the exact position in the List in the viewPager.
         *
         * @param v        view to add
         * @param position Index of the desired position
         * @return Index of the new view
         */
        public int addView(View v, int position) {

            // Inserts at the given index, shifting later pages right. The caller has to call
            // notifyDataSetChanged for the pager to see the change.
            views.add(position, v);
            return position;
        }

        /**
         * Attaches the stored view to the pager's container and returns the view itself as the
         * page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        /**
         * Detaches the page's view from the container but keeps it in the list, so it can be
         * attached again later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        /**
         * The page key is the view itself, so an identity check is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * After notifyDataSetChanged, pages still in the list report their current index, and
         * views no longer in the list get POSITION_NONE so the pager drops them.
         */
        @Override
        public int getItemPosition(Object object) {

            int index = views.indexOf(object);
            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

        @Override
        public int getCount() {
            return views.size();
        }
    }
}
