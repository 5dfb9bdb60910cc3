package stubs;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the call-home server (setting "homeworldserver", ros.CHomeCaller), which also sends
 * licences: this one ALWAYS refuses and sends none. POST /homeworldsubmit.cgi (an http:// setting)
 * and POST /server (an https:// setting; start with a keystore file for HTTPS) answer 403.
 */
public class CHomeWorldStub {

	public final HttpServer server;
	/** Reports refused so far. */
	public final AtomicInteger refused = new AtomicInteger();

	public CHomeWorldStub(int port, File keystore) throws Exception {
		server = keystore == null ? CStub.http(port) : CStub.https(port, keystore);
		server.createContext("/homeworldsubmit.cgi", this::refuse);
		server.createContext("/server", this::refuse);
		CStub.started(server, "Call-home stand-in (refuses all)");
	}

	void refuse(HttpExchange ex) throws java.io.IOException {
		CStub.text(ex);
		refused.incrementAndGet();
		CStub.json(ex, 403, new JSONObject().put("error", "refused: this stand-in sends no licence"));
	}

	/** args: port [keystore file, for HTTPS] */
	public static void main(String[] args) throws Exception {
		new CHomeWorldStub(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
	}
}
