/*
 * The main and pause menus: a panel at the bottom of the 96x64 screen over the menu backdrop, one
 * row a menu item with the selected one marked by the menu icon, and a soft-key bar below the
 * items. Up (10) and down (11) move the selection; fire (14) or the left soft key (15) choose
 * the item, and the right soft key (16) returns the menu's right key id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu
{
    private static TextFont font;
    private static String[] strings;
    private static Image backdrop;
    private static int top;
    private static int height;
    private static boolean framed;
    private static int title;
    private static int[] items;
    private static int selected;
    private static int leftLabel;
    private static int rightId;
    private static boolean sliding;
    private static boolean dirty;

    public static void init(TextFont font, String[] strings, Image backdrop)
    {
        Menu.font = font;
        Menu.strings = strings;
        Menu.backdrop = backdrop;
    }

    /**
     * Opens a menu of the given items, ids into the menu strings, with title a string index or
     * -1 for none. A sliding menu rises from the bottom edge.
     */
    public static void open(int height, boolean framed, int title, int[] items, int leftLabel,
            int rightId, boolean slide)
    {
        Menu.height = Math.min(height, 64);
        Menu.framed = framed;
        Menu.title = title;
        Menu.items = items;
        Menu.leftLabel = leftLabel;
        Menu.rightId = rightId;
        Menu.sliding = slide;
        Menu.top = slide ? 64 : 64 - height;
        Menu.selected = 0;
        Menu.dirty = true;
    }

    /**
     * Moves a sliding menu 3 pixels up; returns true while a frame is to be drawn.
     */
    public static boolean update()
    {
        if (sliding)
        {
            top -= 3;
            if (top <= 64 - height)
            {
                top = 64 - height;
                sliding = false;
            }
            dirty = true;
        }
        return dirty;
    }

    public static void paint(Graphics g)
    {
        dirty = false;
        g.setClip(0, top, 96, height);
        g.setColor(0xFF00003C);
        g.fillRect(0, top, 96, height);
        g.drawImage(backdrop, 0, top, Graphics.TOP | Graphics.LEFT);
        if (framed)
        {
            g.setColor(0xFFFFFFFF);
            g.drawRect(1, top + 1, 93, height - 3);
        }
        int row = font.lineHeight + 4;
        int y = top + (framed ? 4 : 2);
        if (title >= 0)
        {
            font.drawText(g, strings[title], 48, y, Graphics.HCENTER);
            y += row;
        }
        for (int i = 0; i < items.length; i++)
        {
            if (i == selected)
            {
                g.drawImage(GameCanvas.menuIcon, 6, y + row / 2 - 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            font.drawText(g, strings[items[i]], 14, y, 0);
            y += row;
        }
        int barY = 64 - (font.lineHeight + 1);
        font.drawText(g, strings[leftLabel], 1, barY, 0);
        font.drawText(g, strings[rightId], 95, barY, Graphics.RIGHT);
        g.setClip(0, 0, 96, 64);
    }

    /**
     * Returns the id of the chosen item, the right key id, or -1 when the key chose nothing.
     */
    public static int handleKey(int key)
    {
        switch (key)
        {
        case 10:
            selected = (selected + items.length - 1) % items.length;
            dirty = true;
            break;
        case 11:
            selected = (selected + 1) % items.length;
            dirty = true;
            break;
        case 14:
        case 15:
            return items[selected];
        case 16:
            return rightId;
        }
        return -1;
    }

    /**
     * Shows another item in place of the selected one, as the sound and effects toggles do.
     */
    public static void replaceSelected(int id)
    {
        items[selected] = id;
        dirty = true;
    }
}
