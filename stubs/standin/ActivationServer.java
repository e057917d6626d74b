/*
 * Stand-in for the activation server, a licence server that can't be had here. It is a small HTTP
 * server on loopback, at the address of the app's string resource activation_server; it reads the
 * posted JSON and always refuses the serial number. It is not the real server.
 */
package standin;

import com.mivovel.vw_pl.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

public class ActivationServer implements HttpHandler {
	static final String REFUSED = "{\"error\":\"0\",\"type\":\"androidSNUpload\",\"return\":\"0\"}";

	/** The JSON of the last request. */
	public volatile String lastRequest;
	private final HttpServer server;

	private ActivationServer() throws IOException {
		URI address = URI.create(RuntimeEnvironment.getApplication().getString(R.string.activation_server));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
		server.createContext(address.getPath(), this);
		server.start();
	}

	public static ActivationServer start() throws IOException {
		return new ActivationServer();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		lastRequest = body.toString("UTF-8");
		byte[] answer = REFUSED.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
