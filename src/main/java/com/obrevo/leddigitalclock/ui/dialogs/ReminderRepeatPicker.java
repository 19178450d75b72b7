/*
 * Dialog with seven day boxes for one Reminder, plus two static helpers that SetAlarmActivity also
 * uses on its own repeat_days layout. showRepeats and readRepeats map DAY_VIEWS index i to
 * repeats[i]. OK copies the boxes into the reminder, subscribes to the update and, once it is
 * stored, arms the alarm again; BaseDialog disposes that subscription with the dialog.
 */
package com.obrevo.leddigitalclock.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obrevo.leddigitalclock.R;
import com.obrevo.leddigitalclock.module.base.BaseDialog;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;

/**
 * Picks the days a reminder repeats on. The choice is copied to the reminder only on OK, which
 * stores it and re-arms the reminder.
 */
public class ReminderRepeatPicker extends BaseDialog {

    /**
     * The day boxes of layout repeat_days, [Sun..Sat] like Reminder's repeats.
     */
    private static final int[] DAY_VIEWS = {R.id.day_sun, R.id.day_mon, R.id.day_tue, R.id.day_wed,
            R.id.day_thu, R.id.day_fri, R.id.day_sat};

    /**
     * Changed in place, so the caller's Reminder object also gets the new repeats.
     */
    private final Reminder reminder;

    public ReminderRepeatPicker(Reminder reminder) {
        this.reminder = reminder;
        this.hasTitle = false;
    }

    public static void showRepeats(View root, boolean[] repeats) {
        // repeats needs at least seven entries, and every id in DAY_VIEWS must be a CheckBox under
        // root.
        for (int i = 0; i < DAY_VIEWS.length; i++) {
            ((CheckBox) root.findViewById(DAY_VIEWS[i])).setChecked(repeats[i]);
        }
    }

    public static boolean[] readRepeats(View root) {
        boolean[] repeats = new boolean[DAY_VIEWS.length];
        for (int i = 0; i < DAY_VIEWS.length; i++) {
            repeats[i] = ((CheckBox) root.findViewById(DAY_VIEWS[i])).isChecked();
        }
        return repeats;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_repeat_reminder, container, false);
        showRepeats(rootView, reminder.getRepeats());

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(view -> dismissAllowingStateLoss());
        rootView.findViewById(R.id.btn_ok).setOnClickListener(view -> save());
        return rootView;
    }

    private void save() {
        reminder.setRepeats(readRepeats(rootView));

        // With no scheduler, the update runs synchronously inside subscribe, so setAlarm runs
        // before the dismiss below while the fragment still has its context.
        addDisposable(ReminderRepository.getInstance()
                .update(reminder)
                .subscribe(() -> reminder.setAlarm(getContext()))
        );

        // Allowing state loss lets the dialog close even after the activity has saved its state.
        dismissAllowingStateLoss();
    }
}
