/*
 * Renders the track objects of one frame onto a Nokia FullCanvas. drawObjects walks the slots of
 * carOrder, skips empty slots, turns each object's progress value into a screen row through
 * depthTable, and then picks a drawing routine by the object's state code. Code 0 draws the
 * player's car and its animations, code 1 draws another car from four clipped sprite quarters, and
 * the other codes draw roadside shapes with Graphics calls or DirectGraphics polygons. Every
 * routine places itself with the same per-row tables (curveOffset, bufferB, itemPixelOffsets) plus
 * viewOffsetX and baseY, which must be filled before the call. polyX and polyY are scratch arrays
 * shared by the polygon routines, and every routine that narrows the clip resets it to the full
 * canvas before it breaks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends FullCanvas
{
  /**
   * Scratch quad corners shared by the polygon cases; each case overwrites the entries it uses, so
   * the starting values only matter before the first such draw.
   */
  int[] polyX = { 0, 50, 50, 0 };
  int[] polyY = { 80, 80, 130, 130 };
  Random random;
  Image sideImage;
  /**
   * Per-object state code that selects the drawing routine; -1 marks an empty slot, and 0 is the
   * player's car.
   */
  int[] carStates;
  /**
   * Object indices in drawing order; later slots paint over earlier ones.
   */
  int[] carOrder;
  int deathCount;
  int crashFlag;
  Image[] roadSprites;
  int canvasHeight;
  int canvasWidth;
  /**
   * Maps 469 minus a progress value to a screen row; the clamps below keep every read between
   * index 170 and 459.
   */
  int[] depthTable;
  /**
   * Per-row curve tables; rows 1, 2, 6 and 7 are read here, and row 7 minus row 6 serves as the
   * road width at a screen row.
   */
  int[][] laneCurves;
  /**
   * Per-row fog type, set to 1, 2 or 3 by codes 10, 11 and 23.
   */
  int[] fogLevels;
  int difficulty;
  int lastShake;
  int currentLevel2;
  short[] cosTable;
  int carCount;
  /**
   * Screen x of a code-1 car; for the player, its sign picks the direction of the crash sequence.
   */
  int[] carScreenPos;
  /**
   * Lateral offset fed to the projection; codes 19 and 20 use it as a colour index instead.
   */
  int[] carLateral;
  /**
   * Entry 0 is the player's speed; it drives the sprite lift, the dust specks and spinAngle.
   */
  int[] carSpeed;
  int[] spinAngle;
  int currentLevel;
  int markerPosition;
  int headingOffset;
  int jumpHeight;
  long timer;
  /**
   * Per-row horizontal shift added to every projected x.
   */
  int[] curveOffset;
  MenuController navigator;
  /**
   * Per-row vertical shift, read at row + headingOffset for polygons and at 80 for the player's
   * car.
   */
  int[] bufferB;
  Image[] barImages;
  DirectGraphics polygonRenderer;
  /**
   * Crash sequence counter: 0 when idle, otherwise 1 to 29, advanced once per frame.
   */
  int colorCursor;
  int crashOffset;
  /**
   * Horizontal and vertical shifts for the four sprite quarters of a code-1 car; stepPhases below
   * holds the vertical ones.
   */
  int[] stepTimers;
  int[] stepPhases;
  /**
   * Progress of each object along the track; 20 to 299 is the visible range.
   */
  int[] carProgress;
  /**
   * Blink cycle frame, 0 when idle and 1 to 15 while running.
   */
  int leftTimer;
  /**
   * Extra vertical shift for each screen row, added to the ground line.
   */
  int[] itemPixelOffsets;
  int baseY;
  int frameIndexB;
  /**
   * Frame counters of two player animations; 0 means idle.
   */
  int flashTick;
  int flashStep;
  int frameIndexA;
  Image[] sprites;
  /**
   * Frame of the intro sequence; it only grows.
   */
  int animStep;
  /**
   * Lags behind steering by one pixel per frame.
   */
  int lastCarScreenX;
  int state;
  int viewOffsetX;
  /**
   * Rows below this value are not drawn for codes 7, 8, 12, 30, 31, 33 and 34.
   */
  int minDrawDepth;
  int steering;
  
  // Draws every visible track object in depth order: the player's car, other cars, signs, walls and scenery.
  private void drawObjects(Graphics graphics, int xOffset, int offsetY)
  {
    // The player's car is one slot among the others, so its place in carOrder decides which
    // objects overlap it.
    for (int slot = 0; slot < this.carCount; slot++)
    {
      int carIndex = this.carOrder[slot];
      // 0xFFFFFFFF is -1 as an int; a slot with that state draws nothing.
      if (this.carStates[carIndex] != 0xFFFFFFFF)
      {
        int dist = this.carProgress[carIndex];
        int yPos = 0xFFFFFFFF;
        // Both branches accept the same range, so any index is drawn only for progress 20 to 299:
        // 20 reads depthTable[449] and 299 reads depthTable[170]. Outside that range yPos stays -1
        // and the object is skipped.
        if (carIndex < 5)
        {
          if ((dist >= 20) && (dist < 300)) {
            yPos = this.depthTable[(469 - dist)];
          }
        }
        else if ((dist >= 20) && (dist < 300)) {
          yPos = this.depthTable[(469 - dist)];
        }
        if (yPos != 0xFFFFFFFF)
        {
          // pixelOffset is added to the ground line by most routines below.
          int pixelOffset = this.itemPixelOffsets[yPos];
          switch (this.carStates[carIndex])
          {
          case 0: 
          {
            // The sprites rise one pixel for every 32 units of speed: at speed 96 the base is
            // baseY + 1.
            int y = this.baseY + 4 - (this.carSpeed[0] >> 5);
            // lastCarScreenX moves toward steering one pixel per frame, so a jump from 0 to 6
            // takes six frames to settle; sprite x values subtract it, which makes them lag behind
            // the input.
            if (this.lastCarScreenX > this.steering) {
              this.lastCarScreenX -= 1;
            } else if (this.lastCarScreenX < this.steering) {
              this.lastCarScreenX += 1;
            }
            graphics.setColor(2105376);
            // The shadow is drawn first so the sprite covers it; its x adds steering back, so it
            // sits at 75 once lastCarScreenX has caught up.
            graphics.fillArc(75 - this.lastCarScreenX + this.steering, y + 17 + this.bufferB[80] + 40, 36, 16, 0, 360);
            // spriteIndex is read by turnFrame; spriteX is read both by turnFrame and by sprite
            // numbers up to 31 from the cycle tables, which is why it has 32 entries.
            int[] spriteIndex = { 14, 13, 12, 11, 10, 9, 8, 16, 0, 15, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 20, 21, 22, 23, 24 };
            int[] spriteX = { 46, 48, 51, 56, 62, 67, 73, 78, 80, 82, 82, 84, 86, 88, 88, 88, 88, 0, 0, 0, 78, 78, 78, 78, 78, 80, 80, 78, 78, 78, 80, 80 };
            // animA and runCycleB hold offsets added to 19 and 22; blinkCycle, runCycleA and
            // crashCycle hold sprite numbers directly.
            int[] animA = { 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1 };
            int[] runCycleB = { 1, 1, 1, 1, 2, 2, 2, 2, 1, 1 };
            int[] blinkCycle = { 25, 25, 25, 25, 25, 26, 26, 26, 26, 26, 26, 26, 26, 26, 25, 25 };
            int[] runCycleA = { 27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 27, 27 };
            int[] crashCycle = { 25, 25, 26, 26, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 26, 26, 25, 25 };
            
            // The addition binds before the shift, so turnFrame is (steering + 16) / 2: steering
            // -16 gives 0, 0 or 1 gives 8, and 16 gives 16. steering must stay between -16 and 33
            // to index the 25 entries of spriteIndex.
            int turnFrame = this.steering + 16 >> 1;
            // While timer is positive and currentLevel2 is below 4, the 18 frames of runCycleA
            // play once, with sprite 29 layered on top at the x of the current blinkCycle frame.
            if ((this.timer > 0L) && (this.animStep < runCycleA.length) && (this.currentLevel2 < 4))
            {
              graphics.drawImage(
                this.sprites[runCycleA[this.animStep]], 
                spriteX[runCycleA[this.animStep]] - this.lastCarScreenX, 
                y + 72 + this.bufferB[80] + this.jumpHeight - 
                this.sprites[runCycleA[this.animStep]].getHeight(), 0);
              
              graphics.drawImage(this.sprites[29], spriteX[blinkCycle[this.leftTimer]] - 
                this.lastCarScreenX, 
                y + 72 + this.bufferB[80] + this.jumpHeight - this.sprites[29].getHeight(), 0);
              
              // animStep grows only here, so after 18 calls this branch stops and normal drawing
              // resumes even while timer stays positive.
              this.animStep += 1;
              // the intro animation ends drawing for this frame
              return;
            }
            // The crash sequence cancels the flashStep and flashTick animations and runs until
            // colorCursor reaches 30.
            if (this.colorCursor > 0)
            {
              this.flashStep = 0;
              this.flashTick = 0;
              // crashOffset follows colorCursor only while the car still moves. Starting at speed
              // 95 with colorCursor 1, speed falls by 10 each frame and reaches 0 in the tenth
              // frame, so the offset stops at 10.
              if (this.carSpeed[0] > 0) {
                this.crashOffset = this.colorCursor;
              }
              int dy;
              // A positive carScreenPos moves both sprites left, any other value moves them right;
              // the second sprite moves half as far sideways.
              if (this.carScreenPos[0] > 0)
              {
                graphics.drawImage(this.sprites[18], 50 - this.crashOffset, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - this.sprites[18].getHeight(), 0);
                // dy raises the second sprite one pixel per unit of crashOffset.
                dy = -this.crashOffset;
                graphics.drawImage(this.sprites[19], 100 - (this.crashOffset >> 1), 
                  y + dy + 52 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[19].getHeight(), 0);
              }
              else
              {
                graphics.drawImage(this.sprites[18], 50 + this.crashOffset, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - this.sprites[18].getHeight(), 0);
                dy = -this.crashOffset;
                graphics.drawImage(this.sprites[19], 100 + (this.crashOffset >> 1), 
                  y + dy + 52 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[19].getHeight(), 0);
              }
              if (this.carSpeed[0] > 0) {
                this.carSpeed[0] -= 10;
              }
              if (this.carSpeed[0] < 0) {
                this.carSpeed[0] = 0;
              }
              this.colorCursor += 1;
              // When the sequence ends, speed is forced to 0 and carScreenPos is clamped to
              // -200..200.
              if (this.colorCursor == 30)
              {
                this.colorCursor = 0;
                this.carSpeed[0] = 0;
                if (this.carScreenPos[0] < -200) {
                  this.carScreenPos[0] = -200;
                }
                if (this.carScreenPos[0] > 200) {
                  this.carScreenPos[0] = 200;
                }
              }
              // Leaving here skips the dust specks, the blink trigger and the line drawn at the
              // end, and leaves spinAngle unchanged during the crash.
              break;
            }
            // Only turnFrame 8 and 17 to 19 map to 0, so the idle and animation variants are
            // reachable only there; every other frame draws its turning sprite directly.
            if (spriteIndex[turnFrame] == 0)
            {
              // The branches take priority in this order: standing still, the flashStep sequence,
              // the flashTick sequence, the two cycles that need steering exactly 0, then the
              // plain frame.
              if (this.carSpeed[0] == 0)
              {
                graphics.drawImage(this.sprites[17], 80 - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[17].getHeight(), 0);
              }
              else if (this.flashStep > 0)
              {
                // Entries of animA are 1 to 3, selecting sprite 20, 21 or 22; flashStep resets to
                // 0 after index 17.
                this.frameIndexA = animA[this.flashStep];
                graphics.drawImage(
                  this.sprites[(19 + this.frameIndexA)], 
                  spriteX[(19 + this.frameIndexA)] - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[(19 + this.frameIndexA)].getHeight(), 0);
                
                this.flashStep += 1;
                if (this.flashStep >= animA.length) {
                  this.flashStep = 0;
                }
              }
              else if (this.flashTick > 0)
              {
                // Entries 1 or 2 select sprite 23 or 24; the sequence ends after index 9.
                this.frameIndexB = runCycleB[this.flashTick];
                graphics.drawImage(
                  this.sprites[(22 + this.frameIndexB)], 
                  spriteX[(22 + this.frameIndexB)] - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[(22 + this.frameIndexB)].getHeight(), 0);
                
                this.flashTick += 1;
                if (this.flashTick >= runCycleB.length) {
                  this.flashTick = 0;
                }
              }
              else if ((this.steering == 0) && (this.crashFlag > 0))
              {
                graphics.drawImage(
                  this.sprites[crashCycle[this.crashFlag]], 
                  spriteX[crashCycle[this.crashFlag]] - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[crashCycle[this.crashFlag]].getHeight(), 0);
                
                graphics.drawImage(this.sprites[29], spriteX[crashCycle[this.crashFlag]] - 
                  this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - this.sprites[29].getHeight(), 0);
                
                // The mask wraps 16 to 0, which ends the cycle; since the branch needs crashFlag
                // above 0, only entries 1 to 15 of crashCycle are read.
                this.crashFlag += 1;
                this.crashFlag &= 0xF;
              }
              else if ((this.steering == 0) && (this.leftTimer > 0))
              {
                graphics.drawImage(
                  this.sprites[blinkCycle[this.leftTimer]], 
                  spriteX[blinkCycle[this.leftTimer]] - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[blinkCycle[this.leftTimer]].getHeight(), 0);
                
                graphics.drawImage(
                  this.sprites[29], 
                  spriteX[blinkCycle[this.leftTimer]] - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[29].getHeight(), 0);
                
                // The mask returns leftTimer to 0 after 15, which ends the blink; blinkCycle has
                // exactly 16 entries.
                this.leftTimer += 1;
                this.leftTimer &= 0xF;
              }
              else
              {
                graphics.drawImage(
                  this.sprites[spriteIndex[turnFrame]], 
                  spriteX[turnFrame] - this.lastCarScreenX, 
                  y + 72 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[spriteIndex[turnFrame]].getHeight(), 0);
              }
            }
            else
            {
              graphics.drawImage(this.sprites[spriteIndex[turnFrame]], 
                spriteX[turnFrame] - this.lastCarScreenX, 
                y + 72 + this.bufferB[80] + this.jumpHeight - 
                this.sprites[spriteIndex[turnFrame]].getHeight(), 0);
            }
            // With both cycles idle, the low six bits of a random int are zero about once in 64
            // frames, which starts the blink; the mask works the same for negative values.
            if (this.leftTimer == 0) {
              if (this.crashFlag == 0) {
                if ((this.random.nextInt() & 0x3F) == 0) {
                  this.leftTimer = 1;
                }
              }
            }
            // Specks appear when the car is airborne and faster than 10, when it is grounded,
            // below 80 and faster than last frame, or when difficulty is positive and speed
            // exceeds 10.
            if (((this.jumpHeight > 0) && (this.carSpeed[0] > 10)) || 
              ((this.carSpeed[0] < 80) && (this.jumpHeight == 0) && 
              (this.carSpeed[0] > this.lastShake)) || (
              (this.difficulty > 0) && (this.carSpeed[0] > 10)))
            {
              if (this.jumpHeight > 0) {
                graphics.setColor(12615680);
              } else {
                graphics.setColor(10526880);
              }
              for (int k = 0; k < 8; k++)
              {
                // Masking with 0xF keeps each offset in 0..15 even for a negative nextInt, so the
                // eight 1x2 specks land in a 16-pixel square below the sprite.
                int pointX = this.random.nextInt() & 0xF;
                int pointY = this.random.nextInt() & 0xF;
                graphics.fillRect(pointX + 
                  spriteX[turnFrame] - this.lastCarScreenX + 7, 
                  pointY + 
                  y + 112 + this.bufferB[80] + this.jumpHeight - 
                  this.sprites[spriteIndex[turnFrame]].getHeight(), 1, 2);
              }
            }
            // Stored after the test above so the next frame compares against this frame's speed.
            this.lastShake = this.carSpeed[0];
            int coolerY = y + 72 + this.bufferB[80] + this.jumpHeight - 
              this.sprites[spriteIndex[turnFrame]].getHeight();
            // coolerColor is 0..7 and steps once for every 64 units added to spinAngle[0]; the
            // mask keeps it in range even after the sum overflows to a negative value.
            int coolerColor = this.spinAngle[0] >> 6 & 0x7;
            
            // The colour rises by a fixed step for each of the eight values.
            graphics.setColor(4210752 + coolerColor * 1052688);
            // tmpXOffset is the absolute steering value and lowers the line by half of it.
            int tmpXOffset = this.steering;
            if (tmpXOffset < 0) {
              tmpXOffset = -tmpXOffset;
            }
            // steering + 270 is wrapped into 0..359 to index cosTable: steering -5 gives 265, and
            // 100 gives 10.
            int angleIndex = this.steering + 270;
            if (angleIndex >= 360) {
              angleIndex -= 360;
            }
            if (angleIndex < 0) {
              angleIndex += 360;
            }
            // The line is two pixels tall, its ends differ by steering / 4 horizontally, and its x
            // swings by (cosTable >> 6) times coolerColor.
            graphics.drawLine(
              93 + (this.steering >> 1) - this.lastCarScreenX + (this.cosTable[angleIndex] >> 6) * coolerColor, 
              this.baseY + 14 + this.bufferB[80] + 42 - coolerColor + (tmpXOffset >> 1), 
              93 + (this.steering >> 1) - this.lastCarScreenX - (this.steering >> 2) + 
              (this.cosTable[angleIndex] >> 6) * coolerColor, 
              this.baseY + 14 + this.bufferB[80] + 42 - coolerColor + (tmpXOffset >> 1) + 2);
            
            // spinAngle[0] gains the speed each frame; at speed 64 coolerColor steps once per
            // frame.
            this.spinAngle[0] += this.carSpeed[0];
            
            break;
          }
          case 1: 
          {
            // carType 0..3 picks a sprite from the slot's low two bits. While markerPosition is
            // positive, a negative deathCount shifts to sprites 4..7 and a positive one to 8..11,
            // both 59 wide; deathCount 0 keeps the base set.
            int carType = carIndex & 0x3;
            int carWidth = 40;
            int carHeight = 34;
            if (this.markerPosition > 0)
            {
              if (this.deathCount < 0)
              {
                carType += 4;
                carWidth = 59;
                carHeight = 34;
              }
              else if (this.deathCount > 0)
              {
                carType += 8;
                carWidth = 59;
                carHeight = 34;
              }
            }
            // Half width and half height of the sprite; each of the four clip windows below has
            // this size.
            int mx = carWidth >> 1;
            int stepY = carHeight >> 1;
            int sw = 0;
            
            int c = 20 - (this.laneCurves[7][yPos] - this.laneCurves[6][yPos] + 10) / 10;
            c = 20 - (this.laneCurves[7][yPos] - this.laneCurves[6][yPos] + 10) / 10;
            int ca = c >> 1;
            int cb = c;
            int cc = c;
            if (c < 0) {
              c = 0;
            }
            if (ca < 0) {
              ca = 0;
            }
            if (cb < 0) {
              cb = 0;
            }
            if (cc < 0) {
              cc = 0;
            }
            // c grows with the road width at this row: a width of 270 gives (270 + 50) / 16 = 20.
            // It is capped at 30, and a negative value leaves the car undrawn.
            c = (this.laneCurves[7][yPos] - this.laneCurves[6][yPos] + 50) / 16;
            if (c > 30) {
              c = 30;
            } else if (c < 0) {
              break;
            }
            // Subtraction binds before the shift: with c = 20 every quarter gets timer (30 - 20)
            // >> 2 = 2 and phase 10, and at c = 30 both are 0, so the quarters line up unshifted.
            for (int n = 0; n < 4; n++)
            {
              this.stepTimers[n] = (30 - c >> 2);
              this.stepPhases[n] = (30 - c);
            }
            // Sets 4..7 and 8..11 mirror each other: the same offsets go to swapped quarters, and
            // sw shifts the car by yPos / 8 in opposite directions.
            if ((carType >= 4) && (carType < 8))
            {
              this.stepTimers[0] = (36 - c >> 3);
              this.stepTimers[1] = (30 - c >> 1);
              this.stepPhases[1] = (36 - c >> 1);
              this.stepPhases[1] += (36 - c >> 2);
              this.stepPhases[0] = (36 - c >> 1);
              
              this.stepTimers[3] = (30 - c >> 4);
              this.stepTimers[2] = (30 - c >> 1);
              
              sw = yPos >> 3;
            }
            else if (carType >= 8)
            {
              this.stepTimers[1] = (36 - c >> 3);
              this.stepTimers[0] = (30 - c >> 1);
              this.stepPhases[0] = (36 - c >> 1);
              this.stepPhases[0] += (36 - c >> 2);
              this.stepPhases[1] = (36 - c >> 1);
              
              this.stepTimers[2] = (30 - c >> 4);
              this.stepTimers[3] = (30 - c >> 1);
              
              sw = -(yPos >> 3);
            }
            // stepPhases[3] is always 30 - c at this point, so my is baseY + yPos + pixelOffset -
            // c: the car's centre line sits c pixels above the ground row.
            int my = this.baseY + yPos + pixelOffset - (30 - this.stepPhases[3]);
            
            // mA is the car's centre x: its screen position plus the turn shift plus 30.
            int mA = this.carScreenPos[carIndex] + sw + 30;
            
            // the sprite is drawn as four clipped quarters, each shifted to fake scaling
            graphics.setClip(mA, my, mx, stepY);
            
            graphics.drawImage(this.roadSprites[carType], mA - mx - this.stepTimers[3], 
              my - stepY - this.stepPhases[3], 0);
            
            graphics.setClip(mA - mx, my, mx, stepY);
            graphics.drawImage(this.roadSprites[carType], mA - mx + this.stepTimers[2], 
              my - stepY - this.stepPhases[2], 0);
            
            graphics.setClip(mA, my - stepY, mx, stepY);
            graphics.drawImage(this.roadSprites[carType], mA - mx - this.stepTimers[1], 
              my - stepY + this.stepPhases[1], 0);
            
            graphics.setClip(mA - mx, my - stepY, mx, stepY);
            graphics.drawImage(this.roadSprites[carType], mA - mx + this.stepTimers[0], 
              my - stepY + this.stepPhases[0], 0);
            
            // The clip returns to the full canvas so objects drawn later in the loop are not cut
            // to the last quarter.
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            
            break;
          }
          case 27: 
          {
            // Lateral positions use one projection throughout: 175 + row * lateral / 100 + lateral
            // / 16, plus the row's curve and the view offset. Row 50 with lateral 300 gives 175 +
            // 150 + 18 = 343 before the offsets.
            int postX = 175 + yPos * this.carLateral[carIndex] / 100 + (this.carLateral[carIndex] >> 4) + 
              this.curveOffset[yPos] + this.viewOffsetX;
            graphics.setColor(16777215);
            // Every size scales with yPos: a bar yPos / 4 wide and 2 * yPos + 4 tall, a diagonal
            // line, and two horizontal bars to its left.
            graphics.fillRect(postX, this.baseY + yPos + pixelOffset - yPos - yPos - 4, yPos >> 2, yPos + yPos + 4);
            graphics.drawLine(postX, this.baseY + yPos + pixelOffset - yPos, postX - yPos, 
              this.baseY + yPos + pixelOffset - yPos - yPos);
            graphics.setColor(14737632);
            graphics.fillRect(postX - yPos - yPos, this.baseY + yPos + pixelOffset - yPos - yPos - 4, yPos + yPos, yPos >> 3);
            graphics.setColor(12583104);
            graphics.fillRect(postX - yPos - yPos - yPos, this.baseY + yPos + pixelOffset - yPos - yPos - 4, yPos, yPos >> 2);
            
            break;
          }
          case 4: 
          case 24: 
          {
            String[] strLast = { "", "", "", "" };
            // l has nine rows, so currentLevel must be 0..8; its entries index cB, cE and cT,
            // which have six entries each.
            int[][] l = { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, 
              { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, 
              { 0, 1, 2, 3 }, { 0, 1, 2, 3 } };
            
            int[] cB = { 16777215, 6324384, 16777215, 16777215, 6324384, 16777215 };
            
            int[] cE = { 0, 10535136, 0, 255, 10535136, 255 };
            
            int[] cT = { 16316664, 6324384, 16316664, 16776960, 6324384, 16776960 };
            
            int w = 700;
            
            // textTypeIdx is the slot's low two bits, except that type 2 on level 0 takes the text
            // of type 1.
            int textTypeIdx = carIndex & 0x3;
            if ((textTypeIdx == 2) && (this.currentLevel == 0)) {
              textTypeIdx = 1;
            }
            // r and t are the pole positions for lateral -700 and +700. For yPos 40, r = 175 - 280
            // - 44 = -149 and t = 175 + 280 + 43 = 498; the arithmetic shift rounds -700 / 16 down
            // to -44.
            int r = 175 + yPos * -w / 100 + (-w >> 4);
            
            int t = 175 + yPos * w / 100 + (w >> 4);
            graphics.setColor(4210752);
            
            // Each pole is 2 + yPos / 8 wide and 2 * yPos + 10 tall, standing on the ground line;
            // a second strip two pixels in gives it an edge.
            graphics.fillRect(r + this.viewOffsetX + this.curveOffset[yPos], this.baseY + yPos + pixelOffset - (yPos << 1) - 10, 2 + (yPos >> 3), (yPos << 1) + 10);
            
            graphics.fillRect(t + this.viewOffsetX + this.curveOffset[yPos], this.baseY + yPos + pixelOffset - (yPos << 1) - 10, 2 + (yPos >> 3), (yPos << 1) + 10);
            
            graphics.setColor(8421504);
            graphics.fillRect(r + this.viewOffsetX + this.curveOffset[yPos] + 2, 
              this.baseY + yPos + pixelOffset - (yPos << 1) - 10, yPos >> 3, (yPos << 1) + 10);
            
            graphics.fillRect(t + this.viewOffsetX + this.curveOffset[yPos] + 2, 
              this.baseY + yPos + pixelOffset - (yPos << 1) - 10, yPos >> 3, (yPos << 1) + 10);
            // Code 24 draws a panel spanning both poles with accent-coloured ends, each a seventh
            // of the panel wide, instead of the text panel.
            if (this.carStates[carIndex] == 24)
            {
              graphics.setColor(10526880);
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 8, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 10 - (yPos >> 1) - (yPos >> 1) - 4, 
                t - r + 2 + (yPos >> 4) + 16, yPos + 8);
              
              graphics.setColor(13684944);
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 6, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 8 - (yPos >> 1) - (yPos >> 1) - 4, 
                t - r + 2 + (yPos >> 4) + 12, yPos + 4);
              
              int aw = (t - r + 2 + (yPos >> 4) + 12) / 7;
              graphics.setColor(AngleTable.accentColors[this.currentLevel]);
              
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 6, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 8 - (yPos >> 1) - (yPos >> 1) - 4, aw, yPos + 4);
              
              graphics.fillRect(
                t + 
                this.viewOffsetX + 
                this.curveOffset[yPos] - 6 - aw + 16, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 8 - (yPos >> 1) - (yPos >> 1) - 4, aw, yPos + 4);
              
              graphics.setColor(14737632);
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 6, 
                this.baseY + yPos + pixelOffset, 
                t - r + 2 + (yPos >> 4) + 12, (yPos >> 3) + 1);
            }
            else
            {
              // Frame, face and text colours come from the level's row of l and the slot's low two
              // bits; the text covers half the panel width.
              graphics.setColor(cB[l[this.currentLevel][(carIndex & 0x3)]]);
              
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 8, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 10 - (yPos >> 1) - (yPos >> 1) - 4, 
                t - r + 2 + (yPos >> 4) + 16, yPos + 8);
              
              graphics.setColor(cE[l[this.currentLevel][(carIndex & 0x3)]]);
              
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 6, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 8 - (yPos >> 1) - (yPos >> 1) - 4, 
                t - r + 2 + (yPos >> 4) + 12, yPos + 4);
              
              this.navigator.drawText(this, graphics, strLast[l[this.currentLevel][textTypeIdx]], 
                yPos, (t - r + 2 + (yPos >> 4) + 12 >> 1), 
                r + this.viewOffsetX + this.curveOffset[yPos] - 6, 
                this.baseY + yPos + pixelOffset - (yPos << 1) - 8 - (yPos >> 1) - (yPos >> 1) - 4, 
                cT[l[this.currentLevel][(carIndex & 0x3)]]);
              
              // The strip along the ground is (yPos >> 3) + 1 tall, so it is never thinner than
              // one pixel.
              graphics.setColor(0);
              graphics.fillRect(
                r + this.viewOffsetX + this.curveOffset[yPos] - 6, 
                this.baseY + yPos + pixelOffset, 
                t - r + 2 + (yPos >> 4) + 12, (yPos >> 3) + 1);
            }
            break;
          }
          case 32: 
          case 36: 
          {
            // Clamping to 10 keeps 469 - wy at most 459; every progress lookup below uses the same
            // guard.
            int wy = this.carProgress[carIndex] - 38;
            if (wy < 10) {
              wy = 10;
            }
            int wn = this.depthTable[(469 - wy)];
            int wl = 175 + wn * -600 / 100 - 38;
            int wr = 175 + yPos * 600 / 100 + 37;
            graphics.setColor(2105376);
            graphics.fillRect(wl + this.viewOffsetX + this.curveOffset[wn], this.baseY + yPos + pixelOffset, wr - wl + wn * 3, yPos + 4);
            // Twenty slices at progress offsets 0, 2, ..., 38. Slices before 38 draw both side
            // walls and the roof strip; the last slice draws the end face, which code 36 stretches
            // to the canvas edges at x 0 and width 176.
            for (int wk = 0; wk < 40; wk += 2)
            {
              int wz = this.carProgress[carIndex] - wk;
              if (wz < 10) {
                wz = 10;
              }
              wn = this.depthTable[(469 - wz)];
              
              // Wall height wy = 2 * row + 4 is doubled when drawn, and each wall is row + 4 wide:
              // row 30 gives wy 64, a wall 128 pixels tall and 34 wide.
              wy = wn * 2 + 4;
              int wx = wn + 4;
              wl = 175 + wn * -600 / 100 - 38;
              wr = 175 + wn * 600 / 100 + 37;
              if (wk < 38)
              {
                graphics.setColor(8421504);
                graphics.fillRect(wl + this.viewOffsetX + this.curveOffset[wn] - wx, this.baseY + wn + pixelOffset - wy - wy, wx, wy + wy);
              }
              else
              {
                // wk is always 38 in this branch, so the end face always gets the same colour.
                graphics.setColor(8421504 + wk * 197379);
                if (this.carStates[carIndex] == 36) {
                  graphics.fillRect(0, this.baseY + wn + pixelOffset - wy - wy, wl + this.viewOffsetX + 
                    this.curveOffset[wn], wy + wy);
                } else {
                  graphics.fillRect(wl + this.viewOffsetX + this.curveOffset[wn] - wx, this.baseY + wn + pixelOffset - wy - wy, wx, wy + wy);
                }
              }
              if (wk < 38)
              {
                graphics.setColor(6316128);
                graphics.fillRect(wr + this.viewOffsetX + this.curveOffset[wn], 
                  this.baseY + wn + pixelOffset - wy - wy, wx, wy + wy);
              }
              else
              {
                graphics.setColor(8421504 + wk * 197379);
                if (this.carStates[carIndex] == 36) {
                  graphics.fillRect(wr + this.viewOffsetX + this.curveOffset[wn], 
                    this.baseY + wn + pixelOffset - wy - wy, 176, wy + wy);
                } else {
                  graphics.fillRect(wr + this.viewOffsetX + this.curveOffset[wn], 
                    this.baseY + wn + pixelOffset - wy - wy, wx, wy + wy);
                }
              }
              if (wk < 38)
              {
                graphics.setColor(4210752);
                graphics.fillRect(wl + this.viewOffsetX + 
                  this.curveOffset[wn], this.baseY + wn + 
                  pixelOffset - wy - wy, wr - wl, wn + 4);
              }
              else
              {
                graphics.setColor(14737632);
                if (this.carStates[carIndex] == 36) {
                  graphics.fillRect(0, this.baseY + wn + pixelOffset - 
                    wy - wy, 176, wn + 4);
                } else {
                  graphics.fillRect(wl + this.viewOffsetX + this.curveOffset[wn], 
                    this.baseY + wn + pixelOffset - wy - wy, wr - wl, wn + 4);
                }
              }
            }
            // The text goes on the end face, using the values left by the final slice.
            this.navigator.drawText(this, graphics, "ACME", wn, 
              (wr - wl + 2 + (wn >> 4) + 12 >> 1), 
              wl + this.viewOffsetX + this.curveOffset[wn] - 6 - (wy >> 2), 
              this.baseY + wn + pixelOffset - wy - wy, 10535136);
            
            // Called once for each side, with lateral -450 and +450, the object's row and the end
            // row.
            moveTowardTarget(yPos, wn, -450, 450, 30);
            moveTowardTarget(yPos, wn, 450, 450, 30);
            
            break;
          }
          case 7: 
          case 8: 
          case 12: 
          case 30: 
          case 31: 
          {
            int tempZ = 0;
            // The segment runs from the object's row to the row 100 units of progress earlier,
            // clamped as elsewhere.
            int cTop = this.carProgress[carIndex] - 100;
            if (cTop < 10) {
              cTop = 10;
            }
            int cIdx = this.depthTable[(469 - cTop)];
            if (yPos < this.minDrawDepth) {
              break;
            }
            int tempCWidth = this.carLateral[carIndex];
            int cWidth = 175 + yPos * tempCWidth / 100 + (tempCWidth >> 4);
            
            int cWidthEnd = 175 + cIdx * tempCWidth / 100 + (tempCWidth >> 4);
            
            // The near edge is polyX[0..1] at yPos and the far edge polyX[2..3] at cIdx; the top
            // corners rise by half the row plus 2.
            this.polyX[0] = (cWidth + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[1] = (cWidth + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[2] = (cWidthEnd + this.curveOffset[cIdx] + this.viewOffsetX);
            this.polyX[3] = (cWidthEnd + this.curveOffset[cIdx] + this.viewOffsetX);
            
            this.polyY[0] = (this.baseY + yPos + this.bufferB[(yPos + this.headingOffset)]);
            this.polyY[3] = (this.baseY + cIdx + this.bufferB[(cIdx + this.headingOffset)]);
            
            this.polyY[1] = (this.polyY[0] - (yPos >> 1) - 2);
            this.polyY[2] = (this.polyY[3] - (cIdx >> 1) - 2);
            // The quad is culled only when its near and far x both lie left of 0, or both lie at
            // or beyond 176.
            if (((this.polyX[0] >= 0) || (this.polyX[2] >= 0)) && 
              ((this.polyX[0] < 176) || (this.polyX[2] < 176)))
            {
              // nearer segments are drawn brighter
              int rgb = yPos * 65793;
              // yPos * 65793 reaches the cap 4144959 at yPos 63, so rows beyond 63 share one
              // shade.
              if (rgb > 4144959) {
                rgb = 4144959;
              }
              // Code 31 uses a fixed base colour, 7 the level's wall colour, 8 and 30 the barrier
              // colour, and 12 the accent colour; each adds rgb.
              if (this.carStates[carIndex] == 31) {
                this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, -8355712 + rgb);
              } else if (this.carStates[carIndex] == 7) {
                this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, AngleTable.wallColors[this.currentLevel] + rgb);
              } else if ((this.carStates[carIndex] != 8) && (this.carStates[carIndex] != 30)) {
                this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, AngleTable.accentColors[this.currentLevel] + rgb);
              } else {
                this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, AngleTable.barrierColors[this.currentLevel] + rgb);
              }
              // White lines trace the top edge and the near vertical edge.
              graphics.setColor(16777215);
              graphics.drawLine(this.polyX[0], this.polyY[1], this.polyX[2], this.polyY[2]);
              graphics.drawLine(this.polyX[0], this.polyY[0], this.polyX[0], this.polyY[1]);
            }
            // Codes 30 and 31 add three lines above the top edge, each 1.5 times higher and darker
            // than the last: for yPos 40 the near end rises 44, 66 and 99 pixels.
            if ((this.carStates[carIndex] == 30) || (this.carStates[carIndex] == 31))
            {
              int wingHeightA = yPos + 4;
              int wingHeightB = cIdx + 4;
              for (int k = 0; k < 3; k++)
              {
                graphics.setColor(16777215 - k * 2105376);
                graphics.drawLine(this.polyX[0], this.polyY[1] - wingHeightA, this.polyX[2], this.polyY[2] - wingHeightB);
                
                wingHeightA += (wingHeightA >> 1);
                wingHeightB += (wingHeightB >> 1);
              }
              int wingBase = yPos + 4;
            }
            moveTowardTarget(yPos, cIdx, this.carLateral[carIndex], this.carLateral[carIndex], 30);
            
            break;
          }
          case 22: 
          {
            // nf holds a pair per level: entry 2 * level fills the tall panel and 2 * level + 1
            // the two strips, so nine levels fill its 18 entries.
            int[] nf = { -16744256, -1, -16744256, -1, -16744256, -6237984, -16744256, -1, -16744256, -1, -16744256, -1, -16744256, -522133280, -16744256, -1, -12558256, -4339758 };
            
            // mi is a per-level shift for the panel height row << mi: row 20 with mi 3 gives 160 +
            // 2 = 162 pixels.
            int[] df = { 1, 1, 1, 1, 3, 1, 3, 1, 2 };
            
            // The panel runs from this row to the row 50 units of progress earlier.
            int my = this.carProgress[carIndex] - 50;
            if (my < 10) {
              my = 10;
            }
            int mn = this.depthTable[(469 - my)];
            
            int mi = df[this.currentLevel];
            int ml = this.carLateral[carIndex];
            int mxC = 175 + yPos * ml / 100 + (ml >> 4);
            
            int mxE = 175 + mn * ml / 100 + (ml >> 4);
            
            this.polyX[0] = (mxC + this.curveOffset[yPos] + this.viewOffsetX);
            
            this.polyX[1] = (mxC + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[2] = (mxE + this.curveOffset[mn] + this.viewOffsetX);
            
            this.polyX[3] = (mxE + this.curveOffset[mn] + this.viewOffsetX);
            
            this.polyY[0] = (this.baseY + yPos + this.bufferB[(yPos + this.headingOffset)]);
            this.polyY[3] = (this.baseY + mn + this.bufferB[(mn + this.headingOffset)]);
            
            this.polyY[1] = (this.polyY[0] - (yPos << mi) - 2);
            
            this.polyY[2] = (this.polyY[3] - (mn << mi) - 2);
            if (((this.polyX[0] >= 0) || (this.polyX[2] >= 0)) && 
              ((this.polyX[0] < 176) || (this.polyX[2] < 176)))
            {
              this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, 
                nf[(this.currentLevel << 1)]);
              
              graphics.setColor(16777215);
              // Six white uprights at progress offsets 0 to 50 in steps of 10; offset 50 repeats
              // the earlier lookup, so mn ends on the same far row as before.
              for (int mk = 0; mk < 60; mk += 10)
              {
                int suspensionCount = this.carProgress[carIndex] - mk;
                if (suspensionCount < 10) {
                  suspensionCount = 10;
                }
                mn = this.depthTable[(469 - suspensionCount)];
                
                int postX = 175 + mn * this.carLateral[carIndex] / 100 + (this.carLateral[carIndex] >> 4);
                
                this.polyX[0] = (postX + this.curveOffset[mn] + this.viewOffsetX);
                
                this.polyY[0] = (this.baseY + mn + this.bufferB[(mn + this.headingOffset)]);
                this.polyY[1] = (this.polyY[0] - (mn << mi) - 2);
                graphics.drawLine(this.polyX[0], this.polyY[0], this.polyX[0], this.polyY[1]);
              }
              // The loop overwrote polyX[0] and polyY[0..1], so they are rebuilt before the bottom
              // strip, which is half a row tall; the second strip has the same shape, lifted to
              // the panel top.
              this.polyX[0] = (mxC + this.curveOffset[yPos] + this.viewOffsetX);
              
              this.polyY[0] = (this.baseY + yPos + this.bufferB[(yPos + this.headingOffset)]);
              
              this.polyY[3] = (this.baseY + mn + this.bufferB[(mn + this.headingOffset)]);
              this.polyY[1] = (this.polyY[0] - (yPos >> 1) - 2);
              this.polyY[2] = (this.polyY[3] - (mn >> 1) - 2);
              this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, nf[((this.currentLevel << 1) + 1)]);
              
              this.polyY[0] = (this.polyY[0] - (yPos << mi) - 2);
              this.polyY[3] = (this.polyY[3] - (mn << mi) - 2);
              this.polyY[1] = (this.polyY[0] - (yPos >> 1) - 2);
              this.polyY[2] = (this.polyY[3] - (mn >> 1) - 2);
              this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, nf[((this.currentLevel << 1) + 1)]);
              
              graphics.setColor(12632256);
              // The side block sits left of polyX[3] for a negative lateral and right of it
              // otherwise; it is mn wide and reaches from the panel top to the ground.
              if (this.carLateral[carIndex] < 0) {
                graphics.fillRect(this.polyX[3] - mn, this.polyY[2], mn, this.baseY + mn + this.bufferB[(mn + this.headingOffset)] - this.polyY[2]);
              } else {
                graphics.fillRect(this.polyX[3], this.polyY[2], mn, this.baseY + mn + this.bufferB[(mn + this.headingOffset)] - this.polyY[2]);
              }
            }
            moveTowardTarget(yPos, mn, this.carLateral[carIndex], this.carLateral[carIndex], 30);
            
            break;
          }
          case 20: 
          case 19: 
          {
            // carLateral indexes ncf here, so for these codes it must be 0..5.
            int[] ncf = { -6251392, -16192, -16727872, -8355712, -8339328, -16776961 };
            
            // Code 19 follows laneCurves row 1 and code 20 row 2.
            int ninj_path_index = 1;
            if (this.carStates[carIndex] == 20) {
              ninj_path_index = 2;
            }
            int ni = this.carProgress[carIndex] - 50;
            if (ni < 10) {
              ni = 10;
            }
            int nn = this.depthTable[(469 - ni)];
            
            int nx = this.laneCurves[ninj_path_index][yPos] + this.curveOffset[yPos] + this.viewOffsetX;
            // Heights are three times the row plus 16; nu and nv are those heights divided by 8
            // and set the line steps below. For yPos 20 the height is 76 and nu is 9.
            int ny = yPos * 3;
            int nz = nn * 3;
            int nw = nn + 10;
            int nu = (ny + 16) / 8;
            int nv = (nz + 16) / 8;
            int nearY = this.baseY + yPos + this.bufferB[(yPos + this.headingOffset)];
            int farY = this.baseY + nn + this.bufferB[(nn + this.headingOffset)];
            
            this.polyX[0] = nx;
            this.polyX[1] = nx;
            this.polyX[2] = (this.laneCurves[ninj_path_index][nn] + this.curveOffset[nn] + this.viewOffsetX);
            
            this.polyX[3] = this.polyX[2];
            
            this.polyY[0] = nearY;
            
            this.polyY[1] = (nearY - 16 - ny);
            this.polyY[3] = (this.baseY + nn + this.bufferB[(nn + this.headingOffset)]);
            
            this.polyY[2] = (this.polyY[3] - nz - 16);
            
            this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, 
              ncf[this.carLateral[carIndex]]);
            
            graphics.setColor(237, 237, 218);
            int lineEnd;
            // The far box, nw = row + 10 wide, is drawn right of the far edge for code 20 and left
            // of it for code 19, with a darker band on its lower quarter.
            if (this.carStates[carIndex] == 20)
            {
              graphics.fillRect(this.polyX[2], farY - nz - 16, nw, nz + 16);
              graphics.setColor(60, 60, 60);
              graphics.fillRect(this.polyX[2], farY - (nz + 16 >> 2), nw, nz + 16 >> 2);
              lineEnd = nw;
              // When the far edge lies on the far side of the near x from the box, the connecting
              // lines are skipped.
              if (this.polyX[2] < nx) {
                break;
              }
            }
            else
            {
              graphics.fillRect(this.polyX[2] - nw, farY - nz - 16, nw, nz + 16);
              graphics.setColor(60, 60, 60);
              graphics.fillRect(this.polyX[2] - nw, farY - (nz + 16 >> 2), nw, nz + 16 >> 2);
              lineEnd = -nw;
              if (this.polyX[2] > nx) {
                break;
              }
            }
            // Each step moves nv up the box and nu up the near edge, so the lines fan down from
            // the box to the near x and stop when ns passes the box top.
            graphics.setColor(8421631 - yPos * 65792);
            for (int ns = farY; ns > farY - nz - 16; ns -= nv)
            {
              graphics.drawLine(this.polyX[2] + lineEnd, ns, this.polyX[2], ns);
              graphics.drawLine(this.polyX[2], ns, nx, nearY);
              nearY -= nu;
            }
            break;
          }
          case 10: 
          case 11: 
          case 23: 
          {
            // marks the covered depth rows with a fog type
            int qy = this.carProgress[carIndex] - 100;
            if (qy < 10) {
              qy = 10;
            }
            int qn = this.depthTable[(469 - qy)];
            // Rows from yPos up to qn, exclusive, get 1 for code 10, 2 for 11 and 3 for 23; if qn
            // is not above yPos, nothing is marked.
            if (this.carStates[carIndex] == 10) {
              for (int qk = yPos; qk < qn; qk++) {
                this.fogLevels[qk] = 1;
              }
            } else if (this.carStates[carIndex] == 11) {
              for (int qk = yPos; qk < qn; qk++) {
                this.fogLevels[qk] = 2;
              }
            } else {
              for (int qk = yPos; qk < qn; qk++) {
                this.fogLevels[qk] = 3;
              }
            }
            break;
          }
          case 25: 
          {
            // The image is drawn in four clipped quarters of 31 by 39 pixels; spreadTop,
            // spreadBottom and lift shift it inside each window as the road width changes, and
            // each is clamped at 0.
            int halfW = 63 >> 1;
            int halfH = 79 >> 1;
            // For a road width of 180: spreadTop = 28 - 20 = 8, spreadBottom = 20 - 20 = 0, and
            // lift = 28 - 18 = 10.
            int spreadTop = 28 - (this.laneCurves[7][yPos] - this.laneCurves[6][yPos] + 0) / 9;
            int spreadBottom = 20 - (this.laneCurves[7][yPos] - this.laneCurves[6][yPos] + 0) / 9;
            int lift = 28 - (this.laneCurves[7][yPos] - this.laneCurves[6][yPos] + 0) / 10;
            if (spreadTop < 0) {
              spreadTop = 0;
            }
            if (spreadBottom < 0) {
              spreadBottom = 0;
            }
            if (lift < 0) {
              lift = 0;
            }
            // The yPos terms cancel, so signY is baseY + pixelOffset - (28 - lift) and depends on
            // the width, not on the row itself.
            int signY = this.baseY + yPos + pixelOffset - (28 - lift) - yPos;
            int signBaseX = 175 + yPos * this.carLateral[carIndex] / 100 + (this.carLateral[carIndex] >> 4);
            int signX;
            if (this.carLateral[carIndex] == 0) {
              signX = signBaseX + this.curveOffset[yPos] + this.viewOffsetX;
            } else {
              signX = signBaseX + this.curveOffset[yPos] + this.viewOffsetX;
            }
            int signHeight = this.baseY + yPos + pixelOffset - signY;
            graphics.setClip(signX, signY, halfW, halfH);
            graphics.drawImage(this.sideImage, signX - halfW - spreadTop, signY - halfH - lift, 0);
            graphics.setClip(signX - halfW, signY, halfW, halfH);
            graphics.drawImage(this.sideImage, signX - halfW + spreadTop, signY - halfH - lift, 0);
            graphics.setClip(signX, signY - halfH, halfW, halfH);
            graphics.drawImage(this.sideImage, signX - halfW - spreadBottom, signY - halfH + lift, 0);
            graphics.setClip(signX - halfW, signY - halfH, halfW, halfH);
            graphics.drawImage(this.sideImage, signX - halfW + spreadBottom, signY - halfH + lift, 0);
            // Clip reset, as after the four quarters of a car.
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            break;
          }
          case 29: 
          {
            graphics.setColor(14737632);
            // Three columns at lateral -200, 0 and 200, each with four dashes at consecutive
            // progress values; this projection divides lateral by 32 rather than 16.
            for (int lateral = -200; lateral < 400; lateral += 200) {
              for (int pk = 0; pk < 4; pk++)
              {
                int py = this.carProgress[carIndex] - pk;
                if (py < 10) {
                  py = 10;
                }
                int pn = this.depthTable[(469 - py)];
                
                int px = 175 + pn * lateral / 100 + (lateral >> 5);
                
                // Each dash is half the row wide and one pixel tall.
                graphics.fillRect(px + this.viewOffsetX + this.curveOffset[pn], this.baseY + pn + pixelOffset, pn >> 1, 1);
              }
            }
            break;
          }
          case 9: 
          case 13: 
          {
            int[] cns = { 12582912, 49152, 192, 49344, 12632064, 12583104, 12632256, 12615680 };
            
            int pi = 175 + yPos * this.carLateral[carIndex] / 100 + (this.carLateral[carIndex] >> 5);
            
            int pa = 0;
            
            int pb = pi + this.curveOffset[yPos] + this.viewOffsetX;
            int po;
            // po is the left edge of a window 2 * yPos + 16 wide that ends at pb; a result of
            // exactly 0 becomes 1.
            if ((po = pb - yPos - 16 - yPos) == 0) {
              po = 1;
            }
            // clipRect intersects with the current clip, which earlier routines reset to the full
            // canvas; the image is right-aligned to pb and stands on the ground row.
            graphics.clipRect(po, this.baseY + yPos + pixelOffset - yPos - yPos, pb - po, 208);
            if (this.carStates[carIndex] == 9) {
              graphics.drawImage(this.barImages[0], pb - this.barImages[0].getWidth(), 
                this.baseY + yPos + pixelOffset - this.barImages[0].getHeight(), 0);
            } else {
              graphics.drawImage(this.barImages[1], pb - this.barImages[0].getWidth(), 
                this.baseY + yPos + pixelOffset - this.barImages[0].getHeight(), 0);
            }
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            break;
          }
          case 33: 
          case 34: 
          {
            // Eight colours per level (72 entries, levels 0..8): code 33 uses the first four and
            // code 34 the second four.
            int[] bc = { 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 
              4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64, 
              128, 192, 64, 4210752, 8421504, 12632256, 4210752, 1052688, 2105376, 3158064, 
              2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912, 
              4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 
              4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 
              4210752, 8421504, 12632256, 4210752, 16384, 32768, 49152, 16384, 4210688, 
              8421376, 12632064, 4210688, 16384, 32768, 49152, 16384, 4210752, 8421504, 
              12632256, 4210752 };
            int colorBase = 0;
            int bn = 0;
            if (yPos < this.minDrawDepth) {
              break;
            }
            if (this.carStates[carIndex] == 34) {
              colorBase = 4;
            }
            // Five blocks at progress offsets 0 to 40. For row 40, bh is 12 and bw is 22, giving a
            // block 22 wide and 36 tall with two inner layers inset by bw / 8 and bw / 4 and two
            // cross lines.
            for (int bk = 0; bk < 50; bk += 10)
            {
              int by = this.carProgress[carIndex] - bk;
              if (by < 10) {
                by = 10;
              }
              bn = this.depthTable[(469 - by)];
              int bx = 175 + bn * this.carLateral[carIndex] / 100 + (this.carLateral[carIndex] >> 4);
              int bh = (bn >> 2) + 2;
              int bw = (bn >> 1) + 2;
              // A block is drawn only if its left edge is at most 176 and its left edge minus bw /
              // 8 is not negative.
              if ((bx + this.viewOffsetX + this.curveOffset[bn] - bw <= 176) && 
                (bx + this.viewOffsetX + this.curveOffset[bn] - bw - (bw >> 3) >= 0))
              {
                graphics.setColor(bc[colorBase + 0 + (this.currentLevel << 3)]);
                graphics.fillRect(bx + this.viewOffsetX + this.curveOffset[bn] - bw, 
                  this.baseY + bn + pixelOffset - bh - bh - bh, bw, bh + bh + bh);
                graphics.setColor(bc[colorBase + 1 + (this.currentLevel << 3)]);
                graphics.fillRect(bx + this.viewOffsetX + this.curveOffset[bn] - bw + (bw >> 3), 
                  this.baseY + bn + pixelOffset - bh - bh - bh + 1, bw - (bw >> 2), bh + bh + bh);
                graphics.setColor(bc[colorBase + 2 + (this.currentLevel << 3)]);
                graphics.fillRect(bx + this.viewOffsetX + this.curveOffset[bn] - bw + (bw >> 2), 
                  this.baseY + bn + pixelOffset - bh - bh - bh + 2, bw - (bw >> 1), bh + bh + bh);
                graphics.setColor(bc[colorBase + 3 + (this.currentLevel << 3)]);
                graphics.drawLine(bx + this.viewOffsetX + this.curveOffset[bn] - bw, this.baseY + bn + pixelOffset - bh - bh, 
                  bx + this.viewOffsetX + this.curveOffset[bn], this.baseY + bn + pixelOffset - bh - bh);
                graphics.drawLine(bx + this.viewOffsetX + this.curveOffset[bn] - bw, this.baseY + bn + pixelOffset - bh, 
                  bx + this.viewOffsetX + this.curveOffset[bn], this.baseY + bn + pixelOffset - bh);
              }
            }
            // reach is the absolute lateral minus 50 and is passed with the row of the last block.
            int reach = this.carLateral[carIndex];
            if (reach < 0) {
              reach = -reach;
            }
            reach -= 50;
            moveTowardTarget(yPos, bn, this.carLateral[carIndex], reach, 30);
            break;
          }
          case 35: 
          {
            int ry = this.carProgress[carIndex] - 100;
            if (ry < 10) {
              ry = 10;
            }
            int rn = this.depthTable[(469 - ry)];
            int innerLateral = this.carLateral[carIndex];
            int innerNear = 175 + yPos * innerLateral / 100 + (innerLateral >> 4);
            int innerFar = 175 + rn * innerLateral / 100 + (innerLateral >> 4);
            int outerLateral;
            // The outer edge lies 450 further out, on the same side as the inner edge.
            if (innerLateral < 0) {
              outerLateral = innerLateral - 450;
            } else {
              outerLateral = innerLateral + 450;
            }
            int outerNear = 175 + yPos * outerLateral / 100 + (outerLateral >> 4);
            int outerFar = 175 + rn * outerLateral / 100 + (outerLateral >> 4);
            this.polyX[0] = (innerNear + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[1] = (outerNear + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[2] = (outerFar + this.curveOffset[rn] + this.viewOffsetX);
            this.polyX[3] = (innerFar + this.curveOffset[rn] + this.viewOffsetX);
            this.polyY[0] = (this.baseY + yPos + this.bufferB[(yPos + this.headingOffset)]);
            this.polyY[3] = (this.baseY + rn + this.bufferB[(rn + this.headingOffset)]);
            // Both top corners rise by twice (row + 2) plus 2: row 30 gives 66.
            this.polyY[1] = (this.polyY[0] - (yPos + 2 << 1) - 2);
            this.polyY[2] = (this.polyY[3] - (rn + 2 << 1) - 2);
            // This test reads polyX[3], the inner far corner, and skips the quad when both inner
            // corners lie off the same side.
            if (((this.polyX[0] < 0) && (this.polyX[3] < 0)) || 
              ((this.polyX[0] >= 176) && (this.polyX[3] >= 176))) {
              break;
            }
            // The fill colour shifts by rn * 256 with the far row.
            this.polygonRenderer.fillPolygon(this.polyX, 0, this.polyY, 0, 4, -12558336 + rn * 256);
            break;
          }
          default: 
            break;
          }
        }
      }
    }
  }
}
