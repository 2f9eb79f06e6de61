/*
 * Holds the state, images and sounds of a Nokia full-screen game canvas, and handles its show,
 * hide and image-release events. The constructor loads two images, sets every counter to its
 * starting value and allocates the per-car arrays, sized by carCount. The first showNotify then
 * fixes the screen size, builds tables, loads sounds and restores saved data through the
 * navigator, and marks the canvas as set up. hideNotify and releaseImages stop or pause work by
 * clearing the shared static Car.running flag, and releaseImages also drops image references so
 * memory can be reclaimed. Most methods talk to each other only through these shared instance
 * fields and the public statics screenState, menuState, keyMask and frameNumber.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extending the Nokia FullCanvas makes the canvas cover the whole display, including the area
 * normally kept for soft-key labels, so the soft keys arrive as raw key codes.
 */
public class GameCanvas extends FullCanvas {
	/**
	 * Stays null if the constructor's image load throws, because that exception is swallowed.
	 */
	Image bboxImage = null;
	Image logoImage;
	String version;
	/**
	 * These text indices are public static but not final, so any class can reassign them; each
	 * starts at the index of the text it names.
	 *
	 * Indices into textTable; several are bases combined with an offset at use, such as TEXT_COUNTRY_NAMES +
	 * currentLevel, TEXT_OFF_ON + soundOn and TEXT_CARS + carChoice * 3.
	 */
	public static int TEXT_ILLEGAL_KEY = 0;
	public static int TEXT_DEMO = 1;
	public static int TEXT_BACK = 2;
	public static int TEXT_EXIT = 3;
	public static int TEXT_BLANK = 4;
	public static int TEXT_SELECT = 5;
	public static int TEXT_LOAD = 6;
	public static int TEXT_READ_RECORD = 7;
	public static int TEXT_NO_RECORD = 8;
	public static int TEXT_SAVE_GAME = 9;
	public static int TEXT_STUNT = 10;
	public static int TEXT_KEY_GUIDE = 11;
	public static int TEXT_SCORE_TABLE = 12;
	public static int TEXT_DRIVER_NAMES = 13;
	public static int TEXT_QUIT_PROMPT = 22;
	public static int TEXT_YES_NO = 23;
	public static int TEXT_OFF_ON = 25;
	public static int TEXT_KEY_NAMES = 27;
	public static int TEXT_KEY_ACTIONS = 34;
	/**
	 * TEXT_POPUPS and TEXT_TRACK_NAMES are bases: a row number or currentLevel is added to them
	 * to pick a label.
	 *
	 * Index in textTable where popup captions start; a popup of kind k shows textTable[TEXT_POPUPS +
	 * k].
	 */
	public static int TEXT_POPUPS = 41;
	public static int TEXT_SETTINGS_MENU = 46;
	public static int TEXT_LAP_COUNTS = 49;
	public static int TEXT_MAIN_MENU = 53;
	public static int TEXT_RACE_MENU = 59;
	public static int TEXT_BEST_PLACE_MENU = 63;
	public static int TEXT_CAREER_MENU = 67;
	public static int TEXT_DRIVER_NAME = 68;
	public static int TEXT_TEAM_NAME = 69;
	public static int TEXT_CHOOSE_CAR = 70;
	public static int TEXT_HOME_COUNTRY = 71;
	public static int TEXT_DIFFICULTY = 72;
	public static int TEXT_ABILITY_LEVEL = 73;
	public static int TEXT_POINTS_GAINED = 74;
	public static int TEXT_ALLOCATE_POINTS = 75;
	public static int TEXT_STATUS = 76;
	public static int TEXT_ROUND = 77;
	public static int TEXT_ROUND_OPEN = 78;
	public static int TEXT_ABILITY = 79;
	public static int TEXT_CHAMPIONSHIP = 80;
	public static int TEXT_POSITION = 81;
	public static int TEXT_POINTS = 82;
	public static int TEXT_GRAND_PRIX = 83;
	public static int TEXT_RACE_RESULT = 84;
	public static int TEXT_RESULTS_TABLE = 85;
	public static int TEXT_LOCKED = 86;
	public static int TEXT_COMPLETED = 87;
	public static int TEXT_STUNT_MODE = 88;
	public static int TEXT_TIME_TABLE = 89;
	public static int TEXT_PAUSE_MENU = 90;
	public static int TEXT_TIME_LEFT = 91;
	public static int TEXT_CONTINUE = 92;
	public static int TEXT_CHAMPIONSHIP_STOPPED = 93;
	public static int TEXT_SCORE = 94;
	public static int TEXT_TOTAL = 95;
	public static int TEXT_TOP_SPEED = 96;
	public static int TEXT_STOP = 97;
	public static int TEXT_OPTIONS = 98;
	public static int TEXT_GAME_SAVED = 99;
	public static int TEXT_GAME_LOADED = 100;
	public static int TEXT_ORDINAL_SUFFIXES = 101;
	public static int TEXT_RESTART_BACK = 110;
	public static int TEXT_CONTINUE_STOP = 112;
	public static int TEXT_CONTINUE_RESTART_STOP = 114;
	public static int TEXT_ARE_YOU_SURE = 117;
	public static int TEXT_WANT_TO_LEAVE = 118;
	public static int TEXT_WANT_TO_RESTART = 119;
	public static int TEXT_SESSIONS = 120;
	public static int TEXT_DONE = 123;
	public static int TEXT_UPGRADE_NAMES = 128;
	public static int TEXT_TRACK_LABEL = 132;
	public static int TEXT_TRACK_NAMES = 136;
	public static int TEXT_COUNTRY_NAMES = 145;
	public static int TEXT_COUNTRY_CODES = 154;
	public static int TEXT_WEATHER = 163;
	public static int TEXT_NUMERALS = 166;
	public static int TEXT_SKILLS = 172;
	public static int TEXT_CAR_STATS = 176;
	public static int TEXT_COUNTRY_NUMBER_PAIRS = 180;
	public static int TEXT_CARS = 196;
	public static int TEXT_FINAL_RESULT = 220;
	public static int TEXT_CONTINUE_PROMPT = 221;
	public static int TEXT_SAVE_PROMPT = 222;
	public static int TEXT_INSTRUCTIONS = 223;
	// Nokia key codes
	static final byte KEY_SOFT_LEFT = -6;
	static final byte KEY_SOFT_RIGHT = -7;
	static final byte KEY_ARROW_UP = -1;
	static final byte KEY_ARROW_DOWN = -2;
	static final byte KEY_ARROW_LEFT = -3;
	static final byte KEY_ARROW_RIGHT = -4;
	static final byte KEY_SELECT = -5;
	/**
	 * 42 and 35 are the character codes of '*' and '#', unlike the negative codes used for the
	 * soft, arrow and select keys.
	 */
	static final byte KEY_ASTERISK = 42;
	static final byte KEY_HASH = 35;
	/**
	 * Text table indexed by the TEXT_ constants; drawScreen reads it without null checks, so it
	 * must be loaded before the first frame.
	 */
	String[] textTable;
	long pausedAt;
	/**
	 * Time base for every timer here; compared with raceEnd, qualifyingDeadline, stuntDeadline and
	 * lapTimeDisplayUntil, and its low bits drive blinking.
	 */
	long clock;
	long elapsedTime;
	int gamePaused;
	/**
	 * Latch so that holding the soft key toggles pause only once; cleared when keyCode returns to
	 * 0.
	 */
	int pauseKeyLatch;
	/**
	 * Slide offset of the pause panel, from 0 to 180: it grows by 20 per paused frame and shrinks
	 * by 60 per frame after resuming.
	 */
	int pausePanelOffset;
	int pauseChoice;
	int pausePrompt;
	int promptChoice;
	/**
	 * Clock value at the last finish-line crossing; each lap time is measured from it.
	 */
	long lastLapTime;
	/**
	 * Best lap time in clock units, where 0 means no lap has been completed yet; updatePosition
	 * and updateResultTimes both test for that 0.
	 */
	long bestLapTime;
	/**
	 * Set to four seconds after a lap completes, and raceEnd to five seconds after the race ends,
	 * both relative to clock.
	 */
	long lapTimeDisplayUntil;
	long qualifyingDeadline;
	long stuntDeadline;
	long bestTimeA;
	long bestTimeB;
	int pauseCount;
	byte layout;
	/**
	 * Four entries in which 0 appears twice, so two different indices map to the same value.
	 *
	 * Maps frameNumber & 3 to the weather; for example, frameNumber 6 gives 6 & 3 = 2, so weather
	 * becomes 1.
	 */
	int[] weatherTable = {0, 0, 1, 2};
	int introFrame;
	// baseY: верхняя Y-координата дороги
	int baseY;
	int hillRowOffset;
	/**
	 * Hill phase angle in degrees, kept in 0..359; updateRoadCurve lowers it by the speed steps
	 * each frame while a hill is active.
	 */
	int hillPhase;
	/**
	 * Reused by updateRoadCurve as a running hill-phase counter per depth row, not as a speed
	 * limit.
	 */
	int rowHillProgress;
	/**
	 * Starts at 280 when a hill begins and falls with speed; below -270 the hill ends.
	 */
	int hillProgress;
	/**
	 * Nonzero while a hill is popupActive; it also divides the hill height, so only values of at least
	 * 200 from the track data reach it.
	 */
	int hillScale;
	int fireFlag;
	int playerPlace;
	int gridPlace;
	int previousPlace;
	// fixedSlots: первый слот, доступный для новых объектов
	int fixedSlots;
	int gameMode;
	// currentLevel: номер текущей дороги (строка в таблице рекордов)
	int currentLevel;
	/**
	 * Blink cycle frame, 0 when idle and 1 to 15 while running.
	 */
	int blinkFrame;
	int bumpFrame;
	int offRoadInSection;
	int driverIndex;
	// weather: 0 — чёрные линии на дороге, иначе серые
	int weather;
	/**
	 * Laps needed for a full race; the finish is detected on crossing number lapCount + 1.
	 */
	int lapCount;
	long raceEnd;
	int showStandings;
	int skill;
	int counter;
	int seedValue;
	int levelSel;
	int partSel;
	int menuSoundPending;
	int resetFlag;
	int upgradePoints;
	int earnedPoints;
	int[] stepFlags = {0, 0, 0, 0};
	/**
	 * Per-upgrade levels: index 0 reduces the steering divisor, 1 adds braking, 2 raises top speed
	 * above 450 and 3 shortens the acceleration divisor.
	 */
	int[] upgradeLevels = {0, 0, 0, 0};
	int roundCount;
	int slot;
	int standingsPlace;
	int session;
	int hintShown;
	/**
	 * Eight counts that resetProgress zeroes; its loop bound of 8 must match this length.
	 *
	 * Values shown in the right column of the standings view, read through standingsOrder.
	 *
	 * Running championship totals for eight drivers, slot 0 being the player.
	 */
	int[] championshipPoints = {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Starts as the identity order 0 to 7, one slot per entry of championshipPoints.
	 *
	 * Maps standings rows to entries; entry 0 is the player and is drawn with nameBuffer instead
	 * of a name from GameData.
	 *
	 * Driver indices sorted by championship points, highest first, rebuilt after each counted
	 * race.
	 */
	int[] standingsOrder = {0, 1, 2, 3, 4, 5, 6, 7};
	int[] bufferC;
	int delayCounter;
	int steerLimit;
	int starMoveFrame;
	int starMoveStep;
	int hashMoveFrame;
	/**
	 * Frame counters of two player animations; 0 means idle.
	 */
	int hashMoveStep;
	/**
	 * Frame of the podium sequence; it only grows.
	 */
	int podiumFrame;
	int[] stuntScores;
	int[] scoreTable;
	int[] resultTimes;
	char[] nameBuffer;
	char[] teamBuffer;
	int countryIndex;
	int carChoice;
	int scrollX;
	int scrollY;
	// scrollDistance: накопленный скролл фона
	int scrollDistance;
	int cursorPos;
	int nameCursor;
	int teamCursor;
	int[] carOwned;
	/**
	 * Bubble positions are fixed point with 8 fractional bits and are drawn at x >> 8, y >> 8.
	 */
	int[] bubbleX;
	int[] bubbleY;
	int[] bubbleAge;
	int[] bubbleKind;
	int[] eventGroups;
	/**
	 * Flat list of (segment, value) pairs read by trackPos and lookaheadPos, which always step by 2.
	 */
	int[] track;
	int soundPlaying;
	// carCount: общее количество слотов игровых объектов
	int carCount;
	long deadline;
	/**
	 * One limit per index 0 to 3, each of which fits in a short.
	 */
	short[] timeLimits = {600, 450, 300, 480};
	Image[] vergeImages;
	Image[] carSprites;
	Image[] tunnelSprites;
	Image flagImage;
	Image signImage;
	Image bubbleImage;
	Image backgroundImage;
	Image footerImage;
	Image overlayImage;
	short[][] rowData;
	/**
	 * Together with polyY this lists four corners of a 50 by 50 rectangle, from (0,80) to
	 * (50,130).
	 *
	 * Scratch quad corners shared by the polygon cases; each case overwrites the entries it uses, so
	 * the starting values only matter before the first such draw.
	 */
	int[] polyX = {0, 50, 50, 0};
	int[] polyY = {80, 80, 130, 130};
	/**
	 * The cloud arrays are parallel: index i across cloudX, cloudY, cloudSpeed, cloudWidth and
	 * cloudHeight describes one cloud, so all five must keep the same length of 4.
	 *
	 * Parallel per-cloud arrays; cloudX advances by cloudSpeed each background draw and wraps.
	 */
	int[] cloudX = {50, 140, 10, 80};
	int[] cloudY = {50, 120, 70, 80};
	int[] cloudSpeed = {5, 2, 3, 4};
	int[] cloudWidth = {50, 80, 30, 60};
	int[] cloudHeight = {30, 50, 10, 40};
	int[] bandColors = {3158064, 4210752, 4737096, 5263440};
	// carStates[n]: тип объекта в слоте n (-1 = слот свободен)
	/**
	 * Per-object state code that selects the drawing routine; -1 marks an empty slot, and 0 is the
	 * player's car.
	 */
	int[] carStates;
	/**
	 * Lateral car position, where index 0 is the player; updatePhysics clamps it to ±610 and treats
	 * beyond ±320 as off-road.
	 */
	// carScreenPos[0]: приращение изгиба дороги на каждую линию
	/**
	 * Screen x of a code-1 car; for the player, its sign picks the direction of the crash sequence.
	 */
	int[] carScreenPos;
	int[] carPrevPos;
	int[] carLaneBuf;
	int[] carTypeBuf;
	int[] carOrderBuf;
	/**
	 * Object indices in drawing order; later slots paint over earlier ones.
	 */
	int[] drawOrder;
	int[] camPosition;
	int[] spinAngle;
	/**
	 * Only slot 0 is used here, counting the player's finish-line crossings.
	 */
	int[] lapCounter;
	// carSpeed[0]: текущая скорость
	/**
	 * Entry 0 is the player's speed; it drives the sprite lift, the dust specks and spinAngle.
	 */
	int[] carSpeed;
	int[] cameraPos;
	// carDistance[n]: второй параметр объекта в слоте n
	int[] carDistance;
	int[] sortKeys;
	/**
	 * Progress of each object along the track; 20 to 299 is the visible range.
	 */
	int[] carDepth;
	/**
	 * Lateral lane value of each AI car, kept near -250..250 by the curve drift.
	 */
	// carLateral[n]: третий параметр объекта в слоте n
	/**
	 * Lateral offset fed to the projection; codes 19 and 20 use it as a colour index instead.
	 */
	int[] carLateral;
	int[] carHeading;
	int[] carLane;
	int[] carAccel;
	int[] carFlags;
	int[] popupActive;
	int[] popupKinds;
	int[] popupAmounts;
	int[] popupOffsets;
	int[] popupTimers;
	int[] popupTotals;
	int previousSpeed;
	int autoThrottle;
	int unusedA;
	int unusedB;
	int soundOn;
	int[] pathX;
	int[] pathY;
	int pathLength;
	// steer: текущий поворот горизонта
	int steer;
	// previousSteer: предыдущее значение steer для обнаружения изменения
	int previousSteer;
	// targetSteer: целевой поворот, к которому движется steer
	int targetSteer;
	int pendingFlag;
	// evenLeftCarSprite: спрайт машины слева на полосе цвета 0xFF
	int evenLeftCarSprite;
	// evenRightCarSprite: спрайт машины справа на полосе цвета 0xFF
	int evenRightCarSprite;
	// oddLeftCarSprite: спрайт машины слева на полосе другого цвета
	int oddLeftCarSprite;
	// oddRightCarSprite: спрайт машины справа на полосе другого цвета
	int oddRightCarSprite;
	// laneCurves[layer][line]: X краёв и обочин для каждой линии
	// curveOffset[line]: смещение кривой для каждой линии
	/**
	 * Per-row curve tables; rows 1, 2, 6 and 7 are read here, and row 7 minus row 6 serves as the
	 * road width at a screen row.
	 */
	int[][] laneCurves;
	/**
	 * Rebuilt at the end of drawRoad from curveShifts and carScreenPos[0], so a frame is drawn with
	 * the offsets computed in the previous call.
	 *
	 * Per-row horizontal shift added to every projected x.
	 */
	int[] curveOffset;
	int[] stepSizes;
	int[] laneLengths;
	/**
	 * Per-menu-row horizontal slide-in offsets, set by setScreen and reduced by drawMenu toward 0.
	 */
	int[] menuSlide;
	int fadeTimer;
	// tunnelFlags[n]: флаги дальних объектов для n-й линии (бит 0 — слева, бит 1 — справа)
	/**
	 * Per-row tunnel flags, set to 1, 2 or 3 by codes 10, 11 and 23.
	 */
	int[] tunnelFlags;
	int[] markerBase;
	int[] rowOrder;
	int rowBase;
	// curveShifts[row]: базовое смещение каждой линии
	int[] curveShifts;
	/**
	 * Vertical offset of each of the 110 nearest road rows, filled while a hill is active and zero
	 * otherwise.
	 */
	// hillOffsets[row]: вертикальное смещение каждой линии
	/**
	 * Per-row vertical shift, read at row + hillRowOffset for polygons and at 80 for the player's
	 * car.
	 */
	int[] hillOffsets;
	// viewOffsetX: горизонтальный сдвиг дороги
	int viewOffsetX;
	int[][] colorBuffer;
	/**
	 * Crash sequence counter: 0 when idle, otherwise 1 to 29, advanced once per frame.
	 */
	int crashStep;
	int crashOffset;
	// depthTable[depth]: номер линии экрана для глубины
	/**
	 * Maps 469 minus a progress value to a screen row; the clamps below keep every read between
	 * index 170 and 459.
	 */
	int[] depthTable;
	int segmentLength;
	int trackIndex;
	// horizonY: Y-координата горизонта
	int horizonY;
	// drawStart: первая линия, с которой рисуются объекты
	/**
	 * Rows below this value are not drawn for codes 7, 8, 12, 30, 31, 33 and 34.
	 */
	int drawStart;
	int speedTarget;
	int startAngle;
	int slopeTemp;
	// laneDepths[n]: глубина каждого из 4 маркеров
	int[] laneDepths;
	// laneOffsets[n]: горизонтальный наклон каждого маркера
	int[] laneOffsets;
	int[] mapPoint;
	int[] animTimer;
	/**
	 * While nonzero, AI cars neither collide with the player nor change speed.
	 */
	int startCountdown;
	int startDelay;
	/**
	 * Debounce for confirm presses: set after a press is handled and cleared in the pause menu
	 * once keyCode is back to 0.
	 */
	int inputLock;
	int tickCounter;
	int tickPhase;
	/**
	 * Sixteen progress counters in 1/16 units of segmentLength; only counter 0 triggers sprite
	 * events.
	 */
	// stripeDepths[n]: глубины полос
	int[] stripeDepths;
	int dropCount;
	int hudOffset;
	// lineCounter: текущий счётчик для рисования линий на экране
	int lineCounter;
	// itemPixelOffsets[]: смещение Y для каждой нарисованной линии
	/**
	 * Extra vertical shift for each screen row, added to the ground line.
	 */
	int[] itemPixelOffsets;
	/**
	 * The -80 here is the same value the constructor gives viewOffsetX.
	 */
	int[] scrollPos = {0, -80, 0};
	// curveStartRow: линия экрана, на которой находится маркер
	int curveStartRow;
	// curveDistance: глубина маркера
	int curveDistance;
	// carBandFront / carBandRear: глубины границ участка, где рисуются машины
	int carBandFront;
	// сторона появления машин (>0 — справа, <0 — слева)
	int upcomingCurve;
	/**
	 * Rear depth of the car band. It advances only while curveStrength is zero, and once it passes
	 * 460 both band ends drop to 0, which stops car drawing because carBandFront must be positive.
	 */
	int carBandRear;
	int steerDir;
	int eventCounter;
	int spawnDepth;
	int trackPos;
	int lookaheadPos;
	/**
	 * drawRoad sets this to 0 at the end of every frame.
	 */
	int roadReset;
	int coinMode;
	int hoverIndex;
	int menuCursor;
	int listStart;
	int rowCount;
	/**
	 * Horizontal and vertical shifts for the four sprite quarters of a code-1 car; quarterShiftY below
	 * holds the vertical ones.
	 */
	int[] quarterShiftX;
	int[] quarterShiftY;
	int lift;
	int pendingLift;
	int hitTimer;
	int nullFlag;
	// curveStrength: счётчик, который убывает к нулю со скоростью
	int curveStrength;
	/**
	 * Chooses what drawRoad updates each frame: 1 moves curveStartRow from curveDistance, 0
	 * lets curveStrength decay toward zero, and any other value updates neither.
	 */
	int curveActive;
	int timerOn;
	// Screen ids, the values of screenState; no screen has the STATE_ ones
	static final byte SCREEN_MAIN_MENU = 0;
	static final byte STATE_1 = 1;
	static final byte SCREEN_INSTRUCTIONS = 2;
	static final byte SCREEN_RACE = 3;
	static final byte SCREEN_SCORE_TABLE = 4;
	static final byte SCREEN_MENU_AFTER_GAME = 5;
	static final byte SCREEN_QUICK_RACE_SETUP = 6;
	static final byte SCREEN_TRACK_LIST = 7;
	static final byte STATE_8 = 8;
	static final byte SCREEN_CAREER_DRIVER = 9;
	static final byte STATE_10 = 10;
	static final byte STATE_11 = 11;
	static final byte STATE_12 = 12;
	static final byte STATE_13 = 13;
	static final byte STATE_14 = 14;
	static final byte SCREEN_UPGRADES = 15;
	static final byte SCREEN_DRIVER_LIST = 16;
	static final byte SCREEN_CAREER_ROUND = 17;
	static final byte SCREEN_MODE_SETUP = 18;
	static final byte STATE_19 = 19;
	static final byte SCREEN_TIME_TABLE = 20;
	static final byte SCREEN_SETTINGS = 21;
	static final byte SCREEN_QUIT_PROMPT = 22;
	static final byte SCREEN_ABOUT = 23;
	static final byte SCREEN_SPLASH = 24;
	static final int ID_2 = 2;
	static final int ID_3 = 3;
	static final int ID_4 = 4;
	static final int ID_5 = 5;
	static final int ID_6 = 6;
	static final int ID_7 = 7;
	static final int ID_8 = 8;
	static final int ID_9 = 9;
	static final int ID_10 = 10;
	static final int ID_11 = 11;
	static final int ID_12 = 12;
	static final int ID_13 = 13;
	static final int ID_14 = 14;
	static final int ID_15 = 15;
	static final int ID_16 = 16;
	static final int ID_17 = 17;
	static final int ID_18 = 18;
	static final int ID_19 = 19;
	static final int ID_20 = 20;
	static final int ID_21 = 21;
	static final int ID_22 = 22;
	static final int ID_23 = 23;
	static final int ID_24 = 24;
	static final int ID_25 = 25;
	static final int ID_26 = 26;
	static final int ID_27 = 27;
	static final int ID_28 = 28;
	static final int ID_29 = 29;
	static final int ID_30 = 30;
	static final int ID_31 = 31;
	static final int ID_32 = 32;
	static final int ID_33 = 33;
	static final int ID_34 = 34;
	static final int ID_35 = 35;
	static final int ID_36 = 36;
	int trackWidth;
	long lastTick;
	int frameCount;
	int frameCounter;
	int fadeLevel;
	long pauseStart;
	Image[] fontImages;
	Image[] barImages;
	Image[] effectImages;
	int[] carTimers;
	MenuController navigator;
	GameData store;
	DirectGraphics polygonRenderer;
	/**
	 * Source of the random slope given to a lane marker when it wraps back to the far end.
	 */
	Random random;
	Image skipIcon;
	Image shadowImage;
	Image bannerImage;
	Image[] tiltImages;
	Image dialImage;
	Image iconImage;
	Image dimImage;
	Image trackImage;
	Image menuImage;
	Image[] panelImages;
	Image[] stageImages;
	/**
	 * Static, so it is shared by every instance. showNotify puts it at 24, and hideNotify treats 3
	 * and 0 as special.
	 *
	 * Current screen id; 3 is the race, and setScreen uses it to decide which sound to start or
	 * stop.
	 *
	 * At -1 the screen waits for a confirm key; at 2 centered text near the top and bottom edges
	 * is clipped.
	 */
	public static int screenState = 0;
	int nextScreen;
	/**
	 * The screen drawn by the previous frame; render compares it with screenState to notice a
	 * screen change.
	 */
	int lastScreen;
	long screenTime;
	int screenFrame;
	boolean waiting;
	public static int menuState = 0;
	int menuStep;
	int[] carSlots;
	/**
	 * Lags behind steerDir by one pixel per frame.
	 */
	int steerLag;
	int offRoadShake;
	int distanceTravelled;
	// соответствующие масштабы (x1.0, x0.75)
	int[] stripeScales = {32768, 24576};
	/**
	 * Even-numbered stripes take entry 0 and odd ones entry 1. drawRoad also compares the current
	 * stripe colour with 0xFF to choose which sprite set each roadside uses.
	 */
	// цвета полос
	int[] stripeColors = {255, 14737632};
	int[] bgPalette;
	/**
	 * Held-key bit mask read by drawMenu and updatePhysics.
	 *
	 * Bit 4 moves the pause menu selection down by incrementing pauseChoice, and bit 8 moves it up
	 * by decrementing it.
	 *
	 * Held directions as bits: 1 left, 2 right, 4 up, 8 down; set in keyPressed and cleared in
	 * keyReleased.
	 */
	public static int keyMask = 0;
	int gameAction;
	int keyHeld;
	int keyCode;
	long frameBegin;
	long frameEnd;
	int canvasWidth;
	int canvasHeight;
	int centerX;
	int centerY;
	int lapTimeOffset;
	/**
	 * Static, so it is shared by all instances. Every tickFrame increments it and it is never
	 * reset here.
	 */
	public static int frameNumber = 0;
	int pendingCount;
	int blinkState;
	long bestScoreA;
	long bestScoreB;
	/**
	 * Indexed by whole degrees 0 to 359 and added directly to 8.8 fixed-point coordinates as
	 * per-step movement.
	 *
	 * Indexed in degrees by the speed needle; entries are divided by 16 to give the needle's pixel
	 * offset.
	 */
	short[] sinTable;
	short[] cosTable;
	/**
	 * False until the first showNotify completes its whole setup block; it is how showNotify tells
	 * the first show apart from a later return to the screen.
	 */
	private boolean rendering;
	Image[] sprites;
	Image[] roadSprites;
	Sound[] sounds;
	int initStep;

	/**
	 * Both images load inside one try, so if the logo load throws, the bbox load is skipped too
	 * and both fields stay null. The constructor still goes on to set up all other state.
	 */
	public GameCanvas() {
		try {
			logoImage = Image.createImage("/gfx/logo.png");
			bboxImage = Image.createImage("/gfx/bbox.png");
		} catch (Exception e) {}
		version = "v1.00";
		// 400 slots, all null until filled elsewhere.
		textTable = new String[400];
		gamePaused = 0;
		pauseKeyLatch = 0;
		pausePanelOffset = 0;
		pauseChoice = 0;
		pausePrompt = 0;
		// Unlike the other counters, this one starts at 1.
		promptChoice = 1;
		bestTimeA = 0L;
		bestTimeB = 0L;
		pauseCount = 0;
		layout = 0;
		baseY = 132;
		hillRowOffset = 400;
		hillPhase = 150;
		rowHillProgress = 500;
		hillProgress = 500;
		hillScale = 0;
		fireFlag = 0;
		playerPlace = 8;
		gridPlace = 8;
		previousPlace = 8;
		fixedSlots = 8;
		gameMode = 0;
		currentLevel = 0;
		blinkFrame = 0;
		bumpFrame = 0;
		offRoadInSection = 0;
		driverIndex = 0;
		weather = 0;
		lapCount = 1;
		raceEnd = 0L;
		showStandings = 0;
		skill = 0;
		counter = 0;
		seedValue = 0;
		levelSel = 0;
		partSel = 0;
		menuSoundPending = 0;
		resetFlag = 0;
		upgradePoints = 18;
		earnedPoints = 18;
		roundCount = 1;
		slot = 0;
		standingsPlace = 0;
		session = 0;
		hintShown = 0;
		bufferC = new int[9];
		steerLimit = 0;
		starMoveFrame = 0;
		starMoveStep = 0;
		hashMoveFrame = 0;
		hashMoveStep = 0;
		podiumFrame = 0;
		stuntScores = new int[9];
		scoreTable = new int[9];
		resultTimes = new int[9];
		nameBuffer = new char[12];
		teamBuffer = new char[12];
		countryIndex = 0;
		carChoice = 0;
		scrollX = 0;
		scrollY = 0;
		cursorPos = 41;
		nameCursor = 6;
		teamCursor = 6;
		carOwned = new int[9];
		bubbleX = new int[8];
		bubbleY = new int[8];
		bubbleAge = new int[8];
		bubbleKind = new int[8];
		soundPlaying = 0;
		// carCount must be set before the per-car arrays below, because each of them is sized from
		// it: 30 entries each.
		carCount = 30;
		deadline = 0L;
		vergeImages = new Image[6];
		carSprites = new Image[12];
		tunnelSprites = new Image[12];
		rowData = new short[4][];
		carStates = new int[carCount];
		carScreenPos = new int[carCount];
		carPrevPos = new int[carCount];
		carLaneBuf = new int[carCount];
		carTypeBuf = new int[carCount];
		carOrderBuf = new int[carCount];
		drawOrder = new int[carCount];
		camPosition = new int[carCount];
		spinAngle = new int[carCount];
		lapCounter = new int[carCount];
		carSpeed = new int[carCount];
		cameraPos = new int[carCount];
		carDistance = new int[carCount];
		sortKeys = new int[carCount];
		carDepth = new int[carCount];
		carLateral = new int[carCount];
		carHeading = new int[carCount];
		carLane = new int[carCount];
		carAccel = new int[carCount];
		carFlags = new int[carCount];
		popupActive = new int[6];
		popupKinds = new int[6];
		popupAmounts = new int[6];
		popupOffsets = new int[6];
		popupTimers = new int[6];
		popupTotals = new int[6];
		previousSpeed = 0;
		autoThrottle = 1;
		unusedA = 0;
		unusedB = 0;
		soundOn = 1;
		pathX = new int[1024];
		pathY = new int[1024];
		pathLength = 0;
		steer = 310;
		previousSteer = 0;
		targetSteer = 310;
		pendingFlag = 0;
		// 12 rows of 470 ints, 5,640 values, the largest block allocated here, so it weighs most
		// on heap use.
		laneCurves = new int[12][470];
		curveOffset = new int[470];
		stepSizes = new int[120];
		laneLengths = new int[120];
		menuSlide = new int[9];
		fadeTimer = 0;
		tunnelFlags = new int[110];
		markerBase = new int[110];
		rowOrder = new int[110];
		rowBase = 0;
		curveShifts = new int[720];
		hillOffsets = new int[720];
		viewOffsetX = -80;
		colorBuffer = new int[8][13];
		crashStep = 0;
		crashOffset = 0;
		depthTable = new int[1000];
		segmentLength = 0;
		trackIndex = 0;
		horizonY = 0;
		drawStart = 0;
		speedTarget = 0;
		startAngle = 0;
		slopeTemp = 0;
		laneDepths = new int[4];
		laneOffsets = new int[4];
		mapPoint = new int[8];
		animTimer = new int[8];
		startCountdown = 50;
		startDelay = 5;
		inputLock = 0;
		tickCounter = 0;
		tickPhase = 0;
		stripeDepths = new int[32];
		dropCount = 0;
		hudOffset = 0;
		itemPixelOffsets = new int[120];
		curveStartRow = 0;
		curveDistance = 0;
		carBandFront = 0;
		upcomingCurve = 0;
		carBandRear = 0;
		steerDir = 0;
		eventCounter = 0;
		spawnDepth = 0;
		trackPos = 0;
		lookaheadPos = 0;
		roadReset = 0;
		hoverIndex = 0;
		menuCursor = 0;
		listStart = 0;
		rowCount = 0;
		quarterShiftX = new int[4];
		quarterShiftY = new int[4];
		lift = 0;
		pendingLift = 0;
		hitTimer = 0;
		nullFlag = 0;
		curveStrength = 0;
		curveActive = 0;
		timerOn = 0;
		trackWidth = 330;
		lastTick = 0L;
		fadeLevel = 200;
		pauseStart = 0L;
		fontImages = new Image[10];
		barImages = new Image[2];
		effectImages = new Image[8];
		carTimers = new int[16];
		navigator = new MenuController();
		store = new GameData();
		random = new Random();
		tiltImages = new Image[9];
		panelImages = new Image[6];
		stageImages = new Image[9];
		nextScreen = 0;
		screenTime = 0L;
		screenFrame = 0;
		waiting = false;
		menuStep = 0;
		// Three ints per car, 30 × 3 = 90 entries.
		carSlots = new int[carCount * 3];
		steerLag = 0;
		offRoadShake = 0;
		distanceTravelled = 0;
		bgPalette = new int[4];
		gameAction = 0;
		keyHeld = 0;
		keyCode = 0;
		lapTimeOffset = 0;
		pendingCount = 0;
		blinkState = 0;
		bestScoreA = 0L;
		bestScoreB = 0L;
		// One entry per degree, 0 to 359. Both tables are all zero here, since the constructor
		// fills neither.
		sinTable = new short[360];
		cosTable = new short[360];
		rendering = false;
		sprites = new Image[32];
		roadSprites = new Image[12];
		initStep = 0;
	}

	/**
	 * On the first show the whole setup runs once. If any step throws, its stack trace is printed
	 * and the method returns before rendering becomes true and before Car.running is set, so the
	 * next show retries the full setup.
	 */
	protected final void showNotify() {
		if (!rendering) {
			// first show: set up screen size, tables, sounds and saved data
			try {
				screenState = SCREEN_SPLASH;
				// "PLAYER" padded with six spaces to twelve characters, matching the 12-char
				// buffers allocated in the constructor; the six letters line up with nameCursor's
				// starting value of 6.
				nameBuffer = "PLAYER      ".toCharArray();
				teamBuffer = "PLAYER      ".toCharArray();
				// The size is fixed at 176 by 208 instead of being read from the device, so the
				// centres come out at 88 and 104.
				canvasWidth = 176;
				canvasHeight = 208;
				centerX = canvasWidth / 2;
				centerY = canvasHeight / 2;
				navigator.init(this);
				initTables();
				loadSounds();
				navigator.load(this, 0);
				navigator.restore(this, 0);
				// Set again after the navigator and table calls, so the state is 24 however those
				// calls left it.
				screenState = SCREEN_SPLASH;
				rendering = true;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else {
			// On every later show, only this flag is raised; setup is not repeated.
			menuSoundPending = 1;
		}
		// Reached both after a successful first setup and on every later show, but not when setup
		// failed.
		Car.running = true;
	}

	/**
	 * In state 3, pauseRace() runs only while gamePaused is 0, and the sound is not stopped. In any
	 * other state, sound 2 is stopped. The state-0 check then runs independently of the first
	 * branch.
	 */
	protected final void hideNotify() {
		if (screenState == SCREEN_RACE) {
			if (gamePaused == 0) {
				pauseRace();
			}
		} else {
			stopSound(2);
		}
		if (screenState == SCREEN_MAIN_MENU) {
			Car.running = false;
		}
	}

	/**
	 * Stops the shared Car.running flag before dropping images. Arrays passed to clearImages keep
	 * their length with null slots, but tiltImages itself becomes null, so it must be reallocated
	 * before anything indexes it. Images held in fields not listed here, such as logoImage or
	 * roadSprites, stay referenced.
	 */
	public final void releaseImages() {
		Car.running = false;
		clearImages(sprites);
		clearImages(fontImages);
		clearImages(barImages);
		clearImages(vergeImages);
		clearImages(effectImages);
		clearImages(carSprites);
		tiltImages = null;
		dialImage = null;
		iconImage = null;
		dimImage = null;
		trackImage = null;
		skipIcon = null;
		bannerImage = null;
		// Asks the VM to collect now that the image references are gone.
		System.gc();
	}

	/**
	 * Nulls each slot but keeps the array, so callers can refill it in place. A null array throws
	 * NullPointerException when its length is read.
	 */
	public final void clearImages(Image[] images) {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/**
	 * Returns level, round and count fields to the same starting values the constructor gives
	 * them: upgradePoints and earnedPoints to 18, and roundCount to 1. The loop bounds of 8 and 4 are
	 * hard-coded and must match the lengths of championshipPoints, stepFlags and upgradeLevels.
	 */
	private void resetProgress() {
		currentLevel = 0;
		roundCount = 1;
		upgradePoints = 18;
		earnedPoints = 18;
		for (int i = 0; i < 8; i++) {
			championshipPoints[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			stepFlags[i] = 0;
			upgradeLevels[i] = 0;
		}
		slot = 0;
		standingsPlace = 0;
	}

	/*
	 * Sets up and drives a full-screen racing-style canvas. initTables fills shared lookup tables:
	 * lane curves, a depth table built from track data, and step sizes. initLevel resets per-level
	 * counters, traces the level's path into pathX/pathY, places the player, rivals and scripted
	 * cars, and builds a colour gradient. tickFrame paces frames and counts frames per second, while
	 * paint draws only when rendering is set. Every array and random must be allocated before
	 * initLevel runs.
	 */
    private void initLevel() {
        raceEnd = 0;
        trackPos = 0;
        lookaheadPos = 0;
        eventCounter = 0;
        showStandings = 0;
        delayCounter = 4;
        podiumFrame = 0;
        segmentLength = 0;
        startCountdown = 30;
        startDelay = 2;
        curveStrength = 0;
        curveStartRow = 0;
        carBandFront = 0;
        curveActive = 0;
        upcomingCurve = 0;
        hillRowOffset = 400;
        hillPhase = 150;
        rowHillProgress = 500;
        hillProgress = 500;
        hillScale = 0;
        bestLapTime = 0;
        crashStep = 0;
        for (int k = 0; k < 4; k++) {
            // Stored in 4-bit fixed point: k=0 gives 280<<4=4480, and k=3 gives 430<<4=6880.
            laneDepths[k] = (280 + k * 50) << 4;
            // Masking nextInt with 511 keeps 0..511, so offsets range from -250 to 261 even when
            // nextInt is negative.
            laneOffsets[k] = (-250 + (random.nextInt() & 511));
            menuSlide[k] = (20 + k * 20) * 4;
        }
        for (int k = 0; k < 6; k++) {
            popupTotals[k] = 0;
            popupActive[k] = 0;
        }
        for (int k = 0; k < 8; k++) {
            mapPoint[k] = 0;
            animTimer[k] = 0;
            bubbleAge[k] = (k * 20) + 150;
        }
        eventGroups = LevelData.levelEvents[currentLevel];
        track = LevelData.curveTable[currentLevel];
        // levelParams holds four values per level, so level 2 reads indices 8 through 11.
        evenLeftCarSprite = LevelData.levelParams[currentLevel << 2];
        evenRightCarSprite = LevelData.levelParams[(currentLevel << 2) + 1];
        oddLeftCarSprite = LevelData.levelParams[(currentLevel << 2) + 2];
        oddRightCarSprite = LevelData.levelParams[(currentLevel << 2) + 3];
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
            pathX[pathLength] = px >> 8;
            pathY[pathLength] = py >> 8;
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
        if (playerPlace < 6) {
            offset = 20;
        }
        if (playerPlace < 3) {
            offset = 40;
        }
        carStates[0] = 0;
        // playerPlace is a 1-based grid slot. For slot 3 the player starts at 30<<4=480 with
        // screen position -180.
        carDistance[0] = slotLane[playerPlace - 1] << 4;
        carScreenPos[0] = slotStart[playerPlace - 1];
        // Rivals are skipped in mode 3, and in mode 1 while session is below 2.
        if ((gameMode != 1 || session >= 2) && gameMode != 3) {
            int slot = 1;
            for (int k = 1; k < 8; k++) {
                // Skips the player's own slot. For slot 3, cars 1..7 take slots 1, 2, 4, 5, 6, 7
                // and 8, so the offset-shifted distance for slot 1 is (120-40)<<4=1280.
                if (slot == playerPlace) {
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
        for (int k = 0; k < LevelData.eventData[eventGroups[0]].length; k += 3) {
            carStates[fixedSlots + slot] = LevelData.eventData[eventGroups[0]][k];
            carDistance[fixedSlots + slot] = (LevelData.eventData[eventGroups[0]][k + 1] << 4) - carDistance[0];
            carLateral[fixedSlots + slot] = LevelData.eventData[eventGroups[0]][k + 2];
            slot++;
        }
        int base = currentLevel * 9;
        // Difficulty 0 uses all nine level colours. Higher values replace the first two colours
        // with fixed greys but keep the level's final colour.
        if (weather == 0) {
            buildColorRow(LevelData.levelColors[base], LevelData.levelColors[base + 1], LevelData.levelColors[base + 2],
                    LevelData.levelColors[base + 3], LevelData.levelColors[base + 4], LevelData.levelColors[base + 5],
                    LevelData.levelColors[base + 6], LevelData.levelColors[base + 7], LevelData.levelColors[base + 8]);
        } else if (weather == 1) {
            buildColorRow(120, 120, 120, 140, 140, 140, LevelData.levelColors[base + 6], LevelData.levelColors[base + 7],
                    LevelData.levelColors[base + 8]);
        } else {
            buildColorRow(30, 30, 30, 30, 30, 30, LevelData.levelColors[base + 6], LevelData.levelColors[base + 7],
                    LevelData.levelColors[base + 8]);
        }
        for (int k = 0; k < 4; k++) {
            quarterShiftX[k] = 0;
            quarterShiftY[k] = 0;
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
            stripeDepths[k] = (k * (segmentLength / 16)) << 4;
        }
        int slope = 6000;
        int value = 1000;
        for (int k = 0; k < 110; k++) {
            // Each value is 10+60k, so step sizes run from 10 up to 6550.
            stepSizes[k] = value / 100;
            value += 1 * slope;
        }
        for (int k = 0; k < 110; k++) {
            tunnelFlags[k] = 0;
        }
        for (int k = 0; k < curveShifts.length; k++) {
            curveShifts[k] = 0;
            hillOffsets[k] = 0;
        }
    }

    public final void tickFrame() {
        frameBegin = System.currentTimeMillis();
        // repaint only requests a paint, so frameBegin and frameEnd measure the request, not the
        // drawing.
        repaint(0, 0, canvasWidth, canvasHeight);
        frameNumber++;
        frameEnd = System.currentTimeMillis();
        try {
            // The fixed 40 ms sleep caps the rate near 25 frames per second before work time is
            // counted.
            Thread.sleep(40);
        } catch (Exception e) {
        }
        // Once a second has passed, the count from the previous window is published to frameCount.
        // The frame that closes a window is not counted in the new one.
        if (System.currentTimeMillis() - lastTick >= 1000) {
            lastTick = System.currentTimeMillis();
            frameCount = frameCounter;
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

	/**
	 * The screen dispatcher, called by paint for every frame: it advances clock, then draws the
	 * current screen and acts on its keys. Menus act once per key press: the latch inputLock is
	 * cleared only once every key is released. A screen change resets the menu row, latches the
	 * key that caused it and saves the records, the career and the settings.
	 */
	private void render(Graphics g) {
		clock = System.currentTimeMillis() - elapsedTime;
		polygonRenderer = DirectUtils.getDirectGraphics(g);
		if (keyCode == 0) {
			inputLock = 0;
		}
		if (screenState != lastScreen) {
			lastScreen = screenState;
			menuCursor = 0;
			waiting = false;
			inputLock = 1;
			navigator.save(this);
		}
		int key = 0;
		if (inputLock == 0 && screenState != SCREEN_RACE) {
			key = keyCode;
		}
		boolean choose = key == KEY_SELECT || key == KEY_SOFT_LEFT;
		switch (screenState) {
		case SCREEN_SPLASH:
		case -1:
		case SCREEN_ABOUT:
			// Splash, title and about: one centred image on black.
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.drawImage(screenState == -1 ? bboxImage : logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			if (screenState == SCREEN_SPLASH) {
				if (screenTime == 0L) {
					screenTime = clock;
				}
				if (clock - screenTime > 2000L) {
					screenState = -1;
				}
			} else if (screenState == SCREEN_ABOUT) {
				drawCenteredString(g, version, 160, 0xFFFFFF);
				if (key != 0) {
					setScreen(SCREEN_SETTINGS);
				}
			}
			break;
		case SCREEN_MAIN_MENU:
		case SCREEN_MENU_AFTER_GAME:
			drawBackground(g, 1, 0, 1);
			menuCursor = drawMenu(g, menuCursor, TEXT_MAIN_MENU, 6, 8, 40, 24);
			if (choose) {
				int[] next = {SCREEN_QUICK_RACE_SETUP, SCREEN_CAREER_DRIVER, SCREEN_MODE_SETUP, SCREEN_MODE_SETUP, SCREEN_SETTINGS, SCREEN_INSTRUCTIONS};
				if (menuCursor < 4) {
					gameMode = menuCursor;
				}
				setScreen(next[menuCursor]);
			} else if (key == KEY_SOFT_RIGHT) {
				setScreen(SCREEN_QUIT_PROMPT);
			}
			break;
		case SCREEN_QUIT_PROMPT:
			// Quit prompt: yes ends the game loop, and with it the MIDlet.
			drawBackground(g, 0, 0, 1);
			drawCenteredString(g, textTable[TEXT_QUIT_PROMPT], 60, 0xFFFFFF);
			menuCursor = drawMenu(g, menuCursor, TEXT_YES_NO, 2, 68, 84, 20);
			if (choose && menuCursor == 0) {
				Car.running = false;
			} else if (choose) {
				setScreen(SCREEN_MAIN_MENU);
			}
			break;
		case SCREEN_QUICK_RACE_SETUP:
		case SCREEN_MODE_SETUP:
			drawBackground(g, 1, 0, 1);
			menuCursor = drawMenu(g, menuCursor, TEXT_RACE_MENU, 4, 8, 40, 24);
			drawColoredText(g, textTable[TEXT_TRACK_LABEL] + textTable[TEXT_TRACK_NAMES + currentLevel], 8, 144, 0xFFFF00);
			drawColoredText(g, GameData.names[driverIndex], 8, 160, 0xFFFF00);
			if (choose && menuCursor == 0) {
				startGame(g);
			} else if (choose && menuCursor < 3) {
				setScreen(menuCursor == 1 ? SCREEN_TRACK_LIST : SCREEN_DRIVER_LIST);
			} else if (choose) {
				skill = (skill + 1) % 4;
			} else if (key == KEY_SOFT_RIGHT) {
				setScreen(SCREEN_MAIN_MENU);
			}
			break;
		case SCREEN_TRACK_LIST:
		case SCREEN_DRIVER_LIST:
			// Track and driver lists select in place; both lead back to the race set-up.
			drawBackground(g, 0, 0, 1);
			if (screenState == SCREEN_TRACK_LIST) {
				currentLevel = drawMenu(g, currentLevel, TEXT_TRACK_NAMES, 9, 8, 38, 16);
			} else {
				driverIndex = drawMenu(g, driverIndex, TEXT_DRIVER_NAMES, 8, 8, 38, 18);
			}
			if (choose || key == KEY_SOFT_RIGHT) {
				setScreen(gameMode == 0 ? SCREEN_QUICK_RACE_SETUP : SCREEN_MODE_SETUP);
			}
			break;
		case SCREEN_RACE:
			if (gamePaused == 0) {
				updatePhysics();
				updateTrackEvents();
				updateRoadCurve();
				updateCars(g);
			}
			// The sky: initLevel's 13-colour gradient in bands from the top down to the horizon.
			for (int k = 0; k < 13; k++) {
				g.setColor(colorBuffer[0][k]);
				g.fillRect(0, k * horizonY / 13, canvasWidth, horizonY / 13 + 1);
			}
			drawRoad(g);
			drawObjects(g, 0, 0);
			updateBubbles(g);
			drawScreen(g);
			break;
		case SCREEN_SCORE_TABLE:
		case SCREEN_TIME_TABLE:
			drawRankings(g);
			drawShadowedString(g, textTable[TEXT_SCORE_TABLE], 10, 2, 0xFFFFFF);
			drawColoredText(g, textTable[TEXT_TRACK_NAMES + currentLevel], 10, 16, 0xFFFFFF);
			if (choose || key == KEY_SOFT_RIGHT) {
				setScreen(SCREEN_MODE_SETUP);
			}
			break;
		case SCREEN_CAREER_DRIVER:
			// Career driver. Rows 1 and 2 edit the name and the team in place: up and down change
			// the letter at the cursor, left and right move it, select ends the editing.
			drawBackground(g, 2, 0, 1);
			int row = drawMenu(g, menuCursor, TEXT_CAREER_MENU, 5, 4, 40, 24);
			if (waiting) {
				char[] text = menuCursor == 1 ? nameBuffer : teamBuffer;
				int at = menuCursor == 1 ? nameCursor : teamCursor;
				String letters = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				if (key == KEY_ARROW_UP || key == KEY_ARROW_DOWN) {
					int i = letters.indexOf(text[at]) + (key == KEY_ARROW_UP ? 1 : letters.length() - 1);
					text[at] = letters.charAt(i % letters.length());
				} else if (key == KEY_ARROW_LEFT && at > 0) {
					at--;
				} else if (key == KEY_ARROW_RIGHT && at < text.length - 1) {
					at++;
				}
				if (menuCursor == 1) {
					nameCursor = at;
				} else {
					teamCursor = at;
				}
				waiting = !choose;
				g.setColor(0xFFFF00);
				Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				g.fillRect(8 + font.stringWidth(textTable[TEXT_CAREER_MENU + menuCursor] + new String(text, 0, at)), 60 + menuCursor * 24, font.charWidth(text[at]), 2);
			} else {
				menuCursor = row;
				if (choose && menuCursor == 0) {
					resetProgress();
					setScreen(SCREEN_UPGRADES);
				} else if (choose && menuCursor < 3) {
					waiting = true;
				} else if (choose && menuCursor == 3) {
					carChoice = (carChoice + 1) % 8;
				} else if (choose) {
					countryIndex = (countryIndex + 1) % 9;
				} else if (key == KEY_SOFT_RIGHT) {
					currentLevel = roundCount - 1;
					setScreen(SCREEN_CAREER_ROUND);
				}
			}
			break;
		case SCREEN_CAREER_ROUND:
			drawBackground(g, 1, 0, 1);
			menuCursor = drawMenu(g, menuCursor, TEXT_SESSIONS, 3, 0, 40, 22);
			drawRoundIntro(g);
			if (choose) {
				session = menuCursor;
				startGame(g);
			} else if (key == KEY_SOFT_RIGHT) {
				setScreen(SCREEN_MAIN_MENU);
			}
			break;
		case SCREEN_UPGRADES:
			// Each point raises the chosen upgrade by one. With at most 18 points and 3 per round,
			// levels stay far below the 100 and 300 that would zero updatePhysics' divisors.
			drawBackground(g, 0, 0, 1);
			drawShadowedString(g, textTable[TEXT_ALLOCATE_POINTS], 10, 2, 0xFFFFFF);
			drawColoredText(g, textTable[TEXT_POINTS_GAINED] + upgradePoints, 10, 16, 0xFFFF00);
			menuCursor = drawMenu(g, menuCursor, TEXT_UPGRADE_NAMES, 4, 8, 40, 24);
			for (int i = 0; i < 4; i++) {
				drawColoredText(g, "" + upgradeLevels[i], 140, 44 + i * 24, 0xFFFF00);
			}
			if (choose) {
				upgradeLevels[menuCursor]++;
				upgradePoints--;
			}
			if (upgradePoints <= 0) {
				setScreen(SCREEN_CAREER_ROUND);
			}
			break;
		case SCREEN_SETTINGS:
			drawBackground(g, 1, 0, 1);
			menuCursor = drawMenu(g, menuCursor, TEXT_SETTINGS_MENU, 3, 8, 40, 24);
			drawColoredText(g, textTable[TEXT_LAP_COUNTS + lapCount - 1], 100, 44, 0xFFFF00);
			if (choose && menuCursor == 0) {
				lapCount = lapCount % 4 + 1;
			} else if (choose && menuCursor == 1) {
				soundOn = 1 - soundOn;
				stopSound(2);
			} else if (choose) {
				setScreen(SCREEN_ABOUT);
			} else if (key == KEY_SOFT_RIGHT) {
				setScreen(SCREEN_MAIN_MENU);
			}
			break;
		case SCREEN_INSTRUCTIONS:
			// Instructions: the key guide, then the mode texts, scrolled by holding up or down.
			drawBackground(g, 1, 0, 0);
			for (int i = 0; i < 48; i++) {
				drawCenteredString(g, i < 7 ? textTable[TEXT_KEY_NAMES + i] + textTable[TEXT_KEY_ACTIONS + i] : textTable[TEXT_INSTRUCTIONS + i - 7], 44 + i * 14 - scrollY, 0xFFFFFF);
			}
			if ((keyMask & 4) == 4 && scrollY > 0) {
				scrollY -= 4;
			}
			if ((keyMask & 8) == 8 && scrollY < 536) {
				scrollY += 4;
			}
			drawScrollArrows(g, 88, scrollY > 0 ? 1 : 0, scrollY < 536 ? 1 : 0);
			if (key == KEY_SOFT_RIGHT) {
				setScreen(SCREEN_MAIN_MENU);
			}
			break;
		}
		if (key != 0) {
			inputLock = 1;
		}
	}

	/*
	 * Runs a phone racing game's drawing and per-frame car handling on a full-screen canvas. It covers
	 * the menus, the round intro, a scrolling backdrop and speed particles. Keys reach the code only
	 * through the shared static keyMask: bit 4 and bit 8 move the menu selection up and down in
	 * drawMenu, and they also accelerate and brake in updatePhysics, where bits 1 and 2 steer.
	 * On-screen text is looked up in textTable through the TEXT_ indices, often plus a level, counter or
	 * mode offset. Screen changes go through setScreen, which restarts menu slide-in and swaps the
	 * looping sound. loadSounds must run before playSound or stopSound.
	 */
  /**
   * Sets up and renders the first race frame, then resets the per-race counters. It switches to
   * screen 3 directly rather than through setScreen, so menuSlide and fadeTimer keep their values
   * and sound 2 is stopped here by hand.
   */
  private void startGame(Graphics g) {
    initLevel();
    initTables();
    updatePhysics();
    updateTrackEvents();
    updateRoadCurve();
    updateCars(g);
    drawRoad(g);
    drawBackground(g, 0, 0, 0);
    screenState = SCREEN_RACE;
    stopSound(2);
    inputLock = 1;
    coinMode = 0;

    gamePaused = 0;
    promptChoice = 0;
    pausePrompt = 0;
    pauseChoice = 0;
    steerLag = 0;
    steerDir = 0;

    // Deadlines are absolute: clock plus 600000 for the race and plus 120000 for the next
    // checkpoint.
    qualifyingDeadline = clock + 600000L;
    stuntDeadline = clock + 120000L;

    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  private void drawRoundIntro(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    // Rounds are shown 1-based, so currentLevel 0 reads as round 1.
    drawColoredText(g, String.valueOf(new StringBuffer().append(
        String.valueOf(textTable[TEXT_ROUND])).append(currentLevel + 1
    )), 90, 40, 0xFFFFFF);

    if (layout > 0) {
      drawColoredText(g, textTable[TEXT_GRAND_PRIX], 82, 60, 0xFFFFFF);
    } else {
      drawColoredText(g, textTable[TEXT_GRAND_PRIX], 90, 60, 0xFFFFFF);
    }

    drawColoredText(g, textTable[TEXT_COUNTRY_NAMES + currentLevel], 90, 74, 0xFFFFFF);

    // Black boxes behind the status and prompt lines below.
    g.setColor(0);
    g.fillRect(86, 90, 100, 20);
    g.fillRect(94, 120, 100, 54);

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // Compares roundCount with the displayed round: with currentLevel 2, roundCount 3 shows the current
    // label in yellow, roundCount 2 the red rating and roundCount 4 the grey one.
    if (roundCount == currentLevel + 1) {
      drawColoredText(g, textTable[TEXT_ROUND_OPEN], 90, 94, 0xFFFF00);
    } else if (roundCount < currentLevel + 1) {
      drawColoredText(g, textTable[TEXT_LOCKED], 90, 94, 0xFF0000);
    } else {
      drawColoredText(g, textTable[TEXT_COMPLETED], 90, 94, 0xC0C0C0);
    }

    drawColoredText(g, textTable[TEXT_CHAMPIONSHIP], 100, 124, 0xFFFFFF);

    // roundCount 1 prints "--" as the best result; otherwise standingsPlace is printed with the suffix at
    // TEXT_ORDINAL_SUFFIXES + standingsPlace, so standingsPlace must stay within the suffix strings.
    if (roundCount == 1) {
      drawColoredText(g, String.valueOf(textTable[TEXT_POSITION]) + "--", 100, 144, 0xE0E0E0);
    } else {
      drawColoredText(g,
          String.valueOf(new StringBuffer().append(
              String.valueOf(textTable[TEXT_POSITION])).append(standingsPlace).append(
              textTable[TEXT_ORDINAL_SUFFIXES + standingsPlace]
          )
          ), 100, 144, 0xE0E0E0);
    }

    drawColoredText(g, String.valueOf(textTable[TEXT_POINTS]) + String.valueOf(championshipPoints[0]), 100, 160, 0xE0E0E0);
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
  public final void drawScrollArrows(Graphics g, int x, int showUp, int showDown) {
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
  private void updateBubbles(Graphics g) {
    int maxBubbles = 6;

    if (weather == 1) {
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
   * that is 5 to 45 frames to settle. menuSlide needs at least 9 entries.
   */
  public final void setScreen(int newState) {
    int i = 0;

    for (; i < 9; i++) {
      menuSlide[i] = 4 * (20 + i * 20);
    }

    scrollX = 0;
    scrollY = 0;

    // Leaving the race starts sound 2 and entering it stops sound 2.
    if (screenState == SCREEN_RACE && newState != SCREEN_RACE) {
      playSound(2, 0);
    }

    if (newState == SCREEN_RACE && screenState != SCREEN_RACE) {
      stopSound(2);
    }

    fadeTimer = 100;
    // The latch stops a key still held from the previous screen from moving the new selection.
    inputLock = 1;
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
    if (soundOn == 0) {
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
   * Draws rows menuId .. menuId + rows - 1 from textTable and returns the possibly moved selection; the
   * caller must store it for it to persist.
   */
  private int drawMenu(Graphics g, int selected, int menuId, int rows, int x, int y, int spacing) {
    for (int j = 0; j < rows; j++) {
      int color;
      if (j == selected) {
        if (screenState != SCREEN_TRACK_LIST && screenState != SCREEN_DRIVER_LIST && layout == 0) {
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        } else {
          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }

        color = 0xFFFFFF;

        // Highlight bar once the item has finished sliding in
        if (menuSlide[j] == 0) {
          if (menuId != TEXT_YES_NO) {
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

      if (screenState == SCREEN_SETTINGS && j == 1) {
        drawColoredText(g, new StringBuffer().append(
            String.valueOf(textTable[menuId + j])).append(
            String.valueOf(textTable[TEXT_OFF_ON + soundOn])
        ).toString(), x + 4 + menuSlide[j], y + 4 + j * spacing, color
        );
      }

      // On screen 9, rows 1 to 4 show name, team, car and a country flag.
      if (screenState == SCREEN_CAREER_DRIVER && j > 0 && j < 5) {
        if (j == 1) {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(textTable[menuId + j])).append(
              String.valueOf(String.valueOf(nameBuffer))
          ).toString(), x + 4 + menuSlide[j], y + 4 + j * spacing, color
          );
        } else if (j == 2) {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(textTable[menuId + j])).append(
              String.valueOf(String.valueOf(teamBuffer))
          ).toString(), x + 4 + menuSlide[j], y + 4 + j * spacing, color
          );
        } else if (j == 3) {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(textTable[menuId + j])).append(
              String.valueOf(textTable[TEXT_CARS + carChoice * 3])
          ).toString(), x + 4 + menuSlide[j], y + 4 + j * spacing, color
          );
        } else {
          drawColoredText(g, textTable[menuId + j], x + 4 + menuSlide[j],
              y + 4 + j * spacing, color);

          int textWidth = g.getFont().stringWidth(textTable[menuId + j]);

          // The oval is filled in whatever colour is current on g.
          g.fillArc(x + menuSlide[j] + textWidth + 4,
              y + j * spacing + 2, 26, 16, 0, 360);

          g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
          drawColoredText(g, textTable[TEXT_COUNTRY_CODES + countryIndex], x + 7 + menuSlide[j]
              + textWidth, y + 5 + j * spacing, 0);

          // Show one 32-pixel frame of the image strip
          g.setClip(
              x + 7 + menuSlide[j] + textWidth + 30,
              y + j * spacing - 2,
              32, 22
          );

          g.drawImage(flagImage, x + 7 + menuSlide[j]
              + textWidth - 32 * countryIndex + 30, y + j * spacing
              - 2, 0);

          // Restores the full-canvas clip so later drawing is not cut.
          g.setClip(0, 0, canvasWidth, canvasHeight);
        }
      } else if (j == 3
          && (screenState == SCREEN_QUICK_RACE_SETUP || screenState == SCREEN_MODE_SETUP)) {
        if (layout == 3) {
          drawColoredText(g, textTable[menuId + j], x + 4 + menuSlide[j],
              y + 4 + j * spacing, color);

          drawColoredText(g, textTable[TEXT_SKILLS + skill], x + 4
              + menuSlide[j], y + 4 + j * spacing + 12, color
          );
        } else {
          drawColoredText(g, new StringBuffer().append(
              String.valueOf(textTable[menuId + j])).append(
              String.valueOf(textTable[TEXT_SKILLS + skill])
          ).toString(), x + 4 + menuSlide[j], y + 4 + j * spacing, color
          );
        }
      } else {
        drawColoredText(g, textTable[menuId + j], x + 4 + menuSlide[j],
            y + 4 + j * spacing, color);
      }

      // Slides 16 pixels per frame and clamps at 0, which is also what enables the highlight bar
      // above.
      if (menuSlide[j] > 0) {
        menuSlide[j] -= 16;

        if (menuSlide[j] < 0) {
          menuSlide[j] = 0;
        }
      }
    }

    // Keys are ignored while inputLock is nonzero, and each move sets it again. A held key
    // therefore moves once until the latch is cleared, and the selection clamps at the ends
    // without wrapping.
    if (inputLock == 0) {
      if ((keyMask & 8) == 8) {
        if (selected < rows - 1) {
          selected++;
        }
        inputLock = 1;
      }

      if ((keyMask & 4) == 4) {
        if (selected > 0) {
          selected--;
        }
        inputLock = 1;
      }
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    return selected;
  }

  /**
   * rightLabel 1 puts the back label and rightLabel 2 the done label at the bottom right; selectLabel 1
   * puts the select label at the bottom left.
   */
  public final void drawBackground(Graphics g, int rightLabel, int unused, int selectLabel) {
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

    if (rightLabel == 1) {
      drawColoredText(g,
          textTable[TEXT_BACK], canvasWidth - font.stringWidth(textTable[TEXT_BACK]) - 4, 188, 0xFFFFFF
      );
    } else if (rightLabel == 2) {
      drawColoredText(g,
          textTable[TEXT_DONE + 0], canvasWidth - font.stringWidth(textTable[TEXT_DONE + 0]) - 4, 188, 0xFFFFFF
      );
    }

    if (selectLabel == 1) {
      drawColoredText(g, textTable[TEXT_SELECT], 8, 188, 0xFFFFFF);
    }

    // Counts down from the 100 set by setScreen, reaching 0 after ten draws.
    if (fadeTimer > 0) {
      fadeTimer -= 10;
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
    // While raceEnd is positive the car only slows by 10 per frame down to 0, and the rest is
    // skipped.
    if (raceEnd > 0L) {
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
    if (starMoveStep <= 0 && hashMoveStep <= 0) {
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
    if ((keyMask & 8) == 8 && carSpeed[0] > 0 && startDelay == 0) {
      carSpeed[0] -= 6 + upgradeLevels[1] / 5;
      if (carSpeed[0] < 0) {
        carSpeed[0] = 0;
      }

    } else if (((keyMask & 4) == 4 || (autoThrottle == 1 && carSpeed[0] > 0))
        && carSpeed[0] < 450 + upgradeLevels[2]
        && startDelay == 0
        && startCountdown == 0) {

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

    // Road curvature pushes the car sideways in proportion to speed. Higher skill or
    // weather lowers the divisor and strengthens the push, so their sum must stay below 8.
    if (curveStrength != 0) {
      int normal = ((curveStrength * curveStartRow)) / 110;
      int torque = 800 - (skill * 100) - (weather * 100);
      carScreenPos[0] += (normal * carSpeed[0]) / torque;
    }

    offRoadShake = 0;

    // Off-road or crashing, offRoadShake cycles 1 to 4 every 64 units of distance. Speeds above 40 also
    // lose a tenth each frame.
    if (carScreenPos[0] < -320 || carScreenPos[0] > 320 || startCountdown > 0) {
      distanceTravelled += carSpeed[0];
      offRoadShake = ((distanceTravelled >> 6) & 3) + (1);
      if (carSpeed[0] > 40) {
        carSpeed[0] -= carSpeed[0] / 10;
      }
      offRoadInSection = 1;
    }

    fireFlag = 0;

    int skid = carSpeed[0] / 2;

    if (carSpeed[0] == 0) {
      skid = 0;
    }

    int sway = ((steerDir * skid) / 100);

    // Uses the unclamped position: 200 gives -80 - 10 = -90.
    viewOffsetX = -80 - (carScreenPos[0] / 20);

    if (carScreenPos[0] < -610) {
      carScreenPos[0] = -610;
    }
    if (carScreenPos[0] > 610) {
      carScreenPos[0] = 610;
    }

    // Specials trigger only with steering centred. '*' needs speed above previousSpeed + 4, and '#'
    // needs the brake held while moving.
    if (steerDir == 0) {

      // '*' key
      if (keyCode == KEY_ASTERISK && carSpeed[0] > previousSpeed + 4) {
        if (starMoveStep == 0) {
          starMoveStep = 1;
        }
        // Re-triggering past 12 rewinds the counter to 8, so holding the key keeps it in that
        // range.
        if (starMoveStep > 12) {
          starMoveStep = 8;
        }
        // A popup is added every fourth frame.
        if (((frameNumber & 3) == 0)) {
          addPopup(3, 5);
        }
      }

      // '#' key while braking
      if (keyCode == KEY_HASH && (keyMask & 8) == 8 && carSpeed[0] > 0) {
        if (hashMoveStep == 0) {
          hashMoveStep = 1;
        }
        // The brake special rewinds past 6 to 4 in the same way.
        if (hashMoveStep > 6) {
          hashMoveStep = 4;
        }
        if (((frameNumber & 3) == 0)) {
          addPopup(4, 5);
        }
      }

    }
  }


	/*
	 * Draws one frame of the race screen on each drawScreen call and acts on the current key state
	 * during that same pass. Once raceEnd is set and the player's car (index 0) has stopped, it shows
	 * a results or standings table, or hands off to another screen depending on gameMode. Otherwise it
	 * runs either a pause overlay that slides in by pausePanelOffset, or the live HUD: place, speed dial,
	 * lap timers, start lights, a stage map with moving dots and a tilt indicator. keyCode, keyMask,
	 * inputLock and pauseKeyLatch debounce presses, clock drives blinking and deadlines, and the
	 * per-car arrays hold progress for eight cars.
	 */
	/**
	 * Core gameplay UI: race canvas, menus, course display.
	 */
    /**
     * Called once per frame; drawing and game logic are mixed, so key presses are consumed while
     * the frame is drawn.
     */
    private void drawScreen(Graphics g) {
        // Results phase: a race end time exists and the player's car has come to rest.
        if (raceEnd > 0L && carSpeed[0] == 0) {
            // In mode 1 in the practice session, no table is drawn and the player's final place is
            // carried into playerPlace.
            if (gameMode == 1 && session == 0) {
                setScreen(SCREEN_CAREER_ROUND);
                playerPlace = gridPlace;
                return;
            }
            // Mode 3 stores the player's best lap under nameBuffer before leaving for screen 20.
            if (gameMode == 3) {
                insertTime(String.valueOf(nameBuffer), (int) bestLapTime);
                setScreen(SCREEN_TIME_TABLE);
                return;
            }
            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(footerImage, 0, canvasHeight - footerImage.getHeight(), 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Mode 2 shows five cash reward rows plus this level's total; confirming saves the
            // total as a record.
            if (gameMode == 2) {
                g.setColor(0);
                g.fillRect(0, 48, 176, 120);
                drawShadowedString(g, textTable[TEXT_STUNT], 10, 2, 16777215);
                drawColoredText(g, textTable[TEXT_TRACK_NAMES+currentLevel], 10, 16, 16777215);
                for (int i = 0; i < 5; i++) {
                    drawColoredText(g, textTable[TEXT_POPUPS+i], 6, 54 + i * 14, 16777215);
                    drawColoredText(g, "" + popupTotals[i], 136, 54 + i * 14, 16777215);
                }
                drawColoredText(g, textTable[TEXT_TOTAL], 26, 144, 16777215);
                drawColoredText(g, "" + stuntScores[currentLevel], 116, 144, 16777215);
                if (keyCode == KEY_SOFT_RIGHT && inputLock == 0) {
                    insertRecord(String.valueOf(nameBuffer), stuntScores[currentLevel]);
                    setScreen(SCREEN_SCORE_TABLE);
                }
                return;
            }
            // showStandings > 0 is the standings view; its header differs on the last level, 8.
            if (showStandings > 0) {
                if (currentLevel == 8) {
                    drawShadowedString(g, textTable[TEXT_FINAL_RESULT], 10, 2, 16777215);
                } else {
                    drawShadowedString(g, textTable[TEXT_CHAMPIONSHIP_STOPPED], 10, 2, 16777215);
                }
            } else if (gameMode == 1 && session == 1) {
                drawShadowedString(g, textTable[TEXT_RESULTS_TABLE], 10, 2, 16777215);
            } else {
                drawShadowedString(g, textTable[TEXT_RACE_RESULT], 10, 2, 16777215);
            }
            drawColoredText(g, textTable[TEXT_TRACK_NAMES+currentLevel], 10, 16, 16777215);
            // The back label is hidden only in the mode 1, session 2 results, where confirming moves
            // the season on instead.
            if (gameMode != 1 || session != 2) {
                drawColoredText(g, textTable[TEXT_EXIT], 144, 188, 16777215);
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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
                // Each standings row reads its entry through standingsOrder; standingsPlace ends holding
                // the row where the player appears.
                if (showStandings > 0) {
                    if (standingsOrder[r - 1] == 0) {
                        drawColoredText(g, String.valueOf(nameBuffer), 23, 32 + r * 16, 16777215);
                        standingsPlace = r;
                    } else {
                        drawColoredText(g, GameData.names[standingsOrder[r - 1]], 23, 32 + r * 16, 16777215);
                    }
                    drawColoredText(g, "" + championshipPoints[standingsOrder[r - 1]], 136, 32 + r * 16, 16776960);
                } else if (r == playerPlace) {
                    if ((clock & 255L) < 128L) {
                        if (gameMode == 0) {
                            drawColoredText(g, GameData.names[driverIndex], 23, 32 + r * 16, 16777215);
                        } else {
                            drawColoredText(g, String.valueOf(nameBuffer), 23, 32 + r * 16, 16777215);
                        }
                        if (gameMode == 1 && session == 2) {
                            drawColoredText(g, "" + GameData.positionPoints[playerPlace - 1], 136, 32 + r * 16, 16776960);
                        } else {
                            drawColoredText(g, "" + formatTime(bestLapTime), 136, 32 + r * 16, 16776960);
                        }
                    }
                } else {
                    // && binds tighter than ||, so this skips the selected name in mode 0 or entry
                    // 0 in mode 1, the entry already shown in the player's row.
                    if (driverIndex == entryIndex && gameMode == 0 || gameMode == 1 && entryIndex == 0) {
                        entryIndex++;
                    }
                    drawColoredText(g, GameData.names[entryIndex], 23, 32 + r * 16, 16777215);
                    if (gameMode == 1 && session == 2) {
                        drawColoredText(g, "" + GameData.positionPoints[r - 1], 136, 32 + r * 16, 16776960);
                    } else {
                        // Other rows show the stored resultTimes, while the player's row
                        // shows bestLapTime.
                        drawColoredText(g, "" + formatTime(resultTimes[r - 1]), 136, 32 + r * 16, 16776960);
                    }
                    entryIndex++;
                }
            }
            if (keyCode == KEY_SOFT_RIGHT && inputLock == 0) {
                inputLock = 1;
                if (gameMode == 0) {
                    setScreen(SCREEN_MENU_AFTER_GAME);
                } else if (gameMode == 1 && session == 2) {
                    // In mode 1, session 2, the first confirm switches to the standings view and the
                    // second moves on to the next level.
                    if (showStandings == 0) {
                        showStandings = 1;
                    } else {
                        earnedPoints = 0;
                        // earnedPoints is the number of places the player finished above 4th: 1st
                        // gives 3, 3rd gives 1, and 4th or worse gives 0. A non-zero count routes
                        // through screen 15 with pendingFlag set.
                        if (playerPlace < 4) {
                            earnedPoints = 4 - playerPlace;
                        }
                        upgradePoints = earnedPoints;
                        resetFlag = 0;
                        if (earnedPoints > 0) {
                            pendingFlag = 1;
                            setScreen(SCREEN_UPGRADES);
                        } else {
                            setScreen(SCREEN_CAREER_ROUND);
                        }
                        // Starts the next level: new weather is drawn from frameNumber, and both
                        // positions reset to 8 for the coming race.
                        currentLevel++;
                        roundCount++;
                        weather = weatherTable[frameNumber & 3];
                        hintShown = 0;
                        session = 0;
                        gridPlace = 8;
                        playerPlace = 8;
                        // Past level 8 the season is over, so all state is reset and screen 5 is
                        // shown.
                        if (currentLevel > 8) {
                            resetProgress();
                            setScreen(SCREEN_MENU_AFTER_GAME);
                        }
                    }
                } else if (gameMode == 1 && session == 1) {
                    setScreen(SCREEN_CAREER_ROUND);
                }
            }
        } else {
            // Soft key toggles the pause menu
            if (keyCode == KEY_SOFT_RIGHT && pauseKeyLatch == 0) {
                // gamePaused flips between 0 and 1; pauseRace() is called when pausing and
                // accumulateTime() when resuming.
                gamePaused = 1 - gamePaused;
                pauseKeyLatch = 1;
                if (gamePaused == 1) {
                    pauseRace();
                } else {
                    accumulateTime();
                }
            }
            if (keyCode == 0) {
                pauseKeyLatch = 0;
            }
            // Paused: background and footer slide in from x 180 by pausePanelOffset, and the menu
            // responds only once pausePanelOffset has reached 180, nine frames after pausing.
            if (gamePaused == 1) {
                g.drawImage(backgroundImage, 180 - pausePanelOffset, 0, 0);
                g.drawImage(footerImage, 180 - pausePanelOffset, canvasHeight - footerImage.getHeight(), 0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                drawColoredText(g, textTable[TEXT_PAUSE_MENU], 190 - pausePanelOffset, 16, 16777215);
                drawColoredText(g, textTable[TEXT_SELECT], 188 - pausePanelOffset, 188, 16777215);
                if (pausePanelOffset < 180) {
                    pausePanelOffset += 20;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 60, 176, 70);
                    // Upper bound of pauseChoice: 1 for the two-option menus, 2 for the
                    // three-option menu.
                    int maxOption = 1;
                    // A confirmation prompt is open. pausePrompt 1 or 2 comes from the menu choices
                    // below, and promptChoice is the prompt's own selection, where 0 accepts.
                    if (pausePrompt > 0) {
                        drawCenteredString(g, textTable[TEXT_ARE_YOU_SURE], 64, 16777215);
                        if (pausePrompt == 1) {
                            // Accepting leaves the race in a way that depends on the mode; any
                            // other choice closes the prompt and locks input until release.
                            if ((keyCode == KEY_SELECT || keyCode == KEY_SOFT_LEFT) && inputLock == 0) {
                                if (promptChoice == 0) {
                                    if (gameMode == 0) {
                                        setScreen(SCREEN_QUICK_RACE_SETUP);
                                    } else if (session == 1) {
                                        raceEnd = clock + 5000L;
                                        gamePaused = 0;
                                        updatePosition();
                                        updateResultTimes();
                                    } else if (gameMode == 3) {
                                        insertTime(String.valueOf(nameBuffer), (int) bestLapTime);
                                        setScreen(SCREEN_TIME_TABLE);
                                    } else if (gameMode == 2) {
                                        setScreen(SCREEN_MODE_SETUP);
                                    } else {
                                        playerPlace = gridPlace;
                                        setScreen(SCREEN_CAREER_ROUND);
                                    }
                                } else {
                                    pausePrompt = 0;
                                    inputLock = 1;
                                }
                            }
                            drawCenteredString(g, textTable[TEXT_WANT_TO_LEAVE], 78, 16777215);
                        } else {
                            // For pausePrompt 2, accepting fixes the final place (8th in mode 0) and
                            // calls startGame, then returns without drawing the rest of the menu.
                            if ((keyCode == KEY_SELECT || keyCode == KEY_SOFT_LEFT) && inputLock == 0) {
                                inputLock = 1;
                                if (promptChoice == 0) {
                                    if (gameMode == 0) {
                                        playerPlace = 8;
                                    } else {
                                        playerPlace = gridPlace;
                                    }
                                    startGame(g);
                                    return;
                                }
                                pausePrompt = 0;
                                inputLock = 1;
                            }
                            drawCenteredString(g, textTable[TEXT_WANT_TO_RESTART], 78, 16777215);
                        }
                        // The prompt's own two-item menu; its selection is kept in promptChoice.
                        promptChoice = drawMenu(g, promptChoice, TEXT_YES_NO, 2, 74, 90, 16);
                    } else if (gameMode == 1 && session == 0) {
                        // The pause menu varies by mode: two options from TEXT_CONTINUE_STOP or
                        // TEXT_RESTART_BACK, or three from TEXT_CONTINUE_RESTART_STOP.
                        pauseChoice = drawMenu(g, pauseChoice, TEXT_CONTINUE_STOP, 2, 8, 72, 16);
                    } else if (gameMode == 1 && session == 1) {
                        pauseChoice = drawMenu(g, pauseChoice, TEXT_RESTART_BACK, 2, 8, 72, 16);
                    } else if ((gameMode == 1 && session == 2) || gameMode == 0 || gameMode >= 2) {
                        pauseChoice = drawMenu(g, pauseChoice, TEXT_CONTINUE_RESTART_STOP, 3, 8, 64, 16);
                        maxOption = 2;
                    }
                    // Navigation changes pauseChoice by one per press, clamped to the range 0 to
                    // maxOption.
                    if (inputLock == 0) {
                        if ((keyMask & 4) == 4) {
                            if (pauseChoice < maxOption) {
                                pauseChoice++;
                            }
                            inputLock = 1;
                        }
                        if ((keyMask & 8) == 8) {
                            if (pauseChoice > 0) {
                                pauseChoice--;
                            }
                            inputLock = 1;
                        }
                        // Option 0 resumes play and adds the paused span, clock - pausedAt, to
                        // elapsedTime. In two-option menus option 1 opens prompt 1. In the
                        // three-option menu option 1 opens prompt 2 and option 2 opens prompt 1.
                        if (keyCode == KEY_SELECT || keyCode == KEY_SOFT_LEFT) {
                            if (pauseChoice == 0) {
                                elapsedTime += clock - pausedAt;
                                gamePaused = 0;
                                playSound(0, 0);
                            }
                            if (pauseChoice == 1 && gameMode == 1 && session < 2) {
                                pausePrompt = 1;
                            }
                            if (pauseChoice == 2 && ((gameMode == 1 && session == 2) || gameMode == 0 || gameMode >= 2)) {
                                pausePrompt = 1;
                            }
                            if (pauseChoice == 1 && ((gameMode == 1 && session == 2) || gameMode == 0 || gameMode >= 2)) {
                                pausePrompt = 2;
                            }
                            inputLock = 1;
                        }
                    }
                    // Releasing every key unlocks input for the next press.
                    if (keyCode == 0) {
                        inputLock = 0;
                    }
                }
            } else if (pausePanelOffset > 0) {
                // After resuming, the panel slides back out at 60 per frame, so from 180 it takes
                // three frames to go.
                g.drawImage(backgroundImage, 180 - pausePanelOffset, 0, 0);
                g.drawImage(footerImage, 180 - pausePanelOffset, canvasHeight - footerImage.getHeight(), 0);
                pausePanelOffset -= 60;
            } else {
                // The default threshold applies unless the player has covered less than 1000 and
                // no hint has been shown yet, in which case it becomes 0.
                int threshold = -500;
                if (carDistance[0] < 1000 && hintShown == 0) {
                    threshold = 0;
                }
                if (startCountdown == 0) {
                    previousPlace = playerPlace;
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
                        // While startDelay is positive, the shown place is held and startDelay counts down
                        // instead.
                        if (startDelay == 0) {
                            playerPlace = place;
                        } else {
                            startDelay--;
                        }
                        // A popup is raised when the place number falls, meaning the player gained
                        // a place, unless delayCounter is still counting down.
                        if (delayCounter == 0) {
                            if (playerPlace < previousPlace) {
                                addPopup(2, 25);
                            }
                        } else {
                            delayCounter--;
                        }
                    }
                    g.drawImage(dialImage, 137, 169, 0);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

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
                    // HUD top-left depends on mode: mode 1 session 0 shows nothing, mode 1 session 1
                    // and mode 2 show a countdown, and the rest show the lap HUD except mode 3.
                    if (gameMode != 1 || session != 0) {
                        if ((gameMode == 1 && session == 1) || gameMode == 2) {
                            g.setColor(0);
                            g.fillRect(2, 2, 90, 28);
                            drawColoredText(g, textTable[TEXT_TIME_LEFT], 3, 3, 16777215);
                            if (gameMode == 2) {
                                // stuntDeadline is a deadline here. Once clock passes it, it is
                                // pulled to clock so the remaining time reads zero. If the race is
                                // still running, raceEnd is set and the first six reward slots and
                                // this level's total are cleared.
                                if (clock > stuntDeadline) {
                                    stuntDeadline = clock;
                                    if (raceEnd == 0L) {
                                        raceEnd = clock + 5000L;
                                        for (int k = 0; k < 6; k++) {
                                            popupTotals[k] = 0;
                                            popupActive[k] = 0;
                                        }
                                        stuntScores[currentLevel] = 0;
                                    }
                                }
                                drawColoredText(g, "" + formatTime(stuntDeadline - clock), 3, 16, 16776960);
                                drawLapHud(g, 30);
                                g.setColor(0);
                                g.fillRect(104, 2, 70, 32);
                                drawColoredText(g, textTable[TEXT_SCORE], 108, 4, 16777215);
                                drawColoredText(g, "" + stuntScores[currentLevel], 108, 20, 16776960);
                                // Popups are drawn only while the race is still running.
                                if (raceEnd == 0L) {
                                    drawPopups(g);
                                }
                            } else {
                                // Same deadline handling for mode 1 session 1, except that expiry
                                // updates the finishing positions instead of clearing cash.
                                if (clock > qualifyingDeadline) {
                                    qualifyingDeadline = clock;
                                    if (raceEnd == 0L) {
                                        raceEnd = clock + 5000L;
                                        updatePosition();
                                        updateResultTimes();
                                    }
                                }
                                drawColoredText(g, "" + formatTime(qualifyingDeadline - clock), 3, 16, 16776960);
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
                        if (layout == 1) {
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
                        if (startCountdown == 0) {
                            drawColoredText(g, "" + formatTime(clock - lastLapTime), 136, 16, 16776960);
                        } else {
                            drawColoredText(g, "" + formatTime(0L), 136, 16, 16776960);
                        }
                        // bestLapTime of 0 means no lap has been completed yet, so a placeholder
                        // is shown instead.
                        if (bestLapTime > 0L) {
                            // Blink the best lap time while a new record is being shown
                            if (lapTimeDisplayUntil <= clock || (clock & 511L) >= 256L) {
                                drawColoredText(g, "" + formatTime(bestLapTime), 136, 52, 16776960);
                            }
                        } else {
                            drawColoredText(g, "--:--:--", 134, 52, 16776960);
                        }
                    }
                } else {
                    // Start lights, drawn while startCountdown counts down.
                    g.setColor(16777215);
                    g.fillRect(60, 60, 56, 56);
                    g.setColor(6316128);
                    g.fillRect(62, 62, 52, 52);
                    g.setColor(0);
                    g.fillRect(76, 64, 26, 48);
                    int index = 0;
                    // Above 10, index 6 adds 6 * 1048576 to the top lamp colours and removes 6 *
                    // 4096 from the bottom lamp colours; at 10 or below the base colours are used.
                    if (startCountdown > 10) {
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
                    startCountdown--;
                    if (startCountdown == 0) {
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
                    g.fillRect(stageX[currentLevel << 1] + pathX[mapPoint[ballIndex]] - 2, stageX[(currentLevel << 1) + 1] + pathY[mapPoint[ballIndex]] - 2, 5, 5);
                    g.setColor(colors[ballIndex]);
                    // The player's dot blinks between 5x5 and 3x3 on the same 256-unit cycle as
                    // the results row.
                    if ((clock & 255L) < 128L && ballIndex == 0) {
                        g.fillRect(stageX[currentLevel << 1] + pathX[mapPoint[ballIndex]] - 2, stageX[(currentLevel << 1) + 1] + pathY[mapPoint[ballIndex]] - 2, 5, 5);
                    } else {
                        g.fillRect(stageX[currentLevel << 1] + pathX[mapPoint[ballIndex]] - 1, stageX[(currentLevel << 1) + 1] + pathY[mapPoint[ballIndex]] - 1, 3, 3);
                    }
                    // Each dot moves one path point for every 1500 accumulated speed units. Speed
                    // 400 gives 400, 800, 1200, 1600, so it steps on the fourth frame and keeps
                    // the 100 left over.
                    animTimer[ballIndex] += carSpeed[ballIndex];
                    if (animTimer[ballIndex] >= 1500) {
                        animTimer[ballIndex] -= 1500;
                        mapPoint[ballIndex]++;
                        // Wraps at pathLength. For the player, this also resets the event counters
                        // and spawns the sprites of the first event, three ints per sprite; +
                        // binds before <<, so the height is (spawnDepth + value) << 4.
                        if (mapPoint[ballIndex] == pathLength) {
                            mapPoint[ballIndex] = 0;
                            if (ballIndex == 0) {
                                trackPos = 0;
                                eventCounter = 0;
                                lookaheadPos = 0;
                                for (int p = 0; p < GameData.spriteGroups[eventGroups[eventCounter]].length; p += 3) {
                                    addSprite(GameData.spriteGroups[eventGroups[eventCounter]][p], spawnDepth + GameData.spriteGroups[eventGroups[eventCounter]][p + 1] << 4, GameData.spriteGroups[eventGroups[eventCounter]][p + 2]);
                                }
                            }
                        }
                    }
                }
                if (upcomingCurve != 0) {
                    g.setColor(0);
                    g.fillRect(79, 67, 18, 22);
                    g.setColor(16777215);
                    g.fillRect(80, 68, 16, 20);
                    int index = 0;
                    // Maps upcomingCurve to one of six frames: -100 or less gives 0, -60 or less
                    // gives 1, below 0 gives 2, above 0 gives 3, 60 or more gives 4, 100 or more
                    // gives 5.
                    if (upcomingCurve <= -100) {
                        index = 0;
                    } else if (upcomingCurve <= -60) {
                        index = 1;
                    } else if (upcomingCurve < 0) {
                        index = 2;
                    } else if (upcomingCurve >= 100) {
                        index = 5;
                    } else if (upcomingCurve >= 60) {
                        index = 4;
                    } else if (upcomingCurve > 0) {
                        index = 3;
                    }
                    // A 12-pixel clip shows one frame of the strip; upcomingCurve 70 gives index 4,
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

	/*
	 * Runs the core of a pseudo-3D racing game on a FullCanvas. updateTrackEvents walks paired track
	 * entries to start curves, hills, slopes and sprite groups as the player's segment advances.
	 * updateRoadCurve turns the active hill and curve into per-row road offsets and a horizon row.
	 * updateCars moves the player and AI cars, resolves collisions, counts finish-line crossings and
	 * orders every car by distance. Lap times are read from clock, the best lap is kept in bestLapTime
	 * and ranked by updatePosition, and drawLapHud paints the result; all methods share instance
	 * fields indexed by car, with slot 0 the player.
	 */
	// Game canvas: race timing, lap and position tracking, road curves and hills,
	// track events, car movement and the lap HUD.
    /**
     * Pauses the race: pausedAt is set to clock so accumulateTime measures from this moment, and
     * the first four menu rows skip their slide-in.
     */
    private void pauseRace() {

        gamePaused = 1;
        pausedAt = clock;

        for (int i = 0; i < 4; i++) {
            menuSlide[i] = 0;
        }

        pauseChoice = 0;
        pausePrompt = 0;
        stopSound(0);
    }
    /**
     * Adds the time since pausedAt to elapsedTime; it depends on pausedAt having been set first,
     * as pauseRace does.
     */
    private void accumulateTime() {
        elapsedTime += (clock - pausedAt);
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
        // The shown lap is kept in range: before the first crossing or in gameMode 2 it reads 1,
        // and after the last lap it stays at lapCount instead of lapCount + 1.
        if (lapCounter[0] < 1 || gameMode == 2) {
            drawColoredText(g, "1", 26 + x, 4 + y, 0);
        } else if (lapCounter[0] > lapCount) {
            drawColoredText(g, "" + lapCount, 26 + x, 4 + y, 0);
        } else {
            drawColoredText(g, "" + lapCounter[0], 26 + x, 4 + y, 0);
        }
        drawColoredText(g, "OF", 40, 4 + y, 0xFFFFFF);
        // In gameMode 2 the race has a single lap, so the total reads 1.
        if (gameMode == 2) {
            drawColoredText(g, "1", 56, 4 + y, 0xFFFFFF);
        } else {
            drawColoredText(g, "" + lapCount, 56, 4 + y, 0xFFFFFF);
        }
        drawColoredText(g, "" + playerPlace, 72, 4 + y, 0xFFFFFF);
    }
    // Ranks the best lap against the seven reference times of the current track.
    private void updatePosition() {
        // Each of the seven reference times beaten moves the position down by one, for example a
        // lap slower than three of them gives position 4.
        playerPlace = 1;
        // No completed lap yet: the player is ranked last.
        if (bestLapTime == 0L) {
            playerPlace = 8;
            hintShown = 0;
            gridPlace = 8;
            return;
        }
        for (int i = 0; i < 7; i++) {
            // Reference times for a track sit in a block of 8 starting at currentLevel * 8, of which
            // only the first 7 are compared.
            if (bestLapTime > GameData.bestTimes[i + currentLevel * 8]) {
                playerPlace++;
            }
        }
        hintShown = 1;
        gridPlace = playerPlace;
    }
    /**
     * Takes a time in thousandths, drops it to hundredths, then splits it into whole minutes,
     * seconds and hundredths, e.g. 83450 becomes 8345 hundredths, 1 minute, 23 seconds
     * and 45 hundredths, giving "1:23:45".
     */
    private final String formatTime(long time) {
        time /= 10;
        long minutes = time / 6000;
        long sec = time / 100 - 60 * minutes;
        long hundredths = time - ((sec * 100) + (minutes * 6000));
        String secString = sec < 10 ? (":0" + sec) : (":" + sec);
        String hundredthsString = hundredths < 10 ? (":0" + hundredths) : (":" + hundredths);
        // Past 60000 hundredths, which is ten minutes, the hundredths field is left out.
        if (time > 60000) {
            return "" + minutes + secString;
        }
        return "" + minutes + secString + hundredthsString;
    }
    private void updateRoadCurve() {
        int screenZ = hillScale;
        int lastDepthRow = -999;
        int row3Phase = -1;
        // Rebuilds the hill profile each frame from scratch, so rows that the depth loop does not
        // reach stay flat.
        if (hillScale > 0) { // Hill active
            /* Reset the road */
            for (int z = 0; z < 110; z++) {
                hillOffsets[z] = 0;
            }
            // Speed is in 1/64 steps of hill angle per frame, with at least one step while moving,
            // e.g. speed 200 gives 3 steps.
            int steps = carSpeed[0] >> 6; // Carspeed / 64
            if (steps == 0 && carSpeed[0] > 0) {
                /* Always one step */
                steps = 1;
            }
            hillRowOffset = 0;
            hillPhase += -steps;
            if (hillPhase < 0) {
                /* Correct hillPhase angle */
                hillPhase += 360;
            }
            hillProgress += -steps;  // Countdown ticks with speed
            if (hillProgress < -270) {
                /* Hill passed */
                hillScale = 0;
            }
            rowHillProgress = hillProgress;
            int rowPhase = hillPhase;
            // Walks screen depths 230..469; a row of the road is processed only when depthTable
            // moves to a new value, so repeated depths are written once.
            for (int z = 230; z < 470; z++) {
                if (depthTable[z] != lastDepthRow) {
                    // Shifts the phase by 90 degrees into the sine table, then wraps it into
                    // 0..359.
                    int angle = rowPhase - 90;
                    if (angle < 0) {
                        angle += 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    int posZ = depthTable[z] + hillRowOffset;
                    // Row indices wrap at 510, and only the nearest 110 rows are stored.
                    if (posZ >= 510) {
                        posZ = posZ - 510;
                    }
                    if (posZ < 110) {
                        // The hill covers 331 steps of the phase counter; outside them the road
                        // stays flat.
                        if (rowHillProgress > 330 || rowHillProgress < 0) {
                            /* Outside the hill: flat road */
                            hillOffsets[posZ] = 0;
                            hillOffsets[posZ + 1] = 0;
                            hillOffsets[posZ + 2] = 0;
                        } else {
                            // Height grows as hillScale shrinks; with a sine entry of 0 and
                            // hillScale 256 it is -25600 / 256 = -100.
                            int h = (-100 * sinTable[angle]) / screenZ - 25600 / screenZ;

                            // The same height is written to three neighbouring rows because one
                            // depth step may span several rows.
                            hillOffsets[posZ] = h;
                            hillOffsets[posZ + 1] = h;
                            hillOffsets[posZ + 2] = h;
                            if (posZ == 3) {
                                // Keeps the phase that reached row 3 so rows 0..2 can be filled
                                // from it below.
                                row3Phase = rowPhase;
                            }
                        }
                    }
                    lastDepthRow = depthTable[z];
                }
                rowPhase++;
                rowHillProgress++;
            }
            if (row3Phase != 0) {
                /* Fill the nearest rows from the angle found at row 3 */
                for (int x = 2; x >= 0; x--) {
                    row3Phase -= 5;
                    int angle = row3Phase - 90;
                    if (angle < 0) {
                        angle += 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    if (angle >= 360) {
                        angle = angle - 360;
                    }
                    hillOffsets[x] = (-100 * sinTable[angle]) / screenZ - 25600 / screenZ;
                }

            }
        }
        int posZ;

        // Without a hill the horizon stays at row 132 of the screen.
        horizonY = 132;
        drawStart = 0;

        if (hillScale > 0) {
            horizonY = 1000;

            // The horizon is the row whose screen position, road angle plus hill offset plus row
            // number, is smallest.
            for (posZ = 0; posZ < 110; posZ++) {
                if (baseY + hillOffsets[posZ] + posZ < horizonY) {
                    horizonY = baseY + hillOffsets[posZ] + posZ;
                    drawStart = posZ;
                }
            }
        }
        // Traces a quarter circle of 90 degrees: the sine term gives the sideways shift scaled by
        // curve, and the cosine term picks the curveShifts index from curveStartRow.
        for (posZ = 0; posZ < 90; posZ++) {
            int s = (sinTable[posZ] * curveStrength) / 256;
            int d = (cosTable[posZ] * curveStartRow) / 256;
            // Two adjacent entries are filled per degree; with curveStartRow 0 every write lands on
            // indices 0 and 1.
            curveShifts[curveStartRow - d] = s - curveStrength;
            curveShifts[curveStartRow - d + 1] = s - curveStrength;
        }
    }
    private void updateTrackEvents() {
        int playerSpeed = carSpeed[0];
        // Spawn point for new sprites: the player's distance in 1/16 units plus 300 depth units
        // ahead.
        spawnDepth = ((carDistance[0] >> 4) + 300);
        if (lookaheadPos < track.length) {
            // Slope entries take effect one segment ahead of the player's current segment; values
            // of 200 or more are hills and leave upcomingCurve as it is.
            if (track[lookaheadPos] == mapPoint[0] + 1) {
                if (track[lookaheadPos + 1] < 200) {
                    upcomingCurve = -track[lookaheadPos + 1];
                }
                lookaheadPos = lookaheadPos + 2;
            }
        }
        // Acts when the player reaches the segment of the next pair; the pair's value picks a
        // hill, a curve or, when 0, the end of the current curve.
        if (track[trackPos] == mapPoint[0]) {
            // Every other pair, counting by pair index, is a checkpoint that shows popup 1 unless
            // offRoadInSection was set.
            if ((trackPos >> 1 & 1) == 0) {
                if (offRoadInSection == 0) {
                    addPopup(1, 75);
                }
                offRoadInSection = 0;
            }
            if (track[trackPos + 1] != 0) {
                // Values of 65536 and above also carry a heading in their low 12 bits.
                if (track[trackPos + 1] >= 65536) {
                    targetSteer = track[trackPos + 1] & 4095;
                }
                // Values of 200 or more start a hill whose scale is the value itself, so hillPhase
                // and hillProgress restart at the hill's start.
                if (track[trackPos + 1] >= 200) { // hill
                    hillProgress = 280;
                    hillPhase = 290;
                    hillScale = track[trackPos + 1];
                } else { // curve
                    curveActive = 1;
                    curveStrength = track[trackPos + 1];
                    curveStartRow = 0;
                    curveDistance = 0;
                    carBandFront = 100;
                    carBandRear = 270;
                }
            } else {
                curveActive = 0;
            }
            trackPos = trackPos + 2;
            if (trackPos >= track.length) {
                carBandFront = 100;
                carBandRear = 270;
            }

        }
        // Each counter rolls over once it passes segmentLength in 1/16 units, e.g. segmentLength
        // 100 rolls over at 1600 and keeps the remainder.
        curveDistance += playerSpeed;
        for (int id = 0; id < 16; id++) {
            stripeDepths[id] += playerSpeed;
            if ((stripeDepths[id] >> 4) >= (segmentLength)) {
                stripeDepths[id] -= ((segmentLength) << 4);
                if (id == 0) {
                    eventCounter++;
                    // On the 63rd segment event the timer is switched off.
                    if (eventCounter == 63) {
                        timerOn = 0;
                    }
                    if (eventCounter < eventGroups.length) {
                        if (eventGroups[eventCounter] != 0) {
                            // Each sprite group is a run of triples: type, distance offset from
                            // spawnDepth and a third value passed through to addSprite.
                            for (int i = 0; i < GameData.spriteGroups[eventGroups[eventCounter]].length; i += 3) {
                                addSprite(GameData.spriteGroups[eventGroups[eventCounter]][i],
                                        spawnDepth + GameData.spriteGroups[eventGroups[eventCounter]][i + 1] << 4,
                                        GameData.spriteGroups[eventGroups[eventCounter]][i + 2]);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateCars(Graphics g) {
        for (int i = 0; i < carCount; i++) {
            if (carStates[i] != -1) {
                switch (carStates[i]) {
                    case 0: // player
                        carDistance[i] += carSpeed[i];
                        // Maps steerDir to a sprite frame, e.g. -4 gives 6, 0 gives 7 and 4 gives
                        // 8.
                        camPosition[0] = (steerDir + 28) / 4;
                        carDepth[i] = 20;
                        cameraPos[0] += carSpeed[0];
                        break;
                    case 1: // ai car
                    {
                        // One lap length per track, indexed by currentLevel, used to wrap distances
                        // between laps.
                        int[] lapLengths = new int[]{345000, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500};
                        // distance ahead of the player, wrapped by the lap length
                        carDepth[i] = carDistance[i] - carDistance[0] >> 4;
                        if (carDistance[0] - carDistance[i] >= lapLengths[currentLevel]) {
                            carDepth[i] = 2000 - (carDistance[0] - carDistance[i] - lapLengths[currentLevel]) >> 4;
                        }
                        if (carDistance[i] - carDistance[0] >= lapLengths[currentLevel]) {
                            carDepth[i] = carDistance[i] - carDistance[0] - lapLengths[currentLevel] >> 4;
                        }
                        if (carDistance[i] - carDistance[0] >= (lapLengths[currentLevel] << 1)) {
                            carDepth[i] = carDistance[i] - carDistance[0] - (lapLengths[currentLevel] << 1) >> 4;
                        }
                        int clampedDepth = carDepth[i];
                        if (clampedDepth < 0) {
                            clampedDepth = 0;
                        } else if (clampedDepth > 300) {
                            clampedDepth = 300;
                        }
                        // Clamps the depth to 0..300 and looks up the screen scale s for it; the x
                        // position then combines the lane scaled by s, the curve shift at s and
                        // the road offset.
                        int s = depthTable[469 - clampedDepth];
                        int k = 175 + s * carLateral[i] / 100 + (carLateral[i] >> 5);
                        carScreenPos[i] = k + curveOffset[s] + viewOffsetX;
                        // Beyond depth 50 during a curve, AI cars drift 10 lane units per frame
                        // toward the inside, staying within -250..250.
                        if (carDepth[i] >= 50 && curveStartRow > 0) {
                            if (curveStrength < 0) {
                                if (carLateral[i] < 250) {
                                    carLateral[i] += 10;
                                }
                            } else if (curveStrength > 0) {
                                if (carLateral[i] > -250) {
                                    carLateral[i] += -10;
                                }
                            }
                        }
                        // A hit needs the car within depth 0..49 and its x within 25 pixels of the
                        // player's position at 88 + steerLag.
                        if (carDepth[i] > 0 && carDepth[i] < 50 && startCountdown == 0
                                && (carScreenPos[i] - (88 + steerLag)) < 26
                                && (carScreenPos[i] - (88 + steerLag)) > -26) { // Collision
                            // Very close cars, depth below 20, are shifted 60 lane units toward
                            // the centre instead of slowing the player.
                            if (carDepth[i] < 20) {
                                if (carLateral[i] < 0) {
                                    carLateral[i] += 60;
                                }
                                else {
                                    carLateral[i] += -60;
                                }
                            }
                            else if (carSpeed[0] > carSpeed[i]) {
                                // A faster player is held just behind the car, 16 below its speed,
                                // with a 1 in 16 chance of setting bumpFrame.
                                carSpeed[0] = carSpeed[i] - 16;
                                starMoveStep = 0;
                                hashMoveStep = 0;
                                if ((random.nextInt() & 15) == 0 && bumpFrame == 0) {
                                    bumpFrame = 1;
                                }
                            }
                            // A car that was outside the 26-pixel band last frame hit the player
                            // from the side, so the player is pushed away by 40 pixels plus its
                            // own last sideways movement.
                            if (((carPrevPos[i] - (88 + steerLag)) >= 26 || (carPrevPos[i] - (88 + steerLag)) <= -26)
                                    && carDepth[i] >= 20) {
                                starMoveStep = 0;
                                hashMoveStep = 0;
                                int playerSideStep = (carPrevPos[0] - carScreenPos[0]);
                                if (playerSideStep < 0) {
                                    playerSideStep = -playerSideStep;
                                }
                                if (carScreenPos[i] - (88 + steerLag) >= 0) { // Crash courseside
                                    carScreenPos[0] += -(40 + playerSideStep);
                                    steerDir = -4;
                                } else { // Crash otherside
                                    carScreenPos[0] += 40 + playerSideStep;
                                    steerDir = 4;
                                }
                            }
                        }
                        carDistance[i] += carSpeed[i];

                        // The speed step shrinks as speed nears 450, e.g. speed 300 changes by 5
                        // per frame; it is never 0 below 480.
                        int speedStep = (450 - carSpeed[i]) / 30;
                        if (speedStep == 0) {
                            speedStep = 1;
                        }
                        // target speed drops in curves
                        int targetSpeed = curveStrength;
                        // Target speed for car i: 350 minus the curve load capped at 250, plus 15
                        // for each place below slot 8, e.g. curve 40 with skill 0 and i = 1
                        // gives 350 - 80 + 105 = 375.
                        if (skill == 0) {
                            targetSpeed = curveStrength * 2;
                        }
                        if (targetSpeed < 0) {
                            targetSpeed = -targetSpeed;
                        }
                        // When car 7 is more than 200 ahead, every AI target drops by a further
                        // 200 before the cap.
                        if (carDepth[7] > 200) {
                            targetSpeed += 200;
                        }
                        if (targetSpeed > 250) {
                            targetSpeed = 250;
                        }
                        targetSpeed = 350 - targetSpeed;
                        targetSpeed += (8 - i) * 15;
                        if (startCountdown == 0) {
                            if (carSpeed[i] < targetSpeed) {
                                carSpeed[i] += speedStep;
                            } else if (carSpeed[i] > targetSpeed) {
                                carSpeed[i] += -speedStep;
                            }
                        }

                        // Kept so the next frame can tell a side hit from a car that was already
                        // alongside.
                        carPrevPos[i] = carScreenPos[i];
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
                        int previousDepth = carDepth[i];
                        carDepth[i] = carDistance[i] - carDistance[0] >> 4;
                        // type 24 is the finish line
                        if (carStates[i] == 24 && carDepth[i] < 20 && previousDepth >= 20) {
                            lapCounter[0]++;
                            // The first crossing only starts the race; from the second on the lap
                            // time since lastLapTime replaces bestLapTime when it is faster or when
                            // none is stored yet.
                            if (lapCounter[0] > 1) {
                                if (clock - lastLapTime < bestLapTime || bestLapTime == 0L) {
                                    bestLapTime = clock - lastLapTime;
                                }
                                lastLapTime = clock;
                                lapTimeDisplayUntil = clock + 4000L;
                            }
                            // The race ends on crossing lapCount + 1, or on the second crossing in
                            // gameMode 2.
                            if ((gameMode != 1 || session != 1)
                                    && (lapCounter[0] == lapCount + 1 || lapCounter[0] == 2 && gameMode == 2)) {
                                updateResultTimes();
                                raceEnd = clock + 5000L;
                                if ((gameMode != 1 || session != 0) && gameMode != 3) {
                                    if (gameMode == 2) {
                                        // In gameMode 2 the score is the position's points times
                                        // 100, added to this track's total.
                                        popupTotals[0] = GameData.positionPoints[playerPlace - 1] * 100;
                                        stuntScores[currentLevel] += popupTotals[0];
                                    } else {
                                        showStandings = 0;
                                        championshipPoints[0] += GameData.positionPoints[playerPlace - 1];
                                        // Other drivers take the remaining points in order,
                                        // skipping the player's slot, e.g. with the player third,
                                        // drivers 1 and 2 get entries 0 and 1 and drivers 3..7 get
                                        // entries 3..7.
                                        int pointsIndex = 0;
                                        for (int j = 1; j < 8; j++) {
                                            if (pointsIndex == playerPlace - 1) {
                                                pointsIndex++;
                                            }
                                            championshipPoints[j] += GameData.positionPoints[pointsIndex];
                                            pointsIndex++;
                                        }
                                        for (int j = 0; j < 8; j++) {
                                            standingsOrder[j] = j;
                                        }
                                        // Bubble sort of driver indices by points, highest first;
                                        // the strict comparison leaves tied drivers in index
                                        // order.
                                        for (int pass = 0; pass < 8; pass++) {
                                            for (int e = 0; e < 7; e++) {
                                                if (championshipPoints[standingsOrder[e]] < championshipPoints[standingsOrder[e + 1]]) {
                                                    int tep = standingsOrder[e];
                                                    standingsOrder[e] = standingsOrder[e + 1];
                                                    standingsOrder[e + 1] = tep;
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
                            carStates[i] = -1;
                            carSlots[i * 3] = 0;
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
                            carStates[i] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Orders car indices by distance, farthest first, into drawOrder; the player's distance
        // counts one frame ahead plus 100 so a tie goes to the player.
        for (int i = 0; i < carCount; i++) {
            sortKeys[i] = carDistance[i];
            drawOrder[i] = i;
        }
        sortKeys[0] += carSpeed[0] + 100;
        for (int re = 0; re < carCount; re++) {
            for (int jr = 0; jr < carCount - 1; jr++) {
                if (sortKeys[drawOrder[jr]] <= sortKeys[drawOrder[jr + 1]]) {
                    int tx = drawOrder[jr];
                    drawOrder[jr] = drawOrder[jr + 1];
                    drawOrder[jr + 1] = tx;
                }
            }
        }

    }

    private void updateResultTimes() {
        // Spacing between neighbouring finishers, 238 times 1..4 taken from frameNumber, e.g. 476
        // when frameNumber is 1.
        int finishGap = 238 * ((frameNumber & 3) + 1);
        long playerTime = bestLapTime;
        if (playerTime == 0) {
            // Without a recorded lap the first reference time is used as the player's time.
            playerTime = GameData.bestTimes[0];
        }
        for (int j = 0; j < 9; j++) {
            // The player's own slot gets exactly the lap time, and slots before and after it are
            // earlier or later by finishGap each, e.g. position 2 with finishGap 476 gives playerTime - 476, playerTime and playerTime
            // + 476.
            int placeDelta = j - (playerPlace - 1);
            resultTimes[j] = (int) playerTime + placeDelta * finishGap;
        }
    }

	/*
	 * Draws a pseudo-3D road one screen line at a time, and keeps per-level high-score and best-time
	 * tables. drawRoad walks up to 110 lines and tracks each line's vertical offset in lineCounter.
	 * Where offsets jump, it fills the gap by repeating roadside, car and far sprites at every
	 * intermediate row. It then advances the stripe markers, the car band and steering, so the next
	 * call draws the next frame. The per-line arrays (laneCurves, curveOffset, hillOffsets, depthTable,
	 * tunnelFlags) are shared state: values set at the end of one call are read by the next.
	 * insertRecord and insertTime write the currentLevel rows of AngleTable that drawRankings
	 * displays.
	 */
    /**
     * Keeps the eight scores of currentLevel in descending order at
     * AngleTable.scores[currentLevel*8] onward. The first entry strictly lower than score takes
     * the new value, and the entries below shift down one, dropping the eighth. A tie lands after
     * the existing equal score, and a score not above any entry is discarded. Example: with 900,
     * 700, 500 and a score of 700, the new entry goes to index 2 and 500 moves to index 3.
     */
    private void insertRecord(String playerName, int score) {
        int i = 0;

        int base = currentLevel * 8;
        for (i = 0; i < 8; i++) {
            if (AngleTable.scores[base + i] < score) {
                // insert here
                for (int j = 7; j >= i + 1; j--) {
                    AngleTable.scores[base + j] = AngleTable.scores[base + (j - 1)];
                    AngleTable.scoreNames[(base + j)] = AngleTable.scoreNames[base + (j - 1)];
                }
                (AngleTable.scores)[base + i] = score;
                (AngleTable.scoreNames)[base + i] = playerName;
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
        int i = 0;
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
            if (screenState == SCREEN_TIME_TABLE) {
                drawColoredText(g, (AngleTable.timeNames)[offs+ base], 23, ty + 2 + (i * 16), 0xffffff);
                drawColoredText(g, "" + formatTime((AngleTable.times)[offs+base]), 134, ty + 2 + (i * 16), 0xffff00);
            } else {
                drawColoredText(g, (AngleTable.scoreNames)[offs+base], 23, ty + 2 + (i * 16), 0xffffff);
                drawColoredText(g, "" + (AngleTable.scores)[offs+base], 136, ty + 2 + (i * 16), 0xffff00);
            }
        }
    }
    /**
     * Renders the road from the top line down, then advances the animation state for the next
     * call. For each line j it picks the stripe colour and draws far objects, roadside sprites or
     * cars on both sides, plus lane markers. Between lines whose hillOffsets differ, it steps
     * lineCounter one row at a time and redraws at each step so no gaps appear. Afterwards it
     * moves the markers and car band by speed, rebuilds curveOffset and eases steer toward
     * targetSteer.
     */
    private void drawRoad(Graphics g) {
        int nRoad = 0;
        int nCurRoadColor = this.stripeColors[0];

        int[] clrs = new int[210];
        int[] scales = new int[210];

        lineCounter = this.hillOffsets[nRoad];
        int nLineCounter = 0;
        int horizonFilled = 0;


        // Цвета и масштабы полос для линий, на которых находятся их границы
        for (int i = 0; i < 16; ++i) {
            // Marks the 16 stripe boundaries: stripeDepths holds depths in 1/16 units, >>4 gives
            // the depth index, and depthTable turns that into a screen line. Lines without a
            // boundary stay 0, which the main loop reads as no change.
            clrs[this.depthTable [ stripeDepths [ i ] >> 4 ]] = this.stripeColors [ i & 1 ];
            scales[this.depthTable [ stripeDepths [ i ] >> 4 ]] =  this.stripeScales [ i & 1 ];
            if( i == 0 ) {
            }
        }

        int j = 0;
        // Stops after 110 lines or when the line's row baseY + j + lineCounter reaches 208. j
        // keeps its value after the loop so the remaining lines can be cleared.
        for (j = 0; (j < 110) && (this.baseY + j + lineCounter < 208); j++) {
            // заливка ниже горизонта
            if (this.baseY + j + this.hillOffsets[j + nRoad] == this.horizonY) {
                if (horizonFilled == 0) {
                    g.setColor(66, 82, 82);
                    if (carSpeed[0] > 0) {
                        g.fillRect(0, this.horizonY, 176, 120);
                    } else {
                        g.fillRect(0, this.horizonY, 176, 120);
                    }

                    this.scrollDistance += carSpeed[0];
                }
                horizonFilled ++;
            }
            // The colour carries forward from the last boundary passed, so every line of one
            // stripe shares it.
            if (clrs[j] != 0) {
                nCurRoadColor = clrs[j];
            }
            if (scales[j] != 0) {
            }
            // Records the row offset at which this line starts, before the stepping below moves
            // lineCounter.
            this.itemPixelOffsets[j] = this.lineCounter;


            boolean rowReached = false;
            int slopingL = 0;
            int adjustingPixelsL = 0;
            int slopingR = 0;
            int adjustingPixelsR = 0;



            // Slopes are needed, and the division is valid, only when this line's offset differs
            // from the running one. They give the per-step x change of the left (layer 0) and
            // right (layer 3) edges in 8.8 fixed point: an edge difference of 6 over a gap of 3
            // rows gives (6<<8)/3 = 512, two pixels per step.
            if (this.lineCounter - this.hillOffsets[j + nRoad] != 0) {

                slopingL = ((this.laneCurves [0] [j] + this.curveOffset[j] - (this.laneCurves [0] [j + 1] + this.curveOffset[j + 1])) << 8)/ (this.lineCounter - this.hillOffsets[j + nRoad]);
                slopingR = ((this.laneCurves [3] [j] + this.curveOffset[j] - (this.laneCurves [3] [j + 1] + this.curveOffset[j + 1])) << 8)/ (this.lineCounter - this.hillOffsets[j + nRoad]);

            }

            // Per-level offsets into vergeImages and tunnelSprites select the level's scenery set.
            int vergeSetOffset = AngleTable.vergeSetIndex[currentLevel];
            int tunnelSetOffset = AngleTable.tunnelSetIndex[currentLevel] ;


            // пересчёт краёв дороги при изменении поворота
            if(steer != previousSteer) {

                // The edges are rebuilt only in the frame after steer changed, since previousSteer is
                // updated at the end of drawRoad. With steer -64 (tSteer 64) and j = 50, layer 0
                // becomes 175 + 32 + 2 = 209 and layer 3 becomes 175 - 32 - 2 = 141, so the tilt
                // grows linearly with the line.
                int tSteer = -steer ;
                this.laneCurves[0][j] = 175 + tSteer * j / 100 + (tSteer>>5) ;
                this.laneCurves[3][j] = 175 + (-tSteer * j) / 100 + (-tSteer >>5);
            }

            if ((j > 0) && (j >= this.drawStart)) {
                // рисуем объекты на каждой промежуточной строке, пока lineCounter не дойдёт до hillOffsets
                while (rowReached == false) {

                    if( nLineCounter == 0) {
                        // leftEdgeX and rightEdgeX are the left and right edge positions for this step, shifted by
                        // the accumulated slope so intermediate rows follow the edge's lean.
                        int leftEdgeX = laneCurves[0][j] + curveOffset[j] + viewOffsetX + (adjustingPixelsL >> 8);
                        int rightEdgeX = laneCurves[3][j] + curveOffset[j] + viewOffsetX + (adjustingPixelsR >> 8);

                        // On 0xFF stripes the right side is drawn before the left; otherwise the
                        // left comes first. The far sprites use index 0 or 1, plus the level
                        // offset.
                        if (nCurRoadColor == 0xff ) {
                            // правая обочина
                            if (rightEdgeX < 176) {
                                // Bit 1 of tunnelFlags requests a far object on the right. Its y, 91
                                // - (104 - baseY + j + lineCounter), rises as the line goes down:
                                // baseY 100, j 10 and lineCounter 0 give 77.
                                if ((this.tunnelFlags[j] & 0x02) == 0x02) {
                                    int rightTunnelX = laneCurves[2][j] + curveOffset[j] + viewOffsetX + (adjustingPixelsL >> 8);
                                    g.drawImage(tunnelSprites[0 + tunnelSetOffset], rightTunnelX, 91 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                // A car replaces the roadside sprite only while the band is active
                                // (carBandFront > 0) and upcomingCurve points right. The line must
                                // also lie strictly between the screen lines of carBandRear and
                                // carBandFront.
                                if (carBandFront > 0 && upcomingCurve > 0 && (j < this.depthTable [carBandFront]) && (j > this.depthTable [carBandRear])) {
                                    // When rightEdgeX is negative, a second copy is drawn at rightEdgeX + 160.
                                    if (rightEdgeX + 176 < 176) g.drawImage(this.carSprites[this.evenRightCarSprite], rightEdgeX + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.evenRightCarSprite], rightEdgeX, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (rightEdgeX + 176 < 176) g.drawImage(this.vergeImages[0 + vergeSetOffset], rightEdgeX + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.vergeImages[0 + vergeSetOffset], rightEdgeX, this.baseY + j + lineCounter, 0);
                                }
                            }

                            // левая обочина
                            if (leftEdgeX >= 0) {
                                if ((this.tunnelFlags[j] & 0x01) == 0x01) {
                                    int leftTunnelX = laneCurves[1][j] + curveOffset[j] + viewOffsetX + (adjustingPixelsL >> 8);
                                    g.drawImage(tunnelSprites[ 0 + tunnelSetOffset ], leftTunnelX - 176, 90 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                // Left-side cars need upcomingCurve below zero. The sprite is
                                // placed 176 pixels left of leftEdgeX, with an extra copy at leftEdgeX - 340 when
                                // leftEdgeX exceeds 176.
                                if (carBandFront > 0 && upcomingCurve < 0 && (j < this.depthTable [carBandFront]) && (j > this.depthTable [carBandRear])) {
                                    if (leftEdgeX - 176 > 0) g.drawImage(this.carSprites[this.evenLeftCarSprite], leftEdgeX - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.evenLeftCarSprite], leftEdgeX - 176, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (leftEdgeX - 176 > 0) g.drawImage(this.vergeImages[2], leftEdgeX - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.vergeImages[2], leftEdgeX - 176, this.baseY + j + lineCounter, 0);
                                }
                            }
                        } else {
                            // левая обочина
                            if (leftEdgeX >= 0) {
                                if ((this.tunnelFlags[j] & 0x01) == 0x01) {
                                    int leftTunnelX = laneCurves[1][j] + curveOffset[j] + viewOffsetX + (adjustingPixelsL >> 8);
                                    g.drawImage(tunnelSprites[1 + tunnelSetOffset], leftTunnelX - 176, 91 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                if (carBandFront > 0 && upcomingCurve < 0 && (j < this.depthTable [carBandFront]) && (j > this.depthTable [carBandRear])) {
                                    if (leftEdgeX - 176 > 0) g.drawImage(this.carSprites[this.oddLeftCarSprite], leftEdgeX - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.oddLeftCarSprite], leftEdgeX - 176, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (leftEdgeX - 176 > 0) g.drawImage(this.vergeImages[3], leftEdgeX - 340, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.vergeImages[3], leftEdgeX - 176, this.baseY + j + lineCounter, 0);
                                }
                            }

                            // правая обочина
                            if (rightEdgeX < 176) {
                                if ((this.tunnelFlags[j] & 0x02) == 0x02) {
                                    int rightTunnelX = laneCurves[2][j] + curveOffset[j] + viewOffsetX + (adjustingPixelsL >> 8);
                                    g.drawImage(tunnelSprites[1 + tunnelSetOffset], rightTunnelX, 91 - (104 - this.baseY + j + lineCounter), 0);
                                }

                                if (carBandFront > 0 && upcomingCurve > 0 && (j < this.depthTable [carBandFront]) && (j > this.depthTable [carBandRear])) {
                                    if (rightEdgeX + 176 < 176) g.drawImage(this.carSprites[this.oddRightCarSprite], rightEdgeX + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.carSprites[this.oddRightCarSprite], rightEdgeX, this.baseY + j + lineCounter, 0);
                                } else {
                                    if (rightEdgeX + 176 < 176) g.drawImage(this.vergeImages[1 + vergeSetOffset], rightEdgeX + 160, this.baseY + j + lineCounter, 0);
                                    g.drawImage(this.vergeImages[1 + vergeSetOffset], rightEdgeX, this.baseY + j + lineCounter, 0);
                                }
                            }
                        }
                    }

                    // Each pass draws at the current row, then moves lineCounter one row toward
                    // this line's hillOffsets and adds the slopes; the pass at the matching row is the
                    // last. Going from lineCounter 0 to hillOffsets 3 draws at rows 0, 1, 2 and 3,
                    // with leftEdgeX moving by slopingL/256 each step.
                    if ((this.lineCounter - this.hillOffsets[j + nRoad]) == 0) {
                        rowReached = true;
                    } else {
                        if (this.lineCounter < this.hillOffsets[j + nRoad]) {
                            ++this.lineCounter;
                        } else if (this.lineCounter > this.hillOffsets[j + nRoad]) {
                            --this.lineCounter;
                        }
                        adjustingPixelsL += slopingL;
                        adjustingPixelsR += slopingR;
                    }

                    // Clearing the flags after the first pass draws each far sprite once per line
                    // rather than on every intermediate row. The flags must be set again before
                    // the next frame.
                    this.tunnelFlags[j] = 0;

                }

            }


            // Brings the running offset in line for lines whose inner loop was skipped.
            this.lineCounter = this.hillOffsets[j + nRoad];

            if (this.weather == 0) {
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
                        g.drawLine(x1 + this.curveOffset[j] + this.viewOffsetX + (adjustingPixelsL >> 8) + k - (k >> 1), this.baseY + j + lineCounter, y1 + this.curveOffset[j + width] + this.viewOffsetX + (adjustingPixelsL >> 8) + k - (k >> 1), this.baseY + j + width + this.hillOffsets[j + nRoad + width]);
                    }
                }

            }
        }

        { // сброс флагов для линий, которые не были нарисованы
            // Lines below the bottom were not visited, so their far-object flags are cleared here
            // instead.
            for (; (j < 110); j++) {
                this.tunnelFlags[j] = 0;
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
            this.curveOffset[k] = this.curveShifts[k] + ((l) / 100);
            l -= this.carScreenPos[0];
        }

        // Шаг по скорости
        int a2 = this.carSpeed[0] >> 4;
        // Speeds 1..15 would give 0 after >>4, so any moving car still advances the band by at
        // least one depth step.
        if ((this.carSpeed[0] > 0) && (a2 == 0)) {
            a2 = 1;
        }


        // While curveStrength is nonzero, the band's front moves away until 460 and then holds at
        // 470. Once curveStrength is zero the rear follows, and when it passes 460 both ends reset to
        // 0.
        if ((this.curveStrength != 0)) {
            if (this.carBandFront < 460) this.carBandFront += a2;
            else this.carBandFront = 470;
        } else {
            if (this.carBandRear < 460) this.carBandRear += a2;
            else {
                this.carBandFront = 0;
                this.carBandRear = 0;
            }
        }

        if (this.curveActive == 1) {
            // curveStartRow follows curveDistance's screen line only while it is below 90. A
            // depth of 440 or more sets it to 110, which stops further updates.
            if (this.curveStartRow < 90) {
                this.curveStartRow = this.depthTable [this.curveDistance >> 4];

                if ((this.curveDistance >> 4) >= 440) {
                    curveStartRow = 110;
                }
            }
        } else if( this.curveActive == 0 ) {
            // curveStrength decays toward zero by speed/16 from either sign and is clamped there: 5
            // at speed 48 becomes 2, then 0.
            if (this.curveStrength > 0) {
                this.curveStrength -= (this.carSpeed[0] >> 4);
                if (this.curveStrength < 0) this.curveStrength = 0;
            } else if (this.curveStrength < 0) {
                this.curveStrength += (this.carSpeed[0] >> 4);
                if (this.curveStrength > 0) this.curveStrength = 0;
            }
        }

        this.roadReset = 0;

        // previousSteer takes steer before it moves, so a change made below shows up as steer !=
        // previousSteer in the next call, and the edges are rebuilt then.
        this.previousSteer = steer;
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
     * carCount - 1. It stores code as the slot's type and distance and lateral as its second and
     * third parameters. Slots below fixedSlots are never given out here, and if no slot is free
     * the object is dropped silently.
     */
    private void addSprite(int code, int distance, int lateral) {
        // занимаем первый свободный слот (-1)
        for (int i = fixedSlots; i < carCount; i++) {
            if (this.carStates [i] == -1) {
                this.carStates [i] = code;
                this.carDistance [i] = distance;
                this.carLateral [i] = lateral;
                return;
            }
        }
    }

	/*
	 * Renders the track objects of one frame onto a Nokia FullCanvas. drawObjects walks the slots of
	 * drawOrder, skips empty slots, turns each object's progress value into a screen row through
	 * depthTable, and then picks a drawing routine by the object's state code. Code 0 draws the
	 * player's car and its animations, code 1 draws another car from four clipped sprite quarters, and
	 * the other codes draw roadside shapes with Graphics calls or DirectGraphics polygons. Every
	 * routine places itself with the same per-row tables (curveOffset, hillOffsets, itemPixelOffsets) plus
	 * viewOffsetX and baseY, which must be filled before the call. polyX and polyY are scratch arrays
	 * shared by the polygon routines, and every routine that narrows the clip resets it to the full
	 * canvas before it breaks.
	 */
  // Draws every visible track object in depth order: the player's car, other cars, signs, walls and scenery.
  private void drawObjects(Graphics graphics, int unusedX, int unusedY)
  {
    // The player's car is one slot among the others, so its place in drawOrder decides which
    // objects overlap it.
    for (int slot = 0; slot < this.carCount; slot++)
    {
      int carIndex = this.drawOrder[slot];
      // 0xFFFFFFFF is -1 as an int; a slot with that state draws nothing.
      if (this.carStates[carIndex] != 0xFFFFFFFF)
      {
        int dist = this.carDepth[carIndex];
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
            // steerLag moves toward steerDir one pixel per frame, so a jump from 0 to 6
            // takes six frames to settle; sprite x values subtract it, which makes them lag behind
            // the input.
            if (this.steerLag > this.steerDir) {
              this.steerLag -= 1;
            } else if (this.steerLag < this.steerDir) {
              this.steerLag += 1;
            }
            graphics.setColor(2105376);
            // The shadow is drawn first so the sprite covers it; its x adds steerDir back, so it
            // sits at 75 once steerLag has caught up.
            graphics.fillArc(75 - this.steerLag + this.steerDir, y + 17 + this.hillOffsets[80] + 40, 36, 16, 0, 360);
            // spriteIndex is read by turnFrame; spriteX is read both by turnFrame and by sprite
            // numbers up to 31 from the cycle tables, which is why it has 32 entries.
            int[] spriteIndex = { 14, 13, 12, 11, 10, 9, 8, 16, 0, 15, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 20, 21, 22, 23, 24 };
            int[] spriteX = { 46, 48, 51, 56, 62, 67, 73, 78, 80, 82, 82, 84, 86, 88, 88, 88, 88, 0, 0, 0, 78, 78, 78, 78, 78, 80, 80, 78, 78, 78, 80, 80 };
            // starMoveCycle and hashMoveCycle hold offsets added to 19 and 22; blinkCycle, podiumCycle and
            // bumpCycle hold sprite numbers directly.
            int[] starMoveCycle = { 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1 };
            int[] hashMoveCycle = { 1, 1, 1, 1, 2, 2, 2, 2, 1, 1 };
            int[] blinkCycle = { 25, 25, 25, 25, 25, 26, 26, 26, 26, 26, 26, 26, 26, 26, 25, 25 };
            int[] podiumCycle = { 27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 27, 27 };
            int[] bumpCycle = { 25, 25, 26, 26, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 26, 26, 25, 25 };
            
            // The addition binds before the shift, so turnFrame is (steerDir + 16) / 2: steerDir
            // -16 gives 0, 0 or 1 gives 8, and 16 gives 16. steerDir must stay between -16 and 33
            // to index the 25 entries of spriteIndex.
            int turnFrame = this.steerDir + 16 >> 1;
            // While raceEnd is positive and playerPlace is below 4, the 18 frames of podiumCycle
            // play once, with sprite 29 layered on top at the x of the current blinkCycle frame.
            if ((this.raceEnd > 0L) && (this.podiumFrame < podiumCycle.length) && (this.playerPlace < 4))
            {
              graphics.drawImage(
                this.sprites[podiumCycle[this.podiumFrame]], 
                spriteX[podiumCycle[this.podiumFrame]] - this.steerLag, 
                y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                this.sprites[podiumCycle[this.podiumFrame]].getHeight(), 0);
              
              graphics.drawImage(this.sprites[29], spriteX[blinkCycle[this.blinkFrame]] - 
                this.steerLag, 
                y + 72 + this.hillOffsets[80] + this.offRoadShake - this.sprites[29].getHeight(), 0);
              
              // podiumFrame grows only here, so after 18 calls this branch stops and normal drawing
              // resumes even while raceEnd stays positive.
              this.podiumFrame += 1;
              // the intro animation ends the car's drawing for this frame
              break;
            }
            // The crash sequence cancels the starMoveStep and hashMoveStep animations and runs until
            // crashStep reaches 30.
            if (this.crashStep > 0)
            {
              this.starMoveStep = 0;
              this.hashMoveStep = 0;
              // crashOffset follows crashStep only while the car still moves. Starting at speed
              // 95 with crashStep 1, speed falls by 10 each frame and reaches 0 in the tenth
              // frame, so the offset stops at 10.
              if (this.carSpeed[0] > 0) {
                this.crashOffset = this.crashStep;
              }
              int dy;
              // A positive carScreenPos moves both sprites left, any other value moves them right;
              // the second sprite moves half as far sideways.
              if (this.carScreenPos[0] > 0)
              {
                graphics.drawImage(this.sprites[18], 50 - this.crashOffset, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - this.sprites[18].getHeight(), 0);
                // dy raises the second sprite one pixel per unit of crashOffset.
                dy = -this.crashOffset;
                graphics.drawImage(this.sprites[19], 100 - (this.crashOffset >> 1), 
                  y + dy + 52 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[19].getHeight(), 0);
              }
              else
              {
                graphics.drawImage(this.sprites[18], 50 + this.crashOffset, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - this.sprites[18].getHeight(), 0);
                dy = -this.crashOffset;
                graphics.drawImage(this.sprites[19], 100 + (this.crashOffset >> 1), 
                  y + dy + 52 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[19].getHeight(), 0);
              }
              if (this.carSpeed[0] > 0) {
                this.carSpeed[0] -= 10;
              }
              if (this.carSpeed[0] < 0) {
                this.carSpeed[0] = 0;
              }
              this.crashStep += 1;
              // When the sequence ends, speed is forced to 0 and carScreenPos is clamped to
              // -200..200.
              if (this.crashStep == 30)
              {
                this.crashStep = 0;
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
              // The branches take priority in this order: standing still, the starMoveStep sequence,
              // the hashMoveStep sequence, the two cycles that need steerDir exactly 0, then the
              // plain frame.
              if (this.carSpeed[0] == 0)
              {
                graphics.drawImage(this.sprites[17], 80 - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[17].getHeight(), 0);
              }
              else if (this.starMoveStep > 0)
              {
                // Entries of starMoveCycle are 1 to 3, selecting sprite 20, 21 or 22; starMoveStep resets to
                // 0 after index 17.
                this.starMoveFrame = starMoveCycle[this.starMoveStep];
                graphics.drawImage(
                  this.sprites[(19 + this.starMoveFrame)], 
                  spriteX[(19 + this.starMoveFrame)] - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[(19 + this.starMoveFrame)].getHeight(), 0);
                
                this.starMoveStep += 1;
                if (this.starMoveStep >= starMoveCycle.length) {
                  this.starMoveStep = 0;
                }
              }
              else if (this.hashMoveStep > 0)
              {
                // Entries 1 or 2 select sprite 23 or 24; the sequence ends after index 9.
                this.hashMoveFrame = hashMoveCycle[this.hashMoveStep];
                graphics.drawImage(
                  this.sprites[(22 + this.hashMoveFrame)], 
                  spriteX[(22 + this.hashMoveFrame)] - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[(22 + this.hashMoveFrame)].getHeight(), 0);
                
                this.hashMoveStep += 1;
                if (this.hashMoveStep >= hashMoveCycle.length) {
                  this.hashMoveStep = 0;
                }
              }
              else if ((this.steerDir == 0) && (this.bumpFrame > 0))
              {
                graphics.drawImage(
                  this.sprites[bumpCycle[this.bumpFrame]], 
                  spriteX[bumpCycle[this.bumpFrame]] - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[bumpCycle[this.bumpFrame]].getHeight(), 0);
                
                graphics.drawImage(this.sprites[29], spriteX[bumpCycle[this.bumpFrame]] - 
                  this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - this.sprites[29].getHeight(), 0);
                
                // The mask wraps 16 to 0, which ends the cycle; since the branch needs bumpFrame
                // above 0, only entries 1 to 15 of bumpCycle are read.
                this.bumpFrame += 1;
                this.bumpFrame &= 0xF;
              }
              else if ((this.steerDir == 0) && (this.blinkFrame > 0))
              {
                graphics.drawImage(
                  this.sprites[blinkCycle[this.blinkFrame]], 
                  spriteX[blinkCycle[this.blinkFrame]] - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[blinkCycle[this.blinkFrame]].getHeight(), 0);
                
                graphics.drawImage(
                  this.sprites[29], 
                  spriteX[blinkCycle[this.blinkFrame]] - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[29].getHeight(), 0);
                
                // The mask returns blinkFrame to 0 after 15, which ends the blink; blinkCycle has
                // exactly 16 entries.
                this.blinkFrame += 1;
                this.blinkFrame &= 0xF;
              }
              else
              {
                graphics.drawImage(
                  this.sprites[spriteIndex[turnFrame]], 
                  spriteX[turnFrame] - this.steerLag, 
                  y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[spriteIndex[turnFrame]].getHeight(), 0);
              }
            }
            else
            {
              graphics.drawImage(this.sprites[spriteIndex[turnFrame]], 
                spriteX[turnFrame] - this.steerLag, 
                y + 72 + this.hillOffsets[80] + this.offRoadShake - 
                this.sprites[spriteIndex[turnFrame]].getHeight(), 0);
            }
            // With both cycles idle, the low six bits of a random int are zero about once in 64
            // frames, which starts the blink; the mask works the same for negative values.
            if (this.blinkFrame == 0) {
              if (this.bumpFrame == 0) {
                if ((this.random.nextInt() & 0x3F) == 0) {
                  this.blinkFrame = 1;
                }
              }
            }
            // Specks appear when the car is airborne and faster than 10, when it is grounded,
            // below 80 and faster than last frame, or when weather is positive and speed
            // exceeds 10.
            if (((this.offRoadShake > 0) && (this.carSpeed[0] > 10)) || 
              ((this.carSpeed[0] < 80) && (this.offRoadShake == 0) && 
              (this.carSpeed[0] > this.previousSpeed)) || (
              (this.weather > 0) && (this.carSpeed[0] > 10)))
            {
              if (this.offRoadShake > 0) {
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
                  spriteX[turnFrame] - this.steerLag + 7, 
                  pointY + 
                  y + 112 + this.hillOffsets[80] + this.offRoadShake - 
                  this.sprites[spriteIndex[turnFrame]].getHeight(), 1, 2);
              }
            }
            // Stored after the test above so the next frame compares against this frame's speed.
            this.previousSpeed = this.carSpeed[0];
            int coolerY = y + 72 + this.hillOffsets[80] + this.offRoadShake - 
              this.sprites[spriteIndex[turnFrame]].getHeight();
            // spinPhase is 0..7 and steps once for every 64 units added to spinAngle[0]; the
            // mask keeps it in range even after the sum overflows to a negative value.
            int spinPhase = this.spinAngle[0] >> 6 & 0x7;
            
            // The colour rises by a fixed step for each of the eight values.
            graphics.setColor(4210752 + spinPhase * 1052688);
            // steerMagnitude is the absolute steering value and lowers the line by half of it.
            int steerMagnitude = this.steerDir;
            if (steerMagnitude < 0) {
              steerMagnitude = -steerMagnitude;
            }
            // steerDir + 270 is wrapped into 0..359 to index cosTable: steerDir -5 gives 265, and
            // 100 gives 10.
            int angleIndex = this.steerDir + 270;
            if (angleIndex >= 360) {
              angleIndex -= 360;
            }
            if (angleIndex < 0) {
              angleIndex += 360;
            }
            // The line is two pixels tall, its ends differ by steerDir / 4 horizontally, and its x
            // swings by (cosTable >> 6) times spinPhase.
            graphics.drawLine(
              93 + (this.steerDir >> 1) - this.steerLag + (this.cosTable[angleIndex] >> 6) * spinPhase, 
              this.baseY + 14 + this.hillOffsets[80] + 42 - spinPhase + (steerMagnitude >> 1), 
              93 + (this.steerDir >> 1) - this.steerLag - (this.steerDir >> 2) + 
              (this.cosTable[angleIndex] >> 6) * spinPhase, 
              this.baseY + 14 + this.hillOffsets[80] + 42 - spinPhase + (steerMagnitude >> 1) + 2);
            
            // spinAngle[0] gains the speed each frame; at speed 64 spinPhase steps once per
            // frame.
            this.spinAngle[0] += this.carSpeed[0];
            
            break;
          }
          case 1: 
          {
            // carType 0..3 picks a sprite from the slot's low two bits. While curveStartRow is
            // positive, a negative curveStrength shifts to sprites 4..7 and a positive one to 8..11,
            // both 59 wide; curveStrength 0 keeps the base set.
            int carType = carIndex & 0x3;
            int carWidth = 40;
            int carHeight = 34;
            if (this.curveStartRow > 0)
            {
              if (this.curveStrength < 0)
              {
                carType += 4;
                carWidth = 59;
                carHeight = 34;
              }
              else if (this.curveStrength > 0)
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
            int turnShift = 0;
            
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
              this.quarterShiftX[n] = (30 - c >> 2);
              this.quarterShiftY[n] = (30 - c);
            }
            // Sets 4..7 and 8..11 mirror each other: the same offsets go to swapped quarters, and
            // turnShift shifts the car by yPos / 8 in opposite directions.
            if ((carType >= 4) && (carType < 8))
            {
              this.quarterShiftX[0] = (36 - c >> 3);
              this.quarterShiftX[1] = (30 - c >> 1);
              this.quarterShiftY[1] = (36 - c >> 1);
              this.quarterShiftY[1] += (36 - c >> 2);
              this.quarterShiftY[0] = (36 - c >> 1);
              
              this.quarterShiftX[3] = (30 - c >> 4);
              this.quarterShiftX[2] = (30 - c >> 1);
              
              turnShift = yPos >> 3;
            }
            else if (carType >= 8)
            {
              this.quarterShiftX[1] = (36 - c >> 3);
              this.quarterShiftX[0] = (30 - c >> 1);
              this.quarterShiftY[0] = (36 - c >> 1);
              this.quarterShiftY[0] += (36 - c >> 2);
              this.quarterShiftY[1] = (36 - c >> 1);
              
              this.quarterShiftX[2] = (30 - c >> 4);
              this.quarterShiftX[3] = (30 - c >> 1);
              
              turnShift = -(yPos >> 3);
            }
            // quarterShiftY[3] is always 30 - c at this point, so my is baseY + yPos + pixelOffset -
            // c: the car's centre line sits c pixels above the ground row.
            int my = this.baseY + yPos + pixelOffset - (30 - this.quarterShiftY[3]);
            
            // carCenterX is the car's centre x: its screen position plus the turn shift plus 30.
            int carCenterX = this.carScreenPos[carIndex] + turnShift + 30;
            
            // the sprite is drawn as four clipped quarters, each shifted to fake scaling
            graphics.setClip(carCenterX, my, mx, stepY);
            
            graphics.drawImage(this.roadSprites[carType], carCenterX - mx - this.quarterShiftX[3], 
              my - stepY - this.quarterShiftY[3], 0);
            
            graphics.setClip(carCenterX - mx, my, mx, stepY);
            graphics.drawImage(this.roadSprites[carType], carCenterX - mx + this.quarterShiftX[2], 
              my - stepY - this.quarterShiftY[2], 0);
            
            graphics.setClip(carCenterX, my - stepY, mx, stepY);
            graphics.drawImage(this.roadSprites[carType], carCenterX - mx - this.quarterShiftX[1], 
              my - stepY + this.quarterShiftY[1], 0);
            
            graphics.setClip(carCenterX - mx, my - stepY, mx, stepY);
            graphics.drawImage(this.roadSprites[carType], carCenterX - mx + this.quarterShiftX[0], 
              my - stepY + this.quarterShiftY[0], 0);
            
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
            int wy = this.carDepth[carIndex] - 38;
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
              int wz = this.carDepth[carIndex] - wk;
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
            pushBackFromWall(yPos, wn, -450, 450, 30);
            pushBackFromWall(yPos, wn, 450, 450, 30);
            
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
            int farDepth = this.carDepth[carIndex] - 100;
            if (farDepth < 10) {
              farDepth = 10;
            }
            int topRow = this.depthTable[(469 - farDepth)];
            if (yPos < this.drawStart) {
              break;
            }
            int wallLateral = this.carLateral[carIndex];
            int nearX = 175 + yPos * wallLateral / 100 + (wallLateral >> 4);
            
            int farX = 175 + topRow * wallLateral / 100 + (wallLateral >> 4);
            
            // The near edge is polyX[0..1] at yPos and the far edge polyX[2..3] at topRow; the top
            // corners rise by half the row plus 2.
            this.polyX[0] = (nearX + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[1] = (nearX + this.curveOffset[yPos] + this.viewOffsetX);
            this.polyX[2] = (farX + this.curveOffset[topRow] + this.viewOffsetX);
            this.polyX[3] = (farX + this.curveOffset[topRow] + this.viewOffsetX);
            
            this.polyY[0] = (this.baseY + yPos + this.hillOffsets[(yPos + this.hillRowOffset)]);
            this.polyY[3] = (this.baseY + topRow + this.hillOffsets[(topRow + this.hillRowOffset)]);
            
            this.polyY[1] = (this.polyY[0] - (yPos >> 1) - 2);
            this.polyY[2] = (this.polyY[3] - (topRow >> 1) - 2);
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
              int wingHeightB = topRow + 4;
              for (int k = 0; k < 3; k++)
              {
                graphics.setColor(16777215 - k * 2105376);
                graphics.drawLine(this.polyX[0], this.polyY[1] - wingHeightA, this.polyX[2], this.polyY[2] - wingHeightB);
                
                wingHeightA += (wingHeightA >> 1);
                wingHeightB += (wingHeightB >> 1);
              }
              int wingBase = yPos + 4;
            }
            pushBackFromWall(yPos, topRow, this.carLateral[carIndex], this.carLateral[carIndex], 30);
            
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
            int my = this.carDepth[carIndex] - 50;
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
            
            this.polyY[0] = (this.baseY + yPos + this.hillOffsets[(yPos + this.hillRowOffset)]);
            this.polyY[3] = (this.baseY + mn + this.hillOffsets[(mn + this.hillRowOffset)]);
            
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
                int postDepth = this.carDepth[carIndex] - mk;
                if (postDepth < 10) {
                  postDepth = 10;
                }
                mn = this.depthTable[(469 - postDepth)];
                
                int postX = 175 + mn * this.carLateral[carIndex] / 100 + (this.carLateral[carIndex] >> 4);
                
                this.polyX[0] = (postX + this.curveOffset[mn] + this.viewOffsetX);
                
                this.polyY[0] = (this.baseY + mn + this.hillOffsets[(mn + this.hillRowOffset)]);
                this.polyY[1] = (this.polyY[0] - (mn << mi) - 2);
                graphics.drawLine(this.polyX[0], this.polyY[0], this.polyX[0], this.polyY[1]);
              }
              // The loop overwrote polyX[0] and polyY[0..1], so they are rebuilt before the bottom
              // strip, which is half a row tall; the second strip has the same shape, lifted to
              // the panel top.
              this.polyX[0] = (mxC + this.curveOffset[yPos] + this.viewOffsetX);
              
              this.polyY[0] = (this.baseY + yPos + this.hillOffsets[(yPos + this.hillRowOffset)]);
              
              this.polyY[3] = (this.baseY + mn + this.hillOffsets[(mn + this.hillRowOffset)]);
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
                graphics.fillRect(this.polyX[3] - mn, this.polyY[2], mn, this.baseY + mn + this.hillOffsets[(mn + this.hillRowOffset)] - this.polyY[2]);
              } else {
                graphics.fillRect(this.polyX[3], this.polyY[2], mn, this.baseY + mn + this.hillOffsets[(mn + this.hillRowOffset)] - this.polyY[2]);
              }
            }
            pushBackFromWall(yPos, mn, this.carLateral[carIndex], this.carLateral[carIndex], 30);
            
            break;
          }
          case 20: 
          case 19: 
          {
            // carLateral indexes ncf here, so for these codes it must be 0..5.
            int[] ncf = { -6251392, -16192, -16727872, -8355712, -8339328, -16776961 };
            
            // Code 19 follows laneCurves row 1 and code 20 row 2.
            int edgeLayer = 1;
            if (this.carStates[carIndex] == 20) {
              edgeLayer = 2;
            }
            int ni = this.carDepth[carIndex] - 50;
            if (ni < 10) {
              ni = 10;
            }
            int nn = this.depthTable[(469 - ni)];
            
            int nx = this.laneCurves[edgeLayer][yPos] + this.curveOffset[yPos] + this.viewOffsetX;
            // Heights are three times the row plus 16; nu and nv are those heights divided by 8
            // and set the line steps below. For yPos 20 the height is 76 and nu is 9.
            int ny = yPos * 3;
            int nz = nn * 3;
            int nw = nn + 10;
            int nu = (ny + 16) / 8;
            int nv = (nz + 16) / 8;
            int nearY = this.baseY + yPos + this.hillOffsets[(yPos + this.hillRowOffset)];
            int farY = this.baseY + nn + this.hillOffsets[(nn + this.hillRowOffset)];
            
            this.polyX[0] = nx;
            this.polyX[1] = nx;
            this.polyX[2] = (this.laneCurves[edgeLayer][nn] + this.curveOffset[nn] + this.viewOffsetX);
            
            this.polyX[3] = this.polyX[2];
            
            this.polyY[0] = nearY;
            
            this.polyY[1] = (nearY - 16 - ny);
            this.polyY[3] = (this.baseY + nn + this.hillOffsets[(nn + this.hillRowOffset)]);
            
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
            int qy = this.carDepth[carIndex] - 100;
            if (qy < 10) {
              qy = 10;
            }
            int qn = this.depthTable[(469 - qy)];
            // Rows from yPos up to qn, exclusive, get 1 for code 10, 2 for 11 and 3 for 23; if qn
            // is not above yPos, nothing is marked.
            if (this.carStates[carIndex] == 10) {
              for (int qk = yPos; qk < qn; qk++) {
                this.tunnelFlags[qk] = 1;
              }
            } else if (this.carStates[carIndex] == 11) {
              for (int qk = yPos; qk < qn; qk++) {
                this.tunnelFlags[qk] = 2;
              }
            } else {
              for (int qk = yPos; qk < qn; qk++) {
                this.tunnelFlags[qk] = 3;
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
            graphics.drawImage(this.signImage, signX - halfW - spreadTop, signY - halfH - lift, 0);
            graphics.setClip(signX - halfW, signY, halfW, halfH);
            graphics.drawImage(this.signImage, signX - halfW + spreadTop, signY - halfH - lift, 0);
            graphics.setClip(signX, signY - halfH, halfW, halfH);
            graphics.drawImage(this.signImage, signX - halfW - spreadBottom, signY - halfH + lift, 0);
            graphics.setClip(signX - halfW, signY - halfH, halfW, halfH);
            graphics.drawImage(this.signImage, signX - halfW + spreadBottom, signY - halfH + lift, 0);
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
                int py = this.carDepth[carIndex] - pk;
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
            if (yPos < this.drawStart) {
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
              int by = this.carDepth[carIndex] - bk;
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
            pushBackFromWall(yPos, bn, this.carLateral[carIndex], reach, 30);
            break;
          }
          case 35: 
          {
            int ry = this.carDepth[carIndex] - 100;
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
            this.polyY[0] = (this.baseY + yPos + this.hillOffsets[(yPos + this.hillRowOffset)]);
            this.polyY[3] = (this.baseY + rn + this.hillOffsets[(rn + this.hillRowOffset)]);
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

	/*
	 * The canvas turns key presses into a held-direction bitmask and start flags, draws plain,
	 * centered and shadowed text, and runs up to six floating score popups. addPopup fills or merges a
	 * popup slot, and drawPopups, called each frame, raises it, counts it down and drains its amount
	 * into the per-kind popupTotals. The parallel arrays popupActive, popupKinds, popupAmounts, popupOffsets and popupTimers
	 * are indexed by slot and need at least six entries. headingBetween and distance give an integer
	 * heading in degrees and a rounded-up distance between two points.
	 */
	// Key handling, text drawing, popup and heading helpers, and the distance math
	// of the game canvas. The remaining members of the class are declared elsewhere.
    /**
     * Acts only when nearRow or farRow exceeds 60. A car past wallReach-10 on either side that is still moving
     * outward is pushed back by step, steer is forced to at least 4 toward the centre, and braking
     * starts above speed 150. Example: wallReach -50 becomes 50, so a position of -45 with negative
     * wallSide moves right by step.
     */
    private void pushBackFromWall(int nearRow, int farRow, int wallSide, int wallReach, int step) {
        if (wallReach < 0) {
            wallReach = -wallReach;
        }
        if (farRow > 60 || nearRow > 60) {
            if (carScreenPos[0] < -(wallReach - 10) && wallSide < 0) {
                carScreenPos[0] += step;
                if (steerDir < 4) {
                    steerDir = 4;
                }
                if (carSpeed[0] > 150 && crashStep == 0) {
                    crashStep = 1;
                }
            }
            if (carScreenPos[0] > wallReach - 10 && wallSide > 0) {
                carScreenPos[0] -= step;
                if (steerDir > -4) {
                    steerDir = -4;
                }
                if (carSpeed[0] > 150 && crashStep == 0) {
                    crashStep = 1;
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
                && (this.keyCode == KEY_SOFT_LEFT || this.keyCode == '5' || this.keyCode == KEY_SELECT)) {
            navigator.activate(this, 1);
            screenState = SCREEN_MAIN_MENU;
            bboxImage = null;
            for (int labelIndex = 0; labelIndex < TextResources.labels.length; labelIndex++) {
                textTable[labelIndex] = TextResources.labels[labelIndex];
            }
        }
        // A pending action sound plays on the next key press, except on screens 3 and 24.
        if (screenState != SCREEN_RACE && screenState != SCREEN_SPLASH) {
            if (menuSoundPending == 1) {
                playSound(2, 0);
                menuSoundPending = 0;
            }
        }
        if (this.keyCode == '5') {
            menuState = 1;
            menuStep = 1;
        }
        // Digit keys and the codes -1 to -4 map to the same direction, so the keypad and the
        // navigation keys both steer.
        if ((this.keyCode != '2') && (this.keyCode != KEY_ARROW_UP)) {
            if ((this.keyCode != '8') && (this.keyCode != KEY_ARROW_DOWN)) {
                if ((this.keyCode != '4') && (this.keyCode != KEY_ARROW_LEFT)) {
                    if ((this.keyCode == '6') || (this.keyCode == KEY_ARROW_RIGHT)) {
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
        if (key != '2' && key != KEY_ARROW_UP) {
            if (key != '8' && key != KEY_ARROW_DOWN) {
                if (key != '4' && key != KEY_ARROW_LEFT) {
                    if (key == '6' || key == KEY_ARROW_RIGHT) {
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
        if (screenState == SCREEN_INSTRUCTIONS && (y < 40 || y > canvasHeight - 40)) {
            return;
        }
        Font font = graphics.getFont();
        graphics.setColor(color);
        // Centred from the current font's width: on a 128-pixel screen a 40-pixel string starts at
        // x 44.
        graphics.drawString(text,  (canvasWidth - font.stringWidth(text)) / 2 ,  y,  0);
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
            if (popupActive[slot] != 0 && (popupActive[slot] <= 0 || popupKinds[slot] != kind)) {
                continue;
            }
            if (popupActive[slot] > 0 && popupKinds[slot] == kind) {
                // Amounts merge only while the slot's timer is still running; once draining has
                // begun the call adds nothing but still stops searching.
                if (popupTimers[slot] > 0) {
                    popupAmounts[slot] += amount;
                    if (kind > 2) {
                        popupTimers[slot]++;
                        if (crashStep > 0) {
                            popupActive[slot] = 0;
                        }
                    }
                }
            } else {
                // A new popup starts 12 pixels below the lowest other active one, at least 72,
                // with a 50-frame timer.
                popupActive[slot] = 1;
                popupTimers[slot] = 50;
                popupKinds[slot] = kind;
                popupAmounts[slot] = amount;
                for (int other = 0; other < 6; other++) {
                    if (slot != other && popupActive[other] > 0
                            && popupOffsets[other] > maxOffset) {
                        maxOffset = popupOffsets[other];
                    }
                }
                popupOffsets[slot] = maxOffset + 12;
            }
            break;
        }
    }

    public final void drawPopups(Graphics graphics) {
        int xShift = 0;
        if (layout == 2) {
            xShift = -20;
        }
        for (int slot = 0; slot < 6; slot++) {
            // Each active popup with a smaller offset adds 12, so popups settle in a column 12
            // pixels apart.
            int lower = 0;
            if (popupActive[slot] > 0) {
                for (int other = 0; other < 6; other++) {
                    if (slot != other && popupActive[other] > 0
                            && popupOffsets[other] < popupOffsets[slot]) {
                        lower += 12;
                    }
                }
                drawColoredText(graphics,
                        new StringBuffer().append(String.valueOf(textTable[TEXT_POPUPS + popupKinds[slot]]))
                        .append(String.valueOf(popupAmounts[slot])).toString(), 70 + xShift,
                        50 + popupOffsets[slot],
                        0xffffff - popupOffsets[slot] * 0x020202);
                // Rises 2 pixels per frame; starting offsets and stops are even, so the bottom
                // popup lands exactly on 0.
                if (popupOffsets[slot] > lower) {
                    popupOffsets[slot] -= 2;
                }
                // Only the bottom popup counts down; when its timer ends the whole amount is
                // credited to popupTotals for its kind.
                if (popupOffsets[slot] == 0) {
                    if (popupTimers[slot] > 0) {
                        popupTimers[slot]--;
                        if (popupTimers[slot] == 0) {
                            popupTotals[popupKinds[slot]] += popupAmounts[slot];
                        }
                    }
                    if (popupTimers[slot] == 0) {
                        // Then it drains 5 per frame into the current level's cash total, and the
                        // slot clears once the amount reaches zero.
                        popupAmounts[slot] -= 5;
                        stuntScores[currentLevel] += 5;
                        if (popupAmounts[slot] == 0) {
                            popupActive[slot] = 0;
                        }
                    }
                }
            }
        }
    }

    public static final int headingBetween(int x1, int y1, int x2, int y2) {
        int ratio = 0;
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
            step = Math.abs(y1 - y2);
        } else {
            step = Math.abs(x1 - x2);
        }
        // Example (0,0) to (3,4): step starts at 4 and climbs until 5 * 5 is no longer below 25,
        // returning 5; equal points return 0.
        for (; step * step < sqr; step++){}
        return step;
    }
}
