/*
 * A static facade over the "Everybody" SharedPreferences file, holding the user profile, carrier
 * codes, UI state, review timing and a rotating color palette. init must run before any other
 * method, since every accessor uses the static prefs field. Each setter commits synchronously, so
 * its value is on disk before the setter returns. Defaults differ by key: "" for mobile, name and
 * the Facebook-related keys, null for token and the codes, -1 for the timing and tour keys.
 */
package com.quavelia.everybody.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
  private static SharedPreferences prefs;
  /**
   * A palette of 12 colors, indexed through the stored "nextColor" value by taking it modulo
   * colors.length.
   */
  private static String[] colors = {
      "#1b998b", "#533a71", "#6184d8", "#820263", "#e4572e", "#ffc145", "#4ba3c3", "#ea2134",
      "#054a91", "#f28123", "#04d25a", "#f61067"
  };

  /**
   * Only the first call opens the file; later calls ignore their context.
   */
  public static void init(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("Everybody", Context.MODE_PRIVATE);
    }
  }

  public static String getMobile() {
    return prefs.getString("mobile", "");
  }

  public static void setMobile(String mobile) {
    putString("mobile", mobile);
  }

  public static String getName() {
    return prefs.getString("name", "");
  }

  public static void setName(String name) {
    putString("name", name);
  }

  public static String getToken() {
    return prefs.getString("token", null);
  }

  public static String getProfileV2() {
    return prefs.getString("profileV2", null);
  }

  public static String getContacts() {
    return prefs.getString("contacts", null);
  }

  public static void setMnc(String mnc) {
    putString("mnc", mnc);
  }

  public static void setTrunkCode(String trunkCode) {
    putString("trunkCode", trunkCode);
  }

  public static void setCountryCode(String countryCode) {
    putString("countryCode", countryCode);
  }

  public static void setExitCode(String exitCode) {
    putString("exitCode", exitCode);
  }

  public static String getMcc() {
    return prefs.getString("mcc", null);
  }

  public static String getCountryCode() {
    return prefs.getString("countryCode", null);
  }

  public static String getExitCode() {
    return prefs.getString("exitCode", null);
  }

  public static String getTrunkCode() {
    return prefs.getString("trunkCode", null);
  }

  public static int getFirstOpen() {
    return prefs.getInt("firstOpen", 0);
  }

  public static void setFirstOpen(int isFirstOpen) {
    putInt("firstOpen", isFirstOpen);
  }

  /**
   * Defaults to true until a value is stored.
   */
  public static boolean isTroubleshoot() {
    return prefs.getBoolean("troubleshoot", true);
  }

  public static void setTroubleshoot(boolean troubleshoot) {
    putBoolean("troubleshoot", troubleshoot);
  }

  /**
   * Defaults to 1 until a value is stored.
   */
  public static int getCallerIdPopupAlwaysOn() {
    return prefs.getInt("callerIdPopupAlwaysOn", 1);
  }

  public static void setCallerIdPopupAlwaysOn(int callerIdPopupAlwaysOn) {
    putInt("callerIdPopupAlwaysOn", callerIdPopupAlwaysOn);
  }

  /**
   * Defaults to 10000 until a value is stored.
   */
  public static int getMaxContacts() {
    return prefs.getInt("maxContacts", 10000);
  }

  public static void setMaxContacts(int maxContacts) {
    putInt("maxContacts", maxContacts);
  }

  public static long getLastContactsEdit() {
    return prefs.getLong("lastContactsEdit", 0);
  }

  /**
   * Written inline with commit, which has the same effect as the putInt and putString helpers, but
   * for a long value.
   */
  public static void setLastContactsEdit(long lastContactsEdit) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("lastContactsEdit", lastContactsEdit);
    editor.commit();
  }

  public static void setButtonX(int buttonX) {
    putInt("buttonX", buttonX);
  }

  public static int getButtonX() {
    return prefs.getInt("buttonX", 0);
  }

  public static long getLastCallTime() {
    return prefs.getLong("lastCallTime", 0);
  }

  public static void setLastCallTime(long lastCallTime) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("lastCallTime", lastCallTime);
    editor.commit();
  }

  /**
   * Steps the stored index forward before reading the palette. On a fresh file, 0 becomes 1, so
   * colors[1] is returned first; a stored 11 becomes 12 % 12 = 0, which gives colors[0].
   */
  public static String advanceColor() {
    int next = prefs.getInt("nextColor", 0);
    next++;
    next %= colors.length;
    putInt("nextColor", next);

    return colors[next];
  }

  /**
   * Does the same arithmetic as advanceColor but stores nothing, so a peek followed by an advance
   * returns the same color.
   */
  public static String peekColor() {
    int next = prefs.getInt("nextColor", 0);

    next++;
    next %= colors.length;

    return colors[next];
  }

  /**
   * After a reset, the next advanceColor returns colors[1], not colors[0].
   */
  public static void resetColor() {
    putInt("nextColor", 0);
  }

  public static long getShouldShowReview() {
    // -1 marks a value that was never set.
    return prefs.getLong("shouldShowReview", -1);
  }

  public static void setShouldShowReview(long shouldShowReview) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("shouldShowReview", shouldShowReview);
    editor.commit();
  }

  public static boolean isReviewed() {
    return prefs.getBoolean("reviewed", false);
  }

  public static void setReviewed(boolean reviewed) {
    putBoolean("reviewed", reviewed);
  }

  public static long getLastReviewed() {
    return prefs.getLong("lastReviewed", -1);
  }

  public static void setLastReviewed(long lastReviewed) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("lastReviewed", lastReviewed);
    editor.commit();
  }

  public static long getLastHistorySync() {
    return prefs.getLong("lastHistorySync", -1);
  }

  public static void setLastHistorySync(long lastHistorySync) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("lastHistorySync", lastHistorySync);
    editor.commit();
  }

  public static int getTourIteration() {
    // -1 means no tour iteration has been stored yet.
    return prefs.getInt("tourIteration", -1);
  }

  public static void setTourIteration(int tourIteration) {
    putInt("tourIteration", tourIteration);
  }

  public static String getFbName() {
    return prefs.getString("fbname", "");
  }

  public static void setFbName(String fbName) {
    putString("fbname", fbName);
  }

  public static String getFbId() {
    return prefs.getString("fbid", "");
  }

  public static void setFbId(String fbId) {
    putString("fbid", fbId);
  }

  /**
   * Removes every key, including token and nextColor, so all getters return their defaults
   * afterwards.
   */
  public static void clear() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();
  }

  public static int getButtonY() {
    return prefs.getInt("buttonY", 0);
  }

  public static void setButtonY(int buttonY) {
    putInt("buttonY", buttonY);
  }

  /**
   * The three helpers use commit, so the write blocks the calling thread until it is stored.
   */
  private static void putInt(String key, int val) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, val);
    editor.commit();
  }

  private static void putString(String key, String val) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, val);
    editor.commit();
  }

  private static void putBoolean(String key, boolean val) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, val);
    editor.commit();
  }
}
