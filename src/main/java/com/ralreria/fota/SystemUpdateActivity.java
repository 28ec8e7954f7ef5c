/*
 * The launcher activity: opening it starts an update check. The service also has it schedule a
 * later check when a phone call defers the current one.
 */
package com.ralreria.fota;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SystemUpdateActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SystemUpdateService.class).setAction("com.ralreria.fota.CHECK"));
    }

    /**
     * Starts SystemUpdateService with CHECK the given number of seconds from now.
     */
    public static void scheduleNextCheck(Context ctx, int seconds) {
        Intent intent = new Intent(ctx, SystemUpdateService.class).setAction("com.ralreria.fota.CHECK");
        PendingIntent pi = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pi);
    }
}
