package com.evrinex.autocadws.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Part of the web host stand-in: each account's folders and drawings, kept as folders and files
 * under the account's "files" folder, and the shares, kept in shares.txt of the data folder (a line
 * per share: owner TAB path in the owner's files TAB recipient TAB edit TAB download). An entry's
 * id is a hash of its path in the account (the root folder is 0; a drawing shared with the user, of
 * its owner and path); a drawing's version is the CRC-32 of its bytes. Every request carries the
 * session's ticket:
 *   GET  /api/drawings/list                  a line per entry, depth first, then the drawings
 *        shared with the user: kind (F folder, D drawing) TAB id TAB parent id TAB version TAB
 *        size TAB format TAB share TAB edit TAB name (format: the first 6 bytes of a DWG file;
 *        share: "to:" and the recipients, or "by:" and the owner; edit: 1 when the user may change it)
 *   GET  /api/drawings/get?id=N[&offset=O&length=L]   the drawing's bytes, or that part of them
 *   POST /api/drawings/save?id=N             the body replaces the drawing (403 without edit rights)
 *   POST /api/drawings/timeline?id=N         keeps the body as an earlier version of the drawing
 *   POST /api/drawings/upload?name=NAME      stores the body as a new drawing in the root folder
 *        (a free name like "NAME (1).dwg" if taken); answers its id
 *   POST /api/drawings/share?id=N            emails (comma separated), message, allowEdit, allowDownload
 */
public class Drawings
{
	private final Accounts _accounts;
	private final File _shares;

	public Drawings(Accounts accounts, File dataDir)
	{
		_accounts = accounts;
		_shares = new File(dataDir, "shares.txt");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// a drawing's bytes come as the body itself
		boolean raw = path.equals("/api/drawings/timeline") || path.equals("/api/drawings/upload") || path.equals("/api/drawings/save");
		Map<String, String> form = raw ? Accounts.fields(exchange.getRequestURI().getRawQuery()) : Accounts.form(exchange);
		String user = _accounts.owner(form.get("ticket"));
		if (user == null)
		{
			Accounts.reply(exchange, 401, "");
			return;
		}
		File root = files(user);
		root.mkdirs();
		if (path.equals("/api/drawings/list"))
		{
			StringBuilder listing = new StringBuilder();
			List<String[]> shares = shares();
			list(user, shares, root, root, 0, listing);
			for (String[] share : shares)
				if (share[2].equals(user))
					line(listing, 'D', sharedId(share[0], share[1]), 0, new File(files(share[0]), share[1]), "by:" + share[0], share[3].equals("1"));
			Accounts.reply(exchange, 200, listing.toString());
			return;
		}
		if (path.equals("/api/drawings/upload"))
		{
			File stored = free(root, new File(form.getOrDefault("name", "drawing.dwg")).getName());
			Files.write(stored.toPath(), exchange.getRequestBody().readAllBytes());
			Accounts.reply(exchange, 200, String.valueOf(id(root, stored)));
			return;
		}
		int id = parseId(form.get("id"));
		File drawing = find(root, root, id);
		String[] shared = drawing == null ? sharedWith(user, id) : null;
		if (shared != null)
			drawing = new File(files(shared[0]), shared[1]);
		if (drawing == null || !drawing.isFile())
			Accounts.reply(exchange, 404, "");
		else if (path.equals("/api/drawings/get"))
		{
			byte[] bytes = Files.readAllBytes(drawing.toPath());
			int offset = Math.min(Math.max(parseId(form.getOrDefault("offset", "0")), 0), bytes.length);
			int length = form.containsKey("length") ? Math.max(parseId(form.get("length")), 0) : bytes.length;
			AppHost.send(exchange, 200, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + length)));
		}
		else if (path.equals("/api/drawings/save"))
		{
			if (shared != null && !shared[3].equals("1"))
				Accounts.reply(exchange, 403, "");
			else
			{
				Files.write(drawing.toPath(), exchange.getRequestBody().readAllBytes());
				Accounts.reply(exchange, 200, "");
			}
		}
		else if (path.equals("/api/drawings/timeline"))
		{
			File versions = new File(_accounts.folder(user), "timeline");
			versions.mkdirs();
			Files.write(new File(versions, System.currentTimeMillis() + "-" + drawing.getName()).toPath(),
					exchange.getRequestBody().readAllBytes());
			Accounts.reply(exchange, 200, "");
		}
		else if (path.equals("/api/drawings/share") && shared == null)
		{
			String relative = relative(root, drawing);
			StringBuilder lines = new StringBuilder();
			for (String email : form.getOrDefault("emails", "").split("[,;]"))
				if (!email.trim().isEmpty())
					lines.append(user).append('\t').append(relative).append('\t').append(email.trim().toLowerCase()).append('\t')
							.append("true".equals(form.get("allowEdit")) ? 1 : 0).append('\t')
							.append("true".equals(form.get("allowDownload")) ? 1 : 0).append('\n');
			synchronized (this)
			{
				Files.write(_shares.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			Accounts.reply(exchange, lines.length() > 0 ? 200 : 400, "");
		}
		else
			Accounts.reply(exchange, 404, "");
	}

	/** The folder holding an account's folders and drawings. */
	public File files(String email)
	{
		return new File(_accounts.folder(email), "files");
	}

	private synchronized List<String[]> shares() throws IOException
	{
		List<String[]> shares = new ArrayList<>();
		if (_shares.isFile())
			for (String line : Files.readAllLines(_shares.toPath(), StandardCharsets.UTF_8))
				if (line.split("\t").length == 5)
					shares.add(line.split("\t"));
		return shares;
	}

	private String[] sharedWith(String user, int id) throws IOException
	{
		for (String[] share : shares())
			if (share[2].equals(user) && sharedId(share[0], share[1]) == id)
				return share;
		return null;
	}

	private static int parseId(String id)
	{
		try
		{
			return Integer.parseInt(id);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static String relative(File root, File entry)
	{
		return root.toPath().relativize(entry.toPath()).toString().replace(File.separatorChar, '/');
	}

	private static int positive(int hash)
	{
		int id = hash & 0x7fffffff;
		return id == 0 ? 1 : id;
	}

	static int id(File root, File entry)
	{
		return positive(relative(root, entry).hashCode());
	}

	private static int sharedId(String owner, String path)
	{
		return positive((owner + "/" + path).hashCode());
	}

	private static String format(File drawing) throws IOException
	{
		if (!drawing.getName().toLowerCase().endsWith(".dwg"))
			return "";
		byte[] head = new byte[6];
		try (InputStream in = Files.newInputStream(drawing.toPath()))
		{
			return in.readNBytes(head, 0, 6) == 6 ? new String(head, StandardCharsets.ISO_8859_1) : "";
		}
	}

	private static File free(File folder, String name)
	{
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(folder, name);
		for (int i = 1; file.exists(); i++)
			file = new File(folder, base + " (" + i + ")" + extension);
		return file;
	}

	private static File[] sorted(File folder)
	{
		File[] children = folder.listFiles();
		if (children == null)
			return new File[0];
		Arrays.sort(children);
		return children;
	}

	private static void line(StringBuilder listing, char kind, int id, int parent, File entry, String share, boolean edit) throws IOException
	{
		boolean drawing = kind == 'D' && entry.isFile();
		CRC32 version = new CRC32();
		if (drawing)
			version.update(Files.readAllBytes(entry.toPath()));
		listing.append(kind).append('\t').append(id).append('\t').append(parent).append('\t')
				.append(drawing ? version.getValue() & 0x7fffffff : 0).append('\t').append(drawing ? entry.length() : 0).append('\t')
				.append(drawing ? format(entry) : "").append('\t').append(share).append('\t').append(edit ? 1 : 0).append('\t')
				.append(entry.getName()).append('\n');
	}

	private static void list(String user, List<String[]> shares, File root, File folder, int parent, StringBuilder listing) throws IOException
	{
		for (File child : sorted(folder))
		{
			int id = id(root, child);
			StringBuilder recipients = new StringBuilder();
			for (String[] share : shares)
				if (share[0].equals(user) && share[1].equals(relative(root, child)))
					recipients.append(recipients.length() == 0 ? "to:" : ",").append(share[2]);
			line(listing, child.isDirectory() ? 'F' : 'D', id, parent, child, recipients.toString(), true);
			if (child.isDirectory())
				list(user, shares, root, child, id, listing);
		}
	}

	private static File find(File root, File folder, int id)
	{
		for (File child : sorted(folder))
		{
			if (id(root, child) == id)
				return child;
			File found = child.isDirectory() ? find(root, child, id) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
