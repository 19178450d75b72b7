/*
 * Dialog that changes a reminder's hour and minute with a TimePicker. The values are copied from
 * the reminder, replaced by the picker's listener, and written back only on OK, after which the
 * reminder is saved and its alarm set again; Cancel discards them.
 */
package com.obrevo.leddigitalclock.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.obrevo.App;
import com.obrevo.leddigitalclock.R;
import com.obrevo.leddigitalclock.module.base.BaseDialog;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;

public class ReminderTimePicker extends BaseDialog {

    private final Reminder reminder;

    /**
     * Pending picker values, applied to the reminder only in save.
     */
    private int hours;
    private int mins;

    public ReminderTimePicker(Reminder reminder) {
        this.reminder = reminder;
        this.hasTitle = false;
        hours = reminder.getHours();
        mins = reminder.getMins();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_time_reminder, container, false);

        initViews();
        initEvents();

        return rootView;
    }

    private void save() {

        reminder.setHours(hours);
        reminder.setMins(mins);

        // setAlarm runs only after the update completes, so the alarm is set from the time that
        // was stored.
        addDisposable(ReminderRepository.getInstance()
                .update(reminder)
                .subscribe(() -> reminder.setAlarm(getContext()))
        );

        dismissAllowingStateLoss();
    }

    protected void initEvents() {
        ((TimePicker) rootView.findViewById(R.id.alarmTimePicker)).setOnTimeChangedListener((view, hours, minutes) -> {
            this.hours = hours;
            this.mins = minutes;
        });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(view -> dismissAllowingStateLoss());
        rootView.findViewById(R.id.btn_ok).setOnClickListener(view -> save());
    }

    protected void initViews() {
        TimePicker timePicker = rootView.findViewById(R.id.alarmTimePicker);
        // The picker is set before initEvents registers its listener, so these calls do not pass
        // through it.
        timePicker.setCurrentHour(hours);
        timePicker.setCurrentMinute(mins);

        // App.isFull chooses between 24-hour and 12-hour display.
        timePicker.setIs24HourView(App.isFull);
    }
}
