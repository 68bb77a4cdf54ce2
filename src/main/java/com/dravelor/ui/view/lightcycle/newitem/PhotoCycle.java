/*
 * Manages three photo slots for a new item. Each slot's button opens a camera-or-gallery picker,
 * and the chosen picture is cropped to a square PNG in the external cache. The cropped file's URI
 * is stored in the slot and shown with rounded corners. After the camera or gallery returns,
 * cropLatestCameraPhoto or cropPickedImage starts the crop, and addImage stores the crop result in
 * the slot held by selectedIndex. imageUris, selectedIndex, latestCameraFileName and deletedImages
 * are the state that saveState writes and restoreState reads back, and deleteCachedFiles removes
 * the temporary files afterwards.
 */
package com.dravelor.ui.view.lightcycle.newitem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindColor;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.dravelor.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PhotoCycle {

    private Activity activity;
    /**
     * Slot (0 to 2) whose button was tapped last. addImage writes into this slot, so it must still
     * hold the tapped slot when the crop result arrives, which is why saveState keeps it.
     */
    private int selectedIndex;
    /**
     * One URI per slot, null while the slot is empty. loadImage and restoreState read indexes 0 to
     * 2, so any array set here needs at least three entries.
     */
    private Uri[] imageUris = new Uri[3];
    /**
     * Name of the temp file the camera was told to write into, kept so cropLatestCameraPhoto can
     * find it in the cache after the camera returns.
     */
    private String latestCameraFileName = null;

    /**
     * Filled by ButterKnife.bind in the constructor; the order of the ids gives each button its
     * slot index.
     */
    @BindViews({R.id.new_item_image_0, R.id.new_item_image_1, R.id.new_item_image_2})
    ImageButton[] imageViews;

    @BindColor(R.color.colorAccent)
    int accentColor;

    /**
     * Names from imageNames whose slot got a new picture, each mapped to that slot index; a name
     * is entered only once.
     */
    private HashMap<String, Integer> deletedImages = new HashMap<>();

    /**
     * Names of images that already fill slots, listed by slot position; the list stays empty
     * unless setImageNames is called.
     */
    private List<String> imageNames = new ArrayList<>();

    /**
     * Binding must come before the listeners, since imageViews is null until bind fills it from
     * the activity's views. Each listener stores its slot in selectedIndex and opens the picker
     * with it.
     */
    public PhotoCycle(Activity activity) {
        this.activity = activity;
        ButterKnife.bind(this, activity);
        imageViews[0].setOnClickListener(v -> showPickerDialog(selectedIndex = 0));

        imageViews[1].setOnClickListener(v -> showPickerDialog(selectedIndex = 1));

        imageViews[2].setOnClickListener(v -> showPickerDialog(selectedIndex = 2));
    }

    /**
     * Opens the uCrop screen on the activity, which receives the outcome through its activity
     * results. The output is a square PNG of at most 512 by 512 pixels written to
     * imageDestination, with toolbar, status bar and controls in the accent color.
     */
    private void startCrop(Uri sourceUri, Uri imageDestination) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarTitle("Bild bearbeiten");
        options.setToolbarColor(accentColor);
        options.setStatusBarColor(accentColor);
        options.setActiveWidgetColor(accentColor);
        options.withMaxResultSize(512, 512);
        options.withAspectRatio(1, 1);
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        UCrop.of(sourceUri, imageDestination)
                .withOptions(options)
                .start(activity);
    }

    /**
     * Draws bmp into a new bitmap of equal size and config through a clamped BitmapShader, filling
     * only a rounded rectangle with 10 dp corner radii, so the corners of the fresh bitmap are
     * left undrawn. For example, at density 2.0 the radius is 20 px.
     */
    private Bitmap roundCorners(Bitmap bmp) {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), dpToPx(10), dpToPx(10), paint);
        return output;
    }

    /**
     * Reads the file at uri.getPath(), so the URI must carry a plain file path, as those from
     * Uri.fromFile or saveBitmapToCache do; default options decode at full size.
     */
    private Bitmap decodeImage(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(uri.getPath(), options);
    }

    /**
     * Choice 0 starts the camera flow. Any other choice opens a chooser for any image type, whose
     * result returns to the activity with request code 3.
     */
    private void showPickerDialog(int index) {
        selectedIndex = index;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new CharSequence[]{"Kamera", "Galerie"}, (dialog, which) -> {
            if (which == 0) {
                launchCamera();
            } else {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(i, 3);
            }
            dialog.dismiss();
        })
                .setNegativeButton("Abbrechen", (dialog, which) -> dialog.cancel());
        AlertDialog picker = builder.create();
        picker.getListView().setDivider(new ColorDrawable(ContextCompat.getColor(activity, R.color.lightgrey)));
        picker.getListView().setDividerHeight(2);
        picker.show();
    }

    /**
     * Rounds dp times screen density to whole pixels; for example, 125 dp at density 1.5 is 187.5,
     * which rounds to 188.
     */
    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Creates a new empty PNG file in the external cache whose name starts with PHOTOCYCLE_ and
     * the current second. createTempFile adds a unique part, so two calls in the same second still
     * give different files, and the prefix is what deleteCachedFiles matches. The mkdir result is
     * ignored because the directory may already exist.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PHOTOCYCLE_" + timeStamp + "_";

        File tempDir= new File(activity.getExternalCacheDir().toString());
        tempDir.mkdir();
        return File.createTempFile(imageFileName, ".png", tempDir);
    }

    /**
     * Does nothing when no app can take pictures or the target file can't be created. The camera
     * writes its photo into the file through a FileProvider content URI, and the activity gets the
     * result with request code 5.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                latestCameraFileName = photoFile.getName();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider configured for the app that covers the
                // cache directory, otherwise getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(activity,
                        "com.dravelor.fileprovider",
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, 5);
            }
        }
    }

    /**
     * Writes bitmap as PNG into the external cache under a SWAPPER_ name with the current second.
     * It returns a URI parsed from the absolute path, whose getPath is that path, so decodeImage
     * can read it. The name lacks the PHOTOCYCLE prefix, so deleteCachedFiles keeps these files.
     * When the file can't be opened, the error is only printed and the URI is still returned.
     */
    public Uri saveBitmapToCache(Bitmap bitmap) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "SWAPPER_" + timeStamp + "_";
        File photo = new File(activity.getExternalCacheDir(), imageFileName);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(photo);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); //100-best quality
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return Uri.parse(photo.getAbsolutePath());
    }

    /**
     * Looks up the camera's file by latestCameraFileName and crops it into a new temp file.
     * cacheDir is reused to hold the match; if no name matches, the directory itself stays the
     * crop source.
     */
    public void cropLatestCameraPhoto() {
        File cacheDir = new File(activity.getExternalCacheDir().toString());
        for (File f : cacheDir.listFiles()) {
            if (f.getName().equals(latestCameraFileName)) {
                cacheDir = f;
                break;
            }
        }
        try {
            File destinationPhoto = createImageFile();
            startCrop(Uri.fromFile(cacheDir), Uri.fromFile(destinationPhoto));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * View changes run through runOnUiThread, while the decode and rounding run on the calling
     * thread. After showing the slot, it reveals the next slot's button and sizes all three
     * buttons by how many slots are filled. It then puts slot 0's picture on the background card
     * under the dark layer.
     */
    public void loadImage(int index) {
        activity.runOnUiThread(() -> {
            imageViews[index].setVisibility(View.VISIBLE);
            imageViews[index].setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViews[index].setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        });
        Bitmap image = roundCorners(decodeImage(imageUris[index]));
        activity.runOnUiThread(() -> imageViews[index].setImageBitmap(image));
        int amountOfImages = 0;

        for (int i = 0; i < 3; i++) {
            if (imageUris[i] != null) {
                amountOfImages++;
            }
        }
        // Reveals the following slot's button so another picture can be added; for index 2 there
        // is no next button.
        if (index + 1 < imageViews.length) {
            if (imageViews[index + 1].getVisibility() != View.VISIBLE) {
                activity.runOnUiThread(() -> imageViews[index + 1].setVisibility(View.VISIBLE));
            }
        }
        // Sizes shrink as slots fill. One picture gives slot 0 125 dp and slot 1 120 dp. Two give
        // slots 0 and 1 120 dp and slot 2 115 dp. Zero or three give all slots 115 dp. For
        // example, pictures in slots 0 and 2 count as 2.
        switch (amountOfImages) {
            case 1:
                imageViews[0].getLayoutParams().height = dpToPx(125);
                imageViews[0].getLayoutParams().width = dpToPx(125);
                imageViews[1].getLayoutParams().height = dpToPx(120);
                imageViews[1].getLayoutParams().width = dpToPx(120);
                break;
            case 2:
                for (ImageButton ib : imageViews) {
                    ib.getLayoutParams().height = dpToPx(120);
                    ib.getLayoutParams().width = dpToPx(120);
                }
                imageViews[2].getLayoutParams().height = dpToPx(115);
                imageViews[2].getLayoutParams().width = dpToPx(115);
                break;
            default:
                for (ImageButton ib : imageViews) {
                    ib.getLayoutParams().height = dpToPx(115);
                    ib.getLayoutParams().width = dpToPx(115);
                }
        }


        ImageView backgroundCard = (ImageView) activity.findViewById(R.id.background_card_view);
        ImageView darkMaker = (ImageView) activity.findViewById(R.id.dark_maker);
        activity.runOnUiThread(() -> {
            // The background shows slot 0 whichever slot was just loaded.
            backgroundCard.setImageURI(imageUris[0]);
            darkMaker.setVisibility(View.VISIBLE);
        });

    }

    public void setImageUri(int index, Uri imageUri) {
        imageUris[index] = imageUri;
    }

    /**
     * data.getData() is the picked image's URI; the crop writes into a new PHOTOCYCLE temp file.
     */
    public void cropPickedImage(Intent data) {
        try {
            File destinationPhoto = createImageFile();
            startCrop(data.getData(), Uri.fromFile(destinationPhoto));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the slot already holds a stored image named in imageNames, that name is recorded as
     * deleted with its slot before the new URI replaces it. For example, with imageNames [a, b]
     * and selectedIndex 1, deletedImages gets b mapped to 1. With selectedIndex 2 nothing is
     * recorded, since size minus one is 1, which is less than 2.
     */
    public void addImage(Uri result) {
        if (imageNames != null && imageNames.size() - 1 >= selectedIndex) {
            String keyToDelete = imageNames.get(selectedIndex);
            if (!deletedImages.keySet().contains(keyToDelete)) {
                deletedImages.put(keyToDelete, selectedIndex);
            }
        }
        imageUris[selectedIndex] = result;
        loadImage(selectedIndex);
    }

    /**
     * These keys must match the ones restoreState reads.
     */
    public void saveState(Bundle outState) {
        outState.putString("latestCameraPhotoFilename", latestCameraFileName);
        outState.putInt("image", selectedIndex);
        outState.putSerializable("deletedImages", deletedImages);
        outState.putParcelableArray("images", imageUris);
    }

    public void setDeletedImages(HashMap<String, Integer> deletedImages) {
        this.deletedImages = deletedImages;
    }

    public void setImageNames(List<String> imageNames) {
        this.imageNames = imageNames;
    }

    public void setImageUris(Uri[] imageUris) {
        this.imageUris = imageUris;
    }

    public Uri getImageUri(int index) {
        return imageUris[index];
    }

    /**
     * Deletes every file in the external cache whose name starts with PHOTOCYCLE, which covers
     * camera captures and crop results from createImageFile; delete results are ignored.
     */
    public void deleteCachedFiles() {
        File cacheDir = new File(activity.getExternalCacheDir().toString());
        for (File f : cacheDir.listFiles()) {
            if (f.getName().startsWith("PHOTOCYCLE")) {
                f.delete();
            }
        }
    }


    /**
     * Restores the slots, selected slot, camera file name and deleted-image map from saveState's
     * keys. It then redraws each filled slot in order 0 to 2, so each also reveals the next
     * button. A missing images array leaves the current slots in place, and a missing selected
     * slot falls back to 0.
     */
    public void restoreState(Bundle savedInstanceState) {
        // A bundle that was parceled gives back a Parcelable[], so the URIs are copied over.
        Parcelable[] images = savedInstanceState.getParcelableArray("images");
        if (images != null) {
            setImageUris(Arrays.copyOf(images, images.length, Uri[].class));
        }

        selectedIndex = savedInstanceState.getInt("image", 0);
        latestCameraFileName = savedInstanceState.getString("latestCameraPhotoFilename");

        for (int i = 0; i < 3; i++) {
            if (getImageUri(i) != null) {
                loadImage(i);
            }
        }

        HashMap<String, Integer> deletedImages = (HashMap<String, Integer>) savedInstanceState.getSerializable("deletedImages");
        setDeletedImages(deletedImages);
    }

    /**
     * Returns the slot array itself, so changes made through it change the slots.
     */
    public Uri[] getImageUris() {
        return imageUris;
    }

    public HashMap<String, Integer> getDeletedImages() {
        return deletedImages;
    }

    /**
     * Decodes each filled slot's file at full size without rounded corners. The result has one
     * entry per slot, and empty slots stay null.
     */
    public Bitmap[] getBitmaps() {
        Bitmap[] bitmaps = new Bitmap[imageUris.length];
        for (int i = 0; i < imageUris.length; i++) {
            if (imageUris[i] != null) {
                bitmaps[i] = decodeImage(imageUris[i]);
            }
        }
        return bitmaps;
    }
}
