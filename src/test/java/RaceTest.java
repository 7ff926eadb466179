/*
 * Checks a race from its descriptor: first the MIDlet's own looping screen, then screens made by
 * Emulator.race and stepped by hand in 50 ms ticks, for the countdown, steering and the view, AI
 * laps and passes, a skid, and a car slowed on the grass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class RaceTest
{
    static final String JAD = "race.jad";

    @Test
    public void startsTheRaceInItsOwnLoop() throws Exception
    {
        RaceMIDlet midlet = Emulator.start(JAD);
        GameScreen screen = midlet.screen;
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, screen.raceMode);
        // Car 1 is an AI car, so it moves only once the loop thread has run out the countdown; the
        // wait allows up to 10 s.
        long gridY = screen.racers[1].posY;
        for (int i = 0; i < 100 && screen.racers[1].posY == gridY; i++)
            Thread.sleep(100L);
        assertEquals(1, screen.gameState);
        assertTrue(screen.racers[1].posY < gridY);
    }

    @Test
    public void playerSteersAndAcceleratesAndTheViewFollows() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        Car player = screen.racers[0];
        long gridY = player.posY;
        Emulator.key(screen, Canvas.UP, true);
        Emulator.run(screen, 2500L);
        // The countdown holds the car on the grid.
        assertEquals(gridY, player.posY);
        // 2500 + 1500 ms runs one second past the 3000 ms countdown.
        Emulator.run(screen, 1500L);
        assertTrue(player.speed > 0);
        assertTrue(player.posY < gridY);
        Emulator.key(screen, Canvas.RIGHT, true);
        Emulator.run(screen, 400L);
        Emulator.key(screen, Canvas.RIGHT, false);
        // 400 ms of right steering turns the car by one of the 16 heading steps.
        assertEquals(1, player.heading);
        Emulator.run(screen, 1500L);
        assertEquals((int)(player.posX >> 10), screen.cameraX);
        assertEquals((int)(player.posY >> 10), screen.cameraY);
        // The scroll has stopped on its target, which lies left of half the screen width, kept in
        // 1/1024 px.
        assertEquals(screen.targetScrollX, screen.scrollX);
        assertTrue(screen.scrollX < screen.screenWidth / 2 << 10);
    }

    @Test
    public void aiCarsDriveTheLapOnTheRoadAndPassEachOther() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        int[] offRoad = new int[screen.racerCount];
        boolean passed = false;
        // 1400 ticks of 50 ms make 70 s, 67 s of them racing.
        for (int t = 0; t < 1400; t++)
        {
            screen.tick(50L);
            // progress counts 30 per lap plus cells past the line, cell 7 giving 0 and the grid's
            // cell 6 giving 29, so a pass means being more than one cell ahead of car i + 1.
            for (int i = 1; i < screen.racerCount; i++)
            {
                offRoad[i] += screen.racers[i].offRoad;
                // Car i started behind car i + 1.
                if (i + 1 < screen.racerCount && screen.progress(i) > screen.progress(i + 1) + 1)
                    passed = true;
            }
        }
        for (int i = 1; i < screen.racerCount; i++)
        {
            assertTrue("car " + i + " laps", screen.racers[i].lapCount >= 2);
            // The offRoad values summed over every tick must stay under 140.
            assertTrue("car " + i + " off road", offRoad[i] < 140);
        }
        assertTrue(passed);
    }

    @Test
    public void carSteeredTooFastSpinsLeavesMarksAndIsPutBack() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        Car player = screen.racers[0];
        Emulator.key(screen, Canvas.UP, true);
        // 6500 ms leaves 3500 ms of full throttle after the countdown.
        Emulator.run(screen, 6500L);
        // The slower speed table is rolled again as the car crosses the line.
        screen.slowRandom = true;
        screen.tick(50L);
        assertTrue(player.speed > player.speedLimit);
        Emulator.key(screen, Canvas.UP, false);
        Emulator.key(screen, Canvas.LEFT, true);
        // A single 50 ms tick of left steering at this speed starts the skid.
        screen.tick(50L);
        Emulator.key(screen, Canvas.LEFT, false);
        assertTrue(player.skidding);
        int sounds = 0;
        boolean puff = false;
        while (player.skidding)
        {
            int lastTimer = screen.skidSoundTimer;
            screen.tick(50L);
            // tick only lowers skidSoundTimer, so a rise means the skid sound was started again.
            if (screen.skidSoundTimer > lastTimer)
                sounds++;
            for (int i = 0; i < 5; i++)
                puff |= player.trailMarks[i].isVisible();
        }
        assertTrue(screen.markerIndex > 0);
        assertTrue(puff);
        // The skid sound comes again once skidSoundTimer has run down.
        assertTrue(sounds >= 2);
        assertEquals(0, player.speed);
        assertTrue(player.currentNode >= 0);
        // The car is back on a cell with the full 3000 ms of invulnerability.
        assertEquals(3000, player.invulnerableTimer);
    }

    @Test
    public void carOnTheGrassSlowsAndIsPutBackWhenItStops() throws Exception
    {
        GameScreen screen = Emulator.race(JAD);
        Emulator.run(screen, 3000L);
        Car player = screen.racers[0];
        // At -120 px the car is west of the road, which spans -48 to 48 px around x 0 on the start
        // straight.
        player.posX = -120L << 10;
        player.speed = 150000;
        screen.tick(50L);
        // findCell gives -1 when neither a pit zone nor any cell holds the point.
        assertEquals(-1, player.currentNode);
        int speed = player.speed;
        screen.tick(50L);
        assertTrue(player.speed < speed - 5000);
        for (int t = 0; t < 100 && player.invulnerableTimer <= 0; t++)
            screen.tick(50L);
        assertEquals(0, player.speed);
        assertTrue(player.currentNode >= 0);
    }
}
