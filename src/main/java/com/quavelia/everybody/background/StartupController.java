/*
 * Runs the app's launch sequence as a numbered state machine, choosing first open, update or an
 * ordinary new session from the stored tour iteration. The chosen dispatcher is kept in
 * stateHandler; step helpers receive the number of the state to run next, do their work or
 * construct a controller with a completion callback, and then pass that number back to
 * stateHandler. Steps that construct a controller with a callback advance only when it runs, while
 * the location, version, background and table-limit steps continue at once. A state number with no
 * case in the current dispatcher ends the sequence. Preferences link launches: setIteration marks
 * a flow finished, and the backup token, country and tst decide whether first open can skip
 * country selection and silent sign-in.
 */
package com.quavelia.everybody.background;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.people.ContactList;
import com.quavelia.everybody.api.auth.VerificationRequest;
import com.quavelia.everybody.api.auth.TokenCountry;
import com.quavelia.everybody.api.auth.MobileResponse;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.settings.CarrierInfo;
import com.quavelia.everybody.sync.ContactReader;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.sync.callback.StateListener;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.location.LocationTracker;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;

public class StartupController {

    private MainActivity activity;
    /**
     * Set by each start method to that flow's dispatcher; every step reports through it, so the
     * update flow's call to startNewSession switches the remaining states to the new-session
     * dispatcher.
     */
    private StateListener stateHandler;

    /**
     * Construction starts the flow at once; it then advances through callbacks from the
     * controllers it creates.
     */
    public StartupController(MainActivity activity) {
        this.activity = activity;
        chooseStartupFlow();
    }


    private void chooseStartupFlow() {
        Logger.logInfo("StartupController startup");

        // Below 7, including -1, runs first open, exactly 7 runs the update flow, and anything
        // higher starts a new session. setIteration writes 10, so once first open or update
        // finishes, later launches go to new sessions.
        if (AppPreferences.getTourIteration() == -1) {
            startFirstOpen();
        } else if (AppPreferences.getTourIteration() < 7) {
            startFirstOpen();
        } else if (AppPreferences.getTourIteration() == 7) {
            startUpdate();
        } else {
            startNewSession();
        }
    }


    private void startFirstOpen() {
        Logger.logInfo("StartupController firstOpen");
        Analytics.logEvent("first_open_state");

        stateHandler = this::dispatchFirstOpen;
        stateHandler.handleState(1);
    }


    private void startUpdate() {
        Logger.logInfo("StartupController update");
        Analytics.logEvent("update_state");

        stateHandler = this::dispatchUpdate;
        stateHandler.handleState(27);
    }


    private void startNewSession() {
        Logger.logInfo("StartupController newSession");
        Analytics.logEvent("new_session_state");

        stateHandler = this::dispatchNewSession;
        stateHandler.handleState(21);
    }


    // Each state runs one step and passes on the number of the state that follows it.
    private void dispatchFirstOpen(int state) {
        // First-open path: 1 intro, 3 permissions, 14 location, 22 autologin, which goes to 4 with
        // saved credentials or else through 23 country and 24 silent sign-in to 4. Then 25
        // sign-in, 26 profile, 6 contacts, 9 iteration, 11 permissions, 8 onboarding, 10 main UI,
        // 19 history sync, and 17, which has no case here and ends the flow.
        switch (state) {
            case 1:
                activity.extendIdleTimeout();
                showIntro(3);
                break;

            case 3:
                requestMultiPermission(14);
                break;

            case 4:
                verifyMobile(25);
                break;

            case 6:
                activity.showWaitScreen(true);
                createPersonalContacts(9);
                break;

            case 8:
                showOnboarding(10);
                break;

            case 9:
                // setIteration dispatches state 11 before returning, so the wait screen from state
                // 6 is hidden only after the permission flow has been constructed.
                setIteration(11);
                activity.hideWaitScreen();
                break;

            case 10:
                openMainUi(19);
                break;

            case 11:
                checkMandatoryPermissions(8);
                break;

            case 14:
                fetchLocation(22);
                break;

            case 19:
                historySync(17, false);
                break;

            case 22:
                autoLogin(4, 23);
                break;

            case 23:
                chooseCountry(24);
                break;

            case 24:
                silentSignIn(4);
                break;

            case 25:
                realSignIn(26, 6);
                break;

            case 26:
                updateProfile(6);
                break;
        }
    }


    private void dispatchUpdate(int state) {
        // Update path: 27 token refresh, 28 backup, 29 contacts migration, 14 location, 9
        // iteration, then 17 hands over to the new-session flow, which starts at 21.
        switch (state) {
            case 9:
                setIteration(17);
                break;

            case 14:
                fetchLocation(9);
                break;

            case 17:
                // Replaces stateHandler, so all later state numbers are read by
                // dispatchNewSession.
                startNewSession();
                break;

            case 27:
                recreateTst(28);
                break;

            case 28:
                restoreBackup(29);
                break;

            case 29:
                migrateContactsCompare(14);
                break;

        }
    }


    private void dispatchNewSession(int state) {
        // New-session path: 21 version, 14 location, 13 table limit, 16 contacts check; 6 builds
        // personal contacts and then joins 11. Then 8 onboarding, 19 history sync with a wait
        // screen, 10 main UI, 12 background work, and 17, which has no case and ends the flow.
        switch (state) {
            case 6:
                activity.showWaitScreen(true);
                createPersonalContacts(11);
                break;


            case 8:
                showOnboarding(19);
                break;


            case 10:
                openMainUi(12);
                break;


            case 11:
                // Hides the wait screen that state 6 shows while contacts are created.
                activity.hideWaitScreen();
                checkMandatoryPermissions(8);
                break;


            case 12:
                runBackgroundProcess(17);
                break;


            case 13:
                clearContactsOverLimit(16);
                break;


            case 14:
                fetchLocation(13);
                break;


            case 16:
                checkPersonalContacts(6, 11);
                break;


            case 19:
                historySync(10, true);
                break;


            case 21:
                checkVersion(14);
                break;

        }
    }


    private void showIntro(int nextState) {
        Logger.logInfo("StartupController - intro " + nextState);

        // The intro controller gets a completion callback, and the flow moves on only when that
        // callback runs.
        new IntroController(activity, () -> onIntroDone(nextState));
    }

    private void onIntroDone(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void requestMultiPermission(int nextState) {
        Logger.logInfo("StartupController - multiPermission " + nextState);

        new MultiPermissionController(activity, () -> onMultiPermissionDone(nextState));
    }

    private void onMultiPermissionDone(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void verifyMobile(int nextState) {
        Logger.logInfo("StartupController - mobileVerification " + nextState);

        new MobileVerificationScreen(activity, () -> onMobileVerified(nextState));
    }

    private void onMobileVerified(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void onProfileUpdated(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void createPersonalContacts(int nextState) {
        Logger.logInfo("StartupController - createPersonalContacts " + nextState);

        new SyncController(activity, () -> onPersonalContactsCreated(nextState));
    }

    private void onPersonalContactsCreated(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void checkMandatoryPermissions(int nextState) {
        Logger.logInfo("StartupController - checkMandatoryPermissions " + nextState);

        new PermissionFlow(activity, () -> onPermissionsChecked(nextState));
    }

    private void onPermissionsChecked(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void showOnboarding(int nextState) {
        Logger.logInfo("StartupController - onboardingShow " + nextState);

        // A first-open flag of 0 shows the help screens; when they finish the flag becomes 1, so
        // later sessions go straight to nextState.
        if (AppPreferences.getFirstOpen() == 0) {
            new HelpController(activity, () -> onOnboardingDone(nextState));
        } else {
            stateHandler.handleState(nextState);
        }
    }

    private void onOnboardingDone(int nextState) {
        AppPreferences.setFirstOpen(1);
        ChangeNotifier.deferReviewPrompt();

        stateHandler.handleState(nextState);
    }


    private void setIteration(int nextState) {
        Logger.logInfo("StartupController - setIteration " + nextState);

        // Writes 10, which chooseStartupFlow treats as above 7, so the next launch starts a new
        // session.
        AppPreferences.setTourIteration(10);
        stateHandler.handleState(nextState);
    }


    private void openMainUi(int nextState) {
        Logger.logInfo("StartupController - mainUI " + nextState);

        activity.resetIdleTimeout();
        new MainController(activity, () -> onMainUiDone(nextState));
    }

    private void onMainUiDone(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void fetchLocation(int nextState) {
        Logger.logInfo("StartupController - getLocation " + nextState);

        // The tracker is created and the flow continues at once without waiting for a location.
        new LocationTracker(activity);
        stateHandler.handleState(nextState);
    }


    private void checkPersonalContacts(int exists, int notExists) {
        Logger.logInfo("StartupController - checkPersonalContacts " + exists + " " + notExists);
        int contactsCount = 0;

        try {
            // Counts rows with status 0 and type 0; if the query throws, the count stays 0.
            contactsCount = activity.database.countByStatusAndType(0, 0);
        } catch (Exception e) {
            Logger.logError(e);
        }
        Logger.logInfo("Total personal contacts: " + contactsCount);

        // Stored contacts or no permission to read the phone's contacts go to notExists; only an
        // empty table with permission granted goes to exists. In the new-session flow that sends
        // an empty table to state 6, which builds the contacts.
        if (contactsCount != 0 || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            stateHandler.handleState(notExists);
        } else {
            stateHandler.handleState(exists);
        }
    }


    private void clearContactsOverLimit(int nextState) {
        Logger.logInfo("StartupController - checkAndClearContactsTableLimit " + nextState);
        MissfireChecker misfire = new MissfireChecker(activity);
        misfire.checkMissedCalls();
        misfire.checkMissfire();

        try {
            int total = activity.database.countContacts();
            int tableMax = AppPreferences.getMaxContacts();

            // Example: with a limit of 500, 501 rows trigger trimContacts and 500 do not. A
            // failing count is logged and the flow continues anyway.
            if (total > tableMax) {
                Analytics.logEvent("max_contacts_reached");
                activity.database.trimContacts();
            }
        } catch (Exception e) {
            Logger.logError(e);
        }

        stateHandler.handleState(nextState);
    }


    private void checkVersion(int nextState) {
        Logger.logInfo("StartupController - checkVersionInfo");

        // The flow continues immediately after VersionChecker is constructed.
        new VersionChecker(activity);
        stateHandler.handleState(nextState);
    }


    private void runBackgroundProcess(int nextState) {
        Logger.logInfo("StartupController - backgroundProcess " + nextState);

        BackgroundController background = new BackgroundController(activity);
        // Background work is started and the flow moves on without waiting for it.
        background.start();

        stateHandler.handleState(nextState);
    }


    private void chooseCountry(int nextState) {
        Logger.logInfo("Choose country state");
        // Reached only when autologin found a missing token, country or tst; the backup values are
        // nulled and AppPreferences is cleared before the carrier is read.
        BackupPreferences.setTst(null);
        BackupPreferences.setCountry(null);
        BackupPreferences.setToken(null);
        AppPreferences.clear();

        CarrierInfo.loadCarrierInfo(activity);

        // A non-null carrier mcc supplies the country and dialing codes directly; otherwise the
        // user picks a country on CountrySelector before the flow continues.
        if (CarrierInfo.mcc != null) {
            String mcc = CarrierInfo.mcc;
            String mnc = CarrierInfo.mnc;
            String countryCode = CarrierInfo.countryCode;
            String exitCode = CarrierInfo.exitCode;
            String trunkCode = CarrierInfo.trunkCode;

            // The mcc goes to the backup store, the same store autoLogin reads its country from.
            BackupPreferences.setCountry(mcc);

            AppPreferences.setMnc(mnc);
            AppPreferences.setCountryCode(countryCode);
            AppPreferences.setExitCode(exitCode);
            AppPreferences.setTrunkCode(trunkCode);

            Logger.logInfo("Sim card exist " + mcc);

            stateHandler.handleState(nextState);
        } else {
            new CountrySelector(activity, () -> onCountrySelected(nextState));
        }
    }

    private void onCountrySelected(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void silentSignIn(int nextState) {
        Logger.logInfo("Silent sign in state");

        new ContactRegistration(activity, () -> onSilentSignInDone(nextState));
    }

    private void onSilentSignInDone(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void realSignIn(int mobileVerified, int mobileUpdate) {
        Logger.logInfo("Real SignIn state");

        // When sign-in completes the flow moves to mobileVerified.
        new SignInController(activity, () -> onSignInDone(mobileVerified));
    }

    private void onSignInDone(int nextState) {
        stateHandler.handleState(nextState);
    }


    private void updateProfile(int nextState) {
        Logger.logInfo("Update profile state");

        // The profile screen opens in mode 0, with no cancel and no back handler, only when a
        // mobile number is stored; otherwise this step is skipped.
        if (!TextUtils.isEmpty(AppPreferences.getMobile())) {
            new ProfileUpdateController(activity, () -> onProfileUpdated(nextState), 0);
        } else {
            stateHandler.handleState(nextState);
        }
    }


    private void autoLogin(int tokenExists, int notExists) {
        Logger.logInfo("Autologin state");
        String token = BackupPreferences.getToken();
        String country = BackupPreferences.getCountry();
        String tst = BackupPreferences.getTst();

        // All three backup values must be non-empty to skip country selection and silent sign-in.
        // Because the next state runs first, the log line is written only after that state's
        // synchronous work returns.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(country) && !TextUtils.isEmpty(tst)) {
            stateHandler.handleState(tokenExists);
            Logger.logInfo("Autologin true");
        } else {
            stateHandler.handleState(notExists);
            Logger.logInfo("Autologin false");
        }
    }


    private void historySync(int nextState, boolean showWait) {
        Logger.logInfo("StartupController - historySync");

        // Only the new-session flow passes true; first open runs the sync with no wait screen.
        if (showWait) {
            activity.showWaitScreen(false);
        }

        new CallLogSyncController(activity, () -> advanceWithUi(nextState, showWait));
    }

    private void advanceWithUi(int nextState, boolean showWait) {
        // The next state is dispatched before the wait screen is hidden, so in the new-session
        // flow it stays up until the main UI controller has been constructed.
        stateHandler.handleState(nextState);

        if (showWait) {
            activity.hideWaitScreen();
        }
    }


    private void recreateTst(int nextState) {
        Logger.logInfo("Recreate tst state");

        // The refresh request uses the stored mcc and token.
        TokenCountry request = new TokenCountry();
        request.country = AppPreferences.getMcc();
        request.token = AppPreferences.getToken();

        activity.showWaitScreen(false);
        // Sent off the UI thread; the reply comes back through activity.handler to onTstResponse
        // or onRequestFailed.
        BackgroundExecutor.executeParallel(() -> sendTstRequest(request, nextState));
    }

    private void sendTstRequest(TokenCountry request, int nextState) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getRctUrl(), new EncodedValue(request), msg -> onTstResponse(nextState, msg), msg -> onRequestFailed(nextState, msg));
    }

    private void onRequestFailed(int nextState, Message msg) {
        activity.hideWaitScreen();
        retryTst(nextState);
    }

    private void onTstResponse(int nextState, Message msg) {
        activity.hideWaitScreen();

        ServerResponse response = (ServerResponse) msg.obj;

        // Success needs an accepted response and a body that parses into MobileResponse; any other
        // outcome goes to the retry dialog, so the update flow cannot pass this state without
        // both.
        if (activity.handleResponse(response)) {
            MobileResponse tstResponse = GsonHelper.fromJson(response.response, MobileResponse.class);

            if (tstResponse != null) {
                if (!TextUtils.isEmpty(tstResponse.mobile)) {
                    // An empty mobile in the reply keeps the number already stored.
                    AppPreferences.setMobile(tstResponse.mobile);
                }

                tstResponse.saveTst();
                stateHandler.handleState(nextState);
            } else {
                retryTst(nextState);
            }
        } else {
            retryTst(nextState);
        }
    }

    private void retryTst(int nextState) {
        Logger.logInfo("Retry TST");

        // Retry runs the whole request again from recreateTst with a new wait screen; cancel
        // finishes the activity.
        new PopupDialog(activity, null,
                activity.getString(R.string.internet1),
                activity.getString(R.string.internet3),
                activity.getString(R.string.cancel),
                () -> retryTstAction(nextState), this::closeApp);
    }

    private void retryTstAction(int nextState) {
        recreateTst(nextState);
    }


    private void closeApp() {
        activity.finish();
    }


    private void restoreBackup(int nextState) {
        Logger.logInfo("Backup state");

        // Copies the current token and mcc into the backup store, which autoLogin later checks
        // together with tst.
        BackupPreferences.setToken(AppPreferences.getToken());
        BackupPreferences.setCountry(AppPreferences.getMcc());

        // A saved profile JSON overwrites only the fields it holds as non-empty; a null or
        // unparseable value leaves preferences as they are.
        String profileV2 = AppPreferences.getProfileV2();
        if (profileV2 != null) {
            VerificationRequest data = GsonHelper.fromJson(profileV2, VerificationRequest.class);

            if (data != null) {
                if (!TextUtils.isEmpty(data.mobile)) {
                    AppPreferences.setMobile(data.mobile);
                }
                if (!TextUtils.isEmpty(data.fbId)) {
                    AppPreferences.setFbId(data.fbId);
                }
                if (!TextUtils.isEmpty(data.fbName)) {
                    AppPreferences.setFbName(data.fbName);
                }
                if (!TextUtils.isEmpty(data.name)) {
                    AppPreferences.setName(data.name);
                }
            }

        }

        stateHandler.handleState(nextState);
    }


    private void migrateContactsCompare(int nextState) {
        Logger.logInfo("Contacts Compare migration state");

        // The reader is built with the stored trunk, country and exit codes.
        ContactReader reader = new ContactReader(activity, AppPreferences.getTrunkCode(), AppPreferences.getCountryCode(), AppPreferences.getExitCode());
        AppPreferences.setLastContactsEdit(reader.getLastUpdateTimestamp());

        // The stored contacts JSON is parsed and saved into the session store; the current
        // contacts timestamp is stored first.
        // With no stored list, or one that does not parse, there is nothing to migrate.
        ContactList list = GsonHelper.fromJson(AppPreferences.getContacts(), ContactList.class);
        if (list != null) {
            activity.database.saveDevices(list.contacts, null);
        }

        stateHandler.handleState(nextState);
    }


}
