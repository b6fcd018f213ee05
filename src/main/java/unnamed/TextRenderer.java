package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font drawn from an image, and the reading of the text files. The font data is the
 * glyph height, then one width for each character from 32 (space) to 126; the glyphs stand side by
 * side in that order in the font image, one row high.
 */
public final class TextRenderer
{
    public static Graphics graphics;
    public Image font;
    public int height;
    public int[] glyphX = new int[95];
    public int[] glyphWidth = new int[95];

    public static final void prepare(Graphics g)
    {
        graphics = g;
    }

    public final void init(byte[] data, Image fontImage)
    {
        font = fontImage;
        height = data[0];
        int x = 0;
        for(int i = 0; i < 95; i++)
        {
            glyphX[i] = x;
            glyphWidth[i] = data[1 + i] & 0xff;
            x += glyphWidth[i];
        }
    }

    public final int lineHeight()
    {
        return height;
    }

    // characters outside 32 to 126 have no glyph and take no room
    private final int charWidth(int c)
    {
        if(c < 32 || c > 126)
            return 0;
        return glyphWidth[c - 32];
    }

    public final void drawString(String s, int x, int y, int anchor)
    {
        int width = 0;
        for(int i = 0; i < s.length(); i++)
            width += charWidth(s.charAt(i));
        if((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else
        if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        for(int i = 0; i < s.length(); i++)
        {
            int c = s.charAt(i);
            int w = charWidth(c);
            // drawRegion leaves the caller's clip as it was
            if(w > 0)
                graphics.drawRegion(font, glyphX[c - 32], 0, w, height, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
            x += w;
        }
    }

    /**
     * Word-wraps the text into lines no wider than width, breaking at spaces and at '\n'. A '\r'
     * is dropped, and a word wider than width stands alone on its line.
     */
    public final byte[][] split(byte[] text, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        int lineWidth = 0;
        int wordWidth = 0;
        // the end of the text closes the last line unless a '\n' already did
        int end = text.length > 0 && text[text.length - 1] == '\n' ? text.length : text.length + 1;
        for(int i = 0; i < end; i++)
        {
            int c = i < text.length ? text[i] & 0xff : '\n';
            if(c == '\r')
                continue;
            if(c != ' ' && c != '\n')
            {
                word.append((char)c);
                wordWidth += charWidth(c);
                continue;
            }
            if(word.length() > 0)
            {
                if(line.length() > 0 && lineWidth + charWidth(' ') + wordWidth > width)
                {
                    lines.addElement(line.toString().getBytes());
                    line.setLength(0);
                    lineWidth = 0;
                }
                if(line.length() > 0)
                {
                    line.append(' ');
                    lineWidth += charWidth(' ');
                }
                line.append(word.toString());
                lineWidth += wordWidth;
                word.setLength(0);
                wordWidth = 0;
            }
            if(c == '\n')
            {
                lines.addElement(line.toString().getBytes());
                line.setLength(0);
                lineWidth = 0;
            }
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws line i at y + offset + i x lineHeight, only the lines that fall in the window from y to
     * y + windowHeight; with clip set, drawing is clipped to that window.
     */
    public final void drawScrolled(byte[][] lines, int x, int y, int windowHeight, int offset, int anchor, boolean clip)
    {
        if(clip)
            graphics.setClip(graphics.getClipX(), y, graphics.getClipWidth(), windowHeight);
        for(int i = 0; i < lines.length; i++)
        {
            int lineY = y + offset + i * height;
            if(lineY + height > y && lineY < y + windowHeight)
                drawString(new String(lines[i]), x, lineY, anchor);
        }
    }

    public static final DataInputStream open(InputStream in)
    {
        return new DataInputStream(in);
    }

    // returns the rest of the stream after skip bytes
    public static final byte[] readBytes(DataInputStream in, int skip)
    {
        try
        {
            in.skipBytes(skip);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
        catch(IOException exception)
        {
            throw new RuntimeException(exception.toString());
        }
    }

    // the next line without its '\n' or '\r'; at the end of the stream, what is left
    public final String readLine(DataInputStream in)
    {
        StringBuffer line = new StringBuffer();
        try
        {
            int c;
            while((c = in.read()) >= 0 && c != '\n')
                if(c != '\r')
                    line.append((char)c);
        }
        catch(IOException exception)
        {
            throw new RuntimeException(exception.toString());
        }
        return line.toString();
    }

    public static final void close(DataInputStream in)
    {
        try
        {
            in.close();
        }
        catch(IOException exception) { }
    }
}
