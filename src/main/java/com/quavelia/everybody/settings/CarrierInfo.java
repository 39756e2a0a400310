/*
 * Splits the SIM operator code into mcc and mnc, then looks up the country, exit and trunk codes
 * for that mcc in the bundled asset "mcc/MCCTableList.json". Results go into public static fields
 * that later code reads directly.
 */
package com.quavelia.everybody.settings;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quavelia.everybody.sync.AssetReader;

import org.json.JSONObject;

public class CarrierInfo {
  public static String mcc;
  public static String mnc;
  public static String countryCode;
  public static String exitCode;
  public static String trunkCode;

  public static void loadCarrierInfo(Context context) {
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE
    );
    String simOperator = manager.getSimOperator();

    if (simOperator != null && !simOperator.isEmpty()) {
      // Example: an operator code "310260" gives mcc "310" and mnc "260".
      mcc = simOperator.substring(0, 3);
      mnc = simOperator.substring(3);

      String result = AssetReader.readAsset(context, "mcc/MCCTableList.json");

      try {
        JSONObject json = new JSONObject(result);
        JSONObject mccData = json.getJSONObject(mcc);
        countryCode = mccData.getString("countryCode");
        exitCode = mccData.getString("exitCode");
        trunkCode = mccData.getString("trunkCode");
        // Returning here skips the clearing below, which runs only when there is no operator code
        // or the lookup failed.
        return;
      } catch (Exception e) {
        // Don't do anything
      }
    }

    // After a failed lookup, mcc and mnc keep the values just parsed. When the operator code is
    // empty, they keep whatever they held before.
    countryCode = null;
    exitCode = null;
    trunkCode = null;
  }
}
