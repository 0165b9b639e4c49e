/*
 * Loads a bitmap font and turns strings into pixels with it. The constructor reads the glyphs into
 * a Vector indexed like CHARSET, each stored as a byte array holding the glyph width followed by
 * its pixel bytes row by row. measure, renderText and drawText share one width rule: a known glyph
 * takes its width plus a 1 px gap, any other character takes spaceWidth, and the gap after a final
 * known glyph is dropped. renderText builds a new image, while drawText paints into a caller's
 * pixel array.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TextRenderer {

    /**
     * A character's index here is its glyph index. Any character missing from it, such as a space
     * or a lowercase letter, becomes a blank spaceWidth gap.
     */
    public static String CHARSET =
            "0123456789" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" +
            "!?:.,+-@=()/<>&*'^%$#";

    public int       spaceWidth;
    public int       glyphHeight;
    public Vector    glyphs;

    public TextRenderer() {
        // Canvases wider than 175 px load font resource "/1" and use 8 px spaces; others load "/0"
        // and use 5 px spaces.
        boolean wide = CT.ct.main.canvasWidth > 175;
        InputStream     in  = getClass().getResourceAsStream("/" + (wide ? 1 : 0));
        DataInputStream din = new DataInputStream(in);

        spaceWidth = wide ? 8 : 5;
        glyphs     = new Vector();

        // font file: glyph count, glyph height, then per glyph its width and width * height pixel bytes
        try {
            int count = din.read();
            glyphHeight = din.read();
            for (int i = 0; i < count; i++) {
                int   w    = din.read();
                // Slot 0 holds the glyph width, so the pixel bytes start at index 1.
                byte[] data = new byte[w * glyphHeight + 1];
                data[0] = (byte) w;
                for (int j = 1; j < data.length; j++) {
                    data[j] = din.readByte();
                }
                glyphs.addElement(data);
            }
        } catch (Exception ex) {}
        try { din.close(); } catch (Exception ex) {}

        System.gc();
    }

    public final int measure(String s) {
        int width = 0;
        int len   = s.length();
        int idx   = -1;
        for (int i = 0; i < len; i++) {
            idx   = CHARSET.indexOf(s.charAt(i));
            width += idx > -1 ? (((byte[]) glyphs.elementAt(idx))[0] + 1) : spaceWidth;
        }
        // Two known 5 px glyphs measure 6 + 6 - 1 = 11. A trailing unknown character keeps its
        // full spaceWidth, and an empty string measures 0.
        if (idx > -1) width--;
        return width;
    }

    public final Image renderText(String s, int color) {
        // Blank strings produce a single transparent pixel instead of a zero-width image.
        if (s.trim().length() == 0) {
            int[] px = new int[1]; px[0] = 0;
            return Image.createRGBImage(px, 1, 1, true);
        }

        int   totalWidth = 0;
        int   len        = s.length();
        int[] indices    = new int[len];
        int   idx        = -1;

        for (int i = 0; i < len; i++) {
            idx        = CHARSET.indexOf(s.charAt(i));
            indices[i] = idx;
            totalWidth += idx > -1 ? (((byte[]) glyphs.elementAt(idx))[0] + 1) : spaceWidth;
        }
        if (idx > -1) totalWidth--;

        int[] pixels = new int[totalWidth * glyphHeight];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = 0;
        }

        int cursor = 0;
        for (int i = 0; i < len; i++) {
            if (indices[i] > -1) {
                byte[] glyph = (byte[]) glyphs.elementAt(indices[i]);
                int    gw    = glyph[0];
                int    src   = 1;
                for (int row = 0; row < glyphHeight; row++) {
                    for (int col = 0; col < gw; col++) {
                        // Each glyph byte is multiplied by color, so a zero byte stays transparent
                        // and a byte of 1 gives color itself.
                        pixels[cursor + col + row * totalWidth] = glyph[src] * color;
                        src++;
                    }
                }
                cursor += gw + 1;
            } else {
                cursor += spaceWidth;
            }
        }

        Image img = null;
        try {
            img = Image.createRGBImage(pixels, totalWidth, glyphHeight, true);
        } catch (Exception ex) {}
        return img;
    }

    public final void drawText(int[] pixels, int bufWidth, int bufHeight, int xPos, int yPos, String s, int color) {
        if (s.trim().length() == 0) return;

        int   len     = s.length();
        int[] indices = new int[len];
        for (int i = 0; i < len; i++) {
            indices[i] = CHARSET.indexOf(s.charAt(i));
        }

        int cursor = xPos;
        for (int i = 0; i < len; i++) {
            if (indices[i] > -1) {
                byte[] glyph = (byte[]) glyphs.elementAt(indices[i]);
                int    gw    = glyph[0];
                int    src   = 1;
                for (int row = 0; row < glyphHeight; row++) {
                    for (int col = 0; col < gw; col++) {
                        // Pixels outside the buffer are skipped, so the text may start at a
                        // negative position or run past the edges. Only non-zero glyph bytes are
                        // written, leaving the background visible between strokes.
                        if (-1 < row + yPos && row + yPos < bufHeight &&
                                -1 < cursor + col && cursor + col < bufWidth &&
                                glyph[src] != 0) {
                            pixels[cursor + col + (row + yPos) * bufWidth] = color;
                        }
                        src++;
                    }
                }
                cursor += gw + 1;
            } else {
                cursor += spaceWidth;
            }
        }

        System.gc();
    }
}
