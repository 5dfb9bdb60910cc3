package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Not a stand-in itself: what the stand-ins in stubs/ share. A server on a loopback port (0 = any
 * free one), plain or HTTPS with a self-signed certificate for 127.0.0.1, and replies.
 */
public class CStub {

	public static final String STOREPASS = "stubpass";

	public static HttpServer http(int port) throws IOException {
		return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	}

	/** An HTTPS server whose certificate is in keystore (PKCS12, password STOREPASS; made by keytool when missing). */
	public static HttpsServer https(int port, File keystore) throws Exception {
		if (!keystore.exists()) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "365", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
					"-storepass", STOREPASS, "-keypass", STOREPASS).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed for " + keystore);
			}
		}
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			k.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, STOREPASS.toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(sc));
		return s;
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	public static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
		reply(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String text(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The request body as JSON; empty when there is none. */
	public static JSONObject body(HttpExchange ex) throws IOException {
		String s = text(ex);
		return s.isBlank() ? new JSONObject() : new JSONObject(s);
	}

	/** Starts s and says where it listens. */
	public static void started(HttpServer s, String what) {
		s.start();
		System.out.println(what + " listening on 127.0.0.1:" + s.getAddress().getPort());
	}
}
