/*
 * Part of the stand-in for the app's server: the news of each channel (news, 10 a page), the
 * function tree of the function grid (用户权限), file information (文件信息) for the knowledge
 * list know.txt, and the pages and pictures these name, served under /files/; a news row counts the
 * comments WebCommands keeps for its page.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ContentCommands {
	static final int PAGE_SIZE = 10;

	/** A news item; its page is files/news/ID.html, its pictures files/news/ID_N.png. */
	public static class News {
		public final String pageid, channel, title, from, time;
		/** How many pictures it has: 0, 1 or 3. */
		public final int pics;

		News(String pageid, String channel, String title, String from, String time, int pics) {
			this.pageid = pageid;
			this.channel = channel;
			this.title = title;
			this.from = from;
			this.time = time;
			this.pics = pics;
		}
	}

	/** A function of a subsystem under its parent ("" the top level); one with a page opens it, a menu its children. */
	public static class Func {
		public final String subsys, id, parent, name, type, time;
		public final boolean page;

		Func(String subsys, String id, String parent, String name, String type, boolean page, String time) {
			this.subsys = subsys;
			this.id = id;
			this.parent = parent;
			this.name = name;
			this.type = type;
			this.page = page;
			this.time = time;
		}
	}

	/** Channel code to name, in order. */
	public final Map<String, String> channels = new LinkedHashMap<String, String>();
	public final List<News> news = new ArrayList<News>();
	public final List<Func> funcs = new ArrayList<Func>();
	/** When know.txt last changed. */
	public String knowTime;
	private final StubServer s;

	ContentCommands(StubServer s) throws IOException {
		this.s = s;
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		channels.put("qczx", "汽车资讯");
		channels.put("ycz", "用车知识");
		for (int i = 1; i <= 13; i++) {
			addNews("qczx", "汽车资讯第" + i + "条", i == 1 ? 3 : i == 2 ? 1 : 0, now);
		}
		for (int i = 1; i <= 2; i++) {
			addNews("ycz", "用车知识第" + i + "条", 0, now);
		}
		addFunc(new Func("egim", "1", "", "油耗计算", "web", true, now));
		addFunc(new Func("egim", "2", "", "车辆服务", "menu", false, now));
		addFunc(new Func("egim", "3", "", "本地程序", "curfunc", false, now));
		addFunc(new Func("egim", "21", "2", "保养提醒", "web", true, now));
		addFunc(new Func("egim", "22", "2", "维修网点", "menu", false, now));
		addFunc(new Func("egim", "221", "22", "附近网点", "web", true, now));
		writeKnow(now);
		// the site's pages that AboutInfo opens, and the family picture of brand 1 (jz 03) that ViewActivity opens
		String[][] about = { { "aboutus", "关于我们" }, { "help", "帮助" }, { "ys", "隐私政策条款" }, { "gs", "更新说明" }, { "duty", "免责声明" } };
		for (String[] a : about) {
			s.storeFile("", "zh_cn/app/about/" + a[0] + ".html", page(a[1], "").getBytes("UTF-8"));
		}
		s.storeFile("", "mobile/carstudy/tools/jz/03.jpg", png(200));
	}

	public News addNews(String channel, String title, int pics, String time) throws IOException {
		News n = new News("n" + (news.size() + 1), channel, title, "汽车学堂", time, pics);
		news.add(n);
		StringBuilder body = new StringBuilder();
		for (int i = 1; i <= pics; i++) {
			body.append("<img src=\"").append(n.pageid).append('_').append(i).append(".png\">");
		}
		body.append("<div id=\"news_hot_comment\">评论</div>");
		s.storeFile("", "news/" + n.pageid + ".html", page(title, body.toString()).getBytes("UTF-8"));
		for (int i = 1; i <= pics; i++) {
			s.storeFile("", "news/" + n.pageid + "_" + i + ".png", png(news.size() * 40 + i * 80));
		}
		return n;
	}

	public void addFunc(Func f) throws IOException {
		funcs.add(f);
		if (f.page) {
			s.storeFile("", "func/" + f.id + ".html", page(f.name, "").getBytes("UTF-8"));
		}
		s.storeFile("", "func/f" + f.id + ".png", png(funcs.size() * 50));
	}

	/**
	 * know.txt: the rows of raw kn_cls (a news row for each channel, then the traffic-law page),
	 * in GB2312 as the app reads it.
	 */
	public void writeKnow(String time) throws IOException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> c : channels.entrySet()) {
			rows.add(knowRow(c.getValue(), c.getKey(), c.getKey().equals("qczx") ? "icon_know_news" : "", "news"));
		}
		rows.add(knowRow("交通法规", "file:///android_asset/level/index.html#jtfg", "icon_know_web", "html"));
		s.storeFile("", "know.txt", new Request("", "", "", "").json(1, "", rows).getBytes("GB2312"));
		knowTime = time;
	}

	private static Map<String, Object> knowRow(String name, String url, String img, String gtype) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("cls_name", name);
		row.put("cls_url", url);
		row.put("cls_img", img);
		row.put("gtype", gtype);
		return row;
	}

	static void register(final StubServer s) throws IOException {
		final ContentCommands c = s.content = new ContentCommands(s);
		s.register("news", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String channel = r.get("channelcode");
				int page = 1;
				try {
					page = Math.max(1, Integer.parseInt(r.get("page_index")));
				} catch (NumberFormatException e) {
				}
				List<News> of = new ArrayList<News>();
				for (News n : c.news) {
					if (n.channel.equals(channel)) {
						of.add(n);
					}
				}
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, of.size()); i++) {
					News n = of.get(i);
					String at = r.baseUrl + "/files/news/" + n.pageid;
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("pageid", n.pageid);
					row.put("page_title", n.title);
					row.put("writetime", n.time);
					row.put("page_from", n.from);
					row.put("htmlfile", at + ".html");
					row.put("page_image", n.pics >= 1 ? at + "_1.png" : "");
					row.put("page_2image", n.pics >= 3 ? at + "_2.png" : "");
					row.put("page_3image", n.pics >= 3 ? at + "_3.png" : "");
					row.put("comment_num", String.valueOf(WebCommands.commentCount(s, n.pageid)));
					rows.add(row);
				}
				return r.json(1, "", rows);
			}
		});
		// Sent with the user's own account, or guest/guest for a guest: both get the function tree.
		s.register("用户权限", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String subsys = r.get("subsys_id");
				boolean known = false;
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Func f : c.funcs) {
					if (!f.subsys.equals(subsys)) {
						continue;
					}
					known = true;
					if (f.parent.equals(r.get("func_id"))) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						row.put("func_name", f.name);
						row.put("func_url", f.page ? r.baseUrl + "/files/func/" + f.id + ".html" : "");
						row.put("subsys_id", f.subsys);
						row.put("func_id", f.id);
						row.put("func_lasttime", f.time);
						row.put("func_pic", r.baseUrl + "/files/func/f" + f.id + ".png");
						row.put("func_type", f.type);
						rows.add(row);
					}
				}
				if (!known) {
					return r.json(0, "没有这个子系统：" + subsys, null);
				}
				return r.json(1, "", rows);
			}
		});
		s.register("文件信息", true, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				if (!r.get("file_name").equals("know.txt")) {
					return r.fail("没有这个文件：" + r.get("file_name"));
				}
				// The app puts the address after http://host:port itself.
				return r.ok("", Request.tag("file_time", c.knowTime) + Request.tag("file_url", "/files/know.txt"));
			}
		});
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + Request.escape(title) + "</title></head><body><h3>"
				+ Request.escape(title) + "</h3>" + body + "</body></html>";
	}

	/** A small picture of one colour. */
	static byte[] png(int hue) throws IOException {
		BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB((hue % 360) / 360f, 0.6f, 0.8f);
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}
}
