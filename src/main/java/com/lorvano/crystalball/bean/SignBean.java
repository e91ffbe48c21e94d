/*
 * One calendar cell, with day and month as text and feel as an int code. Plain getters and
 * setters, with no range checks.
 */
package com.lorvano.crystalball.bean;

/**
 * 签到日历的一天：feel 为心情（签到类型）
 */
public class SignBean {
    /**
     * Kept as strings, so they are shown as given and never parsed or validated here.
     */
    private String day;
    private String month;
    private int feel;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getFeel() {
        return feel;
    }

    public void setFeel(int feel) {
        this.feel = feel;
    }
}
