/*
 * Builds the race screen once, shows it and runs its endless tick and draw loop on a thread of its
 * own.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaceMIDlet extends MIDlet
{
    public GameScreen screen;

    public void startApp()
    {
        // A second start, after a pause, keeps the running race.
        if (screen != null)
            return;
        screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
