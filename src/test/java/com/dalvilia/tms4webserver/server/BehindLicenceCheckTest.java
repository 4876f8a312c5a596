package com.dalvilia.tms4webserver.server;

import static org.junit.Assert.assertEquals;

import com.dalvilia.tms4webserver.TMS4WebServer;
import com.dalvilia.tms4webserver.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts behind the licence check: Controller and ListenServer, joined as TMS4WebServer joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class BehindLicenceCheckTest
{
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	Controller _controller;
	ListenServer _server;

	@Before
	public void startBehindTheLicenceCheck() throws Exception
	{
		assertEquals(104, new TMS4WebServer().InitInstance(RuntimeEnvironment.getApplication()));
		_controller = new Controller();
		_server = new ListenServer(TestSupport.freePort(), _controller);
		_server.start();
	}

	@After
	public void stopServer() throws Exception
	{
		_server.stopServer();
		_controller.destroy();
	}
}
