/*
 * Exposes a UHF RFID reader to uni-app JavaScript as a module. Each annotated method checks its
 * JSON options, delegates to the one reader held by App.getInstance(), and wraps the outcome with
 * CallBackJson. init and startScan answer through callbacks, while every other method returns its
 * JSONObject directly. Continuous scanning shares App.getInstance().inventoryFlag: startScan sets
 * it and starts a polling thread, and stopScan clears it, which ends that thread. Read, write,
 * lock and kill all follow one pattern, taking the filtered reader overload when a filterData key
 * is present and the plain overload otherwise.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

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
 * Holds no state of its own beyond TAG, because all reader state lives in App, so every module
 * instance works on the same reader and the same scan flag.
 */
public class RFIDModule extends UniModule {
    private final String TAG = "RFIDModule";

    /**
     * 初始化RFID
     *
     * @param callback 是否成功
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback) {
        LogUtil.i(TAG, "RFIDModule initInThread--");
        // The power check and initialisation run inside the Runnable handed to App's execute, so
        // the result reaches JavaScript only through the callback, never as a return value; plain
        // invoke lets that callback fire once.
        App.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // An already powered reader counts as success and is not initialised again, so
                // repeated init calls all report success.
                if (App.getInstance().getReader().isPowerOn()) {
                    callback.invoke(CallBackJson.onSuccess("RFIDModule init success"));
                } else {
                    // Initialisation needs the Android context of the hosting uni-app instance,
                    // and its boolean becomes a success or fail response through onSuccessOrFail.
                    boolean initFlag = App.getInstance().getReader().init(mUniSDKInstance.getContext());
                    callback.invoke(CallBackJson.onSuccessOrFail(initFlag));
                }
            }
        });
    }

    /**
     * 释放RFID
     *
     * @return 是否成功
     */
    @UniJSMethod(uiThread = false)
    public JSONObject free() {
        LogUtil.i(TAG, "RFIDModule free--");
        // Release goes through App rather than the reader directly, and nothing here changes
        // inventoryFlag, so a running scan loop is still governed only by stopScan.
        boolean freeFlag = App.getInstance().freeReader();
        return CallBackJson.onSuccessOrFail(freeFlag);
    }

    /**
     * 单次识别
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startSingle() {
        // A null tag means nothing was seen and becomes a plain fail response rather than an empty
        // object; a found tag is converted by UHFUtil and wrapped with onJson.
        UHFTAGInfo uhfTagInfo = App.getInstance().getReader().inventorySingleTag();
        if (uhfTagInfo != null) {
            JSONObject object = UHFUtil.uhfTagToJson(uhfTagInfo);
            return CallBackJson.onJson(object);
        }
        return CallBackJson.onFail("fail");
    }

    /**
     * 开始扫描
     *
     * @param callback 读到标签时，距上次回调满 200 毫秒才回调一次
     */
    @UniJSMethod(uiThread = true)
    public void startScan(UniJSCallback callback) {
        //开始识别标签
        LogUtil.i(TAG, "RFIDModule startScan");
        // A null callback returns early, before any reader state is read or changed, since there
        // would be nowhere to deliver results.
        if (callback == null) {
            return;
        }
        LogUtil.i(TAG, "inventoryFlag: " + App.getInstance().inventoryFlag);

        // When a scan is already running the method does nothing and this callback is never
        // invoked, so only the first caller's callback receives tags.
        if (!App.getInstance().inventoryFlag) {
            // Power is checked before starting inventory so the caller gets a message pointing at
            // init instead of a bare fail from startInventoryTag.
            if (!App.getInstance().getReader().isPowerOn()) {
                callback.invoke(CallBackJson.onFail("please init RFID first"));
                return;
            }
            boolean startFlag = App.getInstance().getReader().startInventoryTag();
            LogUtil.i(TAG, "startInventory: " + startFlag);
            if (startFlag) {
                //成功开始识别
                App.getInstance().inventoryFlag = true;
                // invokeAndKeepAlive keeps the callback usable after this first success message,
                // which the polling thread relies on to deliver repeated batches through the same
                // callback.
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));

                // Batch buffer touched only by the polling thread below; it grows by one entry per
                // tag read and is cleared after each delivery.
                List<UHFTAGInfo> tagList = new ArrayList<>();

                //开始一个线程，不断地读取缓存中的RFID值
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // time marks the last delivery; it starts at thread start, so the first
                        // batch goes out once 200 ms have passed.
                        long time = System.currentTimeMillis();
                        boolean flag = App.getInstance().inventoryFlag;
                        // The flag is re-read at the end of every pass, so the loop exits on the
                        // first pass that finishes after stopScan clears inventoryFlag.
                        while (flag) {
                            UHFTAGInfo uhfTagInfo = App.getInstance().getReader().readTagFromBuffer();
                            if (uhfTagInfo != null) {
                                LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                                tagList.add(uhfTagInfo);
                            }
                            //距上次回调满200毫秒才回调
                            if (!tagList.isEmpty() && System.currentTimeMillis() - time >= 200) {
                                // Tags read at 50 and 120 ms after the last delivery are sent
                                // together at 200 ms as a two-item list, and then the list is
                                // cleared and time is reset.
                                JSONObject result = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                                callback.invokeAndKeepAlive(result);
                                tagList.clear();
                                time = System.currentTimeMillis();
                            } else if (uhfTagInfo == null) {
                                //没读到数据的话，或者读到的数据为null，那么让线程休眠10毫秒，更加节约
                                try {
                                    // An empty buffer causes a 10 ms pause so the loop does not
                                    // spin; an interruption only prints its stack trace and the
                                    // loop carries on.
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            flag = App.getInstance().inventoryFlag;
                        }
                        // The tags read since the last delivery go out once stopScan has ended
                        // the loop.
                        if (!tagList.isEmpty()) {
                            callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
                        }
                    }
                }).start();
            } else {
                //失败开始识别
                callback.invoke(CallBackJson.onFail("fail"));
            }
        }
    }

    /**
     * 停止扫描
     *
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopScan() {
        LogUtil.i(TAG, "stopInventory   inventoryFlag=" + App.getInstance().inventoryFlag);
        // Only a running scan is stopped; otherwise success is returned without touching the
        // reader.
        if (App.getInstance().inventoryFlag) {
            //停止识别
            boolean isStop = App.getInstance().getReader().stopInventory();
            LogUtil.i(TAG, "stopInventory: " + isStop);
            try {
                // inventoryFlag stays true during this 200 ms pause, so the polling thread keeps
                // draining readTagFromBuffer after the reader is told to stop and is released only
                // once the pause ends.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            App.getInstance().inventoryFlag = false;
            // The reported result is stopInventory's own outcome, while the flag is cleared
            // whether it succeeded or not.
            return CallBackJson.onSuccessOrFail(isStop);
        }
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置过滤
     *
     * @param option bank 区域, ptr 地址, cnt 长度, data 字符
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option=" + option);
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");

        // Missing values, a negative ptr and a negative cnt are rejected before the bank range
        // check, but a cnt of 0 is accepted.
        if (bank == null || ptr == null || cnt == null || cnt < 0 || ptr < 0) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        // Filtering accepts banks 1 to 3 only, whereas readData and writeData also accept bank 0.
        if (bank < 1 || bank > 3) {
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        }
        // data may be empty only when cnt is 0. For example, bank 1, ptr 32 and cnt 0 with no data
        // passes, but cnt 96 with no data fails here.
        if (cnt > 0 && StringUtil.isEmpty(data)) {
            return CallBackJson.onFail("Parameter data can't be empty");
        }
        // Any supplied data must be hex, and this is checked even when cnt is 0.
        if (!StringUtil.isEmpty(data) && !StringUtil.isHexString(data)) {
            return CallBackJson.onFail("Parameter data must be hex string");
        }
        // bank, ptr, cnt and data are handed to the reader unchanged, and its boolean alone
        // decides the response.
        boolean setFlag = App.getInstance().getReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + setFlag);
        return CallBackJson.onSuccessOrFail(setFlag);
    }


    /**
     * 读取数据
     *
     * @param option accessPwd 访问密码，bank 区域, ptr 地址, cnt 长度,  filterData 过滤数据,  filterBank 过滤 bank,  filterPtr 过滤 ptr,  filterCnt 过滤 cnt
     * @return 读取的字符
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject option) {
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

        // accessPwd must be non-empty, while ptr and cnt are checked only for presence, not for
        // sign or range.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.i(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }
        // Target banks 0 to 3 are accepted here, one more than setFilter allows.
        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        String result;
        // The branch is chosen by whether the filterData key exists, not by its content: an empty
        // string still takes the filter branch and then fails its validation.
        if (filterData != null) {
            //过滤读
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // In the filtered overload the filter bank, ptr, cnt and data come first, followed by
            // the target bank, ptr and cnt.
            result = App.getInstance().getReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            //普通读
            result = App.getInstance().getReader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + result);
        // Whatever string the reader returns is wrapped with onString, so this method builds no
        // separate fail response for a failed read.
        return CallBackJson.onString(result);
    }

    /**
     * 写数据
     *
     * @param option accessPwd 访问密码, bank 区域, ptr 地址, cnt 长度, data 写数据, filterData 过滤数据,  filterBank 过滤 bank,  filterPtr 过滤 ptr,  filterCnt 过滤 cnt
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject option) {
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

        // Unlike readData, data is required here and must be a hex string, alongside the same
        // bank, ptr, cnt and accessPwd checks.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data) || !StringUtil.isHexString(data)) {
            LogUtil.i(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }
        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        boolean result;
        // As in readData, the presence of the filterData key alone selects the filtered write, and
        // an empty value is then rejected.
        if (filterData != null) {
            //过滤写
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // Argument order matches the filtered read, with the data to write appended last.
            result = App.getInstance().getReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            //普通写
            result = App.getInstance().getReader().writeData(accessPwd, bank, ptr, cnt, data);
        }
        LogUtil.i(TAG, "writeData: " + result);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 锁定标签
     *
     * @param option accessPwd 访问密码, lockMode 锁定模式, lockBank 锁定区域, filterData 过滤数据,  filterBank 过滤 bank,  filterPtr 过滤 ptr,  filterCnt 过滤 cnt
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");
        Integer lockMode = option.getInteger("lockMode");
        // lockBank arrives as a JSON array and is copied into an Integer list; a missing array
        // leaves the list empty, which the check below rejects.
        JSONArray lockBankJson = option.getJSONArray("lockBank");
        ArrayList<Integer> lockBank = new ArrayList<>();
        if (lockBankJson != null) {
            for (int i = 0; i < lockBankJson.size(); i++) {
                lockBank.add(lockBankJson.getInteger(i));
            }
        }

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        // A lock needs an access password, a mode and at least one bank, while the filter fields
        // stay optional as in the other tag operations.
        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBank.size() == 0) {
            LogUtil.i(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }

        boolean result;
        // The lock code is built from the bank list and mode before the filter fields are
        // validated, and the same code is passed to both lock overloads.
        String lockCode = App.getInstance().getReader().generateLockCode(lockBank, lockMode);

        // Presence of the filterData key selects the filtered lock, whose fields must then all be
        // present and the data hex.
        if (filterData != null) {
            //过滤锁定
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            result = App.getInstance().getReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            //普通锁定
            result = App.getInstance().getReader().lockMem(accessPwd, lockCode);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 销毁标签
     *
     * @param option accessPwd 访问密码, filterData 过滤数据,  filterBank 过滤 bank,  filterPtr 过滤 ptr,  filterCnt 过滤 cnt
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPwd = option.getString("accessPwd");

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        // Only accessPwd is required; without a filterData key the plain overload is called with
        // the password alone.
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.i(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }

        boolean result;
        if (filterData != null) {
            //过滤销毁
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            result = App.getInstance().getReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            //普通销毁
            result = App.getInstance().getReader().killTag(accessPwd);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 设置频率模式
     *
     * @param option freMode 模式
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + option);
        // freMode is passed through without any range check; only a missing value is rejected, and
        // the reader's boolean decides the response.
        Integer freMode = option.getInteger("freMode");
        if (freMode == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setFrequencyMode(freMode));
    }

    /**
     * 获取频率模式
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        // The reader's integer is wrapped as it comes, with no interpretation of the mode value
        // here.
        return CallBackJson.onInteger(App.getInstance().getReader().getFrequencyMode());
    }

    /**
     * 设置功率
     *
     * @param option power 功率大小
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPower option=" + option);
        // As with the frequency mode, only a missing power value is rejected and any integer
        // reaches the reader.
        Integer power = option.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setPower(power));
    }

    /**
     * 获取功率
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        LogUtil.i(TAG, "getPower");
        return CallBackJson.onInteger(App.getInstance().getReader().getPower());
    }

    /**
     * 设置协议
     *
     * @param option protocol 协议
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + option);
        // The protocol number is forwarded unchecked apart from being present.
        Integer protocol = option.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setProtocol(protocol));
    }

    /**
     * 获取协议
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        LogUtil.i(TAG, "getProtocol");
        return CallBackJson.onInteger(App.getInstance().getReader().getProtocol());
    }

    /**
     * 设置 RF 模式
     *
     * @param option mode 模式
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + option);
        // The mode is forwarded unchecked apart from being present, and getRFLink reads it back as
        // a raw integer.
        Integer mode = option.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setRFLink(mode));
    }

    /**
     * 获取 RF 模式
     *
     * @return 结果值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        LogUtil.i(TAG, "getRFLink");
        return CallBackJson.onInteger(App.getInstance().getReader().getRFLink());
    }

    /**
     * 设置 Session
     *
     * @param option sessionId, target
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option=" + option);
        Integer sessionId = option.getInteger("sessionId");
        Integer target = option.getInteger("target");
        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        }
        // Session and target are changed by read-modify-write on the current Gen2 settings, so
        // every other Gen2 field read from the reader is written back unchanged.
        Gen2Entity gen2 = App.getInstance().getReader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }
        gen2.setQuerySession(sessionId);
        gen2.setQueryTarget(target);
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setGen2(gen2));
    }

    /**
     * 获取 Session
     *
     * @return 结果值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2 = App.getInstance().getReader().getGen2();
        // A null Gen2 from the reader becomes a fail response instead of an object with missing
        // fields.
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject result = new JSONObject();
        // The keys match those setSession reads, so this result can be passed straight back to
        // setSession.
        result.put("sessionId", gen2.getQuerySession());
        result.put("target", gen2.getQueryTarget());
        return CallBackJson.onJson(result);
    }

    /**
     * 设置扫描模式
     *
     * @param option mode, ptr, cnt
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option=" + option);
        Integer mode = option.getInteger("mode");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        // ptr and cnt are needed only for mode 2. This check runs before the range check, so mode
        // 5 with no ptr passes it and is reported as out of range rather than as a params error.
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }
        if (mode < 0 || mode > 2) {
            return CallBackJson.onFail("mode should be 0, 1 or 2");
        }
        // The initial false is never returned for an accepted mode, because modes 0, 1 and 2 each
        // assign result.
        boolean result = false;
        // Mode 0 selects EPC-only inventory, mode 1 adds TID, and mode 2 adds a user-memory window
        // given by ptr and cnt.
        if (mode == 0) {
            result = App.getInstance().getReader().setEPCMode();
        } else if (mode == 1) {
            result = App.getInstance().getReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            result = App.getInstance().getReader().setEPCAndTIDUserMode(ptr, cnt);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * 获取扫描模式
     *
     * @return 结果值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        LogUtil.i(TAG, "getScanMode");
        // The current mode is always read through getEPCAndTIDUserMode, and its user offset and
        // length are exposed under the same ptr and cnt keys that setScanMode accepts.
        InventoryModeEntity mode = App.getInstance().getReader().getEPCAndTIDUserMode();
        if (mode == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject result = new JSONObject();
        result.put("mode", mode.getMode());
        result.put("ptr", mode.getUserOffset());
        result.put("cnt", mode.getUserLength());
        return CallBackJson.onJson(result);
    }

    /**
     * 设置快速 ID
     *
     * @param option fastID 快速 ID
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + option);
        // A missing fastID is rejected; otherwise the flag is passed straight to the reader.
        Boolean fastID = option.getBoolean("fastID");
        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setFastID(fastID));
    }

    /**
     * 设置 TagFocus
     *
     * @param option tagFocus
     * @return 成功或失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + option);
        Boolean tagFocus = option.getBoolean("tagFocus");
        // Logged before the null check, so the log shows the value exactly as parsed, including a
        // null that is rejected next.
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setTagFocus(tagFocus));
    }

    /**
     * 获取版本
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        LogUtil.i(TAG, "getUhfVersion");
        // The firmware version string is wrapped with onString without checking it for null or
        // empty.
        return CallBackJson.onString(App.getInstance().getReader().getVersion());
    }

    /**
     * 获取硬件版本
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getHardwareVersion() {
        LogUtil.i(TAG, "getHardwareVersion");
        return CallBackJson.onString(App.getInstance().getReader().getHardwareVersion());
    }

    /**
     * 获取温度
     *
     * @return 值
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        LogUtil.i(TAG, "getTemperature");
        // The temperature comes back as the reader's raw integer, wrapped with onInteger.
        return CallBackJson.onInteger(App.getInstance().getReader().getTemperature());
    }
}
