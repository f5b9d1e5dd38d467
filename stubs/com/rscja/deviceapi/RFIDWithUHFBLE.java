/*
 * Stand-in for the reader SDK: the reader over Bluetooth. init readies it; connect reaches the
 * reader with that MAC when the field has it in range and ends DISCONNECTED otherwise.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;

import java.util.HashMap;
import java.util.Locale;

public class RFIDWithUHFBLE extends RFIDWithUHFBase {
    private String bluetoothName = "UHF-BLE";

    @Override
    public boolean init(Context context) {
        return true;
    }

    public void connect(String mac) {
        setStatus(ConnectionStatus.CONNECTING);
        boolean inRange = Field.get().bluetoothMacs.contains(mac.toUpperCase(Locale.ROOT));
        setStatus(inRange ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
    }

    public void disconnect() {
        free();
    }

    public void setSupportRssi(boolean support) {
        reportRssi = support;
    }

    public boolean isSupportRssi() {
        return reportRssi;
    }

    public boolean stopScanBarcode() {
        return connected();
    }

    public boolean setRemoteBluetoothName(String name) {
        if (connected()) {
            bluetoothName = name;
        }
        return connected();
    }

    public HashMap<String, String> getBluetoothVersion() {
        HashMap<String, String> versions = new HashMap<>();
        versions.put("FIRMWARE", "BT-FW-1.0-standin");
        versions.put("HARDWARE", "BT-HW-1.0-standin");
        versions.put("SOFTWARE", "BT-SW-1.0-standin");
        return versions;
    }
}
