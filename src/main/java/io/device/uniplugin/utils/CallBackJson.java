/*
 * Every builder ends in onCodeAndMessage, so each answer starts as a code and a msg. The payload
 * builders then add data through the private onData, on top of a success envelope. onFail and the
 * builders that call it give -1, while every payload goes out with code 0. The barcode and
 * Bluetooth-version builders nest a second ordered object under data.
 */
package io.device.uniplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Builds the one envelope every answer to a page takes: {"code":0,"msg":...} for success,
 * {"code":-1,"msg":...} for failure, and a result under "data".
 */
public class CallBackJson {
    private static final int SUCCESS = 0;
    private static final int FAIL = -1;

    public static JSONObject onCodeAndMessage(int code, String msg) {
        // The true argument makes fastjson keep insertion order, so a serialized answer reads
        // code, then msg, then data.
        JSONObject object = new JSONObject(true);
        object.put("code", code);
        object.put("msg", msg);
        return object;
    }

    public static JSONObject onSuccess(String msg) {
        return onCodeAndMessage(SUCCESS, msg);
    }

    public static JSONObject onFail(String msg) {
        return onCodeAndMessage(FAIL, msg);
    }

    public static JSONObject onSuccessOrFail(boolean success) {
        // true gives {"code":0,"msg":"success"}; false gives {"code":-1,"msg":"fail"}.
        return success ? onSuccess("success") : onFail("fail");
    }

    private static JSONObject onData(String msg, Object data) {
        // Data always rides on code 0; no builder here pairs data with a failure code.
        JSONObject object = onSuccess(msg);
        object.put("data", data);
        return object;
    }

    public static JSONObject onJson(JSONObject data) {
        return onData("success", data);
    }

    public static JSONObject onJsonArray(JSONArray data) {
        return onData("success", data);
    }

    public static JSONObject onString(String data) {
        return onData("success", data);
    }

    public static JSONObject onInteger(int data) {
        return onData("success", data);
    }

    public static JSONObject onBoolean(boolean data) {
        return onData("success", data);
    }

    public static JSONObject onBoolean(boolean data, String msg) {
        // Here the caller picks msg, and code is still 0 whatever the boolean is.
        return onData(msg, data);
    }

    /** A batch of tags from continuous inventory, told apart from its first answer by data. */
    public static JSONObject onUhfTagList(JSONArray tags) {
        return onData("success", tags);
    }

    public static JSONObject onKeyDown(int keyCode) {
        // Key events are told apart by msg alone; pressing key 293 gives
        // {"code":0,"msg":"keyDown","data":293}.
        return onData("keyDown", keyCode);
    }

    public static JSONObject onKeyUp(int keyCode) {
        return onData("keyUp", keyCode);
    }

    public static JSONObject onBarcodeSuccess(String barcode) {
        JSONObject data = new JSONObject(true);
        data.put("barcode", barcode);
        return onData("success", data);
    }

    /** The barcode with the bytes it was decoded from, each 0-255. */
    public static JSONObject onBarcodeSuccess(String barcode, byte[] bytes) {
        // bytes must not be null, because the loop below iterates it directly.
        JSONObject result = onBarcodeSuccess(barcode);
        JSONArray array = new JSONArray();
        for (byte b : bytes) {
            // The mask turns a signed byte into 0-255, so byte -1 is sent as 255 and byte 54 stays
            // 54.
            array.add(b & 0xFF);
        }
        // Fetches the ordered data object that onBarcodeSuccess just stored, so bytes comes after
        // barcode inside it.
        result.getJSONObject("data").put("bytes", array);
        return result;
    }

    public static JSONObject onBarcodeFail() {
        return onFail("barcode fail");
    }

    public static JSONObject onBluetoothVersion(String firmware, String hardware, String software) {
        JSONObject data = new JSONObject(true);
        data.put("firmware", firmware);
        data.put("hardware", hardware);
        data.put("software", software);
        return onData("success", data);
    }
}
