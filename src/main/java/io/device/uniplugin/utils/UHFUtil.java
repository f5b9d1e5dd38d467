package io.device.uniplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

/**
 * Turns the tags a reader reports into the JSON a page gets.
 */
public class UHFUtil {

    /** {"epc","tid","user","rssi"} of one tag; a part the reader did not report is left out. */
    public static JSONObject uhfTagToJson(UHFTAGInfo tag) {
        JSONObject object = new JSONObject(true);
        object.put("epc", tag.getEPC());
        object.put("tid", tag.getTid());
        object.put("user", tag.getUser());
        object.put("rssi", tag.getRssi());
        return object;
    }

    public static JSONArray uhfTagListToJson(List<UHFTAGInfo> list) {
        JSONArray array = new JSONArray();
        for (UHFTAGInfo tag : list) {
            array.add(uhfTagToJson(tag));
        }
        return array;
    }
}
