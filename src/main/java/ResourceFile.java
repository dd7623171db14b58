/*
 * Reads the game's resource files. A data file is a list of entries, each a 4-byte length followed
 * by that many bytes; images are PNG data. A string file is UTF-8 text with one string a line, in
 * which the two characters \n stand for a line break.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceFile
{
    private DataInputStream in;

    public static ResourceFile open(String path)
    {
        ResourceFile f = new ResourceFile();
        f.in = new DataInputStream(ResourceFile.class.getResourceAsStream(path));
        return f;
    }

    public byte[] readBytes() throws IOException
    {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    public Image readImage() throws IOException
    {
        byte[] data = readBytes();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Skips the given number of entries from the current position.
     */
    public void seek(int entry) throws IOException
    {
        while (--entry >= 0)
        {
            readBytes();
        }
    }

    public void close()
    {
        try
        {
            in.close();
        }
        catch (IOException ex)
        {
        }
    }

    public static String[] readStrings(String path) throws IOException
    {
        InputStream in = ResourceFile.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            out.write(b);
        }
        in.close();
        String text = new String(out.toByteArray(), "UTF-8");
        int count = 1;
        for (int i = text.length(); --i >= 0;)
        {
            if (text.charAt(i) == '\n')
            {
                count++;
            }
        }
        String[] strings = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++)
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String s = text.substring(start, end);
            int k;
            while ((k = s.indexOf("\\n")) >= 0)
            {
                s = s.substring(0, k) + '\n' + s.substring(k + 2);
            }
            strings[i] = s;
            start = end + 1;
        }
        return strings;
    }
}
