package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SaveTest {
    private GameView view;
    private GameCanvas canvas;
    private Graphics g;

    // a new GameView with a new game on the map, as the title's "new game" leaves it
    private void play(String map) throws Exception {
        view = Midp.view();
        canvas = new GameCanvas();
        canvas.setScreen(view);
        // An offscreen Graphics for Midp.press to paint each frame into.
        g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        GameState.startGame();
        Midp.map(map);
        view.gameplayScene.initHeroes();
        SceneUtil.enterMap(view, map, 40, 56);
        // 20 frames with no key let the map's loading finish.
        press(0, 20);
    }

    private void press(int key, int frames) {
        Midp.press(view, canvas, g, key, frames);
    }

    // the title's load page (GameScreen subState 1) on its first slot, as its menu entry opens it
    private void loadPage() {
        view.setGameState(view.titleScene, -1, false, false, false);
        view.titleScene.state = 3;
        view.titleScene.introDone = true;
        view.titleScene.subState = 1;
    }

    // a key on the title: a tick only (Midp's stand-in /Cover lacks the title's frames)
    private void pick(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        view.update();
        GameState.applyRelease();
    }

    private static int[] stats(Hero hero) {
        // What a load has to bring back: position, level, attack, hit rate, maximum HP, merit, an
        // item count, an equipped piece, a skill level and a script variable.
        return new int[] {hero.x, hero.y, hero.level, hero.attack, hero.hitRate, hero.health[1], GameState.merit,
            Stats.itemCounts[3], Stats.equipped[3], GameState.skillLevels[6], SceneUtil.getVariable("door").getValue()};
    }

    @Test
    public void anAutosaveLoadsInANewGameViewAsTheSameGameOnTheWorldMap() throws Exception {
        // Map_12: the MapLv data puts it at place 1 of the world map
        play("Map_12");
        Hero hero = GameState.mainHero;
        hero.setPosition(72, 88);
        hero.level = 5;
        GameState.merit = 1234;
        GameState.skillLevels[6] = 2;
        Stats.itemCounts[3] = 7;
        Stats.equipped[3] = 21;
        MenuScreen.applyEquipBonus(21 - 14);
        GameState.variableMap.put("door", new Variable("door", 3));
        int[] saved = stats(hero);
        // a script: open place 0 (flag 0), autosave (command 19), then add 500 merit
        DataOutputStream out = Midp.resource("t16");
        // Four zero bytes stand for no globals and no labels, the same as the two zero shorts the
        // other scripts write.
        out.writeInt(0);
        out.writeShort(3);
        for (int[] command : new int[][] {{20, 0}, {19}, {22, -1, 500}}) {
            out.writeShort(MusicPlayer.COMMAND);
            out.writeByte(command.length);
            for (int i = 0; i < command.length; i++) {
                out.writeInt(command[i]);
            }
            // The block carries no texts.
            out.writeByte(0);
        }
        out.close();
        MusicPlayer.execute(MusicPlayer.createContext("/t16", null, false));
        // One frame runs the script to its autosave, which leaves for the world map.
        press(0, 1);
        assertSame(view.worldMapScene, view.currentState);
        assertEquals(1, GameState.currentMapIndex);

        // a new view and a new game on another map; then the title's load page, the autosave slot
        play("t16b");
        // A fresh game wears nothing in slot 3, so matching stats below can only come from the
        // load.
        assertEquals(-1, Stats.equipped[3]);
        loadPage();
        // Two -2 taps move from the first slot to the autosave slot; 53 (the 5 key) loads it.
        pick(-2);
        pick(-2);
        pick(53);
        assertSame(view.worldMapScene, view.currentState);
        assertEquals("Map_12.map", view.gameplayScene.map.mapName);
        assertArrayEquals(saved, stats(GameState.mainHero));
        // the script saved at its command 19 goes on (once the map's loading bar has filled)
        press(0, 20);
        assertEquals(1234 + 500, GameState.merit);
        // the cursor leaves place 0 and comes back, which selects it; 5 travels there (the first
        // tap is let go after a tick has seen it: it still takes one step)
        canvas.keyPressed(-3);
        press(0, 1);
        canvas.keyReleased(-3);
        press(0, 1);
        press(-4, 1);
        press(53, 1);
        assertSame(view.gameplayScene, view.currentState);
        assertEquals("Map_01.map", view.gameplayScene.map.mapName);
        assertEquals(288, GameState.mainHero.x);
        assertEquals(736, GameState.mainHero.y);
    }

    @Test
    public void aSpecialMapRefusesASaveAndAnEmptySlotRefusesALoad() throws Exception {
        play("Map_00");
        byte[] slot0 = new InputEvent("save0").getBytes();
        // right soft: the system menu (its opening plays); 5: "保存游戏"; 5: the first slot (5 again
        // if it asks before overwriting)
        press(-7, 10);
        press(53, 1);
        press(53, 1);
        press(53, 1);
        // The slot's bytes are unchanged: Map_00 refused the save.
        assertArrayEquals(slot0, new InputEvent("save0").getBytes());
        // the same keys on an ordinary map save
        Midp.map("t16c");
        SceneUtil.enterMap(view, "t16c", 40, 56);
        press(0, 20);
        press(-7, 10);
        press(53, 1);
        press(53, 1);
        press(53, 1);
        // Longer slot bytes show the save was written.
        assertTrue(new InputEvent("save0").getBytes().length > slot0.length);

        // the load page's second slot is empty: the game stays on the title
        GameState.saveExists[1] = false;
        loadPage();
        pick(-2);
        pick(53);
        assertSame(view.titleScene, view.currentState);
        // The map is still t16c, so nothing was loaded.
        assertEquals("t16c.map", view.gameplayScene.map.mapName);
    }
}
