import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable
{
    // Each piece is {A0x, A0y, A1x, A1y, B0x, B0y, B1x, B1y, heading} around its cell's origin. Driven
    // forward a car enters through edge A and leaves through edge B, index 0 being the left end.
    // The heading is that of the piece's outer wall. Corners are squares cut in two along the
    // diagonal, so two points of each half meet at the inner corner.
    public int[][] cellData = {
        // straight north, straight east, the long grid straight north
        {-48, 48, 48, 48, -48, -48, 48, -48, 0},
        {-48, -48, -48, 48, 48, -48, 48, 48, 4},
        {-48, 144, 48, 144, -48, -144, 48, -144, 0},
        // north to east, both halves
        {-48, 48, 48, 48, -48, -48, 48, 48, 0},
        {-48, -48, 48, 48, 48, -48, 48, 48, 4},
        // east to south
        {-48, -48, -48, 48, 48, -48, -48, 48, 4},
        {48, -48, -48, 48, 48, 48, -48, 48, 8},
        // south to west
        {48, -48, -48, -48, 48, 48, -48, -48, 8},
        {48, 48, -48, -48, -48, 48, -48, -48, 12},
        // west to north
        {48, 48, 48, -48, -48, 48, 48, -48, 12},
        {-48, 48, 48, -48, -48, -48, 48, -48, 0}
    };
    // The lap, clockwise, as piece + 1 driven forward and -(piece + 1) driven backward, and each
    // cell's origin in px. Cell 6 holds the grid and ends on the finish line at y = -232.
    public int[] cellTypes = {-2, -2, 10, 11, 1, 1, 3, 1, 1, 4, 5, 2, 2, 2, 2, 2, 6, 7, -1, -1, -1, -1, -1, -1, -1, 8, 9, -2, -2, -2};
    static final int[] CELL_X = {192, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 192, 288, 384, 480, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 480, 384, 288};
    static final int[] CELL_Y = {296, 296, 296, 296, 200, 104, -88, -280, -376, -472, -472, -472, -472, -472, -472, -472, -472, -472, -376, -280, -184, -88, 8, 104, 200, 296, 296, 296, 296, 296};
    // The pit lane (-3) and the pit entry (-2) as {left, top, right, bottom} in px, east of the start
    // straight: the entry below the line, the lane across it up to the end of cell 7.
    public int[][] pitZones = {{48, -328, 144, -40}, {48, -40, 144, 248}};
    // A waypoint lies in the middle of the road, so its room for a turn is the half width to the
    // road's edge, in px.
    static final int TURN_ROOM = 48;
    // Cars whose centres are closer than this many px touch.
    static final int CAR_SIZE = 24;
    // The MIDI note of each sound Car queues: 0 is the skid.
    static final int[] SOUND_NOTES = {76};

    public int mapCellCount;
    public int[][] nodes;
    public short[][] waypoints;
    public int[] sinTable;

    public Car[] racers;
    public int racerCount = 6;
    public int playerIndex = 0;
    public int[] racerOrder;
    public int[] lapTimeHour;
    public int[] lapTimeMin;
    public int[] lapTimeSec;
    public int lastOpenPlace;
    public int lapTotal;
    public int raceMode;
    public int leaderLap;
    public boolean slowRandom;
    public int gameState;
    public long stepTimer;
    public long raceTime;
    public boolean pitSteering = true;
    public int pitTimer;

    public int screenWidth;
    public int screenHeight;
    public int cameraX;
    public int cameraY;
    public int scrollX;
    public int scrollY;
    public int targetScrollX;
    public int targetScrollY;
    public int scrollVelX;
    public int scrollVelY;

    public short[] markerX = new short[200];
    public short[] markerY = new short[200];
    public int markerIndex;

    public int skidSoundTimer;
    public int queuedSound;
    public int queuedLength;
    public int queuedTimes;
    public int soundTimer;

    public GameScreen(MIDlet midlet)
    {
        super(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        String mode = midlet.getAppProperty("Race-Mode");
        raceMode = mode == null ? 0 : Integer.parseInt(mode.trim());
        // An elimination race ends when one car is left, before the laps could end it.
        lapTotal = raceMode == 2 ? racerCount : 3;
        buildTrack();
        for (int i = 0; i < 200; i++)
        {
            markerX[i] = Short.MIN_VALUE;
            markerY[i] = Short.MIN_VALUE;
        }
        Image carSheet;
        Image wreckSheet;
        Image puffSheet;
        try
        {
            carSheet = Image.createImage("/car.png");
            wreckSheet = Image.createImage("/wreck.png");
            puffSheet = Image.createImage("/puff.png");
        } catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        slowRandom = Resources.randomInt(2) == 0;
        racers = new Car[racerCount];
        racerOrder = new int[racerCount];
        lapTimeHour = new int[racerCount];
        lapTimeMin = new int[racerCount];
        lapTimeSec = new int[racerCount];
        lastOpenPlace = racerCount - 1;
        for (int i = 0; i < racerCount; i++)
        {
            racerOrder[i] = -1;
            racers[i] = new Car(carSheet, new SkidMark(wreckSheet, 36), new SkidMark(puffSheet, 16), this, i);
        }
        // The player starts at the back of the grid, and every other AI car is a slower level 1 car.
        for (int i = 0; i < racerCount; i++)
            racers[i].spawn(racerCount - 1 - i, i % 2 == 1 ? 1 : 2);
    }

    public void buildTrack()
    {
        sinTable = new int[256];
        for (int i = 0; i < 256; i++)
            sinTable[i] = (int)Math.floor(128.0 * Math.sin(Math.PI * i / 128.0) + 0.5);
        mapCellCount = cellTypes.length;
        nodes = new int[mapCellCount][];
        int count = 0;
        for (int c = 0; c < mapCellCount; c++)
            if (isCorner(c) != isCorner((c + 1) % mapCellCount))
                count++;
        waypoints = new short[count][];
        // Waypoints stand on the middle of each edge where the road enters or leaves a corner. The
        // lap is walked backward from cell 5 round to cell 6, the grid's, so that the last waypoint
        // behind the grid is 0 and the first ahead of it 1. A cell's node names the first waypoint
        // on or after its exit edge.
        int k = count + 1;
        for (int n = mapCellCount - 1; n >= 0; n--)
        {
            int c = (6 + n) % mapCellCount;
            int[] p = cellData[Math.abs(cellTypes[c]) - 1];
            boolean forward = cellTypes[c] > 0;
            if (isCorner(c) != isCorner((c + 1) % mapCellCount))
            {
                k--;
                // The waypoint counts as passed across its edge: (ex, ey) runs from the edge's
                // left end to its right one, and (ey, -ex) points ahead.
                int exit = forward ? 4 : 0;
                int ex = forward ? p[6] - p[4] : p[0] - p[2];
                int ey = forward ? p[7] - p[5] : p[1] - p[3];
                waypoints[k % count] = new short[] {(short)(CELL_X[c] + (p[exit] + p[exit + 2]) / 2), (short)(CELL_Y[c] + (p[exit + 1] + p[exit + 3]) / 2), 0, 0, 0, TURN_ROOM, (short)headingOf(ey, -ex)};
            }
            int heading = forward ? p[8] : (p[8] + 8) % 16;
            int dx = sinTable[heading * 16] << 3;
            int dy = -sinTable[heading * 16 + 64 & 0xff] << 3;
            // The left end of the entry edge lies on the left road edge: A0 forward, B1 backward.
            int left = forward ? 0 : 6;
            nodes[c] = new int[] {CELL_X[c], CELL_Y[c], k % count, CELL_X[c] + p[left] << 10, CELL_Y[c] + p[left + 1] << 10, dy, -dx};
        }
        for (int i = 0; i < count; i++)
        {
            short[] next = waypoints[(i + 1) % count];
            int h = headingOf(next[0] - waypoints[i][0], next[1] - waypoints[i][1]);
            waypoints[i][2] = (short)h;
            waypoints[i][3] = (short)(sinTable[h * 16] << 3);
            waypoints[i][4] = (short)(-sinTable[h * 16 + 64 & 0xff] << 3);
        }
    }

    // Corner pieces are triangles: two of their points meet.
    public boolean isCorner(int cell)
    {
        int[] p = cellData[Math.abs(cellTypes[cell]) - 1];
        return p[0] == p[4] && p[1] == p[5] || p[2] == p[6] && p[3] == p[7];
    }

    // The heading of the 16 whose direction lies closest to (dx, dy).
    public int headingOf(int dx, int dy)
    {
        int best = 0;
        for (int h = 1; h < 16; h++)
            if (sinTable[h * 16] * dx - sinTable[h * 16 + 64 & 0xff] * dy > sinTable[best * 16] * dx - sinTable[best * 16 + 64 & 0xff] * dy)
                best = h;
        return best;
    }

    public int dotProduct(int ax, int ay, int bx, int by)
    {
        return ax * bx + ay * by >> 10;
    }

    public int findCellAt(long x, long y)
    {
        return findCell(x, y, 0, mapCellCount);
    }

    // The pit zones come first, then count cells from start on, wrapping round the lap.
    public int findCell(long x, long y, int start, int count)
    {
        for (int i = 0; i < pitZones.length; i++)
            if (x > pitZones[i][0] && x <= pitZones[i][2] && y > pitZones[i][1] && y <= pitZones[i][3])
                return i - 3;
        for (int n = 0; n < count; n++)
        {
            int c = (start + n) % mapCellCount;
            int[] p = cellData[Math.abs(cellTypes[c]) - 1];
            long px = x - nodes[c][0];
            long py = y - nodes[c][1];
            // The point is inside when it lies on the same side of every edge of A0 A1 B1 B0.
            if (side(p[0], p[1], p[2], p[3], px, py) && side(p[2], p[3], p[6], p[7], px, py) && side(p[6], p[7], p[4], p[5], px, py) && side(p[4], p[5], p[0], p[1], px, py))
                return c;
        }
        return -1;
    }

    static boolean side(int ax, int ay, int bx, int by, long px, long py)
    {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax) <= 0;
    }

    public boolean racersTouch(int a, int b)
    {
        Car p = racers[a];
        Car q = racers[b];
        if (p.removed || q.removed || p.respawnTimer > 0 || q.respawnTimer > 0)
            return false;
        long dx = p.posX - q.posX >> 10;
        long dy = p.posY - q.posY >> 10;
        return dx * dx + dy * dy < CAR_SIZE * CAR_SIZE;
    }

    public void startPitStop()
    {
        // The stop takes as long as an AI car's with the same fuel.
        if (pitTimer <= 0)
            pitTimer = (20000 - racers[0].energy) / 1250 * 1000 + 6000 - Resources.randomInt(2000);
    }

    public void queueSound(int sound, int length, int times, boolean interrupt)
    {
        // A sound that may not interrupt is dropped while another plays.
        if (interrupt || soundTimer <= 0)
        {
            queuedSound = sound;
            queuedLength = length;
            queuedTimes = times;
            soundTimer = 0;
        }
    }

    public void maybeSpawnEvent()
    {
        // Each lap the player completes rolls the slower speed table anew.
        slowRandom = Resources.randomInt(2) == 0;
    }

    public int placeOf(int car)
    {
        for (int r = 0; r < racerCount; r++)
            if (racerOrder[r] == car)
                return r;
        return -1;
    }

    public void finishRacer(int car)
    {
        int r = 0;
        while (racerOrder[r] >= 0)
            r++;
        racerOrder[r] = car;
        lapTimeHour[r] = (int)(raceTime / 3600000L);
        lapTimeMin[r] = (int)(raceTime / 60000L % 60L);
        lapTimeSec[r] = (int)(raceTime / 1000L % 60L);
        racers[car].removed = true;
    }

    // How far a car has come: its laps, then its cells past the line. trackIndex lags a cell
    // behind a car on the road.
    public int progress(int car)
    {
        Car c = racers[car];
        int cell = c.currentNode >= 0 ? c.currentNode : c.trackIndex;
        return c.lapCount * mapCellCount + (cell + mapCellCount - 7) % mapCellCount;
    }

    public void updateLeader(int car)
    {
        if (racers[car].lapCount <= leaderLap)
            return;
        leaderLap = racers[car].lapCount;
        // The first car to complete a new lap sends the running car furthest behind out.
        int last = -1;
        int lastProgress = Integer.MAX_VALUE;
        for (int i = 0; i < racerCount; i++)
        {
            int done = progress(i);
            if (placeOf(i) < 0 && done < lastProgress)
            {
                last = i;
                lastProgress = done;
            }
        }
        racers[last].speed = 0;
        racers[last].skidding = false;
        racers[last].destroy(true);
        if (lastOpenPlace == 0)
            for (int i = 0; i < racerCount; i++)
                if (placeOf(i) < 0)
                    finishRacer(i);
    }

    public void tick(long dt)
    {
        stepTimer += dt;
        skidSoundTimer = (int)(skidSoundTimer - dt);
        soundTimer = (int)(soundTimer - dt);
        if (queuedTimes > 0 && soundTimer <= 0)
        {
            queuedTimes--;
            soundTimer = queuedLength;
            try
            {
                Manager.playTone(SOUND_NOTES[queuedSound], queuedLength, 100);
            } catch (MediaException e)
            {
            }
        }
        if (gameState == 0 && stepTimer >= 3000L)
            gameState = 1;
        if (gameState == 1)
        {
            raceTime += dt;
            Car player = racers[playerIndex];
            int keys = getKeyStates();
            if ((keys & LEFT_PRESSED) != 0)
                player.steerLeft = true;
            if ((keys & RIGHT_PRESSED) != 0)
                player.steerRight = true;
            player.throttleRequested = (keys & UP_PRESSED) != 0;
            for (int i = 0; i < racerCount; i++)
            {
                // A wreck stays where it stood.
                if (i != playerIndex && !racers[i].wreckVisible)
                    racers[i].steerAI(dt);
                racers[i].update(dt);
            }
            // Touching cars push apart unless one of them was just put back on the road.
            for (int a = 0; a < racerCount; a++)
                for (int b = a + 1; b < racerCount; b++)
                    if (racersTouch(a, b) && racers[a].invulnerableTimer <= 0 && racers[b].invulnerableTimer <= 0)
                        push(racers[a], racers[b]);
            if (pitTimer > 0)
            {
                pitTimer = (int)(pitTimer - dt);
                if (pitTimer <= 0)
                {
                    player.energy = 20000;
                    player.damage = 0;
                    pitSteering = false;
                }
            }
            if (player.currentNode >= 0)
                pitSteering = true;
            if (placeOf(playerIndex) >= 0)
                gameState = 2;
        }
        cameraX = (int)(racers[playerIndex].posX >> 10);
        cameraY = (int)(racers[playerIndex].posY >> 10);
        scrollX = scrollToward(scrollX, targetScrollX, scrollVelX * dt);
        scrollY = scrollToward(scrollY, targetScrollY, scrollVelY * dt);
    }

    static void push(Car a, Car b)
    {
        int dx = (int)(a.posX - b.posX >> 10);
        int dy = (int)(a.posY - b.posY >> 10);
        int len = Math.max(1, (int)Math.sqrt(dx * dx + dy * dy));
        a.boostDx = dx * 1024 / len;
        a.boostDy = dy * 1024 / len;
        b.boostDx = -a.boostDx;
        b.boostDy = -a.boostDy;
        a.boostPower = 100000;
        b.boostPower = 100000;
        a.boostTime = 200;
        b.boostTime = 200;
    }

    // The scroll stops on its target rather than passing it.
    static int scrollToward(int pos, int target, long step)
    {
        long next = pos + step;
        if (step >= 0L ? next > target : next < target)
            return target;
        return (int)next;
    }

    public void draw(Graphics g)
    {
        int ox = (scrollX >> 10) - cameraX;
        int oy = (scrollY >> 10) - cameraY;
        g.setColor(0x3c8c32);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x808080);
        for (int c = 0; c < mapCellCount; c++)
        {
            int[] p = cellData[Math.abs(cellTypes[c]) - 1];
            int x = nodes[c][0] + ox;
            int y = nodes[c][1] + oy;
            g.fillTriangle(x + p[0], y + p[1], x + p[2], y + p[3], x + p[6], y + p[7]);
            g.fillTriangle(x + p[0], y + p[1], x + p[6], y + p[7], x + p[4], y + p[5]);
        }
        g.setColor(0x686868);
        for (int i = 0; i < pitZones.length; i++)
            g.fillRect(pitZones[i][0] + ox, pitZones[i][1] + oy, pitZones[i][2] - pitZones[i][0], pitZones[i][3] - pitZones[i][1]);
        g.setColor(0xffffff);
        g.fillRect(ox - 48, oy - 233, pitZones[0][2] + 48, 3);
        g.setColor(0x202020);
        for (int i = 0; i < 200; i++)
            g.fillRect(markerX[i] + ox, markerY[i] + oy, 2, 2);
        for (int i = 0; i < racerCount; i++)
        {
            racers[i].render(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        Car player = racers[playerIndex];
        g.setColor(0xffffff);
        g.drawString("Lap " + (Math.max(player.lapCount, 0) + 1) + "/" + lapTotal + "  Fuel " + player.energy / 200 + "%  Dmg " + player.damage / 600 + "%", 2, 2, Graphics.TOP | Graphics.LEFT);
        if (gameState == 0)
            g.drawString("" + (3L - stepTimer / 1000L), screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        if (gameState == 2)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            for (int r = 0; r < racerCount; r++)
            {
                int car = racerOrder[r];
                String time = lapTimeHour[r] < 0 ? "out" : lapTimeHour[r] + ":" + two(lapTimeMin[r]) + ":" + two(lapTimeSec[r]);
                g.drawString((r + 1) + ". " + (car < 0 ? "-" : (car == playerIndex ? "You  " : "Car " + car + "  ") + time), 8, 8 + r * 18, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static String two(int n)
    {
        return n < 10 ? "0" + n : "" + n;
    }

    public void run()
    {
        Graphics g = getGraphics();
        long last = System.currentTimeMillis();
        while (true)
        {
            long now = System.currentTimeMillis();
            tick(now - last);
            last = now;
            draw(g);
            flushGraphics();
            try
            {
                Thread.sleep(30L);
            } catch (InterruptedException e)
            {
            }
        }
    }
}
