import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen geometry and the loaded resource bytes are static, so every instance shares them.
 */
public final class GameCanvas
 extends Canvas
 implements Renderable, SpriteNames, Updatable, Runnable
{
	/**
	 * These are copied from Game once, when this class is initialised, so later changes to the
	 * Game fields are not seen here.
	 */
	public static final int originX, originY, screenWidth, screenHeight;
	public static final int LEVEL_COUNT;

	public TileMap map;
	public EventQueue effects;
	public Sprite player, enemySprite, boss, bossActor, attached;

	public int stageNumber, counter, bossSpawnCount, killCount, hitPoints, frame;

	public ImageBank counterSprites, iconsB, fontLarge, deadNumImages;
	public ImageBank buttonSprites, barSprites;

	public String[] dialogLines, labels;
	public int[][][] tileMap, collisionMap;
	private byte[] patrolSequence;
	private int[] actionKeys, decodeTable;

	public boolean paused;
	private boolean bossAlive, dirty, dragging, saveLoaded;
	private boolean gameOver, gameOver2, levelClear, introDone, exitRequested;

	private Icons dialogBox, cursor;
	private short dialogState;
	private int dialogTextIndex, messageIndex, cameraDelta, clampY;
	private int cursorX, cursorY, dragDx, deadY, dragDy, moveFlags;
	private int jumpVelocity, attackCooldown, baseY, spawnRate;
	private int lives, combo, letterboxSize, soundVolume, musicVolume;
	private int initTimerA, initTimerB, saveSlot, saveSize;
	private int decodedCount, frameMillis, colorMode, backColor;
	private int pixelOffset, pixelStride;
	private byte direction, coinCount, animState, patrolIndex;
	private byte fireButton, energyShown, lastKey, lastDir, animFlags;
	private byte keyRepeat, menuIndex;
	private int count = 0;
	private int blinkCount;
	private long vibDeadline;
	private static long lastTick;
	private static MIDlet midlet;

	private Image backBuffer;
	private byte resourceMode = 2;
	private final byte[] paletteBuffer = new byte[256];
	private int lineWidth, lineHeight, clipX, clipY, clipWidth, decodeIdx, decodeCount;
	private long frameStart;
	private int clipHeight;
	private byte[] rgbBuffer;

	private static int decodeIndex;
	private static String[] stringTable;
	private static byte[] data;

	private static int intSeed0 = 456141970;
	private static long longSeed1 = -106482985;
	private static int intSeed2 = -39796443;
	private static long longSeed3 = -745015639;
	private static int intSeed4 = 408513641;
	private static long longSeed5 = -745015639;
	private static int intSeed6 = 987902690;
	private static long longSeed7 = -282501177;
	private static int intSeed8 = 19526;
	private static long longSeed9 = -1757983097;
	private static int intSeed10 = 1333439271;
	private static long longSeed11 = 3173054;
	private static int intSeed12 = -106482985;
	private static long longSeed13 = -1256792633;
	private static int intSeed14 = -93731927;
	private static long longSeed15 = 299178279;
	private static int intSeed16 = -72193853;
	private static long longSeed17 = 19526;
	private static int intSeed18 = -1814324598;
	private static long longSeed19 = -39796443;

	//static init block
	static
	{
		GameCanvas.stringTable = new String[0x14];
		// This is a fixed 0xc8d (3213) byte buffer, and the load never reads more than that.
		GameCanvas.data = new byte[0xc8d];
		GameCanvas.decodeIndex = 0;
		originX = Game.originX;
		originY = Game.originY;
		screenWidth = Game.screenWidth;
		screenHeight = Game.screenHeight;
		LEVEL_COUNT = screenWidth;

		Object unusedRef = null;
		byte[] buffer = new byte[0xc8d];

		// load the packed resource table; a missing resource is ignored
		try
		{
			// A missing resource gives a null stream, so the read below throws and the empty catch
			// skips the load. String.class serves only to reach getResourceAsStream, and the
			// leading slash makes the path absolute from the jar root.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			// A single read may fill only part of data; bytes it does not reach keep their zero
			// default.
			in.read(GameCanvas.data);
			in.close();
		}
		catch (Exception ese)
		{
		}
	}
}
