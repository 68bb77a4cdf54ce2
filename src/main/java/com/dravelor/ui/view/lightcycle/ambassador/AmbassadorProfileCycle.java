/*
 * Drives a user profile screen as a lifecycle component of AmbassadorAndForeignProfileActivity:
 * onCreate binds the views and starts a user lookup, onStart registers for EventBus item events,
 * and onDestroy unregisters. One lookup result fills the name, location, avatar, cover picture,
 * ambassador block, item grid, rating, comment count and deal count, with view changes posted to
 * the UI thread. The adapter that showItems creates is shared state that like, dislike and offer
 * events update in place; events that arrive before it exists are dropped. The ambassador title,
 * description and contact live in fields so that the editor, the contact dialog and
 * setAmbassadorInfo all read and write the same values.
 */
package com.dravelor.ui.view.lightcycle.ambassador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.kinvey.android.model.User;
import com.mikepenz.iconics.utils.Utils;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.ui.view.activity.AmbassadorAndForeignProfileActivity;
import com.dravelor.ui.view.activity.AppSettingsActivity;
import com.dravelor.ui.view.activity.EditAmbassadorActivity;
import com.dravelor.ui.view.activity.InstagramWebViewActivity;
import com.dravelor.ui.view.activity.ProfileRatingActivity;
import com.dravelor.ui.view.adapter.MarketplaceAdapter;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AmbassadorProfileCycle extends DefaultActivityLightCycle {

  private ApiService apiService = KinveyService.getInstance();
  private Activity activity;
  /**
   * Id of the profile owner: the foreign user id from the intent, or the active user's id. Also
   * passed to the rating screen from the comments section.
   */
  private String profileUserId = null;

  private TextView usernameView;
  private TextView locationView;

  private ImageView avatarView;
  private View pictureLoading;

  private ImageView backgroundView;
  private View lowerSection;

  private TextView dealsView;
  private TextView ratingView;
  private TextView commentsView;
  private LinearLayout commentsSection;

  private ShimmerRecyclerView itemsRecycler;
  private ImageView editButton;

  private FrameLayout blurTarget;
  /**
   * Id of the item the foreign profile was opened from, which is left out of the grid. It stays
   * null for the own profile, and since no item id equals null, every item is kept.
   */
  private String currentItemId = null;
  /**
   * Null until showItems runs; updateLiked and markOffered check for it and do nothing before
   * then.
   */
  private MarketplaceAdapter itemAdapter;

  /**
   * Filled from the lookup's ambassadorContent or from setAmbassadorInfo. A null value means
   * showAmbassador skips that text or click handler.
   */
  private String ambassadorTitle;
  private String ambassadorDescription;
  private String ambassadorContact;

  /**
   * Reads the activity's resources, so it only works after bindViews has set activity.
   */
  private int dpToPx(int dp) {
    DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
    // Scales by the density bucket's dpi over 160. For example, at 320 dpi, 10 dp gives 20 px.
    return Math.round(dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * Copies the lookup's raw user map into a Kinvey User. profilePictureLink is copied only when
   * present; the other keys are copied as they are, null or not, so the show methods below do
   * their own null checks.
   */
  private User toUser(ArrayMap properties) {
    User user = new User();
    user.setId((String) properties.get("_id"));
    user.setUsername((String) properties.get("username"));
    ArrayMap profileLink = (ArrayMap) properties.get("profilePictureLink");
    if (profileLink != null) {
      user.set("profilePictureLink", profileLink);
    }
    user.set("home", properties.get("home"));
    user.set("isAmbassador", properties.get("isAmbassador"));
    user.set("ambassadorContent", properties.get("ambassadorContent"));
    user.set("_socialIdentity", properties.get("_socialIdentity"));
    user.set("socialname", properties.get("socialname"));
    user.set("coverPicture", properties.get("coverPicture"));
    user.set("facebookId", properties.get("facebookId"));
    return user;
  }

  /**
   * Runs on the UI thread, where showItems sets the adapter, and stops at the first item with a
   * matching id. Nothing happens if no item matches or the items have not loaded yet.
   */
  private void updateLiked(final String id, final boolean like) {
    activity.runOnUiThread(() -> {
      if (this.itemAdapter == null) {
        return;
      }
      for (Item item : this.itemAdapter.getItems()) {
        if (item.getId().equals(id)) {
          item.setLiked(like);
          break;
        }
      }
    });
  }

  /**
   * Runs on the UI thread and sets the in-deals flag on the first item with this id. Nothing
   * happens if no item matches or the items have not loaded yet. Nothing here ever clears the
   * flag.
   */
  private void markOffered(final String itemId) {
    activity.runOnUiThread(() -> {
      if (this.itemAdapter == null) {
        return;
      }
      for (Item item : this.itemAdapter.getItems()) {
        if (item.getId().equals(itemId)) {
          item.setInDeals(true);
          break;
        }
      }
    });
  }

  /**
   * Touches views and is called from a runnable posted to the UI thread. Each call replaces the
   * comments section's click handler; the handler opens the rating screen for profileUserId.
   */
  private void showCommentCount(BigDecimal commentCount) {
    this.commentsView.setText(commentCount.toString());
    commentsSection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent commentsIntent = new Intent(activity, ProfileRatingActivity.class);
        commentsIntent.putExtra("USER_ID", profileUserId);
        activity.startActivity(commentsIntent);
      }
    });
  }

  /**
   * Each rating is truncated to an int before summing, so 4.5 counts as 4. For example, ratings 5,
   * 5 and 3 give a sum of 13 and an average of 4.33, which is 86.67 percent.
   */
  private void showRating(List<BigDecimal> ratings) {
    double rating;

    // Looked up in the activity on every call instead of being bound in bindViews.
    final DonutProgress mDonutProgress = (DonutProgress) this.activity.findViewById(R.id.donut_progress);

    int ratingSum = 0;

    for (BigDecimal ratingItem : ratings) {
      ratingSum += ratingItem.intValue();
    }

    // This also covers an empty list, so ratings.size() is never zero in the division below. An
    // all-zero list leaves the rating text and donut unchanged.
    if (ratingSum == 0) {
      return;
    }

    // average of five stars as a percentage
    rating = ((double) ratingSum / ratings.size()) * 100 / 5.0;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The text rounds while the donut truncates, so 86.67 shows as "87 %" but sets a progress
        // of 86.
        ratingView.setText(String.format(Locale.getDefault(), "%.0f", rating) + " %");
        mDonutProgress.setProgress((int) rating);
      }
    });
  }

  /**
   * Builds a two-column vertical staggered grid with a fresh adapter on every call, then fills it
   * with the given items. The shimmer placeholder is shown and hidden in the same pass, because
   * the items are already loaded when this runs. Nested scrolling is off, so the grid scrolls with
   * its parent.
   */
  private void showItems(List<Item> items) {
    StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

    this.itemsRecycler.setLayoutManager(gaggeredGridLayoutManager);
    this.itemsRecycler.setNestedScrollingEnabled(false);
    // From here on, like, dislike and offer events update this adapter's items.
    this.itemAdapter = new MarketplaceAdapter(this.activity, Collections.emptyList());
    this.itemsRecycler.setAdapter(this.itemAdapter);
    this.itemsRecycler.showShimmerAdapter();
    this.itemAdapter.setFooterVisible(true);
    this.itemAdapter.setItems(items);
    this.itemsRecycler.hideShimmerAdapter();
  }

  /**
   * Passes the current ambassador fields to the editor. The editor's result goes back to the
   * activity with EditAmbassadorActivity.RESULT_NO_DATA as the request code, and new values come
   * back into this class through setAmbassadorInfo.
   */
  private void openEditor() {
    Intent ambassadorEditIntent = new Intent(this.activity, EditAmbassadorActivity.class);
    ambassadorEditIntent.putExtra("instagram", this.ambassadorTitle);
    ambassadorEditIntent.putExtra("description", this.ambassadorDescription);
    ambassadorEditIntent.putExtra("contact", this.ambassadorContact);
    activity.startActivityForResult(ambassadorEditIntent, EditAmbassadorActivity.RESULT_NO_DATA);
  }

  /**
   * Opens a full-screen themed dialog whose background blurs the profile frame, shows a
   * rounded-corner copy of a bundled image, and mails the typed text to recipient. Empty text only
   * shows a toast and leaves the dialog open. blurTarget must already be bound, so this only works
   * after bindViews.
   */
  private void showContactDialog(final String recipient) {
    // custom dialog
    final Dialog dialog = new Dialog(activity, R.style.AppTheme);
    dialog.setContentView(R.layout.dialog_ambassador_contact);

    BlurView blurView = (BlurView) dialog.findViewById(R.id.blurSupportView);

    float radius = 10f;

    RenderScriptBlur algorithm = new RenderScriptBlur(activity);

    blurView.setupWith(blurTarget).blurAlgorithm(algorithm).blurRadius(radius);

    ImageView bicycleImage = (ImageView) blurView.findViewById(R.id.bicycle_image);

    Bitmap original = ((BitmapDrawable) activity.getResources().getDrawable(R.mipmap.register_new)).getBitmap();

    // A corner radius of 10 dp, which is 20 px at 320 dpi.
    final float roundPx = dpToPx(10);

    // Drawing the original through a clamped shader into a bitmap of the same size paints only the
    // rounded rectangle, so the corners stay unpainted.
    Bitmap rounded = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
    Canvas canvas = new Canvas(rounded);

    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    BitmapShader shader = new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    paint.setShader(shader);

    final RectF rect = new RectF(0, 0, original.getWidth(), original.getHeight());

    canvas.drawRoundRect(rect, roundPx, roundPx, paint);

    bicycleImage.setImageBitmap(rounded);


    View dialogButton = dialog.findViewById(R.id.ambassador_contact_cancel);
    // if button is clicked, close the custom dialog
    dialogButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        dialog.cancel();
      }
    });

    View submit = dialog.findViewById(R.id.ambassador_contact_submit);

    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText text = (EditText) dialog.findViewById(R.id.ambassador_contact_text);
        String value = text.getText().toString();

        if (value.isEmpty()) {
          Toast.makeText(activity.getApplicationContext(),
              "Bitte Text eingeben.", Toast.LENGTH_SHORT).show();
          return;
        }

        // The mail goes to the ambassador contact with a fixed subject, and the dialog closes only
        // after this call returns.
        AppSettingsActivity.sendSupportMail(activity, recipient, value, "Swapper Ambassador Anfrage");
        dialog.dismiss();
        dialog.cancel();

        Toast.makeText(activity.getApplicationContext(),
            "Deine E-Mail wurde versendet.", Toast.LENGTH_SHORT).show();
      }
    });

    dialog.show();
  }

  /**
   * Makes the ambassador block visible and fills it from the three fields; it touches views, so
   * callers run it on the UI thread. A null title leaves the old text in place and adds no
   * Instagram handler, and a null contact adds no contact handler. Handlers set by an earlier call
   * stay in place.
   */
  private void showAmbassador() {

    final LinearLayout ambassadorLayout = (LinearLayout) this.activity.findViewById(R.id.foreign_profile_ambassador_layout);
    ambassadorLayout.setVisibility(View.VISIBLE);

    TextView instagram = (TextView) ambassadorLayout.findViewById(R.id.foreign_profile_ambassador_title);
    TextView description = (TextView) ambassadorLayout.findViewById(R.id.foreign_profile_ambassador_description);

    if (this.ambassadorTitle != null) {
      instagram.setText(this.ambassadorTitle);
    }

    if (this.ambassadorDescription != null) {
      description.setText(this.ambassadorDescription);
    }

    if (this.ambassadorTitle != null) {
      Button instagramButton = (Button) ambassadorLayout.findViewById(R.id.foreign_profile_ambassador_instagram);
      instagramButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent instagramIntent = new Intent(activity, InstagramWebViewActivity.class);
          instagramIntent.putExtra("instagram", ambassadorTitle);
          activity.startActivity(instagramIntent);
        }
      });
    }

    if (this.ambassadorContact != null) {
      Button contact = (Button) ambassadorLayout.findViewById(R.id.foreign_profile_ambassador_contact);
      contact.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showContactDialog(ambassadorContact);
        }
      });
    }
  }

  /**
   * Reads ambassador data only when isAmbassador is true and ambassadorContent is present;
   * otherwise the block stays hidden and the fields are left alone. A content key that is missing
   * keeps the field's previous value.
   */
  private void showAmbassadorInfo(final User user) {
    if (user.get("isAmbassador") == null) {
      return;
    }
    if (!(Boolean) user.get("isAmbassador")) {
      return;
    }
    if (user.get("ambassadorContent") == null) {
      return;
    }
    final Map<String, String> content = (Map) user.get("ambassadorContent");

    if (content.get("ambassadorTitle") != null) {
      this.ambassadorTitle = content.get("ambassadorTitle");
    }
    if (content.get("ambassadorDescription") != null) {
      this.ambassadorDescription = content.get("ambassadorDescription");
    }
    if (content.get("ambassadorContact") != null) {
      this.ambassadorContact = content.get("ambassadorContact");
    }

    // The fields are written on the callback's thread and then read by showAmbassador on the UI
    // thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showAmbassador();
      }
    });
  }

  /**
   * The user's cover picture goes into the background image. Null bytes and failures are
   * ignored.
   */
  private void loadCoverPicture(User user) {
    this.apiService.downloadCoverPicture(user, new ApiService.BytesCallback() {
      @Override
      public void onSuccess(final byte[] bytes) {
        if (bytes == null) {
          return;
        }
        activity.runOnUiThread(() -> Glide.with(activity).load(bytes).into(backgroundView));
      }

      @Override
      public void onFailure(Throwable error) {
      }
    });
  }

  /**
   * Picks the picture source in this order: the stored picture link, then, for users with a social
   * identity, a Facebook Graph URL built from facebookId, then nothing. In both load paths the
   * spinner is hidden when the load succeeds or fails, and a failure loads the dummy avatar
   * instead; returning true marks the failure as handled for Glide. With no source, only the
   * spinner is hidden.
   */
  private void showProfilePicture(User user) {
    Runnable runnable;
    if (user.get("profilePictureLink") != null) {
      runnable = () -> {

        final String pictureLink = (String) ((ArrayMap) user.get("profilePictureLink")).get("link");

        Log.d("AmbassadorProfileCycle", "ProfilePictureLink: " + pictureLink);

        Glide
            .with(activity.getApplicationContext())
            .load(pictureLink)
            .centerCrop()
            .listener(new RequestListener<Object, GlideDrawable>() {

              @Override
              public boolean onResourceReady(GlideDrawable resource,
                  Object model,
                  Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                pictureLoading.setVisibility(View.GONE);
                return false;
              }

              @Override
              public boolean onException(Exception e, Object model, Target<GlideDrawable> target,
                  boolean isFirstResource) {
                pictureLoading.setVisibility(View.GONE);

                Glide
                    .with(activity.getApplicationContext())
                    .load(R.drawable.img_dummy_avatar)
                    .centerCrop()
                    .into(avatarView);

                return true;
              }
            })
            .into(avatarView);
      };
    } else if (user.get("_socialIdentity") != null) {

      // The width query parameter is a dp value converted to pixels for this screen's density.
      final String pictureLink = "https://graph.facebook.com/" + user.get("facebookId") + "/picture?width=" + Utils.convertDpToPx(activity, 2.1311653E09F);

      Log.d("AmbassadorProfileCycle", "FB ProfilePictureLink: " + pictureLink);

      runnable = () -> Glide
          .with(activity.getApplicationContext())
          .load(pictureLink)
          .centerCrop()
          .listener(new RequestListener<String, GlideDrawable>() {

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model,
                Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
              pictureLoading.setVisibility(View.GONE);
              return false;
            }

            @Override
            public boolean onException(Exception e, String model,
                Target<GlideDrawable> target,
                boolean isFirstResource) {
              pictureLoading.setVisibility(View.GONE);

              Glide
                  .with(activity.getApplicationContext())
                  .load(R.drawable.img_dummy_avatar)
                  .centerCrop()
                  .into(avatarView);

              return true;
            }
          })
          .into(avatarView);
    } else {
      activity.runOnUiThread(() -> pictureLoading.setVisibility(View.GONE));
      return;
    }
    // Posting to avatarView runs the Glide request on the UI thread through the view's message
    // queue.
    this.avatarView.post(runnable);
  }

  /**
   * Users without a social identity show their username. Social users show the name under
   * _socialIdentity.facebook.name, read when the runnable runs on the UI thread.
   */
  private void showName(User user) {

    Runnable runnable;

    if (user.get("_socialIdentity") == null) {
      runnable = new Runnable() {
        @Override
        public void run() {
          usernameView.setText(user.getUsername());
        }
      };
    } else {
      runnable = new Runnable() {
        @Override
        public void run() {
          ArrayMap _socialIdentity = (ArrayMap) user.get("_socialIdentity");
          ArrayMap facebook = (ArrayMap) _socialIdentity.get("facebook");
          String name = (String) facebook.get("name");
          usernameView.setText(name);
        }
      };
    }
    activity.runOnUiThread(runnable);

  }

  /**
   * Without a home map, the location row is hidden and its text is set to a placeholder; with one,
   * the row is shown with the locality. The row is looked up on the calling thread, and only the
   * view changes are posted.
   */
  private void showLocation(User user) {
    final Map<String, String> location = (Map<String, String>) user.get("home");
    final LinearLayout location_section = (LinearLayout) this.activity.findViewById(R.id.profile_Location_layout);
    if (location == null) {
      activity.runOnUiThread(() -> {
        location_section.setVisibility(View.GONE);
        locationView.setText("Unbekannt");
      });
    } else {
      activity.runOnUiThread(() -> {
        location_section.setVisibility(View.VISIBLE);
        locationView.setText(location.get("locality"));
      });
    }
  }

  /**
   * onStart can run again after a stop without an unregister in between, so the check prevents a
   * second registration. The only unregister is in detachActivity.
   */
  public void attachActivity(AmbassadorAndForeignProfileActivity activity) {
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    super.onStart(activity);
  }

  /**
   * Like events carry the whole item, while dislike and offer events carry only its id.
   */
  @Subscribe
  public void onMessageEvent(MessageEvent event) {
    if (event.getType() == EventType.MADE_OFFER) {
      this.markOffered(event.getItemId());
    } else if (event.getType() == EventType.LIKED_ITEM) {
      this.updateLiked(event.getItem().getId(), true);
    } else if (event.getType() == EventType.DISLIKED_ITEM) {
      this.updateLiked(event.getItemId(), false);
    }
  }

  /**
   * Must run first, because every other method relies on activity and the views bound here. After
   * binding, it starts the profile lookup whose callback fills those views.
   */
  public void bindViews(AmbassadorAndForeignProfileActivity activity, Bundle savedState) {

    this.activity = activity;

    this.blurTarget = ((FrameLayout) activity.findViewById(R.id.profile));
    this.usernameView = (TextView) activity.findViewById(R.id.profile_username);
    this.locationView = (TextView) activity.findViewById(R.id.profile_location);
    this.dealsView = (TextView) activity.findViewById(R.id.profile_deals);
    this.ratingView = (TextView) activity.findViewById(R.id.profile_rating);
    this.commentsView = (TextView) activity.findViewById(R.id.profile_comments);
    this.commentsSection = (LinearLayout) activity.findViewById(R.id.profile_comments_section);

    this.avatarView = (ImageView) activity.findViewById(R.id.profile_picture);
    this.pictureLoading = activity.findViewById(R.id.profile_picture_loading_indicator);

    this.itemsRecycler = ((ShimmerRecyclerView) activity.findViewById(R.id.foreign_profile_content_recycler));
    this.editButton = (ImageView) activity.findViewById(R.id.profile_edit);
    this.editButton.setVisibility(View.GONE);

    // From here, the field holds the ambassador edit button, and the plain profile edit button
    // stays hidden.
    this.editButton = (ImageView) activity.findViewById(R.id.ambassador_profile_edit);
    this.editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openEditor();
      }
    });

    this.backgroundView = (ImageView) activity.findViewById(R.id.custom_background);

    this.lowerSection = activity.findViewById(R.id.lower);
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.lowerSection.getLayoutParams();
    // Sets only the top and bottom margins and also resets the left and right margins to 0.
    layoutParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
    this.lowerSection.setLayoutParams(layoutParams);

    Intent currentIntent = activity.getIntent();
    Bundle extras = currentIntent.getExtras();
    // A foreign user id means a foreign profile: the edit button is hidden, and the item the user
    // came from is left out of the list. (The Facebook SDK puts an extra into every intent.)
    if (extras != null && extras.containsKey("foreignProfileUserId")) {
      this.profileUserId = extras.getString("foreignProfileUserId");
      this.editButton.setVisibility(View.GONE);
      this.currentItemId = extras.getString("currentItemId");
    } else {
      // Without extras the profile is the current user's own, looked up by the active user's id.
      this.profileUserId = apiService.getActiveUserId();
    }

    this.apiService.lookupUser(this.profileUserId, new ApiService.JsonFailableCallback() {


      @Override
      public void onSuccess(final GenericJson result) {
        final ArrayMap user = (ArrayMap) result.get("user");
        final User convertedUser = toUser(user);

        showName(convertedUser);
        showLocation(convertedUser);
        showProfilePicture(convertedUser);
        loadCoverPicture(convertedUser);
        showAmbassadorInfo(convertedUser);

        // Each item gets the profile's facebookId and picture link, and the item the viewer came
        // from is skipped. For example, opened from item A, a result of A, B and C shows B and C.
        final List<Item> items = new ArrayList<>();
        for (final ArrayMap _item : (ArrayList<ArrayMap>) result.get("items")) {
          Item item = new Item(_item);
          if (convertedUser.containsKey("facebookId")) {
            item.setFacebookId((String) convertedUser.get("facebookId"));
          }
          if (convertedUser.containsKey("profilePictureLink")) {
            item.setImageUrl((String) ((ArrayMap) convertedUser.get("profilePictureLink")).get("link"));
          }
          if (!item.getId().equals(currentItemId)) {
            items.add(item);
          }
        }
        activity.runOnUiThread(() -> showItems(items));

        final BigDecimal comments = (BigDecimal) result.get("comments");
        final BigDecimal deals = (BigDecimal) result.get("deals");
        final List<BigDecimal> ratings = (List<BigDecimal>) result.get("ratings");

        // showRating posts its own UI update and returns early when the ratings add up to zero.
        showRating(ratings);

        activity.runOnUiThread(() -> {
          showCommentCount(comments);

          dealsView.setText(deals.toString());
        });

      }

      // On failure only the spinner is hidden and a toast is shown; the other views keep their
      // layout defaults.
      @Override
      public void onFailure(Throwable error) {
        System.out.println("AmbassadorProfileCycle/" + error.getMessage());
        activity.runOnUiThread(() -> {
          pictureLoading.setVisibility(View.GONE);
          Toast.makeText(activity, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
        });
      }
    });

  }

  /**
   * Replaces all three fields, nulls included, and redraws the block straight away, so it must be
   * called on the UI thread after bindViews.
   */
  public void setAmbassadorInfo(String instagram, String description, String contact) {
    this.ambassadorTitle = instagram;
    this.ambassadorDescription = description;
    this.ambassadorContact = contact;
    showAmbassador();
  }

  /**
   * Unregisters from EventBus before the base lifecycle's onDestroy.
   */
  public void detachActivity(AmbassadorAndForeignProfileActivity activity) {
    EventBus.getDefault().unregister(this);
    super.onDestroy(activity);
  }

  /**
   * The lifecycle callbacks map onto bindViews, attachActivity and detachActivity. The host must
   * be an AmbassadorAndForeignProfileActivity, or the cast throws.
   */
  @Override
  public void onCreate(Object activity, Bundle savedState) {

    bindViews((AmbassadorAndForeignProfileActivity) activity, savedState);

  }

  @Override
  public void onDestroy(Object activity) {
    detachActivity((AmbassadorAndForeignProfileActivity) activity);
  }

  @Override
  public void onStart(Object activity) {
    attachActivity((AmbassadorAndForeignProfileActivity) activity);
  }

}
