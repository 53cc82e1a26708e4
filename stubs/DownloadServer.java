/*
 * Stand-in for the vendor's download host, which can't be reached from here.
 * Run from the project root: java stubs/DownloadServer.java PORT
 * It listens on loopback only; the installer reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so each request carries the code's full address.
 * GET .../firstbase/installs/NAME.zip answers with the folder stubs/downloads/NAME/ zipped,
 * paths relative to that folder; a missing folder gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadServer {

	static final Path downloads = Path.of("stubs", "downloads");

	public static void main (String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/firstbase/installs/", DownloadServer::send);
		server.start();
		System.out.println("Serving " + downloads.toAbsolutePath() + " on " + server.getAddress());
	}

	static void send (HttpExchange exchange) throws IOException {
		String name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
		Path folder = downloads.resolve(name.replaceFirst("\\.zip$", ""));
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (!name.endsWith(".zip") || name.startsWith(".") || !Files.isDirectory(folder)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] zip = zip(folder);
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, zip.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(zip);
		}
	}

	static byte[] zip (Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(folder)) {
			paths = walk.filter(p -> !p.equals(folder)).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path p : paths) {
				String entry = folder.relativize(p).toString().replace('\\', '/');
				if (Files.isDirectory(p)) {
					zip.putNextEntry(new ZipEntry(entry + "/"));
				} else {
					zip.putNextEntry(new ZipEntry(entry));
					Files.copy(p, zip);
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
