/*
 * Starts a new game on the map "t25" and ticks the gameplay scene one at a time, checking when the
 * HP potion is used by itself and by its key (42, the '*' code); health, potion counts and the
 * slot are set straight on shared static state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PotionTest {
    private EventBus bus;
    private Hero hero;

    // a new game on a map of the test's own: the HP potion key (*) and the automatic potion use
    // item 0 (小还丹)
    private void play() throws Exception {
        GameView view = Midp.view();
        view.titleScene.show();
        GameState.startGame();
        Midp.map("t25");
        bus = view.gameplayScene;
        bus.startDefaultMap();
        SceneUtil.enterMap(view, "t25", 5 * 16 + 8, 5 * 16 + 8);
        hero = GameState.mainHero;
    }

    /**
     * The key is held for exactly one tick and cleared after it, so later ticks see no key.
     */
    private void press(int key) {
        GameState.currentKey = key;
        bus.tick();
        GameState.clearKeys();
    }

    @Test
    public void hpTakenBackOverHalfBeforeHalfASecondUsesNoPotionByItself() throws Exception {
        play();
        // health[1] >> 1 is half the maximum: a maximum of 200 gives 100, so health becomes 99.
        hero.health[0] = (hero.health[1] >> 1) - 1;
        bus.tick();
        press(42);
        assertTrue(hero.health[0] >= hero.health[1] >> 1);
        int left = Stats.itemCounts[0];
        // Longer than half a second.
        Thread.sleep(600);
        bus.tick();
        assertEquals(left, Stats.itemCounts[0]);
    }

    @Test
    public void theLastPotionOfTheSlotHealsByItselfAndByItsKeyWithItem0Gone() throws Exception {
        play();
        int heal = MenuScreen.supplies[1].hpRestore;
        Stats.itemCounts[0] = 0;
        // below half for half a second
        Stats.itemCounts[1] = 1;
        bus.hpPotionSlot = 1;
        hero.health[0] = 10;
        bus.tick();
        Thread.sleep(600);
        bus.tick();
        assertEquals(10 + heal, hero.health[0]);
        assertEquals(0, Stats.itemCounts[1]);
        // With its last potion used, the slot is left at -1.
        assertEquals(-1, bus.hpPotionSlot);
        // the key
        Stats.itemCounts[1] = 1;
        bus.hpPotionSlot = 1;
        hero.health[0] = 300;
        press(42);
        assertEquals(300 + heal, hero.health[0]);
        assertEquals(0, Stats.itemCounts[1]);
    }
}
