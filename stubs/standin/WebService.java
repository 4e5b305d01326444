package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's web service (a server that cannot be had here): HTTP on localhost. It
 * publishes one update package (its file and version given at start), keeps the feedback it
 * receives and signs in the accounts it was started with. Every answer is JSON {"success": true,
 * "data": ...} or {"success": false, "errors": "..."}.
 *
 * Run: java -cp target/classes standin.WebService PORT VERSION FILE USER:PASSWORD...
 */
public class WebService {
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)");

	private final String mVersion;
	private final File mPackage;
	private final List<String> mAccounts = new ArrayList<String>();
	public final List<String> feedback = new ArrayList<String>();
	private HttpServer mServer;

	public WebService(String version, File updatePackage, String... accounts) {
		mVersion = version;
		mPackage = updatePackage;
		for (String account : accounts) mAccounts.add(account);
	}

	public static void main(String[] args) throws Exception {
		String[] accounts = new String[args.length - 3];
		System.arraycopy(args, 3, accounts, 0, accounts.length);
		new WebService(args[1], new File(args[2]), accounts).start(Integer.parseInt(args[0]));
		System.out.println("web service on http://localhost:" + args[0]);
	}

	public void start(int port) throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 10);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		LinkedHashMap<String, String> request = fields(new String(read(exchange.getRequestBody()), "UTF-8"));
		String answer;
		if (path.equals("/system/version/")) {
			answer = ok("{\"last_version\": " + quote(mVersion) + ", \"title\": " + quote("新版本 " + mVersion)
					+ ", \"content\": " + quote("更新包 " + mPackage.getName() + "，" + mPackage.length() + " 字节") + ", \"must\": false}");
		} else if (path.equals("/system/download/")) {
			byte[] data = Files.readAllBytes(mPackage.toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			return;
		} else if (path.equals("/system/feedback/")) {
			String type = request.get("type"), content = request.get("content");
			if (content == null || content.trim().length() == 0) {
				answer = error("反馈内容不能为空");
			} else if (type == null || Integer.parseInt(type) < 1) {
				answer = error("反馈类别无效");
			} else {
				feedback.add(type + ": " + content);
				System.out.println("feedback from user " + request.get("user_id") + ", type " + type + ": " + content);
				answer = ok("null");
			}
		} else if (path.equals("/account/auth/")) {
			int id = mAccounts.indexOf(request.get("username") + ":" + request.get("password")) + 1;
			answer = id > 0 ? ok("{\"user\": " + id + "}") : error("用户名或密码错误");
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) > 0;) out.write(buffer, 0, count);
		return out.toByteArray();
	}

	/** The string and number fields of a flat JSON object. */
	private static LinkedHashMap<String, String> fields(String json) {
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		Matcher matcher = FIELD.matcher(json);
		while (matcher.find()) {
			String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(2);
			fields.put(matcher.group(1), unquote(value));
		}
		return fields;
	}

	private static String unquote(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\') {
				out.append(c);
				continue;
			}
			c = text.charAt(++i);
			switch (c) {
			case 'n': out.append('\n'); break;
			case 't': out.append('\t'); break;
			case 'r': out.append('\r'); break;
			case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static String ok(String data) {
		return "{\"success\": true, \"data\": " + data + "}";
	}

	private static String error(String errors) {
		return "{\"success\": false, \"errors\": " + quote(errors) + "}";
	}
}
