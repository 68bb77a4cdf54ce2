/*
 * Runs the chat screen of a two-user match as a lifecycle hook of ChatActivity. It loads the match
 * and its items, splits the items into the active user's list and the partner's list, renders the
 * message history as bubbles, then polls for new messages on a seven-second timer. Control starts
 * in onCreate, which calls initialize; initialize binds the views and calls loadMatch, whose item
 * fetch calls loadMessages, whose showMessages starts polling and whose refreshOffers redraws the
 * item header and the action buttons. The steps share state in fields: the fetched match, both
 * item lists, the ids already shown, the remembered open offer, and the cash mode and amount of
 * the offer being built. Offers, acceptance, shipping requests, ratings, location messages and a
 * Facebook share start from buttons or dialogs built here, and successful offer, acceptance and
 * shipping results feed back into refreshOffers.
 */
package com.dravelor.ui.view.lightcycle.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.api.client.util.ArrayMap;
import com.kinvey.android.model.User;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Address;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.Message;
import com.dravelor.api.model.Rating;
import com.dravelor.api.model.Shipment;
import com.dravelor.ui.base.ItemDetailsPresenter;
import com.dravelor.ui.view.activity.AmbassadorAndForeignProfileActivity;
import com.dravelor.ui.view.activity.ChatActivity;
import com.dravelor.ui.view.activity.DeleteMatchQueryActivity;
import com.dravelor.ui.view.activity.ItemDetailsActivity;
import com.dravelor.ui.view.activity.ShipmentAddressActivity;
import com.dravelor.ui.view.activity.ShipmentCarriersActivity;
import com.dravelor.ui.view.activity.ShipmentStatusActivity;
import com.dravelor.ui.view.adapter.MatchOfferAdapter;
import com.dravelor.utils.customViews.CustomEditText;
import com.dravelor.utils.listview.ListViewHelper;
import com.dravelor.utils.location.Geocoder;
import com.dravelor.utils.location.MapImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Receives the host activity's lifecycle and menu callbacks through the LightCycle base class,
 * casting the plain Object it is handed to ChatActivity. Every other method reads the activity
 * field, so nothing here may run before onCreate has called initialize.
 */
public class ChatLightCycle extends DefaultActivityLightCycle {

    /**
     * Set once in initialize. Views, dialogs, inflaters, toasts and UI-thread posting all go
     * through this reference.
     */
    private ChatActivity activity;

    /**
     * Singleton from KinveyService that carries every network call of this class. Results come
     * back through callback objects, and many of those callbacks hop to the UI thread with
     * runOnUiThread before they touch views.
     */
    private ApiService matchService = KinveyService.getInstance();

    /**
     * Null until the first fetchMatch in loadMatch succeeds, and replaced again by
     * loadMatchDetails. updateActionButtons and loadMessages dereference it, so they must only run
     * after that first fetch, which the call chain from loadMatch guarantees.
     */
    @Nullable
    private Match match;
    /**
     * Filled in loadMatch with the match items whose userId equals the active user's id. Items are
     * only appended and nothing in this class clears the list, so its order is the order
     * fetchItemsByIds returned.
     */
    private List<Item> myItems = new ArrayList<>();
    /**
     * Receives every match item whose owner is not the active user. Together with myItems it is
     * the full item set that the filters and dialogs select from.
     */
    private List<Item> partnerItems = new ArrayList<>();
    /**
     * Taken from the USERNAME extra and possibly null. It feeds the action bar title and the
     * partner-facing texts such as status lines, bubbles and toasts.
     */
    private String partnerName;
    /**
     * Taken from the USER_ID extra. When that is missing, loadMatch fills it with a match user
     * whose id differs from the active user's. It serves as the cash sender in offers, the rating
     * target and a key into shipments.
     */
    private String partnerId;
    /**
     * Location source started in onStart and stopped in onStop. shareLocation only reads its last
     * known location and does not wait for a fresh fix.
     */
    private Geocoder locationProvider = new Geocoder();
    /**
     * Match id from the MATCH_ID extra. Every fetch and send in this class is scoped by it.
     */
    private String matchId;
    /**
     * Ids of messages already rendered, handed to fetchNewMessages on every poll. showMessages
     * leaves out own offers that are still open. The list only grows during the life of the
     * screen.
     */
    private List<String> sentMessageIds = new ArrayList<>();
    /**
     * Id of the open offer that polling should not react to a second time. loadMessages,
     * sendTradeOffer and sendBuyOffer set it, and cancelOffer clears it.
     */
    private String openOfferId = null;
    private List<String> selectedItemIds;
    /**
     * -1 means no cash part. showTradeOfferDialog resets it before every new trade offer,
     * showMoneyDialog switches between 1 and 2, and sendTradeOffer turns 1 into the partner's id
     * and 2 into the active user's id as the cash sender.
     */
    private int offerMode = -1; // 1: to other user; 2: to own user
    /**
     * Cash amount in whole euros, driven by the money dialog's seek bar. showMoneyDialog resets it
     * to 25 each time it opens, and sendTradeOffer forces it to 0 when offerMode is -1, so a stale
     * amount is never sent without a cash sender.
     */
    private int moneyAmount = 25;

    /**
     * True only when the match's acceptedUsers list holds exactly two entries. It is recomputed on
     * every match fetch, and it makes updateActionButtons skip the whole offer state machine and
     * show the finished-trade buttons.
     */
    private boolean bothAccepted;
    /**
     * Copied from the match in loadMatch. When true, showFinishedTradeButtons leaves out the
     * rating button.
     */
    private boolean isSwapped;

    /**
     * Root layout of the chat activity. showOverlay inflates a progress overlay into it and
     * hideOverlay removes child index 2. The blur views of the offer dialogs also use it as their
     * blur source.
     */
    @Nullable
    private ViewGroup contentRoot;
    /**
     * The last message passed through showMessages, whatever its type. The shipping callbacks
     * rebuild the buttons from it, and getLastMessage exposes it to the host.
     */
    private Message latestMessage;
    /**
     * The buttons, progress bars and status text below are bound in initialize before loadMatch
     * runs, so they are set by the time any fetch result reaches updateActionButtons.
     */
    @Nullable
    private Button primaryButton;
    @Nullable
    private Button secondaryButton;
    @Nullable
    private Button facebookButton;
    @Nullable
    private TextView statusText;
    @Nullable
    private ProgressBar primaryProgress;
    @Nullable
    private ProgressBar secondaryProgress;

    @Nullable
    private CustomEditText messageInput;
    /**
     * Null until the first showMessages call creates a timer. onStart tests it to decide whether
     * polling had already begun.
     */
    @Nullable
    private CountDownTimer pollTimer;


    /**
     * Converts density-independent pixels to whole pixels with the display's density and rounds to
     * the nearest pixel; on a screen of density 2.0, 10 dp becomes 20 px.
     */
    private int dpToPx(int dps) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dps, metrics
        ));
    }

    /**
     * Crops a bitmap to a circle on a square canvas whose side is the shorter edge: a 300x200
     * input gives a 200x200 result with a circle of radius 100 centred at (100,100).
     * composeShareImage only passes square scaled bitmaps, so the source and destination
     * rectangles below match the target.
     */
    private Bitmap makeCircular(Bitmap bmp) {
        Bitmap target = Bitmap.createBitmap((bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth()),
                (bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth())
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint mPaint = new Paint();
        Rect mRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        // The radius is half the shorter side, computed in integer arithmetic before the cast, so
        // an odd side of 201 gives a radius of 100.
        float width = (float) (bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() / 2 : bmp.getWidth() / 2);
        mPaint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so everything outside the circle stays
        // transparent after the SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters. The circle serves as the destination mask and is
        // overdrawn by the bitmap in the next draw.
        mPaint.setColor(0xff424242);
        canvas.drawCircle(width, width, width, mPaint);

        // SRC_IN keeps source pixels only where the destination already has alpha, so the bitmap
        // shows just inside the opaque circle.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bmp, mRect, mRect, mPaint);

        return target;
    }

    /**
     * Builds the share image from the background and the two bitmaps in thumbnails. Both entries must
     * be non-null.
     */
    private Bitmap composeShareImage(Bitmap background, Bitmap[] thumbnails, String[] labels) {
        // The result copies the background's size and pixel config, so the thumbnails below are
        // placed in the background's own pixel space.
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        canvas.drawBitmap(background, new Matrix(), null);
        // The thumbnails are sized and placed from the background height: for a 1000 px tall
        // background each thumbnail is 400 px square with its top at y 270, ending at 670.
        int thumbnailSize = (int) (background.getHeight() / 2.5);
        float thumbnailY = (float) (background.getHeight() * 0.27);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(150);

        Bitmap thumbnail = makeCircular(Bitmap.createScaledBitmap(thumbnails[0], thumbnailSize, thumbnailSize, false));
        // The left thumbnail starts at 5% of the width; a 1200 px wide background puts it at x 60.
        float leftX = (float) (background.getWidth() * 0.05);
        // draw the left thumbnail
        canvas.drawBitmap(thumbnail, leftX, thumbnailY, null);

        thumbnail = makeCircular(Bitmap.createScaledBitmap(thumbnails[1], thumbnailSize, thumbnailSize, false));
        // Mirrors the left margin: with width 1200, margin 60 and size 400, rightX is 740, so the
        // right thumbnail ends 60 px from the right edge.
        float rightX = (float) (background.getWidth() - leftX - thumbnailSize);
        canvas.drawBitmap(thumbnail, rightX, thumbnailY, null);

        return result;
    }

    /**
     * Returns two new lists holding the items of first and second whose ids appear in ids, in the
     * order of the input lists. An id listed twice does not duplicate an item, and ids must not be
     * null because contains is called on it. Example: first [a,b], second [c,d], ids [b,c] gives
     * ([b],[c]).
     */
    private Pair<ArrayList<Item>, ArrayList<Item>> filterItemsByIds(List<Item> first, List<Item> second, List<String> ids) {
        Pair<ArrayList<Item>, ArrayList<Item>> result = new Pair<>(new ArrayList<Item>(), new ArrayList<Item>());

        for (Item i : first) {
            if (ids.contains(i.getId()))
                result.first.add(i);
        }
        for (Item i : second) {
            if (ids.contains(i.getId()))
                result.second.add(i);
        }

        return result;
    }

    /**
     * Inflates one side of the header summary and fills up to four circle images. The layout is
     * chosen by item count, together with whether the last message names itemUserId as cash
     * sender, which picks the variant with a money label. Example: two items and a cash sender
     * equal to itemUserId picks the two-item money layout showing "+ 30 €" for a price offer of
     * 30.
     */
    private ViewGroup createItemThumbnails(List<Item> items, ViewGroup target, Message lastMessage, String itemUserId) {
        ViewGroup itemSummary = null;
        switch (items.size()) {
            // No items on this side, as on the active user's side of a buy offer, whose ids are
            // all partner items. The layout then shows the offered price instead of images.
            case 0:
                itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_price_offer, target, false);
                TextView next = (TextView) itemSummary.getChildAt(0);
                // Without a last message the price layout keeps the text it was inflated with.
                if (lastMessage != null) {
                    next.setText(activity.getString(R.string.price_euro, lastMessage.getPriceOffer()));
                }
                break;
            case 1:
                // The money label appears only on the side of the user named as cash sender. A
                // null cash sender or a different user picks the plain layout.
                if (lastMessage != null && lastMessage.getCashSender() != null && lastMessage.getCashSender().equals(itemUserId)) {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_single_match_with_money_no_caption, target, false);
                    next = (TextView) itemSummary.findViewById(R.id.single_match_amount_of_money);
                    next.setText("+ " + lastMessage.getPriceOffer() + " €");
                } else {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_single_match_no_caption, target, false);
                }
                break;
            case 2:
                if (lastMessage != null && lastMessage.getCashSender() != null && lastMessage.getCashSender().equals(itemUserId)) {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_two_with_money, target, false);
                    next = (TextView) itemSummary.findViewById(R.id.multi_match_amount_of_money);
                    next.setText("+ " + lastMessage.getPriceOffer() + " €");
                } else {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_two, target, false);
                }
                break;
            case 3:
                if (lastMessage != null && lastMessage.getCashSender() != null && lastMessage.getCashSender().equals(itemUserId)) {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_three_with_money, target, false);
                    next = (TextView) itemSummary.findViewById(R.id.multi_match_amount_of_money);
                    next.setText("+ " + lastMessage.getPriceOffer() + " €");
                } else {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_three, target, false);
                }
                break;
            case 4:
                if (lastMessage != null && lastMessage.getCashSender() != null && lastMessage.getCashSender().equals(itemUserId)) {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_four_with_money, target, false);
                    next = (TextView) itemSummary.findViewById(R.id.multi_match_amount_of_money);
                    next.setText("+ " + lastMessage.getPriceOffer() + " €");
                } else {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_four, target, false);
                }
                break;
            // Five or more items: the many-item layout shows three images plus a label of the
            // remaining count, so seven items read as three images and "+4". Tapping the label
            // opens the full trade summary.
            default:
                if (lastMessage != null && lastMessage.getCashSender() != null && lastMessage.getCashSender().equals(itemUserId)) {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_many_with_money, target, false);
                    next = (TextView) itemSummary.findViewById(R.id.multi_match_amount_of_money);
                    next.setText("+ " + lastMessage.getPriceOffer() + " €");
                } else {
                    itemSummary = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_multi_match_many, target, false);
                }

                TextView view = (TextView) itemSummary.findViewById(R.id.plus_label);
                view.setText(activity.getString(R.string.plus_n_more, items.size() - 3));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTradeSummary();
                    }
                });
                break;
        }

        // View ids of the up to four circle images, indexed by item position. The case 0 price
        // layout has none of them, and its loop body never runs.
        final int[] images = new int[]{
                R.id.match_circle_imageview_1,
                R.id.match_circle_imageview_2,
                R.id.match_circle_imageview_3,
                R.id.match_circle_imageview_4
        };

        // For four or fewer items every item gets an image. For five or more the loop stops at
        // index 3, so a list of six fills images 0 to 2, matching the three slots of the many-item
        // layout.
        for (int i = 0; i < items.size(); i++) {
            // only up to 4 elements are displayed
            if (items.size() > 4 && i >= 3)
                break;
            Item item = items.get(i);

            // Only the first item of a side not owned by the active user sets the blurred header
            // background, so the header always shows a partner item.
            if (i == 0 && !itemUserId.equals(matchService.getActiveUserId())) {
                loadHeaderBackground(item);
            }

            CircleImageView view = (CircleImageView) itemSummary.findViewById(images[i]);

            loadItemImage(item, view, null);

            // The listener captures the loop's own item, so each circle opens the details of the
            // item it shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatLightCycle.this.openItemDetails(item);
                }
            });
        }

        return itemSummary;
    }

    /**
     * Undoes disableButtons on the UI thread, because it runs from network failure callbacks as
     * well as from click handlers.
     */
    private void resetButtons(final Button submitButton, final ProgressBar submitProgress, final Button extraMoneyButton){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitProgress.setVisibility(View.GONE);
                extraMoneyButton.setEnabled(true);
                submitButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Without a social identity, the stored profilePictureLink map supplies the image URL.
     * Otherwise the string from fetchFacebookPictureUrl is used as the URL. A failure leaves the icon
     * unchanged.
     */
    private void loadPartnerAvatar(User user){
        if(user.get("_socialIdentity") == null){
            if(user.get("profilePictureLink") != null) {
                // The stored value is cast to ArrayMap and read under its "link" key, so a stored
                // value of another type would throw ClassCastException here.
                ArrayMap mappedLink = (ArrayMap) user.get("profilePictureLink");
                loadProfileIcon((String) mappedLink.get("link"));
            }
        }else{
            matchService.fetchFacebookPictureUrl(user, new ApiService.StringFailCallback(){
                @Override
                public void onSuccess(final String pictureUrl){
                    loadProfileIcon(pictureUrl);
                }
                @Override
                public void onFailure(Throwable t){

                }
            });
        }
    }

    /**
     * Chooses the bottom action controls from the match state and the last actionable message. All
     * six controls are hidden first, so each branch reveals only what it needs. The order of
     * checks is: both users accepted, then no message yet, then existing shipments, then no
     * shipment addresses (the offer and shipping-request states), then stored addresses. Requires
     * match and all bound controls to be non-null.
     */
    private void updateActionButtons(final Message lastMessage) {
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        primaryProgress.setVisibility(View.GONE);
        secondaryProgress.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        // Once both users have accepted, offer states no longer matter and only rating, mailing
        // and sharing remain.
        if (bothAccepted) {
            showFinishedTradeButtons(lastMessage);
        } else {
            if (lastMessage != null) {
                // Shipments are keyed by user id. A non-empty map means label creation has begun
                // for at least one side.
                if (match.getShipments() != null && !match.getShipments().isEmpty()) {
                    final Map<String, Shipment> shipments = match.getShipments();
                    final String ownId = matchService.getActiveUserId();

                    // The active user has no shipment yet: offer the trade confirmation plus a
                    // tracking screen fed with both users' shipments, where either entry may be
                    // null.
                    if (shipments.get(ownId) == null) {
                        primaryButton.setText(R.string.match_button_trade);
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmTrade(primaryButton, primaryProgress);
                            }
                        });

                        secondaryButton.setText(R.string.shipment_tracking);
                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Shipment ownShipment = shipments.get(ownId);
                                Shipment otherShipment = shipments.get(partnerId);

                                ShipmentStatusActivity.start(activity, ownShipment, otherShipment);
                            }
                        });
                    } else {
                        // The active user's shipment exists: the button only shows a label text
                        // naming the partner, and its listener is removed so tapping does nothing.
                        primaryButton.setText(activity.getString(R.string.shipment_label_button, partnerName));
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setOnClickListener(null);
                    }
                } else if (match.getShipmentAddresses() == null || match.getShipmentAddresses().isEmpty()) {
                    // No shipping requests yet either, so the buttons follow the state of the last
                    // offer or acceptance.
                    if (match.getShipmentUsers() == null || match.getShipmentUsers().isEmpty()) {
                        if (lastMessage.isAcceptedMessage() == null || !lastMessage.isAcceptedMessage()) {
                            // A price means a buy offer. Its state defaults to 0, so a message
                            // with a null state is treated as an offer just made.
                            if (lastMessage.getPriceOffer() != null) {
                                // States follow the case comments: 0 made, 1 declined, 2 accepted.
                                // Any other value leaves every button hidden. No state counts as
                                // made, as the bubbles and the match list read it.
                                switch (lastMessage.getOfferState() != null ? lastMessage.getOfferState() : 0) {
                                    case 0:     // offer made
                                        // The active user made this buy offer, so the only action
                                        // is withdrawing it.
                                        if (lastMessage.getUserId().equals(matchService.getActiveUserId())) {
                                            secondaryButton.setText(R.string.match_button_cancel_offer);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    cancelOffer(lastMessage, secondaryButton, secondaryProgress);
                                                }
                                            });
                                        } else if (!lastMessage.getUserId().equals(matchService.getActiveUserId())) {
                                            primaryButton.setText(R.string.match_button_accept_offer);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    respondToOffer(lastMessage, 2, primaryButton, primaryProgress);
                                                }
                                            });
                                            primaryButton.setVisibility(View.VISIBLE);

                                            secondaryButton.setText(R.string.match_button_counter_offer);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showBuyOfferDialog();
                                                }
                                            });
                                        }
                                        break;
                                    case 1:     // offer declined
                                        // After a decline, a new offer only makes sense when some
                                        // side has more than one item; with one item on each side
                                        // no button appears, and the partner is left with the
                                        // chat.
                                        if (myItems.size() > 1 || partnerItems.size() > 1) {
                                            primaryButton.setText(R.string.match_button_make_offer);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // A super match lets the user pick between a buy
                                                    // offer and a trade offer; otherwise only the trade
                                                    // dialog opens.
                                                    if (match.isSuperMatch()) {
                                                        showOfferTypeChooser();
                                                    } else {
                                                        showTradeOfferDialog();
                                                    }
                                                }
                                            });
                                        }

                                        break;
                                    case 2:     // offer accepted
                                        // The offer is accepted, but the active user has not
                                        // confirmed the trade yet: offer confirmation or shipping
                                        // by mail. After confirming, a waiting text names the
                                        // partner instead.
                                        if (match.getAcceptedUsers() == null || !match.getAcceptedUsers().contains(matchService.getActiveUserId())) {
                                            primaryButton.setText(R.string.match_button_trade);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmTrade(primaryButton, primaryProgress);
                                                }
                                            });

                                            secondaryButton.setText(R.string.mail_item);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmMailItem();
                                                }
                                            });
                                        }
                                        else {
                                            if (match.getAcceptedUsers().contains(matchService.getActiveUserId())) {
                                                statusText.setText("Warten auf " + partnerName + "'s Antwort");
                                                statusText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        break;
                                }
                            } else if (lastMessage.getItems() != null) {
                                switch (lastMessage.getOfferState() != null ? lastMessage.getOfferState() : 0) {
                                    case 0:     // offer made
                                        // With at most two match items in total, one per side in
                                        // the common case, there is nothing to negotiate, so any
                                        // open trade offer shows only the trade confirmation,
                                        // whoever made it.
                                        if (match.getItems() != null && match.getItems().size() <= 2) {
                                            primaryButton.setText(R.string.match_button_trade);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmTrade(primaryButton, primaryProgress);
                                                }
                                            });
                                        } else if (lastMessage.getUserId().equals(matchService.getActiveUserId())) {
                                            secondaryButton.setText(R.string.match_button_cancel_offer);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    cancelOffer(lastMessage, secondaryButton, secondaryProgress);
                                                }
                                            });
                                        } else if (!lastMessage.getUserId().equals(matchService.getActiveUserId())) {
                                            primaryButton.setText(R.string.match_button_accept_offer);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    respondToOffer(lastMessage, 2, primaryButton, primaryProgress);
                                                }
                                            });

                                            secondaryButton.setText(R.string.match_button_counter_offer);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (match.isSuperMatch()) {
                                                        showOfferTypeChooser();
                                                    } else {
                                                        showTradeOfferDialog();
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    case 1:     // offer declined
                                        if (myItems.size() > 1 || partnerItems.size() > 1) {
                                            primaryButton.setText(R.string.match_button_make_offer);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (match.isSuperMatch()) {
                                                        showOfferTypeChooser();
                                                    } else {
                                                        showTradeOfferDialog();
                                                    }
                                                }
                                            });
                                        }

                                        break;
                                    case 2:     // offer accepted
                                        if (match.getAcceptedUsers() == null || !match.getAcceptedUsers().contains(matchService.getActiveUserId())) {
                                            primaryButton.setText(R.string.match_button_trade);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmTrade(primaryButton, primaryProgress);
                                                }
                                            });

                                            secondaryButton.setText(R.string.mail_item);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmMailItem();
                                                }
                                            });
                                        }
                                        else {
                                            if (match.getAcceptedUsers().contains(matchService.getActiveUserId())) {
                                                statusText.setText("Warten auf " + partnerName + "'s Antwort");
                                                statusText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        break;
                                }
                            }
                        } else {
                            // The last actionable message is an acceptance. If the active user is
                            // already among the accepted users they wait for the partner,
                            // otherwise the partner accepted first and the active user may confirm
                            // or choose mailing.
                            if (match.getAcceptedUsers() != null && match.getAcceptedUsers().contains(matchService.getActiveUserId())) {
                                if (match.getAcceptedUsers().contains(matchService.getActiveUserId())) {
                                    statusText.setText("Warten auf " + partnerName + "'s Antwort");
                                    statusText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                primaryButton.setText(R.string.match_button_trade);
                                primaryButton.setVisibility(View.VISIBLE);
                                primaryButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmTrade(primaryButton, primaryProgress);
                                    }
                                });

                                secondaryButton.setText(R.string.mail_item);
                                secondaryButton.setVisibility(View.VISIBLE);
                                secondaryButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmMailItem();
                                    }
                                });
                            }
                        }
                    } else {
                        // Both users requested shipping, so each must now enter a shipment
                        // address.
                        if (match.getShipmentUsers().size() == 2) {
                            primaryButton.setText(R.string.shipment_address);
                            primaryButton.setVisibility(View.VISIBLE);
                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ShipmentAddressActivity.start(activity, matchId);
                                }
                            });
                        } else {
                            // The ids are compared ignoring case, and a single match is enough to
                            // mark the active user as a requester.
                            boolean contains = false;
                            for (String shipmentUser : match.getShipmentUsers()) {
                                if (shipmentUser.equalsIgnoreCase(matchService.getActiveUserId()))
                                    contains = true;
                            }

                            // The active user asked to ship and waits for the partner; a button
                            // with no listener shows the waiting text. Otherwise the partner
                            // asked, and the active user may accept or reject the request.
                            if (contains) {
                                primaryButton.setText(R.string.mail_waiting);
                                primaryButton.setVisibility(View.VISIBLE);
                                primaryButton.setOnClickListener(null);
                            } else {
                                primaryButton.setText(R.string.shipment_accept);
                                primaryButton.setVisibility(View.VISIBLE);
                                primaryButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        acceptShipment();
                                    }
                                });

                                secondaryButton.setText(R.string.shipment_reject);
                                secondaryButton.setVisibility(View.VISIBLE);
                                secondaryButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        rejectShipment();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Shipment addresses are keyed by user id; their count tells whether both
                    // sides have entered one.
                    Map<String, Address> addresses = match.getShipmentAddresses();
                    final String ownId = matchService.getActiveUserId();
                    final Map<String, Address> finalAddresses = addresses;

                    // With two addresses, the carrier screen gets the active user's address and
                    // the other one. The keys are compared ignoring case, and a missing side falls
                    // back to an empty Address.
                    if (addresses.size() == 2) {
                        primaryButton.setText(R.string.shipment_label);
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Set<String> strings = finalAddresses.keySet();
                                Address ownAddress = new Address();
                                Address otherAddress = new Address();

                                for (String other : strings) {
                                    if (other.equalsIgnoreCase(ownId))
                                        ownAddress = finalAddresses.get(other);
                                    else
                                        otherAddress = finalAddresses.get(other);
                                }

                                ShipmentCarriersActivity.start(activity, ownAddress, otherAddress, matchId);
                            }
                        });
                    } else {
                        // With one stored address, the owner of that address waits for the
                        // partner, and the other user is sent to enter theirs.
                        boolean ownAddressStored = addresses.get(ownId) != null;

                        if (ownAddressStored) {
                            primaryButton.setText(R.string.mail_waiting);
                            primaryButton.setVisibility(View.VISIBLE);
                            primaryButton.setOnClickListener(null);
                        } else {
                            primaryButton.setText(R.string.shipment_address);
                            primaryButton.setVisibility(View.VISIBLE);
                            primaryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ShipmentAddressActivity.start(activity, matchId);
                                }
                            });
                        }
                    }
                }
            } else {
                // No last message means a fresh match. With at most two items a direct trade needs
                // no offer, so only confirmation is shown.
                if (match.getItems() != null && match.getItems().size() <= 2) {
                    primaryButton.setText(R.string.match_button_trade);
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setOnClickListener(v -> confirmTrade(primaryButton, primaryProgress));
                } else {
                    // Items preselected through the intent change the primary label to an offer
                    // based on them and add a direct trade button; in both cases the primary
                    // button opens the offer flow.
                    if (match.getPreSelectedItems() != null) {
                        primaryButton.setText(R.string.match_button_make_offer_with_preselected);

                        secondaryButton.setText(R.string.match_button_trade);
                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setOnClickListener(v -> confirmTrade(secondaryButton, secondaryProgress));
                    } else {
                        primaryButton.setText(R.string.match_button_make_offer);
                    }

                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setOnClickListener(v -> {
                        if (match.isSuperMatch()) {
                            showOfferTypeChooser();
                        } else {
                            showTradeOfferDialog();
                        }
                    });
                }
            }
        }
    }

    /**
     * Hands the offer to deleteMessage without waiting for a result, then updates the screen at
     * once. The selection and the remembered open offer are cleared, the full item lists are
     * shown, and a local bubble is added. updateActionButtons hides the progress bar shown here.
     */
    @SuppressLint("RtlHardcoded")
    private void cancelOffer(final Message offer, final Button secondaryButton, final ProgressBar secondaryProgress) {
        // Swaps the cancel button for its progress bar. That progress bar stays visible until
        // updateActionButtons hides it through refreshOffers below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                secondaryButton.setVisibility(View.GONE);
                secondaryProgress.setVisibility(View.VISIBLE);
            }
        });
        matchService.deleteMessage(offer);

        // Clears the local offer tracking, so polling no longer skips this id and the header falls
        // back to both full item lists.
        selectedItemIds = null;
        openOfferId = null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshOffers(myItems, partnerItems, null);
            }
        });

        // The withdrawal bubble is built locally and does not come from the server, so its text
        // only depends on whether the withdrawn offer carried a price.
        final ViewGroup messageContainer = (ViewGroup) activity.findViewById(R.id.chat_content);

        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        TextView tv = new TextView(activity);
        tv.setLayoutParams(lllp);
        tv.setTextColor(ContextCompat.getColor(activity, (R.color.white)));
        tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);

        if (offer.getPriceOffer() != null) {
            tv.setText("Du hast dein Kaufangebot zurückgezogen.");
        } else {
            tv.setText("Du hast dein Tauschangebot zurückgezogen.");
        }

        tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(25), dpToPx(10));
        tv.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);

        // Gravity is set on the same params object already given to the view, so it still takes
        // effect when the view is added below.
        lllp.gravity = Gravity.RIGHT;

        messageContainer.addView(tv);
        // Posted so the scroll runs after the new bubble has been laid out; scrolling at once
        // would stop short of it.
        messageContainer.post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) messageContainer.getParent()).fullScroll(View.FOCUS_DOWN);
            }
        });

    }

    /**
     * Builds the controls for a trade both users accepted: rating (unless the match is swapped),
     * mailing, and a Facebook share button. Before offering the share, it loads the first
     * thumbnail of each side asynchronously into a two-slot array.
     */
    private void showFinishedTradeButtons(@Nullable final Message lastMessage) {
        if (!isSwapped) {
            primaryButton.setText(R.string.match_button_rate_finished_trade);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRatingDialog(primaryButton, primaryProgress);
                }
            });
        }

        secondaryButton.setText(R.string.mail_item);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMailItem();
            }
        });

        // Arrays give the anonymous callbacks fixed references to fill later. Both slots start
        // null, and the share button checks them before composing the image.
        final String[] labels = new String[2];
        final Bitmap[] thumbnails = new Bitmap[2];

        Pair<ArrayList<Item>, ArrayList<Item>> items;

        // Prefers the items named by the accepted offer. Without an item list, both full item
        // lists are used.
        if (lastMessage != null && lastMessage.getItems() != null) {
            items = filterItemsByIds(myItems, partnerItems, lastMessage.getItems());
        } else {
            items = new Pair<>(new ArrayList<>(myItems), new ArrayList<>(partnerItems));
        }
        // A buy offer lists only the partner's items; then, as after a trade without an offer,
        // all items of both sides are shared.
        if (items.first.isEmpty() || items.second.isEmpty()) {
            items = new Pair<>(new ArrayList<>(myItems), new ArrayList<>(partnerItems));
        }

        // The label is the first item's name plus the count of further items, so three items named
        // starting with "Lamp" read "Lamp +2". An empty side would throw here, so each side must
        // hold at least one item.
        if (items.first.size() > 1) {
            labels[0] = items.first.get(0).getItemName()
                    + " +" + (items.first.size() - 1);
        } else {
            labels[0] = items.first.get(0).getItemName();
        }

        // The thumbnail is read from the first key in the item's thumbnail-link map iteration
        // order, as loadItemImage also does.
        String key = new ArrayList<>(items.first.get(0).getItemThumbnailLink().keySet()).get(0);
        String url = items.first.get(0).getItemThumbnailLink().get(key);

        matchService.fetchItemImage(key, url, false, new ApiService.BitmapCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored on the UI thread, so the share click handler, which also runs
                        // there, sees it once loaded. A failed load leaves the slot null and the
                        // share button shows its still-loading toast.
                        thumbnails[0] = bitmap;
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                showToast("Fehler beim Laden von Artikelbildern!");
            }
        });

        if (items.second.size() > 1) {
            labels[1] = items.second.get(0).getItemName()
                    + " +" + (items.second.size() - 1);
        } else {
            labels[1] = items.second.get(0).getItemName();
        }

        key = new ArrayList<>(items.second.get(0).getItemThumbnailLink().keySet()).get(0);
        url = items.second.get(0).getItemThumbnailLink().get(key);

        matchService.fetchItemImage(key, url, false, new ApiService.BitmapCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnails[1] = bitmap;
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                showToast("Fehler beim Laden von Artikelbildern!");
            }
        });

        // The share button appears only when the Facebook ShareDialog can show photo content on
        // this device.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            facebookButton.setText(R.string.match_button_share_facebook);
            facebookButton.setVisibility(View.VISIBLE);

            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing waits until both asynchronous thumbnail loads have filled their
                    // slots.
                    if (thumbnails[0] != null && thumbnails[1] != null) {
                        // The background is a bitmap drawable resource; the composed image copies
                        // its size.
                        Bitmap background = ((BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.facebook_share)).getBitmap();

                        Bitmap shareContent = composeShareImage(background, thumbnails, labels);

                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(shareContent)
                                .build();

                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .setShareHashtag(new ShareHashtag.Builder()
                                                .setHashtag("#Swapper")
                                                .build()
                                ).build();

                        new ShareDialog(activity).show(content);
                    } else {
                        showToast("Deine Artikelbilder werden noch geladen!");
                    }
                }
            });
        }
    }

    /**
     * Sends the answer to an offer, 2 being acceptance in every call shown. On success the updated
     * message is rendered and the header is rebuilt from the item ids it names; on failure the
     * button returns and a toast explains.
     */
    private void respondToOffer(@NonNull final Message offer, int response, final Button primaryButton, final ProgressBar primaryProgress) {
        primaryButton.setVisibility(View.GONE);
        primaryProgress.setVisibility(View.VISIBLE);

        matchService.updateOfferState(offer, response, new ApiService.MessageResultCallback() {
            @Override
            public void onSuccess(Message result) {
                // Rendering through showMessages also records the message id and restarts the
                // polling timer.
                showMessages(Collections.singletonList(result));

                Pair<ArrayList<Item>, ArrayList<Item>> items = filterItemsByIds(myItems, partnerItems, result.getItems());

                selectedItemIds = result.getItems();

                refreshOffers(items.first, items.second, result);
            }

            @Override
            public void onFailure(Throwable error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        primaryProgress.setVisibility(View.GONE);
                        primaryButton.setVisibility(View.VISIBLE);
                    }
                });
                showToast("Fehler beim Ausführen der Operation!");
            }
        });
    }

    /**
     * Refetches the match after an acceptance so acceptedUsers, and thus bothAccepted, reflect the
     * server, then redraws the header from the full item lists and the given message. The button
     * and progress are only used to recover from failure and are null when a poll triggers the
     * refresh.
     */
    private void loadMatchDetails(final Message lastMessage, @Nullable final Button primaryButton, @Nullable final ProgressBar primaryProgress) {
        matchService.fetchMatch(matchId, new ApiService.MatchCallback() {
            @Override
            public void onSuccess(Match localMatch) {
                match = localMatch;
                // Exactly two accepted users mean the trade is finished and switches
                // updateActionButtons to the finished-trade branch.
                bothAccepted = localMatch.getAcceptedUsers() != null && localMatch.getAcceptedUsers().size() == 2;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOffers(myItems, partnerItems, lastMessage);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (primaryProgress != null) {
                            primaryProgress.setVisibility(View.GONE);
                        }
                        if (primaryButton != null) {
                            primaryButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
                showToast("Fehler beim Laden von Match Details!");
            }
        });
    }

    /**
     * Opens the item details screen for a single item, with a flag asking it to show only the
     * article.
     */
    private void openItemDetails(Item item) {
        Intent intent = new Intent(activity, ItemDetailsActivity.class);
        intent.putExtra(ItemDetailsPresenter.EXTRA_USER_ITEM, item);
        intent.putExtra(ItemDetailsPresenter.EXTRA_ONLY_ARTICLE, true);
        activity.startActivity(intent);
    }

    /**
     * Loads the first thumbnail of an item into a circle view with Glide, centre-cropped. The load
     * is posted to the view so it starts after the view is queued for layout. The listener only
     * hides the optional progress bar, and returning false lets Glide set the image itself.
     */
    private void loadItemImage(Item item, CircleImageView view, @Nullable final ProgressBar progressBar) {
        String itemThumbnailKey = new ArrayList<>(item.getItemThumbnailLink().keySet()).get(0);
        final String itemThumbnailUrl = item.getItemThumbnailLink().get(itemThumbnailKey);

        view.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(activity.getApplicationContext())
                        .load(itemThumbnailUrl)
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFirstResource, boolean isMemoryCache) {
                                if (progressBar != null) progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(view);
            }
        });
    }

    /**
     * Loads a profile picture into the profile menu item's icon as a 100x100 bitmap, rounded into
     * a circle.
     */
    private void loadProfileIcon(final String url) {
        final ActionMenuItemView itemView = (ActionMenuItemView) activity.findViewById(R.id.action_show_profile);

        // The activity is checked before posting and again inside the runnable, because it may
        // start finishing between the two points and Glide must not load for a finishing activity.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        Glide.with(activity)
                                .load(url)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>(100, 100) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        RoundedBitmapDrawable dr =
                                                RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                                        dr.setCircular(true);
                                        itemView.setIcon(dr);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Starts the first data chain of the screen: fetch the match, store the preselected ids on it,
     * fill partnerId if missing, fetch the match items by id, split them by owner, set the title,
     * then load messages. Any failure only shows a toast, which leaves the overlay shown by
     * initialize in place.
     */
    private void loadMatch(final ArrayList<String> preselectedItems) {
        matchService.fetchMatch(matchId, new ApiService.MatchCallback() {
            @Override
            public void onSuccess(Match localMatch) {
                match = localMatch;
                match.setPreSelectedItems(preselectedItems);

                bothAccepted = localMatch.getAcceptedUsers() != null && localMatch.getAcceptedUsers().size() == 2;
                isSwapped = localMatch.isSwapped();

                // Walks all match users and keeps the last one whose id differs from the active
                // user's; in a two-user match that is the partner.
                if (partnerId == null) {
                    for (String user : localMatch.getUsers()) {
                        if (!user.equals(matchService.getActiveUserId())) {
                            partnerId = user;
                        }
                    }
                }

                List<String> itemIds = new ArrayList<>();
                // Match items arrive as raw maps, and only their "_id" values are collected for
                // the full item fetch.
                for (ArrayMap item : localMatch.getItems()) {
                    itemIds.add((String) item.get("_id"));
                }

                matchService.fetchItemsByIds(itemIds.toArray(), new ApiService.ItemsResultCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        showToast("Fehler beim Laden von Match Artikeln!");
                    }

                    @Override
                    public void onSuccess(List<Item> items) {
                        // Splits by owner: items of the active user go to myItems and everything
                        // else to partnerItems.
                        for (Item item : items) {
                            if (matchService.getActiveUserId().equals(item.getUserId())) {
                                myItems.add(item);
                            } else {
                                partnerItems.add(item);
                            }
                        }

                        setActionBarTitle(partnerName);
                        // Messages load only after the item lists are filled, because rendering
                        // the header filters those lists by offer item ids.
                        loadMessages();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                showToast("Fehler beim Laden vom Match!");
            }
        });
    }

    /**
     * Sends a trade offer of the given item ids with an optional cash part. Example: offerMode 2
     * and moneyAmount 40 send 40 with the active user as cash sender; offerMode -1 sends 0 with no
     * cash sender.
     */
    private void sendTradeOffer(List<String> items, final Dialog dialogToKill, final Button submitButton, final ProgressBar submitProgress, final Button extraMoneyButton) {
        String cashUser;
        if (offerMode == -1) {
            cashUser = null;
            moneyAmount = 0;

        } else {
            cashUser = (offerMode == 1) ? partnerId : matchService.getActiveUserId();
        }

        matchService.sendTradeOffer(matchId, items, moneyAmount, cashUser, new ApiService.MatchCreateCallback() {
            @Override
            public void onSuccess(Message result) {
                showMessages(Collections.singletonList(result));

                // Remembering the new offer's id lets polling skip it while it stays open.
                openOfferId = result != null ? result.getId() : null;

                Pair<ArrayList<Item>, ArrayList<Item>> items = filterItemsByIds(myItems, partnerItems, result.getItems());

                selectedItemIds = result.getItems();

                refreshOffers(items.first, items.second, result);

                // The dialog closes only on success. On failure its buttons are re-enabled so the
                // user can resend the same selection.
                dialogToKill.cancel();
                dialogToKill.dismiss();

            }

            @Override
            public void onFailure(Throwable error) {
                resetButtons(submitButton, submitProgress, extraMoneyButton);
                showToast("Beim Senden des Tauschangebots ist ein Fehler aufgetreten!");
            }
        });
    }

    /**
     * Sends a buy offer for partner items at a whole-euro price and, on success, renders it and
     * rebuilds the header from the ids it names. There is no dialog to close, since
     * showBuyOfferDialog dismisses its own dialog right after calling this.
     */
    private void sendBuyOffer(List<String> items, Integer amount) {
        matchService.sendBuyOffer(matchId, items, amount, new ApiService.SwapAcceptCallback() {
            @Override
            public void onSuccess(Message result) {
                showMessages(Collections.singletonList(result));

                openOfferId = result != null ? result.getId() : null;

                Pair<ArrayList<Item>, ArrayList<Item>> items = filterItemsByIds(myItems, partnerItems, result.getItems());

                selectedItemIds = result.getItems();

                refreshOffers(items.first, items.second, result);
            }

            @Override
            public void onFailure(Throwable error) {
                showToast("Beim senden des Kaufangebots ist ein Fehler aufgetreten!");
            }
        });
    }

    /**
     * The article_pictures container holds the active user's summary at index 0, a fixed middle
     * child at index 1 and the partner's summary at index 2. On a refresh it removes index 2
     * before index 0, so the first removal does not shift the second: [own, mid, partner] becomes
     * [mid], and the two additions rebuild [own, mid, partner]. On the first call only the middle
     * child exists, so nothing is removed.
     */
    private void showItemThumbnails(List<Item> myItems, List<Item> partnerItems, @Nullable Message lastMessage) {
        ViewGroup pictures = (ViewGroup) activity.findViewById(R.id.article_pictures);
        if (pictures.getChildCount() > 1) {
            pictures.removeViewAt(2);
            pictures.removeViewAt(0);
        }

        ViewGroup myItemsView = createItemThumbnails(myItems, pictures, lastMessage, matchService.getActiveUserId());
        ViewGroup partnerItemsView = createItemThumbnails(partnerItems, pictures, lastMessage, partnerId);

        pictures.addView(myItemsView, 0);
        pictures.addView(partnerItemsView, 2);
    }

    // this includes cash offers
    private Message findLastActionableOffer(List<Message> messages) {
        Message result = null;

        for (Message message : messages) {
            if ((message.getPriceOffer() != null) || (message.getItems() != null) || message.isAcceptedMessage()) {
                result = message;
            }
        }

        return result;
    }

    // this includes cash offers
    @Nullable
    private Message findLastOffer(@NonNull List<Message> messages) {
        Message result = null;

        for (Message message : messages) {
            if ((message.getPriceOffer() != null) || (message.getItems() != null)) {
                result = message;
            }
        }

        return result;
    }

    @SuppressLint("RtlHardcoded")
    private void addLocationBubble(ViewGroup messageContainer, Message message) {
        // Location bubbles have a fixed 200x140 dp size, unlike the wrap-content text bubbles.
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(dpToPx(200), dpToPx(140));
        lllp.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        ImageView image = new ImageView(activity);
        image.setLayoutParams(lllp);

        // The wider padding sits on the bubble's tail side: 20 dp on the left for incoming bubbles
        // and 20 dp on the right for outgoing ones.
        if (!message.getUserId().equals(matchService.getActiveUserId())) {
            image.setPadding(dpToPx(20), dpToPx(5), dpToPx(5), dpToPx(5));
            image.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
            lllp.gravity = Gravity.LEFT;
        } else {
            image.setPadding(dpToPx(5), dpToPx(5), dpToPx(20), dpToPx(5));
            image.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
            lllp.gravity = Gravity.RIGHT;
        }

        BigDecimal[] location = message.getLocation();
        // The location array must hold at least two entries; its second value is passed first to
        // MapImageLoader.
        MapImageLoader.load(activity, location[1].doubleValue(), location[0].doubleValue(), image);

        messageContainer.addView(image);
    }

    /**
     * Sends the active user's acceptance, then refetches the match through loadMatchDetails so
     * bothAccepted reflects whether the partner had already accepted. On success the progress bar
     * is hidden when refreshOffers rebuilds the buttons.
     */
    private void confirmTrade(final Button primaryButton, final ProgressBar primaryProgress) {
        primaryButton.setVisibility(View.GONE);
        primaryProgress.setVisibility(View.VISIBLE);

        matchService.sendAcceptedMessage(matchId, new ApiService.MessageSingleCallback() {
            @Override
            public void onSuccess(Message result) {
                loadMatchDetails(result, primaryButton, primaryProgress);
            }

            @Override
            public void onFailure(Throwable error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        primaryProgress.setVisibility(View.GONE);
                        primaryButton.setVisibility(View.VISIBLE);
                    }
                });
                showToast("Tausch konnte nicht abgeschlossen werden.");
            }
        });
    }

    /**
     * Counterpart of resetButtons: hides submit, shows its progress and disables the money button
     * so the offer cannot be changed while it is being sent.
     */
    private void disableButtons(final Button submitButton, final ProgressBar submitProgress, final Button extraMoneyButton){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitButton.setVisibility(View.GONE);
                extraMoneyButton.setEnabled(false);
                submitProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows a blurred, centre-cropped item thumbnail as the chat header. The old image is cleared
     * first, so a stale background does not stay while the new one loads; 25 is the blur radius
     * handed to BlurTransformation.
     */
    private void loadHeaderBackground(Item item) {
        final ImageView headerImage = (ImageView) activity.findViewById(R.id.chat_header_background_image);
        headerImage.setImageBitmap(null);

        String itemThumbnailKey = new ArrayList<>(item.getItemThumbnailLink().keySet()).get(0);
        final String itemThumbnailUrl = item.getItemThumbnailLink().get(itemThumbnailKey);

        headerImage.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(activity.getApplicationContext())
                        .load(itemThumbnailUrl)
                        .bitmapTransform(new Transformation[]{
                                new CenterCrop(activity.getApplicationContext()),
                                new BlurTransformation(activity.getApplicationContext(), 25)})
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFirstResource, boolean isMemoryCache) {
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(headerImage);
            }
        });
    }

    /**
     * Renders an acceptance message. Its text names who performed it, and its side and colours
     * follow the author like other bubbles.
     */
    private void addMatchEndedBubble(ViewGroup messageContainer, Message message) {
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        TextView tv = new TextView(activity);
        tv.setLayoutParams(lllp);

        tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);
        if (message.getUserId().equals(matchService.getActiveUserId())) {
            tv.setText("Du hast den Match beendet.");
            tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(25), dpToPx(10));
            tv.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.white));
            lllp.gravity = Gravity.RIGHT;
        } else {
            tv.setText(partnerName + " hat den Match beendet.");
            tv.setPadding(dpToPx(25), dpToPx(10), dpToPx(10), dpToPx(10));
            tv.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.partnerChatTextColor));
            lllp.gravity = Gravity.LEFT;
        }

        messageContainer.addView(tv);
    }

    private void setActionBarTitle(String username) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(username);
    }

    /**
     * Header first, then buttons. Both touch views, so callers either run on the UI thread or post
     * there first.
     */
    private void refreshOffers(final List<Item> myItems, final List<Item> partnerItems, @Nullable final Message lastMessage) {
        showItemThumbnails(myItems, partnerItems, lastMessage);
        updateActionButtons(lastMessage);
    }

    private void sendMessage(String message) {
        // Only an exactly empty string is refused, so text of spaces alone is still sent.
        if (message.equals("")) {
            showToast("Du kannst keine leeren Nachrichten senden!");
        } else {

            matchService.sendMessageText(matchId, message, new ApiService.MessageSendCallback() {
                @Override
                public void onSuccess(Message result) {
                    showMessages(Collections.singletonList(result));
                }

                @Override
                public void onFailure(Throwable error) {
                    showToast("Beim Senden der Nachricht ist ein Fehler aufgetreten!");
                }
            });


        }
    }

    /**
     * Appends a bubble for each message and records its id for polling. The bubble type follows a
     * fixed precedence: text, then price, then items, then location, then acceptance. A message
     * with both text and a price is therefore shown as text, and a message matching none gets no
     * bubble.
     */
    private void showMessages(List<Message> messages) {
        if (messages != null && !messages.isEmpty()) {
            final ViewGroup messageContainer = (ViewGroup) activity.findViewById(R.id.chat_content);

            for (final Message message : messages) {
                latestMessage = message;

                // Own offers that are still open (state 0) are kept out of sentMessageIds, which
                // every poll hands to fetchNewMessages. While such an offer stays open, pollMessages
                // skips it by comparing with openOfferId. Messages with a null state are always
                // recorded.
                if (message.getOfferState() == null || message.getOfferState() != 0
                        || !message.getUserId().equals(matchService.getActiveUserId())) {
                    sentMessageIds.add(message.getId());
                }

                if (message.getMessage() != null) {
                    addTextBubble(messageContainer, message);
                } else if (message.getPriceOffer() != null) {
                    addBuyOfferBubble(messageContainer, message);
                } else if (message.getItems() != null) {
                    addTradeOfferBubble(messageContainer, message);
                } else if (message.getLocation() != null) {
                    addLocationBubble(messageContainer, message);
                } else if (message.isAcceptedMessage()) {
                    addMatchEndedBubble(messageContainer, message);
                }
            }

            messageContainer.post(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) messageContainer.getParent()).fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        // Runs even for an empty or null list. Every call thus cancels the pending poll and starts
        // a new seven-second wait, so only one timer is ever active.
        stopPolling();
        startPolling();
    }

    /**
     * Runs from initialize before loadMatch, so it sees partnerId only as given by the USER_ID
     * extra. The outcome is only logged or passed to loadPartnerAvatar.
     */
    private void loadPartnerUser(){
       matchService.fetchUser(partnerId, new ApiService.UserCallback() {
            @Override
            public void onSuccess(User result) {
                Log.d("CHATPICTURE", "getUser success");
                loadPartnerAvatar(result);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d("CHATPICTURE", "getUser failed " + error.getMessage());
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    private void addTextBubble(ViewGroup messageContainer, Message message) {
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        TextView tv = new TextView(activity);
        tv.setLayoutParams(lllp);

        tv.setText(message.getMessage());

        // Partner messages go on the left with the incoming shape and partner text colour; the
        // active user's messages go on the right in white.
        if (!message.getUserId().equals(matchService.getActiveUserId())) {
            tv.setPadding(dpToPx(25), dpToPx(10), dpToPx(10), dpToPx(10));
            tv.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.partnerChatTextColor));
            lllp.gravity = Gravity.LEFT;
        } else {
            tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(25), dpToPx(10));
            tv.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.white));
            lllp.gravity = Gravity.RIGHT;
        }

        messageContainer.addView(tv);
    }

    /**
     * Describes a trade offer or its answer. The same message is rewritten with a new state when
     * answered, so the author of a message with state 1 or 2 is still the offerer, while the
     * answer came from the other user.
     */
    @SuppressLint("RtlHardcoded")
    private void addTradeOfferBubble(ViewGroup messageContainer, Message message) {
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        TextView tv = new TextView(activity);
        tv.setLayoutParams(lllp);

        tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);

        String text;
        // Answered offer: if the active user made it, the partner answered, so the notice reads as
        // from the partner on the left. Example: own offer with state 1 shows the "other
        // cancelled" text on the left.
        if ((message.getOfferState() != null && message.getOfferState() != 0)) {
            if (message.getUserId().equals(matchService.getActiveUserId())) {
                if (message.getOfferState() == 1) {
                    text = activity.getString(R.string.match_notif_other_cancelled_trade_offer, partnerName);
                } else {
                    text = activity.getString(R.string.match_notif_other_accepted_trade_offer, partnerName);
                }

                tv.setText(text);
                tv.setPadding(dpToPx(25), dpToPx(10), dpToPx(10), dpToPx(10));
                tv.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.partnerChatTextColor));
                lllp.gravity = Gravity.LEFT;
                messageContainer.addView(tv);
                return;
            } else {
                // The partner made the offer and the active user answered, so the notice is
                // outgoing and continues to the right-side styling below.
                if (message.getOfferState() == 1) {
                    text = activity.getString(R.string.match_notif_you_cancelled_trade_offer);
                } else {
                    text = activity.getString(R.string.match_notif_you_accepted_trade_offer);
                }
            }
        } else {
            // Open offer, or null state: the side follows the author, the partner's offer on the
            // left and the active user's own offer on the right.
            if (!message.getUserId().equals(matchService.getActiveUserId())) {
                text = activity.getString(R.string.match_notif_other_made_trade_offer, partnerName);
                // left
                tv.setText(text);
                tv.setPadding(dpToPx(25), dpToPx(10), dpToPx(10), dpToPx(10));
                tv.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.partnerChatTextColor));
                lllp.gravity = Gravity.LEFT;
                messageContainer.addView(tv);
                return;
            } else {
                text = activity.getString(R.string.match_notif_you_made_trade_offer);
            }
        }

        tv.setText(text);
        tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(25), dpToPx(10));
        tv.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.white));

        lllp.gravity = Gravity.RIGHT;
        messageContainer.addView(tv);
    }

    /**
     * Same layout rules as addTradeOfferBubble, with buy-offer texts: an answered own offer shows
     * as the partner's notice on the left, and an open offer sits on its author's side.
     */
    @SuppressLint("RtlHardcoded")
    private void addBuyOfferBubble(ViewGroup messageContainer, Message message) {
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        TextView tv = new TextView(activity);
        tv.setLayoutParams(lllp);

        tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);

        String text;
        if ((message.getOfferState() != null && message.getOfferState() != 0)) {
            if (message.getUserId().equals(matchService.getActiveUserId())) {
                if (message.getOfferState() == 1) {
                    text = activity.getString(R.string.match_notif_other_cancelled_buy_offer, partnerName);
                } else {
                    text = activity.getString(R.string.match_notif_other_accepted_buy_offer, partnerName);
                }

                tv.setText(text);
                tv.setPadding(dpToPx(25), dpToPx(10), dpToPx(10), dpToPx(10));
                tv.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.partnerChatTextColor));
                lllp.gravity = Gravity.LEFT;
                messageContainer.addView(tv);
                return;
            } else {
                if (message.getOfferState() == 1) {
                    text = activity.getString(R.string.match_notif_you_cancelled_buy_offer);
                } else {
                    text = activity.getString(R.string.match_notif_you_accepted_buy_offer);
                }
            }
        } else {
            if (!message.getUserId().equals(matchService.getActiveUserId())) {
                text = activity.getString(R.string.match_notif_other_made_buy_offer, partnerName);

                tv.setText(text);
                tv.setPadding(dpToPx(25), dpToPx(10), dpToPx(10), dpToPx(10));
                tv.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.partnerChatTextColor));
                lllp.gravity = Gravity.LEFT;

                messageContainer.addView(tv);
                return;
            } else {
                text = activity.getString(R.string.match_notif_you_made_buy_offer);
            }
        }

        tv.setText(text);

        tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(25), dpToPx(10));
        tv.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.white));

        lllp.gravity = Gravity.RIGHT;
        messageContainer.addView(tv);
    }

    /**
     * Posts to the UI thread, so network callbacks can call it directly.
     */
    private void showToast(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openDeleteMatch() {
        Intent intent = new Intent(activity, DeleteMatchQueryActivity.class);

        intent.putExtra("MATCH_ID", matchId);
        // Started for a result, with 9954 as the request code and the match id under MATCH_ID.
        activity.startActivityForResult(intent, 9954);
    }

    /**
     * Shows both full item lists, not only the current offer's items, in a dialog. Tapping a row
     * opens that item's details.
     */
    private void showTradeSummary() {

        ViewGroup dialogLayout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_trade_summary_new, null);

        final ListView myItemsView = (ListView) dialogLayout.findViewById(R.id.my_items);
        final MatchOfferAdapter myAdapter = new MatchOfferAdapter(activity, myItems, R.layout.chat_trade_summary_item);
        myItemsView.setAdapter(myAdapter);
        myItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dropping focus first lets the focus listener restore the full header before the
                // details screen opens.
                if (messageInput != null)
                    messageInput.clearFocus();

                Item item = (Item) myAdapter.getItem(position);
                openItemDetails(item);
            }
        });

        final ListView othersItemView = (ListView) dialogLayout.findViewById(R.id.others_items);
        final MatchOfferAdapter othersAdapter = new MatchOfferAdapter(activity, partnerItems, R.layout.chat_trade_summary_item);
        othersItemView.setAdapter(othersAdapter);
        othersItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (messageInput != null)
                    messageInput.clearFocus();

                Item item = (Item) othersAdapter.getItem(position);
                openItemDetails(item);
            }
        });

        // Both lists are given fixed heights by the helper, so they size to their items inside the
        // dialog layout.
        ListViewHelper.setListViewHeightBasedOnItems(myItemsView, myAdapter, 2);
        ListViewHelper.setListViewHeightBasedOnItems(othersItemView, othersAdapter, 2);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogLayout)
                .create();

        dialog.show();
    }

    private void openPartnerProfile() {
        Intent intent = new Intent(activity, AmbassadorAndForeignProfileActivity.class);
        intent.putExtra("foreignProfileUserId", partnerId);
        activity.startActivity(intent);
    }

    /**
     * Sends the last known location as a message. Without a fix it shows a dialog that can open
     * the system location settings instead of waiting for one.
     */
    private void shareLocation() {
        Location userLocation = locationProvider.getLastLocation();

        if (userLocation == null) {
            new AlertDialog.Builder(activity)
                    .setMessage("Es gab Probleme deinen aktuellen Standort zu ermitteln! Bitte vergewissere dich, dass dein GPS aktiviert ist.")
                    .setPositiveButton("Zu den Einstellungen wechseln", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(intent);

                        }
                    }).setNegativeButton("ok", null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return;
        }

        matchService.sendLocationMessage(matchId, userLocation, new ApiService.MessageCallback() {
            @Override
            public void onSuccess(Message result) {
                showMessages(Collections.singletonList(result));
            }

            @Override
            public void onFailure(Throwable error) {
                showToast("Standort konnte nicht gesendet werden!");
            }
        });

    }

    /**
     * Choice between a buy offer (index 0) and a trade offer (index 1); any other index does
     * nothing.
     */
    private void showOfferTypeChooser() {
        CharSequence[] items = new CharSequence[]{"Kaufangebot machen", "Tauschangebot machen"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                switch (index) {
                    case 0:
                        showBuyOfferDialog();
                        break;
                    case 1:
                        showTradeOfferDialog();
                        break;
                }
            }
        }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The dialog's list view is reached after create() so its divider can be styled before
        // showing.
        alertDialog.getListView().setDivider(new ColorDrawable(ContextCompat.getColor(activity.getApplicationContext(), R.color.lightgrey)));
        alertDialog.getListView().setDividerHeight(2);
        alertDialog.show();
    }

    /**
     * Full-screen dialog for the cash part of a trade offer. It opens with 25 € in request mode
     * (1); the two toggles switch between mode 1, cash from the partner, and mode 2, cash from the
     * active user. Submitting writes the choice into the parent trade dialog's amount row.
     */
    private void showMoneyDialog(final Button extraMoneyButton, final Dialog dialog) {
        final Dialog dialogMoney = new Dialog(activity, R.style.AppTheme);
        dialogMoney.setContentView(R.layout.dialog_money_cashlink_offer);

        ((BlurView) dialogMoney.findViewById(R.id.blurViewMoney)).setupWith(contentRoot).blurAlgorithm(new RenderScriptBlur(activity)).blurRadius(10.0F);


        final TextView offerMoney = (TextView) dialogMoney.findViewById(R.id.offer_money);
        final TextView requestMoney = (TextView) dialogMoney.findViewById(R.id.request_money);
        Button cancel = (Button) dialogMoney.findViewById(R.id.money_offer_cancel);
        final TextView moneyText = (TextView) dialogMoney.findViewById(R.id.moneyText);
        SeekBar mSeekBar = (SeekBar) dialogMoney.findViewById(R.id.moneySeekBar);
        // Reset on every opening, so values left by an earlier dialog are overwritten; this only
        // stays in line with the seek bar if its initial progress is 25 too.
        moneyAmount = 25;
        offerMode = 1;

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar progress is used as the euro amount unchanged, so progress 40 sends
                // 40 €.
                moneyAmount = progress;
                moneyText.setText(progress + " €");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        requestMoney.setBackgroundResource(R.drawable.dialog_money_btn_border_left_filled);
        requestMoney.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

        requestMoney.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offerMode = 1;
                        requestMoney.setBackgroundResource(R.drawable.dialog_money_btn_border_left_filled);
                        offerMoney.setBackgroundResource(R.drawable.dialog_money_btn_border_right);
                        requestMoney.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        offerMoney.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    }
                });


            }
        });

        offerMoney.setBackgroundResource(R.drawable.dialog_money_btn_border_right);
        offerMoney.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

        offerMoney.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offerMode = 2;
                        offerMoney.setBackgroundResource(R.drawable.dialog_money_btn_border_right_filled);
                        requestMoney.setBackgroundResource(R.drawable.dialog_money_btn_border_left);
                        offerMoney.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        requestMoney.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    }
                });


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling clears the cash part completely, and the trade offer is then sent
                // without cash.
                offerMode = -1;
                moneyAmount = 0;
                dialogMoney.cancel();
                dialogMoney.dismiss();
            }
        });


        Button submitMoney = (Button) dialogMoney.findViewById(R.id.trade_extra_money_submit);
        submitMoney.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final LinearLayout amount_layout = (LinearLayout) dialog.findViewById(R.id.amount_of_money_layout);
                final TextView user_amount = (TextView) dialog.findViewById(R.id.amount_of_money_user);
                final TextView partner_amount = (TextView) dialog.findViewById(R.id.amount_of_money_partner);
                final ImageButton delete_user_amount = (ImageButton) dialog.findViewById(R.id.delete_amount_of_money_user);
                final ImageButton delete_partner_amount = (ImageButton) dialog.findViewById(R.id.delete_amount_of_money_partner);
                // Shared listener for both delete buttons of the amount row: it hides the row,
                // brings back the money button and resets to no cash.
                final View.OnClickListener deleteMoney = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        amount_layout.setVisibility(View.GONE);
                        extraMoneyButton.setVisibility(View.VISIBLE);
                        moneyAmount = 0;
                        offerMode = -1;
                    }
                };

                // A zero amount is treated as no cash, whatever toggle was chosen.
                if (moneyAmount == 0) {
                    offerMode = -1;
                }

                // Mode 1 shows the amount on the partner's side and mode 2 on the active user's
                // side; mode 2 with 40 fills the user amount with "40 €" and hides the partner's
                // amount row entries.
                if (offerMode == 1) {
                    extraMoneyButton.setVisibility(View.GONE);
                    amount_layout.setVisibility(View.VISIBLE);
                    user_amount.setVisibility(View.GONE);
                    delete_user_amount.setVisibility(View.GONE);
                    partner_amount.setVisibility(View.VISIBLE);
                    delete_partner_amount.setVisibility(View.VISIBLE);

                    delete_partner_amount.setOnClickListener(deleteMoney);

                    partner_amount.setText(moneyAmount + " €");

                } else if (offerMode == 2) {
                    extraMoneyButton.setVisibility(View.GONE);
                    amount_layout.setVisibility(View.VISIBLE);
                    partner_amount.setVisibility(View.GONE);

                    delete_partner_amount.setVisibility(View.GONE);

                    user_amount.setVisibility(View.VISIBLE);
                    delete_user_amount.setVisibility(View.VISIBLE);
                    delete_user_amount.setOnClickListener(deleteMoney);

                    user_amount.setText(moneyAmount + " €");
                } else {
                    extraMoneyButton.setVisibility(View.VISIBLE);
                    amount_layout.setVisibility(View.GONE);

                }
                dialogMoney.cancel();
                dialogMoney.dismiss();

            }
        });

        dialogMoney.show();
    }

    /**
     * Opens the rating dialog and hides the button at once. On success the button stays hidden and
     * only the progress is removed; on failure the button returns.
     */
    private void showRatingDialog(final Button primaryButton, final ProgressBar primaryProgress) {
        primaryButton.setVisibility(View.GONE);
        primaryProgress.setVisibility(View.VISIBLE);

        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_rating_new, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogLayout).create();

        Button submit = (Button) dialogLayout.findViewById(R.id.rating_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Float stars = ((RatingBar) dialogLayout.findViewById(R.id.rating_bar)).getRating();

                // Stars are rounded to a whole score, half stars upward: 3.5 becomes 4 and 2.0
                // stays 2.
                Integer starScore = Math.round(stars);

                String message = ((EditText) dialogLayout.findViewById(R.id.rating_message)).getText().toString();

                matchService.createRating(matchId, starScore, matchService.getDisplayName(), message, partnerId,
                        new ApiService.RatingCallback() {
                            @Override
                            public void onSuccess(Rating result) {
                                primaryProgress.setVisibility(View.GONE);
                                showToast("Danke, dass du " + partnerName + " bewertet hast!");
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                primaryProgress.setVisibility(View.GONE);
                                primaryButton.setVisibility(View.VISIBLE);
                                showToast("Fehler beim Erstellen der Bewertung!");
                            }
                        });

                // The dialog closes as soon as the rating is sent, before the server answers.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a full-screen trade-offer dialog. Each item gets a selectable circle whose child 0 is
     * the image and child 1 a selection marker toggled by tapping. On submit, child positions map
     * back to list positions in myItems and partnerItems, so the wrappers must hold exactly one
     * child per item in list order.
     */
    private void showTradeOfferDialog() {
        // Each new offer starts without extra cash; showMoneyDialog sets it for this offer.
        offerMode = -1;
        final Dialog dialog = new Dialog(activity, R.style.AppTheme);

        dialog.setContentView(R.layout.dialog_trade_offer);

        ViewGroup myItemsWrapper = (ViewGroup) dialog.findViewById(R.id.my_items);
        for (final Item item : myItems) {
            activity.getLayoutInflater().inflate(R.layout.selectable_circle_image, myItemsWrapper);
            final ViewGroup child = (ViewGroup) myItemsWrapper.getChildAt(myItemsWrapper.getChildCount() - 1);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (child.getChildAt(1).getVisibility() == View.GONE) {
                        child.getChildAt(1).setVisibility(View.VISIBLE);
                    } else {
                        child.getChildAt(1).setVisibility(View.GONE);
                    }
                }
            });

            loadItemImage(item, (CircleImageView) child.getChildAt(0), null);
        }

        final ViewGroup partnerItemsWrapper = (ViewGroup) dialog.findViewById(R.id.others_items);
        for (final Item item : partnerItems) {
            activity.getLayoutInflater().inflate(R.layout.selectable_circle_image, partnerItemsWrapper);
            final ViewGroup child = (ViewGroup) partnerItemsWrapper.getChildAt(partnerItemsWrapper.getChildCount() - 1);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (child.getChildAt(1).getVisibility() == View.GONE) {
                        child.getChildAt(1).setVisibility(View.VISIBLE);
                    } else {
                        child.getChildAt(1).setVisibility(View.GONE);
                    }
                }
            });

            loadItemImage(item, (CircleImageView) child.getChildAt(0), null);
        }

        Button cancel = (Button) dialog.findViewById(R.id.trade_offer_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        final Button submit = (Button) dialog.findViewById(R.id.trade_offer_submit);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.trade_offer_submit_progress);
        Button extraMoney = (Button) dialog.findViewById(R.id.trade_offer_extra_money);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Controls are disabled before validation, so every path below must either reset
                // them or send the offer.
                disableButtons(submit, progressBar, extraMoney);

                List<String> selectedItems = new ArrayList<>();
                int mySelectedItems = 0;

                for (int i = 0; i < myItemsWrapper.getChildCount(); i++) {
                    int visibility = ((ViewGroup) ((ViewGroup) myItemsWrapper.getChildAt(i)).getChildAt(1)).getVisibility();

                    if (visibility == View.VISIBLE) {
                        selectedItems.add(myItems.get(i).getId());
                        mySelectedItems++;
                    }
                }

                for (int i = 0; i < partnerItemsWrapper.getChildCount(); i++) {
                    int visibility = ((ViewGroup) ((ViewGroup) partnerItemsWrapper.getChildAt(i)).getChildAt(1)).getVisibility();

                    if (visibility == View.VISIBLE) {
                        selectedItems.add(partnerItems.get(i).getId());
                    }
                }

                // make sure the user selected an item
                if (mySelectedItems < 1 || mySelectedItems == selectedItems.size()) {
                    resetButtons(submit, progressBar, extraMoney);
                    showToast("Du musst mindestens einen Artikel von beiden Nutzern wählen!");
                } else {
                    sendTradeOffer(selectedItems, dialog, submit, progressBar, extraMoney);
                }
            }
        });


        extraMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoneyDialog(extraMoney, dialog);
            }
        });

        ((BlurView) dialog.findViewById(R.id.blurView)).setupWith(contentRoot).blurAlgorithm(new RenderScriptBlur(activity)).blurRadius(10.0F);
        dialog.show();
    }

    /**
     * Buy-offer dialog listing only partner items. Submit requires at least one selected item and
     * a price, which is parsed as whole euros with Integer.parseInt, then closes the dialog
     * without waiting for the server.
     */
    private void showBuyOfferDialog() {
        View viewInflated = activity.getLayoutInflater().inflate(R.layout.dialog_buy_offer, null);

        ViewGroup buyDialogWrapper = (ViewGroup) viewInflated.findViewById(R.id.buy_offer_img);
        for (final Item item : partnerItems) {
            activity.getLayoutInflater().inflate(R.layout.selectable_circle_image, buyDialogWrapper);
            final ViewGroup child = (ViewGroup) buyDialogWrapper.getChildAt(buyDialogWrapper.getChildCount() - 1);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (child.getChildAt(1).getVisibility() == View.GONE) {
                        child.getChildAt(1).setVisibility(View.VISIBLE);
                    } else {
                        child.getChildAt(1).setVisibility(View.GONE);
                    }
                }
            });

            loadItemImage(item, (CircleImageView) child.getChildAt(0), null);
        }

        final AlertDialog offerDialog = new AlertDialog.Builder(activity).setView(viewInflated).create();

        Button cancel = (Button) viewInflated.findViewById(R.id.buy_offer_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offerDialog.cancel();
            }
        });

        Button submit = (Button) viewInflated.findViewById(R.id.buy_offer_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> selectedItems = new ArrayList<>();

                // As in the trade dialog, child index i of the wrapper stands for partnerItems
                // index i.
                for (int i = 0; i < buyDialogWrapper.getChildCount(); i++) {
                    int visibility = ((ViewGroup) ((ViewGroup) buyDialogWrapper.getChildAt(i)).getChildAt(1)).getVisibility();
                    if (visibility == View.VISIBLE) {
                        selectedItems.add(partnerItems.get(i).getId());
                    }
                }

                if (selectedItems.isEmpty()) {
                    showToast("Du musst mindestens einen Artikel wählen!");
                } else {
                    EditText priceText = (EditText) viewInflated.findViewById(R.id.buy_offer_price);
                    if (priceText.getText().toString().equals("")) {
                        showToast("Du musst einen Preis eingeben!");
                    } else {
                        int price = Integer.parseInt(priceText.getText().toString());
                        sendBuyOffer(selectedItems, price);
                        offerDialog.dismiss();
                    }
                }

            }
        });

        offerDialog.show();
    }

    /**
     * Loads the full message history, renders it, then picks the message that drives the header
     * and buttons, and finally removes the overlay shown in initialize. Failure only logs and
     * toasts, and the overlay stays.
     */
    private void loadMessages() {
        matchService.fetchMessages(matchId, new ApiService.MessagesCallback() {
            @Override
            public void onFailure(Throwable error) {
                Log.d("ChatCycle", "Error loading messages: " + error.getMessage());
                showToast("Fehler beim Laden von Nachrichten.");
            }

            @Override
            public void onSuccess(final List<Message> messages) {
                Log.d("ChatCycle", "finishedMessages");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(messages);
                        Message lastOffer = findLastActionableOffer(messages);

                        // an open offer is remembered so polling does not react to it again
                        if (lastOffer != null && lastOffer.getOfferState() != null && lastOffer.getOfferState() == 0) {
                            openOfferId = lastOffer.getId();
                        }

                        // An offer with state 0 or 2 drives the header with its own items. A
                        // declined offer (1) or a message without a state falls through to the
                        // branches below.
                        if (lastOffer != null && lastOffer.getOfferState() != null && lastOffer.getOfferState() != 1) {
                            Pair<ArrayList<Item>, ArrayList<Item>> items = filterItemsByIds(myItems, partnerItems, lastOffer.getItems());
                            selectedItemIds = lastOffer.getItems();
                            refreshOffers(items.first, items.second, lastOffer);
                        } else if (lastOffer != null && lastOffer.isAcceptedMessage() != null && lastOffer.isAcceptedMessage()) {
                            Message offer = findLastOffer(messages);
                            // A direct trade has no offer: the whole lists were traded.
                            Pair<ArrayList<Item>, ArrayList<Item>> items = offer == null ? new Pair<>(new ArrayList<>(myItems), new ArrayList<>(partnerItems)) : filterItemsByIds(myItems, partnerItems, offer.getItems());
                            selectedItemIds = offer == null ? null : offer.getItems();
                            refreshOffers(items.first, items.second, lastOffer);
                        } else if (match.getPreSelectedItems() != null) {
                            selectedItemIds = null;
                            Pair<ArrayList<Item>, ArrayList<Item>> items = filterItemsByIds(myItems, partnerItems, match.getPreSelectedItems());
                            refreshOffers(items.first, items.second, null);
                        } else {
                            selectedItemIds = null;
                            refreshOffers(myItems, partnerItems, null);
                        }

                        hideOverlay();
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation before requesting shipping by mail.
     */
    private void confirmMailItem() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mail_dialog_title)
                .setMessage(activity.getString(R.string.mail_dialog_message, partnerName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitMailConfirmation();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Public accessor for the last rendered message of any type, not only offers.
     */
    public Message getLastMessage() {
        return latestMessage;
    }

    /**
     * Requests shipping by mail under the overlay. On success the active user's id is added to a
     * copy of shipmentUsers locally, without refetching the match, and the buttons are rebuilt. On
     * failure a dialog can resend with the same callback, so retries end in the same handling.
     */
    private void submitMailConfirmation() {
        showOverlay();

        matchService.sendShipmentRequest(true, matchId, new ApiService.ToggleCallback() {
            @Override
            public void onSuccess() {
                hideOverlay();

                List<String> shipmentUsers;

                if (match.getShipmentUsers() != null) {
                    shipmentUsers = new ArrayList<>(match.getShipmentUsers());
                } else {
                    shipmentUsers = new ArrayList<>();
                }

                shipmentUsers.add(matchService.getActiveUserId());
                match.setShipmentUsers(shipmentUsers);

                refreshOffers(myItems, partnerItems, latestMessage);
            }

            @Override
            public void onFailure() {
                hideOverlay();

                final ApiService.ToggleCallback callback = this;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.mail_problem_title)
                        .setMessage(R.string.mail_problem_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showOverlay();
                                matchService.sendShipmentRequest(true, matchId, callback);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * Accepts the partner's shipping request under the overlay. On success the active user's id is
     * added to the match's shipmentUsers list in place; once it holds two ids, updateActionButtons
     * moves on to asking for addresses.
     */
    private void acceptShipment() {
        showOverlay();

        final ApiService.ToggleCallback callback = new ApiService.ToggleCallback() {
            @Override
            public void onSuccess() {
                hideOverlay();

                match.getShipmentUsers().add(matchService.getActiveUserId());

                refreshOffers(myItems, partnerItems, latestMessage);
            }

            @Override
            public void onFailure() {
                hideOverlay();

                final ApiService.ToggleCallback retry = this;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.mail_problem_title)
                        .setMessage(R.string.mail_problem_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showOverlay();
                                matchService.sendShipmentRequest(true, matchId, retry);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        };

        matchService.sendShipmentRequest(true, matchId, callback);
    }

    /**
     * Rejects the partner's shipping request by sending false. On success the local shipmentUsers
     * are emptied, which sends updateActionButtons back to the offer-based branches.
     */
    private void rejectShipment() {
        showOverlay();

        final ApiService.ToggleCallback callback = new ApiService.ToggleCallback() {
            @Override
            public void onSuccess() {
                hideOverlay();

                match.setShipmentUsers(Collections.<String>emptyList());

                refreshOffers(myItems, partnerItems, latestMessage);
            }

            @Override
            public void onFailure() {
                hideOverlay();

                final ApiService.ToggleCallback retry = this;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.mail_problem_title)
                        .setMessage(R.string.mail_problem_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showOverlay();
                                matchService.sendShipmentRequest(false, matchId, retry);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        };

        matchService.sendShipmentRequest(false, matchId, callback);
    }

    /**
     * A seven-second countdown whose ticks are ignored: one poll runs when it finishes. Polling
     * repeats because each poll result or failure starts a new timer through showMessages or
     * directly, giving a chain rather than a fixed interval.
     */
    private void startPolling() {
        pollTimer = new CountDownTimer(7000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                pollMessages();
            }
        };

        pollTimer.start();
    }

    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    /**
     * Asks fetchNewMessages for updates, passing the ids recorded so far. An empty or null answer only
     * restarts the timer. Anything else is rendered and rebuilds the header and buttons.
     */
    private void pollMessages() {
        // Passes the ids already shown, so only unseen messages and open own offers come back.
        matchService.fetchNewMessages(matchId, sentMessageIds, new ApiService.MessagesCallback() {
            @Override
            public void onFailure(Throwable error) {
                Log.d("ChatCycle", "Error loading messages: " + error.getMessage());
                showToast("Fehler beim Laden von Nachrichten.");
                // A failed poll still schedules the next one.
                activity.runOnUiThread(() -> {
                    stopPolling();
                    startPolling();
                });
            }

            @Override
            public void onSuccess(final List<Message> messages) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messages == null || messages.isEmpty()) {
                            // there was no difference
                            stopPolling();
                            startPolling();
                        } else {
                            Message lastOffer = findLastActionableOffer(messages);
                            // In two cases that message is not rendered again, only the rest of
                            // the batch (such as the partner's texts), and showMessages restarts
                            // the timer. Either the newest actionable message is the own user's
                            // accepted message, or it is the open offer already remembered in
                            // openOfferId.
                            if ((lastOffer != null && lastOffer.isAcceptedMessage() != null
                                    && lastOffer.isAcceptedMessage() && lastOffer.getUserId().equals(matchService.getActiveUserId())) ||
                                    (lastOffer != null && lastOffer.getId().equals(openOfferId)
                                            && lastOffer.getOfferState() != null && lastOffer.getOfferState() == 0)) {
                                // The skipped message is removed from a copy of the batch, and the
                                // remaining messages are still rendered and recorded.
                                List<Message> others = new ArrayList<>(messages);
                                others.remove(lastOffer);
                                showMessages(others);
                            } else {
                                showMessages(messages);
                                if (lastOffer != null) {
                                    if (lastOffer.isAcceptedMessage() != null && lastOffer.isAcceptedMessage()) {
                                        // A new acceptance from the partner requires a fresh match
                                        // fetch to learn whether both users have now accepted.
                                        loadMatchDetails(lastOffer, null, null);
                                    } else {
                                        Pair<ArrayList<Item>, ArrayList<Item>> items = filterItemsByIds(myItems, partnerItems, lastOffer.getItems());
                                        selectedItemIds = lastOffer.getItems();
                                        refreshOffers(items.first, items.second, lastOffer);
                                    }
                                } else {
                                    // The batch held no actionable message, so the header falls
                                    // back to both full item lists.
                                    selectedItemIds = null;
                                    refreshOffers(myItems, partnerItems, null);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Appends the progress overlay as the last child of contentRoot. hideOverlay removes child
     * index 2, so each show must be paired with one hide, and the root must hold two other
     * children when the overlay is shown.
     */
    private void showOverlay() {
        activity.runOnUiThread(() -> activity.getLayoutInflater().inflate(R.layout.overlay_progress_indicator_white_bg, contentRoot));
    }

    private void hideOverlay() {
        activity.runOnUiThread(() -> contentRoot.removeViewAt(2));
    }

    /**
     * Public so the host can restart location updates; onStart calls it as well.
     */
    public void startLocationUpdates(ChatActivity activity) {
        locationProvider.startUpdates(activity, null);
    }

    @Override
    public void onCreate(Object activity, Bundle savedInstanceState) {
        initialize((ChatActivity) activity, savedInstanceState);
    }

    /**
     * Reads the launch extras, which must be present since getExtras is dereferenced at once. It
     * then shows the overlay, requests the partner's avatar, binds the controls and listeners, and
     * starts loadMatch last, so every control is bound before a fetch result can reach
     * updateActionButtons.
     */
    public void initialize(final ChatActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        contentRoot = (ViewGroup) activity.findViewById(R.id.activity_chat);

        Bundle extras = activity.getIntent().getExtras();
        matchId = extras.getString("MATCH_ID");
        ArrayList<String> preselectedItems = extras.getStringArrayList("preselectedItems");
        partnerName = extras.getString("USERNAME", null);
        partnerId = extras.getString("USER_ID", null);

        // Keeps the soft keyboard hidden when the screen opens; it only appears once the message
        // field gains focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        showOverlay();
        loadPartnerUser();

        primaryButton = (Button) activity.findViewById(R.id.button_one);
        secondaryButton = (Button) activity.findViewById(R.id.button_two);
        facebookButton = (Button) activity.findViewById(R.id.share_on_facebook);
        statusText = (TextView) activity.findViewById(R.id.chat_trade_text_state);
        primaryProgress = (ProgressBar) activity.findViewById(R.id.button_one_progressbar);
        secondaryProgress = (ProgressBar) activity.findViewById(R.id.button_two_progressbar);
        final ScrollView contentScroll = (ScrollView) activity.findViewById(R.id.chat_content_scroll);
        final FrameLayout header = (FrameLayout) activity.findViewById(R.id.chat_header);
        messageInput = (CustomEditText) activity.findViewById(R.id.chat_message);

        final ImageView headerImage = (ImageView) activity.findViewById(R.id.chat_header_background_image);
        // While typing, the header shrinks to 56 dp and the chat scrolls to the end after 500 ms,
        // giving the keyboard time to resize the window. Losing focus restores the header to wrap
        // content.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
                            layoutParams.height = dpToPx(56);
                            header.setLayoutParams(layoutParams);
                        }
                    });
                    contentScroll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 500);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            header.setLayoutParams(layoutParams);
                        }
                    });
                }
            }
        });

        FloatingActionButton sendButton = (FloatingActionButton) activity.findViewById(R.id.chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared right after the send call, whether or not the send
                // succeeds.
                sendMessage(messageInput.getText().toString());
                messageInput.setText("");
            }
        });

        ImageView locationButton = (ImageView) activity.findViewById(R.id.chat_offers);

        // The view with id chat_offers acts as the share-location button.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLocation();
            }
        });

        loadMatch(preselectedItems);
    }

    @Override
    public boolean onOptionsItemSelected(Object activity, MenuItem item) {
        return handleMenuItem((ChatActivity) activity, item);
    }

    /**
     * Handles the profile, trade summary and delete actions and passes any other item to the base
     * class. Focus is dropped before leaving the screen so the header is restored.
     */
    public boolean handleMenuItem(ChatActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_profile:
                if (messageInput != null)
                    messageInput.clearFocus();

                openPartnerProfile();
                return true;
            case R.id.action_show_offer:
                showTradeSummary();
                return true;
            case R.id.action_delete_match:
                if (messageInput != null)
                    messageInput.clearFocus();

                openDeleteMatch();
                return true;
            default:
                return super.onOptionsItemSelected(activity, item);
        }
    }


    /**
     * Stops both polling and location updates whenever the activity stops.
     */
    @Override
    public void onStop(Object activity) {
        stopLocationUpdates((ChatActivity) activity);
    }

    /**
     * Cancels the poll timer but keeps its reference, which lets onStart see that polling had
     * begun.
     */
    public void stopLocationUpdates(ChatActivity activity) {
        stopPolling();
        locationProvider.stopUpdates();
    }

    @Override
    public void onStart(Object activity) {
        // Location updates restart here, and polling once the messages have loaded (the first
        // showMessages call starts it).
        startLocationUpdates((ChatActivity) activity);
        // Restarts polling only if a timer was created earlier. Before the first showMessages call
        // there is nothing to restart, and that call will start the timer itself.
        if (pollTimer != null) {
            stopPolling();
            startPolling();
        }
    }
}
