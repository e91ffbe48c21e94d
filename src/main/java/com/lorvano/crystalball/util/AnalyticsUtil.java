/*
 * Reports a click event to the server. The event is packed with device info into the same encoded
 * key and p fields as other requests, and it is posted without reading the reply.
 */
package com.lorvano.crystalball.util;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.HttpParamsBean;

/**
 * 点击事件统计
 */
public class AnalyticsUtil {

    public static void ClickEvent(Context context, EventBean event) {
        HttpParamsBean bean = new HttpParamsBean();
        bean.setEvent(event);
        bean = new HttpRequest().pack(context, bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());
        HttpRequest.post("http://www.api.example/", "service_ball/ball/", "event/saveclick.do", params, new JsonHttpResponseHandler());
    }
}
