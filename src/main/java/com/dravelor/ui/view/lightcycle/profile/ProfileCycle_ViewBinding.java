/*
 * Connects ProfileCycle's @BindView fields to views found under a source view, using the ids on
 * those fields. Each lookup is a required one, so a missing or wrongly typed view fails the
 * binding. unbind only drops the reference to the target and leaves the assigned fields as they
 * are.
 */
package com.dravelor.ui.view.lightcycle.profile;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.dravelor.R;

public class ProfileCycle_ViewBinding implements Unbinder {
    private ProfileCycle target;

    /**
     * Looks up all twelve views in the same order the fields are declared. The field-name strings
     * are passed so that a failed lookup can name the field.
     */
    @UiThread
    public ProfileCycle_ViewBinding(ProfileCycle target, View source) {
        this.target = target;

        target.username = Utils.findRequiredViewAsType(source, R.id.profile_username, "field 'username'", TextView.class);
        target.location = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'location'", TextView.class);
        target.picture = Utils.findRequiredViewAsType(source, R.id.profile_picture, "field 'picture'", ImageView.class);
        target.customBackground = Utils.findRequiredViewAsType(source, R.id.custom_background, "field 'customBackground'", ImageView.class);
        target.pictureLoadingIndicator = Utils.findRequiredView(source, R.id.profile_picture_loading_indicator, "field 'pictureLoadingIndicator'");
        target.edit = Utils.findRequiredViewAsType(source, R.id.profile_edit, "field 'edit'", ImageView.class);
        target.ambassadorTitle = Utils.findRequiredViewAsType(source, R.id.ambassador_title, "field 'ambassadorTitle'", ImageView.class);
        target.commentsView = Utils.findRequiredViewAsType(source, R.id.profile_comments, "field 'commentsView'", TextView.class);
        target.dealsView = Utils.findRequiredViewAsType(source, R.id.profile_deals, "field 'dealsView'", TextView.class);
        target.ratingView = Utils.findRequiredViewAsType(source, R.id.profile_rating, "field 'ratingView'", TextView.class);
        target.ratingDonut = Utils.findRequiredViewAsType(source, R.id.donut_progress, "field 'ratingDonut'", DonutProgress.class);
        target.profileCommentsSection = Utils.findRequiredViewAsType(source, R.id.profile_comments_section, "field 'profileCommentsSection'", LinearLayout.class);
    }

    /**
     * After this call the binding no longer refers to the ProfileCycle.
     */
    @Override
    public void unbind() {
        this.target = null;
    }
}
