/*
 * Plays an elimination race from its descriptor, driving one AI car over the line for each new lap
 * while the player is kept laps ahead, so that it is never the car furthest behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EliminationTest
{
    @Test
    public void eachNewLeadLapSendsTheLastCarOutInItsWreckAndTheLastCarLeftWins() throws Exception
    {
        GameScreen screen = Emulator.race("elimination.jad");
        assertEquals(2, screen.raceMode);
        Emulator.run(screen, 10000L);
        Car player = screen.racers[0];
        Car leader = screen.racers[3];
        // Nine laps put the player's progress above every other car's, so it stays in and takes
        // place 0.
        player.lapCount = 9;
        // With six racers, laps 1 to 5 send out five cars, into places 5 down to 1.
        for (int lap = 1; lap < screen.racerCount; lap++)
        {
            leader.lapCount = lap - 1;
            Emulator.nearLine(screen, leader);
            screen.tick(50L);
            screen.tick(50L);
            assertEquals(lap, screen.leaderLap);
            int place = screen.racerCount - lap;
            Car out = screen.racers[screen.racerOrder[place]];
            // An hour of -1 marks a car sent out rather than finished, and the result screen
            // prints it as out.
            assertEquals(-1, screen.lapTimeHour[place]);
            assertTrue(out.wreckVisible);
            long x = out.posX;
            Emulator.run(screen, 1000L);
            // The race is over once the winner is placed.
            assertEquals(lap < screen.racerCount - 1, out.removed);
            assertEquals(x, out.posX);
            if (lap == 1)
            {
                // A second car completing the same lap sends nobody out.
                Car second = screen.racers[screen.racerOrder[place] == 5 ? 4 : 5];
                second.lapCount = 0;
                Emulator.nearLine(screen, second);
                Emulator.run(screen, 500L);
                assertEquals(1, second.lapCount);
                // Place 4 stays open because the lead lap has not grown, so updateLeader returns
                // early.
                assertEquals(-1, screen.racerOrder[place - 1]);
            }
        }
        assertEquals(0, screen.lastOpenPlace);
        assertEquals(0, screen.racerOrder[0]);
        assertEquals(2, screen.gameState);
    }
}
