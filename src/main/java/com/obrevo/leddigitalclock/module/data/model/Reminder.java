/*
 * Holds one reminder: a time of day, an enabled flag, a seven-slot weekday repeat mask indexed
 * Sunday first, and a snooze instant in epoch milliseconds. It builds today's and tomorrow's
 * trigger instants from the hour and minute, and hands them to AlarmUtils keyed by the id for
 * scheduling or cancelling. Sorting puts enabled reminders first, then one-off before repeating
 * ones, then the earlier next trigger time as computed by ReminderUtils.
 */
package com.obrevo.leddigitalclock.module.data.model;

import android.content.Context;

import com.calbera.utils.Logger;
import com.obrevo.leddigitalclock.module.utils.AlarmUtils;
import com.obrevo.leddigitalclock.module.utils.ReminderUtils;

import java.util.Calendar;
import java.util.Locale;

public class Reminder implements Comparable<Reminder> {

    /**
     * Used as the PendingIntent request code in AlarmUtils; setAlarm and cancelAlarm unbox it to
     * int, so it must be non-null by then.
     */
    private Integer id;
    private String title;
    private int hours;
    private int mins;
    /**
     * Must hold at least seven entries, because hasRepeat and hasToday index slots 0 to 6
     * directly.
     */
    private boolean[] repeats;
    private boolean isEnable;
    /**
     * Epoch milliseconds of the snoozed trigger; zero, as set by the constructor, means not
     * snoozed.
     */
    private long snoozeTime;

    /**
     * [Sun, Mon, Tue, Wed, Thu, Fri, Sat]
     */
    public Reminder(Integer id, String title, int hours, int mins, boolean[] repeats, boolean isEnable) {
        this.id = id;
        this.title = title;
        this.hours = hours;
        this.mins = mins;
        this.repeats = repeats;
        this.isEnable = isEnable;
        this.snoozeTime = 0;
    }

    public void cancelAlarm(Context context) {
        AlarmUtils.cancel(context, id);
    }

    @Override
    public int compareTo(Reminder reminder) {
        // Any exception raised while comparing is logged, and the pair is then treated as equal.
        try {
            if (!isEnable() && reminder.isEnable) {
                return 1;
            }
            if (isEnable() && !reminder.isEnable) {
                return -1;
            }

            // Within the same enabled state, one-off reminders sort before repeating ones.
            if (!hasRepeat() && reminder.hasRepeat()) {
                return -1;
            }
            if (hasRepeat() && !reminder.hasRepeat()) {
                return 1;
            }

            // Remaining ties are broken by the next trigger instant, earliest first.
            return Long.compare(ReminderUtils.getNextScheduledTime(this), ReminderUtils.getNextScheduledTime(reminder));
        } catch (Throwable e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * Today's date at hours:mins with zero seconds; the result may already be in the past.
     */
    public Calendar getCalendarToday() {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, mins);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public Calendar getCalendarTomorrow() {
        Calendar calendar = Calendar.getInstance();

        // The day is added before the time fields are set, so Calendar rolls the month and year
        // over correctly.
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, mins);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public int getHours() {
        return hours;
    }

    public Integer getId() {
        return id;
    }

    public int getMins() {
        return mins;
    }

    /**
     * [Sun, Mon, Tue, Wed, Thu, Fri, Sat]
     */
    public boolean[] getRepeats() {
        return repeats;
    }

    public long getSnoozeTime() {
        return snoozeTime;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasRepeat() {
        return repeats[0] || repeats[1] || repeats[2] || repeats[3] || repeats[4] || repeats[5] || repeats[6];
    }

    public boolean hasToday() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives the
        // Sunday-first index; Wednesday gives 4 - 1 = 3.
        int dayIndex = Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_WEEK) - 1;
        return repeats[dayIndex];
    }

    public boolean isEnable() {
        return isEnable;
    }

    /**
     * True only while now is strictly before hours:mins. With the alarm at 7:30, 7:15 returns true
     * and 7:30 itself returns false.
     */
    public boolean isScheduledForToday() {
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) > hours) {
            return false;
        }
        if (calendar.get(Calendar.HOUR_OF_DAY) < hours) {
            return true;
        }
        return calendar.get(Calendar.MINUTE) < mins;
    }

    public boolean isSnoozed() {
        return snoozeTime > 0;
    }

    /**
     * A disabled reminder schedules nothing here. Repeat days are ignored: the next occurrence of
     * the time, today or tomorrow, is used.
     */
    public void setAlarm(Context context) {
        if (!isEnable()) {
            return;
        }

        if (isScheduledForToday()) {
            setAlarmToday(context);
        } else {
            setAlarmTomorrow(context);
        }
    }

    public void setAlarmToday(Context context) {
        AlarmUtils.setAlarm(context, id, getCalendarToday());
    }

    public void setAlarmTomorrow(Context context) {
        AlarmUtils.setAlarm(context, id, getCalendarTomorrow());
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMins(int mins) {
        this.mins = mins;
    }

    /**
     * [Sun, Mon, Tue, Wed, Thu, Fri, Sat]
     */
    public void setRepeats(boolean[] repeats) {
        this.repeats = repeats;
    }

    public void setSnoozeTime(long snoozeTime) {
        this.snoozeTime = snoozeTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
