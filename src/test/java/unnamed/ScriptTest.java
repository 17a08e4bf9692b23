package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import org.junit.Test;

public class ScriptTest {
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
        out.writeShort(1);
        out.writeUTF("pay");
        out.writeInt(0);
        out.writeShort(2);
        out.writeUTF("main");
        out.writeShort(0);
        out.writeUTF("give");
        out.writeShort(4);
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
        MusicPlayer.execute(MusicPlayer.createContext("/t7", null, false));
        for (int i = 0; i < 3; i++) {
            view.transitionScene.update();
        }
        assertEquals(107, GameState.merit);
        // a one-shot script that has ended does not start again
        assertTrue(GameState.storyFlags.containsKey("/t7"));
        MusicPlayer.execute(MusicPlayer.createContext("/t7", null, false));
        view.transitionScene.update();
        assertEquals(107, GameState.merit);
    }
}
