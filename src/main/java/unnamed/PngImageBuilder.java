/*
 * PngImageBuilder builds an Image by writing PNG chunks into memory. In order these are the
 * signature, IHDR built from width, height and bit depth, PLTE from the palette file, an optional
 * prebuilt tRNS, IDAT holding the rest of the data file, and IEND. The bytes are then decoded with
 * Image.createImage. readSources must fill the fields before assemble writes them, and each static
 * loader uses a new builder for one image. If the first byte of the palette file cannot be read,
 * the data path is loaded directly as an image resource instead.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Rebuilds a paletted PNG from a palette file (.p) and an image data file (.i)
public final class PngImageBuilder {
    /**
     * The eight-byte signature that every PNG file must begin with.
     */
    private static byte[] PNG_SIGNATURE = new byte[] {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };
    /**
     * Gives length 13, then the type IHDR. The IHDR data is width (4), height (4), bit depth (1),
     * then the four IHDR_TAIL bytes.
     */
    private static byte[] IHDR_CHUNK = new byte[] {
            0, 0, 0, 13, 'I', 'H', 'D', 'R'
    };
    private byte[] width;
    private byte[] height;
    private byte bitDepth;
    private int colorType;
    private int paletteEntries;
    private static byte[] IHDR_TAIL = new byte[] {
            3, 0, 0, 0
    };
    private int ihdrCrc;
    private int paletteChunkLength;
    private byte[] paletteChunkType = new byte[] {
            'P', 'L', 'T', 'E'
    };
    private byte[] paletteData;
    private int paletteCrc;
    private boolean hasTransparency;
    /**
     * A complete tRNS chunk with its 4-byte length, type, one data byte and CRC. It is written
     * as-is when the data file's flag is true.
     */
    private byte[] transparencyChunk = new byte[] {
            0, 0, 0, 1, 't', 'R', 'N', 'S', 0, '@', (byte) 0xE6, (byte) 0xD8, 'f'
    };
    private int dataLength;
    private byte[] dataChunkType = new byte[] {
            'I', 'D', 'A', 'T'
    };
    private byte[] compressedData;
    private int dataCrc;
    /**
     * A complete IEND chunk: zero length, then its type and CRC.
     */
    private static byte[] IEND_CHUNK = new byte[] {
            0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 'B', (byte) 0x60, (byte) 0x82
    };

    /**
     * Appends ".p" and ".i" to the base name. On an IOException it prints in debug mode, logs the
     * error and returns null.
     */
    protected static Image loadPng(String filename) {
        try {
            return new PngImageBuilder().assemble(filename + ".p", filename + ".i");
        } catch (IOException e) {
            if (GameConfig.debugMode) {
                System.out.println("error loading " + filename);
            }

            ErrorLogger.logError(e);
            return null;
        }
    }

    /**
     * Follows the same steps and failure handling as loadPng.
     */
    protected static Image loadPngVariant(String filename, int variant) {
        try {
            return new PngImageBuilder().assemble(filename + ".p", filename + ".i");
        } catch (IOException e) {
            if (GameConfig.debugMode) {
                System.out.println("error loading " + filename);
            }
            
            ErrorLogger.logError(e);
            return null;
        }
    }

    private Image assemble(String palettePath, String dataPath) throws IOException {
        readSources(palettePath, 0, dataPath);
        Image image;
        if (colorType == -1) {
            image = Image.createImage(dataPath);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(out);
            s.write(PNG_SIGNATURE);
            s.write(IHDR_CHUNK);
            s.write(width);
            s.write(height);
            s.writeByte(bitDepth);
            s.write(IHDR_TAIL);

            // A PNG chunk CRC covers the type and data but not the length, so b holds 4 type bytes
            // plus 13 IHDR data bytes.
            byte[] b = new byte[17];
            System.arraycopy(IHDR_CHUNK, 4, b, 0, 4);
            System.arraycopy(width, 0, b, 4, 4);
            System.arraycopy(height, 0, b, 8, 4);
            b[12] = bitDepth;
            System.arraycopy(IHDR_TAIL, 0, b, 13, 4);

            ihdrCrc = Crc32.compute(b, 0, b.length);
            s.writeInt(ihdrCrc);

            // paletteChunkLength equals paletteData.length, since both are set in readSources at
            // three bytes per entry.
            s.writeInt(paletteChunkLength);
            s.write(paletteChunkType);
            s.write(paletteData);

            // The PLTE CRC input is the chunk type followed by the whole palette.
            b = new byte[paletteData.length + 4];
            System.arraycopy(paletteChunkType, 0, b, 0, 4);
            System.arraycopy(paletteData, 0, b, 4, paletteData.length);

            paletteCrc = Crc32.compute(b, 0, b.length);
            s.writeInt(paletteCrc);

            if (hasTransparency) {
                s.write(transparencyChunk);
            }

            // dataLength is the size of compressedData, so the IDAT length field matches the bytes
            // written after it.
            s.writeInt(dataLength);
            s.write(dataChunkType);
            s.write(compressedData);

            b = new byte[compressedData.length + 4];
            System.arraycopy(dataChunkType, 0, b, 0, 4);
            System.arraycopy(compressedData, 0, b, 4, compressedData.length);

            dataCrc = Crc32.compute(b, 0, b.length);
            s.writeInt(dataCrc);

            s.write(IEND_CHUNK);
            s.flush();
            b = out.toByteArray();
            // The decoder receives the complete in-memory PNG.
            image = Image.createImage(b, 0, b.length);
        }

        return image;
    }

    private void readSources(String palettePath, int i, String dataPath) throws IOException {
        DataInputStream in = ImageLoader.openStream(palettePath);
        try {
            // A failed first read sets colorType to -1, and assemble then loads dataPath directly.
            colorType = in.readByte();
        } catch (Exception e) {
            colorType = -1;
            if (in != null) {
                in.close();
            }
            return;
        }

        paletteEntries = in.readUnsignedByte();
        // An unsigned byte only reaches 255, so 0 stands for 256 entries. For example, 16 entries
        // give a 48-byte palette.
        paletteEntries = paletteEntries == 0 ? 256 : paletteEntries;

        bitDepth = in.readByte();

        paletteChunkLength = paletteEntries * 3;
        in.skip(0);

        paletteData = new byte[paletteChunkLength];
        in.readFully(paletteData);
        in.close();

        in = ImageLoader.openResource(dataPath);
        width = new byte[4];
        in.read(width);
        height = new byte[4];
        in.read(height);
        hasTransparency = in.readBoolean();
        // available() is taken as the remaining data length, which sizes both the array and the
        // IDAT length.
        dataLength = in.available();
        compressedData = new byte[dataLength];
        in.read(compressedData);
        in.close();
    }
}
