/*
 * Holds one server reply: a status code and its text, a command, and message fields for file type,
 * send time, sender, receiver, content and issys. PullPersonService fills one instance per
 * response element through the setters. The string fields start empty, so tags that never appear
 * read back as "" rather than null.
 */
package com.welvelix.client.entity;

/**
 * @desc 服务器返回消息实体
 */

public class Response {
	/**
	 * This is a boxed Short and stays null until a ResStatus tag or the two-argument constructor
	 * sets it, so unboxing it unchecked can throw.
	 */
	private Short resstatus;// 返回状态
	private String resdetails = "";// 状态描述
	private String command = "";// 返回指令
	private String file_type="";
	private String send_time="";
	private String send_user="";
	private String to_user="";
	private String content="";
	/**
	 * Stays 0 unless an issys tag supplies a number.
	 */
	private int issys;
	
	public Response() {
	}

	/**
	 * Sets only the status pair and leaves the message fields at their empty defaults.
	 */
	public Response(Short resstatus, String resdetails) {
		this.resstatus = resstatus;
		this.resdetails = resdetails;
	}
	
	public String getFile_type() {
		return file_type;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public String getSend_time() {
		return send_time;
	}

	public void setSend_time(String send_time) {
		this.send_time = send_time;
	}

	public String getSend_user() {
		return send_user;
	}

	public void setSend_user(String send_user) {
		this.send_user = send_user;
	}

	public String getTo_user() {
		return to_user;
	}

	public void setTo_user(String to_user) {
		this.to_user = to_user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public int getIssys() {
		return issys;
	}

	public void setIssys(int issys) {
		this.issys = issys;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Short getResstatus() {
		return resstatus;
	}

	public void setResstatus(Short resstatus) {
		this.resstatus = resstatus;
	}

	public String getResdetails() {
		return resdetails;
	}

	public void setResdetails(String resdetails) {
		this.resdetails = resdetails;
	}

	@Override
	public String toString() {
		// Joins every field, including null or empty ones, into a single bracketed line.
		return "Response [resstatus=" + resstatus + ", resdetails="
				+ resdetails + ", command=" + command + ", file_type="
				+ file_type + ", send_time=" + send_time + ", send_user="
				+ send_user + ", to_user=" + to_user + ", content=" + content
				+ ", issys=" + issys + "]";
	}
	
	
}
