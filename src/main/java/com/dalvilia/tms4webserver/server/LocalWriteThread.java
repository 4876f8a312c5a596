/*
 * Streams a local file, read through a native TMS4Encrypt handle, to an HTTP client on its own
 * thread. run() seeks the handle to the inherited start offset and sends the response header
 * together with the first chunk of file data in one write. It then keeps reading buffer-sized
 * chunks from the handle's current position and writing them until a read returns nothing, a write
 * fails or the thread is interrupted, and finally closes the client stream. The buffer size comes
 * from the parent class and can be overridden by device model.
 */
package com.dalvilia.tms4webserver.server;

import android.os.Build;
import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.IOException;
import java.io.OutputStream;

public class LocalWriteThread extends AbsWriteThread {

	LocalWriteThread(long nHandle, long startOffset, String writeHeader, OutputStream outToClient){
		super(nHandle, startOffset, writeHeader, outToClient);
	}
	private boolean _viewlog = true;
	private boolean _viewlog_write = false;
	private String TAG = "LocalWriteThread";
	
	public void run(){
		if(_viewlog)Log.d(TAG, "writeThread start. handle : " + _handle + ", threadID : " + this.getId() + ", now pos : " + TMS4Encrypt.TMS4ETellFile(_handle));
		String strModel = Build.MODEL;
		if(_viewlog)Log.d(TAG, "device : " + strModel);
		// The two device rules are checked in order, so a model matching both would keep the later
		// size; 2097152 is 2 MiB.
		if (_bigBufferDevices.equals(strModel) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			_bufferSize = 2097152;
		}
		if (strModel.startsWith(_begaDevices) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			_bufferSize = 1024;
		}

		if(_viewlog)Log.e(TAG, "LocalWriteThread buffer size : " + _bufferSize);
		byte[] buffer = new byte[_bufferSize];
		byte[] headerBuf = _writeHeader.getBytes();
		if(_viewlog) Log.d(TAG, "_writeHeader : " + _writeHeader);
		// Sized so that the header plus the first chunk fill exactly one buffer: a 1024-byte
		// buffer and a 200-byte header leave 824 bytes for file data. A header longer than the
		// buffer makes this length negative, and the allocation throws.
		byte[] fileBuffer = new byte[_bufferSize - headerBuf.length];
		if(_viewlog) Log.e(TAG, "LocalWriteThread filebuffer size : " + fileBuffer.length);
		int nRead = 0;

		TMS4Encrypt.TMS4ESeekFile(_handle, _startOffset, 0);
		nRead = TMS4Encrypt.TMS4EReadFile(fileBuffer, fileBuffer.length, _handle);
		// A failed first read sends the header alone
		if (nRead < 0) nRead = 0;
		System.arraycopy(headerBuf, 0, buffer, 0, headerBuf.length);
		System.arraycopy(fileBuffer, 0, buffer, headerBuf.length, fileBuffer.length);

		long nCount = _startOffset;

		try {
			if(_viewlog){
				Log.d(TAG, "Send Offset " + nCount + "  Data Size : " + nRead);
				String byteArrayString = byteArrayToHex(headerBuf);
				Log.e(TAG, "headerBuf : " + byteArrayString);
				byteArrayString = byteArrayToHex(fileBuffer);
				Log.e(TAG, "fileBuffer : " + byteArrayString);
			}
			_outToClient.write(buffer, 0, headerBuf.length + nRead);
			_outToClient.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Advances the inherited start offset as well as the local count, which here feeds only
		// the log lines.
		nCount = _startOffset += nRead;

		while (!Thread.interrupted()) {
			if (Thread.interrupted()) {
				if(_viewlog)Log.e(TAG,"interrupted.");
			}
			// Send file content to output stream
			nRead = TMS4Encrypt.TMS4EReadFile(buffer, buffer.length, _handle);
			if (nRead <= 0) {
				if(_viewlog_write)Log.d(TAG, "writestream 3 : " + nRead);
				break;
			}
			try {
				nCount += nRead;

				if(_viewlog_write){
					Log.d(TAG, "Send Offset " + nCount + "  Data Size : " + nRead);
					String byteArrayString = byteArrayToHex(headerBuf);
					Log.e(TAG, "headerBuf : " + byteArrayString);
					byteArrayString = byteArrayToHex(fileBuffer);
					Log.e(TAG, "fileBuffer : " + byteArrayString);
				}

				_outToClient.write(buffer,0, nRead);
				_outToClient.flush();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}

		}

		// Close the client stream
		try {
			_outToClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(_viewlog)Log.d(TAG, "writeThread end. handle : " + _handle + ", threadID : " + this.getId());
	}
	
	private static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b));
	   return sb.toString();
	}
    private String _bigBufferDevices = "HTC Sensation Z710e";
    private String _begaDevices = "IM-A";
}
