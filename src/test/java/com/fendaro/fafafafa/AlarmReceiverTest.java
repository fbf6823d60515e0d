/*
 * Checks the notification scheduling on MainActivity under Robolectric: RegisterNotify sets an
 * AlarmManager alarm and records the slot in the "Notification" preferences, the fired alarm posts
 * a notification, UnRegisterNotify undoes all three, and a boot broadcast rebuilds alarms from the
 * saved slots. Alarms are found through their PendingIntent's "id" extra, and firing one means
 * sending that intent and draining the main looper so the receiver runs. Each test starts its own
 * activity, and the boot test also clears the static current activity first.
 */
package com.fendaro.fafafafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the interval expected on repeating alarms and
     * the step used to roll a stale repeating time forward.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Each slot id keys its state under its own number as text: 1 is live and -1 is retired, with
     * the other fields stored under the same id followed by name, title, content, triggerTime or
     * repeat.
     */
    private SharedPreferences slots() {
        return app.getSharedPreferences("Notification", Context.MODE_PRIVATE);
    }

    /** The alarms that can still deliver, by the id their intent carries. */
    private Map<Integer, ScheduledAlarm> liveAlarms() {
        Map<Integer, ScheduledAlarm> live = new HashMap<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (!shadowOf(alarm.operation).isCanceled())
                live.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1), alarm);
        return live;
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Sending only queues the broadcast; idling the main looper is what runs the receiver
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app reads the real clock, so a time is checked against the span of the call. */
    private static void assertWithin(long from, long to, long actual) {
        assertTrue(actual + " not in " + from + ".." + to, from <= actual && actual <= to);
    }

    @Test
    public void registerNotifySetsAlarmAndSavesSlot() {
        MainActivity activity = start();
        long before = System.currentTimeMillis();
        // Delays are in seconds, so 60 is expected to become a trigger 60000 ms after the call and
        // 30 to become one 30000 ms after.
        activity.RegisterNotify(3, "gift", "Gift", "Your gift is ready", 60, false);
        activity.RegisterNotify(4, "daily", "Daily", "Come back", 30, true);
        long after = System.currentTimeMillis();

        ScheduledAlarm once = liveAlarms().get(3);
        assertEquals(AlarmManager.RTC_WAKEUP, once.type);
        assertWithin(before + 60000, after + 60000, once.triggerAtTime);
        // A one-shot alarm carries interval 0, while a repeating one carries DAY.
        assertEquals(0, once.interval);
        ScheduledAlarm daily = liveAlarms().get(4);
        assertEquals(AlarmManager.RTC_WAKEUP, daily.type);
        assertWithin(before + 30000, after + 30000, daily.triggerAtTime);
        assertEquals(DAY, daily.interval);

        SharedPreferences slots = slots();
        assertEquals(1, slots.getInt("3", 0));
        assertEquals("gift", slots.getString("3name", null));
        assertEquals("Gift", slots.getString("3title", null));
        assertEquals("Your gift is ready", slots.getString("3content", null));
        // The saved time must match the alarm exactly, because the boot restore later rebuilds the
        // alarm from this value.
        assertEquals(once.triggerAtTime, slots.getLong("3triggerTime", 0));
        assertFalse(slots.getBoolean("3repeat", true));
        assertTrue(slots.getBoolean("4repeat", false));
    }

    @Test
    public void firedAlarmShowsNotificationAndRetiresOneShot() throws Exception {
        MainActivity activity = start();
        activity.RegisterNotify(3, "gift", "Gift", "Your gift is ready", 60, false);
        activity.RegisterNotify(4, "daily", "Daily", "Come back", 30, true);
        fire(liveAlarms().get(3));
        fire(liveAlarms().get(4));

        // The notification is posted under the slot id, so id 3 is looked up here and id 4 below.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gift is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4));

        // After firing, the one-shot slot is retired to -1 while the repeating slot stays live at
        // 1.
        assertEquals(-1, slots().getInt("3", 0));
        assertEquals(1, slots().getInt("4", 0));
    }

    @Test
    public void unRegisterNotifyCancelsAlarmAndNotification() throws Exception {
        MainActivity activity = start();
        activity.RegisterNotify(5, "daily", "Daily", "Come back", 30, true);
        // The alarm is fired first so that a shown notification exists for UnRegisterNotify to
        // remove.
        fire(liveAlarms().get(5));

        activity.UnRegisterNotify(5);
        assertFalse(liveAlarms().containsKey(5));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5));
        assertEquals(-1, slots().getInt("5", 0));
    }

    @Test
    public void bootCompletedRestoresLiveSlotsWithoutActivity() throws Exception {
        // The static field is nulled through reflection, so the boot receiver is shown to work
        // when no activity has been created.
        Field current = MainActivity.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        current.set(null, null);

        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = slots().edit();
        // Live one-shot slot due in an hour: it should return at the very same time.
        editor.putInt("0", 1).putString("0title", "Once").putLong("0triggerTime", now + 3600000).putBoolean("0repeat", false);
        // Live repeating slot whose time passed 2.5 days ago: adding whole days gives now − 2.5
        // DAY + 3 DAY = now + 0.5 DAY.
        editor.putInt("1", 1).putString("1title", "Daily").putLong("1triggerTime", now - 2 * DAY - DAY / 2).putBoolean("1repeat", true);
        // Retired slot: it has a future time, but it must not be restored.
        editor.putInt("2", -1).putLong("2triggerTime", now + 60000);
        // Slot "10" is live and due in a minute, yet the count check below expects it not to come
        // back.
        editor.putInt("10", 1).putLong("10triggerTime", now + 60000);
        editor.commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Map<Integer, ScheduledAlarm> live = liveAlarms();
        // Only slots 0 and 1 should be restored.
        assertEquals(2, live.size());
        assertEquals(now + 3600000, live.get(0).triggerAtTime);
        // An exact match holds because the roll adds whole days to the stored time, so the result
        // does not depend on when the receiver reads the clock.
        assertEquals(now + DAY / 2, live.get(1).triggerAtTime);
        assertEquals(DAY, live.get(1).interval);
        assertEquals("Daily", shadowOf(live.get(1).operation).getSavedIntent().getStringExtra("title"));
    }
}
