/*
 * Sets up and drives a full-screen racing-style canvas. initTables fills shared lookup tables:
 * lane curves, a depth table built from track data, and step sizes. initLevel resets per-level
 * counters, traces the level's path into offsetX/offsetY, places the player, rivals and scripted
 * cars, and builds a colour gradient. tickFrame paces frames and counts frames per second, while
 * paint draws only when rendering is set. Every array and random must be allocated before
 * initLevel runs.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    long bestLapTime2;
    int headingOffset;
    int heading;
    int maxSpeed;
    int countdownTicks;
    int score;
    int currentLevel2;
    int fixedSlots;
    int gameMode;
    int currentLevel;
    int difficulty;
    long elapsedTime;
    int collisionState;
    int phase;
    int subState;
    int bonus;
    int delayCounter;
    int animStep;
    int[] bubbleAge;
    int[] eventIndex;
    int[] pathTimings;
    int carCount;
    int[] carStates;
    int[] carScreenPos;
    int[] camPosition;
    int[] lapCounter;
    int[] carSpeed;
    int[] carDistance;
    int[] carLateral;
    int[] active;
    int[] cashReward;
    int[] offsetX;
    int[] offsetY;
    int pathLength;
    int caseIndex;
    int frontCarIndex;
    int pathOffsetX;
    int pathSpeed;
    int[][] laneCurves;
    int[] curveOffset;
    int[] stepSizes;
    int[] itemOffsets;
    int[] markerTimes;
    int[] bufferA;
    int[] bufferB;
    int[][] colorBuffer;
    int colorCursor;
    int[] depthTable;
    int segmentLength;
    int startAngle;
    int[] laneDepths;
    int[] laneOffsets;
    int[] animIndex;
    int[] animTimer;
    int crashTimer;
    int lives;
    int[] eventTimers;
    int markerPosition;
    int markerFront;
    int pendingShift;
    int eventCounter;
    int cursor;
    int charIndex;
    int[] stepTimers;
    int[] stepPhases;
    int deathCount;
    int autoSteer;
    long fpsWindowStart;
    int fpsLast;
    int frameCounter;
    Random random;
    boolean running;
    long frameBegin;
    long frameEnd;
    int canvasWidth;
    int canvasHeight;
    /**
     * Static, so it is shared by all instances. Every tickFrame increments it and it is never
     * reset here.
     */
    public static int fadeStep = 0;
    /**
     * Indexed by whole degrees 0 to 359 and added directly to 8.8 fixed-point coordinates as
     * per-step movement.
     */
    short[] sinTable;
    short[] cosTable;
    private boolean rendering;

    private void initLevel() {
        elapsedTime = 0;
        cursor = 0;
        charIndex = 0;
        eventCounter = 0;
        collisionState = 0;
        delayCounter = 4;
        animStep = 0;
        segmentLength = 0;
        crashTimer = 30;
        lives = 2;
        deathCount = 0;
        markerPosition = 0;
        markerFront = 0;
        autoSteer = 0;
        pendingShift = 0;
        headingOffset = 400;
        heading = 150;
        maxSpeed = 500;
        countdownTicks = 500;
        score = 0;
        bestLapTime2 = 0;
        colorCursor = 0;
        for (int k = 0; k < 4; k++) {
            // Stored in 4-bit fixed point: k=0 gives 280<<4=4480, and k=3 gives 430<<4=6880.
            laneDepths[k] = (280 + k * 50) << 4;
            // Masking nextInt with 511 keeps 0..511, so offsets range from -250 to 261 even when
            // nextInt is negative.
            laneOffsets[k] = (-250 + (random.nextInt() & 511));
            itemOffsets[k] = (20 + k * 20) * 4;
        }
        for (int k = 0; k < 6; k++) {
            cashReward[k] = 0;
            active[k] = 0;
        }
        for (int k = 0; k < 8; k++) {
            animIndex[k] = 0;
            animTimer[k] = 0;
            bubbleAge[k] = (k * 20) + 150;
        }
        eventIndex = LevelData.levelEvents[currentLevel];
        pathTimings = LevelData.timingTable[currentLevel];
        // levelParams holds four values per level, so level 2 reads indices 8 through 11.
        caseIndex = LevelData.levelParams[currentLevel << 2];
        frontCarIndex = LevelData.levelParams[(currentLevel << 2) + 1];
        pathOffsetX = LevelData.levelParams[(currentLevel << 2) + 2];
        pathSpeed = LevelData.levelParams[(currentLevel << 2) + 3];
        int px = LevelData.levelPoints[currentLevel][0] << 8;
        int py = LevelData.levelPoints[currentLevel][1] << 8;
        int ex = LevelData.levelPoints[currentLevel][2] << 8;
        int ey = LevelData.levelPoints[currentLevel][3] << 8;
        int segIdx = 0;
        // The angle must stay within 0..359 because it indexes the trig tables directly.
        int angle = headingBetween(px, py, ex, ey) + 0;
        if (angle >= 360) {
            angle -= 360;
        }
        short stepX = cosTable[angle];
        short stepY = sinTable[angle];
        int looping = 1;
        pathLength = 0;
        // Trace the level path point by point in 8.8 fixed point, segment after segment.
        while (looping == 1) {
            offsetX[pathLength] = px >> 8;
            offsetY[pathLength] = py >> 8;
            // Each axis stops advancing once its integer part reaches the target, so a segment
            // ends even when one axis arrives first.
            if ((px >> 8) != (ex >> 8)) {
                px += stepX;
            }
            if ((py >> 8) != (ey >> 8)) {
                py += stepY;
            }
            // Past 500 points, every iteration forces a segment change, which bounds the loop.
            // With eight point values, targets are taken at segIdx 0, 2 and 4, and the loop ends
            // on reaching 6, so three segments are traced.
            if (((px >> 8) == (ex >> 8) && (py >> 8) == (ey >> 8)) || pathLength > 500) {
                segIdx += 2;
                if (segIdx >= LevelData.levelPoints[currentLevel].length - 2) {
                    segIdx = 0;
                    looping = 0;
                }
                ex = LevelData.levelPoints[currentLevel][segIdx + 2] << 8;
                ey = LevelData.levelPoints[currentLevel][segIdx + 3] << 8;
                int dir = headingBetween(px, py, ex, ey);
                stepX = cosTable[dir];
                stepY = sinTable[dir];
            }
            pathLength++;
        }
        camPosition[0] = 1;
        carScreenPos[0] = -180;
        startAngle = -180;
        for (int k = 0; k < carCount; k++) {
            camPosition[k] = 7;
            carDistance[k] = 0;
            carSpeed[k] = 0;
            carStates[k] = -1;
            lapCounter[k] = 0;
        }
        int[] slotAngles = {120, 118, 80, 78, 76, 40, 38, 36};
        int[] slotLane = {50, 43, 30, 28, 26, 10, 8, 6};
        int[] slotStart = {20, 240, -180, 20, 240, -180, 20, 240};
        int offset = 0;
        // The grid gap shrinks for later slots: 40 for slots 1 and 2, 20 for slots 3 to 5, and 0
        // from slot 6 on.
        if (currentLevel2 < 6) {
            offset = 20;
        }
        if (currentLevel2 < 3) {
            offset = 40;
        }
        carStates[0] = 0;
        // currentLevel2 is a 1-based grid slot. For slot 3 the player starts at 30<<4=480 with
        // screen position -180.
        carDistance[0] = slotLane[currentLevel2 - 1] << 4;
        carScreenPos[0] = slotStart[currentLevel2 - 1];
        // Rivals are skipped in mode 3, and in mode 1 while bonus is below 2.
        if ((gameMode != 1 || bonus >= 2) && gameMode != 3) {
            int slot = 1;
            for (int k = 1; k < 8; k++) {
                // Skips the player's own slot. For slot 3, cars 1..7 take slots 1, 2, 4, 5, 6, 7
                // and 8, so the offset-shifted distance for slot 1 is (120-40)<<4=1280.
                if (slot == currentLevel2) {
                    slot++;
                }
                carDistance[k] = (slotAngles[slot - 1] - offset) << 4;
                carLateral[k] = slotStart[slot - 1];
                carStates[k] = 1;
                slot++;
            }
        }
        int slot = 0;
        // Event data comes in triples of state, distance and lateral position, written from
        // fixedSlots upward. Distances are made relative to the player's start.
        for (int k = 0; k < LevelData.eventData[eventIndex[0]].length; k += 3) {
            carStates[fixedSlots + slot] = LevelData.eventData[eventIndex[0]][k];
            carDistance[fixedSlots + slot] = (LevelData.eventData[eventIndex[0]][k + 1] << 4) - carDistance[0];
            carLateral[fixedSlots + slot] = LevelData.eventData[eventIndex[0]][k + 2];
            slot++;
        }
        int base = currentLevel * 9;
        // Difficulty 0 uses all nine level colours. Higher values replace the first two colours
        // with fixed greys but keep the level's final colour.
        if (difficulty == 0) {
            buildColorRow(LevelData.levelColors[base], LevelData.levelColors[base + 1], LevelData.levelColors[base + 2],
                    LevelData.levelColors[base + 3], LevelData.levelColors[base + 4], LevelData.levelColors[base + 5],
                    LevelData.levelColors[base + 6], LevelData.levelColors[base + 7], LevelData.levelColors[base + 8]);
        } else if (difficulty == 1) {
            buildColorRow(120, 120, 120, 140, 140, 140, LevelData.levelColors[base + 6], LevelData.levelColors[base + 7],
                    LevelData.levelColors[base + 8]);
        } else {
            buildColorRow(30, 30, 30, 30, 30, 30, LevelData.levelColors[base + 6], LevelData.levelColors[base + 7],
                    LevelData.levelColors[base + 8]);
        }
        for (int k = 0; k < 4; k++) {
            stepTimers[k] = 0;
            stepPhases[k] = 0;
        }
    }

    // Fills a 13-entry gradient: six steps from the first colour toward the second, then toward the third.
    private void buildColorRow(int r0, int g0, int b0, int r1, int g1, int b1, int r2, int g2, int b2) {
        // Channels run in 8.8 fixed point so the division by six keeps fractional steps. For red
        // going 0, 60, 120, entries 0..5 hold 0 to 50 and entries 6..12 hold 60 to 120.
        int curR = r0 << 8;
        int curG = g0 << 8;
        int curB = b0 << 8;
        int endR = r2 << 8;
        int endG = g2 << 8;
        int endB = b2 << 8;
        int midR = r1 << 8;
        int midG = g1 << 8;
        int midB = b1 << 8;
        int stepR = (midR - curR) / 6;
        int stepG = (midG - curG) / 6;
        int stepB = (midB - curB) / 6;
        for (int k = 0; k < 13; k++) {
            // Packs the channels as 0xRRGGBB.
            colorBuffer[0][k] = ((curR >> 8) << 16) + ((curG >> 8) << 8) + (curB >> 8);
            curR += stepR;
            curG += stepG;
            curB += stepB;
            // After the sixth entry the step is recomputed from the current value, so any
            // truncation error in the first half is absorbed by the second.
            if (k == 5) {
                stepR = (endR - curR) / 6;
                stepG = (endG - curG) / 6;
                stepB = (endB - curB) / 6;
            }
        }
    }

    private void initTables() {
        int[] steps = {0, 25, 50, 75, 100, 150, 200, 272};
        int offA = 0;
        int offB = 0;
        int offC = 0;
        int offD = 0;
        for (int k = 0; k < 110; k++) {
            // Curve pairs mirror each other: 0/3 around 175, 1/2 around 170, and 6/7 repeat 0/3.
            // At k=109, offA/100 is 337, so curve 0 reaches -171.
            laneCurves[0][k] = 166 - offA / 100;
            laneCurves[3][k] = 184 + offA / 100;
            laneCurves[1][k] = 158 - offB / 100;
            laneCurves[2][k] = 182 + offB / 100;
            laneCurves[4][k] = 170 - offC / 100;
            laneCurves[5][k] = 174 - offD / 100;
            laneCurves[6][k] = 166 - offA / 100;
            laneCurves[7][k] = 184 + offA / 100;
            // Dividing by 70 instead of 100 makes curves 8 and 9 spread faster than the others.
            laneCurves[8][k] = 158 - offA / 70;
            laneCurves[9][k] = 192 + offA / 70;
            curveOffset[k] = 0;
            offA += 310;
            offB += 330;
            offC += 80;
            offD += 75;
        }
        for (int k = 0; k < 1000; k++) {
            depthTable[k] = 0;
        }
        // Track data is copied from index 233 onward into a 1000-entry table, so it must fit in
        // 767 entries. Index 470 is then forced to 110.
        int fill = 233;
        for (int k = 0; k < LevelData.trackData.length; k++) {
            depthTable[fill] = LevelData.trackData[k];
            fill++;
        }
        depthTable[470] = 110;
        segmentLength = fill;
        for (int k = 0; k < 16; k++) {
            // Sixteen evenly spaced marks in 4-bit fixed point. With segmentLength 480, the
            // spacing is 30 and mark 1 is 480.
            eventTimers[k] = (k * (segmentLength / 16)) << 4;
        }
        int slope = 6000;
        int value = 1000;
        for (int k = 0; k < 110; k++) {
            // Each value is 10+60k, so step sizes run from 10 up to 6550.
            stepSizes[k] = value / 100;
            value += 1 * slope;
        }
        for (int k = 0; k < 110; k++) {
            markerTimes[k] = 0;
        }
        for (int k = 0; k < bufferA.length; k++) {
            bufferA[k] = 0;
            bufferB[k] = 0;
        }
    }

    public final void tickFrame() {
        frameBegin = System.currentTimeMillis();
        // repaint only requests a paint, so frameBegin and frameEnd measure the request, not the
        // drawing.
        repaint(0, 0, canvasWidth, canvasHeight);
        fadeStep++;
        frameEnd = System.currentTimeMillis();
        try {
            // The fixed 40 ms sleep caps the rate near 25 frames per second before work time is
            // counted.
            Thread.sleep(40);
        } catch (Exception e) {
        }
        // Once a second has passed, the count from the previous window is published to fpsLast.
        // The frame that closes a window is not counted in the new one.
        if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
            fpsWindowStart = System.currentTimeMillis();
            fpsLast = frameCounter;
            frameCounter = 0;
        } else {
            frameCounter++;
        }
    }

    public final void paint(Graphics graphics) {
        // When rendering is false the canvas is left untouched.
        if (rendering) {
            render(graphics);
        }
    }
}
