/*
 * Part of the stand-in for the app's server: profiles (用户资料, 资料修改, 上传头像), adding a friend
 * (添加好友) and finding people (搜索联系人).
 */
package stubserver;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileCommands {

	static final int PAGE = 20;

	static void register(final StubServer s) {
		s.register("用户资料", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				User u = s.users.get(r.get("user_friend"));
				if (u == null) {
					return r.fail("用户不存在");
				}
				if (!u.name.equals(r.user)) {
					if (u.viewFlag.equals("9")) {
						return r.fail("对方的资料不公开");
					}
					if (u.viewFlag.equals("1") && !s.friendsOf(u.name).containsKey(r.user)) {
						return r.fail("对方的资料仅好友可见");
					}
				}
				StringBuilder sb = new StringBuilder("<detail>");
				String[] v = { u.name, u.nick, u.email, u.http, u.phone, u.memo, u.addFlag, u.org, u.face, u.viewFlag, u.sex, u.status,
						u.birthday };
				String[] t = { "user_name", "user_nick", "user_email", "user_http", "user_phone", "user_memo", "add_flag", "user_org",
						"user_face", "view_flag", "user_sex", "user_status", "user_birthday" };
				for (int i = 0; i < t.length; i++) {
					sb.append(Request.tag(t[i], v[i]));
				}
				return r.ok("", sb.append("</detail>").toString());
			}
		});
		s.register("资料修改", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				User u = s.users.get(r.user);
				u.nick = sent(r, "user_nick", u.nick);
				u.email = sent(r, "user_email", u.email);
				u.http = sent(r, "user_http", u.http);
				u.phone = sent(r, "user_phone", u.phone);
				u.memo = sent(r, "user_memo", u.memo);
				u.addFlag = sent(r, "add_flag", u.addFlag);
				u.org = sent(r, "user_org", u.org);
				u.viewFlag = sent(r, "view_flag", u.viewFlag);
				u.sex = sent(r, "user_sex", u.sex);
				u.birthday = sent(r, "user_birthday", u.birthday);
				return r.ok("资料修改成功", "");
			}
		});
		s.register("上传头像", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				byte[] jpg = Base64.getMimeDecoder().decode(r.get("content"));
				if (jpg.length == 0) {
					return r.fail("头像内容为空");
				}
				User u = s.users.get(r.user);
				u.face = s.storeFile(r.baseUrl, "head/" + u.name + "_" + System.currentTimeMillis() + ".jpg", jpg);
				return r.ok("头像上传成功", Request.tag("file_url", u.face));
			}
		});
		s.register("添加好友", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				User f = s.users.get(r.get("user_friend"));
				if (f == null) {
					return r.fail("用户不存在");
				}
				if (f.addFlag.equals("9")) {
					return r.fail("对方拒绝任何人加为好友");
				}
				s.friendsOf(r.user).put(f.name, new Friend(f.name, r.get("firend_remark"), r.get("cls_name")));
				return r.ok("添加好友成功", "");
			}
		});
		s.register("搜索联系人", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				// "%" stands for any text, as in the real server's LIKE
				String key = r.get("search_key").replace("%", "");
				String sex = r.get("sex");
				String sAge = r.get("s_age");
				String eAge = r.get("e_age");
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (User u : s.users.values()) {
					String age = age(u.birthday);
					if (!u.name.contains(key) && !u.nick.contains(key)) {
						continue;
					}
					if (!sex.equals("") && !sex.equals(u.sex)) {
						continue;
					}
					if (!sAge.equals("") && (age.equals("") || Integer.parseInt(age) < Integer.parseInt(sAge))) {
						continue;
					}
					if (!eAge.equals("") && (age.equals("") || Integer.parseInt(age) > Integer.parseInt(eAge))) {
						continue;
					}
					Map<String, String> m = new LinkedHashMap<String, String>();
					m.put("user_name", u.name);
					m.put("user_nick", u.nick);
					m.put("age", age);
					m.put("user_org", u.org);
					m.put("user_face", u.face);
					m.put("user_sex", u.sex);
					m.put("user_status", u.status);
					m.put("user_lasttime", u.lastTime);
					m.put("user_memo", u.memo);
					rows.add(m);
				}
				// orderby: a detail field, optionally followed by desc
				final String[] ob = r.get("orderby").trim().split("\\s+");
				if (rows.size() > 0 && rows.get(0).containsKey(ob[0])) {
					Comparator<Map<String, String>> c = Comparator.comparing(m -> m.get(ob[0]));
					if (ob[0].equals("age")) {
						c = Comparator.comparingInt(m -> m.get("age").equals("") ? -1 : Integer.parseInt(m.get("age")));
					}
					rows.sort(ob.length > 1 && ob[1].equalsIgnoreCase("desc") ? c.reversed() : c);
				}
				String p = r.get("pageindex");
				int from = (p.equals("") ? 0 : Integer.parseInt(p) - 1) * PAGE;
				StringBuilder sb = new StringBuilder();
				for (int i = Math.max(from, 0); i < Math.min(from + PAGE, rows.size()); i++) {
					sb.append("<detail>").append(Request.tag("row_count", String.valueOf(rows.size())));
					for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
						sb.append(Request.tag(e.getKey(), e.getValue()));
					}
					sb.append("</detail>");
				}
				return r.ok(sb.length() == 0 ? "没有更多联系人" : "", sb.toString());
			}
		});
	}

	/** The value the request sends under tag, else the old one. */
	static String sent(Request r, String tag, String old) {
		return r.has(tag) ? r.get(tag) : old;
	}

	/** Whole years since a yyyy-MM-dd birthday; "" when there is none. */
	static String age(String birthday) {
		try {
			return String.valueOf(Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
		} catch (Exception e) {
			return "";
		}
	}
}
