/*
 * Stand-in for the app's own server, which can't be had: the SOAP service MobileActionStr at
 * /mobile/mobileservice.asmx and plain HTTP files, on the JDK's HttpServer. It keeps its own state
 * (users, friends, messages, files, news ...) in memory and under its data folder, and answers each
 * command from that state. Run it alone with: java -cp target/classes stubserver.StubServer [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {

	/** One command of MobileActionStr: gives back the whole reply text. */
	public interface Command {
		String handle(Request r) throws Exception;
	}

	/** A plain HTTP page or action under a path. */
	public interface Page {
		String handle(HttpExchange ex, Map<String, String> query) throws Exception;
	}

	public static final String SOAP_PATH = "/mobile/mobileservice.asmx";
	public static final String GUEST = "guest";

	private final HttpServer http;
	private final Map<String, Command> commands = new HashMap<String, Command>();
	/** Commands that a guest may send. */
	private final List<String> guestCommands = new ArrayList<String>();
	public final File dataDir;

	/** Users by name. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Each user's friends: friend name to its entry, in the order they were added. */
	public final Map<String, Map<String, Friend>> friends = new HashMap<String, Map<String, Friend>>();
	/** The news channels, the function tree and know.txt. */
	public ContentCommands content;

	/** The newest version of the app this server offers (版本信息), and its package under files/. */
	public String verName = "1.0";
	public String verCode = "1";
	public String apkName = "apk/CarStudy.apk";

	public StubServer(String host, int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		new File(dataDir, "files").mkdirs();
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext(SOAP_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				soap(ex);
			}
		});
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				file(ex);
			}
		});
		storeFile("", apkName, "CarStudy package placeholder".getBytes("UTF-8"));
		AccountCommands.register(this);
		FriendCommands.register(this);
		ProfileCommands.register(this);
		ContentCommands.register(this);
		WebCommands.register(this);
		MessageCommands.register(this);
	}

	/** Starts a server on host and port (0 for any free port) keeping its files under dataDir. */
	public static StubServer start(String host, int port, File dataDir) throws IOException {
		StubServer s = new StubServer(host, port, dataDir);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** host:port, the form AppConstants.SOCKET_IP takes. */
	public String getAddress() {
		return http.getAddress().getHostString() + ":" + getPort();
	}

	public void register(String command, boolean guestAllowed, Command c) {
		commands.put(command, c);
		if (guestAllowed) {
			guestCommands.add(command);
		}
	}

	public void page(String path, final Page p) {
		http.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					String q = ex.getRequestURI().getRawQuery();
					if ("POST".equals(ex.getRequestMethod())) {
						String body = new String(readAll(ex.getRequestBody()), "UTF-8");
						q = q == null ? body : q + "&" + body;
					}
					send(ex, 200, "text/html; charset=utf-8", p.handle(ex, parseQuery(q)).getBytes("UTF-8"));
				} catch (Exception e) {
					send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
	}

	/** Stores bytes as a served file and gives back its address on this server. */
	public String storeFile(String baseUrl, String name, byte[] data) throws IOException {
		File f = new File(new File(dataDir, "files"), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return baseUrl + "/files/" + name;
	}

	public Map<String, Friend> friendsOf(String name) {
		Map<String, Friend> m = friends.get(name);
		if (m == null) {
			m = new LinkedHashMap<String, Friend>();
			friends.put(name, m);
		}
		return m;
	}

	private void soap(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		try {
			Document doc = xml(readAll(ex.getRequestBody()));
			Map<String, String> args = new HashMap<String, String>();
			Element body = child(doc.getDocumentElement(), "Body");
			Element call = child(body, null);
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					args.put(n.getLocalName(), n.getTextContent());
				}
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			Request r = new Request(args.get("userCode"), args.get("userPassWord"), args.get("userCommand"),
					"http://" + (host != null ? host : getAddress()));
			String result = dispatch(r);
			reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<MobileActionStrResponse xmlns=\"" + call.getNamespaceURI() + "\"><MobileActionStrResult>"
					+ Request.escape(result) + "</MobileActionStrResult></MobileActionStrResponse></soap:Body></soap:Envelope>";
		} catch (Exception e) {
			status = 500;
			reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + Request.escape(String.valueOf(e))
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		}
		send(ex, status, "text/xml; charset=utf-8", reply.getBytes("UTF-8"));
	}

	/** Checks the request's XML and the caller, and runs the command; one at a time, under this server's lock. */
	public synchronized String dispatch(Request r) throws Exception {
		try {
			xml(r.xml.getBytes("UTF-8"));
		} catch (org.xml.sax.SAXException e) {
			return r.fail("请求不是完整的XML：" + e.getMessage());
		}
		Command c = commands.get(r.command);
		if (c == null) {
			return r.fail("未知命令：" + r.command);
		}
		if (!guestCommands.contains(r.command)) {
			User u = users.get(r.user);
			if (u == null || !u.pwd.equals(r.password)) {
				return r.fail("用户名或密码错误");
			}
		}
		return c.handle(r);
	}

	private void file(HttpExchange ex) throws IOException {
		// files/NAME is served at /files/NAME and, for the site's own pages, at /NAME too
		String path = ex.getRequestURI().getPath();
		String name = URLDecoder.decode(path.substring(path.startsWith("/files/") ? "/files/".length() : 1), "UTF-8");
		File root = new File(dataDir, "files").getCanonicalFile();
		File f = new File(root, name).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath()) || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		long length = f.length();
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", -1);
			long start = Long.parseLong(se[0]);
			long end = se[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(se[1]), length - 1);
			byte[] part = new byte[(int) (end - start + 1)];
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
			raf.seek(start);
			raf.readFully(part);
			raf.close();
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			send(ex, 206, "application/octet-stream", part);
			return;
		}
		FileInputStream in = new FileInputStream(f);
		send(ex, 200, "application/octet-stream", readAll(in));
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	static Map<String, String> parseQuery(String q) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (q != null) {
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	static Document xml(byte[] data) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data));
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no element " + localName);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8080);
		String host = System.getProperty("stubserver.host", "127.0.0.1");
		File dir = new File(System.getProperty("stubserver.data", "target/stubserver"));
		StubServer s = start(host, port, dir);
		System.out.println("stub server at http://" + s.getAddress() + SOAP_PATH);
	}
}
