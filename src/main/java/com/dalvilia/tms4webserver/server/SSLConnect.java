package com.dalvilia.tms4webserver.server;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens an HTTPS connection with the process's HTTPS defaults (see
 * TLSHelper.setSSLEngineAndHostNameVerifier). The connection is returned unconnected, so callers
 * can still set the Range and the method.
 */
public class SSLConnect {

	public HttpsURLConnection openHttps( String url, int connectTimeout, int readTimeout ) throws IOException {
		HttpsURLConnection conn = (HttpsURLConnection) new URL( url ).openConnection();
		conn.setConnectTimeout( connectTimeout );
		conn.setReadTimeout( readTimeout );
		return conn;
	}
}
