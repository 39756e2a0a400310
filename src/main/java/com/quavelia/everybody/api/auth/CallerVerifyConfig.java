/*
 * Caller verification settings: a list of caller strings under verify_callers and an integer
 * wait_time.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CallerVerifyConfig {

    @SerializedName("verify_callers")
    public ArrayList<String> verifyCallers;

    @SerializedName("wait_time")
    public int waitTime;
}
