/*
 * Drives cut scenes through GameView one frame at a time. The first test writes a small t9.scene
 * resource and loads it with SceneUtil.loadScene. It checks that the scene's one object moves
 * linearly between its keyframes, that a text action holds scene time until its box is closed, and
 * that the earlier state comes back when the scene ends. The second test enters the shipped map02
 * on a trigger cell and follows the script's scene on its own map, then the text shown back on
 * map02.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CutSceneTest {
    @Test
    public void aSceneWithAMovingObjectAndATextPlaysThroughAndReturns() throws Exception {
        GameView view = Midp.view();
        GameState.startGame();
        // The scene object takes its sprite from t9obj.bin, written here with one action of a
        // single frame lasting 100.
        Midp.anim("t9obj", new int[] {100});
        // 6 ticks, no map; one object going from (0, 0) at tick 0 to (60, 30) at tick 6;
        // a text action at tick 2; no elements
        DataOutputStream out = Midp.resource("t9.scene");
        out.writeShort(6);
        out.writeUTF("");
        // One object in the layout PathAnimation.read takes: kind 0, shown from time 0 to 7, two
        // keyframes, then its animation name.
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(7);
        out.writeShort(2);
        // Keyframes are (x, y, sequence, time): (0, 0) at time 0 and (60, 30) at time 6.
        short[] keys = {0, 0, 0, 0, 60, 30, 0, 6};
        for (int i = 0; i < keys.length; i++) {
            out.writeShort(keys[i]);
        }
        out.writeUTF("t9obj");
        // One action at tick 2 carrying the text "hi"; the last zero byte is the element count.
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(2);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeUTF("hi");
        out.writeByte(0);
        out.close();

        Scene before = view.currentState;
        Level scene = SceneUtil.loadScene(view, "t9");
        assertSame(scene, view.currentState);
        Graphics g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        int[] xs = new int[7];
        String text = null;
        // The 20-frame cap stops a scene that never ends from looping forever, and the loop exits
        // once the view leaves the scene.
        for (int frame = 0; frame < 20 && view.currentState == scene; frame++) {
            view.update();
            view.paint(g);
            // Time is clamped to 6 so the last ticks land in the final slot; linear motion from x
            // 0 to 60 over 6 ticks gives x = 10 * t.
            xs[Math.min(scene.sceneTime, 6)] = scene.objects[0].x;
            view.keyReleased(-7);
            if (GameState.textActive) {
                text = GameState.textLines[0];
                // the scene stands still until the text box is closed
                int time = scene.sceneTime;
                view.update();
                assertEquals(time, scene.sceneTime);
                // Pressing the right soft key closes the box, and the release at the top of the
                // next frame lets the key go.
                view.keyPressed(-7);
            }
        }
        assertEquals("hi", text);
        assertArrayEquals(new int[] {0, 10, 20, 30, 40, 50, 60}, xs);
        assertSame(before, view.currentState);
        assertFalse(scene.started);
        assertEquals(100, GameConfig.animationStep);
    }

    @Test
    public void theTriggerOnMap02RunsTheVisionScriptWhoseSceneOnItsOwnMapReturnsToTheMap() throws Exception {
        GameView view = Midp.view();
        GameCanvas canvas = new GameCanvas();
        canvas.setScreen(view);
        Graphics g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        GameState.startGame();
        view.gameplayScene.initHeroes();
        // the shipped map02; the hero arrives on cell (3, 6), inside the step-on trigger of /vision
        SceneUtil.enterMap(view, "map02", 56, 104);
        Level scene = view.cutScene;
        String sceneText = null;
        String after = null;
        int firstX = 0;
        int lastX = 0;
        // 800 frames bound the run; the loop stops as soon as a text appears outside the scene
        // after the scene's own text.
        for (int frame = 0; frame < 800 && after == null; frame++) {
            if (view.currentState == scene) {
                assertEquals("scene1.map", scene.activeMap.mapName);
                lastX = scene.objects[0].x;
                // firstX is taken on the first scene frame, while it is still zero; lastX keeps
                // being overwritten, so it ends as the last x seen.
                firstX = firstX == 0 ? lastX : firstX;
                if (GameState.textActive && sceneText == null) {
                    sceneText = GameState.textLines[0];
                }
            } else if (sceneText != null && GameState.textActive) {
                after = GameState.textLines[0];
            }
            // 5 closes each text box (the scene stands still while its text is open)
            if (GameState.textActive) {
                canvas.keyPressed(53);
                canvas.keyReleased(53);
            }
            view.update();
            // applyRelease after each tick clears keys that were let go, as in a real frame.
            GameState.applyRelease();
            view.paint(g);
        }
        assertTrue(sceneText, sceneText.startsWith("隐士"));
        assertEquals(40, firstX);
        assertEquals(112, lastX);
        // back on map02, drawn again, and the script goes on after its scene
        assertSame(view.gameplayScene, view.currentState);
        assertEquals("map02.map", view.gameplayScene.map.mapName);
        assertEquals(6, GameState.mainHero.y / TileMap.tileSize);
        assertTrue(after, after.startsWith("低语散去"));
    }
}
