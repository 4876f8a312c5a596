/*
 * Stand-in for the content licence server that online-authenticated files (hint 0x10000) POST to,
 * which can't be had here. It always refuses: every POST is answered {"dataCode":700}. It keeps
 * the last request body so that a caller can see what was sent.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AuthServer
{
	private final HttpServer _server;
	private volatile String _lastRequest;

	public AuthServer() throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/", exchange -> {
			_lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = "{\"dataCode\":700}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
		});
		_server.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/auth";
	}

	public String getLastRequest()
	{
		return _lastRequest;
	}

	public void stop()
	{
		_server.stop(0);
	}
}
