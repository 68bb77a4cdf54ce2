/*
 * Shows the signed-in user's profile screen and handles its edits. init binds the views, creates a
 * ProfilePresenter, reads the "HIDE" preferences and calls refreshProfile. refreshProfile fills in
 * the name and home town, then asks the presenter to load the profile picture, cover picture and
 * stats. The presenter answers through the ListingContract.ListingView callbacks, which can arrive
 * off the UI thread, so most of them post their view work to the UI thread. The edit menu starts
 * the picture, background, home-town and ambassador flows; the image pickers return their results
 * to the activity under fixed request codes, and the activity hands them back through uploadImage,
 * handleCropResult, startCropFromCamera or uploadBackground.
 */
package com.dravelor.ui.view.lightcycle.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.dravelor.R;
import com.dravelor.ui.base.ProfilePresenter;
import com.dravelor.ui.contract.ListingContract;
import com.dravelor.ui.view.activity.AmbassadorAndForeignProfileActivity;
import com.dravelor.ui.view.activity.AppSettingsActivity;
import com.dravelor.ui.view.activity.CommentsActivity;
import com.dravelor.ui.view.activity.ImpressumActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.ui.view.lightcycle.dialog.PlacePickerLauncher;
import com.dravelor.utils.prefs.OnboardingPrefs;
import com.vistrav.ask.Ask;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * Most methods use activity, presenter, preferences or rootView, which are null until init has
 * run.
 */
public class ProfileCycle implements ListingContract.ListingView {
    @BindView(R.id.profile_username)
    TextView username;
    @BindView(R.id.profile_location)
    TextView location;
    @BindView(R.id.profile_picture)
    ImageView picture;
    @BindView(R.id.custom_background)
    ImageView customBackground;
    @BindView(R.id.profile_picture_loading_indicator)
    View pictureLoadingIndicator;
    @BindView(R.id.profile_edit)
    ImageView edit;
    @BindView(R.id.ambassador_title)
    ImageView ambassadorTitle;
    @BindView(R.id.profile_comments)
    TextView commentsView;
    @BindView(R.id.profile_deals)
    TextView dealsView;
    @BindView(R.id.profile_rating)
    TextView ratingView;
    @BindView(R.id.donut_progress)
    DonutProgress ratingDonut;
    @BindView(R.id.profile_comments_section)
    LinearLayout profileCommentsSection;

    private ProfilePresenter presenter;

    private MainActivity activity;
    /**
     * Holds the ambassador dialog from a valid submit until onAmbassadorRequestSent closes it and
     * clears the field again.
     */
    private Dialog dialog = null;
    /**
     * Set only by uploadImage after the image has been re-encoded, and read by showPickedPicture.
     */
    private Uri imageUri = null;
    private SharedPreferences preferences;
    private Tooltip.TooltipView tooltip;
    private View rootView;


    /**
     * Builds the ambassador request dialog: a banner with rounded corners, a help icon that opens
     * the ambassador page, two text fields and a submit button whose look follows whether both
     * fields are filled.
     */
    private void showBecomeAmbassadorDialog(Context c) {
        // Only the FrameLayout with id become_amb_support, not the whole inflated layout, becomes
        // the dialog content.
        FrameLayout layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.dialog_werde_ambassador, null).findViewById(R.id.become_amb_support);

        final Dialog dialogMore = new Dialog(c, R.style.DialogTheme);
        dialogMore.setContentView(layout);

        dialogMore.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        ImageView becomeAmbHelp = (ImageView) dialogMore.findViewById(R.id.info_box_ambassador);
        becomeAmbHelp.setOnClickListener(v -> {
            ImpressumActivity.start(activity, "Ambassador", "http://trading-app.example/Ambassadors/");

        });

        ImageView infoBox = (ImageView) dialogMore.findViewById(R.id.banner);
        Bitmap bitmap = ((BitmapDrawable) c.getResources().getDrawable(R.drawable.become_amb)).getBitmap();

        // Copies the banner into a new bitmap with rounded corners. The original pixels are
        // painted through a BitmapShader inside a rounded rectangle of the same size. With a 10 dp
        // radius, only the four corners fall outside the shape and stay transparent.
        Bitmap srcRounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(srcRounded);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float roundPx = com.rd.utils.DensityUtils.dpToPx(10);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), roundPx, roundPx, paint);

        infoBox.setImageBitmap(srcRounded);

        final EditText ownDescription = (EditText) dialogMore.findViewById(R.id.own_description);
        final EditText instagramName = (EditText) dialogMore.findViewById(R.id.instagram_name);


        // The same watcher is attached to both fields, so a change in either one re-checks both.
        TextWatcher submitState = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits in either field re-run this check; the button is activated only while
                // both are filled.
                if (!ownDescription.getText().toString().equals("") && !instagramName.getText().toString().equals("")) {
                    dialogMore.findViewById(R.id.support_submit).setBackgroundResource(R.drawable.btn_dialog_send_activated_ambassador);
                } else if (!ownDescription.getText().toString().equals("") && instagramName.getText().toString().equals("")) {
                    // description given but no Instagram name (yet or any more)
                    dialogMore.findViewById(R.id.support_submit).setBackgroundResource(R.drawable.btn_dialog_send_deactivated);
                } else {
                    dialogMore.findViewById(R.id.support_submit).setBackgroundResource(R.drawable.btn_dialog_send_deactivated);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ownDescription.addTextChangedListener(submitState);
        instagramName.addTextChangedListener(submitState);

        // Submit Dialog
        View submitContent = dialogMore.findViewById(R.id.support_submit);
        // Validation checks the description first and the Instagram name second, so an empty form
        // only reports the missing description.
        submitContent.setOnClickListener(v -> {
            if (ownDescription.getText().toString().equals("")) {
                Toast.makeText(c, "Bitte beschreibe dein Anliegen.", Toast.LENGTH_SHORT).show();
            } else if (instagramName.getText().toString().equals("")) {
                Toast.makeText(c, "Bitte gib deinen Namen von Instagram ein.", Toast.LENGTH_SHORT).show();
            } else {
                // The dialog is kept so that onAmbassadorRequestSent can close it once the
                // presenter answers.
                dialog = dialogMore;
                presenter.askForAmbassador(instagramName.getText().toString(), ownDescription.getText().toString());
            }
        });

        dialogMore.show();

    }

    /**
     * Opens UCrop on the given source and writes to destination with a square ratio and a result
     * of at most 512 by 512 pixels. The crop result is delivered to the activity, not to this
     * object.
     */
    private void startCrop(Uri imageUri, Uri destination) {
        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setToolbarTitle("Bild bearbeiten");
        options.setToolbarColor(color);
        options.setStatusBarColor(color);
        options.setActiveWidgetColor(color);
        com.yalantis.ucrop.UCrop.of(imageUri, destination)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(512, 512)
                .withOptions(options)
                .start(activity);

    }

    private void setupHelpMenu(Fragment fragment, View view) {
        View helpSection = view.findViewById(R.id.menu_help_support);
        helpSection.setOnClickListener(v -> {
            AppSettingsActivity.showSupportDialog(fragment.getActivity(), (ViewGroup) view);
        });
    }

    private void setupSettingsMenu(Fragment fragment, View view) {
        View settingsSection = view.findViewById(R.id.menu_app_settings);
        settingsSection.setOnClickListener(view1 -> {
            Intent intent = new Intent(fragment.getActivity(), AppSettingsActivity.class);
            fragment.getActivity().startActivity(intent);
        });
    }

    /**
     * Builds the edit menu from two flags. hideLocation swaps the text of the third entry, and
     * hideAmb removes the ambassador entry. hideAmb is true once the request was sent or the
     * presenter reports an earlier request.
     */
    private void showEditOptions() {

        boolean askedAmbassador = presenter.hasAskedAmbassador();
        boolean hideLocation = preferences.getBoolean("HIDE_LOCATION", false);
        boolean hideAmb = (preferences.getBoolean("HIDE_ASK_FOR_AMBASSADOR", false) || askedAmbassador);


        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Was möchtest du machen?");


        String[] options = new String[]{"Profilbild ändern", "Deinen Heimatort ändern", "Keinen Heimatort anzeigen", "Werde Ambassador", "Hintergrundbild ändern"};

        if (hideLocation) {
            options[2] = "Heimatort anzeigen";
        }


        // Dropping the ambassador entry shifts the background entry from position 4 to 3. For
        // example, with hideAmb true, tapping the fourth row gives which = 3.
        if (hideAmb) {
            options = new String[]{options[0], options[1], options[2], options[4]};
        }


        builder.setItems(options, (dialog, which) -> {
            Log.e("ProfileCycle", "your tapped on position " + which);
            switch (which) {
                case 0:
                    showPictureSourceDialog();
                    break;
                case 1:
                    pickHomeTown();
                    break;
                case 2:
                    if (hideLocation) showLocation();
                    else confirmHideLocation();
                    break;
                case 3:
                    if (!hideAmb) {
                        showBecomeAmbassadorDialog(activity);
                        break;
                    }
                    // without the ambassador entry, position 3 is the background entry
                case 4:
                    pickBackgroundImage();
                    break;
            }
            dialog.dismiss();
        });
        builder.setNegativeButton("Abbrechen", (dialog, which) -> dialog.cancel());
        final AlertDialog dialog = builder.create();

        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(activity, R.color.lightgrey));

        dialog.getListView().setDivider(colorDrawable);
        dialog.getListView().setDividerHeight(2);

        dialog.show();


    }

    /**
     * Starts the permission request and then launches the picker straight away, without waiting
     * for the answer in this method. The activity receives the chosen image under request code
     * 888.
     */
    private void pickBackgroundImage() {
        Ask.on(activity)
                .forPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS)
                .go();
        Log.e("ProfileCycle", "You tapped on Background change!");
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(photoPickerIntent, 888);
    }

    private void pickHomeTown() {
        PlacePickerLauncher launcher = new PlacePickerLauncher();
        launcher.openPlacePicker(activity);
    }

    /**
     * Clears HIDE_LOCATION so that later refreshProfile calls and the edit menu see the location
     * as shown, then shows the row right away.
     */
    private void showLocation() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("HIDE_LOCATION", false).apply();
        editor.commit();
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.profile_Location_layout);
        layout.setVisibility(View.VISIBLE);
    }

    private void confirmHideLocation() {
        new AlertDialog.Builder(activity)
                .setTitle("Willst du deinen Heimatort nicht mehr anzeigen lassen?")
                .setNegativeButton("Abbrechen", (dialog, which) -> dialog.cancel())
                .setPositiveButton("Heimat löschen", (dialog, which) -> hideLocation())
                .create().show();

    }

    /**
     * Stores HIDE_LOCATION as true and hides the location row at once. refreshProfile later keeps
     * the row hidden while the flag is set.
     */
    private void hideLocation() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("HIDE_LOCATION", true).apply();
        editor.commit();

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.profile_Location_layout);
        layout.setVisibility(View.GONE);


    }


    /**
     * Closing the tooltip this way also records the onboarding step as done, so showEditTooltip
     * will not show it again.
     */
    private void dismissTooltip() {
        if (tooltip != null && tooltip.isShown()) {
            new OnboardingPrefs(activity).setProfileEdit(true);
            tooltip.hide();
        }

    }

    /**
     * The loading indicator is shown first and stays up until a presenter callback hides it.
     */
    private void refreshProfile() {
        boolean hideLocation = preferences.getBoolean("HIDE_LOCATION", false);


        showPictureLoading();

        username.setText(presenter.getDisplayName());
        boolean isAmbassador = presenter.isAmbassador();

        // The ambassador badge is only made visible here, never hidden, so its state comes from
        // the layout unless the user is an ambassador.
        if (isAmbassador) {
            ambassadorTitle.setVisibility(View.VISIBLE);
            ambassadorTitle.setOnClickListener(view -> {
                Intent intent = new Intent(activity, AmbassadorAndForeignProfileActivity.class);
                activity.startActivity(intent);
            });
        }

        if (presenter.getHomeLocality() != null) {
            // Strips every digit, for example a postcode. "10115 Berlin" becomes " Berlin", with
            // the leading space kept.
            String withoutNumber = presenter.getHomeLocality().replaceAll("[0-9]", "");
            location.setText(withoutNumber);
        }

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.profile_Location_layout);

        // The row is hidden either when no locality text was set or when the user chose to hide
        // it.
        if (location.getText().equals("") || hideLocation) {
            layout.setVisibility(View.GONE);
        } else
            layout.setVisibility(View.VISIBLE);


        presenter.loadProfilePictureUrl();
        presenter.loadCoverPicture();
        presenter.loadStats();

    }

    /**
     * Offers camera or gallery as the source. The camera writes its photo to temp.jpg in the
     * external cache through the FileProvider authority and returns request code 5;
     * startCropFromCamera looks for that same file name later. The gallery returns request code 3.
     */
    private void showPictureSourceDialog() {
        Ask.on(activity)
                .forPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .go();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new String[]{"Kamera", "Galerie"}, (dialog, which) -> {
            Intent mediaChooser;
            if (which == 0) {
                mediaChooser = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = new File(activity.getExternalCacheDir(), "temp.jpg");
                Uri uri = FileProvider.getUriForFile(activity, "com.dravelor.fileprovider", file);
                mediaChooser.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                activity.startActivityForResult(mediaChooser, 5);
            } else {
                mediaChooser = new Intent();
                mediaChooser.setType("image/*");
                mediaChooser.setAction(Intent.ACTION_GET_CONTENT);
                mediaChooser.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(mediaChooser, 3);
            }
            dialog.dismiss();
        }).setNegativeButton("Abbrechen", (dialog, which) -> dialog.cancel());
        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The indicator stays visible until hidePictureLoading runs. That happens after an image load
     * succeeds or fails, after a publish completes, or when a file cannot be opened or decoded.
     */
    private void showPictureLoading() {
        activity.runOnUiThread(() -> pictureLoadingIndicator.setVisibility(View.VISIBLE));
    }

    public void onResume() {
    }

    /**
     * Posted to the UI thread because presenter callbacks and Glide listeners call it.
     */
    @Override
    public void hidePictureLoading() {
        activity.runOnUiThread(() -> pictureLoadingIndicator.setVisibility(View.GONE));
    }

    @Override
    public void showMessage(int strResourceId) {

        activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(strResourceId), Toast.LENGTH_SHORT).show());
    }


    /**
     * Updates the comment count, deal count and average rating. A count of zero leaves its view
     * unchanged, and the comments section only becomes clickable when there are comments. Each
     * view is null-checked before use.
     */
    @Override
    public void showStats(int comments, int deals, List<BigDecimal> ratings) {

        if (comments != 0 && profileCommentsSection != null && commentsView != null) {
            commentsView.setText(comments + "");
            profileCommentsSection.setOnClickListener(view -> {
                Intent intent = new Intent(activity, CommentsActivity.class);
                activity.startActivity(intent);
            });

        }

        if (deals != 0 && dealsView != null) activity.runOnUiThread(() -> dealsView.setText("" + deals));

        double percentage = 0;
        double counter = 0;
        // intValue drops the fraction of each rating, so 4.5 counts as 4.
        for (BigDecimal i : ratings) {
            counter = counter + i.intValue();
        }

        // A zero sum, including an empty list, skips the update and avoids dividing by zero. For
        // example, ratings 4, 5 and 3 give a sum of 12 and an average of 4. 4 * 100 / 5 = 80, so
        // the view shows "80 %" and the donut gets 80.
        if (counter != 0) {
            percentage = counter / ratings.size();
            percentage = percentage * 100 / 5;

            double finalPercentage = percentage;

            if (ratingView != null)
                activity.runOnUiThread(() -> ratingView.setText(String.format(Locale.getDefault(), "%.0f", finalPercentage) + " %"));

            if (ratingDonut != null)
                activity.runOnUiThread(() -> ratingDonut.setProgress((int) finalPercentage));

        }


    }

    /**
     * Must run before any other method. The views are bound first, and the preferences are loaded
     * before the edit click handler and refreshProfile read them.
     */
    public void init(Fragment fragment, View view) {

        this.rootView = view;
        activity = (MainActivity) fragment.getActivity();
        ButterKnife.bind(this, view);
        // Registers this object with the hosting activity.
        activity.setProfileCycle(this);
        presenter = new ProfilePresenter();
        presenter.attachView(this);
        setupSettingsMenu(fragment, view);
        setupHelpMenu(fragment, view);

        preferences = activity.getSharedPreferences("HIDE", Context.MODE_PRIVATE);


        edit.setOnClickListener(view1 -> {
            dismissTooltip();
            showEditOptions();
        });

        refreshProfile();

    }

    /**
     * Re-encodes the chosen image as PNG bytes and passes them to the presenter. On any
     * IOException, including a URI that cannot be opened or a file that is not an image, it hides
     * the indicator, shows an error toast and uploads nothing. The try-with-resources block closes
     * the input stream in every case.
     */
    public void uploadImage(Uri uri) {
        activity.runOnUiThread(() -> Toast.makeText(activity, "Upload gestartet", Toast.LENGTH_LONG).show());
        showPictureLoading();
        ByteArrayInputStream byteArrayInputStream;

        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            // The picked image is decoded and re-encoded as PNG. For PNG the quality argument of
            // 100 has no effect. A file that is no image decodes to null.
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, new BitmapFactory.Options());
            if (bitmap == null) {
                throw new IOException("No image: " + uri);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] data = stream.toByteArray();
            byteArrayInputStream = new ByteArrayInputStream(data);
            // Kept so that showPickedPicture can show the local image before the upload finishes.
            imageUri = uri;
            presenter.uploadProfilePicture(byteArrayInputStream);
        } catch (IOException e) {
            hidePictureLoading();
            Toast.makeText(activity, "Fehler beim Öffnen der Datei!", Toast.LENGTH_LONG).show();
            Log.d("ProfileCycle", "Upload failed with Cause: " + e.getMessage());
        }


    }

    /**
     * Shows the new background locally at once when its bytes are given, and always forwards the
     * stream and length to the presenter for upload.
     */
    public void uploadBackground(ByteArrayInputStream byteArrayInputStream, byte[] bgPic, int length) {
        if (bgPic != null) Glide.with(activity).load(bgPic).into(customBackground);
        presenter.uploadBackground(byteArrayInputStream, length);
    }

    /**
     * Crops the picked gallery image into crop_temp.jpg in the external cache.
     */
    public void handleCropResult(Intent data) {
        File destinationFileName = new File(activity.getExternalCacheDir(), "crop_temp.jpg");
        startCrop(data.getData(), Uri.fromFile(destinationFileName));
    }

    /**
     * Loading is posted to the picture view's queue. Returning false on success lets Glide display
     * the image. Returning true on failure tells Glide that the error is handled, and the dummy
     * avatar is loaded in its place. Both paths hide the loading indicator.
     */
    @Override
    public void showProfilePicture(String uri) {
        picture.post(() -> Glide.with(activity.getApplicationContext())
                .load(uri)
                .centerCrop()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        ProfileCycle.this.hidePictureLoading();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        ProfileCycle.this.hidePictureLoading();
                        Glide.with(activity.getApplicationContext())
                                .load(Integer.valueOf(R.drawable.img_dummy_avatar))
                                .centerCrop()
                                .into(picture);
                        return true;
                    }
                })
                .into(picture)
        );

    }

    /**
     * A null byte array leaves the current background. The view's current size is read inside the
     * posted runnable and used as the decode size.
     */
    @Override
    public void showCoverPicture(byte[] bytes) {
        if (bytes == null) return;
        customBackground.post(() -> Glide.with(activity.getApplicationContext())
                .load(bytes)
                .override(customBackground.getWidth(), customBackground.getHeight())
                .into(customBackground)
        );
    }


    @Override
    public void showPickedPicture() {
        if (imageUri != null) {
            activity.runOnUiThread(() -> Glide.with(activity).load(imageUri).into(picture));
        }
    }

    /**
     * Empty or null addresses are ignored, so the previous text stays. Digits are stripped the
     * same way as in refreshProfile.
     */
    public void setLocation(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        String withoutNumber = address.replaceAll("[0-9]", "");
        location.setText(withoutNumber);

    }

    @Override
    public void showDummyAvatar() {
        // A failed profile picture lookup hides the indicator and resets the picture to the dummy
        // avatar.
        picture.post(() -> {
            hidePictureLoading();
            Glide.with(activity.getApplicationContext())
                    .load(Integer.valueOf(R.drawable.img_dummy_avatar))
                    .into(picture);
        });
    }

    /**
     * The stored flag removes the ambassador entry from later edit menus. The method relies on
     * dialog having been set by the submit handler before the presenter calls back.
     */
    @Override
    public void onAmbassadorRequestSent() {

        preferences.edit().putBoolean("HIDE_ASK_FOR_AMBASSADOR", true).apply();
        dialog.cancel();
        dialog.dismiss();
        dialog = null;

        activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.thanks_for_your_message), Toast.LENGTH_SHORT).show());


    }

    @Override
    public void showGenericError() {
        activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show());
    }

    /**
     * Searches the external cache directory for the camera's temp.jpg and crops it into
     * crop_temp.jpg.
     */
    public void startCropFromCamera() {
        File tempImage = new File(activity.getExternalCacheDir().toString());
        File localImage = tempImage;
        for (File f : tempImage.listFiles()) {
            if (f.getName().equals("temp.jpg")) {
                localImage = f;
                break;
            }
        }

        File destinationFileName = new File(activity.getExternalCacheDir(), "crop_temp.jpg");
        startCrop(Uri.fromFile(localImage), Uri.fromFile(destinationFileName));

    }


    /**
     * Any earlier tooltip is removed first, so at most one is attached. Nothing is shown before
     * init has set the activity, or once the onboarding flag is set. A touch inside the tooltip
     * closes it and an outside touch does not. Only a close by the user stores the onboarding
     * flag.
     */
    public void showEditTooltip() {

        if (tooltip != null) {
            tooltip.remove();
        }

        if (activity == null) return;

        OnboardingPrefs prefs = new OnboardingPrefs(activity);
        if (prefs.isProfileEdit()) return;

        tooltip = Tooltip.make(activity, new Tooltip.Builder(101)
                .anchor(edit, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), -1L)
                .text(activity.getResources(), R.string.tooltip_profile_edit)
                .maxWidth(activity.getResources(), R.dimen.tooltip_width)
                .withArrow(true)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT).withOverlay(false)
                .withCallback(new Tooltip.Callback() {
                    @Override
                    public void onTooltipFailed(Tooltip.TooltipView view) {

                    }

                    @Override
                    public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {

                        if (fromUser) {
                            prefs.setProfileEdit(true);
                        }

                    }

                    @Override
                    public void onTooltipShown(Tooltip.TooltipView view) {

                    }

                    @Override
                    public void onTooltipHidden(Tooltip.TooltipView view) {

                    }
                }).withStyleId(R.style.TooltipLayoutStyle).build());

        tooltip.show();

    }

}
