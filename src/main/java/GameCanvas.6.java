/*
 * Draws a pseudo-3D road one screen line at a time, and keeps per-level high-score and best-time
 * tables. drawRoad walks up to 110 lines and tracks each line's vertical offset in lineCounter.
 * Where offsets jump, it fills the gap by repeating roadside, car and far sprites at every
 * intermediate row. It then advances the stripe markers, the car band and steering, so the next
 * call draws the next frame. The per-line arrays (laneCurves, curveOffset, bufferB, depthTable,
 * fogLevels) are shared state: values set at the end of one call are read by the next.
 * insertRecord and insertTime write the currentLevel rows of AngleTable that drawRankings
 * displays.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    /**
     * Source of the random slope given to a lane marker when it wraps back to the far end.
     */
    Random random;

    // ========== УПРАВЛЕНИЕ ЭКРАНАМИ (screens) ==========
    public static int screenState = 0;

    /**
     * Even-numbered stripes take entry 0 and odd ones entry 1. drawRoad also compares the current
     * stripe colour with 0xFF to choose which sprite set each roadside uses.
     */
    int[] stripeColors = {0xFF, 0xE0E0E0};              // цвета полос
    int[] stripeScales = {32768, 24576};   // соответствующие масштабы (x1.0, x0.75)

    // ========== СПРАЙТЫ МАШИН (cars) ==========
    Image[] carSprites;

    // ========== СПРАЙТЫ ОБЪЕКТОВ У ДОРОГИ ==========
    Image[] roadImages;

    // ========== СПРАЙТЫ ДАЛЬНИХ ОБЪЕКТОВ ==========
    Image[] shadowSprites;

    // ========== ИГРОВЫЕ ОБЪЕКТЫ ==========
    // carStates[n]: тип объекта в слоте n (-1 = слот свободен)
    int[] carStates;

    // carScreenPos[0]: приращение изгиба дороги на каждую линию
    int[] carScreenPos;

    // carSpeed[0]: текущая скорость
    int[] carSpeed;

    // carDistance[n]: второй параметр объекта в слоте n
    int[] carDistance;

    // carLateral[n]: третий параметр объекта в слоте n
    int[] carLateral;

    // ========== ИГРОВОЙ ПРОГРЕСС ==========
    // currentLevel: номер текущей дороги (строка в таблице рекордов)
    int currentLevel;

    // difficulty: 0 — чёрные линии на дороге, иначе серые
    int difficulty;

    // ========== ВНУТРЕННИЕ СЧЁТЧИКИ ==========
    int counter;

    // ========== ИГРОВОЕ СОСТОЯНИЕ ==========

    // carCount: общее количество слотов игровых объектов
    int carCount;

    // fixedSlots: первый слот, доступный для новых объектов
    int fixedSlots;

    // steer: текущий поворот горизонта
    int steer;

    // prevSteer: предыдущее значение steer для обнаружения изменения
    int prevSteer;

    // targetSteer: целевой поворот, к которому движется steer
    int targetSteer;

    // caseIndex: спрайт машины слева на полосе цвета 0xFF
    int caseIndex;

    // frontCarIndex: спрайт машины справа на полосе цвета 0xFF
    int frontCarIndex;

    // pathOffsetX: спрайт машины слева на полосе другого цвета
    int pathOffsetX;

    // pathSpeed: спрайт машины справа на полосе другого цвета
    int pathSpeed;

    // --- ПРОЧИЕ МАССИВЫ ---

    // laneCurves[layer][line]: X краёв и обочин для каждой линии
    // curveOffset[line]: смещение кривой для каждой линии
    int[][] laneCurves;
    /**
     * Rebuilt at the end of drawRoad from bufferA and carScreenPos[0], so a frame is drawn with
     * the offsets computed in the previous call.
     */
    int[] curveOffset;
    // fogLevels[n]: флаги дальних объектов для n-й линии (бит 0 — слева, бит 1 — справа)
    int[] fogLevels;

    // ========== АНИМАЦИЯ ДОРОГИ/ГОРИЗОНТА ==========
    // bufferA[row]: базовое смещение каждой линии
    int[] bufferA;

    // bufferB[row]: вертикальное смещение каждой линии
    int[] bufferB;

    // centerX: горизонтальный сдвиг дороги
    int centerX;

    // depthTable[depth]: номер линии экрана для глубины
    int[] depthTable;

    // horizonY: Y-координата горизонта
    int horizonY;

    // drawStart: первая линия, с которой рисуются объекты
    int drawStart;

    // laneDepths[n]: глубина каждого из 4 маркеров
    int[] laneDepths;

    // laneOffsets[n]: горизонтальный наклон каждого маркера
    int[] laneOffsets;

    // eventTimers[n]: глубины полос
    int[] eventTimers;

    // lineCounter: текущий счётчик для рисования линий на экране
    int lineCounter;
    // itemPixelOffsets[]: смещение Y для каждой нарисованной линии
    int[] itemPixelOffsets;
    // markerPosition: линия экрана, на которой находится маркер
    int markerPosition;
    // distanceCounter: глубина маркера
    int distanceCounter;
    // markerFront / markerRear: глубины границ участка, где рисуются машины
    int markerFront;
    int pendingShift;         // сторона появления машин (>0 — справа, <0 — слева)
    /**
     * Rear depth of the car band. It advances only while deathCount is zero, and once it passes
     * 460 both band ends drop to 0, which stops car drawing because markerFront must be positive.
     */
    int markerRear;
    /**
     * drawRoad sets this to 0 at the end of every frame.
     */
    int roadReset;
    // deathCount: счётчик, который убывает к нулю со скоростью
    int deathCount;
    /**
     * Chooses what drawRoad updates each frame: 1 moves markerPosition from distanceCounter, 0
     * lets deathCount decay toward zero, and any other value updates neither.
     */
    int autoSteer;
    // baseY: верхняя Y-координата дороги
    int baseY;
    // scrollDistance: накопленный скролл фона
    int scrollDistance;

    /**
     * Keeps the eight scores of currentLevel in descending order at
     * AngleTable.scores[currentLevel*8] onward. The first entry strictly lower than score takes
     * the new value, and the entries below shift down one, dropping the eighth. A tie lands after
     * the existing equal score, and a score not above any entry is discarded. Example: with 900,
     * 700, 500 and a score of 700, the new entry goes to index 2 and 500 moves to index 3.
     */
    private void insertRecord(String playerName, int score) {
        int position = 0, i = 0;

        int caret = currentLevel * 8;
        for (i = 0; i < 8; i++) {
            if (AngleTable.scores[caret + i] < score) {
                // insert here
                for (int j = 7; j >= i + 1; j--) {
                    AngleTable.scores[caret + j] = AngleTable.scores[caret + (j - 1)];
                    AngleTable.names[(caret + j)] = AngleTable.names[caret + (j - 1)];
                }
                (AngleTable.scores)[caret + i] = score;
                (AngleTable.names)[caret + i] = playerName;
                return;
            }
        }
    }

    /**
     * Same scheme as insertRecord but in ascending order, for best times: the new time goes before
     * the first strictly larger one. A zero time is rejected before the search. Example: with 40,
     * 55, 70 and a time of 55, the new entry is placed at index 2, after the existing 55.
     */
    private void insertTime(String playerName, int time) {
        int position = 0, i = 0;
        int base = currentLevel * 8;
        if( time == 0 ) return;
        for (i = 0; i < 8; i++) {
            if (AngleTable.times[base + i] > time) {
                // insert here
                for (int j = 7; j >= i + 1; j--) {
                    AngleTable.times[(base + j)] = AngleTable.times[base + (j - 1)];
                    (AngleTable.timeNames)[base + j] = AngleTable.timeNames[base + (j - 1)];
                }
                (AngleTable.times)[base + i] = time;
                (AngleTable.timeNames)[base + i] = playerName;
                return;
            }
        }
    }
    /**
     * Draws eight rows 16 pixels apart from y = 40 (row 3 sits at y = 88). Each row has a dark red
     * rank box, then black boxes for the name (x 20, width 112) and the value (x 134, width 40).
     * screenState 20 shows the time table through formatTime; any other state shows scores.
     */
    private void drawRankings(Graphics g) {
        int base = currentLevel * 8;
        drawBackground(g, 0, 0, 0);
        for (int i = 0; i < 8; ++i) {
            int ty = 40;
            g.setColor(0x800000);
            g.fillRect(2, ty + (i * 16), 14, 14);
            drawColoredText(g, "" + (i + 1), 6, ty + 2 + (i * 16), 0xffffff);
            g.setColor(0x000000);
            g.fillRect(20, ty + (i * 16), 112, 14);
            g.fillRect(134, ty + (i * 16), 40, 14);
            int offs = i;
            if (screenState == 20) {
                drawColoredText(g, (AngleTable.timeNames)[offs+ base], 23, ty + 2 + (i * 16), 0xffffff);
                drawColoredText(g, "" + formatTime((long) (AngleTable.times)[offs+base]), 134, ty + 2 + (i * 16), 0xffff00);
            } else {
                drawColoredText(g, (AngleTable.names)[offs+base], 23, ty + 2 + (i * 16), 0xffffff);
                drawColoredText(g, "" + (AngleTable.scores)[offs+base], 136, ty + 2 + (i * 16), 0xffff00);
            }
        }
    }
    /**
     * Renders the road from the top line down, then advances the animation state for the next
     * call. For each line j it picks the stripe colour and draws far objects, roadside sprites or
     * cars on both sides, plus lane markers. Between lines whose bufferB offsets differ, it steps
     * lineCounter one row at a time and redraws at each step so no gaps appear. Afterwards it
     * moves the markers and car band by speed, rebuilds curveOffset and eases steer toward
     * targetSteer.
     */
    private void drawRoad(Graphics g) {
        int nRoad = 0;
        int nCurRoadColor = (int) this.stripeColors[0];

        int[] clrs = new int[210];
        int[] scales = new int[210];

        int nAnotherP = 1000000;
        lineCounter = this.bufferB[nRoad];
        int numForRestore = (208 - horizonY) / 10;
        int nLineCounter = 0;
        int mumForRestore = 0;
        int nValidated = 0;
        int nDiff = 0;


        // Цвета и масштабы полос для линий, на которых находятся их границы
        for (int i = 0; i < 16; ++i) {
            // Marks the 16 stripe boundaries: eventTimers holds depths in 1/16 units, >>4 gives
            // the depth index, and depthTable turns that into a screen line. Lines without a
            // boundary stay 0, which the main loop reads as no change.
            clrs[this.depthTable [ eventTimers [ i ] >> 4 ]] = (int)this.stripeColors [ i & 1 ];
            scales[this.depthTable [ eventTimers [ i ] >> 4 ]] =  this.stripeScales [ i & 1 ];
            if( i == 0 ) {
            }
        }

        int j = 0;
        // Stops after 110 lines or when the line's row baseY + j + lineCounter reaches 208. j
        // keeps its value after the loop so the remaining lines can be cleared.
        for (j = 0; (j < 110) && (this.baseY + j + lineCounter < 208); j++) {
            // заливка ниже горизонта
            if (this.baseY + j + this.bufferB[j + nRoad] == this.horizonY) {
                if (nValidated == 0) {
                    g.setColor(66, 82, 82);
                    if (carSpeed[0] > 0) {
                        g.fillRect(0, this.horizonY, 176, 120);
                    } else {
                        g.fillRect(0, this.horizonY, 176, 120);
                    }

                    this.scrollDistance += carSpeed[0];
                }
                nValidated ++;
            }
            // The colour carries forward from the last boundary passed, so every line of one
            // stripe shares it.
            if (clrs[j] != 0) {
                nCurRoadColor = clrs[j];
            }
            if (scales[j] != 0) {
                int fakeScaling = (int) scales[j];
            }
            // Records the row offset at which this line starts, before the stepping below moves
            // lineCounter.
            this.itemPixelOffsets[j] = this.lineCounter;


            boolean bProcessCar = false;
            int slopingL = 0;
            int adjustingPixelsL = 0;
            int slopingR = 0;
            int adjustingPixelsR = 0;



            // Slopes are needed, and the division is valid, only when this line's offset differs
            // from the running one. They give the per-step x change of the left (layer 0) and
            // right (layer 3) edges in 8.8 fixed point: an edge difference of 6 over a gap of 3
            // rows gives (6<<8)/3 = 512, two pixels per step.
            if (this.lineCounter - this.bufferB[j + nRoad] != 0) {

                slopingL = ((this.laneCurves [0] [j] + this.curveOffset[j] - (this.laneCurves [0] [j + 1] + this.curveOffset[j + 1])) << 8)/ (this.lineCounter - (int) this.bufferB[j + nRoad]);
                slopingR = ((this.laneCurves [3] [j] + this.curveOffset[j] - (this.laneCurves [3] [j + 1] + this.curveOffset[j + 1])) << 8)/ (this.lineCounter - (int) this.bufferB[j + nRoad]);

            }

            // Per-level offsets into roadImages and shadowSprites select the level's scenery set.
            int bonusRoadOffset = (int) AngleTable.imageIndex[currentLevel];
            int bonusTunnelOffset = (int) AngleTable.shadowIndex[currentLevel] ;


            // пересчёт краёв дороги при изменении поворота
            if(steer != prevSteer) {

                // The edges are rebuilt only in the frame after steer changed, since prevSteer is
                // updated at the end of drawRoad. With steer -64 (tSteer 64) and j = 50, layer 0
                // becomes 175 + 32 + 2 = 209 and layer 3 becomes 175 - 32 - 2 = 141, so the tilt
                // grows linearly with the line.
                int tSteer = -steer ;
                this.laneCurves[0][j] = 175 + tSteer * j / 100 + (tSteer>>5) ;
                this.laneCurves[3][j] = 175 + (-tSteer * j) / 100 + (-tSteer >>5);
            }

            if ((j > 0) && (j >= this.drawStart)) {
                // рисуем объекты на каждой промежуточной строке, пока lineCounter не дойдёт до bufferB
                while (bProcessCar == false) {

                    if( nLineCounter == 0) {
                        // x and y are the left and right edge positions for this step, shifted by
                        // the accumulated slope so intermediate rows follow the edge's lean.
                        int x = laneCurves[0][j] + curveOffset[j] + centerX + (adjustingPixelsL >> 8);
                        int y = laneCurves[3][j] + curveOffset[j] + centerX + (adjustingPixelsR >> 8);

                        // On 0xFF stripes the right side is drawn before the left; otherwise the
                        // left comes first. The far sprites use index 0 or 1, plus the level
                        // offset.
                        if (nCurRoadColor == 0xff ) {
                            // правая обочина
                            if (y < 176) {
                                // Bit 1 of fogLevels requests a far object on the right. Its y, 91
                                // - (104 - baseY + j + lineCounter), rises as the line goes down:
                                // baseY 100, j 10 and lineCounter 0 give 77.
                                if ((this.fogLevels[j] & 0x02) == 0x02) {
                                    int rightTunnelX = laneCurves[2][j] + curveOffset[j] + centerX + (adjustingPixelsL >> 8);
                                    g.drawImage(shadowSprites[0 + bonusTunnelOffset], rightTunnelX, 91 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                // A car replaces the roadside sprite only while the band is active
                                // (markerFront > 0) and pendingShift points right. The line must
                                // also lie strictly between the screen lines of markerRear and
                                // markerFront.
                                if (markerFront > 0 && pendingShift > 0 && (j < this.depthTable [markerFront]) && (j > this.depthTable [markerRear])) {
                                    // When y is negative, a second copy is drawn at y + 160.
                                    if (y + 176 < 176) g.drawImage(this.carSprites[this.frontCarIndex], y + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.frontCarIndex], y, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (y + 176 < 176) g.drawImage(this.roadImages[0 + bonusRoadOffset], y + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.roadImages[0 + bonusRoadOffset], y, this.baseY + j + lineCounter, 0);
                                }
                            }

                            // левая обочина
                            if (x >= 0) {
                                if ((this.fogLevels[j] & 0x01) == 0x01) {
                                    int leftTunnelX = laneCurves[1][j] + curveOffset[j] + centerX + (adjustingPixelsL >> 8);
                                    g.drawImage(shadowSprites[ 0 + bonusTunnelOffset ], leftTunnelX - 176, 90 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                // Left-side cars need pendingShift below zero. The sprite is
                                // placed 176 pixels left of x, with an extra copy at x - 340 when
                                // x exceeds 176.
                                if (markerFront > 0 && pendingShift < 0 && (j < this.depthTable [markerFront]) && (j > this.depthTable [markerRear])) {
                                    if (x - 176 > 0) g.drawImage(this.carSprites[this.caseIndex], x - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.caseIndex], x - 176, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (x - 176 > 0) g.drawImage(this.roadImages[2], x - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.roadImages[2], x - 176, this.baseY + j + lineCounter, 0);
                                }
                            }
                        } else {
                            // левая обочина
                            if (x >= 0) {
                                if ((this.fogLevels[j] & 0x01) == 0x01) {
                                    int leftTunnelX = laneCurves[1][j] + curveOffset[j] + centerX + (adjustingPixelsL >> 8);
                                    g.drawImage(shadowSprites[1 + bonusTunnelOffset], leftTunnelX - 176, 91 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                if (markerFront > 0 && pendingShift < 0 && (j < this.depthTable [markerFront]) && (j > this.depthTable [markerRear])) {
                                    if (x - 176 > 0) g.drawImage(this.carSprites[this.pathOffsetX], x - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.pathOffsetX], x - 176, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (y + 176 < 176) g.drawImage(this.roadImages[3], x - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.roadImages[3], x - 176, this.baseY + j + lineCounter, 0);
                                }
                            }

                            // правая обочина
                            if (y < 176) {
                                if ((this.fogLevels[j] & 0x02) == 0x02) {
                                    int rightTunnelX = laneCurves[2][j] + curveOffset[j] + centerX + (adjustingPixelsL >> 8);
                                    g.drawImage(shadowSprites[1 + bonusTunnelOffset], rightTunnelX, 91 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                if (markerFront > 0 && pendingShift > 0 && (j < this.depthTable [markerFront]) && (j > this.depthTable [markerRear])) {
                                    if (y + 176 < 176) g.drawImage(this.carSprites[this.pathSpeed], y + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.pathSpeed], y, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (y + 176 < 176) g.drawImage(this.roadImages[1 + bonusRoadOffset], y + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.roadImages[1 + bonusRoadOffset], y, this.baseY + j + lineCounter, 0);
                                }
                            }
                        }
                    }

                    // Each pass draws at the current row, then moves lineCounter one row toward
                    // this line's bufferB and adds the slopes; the pass at the matching row is the
                    // last. Going from lineCounter 0 to bufferB 3 draws at rows 0, 1, 2 and 3,
                    // with x moving by slopingL/256 each step.
                    if ((this.lineCounter - (int) this.bufferB[j + nRoad]) == 0) {
                        bProcessCar = true;
                    } else {
                        if (this.lineCounter < this.bufferB[j + nRoad]) {
                            ++this.lineCounter;
                        } else if (this.lineCounter > this.bufferB[j + nRoad]) {
                            --this.lineCounter;
                        }
                        adjustingPixelsL += slopingL;
                        adjustingPixelsR += slopingR;
                    }

                    // Clearing the flags after the first pass draws each far sprite once per line
                    // rather than on every intermediate row. The flags must be set again before
                    // the next frame.
                    this.fogLevels[j] = 0;

                }

            }


            // Brings the running offset in line for lines whose inner loop was skipped.
            this.lineCounter = (int) this.bufferB[j + nRoad];

            if (this.difficulty == 0) {
                g.setColor(0);
            } else {
                g.setColor(0x606070);
            }

            // линии маркеров на дороге
            for (int i = 0; i < 4; ++i) {
                int width;
                // A marker is drawn only on the one screen line matching its depth, and it is
                // width = j/4 + 1 rows long, capped at 106. Its x ends come from laneOffsets at j
                // and j + width. Strokes at k = 0, 2, 4 and so on, below j/8 + 1, are offset by
                // k/2, so nearer markers are thicker. Example: j = 40 gives width 11 and three
                // strokes shifted 0, 1 and 2.
                if ((j > 1) && (j == this.depthTable [this.laneDepths[i] >> 4])) {
                    width = (j >> 2) + 1;

                    if (width > 106) {
                        width = 106;
                    }

                    int x1 = 175 + j * this.laneOffsets[i] / 100;
                    int y1 = 175 + (j + width) * this.laneOffsets[i] / 100;
                    for (int k = 0; k < (j >> 3) + 1; k += 2) {
                        g.drawLine(x1 + this.curveOffset[j] + this.centerX + (adjustingPixelsL >> 8) + k - (k >> 1), this.baseY + j + lineCounter, y1 + this.curveOffset[j + width] + this.centerX + (adjustingPixelsL >> 8) + k - (k >> 1), this.baseY + j + width + this.bufferB[j + nRoad + width]);
                    }
                }

            }
        }

        { // сброс флагов для линий, которые не были нарисованы
            // Lines below the bottom were not visited, so their far-object flags are cleared here
            // instead.
            for (; (j < 110); j++) {
                this.fogLevels[j] = 0;
            }
        }

        // Движение маркеров по глубине; после 460 маркер возвращается назад со случайным наклоном
        for (int i = 0; i < 4; i++) {
            // Markers move by the full speed in 1/16-depth units, so a speed of 32 advances 2
            // depth steps per frame.
            laneDepths[i] += (this.carSpeed[0]);
            int check = laneDepths[i] >> 4;

            // A marker reaching depth 460 jumps back to depth 280 (4480 >> 4) with a new slope of
            // -256..255, taken from the low nine bits of nextInt().
            if (check >= 460) {
                laneDepths[i] = 4480;
                laneOffsets[i] = -256 + (random.nextInt() & 0x01FF);

            }
        }


        int l = 0;

        // Смещение кривой для каждой линии
        for (int k = 0; k < 110; k++) {
            this.curveOffset[k] = (int) (this.bufferA[k] + ((l) / 100));
            l -= this.carScreenPos[0];
        }

        // Шаг по скорости
        int a2 = this.carSpeed[0] >> 4;
        // Speeds 1..15 would give 0 after >>4, so any moving car still advances the band by at
        // least one depth step.
        if ((this.carSpeed[0] > 0) && (a2 == 0)) {
            a2 = 1;
        }


        // While deathCount is nonzero, the band's front moves away until 460 and then holds at
        // 470. Once deathCount is zero the rear follows, and when it passes 460 both ends reset to
        // 0.
        if ((this.deathCount != 0)) {
            if (this.markerFront < 460) this.markerFront += a2;
            else this.markerFront = 470;
        } else {
            if (this.markerRear < 460) this.markerRear += a2;
            else {
                this.markerFront = 0;
                this.markerRear = 0;
            }
        }

        if (this.autoSteer == 1) {
            // markerPosition follows distanceCounter's screen line only while it is below 90. A
            // depth of 440 or more sets it to 110, which stops further updates.
            if (this.markerPosition < 90) {
                this.markerPosition = this.depthTable [this.distanceCounter >> 4];

                if ((this.distanceCounter >> 4) >= 440) {
                    markerPosition = 110;
                }
            }
        } else if( this.autoSteer == 0 ) {
            // deathCount decays toward zero by speed/16 from either sign and is clamped there: 5
            // at speed 48 becomes 2, then 0.
            if (this.deathCount > 0) {
                this.deathCount -= (this.carSpeed[0] >> 4);
                if (this.deathCount < 0) this.deathCount = 0;
            } else if (this.deathCount < 0) {
                this.deathCount += (this.carSpeed[0] >> 4);
                if (this.deathCount > 0) this.deathCount = 0;
            }
        }

        this.roadReset = 0;

        // prevSteer takes steer before it moves, so a change made below shows up as steer !=
        // prevSteer in the next call, and the edges are rebuilt then.
        this.prevSteer = steer;
        if (this.steer != this.targetSteer) {

            // steer eases toward targetSteer by speed/16 per frame (at least 1 while moving)
            // without overshooting: from 0 toward 10 at speed 64 it goes 4, 8, 10. At speed 0 it
            // stays put.
            int dif = (this.carSpeed[0] >> 4);
            if ((dif == 0) && (this.carSpeed[0] > 0)) {
                dif = 1;
            } // всегда минимум 1 !;
            if (this.steer > this.targetSteer) {
                this.steer -= dif;
                if (this.steer < this.targetSteer) {
                    this.steer = this.targetSteer;
                }
            }

            if (this.steer < this.targetSteer) {
                this.steer += dif;
                if (this.steer > this.targetSteer) {
                    this.steer = this.targetSteer;
                }
            }

        }
    }

    /**
     * Puts an object into the first free slot (carStates -1), searching from fixedSlots up to
     * carCount - 1. It stores flags as the slot's type and x and animFrameTime as its second and
     * third parameters. Slots below fixedSlots are never given out here, and if no slot is free
     * the object is dropped silently.
     */
    private void addSprite(int flags, int x, int animFrameTime) {
        // занимаем первый свободный слот (-1)
        for (int i = fixedSlots; i < carCount; i++) {
            if (this.carStates [i] == -1) {
                this.carStates [i] = flags;
                this.carDistance [i] = x;
                this.carLateral [i] = animFrameTime;
                return;
            }
        }
    }
}
