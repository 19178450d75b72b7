/*
 * Shows the reminders in a RecyclerView whose adapter shares a list owned by the activity. The
 * repository's getAll stream emits once on subscribe and again after each write; every emission
 * replaces the list contents, sorts them by Reminder's natural order and redraws. The add button
 * opens SetAlarmActivity with no id, which creates a new reminder.
 */
package com.obrevo.leddigitalclock;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrevo.leddigitalclock.module.adapters.ReminderAdapter;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;

import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Lists every reminder, in Reminder's order, and follows the repository's changes while open.
 */
public class AlarmsActivity extends AppCompatActivity {

    /**
     * The adapter keeps this same list object, so the list is cleared and refilled in place and
     * never replaced.
     */
    private final ArrayList<Reminder> reminders = new ArrayList<>();
    private Disposable subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);

        RecyclerView list = findViewById(R.id.reminder_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        ReminderAdapter adapter = new ReminderAdapter(getSupportFragmentManager(), reminders);
        list.setAdapter(adapter);

        findViewById(R.id.btn_add).setOnClickListener(v -> startActivity(new Intent(this, SetAlarmActivity.class)));

        // getAll emits as soon as it is subscribed, so the list fills during onCreate.
        subscription = ReminderRepository.getInstance().getAll().subscribe(all -> {
            reminders.clear();
            reminders.addAll(all);
            Collections.sort(reminders);
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onDestroy() {
        // Stops updates to an adapter whose views are being destroyed.
        subscription.dispose();
        super.onDestroy();
    }
}
