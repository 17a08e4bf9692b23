/*
 * Player character logic layered on Creature. Each tick, updateSprite counts down skill cooldowns,
 * advances the animation for the current state and facing, and starts skill effect sequences on
 * frame code -7. It also moves finished attack, skill and death animations on to their next state.
 * Input enters through fireNormal, which steps a six-state attack combo, and castSkill0 to
 * castSkill3, which spend gauge and hand drawing to a static skill animation until it finishes.
 * Stats derive from level, bonuses and percentages through recalcStats and levelUp, and
 * loadSprites must run before the first update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled creature. It drives the normal attack combo, four cooldown-gated skills, stat
 * derivation from level and bonuses, and experience-funded levelling.
 */
public final class Hero extends Creature {
    /**
     * Set by each fireNormal call and cleared at the end of every updateSprite, so one update sees
     * a press; while set, a finished combo step 8 to 24 keeps the state fireNormal chose instead
     * of dropping back to idle.
     */
    private boolean fireQueued = false;
    public boolean fallen = false;
    /**
     * Combo states in order, indexed by selectedIndex; each is also the base action number passed
     * to advance with the facing added.
     */
    private byte[] comboStates = { 8, 12, 16, 20, 24, 28 };
    /**
     * Per combo step, the frame code a press must land on to advance. Steps 0 to 3 advance on a -1
     * frame, and step 4 starts at -2 and flips between -2 and -1 on -2 frames. Step 5's 0 matches
     * no code, so pressing during the last step only restarts it. The flips persist across combos.
     */
    private byte[] comboWindowFlags = { -1, -1, -1, -1, -2, 0 };
    /**
     * Current combo step, or -1 when no combo is running; every return to idle resets it to -1.
     */
    public int selectedIndex = -1;
    /**
     * One entry per combo step; only steps 3 and 5 carry a 1.
     */
    public int[] flashFlags = { 0, 0, 0, 1, 0, 1 };
    /**
     * Same layout as flashFlags; shakeOffsets has its nonzero rows at these same steps.
     */
    public int[] shakeFlags = { 0, 0, 0, 1, 0, 1 };
    /**
     * Vertical offsets per combo step, consumed one per applyShake call; each nonzero row sums to
     * zero, e.g. 0, 2, -4, 2.
     */
    private int[][] shakeOffsets = {
        { 0 }, { 0 }, { 0 }, { 0, 2, -4, 2 }, { 0 }, { 0, 4, -8, 4 }
    };
    public boolean shaking = false;
    /**
     * 0 when no skill is playing, otherwise the skill index plus one, so skillAnims[activeSkill -
     * 1] is the playing animation.
     */
    private int activeSkill = 0;
    /**
     * Resolved animation tier per skill (0..2), derived from GameState.skillLevels by
     * updateSkillTiers.
     */
    private static byte[] skillTiers = { 0, 0, 0, 0 };
    /**
     * Per skill, pairs of (level limit, tier). updateSkillTiers takes the tier of the first pair
     * whose limit exceeds the skill level, e.g. level 3 fails 2 and passes 4, giving tier 1. A
     * level at or above the last limit matches no pair and leaves the tier as it was.
     */
    private static byte[][] skillThresholds = {
        { 2, 0, 4, 1, 5, 2 },
        { 2, 0, 4, 1, 5, 2 },
        { 2, 0, 4, 1, 5, 2 },
        { 2, 0, 5, 1 }
    };
    /**
     * Row per skill, column per tier; skill 3 has only two tiers, matching its two threshold
     * pairs.
     */
    private static String[][] skillResourceNames = {
        { "A_00_01", "A_00_02", "A_00_03" },
        { "A_00_07", "A_00_08", "A_00_09" },
        { "A_00_04", "A_00_05", "A_00_06" },
        { "A_00_10", "A_00_11" }
    };
    /**
     * Static, so every Hero shares the loaded skill animations; each reload unloads the previous
     * one first.
     */
    private static Animation[] skillAnims = new Animation[4];
    /**
     * Animation whose frame codes drive effects, combat and the -7 skill trigger: the hero sprite
     * during normal play and the skill animation during a cast.
     */
    private Animation currentAnim;
    private int baseHp = 500;
    private int baseGauge = 250;
    private int baseAttack = 120;
    private int baseDefense = 10;
    private int baseDodgeRate = 2;
    private int baseHitRate = 2;
    /**
     * [0] current, [1] maximum, the same layout as health.
     */
    public int[] gauge = new int[2];
    public int dodgeRate;
    public int hpBonus = 0;
    public int gaugeBonus = 0;
    public int attackBonus = 0;
    public int defenseBonus = 0;
    public int dodgeBonus = 0;
    public int hitRateBonus = 0;
    public int hpPercent = 100;
    public int gaugePercent = 100;
    /**
     * Set by upgradeStat id 7 to 5 per skill level.
     */
    public int hitRateOffset = 0;
    /**
     * Set by upgradeStat id 6 to 5 per skill level.
     */
    public int dodgeOffset = 0;
    public int hitRate;
    /**
     * Indexed by skill * 3 + tier; updateSprite takes half an entry's length as its step count, so
     * entries hold pairs.
     */
    public int[][] skillSequences = new int[11][];
    /**
     * Indexed [action][axis][frame]; axis 0 feeds lunge[0], axis 1 lunge[1].
     */
    private int[][][] lungeTable = new int[106][][];
    /**
     * Indexed [skill][action + actions.length * tier][axis][frame], so each tier's actions sit in
     * a block after the previous tier's.
     */
    private short[][][][] skillFrames = new short[4][][][];
    private int shakeOffset = 0;
    private int shakeIndex;
    public int shakeRow = 0;
    public int level;
    /**
     * Set by setState per state, e.g. 10 for every combo step.
     */
    private int stateDuration;
    /**
     * Lunge of the current attack frame: [0] along x for left/right facings, [1] along y for
     * up/down facings.
     */
    private int[] lunge = new int[2];

    public Hero(int heroId, Actor actor, PathFinder pathFinder, TileMap tileMap) {
        super(heroId, null, pathFinder, tileMap);
        this.level = 1;
        this.type = 1;
    }

    public final void loadSprites() {
        // slot indexes GameState.heroes; with slot -1 the hero sprite, lunge table and size are
        // left untouched.
        if (this.slot > -1) {
            if (this.sprite != null) {
                this.sprite.unload();
                this.sprite = null;
            }
            this.sprite = new Animation(this.sprite,
                "/" + GameState.heroes[this.slot]);
            lungeTable = ImageLoader.loadIntTables("/N_00.mid");
            updateSprite(this.world);
            updateSize();
        }
        // sprites[0] is the animation every configureSlot call in this class uses for effects.
        this.sprites = new Animation[]{new Animation("/" + GameConfig.defaultSprites[0])};
        this.active = true;
        loadSkillAnims();

        // Cooldown reload per skill; a cast copies [i][1] into the live counter [i][0].
        for (int i = 0; i < 4; i++) {
            GameState.skillTimers[i][1] = MagicTable.entries[i].cooldown;
        }

        skillSequences = ImageLoader.loadSequences("/N_jnzp.mid");
        skillFrames = ImageLoader.loadSkillFrames("/skill_m.mid");
        recalcStats();
        // Points frame-code checks at the hero sprite until a cast switches them.
        currentAnim = this.sprite;
    }

    /**
     * The caller sets shaking. Each call translates g by the next offset of the row for index.
     * After the row's last entry it clears shaking and rewinds shakeIndex, e.g. row 3 takes four
     * calls: 0, 2, -4, 2.
     */
    public final void applyShake(int index, Graphics g) {
        if (shaking) {
            shakeOffset = shakeOffsets[index][shakeIndex];
            g.translate(0, shakeOffset);

            if (shakeIndex < shakeOffsets[index].length - 1) {
                shakeIndex++;
            } else {
                shaking = false;
                shakeIndex = 0;
            }
        }
    }

    /**
     * Updates maxima only: current health is clamped down to a lower maximum but never raised, and
     * the gauge's current value is left as is. Defense is 10 + level + bonus, e.g. level 3 gives
     * 13.
     */
    public final void recalcStats() {
        int[] hpStats = buildHpStats();
        if (this.health == null) {
            this.health = new int[2];
        }

        this.health[1] = hpStats[1];
        if (this.health[0] > this.health[1]) {
            this.health[0] = this.health[1];
        }

        int[] gaugeStats = buildGaugeStats();
        if (this.gauge == null) {
            this.gauge = new int[2];
        }

        this.gauge[1] = gaugeStats[1];
        this.attack = calcAttack();
        this.defense = baseDefense + level + defenseBonus;
        this.hitRate = calcHitRate();
        this.dodgeRate = calcDodgeRate();
    }

    /**
     * Replaces both arrays with fresh ones whose current value equals the maximum.
     */
    public final void refillStats() {
        this.health = buildHpStats();
        this.gauge = buildGaugeStats();
    }

    public final int[] buildHpStats() {
        int[] stats = new int[2];
        // e.g. level 10, no bonus, 120 percent: (500 + 50) * 120 / 100 = 660; integer division
        // truncates.
        stats[1] = (baseHp + this.level * 5 + hpBonus) * hpPercent / 100;
        stats[0] = stats[1];
        return stats;
    }

    /**
     * Max gauge = (250 + gaugeBonus) * gaugePercent / 100. Level does not enter it.
     */
    public final int[] buildGaugeStats() {
        int[] stats = new int[2];
        stats[1] = (baseGauge + gaugeBonus) * gaugePercent / 100;
        stats[0] = stats[1];
        return stats;
    }

    public final int calcAttack() {
        // e.g. level 7 with a bonus of 30 gives 120 + 7 + 30 = 157.
        return baseAttack + level + attackBonus;
    }

    private int calcHitRate() {
        return baseHitRate + hitRateBonus + hitRateOffset;
    }

    private int calcDodgeRate() {
        return baseDodgeRate + dodgeBonus + dodgeOffset;
    }

    public final boolean rollHit() {
        // Succeeds when ImageLoader.random(100) is at most half the rate, e.g. the base hitRate of
        // 2 gives threshold 1.
        int half = hitRate >> 1;
        return ImageLoader.random(100) <= half;
    }

    public final boolean rollDodge() {
        // Same rule as rollHit, using dodgeRate.
        int half = dodgeRate >> 1;
        return ImageLoader.random(100) <= half;
    }

    public final int nextLevelExp() {
        // Multiplication binds before the shift, so this is 100 + 4 * level squared, e.g. level 5
        // costs 200.
        return 100 + (this.level * this.level << 2);
    }

    /**
     * Spends experience on as many levels as it affords. The strict > means experience exactly
     * equal to the cost buys nothing. The level stops at 9999. Each level refills health and gauge.
     */
    public final void levelUp() {
        boolean leveledUp = false;

        while (GameState.experience > nextLevelExp() && this.level < 9999) {
            leveledUp = true;
            // The cost is taken at the level before the increment. Level 1 with 250 experience
            // pays 104 (146 left), then 116 at level 2 (30 left), and stops since 30 is below 136.
            GameState.experience -= nextLevelExp();
            this.level++;
            // recalcStats updates attack, defense and rates; refillStats then fills health and
            // gauge to the new maxima.
            recalcStats();
            refillStats();
        }

        // Spawns one effect per call no matter how many levels were gained. effectSlot cycles 0..5
        // to vary it.
        if (leveledUp) {
            // Places effect 58 in effectSlot near the centre of bounds rect 2, offset by
            // random(16) - 8 across and 10 + random(20) down.
            int[] rect = getBounds(2);
            this.sprite.configureSlot(this.sprite.slots, this.effectSlot, 58,
                rect[0] + (rect[2] >> 1) + ImageLoader.random(16) - 8,
                rect[1] + (rect[3] >> 1) + 10 + ImageLoader.random(20),
                1, 1, 1, -1, 1, 1, sprites[0], 0);
            this.effectSlot++;
            if (this.effectSlot > 5) {
                this.effectSlot = 0;
            }
        }
    }

    public final void loadSkillAnims() {
        // Tiers are recomputed first so each resource name matches the current skill level.
        updateSkillTiers();

        for (int i = 0; i < skillTiers.length; i++) {
            if (skillAnims[i] != null) {
                skillAnims[i].unload();
                skillAnims[i] = null;
            }

            skillAnims[i] = new Animation("/" + skillResourceNames[i][skillTiers[i]]);
            // Tint is skipped for A_00_06 and A_00_11 and applied only while refreshFlag is 1;
            // this method leaves the flag set, so Hero.paint still recolors the hero sprite
            // afterwards.
            if (!skillResourceNames[i][skillTiers[i]].equals("A_00_06")
                && !skillResourceNames[i][skillTiers[i]].equals("A_00_11")
                && GameState.refreshFlag == 1) {
                for (int j = 0; j < GameState.tintSlots.length; j++) {
                    skillAnims[i].data.parts[GameState.tintSlots[j]].color = GameState.tintColor;
                }
            }
        }
    }

    public final void loadSkillAnim(int id) {
        if (skillAnims[id] != null) {
            skillAnims[id].unload();
            skillAnims[id] = null;
        }

        updateSkillTiers();
        skillAnims[id] = new Animation("/" + skillResourceNames[id][skillTiers[id]]);
        // Because the flag is set just before the test, only the two excluded resources skip the
        // tint. For them the flag stays 1 for the next paint; otherwise it is cleared here.
        GameState.refreshFlag = 1;
        if (!skillResourceNames[id][skillTiers[id]].equals("A_00_06")
            && !skillResourceNames[id][skillTiers[id]].equals("A_00_11")
            && GameState.refreshFlag == 1) {
            for (int i = 0; i < GameState.tintSlots.length; i++) {
                skillAnims[id].data.parts[GameState.tintSlots[i]].color = GameState.tintColor;
            }
            GameState.refreshFlag = 0;
        }
    }

    private static void updateSkillTiers() {
        // e.g. the first skill at level 4: 4 < 2 fails, 4 < 4 fails, 4 < 5 passes, giving tier 2.
        for (int i = 0; i < skillThresholds.length; i++) {
            for (int j = 0; j < skillThresholds[i].length; j += 2) {
                if (GameState.skillLevels[i] < skillThresholds[i][j]) {
                    skillTiers[i] = skillThresholds[i][j + 1];
                    break;
                }
            }
        }
    }

    public final void updateSprite(TileMap tileMap) {
        // Battle handlers receive currentAnim, so during a cast they read the skill animation's
        // frames.
        if (GameState.inBattle) {
            spawnEffects(tileMap, tileMap.scrollX, tileMap.scrollY, this.currentAnim);
            updateEffects(tileMap, this.currentAnim);
            updateCombat(tileMap, this.currentAnim);
        }

        // A cooldown counts only while skillBusy is set, which happens when the cast animation
        // ends. The counter falls by one per tick and busy clears on the tick after it reaches 0,
        // e.g. a reload of 3 stays busy for 4 ticks.
        if (GameState.skillBusy[0]) {
            if (GameState.skillTimers[0][0] > 0) {
                GameState.skillTimers[0][0]--;
            } else {
                GameState.skillBusy[0] = false;
            }
        }

        if (GameState.skillBusy[1]) {
            if (GameState.skillTimers[1][0] > 0) {
                GameState.skillTimers[1][0]--;
            } else {
                GameState.skillBusy[1] = false;
            }
        }

        if (GameState.skillBusy[2]) {
            if (GameState.skillTimers[2][0] > 0) {
                GameState.skillTimers[2][0]--;
            } else {
                GameState.skillBusy[2] = false;
            }
        }

        if (GameState.skillBusy[3]) {
            if (GameState.skillTimers[3][0] > 0) {
                GameState.skillTimers[3][0]--;
            } else {
                GameState.skillBusy[3] = false;
            }
        }

        collectDrops(tileMap);
        // The action number is the state plus facing 0..3. States that must end pass 1 so
        // isFinished below can end them, while idle and walk pass -1. States 36, 40, 44 and 62
        // advance the skill animation instead of the sprite.
        switch (this.state) {
            case 0:
                // Idle uses actions 0 to 3, walking actions 4 to 7.
                if (!this.moved) {
                    this.sprite.advance(0 + getFacing(), -1);
                    break;
                }
                this.sprite.advance(4 + getFacing(), -1);
                break;
            case 8:
                this.sprite.advance(8 + getFacing(), 1);
                break;
            case 12:
                this.sprite.advance(12 + getFacing(), 1);
                break;
            case 16:
                this.sprite.advance(16 + getFacing(), 1);
                break;
            case 20:
                this.sprite.advance(20 + getFacing(), 1);
                break;
            case 24:
                this.sprite.advance(24 + getFacing(), 1);
                break;
            case 28:
                this.sprite.advance(28 + getFacing(), 1);
                break;
            case 36:
                skillAnims[0].advance(getFacing(), 1);
                skillAnims[0].setLoopCount(1);
                break;
            case 40:
                skillAnims[1].advance(getFacing(), 1);
                skillAnims[1].setLoopCount(1);
                break;
            case 44:
                skillAnims[2].advance(getFacing(), 1);
                skillAnims[2].setLoopCount(1);
                break;
            case 48:
                this.sprite.advance(48 + getFacing(), 1);
                break;
            case 52:
                this.sprite.advance(52 + getFacing(), 1);
                break;
            case 56:
                this.sprite.advance(56 + getFacing(), 1);
                break;
            case 60:
                // State 60 plays unlooped. It switches to 68 only on a tick without a step.
                this.sprite.advance(60, -1);
                if (!this.moved) {
                    setState((byte) 68);
                }
                break;
            case 61:
                this.sprite.advance(61, 1);
                break;
            case 62:
                skillAnims[3].advance(0, 1);
                skillAnims[3].setLoopCount(1);
                break;
            case 67:
                this.sprite.advance(67, 1);
                break;
            case 105:
                this.sprite.advance(105, 1);
                break;
            default:
                break;
        }

        // frame code -7 starts the active skill's effect sequence
        if (this.currentAnim != null
            && this.currentAnim.getCurrentAction().weights[this.currentAnim.frameIndex] == -7) {
            // e.g. activeSkill 2 at tier 1 selects sequence 4; this relies on activeSkill being
            // set whenever the code appears.
            GameState.selectedSkill = (byte) ((this.activeSkill - 1) * 3 + skillTiers[this.activeSkill - 1]);
            GameState.skillLength = this.skillSequences[GameState.selectedSkill].length / 2;
            GameState.skillStep = 0;
        }

        if (this.sprite.isFinished()) {
            switch (this.state) {
                // Combo steps 8 to 24 go idle only when no press came this tick; step 28 below
                // ends the combo unconditionally.
                case 8:
                    if (!this.fireQueued) {
                        setState((byte) 0);
                        this.sprite.advance(0 + getFacing(), -1);
                        this.selectedIndex = -1;
                    }
                    break;
                case 12:
                    if (!this.fireQueued) {
                        setState((byte) 0);
                        this.sprite.advance(0 + getFacing(), -1);
                        this.selectedIndex = -1;
                    }
                    break;
                case 16:
                    if (!this.fireQueued) {
                        setState((byte) 0);
                        this.sprite.advance(0 + getFacing(), -1);
                        this.selectedIndex = -1;
                    }
                    break;
                case 20:
                    if (!this.fireQueued) {
                        setState((byte) 0);
                        this.sprite.advance(0 + getFacing(), -1);
                        this.selectedIndex = -1;
                    }
                    break;
                case 24:
                    if (!this.fireQueued) {
                        setState((byte) 0);
                        this.sprite.advance(0 + getFacing(), -1);
                        this.selectedIndex = -1;
                    }
                    break;
                case 28:
                    setState((byte) 0);
                    this.sprite.advance(0 + getFacing(), -1);
                    this.selectedIndex = -1;
                    break;
                case 48:
                case 52:
                    setState((byte) 0);
                    this.sprite.advance(0 + getFacing(), -1);
                    this.selectedIndex = -1;
                    break;
                // The first finish of 61 (dying) starts 105, lying fallen. A finished 105 while
                // fallen resets the host and puts it in mode 1, the revive prompt.
                case 61:
                    if (!this.fallen) {
                        this.fallen = true;
                        this.sprite.advance(105, 1);
                        setState((byte) 105);
                    }
                    break;
                case 67:
                    // The revive animation clears fallen and returns to idle.
                    this.fallen = false;
                    setState((byte) 0);
                    this.sprite.advance(0 + getFacing(), -1);
                    this.selectedIndex = -1;
                    break;
                case 105:
                    if (this.fallen) {
                        tileMap.host.clearEntities();
                        tileMap.host.state = 1;
                    }
                    break;
                default:
                    break;
            }
        }

        // A cast ends when its skill animation finishes. The hero goes idle, effect 8 is placed at
        // the hero position, and setting skillBusy starts the cooldown countdown.
        if (this.activeSkill != 0 && skillAnims[this.activeSkill - 1].isFinished()) {
            setState((byte) 0);
            this.selectedIndex = -1;
            this.sprite.configureSlot(this.sprite.slots, 1, 8,
                GameState.heroX, GameState.heroY, 1, 1, 1, -1, 0, 1, sprites[0], 1);
            GameState.casting = false;
            GameState.skillBusy[this.activeSkill - 1] = true;
            this.activeSkill = 0;
        }

        // Cleared after use so a press or a typed tile counts for this tick only.
        this.fireQueued = false;
        this.onTypedTile = false;
    }

    public final boolean checkBlocked(TileMap tileMap) {
        // Idle and walk (states up to 4), 56, 60 and 68 return false without moving. Any other
        // state takes the lunge for the current frame, shifts the hero along its facing and
        // returns true.
        if (this.state <= 4 || this.state == 60
            || this.state == 68 || this.state == 56) {
            return false;
        }

        if (this.activeSkill == 0) {
            setLunge(this.lungeTable[this.sprite.actionIndex][0][this.sprite.frameIndex],
                this.lungeTable[this.sprite.actionIndex][1][this.sprite.frameIndex]);
        } else {
            // Skill row example: with 4 actions per tier, tier 2 and action 1 give row 9.
            setLunge(this.skillFrames[this.activeSkill - 1][skillAnims[this.activeSkill - 1].actionIndex
                + skillAnims[this.activeSkill - 1].data.actions.length * skillTiers[this.activeSkill - 1]][0][skillAnims[this.activeSkill - 1].frameIndex],
                this.skillFrames[this.activeSkill - 1][skillAnims[this.activeSkill - 1].actionIndex
                + skillAnims[this.activeSkill - 1].data.actions.length * skillTiers[this.activeSkill - 1]][1][skillAnims[this.activeSkill - 1].frameIndex]);
        }

        // Vertical facings scale by lunge[1], horizontal ones by lunge[0].
        switch (getFacing()) {
            case 0:
                shift(tileMap, 0, directionSigns[0] * lunge[1]);
                break;
            case 1:
                shift(tileMap, 0, directionSigns[1] * lunge[1]);
                break;
            case 2:
                shift(tileMap, directionSigns[2] * lunge[0], 0);
                break;
            case 3:
                shift(tileMap, directionSigns[3] * lunge[0], 0);
                break;
            default:
                break;
        }

        return true;
    }

    private void setLunge(int dx, int dy) {
        this.lunge[0] = dx;
        this.lunge[1] = dy;
    }

    public final void setState(byte state) {
        this.state = state;
        // 65 and 66 keep the previous duration; unlisted states get 0.
        switch (state) {
            case 0:
                this.stateDuration = 0;
                break;
            case 4:
                this.stateDuration = 1;
                break;
            case 8:
            case 12:
            case 16:
            case 20:
            case 24:
            case 28:
                this.stateDuration = 10;
                break;
            case 36:
            case 40:
            case 44:
            case 62:
                this.stateDuration = 15;
                break;
            case 48:
            case 52:
                this.stateDuration = 20;
                break;
            case 56:
                this.stateDuration = 2;
                break;
            case 60:
            case 68:
                this.stateDuration = 3;
                break;
            case 61:
            case 105:
                this.stateDuration = 100;
                break;
            case 65:
            case 66:
                break;
            case 67:
                this.stateDuration = 99;
                break;
            default:
                this.stateDuration = 0;
                break;
        }
    }

    public final void setWalkState() {
        // onTypedTile, cleared at the end of each updateSprite, selects the slow state 60 with
        // step 3; otherwise idle with step 8.
        if (this.onTypedTile) {
            setState((byte) 60);
            this.stepSize = 3;
        } else {
            setState((byte) 0);
            this.stepSize = 8;
        }
    }

    public final void fireNormal() {
        // Ignored during a cast. The first press starts step 0, and later presses advance only
        // when the current frame code matches the step's window flag; otherwise they replay the
        // current step. e.g. a press on a -1 frame during step 2 moves to step 3, state 20.
        if (this.activeSkill != 0) {
            return;
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        } else if (this.sprite.getCurrentAction().weights[this.sprite.frameIndex] == -1
            && this.comboWindowFlags[this.selectedIndex] == -1) {
            this.selectedIndex++;
            if (this.selectedIndex > this.comboStates.length - 1) {
                this.selectedIndex = 0;
            }
        } else if (this.sprite.getCurrentAction().weights[this.sprite.frameIndex] == -2
            && this.comboWindowFlags[this.selectedIndex] == -2) {
            // A first press on a -2 frame of step 4 only flips its flag to -1 and replays step 4;
            // a second such press flips it back and moves to step 5.
            this.comboWindowFlags[this.selectedIndex] = -1;
        } else if (this.sprite.getCurrentAction().weights[this.sprite.frameIndex] == -2
            && this.comboWindowFlags[this.selectedIndex] == -1) {
            this.comboWindowFlags[this.selectedIndex] = -2;
            this.selectedIndex++;
            if (this.selectedIndex > this.comboStates.length - 1) {
                this.selectedIndex = 0;
            }
        }

        setState(this.comboStates[this.selectedIndex]);
        this.fireQueued = true;
        this.currentAnim = this.sprite;
        // Normal attacks carry no skill damage.
        GameState.pendingDamage = 0;
    }

    private static int skillDamage(int skillId) {
        // Gauge cost of a cast, e.g. base cost 20, skill level 2, scale 50: 20 * 3 * 50 / 100 =
        // 30.
        return MagicTable.entries[skillId].gaugeCost * (GameState.skillLevels[skillId] + 1)
            * MagicTable.entries[skillId].costScale / 100;
    }

    /**
     * Ids 4 and 5 set the percentages to 100 + 10 per level and refill the pool. Ids 6 and 7 set
     * their offsets to 5 per level.
     */
    public final void upgradeStat(int skillId) {
        if (skillId == 4) {
            this.hpPercent = 100 + GameState.skillLevels[skillId] * 10;
            // Rebuilding the arrays also refills the current value to the new maximum.
            this.health = buildHpStats();
        } else if (skillId == 5) {
            this.gaugePercent = 100 + GameState.skillLevels[skillId] * 10;
            this.gauge = buildGaugeStats();
        } else if (skillId == 6) {
            this.dodgeOffset = GameState.skillLevels[skillId] * 5;
            this.dodgeRate = calcDodgeRate();
        } else if (skillId == 7) {
            this.hitRateOffset = GameState.skillLevels[skillId] * 5;
            this.hitRate = calcHitRate();
        }
    }

    public final void castSkill0() {
        // Each refusal calls GameState.playDenied and returns: a cast already playing, the skill
        // still busy, or too little gauge.
        if (this.activeSkill != 0) {
            GameState.playDenied();
            return;
        }
        if (GameState.skillBusy[0]) {
            GameState.playDenied();
            return;
        }
        if (this.gauge[0] < skillDamage(0)) {
            GameState.playDenied();
            return;
        }
        this.gauge[0] -= skillDamage(0);
        // The check above keeps gauge at or above the cost, so the clamp only turns an exact spend
        // into 0.
        if (this.gauge[0] <= 0) {
            this.gauge[0] = 0;
        }
        setState((byte) 36);
        this.activeSkill = 1;
        // Slots 0 and 1 get effects 5 and 6, slot 1 at the hero position.
        this.sprite.configureSlot(this.sprite.slots, 0, 5, 0, 0, 1, 1, 1, -1, 1, 1,
            sprites[0], 0);
        this.sprite.configureSlot(this.sprite.slots, 1, 6,
            GameState.heroX, GameState.heroY, 1, 1, 1, -1, 0, 1, sprites[0], 1);
        this.currentAnim = skillAnims[0];
        GameState.casting = true;
        // Loads the live counter, which only starts falling when the cast ends and skillBusy is
        // set.
        GameState.skillTimers[0][0] = GameState.skillTimers[0][1];
        // e.g. skill level 1 with power 150 gives 2 * 150 / 100 = 3.
        GameState.pendingDamage = (GameState.skillLevels[0] + 1) * MagicTable.entries[0].power / 100;
    }

    public final void castSkill1() {
        // Same flow as castSkill0 for skill 1 in state 40.
        if (this.activeSkill != 0) {
            GameState.playDenied();
        } else if (GameState.skillBusy[1]) {
            GameState.playDenied();
        } else if (this.gauge[0] < skillDamage(1)) {
            GameState.playDenied();
        } else {
            this.gauge[0] -= skillDamage(1);
            if (this.gauge[0] <= 0) {
                this.gauge[0] = 0;
            }

            setState((byte) 40);
            this.activeSkill = 2;
            this.sprite.configureSlot(this.sprite.slots, 0, 5, 0, 0, 1, 1, 1, -1, 1, 1,
                sprites[0], 0);
            this.sprite.configureSlot(this.sprite.slots, 1, 6,
                GameState.heroX, GameState.heroY, 1, 1, 1, -1, 0, 1, sprites[0], 1);
            this.currentAnim = skillAnims[1];
            GameState.casting = true;
            GameState.skillTimers[1][0] = GameState.skillTimers[1][1];
            GameState.pendingDamage = (GameState.skillLevels[1] + 1) * MagicTable.entries[1].power / 100;
        }
    }

    public final void castSkill2() {
        // Same flow as castSkill0 for skill 2 in state 44.
        if (this.activeSkill != 0) {
            GameState.playDenied();
        } else if (GameState.skillBusy[2]) {
            GameState.playDenied();
        } else if (this.gauge[0] < skillDamage(2)) {
            GameState.playDenied();
        } else {
            this.gauge[0] -= skillDamage(2);
            if (this.gauge[0] <= 0) {
                this.gauge[0] = 0;
            }

            setState((byte) 44);
            this.activeSkill = 3;
            this.sprite.configureSlot(this.sprite.slots, 0, 5, 0, 0, 1, 1, 1, -1, 1, 1,
                sprites[0], 0);
            this.sprite.configureSlot(this.sprite.slots, 1, 6,
                GameState.heroX, GameState.heroY, 1, 1, 1, -1, 0, 1, sprites[0], 1);
            this.currentAnim = skillAnims[2];
            GameState.casting = true;
            GameState.skillTimers[2][0] = GameState.skillTimers[2][1];
            GameState.pendingDamage = (GameState.skillLevels[2] + 1) * MagicTable.entries[2].power / 100;
        }
    }

    public final void castSkill3() {
        // Same flow for skill 3, but in state 62, whose animation ignores facing, and with effect
        // 9 in slot 1.
        if (this.activeSkill != 0) {
            GameState.playDenied();
        } else if (GameState.skillBusy[3]) {
            GameState.playDenied();
        } else if (this.gauge[0] < skillDamage(3)) {
            GameState.playDenied();
        } else {
            this.gauge[0] -= skillDamage(3);
            if (this.gauge[0] <= 0) {
                this.gauge[0] = 0;
            }

            setState((byte) 62);
            this.activeSkill = 4;
            this.currentAnim = skillAnims[3];
            this.sprite.configureSlot(this.sprite.slots, 0, 5, 0, 0, 1, 1, 1, -1, 1, 1,
                sprites[0], 0);
            this.sprite.configureSlot(this.sprite.slots, 1, 9,
                GameState.heroX, GameState.heroY, 1, 1, 1, -1, 0, 1, sprites[0], 1);
            GameState.casting = true;
            GameState.skillTimers[3][0] = GameState.skillTimers[3][1];
            GameState.pendingDamage = (GameState.skillLevels[3] + 1) * MagicTable.entries[3].power / 100;
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // During a cast the skill animation replaces the hero body and is drawn at the position
        // minus world scroll rather than the given offsets.
        if (this.sprite != null && activeSkill == 0) {
            // A pending refreshFlag recolors the hero sprite's color slots once, then clears.
            if (GameState.refreshFlag == 1) {
                for (int i = 0; i < GameState.colorSlots.length; i++) {
                    this.sprite.data.parts[GameState.colorSlots[i]].color = GameState.tintColor;
                }
                GameState.refreshFlag = 0;
            }

            super.paint(g, offsetX, offsetY);
        }

        if (skillAnims != null && activeSkill != 0) {
            skillAnims[activeSkill - 1].draw(g, this.x - this.world.scrollX, this.y - this.world.scrollY);
        }

        drawEffects(g, offsetX, offsetY, this.effectGroup, this.currentAnim);

        // Every slot but the last is drawn when [7] is positive and [0] is 0, raised by half of
        // GameState.mainHero's height.
        for (int i = 0; i < this.sprite.slots.length - 1; i++) {
            if (this.sprite.slots[i][7] > 0 && this.sprite.slots[i][0] == 0) {
                Animation.drawSlot(this.sprite.slots[i], this.x - offsetX,
                    this.y - offsetY - (GameState.mainHero.height >> 1), g,
                    this.sprite.children[i]);
            }
        }

        int[] anchor = getBounds(2);
        // Slot 21 is drawn at the bounds-rect-2 anchor relative to the bottom extent.
        Animation.drawSlot(this.sprite.slots[21], this.x + anchor[0] - offsetX, getExtent() + anchor[1] - offsetY,
            g, this.sprite.children[21]);
        for (int i = 0; i < this.floatingTexts.length; i++) {
            drawFloatingText(g, this.heroTextSteps, offsetX, offsetY, this.floatingTexts[i]);
        }
    }
}
