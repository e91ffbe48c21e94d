/*
 * Outgoing request object with setters only: callers fill the fields a call needs and leave the
 * rest unset. key and value are the only fields with getters, so they hold what is read back after
 * packing.
 */
package com.lorvano.crystalball.bean;

/**
 * 请求参数。字段名即 JSON 名；key/value 是打包结果，不进 JSON。
 */
public class HttpParamsBean {
    private String id;
    private String pageno;
    /**
     * Being primitive, status can never be null and is 0 when unset.
     */
    private int status;
    private String productid;
    private String word;
    private String platform;
    private MyInfoBean user;
    private EventBean event;
    private DeviceInfoBean deviceinfo;
    private transient String key;
    private transient String value;

    public void setId(String id) {
        this.id = id;
    }

    public void setPageno(String pageno) {
        this.pageno = pageno;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The setter is named setProductId, but the field, and so the JSON name, is productid.
     */
    public void setProductId(String productId) {
        productid = productId;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUser(MyInfoBean user) {
        this.user = user;
    }

    public void setEvent(EventBean event) {
        this.event = event;
    }

    public void setDeviceinfo(DeviceInfoBean deviceinfo) {
        this.deviceinfo = deviceinfo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
