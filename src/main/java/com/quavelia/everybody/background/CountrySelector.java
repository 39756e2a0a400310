package com.quavelia.everybody.background;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.countries.Country;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.AssetReader;
import com.quavelia.everybody.sync.callback.ApplyListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lets the user pick the country by hand when the SIM gives no MCC. The pick is stored the same
 * way StartupController stores the SIM's country, without an MNC.
 */
class CountrySelector extends BaseController {

    // MCCs in the order the list shows them, each with its country.
    private final ArrayList<String> mccs = new ArrayList<>();
    private final HashMap<String, Country> countries = new HashMap<>();

    CountrySelector(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        loadCountries();
        showCountries();
    }

    /**
     * Several MCCs can share a country; the lowest one is kept, so each name is listed once. The
     * list ends up sorted by name.
     */
    private void loadCountries() {
        String json = AssetReader.readAsset(activity, "mcc/MCCTableList.json");

        try {
            JSONObject table = new JSONObject(json);
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = table.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);

            for (String mcc : keys) {
                Country country = GsonHelper.fromJson(table.getJSONObject(mcc).toString(), Country.class);
                // containsValue goes through Country.equals, which compares the names.
                if (country != null && !countries.containsValue(country)) {
                    countries.put(mcc, country);
                    mccs.add(mcc);
                }
            }

            Collections.sort(mccs, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(countries.get(a).toString(), countries.get(b).toString()));
        } catch (Exception e) {
            Logger.logError(e);
        }

        Logger.logInfo("CountrySelector - countries " + mccs.size());
    }

    private void showCountries() {
        String[] names = new String[mccs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(mccs.get(i)).toString();
        }

        // Not cancelable, so the dialog only closes through a pick and the flow always moves on.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.countrySelector1)
                .setItems(names, this::onCountryClicked)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private void onCountryClicked(DialogInterface dialog, int which) {
        String mcc = mccs.get(which);
        Country country = countries.get(mcc);

        BackupPreferences.setCountry(mcc);

        AppPreferences.setCountryCode(country.countryCode);
        AppPreferences.setExitCode(country.exitCode);
        AppPreferences.setTrunkCode(country.trunkCode);

        Logger.logInfo("Country selected " + mcc);

        callback.apply();
    }
}
