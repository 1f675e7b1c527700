/*
 * Checks the S3 upload helper in two ways: a path with no file must make it return false, and a
 * real file must reach a one-shot HTTP server that the shared S3 client is pointed at through
 * reflection. serveOne runs on its own thread, fills _head and _body from the one request it
 * accepts, and answers with an MD5 ETag. The test joins that thread before it reads those fields,
 * so the assertions see everything the server wrote.
 */
package com.evrinex.autocadws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.AmazonS3Client;
import com.evrinex.autocadws.platform.appservices.s3.AndroidS3Services;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J21: the S3 upload, against a local server that stands where the client's endpoint points. */
public class S3UploadTest
{
	/**
	 * Header lines of the single request in arrival order, without line endings; the request line
	 * comes first.
	 */
	private final List<String> _head = new ArrayList<>();
	/**
	 * Exactly Content-Length bytes of the request body; stays null until serveOne has read a
	 * request.
	 */
	private byte[] _body;

	/** Takes one request and answers as S3 does: the ETag is the MD5 of what was stored. */
	private void serveOne(ServerSocket server)
	{
		try (Socket socket = server.accept())
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = 0;
			// The header ends at the first empty line. readLine strips CR, so a CRLF blank line
			// reads as empty, and end of stream also returns empty, which ends the loop.
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
			{
				_head.add(line);
				// Header names are case-insensitive, so the line is lowercased for the match;
				// substring(15) skips the 15 characters of "content-length:".
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			}
			// With no Content-Length the body is zero bytes and readFully returns at once.
			_body = new byte[length];
			in.readFully(_body);
			StringBuilder etag = new StringBuilder();
			// Hex-encodes the digest as two lowercase digits per byte (0x0a becomes "0a"), giving
			// 32 characters, the form S3 returns as the ETag of a plain PUT.
			for (byte b : MessageDigest.getInstance("MD5").digest(_body))
				etag.append(String.format("%02x", b));
			socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nETag: \"" + etag + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
		}
		catch (Exception e)
		{
			// Wraps checked exceptions so the thread's lambda can call this; the error ends the
			// serving thread, and the later asserts on _head then fail.
			throw new IllegalStateException(e);
		}
	}

	private static String readLine(DataInputStream in) throws Exception
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads one byte at a time so no buffer takes body bytes past the header; CR is dropped,
		// LF or end of stream ends the line.
		for (int c = in.read(); c != '\n' && c != -1; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString("US-ASCII");
	}

	@Test
	public void uploadsTheFileWithTheSuppliedSignatureAndFailsForAMissingFile() throws Exception
	{
		// A path with nothing behind it must give false; this runs before the client's endpoint is
		// redirected.
		assertFalse(AndroidS3Services.uploadFileToS3("/no/such/file.dwg", "Imports_Bucket", "imports/a.dwg", "KEY", "time", "sig", 0));

		// Port 0 lets the OS choose a free port, read back below with getLocalPort.
		try (ServerSocket server = new ServerSocket(0))
		{
			// The upload goes through this static client, so redirecting that one instance sends
			// the next request to the local server.
			Field client = AndroidS3Services.class.getDeclaredField("_s3");
			client.setAccessible(true);
			// a bucket name that can't be a host name keeps the request on the endpoint's host
			((AmazonS3Client) client.get(null)).setEndpoint("http://127.0.0.1:" + server.getLocalPort());
			Thread serving = new Thread(() -> serveOne(server));
			serving.start();
			File file = File.createTempFile("upload", ".dwg");
			Files.write(file.toPath(), "AC1027 drawing".getBytes());

			assertTrue(AndroidS3Services.uploadFileToS3(file.getPath(), "Imports_Bucket", "imports/a.dwg", "KEY",
					"Tue, 15 Dec 2026 10:00:00 GMT", "c2lnbmF0dXJl", 0));
			// Waits for serveOne to finish, so _head and _body are filled before they are read.
			serving.join();
			// The key is the request path and the bucket is not in it; the message shows the
			// actual request line if the check fails.
			assertTrue(_head.get(0), _head.get(0).startsWith("PUT /imports/a.dwg "));
			assertTrue(_head.contains("Authorization: AWS KEY:c2lnbmF0dXJl"));
			assertTrue(_head.contains("Date: Tue, 15 Dec 2026 10:00:00 GMT"));
			assertTrue(_head.contains("x-amz-acl: authenticated-read"));
			assertTrue(_head.contains("Content-Type: image/jpeg"));
			assertArrayEquals("AC1027 drawing".getBytes(), _body);
		}
	}
}
