/*
 * Streams a remote file to an HTTP client on its own thread, starting at a byte offset. run()
 * opens an HTTP or HTTPS GET with a Range header from that offset and sends the response header
 * together with the first chunk in one write. It then copies further chunks until the remote
 * stream ends, a write fails or the thread is interrupted. For .MS4 paths each chunk goes through
 * TMS4EEncryptContext with its absolute file offset before being written. setFileInfo must be
 * called before start(), since run() uses the path and offset it sets.
 */
package com.dalvilia.tms4webserver.server;

import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class RemoteWriteThread extends AbsWriteThread {
	
	/**
	 * Shadows the parent's start offset: only setFileInfo sets it, and run() reads this one.
	 */
	private long _startOffset;
	private String _filePath;
	private boolean _viewlog = true;
	private boolean _viewlog_write = false;
	private String TAG = "RemoteWriteThread";
	private long fileLength;
	
	RemoteWriteThread(long nHandle, long startOffset, String writeHeader, OutputStream outToClient){
		super(nHandle, startOffset, writeHeader, outToClient);
	}

	public void setFileInfo(long startOffset, String filePath){
		_startOffset = startOffset;
		_filePath = filePath;
	}
	
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void run(){
		if (_viewlog)
			Log.e(TAG, "RemoteWriteThread buffer size : " + _bufferSize);
		byte[] buffer = new byte[_bufferSize];
		byte[] headerBuf = _writeHeader.getBytes();
		// Leaves room for the header so that header plus first chunk fit in one buffer, for
		// example 4096 - 300 = 3796 bytes of data.
		byte[] fileBuffer = new byte[_bufferSize - headerBuf.length];
		int nRead = 0;
		long lOffset = 0;
		if (_viewlog)
		Log.e(TAG, "file path : " + _filePath);
		URL url = null;
		String fileUrl = "";
		try {
			fileUrl = _filePath;
			String strFileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1, fileUrl.length());
			// Same percent-encoding of the last path segment as in RemoteMS4File's open, so both
			// requests target the same URL.
			fileUrl = fileUrl.substring(0, fileUrl.lastIndexOf("/")+1) + URLEncoder.encode(strFileName, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");	
			url = new URL(fileUrl);
		} catch (MalformedURLException e1) {
			StringWriter sw = new StringWriter();
			  e1.printStackTrace(new PrintWriter(sw));
			  Log.e(TAG, sw.toString());
		} catch (UnsupportedEncodingException e) {
			StringWriter sw = new StringWriter();
			  e.printStackTrace(new PrintWriter(sw));
			  Log.e(TAG, sw.toString());
		}
		InputStream bis = null;
		HttpURLConnection conn = null;
		try {
			if (fileUrl.startsWith("https://"))
			{
				SSLConnect ssl = new SSLConnect();
				conn = ssl.openHttps(fileUrl,10000,10000);
				// The server is asked to start at _startOffset, so the bytes read map to file
				// positions from there on.
				conn.setRequestProperty("Range", "bytes=" + _startOffset + "-");
				conn.setRequestMethod("GET");
				conn.connect();
				bis = conn.getInputStream();
			} else {
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Range", "bytes=" + _startOffset + "-");
				conn.setRequestMethod("GET");
				conn.connect();
				bis = conn.getInputStream();
			}

		} catch (IOException e1) {
			StringWriter sw = new StringWriter();
			e1.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, sw.toString());
			// Nothing can be streamed: end the client connection
			try {
				_outToClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) conn.disconnect();
			return;
		}
		if (_viewlog)
		Log.e(TAG, "writestreaming 1 : " + _startOffset);
		
		try {
			// If this read throws, nRead stays 0 and only the header is sent.
			nRead = bis.read(fileBuffer);
			// An empty stream sends the header alone
			if (nRead < 0) nRead = 0;
			if (_viewlog)
				Log.e(TAG, "RemoteWriteThread read data from input stream for first time : " + nRead);
			if (_viewlog)
				Log.e(TAG, "RemoteWriteThread  buffer length - header length = filebuffer length " + buffer.length + " - " + headerBuf.length + " = " + fileBuffer.length);
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, sw.toString());
			
		}
		String byteArrayString = "";
		if (_viewlog){
			byteArrayString = byteArrayToHex(headerBuf);
			Log.e(TAG, "before headerBuf : " + byteArrayString);
			byteArrayString = byteArrayToHex(fileBuffer);
			Log.e(TAG, "before fileBuffer : " + byteArrayString);
		}
		// lOffset is the absolute file position of the next chunk: a start of 1000 and a first
		// read of 800 put the next chunk at 1800. The native call receives this position with each
		// chunk.
		lOffset = _startOffset;
		
		// Only .MS4 content goes through the encrypt context
		if(_filePath.endsWith(".MS4")) TMS4Encrypt.TMS4EEncryptContext(fileBuffer, nRead, _handle, lOffset);

		lOffset += nRead;
		if (_viewlog)
			Log.e(TAG, "writestreaming handle : " + _handle + "\r\noffset : " + lOffset + " read size : " + nRead + " header size : " + headerBuf.length);
		if (_viewlog)
			Log.e(TAG, "_writeHeader : " + _writeHeader);
		System.arraycopy(headerBuf, 0, buffer, 0, headerBuf.length);
		// Copies only the nRead bytes actually read, so a short first read sends no leftover
		// buffer contents.
		System.arraycopy(fileBuffer, 0, buffer, headerBuf.length, nRead);
		try {
			
			if (_viewlog){
				byteArrayString = byteArrayToHex(headerBuf);
				Log.e(TAG, "after headerBuf : " + byteArrayString);
				byteArrayString = byteArrayToHex(fileBuffer);
				Log.e(TAG, "after fileBuffer : " + byteArrayString);
			}
			_outToClient.write(buffer, 0, headerBuf.length+nRead);
			_outToClient.flush();
		} catch (IOException e) {
			if (_viewlog)
				Log.e(TAG, "RemoteWriteThread Header and buffer send fail");
			e.printStackTrace();
		}
			
		while (!Thread.interrupted()) {
			// Send file content to output stream

			try {
				// Later reads fill the whole buffer since the header is already sent; a read error
				// is treated as the end of the stream.
				nRead = bis.read(buffer, 0, buffer.length);
			} catch (IOException e) {
				if (_viewlog)
					Log.e(TAG, "RemoteWriteThread Header and buffer send fail");
				e.printStackTrace();
				nRead = -1;
			}
			if (nRead <= 0) {
				if(_viewlog_write) Log.e(TAG, "writestreaming read size : " + nRead);
				break;
			}
			// The chunk is processed at lOffset in the same buffer that is then written, before
			// the offset advances.
			if(_filePath.endsWith(".MS4")) TMS4Encrypt.TMS4EEncryptContext(buffer, nRead, _handle, lOffset);

			lOffset += nRead;
			
			try {
				_outToClient.write(buffer, 0, nRead);
				_outToClient.flush();
			} catch (IOException e) {
				if (_viewlog)
					Log.e(TAG, "RemoteWriteThread Socket Exception Broken pipe");
				e.printStackTrace();
				break;
			}

		}
			
			// Close the client stream
			try {
				if (_viewlog)
					Log.e(TAG, "RemoteWriteThread outToClient close");
				_outToClient.close();
			} catch (IOException e) {
				if (_viewlog)
					Log.e(TAG, "RemoteWriteThread OutToClient Close Excpetion");
				e.printStackTrace();
			}
			// Close the remote stream and its connection
			try {
				// Closing order: the client stream first, then the remote stream and its
				// connection.
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			conn.disconnect();
		
	}

	private static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b));
	   return sb.toString();
	}
}
