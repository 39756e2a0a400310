package com.quavelia.everybody.sync;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import com.quavelia.everybody.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MiscUtils {
    private static double rad2deg(double rad) {
        return (rad / Math.PI * 180.0);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Great-circle distance by the spherical law of cosines. By default the result is in statute
     * miles. 'K' converts it to kilometres and 'N' to nautical miles. 'R' returns 120 divided by
     * the squared distance in km, so two identical points give infinity.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push dist slightly beyond 1 for identical points, where acos would return
        // NaN, so it is clamped to the cosine's range.
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = rad2deg(dist);
        // Each degree of arc is 60 nautical miles, and 1.1515 converts them to statute miles.
        dist = dist * 60 * 1.1515;
        switch (unit) {
            case 'K':
                dist = dist * 1.609344;
                break;
            case 'N':
                dist = dist * 0.8684;
                break;
            case 'R':
                dist = 120 / Math.pow(dist * 1.609344, 2.0);
        }
        return (dist);
    }

    /** This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     *
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float dpToPx(Context context, float dp) {

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                .getResources().getDisplayMetrics());

        return px;
    }

    /**
     * Uppercases only the first character using the default locale. Null and empty strings are
     * returned unchanged.
     */
    public static String capitalize(String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (s.length() > 1)
                    return String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1, s.length());
                else
                    return String.valueOf(s.charAt(0)).toUpperCase();
            }
        }

        return s;
    }

    /**
     * From API 24 the primary locale comes from the locale list; older versions use the single
     * configuration locale.
     */
    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }


    // Uses Java MD5 implementation from standard library.
    public static final String md5(String s) {
        try {
            // Create MD5 Hash
            StringBuilder hexString = new StringBuilder();

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            for (byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e);
        }

        return "";
    }
}
