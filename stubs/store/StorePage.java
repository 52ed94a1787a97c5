// Stand-in for the store's web page that the update check reads (not the real store): a small
// HTTP server on 127.0.0.1 serving the details page of each app id it is given, with the version
// it is given for that id (none when the version is null), and 404 for any other id.
package store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StorePage implements AutoCloseable {

	private final HttpServer server;

	public StorePage(Map<String, String> versions) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/store/apps/details", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
			String page = versions.containsKey(id) ? page(id, versions.get(id)) : null;
			byte[] body = (page != null ? page : "Not found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private static String page(String id, String version) {
		String details = version == null ? ""
				: "<div class=\"details\"><div itemprop=\"softwareVersion\"> " + version + "  </div> </div>\n";
		return "<html>\n<head><title>" + id + "</title></head>\n<body>\n" + details + "</body>\n</html>\n";
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
