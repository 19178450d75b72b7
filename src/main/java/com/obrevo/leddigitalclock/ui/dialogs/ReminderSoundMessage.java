/*
 * Dialog that edits the spoken message of a reminder, which is stored as the reminder's title. The
 * message starts as the title, follows the text field on every edit, can be spoken with the test
 * button, and is written to the reminder and the repository only when OK is pressed; Cancel leaves
 * the reminder unchanged.
 */
package com.obrevo.leddigitalclock.ui.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obrevo.App;
import com.obrevo.leddigitalclock.R;
import com.obrevo.leddigitalclock.module.base.BaseDialog;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;

public class ReminderSoundMessage extends BaseDialog {

    private final Reminder reminder;

    /**
     * Current text of the message field, kept in sync by the text watcher and read by the test
     * button and save.
     */
    private String soundMessage;

    public ReminderSoundMessage(Reminder reminder) {
        this.reminder = reminder;
        this.hasTitle = false;
        this.soundMessage = reminder.getTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_message_reminder, container, false);

        // initViews fills the field before initEvents attaches the watcher, so the initial setText
        // does not run the watcher and the counter stays as laid out until the first edit.
        initViews();
        initEvents();

        return rootView;
    }


    private void save() {

        // This changes the Reminder object passed in, so the caller sees the new title even before
        // the update finishes.
        reminder.setTitle(soundMessage);

        // The update subscription is registered with the dialog's disposables; the dialog is
        // dismissed at once without waiting for it.
        addDisposable(ReminderRepository.getInstance()
                .update(reminder).subscribe()
        );

        dismissAllowingStateLoss();
    }

    protected void initEvents() {
        rootView.findViewById(R.id.btn_test_voice).setOnClickListener(v -> App.getInstance().speech(soundMessage, 1));
        TextView soundMessageCounter = rootView.findViewById(R.id.soundMessageCounter);
        ((EditText) rootView.findViewById(R.id.sound_message)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 100, e.g. a 12-character message gives
                // "(12/100)".
                soundMessageCounter.setText("(" + s.length() + "/100)");
            }

            @Override
            public void afterTextChanged(Editable s) {
                soundMessage = s.toString();
            }
        });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(view -> dismissAllowingStateLoss());
        rootView.findViewById(R.id.btn_ok).setOnClickListener(view -> save());
    }

    protected void initViews() {
        ((EditText) rootView.findViewById(R.id.sound_message)).setText(soundMessage);
    }
}
