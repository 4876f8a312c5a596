package com.dalvilia.tms4webserver.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalvilia.tms4webserver.TestSupport;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Behind the licence check: Controller and ListenServer, joined as TMS4WebServer joins them. */
public class LocalPlaybackTest extends BehindLicenceCheckTest
{
	private final byte[] _media = TestSupport.media(50000);

	private String url(File file)
	{
		return "http://localhost:" + _server.getPort() + "/LocalPath=" + file.getPath();
	}

	@Test
	public void eachOpenMediaFormServesTheOriginal() throws Exception
	{
		File bound = TestSupport.pack(_folder.getRoot(), "bound.mp4.MS4", _media, "key=k3y", "hint=0x18", "imei=356", "mac=AA:BB");
		assertEquals(0, _controller.openMedia(bound.getPath(), "356", "AA:BB", 0));
		TestSupport.Response response = TestSupport.get(url(bound), null);
		assertEquals("HTTP/1.1 200 OK", response.statusLine);
		assertEquals("video/mp4", response.headers.get("Content-Type"));
		assertArrayEquals(_media, response.body);
		AbsMS4File first = Controller._selectedFile;

		File card = TestSupport.pack(_folder.getRoot(), "card.mp4.MS4", _media, "key=c4rd", "hint=0x40", "serial=1234", "customerKey=cust");
		assertEquals(0, _controller.openMedia(card.getPath(), "1234", "cust"));
		assertArrayEquals(_media, TestSupport.get(url(card), null).body);
		// the file it replaced is released
		assertThrows(IllegalStateException.class, first::getFileHandle);

		File plain = TestSupport.pack(_folder.getRoot(), "plain.webm.MS4", _media, "key=s1mple", "hint=0x40", "serial=1234");
		assertEquals(0, _controller.openMedia(plain.getPath(), "1234"));
		response = TestSupport.get(url(plain), null);
		assertEquals("video/webm", response.headers.get("Content-Type"));
		assertArrayEquals(_media, response.body);
	}

	@Test
	public void rangeNearTheEndAnswers206WithExactlyContentLength() throws Exception
	{
		File file = TestSupport.pack(_folder.getRoot(), "movie.mp4.MS4", _media, "key=k3y");
		assertEquals(0, _controller.openMedia(file.getPath(), null, null, 0));
		TestSupport.Response response = TestSupport.get(url(file), "bytes=49000-");
		assertEquals("HTTP/1.1 206 Partial content", response.statusLine);
		assertEquals("bytes 49000-49999/50000", response.headers.get("Content-Range"));
		assertEquals("1000", response.headers.get("Content-Length"));
		assertArrayEquals(Arrays.copyOfRange(_media, 49000, 50000), response.wire);
	}

	@Test
	public void refusalsReachTheCaller() throws Exception
	{
		File bound = TestSupport.pack(_folder.getRoot(), "bound.mp4.MS4", _media, "key=k3y", "hint=0x18", "imei=356", "mac=AA:BB");
		assertEquals(11, _controller.openMedia(bound.getPath(), "999", "AA:BB", 0));
		File card = TestSupport.pack(_folder.getRoot(), "card.mp4.MS4", _media, "key=k3y", "hint=0x40", "serial=1234");
		assertEquals(103, _controller.openMedia(card.getPath(), "9999"));
		File notMs4 = _folder.newFile("broken.mp4.MS4");
		java.nio.file.Files.write(notMs4.toPath(), _media);
		assertEquals(8, _controller.openMedia(notMs4.getPath(), "1234"));
	}
}
