import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stage music. Track n is the MIDI resource /music/n.mid.
 */
public final class Audio
{
	private static Player player;

	/** Loops the track; a track that is missing or will not play leaves the music silent. */
	public static final void play(int track)
	{
		try
		{
			player = Manager.createPlayer(GameCanvas.getResourceStream(Audio.class,
					new StringBuffer("/music/").append(track).append(".mid").toString()), "audio/midi");
			player.setLoopCount(-1);
			player.start();
		}
		catch (Exception e)
		{
			stop();
		}
	}

	/** Stops and closes the playing track, if any. */
	public static final void stop()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}
}
