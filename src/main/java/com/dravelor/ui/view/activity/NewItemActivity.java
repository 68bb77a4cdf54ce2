/*
 * Runs the screen for entering a new item. NewItemCycle owns the form, and a PhotoCycle created
 * with the content view handles images. Setup inflates the layout, styles the toolbar and keeps
 * the title blank until the app bar fully collapses. It then checks permissions and starts
 * location updates once all five are granted, either at once or in the permission callback.
 * Activity results are routed by request code: 3 and 5 lead to cropping, the crop result adds an
 * image, and 110 delivers a picked place. On state save, the form values and photos are written to
 * the bundle under fixed keys.
 */
package com.dravelor.ui.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.ui.view.lightcycle.newitem.NewItemCycle;
import com.dravelor.ui.view.lightcycle.newitem.PhotoCycle;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewItemActivity extends LightCycleAppCompatActivity<NewItemActivity> {

	// Light Cycle OOP Magic
	NewItemCycle newItemCycle = new NewItemCycle();
    /**
     * Built in setActivityContentView because it takes the activity. It is null until then and,
     * unlike newItemCycle, is not lifted by the binder.
     */
    PhotoCycle photoCycle;

	@Override
	protected void setActivityContentView() {
		setContentView(R.layout.activity_new_item);

		// Replacing ActionBar with Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		photoCycle = new PhotoCycle(this);

		// Adding Back Button on ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Styling the ActionBar title
		Spannable title =
				new SpannableString(getSupportActionBar().getTitle());
		title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
				0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		title.setSpan(new RelativeSizeSpan(0.8f),
				0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		getSupportActionBar().setTitle(title);
		// The styled title set just before is replaced by a single space, so the expanded toolbar
		// shows no text; the offset listener puts the text title in when the bar collapses.
		getSupportActionBar().setTitle(" ");

		// Collapsing Toolbar
		AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar_layout);
		appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean collapsed = false;
			// -1 marks the scroll range as not yet read; it is read once, on the first offset
			// callback.
			int scrollDistance = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (scrollDistance == -1) {
					scrollDistance = appBarLayout.getTotalScrollRange();
				}
				// verticalOffset runs from 0 when expanded down to minus the total scroll range
				// when fully collapsed. With a range of 300, an offset of -300 gives 0, which
				// shows the title and hides the location button.
				if (scrollDistance + verticalOffset == 0) {
					getSupportActionBar().setTitle("Neuer Artikel");
					collapsed = true;
					newItemCycle.getLocationButton().setVisibility(View.GONE);
				} else if (collapsed) {
					getSupportActionBar().setTitle(" ");
					collapsed = false;
					newItemCycle.getLocationButton().setVisibility(View.VISIBLE);
				}
			}
		});

		checkPermissions();
	}

	private void checkPermissions() {
		// Location updates start right away only when all five camera, storage and location
		// permissions are already granted. If any one is missing, all five are requested together.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {

			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
				newItemCycle.startLocationUpdates(this);
			}

		} else {
			// Request code 912 is matched in onRequestPermissionsResult, which either starts
			// location updates or closes the screen.
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			}, 912);
		}
	}

    /**
     * Returns null if called before setActivityContentView has run.
     */
    public PhotoCycle getPhotoCycle() {
        return photoCycle;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// These request codes are checked before the place picker switch. Code 3 hands the
		// returned intent to cropPickedImage, and code 5 crops the latest camera photo without
		// using the intent. UCrop's result then adds the cropped image by its output URI, so each
		// image passes through two results.
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			photoCycle.cropPickedImage(intent);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 5) {
			photoCycle.cropLatestCameraPhoto();
		} else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
			photoCycle.addImage(UCrop.getOutput(intent));
		} else {
			// Reached for any other combination. A successful 110 delivers the picked place and a
			// failed 110 shows a toast; every other code, including failed crop or photo results,
			// is ignored.
			switch (resultCode) {
				case Activity.RESULT_OK:
					switch (requestCode) {
						// Google map place picker
						case 110:
							Place place = PlacePicker.getPlace(this, intent);
							newItemCycle.onPlaceSelected(place);

							break;
					}
					break;

				default: // if not successful
					if (requestCode == 110)
						Toast.makeText(getApplicationContext(), "Fehler beim Speichern deines Standorts.", Toast.LENGTH_SHORT).show();

			}
		}
	}

    @Override
	public void onBackPressed() {
		// The canceled result is set before finish so the caller receives RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 912: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					// A single denied entry shows the toast and closes the screen, and the return
					// keeps location updates from starting.
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(this, "Du kannst leider keinen Artikel ohne diese Berechtigungen hochladen.",
									Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
					}
					// Reached only when every requested permission came back granted.
					newItemCycle.startLocationUpdates(this);
				} else {
					Toast.makeText(this, "Du kannst leider keinen Artikel ohne diese Berechtigungen hochladen.",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This screen's own values are written only when the camera and storage permissions are
		// granted; the views, fragments and cycles are saved in any case.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			// saving title, description, hashtags, interval highlights
			saveViewStates(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Writes the form's values under fixed string keys, so anything reading the bundle must use
	 * the same names. editableItem and categoryDetails go in through putSerializable, so Item must
	 * implement Serializable for this call to compile.
	 */
	private void saveViewStates(Bundle outState) {
		String title = newItemCycle.title.getText().toString();
		String description = newItemCycle.description.getText().toString();
		ArrayList<String> hashtags = newItemCycle.getHashtags();
		long maxValue = newItemCycle.getMaxValue();
		long minValue = newItemCycle.getMinValue();
		int itemCategory = newItemCycle.getSelectedCategory();
		int conditionSeekbarProgress = newItemCycle.getConditionProgress();
		TreeMap categoryDetails = newItemCycle.getCategoryValues();
		final Item editableItem = newItemCycle.getEditableItem();
		final ArrayList<Integer> selectedCategoriesInDialog =
				newItemCycle.getSelectedCategoryIndices();
		final ArrayList<String> chosenCategoryNames = newItemCycle.getChosenCategoryNames();

		final double[] itemLocationLatLng = newItemCycle.getLocationLatLng();

		outState.putString("title", title);
		outState.putString("description", description);
		outState.putStringArrayList("hashtags", hashtags);
		outState.putLong("maxValue", maxValue);
		outState.putLong("minValue", minValue);
		outState.putInt("selectedCategory", itemCategory);
		outState.putSerializable("categoryDetails", categoryDetails);
		outState.putInt("conditionSeekbarProgress", conditionSeekbarProgress);

		outState.putDoubleArray("itemLocationLatLng", itemLocationLatLng);
		outState.putSerializable("editableItem", editableItem);
		outState.putIntegerArrayList("selectedCategoriesInDialog", selectedCategoriesInDialog);
		outState.putStringArrayList("chosenCategories", chosenCategoryNames);

		// The photo cycle adds its own entries to the same bundle, so its keys must not clash with
		// the ones above.
		photoCycle.saveState(outState);
	}

	public void submitItemClick(View view) {
		newItemCycle.submitItemClick(view);
	}

	/**
	 * The view argument is unused. The call always hides the stub and shows the optional section,
	 * so repeating it changes nothing.
	 */
	public void showOptionalViews(View view) {
		findViewById(R.id.new_item_optional_stub).setVisibility(View.GONE);
		findViewById(R.id.new_item_optional).setVisibility(View.VISIBLE);
	}
}
