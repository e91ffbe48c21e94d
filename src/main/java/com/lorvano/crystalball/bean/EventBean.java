/*
 * Carries the identifiers of one event. The constructor sets every field to the string "0", and
 * each setter replaces a single value.
 */
package com.lorvano.crystalball.bean;

public class EventBean {
	private String type;
	private String location;
	private String picid;
	private String topicid;
	private String goodsid;
	private String subid;
	private String cateid;
	private String subgoodsid;

	public EventBean() {
		initDefault();
	}

	/**
	 * Setter names differ from the fields they write: setTaobaoId fills subgoodsid, setProductId
	 * goodsid, setSubjectId subid, setCategoryId cateid and setPictureId picid.
	 */
	private EventBean initDefault() {
		setTaobaoId("0");
		setCategoryId("0");
		setProductId("0");
		setLocation("0");
		setPictureId("0");
		setSubjectId("0");
		setTopicId("0");
		setType("0");
		return this;
	}
	
	/**
	 * 设置标志
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * 设置专题id
	 */
	public void setSubjectId(String subjectId) {
		subid = subjectId;
	}

	/**
	 * 设置图片id
	 */
	public void setPictureId(String pictureId) {
		picid = pictureId;
	}

	/**
	 * 设置话题id
	 */
	public void setTopicId(String topicId) {
		topicid = topicId;
	}

	/**
	 * 设置商品id
	 */
	public void setProductId(String productId) {
		goodsid = productId;
	}

	/**
	 * 设置分类id
	 */
	public void setCategoryId(String categoryId) {
		cateid = categoryId;
	}

	/**
	 * 设置淘宝id
	 */
	public void setTaobaoId(String taobaoId) {
		subgoodsid = taobaoId;
	}

	/**
	 * 设置类型
	 */
	public void setType(String type) {
		this.type = type;
	}

}
