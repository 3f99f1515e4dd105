import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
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
	public static final int LETTERBOX_WIDTH;

	public TileMap map;
	public EventQueue eventQueue;
	public Sprite player, portrait, dragon, bossActor, continueSprite;

	public int stageNumber, farthestStage, shakeStep, panX, panY, frame;
	public int defianceWidth, defianceHeight;

	public ImageBank starImages, hudImages, backgroundImages, deadNumImages;
	public ImageBank dialogImages, defianceImages;

	public String[] dialogLines, defianceLines;
	public int[][][] actionScripts, actionFlags;
	private byte[] patrolSequence;
	private int[] waveItemTypes, decodeTable;

	public boolean paused;
	private boolean charging, controlsReversed, respawning, itemWave;
	private boolean letterboxed, raisingHealth, raisingEnergy, introDone, autoWalk;

	private Icons dialogBox, defianceBox;
	private short dialogLineIndex;
	private int dialogTextIndex, autoScrollX, startX, startY;
	private int checkpointX, checkpointY, deathX, deathY, inputX, panFlags;
	private int liftSpeed, attackTick, jumpBoost, panStartFlags;
	private int swapX, swapY, letterboxSize, healthRaiseTicks, energyRaiseTicks;
	private int waveCount, waveLeft;
	private int measurementPhase, frameMillis, colorMode, backColor;
	private int pixelOffset, pixelStride;
	private int inputY, healthQuarters, bulletEnergy, slideSpeed, laserPower, highScore, score;
	private byte direction, minionCount, driftX, patrolIndex;
	private byte maxHealth, maxEnergy, health, energy, heartPieces, crystalPieces, defianceFlags;
	private byte keyRepeat, menuIndex;
	private int continueCount = 0;
	private int starFrame;
	private long seedHigh;
	private static long clockBase;
	private static MIDlet midlet;

	private Image backBuffer;
	private byte resourceMode = 2;
	private final byte[] paletteBuffer = new byte[256];
	private int lineWidth, lineHeight, clipX, clipY, clipWidth, decodeIdx, decodeCount;
	private long rngState;
	private int rngCount;
	private byte[] decodeBuffer;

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
		LETTERBOX_WIDTH = screenWidth;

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

    public GameCanvas() {
        // Reads the static screenWidth, so that value must be set before a GameCanvas is built;
        // otherwise this starts at 0. With a width of 240 it starts at 120.
        autoScrollX = screenWidth >> 1;

        // Movement scripts by sprite type, then by action; unused types and actions stay null
        int[][][] scripts = new int[70][][];
        // Only types 3 to 7, 25, 36 to 47 and 60 to 64 are filled. Any other type from 0 to 69
        // gives null, and types of 70 or more are out of bounds.
        scripts[3] = new int[][]{
                {13, 0, 0}, {13, 5, 0}, {5, 0}, {13, 0, 0}, {13, 2, 0}, {13, 0, 23},
                {4, 0}, {21, 0, -8}, {13, 0, 0}, {21, 0, -8}, {13, 0, 0}, {5, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 5, 0}, {13, 0, 23},
                {5, 0}, {12, 0, 0}, {13, 0, 23}, {4, 0}, {5, 0}, {21, 0, -40}};
        // Rows differ in length: one, two or three values, as in {1}, {9, 25} and {13, 0, 0}. Code
        // reading a row must check its length before indexing into it.
        scripts[4] = new int[][]{
                {13, 0, 0}, {13, 4, 0}, {9, 25}, {1}, {21, 4, -10}, {21, 0, 0},
                null, null, {21, 0, -8}};
        scripts[5] = new int[][]{
                {13, 0, 0}, {13, 3, 0}, {9, 18}, {1}, {21, 4, -10}, {21, 0, 0},
                null, null, {21, 0, -8}};
        scripts[6] = new int[][]{
                {13, 0, 0}, {13, 4, 0}, {9, 23}, {1}, {21, 4, -10}, {21, 0, 0},
                {20, 0, -26}, {20, 0, -15}, {21, 0, -8}};
        scripts[7] = new int[][]{
                {13, 0, 0}, {13, 0, 0}, null, null, {21, 0, 0},
                null, null, null, {21, 0, 0}, {21, 0, 0}};
        scripts[25] = new int[][]{{20, 0, 0}, {20, 0, 0}, {20, 0, 0}, {20, 0, 0}};
        scripts[36] = new int[][]{
                {12, 0, 0}, {12, 4, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null};
        scripts[37] = new int[][]{
                {12, 0, 0}, {12, 2, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null, null};
        scripts[38] = new int[][]{
                {12, 0, 0}, {12, 2, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null, null};
        scripts[39] = new int[][]{
                {12, 0, 0}, {12, 3, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null, {12, 0, 0}};
        scripts[40] = new int[][]{
                {12, 0, 0}, {12, 3, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        scripts[41] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        scripts[42] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, {12, 0, 0}, null, null, null};
        scripts[43] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        scripts[44] = new int[][]{
                {12, 0, 9}, {12, 0, 9}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        scripts[45] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        scripts[46] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        scripts[47] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        scripts[60] = new int[][]{{12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        scripts[61] = new int[][]{{12, 0, 0}};
        scripts[62] = new int[][]{{12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        scripts[63] = new int[][]{{12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        scripts[64] = new int[][]{{12, 0, 0}};
        // The array itself is stored, not copied. The field is public, so changes made through it
        // from outside reach this instance.
        actionScripts = scripts;

        // Action flags laid out the same way as the scripts
        int[][][] flags = new int[70][][];
        // Each flag table must keep the same row count and the same null positions as the
        // script table for that type. For example, scripts[3] and flags[3] both hold 24 rows, and
        // scripts[40] and flags[40] are both null from row 8 on.
        flags[3] = new int[][]{
                {4}, {4}, {2}, {3, 0}, {4}, {2}, {2}, {2}, {3, 2}, {2}, {3, 0}, {3, 6},
                {3, 0}, {4}, {3, 15}, {4}, {4}, {2}, {2}, {3, 0}, {2}, {2}, {3, 21}, {2}};
        flags[4] = new int[][]{{4}, {4}, {2}, {2}, {2}, {3, 0}, null, null, {2}};
        flags[5] = new int[][]{{4}, {4}, {2}, {2}, {2}, {3, 0}, null, null, {2}};
        flags[6] = new int[][]{{4}, {4}, {2}, {2}, {2}, {4}, {4}, {4}, {2}};
        flags[7] = new int[][]{{3, 1}, {4}, null, null, {2}, null, null, null, {2}, {4}};
        flags[25] = new int[][]{{4}, {3, 0}, {3, 0}, {3, 0}};
        flags[36] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {3, 1}, {3, 1}, null, null};
        flags[37] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {3, 1}, null, null, null};
        flags[38] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {4}, null, null, null};
        flags[39] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {3, 1}, null, null, {3, 0}};
        flags[40] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        flags[41] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        flags[42] = new int[][]{
                {3, 1}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {4}, null, null, null};
        flags[43] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        flags[44] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {4}, {2}, {4}, null, null, null, null};
        flags[45] = new int[][]{
                {2}, {3, 2}, {2}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        flags[46] = new int[][]{
                {3, 1}, {4}, {4}, {4}, {4}, {2}, {2}, {3, 1}, {3, 1}, {3, 1}, {3, 1}, {3, 1}};
        flags[47] = new int[][]{
                {4}, {3, 0}, {4}, {4}, {4}, {2}, {2}, {2, 1}, {3, 0}, {3, 10}, {3, 0}, {3, 0}};
        flags[60] = new int[][]{{3, 1}, {3, 2}, {2}, {2}};
        flags[61] = new int[][]{{4}};
        flags[62] = new int[][]{{4}, {3, 2}, {3, 0}};
        flags[63] = new int[][]{{3, 1}, {3, 2}, {2}};
        flags[64] = new int[][]{{4}};
        actionFlags = flags;

        // Apart from attackTick, shakeStep, patrolSequence and waveItemTypes, these
        // assignments repeat the values Java already gives fields by default.
        paused = false;
        checkpointX = 0;
        checkpointY = 0;
        laserPower = 0;
        deathX = 0;
        deathY = 0;
        inputX = 0;
        inputY = 0;
        highScore = 0;
        controlsReversed = false;
        // Unlike the other counters, this one starts at 10 rather than 0.
        attackTick = 10;
        score = 0;
        swapX = 0;
        shakeStep = 2;
        // Four entries, with 1 at both the first and third positions. Code that steps through it
        // must stay within indexes 0 to 3.
        patrolSequence = new byte[]{1, 8, 1, 9};
        itemWave = false;
        // Six entries, so indexes run from 0 to 5.
        waveItemTypes = new int[]{8, 10, 11, 12, 17, 18};
        letterboxed = false;
        healthQuarters = 0;
        heartPieces = 0;
        crystalPieces = 0;
    }

    // Tells whether a map trigger lies within 15 pixels of the view; when spawn is set,
    // also creates the trigger's object and removes the trigger from the map.
    private boolean processTrigger(int i, boolean spawn) {
        if (map.triggers[i].x >= TileMap.cameraX - 15
                && map.triggers[i].x <= TileMap.cameraX + TileMap.screenWidth + 15
                && map.triggers[i].y >= TileMap.cameraY - 15
                && map.triggers[i].y <= TileMap.cameraY + TileMap.screenHeight + 15) {
            if (!spawn) {
                return true;
            }
            if (map.triggers[i].name.equals("cavalry_dragon")) {
                spawnMount(7, map.triggers[i].x, map.triggers[i].y, map.triggers[i].direction != 8 ? (byte)1 : (byte)0, (byte)3, map.triggers[i].param);
            } 
                if (map.triggers[i].name.equals("mapAdorning_iceCream")) {
                    spawnDecorationAt(53, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte)1 : (byte)0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_flower2")) {
                    spawnDecorationAt(54, map.triggers[i].x,
                            map.triggers[i].y, 0,
                            map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0,(byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_coco")) {
                    spawnDecorationAt(55, map.triggers[i].x, map.triggers[i].y, map.triggers[i].param,map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 1);
                } else if (map.triggers[i].name.equals("mapAdorning_flower1")) {
                    spawnDecorationAt(56, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_cloud2")) {
                    spawnDecoration(57, map.triggers[i].x, map.triggers[i].y, 1, 0, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_plane")) {
                    spawnDecoration(58, map.triggers[i].x, map.triggers[i].y, 7, 1, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_arrow")) {
                    spawnDecoration(59, map.triggers[i].x, map.triggers[i].y, 7, 1, map.triggers[i].param, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("force_creeping")) {
                    spawnForce(0, map.triggers[i].x, map.triggers[i].y, map.triggers[i].param, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("force_changeDirect")) {
                    spawnForce(1, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("force_remember")) {
                    spawnForce(2, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("cameraMove")) {
                    spawnCameraTrigger(map.triggers[i].x, map.triggers[i].y, map.triggers[i].param, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0);
                } else if (map.triggers[i].name.equals("dailog")) {
                    spawnDialogTrigger(map.triggers[i].x, map.triggers[i].y, map.triggers[i].param);
                } else if (map.triggers[i].name.equals("number")) {
                    spawnNumber(map.triggers[i].x, map.triggers[i].y, map.triggers[i].param, (byte) 0);
                } else if (map.triggers[i].name.equals("stage")) {
                    spawnStageEntrance(35, map.triggers[i].x, map.triggers[i].y, map.triggers[i].param);
                }
                
                 else if (map.triggers[i].name.equals("mapEat_apple")) {
                    spawnPickupAt(11, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_banana")) {
                    spawnPickupAt(10, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_capsule")) {
                    spawnPickupAt(14, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_crystal")) {
                    spawnPickupAt(15, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_energy")) {
                    spawnPickupAt(16, map.triggers[i].x, map.triggers[i].y, 0);
                } else if (map.triggers[i].name.equals("mapEat_grape")) {
                    spawnPickupAt(12, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_heat")) {
                    spawnPickupAt(13, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_lolly")) {
                    spawnPickupAt(8, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_meat")) {
                    spawnPickupAt(9, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_smaMilk")) {
                    spawnPickupAt(17, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_bigMilk")) {
                    spawnPickupAt(18, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } 
                
                
                
                else if (map.triggers[i].name.equals("enemy2")) {
                    spawnEnemyDefault(36, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy4")) {
                    spawnEnemyDefault(37, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy5")) {
                    spawnEnemyDefault(38, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy7")) {
                    spawnEnemyDefault(39, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy8")) {
                    spawnEnemy(40, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1, (byte) 2,
                              map.triggers[i].param);
                } else if (map.triggers[i].name.equals("enemy10")) {
                    spawnEnemy(41, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1, (byte) 2,
                              map.triggers[i].param);
                } else if (map.triggers[i].name.equals("enemy13")) {
                    spawnEnemyDefault(42, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy15")) {
                    spawnEnemyDefault(44, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("boss1")) {
                    spawnEnemy(46, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1, (byte) 0,
                            (byte) 1);
                } else if (map.triggers[i].name.equals("boss2")) {
                    spawnEnemy(47, map.triggers[i].x, map.triggers[i].y,map.triggers[i].direction == 8 ? 0 : 1, (byte) 0, 
                            (byte) 1);
                } else if (map.triggers[i].name.equals("organ_awl")) {
                    spawnTrap(60, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)4);
                } else if (map.triggers[i].name.equals("organ_fireball")) {
                    spawnTrap(61, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)4);
                } else if (map.triggers[i].name.equals("organ_flagstone")) {
                    spawnTrap(62, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)1);
                } else if (map.triggers[i].name.equals("organ_flower")) {
                    spawnTrap(63, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)4);
                } else if (map.triggers[i].name.equals("organ_sting")) {
                    spawnTrap(64, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction == 8 ? 0 : 1, (byte)0);
                } else if (map.triggers[i].name.equals("boss1_bullet_fire")) {
                    spawnWithSpeed(50, map.triggers[i].x, map.triggers[i].y,
                            0, 0, 0, 1);
                } 
                
                else if (map.triggers[i].name.equals("stools_jump_stool1")) {
                    spawnJumpStool(65, map.triggers[i].x, map.triggers[i].y, 0,
                            map.triggers[i].direction, (byte) 4, map.triggers[i].param);
                } else if (map.triggers[i].name.equals("stools_jump_taxiway")) {
                    spawnJumpStool(66, map.triggers[i].x, map.triggers[i].y, 0,
                            map.triggers[i].direction, (byte) 0, map.triggers[i].param);
                } else if (map.triggers[i].name.equals("stools_jump_falling")) {
                    spawnJumpStool(67, map.triggers[i].x, map.triggers[i].y, 0,
                            0, (byte) 4, map.triggers[i].param);
                } else if (map.triggers[i].name.equals("stools_jump_spring")) {
                    spawnJumpStool(68, map.triggers[i].x, map.triggers[i].y, 0,
                            0, (byte) 0, 0);
                } else if (map.triggers[i].name.equals("stools_jump_lotusleaf")) {
                    spawnJumpStool(69, map.triggers[i].x, map.triggers[i].y, 0,
                            0, (byte) 0, 0);
                }
                // Any trigger in range is dropped once spawn is set, including names that matched
                // none of the branches above, such as "player".
                map.triggers = shiftObjects(map.triggers, i, -1);
            return true;
        }
        return false;
    }

    // Returns a copy of the array with delta slots inserted (delta > 0) or removed (delta < 0) at index
    private static Background[] shiftObjects(Background[] objects, int index, int delta) {
        int length;
        Background[] array = new Background[(length = objects.length)
                + delta];
        System.arraycopy(objects, 0, array, 0, index);
        if (delta > 0) {
            System.arraycopy(objects, index, array, index + delta, length - index);
        } else {
            System.arraycopy(objects, index - delta, array, index, length + delta - index);
        }
        return array;
    }

    /**
     * Walks backwards because processTrigger replaces map.triggers with a copy missing entry i.
     * That shifts only the later entries, so the lower indices still to be visited stay valid.
     */
    private void processTriggers() {
        for (int i = map.triggers.length - 1; i >= 0; i--) {
            processTrigger(i, true);
        }
    }

    public final void handleState() {
        // Keys are released and the latch cleared before every state switch, so input from the old
        // state does not carry over.
        Game.releaseKeys();
        Game.keyLatch = false;
        switch (Game.state) {
        case 0:
            enterLevel();
            return;
        case 1:
            if (continueSprite != null) {
                eventQueue.removeSprite(9, continueSprite);
                continueSprite = null;
            }
            clearDialog();
            clearDefiance();
            return;
        case 2:
            Audio.stop();
            // Both banks are loaded together in this case, so a non-null deadNumImages is taken to
            // mean starImages is loaded as well.
            if (deadNumImages != null) {
                deadNumImages.clear();
                starImages.clear();
            }
            Gfx.openPack("/deadNum.pak");
            deadNumImages = new ImageBank();

            for (int i = 0; i < 13; i++) {
                deadNumImages.add(Gfx.getImage(i));
            }

            Gfx.closePack();
            Gfx.openPack("/star.pak");
            starImages = new ImageBank();
            for (int i = 0; i < 3; i++) {
                starImages.add(Gfx.getImage(i));
            }

            Gfx.closePack();

            continueCount = 9;

            spawnEffect(27, 1, TileMap.cameraX + 120,
                    TileMap.cameraY + 250, 0, (byte) 2, 0, 0);
            layoutButtons();
            return;
        case 3:
            enterLevel();
            return;
        case 4:
            return;
        case 5:
            dialogBox = new Icons(2, screenWidth, screenHeight, -1,
                    -65536, 0, 1);
            dialogBox.setText(Gfx.decodeText(Gfx.readEntry("/talk.pak", 26)));
            return;
        case 6:
            // Releases any previous dialog before a new one is built.
            clearDialog();

            Gfx.openPack("/talk.pak");
            dialogImages = new ImageBank();

            for (int i = 0; i <= 2; i++) {
                dialogImages.add(Gfx.getImage(i));
            }

            Gfx.closePack();
            // The button images must be loaded before sizing the box. Width is the screen minus
            // twice image 1's height minus 16. With a 240-pixel screen and a 10-pixel image 1 that
            // gives 204. Height is three image-0 heights minus the same 36.
            dialogBox = new Icons(1, screenWidth
                    - (dialogImages.getImageHeight(1) << 1) - 16,
                    dialogImages.getImageHeight(0) * 3
                            - (dialogImages.getImageHeight(1) << 1) - 16,
                    -1, -65536, 0, 0);

            dialogLines = Gfx.splitText(Gfx.readEntry("/talk.pak", dialogTextIndex),
                    '\n');
            dialogBox.lineSpacing = 8;
            return;
        case 7:
            clearDefiance();

            Gfx.openPack("/defiance.pak");
            defianceImages = new ImageBank();
            defianceImages.add(Gfx.getImage(0));

            defianceBox = new Icons(1, 74, 33, -16777216,
                    -65536, 0, 0);
            defianceLines = Gfx.splitText(Gfx.readEntry("/defiance.pak",
                    1), '\n');
            // Chooses one of the split labels at random, so the defiance text must contain at
            // least one line.
            defianceBox.setText(defianceLines[Gfx.randomRange(0, defianceLines.length - 1)]);
            Gfx.closePack();
            // A player of type 7 keeps its current animation.
            if (player != null && player.type != 7) {
                applyScript(player, 0, 0, 0);
                return;
            }
            return;
        case 8:
            return;
        case 9:
            return;
        case 10:
            // applyScript resets the animation to frame 0, so the frame three from the end has to
            // be set after it.
            applyScript(bossActor, 9, 0, 0);
            bossActor.setAnimation(9, bossActor.frames.length - 3);
            return;
        case 11:
            // The position is saved first because the player is removed from the queue before the
            // new object is spawned there.
            int playerX = player.x;
            int playerY = player.y;
            spawnEffect(21, 0, player.x, player.y, 0, (byte)4, 0, 0);
            // Type 3 players are held in queue 3, all others in queue 8.
            eventQueue.removeSprite(player.type == 3 ? 3 : 8, player);
            eventQueue.removeSprite(8, dragon);
            spawnMount(7, playerX, playerY, (byte)0, (byte)3, (byte)1);
            break;
        }
    }

    private final void clearDialog() {
        dialogLines = null;
        dialogLineIndex = 0;
        // dialogBox is released only when dialogImages is set, since the two are created together
        // when a dialog opens.
        if (dialogImages != null) {
            dialogImages.clear();
            dialogBox.release();
            dialogImages = null;
        }
    }

    private final void clearDefiance() {
        defianceWidth = 0;
        defianceHeight = 0;
        defianceFlags = 0;
        // The bar images are cleared but the bank is kept for reuse.
        if (defianceImages != null) {
            defianceImages.clear();
        }
    }

    private final void loadSceneResources(int scene) {
        try {
            // Clears every sprite slot first, so only the sprites listed for this scene stay
            // referenced.
            for (int i = Game.spriteImages.length - 1; i >= 0; i--) {
                Game.spriteImages[i] = null;
            }

            for (int i = 0; i < SpriteNames.spriteIndexTable[scene].length; i++) {
                Gfx.openPack(new StringBuffer("/sprite/").append(
                        SpriteNames.spriteNames[SpriteNames.spriteIndexTable[scene][i]]).append(".pak")
                        .toString());
                Game.spriteImages[SpriteNames.spriteIndexTable[scene][i]] = new Image[Gfx.packEntries.length];
                for (int j = 0; j < Gfx.packEntries.length; j++) {
                    Game.spriteImages[SpriteNames.spriteIndexTable[scene][i]][j] = Gfx
                            .getImage(j);
                }
                Gfx.closePack();
            }

            Gfx.openPack(new StringBuffer("/scene/").append(SceneNames.sceneFiles[scene])
                    .toString());
            map.tileImages = new Image[Gfx.packEntries.length];
            for (int i = 0; i < map.tileImages.length; i++) {
                map.tileImages[i] = Gfx.getImage(i);
            }
            Gfx.closePack();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Requests collection of the images released above before play starts.
        System.gc();

    }

    private final void enterLevel() {
        stageNumber = Game.loadRecord(1);
        farthestStage = Game.loadRecord(0);
        loadPlayerStats();
        resetState();
        Game.resetTimer();

        // resetState above has released hudImages, so this runs on every entry and loads the
        // background pack for the current stageNumber.
        if (hudImages == null) {
            Gfx.openPack("/gameImage.pak");
            hudImages = new ImageBank();

            for (int i = 0; i < 13; i++) {
                hudImages.add(Gfx.getImage(i));
            }

            Gfx.closePack();
            if (backgroundImages != null) {
                backgroundImages.clear();
            }
            if (stageNumber < 6) {
                Gfx.openPack("/mapBack0.pak");
            } else {
                Gfx.openPack("/mapBack1.pak");
            }

            backgroundImages = new ImageBank();
            backgroundImages.add(Gfx.getImage(0));
            Gfx.closePack();
        }

        // The map must exist before loadSceneResources, which fills map.tileImages.
        map = new TileMap(stageNumber);
        loadSceneResources(stageNumber);
        // Half and quarter of the screen, e.g. 120, 160, 60, 80 for a 240x320 screen.
        map.setClamping(screenWidth >> 1, screenHeight >> 1, screenWidth >> 2,
                screenHeight >> 2);
        eventQueue = new EventQueue();
        for (int i = map.triggers.length - 1; i >= 0; i--) {
            if (map.triggers[i].name.equals("player")) {
                spawnPlayer(3, map.triggers[i].x,
                        map.triggers[i].y,
                        map.triggers[i].direction == 8 ? (byte) 0 : (byte) 1,
                        (byte) 3);

                startX = map.triggers[i].x;
                startY = map.triggers[i].y;

                // Stage 0 starts with both flags set; no other stage sets them here.
                if (stageNumber == 0) {
                    autoWalk = true;
                    letterboxed = true;
                }

                spawnTimedObject(31, 1, originX + screenWidth
                        - 62, originY + screenHeight,
                        0, 0, 0, (byte) 3);

                spawnEffect(25, 0, TileMap.cameraX + 7,
                        TileMap.cameraY + 25, 0, (byte) 4, 0, 0);
            }
        }

        if (stageNumber == 1) {
            spawnEffect(25, 0, TileMap.cameraX + 7,
                    TileMap.cameraY + 25, 0, (byte) 4, 0, 0);
        }
        // Must come after the player trigger has been spawned, because the scrollTo below reads
        // player and would fail if no "player" trigger set it. Triggers are tested against the
        // camera as it stands before this scroll.
        processTriggers();
        // Leads the view by an eighth of the screen in the facing direction, e.g. 30 pixels on a
        // 240-pixel-wide screen.
        map.scrollTo(player.facing == 1 ? player.x - screenWidth / 8
                : player.x + screenWidth / 8, player.y, 100, 100);
        Gfx.progress = 100;
        Game.setPhase(1);

        int track;

        // Stages 5 and 9 use track 0, stages below 5 track 2, and stages 6 to 8 track 3. Any other
        // stage returns here without stopping or changing the current audio.
        if (stageNumber == 5 || stageNumber == 9) {
            track = 0;
        } else if (stageNumber < 5) {
            track = 2;
        } else if (stageNumber > 5 && stageNumber < 9) {
            track = 3;
        } else {
          return;
        }
        playMusic(track);
    }

    private static void playMusic(int track) {
        // Stops the current track before the new one starts.
        Audio.stop();
        Audio.play(track);
    }

    private final void updateCamera() {
        if (player != null) {
            // On stage 1 the camera ignores the player and moves 2 pixels right on every call. The
            // prefix += stores and returns the new value.
            map.scrollTo(stageNumber == 1 ? autoScrollX += 2
                    : (player.facing == 1 ? player.x - screenWidth / 8 : player.x + screenWidth / 8), player.y, 25, 25);
            processTriggers();
        }
    }

    // Starts an animation and applies its script: the first entry holds flags that say which
    // of the following entries set the horizontal and vertical speed.
    private final boolean applyScript(Sprite sprite, int action, int dirX, int dirY) {
        sprite.tick = 0;
        sprite.setAnimation(action, 0);
        int flags;
        int index = 1;
        if (Gfx.hasFlag(flags = actionScripts[sprite.type][action][0], 1)) {
            turnAtWall(sprite, dirX);
        }
        if (Gfx.hasFlag(flags, 2)) {
            sprite.vx = (sprite.facing == 0 ? 1 : -1)
                    * actionScripts[sprite.type][action][index++];
        } else if (Gfx.hasFlag(flags, 4)) {
            sprite.vx = dirX * actionScripts[sprite.type][action][index++];
        }
        if (Gfx.hasFlag(flags, 8)) {
            sprite.vy = dirY * actionScripts[sprite.type][action][index++]
                    + jumpBoost;
        }
        // This overrides any vy set under flag 8, reading the entry after it without advancing
        // index.
        if (Gfx.hasFlag(flags, 16)) {
            sprite.vy = actionScripts[sprite.type][action][index];
        }
        return true;
    }

    @Override // Updatable
    public final void update() {
        // The frame advances even while a prompt is open or the game is suspended.
        this.frame++;
        // an open prompt takes all input until it is answered
        if (Game.prompt != null) {
            // Results -2 and 0 both close the prompt, but only 0 clears it. Every result ends the
            // frame here.
            switch (Game.pollPrompt()) {
                case -2:
                    Game.closePrompt();
                    return;
                case 0:
                    Game.closePrompt();
                    Game.prompt = null;
                    break;
                case 1:
                    Game.showMenu(2);
                    return;
                default:
                    break;
            }
            return;
        }
        if (Game.suspended) {
            if (!this.paused) {
                this.paused = true;
            }
            if (Game.isPressed(-1) || Game.isButtonPressed(Buttons.resume)) {
                Game.suspended = false;
                this.paused = false;
                // Resume reloads by stage range: 5 and 9 load 0, below 5 loads 2, and 6 to 8 loads
                // 3. Above 9 nothing is loaded. The confirm path in state 2 uses the same mapping.
                if (this.stageNumber == 5 || this.stageNumber == 9) {
                    playMusic(0);
                    return;
                } else if (this.stageNumber < 5) {
                    playMusic(2);
                    return;
                } else if (this.stageNumber > 5 && this.stageNumber < 9) {
                    playMusic(3);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        int nextState;
        switch (Game.state) {
            case 1:
                if (Game.isPressed(65536) || Game.isButtonPressed(Buttons.menu)) {
                    Game.showMenu(2);
                    return;
                }
                if (Game.isPressed(131072) || Game.isButtonPressed(Buttons.option)) {
                    Game.showOverlay(true);
                    Game.releaseButton(Buttons.option);
                    Game.releaseButton(Buttons.menu);
                }
                updateCamera();
                refreshAll();
                if (this.player != null && this.player.type != 3) {
                    EventQueue.groups[3] = new Sprite[0];
                    return;
                }
                return;
            case 2:
                updateLayer9();
                // The first even tick only sets introDone. The blink and the countdown start after
                // it.
                if (!this.introDone && Gfx.tick % 2 == 0) {
                    this.introDone = true;
                } else {
                    if (Gfx.tick % 2 == 0) {
                        this.starFrame = this.starFrame + 1 > 2 ? 0 : this.starFrame + 1;
                    }
                    // countdown until the screen gives up and leaves
                    if (Gfx.tick % 20 == 0) {
                        // This is a post-decrement. With continueCount at N of 0 or more, the menu
                        // first opens on the (N+2)th 20-tick step. For example, N = 0 goes to -1
                        // unseen, then -1 < 0 opens it. The count keeps falling, so the menu
                        // reopens every further 20 ticks while in this state.
                        if (this.continueCount-- < 0) {
                            Game.showMenu(2);
                        }
                    }
                }
                if (Game.isPressed(327712) || Game.isButtonPressed(Buttons.confirm)) {
                    // Stats are reset before the stage branch and the reload, so both paths start
                    // from the defaults.
                    resetPlayerStats();
                    if (this.stageNumber == 1) {
                        spawnRiddenMount(7, TileMap.cameraX + (screenWidth >> 1), TileMap.cameraY + (screenHeight >> 1), (byte) 0, (byte) 3);
                        // timers[1] is the blink countdown read in updateMountedPlayer. Since it is
                        // decremented before the test, 33 gives 32 blinking frames.
                        this.player.timers[1] = 33;
                        nextState = 1;
                    } else {
                        this.letterboxed = true;
                        this.respawning = true;
                        if (this.continueSprite != null) {
                            this.eventQueue.removeSprite(9, this.continueSprite);
                            this.continueSprite = null;
                        }
                        nextState = 8;
                    }
                    Game.setState(nextState);
                    this.minionCount = 0;
                    if (this.stageNumber == 5 || this.stageNumber == 9) {
                        playMusic(0);
                        return;
                    } else if (this.stageNumber < 5) {
                        playMusic(2);
                        return;
                    } else if (this.stageNumber > 5 && this.stageNumber < 9) {
                        playMusic(3);
                        return;
                    } else {
                        return;
                    }
                } else if (Game.isPressed(131072) || Game.isButtonPressed(Buttons.cancel)) {
                    Game.showMenu(2);
                    if (this.continueSprite != null) {
                        this.eventQueue.removeSprite(9, this.continueSprite);
                        this.continueSprite = null;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 4:
            case 5:
                // dialogBox is used without a null test here, so it must be set before entering
                // state 4 or 5.
                if (this.dialogBox.isDone() || Game.isPressed(-1)) {
                    Game.showMenu(2);
                    return;
                } else {
                    return;
                }
            case 6:
                updateTracking();
                refreshAll();
                if (this.dialogBox != null && this.dialogBox.isDone()) {
                    // One line is shown per finished box. dialogLineIndex moves past the end once
                    // all lines are shown. dialogTextIndex then picks the exit: 16 advances the
                    // stage and 19 switches to screen 5. Any other value returns to play, and 3
                    // also clears autoWalk and letterboxed first.
                    if (this.dialogLineIndex >= this.dialogLines.length) {
                        if (this.dialogTextIndex == 16) {
                            nextStage();
                            return;
                        } else if (this.dialogTextIndex == 19) {
                            nextState = 5;
                            break;
                        } else {
                            if (this.dialogTextIndex == 3) {
                                this.autoWalk = false;
                                this.letterboxed = false;
                            }
                            Game.setState(1);
                            return;
                        }
                    } else {
                        this.dialogBox.setText(this.dialogLines[this.dialogLineIndex]);
                        this.dialogLineIndex++;
                        return;
                    }
                } else {
                    return;
                }
            case 7:
                updateTracking();
                updateCamera();
                refreshAll();
                // Both defianceFlags bits 2 and 4 must be set before a key press returns to play.
                if ((this.defianceFlags & 2) != 0 && (this.defianceFlags & 4) != 0 && Game.isPressed(-1)) {
                    Game.setState(1);
                    return;
                }
                return;
            case 8:
                updateTracking();
                refreshAll();
                return;
            case 9:
                refreshAll();
                return;
            case 10:
                updateTracking();
                refreshAll();
                // On the second-to-last frame of boss action 9, the player is replaced by a type 7
                // actor at the same spot. The position is read before the removal.
                if (this.bossActor.action == 9 && this.bossActor.frameIndex == this.bossActor.frames.length - 2) {
                    spawnEffect(21, 0, this.player.x, this.player.y, 0, (byte) 4, 0, 0);
                    int playerX = this.player.x;
                    int playerY = this.player.y;
                    // A type 3 player lives in layer 3, any other in layer 8.
                    this.eventQueue.removeSprite(this.player.type == 3 ? 3 : 8, this.player);
                    spawnMount(7, playerX, playerY, (byte) 0, (byte) 4, (byte) 1);
                    this.letterboxed = true;
                }
                if (this.player.type == 7) {
                    this.player.vy = -12;
                    this.player.move();
                }
                // Once a type 7 player has risen 20 px above the camera top, stage 1 and the stats
                // are saved, and the frame switches to screen 3.
                if (this.player.y < TileMap.cameraY - 20) {
                    this.stageNumber = 1;
                    Game.saveRecord(1, this.stageNumber);
                    savePlayerStats();
                    Game.commitRecords(1);
                    nextState = 3;
                    break;
                } else {
                    return;
                }
            case 11:
                updateTracking();
                refreshAll();
                if (this.player.type == 7) {
                    this.player.vy = -12;
                    this.player.move();
                }
                // This is the same rise as in state 10. Here the sprite leaves layer 8 and the
                // exit goes to screen 5 without saving.
                if (this.player.y < TileMap.cameraY - 20) {
                    this.eventQueue.removeSprite(8, this.player);
                    nextState = 5;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        Game.setState(nextState);
    }

    /**
     * The map's shake and flash step before the sprites. The layers run in this fixed order, so
     * each layer sees what earlier ones moved this frame. Timers tick last.
     */
    private final void refreshAll() {
        this.map.updateShake();
        this.map.updateFlash();
        updateLayer1();
        updateLayer0();
        updateLayer5();
        updateLayer3();
        updateLayer6();
        updateLayer8();
        updateLayer2();
        updateLayer4();
        updateLayer9();
        updateLayer7();
        updateLayer10();
        updateLayer11();
        updateRaises();
    }

    /**
     * Record 0 gets farthestStage and record 1 the incremented stage. commitRecords is called only
     * after every value, stats included, has been saved.
     */
    private final void nextStage() {
        Game.saveRecord(0, this.farthestStage);
        this.stageNumber++;
        Game.saveRecord(1, this.stageNumber);
        Game.setState(3);
        savePlayerStats();
        Game.commitRecords(1);
    }

    /**
     * Row actionFlags[type][action] holds flags in [0] and a script id in [1], so type and action
     * must index into it. Flag 1 runs the script on the last frame and takes precedence over flag
     * 16, which runs it on the first frame. Flags 2 and 4 independently call update and advanceFrame.
     */
    private final void applyActionFlags(Sprite sprite, int dx, int dy) {
        int[] entry;
        int flags;
        if (Gfx.hasFlag((flags = (entry = this.actionFlags[sprite.type][sprite.action])[0]), 1)) {
            if (sprite.frameIndex == sprite.frames.length - 1) {
                applyScript(sprite, entry[1], dx, dy);
            }
        } else if (Gfx.hasFlag(flags, 16) && sprite.frameIndex == 0) {
            applyScript(sprite, entry[1], dx, dy);
        }
        if (Gfx.hasFlag(flags, 2)) {
            sprite.update();
        }
        if (Gfx.hasFlag(flags, 4)) {
            sprite.advanceFrame();
        }
    }

    /**
     * Stores which dialog follows and enters dialog state 6. update reads dialogTextIndex when the
     * lines run out.
     */
    private final void openDialog(int textIndex) {
        this.dialogTextIndex = textIndex;
        Game.setState(6);
    }

    private final void spawnDecoration(int type, int x, int y, int speed, int vy, int anim, byte facing, byte layer) {
        Sprite sprite = Sprite.create(type, x, y, layer);
        // Exceptions from any step are swallowed. If one comes before EventQueue.add, the sprite
        // never joins layer 1.
        try {
            if (facing == 1) {
                sprite.turn(1);
            }
            // Type 58 takes the opposite sign: with facing 0 it gets -speed, while all other types
            // get +speed.
            if (type == 58) {
                sprite.vx = sprite.facing == 0 ? -speed : speed;
            } else {
                sprite.vx = sprite.facing == 0 ? speed : -speed;
            }
            sprite.vy = vy;
            sprite.setAnimation(anim, 0);
            // There are three slots because updateDecoration keeps a type 57 target in stats[1] and
            // stats[2].
            sprite.stats = new short[3];
            EventQueue.add(1, sprite);
        } catch (Exception e) {
        }
    }

    private final void spawnDecorationAt(int type, int x, int y, int anim, byte facing, byte layer) {
        spawnDecoration(type, x, y, 0, 0, anim, facing, layer);
    }

    private final void updateDecoration(Sprite sprite, int index) {
        updateVisibility(sprite, 60);
        switch (sprite.type) {
            case 53:
            case 54:
            case 55:
            case 56:
            case 59:
                // These types are visible only within 30 px beyond either screen edge. They
                // animate but never move.
                if (sprite.x >= TileMap.cameraX - 30 && sprite.x <= TileMap.cameraX + TileMap.screenWidth + 30) {
                    sprite.visible = true;
                    sprite.advanceFrame();
                    return;
                } else {
                    sprite.visible = false;
                    return;
                }
            case 57:
                if (sprite.x >= TileMap.cameraX - 30 && sprite.x <= TileMap.cameraX + TileMap.screenWidth + 30) {
                    sprite.visible = true;
                } else {
                    sprite.visible = false;
                }
                // pick a new random target now and then
                if (this.frame % 20 == 0) {
                    // Targets span the screen width and a 95 px band starting 50 px below originY.
                    sprite.stats[1] = (short) Gfx.randomRange(originX, originX + screenWidth);
                    sprite.stats[2] = (short) Gfx.randomRange(originY + 50, originY + 50 + 95);
                }
                // The sprite steps 1 px per axis toward its target on every third tick. Only this
                // path and type 58 reach sprite.move.
                if (sprite.type == 57 && Gfx.tick % 3 == 0) {
                    moveToward(sprite.stats[1], sprite.stats[2], sprite, 1, 1);
                    break;
                }
                return;
            case 58:
                // Type 58 is removed once past the edge it heads for: facing 0 at 30 px left of the
                // camera, facing 1 at the right screen edge. index must be its place in layer 1.
                if ((sprite.facing != 0 || sprite.x > TileMap.cameraX - 30) && (sprite.facing != 1 || sprite.x < TileMap.cameraX + TileMap.screenWidth)) {
                    break;
                } else {
                    EventQueue.removeAt(1, index);
                    return;
                }
            default:
                return;
        }
        sprite.move();
    }

    private static boolean moveToward(int targetX, int targetY, Sprite sprite, int maxDx, int maxDy) {
        // dx and dy are offset by maxDx and maxDy, so the stop window is lopsided. With maxDx 1, a
        // target 0 to 2 px left of x counts as reached (dx 1 down to -1), while a target 1 px
        // right gives dx 2 and vx 1. Inside the window vx and vy are not written and keep their
        // last value.
        int dx = targetX - sprite.x + maxDx;
        int dy = targetY - sprite.y + maxDy;
        if (Math.abs(dx) > maxDx) {
            sprite.vx = dx > 0 ? maxDx : -maxDx;
        }
        if (Math.abs(dy) > maxDy) {
            sprite.vy = dy > 0 ? maxDy : -maxDy;
        }
        if (Math.abs(dx) <= maxDx && Math.abs(dy) <= maxDy) {
            return true;
        }
        return false;
    }

    private final void spawnForce(int type, int x, int y, int anim, byte facing, byte layer) {
        Sprite sprite = Sprite.create(type, x, y, layer);
        // Flag 1 sets facing 1 and flips the image, while any other value faces 0. Bullets get one
        // timer slot and go to layer 0.
        if (facing == 1) {
            sprite.turn(1);
        } else {
            sprite.facing = 0;
        }
        sprite.setAnimation(anim, 0);
        sprite.timers = new byte[1];
        EventQueue.add(0, sprite);
    }

    private final void updateForce(Sprite sprite) {
        switch (sprite.type) {
            case 0:
                sprite.visible = false;
                // Type 0 is an invisible block. When a contact test against layer 3 or 8 hits, the
                // player is pushed out to one side.
                if ((applyContact(sprite, 1, 3, 1, false, (byte) 0, (short) 0) || applyContact(sprite, 1, 8, 1, false, (byte) 0, (short) 0)) && this.player != null) {
                    // A type 3 player in action 2 or 4 is not blocked, only released from pushing.
                    if (this.player.type == 3 && (this.player.action == 2 || this.player.action == 4)) {
                        this.player.setPushing(false, false);
                        return;
                    }
                    // The block's centre is x + boxX + half the boxWidth. The player's next x
                    // (x + vx) picks the edge to clamp to. timers[0] keeps the player's facing
                    // from the last contact, so pushing is set only when that facing repeats.
                    if (this.player.x + this.player.vx >= leftEdge(sprite, 1) && this.player.x <= sprite.x + sprite.boxX(1) + (sprite.boxWidth(1) >> 1)) {
                        if (this.player.facing == sprite.timers[0]) {
                            this.player.setPushing(true, false);
                        }
                        this.player.setPosition(leftEdge(sprite, 1), this.player.y);
                        sprite.timers[0] = this.player.facing;
                        return;
                    } else if (this.player.x + this.player.vx <= rightEdge(sprite, 1) && this.player.x > sprite.x + sprite.boxX(1) + (sprite.boxWidth(1) >> 1)) {
                        if (this.player.facing == sprite.timers[0]) {
                            this.player.setPushing(true, false);
                        }
                        this.player.setPosition(rightEdge(sprite, 1), this.player.y);
                        sprite.timers[0] = this.player.facing;
                        return;
                    } else {
                        this.player.setPushing(false, false);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                sprite.visible = false;
                return;
            case 2:
                // Within 30 px across and 20 px down or up, the sprite switches from action 0 to 1
                // once and puts the checkpoint 20 px above itself.
                if (this.player != null && Math.abs(this.player.x - sprite.x) <= 30 && Math.abs(this.player.y - sprite.y) <= 20) {
                    if (sprite.action == 0) {
                        sprite.setAnimation(1, 0);
                    }
                    this.checkpointX = sprite.x;
                    this.checkpointY = sprite.y - 20;
                }
                sprite.advanceFrame();
                return;
            default:
                return;
        }
    }

    private final void resetState() {
        this.autoWalk = false;
        this.autoScrollX = screenWidth >> 1;
        this.startX = 0;
        this.startY = 0;
        this.checkpointX = 0;
        this.checkpointY = 0;
        this.deathX = 0;
        this.deathY = 0;
        this.driftX = 0;
        // backgroundImages is cleared under the hudImages test, so it must be loaded whenever
        // hudImages is.
        if (this.hudImages != null) {
            this.hudImages.clear();
            this.hudImages = null;
            this.backgroundImages.clear();
            this.backgroundImages = null;
        }
    }

    private final void resetPlayerStats() {
        // Stats slots match spawnPlayer: [0] health, [1] energy, [2] maxHealth, [3]
        // maxEnergy.
        this.maxHealth = 5;
        this.maxEnergy = 5;
        this.health = 5;
        this.energy = 5;
        if (this.player != null) {
            this.player.stats[2] = this.maxHealth;
            this.player.stats[3] = this.maxEnergy;
            this.player.stats[0] = this.health;
            this.player.stats[1] = this.energy;
        }
        this.bulletEnergy = 0;
        this.charging = false;
    }

    private final void loadPlayerStats() {
        // Record slots are 2 health, 3 maxHealth, 4 energy, 5 maxEnergy and 6
        // bulletEnergy, the same slots savePlayerStats writes. Values are cut to a byte, so a
        // stored 200 loads as -56.
        this.maxHealth = (byte) Game.loadRecord(3);
        this.maxEnergy = (byte) Game.loadRecord(5);
        this.health = (byte) Game.loadRecord(2);
        this.energy = (byte) Game.loadRecord(4);
        this.bulletEnergy = (byte) Game.loadRecord(6);
    }

    private final void savePlayerStats() {
        Game.saveRecord(3, this.maxHealth);
        Game.saveRecord(5, this.maxEnergy);
        Game.saveRecord(2, this.health);
        Game.saveRecord(4, this.energy);
        Game.saveRecord(6, this.bulletEnergy);
    }

    private final void spawnPlayer(int type, int x, int y, byte direction, byte layer) {
        Sprite sprite = Sprite.create(type, x, y, layer);
        this.direction = direction;
        // Whatever type is passed, the sprite becomes type 3, the type that update and
        // updateForce check for.
        sprite.type = 3;
        sprite.timers = new byte[3];
        sprite.stats = new short[4];
        this.player = sprite;
        this.player.stats[0] = this.health;
        this.player.stats[1] = this.energy;
        this.player.stats[2] = this.maxHealth;
        this.player.stats[3] = this.maxEnergy;
        if (direction == 1) {
            sprite.turn(1);
        }
        // This matches the 10x40 box movePlayer sets for action 0. Action 2 uses 10x20.
        sprite.setSize(10, 40);
        if (this.autoWalk) {
            applyScript(sprite, 1, 0, 0);
        }
        if (this.player.target != null) {
            EventQueue.detach(this.player);
        }
        EventQueue.add(3, sprite);
    }

    private final void updatePlayer(Sprite sprite, int index) {
        // timers[1] makes the sprite blink, timers[0] blocks input, timers[2] swaps left and right
        if (--sprite.timers[1] > 0) {
            sprite.visible = this.frame % 2 == 0;
        } else {
            // Parking the byte at 0 stops it from counting down past -128, where it would wrap to
            // a positive value and restart the blink.
            sprite.timers[1] = 0;
            sprite.visible = true;
        }
        // While this lock runs, input, action flags and movement are all skipped.
        if (--sprite.timers[0] > 0) {
            return;
        }
        // Held at 0 for the same reason: the byte must not wrap and lock input again.
        sprite.timers[0] = 0;
        // Both axes reset each call, so outside state 1 the sprite moves with no input.
        this.inputX = 0;
        this.inputY = 0;
        if (Game.state == 1) {
            if (this.autoWalk) {
                this.inputX = 1;
            } else {
                if (!this.controlsReversed) {
                    this.inputX = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
                    this.inputY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                } else {
                    // controlsReversed reverses only the horizontal keys.
                    this.inputX = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
                    this.inputY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
                }
            }
            startAttack(sprite, this.inputX, this.inputY);
        }
        // controlsReversed is set after the input was read, so a reversal started by timers[2]
        // applies from the next call. timers[2] then counts down to -1 and stays there.
        if (sprite.timers[2]-- >= 0) {
            this.controlsReversed = true;
        } else {
            sprite.timers[2] = -1;
            this.controlsReversed = false;
        }
        applyActionFlags(sprite, this.inputX, this.inputY);
        movePlayer(sprite, index, this.inputX, this.inputY);
    }

    /**
     * Only the block for the current action runs, because bits is computed once on entry. An
     * action change made by applyScript takes effect on the next call. An action of 32 or more
     * wraps in the shift (1 << 32 is 1). Most blocks add driftX to vx.
     */
    private final void movePlayer(Sprite sprite, int index, int dx, int dy) {
        int bits;
        // each bit stands for the sprite's current action
        if (Gfx.hasFlag((bits = 1 << sprite.action), 1)) {
            sprite.setSize(10, 40);
            sprite.vx = this.driftX;
            if (dx != 0) {
                applyScript(sprite, 1, dx, dy);
            }
            if (dy == 1) {
                applyScript(sprite, 2, dx, dy);
            }
            if (dy == -1) {
                applyScript(sprite, 20, dx, dy);
            }
            if (dx != 0 && dy == -1) {
                applyScript(sprite, 5, dx, dy);
            }
            if (sprite.vy > 0) {
                applyScript(sprite, 21, dx, dy);
            }
            // On the second-to-last idle frame during play, a random roll may open the menu.
            if (sprite.frameIndex == sprite.frames.length - 2 && Game.state == 1 && Gfx.randomRange(0, 20) == 1) {
                openDefiance();
            }
        }
        if (Gfx.hasFlag(bits, 2)) {
            sprite.vx = (dx * 5) + this.driftX;
            if (dx == 0) {
                applyScript(sprite, 0, dx, dy);
            }
            if (dy == 1) {
                applyScript(sprite, 2, dx, dy);
            }
            if (dy == -1) {
                applyScript(sprite, 20, dx, dy);
            }
            if (dx != 0 && dy == -1) {
                applyScript(sprite, 5, dx, dy);
            }
            if (sprite.vy > 0) {
                applyScript(sprite, 21, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 4)) {
            sprite.vx = this.driftX;
            sprite.setSize(10, 20);
            // Leaving the crouch needs the up key and a failed contact test.
            if (!applyContact(sprite, 1, 0, 1, true, (byte) 0, (short) 0) && dy == -1) {
                applyScript(sprite, 0, dx, dy);
            }
            if (dx != 0) {
                applyScript(sprite, 4, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 16)) {
            sprite.vx = (dx * 2) + this.driftX;
            if (dx == 0 || turnAtWall(sprite, dx)) {
                applyScript(sprite, 2, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 8)) {
            sprite.vx = this.driftX;
        }
        if (Gfx.hasFlag(bits, 1048576)) {
            sprite.vx = (dx * 6) + this.driftX;
            if (sprite.vy >= 0) {
                applyScript(sprite, 21, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 32)) {
            sprite.vx = (sprite.facing == 0 ? 6 : -6) + this.driftX;
            if (sprite.vy >= 0) {
                applyScript(sprite, 6, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 2097152)) {
            sprite.vx = (dx * 6) + this.driftX;
            if (sprite.vy == 0 && sprite.action != 11) {
                applyScript(sprite, 0, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 64)) {
            sprite.vx = (sprite.facing == 0 ? 6 : -6) + this.driftX;
            if (sprite.vy == 0 && sprite.action != 11) {
                applyScript(sprite, 0, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 128)) {
            sprite.vx = (sprite.facing == 0 ? -2 : 2) + this.driftX;
            if (sprite.vy == 0) {
                applyScript(sprite, 0, 0, 0);
            }
        }
        // Action 9 removes the sprite on its last frame after dropping its load. The screen switch
        // happens only during play.
        if (Gfx.hasFlag(bits, 512) && sprite != null && sprite.frameIndex == sprite.frames.length - 1) {
            if (sprite.target != null) {
                EventQueue.detach(sprite);
            }
            this.eventQueue.removeSprite(3, sprite);
            if (Game.state == 1) {
                Game.setState(2);
            }
        }
        if (Gfx.hasFlag(bits, 1024)) {
            sprite.vx = this.driftX;
            if (sprite.frameIndex == 3) {
                // Frame 3 spawns an effect 35 px ahead and 8 px up. With bullet energy, a second
                // effect of variant bulletEnergy - 1 appears 55 px ahead. Contact is tested on
                // frames 0 to 2 only.
                spawnEffect(19, 0, this.player.x + (sprite.facing == 0 ? 35 : -35), this.player.y - 8, this.player.facing, (byte) 3, 0, 0);
                if (this.bulletEnergy != 0) {
                    spawnTimedObject(28, this.bulletEnergy - 1, sprite.x + (sprite.facing == 0 ? 55 : -55), sprite.y - 20, sprite.facing, 0, 0, (byte) 4);
                }
            }
            if (sprite.frameIndex <= 2) {
                applyContact(sprite, 2, 5, 1, false, (byte) 4, (short) 0);
            }
        }
        if (Gfx.hasFlag(bits, 4194304)) {
            sprite.vx = (dx * 6) + this.driftX;
            if (sprite.frameIndex == 2) {
                applyContact(sprite, 2, 5, 1, false, (byte) 2, (short) 0);
            }
        }
        if (Gfx.hasFlag(bits, 2048)) {
            // Action 11 moves sideways only while vy is not 0.
            sprite.vx = sprite.vy != 0 ? sprite.facing == 0 ? 6 : -6 : 0;
            if (sprite.frameIndex == 2) {
                applyContact(sprite, 2, 5, 1, false, (byte) 2, (short) 0);
            }
        }
        if (Gfx.hasFlag(bits, 8192)) {
            sprite.vx = 0;
            sprite.vy = 0;
        }
        if (Gfx.hasFlag(bits, 16384)) {
            // target must be set here. It rises 6 px per frame index, so frame 3 puts it 18 px
            // up. Type 44 has its timer held at 30.
            sprite.target.setPosition(sprite.x, sprite.y - (sprite.frameIndex * 6));
            if (sprite.target.type == 44) {
                sprite.target.timer = 30;
            }
        }
        if (Gfx.hasFlag(bits, 32768)) {
            sprite.vx = this.driftX;
            if (dx != 0) {
                applyScript(sprite, 16, dx, dy);
            }
            if (dy == -1) {
                applyScript(sprite, 17, dx, dy);
            }
            if (sprite.vy > 0) {
                applyScript(sprite, 18, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 65536)) {
            sprite.vx = (dx * 5) + this.driftX;
            if (dx == 0) {
                applyScript(sprite, 15, dx, dy);
            }
            if (dy == -1) {
                applyScript(sprite, 17, dx, dy);
            }
            if (sprite.vy > 0) {
                applyScript(sprite, 18, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 131072)) {
            sprite.vx = (dx * 6) + this.driftX;
            if (sprite.vy >= 0) {
                applyScript(sprite, 18, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 262144)) {
            sprite.vx = dx * 6;
            if (sprite.vy == 0) {
                applyScript(sprite, 15, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 524288)) {
            sprite.vx = this.driftX;
            if (sprite.target != null) {
                // The throw places the load 33 px up, starts its script 5, then releases it.
                sprite.target.setPosition(sprite.x, sprite.y - 33);
                applyScript(sprite.target, 5, dx, dy);
                EventQueue.detach(sprite);
            }
        }
        if (Gfx.hasFlag(bits, 8388608)) {
            sprite.move();
            // The sprite is removed once it is 30 px below the view.
            if (sprite != null && sprite.y > TileMap.cameraY + TileMap.screenHeight + 30) {
                if (sprite.target != null) {
                    EventQueue.detach(sprite);
                }
                this.eventQueue.removeSprite(3, sprite);
                if (Game.state == 1) {
                    Game.setState(2);
                }
            }
        }
        // fell below the bottom of the map
        if (sprite.y >= this.map.mapHeightPx + 100) {
            // index must be this sprite's place in layer 3.
            EventQueue.removeAt(3, index);
            if (sprite.target != null) {
                EventQueue.detach(sprite);
            }
            killPlayer(sprite, 3);
        }
        // moveSprite runs even for a sprite removed above in this call.
        moveSprite(sprite, dx, dy, true);
    }

   private final void startAttack(Sprite sprite, int dx, int dy) {
      // Actions 0, 1, 5, 6, 15 to 18, 20 and 21 map to a script id. Action 23 and every other
      // action take nothing. These are the same actions whose bits make up the 0x378063 mask in
      // moveSpriteSimple.
      if (sprite.action != 23 && Game.isPressed(262176)) {
         switch (sprite.action) {
            case 0:
            case 1:
               applyScript(sprite, 10, dx, dy);
               return;
            case 5:
            case 6:
               applyScript(sprite, 11, dx, dy);
               return;
            case 15:
            case 16:
            case 17:
            case 18:
               applyScript(sprite, 19, dx, dy);
               return;
            case 20:
            case 21:
               applyScript(sprite, 22, dx, dy);
               break;
            default:
               break;
         }
      }
   }

   private static boolean turnAtWall(Sprite sprite, int dx) {
      if (sprite.type != 7 && dx != 0 && (sprite.facing == 0 && dx < 0 || sprite.facing == 1 && dx > 0)) {
         sprite.turn(1);
         return true;
      } else {
         return false;
      }
   }

   private final boolean moveSprite(Sprite sprite, int dx, int dy, boolean turn) {
      return moveSpriteSimple(sprite, dx, turn, true);
   }

   private final boolean moveSpriteSimple(Sprite sprite, int dx, boolean turn, boolean collide) {
      // Bit n of the masks below stands for action n. For action 5, 1 << 5 is 0x20, and 0x378063
      // & 0x20 is nonzero, so a sprite in action 5 turns at walls. 0x800000 is action 23, and
      // 0xf8000 covers actions 15 to 19.
      int bits = 1 << sprite.action;
      sprite.vy += 3;
      if (turn && (bits & 0x378063) != 0) {
         turnAtWall(sprite, dx);
      }

      if (collide && (bits & 0x800000) == 0) {
         map.resolveMovement(sprite);
      }

      if (sprite.target != null && (bits & 0xf8000) != 0) {
         // The attachment rides 33 px above this sprite, has no vertical speed, and is turned to
         // face the same way.
         sprite.target.setPosition(sprite.x, sprite.y - 33);
         sprite.target.vy = 0;
         if (sprite.facing != sprite.target.facing) {
            sprite.target.turn(1);
         }
      }

      if (Game.state == 1) {
         // In state 1, sprites are kept 12 px inside the left and right edges of the camera.
         if (sprite.x + sprite.vx <= map.cameraX + 12) {
            sprite.setPosition(map.cameraX + 12, sprite.y);
         }

         if (sprite.x + sprite.vx >= map.cameraX + map.screenWidth - 12) {
            sprite.setPosition(map.cameraX + map.screenWidth - 12, sprite.y);
         }
      }

      return true;
   }

   private final void killPlayer(Sprite sprite, int group) {
      // stats[0] is the health. When it reaches zero it is clamped to 0, and only state 1
      // goes to screen 2. Any other life loss records where the player died.
      --sprite.stats[0];
      if (sprite.stats[0] <= 0) {
         sprite.stats[0] = 0;
         if (Game.state == 1) {
            Game.setState(2);
            return;
         }
      } else {
         deathX = player.x;
         deathY = player.y;
         eventQueue.removeSprite(group, sprite);
         Game.playSound(8);
         letterboxed = true;
         respawning = true;
         // In state 8 updateTracking pans back and respawns the player.
         Game.setState(8);
      }
   }

   private final void respawn(int x, int y) {
      spawnEffect(21, 0, x, y, 0, (byte)4, 0, 0);
      spawnPlayer(3, x, y, (byte)0, (byte)3);
      applyScript(player, 12, 0, 0);
      // The player blinks for 65 frames after respawning (see updatePlayer).
      player.timers[1] = 66;
      letterboxed = false;
      Game.playSound(1);
      respawning = false;
      // Play resumes in state 1.
      Game.setState(1);
   }

   private final void spawnMount(int type, int x, int y, byte directionArg, byte layer, byte variant) {
      this.direction = directionArg;
      Sprite newSprite = Sprite.create(type, x, y, layer);
      newSprite.timers = new byte[3];
      newSprite.stats = new short[4];
      // The new sprite's params are copied from these four fields, so set them before calling.
      newSprite.stats[0] = health;
      newSprite.stats[1] = energy;
      newSprite.stats[2] = maxHealth;
      newSprite.stats[3] = maxEnergy;
      // Type 7 ignores a left-facing request in stage 1. Every other type turns whenever
      // directionArg is 1.
      if (newSprite.type != 7 ? directionArg == 1 : stageNumber != 1 && directionArg == 1) {
         newSprite.turn(1);
      }

      if (newSprite.type == 7) {
         newSprite.variant = variant;
         // Type 7 with variant 0 becomes the dragon, and any other variant becomes the player.
         // Other types always replace the player.
         if (newSprite.variant == 0) {
            newSprite.setAnimation(9, 0);
            dragon = newSprite;
         } else {
            newSprite.setAnimation(1, 0);
            player = newSprite;
         }
      } else {
         player = newSprite;
      }

      newSprite.setSize(10, 40);
      EventQueue.add(8, newSprite);
   }

   private final void spawnRiddenMount(int type, int x, int y, byte facing, byte layer) {
      spawnMount(type, x, y, facing, layer, (byte)1);
   }

   private final void updateMountedPlayer(Sprite player, int playerIndex) {
      // While timers[1] is above 0, the sprite is drawn only on even frames. At 0 it is always
      // visible.
      player.timers[1]--;
      if (player.timers[1] <= 0) {
         player.timers[1] = 0;
         player.visible = true;
      } else {
         player.visible = frame % 2 == 0;
      }

      // timers[0] is a delay, and input and logic run only once it has counted down to 0.
      player.timers[0]--;
      if (player.timers[0] <= 0) {
         player.timers[0] = 0;
         int moveX = 0;
         int moveY = 0;
         if (Game.state == 1) {
            if (!controlsReversed) {
               // Each axis ends up in -1..1, and holding both opposite keys cancels to 0. When
               // controlsReversed is set, horizontal input is mirrored.
               moveX = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
               moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
            } else {
               moveX = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
               moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
            }

            if (player.variant != 0) {
               // controls stay reversed while this timer runs
               if (player.timers[2]-- > 0) {
                  controlsReversed = true;
               } else {
                  player.timers[2] = 0;
                  controlsReversed = false;
               }
            }

            applyHeldKeys(player, moveX, moveY);
         }

         applyActionFlags(player, moveX, moveY);
         moveMountedPlayer(player, playerIndex, moveX, moveY);
      }
   }

   private final void moveMountedPlayer(Sprite sprite, int index, int dx, int dy) {
      int bits = 1 << sprite.action;
      int typeBits = 1 << sprite.type;
      if (sprite.type != 7) {
         if (Gfx.hasFlag(bits, 1)) {
            // driftX is added as horizontal drift in every branch except the action 7 branch.
            sprite.vx = this.driftX;
            if (dx != 0) {
               this.applyScript(sprite, 1, dx, dy);
            }

            // Bit 64 of typeBits means type 6. For that type, action 5 never takes script 2 on up
            // input.
            if ((typeBits & 64) != 0) {
               if (sprite.action != 5 && dy == -1) {
                  this.applyScript(sprite, 2, dx, dy);
               }
            } else if (dy == -1) {
               this.applyScript(sprite, 2, dx, dy);
            }

            if (sprite.vy > 0) {
               this.applyScript(sprite, 3, dx, dy);
            }
         }

         if (Gfx.hasFlag(bits, 2)) {
            sprite.vx = dx * 4 + this.driftX;
            if (dx == 0) {
               this.applyScript(sprite, 0, dx, dy);
            }

            if ((typeBits & 64) != 0) {
               if (sprite.action != 5 && dy == -1) {
                  this.applyScript(sprite, 2, dx, dy);
               }
            } else if (dy == -1) {
               this.applyScript(sprite, 2, dx, dy);
            }

            if (sprite.vy > 0) {
               this.applyScript(sprite, 3, dx, dy);
            }
         }

         if (Gfx.hasFlag(bits, 4)) {
            sprite.vx = dx * 6 + this.driftX;
            if (sprite.vy >= 0) {
               this.applyScript(sprite, 3, dx, dy);
            }
         }

         if (Gfx.hasFlag(bits, 8)) {
            sprite.vx = dx * 6 + this.driftX;
            if (sprite.vy == 0) {
               this.applyScript(sprite, 0, dx, dy);
            }
         }

         if (Gfx.hasFlag(bits, 16)) {
            sprite.vx = (sprite.facing == 0 ? -4 : 4) + this.driftX;
            if (sprite.vy == 0) {
               this.applyScript(sprite, 0, dx, dy);
            }
         }

         if (Gfx.hasFlag(bits, 32)) {
            // Projectiles are fired only on animation frame 2. They start at that frame's offset
            // plus its size.
            if (sprite.frameIndex == 2) {
               if ((typeBits & 16) != 0) {
                  this.spawnTimedObject(29, 0, sprite.x + sprite.boxX(2) + sprite.boxWidth(2), sprite.y + sprite.boxY(2) + sprite.boxHeight(2), sprite.facing, 0, -12, (byte)3);
               }

               if ((typeBits & 32) != 0) {
                  this.spawnTimedObject(30, 0, sprite.x + sprite.boxX(2) + sprite.boxWidth(2), sprite.y + sprite.boxY(2) + sprite.boxHeight(2), sprite.facing, 0, 0, (byte)3);
                  sprite.vx = (sprite.facing == 0 ? -4 : 4) + this.driftX;
                  sprite.vy = -5;
               }
            }

            if ((typeBits & 64) != 0) {
               // The post-decrement lets the dash run 11 frames from 10 (10 down to 0). On -1 it
               // resets to 10 and returns to script 0.
               if (this.attackTick-- >= 0) {
                  sprite.vx = (sprite.facing == 0 ? 8 : -8) + this.driftX;
                  if (dy == -1) {
                     this.applyScript(sprite, 6, dx, dy);
                  }
               } else {
                  this.attackTick = 10;
                  this.applyScript(sprite, 0, dx, dy);
               }

               this.applyContact(sprite, 2, 5, 1, false, (byte)2, (short)0);
            }
         }

         if (Gfx.hasFlag(bits, 64)) {
            if ((typeBits & 64) != 0) {
               sprite.vx = (sprite.facing == 0 ? 8 : -8) + this.driftX;
               this.applyContact(sprite, 2, 5, 1, false, (byte)0, (short)0);
            }

            if (sprite.vy == 0) {
               this.attackTick = 10;
               this.applyScript(sprite, 0, dx, dy);
            }
         }

         if (Gfx.hasFlag(bits, 128)) {
            sprite.vx = sprite.facing == 0 ? -4 : 4;
            // Phase 1 means the sprite has already landed once. On the next grounded frame it
            // returns to script 0.
            if (sprite.phase == 1 && sprite.vy == 0) {
               this.attackTick = 10;
               sprite.phase = 0;
               this.applyScript(sprite, 0, dx, dy);
               return;
            }

            if (sprite.phase == 0 && sprite.vy == 0) {
               sprite.phase = 1;
            }
         }

         if (Gfx.hasFlag(bits, 256) && sprite != null && sprite.frameIndex == sprite.frames.length - 1) {
            if (sprite.target != null) {
               EventQueue.detach(sprite);
            }

            EventQueue.removeAt(8, index);
            if (Game.state == 1) {
               Game.setState(2);
            }
         }

         // Falling 100 px below the map costs a life; 8 is the layer killPlayer removes it from.
         if (sprite.y >= this.map.mapHeightPx + 100) {
            this.killPlayer(sprite, 8);
         }

         this.moveSpriteGrounded(sprite, dx, dy, true);
         return;
      }

      if (Gfx.hasFlag(bits, 1)) {
         sprite.vx = 0;
         sprite.vy = 0;
      }

      if (Gfx.hasFlag(bits, 2)) {
         sprite.vx = dx * 6;
         sprite.vy = this.liftSpeed;
      }

      if (Gfx.hasFlag(bits, 256)) {
         sprite.vy = 12;
         if (sprite.y >= this.map.cameraY + this.map.screenHeight + 50) {
            EventQueue.removeAt(8, index);
            if (Game.state == 1) {
               Game.setState(2);
            }
         }
      }

      // The clamps and fall handling below apply only to a non-zero variant outside stages 0 and
      // 14.
      if (stageNumber != 0 && stageNumber != 14 && sprite.variant != 0) {
         if (Game.state == 1) {
            sprite.advanceFrame();
            sprite.move();
         }

         if (Game.state != 8) {
            if (sprite.x + sprite.vx <= this.map.cameraX + 12) {
               sprite.setPosition(this.map.cameraX + 12, sprite.y);
            }

            if (sprite.y + sprite.vy <= this.map.cameraY + 40) {
               sprite.setPosition(sprite.x, this.map.cameraY + 40);
               this.liftSpeed = 0;
            }

            // The right-edge clamp stops once the camera reaches the map's end. This is what lets
            // the sprite move far enough right for the stage 1 exit check below.
            if (this.map.cameraX + this.map.screenWidth < this.map.mapWidthPx && sprite.x + sprite.vx >= this.map.cameraX + this.map.screenWidth - 12) {
               sprite.setPosition(this.map.cameraX + this.map.screenWidth - 12, sprite.y);
            }
         }

         // Dropping 50 px below the view costs a life. With lives left, the sprite reappears at
         // the view centre and blinks for 32 frames.
         if (sprite.y + sprite.vy >= this.map.cameraY + this.map.screenHeight + 50) {
            --this.player.stats[0];
            if (this.player.stats[0] <= 0) {
               this.applyScript(sprite, 8, dx, dy);
            } else {
               sprite.setPosition(this.map.cameraX + (screenWidth >> 1), this.map.cameraY + (screenHeight >> 1));
               this.applyScript(sprite, 0, dx, dy);
               sprite.timers[1] = 33;
            }
         }

         if (stageNumber == 1 && sprite.x >= this.map.cameraX + this.map.screenWidth + 50) {
            ++stageNumber;
            // The new stage number is saved before the screen changes and the stats are stored.
            Game.saveRecord(1, stageNumber);
            Game.setState(3);
            this.savePlayerStats();
            Game.commitRecords(1);
         }
      }
   }

   private final void applyHeldKeys(Sprite sprite, int dx, int dy) {
      if (sprite.type != 7) {
         if (Game.isHeld(262176)) {
            switch (sprite.action) {
               case 0:
               case 1:
                  if (--this.player.stats[1] >= 0) {
                     this.applyScript(sprite, 5, dx, dy);
                     return;
                  }

                  this.player.stats[1] = 0;
                  break;
               default:
                  break;
            }

            return;
         }
      } else if (sprite.variant != 0) {
         // While held, the net change is -4 per frame. From 0 it goes -4, -8, -12, -16, and the
         // next frame clamps it to -15.
         if (Game.isHeld(266286)) {
            this.liftSpeed -= 2;
            if (this.liftSpeed <= -15) {
               this.liftSpeed = -15;
            } else {
               this.liftSpeed -= 2;
            }
         } else {
            // When released, the value rises by 1 per frame. The comparison uses the old value, so
            // it settles at 15.
            if (this.liftSpeed++ >= 15) {
               this.liftSpeed = 15;
            }
         }
      }
   }

   private final boolean moveSpriteGrounded(Sprite sprite, int dx, int dy, boolean turn) {
      return moveSpriteBounded(sprite, dx, dy, turn, true);
   }

   private final boolean moveSpriteBounded(Sprite sprite, int moveX, int moveY, boolean turn, boolean collide) {
      int bits = 1 << sprite.action;
      // Gravity is 1 per frame in stage 1 and 3 elsewhere.
      sprite.vy += stageNumber == 1 ? 1 : 3;
      if (turn && (bits & 0xf) != 0) {
         turnAtWall(sprite, moveX);
      }

      if (collide) {
         this.map.resolveMovement(sprite);
         // A type 6 sprite in action 5 whose horizontal speed was stopped by the map switches to
         // script 7, and attackTick is reset.
         if (sprite.type == 6 && sprite.action == 5 && sprite.vx == 0) {
            this.attackTick = 10;
            this.applyScript(sprite, 7, moveX, moveY);
         }
      }

      if (Game.state != 8) {
         if (sprite.x + sprite.vx <= this.map.cameraX + 12) {
            sprite.setPosition(this.map.cameraX + 12, sprite.y);
         }

         if (sprite.x + sprite.vx >= this.map.cameraX + this.map.screenWidth - 12) {
            sprite.setPosition(this.map.cameraX + this.map.screenWidth - 12, sprite.y);
         }
      }

      return true;
   }

   private final void spawnTimedObject(int type, int anim, int x, int y, int facing, int vx, int vy, byte layer) {
      // A failed spawn is only printed, so that object never appears and the caller carries on.
      try {
         Sprite sprite = Sprite.create(type, x, y, layer);
         if (facing == 1) {
            sprite.turn(1);
         }

         // Timed objects have only timers[0].
         sprite.timers = new byte[1];
         sprite.setAnimation(anim, 0);
         sprite.vx = vx;
         sprite.vy = vy;
         EventQueue.add(4, sprite);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private final void updateSpecialSprite(Sprite sprite, int index) {
      // Nothing below runs until timers[0] reaches 0.
      --sprite.timers[0];
      if (sprite.timers[0] > 0) {
         return;
      }

      sprite.timers[0] = 0;
      switch (sprite.type) {
         case 28:
            if (sprite.isFinished()) {
               EventQueue.removeAt(4, index);
               return;
            }

            this.applyContact(sprite, 2, 5, 1, false, (byte)0, (short)1);
            return;
         case 29:
            // The object is dropped once it leaves the view: 10 px past the right or bottom edge,
            // or past the left edge. It is also dropped when applyContact returns true.
            if (sprite.x <= this.map.cameraX + this.map.screenWidth + 10 && sprite.x >= this.map.cameraX && sprite.y <= this.map.cameraY + this.map.screenHeight + 10) {
               sprite.vx = sprite.facing == 0 ? 12 : -12;
               // Gravity here is 3 per frame, like in moveSpriteSimple.
               sprite.vy += 3;
               sprite.advanceFrame();
               sprite.move();
               if (this.applyContact(sprite, 2, 5, 1, true, (byte)0, (short)0)) {
                  EventQueue.removeAt(4, index);
                  return;
               }

               break;
            }

            EventQueue.removeAt(4, index);
            return;
         case 30:
            if (sprite.x <= this.map.cameraX + this.map.screenWidth + 20 && sprite.x >= this.map.cameraX - 20) {
               sprite.vx = sprite.facing == 0 ? 15 : -15;
               sprite.advanceFrame();
               sprite.move();
            } else {
               EventQueue.removeAt(4, index);
            }

            this.applyContact(sprite, 2, 5, 1, false, (byte)4, (short)0);
            break;
         case 31:
            sprite.reset();
            sprite.setPosition(this.map.cameraX + this.map.screenWidth - 62, this.map.cameraY + this.map.screenHeight);
            if (this.player.type == 3 && this.player.action == 12) {
               sprite.setAnimation(1, 0);
            }

            int defianceFlags = 1 << sprite.action;
            // Switching is possible only in state 1 and when the player is not blinking.
            if ((defianceFlags & 2) != 0 && Game.state == 1 && this.player != null && this.player.timers[1] <= 0) {
               if ((1 << this.player.action & 3) != 0) {
                  if (Game.isPressed(2048) && this.player.action != 13) {
                     this.applyScript(this.player, 13, 0, 0);
                     sprite.phase = 2;
                     this.direction = this.player.facing;
                  }

                  if (Game.isPressed(1) && this.player.action != 13) {
                     this.applyScript(this.player, 13, 0, 0);
                     sprite.phase = 3;
                     this.direction = this.player.facing;
                  }

                  if (Game.isPressed(1024) && this.player.action != 13) {
                     this.applyScript(this.player, 13, 0, 0);
                     sprite.phase = 4;
                     this.direction = this.player.facing;
                  }
               }

               // The spawn fires on the second-to-last frame of the action 13 animation. Phases 2,
               // 3 and 4 spawn types 4, 6 and 5.
               if (this.player.type == 3 && this.player.action == 13 && this.player.frameIndex == this.player.frames.length - 2) {
                  this.swapOutPlayer(false);
                  if (sprite.phase == 2) {
                     sprite.setAnimation(2, 0);
                     // swapX and swapY hold the player's x and y, stored by swapOutPlayer just
                     // above.
                     this.spawnRiddenMount(4, swapX, swapY, this.direction, (byte)3);
                  }

                  if (sprite.phase == 3) {
                     sprite.setAnimation(3, 0);
                     this.spawnRiddenMount(6, swapX, swapY, this.direction, (byte)3);
                  }

                  if (sprite.phase == 4) {
                     sprite.setAnimation(4, 0);
                     this.spawnRiddenMount(5, swapX, swapY, this.direction, (byte)3);
                  }

                  this.applyScript(this.player, 2, 0, -1);
               }
            }

            if ((defianceFlags & 28) != 0 && (this.player.action == 0 || this.player.action == 1) && Game.state == 1 && this.player != null && this.player.timers[1] <= 0) {
               if (Game.isPressed(640)) {
                  this.swapOutPlayer(true);
                  this.direction = this.player.facing;
                  sprite.setAnimation(1, 0);
                  this.spawnPlayer(3, swapX, swapY, this.direction, (byte)3);
                  this.applyScript(this.player, 20, 0, -1);
               }

               // Each phase check skips a switch to the phase already active.
               if (Game.isPressed(2048) && sprite.phase != 2) {
                  this.direction = this.player.facing;
                  this.swapOutPlayer(true);
                  sprite.phase = 2;
                  sprite.setAnimation(2, 0);
                  this.spawnRiddenMount(4, swapX, swapY, this.direction, (byte)3);
                  this.applyScript(this.player, 2, 0, -1);
               }

               if (Game.isPressed(1) && sprite.phase != 3) {
                  this.direction = this.player.facing;
                  this.swapOutPlayer(true);
                  sprite.phase = 3;
                  sprite.setAnimation(3, 0);
                  this.spawnRiddenMount(6, swapX, swapY, this.direction, (byte)3);
                  this.applyScript(this.player, 2, 0, -1);
               }

               if (Game.isPressed(1024) && sprite.phase != 4) {
                  this.direction = this.player.facing;
                  this.swapOutPlayer(true);
                  sprite.phase = 4;
                  sprite.setAnimation(4, 0);
                  this.spawnRiddenMount(5, swapX, swapY, this.direction, (byte)3);
                  this.applyScript(this.player, 2, 0, -1);
                  return;
               }
            }
            break;
         default:
            break;
      }
   }

   private final void swapOutPlayer(boolean mounted) {
      spawnEffect(21, 0, this.player.x, this.player.y, this.player.facing, (byte)4, 0, 0);
      // This stores the player's position in swapX and swapY. Later spawns read it back as
      // coordinates.
      swapX = this.player.x;
      swapY = this.player.y;
      eventQueue.removeSprite(mounted ? 8 : 3, this.player);
   }

   private final void spawnEnemy(int type, int x, int y, int facing, byte layer, byte param) {
      Sprite sprite = Sprite.create(type, x, y, layer);
      if (facing == 1) {
         sprite.turn(1);
      }

      // Enemies get five timers and timers[1] starts at 10. Only type 42 uses intParams[0], which
      // holds its starting y.
      sprite.timers = new byte[5];
      sprite.timers[1] = 10;
      sprite.timers[2] = 0;
      sprite.timers[3] = 0;
      sprite.stats = new short[4];
      sprite.intParams = new int[1];
      if (sprite.type == 39) {
         sprite.setAnimation(1, 0);
         sprite.stats[0] = 4;
      }

      if (sprite.type == 40 || sprite.type == 38) {
         sprite.setAnimation(1, 0);
         if (sprite.type == 40) {
            sprite.stats[3] = param;
         }
      }

      if (sprite.type == 42) {
         sprite.intParams[0] = y;
         sprite.setAnimation(Gfx.randomRange(0, 1) == 0 ? 1 : 0, 0);
      }

      if (sprite.type == 41) {
         sprite.setAnimation(1, 0);
         sprite.stats[2] = (short)Gfx.randomRange(0, 1);
         sprite.stats[3] = param;
      }

      if (sprite.type == 43) {
         sprite.timers[3] = 0;
         sprite.timers[2] = 1;
      }

      if (sprite.type == 44) {
         sprite.timers[3] = 1;
         sprite.timers[2] = 1;
         sprite.setAnimation(1, 0);
      }

      if (sprite.type == 45) {
         sprite.timers[3] = 0;
         sprite.timers[2] = 1;
         sprite.stats[0] = 0;
         // minionCount goes up once for each type 45 enemy spawned.
         ++this.minionCount;
      }

      if (sprite.type == 46) {
         sprite.stats[0] = 7;
         // Type 46 starts dialog 10 in stage 0, where it also becomes bossActor, and starts dialog
         // 14 in stage 5.
         if (stageNumber == 0) {
            this.bossActor = sprite;
            this.openDialog(10);
         }

         if (stageNumber == 5) {
            this.openDialog(14);
         }

         this.applyScript(this.player, 0, 0, 0);
      }

      if (sprite.type == 47) {
         sprite.stats[0] = 10;
         this.patrolIndex = 0;
         this.openDialog(18);
      }

      sprite.setSize(10, 40);
      EventQueue.add(5, sprite);
   }

   private final void spawnEnemyDefault(int type, int x, int y, int facing) {
      spawnEnemy(type, x, y, facing, (byte)2, (byte)1);
   }

   private final void updateEnemyNearView(Sprite sprite, int index) {
      // Types 46 and 47 update everywhere. Other types update only within 30 px beyond either side
      // of the view.
      if (sprite.type == 46 || sprite.type == 47 || sprite.x > this.map.cameraX - 30 && sprite.x < this.map.cameraX + this.map.screenWidth + 30) {
         updateVisibility(sprite, 120);
         if (sprite.type == 44 && sprite.timers[0] > 0) {
            this.applyScript(sprite, 6, 0, 0);
         }

         // Action flags and sprite logic wait for timers[0] to count down to 0.
         sprite.timers[0]--;
         if (sprite.timers[0] <= 0) {
            sprite.timers[0] = 0;
            this.applyActionFlags(sprite, 0, 0);
            this.updateSprite(sprite, index);
         }
      }

   }

    private void updateWalker(Sprite s) {
        if (Game.state == 1) {
            driftX = 0;
            hitPlayer(s, (byte)1);
            // This uses a post-decrement, so the branch fires only once the timer has passed below
            // zero. A timer reset to 10 waits 12 calls.
            if (s.timer-- < 0) {
                s.timer = Gfx.randomRange(0, 10);
                this.applyScript(s, patrolSequence[patrolIndex], 0, 0);
                if ((s.action == 1 || s.action == 8)
                        && s.facing == 1 && s.x < TileMap.cameraX + (TileMap.screenWidth >> 1)) {
                    s.turn(1);
                } else if (s.facing == 0 && s.x > TileMap.cameraX + (TileMap.screenWidth >> 1)) {
                    s.turn(1);
                }
                // step through the patrol script, wrapping at its end
                patrolIndex = (patrolIndex < patrolSequence.length - 1) ? (byte)(patrolIndex + 1) : (byte)0;
            }
        }
    }

    private void trySpawnWave()
    {
        if (Gfx.tick % 7 == 0) {

            // Pre-decrement: a wave of 4 spawns at waveLeft 3, 2, 1, 0, placing each spawn one
            // quarter screen further left than the last.
            if (--waveLeft >= 0) {

                if (itemWave) {
                   if (Gfx.randomRange(0, 1) == 0) {
                        this.spawnPickup(waveItemTypes[Gfx.randomRange(0, waveItemTypes.length - 1)],
                                        TileMap.cameraX + (screenWidth >> 2) * waveLeft + 25,
                                        TileMap.cameraY, 0, true);
                   } else {
                        this.spawnEnemyDefault(44, TileMap.cameraX + (screenWidth >> 2) * waveLeft + 25,
                                           TileMap.cameraY, 0);
                   }
                } else {
                   this.spawnAt(51,
                                TileMap.cameraX + (screenWidth >> 2) * (waveLeft + Gfx.randomRange(0, 2)),
                                TileMap.cameraY, 0, 0, 0);
                }
            }
        }
    }

    private void updateEnemyAttack(Sprite s) {
        switch(s.type) {
        case 36:
            hitPlayer(s, (byte)2);
            break;
        case 37:
            if (s.frameIndex == 3) {
                spawnAt(48,
                        s.x + ((s.facing == 0) ? 25 : (-25)),
                        s.y - 5,
                        s.facing,
                        0, 0);
            }
            break;
        case 46:
            if ((s.frameIndex == 6) || (s.frameIndex == (s.frames.length - 2))) {
                // On screen here means inside the camera span, both edges included.
                if (!(s.x < TileMap.cameraX || s.x > TileMap.cameraX + TileMap.screenWidth))
                    this.shakeScreen((byte)8, (byte)8);
                if (s.frameIndex == (s.frames.length - 2)) {
                    // The test reads waveCount before the increment, so the first and second
                    // completed routes set 2-spawn waves and the third sets a 4-spawn wave with
                    // itemWave and restarts the count: 2, 2, 4, 2, 2, 4.
                    if (waveCount++ >= 2) {
                        waveCount = 0;
                        waveLeft = 4;
                        itemWave = true;
                    } else {
                        waveLeft = 2;
                        itemWave = false;
                    }
                }
            }
            break;
        case 38:
            s.vx = (s.facing == 0) ? 5 : (-5);
            if (player != null && Math.abs(s.y - player.y) >= 20)
                applyScript(s, 1, 0,0);
            else {
                applyContact(s, 1, 0, 1, true, (byte)0, (short)0);
                hitPlayer(s, (byte)2);
            }
            break;
        case 47:
            if (s.frameIndex == 4) spawnAt(52,
                    s.x + s.boxX(2) + s.boxWidth(2), s.y,
                    s.facing, 12, 0);
           hitPlayer(s, (byte)1);
           break;

        case 39:
            hitPlayer(s, (byte)3);
            if (s.frameIndex == 2) {
                if (!(s.x < TileMap.cameraX || s.x > TileMap.cameraX + TileMap.screenWidth))
                    this.shakeScreen((byte)8, (byte)8);
            }
            break;
        case 42:
            s.vx = 0;
            s.vy = -1;
            s.move();
            hitPlayer(s, (byte)1);
            if (s.y <= s.intParams[0]) applyScript(s, 0, 0, 0);
            break;
        }
    }

    private final void updateSprite(Sprite s, int idx) {

        // This runs once per updated sprite, so on a frame that is a multiple of 7, each sprite
        // update consumes one spawn.
        this.trySpawnWave();
        // one bit per sprite state
        int bits = 1 << s.action;
        if (Gfx.hasFlag(bits, 0x00000001)) {
            s.vx = 0;
            s.vy = 0;
            if (s.type == 46) {
                updateShooter(s);
            } else if (s.type == 47) {
                updateWalker(s);
            } else if (s.type == 45) {
                hitPlayer(s, (byte)1);
            } else {
                updateEnemy(s, bits);
            }
        }
        if (Gfx.hasFlag(bits, 0x00000002)) {
            this.moveEnemy(s);
            if (s.type == 46) {
                updateShooter(s);
            } else if (s.type == 47) {
                hitPlayer(s, (byte)1);
                if (s.frameIndex >= 3 && s.frameIndex <= 14) s.vx = (s.facing == 0) ? 12 : -12;
                else {
                    s.vx = 0;
                    s.timer = 10;
                }
                if ((s.frameIndex == 13) && !(s.x < TileMap.cameraX || s.x > TileMap.cameraX + TileMap.screenWidth))
                    this.shakeScreen((byte)4, (byte)6);
            } else {
                updateEnemy(s, bits);
            }
        }

        if (Gfx.hasFlag(bits, 0x00000004)) {
            if (s.timers[4] >= 1) {
                s.timers[4]--;
                // The sign flips before the shift is used, so an amount k moves the sprite by -k,
                // +k, -k and so on. An even number of shake frames leaves it where it started.
                s.setPosition(s.x + (shakeStep *= -1), s.y);
            }
            if (s.frameIndex == 2) s.vx = 0;
            if (s.timers[2] == 0) {
                this.spawnChild(22, 0, s.x + s.boxX(2),
                    s.y + s.boxY(2),
                        s.facing, (byte)3, 0, 0, s);
                s.timers[2] = 1;
            }
        }
        if (Gfx.hasFlag(bits, 0x00000008) && s.timers[2] == 0) {
            this.spawnChild(23, 0, s.x, s.y, s.facing, (byte)3, 0, 0, s);
            s.timers[2] = 1;
        }
        if (Gfx.hasFlag(bits, 0x00000010)) {
            if (s.type == 44)
                if (s.timer-- < 0) {
                    s.timer = -1;
                    applyScript(s, 6, 0, 0);
                }
        }
        if (Gfx.hasFlag(bits, 0x00000020)) {
            if (s.frameIndex > 1) s.vx =
                (s.facing == 0) ? 15 : -15;
            if (s.type == 44) {
                if (s.timer-- < 0) {
                    s.timer = -1;
                    applyScript(s, 6, 0, 0);
                }
            } else {
                if (s.frameIndex == 1) s.vy = -11;
            }
            applyContact(s, 1, 5, 1, false, (byte)5, (short)0);
        }
        if (Gfx.hasFlag(bits, 0x00000040)) {
            if (s.type == 44) hitPlayer(s, (byte)0);
            if (s.type == 46 || s.type == 47) {
                s.vx = 0;
                s.vy = 0;
            }
            // The last route phase ends the sprite: 46 and 47 leave two effects 40 px apart and
            // queue their next state.
            if (s.frameIndex == (s.frames.length - 1)) {
                if (s.type == 46 || s.type == 47) {
                    this.spawnChild(24, 1, s.x, s.y, 0, (byte)4, 0, 0, null);
                    this.spawnChild(24, 2, s.x, s.y - 40, 0, (byte)4, 0, 0, null);
                }
                EventQueue.removeAt(5, idx);
                if (s.type == 46) openDialog(16);
                if (s.type == 47) openDialog(19);
                return;
            }
        }

        if (Gfx.hasFlag(bits, 0x00000080)) {
if (s.type == 46 || s.type == 47) s.vx = 0;
s.vy = (s.type == 46 || s.type == 47) ? 0 : -20;
            if (s.target != null) EventQueue.detach(s);
        }
        if (Gfx.hasFlag(bits, 0x00000100)) {
            updateEnemyAttack(s);
        }
        if (Gfx.hasFlag(bits, 0x0200)) {
            if (s.type == 46 && s.frameIndex == (s.frames.length - 2))
                this.spawnAt(49,
                s.x + s.boxX(2), s.y + s.boxY(2),
                s.facing, 5, 5);
            if (s.type == 47) {
                // At most 2 type 45 items exist at once. Below the cap any nonzero roll drops an
                // item instead of the shot, and at the cap phase 4 always shoots.
                if (minionCount < 2 && s.frameIndex == 4) {
                    if (Gfx.randomRange(0, 5) != 0) 
                    this.spawnEnemy(45, s.x + s.boxX(2) + s.boxWidth(2),
                        s.y,
                        s.facing, (byte)2, (byte)1);
                    else
                        this.spawnAt(52, s.x + s.boxX(2) + s.boxWidth(2),
                                     s.y,
                                     s.facing,
                                     12, 0);
                } else if (s.frameIndex == 4) {
                    this.spawnAt(52, s.x + s.boxX(2) + s.boxWidth(2), s.y, s.facing,
                        12, 0);
                }
                hitPlayer(s, (byte)1);
            }
        }
        if (Gfx.hasFlag(bits, 0x00000400)) {
            if (s.type == 47) {
                hitPlayer(s, (byte)1);
                // driftX is -4 when s faces 0 with the player to its right, 4 when it faces 1
                // with the player at or to its left, and 0 otherwise. updateWalker resets it to 0.
                if (player != null && s.frameIndex > 4 && s.frameIndex < (s.frames.length - 2))
                    driftX = (byte)
                        (((s.facing == 0) && s.x < player.x)
                        ? -4 : ((s.facing == 1
                        && s.x >= player.x) ? 4 : 0));
            }
        }
        if (Gfx.hasFlag(bits, 0x00000800)) {
            s.vx = 0;
            s.vy = 0;
        }
        // A sprite is removed once it falls 100 px below the map, or when it is in state 7 with
        // timers[3] == 1 and more than 50 px off either side of the screen. A removed type 45
        // gives back its slot under the minionCount < 2 cap.
        if (s.y >= map.mapHeightPx + 100
        || ((s.x >= TileMap.cameraX + TileMap.screenWidth + 50
            || s.x <= TileMap.cameraX - 50)
        && s.timers[3] == 1 && s.action == 7)) {
            if (s.target != null) EventQueue.detach(s);
            if (s.type == 45) minionCount--;
            EventQueue.removeAt(5, idx);
        }
        applyGravity(s);
    }

    private final void moveEnemy(Sprite s) {
        switch(s.type) {
        case 39:
            if (s.frameIndex == 0 || s.frameIndex == 1 || s.frameIndex == 5 || s.frameIndex == 6)
                s.vx = (s.facing == 0) ? 3 : -3;
            else s.vx = 0;
            break;
        case 40:
            hitPlayer(s, (byte)1);
            if (s.stats[3] == 0) break;
            s.vx = (s.facing == 0) ? 3 : -3;
            // The speed is -2 for 18 frames, 0 for 6 and +2 for 18, so each 42-frame cycle nets
            // zero and the sprite returns to its height.
            s.vy = 2 * phaseDirection(Gfx.tick);
            s.move();
            if ((s.x > TileMap.cameraX + TileMap.screenWidth && s.facing == 0)
            || (s.x < TileMap.cameraX && s.facing == 1))
                s.turn(1);
            break;
        case 41:
            hitPlayer(s, (byte)1);
            if (s.stats[3] == 0) break;
            wander(s, 1, 1, 1, 1);
            if (player != null && s.facing != player.facing)
                applyScript(s, 0, 0, 0);
            break;
        case 46:
            if (s.frameIndex == (s.frames.length - 2))
                s.vx = (s.facing == 0) ? 4 : -4;
            else s.vx = 0;
            s.move();
            turnIfPastHero(s);
            break;
        case 42:
            s.vx = 0;
            s.vy = 10;
            s.move();
            // The pre-increment fires on the sixth call from 0, after a 60 px drop.
            if (++s.timer >= 6) {
                s.timer = 0;
                applyScript(s, 8, 0, 0);
            }
            break;
        case 44:
            s.vx = 0;
            s.vy = 9;
            map.resolveMovement(s);
            if (s.frameIndex == (s.frames.length - 1))
                applyScript(s, 6, 0, 0);
            break;
        case 38:
            s.vx = (s.facing == 0) ? 2 : -2;
            break;
        case 37:
            s.vx = (s.facing == 0) ? 2 : -2;
            break;
        case 36:
            s.vx = (s.facing == 0) ? 4 : -4;
            break;
        }
    }

    /** Vertical bob over a 42-frame cycle: -1 for 18 frames, 0 for 6, +1 for 18. */
    private static int phaseDirection(int frame) {
        // A negative frame gives a negative remainder, which matches no range, so the result is 0.
        int cyclePos = frame % 42;
        int dir = 0;
        if (cyclePos >= 0 && cyclePos < 18) {
            dir = -1;
        }
        if (cyclePos >= 18 && cyclePos < 24) {
            dir = 0;
        }
        if (cyclePos >= 24 && cyclePos < 42) {
            dir = 1;
        }
        return dir;
    }

    private final void wander(Sprite s, int maxDx, int maxDy,
                              int altMaxDx, int altMaxDy) {
        // The post-increment makes the first call, with timer 0, reroll. After that it rerolls
        // every 30 calls, choosing which side of the player (20 px) to aim for and which limit
        // pair to use.
        if (s.timer++ % 30 == 0) {
            s.stats[1] = (Gfx.randomRange(0, 1) == 0) ? (short)0 : (short)1;
            s.stats[2] = (short)Gfx.randomRange(0, 1);
        }
        if (s.stats[2] == 0) {
            approachTarget(player, s,
                (s.stats[1] == 0) ? 20 : -20, 0,
                altMaxDx, altMaxDy);
        } else {
            approachTarget(player, s,
                (s.stats[1] == 0) ? 20 : -20, 0,
                maxDx, maxDy);
        }
        turnIfPastHero(s);
        s.move();
    }

    private final void updateEnemy(Sprite s, int bits) {
        // Between decisions the sprite only checks contact. Each decision rerolls the wait to
        // 10..15 calls.
        if (--s.timers[1] >= 0) {
            applyContact(s, 1, 0, 1, true, (byte)0, (short)0);
        } else {
            s.timers[1] = (byte)Gfx.randomRange(10, 15);
            byte roll = (byte)Gfx.randomRange(0, 1);
            switch (s.type) {
            case 36:
                if (player != null && Math.abs(player.x - s.x) <= 35 && Game.state == 1) {
                    applyScript(s, Gfx.randomRange(0, 2) <= 1 ? 8 : 0, 0, 0);
                }
                // 0x102 holds the bits for states 1 and 8, so script 1 is never started from those
                // states.
                if (roll == 0 && (bits & 0x102) == 0) {
                    applyScript(s, 1, 0, 0);
                }
                break;
            case 37:
                // A close vertical roll always skips the random script, even outside mode 1.
                if (roll == 0 && player != null && Math.abs(player.y - s.y) <= 20) {
                    if (Game.state == 1) {
                        applyScript(s, 8, 0, 0);
                    }
                    break;
                }
                applyScript(s, Gfx.randomRange(0, 1), 0, 0);
                break;
            case 39:
                if (roll == 0 && player != null && Math.abs(player.y - s.y) <= 50 && Game.state == 1) {
                    turnIfPastHero(s);
                    applyScript(s, 8, 0, 0);
                }
                break;
            default:
                break;
            }
        }
        if (s.type == 38 && player != null && Math.abs(player.x - s.x) <= 50 && Math.abs(s.y - player.y) < 20
                && Game.state == 1 && s.action != 8) {
            applyScript(s, 8, 0, 0);
        }
        if (s.type == 41) {
            // The s.facing terms cover both values, so the test comes down to the player facing
            // away from s: player facing 0 with s to the left, or facing 1 with s at or to the
            // right.
            if (player != null && (s.x < player.x && (s.facing == 0 && player.facing == 0 || s.facing == 1 && player.facing == 0)
                    || s.x >= player.x && (s.facing == 1 && player.facing == 1 || s.facing == 0 && player.facing == 1))
                    && s.action != 1) {
                applyScript(s, 1, 0, 0);
            }
            hitPlayer(s, (byte)1);
        }
        if (s.type == 42) {
            hitPlayer(s, (byte)1);
        }
    }

    private final void updateShooter(Sprite s) {
        // The attack choice is made only outside stage 0 and in mode 1. It repeats every 42 calls
        // (timer 40), and being outside 25 px vertically never restarts state 8.
        if (stageNumber != 0 && Game.state == 1) {
            if (Game.state == 1 && s.timer-- < 0) {
                turnIfPastHero(s);
                if (Math.abs(s.y - player.y) <= 25) {
                    if (Math.abs(s.x - player.x) <= 25) {
                        applyScript(s, Gfx.randomRange(0, 3) <= 2 ? 8 : 10, 0, 0);
                    } else {
                        applyScript(s, 9, 0, 0);
                    }
                } else if (s.action != 8) {
                    applyScript(s, Gfx.randomRange(0, 4) <= 3 ? 8 : 10, 0, 0);
                }
                s.timer = 40;
            }
            return;
        }
        // Without attacks, the sprite reverts to script 0 at its second-to-last phase.
        if (s.frameIndex == s.frames.length - 2) {
            applyScript(s, 0, 0, 0);
        }
    }

    private final void updateHazard(Sprite s, int idx) {

        switch(s.type) {
        case 48:
            s.move();
            hitPlayer(s, (byte)0);
            if (s.action == 0) {
                if (s.isFinished()) s.setAnimation(1, 0);
                break;
            } else {
                if (s.isFinished()) {
                    if (s != null) EventQueue.removeAt(6, idx);
                }
            }
            s.vx = (s.facing == 0) ? 2 : -2;
            s.vy = Gfx.randomRange(-1, 1);
            break;
        case 49:
            s.advanceFrame();
            s.vx = (s.facing == 0) ? 5 : -5;
            map.resolveMovement(s);
            hitPlayer(s, (byte)0);
            if (s.vy == 0
                || s.y > TileMap.cameraY + TileMap.screenHeight + 30) {
                EventQueue.removeAt(6, idx);
                // Landing, shown by vy == 0 after resolveMovement, or dropping 30 px below
                // the screen splits the shot into three type 50 fragments at x-25, x and x+25.
                for (int fx = 0; fx < 3; fx++)
                    this.spawnAt(50,
                    s.x - 25 + fx * 25,
                    s.y, s.facing, 0, 0);
            }
            break;
        case 50:
            // Only an untagged fragment expires, after its timer of 30 from spawnWithSpeed runs
            // out. A tagged one stays until contact.
            if (s.timers[0] == 0 && s.timer-- <= 0) {
                EventQueue.removeAt(6, idx);
                break;
            } else {
                s.advanceFrame();
                hitPlayer(s, (byte)0);
            }
            if (applyContact(s, 1, 4, 2, false, (byte)0, (short)0)) {
                EventQueue.removeAt(6, idx);
            }
            break;
        case 52:
            hitPlayer(s, (byte)0);
            s.vx = (s.facing == 0) ? 12 : -12;
            s.move();
            if (!(s.x > TileMap.cameraX - 50 && s.x < TileMap.cameraX + TileMap.screenWidth + 50))
                EventQueue.removeAt(6, idx);
            break;
        case 51:
            s.vy = 9;
            map.resolveMovement(s);
            if (s.vy == 0 && s.action != 1)
                s.setAnimation(1, 0);
            if (s.action == 1 && s.isFinished())
                EventQueue.removeAt(6, idx);
else if (s.y >= TileMap.cameraY + TileMap.screenHeight + 30)
if (s != null) EventQueue.removeAt(6, idx);
            hitPlayer(s, (byte)0);
            break;
        }
    }

    private final void spawnChild(int type, int anim, int x, int y, int facing,
                                  byte layer, int vx, int vy, Sprite owner) {
        // Any failure while creating the sprite is swallowed, so no child is added.
        try {
            Sprite sp = Sprite.create(type, x, y, layer);
            if (facing == 1) sp.turn(1);
            sp.setAnimation(anim, 0);
            sp.setPosition(x, y);
            sp.vx = vx;
            sp.vy = vy;
            // Only types 22 and 23 are linked to the owner. The owner passed for any other type is
            // ignored.
            if (type == 22 || type == 23) EventQueue.attach(sp, owner);
            if (type == 25) portrait = sp;
            if (type == 27) continueSprite = sp;
            EventQueue.add(9, sp);
        } catch (Exception e) {
        }
    }

    private final void spawnEffect(int type, int anim,
                                   int x, int y, int facing,
                                   byte layer, int vx, int vy) {
        spawnChild(type, anim, x, y, facing, layer, vx, vy, null);
    }

    private final void spawnWithSpeed(int type, int x, int y, int facing,
                                      int dx, int dy, int tag) {
        Sprite sp = Sprite.create(type, x, y, (byte)4);
        if (facing == 1) sp.turn(1);
        // These sprites get a one-element timers array, and timers[0] is the only index
        // updateHazard reads for them. A tag outside -128..127 wraps when cast to byte.
        sp.timers = new byte[1];
        // dx is a forward speed: its sign comes from the facing after the turn above.
        sp.vx = (sp.facing == 0) ? dx : -dx;
        sp.vy = dy;
        if (sp.type == 50) {
            sp.setAnimation(0, Gfx.randomRange(0, 2));
            sp.timer = 30;
            sp.timers[0] = (byte)tag;
        }
        EventQueue.add(6, sp);
    }

    private final void spawnAt(int type, int x, int y, int facing,
                               int dx, int dy) {
        spawnWithSpeed(type, x, y, facing, dx, dy, 0);
    }

    private final void updateEffect(Sprite s, int idx) {
        switch(s.type) {
        case 19:
        case 20:
        case 24:
            if (s.isFinished()) EventQueue.removeAt(9, idx);
            else s.move();
            break;
        case 21:
            if (s.isFinished()) EventQueue.removeAt(9, idx);
            break;
        case 22:
            if (s.target == null)
                EventQueue.removeAt(9, idx);
            else {
                if (s.target.type != 3
                    && s.target.type != 4
                    && s.target.type != 5
                    && s.target.type != 6) {
                    s.setPosition(s.target.x + s.target.boxX(2),
                                  s.target.y + s.target.boxY(2));
                } else {
                    s.setPosition(s.target.x, s.target.y - 40);
                    // A child on a type 3 to 6 target stays 40 px above it until the target's
                    // timers[2] reaches zero, then resets the target to script 0 and releases
                    // itself.
                    if (s.target.timers[2] <= 0) {
                        if (s.target != null) applyScript(s.target, 0, 0, 0);
                        EventQueue.detach(s);
                    }
                }
                s.advanceFrame();
            }
            return;
        case 23:
            if (s.target == null)
                EventQueue.removeAt(9, idx);
            else {
                s.advanceFrame();
                // This runs opposite to type 22: the child carries its target to its own position.
                s.target.setPosition(s.x, s.y);
            }
            break;
        case 25:
            applyActionFlags(s, 0, 0);
            // The sprite is pinned to the camera, 7 px right of and 25 px below its corner.
            s.setPosition(TileMap.cameraX + 7, TileMap.cameraY + 25);
            break;
        case 26:
            s.advanceFrame();
            // This indicator is removed once charging is false.
            if (!charging)
                EventQueue.removeAt(9, idx);
            break;
        case 27:
            s.advanceFrame();
            break;
        }
    }

    private final void spawnPickup(int type, int x, int y, int facing, boolean falling) {
        try {
            Sprite sp = Sprite.create(type, x, y, (byte)2);
            if (facing == 1) sp.turn(1);
            sp.timers = new byte[2];
            sp.timers[1] = falling ? (byte)1 : (byte)0;
            EventQueue.add(2, sp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final boolean applyGravity(Sprite s) {
        // In states 5 and 7, every type except 46 falls with s.move() rather than
        // map.resolveMovement. Outside those states, types 40, 41, 42 and 44 get no gravity.
        if ((s.type != 46) && (s.action == 5 || s.action == 7)) {
            s.vy += 3;
            s.move();
        } else if (!(s.type == 40 || s.type == 41 || s.type == 42 || s.type == 44)) {
            s.vy += 3;
            map.resolveMovement(s);
        }
        return true;
    }

    private final void turnIfPastHero(Sprite s) {
        if (player != null) {
            if ((s.x >= player.x && s.facing == 0)
            || (s.x < player.x && s.facing == 1))
                s.turn(1);
        }
    }

    private static boolean approachTarget(Sprite target, Sprite chaser,
                                          int offsetX, int offsetY,
                                          int maxDx, int maxDy) {
        int dx = target.x - chaser.x + offsetX;
        int dy = target.y - chaser.y + offsetY;
        // The velocity is overwritten only when the distance exceeds the limit, and then it is set
        // to exactly plus or minus the limit. With dx = 50 and a limit of 1, vx becomes 1.
        // Inside the limit the previous velocity is kept. The parameters act as per-axis speed
        // caps and distance thresholds.
        if (Math.abs(dx) > maxDx) chaser.vx = (dx > 0) ? maxDx : (-maxDx);
        if (Math.abs(dy) > maxDy) chaser.vy = (dy > 0) ? maxDy : (-maxDy);
        return (Math.abs(dx) <= maxDx && Math.abs(dy) <= maxDy);
    }

    private final void spawnPickupAt(int type, int x, int y, int facing) {
        spawnPickup(type, x, y, facing, false);
    }

    private final void updatePickup(Sprite obj, int idx) {
        updateVisibility(obj, 30);
        // Sprites more than 30 px outside the view horizontally only get updateVisibility.
        if (obj.x > TileMap.cameraX - 30
            && obj.x < TileMap.cameraX + TileMap.screenWidth + 30) {
            // only sprites near the camera are updated
        } else {
            return;
        }

        switch (obj.type) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                obj.advanceFrame();
                // Falls 9 px per frame and is removed once 30 px below the visible area.
                if (obj.timers[1] == 1) { // falling
                    obj.vy = 9;
                    obj.move();
                    if (obj.y >= TileMap.cameraY + TileMap.screenHeight + 30) { // fell below the screen
                        EventQueue.removeAt(2, idx);
                        return;
                    }
                }

                // Either contact check removes the sprite and leaves effect 20 where it was.
                if ((applyContact(obj, 2, 3, 1, false, (byte) 0, (short) 0)
                    ||  applyContact(obj, 2, 8, 1, false, (byte) 0, (short) 0))
                    && obj.type != 16) {
                    EventQueue.removeAt(2, idx);
                    spawnEffect(20, 0, obj.x, obj.y, obj.facing, (byte) 3, 0, 0);
                    return;
                }
                return;
            case 16:
                obj.advanceFrame();
                if (Game.state == 1) {

                    int i;
                    if (player != null) {
                        if ((player.x >= obj.x - 15)
                            &&  (player.x <= obj.x + 15)
                            &&  (Math.abs(player.y - obj.y) <= 20)) {
                            // timers[0] records that the player was in range last frame, so the
                            // type-34 sprite 60 px above is spawned on entering, not every frame.
                            if (obj.timers[0] == 0) {
                                spawnNumber(obj.x, obj.y - 60, 5, (byte) 0);
                            }
                            obj.timers[0] = 1;

                        } else {
                            obj.timers[0] = 0;
                            // Leaving the range retires every type-34 sprite in layer 7 whose
                            // timers[0] is 0, which is the value given to spawnNumber above.
                            for (i = EventQueue.groups[7].length; --i >= 0;) {
                                if ((EventQueue.groups[7][i].type == 34) && (EventQueue.groups[7][i].timers[0] == 0)) {
                                    eventQueue.removeSprite(7, EventQueue.groups[7][i]);
                                }
                            }
                        }
                    }
                    if ((obj.timers[0] == 1) && (player.action == 10)) {
                        applyScript(player, 0, 0, 0);
                        Game.setState(9);
                    }

                } else if (Game.state == 9) {

                    // Same key mask as the stage entrance check.
                    if (Game.isHeld(262176)) {
                        if (frame % 4 == 0) {
                            player.stats[1]++;
                        }
                        if (player.stats[1] >= maxEnergy) { // max
                           player.stats[1] = maxEnergy;
                        }
                        // charging keeps effect 26 to one spawn per hold; releasing the key
                        // clears it and returns to state 1.
                        if (!charging) {
                            charging = true;
                            spawnEffect(26, 0, player.x, player.y, player.facing, (byte) 4, 0, 0);
                        }

                    } else {
                        charging = false;
                        Game.setState(1);
                    }
                }
                return;
            default:
                return;
        }
    }

    private final void spawnDialogTrigger(int x, int y, int textIndex) {

        Sprite spr = Sprite.create(33, x, y, (byte) 0);
        spr.timer = textIndex;
        EventQueue.add(7, spr);
    }

    private final void spawnNumber(int x, int y, int anim, byte tag) {

        Sprite spr = Sprite.create(34, x, y, (byte) 4);
        spr.setAnimation(anim, 0);
        spr.timers = new byte[1];
        spr.timers[0] = tag;
        EventQueue.add(7, spr);
    }

    private final void spawnStageEntrance(int type, int x, int y, int param) {

        Sprite spr = Sprite.create(type, x, y, (byte) 2);
        spr.timers = new byte[1];
        // param is cut to a byte; values outside -128..127 wrap.
        spr.timers[0] = (byte) param;
        EventQueue.add(7, spr);
    }

    private final void updateTrigger(Sprite spr, int idx) {

        switch (spr.type) {
            case 32:
                spr.visible = false;
                // scroll trigger: starts when the player passes it
                if ((Game.state == 1) && (player != null) && (player.x >= spr.x)) {
                    // Only a trigger whose timers[0] is 0 starts tracking; spawnCameraTrigger
                    // stores its param there.
                    if (spr.timers[0] == 0) {
                        Game.setState(8);

                        // Facing 0 yields flag 2 (scroll right) and facing 1 yields flag 4 (scroll
                        // left). The flags are kept in panStartFlags for the checks below.
                        panStartFlags = startTracking(spr, false);

                        if ((player.facing != 1)
                            &&  (Gfx.hasFlag(panStartFlags, 4))) {
                            player.turn(1);
                            applyScript(player, 0, 0, 0);
                        }
                    }
                }

                if (Game.state == 8) {
                    // Tracking began at this trigger's x. Restarting with clearTrigger retires the
                    // trigger, so it cannot start tracking again.
                    if ((Gfx.hasFlag(panStartFlags, 2) && (panX >= spr.x))
                        || (Gfx.hasFlag(panStartFlags, 4) && (panX <= spr.x))) {
                        startTracking(spr, true);
                    }
                }
                break;

            case 33: // dialog trigger
                spr.visible = false;
                if ((player != null) && (Math.abs(player.x - spr.x) <= 30)
                    && (Math.abs(player.y - spr.y) <= 50)){
                    // The trigger removes itself, so each dialog opens only once.
                    dialogTextIndex = spr.timer;
                    EventQueue.removeAt(7, idx);
                    Game.setState(6);
                    break;
                }
                break;

            case 34:
                spr.advanceFrame();
                break;

            case 35: // stage entrance
                spr.advanceFrame();
                if (Game.state != 1) {
                    break;
                }
                if ((player != null) && (player.x >= spr.x - 8) && (player.x <= spr.x + 8) && (Math.abs(player.y - spr.y) < 10) && (player.type == 3)
                    && ((player.action == 0)
                     ||  (player.action == 1)
                     ||  (player.action == 10))
                    && (Game.isHeld(262176))) {
                    applyScript(player, 0, 0, 0);
                    if (spr.type == 35) {
                        stageNumber = spr.timers[0];
                        // Record 1 keeps the stage number from the entrance's timers[0], saved
                        // before the menu opens and the screen reloads.
                        Game.saveRecord(1, stageNumber);
                        Game.setState(3);
                    } else {
                        dialogTextIndex = 23;
                        Game.setState(6);
                    }
                    savePlayerStats();

                    Game.commitRecords(1);
                }
                break;

        }

    }

    private final void spawnTrap(int type, int x, int y, int anim, int facing, byte layer) {
        spawnWithParams(type, x, y, anim, facing, layer, 0, 0);
    }

    private final void spawnWithParams(int type, int x, int y, int anim,
        int facing, byte layer,
        int vx, int vy) {

        Sprite spr = Sprite.create(type, x, y, layer);
        // Only facing 1 flips; any other value keeps the sprite'vx initial facing.
        if (facing == 1) {
            spr.turn(1);
        }

        spr.vx = vx;
        spr.vy = vy;

        spr.setAnimation(anim, 0);

        spr.timers = new byte[1];
        spr.intParams = new int[2];
        // updateTrap case 60 respawns the sprite from these coordinates.
        if (type == 60) { // remember the spawn position
            spr.intParams[0] = x;
            spr.intParams[1] = y;
        }

        if (type == 63) {
            applyScript(spr, 2, 0, 0);
        }

        EventQueue.add(10, spr);
    }

    private final void updateTrap(Sprite spr, int idx) {

        updateVisibility(spr, 30);

        if (spr.x > TileMap.cameraX - 30
            && spr.x < TileMap.cameraX + TileMap.screenWidth + 30 ) {
            // only sprites near the camera are updated
        } else {
            return;
        }

        // The delay counts down once per update. With timers[0] = 3 the sprite waits two frames
        // and acts on the third. A fresh sprite holds 0, goes to -1 and acts at once.
        if (--spr.timers[0]  > 0) { // delay before the sprite acts
            return;
        } else {
            // Resetting to 0 stops the byte from counting further below zero, so it never wraps
            // around into a long pause.
            spr.timers[0] = 0;
        }

        applyActionFlags(spr, 0, 0);

        // v is 1 << action; action 3, for example, gives 8. It is tested against single-bit masks.
        int v = 1 << spr.action;
        switch (spr.type) {
            case 64:
                hitPlayer(spr, (byte) 1);
                break;

            case 63:
                if (Gfx.hasFlag(v, 2)) {
                    hitPlayer(spr, (byte) 1);
                }
                if (Gfx.hasFlag(v, 4)) {
                    spr.visible = false;
                    if ((Math.abs(spr.x - player.x) <= 50)
                        && (Math.abs(spr.y - player.y) <= 20)) {
                        applyScript(spr, 0, 0, 0);
                        break;
                    }
                } else {
                    spr.visible = true;
                }
                break;

            case 62:
                if (Gfx.hasFlag(v, 1)) {
                    // player close enough
                    if ((Math.abs(spr.x - player.x) <= 50)
                        && (Math.abs(spr.y - player.y) <= 20)) {
                        applyScript(spr, 1, 0, 0);
                    }
                }

                if (Gfx.hasFlag(v, 2)) {
                    hitPlayer(spr, (byte) 1);
                }
                break;

            case 61:
                hitPlayer(spr, (byte) 1);
                break;

            case 60:
                hitPlayer(spr, (byte) 1);
                if (Gfx.hasFlag(v, 4)) {
                    spr.vy = 8;
                    map.resolveMovement(spr);
                    // A vy left at 0 after resolveMovement means the fall was stopped, which
                    // starts script 3.
                    if (spr.vy == 0) {
                        applyScript(spr, 3, 0, 0);
                    }
                }
                if (Gfx.hasFlag(v, 8)
                    && ((spr.y >= TileMap.cameraY + TileMap.screenHeight + 30) // below the screen
                        || (spr.frameIndex == spr.frames.length - 1))) { // last frame
                    // respawn at the remembered position
                    spawnTrap(60, spr.intParams[0], spr.intParams[1], 0, 0, (byte) 4);
                    EventQueue.removeAt(10, idx);
                }
                break;
        }
    }

    private final void spawnJumpStool(int type, int x, int y, int anim, int dir, byte layer, int param) {

        Sprite spr = Sprite.create(type, x, y, layer);
        spr.timers = new byte[1];
        spr.stats = new short[1];
        spr.intParams = new int[2];

        if (type == 65) {
            // dir 10 selects vertical travel (up first), dir 9 left first, and anything else right
            // first.
            if (dir == 10) {
                spr.timers[0] = 2;
            } else if (dir == 9) {
                spr.timers[0] = 1;
            } else {
                spr.timers[0] = 0;
            }
            spr.stats[0] = (short) param;

            // The platform starts in phase 0 with a 7-frame pause.
            setMoverPhase(spr, 0, 5);
        }

        if (type == 66) {
            // store initial pos
            spr.intParams[0] = x;
            spr.intParams[1] = y;
            spr.setSize(70, 20);
        }

        if (type == 67) {
            spr.timer = param;
            spr.phase = 0;
        }

        if (type == 69) {
            // store initial pos
            spr.intParams[0] = x;
            spr.intParams[1] = y;
            spr.setSize(60, 20);
        }

        spr.setAnimation(anim, 0);

        EventQueue.add(11, spr);
    }

    private final void updateMover(Sprite spr, int idx) {
        // Movers do nothing without a player, or while a type-3 player is in action 23.
        if (player != null) {
            if (player.type == 3
                && player.action == 23) {
                return;
            }
        } else {
            return;
        }

        updateVisibility(spr, 30);

        // carry the player and other sprites standing on the mover
        map.updateCarry(player, spr);
        for (int i = EventQueue.groups[5].length - 1; i >= 0; i--) {
            map.updateCarry(EventQueue.groups[5][i], spr);
        }

        switch (spr.type) {
            case 66:
                spr.advanceFrame();
                // The phase checks are separate ifs, so a phase entered here acts in the same
                // frame.
                if (spr.phase == 0) {
                    if (Math.abs(player.y - spr.y) <= 15) {
                        spr.phase = 1;
                    } else {
                        return;
                    }
                    spr.setAnimation(1, 0);
                }

                if (spr.phase == 1) {
                    spr.vx = 5;
                    map.resolveMovement(spr);

                    if (spr.x >= TileMap.cameraX + TileMap.screenWidth + 150) {
                        spr.phase = 2;
                    }

                    // A zero vx after resolveMovement is taken as blocked. The mover stops, and a
                    // type-3 player is turned to facing 0 and given script 5.
                    if (spr.action != 0
                        && spr.vx == 0) {
                        spr.setAnimation(0, 0);
                        shakeScreen((byte) 8, (byte) 8);

                        if (player.type == 3) {
                            if (player.facing != 0) {
                                player.turn(1);
                            }
                            applyScript(player, 5, 0, -1);
                        }
                    }
                }

                if (spr.phase == 2) { // back to the start
                    spr.vx = 0;
                    spr.setAnimation(0, 0);
                    spr.setPosition(spr.intParams[0], spr.intParams[1]);
                    spr.phase = 0;
                }
                break;

            case 69:
                if (spr.action == 0) {
                    spr.vx = 0;

                    if (player != null) {
                        if ((player.type == 5)
                            && (Math.abs(player.y - spr.y) <= 20)
                            && (player.action == 5)) {
                            // slideSpeed is a canvas field shared by every type-69 sprite. The
                            // slide speed runs 10, 9, … 0, and the slide ends once it drops below
                            // 0.
                            slideSpeed = 10;
                            spr.setAnimation(1, 0);
                            // If it faces the same way as the player it is flipped, so the two end
                            // up facing opposite ways.
                            if (player.facing == spr.facing) {
                                spr.turn(0x01);
                            }
                        }

                        // Once more than 50 px off screen, action 2 puts it back at its stored
                        // origin.
                        if (spr.x <= TileMap.cameraX - 50
                            || spr.x >= TileMap.cameraX + TileMap.screenWidth + 50) {
                            spr.setAnimation(2, 0);
                        }
                    }
                }

                if (spr.action == 1) {
                    spr.advanceFrame();

                    // This resolves with last frame's vx; the new speed takes effect next frame.
                    map.resolveMovement(spr);

                    if (player.facing == 0) {
                        // The direction follows the player's current facing every frame, not the
                        // facing at the moment of the push.
                        spr.vx = -slideSpeed--;
                    } else {
                        spr.vx = slideSpeed;
                        slideSpeed--;
                    }
                    if (slideSpeed < 0) {
                        spr.setAnimation(0, 0);
                    }
                }

                if (spr.action == 2) {
                    spr.setPosition(spr.intParams[0], spr.intParams[1]);
                    spr.setAnimation(0, 0);
                }
                break;

            case 68:
                // Only a falling player within 15 px in x and 40 px in y is caught; the player is
                // snapped 20 px above the sprite.
                if ((spr.action == 0)
                    && (player.vy > 0)
                    && (Math.abs(player.y - spr.y) <= 40)
                    && (Math.abs(player.x - spr.x) <= 15)) {
                    player.setPosition(spr.x, spr.y - 20);
                    spr.setAnimation(1, 0);
                }

                // Action 1 passes straight into action 2 in the same frame.
                if (spr.action == 1) {
                    spr.setAnimation(2, 0);
                }

                if (spr.action == 2) {
                    // These three fields are cleared on every frame of action 2; jumpBoost is -10
                    // only while frameIndex is 1.
                    jumpBoost = 0;
                    inputY = 0;
                    inputX = 0;
                    if (spr.frameIndex == 1) {
                        jumpBoost = -10;
                        if (player.type == 3) {
                            if (player.target != null) {
                                applyScript(player, 17, 0, -1);
                            } else {
                                applyScript(player, 20, 0, -1);
                            }
                        } else if ((player.type == 4)
                            || (player.type == 5)
                            || (player.type == 6)) {
                            applyScript(player, 2, 0, -1);
                        }
                    }
                    if (spr.isFinished()) {
                        spr.setAnimation(0, 0);
                    }
                }
                break;

            case 67:
                if (spr.phase == 0) {
                    if (Math.abs(player.y - spr.y) < 20
                        && Math.abs(player.x - spr.x) < 50) {
                        spr.phase = 1;
                    }
                }
                if (spr.phase == 1) {
                    // shake before falling
                    if (spr.timer < 5) {

                        // When the timer starts at 4 or more, the shake covers timer values 4 down
                        // to -1. That is six frames of ±4 px alternating by frame parity, so the
                        // block ends where it started.
                        int d = (frame % 2 == 0) ? 4 : -4;
                        spr.setPosition(spr.x + d, spr.y);

                    }

                    // The timer is decremented after the test, so a timer of T gives T + 2 frames
                    // in this phase.
                    if (spr.timer-- < 0) {
                        spr.phase = 2;
                    }
                }

                // falling
                if (spr.phase == 2) {
                    spr.vy += 2;
                    spr.move();

                    if (spr.y >= TileMap.cameraY + TileMap.screenHeight + 100) {
                        EventQueue.removeAt(11, idx);
                        return;
                    }

                }
                break;

            case 65: // moving platform

                if (spr.stats[0] == 0) { // 如果等于0，表示不移动
                    return;
                }

                // With stats[0] = 10, each travel leg lasts while the timer counts 10 down to -1,
                // which is 12 frames. move() runs before vx is set, and setMoverPhase zeroes vx on
                // the last frame, so the platform makes 11 steps of 3 px: 33 px out, then 33 px
                // back to where it started.
                int d = 1 << spr.phase;
                spr.move();
                if (Gfx.hasFlag(d, 1)) {
                    if (spr.timer-- < 0) {
                        setMoverPhase(spr, 1, spr.stats[0]);
                    }
                }

                if (Gfx.hasFlag(d, 2)) {
                    if (spr.timers[0] == 0) {
                        spr.vx = 3;
                    }

                    if (spr.timers[0] == 1) {
                        spr.vx = -3;
                    }

                    if (spr.timers[0] == 2) {
                        spr.vy = -3;
                    }

                    if (spr.timer-- < 0) {
                        setMoverPhase(spr, 2, 5);
                    }
                }

                if (Gfx.hasFlag(d, 4)) {
                    if (spr.timer-- < 0) {
                        setMoverPhase(spr, 3, spr.stats[0]);
                    }
                }

                if (Gfx.hasFlag(d, 8)) {
                    if (spr.timers[0] == 0) {
                        spr.vx = -3;
                    }

                    if (spr.timers[0] == 1) {
                        spr.vx = 3;
                    }

                    if (spr.timers[0] == 2) {
                        spr.vy = 3;
                    }

                    if (spr.timer-- < 0) {
                        setMoverPhase(spr, 0, 5);
                        break;
                    }
                }
                break;
        }
    }

    // sets a mover's phase and timer and stops it
    private static void setMoverPhase(Sprite mover, int phase, int timer) {
        mover.phase = phase;
        mover.timer = timer;
        mover.vx = 0;
        mover.vy = 0;
    }

    private final void spawnCameraTrigger(int x, int y, int param, byte facing) {

        Sprite spr = Sprite.create(32, x, y, (byte) 0);
        spr.timers = new byte[1];
        spr.timers[0] = (byte) param;
        spr.facing = facing;
        EventQueue.add(7, spr);
    }

    private final int startTracking(Sprite trigger, boolean clearTrigger) {
        // The tracked point starts at the trigger. A facing other than 0 or 1 leaves panFlags at
        // 0, and nothing scrolls.
        letterboxed = true;
        panX = trigger.x;
        panY = trigger.y;
        panFlags = 0;
        if (trigger.facing == 0) {
            panFlags |= 2;
        }
        if (trigger.facing == 1) {
            panFlags |= 4;
        }
        if (clearTrigger) {
            eventQueue.removeSprite(7, trigger);
        }
        return panFlags;
    }

    private final void updateTracking() {

        if (!respawning) {
            if (Gfx.hasFlag(panFlags, 2)) {
                map.scrollTo(panX += 8, panY, 25, 25);

                if (panX >= player.x) {
                    if (Gfx.hasFlag(panStartFlags, 4)) {
                        letterboxed = false;
                        Game.setState(1);
                    }
                }
            }

            if (Gfx.hasFlag(panFlags, 4)) {
                map.scrollTo(panX -= 8, panY, 25, 25);

                if (panX <= player.x) {
                    if (Gfx.hasFlag(panStartFlags, 2)) {
                        letterboxed = false;
                        Game.setState(1);
                    }
                }
            }
        } else {
            // A checkpoint of (0, 0) means scroll back to originX, at 10 instead of 25.
            if (checkpointX == 0
                && checkpointY == 0 ) {
                map.scrollTo(originX, startY, 10, 10);
                if (TileMap.cameraX <= originX) {
                    respawn(startX, startY);
                }
            } else {
                map.scrollTo(checkpointX, checkpointY, 25, 25);
                // stop once the screen centre has reached the target
                if (((deathX >= checkpointX)
                    && (TileMap.cameraX + (TileMap.screenWidth >> 1) <= checkpointX))
                    || ((deathX <= checkpointX)
                    && (TileMap.cameraX + (TileMap.screenWidth >> 1) >= checkpointX))) {
                    respawn(checkpointX, checkpointY);
                }
            }
        }

        // Objects are processed after the camera has moved for this frame.
        processTriggers();
    }

    // letterbox bars grow while letterboxed is set and shrink afterwards
    private final void updateLetterbox() {
        if (letterboxed) {
            letterboxSize += 2;
            // Each call adds 4 until capped. updateLayer7 and updateLayer10 both call this every frame,
            // so the bars take 5 frames to go from 0 to 40.
            letterboxSize = (letterboxSize >= 40 ? 40 : letterboxSize + 2);
        }

        if (!letterboxed
            && letterboxSize > 0) {
            letterboxSize -= 2;
            // Each call removes 4 until zero, so closing from 40 also takes 5 frames.
            letterboxSize = (letterboxSize <= 0 ? 0 : letterboxSize - 2);

        }

    }

    private final void drawLetterbox(Graphics g) {
        // 0xFF << 24 is 0xFF000000: full alpha with zero RGB, i.e. black. Both bars span originX
        // to originX + LETTERBOX_WIDTH.
        Gfx.fillRect(g, originX, originY,
            originX + LETTERBOX_WIDTH, originY + letterboxSize, 0xFF << 24);
        Gfx.fillRect(g, originX, originY + screenHeight - letterboxSize,
            originX + LETTERBOX_WIDTH, originY + screenHeight, 0xFF << 24);
    }

  // Resolves contacts between the actor and the sprites of one group; returns whether any were touched.
  private final boolean applyContact(Sprite actor, int actorBox, int group, int otherBox, boolean strict, byte cooldown, short damage) {
    byte[] hits = EventQueue.findHits(actor, actorBox, EventQueue.groups[group], otherBox, strict);
    boolean found = false;
    if (hits.length > 0) {
      for (int k = hits.length - 1; k >= 0; k--) {
        Sprite other = EventQueue.groups[group][hits[k]];
        found = true;
        final int actorAction = actor.action;
        final int otherAction = other.action;
        final int actorBits = 1 << actorAction;
        final int otherBits = 1 << otherAction;
        switch (other.type) {
        case 1:
          if (Game.isHeld(4100) && actor.type == 3 && actor.action == 2) applyScript(player, 0, 0, 0);
          // Actors of types 36 to 39 turn when they meet this type facing the other way.
          if ((actor.type == 36 || actor.type == 37 || actor.type == 38 || actor.type == 39) && actor.facing != other.facing) {
            actor.turn(1);
          }
          break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // This returns false and ends the whole scan, even if earlier hits set found. It also
          // skips the remaining hits.
          if (Game.state != 1) return false;
          switch (actor.type) {
          case 8:
          case 10:
          case 11:
          case 12:
            restoreHealth(false);
            break;
          case 9: restoreHealth(true); break;
          case 13: collectHeart(); break;
          case 14:
            // bullet energy rises by one, capped at 3
            bulletEnergy = bulletEnergy < 3 ? bulletEnergy + 1 : 3;
            applyScript(portrait, 1, 0, 0);
            break;
          case 15: collectCrystal(); break;
          case 17: restoreEnergy(true); break;
          case 18: restoreEnergy(false); break;
          default:
          }
          // Damage lands only when the target's timers[1] has run out. applyDamage sets it to 33
          // after a hit the target survives.
          if ((other.timers[1]) <= 0) {
            switch (actor.type) {
            case 36:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
              if (actor.type != 44 && other.type != 7 && other.type != 45 && actor.facing == other.facing) other.turn(1);
              applyScript(portrait, 2, 0, 0);
              // A type 3 player carrying a linked sprite drops it at the player's position before
              // taking damage.
              if (player.target != null && player.type == 3) {
                player.target.setPosition(player.x, player.y);
                EventQueue.detach(player);
              }
              // The health taken here is always the player's stats[0]. The sprite passed only
              // decides which hit or defeat script plays.
              applyDamage(other, damage);
              // Type 48 attackers also spawn a child 40 px above a target whose timers[2] has run
              // out. The player's timers[2] is set to 30.
              if ((other.timers[2]) <= 0 && actor.type == 48) {
                spawnChild(22, 0, other.x, other.y - 40, other.facing, (byte) 4, 0, 0, other);
                controlsReversed = true;
                player.timers[2] = 30;
                eventQueue.removeSprite(6, actor);
              }
              break;
            default:
            }
          }
          break;
        case 29:
          spawnEnemyDefault(43, actor.x, actor.y, 1);
          break;
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
          if (actor.type == 3) {
            // 0x400c00 sets bits 10, 11 and 22, so this branch runs only while the actor's state
            // is 10, 11 or 22.
            if ((actorBits & 0x400c00) != 0) {
              // Types 46 and 47 cannot be struck this way. Returning false also stops the handling
              // of every remaining hit.
              if (other.type == 46 || other.type == 47) return false;
              if (other.type == 40 || other.type == 41 || other.type == 42) {
                if (other.target != null) EventQueue.detach(other);
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                other.timers[3] = 1;
                // Knockback pushes the target 15 px per step away from the actor. When both share
                // an x, the target goes right.
                other.vx = actor.x <= other.x ? 15 : -15;
                applyScript(other, 7, 0, 0);
                linkCooldown(actor, other, cooldown);
              } else {
                // A grab needs the target's timers[2] to be exactly 1, the actor in state 10, and
                // at most 20 px between their x positions.
                if ((other.timers[2]) == 1 && actor.action == 10 && Math.abs(actor.x - other.x) <= 20) {
                  if (actor.facing != other.facing) other.turn(1);
                  if (other.target != null) {
                    EventQueue.detach(other);
                    EventQueue.attach(actor, other);
                  } else {
                    EventQueue.attach(actor, other);
                  }
                  other.timers[3] = 1;
                  applyScript(actor, 14, 0, 0);
                  applyScript(other, 4, 0, 0);
                  other.moveMode = 4;
                  // A grabbed target is held 16 px above the actor and stays attached to it.
                  other.setPosition(actor.x, actor.y - 16);
                } else if (actor.variant == 2) {
                  if ((actor.facing) == other.facing) other.turn(1);
                  // A false result means the target survived. The method then returns false at
                  // once, so no later hit in this group is handled.
                  if (!consumeHit(actor, other, cooldown)) return false;
                  if ((other.type) == 43 || other.type == 44 || other.type == 45) {
                    showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                    linkCooldown(actor, other, cooldown);
                    if (other.type == 45 && other.action == 0) applyScript(other, 1, 0, 0);
                  } else {
                    other.timers[2] = 0;
                    showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                    applyScript(other, 2, 0, 0);
                    other.timers[4] = 4;
                    linkCooldown(actor, other, cooldown);
                  }
                }
              }
            }
          }
          if (actor.type == 28) {
            if ((other.type) == 46 || other.type == 47) return false;
            if (other.type != 43 && other.type != 44 && other.type != 45) {
              if (other.type == 40 || other.type == 41 || other.type == 42) {
                if (other.target != null) {
                  EventQueue.detach(other);
                }
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                other.timers[3] = 1;
                applyScript(other, 7, 0, 0);
              } else {
                if ((actor.facing) == other.facing) other.turn(1);
                if (!consumeHit(actor, other, cooldown)) return false;
                if (other.type == 46) {
                  showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                } else {
                  other.timers[2] = 0;
                  // otherBits has one bit per state. This skips the effect while the target is in
                  // state 2.
                  if ((otherBits & 1 << 2) == 0) {
                    showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                  }
                  applyScript(other, 2, 0, 0);
                  other.timers[4] = 4;
                }
                linkCooldown(actor, other, cooldown);
              }
            }
          }
          if (actor.type == 6 && other.action != 7) {
            if (other.type != 47 && (actor.facing) == other.facing) other.turn(1);
            if (!consumeHit(actor, other, cooldown)) {
              applyScript(actor, 7, 0, 0);
              return false;
            }
            other.timers[3] = 1;
            showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
            if ((other.type) != 44 && other.type != 46) {
              if (other.type == 45) {
                eventQueue.removeSprite(5, other);
                applyScript(actor, 7, 0, 0);
                // minionCount is a byte, and this decrement has no lower bound.
                minionCount -= 1;
              } else if (other.type != 47) {
                applyScript(other, 7, 0, 0);
              }
            } else {
              applyScript(other, 6, 0, 0);
            }
            other.vx = actor.x <= other.x ? 15 : -15;
            linkCooldown(actor, other, cooldown);
          }
          switch (actor.type) {
          case 36:
          case 37:
          case 38:
          case 39:
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
            if (!consumeHit(actor, other, cooldown)) return false;
            // timers[3] is set below, so the knockback and the vy of -20 are applied only once per
            // target.
            if (other.timers[3] == 0) {
              other.timers[3] = 1;
              showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
              if (other.type != 47) applyScript(other, 7, 0, 0);
              other.vx = actor.x <= other.x ? 15 : -15;
              other.vy = -20;
              linkCooldown(actor, other, cooldown);
              shakeScreen((byte) 4, (byte) 6);
            }
            if (actor.type == 43 && other.type == 46) eventQueue.removeSprite(5, actor);
            if (actor.type == 44 && other.type != actor.type) applyScript(actor, 6, 0, 0);
            break;
          default:
          }
          if (actor.type == 29) {
            if ((other.type) == 46 || other.type == 47) return false;
            if (other.type != 44 && other.type != 45 && other.type != 46 && other.type != 47) {
              if (other.type == 40 || other.type == 41 || other.type == 42) {
                if (other.target != null) EventQueue.detach(other);
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                other.timers[3] = 1;
                other.vx = actor.x <= other.x ? 15 : -15;
                applyScript(other, 7, 0, 0);
                linkCooldown(actor, other, cooldown);
              } else if (other.type != 43) {
                if (actor.facing == other.facing) {
                  other.turn(1);
                }
                if (!consumeHit(actor, other, cooldown)) {
                  return false;
                }
                other.timers[2] = 0;
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                applyScript(other, 3, 0, 0);
              }
            }
          }
          // This excludes targets in state 6.
          if (actor.type == 30 && (otherBits & (1 << 6)) == 0) {
            if (other.type == 45) {
              minionCount -= 1;
            }
            if (other.type != 47 && (actor.facing) == other.facing) {
              other.turn(1);
            }
            if (!consumeHit(actor, other, cooldown)) {
              return false;
            }
            showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
            showEffectBetween(24, 0, actor, other, (byte) 4, 0, 0);
            spawnEffect(24, 0, other.x, other.y, other.facing, (byte) 4, 0, 0);
            applyScript(other, 6, 0, 0);
            linkCooldown(actor, other, cooldown);
            shakeScreen((byte) 4, (byte) 6);
          }
          break;
        default:
        }
      }

      return found;
    } else {
      return found;
    }
  }

  private final void hitPlayer(Sprite actor, byte cooldown) {
    // Groups 3 and 8 are checked on layer 2 with range 1. Each hit removes one point of player
    // health.
    applyContact(actor, 2, 3, 1, false, cooldown, (short) 1);
    applyContact(actor, 2, 8, 1, false, cooldown, (short) 1);
  }

  private static void linkCooldown(Sprite actor, Sprite other, byte cooldown) {
    // The cooldown is shared. It starts only when the actor's timers[0] has expired, and it sets
    // both sprites to cooldown.
    if (actor.timers[0] <= 0) {
      actor.timers[0] = cooldown;
      other.timers[0] = cooldown;
    }
  }

  // Spawns an effect at a random point inside the overlap of the two sprites' boxes.
  private final void showEffectBetween(int id, int subId, Sprite actor, Sprite other, byte layer, int offsetX, int offsetY) {
    int maxX = Math.max(actor.x + actor.boxX(2), other.x + other.boxX(1));
    int minX = Math.min(actor.x + actor.boxX(2) + actor.boxWidth(2), other.x + other.boxX(1)
        + other.boxWidth(1));
    int maxY = Math.max(actor.y + actor.boxY(2), other.y + other.boxY(1));
    int minY = Math.min(actor.y + actor.boxY(2) + actor.boxHeight(2), other.y + other.boxY(1)
        + other.boxHeight(1));
    // The random point lies in the overlap of the actor's box 2 and the other's box 1. maxX and
    // maxY are the near edges and minX and minY the exclusive far edges. Comparing them against
    // minX - 1 keeps the range ordered even when the boxes do not overlap. Example: boxes spanning
    // 100..130 and 120..160 give x between 120 and 129.
    spawnChild(id, subId, Gfx.randomRange(Math.min(maxX, minX - 1), Math.max(maxX, minX - 1)), Gfx.randomRange(
        Math.min(maxY, minY - 1), Math.max(maxY, minY - 1)), other.facing, layer, offsetX, offsetY, null);
  }

  private static int leftEdge(Sprite actor, int box) {
    return actor.x + actor.boxX(box);
  }

  private static int rightEdge(Sprite actor, int box) {
    return actor.x + actor.boxX(box) + actor.boxWidth(box);
  }

  private final void shakeScreen(byte amplitude, byte ticks) {
    map.startShake(false, true, amplitude, ticks);
  }

  private final void applyDamage(Sprite actor, short damage) {
    player.stats[0] = (short) Math.max(player.stats[0] - damage, 0);
    // Health at zero or below counts as defeat, which switches the music to track 1.
    if (player.stats[0] <= 0) {
      if (actor.type == 3) {
        if (actor.action != 23) {
          applyScript(actor, 23, 0, 0);
        }
      } else {
        if ((actor.type == 4 || actor.type == 5 || actor.type == 6 || actor.type == 7)
            && actor.action != 8) {
          applyScript(actor, 8, 0, 0);
        }
      }
      playMusic(1);
    } else {
      if (actor.type == 3) {
        if (actor.action == 2 || actor.action == 4) {
          applyScript(actor, 8, 0, 0);
        } else {
          applyScript(actor, 7, 0, 0);
        }
      } else {
        if (actor.type == 4 || actor.type == 5 || actor.type == 6) {
          applyScript(actor, 4, 0, 0);
        }
      }
      // A hit the target survives makes it immune to damage through the timers[1] check for 33
      // updates.
      actor.timers[1] = 33;
    }
    // A linked type 44 not already in state 6 is set to script 1 whenever its holder is hit.
    if (actor.target != null && actor.target.type == 44 && actor.target.action != 6) {
      applyScript(actor.target, 1, 0, 0);
    }
  }

  private final void restoreHealth(boolean full) {
    if (player != null) {
      if (!full) {
        // A partial pickup adds one health only on every fourth call. The result is capped at
        // maxHealth, the maximum read in the last loadStats.
        if (++healthQuarters >= 4) {
          healthQuarters = 0;
          player.stats[0]++;
          if (player.stats[0] >= maxHealth) {
            player.stats[0] = maxHealth;
          }
        }
      } else {
        player.stats[0] = maxHealth;
      }
      applyScript(portrait, 1, 0, 0);
    }
  }

  private final void collectHeart() {
    // Every fourth pickup wraps heartPieces to 0 and starts the maximum-health raise that
    // updateRaises carries out. heartPieces picks icons 3 to 6 in drawBars.
    if (player != null && ++heartPieces >= 4) {
      heartPieces = 0;
      raisingHealth = true;
      applyScript(portrait, 3, 0, 0);
    }
  }

  private final void restoreEnergy(boolean partial) {
    if (player != null) {
      // Integer half of the maximum energy. A maximum of 5 restores 2, and the result never
      // exceeds the maximum.
      int half = maxEnergy / 2;
      if (partial) {
        player.stats[1] = (short) (player.stats[1] + half >= maxEnergy ? maxEnergy : player.stats[1] + half);
      } else {
        player.stats[1] = maxEnergy;
      }
      applyScript(portrait, 1, 0, 0);
    }
  }

  private final void collectCrystal() {
    // Works like collectHeart, but for maximum energy. crystalPieces picks icons 8 to 11.
    if (player != null && ++crystalPieces >= 4) {
      crystalPieces = 0;
      raisingEnergy = true;
      applyScript(portrait, 3, 0, 0);
    }
  }

  /**
   * stats[0] to stats[3] hold health, energy, maximum health and maximum energy. The HUD and the
   * pickup caps read these cached copies.
   */
  private final void loadStats() {
    if (player != null) {
      maxHealth = (byte) player.stats[2];
      maxEnergy = (byte) player.stats[3];
      health = (byte) player.stats[0];
      energy = (byte) player.stats[1];
    }
  }

  private final void updateRaises() {
    // The copies are taken before this update's raises, so the HUD shows a raise one update late.
    loadStats();
    // The counter advances only on even frames, so a raise finishes after four even frames. The
    // maximum is then capped at 10.
    if (raisingHealth && frame % 2 == 0) {
      healthRaiseTicks += 1;
      if (healthRaiseTicks >= 4) {
        healthRaiseTicks = 0;
        raisingHealth = false;
        player.stats[2]++;
        if ((player.stats[2]) >= 10) {
          player.stats[2] = 10;
        }
      }
    }
    if (raisingEnergy && frame % 2 == 0) {
      energyRaiseTicks += 1;
      if (energyRaiseTicks >= 4) {
        energyRaiseTicks = 0;
        raisingEnergy = false;
        player.stats[3]++;
        if ((player.stats[3]) >= 10) {
          player.stats[3] = 10;
        }
      }
    }
  }

  private final void drawIndicators(Graphics g) {
    if (player != null) {
      // The pending-raise icons blink by drawing only on even frames.
      if (raisingHealth && frame % 2 == 0) {
        hudImages.drawImage(g, 7, originX + screenWidth - hudImages.getImageWidth(3) - hudImages.getImageWidth(8) - 4, originY + 6);
      }
      if (player != null && raisingEnergy && frame % 2 == 0) {
        hudImages.drawImage(g, 12, originX + screenWidth - hudImages.getImageWidth(8) - 2, originY + 6 - 2);
      }
    }
  }

  // Takes one hit point from the target; returns true once it has none left.
  private final boolean consumeHit(Sprite actor, Sprite other, byte cooldown) {
    if (other.target != null) {
      EventQueue.detach(other);
    }
    // The target is detached before losing a point, whether or not it survives.
    other.stats[0]--;
    if (other.stats[0] > 0) {
      if (other.type == 46) {
        applyScript(other, 7, 0, 0);
      } else if (other.type == 45) {
        applyScript(other, 0, 0, 0);
      } else if (other.type == 47) {
        applyScript(other, 11, 0, 0);
      } else {
        applyScript(other, 11, 0, 0);
      }
      // The hit spark appears 50 px above the target and 10 px ahead of it. Facing 0 is taken as
      // positive x.
      spawnEffect(19, 0, other.x + (other.facing == 0 ? 10 : -10), other.y - 50, other.facing, (byte) 4, 0, 0);
      other.timers[4] = 4;
      linkCooldown(actor, other, cooldown);
      return false;
    }
    // Only types 46 and 47 get their defeat script here. For other types the caller chooses what
    // follows.
    if (other.type == 46 || other.type == 47) {
      applyScript(other, 6, 0, 0);
    }
    return true;
  }

  private static void openDefiance() {
    Game.setState(7);
  }

  private final void updateLayer1() {
    // Each group is walked from its last index to its first, and an empty group is not visited.
    int length = EventQueue.groups[1].length;
    while (--length >= 0) {
      updateDecoration(EventQueue.groups[1][length], length);
    }
  }

  private final void updateLayer0() {
    int length = EventQueue.groups[0].length;
    while (--length >= 0) {
      updateForce(EventQueue.groups[0][length]);
    }
  }

  private final void updateLayer3() {
    int length = EventQueue.groups[3].length;
    while (--length >= 0) {
      updatePlayer(EventQueue.groups[3][length], length);
    }
  }

  private final void updateLayer5() {
    for (int index = EventQueue.groups[5].length - 1; index >= 0; index--) {
      updateEnemyNearView(EventQueue.groups[5][index], index);
    }
  }

  private final void updateLayer6() {
    int length = EventQueue.groups[6].length;
    while (--length >= 0) {
      updateHazard(EventQueue.groups[6][length], length);
    }
  }

  private final void updateLayer8() {
    int length = EventQueue.groups[8].length;
    while (--length >= 0) {
      updateMountedPlayer(EventQueue.groups[8][length], length);
    }
  }

  private final void updateLayer2() {
    int length = EventQueue.groups[2].length;
    while (--length >= 0) {
      updatePickup(EventQueue.groups[2][length], length);
    }
  }

  private final void updateLayer4() {
    int length = EventQueue.groups[4].length;
    while (--length >= 0) {
      updateSpecialSprite(EventQueue.groups[4][length], length);
    }
  }

  private final void updateLayer9() {
    int length = EventQueue.groups[9].length;
    while (--length >= 0) {
      updateEffect(EventQueue.groups[9][length], length);
    }
  }

  private final void updateLayer7() {
    updateLetterbox();
    int length = EventQueue.groups[7].length;
    while (--length >= 0) {
      updateTrigger(EventQueue.groups[7][length], length);
    }
  }

  private final void updateLayer10() {
    updateLetterbox();
    int length = EventQueue.groups[10].length;
    while (--length >= 0) {
      updateTrap(EventQueue.groups[10][length], length);
    }
  }

  private final void updateLayer11() {
    int length = EventQueue.groups[11].length;
    while (--length >= 0) {
      updateMover(EventQueue.groups[11][length], length);
    }
  }

  private static void updateVisibility(Sprite actor, int margin) {
    // Only x is tested, with a strict margin on both sides of the camera, so y never hides a
    // sprite.
    actor.visible = actor.x < TileMap.cameraX + TileMap.screenWidth + margin
        && actor.x > TileMap.cameraX - margin;
  }

  public final void renderFrame(Graphics g) {
    // -16777216 is opaque black in ARGB.
    Game.clear(g, -16777216);
    switch (Game.state) {
    case 1:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
      // The shake is applied before anything is drawn, so the background, map and HUD all move
      // together. The HUD is drawn last among the world layers so it stays on top.
      map.applyShake(g);
      backgroundImages.drawImage(g, 0, originX, originY);
      map.render(g);
      drawRopes(g);
      drawBars(g);
      drawIndicators(g);
      drawLetterbox(g);
      if (Game.state == 6) {
        paintPanel(g);
      }
      if (Game.state == 7) {
        paintDefiance(g);
      }
      break;
    case 2:
      paintContinue(g);
      if (continueSprite != null) {
        continueSprite.draw(g);
      }
      break;
    case 5:
      dialogBox.draw(g, originX, originY, screenWidth, screenHeight, Graphics.HCENTER | Graphics.VCENTER);
      break;
    default:
      break;
    }
    if (Game.prompt != null) {
      Game.paintOverlay(g);
    }
    if (paused) {
      // The pause band is 20 px tall and centred vertically on the screen.
      Gfx.fillRect(g, originX, originY + (screenHeight >> 1) - 10, screenWidth, 20, -16777216);
      Gfx.drawString(g, "wap.mobilegames.example", -1, -16777216, originX, originY, screenWidth, screenHeight, 0,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  // Draws the rope of each hanging target from its anchor down to the sprite.
  private static void drawRopes(Graphics g) {
    for (int index = EventQueue.groups[5].length - 1; index >= 0; index--) {
      Sprite sprite;
      // Ropes are skipped in actions 6 and 7. Each runs from the anchor's y to 10 px below the
      // sprite, in camera-relative coordinates.
      if ((sprite = EventQueue.groups[5][index]).type == 42 && sprite.action != 6 && sprite.action != 7) {
        Gfx.drawLine(g, sprite.x - TileMap.cameraX, sprite.intParams[0] - TileMap.cameraY, sprite.x - TileMap.cameraX,
            sprite.y - TileMap.cameraY + 10, -1);
      }
    }
  }

  private final void drawBars(Graphics g) {
    // Empty slots are drawn for the maximum and filled slots over them for the current value.
    // Slots start 60 px in and are spaced one icon width plus 2 px apart.
    for (int index = 0; index < maxHealth; index++) {
      hudImages.drawRegion(g, 0, originX + 60 + index * hudImages.getImageWidth(0) + index * 2,
          originY + 6, screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    }
    for (int index = 0; index < health; index++) {
      hudImages.drawRegion(g, 2, originX + 60 + index * hudImages.getImageWidth(2) + index * 2,
          originY + 6, screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    }
    // The energy row sits one icon height plus 4 px below the health row.
    for (int index = 0; index < maxEnergy; index++) {
      hudImages.drawRegion(g, 0, originX + 60 + index * hudImages.getImageWidth(0) + index * 2, originY + 10
          + hudImages.getImageHeight(0), screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    }
    for (int index = 0; index < energy; index++) {
      hudImages.drawRegion(g, 1, originX + 60 + index * hudImages.getImageWidth(1) + index * 2, originY + 10
          + hudImages.getImageHeight(1), screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
    }
    hudImages.drawImage(g, 3 + heartPieces, originX + screenWidth - hudImages.getImageWidth(3)
        - hudImages.getImageWidth(8) - 4, originY + 6);
    hudImages.drawImage(g, 8 + crystalPieces, originX + screenWidth - hudImages.getImageWidth(8)
        - 2, originY + 6 - 2);
  }

    private final void paintPanel(Graphics gfx) {
        // Draw rounded-corner panel frame
        if (dialogBox != null && dialogImages != null) {
            int cornerW = dialogImages.getImageWidth(0);
            int cornerH = dialogImages.getImageHeight(0);
            int borderH = dialogImages.getImageHeight(1);

            // Fill panel interior
            Gfx.fillRect(gfx, originX + borderH, originY + borderH,
                    screenWidth - (borderH << 1), cornerH * 3 - (borderH << 1), -10007528);

            // Draw four corner pieces
            dialogImages.drawRegion(gfx, 0, originX, originY,
                    screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
            dialogImages.drawRegion(gfx, 0, originX, originY + (cornerH << 1),
                    screenWidth, screenHeight, 1, Graphics.TOP | Graphics.LEFT);
            dialogImages.drawRegion(gfx, 0, originX + screenWidth - cornerW, originY,
                    screenWidth, screenHeight, 2, Graphics.TOP | Graphics.LEFT);
            dialogImages.drawRegion(gfx, 0, originX + screenWidth - cornerW, originY + (cornerH << 1),
                    screenWidth, screenHeight, 3, Graphics.TOP | Graphics.LEFT);

            // Draw horizontal borders
            Gfx.drawInRect(gfx, dialogImages.images[1],
                    originX + cornerW, originY + borderH,
                    screenWidth - (cornerW << 1), borderH, 0);
            Gfx.drawInRect(gfx, dialogImages.images[1],
                    originX + cornerW, (originY + (cornerH * 3 - (borderH << 1))) + 1,
                    screenWidth - (cornerW << 1), borderH, 0);

            // Draw vertical borders
            Gfx.drawInRect(gfx, dialogImages.images[1],
                    originX + borderH, originY + cornerH,
                    borderH, cornerH, 6);
            Gfx.drawInRect(gfx, dialogImages.images[1],
                    originX + screenWidth - (borderH << 1), originY + cornerH,
                    borderH, cornerH, 6);

            // Draw dialog box
            dialogBox.draw(gfx, originX + borderH + 4, originY + borderH + 4,
                    screenWidth - (borderH << 1), cornerH * 3 - (borderH << 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void paintDefiance(Graphics gfx) {
        // The bar grows 12 px wide and 8 px high per frame until it reaches the image size; bits 2
        // and 4 mark each axis as finished.
        defianceWidth += 12;
        if (defianceWidth >= defianceImages.getImageWidth(0)) {
            defianceWidth = defianceImages.getImageWidth(0);
            defianceFlags |= 2;
        }

        defianceHeight += 8;
        if (defianceHeight >= defianceImages.getImageHeight(0)) {
            defianceHeight = defianceImages.getImageHeight(0);
            defianceFlags |= 4;
        }

        // Drawn 100 px above the player's screen position.
        Gfx.drawInRect(gfx, defianceImages.images[0],
                player.x - TileMap.cameraX,
                (player.y - TileMap.cameraY) - 100,
                defianceWidth, defianceHeight, 0);

        // The defiance box appears only once both axes have finished growing.
        if ((defianceFlags & 2) != 0 && (defianceFlags & 4) != 0) {
            defianceBox.drawAt(gfx,
                    (player.x - TileMap.cameraX) + 8,
                    ((player.y - TileMap.cameraY) - 100) + 9);
        }
    }

    private final void paintContinue(Graphics gfx) {
        if (starImages != null) {
            Gfx.drawInRect(gfx, starImages.images[starFrame],
                    originX, originY,
                    screenWidth, screenHeight, 0);
            Gfx.drawInRectAnchored(gfx, deadNumImages.images[10],
                    originX, originY + 50,
                    screenWidth, screenHeight, 0,
                    Graphics.TOP | Graphics.HCENTER);
            // Negative counts show as 0; digits go 4 px below image 10 of deadNumImages, which
            // must be loaded whenever starImages is.
            Gfx.drawNumber(gfx, deadNumImages, '0', 2,
                    new StringBuffer().append(Math.max(continueCount, 0)).toString(),
                    originX,
                    originY + 50 + deadNumImages.getImageHeight(10) + 4,
                    screenWidth, screenHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void layoutButtons() {
        int w1 = deadNumImages.getImageWidth(11);
        int h1 = deadNumImages.getImageHeight(11);
        int w2 = deadNumImages.getImageWidth(12);
        int h2 = deadNumImages.getImageHeight(12);
        int maxW = Game.width - 2;
        int maxH = Game.height - 2;
        Game.placeSoftKey(new SoftKey(SoftKey.LEFT,
                deadNumImages.images[11]),
                w1, h1, 1, 1, maxW, maxH, Graphics.BOTTOM | Graphics.LEFT);
        Game.placeSoftKey(new SoftKey(SoftKey.RIGHT,
                deadNumImages.images[12]),
                w2, h2, 1, 1, maxW, maxH, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * RC4 key schedule into paletteBuffer; a zero-length key throws on the modulo.
     */
    private void initRc4Key(byte[] key) {
        for (int i = 0; i < 256; i++) {
            paletteBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & 0xff keeps j in 0..255 even though paletteBuffer and key hold signed bytes.
            j = (j + paletteBuffer[i] + key[i % key.length]) & 0xff;
            byte tmp = paletteBuffer[i];
            paletteBuffer[i] = paletteBuffer[j];
            paletteBuffer[j] = tmp;
        }
        pixelOffset = 0;
        pixelStride = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            // Walks the bytes from last to first; the multiply binds before the XOR, and each byte
            // is sign-extended before mixing.
            for (int i = bytes.length; i > 0; ) {
                hash = hash * 147 ^ bytes[--i];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long timeMillis() {
        return decodeIndex >= 1 ?
                System.currentTimeMillis() : 0;
    }

    public static InputStream getResourceStream(Class cls, String name) {
        if (decodeIndex >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            } else {
                // Class-less lookups go through String's class, which needs an absolute path.
                if (!name.startsWith("/")) {
                    name = new StringBuffer().append("/").append(name).toString();
                }
                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    private String decodeString(String s) {
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int shift = (char) 0;
        for (int i = 0; i < cs.length; i++) {
            // Subtraction binds before XOR: each char becomes (c - 1) ^ index, e.g. code 100 at
            // index 2 gives 99 ^ 2 = 97.
            cs[i] = (char) (cs[i] - 1 ^ shift++);
        }
        return new String(cs);
    }

    /**
     * Keystream indices are saved back after the loop, so consecutive calls continue one stream
     * rather than restarting it.
     */
    private void rc4Process(byte[] input, int inOff, byte[] output, int outOff, int len) {
        int offset = pixelOffset;
        int stride = pixelStride;
        for (int n = 0; n < len; n++) {
            offset = (offset + 1) & 0xff;
            stride = (stride + paletteBuffer[offset]) & 0xff;
            byte tmp = paletteBuffer[offset];
            paletteBuffer[offset] = paletteBuffer[stride];
            paletteBuffer[stride] = tmp;
            output[outOff + n] = (byte) (input[inOff + n] ^
                    paletteBuffer[(paletteBuffer[offset] + paletteBuffer[stride]) & 0xff]);
        }
        pixelOffset = offset;
        pixelStride = stride;
    }

    /**
     * Loads the SHA-1 starting state; it must run before every new hash because sha1Finish drops
     * the buffers.
     */
    private final void sha1Init() {
        lineWidth = 1732584193;
        lineHeight = -271733879;
        clipX = -1732584194;
        clipY = 271733878;
        clipWidth = 0;
        rngState = 0L;
        rngCount = 0;
        clipWidth = -1009589776;
        decodeBuffer = new byte[64];
        decodeTable = new int[80];
    }

    private static void writeIntBE(byte[] out, int off, int value) {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

    private void sha1Transform(byte[] block, int off) {
        int[] w = decodeTable;
        int t = 0;
        while (t < 16) {
            // The sign of block[off] is shifted out by << 24, so no mask is needed on the top
            // byte.
            w[t] = block[off] << 24 |
                    (block[off + 1] & 0xff) << 16 |
                    (block[off + 2] & 0xff) << 8 |
                    block[off + 3] & 0xff;
            t++;
            off += 4;
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = x << 1 | x >>> 31;
        }
        int ha = lineWidth;
        int hb = lineHeight;
        int hc = clipX;
        int hd = clipY;
        int he = clipWidth;
        int temp;
        for (t = 0; t < 20; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb & hc | ~hb & hd) + he + w[t] + 1518500249;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        for (; t < 40; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb ^ hc ^ hd) + he + w[t] + 1859775393;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        for (; t < 60; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb & hc | hb & hd | hc & hd) + he + w[t] - 1894007588;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        for (; t < 80; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb ^ hc ^ hd) + he + w[t] - 899497514;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        lineWidth += ha;
        lineHeight += hb;
        clipX += hc;
        clipY += hd;
        clipWidth += he;
        // rngState counts hashed bits in whole 64-byte blocks.
        rngState += 512L;
    }

    private final void sha1Finish(byte[] out, int off) {
        byte[] buffer = decodeBuffer;
        if (buffer != null) {
            int pos = rngCount;
            // Total message length in bits, including the pos bytes still buffered.
            long bitLen = rngState + (pos << 3);
            buffer[pos++] = (byte) -128;
            // After the 0x80 byte, more than 56 bytes left no room for the 8-byte length, so one
            // extra padded block is hashed first.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = 0;
                }
                sha1Transform(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = 0;
            }
            writeIntBE(buffer, 56, (int) (bitLen >> 32));
            writeIntBE(buffer, 60, (int) bitLen);
            sha1Transform(buffer, 0);
            // Dropping the buffers makes later calls return the same stored digest; sha1Update
            // after this would throw.
            decodeBuffer = null;
            decodeTable = null;
        }
        writeIntBE(out, off, lineWidth);
        writeIntBE(out, off + 4, lineHeight);
        writeIntBE(out, off + 8, clipX);
        writeIntBE(out, off + 12, clipY);
        writeIntBE(out, off + 16, clipWidth);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int off, int len) {
        // Tops up a partly filled block first; if len is too small for that, the bytes are only
        // appended below.
        if (rngCount > 0) {
            int fill = 64 - rngCount;
            if (len >= fill) {
                System.arraycopy(input, off, decodeBuffer, rngCount, fill);
                sha1Transform(decodeBuffer, 0);
                rngCount = 0;
                off += fill;
                len -= fill;
            }
        }
        for (; len >= 64; len -= 64) {
            sha1Transform(input, off);
            off += 64;
        }
        System.arraycopy(input, off, decodeBuffer, rngCount, len);
        rngCount += len;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null :
                decodeIndex < 1 ? null :
                        Display.getDisplay(midlet).getCurrent();
    }

    private void advanceStage() {
        decodeIndex++;
    }

    private static int readIntBE(byte[] bytes, int off) {
        return (bytes[off] & 0xff) << 24 |
                (bytes[off + 1] & 0xff) << 16 |
                (bytes[off + 2] & 0xff) << 8 |
                bytes[off + 3] & 0xff;
    }

    // Layout: version byte, 7-byte nonce, RC4 payload (length, marker, body) and a trailing SHA-1
    private byte[] decryptData(byte[] key, byte[] encrypted) {
        int encLength = encrypted.length;
        if (encLength >= 36 && encrypted[0] == resourceMode) {
            sha1Init();
            // The RC4 key is SHA-1 over the 7 nonce bytes followed by the caller's key, so each
            // nonce gives a different keystream.
            sha1Update(encrypted, 1, 7);
            sha1Update(key, 0, key.length);
            initRc4Key(sha1Digest());
            byte[] plain = new byte[encLength - 8];
            rc4Process(encrypted, 8, plain, 0, encLength - 8);
            // The check hashes the 8 unencrypted header bytes plus the decrypted length, marker
            // and body, and any differing digest byte rejects the input.
            sha1Init();
            sha1Update(encrypted, 0, 8);
            sha1Update(plain, 0, encLength - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[encLength - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int plainLen = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            // plainLen comes from the payload: a negative value throws, and a value below
            // encLength - 36 makes the copy throw.
            byte[] result = new byte[plainLen];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, encLength - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key is two 8-byte halves; a decoded half shorter than 8 bytes makes the
            // copy throw, and loadData then returns null.
            System.arraycopy(decodeString("4f17ghf@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("56484baf").getBytes(), 0, key, 8, 8);
            return decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = loadData();
            int offset = 0;
            // Each table entry becomes the decimal text of a 4-byte big-endian int taken in order
            // from offset 0; the image bytes are read from offset 80.
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("").append(
                        (data[offset] & 0xff) << 24 |
                                (data[offset + 1] & 0xff) << 16 |
                                (data[offset + 2] & 0xff) << 8 |
                                data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            backBuffer = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (backBuffer == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * The four black copies offset by one pixel are drawn first so the white text on top gets an
     * outline.
     */
    private static final void DrawEffect(Graphics gfx, String text, int x, int y) {
        gfx.setColor(0);
        gfx.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(0xffffff);
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void startMidlet() throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).startGame();
    }

    private void tick() {
    }

    /**
     * loadResources runs before the canvas is shown and may already have asked the MIDlet to
     * close.
     */
    public GameCanvas(MIDlet midlet) {
        frameMillis = 64;
        seedHigh = 2048L;
        // clockBase is static and is reset here so the splash always starts from zero.
        clockBase = 0L;
        GameCanvas.midlet = midlet;
        loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void run() {
        // The splash runs until clockBase reaches seedHigh, and clockBase only advances on frames
        // where the canvas is shown: 2048 / 64 gives 32 frames of about 64 ms each.
        for (; clockBase < seedHigh; ) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    } catch (Exception e) {
                    }
                    clockBase += frameMillis;
                    continue;
                }
                clockBase += frameMillis;
            }
        }
        // advanceStage must run before startMidlet, because timeMillis, getResourceStream and
        // getCurrentDisplayable return 0 or null until decodeIndex reaches 1.
        advanceStage();
        try {
            startMidlet();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * After the splash stage this paints nothing.
     */
    public void paint(Graphics graphics) {
        if (decodeIndex < 1) {
            if (measurementPhase < 20) {
                // Converts one table entry per paint, at most 20, so the conversion is spread over
                // the splash frames.
                stringTable[measurementPhase] = decodeString(stringTable[measurementPhase]);
                measurementPhase++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (backBuffer != null) {
                graphics.drawImage(backBuffer,
                        getWidth() / 2, getHeight() / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
    }

    public static boolean checkIntegrity0() {
        // Returns true on mismatch; clockBase is subtracted, so the result depends on how far the
        // splash loop ran (2048 once it has finished).
        return intSeed6 != hashString(stringTable[6]) - clockBase;
    }

    public static boolean checkIntegrity1() {
        return longSeed11 != hashString(stringTable[11]) - clockBase;
    }

    public static boolean checkIntegrity2() {
        return intSeed18 != hashString(stringTable[18]) - clockBase;
    }
}
