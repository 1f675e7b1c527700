package com.evrinex.autocadws.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Part of the web host stand-in: the accounts. Each account is a folder under the host's data
 * folder, named by its email, holding account.properties (id, names, password hash). Requests are
 * form-encoded POSTs:
 *   /api/account/create  email, firstName, lastName, password  200 "id"; 409 email registered
 *   /api/account/login   email, password                       200 "ticket\nid"; 401 wrong
 *   /api/account/forgot  email                                 200 known; 404 unknown
 */
public class Accounts
{
	private final File _dataDir;
	private final Map<String, String> _tickets = new HashMap<>();

	public Accounts(File dataDir)
	{
		_dataDir = dataDir;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = form(exchange);
		String email = form.getOrDefault("email", "").toLowerCase();
		switch (exchange.getRequestURI().getPath())
		{
			case "/api/account/create":
				if (email.isEmpty() || !form.containsKey("password"))
					reply(exchange, 400, "");
				else if (create(email, form.get("firstName"), form.get("lastName"), form.get("password")))
					reply(exchange, 200, account(email).getProperty("id"));
				else
					reply(exchange, 409, "");
				break;
			case "/api/account/login":
				String ticket = login(email, form.getOrDefault("password", ""));
				if (ticket == null)
					reply(exchange, 401, "");
				else
					reply(exchange, 200, ticket + "\n" + account(email).getProperty("id"));
				break;
			case "/api/account/forgot":
				reply(exchange, account(email) != null ? 200 : 404, "");
				break;
			default:
				reply(exchange, 404, "");
		}
	}

	/** Creates an account; false when the email is already registered. */
	public synchronized boolean create(String email, String firstName, String lastName, String password) throws IOException
	{
		File folder = new File(_dataDir, email.toLowerCase());
		if (!folder.mkdirs())
			return false;
		Properties account = new Properties();
		account.setProperty("id", String.valueOf(_dataDir.list().length));
		account.setProperty("firstName", firstName == null ? "" : firstName);
		account.setProperty("lastName", lastName == null ? "" : lastName);
		account.setProperty("password", hash(password));
		try (OutputStream out = new FileOutputStream(new File(folder, "account.properties")))
		{
			account.store(out, null);
		}
		return true;
	}

	/** A new ticket for the right password, else null. */
	public synchronized String login(String email, String password)
	{
		Properties account = account(email);
		if (account == null || !account.getProperty("password").equals(hash(password)))
			return null;
		String ticket = UUID.randomUUID().toString();
		_tickets.put(ticket, email);
		return ticket;
	}

	/** The email a ticket was handed out for, or null. */
	public synchronized String owner(String ticket)
	{
		return ticket == null ? null : _tickets.get(ticket);
	}

	/** The account's folder under the data folder. */
	public File folder(String email)
	{
		return new File(_dataDir, email.toLowerCase());
	}

	private Properties account(String email)
	{
		File file = new File(folder(email), "account.properties");
		if (email.isEmpty() || !file.isFile())
			return null;
		Properties account = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			account.load(in);
		}
		catch (IOException e)
		{
			return null;
		}
		return account;
	}

	private static String hash(String password)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The form fields of the request body and of the query string. */
	static Map<String, String> form(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return fields(exchange.getRequestURI().getRawQuery() + "&" + body);
	}

	/** The fields of a form-encoded text. */
	static Map<String, String> fields(String text) throws IOException
	{
		Map<String, String> fields = new HashMap<>();
		for (String part : String.valueOf(text).split("&"))
		{
			int eq = part.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		AppHost.send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}
}
