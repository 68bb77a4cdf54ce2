/*
 * Builds a labelled, horizontally scrolling row of equal-width text chips, one per option, and
 * manages which chips are selected. Configure it with the chained setters, then call build().
 * Build picks the initial selection before creating the chips: the first chip, a preselected
 * index, or option strings restored from a Bundle. When a selection map is passed to the
 * constructor, clicks select exactly one chip and write its option into that map and to the
 * callback. Otherwise clicks toggle several chips, with index 0 acting as an exclusive "all"
 * choice, and the result goes to the selection store. The listeners and the styling code share
 * selectedTags, a list of chip indices as strings that the chip styles mirror.
 */
package com.dravelor.utils.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.search.CategoryFilterLightCycle;
import com.dravelor.utils.prefs.MatchGameSettingsPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChipFilterBuilder {
    private Context context;
    private String label;
    /**
     * This key is used both to read restored state from savedState and to save this row's options
     * in the selection store.
     */
    public String key;
    private String[] options;
    private OptionSelectedListener callback;
    private CategoryFilterLightCycle changeListener;
    private LinearLayout optionRow;
    private MatchGameSettingsPrefs selectionStore;
    private Map<String, String> selectionMap;
    public Bundle savedState;
    /**
     * Set only by setSavedState when it receives a non-empty Bundle; it switches createChip to
     * style chips from selectedTags.
     */
    public Boolean restored = false;
    /**
     * Passed unchanged to the OptionSelectedListener, so one listener can tell several rows apart.
     */
    public Integer groupId = -1;
    /**
     * -1 means no preselection, which leaves the first chip selected by default.
     */
    public int preselectedIndex = -1;

    /**
     * Indices of the selected chips as strings, matching each chip's view tag; "0" is the first
     * chip.
     */
    private List<String> selectedTags = new ArrayList<>();


    /**
     * A null selectionMap gives multi-select clicks; a non-null one gives single-select clicks
     * that store the chosen option in the map.
     */
    public ChipFilterBuilder(Context context, Map<String, String> selectionMap){
        this.context = context;
        this.selectionMap = selectionMap;
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen; for example, 10
     * dp at density 2.0 gives 20 px.
     */
    private int dpToPx(int dp){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Each chip gets width 0 and weight 1/length, so with the row's weightSum of 1, four options
     * each take a quarter of the width. The height of 100 is in raw pixels, not dp.
     */
    private View createChip(String option, int length, int index){
        int height = 100;
        float weight = 1f / (float) length;
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, height, weight);
        textViewParams.setMargins(0, dpToPx(10), 0, 0);
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(textViewParams);
        textView.setPadding(dpToPx(8), 0, dpToPx(8), 0);

        // apply background colors and borders
        Drawable background;
        int textColor;
        // Without restored state, the style depends only on index and preselectedIndex; with
        // restored state, it depends on whether selectedTags holds the index.
        if(!restored){
            // With no preselection, the first chip looks selected and the others outlined,
            // matching the "0" that build put in selectedTags. Index 0 is tested first, so a
            // one-option row gets the left-rounded style.
            if(preselectedIndex < 0){
                if(index == 0){
                    background = context.getResources().getDrawable(R.drawable.background_accent_left_round_corners);
                    textColor = context.getResources().getColor(R.color.white);
                }else if(index == length - 1) {
                    background = context.getResources().getDrawable(R.drawable.background_accent_border_right_round_corners);
                    textColor = context.getResources().getColor(R.color.colorAccent);
                }else{
                    background = context.getResources().getDrawable(R.drawable.background_accent_border);
                    textColor = context.getResources().getColor(R.color.colorAccent);
                }
            }else{
                if(index == preselectedIndex){
                    if(index == 0){
                        background = context.getResources().getDrawable(R.drawable.background_accent_left_round_corners);
                    }else if(index == length - 1) {
                        background = context.getResources().getDrawable(R.drawable.background_accent_right_round_corners);
                    }else{
                        background = context.getResources().getDrawable(R.drawable.background_accent);
                    }
                    textColor = context.getResources().getColor(R.color.white);
                }else{
                    if(index == 0){
                        background = context.getResources().getDrawable(R.drawable.background_accent_border_left_round_corners);
                    }else if(index == length - 1) {
                        background = context.getResources().getDrawable(R.drawable.background_accent_border_right_round_corners);
                    }else{
                        background = context.getResources().getDrawable(R.drawable.background_accent_border);
                    }
                    textColor = context.getResources().getColor(R.color.colorAccent);
                }

            }
        }else{
            // check if chip was selected and apply dark styles
            if(selectedTags.contains(String.valueOf(index))){
                if(index == 0){
                    background = context.getResources().getDrawable(R.drawable.background_accent_left_round_corners);
                }else if(index == length - 1) {
                    background = context.getResources().getDrawable(R.drawable.background_accent_right_round_corners);
                }else{
                    background = context.getResources().getDrawable(R.drawable.background_accent);
                }
                // Restored chips that are selected use colorPrimary text, while selected chips on
                // a first build use white text.
                textColor = context.getResources().getColor(R.color.colorPrimary);
            }else{
                if(index == 0){
                    background = context.getResources().getDrawable(R.drawable.background_accent_border_left_round_corners);
                }else if(index == length - 1) {
                    background = context.getResources().getDrawable(R.drawable.background_accent_border_right_round_corners);
                }else{
                    background = context.getResources().getDrawable(R.drawable.background_accent_border);
                }
                textColor = context.getResources().getColor(R.color.colorAccent);
            }
        }

        // save the index as tag for recognition in selection callback
        textView.setText(option);
        textView.setBackground(background);
        textView.setTextColor(textColor);
        textView.setTextSize(12);
        // Both click listeners read this string index back to find the option and the chip's
        // position.
        textView.setTag(String.valueOf(index));
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        // set click listener for this element
        if(selectionMap == null) {
            textView.setOnClickListener(multiClickListener);
        }else if(selectionMap != null){
            textView.setOnClickListener(singleClickListener);
        }

        return textView;

    }

    /**
     * Moves the selection to the clicked chip, records its option in selectionMap and notifies the
     * callback. It does not touch the change listener or the selection store.
     */
    private View.OnClickListener singleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView selectedTextView = (TextView) view;

            int optionLength = optionRow.getChildCount();
            // check which option was clicked
            String tag = (String) selectedTextView.getTag();

            // Without a label, the map key is "types", so unlabelled rows sharing one map
            // overwrite each other's choice.
            String type = "types";
            if(label != null)
                type = label;

            // only react if an option other than the current one was selected
            if(selectionMap.get(type) == null || (selectionMap.get(type) != null && !selectionMap.get(type).equals(options[Integer.valueOf(tag)]))) {
                // get the selected element and deselect them
                List<String> removeTagsList = new ArrayList<>();
                // Clicking the option already stored in the map does nothing. Example: options
                // {"A","B"}, map types->"A", click on tag "1". The chips in selectedTags are
                // restyled as unselected, chip 1 becomes selected, the map gets types->"B", and
                // the callback receives (groupId, "B").
                for (String t : selectedTags) {
                    TextView deselectedTextView = (TextView) optionRow.getChildAt(Integer.valueOf(t));
                    styleChip(deselectedTextView, false, Integer.valueOf(t), optionLength);
                    removeTagsList.add(t);
                }

                // Removal happens after the loop because changing selectedTags while iterating it
                // would throw ConcurrentModificationException.
                selectedTags.removeAll(removeTagsList);

                // set the new selected element
                styleChip(selectedTextView, true, Integer.valueOf(tag), optionLength);
                selectedTags.add(tag);

                selectionMap.put(type, options[Integer.valueOf(tag)]);


                // send selection callback
                if (callback != null)
                    callback.onOptionSelected(groupId, options[Integer.valueOf(tag)]);
            }
        }
    };

    /**
     * Index 0 is an exclusive choice that clears every other chip, and selecting any other chip
     * clears index 0. The change listener is marked changed on every click, even one that alters
     * nothing.
     */
    private View.OnClickListener multiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView selectedTextView = (TextView) view;

            int optionLength = optionRow.getChildCount();
            // check which option was clicked
            String tag = (String) selectedTextView.getTag();
            // inform change listener about changes
            if(changeListener != null) changeListener.setChanged(true);

            // save the selection
            if (!selectedTags.contains(tag)) {
                // if "ALL" option was selected (index = 0), remove all others
                if (tag.equals("0")) {
                    // get the selected element and deselect them
                    List<String> removeTagsList = new ArrayList<>();
                    // Example: with {"2","3"} selected, clicking chip 0 restyles both as outlined
                    // and leaves the selection as {"0"}.
                    for (String t : selectedTags) {
                        TextView deselectedTextView = (TextView) optionRow.getChildAt(Integer.valueOf(t));
                        styleChip(deselectedTextView, false, Integer.valueOf(t), optionLength);
                        removeTagsList.add(t);
                    }

                    selectedTags.removeAll(removeTagsList);

                    // set the new selected element
                    TextView allTextView = (TextView) optionRow.getChildAt(0);
                    styleChip(allTextView, true, 0, optionLength);
                    selectedTags.add("0");

                // a regular option selected
                } else {
                    // deselect the "ALL" option
                    TextView allTextView = (TextView) optionRow.getChildAt(0);
                    styleChip(allTextView, false, 0, optionLength);
                    // remove("0") matches by value through remove(Object) and does nothing when
                    // "0" was not selected.
                    selectedTags.remove("0");

                    // save the new option
                    TextView deselectedTextView = (TextView) optionRow.getChildAt(Integer.valueOf(tag));
                    styleChip(deselectedTextView, true, Integer.valueOf(tag), optionLength);
                    selectedTags.add(tag);
                }

                // the current selection can only be unselected, if a other selection exists
            } else if (!tag.equals("0") && selectedTags.size() > 1) {
                // remove the selection
                TextView deselectedTextView = (TextView) optionRow.getChildAt(Integer.valueOf(tag));
                styleChip(deselectedTextView, false, Integer.valueOf(tag), optionLength);
                selectedTags.remove(tag);
            }

            // store current selection in settings
            if (selectionStore != null)
                saveSelection();
        }
    };

    /**
     * Restyles one chip by position: the first chip gets left-rounded corners, the last
     * right-rounded, and the others square. An index at or beyond optionLength returns without any
     * change. Index 0 is checked first, so in a one-chip row the chip gets the left-rounded shape.
     */
    private void styleChip(TextView textView, boolean select, int index, int optionLength){
        if(select){
            int color = R.color.colorPrimary;
            if(index == 0){
                textView.setBackground(context.getResources().getDrawable(R.drawable.background_accent_left_round_corners));
            }else if(index < optionLength - 1){
                textView.setBackground(context.getResources().getDrawable(R.drawable.background_accent));
            }else if(index == optionLength - 1) {
                textView.setBackground(context.getResources().getDrawable(R.drawable.background_accent_right_round_corners));
            }else{
                return;
            }
            textView.setTextColor(context.getResources().getColor(color));
        }else{
            int color = R.color.colorAccent;
            if(index == 0){
                textView.setBackground(context.getResources().getDrawable(R.drawable.background_accent_border_left_round_corners));
            }else if(index < optionLength - 1){
                textView.setBackground(context.getResources().getDrawable(R.drawable.background_accent_border));
            }else if(index == optionLength - 1) {
                textView.setBackground(context.getResources().getDrawable(R.drawable.background_accent_border_right_round_corners));
            }else{
                return;
            }
            textView.setTextColor(context.getResources().getColor(color));
        }
    }

    /**
     * Merges with the stored set for key. Stored values that are not options of this row are kept,
     * this row's options are replaced by the labels of the selected chips, and index 0 is never
     * saved. Example: stored {"X","A"}, options {"Alle","A","B"} and selected {"2"} give
     * {"X","B"}. Selecting only index 0, with nothing else stored, removes the key.
     */
    private void saveSelection(){
        HashSet<String> selectedKeys = new HashSet<>();
        Set<String> saved = selectionStore.getCategory(key);

        if(saved != null) {
            for (String s : options)
                saved.remove(s);

            selectedKeys.addAll(saved);
        }
        for(String tag : selectedTags){
            int pos = Integer.valueOf(tag);
            if(pos == 0)
                continue;

            selectedKeys.add(options[pos]);
        }

        if(selectedKeys.isEmpty())
            selectionStore.removeCategory(key);
        else
            selectionStore.saveCategory(key, selectedKeys);

    }


    /**
     * Must run after the setters, since it reads label, options, preselectedIndex and the restored
     * state. With null options it returns only the header, or an empty layout when label is null
     * too.
     */
    public View build(){
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearParams);


        // if a label for the filter option exists, add it as TextView
        if(label != null){
            TextView header = new TextView(context);
            header.setText(label);
            header.setTextColor(context.getResources().getColor(R.color.black));
            header.setAlpha(0.54f);
            header.setTextSize(14);

            linearLayout.addView(header);
        }

        // if a options list exists, add it as LinearLayout of TexsViews
        if(options != null){
            LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            optionRow = new LinearLayout(context);

            optionRow.setLayoutParams(flexParams);
            optionRow.setWeightSum(1f);
            optionRow.setBaselineAligned(false);

            FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            HorizontalScrollView scrollView = new HorizontalScrollView(context);
            scrollView.setLayoutParams(scrollParams);
            // Fill-viewport stretches the row to the scroll view's width when the chips fit, so
            // the weights split the full width.
            scrollView.setFillViewport(true);

            scrollView.addView(optionRow);

            linearLayout.addView(scrollView);

            // preselect "ALL" option if no other option was selected and restore the selection
            selectedTags.add("0");

            // The preselected index replaces the default "0". It is not range-checked, so an index
            // outside the options leaves no chip selected.
            if(preselectedIndex != -1){
                selectedTags.clear();
                selectedTags.add(String.valueOf(preselectedIndex));
            }

            // The Bundle entry under key must be a HashSet of option strings. It is adopted only
            // if it contains at least one of this row's options; otherwise the default or
            // preselected index stays. Example: options {"Alle","S","M"} and saved {"M","X"} give
            // selectedTags {"2"}.
            if(restored){
                // if the settings were restored, the keys need to be translated back to their index version
                HashSet<String> selectedOptions = (HashSet<String>) savedState.get(key);
                if(selectedOptions != null) {
                    boolean containsFilterKeys = false;
                    for (String s : options) {
                        if (selectedOptions.contains(s)) {
                            containsFilterKeys = true;
                            break;
                        }
                    }

                    if (containsFilterKeys) {
                        selectedTags.clear();
                        // translate the option keys into their index values and save it in selection managing list
                        Integer k = 0;
                        for (String option : options) {
                            if (selectedOptions.contains(option)) {
                                selectedTags.add(k.toString());
                            }
                            k++;
                        }
                    }
                }
            }



            // Chips are created only after selectedTags is final, because createChip reads it for
            // restored styling.
            for(int i = 0; i < options.length; i++){
                View chip = createChip(options[i], options.length, i);

                optionRow.addView(chip);
            }
        }

        return linearLayout;
    }




    /**
     * A null or empty Bundle leaves restored false, so build uses the default or preselected
     * selection.
     */
    public ChipFilterBuilder setSavedState(Bundle savedInstanceState){
        if(savedInstanceState == null || savedInstanceState.isEmpty())
            return this;

        restored = true;
        savedState = savedInstanceState;
        return this;
    }

    public ChipFilterBuilder setChangeListener(CategoryFilterLightCycle lightCycle){
        this.changeListener = lightCycle;
        return this;
    }

    public ChipFilterBuilder setSelectionStore(MatchGameSettingsPrefs store){
        selectionStore = store;
        return this;
    }

    public ChipFilterBuilder setGroupId(Integer groupId){
        this.groupId = groupId;
        return this;
    }

    public ChipFilterBuilder setLabel(String label){
        this.label = label;
        return this;
    }

    public ChipFilterBuilder setOptions(String[] options){
        this.options = options;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setCallback(OptionSelectedListener callback){
        this.callback = callback;
    }

    /**
     * The Integer is unboxed into an int field, so passing null throws NullPointerException.
     */
    public ChipFilterBuilder setPreselectedIndex(Integer index){
        this.preselectedIndex = index;
        return this;
    }

    public ChipFilterBuilder setKey(String key){
        this.key = key;
        return this;
    }


    /**
     * Receives the builder's groupId and the option string of the newly chosen chip in
     * single-select mode.
     */
    public interface OptionSelectedListener{
        void onOptionSelected(int groupId, String option);
    }
}
