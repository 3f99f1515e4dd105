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
   public int scroll;
   public ImageBank fontLarge;
   public ImageBank deadNumImages;
   public int barWidth;
   public int barHeight;
   public String[] labels;
   public int[][][] tileMap;
   public int[][][] collisionMap;
   public int frame;
   private int cursorX;
   private int cursorY;
   private int deadPosX;
   private int deadPosY;
   private boolean dirty;
   private boolean dragging;
   private int liftSpeed;
   private int attackTick;
   public Sprite boss;
   private int lives;
   private int combo;
   private byte direction;
   public int unlockProgress;
   private byte coinCount;
   private byte animState;
   public Sprite bossActor;
   private byte patrolIndex;
   public Sprite attached;
   private boolean gameOver;
   public static final int LEVEL_COUNT;
   private byte initTimerA;
   private byte initTimerB;
   private byte fireButton;
   private byte energyShown;

   private final void applyDamage(Sprite var1, int var2, int var3) {
      // Types 0, 1, 5, 6, 15 to 18, 20 and 21 map to a script id. Type 23 and every other type
      // take nothing. These are the same types whose bits make up the 0x378063 mask in
      // moveSpriteSimple.
      if (var1.type != 23 && Game.isPressed(262176)) {
         switch (var1.type) {
            case 0:
            case 1:
               applyScript(var1, 10, var2, var3);
               return;
            case 5:
            case 6:
               applyScript(var1, 11, var2, var3);
               return;
            case 15:
            case 16:
            case 17:
            case 18:
               applyScript(var1, 19, var2, var3);
               return;
            case 20:
            case 21:
               applyScript(var1, 22, var2, var3);
               break;
            default:
               break;
         }
      }
   }

   private static boolean turnAtWall(Sprite var0, int var1) {
      if (var0.kind != 7 && var1 != 0 && (var0.facing == 0 && var1 < 0 || var0.facing == 1 && var1 > 0)) {
         var0.turn(1);
         return true;
      } else {
         return false;
      }
   }

   private final boolean moveSprite(Sprite var1, int var2, int var3, boolean var4) {
      return moveSpriteSimple(var1, var2, var4, true);
   }

   private final boolean moveSpriteSimple(Sprite var1, int var2, boolean var3, boolean var4) {
      // Bit n of the masks below stands for type n. For type 5, 1 << 5 is 0x20, and 0x378063 &
      // 0x20 is nonzero, so a type 5 sprite turns at walls. 0x800000 is type 23, and 0xf8000
      // covers types 15 to 19.
      int var5 = 1 << var1.type;
      var1.velY += 3;
      if (var3 && (var5 & 0x378063) != 0) {
         turnAtWall(var1, var2);
      }

      if (var4 && (var5 & 0x800000) == 0) {
         map.resolveMovement(var1);
      }

      if (var1.attachment != null && (var5 & 0xf8000) != 0) {
         // The attachment rides 33 px above this sprite, has no vertical speed, and is turned to
         // face the same way.
         var1.attachment.setPosition(var1.x, var1.y - 33);
         var1.attachment.velY = 0;
         if (var1.facing != var1.attachment.facing) {
            var1.attachment.turn(1);
         }
      }

      if (Game.gameState == 1) {
         // In state 1, sprites are kept 12 px inside the left and right edges of the camera.
         if (var1.x + var1.velX <= map.cameraX + 12) {
            var1.setPosition(map.cameraX + 12, var1.y);
         }

         if (var1.x + var1.velX >= map.cameraX + map.screenWidth - 12) {
            var1.setPosition(map.cameraX + map.screenWidth - 12, var1.y);
         }
      }

      return true;
   }

   private final void killPlayer(Sprite var1, int var2) {
      // params[0] is the life count. When it reaches zero it is clamped to 0, and only state 1
      // goes to screen 2. Any other life loss records where the player died.
      --var1.params[0];
      if (var1.params[0] <= 0) {
         var1.params[0] = 0;
         if (Game.gameState == 1) {
            Game.setScreen(2);
            return;
         }
      } else {
         deadPosX = player.x;
         deadPosY = player.y;
         new StringBuffer("死亡坐标remmenberPlayerDeadXPos ： ").append(deadPosX).toString();
         new StringBuffer("死亡坐标remmenberPlayerDeadYPos ： ").append(deadPosY).toString();
         effects.showDialog(var2, var1);
         Game.playSound(8);
         gameOver = true;
         dragging = true;
      }
   }

   private final void respawn(int var1, int var2) {
      spawnEffect(21, 0, var1, var2, 0, (byte)4, (byte)0, (byte)0);
      spawnPlayer(3, var1, var2, (byte)0, (byte)3);
      applyScript(player, 12, 0, 0);
      // The player blinks for 66 frames after respawning (see updatePlayerInput).
      player.timers[1] = 66;
      gameOver = false;
      Game.playSound(1);
      dragging = false;
   }

   private final void spawnObject(int var1, int var2, int var3, byte directionArg, byte var5, byte var6) {
      this.direction = directionArg;
      Sprite newSprite = Sprite.create(var1, var2, var3, var5);
      newSprite.timers = new byte[3];
      newSprite.params = new short[4];
      // The new sprite's params are copied from these four fields, so set them before calling.
      newSprite.params[0] = fireButton;
      newSprite.params[1] = energyShown;
      newSprite.params[2] = initTimerA;
      newSprite.params[3] = initTimerB;
      // Kind 7 ignores a left-facing request in stage 1. Every other kind turns whenever
      // directionArg is 1.
      if (newSprite.kind != 7 ? directionArg == 1 : stageNumber != 1 && directionArg == 1) {
         newSprite.turn(1);
      }

      if (newSprite.kind == 7) {
         newSprite.variant = var6;
         // Kind 7 with variant 0 becomes the boss, and any other variant becomes the player. Other
         // kinds always replace the player.
         if (newSprite.variant == 0) {
            newSprite.setAnimation(9, 0);
            boss = newSprite;
         } else {
            newSprite.setAnimation(1, 0);
            player = newSprite;
         }
      } else {
         player = newSprite;
      }

      newSprite.setSize(10, 40);
      EventQueue.post(8, newSprite);
   }

   private final void spawnVisibleObject(int var1, int var2, int var3, byte var4, byte var5) {
      spawnObject(var1, var2, var3, var4, var5, (byte)1);
   }

   private final void updatePlayerInput(Sprite player, int playerIndex) {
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
         if (Game.gameState == 1) {
            if (!dirty) {
               // Each axis ends up in -1..1, and holding both opposite keys cancels to 0. When
               // dirty is set, horizontal input is mirrored.
               moveX = (Game.isHeld(16402) ? -1 : 0) + (Game.isHeld(32840) ? 1 : 0);
               moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
            } else {
               moveX = (Game.isHeld(16402) ? 1 : 0) + (Game.isHeld(32840) ? -1 : 0);
               moveY = (Game.isHeld(4110) ? -1 : 0) + (Game.isHeld(8448) ? 1 : 0);
            }

            if (player.variant != 0) {
               // controls stay reversed while this timer runs
               if (player.timers[2]-- > 0) {
                  dirty = true;
               } else {
                  player.timers[2] = 0;
                  dirty = false;
               }
            }

            updateSpriteAction(player, moveX, moveY);
         }

         applyTileFlags(player, moveX, moveY);
         updateSpriteLogic(player, playerIndex, moveX, moveY);
      }
   }

   private final void updateSpriteLogic(Sprite var1, int var2, int var3, int var4) {
      int var5 = 1 << var1.type;
      int var6 = 1 << var1.kind;
      if (var1.kind != 7) {
         if (Util.hasFlag(var5, 1)) {
            // animState is added as horizontal drift in every branch except the type 128 branch.
            var1.velX = 0 + this.animState;
            if (var3 != 0) {
               this.applyScript(var1, 1, var3, var4);
            }

            // Bit 64 of var6 means kind 6. For that kind, type 5 never takes script 2 on up input.
            if ((var6 & 64) != 0) {
               if (var1.type != 5 && var4 == -1) {
                  this.applyScript(var1, 2, var3, var4);
               }
            } else if (var4 == -1) {
               this.applyScript(var1, 2, var3, var4);
            }

            if (var1.velY > 0) {
               this.applyScript(var1, 3, var3, var4);
            }
         }

         if (Util.hasFlag(var5, 2)) {
            var1.velX = var3 * 4 + this.animState;
            if (var3 == 0) {
               this.applyScript(var1, 0, var3, var4);
            }

            if ((var6 & 64) != 0) {
               if (var1.type != 5 && var4 == -1) {
                  this.applyScript(var1, 2, var3, var4);
               }
            } else if (var4 == -1) {
               this.applyScript(var1, 2, var3, var4);
            }

            if (var1.velY > 0) {
               this.applyScript(var1, 3, var3, var4);
            }
         }

         if (Util.hasFlag(var5, 4)) {
            var1.velX = var3 * 6 + this.animState;
            if (var1.velY >= 0) {
               this.applyScript(var1, 3, var3, var4);
            }
         }

         if (Util.hasFlag(var5, 8)) {
            var1.velX = var3 * 6 + this.animState;
            if (var1.velY == 0) {
               this.applyScript(var1, 0, var3, var4);
            }
         }

         if (Util.hasFlag(var5, 16)) {
            var1.velX = (var1.facing == 0 ? -4 : 4) + this.animState;
            if (var1.velY == 0) {
               this.applyScript(var1, 0, var3, var4);
            }
         }

         if (Util.hasFlag(var5, 32)) {
            // Projectiles are fired only on animation frame 2. They start at that frame's offset
            // plus its size.
            if (var1.frameIndex == 2) {
               if ((var6 & 16) != 0) {
                  this.spawnTimedObject(29, 0, var1.x + var1.frameOffsetX(2) + var1.frameSize(2), var1.y + var1.frameOffsetY(2) + var1.frameSize(2), var1.facing, 0, -12, (byte)3);
               }

               if ((var6 & 32) != 0) {
                  this.spawnTimedObject(30, 0, var1.x + var1.frameOffsetX(2) + var1.frameSize(2), var1.y + var1.frameOffsetY(2) + var1.frameSize(2), var1.facing, 0, 0, (byte)3);
                  var1.velX = (var1.facing == 0 ? -4 : 4) + this.animState;
                  var1.velY = -5;
               }
            }

            if ((var6 & 64) != 0) {
               // The post-decrement lets the dash run 11 frames from 10 (10 down to 0). On -1 it
               // resets to 10 and returns to script 0.
               if (this.attackTick-- >= 0) {
                  var1.velX = (var1.facing == 0 ? 8 : -8) + this.animState;
                  if (var4 == -1) {
                     this.applyScript(var1, 6, var3, var4);
                  }
               } else {
                  this.attackTick = 10;
                  this.applyScript(var1, 0, var3, var4);
               }

               this.applyContact(var1, 2, 5, 1, false, (byte)2, (short)0);
            }
         }

         if (Util.hasFlag(var5, 64)) {
            if ((var6 & 64) != 0) {
               var1.velX = (var1.facing == 0 ? 8 : -8) + this.animState;
               this.applyContact(var1, 2, 5, 1, false, (byte)0, (short)0);
            }

            if (var1.velY == 0) {
               this.attackTick = 10;
               this.applyScript(var1, 0, var3, var4);
            }
         }

         if (Util.hasFlag(var5, 128)) {
            var1.velX = var1.facing == 0 ? -4 : 4;
            // Phase 1 means the sprite has already landed once. On the next grounded frame it
            // returns to script 0.
            if (var1.phase == 1 && var1.velY == 0) {
               this.attackTick = 10;
               var1.phase = 0;
               this.applyScript(var1, 0, var3, var4);
               return;
            }

            if (var1.phase == 0 && var1.velY == 0) {
               var1.phase = 1;
            }
         }

         if (Util.hasFlag(var5, 256) && var1 != null && var1.frameIndex == var1.frames.length - 1) {
            if (var1.attachment != null) {
               EventQueue.remove(var1);
            }

            EventQueue.removeAt(8, var2);
            if (Game.gameState == 1) {
               Game.setScreen(2);
            }
         }

         // Falling 100 px below the map costs a life and shows dialog 8.
         if (var1.y >= this.map.mapHeightPx + 100) {
            this.killPlayer(var1, 8);
         }

         this.moveSpriteGrounded(var1, var3, var4, true);
         return;
      }

      if (Util.hasFlag(var5, 1)) {
         var1.velX = 0;
         var1.velY = 0;
      }

      if (Util.hasFlag(var5, 2)) {
         var1.velX = var3 * 6;
         var1.velY = this.liftSpeed;
      }

      if (Util.hasFlag(var5, 256)) {
         var1.velY = 12;
         if (var1.y >= this.map.cameraY + this.map.screenHeight + 50) {
            EventQueue.removeAt(8, var2);
            if (Game.gameState == 1) {
               Game.setScreen(2);
            }
         }
      }

      // The clamps and fall handling below apply only to a non-zero variant outside stages 0 and
      // 14.
      if (stageNumber != 0 && stageNumber != 14 && var1.variant != 0) {
         if (Game.gameState == 1) {
            var1.advanceFrame();
         }

         if (Game.gameState != 8) {
            if (var1.x + var1.velX <= this.map.cameraX + 12) {
               var1.setPosition(this.map.cameraX + 12, var1.y);
            }

            if (var1.y + var1.velY <= this.map.cameraY + 40) {
               var1.setPosition(var1.x, this.map.cameraY + 40);
               this.liftSpeed = 0;
            }

            // The right-edge clamp stops once the camera reaches the map's end. This is what lets
            // the sprite move far enough right for the stage 1 exit check below.
            if (this.map.cameraX + this.map.screenWidth < this.map.mapWidthPx && var1.x + var1.velX >= this.map.cameraX + this.map.screenWidth - 12) {
               var1.setPosition(this.map.cameraX + this.map.screenWidth - 12, var1.y);
            }
         }

         // Dropping 50 px below the view costs a life. With lives left, the sprite reappears at
         // the view centre and blinks for 33 frames.
         if (var1.y + var1.velY >= this.map.cameraY + this.map.screenHeight + 50) {
            --this.player.params[0];
            if (this.player.params[0] <= 0) {
               this.applyScript(var1, 8, var3, var4);
            } else {
               var1.setPosition(this.map.cameraX + (screenWidth >> 1), this.map.cameraY + (screenHeight >> 1));
               this.applyScript(var1, 0, var3, var4);
               var1.timers[1] = 33;
            }
         }

         if (stageNumber == 1 && var1.x >= this.map.cameraX + this.map.screenWidth + 50) {
            ++stageNumber;
            new StringBuffer("curStageNumber: ").append(stageNumber).toString();
            // The new stage number is saved before the screen changes and the stats are stored.
            Game.saveValue(1, stageNumber);
            new StringBuffer("存入当前关卡: ").append(stageNumber).toString();
            Game.setScreen(3);
            this.savePlayerStats();
            Game.prepareNext(1);
         }
      }
   }

   private final void updateSpriteAction(Sprite var1, int var2, int var3) {
      if (var1.kind != 7) {
         if (Game.isHeld(262176)) {
            switch (var1.type) {
               case 0:
               case 1:
                  if (--this.player.params[1] >= 0) {
                     this.applyScript(var1, 5, var2, var3);
                     return;
                  }

                  this.player.params[1] = 0;
                  break;
               default:
                  break;
            }

            return;
         }
      } else if (var1.variant != 0) {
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

   private final boolean moveSpriteGrounded(Sprite var1, int var2, int var3, boolean var4) {
      return moveSpriteBounded(var1, var2, var3, var4, true);
   }

   private final boolean moveSpriteBounded(Sprite sprite, int moveX, int var3, boolean var4, boolean var5) {
      int var6 = 1 << sprite.type;
      // Gravity is 1 per frame in stage 1 and 3 elsewhere.
      sprite.velY += stageNumber == 1 ? 1 : 3;
      if (var4 && (var6 & 0xf) != 0) {
         turnAtWall(sprite, moveX);
      }

      if (var5) {
         this.map.resolveMovement(sprite);
         // A kind 6, type 5 sprite whose horizontal speed was stopped by the map switches to
         // script 7, and attackTick is reset.
         if (sprite.kind == 6 && sprite.type == 5 && sprite.velX == 0) {
            this.attackTick = 10;
            this.applyScript(sprite, 7, moveX, var3);
         }
      }

      if (Game.gameState != 8) {
         if (sprite.x + sprite.velX <= this.map.cameraX + 12) {
            sprite.setPosition(this.map.cameraX + 12, sprite.y);
         }

         if (sprite.x + sprite.velX >= this.map.cameraX + this.map.screenWidth - 12) {
            sprite.setPosition(this.map.cameraX + this.map.screenWidth - 12, sprite.y);
         }
      }

      return true;
   }

   private final void spawnTimedObject(int var1, int var2, int var3, int var4, int var5, int var6, int var7, byte var8) {
      // A failed spawn is only printed, so that object never appears and the caller carries on.
      try {
         Sprite var9 = Sprite.create(var1, var3, var4, var8);
         if (var5 == 1) {
            var9.turn(1);
         }

         // Timed objects have only timers[0].
         var9.timers = new byte[1];
         var9.setAnimation(var2, 0);
         var9.velX = var6;
         var9.velY = var7;
         EventQueue.post(4, var9);
      } catch (Exception var10) {
         var10.printStackTrace();
      }

   }

   private final void updateSpecialSprite(Sprite var1, int var2) {
      // Nothing below runs until timers[0] reaches 0.
      --var1.timers[0];
      if (var1.timers[0] > 0) {
         return;
      }

      var1.timers[0] = 0;
      switch (var1.kind) {
         case 28:
            if (var1.isAnimationDone()) {
               EventQueue.removeAt(4, var2);
               return;
            }

            var1.advanceFrame();
            this.applyContact(var1, 2, 5, 1, false, (byte)0, (short)1);
            return;
         case 29:
            // The object is dropped once it leaves the view: 10 px past the right or bottom edge,
            // or past the left edge. It is also dropped when applyContact returns true.
            if (var1.x <= this.map.cameraX + this.map.screenWidth + 10 && var1.x >= this.map.cameraX && var1.y <= this.map.cameraY + this.map.screenHeight + 10) {
               var1.velX = var1.facing == 0 ? 12 : -12;
               // Gravity here is 3 per frame, like in moveSpriteSimple.
               var1.velY += 3;
               var1.advanceFrame();
               if (this.applyContact(var1, 2, 5, 1, true, (byte)0, (short)0)) {
                  EventQueue.removeAt(4, var2);
                  return;
               }

               break;
            }

            EventQueue.removeAt(4, var2);
            return;
         case 30:
            if (var1.x <= this.map.cameraX + this.map.screenWidth + 20 && var1.x >= this.map.cameraX - 20) {
               var1.velX = var1.facing == 0 ? 15 : -15;
               var1.advanceFrame();
            } else {
               EventQueue.removeAt(4, var2);
            }

            this.applyContact(var1, 2, 5, 1, false, (byte)4, (short)0);
            break;
         case 31:
            var1.reset();
            var1.setPosition(this.map.cameraX + this.map.screenWidth - 62, this.map.cameraY + this.map.screenHeight);
            if (this.player.kind == 3 && this.player.type == 12) {
               var1.setAnimation(1, 0);
            }

            int animFlags = 1 << var1.type;
            // Switching is possible only in state 1 and when the player is not blinking.
            if ((animFlags & 2) != 0 && Game.gameState == 1 && this.player != null && this.player.timers[1] <= 0) {
               if ((1 << this.player.type & 3) != 0) {
                  if (Game.isPressed(2048) && this.player.type != 13) {
                     this.applyScript(this.player, 13, 0, 0);
                     var1.phase = 2;
                     this.direction = this.player.facing;
                  }

                  if (Game.isPressed(1) && this.player.type != 13) {
                     this.applyScript(this.player, 13, 0, 0);
                     var1.phase = 3;
                     this.direction = this.player.facing;
                  }

                  if (Game.isPressed(1024) && this.player.type != 13) {
                     this.applyScript(this.player, 13, 0, 0);
                     var1.phase = 4;
                     this.direction = this.player.facing;
                  }
               }

               // The spawn fires on the second-to-last frame of the type 13 animation. Phases 2, 3
               // and 4 spawn types 4, 6 and 5.
               if (this.player.kind == 3 && this.player.type == 13 && this.player.frameIndex == this.player.frames.length - 2) {
                  this.spawnPlayerEffect(false);
                  if (var1.phase == 2) {
                     var1.setAnimation(2, 0);
                     // lives and combo hold the player's x and y, stored by spawnPlayerEffect just
                     // above.
                     this.spawnVisibleObject(4, lives, combo, this.direction, (byte)3);
                  }

                  if (var1.phase == 3) {
                     var1.setAnimation(3, 0);
                     this.spawnVisibleObject(6, lives, combo, this.direction, (byte)3);
                  }

                  if (var1.phase == 4) {
                     var1.setAnimation(4, 0);
                     this.spawnVisibleObject(5, lives, combo, this.direction, (byte)3);
                  }

                  this.applyScript(this.player, 2, 0, -1);
               }
            }

            if ((animFlags & 28) != 0 && (this.player.type == 0 || this.player.type == 1) && Game.gameState == 1 && this.player != null && this.player.timers[1] <= 0) {
               if (Game.isPressed(640)) {
                  this.spawnPlayerEffect(true);
                  this.direction = this.player.facing;
                  var1.setAnimation(1, 0);
                  this.spawnPlayer(3, lives, combo, this.direction, (byte)3);
                  this.applyScript(this.player, 20, 0, -1);
               }

               // Each phase check skips a switch to the phase already active.
               if (Game.isPressed(2048) && var1.phase != 2) {
                  this.direction = this.player.facing;
                  this.spawnPlayerEffect(true);
                  var1.phase = 2;
                  var1.setAnimation(2, 0);
                  this.spawnVisibleObject(4, lives, combo, this.direction, (byte)3);
                  this.applyScript(this.player, 2, 0, -1);
               }

               if (Game.isPressed(1) && var1.phase != 3) {
                  this.direction = this.player.facing;
                  this.spawnPlayerEffect(true);
                  var1.phase = 3;
                  var1.setAnimation(3, 0);
                  this.spawnVisibleObject(6, lives, combo, this.direction, (byte)3);
                  this.applyScript(this.player, 2, 0, -1);
               }

               if (Game.isPressed(1024) && var1.phase != 4) {
                  this.direction = this.player.facing;
                  this.spawnPlayerEffect(true);
                  var1.phase = 4;
                  var1.setAnimation(4, 0);
                  this.spawnVisibleObject(5, lives, combo, this.direction, (byte)3);
                  this.applyScript(this.player, 2, 0, -1);
                  return;
               }
            }
            break;
         default:
            break;
      }
   }

   private final void spawnPlayerEffect(boolean var1) {
      spawnEffect(21, 0, this.player.x, this.player.y, this.player.facing, (byte)4, (byte)0, (byte)0);
      // This stores the player's position in lives and combo. Later spawns read it back as
      // coordinates.
      lives = this.player.x;
      combo = this.player.y;
      effects.showDialog(var1 ? 8 : 3, this.player);
   }

   private final void spawnItem(int var1, int var2, int var3, int var4, byte var5, byte var6) {
      Sprite var7 = Sprite.create(var1, var2, var3, var5);
      if (var4 == 1) {
         var7.turn(1);
      }

      // Items get five timers and timers[1] starts at 10. Only kind 42 uses ints[0], which holds
      // its starting y.
      var7.timers = new byte[5];
      var7.timers[1] = 10;
      var7.timers[2] = 0;
      var7.timers[3] = 0;
      var7.params = new short[4];
      var7.ints = new int[1];
      if (var7.kind == 39) {
         var7.setAnimation(1, 0);
         var7.params[0] = 4;
      }

      if (var7.kind == 40 || var7.kind == 38) {
         var7.setAnimation(1, 0);
         if (var7.kind == 40) {
            var7.params[3] = (short)var6;
         }
      }

      if (var7.kind == 42) {
         var7.ints[0] = var3;
         var7.setAnimation(Util.random(0, 1) == 0 ? 1 : 0, 0);
      }

      if (var7.kind == 41) {
         var7.setAnimation(1, 0);
         var7.params[2] = (short)Util.random(0, 1);
         var7.params[3] = (short)var6;
      }

      if (var7.kind == 43) {
         var7.timers[3] = 0;
         var7.timers[2] = 1;
      }

      if (var7.kind == 44) {
         var7.timers[3] = 1;
         var7.timers[2] = 1;
         var7.setAnimation(1, 0);
      }

      if (var7.kind == 45) {
         var7.timers[3] = 0;
         var7.timers[2] = 1;
         var7.params[0] = 0;
         // coinCount goes up once for each kind 45 item spawned.
         ++this.coinCount;
      }

      if (var7.kind == 46) {
         var7.params[0] = 7;
         // Kind 46 starts state 10 in stage 0, where it also becomes bossActor, and starts state
         // 14 in stage 5.
         if (stageNumber == 0) {
            this.bossActor = var7;
            this.setNextState(10);
         }

         if (stageNumber == 5) {
            this.setNextState(14);
         }

         this.applyScript(this.player, 0, 0, 0);
      }

      if (var7.kind == 47) {
         var7.params[0] = 10;
         this.patrolIndex = 0;
         this.setNextState(18);
      }

      var7.setSize(10, 40);
      EventQueue.post(5, var7);
   }

   private final void spawnItemDefault(int var1, int var2, int var3, int var4) {
      spawnItem(var1, var2, var3, var4, (byte)2, (byte)1);
   }

   private final void updateEnemy2(Sprite var1, int var2) {
      // Kinds 46 and 47 update everywhere. Other kinds update only within 30 px beyond either side
      // of the view.
      if (var1.kind == 46 || var1.kind == 47 || var1.x > this.map.cameraX - 30 && var1.x < this.map.cameraX + this.map.screenWidth + 30) {
         updateVisibility(var1, 120);
         if (var1.kind == 44 && var1.timers[0] > 0) {
            this.applyScript(var1, 6, 0, 0);
         }

         // Tile flags and sprite logic wait for timers[0] to count down to 0.
         var1.timers[0]--;
         if (var1.timers[0] <= 0) {
            var1.timers[0] = 0;
            this.applyTileFlags(var1, 0, 0);
            this.updateSprite(var1, var2);
         }
      }

   }
}
