import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * startApp shows the splash; once it has run, the splash thread calls initGame and startGame.
 */
public final class GameMIDlet
 extends MIDlet
{
	private GameCanvas splash;
	private Game game;

	protected final void startApp()
	{
		// startApp runs again after pauseApp; the splash is built and started only once.
		if (splash == null)
		{
			splash = new GameCanvas(this);
			splash.startThread();
		}
	}

	protected final void pauseApp()
	{
		Game.suspended = true;
		Audio.stop();
	}

	protected final void destroyApp(boolean unconditional)
	{
		Audio.stop();
	}

	public final void initGame()
	{
		game = new Game(this, new GameCanvas());
		Game.openRecords();
	}

	public final void startGame()
	{
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
		Game.showMenu(2);
	}
}
