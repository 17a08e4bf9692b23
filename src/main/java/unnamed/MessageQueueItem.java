/*
 * A message box whose text can change colour partway through. setText expands the text, strips the
 * colour-code characters, records each code's colour and its index in the stripped text, and wraps
 * the stripped text into lines. paint draws a framed rounded box sized to the widest line, then
 * draws character by character, switching colour when the running character count reaches a
 * recorded index. setText must run before paint, because paint reads lines and colors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MessageQueueItem {
    public long createdAt;
    private String[] lines;
    public int durationMs;
    public boolean modal;
    private int[] colors;
    private int[] colorOffsets;

    public MessageQueueItem() {
        this.createdAt = 0L;
        this.durationMs = 1000;
        this.modal = true;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * -1 stands for no timeout and is stored as Integer.MAX_VALUE milliseconds.
     */
    public final void setDuration(int durationMs) {
        if (durationMs == -1) {
            this.durationMs = Integer.MAX_VALUE;
        } else {
            this.durationMs = durationMs;
        }
    }

    public void paint(Graphics g) {
        // The box takes the widest line.
        int text_width = 0;
        for (int line_idx = 0; line_idx < this.lines.length; line_idx++) {
            text_width = Math.max(text_width, GameConfig.smallFont.stringWidth(this.lines[line_idx]));
        }
        int render_start_x;
        if (this.lines.length == 1) {
            // Subtraction binds before >>, so a single line is centred at (screenWidth - width) /
            // 2. Longer text starts an eighth of the screen in.
            render_start_x = GameState.screenWidth - GameConfig.smallFont.stringWidth(this.lines[0]) >> 1;
        } else {
            render_start_x = GameState.screenWidth >> 3;
        }
        int cursor_x = render_start_x;
        // The block of lines is centred vertically the same way, at fontHeight per line.
        int cursor_y = GameState.screenHeight - this.lines.length * GameConfig.fontHeight >> 1;
        int render_global_idx = 0;
        int draw_x = render_start_x - 5;
        int draw_y = cursor_y - 5;
        // 5 pixels of padding on each side.
        int draw_width = text_width + 10;
        int draw_height = this.lines.length * GameConfig.smallFont.getHeight() + 10;
        g.setColor(8046847);
        g.fillRoundRect(draw_x, draw_y, draw_width, draw_height, 5, 5);
        g.setColor(1148086);
        // Inset by 2 pixels on every side, leaving a 2-pixel frame in the first colour.
        g.fillRoundRect(draw_x + 2, draw_y + 2, draw_width - 4, draw_height - 4, 5, 5);

        g.setColor(this.colors[0]);

        for (int line_idx = 0; line_idx < this.lines.length; line_idx++) {
            
            for (int char_idx = 0; char_idx < this.lines[line_idx].length(); char_idx++) {
                
                // render_global_idx counts characters across all lines, matching setText, which
                // records offsets in the text before wrapping.
                for (int color_idx = 0; color_idx < this.colorOffsets.length; color_idx++) {
                    if (render_global_idx == this.colorOffsets[color_idx]) {
                        g.setColor(this.colors[color_idx]);
                        break;
                    }
                }

                char ch = this.lines[line_idx].charAt(char_idx);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each character advances the cursor by
                // its own width in the current font.
                g.drawChar(ch, cursor_x, cursor_y, 20);
                cursor_x += g.getFont().charWidth(ch);
                render_global_idx++;
            }

            cursor_x = render_start_x;
            cursor_y += GameConfig.fontHeight;
        }
    }

    protected final void setText(String text, int width) {
        // charAt(0) is read further down, so the text after bracket expansion must not be empty.
        String expanded = SceneUtil.expandBrackets(null, text);
        int color_count = 0;
        for (int i = 0; i < expanded.length(); i++) {
            if (ColorCodes.indexOfCode(expanded.charAt(i)) != -1) {
                color_count++;
            }
        }
        this.colors = new int[color_count];
        this.colorOffsets = new int[color_count];
        int color_idx = 0;
        StringBuffer text_without_colors = new StringBuffer();
        for (int i = 0; i < expanded.length(); i++) {
            int color_code_idx;
            if ((color_code_idx = ColorCodes.indexOfCode(expanded.charAt(i))) != -1) {
                this.colors[color_idx] = ColorCodes.COLORS[color_code_idx];
                // Subtracting the codes seen so far gives the index in the stripped text. For
                // example, codes at positions 0 and 3 of a six-character string get offsets 0 and
                // 2.
                this.colorOffsets[color_idx] = i - color_idx;
                color_idx++;
            } else {
                text_without_colors.append(expanded.charAt(i));
            }
        }
        this.lines = ImageLoader.wrapText(GameConfig.smallFont, text_without_colors.toString(), width);
        boolean missingColorCode = true;
        for (int k = 0; k < ColorCodes.COLOR_CODES.length; k++) {
            if (expanded.charAt(0) == ColorCodes.COLOR_CODES[k]) {
                missingColorCode = false;
                break;
            }
        }
        
        
        // The colours and offsets recomputed below from the prefixed text replace those from the
        // first pass, while lines keeps the wrapping done above.
        if (missingColorCode) {
            expanded = new StringBuffer().append('D').append(expanded).toString();
        }
        
        if (GameConfig.debugMode) {
            System.out.println(expanded);
        }
        text_without_colors = new StringBuffer();
        for (int i = 0; i < expanded.length(); i++) {
            boolean isColorCode = false;
            for (int j = 0; j < ColorCodes.COLOR_CODES.length; j++) {
                if (expanded.charAt(i) == ColorCodes.COLOR_CODES[j]) {
                    isColorCode = true;
                    break;
                }
            }
            if (isColorCode) {
                continue;
            }
            text_without_colors.append(expanded.charAt(i));
        }
        color_count = 0;
        for (int i = 0; i < expanded.length(); i++) {
            if (ColorCodes.indexOfCode(expanded.charAt(i)) != -1) {
                color_count++;
            }
        }
        this.colors = new int[color_count];
        this.colorOffsets = new int[color_count];
        color_idx = 0;
        StringBuffer plain_text = new StringBuffer();
        for (int i = 0; i < expanded.length(); i++) {
            int color_code_idx;
            if ((color_code_idx = ColorCodes.indexOfCode(expanded.charAt(i))) != -1) {
                this.colors[color_idx] = ColorCodes.COLORS[color_code_idx];
                this.colorOffsets[color_idx] = i - color_idx;
                color_idx++;
            } else {
                plain_text.append(expanded.charAt(i));
            }
        }
    }
}
