/*
 * Request body that Gson writes with the keys token, country, tst and rnd. The first three are
 * read from BackupPreferences when each instance is built, and rnd is a new value from 10000 to
 * 999999, since nextInt(990000) gives 0 to 989999.
 */
package com.quavelia.everybody.data;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.settings.BackupPreferences;

import java.util.Random;

public class AuthRequest {
    @SerializedName("token")
    public String token = BackupPreferences.getToken();

    @SerializedName("country")
    public String country = BackupPreferences.getCountry();

    @SerializedName("tst")
    public String timestamp = BackupPreferences.getTst();

    @SerializedName("rnd")
    public int nonce = new Random().nextInt(990000) + 10000;
}
