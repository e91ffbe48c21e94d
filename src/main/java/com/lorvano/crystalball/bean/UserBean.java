/*
 * User profile filled from a server JSONObject by parse(), then exposed through getters and
 * setters named after the JSON keys.
 */
package com.lorvano.crystalball.bean;

import org.json.JSONObject;

public class UserBean {
    private String uid;
    private String account;
    private String name;
    private String avatar;
    private String sex;
    private int score;

    /**
     * 从服务端返回的用户对象读取资料
     */
    public void parse(JSONObject jsonObject) {
        // optString returns "" for a missing key and optInt returns 0, so parse never throws on an
        // incomplete object and leaves blanks rather than nulls. optInt also accepts a numeric
        // string, so "12" gives 12. A null argument throws.
        setUid(jsonObject.optString("uid"));
        setAccount(jsonObject.optString("account"));
        setName(jsonObject.optString("name"));
        setAvatar(jsonObject.optString("avatar"));
        setSex(jsonObject.optString("sex"));
        setScore(jsonObject.optInt("score"));
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
