/*
 * Drives BluetoothConnectionReceiver with the broadcasts MainService registers it for, then reads
 * the outcome from AudioManager. Routing means SCO on in MODE_IN_COMMUNICATION, and stopped means
 * SCO off in MODE_NORMAL. Delays are measured by advancing the paused main looper's clock, so a
 * one-second delay is probed at 999 ms and then at 1000 ms. setUp grants READ_PHONE_STATE, ticks
 * the device named Headset and switches routing on; tests change these before or after
 * startService.
 */
package com.zalnovia.monomono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

/** Routing through BluetoothConnectionReceiver as MainService registers it. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private Application app;
    private AudioManager audio;
    private BluetoothDevice headset;
    private BluetoothDevice speaker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        headset = device("00:11:22:33:44:01", "Headset");
        speaker = device("00:11:22:33:44:02", "Speaker");
        // The ticked list is keyed by device name, not address. Speaker has no entry, so it counts
        // as unticked.
        app.getSharedPreferences("BluetoothList", 0).edit().putBoolean("Headset", true).commit();
        setRouting(true);
    }

    @After
    public void tearDown() {
        BluetoothConnectionReceiver.voidInstance();
    }

    private static BluetoothDevice device(String address, String name) {
        // Distinct addresses keep the two devices from being equal.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void setRouting(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.KeyUseMonoRouting), on).commit();
    }

    private void startService() {
        Robolectric.buildService(MainService.class, new Intent(app, MainService.class)).create().startCommand(0, 1);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acl(String action, BluetoothDevice device) {
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void call(int state, String extraState) {
        // Sets the call state TelephonyManager reports and sends the matching broadcast, so both
        // sources agree.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extraState));
    }

    private static void wait(int millis) {
        // Runs every task due within the given time, moving the looper clock forward by exactly
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean routing() {
        // Both conditions must hold; SCO on in any other mode does not count.
        return audio.isBluetoothScoOn() && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    private boolean stopped() {
        return !audio.isBluetoothScoOn() && audio.getMode() == AudioManager.MODE_NORMAL;
    }

    @Test
    public void tickedDeviceStartsRoutingOneSecondAfterConnectingAndStopsItWhenItGoes() {
        startService();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        // Nothing at 999 ms and routing at 1000 ms pins the start delay at one second.
        wait(999);
        assertFalse(audio.isBluetoothScoOn());
        wait(1);
        assertTrue(routing());

        // No wait follows, so the stop on disconnect is immediate.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertTrue(stopped());
    }

    @Test
    public void untickedDeviceOrRoutingOffStartsNothing() {
        startService();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, speaker);
        // Two seconds is past the one-second delay, so the absence of SCO is not a matter of
        // timing.
        wait(2000);
        assertFalse(audio.isBluetoothScoOn());

        setRouting(false);
        // The ticked headset now connects with routing off.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        wait(2000);
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void scoLossStopsRoutingAndAsksForItAgain() {
        startService();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        wait(1000);
        // Losing SCO stops routing at once and schedules a new start one second later.
        send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertTrue(stopped());
        wait(1000);
        assertTrue(routing());
    }

    @Test
    public void headsetAlreadyConnectedAtStartIsRoutedOnceRoutingIsSwitchedOnAndTrackedOnce() {
        setRouting(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The proxy reports the headset as already connected before the service starts. The
        // receiver learns of it from the proxy, not from an ACL broadcast.
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        startService();
        assertFalse(audio.isBluetoothScoOn());

        // No broadcast and no wait: the preference write alone starts routing at once.
        setRouting(true);
        assertTrue(routing());

        // The same headset seen again through ACL is one device: its one disconnect stops routing.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertTrue(stopped());

        BluetoothConnectionReceiver.voidInstance();
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // After voidInstance, getInstance with false returns null instead of making a new
        // receiver.
        assertNull(BluetoothConnectionReceiver.getInstance(app, false));
    }

    @Test
    public void callStopsRoutingAndItsEndRestartsItOneSecondLater() {
        startService();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        wait(1000);
        call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing stops routing without any delay.
        assertFalse(audio.isBluetoothScoOn());
        call(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Two seconds off hook bring no restart while the call lasts.
        wait(2000);
        assertFalse(audio.isBluetoothScoOn());

        call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        // Going idle does not restart routing at once; the restart comes a second later.
        assertFalse(audio.isBluetoothScoOn());
        wait(1000);
        assertTrue(routing());
    }

    @Test
    public void noStartWhileACallIsActive() {
        startService();
        // Only the TelephonyManager state is set, with no broadcast, so the block comes from the
        // receiver reading the call state itself.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        wait(2000);
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void otherPublicCallsDoWhatTheirNamesSay() {
        startService();
        BluetoothConnectionReceiver receiver = BluetoothConnectionReceiver.getInstance(app, false);
        assertFalse(receiver.isAHeadsetConnected());
        audio.setBluetoothA2dpOn(true);
        // A2DP on or a wired headset counts as connected, with no Bluetooth device involved.
        assertTrue(receiver.isAHeadsetConnected());
        audio.setBluetoothA2dpOn(false);
        audio.setWiredHeadsetOn(true);
        assertTrue(receiver.isAHeadsetConnected());

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        wait(1000);
        // The stop is delayed: routing holds through 999 ms and ends at 1000 ms.
        receiver.stopDelayedMonoRouting();
        wait(999);
        assertTrue(routing());
        wait(1);
        assertTrue(stopped());
    }
}
