/*
 * Stand-in for the Baidu location SDK (not served by any registry): the options are kept but the
 * stand-in always reports Android's position with the address it can find.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setAddrType(String type) {
	}

	/**
	 * Ignored here; Baidu converts the reported coordinates to this type.
	 */
	public void setCoorType(String type) {
	}

	public void disableCache(boolean disable) {
	}
}
