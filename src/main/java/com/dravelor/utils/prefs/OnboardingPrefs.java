/*
 * Records onboarding progress as booleans in a private SharedPreferences file. Most flags read
 * false until set, meaning the step is not done yet. The first-card, first-item-details and
 * show-preselected-cards flags read true until set. shouldShowPreselectedCards combines two flags,
 * and clearAll wipes the whole file synchronously, so every getter afterwards returns its default
 * again.
 */
package com.dravelor.utils.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public final class OnboardingPrefs {
  private  static final String prefsName;

  private  static final String profileEditKey;

  private  static final String itemUploadKey;

  private  static final String cardSwipeKey;

  private  static final String itemSearchKey;

  private  static final String firstCardKey;

  private  static final String searchSettingsChangedKey;

  private  static final String showPreselectedCardsKey;

  private  static final String firstItemDetailsKey;

  private  static final String searchSettingsCompletedKey;

  public  static final OnboardingPrefs.OnboardingPrefsKeys keys;

  private  final Context context;

  private  final SharedPreferences preferences;

  public static final String getPrefsName() {
    return prefsName;
  }

  public static final String getProfileEditKey() {
    return profileEditKey;
  }

  public static final String getItemUploadKey() {
    return itemUploadKey;
  }

  public static final String getCardSwipeKey() {
    return cardSwipeKey;
  }

  public static final String getItemSearchKey() {
    return itemSearchKey;
  }

  public static final String getFirstCardKey() {
    return firstCardKey;
  }

  public static final String getSearchSettingsChangedKey() {
    return searchSettingsChangedKey;
  }

  public static final String getShowPreselectedCardsKey() {
    return showPreselectedCardsKey;
  }

  public static final String getFirstItemDetailsKey() {
    return firstItemDetailsKey;
  }

  public static final String getSearchSettingsCompletedKey() {
    return searchSettingsCompletedKey;
  }

  public OnboardingPrefs(Context context) {
    super();
    this.context = context;
    // The mode value 0 is Context.MODE_PRIVATE, so the file is private to the app.
    SharedPreferences sharedPreferences = this.context.getSharedPreferences(keys.getPrefsName(), 0);
    this.preferences = sharedPreferences;
  }

  public final void setProfileEdit(boolean value) {
    this.preferences.edit().putBoolean(keys.getProfileEditKey(), value).apply();
  }

  public final boolean isProfileEdit() {
    // This reads false until setProfileEdit(true) is called; the item-upload, card-swipe and
    // item-search flags below follow the same pattern.
    return this.preferences.getBoolean(keys.getProfileEditKey(), false);
  }

  public final void setItemUpload(boolean value) {
    this.preferences.edit().putBoolean(keys.getItemUploadKey(), value).apply();
  }

  public final boolean isItemUpload() {
    return this.preferences.getBoolean(keys.getItemUploadKey(), false);
  }

  public final void setCardSwipe(boolean value) {
    this.preferences.edit().putBoolean(keys.getCardSwipeKey(), value).apply();
  }

  public final boolean isCardSwipe() {
    return this.preferences.getBoolean(keys.getCardSwipeKey(), false);
  }

  public final void setItemSearch(boolean value) {
    this.preferences.edit().putBoolean(keys.getItemSearchKey(), value).apply();
  }

  public final boolean isItemSearch() {
    return this.preferences.getBoolean(keys.getItemSearchKey(), false);
  }

  public final void setFirstCard(boolean value) {
    this.preferences.edit().putBoolean(keys.getFirstCardKey(), value).apply();
  }

  public final boolean isFirstCard() {
    // Unlike the step flags, this defaults to true, so it reports a first card until
    // setFirstCard(false) is stored.
    return this.preferences.getBoolean(keys.getFirstCardKey(), true);
  }

  public final void setSearchSettingsChanged(boolean value) {
    this.preferences.edit().putBoolean(keys.getSearchSettingsChangedKey(), value).apply();
  }

  public final boolean isSearchSettingsChanged() {
    // This reads false until set. shouldShowPreselectedCards reads it first, so setting it to true
    // overrides the show flag.
    return this.preferences.getBoolean(keys.getSearchSettingsChangedKey(), false);
  }

  public final void setShowPreselectedCards(boolean value) {
    // Setting this to true has no effect on shouldShowPreselectedCards while the
    // search-settings-changed flag is true.
    this.preferences.edit().putBoolean(keys.getShowPreselectedCardsKey(), value).apply();
  }

  // Preselected cards are never shown once the search settings were changed.
  public final boolean shouldShowPreselectedCards() {
    // Worked cases: if changed is true, the result is false whatever the show flag says. If
    // changed is false and the show flag was never written, the default gives true. If changed is
    // false and the show flag is false, the result is false. Because of the short-circuit, the
    // show flag is not read at all once changed is true.
    return !this.isSearchSettingsChanged() && this.preferences.getBoolean(keys.getShowPreselectedCardsKey(), true);
  }

  public final void setFirstItemDetails(boolean value) {
    this.preferences.edit().putBoolean(keys.getFirstItemDetailsKey(), value).apply();
  }

  public final boolean isFirstItemDetails() {
    // This defaults to true, so the first item-details view counts as pending until it is set to
    // false.
    return this.preferences.getBoolean(keys.getFirstItemDetailsKey(), true);
  }

  public final void setSearchSettingsCompleted(boolean value) {
    this.preferences.edit().putBoolean(keys.getSearchSettingsCompletedKey(), value).apply();
  }

  public final boolean isSearchSettingsCompleted() {
    // This reads false until the search settings are marked completed. It is independent of the
    // search-settings-changed flag.
    return this.preferences.getBoolean(keys.getSearchSettingsCompletedKey(), false);
  }

  /**
   * commit() writes on the calling thread and returns whether the write succeeded, which is what
   * this method passes back. The lint warning about preferring apply() is suppressed for that
   * reason.
   */
  @SuppressLint({"ApplySharedPref"})
  public final boolean clearAll() {
    // clear() removes every key in this file, so afterwards each getter falls back to its own
    // default, true or false.
    return this.preferences.edit().clear().commit();
  }

  static {
    prefsName = "PREFERENCES_ONBOARDING";
    profileEditKey = "PREFERENCES_ONBOARDING_PROFILE_EDIT";
    itemUploadKey = "PREFERENCES_ONBOARDING_ITEM_UPLOAD";
    cardSwipeKey = "PREFERENCES_ONBOARDING_CARD_SWIPE";
    itemSearchKey = "PREFERENCES_ONBOARDING_ITEM_SEARCH";
    firstCardKey = "PREFERENCES_ONBOARDING_FIRST_CARD";
    searchSettingsChangedKey = "PREFERENCES_ONBOARDING_SEARCH_SETTINGS_CHANGED";
    showPreselectedCardsKey = "PREFERENCES_ONBOARDING_SHOW_PRESELECTED_CARDS";
    firstItemDetailsKey = "PREFERENCES_ONBOARDING_FIRST_ITEM_DETAILS";
    searchSettingsCompletedKey = "PREFERENCES_ONBOARDING_SEARCH_SETTINGS_COMPLETED";
    keys = new OnboardingPrefs.OnboardingPrefsKeys();
  }

  /**
   * This holds the only instance, stored in the public keys field. Its getters forward to the
   * outer class's static key strings.
   */
  public static final class OnboardingPrefsKeys {
    private OnboardingPrefsKeys() {
    }

    public final String getPrefsName() {
      return OnboardingPrefs.getPrefsName();
    }

    public final String getProfileEditKey() {
      return OnboardingPrefs.getProfileEditKey();
    }

    public final String getItemUploadKey() {
      return OnboardingPrefs.getItemUploadKey();
    }

    public final String getCardSwipeKey() {
      return OnboardingPrefs.getCardSwipeKey();
    }

    public final String getItemSearchKey() {
      return OnboardingPrefs.getItemSearchKey();
    }

    public final String getFirstCardKey() {
      return OnboardingPrefs.getFirstCardKey();
    }

    public final String getSearchSettingsChangedKey() {
      return OnboardingPrefs.getSearchSettingsChangedKey();
    }

    public final String getShowPreselectedCardsKey() {
      return OnboardingPrefs.getShowPreselectedCardsKey();
    }

    public final String getFirstItemDetailsKey() {
      return OnboardingPrefs.getFirstItemDetailsKey();
    }

    public final String getSearchSettingsCompletedKey() {
      return OnboardingPrefs.getSearchSettingsCompletedKey();
    }
  }
}
