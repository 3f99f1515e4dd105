import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Renderable, SpriteNames, Updatable, Runnable {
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
    private Icons dialogBox;
    private short dialogScroll;
    private int dialogTextIndex;
    public String[] dialogLines;
    public int barWidth;
    public int barHeight;
    public String[] labels;
    public int[][][] tileMap;
    public int[][][] collisionMap;
    public int frame;
    public boolean paused;
    private boolean cutsceneActive;
    private int cameraDelta;
    private int clampY;
    private int cursorX;
    private int cursorY;
    private int dragDx;
    private int deadY;
    private int dragDy;
    private int fireCooldown;
    private boolean dirty;
    private boolean dragging;
    public Sprite boss;
    private int bulletEnergy;
    private byte direction;
    public int bossSpawnCount;
    private byte coinCount;
    private byte animState;
    public Sprite bossActor;
    private boolean bossAlive;
    public Sprite attached;
    private boolean gameOver;
    public static final int LEVEL_COUNT;
    private byte initTimerA;
    private byte initTimerB;
    private byte fireButton;
    private byte energyShown;
    private byte animFlags;
    private int count;
    private int blinkCount;
    private boolean introDone;

    @Override // Updatable
    public final void update() {
        // The frame advances even while a prompt is open or the game is suspended.
        this.frame++;
        // an open prompt takes all input until it is answered
        if (game.prompt != null) {
            // Results -2 and 0 both close the prompt, but only 0 clears it. Every result ends the
            // frame here.
            switch (game.pollPrompt()) {
                case -2:
                    game.closePrompt();
                    return;
                case 0:
                    game.closePrompt();
                    game.prompt = null;
                    break;
                case 1:
                    game.showMenu(2);
                    return;
                default:
                    break;
            }
            return;
        }
        if (game.suspended) {
            if (!this.paused) {
                this.paused = true;
            }
            if (game.isKeyPressed(-1) || game.isButtonPressed(Buttons.resume)) {
                game.suspended = false;
                this.paused = false;
                // Resume reloads by stage range: 5 and 9 load 0, below 5 loads 2, and 6 to 8 loads
                // 3. Above 9 nothing is loaded. The confirm path in state 2 uses the same mapping.
                if (this.stageNumber == 5 || this.stageNumber == 9) {
                    loadStage(0);
                    return;
                } else if (this.stageNumber < 5) {
                    loadStage(2);
                    return;
                } else if (this.stageNumber > 5 && this.stageNumber < 9) {
                    loadStage(3);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        int nextState;
        switch (game.state) {
            case 1:
                if (game.isKeyPressed(65536) || game.isButtonPressed(Buttons.menu)) {
                    game.openScreen(2, 0, 0);
                    return;
                }
                if (game.isKeyPressed(131072) || game.isButtonPressed(Buttons.option)) {
                    game.showOverlay(true);
                    game.releaseButton(Buttons.option);
                    game.releaseButton(Buttons.menu);
                }
                updateCamera();
                refreshAll();
                if (this.player != null && this.player.type != 3) {
                    EventQueue.layers[3] = new Sprite[0];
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
                        this.blinkCount = this.blinkCount + 1 > 2 ? 0 : this.blinkCount + 1;
                    }
                    // countdown until the screen gives up and leaves
                    if (Gfx.tick % 20 == 0) {
                        // This is a post-decrement. With count at N of 0 or more, the menu first
                        // opens on the (N+2)th 20-tick step. For example, N = 0 goes to -1 unseen,
                        // then -1 < 0 opens it. The count keeps falling, so the menu reopens every
                        // further 20 ticks while in this state.
                        if (this.count-- < 0) {
                            game.showMenu(2);
                        } else {
                            new StringBuffer("时间在走: ").append(this.count).toString();
                        }
                    }
                }
                if (game.isKeyPressed(327712) || game.isButtonPressed(Buttons.confirm)) {
                    // Stats are reset before the stage branch and the reload, so both paths start
                    // from the defaults.
                    resetPlayerStats();
                    if (this.stageNumber == 1) {
                        spawnVisibleObject(7, TileMap.cameraX + (screenWidth >> 1), TileMap.cameraY + (screenHeight >> 1), (byte) 0, (byte) 3);
                        // timers[1] is the blink countdown read in tickObject. Since it is
                        // decremented before the test, 33 gives 32 blinking frames.
                        this.player.timers[1] = 33;
                        nextState = 1;
                    } else {
                        this.gameOver = true;
                        this.dragging = true;
                        if (this.attached != null) {
                            this.effects.removeSprite(9, this.attached);
                            this.attached = null;
                        }
                        nextState = 8;
                    }
                    game.setState(nextState);
                    this.coinCount = (byte) 0;
                    if (this.stageNumber == 5 || this.stageNumber == 9) {
                        loadStage(0);
                        return;
                    } else if (this.stageNumber < 5) {
                        loadStage(2);
                        return;
                    } else if (this.stageNumber > 5 && this.stageNumber < 9) {
                        loadStage(3);
                        return;
                    } else {
                        return;
                    }
                } else if (game.isKeyPressed(131072) || game.isButtonPressed(Buttons.cancel)) {
                    game.showMenu(2);
                    if (this.attached != null) {
                        this.effects.removeSprite(9, this.attached);
                        this.attached = null;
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
                if (this.dialogBox.isDone() || game.isKeyPressed(-1)) {
                    game.finishScene(2);
                    return;
                } else {
                    return;
                }
            case 6:
                updateTracking();
                refreshAll();
                if (this.dialogBox != null && this.dialogBox.isDone()) {
                    // One line is shown per finished box. dialogScroll moves past the end once all
                    // lines are shown. dialogTextIndex then picks the exit: 16 advances the stage
                    // and 19 switches to screen 5. Any other value returns to play, and 3 also
                    // clears cutsceneActive and gameOver first.
                    if (this.dialogScroll >= this.dialogLines.length) {
                        if (this.dialogTextIndex == 16) {
                            advanceStage2();
                            return;
                        } else if (this.dialogTextIndex == 19) {
                            nextState = 5;
                            break;
                        } else {
                            if (this.dialogTextIndex == 3) {
                                this.cutsceneActive = false;
                                this.gameOver = false;
                            }
                            game.setState(1);
                            return;
                        }
                    } else {
                        this.dialogBox.showText(this.dialogLines[this.dialogScroll]);
                        this.dialogScroll = (short) (this.dialogScroll + 1);
                        return;
                    }
                } else {
                    return;
                }
            case 7:
                updateTracking();
                updateCamera();
                refreshAll();
                // Both animFlags bits 2 and 4 must be set before a key press returns to play.
                if ((this.animFlags & 2) != 0 && (this.animFlags & 4) != 0 && game.isKeyPressed(-1)) {
                    game.setState(1);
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
                    spawnEffect(21, 0, this.player.posX, this.player.posY, 0, (byte) 4, 0, 0);
                    int playerX = this.player.posX;
                    int playerY = this.player.posY;
                    // A type 3 player lives in layer 3, any other in layer 8.
                    this.effects.removeSprite(this.player.type == 3 ? 3 : 8, this.player);
                    spawnActor(7, playerX, playerY, (byte) 0, (byte) 4, (byte) 1);
                    this.gameOver = true;
                }
                if (this.player.type == 7) {
                    this.player.vy = -12;
                    this.player.move();
                }
                // Once a type 7 player has risen 20 px above the camera top, stage 1 and the stats
                // are saved, and the frame switches to screen 3.
                if (this.player.posY < TileMap.cameraY - 20) {
                    this.stageNumber = 1;
                    game.saveRecord(1, this.stageNumber);
                    savePlayerStats();
                    game.commitRecords(1);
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
                if (this.player.posY < TileMap.cameraY - 20) {
                    this.effects.removeSprite(8, this.player);
                    nextState = 5;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        game.switchScreen(nextState);
    }

    /**
     * The map scrolls before the tiles and sprites update. The layers run in this fixed order, so
     * each layer sees what earlier ones moved this frame. Timers tick last.
     */
    private final void refreshAll() {
        this.map.scroll();
        this.map.updateTiles();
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
        updateTimers();
    }

    /**
     * Record 0 gets counter and record 1 the incremented stage. commitRecords is called only after
     * every value, stats included, has been saved.
     */
    private final void advanceStage2() {
        game.saveRecord(0, this.counter);
        new StringBuffer("存储最远关卡号为farthest_stageNumber： ").append(this.counter).toString();
        this.stageNumber++;
        new StringBuffer("curStageNumber: ").append(this.stageNumber).toString();
        game.saveRecord(1, this.stageNumber);
        new StringBuffer("存入当前关卡: ").append(this.stageNumber).toString();
        game.switchScreen(3);
        savePlayerStats();
        game.commitRecords(1);
    }

    /**
     * Row collisionMap[type][action] holds flags in [0] and a script id in [1], so type and action
     * must index into it. Flag 1 runs the script on the last frame and takes precedence over flag
     * 16, which runs it on the first frame. Flags 2 and 4 independently call update and animate.
     */
    private final void applyTileFlags(Sprite sprite, int dx, int dy) {
        int[] tile;
        int flags;
        if (Gfx.hasFlag((flags = (tile = this.collisionMap[sprite.type][sprite.action])[0]), 1)) {
            if (sprite.frameIndex == sprite.frames.length - 1) {
                applyScript(sprite, tile[1], dx, dy);
            }
        } else if (Gfx.hasFlag(flags, 16) && sprite.frameIndex == 0) {
            applyScript(sprite, tile[1], dx, dy);
        }
        if (Gfx.hasFlag(flags, 2)) {
            sprite.update();
        }
        if (Gfx.hasFlag(flags, 4)) {
            sprite.animate();
        }
    }

    /**
     * Stores which dialog follows and enters dialog state 6. update reads dialogTextIndex when the
     * lines run out.
     */
    private final void setNextState(int state) {
        this.dialogTextIndex = state;
        game.setState(6);
    }

    private final void spawnObject(int type, int x, int y, int speed, int vy, int anim, byte flag, byte dir) {
        Sprite sprite = Sprite.create(type, x, y, dir);
        // Exceptions from any step are swallowed. If one comes before EventQueue.add, the sprite
        // never joins layer 1.
        try {
            if (flag == 1) {
                sprite.setFlip(1);
            }
            // Type 58 takes the opposite sign: with facing 0 it gets -speed, while all other types
            // get +speed.
            if (type == 58) {
                sprite.vx = sprite.facing == 0 ? -speed : speed;
            } else {
                sprite.vx = sprite.facing == 0 ? speed : -speed;
            }
            sprite.vy = vy;
            sprite.setAction(anim, 0);
            // There are three slots because updateEnemy keeps a type 57 target in stats[1] and
            // stats[2].
            sprite.stats = new short[3];
            EventQueue.add(1, sprite);
        } catch (Exception e) {
        }
    }

    private final void spawnObjectAt(int type, int x, int y, int anim, byte flag, byte dir) {
        spawnObject(type, x, y, 0, 0, anim, flag, dir);
    }

    private final void updateEnemy(Sprite sprite, int arg) {
        updateVisibility(sprite, 60);
        switch (sprite.type) {
            case 53:
            case 54:
            case 55:
            case 56:
            case 59:
                // These types are visible only within 30 px beyond either screen edge. They
                // animate but never move.
                if (sprite.posX >= TileMap.cameraX - 30 && sprite.posX <= TileMap.cameraX + TileMap.screenWidth + 30) {
                    sprite.visible = true;
                    sprite.animate();
                    return;
                } else {
                    sprite.visible = false;
                    return;
                }
            case 57:
                if (sprite.posX >= TileMap.cameraX - 30 && sprite.posX <= TileMap.cameraX + TileMap.screenWidth + 30) {
                    sprite.visible = true;
                } else {
                    sprite.visible = false;
                }
                // pick a new random target now and then
                if (this.frame % 20 == 0) {
                    // Targets span the screen width and a 95 px band starting 50 px below originY.
                    sprite.stats[1] = (short) Gfx.random(originX, originX + screenWidth);
                    sprite.stats[2] = (short) Gfx.random(originY + 50, originY + 50 + 95);
                }
                // The sprite steps 1 px per axis toward its target on every third tick. Only this
                // path and type 58 reach sprite.move.
                if (sprite.type == 57 && Gfx.tick % 3 == 0) {
                    moveToward(sprite.stats[1], sprite.stats[2], sprite, 1, 1);
                    break;
                }
                return;
            case 58:
                // Type 58 is removed once past the edge it heads for: facing 0 at 30 px left of
                // the camera, facing 1 at the right screen edge. arg must be its index in layer 1.
                if ((sprite.facing != 0 || sprite.posX > TileMap.cameraX - 30) && (sprite.facing != 1 || sprite.posX < TileMap.cameraX + TileMap.screenWidth)) {
                    break;
                } else {
                    EventQueue.remove(1, arg);
                    return;
                }
            default:
                return;
        }
        sprite.move();
    }

    private static boolean moveToward(int targetX, int targetY, Sprite sprite, int maxDx, int maxDy) {
        // dx and dy are offset by maxDx and maxDy, so the stop window is lopsided. With maxDx 1, a
        // target 0 to 2 px left of posX counts as reached (dx 1 down to -1), while a target 1 px
        // right gives dx 2 and vx 1. Inside the window vx and vy are not written and keep their
        // last value.
        int dx = ((targetX - sprite.posX) + maxDx) - 0;
        int dy = ((targetY - sprite.posY) + maxDy) - 0;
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

    private final void spawnBullet(int type, int x, int y, int anim, byte flag, byte dir) {
        Sprite sprite = Sprite.create(type, x, y, dir);
        // Flag 1 sets facing 1 and flips the image, while any other value faces 0. Bullets get one
        // timer slot and go to layer 0.
        if (flag == 1) {
            sprite.facing = 1;
            sprite.setFlip(1);
        } else {
            sprite.facing = 0;
        }
        sprite.setAction(anim, 0);
        sprite.timers = new byte[1];
        EventQueue.add(0, sprite);
    }

    private final void updateCharacterAi(Sprite sprite) {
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
                    // The block's centre is posX + boxX + half the boxWidth. The player's next x
                    // (posX + vx) picks the edge to clamp to. timers[0] keeps the player's facing
                    // from the last contact, so pushing is set only when that facing repeats.
                    if (this.player.posX + this.player.vx >= leftEdge(sprite, 1) && this.player.posX <= sprite.posX + sprite.boxX(1) + (sprite.boxWidth(1) >> 1)) {
                        if (this.player.facing == sprite.timers[0]) {
                            this.player.setPushing(true, false);
                        }
                        this.player.setPosition(leftEdge(sprite, 1), this.player.posY);
                        sprite.timers[0] = this.player.facing;
                        return;
                    } else if (this.player.posX + this.player.vx <= rightEdge(sprite, 1) && this.player.posX > sprite.posX + sprite.boxX(1) + (sprite.boxWidth(1) >> 1)) {
                        if (this.player.facing == sprite.timers[0]) {
                            this.player.setPushing(true, false);
                        }
                        this.player.setPosition(rightEdge(sprite, 1), this.player.posY);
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
                // once and puts the cursor 20 px above itself.
                if (this.player != null && Math.abs(this.player.posX - sprite.posX) <= 30 && Math.abs(this.player.posY - sprite.posY) <= 20) {
                    if (sprite.action == 0) {
                        sprite.setAction(1, 0);
                    }
                    this.cursorX = sprite.posX;
                    this.cursorY = sprite.posY - 20;
                }
                sprite.animate();
                return;
            default:
                return;
        }
    }

    private final void resetState() {
        this.cutsceneActive = false;
        this.cameraDelta = 0;
        this.clampY = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.dragDx = 0;
        this.deadY = 0;
        this.animState = 0;
        // fontLarge is cleared under the iconsB test, so it must be loaded whenever iconsB is.
        if (this.iconsB != null) {
            this.iconsB.clear();
            this.iconsB = null;
            this.fontLarge.clear();
            this.fontLarge = null;
        }
    }

    private final void resetPlayerStats() {
        // Stats slots match spawnPlayer: [0] fireButton, [1] energyShown, [2] initTimerA, [3]
        // initTimerB.
        this.initTimerA = (byte) 5;
        this.initTimerB = (byte) 5;
        this.fireButton = (byte) 5;
        this.energyShown = (byte) 5;
        if (this.player != null) {
            this.player.stats[2] = this.initTimerA;
            this.player.stats[3] = this.initTimerB;
            this.player.stats[0] = this.fireButton;
            this.player.stats[1] = this.energyShown;
        }
        this.bulletEnergy = 0;
        this.bossAlive = false;
    }

    private final void loadPlayerStats() {
        // Record slots are 2 fireButton, 3 initTimerA, 4 energyShown, 5 initTimerB and 6
        // bulletEnergy, the same slots savePlayerStats writes. Values are cut to a byte, so a
        // stored 200 loads as -56.
        this.initTimerA = (byte) game.loadRecord(3);
        new StringBuffer("playerBackBloodNumber记录打开： ").append((int) this.initTimerA).toString();
        this.initTimerB = (byte) game.loadRecord(5);
        new StringBuffer("playerBackEXPNumber记录打开： ").append((int) this.initTimerB).toString();
        this.fireButton = (byte) game.loadRecord(2);
        new StringBuffer("playerBloodNumber记录打开： ").append((int) this.fireButton).toString();
        this.energyShown = (byte) game.loadRecord(4);
        new StringBuffer("playerExpNumber记录打开： ").append((int) this.energyShown).toString();
        this.bulletEnergy = (byte) game.loadRecord(6);
        new StringBuffer("playerBulletEnergy记录打开： ").append(this.bulletEnergy).toString();
    }

    private final void savePlayerStats() {
        game.saveRecord(3, this.initTimerA);
        game.saveRecord(5, this.initTimerB);
        game.saveRecord(2, this.fireButton);
        game.saveRecord(4, this.energyShown);
        game.saveRecord(6, this.bulletEnergy);
    }

    private final void spawnPlayer(int type, int x, int y, byte direction, byte dir) {
        Sprite sprite = Sprite.create(type, x, y, dir);
        this.direction = direction;
        // Whatever type is passed, the sprite becomes type 3, the type that update and
        // updateCharacterAi check for.
        sprite.type = 3;
        sprite.timers = new byte[3];
        sprite.stats = new short[4];
        this.player = sprite;
        this.player.stats[0] = this.fireButton;
        this.player.stats[1] = this.energyShown;
        this.player.stats[2] = this.initTimerA;
        this.player.stats[3] = this.initTimerB;
        if (direction == 1) {
            sprite.setFlip(1);
        }
        // This matches the 10x40 box applyMovement sets for action 0. Action 2 uses 10x20.
        sprite.setBoxSize(10, 40);
        if (this.cutsceneActive) {
            applyScript(sprite, 1, 0, 0);
        }
        if (this.player.carried != null) {
            EventQueue.dropCarried(this.player);
        }
        EventQueue.add(3, sprite);
    }

    private final void tickObject(Sprite sprite, int arg) {
        int dy;
        // timers[1] makes the sprite blink, timers[0] blocks input, timers[2] swaps left and right
        if (--sprite.timers[1] > 0) {
            sprite.visible = this.frame % 2 == 0;
        } else {
            // Parking the byte at 0 stops it from counting down past -128, where it would wrap to
            // a positive value and restart the blink.
            sprite.timers[1] = 0;
            sprite.visible = true;
        }
        // While this lock runs, input, tile flags and movement are all skipped.
        if (--sprite.timers[0] > 0) {
            return;
        }
        // Held at 0 for the same reason: the byte must not wrap and lock input again.
        sprite.timers[0] = 0;
        // Both axes reset each call, so outside state 1 the sprite moves with no input.
        this.dragDy = 0;
        this.fireCooldown = 0;
        if (game.state == 1) {
            if (this.cutsceneActive) {
                this.dragDy = 1;
            } else {
                if (!this.dirty) {
                    this.dragDy = (game.isKeyDown(16402) ? -1 : 0) + (game.isKeyDown(32840) ? 1 : 0);
                    dy = (game.isKeyDown(4110) ? -1 : 0) + (game.isKeyDown(8448) ? 1 : 0);
                } else {
                    // dirty reverses only the horizontal keys.
                    this.dragDy = (game.isKeyDown(16402) ? 1 : 0) + (game.isKeyDown(32840) ? -1 : 0);
                    dy = (game.isKeyDown(4110) ? -1 : 0) + (game.isKeyDown(8448) ? 1 : 0);
                }
                this.fireCooldown = dy;
            }
            steer(sprite, this.dragDy, this.fireCooldown);
        }
        // dirty is set after the input was read, so a reversal started by timers[2] applies from
        // the next call. timers[2] then counts down to -1 and stays there.
        if (sprite.timers[2]-- >= 0) {
            this.dirty = true;
        } else {
            sprite.timers[2] = -1;
            this.dirty = false;
        }
        applyTileFlags(sprite, this.dragDy, this.fireCooldown);
        applyMovement(sprite, arg, this.dragDy, this.fireCooldown);
    }

    /**
     * Only the block for the current action runs, because bits is computed once on entry. An
     * action change made by applyScript takes effect on the next call. An action of 32 or more
     * wraps in the shift (1 << 32 is 1). Most blocks add animState to vx.
     */
    private final void applyMovement(Sprite sprite, int arg, int dx, int dy) {
        int bits;
        // each bit stands for the sprite's current action
        if (Gfx.hasFlag((bits = 1 << sprite.action), 1)) {
            sprite.setBoxSize(10, 40);
            sprite.vx = 0 + this.animState;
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
            if (sprite.frameIndex == sprite.frames.length - 2 && game.state == 1 && Gfx.random(0, 20) == 1) {
                openMenu();
            }
        }
        if (Gfx.hasFlag(bits, 2)) {
            sprite.vx = (dx * 5) + this.animState;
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
            sprite.vx = 0 + this.animState;
            sprite.setBoxSize(10, 20);
            // Leaving the crouch needs the up key and a failed contact test.
            if (!applyContact(sprite, 1, 0, 1, true, (byte) 0, (short) 0) && dy == -1) {
                applyScript(sprite, 0, dx, dy);
            }
            if (dx != 0) {
                applyScript(sprite, 4, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 16)) {
            sprite.vx = (dx * 2) + this.animState;
            if (dx == 0 || canMoveTo(sprite, dx)) {
                applyScript(sprite, 2, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 8)) {
            sprite.vx = 0 + this.animState;
        }
        if (Gfx.hasFlag(bits, 1048576)) {
            sprite.vx = (dx * 6) + this.animState;
            if (sprite.vy >= 0) {
                applyScript(sprite, 21, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 32)) {
            sprite.vx = (sprite.facing == 0 ? 6 : -6) + this.animState;
            if (sprite.vy >= 0) {
                applyScript(sprite, 6, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 2097152)) {
            sprite.vx = (dx * 6) + this.animState;
            if (sprite.vy == 0 && sprite.action != 11) {
                applyScript(sprite, 0, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 64)) {
            sprite.vx = (sprite.facing == 0 ? 6 : -6) + this.animState;
            if (sprite.vy == 0 && sprite.action != 11) {
                applyScript(sprite, 0, dx, dy);
            }
        }
        if (Gfx.hasFlag(bits, 128)) {
            sprite.vx = (sprite.facing == 0 ? -2 : 2) + this.animState;
            if (sprite.vy == 0) {
                applyScript(sprite, 0, 0, 0);
            }
        }
        // Action 9 removes the sprite on its last frame after dropping its load. The screen switch
        // happens only during play.
        if (Gfx.hasFlag(bits, 512) && sprite != null && sprite.frameIndex == sprite.frames.length - 1) {
            if (sprite.carried != null) {
                EventQueue.dropCarried(sprite);
            }
            this.effects.removeSprite(3, sprite);
            if (game.state == 1) {
                game.switchScreen(2);
            }
        }
        if (Gfx.hasFlag(bits, 1024)) {
            sprite.vx = 0 + this.animState;
            if (sprite.frameIndex == 3) {
                // Frame 3 spawns an effect 35 px ahead and 8 px up. With bullet energy, a second
                // effect of variant bulletEnergy - 1 appears 55 px ahead. Contact is tested on
                // frames 0 to 2 only.
                spawnEffect(19, 0, this.player.posX + (sprite.facing == 0 ? 35 : -35), this.player.posY - 8, this.player.facing, (byte) 3, 0, 0);
                if (this.bulletEnergy != 0) {
                    spawnEffect(28, this.bulletEnergy - 1, sprite.posX + (sprite.facing == 0 ? 55 : -55), sprite.posY - 20, sprite.facing, 0, 0, (byte) 4);
                }
            }
            if (sprite.frameIndex <= 2) {
                applyContact(sprite, 2, 5, 1, false, (byte) 4, (short) 0);
            }
        }
        if (Gfx.hasFlag(bits, 4194304)) {
            sprite.vx = (dx * 6) + this.animState;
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
            // carried must be set here. It rises 6 px per frame index, so frame 3 puts it 18 px
            // up. Type 44 has its timer held at 30.
            sprite.carried.setPosition(sprite.posX, sprite.posY - (sprite.frameIndex * 6));
            if (sprite.carried.type == 44) {
                sprite.carried.timer = 30;
            }
        }
        if (Gfx.hasFlag(bits, 32768)) {
            sprite.vx = 0 + this.animState;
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
            sprite.vx = (dx * 5) + this.animState;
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
            sprite.vx = (dx * 6) + this.animState;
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
            sprite.vx = 0 + this.animState;
            if (sprite.carried != null) {
                // The throw places the load 33 px up, starts its script 5, then releases it.
                sprite.carried.setPosition(sprite.posX, sprite.posY - 33);
                applyScript(sprite.carried, 5, dx, dy);
                EventQueue.dropCarried(sprite);
            }
        }
        if (Gfx.hasFlag(bits, 8388608)) {
            sprite.move();
            // The sprite is removed once it is 30 px below the view.
            if (sprite != null && sprite.posY > TileMap.cameraY + TileMap.screenHeight + 30) {
                if (sprite.carried != null) {
                    EventQueue.dropCarried(sprite);
                }
                this.effects.removeSprite(3, sprite);
                if (game.state == 1) {
                    game.switchScreen(2);
                }
            }
        }
        // fell below the bottom of the map
        if (sprite.posY >= this.map.height + 100) {
            // arg must be this sprite's index in layer 3.
            EventQueue.remove(3, arg);
            if (sprite.carried != null) {
                EventQueue.dropCarried(sprite);
            }
            killPlayer(sprite, 3);
        }
        // moveSprite runs even for a sprite removed above in this call.
        moveSprite(sprite, dx, dy, true);
    }

}
