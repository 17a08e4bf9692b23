package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScriptTest {
    /**
     * A block is its code (short), a parameter count (byte) and that many ints, then a text count
     * (byte) and that many UTF strings.
     */
    private static void block(DataOutputStream out, int code, int[] params, String[] texts) throws Exception {
        out.writeShort(code);
        out.writeByte(params.length);
        for (int i = 0; i < params.length; i++) {
            out.writeInt(params[i]);
        }
        out.writeByte(texts.length);
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(texts[i]);
        }
    }

    @Test
    public void aScriptWithALabelATestAndAGameCommandRunsToItsEnd() throws Exception {
        GameView view = Midp.view();
        // global "pay" = 0; label main -> block 0, label give -> block 4
        DataOutputStream out = Midp.resource("t7");
        // Header: one global, "pay", starting at 0.
        out.writeShort(1);
        out.writeUTF("pay");
        out.writeInt(0);
        // Two labels, each a name and the block index it points to.
        out.writeShort(2);
        out.writeUTF("main");
        out.writeShort(0);
        out.writeUTF("give");
        out.writeShort(4);
        // Six blocks, numbered 0 to 5.
        out.writeShort(6);
        block(out, MusicPlayer.SET, new int[] {7}, new String[] {"pay"});
        block(out, MusicPlayer.IF, new int[] {0, 7}, new String[] {"pay", "give"});
        block(out, MusicPlayer.END, new int[0], new String[0]);
        block(out, MusicPlayer.END, new int[0], new String[0]);
        // game command 22: target -1 adds gold, the amount is global slot 0 ("pay")
        block(out, MusicPlayer.COMMAND, new int[] {22, -1, 0x100000}, new String[0]);
        block(out, MusicPlayer.END, new int[0], new String[0]);
        out.close();
        GameState.merit = 100;
        // a block's flag test reads the parameter it is asked for: the IF block's are {0, 7}
        ScriptContext ctx = MusicPlayer.createContext("/t7", null, false);
        ctx.blockIndex = 1;
        // Parameter 1 is 7, so its flag is set; parameter 0 is 0, so it is not.
        assertTrue(ctx.hasFlag(1));
        assertFalse(ctx.hasFlag(0));
        MusicPlayer.execute(MusicPlayer.createContext("/t7", null, false));
        // Three ticks carry the script through to its end.
        for (int i = 0; i < 3; i++) {
            view.scriptRunner.update();
        }
        // 100 plus the 7 the SET block stored in "pay".
        assertEquals(107, GameState.merit);
        // a one-shot script that has ended does not start again
        assertTrue(GameState.storyFlags.containsKey("/t7"));
        MusicPlayer.execute(MusicPlayer.createContext("/t7", null, false));
        view.scriptRunner.update();
        assertEquals(107, GameState.merit);
    }

    @Test
    public void takingTheWeaponWhenNoneIsWornGoesOnToTheNextCommand() throws Exception {
        GameView view = Midp.view();
        GameState.startGame();
        Midp.map("t10map");
        view.gameplayScene.initHeroes();
        // command 23 (the weapon is taken), then 5 merit
        DataOutputStream out = Midp.resource("t10");
        // No globals, no labels, three blocks.
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(3);
        block(out, MusicPlayer.COMMAND, new int[] {23}, new String[0]);
        block(out, MusicPlayer.COMMAND, new int[] {22, -1, 5}, new String[0]);
        block(out, MusicPlayer.END, new int[0], new String[0]);
        out.close();
        // Nothing is worn in the weapon slot when command 23 runs.
        Stats.equipped[0] = -1;
        GameState.merit = 0;
        MusicPlayer.execute(MusicPlayer.createContext("/t10", null, false));
        view.scriptRunner.update();
        assertEquals(-1, Stats.equipped[0]);
        // Attack still equals calcAttack: taking nothing leaves it consistent.
        assertEquals(GameState.mainHero.calcAttack(), GameState.mainHero.attack);
        // Merit 5 shows the script went past command 23 instead of stopping on it.
        assertEquals(5, GameState.merit);
    }

    private GameView view;
    private GameCanvas canvas;
    private Image screen;
    private Graphics g;

    // a new game's hero on a map, with the game's own hero sheet: its actions 106 and 104 are the
    // bubble (Midp's stand-in has two)
    private void heroOnMap() throws Exception {
        Midp.init();
        // The game's hero sheet under a name of the test's own, so GameState.heroes can point at
        // it.
        Midp.copy("A_00.bin", "t20hero.bin");
        // GameState.heroes is static; each test that calls this puts GameConfig.defaultSprites
        // back in its finally block.
        GameState.heroes = new String[] {"t20hero"};
        view = Midp.view();
        canvas = new GameCanvas();
        canvas.setScreen(view);
        screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        g = screen.getGraphics();
        GameState.startGame();
        Midp.map("t20map");
        view.gameplayScene.initHeroes();
        SceneUtil.enterMap(view, "t20map", 200, 200);
        // 20 frames let the map finish loading.
        Midp.press(view, canvas, g, 0, 20);
    }

    // a script of game commands (each with the text given), then its end, started
    private void run(String name, String text, int[]... commands) throws Exception {
        DataOutputStream out = Midp.resource(name);
        out.writeShort(0);
        out.writeShort(0);
        // One block per command plus the END.
        out.writeShort(commands.length + 1);
        for (int i = 0; i < commands.length; i++) {
            block(out, MusicPlayer.COMMAND, commands[i], new String[] {text});
        }
        block(out, MusicPlayer.END, new int[0], new String[0]);
        out.close();
        MusicPlayer.execute(MusicPlayer.createContext("/" + name, null, false));
        // Three frames start the script and paint what it shows.
        Midp.press(view, canvas, g, 0, 3);
    }

    @Test
    public void aSpeechBubbleShowsItsTextAtItsSpeakerAndHoldsTheScriptUntilFireClosesIt() throws Exception {
        try {
            heroOnMap();
            GameState.merit = 0;
            // command 15: a bubble over actor 0 (the hero), speaker action 106, one line; then 5 merit
            run("t20", "走", new int[] {15, 0, 106}, new int[] {22, -1, 5});
            assertTrue(GameState.bubbleShown);
            // The bubble sits at the hero's screen x: world x minus the map's scroll.
            assertEquals(GameState.mainHero.x - view.gameplayScene.map.scrollX, GameState.bubbleX);
            // Merit still 0: the bubble holds the script before the merit command.
            assertEquals(0, GameState.merit);
            // the line is drawn in black on the bubble's white (smoothed: dark pixels)
            int[] rect = GameState.bubbleRect;
            // The bubble's rectangle inset by 2 pixels on each side, leaving its edge out.
            int[] pixels = new int[(rect[2] - 4) * (rect[3] - 4)];
            screen.getRGB(pixels, 0, rect[2] - 4, rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4);
            boolean text = false;
            for (int i = 0; i < pixels.length; i++) {
                // A blue channel under half counts as a dark, text pixel.
                text |= (pixels[i] & 0xff) < 0x80;
            }
            assertTrue(text);
            // -5 is fire; two frames close the bubble and let the script run on.
            Midp.press(view, canvas, g, -5, 2);
            assertFalse(GameState.bubbleShown);
            assertEquals(0, GameState.bubbleAnim.slots[1][7]);
            assertEquals(5, GameState.merit);
        } finally {
            GameState.heroes = GameConfig.defaultSprites;
        }
    }

    @Test
    public void aBubbleDuringAnEffectLeavesTheEffectToItsStopCommand() throws Exception {
        // spriteInfos is static; it is saved here and restored in the finally block.
        String[] units = GameState.spriteInfos;
        try {
            heroOnMap();
            // command 8: unit 0's own effect sheet (source 1), action 0; a bubble; after fire, command 9
            Midp.anim("t21fx", new int[] {100}, new int[] {100});
            GameState.spriteInfos = new String[] {"t21fx"};
            run("t21", "走", new int[] {8, 0, 0, 1}, new int[] {15, 0, 106}, new int[] {9});
            // Kept now so its sheet can be checked after command 9 stops it.
            Animation effect = GameState.activeAnim;
            assertTrue(GameState.bubbleShown);
            Midp.press(view, canvas, g, -5, 2);
            // the effect's sheet is let go, and the hero's is not
            assertEquals(0, GameState.effectActive);
            assertNull(effect.data.images);
            assertNotNull(GameState.mainHero.sprite.data.images);
        } finally {
            GameState.heroes = GameConfig.defaultSprites;
            GameState.spriteInfos = units;
        }
    }
}
