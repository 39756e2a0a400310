package com.quavelia.everybody.logging;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes to the Android log and keeps the latest entries in memory for the debug log view that
 * MainActivity shows when enabled is set. Safe to call before init.
 */
public class Logger {
    public static boolean enabled = false;

    private static final int MAX_ENTRIES = 1000;
    private static final List<String> entries = new ArrayList<>();
    private static String tag = "Everybody";

    public static void init(Context context, String logTag) {
        tag = logTag;
    }

    public static void logInfo(String message) {
        Log.i(tag, String.valueOf(message));
        add(message);
    }

    public static void logError(Exception e) {
        Log.e(tag, String.valueOf(e), e);
        add("ERROR " + e);
    }

    public static synchronized List<String> getLogEntries() {
        return new ArrayList<>(entries);
    }

    public static synchronized void clearLogs() {
        entries.clear();
    }

    private static synchronized void add(String message) {
        if (entries.size() >= MAX_ENTRIES)
            entries.remove(0);
        entries.add(message);
    }
}
