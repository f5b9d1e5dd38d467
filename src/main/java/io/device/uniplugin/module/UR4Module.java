/*
 * Exposes a UHF RFID reader to uni-app JavaScript through @UniJSMethod calls, and nearly every
 * call works on the one reader object returned by App.getInstance().getUR4Reader(). The three
 * connect methods release any earlier link, set the transport and initialise on the App executor,
 * then answer once through the JS callback. Most other methods first require the reader to report
 * CONNECTED, then validate the JSON options, call the reader and wrap the outcome with
 * CallBackJson. Continuous inventory starts in startRFID, which hands tag reads to a background
 * ReadTagThread that posts batches until the reader stops inventorying; stopRFID ends it. The
 * module keeps no fields besides TAG, so connection and inventory state live in the reader object.
 */
package io.device.uniplugin.module;

import android.hardware.usb.UsbDevice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;
import io.device.uniplugin.utils.StringUtil;
import io.device.uniplugin.utils.UHFUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * UR4
 */
public class UR4Module extends UniModule {
    private static final String TAG = "UR4Module";

    /**
     * Runs on the UI thread, so only cheap validation happens here and the blocking free/init
     * sequence is moved onto the App executor. The IP must pass StringUtil.isIP. Only a missing or
     * negative port is rejected, so any non-negative integer reaches setIPAndPort. The callback is
     * invoked once with invoke, so JS receives a single result.
     */
    @UniJSMethod(uiThread = true)
    public void connectNetwork(JSONObject options, UniJSCallback callback) {
        LogUtil.i(TAG, "ur4 connectNetwork options=" + options + " callback=" + callback);
        // A null options object is reported through the callback instead of throwing, and nothing
        // is sent to the reader.
        if (options == null) {
            callback.invoke(CallBackJson.onFail("params can not be null"));
            return;
        }
        String ip = options.getString("ip");
        Integer port = options.getInteger("port");
        if (ip == null || !StringUtil.isIP(ip)) {
            callback.invoke(CallBackJson.onFail("ip is invalid"));
            return;
        }
        if (port == null || port < 0) {
            callback.invoke(CallBackJson.onFail("port is invalid"));
            return;
        }
        // The callback is invoked from the executor thread, not from the UI thread this method was
        // dispatched on.
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // free() comes first so the reader is re-initialised with only the new transport.
                // setIPAndPort runs before init so the address is already set when init runs. For
                // example, connecting to a second address while the first is open drops the first
                // link before trying the second.
                App.getInstance().getUR4Reader().free();
                App.getInstance().getUR4Reader().setIPAndPort(ip, port);
                if (App.getInstance().getUR4Reader().init(mUniSDKInstance.getContext())) {
                    callback.invoke(CallBackJson.onSuccess("init success"));
                } else {
                    callback.invoke(CallBackJson.onFail("init fail"));
                }
            }
        });
    }

    /**
     * Same free, configure, init sequence as connectNetwork, but with a serial port name. The name
     * is rejected only when it is null or empty; its format is not checked.
     */
    @UniJSMethod(uiThread = true)
    public void connectRS232(JSONObject options, UniJSCallback callback) {
        LogUtil.i(TAG, "ur4 connectRS232 options=" + options + " callback=" + callback);
        if (options == null) {
            callback.invoke(CallBackJson.onFail("params can not be null"));
            return;
        }
        String uart = options.getString("uart");
        if (uart == null || uart.isEmpty()) {
            callback.invoke(CallBackJson.onFail("uart is invalid"));
            return;
        }
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Any earlier connection is released before setUart, so a failed init leaves the
                // reader with no open link.
                App.getInstance().getUR4Reader().free();
                App.getInstance().getUR4Reader().setUart(uart);
                if (App.getInstance().getUR4Reader().init(mUniSDKInstance.getContext())) {
                    callback.invoke(CallBackJson.onSuccess("success"));
                } else {
                    callback.invoke(CallBackJson.onFail("init fail"));
                }
            }
        });
    }

    /**
     * Takes no options and picks the transport itself. It lists the attached USB devices and uses
     * the first one. For example, with two adapters plugged in, list.get(0) is used and the other
     * is ignored.
     */
    @UniJSMethod(uiThread = true)
    public void connectTypeCToRS232(UniJSCallback callback) {
        LogUtil.i(TAG, "ur4 connectTypeC callback=" + callback);
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // free() runs before the device lookup, so a call that ends in "Device not found"
                // has still dropped any previous connection.
                App.getInstance().getUR4Reader().free();
                List<UsbDevice> list = App.getInstance().getUR4Reader().getUsbDeviceList(mUniSDKInstance.getContext());
                // A null list and an empty list are both treated as no device, and init is not
                // attempted.
                if (list == null || list.size() <= 0) {
                    callback.invoke(CallBackJson.onFail("Device not found"));
                    return;
                }
                App.getInstance().getUR4Reader().setUsbDevice(list.get(0));
                if (App.getInstance().getUR4Reader().init(mUniSDKInstance.getContext())) {
                    callback.invoke(CallBackJson.onSuccess("success"));
                } else {
                    callback.invoke(CallBackJson.onFail("init fail"));
                }
            }
        });
    }

    /**
     * Synchronous and uses no callback. The boolean from free() maps straight to a success or fail
     * object, and the connection state is not checked first.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject disconnect() {
        return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().free());
    }

    /**
     * Registers one listener on the reader. A null callback clears it, so later status changes are
     * no longer reported. invokeAndKeepAlive lets the same JS callback fire on every change. Codes
     * are 0 for disconnected, 1 for connected and 2 for connecting; any other status produces no
     * call.
     */
    @UniJSMethod(uiThread = true)
    public void setConnectionStatusCallback(UniJSCallback callback) {
        LogUtil.i(TAG, "ur4 setConnectionStatusCallback " + callback);
        if (callback == null) {
            LogUtil.e(TAG, "callback is null");
            App.getInstance().getUR4Reader().setConnectionStatusCallback(null);
            return;
        }
        App.getInstance().getUR4Reader().setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object o) {
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    LogUtil.i(TAG, "UR4断开");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(0, "UR4 disconnected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTED) {
                    LogUtil.i(TAG, "UR4连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(1, "UR4 connected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTING) {
                    LogUtil.i(TAG, "UR4正在连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(2, "UR4 connecting"));
                }
            }
        });
    }

    /**
     * Single-shot inventory that returns the result directly. A null tag from the reader, meaning
     * nothing was read, becomes a plain "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startSingle() {
        LogUtil.i(TAG, "ur4 startSingle");
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        UHFTAGInfo data = App.getInstance().getUR4Reader().inventorySingleTag();
        return data != null ? CallBackJson.onJson(UHFUtil.uhfTagToJson(data)) : CallBackJson.onFail("fail");
    }

    /**
     * Has three outcomes: not connected, start a new inventory, or report that one is already
     * running. In the third case no second ReadTagThread is started and the existing thread keeps
     * posting to the callback it was given.
     */
    @UniJSMethod(uiThread = false)
    public void startRFID(UniJSCallback callback) {
        LogUtil.i(TAG, "UR4Module startRFID  ur4InventoryFlag="
                + App.getInstance().getUR4Reader().isInventorying());
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("UR4 is not open"));
        } else if (!App.getInstance().getUR4Reader().isInventorying()) {
            startRFIDInventory(callback);
        } else {
            callback.invoke(CallBackJson.onSuccess("inventory is running"));
        }
    }

    /**
     * The stop result is carried in the message text. Both outcomes are built with onSuccess,
     * holding "success" or "fail", while a disconnected reader gives onFail.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID ur4InventoryFlag=" + App.getInstance().getUR4Reader().isInventorying());
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        } else {
            boolean result = stopRFIDInventory();
            return CallBackJson.onSuccess(result ? "success" : "fail");
        }
    }

    /**
     * Because stopRFID has uiThread = false, the 400 ms pause blocks the calling JS thread. The
     * pause is longer than ReadTagThread's 10 ms idle sleep and its 200 ms batch window. If the
     * sleep is interrupted, the trace is printed and the stop result is still returned.
     */
    private boolean stopRFIDInventory() {
        boolean result = App.getInstance().getUR4Reader().stopInventory();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Static nested class, so it holds no reference to the module instance; its only state is the
     * JS callback and its local batch list. It depends on that callback having been kept alive by
     * startRFIDInventory.
     */
    private static class ReadTagThread extends Thread {
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            List<UHFTAGInfo> infos = new ArrayList<>();
            // The timer starts when the thread starts, so the first batch goes out no earlier than
            // 200 ms in. Example: tags read at 50 and 120 ms are sent together at 200 ms.
            long lastPostTime = System.currentTimeMillis();
            // This flag is the only exit condition. Tags collected in the final window before
            // inventory stops are posted after the loop.
            while (App.getInstance().getUR4Reader().isInventorying()) {
                // A null result is treated as an empty buffer for this pass. The tag is then not
                // added, and the idle sleep below can run.
                UHFTAGInfo uhfTagInfo = App.getInstance().getUR4Reader().readTagFromBuffer();
                if (uhfTagInfo != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                    infos.add(uhfTagInfo);
                }
                //每隔200毫秒回调列表
                if (!infos.isEmpty() && System.currentTimeMillis() - lastPostTime >= 200) {
                    // The batch goes out as one keep-alive callback holding every tag gathered in
                    // the window. For example, three reads within 200 ms produce one call with
                    // three entries. The list is cleared only after sending, and lastPostTime is
                    // reset so the next window starts now.
                    JSONObject jsonData = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(infos));
                    callback.invokeAndKeepAlive(jsonData);
                    infos.clear();
                    lastPostTime = System.currentTimeMillis();
                } else if (uhfTagInfo == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Posts what was collected after the last full window once isInventorying turns false,
            // so no reads are lost on stop. An empty list sends nothing.
            if (!infos.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(infos)));
            }
        }
    }

    /**
     * On a successful start, the first message goes out with invokeAndKeepAlive so the same
     * callback stays usable for the tag batches ReadTagThread posts later. On failure, invoke is
     * used and no thread is started.
     */
    private void startRFIDInventory(UniJSCallback callback) {
        boolean startInventoryTag = App.getInstance().getUR4Reader().startInventoryTag();
        LogUtil.i(TAG, "startRFID: " + startInventoryTag);
        if (startInventoryTag) {
            //启动成功
            callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
            new ReadTagThread(callback).start();
        } else {
            //启动盘存失败
            callback.invoke(CallBackJson.onFail("start inventory fail"));
        }
    }

    /**
     * Checks the connection first, then the options. bank must be 1 to 3, and ptr and cnt must be
     * present and non-negative. data may be empty only when cnt is 0, and any non-empty data must
     * be hex. For example, bank=1, ptr=32, cnt=0, data="" reaches setFilter, while the same call
     * with cnt=96 fails with "data can't be empty".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option=" + options);
        Integer bank = options.getInteger("bank"); // 1:EPC  2:TID  3:USER
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");
        if (bank == null || ptr == null || cnt == null || cnt < 0 || ptr < 0) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 1 || bank > 3) {
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        } else if (cnt > 0 && StringUtil.isEmpty(data)) {
            return CallBackJson.onFail("Parameter data can't be empty");
        } else if (!StringUtil.isEmpty(data) && !StringUtil.isHexString(data)) {
            return CallBackJson.onFail("Parameter data must be hex string");
        } else {
            boolean result = App.getInstance().getUR4Reader().setFilter(bank, ptr, cnt, data);
            LogUtil.i(TAG, "setFilter: " + result);
            return CallBackJson.onSuccessOrFail(result);
        }
    }

    /**
     * bank is limited to 0 to 3. Unlike setFilter, ptr and cnt are not checked for negatives here.
     * The filterData key chooses the reader overload: when it is absent, the four-argument read
     * runs; when it is present, all three filter numbers are required and filterData must be
     * non-empty hex.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + options);
        Integer bank = options.getInteger("bank"); // 0:RESERVED  1:EPC  2:TID  3:USER
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String accessPwd = options.getString("accessPwd"); //密码
        String result = null;
        String filterData = options.getString("filterData"); //过滤数据
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        } else {
            // A filterData given as an empty string counts as present, so it fails the check below
            // and does not fall back to an unfiltered read.
            if (filterData != null) {
                if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData)
                        || !StringUtil.isHexString(filterData)) {
                    LogUtil.d(TAG, "readData: filter params error");
                    return CallBackJson.onFail("filter params error");
                }
                result = App.getInstance().getUR4Reader().readData(accessPwd, filterBank, filterPtr, filterCnt,
                        filterData, bank, ptr, cnt);
            } else {
                result = App.getInstance().getUR4Reader().readData(accessPwd, bank, ptr, cnt);
            }
        }
        LogUtil.i(TAG, "readData: " + result);
        // The string the reader returned, which may be null, is handed to onString unchanged.
        return CallBackJson.onString(result);
    }

    /**
     * Uses the same bank and filter rules as readData. In addition, data must be a non-empty hex
     * string. cnt is not compared with the length of data here, so the reader receives both as
     * given.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd"); //密码
        Integer bank = options.getInteger("bank"); // 0:RESERVED  1:EPC  2:TID  3:USER
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");
        String filterData = options.getString("filterData"); //过滤数据
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data)
                || !StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        } else {
            if (filterData != null) {
                if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData)
                        || !StringUtil.isHexString(filterData)) {
                    LogUtil.d(TAG, "writeData: filter params error");
                    return CallBackJson.onFail("filter params error");
                }
                // The filtered write returns its result directly without the log line that the
                // unfiltered branch writes.
                return CallBackJson.onSuccessOrFail(
                        App.getInstance().getUR4Reader().writeData(accessPwd, filterBank, filterPtr, filterCnt,
                                filterData, bank, ptr, cnt, data));
            } else {
                boolean result = App.getInstance().getUR4Reader().writeData(accessPwd, bank, ptr, cnt, data);
                LogUtil.i(TAG, "writeData: " + result);
                return CallBackJson.onSuccessOrFail(result);
            }
        }
    }

    /**
     * lockBank arrives as a JSON array of integers and is copied into a list. A missing or empty
     * array, a missing lockMode or an empty accessPwd all give "params error". The filter fields
     * then follow the same rules as readData.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd"); //密码
        Integer lockMode = options.getInteger("lockMode");
        JSONArray jsonArray = options.getJSONArray("lockBank");
        ArrayList<Integer> lockBank = new ArrayList<>();
        if (jsonArray != null) {
            // Each element is read with getInteger, in array order, and no values are checked
            // before generateLockCode receives the list.
            for (int i = 0; i < jsonArray.size(); i++) {
                lockBank.add(jsonArray.getInteger(i));
            }
        }
        String filterData = options.getString("filterData"); //过滤数据
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBank.size() == 0) {
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        } else {
            // The lock code is built from the banks and lockMode before the filter fields are
            // checked. It is the only lock argument passed to lockMem.
            String lockCode = App.getInstance().getUR4Reader().generateLockCode(lockBank, lockMode);
            if (filterData != null) {
                if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData)
                        || !StringUtil.isHexString(filterData)) {
                    LogUtil.d(TAG, "lockMem: filter params error");
                    return CallBackJson.onFail("filter params error");
                }
                return CallBackJson.onSuccessOrFail(
                        App.getInstance().getUR4Reader().lockMem(accessPwd, filterBank, filterPtr, filterCnt,
                                filterData, lockCode));
            } else {
                return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().lockMem(accessPwd, lockCode));
            }
        }
    }

    /**
     * Only accessPwd is required. Without filterData the single-argument killTag runs. With
     * filterData, the usual filter checks apply before the filtered overload runs.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd"); //密码
        String filterData = options.getString("filterData"); //过滤数据
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        } else {
            boolean isSuccess;
            // isSuccess is assigned on both branches, because the filter failure returns before it
            // is read.
            if (filterData != null) {
                if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData)
                        || !StringUtil.isHexString(filterData)) {
                    LogUtil.d(TAG, "killTag: filter params error");
                    return CallBackJson.onFail("filter params error");
                }
                isSuccess =
                        App.getInstance().getUR4Reader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
            } else {
                isSuccess = App.getInstance().getUR4Reader().killTag(accessPwd);
            }
            return CallBackJson.onSuccessOrFail(isSuccess);
        }
    }

    /**
     * The frequency mode is read from the "freMode" key and passed to the reader without a range
     * check; only a missing value is rejected.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + options);
        Integer mode = options.getInteger("freMode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        } else {
            return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setFrequencyMode(mode));
        }
    }

    /**
     * Returns the mode integer exactly as the reader reports it, without checking it against any
     * list.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        } else {
            int mode = App.getInstance().getUR4Reader().getFrequencyMode();
            LogUtil.i(TAG, "getFrequencyMode mode=" + mode);
            return CallBackJson.onInteger(mode);
        }
    }

    /**
     * Checks the connection on the UI thread, then applies powers on the executor. Entries are
     * validated as they are processed, so a bad entry stops the loop but the antennas set before
     * it stay set. For example, [{ant:1,power:30},{ant:2}] sets antenna 1 and then reports a
     * params error for the second entry.
     */
    @UniJSMethod(uiThread = true)
    public void setPower(JSONArray antArray, UniJSCallback callback) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("UR4 is disconnected"));
            return;
        }
        LogUtil.i(TAG, "setANT array=" + antArray);
        if (antArray == null || antArray.isEmpty()) {
            callback.invoke(CallBackJson.onFail("params can not be null"));
            return;
        }
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<Integer> failIds = new ArrayList<>();
                boolean succeed = true;
                for (int i = 0; i < antArray.size(); i++) {
                    JSONObject obj = antArray.getJSONObject(i);
                    if (!obj.containsKey("ant") || !obj.containsKey("power")) {
                        callback.invoke(CallBackJson.onFail("params error:" + obj.toJSONString()));
                        return;
                    }
                    // A null AntennaEnum means the number matched no known antenna, and that entry
                    // is rejected like a missing key.
                    AntennaEnum ant = AntennaEnum.getValue(obj.getInteger("ant"));
                    if (ant == null) {
                        callback.invoke(CallBackJson.onFail("params error:" + obj.toJSONString()));
                        return;
                    }
                    Integer power = obj.getInteger("power");
                    if (power == null) {
                        callback.invoke(CallBackJson.onFail("params error:" + obj.toJSONString()));
                        return;
                    }
                    // A reader failure does not stop the loop. The antenna number is recorded and
                    // the remaining entries are still tried.
                    boolean result = App.getInstance().getUR4Reader().setAntennaPower(ant, power);
                    if (!result) {
                        failIds.add(ant.getValue());
                        succeed = false;
                    }
                }
                if (!succeed) {
                    // failIds is printed with List.toString. For example, failures on antennas 1
                    // and 3 give "ant [1, 3] setPower fail".
                    String errMsg = "ant " + failIds + " setPower fail";
                    callback.invoke(CallBackJson.onFail(errMsg));
                } else {
                    callback.invoke(CallBackJson.onSuccess("success"));
                }
            }
        });
    }

    /**
     * Unlike setPower, the reader is queried directly on the UI thread this method is dispatched
     * on. Each entry becomes {ant, power}, using the same keys setPower accepts, so the result can
     * be sent back unchanged.
     */
    @UniJSMethod(uiThread = true)
    public void getPower(UniJSCallback callback) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("UR4 is disconnected"));
        } else {
            LogUtil.i(TAG, "getPower");
            List<AntennaPowerEntity> result = App.getInstance().getUR4Reader().getAntennaPower();
            if (result == null) {
                callback.invoke(CallBackJson.onFail("fail"));
            } else {
                JSONArray jsonArray = new JSONArray();
                for (AntennaPowerEntity entity : result) {
                    JSONObject obj = new JSONObject();
                    obj.put("ant", entity.getAnt().getValue());
                    obj.put("power", entity.getPower());
                    jsonArray.add(obj);
                }
                LogUtil.i(TAG, "getPower array=" + jsonArray);
                callback.invoke(CallBackJson.onJsonArray(jsonArray));
            }
        }
    }

    /**
     * The protocol number is passed to the reader unchecked; only a missing value is rejected.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + options);
        Integer protocol = options.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        } else {
            return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setProtocol(protocol));
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "getProtocol");
        return CallBackJson.onInteger(App.getInstance().getUR4Reader().getProtocol());
    }

    /**
     * The RF link value is read from the "mode" key, not "rfLink", and is passed to the reader
     * unchecked.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + options);
        Integer rfLink = options.getInteger("mode");
        if (rfLink == null) {
            return CallBackJson.onFail("params error");
        } else {
            return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setRFLink(rfLink));
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "getRFLink");
        int mode = App.getInstance().getUR4Reader().getRFLink();
        LogUtil.i(TAG, "getRFLink mode=" + mode);
        return CallBackJson.onInteger(mode);
    }

    /**
     * Read-modify-write of the Gen2 settings. It fetches the current entity, changes only the
     * session and target, and writes the whole entity back, so the other Gen2 fields keep the
     * values just read. If the read returns null, nothing is written.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option=" + options);
        Integer sessionId = options.getInteger("sessionId");
        Integer target = options.getInteger("target");
        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        } else {
            Gen2Entity gen2 = App.getInstance().getUR4Reader().getGen2();
            if (gen2 == null) {
                return CallBackJson.onFail("fail");
            }
            gen2.setQuerySession(sessionId);
            gen2.setQueryTarget(target);
            return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setGen2(gen2));
        }
    }

    /**
     * Returns the same two keys, sessionId and target, that setSession accepts.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2 = App.getInstance().getUR4Reader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        } else {
            JSONObject result = new JSONObject();
            result.put("sessionId", gen2.getQuerySession());
            result.put("target", gen2.getQueryTarget());
            return CallBackJson.onJson(result);
        }
    }

    /**
     * ptr and cnt are required only for mode 2; modes 0 and 1 ignore them. The presence check runs
     * before the range check. For example, mode=2 without ptr gives "params error", mode=5 gives
     * the range message, and mode=0 with no ptr succeeds.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option=" + options);
        //0:EPC  1:EPC+TID  2:EPC+TID+USER
        Integer scanMode = options.getInteger("mode");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        if (scanMode == null || (scanMode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        } else if (scanMode < 0 || scanMode > 2) {
            return CallBackJson.onFail("mode must be 0, 1 or 2");
        } else {
            // The false default is never returned for a valid mode, because the range check above
            // leaves only 0, 1 and 2, and each sets isSuccess.
            boolean isSuccess = false;
            if (scanMode == 0) {
                isSuccess = App.getInstance().getUR4Reader().setEPCMode();
            } else if (scanMode == 1) {
                isSuccess = App.getInstance().getUR4Reader().setEPCAndTIDMode();
            } else if (scanMode == 2) {
                isSuccess = App.getInstance().getUR4Reader().setEPCAndTIDUserMode(ptr, cnt);
            }
            return CallBackJson.onSuccessOrFail(isSuccess);
        }
    }

    /**
     * Maps the user offset and length to ptr and cnt, the same keys setScanMode reads, so the
     * output matches its input.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity entity = App.getInstance().getUR4Reader().getEPCAndTIDUserMode();
        if (entity == null) {
            return CallBackJson.onFail("fail");
        } else {
            JSONObject res = new JSONObject();
            res.put("mode", entity.getMode());
            res.put("ptr", entity.getUserOffset());
            res.put("cnt", entity.getUserLength());
            LogUtil.i(TAG, "getScanMode res=" + res);
            return CallBackJson.onJson(res);
        }
    }

    /**
     * Reads a boolean from the "fastID" key; a missing or non-boolean value gives "params error".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + options);
        Boolean fastId = options.getBoolean("fastID");
        if (fastId == null) {
            return CallBackJson.onFail("params error");
        } else {
            return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setFastID(fastId));
        }
    }

    /**
     * Never returns success: it answers either "UR4 is disconnected" or "Not support".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        return CallBackJson.onFail("Not support");
    }

    /**
     * Reads a boolean from the "tagFocus" key and passes it to the reader; a missing value gives
     * "params error".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject options) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + options);
        Boolean focus = options.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + focus);
        if (focus == null) {
            return CallBackJson.onFail("params error");
        } else {
            return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setTagFocus(focus));
        }
    }

    /**
     * Like getFastID, it returns only the disconnected message or "Not support".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        return CallBackJson.onFail("Not support");
    }

    /**
     * Returns the integer from the reader as is; no unit or conversion is applied here.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "getTemperature");
        int temperature = App.getInstance().getUR4Reader().getTemperature();
        LogUtil.i(TAG, "getTemperature temperature=" + temperature);
        return CallBackJson.onInteger(temperature);
    }

    /**
     * Returns the version string from the reader unchanged through onString.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "getUhfVersion");
        String firmwareVersion = App.getInstance().getUR4Reader().getVersion();
        LogUtil.i(TAG, "getUhfVersion firmwareVersion=" + firmwareVersion);
        return CallBackJson.onString(firmwareVersion);
    }

    /**
     * Every entry is validated and collected before anything is sent, so one bad entry means no
     * antenna state changes. For example, [{ant:1,enable:true},{ant:99,enable:false}] fails on the
     * second entry and setANT is never called. This is unlike setPower, which applies entries as
     * it goes.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setAntEnable(JSONArray array) {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        LogUtil.i(TAG, "setANT array=" + array);
        if (array == null || array.isEmpty()) {
            return CallBackJson.onFail("params can not be null");
        }
        List<AntennaState> antennaStates = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (!obj.containsKey("ant") || !obj.containsKey("enable")) {
                return CallBackJson.onFail("params error:" + obj.toJSONString());
            }
            AntennaEnum ant = AntennaEnum.getValue(obj.getInteger("ant"));
            if (ant == null) {
                return CallBackJson.onFail("params error:" + obj.toJSONString());
            }
            Boolean enable = obj.getBoolean("enable");
            if (enable == null) {

                return CallBackJson.onFail("params error:" + obj.toJSONString());
            }
            antennaStates.add(new AntennaState(ant, enable));
        }
        // All states go to the reader in one setANT call, so the result is a single success or
        // failure for the whole list.
        return CallBackJson.onSuccessOrFail(App.getInstance().getUR4Reader().setANT(antennaStates));
    }

    /**
     * Returns one {ant, enable} object per antenna the reader lists, using the same shape
     * setAntEnable accepts. A null list from the reader becomes "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAntEnable() {
        if (App.getInstance().getUR4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("UR4 is disconnected");
        }
        List<AntennaState> antList = App.getInstance().getUR4Reader().getANT();
        if (antList == null) {
            return CallBackJson.onFail("fail");
        }
        JSONArray jsonArray = new JSONArray();
        for (AntennaState antennaState : antList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ant", antennaState.getAntennaName().getValue());
            jsonObject.put("enable", antennaState.isEnable());
            jsonArray.add(jsonObject);
        }
        LogUtil.i(TAG, "getANT jsonArray=" + jsonArray);
        return CallBackJson.onJsonArray(jsonArray);
    }
}
