/*
 * Drives a screen with three lists (matches, offers and liked items) from network data, bus events
 * and a polling loop. onViewCreated must run first. It binds the progress bars and placeholders,
 * then gives test users a registration link and loadItems, and gives other users loadHomeData plus
 * an upload prompt when they own no items. After a first load succeeds, refreshData polls
 * fetchNewDeals every 7 seconds with seenIds and lastUpdateTime, and onMessageEvent applies bus
 * events between polls; both insert changed entries at the head of the matches, offers or liked
 * lists and then notify the adapter. An adapter field is null while its section shows its
 * placeholder, and later code uses that to decide between updating a list and building it.
 */
package com.dravelor.ui.view.lightcycle.matchlist;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.Message;
import com.dravelor.ui.base.ItemDetailsPresenter;
import com.dravelor.ui.view.activity.ChatActivity;
import com.dravelor.ui.view.activity.IntroductionActivity;
import com.dravelor.ui.view.activity.ItemDetailsActivity;
import com.dravelor.ui.view.activity.NewItemActivity;
import com.dravelor.ui.view.adapter.MatchAdapter;
import com.dravelor.ui.view.adapter.MatchItem;
import com.dravelor.ui.view.adapter.MatchNotificationAdapter;
import com.dravelor.ui.view.adapter.MatchOfferAdapter;
import com.dravelor.ui.view.fragment.MatchListFragment;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;
import com.dravelor.utils.listview.ListViewHelper;
import com.dravelor.utils.prefs.TestUserPrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MatchListPresenter {

    /**
     * Host activity taken from the fragment in onViewCreated. Every toast, string lookup, intent
     * and drawable lookup goes through it, so nothing here works before that call.
     */
    private Activity activity;
    /**
     * Backing list passed to MatchAdapter by showMatches. refreshData and onMessageEvent insert
     * new or moved matches at index 0 of this list before notifying the adapter.
     */
    private List<MatchItem> matches;
    private ListView matchList;
    /**
     * Null while the matches section shows its placeholder. removeDeletedMatch resets it to null
     * when the last row goes, and a null value makes later inserts call showMatches instead of
     * updating in place.
     */
    private MatchAdapter matchAdapter;
    private ListView likedList;
    private MatchOfferAdapter likedAdapter;
    private ListView offerList;
    /**
     * Follows the same null rule as matchAdapter, for the offers section.
     */
    private MatchNotificationAdapter offerAdapter;
    /**
     * Root of the fragment layout. All view lookups in this class search under it, so
     * onViewCreated must set it before any other method runs.
     */
    private ViewGroup rootView = null;

    /**
     * The single pending refresh. startRefreshTimer cancels it before replacing it, so at most one
     * countdown held in this field is live at a time.
     */
    private CountDownTimer refreshTimer;
    /**
     * Set only by the success callbacks of loadItems and loadHomeData. Until then refreshData
     * skips the network request but still re-arms the timer.
     */
    private boolean initialized;
    /**
     * Ids of every match and offer parsed or inserted, sent with each poll. Entries are appended
     * with no duplicate check, and parseMatches adds an id even when it then drops the match for
     * having fewer than two items.
     */
    private List<String> seenIds = new ArrayList<>();
    private List<MatchItem> offers;
    /**
     * Newest "lmt" string seen so far, kept exactly as received so it can be sent back to
     * fetchNewDeals. It is null until the first match or message is parsed.
     */
    private String lastUpdateTime;
    /**
     * Parsed form of lastUpdateTime, used only for comparing timestamps; the two fields are always
     * assigned together.
     */
    private Date lastUpdateDate;
    /**
     * The trailing Z is a quoted literal and no time zone is set, so timestamps are read in the
     * device's default zone. Comparisons stay consistent because every value goes through this
     * same format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Paging offsets for the three load-more buttons. They start at 3, the list size at which load
     * more appears, and each non-empty page of 5 adds 5, so pages are requested from offsets 3, 8,
     * 13 and so on. An empty page hides the button instead of advancing.
     */
    private int matchOffset = 3;
    private int offerOffset = 3;
    private int likedOffset = 3;

    /**
     * Backing list for MatchOfferAdapter. LIKED_ITEM events insert at its head, and the test-user
     * load more sends the ids it holds to fetchOfflineFavorites.
     */
    private List<Item> likedItems;
    private ProgressBar offersProgress;
    private ProgressBar likedProgress;
    private ProgressBar matchesProgress;
    /**
     * Placeholders shown when a section is empty. showLinkPrompt rewrites the TextView children of
     * the offers and matches placeholders.
     */
    private LinearLayout noLikedInfo;
    private LinearLayout noOffersInfo;
    private LinearLayout noMatchesInfo;
    /**
     * API client from the singleton getter, shared by every request this presenter makes.
     */
    private ApiService apiClient = KinveyService.getInstance();


    /**
     * Turns raw match maps into list rows. Each map's _id goes into seenIds and its lmt into the
     * last-update tracking whether or not the row is kept, so a match dropped for having fewer
     * than two items still counts as seen. Example: three maps where one has a single item give
     * two rows and three new seenIds entries.
     */
    private List<MatchItem> parseMatches(List<ArrayMap> payload) {
        List<MatchItem> matchItems = new ArrayList<>();

        for (ArrayMap rawMatch : payload) {
            Log.d("MatchListCycle", "RawMatch: " + rawMatch);
            String matchId = (String) rawMatch.get("_id");
            seenIds.add(matchId);

            // lastMessage is optional in the payload. When it is absent the Match keeps a null
            // last message, which the message-update code treats as differing from any incoming
            // message.
            Message lastMessage = null;
            if (rawMatch.get("lastMessage") != null) {
                ArrayMap messageBundle = (ArrayMap) rawMatch.get("lastMessage");
                lastMessage = new Message(messageBundle);
            }

            Match match = new Match(rawMatch);
            match.setLastMessage(lastMessage);

            // Rows need at least two items. Smaller matches are skipped but still reach
            // updateLastUpdate below.
            if (match != null && match.getItems() != null && match.getItems().size() >= 2) {
                MatchItem matchItem = new MatchItem(match, false);
                matchItems.add(matchItem);
            }
            updateLastUpdate(match);
        }

        return matchItems;
    }

    /**
     * Shows a short toast for a string resource, resolved through the host activity.
     */
    private void showToast(int textId) {
        String text = activity.getString(textId);
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the matches and offers placeholders with a sentence whose leading alias is a tappable
     * link that runs onClick. Because alias starts the text, indexOf returns 0: for "Registriere
     * dich" the span covers characters 0 to 16. The same span object is attached to both strings.
     */
    private void showLinkPrompt(ClickableSpan onClick, String alias) {
        SpannableString myText = new SpannableString(alias + ", um erste Matches zu erhalten");
        int start = myText.toString().indexOf(alias);
        int stop = start + alias.length();

        // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either edge.
        myText.setSpan(onClick, start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Every direct TextView child of the placeholder gets the text; nested views are not
        // searched.
        for (int element = 0; element < noMatchesInfo.getChildCount(); element++) {
            View view = noMatchesInfo.getChildAt(element);
            // The LinkMovementMethod set below routes taps to the ClickableSpan; without it the
            // link text would not react. The highlight color is what the link shows while pressed.
            if (view instanceof TextView) {
                ((TextView) view).setText(myText);
                ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) view).setHighlightColor(ContextCompat.getColor(activity, R.color.colorAccent));

            }
        }

        myText = new SpannableString(alias + ", um erste Angebote abzugeben");
        start = myText.toString().indexOf(alias);
        stop = start + alias.length();

        myText.setSpan(onClick, start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int element = 0; element < noOffersInfo.getChildCount(); element++) {
            View view = noOffersInfo.getChildAt(element);
            if (view instanceof TextView) {
                ((TextView) view).setText(myText);
                ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) view).setHighlightColor(ContextCompat.getColor(activity, R.color.colorAccent));
            }
        }
    }

    /**
     * Animates the target's height from start to end pixels over duration milliseconds, writing
     * each frame's value into its layout params. The arrow on the title is set once, when the
     * animation starts: down when shrinking, up when growing.
     */
    private void animateHeight(final View target, final int start, final int end, final int duration,
                               final TextView arrow) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                layoutParams.height = animatedValue;
                // Reassigning the params is what requests a new layout; changing the height field
                // alone would not resize the view on screen.
                target.setLayoutParams(layoutParams);
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // start greater than end means collapsing, for example 600 px down to 56 px.
                if (start > end) {
                    setArrowIcon(arrow, R.drawable.ic_keyboard_arrow_down_white_24dp);
                } else {
                    setArrowIcon(arrow, R.drawable.ic_keyboard_arrow_up_white_24dp);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }


    /**
     * The drawable, either arrow, goes into the end (right) slot.
     */
    private void setArrowIcon(TextView title, int arrowIcon) {
        // With intrinsic bounds the drawable keeps its own size. Passing null for the other three
        // slots clears any drawable there.
        title.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(activity, arrowIcon),
                null);
    }

    /**
     * Keeps lastUpdateTime at the newest modification time seen. The match's "lmt" metadata is
     * parsed and kept only when strictly later, so an equal or older value leaves both fields
     * untouched. Example: stored 10:00:00.000 and match at 09:59:59.000 give a positive compareTo,
     * and nothing changes.
     */
    private void updateLastUpdate(Match match) {
        try {
            String matchLmt = (String) match.getKmd().get("lmt");
            Date matchDate = dateFormat.parse(matchLmt);

            if (lastUpdateDate == null || lastUpdateDate.compareTo(matchDate) < 0) {
                lastUpdateDate = matchDate;
                lastUpdateTime = matchLmt;
            }
        } catch (ParseException e) {
            // An unparseable timestamp is logged and ignored, leaving the stored time as it was.
            e.printStackTrace();
        }
    }

    /**
     * Same tracking as for matches, reading the message's metadata; a null message is ignored.
     */
    private void updateLastUpdate(Message message) {
        if (message == null) {
            return;
        }
        try {
            String messageLmt = (String) message.getKmd().get("lmt");
            Date messageDate = dateFormat.parse(messageLmt);

            if (lastUpdateDate == null || lastUpdateDate.compareTo(messageDate) < 0) {
                lastUpdateDate = messageDate;
                lastUpdateTime = messageLmt;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each raw liked-item map to an Item, keeping order; an empty input gives an empty list.
     */
    private List<Item> parseLikedItems(List<ArrayMap> items) {
        List<Item> itemList = new ArrayList<>();

        for (ArrayMap itemMap : items) {
            itemList.add(new Item(itemMap));
        }

        return itemList;
    }


    /**
     * Removes a deleted match from whichever list holds it; match needs only its id set, which is
     * how the event handler builds it. Both lookups run before either removal, and a match found
     * in both lists is removed from both.
     */
    private void removeDeletedMatch(Match match) {
        int index = -1;
        int index2 = -1;


        if (matchAdapter != null) {
            index = matchAdapter.indexOfMatch(new MatchItem(match, false));
        }

        if (offerAdapter != null) {
            index2 = offerAdapter.indexOfItem(new MatchItem(match, false));
        }

        if (index != -1) {
            matchAdapter.removeAt(index);
            // The list's height is set from its item count through ListViewHelper, so it is redone
            // after each removal.
            ListViewHelper.setListViewHeightBasedOnItems(matchList, matchAdapter, matchAdapter.getCount());
            matchAdapter.notifyDataSetChanged();

            TextView loadMore = (TextView) rootView.findViewById(R.id.loadMoreMatches);
            // When the last row goes the section returns to its empty state. Nulling the adapter
            // makes the next new match rebuild the list through showMatches.
            if (matchAdapter.getCount() == 0) {
                matchList.setVisibility(View.GONE);
                loadMore.setVisibility(View.GONE);
                matchesProgress.setVisibility(View.GONE);
                noMatchesInfo.setVisibility(View.VISIBLE);
                matchAdapter = null;
            }

            Toast.makeText(activity, "Match wurde gelöscht", Toast.LENGTH_SHORT).show();
        }

        if (index2 != -1) {
            offerAdapter.removeAt(index2);
            ListViewHelper.setListViewHeightBasedOnItems(offerList, offerAdapter, offerAdapter.getCount());
            offerAdapter.notifyDataSetChanged();

            TextView loadMore = (TextView) rootView.findViewById(R.id.loadMoreOffers);
            if (offerAdapter.getCount() == 0) {
                offerList.setVisibility(View.GONE);
                loadMore.setVisibility(View.GONE);
                offersProgress.setVisibility(View.GONE);
                noOffersInfo.setVisibility(View.VISIBLE);
                offerAdapter = null;
            }

            Toast.makeText(activity, "Angebot wurde gelöscht", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Stops polling while paused. Polling starts again only when onResume calls refreshData.
     */
    public void onPauseCycle() {
        cancelRefreshTimer();
    }


    /**
     * Registers for bus events once; EventBus throws if the same subscriber registers twice, hence
     * the check. Test users never start polling, because refreshData is the only method that arms
     * the timer.
     */
    public void onResume(Activity activity) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (!new TestUserPrefs(activity).isTest()) {
            refreshData();
        }

    }

    /**
     * Wires the toolbar tap to expand or collapse its container, then sets up the section
     * checkboxes. The container counts as collapsed when its height equals the toolbar's. It then
     * grows to half the root height in 300 ms, and otherwise shrinks back in 200 ms. Example:
     * toolbar 56 px and root 1200 px give an animation from 56 to 600.
     */
    private void setupToolbar() {

        LinearLayout toolbarLayout = (LinearLayout) rootView.findViewById(R.id.match_list_toolbar_container);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.match_list_toolbar);
        TextView arrowToolbar = (TextView) rootView.findViewById(R.id.match_list_toolbar_title);


        toolbar.setOnClickListener((v) -> {
            if (toolbar.getHeight() == toolbarLayout.getHeight()) {
                animateHeight(toolbarLayout, toolbar.getHeight(), rootView.getHeight() / 2, (int) (1.5 * 200), arrowToolbar);
            } else {
                animateHeight(toolbarLayout, rootView.getHeight() / 2, toolbar.getHeight(), 200, arrowToolbar);
            }
        });

        setupHideCheckboxes();
    }

    /**
     * Builds the liked-items section from the given list and shows it. Rows open the item details
     * screen. The load-more button appears only when at least 3 items are shown, and each tap
     * fetches up to 5 more.
     */
    private void showLikedItems(List<Item> likedItems) {
        likedList = (ListView) rootView.findViewById(R.id.liked_item_list);
        final TextView loadMoreLiked = (TextView) rootView.findViewById(R.id.loadMoreLikedItems);

        likedAdapter = new MatchOfferAdapter(activity, likedItems);
        likedList.setAdapter(likedAdapter);
        likedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
                // The tapped Item is handed to the details screen as an extra.
                Item item = (Item) likedAdapter.getItem(postion);

                Intent intent = new Intent(activity, ItemDetailsActivity.class);
                intent.putExtra(ItemDetailsPresenter.EXTRA_USER_ITEM, item);
                activity.startActivity(intent);
            }
        });
        ListViewHelper.setListViewHeightBasedOnItems(likedList, likedAdapter, likedAdapter.getCount());
        likedProgress.setVisibility(View.GONE);
        // Lists shorter than 3 get no load-more button at all.
        if (likedItems.size() >= 3) {
            loadMoreLiked.setVisibility(View.VISIBLE);
            loadMoreLiked.setOnClickListener((v) -> {

                // Hiding the button while a request runs also blocks a second tap until a callback
                // restores it.
                loadMoreLiked.setVisibility(View.GONE);
                likedProgress.setVisibility(View.VISIBLE);

                TestUserPrefs userPrefs = new TestUserPrefs(activity);
                // Test users pass the ids of the items already held to fetchOfflineFavorites,
                // while other users page by offset through fetchLikedPage.
                if (userPrefs.isTest()) {

                    List ids = new ArrayList();
                    // this.likedItems is the presenter field, not the method parameter. Every
                    // caller passes the field, so both name the same list.
                    for (Item i : this.likedItems) {
                        ids.add(i.getId());
                    }

                    apiClient.fetchOfflineFavorites(ids.toArray(), 5, new ApiService.ItemListCallback() {

                        @Override
                        public void onFailure(Throwable error) {
                            // On failure the button comes back so the user can try again.
                            Log.d("getLikedItemsOffline", "Failure " + error.getMessage());
                            likedProgress.setVisibility(View.GONE);
                            loadMoreLiked.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(List<Item> foundItems) {
                            // A non-empty page is appended and the offset moves by 5. An empty
                            // page hides the button until the section is rebuilt.
                            if (foundItems.size() != 0) {
                                likedAdapter.addAll(foundItems);

                                ListViewHelper.setListViewHeightBasedOnItems(likedList, likedAdapter, likedAdapter.getCount());
                                likedAdapter.notifyDataSetChanged();
                                likedOffset += 5;
                                likedProgress.setVisibility(View.GONE);
                                loadMoreLiked.setVisibility(View.VISIBLE);
                            } else {
                                likedProgress.setVisibility(View.GONE);
                                loadMoreLiked.setVisibility(View.GONE);
                            }
                        }
                    });

                } else {
                    apiClient.fetchLikedPage(5, likedOffset, new ApiService.JsonResultCallback() {
                        @Override
                        public void onSuccess(GenericJson result) {
                            // The page arrives under the "likedItems" key as raw maps and goes
                            // through parseLikedItems.
                            List<ArrayMap> listLiked = (ArrayList<ArrayMap>) result.get("likedItems");
                            if (listLiked.size() != 0) {
                                List<Item> itemList = parseLikedItems(listLiked);

                                likedAdapter.addAll(itemList);

                                ListViewHelper.setListViewHeightBasedOnItems(likedList, likedAdapter, likedAdapter.getCount());
                                likedAdapter.notifyDataSetChanged();
                                likedOffset += 5;
                                likedProgress.setVisibility(View.GONE);
                                loadMoreLiked.setVisibility(View.VISIBLE);
                            } else {

                                likedProgress.setVisibility(View.GONE);
                                loadMoreLiked.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }

        // The placeholder is hidden and the list shown last, after the adapter and height are in
        // place.
        noLikedInfo.setVisibility(View.GONE);
        likedList.setVisibility(View.VISIBLE);
    }

    // At least one of the three sections has to stay checked.
    private void setupHideCheckboxes() {
        CheckBox matchesBox = (CheckBox) rootView.findViewById(R.id.hideMatches);
        CheckBox offersBox = (CheckBox) rootView.findViewById(R.id.hideOffers);
        CheckBox likedBox = (CheckBox) rootView.findViewById(R.id.hideLikedArticles);
        LinearLayout matchSection = (LinearLayout) rootView.findViewById(R.id.match_things);
        LinearLayout offerSection = (LinearLayout) rootView.findViewById(R.id.offer_things);
        LinearLayout likedSection = (LinearLayout) rootView.findViewById(R.id.liked_things);

        // Checked means the section is visible. Checking a box while another is checked shows its
        // section, and unchecking it while another is checked hides it. Unchecking the last
        // checked box shows a toast and re-checks it, so its section is never hidden.
        matchesBox.setOnCheckedChangeListener((v, isChecked) -> {
            boolean anotherChecked = (offersBox.isChecked() || likedBox.isChecked());
            boolean noOtherChecked = (!offersBox.isChecked() && !likedBox.isChecked());
            if (isChecked && anotherChecked) {
                matchSection.setVisibility(View.VISIBLE);
            } else if (noOtherChecked) {
                showToast(R.string.error_checked_boxes_limits);
                matchesBox.setChecked(true);
            } else {
                matchSection.setVisibility(View.GONE);
            }
        });

        // Same rules for offers, with the matches and liked boxes as the others.
        offersBox.setOnCheckedChangeListener((v, isChecked) -> {
            boolean anotherChecked = (matchesBox.isChecked() || likedBox.isChecked());
            boolean noOtherChecked = (!matchesBox.isChecked() && !likedBox.isChecked());
            if (isChecked && anotherChecked) {
                offerSection.setVisibility(View.VISIBLE);
            } else if (noOtherChecked) {
                showToast(R.string.error_checked_boxes_limits);
                offersBox.setChecked(true);
            } else {
                offerSection.setVisibility(View.GONE);
            }
        });

        // Same rules for liked items, with the matches and offers boxes as the others.
        likedBox.setOnCheckedChangeListener((v, isChecked) -> {
            boolean anotherChecked = (matchesBox.isChecked() || offersBox.isChecked());
            boolean noOtherChecked = (!matchesBox.isChecked() && !offersBox.isChecked());
            if (isChecked && anotherChecked) {
                likedSection.setVisibility(View.VISIBLE);
            } else if (noOtherChecked) {
                showToast(R.string.error_checked_boxes_limits);
                likedBox.setChecked(true);
            } else {
                likedSection.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the offers section from offerItems. Tapping a row clears its new-match marker and
     * opens the chat for that offer. The load-more button appears only with at least 3 offers and
     * fetches pages of 5 through fetchOffersPage.
     */
    private void showOffers(List<MatchItem> offerItems) {
        offerList = (ListView) rootView.findViewById(R.id.offer_list);
        final TextView loadMoreOffers = (TextView) rootView.findViewById(R.id.loadMoreOffers);

        offerAdapter = new MatchNotificationAdapter(activity, offerItems);
        offerList.setAdapter(offerAdapter);
        offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MatchItem matchItem = (MatchItem) offerAdapter.getItem(i);
                Match item = matchItem.getMatch();
                // Only the row's view changes here; the MatchItem itself is not touched.
                view.findViewById(R.id.symbolNewMatch).setVisibility(View.GONE);

                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("MATCH_ID", item.getId());
                // The chat partner is the user entry that differs from the active user's id. The
                // username is compared against the own display name. Both lookups read only
                // positions 0 and 1.
                String userIdChat = apiClient.getActiveUserId().equals(item.getUsers().get(0)) ? item.getUsers().get(1) : item.getUsers().get(0);
                intent.putExtra("USER_ID", userIdChat);
                // Without a usernames list the chat receives the placeholder name "<Error>".
                String usernameChat = item.getUsernames() != null ? (apiClient.getDisplayName().equals(item.getUsernames().get(0)) ? item.getUsernames().get(1) : item.getUsernames().get(0)) : "<Error>";
                intent.putExtra("USERNAME", usernameChat);
                activity.startActivity(intent);
            }
        });

        ListViewHelper.setListViewHeightBasedOnItems(offerList, offerAdapter, offerAdapter.getCount());
        offersProgress.setVisibility(View.GONE);
        if (offerItems.size() >= 3) {
            loadMoreOffers.setVisibility(View.VISIBLE);
            loadMoreOffers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMoreOffers.setVisibility(View.GONE);
                    offersProgress.setVisibility(View.VISIBLE);

                    // Offer pages go through parseMatches, so they also extend seenIds and
                    // lastUpdateTime.
                    apiClient.fetchOffersPage(5, offerOffset, new ApiService.JsonCallback() {
                        @Override
                        public void onSuccess(GenericJson result) {
                            List<ArrayMap> listOffers = (ArrayList<ArrayMap>) result.get("listOffers");
                            // offerOffset advances by 5 per non-empty page even if parseMatches
                            // drops rows with fewer than two items. Example: a page of 5 with one
                            // such row adds 4 offers, but the next page still starts 5 further on.
                            if (listOffers.size() != 0) {
                                List<MatchItem> moreOffers = parseMatches(listOffers);

                                offerAdapter.addAll(moreOffers);

                                ListViewHelper.setListViewHeightBasedOnItems(offerList, offerAdapter, offerAdapter.getCount());
                                offerAdapter.notifyDataSetChanged();
                                offerOffset += 5;
                                offersProgress.setVisibility(View.GONE);
                                loadMoreOffers.setVisibility(View.VISIBLE);
                            } else {
                                offersProgress.setVisibility(View.GONE);
                                loadMoreOffers.setVisibility(View.GONE);
                            }
                        }
                    });


                }
            });
        }

        noOffersInfo.setVisibility(View.GONE);
        offerList.setVisibility(View.VISIBLE);
    }

    /**
     * Test-user load. It fetches only the first 3 offline favorites, with no id list. Offers and
     * matches always show their placeholders here, and initialized becomes true only on success.
     */
    private void loadItems() {
        setupToolbar();
        apiClient.fetchOfflineFavorites(null, 3, new ApiService.ItemListCallback() {
            @Override
            public void onFailure(Throwable error) {
                // Failure only shows a toast; the progress bars and initialized stay as they were.
                Toast.makeText(activity.getApplicationContext(), "Elemente konnten nicht geladen werden.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(List<Item> items) {
                if (items != null && items.size() != 0) {
                    likedItems = items;
                    showLikedItems(likedItems);
                } else {
                    likedProgress.setVisibility(View.GONE);
                    noLikedInfo.setVisibility(View.VISIBLE);
                }

                offersProgress.setVisibility(View.GONE);
                noOffersInfo.setVisibility(View.VISIBLE);
                matchesProgress.setVisibility(View.GONE);
                noMatchesInfo.setVisibility(View.VISIBLE);
                initialized = true;
            }
        });
    }

    /**
     * Builds the matches section like showOffers, but passes more chat extras: acceptance,
     * preselected items and whether the partner was already rated.
     */
    private void showMatches(List<MatchItem> matchItems) {

        matchList = (ListView) rootView.findViewById(R.id.match_list);
        final TextView loadMoreMatches = (TextView) rootView.findViewById(R.id.loadMoreMatches);

        matchAdapter = new MatchAdapter(activity, matchItems);
        matchList.setAdapter(matchAdapter);
        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MatchItem matchItem = (MatchItem) matchAdapter.getItem(i);
                Match item = matchItem.getMatch();

                view.findViewById(R.id.symbolNewMatch).setVisibility(View.GONE);

                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("MATCH_ID", item.getId());
                // IS_ACCEPTED is sent only when exactly two users accepted; otherwise the extra is
                // absent rather than false.
                if (item.getAcceptedUsers() != null && item.getAcceptedUsers().size() == 2) {
                    intent.putExtra("IS_ACCEPTED", true);
                }

                // The partner id is whichever of the first two users is not the active user.
                // Example: users [a, b] with active user b give a.
                String userIdChat = apiClient.getActiveUserId().equals(item.getUsers().get(0)) ? item.getUsers().get(1) : item.getUsers().get(0);
                intent.putExtra("USER_ID", userIdChat);
                // USERNAME is left out entirely when the match carries no usernames, unlike the
                // offer path, which sends "<Error>".
                if (item.getUsernames() != null) {
                    String usernameChat = apiClient.getDisplayName().equals(item.getUsernames().get(0)) ? item.getUsernames().get(1) : item.getUsernames().get(0);
                    intent.putExtra("USERNAME", usernameChat);
                }

                if (item.getPreSelectedItems() != null) {
                    intent.putStringArrayListExtra("preselectedItems", item.getPreSelectedItems());
                }

                // HAS_RATED is set when ratedUsers contains the partner id picked above.
                if (item.getRatedUsers() != null) {
                    if (item.getRatedUsers().contains(userIdChat)) {
                        intent.putExtra("HAS_RATED", true);
                    }
                }

                activity.startActivity(intent);
            }
        });

        ListViewHelper.setListViewHeightBasedOnItems(matchList, matchAdapter, matchAdapter.getCount());
        matchesProgress.setVisibility(View.GONE);
        // Load more works as for offers: pages of 5 from matchOffset, parsed through parseMatches
        // and appended.
        if (matchItems.size() >= 3) {
            loadMoreMatches.setVisibility(View.VISIBLE);
            loadMoreMatches.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMoreMatches.setVisibility(View.GONE);
                    matchesProgress.setVisibility(View.VISIBLE);
                    apiClient.fetchMatchesPage(5, matchOffset, new ApiService.JsonItemCallback() {
                        @Override
                        public void onSuccess(GenericJson result) {

                            List<ArrayMap> listMatches = (ArrayList<ArrayMap>) result.get("listMatches");
                            if (listMatches.size() != 0) {
                                List<MatchItem> moreMatches = parseMatches(listMatches);

                                matchAdapter.addAll(moreMatches);

                                ListViewHelper.setListViewHeightBasedOnItems(matchList, matchAdapter, matchAdapter.getCount());
                                matchAdapter.notifyDataSetChanged();

                                matchOffset += 5;
                                matchesProgress.setVisibility(View.GONE);
                                loadMoreMatches.setVisibility(View.VISIBLE);
                            } else {
                                matchesProgress.setVisibility(View.GONE);
                                loadMoreMatches.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            });
        }

        noMatchesInfo.setVisibility(View.GONE);
        matchList.setVisibility(View.VISIBLE);
    }

    /**
     * Regular load. One fetchDealsOverview call returns the first page of all three sections. Each
     * list is rendered when present and non-empty, and otherwise its placeholder is shown. matches
     * and offers are kept in fields so later inserts use the same lists, and initialized is set
     * only in the success callback.
     */
    private void loadHomeData() {
        setupToolbar();
        apiClient.fetchDealsOverview(new ApiService.MapResultCallback() {
            @Override
            public void onSuccess(Map result) {
                List<ArrayMap> listLiked = (ArrayList<ArrayMap>) result.get("likedItems");
                List<ArrayMap> listMatches = (ArrayList<ArrayMap>) result.get("listMatches");
                List<ArrayMap> listOffers = (ArrayList<ArrayMap>) result.get("listOffers");
                if (listMatches != null && listMatches.size() != 0) {
                    // parseMatches fills seenIds and lastUpdateTime here, and these become the
                    // baseline for the first poll.
                    matches = parseMatches(listMatches);
                    showMatches(matches);
                } else {
                    matchesProgress.setVisibility(View.GONE);
                    noMatchesInfo.setVisibility(View.VISIBLE);
                }

                if (listOffers != null && listOffers.size() != 0) {
                    offers = parseMatches(listOffers);
                    showOffers(offers);
                } else {
                    offersProgress.setVisibility(View.GONE);
                    noOffersInfo.setVisibility(View.VISIBLE);
                }

                if (listLiked != null && listLiked.size() != 0) {
                    Log.d("MatchListCycle", "Size: " + listLiked.size());
                    likedItems = parseLikedItems(listLiked);
                    showLikedItems(likedItems);
                } else {
                    likedProgress.setVisibility(View.GONE);
                    noLikedInfo.setVisibility(View.VISIBLE);
                }

                initialized = true;
            }
        });
    }


    /**
     * An interval equal to the total makes the timer a one-shot 7-second delay, and onTick does
     * nothing. onFinish calls refreshData, which re-arms the timer, so requests are issued about 7
     * seconds apart.
     */
    private void startRefreshTimer() {
        // Cancelling first keeps a second countdown from running alongside the one held in the
        // field.
        cancelRefreshTimer();
        refreshTimer = new CountDownTimer(7000, 7000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

                refreshData();
            }
        };
        refreshTimer.start();
    }

    /**
     * Does nothing before the first timer has been created.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    // Polls for matches, offers and messages changed since the last known modification time.
    private void refreshData() {
        // Before the first load finishes this skips the request, and only the timer is re-armed
        // below.
        if (initialized) {
            // The request sends the seen ids and the newest known lmt. The response holds four
            // optional lists: newMatches, newOffers, updateMessages and updateMatches.
            apiClient.fetchNewDeals(seenIds, lastUpdateTime, new ApiService.MapCallback() {

                @Override
                public void onSuccess(Map map) {
                    List<ArrayMap> newMatches = (ArrayList<ArrayMap>) map.get("newMatches");
                    List<ArrayMap> newOffers = (ArrayList<ArrayMap>) map.get("newOffers");
                    List<ArrayMap> updateMessages = (ArrayList<ArrayMap>) map.get("updateMessages");
                    List<ArrayMap> updateMatches = (ArrayList<ArrayMap>) map.get("updateMatches");

                    // Changed matches are merged into the new lists so they take the same
                    // replace-and-move-to-top path. An isOfferMatch of true sends one to the
                    // offers; false or absent sends it to the matches. Example: flags true, false
                    // and missing put 1 into newOffers and 2 into newMatches.
                    if (updateMatches != null && updateMatches.size() > 0) {
                        System.out.println("Update Matches != 0 , size > 0");
                        for (ArrayMap matchMap : updateMatches) {
                            if (matchMap.get("isOfferMatch") != null) {
                                if ((Boolean) matchMap.get("isOfferMatch")) {
                                    if (newOffers == null) {
                                        newOffers = new ArrayList<>();
                                    }
                                    newOffers.add(matchMap);
                                } else {
                                    if (newMatches == null) {
                                        newMatches = new ArrayList<>();
                                    }
                                    newMatches.add(matchMap);
                                }
                            } else {
                                if (newMatches == null) {
                                    newMatches = new ArrayList<>();
                                }
                                newMatches.add(matchMap);
                            }
                        }
                    }


                    if (newMatches != null && newMatches.size() > 0) {
                        System.out.println("New Matches != 0 , size > 0");
                        // With a list on screen, each valid match replaces any row for the same
                        // match and is inserted at the top, with the second MatchItem argument
                        // true, the same flag setNew sets. Without a list, the section is built
                        // from scratch through parseMatches and showMatches.
                        if (matchAdapter != null) {
                            for (ArrayMap newMatch : newMatches) {
                                Match match = new Match(newMatch);

                                if (match != null && match.getItems() != null && match.getItems().size() >= 2) {
                                    MatchItem matchItem = new MatchItem(match, true);

                                    int index = matchAdapter.indexOfMatch(matchItem);
                                    if (index != -1)
                                        matchAdapter.removeAt(index);


                                    seenIds.add(match.getId());
                                    matches.add(0, matchItem);

                                    updateLastUpdate(match);
                                }
                            }

                            // Height and notification run once after the loop, not once per match.
                            ListViewHelper.setListViewHeightBasedOnItems(matchList, matchAdapter, matchAdapter.getCount());
                            matchAdapter.notifyDataSetChanged();
                        } else {
                            // parseMatches builds its rows with false as the second argument,
                            // unlike the adapter branch above.
                            matches = parseMatches(newMatches);

                            // show list
                            if (matches != null && matches.size() != 0) {
                                showMatches(matches);
                            }
                        }

                    }

                    if (updateMessages != null && updateMessages.size() > 0) {
                        System.out.println("Update Messages != 0 , size > 0");
                        // Messages the active user sent are skipped. For any other message, each
                        // section holding its match flags the row and, if the message differs from
                        // the row's last message, stores it, advances lastUpdateTime and moves the
                        // row to the top.
                        for (ArrayMap messageMap : updateMessages) {
                            Message message = new Message(messageMap);

                            if (message.getUserId().equals(apiClient.getActiveUserId())) {
                                continue;
                            }
                            // A Match with only the id set is enough to look up the row in either
                            // adapter.
                            Match wrap = new Match();
                            wrap.setId(message.getMatchId());
                            MatchItem matchItem = new MatchItem(wrap, false);

                            if (matchAdapter != null) {
                                int index = matchAdapter.indexOfMatch(matchItem);
                                if (index != -1) {
                                    MatchItem realItem = (MatchItem) matchAdapter.getItem(index);
                                    realItem.setNew(true);

                                    if (realItem.getMatch().getLastMessage() == null || !message.getId().equals(realItem.getMatch().getLastMessage().getId())) {
                                        realItem.getMatch().setLastMessage(message);
                                        updateLastUpdate(message);
                                        matchAdapter.removeAt(index);
                                        matches.add(0, realItem);
                                        matchAdapter.notifyDataSetChanged();
                                    } else {
                                        // A message that is already the row's last message skips
                                        // the offers check and the loadMatch call as well.
                                        continue;
                                    }
                                }
                            }


                            if (offerAdapter != null) {
                                int index = offerAdapter.indexOfItem(matchItem);

                                if (index != -1) {
                                    MatchItem realItem = (MatchItem) offerAdapter.getItem(index);
                                    realItem.setNew(true);

                                    if (realItem.getMatch().getLastMessage() == null || !message.getId().equals(realItem.getMatch().getLastMessage().getId())) {
                                        realItem.getMatch().setLastMessage(message);
                                        updateLastUpdate(message);
                                        offerAdapter.removeAt(index);
                                        offers.add(0, realItem);
                                        offerAdapter.notifyDataSetChanged();
                                    } else {
                                        continue;
                                    }
                                }
                            }

                            // The match is reloaded only to advance lastUpdateTime from its own
                            // lmt, and failures are ignored. This also runs when no section holds
                            // the match.
                            apiClient.loadMatch(message.getMatchId(), new ApiService.MatchCallback() {
                                @Override
                                public void onSuccess(Match match) {
                                    updateLastUpdate(match);
                                }

                                @Override
                                public void onFailure(Throwable t) {

                                }
                            });
                        }
                    }

                    // New offers follow the same rules as new matches, against offerAdapter and
                    // the offers list. Messages were applied first, so they only reached offers
                    // that were already on screen.
                    if (newOffers != null && newOffers.size() > 0) {
                        System.out.println("Update Offers != 0 , size > 0");
                        if (offerAdapter != null) {
                            for (ArrayMap newOffer : newOffers) {
                                Match match = new Match(newOffer);

                                if (match != null && match.getItems() != null && match.getItems().size() >= 2) {
                                    MatchItem matchItem = new MatchItem(match, true);


                                    int index = offerAdapter.indexOfItem(matchItem);
                                    if (index != -1)
                                        offerAdapter.removeAt(index);

                                    offers.add(0, matchItem);
                                    seenIds.add(match.getId());
                                    updateLastUpdate(match);
                                }
                            }

                            ListViewHelper.setListViewHeightBasedOnItems(offerList, offerAdapter, offerAdapter.getCount());
                            offerAdapter.notifyDataSetChanged();

                        } else {
                            offers = parseMatches(newOffers);

                            // show list
                            if (offers != null && offers.size() != 0) {
                                showOffers(offers);
                            }
                        }
                    }


                }
            });
        }

        // The timer is re-armed right after the request is issued, without waiting for its
        // response.
        cancelRefreshTimer();
        startRefreshTimer();
    }


    /**
     * Binds the activity, root view, progress bars and placeholders, then picks the test or
     * regular load. It must run before onResume's refresh and before any bus event, since those
     * read these fields.
     */
    public void onViewCreated(MatchListFragment fragment, View view, Bundle bundle) {
        activity = fragment.getActivity();
        rootView = (ViewGroup) view.findViewById(R.id.fragment_match_list);
        offersProgress = (ProgressBar) rootView.findViewById(R.id.progressBarLoadMoreOffers);
        likedProgress = (ProgressBar) rootView.findViewById(R.id.progressBarLoadMoreLikedItems);
        matchesProgress = (ProgressBar) rootView.findViewById(R.id.progressBarLoadMoreMatches);
        noLikedInfo = (LinearLayout) rootView.findViewById(R.id.noLikeInfo);
        noOffersInfo = (LinearLayout) rootView.findViewById(R.id.noOfferInfo);
        noMatchesInfo = (LinearLayout) rootView.findViewById(R.id.noMatchInfo);

        TestUserPrefs userPrefs = new TestUserPrefs(activity);

        // Test users see a link that opens the introduction screen and get only the offline
        // favorites.
        if (userPrefs.isTest()) {
            showLinkPrompt(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    IntroductionActivity.start(activity, true);

                }
            }, "Registriere dich");
            loadItems();

        } else {

            // For regular users who own no items, the placeholders link to the upload screen
            // instead. The prompt is posted to the UI thread because it changes views.
            apiClient.fetchOwnItems(new ApiService.ItemsResultCallback() {
                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();

                    Crashlytics.logException(t);
                }

                @Override
                public void onSuccess(List<Item> items) {

                    if (items == null || items.isEmpty()) {
                        activity.runOnUiThread(() -> {
                            ClickableSpan clickSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, NewItemActivity.class);
                                    activity.startActivity(intent);
                                }
                            };

                            showLinkPrompt(clickSpan, "Lade Artikel hoch");
                        });
                    }
                }
            });

            // Starts right away, without waiting for fetchOwnItems to answer.
            loadHomeData();

        }


    }

    /**
     * Pairs with the registration in onResume; no events arrive between onStop and the next
     * onResume.
     */
    public void onStop() {
        EventBus.getDefault().unregister(this);
    }


    /**
     * Dispatches bus events by type. With the default thread mode EventBus calls this on the
     * posting thread, and every branch changes views, so events must be posted from the main
     * thread.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Only the id is known, so a wrapper Match carrying it is passed to removeDeletedMatch.
        if (event.getType() == EventType.DELETE_MATCH) {
            String matchId = event.getItemId();


            Match wrap = new Match();
            wrap.setId(matchId);

            removeDeletedMatch(wrap);
        } else if (event.getType() == EventType.DISLIKED_ITEM) {
            // The item is found by id through positionOf. When the list empties, the section
            // returns to its placeholder and likedAdapter is set to null so that a later like
            // rebuilds it.
            if (likedAdapter != null) {
                String itemId = event.getItemId();

                Item wrap = new Item();
                wrap.setId(itemId);

                int index = likedAdapter.positionOf(wrap);

                if (index != -1) {
                    Item realItem = (Item) likedAdapter.getItem(index);
                    likedAdapter.remove(realItem);
                    ListViewHelper.setListViewHeightBasedOnItems(likedList, likedAdapter, likedAdapter.getCount());
                    likedAdapter.notifyDataSetChanged();
                }

                if (likedAdapter.getCount() == 0) {
                    likedList.setVisibility(View.GONE);
                    LinearLayout noLikeInfo = (LinearLayout) rootView.findViewById(R.id.noLikeInfo);
                    TextView loadMore = (TextView) rootView.findViewById(R.id.loadMoreLikedItems);
                    ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarLoadMoreLikedItems);

                    loadMore.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    noLikeInfo.setVisibility(View.VISIBLE);
                    likedAdapter = null;
                }
            }
        } else if (event.getType() == EventType.LIKED_ITEM) {

            // A like with no liked list on screen builds a one-item list; otherwise the item goes
            // to the top of likedItems.
            if (likedAdapter == null) {
                likedItems = new ArrayList<>();
                likedItems.add(event.getItem());
                showLikedItems(likedItems);
            } else {
                likedItems.add(0, event.getItem());
                ListViewHelper.setListViewHeightBasedOnItems(likedList, likedAdapter, likedAdapter.getCount());
                likedAdapter.notifyDataSetChanged();
            }

        } else if (event.getType() == EventType.LOAD_NEW_OFFER) {


            // A new offer starts or joins the offers list with false as the second MatchItem
            // argument, and is recorded in seenIds and lastUpdateTime the same way as polled
            // offers.
            if (offerAdapter == null) {
                MatchItem matchItem = new MatchItem(event.getMatch(), false);

                offers = new ArrayList<>();
                offers.add(matchItem);

                seenIds.add(matchItem.getMatch().getId());
                updateLastUpdate(event.getMatch());

                showOffers(offers);
            } else {
                // Unlike the match branch, this does not look up and remove an existing row for
                // the same match first.
                MatchItem matchItem = new MatchItem(event.getMatch(), false);
                offers.add(0, matchItem);

                seenIds.add(matchItem.getMatch().getId());
                updateLastUpdate(event.getMatch());

                ListViewHelper.setListViewHeightBasedOnItems(offerList, offerAdapter, offerAdapter.getCount());

                offerAdapter.notifyDataSetChanged();
            }
        } else if (event.getType() == EventType.LOAD_NEW_MATCH) {

            // A new match replaces any row for the same match and goes to the top with true as the
            // second argument; with no list yet, showMatches builds one.
            if (matchAdapter != null) {
                MatchItem matchItem = new MatchItem(event.getMatch(), true);
                int index = matchAdapter.indexOfMatch(matchItem);


                if (index != -1) {
                    matchAdapter.removeAt(index);
                }

                matches.add(0, matchItem);
                updateLastUpdate(event.getMatch());

                seenIds.add(matchItem.getMatch().getId());
                ListViewHelper.setListViewHeightBasedOnItems(matchList, matchAdapter, matchAdapter.getCount());
                matchAdapter.notifyDataSetChanged();

            } else {
                matches = new ArrayList<>();
                MatchItem matchItem = new MatchItem(event.getMatch(), true);

                matches.add(0, matchItem);
                seenIds.add(matchItem.getMatch().getId());

                updateLastUpdate(event.getMatch());

                showMatches(matches);
            }

        } else if (event.getType() == EventType.UPDATE_MESSAGE_IN_LIST) {
            // A message update always advances lastUpdateTime, including for messages the active
            // user sent. It then moves the matching row in each section to the top unless the
            // message is already that row's last message.
            Message message = event.getMessage();
            updateLastUpdate(message);

            String matchId = message.getMatchId();

            Match wrap = new Match();
            wrap.setId(matchId);

            MatchItem matchItem = new MatchItem(wrap, false);

            if (matchAdapter != null) {
                int index = matchAdapter.indexOfMatch(matchItem);
                if (index != -1) {
                    MatchItem realItem = (MatchItem) matchAdapter.getItem(index);

                    if (realItem.getMatch().getLastMessage() == null || !realItem.getMatch().getLastMessage().getId().equals(message.getId())) {
                        realItem.getMatch().setLastMessage(message);

                        matchAdapter.removeAt(index);

                        matches.add(0, realItem);
                        matchAdapter.notifyDataSetChanged();
                    } else {
                        // A message that is already known returns before the offers section is
                        // checked.
                        return;
                    }
                }
            }


            // The offers check mirrors the matches one and returns early when there is no offers
            // list or no matching row.
            if (offerAdapter == null) {
                return;
            }

            int index = offerAdapter.indexOfItem(matchItem);

            if (index == -1) {
                return;
            }

            MatchItem realItem = (MatchItem) offerAdapter.getItem(index);

            if (realItem.getMatch().getLastMessage() == null || !realItem.getMatch().getLastMessage().getId().equals(message.getId())) {
                realItem.getMatch().setLastMessage(message);

                offerAdapter.removeAt(index);

                offers.add(0, realItem);

                offerAdapter.notifyDataSetChanged();
            }
        }
    }


}
