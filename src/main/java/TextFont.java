/*
 * Bitmap font. The font file is a resource file of four entries: lineHeight and lineSpacing, the
 * characters it holds (ISO-8859-1), the width of each glyph, and a PNG strip with the glyphs side
 * by side. Lower-case letters without a glyph of their own are drawn upper-case.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont
{
    /**
     * Per-letter y offsets for drawChars, used while offsetsEnabled is set.
     */
    public static int[] charOffsets;
    public static boolean offsetsEnabled;

    public int lineHeight;
    public int lineSpacing;
    private String chars;
    private byte[] widths;
    private int[] positions;
    private Image glyphs;

    public TextFont(String path) throws java.io.IOException
    {
        ResourceFile f = ResourceFile.open(path);
        byte[] sizes = f.readBytes();
        lineHeight = sizes[0];
        lineSpacing = sizes[1];
        chars = new String(f.readBytes(), "ISO-8859-1");
        widths = f.readBytes();
        glyphs = f.readImage();
        f.close();
        positions = new int[widths.length];
        for (int i = 1; i < widths.length; i++)
        {
            positions[i] = positions[i - 1] + widths[i - 1];
        }
    }

    private int glyphIndex(char c)
    {
        int i = chars.indexOf(c);
        if (i < 0)
        {
            i = chars.indexOf(Character.toUpperCase(c));
        }
        return i < 0 ? chars.indexOf(' ') : i;
    }

    private int charWidth(char c)
    {
        return widths[glyphIndex(c)] + 1;
    }

    public int stringWidth(String s)
    {
        int w = 0;
        for (int i = s.length(); --i >= 0;)
        {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * Word-wraps one paragraph into lines no wider than width pixels; a word wider than a line
     * stands alone on its line.
     */
    public String[] wrap(String text, int width)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
            {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + ' ' + word;
            if (line.length() > 0 && stringWidth(joined) > width)
            {
                lines.addElement(line);
                line = word;
            }
            else
            {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps text paragraph by paragraph at its line breaks; the markup lines that DialogBox reads
     * ('@', '#', '$' and '^' first) are kept as they are.
     */
    public String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            if (paragraph.length() > 0 && "@#$^".indexOf(paragraph.charAt(0)) >= 0)
            {
                lines.addElement(paragraph);
            }
            else
            {
                String[] wrapped = wrap(paragraph, width);
                for (int i = 0; i < wrapped.length; i++)
                {
                    lines.addElement(wrapped[i]);
                }
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawChars(g, s.toCharArray(), x, y, anchor);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawText(g, s, x, y, anchor);
    }

    /**
     * Draws a line with its left edge, centre (anchor 1) or right edge (anchor 8) at x; the clip
     * is left as it was.
     */
    public void drawChars(Graphics g, char[] line, int x, int y, int anchor)
    {
        int width = stringWidth(new String(line));
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < line.length; i++)
        {
            int glyph = glyphIndex(line[i]);
            int charY = y;
            if (offsetsEnabled && charOffsets != null)
            {
                charY += charOffsets[i];
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, charY, widths[glyph], lineHeight);
            g.drawImage(glyphs, x - positions[glyph], charY, Graphics.TOP | Graphics.LEFT);
            x += widths[glyph] + 1;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
