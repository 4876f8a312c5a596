package com.dalvilia.tms4webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TMS4WebServerTest
{
	@Test
	public void licenceCheckStaysInForce()
	{
		TMS4WebServer webServer = new TMS4WebServer();
		assertEquals(21, webServer.InitInstance(null));
		assertEquals(104, webServer.InitInstance(RuntimeEnvironment.getApplication()));
		assertEquals(104, webServer.MediaAccreditation("/no/such/movie.mp4.MS4"));
		assertEquals(104, webServer.GetPort());
	}

	@Test
	public void startServerRefusesWellKnownPortAndSecondStart() throws Exception
	{
		TMS4WebServer webServer = new TMS4WebServer();
		assertThrows(IllegalArgumentException.class, () -> webServer.StartServer(80));
		webServer.StartServer(TestSupport.freePort());
		assertThrows(IllegalStateException.class, () -> webServer.StartServer(TestSupport.freePort()));
	}

	@Test
	public void busyPortMovesToTheNextOne() throws Exception
	{
		try (ServerSocket busy = new ServerSocket(TestSupport.freePort()))
		{
			TMS4WebServer webServer = new TMS4WebServer();
			webServer.StartServer(busy.getLocalPort());
			String url = webServer.getFilePath("/sdcard/movie.mp4.MS4");
			String port = url.substring("http://localhost:".length(), url.indexOf("/LocalPath="));
			assertNotEquals(busy.getLocalPort(), Integer.parseInt(port));
			assertEquals("http://localhost:" + port + "/LocalPath=/sdcard/movie.mp4.MS4", url);
		}
	}
}
