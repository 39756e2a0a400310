/*
 * Timestamped response carrying a token that saveToken stores in BackupPreferences.
 */
package com.quavelia.everybody.api.auth;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.TimestampRecord;
import com.quavelia.everybody.settings.BackupPreferences;

public class TokenResponse extends TimestampRecord {

    @SerializedName("token")
    public String token;

    /**
     * Skips null or empty tokens, so any token saved earlier stays untouched.
     */
    public void saveToken() {
        if (!TextUtils.isEmpty(token))
            BackupPreferences.setToken(token);
    }
}
