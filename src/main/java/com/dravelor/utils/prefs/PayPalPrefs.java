/*
 * Stores PayPal payment confirmations per match in a private SharedPreferences file, as JSON text.
 * Save, check, read and remove all build the same key, the fixed prefix followed by the match id,
 * so the same id string must be passed to each. Call hasPayment before getPayment, because without
 * an entry there is no stored text to parse.
 */
package com.dravelor.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayPalPrefs {
  private  static final String prefsName;

  private  static final String inMatchKeyPrefix;

  public  static final PayPalPrefs.PayPalPrefsKeys keys;

  private  final Context context;

  private  final SharedPreferences preferences;

  public static final String getPrefsName() {
    return prefsName;
  }

  public static final String getInMatchKeyPrefix() {
    return inMatchKeyPrefix;
  }

  public PayPalPrefs(Context context) {
    super();
    this.context = context;
    SharedPreferences sharedPreferences = this.context.getSharedPreferences(keys.getPrefsName(), 0);
    this.preferences = sharedPreferences;
  }

  // Stores the payment's JSON form under a key derived from the match id.
  public final void savePayment(String matchId, PaymentConfirmation value) {
    // Example: match id "42" gives the key "PREFERENCES_PAYPAL_IN_MATCH_42". Saving again for the
    // same id replaces the earlier payment.
    this.preferences.edit().putString(keys.getInMatchKeyPrefix() + matchId, value.toJSONObject().toString()).apply();
  }

  public final boolean hasPayment(String matchId) {
    // This only tests whether the key exists; it does not check whether the stored text is valid
    // JSON.
    return this.preferences.contains(keys.getInMatchKeyPrefix() + matchId);
  }

  public final JSONObject getPayment(String matchId) throws JSONException {
    // The stored text is parsed on every call, so each call returns a new JSONObject. Malformed
    // text surfaces as the declared JSONException.
    JSONObject payment = new JSONObject(this.preferences.getString(keys.getInMatchKeyPrefix() + matchId, null));
    return payment;
  }

  public final void removePayment(String matchId) {
    this.preferences.edit().remove(keys.getInMatchKeyPrefix() + matchId).apply();
  }

  static {
    prefsName = "PREFERENCES_PAYPAL";
    inMatchKeyPrefix = "PREFERENCES_PAYPAL_IN_MATCH_";
    keys = new PayPalPrefs.PayPalPrefsKeys();
  }

  public static final class PayPalPrefsKeys {
    private PayPalPrefsKeys() {
    }

    public final String getPrefsName() {
      return PayPalPrefs.getPrefsName();
    }

    public final String getInMatchKeyPrefix() {
      return PayPalPrefs.getInMatchKeyPrefix();
    }
  }
}
