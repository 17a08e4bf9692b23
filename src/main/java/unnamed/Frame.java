/*
 * Frame holds one animation frame: parts placed at x and y offsets with one transform each, plus a
 * list of typed boxes. load reads the frame from a stream and resolves each part by index into the
 * level data's parts, so parts must be loaded before frames. paint draws a whole image if one is
 * set, and otherwise draws each part at its offset. paintMirrored reflects every offset about x
 * and swaps each transform for its mirrored one. In debug mode both methods also outline each box
 * in its type's color, and outline the getBounds rectangle in a fixed color.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
    public int index;
    /**
     * The three arrays run parallel to parts: entry i gives the offset and the transform for part
     * i.
     */
    private short[] offsetsX;
    private short[] offsetsY;
    private byte[] transforms;
    private Primitive[] parts;
    public Anchor[] boxes;
    public Image image;
    // Maps each sprite transform to its horizontally mirrored counterpart
    private static final byte[] MIRROR_MAP = {2,  3, 0, 1, 5, 4, 7, 6};

    protected final void load(int index, DataInputStream dis, LevelData levelData) {
        try {
            this.index = index;
            // Each part record is a part index (short), then x and y (shorts), then a transform
            // (byte).
            int count = dis.readShort();
            offsetsX = new short[count];
            offsetsY = new short[count];
            transforms = new byte[count];
            parts = new Primitive[count];
            for (int i = 0; i < count; i++)
            {
                int indx = dis.readShort();
                Primitive pd = levelData.parts[indx];
                offsetsX[i] = dis.readShort();
                offsetsY[i] = dis.readShort();
                transforms[i] = dis.readByte();
                parts[i] = pd;
            }

            // The box count is a single byte, and each box is five shorts: type, x, y, width,
            // height.
            count = dis.readByte();
            this.boxes = new Anchor[count];
            for (int i = 0; i < count; i++) {
                Anchor b = new Anchor();
                b.type = dis.readShort();
                b.x = dis.readShort();
                b.y = dis.readShort();
                b.width = dis.readShort();
                b.height = dis.readShort();

                this.boxes[i] = b;
            }
        } catch (Exception e) {
            // A read error is logged, and the frame keeps whatever arrays it had built up to that
            // point.
            ErrorLogger.logError(e);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (image != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
            g.drawImage(image, x, y, 20);
        } else {
            // Parts are drawn in list order, so later parts cover earlier ones where they overlap.
            for (int i = 0; i < parts.length; i++) {
                parts[i].paint(g, x + offsetsX[i], y + offsetsY[i], transforms[i]);
            }
        }

        if (GameConfig.debugOn) {
            for (int i = 0; i < boxes.length; i++) {
                Anchor box = boxes[i];
                // box.type indexes ColorCodes.COLORS directly, so it must be between 0 and 4.
                g.setColor(ColorCodes.COLORS[box.type]);
                g.drawRect(x + box.x, y + box.y, box.width, box.height);
            }

            Rect rect = getBounds();
            g.setColor(16777215);
            g.drawRect(x + rect.x, y + rect.y, rect.width, rect.height);
        }
    }

    // 反向绘制
    public final void paintMirrored(Graphics g, int x, int y) {
        for (int i = 0; i < parts.length; i++) {
            Primitive p = parts[i];
            // A part drawn from x+ox to x+ox+w starts at x-ox-w when mirrored. For example, ox 10
            // with width 16 starts at x-26. For transforms 4 to 7 the drawn width is p.height.
            switch (MIRROR_MAP[transforms[i]]) {
                case 0:
                case 1:
                case 2:
                case 3:
                    parts[i].paint(g, x - offsetsX[i] - p.width, y + offsetsY[i], MIRROR_MAP[transforms[i]]);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    parts[i].paint(g, x - offsetsX[i] - p.height, y + offsetsY[i], MIRROR_MAP[transforms[i]]);
                    break;
                default:
                    break;
            }
        }

        if (GameConfig.debugOn) {
            for (int i = 0; i < boxes.length; i++) {
                Anchor box = boxes[i];
                g.setColor(ColorCodes.COLORS[box.type]);
                // Each box is mirrored the same way as the parts, so its left edge moves to x -
                // box.x - box.width.
                g.drawRect(x - box.x - box.width, y + box.y, box.width, box.height);
            }

            Rect rect = getBounds();
            g.setColor(16777215);
            g.drawRect(x - rect.x - rect.width, y + rect.y, rect.width, rect.height);
        }
    }

    public final Rect getBounds() {
        // The mins and maxes accumulate over all parts. For example, a 10x10 part at (0,0) and an
        // 8x6 part at (5,-4), both with transform 0, give Rect(0, -4, 13, 14). Boxes and the image
        // field are not counted.
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i++)
        {
            Primitive p = parts[i];
            byte transform = transforms[i];

            x = Math.min(offsetsX[i], x);
            y = Math.min(offsetsY[i], y);
            // Transforms 4 and above swap width and height
            right = Math.max(offsetsX[i] + (transform < 4 ? p.width : p.height), right);
            bottom = Math.max(offsetsY[i] + (transform < 4 ? p.height : p.width), bottom);
        }

        return new Rect(x, y, right - x, bottom - y);
    }

    public final Anchor getBox(int s) {
        return boxes[0];
    }

    /**
     * Returns the frame's own array, so changes made by a caller affect this frame.
     */
    public final Anchor[] getBoxes() {
        return boxes;
    }
}
