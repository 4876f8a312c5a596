package com.dalvilia.tms4webserver.auth;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs the auth JSON (params[0] = url, params[1] = json) and returns the contents key when the
 * reply's dataCode is 0, else the dataCode as digits; null when the request or the reply fails.
 */
public class TAuth extends AsyncTask<String, Void, String> {
	private boolean _viewlog = true;
	private String TAG = "TAuth";

	@Override
	protected String doInBackground( String... params ) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL( params[0] ).openConnection();
			conn.setConnectTimeout( 10000 );
			conn.setReadTimeout( 10000 );
			conn.setRequestMethod( "POST" );
			conn.setRequestProperty( "Content-Type", "application/json" );
			conn.setDoOutput( true );
			OutputStream out = conn.getOutputStream();
			out.write( params[1].getBytes( "UTF-8" ) );
			out.close();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int nRead;
			while( ( nRead = in.read( buffer ) ) > 0 ) body.write( buffer, 0, nRead );
			in.close();

			JSONObject json = new JSONObject( body.toString( "UTF-8" ) );
			AuthResponseData response = new AuthResponseData();
			response.setDataCode( json.getInt( "dataCode" ) );
			response.setUuid( json.optString( "uuid" ) );
			response.setContentsKey( json.optString( "contentsKey" ) );
			if( response.getDataCode() != 0 ) return Integer.toString( response.getDataCode() );
			return response.getContentsKey();
		} catch( Exception e ) {
			if( _viewlog ) Log.e( TAG, "auth request fail : " + e );
			return null;
		} finally {
			if( conn != null ) conn.disconnect();
		}
	}
}
