package com.evdavo.test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import com.sun.net.httpserver.HttpServer;

/**
 * A servlet served over real HTTP on a free loopback port (JDK HttpServer), for code that reaches the
 * server through a URL: each exchange becomes an HttpFakes request/response pair handed to
 * servlet.service. Start with {@code ServletHttpServer.start("/EzcDirectWorkflowServlet", servlet)};
 * {@link #url()} is then http://127.0.0.1:port/ ; stop() ends it.
 */
public class ServletHttpServer {

	private final HttpServer server;

	private ServletHttpServer(HttpServer server) {
		this.server = server;
	}

	public static ServletHttpServer start(String path, HttpServlet servlet) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(path, exchange -> {
			try {
				String rest = exchange.getRequestURI().getRawPath().substring(path.length());
				HttpFakes.Request request = new HttpFakes.Request(exchange.getRequestMethod(), rest.isEmpty() ? null : URLDecoder.decode(rest, "UTF-8"));
				request.servletPath = path;
				request.queryString = exchange.getRequestURI().getRawQuery();
				if (request.queryString != null)
					for (String pair : request.queryString.split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0)
							request.param(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
						else if (eq < 0 && !pair.isEmpty())	// "?uploads": a parameter with an empty value, as in Tomcat
							request.param(URLDecoder.decode(pair, "UTF-8"), "");
					}
				for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
					request.header(h.getKey(), h.getValue().get(0));
				request.body(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
				HttpFakes.Response response = new HttpFakes.Response();
				servlet.service(request.build(), response.build());
				byte[] body = response.bytes();
				for (Map.Entry<String, String> h : response.headers.entrySet())
					exchange.getResponseHeaders().set(h.getKey(), h.getValue());
				if (response.contentType != null)
					exchange.getResponseHeaders().set("Content-Type", response.contentType);
				exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (Exception e) {
				byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(500, msg.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(msg);
				}
			}
		});
		server.start();
		return new ServletHttpServer(server);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
