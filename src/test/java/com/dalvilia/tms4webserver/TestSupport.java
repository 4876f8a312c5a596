package com.dalvilia.tms4webserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import stubs.Ms4Pack;

/** Packs media with the stand-in's packer and fetches URLs of the listen server over a plain socket. */
public final class TestSupport
{
	public static byte[] media(int size)
	{
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	public static File pack(File dir, String name, byte[] media, String... fields) throws IOException
	{
		File plain = new File(dir, name + ".plain");
		Files.write(plain.toPath(), media);
		File packed = new File(dir, name);
		Ms4Pack.pack(plain, packed, fields);
		return packed;
	}

	public static int freePort() throws IOException
	{
		try (ServerSocket probe = new ServerSocket(0)) { return probe.getLocalPort(); }
	}

	public static final class Response
	{
		public String statusLine;
		public final Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;
		/** Every byte on the wire after the header. */
		public byte[] wire;
	}

	/**
	 * GETs the local server's url ("http://localhost:PORT/..."), with a Range header when range is not null;
	 * null when the connection ends without a header.
	 */
	public static Response get(String url, String range) throws IOException
	{
		String rest = url.substring("http://localhost:".length());
		int slash = rest.indexOf('/');
		try (Socket socket = new Socket("localhost", Integer.parseInt(rest.substring(0, slash))))
		{
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + rest.substring(slash) + " HTTP/1.1\r\nHost: localhost\r\n"
					+ (range == null ? "" : "Range: " + range + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int nRead;
			while ((nRead = in.read(buffer)) > 0) all.write(buffer, 0, nRead);
			byte[] bytes = all.toByteArray();
			String text = new String(bytes, StandardCharsets.ISO_8859_1);
			int headerEnd = text.indexOf("\r\n\r\n");
			if (headerEnd < 0) return null;
			Response response = new Response();
			String[] lines = text.substring(0, headerEnd).split("\r\n");
			response.statusLine = lines[0];
			for (int i = 1; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				response.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
			int length = Integer.parseInt(response.headers.get("Content-Length"));
			response.body = Arrays.copyOfRange(bytes, headerEnd + 4, headerEnd + 4 + length);
			response.wire = Arrays.copyOfRange(bytes, headerEnd + 4, bytes.length);
			return response;
		}
	}
}
