/*
 * Holder for one topic: id, title, cover, love count and collected flag. It follows the same
 * pattern as ProductBean's loveNum and collect fields and has no logic.
 */
package com.lorvano.crystalball.bean;

public class TopicBean {
    /**
     * A String id, the same type as the topicId in ProductBean and Ad.
     */
    private String topicId;
    private String title;
    private String cover;
    private int loveNum;
    /**
     * A primitive, so a topic that never had this set reads as not collected.
     */
    private boolean collect;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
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

    public int getLoveNum() {
        return loveNum;
    }

    public void setLoveNum(int loveNum) {
        this.loveNum = loveNum;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }
}
