/*
 * Serves a local encrypted file through native TMS4Encrypt calls. A confirm overload reads the
 * file's policy into a policy handle and caches its fields. authentication may then fetch a key
 * from a server and replace that handle. open turns the policy handle into a file handle, and
 * startWriteThread builds the response header through HttpHeader and starts a LocalWriteThread
 * that streams from the file handle. Every getter throws until some confirm has succeeded.
 */
package com.dalvilia.tms4webserver.server;

import android.text.TextUtils;
import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;
import com.dalvilia.tms4webserver.auth.AuthSend;
import com.dalvilia.tms4webserver.auth.AuthSendData;
import com.dalvilia.tms4webserver.auth.TAuth;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalMS4File extends AbsMS4File {
	private boolean _viewlog = true;
	private String TAG = "TMS4LocalFile";
	/**
	 * 0 means no policy is loaded. The getters and open check this rather than the cached fields,
	 * which keep stale values after a failed confirm.
	 */
	private long _policyHandle = 0;
	private String _gatewayUrl = "";
	private String _watermark = "";
	private String _userId = "";
	private String _uuid = "";
	private String _sellerId = "";
	private String _sellerContentId = "";
	private int _hint = 0;
	private int _companyCode = 0;
	private int _policyType = 0;
	private int _endTime = 0;
	private int _limitCount = 0;
	private int _serviceLevel = 0;
 
	LocalMS4File( String filePath ) {
		super( filePath );
		// Tags this instance with the local-file ID from TMS4W.
		ID = TMS4W.LOCAL_MS4_FILE_ID;
	}

	public int confirm( String imei, String macAddress, int currentTime ) {
		// close policy
		if( _policyHandle != 0 ) {
			TMS4Encrypt.TMS4EReadPolicyClose( _policyHandle );
			_policyHandle = 0;
		}
 
		// close file
		if( _handle != 0 ) {
			TMS4Encrypt.TMS4ECloseFile( _handle );
			_handle = 0;
		}
   
		long[] nbHandle = new long[1];
		// The native call returns its handle through the one-element array and returns a status
		// code, where 0 means success.
		int nReturn = TMS4Encrypt.TMS4EReadPolicy( _filePath, imei, macAddress, currentTime, nbHandle );
		// On failure the policy handle is already 0, so the getters throw and open returns
		// INVALID_FILE_CERTIFICATION.
		if( nReturn != 0 ) return nReturn;

		_policyHandle = nbHandle[0];
		_gatewayUrl = TMS4Encrypt.TMS4EGetUrl( _policyHandle );
		_watermark = TMS4Encrypt.TMS4EGetWatermark( _policyHandle );
		_userId = TMS4Encrypt.TMS4EGetUserId( _policyHandle );
		_uuid = TMS4Encrypt.TMS4EGetUuid( _policyHandle );
		_sellerId = TMS4Encrypt.TMS4EGetSellerId( _policyHandle );
		_sellerContentId = TMS4Encrypt.TMS4EGetSellerContentId( _policyHandle );
		_hint = TMS4Encrypt.TMS4EGetHint( _policyHandle );
		_companyCode = TMS4Encrypt.TMS4EGetCompanyCode( _policyHandle );
		_policyType = TMS4Encrypt.TMS4EGetPolicyType( _policyHandle );
		_endTime = TMS4Encrypt.TMS4EGetEndTime( _policyHandle );
		_limitCount = TMS4Encrypt.TMS4EGetPolicyCount( _policyHandle );
		_serviceLevel = TMS4Encrypt.TMS4EGetServiceLevel( _policyHandle );

		return 0;
	}

	public int confirm( String sd_cid ) {
		// close policy
		if( _policyHandle != 0 ) {
			TMS4Encrypt.TMS4EReadPolicyClose( _policyHandle );
			_policyHandle = 0;
		}
 
		// close file
		if( _handle != 0 ) {
			TMS4Encrypt.TMS4ECloseFile( _handle );
			_handle = 0;
		}
   
		long[] nbHandle = new long[1];
		// Same flow as the first overload, but it reads the policy with the Ex call, passing
		// sd_cid, an empty key and 0.
		int nReturn = TMS4Encrypt.TMS4EReadPolicyEx( _filePath, sd_cid, "", 0, nbHandle );
		if( nReturn != 0 ) return nReturn;

		_policyHandle = nbHandle[0];
		_gatewayUrl = TMS4Encrypt.TMS4EGetUrl( _policyHandle );
		_watermark = TMS4Encrypt.TMS4EGetWatermark( _policyHandle );
		_userId = TMS4Encrypt.TMS4EGetUserId( _policyHandle );
		_uuid = TMS4Encrypt.TMS4EGetUuid( _policyHandle );
		_sellerId = TMS4Encrypt.TMS4EGetSellerId( _policyHandle );
		_sellerContentId = TMS4Encrypt.TMS4EGetSellerContentId( _policyHandle );
		_hint = TMS4Encrypt.TMS4EGetHint( _policyHandle );
		_companyCode = TMS4Encrypt.TMS4EGetCompanyCode( _policyHandle );
		_policyType = TMS4Encrypt.TMS4EGetPolicyType( _policyHandle );
		_endTime = TMS4Encrypt.TMS4EGetEndTime( _policyHandle );
		_limitCount = TMS4Encrypt.TMS4EGetPolicyCount( _policyHandle );
		_serviceLevel = TMS4Encrypt.TMS4EGetServiceLevel( _policyHandle );

		return 0;
	}

	public int confirm( String sd_cid, String key ) {
		// close policy
		if( _policyHandle != 0 ) {
			TMS4Encrypt.TMS4EReadPolicyClose( _policyHandle );
			_policyHandle = 0;
		}
 
		// close file
		if( _handle != 0 ) {
			TMS4Encrypt.TMS4ECloseFile( _handle );
			_handle = 0;
		}
   
		long[] nbHandle = new long[1];
		// Passes the caller's key to the Ex call; otherwise the same as the overload above.
		int nReturn = TMS4Encrypt.TMS4EReadPolicyEx( _filePath, sd_cid, key, 0, nbHandle );
		if( nReturn != 0 ) return nReturn;

		_policyHandle = nbHandle[0];
		_gatewayUrl = TMS4Encrypt.TMS4EGetUrl( _policyHandle );
		_watermark = TMS4Encrypt.TMS4EGetWatermark( _policyHandle );
		_userId = TMS4Encrypt.TMS4EGetUserId( _policyHandle );
		_uuid = TMS4Encrypt.TMS4EGetUuid( _policyHandle );
		_sellerId = TMS4Encrypt.TMS4EGetSellerId( _policyHandle );
		_sellerContentId = TMS4Encrypt.TMS4EGetSellerContentId( _policyHandle );
		_hint = TMS4Encrypt.TMS4EGetHint( _policyHandle );
		_companyCode = TMS4Encrypt.TMS4EGetCompanyCode( _policyHandle );
		_policyType = TMS4Encrypt.TMS4EGetPolicyType( _policyHandle );
		_endTime = TMS4Encrypt.TMS4EGetEndTime( _policyHandle );
		_limitCount = TMS4Encrypt.TMS4EGetPolicyCount( _policyHandle );
		_serviceLevel = TMS4Encrypt.TMS4EGetServiceLevel( _policyHandle );

		return 0;
	}

	public String getUrl() {
		// The guard ties each getter to a live policy handle, so a zero handle throws instead of
		// returning leftover values.
		if( _policyHandle != 0 ) return _gatewayUrl;
		throw new IllegalStateException( "File is not certified." );
	}

	public String getWatermark() {
		if( _policyHandle != 0 ) return _watermark;
		throw new IllegalStateException( "File is not certified." );
	}
  
	public String getUserId() {
		if( _policyHandle != 0 ) return _userId;
		throw new IllegalStateException( "File is not certified." );
	}
  
	public String getUuid() {
		if( _policyHandle != 0 ) return _uuid;
		throw new IllegalStateException( "File is not certified." );
	}
  
	public String getSellerId() {
		if( _policyHandle != 0 ) return _sellerId;
		throw new IllegalStateException( "File is not certified." );
	}
  
	public String getSellerContentId() {
		if( _policyHandle != 0 ) return _sellerContentId;
		throw new IllegalStateException( "File is not certified." );
	}
   
	public int getHint() {
		if( _policyHandle != 0 ) return _hint;
		throw new IllegalStateException( "File is not certified." );
	}
   
	public int getCompanyCode() {
		if( _policyHandle != 0 ) return _companyCode;
		throw new IllegalStateException( "File is not certified." );
	}
   
	public int getPolicyType() {
		if( _policyHandle != 0 ) return _policyType;
		throw new IllegalStateException( "File is not certified." );
	}
   
	public int getEndTime() {
		if( _policyHandle != 0 ) return _endTime;
		throw new IllegalStateException( "File is not certified." );
	}
   
	public int getLimitCount() {
		if( _policyHandle != 0 ) return _limitCount;
		throw new IllegalStateException( "File is not certified." );
	}
   
	public int getServiceLevel() {
		if( _policyHandle != 0 ) return _serviceLevel;
		throw new IllegalStateException( "File is not certified." );
	} 

	public int authentication( String authUrl ) {
		// Files whose hint lacks the online bit need no server round trip and count as
		// authenticated.
		if( ( _hint & TMS4Encrypt.TMS4_HINT_ONLINE ) == 0 ) {
			if( _viewlog ) Log.d( TAG, "not online authentication file" );
			return 0;
		} else {
			// An empty authUrl falls back to the gateway URL read from the policy.
			if( authUrl.equals( "" ) ) authUrl = _gatewayUrl;
		}

		if( _uuid == null || _userId == null || _sellerId == null || _sellerContentId == null ) {
			return TMS4Encrypt.TMS4E_AUTH_PARAM_IS_NULL;
		}

		// Builds a request with a single entry, so the count is set to 1 to match the list.
		AuthSendData authData = new AuthSendData().setUuid( _uuid ).setUserId( _userId ).setAdminId( _sellerId ).setCid( _sellerContentId );
		List<AuthSendData> lists = new ArrayList<AuthSendData>();
		lists.add( authData );
		AuthSend authSend = new AuthSend().setCount( 1 ).setData( lists );
		
		String jsonParam = authSend.toJson();
		String response = "";
		if( _viewlog ) Log.d( TAG, "auth json : " + jsonParam );
			try {
				// Waits on get() for the server's reply; a null reply or any exception maps to
				// TMS4E_AUTH_ERROR.
				response = new TAuth().execute( authUrl, jsonParam ).get();
        if( response == null ) return TMS4Encrypt.TMS4E_AUTH_ERROR;
        if( _viewlog ) Log.d( TAG, "auth response : " + response );
			} catch( Exception e ) { e.printStackTrace(); return TMS4Encrypt.TMS4E_AUTH_ERROR; }

			// A reply made only of digits is taken as an error code from the server and returned
			// as-is; for example, "403" returns 403.
			if( TextUtils.isDigitsOnly( response ) ) return Integer.parseInt( response );

			long[] nbHandle = new long[1];
			// Any other reply is handed to TMS4ESetCEK, and on success the handle it returns
			// replaces the policy handle used by open.
			int nResult = TMS4Encrypt.TMS4ESetCEK( _policyHandle, nbHandle, response );
			if( nResult != 0 ) return nResult;
			_policyHandle = nbHandle[0];
			return 0;
	}
 
	@Override
	public int open() {
		// open needs a prior successful confirm, and also a successful authentication for online
		// files.
		if( _policyHandle == 0 ) return TMS4W.INVALID_FILE_CERTIFICATION;

		// get file handle
		long[] nbHandle = new long[1];
		int nReturn = TMS4Encrypt.TMS4EOpenFile( _policyHandle, nbHandle );
		if( _viewlog ) Log.e( TAG, "open 2 : " + nReturn + ", " + nbHandle[0] );

		if( nReturn != 0 ) {
			if( _viewlog ) Log.e( TAG, "open 3 : " + nReturn );
			return nReturn;
		}

		_handle = nbHandle[0];
		return 0;
	}
   
	@Override
	public int close() {
		int nRtn = 0;
		// Closing twice is harmless: the handle is zeroed, and the second call returns 0.
		if( _handle != 0 ) {
			nRtn = TMS4Encrypt.TMS4ECloseFile( _handle );
			_handle = 0;
		}
		return nRtn;
	}
 
	@Override
	public void startWriteThread( OutputStream outToClient, HttpHeader readHeader, int bufferSize ) throws IOException {
		if( _viewlog ) Log.e( TAG, "LM startWriteThread handle : " + _handle + " bufferSize : " + bufferSize );

		// previous thread destroy...
		if( _writer != null ) stopWriteThread();

		File file = new File( _filePath );
		// The content length excludes TMS4_ENCRYPT_INFO_SIZE, so a file of N bytes is reported as
		// N minus that size. getWriteHeader may reset an out-of-range offset to 0 here.
		String writeHeader = readHeader.getWriteHeader( _handle, file.length() - TMS4_ENCRYPT_INFO_SIZE, getGMTTime( file.lastModified() ), getMimeType() );
		// getStartOffset is read after getWriteHeader has run, so the writer starts at the same
		// offset the header announces, including the 0 fallback.
		_writer = new LocalWriteThread( _handle,
				readHeader.getStartOffset(),
				writeHeader,
				new BufferedOutputStream( outToClient ) );
		_writer.setBufferSize( bufferSize );
		_writer.start();
	}
}
