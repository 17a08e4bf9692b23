package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    @Test
    public void aGameSavedToASlotLoadsBackTheSame() throws Exception {
        GameView view = Midp.view();
        Midp.map("t8a");
        Midp.map("t8b");
        view.gameplayScene.initHeroes();
        SceneUtil.showMessage(view, "t8a", 40, 56);
        GameState.mainHero.setPosition(72, 88);
        GameState.mainHero.level = 5;
        GameState.merit = 1234;
        Stats.itemCounts[3] = 7;
        GameState.variableMap.put("door", new Variable("door", 3));
        // a one-shot script that has ended (MusicPlayer keeps its path)
        GameState.storyFlags.put("/t8", "/t8");
        view.stageMap.setSlot(0);
        assertTrue(GameState.saveExists[0]);

        SceneUtil.showMessage(view, "t8b", 8, 8);
        assertEquals("t8b.map", view.gameplayScene.map.mapName);
        GameState.mainHero.level = 1;
        GameState.merit = 0;
        Stats.itemCounts[3] = 0;
        GameState.variableMap.clear();
        SceneUtil.loadGame(view, 0);

        assertEquals("t8a.map", view.gameplayScene.map.mapName);
        assertEquals(72, GameState.mainHero.x);
        assertEquals(88, GameState.mainHero.y);
        assertEquals(5, GameState.mainHero.level);
        assertEquals(1234, GameState.merit);
        assertEquals(7, Stats.itemCounts[3]);
        assertEquals(3, SceneUtil.getRecord("door").getValue());
        assertTrue(GameState.storyFlags.containsKey("/t8"));
        assertSame(view.gameplayScene, view.currentState);
    }
}
