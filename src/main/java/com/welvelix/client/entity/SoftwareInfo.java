/*
 * Describes one downloadable software item together with its download state and the bytes
 * completed so far. The item is given by its icon, name, package, description, download address,
 * size and several string attributes from the server. The seven-argument constructor sets the core
 * fields and initialises softType, soft_subsys_id and soft_use_server to empty strings. The
 * no-argument constructor leaves every string null and every number zero. The accessors read and
 * write fields directly, with no checks between them.
 */
package com.welvelix.client.entity;

/**
 * @desc 软件实体类
 */

public class SoftwareInfo {
	// 下载线程状态
	private int state;
	/**
	 * Bytes already completed; the constructor receives it as completeSize and setCurrent as
	 * currentSize.
	 */
	private long current;

	private String softIcon;
	private String softName;
	private String softPackage;
	private String softContent;
	private String softDownloadAddress;
	private String softType;
	private String sort_sn;
	private String isurl;
	private String isline;
	private String soft_subsys_id;
	private String soft_use_server;
	/**
	 * Total size, kept alongside current; nothing here keeps current at or below it, so a caller
	 * computing progress, such as 512 of 2048 for one quarter, must check both.
	 */
	private long softSize;


	public SoftwareInfo() {
		super();
	}

	/**
	 * @param softIcon：软件图标
	 * @param softName:软件名称
	 * @param softPackage:软件包名
	 * @param softDownloadAddress:软件下载地址
	 * @param softSize:软件大小
	 * @param state：下载状态
	 * @param completeSize：完成的字节数
	 */
	public SoftwareInfo(String softIcon, String softName,
			String softPackage, String softDownloadAddress, long softSize,
			int state, long completeSize) {
		super();
		this.softIcon = softIcon;
		this.softName = softName;
		this.softPackage = softPackage;
		this.softDownloadAddress = softDownloadAddress;
		this.softSize = softSize;
		this.state = state;
		this.current = completeSize;
		// Only these three get "" here, so softContent, sort_sn, isurl and isline remain null
		// after this constructor and need null checks.
		this.softType =  "";
		this.soft_subsys_id =	"";
		this.soft_use_server = "";
	}
	
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long currentSize) {
		this.current = currentSize;
	}

	public String getSoftIcon() {
		return softIcon;
	}

	public void setSoftIcon(String softIcon) {
		this.softIcon = softIcon;
	}

	public String getSoftName() {
		return softName;
	}

	public void setSoftName(String softName) {
		this.softName = softName;
	}

	public String getSoftPackage() {
		return softPackage;
	}

	public void setSoftPackage(String softPackage) {
		this.softPackage = softPackage;
	}

	public String getSoftContent() {
		return softContent;
	}

	public void setSoftContent(String softContent) {
		this.softContent = softContent;
	}

	public String getSoftDownloadAddress() {
		return softDownloadAddress;
	}

	public void setSoftDownloadAddress(String softDownloadAddress) {
		this.softDownloadAddress = softDownloadAddress;
	}
	
	public String getSoftType(){
		return softType;
	}
	
	public void setSoftType(String softtype){
		this.softType = softtype;
	}
	
	public String getSoft_subsys_id(){
		return soft_subsys_id;
	}
	
	public void setSoft_subsys_id(String subsys_id){
		this.soft_subsys_id = subsys_id;
	}
	
	public String getSoft_use_server(){
		return soft_use_server;
	}
	
	/**
	 * The setter is spelled with a capital S, unlike the other setters, so callers must use this
	 * exact name.
	 */
	public void SetSoft_use_server(String use_server){
		this.soft_use_server = use_server;
	}

	public long getSoftSize() {
		return softSize;
	}

	public void setSoftSize(long softSize) {
		this.softSize = softSize;
	}


	public String getIsurl() {
		return isurl;
	}

	public void setIsurl(String isurl) {
		this.isurl = isurl;
	}

	public String getSort_sn() {
		return sort_sn;
	}

	public void setSort_sn(String sort_sn) {
		this.sort_sn = sort_sn;
	}

	public String getIsline() {
		return isline;
	}

	public void setIsline(String isline) {
		this.isline = isline;
	}

	@Override
	public String toString() {
		// Reports only the descriptive fields, leaving out state, current, type, sort and server
		// attributes.
		return "SoftwareInfo [softIcon=" + softIcon + ", softName=" + softName
				+ ", softPackage=" + softPackage + ", softContent="
				+ softContent + ", softDownloadAddress="
				+ softDownloadAddress + ", softSize=" + softSize + "]";
	}

}
