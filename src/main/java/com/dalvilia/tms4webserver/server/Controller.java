package com.dalvilia.tms4webserver.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Keeps the opened media files and hands each incoming socket request to a file's writer thread.
 * Only _selectedFile is used unless _bUseMultiPlay is set, in which case _files is used.
 */
public class Controller
{
	boolean _viewlog = true;
	String TAG = "TMS4FileController";


	@Deprecated
	boolean _bUseMultiPlay = false;

	final ArrayList<AbsMS4File> _files = new ArrayList<AbsMS4File>();

	/**
	 * This field is static, so every Controller shares one selected file, and opening media on any
	 * instance replaces it.
	 */
	static AbsMS4File _selectedFile = null;
	public int _bufferSize = 8192;
	public String authUrl = "";

	/**
	 * Steps run in order: confirm, then authentication against authUrl, then open. Any non-zero
	 * code stops the sequence, and the previously selected file stays in place; on success it is
	 * destroyed and replaced.
	 */
	public int openMedia(String strFilePath, String strImei, String strMacAddress, int nStandardTime)
	{		
		LocalMS4File localFile = new LocalMS4File(strFilePath);
	    // 인증
		int nResult = localFile.confirm(strImei, strMacAddress, nStandardTime);
		if(nResult != 0)
		{			
			return nResult;
		}
		
		nResult = localFile.authentication(authUrl);
		if(nResult != 0)
		{			
			return nResult;
		}
		
		nResult = localFile.open();
		if(nResult != 0) {
			return nResult;
		}
		
		if(_bUseMultiPlay)
		{
			overlapFileCheckup(strFilePath);
			_files.add(localFile);
			if(_viewlog) Log.e(TAG, "file array size : " + _files.size());
		}
		else
		{
			destroy();
			_selectedFile = localFile;
		}

		return nResult;
	}

	/**
	 * Same sequence as above, but confirms with sd_cid instead of IMEI and MAC.
	 */
	public int openMedia(String strFilePath, String sd_cid)
	{		
		LocalMS4File localFile = new LocalMS4File(strFilePath);
	    // 인증
		int nResult = localFile.confirm(sd_cid);
		if(nResult != 0)
		{			
			return nResult;
		}
		
		nResult = localFile.authentication(authUrl);
		if(nResult != 0)
		{			
			return nResult;
		}
		
		nResult = localFile.open();
		if(nResult != 0) {
			return nResult;
		}
		
		if(_bUseMultiPlay)
		{
			overlapFileCheckup(strFilePath);
			_files.add(localFile);
			if(_viewlog) Log.e(TAG, "file array size : " + _files.size());
		}
		else
		{
			destroy();
			_selectedFile = localFile;
		}
		
		return nResult;
	}

	public int openMedia(String strFilePath, String sd_cid, String key)
	{
		LocalMS4File localFile = new LocalMS4File(strFilePath);
	    // 인증
		int nResult = localFile.confirm(sd_cid,key);
		if(nResult != 0)
		{			
			return nResult;
		}
		
		nResult = localFile.authentication(authUrl);
		if(nResult != 0)
		{			
			return nResult;
		}
		
		nResult = localFile.open();
		if(nResult != 0) {
			return nResult;
		}
		
		if(_bUseMultiPlay)
		{
			overlapFileCheckup(strFilePath);
			_files.add(localFile);
			if(_viewlog) Log.e(TAG, "file array size : " + _files.size());
		}
		else
		{
			destroy();
			_selectedFile = localFile;
		}
		
		return nResult;
	}



	/**
	 * Remote files skip confirm and authentication, so only open() decides whether the file is
	 * registered.
	 */
	public int openMedia(String strFileUrl)
	{
		RemoteMS4File remoteFile = new RemoteMS4File(strFileUrl);
		
		int nResult = remoteFile.open();
		if(nResult != 0)
		{			
			return nResult;
		}

		if(_bUseMultiPlay)
		{
			overlapFileCheckup(strFileUrl);
			_files.add(remoteFile);
			if(_viewlog) Log.e(TAG, "file array size : " + _files.size());
		}
		else
		{
			destroy();
			_selectedFile = remoteFile;
		}

		return nResult;
	}
	
	/**
	 * CustomerKey goes to open(), and no authUrl check runs on this path.
	 */
	public int openMediaStreaming(String strFileUrl, String CustomerKey)
	{
		// RemoteMS4File의 형태로 만들어준다.
		RemoteMS4File remoteFile = new RemoteMS4File(strFileUrl);
		
		int nResult = remoteFile.open(CustomerKey);
		if(nResult != 0)
		{
			return nResult;
		}

		if(_bUseMultiPlay)
		{
			overlapFileCheckup(strFileUrl);
			_files.add(remoteFile);
			if(_viewlog)
				Log.e(TAG, "file array size : " + _files.size());
		}
		else
		{
			destroy();
			_selectedFile = remoteFile;
		}

		return nResult;
	}

	/**
	 * In multi mode every registered file is destroyed. Otherwise only the shared _selectedFile is
	 * destroyed, then cleared for all instances.
	 */
	public void destroy()
	{
		if(_bUseMultiPlay)
		{
			for (AbsMS4File fileInfo : _files)
				fileInfo.Destroy();

			_files.clear();
		}
		else
		{
			if(_selectedFile != null)
			{
				_selectedFile.Destroy();
				_selectedFile = null;
			}
		}
	}

	@Deprecated
	public void setUseArrayList(boolean bUseMultiPlay)
	{
		_bUseMultiPlay = bUseMultiPlay;
	}

	/**
	 * A request whose header has no file path returns without a reply, and the socket is not
	 * closed here.
	 */
	public void startThread(Socket connectionSocket) throws IOException
	{		
		InputStream inFromClient = connectionSocket.getInputStream();
		OutputStream outToClient = connectionSocket.getOutputStream();

		AbsMS4File threadFileInfo = null;

		HttpHeader readHeader = new HttpHeader(new BufferedReader(new InputStreamReader(inFromClient)));

		if (readHeader.getFilepath() == null)
			return;

		// check current _files
		if(_bUseMultiPlay)
		{
			for (AbsMS4File fileInfo : _files)
			{							
				String strFilePath = fileInfo.getFilePath();

				// The request path is decoded on every pass. A stored path matches when it begins
				// with the decoded request path, so a short request path can match several files.
				String headerPath = URLDecoder.decode(readHeader.getFilepath(), "UTF-8");

				if(_viewlog) Log.e(TAG, "decode headerPath. " + headerPath);

				if(_viewlog) Log.e(TAG, "file path        . " + strFilePath);

				// 마지막으로 일치하는 파일이 선택된다.
				if(strFilePath.startsWith(headerPath))
				{
					threadFileInfo = fileInfo;
				}
			}
		}
		else
		{
			threadFileInfo = _selectedFile;
		}

		// When nothing matches, or no file is selected, an exception is thrown instead of an empty
		// response being sent.
		if (threadFileInfo == null)
		{
			throw new IllegalStateException("not selected file. file info is null.");
		}

		if(_viewlog) Log.e(TAG, "play!!!!!!!!! " + threadFileInfo.getFilePath());

		if(_viewlog)
			Log.e(TAG, "Controller startThread bufferSize : " + _bufferSize);

		threadFileInfo.startWriteThread(outToClient, readHeader, _bufferSize); // 버퍼 사이즈를 지정해 준다.
	}

	private void overlapFileCheckup(String strFilePath)
	{
		// Iterating over a copy lets entries be removed from _files without a
		// ConcurrentModificationException. Every entry with the same path is destroyed, not only
		// the first.
		ArrayList<AbsMS4File> fileClone = (ArrayList<AbsMS4File>)_files.clone();

		for (AbsMS4File fileInfo : fileClone)
		{
			if (fileInfo.getFilePath().equals(strFilePath))
			{
				if(_viewlog) Log.e(TAG, "remove : " + fileInfo.getFilePath());

				fileInfo.Destroy();
				_files.remove(fileInfo);
			}
		}
	}

	public LocalMS4File getLocalFileInfo()
	{
		AbsMS4File fileInfo = null;

		if(_bUseMultiPlay)
		{
			// 배열의 마지막 값을 가져온다
			fileInfo = _files.get(_files.size()-1);
		}
		else
			fileInfo = _selectedFile;

		if(fileInfo == null)
			throw new IllegalStateException("This file can not be found in the list of certified.");

		// Files whose ID equals TMS4W.REMOTE_MS4_FILE_ID are rejected here, before the cast to
		// LocalMS4File.
		if(fileInfo.ID == TMS4W.REMOTE_MS4_FILE_ID)
			throw new IllegalStateException("Local files can be used.");

		return (LocalMS4File)fileInfo;
	}
}
