/*
 * Stand-in for the config server, for tries only: serves a folder of XML files by typeId on
 * 127.0.0.1 and prints each status report. Run: java stubs/ConfigServer.java <port> <data folder>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {

	public static void main(String[] args) throws Exception {
		Path dataDir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/config", exchange -> {
			String typeId = exchange.getRequestURI().getQuery()
					.replaceAll("(^|.*&)typeId=(\\d+).*", "$2");
			Path file = dataDir.resolve(typeId);
			if (typeId.matches("\\d+") && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.createContext("/status", exchange -> {
			System.out.println("status|" + exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("ConfigServer|port|" + args[0] + "|data|" + dataDir.toAbsolutePath() + "|");
	}
}
