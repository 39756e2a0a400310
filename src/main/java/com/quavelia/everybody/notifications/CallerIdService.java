/*
 * Runs as a started service that turns phone-state and SMS intents into an overlay card naming the
 * caller. onStartCommand reads the "state", "incoming_number" and "origin" extras and normalizes
 * the number, and classifyCall picks a case from the locally stored contact. Each case fills line1
 * to line3, opens the popup through prepareCallView and may start a background server lookup whose
 * callbacks rewrite the lines and call showResultAndClose. A background progress loop, the lookup
 * callbacks and the phone-state branches share popupState, currentCaller and the line fields, and
 * view updates pass through the handler. The static lastCallState outlives each intent, so only
 * the first RINGING of a call starts a popup, and shutdownService stops the service once a state
 * change needs nothing more.
 */
package com.quavelia.everybody.notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.background.ChangeNotifier;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.ContactDatabase;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.api.requests.ContactRequest;
import com.quavelia.everybody.api.requests.ContactsResult;
import com.quavelia.everybody.request.mobile.MobileRequest;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.Transliterator;
import com.quavelia.everybody.sync.ContactReader;
import com.quavelia.everybody.sync.MiscUtils;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.sync.callback.CallbackHandler;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.views.ContactImage;

import io.fabric.sdk.android.Fabric;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Started, not bound, service; each phone-state or SMS intent re-enters onStartCommand on the same
 * instance while it lives, so instance fields carry over between the intents of one call.
 */
public class CallerIdService extends Service {

    /**
     * Latest raw phone state from an intent; showResultAndClose reads it to decide whether to
     * schedule the stop, so onStartCommand stores it before any case runs.
     */
    private String callState = STATE_NONE;

    /**
     * POPUP_STATE_PREPARE while the progress loop animates, POPUP_STATE_ANNOUNCE once a result is
     * shown, and 0 before any popup; the loop exits on the first tick that sees anything but
     * PREPARE, and IDLE or OFFHOOK intents keep the service only while it is still PREPARE.
     */
    private int popupState;

    /**
     * Public static flag that this class only ever sets to true, in beginVoiceVerification.
     */
    public static boolean verifying;

    /**
     * Set outside this class; the start time is compared with the current time against the
     * one-hour window in classifyCall and the two-minute window for hidden numbers in
     * onStartCommand.
     */
    public static String verificationMobile;
    public static long verificationStartTime;

    /**
     * Static so it persists across onStartCommand calls; a popup starts only on a change into
     * RINGING from any other stored state.
     */
    private static String lastCallState;

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because an activity started from a service context has no
     * task of its own.
     */
    private Intent mainIntent;

    /**
     * Display width in pixels from onCreate; showPopup makes the popup this wide and scales its
     * height from it.
     */
    private int screenWidth;

    /**
     * saveLastCallTime dereferences this, so every phone-call path assigns it before
     * prepareCallView or saveLastCallTime runs.
     */
    private Date callStartTime;

    private View popupView;

    private TextView infoText, tagText, descText;

    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Loading messages cycled into line2 by runProgressTimer; descIndex picks the entry modulo the
     * list size.
     */
    private ArrayList<String> descriptions;

    private int descIndex;

    /**
     * METHOD_PHONE_CALL or METHOD_SMS from the "origin" extra; Bundle.getInt yields 0 for a
     * missing key, so an intent without it is handled as a phone call.
     */
    private int origin;

    /**
     * Written by the background progress loop and read by updatePopupViews on the handler's side;
     * it runs from 0 to PROGRESS_STEPS.
     */
    private int progress;

    private ProgressBar progressBar;

    /**
     * Serves three roles: target for ApiClient responses, carrier of view updates posted by the
     * progress loop, and timer for the delayed shutdown in showResultAndClose.
     */
    private CallbackHandler handler;

    /**
     * updatePopupViews maps line1 to tagText, line2 to descText and line3 to infoText; every path
     * writes these fields before calling updatePopupViews or showResultAndClose.
     */
    private String line1, line2, line3;

    /**
     * phoneNumber is the normalized number the lookup callbacks and ensureUnknownCaller read; in
     * the SMS path only phoneNumber is set.
     */
    private String callNumber, phoneNumber;

    /**
     * Reset to null at the start of classifyCall; the call-lookup callbacks show it as line1.
     */
    private String fallbackNumber;

    private ContactImage contactImage;

    /**
     * Contact drawn in the popup; when null, updatePopupViews draws UNKNOWN_MARK on a preference
     * color instead of a contact image.
     */
    private Contact currentCaller;

    private ContactDatabase callerDb;

    /**
     * Defaults computed in onCreate are written to preferences only when none are stored;
     * showPopup always reads the stored values back.
     */
    private int positionX, positionY;

    /**
     * 15 dp converted to pixels in showPopup; a touch whose up point lies closer than this to its
     * down point counts as a click.
     */
    private float clickSlop;

    /**
     * Compared by exact, case-insensitive match against the normalized number, so entries must
     * carry the same leading "+" form to match.
     */
    public static ArrayList<String> verifyCallers;

    /**
     * Status written into placeholder contacts by ensureUnknownCaller and checked by classifyCall
     * to reuse a stored placeholder.
     */
    private static final int CONTACT_STATUS_UNKNOWN = 8;

    /**
     * Event types saved with a contact: EVENT_CALL for call lookups and known calls, EVENT_SMS for
     * SMS lookups.
     */
    private static final int EVENT_CALL = 0;
    private static final int EVENT_SMS = 1;

    /**
     * Cases returned by classifyCall and dispatched by the switch in onStartCommand.
     */
    private static final int CALL_TYPE_NONE = -1;
    private static final int CALL_TYPE_VERIFICATION = 0;
    private static final int CALL_TYPE_BEST_GUESS = 1;
    private static final int CALL_TYPE_KNOWN_CALL = 2;
    private static final int CALL_TYPE_IDENTIFY_ALL = 3;
    private static final int CALL_TYPE_FALLBACK = 4;
    private static final int CALL_TYPE_UNKNOWN_DETECT = 5;

    private static final int POPUP_STATE_PREPARE = 1;
    private static final int POPUP_STATE_ANNOUNCE = 2;

    private static final int METHOD_PHONE_CALL = 0;
    private static final int METHOD_SMS = 1;

    /**
     * Compared, ignoring case, with the "state" extra; these are the same strings Android's
     * TelephonyManager puts in its phone-state broadcasts.
     */
    private static final String STATE_NONE = "IDLE";
    private static final String STATE_ACTIVE = "OFFHOOK";
    private static final String STATE_RINGING = "RINGING";

    /**
     * One hour, two minutes and five seconds in milliseconds.
     */
    private static final long VERIFICATION_WINDOW       = 60 * 60 * 1000L;
    private static final long UNKNOWN_DETECT_THRESHOLD  = 2 * 60 * 1000L;
    private static final long POPUP_ANNOUNCE_TIME       = 5 * 1000L;

    /**
     * 300 steps at 100 ms each give a bar that fills in about 30 s; the text changes every 10
     * steps, about once a second.
     */
    private static final int PROGRESS_STEPS    = 300;
    private static final int PROGRESS_INTERVAL = 100;
    private static final int PROGRESS_TICKS    = 10;

    /**
     * Values in dp: the click slop, and the default left offset stored as the popup x position.
     */
    private static final long SLOP_DP = 15;
    private static final long ICON_OFFSET = 30;

    /**
     * UNKNOWN_MARK is the initial drawn when there is no contact; the title and caption become the
     * names of placeholder contacts.
     */
    private static final String UNKNOWN_MARK      = "?";
    private static final String UNKNOWN_TITLE     = "";
    private static final String UNKNOWN_CAPTION   = "";
    /**
     * Channel id and name for the foreground notification; the id is also reused as the channel
     * description.
     */
    private static final String CHANNEL_ID   = "Everybody popup";
    private static final String CHANNEL_NAME   = "everybody_popup";

    static {
        // A start time of 0 puts any current time far outside both verification windows until
        // someone sets it, and IDLE lets the first RINGING count as a new call.
        verificationStartTime = 0;
        lastCallState = STATE_NONE;
        verifyCallers = null;
    }

    /**
     * Looks the normalized number up in the local database and picks a case. A match in
     * verifyCallers wins first and returns at once, leaving currentCaller null. Otherwise a named
     * contact with status and type 0 is BEST_GUESS, a named one with a nonzero status or type is
     * KNOWN_CALL, an unnamed one with status and type 0 is IDENTIFY_ALL, and all else is
     * UNKNOWN_DETECT. For example, a stored contact with a name, status 0 and type 2 gives
     * KNOWN_CALL.
     */
    private int classifyCall(String rawNumber, String number) {

        // Cleared so that values from an earlier call handled by this same instance cannot leak
        // into this one.
        currentCaller = null;
        fallbackNumber = null;

        int result = CALL_TYPE_NONE;

        Contact calledContact = lookupCallerInfo(number);
        Logger.logInfo(GsonHelper.toJson(calledContact));

        // number awaited for verification within the last hour
        long now = System.currentTimeMillis();
        // Verification only matches while the verification start is under one hour old (60 * 60 *
        // 1000 ms) and some verify callers are present. A null or empty list skips the check.
        if (now - verificationStartTime < VERIFICATION_WINDOW && verifyCallers != null && verifyCallers.size() > 0) {
            for (String num : verifyCallers) {
                if (num.equalsIgnoreCase(number)) {
                    return CALL_TYPE_VERIFICATION;
                }
            }
        }

        // titled contact, status and type 0
        if (calledContact != null && !calledContact.bigName.isEmpty() && calledContact.status == 0 && calledContact.type == 0) {
            // The three named-or-unnamed checks are mutually exclusive, so at most one of them
            // assigns result and currentCaller.
            result = CALL_TYPE_BEST_GUESS;
            currentCaller = calledContact;
        }

        // titled contact, other status or type
        if (calledContact != null && !calledContact.bigName.isEmpty() && (calledContact.status != 0 || calledContact.type != 0)) {
            result = CALL_TYPE_KNOWN_CALL;
            currentCaller = calledContact;
        }

        // untitled contact, status and type 0
        if (calledContact != null && calledContact.bigName.isEmpty() && calledContact.status == 0 && calledContact.type == 0) {
            result = CALL_TYPE_IDENTIFY_ALL;
            currentCaller = calledContact;
        }

        // anything else gets looked up
        if (result == CALL_TYPE_NONE) {
            // Reached when there is no stored contact, or an unnamed contact with a nonzero status
            // or type.
            result = CALL_TYPE_UNKNOWN_DETECT;
        }

        // Keeps a stored placeholder as currentCaller, so the later ensureUnknownCaller, which
        // inserts only when currentCaller is null, does not store a second one.
        if (result == CALL_TYPE_UNKNOWN_DETECT && calledContact != null && calledContact.status == CONTACT_STATUS_UNKNOWN) {
            currentCaller = calledContact;
            result = CALL_TYPE_UNKNOWN_DETECT;
        }

        return result;
    }

    /**
     * Binding is not supported; callers use startService, and a null binder refuses any bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up crash reporting, analytics, preferences, the contact database and the handler, then
     * measures the display for popup sizing; AppPreferences is initialized before the stored
     * button position is read.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Analytics.init(this);

        callerDb = new ContactDatabase(this);

        Transliterator.init();
        AppPreferences.init(this);
        BackupPreferences.init(this);

        handler = new CallbackHandler();

        Logger.init(this, "Everybody v4");

        mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // get device Dimensions
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getSize reports the display size in pixels, which later drives the popup width and
        // height.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        int screenHeight = size.y;

        // default position
        positionX = (int) MiscUtils.dpToPx(this, ICON_OFFSET);
        // The default popup sits at mid-height; on a 1920 px tall display positionY starts at 960.
        positionY = screenHeight / 2;

        // check preference for last position
        AppPreferences.init(this);
        // A stored position of exactly (0, 0) is treated as none stored and replaced by the
        // defaults.
        if (AppPreferences.getButtonX() == 0 && AppPreferences.getButtonY() == 0) {
            AppPreferences.setButtonX(positionX);
            AppPreferences.setButtonY(positionY);
        }
    }

    /**
     * Removing the overlay here matters because a window added to the WindowManager stays on
     * screen after the service stops unless it is removed.
     */
    @Override
    public void onDestroy() {
        removePopup();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        super.onDestroy();
    }

    /**
     * On Android O and later, creates the low-importance channel once, with no badge, lights or
     * vibration, and posts an ongoing notification through startForeground; below O it does
     * nothing. onStartCommand calls it first on every intent.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // getNotificationChannel returns null until the channel exists, so creation happens
            // only on the first call.
            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null)
            {
                // The user-visible name of the channel.
                CharSequence name =  CHANNEL_NAME;
                // The user-visible description of the channel.
                String description = CHANNEL_ID;

                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                // Configure the notification channel.
                mChannel.setDescription(description);

                mChannel.setShowBadge(false);

                mChannel.enableLights(false);

                mChannel.enableVibration(false);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder
                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.cIDidentify))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(getString(R.string.app_name))
                    .setColor(Color.WHITE)
                    .setOngoing(true)
                    .setTicker(getString(R.string.app_name) + ' ' + getString(R.string.cIDidentify));

            Notification notification = notificationBuilder.build();

            // Fixed notification id; a repeat startForeground with the same id replaces the
            // notification rather than adding one.
            startForeground(1030, notification);
        }

    }

    /**
     * Handles one phone-state or SMS intent and ends by stopping the service unless a branch needs
     * it to stay. For calls, a new RINGING triggers classification and a popup; IDLE and OFFHOOK
     * only decide whether to stay. For SMS, only an international number with no stored contact
     * and with the READ_CONTACTS permission granted gets a popup. Any exception at this level
     * stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForegroundNotification();

        Logger.logInfo("CallerIdService onStartCommand");

        // abort set to true will eventually trigger call to stopSelf()
        boolean abort = false;
        try {

            // A null intent, as after a sticky restart, or one without extras has nothing to
            // handle and stops the service.
            if (intent != null && intent.getExtras() != null) {

                String state = null;
                String incomingNumber = null;

                // capture intent extra string
                state = intent.getExtras().getString("state");
                Logger.logInfo("State " + state);

                // capture intent extra string
                incomingNumber = intent.getExtras().getString("incoming_number");

                // get origin from intent
                origin = intent.getExtras().getInt("origin");

                // check for RINGING state on incoming calls
                if (origin == METHOD_PHONE_CALL && state != null) {

                    // save for activity state observation
                    callState = state;

                    // service stays for this state change
                    boolean keepRunning = false;

                    // on failure the last state is not replaced
                    boolean failed = false;

                    // Only the change into RINGING starts work; a repeated RINGING for the same
                    // call skips this block and is kept alive by the check after the state chain.
                    if (!lastCallState.equalsIgnoreCase(STATE_RINGING) && state.equalsIgnoreCase(STATE_RINGING)) {

                        // An empty or missing number counts as hidden. It is treated as a
                        // verification call only if it arrives within two minutes (2 * 60 * 1000
                        // ms) of the verification start.
                        if (incomingNumber == null || incomingNumber.isEmpty()) {

                            // Hidden numbers get no classification; outside the two-minute window
                            // nothing is shown and keepRunning stays false, so the service stops.
                            long now = System.currentTimeMillis();

                            // hidden number shortly after verificationStartTime
                            if (now - verificationStartTime < UNKNOWN_DETECT_THRESHOLD) {
                                try {
                                    // Set before the popup, which saves it through saveLastCallTime.
                                    callStartTime = new Date();
                                    beginVoiceVerification();
                                    keepRunning = true;
                                } catch (Exception e) {
                                    Logger.logError(e);
                                    failed = true;
                                }
                            }
                        } else {

                            // Normalize number
                            String normalized = ContactReader.normalizePhoneNumber(incomingNumber, AppPreferences.getTrunkCode(), AppPreferences.getCountryCode(), AppPreferences.getExitCode());
                            // Normalization may return digits without a leading "+"; adding one
                            // gives the form used in the database and the verification list, so
                            // "12345" becomes "+12345".
                            if (!ContactReader.isInternationalNumber(normalized)) {
                                normalized = "+" + normalized;
                            }

                            try {

                                // set call times
                                callStartTime = new Date();
                                // callNumber is only stored here; the lookup callbacks read
                                // phoneNumber.
                                callNumber = normalized;

                                // set trackers
                                phoneNumber = normalized;

                                // set unknown status for reporting work
                                line1 = normalized;
                                // Default "identifying" texts shown while a lookup runs; every
                                // case that shows a result overwrites them.
                                line2 = getString(R.string.cIDdesc1);
                                line3 = getString(R.string.cIDidentify);

                                // type decide
                                int type = classifyCall(incomingNumber, normalized);

                                // The always-on preference decides whether BEST_GUESS and
                                // IDENTIFY_ALL calls show a popup at all; KNOWN_CALL and
                                // UNKNOWN_DETECT show one regardless.
                                Logger.logInfo("Call case - " + normalized + " - " + type + " settings " + AppPreferences.getCallerIdPopupAlwaysOn());

                                // Each branch opens the popup before changing lines or starting a
                                // request, because showPopup inflates the views that
                                // updatePopupViews and showResultAndClose touch.
                                switch (type) {

                                    case CALL_TYPE_VERIFICATION:

                                        beginVoiceVerification();

                                        break;
                                    case CALL_TYPE_BEST_GUESS:

                                        // With the preference off no popup appears, but the call
                                        // time is still saved, which showPopup would otherwise do.
                                        if (AppPreferences.getCallerIdPopupAlwaysOn() == 1) {

                                            // start popup
                                            prepareCallView();

                                            // best guess
                                            line1 = currentCaller.bigName;
                                            line2 = normalized;
                                            line3 = getString(R.string.cIDevrbdBestGuess);

                                            // A best guess comes straight from the local contact;
                                            // no network request is made.
                                            showResultAndClose();
                                        } else {
                                            saveLastCallTime();
                                        }

                                        break;
                                    // Known callers need no lookup: the stored names are shown at
                                    // once, and the contact's history and event type are updated
                                    // in the database.
                                    case CALL_TYPE_KNOWN_CALL:

                                        // start popup
                                        prepareCallView();

                                        // best guess
                                        line1 = currentCaller.bigName;
                                        // The second line prefers the stored small name and falls
                                        // back to the number when it is null or empty.
                                        if (currentCaller.smallName != null && !currentCaller.smallName.isEmpty()) {
                                            line2 = currentCaller.smallName;
                                        } else {
                                            line2 = normalized;
                                        }

                                        line3 = getString(R.string.cIDevrbdBestGuess);

                                        // mark history
                                        callerDb.markHistory(normalized);

                                        // mark event type to update larger icon
                                        callerDb.setEventType(normalized, EVENT_CALL);

                                        // show and close in 5s
                                        showResultAndClose();

                                        break;
                                    // Unnamed but plain stored contacts are looked up through
                                    // reportCallConnected; on a network failure
                                    // useContactsFallback shows the stored small name.
                                    case CALL_TYPE_IDENTIFY_ALL:

                                        if (AppPreferences.getCallerIdPopupAlwaysOn() == 1) {

                                            // start popup
                                            prepareCallView();

                                            // look up the number
                                            reportCallConnected(normalized);
                                        } else {
                                            saveLastCallTime();
                                        }

                                        break;
                                    // prepareCallView runs before ensureUnknownCaller, so the
                                    // first draw may show UNKNOWN_MARK, and the next progress tick
                                    // draws the placeholder's initial.
                                    case CALL_TYPE_UNKNOWN_DETECT:

                                        // start popup
                                        prepareCallView();

                                        // ensure contact
                                        ensureUnknownCaller();

                                        // Request from caller lookup
                                        reportUnknownCall(normalized);

                                        break;
                                    case CALL_TYPE_FALLBACK:

                                        // start popup
                                        prepareCallView();

                                        // ensure contact
                                        ensureUnknownCaller();

                                        // Request from caller lookup
                                        reportCallLogged(normalized);

                                        break;
                                }

                                // Any case that completed without throwing keeps the service,
                                // including cases that only saved the call time.
                                keepRunning = true;
                            } catch (Exception e) {
                                Logger.logError(e);
                                failed = true;
                            }
                        }
                    }

                    // service end case
                    else if (state.equalsIgnoreCase(STATE_NONE)) {
                        // Leaving a call keeps the service only when the state really changed and
                        // the popup is still loading, so a pending lookup can finish. For example,
                        // RINGING with a lookup pending followed by IDLE keeps the service; when
                        // the result arrives, showResultAndClose sees IDLE and schedules the stop
                        // 5 s later.
                        keepRunning = !lastCallState.equalsIgnoreCase(STATE_NONE) && popupState == POPUP_STATE_PREPARE;
                    }

                    else if (state.equalsIgnoreCase(STATE_ACTIVE)) {
                        // Answering the call follows the same rule as IDLE: the service stays only
                        // while the popup is still loading.
                        keepRunning = !lastCallState.equalsIgnoreCase(STATE_ACTIVE) && popupState == POPUP_STATE_PREPARE;
                    }

                    // On failure lastCallState is left unchanged and abort stays false, so this
                    // branch does not stop the service.
                    if (!failed) {

                        // repeated ringing keeps the service
                        if (lastCallState.equalsIgnoreCase(STATE_RINGING) && state.equalsIgnoreCase(STATE_RINGING)) {
                            // A repeated RINGING leaves every branch above untouched, so it is
                            // forced to keep the service here rather than stop it.
                            keepRunning = true;
                        }

                        // Stored for the next intent, which compares against it to detect state
                        // changes.
                        lastCallState = state;
                        abort = !keepRunning;
                    }
                }

                // case SMS
                else if (origin == METHOD_SMS) {

                    // sms case normalize
                    String smsNumber = ContactReader.normalizePhoneNumber(incomingNumber, AppPreferences.getTrunkCode(), AppPreferences.getCountryCode(), AppPreferences.getExitCode());

                    // stop unless the sms gets handled below
                    abort = true;

                    // Unlike the call path, no "+" is added, so an SMS number that normalization
                    // does not return in international form leaves abort true.
                    if (ContactReader.isInternationalNumber(smsNumber)) {

                        // Get item
                        Contact contact = lookupCallerInfo(smsNumber);
                        Logger.logInfo("SMS - " + smsNumber);

                        // only numbers without a stored contact
                        if (contact == null) {

                            // ensure contact permission
                            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                            // Without READ_CONTACTS granted, abort stays true and the service
                            // stops without a popup.
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                                abort = false;

                                try {
                                    Logger.logInfo("SMS case 1");
                                    // phoneNumber must be set before ensureUnknownCaller, because
                                    // the placeholder contact copies it into its mobile field and
                                    // details.
                                    phoneNumber = smsNumber;
                                    ensureUnknownCaller();

                                    // start event logging
                                    callerDb.setEventType(smsNumber, EVENT_SMS);

                                    // set unknown status for reporting work
                                    line1 = smsNumber;
                                    line2 = getString(R.string.cIDdesc1);
                                    line3 = getString(R.string.cIDidentify);

                                    // start popup
                                    prepareCallView();

                                    // Request from caller lookup
                                    reportUnknownCall(smsNumber);
                                } catch (Exception e) {
                                    // Errors are only logged; abort was already cleared, so the
                                    // service stays.
                                    Logger.logError(e);
                                }
                            }
                        }
                    }
                } else {
                    // Neither a phone call with a state nor an SMS; there is nothing to show.
                    abort = true;
                }
            } else {
                abort = true;
            }
        } catch (Exception e) {
            Logger.logError(e);
            abort = true;
        }

        if (abort) {
            shutdownService();
        }

        // The base Service implementation returns a sticky mode, so the system may restart the
        // service with a null intent, which the abort branch above then stops.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens a fresh popup in the loading state and starts the progress loop. The order matters:
     * popupState becomes PREPARE before the loop starts, or the loop would exit on its first tick;
     * showPopup creates the views before updatePopupViews touches them.
     */
    private void prepareCallView() {

        // index
        descriptions = LoadingMessages.localizedMessages(this);
        // The loop increments descIndex to 2 at its first text change, which shows cIDdesc2 before
        // the list entries begin.
        descIndex = 1;

        // start popup
        popupState = CallerIdService.POPUP_STATE_PREPARE;
        showPopup();

        // start progress
        progress = 0;

        // runProgressTimer sleeps between ticks, so it runs on a background thread rather than the
        // one handling intents.
        Runnable r = this::runProgressTimer;

        updatePopupViews();

        BackgroundExecutor.executeParallel(r);
    }

    /**
     * Opens the popup and switches straight to the announce state, which stops the progress timer.
     * It then sends verificationMobile to the server on a background thread. The analytics event is
     * logged when the request is started, not when the server replies.
     */
    private void beginVoiceVerification() {

        // prepareCallView starts the loop, but showResultAndClose switches to ANNOUNCE at once, so
        // the loop exits after its first 100 ms sleep.
        prepareCallView();

        // set message text
        line1 = getString(R.string.cIDvoiceVerify1);
        line2 = getString(R.string.cIDvoiceVerify2);
        line3 = getString(R.string.cIDvoiceVerify3);

        verifying = true;
        showResultAndClose();

        // The fixed color and letter replace whatever updatePopupViews drew just before; the loop
        // has stopped, so no later tick redraws over them.
        int color = Color.parseColor("#ea2134");
        contactImage.setImage(color, "E");

        // Verification
        MobileRequest mobReq = new MobileRequest();
        mobReq.mobile = verificationMobile;

        Runnable r = () -> verifyMobile(mobReq);

        BackgroundExecutor.executeParallel(r);

        Analytics.logEvent("mobile_verification_success");
    }

    /**
     * Runs on a background thread and posts the encoded request; ApiClient reports back through
     * the handler to static callbacks that only log or do nothing.
     */
    private void verifyMobile(MobileRequest request) {

        EncodedValue value = new EncodedValue(request);

        ApiClient.sendRequest(handler, ApiEndpoints.getVcvUrl(), value, CallerIdService::onCallVerified, CallerIdService::ignoreVerificationError);
    }

    private static void ignoreVerificationError(Message message) {

    }

    private static void onCallVerified(Message message) {
        Logger.logInfo("Call verified");
    }

    /**
     * stopSelf leads the system to call onDestroy, which removes the overlay. The abort path, the
     * close button and the delayed stop from showResultAndClose all end here.
     */
    private void shutdownService() {
        Logger.logInfo("Service stop");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        stopSelf();
    }

    /**
     * Background loop of at most 300 ticks. Each tick in the PREPARE state advances progress and
     * posts a view update through the handler, so views are only touched on the handler's side. On
     * the first tick in any other state it sets progress to full and leaves. If all 300 ticks pass
     * while still PREPARE, the bar stays full and the popup stays open.
     */
    private void runProgressTimer() {

        while (progress < PROGRESS_STEPS) {

            try {

                // Exceptions, including an interrupt during the sleep, are swallowed by the catch
                // below, so the loop simply continues with the next tick.
                Thread.sleep(PROGRESS_INTERVAL);

                if (popupState == POPUP_STATE_PREPARE) {

                    // change strings
                    if ((++progress) % PROGRESS_TICKS == 0) {

                        // Every tenth tick changes the text. For example, tick 10 makes descIndex
                        // 2 and shows cIDdesc2; tick 20 makes it 3 and, with five messages, shows
                        // entry 3 % 5 = 3.
                        descIndex++;
                        if (descIndex == 2) {
                            line2 = getString(R.string.cIDdesc2);
                        } else {
                            if (descriptions != null && descriptions.size() > 0) {
                                line2 = descriptions.get(descIndex % descriptions.size());
                            }
                        }

                    }

                    // view updates
                    handler.postCallback(this::onUpdateTick);

                } else {

                    // shutdown
                    progress = PROGRESS_STEPS;
                    break;
                }

            } catch (Exception e) {
                // ignore
            }

        }
    }

    /**
     * Runs on the handler's side for each posted tick, where touching the views is allowed.
     */
    private void onUpdateTick(Message message) {
        updatePopupViews();
    }

    /**
     * Redraws the caller image and the three texts from the shared fields. It is called directly
     * by the intent and callback paths, and through the handler by the progress loop.
     */
    private void updatePopupViews() {

        String photoAddress = null;
        int color;

        // A contact supplies its photo address, color and initial; otherwise a preference color
        // with UNKNOWN_MARK is drawn.
        if (currentCaller != null) {

            // parseDetails() runs before color and initial are read, so the color string parses. An
            // unparsable color would throw here.
            currentCaller.parseDetails();
            photoAddress = currentCaller.getPhotoUrl();

            color = Color.parseColor(currentCaller.color);
            contactImage.setImage(color, currentCaller.getInitial());

        } else {
            color = Color.parseColor(AppPreferences.peekColor());
            contactImage.setImage(color, UNKNOWN_MARK);
        }

        // Load image
        if (photoAddress != null) {
            // The image load is asynchronous and, when it completes, replaces the
            // color-and-initial image set above.
            Glide.with(this)
                    .load(photoAddress)
                    .into(contactImage);
        }

        // Texts are rewritten on each call, so the latest line values set by any path win.
        tagText.setText(line1);
        descText.setText(line2);
        infoText.setText(line3);
        progressBar.setProgress(progress);
    }

    /**
     * Creates the overlay: it removes any earlier popup, inflates the layout, wires the close
     * button, styles the progress bar, then adds the view full-width at the stored position and
     * attaches the touch and click listeners. For phone calls it also saves the call time. Any
     * exception, such as a refused overlay window, is logged, and no popup is shown.
     */
    private void showPopup() {

        // Start popup
        Logger.logInfo("Start popup");

        try {

            // ensure popup removal
            removePopup();

            // make window/view visible
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent is needed because the view becomes a top-level window
            // through the WindowManager.
            popupView = inflater.inflate(R.layout.caller_id_layout, null, false);

            // set closing action
            popupView.findViewById(R.id.closeButton).setOnClickListener(closeListener);

            // find text views
            tagText = popupView.findViewById(R.id.tagText);
            descText = popupView.findViewById(R.id.descText);
            infoText = popupView.findViewById(R.id.infoText);
            progressBar = popupView.findViewById(R.id.progressBar);

            // A ClipDrawable reveals its shape in proportion to the drawable level that
            // ProgressBar sets from progress; progress 150 of 300 sets level 5000 of 10000, so the
            // left half of the bar is filled.
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(getResources().getColor(R.color.commands));

            ClipDrawable cd = new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(cd);

            ColorDrawable cdb = new ColorDrawable(getResources().getColor(R.color.separatorLine));
            progressBar.setBackground(cdb);
            // The maximum matches PROGRESS_STEPS, so the loop's last tick fills the bar exactly.
            progressBar.setMax(PROGRESS_STEPS);

            // find imageview
            contactImage = popupView.findViewById(R.id.contactImage);
            contactImage.setImageDrawable(null);

            // From Android O, apps may only add overlay windows of TYPE_APPLICATION_OVERLAY;
            // earlier releases use TYPE_SYSTEM_ERROR. FLAG_NOT_FOCUSABLE keeps key input with the
            // window below, and the other flags let the card appear over a locked, dark screen.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
            }
            else
            {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
            }

            // get last position
            positionX = AppPreferences.getButtonX();
            // Positions come back from preferences, so a popup dragged during an earlier call
            // reopens where it was left.
            positionY = AppPreferences.getButtonY();

            // With TOP|LEFT gravity, x and y are offsets in pixels from the screen's top-left
            // corner.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = positionX;
            layoutParams.y = positionY;

            // calculate and set new dimensions
            layoutParams.height = (int) MiscUtils.dpToPx(this, 16) + ((screenWidth * 300) / 1080);
            // The height just above is 16 dp plus a share of the width: a 1080 px wide screen
            // gives 300 px plus 16 dp, and a 720 px one gives 200 px plus 16 dp.
            layoutParams.width = (screenWidth);

            // The slop is converted once per popup, in pixels, to match the raw touch coordinates.
            clickSlop = MiscUtils.dpToPx(this, SLOP_DP);

            // add the view to window manager
            windowManager.addView(popupView, layoutParams);

            // listeners
            popupView.setOnTouchListener(dragListener);
            // The drag listener consumes touches and calls performClick itself for short taps, so
            // clickListener fires only through that path.
            popupView.setOnClickListener(clickListener);

            // must be phone call
            if (origin == METHOD_PHONE_CALL) {
                // Only phone calls record the time, because SMS intents never set callStartTime.
                saveLastCallTime();
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Stores the call start as epoch milliseconds in preferences, which is the only place this
     * time leaves the service.
     */
    private void saveLastCallTime() {
        Logger.logInfo("Save last call for misfire check");
        AppPreferences.setLastCallTime(callStartTime.getTime());
    }

    /**
     * Ends the loading state: the progress loop stops on its next tick, the bar is hidden and the
     * views are redrawn. A stop is scheduled 5 s later only for phone calls whose latest state is
     * not RINGING. While the phone still rings, a later IDLE or OFFHOOK intent stops the service,
     * because popupState is then ANNOUNCE. SMS popups stay until the close button is pressed.
     */
    private void showResultAndClose() {

        // continue anyway
        popupState = POPUP_STATE_ANNOUNCE;
        // Hidden rather than removed, so the layout of the card does not shift.
        progressBar.setVisibility(ProgressBar.INVISIBLE);
        updatePopupViews();

        // Launch close timer if call ended while view still shows
        if (!callState.equalsIgnoreCase(STATE_RINGING) && origin == METHOD_PHONE_CALL) {
            Logger.logInfo("Scheduled service stop");
            // Posting to the handler runs the stop on the handler's side after the delay.
            handler.postDelayed(this::shutdownService, POPUP_ANNOUNCE_TIME);
        }

    }

    /**
     * Removes the current overlay if one was created; popupView is not cleared afterward, so a
     * second call finds it already detached, and that exception is only logged.
     */
    private void removePopup() {

        // ensure removal
        if (popupView != null) {
            try {
                // removeView throws when the view is not attached to this window manager, hence
                // the catch.
                windowManager.removeView(popupView);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Vertical-only dragging: down records the window y and the raw touch point, each move shifts
     * y by the finger's vertical travel and saves it, and up counts as a click when the finger
     * moved less than clickSlop. For example, starting at y 960 with the finger at raw y 500, a
     * move to 620 puts the window at 1080.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {

        private int initialY;
        private float touchStartX, touchStartY;

        @Override
        @SuppressLint("NewApi")
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true for ACTION_DOWN is required to receive the MOVE and UP events that
            // follow.
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    initialY = layoutParams.y;
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    if (distanceBetween(touchStartX, touchStartY, x, y) < clickSlop) {
                        v.performClick();
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Only y follows the finger; x keeps the stored value.
                    layoutParams.y = initialY + (int) (event.getRawY() - touchStartY);

                    popupView.setLayoutParams(layoutParams);

                    // Saved on every move, so the last position survives even if the popup closes
                    // mid-drag.
                    AppPreferences.setButtonY(layoutParams.y);

                    // updateViewLayout applies the new position to the already-added window.
                    windowManager.updateViewLayout(popupView, layoutParams);
                    return true;
            }

            return false;
        }

    };

    //Quickly calculate the hypotenuse
    private static float distanceBetween(float x1, float y1, float x2, float y2) {
        // Euclidean distance in pixels; points (0, 0) and (3, 4) are 5 apart.
        float dx = x1 - x2;
        float dy = y1 - y2;
        double distanceInPx = Math.sqrt(dx * dx + dy * dy);

        return (float) distanceInPx;
    }

    private View.OnClickListener clickListener = CallerIdService::onPopupClicked;

    /**
     * The close button stops the whole service, and onDestroy then removes the overlay.
     */
    private View.OnClickListener closeListener = this::onCloseClicked;

    private static void onPopupClicked(View view) {
    }

    private void onCloseClicked(View view) {

        // stop popup to close
        shutdownService();
    }

    /**
     * Used for unknown calls and for SMS; it logs the event, sends action "0" on a background
     * thread and handles the reply in onCallerLookupSuccess or onCallerLookupError.
     */
    private void reportUnknownCall(String numberString) {
        Analytics.logEvent("caller_id_unknown_received");

        ContactRequest request = new ContactRequest();
        request.msisdn = numberString;
        request.action = "0";

        Runnable r = () -> queryCallerLookup(request);
        BackgroundExecutor.executeParallel(r);
    }

    /**
     * Runs on the background thread; the reply is delivered back through the handler.
     */
    private void queryCallerLookup(ContactRequest request) {
        EncodedValue value = new EncodedValue(request);

        ApiClient.sendRequest(handler, ApiEndpoints.getCidUrl(), value, this::onCallerLookupSuccess, this::onCallerLookupError);
    }

    /**
     * On a 200 reply with at least one contact, saves the first contact with the event type of the
     * origin, rereads it from the database by phoneNumber and shows its names. A missing body,
     * empty list or any exception, such as a null reread, leaves handled false, and the popup then
     * shows the number as still unknown.
     */
    private void onCallerLookupSuccess(Message message) {

        // get result
        ServerResponse result = (ServerResponse) message.obj;
        boolean handled = false;
        Logger.logInfo("Reponse code: " + result.code);

        if (result.code == 200) {
            ContactsResult cr = GsonHelper.fromJson(result.response, ContactsResult.class);

            if (cr != null) {
                // saveTst runs for any parsed reply, even one without contacts.
                cr.saveTst();
                try {
                    // Only the first returned contact is used.
                    if (cr.content != null && cr.content.contacts != null && cr.content.contacts.size() >= 1) {

                        // Contacts found from an SMS are stored with the SMS event type.
                        // Contacts found from a call are stored with the call event type.
                        cr.content.contacts.get(0).eventType = origin == METHOD_SMS ? EVENT_SMS : EVENT_CALL;

                        // save for reference
                        callerDb.saveContact(cr.content.contacts.get(0), true);

                        // refetch from disk
                        currentCaller = lookupCallerInfo(phoneNumber);

                        // Determine device call view
                        line1 = currentCaller.bigName;

                        // SMS results show the SMS notice as the second line, while calls prefer
                        // the small name and fall back to the number.
                        if (origin == METHOD_SMS) {
                            line2 = getString(R.string.cIDunknownSMS);
                        } else {
                            if (currentCaller.smallName != null && !currentCaller.smallName.isEmpty()) {
                                line2 = currentCaller.smallName;
                            } else {
                                line2 = phoneNumber;
                            }
                        }

                        line3 = getString(R.string.cIDevrbdBestGuess);

                        showResultAndClose();
                        handled = true;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }

        // Analytics counts a success only when a contact was shown.
        if(handled == false) {

            // prepare text for Id
            line1 = phoneNumber;
            line2 = getString(R.string.cIDUnknown);
            line3 = getString(R.string.cIDstillUnknown);

            // For SMS the third line becomes the SMS notice, replacing the still-unknown text.
            if (origin == METHOD_SMS) {
                line3 = getString(R.string.cIDunknownSMS);
            }

            // finish
            showResultAndClose();
        } else {
            Analytics.logEvent("caller_id_success");
        }
    }

    /**
     * A timeout shows the number as still unknown; any other error shows the no-internet texts and
     * logs an analytics event. message.obj is cast to Exception.
     */
    private void onCallerLookupError(Message message) {

        // check if internet error
        Exception e = (Exception) message.obj;

        if (e instanceof SocketTimeoutException) {
            line1 = phoneNumber;
            line2 = getString(R.string.cIDUnknown);
            line3 = getString(R.string.cIDstillUnknown);
        } else {
            line1 = phoneNumber;
            line2 = getString(R.string.cIDopenAppLater);
            line3 = getString(R.string.cIDnoInternet);

            Analytics.logEvent("caller_id_unknown_no_internet");
        }

        // report
        showResultAndClose();
    }

    /**
     * Creates and stores a placeholder contact when none is current: status
     * CONTACT_STATUS_UNKNOWN, type 0 and a single mobile entry holding phoneNumber. The analytics
     * event fires only after a successful insert, while clearReviewDeferral runs whether or not
     * the insert worked.
     */
    private void ensureUnknownCaller() {

        if (currentCaller == null) {

            currentCaller = new Contact();
            currentCaller.bigName = UNKNOWN_TITLE;
            currentCaller.smallName = UNKNOWN_CAPTION;
            currentCaller.mobile = phoneNumber;
            currentCaller.type = 0;
            // This status lets classifyCall reuse the stored placeholder as currentCaller on a
            // later UNKNOWN_DETECT call.
            currentCaller.status = CONTACT_STATUS_UNKNOWN;
            currentCaller.displayName = "";
            currentCaller.details = new ArrayList<>();
            PhoneEntry entry = new PhoneEntry("mobile", phoneNumber, "");
            currentCaller.details.add(entry);

            // put to db
            try {
                callerDb.insertContact(currentCaller, true);
                Analytics.logEvent("caller_id_unknown_unique");
            } catch (Exception e) {
                Logger.logError(e);
            }

            ChangeNotifier.clearReviewDeferral();
        }
    }

    /**
     * Sends action "1" and handles the reply in onCallLookupSuccess or onCallLookupError, which
     * fall back to fallbackNumber.
     */
    private void reportCallLogged(String numberString) {
        ContactRequest request = new ContactRequest();
        request.msisdn = numberString;
        request.action = "1";

        Runnable r = () -> queryCallLookup(request);
        BackgroundExecutor.executeParallel(r);
    }

    /**
     * Sends action "1" like reportCallLogged, but the reply goes to onContactLookupSuccess, and
     * failures go to useContactsFallback.
     */
    private void reportCallConnected(String numberString) {

        ContactRequest request = new ContactRequest();
        request.msisdn = numberString;
        request.action = "1";

        Runnable r = () -> queryContactLookup(request);
        BackgroundExecutor.executeParallel(r);
    }

    private void queryCallLookup(ContactRequest request) {
        EncodedValue value = new EncodedValue(request);

        ApiClient.sendRequest(handler, ApiEndpoints.getCidUrl(), value, this::onCallLookupSuccess, this::onCallLookupError);
    }

    /**
     * Error path for IDENTIFY_ALL lookups; there classifyCall has set currentCaller to the stored
     * contact, so its small name is available.
     */
    private void useContactsFallback(Message message) {

        // prepare text for Id
        line1 = currentCaller.smallName;
        line2 = phoneNumber;
        line3 = getString(R.string.cIDfromYourContacts);

        // finish
        showResultAndClose();

    }

    /**
     * Same flow as onCallerLookupSuccess but for calls only: the first contact is always saved
     * with EVENT_CALL. An unhandled reply shows fallbackNumber above the number.
     */
    private void onCallLookupSuccess(Message message) {

        // get result
        ServerResponse result = (ServerResponse) message.obj;
        boolean handled = false;
        Logger.logInfo("Reponse code: " + result.code);

        if (result.code == 200) {
            ContactsResult cr = GsonHelper.fromJson(result.response, ContactsResult.class);

            if (cr != null) {
                cr.saveTst();

                // get result
                try {

                    if (cr.content != null && cr.content.contacts != null && cr.content.contacts.size() >= 1) {

                        cr.content.contacts.get(0).eventType = EVENT_CALL;

                        // save
                        callerDb.saveContact(cr.content.contacts.get(0), true);

                        // refetch from disk
                        currentCaller = lookupCallerInfo(phoneNumber);

                        // best guess
                        line1 = currentCaller.bigName;

                        if (currentCaller.smallName != null && !currentCaller.smallName.isEmpty()) {
                            line2 = currentCaller.smallName;
                        } else {
                            line2 = phoneNumber;
                        }

                        line3 = getString(R.string.cIDevrbdBestGuess);

                        showResultAndClose();

                        handled = true;
                    }

                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }

        // Any unhandled outcome, whether a non-200 code, a missing list or an exception, ends in
        // the same contacts text.
        if (!handled) {

            line1 = fallbackNumber;
            line2 = phoneNumber;
            line3 = getString(R.string.cIDfromYourContacts);

            // finish
            showResultAndClose();
        }
    }

    /**
     * Every error, whether a timeout or otherwise, shows fallbackNumber with the number and the
     * contacts text.
     */
    private void onCallLookupError(Message message) {

        // check if internet error
        Exception e = (Exception) message.obj;
        boolean sockError = false;

        if (e instanceof SocketTimeoutException) {
            sockError = true;
        }

        // prepare text for Id
        line1 = fallbackNumber;
        line2 = phoneNumber;
        line3 = getString(R.string.cIDfromYourContacts);

        // finish
        showResultAndClose();
    }

    /**
     * Runs on the background thread; network errors go to useContactsFallback instead of a
     * dedicated error handler.
     */
    private void queryContactLookup(ContactRequest request) {
        EncodedValue value = new EncodedValue(request);

        ApiClient.sendRequest(handler, ApiEndpoints.getCidUrl(), value, this::onContactLookupSuccess, this::useContactsFallback);
    }

    /**
     * Unlike the other success handlers, this leaves the contact's event type as received and
     * always shows the number as the second line. An unhandled reply rereads the stored contact
     * and shows its small name. If that reread fails, for example because it returns null, the
     * number fills both lines.
     */
    private void onContactLookupSuccess(Message message) {

        // get result
        ServerResponse result = (ServerResponse) message.obj;
        boolean handled = false;
        Logger.logInfo("Response code: " + result.code);

        if (result.code == 200) {
            ContactsResult cr = GsonHelper.fromJson(result.response, ContactsResult.class);

            if (cr != null) {
                cr.saveTst();

                // get result
                try {

                    if (cr.content != null && cr.content.contacts != null && cr.content.contacts.size() >= 1) {

                        // save
                        callerDb.saveContact(cr.content.contacts.get(0), true);

                        // refetch from disk
                        currentCaller = lookupCallerInfo(phoneNumber);

                        // best guess
                        line1 = currentCaller.bigName;
                        line2 = phoneNumber;
                        line3 = getString(R.string.cIDevrbdBestGuess);

                        showResultAndClose();

                        handled = true;
                    }

                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }

        if (!handled) {

            try {

                // refetch from disk
                currentCaller = lookupCallerInfo(phoneNumber);

                line1 = currentCaller.smallName;
                line2 = phoneNumber;
                line3 = getString(R.string.cIDfromYourContacts);

                // finish
                showResultAndClose();
            } catch (Exception e) {
                Logger.logError(e);

                line1 = phoneNumber;
                line2 = phoneNumber;
                line3 = getString(R.string.cIDfromYourContacts);

                // finish
                showResultAndClose();
            }
        }
    }

    /**
     * Wraps the database lookup by mobile number; any exception is logged and turns into null, so
     * callers cannot tell a failing lookup from a missing contact.
     */
    private Contact lookupCallerInfo(String number) {

        Contact result = null;

        try {
            result = callerDb.findContactByMobile(number);
        } catch (Exception e) {
            Logger.logError(e);
        }

        return result;
    }

}
