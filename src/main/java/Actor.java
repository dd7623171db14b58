/*
 * One thing in a level: the player (id -1), the ghost (id -2) or a pool actor. An actor stands on
 * tile (x, y) and moves tile by tile toward (destX, destY), its pixel position stepping 4 pixels a
 * frame. States: 0 at rest, 1 bumping, 3 moving, 5 unlocking, 14 a plate that has acted once,
 * 15 appearing, 16 disappearing. Its 16x16 image is row kind * 4 + frame of the actor strip.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    public int id;
    public int x;
    public int y;
    public int destX;
    public int destY;
    public int pixelX;
    public int pixelY;
    public int state;
    public int kind;
    public int value;
    public int action;
    public int arg1;
    public int arg2;
    public int saved;
    public boolean onPlatform;
    public int baseTile;
    public boolean onTop;
    public int frame;
    private int timer;

    public Actor(int id)
    {
        this.id = id;
    }

    /**
     * Doors (kind 11) start closed, frame 1; updateScoreBar opens them.
     */
    public void init(int x, int y, int dir, int kind)
    {
        this.kind = kind;
        value = -1;
        action = -1;
        saved = -1;
        place(x, y, dir);
        if (kind == 11)
        {
            frame = 1;
        }
    }

    public void place(int x, int y, int dir)
    {
        this.x = x;
        this.y = y;
        face(dir);
        reset();
    }

    public void reset()
    {
        destX = x;
        destY = y;
        pixelX = x << 4;
        pixelY = y << 4;
        state = 0;
        timer = 0;
        baseTile = GameCanvas.getTile(x, y);
        onPlatform = false;
        onTop = false;
    }

    public void face(int dir)
    {
        frame = dir;
    }

    /**
     * Enters a state that lasts a few frames: bumping, unlocking, appearing or disappearing.
     */
    public void setState(int newState)
    {
        state = newState;
        timer = 8;
    }

    public void bump()
    {
        setState(1);
        timer = 4;
    }

    public void release()
    {
        setState(15);
    }

    public void activate()
    {
        release();
    }

    public void remove()
    {
        setState(16);
    }

    /**
     * Starts a step; leaving a plate undoes what the plate did.
     */
    public void move(int way, int newTile, boolean standing, boolean canPush)
    {
        Actor plate = GameCanvas.findActorAt(x, y);
        if (plate != null && plate.kind == 12 && plate.frame == 1)
        {
            plate.frame = 0;
            GameCanvas.undoActorAction(plate);
        }
        if (id < 0)
        {
            face(way);
        }
        destX = x + (way == 1 ? 1 : way == 3 ? -1 : 0);
        destY = y + (way == 2 ? 1 : way == 0 ? -1 : 0);
        onPlatform = standing;
        onTop = standing;
        baseTile = newTile;
        state = 3;
    }

    public boolean blocks(int x, int y, boolean standing, int way)
    {
        return destX == x && destY == y && onPlatform == standing;
    }

    public void update()
    {
        if (state == 3)
        {
            int step = (id == -1 && GameCanvas.slowMode) ? 2 : 4;
            pixelX += step * sign((destX << 4) - pixelX);
            pixelY += step * sign((destY << 4) - pixelY);
            if (pixelX == destX << 4 && pixelY == destY << 4)
            {
                x = destX;
                y = destY;
                state = 0;
                arrive();
            }
        }
        else if (state != 0 && state != 14 && --timer <= 0)
        {
            if (state == 16)
            {
                GameCanvas.destroyActor(id);
            }
            state = 0;
            if (GameCanvas.focusActor == this)
            {
                GameCanvas.focusActor = null;
            }
        }
    }

    private static int sign(int d)
    {
        return d > 0 ? 1 : d < 0 ? -1 : 0;
    }

    /**
     * What happens on reaching a tile: a plate acts, a hub door starts its level, the open exit
     * completes the level, items are taken, a teleporter passes the actor on, and the ghost takes
     * a held status from the player or gives it back.
     */
    private void arrive()
    {
        Actor a = GameCanvas.findActorAt(x, y);
        if (a != null && a.kind == 12 && a.frame == 0)
        {
            a.frame = 1;
            if (a.action >= 0)
            {
                GameCanvas.interactWith(a);
            }
            a.state = 14;
        }
        if (id == -2)
        {
            Actor p = GameCanvas.player;
            if (value < 0 && p.destX == x && p.destY == y)
            {
                value = GameCanvas.popStatus();
            }
            return;
        }
        if (id != -1)
        {
            return;
        }
        if (a != null && a.kind == 11 && a.value > 0)
        {
            GameCanvas.setLevel(a.value);
            return;
        }
        if (GameCanvas.getTile(x, y) == 54)
        {
            GameCanvas.completeLevel();
            return;
        }
        for (int i = GameCanvas.hazardCount; --i >= 0;)
        {
            Actor h = GameCanvas.hazards[i];
            if (h.x == x && h.y == y && h.state == 0)
            {
                GameCanvas.applyActorEffect(h);
            }
        }
        Actor ghost = GameCanvas.ghost;
        if (GameCanvas.hasGhost && ghost.value >= 0 && ghost.destX == x && ghost.destY == y)
        {
            GameCanvas.pushStatus(ghost.value);
            ghost.value = -1;
        }
        if (a != null && a.kind == 10)
        {
            Actor b = GameCanvas.findActorByKind(10, a.arg1);
            place(b.x, b.y, frame);
            GameCanvas.tryMoveActor(this, 2);
        }
    }

    /**
     * Draws the actor's image at its pixel position; appearing and disappearing actors blink.
     */
    public void draw(Graphics g)
    {
        if ((state == 15 || state == 16) && (timer & 1) == 0)
        {
            return;
        }
        g.setClip(pixelX, pixelY, 16, 16);
        g.drawImage(GameCanvas.actorSheet, pixelX, pixelY - ((kind * 4 + frame) << 4),
                Graphics.TOP | Graphics.LEFT);
    }
}
