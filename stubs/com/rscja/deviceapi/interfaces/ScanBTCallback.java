/*
 * Stand-in for the reader SDK: told of each Bluetooth reader that a scan finds.
 */
package com.rscja.deviceapi.interfaces;

import android.bluetooth.BluetoothDevice;

public interface ScanBTCallback {
    void getDevices(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
}
