import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest
{
	@Test
	public void withoutTheProtectedResourceTheMidletClosesItself() throws Exception
	{
		Phone.start();
		assertTrue(Phone.waitFor(() -> Phone.log.contains("notifyDestroyed")));
		// startApp built the splash, whose protection check looked for /_bb before the close
		int missing = -1;
		for (int i = 0; i < Phone.log.size(); i++)
		{
			if (String.valueOf(Phone.log.elementAt(i)).indexOf("_bb") >= 0)
			{
				missing = i;
			}
		}
		assertTrue(missing >= 0 && missing < Phone.log.indexOf("notifyDestroyed"));
		// play never began
		assertFalse(Phone.log.contains("Loading MIDlet class TileMap of version 52"));
	}

	/** Started as the README starts the game, in a phone of its own, from where the splash hands over. */
	@Test
	public void behindTheSplashTheGameCanvasBecomesCurrentInTheEmulatorsLoader() throws Exception
	{
		File out = File.createTempFile("phone", ".log");
		out.deleteOnExit();
		Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless", "--resizableDevice", "240", "320",
				"BehindTheSplash")
				.redirectErrorStream(true).redirectOutput(out).start();
		String log = "";
		for (int i = 0; i < 100 && log.indexOf("current ") < 0; i++)
		{
			Thread.sleep(100);
			log = new String(Files.readAllBytes(out.toPath()));
		}
		phone.destroy();
		assertTrue(log, log.indexOf("current Game@") >= 0);
		assertFalse(log, log.indexOf("Error starting MIDlet") >= 0);
	}
}
