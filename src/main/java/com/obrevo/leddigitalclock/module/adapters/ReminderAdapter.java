/*
 * Binds a list of Reminder objects to R.layout.reminder_row_item rows and turns row interactions
 * into edits. Reminders are looked up by adapter position when an event fires. Toggling the switch
 * persists the enable flag through ReminderRepository and then schedules or cancels the alarm. The
 * delete button asks for confirmation, deletes, and then cancels the alarm. Other taps open the
 * edit screen or a dialog on the supplied FragmentManager.
 */
package com.obrevo.leddigitalclock.module.adapters;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrevo.leddigitalclock.R;
import com.obrevo.leddigitalclock.SetAlarmActivity;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;
import com.obrevo.leddigitalclock.module.utils.ReminderUtils;
import com.obrevo.leddigitalclock.ui.dialogs.ReminderRepeatPicker;
import com.obrevo.leddigitalclock.ui.dialogs.ReminderSoundMessage;
import com.obrevo.leddigitalclock.ui.dialogs.ReminderTimePicker;

import java.util.ArrayList;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {

    /**
     * The list object the caller passed in; the adapter never adds or removes items, so a caller
     * that changes the list must notify the adapter.
     */
    private final ArrayList<Reminder> reminders;
    private final FragmentManager fragmentManager;

    public ReminderAdapter(FragmentManager fragmentManager, ArrayList<Reminder> reminders) {
        this.fragmentManager = fragmentManager;
        this.reminders = reminders;
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Reminder reminder = reminders.get(position);
        holder.bind(reminder);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reminder_row_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
        private final LinearLayout rowItem;
        private final TextView txtTime;
        private final TextView txtTitle;
        private final TextView txtRepeat;
        private final SwitchCompat swEnable;
        private final View btnDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            rowItem = itemView.findViewById(R.id.rowItem);
            txtTime = itemView.findViewById(R.id.txt_time);
            txtTitle = itemView.findViewById(R.id.txt_title);
            txtRepeat = itemView.findViewById(R.id.txt_repeat);
            swEnable = itemView.findViewById(R.id.sw_enable);
            btnDelete = itemView.findViewById(R.id.btn_delete);

            // One ViewHolder listens for clicks on five views, and onClick tells them apart by id.
            // The switch is not included here because bind attaches its listener after setting its
            // state.
            rowItem.setOnClickListener(this);
            btnDelete.setOnClickListener(this);
            txtRepeat.setOnClickListener(this);
            txtTime.setOnClickListener(this);
            txtTitle.setOnClickListener(this);

        }

        private void setTime(Reminder reminder) {
            ReminderTimePicker reminderTimePicker = new ReminderTimePicker(reminder);
            reminderTimePicker.show(fragmentManager, null);
        }

        void bind(final Reminder reminder) {
            txtTime.setText(ReminderUtils.getFormattedTime(reminder));
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(reminder.getTitle());
            btnDelete.setVisibility(View.VISIBLE);
            // Repeat text appears only when the reminder is enabled or has a repeat; a disabled
            // reminder without a repeat shows an empty string.
            txtRepeat.setText((reminder.isEnable() || reminder.hasRepeat()) ?
                    ReminderUtils.getRepeatsString(txtRepeat.getContext(), reminder)
                    : "");
            // Detach the listener so rebinding a recycled row does not count as a user toggle
            swEnable.setOnCheckedChangeListener(null);
            swEnable.setChecked(reminder.isEnable());
            swEnable.setOnCheckedChangeListener(this);

            // Colors follow the switch, which was just set from isEnable. When it is on, the row
            // gets the light accent background and a white time; when it is off, a dark background
            // and a gray time.
            rowItem.setBackgroundColor(itemView.getResources()
                    .getColor((swEnable.isChecked()) ? R.color.colorAccentLight : R.color.colorPrimaryDark));
            txtTime.setTextColor(itemView.getResources()
                    .getColor((swEnable.isChecked()) ? R.color.white : R.color.text_gray_light));
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The reminder is looked up by the current adapter position, not the one at bind time.
            // Snooze time is reset to 0 on every toggle, whether on or off.
            Reminder reminder = reminders.get(getAdapterPosition());
            reminder.setEnable(isChecked);
            reminder.setSnoozeTime(0L);
            // The update is subscribed with no callbacks, and the alarm call below does not wait
            // for it to complete.
            ReminderRepository.getInstance().update(reminder).subscribe();

            if (isChecked) {
                reminder.setAlarm(buttonView.getContext());
            } else {
                reminder.cancelAlarm(buttonView.getContext());
            }
        }

        @Override
        public void onClick(final View view) {
            final Reminder reminder = reminders.get(getAdapterPosition());

            switch (view.getId()) {
                case R.id.btn_delete:
                    new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.AlertDialogTheme))
                            .setTitle(view.getResources().getString(R.string.warning))
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(view.getContext().getResources().getString(R.string.confirm_delete))
                            .setNegativeButton(view.getContext().getResources().getString(android.R.string.cancel),
                    (dialog, which) -> dialog.dismiss())
                            .setPositiveButton(view.getResources().getString(android.R.string.ok), (dialog, which) -> {
                                // cancelAlarm runs only in the delete's completion callback, so it
                                // follows a finished delete. The dialog is dismissed right away
                                // either way.
                                ReminderRepository.getInstance().delete(reminder)
                                        .subscribe(() -> reminder.cancelAlarm(view.getContext()));
                                dialog.dismiss();
                            }).create().show();
                    break;
                case R.id.rowItem:
                    // Edit mode gets only the reminder's id, not the Reminder object.
                    SetAlarmActivity.startInEditMode(view.getContext(), reminder.getId());
                    break;
                case R.id.txt_repeat:
                    ReminderRepeatPicker reminderRepeatPicker = new ReminderRepeatPicker(reminder);
                    reminderRepeatPicker.show(fragmentManager, null);
                    break;
                case R.id.txt_time:
                   setTime(reminder);
                    break;
                case R.id.txt_title:
                    ReminderSoundMessage reminderSoundMessage = new ReminderSoundMessage(reminder);
                    reminderSoundMessage.show(fragmentManager, null);
                    break;
                default:
                    break;
            }
        }
    }
}
