import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the MIDlet in MicroEmulator once per test run, as a user starts it, and keeps what the
 * emulator logs. The emulator it leaves behind is the phone every other test runs on.
 */
final class Phone
{
	static final Vector log = new Vector();
	private static boolean started;

	static synchronized void start()
	{
		if (!started)
		{
			started = true;
			Logger.addAppender(new LoggerAppender()
			{
				public void append(LoggingEvent event)
				{
					log.addElement(event.hasData() ? event.getMessage() + event.getFormatedData() : event.getMessage());
				}
			});
			Headless.main(new String[] { "GameMIDlet" });
		}
	}

	/** Waits up to two seconds for the condition; true if it came. */
	static boolean waitFor(Condition condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.met(); i++)
		{
			Thread.sleep(10);
		}
		return condition.met();
	}

	interface Condition
	{
		boolean met();
	}
}
