/*
 * Static readers for network type, carrier name, device id, line number and SDK level, each
 * returned as a string.
 */
package com.lorvano.crystalball.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 设备信息：网络类型、运营商、IMEI、手机号、系统版本；取不到时为 ""
 */
public class DeviceInfo {

    public static String getAc(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Without an active connection the result is an empty string rather than null.
        return info == null ? "" : orEmpty(info.getTypeName());
    }

    public static String getCa(Context context) {
        return orEmpty(telephony(context).getNetworkOperatorName());
    }

    public static String getImei(Context context) {
        try {
            // Reading the device id or the line number can throw SecurityException when the phone
            // permission is missing; that case also gives an empty string.
            return orEmpty(telephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMobile(Context context) {
        try {
            return orEmpty(telephony(context).getLine1Number());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getOsvSDK(Context context) {
        // The context is not used; the result is SDK_INT written as decimal text.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
