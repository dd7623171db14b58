/*
 * Build step: writes the game's resource files into the class folder from the text sources in
 * src/data. Run as: java src/build/MakeResources.java <data folder> <output folder>.
 * Data files are lists of entries, each a 4-byte length and its bytes; images are PNG. The art is
 * a blank placeholder: flat colours of the sizes the drawing code expects.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources
{
    private static File in;
    private static File out;

    // Glyphs of 3x5 pixels, five rows of three bits each, in the order of FONT_CHARS.
    private static final String FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?:'-%/() ";
    private static final String[] GLYPHS = {
        "010101111101101", "110101110101110", "011100100100011", "110101101101110",
        "111100110100111", "111100110100100", "011100101101011", "101101111101101",
        "111010010010111", "001001001101010", "101101110101101", "100100100100111",
        "101111111101101", "110101101101101", "010101101101010", "110101110100100",
        "010101101110011", "110101110101101", "011100010001110", "111010010010010",
        "101101101101111", "101101101101010", "101101111111101", "101101010101101",
        "101101010010010", "111001010100111", "111101101101111", "010110010010111",
        "110001010100111", "110001010001110", "101101111001001", "111100110001110",
        "011100111101111", "111001010010010", "111101111101111", "111101111001110",
        "000000000000010", "000000000010100", "010010010000010", "110001010000010",
        "000010000010000", "010010000000000", "000000111000000", "101001010100101",
        "001001010100100", "001010010010001", "100010010010100", "000000000000000" };

    public static void main(String[] args) throws IOException
    {
        in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        for (String name : new String[] { "menu", "names", "tutorial", "s" })
        {
            Files.copy(new File(in, name + ".txt").toPath(), new File(out, name + ".dat").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        writeResources();
        writeFont();
        writeLevels();
    }

    private static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    private static BufferedImage image(int w, int h, int rgb)
    {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb, true));
        g.fillRect(0, 0, w, h);
        return image;
    }

    // A vertical strip of square cells, each filled with its colour.
    private static byte[] strip(int size, int[] colours) throws IOException
    {
        BufferedImage image = image(size, size * colours.length, 0);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++)
        {
            g.setColor(new Color(colours[i], true));
            g.fillRect(0, i * size, size, size);
        }
        return png(image);
    }

    private static int tileColour(int t)
    {
        if (t == 55) return 0xff802020;
        if (t == 54) return 0xff20a040;
        if (t == 50) return 0xffc0a060;
        if (t == 51) return 0xff302010;
        if (t >= 60) return 0xffd0c020;
        if (t >= 56) return 0xff6a4a30;
        if (t == 26) return 0xff404080;
        return t >= 37 ? 0xff101010 : 0xff282838;
    }

    private static int kindColour(int k)
    {
        int[] c = { 0xffe0d040, 0xff40d0e0, 0xffe040d0, 0xff40e060, 0xffff8000, 0xff8000ff,
            0xff6060ff, 0xffff6060, 0xff60ff60, 0xfff0f0f0, 0xff00a0a0, 0xff905020, 0xff808080,
            0xffa07040, 0xff705030, 0xff2060ff, 0xffc0c0ff, 0xffffffff };
        return c[k];
    }

    private static void writeResources() throws IOException
    {
        List<byte[]> e = new ArrayList<>();
        e.add(png(image(96, 64, 0xff000040)));
        int[] tiles = new int[64];
        int[] small = new int[64];
        for (int i = 0; i < 64; i++)
        {
            tiles[i] = small[i] = tileColour(i);
        }
        e.add(strip(16, tiles));
        BufferedImage cursor = image(16, 16, 0);
        Graphics2D g = cursor.createGraphics();
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 15, 15);
        e.add(png(cursor));
        e.add(png(image(94, 54, 0xffffffff)));
        e.add(strip(6, small));
        int[] sprites = new int[22];
        for (int i = 0; i < 22; i++)
        {
            sprites[i] = kindColour(Math.min(i, 17));
        }
        e.add(strip(6, sprites));
        int[] icons = new int[9];
        for (int i = 0; i < 9; i++)
        {
            icons[i] = kindColour(i);
        }
        e.add(strip(8, icons));
        e.add(png(image(40, 10, 0xff00003c)));
        e.add(png(image(8, 10, 0xff2060ff)));
        e.add(png(image(8, 10, 0xfff0f0f0)));
        e.add(png(image(96, 64, 0xff101030)));
        e.add(new byte[0]);
        // Opening script: the player turns down and appears.
        e.add(new byte[] { 0, 113, 2, 0, 0, 116, 0, 0 });
        // Tutorial script: show the exit (4, 0) of level 1, wait, then come back to the player.
        e.add(new byte[] { 6, 104, 4, 0, 0, 102, 10, 0, 6, 103, 0, 0 });
        e.add(png(image(192, 54, 0xff202050)));
        e.add(png(image(40, 20, 0xffc0c0ff)));
        e.add(png(image(20, 38, 0xffffff80)));
        // Actor strip: four 16x16 frames a kind, a coloured square inset by two pixels.
        BufferedImage actors = image(16, 16 * 72, 0);
        g = actors.createGraphics();
        for (int row = 0; row < 72; row++)
        {
            int kind = row / 4;
            int frame = row % 4;
            int colour = kindColour(kind);
            if (kind == 11)
            {
                colour = frame == 0 ? 0xff100800 : frame == 2 ? 0xff20a040 : 0xff905020;
            }
            g.setColor(new Color(colour, true));
            g.fillRect(2, row * 16 + 2, 12, 12);
            if (kind >= 15)
            {
                // A dark mark on the side the actor faces.
                g.setColor(Color.BLACK);
                int[][] eye = { { 7, 3 }, { 11, 7 }, { 7, 11 }, { 3, 7 } };
                g.fillRect(eye[frame][0], row * 16 + eye[frame][1], 2, 2);
            }
        }
        e.add(png(actors));
        e.add(png(image(4, 5, 0xffffffff)));
        e.add(new byte[0]);
        write("res.dat", e);
    }

    private static void writeFont() throws IOException
    {
        List<byte[]> e = new ArrayList<>();
        // Line height 5 and spacing 9: DialogBox fits a line in each lineSpacing + 1 pixels that a
        // message height counts only while lineSpacing is at least twice lineHeight less one.
        e.add(new byte[] { 5, 9 });
        e.add(FONT_CHARS.getBytes("ISO-8859-1"));
        byte[] widths = new byte[GLYPHS.length];
        BufferedImage strip = image(3 * GLYPHS.length, 5, 0);
        for (int i = 0; i < GLYPHS.length; i++)
        {
            widths[i] = 3;
            for (int p = 0; p < 15; p++)
            {
                if (GLYPHS[i].charAt(p) == '1')
                {
                    strip.setRGB(i * 3 + p % 3, p / 3, 0xffffffff);
                }
            }
        }
        e.add(widths);
        e.add(png(strip));
        write("alpha9_c.font", e);
    }

    /**
     * Reads levels.txt: after a line "= n" come the map rows of level n. Each character is a tile
     * and may also make an actor: scripted ones (skull, block, key, ghost) and spawned ones (the
     * player, whose value is the level's skull count, hub doors, plates).
     */
    private static void writeLevels() throws IOException
    {
        List<String> lines = Files.readAllLines(new File(in, "levels.txt").toPath());
        List<List<String>> maps = new ArrayList<>();
        for (String line : lines)
        {
            if (line.startsWith("= "))
            {
                maps.add(new ArrayList<>());
            }
            else if (!maps.isEmpty())
            {
                maps.get(maps.size() - 1).add(line);
            }
        }
        int[] targets = new int[maps.size()];
        for (int n = 1; n < maps.size(); n++)
        {
            for (String row : maps.get(n))
            {
                targets[n] += row.replaceAll("[^s]", "").length();
            }
        }
        List<byte[]> first = new ArrayList<>();
        List<byte[]> second = new ArrayList<>();
        for (int n = 0; n < maps.size(); n++)
        {
            List<String> map = maps.get(n);
            int w = map.get(0).length();
            int h = map.size();
            byte[] level = new byte[2 + w * h];
            level[0] = (byte) w;
            level[1] = (byte) h;
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            script.write(0);
            ByteArrayOutputStream spawn = new ByteArrayOutputStream();
            int doors = 0;
            int gateX = 0;
            int gateY = 0;
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    if (map.get(y).charAt(x) == 'X')
                    {
                        gateX = x;
                        gateY = y;
                    }
                }
            }
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    char c = map.get(y).charAt(x);
                    int tile = "#XLESD".indexOf(c) < 0 ? 0
                            : new int[] { 59, 59, 60, 55, 50, 51 }["#XLESD".indexOf(c)];
                    level[2 + x + y * w] = (byte) tile;
                    int kind = "skbg".indexOf(c) < 0 ? -1 : new int[] { 9, 0, 13, 21 }["skbg".indexOf(c)];
                    if (kind >= 0)
                    {
                        script.write(new byte[] { (byte) x, (byte) y, (byte) kind });
                    }
                    if (c == 'P')
                    {
                        spawn.write(new byte[] { 17, (byte) x, (byte) y, (byte) targets[n], 0, 0, 0 });
                    }
                    else if (c == 'D')
                    {
                        // A door opens once half the skulls of the levels before it are taken.
                        doors++;
                        int needed = 0;
                        for (int k = 1; k < doors; k++)
                        {
                            needed += targets[k];
                        }
                        spawn.write(new byte[] { 11, (byte) x, (byte) y, (byte) doors, 0,
                            (byte) (needed / 2), 0 });
                    }
                    else if (c == '_')
                    {
                        // A plate opens the gate X while something stands on it.
                        spawn.write(new byte[] { 12, (byte) x, (byte) y, 0, 1, (byte) gateX,
                            (byte) gateY });
                    }
                }
            }
            List<byte[]> file = n < 18 ? first : second;
            file.add(level);
            file.add(script.toByteArray());
            file.add(spawn.toByteArray());
        }
        write("lvs1.dat", first);
        write("lvs2.dat", second);
    }

    private static void write(String name, List<byte[]> entries) throws IOException
    {
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, name))))
        {
            for (byte[] entry : entries)
            {
                d.writeInt(entry.length);
                d.write(entry);
            }
        }
    }
}
