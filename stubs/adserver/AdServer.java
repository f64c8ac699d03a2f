package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the ad server that XyWall.path names: an HTTP server on 127.0.0.1 that answers XyWall's JSON
 * POSTs from an ad folder and serves that folder's files. Type 0: the ad in ad.json (open, vurl, durl, pack,
 * chick, name), its vurl a file of the folder, handed out as this server's url for it. Type 1: {"data": base64
 * of zlib of pic.png}. Types 2 and 3 (click and install reports): recorded, as every request is.
 */
public class AdServer {
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final File dir;
	private final HttpServer server;

	public AdServer(File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			if (exchange.getRequestMethod().equals("POST")) {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				requests.add(request);
				body = answer(request.getInt("type")).getBytes(StandardCharsets.UTF_8);
			} else {
				body = read(exchange.getRequestURI().getPath());
			}
		} catch (Exception e) {
			status = 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(int type) throws Exception {
		if (type == 0) {
			JSONObject ad = new JSONObject(new String(read("ad.json"), StandardCharsets.UTF_8));
			return ad.put("vurl", url(ad.getString("vurl"))).toString();
		}
		if (type == 1) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
				out.write(read("pic.png"));
			}
			return new JSONObject().put("data", Base64.getEncoder().encodeToString(zipped.toByteArray())).toString();
		}
		return "{}";
	}

	private byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}
}
