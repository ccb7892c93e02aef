/*
 * Sends GET, POST, PUT and DELETE requests through one request method. That method attaches stored
 * cookies, writes any entity as the body, records the status, stores the answer's cookies and
 * reads the whole body into memory. The string variants decode that body as UTF-8, while
 * getAsStream and getToFile keep the bytes. Cookies and lastResponse belong to each instance, so
 * calls that share a session must use one client, and close empties its cookies.
 */
package com.dradato.utils2.http;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * A small HTTP client over HttpURLConnection, so the JVM's proxy settings apply. It keeps the
 * server's cookies between its own calls and returns the body of any answer, whatever its status;
 * getLastResponse gives that status.
 */
public class HTTPClient {
	protected String clientId;
	/**
	 * A null store makes CookieManager use its default in-memory store; ACCEPT_ALL keeps cookies
	 * from any host.
	 */
	protected CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * Stays 0 until the first request gets an answer.
	 */
	protected int lastResponse = 0;

	public HTTPClient() {
		// A null clientId means this client sets no User-Agent header.
		this(null);
	}

	public HTTPClient(String clientId) {
		this.clientId = clientId;
	}

	public String get(String url) throws IOException {
		return new String(request("GET", url, null), "UTF-8");
	}

	public String post(String url, HttpEntity entity) throws IOException {
		return new String(request("POST", url, entity), "UTF-8");
	}

	public String put(String url, HttpEntity entity) throws IOException {
		return new String(request("PUT", url, entity), "UTF-8");
	}

	public String delete(String url) throws IOException {
		return new String(request("DELETE", url, null), "UTF-8");
	}

	/**
	 * Downloads the body as bytes.
	 */
	public byte[] getAsStream(String url) throws IOException {
		return request("GET", url, null);
	}

	/**
	 * The whole body is read before the file is opened, so a failed request creates no file; a
	 * body with an error status is still written.
	 */
	public void getToFile(String url, String file) throws IOException {
		byte[] data = request("GET", url, null);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Status code of the last answer.
	 */
	public int getLastResponse() {
		return lastResponse;
	}

	public void close() {
		cookies.getCookieStore().removeAll();
	}

	protected byte[] request(String method, String url, HttpEntity entity) throws IOException {
		// The URI is the key under which cookies are looked up and stored.
		URI uri = URI.create(url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (clientId != null)
				connection.setRequestProperty("User-Agent", clientId);
			// Adds each header value that the cookie manager returns for this URI, one value per
			// call, so repeated values are all sent.
			for (Map.Entry<String, List<String>> header : cookies.get(uri, connection.getRequestProperties()).entrySet())
				for (String value : header.getValue())
					connection.addRequestProperty(header.getKey(), value);
			if (entity != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			// getResponseCode sends the request and waits for the status line.
			lastResponse = connection.getResponseCode();
			// Cookies are stored for every answer, including error statuses.
			cookies.put(uri, connection.getHeaderFields());
			// For statuses of 400 and above getInputStream throws, so the error stream is read
			// instead; it may be null when there is no body, which gives an empty array.
			InputStream in = lastResponse >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				// Reads in 8 KB chunks until read returns -1.
				for (int n; (n = in.read(buffer)) != -1;)
					body.write(buffer, 0, n);
				in.close();
			}
			return body.toByteArray();
		} finally {
			// Runs even when reading or writing throws, so each connection is released.
			connection.disconnect();
		}
	}
}
