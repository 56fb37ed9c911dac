package com.zalnovia.monomono;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives messages about bluetooth connections and stop/start mono routing.
 */
public class BluetoothConnectionReceiver extends BroadcastReceiver {

    /**
     * Singleton instance
     */
    private static BluetoothConnectionReceiver mInstance;

    private ArrayList<String> mConnectedBTDeviceNames = new ArrayList<>();

    /**
     * Current context to access preferences and ...
     */
    private Context mContext;

    /**
     * An access to configured routing
     */
    private AudioManager mAudioManager;

    /**
     * An access to BluetoothHeadSetManager
     */
    private BluetoothHeadsetManager mBTHeadSetManager;

    /**
     * Holds whether the mono routing already started
     */
    private boolean mMonoRoutingStarted = false;

    /**
     * Holds whether the bluetooth is connected to bluetooth proxy
     */
    private boolean mBTConnectedToProxy = false;

    /**
     * Holds whether SCO audio is connected
     */
    private boolean mSCOConnected = false;

    /**
     * Holds whether a call is in progress
     */
    private boolean mIsInCall = false;

    /**
     * Gets instance of BluetoothConnectionReceiver.
     * Creates a new one if there is none and create is true.
     *
     * @param { Context / The context of current activity or service. }
     * @param { Boolean / Whether to create the instance if it does not exist yet. }
     */
    public static BluetoothConnectionReceiver getInstance(Context aContext, Boolean create) {
        // With create false this returns null if no instance exists; once created, later contexts
        // are ignored and the first one is kept.
        if (mInstance == null && create) {
            mInstance = new BluetoothConnectionReceiver(aContext);
        }
        return mInstance;
    }

    /**
     * Avoid to use this!
     */
    private BluetoothConnectionReceiver() {
    }

    /**
     * Creates an instance of Bluetooth-Manager
     * @param { Context / The context of current activity or service. }
     */
    private BluetoothConnectionReceiver(Context aContext) {
        mContext = aContext;
        this.initBTHeadSetConfiguration();
        this.initAudioManager(aContext);
    }

    /**
     * Clean instance of this object.
     */
    public static void voidInstance() {
        if (mInstance != null) {
            mInstance.resetBTHeadSetConfiguration();
            mInstance = null;
        }
    }

    /**
     * Acts only on a change of state: entering a call stops routing, leaving it schedules a
     * delayed restart.
     */
    public void setIsInCall(boolean isInCall) {
        if (mIsInCall != isInCall) {
            if (isInCall) {
                this.stopMonoRouting();
            } else {
                this.startDelayedMonoRoutingIfNeeded();
            }
            mIsInCall = isInCall;
        }
    }

    /**
     * Returns the context this receiver was created with.
     */
    public Context getActiveContext() {
        return mContext;
    }

    /**
     * Initializes Bluetooth Headset Service and register listener
     */
    private void initBTHeadSetConfiguration() {
        mBTHeadSetManager = new BluetoothHeadsetManager(mContext);
        mBTHeadSetManager.addListener(mHeadsetCallback);
        // The proxy is connected only when hasEnableBluetooth() reports true.
        if (mBTHeadSetManager.hasEnableBluetooth()) {
            mBTConnectedToProxy = mBTHeadSetManager.connectionToProxy();
        }
    }

    /**
     * Disconnects from HeadSet proxy
     */
    private void resetBTHeadSetConfiguration() {
        // Release BTHeadset Manager
        if (mBTConnectedToProxy) {
            // Disconnects only when mBTConnectedToProxy is set; otherwise voidInstance just drops
            // the instance.
            mBTHeadSetManager.disconnectProxy();
            mBTConnectedToProxy = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                // when the turn on signal has been sent, SCO_AUDIO_STATE_CONNECTED signal sent here
                // and when the turn off signal has been sent, SCO_AUDIO_STATE_DISCONNECTED signal sent here
                if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    mSCOConnected = true;
                    this.startDelayedMonoRoutingIfNeeded();
                } else if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    // On SCO loss routing is stopped and then re-requested, so it comes back if a
                    // checked device is still connected.
                    mSCOConnected = false;
                    this.stopMonoRouting();
                    this.startDelayedMonoRoutingIfNeeded();
                }
            }

            // Checked independently of the SCO branch above; an intent is matched against each
            // action.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) { // called when bluetooth is connected
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                this.addBluetoothDevice(device.getName());
                this.startDelayedMonoRoutingIfNeeded();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) { // called when bluetooth is disconnected
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices are tracked by name only, so two devices sharing a name count as one
                // entry and removing either drops it.
                mConnectedBTDeviceNames.remove(device.getName());
                this.stopMonoRoutingIfNoDeviceNeeded();
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) { // called when a call rings, starts or ends
                this.setIsInCall(!TelephonyManager.EXTRA_STATE_IDLE.equals(
                        intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
            }
        }
    }

    public BluetoothHeadsetManager.OnBluetoothHeadsetListener mHeadsetCallback = new BluetoothHeadsetManager.OnBluetoothHeadsetListener() {


        @Override
        public void addDeviceList(final List<BluetoothDevice> devices) {
            for (BluetoothDevice device : devices) {
                BluetoothConnectionReceiver.this.addBluetoothDevice(device.getName());
            }
        }
    };

    /**
     * Gets an instance of AudioManager
     * @param { Context / The context of current activity or service. }
     * @return AudioManager
     */
    private AudioManager initAudioManager(Context aContext) {
        if (mAudioManager == null) { // init AudioManager if it is null
            mAudioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager; // returns current instance
    }

    /**
     * Gets current instance of AudioManager
     * @return AudioManager
     */
    public AudioManager getAudioManager() {
        // Falls back to lazy creation from the stored context.
        return (mAudioManager != null) ? mAudioManager : this.initAudioManager(this.getActiveContext());
    }

    /**
     * Detects if the headset is connected or not
     *
     * @return Boolean / is connected or not.
     */
    public Boolean isAHeadsetConnected() {
        // Default mode
        Boolean connected = false;
        // Get Audio manager
        AudioManager am = getAudioManager();
        // Bluetooth A2DP (include Bluetooth boosters)
        if (am.isBluetoothA2dpOn()) {
            // A2DP on / Audio over bluetooth
            connected = true;
        }
        // Goes through to fallback Bluetooth Headset
        else if (am.isBluetoothScoOn()) {
            // Bluetooth headset routing selected
            // Double check for bluetooth device
            if (am.isBluetoothScoAvailableOffCall()) {
                // Available off call
                connected = true;
            }
        }
        // Goes through to fallback Internal speaker
        else if (am.isSpeakerphoneOn()) {
            // Audio over phone speaker
            connected = false;
        }
        // Goes through to fallback Wired Headset
        else if (am.isWiredHeadsetOn()) {
            // TODO Detect real headset
            connected = true;
        }
        // Return result
        return connected;
    }

    /**
     * Keeps names unique in the list, so repeated connect events or device lists add nothing.
     */
    private void addBluetoothDevice(String deviceName) {
        boolean found = false;
        for (String cdn : mConnectedBTDeviceNames) {
            if (cdn.equals(deviceName)) {
                found = true;
                break;
            }
        }
        if (!found) mConnectedBTDeviceNames.add(deviceName);
    }

    /**
     * When the preference is off this does nothing, neither starting nor stopping.
     */
    public void startOrStopMonoRoutingIfNeeded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean useMonoRouting = prefs.getBoolean(mContext.getString(R.string.KeyUseMonoRouting), mContext.getResources().getBoolean(R.bool.ValUseMonoRouting));
        if (useMonoRouting) {
            if (this.isThereAnyMonoDevice()) {
                this.startMonoRoutingIfNeeded();
            } else {
                this.stopMonoRoutingIfNoDeviceNeeded();
            }
        }
    }

    public void startDelayedMonoRoutingIfNeeded() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean useMonoRouting = prefs.getBoolean(mContext.getString(R.string.KeyUseMonoRouting), mContext.getResources().getBoolean(R.bool.ValUseMonoRouting));

        if (useMonoRouting) {

            // if in call, do nothing now; setIsInCall(false) calls this method again after the call
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Stays CALL_STATE_IDLE when READ_PHONE_STATE is denied, so a denied permission is
            // treated as "no call" and routing goes ahead.
            int callState = TelephonyManager.CALL_STATE_IDLE;
            boolean readCallState = true;

            // Runtime permission checks exist only from API 23; below that the call state is
            // always read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Integer permissionResult = mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    readCallState =  false;

                }

            }

            if (readCallState) {
                callState = tm.getCallState();
            }

            // Any ringing or off-hook state skips the start entirely; nothing is queued, and
            // setIsInCall(false) is the path that retries.
            if (callState == TelephonyManager.CALL_STATE_IDLE) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startMonoRoutingIfNeeded();
                    }
                };
                // The Handler binds to the looper of the calling thread, so this must run on a
                // thread that has one, such as the receiver's main thread.
                Handler handler = new Handler();
                // The runnable calls startMonoRoutingIfNeeded, which re-checks the preference, the
                // connected mono devices and the started flag when it runs, so a stale post a
                // second later does nothing harmful.
                handler.postDelayed(runnable, 1000); // wait a second to avoid some troubles

            }
        }

    }

    /**
     * Stops unconditionally one second later, whatever the device or preference state is by then.
     */
    public void stopDelayedMonoRouting() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                stopMonoRouting();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 1000); // wait a second to avoid some troubles

    }

    public void stopMonoRouting() {

        if (mMonoRoutingStarted) {

            // The flag is cleared before any AudioManager call, so a repeated stop is a no-op even
            // if the calls below throw.
            mMonoRoutingStarted = false;
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            int callState = TelephonyManager.CALL_STATE_IDLE;
            boolean readCallState = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Integer permissionResult = mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    readCallState =  false;
                }

            }
            if (readCallState) {
                callState = tm.getCallState();
            }

            // The mode is reset to MODE_NORMAL only when no call is active, so an ongoing call
            // keeps its audio mode and only SCO is dropped.
            if (callState == TelephonyManager.CALL_STATE_IDLE) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            }
        }
    }

    public void startMonoRoutingIfNeeded() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean useMonoRouting = prefs.getBoolean(mContext.getString(R.string.KeyUseMonoRouting), mContext.getResources().getBoolean(R.bool.ValUseMonoRouting));

        // All three must hold: not already started, a checked device connected, and the preference
        // on.
        if (!mMonoRoutingStarted && isThereAnyMonoDevice() && useMonoRouting) {

            boolean nullExceptionOccurred = false;
            // Saved so a failed SCO start can put the previous audio mode back.
            int prevAudioMode = mAudioManager.getMode();

            // Order: normal mode, SCO flag on, start SCO, then MODE_IN_COMMUNICATION only once the
            // start returned.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setBluetoothScoOn(true);

            try {
                mAudioManager.startBluetoothSco();
            } catch (NullPointerException e) {
                // sometimes, startBluetoothSco() throws this exception
                nullExceptionOccurred = true;
            } finally {
                // nullExceptionOccurred is set only by the NullPointerException catch; in that
                // case routing is marked not started and the SCO flag and mode are rolled back.
                if (!nullExceptionOccurred) {
                    mMonoRoutingStarted = true;
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    mMonoRoutingStarted = false;
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setMode(prevAudioMode);
                }
            }
        }
    }

    public void stopMonoRoutingIfNoDeviceNeeded() {

        // Stops only when routing is running and no connected device is still checked.
        if (mMonoRoutingStarted && !this.isThereAnyMonoDevice()) {
            mMonoRoutingStarted = false;
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    private boolean isThereAnyMonoDevice() {

        boolean hasMonoDevice = false;
        // "BluetoothList" maps a device name to whether it is marked for mono; names missing from
        // it count as not marked, and an empty device list yields false.
        SharedPreferences btPrefs = mContext.getSharedPreferences("BluetoothList", Context.MODE_PRIVATE);
        for (String deviceName : mConnectedBTDeviceNames) {
            boolean checked = btPrefs.getBoolean(deviceName, false);
            if (checked) {
                hasMonoDevice = true;
                break;
            }
        }
        return hasMonoDevice;
    }

}
