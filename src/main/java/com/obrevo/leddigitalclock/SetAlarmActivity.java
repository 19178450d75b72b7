/*
 * Edits one Reminder kept in a field: the one stored under the int "id" extra when it exists, or
 * else a new one with a null id, the current hour and minute, no repeat days and enabled. The time
 * picker, title and day boxes are filled from it. Save copies them back and clears the snooze,
 * then inserts when the id is null (the repository assigns one) or updates otherwise; the alarm is
 * armed and the activity closes only after that write completes.
 */
package com.obrevo.leddigitalclock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.obrevo.App;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;
import com.obrevo.leddigitalclock.ui.dialogs.ReminderRepeatPicker;

import java.util.Calendar;

/**
 * Creates a reminder, or edits the one whose id it is started with. Saving stores it and
 * schedules it.
 */
public class SetAlarmActivity extends AppCompatActivity {

    private static final String EXTRA_ID = "id";

    private Reminder reminder;

    /**
     * The id is unboxed, so it must not be null.
     */
    public static void startInEditMode(Context context, Integer id) {
        context.startActivity(new Intent(context, SetAlarmActivity.class).putExtra(EXTRA_ID, id.intValue()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);

        if (getIntent().hasExtra(EXTRA_ID)) {
            // An id with no stored row leaves reminder null, so the activity falls through to
            // creating a new reminder.
            reminder = ReminderRepository.getInstance().getById(getIntent().getIntExtra(EXTRA_ID, 0));
        }
        if (reminder == null) {
            Calendar now = Calendar.getInstance();
            // All seven days are false, which AlarmReceiver treats as a one-shot reminder that is
            // switched off after it rings.
            reminder = new Reminder(null, "", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), new boolean[7], true);
        }

        TimePicker timePicker = findViewById(R.id.alarmTimePicker);
        // The 24-hour display follows App.isFull.
        timePicker.setIs24HourView(App.isFull);
        timePicker.setCurrentHour(reminder.getHours());
        timePicker.setCurrentMinute(reminder.getMins());
        EditText title = findViewById(R.id.reminder_title);
        title.setText(reminder.getTitle());
        ReminderRepeatPicker.showRepeats(findViewById(R.id.repeat_days), reminder.getRepeats());

        findViewById(R.id.btn_save).setOnClickListener(v -> {
            reminder.setHours(timePicker.getCurrentHour());
            reminder.setMins(timePicker.getCurrentMinute());
            reminder.setTitle(title.getText().toString());
            reminder.setRepeats(ReminderRepeatPicker.readRepeats(findViewById(R.id.repeat_days)));
            // The new time replaces a pending snooze, as switching the reminder on again does.
            reminder.setSnoozeTime(0L);

            // The write runs when subscribed, here on the main thread; insert sets the id before
            // completing, so setAlarm sees the new id.
            ReminderRepository repository = ReminderRepository.getInstance();
            (reminder.getId() == null ? repository.insert(reminder) : repository.update(reminder))
                    .subscribe(() -> {
                        // Armed only after the row exists, so the id the alarm carries names a
                        // stored reminder.
                        reminder.setAlarm(this);
                        finish();
                    });
        });
    }
}
