/*
 * Part of the stand-in for the app's server: chat messages. 发送消息 queues a text or a place for
 * its receiver, or joins a file sent in Base64 pieces and, at the last piece, stores it and queues
 * its address; 我的消息 gives the caller the oldest message waiting for it, 消息回复 removes it. The
 * operators' page /sysmsg queues a system message (news <detail> blocks) for a user.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCommands {

	/** A message waiting for its receiver. */
	static class Waiting {
		int id;
		String to, from, content, time, fileType, rand, sourceFile, x = "", y = "";
		String issys = "0";
		/** The news <detail> blocks of a system message, as XML. */
		String details = "";
	}

	private final List<Waiting> queue = new ArrayList<Waiting>();
	/** Files being received, by sender and send_rand. */
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
	private int lastId;

	private Waiting add(String to, String from, String content, String fileType, String rand) {
		Waiting w = new Waiting();
		w.id = ++lastId;
		w.to = to;
		w.from = from;
		w.content = content;
		w.fileType = fileType;
		w.rand = rand;
		w.sourceFile = "";
		w.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		queue.add(w);
		return w;
	}

	private Waiting oldest(String to) {
		for (Waiting w : queue) {
			if (w.to.equals(to)) {
				return w;
			}
		}
		return null;
	}

	static void register(final StubServer s) {
		final MessageCommands m = new MessageCommands();
		s.register("发送消息", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				String rand = r.get("send_rand");
				String echo = Request.tag("send_rand", rand);
				String to = r.get("to_user");
				if (!s.users.containsKey(to)) {
					return r.fail("对方用户不存在").replace("</response>", echo + "</response>");
				}
				String content = r.get("content");
				String name = "";
				if (r.get("batch_base64").equals("1")) {
					String key = r.user + "\n" + rand;
					if (r.get("isbegin").equals("1")) {
						m.uploads.put(key, new ByteArrayOutputStream());
					}
					ByteArrayOutputStream file = m.uploads.get(key);
					if (file == null) {
						return r.fail("文件没有开始上传").replace("</response>", echo + "</response>");
					}
					file.write(Base64.getMimeDecoder().decode(content));
					if (!r.get("isend").equals("1")) {
						return r.ok("", echo);
					}
					m.uploads.remove(key);
					name = new File(r.get("send_source_file")).getName();
					String dir = "chat/" + (m.lastId + 1) + "/";
					s.storeFile(r.baseUrl, dir + name, file.toByteArray());
					content = r.baseUrl + "/files/" + dir + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
				}
				Waiting w = m.add(to, r.user, content, r.get("file_type"), rand);
				w.sourceFile = name;
				w.x = r.get("locate_x");
				w.y = r.get("locate_y");
				return r.ok("发送成功", echo);
			}
		});
		s.register("我的消息", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				Waiting w = m.oldest(r.user);
				if (w == null) {
					return r.fail("没有新消息");
				}
				int waiting = 0;
				for (Waiting o : m.queue) {
					if (o.to.equals(r.user)) {
						waiting++;
					}
				}
				return r.ok("", Request.tag("send_user", w.from) + Request.tag("content", w.content) + Request.tag("send_time", w.time)
						+ Request.tag("issys", w.issys) + Request.tag("file_type", w.fileType) + Request.tag("msg_id", "" + w.id)
						+ Request.tag("send_rand", w.rand) + Request.tag("send_source_file", w.sourceFile) + Request.tag("locate_x", w.x)
						+ Request.tag("locate_y", w.y) + w.details + (waiting > 1 ? Request.tag("have_more_msg", "1") : ""));
			}
		});
		s.register("消息回复", false, new StubServer.Command() {
			public String handle(Request r) throws Exception {
				for (Waiting w : m.queue) {
					if (w.to.equals(r.user) && r.get("msg_id").equals("" + w.id)) {
						m.queue.remove(w);
						return r.ok("", "");
					}
				}
				return r.fail("没有这条消息");
			}
		});
		s.page("/sysmsg", new StubServer.Page() {
			public String handle(HttpExchange ex, Map<String, String> q) throws Exception {
				String to = q.get("to_user");
				if (to == null || to.equals("")) {
					StringBuilder form = new StringBuilder("<html><body><form method=\"post\">收件人 <input name=\"to_user\"><br>"
							+ "发送者 <input name=\"send_user\" value=\"system\"><br>内容 <input name=\"content\"><br>");
					for (int i = 1; i <= 3; i++) {
						form.append("图文" + i + "：标题 <input name=\"title" + i + "\"> 图片地址 <input name=\"picurl" + i
								+ "\"> 描述 <input name=\"description" + i + "\"><br>");
					}
					return form.append("<input type=\"submit\" value=\"发送系统消息\"></form></body></html>").toString();
				}
				StringBuilder details = new StringBuilder();
				for (int i = 1; q.containsKey("title" + i); i++) {
					if (!q.get("title" + i).equals("")) {
						details.append("<detail>" + Request.tag("title", q.get("title" + i)) + Request.tag("picurl", q.get("picurl" + i))
								+ Request.tag("description", q.get("description" + i)) + "</detail>");
					}
				}
				String from = q.get("send_user") == null || q.get("send_user").equals("") ? "system" : q.get("send_user");
				synchronized (s) {
					if (!s.users.containsKey(to)) {
						return "<html><body>用户不存在：" + Request.escape(to) + "</body></html>";
					}
					Waiting w = m.add(to, from, q.get("content") == null ? "" : q.get("content"), details.length() > 0 ? "news" : "txt", "");
					w.issys = "1";
					w.details = details.toString();
				}
				return "<html><body>系统消息已发给 " + Request.escape(to) + "</body></html>";
			}
		});
	}
}
