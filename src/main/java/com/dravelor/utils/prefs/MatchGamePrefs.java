/*
 * Keeps match-game state in a private SharedPreferences file: whether the first like and the first
 * dislike are still pending, and a saved actions string. Key strings are assigned in the static
 * block, and every read and write looks them up through the single nested keys instance. Writes
 * use apply(), so new values are visible to later reads at once while the disk write happens in
 * the background.
 */
package com.dravelor.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class MatchGamePrefs {
  private  static final String prefsName;

  private  static final String firstLikeKey;

  private  static final String firstDislikeKey;

  private  static final String saveActionsKey;

  public  static final MatchGamePrefs.MatchGamePrefsKeys keys;

  private  final Context context;

  private  final SharedPreferences preferences;

  public static final String getPrefsName() {
    return prefsName;
  }

  public static final String getFirstLikeKey() {
    return firstLikeKey;
  }

  public static final String getFirstDislikeKey() {
    return firstDislikeKey;
  }

  public static final String getSaveActionsKey() {
    return saveActionsKey;
  }

  public MatchGamePrefs(Context context) {
    super();
    this.context = context;
    // The static block has already run before any instance is built, so keys and the file name are
    // set when this lookup happens.
    this.preferences = this.context.getSharedPreferences(keys.getPrefsName(), Context.MODE_PRIVATE);
  }

  public final void setFirstLike(boolean value) {
    this.preferences.edit().putBoolean(keys.getFirstLikeKey(), value).apply();
  }

  public final boolean isFirstLike() {
    // This returns true when nothing has been written, so a fresh install counts as a pending
    // first like until setFirstLike(false) is called.
    return this.preferences.getBoolean(keys.getFirstLikeKey(), true);
  }

  public final void setFirstDislike(boolean value) {
    this.preferences.edit().putBoolean(keys.getFirstDislikeKey(), value).apply();
  }

  public final boolean isFirstDislike() {
    // This has the same true default as isFirstLike, tracked under its own key.
    return this.preferences.getBoolean(keys.getFirstDislikeKey(), true);
  }

  public final void setSaveActions(String value) {
    this.preferences.edit().putString(keys.getSaveActionsKey(), value).apply();
  }

  public final String getSaveActions() {
    // This returns null when nothing was ever saved or after clearSaveActions. Callers must handle
    // null rather than an empty string.
    return this.preferences.getString(keys.getSaveActionsKey(), null);
  }

  public final void clearSaveActions() {
    // Only the saved actions entry is removed. Both first-like and first-dislike flags stay as
    // they are.
    this.preferences.edit().remove(keys.getSaveActionsKey()).apply();
  }

  static {
    prefsName = "PREFERENCES_MATCHGAME";
    firstLikeKey = "FIRST_LIKE";
    firstDislikeKey = "FIRST_DISLIKE";
    saveActionsKey = "SAVE_ACTIONS";
    keys = new MatchGamePrefs.MatchGamePrefsKeys();
  }

  /**
   * This type has a private constructor, so the public static keys field holds its only instance.
   * Each getter forwards to the matching static getter of the outer class.
   */
  public static final class MatchGamePrefsKeys {
    private MatchGamePrefsKeys() {
    }

    public final String getPrefsName() {
      return MatchGamePrefs.getPrefsName();
    }

    public final String getFirstLikeKey() {
      return MatchGamePrefs.getFirstLikeKey();
    }

    public final String getFirstDislikeKey() {
      return MatchGamePrefs.getFirstDislikeKey();
    }

    public final String getSaveActionsKey() {
      return MatchGamePrefs.getSaveActionsKey();
    }
  }
}
