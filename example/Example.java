import com.dalvilia.tms4webserver.TMS4WebServer;
import com.dalvilia.tms4webserver.server.Controller;
import com.dalvilia.tms4webserver.server.ListenServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run under Robolectric: mvn -B -Pexample test -Dms4=/abs/movie.mp4.MS4
 * It shows the licence check's answer, then, behind the check, certifies the file, starts the
 * listen server, fetches the file's URL and saves the body beside it as .played.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void play() throws Exception
	{
		String path = new File(System.getProperty("ms4")).getAbsolutePath();
		TMS4WebServer webServer = new TMS4WebServer();
		System.out.println("InitInstance: " + webServer.InitInstance(RuntimeEnvironment.getApplication()));

		// behind the licence check, joined as TMS4WebServer joins them
		Controller controller = new Controller();
		int opened = controller.openMedia(path, System.getProperty("imei"), System.getProperty("mac"), 0);
		System.out.println("openMedia: " + opened);
		if(opened != 0) return;
		ListenServer server = new ListenServer(50000, controller);
		server.start();

		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/LocalPath=" + path).openConnection();
		System.out.println(conn.getHeaderField(0));
		File played = new File(path.replaceFirst("(?i)\\.MS4$", "") + ".played");
		try (InputStream in = conn.getInputStream())
		{
			Files.copy(in, played.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.out.println("saved " + played + " (" + played.length() + " bytes)");
		server.stopServer();
		controller.destroy();
	}
}
