package com.obrevo.leddigitalclock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;
import com.obrevo.leddigitalclock.module.utils.AlarmUtils;
import com.obrevo.leddigitalclock.services.AlarmForegroundService;

/**
 * Receives a reminder's alarm. A reminder fires daily, so it rings only on a day it is set for
 * (any day when it has no repeat days; a snooze rings whatever the day). Then a repeating reminder
 * is armed again for tomorrow, a one-shot reminder is switched off, and a snooze is cleared.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AlarmUtils.ACTION_AUTO_START_ALARM.equals(intent.getAction())) {
            return;
        }
        ReminderRepository repository = ReminderRepository.getInstance();
        Reminder reminder = repository.getById(intent.getIntExtra("id", 0));
        if (reminder == null) {
            return;
        }

        if (reminder.isSnoozed() || !reminder.hasRepeat() || reminder.hasToday()) {
            ContextCompat.startForegroundService(context, new Intent(context, AlarmForegroundService.class)
                    .putExtra(AlarmForegroundService.EXTRA_ID, reminder.getId().intValue()));
        }

        reminder.setSnoozeTime(0L);
        if (reminder.hasRepeat()) {
            reminder.setAlarmTomorrow(context);
        } else {
            reminder.setEnable(false);
        }
        repository.update(reminder).subscribe();
    }
}
