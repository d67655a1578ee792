/*
 * Part of the stand-in for the app's server: version, register, login, password and logout.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountCommands {

	static void register(final StubServer s) {
		s.register("版本信息", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String url = s.apkName.equals("") ? "" : r.baseUrl + "/files/" + s.apkName;
				return r.ok("", Request.tag("vername", s.verName) + Request.tag("vercode", s.verCode) + Request.tag("app_download", url));
			}
		});
		s.register("注册", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String name = r.get("user_name");
				String pwd = r.get("user_pwd");
				if (name.equals("") || pwd.equals("")) {
					return r.fail("用户名和密码不能为空");
				}
				if (s.users.containsKey(name)) {
					return r.fail("用户名已存在");
				}
				User u = new User(name, pwd);
				u.nick = r.get("user_nick");
				s.users.put(name, u);
				return r.ok("注册成功", "");
			}
		});
		s.register("登录", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				User u = s.users.get(r.get("user_name"));
				if (u == null) {
					return r.fail("用户不存在");
				}
				if (!u.pwd.equals(r.get("user_pwd"))) {
					return r.fail("密码错误");
				}
				u.lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				return r.ok("登录成功", "");
			}
		});
		s.register("密码修改", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				User u = s.users.get(r.user);
				if (!u.pwd.equals(r.get("old_pass"))) {
					return r.fail("原密码错误");
				}
				if (r.get("new_pass").equals("")) {
					return r.fail("新密码不能为空");
				}
				u.pwd = r.get("new_pass");
				return r.ok("密码修改成功", "");
			}
		});
		s.register("退出", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				return r.ok("退出成功", "");
			}
		});
	}
}
