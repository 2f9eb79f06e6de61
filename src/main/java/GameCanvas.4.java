/*
 * Draws one frame of the race screen on each drawScreen call and acts on the current key state
 * during that same pass. Once raceEnd is set and the player's car (index 0) has stopped, it shows
 * a results or standings table, or hands off to another screen depending on gameMode. Otherwise it
 * runs either a pause overlay that slides in by cursorDelay, or the live HUD: place, speed dial,
 * lap timers, start lights, a stage map with moving dots and a tilt indicator. keyCode, keyMask,
 * inputLock and transitionDone debounce presses, clock drives blinking and deadlines, and the
 * per-car arrays hold progress for eight cars.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core gameplay UI: race canvas, menus, course display.
 */
public class GameCanvas extends FullCanvas {

    // === TEXT Index Constants (indices into labels) ===
    public static int TEXT_BACK            = 3;
    public static int TEXT_RESULT          = 5;
    public static int TEXT_TITLE           = 10;
    public static int TEXT_PLAY            = 23;
    /**
     * TEXT_ROW_BASE and TEXT_STAGE_BASE are bases: a row number or currentLevel is added to them
     * to pick a label.
     */
    public static int TEXT_ROW_BASE        = 41;
    public static int TEXT_START           = 84;
    public static int TEXT_LAP             = 85;
    public static int TEXT_HEADER          = 90;
    public static int TEXT_BEST            = 91;
    public static int TEXT_NEXT            = 93;
    public static int TEXT_TIME            = 94;
    public static int TEXT_TOTAL           = 95;
    public static int TEXT_SPEED           = 110;
    public static int TEXT_OPT_A           = 112;
    public static int TEXT_OPT_B           = 114;
    public static int TEXT_MSG_A           = 117;
    public static int TEXT_MSG_B           = 118;
    public static int TEXT_MSG_C           = 119;
    public static int TEXT_STAGE_BASE      = 136;
    public static int TEXT_FINAL           = 220;
    /**
     * Text table indexed by the TEXT_ constants; drawScreen reads it without null checks, so it
     * must be loaded before the first frame.
     */
    String[] labels = null;
    /**
     * Time base for every timer here; compared with raceEnd, bestLapTime, bestRoundTime and
     * lapTimeDisplayUntil, and its low bits drive blinking.
     */
    long clock;
    long elapsedTime;
    long lastCheck;
    int frameTick;
    /**
     * Latch so that holding the soft key toggles pause only once; cleared when keyCode returns to
     * 0.
     */
    int transitionDone;
    /**
     * Slide offset of the pause panel, from 0 to 180: it grows by 20 per paused frame and shrinks
     * by 60 per frame after resuming.
     */
    int cursorDelay;
    int finishFlag;
    int hitCount;
    int missCount;
    long lastLapTime;
    long bestLapTime2;
    long lapTimeDisplayUntil;
    long bestLapTime;
    long bestRoundTime;
    byte difficulty2;
    /**
     * Maps fadeStep & 3 to a difficulty; for example, fadeStep 6 gives 6 & 3 = 2, so difficulty
     * becomes 1.
     */
    int[] choiceTable = {0, 0, 1, 2};
    int currentLevel2;
    int displayPosition;
    int previousLevel;
    int gameMode;
    int currentLevel;
    int selectedIndex;
    int difficulty;
    long raceEnd;
    int collisionState;
    int counter;
    int resetFlag;
    int penaltyCount;
    int tempCount;
    int roundCount;
    int extraCount;
    int bonus;
    int hintShown;
    /**
     * Values shown in the right column of the standings view, read through orderTable.
     */
    int[] ammoCounts = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Maps standings rows to entries; entry 0 is the player and is drawn with nameBuffer instead
     * of a name from GameData.
     */
    int[] orderTable = {0, 1, 2, 3, 4, 5, 6, 7};
    int delayCounter;
    int[] cashTotals;
    int[] lapPositions;
    char[] nameBuffer;
    int[] eventIndex;
    Image backgroundImage;
    Image footerImage;
    int[] carSpeed;
    int[] carDistance;
    int[] active;
    int[] cashReward;
    int[] offsetX;
    int[] offsetY;
    int pathLength;
    int pendingFlag;
    int[] rowOrder;
    int[] animIndex;
    int[] animTimer;
    int crashTimer;
    int lives;
    /**
     * Debounce for confirm presses: set after a press is handled and cleared in the pause menu
     * once keyCode is back to 0.
     */
    int inputLock;
    int pendingShift;
    int eventCounter;
    int baseHeight;
    int cursor;
    int charIndex;
    static final int ROW_COUNT   = 14;
    static final int MAX_LIST    = 25;

    Image pageBackdrop;
    Image[] tiltImages;
    Image[] stageImages;
    /**
     * Bit 4 moves the pause menu selection down by incrementing finishFlag, and bit 8 moves it up
     * by decrementing it.
     */
    public static int keyMask = 0;
    int keyCode;
    int canvasWidth;
    int canvasHeight;
    public static int fadeStep = 0;
    /**
     * Indexed in degrees by the speed needle; entries are divided by 16 to give the needle's pixel
     * offset.
     */
    short[] sinTable;
    short[] cosTable;

    /**
     * Called once per frame; drawing and game logic are mixed, so key presses are consumed while
     * the frame is drawn.
     */
    private void drawScreen(Graphics g) {
        // Results phase: a race end time exists and the player's car has come to rest.
        if (raceEnd > 0L && carSpeed[0] == 0) {
            // In mode 1 before the bonus stage, no table is drawn and the player's final place is
            // carried into currentLevel2.
            if (gameMode == 1 && bonus == 0) {
                setScreen(17);
                currentLevel2 = displayPosition;
                return;
            }
            // Mode 3 stores the player's best lap under nameBuffer before leaving for screen 20.
            if (gameMode == 3) {
                insertTime(String.valueOf(nameBuffer), (int) bestLapTime2);
                setScreen(20);
                return;
            }
            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(footerImage, 0, canvasHeight - footerImage.getHeight(), 0);
            g.setFont(Font.getFont(64, 1, 8));
            // Mode 2 shows five cash reward rows plus this level's total; confirming saves the
            // total as a record.
            if (gameMode == 2) {
                g.setColor(0);
                g.fillRect(0, 48, 176, 120);
                drawShadowedString(g, labels[TEXT_TITLE], 10, 2, 16777215);
                drawColoredText(g, labels[TEXT_STAGE_BASE+currentLevel], 10, 16, 16777215);
                for (int i = 0; i < 5; i++) {
                    drawColoredText(g, labels[TEXT_ROW_BASE+i], 6, 54 + i * 14, 16777215);
                    drawColoredText(g, "" + cashReward[i], 136, 54 + i * 14, 16777215);
                }
                drawColoredText(g, labels[TEXT_TOTAL], 26, 144, 16777215);
                drawColoredText(g, "" + cashTotals[currentLevel], 116, 144, 16777215);
                if (keyCode == -7 && inputLock == 0) {
                    insertRecord(String.valueOf(nameBuffer), cashTotals[currentLevel]);
                    setScreen(4);
                }
                return;
            }
            // collisionState > 0 is the standings view; its header differs on the last level, 8.
            if (collisionState > 0) {
                if (currentLevel == 8) {
                    drawShadowedString(g, labels[TEXT_FINAL], 10, 2, 16777215);
                } else {
                    drawShadowedString(g, labels[TEXT_NEXT], 10, 2, 16777215);
                }
            } else if (gameMode == 1 && bonus == 1) {
                drawShadowedString(g, labels[TEXT_LAP], 10, 2, 16777215);
            } else {
                drawShadowedString(g, labels[TEXT_START], 10, 2, 16777215);
            }
            drawColoredText(g, labels[TEXT_STAGE_BASE+currentLevel], 10, 16, 16777215);
            // The back label is hidden only in the mode 1, bonus 2 results, where confirming moves
            // the season on instead.
            if (gameMode != 1 || bonus != 2) {
                drawColoredText(g, labels[TEXT_BACK], 144, 188, 16777215);
            }
            g.setFont(Font.getFont(64, 0, 8));
            // Walks GameData.names for the rows that are not the player's, skipping the player's
            // own entry once.
            int entryIndex = 0;
            // Eight rows, r from 1 to 8, spaced 16 pixels apart starting at y 46.
            for (int r = 1; r < 9; r++) {
                g.setColor(8388608);
                g.fillRect(2, 30 + r * 16, 14, 14);
                drawColoredText(g, "" + r, 6, 32 + r * 16, 16777215);
                g.setColor(0);
                g.fillRect(20, 30 + r * 16, 112, 14);
                g.fillRect(134, 30 + r * 16, 40, 14);
                // Each standings row reads its entry through orderTable; extraCount ends holding
                // the row where the player appears.
                if (collisionState > 0) {
                    if (orderTable[r - 1] == 0) {
                        drawColoredText(g, String.valueOf(nameBuffer), 23, 32 + r * 16, 16777215);
                        extraCount = r;
                    } else {
                        drawColoredText(g, GameData.names[orderTable[r - 1]], 23, 32 + r * 16, 16777215);
                    }
                    drawColoredText(g, "" + ammoCounts[orderTable[r - 1]], 136, 32 + r * 16, 16776960);
                } else if (r == currentLevel2) {
                    if ((clock & 255L) < 128L) {
                        if (gameMode == 0) {
                            drawColoredText(g, GameData.names[selectedIndex], 23, 32 + r * 16, 16777215);
                        } else {
                            drawColoredText(g, String.valueOf(nameBuffer), 23, 32 + r * 16, 16777215);
                        }
                        if (gameMode == 1 && bonus == 2) {
                            drawColoredText(g, "" + GameData.rewards[currentLevel2 - 1], 136, 32 + r * 16, 16776960);
                        } else {
                            drawColoredText(g, "" + formatTime(bestLapTime2), 136, 32 + r * 16, 16776960);
                        }
                    }
                } else {
                    // && binds tighter than ||, so this skips the selected name in mode 0 or entry
                    // 0 in mode 1, the entry already shown in the player's row.
                    if (selectedIndex == entryIndex && gameMode == 0 || gameMode == 1 && entryIndex == 0) {
                        entryIndex++;
                    }
                    drawColoredText(g, GameData.names[entryIndex], 23, 32 + r * 16, 16777215);
                    if (gameMode == 1 && bonus == 2) {
                        drawColoredText(g, "" + GameData.rewards[r - 1], 136, 32 + r * 16, 16776960);
                    } else {
                        // Other rows show the stored lapPositions times, while the player's row
                        // shows bestLapTime2.
                        drawColoredText(g, "" + formatTime((long) lapPositions[r - 1]), 136, 32 + r * 16, 16776960);
                    }
                    entryIndex++;
                }
            }
            if (keyCode == -7 && inputLock == 0) {
                inputLock = 1;
                if (gameMode == 0) {
                    setScreen(5);
                } else if (gameMode == 1 && bonus == 2) {
                    // In mode 1, bonus 2, the first confirm switches to the standings view and the
                    // second moves on to the next level.
                    if (collisionState == 0) {
                        collisionState = 1;
                    } else {
                        tempCount = 0;
                        // tempCount is the number of places the player finished above 4th: 1st
                        // gives 3, 3rd gives 1, and 4th or worse gives 0. A non-zero count routes
                        // through screen 15 with pendingFlag set.
                        if (currentLevel2 < 4) {
                            tempCount = 4 - currentLevel2;
                        }
                        penaltyCount = tempCount;
                        resetFlag = 0;
                        if (tempCount > 0) {
                            pendingFlag = 1;
                            setScreen(15);
                        } else {
                            setScreen(17);
                        }
                        // Starts the next level: a new difficulty is drawn from fadeStep, and both
                        // positions reset to 8 for the coming race.
                        currentLevel++;
                        roundCount++;
                        difficulty = choiceTable[fadeStep & 3];
                        hintShown = 0;
                        bonus = 0;
                        displayPosition = 8;
                        currentLevel2 = 8;
                        // Past level 8 the season is over, so all state is reset and screen 5 is
                        // shown.
                        if (currentLevel > 8) {
                            resetState();
                            setScreen(5);
                        }
                    }
                } else if (gameMode == 1 && bonus == 1) {
                    setScreen(17);
                }
            }
        } else {
            // Soft key toggles the pause menu
            if (keyCode == -7 && transitionDone == 0) {
                // frameTick flips between 0 and 1; reset() is called when pausing and
                // accumulateTime() when resuming.
                frameTick = 1 - frameTick;
                transitionDone = 1;
                if (frameTick == 1) {
                    reset();
                } else {
                    accumulateTime();
                }
            }
            if (keyCode == 0) {
                transitionDone = 0;
            }
            // Paused: background and footer slide in from x 180 by cursorDelay, and the menu
            // responds only once cursorDelay has reached 180, nine frames after pausing.
            if (frameTick == 1) {
                g.drawImage(backgroundImage, 180 - cursorDelay, 0, 0);
                g.drawImage(footerImage, 180 - cursorDelay, canvasHeight - footerImage.getHeight(), 0);
                g.setFont(Font.getFont(64, 1, 8));
                drawColoredText(g, labels[TEXT_HEADER], 190 - cursorDelay, 16, 16777215);
                drawColoredText(g, labels[TEXT_RESULT], 188 - cursorDelay, 188, 16777215);
                if (cursorDelay < 180) {
                    cursorDelay += 20;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 60, 176, 70);
                    // Upper bound of finishFlag: 1 for the two-option menus, 2 for the
                    // three-option menu.
                    int maxOption = 1;
                    // A confirmation prompt is open. hitCount 1 or 2 comes from the menu choices
                    // below, and missCount is the prompt's own selection, where 0 accepts.
                    if (hitCount > 0) {
                        drawCenteredString(g, labels[TEXT_MSG_A], 64, 16777215);
                        if (hitCount == 1) {
                            // Accepting leaves the race in a way that depends on the mode; any
                            // other choice closes the prompt and locks input until release.
                            if ((keyCode == -5 || keyCode == -6) && inputLock == 0) {
                                if (missCount == 0) {
                                    if (gameMode == 0) {
                                        setScreen(6);
                                    } else if (bonus == 1) {
                                        raceEnd = clock + 5000L;
                                        frameTick = 0;
                                        updatePosition();
                                        updateLapPositions();
                                    } else if (gameMode == 3) {
                                        insertTime(String.valueOf(nameBuffer), (int) bestLapTime2);
                                        setScreen(20);
                                    } else if (gameMode == 2) {
                                        setScreen(18);
                                    } else {
                                        currentLevel2 = displayPosition;
                                        setScreen(17);
                                    }
                                } else {
                                    hitCount = 0;
                                    inputLock = 1;
                                }
                            }
                            drawCenteredString(g, labels[TEXT_MSG_B], 78, 16777215);
                        } else {
                            // For hitCount 2, accepting fixes the final place (8th in mode 0) and
                            // calls endRace, then returns without drawing the rest of the menu.
                            if ((keyCode == -5 || keyCode == -6) && inputLock == 0) {
                                inputLock = 1;
                                if (missCount == 0) {
                                    if (gameMode == 0) {
                                        currentLevel2 = 8;
                                    } else {
                                        currentLevel2 = displayPosition;
                                    }
                                    endRace(g);
                                    return;
                                }
                                hitCount = 0;
                                inputLock = 1;
                            }
                            drawCenteredString(g, labels[TEXT_MSG_C], 78, 16777215);
                        }
                        // The prompt's own two-item menu; its selection is kept in missCount.
                        missCount = drawMenu(g, missCount, TEXT_PLAY, 2, 74, 90, 16);
                    } else if (gameMode == 1 && bonus == 0) {
                        // The pause menu varies by mode: two options from TEXT_OPT_A or
                        // TEXT_SPEED, or three from TEXT_OPT_B.
                        finishFlag = drawMenu(g, finishFlag, TEXT_OPT_A, 2, 8, 72, 16);
                    } else if (gameMode == 1 && bonus == 1) {
                        finishFlag = drawMenu(g, finishFlag, TEXT_SPEED, 2, 8, 72, 16);
                    } else if ((gameMode == 1 && bonus == 2) || gameMode == 0 || gameMode >= 2) {
                        finishFlag = drawMenu(g, finishFlag, TEXT_OPT_B, 3, 8, 64, 16);
                        maxOption = 2;
                    }
                    // Navigation changes finishFlag by one per press, clamped to the range 0 to
                    // maxOption.
                    if (inputLock == 0) {
                        if ((keyMask & 4) == 4) {
                            if (finishFlag < maxOption) {
                                finishFlag++;
                            }
                            inputLock = 1;
                        }
                        if ((keyMask & 8) == 8) {
                            if (finishFlag > 0) {
                                finishFlag--;
                            }
                            inputLock = 1;
                        }
                        // Option 0 resumes play and adds the paused span, clock - lastCheck, to
                        // elapsedTime. In two-option menus option 1 opens prompt 1. In the
                        // three-option menu option 1 opens prompt 2 and option 2 opens prompt 1.
                        if (keyCode == -5 || keyCode == -6) {
                            if (finishFlag == 0) {
                                elapsedTime += clock - lastCheck;
                                frameTick = 0;
                                playSound(0, 0);
                            }
                            if (finishFlag == 1 && gameMode == 1 && bonus < 2) {
                                hitCount = 1;
                            }
                            if (finishFlag == 2 && ((gameMode == 1 && bonus == 2) || gameMode == 0 || gameMode >= 2)) {
                                hitCount = 1;
                            }
                            if (finishFlag == 1 && ((gameMode == 1 && bonus == 2) || gameMode == 0 || gameMode >= 2)) {
                                hitCount = 2;
                            }
                            inputLock = 1;
                        }
                    }
                    // Releasing every key unlocks input for the next press.
                    if (keyCode == 0) {
                        inputLock = 0;
                    }
                }
            } else if (cursorDelay > 0) {
                // After resuming, the panel slides back out at 60 per frame, so from 180 it takes
                // three frames to go.
                g.drawImage(backgroundImage, 180 - cursorDelay, 0, 0);
                g.drawImage(footerImage, 180 - cursorDelay, canvasHeight - footerImage.getHeight(), 0);
                cursorDelay -= 60;
            } else {
                // The default threshold applies unless the player has covered less than 1000 and
                // no hint has been shown yet, in which case it becomes 0.
                int threshold = 65036;
                if (carDistance[0] < 1000 && hintShown == 0) {
                    threshold = 0;
                }
                if (crashTimer == 0) {
                    previousLevel = currentLevel2;
                    if (raceEnd == 0L) {
                        // Place is 1 plus each rival whose distance plus threshold reaches the
                        // player's. With threshold 0, player at 500 and rivals at 600 and 400
                        // gives place 2; a rival exactly level with the player counts as ahead.
                        int place = 1;
                        for (int j = 1; j < 8; j++) {
                            if (carDistance[j] + threshold >= carDistance[0]) {
                                place++;
                            }
                        }
                        // While lives is positive, the shown place is held and lives counts down
                        // instead.
                        if (lives == 0) {
                            currentLevel2 = place;
                        } else {
                            lives--;
                        }
                        // A popup is raised when the place number falls, meaning the player gained
                        // a place, unless delayCounter is still counting down.
                        if (delayCounter == 0) {
                            if (currentLevel2 < previousLevel) {
                                addPopup(2, 25);
                            }
                        } else {
                            delayCounter--;
                        }
                    }
                    g.drawImage(pageBackdrop, 137, 169, 0);
                    g.setFont(Font.getFont(64, 0, 8));

                    // The speed readout shows half of carSpeed[0].
                    drawColoredText(g, "" + (carSpeed[0] >> 1), 147, 193, 16757760);
                    // Needle angle starts at 150 degrees and adds half the speed. Speed 300 gives
                    // 300, while speed 500 gives 400, which wraps to 40 and is capped at 30.
                    int index = 150 + (carSpeed[0] >> 1);
                    if (index >= 360) {
                        index -= 360;
                        if (index > 30) {
                            index = 30;
                        }
                    }
                    g.setColor(16728128);
                    g.drawLine(156, 189, 156 + cosTable[index] / 16, 189 + sinTable[index] / 16);
                    // HUD top-left depends on mode: mode 1 bonus 0 shows nothing, mode 1 bonus 1
                    // and mode 2 show a countdown, and the rest show the lap HUD except mode 3.
                    if (gameMode != 1 || bonus != 0) {
                        if ((gameMode == 1 && bonus == 1) || gameMode == 2) {
                            g.setColor(0);
                            g.fillRect(2, 2, 90, 28);
                            drawColoredText(g, labels[TEXT_BEST], 3, 3, 16777215);
                            if (gameMode == 2) {
                                // bestRoundTime is a deadline here. Once clock passes it, it is
                                // pulled to clock so the remaining time reads zero. If the race is
                                // still running, raceEnd is set and the first six reward slots and
                                // this level's total are cleared.
                                if (clock > bestRoundTime) {
                                    bestRoundTime = clock;
                                    if (raceEnd == 0L) {
                                        raceEnd = clock + 5000L;
                                        for (int k = 0; k < 6; k++) {
                                            cashReward[k] = 0;
                                            active[k] = 0;
                                        }
                                        cashTotals[currentLevel] = 0;
                                    }
                                }
                                drawColoredText(g, "" + formatTime(bestRoundTime - clock), 3, 16, 16776960);
                                drawLapHud(g, 30);
                                g.setColor(0);
                                g.fillRect(104, 2, 70, 32);
                                drawColoredText(g, labels[TEXT_TIME], 108, 4, 16777215);
                                drawColoredText(g, "" + cashTotals[currentLevel], 108, 20, 16776960);
                                // Popups are drawn only while the race is still running.
                                if (raceEnd == 0L) {
                                    drawPopups(g);
                                }
                            } else {
                                // Same deadline handling for mode 1 bonus 1, except that expiry
                                // updates the finishing positions instead of clearing cash.
                                if (clock > bestLapTime) {
                                    bestLapTime = clock;
                                    if (raceEnd == 0L) {
                                        raceEnd = clock + 5000L;
                                        updatePosition();
                                        updateLapPositions();
                                    }
                                }
                                drawColoredText(g, "" + formatTime(bestLapTime - clock), 3, 16, 16776960);
                            }
                        } else if (gameMode != 3) {
                            drawLapHud(g, 0);
                        }
                    }
                    // Lap timer panel, shown in every mode except 2.
                    if (gameMode != 2) {
                        g.setColor(36, 57, 73);
                        g.fillRect(108, 2, 66, 36);
                        g.fillRect(108, 40, 66, 24);
                        if (difficulty2 == 1) {
                            drawColoredText(g, "", 110, 3, 16777215);
                            drawColoredText(g, "", 110, 41, 16777215);
                        } else {
                            drawColoredText(g, "当前圈", 110, 3, 16777215);
                            drawColoredText(g, "最快圈", 110, 41, 16777215);
                        }
                        g.setColor(48, 80, 120);
                        g.drawLine(108, 14, 173, 14);
                        g.drawLine(108, 52, 173, 52);
                        // The current lap runs from lastLapTime; during the start countdown it
                        // reads zero.
                        if (crashTimer == 0) {
                            drawColoredText(g, "" + formatTime(clock - lastLapTime), 136, 16, 16776960);
                        } else {
                            drawColoredText(g, "" + formatTime(0L), 136, 16, 16776960);
                        }
                        // bestLapTime2 of 0 means no lap has been completed yet, so a placeholder
                        // is shown instead.
                        if (bestLapTime2 > 0L) {
                            // Blink the best lap time while a new record is being shown
                            if (lapTimeDisplayUntil <= clock || (clock & 511L) >= 256L) {
                                drawColoredText(g, "" + formatTime(bestLapTime2), 136, 52, 16776960);
                            }
                        } else {
                            drawColoredText(g, "--:--:--", 134, 52, 16776960);
                        }
                    }
                } else {
                    // Start lights, drawn while crashTimer counts down.
                    g.setColor(16777215);
                    g.fillRect(60, 60, 56, 56);
                    g.setColor(6316128);
                    g.fillRect(62, 62, 52, 52);
                    g.setColor(0);
                    g.fillRect(76, 64, 26, 48);
                    int index = 0;
                    // Above 10, index 6 adds 6 * 1048576 to the top lamp colours and removes 6 *
                    // 4096 from the bottom lamp colours; at 10 or below the base colours are used.
                    if (crashTimer > 10) {
                        index = 6;
                    }
                    g.setColor(6291456 + index * 1048576);
                    g.fillArc(82, 66, 14, 14, 0, 360);
                    g.setColor(10420224 + index * 1048576);
                    g.fillArc(85, 68, 8, 8, 0, 360);
                    g.setColor(6299648);
                    g.fillArc(82, 82, 14, 14, 0, 360);
                    g.setColor(8404992);
                    g.fillArc(85, 84, 8, 8, 0, 360);
                    g.setColor(45056 - index * 4096);
                    g.fillArc(82, 98, 14, 14, 0, 360);
                    g.setColor(61440 - index * 4096);
                    g.fillArc(85, 100, 8, 8, 0, 360);
                    // When the countdown reaches 0, lap timing starts from the current clock.
                    crashTimer--;
                    if (crashTimer == 0) {
                        lastLapTime = clock;
                        playSound(0, 0);
                    }
                }
                // x,y pairs per level 0 to 8, read at currentLevel << 1; for example, level 2
                // places the map at (4, 162).
                int[] stageX = {4, 180, 4, 162, 4, 150, 4, 166, 4, 166, 4, 166, 4, 156, 4, 160, 4, 152};
                g.drawImage(stageImages[currentLevel], stageX[currentLevel << 1], stageX[(currentLevel << 1) + 1], 0);
                int[] colors = {16711680, 65280, 255, 16763904, 33023, 16711935, 8421504, 14721120};
                // Drawn from 7 down to 0 so that the player's dot, car 0, lands on top.
                for (int ballIndex = 7; ballIndex >= 0; ballIndex--) {
                    g.setColor(0);
                    g.fillRect(stageX[currentLevel << 1] + offsetX[animIndex[ballIndex]] - 2, stageX[(currentLevel << 1) + 1] + offsetY[animIndex[ballIndex]] - 2, 5, 5);
                    g.setColor(colors[ballIndex]);
                    // The player's dot blinks between 5x5 and 3x3 on the same 256-unit cycle as
                    // the results row.
                    if ((clock & 255L) < 128L && ballIndex == 0) {
                        g.fillRect(stageX[currentLevel << 1] + offsetX[animIndex[ballIndex]] - 2, stageX[(currentLevel << 1) + 1] + offsetY[animIndex[ballIndex]] - 2, 5, 5);
                    } else {
                        g.fillRect(stageX[currentLevel << 1] + offsetX[animIndex[ballIndex]] - 1, stageX[(currentLevel << 1) + 1] + offsetY[animIndex[ballIndex]] - 1, 3, 3);
                    }
                    // Each dot moves one path point for every 1500 accumulated speed units. Speed
                    // 400 gives 400, 800, 1200, 1600, so it steps on the fourth frame and keeps
                    // the 100 left over.
                    animTimer[ballIndex] += carSpeed[ballIndex];
                    if (animTimer[ballIndex] >= 1500) {
                        animTimer[ballIndex] -= 1500;
                        animIndex[ballIndex]++;
                        // Wraps at pathLength. For the player, this also resets the event counters
                        // and spawns the sprites of the first event, three ints per sprite; +
                        // binds before <<, so the height is (baseHeight + value) << 4.
                        if (animIndex[ballIndex] == pathLength) {
                            animIndex[ballIndex] = 0;
                            if (ballIndex == 0) {
                                cursor = 0;
                                eventCounter = 0;
                                charIndex = 0;
                                for (int p = 0; p < GameData.spriteData[eventIndex[eventCounter]].length; p += 3) {
                                    addSprite(GameData.spriteData[eventIndex[eventCounter]][p], baseHeight + GameData.spriteData[eventIndex[eventCounter]][p + 1] << 4, GameData.spriteData[eventIndex[eventCounter]][p + 2]);
                                }
                            }
                        }
                    }
                }
                if (pendingShift != 0) {
                    g.setColor(0);
                    g.fillRect(79, 67, 18, 22);
                    g.setColor(16777215);
                    g.fillRect(80, 68, 16, 20);
                    int index = 0;
                    // Maps pendingShift to one of six frames: -100 or less gives 0, -60 or less
                    // gives 1, below 0 gives 2, above 0 gives 3, 60 or more gives 4, 100 or more
                    // gives 5.
                    if (pendingShift <= -100) {
                        index = 0;
                    } else if (pendingShift <= -60) {
                        index = 1;
                    } else if (pendingShift < 0) {
                        index = 2;
                    } else if (pendingShift >= 100) {
                        index = 5;
                    } else if (pendingShift >= 60) {
                        index = 4;
                    } else if (pendingShift > 0) {
                        index = 3;
                    }
                    // A 12-pixel clip shows one frame of the strip; pendingShift 70 gives index 4,
                    // so the image is drawn at x 34.
                    g.setClip(82, 70, 12, 16);
                    g.drawImage(tiltImages[0], 82 - index * 12, 70, 0);
                    // The clip is restored to the full canvas so that later drawing is not cut
                    // off.
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                }
            }
        }
    }
}
