/*
 * Lazily created singleton for reading and changing the Bluetooth adapter's on/off state.
 * setBluetoothState first tries the switch directly through the default adapter, then through the
 * BluetoothManager system service. If both refuse, it launches the system request screen and
 * reports whether the user accepted. The outcome goes to an optional callback, which gets false
 * when the runtime permission is missing or anything throws, and true when a direct switch is
 * accepted.
 */
package com.dortatix.diagnostics.Connectivity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

public class BluetoothHandler {

    private Context mContext;
    /**
     * Holds the context of the first getInstance call; later calls return this same instance and
     * ignore their own context.
     */
    private static BluetoothHandler mInstance = null;

    private BluetoothHandler(Context context) {
        mContext = context;
    }

    public static BluetoothHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BluetoothHandler(context);
        }
        return mInstance;
    }

    public boolean getBluetoothState() {
        // getDefaultAdapter returns null on a device without Bluetooth, which is reported as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Receives true when the requested state change was accepted, and false when it was refused,
     * denied or failed.
     */
    public abstract static class BluetoothResultCallback {
        public abstract void onResult(boolean state);
    }

    public void setBluetoothState(final boolean state, final BluetoothResultCallback bluetoothResultCallback) {
        // From API 31 on, changing the adapter needs BLUETOOTH_CONNECT; without that permission
        // the callback gets false and nothing is attempted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e("mce", MessageFormatter.format("[BluetoothHandler] (setBluetoothState) missing BLUETOOTH_CONNECT permission"));
                if (bluetoothResultCallback != null) {
                    bluetoothResultCallback.onResult(false);
                }
                return;
            }
        }
        try {
            // enable() and disable() return true once the change has started, so true means the
            // request was accepted, not that the change has finished. On a device without an
            // adapter, getDefaultAdapter returns null and the call throws, ending in the catch
            // block.
            if(state ? !BluetoothAdapter.getDefaultAdapter().enable() : !BluetoothAdapter.getDefaultAdapter().disable()) {
                BluetoothAdapter bluetoothAdapter = ((BluetoothManager) (mContext.getSystemService("bluetooth"))).getAdapter();
                if (state ? !bluetoothAdapter.enable() : !bluetoothAdapter.disable()) {
                    // Fall back to asking the user to change the Bluetooth state
                    Intent turnBTon = new Intent(
                            state ? BluetoothAdapter.ACTION_REQUEST_ENABLE : "android.bluetooth.adapter.action.REQUEST_DISABLE");
                    // The callback then carries the user's answer: RESULT_OK gives true, and any
                    // other result code gives false.
                    ActivityForResult.startActivityForResult(mContext, turnBTon, new ActivityForResult.ActivityResultRunnable() {
                        @Override
                        public void run(int resultCode, Intent data) {
                            if (bluetoothResultCallback != null) {
                                bluetoothResultCallback.onResult((Activity.RESULT_OK == resultCode));
                            }
                        }
                    });
                } else {
                    if(bluetoothResultCallback != null) {
                        bluetoothResultCallback.onResult(true);
                    }
                }
            } else {
                if(bluetoothResultCallback != null) {
                    bluetoothResultCallback.onResult(true);
                }
            }
        } catch (Exception e) {
            // On an exception the callback is called with false.
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothHandler] (setBluetoothState) Exception: ", e)));
            if (bluetoothResultCallback != null) {
                bluetoothResultCallback.onResult(false);
            }
        }
    }
}
