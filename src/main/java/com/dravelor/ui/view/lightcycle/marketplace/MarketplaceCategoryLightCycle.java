/*
 * Edits which marketplace categories the search uses, shown as a grid with an "Alle" entry in
 * front of 19 categories. setUp loads the saved selection from the "MarketplaceSettings"
 * preferences, builds the adapter and binds click handling. Each click updates the item's look,
 * the in-memory selection and a pending preferences edit. Nothing is written until commitChanges
 * applies the edit, which also reports whether any click happened. Clearing the selection removes
 * the key instead of saving an empty set.
 */
package com.dravelor.ui.view.lightcycle.marketplace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.ui.view.activity.MarketplaceSearchSettingsActivity;
import com.dravelor.ui.view.adapter.CategoryAdapter;
import com.dravelor.ui.view.adapter.CategoryItem;
import com.dravelor.utils.Category;
import com.dravelor.utils.CategoryList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MarketplaceCategoryLightCycle extends DefaultActivityLightCycle<MarketplaceSearchSettingsActivity> {

    /**
     * The unselected look of items, also passed to the adapter.
     */
    private final int backgroundRes = R.drawable.background_button_white_round_corner_no_stroke;
    private final int textColorRes = R.color.darkGreyTextColor;
    private CategoryAdapter adapter;
    /**
     * Category ids as strings, the form stored in preferences, kept in step with selectedIds.
     */
    private Set<String> selectedCategories;
    private Activity activity;
    /**
     * The same ids as integers. Grid position p corresponds to id p - 1 because position 0 is
     * "Alle".
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private SharedPreferences preferences;
    private boolean changed = false;
    /**
     * One editor serves the whole screen, so all clicks collect into a single pending edit that
     * commitChanges applies.
     */
    private SharedPreferences.Editor editor;

    /**
     * Selected items get the accent background, white text and an unfiltered icon. Unselected
     * items get a white background and dark grey text, and MULTIPLY tints the white icon to that
     * grey.
     */
    private void updateItemView(View itemView, boolean isSelected) {
        final TextView label = itemView.findViewById(R.id.category_list_item_label);
        final ImageView icon = itemView.findViewById(R.id.category_list_item_icon);
        if (isSelected) {
            itemView.setBackgroundResource(R.drawable.background_accent_round_corners);
            label.setTextColor(ContextCompat.getColor(activity, R.color.white));
            icon.clearColorFilter();
        } else {
            itemView.setBackgroundResource(backgroundRes);
            label.setTextColor(ContextCompat.getColor(activity, textColorRes));
            icon.setColorFilter(ContextCompat.getColor(activity, textColorRes), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void loadSelection() {
        selectedCategories = preferences.getStringSet("MARKETPLACE_SEARCH_CATEGORIES", null);
        if (selectedCategories != null) {
            // A copy: the stored set must not change before commitChanges, nor equal the edited one
            selectedCategories = new TreeSet<>(selectedCategories);
            for (String category : selectedCategories) {
                // A stored value that is not an integer makes parseInt throw
                // NumberFormatException. The contains check below keeps each id only once in
                // selectedIds.
                int id = Integer.parseInt(category);
                if (!selectedIds.contains(id)) {
                    selectedIds.add(Integer.parseInt(category));
                }
            }
        } else {
            selectedCategories = new TreeSet<>();
        }
    }

    private void populateCategories() {
        final List<CategoryItem> categories = new ArrayList<>();
        categories.add(new CategoryItem(R.mipmap.all, "Alle"));
        // Ids 0 to 18, so the grid has 20 entries and position i + 1 shows category i.
        for (int i = 0; i < 19; i++) {
            Category category = CategoryList.getCategory(i);
            categories.add(new CategoryItem(category.getIconWhite(), category.getTitle()));
        }

        adapter = new CategoryAdapter(activity, categories, backgroundRes, textColorRes);
        // Hands the saved ids to the adapter for its initial selection state.
        adapter.setSelectedPositions(selectedIds);

    }

    private void bindGrid() {

        final GridView grid = activity.findViewById(R.id.category_list1);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
                // "Alle" clears the whole selection and removes the key, so an empty set is never
                // saved.
                if (position == 0) {
                    selectedIds.clear();
                    selectedCategories.clear();
                    updateItemView(itemView, true);
                    // Only child views currently on screen can be restyled. Child indexes count
                    // visible items, not adapter positions.
                    for (int i = 1; i < parent.getChildCount(); i++) {
                        View childView = parent.getChildAt(i);
                        updateItemView(childView, false);
                    }
                    editor.remove("MARKETPLACE_SEARCH_CATEGORIES");
                    changed = true;
                    return;
                }
                // Example: tapping position 3 toggles category id 2, which is stored as "2".
                if (!selectedIds.contains(position - 1)) {
                    // The first category picked takes the highlight off "Alle" (child 0 only
                    // while the grid shows its top; the adapter styles it when it scrolls back).
                    if (selectedIds.isEmpty() && parent.getFirstVisiblePosition() == 0) {
                        updateItemView(parent.getChildAt(0), false);
                    }
                    updateItemView(itemView, true);
                    selectedCategories.add(String.valueOf(position - 1));
                    selectedIds.add(position - 1);
                    // Each change puts the full set again, so the pending edit always holds the
                    // whole current selection.
                    editor.putStringSet("MARKETPLACE_SEARCH_CATEGORIES", selectedCategories);
                } else {
                    updateItemView(itemView, false);

                    // Looks up the index first because remove(position - 1) with an int argument
                    // would remove by index, not by value.
                    int elementIndex = selectedIds.indexOf(position - 1);
                    selectedIds.remove(elementIndex);
                    // When the last category is dropped, "Alle" becomes selected again and the key
                    // is removed rather than saved empty.
                    if (selectedIds.isEmpty()) {
                        if (parent.getFirstVisiblePosition() == 0) {
                            updateItemView(parent.getChildAt(0), true);
                        }
                        selectedCategories.remove(String.valueOf(position - 1));
                        editor.remove("MARKETPLACE_SEARCH_CATEGORIES");
                    } else {
                        selectedCategories.remove(String.valueOf(position - 1));
                        editor.putStringSet("MARKETPLACE_SEARCH_CATEGORIES", selectedCategories);

                    }
                }
                // Set on every click, even one that leaves the original selection in place.
                changed = true;
            }
        });
    }

    public void setUp(MarketplaceSearchSettingsActivity activity, Bundle bundle) {
        this.activity = activity;
        preferences = this.activity.getSharedPreferences("MarketplaceSettings", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // The order matters: loadSelection needs preferences, populateCategories needs the loaded
        // ids, and bindGrid needs the adapter.
        loadSelection();
        populateCategories();
        bindGrid();
    }

    public boolean commitChanges() {
        // apply writes asynchronously. The return value is true if any click happened since setUp.
        editor.apply();
        return changed;
    }

    @Override
    public void onCreate(MarketplaceSearchSettingsActivity activity, Bundle bundle) {
        setUp(activity, bundle);
    }
}
