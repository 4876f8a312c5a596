package com.dalvilia.tms4webserver.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvilia.tms4webserver.TMS4WebServer;
import com.dalvilia.tms4webserver.TestSupport;

import java.io.File;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

import stubs.AuthServer;

/** Behind the licence check: online authentication, several files, policy info, HTTPS trust and stop. */
public class ControllerServicesTest extends BehindLicenceCheckTest
{
	private final byte[] _media = TestSupport.media(30000);

	@Test
	public void onlineFileAsksTheLicenceServer() throws Exception
	{
		File file = TestSupport.pack(_folder.getRoot(), "online.mp4.MS4", _media, "key=k3y", "hint=0x10000",
				"uuid=uu-1", "userId=user-1", "sellerId=admin-1", "sellerContentId=cid-1");
		AuthServer authServer = new AuthServer();
		try
		{
			_controller.authUrl = authServer.getUrl();
			assertEquals(700, _controller.openMedia(file.getPath(), "1234"));
			String request = authServer.getLastRequest();
			for (String sent : new String[] { "\"uuid\":\"uu-1\"", "\"userId\":\"user-1\"", "\"adminId\":\"admin-1\"", "\"cid\":\"cid-1\"" })
				assertTrue(request, request.contains(sent));
		}
		finally
		{
			authServer.stop();
		}
		_controller.authUrl = "http://127.0.0.1:" + TestSupport.freePort() + "/auth";
		assertEquals(38, _controller.openMedia(file.getPath(), "1234"));
		// the wait for the answer is interrupted
		Thread.currentThread().interrupt();
		assertEquals(38, _controller.openMedia(file.getPath(), "1234"));
	}

	@Test
	public void severalFilesAreServedByPathAndInfoComesFromTheFooter() throws Exception
	{
		byte[] other = TestSupport.media(20000);
		File first = TestSupport.pack(_folder.getRoot(), "first.mp4.MS4", _media, "key=one", "url=http://gw/1", "watermark=wm",
				"userId=u1", "uuid=id1", "sellerId=s1", "sellerContentId=c1", "hint=0x40", "serial=1234", "companyCode=7",
				"policyType=4", "endTime=99", "count=3", "serviceLevel=2");
		File second = TestSupport.pack(_folder.getRoot(), "second.mp4.MS4", other, "key=two");
		_controller.setUseArrayList(true);
		assertEquals(0, _controller.openMedia(first.getPath(), "1234"));
		assertEquals(0, _controller.openMedia(second.getPath(), "1234"));
		assertEquals(0, _controller.openMedia(first.getPath(), "1234"));
		assertEquals(2, _controller._files.size());

		String base = "http://localhost:" + _server.getPort() + "/LocalPath=";
		assertArrayEquals(other, TestSupport.get(base + second.getPath(), null).body);
		assertArrayEquals(_media, TestSupport.get(base + first.getPath(), null).body);

		LocalMS4File info = _controller.getLocalFileInfo();
		assertEquals("http://gw/1 wm u1 id1 s1 c1", info.getUrl() + " " + info.getWatermark() + " " + info.getUserId() + " "
				+ info.getUuid() + " " + info.getSellerId() + " " + info.getSellerContentId());
		assertArrayEquals(new int[] { 0x40, 7, 4, 99, 3, 2 }, new int[] { info.getHint(), info.getCompanyCode(),
				info.getPolicyType(), info.getEndTime(), info.getLimitCount(), info.getServiceLevel() });
	}

	@Test
	public void stopClosesThePortAndTheFile() throws Exception
	{
		File file = TestSupport.pack(_folder.getRoot(), "movie.mp4.MS4", _media, "key=k3y");
		assertEquals(0, _controller.openMedia(file.getPath(), "1234"));
		_server.stopServer();
		_controller.destroy();
		assertNull(Controller._selectedFile);
		// the listen loop ends only once its socket is closed
		_server.join(10000);
		assertFalse(_server.isAlive());
	}

	@Test
	public void dalviliaCertificateIsTrustedForItsHostOnly() throws Exception
	{
		SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try
		{
			TMS4WebServer.setDalviliaCertificate();
			SSLContext serverContext = SSLContext.getInstance("TLS");
			serverContext.init(TLSHelper.getSelfSignedRootCAKey(), null, null);
			try (SSLServerSocket listen = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0))
			{
				Thread accept = new Thread(() -> {
					try (SSLSocket peer = (SSLSocket) listen.accept()) { peer.startHandshake(); } catch (Exception e) { }
				});
				accept.start();
				try (SSLSocket client = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("127.0.0.1", listen.getLocalPort()))
				{
					client.startHandshake();
				}
				accept.join(10000);
			}
			assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("API.my.com", null));
			assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(previousVerifier);
		}
	}

	@Test
	public void messagesAndDevice()
	{
		TMS4WebServer webServer = new TMS4WebServer();
		assertEquals("읽을 파일을 못 열었다.", webServer.getErrorMsg(2));
		assertEquals("에러값이 정의되어 있지 않습니다.", webServer.getErrorMsg(12345));
		assertEquals(102, webServer.isValidDevice());
	}
}
