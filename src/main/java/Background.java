/** A map trigger: the name of what it spawns, where, and its facing and parameter. */
public final class Background
{
	public String name;
	public short x, y;
	/** 8 faces right; movers also take 9 (left first) and 10 (vertical). */
	public byte direction;
	public byte param;

	/** In the order a scene file holds a trigger; the byte after the name is not used. */
	public Background(String name, byte unused, short x, short y, byte direction, byte param)
	{
		this.name = name;
		this.x = x;
		this.y = y;
		this.direction = direction;
		this.param = param;
	}
}
