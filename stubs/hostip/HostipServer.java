/*
 * Stand-in for the hostip.info geocoding service (http://api.hostip.info/get_html.php), which
 * plugins/Geocoder asks and which can't be reached here. A small HTTP server that answers
 * /get_html.php?ip=<ip>&position=true with the four "Label: value" lines of that service,
 * looked up in a table of address ranges and places (ranges.txt beside this file).
 *
 * Start:  java -cp target/classes hostip.HostipServer [port] [table]   (defaults 8089, stubs/hostip/ranges.txt)
 * MMMS reaches it as an HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8089
 */
package hostip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class HostipServer {

	/** One row of the table: first and last address of a range, and its place. */
	private static class Place {
		long first, last;
		String country, city, latitude, longitude;
	}

	private final List<Place> places = new ArrayList<Place>();
	private final HttpServer server;

	/** Serves the table on the port (0 for any free one) of the loopback address. */
	public HostipServer(int port, String table) throws IOException {
		for (String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			Place p = new Place();
			p.first = toNumber(f[0].trim());
			p.last = toNumber(f[1].trim());
			p.country = f[2].trim();
			p.city = f[3].trim();
			p.latitude = f[4].trim();
			p.longitude = f[5].trim();
			places.add(p);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/get_html.php", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The position parameter is ignored and Latitude and Longitude are always sent, whereas
	 * hostip.info sends them only when position=true.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		String ip = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("ip=")) ip = pair.substring(3);
		}
		String body = lookup(ip);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The four lines that hostip.info answers for an address. */
	String lookup(String ip) {
		long n = -1;
		try {
			n = toNumber(ip);
		} catch (RuntimeException e) {
			// not an IPv4 address: unknown
		}
		for (Place p : places) {
			if (n >= p.first && n <= p.last) {
				return "Country: " + p.country + "\nCity: " + p.city + "\nLatitude: " + p.latitude + "\nLongitude: " + p.longitude + "\n";
			}
		}
		return "Country: (Unknown Country?) (XX)\nCity: (Unknown City?)\nLatitude: \nLongitude: \n";
	}

	private static long toNumber(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) throw new IllegalArgumentException(ip);
		long n = 0;
		for (String part : parts) {
			int b = Integer.parseInt(part);
			if (b < 0 || b > 255) throw new IllegalArgumentException(ip);
			n = n * 256 + b;
		}
		return n;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String table = args.length > 1 ? args[1] : "stubs/hostip/ranges.txt";
		HostipServer s = new HostipServer(port, table);
		System.out.println("hostip stand-in on 127.0.0.1:" + s.port());
	}
}
