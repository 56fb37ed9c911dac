/*
 * Runs the app's launch path under Robolectric with native graphics. It grants the Bluetooth and
 * audio permissions, launches the main activity from a launcher intent, and checks the action bar,
 * the phone-state permission request and where the settings fragment sits. It then takes the
 * service-start intent the activity queued and builds the service from it to inspect its
 * foreground notification. The settings items and notification details are printed, and the window
 * is rendered to a PNG.
 */
package com.zalnovia.monomono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches MainActivity as Android would, builds MainService from the start request
 * that the activity sent, prints the settings items and the controller notification, and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, including one that fails.
        BluetoothConnectionReceiver.voidInstance();
    }

    @Test
    public void launchShowsSettingsUnderActionBarStartsServiceAndAsksForPhoneState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Running the messages queued during setup first lets the assertions below see any posted
        // work.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportActionBar().isShowing());
        // Only the first entry of the most recent request is checked; READ_PHONE_STATE was left
        // out of the grants above.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        PreferenceFragment fragment =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("Settings screen under the action bar \"" + activity.getSupportActionBar().getTitle() + "\":");
        printItems(fragment.getPreferenceScreen(), "  ");
        int[] at = new int[2];
        fragment.getView().getLocationInWindow(at);
        // at[1] is the view's top in window coordinates; with a 56-pixel bar, a top of 56 or more
        // passes.
        assertTrue(at[1] >= activity.getSupportActionBar().getHeight());

        // This takes the earliest queued start intent, or null if none was queued, which makes the
        // next line throw.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1 deliver the captured intent to onStartCommand.
        MainService service = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        RemoteViews controller = notification.contentView;
        assertEquals(R.layout.notificaton_layout, controller.getLayoutId());
        System.out.println("Controller notification: id " + shadowOf(service).getLastForegroundNotificationId()
                + ", layout " + app.getResources().getResourceEntryName(controller.getLayoutId())
                + ", small icon " + app.getResources().getResourceEntryName(notification.icon));

        View decor = activity.getWindow().getDecorView();
        // Ends drawable state animations so the snapshot shows final states.
        decor.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Walks the tree depth-first: groups print their title and recurse two spaces deeper, and
     * leaves show a checkbox mark and "(disabled)" where these apply.
     */
    private static void printItems(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference item = group.getPreference(i);
            if (item instanceof PreferenceGroup) {
                System.out.println(indent + item.getTitle());
                printItems((PreferenceGroup) item, indent + "  ");
            } else {
                String box = item instanceof CheckBoxPreference
                        ? (((CheckBoxPreference) item).isChecked() ? "[x] " : "[ ] ") : "";
                System.out.println(indent + box + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
    }
}
