/*
 * Declares one callback method, OnViewChange, taking an int.
 */
package cn.norrinix.platform;

public interface WhatnewOnViewChangeListener {
	public void OnViewChange(int view);
}
