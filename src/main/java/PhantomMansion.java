/*
 * The MIDlet: creates the game canvas once, shows it and runs its thread while the game is active.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PhantomMansion extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            Display display = Display.getDisplay(this);
            Platform.display = display;
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
        }
        canvas.start();
    }

    protected void pauseApp()
    {
        canvas.pauseGame();
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
    }
}
