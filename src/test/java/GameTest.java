import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Behind the splash, as startMidlet leaves it: the play GameCanvas driven by the Game canvas,
 * one tick at a time.
 */
public class GameTest
{
	private GameCanvas world;
	private Game game;

	@Before
	public void behindTheSplash()
	{
		Phone.start();
		world = new GameCanvas();
		game = new Game(new GameMIDlet(), world);
		Game.openRecords();
		Game.closePrompt();
		Game.suspended = false;
	}

	private void press(int keyCode)
	{
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	/** Start in the main menu; the level's content doesn't ship, so entering it stops at its first pack. */
	private void startFromTheMenu()
	{
		Game.showMenu(2);
		press(game.getKeyCode(Canvas.FIRE));
		game.tick();
		tickWithoutLevelContent();
	}

	/** One tick; play without the level's content stops where it first needs it. */
	private void tickWithoutLevelContent()
	{
		try
		{
			game.tick();
		}
		catch (RuntimeException noLevelContent)
		{
		}
	}

	@Test
	public void theMainMenuStartsTheSavedStage()
	{
		Game.saveRecord(1, 4);
		startFromTheMenu();
		assertEquals(0, Game.state);
		assertEquals(4, world.stageNumber);
	}

	@Test
	public void eachEntryScrollsStage1FromItsBeginning() throws Exception
	{
		Field scroll = GameCanvas.class.getDeclaredField("autoScrollX");
		scroll.setAccessible(true);
		scroll.setInt(world, 2000);
		startFromTheMenu();
		assertEquals(GameCanvas.screenWidth >> 1, scroll.getInt(world));
	}

	/** A life lost with lives left: state 8 pans back to the restart point, where play resumes. */
	@Test
	public void aLifeLostPansBackAndPlayResumesAfterTheRespawn() throws Exception
	{
		Game.setPhase(1);
		Sprite player = Sprite.create(3, 100, 100, (byte) 3);
		player.stats = new short[4];
		player.stats[0] = 3;
		world.player = player;
		world.eventQueue = new EventQueue();
		EventQueue.add(3, player);
		call("killPlayer", new Class[] { Sprite.class, int.class }, new Object[] { player, new Integer(3) });
		tickWithoutLevelContent();
		assertEquals(8, Game.state);
		call("respawn", new Class[] { int.class, int.class }, new Object[] { new Integer(0), new Integer(100) });
		tickWithoutLevelContent();
		assertEquals(1, Game.state);
	}

	private void call(String name, Class[] types, Object[] args) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(world, args);
	}

	@Test
	public void startEndsASuspendFromTheMainMenu()
	{
		game.hideNotify();
		startFromTheMenu();
		assertFalse(Game.suspended);
	}

	@Test
	public void exitInTheMainMenuClosesTheMidlet()
	{
		Game.showMenu(2);
		int closes = count("notifyDestroyed");
		press(Canvas.KEY_NUM8);
		game.tick();
		press(game.getKeyCode(Canvas.FIRE));
		game.tick();
		assertEquals(closes + 1, count("notifyDestroyed"));
	}

	private static int count(String message)
	{
		int n = 0;
		for (int i = 0; i < Phone.log.size(); i++)
		{
			n += message.equals(Phone.log.elementAt(i)) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void keysAreHeldThroughTheirMasks()
	{
		game.keyPressed(Canvas.KEY_NUM4);
		// left is 4, 1 or the left direction; right is 6, 3 or the right direction
		assertTrue(Game.isHeld(16402));
		assertFalse(Game.isHeld(32840));
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		assertTrue(Game.isHeld(262176));
		game.keyReleased(Canvas.KEY_NUM4);
		assertFalse(Game.isHeld(16402));
		Game.releaseKeys();
		assertFalse(Game.isHeld(-1));
	}

	@Test
	public void anyKeyResumesASuspendedGame()
	{
		startFromTheMenu();
		game.hideNotify();
		game.tick();
		assertTrue(world.paused);
		game.tick();
		assertTrue(Game.suspended);
		press(Canvas.KEY_STAR);
		game.tick();
		assertFalse(Game.suspended);
		assertFalse(world.paused);
	}

	@Test
	public void aTapBeforeAStateChangeIsReleasedWithTheKeys()
	{
		startFromTheMenu();
		Game.placeSoftKey(new SoftKey(SoftKey.LEFT, Image.createImage(10, 10)), 10, 10, 0, 0, 240, 320, 20);
		game.pointerPressed(5, 5);
		Game.setState(1);
		int frame = world.frame;
		tickWithoutLevelContent();
		tickWithoutLevelContent();
		// play ran in state 1 on both ticks: the left soft key's tap didn't open the main menu
		assertEquals(1, Game.state);
		assertEquals(frame + 2, world.frame);
	}

	@Test
	public void theQuitPromptAnswersNoThenYes()
	{
		startFromTheMenu();
		Game.showOverlay(true);
		game.tick();
		assertTrue(Game.prompt != null);
		// the right soft key says no: play goes on
		press(-7);
		game.tick();
		assertNull(Game.prompt);
		int frame = world.frame;
		game.tick();
		assertEquals(frame + 1, world.frame);
		// the left soft key says yes: the main menu shows and play stops
		Game.showOverlay(true);
		press(-6);
		game.tick();
		assertNull(Game.prompt);
		frame = world.frame;
		game.tick();
		assertEquals(frame, world.frame);
	}

	@Test
	public void recordsSurviveTheStoreAndStartFromDefaults() throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore("records");
		}
		catch (Exception noStoreYet)
		{
		}
		Game.openRecords();
		int[] defaults = new int[7];
		for (int i = 0; i < 7; i++)
		{
			defaults[i] = Game.loadRecord(i);
		}
		assertArrayEquals(new int[] { 0, 0, 5, 5, 5, 5, 0 }, defaults);
		Game.saveRecord(1, 4);
		Game.saveRecord(6, 3);
		Game.commitRecords(1);
		Game.saveRecord(1, 7);
		Game.openRecords();
		assertEquals(4, Game.loadRecord(1));
		assertEquals(3, Game.loadRecord(6));
		assertEquals(5, Game.loadRecord(2));
	}
}
