/*
 * Wires the search settings screen: a hashtag list, a choice between radius and nationwide search
 * mode, and a distance seekbar. Tag and mode edits are written to MatchGameSettingsPrefs as they
 * happen; distance is written when the seekbar is released. Mode and distance are also reported to
 * the host activity through SearchSettingsListener, so the host must implement it. All wiring
 * happens once in setup, which onCreate calls. getChanged combines the tag flag with the mode and
 * distance flags, and those two compare against the values read at setup.
 */
package com.dravelor.ui.view.lightcycle.search;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.greenfrvr.hashtagview.HashtagView;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.ui.view.activity.MatchingGameSearchSettingsActivity;
import com.dravelor.utils.prefs.MatchGameSettingsPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchSettingsLightCycle extends DefaultActivityLightCycle {

    private Activity activity;
    private MatchGameSettingsPrefs prefs;
    /** Tags; distance and mode each have their own flag, compared with their setup value. */
    private boolean changed = false;
    private boolean distanceChanged = false;
    private boolean modeChanged = false;

    /**
     * Both helpers need activity, so they only work after setup has assigned it.
     */
    private View findView(int resId) {
        return activity.findViewById(resId);
    }

    private Resources getResources() {
        return activity.getResources();
    }

    public void setup(MatchingGameSearchSettingsActivity settingsActivity, Bundle savedInstanceState) {
        activity = settingsActivity;
        prefs = new MatchGameSettingsPrefs(settingsActivity);

        CrystalSeekbar distanceSeekbar = (CrystalSeekbar) activity.findViewById(R.id.search_settings_distance_seekbar);

        TextView radius = (TextView) activity.findViewById(R.id.search_mode_radius);
        TextView germany = (TextView) activity.findViewById(R.id.search_mode_germany);

        final View distanceLayout = activity.findViewById(R.id.search_settings_radius);

        HashtagView tags = (HashtagView) activity.findViewById(R.id.search_settings_hashtags);

        // previous is the working tag set, seeded from prefs. Each edit writes the whole set back
        // to prefs.
        List<String> list = new ArrayList<>();
        final Set<String> previous = new HashSet<>();
        if (prefs.getSearchTags() != null) {
            previous.addAll(prefs.getSearchTags());
        }
        list.addAll(previous);
        tags.setData(list);

        // Tapping a tag removes it from the view, the set and prefs.
        tags.addOnTagClickListener(data -> {
            tags.removeItem(data);
            previous.remove(data);
            prefs.setSearchTags(previous);
            changed = true;
        });

        final EditText tag = (EditText) findView(R.id.search_settings_add_hashtag);
        tag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // To implement TextWatcher
            }

            // Example: typing "beach " adds "#beach" and clears the field. Typing a lone space
            // builds "#", which has length 1, so it is dropped and the field is cleared. The
            // onTextChanged call caused by setText("") sees no space and does nothing.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A typed space finishes the tag, made of the text without its spaces
                if (charSequence.toString().contains(" ")) {
                    String addTag = "#" + charSequence.toString().replace(" ", "");
                    // An empty tag, or one already in the set, is neither shown nor stored again.
                    if (addTag.length() > 1 && !previous.contains(addTag)) {
                        tags.addItem(addTag);
                        previous.add(addTag);
                        prefs.setSearchTags(previous);
                        changed = true;
                    }
                    tag.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // To implement TextWatcher
            }
        });

        // Search mode 0 is radius search, 1 is nationwide search
        final int mode = prefs.getSearchMode();
        // true means radius mode, so the host knows the mode before any view is styled.
        settingsActivity.onModeChanged(mode == 0);

        final int distance = prefs.getSearchDistance();
        // The stored distance is reported in both modes.
        settingsActivity.onDistanceChanged(distance);

        if (mode == 0) {
            radius.setBackground(getResources().getDrawable(R.drawable.background_accent_left_round_corners));
            radius.setTextColor(getResources().getColor(R.color.white));
            TextView searchDistance = (TextView) findView(R.id.search_settings_distance);
            searchDistance.setText(distance + " km");
            // The seekbar is moved to the stored distance only when starting in radius mode.
            distanceSeekbar.setMinStartValue(distance).apply();
        } else if (mode == 1) {
            germany.setBackground(getResources().getDrawable(R.drawable.background_accent_right_round_corners));
            germany.setTextColor(getResources().getColor(R.color.white));
            distanceLayout.setVisibility(View.GONE);
        }

        final SearchSettingsListener listener = settingsActivity;
        // Fires while the thumb is dragged: the host and the km label update live, and prefs are
        // written only in finalValue.
        distanceSeekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                listener.onDistanceChanged(value.intValue());
                TextView textView = (TextView) findView(R.id.search_settings_distance);
                textView.setText(value.intValue() + " km");
            }
        });

        distanceSeekbar.setOnSeekbarFinalValueListener(new com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number value) {
                // Distance is stored only while the radius layout is visible. Releasing the
                // seekbar at the distance read at setup resets distanceChanged to false.
                if (distanceLayout.getVisibility() == View.VISIBLE) {
                    // Skips the write when the stored value already matches.
                    if (prefs.getSearchDistance() != value.intValue()) {
                        prefs.setSearchDistance(value.intValue());
                    }
                    distanceChanged = distance != value.intValue();
                }
            }
        });

        // The styling and the host call run on every tap. When radius mode is already stored, the
        // early return leaves the km label, prefs and modeChanged untouched.
        radius.setOnClickListener(v -> {
            listener.onModeChanged(true);
            radius.setBackground(getResources().getDrawable(R.drawable.background_accent_left_round_corners));
            radius.setTextColor(getResources().getColor(R.color.white));
            germany.setBackground(getResources().getDrawable(R.drawable.background_accent_border_right_round_corners));
            germany.setTextColor(getResources().getColor(R.color.colorAccent));
            germany.setText(R.string.germanywide_search);
            // Restores the latest stored distance.
            distanceSeekbar.setMinStartValue(prefs.getSearchDistance()).apply();
            distanceLayout.setVisibility(View.VISIBLE);
            if (prefs.getSearchMode() == 0) {
                return;
            }
            TextView distanceText = (TextView) findView(R.id.search_settings_distance);
            distanceText.setText(prefs.getSearchDistance() + " km");
            prefs.setSearchMode(0);
            // modeChanged compares against the mode loaded at setup, so switching back to that mode
            // clears it.
            if (mode != 0) {
                modeChanged = true;
                return;
            }
            modeChanged = false;
        });

        // Mirrors the radius handler: it hides the distance layout, and when nationwide mode is
        // already stored, it returns before touching prefs or modeChanged.
        germany.setOnClickListener(v -> {
            listener.onModeChanged(false);
            radius.setBackground(getResources().getDrawable(R.drawable.background_accent_border_left_round_corners));
            radius.setTextColor(getResources().getColor(R.color.colorAccent));
            germany.setBackground(getResources().getDrawable(R.drawable.background_accent_right_round_corners));
            germany.setTextColor(getResources().getColor(R.color.white));
            distanceLayout.setVisibility(View.GONE);
            if (prefs.getSearchMode() == 1) {
                return;
            }
            prefs.setSearchMode(1);
            if (mode != 1) {
                modeChanged = true;
                return;
            }
            modeChanged = false;
        });
    }

    /**
     * True if tags were edited, or if the last recorded distance or mode differs from the value
     * read at setup.
     */
    public boolean getChanged() {
        return changed || distanceChanged || modeChanged;
    }

    @Override
    public void onCreate(Object host, Bundle savedInstanceState) {
        setup((MatchingGameSearchSettingsActivity) host, savedInstanceState);
    }

    /**
     * radiusChosen is true for stored mode 0 and false for mode 1.
     */
    public interface SearchSettingsListener {

        void onModeChanged(boolean radiusChosen);

        void onDistanceChanged(int distance);

    }
}
