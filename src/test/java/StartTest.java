import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
