/*
 * Supplies the rows of a list of MatchItem objects, one row per match, each showing a summary of
 * the match's last message, a one-time "new" marker, and the name and thumbnail of an item
 * belonging to the other user. getView recycles rows through OfferViewHolder, picks the subline
 * with buildText and starts the image load in loadThumbnail. buildText chooses among the text
 * helpers by the first field that the last Message carries. The items list given to the
 * constructor is also handed to the ArrayAdapter superclass, and insertItem, removeAt and
 * removeItem change it directly and then call notifyDataSetChanged. The insert, getPosition and
 * remove overrides route through these methods, so lookups match MatchItem equality first and
 * match id second.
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

public class MatchNotificationAdapter extends ArrayAdapter {

    private Activity activity;
    private List<MatchItem> items;
    private ApiService client;

    public MatchNotificationAdapter(Context context, List<MatchItem> items) {
        super(context, 0, items);
        // The cast throws ClassCastException unless the adapter is built with an Activity, which
        // is later used for string resources, runOnUiThread and the application context passed to
        // Glide.
        activity = (Activity) context;
        this.items = items;
        // The service's getActiveUserId decides which side of each match counts as "you"
        // throughout this adapter.
        client = KinveyService.getInstance();
    }

    /**
     * Fields are checked in a fixed order: text, price offer, item list, location, accepted flag.
     * The first one present wins, so a message with both text and a price offer shows its text. If
     * none applies, including an accepted flag of false, the same fixed string used for a match
     * without a last message is returned.
     */
    private String buildText(Message message, String userName) {
        if (message.getMessage() != null) {
            return getPrimaryText(message);
        }
        if (message.getPriceOffer() != null) {
            return buyOfferText(message, userName);
        }
        if (message.getItems() != null) {
            return tradeOfferText(message, userName);
        }
        if (message.getLocation() != null) {
            return getLocationText(message);
        }
        // isAcceptedMessage returns a Boolean that may be null, so it is null-checked before
        // unboxing in the second test.
        if (message.isAcceptedMessage() != null && message.isAcceptedMessage()) {
            return endedMatchText(message, userName);
        }

        return "Neues Angebot!";
    }

    private String getPrimaryText(Message message) {
        return message.getMessage();
    }

    /**
     * The message's content is not read, so every location message shows the same fixed label.
     */
    private String getLocationText(Message message) {
        return "Standort";
    }

    /**
     * An offerState of null or 0 selects the "made offer" strings, 1 selects the "cancelled"
     * strings, and any other value selects the "accepted" strings. Comparing the sender id with
     * client.getActiveUserId() picks between the "you" and "other" variants.
     */
    private String buyOfferText(Message message, String userName){
        String text;

        // The null test short-circuits before intValue, so a missing offer state is treated like
        // state 0 and never unboxed.
        if(message.getOfferState() == null || message.getOfferState().intValue() == 0){
            if (message.getUserId().equals(client.getActiveUserId())){
                text = activity.getString(R.string.match_notif_you_made_buy_offer);
            } else {
                text = activity.getString(R.string.match_notif_other_made_buy_offer, userName);
            }
        } else {
            if (message.getUserId().equals(client.getActiveUserId())) {
                if (message.getOfferState().intValue() == 1){
                    text = activity.getString(R.string.match_notif_other_cancelled_buy_offer, userName);
                } else {
                    text = activity.getString(R.string.match_notif_other_accepted_buy_offer, userName);
                }
            } else {
                if (message.getOfferState().intValue() == 1) {
                    text = activity.getString(R.string.match_notif_you_cancelled_buy_offer);
                } else {
                    text = activity.getString(R.string.match_notif_you_accepted_buy_offer);
                }
            }
        }

        return text;
    }

    /**
     * Branches on offer state and sender exactly as buyOfferText does, using the trade-offer
     * strings. For example, offerState 2 with a sender other than the active user yields
     * match_notif_you_accepted_trade_offer.
     */
    private String tradeOfferText(Message message, String userName){
        String text;

        if(message.getOfferState() == null || message.getOfferState().intValue() == 0){
            // getUserId is dereferenced here, so any message that reaches an offer or ended-match
            // helper must carry a sender id.
            if (message.getUserId().equals(client.getActiveUserId())){
                text = activity.getString(R.string.match_notif_you_made_trade_offer);
            } else {
                text = activity.getString(R.string.match_notif_other_made_trade_offer, userName);
            }
        } else {
            if (message.getUserId().equals(client.getActiveUserId())) {
                if (message.getOfferState().intValue() == 1){
                    text = activity.getString(R.string.match_notif_other_cancelled_trade_offer, userName);
                } else {
                    text = activity.getString(R.string.match_notif_other_accepted_trade_offer, userName);
                }
            } else {
                if (message.getOfferState().intValue() == 1) {
                    text = activity.getString(R.string.match_notif_you_cancelled_trade_offer);
                } else {
                    text = activity.getString(R.string.match_notif_you_accepted_trade_offer);
                }
            }
        }

        return text;
    }

    /**
     * Returns a fixed sentence when the sender id equals client.getActiveUserId(). Otherwise the
     * phrase is appended to userName, giving "userName hat den Match beendet.".
     */
    private String endedMatchText(Message message, String userName) {
        String text = userName;
        if (message.getUserId().equals(client.getActiveUserId())) {
            return "Du hast den Match beendet.";
        }
        text += " hat den Match beendet.";

        return text;
    }

    /**
     * Holds the child views of one inflated offer_item row; it is stored as the row's tag so that
     * reused rows skip findViewById.
     */
    static class OfferViewHolder {
        TextView title;
        TextView subline;
        ImageView thumbnail;
        ProgressBar progressBar;
        TextView newMatchSymbol;
    }

    /**
     * Negative positions are ignored, so a -1 from indexOfItem can be passed in unchanged. Other
     * positions go straight to List.remove(int).
     */
    public void removeAt(int pos) {
        if (pos > -1) {
            items.remove(pos);
            notifyDataSetChanged();
        }
    }
    /**
     * Removes at most one entry, the position indexOfItem finds, and refreshes the list only when
     * something was actually removed.
     */
    public void removeItem(MatchItem item) {
        int pos = indexOfItem(item);
        if (pos != -1) {
            items.remove(pos);
            notifyDataSetChanged();
        }
    }
    /**
     * Inserts into the shared list at pos, shifting later entries up by one, then redraws. Valid
     * positions run from 0 to the current size inclusive.
     */
    public void insertItem(@Nullable MatchItem item, int pos) {
        items.add(pos, item);
        notifyDataSetChanged();
    }
    /**
     * Tries equals-based lookup first. On a miss, it scans for the first entry whose match has the
     * same id, so a fresh MatchItem for an existing match still finds its row. Example: list
     * [A(match 7), B(match 9)] and a new object C(match 9) not equal to B gives 1.
     */
    public int indexOfItem(@Nullable MatchItem item) {
        int index = items.indexOf(item);
        if (index == -1) {
            for (MatchItem i : items) {
                if (i.getMatch().getId().equals(item.getMatch().getId())) {
                    // indexOf(i) returns the first element equal to i, which is i's own position
                    // unless an earlier entry is equal to it.
                    index = items.indexOf(i);
                    break;
                }
            }
        }

        return index;
    }

    /**
     * These three overrides send ArrayAdapter's Object-typed calls to the MatchItem versions; an
     * argument of any other type throws ClassCastException.
     */
    @Override
    public void insert(@Nullable Object object, int index) {
        insertItem((MatchItem) object, index);
    }
    @Override
    public int getPosition(@Nullable Object object) {
        return indexOfItem((MatchItem) object);
    }
    @Override
    public void remove(Object object) {
        removeItem((MatchItem) object);
    }
    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MatchItem item = (MatchItem) getItem(position);
        final OfferViewHolder holder;
        // A fresh row is inflated and its child views are cached in a new holder, which is
        // attached as the row's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.offer_item, parent, false);
            holder = new OfferViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.item_thumbnail);
            holder.subline = (TextView) convertView.findViewById(R.id.list_item_subline);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.itemList_progressBar_thumbnail1);
            holder.newMatchSymbol = (TextView) convertView.findViewById(R.id.symbolNewMatch);
            convertView.setTag(holder);
        } else {
            // A reused row still shows its previous match, so the image, texts, spinner and
            // new-match marker are reset before the new item is bound.
            holder = (OfferViewHolder) convertView.getTag();
            holder.thumbnail.setImageBitmap(null);
            holder.title.setText("");
            holder.subline.setText("");
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.newMatchSymbol.setVisibility(View.GONE);
        }

        // Clearing the flag makes the marker appear only on the first bind; later binds of the
        // same item hit the reset above and keep it hidden.
        if (item.isNew()) {
            holder.newMatchSymbol.setVisibility(View.VISIBLE);
            item.setNew(false);
        }

        // The shown name is the last username in the match that differs from getDisplayName(). It stays
        // empty when there is no such name or the list is null.
        String userName = "";
        if (item.getMatch().getUsernames() != null) {
            for (String name : item.getMatch().getUsernames()) {
                if (!name.equals(KinveyService.getInstance().getDisplayName())) {
                    userName = name;
                }
            }
        }

        final Message message = item.getMatch().getLastMessage();

        // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
        // otherwise; text is final so the Runnable can capture it.
        if (message != null) {
            final String text = buildText(message, userName);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.subline.setText(text);
                }
            });
        } else {
            holder.subline.setText("Neues Angebot!");
        }

        // getItems must be non-null, because the loop below calls size on it.
        List<ArrayMap> itemsList = item.getMatch().getItems();

        // itemIds stays null when there is no last message or the message lists no items, and then
        // every item of the other user qualifies.
        List<String> itemIds = null;
        if (message != null) {
            itemIds = message.getItems();
        }

        // Picks the first item whose userId differs from client.getActiveUserId(). When the last
        // message lists item ids, only those items qualify. The chosen item's name and first
        // thumbnail-link entry fill the row, and the loop stops. If no item qualifies, the title
        // stays empty.
        for (int i=0; i < itemsList.size(); i++){
            List<String> list;

            ArrayMap imageLink;

            // Each item is a map read by key; "userId" must be a non-null String, since equals is
            // called on it.
            String user = (String) itemsList.get(i).get("userId");
            // only the other user's items are shown
            if (user.equals(client.getActiveUserId())) {
                continue;
            }

            if (itemIds != null){
                if (!itemIds.contains(itemsList.get(i).get("_id"))){
                    continue;
                }
                ArrayMap itemThumbnailLink = (ArrayMap) itemsList.get(i).get("itemThumbnailLink");
                list = new ArrayList<>(itemThumbnailLink.keySet());
                imageLink = itemThumbnailLink;
            } else {
                ArrayMap itemThumbnailLink = (ArrayMap) itemsList.get(i).get("itemThumbnailLink");
                list = new ArrayList<>(itemThumbnailLink.keySet());
                imageLink = itemThumbnailLink;
            }

            // The URL is the value under the first key in the thumbnail map's iteration order. An
            // empty map makes list.get(0) throw IndexOutOfBoundsException.
            final String imageUrl = (String) imageLink.get(list.get(0));

            // The spinner in this row stays visible until the load succeeds; a row with no
            // qualifying item keeps showing it.
            loadThumbnail(imageUrl, holder.thumbnail, holder.progressBar);
            String itemName = (String) itemsList.get(i).get("itemName");
            holder.title.setText(itemName);
            break;
        }

        return convertView;
    }

    /**
     * Posting to the ImageView runs the Glide request on the UI thread through the view's message
     * queue. Glide.with on the application context ties the request to the application rather than
     * to the Activity.
     */
    private void loadThumbnail(final String url, final ImageView imageView, final ProgressBar progressBar) {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(activity.getApplicationContext()).load(url).centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                            Target<GlideDrawable> target,
                            boolean isFromMemoryCache, boolean isFirstResource) {
                        // Hides the spinner only after a successful load. Returning false lets
                        // Glide put the drawable into the target itself.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model,
                            Target<GlideDrawable> target,
                            boolean isFirstResource) {
                        // On failure the spinner stays visible. Returning false leaves handling to
                        // Glide, and no error drawable is configured in this chain.
                        return false;
                    }
                }).into(imageView);
            }
        });
    }
}
