/*
 * Stores the match game's search settings in a private SharedPreferences file. Latitude and
 * longitude are kept as strings, search mode and distance as ints, and categories and tags as
 * string sets. The fixed keys come from the static block through the nested keys instance. The
 * per-category methods instead use the caller's string itself as the key, in the same file, so a
 * caller string equal to one of the fixed key names would address that same entry.
 */
package com.dravelor.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class MatchGameSettingsPrefs {
  private  static final String prefsName;

  private  static final String searchLocationLatKey;

  private  static final String searchLocationLngKey;

  private  static final String searchModeKey;

  private  static final String searchDistanceKey;

  private  static final String categoriesKey;

  private  static final String searchTagsKey;
  public  static final MatchGameSettingsPrefs.MatchGameSettingsPrefsKeys keys;

  private  final Context context;

  private  final SharedPreferences preferences;

  public static final String getPrefsName() {
    return prefsName;
  }

  public static final String getSearchLocationLatKey() {
    return searchLocationLatKey;
  }

  public static final String getSearchLocationLngKey() {
    return searchLocationLngKey;
  }

  public static final String getSearchModeKey() {
    return searchModeKey;
  }

  public static final String getSearchDistanceKey() {
    return searchDistanceKey;
  }

  public static final String getCategoriesKey() {
    return categoriesKey;
  }

  public static final String getSearchTagsKey() {
    return searchTagsKey;
  }

  public MatchGameSettingsPrefs(Context context) {
    super();
    this.context = context;
    // Mode 0 is the value of Context.MODE_PRIVATE.
    this.preferences = this.context.getSharedPreferences(keys.getPrefsName(), 0);
  }

  public final void setSearchLocationLat(String lat) {
    // The coordinate is stored as text exactly as given; nothing here parses or checks it as a
    // number.
    this.preferences.edit().putString(keys.getSearchLocationLatKey(), lat).apply();
  }

  public final String getSearchLocationLat() {
    // This returns null until a latitude has been saved, and the same holds for longitude. Both
    // must be checked before being used as a location.
    return this.preferences.getString(keys.getSearchLocationLatKey(), null);
  }

  public final void setSearchLocationLng(String lng) {
    this.preferences.edit().putString(keys.getSearchLocationLngKey(), lng).apply();
  }

  public final String getSearchLocationLng() {
    return this.preferences.getString(keys.getSearchLocationLngKey(), null);
  }

  public final void setSearchMode(int mode) {
    this.preferences.edit().putInt(keys.getSearchModeKey(), mode).apply();
  }

  public final int getSearchMode() {
    // When no mode was ever written, the default returned is 1.
    return this.preferences.getInt(keys.getSearchModeKey(), 1);
  }

  public final void setSearchDistance(int distance) {
    this.preferences.edit().putInt(keys.getSearchDistanceKey(), distance).apply();
  }

  public final int getSearchDistance() {
    // When no distance was ever written, the default returned is 2.
    return this.preferences.getInt(keys.getSearchDistanceKey(), 2);
  }

  public final void setCategories(Set<String> categories) {
    // The putStringSet call stores the set's current contents under the categories key, replacing
    // any earlier set.
    this.preferences.edit().putStringSet(keys.getCategoriesKey(), categories).apply();
  }

  public final Set<String> getCategories() {
    // This returns null when unset. Android's SharedPreferences expects callers not to modify the
    // returned set, so copy it before changing it.
    return this.preferences.getStringSet(keys.getCategoriesKey(), null);
  }

  public final void setSearchTags(Set<String> tags) {
    this.preferences.edit().putStringSet(keys.getSearchTagsKey(), tags).apply();
  }

  public final Set<String> getSearchTags() {
    return this.preferences.getStringSet(keys.getSearchTagsKey(), null);
  }

  public final void saveCategory(String categoryNumberAsString, HashSet<String> categoryDetails) {
    // Unlike the fixed settings, the key here is categoryNumberAsString with no prefix. For
    // example, "3" stores the details under the key "3".
    this.preferences.edit().putStringSet(categoryNumberAsString, categoryDetails).apply();
  }

  public final Set<String> getCategory(String categoryNumberAsString) {
    // The lookup uses the same unprefixed key as saveCategory and returns null when that category
    // was never saved or has been removed.
    return this.preferences.getStringSet(categoryNumberAsString, null);
  }

  public final void removeCategory(String categoryNumberAsString) {
    // Removing a key that is not present leaves the file unchanged.
    this.preferences.edit().remove(categoryNumberAsString).apply();
  }

  static {
    prefsName = "PREFERENCES_MATCHGAME_SETTINGS";
    searchLocationLatKey = "SEARCH_LOCATION_LAT";
    searchLocationLngKey = "SEARCH_LOCATION_LNG";
    searchModeKey = "SEARCH_MODE";
    searchDistanceKey = "SEARCH_DISTANCE";
    categoriesKey = "MATCHGAME_SEARCH_CATEGORIES";
    searchTagsKey = "SEARCH_TAGS";
    keys = new MatchGameSettingsPrefs.MatchGameSettingsPrefsKeys();
  }

  /**
   * This holds the only key-lookup instance, exposed as the public keys field. Each getter returns
   * the outer class's static key string.
   */
  public static final class MatchGameSettingsPrefsKeys {
    private MatchGameSettingsPrefsKeys() {
    }

    public final String getPrefsName() {
      return MatchGameSettingsPrefs.getPrefsName();
    }

    public final String getSearchLocationLatKey() {
      return MatchGameSettingsPrefs.getSearchLocationLatKey();
    }

    public final String getSearchLocationLngKey() {
      return MatchGameSettingsPrefs.getSearchLocationLngKey();
    }

    public final String getSearchModeKey() {
      return MatchGameSettingsPrefs.getSearchModeKey();
    }

    public final String getSearchDistanceKey() {
      return MatchGameSettingsPrefs.getSearchDistanceKey();
    }

    public final String getCategoriesKey() {
      return MatchGameSettingsPrefs.getCategoriesKey();
    }

    public final String getSearchTagsKey() {
      return MatchGameSettingsPrefs.getSearchTagsKey();
    }
  }
}
