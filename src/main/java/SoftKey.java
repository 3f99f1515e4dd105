import javax.microedition.lcdui.Image;

/** An on-screen soft key: its side, its image and where Game.placeSoftKey put it. */
public final class SoftKey
{
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public final int side;
	public final Image image;
	public int x, y, width, height;

	public SoftKey(int side, Image image)
	{
		this.side = side;
		this.image = image;
	}
}
