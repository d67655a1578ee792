/*
 * Part of the stand-in for the app's server: the friend list (好友组), a friend's remark (好友备注),
 * deleting a friend (删除好友), feedback (gbook) and the "my feedback" page /website/show.aspx.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendCommands {

	static void register(final StubServer s) {
		// Feedback by user name: each entry is {time, content}.
		final Map<String, List<String[]>> gbook = new HashMap<String, List<String[]>>();

		s.register("好友组", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				StringBuilder sb = new StringBuilder();
				for (Friend f : s.friendsOf(r.user).values()) {
					User u = s.users.get(f.name);
					sb.append("<detail>").append(Request.tag("user_name", f.name)).append(Request.tag("firend_remark", f.remark))
							.append(Request.tag("cls_name", f.cls));
					if (u != null) {
						sb.append(Request.tag("user_nick", u.nick)).append(Request.tag("user_email", u.email))
								.append(Request.tag("user_phone", u.phone)).append(Request.tag("user_face", u.face))
								.append(Request.tag("user_memo", u.memo)).append(Request.tag("user_org", u.org))
								.append(Request.tag("user_lasttime", u.lastTime));
					}
					sb.append("</detail>");
				}
				return r.ok("", sb.toString());
			}
		});
		s.register("好友备注", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				Friend f = s.friendsOf(r.user).get(r.get("user_friend"));
				if (f == null) {
					return r.fail("该用户不是您的好友");
				}
				if (r.get("firend_remark").equals("")) {
					return r.fail("备注不能为空");
				}
				f.remark = r.get("firend_remark");
				return r.ok("备注修改成功", Request.tag("user_friend", f.name) + Request.tag("firend_remark", f.remark));
			}
		});
		s.register("删除好友", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				Friend f = s.friendsOf(r.user).remove(r.get("user_friend"));
				if (f == null) {
					return r.fail("该用户不是您的好友");
				}
				return r.ok("删除好友成功", Request.tag("user_friend", f.name));
			}
		});
		s.register("gbook", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String content = r.get("gbook_content");
				if (content.trim().equals("")) {
					return r.fail("反馈内容不能为空");
				}
				String user = r.get("user_name");
				if (!gbook.containsKey(user)) {
					gbook.put(user, new ArrayList<String[]>());
				}
				gbook.get(user).add(new String[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), content });
				return r.ok("提交成功", "");
			}
		});
		s.page("/website/show.aspx", new StubServer.Page() {
			public String handle(HttpExchange ex, Map<String, String> query) throws Exception {
				StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>我的反馈</title></head><body>");
				List<String[]> list;
				synchronized (s) {
					list = gbook.containsKey(query.get("user_name")) ? new ArrayList<String[]>(gbook.get(query.get("user_name")))
							: new ArrayList<String[]>();
				}
				if (list.isEmpty()) {
					sb.append("<p>暂无反馈</p>");
				}
				for (String[] g : list) {
					sb.append("<p>").append(Request.escape(g[0])).append("<br>").append(Request.escape(g[1])).append("</p>");
				}
				return sb.append("</body></html>").toString();
			}
		});
	}
}
