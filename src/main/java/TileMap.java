/*
 * Loads one level's tile grid from a binary resource and derives a collision class for each cell
 * from flag bits in its tile id. That grid clips sprite motion one pixel at a time, and a sprite
 * can also ride on a platform sprite. One camera, held in static fields shared by every instance,
 * eases toward a target and is kept inside the map once setClamping has enabled it. render draws
 * the visible tiles, then the flash fill, the game overlay and the sprites, which are rebuilt into
 * five layers and sorted by y on each call. Shake and flash advance through their update methods,
 * and applyShake offsets a Graphics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tile map level: tiles, collision, camera and sprite layers. */
public final class TileMap implements SpriteNames {

    // Camera / viewport mirrored from Game.
    public static int cameraX = Game.viewX;
    /**
     * The camera is static, so all maps share it. The constructor resets it to 0,0, replacing the
     * Game values copied here when the class loads.
     */
    public static int cameraY = Game.viewY;
    public static final int screenWidth = Game.screenWidth;
    public static final int screenHeight = Game.screenHeight;

    // Map geometry and tile data.
    public int mapWidthPx;
    public int mapHeightPx;
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;

    public int[][] tileIds;
    public byte[][] collisionGrid;

    // Tile / background images.
    public Image[] tileImages;
    public Background[] triggers;

    public boolean shakeHorizontal;
    public boolean shakeVertical;
    public byte shakeAmplitude;
    public byte shakeOffset;
    public byte shakeTicks;

    public boolean clampX;
    public boolean clampY;
    public boolean ready;
    private int currentTileId;

    private int tileTransform = 0;

    private int firstRow;
    private int firstCol;
    private int visibleRows;
    private int visibleCols;

    public Sprite[][] spriteLayers;

    public int flashColor;

    public int flashTimer;

    public TileMap(int levelIndex) {
        resetCamera();
        ready = true;
        loadScene(Updatable.levelNames[levelIndex]);
        Sprite.init(levelIndex);
    }

    /** Resets the camera to the top-left corner of the world. */
    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Reads a tile map from {@code /scene/<fileName>.bin} on the jar.
     */
    private void loadScene(String fileName) {
        DataInputStream in = null;
        // When GameCanvas.checkIntegrity1 returns true, nothing is read and the grid arrays stay
        // null.
        if (GameCanvas.checkIntegrity1()) {
            return;
         }
        // File layout, big-endian as DataInputStream reads it: map height and width (shorts), tile
        // height and width (bytes), rows and columns (shorts), then rows times columns tile ids
        // row by row (shorts). After that come a trigger count and, for each trigger, a UTF
        // string, a byte, two shorts and two bytes.
        try {
            StringBuffer path = new StringBuffer("/scene/");
            path.append(fileName).append(".bin");
            in = new DataInputStream(
                    GameCanvas.getResourceStream("".getClass(), path.toString()));

            // Map dimensions.
            mapHeightPx = in.readShort();
            mapWidthPx = in.readShort();

            // Tile size.
            tileHeight = in.readByte();
            tileWidth = in.readByte();

            // Grid size.
            rows = in.readShort();
            columns = in.readShort();

            // Tile ids and collision grid.
            tileIds = new int[rows][columns];
            collisionGrid = new byte[rows][columns];

            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    // Id -1 marks an empty cell. Otherwise bits 1024, 2048, 4096 and 8192 select
                    // collision class 0, 1, 2 or 3. They are tested in that order, so the lowest
                    // set bit wins, and with none set the class is -1. Example: 3077 (1024 + 2048
                    // + 5) gives class 0.
                    tileIds[y][x] = in.readShort();
                    if(tileIds[y][x] != -1) {
                        if((tileIds[y][x] & 1024) != 0)
                            collisionGrid[y][x] = 0;
                        else if((tileIds[y][x] & 2048) != 0)
                            collisionGrid[y][x] = 1;
                        else if((tileIds[y][x] & 4096) != 0)
                            collisionGrid[y][x] = 2;
                        else if((tileIds[y][x] & 8192) != 0)
                            collisionGrid[y][x] = 3;
                        else
                            collisionGrid[y][x] = -1;
                    } else {
                        collisionGrid[y][x] = -1;
                    }
                    
                }
            }

            // Trigger entries.
            short triggerCount = in.readShort();
            triggers = new Background[triggerCount];
            for (int i = 0; i < triggers.length; i++){                 
                // Java evaluates these arguments left to right, which keeps the reads in file
                // order.
                triggers[i] = new Background(in.readUTF(), in.readByte(),
                        in.readShort(), in.readShort(), 
                        in.readByte(), in.readByte());
            }
            in.close();
        } catch (Exception err) {

            // A failed read is printed and ends loading; fields already read keep their values.
            err.printStackTrace();
        }
    }

    /**
     * Horizontal movement goes first, so the vertical scan sees the updated x. Each clamp method
     * either shortens the velocity and returns true, leaving the move to this method, or makes the
     * full move itself and returns false. Either way each axis moves once, and a zero velocity
     * skips its axis.
     */
    public final void resolveMovement(Sprite actor) {
        if (actor.vx != 0) {
            if (clampHorizontalMove(actor)) {
                actor.moveBy(actor.vx, 0);
            }
        }

        if (actor.vy != 0) {
            if (!clampVerticalMove(actor)) {
                return;
            }

            actor.moveBy(0, actor.vy);
        }
    }

    /** Vertical movement with full collision (ground, carry, etc.). */
    private boolean clampVerticalMove(Sprite actor) {
        // Scans one pixel at a time from 0 toward vy and stops at the first blocked offset, the
        // same as the horizontal scan. Example: vy = 5 with offset 3 blocked gives vy = 2.
        int step;
        if (actor.vy > 0) {
            for (step = 0; step <= actor.vy; step++) {
                // isBlockedVertical can itself move the actor while it rides a platform, so the
                // scan may shift the actor before vy is set.
                if (isBlockedVertical(actor, step)) {
                    // If offset 0 is already blocked, vy becomes -1 and the actor is moved one
                    // pixel back up.
                    actor.vy = step - 1;
                    return true;
                }
            }
        } else {
            for (step = 0; step >= actor.vy; step--) {
                if (isBlockedVertical(actor, step)) {
                    actor.vy = step + 1;
                    return true;
                }
            }
        }
        actor.moveBy(0, actor.vy);
        return false;
    }

    private boolean clampHorizontalMove(Sprite actor) {
        int step;
        if (actor.vx > 0) {
            for (step = 0; step <= actor.vx; step++) {
                if (isBlockedHorizontal(actor, step)) {
                    // The first blocked offset s sets vx to s - 1. For example, vx = 6 with offset
                    // 4 blocked moves 3 pixels, and a block at offset 0 gives -1, a one-pixel push
                    // back to the left.
                    actor.vx = step - 1;
                    return true;
                }
            }
        } else {
            for (step = 0; step >= actor.vx; step--) {
                if (isBlockedHorizontal(actor, step)) {
                    // Moving left, the first blocked offset s gives vx = s + 1. For example, vx =
                    // -5 with offset -2 blocked moves -1.
                    actor.vx = step + 1;
                    return true;
                }
            }
        }
        actor.moveBy(actor.vx, 0);
        return false;
    }

    /**
     * Returns true when the actor's left or right edge, shifted by the offset, touches a class-0
     * cell anywhere from y - height down to y. Samples outside the grid count as no
     * collision.
     */
    private boolean isBlockedHorizontal(Sprite actor, int left) {
        int right;
        if (GameCanvas.checkIntegrity1()) {
            return false;
         }
        // Each edge is x plus or minus half the width, shifted by the probe offset. Example: x 40,
        // width 16 and offset 3 give left 35 and right 51.
        right = left + actor.x + (actor.width >> 1);
        left += actor.x - (actor.width >> 1);
        for (int y = (actor.y - actor.height);
                y <= actor.y; y++) {
            // Division truncates toward zero, so a left edge from -1 to -(tileWidth - 1) maps to
            // column 0 and is still tested. A skipped sample does not end the scan.
            if ((y / tileHeight) > (rows - 1) || (right / tileWidth) > (columns - 1) || (y / tileHeight) < 0 || (left / tileWidth) < 0) {
                continue;
            }

            if (collisionGrid[y / tileHeight][right / tileWidth] == 0
                    || collisionGrid[y / tileHeight][left / tileWidth] == 0) {
                return true;
            }
        }

        return false;
    }

    private boolean isBlockedVertical(Sprite actor, int downward) {
        // y is the foot row; yHead lies height pixels above it, both shifted by the probe offset.
        int yFoot = downward + actor.y;
        int yHead = downward + actor.y - actor.height;

        // While riding a platform, reaching the platform's top (y minus boxHeight(2)) counts
        // as blocked. The actor is then carried by the platform's vy and, where not blocked, by
        // its vx.
        if (actor != null && actor.attached) {
            int groundOffset = actor.attachedTo.boxHeight(2);

            // Together the two tests hold only when yFoot equals the platform top exactly.
            if (yFoot >= actor.attachedTo.y - groundOffset
                    && (yFoot - 1) < ((actor.attachedTo.y - groundOffset))) {
                actor.moveBy(0, actor.attachedTo.vy);
                if (!isBlockedHorizontal(actor, actor.attachedTo.vx)) {
                    actor.moveBy(actor.attachedTo.vx, 0);
                }
                return true;
            }
        }

        // Unlike the horizontal test, a sample outside the grid ends the whole test with false
        // instead of being skipped.
        int xStart = actor.x - (actor.width / 2);
        int xEnd = actor.x + (actor.width / 2);
        for (int x = xStart; x <= xEnd; x++) {
            // && binds tighter than ||, so class 1 blocks only when the foot pixel's row is class
            // 1 and the row just above it is -1, that is, when the foot first enters a class-1
            // cell from empty space. yHead + height equals yFoot. Classes 2 and 3 never block
            // here.
            if (downward > 0) {
                if ((yFoot / tileHeight) > (rows - 1) || (x / tileWidth) > (columns - 1) || (yHead / tileHeight) < 0 || (x / tileWidth) < 0) {
                    return false;
                }

                if (collisionGrid[yFoot / tileHeight][x / tileWidth] == 0
                        || collisionGrid[yHead / tileHeight][x / tileWidth] == 0
                        || (collisionGrid[(yHead + actor.height) / tileHeight][x / tileWidth] == 1)
                        && (collisionGrid[(yHead - 1 + actor.height) / tileHeight][x / tileWidth] == -1)) {
                    return true;
                }
            } else {
                // Moving up, or probing offset 0, only class 0 blocks, so class-1 cells can be
                // entered from below.
                if ((yFoot / tileHeight) > (rows - 1) || (x / tileWidth) > (columns - 1) || (yHead / tileHeight) < 0 || (x / tileWidth) < 0) {
                    return false;
                }
                if (collisionGrid[yFoot / tileHeight][x / tileWidth] == 0
                        || collisionGrid[yHead / tileHeight][x / tileWidth] == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A carrier attaches only while it is unattached and falling (vy > 0) over the platform; the
     * early return skips the detach check on that call. It detaches once it leaves the bounds of
     * the sprite it is attached to, whichever platform is passed in.
     */
    public final void updateCarry(Sprite carrier, Sprite platform) {
        if (!carrier.attached && carrier.vy > 0 && isStandingOn(carrier, platform)) {
            carrier.attached = true;
            carrier.attachedTo = platform;
            return;
        }

        if (carrier.attachedTo != null && !isStandingOn(carrier, carrier.attachedTo)) {
            carrier.attachedTo = null;
            carrier.attached = false;
        }
    }

    private static boolean isStandingOn(Sprite carrier, Sprite platform) {
        // The horizontal bounds are strict, and the carrier's foot must be above the platform's
        // y.
        int halfWidth = platform.boxWidth(2) >> 1;
        // Example: platform x 100 with boxWidth(2) 40 gives halfWidth 20, so a carrier x from 81
        // to 119 qualifies.
        if ((carrier.x > platform.x - halfWidth)
                && (carrier.x < platform.x + halfWidth)
                && carrier.y < platform.y) {
            return true;
        }

        return false;
    }

    /** Lets the camera move on both axes; the arguments are ignored. */
    public final void setClamping(int p1, int p2, int p3, int p4) {
        clampX = true;
        clampY = true;
    }

    /**
     * The values are only stored here; updateShake counts them down and applyShake uses the
     * offset.
     */
    public final void startShake(boolean horizontal, boolean vertical, byte amplitude, byte ticks) {
        shakeHorizontal = horizontal;
        shakeVertical = vertical;

        shakeAmplitude = amplitude;
        shakeTicks = ticks;
    }

    public final void updateShake() {
        // A shake on either axis counts down; once it ends all shake state is cleared.
        // Example: amplitude 4 and ticks 4 give offsets +3, -2, +1, 0, then a reset.
        if ((shakeVertical || shakeHorizontal) && shakeTicks-- > 0) {
            // Amplitude never drops below 0, and the offset's sign flips with the parity of the
            // remaining ticks.
            shakeAmplitude = shakeAmplitude <= 0 ? 0 : (byte) (shakeAmplitude - 1);
            shakeOffset = shakeAmplitude;
            if (shakeTicks % 2 == 0) {
                shakeOffset *= -1;
            }
        } else {
            // The test above post-decrements shakeTicks to -1 when it reaches 0 during a shake, so
            // it is reset to 0 here.
            shakeVertical = false;
            shakeHorizontal = false;
            shakeTicks = 0;
            shakeAmplitude = 0;
            shakeOffset = 0;
        }
    }

    /**
     * Vertical shake takes precedence, so only one axis is offset. Graphics.translate adds to the
     * current translation, so the offset applies to everything drawn later with g.
     */
    public final void applyShake(Graphics g) {
        if (shakeVertical) {
            g.translate(0, shakeOffset);
        } else if (shakeHorizontal) {
            g.translate(shakeOffset, 0);
        }
    }

    public final void scrollTo(int targetX, int targetY, int ratioX, int ratioY) {
        followTarget(targetX, targetY, ratioX, ratioY, 1, 1);
    }

    private void followTarget(int targetX, int targetY, int ratioX, int ratioY, int minStepX, int minStepY) {
        if (GameCanvas.checkIntegrity0()) {
            return;
         }
        // The wanted camera position puts the target at screen center. Each call moves ratio
        // percent of the gap, truncated, but at least minStep toward it. Example: camera 0, target
        // x 170, screen width 240 give want 50; ratio 10 moves 5, while a gap of 5 gives 0, raised
        // to 1.
        int wantX = targetX - (screenWidth >> 1);
        int wantY = targetY - (screenHeight >> 1);

        int deltaX = 0;
        if (wantX != cameraX) {
            deltaX = ((wantX - cameraX) * ratioX) / 100;
            if (Math.abs(deltaX) < minStepX) {
                deltaX = (wantX < cameraX) ? -minStepX : minStepX;
            }
        }

        int deltaY = 0;
        if (wantY != cameraY) {
            deltaY = ((wantY - cameraY) * ratioY) / 100;
            if (Math.abs(deltaY) < minStepY) {
                deltaY = (wantY < cameraY) ? -minStepY : minStepY;
            }
        }

        setCamera(cameraX + deltaX, cameraY + deltaY);
    }

    /**
     * An axis changes only when its clamp flag is set, so the camera stays put until setClamping
     * runs.
     */
    private void setCamera(int x, int y) {
        // X is floored at 0 before the right-edge limit is applied, so a map narrower than the
        // screen ends with a negative cameraX (width 160, screen 240 gives -80). Y applies its
        // bottom limit first and then floors at 0. X measures the map as columns * tileWidth, and
        // Y uses mapHeightPx.
        if (clampX) {
            cameraX = x;
            cameraX = (cameraX > 0) ? cameraX : 0;
            cameraX = ((cameraX + screenWidth) > (columns * tileWidth))
                    ? ((columns * tileWidth) - screenWidth) : cameraX;
        }

        if (clampY) {
            cameraY = y;
            cameraY = ((cameraY + screenHeight) > mapHeightPx)
                    ? (mapHeightPx - screenHeight) : cameraY;
            cameraY = (cameraY > 0) ? cameraY : 0;
        }
    }

    private void drawTiles(Graphics g) {
        if (ready) {
            // A negative camera starts drawing at row or column 0. One extra row and column cover
            // tiles cut by the view edge.
            firstRow = cameraY < 0 ? 0 : (cameraY / tileHeight);
            firstCol = cameraX < 0 ? 0 : (cameraX / tileWidth);
            visibleRows = (Game.viewHeight / tileHeight) + 1;
            visibleCols = (Game.viewWidth / tileWidth) + 1;

            // Caps the last index at length - 1 for the inclusive loops below. Example: 20 rows
            // with firstRow 15 and visibleRows 10 becomes 4, drawing rows 15 to 19.
            if ((firstRow + visibleRows) >= tileIds.length) {
                visibleRows = (tileIds.length - 1) - firstRow;
            }
            if ((firstCol + visibleCols) >= tileIds[0].length) {
                visibleCols = (tileIds[0].length - 1) - firstCol;
            }

            for (int y = firstRow; y <= (firstRow + visibleRows); y++) {
                for (int x = firstCol; x <= (firstCol + visibleCols); x++) {
                    // An exception in one cell is swallowed, leaving only that tile undrawn.
                    try {
                        if (tileIds[y][x] >= 0) {
                            // The low 8 bits pick the tile image; the higher bits carry flip and
                            // collision flags.
                            currentTileId = (tileIds[y][x] & 255);
                            int _x = (x * tileWidth) - cameraX;
                            int _y = (y * tileHeight) - cameraY;

                            // Bits 256 and 512 map to MIDP Sprite transform values. Both set give
                            // 3 (TRANS_ROT180), 256 alone gives 1 (TRANS_MIRROR_ROT180, a vertical
                            // flip) and 512 alone gives 2 (TRANS_MIRROR, a horizontal flip).
                            if (tileIds[y][x] < 255) {
                                tileTransform = 0;
                            } else {
                                if ((tileIds[y][x] & 768) == 768) {
                                    tileTransform = 3;
                                } else if (Gfx.hasFlag(tileIds[y][x], 256)) {
                                    tileTransform = 1;
                                } else if (Gfx.hasFlag(tileIds[y][x], 512)) {
                                    tileTransform = 2;
                                } else {
                                    tileTransform = 0;
                                }
                            }

                            if (tileTransform == 0) {
                                g.drawImage(tileImages[currentTileId], _x, _y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // The source is one tile from the image origin, and drawRegion
                                // treats anchor 0 as TOP | LEFT.
                                g.drawRegion(tileImages[currentTileId], 0, 0, tileWidth, tileHeight, tileTransform, _x, _y, 0);
                            }
                        }

                    } catch (Exception err) {
                    }
                }
            }
        }
    }

    private void resetSpriteLayers() {
        // There are five layers, so each sprite's layer must be 0 to 4.
        spriteLayers = new Sprite[5][0];
    }

    private void sortSpriteLayers() {
        for (int i = 0; i < spriteLayers.length; i++) {
            Sprite[] layer = spriteLayers[i];

            // Bubble sort by y ascending, so sprites lower on screen are painted later and
            // appear in front.
            for (int j = (layer.length - 1); j > -1; j--) {
                for (int k = 0; k < j; k++) {
                    // The strict comparison keeps sprites with equal y in their insertion order.
                    if (layer[k].y > layer[k
                            + 1].y) {
                        Sprite temp = layer[k];
                        layer[k] = layer[k + 1];
                        layer[k + 1] = temp;
                    }
                }
            }
        }
    }

    private void drawSprites(Graphics g) {
        // Layers are rebuilt from EventQueue.groups on every draw, then sorted and painted from
        // layer 0 up, so higher layers cover lower ones.
        resetSpriteLayers();
        for (int i = 0; i < EventQueue.groups.length; ++i) {
            Sprite[] _objects = EventQueue.groups[i];
            for (int j = 0; j < _objects.length; ++j) {
                insertSprite(_objects[j]);
            }
        }

        sortSpriteLayers();
        paintSpriteLayers(g);
    }

    private void paintSpriteLayers(Graphics g) {
        for (int i = 0; i < spriteLayers.length; i++) {
            Sprite[] layer = spriteLayers[i];

            for (int j = 0; j < layer.length; j++) {
                layer[j].draw(g);
            }
        }
    }

    private void insertSprite(Sprite actor) {
        // index starts at the end of the array. Entries here were filed under this same layer
        // value during the rebuild, so the comparison below finds no earlier slot and sprites are
        // appended in group order before the y sort.
        int index = spriteLayers[actor.layer].length;

        for (int i = 0; i < spriteLayers[actor.layer].length; i++) {
            if (actor.layer > spriteLayers[actor.layer][i].layer) {
                index = i;
                break;
            }
        }

        spriteLayers[actor.layer]
                = Sprite.insertSlot(spriteLayers[actor.layer],
                        index, 1);
        spriteLayers[actor.layer][index] = actor;
    }

    public final void updateFlash() {
        if (flashTimer > 0) {
            // While the timer is positive, the fill alternates between opaque black and opaque
            // white on the parity of Gfx.tick.
            flashColor = (Gfx.tick % 2 == 0) ? 0xFF000000 : 0xFFFFFFFF;
        }
        decayFlash();
    }

    private void decayFlash() {
            // Decrements on every call with no floor, so the timer goes below zero; only positive
            // values draw.
            --flashTimer;
    }

    private void drawFlash(Graphics g) {
        if (flashTimer > 0) {
            Gfx.fillRect(g, Game.viewX, Game.viewY, Game.screenWidth, Game.screenHeight, flashColor);
        }
    }
    
    public final void render(Graphics g) {
        // The flash is drawn over the tiles but before the overlay and sprites, so sprites stay
        // visible above it.
        drawTiles(g);
        drawFlash(g);
        Game.paintOverlay(g);
        drawSprites(g);
    }
}
