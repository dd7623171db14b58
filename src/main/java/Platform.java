/*
 * Device services for the game: key state in the game's own codes (0 to 9 number keys, 10 to 13
 * up, down, left, right, 14 fire, 15 left soft key, 16 right soft key), sound, vibration and the
 * record store that keeps progress.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Platform
{
    public static Display display;
    public static int effectVolume = 1;
    public static boolean effectsEnabled = true;

    private static boolean[] held = new boolean[17];
    private static int[] queue = new int[16];
    private static int queueCount;
    private static boolean ready = true;
    private static String[] sounds;

    /**
     * Maps a raw MIDP key code to a game code, or -1 for a key the game does not use.
     */
    private static int toGameKey(int keyCode)
    {
        if (keyCode >= 48 && keyCode <= 57)
        {
            return keyCode - 48;
        }
        if (keyCode <= -1 && keyCode >= -7)
        {
            return 9 - keyCode;
        }
        return -1;
    }

    public static synchronized void pressKey(int keyCode)
    {
        int key = toGameKey(keyCode);
        if (key < 0)
        {
            return;
        }
        held[key] = true;
        if (queueCount < queue.length)
        {
            queue[queueCount++] = key;
        }
    }

    /**
     * Keys become ready again once every key held at the last reset is let go.
     */
    public static synchronized void releaseKey(int keyCode)
    {
        int key = toGameKey(keyCode);
        if (key < 0)
        {
            return;
        }
        held[key] = false;
        ready = !anyHeld();
    }

    private static boolean anyHeld()
    {
        for (int i = held.length; --i >= 0;)
        {
            if (held[i])
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyDown(int key)
    {
        return held[key];
    }

    /**
     * Returns the oldest queued key, or -66 when none is waiting.
     */
    public static synchronized int nextKey()
    {
        if (queueCount == 0)
        {
            return -66;
        }
        int key = queue[0];
        System.arraycopy(queue, 1, queue, 0, --queueCount);
        return key;
    }

    public static synchronized void clearKeys()
    {
        queueCount = 0;
    }

    /**
     * Drops queued keys; a key still held from the previous screen makes keys wait for its
     * release.
     */
    public static synchronized void resetKeys()
    {
        queueCount = 0;
        ready = !anyHeld();
    }

    public static boolean keysReady()
    {
        return ready;
    }

    public static void loadSounds(String[] names)
    {
        sounds = names;
    }

    /**
     * Plays the named sound resource loopCount times; a missing sound or player is skipped.
     */
    public static void playSound(int index, int loopCount)
    {
        if (effectVolume <= 0 || sounds == null || index >= sounds.length)
        {
            return;
        }
        java.io.InputStream in = Platform.class.getResourceAsStream("/" + sounds[index]);
        if (in == null)
        {
            return;
        }
        try
        {
            Player p = Manager.createPlayer(in, "audio/midi");
            p.setLoopCount(loopCount);
            p.start();
        }
        catch (Exception ex)
        {
        }
    }

    public static void setEffectVolume(int volume)
    {
        effectVolume = volume;
    }

    public static void setEffectsEnabled(boolean enabled)
    {
        effectsEnabled = enabled;
    }

    /**
     * Vibrates for duration milliseconds when effects are on; Display.vibrate returns at once.
     */
    public static void vibrate(int strength, int duration)
    {
        if (effectsEnabled && display != null)
        {
            display.vibrate(duration);
        }
    }

    /**
     * Record n is stored under record store id n + 1; returns null when there is none.
     */
    public static byte[] loadRecord(int n)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("PhantomMansion", true);
            byte[] data = null;
            if (store.getNumRecords() > n)
            {
                data = store.getRecord(n + 1);
            }
            store.closeRecordStore();
            return data;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static boolean saveRecord(int n, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("PhantomMansion", true);
            while (store.getNumRecords() <= n)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(n + 1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
