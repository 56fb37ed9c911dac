/*
 * Requests the Bluetooth headset profile proxy from the default adapter. When the system connects
 * it, the class reads the headsets connected at that moment and passes that one list to every
 * listener added so far. The proxy is kept until disconnectProxy closes it or the service reports
 * a disconnect. A listener added after the connection gets nothing until the proxy connects again.
 */
package com.zalnovia.monomono;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the Bluetooth headset profile proxy and hands the headsets already connected to
 * its listeners.
 */
public class BluetoothHeadsetManager {

    public interface OnBluetoothHeadsetListener {
        void addDeviceList(List<BluetoothDevice> devices);
    }

    private Context mContext;
    /**
     * Null on a device with no Bluetooth adapter, which hasEnableBluetooth reports as false.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Kept in the order added, with duplicates allowed. Each entry gets addDeviceList once for
     * every proxy connection.
     */
    private ArrayList<OnBluetoothHeadsetListener> mListeners = new ArrayList<>();

    public BluetoothHeadsetManager(Context aContext) {
        mContext = aContext;
    }

    public void addListener(OnBluetoothHeadsetListener listener) {
        mListeners.add(listener);
    }

    public boolean hasEnableBluetooth() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Asks for the headset proxy; returns whether the request was taken. Once the proxy connects,
     * each listener gets its connected devices.
     */
    public boolean connectionToProxy() {
        return mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
    }

    public void disconnectProxy() {
        // Does nothing when the proxy never connected or was already closed or disconnected.
        // Clearing the field makes a repeated call do nothing too.
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }

    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Any other profile is ignored.
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // The same list object is handed to each listener in turn, so a change one
                // listener makes to it is seen by the listeners after it.
                List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                for (OnBluetoothHeadsetListener listener : mListeners) {
                    listener.addDeviceList(devices);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                // After this, disconnectProxy has no proxy to close.
                mBluetoothHeadset = null;
            }
        }
    };
}
