/*
 * Part of the stand-in for the app's server: a user's account and profile.
 */
package stubserver;

public class User {
	public final String name;
	public String pwd;
	public String nick = "";
	public String email = "";
	public String http = "";
	public String phone = "";
	public String memo = "";
	/** Who may add this user: 0 anyone, 1 anyone (the app then asks), 9 nobody. */
	public String addFlag = "0";
	public String org = "";
	public String face = "";
	/** Who sees the profile: 0 everyone, 1 friends, 9 nobody. */
	public String viewFlag = "0";
	public String sex = "";
	public String status = "0";
	public String birthday = "";
	public String lastTime = "";

	public User(String name, String pwd) {
		this.name = name;
		this.pwd = pwd;
	}
}
