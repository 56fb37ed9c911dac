/*
 * Launches MainActivity with Robolectric and finds its PreferenceFragment in the content view.
 * Tests drive the screen by clicking rows of the fragment's ListView, then check preferences,
 * broadcasts, dialogs, permission requests and the MainService the activity started. Bonded
 * devices are faked on the shadow adapter: Car kit is stored ticked in BluetoothList and Headset
 * is not. launch builds the service from the intent the activity started, so screen and service
 * run together, and tearDown resets the receiver instance they use. Permission answers go back
 * through the activity-result path the platform uses for requestPermissions.
 */
package com.zalnovia.monomono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The settings screen, run from MainActivity as the app launches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * What the shadow adapter reports as bonded. Its size also gives each new device the last
     * digit of its address.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private BluetoothDevice headset;
    private MainActivity activity;
    private PreferenceFragment fragment;
    private MainService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Normal permissions, granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        adapter = BluetoothAdapter.getDefaultAdapter();
        headset = pair("Headset");
        pair("Car kit");
        app.getSharedPreferences("BluetoothList", 0).edit().putBoolean("Car kit", true).commit();
    }

    @After
    public void tearDown() {
        BluetoothConnectionReceiver.voidInstance();
    }

    private BluetoothDevice pair(String name) {
        // Headset gets address ending 0, Car kit 1, and Speaker 2.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + bonded.size());
        shadowOf(device).setName(name);
        bonded.add(device);
        // A copy is handed over, so later additions to this set do not change what the adapter
        // returns until this is called again.
        shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
        return device;
    }

    private void launch() {
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        // MainActivity starts MainService when it launches. This reads that intent, so nothing
        // earlier may consume it.
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).get();
        idle();
    }

    private void show(MainActivity shown) {
        activity = shown;
        // The fragment is placed in android.R.id.content, so it is looked up by that id.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference item(String key) {
        return fragment.findPreference(key);
    }

    private CheckBoxPreference routing() {
        return (CheckBoxPreference) item(app.getString(R.string.KeyUseMonoRouting));
    }

    private PreferenceGroup devices() {
        return (PreferenceGroup) item("KeyBTDeviceList");
    }

    /** Taps an item of the list as a user would. */
    private void click(Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Only rows the list adapter holds count. A preference removed from the screen or never
        // added ends in the AssertionError below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // Clicks with no row view; position and id are both i.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + preference.getTitle());
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static String title(Dialog dialog) {
        // The title view of AppCompat's AlertDialog, found by the appcompat id.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void sendAdapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void routingCheckboxListsPairedDevicesAndTellsTheServiceThenClears() {
        shadowOf(adapter).setEnabled(true);
        launch();
        // Refresh stays disabled while routing is unchecked.
        assertFalse(item("KeyRefreshBTDeviceList").isEnabled());

        click(routing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.KeyUseMonoRouting), false));
        // Both paired devices are listed, and only Car kit is checked, from its stored flag.
        assertEquals(2, devices().getPreferenceCount());
        for (int i = 0; i < 2; i++) {
            CheckBoxPreference device = (CheckBoxPreference) devices().getPreference(i);
            assertEquals(device.getTitle().equals("Car kit"), device.isChecked());
        }
        assertTrue(item("KeyRefreshBTDeviceList").isEnabled());
        // The UI broadcast is not sent at once; it has gone out within 100 ms.
        assertFalse(sent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI"));

        click(routing());
        assertFalse(routing().isChecked());
        // Unchecking empties the list and disables refresh again.
        assertEquals(0, devices().getPreferenceCount());
        assertFalse(item("KeyRefreshBTDeviceList").isEnabled());
    }

    @Test
    public void refreshShowsDevicesPairedSinceAndAnEmptyBondedSetShowsNone() {
        shadowOf(adapter).setEnabled(true);
        launch();
        click(routing());
        // Paired after the list was built, so it shows only after refresh, making three rows.
        pair("Speaker");
        click(item("KeyRefreshBTDeviceList"));
        assertEquals(3, devices().getPreferenceCount());

        bonded.clear();
        // An empty bonded set leaves the list empty, with no rows kept from before.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        click(item("KeyRefreshBTDeviceList"));
        assertEquals(0, devices().getPreferenceCount());
    }

    @Test
    public void tickingADeviceStoresItsFlagAndStartsRoutingAtOnce() {
        shadowOf(adapter).setEnabled(true);
        launch();
        click(routing());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Headset is unticked, so its connection starts nothing even after two seconds.
        assertFalse(audio.isBluetoothScoOn());

        for (int i = 0; i < devices().getPreferenceCount(); i++) {
            // Ticking stores the flag under the device name and starts routing at once, with no
            // wait.
            if (devices().getPreference(i).getTitle().equals("Headset")) click(devices().getPreference(i));
        }
        assertTrue(app.getSharedPreferences("BluetoothList", 0).getBoolean("Headset", false));
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void bluetoothOffAlertTurnsItOnAndStateBroadcastsLoadOrClearTheList() {
        launch();
        click(routing());
        // The adapter was never enabled, so checking routing opens this alert instead of listing
        // devices.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.bluetooth_not_enabled), title(alert));
        ((AlertDialog) alert).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // OK turns the adapter on and shows a spinner. The list stays empty until a state
        // broadcast arrives.
        idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertTrue(adapter.isEnabled());
        assertEquals(0, devices().getPreferenceCount());

        // STATE_ON closes the spinner and loads the list; STATE_OFF empties it.
        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertFalse(spinner.isShowing());
        assertEquals(2, devices().getPreferenceCount());
        sendAdapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(0, devices().getPreferenceCount());
    }

    @Test
    public void bluetoothOffAlertCancelLeavesItOffAndNoAdapterAlertsNotSupported() {
        launch();
        click(routing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the adapter off and the list empty.
        idle();
        assertFalse(adapter.isEnabled());
        assertEquals(0, devices().getPreferenceCount());
        // Finished so the next launch builds a fresh screen and service.
        activity.finish();

        // With no adapter at all, the same click shows a different alert title and lists nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        click(routing());
        assertEquals(app.getString(R.string.bluetooth_not_supported), title(ShadowDialog.getLatestDialog()));
        assertEquals(0, devices().getPreferenceCount());
    }

    @Test
    public void bluetoothTurnedOnWhileTheAlertIsOpenLeavesNoSpinnerOnOk() {
        launch();
        click(routing());
        Dialog alert = ShadowDialog.getLatestDialog();
        // Bluetooth comes on while the alert is open, and the broadcast loads the list.
        shadowOf(adapter).setEnabled(true);
        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertEquals(2, devices().getPreferenceCount());
        ((AlertDialog) alert).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // OK on the stale alert adds no spinner, since the adapter is already on.
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Hands the user's answer to the pending permission request back, as the system does. */
    private void answer(ShadowActivity.PermissionsRequest request, boolean grant) {
        // The grant is set before the result arrives, so a permission check made in the callback
        // agrees with the answer.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The extras the platform packs for a permission result: 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1});
        // Uses the same who-string Activity uses, so the result is routed to
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, result);
    }

    /** Whether the system would still show its prompt for READ_PHONE_STATE. */
    private void systemPrompts(boolean prompts) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, prompts);
    }

    @Test
    public void permissionAskedAgainWhenRefusedAndItemLeavesWhenGranted() {
        launch();
        // The item is enabled while the permission is missing, and launch has already asked for
        // it.
        assertTrue(item("KeyGetPhoneStatePermission").isEnabled());
        ShadowActivity.PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();
        // After a refusal the system still shows its prompt ("don't ask again" not chosen).
        systemPrompts(true);
        answer(atLaunch, false);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A refusal while the system can still prompt leads to a fresh request.
        assertNotSame(atLaunch, again);
        assertEquals(Manifest.permission.READ_PHONE_STATE, again.requestedPermissions[0]);
        assertNotNull(item("KeyGetPhoneStatePermission"));

        answer(again, true);
        // Once granted, the item is removed from the screen.
        assertNull(item("KeyGetPhoneStatePermission"));
    }

    @Test
    public void permissionNotAskedAgainWhenTheSystemRefusesWithoutAPrompt() {
        // Builds only the activity; no service is started here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        systemPrompts(true);
        answer(shadowOf(activity).getLastRequestedPermission(), false);
        // Turned while the second prompt is open: the new screen's request is answered empty at once.
        show(controller.recreate().get());
        ShadowActivity.PermissionsRequest pending = shadowOf(activity).getLastRequestedPermission();
        // "Don't ask again" chosen: the system refuses without a prompt.
        systemPrompts(false);
        answer(pending, false);
        // No new request after the silent refusal: the pending one is still the last.
        assertSame(pending, shadowOf(activity).getLastRequestedPermission());
        // The item stays enabled, so the user can ask again by hand.
        assertTrue(item("KeyGetPhoneStatePermission").isEnabled());
    }

    @Test
    public void permissionItemIsDisabledWhileGrantedAndRequestsOnClickWhenRevoked() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        show(controller.get());
        // While granted, the item stays but is disabled, and nothing is requested at start.
        assertFalse(item("KeyGetPhoneStatePermission").isEnabled());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // After pause and resume the item reflects the revoke, and clicking it asks for the
        // permission.
        controller.pause().resume();
        click(item("KeyGetPhoneStatePermission"));
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void rateOpensTheStorePage() {
        launch();
        click(item("KeyRateMonoMono"));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store page URI carries the app's package name as its id.
        assertEquals(Uri.parse("market://details?id=com.zalnovia.monomono"), rate.getData());
        // No app-store client on the device: the tap does nothing, and the screen stays.
        shadowOf(app).checkActivities(true);
        // With no activity to resolve the intent, the tap must neither throw nor finish the
        // screen.
        click(item("KeyRateMonoMono"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showControllerCheckboxRemovesAndShowsTheNotification() {
        launch();
        click(item(app.getString(R.string.KeyShowController)));
        // Unchecking leaves foreground and removes the notification; checking again attaches a new
        // one.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        click(item(app.getString(R.string.KeyShowController)));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void controllerButtonTicksAndUnticksTheOpenScreen() {
        shadowOf(adapter).setEnabled(true);
        launch();
        // The same action the notification button sends. The open screen ticks or unticks its
        // checkbox and loads or clears the list to follow.
        app.sendBroadcast(new Intent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING"));
        idle();
        assertTrue(routing().isChecked());
        assertEquals(2, devices().getPreferenceCount());
        app.sendBroadcast(new Intent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING"));
        idle();
        assertFalse(routing().isChecked());
        assertEquals(0, devices().getPreferenceCount());
    }
}
