/* Stand-in for the platform's servers (update, upload, files, install report), which can't be had here.
 * Run: java stubs/PlatformServer.java [port] [folder]   (8765 and stubs/files by default) */
import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Properties;

public class PlatformServer implements HttpHandler {
	static File folder;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		folder = new File(args.length > 1 ? args[1] : "stubs/files");
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new PlatformServer());
		server.start();
		System.out.println("PlatformServer on port " + port + ", folder " + folder);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Properties query = new Properties();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = (pair + "=").split("=", -1);
			query.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
		}
		File file = new File(folder, new File(path).getName());
		String json = "{\"retcode\":0,\"retmsg\":\"ok\"";
		if (path.equals("/update")) {
			Properties releases = new Properties();
			if (new File(folder, "releases.properties").exists()) {
				try (Reader in = new FileReader(new File(folder, "releases.properties"), UTF_8)) {
					releases.load(in);
				}
			}
			String p = query.getProperty("package") + ".";
			if (releases.getProperty(p + "version") == null) {
				json = "{\"retcode\":1,\"retmsg\":" + quote("no release for package " + query.getProperty("package"));
			} else {
				json += ",\"data\":{\"last_version\":" + quote(releases.getProperty(p + "version"))
						+ ",\"force_update\":" + Boolean.parseBoolean(releases.getProperty(p + "force"))
						+ ",\"update_type\":" + Integer.parseInt(releases.getProperty(p + "type", "0"))
						+ ",\"update_url\":" + quote(releases.getProperty(p + "url", ""))
						+ ",\"update_notice\":" + quote(releases.getProperty(p + "notice", "")) + "}";
			}
		} else if (path.equals("/upload")) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
			int name = body.indexOf("name=\"file\"; filename=\"") + 23;
			int start = body.indexOf("\r\n\r\n", name) + 4;
			int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
			file = new File(folder, new File(body.substring(name, body.indexOf('"', name))).getName());
			Files.write(file.toPath(), body.substring(start, end).getBytes(ISO_8859_1));
			json += ",\"data\":{\"url\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + file.getName())
					+ ",\"size\":" + (end - start) + "}";
		} else if (path.startsWith("/files/") && file.isFile()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			String range = String.valueOf(exchange.getRequestHeaders().getFirst("Range"));
			int from = range.matches("bytes=\\d+-") ? Math.min(Integer.parseInt(range.replaceAll("\\D", "")), bytes.length) : 0;
			send(exchange, from > 0 ? 206 : 200, bytes, from);
			return;
		} else if (path.equals("/") && "Convert.install".equals(query.get("act"))) {
			try (Writer log = new FileWriter(new File(folder, "installs.log"), true)) {
				log.write(query.get("deviceId") + " " + query.get("userId") + " " + query.get("packageName") + "\n");
			}
		} else {
			send(exchange, 404, new byte[0], 0);
			return;
		}
		send(exchange, 200, (json + "}").getBytes(UTF_8), 0);
	}

	static void send(HttpExchange exchange, int code, byte[] bytes, int from) throws IOException {
		exchange.sendResponseHeaders(code, bytes.length - from);
		exchange.getResponseBody().write(bytes, from, bytes.length - from);
		exchange.close();
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
