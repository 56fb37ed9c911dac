/*
 * Robolectric tests that start MainService through a ServiceController and inspect it from
 * outside. They check the receivers registered on the application, the foreground notification's
 * remote view inflated as the shade would show it, and the colour of its button icon. They also
 * check started activities and the alarm set when the service is destroyed. Each start drains the
 * main looper, so work the service posted has run before any assertion. The routing flag lives in
 * default shared preferences and is set before a start or flipped by broadcast. tearDown clears
 * BluetoothConnectionReceiver's kept instance, so it does not carry over into the next test.
 */
package com.zalnovia.monomono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** MainService run as Android runs it: its controller notification, receivers and restart. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is left out on purpose, which is why the first test expects the service
        // to open MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // As in a new process: no settings screen shown yet.
        MainActivity.MAIN_ACTIVITY_SHOWN = false;
    }

    @After
    public void tearDown() {
        // Drops the receiver instance the class keeps between calls, so each test starts from
        // none.
        BluetoothConnectionReceiver.voidInstance();
    }

    private ServiceController<MainService> start() {
        ServiceController<MainService> controller =
                Robolectric.buildService(MainService.class, new Intent(app, MainService.class)).create().startCommand(0, 1);
        // Without this, work the service posts during start would not have run yet, and the first
        // assertions would see an incomplete state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean routingOn(Context context) {
        // Same key the service writes. An unset key reads as false, which is the routing-off
        // state.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.KeyUseMonoRouting), false);
    }

    /** The controller as the notification shade shows it. */
    private View controller(MainService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // apply inflates the RemoteViews into real views under a FrameLayout parent, so
        // findViewById and performClick work on them.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** The colour in the middle of the controller button's icon. */
    private int buttonColour(MainService service) {
        ImageButton button = controller(service).findViewById(R.id.btnStartStop);
        Bitmap icon = ((BitmapDrawable) button.getDrawable()).getBitmap();
        // The button holds only a bitmap after RemoteViews apply, so the centre pixel is what
        // tells play from stop. Another test checks that the two icons differ there.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private int iconColour(int drawableId) {
        Bitmap icon = ((BitmapDrawable) app.getDrawable(drawableId)).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private boolean registered(String action) {
        // Looks at every receiver registered on the application, so a match shows the action is
        // listened for, not which receiver listens.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) return true;
        }
        return false;
    }

    @Test
    public void startRegistersReceiversAndShowsTheControllerThatOpensTheSettings() {
        MainService service = start().get();
        for (String action : new String[] {"com.zalnovia.monomono.ACTION.USE_MONO_ROUTING",
                "com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI", BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothAdapter.ACTION_STATE_CHANGED,
                AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED, TelephonyManager.ACTION_PHONE_STATE_CHANGED}) {
            assertTrue(action, registered(action));
        }
        // A nonzero id shows startForeground was called.
        assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.layout.notificaton_layout, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        // Routing is unset, so the button offers play.
        assertEquals(iconColour(R.drawable.ic_stat_play), buttonColour(service));

        // No settings screen is shown and READ_PHONE_STATE is refused: the service opens it.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Tapping the body of the notification, not the button, also opens the settings screen.
        controller(service).findViewById(R.id.notificationLayout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controllerShowsStopWhileRoutingIsOnAndStaysHiddenWhenSwitchedOff() {
        prefs.edit().putBoolean(app.getString(R.string.KeyUseMonoRouting), true).commit();
        // commit writes synchronously, so the service reads true at start.
        assertEquals(iconColour(R.drawable.ic_stat_stop), buttonColour(start().get()));
        assertNotEquals(iconColour(R.drawable.ic_stat_stop), iconColour(R.drawable.ic_stat_play));
        // Reset between the two starts, as tearDown does between tests.
        BluetoothConnectionReceiver.voidInstance();

        prefs.edit().putBoolean(app.getString(R.string.KeyShowController), false).commit();
        // With the controller switched off, the service never calls startForeground, so there is
        // no notification to read.
        assertNull(shadowOf(start().get()).getLastForegroundNotification());
    }

    @Test
    public void controllerButtonFlipsRoutingAndRedrawsTheIcon() {
        MainService service = start().get();
        // This action toggles the stored flag from false to true and also records that the change
        // came from the service.
        app.sendBroadcast(new Intent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(routingOn(app));
        assertTrue(prefs.getBoolean(app.getString(R.string.KeyUseMonoRoutingFromService), false));
        assertEquals(iconColour(R.drawable.ic_stat_stop), buttonColour(service));

        // The settings screen stores the value itself, then asks only for a redraw.
        prefs.edit().putBoolean(app.getString(R.string.KeyUseMonoRouting), false).commit();
        // The UI action does not toggle: the stored false stays, and only the icon is redrawn to
        // play.
        app.sendBroadcast(new Intent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(routingOn(app));
        assertEquals(iconColour(R.drawable.ic_stat_play), buttonColour(service));
    }

    @Test
    public void destroyedServiceIsRestartedTwoSecondsLaterThroughMainServiceStarter() throws Exception {
        ServiceController<MainService> controller = start();
        // Clears the starts made so far, so the next started service read later can only be the
        // restart.
        shadowOf(app).clearStartedServices();
        // Read before destroy, so the 500 ms tolerance below covers the time the test takes. For
        // example, with now at 1000 the trigger must fall between 2500 and 3500.
        long now = System.currentTimeMillis();
        controller.destroy();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(now + 2000, alarm.getTriggerAtMs(), 500);
        // The alarm carries AlarmClockInfo with the same trigger time, which is how an alarm-clock
        // alarm is stored.
        assertEquals(alarm.getTriggerAtMs(), alarm.getAlarmClockInfo().getTriggerTime());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainServiceStarter.class.getName(), restart.getComponent().getClassName());
        assertEquals("com.zalnovia.monomono.ACTION.RESTART.MainService", restart.getAction());

        // Firing the PendingIntent delivers the restart broadcast to MainServiceStarter, which
        // starts the service once the looper idles.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
