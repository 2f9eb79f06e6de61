/**
 * Angle lookup, tone sequences, record tables and per-track drawing indices and colours.
 */
public class AngleTable {
	/** angles[i] = acos(i / 1000) in whole degrees, rounded: angles[0] = 90, angles[1000] = 0. */
	public static final int[] angles = new int[1001];

	/*
	 * Tone sequences in the Nokia Smart Messaging ringing tone format (command bytes 02 4A 3A,
	 * basic song without title, one pattern: style natural, tempo, scale and notes; command end).
	 */
	// In-race loop, 180 bpm, eighth notes: e e g e a g e d
	public static final byte[] soundA = {
		(byte) 0x02, (byte) 0x4A, (byte) 0x3A, (byte) 0x40, (byte) 0x04, (byte) 0x00, (byte) 0x16, (byte) 0xC9,
		(byte) 0x14, (byte) 0x95, (byte) 0x61, (byte) 0x56, (byte) 0x18, (byte) 0x61, (byte) 0x56, (byte) 0x1A,
		(byte) 0x61, (byte) 0x86, (byte) 0x15, (byte) 0x61, (byte) 0x36, (byte) 0x00, (byte) 0x00
	};
	// Short rising jingle, 200 bpm: g, then c e and a quarter g an octave up
	public static final byte[] soundB = {
		(byte) 0x02, (byte) 0x4A, (byte) 0x3A, (byte) 0x40, (byte) 0x04, (byte) 0x00, (byte) 0x10, (byte) 0xC9,
		(byte) 0x24, (byte) 0x98, (byte) 0x62, (byte) 0x88, (byte) 0xB0, (byte) 0xAB, (byte) 0x0C, (byte) 0x20,
		(byte) 0x00
	};
	// Menu loop, 140 bpm: c e g a g e d f a, a half g and a quarter rest
	public static final byte[] soundC = {
		(byte) 0x02, (byte) 0x4A, (byte) 0x3A, (byte) 0x40, (byte) 0x04, (byte) 0x00, (byte) 0x1C, (byte) 0xC8,
		(byte) 0xF4, (byte) 0x91, (byte) 0x41, (byte) 0x56, (byte) 0x18, (byte) 0x61, (byte) 0xA4, (byte) 0x18,
		(byte) 0x61, (byte) 0x56, (byte) 0x13, (byte) 0x41, (byte) 0x66, (byte) 0x1A, (byte) 0x61, (byte) 0x82,
		(byte) 0x10, (byte) 0x40, (byte) 0x00
	};

	/** Stunt-mode high scores, eight per track, descending (saved and loaded by the game). */
	public static int[] scores = new int[72];
	/** Names for scores. */
	public static String[] scoreNames = new String[72];
	/** Best lap times in ms, eight per track, ascending (saved and loaded by the game). */
	public static int[] times = new int[72];
	/** Names for times. */
	public static String[] timeNames = new String[72];

	/** Per track: first of the two right-verge strips in vergeImages (slots 2 and 3 are the left ones). */
	public static final int[] vergeSetIndex = {0, 4, 0, 4, 0, 4, 0, 4, 0};
	/** Per track: first of the two far/tunnel strips in tunnelSprites. */
	public static final int[] tunnelSetIndex = {0, 2, 4, 6, 8, 10, 2, 6, 10};

	/** Per track wall colour (code 7), 0xFFRRGGBB with every channel at most 0xC0. */
	public static final int[] wallColors = {
		0xFF909090, 0xFF808878, 0xFFA09880, 0xFF888898, 0xFF989088,
		0xFF808080, 0xFF909098, 0xFF987868, 0xFF8C8C80
	};
	/** Per track accent colour (finish banner ends, code 12), same format. */
	public static final int[] accentColors = {
		0xFFC00000, 0xFF0040C0, 0xFFC0A000, 0xFF0060C0, 0xFFC00020,
		0xFF008040, 0xFFC06000, 0xFF00A040, 0xFFC0C000
	};
	/** Per track barrier colour (codes 8 and 30), same format. */
	public static final int[] barrierColors = {
		0xFF3060A0, 0xFF607060, 0xFFA02020, 0xFF2050A0, 0xFF6A6A6A,
		0xFF4060A0, 0xFF406040, 0xFF808000, 0xFF205080
	};

	static {
		// Thresholds 1000 * cos(a + 0.5 degrees): acos(x) rounds to the number of them x is at most.
		double[] limit = new double[90];
		for (int a = 0; a < 90; a++) {
			limit[a] = 1000.0 * Math.cos(Math.toRadians(a + 0.5));
		}
		int a = 0;
		for (int i = 1000; i >= 0; i--) {
			while (a < 90 && i <= limit[a]) {
				a++;
			}
			angles[i] = a;
		}
		// Defaults a real result can beat: scores 400 down to 50, lap times from twice the
		// top-speed lap (pathLength * 1500 units at speed 450, 40 ms a frame) upward.
		int[] lap = {345000, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500};
		for (int t = 0; t < 9; t++) {
			int best = lap[t] / 450 * 40;
			for (int i = 0; i < 8; i++) {
				scores[t * 8 + i] = 400 - i * 50;
				scoreNames[t * 8 + i] = "CPU";
				times[t * 8 + i] = (best * (20 + 2 * i) / 10) / 10 * 10;
				timeNames[t * 8 + i] = "CPU";
			}
		}
	}
}
