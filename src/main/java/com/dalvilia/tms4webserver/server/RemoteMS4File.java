/*
 * Opens a remote encrypted media file over HTTP or HTTPS and serves it through a write thread.
 * open() builds a native TMS4Encrypt context from the file's trailing encryption info block, which
 * it fetches with a Range request, and stores the returned handle; close() releases it.
 * startWriteThread() then hands the handle, the payload length (content length minus that block)
 * and the last-modified time to a RemoteWriteThread that streams the data to the client. Content
 * length and last-modified time are kept in fields set during open, so open must run before
 * startWriteThread.
 */
package com.dalvilia.tms4webserver.server;

import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class RemoteMS4File extends AbsMS4File {
	private boolean _viewlog = true;
	private String TAG = "RemoteMS4File";
	/**
	 * Full remote size in bytes, footer included, taken from the Content-Length header during
	 * open.
	 */
	private long _contentLength;
	private long _lastModified;

	RemoteMS4File(String filePath) {
		super(filePath);
		ID = TMS4W.REMOTE_MS4_FILE_ID;
		Log.e(TAG, "RemoteMS4File 생성자");
	}

	public int open(){
		return createContext(null);
	}
	
	public int open(String customerKey){
		return createContext(customerKey);
	}
	
	/**
	 * Returns 0 on success and 2 when the first response is not 200. Returns 39 when the whole
	 * footer could not be fetched; otherwise it returns the native create result. On failure
	 * _handle keeps its previous value.
	 */
	private int createContext(String key) {
		if (_viewlog)
			Log.e(TAG, "open 2 : " + _filePath);
		String fileUrl = _filePath;
		try {
			// Only the last path segment is encoded. URLEncoder does form encoding, and the
			// replacements turn it into percent-encoding: "my file*.MS4" becomes
			// "my%20file%2A.MS4", and a tilde stays literal. If encoding fails, fileUrl keeps the
			// raw path.
			String strFileName = fileUrl.substring(
					fileUrl.lastIndexOf("/") + 1, fileUrl.length());
			fileUrl = fileUrl.substring(0, fileUrl.lastIndexOf("/") + 1)
					+ URLEncoder.encode(strFileName, "UTF-8")
							.replace("+", "%20").replace("*", "%2A")
							.replace("%7E", "~");
		} catch (UnsupportedEncodingException e1) {
			StringWriter sw = new StringWriter();
			e1.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, sw.toString());
		}

		URL url = null;

		int nOffset = 0;
		long lContentSize = 0;
		byte[] byFooter = null;

		// For .mp4 URLs the code only checks for a 200 response and records size and date. It
		// returns 0 without creating a native context, so _handle is not changed.
		if (fileUrl.endsWith(".mp4")) {
			try {
				url = new URL(fileUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
				}
				// parseLong throws NumberFormatException when the Content-Length header is absent;
				// like an IOException, it falls through to the footer fetch below.
				_contentLength = Long.parseLong(conn
						.getHeaderField("Content-Length"));
				_lastModified = conn.getLastModified();
				return 0;
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Footer fetch: a first GET reads the headers, then a second connection asks for only the
		// final TMS4_ENCRYPT_INFO_SIZE bytes.
		try {
			if (fileUrl.startsWith("https://")) {
				SSLConnect ssl = new SSLConnect();
				HttpsURLConnection conn = ssl.openHttps(fileUrl,10000,10000);
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
				}
				_contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
				_lastModified = conn.getLastModified();
				byFooter = new byte[TMS4_ENCRYPT_INFO_SIZE];
				// Payload length without the footer, also used as the Range start. A
				// Content-Length of 10000 with a 100-byte block would request bytes=9900-.
				lContentSize = _contentLength - byFooter.length;
				conn.disconnect();
				conn = ssl.openHttps(fileUrl,10000,10000);
				// Request only the trailing encryption info block
				conn.setRequestProperty("Range", "bytes="
						+ lContentSize + "-");
				conn.connect();
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				byte[] buffer = new byte[TMS4_ENCRYPT_INFO_SIZE];
				int nReadSize = 0;
				// A single read may return fewer bytes than requested, so reads repeat until the
				// whole block has been copied in at nOffset, or the stream ends.
				while (nOffset < TMS4_ENCRYPT_INFO_SIZE) {
					nReadSize = bis.read(buffer, 0, TMS4_ENCRYPT_INFO_SIZE - nOffset);
					if (nReadSize < 0) break;
					System.arraycopy(buffer, 0, byFooter, nOffset, nReadSize);
					nOffset += nReadSize;
				}
				conn.disconnect();
			} else {
				url = new URL(fileUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
				}
				_contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
				_lastModified = conn.getLastModified();
				if (_viewlog)
					Log.e(TAG, "open 4 : " + _contentLength);

				if (_viewlog)
					Log.e(TAG, "open 5 : " + url.getPath() + "," + conn.getURL());

				byFooter = new byte[TMS4_ENCRYPT_INFO_SIZE];
				lContentSize = _contentLength - byFooter.length;
				if (_viewlog)
					Log.e(TAG, "open 6 : " + lContentSize);
				conn.disconnect();
				conn= (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Range", "bytes=" + lContentSize + "-");
				conn.connect();
				if (_viewlog)
					Log.e(TAG, "RemoteMs4File.open() :  conn.connect();");
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				byte[] buffer = new byte[TMS4_ENCRYPT_INFO_SIZE];
				int nReadSize = 0;
				while (nOffset < TMS4_ENCRYPT_INFO_SIZE) {
					if (_viewlog)
						Log.e(TAG, "RemoteMs4File.open() : read()");
					nReadSize = bis.read(buffer, 0, TMS4_ENCRYPT_INFO_SIZE - nOffset);
					if (_viewlog)
						Log.e(TAG, "open read size : " + nReadSize);
					if (nReadSize < 0) break;
					System.arraycopy(buffer, 0, byFooter, nOffset, nReadSize);
					nOffset += nReadSize;
				}
				conn.disconnect();
			}

		} catch (IOException | NumberFormatException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, sw.toString());
		}
		if (_viewlog)
			Log.e(TAG, "open 7 : " + nOffset);
		// One-element array that receives the new handle from the native call.
		long[] nbHandle = new long[1];
		int nReturn = 0;
		// byFooter is still null when an exception occurred before the footer buffer was allocated;
		// nOffset falls short when the footer fetch failed or ended early.
		if (byFooter == null || nOffset < TMS4_ENCRYPT_INFO_SIZE) {
			return TMS4Encrypt.TMS4E_FOOTER_BUFFER_IS_NULL;
		}
		String byteArrayString = byteArrayToHex(byFooter);
		if(_viewlog)Log.e(TAG, "Encrypted footer + Signature byte : " + byteArrayString);
		// Without a key the plain create call is used; with one, the extended call also receives
		// the key, an empty string and 0.
		if(key == null){
			nReturn = TMS4Encrypt.TMS4ECreateContext(byFooter,
					lContentSize, nbHandle);
		} else {
			nReturn = TMS4Encrypt.TMS4ECreateContextEx(byFooter,
					lContentSize, key, "",0,nbHandle);
		}

		byteArrayString = byteArrayToHex(byFooter);
		if(_viewlog)Log.e(TAG, "Original footer + Signature byte : " + byteArrayString);
		if (_viewlog)
			Log.e(TAG,
					"open 8 : " + nReturn + ", "
							+ nbHandle[0]);
		if (nReturn != 0) {
			if (_viewlog)
				Log.e(TAG, "open 9 : " + nReturn);
			return nReturn;
		} else {
			_handle = nbHandle[0];
		}

		return nReturn;
	}

	/**
	 * Unlike the write threads' helper, this puts a space after each byte, so bytes 0x0A and 0xFF
	 * give "0a ff ".
	 */
	private static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a) {
			sb.append(String.format("%02x ", b));
		}
		return sb.toString();
	}

	/**
	 * Closes the native context once and zeroes _handle, so a second call skips the native call
	 * and returns 0.
	 */
	public int close() {
		int nRtn = 0;
		if (_handle != 0) {
			nRtn = TMS4Encrypt.TMS4ECloseContext(_handle);
			_handle = 0;
		}

		return nRtn;
	}

	public void startWriteThread(OutputStream outToClient, HttpHeader readHeader, int bufferSize) throws IOException{
			Log.e(TAG, "startWriteThread 시작");
			// A running writer is stopped only when the new request header reports ready;
			// otherwise the old reference is simply replaced.
			if(_writer != null && readHeader.isReady()){
				stopWriteThread();
			}

			// The header's length is the payload size, which is the remote length minus the
			// encryption info block. Output is buffered, and the thread's own flushes push each
			// chunk out.
			_writer = new RemoteWriteThread(_handle, readHeader.getStartOffset(), readHeader.getWriteHeader(_handle, _contentLength - TMS4_ENCRYPT_INFO_SIZE, getGMTTime(_lastModified), getMimeType()), new BufferedOutputStream(outToClient));
			_writer.setBufferSize(bufferSize);
			((RemoteWriteThread)_writer).setFileInfo(readHeader.getStartOffset(), _filePath);
			_writer.start();
	}

}
