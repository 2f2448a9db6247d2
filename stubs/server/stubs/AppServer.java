package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server, which the plugin reports devices and Twitter accounts to:
 * records each POST, as its path and form fields, and answers 200.
 */
public class AppServer {

	/** One POST: "/register {regId=...}". */
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	public AppServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> fields = TwitterServer.form(body);
			posts.add(exchange.getRequestURI().getPath() + " " + fields);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
