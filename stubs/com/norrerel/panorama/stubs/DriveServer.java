package com.norrerel.panorama.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for Google Drive v2 and Google's OAuth token endpoint, on the JDK's HTTP server on
 * loopback. It serves the files of a folder, each named by its Drive file id: the token request
 * gets a bearer token, a file's metadata names its size and a download URL on this server, and
 * an unknown id gets 404. Run on its own: java ... DriveServer FOLDER PORT.
 */
public class DriveServer {

	private final File folder;
	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public DriveServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
			}
		});
		server.createContext("/drive/v2/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = authorizedFile(exchange, "/drive/v2/files/");
				if(file != null)
					send(exchange, 200, "{\"id\":\"" + file.getName() + "\",\"fileSize\":\"" + file.length()
							+ "\",\"downloadUrl\":\"" + url() + "download/" + file.getName() + "\"}");
			}
		});
		server.createContext("/download/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = authorizedFile(exchange, "/download/");
				if(file != null)
					send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		});
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	/** Points GdriveAPIWrapper's Drive client and token server at this server. */
	public void pointDriveClientHere() {
		System.setProperty("panorama.drive.url", url());
		System.setProperty("panorama.token.url", url() + "token");
	}

	public void stop() {
		server.stop(0);
	}

	// The file that the path names after prefix; null once 401 or 404 has been answered.
	private File authorizedFile(HttpExchange exchange, String prefix) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if(auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
			send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
			return null;
		}
		File file = new File(folder, exchange.getRequestURI().getPath().substring(prefix.length()));
		if(!file.isFile()) {
			send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
			return null;
		}
		return file;
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		DriveServer server = new DriveServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Drive stand-in serving " + args[0] + " at " + server.url());
	}
}
