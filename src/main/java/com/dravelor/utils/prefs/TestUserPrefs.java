/*
 * Keeps test-user data in a private SharedPreferences file: a guid string, a test flag and a user
 * id. The two strings read null until set, and the flag reads false. clearAll removes all three at
 * once with a synchronous commit.
 */
package com.dravelor.utils.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public final class TestUserPrefs {
  private  static final String prefsName;

  private  static final String guidKey;

  private  static final String isTestKey;

  private  static final String userIdKey;

  public  static final TestUserPrefs.TestUserPrefsKeys keys;

  private  final Context context;

  private  final SharedPreferences preferences;

  public static final String getPrefsName() {
    return prefsName;
  }

  public static final String getGuidKey() {
    return guidKey;
  }

  public static final String getIsTestKey() {
    return isTestKey;
  }

  public static final String getUserIdKey() {
    return userIdKey;
  }

  public TestUserPrefs(Context context) {
    super();
    this.context = context;
    SharedPreferences sharedPreferences = this.context.getSharedPreferences(keys.getPrefsName(), 0);
    this.preferences = sharedPreferences;
  }

  public final void setGuid(String guid) {
    this.preferences.edit().putString(keys.getGuidKey(), guid).apply();
  }

  public final String getGuid() {
    // This returns null until setGuid stores a value, and again after clearAll.
    return this.preferences.getString(keys.getGuidKey(), null);
  }

  public final void setTest(boolean isTest) {
    this.preferences.edit().putBoolean(keys.getIsTestKey(), isTest).apply();
  }

  public final boolean isTest() {
    // This defaults to false, so a user counts as not a test user unless setTest(true) has been
    // stored.
    return this.preferences.getBoolean(keys.getIsTestKey(), false);
  }

  public final void setUserId(String userId) {
    this.preferences.edit().putString(keys.getUserIdKey(), userId).apply();
  }

  public final String getUserId() {
    // Like the guid, this is null until set and after clearAll; callers must check for null.
    return this.preferences.getString(keys.getUserIdKey(), null);
  }

  /**
   * commit() runs on the calling thread and its boolean result, whether the write succeeded, is
   * returned. The lint rule that prefers apply() is suppressed for that.
   */
  @SuppressLint({"ApplySharedPref"})
  public final boolean clearAll() {
    return this.preferences.edit().clear().commit();
  }

  static {
    prefsName = "PREFERENCES_TESTUSER";
    guidKey = "PREFERENCES_TESTUSER_GUID";
    isTestKey = "PREFERENCES_TESTUSER_IS_TEST";
    userIdKey = "PREFERENCES_TESTUSER_USER_ID";
    keys = new TestUserPrefs.TestUserPrefsKeys();
  }

  /**
   * This holds the only instance, stored in the public keys field. Each getter returns one of the
   * static key strings assigned in the static block.
   */
  public static final class TestUserPrefsKeys {
    private TestUserPrefsKeys() {
    }

    public final String getPrefsName() {
      return TestUserPrefs.getPrefsName();
    }

    public final String getGuidKey() {
      return TestUserPrefs.getGuidKey();
    }

    public final String getIsTestKey() {
      return TestUserPrefs.getIsTestKey();
    }

    public final String getUserIdKey() {
      return TestUserPrefs.getUserIdKey();
    }
  }
}
