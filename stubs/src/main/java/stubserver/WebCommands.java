/*
 * Part of the stand-in for the app's server: favourites (news_favor) and comments
 * (news_comment_write) on news pages (ContentCommands serves the pages and their pictures).
 * The app sends both commands as guest, naming the user in user_name.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WebCommands {

	/** One comment on a page. */
	public static class Comment {
		public final String user, content, replyUser, time;

		Comment(String user, String content, String replyUser, String time) {
			this.user = user;
			this.content = content;
			this.replyUser = replyUser;
			this.time = time;
		}
	}

	private static final Map<StubServer, WebCommands> all = new WeakHashMap<StubServer, WebCommands>();

	/** Favourites: user name to its pages (pageid to fav_url). */
	private final Map<String, Map<String, String>> favourites = new HashMap<String, Map<String, String>>();
	/** Comments by pageid, oldest first. */
	private final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();

	/** This part's state on server s. */
	public static synchronized WebCommands of(StubServer s) {
		WebCommands w = all.get(s);
		if (w == null) {
			w = new WebCommands();
			all.put(s, w);
		}
		return w;
	}

	/** The comments written on a page, oldest first. */
	public static List<Comment> comments(StubServer s, String pageid) {
		List<Comment> l = of(s).comments.get(pageid);
		return l == null ? Collections.<Comment>emptyList() : l;
	}

	/** A page's comment_num. */
	public static int commentCount(StubServer s, String pageid) {
		return comments(s, pageid).size();
	}

	static void register(final StubServer s) {
		final WebCommands w = of(s);
		s.register("news_favor", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String user = r.get("user_name");
				String pageid = r.get("pageid");
				if (user.equals("") || pageid.equals("") || pageid.equals("null")) {
					return r.json(0, "参数不全，无法收藏", null);
				}
				Map<String, String> mine = w.favourites.get(user);
				if (mine == null) {
					mine = new LinkedHashMap<String, String>();
					w.favourites.put(user, mine);
				}
				String flag;
				if (mine.remove(pageid) != null) {
					flag = "已取消收藏";
				} else {
					mine.put(pageid, r.get("fav_url"));
					flag = "收藏成功";
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("fav_flag", flag);
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				rows.add(row);
				return r.json(1, flag, rows);
			}
		});
		s.register("news_comment_write", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String pageid = r.get("pageid");
				String content = r.get("comment_content").trim();
				if (pageid.equals("") || pageid.equals("null")) {
					return r.json(0, "找不到要评论的文章", null);
				}
				if (content.equals("")) {
					return r.json(0, "评论内容不能为空", null);
				}
				List<Comment> l = w.comments.get(pageid);
				if (l == null) {
					l = new ArrayList<Comment>();
					w.comments.put(pageid, l);
				}
				l.add(new Comment(r.get("user_name"), content, r.get("reply_user"),
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
				return r.json(1, "评论成功", null);
			}
		});
	}
}
