/*
 * Schedules and cancels reminder alarms with AlarmManager, each one identified by a broadcast
 * PendingIntent to AlarmReceiver whose request code is the reminder id. The intents match on
 * component and action and differ only by request code, so cancel with the same id finds the
 * PendingIntent that setAlarm registered; the "id" extra takes no part in matching. setAlarm also
 * starts AlarmForegroundService each time it schedules.
 */
package com.obrevo.leddigitalclock.module.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calbera.utils.Logger;
import com.obrevo.leddigitalclock.AlarmsActivity;
import com.obrevo.leddigitalclock.receivers.AlarmReceiver;
import com.obrevo.leddigitalclock.services.AlarmForegroundService;

import java.util.Calendar;

public class AlarmUtils {

    /**
     * Shared by setAlarm and cancel; both must use the same action for cancellation to match.
     */
    public static final String ACTION_AUTO_START_ALARM = "com.obrevo.action.leddigitalclock";

    public static void cancel(Context context, int id) {
        try {
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.setAction(ACTION_AUTO_START_ALARM);

            // Rebuilds the same PendingIntent as setAlarm, so FLAG_UPDATE_CURRENT returns the
            // existing one rather than a distinct one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static void setAlarm(Context context, int id, Calendar calendar) {
        try {
            // make sure to use the application context
            context = context.getApplicationContext();

            // start the alarm foreground service
            Intent foregroundIntent = new Intent(context, AlarmForegroundService.class);
            // On Android O and later, a service started with startForegroundService must call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(foregroundIntent);
            } else {
                context.startService(foregroundIntent);
            }

            // setup intent
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.setAction(ACTION_AUTO_START_ALARM);
            // Lets the receiver tell which reminder fired.
            alarmIntent.putExtra("id", id);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // setup alarm manager
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // cancel alarm if exists
            alarmManager.cancel(pendingIntent);

            // schedule alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setAlarmClock fires at the exact time even in Doze and exposes the time to the
                // system; its show intent opens AlarmsActivity and uses request code 0 for every
                // reminder.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), PendingIntent.getActivity(context, 0, new Intent(context, AlarmsActivity.class), PendingIntent.FLAG_IMMUTABLE)), pendingIntent);
            } else {
                // RTC_WAKEUP wakes the device at the given wall-clock time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } catch (Throwable e) {
            // A failed schedule is only logged, so the caller is not told.
            Logger.error(e);
        }

    }
}
