/*
 * Mutable bean for one detail entry of a news-style message: title, picture address and
 * description are plain strings, each null until its setter runs.
 */
package com.welvelix.client.entity;

/**
 * 图文消息中的一条 detail：标题、图片地址、描述。
 */
public class NewsDetail {
	private String title;
	private String picurl;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
