package transferserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account-transfer server, which cannot be had here. It serves HTTPS on this
 * machine (127.0.0.1) and does the server's work from what CheckAccount sends:
 * GET path?code=CODE&ac=ACCOUNT_HASH&signature=SIG, where SIG is the HMAC-SHA256 of the whole URL
 * before "&signature=" under the transfer key, in Base64 with + / = written - _ ,.
 * A bad signature gets HTTP 400. Otherwise it answers JSON with "result", "code" and
 * "episode1".."episode3": code 0 and the code's episodes, binding the code to the first account
 * that uses it; 201 for a missing parameter, 301 for an unknown code, 302 for a void one, 303 for
 * a code bound to another account. The codes come from a table file: a line per code with its
 * three episode flags and whether it is void (1 or 0).
 */
public class TransferServer {
	private final HttpsServer server;
	private final byte[] key;
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final Map<String, String> bound = new HashMap<String, String>();

	public TransferServer(int port, String transferKey, File codeTable, File keyStore, String password)
			throws Exception {
		key = transferKey.getBytes(StandardCharsets.UTF_8);
		for (String line : Files.readAllLines(codeTable.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 5 && !f[0].startsWith("#")) {
				codes.put(f[0], f);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String query = ex.getRequestURI().getRawQuery();
		int at = query == null ? -1 : query.lastIndexOf("&signature=");
		if (at < 0 || !sign("https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath()
				+ "?" + query.substring(0, at)).equals(query.substring(at + "&signature=".length()))) {
			reply(ex, 400, "{\"result\":\"NG\",\"code\":\"400\"}");
			return;
		}
		Map<String, String> param = new HashMap<String, String>();
		for (String pair : query.substring(0, at).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				param.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String code = param.get("code");
		String ac = param.get("ac");
		String[] entry = code == null ? null : codes.get(code);
		int status;
		synchronized (bound) {
			if (code == null || code.isEmpty() || ac == null || ac.isEmpty()) {
				status = 201;
			} else if (entry == null) {
				status = 301;
			} else if (entry[4].equals("1")) {
				status = 302;
			} else if (bound.containsKey(code) && !bound.get(code).equals(ac)) {
				status = 303;
			} else {
				bound.put(code, ac);
				status = 0;
			}
		}
		boolean ok = status == 0;
		reply(ex, 200, "{\"result\":\"" + (ok ? "OK" : "NG") + "\",\"code\":\"" + status + "\""
				+ ",\"episode1\":\"" + (ok && entry[1].equals("1")) + "\""
				+ ",\"episode2\":\"" + (ok && entry[2].equals("1")) + "\""
				+ ",\"episode3\":\"" + (ok && entry[3].equals("1")) + "\"}");
	}

	private String sign(String base) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			String sig = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return sig.replace("+", "-").replace("/", "_").replace("=", ",");
		} catch (Exception e) {
			return "";
		}
	}

	private static void reply(HttpExchange ex, int status, String json) throws java.io.IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
