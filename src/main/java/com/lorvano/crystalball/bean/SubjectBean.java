/*
 * Plain holder for a subject's id, title and cover string, with no logic of its own.
 */
package com.lorvano.crystalball.bean;

public class SubjectBean {
    /**
     * A String id, the same type that Ad.getSubjectid returns.
     */
    private String subjectId;
    private String title;
    private String cover;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
