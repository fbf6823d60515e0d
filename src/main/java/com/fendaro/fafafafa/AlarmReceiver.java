/*
 * Schedules local notifications through AlarmManager, stores them in the SharedPreferences file
 * "Notification", and posts them when the alarm broadcast comes back. The public Register turns a
 * delay into a BleachNotification. The private Register turns that into a broadcast PendingIntent
 * keyed by the id and saves it. onReceive reads the same extras back to build the notification.
 * After a reboot onReceive reloads the saved slots and re-arms them without saving again, while
 * Unregister and fired one-shot alarms mark their slot -1 so the next boot skips them.
 */
package com.fendaro.fafafafa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
  /**
   * One day in milliseconds. It is both the repeat period of repeating alarms and the step used
   * to roll a past trigger time forward.
   */
  static final long RepeatInterval = AlarmManager.INTERVAL_DAY;

  /**
   * Number of notification slots kept in the preferences.
   */
  static final int NotificationCount = 10;

  /**
   * Handles two kinds of broadcast: the boot broadcast, and the alarm broadcast built by the
   * private Register, whose extras carry the text, id and repeat flag.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Log.d("Unity", "Bleach: onReceive......................" + action);

    // After a reboot the alarms are gone, so register the saved ones again
    if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED))
    {
      ArrayList<BleachNotification> list = LoadAllNotification(context);
      for (BleachNotification notification: list)
        Register(context, notification, false);

      return;
    }

    // A missing repeat extra counts as repeating, so only an alarm explicitly set one-shot clears
    // its slot; clearing it keeps a fired one-shot alarm from being re-armed at the next boot.
    boolean repeat = intent.getBooleanExtra("repeat", true);
    if (!repeat)
    {
      int id = intent.getIntExtra("id", -1);
      if(id != -1)
        DisableNotification(context, id);
    }

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    ApplicationInfo appInfo = null;
    try
    {
      appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
    }

    Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // SINGLE_TOP with CLEAR_TOP brings the running activity forward when the notification is
    // tapped instead of stacking a new copy; the intent then reaches onNewIntent.
    appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one launch
    // PendingIntent, updated in place rather than one per id.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);


    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentInfo("");
    builder.setContentText(intent.getStringExtra("content"));
    builder.setContentTitle(intent.getStringExtra("title"));
    // The small icon is the app's own icon, read from its ApplicationInfo.
    builder.setSmallIcon(appInfo.icon);
    builder.setTicker("\u93c2\u7248\u79f7\u93ad\ufffd");
    builder.setAutoCancel(true);
    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    builder.setWhen(System.currentTimeMillis());
    builder.setContentIntent(contentIntent);
    Notification notification = builder.build();

    // Posting under the alarm's id replaces any notification already shown with that id, and lets
    // Unregister remove it with manager.cancel(id).
    manager.notify(intent.getIntExtra("id", 0), notification);
    Log.d("Unity", "Bleach: notify succeed!");
  }

  /**
   * Turns a delay into an absolute wall-clock time: with timeSeconds 3600 the trigger is now plus
   * 3,600,000 ms. The constructor then aligns a repeating entry, and the alarm is registered
   * through the current activity and saved.
   */
  public static void Register(int id, String name, String title, String content, int timeSeconds, boolean repeat)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.add(Calendar.SECOND, timeSeconds);

    long triggerAtMillis = calendar.getTimeInMillis();
    BleachNotification notification = new BleachNotification(id, name, title, content, triggerAtMillis, repeat);
    Register(MainActivity.currentActivity(), notification, true);
  }

  /**
   * The Context supplies the intent and the services: the activity from the public Register, or
   * the receiver's Context after a reboot, when no activity has been created.
   */
  private static void Register(Context bleach, BleachNotification notification, final boolean save)
  {
    Intent intent = new Intent(bleach, AlarmReceiver.class);
    intent.putExtra("name", notification.Name);
    intent.putExtra("title", notification.Title);
    intent.putExtra("content", notification.Content);
    intent.putExtra("id", notification.Id);
    intent.putExtra("repeat", notification.Repeat);

    // The notification id is the request code, so each id gets its own alarm
    PendingIntent pendingIntent = PendingIntent.getBroadcast(bleach, notification.Id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    AlarmManager am = (AlarmManager)bleach.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and wakes the device; repeating alarms fire daily from
    // TriggerMillis, one-shot alarms once, and a one-shot time already in the past (as after a
    // reboot) fires at once.
    if(notification.Repeat)
      am.setRepeating(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, RepeatInterval, pendingIntent);
    else
      am.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, pendingIntent);

    // Boot re-registration passes false, since the data is already stored and SaveNotification
    // reaches preferences through the activity.
    if(save)
      SaveNotification(notification);

    Log.d("Unity", "Bleach: Start Alarm..."
            + ",id: " + notification.Id
            + "  name: " + notification.Name
            + "  title: " + notification.Title
            + "  content: " + notification.Content
            + "  triggerMillis: " + notification.TriggerMillis
            + "  currentTime:" + System.currentTimeMillis()
            + "  repeat: " + notification.Repeat
    );
  }

  /**
   * Cancels by rebuilding an intent with the same target class and request code; extras are
   * ignored when PendingIntents are matched, so an intent without extras finds the alarm set for
   * this id. It also removes a shown notification and marks the slot disabled.
   */
  public static void Unregister(int id)
  {
    MainActivity bleach = MainActivity.currentActivity();

    Intent intent = new Intent(bleach, AlarmReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(bleach, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager am = (AlarmManager)bleach.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pendingIntent);

    NotificationManager manager = (NotificationManager) bleach.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(id);

    DisableNotification(bleach, id);

    Log.d("Unity", "Bleach: Cancel, id: " + id);
  }

  /**
   * Writes -1 under the bare id key, the same value LoadAllNotification treats as absent; the
   * slot's other fields stay in the file.
   */
  private static void DisableNotification(Context context, int id)
  {
    SharedPreferences shared = context.getSharedPreferences("Notification", Context.MODE_APPEND);
    SharedPreferences.Editor editor = shared.edit();

    String key = String.valueOf(id);
    editor.putInt(key, -1);

    editor.commit();
  }

  /**
   * Stores one slot per id: the bare id key holds 1 as the enabled marker and suffixed keys hold
   * the fields, e.g. id 3 gives keys "3", "3name", "3triggerTime". Saving the same id again
   * overwrites its slot.
   */
  private static void SaveNotification(BleachNotification notification)
  {
    MainActivity bleach = MainActivity.currentActivity();
    SharedPreferences shared = bleach.getSharedPreferences("Notification", Context.MODE_APPEND);
    SharedPreferences.Editor editor = shared.edit();

    String key = String.valueOf(notification.Id);
    editor.putInt(key, 1);
    editor.putString(key + "name", notification.Name);
    editor.putString(key + "title", notification.Title);
    editor.putString(key + "content", notification.Content);
    editor.putLong(key + "triggerTime", notification.TriggerMillis);
    editor.putBoolean(key + "repeat", notification.Repeat);

    editor.commit();
  }

  /**
   * Scans only ids 0 to NotificationCount-1, so an entry saved under any other id is never
   * reloaded; missing fields fall back to empty strings, 0 and false.
   */
  private static ArrayList<BleachNotification> LoadAllNotification(Context bleach)
  {
    ArrayList<BleachNotification> array = new ArrayList<>();

    SharedPreferences shared = bleach.getSharedPreferences("Notification", Context.MODE_APPEND);

    for(int i = 0;i < NotificationCount;i++)
    {
      String key = String.valueOf(i);

      int exist = shared.getInt(key, -1);
      if (exist != -1)
      {
        BleachNotification bn = new BleachNotification(
                i,
                shared.getString(key + "name", ""),
                shared.getString(key + "title", ""),
                shared.getString(key + "content", ""),
                shared.getLong(key + "triggerTime", 0),
                shared.getBoolean(key + "repeat", false)
        );
        array.add(bn);
      }
    }
    return array;
  }

  /**
   * Holder for one scheduled notification; the constructor sets TriggerMillis so a repeating entry
   * never starts in the past.
   */
  static class BleachNotification
  {
    public BleachNotification(int id, String name, String title, String content, long triggerMillis, boolean repeat)
    {
      Id = id;
      Name = name;
      Title = title;
      Content = content;
      TriggerMillis = repeat ? GetNextRepeatTime(triggerMillis) : triggerMillis;
      Repeat = repeat;
    }

    /**
     * Steps forward a whole day at a time until the time is no longer before now, keeping the time
     * of day: a time 2.5 days ago gets three days added and lands half a day ahead. A time already
     * in the future is returned unchanged.
     */
    private long GetNextRepeatTime(long triggerMillis)
    {
      long currentTime = System.currentTimeMillis();
      while(triggerMillis < currentTime)
        triggerMillis += RepeatInterval;

      return triggerMillis;
    }

    public int Id;
    public String Name;
    public String Title;
    public String Content;
    public long TriggerMillis;
    public boolean Repeat;
  }
}
