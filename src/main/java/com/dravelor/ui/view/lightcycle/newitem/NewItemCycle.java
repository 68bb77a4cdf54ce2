/*
 * Runs the form for creating or editing an item as a lifecycle component of NewItemActivity. On
 * create it binds the views and wires their listeners, then fills the form from a saved bundle or
 * from an item passed in the intent. Picking a category inflates a value-range panel: its seekbar
 * limit comes from the category's filters, and its option chips share the categoryValues map.
 * Choosing an option that has its own limit rebuilds that range. The location is held as
 * [latitude, longitude] and comes from Geocoder updates, the presenter's home locality or the
 * place picker. upload checks the form, copies every input into an Item and hands it with the
 * photo bitmaps to the presenter, whose onItemSaved or onSaveFailed callback ends the flow.
 */
package com.dravelor.ui.view.lightcycle.newitem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.json.GenericJson;
import com.greenfrvr.hashtagview.HashtagView;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.model.Item;
import com.dravelor.ui.base.ImagePresenter;
import com.dravelor.ui.contract.ItemImageContract;
import com.dravelor.ui.view.activity.NewItemActivity;
import com.dravelor.ui.view.adapter.CategoryAdapter;
import com.dravelor.ui.view.adapter.CategoryItem;
import com.dravelor.ui.view.lightcycle.dialog.PlacePickerLauncher;
import com.dravelor.ui.view.lightcycle.ownarticles.OwnArticlesCycle;
import com.dravelor.utils.Category;
import com.dravelor.utils.CategoryList;
import com.dravelor.utils.filter.ChipFilterBuilder;
import com.dravelor.utils.location.Geocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NewItemCycle extends DefaultActivityLightCycle implements Geocoder.OnLocationRefreshListener, ChipFilterBuilder.OptionSelectedListener, ItemImageContract.ItemImageView {
    /**
     * Gives the last known location and the street, city and country lookups. This cycle receives
     * its refreshes once startLocationUpdates has been called.
     */
    private Geocoder locationHelper = new Geocoder();
    /**
     * Holds the chosen option of each detail group, keyed by "types" for a flat option list or by
     * the group label otherwise. It is passed to every ChipFilterBuilder, cleared when a new
     * category is picked, and copied key by key into the item's additional details on upload.
     * getCategoryValues casts it back to TreeMap.
     */
    private Map<String, String> categoryValues = new TreeMap<>();
    //region UI References
    @BindColor(R.color.colorAccent)
    int accentColor;
    @BindView(R.id.new_item_add_hashtag)
    EditText addHashtag;
    @BindView(R.id.new_item_circle1)
    TextView circle1;
    @BindView(R.id.new_item_circle2)
    TextView circle2;
    @BindView(R.id.new_item_circle3)
    TextView circle3;
    @BindView(R.id.new_item_collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.new_item_condition_desc)
    EditText conditionDescription;
    @BindView(R.id.new_item_conditionRating)
    SeekBar conditionSeekbar;
    @BindView(R.id.new_item_conditionTextView)
    TextView conditionTextView;
    @BindView(R.id.new_item_description)
    public EditText description;
    @BindView(R.id.new_item_hashtags)
    HashtagView hashtagView;
    @BindView(R.id.new_item_choose_trade_categories_btn)
    TextView choose_trade_categories_btn;
    @BindView(R.id.new_item_choose_trade_categories_view)
    HashtagView choose_trade_categories_view;
    @BindView(R.id.new_item_location2)
    Button location;
    @BindColor(R.color.colorPrimary)
    int primaryColor;
    @BindView(R.id.activity_new_item)
    ViewGroup root;
    @BindView(R.id.new_item_shipment_no)
    TextView shipmentNo;
    @BindView(R.id.new_item_shipment_yes)
    TextView shipmentYes;
    @BindView(R.id.new_item_title)
    public EditText title;
    //endregion
    //region Member vars
    //List of hashtags
    private List<String> hashtags = new ArrayList<>();

    /**
     * These views live in the inflated new_item_value panel, not in the activity layout. They stay
     * null until a category is picked, restored or loaded, and each newly inflated panel replaces
     * all five.
     */
    private CrystalRangeSeekbar valueSeekbar;
    private TextView minValueText;
    private TextView maxValueText;
    private EditText minValueEdit;
    private EditText maxValueEdit;

    //Image-upload
    private ItemImageContract.ItemImagePresenter presenter;
    private PhotoCycle photoCycle;
    private CategoryAdapter categoryAdapter;
    private CategoryAdapter tradeCategoryAdapter;
    private Activity activity;
    /**
     * Set when upload starts. Reset by showValidationError and onSaveFailed; on success the
     * activity finishes instead.
     */
    private boolean uploading = false;  //Flag to avoid double uploads of items
    /**
     * Index 0 is latitude and index 1 is longitude. Item stores the pair the other way round, so
     * upload and fillFromItem swap the two.
     */
    private double[] locationLatLng = null; //Latitude and longitude of the article's location
    /**
     * CategoryList index of the main category. It equals the position in categoryAdapter because
     * that adapter has no header. -1 means none is chosen, which stops upload for a new item.
     */
    private int selectedCategory = -1;
    /**
     * Titles shown in the trade-category view. They are rebuilt from selectedCategoryIndices
     * whenever that dialog's done button is pressed or an item is loaded.
     */
    private ArrayList<String> chosenCategoryNames = new ArrayList<>();
    /**
     * CategoryList indices of the trade categories. In the trade grid each index is the position
     * minus one, because position 0 holds the "all" header. An empty list stands for all
     * categories.
     */
    private ArrayList<Integer> selectedCategoryIndices = new ArrayList<>();
    private Item editableItem;  //Item being edited, null when a new item is created
    /**
     * Set by the two shipment buttons and by fillFromItem, and sent to the item as 1 or 0.
     */
    private boolean shipping;
    /**
     * True only while the seekbar listener writes its values into the min/max fields, so the text
     * watchers skip those writes instead of pushing them back to the seekbar.
     */
    private boolean updatingValues = false;
    /**
     * The watchers setupValueInputs put on the min/max fields, taken off again when an option
     * with its own limit sets the range up anew on the same fields.
     */
    private TextWatcher minValueWatcher;
    private TextWatcher maxValueWatcher;
    //endregion

    private int dpToPx(int dp) {
        // Converts density-independent pixels to pixels and rounds the result; for example, 10 dp
        // at a density of 2.0 gives 20 px.
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    //Get the index of the selected option in the array of values
    private int indexOfOption(String selectedOption, String[] options) {
        // Linear search that returns the first equal entry, or -1 when the option is absent. The
        // result is passed on as a chip preselection index.
        for (int i = 0; i < options.length; i++) {
            if (selectedOption.equals(options[i]))
                return i;
        }

        return -1;
    }

    /**
     * Builds the grid items from CategoryList indices 0 to 18 in order, each with its white icon.
     */
    private CategoryAdapter buildCategoryAdapter(boolean hasHeader) {
        //Build the adapter's items
        List<CategoryItem> categoryItems = new ArrayList<>();

        // With a header, an "all" entry sits at position 0 and shifts every category one position
        // down. The trade dialog relies on this when it stores position minus one.
        if (hasHeader)
            categoryItems.add(new CategoryItem(R.mipmap.all, activity.getString(R.string.all)));

        for (int i = 0; i < 19; i++) {
            Category c = CategoryList.getCategory(i);

            CategoryItem item = new CategoryItem(c.getIconWhite(), c.getTitle());
            categoryItems.add(item);
        }

        return new CategoryAdapter(activity, categoryItems);
    }

    /**
     * Rebuilds the detail chips from values saved in a bundle. Each group's saved option is
     * preselected and written back into categoryValues. The method returns the chosen option that
     * has its own value limit in the filters, or null, so setupRangeSlider can size the range for
     * it.
     */
    private String addSavedCategoryDetailViews(View dialogView, Category c, int selectedCat, TreeMap savedValues) {
        ViewGroup detailContainer = (ViewGroup) dialogView.findViewById(R.id.category_details);
        String selectedDetail = null;
        LinkedHashMap<String, Integer> problems = null;

        // Filters are either a single Integer limit or a LinkedHashMap from option name to limit.
        // Only the map form can give a chosen option its own limit.
        if (c.getFilters() instanceof LinkedHashMap) {
            problems = (LinkedHashMap<String, Integer>) c.getFilters();
        }

        // Subcategories are either one flat String[] of options, stored under the key "types", or
        // a map from group label to option array with one chip group per label.
        if (c.getSubcategories() instanceof String[]) {
            //If list of problems with no types is available...
            String[] problemTypes = (String[]) c.getSubcategories();

            String preselected = (String) savedValues.get("types");
            Integer preselectionIndex = indexOfOption(preselected, problemTypes);
            // Written at once so categoryValues matches the preselected chip even if the user
            // never touches it.
            categoryValues.put("types", preselected);

            String selectedProblem = null;  //Contains type of problem with a price for it

            if (problems != null && problems.containsKey(preselected)) {
                selectedProblem = preselected;
            }

            ChipFilterBuilder builder = new ChipFilterBuilder(activity, categoryValues)
                    .setOptions(problemTypes)
                    .setGroupId(selectedCat)
                    .setPreselectedIndex(preselectionIndex);
            builder.setCallback(this);

            detailContainer.addView(builder.build());

            return selectedProblem;
        } else {
            //If list of problems with detail categories are available...
            Map<String, String[]> allProblems = (Map<String, String[]>) c.getSubcategories();

            // Iteration follows the map's key order. When several groups preselect an option that
            // has a limit, the last one wins the return value.
            for (String categoryType : allProblems.keySet()) {
                String[] problemTypes = allProblems.get(categoryType);

                String preselected = (String) savedValues.get(categoryType);
                Integer preselectionIndex = indexOfOption(preselected, problemTypes);
                categoryValues.put(categoryType, preselected);

                if (problems != null && problems.containsKey(preselected)) {
                    selectedDetail = preselected;
                }

                ChipFilterBuilder builder = new ChipFilterBuilder(activity, categoryValues)
                        .setOptions(problemTypes)
                        .setGroupId(selectedCat)
                        .setLabel(categoryType)
                        .setPreselectedIndex(preselectionIndex);
                builder.setCallback(this);

                detailContainer.addView(builder.build());
            }
            return selectedDetail;
        }
    }

    /**
     * Attaches validation to the min/max fields for the range minSeekbar..maxSeekbar. Each watcher
     * checks both fields and moves the seekbar only when the pair is valid.
     */
    private void setupValueInputs(int minSeekbar, int maxSeekbar) {
        minValueEdit.setError(null);
        maxValueEdit.setError(null);
        // Removes the watchers of the previous setup first. Otherwise their closures, with the old
        // limits, would keep validating and moving the seekbar next to the new ones.
        minValueEdit.removeTextChangedListener(minValueWatcher);
        maxValueEdit.removeTextChangedListener(maxValueWatcher);

        minValueEdit.addTextChangedListener(minValueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the field writes that the seekbar listener makes itself.
                if (updatingValues)
                    return;

                // Does nothing while either field is empty; the focus listeners below cover an
                // emptied field.
                if (minValueEdit.getText().toString().isEmpty() || minValueEdit.getText().toString().equals("")) return;
                if (maxValueEdit.getText().toString().isEmpty() || maxValueEdit.getText().toString().equals("")) return;

                // Integer.valueOf throws on text that is not an integer, so the fields must accept
                // digits only.
                int minValue = Integer.valueOf(minValueEdit.getText().toString());
                int maxValue = Integer.valueOf(maxValueEdit.getText().toString());

                // Limits 1..500, min 600 and max 300: the min field shows its error and the
                // seekbar is left unchanged.
                if (minValue > maxValue) {
                    minValueEdit.setError("Min. Wert darf nicht größer als max. Wert sein!");

                    return;
                }
                // With min 0 and limit 1, the min field gets the lower-limit error.
                if (minValue < minSeekbar) {
                    minValueEdit.setError("Min. Wert darf nicht kleiner als min. Limit sein!");

                    return;
                }

                // Both values at the upper limit collapse the range. With limit 500, min 500 and
                // max 500, the seekbar is given 499..500 while the text stays 500.
                if (minValue == maxSeekbar && maxValue == maxSeekbar) {
                    minValue -= 1;
                }

                // The other field's error is cleared only if its value is now valid as well;
                // otherwise the pair stays off the seekbar.
                if (maxValue <= maxSeekbar && maxValue >= minValue)
                    maxValueEdit.setError(null);
                minValueEdit.setError(null);
                // With min 20 and max 700 against limit 500, the min error is cleared, but the max
                // field keeps its own error and the seekbar is not moved.
                if (maxValue > maxSeekbar)
                    return;

                // The start values take effect only after apply().
                valueSeekbar.setMinStartValue(minValue);
                valueSeekbar.setMaxStartValue(maxValue);
                valueSeekbar.apply();
            }
        });

        maxValueEdit.addTextChangedListener(maxValueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingValues)
                    return;

                if (minValueEdit.getText().toString().isEmpty() || minValueEdit.getText().toString().equals("")) return;
                if (maxValueEdit.getText().toString().isEmpty() || maxValueEdit.getText().toString().equals("")) return;

                int minValue = Integer.valueOf(minValueEdit.getText().toString());
                int maxValue = Integer.valueOf(maxValueEdit.getText().toString());

                // Mirrors the min watcher: the max field is checked against the min field and the
                // upper limit.
                if (maxValue < minValue) {
                    maxValueEdit.setError("Max. Wert darf nicht kleiner als min. Wert sein!");

                    return;
                }
                // With limit 500 and max 700, the max field gets the upper-limit error and the
                // seekbar stays put.
                if (maxValue > maxSeekbar) {
                    maxValueEdit.setError("Max. Wert darf nicht größer als max. Limit sein!");

                    return;
                }

                if (minValue == maxSeekbar && maxValue == maxSeekbar) {
                    minValue -= 1;
                }

                // The min field's error is cleared only if its value also lies inside the limits.
                if (minValue >= minSeekbar && minValue <= maxSeekbar)
                    minValueEdit.setError(null);
                maxValueEdit.setError(null);
                // A minimum below the limit keeps its error and stays off the seekbar.
                if (minValue < minSeekbar)
                    return;
                valueSeekbar.setMinStartValue(minValue);
                valueSeekbar.setMaxStartValue(maxValue);
                valueSeekbar.apply();
            }
        });

        // When a field loses focus while empty, its seekbar thumb returns to the limit. The empty
        // text stays until the seekbar writes new values.
        minValueEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (minValueEdit.getText().toString().equals("") || minValueEdit.length() == 0) {
                    valueSeekbar.setMinStartValue(minSeekbar)
                            .apply();
                }
            }
        });

        maxValueEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (maxValueEdit.getText().toString().equals("") || maxValueEdit.length() == 0) {
                    valueSeekbar.setMaxStartValue(maxSeekbar)
                            .apply();
                }
            }
        });
    }

    /**
     * Refills the form from the bundle keys saved for recreation. Each part is restored only when
     * its value is present and not the default.
     */
    private void restoreState(Bundle savedState) {
        String title = savedState.getString("title");
        String description = savedState.getString("description");
        ArrayList<String> hashtags = savedState.getStringArrayList("hashtags");
        ArrayList<Integer> selectedCategoriesInDialog = savedState.getIntegerArrayList("selectedCategoriesInDialog");
        ArrayList<String> chosenCategories = savedState.getStringArrayList("chosenCategories");
        // -1 stands for no saved value, matching what getMinValue and getMaxValue return before
        // any range panel exists.
        long maxValue = savedState.getLong("maxValue", -1);
        long minValue = savedState.getLong("minValue", -1);
        int category = savedState.getInt("selectedCategory", -1);
        int conditionSeekbarProgress = savedState.getInt("conditionSeekbarProgress");

        // A bundle that was parceled gives back a HashMap, so the values are copied into a TreeMap.
        Map savedCategoryValues = (Map) savedState.getSerializable("categoryDetails");
        TreeMap previousCategoryValues = savedCategoryValues != null ? new TreeMap(savedCategoryValues) : null;
        Item savedItem = (Item) savedState.getSerializable("editableItem");
        // The saved coordinates are taken before the views are filled, so the location text below
        // can be rebuilt from them.
        locationLatLng = savedState.getDoubleArray("itemLocationLatLng");

        if (title != null && !title.isEmpty() && !title.equals("")) {
            this.title.setText(title);
            circle1.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
        }

        if (description != null && !description.isEmpty() && !description.equals("")) {
            this.description.setText(description);
            circle2.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
        }

        // Rebuilds the location text by reverse geocoding the saved [latitude, longitude] pair.
        if (locationHelper != null && locationLatLng != null) {
            String street = locationHelper.getStreet(locationLatLng[0], locationLatLng[1]);
            String city = locationHelper.getCity(locationLatLng[0], locationLatLng[1]);

            location.setText(city + " " + street);
        }

        // Redoes the category selection: the category chip, the new value panel, the detail chips
        // with their saved options, and the range sized for the returned option.
        if (category != -1) {
            Category c = CategoryList.getCategory(category);
            View categoryView = categoryAdapter.getView(category, null, null);

            circle3.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));

            ViewGroup categoryHolder = (ViewGroup) activity.findViewById(R.id.new_item_category);
            // The holder always keeps exactly one child at index 0, the current category label,
            // which is replaced here.
            categoryHolder.removeViewAt(0);

            //region Set margins and colors for categoryView
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(10), dpToPx(5), 0, dpToPx(5));
            categoryView.setPadding(dpToPx(5), dpToPx(5), 0, dpToPx(5));
            categoryView.setLayoutParams(params);
            categoryView.setBackground(activity.getResources().getDrawable(R.drawable.background_grey_transparent_round_corners));
            categoryHolder.addView(categoryView);

            //endregion

            ViewGroup categoryDetails = (ViewGroup) activity.findViewById(R.id.new_item_category_details);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.new_item_value, null);

            valueSeekbar = (CrystalRangeSeekbar) dialogView.findViewById(R.id.new_item_value);
            minValueText = (TextView) dialogView.findViewById(R.id.new_item_value_text_min);
            maxValueText = (TextView) dialogView.findViewById(R.id.new_item_value_text_max);
            minValueEdit = (EditText) dialogView.findViewById(R.id.edit_new_item_value_text_min);
            maxValueEdit = (EditText) dialogView.findViewById(R.id.edit_new_item_value_text_max);

            // Detail chips are rebuilt only when the category has subcategories and a saved map
            // exists. Otherwise keyOfSelectedValue stays null and the range uses the category's
            // default limit.
            String keyOfSelectedValue = null;
            if (c.getSubcategories() != null && previousCategoryValues != null)
                keyOfSelectedValue = addSavedCategoryDetailViews(dialogView, c, category, previousCategoryValues);

            // Called before the panel is attached and before the saved values are set, so its
            // defaults of 1 and the limit are overwritten just below.
            setupRangeSlider(c, keyOfSelectedValue);

            categoryDetails.removeAllViews();
            categoryDetails.addView(dialogView);

            selectedCategory = category;

            // The saved range is put on the seekbar and both fields. Writing the fields runs the
            // watchers set up by setupRangeSlider.
            valueSeekbar.setMinStartValue(minValue);
            valueSeekbar.setMaxStartValue(maxValue);
            minValueEdit.setText(minValue+ "");
            maxValueEdit.setText(maxValue + "");
        }

        if (conditionSeekbarProgress != -1) {
            conditionSeekbar.setProgress(conditionSeekbarProgress);
        }

        // The saved list replaces the field, and each tag is added to the view one by one.
        if (hashtags != null && !hashtags.isEmpty()) {
            this.hashtags = hashtags;

            for (int i = 0; i < this.hashtags.size(); i++) {
                hashtagView.addItem(this.hashtags.get(i));
            }
        }

        if (selectedCategoriesInDialog != null)
            selectedCategoryIndices = selectedCategoriesInDialog;

        if (chosenCategories != null) {
            choose_trade_categories_view.setData(chosenCategories);

            chosenCategoryNames = chosenCategories;
        }

        // Restored last and may be null, which marks a new item.
        this.editableItem = savedItem;
    }

    /**
     * Builds the detail chips for a newly picked category. Each group preselects and stores its
     * first option, so every option array must have at least one entry.
     */
    private void addDefaultCategoryDetailViews(View dialogView, Category c, int selectedCat) {
        ViewGroup detailContainer = (ViewGroup) dialogView.findViewById(R.id.category_details);

        if (c.getSubcategories() instanceof String[]) {
            //If list of problems with no types is available...
            String[] problemTypes = (String[]) c.getSubcategories();

            categoryValues.put("types", problemTypes[0]);

            ChipFilterBuilder builder = new ChipFilterBuilder(activity, categoryValues)
                    .setGroupId(selectedCat)
                    .setOptions(problemTypes);
            builder.setCallback(this);

            detailContainer.addView(builder.build());
        } else {
            //If list of problems with detail categories are available...
            Map<String, String[]> allProblems = (Map<String, String[]>) c.getSubcategories();

            for (String categoryType : allProblems.keySet()) {
                String[] problemTypes = allProblems.get(categoryType);

                categoryValues.put(categoryType, problemTypes[0]);

                ChipFilterBuilder builder = new ChipFilterBuilder(activity, categoryValues)
                        .setOptions(problemTypes)
                        .setGroupId(selectedCat)
                        .setLabel(categoryType);
                builder.setCallback(this);

                detailContainer.addView(builder.build());
            }
        }
    }

    /**
     * Styles one grid cell as selected (accent background, white label, icon without tint) or
     * unselected (light grey background, dark grey label and icon tint).
     */
    private void setCategoryItemSelected(View view, boolean isSelected) {
        TextView labelView = (TextView) view.findViewById(R.id.category_list_item_label);
        ImageView iconView = (ImageView) view.findViewById(R.id.category_list_item_icon);

        if (isSelected) {
            view.setBackgroundResource(R.drawable.background_accent_round_corners);
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.white));
            iconView.clearColorFilter();
        } else {
            view.setBackgroundResource(R.drawable.background_lightgrey_round_corners);
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.darkGreyTextColor));
            iconView.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreyTextColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Sets the seekbar's upper limit, resets both ends to 1 and the limit, and reattaches the
     * field validation. The limit is the category's Integer filter, or the map entry for
     * detailCategory. The lower limit is always 1.
     */
    private void setupRangeSlider(Category c, String detailCategory) {
        // Stays 1 when the filters are neither form or when detailCategory is not a key in the
        // map.
        int max = 1;

        if (c.getFilters() instanceof Integer) {
            max = (Integer) c.getFilters();
        } else if (c.getFilters() instanceof LinkedHashMap) {
            LinkedHashMap<String, Integer> problems = (LinkedHashMap<String, Integer>) c.getFilters();

            //Without a detail category the first entry is used
            for (String key : problems.keySet()) {
                // With filters {"A": 200, "B": 500}, detailCategory "B" gives 500 and null gives
                // 200, the first entry.
                if (detailCategory == null || detailCategory.equals(key)) {
                    max = problems.get(key);

                    break;
                }
            }
        }

        //region Setup seekbar range
        valueSeekbar.setMaxValue(max);
        // Mirrors every seekbar change into the labels and the edit fields. updatingValues is
        // raised around the writes so the watchers do not feed them back.
        valueSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> activity.runOnUiThread(() -> {
            updatingValues = true;

            minValueText.setText(String.valueOf(minValue) + " €");
            maxValueText.setText(String.valueOf(maxValue) + " €");

            minValueEdit.setText(minValue + "");
            maxValueEdit.setText(maxValue + "");

            updatingValues = false;
        }));
        //endregion

        final String minValue = String.valueOf(1);
        // runOnUiThread runs the block at once when already on the UI thread, so the defaults are
        // written before setupValueInputs attaches its watchers.
        final String maxValue = String.valueOf(max);

        //region Set min and max valueText
        activity.runOnUiThread(() -> {
            minValueText.setText(minValue + " €");
            maxValueText.setText(maxValue + " €");

            minValueEdit.setText(minValue);
            maxValueEdit.setText(maxValue);
        });
        //endregion

        setupValueInputs(1, max);
    }

    /**
     * Same as addSavedCategoryDetailViews, except that each group's preselected option comes from
     * the edited item's additional details instead of a saved bundle. Requires editableItem to be
     * set.
     */
    private String addStoredCategoryDetailViews(View dialogView, Category c, int selectedCat) {
        ViewGroup detailContainer = (ViewGroup) dialogView.findViewById(R.id.category_details);
        String selectedDetail = null;
        LinkedHashMap<String, Integer> problems = null;

        if (c.getFilters() instanceof LinkedHashMap) {
            problems = (LinkedHashMap<String, Integer>) c.getFilters();
        }

        if (c.getSubcategories() instanceof String[]) {
            //If list of problems with no types is available...
            String[] problemTypes = (String[]) c.getSubcategories();

            // The key "types" matches what upload stores for a flat option list.
            String preselected = (String) editableItem.getAdditionalDetails().get("types");
            Integer preselectionIndex = indexOfOption(preselected, problemTypes);
            categoryValues.put("types", preselected);

            String selectedProblem = null;  //Contains type of problem with a price for it

            if (problems != null && problems.containsKey(preselected)) {
                selectedProblem = preselected;

            }

            ChipFilterBuilder builder = new ChipFilterBuilder(activity, categoryValues)
                    .setOptions(problemTypes)
                    .setGroupId(selectedCat)
                    .setPreselectedIndex(preselectionIndex);
            builder.setCallback(this);

            detailContainer.addView(builder.build());

            return selectedProblem;
        } else {
            //If list of problems with detail categories are available...
            Map<String, String[]> allProblems = (Map<String, String[]>) c.getSubcategories();

            for (String categoryType : allProblems.keySet()) {
                String[] problemTypes = allProblems.get(categoryType);

                String preselected = (String) editableItem.getAdditionalDetails().get(categoryType);
                Integer preselectionIndex = indexOfOption(preselected, problemTypes);
                categoryValues.put(categoryType, preselected);

                if (problems != null && problems.containsKey(preselected)) {
                    selectedDetail = preselected;

                }

                ChipFilterBuilder builder = new ChipFilterBuilder(activity, categoryValues)
                        .setOptions(problemTypes)
                        .setGroupId(selectedCat)
                        .setLabel(categoryType)
                        .setPreselectedIndex(preselectionIndex);
                builder.setCallback(this);

                detailContainer.addView(builder.build());
            }
            return selectedDetail;
        }
    }

    /**
     * Fills every field from an existing item and marks all three step circles as done. It then
     * rebuilds the category panel with the stored options and range, loads the hashtags and trade
     * categories, and starts loading up to three images through the presenter.
     */
    private void fillFromItem(Item editedItem) {
        circle1.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
        circle2.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
        circle3.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));

        title.setText(editedItem.getItemName());

        description.setText(editedItem.getDetails());

        conditionSeekbar.setProgress(editedItem.getConditionValue());

        conditionDescription.setText(editedItem.getConditionDetails());

        // Only a value of 1 switches the shipment buttons to "yes"; otherwise the initial state
        // stays.
        if (editedItem.getPermittedShipping() == 1) {
            shipping = true;
            shipmentYes.setBackgroundResource(R.drawable.background_accent_right_round_corners);
            shipmentNo.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
            shipmentYes.setTextColor(primaryColor);
            shipmentNo.setTextColor(accentColor);
        }

        Category c = CategoryList.getCategory(editedItem.getItemCategory());
        View categoryView = categoryAdapter.getView(editedItem.getItemCategory(), null, null);

        // Item.getLocation is [longitude, latitude], so index 1 is passed as the latitude.
        String streetName = locationHelper.getStreet(editedItem.getLocation()[1], editedItem.getLocation()[0]);
        String cityName = locationHelper.getCity(editedItem.getLocation()[1], editedItem.getLocation()[0]);

        // Falls back to the literal "Unbekannt" when either lookup returns null. upload rejects
        // that text.
        final String validLocation = streetName != null && cityName != null ? cityName + " " + streetName : "Unbekannt";

        activity.runOnUiThread(() -> location.setText(validLocation));

        // Stored in this cycle's [latitude, longitude] order, the reverse of the item's.
        if (locationLatLng == null)
            locationLatLng = new double[2];
        locationLatLng[0] = editedItem.getLocation()[1];
        locationLatLng[1] = editedItem.getLocation()[0];

        ViewGroup categoryHolder = (ViewGroup) activity.findViewById(R.id.new_item_category);
        // Swaps out the single child at index 0 for the item's category label.
        categoryHolder.removeViewAt(0);
        categoryView.setBackground(activity.getResources().getDrawable(R.drawable.background_grey_transparent_round_corners));
        categoryHolder.addView(categoryView);

        //region Set margins and colors

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(10), dpToPx(5), 0, dpToPx(5));
        categoryView.setPadding(dpToPx(5), dpToPx(5), 0, dpToPx(5));
        categoryView.setLayoutParams(params);

        //endregion

        ViewGroup categoryDetails = (ViewGroup) activity.findViewById(R.id.new_item_category_details);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.new_item_value, null);

        valueSeekbar = (CrystalRangeSeekbar) dialogView.findViewById(R.id.new_item_value);
        minValueText = (TextView) dialogView.findViewById(R.id.new_item_value_text_min);
        maxValueText = (TextView) dialogView.findViewById(R.id.new_item_value_text_max);
        minValueEdit = (EditText) dialogView.findViewById(R.id.edit_new_item_value_text_min);
        maxValueEdit = (EditText) dialogView.findViewById(R.id.edit_new_item_value_text_max);

        String keyOfSelectedValue = null;
        // With subcategories, the stored options are preselected and the option with its own limit
        // sizes the range.
        if (c.getSubcategories() != null)
            keyOfSelectedValue = addStoredCategoryDetailViews(dialogView, c, editedItem.getItemCategory());

        setupRangeSlider(c, keyOfSelectedValue);

        categoryDetails.removeAllViews();
        categoryDetails.addView(dialogView);

        // The stored bounds are applied after setupRangeSlider, which would otherwise reset them
        // to 1 and the limit.
        valueSeekbar.setMinStartValue(editedItem.getLowerValue());
        valueSeekbar.setMaxStartValue(editedItem.getHigherValue());

        minValueEdit.setText(editedItem.getLowerValue() + "");
        maxValueEdit.setText(editedItem.getHigherValue() + "");

        // The list comes from the item itself, so later adds and removes change the item's list.
        hashtags = editedItem.getHashTags();

        // An item without hashtags gets an empty list, so adding and removing them works.
        if (hashtags != null) {
            for (int i = 0; i < hashtags.size(); i++) {
                hashtagView.addItem(hashtags.get(i));
            }
        } else {
            hashtags = new ArrayList<>();
        }

        // Trade categories are stored as CategoryList indices, and their titles are looked up for
        // the view.
        this.selectedCategoryIndices = (ArrayList) editedItem.getMarketPlaceCategories();
        if (selectedCategoryIndices != null) {
            chosenCategoryNames.clear();

            for (Integer marketPlaceCats : selectedCategoryIndices) {
                Category category = CategoryList.getCategory(marketPlaceCats);

                chosenCategoryNames.add(category.getTitle());
            }

            this.choose_trade_categories_view.setData(this.chosenCategoryNames);
        } else {
            selectedCategoryIndices = new ArrayList<>();
        }

        selectedCategory = editedItem.getItemCategory();

        photoCycle.setImageNames(editedItem.getItemImages());

        // Image slots number three. Each existing image name is loaded by index, and onImageLoaded
        // puts the result into the same slot.
        for (int i = 0; i < 3; i++) {
            if (editedItem.getItemImages().size() > i) {
                presenter.loadImage(editedItem.getItemImages().get(i), i);
            }
        }
    }

    /**
     * Reverts the start of upload so the user can correct the form. The toast texts depend on
     * which keyword the message contains.
     */
    private void showValidationError(String message) {
        // Removes the progress overlay that upload appended as the root's last child.
        root.removeViewAt(root.getChildCount() - 1);

        uploading = false;

        // "Bild", "Kategorie" and "Standort" each add their own toast. The generic toast below is
        // shown for every message, after any specific one.
        if (message.contains("Bild")) {
            Toast.makeText(activity, "Du musst mindenstens ein Bild hochladen!", Toast.LENGTH_LONG).show();
        } else if (message.contains("Kategorie")) {
            Toast.makeText(activity, "Du musst mindestens eine Kategorie wählen!", Toast.LENGTH_LONG).show();
        } else if (message.contains("Standort")) {
            Toast.makeText(activity, "Bitte wähle zuerst einen Standort aus!", Toast.LENGTH_LONG).show();
            location.requestFocus();
        }

        Toast.makeText(activity, message + " darf nicht leer sein!", Toast.LENGTH_LONG).show();

        enableInputs();
    }

    /**
     * Picks the location shown and stored. It prefers the reverse-geocoded last location, then the
     * presenter's home locality with its coordinates, and finally a prompt to choose.
     */
    private void updateLocation() {
        Location lastLocation = locationHelper.getLastLocation();
        String homeLocality = presenter.getHomeLocality();

        if (lastLocation != null) {
            String streetName = locationHelper.getStreet(lastLocation.getLatitude(), lastLocation.getLongitude());
            String cityName = locationHelper.getCity(lastLocation.getLatitude(), lastLocation.getLongitude());

            // A null street or the literal "Unbekannt" means the geocoder found nothing, so the
            // home locality is used instead.
            if (streetName != null && !streetName.equals("Unbekannt")) {
                location.setText(cityName + " " + streetName);

                if (locationLatLng == null)
                    locationLatLng = new double[2];

                locationLatLng[0] = lastLocation.getLatitude();
                locationLatLng[1] = lastLocation.getLongitude();
            } else {
                location.setText(homeLocality);

                // May set locationLatLng to null, which the final check below turns into the
                // prompt text.
                locationLatLng = presenter.getCoordinates();
            }
        } else {
            if (homeLocality != null && !homeLocality.equals("Unbekannt")) {
                location.setText(homeLocality);

                locationLatLng = presenter.getCoordinates();
            }
        }
        // Either no coordinates or an unknown place leaves the button asking the user to choose.
        if (locationLatLng == null || location.getText().toString().equals("Unbekannt"))
            location.setText("Bitte Standort wählen");
    }

    private void setupChosenCategoriesView() {
        // Starts the trade view with the single "Alle" entry, the same text the done button uses
        // when no category is chosen.
        chosenCategoryNames.add("Alle");

        choose_trade_categories_view.setData(chosenCategoryNames, new HashtagView.DataStateTransform<String>() {
            @Override
            public CharSequence prepare(String item) {
                return new SpannableString(item);
            }

            @Override
            public CharSequence prepareSelected(String item) {
                return new SpannableString(item);
            }
        });
    }

    //Called when the user clicks on the upload button
    private void upload() {
        // The flag is checked before any work, so a second tap during an upload returns at once.
        if (uploading)
            return; //Prevent double-clicks
        uploading = true;

        // Locks the form and appends a progress overlay as the root's last child. Every exit path
        // removes it again by that position.
        disableInputs();
        //Show progress indicator
        activity.getLayoutInflater().inflate(R.layout.overlay_progress_indicator, root);

        // Images, title, description and category are checked only for a new item. The location is
        // checked in both cases.
        if (editableItem == null) {
            //If no images are selected, show warning
            if (photoCycle.getImageUris()[0] == null && photoCycle.getImageUris()[1] == null && photoCycle.getImageUris()[2] == null) {
                // All three photo slots empty means no image was picked.
                showValidationError("Bild");
                return;
            }

            if (title.getText().toString().equals("")) {
                showValidationError("Der Titel");
                title.requestFocus();
                return;
            }

            if (description.getText().toString().equals("")) {
                showValidationError("Die Beschreibung");
                description.requestFocus();

                return;
            }

            if (selectedCategory == -1) {
                showValidationError("Kategorie");
                return;
            }
        }

        // Rejects missing coordinates and the "Unbekannt" text that fillFromItem may set.
        if (locationLatLng == null || location.getText().toString().equals("Unbekannt")) {
            showValidationError("Standort");
            return;
        }

        // When editing, the existing Item is updated in place rather than copied.
        Item newItem = new Item();
        if (editableItem != null)
            newItem = editableItem;

        newItem.setItemName(title.getText().toString());
        newItem.setDetails(description.getText().toString());
        newItem.setItemCategory(selectedCategory);
        newItem.setMarketPlaceCategories(selectedCategoryIndices);
        // Swapped into the item's [longitude, latitude] order, while the country code lookup takes
        // latitude first.
        newItem.setLocation(new double[]{locationLatLng[1], locationLatLng[0]});
        newItem.setCountryCode(locationHelper.getCountryCode(locationLatLng[0], locationLatLng[1]));
        newItem.setConditionDetails(conditionDescription.getText().toString());
        newItem.setConditionValue(conditionSeekbar.getProgress());
        // The range comes from the seekbar, not the edit fields, so field text still showing an
        // error is not sent.
        newItem.setLowerValue(valueSeekbar.getSelectedMinValue().longValue());
        newItem.setHigherValue(valueSeekbar.getSelectedMaxValue().longValue());
        newItem.setHashTags(hashtags);
        newItem.setPermittedShipping(shipping ? 1 : 0);

        // Copies every detail option the chips chose, keyed by group, into the item's JSON
        // details.
        GenericJson additionalDetails = new GenericJson();
        for (String key : categoryValues.keySet()) {
            additionalDetails.put(key, categoryValues.get(key));
        }
        newItem.setAdditionalDetails(additionalDetails);

        // When editing, images marked for deletion are dropped from the name list, and cached
        // local URIs are cleared for the slots that are kept.
        if (editableItem != null) {
            List<String> finalImages = newItem.getItemImages();
            int slots = finalImages.size();

            //Bitmaps unter den löschmarkierten Indizes entfernen
            for (String index : photoCycle.getDeletedImages().keySet()) {
                // The keys are Strings, so List.remove(Object) removes the equal image name rather
                // than a position.
                finalImages.remove(index);
            }

            newItem.setItemImages(finalImages);

            //Vor dem speichern der Bilder lokale Uris löschen
            for (int i = 0; i < slots; i++) {
                // slots is the size before removal, and a slot whose index is among the deletion
                // values keeps its URI.
                if (photoCycle.getDeletedImages().containsValue(i))
                    continue;

                photoCycle.setImageUri(i, null);
            }
        }

        // The result arrives through onItemSaved or onSaveFailed.
        presenter.saveImages(newItem, photoCycle.getBitmaps());
    }

    /**
     * Disables the editable views and swallows every touch on the scroll container while an upload
     * runs. enableInputs undoes each step.
     */
    private void disableInputs() {
        title.setEnabled(false);
        description.setEnabled(false);
        conditionDescription.setEnabled(false);
        conditionSeekbar.setEnabled(false);
        shipmentNo.setEnabled(false);
        shipmentYes.setEnabled(false);
        location.setEnabled(false);
        choose_trade_categories_btn.setEnabled(false);
        NestedScrollView nestedScrollView = (NestedScrollView) activity.findViewById(R.id.scroll_container);
        nestedScrollView.setOnTouchListener((v, event) -> true);
    }

    private void enableInputs() {
        title.setEnabled(true);
        description.setEnabled(true);
        conditionDescription.setEnabled(true);
        conditionSeekbar.setEnabled(true);
        shipmentNo.setEnabled(true);
        shipmentYes.setEnabled(true);
        location.setEnabled(true);
        choose_trade_categories_btn.setEnabled(true);
        NestedScrollView nestedScrollView = (NestedScrollView) activity.findViewById(R.id.scroll_container);
        nestedScrollView.setOnTouchListener(null);
    }

    //Called when we have a new location for the user
    @Override
    public void onLocationRefresh() {
        // Geocoder calls this for each new location, and the location shown is recomputed from
        // scratch.
        updateLocation();
    }

    @Override
    public void onOptionSelected(int categoryIndex, String optionName) {
        // The chip callback passes the group id, which the builders set to the category index.
        Category category = CategoryList.getCategory(categoryIndex);

        // Only an option with its own limit in the filters map rebuilds the range. For example, in
        // {"A": 200, "B": 500}, picking "B" sets the upper limit to 500 and resets the fields.
        if (category.getFilters() instanceof LinkedHashMap && ((LinkedHashMap) category.getFilters()).containsKey(optionName)) {
            setupRangeSlider(category, optionName);
        }
    }

    public void startLocationUpdates(Activity act) {
        // Registers this cycle as the refresh listener, so onLocationRefresh runs for each update.
        locationHelper.startUpdates(act, this);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, int imageIndex) {
        // Each image loaded by the presenter is cached as a file, and its URI is put into the same
        // slot before the slot is displayed.
        Uri uri = this.photoCycle.saveBitmapToCache(bitmap);
        this.photoCycle.setImageUri(imageIndex, uri);
        this.photoCycle.loadImage(imageIndex);
    }

    /**
     * Takes the picked place as the location. A place without an address only shows a toast and
     * leaves the current location unchanged.
     */
    public void onPlaceSelected(Place place) {
        if (place.getAddress() != null && !place.getAddress().toString().equals("")) {
            String[] wholeAddress = place.getAddress().toString().split(",");
            String betterAddress;

            // With exactly three comma-separated parts the middle one is shown, otherwise the
            // first. For example, "Street 1, 12345 City, Country" shows " 12345 City" with its
            // leading space.
            if (wholeAddress.length == 3) {
                betterAddress = wholeAddress[1];
            } else {
                betterAddress = wholeAddress[0];
            }

            location.setText(betterAddress);

            LatLng latLng = place.getLatLng();

            if (locationLatLng == null)
                locationLatLng = new double[2];
            locationLatLng[0] = latLng.latitude;
            locationLatLng[1] = latLng.longitude;
        } else {
            Toast.makeText(activity, "Bitte einen Standort auswählen.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemSaved(Item item) {
        // Returns the saved item to the caller in the "createdUserItem" extra and also passes it
        // to OwnArticlesCycle.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("createdUserItem", item);
        OwnArticlesCycle.setSharedArticle(item);
        activity.setResult(954, resultIntent);

        // Cached image files are deleted on a separate thread, so finishing the activity does not
        // wait for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoCycle.deleteCachedFiles();
            }
        }).start();

        // Removes the progress overlay that upload added as the root's last child.
        activity.runOnUiThread(() -> root.removeViewAt(root.getChildCount() - 1));

        activity.finish();
    }

    public void stopLocationUpdates(NewItemActivity act) {
        // Only the geocoder updates are stopped; the activity argument is not used.
        locationHelper.stopUpdates();
    }

    /**
     * Must run before any other method: it sets the activity, binds every annotated view and
     * handler, creates the presenter and both adapters, then restores or loads the form.
     */
    @SuppressLint("ResourceAsColor")
    public void initialize(NewItemActivity act, Bundle args) {
        activity = act;
        // Binding fills all @BindView fields; anything that touches those views must come after
        // it.
        ButterKnife.bind(this, act);

        presenter = new ImagePresenter();
        presenter.attachView(this);

        photoCycle = act.getPhotoCycle();

        // The main grid has no header, so its positions equal CategoryList indices, while the
        // trade grid has the "all" header at position 0.
        categoryAdapter = buildCategoryAdapter(false);
        tradeCategoryAdapter = buildCategoryAdapter(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            title.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        } else {
            title.setBackgroundColor(android.R.color.transparent);
        }

        //region ConditionSeekbar
        conditionSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress indexes five labels, from bad to as new, so the seekbar's progress must
                // stay within 0..4.
                List<String> conditionList = Arrays.asList(new String[]{activity.getString(R.string.condition_bad),
                        activity.getString(R.string.condition_used), activity.getString(R.string.condition_signs_of_wear),
                        activity.getString(R.string.condition_good), activity.getString(R.string.condition_as_new)});

                conditionTextView.setText(conditionList.get(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //endregion

        //region HashtagView
        hashtagView.setData(hashtags, new HashtagView.DataStateTransform<String>() {
            @Override
            public CharSequence prepare(String item) {
                return new SpannableString(item);
            }

            @Override
            public CharSequence prepareSelected(String item) {
                return new SpannableString(item);
            }
        });
        // Tapping a tag removes it from both the view and the list upload sends.
        hashtagView.addOnTagClickListener(item -> {
            hashtagView.removeItem(item);

            if (item instanceof String)
                hashtags.remove(item);
        });

        addHashtag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A space ends a tag. The text minus its last character gets a "#" prefix and is
                // lowercased, so typing "Beach " adds "#beach".
                if (s.toString().contains(" ")) {
                    String fullHashtag = "#" + s.subSequence(0, s.length() - 1).toString();
                    fullHashtag = fullHashtag.toLowerCase();

                    hashtagView.addItem(fullHashtag);
                    hashtags.add(fullHashtag);

                    addHashtag.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The keyboard's done action adds the text as a tag with a "#" prefix, without
        // lowercasing.
        addHashtag.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String hashtag = v.getText().toString();

                if (!hashtag.matches("")) {
                    hashtag = "#" + hashtag;

                    hashtagView.addItem(hashtag);
                    hashtags.add(hashtag);

                    addHashtag.setText("");
                }
            }
            // Returns false, so the editor action is not marked as consumed.
            return handled;
        });
        //endregion

        //Setup ChosenCategoriesView
        setupChosenCategoriesView();

        //Restore state after orientation change
        if (args != null) {
            // A non-null bundle means recreation. This cycle and the photo cycle both restore from
            // the same bundle.
            restoreState(args);
            photoCycle.restoreState(args);
        }

        // Without a bundle, an intent carrying "USERITEM" opens the form in edit mode for that
        // item, which is rebuilt from the serialized map.
        if (args == null && act.getIntent().getExtras() != null && act.getIntent().getExtras().containsKey("USERITEM")) {
            //Instantiate progress indicator
            activity.getLayoutInflater().inflate(R.layout.overlay_progress_indicator, root);

            Map map = (Map) activity.getIntent().getSerializableExtra("USERITEM");
            editableItem = new Item(map);

            activity.runOnUiThread(() -> root.removeViewAt(root.getChildCount() - 1));

            fillFromItem(editableItem);
        }
    }

    @Override
    public void onSaveFailed(Throwable e) {
        // Undoes the start of upload: the overlay, which is the last child, is removed, the inputs
        // are unlocked and the upload flag is cleared.
        root.removeViewAt(root.getChildCount() - 1);

        Toast.makeText(activity, "Es gab einen Fehler bei dem Upload deines Artikels!", Toast.LENGTH_LONG).show();

        enableInputs();

        uploading = false;
    }

    /**
     * The public getters expose the state that restoreState reads back from a bundle.
     */
    public double[] getLocationLatLng() {
        return this.locationLatLng;
    }

    public ArrayList<String> getHashtags() {
        return (ArrayList<String>) this.hashtags;
    }

    public int getSelectedCategory() {
        return this.selectedCategory;
    }

    /**
     * -1 before any range panel exists, the same default restoreState uses.
     */
    public long getMinValue() {
        if (valueSeekbar != null) {
            return valueSeekbar.getSelectedMinValue().longValue();
        } else {
            return -1;
        }
    }

    public long getMaxValue() {
        if (valueSeekbar != null) {
            return valueSeekbar.getSelectedMaxValue().longValue();
        } else {
            return -1;
        }
    }

    public int getConditionProgress() {
        return conditionSeekbar.getProgress();
    }

    /**
     * The field is always created as a TreeMap, so the cast holds.
     */
    public TreeMap getCategoryValues() {
        return (TreeMap) this.categoryValues;
    }

    public Item getEditableItem() {
        return editableItem;
    }

    public ArrayList<Integer> getSelectedCategoryIndices() {
        return selectedCategoryIndices;
    }

    public ArrayList<String> getChosenCategoryNames() {
        return chosenCategoryNames;
    }

    public Button getLocationButton() {
        return location;
    }

    //region Events
    @OnFocusChange
    void onDescriptionFocusChange(View view, boolean isFocused) {
        // When focus leaves, an empty description turns its step circle grey, and any text turns
        // it to the accent color.
        if (!isFocused) {
            if (description.getText().equals("") || description.getText().length() == 0) {
                circle2.setBackground(activity.getResources().getDrawable(R.drawable.background_grey_circle));
            } else {
                circle2.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
            }
        }
    }

    @OnFocusChange
    void onTitleFocusChange(View view, boolean isFocused) {
        if (!isFocused) {
            if (title.getText().equals("") || title.getText().length() == 0) {
                circle1.setBackground(activity.getResources().getDrawable(R.drawable.background_grey_circle));
            } else {
                circle1.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
            }
        }
    }

    @OnClick
    void onClickLocation() {
        // The place picker opens through the activity; the picked place comes back through
        // onPlaceSelected.
        PlacePickerLauncher placePickerLauncher = new PlacePickerLauncher();
        placePickerLauncher.openPlacePicker(activity);
    }

    @OnClick
    void onClickShipmentNo() {
        // Marks "no" as the selected side; onClickShipmentYes sets the mirror styling.
        shipping = false;
        shipmentNo.setBackgroundResource(R.drawable.background_accent_left_round_corners);
        shipmentYes.setBackgroundResource(R.drawable.background_accent_border_right_round_corners);
        shipmentNo.setTextColor(primaryColor);
        shipmentYes.setTextColor(accentColor);
    }

    @OnClick
    void onClickShipmentYes() {
        shipping = true;
        shipmentYes.setBackgroundResource(R.drawable.background_accent_right_round_corners);
        shipmentNo.setBackgroundResource(R.drawable.background_accent_border_left_round_corners);
        shipmentYes.setTextColor(primaryColor);
        shipmentNo.setTextColor(accentColor);
    }

    @OnClick
    void showCategoryDialog() {
        // Both category dialogs use the same layout. This one reuses categoryAdapter, so grid
        // positions are CategoryList indices.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_search_settings, null);
        GridView gridView = (GridView) dialogView.findViewById(R.id.category_list1);
        gridView.setAdapter(categoryAdapter);

        //Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(dialogView);
        builder.setNegativeButton("Abbrechen", (dialog, which) -> {
            dialog.cancel();
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();

        dialog.show();

        //region Setup GridView
        //Selection on category
        gridView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Clears focus from the text fields so their focus handlers update the step circles
            // before the form changes.
            title.clearFocus();
            description.clearFocus();

            selectedCategory = position;
            Category c = CategoryList.getCategory(position);
            View categoryView = categoryAdapter.getView(position, null, null);
            ArrayList<Integer> lst = new ArrayList<>();
            lst.add(selectedCategory - 1);
            categoryAdapter.setSelectedPositions(lst);
            circle3.setBackground(activity.getResources().getDrawable(R.drawable.background_circle_accent_color));
            ViewGroup categoryHolder = (ViewGroup) activity.findViewById(R.id.new_item_category);
            // Replaces the single category label at index 0 with the chosen category.
            categoryHolder.removeViewAt(0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(10), dpToPx(5), 0, dpToPx(5));
            categoryView.setPadding(dpToPx(5), dpToPx(5), 0, dpToPx(5));
            categoryView.setLayoutParams(params);
            categoryView.setBackground(activity.getResources().getDrawable(R.drawable.background_grey_transparent_round_corners));
            categoryHolder.addView(categoryView);

            ViewGroup categoryDetails = (ViewGroup) activity.findViewById(R.id.new_item_category_details);
            View extraDetails = activity.getLayoutInflater().inflate(R.layout.new_item_value, null);

            // A new panel is inflated each time, so all five value views are rebound to it.
            valueSeekbar = (CrystalRangeSeekbar) extraDetails.findViewById(R.id.new_item_value);
            minValueText = (TextView) extraDetails.findViewById(R.id.new_item_value_text_min);
            maxValueText = (TextView) extraDetails.findViewById(R.id.new_item_value_text_max);
            minValueEdit = (EditText) extraDetails.findViewById(R.id.edit_new_item_value_text_min);
            maxValueEdit = (EditText) extraDetails.findViewById(R.id.edit_new_item_value_text_max);

            // Called with no option, so a filters map gives the limit of its first entry.
            setupRangeSlider(c, null);

            // Options from the previous category are dropped in both branches. Only a category
            // with subcategories gets new default chips.
            if (c.getSubcategories() != null) {
                categoryValues.clear();
                addDefaultCategoryDetailViews(extraDetails, c, position);
            } else {
                categoryValues.clear();
            }

            categoryDetails.removeAllViews();
            categoryDetails.addView(extraDetails);

            dialog.cancel();
            dialog.dismiss();
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.category_select_done1);
        doneButton.setVisibility(View.GONE);
        //endregion

        dialog.show();
    }

    @OnClick
    void showChooseCategoriesToTradeDialog() {
        //Inflate dialogView with the Dialog-layout
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_search_settings, null);
        GridView gridView = (GridView) dialogView.findViewById(R.id.category_list1);

        //Notify adapter about already selected items
        tradeCategoryAdapter.setSelectedPositions(selectedCategoryIndices);
        gridView.setAdapter(tradeCategoryAdapter);

        //Create dialog & show it on screen
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .create();
        dialog.show();

        //region GridView-Setup
        //Handle user selecting categories to trade
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is "all": it empties the selection, highlights itself and clears the
            // highlight of the other grid children.
            if (position == 0) {
                selectedCategoryIndices.clear();
                setCategoryItemSelected(view, true);
                for (int i = 1; i < parent.getChildCount(); i++) {
                    setCategoryItemSelected(parent.getChildAt(i), false);
                }
                return;
            } else {
                // Each tap toggles a category. Adding the first one clears the "all" highlight,
                // and removing the last one restores it.
                if (!selectedCategoryIndices.contains(position - 1)) {
                    if (selectedCategoryIndices.isEmpty()) {
                        setCategoryItemSelected(parent.getChildAt(0), false);
                    }
                    setCategoryItemSelected(view, true);
                    selectedCategoryIndices.add(position - 1);
                } else {
                    setCategoryItemSelected(view, false);
                    // The position is looked up by value first, because remove(int) on this
                    // Integer list takes an index.
                    int index = selectedCategoryIndices.indexOf(position - 1);
                    selectedCategoryIndices.remove(index);
                    if (selectedCategoryIndices.isEmpty()) {
                        setCategoryItemSelected(parent.getChildAt(0), true);
                    }
                }
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.category_select_done1);
        doneButton.setOnClickListener(v -> {
            // On done, the titles are rebuilt from the chosen indices, and an empty selection
            // shows "Alle".
            chosenCategoryNames.clear();

            for (Integer selectedCategoryIndex : selectedCategoryIndices) {
                Category c = CategoryList.getCategory(selectedCategoryIndex);

                chosenCategoryNames.add(c.getTitle());
            }

            if (chosenCategoryNames.isEmpty()) {
                chosenCategoryNames.add("Alle");
            }

            choose_trade_categories_view.setData(chosenCategoryNames);

            //Hide dialog
            dialog.cancel();
            dialog.dismiss();
        });
        //endregion

        dialog.show();
    }

    public void submitItemClick(View view) {
        // Entry point for the submit button. The result comes back through onItemSaved or
        // onSaveFailed.
        upload();
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onCreate(Object activity, Bundle args) {
        // The lifecycle host must be a NewItemActivity, since initialize needs its photo cycle.
        initialize((NewItemActivity) activity, args);
    }

    @Override
    public void onDestroy(Object activity) {
        // Stops the location updates that startLocationUpdates began.
        NewItemActivity act = (NewItemActivity) activity;
        stopLocationUpdates(act);
    }
    //endregion

}
