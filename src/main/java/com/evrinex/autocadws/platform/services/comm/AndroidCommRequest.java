/*
 * Runs one HTTP request whose URL, method, body and timeout come from a native peer, then reports
 * the outcome back through native callbacks. launchSync blocks the calling thread, and launchAsync
 * runs it on a new thread. On a 200 status the body is streamed to native code in chunks and a
 * completion callback follows. Any other status, or an exception, goes to the error callback
 * instead.
 */
package com.evrinex.autocadws.platform.services.comm;

import android.util.Log;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.util.NativeReferencer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class AndroidCommRequest extends NativeReferencer
{
	private final String HEADER_KEY_CONTENT_LENGTH = "Content-Length";
	private final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
	private final String HEADER_VALUE_CONTENT_TYPE = "application/x-www-form-urlencoded";
	/**
	 * These codes are sent to native code in place of an HTTP status when no response was
	 * received.
	 */
	private final int ERROR_CODE_DEFAULT = -1;
	private final int ERROR_CODE_SOCKET_TIMEOUT = -2;

	private static final int RESPONSE_BUFFER_SIZE = 4096;

	public AndroidCommRequest(int nativeObject)
	{
		super(nativeObject);
	}

	private native void jniHandleAndroidResponse(int errorCode);

	private native void jniHandleAndroidReadBytes(byte[] responseData, int bytesRead);

	private native void jniHandleAndroidError(String errorMessage, int errorCode);

	private native String jniGetURL();

	private native String jniGetMethod();

	private native byte[] jniGetBody();

	private native int jniGetTimeoutInterval();

	private void handleAndroidResponse(int errorCode)
	{
		jniHandleAndroidResponse(errorCode);
	}

	private void handleAndroidError(String errorMessage, int errorCode)
	{
		jniHandleAndroidError(errorMessage, errorCode);
	}

	private String getURL()
	{
		return jniGetURL();
	}

	private String getMethod()
	{
		return jniGetMethod();
	}

	private byte[] getBody()
	{
		return jniGetBody();
	}

	private int getTimeoutInterval()
	{
		return jniGetTimeoutInterval();
	}

	// hides the ticket value of a url before it is logged
	private static String redactTicket(String url)
	{
		// For example "a?ticket=abc&x=1" becomes "a?ticket=***&x=1"; the masked value runs up to
		// the next ampersand or to the end of the string.
		return url.replaceAll("ticket=[^&]*", "ticket=***");
	}

	public void launchSync()
	{
		String url = getURL();
		String method = getMethod();
		byte[] body = getBody();
		int timeoutInterval = getTimeoutInterval();

		Log.d("AutoCAD WS", "Trying to get        " + "\t\t\t\t" + redactTicket(url));

		HttpURLConnection connection = null;
		try
		{
			// When the ticket is empty, wait a moment, then fill it in from the
			// app manager and mark the request as having had an empty ticket.
			if(url.contains("ticket=&"))
			{
				// The match requires the trailing ampersand, so an empty ticket that is the last
				// parameter is left unchanged. Only the first occurrence is replaced.
				Thread.sleep(1000);
				String ticket = NAndroidAppManager.getInstance().getTicket();
				url = url.replaceFirst("ticket=&", "ticket=" + ticket + "&");
				url = url + "&ticketWasEmpty=1";
			}

			// make the HTTP request
			connection = (HttpURLConnection) new URL(url).openConnection();

			// set request info
			connection.setRequestMethod(method);
			connection.setDoInput(true);
			
			// set the timeout only if one is given
			if (timeoutInterval > 0)
			{
				// Set the timeout (same for connection and read timeouts)
				connection.setConnectTimeout(timeoutInterval);
				connection.setReadTimeout(timeoutInterval);
			}
			
			// send the post data if any
			if (body != null)
			{
				connection.setDoOutput(true);
				// Fixed-length streaming sends the body without buffering it, and exactly
				// body.length bytes must then be written.
				connection.setFixedLengthStreamingMode(body.length);
				connection.setRequestProperty(HEADER_KEY_CONTENT_LENGTH,
						String.valueOf(body.length));
				connection.setRequestProperty(HEADER_KEY_CONTENT_TYPE,
						HEADER_VALUE_CONTENT_TYPE);
				connection.getOutputStream().write(body);
			}
			
			// This call sends the request if needed and waits for the status line, so a timeout
			// can be thrown here or during the write above.
			int responseCode = connection.getResponseCode();			
			Log.d("AutoCAD WS", "Received response (" + 
					String.valueOf(connection.getContentLength()) + " B) to\t\t" + redactTicket(url) + " return: " + Integer.toString(responseCode));

			// Only 200 counts as success; other 2xx codes such as 204 take the error path with
			// their status as the code.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				// read the incoming stream
				InputStream responseStream = connection.getInputStream();
				readResponseStream(responseStream, url);
				Log.d("AutoCAD WS", "Finished reading response \t\t\t\t \t " + redactTicket(url));

				// notify the app upper layer
				this.handleAndroidResponse(responseCode);
				Log.d("AutoCAD WS", "Handled request      \t\t\t\t" + redactTicket(url));
			}
			else
			{
				// inform error
				handleAndroidError("Request failed " + url, responseCode);
			}

		}
		catch (SocketTimeoutException e)
		{
			// Read/connect timeouts and unresolved hosts are both reported with -2. All other
			// failures use -1 with the exception message.
			handleAndroidError(e.getMessage(), ERROR_CODE_SOCKET_TIMEOUT);
		}
		catch (UnknownHostException e)
		{
			handleAndroidError(e.getMessage(), ERROR_CODE_SOCKET_TIMEOUT);
		}
		catch (Exception e)
		{
			handleAndroidError(e.getMessage(), ERROR_CODE_DEFAULT);
		}
		finally
		{
			if (connection != null)
			{
				// The finally block runs on every path after the native callbacks have returned,
				// so the connection is released only once native code is done with the response.
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Reads until end of stream, passing each filled part of the 4096-byte array to native code.
	 * The same array is reused, so only its first bytesRead entries are new on each call.
	 */
	private void readResponseStream(InputStream responseStream, String url) throws IOException
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				responseStream, 8192);
		byte[] responseDataBuffer = new byte[RESPONSE_BUFFER_SIZE];
		int bytesRead = 0;
		while (-1 != (bytesRead = bufferedInputStream.read(responseDataBuffer)))
		{
			this.jniHandleAndroidReadBytes(responseDataBuffer, bytesRead);
		}
	}
	
	/**
	 * Each call starts a separate thread, so the native callbacks run on that thread rather than
	 * the caller's.
	 */
	public void launchAsync()
	{
		Thread t = new Thread()
        {
            @Override
            public void run()
            {
                launchSync();
            }
        };
        t.start(); // spawn thread
	}
}
