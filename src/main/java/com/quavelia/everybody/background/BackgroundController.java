package com.quavelia.everybody.background;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.ContactReader;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;

/**
 * Work done at the end of a new session, off the main thread: re-syncs the personal contacts when
 * the address book was edited since the last sync.
 */
class BackgroundController {

    private MainActivity activity;

    BackgroundController(MainActivity activity) {
        this.activity = activity;
    }

    void start() {
        BackgroundExecutor.executeParallel(this::syncEditedContacts);
    }

    /**
     * Any difference counts, not only a newer time; -1 (no permission or a read error) differs
     * from a stored time as well.
     */
    private void syncEditedContacts() {
        ContactReader reader = new ContactReader(activity, AppPreferences.getTrunkCode(), AppPreferences.getCountryCode(), AppPreferences.getExitCode());
        long lastUpdate = reader.getLastUpdateTimestamp();

        if (lastUpdate != AppPreferences.getLastContactsEdit()) {
            Logger.logInfo("BackgroundController - address book edited " + lastUpdate);
            SyncController.syncPersonalContacts(activity);
        }
    }
}
