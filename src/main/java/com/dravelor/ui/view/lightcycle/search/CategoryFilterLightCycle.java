/*
 * Lets the user pick search categories for the matching game in a full-screen grid dialog, and
 * shows each chosen category as an expandable card of chip filters for its subcategories. The
 * working selection is selectedIds, a list of category indices; grid position p stands for index p
 * - 1 because position 0 is the "Alle" tile. Pressing the dialog's done button writes the
 * selection to MatchGameSettingsPrefs as a set of id strings and rebuilds the cards. Chip state
 * for each category is stored in prefs under its id string and mirrored into selectedExtras for
 * the chip builders. setup must run first; after that, any edit in the dialog raises the changed
 * flag that the host reads through getChanged.
 */
package com.dravelor.ui.view.lightcycle.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.ui.view.activity.MatchingGameSearchSettingsActivity;
import com.dravelor.ui.view.adapter.CategoryAdapter;
import com.dravelor.ui.view.adapter.CategoryItem;
import com.dravelor.utils.Category;
import com.dravelor.utils.CategoryList;
import com.dravelor.utils.filter.ChipFilterBuilder;
import com.dravelor.utils.prefs.MatchGameSettingsPrefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("unchecked")
public class CategoryFilterLightCycle extends DefaultActivityLightCycle {

    private Activity activity;
    private MatchGameSettingsPrefs prefs;
    private CategoryAdapter categoryAdapter;
    /**
     * Set to true by every effective click in the dialog. Only setChanged sets it back to false.
     */
    private boolean changed = false;
    /**
     * Holds one card per selected category. clearChosen empties it and renderChosen fills it
     * again.
     */
    private ViewGroup chosenContainer;

    /**
     * Category indices in the order they were picked. contains checks keep duplicates out.
     * buildAdapter hands this same list object to the adapter.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    /**
     * Chip state per category, keyed by id string. renderChosen rebuilds it from prefs, and the
     * chip builders receive it as their saved state.
     */
    private Bundle selectedExtras = new Bundle();

    /**
     * Converts density-independent pixels to whole pixels. For example, 16 dp at a display density
     * of 2.0 gives 32 px; fractional results are rounded.
     */
    private int dpToPx(int dp) {
        Resources r = activity.getResources();
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Builds a horizontal row with a 40 dp icon followed by the title and hint column, centered
     * vertically. renderChosen appends the arrow to this row.
     */
    private LinearLayout createCategoryRow(Category category) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = createIcon(category);
        LinearLayout labels = createLabels(category);

        layout.addView(icon);
        layout.addView(labels);

        layout.setGravity(Gravity.CENTER_VERTICAL);

        return layout;
    }

    /**
     * item must be a grid tile that contains both the category_list_item_label and
     * category_list_item_icon views. A selected tile gets the accent background, white text and an
     * untinted icon; an unselected tile is grey with a dark grey tint.
     */
    private void setItemSelected(View item, boolean selected) {
        TextView label = (TextView) item.findViewById(R.id.category_list_item_label);
        ImageView icon = (ImageView) item.findViewById(R.id.category_list_item_icon);
        if (selected) {
            item.setBackgroundResource(R.drawable.background_accent_round_corners);
            label.setTextColor(ContextCompat.getColor(activity, R.color.white));
            icon.clearColorFilter();
        } else {
            item.setBackgroundResource(R.drawable.background_lightgrey_round_corners);
            label.setTextColor(ContextCompat.getColor(activity, R.color.darkGreyTextColor));
            icon.setColorFilter(ContextCompat.getColor(activity, R.color.darkGreyTextColor), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Puts a catch-all option in front of the given options. ["A","B"] gives ["Beides","A","B"],
     * ["A","B","C"] gives ["Alle","A","B","C"], and an empty array gives ["Alle"].
     */
    private String[] withAllOption(String[] subcategories) {
        String[] optionsWithAll = new String[subcategories.length + 1];
        if (subcategories.length == 2) {
            optionsWithAll[0] = "Beides";
        } else {
            optionsWithAll[0] = "Alle";
        }
        for (int i = 0; i < subcategories.length; i++) {
            optionsWithAll[i + 1] = subcategories[i];
        }
        return optionsWithAll;
    }

    /**
     * The white icon variant is tinted grey through MULTIPLY. FIT_START pins the icon to the start
     * of its 40 dp by full-height box.
     */
    private ImageView createIcon(Category category) {
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(40), LinearLayout.LayoutParams.MATCH_PARENT);
        Drawable iconDrawable = ContextCompat.getDrawable(activity, category.getIconWhite());
        iconDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.grey), PorterDuff.Mode.MULTIPLY);

        ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_START);
        icon.setImageDrawable(iconDrawable);
        icon.setLayoutParams(iconParams);
        return icon;
    }

    /**
     * Merges the saved id strings into selectedIds and copies any stored chip state into
     * selectedExtras. A null saved set changes nothing. A non-numeric entry makes Integer.parseInt
     * throw NumberFormatException.
     */
    private void loadSelection() {
        Set<String> previousSelection = prefs.getCategories();
        if (previousSelection != null) {
            for (String option : previousSelection) {
                int id = Integer.parseInt(option);
                if (!selectedIds.contains(id)) {
                    selectedIds.add(id);
                }
                if (prefs.getCategory(option) != null) {
                    selectedExtras.putSerializable(option, (Serializable) prefs.getCategory(option));
                }
            }
        }
    }

    /**
     * The title is 20sp bold at 0.87 alpha and the hint is 12sp at 0.54 alpha. Both views share
     * the same wrap-content params.
     */
    private LinearLayout createLabels(Category category) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView label = new TextView(activity);
        label.setLayoutParams(lp);
        label.setText(category.getTitle());
        label.setTextSize(20);
        label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        label.setTextColor(ContextCompat.getColor(activity, R.color.black));
        label.setAlpha(0.87F);

        TextView hint = new TextView(activity);
        hint.setLayoutParams(lp);
        hint.setText("Drücke hier für mehr Filteroptionen");
        hint.setTextSize(12);
        hint.setTextColor(ContextCompat.getColor(activity, R.color.black));
        hint.setAlpha(0.54F);

        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(label);
        labels.addView(hint);
        return labels;
    }

    /**
     * Grid position 0 is "Alle" and positions 1 to 19 are categories 0 to 18, so a click at
     * position p maps to id p - 1.
     */
    private void buildAdapter() {
        List<CategoryItem> categories = new ArrayList<>();

        // All categories
        CategoryItem all = new CategoryItem(R.mipmap.all, "Alle");
        categories.add(all);

        for (int i = 0; i < 19; i++) {
            Category category = CategoryList.getCategory(i);
            categories.add(new CategoryItem(category.getIconWhite(), category.getTitle()));
        }
        categoryAdapter = new CategoryAdapter(activity, categories);
        categoryAdapter.setSelectedPositions(selectedIds);
    }

    /**
     * Inflates a fresh dialog view on each call but reuses the same adapter. The window attributes
     * are set to MATCH_PARENT in both directions before show(), which makes the dialog full
     * screen.
     */
    private void showDialog() {
        View searchSettings = activity.getLayoutInflater().inflate(R.layout.dialog_search_settings, null);
        GridView list = (GridView) searchSettings.findViewById(R.id.category_list1);
        list.setAdapter(categoryAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(searchSettings);
        final AlertDialog dialog = builder.create();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setView(searchSettings);
        dialog.getWindow().setAttributes(layoutParams);

        // Position 0 clears the whole selection; any other position toggles id position - 1.
        // Nothing is written to the saved category set here, only on done, but deselecting does
        // remove that category's chip state from prefs right away.
        list.setOnItemClickListener((parent, view, position, id) -> {

            // Tapping "Alle" while nothing is selected changes nothing and leaves changed as it
            // was.
            if (position == 0) {
                if (selectedIds.isEmpty()) {
                    return;
                }
                if (selectedIds.size() == 0) {
                    return;
                }
                // Every selected category's chip state goes, whether its tile is on screen or not.
                for (Integer selected : selectedIds) {
                    prefs.removeCategory(String.valueOf(selected));
                }
                selectedIds.clear();
                // view here is the "Alle" tile that was just clicked.
                setItemSelected(view, true);
                // "Alle" is on screen, so grid child j corresponds to category j - 1.
                for (int j = 1; j < parent.getChildCount(); j++) {
                    View item = parent.getChildAt(j);
                    setItemSelected(item, false);
                }
                changed = true;
                return;
            }
            // For example, tapping position 3 toggles category id 2.
            if (!selectedIds.contains(position - 1)) {
                // If no selection is made. Child 0 is "Alle" only while the grid shows its top; the
                // adapter styles it when it scrolls back.
                if (selectedIds.isEmpty() && parent.getFirstVisiblePosition() == 0) {
                    View item = parent.getChildAt(0);
                    setItemSelected(item, false);
                }
                setItemSelected(view, true);
                selectedIds.add(position - 1);
            } else {
                setItemSelected(view, false);
                int index = selectedIds.indexOf(position - 1);
                // Removing by the looked-up index picks List.remove(int). Passing the Integer
                // value instead would call remove(Object).
                selectedIds.remove(index);
                // If no selection is made
                if (selectedIds.isEmpty() && parent.getFirstVisiblePosition() == 0) {
                    View item = parent.getChildAt(0);
                    setItemSelected(item, true);
                }
                // Drops the saved chip choices, so picking this category again starts with a fresh
                // chip state.
                prefs.removeCategory(String.valueOf(position - 1));
            }
            changed = true;
        });

        Button done = (Button) searchSettings.findViewById(R.id.category_select_done1);
        // Saves the ids as strings in a TreeSet, which sorts them as text, so "10" comes before
        // "2". The cards are then rebuilt from the in-memory selection before the dialog closes.
        done.setOnClickListener(view -> {
            Set<String> savedIds = new TreeSet<>();
            for (Integer id : selectedIds) {
                savedIds.add(id.toString());
            }
            prefs.setCategories(savedIds);
            clearChosen();
            renderChosen();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Removes children from the last one down until the container is empty; an empty container is
     * left as is.
     */
    private void clearChosen() {
        for (int i = chosenContainer.getChildCount() - 1; chosenContainer.getChildCount() != 0; i--) {
            chosenContainer.removeViewAt(i);
        }
    }

    /**
     * Builds one card per selected id, in selection order. selectedExtras is cleared first so that
     * state for deselected ids does not carry over. Subcategories given as a String[] yield one
     * chip group, a Map yields one labelled group per key, and any other type yields a card
     * without chips. All groups of a card share the same group id and key.
     */
    private void renderChosen() {
        selectedExtras.clear();
        for (final Integer id : selectedIds) {
            Category category = CategoryList.getCategory(id);
            if (prefs.getCategory(String.valueOf(id)) != null) {
                selectedExtras.putSerializable(String.valueOf(id), (Serializable) prefs.getCategory(String.valueOf(id)));
            }
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The left and bottom margins are raw pixels; only the top margin is converted from
            // dp.
            mainParams.setMargins(8, dpToPx(16), 0, 8);

            final LinearLayout mainLayout = new LinearLayout(activity);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_white_round_corner_grey));
            mainLayout.setLayoutParams(mainParams);
            mainLayout.setPadding(dpToPx(8), dpToPx(10), dpToPx(16), dpToPx(10));

            LinearLayout itemRow = createCategoryRow(category);
            TextView arrow = createArrow();
            itemRow.addView(arrow);

            mainLayout.addView(itemRow);

            final LinearLayout chipContainer = new LinearLayout(activity);
            chipContainer.setOrientation(LinearLayout.VERTICAL);
            chipContainer.setPadding(0, dpToPx(8), 0, 0);
            chipContainer.setVisibility(LinearLayout.GONE);

            // Tapping the row shows or hides the chips and swaps the arrow icon. Icons set here
            // are 25 dp, while createArrow starts with a 20 dp icon.
            itemRow.setOnClickListener(view -> {
                if (chipContainer.getVisibility() == LinearLayout.VISIBLE) {
                    chipContainer.setVisibility(LinearLayout.GONE);
                    Drawable arrowIcon = ContextCompat.getDrawable(activity, R.drawable.arrow_down_green);
                    arrowIcon.setBounds(0, 0, dpToPx(25), dpToPx(25));
                    arrow.setCompoundDrawables(null, null, arrowIcon, null);
                    arrow.setCompoundDrawablePadding(dpToPx(8));
                } else {
                    chipContainer.setVisibility(LinearLayout.VISIBLE);
                    Drawable arrowIcon = ContextCompat.getDrawable(activity, R.drawable.arrow_up_green);
                    arrowIcon.setBounds(0, 0, dpToPx(25), dpToPx(25));
                    arrow.setCompoundDrawables(null, null, arrowIcon, null);
                    arrow.setCompoundDrawablePadding(dpToPx(8));
                }
            });

            Object subCategories = category.getSubcategories();
            if (subCategories instanceof String[]) {
                String[] subcategories = (String[]) subCategories;
                String[] optionsWithAll = withAllOption(subcategories);
                chipContainer.addView(new ChipFilterBuilder(activity, null)
                        .setOptions(optionsWithAll)
                        .setSavedState(selectedExtras)
                        .setSelectionStore(prefs)
                        .setGroupId(id)
                        .setKey(id.toString())
                        .setChangeListener(this)
                        .build());

            } else if (subCategories instanceof Map) {
                Map<String, String[]> subcategories = (Map<String, String[]>) subCategories;
                for (String group : subcategories.keySet()) {
                    String[] options = subcategories.get(group);
                    String[] optionsWithAll = withAllOption(options);
                    chipContainer.addView(new ChipFilterBuilder(activity, null)
                            .setOptions(optionsWithAll)
                            .setLabel(group)
                            .setSavedState(selectedExtras)
                            .setSelectionStore(prefs)
                            .setGroupId(id)
                            .setKey(id.toString())
                            .setChangeListener(this)
                            .build());
                }
            }
            mainLayout.addView(chipContainer);
            chosenContainer.addView(mainLayout);
        }
    }

    /**
     * Fills the rest of the row, with a 20 dp down arrow drawn at its end.
     */
    private TextView createArrow() {
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        arrowParams.setMarginStart(dpToPx(8));

        TextView arrow = new TextView(activity);
        Drawable arrowIcon = ContextCompat.getDrawable(activity, R.drawable.arrow_down_green);
        arrowIcon.setBounds(0, 0, dpToPx(20), dpToPx(20));
        arrow.setCompoundDrawables(null, null, arrowIcon, null);
        arrow.setCompoundDrawablePadding(dpToPx(8));
        arrow.setLayoutParams(arrowParams);
        return arrow;
    }

    /**
     * The container and prefs must exist before buildAdapter and renderChosen use them.
     * loadSelection runs before renderChosen so the first cards show the saved selection, and
     * clearChosen removes any cards already present.
     */
    public void setup(MatchingGameSearchSettingsActivity settingsActivity, Bundle savedInstanceState) {
        activity = settingsActivity;
        chosenContainer = (ViewGroup) activity.findViewById(R.id.chosen_categories_container);
        prefs = new MatchGameSettingsPrefs(settingsActivity);

        buildAdapter();

        // Show categories dialog
        View selectCategories = activity.findViewById(R.id.search_settings_select_categories);
        selectCategories.setOnClickListener(view -> showDialog());

        loadSelection();
        clearChosen();
        renderChosen();
    }

    /**
     * Calling this is the only way to set changed back to false.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean getChanged() {
        return changed;
    }

    @Override
    public void onCreate(Object host, Bundle savedInstanceState) {
        // The host must be a MatchingGameSearchSettingsActivity, or the cast throws
        // ClassCastException.
        setup((MatchingGameSearchSettingsActivity) host, savedInstanceState);
    }
}
