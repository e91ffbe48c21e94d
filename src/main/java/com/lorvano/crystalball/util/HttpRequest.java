/*
 * Builds and sends the app's requests. pack fills a request bean with device info and serializes
 * it with Gson. It stores the Base64 of that JSON as the value and the MD5 of the same bytes as
 * the key. Callers post the two as the form fields key and p through one shared async client, and
 * printUrl logs the same address and fields under this class's tag.
 */
package com.lorvano.crystalball.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.bean.DeviceInfoBean;
import com.lorvano.crystalball.bean.HttpParamsBean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 服务请求：打包参数（JSON -> value=Base64, key=MD5）并发送
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * One client shared by every post.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public HttpParamsBean pack(Context context, HttpParamsBean bean) {
        DeviceInfoBean deviceInfo = DeviceInfoBean.getInstance();
        deviceInfo.init(context);
        bean.setDeviceinfo(deviceInfo);
        String json = new Gson().toJson(bean);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        bean.setValue(Base64.encodeToString(bytes, Base64.NO_WRAP));
        // The key is computed over exactly the bytes that were encoded, so it matches the decoded
        // p field.
        bean.setKey(md5(bytes));
        return bean;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Two lowercase hex digits per byte give a 32-character key.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 服务地址；设置了系统属性 crystalball.server 时用它代替 host
     */
    private static String url(String host, String path, String site) {
        // When the property is unset the host argument is used as given, so a caller passing an
        // empty host depends on the property.
        return System.getProperty("crystalball.server", host) + path + site;
    }

    public static void post(String host, String path, String site, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url(host, path, site), params, handler);
    }

    public static void printUrl(String host, String path, String site, String key, String value) {
        Log.d(TAG, url(host, path, site) + "?key=" + key + "&p=" + value);
    }
}
