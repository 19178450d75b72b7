/*
 * Turns stored alarms into trigger times and display text: the earliest upcoming alarm, its clock
 * time, a today, tomorrow or weekday label, and a list of repeat days. Fixed-date alarms use their
 * stored millisecond value, and one-shot alarms use the today or tomorrow time the alarm supplies.
 * Repeating alarms go through daysUntilNext, which walks seven repeat flags indexed Sunday = 0 to
 * Saturday = 6. findNextAlarm, getRepeatLabel and getDaysLabel catch any Throwable, log it, and
 * return a partial result, null or an empty string instead of throwing.
 */
package alarm;

import android.content.Context;

import com.obrevo.App;
import com.obrevo.leddigitalclock.R;

import model.Alarm;

import util.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmFormatter {
    /**
     * Both patterns use Locale.ENGLISH, so the AM/PM marker is English on every device; 19:05
     * prints as "07:05 PM" with this pattern and "19:05" with the next.
     */
    private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    /**
     * Returns the candidate with the smallest trigger time, or null when the list is empty or
     * every alarm is skipped. Because the comparison is strict, a tie keeps the alarm that comes
     * earlier in the list. If a trigger computation throws, the error is logged and the best alarm
     * found so far is returned.
     */
    public static Alarm findNextAlarm(List<Alarm> alarms) {
        Alarm nextAlarm = null;
        try {
            for (Alarm alarm : alarms) {
                // only enabled alarms and alarms set to a fixed date are considered
                if (!alarm.isEnabled() && !alarm.hasFixedDate()) {
                    continue;
                }
                if (nextAlarm == null) {
                    nextAlarm = alarm;
                } else {
                    long alarmTime = getNextTriggerMillis(alarm);
                    long nextAlarmTime = getNextTriggerMillis(nextAlarm);
                    if (alarmTime < nextAlarmTime) {
                        nextAlarm = alarm;
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return nextAlarm;
    }

    /**
     * Only the hour, the minute and, for the 12-hour pattern, the AM/PM marker are printed, so the
     * date inside getAlarmDate's result does not affect the output.
     */
    public static String formatTime(Alarm alarm) {
        SimpleDateFormat timeFormat;
        if (App.use24HourFormat) {
            timeFormat = timeFormat24;
        } else {
            timeFormat = timeFormat12;
        }
        return timeFormat.format(getAlarmDate(alarm));
    }

    // counts the days from today until the next selected weekday (Calendar.DAY_OF_WEEK based)
    private static int daysUntilNext(Alarm nextAlarm) {
        int days = 0;
        try {
            int date = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            if (nextAlarm.isActive() && !nextAlarm.isToday()) {
                date = date + 1;
                if (date > Calendar.SATURDAY) {
                    date = Calendar.SUNDAY;
                }
                days += 1;
            }
            // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so date - 1 is the array index,
            // and wrapping back to SUNDAY keeps that index within 0 to 6.
            while (!nextAlarm.getRepeatDays()[date - 1] && days < 8) {
                date = date + 1;
                if (date > Calendar.SATURDAY) {
                    date = Calendar.SUNDAY;
                }
                days += 1;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return days;
    }

    /**
     * A fixed-date alarm gets only_once, and a non-repeating alarm gets today or tomorrow from
     * isToday. A repeating alarm gets today, tomorrow or a weekday name, depending on the day
     * count from daysUntilNext.
     */
    public static String getRepeatLabel(Context context, Alarm alarm) {
        try {
            if (alarm.hasFixedDate()) {
                return context.getResources().getString(R.string.only_once);
            }

            if (!alarm.isRepeating()) {
                if (alarm.isToday()) {
                    return context.getResources().getString(R.string.today);
                } else {
                    return context.getResources().getString(R.string.tomorrow);
                }
            }

            int daysUntil = daysUntilNext(alarm);
            if (daysUntil == 0) {
                return context.getResources().getString(R.string.today);
            }

            if (daysUntil == 1) {
                return context.getResources().getString(R.string.tomorrow);
            }
            // Wraps only once, by subtracting 7: Friday (6) plus 3 days gives 9, then 2, which is
            // Calendar.MONDAY. A sum that is still above 7 after the subtraction matches no case
            // and ends at the empty string; that happens only on a Saturday when the count is 8.
            int nextRepeat = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + daysUntil;

            if (nextRepeat > Calendar.SATURDAY) nextRepeat = nextRepeat - Calendar.SATURDAY;
            switch (nextRepeat) {

                case Calendar.MONDAY:
                    return context.getString(R.string.mon);
                case Calendar.TUESDAY:
                    return context.getString(R.string.tue);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.wed);
                case Calendar.THURSDAY:
                    return context.getString(R.string.thu);
                case Calendar.FRIDAY:
                    return context.getString(R.string.fri);
                case Calendar.SATURDAY:
                    return context.getString(R.string.sat);
                case Calendar.SUNDAY:
                    return context.getString(R.string.sun);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return "";
    }

    /**
     * Returns the next ring time in epoch milliseconds. A repeating alarm gets today's date moved
     * forward by daysUntilNext, set to the alarm's hour and minute with seconds and milliseconds
     * zeroed. Exceptions are not caught here; findNextAlarm catches them.
     */
    public static long getNextTriggerMillis(Alarm alarm) {
        long nextTriggerMs;
        if (alarm.hasFixedDate()) {
            nextTriggerMs = alarm.getDateMillis();
        } else {
            if (!alarm.isRepeating()) {
                long alarmTimeMs;
                if (alarm.isToday()) {
                    Calendar c = alarm.getTodayTime();
                    alarmTimeMs = c.getTimeInMillis();
                } else {
                    Calendar c = alarm.getTomorrowTime();
                    alarmTimeMs = c.getTimeInMillis();
                }
                nextTriggerMs = alarmTimeMs;
            } else {
                final Calendar now = Calendar.getInstance();
                final int days = daysUntilNext(alarm);
                // Adding to DAY_OF_YEAR carries into the month and year, so on Wednesday at 22:00
                // a 07:30 alarm flagged for Friday becomes Friday 07:30:00.000, even across a
                // month or year end.
                now.add(Calendar.DAY_OF_YEAR, days);
                now.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                now.set(Calendar.MINUTE, alarm.getMinute());
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                nextTriggerMs = now.getTimeInMillis();
            }
        }
        return nextTriggerMs;
    }

    /**
     * Uses the resources with the 2 suffix when more than two days are selected, and the plain
     * ones for one or two days.
     */
    public static String getDaysLabel(Context context, Alarm alarm) {
        try {
            if (alarm.isRepeating()) {
                final boolean[] days = alarm.getRepeatDays();
                int numberOfDays = 0;
                for (boolean d : days) {
                    if (d) {
                        numberOfDays++;
                    }
                }
                final StringBuilder builder = new StringBuilder();
                // Days are appended from Monday through Saturday with Sunday last, although the
                // array puts Sunday at index 0; each entry gets a comma and two spaces in front.
                if (days[1]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.mon2));
                    } else {
                        builder.append(context.getResources().getString(R.string.mon));
                    }
                }
                if (days[2]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.tue2));
                    } else {
                        builder.append(context.getResources().getString(R.string.tue));
                    }
                }
                if (days[3]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.wed2));
                    } else {
                        builder.append(context.getResources().getString(R.string.wed));
                    }
                }
                if (days[4]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.thu2));
                    } else {
                        builder.append(context.getResources().getString(R.string.thu));
                    }
                }
                if (days[5]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.fri2));
                    } else {
                        builder.append(context.getResources().getString(R.string.fri));
                    }
                }
                if (days[6]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.sat2));
                    } else {
                        builder.append(context.getResources().getString(R.string.sat));
                    }
                }
                if (days[0]) {
                    builder.append(",  ");
                    if (numberOfDays > 2) {
                        builder.append(context.getResources().getString(R.string.sun2));
                    } else {
                        builder.append(context.getResources().getString(R.string.sun));
                    }
                }
                // replaceFirst removes only the first comma and one space, so two days A and B
                // give " A,  B" with a single leading space; when no day is selected the result is
                // empty.
                return builder.toString().replaceFirst(", ", "");
            } else {
                if (alarm.isToday()) {
                    return context.getResources().getString(R.string.today);
                } else {
                    return context.getResources().getString(R.string.tomorrow);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    /**
     * Fixed-date alarms keep their full stored instant. Other alarms take today's date with the
     * alarm's hour and minute, and their seconds stay as they were, which formatTime does not
     * print.
     */
    private static Date getAlarmDate(Alarm alarm) {
        final Date alarmDate;
        if (alarm.hasFixedDate()) {
            alarmDate = new Date(alarm.getDateMillis());
        } else {
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            alarmCalendar.set(Calendar.MINUTE, alarm.getMinute());
            alarmDate = alarmCalendar.getTime();
        }
        return alarmDate;
    }
}
