/*
 * DOWNLOAD fetches an offered build into the app's own storage off the main thread and, when its
 * MD5 matches the offered checksum, records it as the pending install and has the service show the
 * install reminder. INSTALL hands the recorded build to the recovery system.
 */
package com.ralreria.fota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RecoverySystem;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SystemUpdateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any action other than DOWNLOAD or INSTALL is ignored.
        if (intent.getAction().equals("com.ralreria.fota.DOWNLOAD")) {
            // goAsync keeps the broadcast alive after onReceive returns, so the network transfer
            // can run on its own thread instead of the main thread.
            final PendingResult result = goAsync();
            new Thread(() -> {
                download(context, intent.getStringExtra("ota_url"), intent.getStringExtra("ota_checksum"),
                        intent.getStringExtra("ota_name"));
                // download handles its own I/O and digest errors, so finish is reached after
                // either outcome; the test waits on this to know the download ended.
                result.finish();
            }).start();
        } else if (intent.getAction().equals("com.ralreria.fota.INSTALL")) {
            // The path that download stored after a verified transfer.
            String pending_install = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("install_pending", "");
            try {
                // The real RecoverySystem reboots into recovery to apply the package; an
                // IOException is only logged, and the recorded path stays in place.
                RecoverySystem.installPackage(context, new File(pending_install));
            } catch (IOException e) {
                Log.e("SystemUpdateReceiver", "Could not install " + pending_install, e);
            }
        }
    }

    private static void download(Context ctx, String url, String checksum, String name) {
        // Saved as <ota_name>.zip in internal storage (update-1 becomes files/update-1.zip),
        // overwriting any earlier file of that name.
        File file = new File(ctx.getFilesDir(), name + ".zip");
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            DefaultHttpClient client = new DefaultHttpClient();
            // The DigestOutputStream feeds each byte written to the file into md5 as well, so the
            // hash covers exactly what reached the disk, without a second read.
            try (OutputStream out = new DigestOutputStream(new FileOutputStream(file), md5)) {
                client.execute(new HttpGet(url)).getEntity().writeTo(out);
            } finally {
                // Releases the client's connections whether or not the transfer worked.
                client.getConnectionManager().shutdown();
            }
            // %032x pads the unsigned digest to 32 hex digits, so a hash whose first byte is below
            // 0x10 keeps its leading zero; the comparison ignores case.
            if (!String.format("%032x", new BigInteger(1, md5.digest())).equalsIgnoreCase(checksum)) {
                throw new IOException("Checksum mismatch");
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("SystemUpdateReceiver", "Download of " + url + " failed", e);
            // Every failure, the checksum mismatch included, removes the partial or wrong file,
            // and no preference is written.
            file.delete();
            return;
        }
        // Reached only after a verified download: it records the file and the incremental it was
        // downloaded on, and clears the pending flag that a check set.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("install_pending", file.getPath())
                .putString("install_from", Helpers.getCurrentIncremental())
                .remove("pending")
                .apply();
        // The file is now in place, so the service is asked to show the install reminder.
        ctx.startService(new Intent(ctx, SystemUpdateService.class).setAction("com.ralreria.fota.NOTIFY"));
    }
}
