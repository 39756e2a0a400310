/*
 * Keeps token, tst and country in a separate "EverybodyBackup" preferences file. Every write and
 * clear also calls BackupManager.dataChanged for this package, so Android schedules a backup. init
 * must run first, because it sets both prefs and the package name.
 */
package com.quavelia.everybody.settings;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

public class BackupPreferences {
  private static SharedPreferences prefs;
  private static String packageName;

  public static void init(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("EverybodyBackup", Context.MODE_PRIVATE);
      // Taken once, from the first context, and used for every later dataChanged call.
      packageName = context.getPackageName();
    }
  }

  public static void setToken(String value) {
    putAndBackup("token", value);
  }

  public static String getToken() {
    return prefs.getString("token", null);
  }

  public static void setTst(String value) {
    putAndBackup("tst", value);
  }

  public static String getTst() {
    return prefs.getString("tst", null);
  }

  public static void setCountry(String value) {
    putAndBackup("country", value);
  }

  public static String getCountry() {
    return prefs.getString("country", null);
  }

  private static void putAndBackup(String key, String val) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, val);
    editor.commit();

    // Called after commit, so the stored value is already on disk when a backup runs.
    BackupManager.dataChanged(packageName);
  }

  public static void clear() {
    prefs.edit().clear().commit();
    BackupManager.dataChanged(packageName);
  }
}
