/*
 * Fetches text from the app server over HTTP or HTTPS, by GET with the query in the URL or by POST
 * with the query as a UTF-8 body. The constructor fixes the address, connect must run next to open
 * conn, and downloadToBuffer then turns the response into a UTF-8 reader, unzipping the first
 * archive entry when asked. downloadToStringArray reads a count-prefixed list of lines from such a
 * reader.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

abstract class Downloader {
	
	protected final boolean useHttps;
	protected final boolean usePost;
	protected final Context context;
	protected final String url;
	protected final String query;
	protected HttpURLConnection conn;
	
	public Downloader(Context context, String endpoint, String query, boolean useHttps, boolean usePost) {
		this.context = context;
		this.query = query;
		this.useHttps = useHttps;
		// With query a=1 a GET builds host/feed?a=1 while a POST builds host/feed and sends a=1 as
		// the body; an empty query keeps the ? in the URL either way.
		this.usePost = usePost;
		//For POST with a non-empty query the query goes into the request body instead of the URL
		//The server's address is a setting (system property "ostrzegator.server"), Const.SERVER by default
		this.url = System.getProperty("ostrzegator.server", Const.SERVER) + "/" + endpoint + (usePost && query.length() > 0 ? "" : ("?" + query));
	}
	
	void connect() throws Exception {
		// The scheme is added only here, so url never carries one; the HttpsURLConnection cast
		// relies on an https URL opening that type.
		if(useHttps) {
			conn = (HttpsURLConnection) (new URL("https://" + url).openConnection());
		} else {
			conn = (HttpURLConnection) (new URL("http://" + url).openConnection());
		}
		conn.setRequestMethod(usePost ? "POST" : "GET");
		conn.setConnectTimeout(Const.NETWORK_CONNECTION_TIMEOUT);
		conn.setReadTimeout(Const.NETWORK_READ_TIMEOUT);
		conn.setDoInput(true);
		//Only a POST writes a body; output on a GET would turn it into a POST
		conn.setDoOutput(usePost);
		conn.setUseCaches(false);
		// Fetching the output stream opens the connection itself, so only the GET branch calls
		// connect; the body is flushed and closed before any response is read.
		if(usePost) {
			OutputStream outputStream = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
			writer.write(query);
			writer.flush();
			writer.close();
			outputStream.close();
		} else {
			conn.connect();
		}
	}
	
	/**
	 * Reads a count line and then exactly that many lines, so 2, A, B gives {A\n, B\n}; a count of
	 * 0 yields an empty array and lines past the count stay unread.
	 */
	String[] downloadToStringArray(BufferedReader bufferedReader, String whatIsIt) throws Exception {
		String line;
		ArrayList<String> list = new ArrayList<>();
		int listSize;
		int listPos = 0;
		
		//First line holds the number of lines that follow
		listSize = Integer.parseInt(bufferedReader.readLine().trim());
		// A non-numeric first line fails in parseInt and a missing one in trim, both as exceptions
		// to the caller; only a negative count is caught here.
		if(listSize < 0) {
			throw new Exception("Invalid " + whatIsIt + " count (" + listSize + ")");
		}
		
		while(listPos < listSize) {
			line = bufferedReader.readLine();
			if(line == null) {
				throw new Exception("Missing " + whatIsIt + " (" + listPos + ")");
			}
			// readLine drops line endings, so one newline is added back to each entry.
			list.add(line + "\n");
			listPos ++;
		}
		return list.toArray(new String[0]);
	}
	
	/**
	 * Reads from conn, so connect must have run first.
	 */
	@SuppressWarnings("NumericCastThatLosesPrecision")
	BufferedReader downloadToBuffer(boolean compressed) throws Exception {
		int totalBytesRead = 0;
		int bytesRead;
		byte[] dataBytes;
		ByteArrayInputStream inputStream;
		ZipInputStream zinputStream;
		BufferedInputStream binputStream;
		
		if(compressed) {
			//Response is a zip archive; only its first entry is read
			binputStream = new BufferedInputStream(conn.getInputStream());
			zinputStream = new ZipInputStream(binputStream);
			
			// An archive with no entries is closed and reported as an error.
			ZipEntry zipEntry = zinputStream.getNextEntry();
			if(zipEntry == null) {
				zinputStream.close();
				throw new Exception("Missing zip entry");
			}
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			
			// The whole entry is held in memory, read 8192 bytes at a time, before a reader is
			// built over the bytes; entries after the first are never read.
			while(true) {
				bytesRead = zinputStream.read(buffer, 0, buffer.length);
				if(bytesRead == -1) {
					break;
				}
				outputStream.write(buffer, 0, bytesRead);
				totalBytesRead += bytesRead;
			}
			zinputStream.closeEntry();
			zinputStream.close();
			dataBytes = outputStream.toByteArray();
			inputStream = new ByteArrayInputStream(dataBytes);
			return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		} else {
			// An uncompressed response is decoded straight from the connection stream without
			// holding the whole body in memory.
			return new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
		}
	}
}
