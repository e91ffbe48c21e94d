/*
 * Plain holder for one ad slot, filled field by field through its setters. path has a setter but
 * no getter, so nothing reads it back through this class.
 */
package com.lorvano.crystalball.bean;

/**
 * 广告位。action: 1 专题列表, 2 详情, 3 网页
 */
public class Ad {
    private int action;
    private String path;
    private String website;
    private String topicId;
    private String pictureid;
    private String subjectid;
    private String title;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getPictureid() {
        return pictureid;
    }

    public void setPictureid(String pictureid) {
        this.pictureid = pictureid;
    }

    public String getSubjectid() {
        return subjectid;
    }

    /**
     * The setter is spelled setSubjectId while the getter is getSubjectid, and callers must use
     * these exact spellings.
     */
    public void setSubjectId(String subjectId) {
        subjectid = subjectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
