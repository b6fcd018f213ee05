/*
 * Checks PakReader and TextRenderer against the real English paks and the font stored in the sys
 * pak. PNG sizes identify the entries that are read, and white pixels on a black image show where
 * text was drawn.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadersTest
{
    static final String RES = "/SEK700/en/res.pak", SYS = "/SEK700/en/sys.pak";
    static TextRenderer text = new TextRenderer();

    @BeforeClass
    public static void font() throws Exception
    {
        // Creating and drawing the images runs on the emulator's lcdui, so it is started first.
        Phone.start();
        PakReader pak = new PakReader();
        // PakReader takes the key but does not use it; after load, entry 0 (the font image) and
        // entry 1 (its widths) are read in order.
        pak.load(SYS, (byte)123);
        byte[] image = pak.read();
        byte[] data = pak.read();
        pak.close();
        text.init(data, Image.createImage(image, 0, image.length));
    }

    // a PNG's width and height, from its IHDR chunk
    static String size(byte[] png)
    {
        // The PNG signature and the IHDR length and type fill 16 bytes, and the width and height
        // follow as big-endian ints.
        return readInt(png, 16) + "x" + readInt(png, 20);
    }

    static int readInt(byte[] b, int at)
    {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    @Test
    public void selectThenSequentialReadsGiveTheEntries()
    {
        PakReader pak = new PakReader();
        pak.load(RES, (byte)123);
        // Skips entries 0 to 8; entries 10 to 14 then follow with plain reads.
        pak.select(9);
        assertEquals("176x220", size(pak.read()));
        for(int i = 10; i <= 14; i++)
            assertEquals("100x170", size(pak.read()));
        pak.close();
        // Each three-argument read reopens the pak, so entries can be read in any order.
        assertEquals("80x80", size(pak.read(3, RES, (byte)123)));
        assertEquals("12x12", size(pak.read(4, RES, (byte)123)));
    }

    static String[] split(String s, int width)
    {
        byte[][] lines = text.split(s.getBytes(), width);
        String[] result = new String[lines.length];
        for(int i = 0; i < lines.length; i++)
            result[i] = new String(lines[i]);
        return result;
    }

    @Test
    public void splitWrapsAtTheWidthAndAtNewlines()
    {
        // glyphs are 6 px and the space 4: "ab cd" is 28 px
        assertArrayEquals(new String[] {"ab cd", "ef"}, split("ab cd ef", 30));
        // The '\r's are dropped, the blank line is kept, and the final '\n' adds no empty last
        // line.
        assertArrayEquals(new String[] {"ab", "", "cd"}, split("ab\r\n\r\ncd\n", 156));
        // "abcdefgh" is 48 px, wider than 30, so it stands alone on its line.
        assertArrayEquals(new String[] {"abcdefgh", "ij"}, split("abcdefgh ij", 30));
    }

    // the columns and rows in which the image has white pixels: {left, right, top, bottom}
    static int[] inked(Image image)
    {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // An image with no white pixels keeps this inverted box.
        int[] box = {w, -1, h, -1};
        for(int i = 0; i < rgb.length; i++)
            if((rgb[i] & 0xffffff) == 0xffffff)
            {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.max(box[1], i % w);
                box[2] = Math.min(box[2], i / w);
                box[3] = Math.max(box[3], i / w);
            }
        return box;
    }

    static Image blank()
    {
        Image image = Image.createImage(176, 80);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 80);
        TextRenderer.prepare(g);
        return image;
    }

    @Test
    public void drawStringPlacesTheTextByItsAnchor()
    {
        Image image = blank();
        text.drawString("ab", 88, 5, Graphics.HCENTER|Graphics.TOP);
        // "ab" is 12 px wide, so 88 - 6 = 82 to 93, and the ink fills the 10 px line from row 5 to
        // row 14.
        assertArrayEquals(new int[] {82, 93, 5, 14}, inked(image));
        image = blank();
        text.drawString("ab", 2, 0, Graphics.LEFT|Graphics.TOP);
        assertArrayEquals(new int[] {2, 13, 0, 9}, inked(image));
        image = blank();
        text.drawString("ab", 174, 0, Graphics.RIGHT|Graphics.TOP);
        // 174 - 12 = 162.
        assertArrayEquals(new int[] {162, 173, 0, 9}, inked(image));
    }

    @Test
    public void drawScrolledDrawsOnlyTheLinesInsideTheWindow()
    {
        byte[][] lines = {"a".getBytes(), "b".getBytes(), "c".getBytes(), "d".getBytes(), "e".getBytes()};
        // line 0 stands at 15, half above the window from 20 to 40; line 3 at 45 is below it
        Image image = blank();
        text.drawScrolled(lines, 88, 20, 20, -5, Graphics.HCENTER|Graphics.TOP, false);
        assertArrayEquals(new int[] {85, 90, 15, 44}, inked(image));
        image = blank();
        text.drawScrolled(lines, 88, 20, 20, -5, Graphics.HCENTER|Graphics.TOP, true);
        assertArrayEquals(new int[] {85, 90, 20, 39}, inked(image));
    }
}
