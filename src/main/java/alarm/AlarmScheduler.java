/*
 * Sets and removes wake-up alarms that deliver a broadcast to AlarmReceiver, keyed by an integer
 * id that serves as the PendingIntent request code. Both methods build the same component, action
 * and request code, so cancelAlarm finds the PendingIntent that scheduleAlarm made; extras play no
 * part in PendingIntent matching. Failures are logged, not thrown.
 */
package alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obrevo.leddigitalclock.AlarmsActivity;
import com.obrevo.leddigitalclock.receivers.AlarmReceiver;

import java.util.Calendar;

import util.ErrorLogger;
import util.PermissionChecker;

public class AlarmScheduler {
    public static void cancelAlarm(Context context, int id) {
        try {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("com.obrevo.action.leddigitalclock");
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists from API 23, so older releases get only FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    @SuppressLint("ScheduleExactAlarm")
    public static void scheduleAlarm(Context context, int id, Calendar calendar) {
        try {
            Context appContext = context.getApplicationContext();

            Intent intent = new Intent(appContext, AlarmReceiver.class);
            intent.setAction("com.obrevo.action.leddigitalclock");
            intent.putExtra("id", id);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling any PendingIntent already held for this id first means a rescheduled id
            // keeps only the new time.
            alarmManager.cancel(pendingIntent);
            // With exact-alarm permission, setAlarmClock rings at the exact time and carries an
            // intent that opens AlarmsActivity to show the alarm. Without it, set with RTC_WAKEUP
            // lets the system defer delivery.
            if (PermissionChecker.canScheduleExactAlarms(context)) {
                Intent showIntent = new Intent(appContext, AlarmsActivity.class);
                showIntent.putExtra("notification", true);
                showIntent.putExtra("show_relaunch", false);
                PendingIntent showPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 0 is shared by every alarm's show intent, so they all resolve
                    // to the same PendingIntent for AlarmsActivity.
                    showPendingIntent = PendingIntent.getActivity(appContext, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    showPendingIntent = PendingIntent.getActivity(appContext, 0, showIntent, 0);
                }
                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), showPendingIntent);
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }
}
