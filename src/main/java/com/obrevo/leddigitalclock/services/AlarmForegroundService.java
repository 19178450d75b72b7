/*
 * Foreground service that uses one notification id for two modes. Every start command first
 * ensures the notification channel, then dispatches: the STOP and SNOOZE actions from the
 * notification's buttons, or a reminder id from AlarmReceiver, which is loaded and rung. Whenever
 * nothing rings afterwards, the notification switches to the next scheduled reminder or the
 * service stops. ring sets ringing and shakeListener together and stopRinging clears them
 * together; buildNotification reads ringing to decide whether to add the two buttons, so ringing
 * must be set before the notification is built.
 */
package com.obrevo.leddigitalclock.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obrevo.leddigitalclock.AlarmsActivity;
import com.obrevo.leddigitalclock.R;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;
import com.obrevo.leddigitalclock.module.utils.AlarmRingtone;
import com.obrevo.leddigitalclock.module.utils.AlarmUtils;
import com.obrevo.leddigitalclock.module.utils.ReminderUtils;
import com.obrevo.leddigitalclock.module.utils.ShakeListener;

import java.util.Calendar;

/**
 * Started without a reminder, its notification shows the next reminder, and it stops itself when
 * no reminder is enabled or snoozed. Started with a reminder's id (EXTRA_ID), it rings that
 * reminder until the Stop or Snooze action of its notification, or a shake.
 */
public class AlarmForegroundService extends Service {

    /**
     * Read as an int; AlarmReceiver puts an int under this key.
     */
    public static final String EXTRA_ID = "id";

    /**
     * This action and ACTION_SNOOZE come back through PendingIntents aimed at this service and are
     * dispatched by onStartCommand.
     */
    private static final String ACTION_STOP = "com.obrevo.leddigitalclock.action.STOP_ALARM";
    private static final String ACTION_SNOOZE = "com.obrevo.leddigitalclock.action.SNOOZE_ALARM";
    private static final String CHANNEL_ID = "reminders";
    /**
     * The ringing and next-reminder notifications share this id, so each startForeground call
     * replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms.
     */
    private static final long SNOOZE_MILLIS = 10 * 60 * 1000L;

    private ShakeListener shakeListener;
    /**
     * The reminder that is ringing, or null.
     */
    private Reminder ringing;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26; creating a channel again with an existing id does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH));
        }
        // A sticky restart can pass a null intent, which matches no branch and leads straight to
        // showNextReminder.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            stopRinging();
        } else if (ACTION_SNOOZE.equals(action)) {
            snooze();
        } else if (intent != null && intent.hasExtra(EXTRA_ID)) {
            // A reminder deleted after its alarm was set loads as null and is ignored.
            Reminder reminder = ReminderRepository.getInstance().getById(intent.getIntExtra(EXTRA_ID, 0));
            if (reminder != null) {
                ring(reminder);
            }
        }
        // While a reminder rings, its notification stays.
        if (ringing == null) {
            showNextReminder();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart arrives with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops a sound or shake listener that would otherwise outlive the service.
        stopRinging();
        super.onDestroy();
    }

    private void ring(Reminder reminder) {
        // A new ring replaces the current one; the old ringtone and shake listener are stopped
        // first.
        stopRinging();
        ringing = reminder;
        // ringing is already set here, so this notification has the Stop and Snooze buttons.
        startForeground(NOTIFICATION_ID, buildNotification(ReminderUtils.getFormattedTime(reminder), reminder.getTitle()));
        AlarmRingtone.play(this, reminder.getTitle());

        shakeListener = new ShakeListener(this);
        // A shake acts like Stop and also updates the notification at once, since no start command
        // follows it.
        shakeListener.setOnShakeListener(() -> {
            stopRinging();
            showNextReminder();
        });
        shakeListener.start();
    }

    private void stopRinging() {
        // Returns when nothing rings, so a second call, such as Stop followed by onDestroy, never
        // reaches the null shakeListener.
        if (ringing == null) {
            return;
        }
        ringing = null;
        AlarmRingtone.stop();
        shakeListener.stop();
        shakeListener = null;
    }

    private void snooze() {
        if (ringing == null) {
            return;
        }
        // Kept because stopRinging clears the field.
        Reminder reminder = ringing;
        stopRinging();

        Calendar snoozeTime = Calendar.getInstance();
        // Example: snoozing at 07:00:00 gives 07:10:00; that time is stored first, then the alarm
        // is set for it, and AlarmReceiver rings a snoozed reminder whatever the day.
        snoozeTime.setTimeInMillis(System.currentTimeMillis() + SNOOZE_MILLIS);
        reminder.setSnoozeTime(snoozeTime.getTimeInMillis());
        ReminderRepository.getInstance().update(reminder).subscribe();
        // Same reminder id, so AlarmReceiver loads this reminder again when the alarm fires.
        AlarmUtils.setAlarm(this, reminder.getId(), snoozeTime);
    }

    private void showNextReminder() {
        // blockingFirst takes only getAll's first emission, which runs the query synchronously on
        // this thread.
        Reminder next = ReminderUtils.findNextScheduledReminder(ReminderRepository.getInstance().getAll().blockingFirst());
        if (next == null) {
            // startForegroundService still asks for startForeground before the service may stop.
            startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.app_name), null));
            // Removes the placeholder notification before the service stops.
            stopForeground(true);
            stopSelf();
            return;
        }
        // The title joins the formatted time and the next-repeat string with a comma; the text is
        // the reminder's title.
        startForeground(NOTIFICATION_ID, buildNotification(ReminderUtils.getFormattedTime(next) + ", "
                + ReminderUtils.getNextRepeatString(this, next), next.getTitle()));
    }

    private Notification buildNotification(String title, String text) {
        // Tapping opens AlarmsActivity; the notification is ongoing, so it stays until the service
        // replaces or removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, AlarmsActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // The buttons appear only while a reminder rings.
        if (ringing != null) {
            builder.addAction(0, getString(R.string.stop), actionIntent(ACTION_STOP))
                    .addAction(0, getString(R.string.snooze), actionIntent(ACTION_SNOOZE));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // Both PendingIntents use request code 0 but different actions, and Intent.filterEquals
        // compares actions, so they do not replace each other.
        return PendingIntent.getService(this, 0, new Intent(this, AlarmForegroundService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
