/*
 * Derives display strings and next trigger instants for reminders from their hour, minute,
 * Sunday-first repeat mask and snooze time, relative to the device clock. getNextScheduledTime is
 * the core: a snoozed reminder uses its snooze instant, a one-off uses today or tomorrow, and a
 * repeating one adds the day offset from getNextRepeatAddDays. findNextScheduledReminder and
 * Reminder.compareTo rank reminders by that instant. Several methods catch Throwable, log it and
 * return null, an empty string or the days counted so far instead of failing.
 */
package com.obrevo.leddigitalclock.module.utils;

import android.content.Context;

import com.calbera.utils.Logger;
import com.obrevo.App;
import com.obrevo.leddigitalclock.R;
import com.obrevo.leddigitalclock.module.data.model.Reminder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReminderUtils {

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so these shared instances must
     * be used from one thread at a time.
     */
    private static final SimpleDateFormat format12 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private static final SimpleDateFormat format24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    public static Reminder findNextScheduledReminder(List<Reminder> reminders) {
        Reminder nextReminder = null;
        try {
            for (Reminder reminder : reminders) {
                // A reminder is skipped only if it is both disabled and not snoozed; a snoozed
                // reminder counts even when disabled.
                if (!reminder.isEnable() && !reminder.isSnoozed()) {
                    continue;
                }
                // The strict comparison keeps the earlier list entry on ties. An empty list yields
                // null.
                if (nextReminder == null || getNextScheduledTime(reminder) < getNextScheduledTime(nextReminder)) {
                    nextReminder = reminder;
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        return nextReminder;
    }

    public static String getFormattedTime(Reminder reminder) {
        // App.isFull picks the 24-hour form, such as 19:05, over the 12-hour form, such as 07:05
        // PM.
        return (App.isFull ? format24 : format12).format(getTime(reminder));
    }

    /**
     * Days from today to the next flagged weekday, with today counted as 0 when it is flagged and
     * the time has not yet passed.
     */
    private static int getNextRepeatAddDays(Reminder reminder) {
        int daysCount = 0;
        try {
            int calendarDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            // Today's occurrence has already passed, so the search starts from tomorrow.
            if (reminder.hasToday() && !reminder.isScheduledForToday()) {
                daysCount++;
                calendarDay++;
                if (calendarDay > Calendar.SATURDAY) {
                    calendarDay = Calendar.SUNDAY;
                }
            }

            // With today Friday (6) and only Monday set: 7, 1, 2, giving 3 days. With only today
            // set and already passed, the result is 7. The cap of 8 ends the loop on an all-false
            // mask.
            while (!reminder.getRepeats()[calendarDay - 1] && daysCount < 8) {
                calendarDay++;
                daysCount++;
                if (calendarDay > Calendar.SATURDAY) {
                    calendarDay = Calendar.SUNDAY;
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return daysCount;
    }

    public static String getNextRepeatString(Context context, Reminder reminder) {
        try {
            // A snooze takes precedence over every repeat setting.
            if (reminder.isSnoozed()) {
                return context.getResources().getString(R.string.snoozed);
            }
            if (!reminder.hasRepeat()) {
                return context.getResources().getString(reminder.isScheduledForToday() ? R.string.today : R.string.tomorrow);
            }

            int addDays = getNextRepeatAddDays(reminder);
            // Offsets of 0 and 1 are worded as today and tomorrow; larger ones as a weekday name.
            if (addDays == 0) {
                return context.getResources().getString(R.string.today);
            } else if (addDays == 1) {
                return context.getResources().getString(R.string.tomorrow);
            }

            int calendarDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Friday (6) + 3 = 9, and 9 - 7 = 2, Monday. A repeating mask gives at most 7 days, so
            // one subtraction always lands within 1 to 7.
            calendarDay += addDays;
            if (calendarDay > Calendar.SATURDAY) {
                calendarDay -= Calendar.SATURDAY;
            }

            switch (calendarDay) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.SUNDAY);
                case Calendar.MONDAY:
                    return context.getString(R.string.MONDAY);
                case Calendar.TUESDAY:
                    return context.getString(R.string.TUESDAY);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.WEDNESDAY);
                case Calendar.THURSDAY:
                    return context.getString(R.string.THURSDAY);
                case Calendar.FRIDAY:
                    return context.getString(R.string.FRIDAY);
                case Calendar.SATURDAY:
                    return context.getString(R.string.SATURDAY);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        // Reached only after an exception has been caught.
        return "";
    }

    public static long getNextScheduledTime(Reminder reminder) {
        if (reminder.isSnoozed()) {
            return reminder.getSnoozeTime();
        }

        if (!reminder.hasRepeat()) {
            // Same today-or-tomorrow choice that Reminder.setAlarm makes.
            return reminder.isScheduledForToday() ? reminder.getCalendarToday().getTimeInMillis() : reminder.getCalendarTomorrow().getTimeInMillis();
        }

        Calendar calendar = Calendar.getInstance();
        // Days are added before the time is set, so Calendar rolls the month and year over.
        calendar.add(Calendar.DAY_OF_YEAR, getNextRepeatAddDays(reminder));

        calendar.set(Calendar.HOUR_OF_DAY, reminder.getHours());
        calendar.set(Calendar.MINUTE, reminder.getMins());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Lists the days Monday first and Sunday last, using full names for one or two selected days
     * and the short repeat_ forms for three or more.
     */
    public static String getRepeatsString(Context context, Reminder reminder) {
        try {
            if (!reminder.hasRepeat()) {
                return context.getResources().getString(reminder.isScheduledForToday() ? R.string.today : R.string.tomorrow);
            }

            boolean[] days = reminder.getRepeats();
            int selectedDaysCount = 0;
            for (boolean day : days) {
                if (day) {
                    selectedDaysCount++;
                }
            }
            StringBuilder repeatsString = new StringBuilder();

            if (days[1]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_mon : R.string.MONDAY));
            }
            if (days[2]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_tue : R.string.TUESDAY));
            }
            if (days[3]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_wed : R.string.WEDNESDAY));
            }
            if (days[4]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_thu : R.string.THURSDAY));
            }
            if (days[5]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_fri : R.string.FRIDAY));
            }
            if (days[6]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_sat : R.string.SATURDAY));
            }
            if (days[0]) {
                repeatsString.append(",  ").append(context.getResources().getString(selectedDaysCount > 2 ? R.string.repeat_sun : R.string.SUNDAY));
            }
            // Each entry is prefixed with a comma and two spaces; replaceFirst removes the comma
            // and one space from the first of them only.
            return repeatsString.toString().replaceFirst(", ", "");
        } catch (Throwable e) {
            Logger.error(e);
        }
        return "";
    }

    /**
     * Snoozed reminders show the snoozed clock time; otherwise today's date with the reminder's
     * hour and minute, and only those two fields are formatted.
     */
    private static Date getTime(Reminder reminder) {
        if (reminder.isSnoozed()) {
            return new Date(reminder.getSnoozeTime());
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, reminder.getHours());
            calendar.set(Calendar.MINUTE, reminder.getMins());
            return calendar.getTime();
        }
    }
}
