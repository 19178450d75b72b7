/*
 * SQLite-backed singleton opened on the application context, with a single table at schema version
 * 1. Reads (getById and getAll's query) run synchronously on the caller's thread; writes are
 * deferred Completables that, once subscribed, change the table and then signal a PublishSubject.
 * getAll turns each signal into a fresh full query ordered by id, so subscribers always get the
 * whole list, never a delta. toValues and query are the two halves of the row mapping and must
 * agree on the columns and the repeats encoding.
 */
package com.obrevo.leddigitalclock.module.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrevo.App;
import com.obrevo.leddigitalclock.module.data.model.Reminder;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Keeps the reminders in SQLite, the repeats as seven 0/1 characters [Sun..Sat]. A write runs when
 * its Completable is subscribed, on the subscriber's thread; then every getAll() subscriber gets the
 * new list.
 */
public class ReminderRepository extends SQLiteOpenHelper {

    private static final String DATABASE = "reminders.db";
    private static final String TABLE = "reminders";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String HOURS = "hours";
    private static final String MINS = "mins";
    private static final String REPEATS = "repeats";
    private static final String ENABLED = "enabled";
    private static final String SNOOZE_TIME = "snooze_time";

    /**
     * Built lazily from App.getInstance(), so App.onCreate must have run first.
     */
    private static ReminderRepository instance;

    /**
     * The Boolean carries no data; it only triggers a new query. A PublishSubject replays nothing,
     * so getAll adds startWithItem to give the current state at once.
     */
    private final PublishSubject<Boolean> changes = PublishSubject.create();

    private ReminderRepository(Context context) {
        // Version 1 with an empty onUpgrade: raising the version would leave the existing table
        // unchanged.
        super(context, DATABASE, null, 1);
    }

    public static synchronized ReminderRepository getInstance() {
        if (instance == null) {
            instance = new ReminderRepository(App.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted row, so an id carried by an
        // old alarm cannot match a newer reminder.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT, "
                + HOURS + " INTEGER NOT NULL, " + MINS + " INTEGER NOT NULL, " + REPEATS + " TEXT NOT NULL, "
                + ENABLED + " INTEGER NOT NULL, " + SNOOZE_TIME + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every reminder, now and again after each change.
     */
    public Observable<List<Reminder>> getAll() {
        // The query runs inside map on whichever thread emits: the subscriber's thread for the
        // first item and the writer's thread for each later one.
        return changes.startWithItem(true).map(changed -> query(null, null));
    }

    /**
     * The stored reminder, or null when there is none with this id.
     */
    public Reminder getById(int id) {
        // The id is bound as a string argument; SQLite's integer affinity on the id column still
        // matches "5" against 5.
        List<Reminder> found = query(ID + " = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Stores a new reminder and gives it its id.
     */
    public Completable insert(Reminder reminder) {
        return Completable.fromAction(() -> {
            // insertOrThrow returns the new row id as a long, cast to int here. On failure it
            // throws, which fails the Completable and skips the change signal.
            reminder.setId((int) getWritableDatabase().insertOrThrow(TABLE, null, toValues(reminder)));
            changes.onNext(true);
        });
    }

    public Completable update(Reminder reminder) {
        return Completable.fromAction(() -> {
            // An update that matches no row, such as a deleted id, changes nothing but still
            // signals a change.
            getWritableDatabase().update(TABLE, toValues(reminder), ID + " = ?", new String[]{String.valueOf(reminder.getId())});
            changes.onNext(true);
        });
    }

    public Completable delete(Reminder reminder) {
        return Completable.fromAction(() -> {
            // Rows match by id only, so the reminder's other fields do not matter here.
            getWritableDatabase().delete(TABLE, ID + " = ?", new String[]{String.valueOf(reminder.getId())});
            changes.onNext(true);
        });
    }

    private static ContentValues toValues(Reminder reminder) {
        // Example: Mon–Fri repeats {false,true,true,true,true,true,false} become "0111110".
        StringBuilder repeats = new StringBuilder();
        for (boolean day : reminder.getRepeats()) {
            repeats.append(day ? '1' : '0');
        }
        ContentValues values = new ContentValues();
        values.put(TITLE, reminder.getTitle());
        values.put(HOURS, reminder.getHours());
        values.put(MINS, reminder.getMins());
        values.put(REPEATS, repeats.toString());
        values.put(ENABLED, reminder.isEnable() ? 1 : 0);
        // Callers store 0 to clear a snooze, so 0 means no snooze.
        values.put(SNOOZE_TIME, reminder.getSnoozeTime());
        return values;
    }

    private List<Reminder> query(String selection, String[] selectionArgs) {
        List<Reminder> reminders = new ArrayList<>();
        // Null columns selects them all; rows come back ordered by id, and try-with-resources
        // closes the cursor even when a read throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, ID)) {
            while (cursor.moveToNext()) {
                String days = cursor.getString(cursor.getColumnIndexOrThrow(REPEATS));
                boolean[] repeats = new boolean[7];
                for (int i = 0; i < repeats.length; i++) {
                    // Exactly seven characters are read, as toValues writes them; every character
                    // other than '1' counts as false.
                    repeats[i] = days.charAt(i) == '1';
                }
                Reminder reminder = new Reminder(cursor.getInt(cursor.getColumnIndexOrThrow(ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(TITLE)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(HOURS)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(MINS)),
                        repeats,
                        cursor.getInt(cursor.getColumnIndexOrThrow(ENABLED)) == 1);
                // The snooze time is not a constructor argument, so it is set afterwards.
                reminder.setSnoozeTime(cursor.getLong(cursor.getColumnIndexOrThrow(SNOOZE_TIME)));
                reminders.add(reminder);
            }
        }
        return reminders;
    }
}
