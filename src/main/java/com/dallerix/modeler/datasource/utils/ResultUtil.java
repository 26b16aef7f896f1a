/*
 * Builds the JSON envelopes returned to callers. success carries success true, code "200" and its
 * message, optionally with data. fail carries success false, the given code, its message looked up
 * in CODE_MAP and an optional detail. The static block fills CODE_MAP before any method runs and
 * caches the no-data success string once, so success() returns the same String on each call.
 */
package com.dallerix.modeler.datasource.utils;

import org.json.JSONObject;

public class ResultUtil {
    private static String SUCCESS;

    public static JSONObject CODE_MAP;

    static {
        JSONObject json = new JSONObject();
        try {
            CODE_MAP = new JSONObject("{\"200\":\"success\",\"400\":\"invalid parameter\",\"401\":\"no auth\",\"500\":\"internal error\",\"503\":\"config is not well\"}");
            json.put("success", true);
            json.put("msg", CODE_MAP.optString("200"));
            json.put("code", "200");
        } catch (Exception e) {
            ;
        }

        SUCCESS = json.toString();
    }

    public static String success() {
        return SUCCESS;
    }

    public static JSONObject success(Object data) {
        JSONObject json = new JSONObject();

        try {
            json.put("success", true);
            json.put("code", "200");
            json.put("msg", CODE_MAP.optString("200"));
            json.put("data", data);
        } catch (Exception e) {
            ;
        }

        return json;
    }

    /**
     * A code missing from CODE_MAP, such as "404", still goes into code but gets an empty msg,
     * since optString falls back to an empty string.
     */
    public static JSONObject fail(String code) {
        JSONObject json = new JSONObject();

        try {
            json.put("code", code);
            json.put("msg", CODE_MAP.optString(code));
            json.put("success", false);
        } catch (Exception e) {
            ;
        }

        return json;
    }

    public static JSONObject fail(String code, String detail) {
        JSONObject json = new JSONObject();

        try {
            json.put("code", code);
            json.put("msg", CODE_MAP.optString(code));
            json.put("detail", detail);
            json.put("success", false);
        } catch (Exception e) {
            ;
        }

        return json;
    }
}
