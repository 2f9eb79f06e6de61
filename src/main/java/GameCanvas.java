/*
 * Holds the state, images and sounds of a Nokia full-screen game canvas, and handles its show,
 * hide and image-release events. The constructor loads two images, sets every counter to its
 * starting value and allocates the per-car arrays, sized by carCount. The first showNotify then
 * fixes the screen size, builds tables, loads sounds and restores saved data through the
 * navigator, and marks the canvas as set up. hideNotify and releaseImages stop or pause work by
 * clearing the shared static Car.running flag, and releaseImages also drops image references so
 * memory can be reclaimed. Most methods talk to each other only through these shared instance
 * fields and the public statics screenState, menuState, optionFlag and keyState.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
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
	 * These CODE_ values are public static but not final, so any class can reassign them; each
	 * starts equal to the number in its name.
	 */
	public static int CODE_0 = 0;
	public static int CODE_1 = 1;
	public static int CODE_2 = 2;
	public static int CODE_3 = 3;
	public static int CODE_4 = 4;
	public static int CODE_5 = 5;
	public static int CODE_6 = 6;
	public static int CODE_7 = 7;
	public static int CODE_8 = 8;
	public static int CODE_9 = 9;
	public static int CODE_10 = 10;
	public static int CODE_11 = 11;
	public static int CODE_12 = 12;
	public static int CODE_13 = 13;
	public static int CODE_22 = 22;
	public static int CODE_23 = 23;
	public static int CODE_25 = 25;
	public static int CODE_27 = 27;
	public static int CODE_34 = 34;
	public static int CODE_41 = 41;
	public static int CODE_46 = 46;
	public static int CODE_49 = 49;
	public static int CODE_53 = 53;
	public static int CODE_59 = 59;
	public static int CODE_63 = 63;
	public static int CODE_67 = 67;
	public static int CODE_68 = 68;
	public static int CODE_69 = 69;
	public static int CODE_70 = 70;
	public static int CODE_71 = 71;
	public static int CODE_72 = 72;
	public static int CODE_73 = 73;
	public static int CODE_74 = 74;
	public static int CODE_75 = 75;
	public static int CODE_76 = 76;
	public static int CODE_77 = 77;
	public static int CODE_78 = 78;
	public static int CODE_79 = 79;
	public static int CODE_80 = 80;
	public static int CODE_81 = 81;
	public static int CODE_82 = 82;
	public static int CODE_83 = 83;
	public static int CODE_84 = 84;
	public static int CODE_85 = 85;
	public static int CODE_86 = 86;
	public static int CODE_87 = 87;
	public static int CODE_88 = 88;
	public static int CODE_89 = 89;
	public static int CODE_90 = 90;
	public static int CODE_91 = 91;
	public static int CODE_92 = 92;
	public static int CODE_93 = 93;
	public static int CODE_94 = 94;
	public static int CODE_95 = 95;
	public static int CODE_96 = 96;
	public static int CODE_97 = 97;
	public static int CODE_98 = 98;
	public static int CODE_99 = 99;
	public static int CODE_100 = 100;
	public static int CODE_101 = 101;
	public static int CODE_110 = 110;
	public static int CODE_112 = 112;
	public static int CODE_114 = 114;
	public static int CODE_117 = 117;
	public static int CODE_118 = 118;
	public static int CODE_119 = 119;
	public static int CODE_120 = 120;
	public static int CODE_123 = 123;
	public static int CODE_128 = 128;
	public static int CODE_132 = 132;
	public static int CODE_136 = 136;
	public static int CODE_145 = 145;
	public static int CODE_154 = 154;
	public static int CODE_163 = 163;
	public static int CODE_166 = 166;
	public static int CODE_172 = 172;
	public static int CODE_176 = 176;
	public static int CODE_180 = 180;
	public static int CODE_196 = 196;
	public static int CODE_220 = 220;
	public static int CODE_221 = 221;
	public static int CODE_222 = 222;
	public static int CODE_223 = 223;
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
	String[] labels;
	long startTime;
	long clock;
	long elapsedTime;
	int frameTick;
	int transitionDone;
	int cursorDelay;
	int finishFlag;
	int hitCount;
	int missCount;
	long lastLapTime;
	long bestLapTime2;
	long lapTimeDisplayUntil;
	long lapTimeSum;
	long bestRoundTime;
	long bestTimeA;
	long bestTimeB;
	int pauseCount;
	byte difficulty2;
	/**
	 * Four entries in which 0 appears twice, so two different indices map to the same value.
	 */
	int[] choiceTable = {0, 0, 1, 2};
	int introFrame;
	int baseY;
	int headingOffset;
	int laneCount;
	int maxSpeed;
	int countdownTicks;
	int score;
	int fireFlag;
	int currentLevel2;
	int displayPosition;
	int previousLevel;
	int fixedSlots;
	int gameMode;
	int currentLevel;
	int leftTimer;
	int crashFlag;
	int bonusFlag;
	int selectedIndex;
	int difficulty;
	int lapsTotal;
	long totalCash;
	int collisionState;
	int autoSteer2;
	int counter;
	int seedValue;
	int levelSel;
	int partSel;
	int actionPending;
	int resetFlag;
	int penaltyCount;
	int tempCount;
	int[] stepFlags = {0, 0, 0, 0};
	int[] upgradeLevels = {0, 0, 0, 0};
	int roundCount;
	int slot;
	int extraCount;
	int bonus;
	int hintShown;
	/**
	 * Eight counts that resetProgress zeroes; its loop bound of 8 must match this length.
	 */
	int[] ammoCounts = {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Starts as the identity order 0 to 7, one slot per entry of ammoCounts.
	 */
	int[] orderTable = {0, 1, 2, 3, 4, 5, 6, 7};
	int[] bufferC;
	int delayCounter;
	int steerLimit;
	int frameIndexA;
	int flashStep;
	int frameIndexB;
	int flashTick;
	int animStep;
	int[] cashTotals;
	int[] scoreTable;
	int[] lapPositions;
	char[] nameBuffer;
	char[] scoreBuffer;
	int pressCount;
	int ratingIndex;
	int scrollX;
	int scrollY;
	int cursorPos;
	int nameCursor;
	int nameCursorB;
	int[] carOwned;
	int[] bubbleX;
	int[] bubbleY;
	int[] bubbleAge;
	int[] bubbleKind;
	int[] tempBufferA;
	int[] tempBufferB;
	int soundPlaying;
	int carCount;
	long deadline;
	/**
	 * One limit per index 0 to 3, each of which fits in a short.
	 */
	short[] timeLimits = {600, 450, 300, 480};
	Image[] signImages;
	Image[] carSprites;
	Image[] shadowSprites;
	Image sideSprite;
	Image bubbleImage;
	Image backgroundImage;
	Image footerImage;
	Image overlayImage;
	short[][] rowData;
	/**
	 * Together with polyY this lists four corners of a 50 by 50 rectangle, from (0,80) to
	 * (50,130).
	 */
	int[] polyX = {0, 50, 50, 0};
	int[] polyY = {80, 80, 130, 130};
	/**
	 * The cloud arrays are parallel: index i across cloudX, cloudY, cloudSpeed, cloudWidth and
	 * cloudHeight describes one cloud, so all five must keep the same length of 4.
	 */
	int[] cloudX = {50, 140, 10, 80};
	int[] cloudY = {50, 120, 70, 80};
	int[] cloudSpeed = {5, 2, 3, 4};
	int[] cloudWidth = {50, 80, 30, 60};
	int[] cloudHeight = {30, 50, 10, 40};
	int[] bandColors = {3158064, 4210752, 4737096, 5263440};
	int[] carStates;
	int[] carScreenPos;
	int[] carPrevPos;
	int[] carLaneBuf;
	int[] carTypeBuf;
	int[] carOrderBuf;
	int[] carOrder;
	int[] camPosition;
	int[] spinAngle;
	int[] markerArrBuf;
	int[] carSpeed;
	int[] cameraPos;
	int[] carDistance;
	int[] carSortKey;
	int[] carProgress;
	int[] carLateral;
	int[] carHeading;
	int[] carLane;
	int[] carAccel;
	int[] carFlags;
	int[] active;
	int[] kinds;
	int[] amounts;
	int[] offsets;
	int[] timers;
	int[] cashReward;
	int lastShake;
	int brakeInput;
	int unusedA;
	int unusedB;
	int optionIndex;
	int[] offsetX;
	int[] offsetY;
	int pathLength;
	int steerMax;
	int horizonYBase;
	int targetSteer;
	int pendingFlag;
	int caseIndex;
	int frontCarIndex;
	int pathOffsetX;
	int pathSpeed;
	int[][] laneCurves;
	int[] curveOffset;
	int[] stepSizes;
	int[] laneLengths;
	int[] itemOffsets;
	int fadeTimer;
	int[] markerPosition;
	int[] markerBase;
	int[] rowOrder;
	int rowBase;
	int[] bufferA;
	int[] bufferB;
	int centerX;
	int[][] colorBuffer;
	int colorCursor;
	int crashOffset;
	int[] depthTable;
	int segmentLength;
	int trackIndex;
	int horizonY;
	int drawStart;
	int speedTarget;
	int startAngle;
	int slopeTemp;
	int[] laneDepths;
	int[] laneOffsets;
	int[] animIndex;
	int[] animTimer;
	int crashTimer;
	int lives;
	int inputLock;
	int tickCounter;
	int tickPhase;
	int[] eventTimers;
	int dropCount;
	int hudOffset;
	int lineCounter;
	int[] itemPixelOffsets;
	/**
	 * The -80 here is the same value the constructor gives centerX.
	 */
	int[] scrollPos = {0, -80, 0};
	int markerPositionB;
	int distanceCounter;
	int markerFront;
	int pendingShift;
	int markerRear;
	int cameraShift;
	int cameraTilt;
	int baseHeight;
	int cursor;
	int charIndex;
	int roadReset;
	int hoverIndex;
	int menuCursor;
	int listStart;
	int rowCount;
	int[] stepTimers;
	int[] stepPhases;
	int lift;
	int pendingLift;
	int hitTimer;
	int nullFlag;
	int deathCount;
	int autoSteer;
	int timerOn;
	static final byte STATE_0 = 0;
	static final byte STATE_1 = 1;
	static final byte STATE_2 = 2;
	static final byte STATE_3 = 3;
	static final byte STATE_4 = 4;
	static final byte STATE_5 = 5;
	static final byte STATE_6 = 6;
	static final byte STATE_7 = 7;
	static final byte STATE_8 = 8;
	static final byte STATE_9 = 9;
	static final byte STATE_10 = 10;
	static final byte STATE_11 = 11;
	static final byte STATE_12 = 12;
	static final byte STATE_13 = 13;
	static final byte STATE_14 = 14;
	static final byte STATE_15 = 15;
	static final byte STATE_16 = 16;
	static final byte STATE_17 = 17;
	static final byte STATE_18 = 18;
	static final byte STATE_19 = 19;
	static final byte STATE_20 = 20;
	static final byte STATE_21 = 21;
	static final byte STATE_22 = 22;
	static final byte STATE_23 = 23;
	static final byte STATE_24 = 24;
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
	int frameDelay;
	int fadeLevel;
	long pauseStart;
	Image[] fontImages;
	Image[] arrowImages;
	Image[] effectImages;
	int[] carTimers;
	MenuController navigator;
	GameData store;
	DirectGraphics directGraphics;
	Random random;
	Image skipIcon;
	Image shadowImage;
	Image bannerImage;
	Image[] tiltImages;
	Image pageBackdrop;
	Image iconImage;
	Image dimImage;
	Image trackImage;
	Image menuImage;
	Image[] panelImages;
	Image[] stageImages;
	/**
	 * Static, so it is shared by every instance. showNotify puts it at 24, and hideNotify treats 3
	 * and 0 as special.
	 */
	public static int screenState = 0;
	int nextScreen;
	long screenTime;
	int screenFrame;
	boolean waiting;
	public static int menuState = 0;
	int menuStep;
	int[] carSlots;
	int camX;
	int cycleCount;
	int distanceTravelled;
	int[] stripeScales = {32768, 24576};
	int[] stripeColors = {255, 14737632};
	int[] bgPalette;
	public static int optionFlag = 0;
	int gameAction;
	int keyHeld;
	int keyCode;
	long frameBegin;
	long frameEnd;
	int canvasWidth;
	int canvasHeight;
	int centerXOffset;
	int centerYOffset;
	int lapTimeOffset;
	public static int keyState = 0;
	int pendingCount;
	int blinkState;
	long bestScoreA;
	long bestScoreB;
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
		labels = new String[400];
		frameTick = 0;
		transitionDone = 0;
		cursorDelay = 0;
		finishFlag = 0;
		hitCount = 0;
		// Unlike the other counters, this one starts at 1.
		missCount = 1;
		bestTimeA = 0L;
		bestTimeB = 0L;
		pauseCount = 0;
		difficulty2 = 0;
		baseY = 132;
		headingOffset = 400;
		laneCount = 150;
		maxSpeed = 500;
		countdownTicks = 500;
		score = 0;
		fireFlag = 0;
		currentLevel2 = 8;
		displayPosition = 8;
		previousLevel = 8;
		fixedSlots = 8;
		gameMode = 0;
		currentLevel = 0;
		leftTimer = 0;
		crashFlag = 0;
		bonusFlag = 0;
		selectedIndex = 0;
		difficulty = 0;
		lapsTotal = 1;
		totalCash = 0L;
		collisionState = 0;
		autoSteer2 = 0;
		counter = 0;
		seedValue = 0;
		levelSel = 0;
		partSel = 0;
		actionPending = 0;
		resetFlag = 0;
		penaltyCount = 18;
		tempCount = 18;
		roundCount = 1;
		slot = 0;
		extraCount = 0;
		bonus = 0;
		hintShown = 0;
		bufferC = new int[9];
		steerLimit = 0;
		frameIndexA = 0;
		flashStep = 0;
		frameIndexB = 0;
		flashTick = 0;
		animStep = 0;
		cashTotals = new int[9];
		scoreTable = new int[9];
		lapPositions = new int[9];
		nameBuffer = new char[12];
		scoreBuffer = new char[12];
		pressCount = 0;
		ratingIndex = 0;
		scrollX = 0;
		scrollY = 0;
		cursorPos = 41;
		nameCursor = 6;
		nameCursorB = 6;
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
		signImages = new Image[6];
		carSprites = new Image[12];
		shadowSprites = new Image[12];
		rowData = new short[4][];
		carStates = new int[carCount];
		carScreenPos = new int[carCount];
		carPrevPos = new int[carCount];
		carLaneBuf = new int[carCount];
		carTypeBuf = new int[carCount];
		carOrderBuf = new int[carCount];
		carOrder = new int[carCount];
		camPosition = new int[carCount];
		spinAngle = new int[carCount];
		markerArrBuf = new int[carCount];
		carSpeed = new int[carCount];
		cameraPos = new int[carCount];
		carDistance = new int[carCount];
		carSortKey = new int[carCount];
		carProgress = new int[carCount];
		carLateral = new int[carCount];
		carHeading = new int[carCount];
		carLane = new int[carCount];
		carAccel = new int[carCount];
		carFlags = new int[carCount];
		active = new int[6];
		kinds = new int[6];
		amounts = new int[6];
		offsets = new int[6];
		timers = new int[6];
		cashReward = new int[6];
		lastShake = 0;
		brakeInput = 1;
		unusedA = 0;
		unusedB = 0;
		optionIndex = 1;
		offsetX = new int[1024];
		offsetY = new int[1024];
		pathLength = 0;
		steerMax = 310;
		horizonYBase = 0;
		targetSteer = 310;
		pendingFlag = 0;
		// 12 rows of 470 ints, 5,640 values, the largest block allocated here, so it weighs most
		// on heap use.
		laneCurves = new int[12][470];
		curveOffset = new int[470];
		stepSizes = new int[120];
		laneLengths = new int[120];
		itemOffsets = new int[9];
		fadeTimer = 0;
		markerPosition = new int[110];
		markerBase = new int[110];
		rowOrder = new int[110];
		rowBase = 0;
		bufferA = new int[720];
		bufferB = new int[720];
		centerX = -80;
		colorBuffer = new int[8][13];
		colorCursor = 0;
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
		animIndex = new int[8];
		animTimer = new int[8];
		crashTimer = 50;
		lives = 5;
		inputLock = 0;
		tickCounter = 0;
		tickPhase = 0;
		eventTimers = new int[32];
		dropCount = 0;
		hudOffset = 0;
		itemPixelOffsets = new int[120];
		markerPositionB = 0;
		distanceCounter = 0;
		markerFront = 0;
		pendingShift = 0;
		markerRear = 0;
		cameraShift = 0;
		cameraTilt = 0;
		baseHeight = 0;
		cursor = 0;
		charIndex = 0;
		roadReset = 0;
		hoverIndex = 0;
		menuCursor = 0;
		listStart = 0;
		rowCount = 0;
		stepTimers = new int[4];
		stepPhases = new int[4];
		lift = 0;
		pendingLift = 0;
		hitTimer = 0;
		nullFlag = 0;
		deathCount = 0;
		autoSteer = 0;
		timerOn = 0;
		trackWidth = 330;
		lastTick = 0L;
		fadeLevel = 200;
		pauseStart = 0L;
		fontImages = new Image[10];
		arrowImages = new Image[2];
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
		camX = 0;
		cycleCount = 0;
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
	 * On the first show the whole setup runs once. If any step throws, the method returns before
	 * rendering becomes true and before Car.running is set, so the next show retries the full
	 * setup.
	 */
	protected final void showNotify() {
		if (!rendering) {
			// first show: set up screen size, tables, sounds and saved data
			try {
				screenState = 24;
				// "PLAYER" padded with six spaces to twelve characters, matching the 12-char
				// buffers allocated in the constructor; the six letters line up with nameCursor's
				// starting value of 6.
				nameBuffer = "PLAYER      ".toCharArray();
				scoreBuffer = "PLAYER      ".toCharArray();
				// The size is fixed at 176 by 208 instead of being read from the device, so the
				// centres come out at 88 and 104.
				canvasWidth = 176;
				canvasHeight = 208;
				centerXOffset = canvasWidth / 2;
				centerYOffset = canvasHeight / 2;
				navigator.init(this);
				initTables();
				loadSounds();
				navigator.load(this, 0);
				navigator.restore(this, 0);
				// Set again after the navigator and table calls, so the state is 24 however those
				// calls left it.
				screenState = 24;
				rendering = true;
			} catch (Exception e) {
				return;
			}
		} else {
			// On every later show, only this flag is raised; setup is not repeated.
			actionPending = 1;
		}
		// Reached both after a successful first setup and on every later show, but not when setup
		// failed.
		Car.running = true;
	}

	/**
	 * In state 3, reset() runs only while frameTick is 0, and the sound is not stopped. In any
	 * other state, sound 2 is stopped. The state-0 check then runs independently of the first
	 * branch.
	 */
	protected final void hideNotify() {
		if (screenState == 3) {
			if (frameTick == 0) {
				reset();
			}
		} else {
			stopSound(2);
		}
		if (screenState == 0) {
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
		clearImages(arrowImages);
		clearImages(signImages);
		clearImages(effectImages);
		clearImages(carSprites);
		tiltImages = null;
		pageBackdrop = null;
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
	 * them: penaltyCount and tempCount to 18, and roundCount to 1. The loop bounds of 8 and 4 are
	 * hard-coded and must match the lengths of ammoCounts, stepFlags and upgradeLevels.
	 */
	private void resetProgress() {
		currentLevel = 0;
		roundCount = 1;
		penaltyCount = 18;
		tempCount = 18;
		for (int i = 0; i < 8; i++) {
			ammoCounts[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			stepFlags[i] = 0;
			upgradeLevels[i] = 0;
		}
		slot = 0;
		extraCount = 0;
	}
}
