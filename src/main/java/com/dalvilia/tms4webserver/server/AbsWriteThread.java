package com.dalvilia.tms4webserver.server;

import java.io.OutputStream;

/**
 * Streams one native file handle to a client stream starting from _startOffset. The buffer is 8192
 * bytes unless setBufferSize changes it.
 */
public abstract class AbsWriteThread extends Thread
{
	protected long _handle;
	protected long _startOffset;
	protected String _writeHeader;
	protected OutputStream _outToClient;
	protected int _bufferSize = 8192;
	
	private boolean _isClosedFile;

	public AbsWriteThread(long nHandle, long startOffset, String writeHeader, OutputStream outToClient)
	{
		_handle = nHandle;
		_startOffset = startOffset;
		_writeHeader = writeHeader;
		_outToClient = outToClient;
	}

	public void setBufferSize(int nBufferSize)
	{
		_bufferSize = nBufferSize;
	}

	public void setClosedFile(boolean isClosedFile)
	{
		_isClosedFile = isClosedFile;
	}

	public boolean getClosedFile()
	{
		return _isClosedFile;
	}	
}
