/*
 * Facts about the device, its connection and the running build that the update check sends and
 * compares against.
 */
package com.ralreria.fota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Reads device facts at call time; it keeps no state, and each method needs only the Context it is
 * given, if any.
 */
public class Helpers
{
    /**
     * WIFI is returned only for a connected TYPE_WIFI network; any other connected type, Ethernet
     * included, is reported as MOBILE.
     */
    public enum Connection { NONE, WIFI, MOBILE }

    public static boolean inPhoneCall(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing counts as well as off-hook, because only CALL_STATE_IDLE means no call.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static Connection hasNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, and an active network that is still connecting also counts
        // as NONE.
        if (info == null || !info.isConnected()) {
            return Connection.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? Connection.WIFI : Connection.MOBILE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCurrentIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getCurrentBuildType() {
        return Build.TYPE;
    }

    public static boolean getCurrentBuildSigned() {
        // A substring test on TAGS, so the tag matches wherever it sits in the comma-separated
        // list.
        return Build.TAGS.contains("release-keys");
    }

    public static String getUniqueDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Build.TIME is in milliseconds; the server's date_created_unix is in seconds. */
    public static long getCurrentBuildDate() {
        // Integer division truncates, so 5,999 ms becomes 5 s, which can then be compared directly
        // with the server's seconds.
        return Build.TIME / 1000;
    }
}
