/*
 * Checks game rules by driving the game's own methods and reading its public arrays and fields.
 * Most tests first set fields directly, then let paint, private methods called by name, or public
 * helpers apply the rule. The pass helper places one object ahead of slot 0 and paints until it
 * has been crossed. Work that paints runs inside game.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, each through the canvas's own methods. */
public class RulesTest extends GameTest {
	/** Puts an object of the given kind just past the finish depth, 22, and drives until it is behind. */
	void pass(final int kind) throws Exception {
		game.run(new Runnable() {
			public void run() {
				// Slot 20 holds the test object; 22 << 4 = 352 distance units puts it just ahead
				// of slot 0.
				c.carStates[20] = kind;
				c.carDistance[20] = c.carDistance[0] + (22 << 4);
				c.carDepth[20] = 22;
				c.carSpeed[0] = 100;
				// Stops as soon as the object's state changes, or after 20 frames.
				for (int i = 0; i < 20 && c.carStates[20] == kind; i++) {
					c.paint(game.screen.getGraphics());
				}
			}
		});
	}

	@Test
	public void lapsCountAtTheFinishLineAndTheRaceEndsAfterTheSetLaps() throws Exception {
		quickRace();
		for (int k = 8; k < c.carCount; k++) {
			c.carStates[k] = -1;
		}
		c.lapCount = 2;
		pass(27);
		assertEquals("only the finish line counts", 0, c.lapCounter[0]);
		pass(24);
		assertEquals(1, c.lapCounter[0]);
		assertEquals("the first crossing only starts the clock", 0L, c.bestLapTime);
		// The pause makes the second crossing give a lap time above zero.
		Thread.sleep(20);
		pass(24);
		assertEquals(2, c.lapCounter[0]);
		assertTrue(c.bestLapTime > 0L);
		assertEquals(0L, c.raceEnd);
		pass(24);
		assertTrue("crossing lapCount + 1 ends the race", c.raceEnd > 0L);
	}

	@Test
	public void placesFollowTheReferenceTimesAndTheGapsToRivals() throws Exception {
		c.currentLevel = 2;
		int[] expected = {8, 1, 4, 8};
		// At level 2 the reference times used are at indices 16, 19 and 22. A time of 0 gives
		// place 8; one below index 16 gives 1; equal to index 19 gives 4; one above index 22 gives
		// 8.
		long[] laps = {0, GameData.bestTimes[16] - 1, GameData.bestTimes[19], GameData.bestTimes[22] + 1};
		for (int i = 0; i < laps.length; i++) {
			c.bestLapTime = laps[i];
			Game.call(c, "updatePosition");
			assertEquals(expected[i], c.playerPlace);
		}
		// in the race a rival counts as ahead only once it leads by 500
		quickRace();
		game.run(new Runnable() {
			public void run() {
				for (int k = 0; k < 8; k++) {
					c.carSpeed[k] = 0;
					c.carDistance[k] = 99000;
				}
				// Rival 1 leads by 600, which is over 500, so it counts as ahead. Rival 2 leads by
				// only 400. The rest trail at 99000, so the player is second.
				c.carDistance[0] = 100000;
				c.carDistance[1] = 100600;
				c.carDistance[2] = 100400;
				c.paint(game.screen.getGraphics());
			}
		});
		assertEquals(2, c.playerPlace);
	}

	@Test
	public void recordTablesStayOrderedAndRefuseAZeroTime() throws Exception {
		c.currentLevel = 1;
		int[] scores = {900, 700, 500, 400, 300, 200, 100, 50};
		// Level 1's table fills indices 8 to 15, best score first. A tied 700 goes after the old
		// one at 9, so it lands at 10. The old 50 drops off the end. LOW at 10 is below the last
		// entry and is not kept.
		System.arraycopy(scores, 0, AngleTable.scores, 8, 8);
		Game.call(c, "insertRecord", "NEW", 700);
		Game.call(c, "insertRecord", "LOW", 10);
		assertEquals(700, AngleTable.scores[10]);
		assertEquals("NEW", AngleTable.scoreNames[10]);
		assertEquals(500, AngleTable.scores[11]);
		assertEquals(100, AngleTable.scores[15]);
		int[] times = {40, 55, 70, 80, 90, 100, 110, 120};
		System.arraycopy(times, 0, AngleTable.times, 8, 8);
		// For times, lower ranks first. The tied 55 lands at 10, and 120 drops off.
		Game.call(c, "insertTime", "NEW", 55);
		Game.call(c, "insertTime", "ZERO", 0);
		assertEquals(55, AngleTable.times[10]);
		assertEquals("NEW", AngleTable.timeNames[10]);
		assertEquals(40, AngleTable.times[8]);
		assertEquals(110, AngleTable.times[15]);
	}

	@Test
	public void timesShowMinutesSecondsAndHundredths() throws Exception {
		// 83450 ms is 1 minute, 23 seconds and 450 ms, which shows as 45 hundredths.
		assertEquals("1:23:45", Game.call(c, "formatTime", 83450L));
		assertEquals("0:05:00", Game.call(c, "formatTime", 5000L));
		assertEquals("10:00:00", Game.call(c, "formatTime", 600000L));
		assertEquals("10:00", Game.call(c, "formatTime", 600010L));
	}

	@Test
	public void headingsAndDistancesBetweenPoints() throws Exception {
		assertEquals(5, GameCanvas.distance(0, 0, 3, 4));
		assertEquals(0, GameCanvas.distance(7, 7, 7, 7));
		assertEquals(10, GameCanvas.distance(0, 0, 10, 0));
		// Headings are in degrees, with 0 toward +x and 90 toward +y.
		assertEquals(180, GameCanvas.headingBetween(10, 0, 0, 0));
		assertEquals(0, GameCanvas.headingBetween(0, 0, 10, 0));
		assertEquals(90, GameCanvas.headingBetween(0, 0, 0, 10));
		assertEquals(270, GameCanvas.headingBetween(0, 10, 0, 0));
		int diagonal = GameCanvas.headingBetween(0, 0, 10, 10);
		assertTrue(diagonal + " is not about 45", diagonal >= 43 && diagonal <= 48);
	}

	@Test
	public void popupsMergeByKindThenDrainIntoTheCash() throws Exception {
		game.toMainMenu();
		game.run(new Runnable() {
			public void run() {
				c.currentLevel = 3;
				c.stuntScores[3] = 0;
				// The two kind-3 popups merge into one slot worth 10. The next five kinds fill
				// slots 1 to 5, so kind 6 finds no slot.
				c.addPopup(3, 5);
				c.addPopup(3, 5);
				c.addPopup(4, 25);
				for (int kind = 0; kind < 3; kind++) {
					c.addPopup(kind, 5);
				}
				c.addPopup(5, 5);
				c.addPopup(6, 5);
			}
		});
		assertEquals(3, c.popupKinds[0]);
		assertEquals(10, c.popupAmounts[0]);
		assertEquals(84, c.popupOffsets[1]);
		assertEquals("six slots, the seventh kind is dropped", 5, c.popupKinds[5]);
		game.run(new Runnable() {
			public void run() {
				// A thousand frames give every popup time to drain. Kinds 0, 1, 2 and 5 add 5
				// each, which makes the 5 * 4 below.
				for (int i = 0; i < 1000; i++) {
					c.drawPopups(game.screen.getGraphics());
				}
			}
		});
		assertEquals(10, c.popupTotals[3]);
		assertEquals(25, c.popupTotals[4]);
		assertEquals(0, c.popupActive[0]);
		assertEquals(10 + 25 + 5 * 4, c.stuntScores[3]);
	}
}
