/*
 * Mutable bean for one contact, with eleven string fields and a getter and setter for each.
 * Nothing is computed or checked, and every field is null until its setter runs. In particular
 * sortLetters is not derived from name here, so it has to be set explicitly before any grouping or
 * sorting by letter.
 */
package com.welvelix.client.entity;

/**
 * 联系人信息：user 为用户id，name 为显示名（备注），sortLetters 为分组首字母。
 */
public class SortModel {
	private String user;
	private String name;
	private String nick;
	private String email;
	private String phone;
	private String user_head;
	private String memo;
	private String org;
	private String ltm;
	private String status;
	/**
	 * Kept apart from name and returned exactly as last set, or null if never set.
	 */
	private String sortLetters;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUser_head() {
		return user_head;
	}

	public void setUser_head(String user_head) {
		this.user_head = user_head;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getLtm() {
		return ltm;
	}

	public void setLtm(String ltm) {
		this.ltm = ltm;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
