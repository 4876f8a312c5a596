/*
 * Parses one HTTP request from the reader in the constructor: the request line, then header lines
 * until a short or null line. A Range header sets a start offset, which picks status 200 or 206;
 * any method other than GET or HEAD gives 400. isReady reports whether a path was parsed.
 * getWriteHeader then turns the stored status and offset, plus the caller's content length,
 * modified time and MIME type, into the response header text.
 */
package com.dalvilia.tms4webserver.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

public class HttpHeader {
	private boolean _viewlog = true;
	private String TAG = "HttpHeader";
	private String SERVER_NAME = "TMS4WebServer";

	/**
	 * Stays 410 when the request line is null or shorter than 3 characters. getWriteHeader has no
	 * case for 410 and throws, and isReady reports false because no path was parsed.
	 */
	private int _status = 410;
	private String _filePath;
	private long _startOffset;
	private static int DEFAULT = 1;
	private static int CODEEN = 2;
	private static int WILLBE = 3;
	private static int ServiceType = WILLBE;

	HttpHeader( BufferedReader inFromClient ) throws IOException {
		String requestMessageLine = inFromClient.readLine();
		if( _viewlog ) Log.e( TAG, "readhttpheader : " + requestMessageLine );

		if( requestMessageLine == null || requestMessageLine.length() < 3 ) {
			Log.e( TAG, "readhttpheader null." );
		} else {
			StringTokenizer tokenizedLine = new StringTokenizer( requestMessageLine );
			String strRange = "";
			// Reads header lines until the first null line or line of 3 characters or fewer, which
			// is normally the blank line that ends the headers.
			while( true ) {
				requestMessageLine = inFromClient.readLine();
				if( requestMessageLine != null && requestMessageLine.length() > 3 ) {
					if( _viewlog ) Log.e( TAG, "readhttpheader__3 : " + requestMessageLine );
					if( requestMessageLine.toLowerCase().startsWith( "range" ) ) {
						// Stripping letters, colons and equals signs turns "Range: bytes=500-999"
						// into "500-999", so 500 becomes the start offset and the end value is
						// ignored. "bytes=-500" puts the dash at index 0 and leaves the offset at
						// 0.
						strRange = requestMessageLine.replaceAll( "[a-zA-Z:=]", "" ).trim();
						int dashIndex = strRange.indexOf( "-" );
						if( dashIndex > 0 ) {
							try {
								long offset = Long.parseLong( strRange.substring( 0, dashIndex ).trim() );
								if( offset >= 0 ) _startOffset = offset;
							} catch( NumberFormatException e ) {
								if( _viewlog ) Log.e( TAG, "readhttpheader invalid range : " + strRange );
							}
						}
						if( _viewlog ) Log.e( TAG, "readhttpheader__4 : " + _startOffset );
					}
				} else {
					// The status is chosen only after the header block ends, so a Range that
					// starts at 0 still yields a plain 200.
					if( _startOffset == 0 )
					{
						_status = 200;
					}
					else _status = 206;
					break;
				}
			}

			String strMethod = tokenizedLine.nextToken();
			if( strMethod.equals( "GET" ) || strMethod.equals( "HEAD" ) ) {
				_filePath = tokenizedLine.nextToken();
				// "/LocalPath" is 10 characters, so substring(11) also drops the slash after it:
				// "/LocalPath/sdcard/a.ms4" becomes "sdcard/a.ms4". Other paths of 12 or more
				// characters lose their first 12 characters, and shorter ones are kept whole.
				if( _filePath.length() >= 11 && _filePath.startsWith( "/LocalPath" ) ) {
					_filePath = _filePath.substring( 11 );
				} else if( _filePath.length() >= 12 ) {
					_filePath = _filePath.substring( 12 );
				}
				if( _viewlog ) Log.e( TAG, "readhttpheader__file name : " + _filePath );
			} else {
				if( _viewlog ) Log.e( TAG, " WriteHttpHeader__6" );
				_status = 400;
			}
		}
	}

	public int getStatus() {
		return _status;
	}

	public long getStartOffset() {
		return _startOffset;
	}

	public String getFilepath() {
		return _filePath;
	}

	public boolean isReady() {
		return _filePath != null;
	}

	public String getWriteHeader( long nHandle, long lContentLength, String strModifiedTime, String strMimeType ) {
		String strNowTime = new Date().toString();

		String header = "";
		// An offset at or past the end of the content falls back to a full 200; for example,
		// offset 1000 on 1000 bytes resets to 0.
		if( _status == 206 && ( _startOffset < 0 || _startOffset >= lContentLength ) ) {
			_startOffset = 0;
			_status = 200;
		}
		switch( _status ) {
		case 200:
			if ( ServiceType == CODEEN || ServiceType == WILLBE ) {
				header = "HTTP/1.1 200 OK\r\n" +
						"Server: " + SERVER_NAME + "\r\n" +
						"Accept-Ranges: bytes\r\n" +
						"ETag: W/\"" + lContentLength + "-0\"\r\n" +
						"Last-Modified: " + strModifiedTime + "\r\n" +
						"Content-Type: " + strMimeType  + "\r\n" +
						"Content-Length: " + lContentLength + "\r\n" +
						"Date: " + strNowTime + "\r\n\r\n";
			} else {
				header = "HTTP/1.1 200 OK\r\n" +
						"Server: " + SERVER_NAME + "\r\n" +
						"Accept_Ranges : bytes\r\n" +
						"ETag: W/\"" + lContentLength + "-0\"\r\n" +
						"Last-Modified: " + strModifiedTime + "\r\n" +
						"Content-Type: " + strMimeType  + "\r\n" +
						"Content-Length: " + lContentLength + "\r\n" +
						"Date: " + strNowTime + "\r\n\r\n";
			}

			break;
		case 206:
			// ETag: W/"" 값 Content-Length 기반일 때....
			header = "HTTP/1.1 206 Partial content\r\n" +
					"Server: " + SERVER_NAME + "\r\n" +
					"Accept-Ranges: bytes\r\n" +
					"ETag: W/\"" + lContentLength + "-0\"\r\n" +
					"Last-Modified: " + strModifiedTime + "\r\n" +
					"Content-Range: bytes " + _startOffset + "-" + ( lContentLength - 1 ) + "/" + lContentLength + "\r\n" +
					"Content-Length: " + ( lContentLength - _startOffset ) + "\r\n" +
					"Date: " + strNowTime + "\r\n\r\n";

			break;
		case 404:
			header = "HTTP/1.1 404 Not Found\r\n" +
					"Connection: close\r\n\r\n";
			break;
		case 400:
			header = "HTTP/1.1 400 Bad Request Message\r\n" +
					"Connection: close\r\n\r\n";
			break;
		default:
			throw new IllegalArgumentException( "invalid status code." );
		}
		if( _viewlog ) Log.e( TAG, header );
		return header;
	}
}
