/*
 * The canvas turns key presses into a held-direction bitmask and start flags, draws plain,
 * centered and shadowed text, and runs up to six floating score popups. addPopup fills or merges a
 * popup slot, and drawPopups, called each frame, raises it, counts it down and drains its amount
 * into the per-level cash totals. The parallel arrays active, kinds, amounts, offsets and timers
 * are indexed by slot and need at least six entries. headingBetween and distance give an integer
 * heading in degrees and a rounded-up distance between two points.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Key handling, text drawing, popup and heading helpers, and the distance math
// of the game canvas. The remaining members of the class are declared elsewhere.
// Used here, declared elsewhere:
//   public final void playSound(int soundId, int volume)
public class GameCanvas extends FullCanvas {

    Image bboxImage = null;
    /**
     * Index in labels where popup captions start; a popup of kind k shows labels[TEXT_ROW_BASE +
     * k].
     */
    public static int TEXT_ROW_BASE = 41;
    String[] labels;
    byte difficulty2;
    int currentLevel;
    int mode;
    int actionPending;
    int[] cashTotals;
    int[] carScreenPos;
    int[] carSpeed;
    int[] active;
    int[] kinds;
    int[] amounts;
    int[] offsets;
    int[] timers;
    int[] cashReward;
    int braking;
    int steerDir;
    int phase;
    MenuController navigator;
    /**
     * At -1 the screen waits for a confirm key; at 2 centered text near the top and bottom edges
     * is clipped.
     */
    public static int screenState = 0;
    public static int startRequested = 0;
    int startFlag;
    /**
     * Held directions as bits: 1 left, 2 right, 4 up, 8 down; set in keyPressed and cleared in
     * keyReleased.
     */
    public static int keyMask = 0;
    int gameAction;
    int keyCode;
    int screenWidth;
    int screenHeight;

    /**
     * Acts only when x or y exceeds 60. A car past bound-10 on either side that is still moving
     * outward is pushed back by step, steer is forced to at least 4 toward the centre, and braking
     * starts above speed 150. Example: bound -50 becomes 50, so a position of -45 with negative
     * delta moves right by step.
     */
    private void moveTowardTarget(int x, int y, int delta, int bound, int step) {
        if (bound < 0) {
            bound = -bound;
        }
        if (y > 60 || x > 60) {
            if (carScreenPos[0] < -(bound - 10) && delta < 0) {
                carScreenPos[0] += step;
                if (steerDir < 4) {
                    steerDir = 4;
                }
                if (carSpeed[0] > 150 && braking == 0) {
                    braking = 1;
                }
            }
            if (carScreenPos[0] > bound - 10 && delta > 0) {
                carScreenPos[0] -= step;
                if (steerDir > -4) {
                    steerDir = -4;
                }
                if (carSpeed[0] > 150 && braking == 0) {
                    braking = 1;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        gameAction = this.getGameAction(keyCode);
        // The soft keys -6 and -5 and key '5' leave the waiting screen, hand control to the
        // navigator and reload every label from TextResources.
        if (screenState == -1
                && (this.keyCode == -6 || this.keyCode == '5' || this.keyCode == -5)) {
            navigator.activate(this, 1);
            screenState = 0;
            bboxImage = null;
            for (int labelIndex = 0; labelIndex < TextResources.labels.length; labelIndex++) {
                labels[labelIndex] = TextResources.labels[labelIndex];
            }
        }
        // A pending action sound plays on the next key press, except on screens 3 and 24.
        if (screenState != 3 && screenState != 24) {
            if (actionPending == 1) {
                playSound(2, 0);
                actionPending = 0;
            }
        }
        if (this.keyCode == '5') {
            startRequested = 1;
            startFlag = 1;
        }
        // Digit keys and the codes -1 to -4 map to the same direction, so the keypad and the
        // navigation keys both steer.
        if ((this.keyCode != '2') && (this.keyCode != -1)) {
            if ((this.keyCode != '8') && (this.keyCode != -2)) {
                if ((this.keyCode != '4') && (this.keyCode != -3)) {
                    if ((this.keyCode == '6') || (this.keyCode == -4)) {
                        keyMask |= 2;
                    }
                } else {
                    keyMask |= 1;
                }
            } else {
                keyMask |= 8;
            }
        } else {
            keyMask |= 4;
        }
    }

    /**
     * Clears the bit that keyPressed set for the same key; the masks also keep keyMask within its
     * low eight bits.
     */
    public final void keyReleased(int key) {
        if (key != '2' && key != -1) {
            if (key != '8' && key != -2) {
                if (key != '4' && key != -3) {
                    if (key == '6' || key == -4) {
                        keyMask &= 0xfd;
                    }
                } else {
                    keyMask &= 0xfe;
                }
            } else {
                keyMask &= 0xf7;
            }
        } else {
            keyMask &= 0xfb;
        }
        keyCode = 0;
    }

    public final void drawCenteredString(Graphics graphics, String text, int y, int color) {
        // On screen 2 text within 40 pixels of the top or bottom is skipped so it cannot overlap
        // that screen's bands.
        if (screenState == 2 && (y < 40 || y > screenHeight - 40)) {
            return;
        }
        Font font = graphics.getFont();
        graphics.setColor(color);
        // Centred from the current font's width: on a 128-pixel screen a 40-pixel string starts at
        // x 44.
        graphics.drawString(text,  (screenWidth - font.stringWidth(text)) / 2 ,  y,  0);
    }

    public static final void drawColoredText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text,  x,  y,  0);
    }

    public static final void drawShadowedString(Graphics graphics, String text, int x, int y, int color) {
        // A black copy one pixel left and one down is drawn first so the coloured text lands on
        // top.
        graphics.setColor(0);
        graphics.drawString(text,  x - 1,  y + 1,  0);
        graphics.setColor(color);
        graphics.drawString(text,  x,  y,  0);
    }

    public final void addPopup(int kind, int amount) {
        int maxOffset = 60;
        for (int slot = 0; slot < 6; slot++) {
            // A slot is taken only if it is free or already shows the same kind; if all six are
            // busy with other kinds the popup is dropped.
            if (active[slot] != 0 && (active[slot] <= 0 || kinds[slot] != kind)) {
                continue;
            }
            if (active[slot] > 0 && kinds[slot] == kind) {
                // Amounts merge only while the slot's timer is still running; once draining has
                // begun the call adds nothing but still stops searching.
                if (timers[slot] > 0) {
                    amounts[slot] += amount;
                    if (kind > 2) {
                        timers[slot]++;
                        if (braking > 0) {
                            active[slot] = 0;
                        }
                    }
                }
            } else {
                // A new popup starts 12 pixels below the lowest other active one, at least 72,
                // with a 50-frame timer.
                active[slot] = 1;
                timers[slot] = 50;
                kinds[slot] = kind;
                amounts[slot] = amount;
                for (int other = 0; other < 6; other++) {
                    if (slot != other && active[other] > 0
                            && offsets[other] > maxOffset) {
                        maxOffset = offsets[other];
                    }
                }
                offsets[slot] = maxOffset + 12;
            }
            break;
        }
    }

    public final void drawPopups(Graphics graphics) {
        int spare = 0;
        int spare2 = 0;
        int xShift = 0;
        if (difficulty2 == 2) {
            xShift = -20;
        }
        for (int slot = 0; slot < 6; slot++) {
            // Each active popup with a smaller offset adds 12, so popups settle in a column 12
            // pixels apart.
            int lower = 0;
            if (active[slot] > 0) {
                for (int other = 0; other < 6; other++) {
                    if (slot != other && active[other] > 0
                            && offsets[other] < offsets[slot]) {
                        lower += 12;
                    }
                }
                drawColoredText(graphics,
                        new StringBuffer().append(String.valueOf(labels[TEXT_ROW_BASE + kinds[slot]]))
                        .append(String.valueOf(amounts[slot])).toString(), 70 + xShift,
                        50 + offsets[slot],
                        0xffffff - offsets[slot] * 0x020202);
                // Rises 2 pixels per frame; starting offsets and stops are even, so the bottom
                // popup lands exactly on 0.
                if (offsets[slot] > lower) {
                    offsets[slot] -= 2;
                }
                // Only the bottom popup counts down; when its timer ends the whole amount is
                // credited to cashReward for its kind.
                if (offsets[slot] == 0) {
                    if (timers[slot] > 0) {
                        timers[slot]--;
                        if (timers[slot] == 0) {
                            cashReward[kinds[slot]] += amounts[slot];
                        }
                    }
                    if (timers[slot] == 0) {
                        // Then it drains 5 per frame into the current level's cash total, and the
                        // slot clears once the amount reaches zero.
                        amounts[slot] -= 5;
                        cashTotals[currentLevel] += 5;
                        if (amounts[slot] == 0) {
                            active[slot] = 0;
                        }
                    }
                }
            }
        }
    }

    public static final int headingBetween(int x1, int y1, int x2, int y2) {
        int ratio = 0;
        int spareSign = 0;
        int negative = 0;
        int dist = distance(x1, y1, x2, y2);
        if (dist != 0) {
            // The x difference over the distance, scaled by 1000, indexes AngleTable.angles,
            // clamped to its last entry.
            ratio = (x1 - x2) * 1000 / dist;
        }
        if (ratio < 0) {
            ratio = -ratio;
            negative = 1;
        }
        if (ratio >= AngleTable.angles.length) {
            ratio = AngleTable.angles.length - 1;
        }
        int angle = AngleTable.angles[ratio];
        // Negative ratios mirror the angle to 180 - angle, and y1 below y2 mirrors it again to 360
        // - angle.
        if (negative != 0) {
            angle = 180 - angle;
        }
        if (y1 - y2 < 0) {
            angle = 360 - angle;
        }
        // The result is rotated half a turn and wrapped into 0 to 359.
        int heading = angle - 180;
        if (heading < 0) {
            heading += 360;
        }
        return heading;
    }

    // Integer approximation of the distance: counts up from the larger axis delta
    // until its square reaches the summed squares.
    public static final int distance(int x1, int y1, int x2, int y2) {
        int step;
        int dySq = (y1 - y2) * (y1 - y2);
        int dxSq = (x1 - x2) * (x1 - x2);
        int sqr = dySq + dxSq;
        if (dySq > dxSq) {
            step = y1 - y2;
        } else {
            step = x1 - x2;
        }
        // Example (0,0) to (3,4): step starts at -4 and climbs through zero until 5 * 5 is no
        // longer below 25, returning 5; equal points return 0.
        for (; step * step < sqr; step++){}
        return step;
    }
}
