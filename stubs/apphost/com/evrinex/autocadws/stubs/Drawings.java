package com.evrinex.autocadws.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Part of the web host stand-in: each account's folders and drawings, kept as folders and files
 * under the account's "files" folder. An entry's id is a hash of its path in the account (the
 * account's root folder is 0); a drawing's version is the CRC-32 of its bytes. Every request
 * carries the session's ticket:
 *   GET  /api/drawings/list                  a line per entry, depth first:
 *        kind (F folder, D drawing) TAB id TAB parent id TAB version TAB size TAB format TAB name
 *        (format: the first 6 bytes of a DWG file, else empty)
 *   GET  /api/drawings/get?id=N[&offset=O&length=L]   the drawing's bytes, or that part of them
 *   POST /api/drawings/timeline?id=N         keeps the body as an earlier version of the drawing
 *   POST /api/drawings/upload?name=NAME      stores the body as a new drawing in the root folder
 *        (a free name like "NAME (1).dwg" if taken); answers its id
 */
public class Drawings
{
	private final Accounts _accounts;

	public Drawings(Accounts accounts)
	{
		_accounts = accounts;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		boolean timeline = path.equals("/api/drawings/timeline"), upload = path.equals("/api/drawings/upload");
		// a version for the timeline, or an upload, comes as the body itself
		Map<String, String> form = timeline || upload ? Accounts.fields(exchange.getRequestURI().getRawQuery()) : Accounts.form(exchange);
		String owner = _accounts.owner(form.get("ticket"));
		if (owner == null)
		{
			Accounts.reply(exchange, 401, "");
			return;
		}
		File root = files(owner);
		root.mkdirs();
		if (path.equals("/api/drawings/list"))
		{
			StringBuilder listing = new StringBuilder();
			list(root, root, 0, listing);
			Accounts.reply(exchange, 200, listing.toString());
			return;
		}
		if (upload)
		{
			File stored = free(root, new File(form.getOrDefault("name", "drawing.dwg")).getName());
			Files.write(stored.toPath(), exchange.getRequestBody().readAllBytes());
			Accounts.reply(exchange, 200, String.valueOf(id(root, stored)));
			return;
		}
		File drawing = find(root, root, parseId(form.get("id")));
		if (drawing == null || !drawing.isFile())
			Accounts.reply(exchange, 404, "");
		else if (path.equals("/api/drawings/get"))
		{
			byte[] bytes = Files.readAllBytes(drawing.toPath());
			int offset = Math.min(Math.max(parseId(form.getOrDefault("offset", "0")), 0), bytes.length);
			int length = form.containsKey("length") ? Math.max(parseId(form.get("length")), 0) : bytes.length;
			AppHost.send(exchange, 200, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + length)));
		}
		else if (timeline)
		{
			File versions = new File(_accounts.folder(owner), "timeline");
			versions.mkdirs();
			Files.write(new File(versions, System.currentTimeMillis() + "-" + drawing.getName()).toPath(),
					exchange.getRequestBody().readAllBytes());
			Accounts.reply(exchange, 200, "");
		}
		else
			Accounts.reply(exchange, 404, "");
	}

	/** The folder holding an account's folders and drawings. */
	public File files(String email)
	{
		return new File(_accounts.folder(email), "files");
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

	static int id(File root, File entry)
	{
		String relative = root.toPath().relativize(entry.toPath()).toString().replace(File.separatorChar, '/');
		int id = relative.hashCode() & 0x7fffffff;
		return id == 0 ? 1 : id;
	}

	static int version(File drawing) throws IOException
	{
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(drawing.toPath()));
		return (int) (crc.getValue() & 0x7fffffff);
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

	private static void list(File root, File folder, int parent, StringBuilder listing) throws IOException
	{
		for (File child : sorted(folder))
		{
			boolean isFolder = child.isDirectory();
			int id = id(root, child);
			listing.append(isFolder ? 'F' : 'D').append('\t').append(id).append('\t').append(parent).append('\t')
					.append(isFolder ? 0 : version(child)).append('\t').append(isFolder ? 0 : child.length()).append('\t')
					.append(isFolder ? "" : format(child)).append('\t')
					.append(child.getName()).append('\n');
			if (isFolder)
				list(root, child, id, listing);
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
