/*
 * Holds a tst value from JSON. saveTst stores it in BackupPreferences only when it is neither null
 * nor empty, and otherwise keeps the earlier value.
 */
package com.quavelia.everybody.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.settings.BackupPreferences;

public class TimestampRecord {
    @SerializedName("tst")
    public String timestamp;

    public void saveTst() {
        if (!TextUtils.isEmpty(timestamp)) {
            BackupPreferences.setTst(timestamp);
        }
    }
}
