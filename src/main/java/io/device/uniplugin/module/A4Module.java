/*
 * Exposes the A4 UHF reader to uni-app JavaScript. Each method annotated with UniJSMethod takes
 * the reader from App.getInstance().getA4Reader(), usually checks that it is CONNECTED, validates
 * a JSONObject or JSONArray of options, makes one or a few reader calls and wraps the outcome with
 * CallBackJson. open registers a connection-status callback and initialises the reader, and close
 * frees it. Continuous reading is coordinated through the shared App field a4InventoryFlag:
 * startRFID sets it and starts a ReadTagThread that polls the reader buffer and pushes tag batches
 * through a kept-alive callback, and stopRFID clears it to end that loop. Read, write, lock and
 * kill switch to their filtered reader calls whenever a filterData key is present.
 */
package io.device.uniplugin.module;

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
 * Keeps no per-instance state. Every method reaches the reader through App.getInstance(), so all
 * module instances share one reader, one connection-status callback and one inventory flag.
 */
public class A4Module extends UniModule {
    private static final String TAG = "A4Module";


    /**
     * 打开模块，callback 持续接收连接状态变化
     */
    @UniJSMethod(uiThread = false)
    public JSONObject open(UniJSCallback callback) {
        LogUtil.i(TAG, "a4 open--");
        // The status listener is registered before init is called, so CONNECTING and CONNECTED
        // changes raised during initialisation already reach JavaScript. Codes are 0 for
        // disconnected, 1 for connected and 2 for connecting. invokeAndKeepAlive keeps the same
        // callback usable for every later change. Any other status value is ignored.
        App.getInstance().getA4Reader().setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object o) {
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    LogUtil.i(TAG, "A4断开");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(0, "A4 disconnected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTED) {
                    LogUtil.i(TAG, "A4连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(1, "A4 connected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTING) {
                    LogUtil.i(TAG, "A4正在连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(2, "A4 connecting"));
                }
            }
        });


        // Only a DISCONNECTED reader is initialised. The method's return value reports this
        // attempt, while later status changes arrive through the callback registered above.
        ConnectionStatus connectionStatus = App.getInstance().getA4Reader().getConnectStatus();
        if (connectionStatus == ConnectionStatus.DISCONNECTED) {//断开状态
            // Initialisation needs the Android context of the uni-app instance that called this
            // module.
            boolean result = App.getInstance().getA4Reader().init(mUniSDKInstance.getContext());
            if (result) {
                LogUtil.i(TAG, "init success");
                return CallBackJson.onSuccess("A4 open success");
            } else {
                LogUtil.i(TAG, "init fail");
                return CallBackJson.onFail("A4 open fail");
            }
        } else if (connectionStatus == ConnectionStatus.CONNECTED) {//已连接状态
            LogUtil.i(TAG, "A4已连接");
            // A reader that is already connected is reported as a failure, but the callback
            // registered above still replaces the earlier one.
            return CallBackJson.onFail("A4 already open");
        } else //正在连接状态
        {
            LogUtil.i(TAG, "A4连接状态未知");
            // Any status other than DISCONNECTED or CONNECTED lands here and is treated as a
            // connection still in progress.
            return CallBackJson.onFail("A4 opening");
        }
    }

    /**
     * 关闭模块
     */
    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        LogUtil.i(TAG, "close--");
        // close refuses unless the status is exactly CONNECTED, so a reader that is still
        // connecting cannot be freed through this method.
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not opened");
        }

        boolean result = App.getInstance().freeA4Reader();
        if (result) {
            // The status callback is cleared only after freeing succeeds. If freeA4Reader returns
            // false, the callback from open keeps receiving changes.
            App.getInstance().getA4Reader().setConnectionStatusCallback(null);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }


    /**
     * 单次读取uhf
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startSingle() {
        // No connection check is made here. A null tag from inventorySingleTag becomes a plain
        // "fail", and any tag read is converted to JSON by UHFUtil.
        UHFTAGInfo uhftagInfo = App.getInstance().getA4Reader().inventorySingleTag();
        if (uhftagInfo != null) {
            return CallBackJson.onJson(UHFUtil.uhfTagToJson(uhftagInfo));
        }
        return CallBackJson.onFail("fail");
    }

    /**
     * 开启连续读取uhf
     *
     */
    @UniJSMethod(uiThread = false)
    public void startRFID(final UniJSCallback callback) {
        // The callback may be invoked many times: first with the start result, then with every tag
        // batch from ReadTagThread.
        LogUtil.i(TAG, "A4Module startRFID  a4InventoryFlag=" + App.getInstance().a4InventoryFlag);
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("A4 is not open"));
            return;
        }

        // The shared flag prevents a second reader thread. A call made while inventory runs gets a
        // single success message and starts nothing.
        if (!App.getInstance().a4InventoryFlag) {
            boolean result = App.getInstance().getA4Reader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: " + result);
            if (result) {
                // The flag is set before the thread starts, because ReadTagThread's loop exits at
                // once if it finds the flag false.
                App.getInstance().a4InventoryFlag = true;
                // The first message is sent with invokeAndKeepAlive so the same callback can still
                // deliver tag batches afterwards.
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                ReadTagThread readTagThread = new ReadTagThread(callback);
                readTagThread.start();
            } else {
                // On a failed start the flag stays false. The callback is used once with invoke,
                // so no batches will follow.
                callback.invoke(CallBackJson.onFail("start inventory fail"));
            }
        } else {
            callback.invoke(CallBackJson.onSuccess("inventory is running"));
        }
    }

    /**
     * 停止连续读取
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID a4InventoryFlag=" + App.getInstance().a4InventoryFlag);
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        // Only the message carries the stop outcome. The response is onSuccess even when
        // stopInventory returned false, with "fail" as its message.
        boolean result = stopRFIDInventory();
        return CallBackJson.onSuccess(result ? "success" : "fail");
    }

    /**
     * Stops inventory on the reader, waits 400 ms and only then clears a4InventoryFlag. During
     * that pause ReadTagThread keeps polling the buffer and sending batches. The flag is cleared
     * even if the sleep is interrupted.
     */
    private boolean stopRFIDInventory() {
        boolean result = App.getInstance().getA4Reader().stopInventory();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        App.getInstance().a4InventoryFlag = false;
        return result;
    }

    /**
     * 连续读取线程
     */
    private static class ReadTagThread extends Thread {
        /**
         * The JavaScript callback kept alive by startRFID. Every batch is delivered through it
         * until the loop ends.
         */
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Tags are gathered here between deliveries, so JavaScript receives lists rather than
            // one call per tag.
            List<UHFTAGInfo> tagInfos = new ArrayList<>();
            long lastInvokeTime = System.currentTimeMillis();
            // The loop runs until stopRFIDInventory clears the shared flag. Each pass reads at
            // most one tag from the reader buffer.
            while (App.getInstance().a4InventoryFlag) {
                UHFTAGInfo info = App.getInstance().getA4Reader().readTagFromBuffer();
                if (info != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + info);
                    tagInfos.add(info);
                }
                // A batch goes out only when it holds at least one tag and 200 ms have passed
                // since the last send. For example, tags read at 50, 120 and 190 ms after a send
                // wait together, and a tag read at 210 ms makes the list of four go out in one
                // call.
                if (!tagInfos.isEmpty() && System.currentTimeMillis() - lastInvokeTime >= 200) {
                    JSONObject json = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagInfos));
                    callback.invokeAndKeepAlive(json);
                    // The list is cleared after each send, so no tag is reported twice. The timer
                    // restarts from the moment of delivery.
                    tagInfos.clear();
                    lastInvokeTime = System.currentTimeMillis();
                } else if (info == null) {
                    try {
                        //读取不成功，休眠
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The tags read since the last batch go out once inventory has stopped.
            if (!tagInfos.isEmpty()) {
                // Tags read after the last timed send, including those gathered during the 400 ms
                // stop pause, are flushed here in one final batch.
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagInfos)));
            }
        }
    }

    /**
     * 设置过滤区
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }

        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        //设置过滤
        LogUtil.i(TAG, "setFilter option=" + option);
        Integer bank = option.getInteger("bank");//1-3
        Integer ptr = option.getInteger("ptr");//起始地址
        Integer cnt = option.getInteger("cnt");//长度
        String data = option.getString("data");//数据
        // bank, ptr and cnt are required. Negative ptr or cnt is rejected before the bank range
        // check.
        if (bank == null || ptr == null || cnt == null || cnt<0 || ptr<0) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        // Filter banks are limited to 1–3, unlike readData and writeData, which accept bank 0.
        if(bank<1 || bank>3)
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        // A cnt of 0 may come with empty data, so {bank:1, ptr:32, cnt:0} passes. Any positive cnt
        // needs data.
        if(cnt>0 && StringUtil.isEmpty(data))
            return CallBackJson.onFail("Parameter data can't be empty");
        // When data is given it must be hex, whatever the value of cnt.
        if(!StringUtil.isEmpty(data) && !StringUtil.isHexString(data))
            return CallBackJson.onFail("Parameter data must be hex string");
        boolean result = App.getInstance().getA4Reader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + result);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 读取标签指定内容
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }

        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + option);
        Integer bank = option.getInteger("bank");//0-3
        Integer ptr = option.getInteger("ptr");//起始地址
        Integer cnt = option.getInteger("cnt");//长度
        String accessPwd = option.getString("accessPwd");//密码
        String filterData = option.getString("filterData");//筛选数据
        Integer filterBank = option.getInteger("filterBank");//筛选区域, 0-3
        Integer filterPtr = option.getInteger("filterPtr");//筛选起始地址
        Integer filterCnt = option.getInteger("filterCnt");//筛选数据长度
        // bank, ptr, cnt and a non-empty accessPwd are required for both the plain and the
        // filtered read.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }
        // Target bank must be 0–3. ptr and cnt are passed on without range checks.
        if(bank<0 || bank>3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        String result;

        // The filtered path is chosen by the presence of filterData, not by its content. An empty
        // filterData string leads to "filter params error" rather than to an unfiltered read.
        if (filterData != null) {//按筛选条件匹配
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // In the filtered call the filter arguments come first, followed by the bank, ptr and
            // cnt of the area to read.
            result = App.getInstance().getA4Reader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            //按照标签选中内容读取
            result = App.getInstance().getA4Reader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + result);
        // The reader's string result is returned as is, so a failed read is not turned into onFail
        // here.
        return CallBackJson.onString(result);
    }

    /**
     * 写标签指定内容
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");//密码
        Integer bank = option.getInteger("bank");//0-3
        Integer ptr = option.getInteger("ptr");//起始地址
        Integer cnt = option.getInteger("cnt");//长度
        String data = option.getString("data");//写入数据
        String filterData = option.getString("filterData");//筛选数据
        Integer filterBank = option.getInteger("filterBank");//筛选区域, 0-3
        Integer filterPtr = option.getInteger("filterPtr");//筛选起始地址
        Integer filterCnt = option.getInteger("filterCnt");//筛选数据长度

        // Besides the read parameters, a write needs non-empty hex data. The data length is not
        // compared with cnt here.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data)|| !StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }
        if(bank<0 || bank>3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        // As in readData, any filterData key selects the filtered write, and all three filter
        // numbers and hex filter data must then be valid.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            boolean result = App.getInstance().getA4Reader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            boolean result = App.getInstance().getA4Reader().writeData(accessPwd, bank, ptr, cnt, data);
            LogUtil.i(TAG, "writeData: " + result);
            return CallBackJson.onSuccessOrFail(result);
        }
    }

    /**
     * 锁定标签指定内容
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }

        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        //锁定
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");

        Integer lockMode = option.getInteger("lockMode");
        // lockBank is read as a JSON array of integers and copied into an ArrayList for
        // generateLockCode. A missing array leaves the list empty.
        JSONArray jsonArray = option.getJSONArray("lockBank");

        ArrayList<Integer> lockBank = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                lockBank.add(jsonArray.getInteger(i));
            }
        }

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        // A missing password, a missing lockMode or an empty lockBank list rejects the call.
        // Values inside lockBank are not range-checked.
        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBank.size() == 0) {
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }
        // The lock code is built from lockBank and lockMode before the filter parameters are
        // checked, and the same code is used by both lock paths.
        String lockData = App.getInstance().getA4Reader().generateLockCode(lockBank, lockMode);
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            boolean result = App.getInstance().getA4Reader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockData);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            boolean result = App.getInstance().getA4Reader().lockMem(accessPwd, lockData);
            return CallBackJson.onSuccessOrFail(result);
        }

    }

    /**
     * 销毁标签
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }

        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        //销毁
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        // Only the access password is required. With no filterData the kill is sent without a
        // filter.
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }

        // Any filterData key selects the filtered kill, and all filter fields must then be present
        // and hex-valid.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            boolean result = App.getInstance().getA4Reader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            boolean result = App.getInstance().getA4Reader().killTag(accessPwd);
            return CallBackJson.onSuccessOrFail(result);
        }
    }

    /**
     * 设置频率
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + option);
        // freMode is passed to the reader without a range check, so validating the value is left
        // to setFrequencyMode.
        Integer freMode = option.getInteger("freMode");

        if (freMode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getA4Reader().setFrequencyMode(freMode);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取频率
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        // The reader's integer is returned unchanged.
        int res = App.getInstance().getA4Reader().getFrequencyMode();
        LogUtil.i(TAG, "getFrequencyMode mode=" + res);
        return CallBackJson.onInteger(res);
    }

    /**
     * 设置通道功率
     */
    @UniJSMethod(uiThread = true)
    public void setPower(final JSONArray antArray, final UniJSCallback callback) {
        // Both checks run on the calling thread. The per-antenna work happens in the runnable
        // below, and the callback is answered from there.
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("A4 is not connected"));
            return;
        }
        LogUtil.i(TAG, "setANT array=" + antArray);
        if (antArray == null || antArray.isEmpty()) {
            callback.invoke(CallBackJson.onFail("params can not be null"));
            return;
        }
        // The loop runs inside a runnable given to App.getInstance().execute, so this method
        // returns before any antenna is set.
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<Integer> failIds = new ArrayList<>();
                boolean succeed = true;
                for (int i = 0; i < antArray.size(); i++) {
                    JSONObject obj = antArray.getJSONObject(i);
                    // A malformed entry ends the loop at once with an error naming that entry.
                    // Antennas set by earlier entries keep their new power.
                    if (!obj.containsKey("ant") || !obj.containsKey("power")) {
                        callback.invoke(CallBackJson.onFail("params error:" + obj.toJSONString()));
                        return;
                    }
                    // The ant number must map to an AntennaEnum. A null result means the number is
                    // unknown and is reported as a parameter error.
                    AntennaEnum antennaEnum = AntennaEnum.getValue(obj.getInteger("ant"));
                    if (antennaEnum == null) {
                        callback.invoke(CallBackJson.onFail("params error:" + obj.toJSONString()));
                        return;
                    }
                    Integer power = obj.getInteger("power");
                    if (power == null) {
                        callback.invoke(CallBackJson.onFail("params error:" + obj.toJSONString()));
                        return;
                    }
                    // Failed hardware calls do not stop the loop. The antenna number is recorded
                    // and the remaining entries are still applied.
                    boolean result = App.getInstance().getA4Reader().setAntennaPower(antennaEnum, power);
                    if (!result) {
                        failIds.add(obj.getInteger("ant"));
                        succeed = false;
                    }
                }
                if (!succeed) {
                    // failIds prints in List form, so a failure on antennas 2 and 3 yields "ant
                    // [2, 3] setPower fail".
                    String errMsg = "ant " + failIds + " setPower fail";
                    callback.invoke(CallBackJson.onFail(errMsg));
                } else {
                    callback.invoke(CallBackJson.onSuccess("success"));
                }
            }
        });
    }

    /**
     * 获取通道功率
     */
    @UniJSMethod(uiThread = true)
    public void getPower(UniJSCallback callback) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("A4 is not connected"));
            return;
        }
        LogUtil.i(TAG, "getPower");
        // Runs directly in this method with no separate runnable. A null list from the reader
        // becomes a plain "fail".
        List<AntennaPowerEntity> antennaList = App.getInstance().getA4Reader().getAntennaPower();
        if (antennaList == null) {
            callback.invoke(CallBackJson.onFail("fail"));
            return;
        }

        // Each entry becomes {ant, power}, the same shape setPower accepts, so the array can be
        // edited and sent back.
        JSONArray jsonArray = new JSONArray();
        for (AntennaPowerEntity entity : antennaList) {
            JSONObject obj = new JSONObject();
            obj.put("ant", entity.getAnt().getValue());
            obj.put("power", entity.getPower());
            jsonArray.add(obj);
        }

        LogUtil.i(TAG, "getPower array=" + jsonArray);
        callback.invoke(CallBackJson.onJsonArray(jsonArray));
    }

    /**
     * 设置协议
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + option);
        // The protocol number goes to the reader unchecked.
        Integer protocol = option.getInteger("protocol");

        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getA4Reader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取协议
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "getProtocol");
        // The reader's protocol value is returned as a plain integer.
        return CallBackJson.onInteger(App.getInstance().getA4Reader().getProtocol());
    }

    /**
     * 设置射频模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + option);
        // mode is the only field read, and any integer is passed on to setRFLink.
        Integer mode = option.getInteger("mode");

        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getA4Reader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取射频模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "getRFLink");
        // The current link mode is returned as the integer the reader reports.
        int res = App.getInstance().getA4Reader().getRFLink();
        LogUtil.i(TAG, "getRFLink mode=" + res);
        return CallBackJson.onInteger(res);
    }

    /**
     * 设置Session参数
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }

        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        //设置session
        LogUtil.i(TAG, "setSession option=" + option);
        Integer sessionId = option.getInteger("sessionId");
        Integer target = option.getInteger("target");

        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        }
        // Session and target are changed on the reader's current Gen2 settings and written back.
        // Every other Gen2 field is sent back with the value just read.
        Gen2Entity gen2 = App.getInstance().getA4Reader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }
        // sessionId and target are applied without range checks, so invalid values are left for
        // setGen2 to reject.
        gen2.setQuerySession(sessionId);
        gen2.setQueryTarget(target);
        boolean result = App.getInstance().getA4Reader().setGen2(gen2);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取Session参数
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2 = App.getInstance().getA4Reader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }

        // The keys match those accepted by setSession, so the result can be fed straight back.
        JSONObject obj = new JSONObject();
        obj.put("sessionId", gen2.getQuerySession());
        obj.put("target", gen2.getQueryTarget());
        return CallBackJson.onJson(obj);
    }

    /**
     * 设置读取模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }

        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        //设置读取模式
        LogUtil.i(TAG, "setScanMode option=" + option);
        Integer mode = option.getInteger("mode");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        // ptr and cnt are required only for mode 2. With mode 0 or 1 they are ignored even if
        // present.
        if ((mode == null) || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }

        // Range is checked after the null checks, so {mode:3} passes the first test and fails
        // here.
        if(mode<0 || mode>2)
            return CallBackJson.onFail("mode must be 0, 1 or 2");
        // Mode 0 selects EPC only, mode 1 EPC plus TID, and mode 2 EPC, TID and the user area,
        // with ptr as offset and cnt as length. For example, {mode:2, ptr:0, cnt:6} calls
        // setEPCAndTIDUserMode(0, 6).
        boolean result = mode == 0 ? App.getInstance().getA4Reader().setEPCMode() :
                (mode == 1 ? App.getInstance().getA4Reader().setEPCAndTIDMode() :
                        (mode == 2 ? App.getInstance().getA4Reader().setEPCAndTIDUserMode(ptr, cnt) : false));
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取读取模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "getScanMode");
        // A single reader query returns the mode together with the user-area offset and length.
        InventoryModeEntity entity = App.getInstance().getA4Reader().getEPCAndTIDUserMode();
        if (entity == null) {
            return CallBackJson.onFail("fail");
        }

        // The user offset and length are renamed ptr and cnt so the object matches the options
        // setScanMode accepts.
        JSONObject res = new JSONObject();
        res.put("mode", entity.getMode());
        res.put("ptr", entity.getUserOffset());
        res.put("cnt", entity.getUserLength());

        LogUtil.i(TAG, "getScanMode res=" + res);
        return CallBackJson.onJson(res);
    }

    /**
     * 设置快速识别开关（原型）
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + option);
        // fastID must be a JSON boolean or a value fastjson can convert. A missing key is a
        // parameter error.
        Boolean fastID = option.getBoolean("fastID");

        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getA4Reader().setFastID(fastID);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取快速识别开关状态（不支持）
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        // Once connected, this always reports "Not support". No reader query is made.
        return CallBackJson.onFail("Not support");
    }

    /**
     * 设置tagFocus开关（原型）
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject option) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + option);
        // The value is logged before the null check, so a missing key still appears in the log as
        // null.
        Boolean tagFocus = option.getBoolean("tagFocus");

        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);

        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getA4Reader().setTagFocus(tagFocus);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取tagFocus开关状态（不支持）
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        // Once connected, this always reports "Not support", like getFastID.
        return CallBackJson.onFail("Not support");
    }

    /**
     * 获取温度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "getTemperature");
        // The temperature integer is passed through without conversion.
        int temperature = App.getInstance().getA4Reader().getTemperature();
        LogUtil.i(TAG, "getTemperature temperature=" + temperature);
        return CallBackJson.onInteger(temperature);
    }

    /**
     * uhf 获取版本
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "getUhfVersion");
        // The firmware version string is returned exactly as the reader gives it.
        String firmwareVersion = App.getInstance().getA4Reader().getVersion();
        LogUtil.i(TAG, "getUhfVersion firmwareVersion=" + firmwareVersion);
        return CallBackJson.onString(firmwareVersion);
    }

    /**
     * uhf 获取硬件版本
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getHardwareVersion() {
        LogUtil.i(TAG, "getHardwareVersion");
        // The hardware version is queried without a connection check, and the reader's string is
        // returned as is.
        String hardwareVersion = App.getInstance().getA4Reader().getHardwareVersion();
        LogUtil.i(TAG, "getHardwareVersion hardwareVersion=" + hardwareVersion);
        return CallBackJson.onString(hardwareVersion);
    }

    /**
     * 蜂鸣
     */
    @UniJSMethod(uiThread = false)
    public JSONObject buzzer() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "buzzer()");
        // The reader call gives no result here, so success is reported whenever the reader is
        // connected.
        App.getInstance().getA4Reader().buzzer();
        return CallBackJson.onSuccess("success");
    }

    /**
     * 灯闪
     */
    @UniJSMethod(uiThread = false)
    public JSONObject led() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "led()");
        // As with buzzer, success only means the reader was connected when the call was made.
        App.getInstance().getA4Reader().led();
        return CallBackJson.onSuccess("success");
    }

    /***
     * 设置天线开关状态
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setAntEnable(JSONArray array) {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        LogUtil.i(TAG, "setANT array=" + array);
        if (array == null || array.isEmpty()) {
            return CallBackJson.onFail("params can not be null");
        }


        // Every entry is validated before anything is sent. A bad entry returns an error and
        // leaves every antenna as it was, unlike setPower.
        List<AntennaState> antennaStates = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (!obj.containsKey("ant") || !obj.containsKey("enable")) {
                return CallBackJson.onFail("params error:" + obj.toJSONString());
            }
            // ant must map to an AntennaEnum, and enable must convert to a Boolean. Either failure
            // names the offending entry.
            AntennaEnum antennaEnum = AntennaEnum.getValue(obj.getInteger("ant"));
            if (antennaEnum == null) {
                return CallBackJson.onFail("params error:" + obj.toJSONString());
            }
            Boolean state = obj.getBoolean("enable");
            if (state == null) {
                return CallBackJson.onFail("params error:" + obj.toJSONString());
            }
            antennaStates.add(new AntennaState(antennaEnum, state));
        }

        // All antenna states go to the reader in one setANT call, so the result covers the whole
        // list.
        boolean result = App.getInstance().getA4Reader().setANT(antennaStates);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取各天线开关状态
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAntEnable() {
        if (App.getInstance().getA4Reader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("A4 is not connected");
        }
        // A null list from getANT becomes a plain "fail". An empty list yields an empty array.
        List<AntennaState> antStates = App.getInstance().getA4Reader().getANT();
        if (antStates == null) {
            return CallBackJson.onFail("fail");
        }
        // Each state becomes {ant, enable}, the shape setAntEnable accepts, so the result can be
        // edited and sent back.
        JSONArray jsonArray = new JSONArray();
        for (AntennaState state : antStates) {
            JSONObject obj = new JSONObject();
            obj.put("ant", state.getAntennaName().getValue());
            obj.put("enable", state.isEnable());
            jsonArray.add(obj);
        }
        LogUtil.i(TAG, "getANT jsonArray=" + jsonArray);
        return CallBackJson.onJsonArray(jsonArray);
    }


}
