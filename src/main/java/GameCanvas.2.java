import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Renderable, SpriteNames, Updatable, Runnable {

    public EventQueue effects;
    /**
     * Static, so one value is shared by every instance and is read by the constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    private int messageIndex;
    public int[][][] tileMap;
    public int[][][] collisionMap;
    public boolean paused;
    private int cursorX;
    private int cursorY;
    private int laserPower;
    private int dragDx;
    private int deadY;
    private int dragDy;
    private int fireCooldown;
    private int highScore;
    private boolean dirty;
    private int attackCooldown;
    private int score;
    private int lives;
    public int bossSpawnCount;
    private byte[] patrolSequence;
    private boolean saveLoaded;
    private int[] actionKeys;
    private boolean gameOver;
    private int bonusTimer;
    private byte lastKey;
    private byte lastDir;

    public GameCanvas() {
        // Reads the static screenWidth, so that value must be set before a GameCanvas is built;
        // otherwise this starts at 0. With a width of 240 it starts at 120.
        messageIndex = screenWidth >> 1;

        // Per-tile data, indexed by tile id and then by frame; unused ids and frames stay null
        int[][][] tiles = new int[70][][];
        // Only ids 3 to 7, 25, 36 to 47 and 60 to 64 are filled. Any other id from 0 to 69 gives
        // null, and ids of 70 or more are out of bounds.
        tiles[3] = new int[][]{
                {13, 0, 0}, {13, 5, 0}, {5, 0}, {13, 0, 0}, {13, 2, 0}, {13, 0, 23},
                {4, 0}, {21, 0, -8}, {13, 0, 0}, {21, 0, -8}, {13, 0, 0}, {5, 0},
                {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 0, 0}, {13, 5, 0}, {13, 0, 23},
                {5, 0}, {12, 0, 0}, {13, 0, 23}, {4, 0}, {5, 0}, {21, 0, -40}};
        // Rows differ in length: one, two or three values, as in {1}, {9, 25} and {13, 0, 0}. Code
        // reading a row must check its length before indexing into it.
        tiles[4] = new int[][]{
                {13, 0, 0}, {13, 4, 0}, {9, 25}, {1}, {21, 4, -10}, {21, 0, 0},
                null, null, {21, 0, -8}};
        tiles[5] = new int[][]{
                {13, 0, 0}, {13, 3, 0}, {9, 18}, {1}, {21, 4, -10}, {21, 0, 0},
                null, null, {21, 0, -8}};
        tiles[6] = new int[][]{
                {13, 0, 0}, {13, 4, 0}, {9, 23}, {1}, {21, 4, -10}, {21, 0, 0},
                {20, 0, -26}, {20, 0, -15}, {21, 0, -8}};
        tiles[7] = new int[][]{
                {13, 0, 0}, {13, 0, 0}, null, null, {21, 0, 0},
                null, null, null, {21, 0, 0}, {21, 0, 0}};
        tiles[25] = new int[][]{{20, 0, 0}, {20, 0, 0}, {20, 0, 0}, {20, 0, 0}};
        tiles[36] = new int[][]{
                {12, 0, 0}, {12, 4, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null};
        tiles[37] = new int[][]{
                {12, 0, 0}, {12, 2, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null, null};
        tiles[38] = new int[][]{
                {12, 0, 0}, {12, 2, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null, null};
        tiles[39] = new int[][]{
                {12, 0, 0}, {12, 3, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, null, null, {12, 0, 0}};
        tiles[40] = new int[][]{
                {12, 0, 0}, {12, 3, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        tiles[41] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        tiles[42] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, {12, 0, 0}, null, null, null};
        tiles[43] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        tiles[44] = new int[][]{
                {12, 0, 9}, {12, 0, 9}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        tiles[45] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, null, null, null, null};
        tiles[46] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        tiles[47] = new int[][]{
                {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {20, 0, -11},
                {12, 0, 0}, {8, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        tiles[60] = new int[][]{{12, 0, 0}, {12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        tiles[61] = new int[][]{{12, 0, 0}};
        tiles[62] = new int[][]{{12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        tiles[63] = new int[][]{{12, 0, 0}, {12, 0, 0}, {12, 0, 0}};
        tiles[64] = new int[][]{{12, 0, 0}};
        // The array itself is stored, not copied. The field is public, so changes made through it
        // from outside reach this instance.
        tileMap = tiles;

        // Collision data laid out the same way as the tile data
        int[][][] collisions = new int[70][][];
        // Each collision table must keep the same row count and the same null positions as the
        // tile table for that id. For example, tiles[3] and collisions[3] both hold 24 rows, and
        // tiles[40] and collisions[40] are both null from row 8 on.
        collisions[3] = new int[][]{
                {4}, {4}, {2}, {3, 0}, {4}, {2}, {2}, {2}, {3, 2}, {2}, {3, 0}, {3, 6},
                {3, 0}, {4}, {3, 15}, {4}, {4}, {2}, {2}, {3, 0}, {2}, {2}, {3, 21}, {2}};
        collisions[4] = new int[][]{{4}, {4}, {2}, {2}, {2}, {3, 0}, null, null, {2}};
        collisions[5] = new int[][]{{4}, {4}, {2}, {2}, {2}, {3, 0}, null, null, {2}};
        collisions[6] = new int[][]{{4}, {4}, {2}, {2}, {2}, {4}, {4}, {4}, {2}};
        collisions[7] = new int[][]{{3, 1}, {4}, null, null, {2}, null, null, null, {2}, {4}};
        collisions[25] = new int[][]{{4}, {3, 0}, {3, 0}, {3, 0}};
        collisions[36] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {3, 1}, {3, 1}, null, null};
        collisions[37] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {3, 1}, null, null, null};
        collisions[38] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {4}, null, null, null};
        collisions[39] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {3, 1}, null, null, {3, 0}};
        collisions[40] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        collisions[41] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        collisions[42] = new int[][]{
                {3, 1}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, {4}, null, null, null};
        collisions[43] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        collisions[44] = new int[][]{
                {4}, {4}, {4}, {4}, {4}, {4}, {2}, {4}, null, null, null, null};
        collisions[45] = new int[][]{
                {2}, {3, 2}, {2}, {4}, {4}, {2}, {2}, {4}, null, null, null, null};
        collisions[46] = new int[][]{
                {3, 1}, {4}, {4}, {4}, {4}, {2}, {2}, {3, 1}, {3, 1}, {3, 1}, {3, 1}, {3, 1}};
        collisions[47] = new int[][]{
                {4}, {3, 0}, {4}, {4}, {4}, {2}, {2}, {2, 1}, {3, 0}, {3, 10}, {3, 0}, {3, 0}};
        collisions[60] = new int[][]{{3, 1}, {3, 2}, {2}, {2}};
        collisions[61] = new int[][]{{4}};
        collisions[62] = new int[][]{{4}, {3, 2}, {3, 0}};
        collisions[63] = new int[][]{{3, 1}, {3, 2}, {2}};
        collisions[64] = new int[][]{{4}};
        collisionMap = collisions;

        // Apart from attackCooldown, bossSpawnCount, patrolSequence and actionKeys, these
        // assignments repeat the values Java already gives fields by default.
        paused = false;
        cursorX = 0;
        cursorY = 0;
        laserPower = 0;
        dragDx = 0;
        deadY = 0;
        dragDy = 0;
        fireCooldown = 0;
        highScore = 0;
        dirty = false;
        // Unlike the other counters, this one starts at 10 rather than 0.
        attackCooldown = 10;
        score = 0;
        lives = 0;
        bossSpawnCount = 2;
        // Four entries, with 1 at both the first and third positions. Code that steps through it
        // must stay within indexes 0 to 3.
        patrolSequence = new byte[]{1, 8, 1, 9};
        saveLoaded = false;
        // Six entries, so indexes run from 0 to 5.
        actionKeys = new int[]{8, 10, 11, 12, 17, 18};
        gameOver = false;
        bonusTimer = 0;
        lastKey = 0;
        lastDir = 0;
    }
}
