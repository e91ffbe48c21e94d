/*
 * Carries one product for the list adapters: display fields, counters and a collected flag, plus
 * the taoId/taoType pair that matches the arguments of TaobaoShowActivity.showTaoke. url, topicId
 * and type have setters only, so their values are written but never read through this class.
 */
package com.lorvano.crystalball.bean;

public class ProductBean {
    private String productId;
    private String title;
    private String detail;
    /**
     * Stored as text rather than a number: adapters pass it straight to setText, so any formatting
     * happens before it is stored.
     */
    private String price;
    private String image;
    private String url;
    private String topicId;
    /**
     * Chooses the heart icon in MyProductAdapter, which sets both states on every bind.
     */
    private boolean collect;
    /**
     * SearchResultAdapter shows this count through String.valueOf.
     */
    private int loveNum;
    private int shareNum;
    private int count;
    private int type;
    /**
     * A long, matching the extra that showTaoke writes. taoType 1 selects the alternate host in
     * TaobaoShowActivity, and every other value the default one.
     */
    private long taoId;
    private int taoType;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public int getLoveNum() {
        return loveNum;
    }

    public void setLoveNum(int loveNum) {
        this.loveNum = loveNum;
    }

    public int getShareNum() {
        return shareNum;
    }

    public void setShareNum(int shareNum) {
        this.shareNum = shareNum;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTaoId() {
        return taoId;
    }

    public void setTaoId(long taoId) {
        this.taoId = taoId;
    }

    public int getTaoType() {
        return taoType;
    }

    public void setTaoType(int taoType) {
        this.taoType = taoType;
    }
}
