/*
 * Exercises three ImageLoader helpers. It runs loadImage on a PNG written to the test resources
 * and on missing names, with usePng both on and off. It runs split with single- and
 * multi-character delimiters, including empty fields. It checks wrapText's line breaks against a
 * font width.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageLoaderTest {
    @Test
    public void anImageResourceLoadsAndAMissingOneGivesNull() throws Exception {
        Midp.init();
        // A blank 3x2 ARGB image saved as /t4.png in the class-path directory, where loadImage
        // looks for resources.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", Midp.resource("t4.png"));
        Image image = ImageLoader.loadImage("/t4.png");
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // a name without ".png" is the PNG resource while usePng is set, else PngImageBuilder's parts
        assertEquals(3, ImageLoader.loadImage("/t4").getWidth());
        assertNull(ImageLoader.loadImage("/t4none.png"));
        // usePng is shared static state, so the finally block restores it and later tests still
        // load PNGs.
        GameConfig.usePng = false;
        try {
            assertNull(ImageLoader.loadImage("/t4none"));
        } finally {
            GameConfig.usePng = true;
        }
    }

    @Test
    public void splitKeepsEmptyFieldsAndTakesAMultiCharacterDelimiter() {
        // Fields between and after delimiters stay even when empty, so "a||b|" gives four fields;
        // empty input gives one empty field.
        assertArrayEquals(new String[] {"a", "", "b", ""}, ImageLoader.split("a||b|", "|"));
        assertArrayEquals(new String[] {"map Map_00", "usePng true"}, ImageLoader.split("map Map_00\r\nusePng true", "\r\n"));
        assertArrayEquals(new String[] {""}, ImageLoader.split("", " "));
    }

    @Test
    public void wrapTextBreaksALongWordSoEveryLineFitsTheWidth() throws Exception {
        Midp.init();
        Font font = GameConfig.smallFont;
        String text = "\u8fd9\u662f\u4e00\u53e5\u5f88\u957f\u7684\u8bdd\u6ca1\u6709\u7a7a\u683cabcdefghijklmnop";
        // Four widths of one wide character, so the text must wrap into more than three lines.
        int width = font.charWidth('\u554a') * 4;
        String[] lines = ImageLoader.wrapText(font, text, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line must be non-empty and fit the width; joining them below must give back the
            // input, so wrapping drops nothing.
            assertTrue(lines[i], lines[i].length() > 0 && font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        assertEquals(text, joined.toString());
        assertArrayEquals(new String[] {""}, ImageLoader.wrapText(font, "", width));
        // a character wider than the width still gets a line of its own
        assertArrayEquals(new String[] {"\u554a", "\u554a"}, ImageLoader.wrapText(font, "\u554a\u554a", 1));
    }
}
