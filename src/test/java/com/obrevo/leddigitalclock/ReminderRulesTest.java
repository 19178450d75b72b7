/*
 * Tests ReminderUtils' scheduling and labels, Reminder's ordering, AlarmRingtone's playback and
 * ReminderRepository's storage. Most reminders are set at 00:00, which has always passed, so their
 * next run depends only on the selected days. Day indexes run from Sunday as 0, and expected times
 * are local midnights a given number of days ahead. The repository is reset before each test
 * through ReminderTest, and the ringtone tests register media for App's saved tone and reach
 * AlarmRingtone's private static state by reflection.
 */
package com.obrevo.leddigitalclock;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.obrevo.App;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;
import com.obrevo.leddigitalclock.module.utils.AlarmRingtone;
import com.obrevo.leddigitalclock.module.utils.ReminderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.observers.TestObserver;

import static com.obrevo.leddigitalclock.ReminderTest.days;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    /**
     * In the same order as the index in today, so DAY_NAMES[today] is today's full name.
     */
    private static final String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private final Application app = RuntimeEnvironment.getApplication();
    /** Today's index in Reminder's repeats, [Sun..Sat]. */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

    @Before
    public void setUp() throws Exception {
        ReminderTest.resetRepository();
    }

    /** A reminder at 00:00, which has always passed today. */
    private static Reminder atMidnight(boolean[] repeats) {
        // The arguments are id 1, an empty title, hour 0, minute 0, the given days and enabled.
        return new Reminder(1, "", 0, 0, repeats, true);
    }

    /**
     * Local midnight the given number of days from today; adding to DAY_OF_YEAR rolls over month
     * and year ends, and 0 gives today's midnight.
     */
    private static long daysAheadAtMidnight(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void theNextTimeAndItsLabelFollowThePassedTimeTheSelectedDaysAndTheSnooze() {
        Reminder oneShot = atMidnight(days());
        // With no day selected the reminder runs once, so its passed 00:00 moves to tomorrow,
        // while 23:59 still counts as today.
        assertEquals("Tomorrow", ReminderUtils.getNextRepeatString(app, oneShot));
        assertEquals(daysAheadAtMidnight(1), ReminderUtils.getNextScheduledTime(oneShot));
        assertEquals("Today", ReminderUtils.getNextRepeatString(app, new Reminder(1, "", 23, 59, days(), true)));

        Reminder tomorrowOnly = atMidnight(days(today + 1));
        assertEquals("Tomorrow", ReminderUtils.getNextRepeatString(app, tomorrowOnly));
        assertEquals(daysAheadAtMidnight(1), ReminderUtils.getNextScheduledTime(tomorrowOnly));

        Reminder inThreeDays = atMidnight(days(today + 3));
        // The expected name wraps with % 7: on a Friday, index 5 + 3 = 8, which gives 1, Monday.
        assertEquals(DAY_NAMES[(today + 3) % 7], ReminderUtils.getNextRepeatString(app, inThreeDays));
        assertEquals(daysAheadAtMidnight(3), ReminderUtils.getNextScheduledTime(inThreeDays));

        // only today is selected and its time has passed: the same day next week
        Reminder todayOnly = atMidnight(days(today));
        assertEquals(DAY_NAMES[today], ReminderUtils.getNextRepeatString(app, todayOnly));
        // Seven days ahead rather than zero, since today's 00:00 has already passed.
        assertEquals(daysAheadAtMidnight(7), ReminderUtils.getNextScheduledTime(todayOnly));

        Reminder snoozed = atMidnight(days(today + 3));
        // Snoozed to 13:05 today, (13 * 60 + 5) * 60000 = 47,100,000 ms after midnight; the snooze
        // replaces the day rule for both the label and the next time.
        snoozed.setSnoozeTime(daysAheadAtMidnight(0) + (13 * 60 + 5) * 60000L);
        assertEquals("Snoozed", ReminderUtils.getNextRepeatString(app, snoozed));
        assertEquals(snoozed.getSnoozeTime(), ReminderUtils.getNextScheduledTime(snoozed));
        // In 12-hour form the hour is folded and an AM/PM suffix is added; in 24-hour form no
        // suffix is added, unlike getCurrentFullTime.
        assertEquals("01:05 PM", ReminderUtils.getFormattedTime(snoozed));
        App.isFull = true;
        assertEquals("13:05", ReminderUtils.getFormattedTime(snoozed));
    }

    @Test
    public void theRepeatDaysReadMondayFirstAndMoreThanTwoTakeShortNames() {
        assertEquals(" Monday,  Sunday", ReminderUtils.getRepeatsString(app, atMidnight(days(0, 1))));
        assertEquals(" Mon,  Sat,  Sun", ReminderUtils.getRepeatsString(app, atMidnight(days(0, 1, 6))));
        assertEquals("Tomorrow", ReminderUtils.getRepeatsString(app, atMidnight(days())));
    }

    @Test
    public void theNextReminderIsTheEarliestEnabledOrSnoozedOne() {
        Reminder disabled = new Reminder(1, "", 0, 0, days(), false);
        Reminder inThreeDays = atMidnight(days(today + 3));
        Reminder tomorrow = atMidnight(days());
        // The disabled reminder is passed over, and of the enabled ones tomorrow comes before
        // three days ahead.
        assertSame(tomorrow, ReminderUtils.findNextScheduledReminder(Arrays.asList(disabled, inThreeDays, tomorrow)));
        // A snooze a minute from now makes even a disabled reminder eligible, and it is then the
        // earliest.
        disabled.setSnoozeTime(System.currentTimeMillis() + 60000);
        assertSame(disabled, ReminderUtils.findNextScheduledReminder(Arrays.asList(disabled, inThreeDays, tomorrow)));
        // Null when no reminder is enabled or snoozed.
        assertNull(ReminderUtils.findNextScheduledReminder(Collections.singletonList(new Reminder(1, "", 0, 0, days(), false))));
    }

    @Test
    public void remindersSortEnabledFirstThenOneShotThenByTheirNextTime() {
        Reminder disabled = new Reminder(1, "", 0, 0, days(), false);
        Reminder inThreeDays = atMidnight(days(today + 3));
        Reminder inTwoDays = atMidnight(days(today + 2));
        Reminder oneShot = atMidnight(days());
        List<Reminder> reminders = new ArrayList<>(Arrays.asList(disabled, inThreeDays, inTwoDays, oneShot));
        // Sorted by Reminder's own compareTo: the disabled one goes last, and the enabled ones
        // come in order of their next time.
        Collections.sort(reminders);
        assertEquals(Arrays.asList(oneShot, inTwoDays, inThreeDays, disabled), reminders);
    }

    @Test
    public void slowWakeRampsTheRingtoneVolumeOverItsTime() throws Exception {
        // Registers a 60-second duration for the saved tone's URI so the shadow media player can
        // prepare it; without this the ringtone is not found, as in the test further down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(App.alarmRingtone)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AlarmRingtone.play(app, "Wake up");
        Field ringtoneField = AlarmRingtone.class.getDeclaredField("ringtone");
        Field triggerField = AlarmRingtone.class.getDeclaredField("triggerMillis");
        ringtoneField.setAccessible(true);
        triggerField.setAccessible(true);
        // Private static fields, read by reflection: the playing Ringtone and the moment the alarm
        // began, which the ramp measures from.
        Ringtone ringtone = (Ringtone) ringtoneField.get(null);

        // as if it had been ringing for a quarter, then twice, the slow-wake time
        triggerField.set(null, System.currentTimeMillis() - App.slowWakeMillis / 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.25f, ringtone.getVolume(), 0.01f);
        triggerField.set(null, System.currentTimeMillis() - App.slowWakeMillis * 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, ringtone.getVolume(), 0f);
        AlarmRingtone.stop();
    }

    @Test
    public void belowApi28SlowWakeRampsTheAlarmStreamAndStopRestoresItEvenBetweenRepeats() throws Exception {
        // a half-second tone, which has ended when the alarm is stopped
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(App.alarmRingtone)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at 6, so its restoring on stop can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        int sdk = Build.VERSION.SDK_INT;
        // Reports API 27 through reflection to take the older code path; the finally block puts
        // the real value back so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            AlarmRingtone.play(app, "Wake up");
            // Slow wake drops the stream to 0 at the start, and after 600 ms, past the end of the
            // 500 ms tone, it has risen to 1.
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
            AlarmRingtone.stop();
            // Stopping brings back the volume saved before playing, 6.
            assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void anAlarmWhoseRingtoneCannotBeFoundStillVibratesAndSpeaks() {
        // no media is known here for the saved tone, so the ringtone lookup gives null
        AlarmRingtone.play(app, "Wake up");
        shadowOf(Looper.getMainLooper()).idle();
        // Vibration still starts and the current time is spoken first; three seconds later the
        // reminder's text is spoken.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(DigitalClock.getCurrentFullTime(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Wake up", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        AlarmRingtone.stop();
    }

    @Test
    public void theRepositoryKeepsEveryFieldAndTellsItsSubscribersOfEachChange() {
        ReminderRepository repository = ReminderRepository.getInstance();
        // test() subscribes a TestObserver that records each list the repository emits.
        TestObserver<List<Reminder>> all = repository.getAll().test();
        // A null id lets the insert assign one, which getId reads once the insert is done.
        Reminder reminder = new Reminder(null, "Call mum", 7, 45, days(1, 3, 6), false);
        reminder.setSnoozeTime(1234567890123L);
        // blockingAwait waits until the write has finished, so the reads below see it.
        repository.insert(reminder).blockingAwait();

        Reminder stored = repository.getById(reminder.getId());
        assertEquals("Call mum", stored.getTitle());
        assertEquals(7, stored.getHours());
        assertEquals(45, stored.getMins());
        assertArrayEquals(days(1, 3, 6), stored.getRepeats());
        assertEquals(false, stored.isEnable());
        assertEquals(1234567890123L, stored.getSnoozeTime());

        stored.setEnable(true);
        stored.setTitle("Call dad");
        repository.update(stored).blockingAwait();
        assertEquals(true, repository.getById(reminder.getId()).isEnable());
        assertEquals("Call dad", repository.getById(reminder.getId()).getTitle());

        repository.delete(stored).blockingAwait();
        assertNull(repository.getById(reminder.getId()));
        // Four lists: an empty one on subscribing, one after the insert, one after the update and
        // an empty one after the delete; the third is not checked here.
        all.assertValueCount(4);
        assertEquals(0, all.values().get(0).size());
        assertEquals(1, all.values().get(1).size());
        assertEquals(0, all.values().get(3).size());
    }
}
