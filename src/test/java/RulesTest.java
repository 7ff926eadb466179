/*
 * JUnit tests that load the race from race.jad through Emulator, advance the GameScreen by
 * simulated time, then set Car fields directly and check the race rules through GameScreen's
 * arrays. racerOrder holds car indices by finishing place, with a negative entry marking an
 * unfilled place, and the lapTime arrays hold each place's time. Each test builds its own screen,
 * so tests share no state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class RulesTest
{
    static final String JAD = "race.jad";

    @Test
    public void raceEndsWhenThePlayerFinishesWithPlacesAndTimes() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        Emulator.run(screen, 80000L);
        int finished = 0;
        // Stops at racerCount or at the first negative entry, which gives the number of places
        // filled so far.
        while (finished < screen.racerCount && screen.racerOrder[finished] >= 0)
            finished++;
        assertTrue(finished > 0);
        for (int r = 0; r < finished; r++)
        {
            Car car = screen.racers[screen.racerOrder[r]];
            assertEquals(screen.lapTotal, car.lapCount);
            assertTrue(car.removed);
        }
        assertTrue(screen.lapTimeSec[0] + 60 * screen.lapTimeMin[0] > 40);
        Car player = screen.racers[0];
        // One lap short, so the next counted line crossing finishes the player's race.
        player.lapCount = screen.lapTotal - 1;
        // The line counts only once every sector of the lap was visited.
        Emulator.nearLine(screen, player);
        player.checkpointMask = 7;
        Emulator.run(screen, 500L);
        // The first crossing adds no lap, and gameState stays at 1.
        assertEquals(screen.lapTotal - 1, player.lapCount);
        assertEquals(1, screen.gameState);
        Emulator.nearLine(screen, player);
        Emulator.run(screen, 500L);
        assertEquals(2, screen.gameState);
        // Car 0 takes the next free place after the earlier finishers.
        assertEquals(0, screen.racerOrder[finished]);
        // raceTime is in milliseconds: 83500 gives 83 s, stored as 1 min 23 s.
        assertEquals(screen.raceTime / 1000L, screen.lapTimeMin[finished] * 60L + screen.lapTimeSec[finished]);
        screen.draw(Image.createImage(screen.screenWidth, screen.screenHeight).getGraphics());
    }

    @Test
    public void wreckedOrEmptyCarsBlinkLeaveAndAreListedOutAtTheBack() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        Emulator.run(screen, 5000L);
        Car wrecked = screen.racers[2];
        Car empty = screen.racers[3];
        wrecked.damage = 60000;
        empty.energy = 0;
        Emulator.run(screen, 1000L);
        int last = screen.racerCount - 1;
        assertEquals(2, screen.racerOrder[last]);
        // -1 in lapTimeHour marks a place with no time.
        assertEquals(-1, screen.lapTimeHour[last]);
        // The wrecked car is already ranked but still blinking, not yet removed.
        assertTrue(wrecked.crashTimer > 0);
        assertFalse(wrecked.removed);
        Emulator.run(screen, 5000L);
        assertTrue(wrecked.removed);
        assertTrue(empty.removed);
        assertEquals(3, screen.racerOrder[last - 1]);
        // Both cars fill places from the back, so the last open place lies before them.
        assertEquals(last - 2, screen.lastOpenPlace);
    }

    @Test
    public void touchingCarsBounceApartUnlessOneWasJustPutBack() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        Emulator.run(screen, 2950L);
        Car a = screen.racers[4];
        Car b = screen.racers[5];
        a.posX = 0L;
        // 12L << 10 is 12288, at equal y, close enough for one tick to register contact.
        b.posX = 12L << 10;
        b.posY = a.posY;
        screen.tick(50L);
        // A bounce sets boostTime on both cars.
        assertTrue(a.boostTime > 0 && b.boostTime > 0);
        Emulator.run(screen, 200L);
        assertFalse(screen.racersTouch(4, 5));
        a.posX = 0L;
        b.posX = 12L << 10;
        b.posY = a.posY;
        b.boostTime = 0;
        a.boostTime = 0;
        // With b still invulnerable, the cars overlap and neither is pushed away.
        b.invulnerableTimer = 3000;
        screen.tick(50L);
        assertTrue(screen.racersTouch(4, 5));
        assertEquals(0, a.boostTime);
    }
}
