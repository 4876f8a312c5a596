package com.dalvilia.tms4webserver.server;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Base for the local and remote media files served over a local socket. Subclasses own the native
 * handle and the writer thread.
 */
public abstract class AbsMS4File
{
	private boolean _viewlog = true;
	
	public int ID;	
	
	int TMS4_ENCRYPT_INFO_SIZE = 1852;
	
	String _filePath;
	long _handle;
	
	AbsMS4File(String filePath)
	{
		_filePath = filePath;				
		if(_viewlog) Log.e("AbsMS4File ", "AbsMS4File 생성자");

	}
	
	public abstract int open();
	public abstract int close();
	
	AbsWriteThread _writer = null;
		
	// download thread.
	public abstract void startWriteThread(OutputStream outToClient, HttpHeader readHeader, int bufferSize) throws IOException;
	
	void stopWriteThread()
	{
		if(_writer != null)
			_writer.interrupt();
	}
	
	public String getFilePath()
	{
		return _filePath;
	}
	
	/**
	 * _handle stays 0 until a subclass sets it, so callers get an exception instead of passing 0
	 * on to native code.
	 */
	public long getFileHandle() {
		if(_handle == 0) {
			throw new IllegalStateException("file is not confirm.");
		}
		return _handle;
	}
	
	/**
	 * Paths ending in .mp4 map directly to video/mp4. Other paths go through MimeTypeMap, which
	 * returns null for an unknown extension.
	 */
	String getMimeType()
	{
		// mime type
		 if (_filePath.endsWith(".mp4"))
		 {
			 return "video/mp4";
		 }		 
		 else
		 {
     		MimeTypeMap mtmap = MimeTypeMap.getSingleton();
	        // the extension before the last one: ".mp4" of "movie.mp4.MS4"
	        String strExtensionName = _filePath.substring(0, Math.max(0, _filePath.lastIndexOf('.')));
	        strExtensionName = strExtensionName.substring(Math.max(0, strExtensionName.lastIndexOf('.')));

	        strExtensionName = MimeTypeMap.getFileExtensionFromUrl(strExtensionName); 
	
	        return mtmap.getMimeTypeFromExtension(strExtensionName);
		 }
	}
	
	String getGMTTime(long time)
	{
		return new Date(time).toString();
	}
	
	private int _bufferSize;

	/**
	 * The writer is interrupted before close(), but interrupt() does not wait for the thread to
	 * stop.
	 */
	public void Destroy()
	{
		stopWriteThread();
		close();		
	}

	public void setBufferSize(int nBufferSize)
	{
		_bufferSize = nBufferSize;
	}
}
