package com.dalvilia.tms4webserver.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dalvilia.tms4webserver.TestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Behind the licence check: remote files from a Jetty host on loopback, through Controller and ListenServer. */
public class RemotePlaybackTest extends BehindLicenceCheckTest
{
	private final byte[] _media = TestSupport.media(60000);
	private Server _host;
	private ServerConnector _connector;

	@Before
	public void packFiles() throws Exception
	{
		TestSupport.pack(_folder.getRoot(), "movie.mp4.MS4", _media, "key=rem0te");
		TestSupport.pack(_folder.getRoot(), "customer.mp4.MS4", _media, "key=cust0mer", "customerKey=streaming_key_02");
	}

	@After
	public void stopHost() throws Exception
	{
		_host.stop();
	}

	private String startHost(SslContextFactory.Server ssl) throws Exception
	{
		_host = new Server();
		_connector = ssl == null ? new ServerConnector(_host) : new ServerConnector(_host, ssl);
		_connector.setHost("127.0.0.1");
		_host.addConnector(_connector);
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(files).newResource(_folder.getRoot().toPath()));
		_host.setHandler(files);
		_host.start();
		return (ssl == null ? "http" : "https") + "://127.0.0.1:" + _connector.getLocalPort() + "/";
	}

	private String play(String fileUrl)
	{
		return "http://localhost:" + _server.getPort() + "/RemotePath=" + fileUrl;
	}

	@Test
	public void remoteFileServesTheOriginalWholeAndFromAnOffset() throws Exception
	{
		String fileUrl = startHost(null) + "movie.mp4.MS4";
		assertEquals(0, _controller.openMedia(fileUrl));
		assertThrows(IllegalStateException.class, () -> _controller.getLocalFileInfo());
		TestSupport.Response whole = TestSupport.get(play(fileUrl), null);
		assertEquals("HTTP/1.1 200 OK", whole.statusLine);
		assertArrayEquals(_media, whole.body);

		TestSupport.Response part = TestSupport.get(play(fileUrl), "bytes=20001-");
		assertEquals("HTTP/1.1 206 Partial content", part.statusLine);
		assertEquals("bytes 20001-59999/60000", part.headers.get("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(_media, 20001, 60000), part.body);
	}

	@Test
	public void playerHangingUpClosesTheConnectionToTheHost() throws Exception
	{
		TestSupport.pack(_folder.getRoot(), "big.mp4.MS4", TestSupport.media(8 << 20), "key=b1g");
		String fileUrl = startHost(null) + "big.mp4.MS4";
		assertEquals(0, _controller.openMedia(fileUrl));
		try (Socket player = new Socket("localhost", _server.getPort()))
		{
			player.getOutputStream().write(("GET /RemotePath=" + fileUrl + " HTTP/1.1\r\n\r\n").getBytes());
			player.getInputStream().read(new byte[100]);
		}
		for (int i = 0; i < 200 && !_connector.getConnectedEndPoints().isEmpty(); i++) Thread.sleep(50);
		assertEquals(0, _connector.getConnectedEndPoints().size());
	}

	@Test
	public void customerKeyMustMatchAndMissingFileIsRefused() throws Exception
	{
		String baseUrl = startHost(null);
		assertEquals(22, _controller.openMediaStreaming(baseUrl + "customer.mp4.MS4", "streaming_key_01"));
		assertEquals(0, _controller.openMediaStreaming(baseUrl + "customer.mp4.MS4", "streaming_key_02"));
		assertArrayEquals(_media, TestSupport.get(play(baseUrl + "customer.mp4.MS4"), null).body);
		assertEquals(2, _controller.openMedia(baseUrl + "missing.mp4.MS4"));
		// a host gone after open ends the player's connection without a reply
		_host.stop();
		assertNull(TestSupport.get(play(baseUrl + "customer.mp4.MS4"), null));
	}

	@Test
	public void footerThatCannotBeFetchedAnswers39() throws Exception
	{
		Files.write(new File(_folder.getRoot(), "short.mp4.MS4").toPath(), TestSupport.media(1000));
		assertEquals(39, _controller.openMedia(startHost(null) + "short.mp4.MS4"));
		// a host that answers chunked, with no Content-Length
		try (ServerSocket chunked = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				try (Socket peer = chunked.accept())
				{
					peer.getInputStream().read(new byte[8192]);
					peer.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n".getBytes());
				}
				catch (IOException e) { }
			}).start();
			assertEquals(39, _controller.openMedia("http://127.0.0.1:" + chunked.getLocalPort() + "/movie.mp4.MS4"));
		}
	}

	@Test
	public void remoteFileOverHttps() throws Exception
	{
		File keyStore = new File(_folder.getRoot(), "host.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore hostKeys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) { hostKeys.load(in, "secret".toCharArray()); }
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(hostKeys, "secret".toCharArray());
		SSLContext hostContext = SSLContext.getInstance("TLS");
		hostContext.init(keys.getKeyManagers(), null, null);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setSslContext(hostContext);

		// the test's JVM trusts the host's certificate through the process's HTTPS defaults
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(hostKeys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

		String fileUrl = startHost(ssl) + "movie.mp4.MS4";
		Files.write(new File(_folder.getRoot(), "short.mp4.MS4").toPath(), TestSupport.media(1000));
		assertEquals(39, _controller.openMedia(fileUrl.replace("movie", "short")));
		assertEquals(0, _controller.openMedia(fileUrl));
		assertArrayEquals(_media, TestSupport.get(play(fileUrl), null).body);
	}
}
