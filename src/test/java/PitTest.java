/*
 * Plays two pit stops: the player steering into the pit zones and waiting there, and an AI car low
 * on fuel near the lap end that leaves the road and comes back refilled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PitTest
{
    @Test
    public void playerPitsIsRefilledAndDrivesOutAcrossTheLine() throws Exception
    {
        GameScreen screen = Emulator.race("race.jad");
        // The 3000 ms are the countdown, and gameState turns to 1 on the tick where stepTimer
        // reaches 3000.
        Emulator.run(screen, 3000L);
        Car player = screen.racers[0];
        for (int stop = 1; stop <= 2; stop++)
        {
            // Up the start straight, then right into the pit entry.
            player.trackIndex = 4;
            player.resetToTrack();
            player.lapCount = stop - 1;
            // A mask of 15 marks the lap's sectors as visited, so crossing the line completes a
            // lap.
            player.checkpointMask = 15;
            player.energy = 5000;
            player.damage = 30000;
            Emulator.key(screen, Canvas.UP, true);
            Emulator.run(screen, 500L);
            Emulator.key(screen, Canvas.RIGHT, true);
            Emulator.run(screen, 300L);
            Emulator.key(screen, Canvas.RIGHT, false);
            // findCell returns the zone index minus 3, so -2 is the pit entry and -3 the lane.
            for (int t = 0; t < 100 && player.currentNode != -2; t++)
                screen.tick(50L);
            Emulator.key(screen, Canvas.UP, false);
            Emulator.run(screen, 5000L);
            assertEquals(0, player.speed);
            assertTrue(player.currentNode < -1);
            assertTrue(screen.pitTimer > 0);
            assertTrue(player.energy < 5000);
            // pitSteering drops when pitTimer runs out: with energy at 4900, say, it is 15100 /
            // 1250 = 12 s plus 6 s, less up to 2 s, well within 1000 ticks.
            for (int t = 0; t < 1000 && screen.pitSteering; t++)
                screen.tick(50L);
            assertEquals(20000, player.energy);
            assertEquals(0, player.damage);
            // Out at the pit limit, across the line, then left onto the road.
            Emulator.key(screen, Canvas.UP, true);
            for (int t = 0; t < 200 && player.lapCount < stop; t++)
            {
                screen.tick(50L);
                assertTrue(player.speed < 102000);
            }
            assertEquals(stop, player.lapCount);
            Emulator.key(screen, Canvas.LEFT, true);
            for (int t = 0; t < 40 && !screen.pitSteering; t++)
                screen.tick(50L);
            Emulator.key(screen, Canvas.LEFT, false);
            Emulator.key(screen, Canvas.UP, false);
            assertTrue(screen.pitSteering);
            // A node of 7 or more puts the car on the road past the grid's cell 6, beyond the
            // line.
            assertTrue(player.currentNode >= 7);
        }
    }

    @Test
    public void aiCarLowOnFuelNearTheLapEndStopsAndComesBackRefilled() throws Exception
    {
        GameScreen screen = Emulator.race("race.jad");
        Emulator.run(screen, 3000L);
        Car car = screen.racers[1];
        car.trackIndex = 27;
        car.resetToTrack();
        car.energy = 5000;
        screen.racers[0].trackIndex = 12;
        // The other AI cars leave the track, so none stands where the car comes back.
        for (int i = 2; i < screen.racerCount; i++)
            screen.racers[i].removed = true;
        screen.tick(50L);
        // While respawnTimer is above 0 the car is off the road for its stop, and racersTouch
        // reports no contact.
        assertTrue(car.respawnTimer > 0);
        assertFalse(screen.racersTouch(1, 0));
        for (int t = 0; t < 600 && car.respawnTimer > 0; t++)
            screen.tick(50L);
        assertTrue(car.energy > 19900);
        assertEquals(27, car.currentNode);
        // The car is put back with about 3000 ms of invulnerability, allowing 100 ms of slack for
        // the tick steps.
        assertEquals(3000, car.invulnerableTimer, 100);
    }
}
