import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the suite in the emulator with no screen, from its descriptor, and plays races on it.
public class Emulator
{
    static RaceMIDlet midlet;

    // The suite starts once in each test class's JVM.
    public static RaceMIDlet start(String jad) throws Exception
    {
        if (midlet != null)
            return midlet;
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "RaceMIDlet"});
        for (int i = 0; i < 200 && (midlet == null || midlet.screen == null); i++)
        {
            Thread.sleep(50L);
            midlet = (RaceMIDlet)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // A race of its own on the started suite, made as the MIDlet makes it, run tick by tick.
    public static GameScreen race(String jad) throws Exception
    {
        GameScreen screen = new GameScreen(start(jad));
        screen.slowRandom = false;
        return screen;
    }

    public static void run(GameScreen screen, long ms)
    {
        for (long t = 0; t < ms; t += 50L)
            screen.tick(50L);
    }

    public static void key(GameScreen screen, int gameAction, boolean down)
    {
        if (down)
            MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyPressed(screen, gameAction);
        else
            MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyReleased(screen, gameAction);
    }

    // Puts the car just short of the line with its lap's sectors all visited, driving north.
    public static void nearLine(GameScreen screen, Car car)
    {
        car.trackIndex = 6;
        car.resetToTrack();
        car.posY += 6L << 10;
        car.invulnerableTimer = 0;
        car.checkpointMask = 15;
        car.speed = 100000;
    }
}
