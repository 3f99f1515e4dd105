import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EventQueueTest
{
	private static Sprite sprite(int type, int x, int y)
	{
		return Sprite.create(type, x, y, (byte) 0);
	}

	@Test
	public void addAppendsAndRemoveAtRemovesByIndexIgnoringAnIndexAlreadyGone()
	{
		Sprite a = sprite(0, 0, 0), b = sprite(0, 0, 0), c = sprite(0, 0, 0);
		EventQueue.add(7, a);
		new EventQueue();
		for (int i = 0; i < 12; i++)
		{
			assertEquals(0, EventQueue.groups[i].length);
		}
		EventQueue.add(4, a);
		EventQueue.add(4, b);
		EventQueue.add(4, c);
		EventQueue.add(5, b);
		assertArrayEquals(new Sprite[] { a, b, c }, EventQueue.groups[4]);
		// an index past the end of the group is ignored
		EventQueue.removeAt(4, 2);
		EventQueue.removeAt(4, 2);
		assertArrayEquals(new Sprite[] { a, b }, EventQueue.groups[4]);
		EventQueue.removeAt(4, 0);
		assertArrayEquals(new Sprite[] { b }, EventQueue.groups[4]);
		assertArrayEquals(new Sprite[] { b }, EventQueue.groups[5]);
	}

	@Test
	public void removeSpriteRemovesOnlyThatSpriteAndToleratesNullOrAbsent()
	{
		Sprite a = sprite(0, 0, 0), b = sprite(0, 0, 0), c = sprite(0, 0, 0);
		EventQueue queue = new EventQueue();
		EventQueue.add(3, a);
		EventQueue.add(3, b);
		EventQueue.add(3, c);
		EventQueue.add(8, b);
		queue.removeSprite(3, b);
		assertArrayEquals(new Sprite[] { a, c }, EventQueue.groups[3]);
		assertArrayEquals(new Sprite[] { b }, EventQueue.groups[8]);
		queue.removeSprite(3, null);
		queue.removeSprite(3, b);
		assertArrayEquals(new Sprite[] { a, c }, EventQueue.groups[3]);
	}

	@Test
	public void detachBreaksBothSidesOnlyWhileThePartnerLinksBack()
	{
		Sprite carrier = sprite(0, 0, 0), load = sprite(0, 0, 0), child = sprite(0, 0, 0);
		EventQueue.attach(carrier, load);
		assertSame(load, carrier.target);
		assertSame(carrier, load.target);
		EventQueue.detach(carrier);
		assertNull(carrier.target);
		assertNull(load.target);
		// the load was grabbed from its effect child: the child lets go, the new link stays
		EventQueue.attach(child, load);
		EventQueue.attach(carrier, load);
		EventQueue.detach(child);
		assertNull(child.target);
		assertSame(carrier, load.target);
		assertSame(load, carrier.target);
	}

	@Test
	public void findHitsListsTouchingSpritesInOrderSkippingTheActor() throws Exception
	{
		int type = SpriteTest.load();
		// actor box 2 spans x 5..15, y -10..0; the others' box 1 spans x - 4..x + 6, y - 20..y
		Sprite actor = sprite(type, 0, 0);
		Sprite[] list = { actor, sprite(type, 10, 0), sprite(type, 19, 0), sprite(type, -2, 0), sprite(type, 10, 100) };
		assertArrayEquals(new byte[] { 1, 2 }, EventQueue.findHits(actor, 2, list, 1, false));
		assertArrayEquals(new byte[] { 1 }, EventQueue.findHits(actor, 2, list, 1, true));
		actor.turn(1);
		assertArrayEquals(new byte[] { 3 }, EventQueue.findHits(actor, 2, list, 1, false));
		assertEquals(0, EventQueue.findHits(actor, 2, new Sprite[] { actor }, 1, false).length);
	}
}
