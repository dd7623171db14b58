/*
 * Runs a small tile-based puzzle game on a fixed 96x64 canvas, driven by one animation thread.
 * run() loops forever: it polls input, then acts on gameState, which selects the splash, the menu,
 * the chapter text, the screen wipe, the dialog box or the game loop. In the game loop,
 * updateWorld advances one of several mutually exclusive activities per frame: screen shake, tile
 * flicker, scrolling, a focused actor, a pause, a scripted action stack, or the normal actor and
 * player update. Level maps are byte arrays indexed x + mapWidth * y, and actors come from a fixed
 * pool whose first staticActorCount slots hold the level's fixed actors. Every frame is drawn into
 * a back buffer that paint copies to the screen, and progress is kept in Platform record 0.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so it is shared through the class; the instance itself only owns the
 * thread handle, the stop flag, frameDone and panOffset.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Frame period in milliseconds for the game loop; run() sleeps for what is left of this after
     * each frame, but only when more than 10 ms remain.
     */
    private static int framePeriod = 67;
    /**
     * Loaded by loadMenuData and indexed by fixed positions such as 12, 18, 21 to 27 for dialogs,
     * door messages and chapter texts.
     */
    private static String[] menuStrings;
    /**
     * Indexed by level number to title the chapter intro and completion screens.
     */
    private static String[] chapterNames;
    // Midlet and graphics.
    private static PhantomMansion midlet;
    private static Display        display;
    /**
     * A 96x64 image created in the static initialiser; every state draws into it and paint copies
     * it to the screen.
     */
    private static Image        backBuffer;
    public  static Graphics     backGraphics;

    /**
     * Absolute time in milliseconds at which pendingState is entered by checkTimedState; 0 means
     * no timed change is waiting.
     */
    private static long nextTimedState = 0;
    /**
     * Time at which the previous game-loop frame started, used to keep frames about framePeriod
     * apart.
     */
    private static long lastFrameTime = 0;

    /**
     * Frames the status bars wait before sliding; reset to 25 on each move or level start.
     */
    private static int slideDelay;
    /**
     * Pixels per frame that slideOffset changes: 7 while sliding in, -7 while sliding out, 0 when
     * idle.
     */
    private static int slideSpeed;
    /**
     * How far the status bars have slid onto the screen, from 0 (hidden) to 42 (fully shown);
     * stepping by 7 hits 42 exactly, so a new speed must divide 42.
     */
    private static int slideOffset;
    /**
     * Frames left until turnCount advances; reloaded with 15 each time.
     */
    private static int turnTimer;
    /**
     * Current state code; run(), handleInput() and paint() all switch on it.
     */
    private static int gameState;
    /**
     * State that was active before the last changeState, restored when a dialog returns -2.
     */
    private static int previousState;
    /**
     * State to enter once a wipe, a text animation or a timed delay completes.
     */
    private static int pendingState;
    /**
     * Set by changeState so run() presents a frame before doing the state's work; cleared by
     * waitForFrame.
     */
    private static boolean repaintPending;
    /**
     * Set whenever the player is moved and cleared by moveGhost, so the ghost takes one step per
     * player step.
     */
    public static boolean playerMoved;

    /**
     * While set, movePlayer turns every requested direction around.
     */
    public static boolean controlsReversed;
    public static boolean slowMode;

    /**
     * Level played before the current one; -1 marks a fresh game, which makes state 5 load the
     * opening action script.
     */
    private static int lastLevel;
    /**
     * 0 is the hub, 1 is the tutorial (tutorialLevel), and levels from 2 count turns and show
     * status bars.
     */
    private static int currentLevel;  // 0: hub.
    /**
     * First two bytes are the map width and height; the rest are the initial tiles, copied into
     * tiles by initLevel.
     */
    private static byte[] levelData;
    /**
     * Records of seven bytes (kind, x, y, value, action, arg1, arg2) for the player and the
     * level's fixed actors.
     */
    private static byte[] spawnData;
    /**
     * Byte 0 is skipped; then records of three bytes (x, y, kind) for actors created through
     * spawnActor or for the ghost.
     */
    private static byte[] scriptData;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Live map, indexed x + mapWidth * y; initLevel refills it from levelData so a restart
     * discards all changes.
     */
    private static byte[] tiles;
    /**
     * Copy of the map before the last scripted change; updateWorld swaps it with tiles each frame
     * to make the change flicker.
     */
    private static byte[] undoTiles;
    /**
     * Remaining flicker frames; saveUndoState sets it to 6, an even number of swaps, so tiles ends
     * on the modified map.
     */
    private static int undoTimer;
    /**
     * Frames divided by 15, capped at 999; shown as the level time and stored as the level's
     * record.
     */
    private static int turnCount;
    /**
     * Skulls needed to open the exit; on the hub it is fixed at 146 and compared with totalScore.
     */
    private static int targetCount;
    private static int collectedCount;
    private static String tutorialText;

    /**
     * Number of level slots in levelTimes and in the saved record.
     */
    private static int statCount = 36;
    private static int tutorialLevel = 1;
    private static int totalScore;
    /**
     * Best turnCount per level; 0 means the level has never been completed.
     */
    private static int[] levelTimes = new int[statCount];
    /**
     * Once true, saveProgress returns false without writing.
     */
    private static boolean saveFailed;
    private static boolean hasSaveData;
    /**
     * Set on entering state 6, so the main menu offers to continue after a level has been played
     * in this session.
     */
    private static boolean continuePending;

    /**
     * Capacity of the action stack; each pushAction or loaded record takes one slot.
     */
    private static final int MAX_ACTIONS = 30;
    /**
     * The four arrays form one stack of actions: opcode, a scroll step or tile value (arg1), and
     * two operands; entry actionTop runs next.
     */
    private static int[] actionArg1 = new int[MAX_ACTIONS];
    private static int[] actionOpcode = new int[MAX_ACTIONS];
    private static int[] actionArg2 = new int[MAX_ACTIONS];
    private static int[] actionArg3 = new int[MAX_ACTIONS];
    /**
     * Index of the next action to run, -1 when the stack is empty; handleInput ignores keys while
     * it is 0 or more.
     */
    private static int actionTop;
    /**
     * Frames to wait before the next action runs; opcodes such as 100, 109, 111 and 116 set it.
     */
    private static int actionDelay;

    /**
     * Top-left pixel of the 96x64 view within the map, clamped to 0..viewMax.
     */
    private static int viewX;
    private static int viewY;
    private static int viewMinX;
    private static int viewMinY;
    private static int viewMaxX;
    private static int viewMaxY;
    /**
     * Pixel target of a scroll; scrollTargetX of -1 means no scroll is under way and the view
     * follows the player.
     */
    private static int scrollTargetX;
    private static int scrollTargetY;
    /**
     * Pixels moved per frame on each axis while scrolling.
     */
    private static int scrollStep;
    /**
     * While false, the view is not re-centred on the player each frame; opcode 112 toggles it.
     */
    private static boolean followPlayer;

    /**
     * Frames of screen shake left; each frame shifts the presented image sideways.
     */
    private static int shakeTimer;
    /**
     * Horizontal pixel offset applied when the back buffer is presented, between -4 and 4 while
     * shaking.
     */
    private static int shakeOffset;
    /**
     * While set, updateWorld updates only this actor each frame and nothing else.
     */
    public  static Actor focusActor;
    /**
     * Toggled by opcode 105; stops the dynamic actors, the ghost, the turn bar and the turn count,
     * but not the player.
     */
    private static boolean frozen = false;
    /**
     * Frames during which updateWorld does nothing but count down.
     */
    public  static int pauseTimer;

    private static Actor selectedActor;
    /**
     * Pixel position of the selected actor's destination tile, where the cursor is drawn.
     */
    private static int cursorPixelX;
    private static int cursorPixelY;
    /**
     * Tile index of the selected actor's destination; the lower tile pass skips it so the cursor
     * shows through; -1 when nothing is selected.
     */
    private static int selectedIndex;

    /**
     * Read from the resource file; opcode 109 walks through hintData, and state 5 runs the other
     * two arrays as action scripts.
     */
    private static byte[] hintData;
    private static byte[] hintDataAlt;
    private static byte[] hintDataExtra;

    /**
     * Set by completeLevel when the level time beats a stored record, to add the record line to
     * the completion text.
     */
    private static boolean newRecord = true;

    /**
     * At most four text lines can be shown; state 9 uses all four.
     */
    private static int textLineLimit = 4;
    private static char[][] textLines = new char[textLineLimit][];
    /**
     * Baseline y of each text line.
     */
    private static int[] textLineLimits = new int[textLineLimit];
    /**
     * Per-character vertical offsets; state 88 raises each by 8 per frame until all reach 0, which
     * makes the letters drop into place.
     */
    private static int[][] textLineOffsets = new int[textLineLimit][];
    private static int textLineCount = 0;

    // Intro animation.
    private static final byte[] blinkDurations = { 1, 1, 1, 2, 3, 10 };
    /**
     * Step index per channel, starting at -1 so the first increment reaches step 0.
     */
    private static int[] blinkFrames = {-1,-1};
    private static int[] blinkCounters = {0,0};
    private static boolean[] blinkStates = {false,false};
    /**
     * Frames to hold the finished title pan; -1 until the pan ends.
     */
    private static int holdCountdown = -1;
    /**
     * Frames of the closing flash before the menu loads; -1 until the hold ends.
     */
    private static int blinkDelay = -1;
    /**
     * Pixels the title background has panned left, capped at 96.
     */
    public int panOffset = 0;

    // Full-screen map overlay.
    private static boolean needsOverlay = false;
    /**
     * Screen position, size in tiles, and top-left map tile of the overlay window, in 6-pixel mini
     * tiles.
     */
    private static int overlayX;
    private static int overlayY;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int overlayMapX;
    private static int overlayMapY;

    // Held statuses.
    private static int[] statusStack = new int[5];
    private static int statusCount = 0;

    // Font.
    private static TextFont font;
    private static final byte[] skipIndices = { 3, 11 };

    // Main images.
    private static Image titleBackground;
    private static Image titleLogo;
    private static Image flashImage;
    private static Image cursorImage;
    private static Image tileSheetTemp;
    private static Image[] tileImages;
    private static Image playerImage;
    public  static Image actorSheet;
    public  static Image menuIcon;
    private static Image tileSheet;
    private static Image spriteSheet;
    private static Image statusIcons;
    private static Image scoreBanner;
    private static Image turnBanner;
    private static Image turnIcon;
    private static Image scoreIcon;
    private static Image menuBackdrop;
    private static byte[] savedTiles;

    private static ResourceFile resourceFile;
    private volatile boolean frameDone;

    /**
     * nextRandom walks through these 20 values in order and wraps, so the sequence repeats every
     * 20 calls.
     */
    private static final int[] randomTable =
    {
        6, 1, 2, 7, 5, 4, 8, 5, 9, 7, 8, 3, 4, 1, 2, 1, 9, 4, 9, 3
    };
    /**
     * Starts at -1 so the first nextRandom call returns the first entry.
     */
    private static int randomIndex = -1;

    // Actors.
    private static final int MAX_ACTORS = 50;
    /**
     * Fixed pool; slots below staticActorCount hold the level's fixed actors, and slots from there
     * to actorCount hold actors made by spawnActor.
     */
    private static Actor[] actors;
    private static int actorCount = 0;

    /**
     * Slots below this index are filled from spawnData and are not listed in switches, obstacles,
     * hazards or pickups, so the category update loops never reach them.
     */
    public  static int staticActorCount;
    /**
     * Category lists hold the same Actor objects as actors, only those made by spawnActor;
     * destroyActor removes an actor from both.
     */
    public  static Actor[] switches;
    public  static int switchCount;
    public  static Actor[] obstacles;
    public  static int obstacleCount;
    public  static Actor[] hazards;
    public  static int hazardCount;
    public  static Actor[] pickups;
    public  static int pickupCount;
    public  static Actor player;
    /**
     * Kept apart from the pool with id -2; hasGhost says whether it is in the current level.
     */
    public  static Actor ghost;
    public  static boolean hasGhost;

    /*! The animation thread. */
    public Thread gameThread = null;

    /*! Flag to indicate that the thread should be stopped. */
    public boolean threadStopped;

    // Wipe rectangle.
    private static int wipeWidth;
    /**
     * Depth of the border bars during a wipe: wipeWidth runs between 0 and 48 and wipeHeight
     * between 0 and 32, which together cover the 96x64 screen.
     */
    private static int wipeHeight;
    /**
     * +1 closes the screen (wipe out), -1 opens it (wipe in).
     */
    private static int wipeDirection;

    // Tile offsets for the directions up, right, down and left.
    private static final byte[][] directionOffsets;

    /**
     * Creates all actors once so levels only reinitialise them; pool actors get ids 0 to 49, the
     * player -1 and the ghost -2.
     */
    static
    {
        actors = new Actor[MAX_ACTORS];
        switches = new Actor[9];
        obstacles = new Actor[MAX_ACTORS];
        hazards = new Actor[25];
        pickups = new Actor[10];
        for (int i = MAX_ACTORS;  --i >= 0;)
        {
            actors[i] = new Actor(i);
        }
        player = new Actor(-1);
        ghost = new Actor(-2);
        backBuffer = Image.createImage(96, 64);
        backGraphics = backBuffer.getGraphics();
        directionOffsets = new byte[][]
        {
            {  0, -1 },
            {  1,  0 },
            {  0,  1 },
            { -1,  0 }
        };
    }

    /**
     * Loads the saved progress; if none can be read it starts from zero and tries to write a
     * record, and a failed write sets saveFailed so later saves are skipped.
     */
    public GameCanvas(PhantomMansion midlet,Display display)
    {
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        hasSaveData = loadProgress();
        if (hasSaveData)
        {
            saveFailed = false;
        }
        else
        {
            resetProgress();
            saveFailed = !saveProgress();
        }
        clearText();
        shakeOffset = 0;
        shakeTimer = 0;
        // State 0 makes the first run() pass draw the splash and load the images.
        gameState = 0;
        repaintPending = false;
        continuePending = false;
    }

    public void exit()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Marks the cursor at the actor's destination tile, not its current tile; with 16-pixel tiles,
     * tile (3, 2) puts the cursor at pixel (48, 32).
     */
    public static void selectActor(Actor a)
    {
        selectedActor = a;
        int tx = a.destX;
        int ty = a.destY;
        cursorPixelX = (tx << 4);
        cursorPixelY = (ty << 4);
        selectedIndex = tx + ty * mapWidth;
    }

    /**
     * Clears the selection only when the given actor is the selected one, so removing another
     * actor keeps the cursor.
     */
    public static void deselectActor(Actor a)
    {
        if (selectedActor == a)
        {
            selectedActor = null;
            selectedIndex = -1;
        }
    }

    /**
     * Runs the action at the top of the stack. Returning true tells updateWorld to stop for this
     * frame; false lets actors update in the same frame. Most opcodes run once and are popped at
     * the end; 100 and 109 stay on top over several frames, and 110 or 120 stay on top when
     * applyActorAction reports that it removed a blocking actor, so they run again.
     */
    private static boolean runNextAction()
    {
        int arg1 = actionArg1[actionTop];
        int opcode = actionOpcode[actionTop];
        int arg2 = actionArg2[actionTop];
        int arg3 = actionArg3[actionTop];
        switch (opcode)
        {
            // Sets tile (arg2, arg3) to arg1, which lets a loaded script change the map.
            case 1:
                // Set tile.
                setTile(arg2, arg3, arg1);
                break;

            // arg3 counts removals; with arg3 3 the entry runs three times, 8 frames apart, and is
            // popped on the third run. The false return keeps actors moving meanwhile.
            case 100:
                // Remove status icons one at a time.
                removeStatus(arg2);
                if (--arg3 == 0)
                {
                    actionTop--;
                }
                else
                {
                    actionArg3[actionTop]--;
                }
                actionDelay = 8;
                return false;

            case 108:
                // Enable screen shake.
                shakeTimer = arg2;
                break;

            case 111:
                // Remove all dynamic actors.
                for (int i = actorCount; --i >= staticActorCount;)
                {
                    actors[i].remove();
                }
                if (hasGhost)
                {
                    ghost.remove();
                }
                actionDelay = 10;
                actionTop--;
                return true;

            case 112:
                // Toggle following the player.
                followPlayer = !followPlayer;
                break;

            case 113:
                // Turn player.
                player.face(arg2);
                break;

            case 114:
                // Place player.
                player.place(arg2, arg3, 2);
                break;

            case 115:
                // Restore tiles.
                tiles = savedTiles;
                break;

            case 116:
                // Activate player.
                player.activate();
                actionDelay = 25;
                break;

            // Time is the sum of the records for levels 1 and up, leaving out the hub in slot 0. A
            // turn passes every 15 frames of about 67 ms, near one second, so the sum is shown as
            // seconds: 3725 gives 1 hour, 2 minutes and 5 seconds.
            case 101:
                // Display the total time.
                int seconds = 0;
                for (int i = statCount; --i > 0;)
                {
                    seconds += levelTimes[i];
                }

                int hours = seconds / 3600;
                int rest = seconds - hours * 3600;
                int minutes = rest / 60;
                rest = rest - minutes * 60;

                String[] items = { "%hours%", "%minutes%", "%seconds%" };
                int[] values = { hours, minutes, rest };
                String text = formatText(tutorialText, items, values);
                // Dialog height for six lines of text, capped at the 64-pixel screen height.
                int size = (font.lineSpacing + 2) * 6 + 2;
                if (size > 64)
                {
                    size = 64;
                }
                DialogBox.open(text, size, true, true);
                changeState(66);
                break;

            case 102:
                // Enable pause.
                pauseTimer = arg2;
                break;

            case 103:
                // Focus on player.
                scrollTo(player.x, player.y, arg1, -8);
                break;

            case 104:
                // Focus on position.
                scrollTo(arg2, arg3, arg1, 0);
                break;

            case 105:
                // Stop/start actors.
                frozen = !frozen;
                break;

            case 109:
                // Change the next hinted tile.
                if (arg2 < hintData.length)
                {
                    tiles[hintData[arg2] + 61] = 26;
                    actionArg2[actionTop]++;
                    actionDelay = 2;
                    return true;
                }
                break;

            case 110:
                // Apply actor action.
                if (!applyActorAction(findActorById(arg2), false))
                {
                    return true;
                }
                break;

            case 120:
                // Apply actor action with focus.
                if (!applyActorAction(findActorById(arg2), true))
                {
                    return true;
                }
                break;
        }
        actionTop--;
        return true;
    }

    /**
     * Queues the work for using actor a. Because the stack runs the last pushed entry first, the
     * pushes are written in reverse. When the target is off-screen the sequence runs: scroll to
     * the target, wait 10 frames, apply with focus, wait 10, scroll back to the player. When the
     * source is off-screen too, the view first scrolls to the source and waits 10 frames. If both
     * are visible the action applies at once.
     */
    public static void interactWith(Actor a)
    {
        // Actors in state 14 act at once, with no scrolling.
        if (a.state == 14)
        {
            pushAction(0, 110, a.id, 0);
            return;
        }

        // Scroll to the affected positions when they are off-screen.
        // Opcode 102 with 10 waits for 10 frames.
        int x1 = a.x;
        int y1 = a.y;
        int x2;
        int y2;
        // Actions 3 and 67 move a switch, so the point of interest is that switch, not the (arg1,
        // arg2) tile.
        if (a.action != 3 && a.action != 67)
        {
            x2 = a.arg1;
            y2 = a.arg2;
        }
        else
        {
            // Move to corresponding switch.
            Actor b = findActorByKind(10, a.arg1);
            x2 = b.x;
            y2 = b.y;
        }
        boolean s1 = isVisible(x1, y1);
        boolean s2 = isVisible(x2, y2);
        if (!s1 || !s2)
        {
            pushAction(6, 103, 0, 0);
            pushAction(0, 102, 10, 0);
            pushAction(0, 120, a.id, 0);
            pushAction(0, 102, 10, 0);
            pushAction(6, 104, x2, y2);
        }
        else
        {
            pushAction(0, 110, a.id, 0);
        }
        if (!s1)
        {
            pushAction(0, 102, 10, 0);
            pushAction(6, 104, x1, y1);
        }
    }

    /**
     * Performs a's stored action and records in a.saved what undoActorAction needs to reverse it.
     * Returns false only when a dynamic actor stood on the target and was removed; the caller then
     * keeps the entry and runs it again next frame. With play set, the change is shown through
     * focusActor or a tile flicker.
     */
    private static boolean applyActorAction(Actor a, boolean play)
    {
        int value = a.value;
        int action = a.action;
        int arg1 = a.arg1;
        int arg2 = a.arg2;
        // Action codes from 64 up act like the code 64 lower, so 67 behaves as 3.
        if (action > 63)
        {
            action -= 64;
        }
        switch (action)
        {
         // Toggles an item at (arg1, arg2): it removes one that is there, or creates one of kind
         // value and links the two ids through saved in both directions.
         case 0:
            // Activate item.
            Actor item = findBlockingActor(arg1, arg2);
            if (item != null)
            {
                // Already exist: Destroy and return.
                item.remove();
                if (play)
                {
                    focusActor = item;
                }
                return false;
            }
            else
            {
                // Create.
                item = spawnActor(value, 0, arg1, arg2);
                // A full pool or category list returns null; saved of -1 then tells
                // undoActorAction there is nothing to remove.
                if (item == null)
                {
                    // No room: Return.
                    a.saved = -1;
                    break;
                }
                else
                {
                    item.release();
                    a.saved = item.id;
                    item.saved = a.id;
                }
            }
            if (play)
            {
                focusActor = item;
            }
            break;
        case 1:
            // Modify map.
            if (value >= 35)
            {
                // Check if blocked.
                item = findBlockingActor(arg1, arg2);
                if (item != null)
                {
                    // Actor in way: Destroy and return.
                    item.remove();
                    if (play)
                    {
                        focusActor = item;
                    }
                    return false;
                }
            }
            if (play)
            {
                // Save current tiles.
                saveUndoState();
            }
            a.saved = getTile(arg1, arg2);
            // Placing 55 while every skull is already collected places 54 instead, the tile
            // updateScoreBar uses when it opens the exit.
            if (value == 55)
            {
                if (targetCount == collectedCount)
                {
                    value = 54;
                }
            }
            setTile(arg1, arg2, value);
            break;
        case 2:
            // Flood-fill map.
            int oldTile = getTile(arg1, arg2);
            a.saved = oldTile;
            if (play)
            {
                // Save current tiles.
                saveUndoState();
            }
            floodFill(value, arg1, arg2, oldTile);
            break;
        case 3:
            // Move item.
            Actor switchActor = findActorByKind(10, arg1);
            a.saved = switchActor.arg1;
            switchActor.arg1 = a.arg2;
        }
        return true;
    }

    /**
     * Must be called before the map changes, so undoTiles holds the old map and the flicker
     * alternates old and new.
     */
    public static void saveUndoState()
    {
        // Create backup of current tiles.
        int length = tiles.length;
        // Frees the previous copy and collects garbage before allocating, so two full copies of
        // the map are never live at once.
        undoTiles = null;
        System.gc();
        undoTiles = new byte[length];
        System.arraycopy(tiles, 0, undoTiles, 0, length);
        // Keep undo data for a short while.
        undoTimer = 6;
    }

    /**
     * Reverses applyActorAction using a.saved. It does not strip the 64 offset, so a code such as
     * 67 does nothing here, and neither does an action of -1.
     */
    public static void undoActorAction(Actor a)
    {
        int action = a.action;
        int arg1 = a.arg1;
        int arg2 = a.arg2;
        switch (action)
        {
        case 0:
            // Destroy item.
            if (a.saved != -1)
            {
                findActorById(a.saved).remove();
            }
            break;
        case 1:
            // Change tile.
            int tile = a.saved;
            setTile(arg1, arg2, tile);
            if (tile == 54 || tile == 55)
            {
                updateScoreBar();
            }
            break;
        case 2:
            // Flood-fill map.
            tile = getTile(arg1, arg2);
            floodFill(a.saved, arg1, arg2, tile);
            break;
        case 3:
            // Move item.
            findActorByKind(10, arg1).arg1 = a.saved;
        }
    }

    /**
     * Pushes one action on top, so it runs before everything already queued.
     */
    public static void pushAction(int arg1, int opcode, int arg2, int arg3)
    {
        actionTop++;
        actionArg1[actionTop] = arg1;
        actionOpcode[actionTop] = opcode;
        actionArg2[actionTop] = arg2;
        actionArg3[actionTop] = arg3;
    }

    /**
     * Replaces the whole stack with records of four bytes (arg1, opcode, arg2, arg3). It reads
     * from the end of the data, so the first record lands on top and the records run in data
     * order. Bytes are sign-extended, so values above 127 come through as negative numbers.
     */
    public static void loadActions(byte[] data)
    {
        actionTop = -1;
        actionDelay = 0;
        for (int d = data.length; d > 0;)
        {
            actionTop++;
            actionArg3[actionTop] = data[--d];
            actionArg2[actionTop] = data[--d];
            actionOpcode[actionTop] = data[--d];
            actionArg1[actionTop] = data[--d];
        }
    }

    /**
     * Loads the map, script and spawn blocks of a level and builds it. Each level takes three
     * consecutive entries: levels below 18 come from the first file at index level * 3, the rest
     * from the second, so level 20 starts at index 6 of the second file.
     */
    private static void loadLevel(int level)
    {
        // Drops the previous level's arrays and collects garbage before reading, to keep peak
        // memory low.
        tutorialText = null;
        levelData = null;
        scriptData = null;
        spawnData = null;
        System.gc();
        try
        {
            // A missing tutorial line leaves tutorialText null.
            tutorialText = ResourceFile.readStrings("/tutorial.dat")[level];
        }
        catch (Exception ex)
        {
        }
        System.gc();
        ResourceFile f;
        int index;
        if (level < 18)
        {
            f = ResourceFile.open("/lvs1.dat");
            index = level * 3;
        }
        else
        {
            f = ResourceFile.open("/lvs2.dat");
            index = (level - 18) * 3;
        }
        try
        {
            f.seek(index);
            levelData = f.readBytes();
            scriptData = f.readBytes();
            spawnData = f.readBytes();
            f.close();
        }
        catch (Exception ex)
        {
        }
        mapWidth = levelData[0];
        mapHeight = levelData[1];
        // The map is the level data minus its two size bytes.
        tiles = new byte[levelData.length - 2];
        initLevel();
    }

    /**
     * Rebuilds the level from the loaded data; state 8 also calls it to restart. It empties every
     * actor list, restores the map, creates the player and the fixed actors, then the scripted
     * ones, resets the turn counter and flags, and centres the view. It ends by emptying the
     * action stack.
     */
    private static void initLevel()
    {
        undoTiles = null;
        undoTimer = 0;

        System.gc();
        actorCount = 0;
        pickupCount = 0;
        switchCount = 0;
        hazardCount = 0;
        obstacleCount = 0;
        staticActorCount = 0;
        // Clears the held statuses, so a restart loses them.
        statusCount = 0;

        // Create level map.
        hasGhost = false;
        System.arraycopy(levelData, 2, tiles, 0, tiles.length);

        // Create initial actors.
        Actor a;
        int i = 0;
        while (i < spawnData.length)
        {
            int dir = 0;
            int kind = spawnData[i++];
            byte x = spawnData[i++];
            byte y = spawnData[i++];
            // Kinds from 15 up also carry a rotation: kind 22 gives rotation (22 - 15) % 4 = 3 and
            // kind 15 + (7 >> 2) = 16.
            if (kind >= 15)
            {
                // Decode sprite rotation.
                dir = (kind - 15) % 4;
                kind = 15 + (((kind - 15) >> 2));
            }
            if(kind == 15)
            {
                a = player;
            }
            else
            {
                // Each non-player record takes the next pool slot and counts as static, so these
                // actors stay below staticActorCount.
                a = actors[actorCount++];
            }
            a.init(x, y, dir, kind);
            // Masking with 255 reads the bytes as 0..255 instead of sign-extended.
            a.value = spawnData[i++] & 255;
            a.action = spawnData[i++] & 255;
            a.arg1 = spawnData[i++] & 255;
            a.arg2 = spawnData[i++] & 255;
            if(kind == 15)
            {
                // Player.
                targetCount = a.value;
                a.reset();
            }
            else
            {
                staticActorCount++;
            }
        }

        if (currentLevel == 0)
        {
            // Hub collects all rewards.
            collectedCount = totalScore;
            targetCount = 146;
        }
        else
        {
            // Reset reward count.
            collectedCount = 0;
        }

        // Create scripted actors.
        i = 1;
        // Script records start at offset 1; unlike spawn records, kind 15 here is not decoded for
        // rotation.
        while (i < scriptData.length)
        {
            byte x = scriptData[i++];
            byte y = scriptData[i++];
            int kind = scriptData[i++];
            int dir = 0;
            if (kind > 15)
            {
                // Decode sprite rotation.
                dir = (kind - 15) % 4;
                kind = 15 + (((kind - 15) >> 2));
            }
            // Kind 16 becomes the ghost; every other kind goes through spawnActor and so lands in
            // a category list, above staticActorCount.
            if (kind == 16)
            {
                // Ghost.
                ghost.init(x, y, dir, kind);
                hasGhost = true;
            }
            else
            {
                // All others.
                spawnActor(kind, dir, x, y);
            }
        }

        // Init turn bar.
        slideDelay = 25;
        slideOffset = 0;
        slideSpeed = 7;
        turnTimer = 15;
        turnCount = 0;

        // Reset flags.
        selectedActor = null;
        selectedIndex = -1;
        slowMode = false;
        controlsReversed = false;
        playerMoved = false;
        // Drawn after targetCount and collectedCount are set, so the banners show this level's
        // values.
        updateTurnBar();
        updateScoreBar();
        redrawStatusBar();

        // On entering the hub from a level, the player is placed one tile below that level's door,
        // which is the static kind-11 actor whose value equals the level number.
        if (currentLevel == 0 && lastLevel > 0)
        {
            // Place player at the door of the previous level.
            a = findActorByKind(11, lastLevel);
            player.place(a.x, a.y + 1, 2);
        }

        followPlayer = true;
        scrollTargetX = -1;
        viewMinX = 0;
        viewMinY = 0;
        // Largest view offsets that keep the 96x64 view inside the map; a map 10 tiles wide gives
        // 160 - 96 = 64.
        viewMaxX = mapWidth  * 16 - 96;
        viewMaxY = mapHeight * 16 - 64;
        centerView(player.pixelX - 40, player.pixelY - 20);
        focusActor = null;

        actionTop = -1;
    }

    /**
     * Starts the chapter intro for a level: the screen wipes out first, and state 3 follows when
     * the wipe completes.
     */
    public static void setLevel(int level)
    {
        lastLevel = currentLevel;
        currentLevel = level;
        startWipeOut();
        pendingState = 3;
    }

    /**
     * Records the finish of the current level. The first completion adds the level's skull target
     * to totalScore. A time is stored when there is none yet or when it beats the old one: with
     * 120 stored and 95 taken, 95 is stored and newRecord is true; with nothing stored, newRecord
     * stays false.
     */
    public static void completeLevel()
    {
        newRecord = false;
        int time = levelTimes[currentLevel];
        if (time == 0)
        {
            totalScore += targetCount;
        }
        if (time == 0 || turnCount < time)
        {
            newRecord = time > 0 && turnCount < time;
            levelTimes[currentLevel] = turnCount;
        }
        saveProgress();

        Platform.playSound(6,1);
        startWipeOut();
        pendingState = 9;
    }

    private static void clearText()
    {
        textLineCount = 0;
        TextFont.offsetsEnabled = false;
    }

    /**
     * Adds a text line whose letters start 8 to 72 pixels above their place, taken from the
     * repeating table; a letter with table value 6 starts 48 pixels up and lands after 6 frames of
     * state 88.
     */
    private static void addTextLine(String sourceText, int y)
    {
        int stringLength = sourceText.length();
        int[] offsets = new int[stringLength];
        for (int i = stringLength; --i >= 0;)
        {
            offsets[i] = -(nextRandom() << 3);
        }
        textLines[textLineCount] = sourceText.toCharArray();
        textLineLimits[textLineCount] = y;
        textLineOffsets[textLineCount] = offsets;
        textLineCount++;
        TextFont.offsetsEnabled = true;
    }

    /**
     * Animation loop. Each pass checks for stop, handles a due timed state, reads input, shows any
     * frame a state change asked for, then does the work of the current state. States without a
     * case, such as 99, only idle until a timed change moves them on.
     */
    public void run()
    {
        // Animation loop.
        while (true)
        {
            if (threadStopped)
            {
                // Thread is to be stopped.
                return;
            }
            if (nextTimedState > 0)
            {
                // Check if pending delay has expired.
                checkTimedState();
            }
            handleInput();
            if (repaintPending)
            {
                // Update display.
                waitForFrame();
            }
            switch (gameState)
            {
            case 0:
                // First frame.
                drawSplash();
                waitForFrame();
                loadImages();
                clearBackBuffer();
                Platform.playSound(13, 1);
                gameState = 11;
                break;
            case 2:
                // Menu.
                repaintPending = Menu.update();
                break;
            case 4:
                // Level intro finished, load level.
                gameState = 99;
                scheduleState(2000, 5);
                loadLevel(currentLevel);
                saveProgress();
                break;
            case 6:
                // Main game loop.
                long waitTime = framePeriod - (System.currentTimeMillis() - lastFrameTime);
                if (waitTime > 10)
                {
                    sleepFor(waitTime);
                }
                lastFrameTime = System.currentTimeMillis();
                updateWorld();
                repaint();
                serviceRepaints();
                break;
            // Title sequence: the background pans left by one pixel per frame until panOffset is
            // 96, holds for 10 frames, flashes for 20 frames, then frees the title images and
            // opens the menu.
            case 11:  // Splash animation.
                // Update animation.
                sleepFor(50);
                // Each blink channel flips its state when its counter runs out and moves to the
                // next step, whose duration reloads the counter.
                for (int i = 2; --i >= 0;)
                {
                    if (blinkCounters[i] == 0)
                    {
                        blinkStates[i] = !blinkStates[i];
                        int frame = blinkFrames[i];
                        if (++frame >= 6)
                        {
                            frame = 0;
                        }
                        blinkFrames[i] = frame;
                        blinkCounters[i] = blinkDurations[frame];
                    }
                    else
                    {
                        blinkCounters[i]--;
                    }
                }
                if (holdCountdown > 0)
                {
                    holdCountdown--;
                    if (holdCountdown == 0)
                    {
                        blinkDelay = 20;
                    }
                }
                else if (blinkDelay > 0)
                {
                    blinkDelay--;
                    if (blinkDelay == 0)
                    {
                        titleBackground = null;
                        titleLogo = null;
                        cursorImage = null;
                        loadMenuData();
                        showMenu();
                        // Skips waitForFrame because showMenu has already changed state and asked
                        // for a repaint.
                        continue;
                    }
                }
                else
                {
                    panOffset++;
                    if (panOffset > 96)
                    {
                        panOffset = 96;
                        holdCountdown = 10;
                    }
                }
                waitForFrame();
                break;
            case 66:  // Open/close dialog box.
                repaintPending = DialogBox.update();
                break;
            // The wipe runs one step per presented frame and, once complete, enters the state that
            // was queued before it started.
            case 77:  // Wipe.
                boolean stateCompleted = stepWipe();
                waitForFrame();
                if (stateCompleted)
                {
                    changeState(pendingState);
                }
                break;
            // Text animation: every offset that is not 0 moves 8 pixels closer each frame, and the
            // state waits until all have reached 0.
            case 88:
                sleepFor(50);
                boolean complete = true;
                for (int i = textLineCount; --i >= 0;)
                {
                    int[] lineOffsets = textLineOffsets[i];
                    for (int k = lineOffsets.length; --k >= 0;)
                    {
                        if (lineOffsets[k] != 0)
                        {
                            complete = false;
                            lineOffsets[k] += 8;
                        }
                    }
                }
                waitForFrame();
                if (complete)
                {
                    clearText();
                    changeState(pendingState);
                }
            }
        }
    }

    /**
     * Sleeps, ignoring interruption.
     */
    public void sleepFor(long delay)
    {
        try
        {
            Thread.sleep(delay);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Game loop keys are handled every frame. Held direction keys move the player only while no
     * action is queued and the player state is below 3; queued keys then open the status bars, the
     * map overlay or the pause menu. In other states keys are read only when Platform says keys
     * are ready, and are passed to the menu or dialog box.
     */
    private void handleInput()
    {
        if (gameState == 6)  // Main game loop.
        {
            if (actionTop >= 0)
            {
                // Keys pressed during a scripted sequence are dropped, so they are not acted on
                // afterwards.
                Platform.clearKeys();
                return;
            }

            if (player.state < 3)
            {
                // Key codes 10 to 13 map to up, down, left and right; the checks run in that
                // order, so only one direction is taken per frame.
                if (Platform.isKeyDown(10))
                {
                    movePlayer(0);
                }
                else if (Platform.isKeyDown(11))
                {
                    movePlayer(2);
                }
                else if (Platform.isKeyDown(12))
                {
                    movePlayer(3);
                }
                else if (Platform.isKeyDown(13))
                {
                    movePlayer(1);
                }
            }

            int key;
            // Reads queued keys until nextKey returns -66.
            while ((key = Platform.nextKey()) != -66)
            {
                switch (key)
                {
                    case 3:  // Show the status bars.
                        slideDelay = 0;
                        slideOffset = 0;
                        slideSpeed = 7;
                        break;
                    case 5:  // Show map overlay.
                        // Opens a blank full-height dialog and sets the flag so that paint draws
                        // the map overlay over it.
                        DialogBox.open(" ", 64, true, false);
                        changeState(66);
                        needsOverlay = true;
                        break;
                    case 16:  // Pause game.
                        showPauseMenu();
                }
            }
            return;
        }

        // Intermittent screen.
        if (!Platform.keysReady())
        {
            return;
        }
        int key;
        while ((key = Platform.nextKey()) != -66)
        {
            boolean action = key == 14 ||
                    key == 15;
            switch (gameState)
            {
                case 2:  // Menu.
                    boolean modified = false;
                    switch (Menu.handleKey(key))
                    {
                        case 3:  // "Continue".
                            changeState(6);
                            break;
                        case 9:  // Restart level.
                            changeState(7);
                            break;
                        case 10:  // Return to hub.
                            setLevel(0);
                            break;
                        case 11:  // Confirm exit.
                            DialogBox.openWithChoices(menuStrings[12],
                                    64, false, true, new int[] { 0, 1 });
                            changeState(66);
                            break;
                        case 13:  // New game.
                            // If saving already failed, the game warns, then starts from zero at
                            // the hub; the state is set to 3 before opening the dialog so that
                            // closing it returns to the chapter intro.
                            if (saveFailed)
                            {
                                DialogBox.open(menuStrings[21], 64, false,
                                        true);
                                resetProgress();
                                lastLevel = -1;
                                currentLevel = 0;
                                gameState = 3;
                                changeState(66);
                            }
                            else if (hasSaveData || continuePending)
                            {
                                DialogBox.openWithChoices(menuStrings[18], 64,
                                        false, true, new int[] { 19, 20 });
                                changeState(66);
                            }
                            else
                            {
                                // Start first level.
                                lastLevel = -1;
                                currentLevel = 0;
                                changeState(3);
                            }
                            break;
                        case 5:  // Volume off.
                            Platform.setEffectVolume(0);
                            Menu.replaceSelected(6);
                            modified = true;
                            break;
                        case 6:  // Volume on.
                            Platform.setEffectVolume(1);
                            Menu.replaceSelected(5);
                            modified = true;
                            break;
                        case 7:  // Turn effects off.
                            Platform.setEffectsEnabled(false);
                            Menu.replaceSelected(8);
                            modified = true;
                            break;
                        case 8:  // Turn effects on.
                            Platform.setEffectsEnabled(true);
                            Menu.replaceSelected(7);
                            modified = true;
                            break;
                        case 14:  // Back to the main menu.
                            showMenu();
                            break;
                        case 17:  // Continue saved game.
                            // After a level was played this session, the game goes back to the hub
                            // intro when the last level was the tutorial, and otherwise back to
                            // the level already loaded (state 5). Without a session it starts at
                            // the hub.
                            if (continuePending)
                            {
                                if (currentLevel == tutorialLevel)
                                {
                                    currentLevel = 0;
                                    changeState(3);
                                }
                                else
                                {
                                    changeState(5);
                                }
                            }
                            else
                            {
                                currentLevel = 0;
                                changeState(3);
                            }
                            break;
                    }
                    waitForFrame();
                    // Sound settings are part of the saved record, so each change is saved at
                    // once.
                    if (modified)
                    {
                        saveProgress();
                    }
                    break;

                case 66:  // Dialog box.
                    switch (DialogBox.getResult(key))
                    {
                    // -2 means the dialog closed without a choice, and the state from before it is
                    // restored.
                    case -2:
                        // Return to previous state.
                        changeState(previousState);
                        break;
                    case 0:
                        exit();
                        break;
                    case 1:
                    case 20:
                        showMenu();
                        break;
                    case 19:
                        // Start a new game.
                        resetProgress();
                        lastLevel = -1;
                        currentLevel = 0;
                        changeState(3);
                    }
            }
        }
    }

    /**
     * Turns the player toward dir and tries a step. A lock tile (60 to 63) above the target is
     * opened when the matching status (value minus 60) is held, using it up. When the step is
     * refused while facing up, a sign shows the tutorial text and a door or exit reports the
     * skulls still missing; otherwise the player bumps.
     */
    public static void movePlayer(int dir)
    {
        if (controlsReversed)
        {
            // Reverse the direction.
            dir += 2;
            if (dir > 3)
            {
                dir -= 4;
            }
        }
        // Restart the status bar timer.
        slideDelay = 25;
        slideSpeed = 7;
        slideOffset = 0;
        player.face(dir);

        int x = player.x + directionOffsets[dir][0];
        int y = player.y + directionOffsets[dir][1];
        // Lock tiles sit one row above the tile the player steps onto.
        int v = getTile(x, y - 1);
        if (v >= 60 && v <= 63)
        {
            // Locked tile: needs the matching status.
            int status = v - 60;
            if (hasStatus(status))
            {
                // Use up the status and unlock.
                removeStatus(status);
                setTile(x, y - 1, 59);
                player.setState(5);
                return;
            }
        }
        else if (!tryMoveActor(player, dir))
        {
            // Blocked.
            v = 0;
            String message = null;
            int messageHeight = 0;
            if (dir == 0)
            {
                int tile = getTile(x, y);
                if (tile == 50)
                {
                    // Tutorial sign.
                    message = tutorialText;
                    messageHeight = 64;
                }
                else if (tile == 55)
                {
                    // Exit door.
                    v = targetCount - collectedCount;
                }
                else
                {
                    Actor door = findActorAt(x, y);
                    if (door != null && door.kind == 11)
                    {
                        // Door.
                        v = door.arg1 - collectedCount;
                    }
                }
            }
            // A count of 0 or less shows no message, so an open door just bumps the player.
            if (v > 0)
            {
                // Signal number of skulls required to unlock door.
                String[] items = { "%skulls%" };
                int[] values = { v };
                if (v == 1)
                {
                    message = formatText(menuStrings[22], items, values);
                }
                else
                {
                    message = formatText(menuStrings[23], items, values);
                }
                String[] lines = font.wrap(message, 94);
                // Height fits the wrapped lines plus margins; two lines with a line spacing of 8
                // give 4 + 9 * 2 + 2 = 24 pixels.
                messageHeight = 4 + (font.lineSpacing + 1) * lines.length + 2;
            }
            if (message != null)
            {
                // Have something to communicate.
                DialogBox.open(message, messageHeight, true, true);
                changeState(66);
            }
            else
            {
                player.bump();
            }
        }
    }

    /**
     * Moves the actor only after canEnter allows the step from its current tile in that direction.
     */
    public static boolean tryMoveActor(Actor a, int way)
    {
        if (canEnter(a.x, a.y, a.kind, way, a.onPlatform))
        {
            moveActor(a, way);
            return true;
        }
        return false;
    }

    /**
     * Carries out a step without checking it. Whether the actor will stand on a platform is worked
     * out from the target tile, the actor's base tile and the tile above the target. An obstacle
     * that blocks the target is moved first in the same direction, recursively, which chains
     * pushes through a row of blocks.
     */
    public static void moveActor(Actor a, int way)
    {
        int x1 = a.x;
        int y1 = a.y;
        int x2 = x1 + directionOffsets[way][0];
        int y2 = y1 + directionOffsets[way][1];
        int newTile = getTile(x2, y2);
        int oldTile = getTile(x2, y2 - 1);

        // Check if standing on solid platform.
        boolean standingOnPlatform = canStandOn(newTile, a.baseTile, oldTile, a.onPlatform);

        // Push an obstacle in the target tile along.
        boolean canPush = false;
        for (int i = obstacleCount; --i >= 0;)
        {
            if (obstacles[i].blocks(x2, y2, standingOnPlatform, way))
            {
                moveActor(obstacles[i], way);
                canPush = true;
                break;
            }
        }

        // Use new tile information to calculate move.
        a.move(way, newTile, standingOnPlatform, canPush);
        if (a == player)
        {
            playerMoved = true;
        }
    }

    /**
     * Moves the ghost one step after the player has moved, only while the ghost state is 0. With a
     * value of 0 or more it always flees; on the player's tile it follows when statuses are held
     * and flees otherwise; next to the player it stays put. Each direction passes only if it leads
     * toward the player (follow) or not toward the player (flee), and the ghost takes the first
     * allowed direction it can enter.
     */
    public static void moveGhost()
    {
        if (ghost.state == 0)
        {
            playerMoved = false;
            int x = ghost.x;
            int y = ghost.y;
            int dx = player.destX - x;
            int dy = player.destY - y;
            int xSign = dx;
            int ySign = dy;
            if (xSign < 0)
            {
                xSign = -xSign;
            }
            if (ySign < 0)
            {
                ySign = -ySign;
            }
            // Manhattan distance to the player's destination tile.
            int distance = xSign + ySign;
            int flee = 0;
            boolean follow = false;
            int[] directions = null;
            boolean[] constraints = null;
            if (ghost.value >= 0)
            {
                flee = 1;
            }
            else if (distance == 0)
            {
                // Same position as player.
                if (statusCount > 0)
                {
                    follow = true;
                }
                else
                {
                    flee = 1;
                }
            }
            else if (distance == 1)
            {
                // Adjacent to player.
                return;
            }
            else
            {
                follow = true;
            }
            if (flee != 0)
            {
                // For fleeing, up is allowed when the player is level or below (dy >= 0), right
                // when the player is level or left, and so on, so the ghost never steps toward the
                // player.
                constraints = new boolean[]
                {
                    dy >= 0, dx <= 0, dy <= 0, dx >= 0
                };
                // The list is tried from its end, so along the longer axis the two horizontal
                // directions come first when the gap is wider than tall.
                if (xSign > ySign)
                {
                    directions = new int[] { 2, 0, 3, 1 };
                }
                else
                {
                    directions = new int[] { 3, 1, 2, 0 };
                }
            }
            if (follow)
            {
                // For following, each direction is allowed only when the player lies strictly that
                // way; with dx 3 and dy -1 only right and up qualify.
                constraints = new boolean[]
                {
                    dy <  0, dx >  0, dy >  0, dx <  0
                };
                // Tried from the end, this list reaches the smaller gap's axis first; with dx 3,
                // dy -1 it tries down (refused), then up, so the ghost first closes the vertical
                // gap.
                if (xSign < ySign)
                {
                    directions = new int[] { 0, 2, 1, 3 };
                }
                else
                {
                    directions = new int[] { 1, 3, 0, 2 };
                }
            }
            // Try the directions from the last entry backwards.
            int dir;
            // When all four are refused or blocked, the ghost stays where it is.
            for (int k = 4;;)
            {
                if (--k < 0)
                {
                    return;
                }
                dir = directions[k];
                if (!constraints[dir])
                {
                    continue;
                }
                if (canEnter(x, y, 16, dir, ghost.onPlatform))
                {
                    break;
                }
            }
            moveActor(ghost, dir);
        }
    }

    /**
     * Decides whether an actor of sourceKind may step from (sourceX, sourceY) in direction way. It
     * checks the map edge, then walls on the tile being left, then rules for the target tile, and
     * finally any actor standing on the target. Some rules recurse with a new start tile: to pass
     * along a tile, to reach a linked switch, or to push an actor.
     */
    public static boolean canEnter(int sourceX, int sourceY, int sourceKind,
            int way, boolean standingOnPlatform)
    {
        Actor targetActor = null;
        int targetX = 0;
        int targetY = 0;
        int oldTile = 0;
        int x2;
        int y2;

        // Check if outside map.
        int x1 = sourceX;
        int y1 = sourceY;
        oldTile = getTile(x1, y1);
        x2 = x1 + directionOffsets[way][0];
        y2 = y1 + directionOffsets[way][1];
        // Only the target is tested against the map bounds; getTile reads rows above the map as 59
        // and rows below as 37.
        if (x2 < 0 || x2 >= mapWidth || y2 < 0 || y2 >= mapHeight)
        {
            return false;
        }

        // Read target tile.
        targetX = x2;
        targetY = y2;
        int targetTile = getTile(x2, y2);
        int targetAboveTile = getTile(x2, y2 - 1);
        // Unlike moveActor, the tile being left stands in for the base tile here.
        boolean targetStandingOnPlatform = canStandOn(targetTile, oldTile,
                targetAboveTile, standingOnPlatform);

        // Check if actor is the player.
        boolean isPlayer = sourceKind == 15;

        // Check constraints on source tile.
        if (oldTile >= 27 && oldTile < 37)
        {
            switch (oldTile)
            {
            case 27:
            case 28:
                if (way == 2)
                {
                    return false;
                }
                break;
            case 29:
                if (way == 1 || way == 2)
                {
                    return false;
                }
                break;
            case 30:
                if (way == 3 || way == 2)
                {
                    return false;
                }
                break;
            case 31:
            case 32:
                if (way == 2)
                {
                    return false;
                }
                break;
            case 33:
                if (way == 3)
                {
                    return false;
                }
                break;
            case 34:
                if (way == 1)
                {
                    return false;
                }
                break;
            case 35:
            case 36:
                if (way == 3 || way == 1)
                {
                    return false;
                }
                break;
            }
        }
        else if (oldTile == 57 || oldTile == 58)
        {
            if (standingOnPlatform)
            {
                if (way == 3 || way == 1)
                {
                    return false;
                }
            }
            else
            {
                if (way == 0 || way == 2)
                {
                    return false;
                }
            }
        }
        else if (oldTile == 56)
        {
            if (standingOnPlatform && (way == 0 || way == 2))
            {
                return false;
            }
        }

        // Check constraints for target tile.
        if (targetAboveTile >= 60 && targetAboveTile <= 63)
        {
            // Blocked by locked tile.
            return false;
        }
        // The same walls seen from outside: moving up crosses a bottom wall, moving left crosses a
        // right wall, so tile 29 refuses steps that move up or left.
        if (targetTile >= 27 && targetTile < 37)
        {
            switch (targetTile)
            {
            case 27:
            case 28:
                if (way == 0)
                {
                    return false;
                }
                break;
            case 29:
                if (way == 0 || way == 3)
                {
                    return false;
                }
                break;
            case 30:
                if (way == 0 || way == 1)
                {
                    return false;
                }
                break;
            case 31:
            case 32:
                if (way == 0)
                {
                    return false;
                }
                break;
            case 33:
                if (way == 1)
                {
                    return false;
                }
                break;
            case 34:
                if (way == 3)
                {
                    return false;
                }
                break;
            case 35:
            case 36:
                if (way == 1 || way == 3)
                {
                    return false;
                }
                break;
            }
        }
        else if (targetTile == 21)
        {
            if (way == 3 && !standingOnPlatform)
            {
                return false;
            }
        }
        else if (targetTile == 22)
        {
            if (way == 1 && !standingOnPlatform)
            {
                return false;
            }
        }
        else if (targetTile >= 59 && targetTile <= 63)
        {
            if (targetAboveTile == 59)
            {
                if (way == 1)
                {
                    if (oldTile == 13)
                    {
                        return canEnter(targetX, targetY, sourceKind,
                                way, false);
                    }
                    return false;
                }
                else if (way == 3)
                {
                    if (oldTile == 14)
                    {
                        return canEnter(targetX, targetY, sourceKind,
                                way, false);
                    }
                    return false;
                }
                return false;
            }
        }
        else if (targetTile >= 37 && targetTile <= 50)
        {
            if (oldTile >= 59 && oldTile <= 63)
            {
                return false;
            }
            if (way != 2 || !isPlayer)
            {
                return false;
            }
        }
        else if (targetTile >= 51 && targetTile <= 53)
        {
            // Check if there is an actor in the target tile.
            targetActor = findActorAt(targetX, targetY);
            if (targetActor != null)
            {
                int kind = targetActor.kind;
                if (kind == 10)
                {
                    if (way != 0)
                    {
                        // Only entrance is from top.
                        return false;
                    }
                    // The player may always step onto a switch from below it.
                    if (isPlayer)
                    {
                        return true;
                    }
                    // When arg2 is 0, another actor may enter only if it could step down from the
                    // switch that this one points to.
                    if (targetActor.arg2 == 0)
                    {
                        Actor controlledSwitch = findActorByKind(10, targetActor.arg1);
                        return canEnter(controlledSwitch.x, controlledSwitch.y,
                                sourceKind, 2, false);
                    }
                }
                else if (kind == 11)  // Door.
                {
                    if (collectedCount < targetActor.arg1)
                    {
                        // Not enough skulls.
                        return false;
                    }
                    if (targetActor.value > 0)
                    {
                        // Door open from above only.
                        if (way == 0)
                        {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        else if (targetTile == 54)
        {
            return way == 0;
        }
        else if (targetTile == 55)
        {
            // Exit.
            return false;
        }
        else if (targetTile == 26)
        {
            if (sourceKind == 16 || sourceKind == 17)
            {
                return false;
            }
            return true;
        }

        // Check if there is an actor in the target tile.
        Actor a = null;
        for (int i = actorCount; --i >= staticActorCount;)
        {
            if(actors[i].blocks(targetX, targetY, targetStandingOnPlatform, way))
            {
                a = actors[i];
                break;
            }
        }
        if (a == null && player.blocks(targetX, targetY, targetStandingOnPlatform,
                way))
        {
            a = player;
        }
        if (a == null && hasGhost && ghost.blocks(targetX, targetY,
                targetStandingOnPlatform, way))
        {
            a = ghost;
        }
        if (a != null)
        {
            // Kinds 13 and 14 being pushed can never push another actor in turn.
            if (sourceKind == 13 || sourceKind == 14)
            {
                return false;
            }
            int kind = a.kind;
            int state = a.state;
            boolean isAnchored;
            // States 3, 15 and 16 make an actor immovable for the push rules below.
            if (state == 3 || state == 15 || state == 16)
            {
                isAnchored = true;
            }
            else
            {
                isAnchored = false;
            }
            switch (kind)
            {
            // A kind-13 block can be pushed by any kind below 18 except the ghost, if the block
            // itself could make the same step.
            case 13:
                if (!isAnchored && sourceKind < 18 && sourceKind != 16)
                {
                    return canEnter(targetX, targetY, 13, way,
                            targetStandingOnPlatform);
                }
                return false;
            // A kind-14 block can be pushed only by the player.
            case 14:
                if (!isPlayer || isAnchored)
                {
                    return false;
                }
                return canEnter(targetX, targetY, 14, way,
                        targetStandingOnPlatform);
            case 15:  // Player
                if (sourceKind == 16)  // Ghost onto player.
                {
                    return false;
                }
            }
        }

        // Any other blocking actor, and the player for every kind but the ghost, lets the step
        // through.
        return true;
    }

    /**
     * Advances one game frame. Shake runs alongside everything else, but a tile flicker, a scroll,
     * a focused actor, a pause or a run action each end the frame, in that order of priority.
     * Otherwise the dynamic actors, the player and the ghost update, the view follows the player,
     * and on levels from 2 the status bars slide and the turn counter advances.
     */
    private static void updateWorld()
    {
        // Check if screen is shaking.
        if (shakeTimer > 0)
        {
            shakeTimer--;
            if (shakeTimer == 0)
            {
                // Reset screen shake.
                shakeOffset = 0;
            }
            else
            {
                // Calculate offset in pixels.
                shakeOffset = nextRandom() - 5;
                Platform.vibrate(10, 200);
            }
        }

        // Check if tile flicker is in progress.
        if (undoTimer > 0)
        {
            // Swap map data.
            undoTimer--;
            byte[] temp = tiles;
            tiles = undoTiles;
            undoTiles = temp;
            return;
        }

        if (scrollTargetX != -1)
        {
            // Keep scrolling.
            stepScroll();
            return;
        }

        if (focusActor != null)
        {
            // Interacting with items.
            focusActor.update();
            return;
        }

        if (pauseTimer > 0)
        {
            // Pausing actors.
            pauseTimer--;
            return;
        }

        // Check if scripted actions are in progress.
        if (actionDelay > 0)
        {
            actionDelay--;
        }
        // When runNextAction returns false, the actors still update in this frame.
        if (actionTop >= 0 && actionDelay == 0 && runNextAction())
        {
            return;
        }

        // Update active actors.
        if (!frozen)
        {
            // Update moving obstacles.
            for (int i = obstacleCount; --i >= 0;)
            {
                Actor a = obstacles[i];
                // Obstacles in state 0 are at rest and are not updated.
                if (a.state != 0)
                {
                    a.update();
                }
            }

            for (int i = pickupCount; --i >= 0;)
            {
                pickups[i].update();
            }

            for (int i = switchCount; --i >= 0;)
            {
                switches[i].update();
            }

            for (int i = hazardCount; --i >= 0;)
            {
                Actor a = hazards[i];
                int state = a.state;
                // Only hazards in states 15 and 16 need updating.
                if (state == 15 || state == 16)
                {
                    a.update();
                }
            }
        }

        // Update player.
        player.update();

        if (!frozen)
        {
            // Update ghost.
            if (hasGhost)
            {
                ghost.update();
            }
            // Move ghost if player moved.
            if (playerMoved && hasGhost)
            {
                moveGhost();
            }
        }

        if (followPlayer && scrollTargetX == -1)
        {
            // Center screen on player.
            centerView(player.pixelX - 40, player.pixelY - 20);
        }
        if (frozen)
        {
            return;
        }
        // The hub (0) and the tutorial (1) have no turn counter and keep the status bars still.
        if (currentLevel < 2)
        {
            return;
        }

        // Update turn bar.
        if (slideDelay > 0)
        {
            slideDelay--;
        }
        else if (slideSpeed != 0)
        {
            slideOffset += slideSpeed;
            // Sliding in takes 6 frames of 7 pixels, then the bars wait 25 frames and slide back
            // out.
            if (slideOffset == 42)
            {
                // Pause before sliding back.
                slideDelay = 25;
                slideSpeed = -7;
            }
            else if (slideOffset == 0)
            {
                // Finished sliding.
                slideSpeed = 0;
            }
        }
        if (player.state == 6)
        {
            // Restart the level.
            changeState(7);
        }
        else if (turnTimer > 0)
        {
            turnTimer--;
        }
        else
        {
            turnTimer = 15;
            // Stops at 999, the most that three digits can show.
            if (turnCount < 999)
            {
                turnCount++;
                updateTurnBar();
            }
        }
    }

    /**
     * Applies replaceTileIf to the 3x3 block around (x, y), centre included.
     */
    public static void replaceNeighbours(int x, int y, int matchTile,
            int replaceTile)
    {
        for (int xi = x - 1; xi <= x + 1; xi++)
        {
            for (int yi = y - 1; yi <= y + 1; yi++)
            {
                replaceTileIf(xi, yi, matchTile, replaceTile);
            }
        }
    }

    public static void replaceTileIf(int x, int y, int tileToMatch,
            int tileToReplace)
    {
        if (getTile(x, y) == tileToMatch)
        {
            setTile(x, y, tileToReplace);
        }
    }

    /**
     * No more than five statuses fit, the size of statusStack.
     */
    public static void pushStatus(int status)
    {
        // Add status.
        statusStack[statusCount++] = status;
        redrawStatusBar();
    }

    /**
     * Consumes an item the player has reached. Kinds 6 to 9 change a flag or the skull count; any
     * other kind is held as a status. A linked actor then gets action -1, and the item leaves the
     * actor lists.
     */
    public static void applyActorEffect(Actor a)
    {
        switch (a.kind)
        {
        case 6:
            slowMode = true;
            break;
        case 7:
            controlsReversed = true;
            break;
        case 8:
            slowMode = false;
            controlsReversed = false;
            break;
        case 9:  // Skull.
            collectedCount++;
            updateScoreBar();
            break;
        default:
            pushStatus(a.kind);
        }
        if (a.saved != -1)
        {
            // Disconnect the linked actor.
            findActorById(a.saved).action = -1;
        }
        destroyActor(a.id);
    }

    /**
     * Reads a tile; rows above the map read as 59 and rows below as 37, so steps across the top or
     * bottom edge see those tiles.
     */
    public static int getTile(int x, int y)
    {
        if (y < 0)
        {
            return 59;
        }
        if (y >= mapHeight)
        {
            return 37;
        }
        return tiles[x + mapWidth * y];
    }

    /**
     * Stores the value truncated to a byte.
     */
    public static void setTile(int x, int y, int tile)
    {
        int index;
        index = x + mapWidth * y;
        tiles[index] = (byte)tile;
    }

    /**
     * Decides whether an actor on tile will stand on a platform. Tile 56 counts when the adjacent
     * tile is 21 or 22, tile 57 when it is 18, and tile 58 keeps the current value. On any other
     * tile, the actor stands on a platform only when the tile above is 58.
     */
    public static boolean canStandOn(int tile, int adjacentTile,
            int aboveTile, boolean standingOnPlatform)
    {
        switch (tile)
        {
        case 56:
            if (adjacentTile == 21 || adjacentTile == 22)
            {
                return true;
            }
            else
            {
                return standingOnPlatform;
            }
        case 57:
            if (adjacentTile == 18)
            {
                return true;
            }
            else
            {
                return standingOnPlatform;
            }
        case 58:
            return standingOnPlatform;
        default:
            return aboveTile == 58;
        }
    }

    /**
     * Draws an actor on the map overlay when its destination tile lies inside the overlay window.
     * Its image is 6x6, picked from a vertical sprite strip at 6 pixels per kind: kind 4 starts 24
     * pixels down. Open doors use offset 120, or 126 on the hub for a completed chapter.
     */
    public static void drawActor(Actor a)
    {
        int tx = a.destX;
        int ty = a.destY;
        if (tx >= overlayMapX && tx < overlayMapX + overlayWidth &&
                ty >= overlayMapY && ty < overlayMapY + overlayHeight)
        {
            int x = overlayX + (tx - overlayMapX) * 6;
            int y = overlayY + (ty - overlayMapY) * 6;
            int index = a.kind * 6;
            if (a.kind == 11 && a.arg1 <= collectedCount)
            {
                // Open door.
                if (currentLevel == 0 && levelTimes[a.value] > 0)
                {
                    // Completed chapter in hub.
                    index = 126;
                }
                else
                {
                    index = 120;  // Open door.
                }
            }

            // Sprites other than kinds 10 to 12 are drawn 3 pixels higher.
            if (a.kind < 10 || a.kind > 12)
            {
                y -= 3;
            }

            // Draw sprite.
            backGraphics.setClip(0, overlayY, 96, 64);
            backGraphics.clipRect(x, y, 6, 6);
            backGraphics.drawImage(spriteSheet, x, y - index, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the map overlay at 6 pixels per tile. The window shows up to 13x9 tiles around the
     * player and is clamped to the map. It draws in the same layers as the game view: tiles below
     * 56, actors below, tiles from 56 up, then actors on top.
     */
    private static void drawMap()
    {
        // Calculate overlay position.
        needsOverlay = false;
        overlayX = 9;
        overlayY = 3;
        overlayWidth = 13;
        overlayHeight = 9;
        if (mapWidth < overlayWidth)
        {
            // A smaller map is centred: a map 8 tiles wide gives 9 + (5 * 6) / 2 = 24 and a width
            // of 8.
            overlayX += ((overlayWidth - mapWidth) * 6) >> 1;
            overlayWidth = mapWidth;
        }
        if (mapHeight < overlayHeight)
        {
            overlayY += ((overlayHeight - mapHeight) * 6) >> 1;
            overlayHeight = mapHeight;
        }
        // Puts the player near the window centre, 6 tiles from the left and 4 from the top, before
        // clamping.
        overlayMapX = player.x - 6;
        overlayMapY = player.y - 4;
        if (overlayMapX < 0)
        {
            overlayMapX = 0;
        }
        else if ((overlayMapX + overlayWidth) >= mapWidth)
        {
            overlayMapX = (mapWidth - overlayWidth);
        }
        if (overlayMapY < 0)
        {
            overlayMapY = 0;
        }
        else if ((overlayMapY + overlayHeight) >= mapHeight)
        {
            overlayMapY = (mapHeight - overlayHeight);
        }

        // Draw lower map overlay.
        int tx = overlayX;
        int tw = overlayWidth;
        int mx = overlayMapX;
        while (--tw >= 0)
        {
            int ty = overlayY;
            int th = overlayHeight;
            int my = overlayMapY;
            while (--th >= 0)
            {
                byte tile = tiles[mx + mapWidth * my];
                if (tile < 56)
                {
                    backGraphics.setClip(tx, ty, 6, 6);
                    backGraphics.drawImage(tileSheet, tx, ty - tile * 6,
                            Graphics.TOP | Graphics.LEFT);
                }
                ty += 6;
                my++;
            }
            tx += 6;
            mx++;
        }

        // Draw lower actors.
        for (int i = 0; i < actorCount; i++)
        {
            Actor a = actors[i];
            if (!a.onTop)
            {
                drawActor(a);
            }
        }
        if (!player.onTop)
        {
            drawActor(player);
        }
        if (hasGhost && !ghost.onTop)
        {
            drawActor(ghost);
        }

        // Draw upper map overlay.
        tx = overlayX;
        tw = overlayWidth;
        mx = overlayMapX;
        while (--tw >= 0)
        {
            int ty = overlayY;
            int th = overlayHeight;
            int my = overlayMapY;
            while (--th >= 0)
            {
                byte tile = tiles[mx + mapWidth * my];
                if (tile >= 56)
                {
                    backGraphics.setClip(tx, ty, 6, 6);
                    backGraphics.drawImage(tileSheet, tx, ty - tile * 6,
                            Graphics.TOP | Graphics.LEFT);
                }
                ty += 6;
                my++;
            }
            tx += 6;
            mx++;
        }

        // Draw upper actors.
        for (int i = 0; i < actorCount; i++)
        {
            Actor a = actors[i];
            if (a.onTop)
            {
                drawActor(a);
            }
        }
        if (player.onTop)
        {
            drawActor(player);
        }
        if (hasGhost && ghost.onTop)
        {
            drawActor(ghost);
        }
    }

    /**
     * Removes the newest matching status and closes the gap, keeping the others in order; when
     * none matches, only the banner is redrawn.
     */
    private static void removeStatus(int status)
    {
        for (int i = statusCount; --i >= 0;)
        {
            if (statusStack[i] == status)
            {
                // Status found: Remove it.
                statusCount--;
                while (i < statusCount)
                {
                    statusStack[i] = statusStack[++i];
                }
                break;
            }
        }
        redrawStatusBar();
    }

    /**
     * Returns -1 when no status is held.
     */
    public static int popStatus()
    {
        int status = -1;
        if (statusCount > 0)
        {
            // Take the last status from the stack.
            status = statusStack[--statusCount];
            redrawStatusBar();
        }
        return status;
    }

    // Check if the given status is held.
    public static boolean hasStatus(int status)
    {
        for (int i= statusCount; --i >= 0;)
        {
            if (statusStack[i] == status)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Enters nextState after delay milliseconds; run() checks this at the start of each pass.
     */
    private static void scheduleState(int delay, int nextState)
    {
        pendingState = nextState;
        nextTimedState = System.currentTimeMillis() + delay;
    }

    /**
     * Switches state. enterState runs after gameState is set, so it may switch on to another
     * state; a pendingState set after that nested change is kept, because states 77 and 88 set
     * none on entry. Resetting keys drops input from the previous screen, and the flag makes run()
     * present the new state at once.
     */
    private static void changeState(int newState)
    {
        System.gc();
        previousState = gameState;
        gameState = newState;
        enterState(newState);
        Platform.resetKeys();
        repaintPending = true;
    }

    private static void checkTimedState()
    {
        long now = System.currentTimeMillis();
        if (now > nextTimedState)
        {
            // Change state now.
            changeState(pendingState);
            nextTimedState = 0;
        }
    }

    /**
     * Sets up each state. Several only start a transition and name what follows it: 3 shows the
     * chapter title and moves to 4; 5 wipes in toward 6; 7 wipes out toward 8; 8 restarts the
     * level and wipes in; 9 shows the results and moves to 10; 10 waits 3 seconds and returns to
     * the hub intro.
     */
    private static void enterState(int newState)
    {
        switch (newState)
        {
        case 3:  // Chapter intro.
            String returnTimeText = "";
            // Only levels show a best time; the hub never does, and neither does a level not yet
            // completed.
            if (currentLevel > 0)
            {
                int returnTime = levelTimes[currentLevel];
                if (returnTime > 0)
                {
                    String[] items = { "%time%" };
                    int[] values = { returnTime };
                    returnTimeText = formatText(menuStrings[27], items, values);
                }
            }
            // Display chapter text.
            addTextLine(chapterNames[currentLevel], 20);
            addTextLine(returnTimeText, 30);
            changeState(88);
            pendingState = 4;
            break;
        case 5:  // Level loaded.
            startWipeIn();
            // A fresh game runs the opening script once; setting lastLevel to 0 stops it from
            // running again.
            if (lastLevel == -1)
            {
                loadActions(hintDataAlt);
                lastLevel = 0;
            }
            if (currentLevel == tutorialLevel)
            {
                // The tutorial script replaces any script loaded just before it, because
                // loadActions empties the stack.
                loadActions(hintDataExtra);
            }
            pendingState = 6;
            break;
        case 6:  // Start level.
            continuePending = true;
            break;
        case 7:  // Reset level.
            startWipeOut();
            pendingState = 8;
            break;
        case 8:  // Reset level.
            initLevel();
            startWipeIn();
            pendingState = 6;
            break;
        case 9:  // Chapter complete.
            // Chapter title.
            addTextLine(chapterNames[currentLevel], 20);
            // Completion message.
            addTextLine(menuStrings[24], 27);
            // Time spent on chapter.
            String[] items = { "%time%" };
            int[] values = { turnCount };
            addTextLine(formatText(menuStrings[25], items, values), 37);
            // New time record?
            if (newRecord)
            {
                addTextLine(menuStrings[26], 44);
            }
            changeState(88);
            pendingState = 10;
            break;
        case 10:  // Return to hub.
            lastLevel = currentLevel;
            currentLevel = 0;
            scheduleState(3000, 3);
        }
    }

    /**
     * Recursive four-way fill of the region of oldTile containing (x, y). Stopping on newTile
     * keeps the recursion finite when old and new are equal, and the call depth can grow to the
     * size of the region.
     */
    private static void floodFill(int newTile, int x, int y, int oldTile)
    {
        // Check if current tile is old color.
        int tile = getTile(x, y);
        if (tile == newTile || tile != oldTile)
        {
            return;
        }

        // Change to new color.
        setTile(x, y, newTile);

        // Check all four neighbours.
        floodFill(newTile, x - 1, y, oldTile);
        floodFill(newTile, x + 1, y, oldTile);
        floodFill(newTile, x, y - 1, oldTile);
        floodFill(newTile, x, y + 1, oldTile);
    }

    /**
     * Opens the resource file and reads its first image as the splash. The file is left open
     * because loadImages and loadMenuData read the following entries in order.
     */
    private static void drawSplash()
    {
        // Draw splash.
        Image splash = null;
        try
        {
            resourceFile = ResourceFile.open("/res.dat");
            splash = resourceFile.readImage();
        }
        catch (Exception ex)
        {
        }
        backGraphics.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
        splash = null;
        System.gc();
    }

    /**
     * Reads the next entries of the resource file in a fixed order, so adding or moving an entry
     * means changing every later read. The 64 tiles are cut from one strip 16 pixels wide: drawing
     * the strip shifted up 16 * i pixels into a 16x16 image leaves tile i.
     */
    private static void loadImages()
    {
        try
        {
            // Load tiles.
            tileImages = new Image[64];
            for (int i = 64; --i >= 0;)
            {
                for (int k = skipIndices.length; --k >= 0;)
                {
                    if (skipIndices[k] == i)
                    {
                    }
                }
                tileImages[i] = Image.createImage(16, 16);
            }

            tileSheetTemp = resourceFile.readImage();
            int i = 0;
            int y = 0;
            while (i < 64)
            {
                for (int k = skipIndices.length; --k >= 0;)
                {
                    if (skipIndices[k] == i)
                    {
                    }
                }
                tileImages[i].getGraphics().drawImage(tileSheetTemp,
                        0, y, Graphics.TOP | Graphics.LEFT);
                i++;
                y -= 16;
            }
            tileSheetTemp = null;
            System.gc();

            playerImage = resourceFile.readImage();
            flashImage = resourceFile.readImage();
            tileSheet = resourceFile.readImage();
            spriteSheet = resourceFile.readImage();
            statusIcons = resourceFile.readImage();

            Image scoreBannerImage = resourceFile.readImage();
            scoreBanner = Image.createImage(40, 10);
            scoreBanner.getGraphics().drawImage(scoreBannerImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
            turnBanner = Image.createImage(40, 10);
            turnBanner.getGraphics().fillRect(0, 0, 40, 10);
            turnIcon = resourceFile.readImage();
            scoreIcon = resourceFile.readImage();
            menuBackdrop = resourceFile.readImage();
            hintData = resourceFile.readBytes();
            hintDataAlt = resourceFile.readBytes();
            hintDataExtra = resourceFile.readBytes();
            titleBackground = resourceFile.readImage();
            titleLogo = resourceFile.readImage();
            cursorImage = resourceFile.readImage();
            // Sound names come from a separate string file.
            Platform.loadSounds(ResourceFile.readStrings("/s.dat"));
        }
        catch (Exception ex)
        {
        }
        System.gc();
    }

    /**
     * Reads the last entries of the resource file and closes it, then loads the text files and the
     * font and sets up the menu and dialog box, which need the font and images.
     */
    private static void loadMenuData()
    {
        // Call garbage collector to have space for all images.
        System.gc();
        try
        {
            actorSheet = resourceFile.readImage();
            menuIcon = resourceFile.readImage();
            savedTiles = resourceFile.readBytes();
            resourceFile.close();
            menuStrings = ResourceFile.readStrings("/menu.dat");
            chapterNames = ResourceFile.readStrings("/names.dat");
            font = new TextFont("/alpha9_c.font");
            Menu.init(font, menuStrings, menuBackdrop);
            DialogBox.init(font, menuStrings, tileImages, actorSheet);
        }
        catch (Exception ex)
        {
        }
        System.gc();
    }

    /**
     * Redraws the held statuses on the turn banner, the oldest at x 32 and each newer one 8 pixels
     * to the left; the icon for status 3 is taken 24 pixels down the icon strip.
     */
    private static void redrawStatusBar()
    {
        // Update turn banner.
        Graphics g = turnBanner.getGraphics();
        g.setColor(0xFF00003C);
        g.fillRect(0, 1, 40, 8);
        g.setClip(0, 1, 40, 8);
        int x = 32;
        for (int i = 0; i < statusCount; i++)
        {
            int offset = statusStack[i] << 3;
            g.drawImage(statusIcons, x, 1 - offset, Graphics.TOP | Graphics.LEFT);
            x -= 8;
        }
    }

    /**
     * Key events only feed the Platform key state; handleInput reads them on the game thread.
     */
    public void keyPressed(int keyCode)
    {
        Platform.pressKey(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        Platform.releaseKey(keyCode);
    }

    /**
     * Asks for a repaint and spins until paint has run, so the back buffer is not changed while it
     * is shown.
     */
    private void waitForFrame()
    {
        // Present image.
        frameDone = false;
        repaint();
        serviceRepaints();
        while (!frameDone) {}
        repaintPending = false;
    }

    /**
     * Returns the next table value, 1 to 9, wrapping after 20 calls.
     */
    private static int nextRandom()
    {
        randomIndex++;
        if(randomIndex >= 20)
        {
            randomIndex = 0;
        }
        return randomTable[randomIndex];
    }

    /**
     * Draws the current state into the back buffer, then copies it to the screen, shifted by
     * shakeOffset. The game view is drawn in layers: the cursor, tiles below 56, actors not on top,
     * tiles from 56 up, dynamic actors on top, the status bars, and during a wipe the border bars.
     */
    public void paint(Graphics g)
    {
        switch (gameState)
        {
        case 2:  // Menu.
            Menu.paint(backGraphics);
            break;

        case 6:  // Main game loop.
        case 77:  // Screen wipe.
            if (selectedActor != null)
            {
                backGraphics.translate(-viewX, -viewY);
                backGraphics.setClip(cursorPixelX, cursorPixelY, 16, 16);
                backGraphics.drawImage(tileImages[52], cursorPixelX,
                        cursorPixelY, Graphics.TOP | Graphics.LEFT);
                selectedActor.draw(backGraphics);
                backGraphics.setClip(cursorPixelX, cursorPixelY, 16, 16);
                backGraphics.drawImage(playerImage, cursorPixelX, cursorPixelY,
                        Graphics.TOP | Graphics.LEFT);
                backGraphics.translate(viewX, viewY);
            }

            // Centre of the view in map pixels, used to skip drawing actors that are far away.
            int centerX = viewX + 48;
            int centerY = viewY + 32;
            int tileX = viewX >> 4;
            int tileY = viewY >> 4;
            // A view at x 20 starts in tile 1 with the first column 4 pixels off-screen; a seventh
            // column then fills the right edge, so 7 columns run from -4 to 92.
            int fracX = -(viewX & 15);
            int fracY = -(viewY & 15);
            int index = tileX + mapWidth * tileY;
            int count = 6;
            int rowCount = 4;
            if (fracX < 0)
            {
                count++;
            }
            if (fracY < 0)
            {
                rowCount++;
            }
            int total = count * rowCount;
            // Added after each row to jump from the last column drawn to the first column of the
            // next map row.
            int widthDiff = mapWidth - count;

            backGraphics.setClip(0, 0, 96, 64);
            int screenX = fracX;
            int screenY = fracY;
            int tileIndex = index;
            for (int i = 0; i < total; i++)
            {
                if (tileIndex != selectedIndex)
                {
                    byte tile = tiles[tileIndex];
                    if (tile < 56)
                    {
                        backGraphics.drawImage(tileImages[tile], screenX, screenY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                screenX += 16;
                tileIndex++;
                if (screenX >= 96)
                {
                    tileIndex += widthDiff;
                    screenX = fracX;
                    screenY += 16;
                }
            }
            backGraphics.translate(-viewX, -viewY);

            for (int i = 0; i < actorCount; i++)
            {
                Actor a = actors[i];
                if (a != selectedActor && !a.onTop)
                {
                    int dx = a.pixelX - centerX;
                    int dy = a.pixelY - centerY;
                    if (dx < 0)
                    {
                        dx = -dx;
                    }
                    if (dy < 0)
                    {
                        dy = -dy;
                    }
                    // Lower actors more than 112 pixels away from the view centre, by Manhattan
                    // distance, are not drawn.
                    if (dx + dy < 112)
                    {
                        a.draw(backGraphics);
                    }
                }
            }
            if (!player.onTop && player != selectedActor)
            {
                player.draw(backGraphics);
            }
            if (hasGhost && !ghost.onTop && ghost != selectedActor)
            {
                ghost.draw(backGraphics);
            }
            backGraphics.translate(viewX, viewY);

            backGraphics.setClip(0, 0, 96, 64);
            screenX = fracX;
            screenY = fracY;
            tileIndex = index;
            for (int i = 0; i < total; i++)
            {
                byte tile = tiles[tileIndex];
                if (tile >= 56)
                {
                    backGraphics.drawImage(tileImages[tile], screenX, screenY,
                            Graphics.TOP | Graphics.LEFT);
                }
                screenX += 16;
                tileIndex++;
                if (screenX >= 96)
                {
                    tileIndex += widthDiff;
                    screenX = fracX;
                    screenY += 16;
                }
            }

            backGraphics.translate(-viewX, -viewY);
            // The upper actor pass covers dynamic actors only.
            for (int i = staticActorCount; i < actorCount; i++)
            {
                Actor a = actors[i];
                if (a.onTop)
                {
                    a.draw(backGraphics);
                }
            }
            if (player.onTop)
            {
                player.draw(backGraphics);
            }
            if (hasGhost && ghost.onTop)
            {
                ghost.draw(backGraphics);
            }
            backGraphics.translate(viewX, viewY);

            backGraphics.setClip(0, 0, 96, 64);
            if (slideOffset > 0)
            {
                // Draw status bars.
                backGraphics.drawImage(scoreBanner, slideOffset - 42, 2,
                        Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(scoreIcon, slideOffset - 2, 2, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(turnBanner, 98 - slideOffset, 52,
                        Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(turnIcon, 96 - slideOffset, 52,
                        Graphics.TOP | Graphics.LEFT);
            }

            if (gameState == 77)
            {
                // Draw screen wipe.
                backGraphics.setColor(0xFF00003C);
                backGraphics.fillRect(0, 0, 96, wipeHeight);
                backGraphics.fillRect(0, 0, wipeWidth, 64);
                backGraphics.fillRect(0, 64 - wipeHeight, 96, wipeHeight);
                backGraphics.fillRect(96 - wipeWidth, 0, wipeWidth, 64);
            }
            break;

        case 11:  // Splash animation.
            backGraphics.setClip(0, 0, 96, 64);
            if (blinkDelay > 0)
            {
                // Flashes by drawing the flash image only on even frames of blinkDelay.
                if ((blinkDelay & 1) == 0)
                {
                    backGraphics.drawImage(flashImage, 1, 5, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            else if (holdCountdown < 0)
            {
                // Display background.
                backGraphics.drawImage(titleBackground, -panOffset, 5,
                        Graphics.TOP | Graphics.LEFT);
                if (blinkStates[0])
                {
                    backGraphics.setClip(146 - panOffset, 5, 20, 19);
                    backGraphics.drawImage(cursorImage, 146 - panOffset, 5,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (blinkStates[1])
                {
                    backGraphics.setClip(32 - panOffset, 5, 20, 19);
                    backGraphics.drawImage(cursorImage, 32 - panOffset, -14,
                            Graphics.TOP | Graphics.LEFT);
                }
                backGraphics.setClip(0, 0, 96, 64);
                // The logo moves 1.5 pixels per panned pixel: from x 100 at 0 to x -44 at 96.
                int titleX = 100 - ((panOffset * 3) >> 1);
                backGraphics.drawImage(titleLogo, titleX, 5, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 66:  // Dialog box.
            DialogBox.paint(backGraphics);
            if (needsOverlay)
            {
                drawMap();
            }
            break;

        // Each line uses its own character offsets; clearing them afterwards keeps other text
        // drawing unaffected.
        case 88:
            clearBackBuffer();
            for (int i = textLineCount; --i >= 0;)
            {
                TextFont.charOffsets = textLineOffsets[i];
                font.drawChars(backGraphics, textLines[i], 48, textLineLimits[i], Graphics.HCENTER);
            }
            TextFont.charOffsets = null;
        }

        // Clear present.
        if (shakeOffset != 0)
        {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 96, 64);
        }

        // Draw present.
        g.drawImage(backBuffer, shakeOffset, 0, Graphics.TOP | Graphics.LEFT);

        // Releases the game thread waiting in waitForFrame.
        frameDone = true;
    }

    /**
     * Clamps a requested view origin to the map; anything below the minimum becomes 0.
     */
    private static void centerView(int x, int y)
    {
        viewX = x < viewMinX ? 0 : x > viewMaxX ? viewMaxX : x;
        viewY = y < viewMinY ? 0 : y > viewMaxY ? viewMaxY : y;
    }

    /**
     * Starts a scroll that brings tile (x, y) to the same screen spot centerView uses for the
     * player, 40 pixels from the left and 20 from the top, plus offsetY; tile (10, 5) aims at
     * origin (120, 60) before clamping.
     */
    public static void scrollTo(int x, int y, int step, int offsetY)
    {
        x = (x << 4) - 40;
        y = (y << 4) - 20 + offsetY;
        scrollTargetX = x < viewMinX ? 0 : x > viewMaxX ? viewMaxX : x;
        scrollTargetY = y < viewMinY ? 0 : y > viewMaxY ? viewMaxY : y;
        scrollStep = step;
    }

    /**
     * Moves each axis step pixels toward the target without overshooting; the scroll ends in the
     * first frame in which neither axis moves, when scrollTargetX goes back to -1.
     */
    private static void stepScroll()
    {
        boolean finishedX = true;
        if (scrollTargetX < viewX)
        {
            viewX -= scrollStep;
            if (scrollTargetX > viewX)
            {
                viewX = scrollTargetX;
            }
            finishedX = false;
        }
        if (scrollTargetX > viewX)
        {
            viewX += scrollStep;
            if (scrollTargetX < viewX)
            {
                viewX = scrollTargetX;
            }
            finishedX = false;
        }
        if (scrollTargetY < viewY)
        {
            viewY -= scrollStep;
            if (scrollTargetY > viewY)
            {
                viewY = scrollTargetY;
            }
            finishedX = false;
        }
        if (scrollTargetY > viewY)
        {
            viewY += scrollStep;
            if (scrollTargetY < viewY)
            {
                viewY = scrollTargetY;
            }
            finishedX = false;
        }
        if (finishedX)
        {
            // Finished scrolling.
            scrollTargetX = -1;
        }
    }

    /**
     * True when the tile's top-left pixel lies within the view widened 8 pixels left and up and
     * narrowed 8 right and down.
     */
    private static boolean isVisible(int x, int y)
    {
        x = x << 4;
        y = y << 4;
        return x >= viewX - 8 && x < viewX + 88 &&
            y >= viewY - 8 && y < viewY + 56;
    }

    /**
     * Redraws the number of skulls still needed (on levels only), shows doors that enough skulls
     * have opened, and when the count reaches the target opens the exit tile. A visible exit
     * changes at once; otherwise a script scrolls to it, waits, sets it to 54, waits and scrolls
     * back to the player.
     */
    private static void updateScoreBar()
    {
        // Update skull count.
        Graphics g = scoreBanner.getGraphics();
        g.setColor(0xFF00003C);
        g.fillRect(7, 2, 4, 5);
        if (currentLevel > 0)
        {
            font.drawString(g, Integer.toString(targetCount - collectedCount), 7, 2,
                    0);
        }
        for (int i = staticActorCount; --i >= 0;)
        {
            Actor a = actors[i];
            if (a.kind == 11 && a.arg1 <= collectedCount)
            {
                // Display open or completed door.
                if (currentLevel == 0 && levelTimes[a.value] > 0)
                {
                    // Completed.
                    a.frame = 2;
                }
                else
                {
                    a.frame = 0;
                }
            }
        }
        if (targetCount == collectedCount)
        {
            // Open the exit tile.
            int index = tiles.length;
            while (--index >= 0)
            {
                if(tiles[index] == 55)
                {
                    // Found exit.
                    break;
                }
            }
            if (index > 0)
            {
                // Replace tile.
                int y = index / mapWidth;
                int x = index - mapWidth * y;
                if (isVisible(x, y))
                {
                    setTile(x, y, 54);
                }
                else
                {
                    // Scroll to the exit, open it and scroll back.
                    loadActions(new byte[]
                    {
                        6, 104, (byte)x, (byte)y,
                        0, 102, 10, 0,
                        54, 1, (byte)x, (byte)y,
                        0, 102, 10, 0,
                        6, 103, 0, 0
                    });
                    actionDelay = 5;
                }
            }
        }
    }

    /**
     * Writes the turn count zero-padded to three digits, so 7 shows as 007; it is drawn on the
     * score banner next to the skull count.
     */
    private static void updateTurnBar()
    {
        // Write turn count.
        Graphics g = scoreBanner.getGraphics();
        g.setColor(0xFF00003C);
        g.fillRect(23, 2, 14, 5);
        String text = Integer.toString(turnCount);
        while (text.length() < 3)
        {
            // Zero-pad.
            text = '0' + text;
        }
        font.drawString(g, text, 23, 2, 0);
    }

    private void clearBackBuffer()
    {
        // Clear back buffer.
        synchronized (this)
        {
            backGraphics.setClip(0, 0, 96, 64);
            backGraphics.setColor(0xFF00003C);
            backGraphics.fillRect(0, 0, 96, 64);
        }
    }

    /**
     * Opens the main menu. From any state but the title sequence it clears the screen and redraws
     * the backdrop. Continue (17) is offered only when there is saved or session progress, and New
     * game (13) is always offered.
     */
    private void showMenu()
    {
        // Display menu.
        if (gameState != 11)
        {
            clearBackBuffer();
            for (int i = 10; --i >= 0;)
            {
                backGraphics.drawImage(flashImage, 48, 5, Graphics.HCENTER | Graphics.TOP);
            }
        }
        int[] items;
        if (continuePending || hasSaveData)
        {
            items = new int[] { 17, 13 };
        }
        else
        {
            items = new int[] { 13 };
        }
        Menu.open((font.lineSpacing + 2) * 3 + 2, false, -1, items,
                2, 11, false);
        changeState(2);
    }

    /**
     * Opens the pause menu. The hub offers sound, effects and back; the tutorial only back; other
     * levels also offer restart and return to hub first. Each toggle shows the option that
     * switches away from the current setting.
     */
    private static void showPauseMenu()
    {
        int itemCount;
        if (currentLevel == 0)
        {
            itemCount = 3;
        }
        else if (currentLevel == 1)
        {
            itemCount = 1;
        }
        else
        {
            itemCount = 5;
        }
        int soundOption;
        if (Platform.effectVolume > 0)
        {
            soundOption = 5;
        }
        else
        {
            soundOption = 6;
        }
        int effectsOption;
        if (Platform.effectsEnabled)
        {
            effectsOption = 7;
        }
        else
        {
            effectsOption = 8;
        }

        int[] items = new int[itemCount];
        int count = 0;
        if (currentLevel > 1)
        {
            items[count++] = 9;
            items[count++] = 10;
        }
        if (currentLevel != 1)
        {
            items[count++] = soundOption;
            items[count++] = effectsOption;
        }
        items[count++] = 14;

        // Height fits the items plus one line for the title; with a line spacing of 8, five items
        // give 4 + 10 * 6 + 2 = 66.
        Menu.open(4 + (2 + font.lineSpacing) * (count + 1) + 2, true, -1, items,
                2, 3, true);
        changeState(2);
    }

    /**
     * Takes the next pool slot and lists it by kind: below 9 as a hazard, 9 as hazard and switch,
     * 10 to 14 as an obstacle, from 15 up as a pickup. If the list is full, the slot is handed
     * back and null returned.
     */
    private static Actor spawnActor(int kind, int dir, int x, int y)
    {
        if (actorCount >= MAX_ACTORS)
        {
            return null;
        }
        Actor a = actors[actorCount++];
        if (kind < 9)
        {
            if (hazardCount < 25)
            {
                hazards[hazardCount++] = a;
            }
            else
            {
                actorCount--;
                a = null;
            }
        }
        else if (kind == 9)
        {
            if (hazardCount < 25 && switchCount < 9)
            {
                hazards[hazardCount++] = a;
                switches[switchCount++] = a;
            }
            else
            {
                actorCount--;
                a = null;
            }
        }
        else if (kind <= 14)
        {
            if (obstacleCount < MAX_ACTORS)
            {
                obstacles[obstacleCount++] = a;
            }
            else
            {
                actorCount--;
                a = null;
            }
        }
        else if (pickupCount < 10)
        {
            pickups[pickupCount++] = a;
        }
        else
        {
            actorCount--;
            a = null;
        }
        if (a != null)
        {
            a.init(x, y, dir, kind);
        }
        return a;
    }

    // Moves the actor with the given id to the last used slot of the list.
    private static Actor moveToEnd(int id, int count, Actor[] list)
    {
        Actor a = null;
        int i = count;
        while (--i >= 0)
        {
            a = list[i];
            if (a.id == id)
            {
                break;
            }
        }
        if (i != --count)
        {
            Actor temp = list[i];
            list[i] = list[count];
            list[count] = temp;
        }
        return a;
    }

    /**
     * Removes an actor from the pool and from its category list by swapping each with the last
     * entry; the ghost (-2) is only marked absent.
     */
    public static void destroyActor(int id)
    {
        if (id == -2)
        {
            // Ghost.
            hasGhost = false;
            return;
        }
        Actor a = moveToEnd(id, actorCount, actors);
        actorCount--;
        int kind = a.kind;
        if (kind < 9)
        {
            moveToEnd(id, hazardCount, hazards);
            hazardCount--;
        }
        else if (kind == 9)
        {
            moveToEnd(id, hazardCount, hazards);
            hazardCount--;
            moveToEnd(id, switchCount, switches);
            switchCount--;
        }
        else if (kind <= 14)
        {
            moveToEnd(id, obstacleCount, obstacles);
            obstacleCount--;
        }
        else
        {
            moveToEnd(id, pickupCount, pickups);
            pickupCount--;
        }
    }

    /**
     * Looks only at the static actors from the level data.
     */
    public static Actor findActorAt(int x, int y)
    {
        for (int i = staticActorCount; --i >= 0;)
        {
            Actor a = actors[i];
            if (a.x == x && a.y == y)
            {
                return a;
            }
        }
        return null;
    }

    private static Actor findActorById(int id)
    {
        for (int i = actorCount; --i >= 0;)
        {
            Actor a = actors[i];
            if (a.id == id)
            {
                return a;
            }
        }
        return null;
    }

    /**
     * Finds a dynamic actor heading to (x, y); the first match in state 16 yields null, so that
     * tile counts as clear.
     */
    private static Actor findBlockingActor(int x, int y)
    {
        for (int i = actorCount; --i >= staticActorCount;)
        {
            Actor a = actors[i];
            if (a.destX == x && a.destY == y)
            {
                if (a.state == 16)
                {
                    return null;
                }
                return a;
            }
        }
        return null;
    }

    /**
     * Finds a static actor by kind and value, such as a switch or the door of a level.
     */
    public static Actor findActorByKind(int kind, int value)
    {
        for (int i = staticActorCount; --i >= 0;)
        {
            Actor a = actors[i];
            if (a.value == value && a.kind == kind)
            {
                return a;
            }
        }
        return null;
    }

    /**
     * Replaces the first occurrence of each token with its value, starting from the last token.
     */
    public static String formatText(String text, String[] tokens, int[] values)
    {
        for (int i = tokens.length; --i >= 0;)
        {
            text = replaceToken(text, tokens[i], values[i]);
        }
        return text;
    }

    /**
     * With text "Time: %time%" and value 42, the result is "Time: 42"; text without the token is
     * returned as it was.
     */
    public static String replaceToken(String text, String token, int value)
    {
        int index = text.indexOf(token);
        if (index > -1)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, index));
            buffer.append(value);
            buffer.append(text.substring(index + token.length()));
            return buffer.toString();
        }
        return text;
    }

    /**
     * Starts with the screen covered and opens it over 16 frames.
     */
    private static void startWipeIn()
    {
        wipeWidth = 48;
        wipeHeight = 32;
        wipeDirection = -1;
        changeState(77);
    }

    private static void startWipeOut()
    {
        wipeWidth = 0;
        wipeHeight = 0;
        wipeDirection = 1;
        changeState(77);
    }

    /**
     * Width moves 3 and height 2 per frame, so both limits are reached together after 16 frames;
     * completion is detected by the width alone.
     */
    private static boolean stepWipe()
    {
        wipeWidth += wipeDirection * 3;
        wipeHeight += wipeDirection * 2;
        return wipeWidth == 0 || wipeWidth == 48;
    }

    /**
     * Reads record 0: effect volume, effects flag, total score, last level, then the level times
     * from the last slot down to slot 0. On a read error it returns false, and values already read
     * stay set.
     */
    private static boolean loadProgress()
    {
        byte[] data = Platform.loadRecord(0);
        if (data == null)
        {
            return false;
        }
        try
        {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            int effectVolume = dataIn.readInt();
            boolean effectsEnabled = dataIn.readBoolean();
            Platform.setEffectVolume(effectVolume);
            Platform.setEffectsEnabled(effectsEnabled);
            totalScore = dataIn.readInt();
            lastLevel = dataIn.readInt();
            for (int i = statCount; --i >= 0;)
            {
                levelTimes[i] = dataIn.readInt();
            }
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Writes record 0 in the order loadProgress reads it. In a level the current level is stored,
     * on the hub the level just left. Returns false when saving failed before, when encoding
     * fails, or when Platform cannot store it.
     */
    private static boolean saveProgress()
    {
        if (saveFailed)
        {
            return false;
        }
        byte[] data = null;
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(Platform.effectVolume);
            dataOut.writeBoolean(Platform.effectsEnabled);
            dataOut.writeInt(totalScore);
            if (currentLevel == 0)
            {
                dataOut.writeInt(lastLevel);
            }
            else
            {
                dataOut.writeInt(currentLevel);
            }
            for (int i = statCount; --i >= 0;)
            {
                dataOut.writeInt(levelTimes[i]);
            }
            data = byteOut.toByteArray();
            dataOut.close();
            byteOut.close();
        }
        catch (Exception ex)
        {
            return false;
        }
        return Platform.saveRecord(0, data);
    }

    /**
     * Clears the score and every level time; the sound settings stay.
     */
    public static void resetProgress()
    {
        totalScore = 0;
        for (int i = statCount; --i >= 0;)
        {
            levelTimes[i] = 0;
        }
    }

    /*! Starts the animation thread, if not already running.
     */
    public void start()
    {
        // A thread is only created while none is held, so repeated calls start one thread.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            threadStopped = false;

            // Starts the animation thread.
            gameThread.start();
        }
    }

    /*! Stops the animation thread, if running.
     */
    public void stop()
    {
        // Only sets the flag; the thread ends when run() next checks it at the top of its loop.
        if (gameThread != null)
        {
            threadStopped = true;
            gameThread = null;
        }
    }

    /*! Opens the pause menu if the game is currently running.
     */
    public void pauseGame()
    {
        // Only the game loop state opens the pause menu; other screens stay as they are.
        if (gameState == 6)
        {
            showPauseMenu();
        }
    }

    /*! Called by the system when the game screen is hidden.
     */
    public void hideNotify()
    {
        pauseGame();
    }
}
