/*
 * Modal message item that draws a centred box listing names with their counts, copied from two
 * vectors when built, and a confirm prompt at its bottom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListDialog extends MessageQueueItem {
    public ListDialog (final Vector names, final Vector counts, final int base, final boolean up) {
        setDuration(10000);

        modal = true;

        labels = new String[names.size()];

        names.copyInto(labels);

        values = new Integer[counts.size()];

        // paint reads values by the same row index as labels, so counts must hold at least as many
        // elements as names.
        counts.copyInto(values);
    }

    public final void paint(Graphics graphics) {
        int i;

        // An empty list still reserves one row, used for the placeholder line.
        if ((i = labels.length) == 0)
            ++i;

        // Rows plus three font heights: two entries with fontHeight 16 give 80, and with
        // screenHeight 320 the box top is (320 - 80) >> 1 = 120.
        final int height = (i + 3) * GameConfig.fontHeight;

        final int y = GameState.screenHeight - height >> 1;

        // The box starts at one eighth of the width and spans three quarters, so it is centred; at
        // width 240 it runs from 30 to 210.
        final int left = GameState.screenWidth >> 3;

        final int xWide = (GameState.screenWidth >> 2) * 3;

        // Baseline of the prompt, half a font height above the box bottom: 120 + 80 - 8 = 192 in
        // the example above.
        final int ty = y + height - (GameConfig.fontHeight >> 1);

        graphics.setColor(8046847);
        graphics.fillRoundRect(left, y, (GameState.screenWidth >> 2) * 3, height, 5, 5);

        graphics.setColor(1148086);
        // The inner fill is inset by 2 pixels on each side, leaving a 2-pixel border in the first
        // colour.
        graphics.fillRoundRect(left + 2, y + 2, (GameState.screenWidth >> 2) * 3 - 4, height - 4, 5, 5);

        graphics.setColor(-413912);

        int th = y + (GameConfig.fontHeight >> 1);

        if (labels.length == 0) {
            graphics.drawString("空空如也", GameState.screenWidth >> 1, th, Graphics.HCENTER | Graphics.TOP);
        } else {
            for (int row = 0; row < i; th += GameConfig.fontHeight, ++row) {
                graphics.drawString(labels[row], left + 10, th, Graphics.LEFT | Graphics.TOP);

                // Counts are right-aligned 10 pixels inside the box's right edge, at 200 for width
                // 240.
                graphics.drawString(new StringBuffer().append("x").append(values[row].intValue()).toString(), left + xWide - 10, th, Graphics.RIGHT | Graphics.TOP);
            }
        }

        graphics.setColor(-65536);

        DrawUtil.drawText(graphics, "按5确认", GameState.screenWidth >> 1, ty, Graphics.HCENTER | Graphics.BASELINE);
    }

    private String labels[];
    private Integer values[];
}
