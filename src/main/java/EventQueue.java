/** The twelve update groups of sprites, and the link between two sprites. */
public final class EventQueue
{
	public static Sprite[][] groups = new Sprite[12][0];

	/** Empties every group; built once per level. */
	public EventQueue()
	{
		groups = new Sprite[12][0];
	}

	/** Appends s, so the indices of the sprites already in the group stay the same. */
	public static final void add(int group, Sprite s)
	{
		int n = groups[group].length;
		groups[group] = Sprite.insertSlot(groups[group], n, 1);
		groups[group][n] = s;
	}

	/** Removes the sprite at index; an index past the end, already removed, is ignored. */
	public static final void removeAt(int group, int index)
	{
		Sprite[] g = groups[group];
		if (index < g.length)
		{
			Sprite[] rest = new Sprite[g.length - 1];
			System.arraycopy(g, 0, rest, 0, index);
			System.arraycopy(g, index + 1, rest, index, rest.length - index);
			groups[group] = rest;
		}
	}

	/** Removes s from the group; null or a sprite not in it changes nothing. */
	public final void removeSprite(int group, Sprite s)
	{
		for (int i = 0; i < groups[group].length; i++)
		{
			if (groups[group][i] == s)
			{
				removeAt(group, i);
				return;
			}
		}
	}

	/** Links a and b to each other through target. */
	public static final void attach(Sprite a, Sprite b)
	{
		a.target = b;
		b.target = a;
	}

	/** Breaks s's link, on both sides when its partner links back. */
	public static final void detach(Sprite s)
	{
		if (s.target.target == s)
		{
			s.target.target = null;
		}
		s.target = null;
	}

	/**
	 * Indices in list of the sprites, other than the actor, whose box otherBox touches the actor's
	 * box actorBox. When strict, boxes that only share an edge do not count.
	 */
	public static final byte[] findHits(Sprite actor, int actorBox, Sprite[] list, int otherBox, boolean strict)
	{
		int left = actor.x + actor.boxX(actorBox);
		int right = left + actor.boxWidth(actorBox);
		int top = actor.y + actor.boxY(actorBox);
		int bottom = top + actor.boxHeight(actorBox);
		byte[] hits = new byte[list.length];
		int n = 0;
		for (int i = 0; i < list.length; i++)
		{
			Sprite o = list[i];
			int oLeft = o.x + o.boxX(otherBox);
			int oRight = oLeft + o.boxWidth(otherBox);
			int oTop = o.y + o.boxY(otherBox);
			int oBottom = oTop + o.boxHeight(otherBox);
			if (o != actor && (strict
					? left < oRight && oLeft < right && top < oBottom && oTop < bottom
					: left <= oRight && oLeft <= right && top <= oBottom && oTop <= bottom))
			{
				hits[n++] = (byte) i;
			}
		}
		byte[] found = new byte[n];
		System.arraycopy(hits, 0, found, 0, n);
		return found;
	}
}
