package com.dravelor.ui.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.api.client.util.ArrayMap;
import com.kinvey.android.model.User;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Rating;

import java.util.List;

/**
 * List adapter for Rating rows. Each row shows the sender name, comment and star value, plus a
 * sender avatar that is fetched asynchronously.
 */
public class MatchRatingAdapter extends ArrayAdapter<Rating> {

    private Activity activity;

    /**
     * The context must be an Activity, because UI updates are posted through it. Any other Context
     * makes this cast throw ClassCastException.
     */
    public MatchRatingAdapter(Context context, List<Rating> ratings) {
        super(context, 0, ratings);
        activity = (Activity) context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Rating rating = getItem(position);

        final RatingViewHolder holder;
        // A row is inflated once and its child views are cached in a RatingViewHolder kept as the
        // view tag. Recycled rows reuse the holder without calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_comment_item, parent, false);
            holder = new RatingViewHolder();
            holder.message = (TextView) convertView.findViewById(R.id.comment_message);
            holder.username = (TextView) convertView.findViewById(R.id.comment_username);
            holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
            holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
            convertView.setTag(holder);
        } else {
            holder = (RatingViewHolder) convertView.getTag();
        }

        // When getView already runs on the UI thread, runOnUiThread executes this immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.username.setText(rating.getSenderName());
                holder.message.setText(rating.getComment());
                holder.rating.setRating(rating.getRatingValue());
            }
        });

        // The avatar needs the sender's User record, so the image is set only after this
        // asynchronous lookup succeeds. Until then, and on failure, the row shows the placeholder
        // avatar; a recycled row drops the lookup of the rating it showed before.
        holder.senderId = rating.getSenderId();
        Glide.clear(holder.userImage);
        holder.userImage.setImageResource(R.drawable.img_dummy_avatar);
        KinveyService.getInstance().fetchUser(rating.getSenderId(), new ApiService.UserCallback() {
            @Override
            public void onSuccess(User user) {
                loadUserImage(holder, user, rating.getSenderId());
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d("MatchRatingAdapter", "failed " + throwable.getMessage());
            }
        });

        return convertView;
    }

    /**
     * A user without a "_socialIdentity" entry takes the image from the "link" field of
     * "profilePictureLink". If that entry is absent, nothing is loaded. A user with a social
     * identity gets the URL from the string passed to fetchFacebookPictureUrl's success callback.
     */
    private void loadUserImage(final RatingViewHolder holder, User user, final String senderId) {
        if (user.get("_socialIdentity") == null) {
            if (user.get("profilePictureLink") != null) {
                ArrayMap profilPictureLink = (ArrayMap) user.get("profilePictureLink");
                loadImage(holder, (String) profilPictureLink.get("link"), senderId);
            }
        } else {
            KinveyService.getInstance().fetchFacebookPictureUrl(user, new ApiService.StringFailCallback() {
                @Override
                public void onSuccess(String url) {
                    loadImage(holder, url, senderId);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
    }

    /**
     * Posted to the ImageView so the load runs on the UI thread, even when this is called from a
     * network callback. Nothing is loaded once the row shows another sender's rating.
     */
    private void loadImage(final RatingViewHolder holder, final String url, final String senderId) {
        holder.userImage.post(new Runnable() {
            @Override
            public void run() {
                if (!senderId.equals(holder.senderId)) {
                    return;
                }
                Glide.with(activity.getApplicationContext())
                        .load(url)
                        .centerCrop()
                        .listener(new RequestListener<Object, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, Object model,
                                    Target<GlideDrawable> target,
                                    boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, Object model,
                                    Target<GlideDrawable> target,
                                    boolean isFirstResource) {
                                // fall back to the placeholder avatar
                                Glide.with(activity.getApplicationContext())
                                        .load(Integer.valueOf(R.drawable.img_dummy_avatar))
                                        .centerCrop()
                                        .into(holder.userImage);
                                return true;
                            }
                        })
                        .into(holder.userImage);
            }
        });
    }

    /**
     * Cached child views of one rating row, stored in the row's tag.
     */
    static class RatingViewHolder {
        TextView message;
        TextView username;
        RatingBar rating;
        ImageView userImage;
        String senderId;
    }
}
