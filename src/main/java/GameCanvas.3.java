import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Renderable, SpriteNames, SceneNames, Runnable {
    public TileMap map;
    public EventQueue effects;
    public Sprite player;
    public static final int originX;
    public static final int originY;
    public static final int screenWidth;
    public static final int screenHeight;
    public int stageNumber;
    public int counter;
    public ImageBank counterSprites;
    public ImageBank iconsB;
    public ImageBank fontLarge;
    public ImageBank deadNumImages;
    public ImageBank buttonSprites;
    private Icons dialogBox;
    private short dialogScroll;
    private int dialogTextIndex;
    public String[] dialogLines;
    public ImageBank barSprites;
    public int barWidth;
    public int barHeight;
    private Icons cursor;
    public String[] labels;

    private int messageIndex;
    public int[][][] tileMap;

    private boolean cutsceneActive;
    private int cameraDelta;
    private int clampY;
    public Sprite boss;
    public int bossSpawnCount;
    public Sprite bossActor;
    public Sprite attached;
    private int baseY;
    private boolean gameOver;
    private byte animFlags;
    private int count;

    // Tells whether a map trigger lies within 15 pixels of the view; when jump is set,
    // also creates the trigger's object and removes the trigger from the map.
    private boolean processObject(int i, boolean jump) {
        if (map.triggers[i].x >= TileMap.cameraX - 15
                && map.triggers[i].x <= TileMap.cameraX + TileMap.viewWidth + 15
                && map.triggers[i].y >= TileMap.cameraY - 15
                && map.triggers[i].y <= TileMap.cameraY + TileMap.viewHeight + 15) {
            if (!jump) {
                return true;
            }
            if (map.triggers[i].name.equals("cavalry_dragon")) {
                spawnObject(7, map.triggers[i].x, map.triggers[i].y, map.triggers[i].direction != 8 ? (byte)1 : (byte)0, (byte)3, map.triggers[i].param);
            } 
                if (map.triggers[i].name.equals("mapAdorning_iceCream")) {
                    spawnObjectAt(53, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte)1 : (byte)0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_flower2")) {
                    spawnObjectAt(54, map.triggers[i].x,
                            map.triggers[i].y, 0,
                            map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0,(byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_coco")) {
                    spawnObjectAt(55, map.triggers[i].x, map.triggers[i].y, map.triggers[i].param,map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 1);
                } else if (map.triggers[i].name.equals("mapAdorning_flower1")) {
                    spawnObjectAt(56, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_cloud2")) {
                    spawnTimedObject(57, map.triggers[i].x, map.triggers[i].y, 1, 0, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_plane")) {
                    spawnTimedObject(58, map.triggers[i].x, map.triggers[i].y, 7, 1, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("mapAdorning_arrow")) {
                    spawnTimedObject(59, map.triggers[i].x, map.triggers[i].y, 7, 1, map.triggers[i].param, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("force_creeping")) {
                    spawnBullet(0, map.triggers[i].x, map.triggers[i].y, map.triggers[i].param, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("force_changeDirect")) {
                    spawnBullet(1, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("force_remember")) {
                    spawnBullet(2, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("cameraMove")) {
                    spawnPlatform(map.triggers[i].x, map.triggers[i].y, map.triggers[i].param, map.triggers[i].direction != 8 ? (byte) 1 : (byte) 0);
                } else if (map.triggers[i].name.equals("dailog")) {
                    spawnMarker(map.triggers[i].x, map.triggers[i].y, map.triggers[i].param);
                } else if (map.triggers[i].name.equals("number")) {
                    spawnTrigger(map.triggers[i].x, map.triggers[i].y, map.triggers[i].param, (byte) 0);
                } else if (map.triggers[i].name.equals("stage")) {
                    spawnStageItem(35, map.triggers[i].x, map.triggers[i].y, map.triggers[i].param);
                }
                
                 else if (map.triggers[i].name.equals("mapEat_apple")) {
                    spawnAt(11, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_banana")) {
                    spawnAt(10, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_capsule")) {
                    spawnAt(14, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_crystal")) {
                    spawnAt(15, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_energy")) {
                    spawnAt(16, map.triggers[i].x, map.triggers[i].y, 0);
                } else if (map.triggers[i].name.equals("mapEat_grape")) {
                    spawnAt(12, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_heat")) {
                    spawnAt(13, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_lolly")) {
                    spawnAt(8, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_meat")) {
                    spawnAt(9, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_smaMilk")) {
                    spawnAt(17, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("mapEat_bigMilk")) {
                    spawnAt(18, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } 
                
                
                
                else if (map.triggers[i].name.equals("enemy2")) {
                    spawnItemDefault(36, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy4")) {
                    spawnItemDefault(37, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy5")) {
                    spawnItemDefault(38, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy7")) {
                    spawnItemDefault(39, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy8")) {
                    spawnItem(40, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1, (byte) 2,
                              map.triggers[i].param);
                } else if (map.triggers[i].name.equals("enemy10")) {
                    spawnItem(41, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1, (byte) 2,
                              map.triggers[i].param);
                } else if (map.triggers[i].name.equals("enemy13")) {
                    spawnItemDefault(42, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("enemy15")) {
                    spawnItemDefault(44, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1);
                } else if (map.triggers[i].name.equals("boss1")) {
                    spawnItem(46, map.triggers[i].x, map.triggers[i].y,
                            map.triggers[i].direction == 8 ? 0 : 1, (byte) 0,
                            (byte) 1);
                } else if (map.triggers[i].name.equals("boss2")) {
                    spawnItem(47, map.triggers[i].x, map.triggers[i].y,map.triggers[i].direction == 8 ? 0 : 1, (byte) 0, 
                            (byte) 1);
                } else if (map.triggers[i].name.equals("organ_awl")) {
                    spawnSimple(60, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)4);
                } else if (map.triggers[i].name.equals("organ_fireball")) {
                    spawnSimple(61, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)4);
                } else if (map.triggers[i].name.equals("organ_flagstone")) {
                    spawnSimple(62, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)1);
                } else if (map.triggers[i].name.equals("organ_flower")) {
                    spawnSimple(63, map.triggers[i].x, map.triggers[i].y, 0, 0, (byte)4);
                } else if (map.triggers[i].name.equals("organ_sting")) {
                    spawnSimple(64, map.triggers[i].x, map.triggers[i].y, 0, map.triggers[i].direction == 8 ? 0 : 1, (byte)0);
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
                            (byte) 0, (byte) 4, map.triggers[i].param);
                } else if (map.triggers[i].name.equals("stools_jump_spring")) {
                    spawnJumpStool(68, map.triggers[i].x, map.triggers[i].y, 0,
                            (byte) 0, (byte) 0, (byte) 0);
                } else if (map.triggers[i].name.equals("stools_jump_lotusleaf")) {
                    spawnJumpStool(69, map.triggers[i].x, map.triggers[i].y, 0,
                            (byte) 0, (byte) 0, (byte) 0);
                }
                // Any trigger in range is dropped once jump is set, including names that matched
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
     * Walks backwards because processObject replaces map.triggers with a copy missing entry i.
     * That shifts only the later entries, so the lower indices still to be visited stay valid.
     */
    private void processAllObjects() {
        for (int i = map.triggers.length - 1; i >= 0; i--) {
            processObject(i, true);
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
            if (attached != null) {
                effects.remove(9, attached);
                attached = null;
            }
            clearDialog();
            clearDefiance();
            return;
        case 2:
            Audio.stop();
            // Both banks are loaded together in this case, so a non-null deadNumImages is taken to
            // mean counterSprites is loaded as well.
            if (deadNumImages != null) {
                deadNumImages.clear();
                counterSprites.clear();
            }
            Gfx.openPack("/deadNum.pak");
            deadNumImages = new ImageBank();

            for (int i = 0; i < 13; i++) {
                deadNumImages.add(Gfx.getImage(0 + i));
                new StringBuffer("deadNumImage:").append(i).toString();
            }

            Gfx.closePack();
            Gfx.openPack("/star.pak");
            counterSprites = new ImageBank();
            for (int i = 0; i < 3; i++) {
                counterSprites.add(Gfx.getImage(0 + i));
                new StringBuffer("starImage:").append(i).toString();
            }

            Gfx.closePack();

            count = 9;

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
            buttonSprites = new ImageBank();

            for (int i = 0; i <= 2; i++) {
                buttonSprites.add(Gfx.getImage(i));
                new StringBuffer("dailogImage: ").append(i).toString();
            }

            Gfx.closePack();
            // The button images must be loaded before sizing the box. Width is the screen minus
            // twice image 1's height minus 16. With a 240-pixel screen and a 10-pixel image 1 that
            // gives 204. Height is three image-0 heights minus the same 36.
            dialogBox = new Icons(1, screenWidth
                    - (buttonSprites.getImageHeight(1) << 1) - 16,
                    buttonSprites.getImageHeight(0) * 3
                            - (buttonSprites.getImageHeight(1) << 1) - 16,
                    -1, -65536, 0, 0);
            new StringBuffer("dailogText: ").append(dialogTextIndex).toString();

            dialogLines = Gfx.splitText(Gfx.readEntry("/talk.pak", dialogTextIndex),
                    '\n');
            dialogBox.lineSpacing = 8;
            return;
        case 7:
            clearDefiance();

            Gfx.openPack("/defiance.pak");
            barSprites = new ImageBank();
            barSprites.add(Gfx.getImage(0));

            cursor = new Icons(1, 74, 33, -16777216,
                    -65536, 0, 0);
            labels = Gfx.splitText(Gfx.readEntry("/defiance.pak",
                    1), '\n');
            // Chooses one of the split labels at random, so the defiance text must contain at
            // least one line.
            cursor.setText(labels[Gfx.random(0, labels.length - 1)]);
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
            int playerX = player.posX;
            int playerY = player.posY;
            spawnEffect(21, 0, player.posX, player.posY, 0, (byte)4, 0, 0);
            // Type 3 players are held in queue 3, all others in queue 8.
            effects.remove(player.type == 3 ? 3 : 8, player);
            effects.remove(8, boss);
            spawnObject(7, playerX, playerY, (byte)0, (byte)3, (byte)1);
            break;
        }
    }

    private final void clearDialog() {
        dialogLines = null;
        dialogScroll = 0;
        // dialogBox is released only when buttonSprites is set, since the two are created together
        // when a dialog opens.
        if (buttonSprites != null) {
            buttonSprites.clear();
            dialogBox.release();
            buttonSprites = null;
            buttonSprites = null;
        }
    }

    private final void clearDefiance() {
        barWidth = 0;
        barHeight = 0;
        animFlags = 0;
        // The bar images are cleared but the bank is kept for reuse.
        if (barSprites != null) {
            barSprites.clear();
        }
    }

    private final void loadSceneResources(int scene) {
        try {
            // Clears every sprite slot first, so only the sprites listed for this scene stay
            // referenced.
            for (int i = Game.spriteImages.length - 1; i >= 0; i--) {
                Game.spriteImages[i] = null;
                new StringBuffer("清空精灵:  ").append(i).toString();
            }

            for (int i = 0; i < SpriteNames.spriteIndexTable[scene].length; i++) {
                Gfx.openPack(new StringBuffer("/sprite/").append(
                        SpriteNames.spriteNames[SpriteNames.spriteIndexTable[scene][i]]).append(".pak")
                        .toString());
                Game.spriteImages[SpriteNames.spriteIndexTable[scene][i]] = new Image[Gfx.packEntries.length];
                new StringBuffer("读取需要精灵 :   /").append(
                        SpriteNames.spriteNames[SpriteNames.spriteIndexTable[scene][i]]).append(".pak")
                        .toString();
                for (int j = 0; j < Gfx.packEntries.length; j++) {
                    Game.spriteImages[SpriteNames.spriteIndexTable[scene][i]][j] = Gfx
                            .getImage(j);
                }
                new StringBuffer("读取需要精灵 :   ").append(i).toString();
                Gfx.closePack();
            }

            Gfx.openPack(new StringBuffer("/scene/").append(SceneNames.sceneFiles[scene])
                    .toString());
            map.tileImages = new Image[Gfx.packEntries.length];
            for (int i = 0; i < map.tileImages.length; i++) {
                map.tileImages[i] = Gfx.getImage(i);
                new StringBuffer("worldMain.mapRes[").append(i).append("]")
                        .append(i).toString();

            }
            Gfx.closePack();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Requests collection of the images released above before play starts.
        System.gc();

    }

    private final void enterLevel() {
        stageNumber = Game.readRecord(1);
        counter = Game.readRecord(0);
        loadPlayerStats();
        resetState();
        Game.resetTimer();

        // Done only on the first entry. The background pack chosen here by stageNumber is not
        // reloaded on later stages while iconsB stays loaded.
        if (iconsB == null) {
            Gfx.openPack("/gameImage.pak");
            iconsB = new ImageBank();

            for (int i = 0; i < 13; i++) {
                iconsB.add(Gfx.getImage(0 + i));
                new StringBuffer("playerStu:").append(i).toString();
            }

            Gfx.closePack();
            if (fontLarge != null) {
                fontLarge.clear();
            }
            if (stageNumber < 6) {
                Gfx.openPack("/mapBack0.pak");
            } else {
                Gfx.openPack("/mapBack1.pak");
            }

            fontLarge = new ImageBank();
            fontLarge.add(Gfx.getImage(0));
            Gfx.closePack();
        }
        if (map != null) {
            map = null;
        }

        // The map must exist before loadSceneResources, which fills map.tileImages.
        map = new TileMap(stageNumber);
        loadSceneResources(stageNumber);
        // Half and quarter of the screen, e.g. 120, 160, 60, 80 for a 240x320 screen.
        map.setClamping(screenWidth >> 1, screenHeight >> 1, screenWidth >> 2,
                screenHeight >> 2);
        effects = new EventQueue();
        for (int i = map.triggers.length - 1; i >= 0; i--) {
            if (map.triggers[i].name.equals("player")) {
                spawnPlayer(3, map.triggers[i].x,
                        map.triggers[i].y,
                        map.triggers[i].direction == 8 ? (byte) 0 : (byte) 1,
                        (byte) 3);

                cameraDelta = map.triggers[i].x;
                clampY = map.triggers[i].y;

                new StringBuffer("创建坐标creatPlayerXPos:  ").append(cameraDelta)
                        .append("创建坐标creatPlayerYPos:  ").append(clampY)
                        .toString();

                // Stage 0 starts with both flags set; no other stage sets them here.
                if (stageNumber == 0) {
                    cutsceneActive = true;
                    gameOver = true;
                }

                spawnTimedObject(31, 1, originX + screenWidth
                        - 62, originY + screenHeight,
                        0, 0, 0, (byte) 3);

                spawnEffect(25, 0, TileMap.cameraX + 7,
                        TileMap.cameraY + 25, 0, (byte) 4, 0, 0);
            }
            new StringBuffer("+++++++++++++++ : ").append(map.triggers[i].name)
                    .toString();
        }

        if (stageNumber == 1) {
            spawnEffect(25, 0, TileMap.cameraX + 7,
                    TileMap.cameraY + 25, 0, (byte) 4, 0, 0);
        }
        // Must come after the player trigger has been spawned, because the scrollTo below reads
        // player and would fail if no "player" trigger set it. Triggers are tested against the
        // camera as it stands before this scroll.
        processAllObjects();
        // Leads the view by an eighth of the screen in the facing direction, e.g. 30 pixels on a
        // 240-pixel-wide screen.
        map.scrollTo(player.facing == 1 ? player.posX - screenWidth / 8
                : player.posX + screenWidth / 8, player.posY, 100, 100);
        Gfx.progress = 100;
        Game.setPhase(1);

        int map_id;

        // Stages 5 and 9 use track 0, stages below 5 track 2, and stages 6 to 8 track 3. Any other
        // stage returns here without stopping or changing the current audio.
        if (stageNumber == 5 || stageNumber == 9) {
            map_id = 0;
        } else if (stageNumber < 5) {
            map_id = 2;
        } else if (stageNumber > 5 && stageNumber < 9) {
            map_id = 3;
        } else {
          return;
        }
        loadStage(map_id);
    }

    private static void loadStage(int map_id) {
        // Stops the current track before the new one starts.
        Audio.stop();
        Audio.play(map_id);
    }

    private final void updateCamera() {
        if (player != null) {
            // On stage 1 the camera ignores the player and moves 2 pixels right on every call. The
            // prefix += stores and returns the new value.
            map.scrollTo(stageNumber == 1 ? messageIndex += 2
                    : (player.facing == 1 ? player.posX - screenWidth / 8 : player.posX + screenWidth / 8), player.posY, 25, 25);
            processAllObjects();
        }
    }

    // Starts an animation and applies its script: the first entry holds flags that say which
    // of the following entries set the horizontal and vertical speed.
    private final boolean applyScript(Sprite sprite, int action, int dirX, int dirY) {
        sprite.tick = 0;
        sprite.setAnimation(action, 0);
        int flags;
        int index = 1;
        if (Gfx.hasFlag(flags = tileMap[sprite.type][action][0], 1)) {
            turnAtWall(sprite, dirX);
        }
        if (Gfx.hasFlag(flags, 2)) {
            sprite.speedX = (sprite.facing == 0 ? 1 : -1)
                    * tileMap[sprite.type][action][index++];
        } else if (Gfx.hasFlag(flags, 4)) {
            sprite.speedX = dirX * tileMap[sprite.type][action][index++];
        }
        if (Gfx.hasFlag(flags, 8)) {
            sprite.speedY = dirY * tileMap[sprite.type][action][index++]
                    + baseY;
        }
        // This overrides any speedY set under flag 8, reading the entry after it without advancing
        // index.
        if (Gfx.hasFlag(flags, 16)) {
            sprite.speedY = tileMap[sprite.type][action][index];
        }
        return true;
    }
    
}
