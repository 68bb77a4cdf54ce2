/*
 * Fills an inflated matching-game card through chained setters for title, distance, category icon,
 * main image and highlight. showRandomItemImage then picks a second thumbnail and ends the chain
 * by returning the CardView itself. The card item supplies a value range, and another item's
 * thumbnail is shown only if its range overlaps that range. Images load through Glide, and several
 * view updates are posted to the UI thread through the Activity.
 */
package com.dravelor.utils.filter;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.utils.CategoryList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchingGameCard {
    private Activity activity;
    private CardView card;
    private List<Item> items;
    private Item cardItem;


    /**
     * The card is inflated without a parent. items may be null or empty, in which case
     * showRandomItemImage hides the inner image.
     */
    public MatchingGameCard(Activity activity, List<Item> items, Item cardItem){
        this.activity = activity;
        this.items = items;
        this.cardItem = cardItem;

        LayoutInflater inflater = activity.getLayoutInflater();
        card = (CardView) inflater.inflate(R.layout.matching_game_card, null);

        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        RelativeLayout layout = (RelativeLayout)card.findViewById(R.id.mg_card_relative);
        ViewGroup.LayoutParams params = layout.getLayoutParams();


        // The LayoutParams type depends on the parent of mg_card_relative in the inflated layout.
        // A FrameLayout parent is centered by gravity and a RelativeLayout parent by a rule; any
        // other type is left unchanged.
        if(params instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams)params).gravity = Gravity.CENTER;
        }else if(params instanceof RelativeLayout.LayoutParams){
            ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    public MatchingGameCard showHighlight(){
        FrameLayout layout = (FrameLayout) card.findViewById(R.id.game_card_highlight);
        layout.setVisibility(View.VISIBLE);
        return this;
    }

    public MatchingGameCard setDistance(int km){
        TextView distance = (TextView) card.findViewById(R.id.mg_distance);

        // Any negative value hides the distance, not just -1; 0 still shows "0 km".
        if(km <= -1) {
            distance.setVisibility(View.GONE);
            return this;
        }

        distance.setText(km + " km");

        return this;
    }

    public MatchingGameCard setTitle(String text){
        TextView title = (TextView)card.findViewById(R.id.mg_title);
        // Titles longer than 20 characters are cut to 20 plus an ellipsis, so 25 characters become
        // 23; a null text throws NullPointerException.
        if(text.length() > 20)
            text = text.substring(0, 20) + "...";
        title.setText(text);

        return this;
    }

    /**
     * Picks one item whose value range overlaps the card item's. Example: card item 100..200 drops
     * an item at 50..90 and keeps one at 150..300. Visibility changes go through runOnUiThread so
     * this can be called off the UI thread.
     */
    public CardView showRandomItemImage(){
        ImageView imageView = (ImageView) card.findViewById(R.id.mg_inner_img);
        if(items == null || items.isEmpty()){
            activity.runOnUiThread(() -> {
                imageView.setVisibility(View.GONE);
            });

            return card;
        }

        long myLoweBound = cardItem.getLowerValue();
        long myUpperBound = cardItem.getHigherValue();

        List<Item> eligible = new ArrayList<>();

        // Bounds are inclusive, so an item ending exactly at the card's lower value still counts
        // as overlapping. Example: for a card of 100..200, an item of 50..100 is kept.
        for(Item item : items){
            long itemLowerBound = item.getLowerValue();
            long itemUpperBound = item.getHigherValue();

            /*
                case 1: The items border values are smaller than my border values. No eligible item
                case 2: The items border values are larger than my border values. No eligible item
             */
            if((itemLowerBound < myLoweBound && itemUpperBound < myLoweBound) || (itemLowerBound > myUpperBound && itemUpperBound > myUpperBound))
                continue;

            eligible.add(item);
        }



        if(eligible.size() == 0){
            activity.runOnUiThread(() -> {
                imageView.setVisibility(View.GONE);
            });

            return card;
        }

            // build random index
        int min = 0, max = eligible.size();
        // Math.random is below 1, so idx stays within 0..size-1; for example, size 3 and 0.99 give
        // 2.97, truncated to 2.
        int idx = (int)(min + (Math.random() * (max - min)));

        Item i = eligible.get(idx);
        Map<String, String> thumbnails = i.getItemThumbnailLink();
        // Uses the first key in the thumbnail map's iteration order; an empty map throws
        // IndexOutOfBoundsException.
        String itemKey = (new ArrayList<>(thumbnails.keySet())).get(0);

        String url = thumbnails.get(itemKey);
        // post queues the Glide load on the view's message queue, so it runs on the UI thread.
        imageView.post(() -> Glide.with(activity.getApplicationContext()).load(url).centerCrop().into(imageView));

        activity.runOnUiThread(() -> {
            imageView.setVisibility(View.VISIBLE);
        });

        return card;
    }

    public MatchingGameCard setCategory(String category){
        TextView layout =  (TextView) card.findViewById(R.id.mg_category);
        layout.setText(category);

        List<com.dravelor.utils.Category> categories = CategoryList.getCategories();

        // Matches the displayed text against category titles ignoring case. The first match sets
        // the white icon; with no match, the icon view keeps whatever it had.
        for(com.dravelor.utils.Category cat : categories) {
            if (cat.getTitle().equalsIgnoreCase(category)){
                int icon = cat.getIconWhite();
                ImageView img = (ImageView) card.findViewById(R.id.mg_category_icon);
                img.setImageResource(icon);
                break;
            }
        }



        return this;
    }

    public MatchingGameCard loadImage(String img){
        ImageView imageView = (ImageView) card.findViewById(R.id.mg_image);

        // The Glide request is issued on the UI thread, so callers on any thread can use this
        // method.
        activity.runOnUiThread(() -> {
            Glide.with(activity.getApplicationContext()).load(img).centerCrop().into(imageView);

        });

        return this;
    }
}
