package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ChestTest {
    private GameView view;
    private GameCanvas canvas;
    private Graphics g;

    private void press(int key, int frames) {
        Midp.press(view, canvas, g, key, frames);
    }

    @Test
    public void openingAChestAddsItsItemsAndMoneyAndASecondOpenAddsNothing() throws Exception {
        view = Midp.view();
        canvas = new GameCanvas();
        canvas.setScreen(view);
        g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        // the shipped chests: on map01 at cell (3, 5) two of equipment 7 (item 21), two of supply 0
        // and 300 merit
        GameState.startGame();
        view.gameplayScene.initHeroes();
        // Zeroed so the asserted counts are exact.
        Stats.itemCounts[21] = 0;
        // Set to 98, so adding two must stop at the cap of 99.
        Stats.itemCounts[0] = 98;
        GameState.merit = 0;
        // the hero stands on cell (4, 5), beside it, and presses 5
        SceneUtil.enterMap(view, "map01", 72, 88);
        press(0, 20);
        press(53, 2);
        assertEquals(2, Stats.itemCounts[21]);
        assertEquals(99, Stats.itemCounts[0]);
        assertEquals(300, GameState.merit);
        assertTrue(GameState.currentMessage instanceof ListDialog);
        TreasureChest chest = GameState.chests[0];
        // Action 1 shows the chest opened; after the reload it must still show.
        assertEquals(1, chest.sprite.actionIndex);
        // 5 closes the list; the map is left and loaded again, and the chest is still open
        press(53, 2);
        SceneUtil.enterMap(view, "map01", 72, 88);
        press(0, 20);
        assertEquals(1, chest.sprite.actionIndex);
        // A second 5 beside the open chest adds nothing and opens no list.
        press(53, 2);
        assertEquals(2, Stats.itemCounts[21]);
        assertEquals(99, Stats.itemCounts[0]);
        assertEquals(300, GameState.merit);
        assertNull(GameState.currentMessage);
    }
}
