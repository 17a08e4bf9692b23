package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    private GameView view;
    private GameCanvas canvas;
    private Graphics g;

    // a map with the hero on it, as a new game leaves it
    private void play() throws Exception {
        view = Midp.view();
        canvas = new GameCanvas();
        canvas.setScreen(view);
        g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        GameState.startGame();
        Midp.map("t15");
        view.gameplayScene.initHeroes();
        SceneUtil.enterMap(view, "t15", 40, 56);
        // Key 0 presses nothing. This only runs 20 frames so the map is entered.
        press(0, 20);
        assertSame(view.gameplayScene, view.currentState);
    }

    private void press(int key, int frames) {
        Midp.press(view, canvas, g, key, frames);
    }

    private static int[] stats(Hero hero) {
        // This order must match the bonuses added in with().
        return new int[] {hero.attack, hero.hitRate, hero.dodgeRate, hero.health[1], hero.gauge[1]};
    }

    private static int[] with(int[] stats, int id) {
        // Equipment ids start at 14, so id 21 is equipments[7].
        Equipment e = MenuScreen.equipments[id - 14];
        return new int[] {stats[0] + e.attackBonus, stats[1] + e.hitRateBonus, stats[2] + e.dodgeBonus,
            stats[3] + e.hpBonus, stats[4] + e.gaugeBonus};
    }

    @Test
    public void equippingAnItemChangesTheHerosStatsAndTakingItOffRestoresThem() throws Exception {
        play();
        Hero hero = GameState.mainHero;
        int[] bare = stats(hero);
        // Slot 3 starts as -1 and only 21 and 22 are owned, once each.
        Stats.equipped[3] = -1;
        Stats.itemCounts[21] = 1;
        Stats.itemCounts[22] = 1;
        press(-6, 6);
        assertSame(view.menuScene, view.currentState);
        // right: the equipment tab; down three times: the accessories; 5: the first one (21),
        // then "wear it?" and yes
        press(-4, 1);
        for (int i = 0; i < 3; i++) {
            press(-2, 1);
        }
        for (int i = 0; i < 3; i++) {
            press(53, 1);
        }
        assertEquals(21, Stats.equipped[3]);
        assertArrayEquals(with(bare, 21), stats(hero));
        // This fails if 21's bonuses are all zero, which would make the assert above prove
        // nothing.
        assertFalse(Arrays.equals(bare, stats(hero)));
        // 5 closes "装备成功"; the other one (22) takes the slot and 21 goes back to the bag
        for (int i = 0; i < 3; i++) {
            press(53, 1);
        }
        assertEquals(22, Stats.equipped[3]);
        // The swapped-out 21 is back in the bag with its count of 1.
        assertEquals(1, Stats.itemCounts[21]);
        assertArrayEquals(with(bare, 22), stats(hero));
    }

    @Test
    public void theShopRefusesAPurchaseTheMeritDoesNotCover() throws Exception {
        play();
        int price = MenuScreen.supplies[0].price;
        int owned = Stats.itemCounts[0];
        // Merit is one short of the price.
        GameState.merit = price - 1;
        // right soft: the system menu (its opening plays); down, 5: settings; 5: the shop; 5: the
        // first potion; 5: one of it; 5: buy
        press(-7, 10);
        press(-2, 1);
        for (int i = 0; i < 5; i++) {
            press(53, 1);
        }
        assertEquals(1, GameState.state);
        assertEquals(price - 1, GameState.merit);
        assertEquals(owned, Stats.itemCounts[0]);
        // 5 closes "功德不足"; with the price in hand the same purchase goes through
        GameState.merit = price;
        for (int i = 0; i < 3; i++) {
            press(53, 1);
        }
        // Paying exactly the price leaves the merit at 0.
        assertEquals(0, GameState.merit);
        assertEquals(owned + 1, Stats.itemCounts[0]);
    }

    @Test
    public void theShopsSellPageWithNothingOwnedTakesConfirmAndMovesWithoutSelling() throws Exception {
        play();
        // Nothing is owned, so the sell page has nothing to sell.
        Arrays.fill(Stats.itemCounts, 0);
        GameState.merit = 10;
        // the shop as above; right: the sell page; 5: its grid; 5 twice and right: nothing to sell
        press(-7, 10);
        press(-2, 1);
        press(53, 1);
        press(53, 1);
        press(-4, 1);
        press(53, 1);
        press(53, 1);
        press(53, 1);
        press(-4, 1);
        assertEquals(1, GameState.state);
        // Merit stays at 10, so nothing was sold.
        assertEquals(10, GameState.merit);
    }
}
