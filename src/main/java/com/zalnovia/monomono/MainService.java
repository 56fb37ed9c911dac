package com.zalnovia.monomono;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * A started, never bound service that owns the notification controller and the Bluetooth and audio
 * receivers. When destroyed, it schedules its own restart through an alarm.
 */
public class MainService
        extends Service
        implements RemoteViewsActionReceiver.RemoteViewsActionReceivedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences mPreferences;
    // Static, so a new instance in the same process cancels the alarm that the last one set.
    private static PendingIntent mRestartIntent;
    private BluetoothConnectionReceiver mBluetoothReceiver;
    private RemoteViewsActionReceiver mRemoteViewsReceiver;
    // Non-zero from the start: onCreate shows the controller before onStartCommand sets the id.
    private int mNotificationId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cancel pending restart alarm
        unregisterRestartAlarm();
        // Register remote views broadcast receiver
        mRemoteViewsReceiver = new RemoteViewsActionReceiver();
        // Resister this class as listener
        mRemoteViewsReceiver.setListener(this);
        // One receiver handles two actions: the notification button and the refresh request sent
        // from the settings screen.
        IntentFilter remoteIntentFilter =
                new IntentFilter("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING");
        remoteIntentFilter.addAction("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI");
        registerReceiver(mRemoteViewsReceiver, remoteIntentFilter);
        // Register Bluetooth connection broadcast receiver
        mBluetoothReceiver =
                BluetoothConnectionReceiver.getInstance(getApplicationContext(), true);
        // The shared BluetoothConnectionReceiver is registered once per action. The single
        // unregisterReceiver in onDestroy removes all five registrations.
        registerReceiver(mBluetoothReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(mBluetoothReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(mBluetoothReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mBluetoothReceiver, new IntentFilter(
                AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        registerReceiver(mBluetoothReceiver, new IntentFilter(
                TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Register shared preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        // Create notification and set alarm
        createNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mNotificationId = startId;
        // check permission for manshmellow and above
        checkPermissionsForM();
        // Restart this services if it was killed
        return START_STICKY;
    }

    /**
     * First schedules a restart about 2 s later through MainServiceStarter. Then it releases the
     * listener and the receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        // Register restart alarm
        registerRestartAlarm();
        // Unregister on preference change listener
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Unregister remote views broadcast receiver
        unregisterReceiver(mRemoteViewsReceiver);
        // Unregister Bluetooth connection broadcast receiver
        unregisterReceiver(mBluetoothReceiver);
        super.onDestroy();
    }

    // check permission
    private void checkPermissionsForM() {
        // Android API level 23(Manshmellow) or more requires constant check of permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Integer permissionResult = checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE);
            // Launches the activity only when none is shown; the activity then asks for the
            // permission in its onCreate.
            if (permissionResult == PackageManager.PERMISSION_DENIED &&
                    !MainActivity.MAIN_ACTIVITY_SHOWN) {
                // if permission hasn't granted
                // If there is no main activity
                // Start main activity to get READ_PHONE_STATE permission
                Intent intent =
                        new Intent(getApplicationContext(), MainActivity.class);
                // Starting an activity from a service context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void registerRestartAlarm() {
        Intent intent = new Intent(getApplicationContext(), MainServiceStarter.class);
        intent.setAction("com.zalnovia.monomono.ACTION.RESTART.MainService");
        // Request code 0 and the same action give an equal PendingIntent every time. A new alarm
        // therefore replaces an older one, and cancel matches it.
        mRestartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        // Example: if destroyed at 1,000,000 ms wall time, the alarm fires at 1,002,000 ms.
        // RTC_WAKEUP wakes the device if it is asleep.
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Set the alarm to start about 2 sec later
        long timeToRestart = Calendar.getInstance().getTimeInMillis() + 2000;
        // Invoke alarm
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, timeToRestart, mRestartIntent);
        } else if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // From API 19, set() may deliver late, so setExact keeps the 2 s delay.
            am.setExact(AlarmManager.RTC_WAKEUP, timeToRestart, mRestartIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo ac =
                    new AlarmManager.AlarmClockInfo(timeToRestart, mRestartIntent);
            // setAlarmClock fires at the exact time, and the same PendingIntent also serves as the
            // alarm's show intent.
            am.setAlarmClock(ac, mRestartIntent);
        }
    }

    // Unregister alarm
    private void unregisterRestartAlarm() {
        // Cancels the alarm that the last destroyed instance scheduled, while it is still held.
        if (mRestartIntent != null) {
            AlarmManager alarmManager =
                    (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mRestartIntent);
            mRestartIntent = null;
        }
    }

    /*
        Creating notification bar
    */
    private void createNotification() {
        // get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Show notification bar if setting allows
        Boolean showController =
                prefs.getBoolean(getString(R.string.KeyShowController),
                        getResources().getBoolean(R.bool.ValShowController));
        // If controller is shown
        if (showController) {
            // Create new RemoteViews
            RemoteViews notificationRemoteViews =
                    new RemoteViews(getPackageName(), R.layout.notificaton_layout);
            // Create notification builder
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_normal)
                            .setContent(notificationRemoteViews)
                            .setPriority(NotificationCompat.PRIORITY_MAX);
            // click event handler in remote views
            Intent startStopIntent = new Intent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING");
            // The button broadcast is caught by mRemoteViewsReceiver, registered in onCreate.
            PendingIntent startStopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationRemoteViews.setOnClickPendingIntent(R.id.btnStartStop, startStopPendingIntent);
            // click event handler for notification
            Intent openMainActivityIntent = new Intent(this, MainActivity.class);
            // Tapping the rest of the notification opens the settings screen.
            PendingIntent openActivityPendingIntent = PendingIntent.getActivity(this, 0, openMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationRemoteViews.setOnClickPendingIntent(R.id.notificationLayout, openActivityPendingIntent);
            // If monaural routing was started
            Boolean useMonoRouting =
                    prefs.getBoolean(getString(R.string.KeyUseMonoRouting),
                            getResources().getBoolean(R.bool.ValUseMonoRouting));
            // Set button icon
            int drawableId;
            // The button shows the action it will take: stop while routing is on, play while it is
            // off.
            if (useMonoRouting) {
                drawableId = R.drawable.ic_stat_stop;
            } else {
                drawableId = R.drawable.ic_stat_play;
            }
            Drawable dr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dr = getApplicationContext().getDrawable(drawableId);
            } else {
                dr = getApplicationContext().getResources().getDrawable(drawableId);
            }
            Bitmap bitmap = null;
            if (dr != null) {
                // The icons must be bitmap drawables, because this cast fails for any other
                // drawable type.
                bitmap = ((BitmapDrawable) dr).getBitmap();
            }
            if (bitmap != null) {
                notificationRemoteViews.setImageViewBitmap(R.id.btnStartStop, bitmap);
            } else {
                notificationRemoteViews.setImageViewBitmap(R.id.btnStartStop, null);
            }
            // Show a notification
            final Notification notification = builder.build();
            // Calling again with the same id replaces the shown notification, which is how the
            // icon gets refreshed.
            startForeground(mNotificationId, notification);
        }
    }

    private void closeNotificationAndChangePref() {
        // Set shared preference to hide controller
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getString(R.string.KeyShowController), false);
        prefsEditor.apply();
        // close notification
        closeNotification();
    }

    private void closeNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /* RemoteViewsActionReceivedListener */
    @Override
    public void onRemoteViewsActionReceived(Intent intent) {
        // get action name
        String action = intent.getAction();
        // get preferences
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // check destination that broadcasts this intent
        if (action.equals("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING")) {
            // get previous value
            Boolean useMonoRouting =
                    prefs.getBoolean(getString(R.string.KeyUseMonoRouting),
                            getResources().getBoolean(R.bool.ValUseMonoRouting));
            // Set value and save settings
            SharedPreferences.Editor editor = prefs.edit();
            // Both keys get the same toggled value in one apply. KeyUseMonoRouting makes this
            // service's listener start or stop routing, and KeyUseMonoRoutingFromService lets the
            // settings screen mirror the change.
            editor.putBoolean(getString(R.string.KeyUseMonoRouting), !useMonoRouting);
            // For start or stop mono routing from service
            editor.putBoolean(getString(R.string.KeyUseMonoRoutingFromService), !useMonoRouting);
            // apply updates memory at once, so createNotification below already reads the new
            // value for its icon.
            editor.apply();
            // Update notification
            createNotification();
        } else if(action.equals("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI")) {
            // Update notification
            createNotification();
        }
    }

    /*
           SharedPreferences.OnSharedPreferenceChangeListener
       */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Check and start or stop mono routing if needed
        BluetoothConnectionReceiver btReceiver =
                BluetoothConnectionReceiver.getInstance(getApplicationContext(), true);
        // Routing and controller visibility follow the stored values, whichever screen or button
        // wrote them.
        if (key.equals(getString(R.string.KeyUseMonoRouting))) {
            Boolean monoRoutingStarted =
                    prefs.getBoolean(getString(R.string.KeyUseMonoRouting),
                            getResources().getBoolean(R.bool.ValUseMonoRouting));
            if (monoRoutingStarted) {
                btReceiver.startMonoRoutingIfNeeded();
            } else {
                btReceiver.stopMonoRouting();
            }
        } else if (key.equals(getString(R.string.KeyShowController))) {
            // get value
            Boolean showController =
                    prefs.getBoolean(getString(R.string.KeyShowController),
                            getResources().getBoolean(R.bool.ValShowController));
            // createNotification re-reads the value and does nothing when it is false.
            if (showController) {
                createNotification();
            } else {
                closeNotification();
            }
        }
    }


}
