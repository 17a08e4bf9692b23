package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MessageTest {
    @Test
    public void aMessageBoxIsAsWideAsItsWidestLine() throws Exception {
        Midp.init();
        Font font = GameConfig.smallFont;
        // Three quarters of the screen: a 240-wide screen gives (240 >> 2) * 3 = 180.
        int width = (GameState.screenWidth >> 2) * 3;
        // narrow letters up to where one wide character no longer fits, then wide ones: the second
        // line comes out wider than the first
        String first = "";
        // The first line fills with narrow letters until one wide character no longer fits, so the
        // wide ones start line two.
        while (font.stringWidth(first + "国") <= width) {
            first += "i";
        }
        String text = first + "国国国国国国国国国国国国国国国国国国国国国国国国";
        String[] lines = ImageLoader.wrapText(font, text, width);
        int second = font.stringWidth(lines[1]);
        // The margin keeps the pixel probed at second + 1 outside a box sized only to the first
        // line.
        assertTrue(second > font.stringWidth(lines[0]) + 4);
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        // GameView paints in this font
        Graphics g = screen.getGraphics();
        g.setFont(font);
        new Background(text, true).paint(g);
        // just right of the second line's end, on its row: the box's fill
        int[] pixel = new int[1];
        // >> binds looser than -, so the lines are centred. For 320 high, 4 lines, font 16: (320 -
        // 64) >> 1 = 128, plus 24 gives 152, mid second row.
        int y = (GameState.screenHeight - lines.length * GameConfig.fontHeight >> 1) + GameConfig.fontHeight * 3 / 2;
        // The text starts an eighth of the screen in from the left.
        screen.getRGB(pixel, 0, 1, (GameState.screenWidth >> 3) + second + 1, y, 1, 1);
        // The mask drops alpha, so only the RGB is compared.
        assertEquals(1148086, pixel[0] & 0xffffff);
    }

    @Test
    public void aBracketedNameIsReplacedByItsVariableAndKeptAsItStandsWithoutOne() throws Exception {
        Midp.init();
        GameState.variableMap.put("gold", new Variable("gold", 7));
        ScriptContext ctx = new ScriptContext(null);
        assertEquals("得7两", SceneUtil.expandBrackets(ctx, "得[gold]两"));
        assertEquals("得[nobody]两", SceneUtil.expandBrackets(ctx, "得[nobody]两"));
        // a message box expands its text with no script
        new Background("得[nobody]两", true);
    }
}
