/*
 * Part of the stand-in for the app's server: one MobileActionStr call, its caller and the command
 * XML (well-formed, StubServer checks that), read by tag, and the reply builders.
 */
package stubserver;

import java.util.List;
import java.util.Map;

public class Request {
	public final String user;
	public final String password;
	public final String xml;
	public final String command;
	/** http://host:port of this server as the caller reached it. */
	public final String baseUrl;

	public Request(String user, String password, String xml, String baseUrl) {
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		this.xml = xml == null ? "" : xml;
		this.baseUrl = baseUrl;
		this.command = get("command");
	}

	/** The text of the first tag of that name, unescaped; "" when there is none. */
	public String get(String tag) {
		String open = "<" + tag + ">";
		int b = xml.indexOf(open);
		if (b < 0) {
			return "";
		}
		b += open.length();
		StringBuilder sb = new StringBuilder();
		int i = b;
		while (true) {
			if (xml.startsWith("<![CDATA[", i)) {
				int e = xml.indexOf("]]>", i);
				if (e < 0) {
					return "";
				}
				sb.append(xml, i + 9, e);
				i = e + 3;
			} else {
				int lt = xml.indexOf('<', i);
				if (lt < 0) {
					return "";
				}
				sb.append(unescape(xml.substring(i, lt)));
				i = lt;
				if (!xml.startsWith("<![CDATA[", i)) {
					return sb.toString();
				}
			}
		}
	}

	public boolean has(String tag) {
		return xml.contains("<" + tag + ">");
	}

	public boolean wantsXml() {
		return "1".equals(get("get_xml"));
	}

	/** A reply with ResStatus 1, details, and the inner XML (or JSON rows) the command returns. */
	public String ok(String details, String innerXml) {
		return reply(1, details, innerXml, null);
	}

	public String fail(String details) {
		return reply(0, details, "", null);
	}

	/** A JSON reply whatever get_xml says, for the commands the app reads as JSON. */
	public String json(int status, String details, List<Map<String, Object>> rows) {
		StringBuilder sb = new StringBuilder("{\"ResStatus\":").append(status).append(",\"ResDetails\":").append(jsonString(details))
				.append(",\"ResData\":");
		if (rows == null) {
			sb.append("null");
		} else {
			sb.append('[');
			for (int i = 0; i < rows.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append('{');
				int j = 0;
				for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
					if (j++ > 0) {
						sb.append(',');
					}
					sb.append(jsonString(e.getKey())).append(':');
					Object v = e.getValue();
					sb.append(v instanceof Number ? v.toString() : jsonString(String.valueOf(v)));
				}
				sb.append('}');
			}
			sb.append(']');
		}
		return sb.append('}').toString();
	}

	private String reply(int status, String details, String inner, List<Map<String, Object>> rows) {
		if (!wantsXml()) {
			return json(status, details, rows);
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><NorriNix><response><command>" + escape(command) + "</command><ResStatus>" + status
				+ "</ResStatus><ResDetails>" + escape(details) + "</ResDetails>" + inner + "</response></NorriNix>";
	}

	/** <tag>escaped value</tag> */
	public static String tag(String tag, String value) {
		return "<" + tag + ">" + escape(value == null ? "" : value) + "</" + tag + ">";
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	static String jsonString(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
