package com.zalnovia.monomono;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;

import java.util.Set;

/*
    Main Activity
 */
public class MainActivity extends AppCompatPreferenceActivity {
    /**
     * Any value works as long as the request and onRequestPermissionsResult use the same constant.
     */
    private static final int PHONE_STATE_PERMISSION_REQUEST_CODE = 100001; // arbitary
    /**
     * Static flag read by MainService.checkPermissionsForM, so the service does not open another
     * MainActivity to ask for READ_PHONE_STATE while one already exists. It is true from onCreate
     * until onDestroy.
     */
    public static Boolean MAIN_ACTIVITY_SHOWN = false;
    private BVFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }
        mFragment = new BVFragment();
        // android.R.id.content refers to the content view of the activity
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        // Start service through intent
        Intent newIntent = new Intent(getApplicationContext(), MainService.class);
        // startService returns before the service runs. Its onStartCommand runs on the main thread
        // after this onCreate returns, so it already sees MAIN_ACTIVITY_SHOWN as true. If the
        // service is already running, this only delivers another start request.
        startService(newIntent);
        MAIN_ACTIVITY_SHOWN = true;
        // check permission for manshmellow and above
        checkPermissionsForM();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super, so the service may launch the activity again when the permission
        // is still missing.
        MAIN_ACTIVITY_SHOWN = false;
        super.onDestroy();
    }

    private void checkPermissionsForM() {
        // Android API level 23(Manshmellow) or more requires constant check of permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Integer permissionResult = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                // if permission hasn't granted, request permission
                requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},
                        PHONE_STATE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Reads the current state through checkSelfPermission, not grantResults. While the permission
     * is still denied, the system request is shown again, unless the answer came without a prompt
     * (an empty, cancelled result, or "don't ask again"). Once it is granted, the fragment's
     * permission item is removed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Android API level 23(Manshmellow) or more requires constant check of permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case PHONE_STATE_PERMISSION_REQUEST_CODE: {
                    Integer permissionResult = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (permissionResult == PackageManager.PERMISSION_DENIED) {
                        // in case permission has denied, request again while the system still prompts
                        if (grantResults.length > 0 && shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_PHONE_STATE)) {
                            checkPermissionsForM();
                        }
                    } else {
                        // in case permission has granted, remove permission preference item
                        mFragment.removePermissionPreference();
                    }
                    // Request codes that match no case fall through and are ignored.
                    return;
                }
            }
            // other 'switch' lines to check for other
            // permissions this app might request
        }
    }


    // Fragment class holding the view of the app
    public static class BVFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Default preferences. They hold the routing checkbox and the flag the service writes.
         */
        private SharedPreferences mPreferences;
        /**
         * The "BluetoothList" file holds one boolean per paired device, keyed by device name.
         */
        private SharedPreferences mBluetoothListPreferences;
        private ProgressDialog mWaitingDialog;
        /**
         * Null on devices without Bluetooth. loadOrAlert, loadExtraPreferences and
         * loadBTDevicesList check for that before using it.
         */
        private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the main.xml from the resources
            addPreferencesFromResource(R.xml.preference_main);
            // Get context
            Context context = getActivity();
            // Get shared preferences
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            mPreferences.registerOnSharedPreferenceChangeListener(this);
            // Get shared preferences having list of selected bluetooth devices
            mBluetoothListPreferences = context.getSharedPreferences(
                    "BluetoothList", Context.MODE_PRIVATE);
            // Both files notify this fragment. onSharedPreferenceChanged tells them apart by key
            // and by which SharedPreferences object changed. Both listeners are removed in
            // onDestroy.
            mBluetoothListPreferences.registerOnSharedPreferenceChangeListener(this);
            // register BT state change broadcast receiver
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // mReceiver is a field initializer, so it already exists here. It is registered on the
            // activity and unregistered through getActivity() in onDestroy, so both calls must use
            // the same context.
            context.registerReceiver(mReceiver, filter);
            // Load preferences
            loadPreferences();
        }

        // create broadcast receiver for catching bluetooth state
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR matches no case, so an intent without the extra is ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Bluetooth was disabled.
                            // Clear BT device list
                            clearBTDeviceList();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            // Do nothing
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Bluetooth has been enabled.
                            if (mWaitingDialog != null) {
                                // Closes the spinner opened by the OK button in alertBluetoothOff.
                                // Setting it to null keeps a later STATE_ON from cancelling it
                                // again.
                                mWaitingDialog.cancel();
                                mWaitingDialog = null;
                            }
                            // If mono routing option is enabled,
                            // load Bluetooth devices of monaural audio support
                            CheckBoxPreference KeyUseMonoRoutingPref =
                                    (CheckBoxPreference)findPreference(getString(R.string.KeyUseMonoRouting));
                            // The list is rebuilt only when routing is on, the same rule onResume
                            // follows.
                            if (KeyUseMonoRoutingPref.isChecked()) {
                                // load Bluetooth devices of monaural audio support
                                loadBTDevicesList();
                            } else {
                                // Clear Preference Category of bluetooth device list
                                clearBTDeviceList();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // Do nothing
                            break;
                    }
                }
            }
        };

        /**
         * Wires the listeners once from onCreate. States that can change while paused are set in
         * loadExtraPreferences on every resume.
         */
        private void loadPreferences() {
            // Get preferences to enable/disable
            CheckBoxPreference KeyUseMonoRoutingPref =
                    (CheckBoxPreference)findPreference(getString(R.string.KeyUseMonoRouting));
            final Preference KeyRefreshBTDeviceListPref =
                    findPreference("KeyRefreshBTDeviceList");

            // When checkbox "Use mono routing" is checked
            KeyUseMonoRoutingPref.
                    setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // onPreferenceChange runs before the new value is stored, so
                                    // newValue, not isChecked(), holds the value being set.
                                    boolean checked = (boolean)newValue;
                                    if (checked) {
                                        loadOrAlert();
                                    } else {
                                        // Clear Preference Category of bluetooth device list
                                        clearBTDeviceList();
                                    }
                                    // Enable/disable [Bluetooth device list refresh]
                                    KeyRefreshBTDeviceListPref.setEnabled(checked);

                                    // delay briefly so that the preference status is changed first
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // send USE_MONO_ROUTING intent to inform
                                            // that mono routing has been set in the UI.
                                            Intent startStopIntent = new Intent("com.zalnovia.monomono.ACTION.USE_MONO_ROUTING_FROM_UI");
                                            getActivity().sendBroadcast(startStopIntent);
                                        }
                                    };
                                    // On this broadcast the service rebuilds its notification and
                                    // reads KeyUseMonoRouting to pick the play or stop icon. The
                                    // value is stored only after this listener returns true, so
                                    // sending at once could show the old icon.
                                    new Handler().postDelayed(runnable, 100);
                                    // Returning true accepts the change. The checkbox then stores
                                    // the value, and MainService's preference listener starts or
                                    // stops routing.
                                    return true;
                                }
                            }
                    );

            // When Button [Bluetooth device list refresh] is clicked
            KeyRefreshBTDeviceListPref.
                    setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    loadOrAlert();
                                    return true;
                                }
                            }
                    );

            // Remove Permission preference
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Runtime permissions exist only from API 23, so the item is dropped on older
                // systems.
                removePermissionPreference();
            }

            // When Button [Rate this app] is clicked.
            Preference KeyRateMonoMonoPref = findPreference("KeyRateMonoMono");
            KeyRateMonoMonoPref.
                    setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "market://details?id=com.zalnovia.monomono")));
                                    } catch (ActivityNotFoundException e) {
                                        // no app-store client on this device: nothing to open
                                    }
                                    return true;
                                }
                            }
                    );
        }

        /**
         * Runs on every resume. It only disables the refresh item; the routing checkbox listener
         * enables it again.
         */
        private void loadExtraPreferences() {
            // Get preferences to enable/disable
            CheckBoxPreference KeyUseMonoRoutingPref =
                    (CheckBoxPreference)findPreference(getString(R.string.KeyUseMonoRouting));
            Preference KeyRefreshBTDeviceListPref = findPreference("KeyRefreshBTDeviceList");

            // Check KeyUseMonoRouting preference status and enable/disable [Bluetooth device list refresh]
            if (!KeyUseMonoRoutingPref.isChecked() || mBluetoothAdapter == null){
                KeyRefreshBTDeviceListPref.setEnabled(false);
            }

            // Check permission of manshmellow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Get preferences preference items
                Preference KeyGetPhoneStatePermissionPref =
                        findPreference("KeyGetPhoneStatePermission");
                // May be null because removePermissionPreference already took the item out.
                if (KeyGetPhoneStatePermissionPref != null) {
                    Integer permissionResult = getActivity().checkSelfPermission(
                            Manifest.permission.READ_PHONE_STATE);
                    // check permission status
                    if (permissionResult == PackageManager.PERMISSION_DENIED) {
                        // if permission was denied
                        KeyGetPhoneStatePermissionPref.setEnabled(true);
                        // Lets the user ask again from the settings screen. The result arrives in
                        // MainActivity.onRequestPermissionsResult.
                        KeyGetPhoneStatePermissionPref.setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // request permission
                                            getActivity().requestPermissions(
                                                    new String[] {Manifest.permission.READ_PHONE_STATE},
                                                    PHONE_STATE_PERMISSION_REQUEST_CODE);
                                        }
                                        return true;
                                    }
                                });
                    } else {
                        // if permission was granted
                        KeyGetPhoneStatePermissionPref.setEnabled(false);
                    }
                }
            }
        }

        // remove permission preference item
        public void removePermissionPreference() {
            // Get permission preference item
            Preference KeyGetPhoneStatePermissionPref =
                    findPreference("KeyGetPhoneStatePermission");
            // Null once removed, so repeated calls do nothing. The item is expected to sit inside
            // "KeyMenuCategory".
            if (KeyGetPhoneStatePermissionPref != null) {
                // get parent preference category
                PreferenceCategory permissionCategory =
                        (PreferenceCategory)findPreference("KeyMenuCategory");
                // remove permission preference from parent
                permissionCategory.removePreference(KeyGetPhoneStatePermissionPref);
            }
        }

        /*
            Loading Bluetooth device list if Bluetooth module is on
            or making alert to notify Bluetooth module off
         */
        private void loadOrAlert() {
            // Every branch leaves the device list either empty or freshly loaded.
            if (mBluetoothAdapter == null) {
                // Bluetooth not supported
                clearBTDeviceList();
                alertBluetoothNotSupported();
            } else if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled
                // clear Bluetooth device list
                clearBTDeviceList();
                alertBluetoothOff();
            } else {
                loadBTDevicesList();
            }
        }

        @Override
        public void onStart() {
            super.onStart();

        }

        @Override
        public void onResume() {
            super.onResume();
            // load extra preferences
            loadExtraPreferences();
            // check if Mono Routing is enabled in the settings
            CheckBoxPreference KeyUseMonoRoutingPref =
                    (CheckBoxPreference)findPreference(getString(R.string.KeyUseMonoRouting));
            // The list is rebuilt on every resume, so devices paired or Bluetooth changes made
            // while paused show up.
            if (KeyUseMonoRoutingPref.isChecked()) {
                loadOrAlert();
            } else {
                // Clear Preference Category of bluetooth device list
                clearBTDeviceList();
            }
        }

        /**
         * Only dialogs handed over through setShowingDialog are dismissed here, that is, alerts
         * built below API 21.
         */
        @Override
        public void onPause() {
            // dismiss dialogs
            dismissShowingDialog();
            super.onPause();
        }

        @Override
        public void onDestroy() {
            // Pairs with the registerReceiver call in onCreate. Unregistering a receiver that is
            // not registered throws, so the two calls must stay one-to-one.
            getActivity().unregisterReceiver(mReceiver);
            // unregister on preference change listener
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            mBluetoothListPreferences.unregisterOnSharedPreferenceChangeListener(this);
            dismissShowingDialog();
            super.onDestroy();
        }

        // set dialog for application bar
        // to be dismissed at onPause() and onDestroy()
        public void setShowingDialog(Dialog dialog) {
            // getActivity() is null once the fragment is detached, and then nothing is registered.
            AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity) getActivity();
            if (activity != null) {
                activity.setShowingDialog(dialog);
            }
        }

        // dismiss dialog for application bar
        // at onPause() and onDestroy()
        public void dismissShowingDialog() {
            AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity) getActivity();
            if (activity != null) {
                activity.dismissShowingDialog();
            }
        }

        /*
            Alerting dialogs to notify a corresponding event.
         */
        // Alter the event of Bluetooth module off
        private void alertBluetoothOff() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so Back does not close it; the user must pick OK or Cancel.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.bluetooth_not_enabled));
            builder.setMessage(getString(R.string.bluetooth_not_enabled_desc));
            // set action for "OK" button
            builder.setPositiveButton(getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Enable Bluetooth module
                                                if (!mBluetoothAdapter.isEnabled()) {
                                                    // show spinner during Bluetooth is enabled
                                                    mWaitingDialog = ProgressDialog.show(
                                                            getActivity(),
                                                            getString(R.string.loading_wait),
                                                            getString(R.string.loading_wait_bt), true);
                                                    // The adapter is non-null here because loadOrAlert
                                                    // only shows this alert when it exists. Bluetooth
                                                    // may have turned on while the dialog was open;
                                                    // its STATE_ON has then loaded the list already.
                                                    // enable() only starts the change; STATE_ON later
                                                    // reaches mReceiver, which closes the spinner.
                                                    mBluetoothAdapter.enable();
                                                }
                                            }
                                        });
            // set action for "Cancel" button
            builder.setNegativeButton(getString(android.R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // nothing to do
                                            }
                                        });
            AlertDialog dialog = builder.create();
            // Below API 21 the dialog is handed to the activity, so it is dismissed in onPause and
            // onDestroy. From API 21 on, it is shown untracked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setShowingDialog(dialog);
            }
            dialog.show();
        }

        // Alert wasn't supported BT
        private void alertBluetoothNotSupported() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.bluetooth_not_supported));
            builder.setMessage(getString(R.string.bluetooth_not_supported_desc));
            // set action for "OK" button
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Nothing to do
                        }
                    });
            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setShowingDialog(dialog);
            }
            dialog.show();
        }

        // Clear Bluetooth devices list
        private void clearBTDeviceList() {
            // Used whenever routing or Bluetooth is off, so the list never shows devices while
            // they cannot be used.
            PreferenceCategory category =
                    (PreferenceCategory)findPreference("KeyBTDeviceList");
            // Remove preference items
            category.removeAll();
        }

        /*
            Loading list of paired Bluetooth devices
         */
        private void loadBTDevicesList() {
            // Rebuilds the checkboxes from the bonded devices. Flags are keyed by name, so two
            // paired devices with the same name share one flag, and a device never checked reads
            // as false.
            PreferenceCategory category =
                    (PreferenceCategory)findPreference("KeyBTDeviceList");
            // Remove previous list anyway
            category.removeAll();
            if (mBluetoothAdapter != null) {
                // loop bluetooth device list and add items in the list as checkbox preference
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    // Loop paired bluetooth devices
                    for (BluetoothDevice device : pairedDevices) {
                        // Created without a key, so the checkbox does not store itself. Its state
                        // lives only in the BluetoothList file, written through saveSettings.
                        CheckBoxPreference newPref = new CheckBoxPreference(getActivity());
                        final String deviceName = device.getName();
                        boolean checked =
                                mBluetoothListPreferences.getBoolean(deviceName, false);
                        newPref.setChecked(checked);
                        newPref.setTitle(deviceName);
                        // Set listener to catch checkbox change event
                        newPref.setOnPreferenceChangeListener(
                                new Preference.OnPreferenceChangeListener() {
                                    @Override
                                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                                        boolean checked = (boolean)newValue;
                                        // Writing the flag triggers onSharedPreferenceChanged,
                                        // which re-evaluates routing for the new selection.
                                        saveSettings(deviceName, checked);
                                        return true;
                                    }
                                }
                        );
                        // add preference to the category
                        category.addPreference(newPref);
                    }
                }
            }
        }

        // Update settings
        private void saveSettings(String deviceName, Boolean checked) {
            SharedPreferences.Editor editor = mBluetoothListPreferences.edit();
            // Save settings
            editor.putBoolean(deviceName, checked);
            // apply updates the in-memory values at once and writes the file in the background.
            // Listeners are notified on the main thread.
            editor.apply();
        }

        /**
         * Fired for both preference files. For example, tapping the notification button writes
         * KeyUseMonoRoutingFromService, and this method mirrors it into the checkbox.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Check and start or stop mono routing if needed
            BluetoothConnectionReceiver btReceiver =
                    BluetoothConnectionReceiver.getInstance(getActivity(), true);
            if (key.equals(getString(R.string.KeyUseMonoRoutingFromService))) {
                Boolean useMonoRoutingFromService =
                        prefs.getBoolean(getString(R.string.KeyUseMonoRoutingFromService), false);
                // find preference
                CheckBoxPreference KeyUseMonoRoutingPref =
                        (CheckBoxPreference)findPreference(getString(R.string.KeyUseMonoRouting));
                // set checked from service
                KeyUseMonoRoutingPref.setChecked(useMonoRoutingFromService);
                // setChecked does not run the OnPreferenceChangeListener, so the list is loaded or
                // cleared here directly.
                if (useMonoRoutingFromService) {
                    loadOrAlert();
                } else {
                    // Clear Preference Category of bluetooth device list
                    clearBTDeviceList();
                }
            } else if (prefs == mBluetoothListPreferences) {
                // Any change to a device flag re-evaluates routing.
                btReceiver.startOrStopMonoRoutingIfNeeded();
            }
        }
    } // end BVFragment

}
