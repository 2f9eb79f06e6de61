/*
 * Runs a phone racing game's drawing and per-frame car handling on a full-screen canvas. It covers
 * the menus, the round intro, a scrolling backdrop and speed particles. Keys reach the code only
 * through the shared static keyMask: bit 4 and bit 8 move the menu selection up and down in
 * drawMenu, and they also accelerate and brake in updatePhysics, where bits 1 and 2 steer.
 * On-screen text is looked up in rec through the TEXT_ indices, often plus a level, counter or
 * mode offset. Screen changes go through setScreen, which restarts menu slide-in and swaps the
 * looping sound. loadSounds must run before playSound or stopSound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
  /**
   * Indices into rec; several are bases combined with an offset at use, such as TEXT_ROUND_NAME +
   * currentLevel, TEXT_SOUND_STATE + soundMode and RATING_BASE + ratingIndex * 3.
   */
  public static int TEXT_EXIT = 2;
  public static int TEXT_BACK = 5;
  public static int TEXT_SOUND = 6;
  public static int TEXT_PLAY = 23;
  public static int TEXT_SOUND_STATE = 25;
  public static int TEXT_ROUND = 77;
  public static int TEXT_ROUND_CURRENT = 78;
  public static int TEXT_PRESS = 80;
  public static int TEXT_BEST_RESULT = 81;
  public static int TEXT_AVAILABLE_EXTRA = 82;
  public static int TEXT_LEVEL_LABEL = 83;
  public static int RATING_0 = 86;
  public static int RATING_1 = 87;
  public static int TEXT_ORDINAL_SUFFIX = 101;
  public static int TEXT_NEXT = 123;
  public static int TEXT_ROUND_NAME = 145;
  public static int TEXT_BADGE_LABEL = 154;
  public static int TIPTEXT_BASE = 172;
  public static int RATING_BASE = 196;

  String[] rec;
  long currentTime;
  long startTime;
  int raceTicks;
  int lapCount;
  int hitCount;
  int overtakeCount;
  long raceTimeLimit;
  long checkpointTime;
  byte layoutMode;
  int fireFlag;
  int currentLevel;
  int segmentCounter;
  int difficulty;
  long pauseTimer;
  int autoSteer2;
  int phase;
  int subPhase;
  /**
   * Per-upgrade levels: index 0 reduces the steering divisor, 1 adds braking, 2 raises top speed
   * above 450 and 3 shortens the acceleration divisor.
   */
  int[] upgradeLevels = {0, 0, 0, 0};
  int stage;
  int lives;
  int[] extraCounts = {0, 0, 0, 0, 0, 0, 0, 0};
  int driftCounter;
  int driftTimer;
  char[] name;
  char[] score;
  int ratingIndex;
  int tipCounter;
  int scrollX;
  int scrollY;
  /**
   * Bubble positions are fixed point with 8 fractional bits and are drawn at x >> 8, y >> 8.
   */
  int[] bubbleX;
  int[] bubbleY;
  int[] bubbleAge;
  int[] bubbleKind;
  int soundPlaying;
  Image warming;
  Image bubbleImage;
  Image backgroundImage;
  Image footerImage;
  /**
   * Parallel per-cloud arrays; cloudX advances by cloudSpeed each background draw and wraps.
   */
  int[] cloudX = {50, 140, 10, 80};
  int[] cloudY = {50, 120, 70, 80};
  int[] cloudSpeed = {5, 2, 3, 4};
  int[] cloudWidth = {50, 80, 30, 60};
  int[] cloudHeight = {30, 50, 10, 40};
  int[] bandColors = {3158064, 4210752, 4737096, 5263440};
  /**
   * Lateral car position, where index 0 is the player; updatePhysics clamps it to ±610 and treats
   * beyond ±320 as off-road.
   */
  int[] carScreenPos;
  int[] carPrevPos;
  int[] carSpeed;
  int collectCar;
  int even;
  int soundMode;
  int selectedItem;
  /**
   * Per-menu-row horizontal slide-in offsets, set by setScreen and reduced by drawMenu toward 0.
   */
  int[] itemOffsets;
  int fadeStep;
  int centerX;
  int crashTimer;
  int stunTimer;
  int keyLatch;
  int markerPosition;
  int steerDir;
  int coinMode;
  int curveStrength;
  static final int ROW_COUNT = 14;
  Random random;
  /**
   * Current screen id; 3 is the race, and setScreen uses it to decide which sound to start or
   * stop.
   */
  public static int screenState = 0;
  int lapTimer;
  int playerZ;
  int distanceTravelled;
  /**
   * Held-key bit mask read by drawMenu and updatePhysics.
   */
  public static int keyMask = 0;
  int lastKeyCode;
  int keyCode;
  int canvasWidth;
  int canvasHeight;
  public static int frameCounter = 0;
  short[] sinTable;
  short[] cosTable;
  Sound[] sounds;

  /**
   * Sets up and renders the first race frame, then resets the per-race counters. It switches to
   * screen 3 directly rather than through setScreen, so itemOffsets and fadeStep keep their values
   * and sound 2 is stopped here by hand.
   */
  private void start_game(Graphics g) {
    init_level();
    initTables();
    updatePhysics();
    setRoadProperties();
    updateRoadCurve();
    update_car(g);
    draw_road(g);
    drawBackground(g, 0, 0, 0);
    screenState = 3;
    stopSound(2);
    keyLatch = 1;
    coinMode = 0;

    raceTicks = 0;
    overtakeCount = 0;
    hitCount = 0;
    lapCount = 0;
    crashTimer = 0;
    lapTimer = 0;
    steerDir = 0;

    // Deadlines are absolute: currentTime plus 600000 for the race and plus 120000 for the next
    // checkpoint.
    raceTimeLimit = currentTime + 600000L;
    checkpointTime = currentTime + 120000L;

    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  private void show_roundintro(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    // Rounds are shown 1-based, so currentLevel 0 reads as round 1.
    drawColoredText(g, String.valueOf(new StringBuffer().append(
        String.valueOf(rec[TEXT_ROUND])).append(currentLevel + 1
    )), 90, 40, 0xFFFFFF);

    if (layoutMode > 0) {
      drawColoredText(g, rec[TEXT_LEVEL_LABEL], 82, 60, 0xFFFFFF);
    } else {
      drawColoredText(g, rec[TEXT_LEVEL_LABEL], 90, 60, 0xFFFFFF);
    }

    drawColoredText(g, rec[TEXT_ROUND_NAME + currentLevel], 90, 74, 0xFFFFFF);

    // Black boxes behind the status and prompt lines below.
    g.setColor(0);
    g.fillRect(86, 90, 100, 20);
    g.fillRect(94, 120, 100, 54);

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // Compares stage with the displayed round: with currentLevel 2, stage 3 shows the current
    // label in yellow, stage 2 the red rating and stage 4 the grey one.
    if (stage == currentLevel + 1) {
      drawColoredText(g, rec[TEXT_ROUND_CURRENT], 90, 94, 0xFFFF00);
    } else if (stage < currentLevel + 1) {
      drawColoredText(g, rec[RATING_0], 90, 94, 0xFF0000);
    } else {
      drawColoredText(g, rec[RATING_1], 90, 94, 0xC0C0C0);
    }

    drawColoredText(g, rec[TEXT_PRESS], 100, 124, 0xFFFFFF);

    // Stage 1 prints "--" as the best result; otherwise lives is printed with the suffix at
    // TEXT_ORDINAL_SUFFIX + lives, so lives must stay within the suffix strings.
    if (stage == 1) {
      drawColoredText(g, String.valueOf(rec[TEXT_BEST_RESULT]) + "--", 100, 144, 0xE0E0E0);
    } else {
      drawColoredText(g,
          String.valueOf(new StringBuffer().append(
              String.valueOf(rec[TEXT_BEST_RESULT])).append(lives).append(
              rec[TEXT_ORDINAL_SUFFIX + lives]
          )
          ), 100, 144, 0xE0E0E0);
    }

    drawColoredText(g, String.valueOf(rec[TEXT_AVAILABLE_EXTRA]) + String.valueOf(extraCounts[0]), 100, 160, 0xE0E0E0);
  }

  // Two small side-pointing triangles at x and x - 10.
  private void drawSideArrows(Graphics g, int x) {
    g.setColor(0xFFFFFF);
    // Each pass draws a vertical line from 190 + i to 196 - i, shrinking from 7 pixels to 1, which
    // makes a right-pointing triangle at x and a left-pointing one at x - 10.
    for (int i = 0; i < 4; i++) {
      g.drawLine(x + i, 190 + i, x + i, 196 - i);
      g.drawLine(x - 10 - i, 190 + i, x - 10 - i, 196 - i);
    }
  }

  /**
   * Draws an up triangle with its apex at (x, 190) and a down triangle with its apex at (x - 10,
   * 194), each growing to 7 pixels wide over 4 rows; a flag value of exactly 1 enables each.
   */
  public final void PlantWheels(Graphics g, int x, int showUp, int showDown) {
    g.setColor(0xFFFFF0);

    if (showUp == 1) {
      for (int i = 0; i < 4; i++) {
        g.drawLine(x + i, 190 + i, x - i, 190 + i);
      }
    }

    if (showDown == 1) {
      for (int i = 0; i < 4; i++) {
        g.drawLine(x - 10 + i, 194 - i, x - 10 - i, 194 - i);
      }
    }
  }

  /**
   * Draws particles streaming out from the screen centre while the player's speed exceeds 40.
   * Difficulty 1 uses only the first 3 of the 6 slots.
   */
  private void update_bubble(Graphics g) {
    int maxBubbles = 6;

    if (difficulty == 1) {
      maxBubbles = 3;
    }

    if (carSpeed[0] > 40) {
      for (int i = 0; i < maxBubbles; i++) {
        // A particle respawns once its age passes 130. Ages restart at i * 10, which keeps the
        // slots staggered. The direction index is a random 0..15 times 23, so the trig tables need
        // at least 346 entries.
        if (bubbleAge[i] > 130) {
          bubbleAge[i] = i * 10;
          bubbleKind[i] = (random.nextInt() & 0xf) * 23;
          bubbleX[i] = (canvasWidth >> 1) << 8;
          bubbleY[i] = (canvasHeight >> 1) << 8;

          bubbleX[i] += cosTable[bubbleKind[i]] * bubbleAge[i];
          bubbleY[i] += sinTable[bubbleKind[i]] * bubbleAge[i];
        }

        g.drawImage(bubbleImage, bubbleX[i] >> 8, bubbleY[i] >> 8, 0);

        // Speed is multiplied before the divide by (i + 1) * 128, so later slots drift slower: at
        // speed 200, slot 0 moves cos * 200 / 128 per frame.
        bubbleX[i] += cosTable[bubbleKind[i]] * carSpeed[0] / (((i + 1) << 7));
        bubbleY[i] += sinTable[bubbleKind[i]] * carSpeed[0] / (((i + 1) << 7));
        bubbleAge[i]++;
      }
    }
  }

  /**
   * Row i starts 4 * (20 + 20i) pixels right, 80 for row 0 up to 720 for row 8. At 16 per frame
   * that is 5 to 45 frames to settle. itemOffsets needs at least 9 entries.
   */
  public final void setScreen(int newState) {
    int i = 0;

    for (; i < 9; i++) {
      itemOffsets[i] = 4 * (20 + i * 20);
    }

    scrollX = 0;
    scrollY = 0;

    // Leaving the race starts sound 2 and entering it stops sound 2.
    if (screenState == 3 && newState != 3) {
      playSound(2, 0);
    }

    if (newState == 3 && screenState != 3) {
      stopSound(2);
    }

    fadeStep = 100;
    // The latch stops a key still held from the previous screen from moving the new selection.
    keyLatch = 1;
    screenState = newState;
  }

  /**
   * Only slots 0 to 2 are filled. Any exception ends loading silently, leaving the slots not yet
   * created null.
   */
  private void loadSounds() {
    sounds = new Sound[6];

    try {
      sounds[0] = new Sound(AngleTable.soundA, Sound.FORMAT_TONE);
      sounds[0].init(AngleTable.soundA, Sound.FORMAT_TONE);
      sounds[0].setGain(64);

      sounds[1] = new Sound(AngleTable.soundB, Sound.FORMAT_TONE);
      sounds[1].init(AngleTable.soundB, Sound.FORMAT_TONE);
      sounds[1].setGain(64);

      sounds[2] = new Sound(AngleTable.soundC, Sound.FORMAT_TONE);
      sounds[2].init(AngleTable.soundC, Sound.FORMAT_TONE);
      sounds[2].setGain(64);
    } catch (Exception e) {
    }
  }

  public final void playSound(int id, int loopCount) {
    if (soundMode == 0) {
      return;
    }

    // Every play repeats 60 times; stopping all three first keeps only one sound audible.
    int repeat = 60;

    sounds[0].stop();
    sounds[1].stop();
    sounds[2].stop();

    sounds[id].play(repeat);

    // soundPlaying is raised for every id except 0.
    if (id != 0) {
      soundPlaying = 1;
    }
  }

  public final void stopSound(int id) {
    sounds[id].stop();
  }

  /**
   * Draws rows menuId .. menuId + rows - 1 from rec and returns the possibly moved selection; the
   * caller must store it for it to persist.
   */
  private int drawMenu(Graphics g, int selected, int menuId, int rows, int x, int y, int spacing) {
    for (int j = 0; j < rows; j++) {
      int color;
      if (j == selected) {
        if (screenState != 7 && screenState != 16 && layoutMode == 0) {
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        } else {
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }

        color = 0xFFFFFF;

        // Highlight bar once the item has finished sliding in
        if (itemOffsets[j] == 0) {
          if (menuId != TEXT_PLAY) {
            for (int i = 0; i < 100; i += 10) {
              g.setColor(0x010101 * i);
              g.fillRect(x + i, y + j * spacing, 10, 20);
            }
          }

          g.setColor(0xC00000);
          g.fillRect(x, y + j * spacing, 4, 20);
        }
      } else {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        color = 0xC0C0C0;
      }

      if (screenState == 21 && j == 1) {
        drawColoredText(g, new StringBuffer().append(
            String.valueOf(rec[menuId + j])).append(
            String.valueOf(rec[TEXT_SOUND_STATE + soundMode])
        ).toString(), x + 4 + itemOffsets[j], y + 4 + j * spacing, color
        );
      }

      // On screen 9, rows 1 to 4 show name, score, rating text and a badge row.
      if (screenState == 9 && j > 0 && j < 5) {
        if (j == 1) {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(rec[menuId + j])).append(
              String.valueOf(String.valueOf(name))
          ).toString(), x + 4 + itemOffsets[j], y + 4 + j * spacing, color
          );
        } else if (j == 2) {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(rec[menuId + j])).append(
              String.valueOf(String.valueOf(score))
          ).toString(), x + 4 + itemOffsets[j], y + 4 + j * spacing, color
          );
        } else if (j == 3) {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(rec[menuId + j])).append(
              String.valueOf(rec[RATING_BASE + ratingIndex * 3])
          ).toString(), x + 4 + itemOffsets[j], y + 4 + j * spacing, color
          );
        } else {
          drawColoredText(g, rec[menuId + j], x + 4 + itemOffsets[j],
              y + 4 + j * spacing, color);

          int textWidth = g.getFont().stringWidth(rec[menuId + j]);

          // The oval is filled in whatever colour is current on g.
          g.fillArc(x + itemOffsets[j] + textWidth + 4,
              y + j * spacing + 2, 26, 16, 0, 360);

          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
          drawColoredText(g, rec[TEXT_BADGE_LABEL + tipCounter], x + 7 + itemOffsets[j]
              + textWidth, y + 5 + j * spacing, 0);

          // Show one 32-pixel frame of the image strip
          g.setClip(
              x + 7 + itemOffsets[j] + textWidth + 30,
              y + j * spacing - 2,
              32, 22
          );

          g.drawImage(warming, x + 7 + itemOffsets[j]
              + textWidth - 32 * tipCounter + 30, y + j * spacing
              - 2, 0);

          // Restores the full-canvas clip so later drawing is not cut.
          g.setClip(0, 0, canvasWidth, canvasHeight);
        }
      } else if (j == 3
          && (screenState == 6 || screenState == 18)) {
        if (layoutMode == 3) {
          drawColoredText(g, rec[menuId + j], x + 4 + itemOffsets[j],
              y + 4 + j * spacing, color);

          drawColoredText(g, rec[TIPTEXT_BASE + autoSteer2], x + 4
              + itemOffsets[j], y + 4 + j * spacing + 12, color
          );
        } else {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(rec[menuId + j])).append(
              String.valueOf(rec[TIPTEXT_BASE + autoSteer2])
          ).toString(), x + 4 + itemOffsets[j], y + 4 + j * spacing, color
          );
        }
      } else {
        drawColoredText(g, rec[menuId + j], x + 4 + itemOffsets[j],
            y + 4 + j * spacing, color);
      }

      // Slides 16 pixels per frame and clamps at 0, which is also what enables the highlight bar
      // above.
      if (itemOffsets[j] > 0) {
        itemOffsets[j] -= 16;

        if (itemOffsets[j] < 0) {
          itemOffsets[j] = 0;
        }
      }
    }

    // Keys are ignored while keyLatch is nonzero, and each move sets it again. A held key
    // therefore moves once until the latch is cleared, and the selection clamps at the ends
    // without wrapping.
    if (keyLatch == 0) {
      if ((keyMask & 8) == 8) {
        if (selected < rows - 1) {
          selected++;
        }
        keyLatch = 1;
      }

      if ((keyMask & 4) == 4) {
        if (selected > 0) {
          selected--;
        }
        keyLatch = 1;
      }
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    return selected;
  }

  /**
   * viewMode 1 puts the exit label and viewMode 2 the next label at the bottom right; isDragging 1
   * puts the back label at the bottom left.
   */
  public final void drawBackground(Graphics g, int viewMode, int buttonDrag, int isDragging) {
    g.drawImage(backgroundImage, 0, 0, 0);
    g.drawImage(footerImage, 0, canvasHeight - footerImage.getHeight(), 0);

    int shade = 0;

    // Six 32-pixel columns with thin lines to their left. 65793 is 0x010101, so each column is 16
    // lighter in all three channels.
    for (int i = 0; i < 176; i += 32) {
      g.setColor(3158064 + shade * 65793);
      g.fillRect(i, 35, 32, 149);
      g.fillRect(i - 2, 35, 1, 149);
      g.fillRect(i - 5, 35, 1, 149);
      g.fillRect(i - 9, 35, 1, 149);
      shade += 16;
    }

    for (int i = 0; i < 4; i++) {
      g.setColor(bandColors[i]);

      // Each row is shifted left by j / 2, giving slanted bands.
      for (int j = 0; j < cloudHeight[i]; j++) {
        g.drawLine(
            (cloudX[i]) - (j >> 1),
            cloudY[i] + j,
            (cloudX[i] + cloudWidth[i]) - (j >> 1),
            cloudY[i] + j
        );
      }

      cloudX[i] += cloudSpeed[i];

      // Wraps a band off the right edge to the left, for example 205 becomes -95.
      if (cloudX[i] > 200) {
        cloudX[i] -= 300;
      }
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    Font font = g.getFont();

    if (viewMode == 1) {
      drawColoredText(g,
          rec[TEXT_EXIT], canvasWidth - font.stringWidth(rec[TEXT_EXIT]) - 4, 188, 0xFFFFFF
      );
    } else if (viewMode == 2) {
      drawColoredText(g,
          rec[TEXT_NEXT + 0], canvasWidth - font.stringWidth(rec[TEXT_NEXT + 0]) - 4, 188, 0xFFFFFF
      );
    }

    if (isDragging == 1) {
      drawColoredText(g, rec[TEXT_BACK], 8, 188, 0xFFFFFF);
    }

    // Counts down from the 100 set by setScreen, reaching 0 after ten draws.
    if (fadeStep > 0) {
      fadeStep -= 10;
    }
  }

  /**
   * Runs one frame of player handling: steering, speed and off-road slowdown, plus the '*' and '#'
   * special moves.
   */
  private void updatePhysics() {
    // Steering limit is a quarter of the speed clamped to ±16, so at speed 40 steerDir can reach
    // ±10.
    int v = carSpeed[0] / 4;
    // While pauseTimer is positive the car only slows by 10 per frame down to 0, and the rest is
    // skipped.
    if (pauseTimer > 0L) {
      if (carSpeed[0] > 0) {
        carSpeed[0] -= 10;
      }
      if (carSpeed[0] < 0) {
        carSpeed[0] = 0;
      }
      return;
    }

    if (v > 16) {
      v = 16;
    } else if (v < -16) {
      v = -16;
    }

    carPrevPos[0] = carScreenPos[0];
    // While either drift counter runs, steering input is ignored and steerDir keeps its value.
    if (driftCounter <= 0 && driftTimer <= 0) {
      if ((keyMask & 1) == 1) {
        // Moves toward -v by 2. When reversing from a positive value it takes an extra 4 per
        // frame, clamped so it never passes 0.
        if (steerDir > -v) {
          steerDir -= 2;
        }
        if (steerDir > 0) {
          steerDir -= 4;
          if (steerDir < 0) {
            steerDir = 0;
          }
        }
        if (steerDir < -v) {
          steerDir = -v;
        }

      } else if ((keyMask & 2) == 2) {
        if (steerDir < v) {
          steerDir += 2;
        }
        if (steerDir < 0) {
          steerDir += 4;
          if (steerDir > 0) {
            steerDir = 0;
          }
        }
        if (steerDir > v) {
          steerDir = v;
        }

      } else if (steerDir > 0) {
        steerDir--;

      } else if (steerDir < 0) {
        steerDir++;

      }
    }

    // Braking removes 6 + upgradeLevels[1] / 5 per frame, floored at 0.
    if ((keyMask & 8) == 8 && carSpeed[0] > 0 && stunTimer == 0) {
      carSpeed[0] -= 6 + upgradeLevels[1] / 5;
      if (carSpeed[0] < 0) {
        carSpeed[0] = 0;
      }

    } else if (((keyMask & 4) == 4 || (even == 1 && carSpeed[0] > 0))
        && carSpeed[0] < 450 + upgradeLevels[2]
        && stunTimer == 0
        && crashTimer == 0) {

      // Gain shrinks near top speed: with no upgrades, speed 0 gains 450 / 30 = 15, and speed 440
      // gains 10 / 30 = 0, raised to 1.
      int dv = (450 + upgradeLevels[2] - carSpeed[0]) / (30 - upgradeLevels[3] / 10);
      if (dv == 0) {
        dv = 1;
      }
      carSpeed[0] += dv;

    } else {

      if (carSpeed[0] > 0) {
        // Coasting loses 2% of speed, at least 1: speed 120 loses 2.
        int dv = carSpeed[0] / 50;
        if (dv == 0) {
          dv = 1;
        }
        carSpeed[0] -= dv;
      }
    }

    // Steering response falls with speed. Speed 100 gives 250, while speed 300 and above give 150,
    // and it is 0 when stopped.
    int speedFactor = (600 - carSpeed[0]) / 2;
    if (speedFactor < 150) {
      speedFactor = 150;
    }

    if (carSpeed[0] == 0) {
      speedFactor = 0;
    }

    // Example: steerDir 10 at speed 100 with no upgrade moves 10 * 250 / 100 = 25.
    int steerAngle = (steerDir * speedFactor) / (100 - upgradeLevels[0]);

    carScreenPos[0] += steerAngle;

    // Road curvature pushes the car sideways in proportion to speed. Higher autoSteer2 or
    // difficulty lowers the divisor and strengthens the push, so their sum must stay below 8.
    if (curveStrength != 0) {
      int normal = ((curveStrength * markerPosition)) / 110;
      int torque = 800 - (autoSteer2 * 100) - (difficulty * 100);
      carScreenPos[0] += (normal * carSpeed[0]) / torque;
    }

    playerZ = 0;

    // Off-road or crashing, playerZ cycles 1 to 4 every 64 units of distance. Speeds above 40 also
    // lose a tenth each frame.
    if (carScreenPos[0] < -320 || carScreenPos[0] > 320 || crashTimer > 0) {
      distanceTravelled += carSpeed[0];
      playerZ = ((distanceTravelled >> 6) & 3) + (1);
      if (carSpeed[0] > 40) {
        carSpeed[0] -= carSpeed[0] / 10;
      }
      segmentCounter = 1;
    }

    fireFlag = 0;

    int skid = carSpeed[0] / 2;

    if (carSpeed[0] == 0) {
      skid = 0;
    }

    int sway = ((steerDir * skid) / 100);

    // Uses the unclamped position: 200 gives -80 - 10 = -90.
    centerX = -80 - (carScreenPos[0] / 20);

    if (carScreenPos[0] < -610) {
      carScreenPos[0] = -610;
    }
    if (carScreenPos[0] > 610) {
      carScreenPos[0] = 610;
    }

    // Specials trigger only with steering centred. '*' needs speed above collectCar + 4, and '#'
    // needs the brake held while moving.
    if (steerDir == 0) {

      // '*' key
      if (keyCode == 42 && carSpeed[0] > collectCar + 4) {
        if (driftCounter == 0) {
          driftCounter = 1;
        }
        // Re-triggering past 12 rewinds the counter to 8, so holding the key keeps it in that
        // range.
        if (driftCounter > 12) {
          driftCounter = 8;
        }
        // A popup is added every fourth frame.
        if (((frameCounter & 3) == 0)) {
          addPopup(3, 5);
        }
      }

      // '#' key while braking
      if (keyCode == 35 && (keyMask & 8) == 8 && carSpeed[0] > 0) {
        if (driftTimer == 0) {
          driftTimer = 1;
        }
        // The brake special rewinds past 6 to 4 in the same way.
        if (driftTimer > 6) {
          driftTimer = 4;
        }
        if (((frameCounter & 3) == 0)) {
          addPopup(4, 5);
        }
      }

    }
  }

}
