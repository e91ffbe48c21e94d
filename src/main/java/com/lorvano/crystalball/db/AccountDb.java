/*
 * LitePal model for a saved account: each field becomes a column, and rows are saved and queried
 * through DataSupport. The profile fields mirror UserBean's, alongside a login flag and stored
 * productNum and topicNum counts.
 */
package com.lorvano.crystalball.db;

import org.litepal.crud.DataSupport;

/**
 * 保存的登录账户
 */
public class AccountDb extends DataSupport {
    private String account;
    private String uid;
    private String name;
    private String avatar;
    private String sex;
    /**
     * A primitive, so a row saved without setting it stores false.
     */
    private boolean login;
    private int score;
    private int productNum;
    private int topicNum;
    /**
     * id has only a getter: LitePal fills it with the row id once the row is saved, and it is 0
     * before that.
     */
    private long id;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getProductNum() {
        return productNum;
    }

    public void setProductNum(int productNum) {
        this.productNum = productNum;
    }

    public int getTopicNum() {
        return topicNum;
    }

    public void setTopicNum(int topicNum) {
        this.topicNum = topicNum;
    }

    public long getId() {
        return id;
    }
}
