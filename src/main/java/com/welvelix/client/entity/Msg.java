/*
 * Plain holder for one chat message with a getter and setter per field; the constructor fills
 * every field except msgId, which stays null until setMsgId is called.
 */
package com.welvelix.client.entity;

/**
 * 聊天消息：userid 为发送者，type 以消息类型标记开头（ChatActivity.txtTag 等），
 * froms 为 IN（收到）或 OUT（发出，发送后加 _OVER 或 _ERROR）。
 */
public class Msg {
	private String userid;
	private String msg;
	private String type;
	private String date;
	private String froms;
	private String msgId;

	/**
	 * All five arguments are stored exactly as given, with no checks, so null values pass straight
	 * through to the getters.
	 */
	public Msg(String userid, String msg, String type, String date, String froms) {
		this.userid = userid;
		this.msg = msg;
		this.type = type;
		this.date = date;
		this.froms = froms;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFroms() {
		return froms;
	}

	public void setFroms(String froms) {
		this.froms = froms;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
