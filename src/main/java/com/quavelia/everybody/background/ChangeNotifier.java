package com.quavelia.everybody.background;

import android.content.Intent;
import android.net.Uri;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;

/**
 * The rate-the-app prompt. AppPreferences.shouldShowReview holds the time from which the prompt may
 * be shown, or -1 when none is pending: something useful sets it to now unless it is already set,
 * a deferral moves it some days ahead, and a new unknown caller clears it. The prompt is shown when
 * the main screen is up, the time has come and the app was not rated yet.
 */
public class ChangeNotifier {
    /**
     * Three days, in milliseconds.
     */
    private static final long REVIEW_DELAY = 3L * 24 * 60 * 60 * 1000;

    private MainActivity activity;

    ChangeNotifier(MainActivity activity) {
        this.activity = activity;

        long showFrom = AppPreferences.getShouldShowReview();
        if (!AppPreferences.isReviewed() && showFrom != -1 && System.currentTimeMillis() >= showFrom) {
            showPrompt();
        }
    }

    /**
     * Something useful happened: a prompt becomes pending from now, unless one already is (a
     * deferral keeps its later time).
     */
    public static void markReviewPending() {
        if (AppPreferences.getShouldShowReview() == -1) {
            AppPreferences.setShouldShowReview(System.currentTimeMillis());
        }
    }

    /**
     * No prompt before REVIEW_DELAY from now.
     */
    public static void deferReviewPrompt() {
        AppPreferences.setShouldShowReview(System.currentTimeMillis() + REVIEW_DELAY);
    }

    /**
     * Drops the pending prompt and its deferral; the next useful lookup makes it pending again.
     */
    public static void clearReviewDeferral() {
        AppPreferences.setShouldShowReview(-1);
    }

    private void showPrompt() {
        Logger.logInfo("ChangeNotifier - review prompt");
        new PopupDialog(activity,
                activity.getString(R.string.reviewPromptTitle),
                activity.getString(R.string.reviewPromptText),
                activity.getString(R.string.reviewPromptRate),
                activity.getString(R.string.reviewPromptLater),
                this::rate, ChangeNotifier::later);
    }

    private void rate() {
        AppPreferences.setReviewed(true);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private static void later() {
        AppPreferences.setLastReviewed(System.currentTimeMillis());
        deferReviewPrompt();
    }
}
