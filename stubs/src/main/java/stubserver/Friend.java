/*
 * Part of the stand-in for the app's server: one entry of a user's friend list.
 */
package stubserver;

public class Friend {
	public final String name;
	public String remark;
	public String cls;

	public Friend(String name, String remark, String cls) {
		this.name = name;
		this.remark = remark;
		this.cls = cls;
	}
}
