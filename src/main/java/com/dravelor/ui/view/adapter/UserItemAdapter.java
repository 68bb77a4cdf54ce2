/*
 * Shows a user's items in a RecyclerView. Each row has the item name, its category and price
 * range, its first thumbnail loaded by Glide, a badge counting unanswered questions, and a delete
 * icon. onCreateViewHolder inflates a row, and ButterKnife binds the holder's views.
 * onBindViewHolder first resets the reused holder and then fills it. A tap on a row goes to the
 * supplied listener, and a tap on the delete icon starts DeleteArticleQueryActivity with the
 * item's id and adapter position.
 */
package com.dravelor.ui.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.api.client.json.GenericJson;
import com.nex3z.notificationbadge.NotificationBadge;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.ui.view.activity.DeleteArticleQueryActivity;
import com.dravelor.utils.CategoryList;

import java.util.ArrayList;
import java.util.List;

public class UserItemAdapter extends RecyclerView.Adapter<UserItemAdapter.ViewHolder> {
    private Activity activity;
    /**
     * The list is held by reference, so removeItem and the caller change the same list, and
     * getItemCount reads its current size.
     */
    private List<Item> items;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(Item item, int index);
    }

    public UserItemAdapter(Activity activity, OnItemClickListener itemClickListener, List<Item> items) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.items = items;
    }

    public Item getItem(int i) {
        return items.get(i);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_item_title)
        TextView title;
        @BindView(R.id.list_item_subline)
        TextView subline;
        @BindView(R.id.item_thumbnail)
        ImageView thumbnail1;
        @BindView(R.id.itemList_progressBar_thumbnail1)
        ProgressBar pb_thumbnail1;
        @BindView(R.id.delete_item)
        ImageView deleteOption;
        @BindView(R.id.questionsAmountBadge)
        NotificationBadge questionsAmountBadge;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_user_item, viewGroup, false);
        return new ViewHolder(view);
    }

    //Entfernt ein Element aus der Liste
    public void removeItem(Item item) {
        // Removes the first element equal to the item from the shared list. An item that is not
        // present leaves the list unchanged.
        items.remove(item);
    }

    /**
     * Undoes what the previous item left on a reused holder. It clears the image and shows the
     * spinner until the new thumbnail is ready. It also shows and empties the badge, so that
     * hiding it below depends only on the current item.
     */
    private void resetHolder(ViewHolder holder){
        holder.thumbnail1.setImageBitmap(null);
        holder.pb_thumbnail1.setVisibility(View.VISIBLE);
        holder.questionsAmountBadge.setVisibility(View.VISIBLE);
        holder.questionsAmountBadge.clear();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        resetHolder(holder);
        Item item = items.get(i);
        // getAdapterPosition is read at click time instead of capturing i, so the index is still
        // right after rows move. It can be RecyclerView.NO_POSITION (-1) while the row is being
        // removed.
        holder.itemView.setOnClickListener(view -> itemClickListener.onItemClick(item, holder.getAdapterPosition()));
        holder.deleteOption.setOnClickListener(view -> {
            Intent deleteItem = new Intent(activity, DeleteArticleQueryActivity.class);
            deleteItem.putExtra("ITEM_ID", item.getId());
            deleteItem.putExtra("POSITION", holder.getAdapterPosition());
            activity.startActivity(deleteItem);
        });
        holder.title.setText(item.getItemName());
        // The subline is the category title, three spaces, then the price range. For example,
        // values 10 and 20 give "<title>   10€ - 20€".
        String category = CategoryList.getCategory(item.getItemCategory()).getTitle();
        String subline = category + "   " + item.getLowerValue() + "€ - " + item.getHigherValue() + "€";
        holder.subline.setText(subline);

        List<String> thumbnailKeys = new ArrayList<>(item.getItemThumbnailLink().keySet());
        // Only the first key of the thumbnail map is used, and which key comes first follows the
        // map's iteration order. An empty map throws IndexOutOfBoundsException here.
        String thumbnailKey1 = thumbnailKeys.get(0);

        String thumbNail1 = item.getItemThumbnailLink().get(thumbnailKey1);
        // The load is posted to the image view, so it runs after this bind returns. The listener
        // hides the spinner once the image is ready; after a failure the spinner stays visible.
        // Returning false from both callbacks lets Glide set the image itself.
        holder.thumbnail1.post(() -> Glide.with(activity.getApplicationContext()).load(thumbNail1).centerCrop().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception _e, String _model, Target<GlideDrawable> _target, boolean _isFirst) {
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable _resource, String _model, Target<GlideDrawable> _target, boolean _isFromMemoryCache, boolean _isFirstResource) {
                holder.pb_thumbnail1.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.thumbnail1));

        if(item.getQuestions() != null) {
            List<GenericJson> questions = item.getQuestions();

            // A question counts as unanswered when its JSON has no answer key. For example, three
            // questions with one answer give a badge of 2.
            int unanswered = 0;
            for(int k = 0; k < questions.size(); k++) {
                if (!(questions.get(k).containsKey("answer"))) {
                    unanswered++;
                }
            }
            // The badge is hidden when there are no unanswered questions or no question list.
            // resetHolder makes it visible again on the next bind.
            if(unanswered == 0) {
                holder.questionsAmountBadge.setVisibility(View.GONE);
            } else {
                holder.questionsAmountBadge.setNumber(unanswered);
            }
        } else {
            holder.questionsAmountBadge.setVisibility(View.GONE);
        }
    }

    public boolean isEmpty() {
        return items.size() == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
