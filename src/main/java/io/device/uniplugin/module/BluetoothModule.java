/*
 * Exposes a Bluetooth UHF RFID and barcode reader to uni-app JavaScript. Each @UniJSMethod takes
 * an optional JSON options object, checks the reader's connection state and the parameters, calls
 * the reader held by App, and wraps the outcome in a CallBackJson result. Synchronous methods
 * return that JSON directly. connect, startBarcode and startRFID hand slow work to background
 * tasks, and those results arrive later through kept-alive UniJSCallbacks, as do connection
 * changes and key presses. Continuous inventory runs on App's shared bleInventoryFlag: startRFID
 * sets it and starts a ReadTagThread, and stopRFID or disconnect clear it so the thread flushes
 * its last batch and ends.
 */
package io.device.uniplugin.module;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.RFIDWithUHFBLEManage;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.ByteUtil;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;
import io.device.uniplugin.utils.StringUtil;
import io.device.uniplugin.utils.UHFUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.device.uniplugin.utils.CallBackJson.*;

/**
 * Keeps no reader state of its own apart from the static barcode callback. The reader, its
 * connection and the inventory flag live in App, so every module instance works on the same
 * device.
 */
public class BluetoothModule extends UniModule {
    private static final String TAG = "BluetoothModule";

    //connect
    @UniJSMethod(uiThread = false)
    public JSONObject connect(JSONObject options) {
        LogUtil.i(TAG, "bluetooth connect()  option=" + options);
        // Checked before reading mac so a missing options object fails with its own message
        // instead of a null dereference.
        if (options==null){
            return onFail("params can not be null");
        }
        String mac = options.getString("mac");
        if (mac==null){
            return onFail("params error");
        }
        // Upper-casing is done only after validation, because the pattern accepts hex digits in
        // either case.
        if (!isValidMac(mac)) {
            return onFail("mac address is invalid");
        }
        final String finalMac = mac.toUpperCase();
        // init runs on every call before the status check, including when the reader is already
        // connected or connecting.
        App.getInstance().getBleReader().init(mUniSDKInstance.getContext());
        // Only a DISCONNECTED reader starts a connection. The connect call runs on App's executor
        // so this bridge call returns at once, and whether it worked is known only through
        // connectionStatusCallback.
        if (App.getInstance().getBleReader().getConnectStatus() == ConnectionStatus.DISCONNECTED) {
            App.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    App.getInstance().getBleReader().connect(finalMac);
                }
            });
        } else if (App.getInstance().getBleReader().getConnectStatus() == ConnectionStatus.CONNECTING) {
            LogUtil.i(TAG, "connect() 蓝牙正在连接");
            return onFail("Bluetooth(" + finalMac + ") is connecting");
        } else {
            LogUtil.i(TAG, "connect() 蓝牙已连接");
            return onFail("Bluetooth(" + finalMac + ") is connected");
        }
        // Success here means only that the connection attempt was queued, not that the link is up.
        return onSuccess("success");
    }

    /**
     * Null is rejected first, because Pattern.matcher would throw on a null input.
     */
    private boolean isValidMac(String mac) {
        if (mac == null) {
            return false;
        }
        // Six two-digit hex groups are required, each of the first five followed by ':' or '-'.
        // 'a1:b2:c3:d4:e5:f6' passes and the compact 'A1B2C3D4E5F6' fails. Each separator is
        // matched on its own, so a mix such as 'A1:B2-C3:D4:E5:F6' also passes.
        final String regex = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(mac);
        return matcher.matches();
    }

    /**
     * Starts a Bluetooth device scan whose callback discards every result. On a separate thread it
     * lets the scan run for one second, stops it, and then connects to mac, so the caller is never
     * blocked.
     */
    private void searchAndConnectBT(final String mac) {
        RFIDWithUHFBLEManage.getInstance().startScanBTDevices(new ScanBTCallback() {
            @Override
            public void getDevices(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

            }
        }, mUniSDKInstance.getContext());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // SystemClock.sleep does not throw InterruptedException, so unlike Thread.sleep it
                // needs no catch.
                SystemClock.sleep(1000);
                RFIDWithUHFBLEManage.getInstance().stopScanBTDevices();
                App.getInstance().getBleReader().connect(mac);
            }
        }).start();
    }

    /**
     * Forwards each status change to the same JS callback, and invokeAndKeepAlive keeps that
     * callback usable for later events. A null callback returns early and leaves any listener
     * already set untouched.
     */
    @UniJSMethod(uiThread = true)
    public void connectionStatusCallback(final UniJSCallback callback) {
        LogUtil.i(TAG, "set connectionStatusCallback");
        if (callback == null) {
            return;
        }
        App.getInstance().getBleReader().setConnectionStatusCallback(new ConnectionStatusCallback() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object device) {
                // The code is the status enum's own value. The message names the three known
                // states and is empty for any other. For example, CONNECTED gives code
                // CONNECTED.getValue() with message 'connected'.
                JSONObject result = onCodeAndMessage(connectionStatus.getValue(), connectionStatus == ConnectionStatus.CONNECTED ? "connected" : connectionStatus == ConnectionStatus.DISCONNECTED ? "disconnected" : connectionStatus == ConnectionStatus.CONNECTING ? "connecting" : "");
                LogUtil.i(TAG, "connectionStatusCallback res=" + result);
                callback.invokeAndKeepAlive(result);
            }
        });
    }

    //disconnect
    @UniJSMethod(uiThread = false)
    public JSONObject disconnect() {
        LogUtil.i(TAG, "bluetooth disconnect()");
        // Only a CONNECTED reader can be disconnected, so a reader that is still CONNECTING also
        // fails here.
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        // Inventory is stopped first so ReadTagThread sees the flag cleared and flushes its last
        // batch before the link is dropped.
        if (App.getInstance().bleInventoryFlag) {
            stopRFIDInventory();
        }
        // The key listener is cleared before disconnecting, so key events stop being forwarded to
        // the callback from setKeyEvent.
        App.getInstance().getBleReader().setKeyEventCallback(null);
        App.getInstance().getBleReader().disconnect();
        // The reported outcome is whatever freeBleReader returns, after disconnect has been
        // called.
        return onSuccessOrFail(App.getInstance().freeBleReader());
    }

    //uhf rfid single scan
    @UniJSMethod(uiThread = false)
    public JSONObject startSingle() {
        // Unlike most calls here, there is no connection check. A one-shot inventory that finds no
        // tag yields null and is reported as 'fail'.
        UHFTAGInfo tag = App.getInstance().getBleReader().inventorySingleTag();
        if (tag != null) {
            return onJson(UHFUtil.uhfTagToJson(tag));
        } else {
            return onFail("fail");
        }
    }

    //uhf rfid loop scan
    @UniJSMethod(uiThread = true)
    public void startRFID(final UniJSCallback callback) {
        LogUtil.i(TAG, "BluetoothModule startRFID   " + App.getInstance().bleInventoryFlag);
        if (callback == null) {
            return;
        }
        // A disconnected reader is reported with plain invoke, so the callback is released rather
        // than kept for tag batches.
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(onFail("Bluetooth is not connected"));
            return;
        }
        // The flag prevents a second reader thread. While it is set, a repeated call gets
        // 'inventory is running' through a one-shot invoke, and the running thread keeps the first
        // caller's callback.
        if (App.getInstance().bleInventoryFlag == false) {
            boolean res = App.getInstance().getBleReader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: " + res);
            if (res) {
                // The flag must be true before the thread starts, because ReadTagThread loops only
                // while it is set and would otherwise exit at once.
                App.getInstance().bleInventoryFlag = true;
                // The same kept-alive callback first receives this success result and then every
                // tag batch from ReadTagThread.
                callback.invokeAndKeepAlive(onSuccess("success"));
                new ReadTagThread(callback).start();
            } else {
                // A failed start leaves the flag false, so a later call can try again.
                callback.invoke(onFail("start inventory fail"));
            }
        } else {
            callback.invoke(onSuccess("inventory is running"));
        }
    }

    //uhf rfid stop scan
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID bleInventoryFlag=" + App.getInstance().bleInventoryFlag);
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        // The envelope is always a success. The result of stopInventory shows only in the message,
        // 'success' or 'fail'.
        boolean res = stopRFIDInventory();
        return onSuccess(res ? "success" : "fail");
    }

    /**
     * Shared by stopRFID and disconnect. During the 200 ms pause between stopInventory and
     * clearing the flag, ReadTagThread is still looping and keeps draining tags the reader has
     * buffered.
     */
    private boolean stopRFIDInventory() {
        boolean res = App.getInstance().getBleReader().stopInventory();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The flag is cleared whether or not stopInventory succeeded, so the reader thread ends
        // either way.
        App.getInstance().bleInventoryFlag = false;
        return res;
    }

    //uhf rfid scan filter
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option="+options);
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");
        // bank, ptr and cnt are read as Integer, so missing keys show up as null rather than zero.
        // ptr and cnt must also be non-negative.
        if (bank==null||ptr==null||cnt==null||cnt<0||ptr<0){
            LogUtil.d(TAG, "setFilter: params error");
            return onFail("params error");
        }
        // Only banks 1 to 3 are accepted here, while readData also allows bank 0.
        if (bank<1||bank>3) {
            return onFail("Parameter bank required range: 1-3");
        }
        // A zero count allows empty data, so {bank:1, ptr:32, cnt:0} passes. Any positive cnt
        // needs data, and data that is present must be a hex string.
        if (cnt>0&&StringUtil.isEmpty(data)) {
            return onFail("Parameter data can't be empty");
        }
        if (!StringUtil.isEmpty(data)&&!StringUtil.isHexString(data)) {
            return onFail("Parameter data must be hex string");
        }
        boolean res = App.getInstance().getBleReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG,"setFilter: "+res);
        return onSuccessOrFail(res);
    }

    //uhf rfid memory read
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + options);
        String res;
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String accessPwd = options.getString("accessPwd");
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // accessPwd must be non-empty but is not checked for hex here. ptr and cnt are passed to
        // the reader unchecked.
        if (bank == null || ptr == null || cnt == null||StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return onFail("params error");
        }
        if (bank<0||bank>3) {
            LogUtil.d(TAG, "setFilter: params error");
            return onFail("Parameter bank required range: 0-3");
        }
        // Presence of filterData alone selects the filtered read. Once it is non-null, all three
        // filter numbers are required and it must be non-empty hex, so sending filterData as ''
        // fails instead of falling back to an unfiltered read.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null||StringUtil.isEmpty(filterData)||!StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return onFail("filter params error");
            }
            // The filter arguments come before the target bank, ptr and cnt in this overload.
            res = App.getInstance().getBleReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            res = App.getInstance().getBleReader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + res);
        // There is no separate failure branch. Whatever string the reader returns is wrapped by
        // onString.
        return onString(res);
    }

    //uhf rfid memory write
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        boolean res = false;
        String accessPwd = options.getString("accessPwd");
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // Unlike readData, bank is not range-checked here. data must be non-empty hex, while ptr
        // and cnt are passed on as given.
        if (bank == null||ptr==null||cnt==null||StringUtil.isEmpty(accessPwd)||StringUtil.isEmpty(data)||!StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return onFail("params error");
        }
        // Follows the same filter rule as readData: a non-null filterData requires all filter
        // fields and valid hex.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null||StringUtil.isEmpty(filterData)||!StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return onFail("filter params error");
            }
            // The filtered write returns immediately, so only the unfiltered result reaches the
            // log line below.
            return onSuccessOrFail(App.getInstance().getBleReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data));
        } else {
            res = App.getInstance().getBleReader().writeData(accessPwd, bank, ptr, cnt, data);
        }
        LogUtil.i(TAG,"writeData: "+res);
        return onSuccessOrFail(res);
    }

    //uhf rfid lock tag
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        boolean res;
        String accessPwd = options.getString("accessPwd");
        Integer lockMode = options.getInteger("lockMode");
        // lockBank is a JSON array of bank numbers, copied into a list for generateLockCode. A
        // missing key leaves the list empty, which fails the check below.
        JSONArray lockBanks = options.getJSONArray("lockBank");
        ArrayList<Integer> lockBankList = new ArrayList<>();
        if (lockBanks != null) {
            for (int i = 0; i < lockBanks.size(); i++) {
                lockBankList.add(lockBanks.getInteger(i));
            }
        }
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // Every lock needs a password, a mode and at least one bank.
        if (StringUtil.isEmpty(accessPwd)||lockMode==null||lockBankList.size()==0) {
            LogUtil.d(TAG, "lockMem: params error");
            return onFail("params error");
        }
        // The lock code is built from the banks and lockMode before the filter is validated, so it
        // is computed even when the filter check then fails.
        String lockCode = App.getInstance().getBleReader().generateLockCode(lockBankList, lockMode);
        // Follows the same filter rule as readData and writeData.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null||StringUtil.isEmpty(filterData)||!StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return onFail("filter params error");
            }
            res = App.getInstance().getBleReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
        } else {
            res = App.getInstance().getBleReader().lockMem(accessPwd, lockCode);
        }
        return onSuccessOrFail(res);
    }

    //uhf rfid kill tag
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        boolean res;
        String accessPwd = options.getString("accessPwd");
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // Only accessPwd is required. Without filterData the unfiltered killTag overload is used.
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "killTag: params error");
            return onFail("params error");
        }
        // A non-null filterData must come with all three filter numbers and be non-empty hex.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null||StringUtil.isEmpty(filterData)||!StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return onFail("filter params error");
            }
            res = App.getInstance().getBleReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            res = App.getInstance().getBleReader().killTag(accessPwd);
        }
        return onSuccessOrFail(res);
    }

    //uhf rfid set frequency mode
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + options);
        // freMode is passed through without a range check, and the reader's boolean result decides
        // success.
        Integer freMode = options.getInteger("freMode");
        if (freMode==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setFrequencyMode(freMode));
    }

    //uhf rfid get frequency mode
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        // The reader's integer is returned as is, with no check for an error value.
        return onInteger(App.getInstance().getBleReader().getFrequencyMode());
    }

    //uhf rfid set power
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPower option="+options);
        // power is not range-checked here, so limits are left to the reader.
        Integer power = options.getInteger("power");
        if (power==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setPower(power));
    }

    //uhf rfid get power
    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getPower");
        return onInteger(App.getInstance().getBleReader().getPower());
    }

    //uhf rfid set protocol
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option="+options);
        // protocol is passed straight to the reader, and its boolean decides the response.
        Integer protocol = options.getInteger("protocol");
        if (protocol==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setProtocol(protocol));
    }

    //uhf rfid get protocol
    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getProtocol");
        return onInteger(App.getInstance().getBleReader().getProtocol());
    }

    //uhf rfid set RF link mode
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option="+options);
        // mode is forwarded unchecked. Unlike setScanMode, no allowed range is enforced here.
        Integer mode = options.getInteger("mode");
        if (mode==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setRFLink(mode));
    }

    //uhf rfid get RF link mode
    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getRFLink");
        return onInteger(App.getInstance().getBleReader().getRFLink());
    }

    //uhf rfid set session
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option="+options);
        Integer sessionId = options.getInteger("sessionId");
        Integer target = options.getInteger("target");
        if (sessionId==null||target==null) {
            return onFail("params error");
        }
        // The current Gen2 settings are read, the two query fields are changed, and the whole
        // entity is written back, so the other Gen2 fields keep their current values. A null read
        // fails before anything is written.
        Gen2Entity gen2 = App.getInstance().getBleReader().getGen2();
        if (gen2 == null) return onFail("fail");
        gen2.setQuerySession(sessionId);
        gen2.setQueryTarget(target);
        return onSuccessOrFail(App.getInstance().getBleReader().setGen2(gen2));
    }

    //uhf rfid get session
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2 = App.getInstance().getBleReader().getGen2();
        if (gen2 == null) return onFail("fail");
        JSONObject json = new JSONObject();
        // The keys match setSession's option names, so this result can be passed back to it.
        json.put("sessionId", gen2.getQuerySession());
        json.put("target", gen2.getQueryTarget());
        return onJson(json);
    }

    //uhf rfid set scan mode
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option="+options);
        Integer mode = options.getInteger("mode");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        // ptr and cnt are needed only for mode 2. The null check runs before the range check, so
        // mode 5 without ptr passes the first test and then fails with the range message.
        if (mode==null||(mode == 2 && (ptr==null||cnt==null))) {
            return onFail("params error");
        }
        if (mode<0||mode>2) {
            return onFail("mode should be 0, 1 or 2");
        }
        boolean res;
        if (mode == 0) {
            res = App.getInstance().getBleReader().setEPCMode();
        } else if (mode == 1) {
            res = App.getInstance().getBleReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            // ptr and cnt are not range-checked before they reach the reader.
            res = App.getInstance().getBleReader().setEPCAndTIDUserMode(ptr, cnt);
        } else {
            res = false;
        }
        return onSuccessOrFail(res);
    }

    //uhf rfid get scan mode
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity entity = App.getInstance().getBleReader().getEPCAndTIDUserMode();
        if (entity == null) return onFail("fail");
        JSONObject json = new JSONObject();
        // The entity's user offset and length are reported as ptr and cnt, the same names
        // setScanMode takes.
        json.put("mode", entity.getMode());
        json.put("ptr", entity.getUserOffset());
        json.put("cnt", entity.getUserLength());
        return onJson(json);
    }

    //uhf rfid set FastID
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option="+options);
        Boolean fastID = options.getBoolean("fastID");
        if (fastID==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setFastID(fastID));
    }

    //uhf rfid get FastID
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        // The reader reports 1 for on and 0 for off, and any other value becomes a failure.
        int res = App.getInstance().getBleReader().getFastID();
        if (res == 1) {
            return onBoolean(true, "success");
        } else if (res == 0) {
            return onBoolean(false, "success");
        } else {
            return onFail("fail");
        }
    }

    //uhf rfid set tag focus
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option="+options);
        Boolean tagFocus = options.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus="+tagFocus);
        if (tagFocus==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setTagFocus(tagFocus));
    }

    //uhf rfid get tag focus
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        // Uses the same mapping as getFastID: 1 is true, 0 is false, and anything else fails.
        int res = App.getInstance().getBleReader().getTagfocus();
        if (res == 1) {
            return onBoolean(true, "success");
        } else if (res == 0) {
            return onBoolean(false, "success");
        } else {
            return onFail("fail");
        }
    }

    //uhf rfid set rssi
    @UniJSMethod(uiThread = false)
    public JSONObject setRssi(JSONObject options) {
        LogUtil.i(TAG, "setRssi" + options);
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        if (options==null){
            return onFail("params can not be null");
        }
        // Unlike the other setters, a missing rssi key is not rejected, and the response is
        // success whatever the reader does.
        Boolean rssi = options.getBoolean("rssi");
        App.getInstance().getBleReader().setSupportRssi(rssi);
        return onSuccess("success");
    }

    //uhf rfid get rssi
    @UniJSMethod(uiThread = false)
    public JSONObject getRssi() {
        LogUtil.i(TAG, "getRssi");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        return onBoolean(App.getInstance().getBleReader().isSupportRssi());
    }

    /**
     * Static, so one JS callback is shared by every module instance and outlives the instance that
     * set it. startBarcode's background task reads it when the scan finishes, so the callback in
     * place at that moment receives the result.
     */
    private static UniJSCallback barcodeCallback;

    @UniJSMethod(uiThread = true)
    public void setBarcodeCallback(UniJSCallback callback) {
        LogUtil.i(TAG, "setBarcodeCallback ");
        // Passing null clears it, after which scan results are dropped.
        barcodeCallback = callback;
    }

    //start barcode
    @UniJSMethod(uiThread = false)
    public JSONObject startBarcode(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "startBarcode options="+options);
        // Falls back to 'Default' when options are absent or ByteUtil does not accept the
        // requested format.
        String decodeFormat = "Default";
        if (options!=null){
            String format = options.getString("decodeFormat");
            if(ByteUtil.isSupportDecodeFormat(format)){
                decodeFormat = format;
            }
        }
        // Copied into an effectively final local so the anonymous Runnable can capture it.
        String finalDecodeFormat = decodeFormat;
        // The scan runs on App's executor and this call returns success at once. The barcode
        // arrives later through barcodeCallback, not in this return value.
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] barcodeData = App.getInstance().getBleReader().scanBarcodeToBytes();
                String barcode = ByteUtil.byteToStringByDecodeFormat(barcodeData, finalDecodeFormat);
                LogUtil.i(TAG, "startScan decodeFormat="+ finalDecodeFormat +"  data=" + barcode + "  dataBytes=" + Arrays.toString(barcodeData));
                // Null bytes mean nothing was read and are reported through onBarcodeFail.
                // Otherwise both the decoded text and the raw bytes go into the success result.
                if (barcodeData == null && barcodeCallback != null) {
                    barcodeCallback.invokeAndKeepAlive(onBarcodeFail());
                    return;
                }
                LogUtil.i(TAG, "barcodeCallback=" + barcodeCallback);
                if (barcodeCallback != null) {
                    barcodeCallback.invokeAndKeepAlive(onBarcodeSuccess(barcode, barcodeData));
                }
            }
        });
        return onSuccess("success");
    }

    //stop barcode
    @UniJSMethod(uiThread = false)
    public JSONObject stopBarcode() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "stopBarcode");
        return onSuccessOrFail(App.getInstance().getBleReader().stopScanBarcode());
    }

    @UniJSMethod(uiThread = true)
    public void setKeyEvent(final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        LogUtil.i(TAG, "setKeyEvent");
        // No connection check is made here, unlike removeKeyEvent. Each key press and release is
        // forwarded with its keyCode through the same kept-alive callback.
        App.getInstance().getBleReader().setKeyEventCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keyCode) {
                LogUtil.i(TAG, "onKeyDown: " + keyCode);
                callback.invokeAndKeepAlive(CallBackJson.onKeyDown(keyCode));
            }

            @Override
            public void onKeyUp(int keyCode) {
                LogUtil.i(TAG, "onKeyUp: " + keyCode);
                callback.invokeAndKeepAlive(CallBackJson.onKeyUp(keyCode));
            }
        });
        // This confirmation is sent after the listener is registered, on the same callback that
        // later carries key events.
        callback.invokeAndKeepAlive(onSuccess("success"));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject removeKeyEvent() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "removeKeyEvent");
        // Clearing the listener here and in disconnect stops key events reaching the callback
        // given to setKeyEvent.
        App.getInstance().getBleReader().setKeyEventCallback(null);
        return onSuccess("success");
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBattery() {
        LogUtil.i(TAG, "getBattery");
        // There is no connection check here, unlike the other getters.
        return onInteger(App.getInstance().getBleReader().getBattery());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getTemperature");
        return onInteger(App.getInstance().getBleReader().getTemperature());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getUhfVersion");
        return onString(App.getInstance().getBleReader().getVersion());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getMainboardVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getMainboardVersion");
        return onString(App.getInstance().getBleReader().getSTM32Version());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBluetoothVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getBluetoothVersion");
        HashMap<String,String> hashMap = App.getInstance().getBleReader().getBluetoothVersion();
        // Firmware, hardware and software versions come from the reader's map under the keys
        // FIRMWARE, HARDWARE and SOFTWARE. A missing key gives null for that field.
        return onBluetoothVersion(hashMap.get("FIRMWARE"), hashMap.get("HARDWARE"), hashMap.get("SOFTWARE"));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setBuzzer(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "setBuzzer");
        if (options==null){
            return onFail("params can not be null");
        }
        Boolean buzzer = options.getBoolean("buzzer");
        if (buzzer==null) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setBeep(buzzer));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setBluetoothName(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "setBluetoothName");
        if (options==null){
            return onFail("params can not be null");
        }
        String name = options.getString("name");
        // An empty name is rejected as well as a missing one. Other content and length go to the
        // reader unchecked.
        if (name==null||name.equals("")) {
            return onFail("params error");
        }
        return onSuccessOrFail(App.getInstance().getBleReader().setRemoteBluetoothName(name));
    }


    //reads tags from the buffer while inventory runs and reports them in batches every 200 ms
    private static class ReadTagThread extends Thread {
        /**
         * The same callback startRFID kept alive. Every batch and the final flush go through it.
         */
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        /**
         * A batch is sent once 200 ms have passed since the last batch, and the rest when the
         * loop ends; a quiet reader sends nothing. For example, with the thread started at 0, tags
         * at 50, 120 and 190 ms are held and go out in one callback at 200 ms.
         */
        @Override
        public void run() {
            List<UHFTAGInfo> uhfTagInfoList = new ArrayList<>();
            UHFTAGInfo uhfTagInfo;
            // The clock starts when the thread starts, so the first batch waits at least 200 ms
            // even if tags arrive at once.
            long lastCallbackTime = System.currentTimeMillis();
            // The flag is re-read on every pass, and the loop ends once it becomes false, as
            // stopRFIDInventory sets it.
            while (App.getInstance().bleInventoryFlag) {
                // One tag is taken per pass, and a null means the buffer is empty at that moment.
                uhfTagInfo = App.getInstance().getBleReader().readTagFromBuffer();
                if (uhfTagInfo != null) {


                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);

                    uhfTagInfoList.add(uhfTagInfo);
                }
                // While tags keep arriving they pile into the list until 200 ms have passed, so
                // one callback can carry many tags.
                if (!uhfTagInfoList.isEmpty() && (System.currentTimeMillis() - lastCallbackTime) >= 200) {
                    JSONObject result = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(uhfTagInfoList));
                    callback.invokeAndKeepAlive(result);
                    // The list is reused after each send, and the timer restarts only when a batch
                    // goes out.
                    uhfTagInfoList.clear();
                    lastCallbackTime = System.currentTimeMillis();
                } else if (uhfTagInfo == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged. The loop still ends only when
                        // bleInventoryFlag is cleared.
                        e.printStackTrace();
                    }
                }
            }
            // Tags read after the last batch, including those drained during stopRFIDInventory's
            // 200 ms pause, are sent here so they are not lost when inventory stops.
            if (!uhfTagInfoList.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(uhfTagInfoList)));
            }
        }
    }
}
