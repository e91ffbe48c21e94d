/*
 * Extends UserBean with login state, counters and a single shared instance for the signed-in user.
 * Parsing server JSON marks the user logged in and saves a new AccountDb row with the parsed
 * fields. logout clears the shared reference and marks the last AccountDb row as logged out.
 */
package com.lorvano.crystalball.bean;

import com.lorvano.crystalball.db.AccountDb;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class MyInfoBean extends UserBean {
	private boolean login;
	private String passwd;
	private String usertype;
	private int productNum;
	private int topicNum;
	private static MyInfoBean myInfoBean;
	
	public static MyInfoBean getInstance(){
		if(myInfoBean==null){
			myInfoBean=new MyInfoBean();
		}
		return myInfoBean;
	}
	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		setLogin(true);
		// Saving comes after super.parse, so the row gets the freshly parsed account, uid and
		// profile fields; productNum and topicNum are written with whatever values they hold at
		// that moment.
		SaveToDataBase();
	}
	/**
	 * 将用户信息存入数据库
	 */
	private void SaveToDataBase() {
		AccountDb db=new AccountDb();
		db.setAccount(getAccount());
		db.setUid(getUid());
		db.setName(getName());
		db.setAvatar(getAvatar());
		db.setSex(getSex());
		db.setLogin(true);
		db.setScore(getScore());
		db.setProductNum(getProductNum());
		db.setTopicNum(getTopicNum());
		db.save();
	}
	/**
	 * 退出登陆
	 */
	public void logout(){
		// Once the reference is cleared, the next getInstance call builds a fresh empty instance,
		// while this one stays marked logged out for anyone still holding it.
		myInfoBean=null;
		setLogin(false);
		//更新数据库中账户登陆状态
		AccountDb db=DataSupport.findLast(AccountDb.class);
		db.setLogin(false);
		long id=db.getId();
		db.update(id);
		db.save();
	}
	
	public boolean isLogin() {
		return login;
	}
	public void setLogin(boolean login) {
		this.login = login;
	}
	
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getUsertype() {
		return usertype;
	}
	public void setUsertype(String usertype) {
		this.usertype = usertype;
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
	
}
