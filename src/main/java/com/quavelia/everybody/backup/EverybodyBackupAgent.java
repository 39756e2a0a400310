/*
 * Registers a SharedPreferencesBackupHelper for the EverybodyBackup preferences file under the key
 * prefs, so BackupAgentHelper saves and restores that file. Both overrides call the superclass
 * first, which runs the registered helper, and then log.
 */
package com.quavelia.everybody.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.logging.Logger;

import java.io.IOException;

public class EverybodyBackupAgent extends BackupAgentHelper {
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Logger.logInfo("BACKUP");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        // BackupPreferences.init runs only after the helper has written the restored preferences.
        // The restored tst value is then logged between two marker lines.
        super.onRestore(data, appVersionCode, newState);
        BackupPreferences.init(this);
        Logger.logInfo("RESTORE ---");
        Logger.logInfo(BackupPreferences.getTst());
        Logger.logInfo("END RESTORE ---");
    }

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "EverybodyBackup");
        addHelper("prefs", helper);
    }
}
