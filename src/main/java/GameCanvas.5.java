/*
 * Runs the core of a pseudo-3D racing game on a FullCanvas. updateTrackEvents walks paired track
 * entries to start curves, hills, slopes and sprite groups as the player's segment advances.
 * updateRoadCurve turns the active hill and curve into per-row road offsets and a horizon row.
 * updateCars moves the player and AI cars, resolves collisions, counts finish-line crossings and
 * orders every car by distance. Lap times are read from clock, the best lap is kept in bonusFlag
 * and ranked by updatePosition, and drawLapHud paints the result; all methods share instance
 * fields indexed by car, with slot 0 the player.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game canvas: race timing, lap and position tracking, road curves and hills,
// track events, car movement and the lap HUD.
public class GameCanvas extends FullCanvas {
    public static int difficulty = 6;
    long clock;
    long elapsedTime;
    long lastCheck;
    int raceStarted;
    int startStep;
    int startDelay;
    /**
     * Clock value at the last finish-line crossing; each lap time is measured from it.
     */
    long lapStartTime;
    /**
     * Best lap time in clock units, where 0 means no lap has been completed yet; updatePosition
     * and updateLapPositions both test for that 0.
     */
    long bonusFlag;
    /**
     * Set to four seconds after a lap completes, and egTimer to five seconds after the race ends,
     * both relative to clock.
     */
    long stateTimer;
    int roadAngle;
    int headingOffset;
    /**
     * Hill phase angle in degrees, kept in 0..359; updateRoadCurve lowers it by the speed steps
     * each frame while a hill is active.
     */
    int heading;
    /**
     * Reused by updateRoadCurve as a running hill-phase counter per depth row, not as a speed
     * limit.
     */
    int maxSpeed;
    /**
     * Starts at 280 when a hill begins and falls with speed; below -270 the hill ends.
     */
    int countdownTicks;
    /**
     * Nonzero while a hill is active; it also divides the hill height, so only values of at least
     * 200 from the track data reach it.
     */
    int hillScale;
    int racePosition;
    int crashFlag;
    int gameState;
    int trackIndex;
    int bumpFlag;
    int checkpointFlag;
    /**
     * Laps needed for a full race; the finish is detected on crossing number lapCount + 1.
     */
    int lapCount;
    long egTimer;
    int roadCount;
    int gripMode;
    int displayMode;
    int menuIndex;
    int raceLost;
    int counter;
    /**
     * Running championship totals for eight drivers, slot 0 being the player.
     */
    int[] championshipPoints = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Driver indices sorted by championship points, highest first, rebuilt after each counted
     * race.
     */
    int[] sortedRanks = {0, 1, 2, 3, 4, 5, 6, 7};
    int steerTimer;
    int steerDelay;
    int[] trackScores;
    int[] lapPositions;
    int[] eventIndex;
    /**
     * Flat list of (segment, value) pairs read by cTrack and slopePos, which always step by 2.
     */
    int[] track;
    int carCount;
    int[] carTypes;
    int[] carLaneX;
    int[] lastCarX;
    int[] sortedRanks3;
    int[] steerFrame;
    /**
     * Only slot 0 is used here, counting the player's finish-line crossings.
     */
    int[] lapCounter;
    int[] carSpeed;
    int[] totalDistance;
    int[] carDistance;
    int[] sortedRanks2;
    int[] carDepth;
    /**
     * Lateral lane value of each AI car, kept near -250..250 by the curve drift.
     */
    int[] carLane;
    int[] earnedScore;
    int heading2;
    int[] depthCurve;
    int[] raceMarkers;
    int[] curveTable;
    /**
     * Vertical offset of each of the 110 nearest road rows, filled while a hill is active and zero
     * otherwise.
     */
    int[] rLanes;
    int roadOffsetX;
    int[] depthTable;
    int segmentLength;
    int horizonY;
    int horizonRow;
    int[] carSegment;
    /**
     * While nonzero, AI cars neither collide with the player nor change speed.
     */
    int crashLock;
    /**
     * Sixteen progress counters in 1/16 units of segmentLength; only counter 0 triggers sprite
     * events.
     */
    int[] segmentProgress;
    int curveDepth;
    int curveProgress;
    int curveLimit;
    int roadSlope;
    int curveAngle;
    int steerDir;
    int eventCounter;
    int updateCnt;
    int cTrack;
    int slopePos;
    int curve;
    int curveActive;
    int timerOn;
    static final int MAX_LIST = 25;
    Random random;
    int[] carSpriteData;
    int playerShift;
    int lapTimeOffset;
    public static int currentTile = 0;
    short[] sinTable;
    short[] cosTable;

    /**
     * Starts a race: lastCheck is set to clock so accumulateTime measures from this moment, and
     * the four race markers are cleared.
     */
    private void reset() {

        raceStarted = 1;
        lastCheck = clock;

        for (int i = 0; i < 4; i++) {
            raceMarkers[i] = 0;
        }

        startStep = 0;
        startDelay = 0;
        stopSound(0);
    }
    /**
     * Adds the time since lastCheck to elapsedTime; it depends on lastCheck having been set first,
     * as reset does.
     */
    private void accumulateTime() {
        elapsedTime += (clock - lastCheck);
    }

    /**
     * Draws a dark lap panel, a white box for the lap digit and a red box for the position, all
     * shifted down by y.
     */
    private void drawLapHud(Graphics g, int y) {
        int x = 0;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x243949);
        g.fillRect(2, 2 + y, 66, 14);
        g.setColor(0xFFFFFF);
        g.fillRect(24 + x, 2 + y, 12, 14);
        g.setColor(0x63010E);
        g.fillRect(66, 2 + y, 16, 14);
        drawColoredText(g, "LAP", 4, 4 + y, 0xFFFFFF);
        // The shown lap is kept in range: before the first crossing or in gameState 2 it reads 1,
        // and after the last lap it stays at lapCount instead of lapCount + 1.
        if (lapCounter[0] < 1 || gameState == 2) {
            drawColoredText(g, "1", 26 + x, 4 + y, 0);
        } else if (lapCounter[0] > lapCount) {
            drawColoredText(g, "" + lapCount, 26 + x, 4 + y, 0);
        } else {
            drawColoredText(g, "" + lapCounter[0], 26 + x, 4 + y, 0);
        }
        drawColoredText(g, "OF", 40, 4 + y, 0xFFFFFF);
        // In gameState 2 the race has a single lap, so the total reads 1.
        if (gameState == 2) {
            drawColoredText(g, "1", 56, 4 + y, 0xFFFFFF);
        } else {
            drawColoredText(g, "" + lapCount, 56, 4 + y, 0xFFFFFF);
        }
        drawColoredText(g, "" + racePosition, 72, 4 + y, 0xFFFFFF);
    }
    // Ranks the best lap against the seven reference times of the current track.
    private void updatePosition() {
        // Each of the seven reference times beaten moves the position down by one, for example a
        // lap slower than three of them gives position 4.
        racePosition = 1;
        // No completed lap yet: the player is ranked last.
        if (bonusFlag == 0L) {
            racePosition = 8;
            counter = 0;
            crashFlag = 8;
            return;
        }
        for (int i = 0; i < 7; i++) {
            // Reference times for a track sit in a block of 8 starting at trackIndex * 8, of which
            // only the first 7 are compared.
            if (bonusFlag > GameData.bestTimes[i + trackIndex * 8]) {
                racePosition++;
            }
        }
        counter = 1;
        crashFlag = racePosition;
    }
    /**
     * Takes a time in thousandths, drops it to hundredths, then splits it into whole minutes (held
     * in millis), seconds and hundredths, e.g. 83450 becomes 8345 hundredths, 1 minute, 23 seconds
     * and 45 hundredths, giving "1:23:45".
     */
    private final String formatTime(long l) {
        l /= 10;
        long curTime = l;
        long millis = curTime / 6000;
        long sec = curTime / 100 - 60 * millis;
        long msOnly = curTime - ((sec * 100) + (millis * 6000));
        String secString = sec < 10 ? (":0" + sec) : (":" + sec);
        String msString = msOnly < 10 ? (":0" + msOnly) : (":" + msOnly);
        // Past 60000 hundredths, which is ten minutes, the hundredths field is left out.
        if (curTime > 60000) {
            return "" + millis + secString;
        }
        return "" + millis + secString + msString;
    }
    private void updateRoadCurve() {
        int roadWidth = 1;
        int roadOffset = 0;
        int index = -1;
        int background = 0;
        int roadOffset2 = lapTimeOffset;
        int zstep = 232;
        int screenZ = hillScale;
        int oldAngle = -999;
        int isNegative = -1;
        int roadCurve = 0;
        // Rebuilds the hill profile each frame from scratch, so rows that the depth loop does not
        // reach stay flat.
        if (hillScale > 0) { // Hill active
            /* Reset the road */
            for (int z = 0; z < 110; z++) {
                rLanes[z] = 0;
            }
            // Speed is in 1/64 steps of hill angle per frame, with at least one step while moving,
            // e.g. speed 200 gives 3 steps.
            int steps = carSpeed[0] >> 6; // Carspeed / 64
            if (steps == 0 && carSpeed[0] > 0) {
                /* Always one step */
                steps = 1;
            }
            headingOffset = 0;
            heading += -steps;
            if (heading < 0) {
                /* Correct heading angle */
                heading += 360;
            }
            countdownTicks += -steps;  // Countdown ticks with speed
            if (countdownTicks < -270) {
                /* Hill passed */
                hillScale = 0;
            }
            maxSpeed = countdownTicks;
            int tangleiter = heading;
            // Walks screen depths 230..469; a row of the road is processed only when depthTable
            // moves to a new value, so repeated depths are written once.
            for (int z = 230; z < 470; z++) {
                if (depthTable[z] != oldAngle) {
                    // Shifts the phase by 90 degrees into the sine table, then wraps it into
                    // 0..359.
                    int angle = tangleiter - 90;
                    if (angle < 0) {
                        angle += 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    int posZ = depthTable[z] + headingOffset;
                    // Row indices wrap at 510, and only the nearest 110 rows are stored.
                    if (posZ >= 510) {
                        posZ = posZ - 510;
                    }
                    if (posZ < 110) {
                        // The hill covers 331 steps of the phase counter; outside them the road
                        // stays flat.
                        if (maxSpeed > 330 || maxSpeed < 0) {
                            /* Outside the hill: flat road */
                            rLanes[posZ] = 0;
                            rLanes[posZ + 1] = 0;
                            rLanes[posZ + 2] = 0;
                        } else {
                            // Height grows as hillScale shrinks; with a sine entry of 0 and
                            // hillScale 256 it is -25600 / 256 = -100.
                            int h = (-100 * sinTable[angle]) / screenZ - 25600 / screenZ;

                            // The same height is written to three neighbouring rows because one
                            // depth step may span several rows.
                            rLanes[posZ] = h;
                            rLanes[posZ + 1] = h;
                            rLanes[posZ + 2] = h;
                            if (posZ == 3) {
                                // Keeps the phase that reached row 3 so rows 0..2 can be filled
                                // from it below.
                                isNegative = tangleiter;
                            }
                        }
                    }
                    oldAngle = depthTable[z];
                }
                tangleiter++;
                maxSpeed++;
            }
            if (isNegative != 0) {
                /* Fill the nearest rows from the angle found at row 3 */
                for (int x = 2; x >= 0; x--) {
                    isNegative -= 5;
                    int angle = isNegative - 90;
                    if (angle < 0) {
                        angle += 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    rLanes[x] = (-100 * sinTable[angle]) / screenZ - 25600 / screenZ;
                }

            }
        }
        int posZ;

        // Without a hill the horizon stays at row 132 of the screen.
        horizonY = 132;
        horizonRow = 0;

        if (hillScale > 0) {
            horizonY = 1000;

            // The horizon is the row whose screen position, road angle plus hill offset plus row
            // number, is smallest.
            for (posZ = 0; posZ < 110; posZ++) {
                if (roadAngle + rLanes[posZ] + posZ < horizonY) {
                    horizonY = roadAngle + rLanes[posZ] + posZ;
                    horizonRow = posZ;
                }
            }
        }
        // Traces a quarter circle of 90 degrees: the sine term gives the sideways shift scaled by
        // curve, and the cosine term picks the curveTable index from curveDepth.
        for (posZ = 0; posZ < 90; posZ++) {
            int s = (sinTable[posZ] * curve) / 256;
            int d = (cosTable[posZ] * curveDepth) / 256;
            // Two adjacent entries are filled per degree; with curveDepth 0 every write lands on
            // indices 0 and 1.
            curveTable[curveDepth - d] = s - curve;
            curveTable[curveDepth - d + 1] = s - curve;
        }
    }
    private void updateTrackEvents() {
        int carSpeed2 = carSpeed[0];
        // Spawn point for new sprites: the player's distance in 1/16 units plus 300 depth units
        // ahead.
        updateCnt = ((carDistance[0] >> 4) + 300);
        if (slopePos < track.length) {
            // Slope entries take effect one segment ahead of the player's current segment; values
            // of 200 or more are hills and leave roadSlope as it is.
            if (track[slopePos] == carSegment[0] + 1) {
                if (track[slopePos + 1] < 200) {
                    roadSlope = -track[slopePos + 1];
                }
                slopePos = slopePos + 2;
            }
        }
        // Acts when the player reaches the segment of the next pair; the pair's value picks a
        // hill, a curve or, when 0, the end of the current curve.
        if (track[cTrack] == carSegment[0]) {
            // Every other pair, counting by pair index, is a checkpoint that shows popup 1 unless
            // checkpointFlag was set.
            if ((cTrack >> 1 & 1) == 0) {
                if (checkpointFlag == 0) {
                    addPopup(1, 75);
                }
                checkpointFlag = 0;
            }
            if (track[cTrack + 1] != 0) {
                // Values of 65536 and above also carry a heading in their low 12 bits.
                if (track[cTrack + 1] >= 65536) {
                    heading2 = track[cTrack + 1] & 4095;
                }
                // Values of 200 or more start a hill whose scale is the value itself, so heading
                // and countdownTicks restart at the hill's start.
                if (track[cTrack + 1] >= 200) { // hill
                    countdownTicks = 280;
                    heading = 290;
                    hillScale = track[cTrack + 1];
                } else { // curve
                    curveActive = 1;
                    curve = track[cTrack + 1];
                    curveDepth = 0;
                    curveProgress = 0;
                    curveLimit = 100;
                    curveAngle = 270;
                }
            } else {
                curveActive = 0;
            }
            cTrack = cTrack + 2;
            if (cTrack >= track.length) {
                curveLimit = 100;
                curveAngle = 270;
            }

        }
        // Each counter rolls over once it passes segmentLength in 1/16 units, e.g. segmentLength
        // 100 rolls over at 1600 and keeps the remainder.
        curveProgress += carSpeed2;
        for (int id = 0; id < 16; id++) {
            segmentProgress[id] += carSpeed2;
            if ((segmentProgress[id] >> 4) >= (segmentLength)) {
                segmentProgress[id] -= ((segmentLength) << 4);
                if (id == 0) {
                    eventCounter++;
                    // On the 63rd segment event the timer is switched off.
                    if (eventCounter == 63) {
                        timerOn = 0;
                    }
                    if (eventCounter < eventIndex.length) {
                        if (eventIndex[eventCounter] != 0) {
                            // Each sprite group is a run of triples: type, distance offset from
                            // updateCnt and a third value passed through to addSprite.
                            for (int i = 0; i < GameData.spriteGroups[eventIndex[eventCounter]].length; i += 3) {
                                addSprite(GameData.spriteGroups[eventIndex[eventCounter]][i],
                                        updateCnt + GameData.spriteGroups[eventIndex[eventCounter]][i + 1] << 4,
                                        GameData.spriteGroups[eventIndex[eventCounter]][i + 2]);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateCars(Graphics g) {
        int maxRoad = rLanes[3];
        int[] minPos = new int[]{-11, -8, -6, -4};
        int[] laneRot = new int[]{-15, -10, -6, -6};
        int[] maxYPos = new int[]{-66, -46, -36, -26};
        for (int ii1 = 0; ii1 < carCount; ii1++) {
            int i = ii1;
            if (carTypes[i] != -1) {
                switch (carTypes[i]) {
                    case 0: // player
                        carDistance[i] += carSpeed[i];
                        // Maps steerDir to a sprite frame, e.g. -4 gives 6, 0 gives 7 and 4 gives
                        // 8.
                        steerFrame[0] = (steerDir + 28) / 4;
                        carDepth[i] = 20;
                        totalDistance[0] += carSpeed[0];
                        break;
                    case 1: // ai car
                    {
                        // One lap length per track, indexed by trackIndex, used to wrap distances
                        // between laps.
                        int[] AI = new int[]{345000, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500};
                        // distance ahead of the player, wrapped by the lap length
                        carDepth[i] = carDistance[i] - carDistance[0] >> 4;
                        if (carDistance[0] - carDistance[i] >= AI[trackIndex]) {
                            carDepth[i] = 2000 - (carDistance[0] - carDistance[i] - AI[trackIndex]) >> 4;
                        }
                        if (carDistance[i] - carDistance[0] >= AI[trackIndex]) {
                            carDepth[i] = carDistance[i] - carDistance[0] - AI[trackIndex] >> 4;
                        }
                        if (carDistance[i] - carDistance[0] >= (AI[trackIndex] << 1)) {
                            carDepth[i] = carDistance[i] - carDistance[0] - (AI[trackIndex] << 1) >> 4;
                        }
                        int horTrack = carDepth[i];
                        if (horTrack < 0) {
                            horTrack = 0;
                        } else if (horTrack > 300) {
                            horTrack = 300;
                        }
                        // Clamps the depth to 0..300 and looks up the screen scale s for it; the x
                        // position then combines the lane scaled by s, the curve shift at s and
                        // the road offset.
                        int s = depthTable[469 - horTrack];
                        int k = 175 + s * carLane[i] / 100 + (carLane[i] >> 5);
                        carLaneX[i] = k + depthCurve[s] + roadOffsetX;
                        // Beyond depth 50 during a curve, AI cars drift 10 lane units per frame
                        // toward the inside, staying within -250..250.
                        if (carDepth[i] >= 50 && curveDepth > 0) {
                            if (curve < 0) {
                                if (carLane[i] < 250) {
                                    carLane[i] += 10;
                                }
                            } else if (curve > 0) {
                                if (carLane[i] > -250) {
                                    carLane[i] += -10;
                                }
                            }
                        }
                        // A hit needs the car within depth 0..49 and its x within 25 pixels of the
                        // player's position at 88 + playerShift.
                        if (carDepth[i] > 0 && carDepth[i] < 50 && crashLock == 0
                                && (carLaneX[i] - (88 + playerShift)) < 26
                                && (carLaneX[i] - (88 + playerShift)) > -26) { // Collision
                            // Very close cars, depth below 20, are shifted 60 lane units toward
                            // the centre instead of slowing the player.
                            if (carDepth[i] < 20) {
                                if (carLane[i] < 0) {
                                    carLane[i] += 60;
                                }
                                else {
                                    carLane[i] += -60;
                                }
                            }
                            else if (carSpeed[0] > carSpeed[i]) {
                                // A faster player is held just behind the car, 16 below its speed,
                                // with a 1 in 16 chance of setting bumpFlag.
                                carSpeed[0] = carSpeed[i] - 16;
                                steerTimer = 0;
                                steerDelay = 0;
                                if ((random.nextInt() & 15) == 0 && bumpFlag == 0) {
                                    bumpFlag = 1;
                                }
                            }
                            // A car that was outside the 26-pixel band last frame hit the player
                            // from the side, so the player is pushed away by 40 pixels plus its
                            // own last sideways movement.
                            if (((lastCarX[i] - (88 + playerShift)) >= 26 || (lastCarX[i] - (88 + playerShift)) <= -26)
                                    && carDepth[i] >= 20) {
                                steerTimer = 0;
                                steerDelay = 0;
                                int rxprev = (lastCarX[0] - carLaneX[0]);
                                if (rxprev < 0) {
                                    rxprev = -rxprev;
                                }
                                if (carLaneX[i] - (88 + playerShift) >= 0) { // Crash courseside
                                    carLaneX[0] += -(40 + rxprev);
                                    steerDir = -4;
                                } else { // Crash otherside
                                    carLaneX[0] += 40 + rxprev;
                                    steerDir = 4;
                                }
                            }
                        }
                        carDistance[i] += carSpeed[i];

                        // The speed step shrinks as speed nears 450, e.g. speed 300 changes by 5
                        // per frame; it is never 0 below 480.
                        int co = (450 - carSpeed[i]) / 30;
                        if (co == 0) {
                            co = 1;
                        }
                        // target speed drops in curves
                        int s3 = curve;
                        // Target speed for car i: 350 minus the curve load capped at 250, plus 15
                        // for each place below slot 8, e.g. curve 40 with gripMode 0 and i = 1
                        // gives 350 - 80 + 105 = 375.
                        if (gripMode == 0) {
                            s3 = curve * 2;
                        }
                        if (s3 < 0) {
                            s3 = -s3;
                        }
                        // When car 7 is more than 200 ahead, every AI target drops by a further
                        // 200 before the cap.
                        if (carDepth[7] > 200) {
                            s3 += 200;
                        }
                        if (s3 > 250) {
                            s3 = 250;
                        }
                        s3 = 350 - s3;
                        s3 += (8 - i) * 15;
                        if (crashLock == 0) {
                            if (carSpeed[i] < s3) {
                                carSpeed[i] += co;
                            } else if (carSpeed[i] > s3) {
                                carSpeed[i] += -co;
                            }
                        }

                        // Kept so the next frame can tell a side hit from a car that was already
                        // alongside.
                        lastCarX[i] = carLaneX[i];
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 34:
                    case 36:
                    {
                        // Previous depth, compared with the new one to detect crossing depth 20.
                        int hs = carDepth[i];
                        carDepth[i] = carDistance[i] - carDistance[0] >> 4;
                        // type 24 is the finish line
                        if (carTypes[i] == 24 && carDepth[i] < 20 && hs >= 20) {
                            lapCounter[0]++;
                            // The first crossing only starts the race; from the second on the lap
                            // time since lapStartTime replaces bonusFlag when it is faster or when
                            // none is stored yet.
                            if (lapCounter[0] > 1) {
                                if (clock - lapStartTime < bonusFlag || bonusFlag == 0L) {
                                    bonusFlag = clock - lapStartTime;
                                }
                                lapStartTime = clock;
                                stateTimer = clock + 4000L;
                            }
                            // The race ends on crossing lapCount + 1, or on the second crossing in
                            // gameState 2.
                            if ((gameState != 1 || raceLost != 1)
                                    && (lapCounter[0] == lapCount + 1 || lapCounter[0] == 2 && gameState == 2)) {
                                updateLapPositions();
                                egTimer = clock + 5000L;
                                if ((gameState != 1 || raceLost != 0) && gameState != 3) {
                                    if (gameState == 2) {
                                        // In gameState 2 the score is the position's points times
                                        // 100, added to this track's total.
                                        earnedScore[0] = GameData.positionPoints[racePosition - 1] * 100;
                                        trackScores[trackIndex] += earnedScore[0];
                                    } else {
                                        roadCount = 0;
                                        championshipPoints[0] += GameData.positionPoints[racePosition - 1];
                                        // Other drivers take the remaining points in order,
                                        // skipping the player's slot, e.g. with the player third,
                                        // drivers 1 and 2 get entries 0 and 1 and drivers 3..7 get
                                        // entries 3..7.
                                        int te = 0;
                                        for (int j = 1; j < 8; j++) {
                                            if (te == racePosition - 1) {
                                                te++;
                                            }
                                            championshipPoints[j] += GameData.positionPoints[te];
                                            te++;
                                        }
                                        for (int j = 0; j < 8; j++) {
                                            sortedRanks[j] = j;
                                        }
                                        // Bubble sort of driver indices by points, highest first;
                                        // the strict comparison leaves tied drivers in index
                                        // order.
                                        for (int pass = 0; pass < 8; pass++) {
                                            for (int e = 0; e < 7; e++) {
                                                if (championshipPoints[sortedRanks[e]] < championshipPoints[sortedRanks[e + 1]]) {
                                                    int tep = sortedRanks[e];
                                                    sortedRanks[e] = sortedRanks[e + 1];
                                                    sortedRanks[e + 1] = tep;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        // Objects that fall behind the player are retired and their sprite entry
                        // cleared.
                        if (carDepth[i] < 0) {
                            carTypes[i] = -1;
                            carSpriteData[i * 3] = 0;
                        }
                        break;
                    }
                    case 7:
                    case 8:
                    case 12:
                    case 30:
                    case 31:
                    case 35:
                        // These types are only tracked by depth and removed once behind the
                        // player.
                        carDepth[i] = carDistance[i] - carDistance[0] >> 4;
                        if (carDepth[i] < 0) {
                            carTypes[i] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Orders car indices by distance, farthest first, into sortedRanks3; the player's distance
        // counts one frame ahead plus 100 so a tie goes to the player.
        for (int i = 0; i < carCount; i++) {
            sortedRanks2[i] = carDistance[i];
            sortedRanks3[i] = i;
        }
        sortedRanks2[0] += carSpeed[0] + 100;
        for (int re = 0; re < carCount; re++) {
            for (int jr = 0; jr < carCount - 1; jr++) {
                if (sortedRanks2[sortedRanks3[jr]] <= sortedRanks2[sortedRanks3[jr + 1]]) {
                    int tx = sortedRanks3[jr];
                    sortedRanks3[jr] = sortedRanks3[jr + 1];
                    sortedRanks3[jr + 1] = tx;
                }
            }
        }

    }

    private void updateLapPositions() {
        // Spacing between neighbouring finishers, 238 times 1..4 taken from currentTile, e.g. 476
        // when currentTile is 1.
        int ntw = 238 * ((currentTile & 3) + 1);
        long hs = bonusFlag;
        if (hs == 0) {
            // Without a recorded lap the first reference time is used as the player's time.
            hs = GameData.bestTimes[0];
        }
        for (int j = 0; j < 9; j++) {
            // The player's own slot gets exactly the lap time, and slots before and after it are
            // earlier or later by ntw each, e.g. position 2 with ntw 476 gives hs - 476, hs and hs
            // + 476.
            int jw = j - (racePosition - 1);
            lapPositions[j] = (int) hs + jw * ntw;
        }
    }
}
