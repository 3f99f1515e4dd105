import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The play GameCanvas's group updaters, one update of a group as GameCanvas.update runs it. */
public class PlayTest
{
	private GameCanvas world;

	@Before
	public void behindTheSplash()
	{
		Phone.start();
		world = new GameCanvas();
		new EventQueue();
	}

	private void update(String layer) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(layer);
		m.setAccessible(true);
		m.invoke(world);
	}

	@Test
	public void aShotEndsAfterItsLastFrame() throws Exception
	{
		Sprite shot = Sprite.create(28, 0, 0, (byte) 4);
		shot.timers = new byte[1];
		shot.frames = new short[2][11];
		EventQueue.add(4, shot);
		update("updateLayer4");
		assertArrayEquals(new Sprite[] { shot }, EventQueue.groups[4]);
		update("updateLayer4");
		assertArrayEquals(new Sprite[0], EventQueue.groups[4]);
	}

	@Test
	public void mountedShotsFlyAtTheirSpeed() throws Exception
	{
		Sprite arc = Sprite.create(29, 100, 100, (byte) 3);
		arc.timers = new byte[1];
		arc.vy = -12;
		Sprite straight = Sprite.create(30, 100, 100, (byte) 3);
		straight.timers = new byte[1];
		straight.turn(1);
		EventQueue.add(4, arc);
		EventQueue.add(4, straight);
		update("updateLayer4");
		// the arc takes 3 of gravity before it moves
		assertEquals(112, arc.x);
		assertEquals(91, arc.y);
		assertEquals(85, straight.x);
	}

	@Test
	public void aFragmentThatExpiresOnAHitIsRemovedOnce() throws Exception
	{
		Sprite fragment = Sprite.create(50, 0, 0, (byte) 3);
		fragment.timers = new byte[1];
		Sprite next = Sprite.create(0, 0, 0, (byte) 3);
		EventQueue.add(6, fragment);
		EventQueue.add(6, next);
		// the fragment's box touches this sprite's
		EventQueue.add(4, Sprite.create(0, 0, 0, (byte) 4));
		update("updateLayer6");
		assertArrayEquals(new Sprite[] { next }, EventQueue.groups[6]);
	}
}
