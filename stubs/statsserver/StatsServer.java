/*
 * Stand-in for the statistics server: not the real one. It takes the place of
 * report.stats-host.example, hyr.stats-host.example and a.partner-host.example for the
 * tests and for trying the SDK out. It listens on 127.0.0.1 as an HTTP proxy would (the JVM
 * is pointed at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), answers every
 * POST with 200, prints one line a report and keeps the reports for a caller to read.
 *
 * Run: java stubs/statsserver/StatsServer.java PORT
 */
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatsServer {

	public static class Report {
		public final String host;
		public final String path;
		public final String authorization;
		public final String body;

		Report(String host, String path, String authorization, String body) {
			this.host = host;
			this.path = path;
			this.authorization = authorization;
			this.body = body;
		}

		@Override
		public String toString() {
			return host + " " + path + " Authorization=" + authorization + " " + body;
		}
	}

	public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

	private final HttpServer server;

	public StatsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		// a proxy gets the absolute URL: its host is the server the SDK meant
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Report report = new Report(host, uri.getPath(), exchange.getRequestHeaders().getFirst("Authorization"), body);
		reports.add(report);
		System.out.println(report);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		StatsServer server = new StatsServer(Integer.parseInt(args[0]));
		System.out.println("stand-in statistics server on 127.0.0.1:" + server.port());
	}
}
