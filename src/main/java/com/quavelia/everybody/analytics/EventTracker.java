/*
 * Reports onboarding and permission events to Analytics at most once per distinct data value,
 * keeping what was sent as JSON EventRecords in the "Everybody_firebase" SharedPreferences file.
 * Each public method writes a Logger line, then calls recordEvent with a storage key, an event
 * name and a dedup value. The four permission events share the key "permisssions" and never
 * expire. Intro and phone-submit records are daily and start over when the date changes.
 * Analytics.init must already have run, because recordEvent may call Analytics.logEvent.
 */
package com.quavelia.everybody.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

public class EventTracker {
  public static void logPermissionPhone(Context context) {
    Logger.logInfo("permissionPhoneEvent");
    recordEvent(context, "permisssions", "permission_phone", "permission_phone", false);
  }

  /**
   * Any value of current outside 0..3 keeps the default name "intro_screen1".
   */
  public static void logIntroScreen(Context context, int current) {
    Logger.logInfo("sendIntroScreenEvent");
    String name = "intro_screen1";

    switch (current) {
      case 0:
        name = "intro_screen1";
        break;

      case 1:
        name = "intro_screen2";
        break;

      case 2:
        name = "intro_screen3";
        break;

      case 3:
        name = "intro_screen4";
        break;
    }

    recordEvent(context, "intro", name, name, true);
  }

  public static void logPhoneNumberSubmit(Context context, String mcc) {
    Logger.logInfo("phoneNumberSubmitEvent");
    // The dedup value is the mcc, not the event name. A second submit on the same day with a
    // different mcc is reported again, while a repeat with the same mcc is not.
    recordEvent(context, "phoneSubmit", "phone_number_submit", mcc, true);
  }

  /**
   * event is the preferences key that groups records, eventName is what Analytics receives, and
   * data is the value checked for duplicates. daily decides whether the record resets when the
   * date changes.
   */
  private static void recordEvent(Context context, String event, String eventName, String data,
      boolean daily) {
    SharedPreferences prefs = context.getSharedPreferences("Everybody_firebase", Context.MODE_PRIVATE);
    // A key with no stored value gives a null record, which the branches below treat as a first
    // occurrence.
    EventRecord record = GsonHelper.fromJson(prefs.getString(event, null), EventRecord.class);

    try {
      if (daily) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        // The date is compared as text. For example, a record dated "05-03-2024" checked on a
        // later day fails the comparison and falls to the else branch below.
        String today = formatter.format(calendar.getTime());

        // Check if this event is already done
        if (record == null) {
          record = new EventRecord();
          record.date = today;
          record.events = new LinkedList<>();
          record.events.add(data);
          Analytics.logEvent(eventName);
        } else if (record.date != null && record.date.equalsIgnoreCase(today)) {
          // Check if this event is done today
          if (!record.events.contains(data)) {
            // Example: intro_screen2 shown twice in one day. The first call adds it and logs it;
            // the second finds it in the list and logs nothing.
            record.events.add(data);
            Analytics.logEvent(eventName);
          }
        } else {
          // Record new date
          record = new EventRecord();
          // The stored list from an earlier day is dropped, so every value can be reported once
          // more on the new day.
          record.events = new LinkedList<>();
          record.date = today;
          record.events.add(data);
          Analytics.logEvent(eventName);
        }
      } else {
        // Check if event has ever happened
        if (record == null) {
          // Non-daily records leave date null and keep growing, so each permission is reported
          // only once per install data.
          record = new EventRecord();
          record.events = new LinkedList<>();
          record.events.add(data);
          Analytics.logEvent(eventName);
        } else if (!record.events.contains(data)) {
          record.events.add(data);
          Analytics.logEvent(eventName);
        }
      }

      // The record is saved even when nothing was logged. apply writes asynchronously.
      prefs.edit().putString(event, GsonHelper.toJson(record)).apply();
    } catch (Exception e) {
      // Any exception in the block above is logged, and in that case the record is not saved.
      Logger.logError(e);
    }
  }

  public static void logPermissionContact(Context context) {
    Logger.logInfo("permissionContactEvent");
    recordEvent(context, "permisssions", "permission_contacts", "permission_contacts", false);
  }

  public static void logPermissionSms(Context context) {
    Logger.logInfo("permissionSmsEvent");
    recordEvent(context, "permisssions", "permission_sms", "permission_sms", false);
  }

  public static void logPermissionLocation(Context context) {
    Logger.logInfo("permissionLocationEvent");
    recordEvent(context, "permisssions", "permission_location", "permission_location", false);
  }
}
