import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Begins where GameCanvas.startMidlet hands over once the splash has run, in the emulator's own
 * MIDlet class loader, and prints which screen became current.
 */
public final class BehindTheSplash
 extends MIDlet
{
	protected final void startApp()
	{
		GameMIDlet game = new GameMIDlet();
		game.initGame();
		game.startGame();
		final Display display = Display.getDisplay(game);
		// setCurrent takes effect on the emulator's event thread, before this runs there
		display.callSerially(new Runnable()
		{
			public void run()
			{
				System.out.println("current " + display.getCurrent());
			}
		});
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}
}
