/*
 * Stand-in for the reader SDK: finds the Bluetooth readers in range, which are those the field
 * lists.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.rscja.deviceapi.interfaces.ScanBTCallback;

public class RFIDWithUHFBLEManage {
    private static final RFIDWithUHFBLEManage INSTANCE = new RFIDWithUHFBLEManage();

    public static RFIDWithUHFBLEManage getInstance() {
        return INSTANCE;
    }

    public void startScanBTDevices(ScanBTCallback callback, Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        for (String mac : Field.get().bluetoothMacs) {
            callback.getDevices(adapter.getRemoteDevice(mac), -60, new byte[0]);
        }
    }

    public void stopScanBTDevices() {
        // Every reader in range was reported when the scan started; nothing is left to stop.
    }
}
