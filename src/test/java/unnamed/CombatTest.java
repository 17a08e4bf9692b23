package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CombatTest {
    /**
     * With null as the hero, the enemy only takes part in combat.
     */
    private static Creature enemy(EventBus bus, int slot, int defense) {
        Creature enemy = new Creature(slot, null, bus.pathFinder, bus.map);
        enemy.type = 3;
        enemy.health = new int[] {500, 500};
        enemy.defense = defense;
        enemy.ratio = 50;
        bus.map.sprites.add(enemy);
        return enemy;
    }

    // a new game's hero, joined to the map as TileMap.load joins it, and units of Midp's sheet
    private static EventBus heroOnMap() throws Exception {
        EventBus bus = Midp.view().gameplayScene;
        GameState.startGame();
        GameState.unitTypes = new String[] {"A_00", "A_00", "A_00"};
        bus.initHeroes();
        bus.addHeroesTo(bus.map.sprites);
        return bus;
    }

    // rolls that all draw the same number: random(n) gives (next >>> 1) % n
    private static Random roll(final int next) {
        return new Random() {
            public int nextInt() {
                return next;
            }
        };
    }

    @Test
    public void aHeroHitDealsAttackLessDefenceScaledByRatioPlusTheRollAndAtLeastTen() throws Exception {
        EventBus bus = heroOnMap();
        Hero hero = GameState.mainHero;
        // all stand on one spot, so the hero's attack box (type 1) covers their body boxes (type 0)
        Creature weak = enemy(bus, 1, 21);
        Creature armoured = enemy(bus, 2, 1000);
        Random random = ImageLoader.random;
        // every roll random(n) gives 10 % n: the bonus random(1, 21) is 11, and no double hit
        ImageLoader.random = roll(20);
        try {
            hero.updateSprite(bus.map);
        } finally {
            ImageLoader.random = random;
        }
        // Example: attack 61 gives (61 - 21) * 50 / 100 + 11 = 31, so 469 is left.
        assertEquals(500 - ((hero.attack - 21) * 50 / 100 + 11), weak.health[0]);
        // Defence above the attack makes the difference negative, so the minimum hit of 10
        // applies.
        assertEquals(500 - 10, armoured.health[0]);
        assertEquals(2, weak.state);
    }

    @Test
    public void anEnemysHitWithAutoHealOffLeavesTheHeroBelowHalfHealth() throws Exception {
        EventBus bus = heroOnMap();
        Hero hero = GameState.mainHero;
        // on the hero's spot, its attack box (type 1) over the hero's body box (type 0)
        Creature goblin = enemy(bus, 1, 0);
        Random random = ImageLoader.random;
        // every roll random(n) gives 99 % n: no dodge, and the roll taken off the hit is 20
        ImageLoader.random = roll(198);
        GameState.autoHeal = false;
        int max = hero.health[1];
        hero.health[0] = max;
        // Attack is chosen so the hit left after defence and the roll of 20 is 3/4 of max.
        // Example: max 400 is left at 100, below half, with no auto-heal.
        goblin.attack = hero.defense + 20 + max * 3 / 4;
        try {
            goblin.updateCombat(bus.map, goblin.sprite);
        } finally {
            ImageLoader.random = random;
        }
        assertEquals(max - max * 3 / 4, hero.health[0]);
    }

    // A new game's hero on a map of the test's own with the given spawn records, the game's enemy
    // table (the title loads it), unit table and enemy scripts, as new game and a map load join them.
    private static EventBus game(int... spawns) throws Exception {
        GameView view = Midp.view();
        view.titleScene.show();
        GameState.startGame();
        Midp.map("t13", spawns);
        view.gameplayScene.startDefaultMap();
        // 5 * 16 + 8 = 88, the centre of cell 5 with 16-px cells. The spawn 9, 6, 5 puts unit 9 on
        // cell (6, 5), one cell right.
        SceneUtil.enterMap(view, "t13", 5 * 16 + 8, 5 * 16 + 8);
        return view.gameplayScene;
    }

    private static void press(EventBus bus, int key) {
        GameState.currentKey = key;
        bus.tick();
        // Keys are cleared after each tick so a press counts for one tick only.
        GameState.clearKeys();
    }

    @Test
    public void theHerosComboKillsAnEnemyOfTheMapsSpawnListAndItsDropRaisesExperienceAndLevel() throws Exception {
        // the game's own hero sheet: Midp's stand-in has an attack box on every frame
        Midp.init();
        Midp.copy("A_00.bin", "t13hero.bin");
        GameState.heroes = new String[] {"t13hero"};
        try {
            // a goblin (unit 9) one cell right of the hero, who faces it
            EventBus bus = game(9, 6, 5);
            GameState.mainHero.setDirection(3);
            Creature goblin = (Creature) bus.map.sprites.findById(9);
            GameState.experience = 0;
            // 5 held
            for (int i = 0; i < 300 && goblin.health[0] > 0; i++) {
                GameState.currentKey = 53;
                bus.tick();
            }
            assertEquals(0, goblin.health[0]);
            assertTrue(GameState.comboCount > 0);
            GameState.clearKeys();
            // it falls and drops its money and experience, which fly to the hero: the experience
            // passes level 1's cost
            for (int i = 0; i < 200 && GameState.experience == 0; i++) {
                bus.tick();
            }
            assertEquals(2, GameState.mainHero.level);
            // Level 1 costs 104, and the experience above it carries over.
            assertEquals(Tables.entries[9].exp - 104, GameState.experience);
        } finally {
            // GameState is static and shared between tests, so the default sheets are restored.
            GameState.heroes = GameConfig.defaultSprites;
        }
    }

    @Test
    public void aSkillIsRefusedWhileAnotherRunsWhileItCoolsDownAndWithoutEnoughGauge() throws Exception {
        EventBus bus = game();
        Hero hero = GameState.mainHero;
        for (int i = 0; i < 4; i++) {
            GameState.skillBusy[i] = false;
            GameState.skillLevels[i] = 0;
        }
        hero.refillStats();
        int full = hero.gauge[0];
        press(bus, 49);
        assertEquals(36, hero.state);
        int paid = full - hero.gauge[0];
        // Cost is gaugeCost * costScale / 100, for example 40 * 150 / 100 = 60.
        assertEquals(MagicTable.entries[0].gaugeCost * MagicTable.entries[0].costScale / 100, paid);
        // 7 while the skill of 1 runs
        press(bus, 55);
        assertEquals(36, hero.state);
        assertEquals(full - paid, hero.gauge[0]);
        // Waits for the first skill to end before testing the cooldown.
        for (int i = 0; i < 10 && hero.state != 0; i++) {
            bus.tick();
        }
        // 1 again while it cools down
        press(bus, 49);
        assertEquals(0, hero.state);
        assertEquals(full - paid, hero.gauge[0]);
        // 9 one point short of its cost, then with it
        int cost = MagicTable.entries[2].gaugeCost * MagicTable.entries[2].costScale / 100;
        hero.gauge[0] = cost - 1;
        press(bus, 57);
        assertEquals(0, hero.state);
        hero.gauge[0] = cost;
        press(bus, 57);
        assertEquals(44, hero.state);
        // A gauge equal to the cost is enough and leaves 0; one point short is refused.
        assertEquals(0, hero.gauge[0]);
    }

    @Test
    public void aSkillFrameWithCode7ShakesTheScreenByTheSkillsRowUntilNoOffsetIsLeft() throws Exception {
        EventBus bus = game();
        Hero hero = GameState.mainHero;
        // skill 0's sheet (tier 0): a frame, then one with frame code -7, for each facing
        int[] frames = {100, -7};
        Midp.anim("A_00_01", frames, frames, frames, frames);
        GameState.skillBusy[0] = false;
        GameState.skillLevels[0] = 0;
        hero.loadSkillAnim(0);
        hero.refillStats();
        press(bus, 49);
        for (int i = 0; i < 10 && GameState.skillLength == 0; i++) {
            bus.tick();
        }
        assertEquals(0, GameState.selectedSkill);
        int[] row = hero.skillSequences[0];
        // The row holds (scrollX, scrollY) pairs, one per frame. A row of 6 shakes for 3 frames.
        assertEquals(row.length / 2, GameState.skillLength);
        // each painted frame (the map without its actors: Midp's effect sheet is short) moves it by the
        // row's next pair
        Graphics g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        bus.map.render(g, 0, 0, false);
        assertEquals(row[0], GameState.scrollX);
        assertEquals(row[1], GameState.scrollY);
        for (int i = 1; i < row.length / 2; i++) {
            bus.map.render(g, 0, 0, false);
        }
        assertEquals(0, GameState.skillLength);
        assertEquals(0, GameState.scrollX);
        assertEquals(0, GameState.scrollY);
    }

    /**
     * The timeout turns an endless loop over the unhandled opcode into a failure.
     */
    @Test(timeout = 10000)
    public void anEnemyScriptSkipsAnOpcodeThatHasNoHandler() throws Exception {
        EventBus bus = game();
        Creature goblin = enemy(bus, 9, 0);
        goblin.ready = true;
        goblin.scriptIndex = 0;
        goblin.pc = 0;
        // an opcode below -2 with no handler, then -2 (the script's end)
        goblin.runScript(new int[][][] {{{-99, -2}}}, 0, 0, 0);
        // pc 1 means -99 was passed over and the script stopped at -2.
        assertEquals(1, goblin.pc);
    }

    @Test
    public void experienceBuysALevelOnlyWhenItExceedsTheLevelsCost() throws Exception {
        game();
        Hero hero = GameState.mainHero;
        // Experience exactly equal to the cost buys nothing.
        GameState.experience = hero.nextLevelExp();
        hero.levelUp();
        assertEquals(1, hero.level);
        GameState.experience = hero.nextLevelExp() + 1;
        hero.levelUp();
        assertEquals(2, hero.level);
        assertEquals(1, GameState.experience);
        // Level 2 raises the maximum to 510 and refills the current health to it.
        assertEquals(510, hero.health[1]);
        assertEquals(510, hero.health[0]);
    }
}
