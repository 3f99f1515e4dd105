import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite in world coordinates: x is the horizontal centre, y the feet. Its frames come from the
 * data init reads; the images from Game.spriteImages[type].
 */
public final class Sprite
{
	/** Frame data per sprite id and action; null for ids not loaded. */
	private static short[][][][] frameData = new short[SpriteNames.spriteNames.length][][][];
	private static final short[][] NO_FRAMES = new short[0][];

	public int x, y, vx, vy;
	public int type, action, frameIndex;
	/** The current action's frames: image index, draw offset x, y, box 1 x, y, w, h, box 2 x, y, w, h. */
	public short[][] frames;
	public int phase, timer, tick, moveMode;
	public byte[] timers;
	public short[] stats;
	public int[] intParams;
	public Sprite target, attachedTo;
	public boolean attached, visible;
	public int width, height;
	public byte layer, facing, variant;
	private boolean pushing, pushingY;

	/** A visible sprite facing right in action 0, frame 0. It is not added to any group. */
	public static final Sprite create(int type, int x, int y, byte layer)
	{
		Sprite s = new Sprite();
		s.type = type;
		s.x = x;
		s.y = y;
		s.layer = layer;
		s.visible = true;
		s.setAnimation(0, 0);
		return s;
	}

	/**
	 * Reads the frame data of the level's sprite ids, each from /sprite/<name>.bin: a byte action
	 * count; per action a byte frame count; per frame eleven shorts: image index, draw offset x,
	 * y, body box (box 1) x, y, w, h, attack box (box 2) x, y, w, h. Offsets are from (x, y)
	 * facing right. An id whose file fails to read keeps no frames.
	 */
	public static final void init(int level)
	{
		frameData = new short[SpriteNames.spriteNames.length][][][];
		for (int i = 0; i < SpriteNames.spriteIndexTable[level].length; i++)
		{
			int id = SpriteNames.spriteIndexTable[level][i];
			try
			{
				DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(Sprite.class,
						new StringBuffer("/sprite/").append(SpriteNames.spriteNames[id]).append(".bin").toString()));
				short[][][] actions = new short[in.readUnsignedByte()][][];
				for (int a = 0; a < actions.length; a++)
				{
					actions[a] = new short[in.readUnsignedByte()][11];
					for (int f = 0; f < actions[a].length; f++)
					{
						for (int k = 0; k < 11; k++)
						{
							actions[a][f][k] = in.readShort();
						}
					}
				}
				in.close();
				frameData[id] = actions;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** A copy of a with count empty slots at index. */
	public static final Sprite[] insertSlot(Sprite[] a, int index, int count)
	{
		Sprite[] b = new Sprite[a.length + count];
		System.arraycopy(a, 0, b, 0, index);
		System.arraycopy(a, index, b, index + count, a.length - index);
		return b;
	}

	/** Starts the action at the given frame, even when it is the current action. */
	public final void setAnimation(int action, int frame)
	{
		this.action = action;
		frames = frameData[type] == null ? NO_FRAMES : frameData[type][action];
		frameIndex = frame;
	}

	/** One frame on, back to the first after the last. */
	public final void advanceFrame()
	{
		if (++frameIndex >= frames.length)
		{
			frameIndex = 0;
		}
	}

	/** One frame on, holding the last. */
	public final void update()
	{
		if (frameIndex < frames.length - 1)
		{
			frameIndex++;
		}
	}

	/** Steps like update; true once the last frame was already shown. */
	public final boolean isFinished()
	{
		boolean done = frameIndex >= frames.length - 1;
		update();
		return done;
	}

	/** Facing 0 is right, 1 left; turn(1) turns around. */
	public final void turn(int mask)
	{
		facing ^= mask;
	}

	public final void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	/** Moves by the speed, without tile collision. */
	public final void move()
	{
		x += vx;
		y += vy;
	}

	public final void moveBy(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setPushing(boolean pushing, boolean pushingY)
	{
		this.pushing = pushing;
		this.pushingY = pushingY;
	}

	/** Rewinds the current action to its first frame. */
	public final void reset()
	{
		setAnimation(action, 0);
	}

	/** Paints the current frame relative to the camera, mirrored when facing left. */
	public final void draw(Graphics g)
	{
		if (!visible || frames.length == 0)
		{
			return;
		}
		short[] f = frames[frameIndex];
		Image img = Game.spriteImages[type][f[0]];
		int left = x - TileMap.cameraX;
		int top = y - TileMap.cameraY + f[2];
		if (facing == 0)
		{
			g.drawImage(img, left + f[1], top, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Transform 2 mirrors the image.
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, left - f[1] - img.getWidth(), top,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Left edge of box 1 (body) or 2 (attack) from x, mirrored when facing left. */
	public final int boxX(int box)
	{
		return facing == 0 ? boxValue(box, 0) : -boxValue(box, 0) - boxValue(box, 2);
	}

	/** Top edge of the box from y. */
	public final int boxY(int box)
	{
		return boxValue(box, 1);
	}

	public final int boxWidth(int box)
	{
		return boxValue(box, 2);
	}

	public final int boxHeight(int box)
	{
		return boxValue(box, 3);
	}

	/** A sprite without frames has empty boxes at (x, y). */
	private int boxValue(int box, int k)
	{
		return frames.length == 0 ? 0 : frames[frameIndex][box * 4 - 1 + k];
	}
}
