/*
 * Simulates one racing car in fixed-point coordinates, where a position shifted right by 10 gives
 * pixels. update runs once per frame: it advances the crash, wreck and respawn timers, applies
 * steering, throttle and drag, wears down energy and adds damage, moves the car through moveCar,
 * and leaves tyre markers and trail sprites behind. steerAI sets the same steering and throttle
 * flags that update reads, using the lane gap found by scanAhead and the waypoints held by the
 * GameScreen. update ends with clearSteering, so these flags must be set again every frame unless
 * the car is skidding. spawn, resetToTrack and destroy set up the car for the starting grid, for a
 * return to the track and for elimination. moveCar counts laps and reports them to the GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car
{
    /**
     * Fixed-point position: the value shifted right by 10 is the pixel coordinate on the track.
     */
    public long posX;
    public long posY;
    public long prevX;
    public long prevY;
    /**
     * Heading vector taken from the shared sinTable. moveCar shifts products with it right by 10,
     * so it acts as a unit vector scaled by 1024.
     */
    public int dirX;
    public int dirY;
    /**
     * Sub-step of turning within the current heading, from 0 to 319. 320 ticks make one heading
     * step, and 160 is the neutral middle that spawn and resetToTrack restore.
     */
    public int angleFrac;
    /**
     * Position units per second. moveCar adds speed * dt / 1000 after scaling by the heading, so
     * 200000 is roughly 195 pixels per second.
     */
    public int speed;
    /**
     * Cap from updateLimits. It drops to 70% or 30% of the level's top speed as damage grows.
     */
    public int maxSpeed;
    /**
     * Above this speed, steering starts a skid instead of a normal turn.
     */
    public int speedLimit;
    public int trackIndex;
    /**
     * Cell found by track.findCell. -1 means off the track, and the values -2 and -3 drive the
     * player's scripted branch in update.
     */
    public int currentNode;
    public int offRoad;
    public int energy;
    public int damage;
    public int level;
    public int nextWaypoint;
    public int prevWaypoint;
    public int carIndex;
    /**
     * Start of the car's extent across the current node's axis, in pixels. spanEnd is this value
     * plus the footprint, and scanAhead compares these spans between cars.
     */
    public int spanStart;
    public int spanEnd;
    /**
     * Free gap chosen by scanAhead. Both are -1 when it finds no gap wide enough, and
     * updateThrottle then brakes.
     */
    public int laneMin;
    public int laneMax;
    /**
     * Edges of the closest cars level with this one. They start as the full lane range and shrink
     * in scanAhead.
     */
    public int blockedMin;
    public int blockedMax;
    /**
     * Pairs of start and end across the lane, one pair per other racer. A pair with equal values
     * is an empty slot.
     */
    public int[] laneSpans;
    public int invulnerableTimer;
    public int respawnTimer;
    public int boostDx;
    public int boostDy;
    public int boostPower;
    public int boostTime;
    public int crashTimer;
    public int blinkPeriod;
    public int trailIndex;
    public int trailX;
    public int trailY;
    public int steerDir;
    /**
     * One of 16 directions. Its value is also the sprite frame index.
     */
    public int heading;
    /**
     * spawn sets this to -1 so that crossing the line from the grid makes it 0. destroy sets it to
     * minus the finishing slot.
     */
    public int lapCount;
    /**
     * One bit per quarter of the track. A lap counts only when all four bits (15) are set.
     */
    public int checkpointMask;
    public int spareCounter;
    public int rankIndex;
    public int frame;
    public SkidMark wreckSprite;
    public SkidMark[] trailMarks;
    public Image carImage;
    public boolean skidding;
    public boolean throttleRequested;
    public boolean steerLeft;
    public boolean steerRight;
    public boolean throttling;
    public boolean overspeed;
    public boolean removed;
    public boolean wreckVisible;
    public boolean reverseHeld;
    GameScreen track;

    /**
     * Takes the given trail sprite as the first of five and makes four copies of it, so each car
     * owns a ring of five trail marks.
     */
    public Car(Image sprite, SkidMark wreck, SkidMark trail, GameScreen screen, int index)
    {
        carIndex = index;
        carImage = sprite;
        wreckSprite = wreck;
        trailMarks = new SkidMark[5];
        trailMarks[0] = trail;
        trailMarks[0].setFrame(0);
        for (int i = 1; i < 5; i++)
            trailMarks[i] = new SkidMark(trailMarks[0]);
        track = screen;
        skidding = false;
        throttleRequested = false;
        steerLeft = false;
        steerRight = false;
        throttling = false;
        overspeed = false;
        reverseHeld = false;
    }

    /**
     * Draws the trail marks, then the 36x36 car frame, then the wreck. Each is placed at its track
     * position plus the scroll (shifted down from fixed point) minus the camera.
     */
    public void render(Graphics g)
    {
        if (removed)
            return;
        for (int i = 0; i < 5; i++)
            trailMarks[i].draw(g, (track.scrollX >> 10) - track.cameraX, (track.scrollY >> 10) - track.cameraY);
        // Hides the car while it waits to respawn. It blinks the car every 250 ms while
        // invulnerable, on the crash period while crashing, and for the player car every 250 ms of
        // stepTimer while gameState is 0.
        if (respawnTimer <= 0 && (invulnerableTimer <= 0 || invulnerableTimer / 250 % 2 == 0) && (crashTimer <= 0 || crashTimer / blinkPeriod % 2 == 0) && (carIndex != 0 || track.gameState != 0 || track.stepTimer / 250L % 2L == 0L))
        {
            // Subtracting 18 centres the 36-pixel frame on the car position.
            int px = (int)(posX >> 10) - 18 + (track.scrollX >> 10) - track.cameraX;
            int py = (int)(posY >> 10) - 18 + (track.scrollY >> 10) - track.cameraY;
            // Skips drawing when the frame lies wholly outside the screen.
            if (px < track.screenWidth && px > -36 && py < track.screenHeight && py > -36)
            {
                g.setClip(px, py, 36, 36);
                // The sheet holds four frames per row. For example, frame 6 shifts the image 72
                // pixels left and 36 pixels up, so that frame lands in the clip.
                g.drawImage(carImage, px - frame % 4 * 36, py - frame / 4 * 36, 0);
            }
        }
        if (wreckVisible)
            wreckSprite.draw(g, (int)(posX >> 10) + (track.scrollX >> 10) - track.cameraX, (int)(posY >> 10) + (track.scrollY >> 10) - track.cameraY);
    }

    /**
     * A non-positive dt is ignored. The order below matters: a car that is removed stops here, and
     * a car waiting to respawn only counts down, before any driving logic runs.
     */
    public void update(long dt)
    {
        if (dt <= 0L)
            return;
        // Cleared every frame, so a caller must set reverseHeld again if it should last.
        reverseHeld = false;
        if (wreckVisible)
        {
            wreckSprite.update(dt);
            // The car is removed once the wreck animation ends.
            if (wreckSprite.isFinished())
            {
                removed = true;
                wreckVisible = false;
            }
        }
        if (crashTimer > 0)
        {
            crashTimer = (int)(crashTimer - dt);
            if (crashTimer <= 0)
                removed = true;
            // During each odd half of the blink, the period shrinks by the elapsed time, down to a
            // floor of 50 ms, so the blinking speeds up before the car vanishes.
            if (crashTimer / blinkPeriod % 2 == 1)
                blinkPeriod = (int)(blinkPeriod - dt);
            if (blinkPeriod < 50)
                blinkPeriod = 50;
        }
        if (removed)
            return;
        if (respawnTimer > 0)
        {
            respawnTimer = (int)(respawnTimer - dt);
            // After the wait, the car goes back onto the track at its trackIndex.
            if (respawnTimer <= 0)
                resetToTrack();
            return;
        }
        int penalty = 0;
        // For the player, when pitSteering is on and the node is -2 or -3, the code takes over the
        // steering. A stopped car starts the pit stop. Past 89 pixels on node -2, or anywhere on
        // -3, the car faces heading 0 and coasts at no more than 100000. Otherwise on node -2 it
        // faces heading 2 and throttles, or it brakes with an extra penalty if it is above 100000.
        if (track.pitSteering && carIndex == 0 && currentNode < -1)
        {
            if (speed <= 0)
            {
                track.startPitStop();
            } else
            {
                if (currentNode == -2 && (posX >> 10) > 89L || currentNode == -3)
                {
                    heading = 0;
                    updateDirection();
                    frame = heading;
                    throttling = false;
                    throttleRequested = false;
                    overspeed = true;
                    if (speed > 100000)
                        speed = 100000;
                } else
                if (currentNode == -2)
                {
                    heading = 2;
                    updateDirection();
                    frame = heading;
                    if (speed > 100000)
                    {
                        throttling = false;
                        throttleRequested = false;
                        overspeed = true;
                        penalty = 1;
                    } else
                    {
                        throttling = true;
                        throttleRequested = false;
                        overspeed = false;
                    }
                }
                steerLeft = false;
                steerRight = false;
            }
        }
        // Width that the car covers across the node's axis. It adds the projections of a 30-unit
        // forward vector and a 12-unit sideways vector onto node fields 5 and 6, then drops the
        // 10-bit scale.
        int footprint = track.dotProduct(dirX * 30, dirY * 30, track.nodes[trackIndex][5], track.nodes[trackIndex][6]) + track.dotProduct(dirY * 12, -dirX * 12, track.nodes[trackIndex][5], track.nodes[trackIndex][6]) >> 10;
        // The shift by 20 drops the 10-bit scale of both the position and the node axis. Half the
        // footprint is subtracted so spanStart and spanEnd bracket the car.
        spanStart = (int)((track.nodes[trackIndex][3] - posX) * track.nodes[trackIndex][5] + (track.nodes[trackIndex][4] - posY) * track.nodes[trackIndex][6] >> 20) - footprint / 2;
        spanEnd = spanStart + footprint;
        if (invulnerableTimer > 0)
            invulnerableTimer = (int)(invulnerableTimer - dt);
        // The speed before this frame's change decides whether tyre marks are laid, so the check
        // after moveCar uses the same value as the one before it.
        long startSpeed = speed;
        long skidX = 0L;
        long skidY = 0L;
        int skidDx = dirX;
        int skidDy = dirY;
        // Records the rear tyre point before the move, but only when braking or skidding on the
        // track at more than 180000, or braking while steering. The same test after the move draws
        // the marks between the two points.
        if ((overspeed || skidding) && currentNode != -1 && (startSpeed > 180000L || overspeed && (steerLeft || steerRight)))
        {
            if (skidding)
            {
                // While skidding, the rear point follows the rotating heading rather than the
                // travel direction in dirX and dirY.
                skidDx = track.sinTable[heading * 16] << 3;
                skidDy = -track.sinTable[heading * 16 + 64 & 0xff] << 3;
            }
            // The rear point lies 15 pixels back and 5 pixels to one side of the centre, because
            // 30 and 10 times a unit vector of 1024 are halved by the shift.
            skidX = posX + (skidDy * 10 - skidDx * 30 >> 1);
            skidY = posY - (skidDx * 10 + skidDy * 30 >> 1);
        }
        if (skidding)
        {
            // A skid keeps turning the car in steerDir. The rate is speed / 30000 ticks per
            // millisecond, so at 180000 the car rotates six times faster than when steering
            // normally.
            advanceAngle((speed / 30000) * steerDir * dt);
            speed = (int)(speed - 73440L * dt / 1000L);
            skidding = speed > 0;
            if (!skidding)
            {
                // A skid that runs out of speed puts the car back on the track.
                resetToTrack();
            } else
            if (carIndex == 0 && track.skidSoundTimer <= 0)
            {
                // skidSoundTimer holds off another skid sound for 577 ms.
                track.queueSound(0, 241, 1, false);
                track.skidSoundTimer = 577;
            }
        } else
        {
            if (steerLeft || steerRight)
            {
                // Steering above speedLimit starts a skid. skidding stays set, the car keeps
                // rotating in steerDir and loses 73440 per second until it stops and is put back
                // on the track.
                skidding = speed > speedLimit;
                steerDir = steerLeft ? -1 : 1;
                int prevHeading = heading;
                // Normal steering turns one tick per millisecond, which is one heading step every
                // 320 ms. dirX and dirY are rebuilt only when the heading step changes.
                advanceAngle(steerLeft ? -dt : dt);
                if (prevHeading != heading)
                    updateDirection();
            }
            // Throttle holds only while it is requested or already on, not braking, and on the
            // track.
            throttling = (throttling || throttleRequested) && !overspeed && currentNode != -1;
            // Without pitSteering, the player on nodes below -1 is forced to brake whenever it is
            // above 100000.
            if (!track.pitSteering && carIndex == 0 && currentNode < -1 && speed > 100000)
            {
                throttling = false;
                overspeed = true;
            }
            // Acceleration is 36720 per second and only works with energy left. Braking, or
            // running with no energy, takes off 51200 per second. A penalty adds 204800 per second
            // of extra braking.
            if (throttling && energy > 0)
            {
                speed = (int)(speed + 36720L * dt / 1000L);
                if (penalty != 0)
                    speed = (int)(speed + 257040L * dt / 1000L);
            }
            if (overspeed || energy <= 0)
            {
                speed = (int)(speed - 51200L * dt / 1000L);
                if (penalty != 0)
                    speed = (int)(speed - 204800L * dt / 1000L);
            }
            // Being off the road takes off 102400 per second. After this, speed is clamped to the
            // range 0 to maxSpeed.
            speed = (int)(speed - (offRoad == 0 ? 0 : 102400) * dt / 1000L);
            if (speed < 0)
                speed = 0;
            else
            if (speed > maxSpeed)
                speed = maxSpeed;
            // A car stopped off the road is put back on the track.
            if (speed <= 0 && offRoad != 0)
                resetToTrack();
        }
        // At 60000 damage the car is destroyed, unless it is already crashing or wrecked.
        if (damage >= 60000 && !wreckVisible && crashTimer <= 0)
            destroy(false);
        // Energy drains by half the pixel speed per second, plus 70 per second while throttling.
        // For example, at 200000 with the throttle on it drains 97 + 70 = 167 per second, and
        // 20000 lasts about two minutes.
        energy = (int)(energy - ((speed >> 10) / 2 + (throttling && energy > 0 ? 70 : 0)) * dt / 1000L);
        if (energy <= 0)
        {
            energy = 0;
            if (speed <= 0 && !wreckVisible && crashTimer <= 0)
                destroy(false);
        }
        // Damage grows by the pixel speed per second, and three times as fast while skidding.
        damage = (int)(damage + ((speed >> 10) + (skidding ? (speed >> 10) * 2 : 0)) * dt / 1000L);
        moveCar(dt);
        boolean skidDrawn = false;
        if (skidX != 0L && (overspeed || skidding) && currentNode != -1 && (startSpeed > 180000L || overspeed && (steerLeft || steerRight)))
        {
            if (skidding)
            {
                skidDx = track.sinTable[heading * 16] << 3;
                skidDy = -track.sinTable[heading * 16 + 64 & 0xff] << 3;
            }
            long tailX = posX + (skidDy * 10 - skidDx * 30 >> 1);
            long tailY = posY - (skidDx * 10 + skidDy * 30 >> 1);
            long dx = tailX - skidX;
            long dy = tailY - skidY;
            long lenX = Math.abs(dx / 4L);
            long lenY = Math.abs(dy / 4L);
            // Markers are spaced about 4 pixels apart along the longer axis. The +1 keeps at least
            // one step and avoids dividing by zero.
            int steps = (int)(Math.max(lenX, lenY) >> 10) + 1;
            long stepX = dx / steps;
            long stepY = dy / steps;
            // two tyre marks per step, written into the ring buffer of 200 points
            for (int s = 0; s <= steps; s++)
            {
                // Markers are stored as pixel shorts in the track's 200-entry ring. The second
                // mark of each pair is offset 10 pixels sideways, like a second tyre.
                track.markerX[track.markerIndex] = (short)(skidX + s * stepX >> 10);
                track.markerY[track.markerIndex] = (short)(skidY + s * stepY >> 10);
                track.markerIndex++;
                if (track.markerIndex >= 200)
                    track.markerIndex = 0;
                track.markerX[track.markerIndex] = (short)((skidX + s * stepX - skidDy * 10L) >> 10);
                track.markerY[track.markerIndex] = (short)((skidY + s * stepY + skidDx * 10L) >> 10);
                track.markerIndex++;
                if (track.markerIndex >= 200)
                    track.markerIndex = 0;
            }
            skidDrawn = true;
            if (carIndex == 0 && track.skidSoundTimer <= 0)
            {
                track.queueSound(0, 241, 1, false);
                track.skidSoundTimer = 577;
            }
        }
        // Trail marks that have finished their animation are hidden, and the rest keep animating.
        for (int i = 0; i < 5; i++)
            if (trailMarks[i].isFinished())
            {
                trailMarks[i].setVisible(false);
            } else
            {
                trailMarks[i].update(dt);
            }

        // When off the road or skidding, the point 23 pixels behind the car drops a new trail
        // mark. This happens once that point is more than about 22.6 pixels (the square root of
        // 512) from the last mark, reusing the five marks in turn.
        if (currentNode == -1 || skidDrawn || skidding)
        {
            int tx = track.sinTable[heading * 16] << 3;
            int ty = -track.sinTable[heading * 16 + 64 & 0xff] << 3;
            long newTrailX = (posX - tx * 46 / 2L) >> 10;
            long newTrailY = (posY - ty * 46 / 2L) >> 10;
            long dist = (newTrailX - trailX) * (newTrailX - trailX) + (newTrailY - trailY) * (newTrailY - trailY);
            if (dist > 512L)
            {
                trailX = (int)newTrailX;
                trailY = (int)newTrailY;
                trailMarks[trailIndex].setPosition(trailX, trailY);
                trailMarks[trailIndex].setFrame(0);
                trailMarks[trailIndex].setVisible(true);
                trailIndex++;
                if (trailIndex >= 5)
                    trailIndex = 0;
            }
        }
        // Ends the frame by clearing the steering flags, unless a skid is in progress.
        clearSteering();
    }

    /**
     * Adds ticks to angleFrac and carries each full 320 into heading, then wraps heading into 0 to
     * 15. The loops handle steps larger than 320, and the single wrap assumes the heading changes
     * by no more than 16 steps in one call.
     */
    public void advanceAngle(long step)
    {
        angleFrac = (int)(angleFrac + step);
        for (; angleFrac >= 320; angleFrac -= 320)
            heading++;

        for (; angleFrac < 0; angleFrac += 320)
            heading--;

        if (heading >= 16)
            heading -= 16;
        else
        if (heading < 0)
            heading += 16;
        frame = heading;
    }

    /**
     * Shortest signed turn from heading a to heading b, in the range -8 to 8. For example, a 15
     * and b 1 give -14, which becomes +2.
     */
    public int angleDiff(int a, int b)
    {
        int diff = b - a;
        if (diff > 8)
            diff -= 16;
        if (diff < -8)
            diff += 16;
        return diff;
    }

    public void updateDirection()
    {
        // sinTable has 256 entries for 16 headings, so the index steps by 16. Adding 64, a quarter
        // turn, gives the cosine, and the & 0xff wraps the index.
        dirX = track.sinTable[heading * 16] << 3;
        dirY = -track.sinTable[heading * 16 + 64 & 0xff] << 3;
        // For the car the screen follows, the camera target moves against the heading so that more
        // road shows ahead. For example, with a width of 240 and dirX 1024 the target is 120 - 84
        // = 36 pixels. The scroll speed reaches it in 1200 ms.
        if (carIndex == track.playerIndex)
        {
            track.targetScrollX = (track.screenWidth / 2 - (dirX * (track.screenWidth / 2 - 36) >> 10)) << 10;
            track.targetScrollY = (track.screenHeight / 2 - (dirY * (track.screenHeight / 2 - 36) >> 10)) << 10;
            track.scrollVelX = (track.targetScrollX - track.scrollX) / 1200;
            track.scrollVelY = (track.targetScrollY - track.scrollY) / 1200;
        }
    }

    public void updateLimits()
    {
        // The base limit is 160000 on level 1 and otherwise 200000, or 120000 when
        // track.slowRandom is set. Off the road, the limit is cut to 70%.
        speedLimit = track.slowRandom ? level != 1 ? 120000 : 160000 : level != 1 ? 200000 : 160000;
        if (offRoad != 0)
            speedLimit = speedLimit * 7 / 10;
        // Damage above 20000 cuts the top speed to 70%, and damage above 40000 to 30%. For
        // example, damage 25000 on a level other than 1 gives 140000.
        if (damage > 40000)
            maxSpeed = (level == 1 ? 160000 : 200000) * 3 / 10;
        else
        if (damage > 20000)
            maxSpeed = (level == 1 ? 160000 : 200000) * 7 / 10;
        else
            maxSpeed = level != 1 ? 200000 : 160000;
    }

    /**
     * A skid keeps its flags so that the turn and braking go on until the car stops.
     */
    public void clearSteering()
    {
        if (!skidding)
        {
            steerLeft = false;
            steerRight = false;
            throttling = false;
            overspeed = false;
        }
    }

    public void moveCar(long dt)
    {
        // posY + 237568 is the distance below the line at y = -232 pixels. A change of sign while
        // moving up marks a crossing of the finish line.
        int oldDepth = (int)(posY + 237568L);
        if (boostTime > 0)
        {
            // A boost pushes the car along boostDx and boostDy on top of its normal motion, until
            // boostTime runs out.
            boostTime = (int)(boostTime - dt);
            posX += boostDx * boostPower * dt / 1000L >> 10;
            posY += boostDy * boostPower * dt / 1000L >> 10;
        }
        posX += dirX * speed * dt / 1000L >> 10;
        posY += dirY * speed * dt / 1000L >> 10;
        int newDepth = (int)(posY + 237568L);
        if (speed > 0)
        {
            // The last on-track cell is kept in trackIndex, so findCell searches near it and a
            // reset returns there. The search covers 8 cells, or the whole track for the player on
            // nodes below -1.
            if (currentNode >= 0 && !skidding)
                trackIndex = currentNode;
            currentNode = track.findCell(posX >> 10, posY >> 10, trackIndex, carIndex == 0 && currentNode < -1 ? track.mapCellCount : 8);
            if (!skidding)
            {
                // Each quarter of the cell count sets one checkpoint bit. Cells beyond the last
                // full quarter give sector 4 and are ignored.
                int sector = trackIndex / (track.mapCellCount / 4);
                if (sector < 4)
                    checkpointMask |= 1 << sector;
                offRoad = currentNode != -1 ? 0 : 1;
                updateLimits();
            }
        }
        // crossing the finish line counts a lap only after all four sectors were visited
        if (oldDepth > 0 && newDepth < 0 && checkpointMask >= 15)
        {
            checkpointMask = 0;
            lapCount++;
            if (currentNode < 0)
                trackIndex = 7;
            if (carIndex == 0)
                track.maybeSpawnEvent();
            if (lapCount == track.lapTotal)
                track.finishRacer(carIndex);
            if (track.raceMode == 2 && lapCount > 0)
                track.updateLeader(carIndex);
        }
    }

    /**
     * Places the car at the middle of one edge of the trackIndex cell and faces it along the
     * cell's heading. A negative cell type uses the other edge and the opposite heading. If the
     * spot touches another racer, it steps back one cell, wrapping at 0, and tries again.
     */
    public void resetToTrack()
    {
        boolean blocked = false;
        do
        {
            int cell = track.cellTypes[trackIndex];
            posX = track.nodes[trackIndex][0];
            posY = track.nodes[trackIndex][1];
            if (cell > 0)
            {
                cell--;
                posX += (track.cellData[cell][4] + track.cellData[cell][6]) / 2;
                posY += (track.cellData[cell][5] + track.cellData[cell][7]) / 2;
                heading = track.cellData[cell][8];
            } else
            {
                int ci = -cell - 1;
                posX += (track.cellData[ci][0] + track.cellData[ci][2]) / 2;
                posY += (track.cellData[ci][1] + track.cellData[ci][3]) / 2;
                heading = track.cellData[ci][8] + 8;
                if (heading >= 16)
                    heading -= 16;
            }
            // The cell data is in pixels, so the result is moved into the fixed-point scale only
            // after the sums.
            posX <<= 10;
            posY <<= 10;
            for (int j = track.racerCount - 1; j >= 0; j--)
            {
                if (carIndex == j)
                    continue;
                blocked = track.racersTouch(carIndex, j);
                if (blocked)
                {
                    trackIndex--;
                    if (trackIndex < 0)
                        trackIndex = track.mapCellCount - 1;
                    break;
                }
            }

        } while (blocked);
        angleFrac = 160;
        // Waypoints continue from the node's stored waypoint, and the previous one wraps to the
        // last entry.
        nextWaypoint = track.nodes[trackIndex][2];
        prevWaypoint = nextWaypoint - 1;
        if (prevWaypoint < 0)
            prevWaypoint = track.waypoints.length - 1;
        currentNode = trackIndex;
        offRoad = currentNode != -1 ? 0 : 1;
        speed = 0;
        skidding = false;
        clearSteering();
        throttleRequested = false;
        updateLimits();
        frame = heading;
        updateDirection();
        // Gives three seconds of blinking invulnerability after each reset.
        invulnerableTimer = 3000;
    }

    public void spawn(int startLine, int difficulty)
    {
        // grid position: alternating left/right, one row every 30 pixels
        posX = startLine % 2 == 0 ? 36L : -36L;
        posY = -(7 - startLine) * 30;
        posX <<= 10;
        posY <<= 10;
        speed = 0;
        // Together with a full checkpoint mask, the first crossing of the line from the grid makes
        // this lap 0.
        lapCount = -1;
        checkpointMask = 15;
        invulnerableTimer = 0;
        respawnTimer = 0;
        angleFrac = 160;
        heading = 0;
        frame = heading;
        updateDirection();
        level = difficulty;
        damage = 0;
        maxSpeed = 200000;
        energy = 20000;
        currentNode = track.findCellAt(posX >> 10, posY >> 10);
        trackIndex = currentNode;
        offRoad = currentNode != -1 ? 0 : 1;
        updateLimits();
        clearSteering();
        throttleRequested = false;
        removed = false;
        wreckVisible = false;
        crashTimer = 0;
        blinkPeriod = 0;
        skidding = false;
        nextWaypoint = 1;
        prevWaypoint = 0;
        // One span pair for each other racer, which is what scanAhead fills in.
        laneSpans = new int[(track.racerCount - 1) * 2];
        for (int i = 0; i < 5; i++)
            trailMarks[i].setVisible(false);

        trailIndex = 0;
        trailX = 0;
        trailY = 0;
    }

    /**
     * Gives the car a result slot. It scans racerOrder from the end for the last free (negative)
     * entry, stores the car and a time of hour -1 there, and sets lapCount to minus that slot. It
     * then either shows the wreck animation or starts a three-second blinking crash that begins at
     * a 400 ms period.
     */
    public void destroy(boolean instant)
    {
        int r;
        for (r = track.racerCount - 1; track.racerOrder[r] >= 0; r--);
        lapCount = -r;
        track.racerOrder[r] = carIndex;
        track.lapTimeHour[r] = -1;
        track.lapTimeMin[r] = 0;
        track.lapTimeSec[r] = 0;
        track.lastOpenPlace--;
        if (instant)
        {
            wreckSprite.setFrame(0);
            wreckSprite.setPhase(0);
            wreckVisible = true;
        } else
        {
            crashTimer = 3000;
            blinkPeriod = 400;
        }
    }

    /**
     * AI driving for one frame. It runs while the car has enough energy and little damage, or is
     * away from the last cells, or the player is away from the start area. Otherwise the car waits
     * in a pit stop.
     */
    public void steerAI(long dt)
    {
        if (skidding || removed)
            return;
        if (energy > 10000 && damage < 20000 || currentNode <= track.mapCellCount - 5 || track.racers[0].trackIndex <= 8 || track.racers[0].trackIndex >= track.mapCellCount - 13)
        {
            short wp[] = track.waypoints[nextWaypoint];
            long dx = wp[0] - (posX >> 10);
            long dy = wp[1] - (posY >> 10);
            // The target is passed once the car is no longer in front of it along the waypoint's
            // heading (field 6). The car then aims at the next waypoint, wrapping to 0.
            if (dx * (track.sinTable[wp[6] * 16 & 0xff] << 3) + dy * (-track.sinTable[wp[6] * 16 + 64 & 0xff] << 3) <= 0L)
            {
                prevWaypoint = nextWaypoint;
                nextWaypoint++;
                if (nextWaypoint >= track.waypoints.length)
                    nextWaypoint = 0;
                wp = track.waypoints[nextWaypoint];
                dx = wp[0] - (posX >> 10);
                dy = wp[1] - (posY >> 10);
            }
            long distSq = dx * dx + dy * dy;
            short prev[] = track.waypoints[prevWaypoint];
            // Cross product with the previous waypoint's direction (fields 3 and 4). Its sign
            // tells which side of that line the car is on.
            long side = (prev[0] - (posX >> 10)) * prev[4] - (prev[1] - (posY >> 10)) * prev[3];
            int diff = angleDiff(heading, prev[2]);
            // True when the car already turns toward the previous waypoint's heading from the side
            // it is on, so it is correcting itself.
            boolean prevBias = diff != 0 && (side < 0L && diff < 0 || side > 0L && diff > 0);
            // The lane gap must be fresh before the throttle and steering decisions read laneMin
            // and laneMax.
            scanAhead();
            updateThrottle(dt, distSq, prevBias, diff);
            steerTowardLane(dt, side, prevBias, diff);
        } else
        {
            // pit stop: wait a while depending on spent energy, then refill and repair
            respawnTimer = (20000 - energy) / 1250 * 1000;
            respawnTimer += 6000 - Resources.randomInt(2000);
            energy = 20000;
            damage = 0;
        }
    }

    /**
     * Returns to the track when off the road and far from the line (0x19000 is 100 pixels in side
     * units), or when stopped. It does not steer above speedLimit, which would start a skid.
     */
    public void steerTowardLane(long dt, long side, boolean prevBias, int diff)
    {
        if (offRoad != 0 && (!prevBias && Math.abs(side) > 0x19000L || speed <= 0))
        {
            resetToTrack();
            return;
        }
        if (speed > speedLimit)
            return;
        int nodeHeading;
        if (track.cellTypes[trackIndex] > 0)
        {
            nodeHeading = track.cellData[track.cellTypes[trackIndex] - 1][8];
        } else
        {
            nodeHeading = track.cellData[-track.cellTypes[trackIndex] - 1][8] + 8;
            if (nodeHeading >= 16)
                nodeHeading -= 16;
        }
        int headingDiff = angleDiff(heading, nodeHeading);
        // Ticks needed to turn to the node heading. This is the rest of the current step plus 320
        // for each further step. For example, two steps right from angleFrac 100 need 220 + 320 =
        // 540.
        int angleTicks = (headingDiff < 0 ? angleFrac : 320 - angleFrac) + (Math.abs(headingDiff) - 1) * 320;
        // Speed across the node axis, in pixels per second.
        int crossSpeed = Math.abs((dirX * speed >> 20) * track.nodes[trackIndex][5] + (dirY * speed >> 20) * track.nodes[trackIndex][6]);
        // Milliseconds until the car reaches the edge of a neighbour on each side, with a 5-pixel
        // margin. If that comes before the turn back to the road heading could finish, the car
        // steers away now.
        long timeLeft = (Math.abs(blockedMin + 5 - spanStart) << 10) * 1000 / (crossSpeed != 0 ? crossSpeed : 1);
        long timeRight = (Math.abs(spanEnd - (blockedMax + 5)) << 10) * 1000 / (crossSpeed != 0 ? crossSpeed : 1);
        if (headingDiff > 0 && timeLeft < angleTicks)
        {
            steerLeft = false;
            steerRight = true;
        } else
        if (headingDiff < 0 && timeRight < angleTicks)
        {
            steerLeft = true;
            steerRight = false;
        } else
        {
            // The same test against the edges of the chosen lane gap. After that the car moves
            // into the gap, then lines up with the previous waypoint's heading when near it, or
            // steers back toward the line.
            timeLeft = (Math.abs(laneMin + 5 - spanStart) << 10) * 1000 / (crossSpeed != 0 ? crossSpeed : 1);
            timeRight = (Math.abs(spanEnd - (laneMax + 5)) << 10) * 1000 / (crossSpeed != 0 ? crossSpeed : 1);
            if (headingDiff > 0 && timeLeft < angleTicks)
            {
                steerLeft = false;
                steerRight = true;
            } else
            if (headingDiff < 0 && timeRight < angleTicks)
            {
                steerLeft = true;
                steerRight = false;
            } else
            if (spanStart < laneMin + 5 && laneMax > laneMin && headingDiff >= 0)
            {
                steerRight = true;
                steerLeft = false;
            } else
            if (spanEnd > laneMax - 5 && laneMax > laneMin && headingDiff <= 0)
            {
                steerRight = false;
                steerLeft = true;
            } else
            if (Math.abs(side >> 10) <= 10L && offRoad == 0)
            {
                if (currentNode >= 0 && diff != 0)
                {
                    steerLeft = diff < 0;
                    steerRight = !steerLeft;
                } else
                if (!steerLeft && !steerRight)
                {
                    // With no reason to turn, it steers only when angleFrac is more than one frame
                    // of ticks from 160. This brings the angle back to the middle of the heading
                    // step without overshooting.
                    steerRight = angleFrac + dt < 160L && angleFrac - dt <= 160L;
                    steerLeft = angleFrac + dt >= 160L && angleFrac - dt > 160L;
                }
            } else
            if (!prevBias)
            {
                steerLeft = side > 0L;
                steerRight = !steerLeft;
            }
            // The car never steers past the edges of the gap, within 5 pixels.
            steerLeft = steerLeft && spanStart > laneMin + 5;
            steerRight = steerRight && spanEnd < laneMax - 5;
        }
    }

    public void updateThrottle(long dt, long distSq, boolean prevBias, int diff)
    {
        // With no free gap, or when off the road and four or more steps off the heading while not
        // correcting, the car brakes.
        if (laneMin == laneMax || !prevBias && offRoad != 0 && (diff >= 4 || diff <= -4))
        {
            overspeed = true;
            throttling = false;
            return;
        }
        int targetSpeed = speedLimit;
        int turnSteps = angleDiff(heading, track.waypoints[nextWaypoint][2]);
        if (turnSteps != 0)
        {
            int turnTicks = (turnSteps < 0 ? angleFrac : 320 - angleFrac) + Math.abs(turnSteps) * 320;
            // This is the speed that covers waypoint field 5 in pixels during the time a turn of
            // turnSteps headings takes. For example, field 100, two steps and angleFrac 160 give 800
            // ticks, and 102400 / 800 * 1000 = 128000.
            int cornerSpeed = Math.abs((track.waypoints[nextWaypoint][5] << 10) / (turnTicks != 0 ? turnTicks : 1)) * 1000;
            if (cornerSpeed > targetSpeed)
                cornerSpeed = targetSpeed;
            if (cornerSpeed > maxSpeed)
                cornerSpeed = maxSpeed;
            if (speed > cornerSpeed)
            {
                // braking distance needed to slow down to the corner speed
                int brakeDist = ((speed - cornerSpeed) * 1000 / 51200 * ((speed + cornerSpeed) / 2) >> 10) / 1000;
                if (brakeDist * brakeDist >= distSq)
                    targetSpeed = cornerSpeed;
            }
        }
        // Throttles if one more frame of acceleration, minus off-road drag, still stays below the
        // target, and brakes when above it. Between the two, the flags are left as they are.
        if (speed - (offRoad == 0 ? 0 : 102400) * dt / 1000L + 36720L * dt / 1000L < targetSpeed)
        {
            throttling = true;
            overspeed = false;
        } else
        if (speed > targetSpeed)
        {
            overspeed = true;
            throttling = false;
        }
    }

    // Collects the lateral spans occupied by nearby cars and picks the free gap closest to this car.
    public void scanAhead()
    {
        // The lane runs from -6 to 102 pixels. Both blocked bounds start at these outer edges.
        laneMin = -6;
        laneMax = 102;
        blockedMin = laneMin;
        blockedMax = laneMax;
        for (int i = laneSpans.length - 1; i >= 0; i--)
            laneSpans[i] = 0;

        int blocked = 0;
        for (int i = track.racers.length - 1; i >= 0; i--)
        {
            if (i == carIndex)
                continue;
            // Only racers from one cell behind to five ahead count. The wide tests also accept
            // differences near a full lap, for racers across the wrap of the cell index.
            int nodeDiff = track.racers[i].trackIndex - trackIndex;
            if ((nodeDiff > 5 || nodeDiff < -1) && nodeDiff < track.mapCellCount - 2 && nodeDiff > -(track.mapCellCount - 5))
                continue;
            Car other = track.racers[i];
            int dxOff = (int)(other.posX - posX) >> 10;
            int dyOff = (int)(other.posY - posY) >> 10;
            int forward = (dxOff * dirX + dyOff * dirY) >> 10;
            // Ignores cars 65 or more pixels behind.
            if (forward <= -65)
                continue;
            // Cars within 50 pixels ahead narrow blockedMin and blockedMax to the nearest span on
            // each side.
            if (forward < 50)
            {
                if (other.spanStart >= spanEnd && other.spanStart < blockedMax)
                    blockedMax = other.spanStart;
                if (other.spanEnd <= spanStart && other.spanEnd > blockedMin)
                    blockedMin = other.spanEnd;
            }
            int otherVX = other.dirX * other.speed >> 10;
            int otherVY = other.dirY * other.speed >> 10;
            int closing = (dirX * otherVX + dirY * otherVY) >> 10;
            // Cars 60 or more pixels ahead are ignored unless this car closes on them within about
            // three seconds. forward << 20 divided by the closing speed is in milliseconds times
            // 1.024.
            if (forward >= 60 && (speed - closing <= 0 || (forward << 20) / (speed - closing) >= 3000))
                continue;
            int k = 0;
            do
            {
                // An empty pair takes the span as a new entry. Otherwise, a span that overlaps an
                // entry extends that entry instead of adding one.
                if (laneSpans[k] == laneSpans[k + 1])
                {
                    laneSpans[k] = other.spanStart;
                    laneSpans[k + 1] = other.spanEnd;
                    blocked++;
                    break;
                }
                if (other.spanStart >= laneSpans[k] && other.spanStart <= laneSpans[k + 1])
                {
                    if (other.spanEnd > laneSpans[k + 1])
                        laneSpans[k + 1] = other.spanEnd;
                    break;
                } else
                if (other.spanEnd >= laneSpans[k] && other.spanEnd <= laneSpans[k + 1])
                {
                    if (other.spanStart < laneSpans[k])
                    {
                        laneSpans[k] = other.spanStart;
                        break;
                    }
                } else
                if (other.spanStart < laneSpans[k] && other.spanEnd > laneSpans[k + 1])
                {
                    laneSpans[k] = other.spanStart;
                    laneSpans[k + 1] = other.spanEnd;
                    break;
                }
                k += 2;
            } while (k < laneSpans.length);
        }

        if (blocked <= 0)
            return;
        if (blocked > 1)
        {
            // Bubble sort of the used pairs by their start, so the gaps can be read from left to
            // right.
            for (int i = 1; i < blocked; i++)
            {
                for (int j = blocked - 1; j >= i; j--)
                    if (laneSpans[j * 2] < laneSpans[(j - 1) * 2])
                    {
                        int tmpMin = laneSpans[j * 2];
                        laneSpans[j * 2] = laneSpans[(j - 1) * 2];
                        laneSpans[(j - 1) * 2] = tmpMin;
                        int tmpMax = laneSpans[j * 2 + 1];
                        laneSpans[j * 2 + 1] = laneSpans[(j - 1) * 2 + 1];
                        laneSpans[(j - 1) * 2 + 1] = tmpMax;
                    }

            }

        }
        laneMin = -1;
        laneMax = -1;
        int bestGap = -1;
        int mid = (spanStart + spanEnd) / 2;
        // A gap counts only if it is wider than 12 pixels. Among those, the one whose nearer edge
        // is closest to the car's middle wins. The space before the first span becomes lane 1 up
        // to the span's start minus 1.
        for (int i = 0; i < blocked; i++)
            if (i == 0)
            {
                if (laneSpans[0] > 12)
                {
                    laneMin = 1;
                    laneMax = laneSpans[0] - 1;
                    bestGap = Math.abs(laneSpans[0] - mid);
                }
            } else
            if (laneSpans[i * 2] - laneSpans[(i - 1) * 2 + 1] > 12)
            {
                int gap = Math.min(Math.abs(laneSpans[i * 2] - mid), Math.abs(laneSpans[(i - 1) * 2 + 1] - mid));
                if (gap < bestGap || bestGap < 0)
                {
                    laneMin = laneSpans[(i - 1) * 2 + 1] + 1;
                    laneMax = laneSpans[i * 2] - 1;
                    bestGap = gap;
                }
            }

        // The space after the last span counts if that span ends before 72. The lane then runs up
        // to 95.
        if (laneSpans[(blocked - 1) * 2 + 1] < 72)
        {
            int gapSize = Math.abs(laneSpans[(blocked - 1) * 2 + 1] - mid);
            if (gapSize < bestGap || bestGap < 0)
            {
                laneMin = laneSpans[(blocked - 1) * 2 + 1] + 1;
                laneMax = 95;
                bestGap = gapSize;
            }
        }
    }


}
