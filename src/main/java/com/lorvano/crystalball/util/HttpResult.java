/*
 * Decodes the Base64 p field of a reply into a JSON object; callers then branch on its code.
 */
package com.lorvano.crystalball.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析服务返回：p 为 Base64 编码的 JSON；无法解析时 code 为 -1
 */
public class HttpResult {

    public JSONObject decode(JSONObject response) {
        try {
            byte[] bytes = Base64.decode(response.getString("p"), Base64.DEFAULT);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            // A missing p, or text that is not valid Base64 or JSON, yields code -1 with the
            // exception text in desc, so callers treat it like any refusal.
            Map<String, Object> error = new HashMap<>();
            error.put("code", -1);
            error.put("desc", e.toString());
            return new JSONObject(error);
        }
    }
}
