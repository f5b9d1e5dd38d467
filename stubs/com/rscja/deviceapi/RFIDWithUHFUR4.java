/*
 * Stand-in for the reader SDK: the UR4 four-antenna reader, reached over the network, an RS232
 * uart or a Type-C to RS232 cable. init connects once one of the three was set; this stand-in
 * opens no socket, port or device.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class RFIDWithUHFUR4 extends RFIDWithUHFBase {
    private String address;

    public void setIPAndPort(String ip, int port) {
        address = ip + ":" + port;
    }

    public void setUart(String uart) {
        address = uart;
    }

    public void setUsbDevice(UsbDevice device) {
        address = device.getDeviceName();
    }

    public List<UsbDevice> getUsbDeviceList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return new ArrayList<>(manager.getDeviceList().values());
    }

    public boolean isInventorying() {
        return inventorying;
    }

    @Override
    public boolean init(Context context) {
        return address != null && super.init(context);
    }
}
