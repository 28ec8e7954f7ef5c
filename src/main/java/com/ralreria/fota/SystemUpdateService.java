/*
 * Runs update checks and install reminders on the IntentService worker thread, driven by CHECK and
 * NOTIFY action intents. A check posts details of the running build as JSON to an update server
 * through HttpRunner. It turns a 200 response into an UpdateBundle and keeps it only when its
 * build date is newer than the running build's. A kept update is either handed straight to
 * SystemUpdateReceiver for download or offered in a notification, and the pending preference is
 * set. Shared preferences also hold the last check time and any downloaded install waiting for the
 * current incremental, and every check that reaches the server ends by broadcasting
 * UPDATE_CHECK_FINISHED.
 */
package com.ralreria.fota;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemUpdateService extends IntentService
{
    /**
     * Replaced with a fresh runner at the start of each check and read afterwards to see whether
     * its request was flagged aborted.
     */
    private HttpRunner mHttpRunner;

    public SystemUpdateService() {
        super("SystemUpdateService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions other than CHECK and NOTIFY are ignored. During a phone call the check is
        // deferred by having SystemUpdateActivity schedule the next one with a value of 300,
        // instead of contacting the server.
        if (intent.getAction().equals("com.ralreria.fota.CHECK")) {
            final Context ctx = getApplicationContext();
            if (Helpers.inPhoneCall(ctx)) {
                SystemUpdateActivity.scheduleNextCheck(ctx,
                        300);
            } else {
                doUpdateCheck();
            }
        } else if (intent.getAction().equals("com.ralreria.fota.NOTIFY")) {
            doInstallNotification();
        }
    }

    private void doUpdateCheck() {
        // Each check gets its own runner, so the aborted flag and in-flight request from an
        // earlier check never carry over.
        synchronized (this) {
            mHttpRunner = new HttpRunner();
        }
        // Without any connection the method returns before recording a check time or broadcasting
        // UPDATE_CHECK_FINISHED, so listeners waiting for that broadcast receive nothing.
        if (Helpers.hasNetwork(this) == Helpers.Connection.NONE) {
            return;
        }

        Intent doneIntent = new Intent("com.ralreria.fota.UPDATE_CHECK_FINISHED");
        UpdateBundle latestUpdate = null;

        // A network or read failure ends the check as a missing connection does, without a check
        // time or the finished intent. The check's client is shut down either way.
        try {
            latestUpdate = getAvailableUpdates(doneIntent);
        } catch (IOException e) {
            Log.e("SystemUpdateService", "IOException while checking for updates", e);
            return;
        } finally {
            mHttpRunner.mHttpClient.getConnectionManager().shutdown();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The check time is stored as milliseconds since the epoch whether or not an update was
        // found.
        prefs.edit().putLong("last_checkin", new Date().getTime()).apply();

        if (latestUpdate != null && !mHttpRunner.isAborted()) {
            if (Helpers.hasNetwork(this) == Helpers.Connection.WIFI ||
                    prefs.getBoolean("pending", false)) {

                // On WiFi or with an update already pending, start the download now.
                Intent dlIntent = new Intent(this, SystemUpdateReceiver.class);
                dlIntent.setAction("com.ralreria.fota.DOWNLOAD");
                // The trailing .zip has already been removed from mFile by UpdateBundle, so
                // ota_name carries the bare name.
                dlIntent.putExtra("ota_url",      latestUpdate.mUrl);
                dlIntent.putExtra("ota_checksum", latestUpdate.mChecksum);
                dlIntent.putExtra("ota_name",     latestUpdate.mFile);
                sendBroadcast(dlIntent);
            } else {

                // Otherwise ask the user before downloading.
                Intent intent = new Intent(this, SystemUpdateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Tapping the notification body opens SystemUpdateActivity, and FLAG_ONE_SHOT lets
                // this pending intent fire only once.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                Notification.Builder builder = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.notif_icon)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
                builder.setContentTitle(getString(R.string.pending_download_notification));

                Intent dlIntent = new Intent(this, SystemUpdateReceiver.class);
                dlIntent.setAction("com.ralreria.fota.DOWNLOAD");
                dlIntent.putExtra("ota_url",      latestUpdate.mUrl);
                dlIntent.putExtra("ota_checksum", latestUpdate.mChecksum);
                dlIntent.putExtra("ota_name",     latestUpdate.mFile);
                // Request code 0 with FLAG_UPDATE_CURRENT means that a download action left over
                // from an earlier notification is refreshed with this update's URL, checksum and
                // name.
                PendingIntent dlContentIntent = PendingIntent.getBroadcast(this,
                        0, dlIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // The notification is posted under the id R.string.pending_update_notification,
                // the same id doInstallNotification uses, so either notice replaces the other.
                builder.addAction(R.drawable.ic_tab_install, getString(R.string.download_button), dlContentIntent);

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(R.string.pending_update_notification, builder.build());
            }

            // Set after both branches, so the next check that finds an update starts the download
            // immediately even when not on WiFi.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pending", true).apply();

            // Let others know the check has finished
            sendBroadcast(doneIntent);

        } else {
            // Check to see whether a install is pending
            String pending_install = prefs.getString("install_pending", "");
            String install_from = prefs.getString("install_from", "");
            // A reminder is shown only when a downloaded build is recorded and it was downloaded
            // from the incremental that is running now. Empty strings from missing keys fail the
            // length checks.
            if (pending_install.length() > 0 && install_from.length() > 0 &&
                    install_from.equals(Helpers.getCurrentIncremental())) {
                doInstallNotification();
            }

            // Nothing to do, let others know
            sendBroadcast(doneIntent);
        }
    }

    /**
     * Show notification reminder to install downloaded build
     */
    private void doInstallNotification() {

        Intent intent = new Intent(this, SystemUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notif_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        builder.setContentTitle(getString(R.string.pending_update_notification));

        // Uses the same request code 0 as the download action but a different action, so the two
        // broadcasts are distinct pending intents rather than one overwriting the other.
        Intent instIntent = new Intent(this, SystemUpdateReceiver.class);
        instIntent.setAction("com.ralreria.fota.INSTALL");
        PendingIntent instContentIntent = PendingIntent.getBroadcast(this,
                0, instIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_tab_install, getString(R.string.install_button), instContentIntent);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(R.string.pending_update_notification, builder.build());
    }

    /**
     * Returns null when the request body cannot be built, the response is not a 200, a required
     * field is missing from the reply, or the build is not newer. I/O errors from sending the
     * request or reading the body propagate to the caller.
     */
    private UpdateBundle getAvailableUpdates(Intent intent) throws IOException {
        final URI uri = URI.create(PreferenceManager.getDefaultSharedPreferences(this).getString("update_url", "https://download.example/api/v1/build/get_incremental"));
        UpdateBundle update = null;
        final HttpPost post = new HttpPost(uri);

        try {
            JSONObject json = buildJSONRequest();
            post.setEntity(new StringEntity(json.toString()));
        } catch (JSONException e) {
            return null;
        }

        post.addHeader("User-Agent", getApplicationContext().getString(R.string.user_agent));
        post.addHeader("Cache-Control", "no-cache");
        post.addHeader("Content-Type", "application/json");

        HttpEntity entity = mHttpRunner.execute(post);
        if (entity == null || mHttpRunner.isAborted()) {
            return null;
        }

        // The whole response body is read into memory as UTF-8 text before parsing.
        final String response = EntityUtils.toString(entity, "UTF-8");

        // Parse and handle result
        try {
            JSONObject jsonResults = new JSONObject(response);

            if (mHttpRunner.isAborted()) {
                return null;
            }

            // A missing or mistyped field throws inside bundleUpdateFromJSON, lands in the catch
            // below and leaves update null.
            UpdateBundle tmpUpdate = bundleUpdateFromJSON(jsonResults);
            if (tmpUpdate != null && tmpUpdate.isValidUpdate()) {
                update = tmpUpdate;
            }
        } catch (JSONException e) {
            Log.e("SystemUpdateService", "JSONException while parsing response", e);
        }
        return update;
    }

    /**
     * The model, incremental, signed, type and device_id keys describe the running build and this
     * device.
     */
    private JSONObject buildJSONRequest() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("model", Helpers.getModel());
        json.put("incremental", Helpers.getCurrentIncremental());
        json.put("signed", Helpers.getCurrentBuildSigned());
        json.put("type", Helpers.getCurrentBuildType());
        json.put("device_id", Helpers.getUniqueDeviceId(getApplicationContext()));

        return json;
    }

    private UpdateBundle bundleUpdateFromJSON(JSONObject json) throws JSONException {
        // Each getter throws JSONException when its key is absent, so all four fields are
        // required.
        final String fileName  = json.getString("filename");
        final String dlUrl     = json.getString("download_url");
        final String dlMd5     = json.getString("md5sum");
        final long   buildDate = json.getLong("date_created_unix");

        return new UpdateBundle(fileName, dlUrl, dlMd5, buildDate);
    }

    /**
     * Wraps one HttpClient and tracks the request in flight and an aborted flag, both guarded by
     * the runner's own monitor.
     */
    private static class HttpRunner {
        private HttpClient mHttpClient;
        private HttpRequestBase mRequest;
        private boolean mAborted;

        public HttpRunner() {
            mHttpClient = new DefaultHttpClient();
            mAborted = false;
        }

        public HttpEntity execute(HttpRequestBase req) throws IOException {
            synchronized (this) {
                // Each call resets the aborted flag before the request is sent.
                mAborted = false;
                mRequest = req;
            }

            final HttpResponse response = mHttpClient.execute(req);
            HttpEntity entity = null;

            // Only status 200 yields a body. For example, a 404 or 500 returns null, as does a set
            // aborted flag.
            if (!mAborted && response.getStatusLine().getStatusCode() == 200) {
                entity = response.getEntity();
            }

            synchronized (this) {
                mRequest = null;
            }

            return entity;
        }

        public synchronized boolean isAborted() {
            return mAborted;
        }
    }

    private class UpdateBundle {
        String mUrl;
        String mFile;
        String mChecksum;
        long   mBuildDate;

        private UpdateBundle(String file, String url, String cksum, long buildDate) {
            // Strips one trailing .zip, case-sensitively: update.zip becomes update, a.zip.zip
            // becomes a.zip, and UPDATE.ZIP is left as is.
            mFile      = file.replaceAll("\\.zip$", "");
            mUrl       = url;
            mChecksum  = cksum;
            mBuildDate = buildDate;

        }

        public boolean isValidUpdate() {
            // Requires a strictly newer build date. With a current date of 1000, an update dated
            // 1001 is accepted and one dated 1000 is rejected.
            if (mBuildDate > Helpers.getCurrentBuildDate()) {
                Log.v("SystemUpdateService", "Using update, current build date (" +
                        Helpers.getCurrentBuildDate() + ") is older than (" + mBuildDate + ")");
                return true;
            } else {
                Log.v("SystemUpdateService", "Ignoring update, current build date (" +
                        Helpers.getCurrentBuildDate() + ") is newer than (" + mBuildDate + ")");
                return false;
            }
        }
    }
}
