/*
 * Binds the rows of a match list, where each MatchItem wraps a Match whose usernames, items and
 * last message fill a title, a one-line summary and two thumbnails (own item first, the other
 * side's second). The adapter keeps the list it was given and changes it in place through
 * insertMatch, removeMatch and removeAt, each followed by notifyDataSetChanged. ArrayAdapter's
 * insert, remove and getPosition are routed to those methods, so lookups fall back to the match
 * id. Summary text comes from buildMatchMessage, which picks a wording builder by which message
 * field is set, and thumbnails load through Glide. The context must be an Activity, because the
 * constructor casts it.
 */
package com.dravelor.ui.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.api.client.util.ArrayMap;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MatchAdapter extends ArrayAdapter {

    /**
     * The constructor's context cast to Activity, used for getString, runOnUiThread and the
     * application context given to Glide.
     */
    private Activity activity;
    /**
     * This is the same list object passed to super, so edits made through it change what
     * ArrayAdapter's getItem and getCount return.
     */
    private List<MatchItem> matches;
    /**
     * Source of the active user id and display name, which decide which side of a match counts as
     * the viewer.
     */
    private ApiService dataService;
    private boolean hasSelection = false;

    public MatchAdapter(Context context, List<MatchItem> objects) {
        super(context, 0, objects);
        activity = (Activity)context;
        matches = objects;
        dataService = KinveyService.getInstance();
    }

    /**
     * Caches a row's child views in the row's tag, so getView skips findViewById when a row is
     * recycled.
     */
    static class MatchViewHolder {
        TextView name;
        TextView lastMessage;
        TextView newBadge;
        ImageView thumbnail1;
        ImageView thumbnail2;
        ProgressBar progress1;
        ProgressBar progress2;
    }

    private String matchMessage(Message message) {
        return message.getMessage();
    }

    /**
     * Fields are checked in a fixed order, so text beats any offer. For example, a message holding
     * both a price offer and items is worded as a buy offer. isAcceptedMessage must be non-null
     * and true to give the ended text, and anything else falls through to the new-match text.
     */
    private String buildMatchMessage(Message message, String name) {
        if (message.getMessage() != null) return matchMessage(message);
        else if (message.getPriceOffer() != null) return buyOfferMessage(message, name);
        else if (message.getItems() != null) return tradeOfferMessage(message, name);
        else if (message.getLocation() != null) return locationMessage(message);
        else if (message.isAcceptedMessage() != null && message.isAcceptedMessage() == true)
            return matchEndedMessage(message, name);
        return "Neuer Match!";
    }

    /**
     * The progress bar is hidden only when the image arrives. onException returns false and leaves
     * failure handling to the default path. progressBar may be null.
     */
    private void loadThumbnail(final String url, final ImageView view, final ProgressBar progressBar) {
        // Posting queues the Glide request on the view's UI thread handler instead of starting it
        // inside getView.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the request from being bound to the activity's
                // lifecycle.
                Glide.with(activity.getApplicationContext()).load(url).centerCrop().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(view);
            }
        });

    }

    /**
     * Location messages get a fixed label, and the message content is not read.
     */
    private String locationMessage(Message message) {
        return "Standort";
    }

    /**
     * Offer state null or 0 means a pending offer, 1 means cancelled, and any other value means
     * accepted. The wording depends on whether the message's userId equals getActiveUserId().
     */
    private String buyOfferMessage(Message message, String otherName) {
        if (message.getOfferState() == null || message.getOfferState() == 0) {
            if (message.getUserId().equals(dataService.getActiveUserId())) {
                return activity.getString(R.string.match_notif_you_made_buy_offer);
            } else {
                return activity.getString(R.string.match_notif_other_made_buy_offer, otherName);
            }
        } else {
            // In this branch the strings are chosen the other way round from the pending branch:
            // when the message's userId is the active user, the text names the other person.
            if (message.getUserId().equals(dataService.getActiveUserId())) {
                if (message.getOfferState() == 1) {
                    return activity.getString(R.string.match_notif_other_cancelled_buy_offer, otherName);
                }
                return activity.getString(R.string.match_notif_other_accepted_buy_offer, otherName);
            } else {
                if (message.getOfferState() == 1) { // canceled
                    return activity.getString(R.string.match_notif_you_cancelled_buy_offer);
                }
                return activity.getString(R.string.match_notif_you_accepted_buy_offer);
            }
        }
    }

    /**
     * Same state rules and string choice as buyOfferMessage, using the trade-offer strings.
     */
    private String tradeOfferMessage(Message message, String otherName) {
        if (message.getOfferState() == null || message.getOfferState() == 0) {
            if (message.getUserId().equals(dataService.getActiveUserId())) {
                return activity.getString(R.string.match_notif_you_made_trade_offer);
            } else {
                return activity.getString(R.string.match_notif_other_made_trade_offer, otherName);
            }
        } else {
            if (message.getUserId().equals(dataService.getActiveUserId())) {
                if (message.getOfferState() == 1) {
                    return activity.getString(R.string.match_notif_other_cancelled_trade_offer, otherName);
                }
                return activity.getString(R.string.match_notif_other_accepted_trade_offer, otherName);
            } else {
                if (message.getOfferState() == 1) { // canceled
                    return activity.getString(R.string.match_notif_you_cancelled_trade_offer);
                }
                return activity.getString(R.string.match_notif_you_accepted_trade_offer);
            }
        }
    }

    /**
     * The wording depends only on whether the message's userId is the active user.
     */
    private String matchEndedMessage(Message message, String otherName) {
        if (message.getUserId().equals(dataService.getActiveUserId())) {
            return "Du hast den Match beendet.";
        } else {
            return otherName + " hat den Match beendet.";
        }
    }

    /**
     * Only negative indices are skipped, so idx must still be below the list size or List.remove
     * throws.
     */
    public void removeAt(int idx) {
        if (idx > -1) {
            matches.remove(idx);
            notifyDataSetChanged();
        }
    }

    /**
     * Resolves the item through indexOfMatch, so a different MatchItem wrapping the same match id
     * is removed as well. An item that is not found changes nothing.
     */
    public void removeMatch(MatchItem object) {
        int idx = indexOfMatch(object);
        if (idx != -1) {
            matches.remove(idx);
            notifyDataSetChanged();
        }
    }

    /**
     * index may run from 0 up to the list size inclusive, as List.add requires.
     */
    public void insertMatch(@Nullable MatchItem object, int index) {
        matches.add(index, object);
        notifyDataSetChanged();
    }

    /**
     * Tries indexOf first, which for MatchItem means identity because it does not override equals.
     * Then it scans for the first entry whose match id equals the argument's, and returns -1 if
     * neither finds it. For example, a fresh MatchItem around a reloaded Match with id "a" that
     * sits at position 3 returns 3.
     */
    public int indexOfMatch(@Nullable MatchItem match) {
        int idx = matches.indexOf(match);

        if (idx == -1) {
            for (MatchItem m: matches) {
                if (m.getMatch().getId().equals(match.getMatch().getId())) {
                    // m comes from the list itself, so this indexOf call finds its position.
                    idx = matches.indexOf(m);
                    break;
                }
            }
        }
        return idx;
    }

    @Override
    public int getPosition(@Nullable Object item) {
        // Routes ArrayAdapter's lookup to the id-aware search.
        return indexOfMatch((MatchItem) item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MatchItem matchItem = (MatchItem) getItem(position);

        MatchViewHolder holder;

        // A new row inflates the layout and builds a holder. A recycled row clears the images,
        // texts, spinners and badge left over from its previous match before it is bound again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_match_item, parent, false);

            holder = new MatchViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.match_name);
            holder.thumbnail1 = (ImageView) convertView.findViewById(R.id.item_thumbnail_1);
            holder.thumbnail2 = (ImageView) convertView.findViewById(R.id.item_thumbnail_2);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.match_last_message);
            holder.progress1 = (ProgressBar) convertView.findViewById(R.id.progressBar_thumbnail1);
            holder.progress2 = (ProgressBar) convertView.findViewById(R.id.progressBar_thumbnail2);
            holder.newBadge = (TextView) convertView.findViewById(R.id.symbolNewMatch);
            convertView.setTag(holder);
        } else {
            holder = (MatchViewHolder) convertView.getTag();
            holder.thumbnail1.setImageBitmap(null);
            holder.thumbnail2.setImageBitmap(null);
            holder.name.setText("");
            holder.lastMessage.setText("");
            holder.progress1.setVisibility(View.VISIBLE);
            holder.progress2.setVisibility(View.VISIBLE);
            holder.newBadge.setVisibility(View.GONE);
        }

        // Final copy so the runnable below can reach the holder.
        final MatchViewHolder viewHolder = holder;

        // The badge shows once, because clearing the flag makes the next bind of this item leave
        // it hidden.
        if (matchItem.isNew()) {
            holder.newBadge.setVisibility(View.VISIBLE);
            matchItem.setNew(false);
        }

        String matchName = "";
        // matchName is the last username not equal to getDisplayName(). It stays "" when usernames is
        // null or every entry matches.
        if (matchItem.getMatch().getUsernames() != null) {
            for (String name : matchItem.getMatch().getUsernames()) {
                if (!name.equals(dataService.getDisplayName())) {
                    matchName = name;
                }
            }
        }

        // When there are two or fewer items, the loop below replaces this title with the other
        // side's item name, even for a superlike.
        if (matchItem.getMatch().isSuperMatch()) {
            holder.name.setText("Superlike mit " + matchName);
        } else if (matchItem.getMatch().getItems().size() > 2) {
            holder.name.setText("Mehrere Matches mit " + matchName);
        }

        Message lastMessage = matchItem.getMatch().getLastMessage();
        if (lastMessage != null) {
            final String lastMessageText = buildMatchMessage(lastMessage, matchName);

            // getView runs on the UI thread, so runOnUiThread sets the summary right away.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewHolder.lastMessage.setText(lastMessageText);
                }
            });
        } else {
            // With no last message, the row shows the same fixed text as buildMatchMessage's
            // fallback.
            holder.lastMessage.setText("Neuer Match!");
        }

        // The first item whose userId equals getActiveUserId() fills thumbnail1, and the first other
        // item fills thumbnail2. Later items from the same side are skipped. Each used item
        // needs a non-empty "itemThumbnailLink", whose first key in keySet order picks the URL.
        List<ArrayMap> items = matchItem.getMatch().getItems();
        boolean ownLoaded = false;
        boolean otherLoaded = false;
        // Example: items owned by [me, me, other] load the first into thumbnail1, skip the second
        // and load the third into thumbnail2. With three items the title keeps what was set above.
        for (int i = 0; i < items.size(); i++) {
            // Each item must carry a String userId, which is compared with the active user id on
            // every pass.
            String userId = (String) items.get(i).get("userId");
            if (userId.equals(dataService.getActiveUserId()) && !ownLoaded) {
                ArrayMap thumbnails = (ArrayMap) items.get(i).get("itemThumbnailLink");
                String firstThumbnailKey = (String) new ArrayList<>(thumbnails.keySet()).get(0);
                String url = (String) thumbnails.get(firstThumbnailKey);
                loadThumbnail(url, holder.thumbnail1, holder.progress1);
                ownLoaded = true;
            } else if (!userId.equals(dataService.getActiveUserId()) && !otherLoaded) {
                ArrayMap thumbnails = (ArrayMap) items.get(i).get("itemThumbnailLink");
                String firstThumbnailKey = (String) new ArrayList<>(thumbnails.keySet()).get(0);
                String url = (String) thumbnails.get(firstThumbnailKey);
                loadThumbnail(url, holder.thumbnail2, holder.progress2);
                if (items.size() <= 2) {
                    String itemName = (String) items.get(i).get("itemName");
                    holder.name.setText(itemName);
                }
                otherLoaded = true;
            }
        }

        return convertView;
    }

    @Override
    public void insert(@Nullable Object object, int index) {
        // Overriding insert and remove keeps ArrayAdapter's own versions from running, so every
        // list edit goes through the methods above.
        insertMatch((MatchItem) object, index);
    }

    @Override
    public void remove(Object match) {
        removeMatch((MatchItem) match);
    }
}
