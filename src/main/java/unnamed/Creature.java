/*
 * Gives an Actor combat stats, floating damage numbers, collectable drops, a small int-coded
 * action script and particle effects. updateCombat walks the tile map's sprite list and tests this
 * creature's current frame boxes against each opposing Creature. On a hit it subtracts health,
 * places a hit-effect sprite and queues a floating number, then rotates effectSlot through 0..5.
 * effectSlot is shared between the sprite slot that is configured and the floatingTexts row that
 * is written. runScript steps through opcodes and (action, loop count) pairs. Its -12 opcode arms
 * spawnEffects, whose particle records updateEffects moves and tests against GameState.mainHero,
 * and drawEffects paints them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Creature extends Actor {
  /**
   * Rows of six ints written by setFloatingText and read by drawFloatingText: {active flag, step
   * index into the text table, value shown, y, jittered x, value passed to drawText}.
   */
  public int[][] floatingTexts;

  /**
   * [0] is current health and [1] is the maximum; the combat code clamps [0] at zero when a hit
   * takes it below.
   */
  public int[] health;

  /**
   * Damage dealt by this creature starts from attack minus the target's defense.
   */
  public int attack;

  public int defense;

  /**
   * The amount last subtracted from this creature's health, floored at 10, or forced to 1 for slot
   * 42 and above in the type-3 branch.
   */
  private int lastDamage;
  /**
   * Counts hits taken while in slots 28..33; it resets to zero when the hit that moves the
   * creature to state 7 lands.
   */
  private int hitCount;
  /**
   * Pickups that collectDrops tests against the collecting creature; an entry is set to null once
   * collected, and kind -1 entries are skipped.
   */
  public Projectile[] drops;

  /**
   * One base hit-effect id per GameState.heroType value; updateCombat adds a random 0..3 to it.
   */
  private int[] hitEffectIds;

  /**
   * The [group][slot] particle records of at least fifteen ints that spawnEffects, updateEffects
   * and drawEffects run.
   */
  public int[][][] particles;

  /**
   * Per-axis step toward the first type-1 actor, one tenth of the distance, copied into group 0
   * particles.
   */
  private int[] velocity;

  /**
   * While positive, each runScript call spends one tick and returns before reading the script.
   */
  private int waitTicks;

  /**
   * Row of scripts[index] being run; -1 means no script, so runScript skips its loop.
   */
  public int scriptIndex;

  /**
   * Offset into the current script row. It advances by 1 over an opcode, by 2 over an opcode with
   * its operand or over an (action, loop count) pair, and resets to 0 when a -2 ends the script.
   */
  public int pc;

  /**
   * spawnEffects does nothing while this is false; the -12 opcode sets it.
   */
  private boolean effectsArmed;

  public int effectGroup;

  /**
   * Counts collected drops, capped at 8, so the collect animation uses layers 6 to 14.
   */
  private int dropCount;

  /**
   * Set by updateCombat from this creature's own facing or slot range; a hit on a non-type-3
   * target turns that target to the opposite direction.
   */
  private int direction;
  public boolean moving;
  public boolean blocked;
  public boolean casting;
  public boolean healing;
  public boolean waiting;
  public boolean hasTarget;
  public int extra;
  /**
   * 0, 1 or 2, chosen in updateCombat from the attacker's frame code: -4 gives 1, -5 gives 2.
   */
  public byte moveMode;
  public int tier;
  public int posX;
  /**
   * Cycles 0..5 and picks both the sprite slot for a hit effect and the floatingTexts row, so six
   * numbers can be on screen before a row is reused.
   */
  public int effectSlot;
  /**
   * Percentage applied to damage taken in the type-3 branch of updateCombat.
   */
  public int ratio;
  /**
   * Each row is {value passed to drawText, upward offset}; a text starts at step 1 and is drawn
   * once per row after that, so with this nine-row table it shows for eight draws.
   */
  public static int[][] textSteps;
  /**
   * Seven rows, so a text drawn with this table shows for six draws, steps 1..6.
   */
  public static int[][] heroTextSteps;

  static {
    textSteps = new int[][]{
        {7, 0}, {7, 20}, {6, 20}, {5, 16}, {5, 16}, {5, 15}, {5, 15}, {9, 15},
        {6, 20}};
    heroTextSteps = new int[][]{
        {0, 8}, {8, 20}, {8, 15}, {8, 15}, {8, 15}, {10, 15}, {10, 15}};
  }

  /**
   * Both constructors must leave the same defaults.
   */
  public Creature(int type, Actor owner, PathFinder pf, TileMap tm) {
    super(type, owner, pf, tm);
    floatingTexts = new int[6][6];
    health = new int[2];
    state = 0;
    // Eight entries, so heroType must be 0..7.
    hitEffectIds
        = new int[]{
              39, 43, 35, 43, 35, 39, 31, 39
            };
    pc = 0;
    velocity = new int[2];
    waitTicks = 0;
    moving = false;
    blocked = false;
    frozen = false;
    effectSlot = 0;
    effectGroup = 0;
    effectsArmed = false;
    dropCount = 0;
    moveMode = 0;
    // -1 keeps runScript idle until a caller selects a script row.
    scriptIndex = -1;
    lastDamage = 0;
  }

  /**
   * Sets the same field defaults as the four-argument constructor but passes nothing to Actor.
   */
  public Creature() {
    floatingTexts = new int[6][6];
    health = new int[2];
    state = 0;
    hitEffectIds
        = new int[]{
              39, 43, 35, 43, 35, 39, 31, 39
            };
    pc = 0;
    velocity = new int[2];
    waitTicks = 0;
    moving = false;
    blocked = false;
    frozen = false;
    effectSlot = 0;
    effectGroup = 0;
    effectsArmed = false;
    dropCount = 0;
    moveMode = 0;
    scriptIndex = -1;
    lastDamage = 0;
  }

  /**
   * The row index comes from effectSlot (0..5), so at most six damage numbers can be in flight at
   * once. The x position is jittered by up to width; frameOffset is accepted but not stored, and
   * [5] is always 10.
   */
  private void setFloatingText(int index, int value, int y, int frameOffset,
      int x, int width) {
    // [0] = 1 marks the row active; [1] starts at step 1, so row 0 of a text table only matters as
    // the value being replaced.
    floatingTexts[index][0] = 1;
    floatingTexts[index][1] = 1;
    floatingTexts[index][2] = value;
    floatingTexts[index][3] = y;
    floatingTexts[index][4] = x + ImageLoader.random(width);
    floatingTexts[index][5] = 10;
  }

  /**
   * {x, y, width, height} of the current frame's first box of the given kind, relative to the
   * draw origin; all zero when the frame has none.
   */
  public final int[] getBounds(int kind) {
    int[] rect = new int[4];
    Anchor[] boxes = sprite.getCurrentFrame().getBoxes();
    // Walks backwards so the lowest-index matching box is written last and is the one returned.
    for (int i = boxes.length - 1; i >= 0; i--) {
      if (boxes[i].type == kind) {
        rect[0] = boxes[i].x;
        rect[1] = boxes[i].y;
        rect[2] = boxes[i].width;
        rect[3] = boxes[i].height;
      }
    }
    return rect;
  }

  /**
   * Paints an active entry at this creature's position minus the camera offset plus the stored x,
   * y and the current step's upward offset, then moves to the next step. Once the step reaches the
   * table length, [0] is cleared. Example with textSteps: step 1 draws with offset 20, and after
   * step 8 the index becomes 9, which equals the length, so the text is deactivated.
   */
  public final void drawFloatingText(Graphics g, int[][] textTable, int offsetX,
      int offsetY, int[] entry) {
    if (entry[0] == 1) {
      StringBuffer sb = new StringBuffer();
      sb.append("");
      sb.append(entry[2]);
      DrawUtil.drawText(g, sb.toString(),
          (x - offsetX) + entry[4], y
          + (entry[3] - textTable[entry[1]][1]) - offsetY,
          16, 14, entry[5], textTable[entry[1]][0],
          1, x);
      int index = entry[1] + 1;
      entry[1] = index;
      if (index >= textTable.length) {
        entry[0] = 0;
      }
    }
  }

  /**
   * Returns 0 while world.sprites holds any active type-3 actor whose slot is below 42 and outside
   * 3..5, and 1 when there is none, including for an empty list.
   */
  public final int isClear() {
    SpriteList list = world.sprites;
    for (Actor current = list.head; current != null; current = current.next) {
      if (((current.type != 3) || (current.slot >= 42))
          || ((current.slot >= 3) && (current.slot <= 5))
          || (!current.active)) {
        continue;
      }
      return 0;
    }
    return 1;
  }

  /**
   * Tests every live drop of every Creature in the tile map against this creature's current frame,
   * passing 2 and 0 to Animation.collides. A touched drop plays a collect animation on this sprite
   * and applies its kind to GameState.mainHero or the GameState totals.
   */
  public final void collectDrops(TileMap tileMap) {
    SpriteList list = tileMap.sprites;
    for (Actor actor = list.head; actor != null; actor = actor.next) {
      if (actor instanceof Creature) {
        Creature creature = (Creature) actor;
        if (creature.drops == null) {
          continue;
        }
        for (int i = 0; i < creature.drops.length; i++) {
          if ((creature.drops[i] == null) || (creature.drops[i].kind == -1)) {
            continue;
          }
          Animation anim = sprite;
          Anchor[] a1 = anim.getCurrentFrame().getBoxes();
          int x1 = x;
          int y1 = getExtent();
          Projectile p = creature.drops[i];
          Animation drawAnim = p.sprite;
          Anchor[] a2 = drawAnim.getCurrentFrame().getBoxes();
          int x2 = p.x;
          int y2 = p.getExtent();
          if (!Animation.collides(a1, x1, y1, 2, a2, x2, y2, 0)) {
            continue;
          }
          Animation collectAnim = sprite;
          int layer = 6 + dropCount;
          // Kinds 0, 5, 10 and 15 map to 20, 21, 22 and 23.
          int charType = 20 + p.kind / 5;
          int rx = ImageLoader.random(6);
          int ry = ImageLoader.random(20);
          collectAnim.configureSlot(collectAnim.slots, layer, charType, rx, ry, 1,
              1, 1, -1, 1, 1, p.sprite, 0);
          RecoveryHint h;
          if (p.kind == 0) { // restores health
            if (GameState.mainHero.health[0] < GameState.mainHero.health[1]) {
              int hpPercent = p.getHpPercent();
              // Percent of the maximum, e.g. 30% of a 250 maximum adds 75; the result is not
              // clipped to the maximum here.
              int gain
                  = (hpPercent * GameState.mainHero.health[1]) / 100;
              GameState.mainHero.health[0] += gain;
              h = new RecoveryHint(p.kind, gain);
              EventBus.addMessage(h);
            }
          } else if (p.kind == 5) { // restores the gauge
            if (GameState.mainHero.gauge[0] < GameState.mainHero.gauge[1]) {
              int mpPercent = p.getMpPercent();
              int gain
                  = (mpPercent * GameState.mainHero.gauge[1]) / 100;
              GameState.mainHero.gauge[0] += gain;
              h = new RecoveryHint(p.kind, gain);
              EventBus.addMessage(h);
            }
          } else if (p.kind == 10) { // adds gold
            // Gold is added only while merit is below 9999999, so one pickup can still push it
            // past that value.
            if (GameState.merit < 9999999) {
              int goldGain = p.getMoney();
              GameState.merit += goldGain;
              h = new RecoveryHint(p.kind, goldGain);
              EventBus.addMessage(h);
            }
          } else if (p.kind == 15) { // adds points
            int ptGain = p.getExp();
            GameState.experience += ptGain;
            h = new RecoveryHint(p.kind, ptGain);
            EventBus.addMessage(h);
          }
          // Counted for every collected drop, including ones whose effect was skipped because
          // health or gauge was already full.
          dropCount++;
          if (dropCount >= 8) {
            dropCount = 8;
          }
          GameState.mainHero.levelUp();
          // Clearing the slot keeps the same drop from being collected again on the next call.
          creature.drops[i] = null;
        }
      }
    }
  }

  /**
   * Hit detection from this creature's point of view. Only targets with health left, collidable
   * and active, whose type differs from this creature's and where neither type is 2, are tested.
   * Type-3 targets take percentage-scaled damage and combo updates. Other targets take flat
   * damage, unless a cutscene, a state outside 0, 4 and 8..28, or rollHit stops it. Some branches
   * return early and end the walk for this call.
   */
  public final void updateCombat(TileMap tileMap, Animation anim) {
    SpriteList list = tileMap.sprites;
    for (Actor actor = list.head; actor != null; actor = actor.next) {
      if (!(actor instanceof Creature)) {
        continue;
      }
      Creature creature = (Creature) actor;
      // direction is only refreshed when this creature itself is reached in the list.
      if (creature.equals(this)) {
        if (creature.type == 3) {
          if ((creature.slot >= 27) && (creature.slot <= 33)) {
            direction = 2;
          } else if ((creature.slot >= 34) && (creature.slot <= 36)) {
            direction = 0;
          } else {
            direction = creature.getFacing();
          }
        } else if (creature.type == 1) {
          direction = creature.getFacing();
        }
      }
      // Skip self, an inactive attacker or targets without health
      if ((creature.equals(this)) || (!active) || (creature.health[0] <= 0)) {
        continue;
      }
      if ((creature.collidable) && (creature.active)) {
        Creature target = creature;
        if ((creature.type != type) && (creature.type != 2)
            && (type != 2) && (creature != null)) {
          // Get own animation anchors & creature anchors for collision
          Animation myAnim = anim;
          Anchor[] a1 = myAnim.getCurrentFrame().getBoxes();
          int w1 = x;
          int w2 = getExtent();
          Creature targetObj = creature;
          Animation targetAnim = targetObj.sprite;
          Anchor[] a2 = targetAnim.getCurrentFrame().getBoxes();
          int w3 = targetObj.x;
          int w4 = targetObj.getExtent();
          if (Animation.collides(a1, w1, w2, 1, a2, w3, w4, 0)) {
            int[] dimensions = target.getBounds(2);
            // Extra random amount, added to damage on type-3 targets and subtracted on others.
            int randomBonus = ImageLoader.random(1, 21);
            if (creature.type == 3) {
              int baseDamage = 0;
              // Example: attack 120, defense 40 and ratio 50 give (80 * 50) / 100 = 40, and a
              // multiplier of 2 makes it 80 before the random amount is added.
              if (GameState.damageMultiplier > 0) {
                baseDamage = attack - target.defense;
                baseDamage *= (target.ratio);
                baseDamage /= 100;
                baseDamage *= GameState.damageMultiplier;
              } else {
                baseDamage = attack - target.defense;
                baseDamage *= (target.ratio);
                baseDamage /= 100;
              }
              int totalDamage = baseDamage + randomBonus;
              // rollDodge returning true doubles the total.
              if (GameState.mainHero.rollDodge()) {
                totalDamage <<= 1;
              }
              target.lastDamage = totalDamage;
              if (target.lastDamage < 10) {
                target.lastDamage = 10;
              }
              if (target.slot >= 42) {
                target.lastDamage = 1;
              }
              target.health[0] -= target.lastDamage;
              // Combo tracking
              GameState.comboState = 0;
              GameState.comboStartTime = System.currentTimeMillis();
              GameState.comboAnim.setActionIndex(25);
              GameState.comboAnim.setLoopCount(1);
              GameState.comboCount++;
              StringBuffer sb = new StringBuffer();
              sb.append("");
              sb.append(GameState.comboCount);
              String digits = sb.toString();
              // Starts the digit animation for each decimal digit of the count. Example: 23 sets
              // comboDigits[2] to action 17 and comboDigits[3] to action 18, while 11 touches
              // comboDigits[1] only once.
              for (int k = 0; k < digits.length(); k++) {
                StringBuffer ch = new StringBuffer();
                ch.append(new Character(digits.charAt(k)));
                int d = Integer.parseInt(ch.toString());
                GameState.comboDigits[d].setActionIndex(d + 15);
                GameState.comboDigits[d].setLoopCount(1);
              }
              // Award points at combo milestones
              RecoveryHint h;
              // Only exact counts 20, 50, 70 and 100 give a bonus of 5, 20, 30 or 40 percent of
              // nextLevelExp; e.g. 400 at count 50 gives 80.
              if (GameState.comboCount == 20) {
                int pts = (GameState.mainHero.nextLevelExp() * 5) / 100;
                GameState.experience += pts;
                h = new RecoveryHint(15, pts);
                EventBus.addMessage(h);
              } else {
                if (GameState.comboCount == 50) {
                  int pts = (GameState.mainHero.nextLevelExp() * 20) / 100;
                  GameState.experience += pts;
                  h = new RecoveryHint(15, pts);
                  EventBus.addMessage(h);
                } else if (GameState.comboCount == 70) {
                  int pts = (GameState.mainHero.nextLevelExp() * 30) / 100;
                  GameState.experience += pts;
                  h = new RecoveryHint(15, pts);
                  EventBus.addMessage(h);
                } else if (GameState.comboCount == 100) {
                  int pts = (GameState.mainHero.nextLevelExp() * 40) / 100;
                  GameState.experience += pts;
                  h = new RecoveryHint(15, pts);
                  EventBus.addMessage(h);
                }
              }
              // Add the hit effect sprite
              target.sprite.configureSlot(
                  target.sprite.slots, effectSlot,
                  hitEffectIds[GameState.heroType]
                  + ImageLoader.random(50) % 4,
                  ((dimensions[0] + (dimensions[2] >> 1))
                  + ImageLoader.random(16)) - 8,
                  ((dimensions[1] + (dimensions[3] >> 1))
                  + ImageLoader.random(20)) - 10,
                  1, 1, 1, -1, 1, 1, sprites[0], 0);
              if ((GameState.mainHero.selectedIndex != -1)
                  && (GameState.mainHero.flashFlags[GameState.mainHero.
                  selectedIndex]
                  == 1)) {
                GameState.effectAnimState = 1;
                GameState.effectAnim.setActionIndex(4);
                GameState.effectAnim.setLoopCount(1);
              }
              if ((GameState.mainHero.selectedIndex != -1)
                  && (GameState.mainHero.shakeFlags[GameState.mainHero.
                  selectedIndex]
                  == 1)) {
                GameState.mainHero.shakeRow = GameState.mainHero.
                    selectedIndex;
                GameState.mainHero.shaking = true;
              }
              // Queue the floating damage number
              target.setFloatingText(effectSlot, target.lastDamage,
                  dimensions[1], 10, dimensions[0], dimensions[2]);
              // A killed target goes to state 1, and the move-mode and state-2 handling below is
              // skipped.
              if (target.health[0] <= 0) {
                target.health[0] = 0;
                target.state = 1;
              } else if ((target.slot >= 28) && (target.slot <= 38)) {
                // Current frame code -4 / -5 selects the move mode
                if (anim.getCurrentAction()
                    .weights[anim.frameIndex] == -4) {
                  target.moveMode = 1;
                  stepHitState(target);
                } else if (anim.getCurrentAction()
                    .weights[anim.frameIndex] == -5) {
                  target.moveMode = 2;
                  stepHitState(target);
                } else if ((target.slot >= 28)
                    && (target.slot <= 33)) {
                  // Same count as in stepHitState. Returning here ends updateCombat at once, so
                  // effectSlot is not advanced and later actors in the list are not checked this
                  // call.
                  if (target.hitCount >= 7) {
                    target.state = 7;
                    target.hitCount = 0;
                    return;
                  }
                  target.hitCount++;
                }
              } else {
                if (anim.getCurrentAction()
                    .weights[anim.frameIndex] == -4) {
                  target.moveMode = 1;
                } else if (anim.getCurrentAction()
                    .weights[anim.frameIndex] == -5) {
                  target.moveMode = 2;
                } else {
                  target.moveMode = 0;
                }
                // Outside slots 28..38 every surviving hit forces state 2 and cancels attacking
                // and casting.
                target.state = 2;
                target.attacking = false;
                target.casting = false;
              }
            } else {
              int[] heroBounds = target.getBounds(2);
              if (GameState.cutscene) {
                // Effect 26 only, no damage
                target.sprite.configureSlot(target.sprite.slots,
                    effectSlot, 26, ((heroBounds[0]
                    + (heroBounds[2] >> 1))
                    + ImageLoader.random(16)) - 8,
                    (heroBounds[1]
                    + (heroBounds[3] >> 1)) + 10
                    + ImageLoader.random(20),
                    1, 1, 1, -1, 1, 1, sprites[0], 0);
                effectSlot++;
                if (effectSlot > 5) {
                  effectSlot = 0;
                }
                // Returns after advancing effectSlot, so later actors in the list are not checked
                // this call.
                return;
              } else {
                // Check action type for valid collision
                int actType = target.state;
                // Only states 0, 4 and 8..28 can take damage; any other state consumes an effect
                // slot and ends the call.
                if ((actType != 0) && (actType != 4)
                    && ((actType < 8) || (actType > 28))) {
                  effectSlot++;
                  if (effectSlot > 5) {
                    effectSlot = 0;
                  }
                  return;
                } else {
                  // When rollHit returns true, only effect 26 is shown and no damage is dealt.
                  if (GameState.mainHero.rollHit()) {
                    target.sprite.configureSlot(target.sprite.slots,
                        effectSlot, 26, ((heroBounds[0]
                        + (heroBounds[2] >> 1))
                        + ImageLoader.random(16)) - 8,
                        (heroBounds[1]
                        + (heroBounds[3] >> 1)) + 10
                        + ImageLoader.random(20),
                        1, 1, 1, -1, 1, 1, sprites[0], 0);
                  } else {
                    // Turn the target opposite to this creature's direction
                    switch (direction) {
                    case 0:
                      target.setDirection(1);
                      break;
                    case 1:
                      target.setDirection(0);
                      break;
                    case 2:
                      target.setDirection(3);
                      break;
                    case 3:
                      target.setDirection(2);
                      break;
                    default:
                      break;
                    }
                    // Example: attack 60, defense 30 and random 5 give 25; attack 35 against
                    // defense 30 gives 0, which the floor raises to 10.
                    target.lastDamage = (attack - target.defense)
                        - randomBonus;
                    if (target.lastDamage < 10) {
                      target.lastDamage = 10;
                    }
                    target.health[0] -= target.lastDamage;
                    target.sprite.configureSlot(
                        target.sprite.slots, effectSlot,
                        35 + ImageLoader.random(50) % 4,
                        ((heroBounds[0]
                        + (heroBounds[2] >> 1))
                        + ImageLoader.random(16)) - 8,
                        (heroBounds[1]
                        + (heroBounds[3] >> 1)) + 10
                        + ImageLoader.random(20),
                        1, 1, 1, -1, 1, 1, sprites[0], 0);
                    target.setFloatingText(effectSlot,
                        target.lastDamage, heroBounds[1],
                        10, heroBounds[0], heroBounds[2]);
                    // With auto-heal on, health at or below half is refilled
                    if ((GameState.autoHeal)
                        && (target.health[0]
                        <= target.health[1] / 2)) {
                      // Health at zero or below is also at or below half of a non-negative
                      // maximum, so with auto-heal on the death state below is not reached.
                      target.health[0] = target.health[1];
                    }
                    // State 61 follows a killing hit and state 48 any other hit.
                    if (target.health[0] <= 0) {
                      target.health[0] = 0;
                      target.setState((byte) 61);
                    } else {
                      target.setState((byte) 48);
                    }
                  }
                }
              }
            }
            effectSlot++;
            if (effectSlot > 5) {
              effectSlot = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Counts hits on frames 28..33 and switches to state 7 after enough of
   * them; otherwise enters state 2.
   */
  private static void stepHitState(final Creature target) {
    if ((target.slot >= 28) && (target.slot <= 33)) {
      // With hitCount starting at 0, hits one to seven only count up and the eighth switches to
      // state 7, returning before state 2 is set.
      if (target.hitCount >= 7) {
        target.state = 7;
        target.hitCount = 0;
        return;
      }
      target.hitCount++;
    }
    // Slots 34..38 and the first seven counted hits in 28..33 all end here.
    target.state = 2;
    target.attacking = false;
    target.casting = false;
  }

  /**
   * Runs the script row scripts[index][scriptIndex] from pc. Negative values are opcodes and
   * non-negative values are (action, loop count) pairs. One call runs at most one pair, plus any
   * run of opcodes below -2 that follow it. Example: row {-12, 1, 5, 3, -22, -2} arms group 1 on
   * the first call. It sets action 5 and then the -22 move on the second call, waits until ready
   * returns, and ends at -2.
   */
  public final void runScript(int[][][] scripts, int index, int targetX,
      int targetY) {
    try {
      int j;
      // This is the only place in the class that sets ready back after a -22 move cleared it, and
      // it does so only while the tile differs from targetTile.
      if ((moving) && (!((tileX == targetTile[0]) && (tileY == targetTile[1])))) {
        ready = true;
        moving = false;
      }
      // A flag set by an earlier pair holds the script until it is cleared; stepHitState and the
      // state-2 path in updateCombat clear attacking and casting.
      if ((attacking) || (healing) || (casting) || (blocked) || (frozen)) {
        return;
      }
      if (!ready) {
        return;
      }
      if (waitTicks > 0) {
        waitTicks -= 1;
        return;
      }
      if ((index < 34) && (!ready) && (!sprite.looped)) {
        return;
      }
      if ((index >= 34) && (!ready) && (!sprite.isFinished())) {
        return;
      }
      // continue inside this do-while jumps to the loop test, so after an opcode the loop goes on
      // only if the next value is also below -2.
      if (scriptIndex >= 0) {
        do {
          if (scripts[index][scriptIndex][pc] == -2) {
            clearHistory();
            scriptIndex = -1;
            pc = 0;
            return;
          }
          // -13 and -14 both only clear waiting and step one value.
          if (scripts[index][scriptIndex][pc] == -13) {
            waiting = false;
            pc += 1;
            continue;
          }
          if (scripts[index][scriptIndex][pc] == -14) {
            waiting = false;
            pc += 1;
            continue;
          }
          // -16 drops the current target.
          if (scripts[index][scriptIndex][pc] == -16) {
            hasTarget = false;
            target = null;
            waiting = false;
            pc += 1;
            continue;
          }
          if (scripts[index][scriptIndex][pc] == -12) {
            effectsArmed = true;
            // -12 takes the following value as the particle group for spawnEffects, narrowed to a
            // byte.
            effectGroup = (byte) scripts[index][scriptIndex][(pc += 1)];
            waiting = false;
            pc += 1;
            continue;
          }
          if (scripts[index][scriptIndex][pc] == -11) {
            clearHistory();
            waiting = false;
            pc += 1;
            continue;
          }
          // Picks the axis with the larger distance. Example: x 10 against targetX 50 and dy 5
          // gives dx -40, so direction 3.
          if (scripts[index][scriptIndex][pc] == -3) {
            int dx = x - targetX;
            int dy = y - targetY;
            if (Math.abs(dx) > Math.abs(dy)) {
              setDirection(dx < 0 ? 3 : 2);
            } else {
              setDirection(dy < 0 ? 0 : 1);
            }
            pc += 1;
            continue;
          }
          // Starts a move with behavior type 6 for indexes 28..36 and type 1 otherwise. ready
          // stays false until the check at the top of the method restores it.
          if (scripts[index][scriptIndex][pc] == -22) {
            if ((index >= 28) && (index <= 36)) {
              setBehaviorType(6);
            } else {
              setBehaviorType(1);
            }
            waiting = true;
            pc += 1;
            ready = false;
            moving = true;
            attacking = false;
            continue;
          }
          // An unknown opcode below -2 is skipped, so the loop goes on with the next value; -1
          // and a waiting creature end the loop with pc where it is.
          if ((scripts[index][scriptIndex][pc]
              < 0) || ((!ready) && (waiting))) {
            if (scripts[index][scriptIndex][pc] < -2) {
              pc += 1;
            }
            continue;
          }
          // Indexes 28..36 use the value as the action index as it stands, ignoring facing.
          if ((index >= 28) && (index <= 36)) {
            clearHistory();
            int frame = scripts[index][scriptIndex][pc];
            int delay = scripts[index][scriptIndex][pc + 1];
            sprite.setActionIndex(frame);
            sprite.setLoopCount(delay);
            // Apply combat state flags
            // based on combat state ranges
            if ((index >= 28) && (index <= 33)) {
              if (frame == 2) {
                frozen = true;
              } else if (frame == 3) {
                blocked = true;
              } else if ((frame >= 4) && (frame <= 6)) {
                attacking = true;
              } else if (frame == 7) {
                casting = true;
              } else if (frame == 8) {
                healing = true;
              }
            } else if ((index >= 34) && (index <= 36)) {
              if ((frame >= 3) && (frame <= 7)) {
                attacking = true;
                waiting = false;
              } else if (frame == 8) {
                casting = true;
                waiting = false;
              } else if (frame == 9) {
                healing = true;
              }
            }
          } else {
            // Other indexes add the facing, so a row stores a base action and facing selects among
            // consecutive actions. Example: value 8 with facing 2 gives action 10, which sets
            // attacking.
            int facing = getFacing();
            j = scripts[index][scriptIndex][pc] + facing;
            int ticks = scripts[index][scriptIndex][pc + 1];
            sprite.setActionIndex(j);
            sprite.setLoopCount(ticks);
            // Assign active flag based on combat type
            if ((index == 37) || (index == 38)) {
              if ((j >= 8) && (j < 28)) {
                attacking = true;
                waiting = false;
              } else if ((j >= 33) && (j < 37)) {
                casting = true;
                waiting = false;
              } else if ((j >= 37) && (j <= 40)) {
                healing = true;
              }
            } else if ((j >= 8) && (j < 16)) {
              attacking = true;
              waiting = false;
            } else if ((j >= 16) && (j < 28)) {
              casting = true;
              waiting = false;
            } else if ((j >= 28) && (j <= 31)) {
              healing = true;
            }
          }
          // Skips the action and loop count just used.
          pc += 2;
        } while (scripts[index][scriptIndex][pc] < -2);
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the particle group named by the last -12 opcode.
   */
  public final void spawnEffects(TileMap tileMap, int offsetX, int offsetY,
      Animation creatureAnimation) {
    if (effectsArmed) {
      int group = effectGroup;
      if (group < 0) {
        return;
      }
      // Particles spawn only on a frame with code 0 at the default speed. Each spawn fills free
      // slots up to the per-group limit in ParticleGroups.LAYOUTS[group][0].
      if ((creatureAnimation.getCurrentAction()
          .weights[creatureAnimation.frameIndex]
          == 0) && (creatureAnimation.isStepReady())) {
        if (particles[group] == null) {
          return;
        }
        int count = 0;
        for (int i = 0; i < particles[group].length; i++) {
          if ((particles[group][i][0] == 0) && (count < ParticleGroups.LAYOUTS[group][0])) {
            // Record layout used here and in updateEffects: [0] active, [1],[2] origin, [3],[4]
            // current position, [5] facing, [6] frame, [7] action, [10] frame timer, [12],[13]
            // velocity, [14] reset flag.
            int[] p = particles[group][i];
            p[0] = 1;
            p[5] = getFacing();
            // [14] is cleared when updateEffects retires a particle, so a reused record restarts
            // its frame and timer.
            if (p[14] == 0) {
              p[6] = 0;
              p[10] = 0;
              p[14] = 1;
            }
            Animation currentAnim = sprite;
            Anchor[] anchors = currentAnim.getCurrentFrame().getBoxes();
            for (int j = 0; j < anchors.length; j++) {
              // The spawn point comes from the type-4 box; with several, the last one wins, and
              // with none [1]..[4] keep their old values.
              if (anchors[j].type == 4) {
                p[1] = x + anchors[j].x;
                p[2] = y + anchors[j].y;
                p[3] = p[1];
                p[4] = p[2];
              }
            }
            switch (group) {
            case 0:
              // Aim at the first actor of type 1
              TileMap tmEnemy = tileMap;
              Creature self = this;
              SpriteList listEnemy = tmEnemy.sprites;
              Actor hero = listEnemy.head;
              for (; hero.type != 1; hero = hero.next) {
              }
              // Example: x 100 against a hero at 160 gives +6 per step, and y 80 against 50 gives
              // -3. Distances under 10 give a speed of 0.
              if (self.x < hero.x) {
                self.velocity[0] = Math.abs(self.x - hero.x) / 10;
              } else {
                self.velocity[0] = -Math.abs(self.x - hero.x) / 10;
              }
              if (self.y < hero.y) {
                self.velocity[1] = Math.abs(self.y - hero.y) / 10;
              } else {
                self.velocity[1] = -Math.abs(self.y - hero.y) / 10;
              }
              p[7] = 36;
              p[12] = velocity[0];
              p[13] = velocity[1];
              break;
            // Groups 1 and 2 start at random screen positions with action 28 and keep whatever
            // velocity their record already holds.
            case 1:
              p[5] = 0;
              p[1] = 10 + ImageLoader
                  .random(offsetX + (GameState.screenWidth - 20));
              p[2] = 20 + ImageLoader
                  .random(offsetY + (GameState.screenHeight - 40));
              p[3] = p[1];
              p[4] = p[2];
              p[7] = 28;
              break;
            case 2:
              p[5] = 0;
              p[1] = 10 + ImageLoader
                  .random(offsetX + (GameState.screenWidth - 20));
              p[2] = 20 + ImageLoader
                  .random(offsetY + (GameState.screenHeight - 40));
              p[3] = p[1];
              p[4] = p[2];
              p[7] = 28;
              break;
            default:
              break;
            }
            count++;
          }
        }
      }
    }
  }

  /**
   * For every active particle, retires it past its group's range and moves it by its velocity. It
   * steps its animation, then tests its frame against GameState.mainHero. A hit in state 0, 4 or
   * 8..28 deals this creature's attack minus the hero's defense minus a random amount, at least
   * 10. A hit in any other state, or during a cutscene, advances effectSlot and ends the call.
   */
  public final void updateEffects(TileMap tileMap, Animation animation) {
    if (particles == null) {
      return;
    }
    Creature creature = GameState.mainHero;
    int moved = 0;
    for (int group = 0; group < particles.length; group++) {
      if (particles[group] == null) {
        continue;
      }
      for (int i = 0; i < particles[group].length; i++) {
        int[] p = particles[group][i];
        if (p[0] != 1) {
          continue;
        }
        int dx = p[3] - p[1];
        int dy = p[4] - p[2];
        // Retires a particle once it has moved past the group's range in
        // ParticleGroups.LAYOUTS[group][3]. Squared lengths are compared to avoid a square root.
        if (dx * dx + dy * dy > ParticleGroups.LAYOUTS[group][3]
            * ParticleGroups.LAYOUTS[group][3]) {
          p[0] = 0;
          p[14] = 0;
        }
        switch (group) {
        case 0:
        case 1:
        case 2:
          moved = 1;
          p[3] += p[12];
          p[4] += p[13];
          break;
        default:
          break;
        }
        // The timer grows by GameConfig.animationStep each call, and a frame advances once the
        // timer reaches its weight. With weight 2 and step 1, each frame is drawn for two calls,
        // and after the last frame groups 0..2 retire.
        if ((moved == 1) && (p[0] == 1)) {
          if (p[10] >= animation.getAction(p[7]).weights[p[6]]) {
            p[10] = 0;
            if (p[6] < animation.getAction(p[7]).items.length
                - 1) {
              p[6] += 1;
            } else {
              p[6] = 0;
              if (group <= 2) {
                p[0] = 0;
                p[14] = 0;
              }
            }
          }
          p[10] += GameConfig.animationStep;
        }
        Anchor[] anchors = animation.getAction(p[7])
            .items[p[6]].getBoxes();
        Anchor[] anchors2 = creature.sprite.getCurrentFrame()
            .getBoxes();
        if (Animation.collides(anchors, p[3], p[4], 1, anchors2,
            creature.x, creature.getExtent(), 0)) {
          int rand = ImageLoader.random(20);
          int[] rect = creature.getBounds(2);
          // A cutscene shows effect 26 with no damage and ends the call.
          if (GameState.cutscene) {
            creature.sprite.configureSlot(creature.sprite.slots,
                effectSlot, 26, ((rect[0] + (rect[2] >> 1))
                + ImageLoader.random(16)) - 8, (rect[1]
                + (rect[3] >> 1)) + 10 + ImageLoader.random(20), 1, 1,
                1, -1, 1, 1, sprites[0], 0);
            effectSlot++;
            if (effectSlot > 5) {
              effectSlot = 0;
            }
            return;
          }
          int at = creature.state;
          if ((at == 0) || (at == 4) || ((at >= 8) && (at <= 28))) {
            creature.lastDamage = (attack - creature.defense) - rand;
            if (creature.lastDamage < 10) {
              creature.lastDamage = 10;
            }
            creature.health[0] -= creature.lastDamage;
            creature.sprite.configureSlot(creature.sprite.slots,
                effectSlot, 35 + ImageLoader.random(50) % 4,
                ((rect[0] + (rect[2] >> 1))
                + ImageLoader.random(16)) - 8, (rect[1]
                + (rect[3] >> 1)) + 10 + ImageLoader.random(20), 1, 1, 1,
                -1, 1, 1, sprites[0], 0);
            creature.setFloatingText(effectSlot, creature.lastDamage,
                rect[1], 10, rect[0], rect[2]);
            if (creature.health[0] <= 0) {
              creature.health[0] = 0;
              creature.setState((byte) 61);
            } else {
              creature.setState((byte) 48);
            }
            // Goes on to the next particle without advancing effectSlot.
            continue;
          }
          effectSlot++;
          if (effectSlot > 5) {
            effectSlot = 0;
          }
          return;
        }
      }
    }
  }

  /**
   * Paints each active particle of one group at its current animation frame, shifted by the camera
   * offset.
   */
  public final void drawEffects(Graphics g, int offsetX, int offsetY, int index,
      Animation animation) {
    if (particles == null) {
      return;
    }
    if (particles[index] == null) {
      return;
    }
    for (int i = 0; i < particles[index].length; i++) {
      int[] p = particles[index][i];
      if (p[0] == 1) {
        animation.getAction(p[7]).items[p[6]]
            .paint(g, p[3] - offsetX, p[4] - offsetY);
      }
    }
  }
}
