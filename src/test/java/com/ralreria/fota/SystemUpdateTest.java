/*
 * Robolectric tests drive the update flow against a local UpdateServer: each test writes zips into
 * a temporary folder, runs SystemUpdateService on an intent, then inspects broadcasts,
 * notifications, alarms and preferences. Before each test, the service's update_url preference is
 * pointed at the server on a free port, Wi-Fi is set, and Build.TIME is moved a minute into the
 * past, so a build file dated N seconds after it is newer when N is positive. DOWNLOAD tests let
 * the real SystemUpdateReceiver fetch from the server and wait on its asynchronous result, and the
 * shadowed RecoverySystem records what INSTALL hands over.
 */
package com.ralreria.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowRecoverySystem;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest
{
    /**
     * Server root. Builds go under <root>/<model>/, and a fresh folder for each test keeps them
     * apart.
     */
    @Rule
    public TemporaryFolder builds = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences that the service and the receiver also use; tests seed and
     * read keys such as update_url, pending, install_pending and install_from through them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        server = UpdateServer.start(builds.getRoot(), 0);
        prefs.edit().putString("update_url",
                "http://localhost:" + server.getAddress().getPort() + "/api/v1/build/get_incremental").apply();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Robolectric's build has no date: give it one that build files can be dated after.
        ReflectionHelpers.setStaticField(Build.class, "TIME", System.currentTimeMillis() - 60_000);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing its port before the next test.
        server.stop(0);
    }

    @Test
    public void checkOnWifiHandsNewerBuildToReceiver() throws Exception {
        // Dated 1 s after Build.TIME, so it is newer than the running build.
        addBuild("update-1.zip", 1);
        handle("com.ralreria.fota.CHECK");

        Intent dl = broadcast("com.ralreria.fota.DOWNLOAD");
        assertEquals(SystemUpdateReceiver.class.getName(), dl.getComponent().getClassName());
        assertEquals("update-1", dl.getStringExtra("ota_name"));
        // The MD5 of the file's bytes, which are the text update-1.zip as addBuild writes them.
        assertEquals("11f6b698e203f96edbbd25f3352bfeba", dl.getStringExtra("ota_checksum"));
        // The server builds this URL from the request's Host header, the model and the file name.
        assertTrue(dl.getStringExtra("ota_url").endsWith("/" + Build.MODEL + "/update-1.zip"));
        // A check on Wi-Fi sets pending before any download and stores a positive last_checkin.
        assertTrue(prefs.getBoolean("pending", false));
        assertTrue(prefs.getLong("last_checkin", 0) > 0);
        // UPDATE_CHECK_FINISHED is expected after each completed check, whether or not a download
        // followed.
        assertNotNull(broadcast("com.ralreria.fota.UPDATE_CHECK_FINISHED"));
    }

    @Test
    public void checkOnMobileOffersDownloadInNotification() throws Exception {
        // Overrides the Wi-Fi set up before the test: on mobile data the service offers the
        // download instead of starting it.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        addBuild("update-1.zip", 1);
        handle("com.ralreria.fota.CHECK");

        assertNull(broadcast("com.ralreria.fota.DOWNLOAD"));
        Notification n = notification();
        assertEquals(app.getString(R.string.pending_download_notification), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.download_button), n.actions[0].title);
        // The button's PendingIntent carries the DOWNLOAD action, so tapping it enters the same
        // receiver path that Wi-Fi takes.
        assertEquals("com.ralreria.fota.DOWNLOAD", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(prefs.getBoolean("pending", false));
        assertNotNull(broadcast("com.ralreria.fota.UPDATE_CHECK_FINISHED"));
    }

    @Test
    public void checkWithoutNewerBuildOnlyRemindsOfPendingInstall() throws Exception {
        // Dated 0 s after Build.TIME, so it is equal rather than newer: no download and no
        // notification.
        addBuild("update-0.zip", 0);
        handle("com.ralreria.fota.CHECK");
        assertNull(broadcast("com.ralreria.fota.DOWNLOAD"));
        assertNull(notification());
        assertNotNull(broadcast("com.ralreria.fota.UPDATE_CHECK_FINISHED"));

        // No build for this model: the server answers 404.
        ShadowBuild.setModel("other");
        // With a recorded build whose install_from matches the running incremental, the check
        // shows the install reminder even though the server has nothing for this model.
        prefs.edit().putString("install_pending", "/data/update.zip")
                .putString("install_from", Build.VERSION.INCREMENTAL).apply();
        handle("com.ralreria.fota.CHECK");
        assertNull(broadcast("com.ralreria.fota.DOWNLOAD"));
        assertEquals(app.getString(R.string.pending_update_notification),
                notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void checkWithoutConnectionDoesNothing() throws Exception {
        // A null active network makes hasNetwork return NONE.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        addBuild("update-1.zip", 1);
        handle("com.ralreria.fota.CHECK");

        // Without a connection nothing is broadcast and neither key is stored.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(prefs.contains("last_checkin"));
        assertFalse(prefs.contains("pending"));
    }

    @Test
    public void notifyShowsInstallReminder() {
        // NOTIFY needs neither the server nor a stored build: it only posts the reminder.
        handle("com.ralreria.fota.NOTIFY");

        Notification n = notification();
        assertEquals(app.getString(R.string.pending_update_notification), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.install_button), n.actions[0].title);
        Intent install = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The Install button targets the receiver directly with INSTALL.
        assertEquals(SystemUpdateReceiver.class.getName(), install.getComponent().getClassName());
        assertEquals("com.ralreria.fota.INSTALL", install.getAction());
    }

    @Test
    public void openingActivityRunsCheck() {
        // setup runs onCreate, and Robolectric only records its startService call; the recorded
        // intent is then run by hand.
        Robolectric.buildActivity(SystemUpdateActivity.class).setup();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SystemUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.ralreria.fota.CHECK", started.getAction());
        Robolectric.buildIntentService(SystemUpdateService.class, started).create().handleIntent();
        assertNotNull(broadcast("com.ralreria.fota.UPDATE_CHECK_FINISHED"));
    }

    @Test
    public void checkDuringCallSchedulesLaterCheck() {
        // Off-hook makes inPhoneCall true, which defers the check.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // now is read before the check runs, so the alarm time can be compared against it.
        long now = System.currentTimeMillis();
        handle("com.ralreria.fota.CHECK");

        assertFalse(prefs.contains("last_checkin"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 300 s later is 300 × 1000 = 300,000 ms, with 5 s allowed for the time the check takes.
        assertEquals(now + 300_000, alarm.triggerAtTime, 5_000);
        // The alarm starts the service rather than sending a broadcast, as
        // PendingIntent.getService in scheduleNextCheck sets up.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SystemUpdateService.class.getName(), check.getComponent().getClassName());
        assertEquals("com.ralreria.fota.CHECK", check.getAction());
    }

    @Test
    public void downloadRecordsVerifiedBuild() throws Exception {
        File file = downloadNewerBuild();

        // The content is the name text that addBuild wrote, so the served bytes were saved
        // unchanged.
        assertEquals("update-1.zip", new String(Files.readAllBytes(file.toPath())));
        assertEquals(Build.VERSION.INCREMENTAL, prefs.getString("install_from", ""));
        // A finished download clears pending and starts the service with NOTIFY.
        assertFalse(prefs.contains("pending"));
        assertEquals("com.ralreria.fota.NOTIFY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadWithWrongChecksumKeepsNothing() throws Exception {
        addBuild("update-1.zip", 1);
        Intent dl = new Intent(app, SystemUpdateReceiver.class).setAction("com.ralreria.fota.DOWNLOAD")
                .putExtra("ota_url", "http://localhost:" + server.getAddress().getPort() + "/" + Build.MODEL + "/update-1.zip")
                .putExtra("ota_checksum", "00000000000000000000000000000000")
                .putExtra("ota_name", "update-1");
        // A checksum that differs from the file's MD5 makes download delete the file and record
        // nothing.
        app.sendBroadcast(dl);
        deliver();

        assertFalse(new File(app.getFilesDir(), "update-1.zip").exists());
        assertFalse(prefs.contains("install_pending"));
        // No NOTIFY start follows a failed download.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installHandsDownloadedBuildToRecovery() throws Exception {
        File file = downloadNewerBuild();
        app.sendBroadcast(new Intent(app, SystemUpdateReceiver.class).setAction("com.ralreria.fota.INSTALL"));
        // Idling the main looper delivers the broadcast; INSTALL runs within onReceive, so there
        // is no future to wait on.
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow keeps the File it was given, and File equality compares paths, so this
        // matches the path the receiver stored.
        assertEquals(file, ShadowRecoverySystem.installed);
    }

    /** Checks on Wi-Fi for a newer build, lets the receiver download it and returns the recorded file. */
    private File downloadNewerBuild() throws Exception {
        addBuild("update-1.zip", 1);
        handle("com.ralreria.fota.CHECK");
        deliver();
        // The path the receiver stored after a verified download.
        return new File(prefs.getString("install_pending", ""));
    }

    /** Delivers a DOWNLOAD broadcast that was sent and waits until the receiver's download ends. */
    private void deliver() throws Exception {
        // Finds the SystemUpdateReceiver instance among the application's registered receivers so
        // its PendingResult can be reached; get() throws if none is registered.
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.getBroadcastReceiver())
                .filter(r -> r instanceof SystemUpdateReceiver).findFirst().get();
        // Idling delivers the queued broadcast, whose onReceive calls goAsync and starts the
        // download thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The original PendingResult's future completes when the receiver calls finish(); waiting
        // is capped at 10 s, after which get throws TimeoutException.
        shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
    }

    /** Adds a build for this model dated the given seconds after the running build. */
    private void addBuild(String name, int seconds) throws Exception {
        // The model directory under the server root, matching the server's DIR/<model> layout.
        File model = new File(builds.getRoot(), Build.MODEL);
        model.mkdirs();
        File zip = new File(model, name);
        // The content is the file name itself, so each build has distinct, known bytes.
        Files.write(zip.toPath(), name.getBytes());
        // The date is Build.TIME + seconds × 1000 ms, so seconds 1 makes the file one second
        // newer; the assert fails if the file system refuses the timestamp.
        assertTrue(zip.setLastModified(Build.TIME + seconds * 1000L));
    }

    private void handle(String action) {
        Intent intent = new Intent(app, SystemUpdateService.class).setAction(action);
        // Runs the service's intent handling on the test thread, so its effects are visible as
        // soon as this returns.
        Robolectric.buildIntentService(SystemUpdateService.class, intent).create().handleIntent();
    }

    private Intent broadcast(String action) {
        // Returns the first sent broadcast with this action, or null if there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Notification notification() {
        // The tests read both the download offer and the install reminder under the id
        // R.string.pending_update_notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.pending_update_notification);
    }

    private void setNetwork(int type) {
        // A connected, available network of the given type, which hasNetwork maps to WIFI or
        // MOBILE.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
