package com.evrinex.autocadws.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's web host. It runs on 127.0.0.1 at a free port and is reached as the
 * JVM's HTTP proxy, so the app keeps its own URLs: each request is served by the path of the
 * absolute URI it carries. It serves the configuration and localization files kept beside it,
 * and the API under /api/ from a data folder of its own (the system property apphost.data, else a
 * new temporary folder).
 */
public class AppHost
{
	private static HttpServer s_server;
	private static Accounts s_accounts;
	private static Drawings s_drawings;

	/**
	 * Starts the host once and points the JVM's HTTP proxy at it; returns its port.
	 */
	public static synchronized int start() throws IOException
	{
		if (s_server == null)
		{
			s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			String data = System.getProperty("apphost.data");
			File dataDir = data != null ? new File(data) : Files.createTempDirectory("apphost").toFile();
			s_accounts = new Accounts(dataDir);
			s_server.createContext("/", AppHost::serveFile);
			s_drawings = new Drawings(s_accounts, dataDir);
			s_server.createContext("/api/account/", exchange -> s_accounts.handle(exchange));
			s_server.createContext("/api/drawings/", exchange -> s_drawings.handle(exchange));
			s_server.start();
		}
		int port = s_server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** The accounts the host keeps; start() first. */
	public static Accounts accounts()
	{
		return s_accounts;
	}

	/** The folders and drawings the host keeps; start() first. */
	public static Drawings drawings()
	{
		return s_drawings;
	}

	/** The files kept beside the host, by their path: the configuration and the localization. */
	private static void serveFile(HttpExchange exchange) throws IOException
	{
		InputStream file = AppHost.class.getClassLoader().getResourceAsStream("apphost" + exchange.getRequestURI().getPath());
		if (file == null)
		{
			send(exchange, 404, new byte[0]);
			return;
		}
		try (InputStream in = file)
		{
			send(exchange, 200, in.readAllBytes());
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
