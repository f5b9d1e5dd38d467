/*
 * Exposes a USB-attached UHF RFID reader to the JavaScript side of a uni-app page. Each annotated
 * method checks the connection state of the reader held by the App singleton, reads and validates
 * fields from a JSON option object, calls the reader, and wraps the outcome in a CallBackJson
 * result. open registers a status listener and initializes the reader, every other operation
 * expects the state CONNECTED, and close releases the reader. Continuous inventory is split
 * between startRFID/stopRFID, which toggle the shared App.usbInventoryFlag, and a background
 * ReadTagThread that drains the reader's tag buffer while that flag is true and pushes batches to
 * a kept-alive JS callback.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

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
import java.util.List;

public class USBModule extends UniModule {

    private static final String TAG = "UsbModule";

    /**
     * Reports in two ways. The returned JSON gives only the immediate result of this call. The
     * callback is kept alive and receives code 0 for DISCONNECTED, 1 for CONNECTED and 2 for
     * CONNECTING on every later status change. Any other status reaches the listener but invokes
     * nothing.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject open(UniJSCallback callback) {
        LogUtil.i(TAG, "usb open--");
        // The listener is registered before init is attempted, so any status change reported while
        // init runs already has somewhere to go.
        App.getInstance().getUsbReader().setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(final ConnectionStatus connectionStatus, final Object device) {
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    LogUtil.i(TAG, "USB断开");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(0, "USB disconnected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTED) {
                    LogUtil.i(TAG, "USB连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(1, "USB connected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTING) {
                    LogUtil.i(TAG, "USB正在连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(2, "USB connecting"));
                }
            }
        });
        // Only a DISCONNECTED reader is initialized. CONNECTED fails with "already open", and
        // every other state, such as CONNECTING, is treated as an open still in progress and fails
        // without calling init again.
        ConnectionStatus connectionStatus = App.getInstance().getUsbReader().getConnectStatus();
        if (connectionStatus == ConnectionStatus.DISCONNECTED) {
            // init receives the Android Context of the uni-app instance, and its boolean alone
            // decides whether the returned JSON is success or failure.
            boolean result = App.getInstance().getUsbReader().init(mUniSDKInstance.getContext());
            if (result) {
                LogUtil.i(TAG, "init success");
                return CallBackJson.onSuccess("USB open success");
            } else {
                LogUtil.i(TAG, "init fail");
                return CallBackJson.onFail("USB open fail");
            }
        } else if (connectionStatus == ConnectionStatus.CONNECTED) {
            LogUtil.i(TAG, "USB已连接");
            return CallBackJson.onFail("USB already open");
        } else {
            LogUtil.i(TAG, "USB连接状态未知");
            return CallBackJson.onFail("USB opening");
        }
    }

    /**
     * Refuses unless the state is CONNECTED, so closing a reader that is connecting or
     * disconnected gives "USB is not opened" and frees nothing.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        LogUtil.i(TAG, "close--");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not opened");
        }
        // The status and key listeners are cleared only when freeUsbReader reports success, so a
        // failed release leaves both JS callbacks registered.
        boolean result = App.getInstance().freeUsbReader();
        if (result) {
            App.getInstance().getUsbReader().setConnectionStatusCallback(null);
            App.getInstance().getUsbReader().setKeyEventCallback(null);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * Runs one single-tag inventory and converts the tag with UHFUtil.uhfTagToJson. A null result
     * from the reader becomes "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startSingle() {
        UHFTAGInfo uhfTagInfo = App.getInstance().getUsbReader().inventorySingleTag();
        if (uhfTagInfo != null) {
            return CallBackJson.onJson(UHFUtil.uhfTagToJson(uhfTagInfo));
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * The callback can end in three ways: not connected gives a one-shot failure; an inventory
     * already flagged as running gives a one-shot success "inventory is running" without starting
     * another thread; otherwise inventory starts and the same callback is kept alive for the tag
     * batches that follow.
     */
    @UniJSMethod(uiThread = false)
    public void startRFID(UniJSCallback callback) {
        LogUtil.i(TAG, "UsbModule startRFID   " + App.getInstance().usbInventoryFlag);
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("USB is not open"));
        } else if (!App.getInstance().usbInventoryFlag) {
            boolean result = App.getInstance().getUsbReader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: " + result);
            if (result) {
                // The flag must be true before the thread starts, because ReadTagThread's loop
                // condition reads it and would exit at once if it were still false.
                App.getInstance().usbInventoryFlag = true;
                // invokeAndKeepAlive rather than invoke, since ReadTagThread reuses this callback
                // for every tag list it sends afterwards.
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                new ReadTagThread(callback).start();
            } else {
                callback.invoke(CallBackJson.onFail("start inventory fail"));
            }
        } else {
            callback.invoke(CallBackJson.onSuccess("inventory is running"));
        }
    }

    /**
     * Fails only when the reader is not connected. A stop that the reader rejects still returns
     * through onSuccess, with the message "fail", so JS must look at the message to tell the two
     * apart.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID usbInventoryFlag=" + App.getInstance().usbInventoryFlag);
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        boolean result = stopRFIDInventory();
        return CallBackJson.onSuccess(result ? "success" : "fail");
    }

    /**
     * Stops the reader, waits 400 ms, and only then clears the shared flag. During the wait
     * ReadTagThread is still looping and can drain tags the reader buffered before stopping. After
     * the flag turns false the thread leaves its loop on its next check. The flag is cleared even
     * when stopInventory returns false, so the reading thread ends either way.
     */
    private boolean stopRFIDInventory() {
        boolean result = App.getInstance().getUsbReader().stopInventory();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        App.getInstance().usbInventoryFlag = false;
        return result;
    }

    /**
     * Expects bank, ptr, cnt and data. For example, {bank:1, ptr:32, cnt:16, data:"ABCD"} passes
     * every check, while bank 0 is rejected with the 1-3 range message even though readData and
     * writeData accept 0.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option=" + option);
        // fastjson's getInteger yields null for an absent key, which is why each Integer is
        // null-checked before it is unboxed in the comparisons.
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");
        // Nulls and negative ptr or cnt are rejected before the bank range check, so a missing
        // bank reports "params error", not the range message.
        if ((bank == null) || (ptr == null) || (cnt == null) || (cnt < 0) || (ptr < 0)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        if ((bank < 1) || (bank > 3)) {
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        }
        // data is required only when cnt is above zero; with cnt 0 this check is skipped and the
        // hex check below still runs on whatever data holds.
        if ((cnt > 0) && StringUtil.isEmpty(data)) {
            return CallBackJson.onFail("Parameter data can't be empty");
        }
        if (!StringUtil.isHexString(data)) {
            return CallBackJson.onFail("Parameter data must be hex string");
        }
        boolean result = App.getInstance().getUsbReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + result);
        // onSuccessOrFail maps the reader's boolean directly onto a success or failure result.
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * Requires bank (0-3), ptr, cnt and a non-empty accessPwd. Filtering is opt-in: the mere
     * presence of a filterData key selects the filtered overload, and then every filter field must
     * be present and filterData must be non-empty hex.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + option);
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String accessPwd = option.getString("accessPwd");
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if ((bank == null) || (ptr == null) || (cnt == null) || StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }
        if ((bank < 0) || (bank > 3)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        String result;
        // The test is on null, not on emptiness. A missing filterData means no filter, while
        // filterData:"" enters this branch and fails with "filter params error".
        if (filterData != null) {
            if ((filterBank == null) || (filterPtr == null) || (filterCnt == null) || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // Argument order for the filtered overload: password, then the filter's bank, pointer,
            // count and data, then the bank, pointer and count to read.
            result = App.getInstance().getUsbReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            result = App.getInstance().getUsbReader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + result);
        // The read result goes back unchanged through onString. No failure case is mapped to
        // onFail here, so JS receives whatever string the reader returned.
        return CallBackJson.onString(result);
    }

    /**
     * Validates like readData and also requires data to be non-empty hex. The length of data is
     * not compared with cnt here; the reader receives both as given.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if ((bank == null) || (ptr == null) || (cnt == null) || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data) || !StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }
        if ((bank < 0) || (bank > 3)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        // A non-null filterData switches to the filtered overload exactly as in readData, and the
        // written data comes last in its argument list.
        if (filterData != null) {
            if ((filterBank == null) || (filterPtr == null) || (filterCnt == null) || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            boolean result = App.getInstance().getUsbReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            boolean result = App.getInstance().getUsbReader().writeData(accessPwd, bank, ptr, cnt, data);
            LogUtil.i(TAG, "writeData: " + result);
            return CallBackJson.onSuccessOrFail(result);
        }
    }

    /**
     * Requires accessPwd, lockMode and at least one entry in the lockBank array. These are
     * combined by the reader's generateLockCode into the code string that lockMem sends, with or
     * without a tag filter.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");
        Integer lockMode = option.getInteger("lockMode");
        JSONArray lockBankArray = option.getJSONArray("lockBank");
        ArrayList<Integer> lockBank = new ArrayList<>();
        // The JSON array is copied element by element into an ArrayList<Integer>, in array order
        // and with duplicates kept. A missing lockBank leaves the list empty.
        if (lockBankArray != null) {
            for (int i = 0; i < lockBankArray.size(); i++) {
                lockBank.add(lockBankArray.getInteger(i));
            }
        }
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        // Testing the list size after the copy makes an absent lockBank key and an empty array
        // fail the same way.
        if (StringUtil.isEmpty(accessPwd) || (lockMode == null) || (lockBank.size() == 0)) {
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }
        // The lock code is generated before the filter fields are validated, so it is computed
        // even when the call then fails with "filter params error".
        String lockCode = App.getInstance().getUsbReader().generateLockCode(lockBank, lockMode);
        boolean result;
        if (filterData != null) {
            if ((filterBank == null) || (filterPtr == null) || (filterCnt == null) || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            result = App.getInstance().getUsbReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
        } else {
            result = App.getInstance().getUsbReader().lockMem(accessPwd, lockCode);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * Only accessPwd is required. The optional filter follows the same null-versus-present rule as
     * readData, choosing between the filtered and unfiltered killTag overloads.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }
        boolean result;
        if (filterData != null) {
            if ((filterBank == null) || (filterPtr == null) || (filterCnt == null) || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            result = App.getInstance().getUsbReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            result = App.getInstance().getUsbReader().killTag(accessPwd);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * freMode is passed to the reader without a range check; the reader's boolean alone decides
     * success.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + option);
        Integer freMode = option.getInteger("freMode");
        if (freMode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setFrequencyMode(freMode);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * Returns the reader's integer mode through onInteger without mapping any value to a failure.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        int freMode = App.getInstance().getUsbReader().getFrequencyMode();
        return CallBackJson.onInteger(freMode);
    }

    /**
     * power is forwarded without a range check; the reader's boolean decides success or failure.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPower option=" + option);
        Integer power = option.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setPower(power);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * The reported power is returned as an integer unchanged, whatever value the reader gives.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getPower");
        int power = App.getInstance().getUsbReader().getPower();
        return CallBackJson.onInteger(power);
    }

    /**
     * protocol is forwarded as given; only a missing value is rejected here.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + option);
        Integer protocol = option.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getProtocol");
        int protocol = App.getInstance().getUsbReader().getProtocol();
        return CallBackJson.onInteger(protocol);
    }

    /**
     * mode is forwarded to setRFLink as given; only a missing value is rejected.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + option);
        Integer mode = option.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getRFLink");
        int rfLink = App.getInstance().getUsbReader().getRFLink();
        return CallBackJson.onInteger(rfLink);
    }

    /**
     * Read-modify-write of the reader's Gen2 settings: the current Gen2Entity is fetched, only its
     * query session and target are replaced, and the whole entity is written back, so every other
     * Gen2 field keeps the value the reader reported.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option=" + option);
        Integer sessionId = option.getInteger("sessionId");
        Integer target = option.getInteger("target");
        if ((sessionId == null) || (target == null)) {
            return CallBackJson.onFail("params error");
        }
        Gen2Entity gen2 = App.getInstance().getUsbReader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }
        gen2.setQuerySession(sessionId);
        gen2.setQueryTarget(target);
        boolean result = App.getInstance().getUsbReader().setGen2(gen2);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * Returns {sessionId, target}, the same keys that setSession reads, so the result can be
     * passed straight back to setSession. A null Gen2Entity from the reader becomes "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2 = App.getInstance().getUsbReader().getGen2();
        if (gen2 != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", gen2.getQuerySession());
            jsonObject.put("target", gen2.getQueryTarget());
            return CallBackJson.onJson(jsonObject);
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * mode 0 calls setEPCMode, 1 calls setEPCAndTIDMode, and 2 calls setEPCAndTIDUserMode with ptr
     * and cnt. For example, {mode:2, ptr:0, cnt:6} reaches setEPCAndTIDUserMode(0, 6); {mode:2,
     * ptr:0} fails with "params error"; {mode:5} fails with "mode must be 0, 1 or 2".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option=" + option);
        Integer mode = option.getInteger("mode");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        // ptr and cnt are required only for mode 2 and are ignored for modes 0 and 1. The null
        // test comes first so that the range comparison below never unboxes a null mode.
        if ((mode == null) || ((mode == 2) && ((ptr == null) || cnt == null))) {
            return CallBackJson.onFail("params error");
        }
        if ((mode < 0) || (mode > 2)) {
            return CallBackJson.onFail("mode must be 0, 1 or 2");
        }
        // Initialized because the if-chain below has no final else, so the compiler cannot see
        // that the range check has already guaranteed that one branch runs.
        boolean result = false;
        if (mode == 0) {
            result = App.getInstance().getUsbReader().setEPCMode();
        } else if (mode == 1) {
            result = App.getInstance().getUsbReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            result = App.getInstance().getUsbReader().setEPCAndTIDUserMode(ptr, cnt);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * Reads the inventory mode with getEPCAndTIDUserMode and returns it under the keys setScanMode
     * accepts: mode, ptr for the user offset, and cnt for the user length.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity inventoryModeEntity = App.getInstance().getUsbReader().getEPCAndTIDUserMode();
        if (inventoryModeEntity != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mode", inventoryModeEntity.getMode());
            jsonObject.put("ptr", inventoryModeEntity.getUserOffset());
            jsonObject.put("cnt", inventoryModeEntity.getUserLength());
            return CallBackJson.onJson(jsonObject);
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * fastjson's getBoolean gives null for a missing key, which is rejected; otherwise the flag is
     * forwarded unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + option);
        Boolean fastID = option.getBoolean("fastID");
        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setFastID(fastID);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * The reader reports an int. 1 becomes true and 0 becomes false, both with message "success",
     * and any other value, such as -1, becomes "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        int result = App.getInstance().getUsbReader().getFastID();
        if (result == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (result == 0) {
            return CallBackJson.onBoolean(false, "success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * Same pattern as setFastID: a required boolean, forwarded unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + option);
        Boolean tagFocus = option.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setTagFocus(tagFocus);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * getTagfocus returns an int with the same 1/0/other mapping as getFastID.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        int result = App.getInstance().getUsbReader().getTagfocus();
        if (result == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (result == 0) {
            return CallBackJson.onBoolean(false, "success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * Runs on the UI thread, unlike the other methods. A null callback returns silently because
     * there is nowhere to report. Key presses and the initial success message all arrive at the
     * same kept-alive JS function, so JS tells them apart by the payload that CallBackJson builds.
     */
    @UniJSMethod(uiThread = true)
    public void setKeyEvent(final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("USB is not connected"));
            return;
        }
        LogUtil.i(TAG, "setKeyEvent");
        // Each onKeyDown and onKeyUp forwards the raw keyCode, with invokeAndKeepAlive so the
        // callback survives every press.
        App.getInstance().getUsbReader().setKeyEventCallback(new KeyEventCallback() {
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
        // Sent only after the listener is in place, and kept alive so that later key events can
        // still use the callback.
        callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
    }

    /**
     * Clears the key listener, after which the callback given to setKeyEvent receives no more key
     * events. It acts only while the reader is connected.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject removeKeyEvent() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "removeKeyEvent");
        App.getInstance().getUsbReader().setKeyEventCallback(null);
        return CallBackJson.onSuccess("success");
    }

    /**
     * Returns the battery value the reader reports, as an integer and unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBattery() {
        LogUtil.i(TAG, "getBattery");
        int battery = App.getInstance().getUsbReader().getBattery();
        return CallBackJson.onInteger(battery);
    }

    /**
     * The temperature is returned exactly as the reader's int, with no scaling here.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getTemperature");
        int temperatureInt = App.getInstance().getUsbReader().getTemperature();
        return CallBackJson.onInteger(temperatureInt);
    }

    /**
     * The version string is returned through onString as the reader gives it.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getUhfVersion");
        String version = App.getInstance().getUsbReader().getVersion();
        return CallBackJson.onString(version);
    }

    /**
     * Reads the mainboard version through getSTM32Version and returns the string unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getMainboardVersion() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "getMainboardVersion");
        String mbVersion = App.getInstance().getUsbReader().getSTM32Version();
        return CallBackJson.onString(mbVersion);
    }

    /**
     * The JSON key "buzzer" maps onto the reader's setBeep; a missing key is rejected.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBuzzer(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "setBuzzer");
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean enabled = option.getBoolean("buzzer");
        if (enabled == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getUsbReader().setBeep(enabled);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * option is optional. decodeFormat starts as "Default" and is replaced only when
     * ByteUtil.isSupportDecodeFormat accepts the supplied value, so an unknown or missing format
     * falls back to "Default" without an error.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startBarcode(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        String decodeFormat = "Default";
        if (option != null) {
            String format = option.getString("decodeFormat");
            if (ByteUtil.isSupportDecodeFormat(format)) {
                decodeFormat = format;
            }
        }
        // The bytes are converted and logged before they are checked. Success or failure is then
        // decided by whether dataBytes is null, not by the converted string.
        byte[] dataBytes = App.getInstance().getUsbReader().scanBarcodeToBytes();
        String data = ByteUtil.byteToStringByDecodeFormat(dataBytes, decodeFormat);
        LogUtil.i(TAG, "startScan decodeFormat=" + decodeFormat + "  data=" + data + "  dataBytes=" + Arrays.toString(dataBytes));
        if (dataBytes != null) {
            return CallBackJson.onBarcodeSuccess(data);
        } else {
            return CallBackJson.onBarcodeFail();
        }
    }

    /**
     * Static nested class, so it holds no reference to the module. It shares state only through
     * the App singleton's flag and reader and through the callback it receives.
     */
    private static class ReadTagThread extends Thread {
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Holds the tags read since the last report; it is cleared after each batch is sent,
            // so no tag is sent twice.
            List<UHFTAGInfo> uhfTagInfoList = new ArrayList<>();
            long lastInvokeTime = System.currentTimeMillis();
            // No interrupt check is made; the loop ends only when stopRFIDInventory sets the
            // shared flag to false.
            while (App.getInstance().usbInventoryFlag) {
                // A null result means the buffer has no tag at that moment, which sends the loop
                // to the short sleep below.
                UHFTAGInfo uhfTagInfo = App.getInstance().getUsbReader().readTagFromBuffer();
                if (uhfTagInfo != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                    uhfTagInfoList.add(uhfTagInfo);
                }
                long curTime = System.currentTimeMillis();
                // Worked example: with lastInvokeTime at 1000 ms, tags read at 1050 and 1120
                // give costs of 50 and 120 and are held; at 1200 the cost is 200, so both go out
                // in one list.
                long cost = curTime - lastInvokeTime;
                // report collected tags to JS in batches, at most every 200 ms
                if (!uhfTagInfoList.isEmpty() && cost >= 200) {
                    JSONObject jsonObject = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(uhfTagInfoList));
                    callback.invokeAndKeepAlive(jsonObject);
                    uhfTagInfoList.clear();
                    // Reset from a fresh clock reading rather than curTime, so the time spent
                    // building and invoking the JSON counts toward the next 200 ms interval.
                    lastInvokeTime = System.currentTimeMillis();
                } else if (uhfTagInfo == null) {
                    try {
                        // Pauses 10 ms when the buffer is empty instead of polling in a tight
                        // loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed and the loop continues; only the flag stops
                        // it.
                        e.printStackTrace();
                    }
                }
            }
            if (!uhfTagInfoList.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(uhfTagInfoList)));
            }
        }
    }


}
