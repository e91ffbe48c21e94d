/*
 * Holds one lazily created, process-wide record of device and user identifiers. init fills it from
 * the JPush registration id, the DeviceInfo readings and the current MyInfoBean account and uid.
 * Those two are copied at call time, so a later login or logout is only reflected after init runs
 * again. No setter writes st, sv or channel, so they keep their initial values.
 */
package com.lorvano.crystalball.bean;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.lorvano.crystalball.util.DeviceInfo;

public class DeviceInfoBean {
	private String ac;
	private String ca;
	private String imei;
	private String mobile;
	private String osv;
	private String tid;
	private String pushkey;
	private String uid;
	private String account;
	private String st = "1";
	private String sv = "lorvano_V1.0.0R20150805";
	private String channel = "10";
	
	private static DeviceInfoBean deviceInfoBean;

	public static DeviceInfoBean getInstance() {
		if (deviceInfoBean == null) {
			deviceInfoBean = new DeviceInfoBean();
		}
		return deviceInfoBean;
	}

	public void init(Context context) {
		MyInfoBean myInfo=MyInfoBean.getInstance();
		setPushkey(JPushInterface.getRegistrationID(context));
		setAc(DeviceInfo.getAc(context));
		setCa(DeviceInfo.getCa(context));
		setImei(DeviceInfo.getImei(context));
		setMobile(DeviceInfo.getMobile(context));
		setOsv(DeviceInfo.getOsvSDK(context));
		setAccount(myInfo.getAccount());
		setUid(myInfo.getUid());
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setCa(String ca) {
		this.ca = ca;
	}

	public void setAc(String ac) {
		this.ac = ac;
	}

	public void setOsv(String osv) {
		this.osv = osv;
	}

	/**
	 * init never writes tid; it is only set through this method.
	 */
	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setPushkey(String pushkey) {
		this.pushkey = pushkey;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
