/*
 * Robolectric tests that drive the reminder list (AlarmsActivity), SetAlarmActivity, the list's
 * edit dialogs and AlarmForegroundService against the real ReminderRepository, with shadows
 * standing in for AlarmManager, sensors, vibrator, media player and text-to-speech. setUp clears
 * the repository singleton, registers an accelerometer and gives the alarm ringtone a playable
 * duration, so every test starts from an empty store. Each test stores reminders through store(),
 * builds the activity, acts by clicking views, then checks the stored row, the AlarmManager's next
 * alarm clock and the shadows' records. fire() imitates AlarmManager delivering an alarm and
 * starts whatever ring service the receiver asks for.
 */
package com.obrevo.leddigitalclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obrevo.App;
import com.obrevo.leddigitalclock.module.data.model.Reminder;
import com.obrevo.leddigitalclock.module.data.repositories.ReminderRepository;
import com.obrevo.leddigitalclock.module.utils.AlarmUtils;
import com.obrevo.leddigitalclock.module.utils.ReminderUtils;
import com.obrevo.leddigitalclock.services.AlarmForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * JUnit builds a new instance for each test, so these fields read the application Robolectric
     * set up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** The repository is a singleton over the app's database, and each test has a new app. */
    static void resetRepository() throws Exception {
        // Goes by the private static field's name: if ReminderRepository renames it, every test
        // fails here with NoSuchFieldException.
        Field instance = ReminderRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // App.isFull is static as well, so it is set back to false to stop one test's value
        // leaking into the next.
        App.isFull = false;
    }

    @Before
    public void setUp() throws Exception {
        resetRepository();
        // Without this sensor, getDefaultSensor(TYPE_ACCELEROMETER) would find nothing, and the
        // shake in the ringing test could not reach the service's listener.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // ShadowMediaPlayer only plays a data source that has registered media info; this one
        // lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(App.alarmRingtone)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Null id for a new row; blockingAwait waits for the insert to finish, so the row is there
     * before any activity reads the list. The same object is returned, and tests read the row back
     * through its getId().
     */
    static Reminder store(String title, int hours, int mins, boolean[] repeats, boolean enabled) {
        Reminder reminder = new Reminder(null, title, hours, mins, repeats, enabled);
        ReminderRepository.getInstance().insert(reminder).blockingAwait();
        return reminder;
    }

    /** Repeats on the given days, [Sun..Sat] from 0; an index past Saturday wraps round to Sunday. */
    static boolean[] days(int... indexes) {
        boolean[] repeats = new boolean[7];
        for (int index : indexes) {
            // For example, days(1) marks Monday only, days(7) marks Sunday, and days() marks
            // nothing, which the tests use as a reminder that does not repeat.
            repeats[index % 7] = true;
        }
        return repeats;
    }

    private static long tomorrowAt(int hours, int mins) {
        // The expected trigger time comes from the app's own getCalendarTomorrow, so the
        // assertions do not repeat its date arithmetic.
        return new Reminder(null, "", hours, mins, days(), true).getCalendarTomorrow().getTimeInMillis();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as dialog and fragment work, before the
        // test checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's rows, laid out. */
    private static View row(AlarmsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.reminder_list);
        // RecyclerView only creates child rows once it is measured and laid out; doing it on every
        // call also picks up adapter changes made since the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static int rowCount(AlarmsActivity activity) {
        // Counts from the adapter rather than from child views, so no layout is needed.
        return ((RecyclerView) activity.findViewById(R.id.reminder_list)).getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aReminderCreatedOnTheSetAlarmScreenIsListedAndItsAlarmIsSet() {
        AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        assertEquals(0, rowCount(alarms));
        alarms.findViewById(R.id.btn_add).performClick();

        // Takes the intent that btn_add started and opens SetAlarmActivity with it, as the system
        // would.
        Intent create = shadowOf(alarms).getNextStartedActivity();
        SetAlarmActivity setAlarm = Robolectric.buildActivity(SetAlarmActivity.class, create).setup().get();
        TimePicker time = setAlarm.findViewById(R.id.alarmTimePicker);
        // 00:00 is always earlier than the current time, so the alarm has to land on tomorrow.
        time.setCurrentHour(0);
        time.setCurrentMinute(0);
        ((EditText) setAlarm.findViewById(R.id.reminder_title)).setText("Take the pills");
        ((CheckBox) setAlarm.findViewById(R.id.day_mon)).setChecked(true);
        ((CheckBox) setAlarm.findViewById(R.id.day_wed)).setChecked(true);
        ((CheckBox) setAlarm.findViewById(R.id.day_fri)).setChecked(true);
        setAlarm.findViewById(R.id.btn_save).performClick();

        // Saving finishes the screen; the list must already show the new row without being
        // rebuilt.
        assertTrue(setAlarm.isFinishing());
        View row = row(alarms, 0);
        assertEquals(1, rowCount(alarms));
        assertEquals("12:00 AM", text(row, R.id.txt_time));
        assertEquals("Take the pills", text(row, R.id.txt_title));
        assertEquals(" Mon,  Wed,  Fri", text(row, R.id.txt_repeat));
        // 00:00 has always passed today
        assertEquals(tomorrowAt(0, 0), alarmManager.getNextAlarmClock().getTriggerTime());
        // the system's alarm-clock info opens the list
        assertEquals(AlarmsActivity.class.getName(),
                shadowOf(alarmManager.getNextAlarmClock().getShowIntent()).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theSwitchCancelsTheAlarmAndSetsItAgain() {
        Reminder reminder = store("Walk", 0, 0, days(), true);
        // store() only writes the row, so the alarm is scheduled by hand to give the switch
        // something to cancel.
        reminder.setAlarm(app);
        AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        int enabledBackground = ((android.graphics.drawable.ColorDrawable) row(alarms, 0).getBackground()).getColor();

        // The first click turns the reminder off: the alarm is cancelled, the row is stored as
        // disabled and its background colour changes.
        row(alarms, 0).findViewById(R.id.sw_enable).performClick();
        assertNull(alarmManager.getNextAlarmClock());
        assertFalse(ReminderRepository.getInstance().getById(reminder.getId()).isEnable());
        int disabledBackground = ((android.graphics.drawable.ColorDrawable) row(alarms, 0).getBackground()).getColor();
        assertTrue(enabledBackground != disabledBackground);

        // The second click turns it back on and schedules it again for tomorrow at 00:00.
        row(alarms, 0).findViewById(R.id.sw_enable).performClick();
        assertEquals(tomorrowAt(0, 0), alarmManager.getNextAlarmClock().getTriggerTime());
        assertTrue(ReminderRepository.getInstance().getById(reminder.getId()).isEnable());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRowAndItsAlarm() {
        Reminder reminder = store("Walk", 0, 0, days(), true);
        reminder.setAlarm(app);
        AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();

        row(alarms, 0).findViewById(R.id.btn_delete).performClick();
        // The negative button must keep the row; idle lets any posted deletion run before the
        // count is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, rowCount(alarms));

        row(alarms, 0).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rowCount(alarms));
        assertNull(ReminderRepository.getInstance().getById(reminder.getId()));
        assertNull(alarmManager.getNextAlarmClock());
    }

    /** Opens the dialog that a tap on the row's view shows, and checks that its OK shows whole. */
    private static View openDialog(AlarmsActivity alarms, int viewId) {
        row(alarms, 0).findViewById(viewId).performClick();
        idle();
        List<?> fragments = alarms.getSupportFragmentManager().getFragments();
        // The newest fragment is last in the list, so this is the dialog just opened.
        DialogFragment dialog = (DialogFragment) fragments.get(fragments.size() - 1);
        View window = dialog.getDialog().getWindow().getDecorView();
        View ok = dialog.getView().findViewById(R.id.btn_ok);
        int[] okAt = new int[2];
        ok.getLocationInWindow(okAt);
        // Measuring with no limit gives the button's natural width; if it matches the laid-out
        // width, OK is not squeezed.
        ok.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(ok.getMeasuredWidth(), ok.getWidth());
        // The button's right edge must also fall inside the dialog window.
        assertTrue(okAt[0] + ok.getWidth() <= window.getWidth());
        return dialog.getView();
    }

    @Test
    public void eachDialogStoresItsChangeOnOkAndNothingOnCancel() {
        // 00:30 on Mondays, stored without scheduling an alarm.
        Reminder reminder = store("Walk", 0, 30, days(1), true);
        AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();

        View timeDialog = openDialog(alarms, R.id.txt_time);
        ((TimePicker) timeDialog.findViewById(R.id.alarmTimePicker)).setCurrentMinute(0);
        timeDialog.findViewById(R.id.btn_cancel).performClick();
        View repeatDialog = openDialog(alarms, R.id.txt_repeat);
        ((CheckBox) repeatDialog.findViewById(R.id.day_sun)).setChecked(true);
        repeatDialog.findViewById(R.id.btn_cancel).performClick();
        View messageDialog = openDialog(alarms, R.id.txt_title);
        ((EditText) messageDialog.findViewById(R.id.sound_message)).setText("Run");
        messageDialog.findViewById(R.id.btn_cancel).performClick();
        Reminder stored = ReminderRepository.getInstance().getById(reminder.getId());
        assertEquals(30, stored.getMins());
        assertEquals("Walk", stored.getTitle());
        assertFalse(stored.getRepeats()[0]);
        // Every dialog was cancelled and store() sets no alarm, so the row is unchanged and
        // nothing is scheduled.
        assertNull(alarmManager.getNextAlarmClock());

        timeDialog = openDialog(alarms, R.id.txt_time);
        ((TimePicker) timeDialog.findViewById(R.id.alarmTimePicker)).setCurrentMinute(0);
        // OK saves 00:00 and schedules the reminder, which lands on tomorrow because that time has
        // passed.
        timeDialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(0, ReminderRepository.getInstance().getById(reminder.getId()).getMins());
        assertEquals(tomorrowAt(0, 0), alarmManager.getNextAlarmClock().getTriggerTime());

        repeatDialog = openDialog(alarms, R.id.txt_repeat);
        ((CheckBox) repeatDialog.findViewById(R.id.day_sun)).setChecked(true);
        repeatDialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(ReminderRepository.getInstance().getById(reminder.getId()).getRepeats()[0]);
        // The row writes out full day names once Sunday is added to Monday.
        assertEquals(" Monday,  Sunday", text(row(alarms, 0), R.id.txt_repeat));

        messageDialog = openDialog(alarms, R.id.txt_title);
        ((EditText) messageDialog.findViewById(R.id.sound_message)).setText("Run");
        messageDialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Run", ReminderRepository.getInstance().getById(reminder.getId()).getTitle());
        assertEquals("Run", text(row(alarms, 0), R.id.txt_title));
    }

    @Test
    public void theTestVoiceButtonSpeaksTheTypedMessage() {
        store("Walk", 0, 0, days(), true);
        AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        View messageDialog = openDialog(alarms, R.id.txt_title);
        ((EditText) messageDialog.findViewById(R.id.sound_message)).setText("Feed the cat");
        messageDialog.findViewById(R.id.btn_test_voice).performClick();

        // ShadowTextToSpeech keeps the last engine created, which here is the one the dialog's
        // test button used.
        assertEquals("Feed the cat", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    private static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * Fires the reminder's alarm as AlarmManager does, and starts the service the receiver asks
     * to ring; null when it asks for none.
     */
    private ServiceController<AlarmForegroundService> fire(Reminder reminder) throws Exception {
        // Due now, so the receiver handles it as a reminder ringing at its own time.
        Calendar due = Calendar.getInstance();
        AlarmUtils.setAlarm(app, reminder.getId(), due);
        // Sends the scheduled PendingIntent just as AlarmManager would, then idles so the receiver
        // runs.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idle();
        Intent ring = null;
        // Drains every service the receiver started and keeps the last one carrying EXTRA_ID,
        // which is the request to ring.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.hasExtra(AlarmForegroundService.EXTRA_ID)) {
                ring = started;
            }
        }
        // Starts the service with flags 0 and start id 1; the snooze test later sends start id 2.
        return ring == null ? null : Robolectric.buildService(AlarmForegroundService.class, ring).create().startCommand(0, 1);
    }

    @Test
    public void aDueReminderRingsAndSpeaksUntilAShakeAndAOneShotReminderEndsDisabled() throws Exception {
        Reminder reminder = store("Feed the cat", 0, 0, days(), true);
        ServiceController<AlarmForegroundService> controller = fire(reminder);

        assertNotNull(controller);
        // The ringing notification has two actions, and actions[1] is the one the snooze test
        // presses.
        assertEquals(2, shadowOf(controller.get()).getLastForegroundNotification().actions.length);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The service speaks the current time first and the reminder's title 3 seconds later.
        assertEquals(DigitalClock.getCurrentFullTime(), lastSpoken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Feed the cat", lastSpoken());
        // A reminder with no repeat days is stored as disabled once it has fired.
        assertFalse(ReminderRepository.getInstance().getById(reminder.getId()).isEnable());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Four readings that swing between 20 and 0 on the x axis make the shake that stops the
        // ringing.
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{i % 2 == 0 ? 20 : 0, 0, 0}).build());
        }
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        // nothing is left to ring, so the service ends
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void snoozeStoresTheSnoozeTimeAndSchedulesIt() throws Exception {
        Reminder reminder = store("Walk", 0, 0, days(), true);
        ServiceController<AlarmForegroundService> controller = fire(reminder);
        Notification ringing = shadowOf(controller.get()).getLastForegroundNotification();
        // Taken before the snooze so the stored time can be checked against a window rather than
        // an exact value.
        long before = System.currentTimeMillis();
        // Sends the second notification action, then passes the service it started to the same
        // controller as start id 2.
        ringing.actions[1].actionIntent.send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        long snoozeTime = ReminderRepository.getInstance().getById(reminder.getId()).getSnoozeTime();
        // Snoozing adds 10 minutes (600000 ms), so the stored time must fall between before +
        // 600000 and now + 600000.
        assertTrue(snoozeTime >= before + 10 * 60000 && snoozeTime <= System.currentTimeMillis() + 10 * 60000);
        assertEquals(snoozeTime, alarmManager.getNextAlarmClock().getTriggerTime());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        // the notification now shows the snoozed reminder
        assertEquals(ReminderUtils.getFormattedTime(ReminderRepository.getInstance().getById(reminder.getId())) + ", Snoozed",
                shadowOf(controller.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRepeatingReminderRingsOnlyOnItsDaysAndIsArmedAgainForTomorrow() throws Exception {
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 matches the Sunday-from-0 indexing of
        // days().
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // For example, on Saturday (6) this gives 0, so the reminder repeats only on Sunday, which
        // is tomorrow.
        Reminder otherDay = store("Gym", 0, 0, days((today + 1) % 7), true);
        // On a day the reminder does not repeat, no ring service starts, but the alarm is still
        // set for tomorrow and the reminder stays enabled.
        assertNull(fire(otherDay));
        assertEquals(tomorrowAt(0, 0), alarmManager.getNextAlarmClock().getTriggerTime());
        assertTrue(ReminderRepository.getInstance().getById(otherDay.getId()).isEnable());

        Reminder thisDay = store("Gym", 0, 0, days(today), true);
        // On one of its days it rings and is set again for tomorrow; a repeating reminder stays
        // enabled.
        assertNotNull(fire(thisDay));
        assertEquals(tomorrowAt(0, 0), alarmManager.getNextAlarmClock().getTriggerTime());
        assertTrue(ReminderRepository.getInstance().getById(thisDay.getId()).isEnable());
    }
}
