import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
    implements Renderable, SpriteNames, Updatable, Runnable {


    private boolean tracking;	// camera follows a scroll trigger
    /**
     * Serves as the tracked camera x. startTracking sets it from the trigger, and updateTracking
     * moves it 8 px per frame.
     */
    private int killCount;
    /**
     * Serves as the tracked camera y, taken from the trigger.
     */
    private int hitPoints;

    private boolean fixedScroll;   // scroll to a fixed point instead of following a trigger


    public ImageBank iconsB;

    public ImageBank fontLarge;
    public ImageBank deadNumImages;

    private int dialogTextIndex;

    public int barWidth;

    public TileMap map;

    public int[][][] tileMap;
    public int[][][] collisionMap;

    public Sprite boss;
    private int baseY;
    private int countdown;
    private int spawnRate;
    private int moveFlags; // 2: scroll right; 4: scroll left
    private int letterboxSize; // height of each letterbox bar

    public static final int LEVEL_COUNT;

    public Sprite player;
    public EventQueue effects;
    public int frame;

    private int cameraDelta;
    private int clampY;
    private int cursorX; // fixed scroll target
    private int cursorY;

    private int fireCooldown;
    private int dragOriginX;

    private int dragDy;

    /**
     * Here it marks that effect 26 was already spawned during the current key hold in state 9.
     */
    private boolean bossAlive;

    public int stageNumber;
    public static final int originX;
    public static final int originY;
    public static final int screenHeight;

    /**
     * Upper limit for player.shortParams[1] while the key is held in state 9.
     */
    private byte initTimerB;

    private final void spawnAt(int x, int y, int type, int param) {
        spawnTimed(x, y, type, param, false);
    }

    private final void updateEnemy4(Sprite obj, int idx) {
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
                obj.animate();
                // Falls 9 px per frame and is removed once 30 px below the visible area.
                if (obj.params[1] == 1) { // falling
                    obj.vy = 9;
                    obj.move();
                    if (obj.y >= TileMap.cameraY + TileMap.screenHeight + 30) { // fell below the screen
                        EventQueue.remove(2, idx);
                    }
                }

                // Either contact check removes the sprite and leaves effect 20 where it was.
                if ((applyContact(obj, 2, 3, 1, false, (byte) 0, (short) 0)
                    ||  applyContact(obj, 2, 8, 1, false, (byte) 0, (short) 0))
                    && obj.type != 16) {
                    EventQueue.remove(2, idx);
                    spawnEffect(20, 0, obj.x, obj.y, obj.facing, (byte) 3, 0, 0);
                    return;
                }
                return;
            case 16:
                obj.animate();
                if (Game.state == 1) {

                    int i;
                    if (player != null) {
                        if ((player.x >= obj.x - 15)
                            &&  (player.x <= obj.x + 15)
                            &&  (Math.abs(player.y - obj.y) <= 20)) {
                            // params[0] records that the player was in range last frame, so the
                            // type-34 sprite 60 px above is spawned on entering, not every frame.
                            if (obj.params[0] == 0) {
                                spawnTrigger(obj.x, obj.y - 60, 5, (byte) 0);
                            }
                            obj.params[0] = 1;

                        } else {
                            obj.params[0] = 0;
                            // Leaving the range retires every type-34 sprite in layer 7 whose
                            // params[0] is 0, which is the value given to spawnTrigger above.
                            for (i = EventQueue.layers[7].length; --i >= 0;) {
                                if ((EventQueue.layers[7][i].type == 34) && (EventQueue.layers[7][i].params[0] == 0)) {
                                    retireSprite(7, EventQueue.layers[7][i]);
                                }
                            }
                        }
                    }
                    if ((obj.params[0] == 1) && (player.action == 10)) {
                        applyScript(player, 0, 0, 0);
                        Game.setState(9);
                    }

                } else if (Game.state == 9) {

                    // Same key mask as the stage entrance check.
                    if (Game.isKeyDown(262176)) {
                        if (frame % 4 == 0) {
                            player.shortParams[1]++;
                        }
                        if (player.shortParams[1] >= initTimerB) { // max
                           player.shortParams[1] = initTimerB;
                        }
                        // bossAlive keeps effect 26 to one spawn per hold; releasing the key
                        // clears it and returns to state 1.
                        if (!bossAlive) {
                            bossAlive = true;
                            spawnEffect(26, 0, player.x, player.y, player.facing, (byte) 4, 0, 0);
                        }

                    } else {
                        bossAlive = false;
                        Game.setState(1);
                    }
                }
                return;
            default:
                return;
        }
    }
    private final void spawnMarker(int x, int y, int param) {

        Sprite spr = Sprite.create(33, x, y, (byte) 0);
        spr.timer = param;
        EventQueue.add(7, spr);
    }

    private final void spawnTrigger(int x, int y, int param, byte paramB) {

        Sprite spr = Sprite.create(34, x, y, (byte) 4);
        spr.setAction(param, 0);
        spr.params = new byte[1];
        spr.params[0] = paramB;
        EventQueue.add(7, spr);
    }

    private final void spawnItem(int x, int y, int type, int param) {

        Sprite spr = Sprite.create(type, x, y, (byte) 2);
        spr.params = new byte[1];
        // param is cut to a byte; values outside -128..127 wrap.
        spr.params[0] = (byte) param;
        EventQueue.add(7, spr);
    }

    private final void updateTrigger(Sprite spr, int idx) {

        switch (spr.type) {
            case 32:
                spr.visible = false;
                // scroll trigger: starts when the player passes it
                if ((Game.state == 1) && (player != null) && (player.x >= spr.x)) {
                    // Only a trigger whose params[0] is 0 starts tracking; spawnPlatform stores
                    // its param there.
                    if (spr.params[0] == 0) {
                        Game.setState(8);

                        // Facing 0 yields flag 2 (scroll right) and facing 1 yields flag 4 (scroll
                        // left). The flags are kept in spawnRate for the checks below.
                        spawnRate = startTracking(spr, false);

                        if ((player.facing != 1)
                            &&  (Gfx.hasFlag(spawnRate, 4))) {
                            player.flip(1);
                            applyScript(player, 0, 0, 0);
                        }
                    }
                }

                if (Game.state == 8) {
                    // Tracking began at this trigger's x. Restarting with clearTrigger retires the
                    // trigger, so it cannot start tracking again.
                    if ((Gfx.hasFlag(spawnRate, 2) && (killCount >= spr.x))
                        || (Gfx.hasFlag(spawnRate, 4) && (killCount <= spr.x))) {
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
                    EventQueue.remove(7, idx);
                    Game.setState(6);
                    break;
                }
                break;

            case 34:
                spr.animate();
                break;

            case 35: // stage entrance
                spr.animate();
                if (Game.state != 1) {
                    break;
                }
                if ((player != null) && (player.x >= spr.x - 8) && (player.x <= spr.x + 8) && (Math.abs(player.y - spr.y) < 10) && (player.type == 3)
                    && ((player.action == 0)
                     ||  (player.action == 1)
                     ||  (player.action == 10))
                    && (Game.isKeyDown(262176))) {
                    applyScript(player, 0, 0, 0);
                    if (spr.type == 35) {
                        stageNumber = spr.params[0];
                        "curStageNumber: ".concat(String.valueOf(stageNumber));
                        // Record 1 keeps the stage number from the entrance's params[0], saved
                        // before the menu opens and the screen reloads.
                        Game.saveRecord(1, stageNumber);
                        "存入当前关卡: ".concat(String.valueOf(stageNumber));
                        Game.openMenu(3);
                    } else {
                        dialogTextIndex = 23;
                        Game.setState(6);
                    }
                    savePlayerStats();

                    Game.loadScreen(1);
                }
                break;

        }

    }

    private final void spawnSimple(int type, int x, int y, int stat, int dir, byte param) {
        spawnWithParams(type, x, y, stat, dir, param, 0, 0);
    }
    private final void spawnWithParams(int type, int x, int y, int stat,
        int dir, byte v,
        int s, int param) {

        Sprite spr = Sprite.create(type, x, y, v);
        // Only dir 1 flips; any other value keeps the sprite's initial facing.
        if (dir == 1) {
            spr.flip(1);
        }

        spr.vx = s;
        spr.vy = param;

        spr.setAction(stat, 0);

        spr.params = new byte[1];
        spr.intParams = new int[2];
        // updateSwitch case 60 respawns the sprite from these coordinates.
        if (type == 60) { // remember the spawn position
            spr.intParams[0] = x;
            spr.intParams[1] = y;
        }

        if (type == 63) {
            applyScript(spr, 2, 0, 0);
        }

        EventQueue.add(10, spr);
    }

    private final void updateSwitch(Sprite spr, int idx) {

        updateVisibility(spr, 30);

        if (spr.x > TileMap.cameraX - 30
            && spr.x < TileMap.cameraX + TileMap.screenWidth + 30 ) {
            // only sprites near the camera are updated
        } else {
            return;
        }

        // The delay counts down once per update. With params[0] = 3 the sprite waits two frames
        // and acts on the third. A fresh sprite holds 0, goes to -1 and acts at once.
        if (--spr.params[0]  > 0) { // delay before the sprite acts
            return;
        } else {
            // Resetting to 0 stops the byte from counting further below zero, so it never wraps
            // around into a long pause.
            spr.params[0] = 0;
        }

        processScript(spr, 0, 0);

        // v is 1 << action; action 3, for example, gives 8. It is tested against single-bit masks.
        int v = 1 << spr.action;
        switch (spr.type) {
            case 64:
                applyStatus(spr, (byte) 1);
                break;

            case 63:
                if (Gfx.hasFlag(v, 2)) {
                    applyStatus(spr, (byte) 1);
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
                    applyStatus(spr, (byte) 1);
                }
                break;

            case 61:
                applyStatus(spr, (byte) 1);
                break;

            case 60:
                applyStatus(spr, (byte) 1);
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
                    spawnSimple(60, spr.intParams[0], spr.intParams[1], 0, 0, (byte) 4);
                    EventQueue.remove(10, idx);
                }
                break;
        }
    }

    private final void spawnMover(int type, int x, int y, int stat, int dir, byte v, int param) {

        Sprite spr = Sprite.create(type, x, y, v);
        spr.params = new byte[1];
        spr.shortParams = new short[1];
        spr.intParams = new int[2];

        if (type == 65) {
            // dir 10 selects vertical travel (up first), dir 9 left first, and anything else right
            // first.
            if (dir == 10) {
                spr.params[0] = 2;
            } else if (dir == 9) {
                spr.params[0] = 1;
            } else {
                spr.params[0] = 0;
            }
            spr.shortParams[0] = (short) param;

            // The platform starts in phase 0 with a 5-frame pause.
            setState(spr, 0, 5);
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

        spr.setAction(stat, 0);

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
        int i = 0;
        for (i = EventQueue.layers[5].length - 1; i >= 0; i--) {
            map.updateCarry(EventQueue.layers[5][i], spr);
        }

        switch (spr.type) {
            case 66:
                spr.animate();
                // The phase checks are separate ifs, so a phase entered here acts in the same
                // frame.
                if (spr.phase == 0) {
                    if (Math.abs(player.y - spr.y) <= 15) {
                        spr.phase = 1;
                    } else {
                        return;
                    }
                    spr.setAction(1, 0);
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
                        spr.setAction(0, 0);
                        sendInput((byte) 8, (byte) 8);

                        if (player.type == 3) {
                            if (player.facing != 0) {
                                player.flip(1);
                            }
                            applyScript(player, 5, 0, -1);
                        }
                    }
                }

                if (spr.phase == 2) { // back to the start
                    spr.vx = 0;
                    spr.setAction(0, 0);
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
                            // countdown is a canvas field shared by every type-69 sprite. The
                            // slide speed runs 10, 9, … 0, and the slide ends once it drops below
                            // 0.
                            countdown = 10;
                            spr.setAction(1, 0);
                            // If it faces the same way as the player it is flipped, so the two end
                            // up facing opposite ways.
                            if (player.facing == spr.facing) {
                                spr.flip(0x01);
                            }
                        }

                        // Once more than 50 px off screen, action 2 puts it back at its stored
                        // origin.
                        if (spr.x <= TileMap.cameraX - 50
                            || spr.x >= TileMap.cameraX + TileMap.screenWidth + 50) {
                            spr.setAction(2, 0);
                        }
                    }
                }

                if (spr.action == 1) {
                    spr.animate();

                    // This resolves with last frame's vx; the new speed takes effect next frame.
                    map.resolveMovement(spr);

                    if (player.facing == 0) {
                        // The direction follows the player's current facing every frame, not the
                        // facing at the moment of the push.
                        spr.vx = -countdown--;
                    } else {
                        spr.vx = countdown;
                        countdown--;
                    }
                    if (countdown < 0) {
                        spr.setAction(0, 0);
                    }
                }

                if (spr.action == 2) {
                    spr.setPosition(spr.intParams[0], spr.intParams[1]);
                    spr.setAction(0, 0);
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
                    spr.setAction(1, 0);
                }

                // Action 1 passes straight into action 2 in the same frame.
                if (spr.action == 1) {
                    spr.setAction(2, 0);
                }

                if (spr.action == 2) {
                    // These three fields are cleared on every frame of action 2; baseY is -10 only
                    // while frameIndex is 1.
                    baseY = 0;
                    fireCooldown = 0;
                    dragDy = 0;
                    if (spr.frameIndex == 1) {
                        baseY = -10;
                        if (player.type == 3) {
                            if (player.item != null) {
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
                    if (spr.isAnimationDone()) {
                        spr.setAction(0, 0);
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
                        EventQueue.remove(11, idx);
                        return;
                    }

                }
                break;

            case 65: // moving platform

                if (spr.shortParams[0] == 0) { // 如果等于0，表示不移动
                    return;
                }

                // With shortParams[0] = 10, each travel leg lasts while the timer counts 10 down
                // to -1, which is 12 frames. move() runs before vx is set, and setState zeroes vx
                // on the last frame, so the platform makes 11 steps of 3 px: 33 px out, then 33 px
                // back to where it started.
                int d = 1 << spr.phase;
                spr.move();
                if (Gfx.hasFlag(d, 1)) {
                    if (spr.timer-- < 0) {
                        setState(spr, 1, spr.shortParams[0]);
                    }
                }

                if (Gfx.hasFlag(d, 2)) {
                    if (spr.params[0] == 0) {
                        spr.vx = 3;
                    }

                    if (spr.params[0] == 1) {
                        spr.vx = -3;
                    }

                    if (spr.params[0] == 2) {
                        spr.vy = -3;
                    }

                    if (spr.timer-- < 0) {
                        setState(spr, 2, 5);
                    }
                }

                if (Gfx.hasFlag(d, 4)) {
                    if (spr.timer-- < 0) {
                        setState(spr, 3, spr.shortParams[0]);
                    }
                }

                if (Gfx.hasFlag(d, 8)) {
                    if (spr.params[0] == 0) {
                        spr.vx = -3;
                    }

                    if (spr.params[0] == 1) {
                        spr.vx = 3;
                    }

                    if (spr.params[0] == 2) {
                        spr.vy = 3;
                    }

                    if (spr.timer-- < 0) {
                        setState(spr, 0, 5);
                        break;
                    }
                }
                break;
        }
    }

    // sets a mover's phase and timer and stops it
    private static void setState(Sprite v, int t, int s) {
        v.phase = t;
        v.timer = s;
        v.vx = 0;
        v.vy = 0;
    }

    private final void spawnPlatform(int x, int y, int param, byte owner) {

        Sprite spr = Sprite.create(32, x, y, (byte) 0);
        spr.params = new byte[1];
        spr.params[0] = (byte) param;
        spr.facing = owner;
        EventQueue.add(7, spr);
    }

    private final int startTracking(Sprite trigger, boolean clearTrigger) {
        // The tracked point starts at the trigger. A facing other than 0 or 1 leaves moveFlags at
        // 0, and nothing scrolls.
        tracking = true;
        killCount = trigger.x;
        hitPoints = trigger.y;
        moveFlags = 0;
        if (trigger.facing == 0) {
            moveFlags |= 2;
        }
        if (trigger.facing == 1) {
            moveFlags |= 4;
        }
        if (clearTrigger) {
            retireSprite(7, trigger);
        }
        return moveFlags;
    }

    private final void updateTracking() {

        if (!fixedScroll) {
            if (Gfx.hasFlag(moveFlags, 2)) {
                map.scrollTo(killCount += 8, hitPoints, 25, 25);

                if (killCount >= player.x) {
                    if (Gfx.hasFlag(spawnRate, 4)) {
                        tracking = false;
                        Game.setState(1);
                    }
                }
            }

            if (Gfx.hasFlag(moveFlags, 4)) {
                map.scrollTo(killCount -= 8, hitPoints, 25, 25);

                if (killCount <= player.x) {
                    if (Gfx.hasFlag(spawnRate, 2)) {
                        tracking = false;
                        Game.setState(1);
                    }
                }
            }
        } else {
            // A cursor of (0, 0) means scroll back to originX, at 10 instead of 25.
            if (cursorX == 0
                && cursorY == 0 ) {
                map.scrollTo(originX, clampY, 10, 10);
                if (TileMap.cameraX <= originX) {
                    setClamping(cameraDelta, clampY);
                }
            } else {
                map.scrollTo(cursorX, cursorY, 25, 25);
                // stop once the screen centre has reached the target
                if (((dragOriginX >= cursorX)
                    && (TileMap.cameraX + (TileMap.screenWidth >> 1) <= cursorX))
                    || ((dragOriginX <= cursorX)
                    && (TileMap.cameraX + (TileMap.screenWidth >> 1) >= cursorX))) {
                    setClamping(cursorX, cursorY);
                }
            }
        }

        // Objects are processed after the camera has moved for this frame.
        processAllObjects();
    }

    // letterbox bars grow while tracking and shrink afterwards
    private final void updateLetterbox() {
        if (tracking) {
            letterboxSize += 2;;
            // Each frame adds 4 until capped, so the bars take 10 frames to go from 0 to 40.
            letterboxSize = (letterboxSize >= 40 ? 40 : letterboxSize + 2);
        }

        if (!tracking
            && letterboxSize > 0) {
            letterboxSize -= 2;
            // Each frame removes 4 until zero, so closing from 40 also takes 10 frames.
            letterboxSize = (letterboxSize <= 0 ? 0 : letterboxSize - 2);

        }

    }

    private final void drawLetterbox(Graphics g) {
        // 0xFF << 24 is 0xFF000000: full alpha with zero RGB, i.e. black. Both bars span originX
        // to originX + LEVEL_COUNT.
        Gfx.fillRect(g, originX, originY,
            originX + LEVEL_COUNT, originY + letterboxSize, 0xFF << 24);
        Gfx.fillRect(g, originX, originY + screenHeight - letterboxSize,
            originX + LEVEL_COUNT, originY + screenHeight, 0xFF << 24);
    }


}
