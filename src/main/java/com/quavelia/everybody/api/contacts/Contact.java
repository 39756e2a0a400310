/*
 * Models one contact as Gson reads it from JSON, plus local fields for ranking, sorting and
 * searching. Detail entries arrive either directly under "data" or as raw text in dataJson, which
 * parseDetails turns into the same list. getPhotoUrl, getSortedDetails and getInitial derive
 * display values from those entries and the names. buildSearchKey produces a space-padded word
 * string for searching, and two contacts count as equal when their mobile numbers match.
 */
package com.quavelia.everybody.api.contacts;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quavelia.everybody.data.Coordinates;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.Transliterator;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class Contact {

    @SerializedName("bigName")
    public String bigName;

    @SerializedName("smallName")
    public String smallName;

    @SerializedName("type")
    public int type;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("status")
    public int status;

    @SerializedName("relevance")
    public double relevance;

    @SerializedName("searchString")
    public String searchString;

    @SerializedName("data")
    public ArrayList<PhoneEntry> details = new ArrayList<>();

    @SerializedName("position")
    public Coordinates position;

    public double rank;
    public String sortKey;
    public int sortOrder;
    public Timestamp lastUpdated;
    public double score;
    public String displayName;
    public double weight;

    public String dataJson;

    // Stored columns that readContact and the writes of ContactDatabase use
    public String positionJson;
    public Timestamp history;
    public int eventType;
    public String color;
    public String identifier;
    public double distance;

    public String normalizedName;
    public String searchKeyFull;

    /**
     * Replaces details with the list decoded from dataJson; on any parse failure it logs the error
     * and leaves an empty list rather than the previous entries.
     */
    public void parseDetails() {

        try {
            Type jsonType = new TypeToken<ArrayList<PhoneEntry>>() {
            }.getType();

            details = GsonHelper.gson.fromJson(dataJson, jsonType);
        } catch (Exception e) {
            details = new ArrayList<>();
            Logger.logError(e);
        }
    }

    /**
     * Only the first entry typed picture decides: evrbd1 and evrbd2 prefix the value with the
     * matching ApiEndpoints base, url uses the value as is, and any other or missing description
     * gives null. For example, description evrbd2 with value p.jpg gives netPageUrl2 followed by
     * p.jpg.
     */
    private String pictureUrl() {
        if (details != null) {
            for (PhoneEntry pe : details) {
                if (pe.type != null && pe.type.equalsIgnoreCase("picture")) {
                    if (pe.description != null) {
                        if (pe.description.equalsIgnoreCase("evrbd1")) {
                            return ApiEndpoints.netPageUrl1 + pe.value;
                        } else if (pe.description.equalsIgnoreCase("evrbd2")) {
                            return ApiEndpoints.netPageUrl2 + pe.value;
                        } else if (pe.description.equalsIgnoreCase("url")) {
                            return pe.value;
                        }
                    }
                    // only the first picture entry is considered
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Builds a 160 by 160 Graph picture address from a facebook entry's value; the loop never
     * stops early, so the last facebook entry wins.
     */
    private String facebookPictureUrl() {
        String photoUrl = null;
        if (details != null) {
            for (PhoneEntry pe : details) {
                if ("facebook".equalsIgnoreCase(pe.type)) {
                    photoUrl = "https://graph.facebook.com/" + pe.value + "/picture?height=160&type=normal&width=160";
                }
            }
        }
        return photoUrl;
    }

    /**
     * The facebook picture is used only when the picture entry yields null, so a contact with
     * neither gets null.
     */
    public String getPhotoUrl() {
        String photoUrl = pictureUrl();
        if (photoUrl == null)
            photoUrl = facebookPictureUrl();
        return photoUrl;
    }

    public String getInitial() {
        if (bigName == null || bigName.isEmpty())
            return "?";
        return bigName.substring(0, 1).toUpperCase();
    }

    /**
     * Orders entries for display in passes: other phones, miscellaneous types, emails, websites,
     * addresses, then mobile entries pushed to the front. With mobile M and details phone A, phone
     * B, email E, mobile M: the phone pass gives B, A; the email pass gives B, A, E; the last pass
     * gives M, B, A, E.
     */
    public ArrayList<PhoneEntry> getSortedDetails() {
        ArrayList<PhoneEntry> sortedDetails = new ArrayList<>();

        // Inserting at index 0 reverses the phones' order; a phone equal to mobile waits for the
        // last pass.
        for (PhoneEntry pe : details) {
            if (pe.type.equalsIgnoreCase("phone")) {
                if (!pe.value.equalsIgnoreCase(mobile))
                    sortedDetails.add(0, pe);
            }
        }

        for (PhoneEntry pe : details) {
            if (!pe.type.equalsIgnoreCase("address") &&
                    !pe.type.equalsIgnoreCase("phone") &&
                    !pe.type.equalsIgnoreCase("picture") &&
                    !pe.type.equalsIgnoreCase("email") &&
                    !pe.type.equalsIgnoreCase("website") &&
                    !pe.type.equalsIgnoreCase("mobile") &&
                    !pe.value.equalsIgnoreCase(mobile)) {
                sortedDetails.add(pe);
            }
        }

        for (PhoneEntry pe : details) {
            if (pe.type.equalsIgnoreCase("email")) {
                sortedDetails.add(pe);
            }
        }

        for (PhoneEntry pe : details) {
            if (pe.type.equalsIgnoreCase("website")) {
                sortedDetails.add(pe);
            }
        }

        for (PhoneEntry pe : details) {
            if (pe.type.equalsIgnoreCase("address")) {
                sortedDetails.add(pe);
            }
        }

        // Runs last so these entries land ahead of everything else, in reverse of their original
        // order.
        for (PhoneEntry pe : details) {
            if (pe.type.equalsIgnoreCase("mobile") || pe.value.equalsIgnoreCase(mobile)) {
                sortedDetails.add(0, pe);
            }
        }

        return sortedDetails;
    }

    /**
     * Builds a space-padded search key from the names, the number and its local form,
     * with the words sorted and duplicates removed.
     */
    public static String buildSearchKey(String smallName, String bigName, String msisdn) {
        if (smallName == null) smallName = "";
        if (bigName == null) bigName = "";
        if (msisdn == null) msisdn = "";

        String countryCode = AppPreferences.getCountryCode();
        String trunkCode = AppPreferences.getTrunkCode();
        if (countryCode == null) countryCode = "";
        if (trunkCode == null) trunkCode = "";
        // Only a leading country code, after an optional plus, gives way to the trunk code, so
        // number 385911 with country 385 and trunk 0 gives 0911.
        int start = msisdn.startsWith("+") ? 1 : 0;
        String local = msisdn.startsWith(countryCode, start)
                ? msisdn.substring(0, start) + trunkCode + msisdn.substring(start + countryCode.length()) : msisdn;

        String keyString = smallName.toLowerCase() + " " +
                bigName.toLowerCase() + " " +
                msisdn + " " + local;

        keyString = Transliterator.instance.transliterate(keyString);

        // Empty names leave empty words; sorting puts them first, so the trim below drops them.
        String[] split = keyString.split(" ");
        Arrays.sort(split);
        StringBuilder hashBuilder = new StringBuilder();
        for (String key : split) {
            hashBuilder.append(key).append(" ");
        }
        // Sorted input makes duplicates adjacent, such as a number lacking the country code that
        // equals its local form; the set keeps one in sorted order. For names ab and cd, number
        // 385911, country 385, trunk 0, and transliteration leaving the words as they are, the
        // result is " 0911 385911 ab cd ".
        Set<String> set = new LinkedHashSet<String>(Arrays.asList(hashBuilder.toString().trim().split(" ")));

        //cut commas and square brackets
        return " " + set.toString().replaceAll("(^\\[|\\]$)", "").replace(", ", " ") + " ";
    }

    /**
     * Equality rests only on mobile, and the exact class check makes subclass instances unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Contact other = (Contact) obj;

        return Objects.equals(other.mobile, mobile);
    }
}
