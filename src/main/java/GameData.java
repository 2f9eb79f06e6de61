/**
 * Race data shared by all tracks: rival names, points per place, roadside object groups and
 * reference lap times.
 */
public class GameData {
	/** Rival driver names: the eight names TextResources holds from index 13. */
	public static final String[] names = new String[8];

	/** Championship points per place, 1st to 8th. */
	public static final int[] positionPoints = {10, 8, 6, 5, 4, 3, 2, 1};

	/**
	 * Roadside object groups as (object code, offset, lateral) triples; a group appears at depth
	 * 300 + offset. Lateral is the side position (about +-310 is the road edge), except for
	 * codes 19/20 (colour 0..5) and 4, 24, 32, 36 (across the road, unused).
	 */
	public static final int[][] spriteGroups = {
		// 0: start/finish line, pit wall on the left, blocks on the right
		{24, 0, 0, 7, 20, -380, 7, 120, -380, 7, 220, -380, 33, 60, 520, 33, 160, 520, 27, 10, -440},
		// 1: barrier on the right (outside of a left curve)
		{8, 0, 380, 8, 100, 380, 8, 200, 380, 8, 300, 380},
		// 2: barrier on the left (outside of a right curve)
		{8, 0, -380, 8, 100, -380, 8, 200, -380, 8, 300, -380},
		// 3: fence on the right
		{30, 0, 400, 30, 100, 400, 30, 200, 400},
		// 4: fence on the left
		{30, 0, -400, 30, 100, -400, 30, 200, -400},
		// 5: tyre blocks on the right
		{34, 0, 480, 34, 50, 480, 34, 100, 480, 34, 150, 480},
		// 6: tyre blocks on the left
		{33, 0, -400, 33, 50, -400, 33, 100, -400, 33, 150, -400},
		// 7: signs and posts on both sides
		{25, 0, 480, 27, 60, -440, 25, 140, -480, 27, 200, 700},
		// 8: buildings, left and right
		{19, 0, 1, 20, 40, 2, 19, 100, 3, 20, 150, 0},
		// 9: buildings in other colours
		{20, 0, 4, 19, 50, 5, 20, 110, 1, 19, 170, 3},
		// 10: bar images, right and left
		{9, 0, 660, 13, 80, -400, 9, 160, 660},
		// 11: gantry across the road with a post
		{4, 0, 0, 27, 0, -440},
		// 12: bridge: tunnel mouth, three tunnel pieces, ceiling strips
		{36, 0, 0, 32, 38, 0, 32, 76, 0, 32, 114, 0, 23, 100, 0, 23, 152, 0},
		// 13: advertising panels, left and right
		{22, 0, -520, 22, 120, 560},
		// 14: far strips on the left (trees, stands)
		{10, 100, 0, 10, 200, 0, 10, 300, 0},
		// 15: far strips on the right
		{11, 100, 0, 11, 200, 0, 11, 300, 0},
		// 16: braking marks on the road and distance posts on the left
		{29, 0, 0, 27, 20, -440, 27, 60, -440, 27, 100, -440},
		// 17: low walls in the accent colour on both sides
		{12, 0, -360, 12, 0, 360, 12, 100, -360, 12, 100, 360},
		// 18: grass banks on both sides
		{35, 0, -420, 35, 0, 420, 35, 100, -420, 35, 100, 420}
	};

	/**
	 * Reference lap times in ms, eight per track, ascending; the best lap is ranked against the
	 * first seven. Built from the lap at top speed: pathLength * 1500 units at speed 450, 40 ms a
	 * frame.
	 */
	public static final int[] bestTimes = new int[72];

	static {
		for (int i = 0; i < 8; i++) {
			names[i] = TextResources.labels[13 + i];
		}
		// lap length per track in distance units (pathLength * 1500, as in updateCars)
		int[] lap = {345000, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500};
		// percent of the top-speed lap time for places 1..8
		int[] percent = {105, 110, 116, 123, 131, 140, 150, 162};
		for (int t = 0; t < 9; t++) {
			int best = lap[t] / 450 * 40;
			for (int i = 0; i < 8; i++) {
				bestTimes[t * 8 + i] = best * percent[i] / 100;
			}
		}
	}

	public GameData() {
	}
}
