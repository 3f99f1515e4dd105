import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Renderable, GameConstants, Updatable, Runnable {

  public TileMap map;
  public EventQueue effects;
  public Sprite player;
  public Sprite enemySprite;
  public static final int originX;
  public static final int originY;
  public static final int screenWidth;
  public static final int screenHeight;
  public int counter;
  public ImageBank deadNumImages;
  public ImageBank iconsB;
  public ImageBank fontLarge;
  public ImageBank extraImages;
  private Icons dialogBox;
  public int primaryIndex;
  public int secondaryIndex;
  public String[] labels;
  public int[][][] tileMap;
  public int[][][] collisionMap;
  public int frame;
  public boolean paused;
  private int cameraDelta;
  private int cameraStep;
  private boolean dirty;
  public Sprite boss;
  private int bulletEnergy;
  public int bossSpawnCount;
  private byte coinCount;
  public Sprite bossActor;
  public Sprite attached;
  public static final int LEVEL_COUNT;
  private int bonusTimer;
  private boolean gameOver2;
  private boolean levelClear;
  private int soundVolume;
  private int musicVolume;
  private byte initTimerA;
  private byte initTimerB;
  private byte fireButton;
  private byte energyShown;
  private byte lastKey;
  private byte lastDir;

  // Resolves contacts between the actor and the sprites of one group; returns whether any were touched.
  private final boolean applyContact(Sprite actor, int layer, int group, int range, boolean strict, byte bossState, short damage) {
    byte[] hits = EventQueue.findHits(actor, layer, EventQueue.groups[group], range, strict);
    boolean found = false;
    if (hits.length > 0) {
      for (int k = hits.length - 1; k >= 0; k--) {
        Sprite other = EventQueue.groups[group][hits[k]];
        found = true;
        final int role = actor.state;
        final int anim = other.state;
        final int aAnim = 1 << role;
        final int bAnim = 1 << anim;
        switch (other.type) {
        case 1:
          if (Game.hasFlag(4100) && actor.type == 3 && actor.state == 2) applyScript(player, 0, 0, 0);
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
            useWeapon(false);
            break;
          case 9: useWeapon(true); break;
          case 13: triggerSpecialA(); break;
          case 14:
            // bullet energy rises by one, capped at 3
            bulletEnergy = bulletEnergy < 3 ? bulletEnergy + 1 : 3;
            applyScript(enemySprite, 1, 0, 0);
            break;
          case 15: triggerSpecialB(); break;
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
              applyScript(enemySprite, 2, 0, 0);
              // A type 3 player carrying a linked sprite drops it at the player's position before
              // taking damage.
              if (player.linked != null && player.type == 3) {
                player.linked.setPosition(player.x, player.y);
                EventQueue.detach(player);
              }
              // The health taken here is always the player's stats[0]. The sprite passed only
              // decides which hit or defeat script plays.
              applyDamage(other, damage);
              // Type 48 attackers also spawn a child 40 px above a target whose timers[2] has run
              // out. The player's timers[2] is set to 30.
              if ((other.timers[2]) <= 0 && actor.type == 48) {
                spawnChild(22, 0, other.x, other.y - 40, other.facing, (byte) 4, 0, 0, other);
                dirty = true;
                player.timers[2] = 30;
                effects.post(6, actor);
              }
              break;
            default:
            }
          }
          break;
        case 29:
          spawnItemDefault(43, actor.x, actor.y, 1);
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
            if ((aAnim & 0x400c00) != 0) {
              // Types 46 and 47 cannot be struck this way. Returning false also stops the handling
              // of every remaining hit.
              if (other.type == 46 || other.type == 47) return false;
              if (other.type == 40 || other.type == 41 || other.type == 42) {
                if (other.linked != null) EventQueue.detach(other);
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                other.timers[3] = 1;
                // Knockback pushes the target 15 px per step away from the actor. When both share
                // an x, the target goes right.
                other.vx = actor.x <= other.x ? 15 : -15;
                applyScript(other, 7, 0, 0);
                linkCooldown(actor, other, bossState);
              } else {
                // A grab needs the target's timers[2] to be exactly 1, the actor in state 10, and
                // at most 20 px between their x positions.
                if ((other.timers[2]) == 1 && actor.state == 10 && Math.abs(actor.x - other.x) <= 20) {
                  if (actor.facing != other.facing) other.turn(1);
                  if (other.linked != null) {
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
                  if (!consumeHit(actor, other, bossState)) return false;
                  if ((other.type) == 43 || other.type == 44 || other.type == 45) {
                    showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                    linkCooldown(actor, other, bossState);
                    if (other.type == 45 && other.state == 0) applyScript(other, 1, 0, 0);
                  } else {
                    other.timers[2] = 0;
                    showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                    applyScript(other, 2, 0, 0);
                    other.timers[4] = 4;
                    linkCooldown(actor, other, bossState);
                  }
                }
              }
            }
          }
          if (actor.type == 28) {
            if ((other.type) == 46 || other.type == 47) return false;
            if (other.type != 43 && other.type != 44 && other.type != 45) {
              if (other.type == 40 || other.type == 41 || other.type == 42) {
                if (other.linked != null) {
                  EventQueue.detach(other);
                }
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                other.timers[3] = 1;
                applyScript(other, 7, 0, 0);
              } else {
                if ((actor.facing) == other.facing) other.turn(1);
                if (!consumeHit(actor, other, bossState)) return false;
                if (other.type == 46) {
                  showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                } else {
                  other.timers[2] = 0;
                  // bAnim has one bit per state. This skips the effect while the target is in
                  // state 2.
                  if ((bAnim & 1 << 2) == 0) {
                    showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                  }
                  applyScript(other, 2, 0, 0);
                  other.timers[4] = 4;
                }
                linkCooldown(actor, other, bossState);
              }
            }
          }
          if (actor.type == 6 && other.state != 7) {
            if (other.type != 47 && (actor.facing) == other.facing) other.turn(1);
            if (!consumeHit(actor, other, bossState)) {
              applyScript(actor, 7, 0, 0);
              return false;
            }
            other.timers[3] = 1;
            showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
            if ((other.type) != 44 && other.type != 46) {
              if (other.type == 45) {
                effects.post(5, other);
                applyScript(actor, 7, 0, 0);
                // coinCount is a byte, and this decrement has no lower bound.
                coinCount -= 1;
              } else if (other.type != 47) {
                applyScript(other, 7, 0, 0);
              }
            } else {
              applyScript(other, 6, 0, 0);
            }
            other.vx = actor.x <= other.x ? 15 : -15;
            linkCooldown(actor, other, bossState);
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
            if (!consumeHit(actor, other, bossState)) return false;
            // timers[3] is set below, so the knockback and the vy of -20 are applied only once per
            // target.
            if (other.timers[3] == 0) {
              other.timers[3] = 1;
              showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
              if (other.type != 47) applyScript(other, 7, 0, 0);
              other.vx = actor.x <= other.x ? 15 : -15;
              other.vy = -20;
              linkCooldown(actor, other, bossState);
              sendInput((byte) 4, (byte) 6);
            }
            if (actor.type == 43 && other.type == 46) effects.post(5, actor);
            if (actor.type == 44 && other.type != actor.type) applyScript(actor, 6, 0, 0);
            break;
          default:
          }
          if (actor.type == 29) {
            if ((other.type) == 46 || other.type == 47) return false;
            if (other.type != 44 && other.type != 45 && other.type != 46 && other.type != 47) {
              if (other.type == 40 || other.type == 41 || other.type == 42) {
                if (other.linked != null) EventQueue.detach(other);
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                other.timers[3] = 1;
                other.vx = actor.x <= other.x ? 15 : -15;
                applyScript(other, 7, 0, 0);
                linkCooldown(actor, other, bossState);
              } else if (other.type != 43) {
                if (actor.facing == other.facing) {
                  other.turn(1);
                }
                if (!consumeHit(actor, other, bossState)) {
                  return false;
                }
                other.timers[2] = 0;
                showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
                applyScript(other, 3, 0, 0);
              }
            }
          }
          // This excludes targets in state 6.
          if (actor.type == 30 && (bAnim & (1 << 6)) == 0) {
            if (other.type == 45) {
              coinCount -= 1;
            }
            if (other.type != 47 && (actor.facing) == other.facing) {
              other.turn(1);
            }
            if (!consumeHit(actor, other, bossState)) {
              return false;
            }
            showEffectBetween(19, 0, actor, other, (byte) 4, 0, 0);
            showEffectBetween(24, 0, actor, other, (byte) 4, 0, 0);
            spawnEffect(24, 0, other.x, other.y, other.facing, (byte) 4, 0, 0);
            applyScript(other, 6, 0, 0);
            linkCooldown(actor, other, bossState);
            sendInput((byte) 4, (byte) 6);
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

  private final void applyStatus(Sprite actor, byte bossState) {
    // Groups 3 and 8 are checked on layer 2 with range 1. Each hit removes one point of player
    // health.
    applyContact(actor, 2, 3, 1, false, bossState, (short) 1);
    applyContact(actor, 2, 8, 1, false, bossState, (short) 1);
  }

  private static void linkCooldown(Sprite actor, Sprite other, byte bossState) {
    // The cooldown is shared. It starts only when the actor's timers[0] has expired, and it sets
    // both sprites to bossState.
    if (actor.timers[0] <= 0) {
      actor.timers[0] = bossState;
      other.timers[0] = bossState;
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
    spawnChild(id, subId, Gfx.randomBetween(Math.min(maxX, minX - 1), Math.max(maxX, minX - 1)), Gfx.randomBetween(
        Math.min(maxY, minY - 1), Math.max(maxY, minY - 1)), other.facing, layer, offsetX, offsetY, null);
  }

  private static int leftEdge(Sprite actor, int box) {
    int x;
    return x = actor.x + actor.boxX(box);
  }

  private static int rightEdge(Sprite actor, int box) {
    int x;
    return x = actor.x + actor.boxX(box) + actor.boxWidth(box);
  }

  private final void sendInput(byte shakeX, byte shakeY) {
    map.startShake(false, true, shakeX, shakeY);
  }

  private final void applyDamage(Sprite actor, short damage) {
    Math.max(player.stats[0] -= damage, 0);
    // Health at zero or below counts as defeat, which queues event 1.
    if (player.stats[0] <= 0) {
      if (actor.type == 3) {
        if (actor.state != 23) {
          applyScript(actor, 23, 0, 0);
        }
      } else {
        if ((actor.type == 4 || actor.type == 5 || actor.type == 6 || actor.type == 7)
            && actor.state != 8) {
          applyScript(actor, 8, 0, 0);
        }
      }
      queueEvent(1);
    } else {
      if (actor.type == 3) {
        if (actor.state == 2 || actor.state == 4) {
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
    if (actor.linked != null && actor.linked.type == 44 && actor.linked.state != 6) {
      applyScript(actor.linked, 1, 0, 0);
    }
  }

  private final void useWeapon(boolean full) {
    if (player != null) {
      if (!full) {
        // A partial pickup adds one health only on every fourth call. The result is capped at
        // initTimerA, the maximum read in the last loadStats.
        if (++bonusTimer >= 4) {
          bonusTimer = 0;
          player.stats[0]++;
          if (player.stats[0] >= initTimerA) {
            player.stats[0] = initTimerA;
          }
        }
      } else {
        player.stats[0] = initTimerA;
      }
      applyScript(enemySprite, 1, 0, 0);
    }
  }

  private final void triggerSpecialA() {
    // Every fourth pickup wraps lastKey to 0 and starts the maximum-health raise that updateTimers
    // carries out. lastKey picks icons 3 to 6 in drawBars.
    if (player != null && ++lastKey >= 4) {
      lastKey = 0;
      gameOver2 = true;
      applyScript(enemySprite, 3, 0, 0);
    }
  }

  private final void restoreEnergy(boolean partial) {
    if (player != null) {
      // Integer half of the maximum energy. A maximum of 5 restores 2, and the result never
      // exceeds the maximum.
      int half = initTimerB / 2;
      if (partial) {
        player.stats[1] = (short) (player.stats[1] + half >= initTimerB ? (int) initTimerB : player.stats[1] + half);
      } else {
        player.stats[1] = initTimerB;
      }
      applyScript(enemySprite, 1, 0, 0);
    }
  }

  private final void triggerSpecialB() {
    // Works like triggerSpecialA, but for maximum energy. lastDir picks icons 8 to 11.
    if (player != null && ++lastDir >= 4) {
      lastDir = 0;
      levelClear = true;
      applyScript(enemySprite, 3, 0, 0);
    }
  }

  /**
   * stats[0] to stats[3] hold health, energy, maximum health and maximum energy. The HUD and the
   * pickup caps read these cached copies.
   */
  private final void loadStats() {
    if (player != null) {
      initTimerA = (byte) player.stats[2];
      initTimerB = (byte) player.stats[3];
      fireButton = (byte) player.stats[0];
      energyShown = (byte) player.stats[1];
    }
  }

  private final void updateTimers() {
    // The copies are taken before this update's raises, so the HUD shows a raise one update late.
    loadStats();
    // The counter advances only on even frames, so a raise finishes after four even frames. The
    // maximum is then capped at 10.
    if (gameOver2 && frame % 2 == 0) {
      soundVolume += 1;
      if (soundVolume >= 4) {
        soundVolume = 0;
        gameOver2 = false;
        player.stats[2]++;
        if ((player.stats[2]) >= 10) {
          player.stats[2] = 10;
        }
      }
    }
    if (levelClear && frame % 2 == 0) {
      musicVolume += 1;
      if (musicVolume >= 4) {
        musicVolume = 0;
        levelClear = false;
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
      if (gameOver2 && frame % 2 == 0) {
        iconsB.drawImage(g, 7, originX + screenWidth - iconsB.getImageWidth(3) - iconsB.getImageWidth(8) - 4, originY + 6);
      }
      if (player != null && levelClear && frame % 2 == 0) {
        iconsB.drawImage(g, 12, originX + screenWidth - iconsB.getImageWidth(8) - 2, originY + 6 - 2);
      }
    }
  }

  // Takes one hit point from the target; returns true once it has none left.
  private final boolean consumeHit(Sprite actor, Sprite other, byte bossState) {
    if (other.linked != null) {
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
      linkCooldown(actor, other, bossState);
      return false;
    }
    // Only types 46 and 47 get their defeat script here. For other types the caller chooses what
    // follows.
    if (other.type == 46 || other.type == 47) {
      applyScript(other, 6, 0, 0);
    }
    return true;
  }

  private static void openMenu() {
    Game.changeState(7);
  }

  private final void updateLayer1() {
    // Each group is walked from its last index to its first, and an empty group is not visited.
    int length = EventQueue.groups[1].length;
    while (--length >= 0) {
      updateEnemy(EventQueue.groups[1][length], length);
    }
  }

  private final void updateLayer0() {
    int length = EventQueue.groups[0].length;
    while (--length >= 0) {
      updateCharacterAi(EventQueue.groups[0][length]);
    }
  }

  private final void updateLayer3() {
    int length = EventQueue.groups[3].length;
    while (--length >= 0) {
      tickObject(EventQueue.groups[3][length], length);
    }
  }

  private final void updateLayer5() {
    for (int index = EventQueue.groups[5].length - 1; index >= 0; index--) {
      updateEnemy2(EventQueue.groups[5][index], index);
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
      updatePlayerInput(EventQueue.groups[8][length], length);
    }
  }

  private final void updateLayer2() {
    int length = EventQueue.groups[2].length;
    while (--length >= 0) {
      updateEnemy4(EventQueue.groups[2][length], length);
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
      updateAttached(EventQueue.groups[9][length], length);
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
      updateSwitch(EventQueue.groups[10][length], length);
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
      fontLarge.drawImage(g, 0, originX, originY);
      map.render(g);
      drawTargets(g);
      drawBars(g);
      drawIndicators(g);
      drawLetterbox(g);
      if (Game.state == 6) {
        paintPanel(g);
      }
      if (Game.state == 7) {
        paintBar(g);
      }
      break;
    case 2:
      paintCounter(g);
      if (attached != null) {
        attached.paint(g);
      }
      break;
    case 5:
      dialogBox.draw(g, originX, originY, screenWidth, screenHeight, 3);
      break;
    default:
      break;
    }
    if (Game.overlay != null) {
      Game.paintOverlay(g);
    }
    if (paused) {
      // The pause band is 20 px tall and centred vertically on the screen.
      Gfx.fillRect(g, originX, originY + (screenHeight >> 1) - 10, screenWidth, 20, -16777216);
      Gfx.drawString(g, "wap.mobilegames.example", -1, -16777216, originX, originY, screenWidth, screenHeight, 0,
          3);
    }
  }

  // Draws the rope of each hanging target from its anchor down to the sprite.
  private static void drawTargets(Graphics g) {
    for (int index = EventQueue.groups[5].length - 1; index >= 0; index--) {
      Sprite sprite;
      // Ropes are skipped in states 6 and 7. Each runs from the anchor's y to 10 px below the
      // sprite, in camera-relative coordinates.
      if ((sprite = EventQueue.groups[5][index]).type == 42 && sprite.state != 6 && sprite.state != 7) {
        Gfx.drawLine(g, sprite.x - TileMap.cameraX, sprite.anchor[0] - TileMap.cameraY, sprite.x - TileMap.cameraX,
            sprite.y - TileMap.cameraY + 10, -1);
      }
    }
  }

  private final void drawBars(Graphics g) {
    // Empty slots are drawn for the maximum and filled slots over them for the current value.
    // Slots start 60 px in and are spaced one icon width plus 2 px apart.
    for (int index = 0; index < initTimerA; index++) {
      iconsB.drawRegion(g, 0, originX + 60 + index * iconsB.getImageWidth(0) + index * 2,
          originY + 6, screenWidth, screenHeight, 0, 20);
    }
    for (int index = 0; index < fireButton; index++) {
      iconsB.drawRegion(g, 2, originX + 60 + index * iconsB.getImageWidth(2) + index * 2,
          originY + 6, screenWidth, screenHeight, 0, 20);
    }
    // The energy row sits one icon height plus 4 px below the health row.
    for (int index = 0; index < initTimerB; index++) {
      iconsB.drawRegion(g, 0, originX + 60 + index * iconsB.getImageWidth(0) + index * 2, originY + 10
          + iconsB.getImageHeight(0), screenWidth, screenHeight, 0, 20);
    }
    for (int index = 0; index < energyShown; index++) {
      iconsB.drawRegion(g, 1, originX + 60 + index * iconsB.getImageWidth(1) + index * 2, originY + 10
          + iconsB.getImageHeight(1), screenWidth, screenHeight, 0, 20);
    }
    iconsB.drawImage(g, 3 + lastKey, originX + screenWidth - iconsB.getImageWidth(3)
        - iconsB.getImageWidth(8) - 4, originY + 6);
    iconsB.drawImage(g, 8 + lastDir, originX + screenWidth - iconsB.getImageWidth(8)
        - 2, originY + 6 - 2);
  }
}
