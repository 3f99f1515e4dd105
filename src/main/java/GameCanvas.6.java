import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Renderable, SpriteNames, Updatable, Runnable {
    public TileMap map;
    public EventQueue eventQueue;
    public Sprite player;
    public Sprite attached;
    public static final int originX;
    public static final int originY;
    public static final int screenWidth;
    public static final int screenHeight;

    public int stageNumber;
    public int barHeight;
    public ImageBank deadNumImages;
    public ImageBank counterSprites;
    public ImageBank fontLarge;
    public int score;

    public int[][][] collisionMap;
    public int[][][] tileMap;

    private int cameraDelta;
    private int clampY;
    public Sprite enemySprite;
    /** Sign flips on every use, so a shaking sprite jitters left and right. */
    public int bossSpawnCount;
    private byte coinCount;
    private byte animState;
    private byte[] patrolSequence;
    private byte patrolIndex;

    private int saveSlot;   // 0,1,2 → counter capped at 2
    private int saveSize;   // spawns left in the current wave
    private boolean saveLoaded;
    private int[] actionKeys;
    private boolean bossAlive;
    public Sprite boss;
    public static final int LEVEL_COUNT;

    private void updateWalker(Sprite s) {
        if (Game.mode == 1) {
            animState = 0;
            applyStatus(s, (byte)1);
            // This uses a post-decrement, so the branch fires only once the timer has passed below
            // zero. A timer reset to 10 waits 12 calls.
            if (s.timer-- < 0) {
                s.timer = Gfx.randomRange(0, 10);
                this.applyScript(s, (int)patrolSequence[patrolIndex], 0, 0);
                if ((s.state == 1 || s.state == 8)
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
        if (Gfx.frame % 7 == 0) {

            // Pre-decrement: a wave of 4 spawns at saveSize 3, 2, 1, 0, placing each spawn one
            // quarter screen further left than the last.
            if (--saveSize >= 0) {

                if (saveLoaded) {
                   if (Gfx.randomRange(0, 1) == 0) {
                        this.spawnTimed(actionKeys[Gfx.randomRange(0, actionKeys.length - 1)],
                                        TileMap.cameraX + (screenWidth >> 2) * saveSize + 25,
                                        TileMap.cameraY, 0, true);
                   } else {
                        this.spawnItemDefault(44, TileMap.cameraX + (screenWidth >> 2) * saveSize + 25,
                                           TileMap.cameraY, 0);
                   }
                } else {
                   this.spawnAt(51,
                                TileMap.cameraX + (screenWidth >> 2) * (saveSize + Gfx.randomRange(0, 2)),
                                TileMap.cameraY, 0, 0, 0);
                }
            }
        }
    }

    private void updateSpecial(Sprite s) {
        switch(s.type) {
        case 36:
            applyStatus(s, (byte)2);
            break;
        case 37:
            if (s.phase == 3) {
                spawnAt((int)48,
                        s.x + ((s.facing == 0) ? 25 : (-25)),
                        s.y - 5,
                        s.facing,
                        0, 0);
            }
            break;
        case 46:
            if ((s.phase == 6) || (s.phase == (s.route.length - 2))) {
                // On screen here means inside the camera span, both edges included.
                if (!(s.x < TileMap.cameraX || s.x > TileMap.cameraX + TileMap.screenWidth))
                    this.sendInput((byte)8, (byte)8);
                if (s.phase == (s.route.length - 2)) {
                    // The test reads saveSlot before the increment, so the first and second
                    // completed routes set 2-spawn waves and the third sets a 4-spawn wave with
                    // saveLoaded and restarts the count: 2, 2, 4, 2, 2, 4.
                    if (saveSlot++ >= 2) {
                        saveSlot = 0;
                        saveSize = 4;
                        saveLoaded = true;
                    } else {
                        saveSize = 2;
                        saveLoaded = false;
                    }
                }
            }
            break;
        case 38:
            s.velocityX = (s.facing == 0) ? 5 : (-5);
            if (player != null && Math.abs(s.y - player.y) >= 20)
                applyScript(s, (int)1, 0,0);
            else {
                applyContact(s, 1, 0, 1, true, (byte)0, (short)0);
                applyStatus(s, (byte)2);
            }
            break;
        case 47:
            if (s.phase == 4) spawnAt((int)52,
                    s.x + s.offsetX(2) + s.extraOffsetX(2), s.y,
                    s.facing, 12, 0);
           applyStatus(s, (byte)1);
           break;

        case 39:
            applyStatus(s, (byte)3);
            if (s.phase == 2) {
                if (!(s.x < TileMap.cameraX || s.x > TileMap.cameraX + TileMap.screenWidth))
                    this.sendInput((byte)8, (byte)8);
            }
            break;
        case 42:
            s.velocityX = 0;
            s.velocityY = -1;
            s.move();
            applyStatus(s, (byte)1);
            if (s.y <= s.bounds[0]) applyScript(s, 0, 0, 0);
            break;
        }
    }

    private final void updateSprite(Sprite s, int idx) {

        // This runs once per updated sprite, so on a frame that is a multiple of 7, each sprite
        // update consumes one spawn.
        this.trySpawnWave();
        // one bit per sprite state
        int bits = 1 << s.state;
        if (Gfx.hasBit(bits, 0x00000001)) {
            s.velocityX = 0;
            s.velocityY = 0;
            if (s.type == 46) {
                updateShooter(s);
            } else if (s.type == 47) {
                updateWalker(s);
            } else if (s.type == 45) {
                applyStatus(s, (byte)1);
            } else {
                updateEnemy(s, bits);
            }
        }
        if (Gfx.hasBit(bits, 0x00000002)) {
            this.applyMovement(s);
            if (s.type == 46) {
                updateShooter(s);
            } else if (s.type == 47) {
                applyStatus(s, (byte)1);
                if (s.phase >= 3 && s.phase <= 14) s.velocityX = (s.facing == 0) ? 12 : -12;
                else {
                    s.velocityX = 0;
                    s.timer = 10;
                }
                if ((s.phase == 13) && !(s.x < TileMap.cameraX || s.x > TileMap.cameraX + TileMap.screenWidth))
                    this.sendInput((byte)4, (byte)6);
            } else {
                updateEnemy(s, bits);
            }
        }

        if (Gfx.hasBit(bits, 0x00000004)) {
            if (s.timers[4] >= 1) {
                s.timers[4]--;
                // The sign flips before the shift is used, so an amount k moves the sprite by -k,
                // +k, -k and so on. An even number of shake frames leaves it where it started.
                s.setPosition(s.x + (bossSpawnCount *= -1), s.y);
            }
            if (s.phase == 2) s.velocityX = 0;
            if (s.timers[2] == 0) {
                this.spawnChild(22, 0, s.x + s.offsetX(2),
                    s.y + s.offsetY(2),
                        s.facing, (byte)3, 0, 0, s);
                s.timers[2] = 1;
            }
        }
        if (Gfx.hasBit(bits, 0x00000008) && s.timers[2] == 0) {
            this.spawnChild((int)23, 0, s.x, s.y, s.facing, (byte)3, 0, 0, s);
            s.timers[2] = 1;
        }
        if (Gfx.hasBit(bits, 0x00000010)) {
            if (s.type == 44)
                if (s.timer-- < 0) {
                    s.timer = -1;
                    applyScript(s, 6, 0, 0);
                }
        }
        if (Gfx.hasBit(bits, 0x00000020)) {
            if (s.phase > 1) s.velocityX =
                (s.facing == 0) ? 15 : -15;
            if (s.type == 44) {
                if (s.timer-- < 0) {
                    s.timer = -1;
                    applyScript(s, 6, 0, 0);
                }
            } else {
                if (s.phase == 1) s.velocityY = -11;
            }
            applyContact(s, 1, 5, 1, false, (byte)5, (short)0);
        }
        if (Gfx.hasBit(bits, 0x00000040)) {
            if (s.type == 44) applyStatus(s, (byte)0);
            if (s.type == 46 || s.type == 47) {
                s.velocityX = 0;
                s.velocityY = 0;
            }
            // The last route phase ends the sprite: 46 and 47 leave two effects 40 px apart and
            // queue their next state.
            if (s.phase == (s.route.length - 1)) {
                if (s.type == 46 || s.type == 47) {
                    this.spawnChild(24, 1, s.x, s.y, 0, (byte)4, 0, 0, null);
                    this.spawnChild(24, 2, s.x, s.y - 40, 0, (byte)4, 0, 0, null);
                }
                EventQueue.post(5, idx);
                if (s.type == 46) setNextState(16);
                if (s.type == 47) setNextState(19);
            }
        }

        if (Gfx.hasBit(bits, 0x00000080)) {
if (s.type == 46 || s.type == 47) s.velocityX = 0;
s.velocityY = (s.type == 46 || s.type == 47) ? 0 : -20;
            if (s.target != null) EventQueue.release(s);
        }
        if (Gfx.hasBit(bits, 0x00000100)) {
            updateSpecial(s);
        }
        if (Gfx.hasBit(bits, 0x0200)) {
            if (s.type == 46 && s.phase == (s.route.length - 2))
                this.spawnAt(49,
                s.x + s.offsetX(2), s.y + s.offsetY(2),
                s.facing, 5, 5);
            if (s.type == 47) {
                // At most 2 type 45 items exist at once. Below the cap any nonzero roll drops an
                // item instead of the shot, and at the cap phase 4 always shoots.
                if (coinCount < 2 && s.phase == 4) {
                    if (Gfx.randomRange(0, 5) != 0) 
                    this.spawnItem(45, s.x + s.offsetX(2) + s.extraOffsetX(2),
                        s.y,
                        s.facing, (byte)2, (byte)1);
                    else
                        this.spawnAt(52, s.x + s.offsetX(2) + s.extraOffsetX(2),
                                     s.y,
                                     s.facing,
                                     12, 0);
                } else if (s.phase == 4) {
                    this.spawnAt(52, s.x + s.offsetX(2) + s.extraOffsetX(2), s.y, s.facing,
                        12, 0);
                }
                applyStatus(s, (byte)1);
            }
        }
        if (Gfx.hasBit(bits, 0x00000400)) {
            if (s.type == 47) {
                applyStatus(s, (byte)1);
                // animState is -4 when s faces 0 with the player to its right, 4 when it faces 1
                // with the player at or to its left, and 0 otherwise. updateWalker resets it to 0.
                if (player != null && s.phase > 4 && s.phase < (s.route.length - 2))
                    animState = (byte)
                        (((s.facing == 0) && s.x < player.x)
                        ? -4 : ((s.facing == 1
                        && s.x >= player.x) ? 4 : 0));
            }
        }
        if (Gfx.hasBit(bits, 0x00000800)) {
            s.velocityX = 0;
            s.velocityY = 0;
        }
        // A sprite is removed once it falls 100 px below the map, or when it is in state 7 with
        // timers[3] == 1 and more than 50 px off either side of the screen. A removed type 45
        // gives back its slot under the coinCount < 2 cap.
        if (s.y >= map.mapHeightPx + 100
        || ((s.x >= TileMap.cameraX + TileMap.screenWidth + 50
            || s.x <= TileMap.cameraX - 50)
        && s.timers[3] == 1 && s.state == 7)) {
            if (s.target != null) EventQueue.release(s);
            if (s.type == 45) coinCount--;
            EventQueue.post(5, idx);
        }
        applyGravity(s);
    }

    private final void applyMovement(Sprite s) {
        switch(s.type) {
        case 39:
            if (s.phase == 0 || s.phase == 1 || s.phase == 5 || s.phase == 6)
                s.velocityX = (s.facing == 0) ? 3 : -3;
            else s.velocityX = 0;
            break;
        case 40:
            applyStatus(s, (byte)1);
            if (s.shorts[3] == 0) break;
            s.velocityX = (s.facing == 0) ? 3 : -3;
            // The speed is -2 for 18 frames, 0 for 6 and +2 for 18, so each 42-frame cycle nets
            // zero and the sprite returns to its height.
            s.velocityY = 2 * phaseDirection(Gfx.frame);
            s.move();
            if ((s.x > TileMap.cameraX + TileMap.screenWidth && s.facing == 0)
            || (s.x < TileMap.cameraX && s.facing == 1))
                s.turn(1);
            break;
        case 41:
            applyStatus(s, (byte)1);
            if (s.shorts[3] == 0) break;
            wander(s, 1, 1, 1, 1);
            if (player != null && s.facing != player.facing)
                applyScript(s, 0, 0, 0);
            break;
        case 46:
            if (s.phase == (s.route.length - 2))
                s.velocityX = (s.facing == 0) ? 4 : -4;
            else s.velocityX = 0;
            s.move();
            turnIfPastHero(s);
            break;
        case 42:
            s.velocityX = 0;
            s.velocityY = 10;
            s.move();
            // The pre-increment fires on the sixth call from 0, after a 60 px drop.
            if (++s.timer >= 6) {
                s.timer = 0;
                applyScript(s, 8, 0, 0);
            }
            break;
        case 44:
            s.velocityX = 0;
            s.velocityY = 9;
            map.resolveMovement(s);
            if (s.phase == (s.route.length - 1))
                applyScript(s, 6, 0, 0);
            break;
        case 38:
            s.velocityX = (s.facing == 0) ? 2 : -2;
            break;
        case 37:
            s.velocityX = (s.facing == 0) ? 2 : -2;
            break;
        case 36:
            s.velocityX = (s.facing == 0) ? 4 : -4;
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

    private final void wander(Sprite s, int MINCOOL, int MAXCOOL,
                              int MINCOOLV, int MAXCOOLV) {
        // The post-increment makes the first call, with timer 0, reroll. After that it rerolls
        // every 30 calls, choosing which side of the player (20 px) to aim for and which limit
        // pair to use.
        if (s.timer++ % 30 == 0) {
            s.shorts[1] = (Gfx.randomRange(0, 1) == 0) ? (short)0 : (short)1;
            s.shorts[2] = (short)Gfx.randomRange(0, 1);
        }
        if (s.shorts[2] == 0) {
            approachTarget(player, s,
                (s.shorts[1] == 0) ? 20 : -20, 0,
                (short)MINCOOLV, (short)MAXCOOLV);
        } else {
            approachTarget(player, s,
                (s.shorts[1] == 0) ? 20 : -20, 0,
                (short)MINCOOL, (short)MAXCOOL);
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
                if (player != null && Math.abs(player.x - s.x) <= 35 && Game.mode == 1) {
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
                    if (Game.mode == 1) {
                        applyScript(s, 8, 0, 0);
                    }
                    break;
                }
                applyScript(s, Gfx.randomRange(0, 1), 0, 0);
                break;
            case 39:
                if (roll == 0 && player != null && Math.abs(player.y - s.y) <= 50 && Game.mode == 1) {
                    turnIfPastHero(s);
                    applyScript(s, 8, 0, 0);
                }
                break;
            default:
                break;
            }
        }
        if (s.type == 38 && player != null && Math.abs(player.x - s.x) <= 50 && Math.abs(s.y - player.y) < 20
                && Game.mode == 1 && s.state != 8) {
            applyScript(s, 8, 0, 0);
        }
        if (s.type == 41) {
            // The s.facing terms cover both values, so the test comes down to the player facing
            // away from s: player facing 0 with s to the left, or facing 1 with s at or to the
            // right.
            if (player != null && (s.x < player.x && (s.facing == 0 && player.facing == 0 || s.facing == 1 && player.facing == 0)
                    || s.x >= player.x && (s.facing == 1 && player.facing == 1 || s.facing == 0 && player.facing == 1))
                    && s.state != 1) {
                applyScript(s, 1, 0, 0);
            }
            applyStatus(s, (byte)1);
        }
        if (s.type == 42) {
            applyStatus(s, (byte)1);
        }
    }

    private final void updateShooter(Sprite s) {
        // The attack choice is made only outside stage 0 and in mode 1. It repeats every 40-frame
        // cooldown, and being outside 25 px vertically never restarts state 8.
        if (stageNumber != 0 && Game.mode == 1) {
            if (Game.mode == 1 && s.timer-- < 0) {
                turnIfPastHero(s);
                if (Math.abs(s.y - player.y) <= 25) {
                    if (Math.abs(s.x - player.x) <= 25) {
                        applyScript(s, Gfx.randomRange(0, 3) <= 2 ? 8 : 10, 0, 0);
                    } else {
                        applyScript(s, 9, 0, 0);
                    }
                } else if (s.state != 8) {
                    applyScript(s, Gfx.randomRange(0, 4) <= 3 ? 8 : 10, 0, 0);
                }
                s.timer = 40;
            }
            return;
        }
        // Without attacks, the sprite reverts to script 0 at its second-to-last phase.
        if (s.phase == s.route.length - 2) {
            applyScript(s, 0, 0, 0);
        }
    }

    private final void updateHazard(Sprite s, int idx) {

        switch(s.type) {
        case 48:
            s.move();
            applyStatus(s, (byte)0);
            if (s.state == 0) {
                if (s.isFinished()) s.setAnimation(1, 0);
                break;
            } else {
                if (s.isFinished()) {
                    if (s != null) EventQueue.post(6, idx);
                }
            }
            s.velocityX = (s.facing == 0) ? 2 : -2;
            s.velocityY = Gfx.randomRange(-1, 1);
            break;
        case 49:
            s.advanceFrame();
            s.velocityX = (s.facing == 0) ? 5 : -5;
            map.resolveMovement(s);
            applyStatus(s, (byte)0);
            if (s.velocityY == 0
                || s.y > TileMap.cameraY + TileMap.screenHeight + 30) {
                EventQueue.post(6, idx);
                // Landing, shown by velocityY == 0 after resolveMovement, or dropping 30 px below
                // the screen splits the shot into three type 50 fragments at x-25, x and x+25.
                for (int fx = 0; fx < 3; fx++)
                    this.spawnAt((int)50,
                    s.x - 25 + fx * 25,
                    s.y, s.facing, 0, 0);
            }
            break;
        case 50:
            // Only an untagged fragment expires, after its timer of 30 from spawnWithSpeed runs
            // out. A tagged one stays until contact.
            if (s.timers[0] == 0 && s.timer-- <= 0) {
                EventQueue.post(6, idx);
            } else {
                s.advanceFrame();
                applyStatus(s, (byte)0);
            }
            if (applyContact(s, 1, 4, 2, false, (byte)0, (short)0)) {
                EventQueue.post(6, idx);
            }
            break;
        case 52:
            applyStatus(s, (byte)0);
            s.velocityX = (s.facing == 0) ? 12 : -12;
            s.move();
            if (!(s.x > TileMap.cameraX - 50 && s.x < TileMap.cameraX + TileMap.screenWidth + 50))
                EventQueue.post(6, idx);
            break;
        case 51:
            s.velocityY = 9;
            map.resolveMovement(s);
            if (s.velocityY == 0 && s.state != 1)
                s.setAnimation(1, 0);
            if (s.state == 1 && s.isFinished())
                EventQueue.post(6, idx);
if (s.y >= TileMap.cameraY + TileMap.screenHeight + 30)
if (s != null) EventQueue.post(6, idx);
            applyStatus(s, (byte)0);
            break;
        }
    }

    private final void spawnChild(int type, int anim, int x, int y, int dir,
                                  byte layer, int vx, int vy, Sprite owner) {
        // Any failure while creating the sprite is swallowed, so no child is added.
        try {
            Sprite sp = Sprite.create(type, x, y, layer);
            if (dir == 1) sp.turn(1);
            sp.setAnimation(anim, 0);
            sp.setPosition(x, y);
            sp.velocityX = vx;
            sp.velocityY = vy;
            // Only types 22 and 23 are linked to the owner. The owner passed for any other type is
            // ignored.
            if (type == 22 || type == 23) EventQueue.link(sp, owner);
            if (type == 25) attached = sp;
            if (type == 27) boss = sp;
            EventQueue.add(9, sp);
        } catch (Exception e) {
        }
    }

    private final void spawnEffect(int type, int anim,
                                   int x, int y, int dir,
                                   byte delay, int vx, int vy) {
        spawnChild(type, anim, x, y, dir, delay, vx, vy, null);
    }

    private final void spawnWithSpeed(int type, int x, int y, int facing,
                                      int dx, int dy, int tag) {
        Sprite sp = Sprite.create(type, x, y, (byte)4);
        if (facing == 1) sp.turn(1);
        // These sprites get a one-element timers array, and timers[0] is the only index
        // updateHazard reads for them. A tag outside -128..127 wraps when cast to byte.
        sp.timers = new byte[1];
        // dx is a forward speed: its sign comes from the facing after the turn above.
        sp.velocityX = (sp.facing == 0) ? dx : -dx;
        sp.velocityY = dy;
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

    private final void updateAttached(Sprite s, int idx) {
        switch(s.type) {
        case 19:
        case 20:
        case 24:
            if (s.isFinished()) EventQueue.post(9, idx);
            else s.move();
            break;
        case 21:
            if (s.isFinished()) EventQueue.post(9, idx);
            break;
        case 22:
            if (s.target == null)
                EventQueue.post(9, idx);
            else {
                if (s.target.type != 3
                    && s.target.type != 4
                    && s.target.type != 5
                    && s.target.type != 6) {
                    s.setPosition(s.target.x + s.target.offsetX(2),
                                  s.target.y + s.target.offsetY(2));
                } else {
                    s.setPosition(s.target.x, s.target.y - 40);
                    // A child on a type 3 to 6 target stays 40 px above it until the target's
                    // timers[2] reaches zero, then resets the target to script 0 and releases
                    // itself.
                    if (s.target.timers[2] <= 0) {
                        if (s.target != null) applyScript(s.target, 0, 0, 0);
                        EventQueue.release(s);
                    }
                }
                s.advanceFrame();
            }
            return;
        case 23:
            if (s.target == null)
                EventQueue.post(9, idx);
            else {
                s.advanceFrame();
                // This runs opposite to type 22: the child carries its target to its own position.
                s.target.setPosition(s.x, s.y);
            }
            break;
        case 25:
            applyTileFlags(s, 0, 0);
            // The sprite is pinned to the camera, 7 px right of and 25 px below its corner.
            s.setPosition(TileMap.cameraX + 7, TileMap.cameraY + 25);
            break;
        case 26:
            s.advanceFrame();
            // This indicator is removed once bossAlive is false.
            if (!bossAlive)
                EventQueue.post(9, idx);
            break;
        case 27:
            s.advanceFrame();
            break;
        }
    }

    private final void spawnTimed(int type, int x, int y, int facing, boolean withDelay) {
        try {
            Sprite sp = Sprite.create(type, x, y, (byte)2);
            if (facing == 1) sp.turn(1);
            sp.timers = new byte[2];
            sp.timers[1] = withDelay ? (byte)1 : (byte)0;
            EventQueue.add(2, sp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final boolean applyGravity(Sprite s) {
        // In states 5 and 7, every type except 46 falls with s.move() rather than
        // map.resolveMovement. Outside those states, types 40, 41, 42 and 44 get no gravity.
        if ((s.type != 46) && (s.state == 5 || s.state == 7)) {
            s.velocityY += 3;
            s.move();
        } else if (!(s.type == 40 || s.type == 41 || s.type == 42 || s.type == 44)) {
            s.velocityY += 3;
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
                                          int visionRange, int attackRange) {
        int dx = target.x - chaser.x + offsetX;
        int dy = target.y - chaser.y + offsetY;
        // The velocity is overwritten only when the distance exceeds the limit, and then it is set
        // to exactly plus or minus the limit. With dx = 50 and a limit of 1, velocityX becomes 1.
        // Inside the limit the previous velocity is kept. The parameters act as per-axis speed
        // caps and distance thresholds.
        if (Math.abs(dx) > visionRange) chaser.velocityX = (dx > 0) ? visionRange : (-visionRange);
        if (Math.abs(dy) > attackRange) chaser.velocityY = (dy > 0) ? attackRange : (-attackRange);
        return (Math.abs(dx) <= visionRange && Math.abs(dy) <= attackRange);
    }

}
