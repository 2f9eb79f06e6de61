/*
 * Each test starts a fresh game from GameTest and plays it through Game's helpers (key presses,
 * menu choices, painted frames), then checks GameCanvas's static screenState and the canvas
 * fields. choose(n) moves down n rows from where the highlight is, so every menu path assumes each
 * screen opens with the highlight on its first row. Where a test writes canvas fields between
 * frames, it does so inside game.run, on the display's event thread, so the game's own painting
 * never sees half-set values. Record tables live in static AngleTable arrays, so they carry over
 * from one Game to the next within the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job: the game as a player uses it, through its own key handlers and paint. */
public class JobsTest extends GameTest {
	@Test
	public void startShowsSplashThenTitleThenMainMenu() throws Exception {
		// Screen 24 is the splash; it gives way on its own after time passes, with no key, so the
		// test sleeps in real time before painting the frame that should show the title (-1).
		game.frames(1);
		assertEquals(24, GameCanvas.screenState);
		Thread.sleep(2100);
		game.frames(1);
		assertEquals(-1, GameCanvas.screenState);
		game.press(Game.SELECT);
		assertEquals(0, GameCanvas.screenState);
		assertEquals("快速开始", c.textTable[GameCanvas.TEXT_MAIN_MENU]);
		assertNotNull(c.backgroundImage);
		// the highlight bar of the first row
		assertEquals(0xC00000, game.pixel(9, 45));
	}

	@Test
	public void quickRaceIsSetUpThenDrivenToItsResults() throws Exception {
		game.toMainMenu();
		game.choose(0);
		assertEquals(6, GameCanvas.screenState);
		// From the set-up screen (6), row 1 opens a list whose row 2 becomes currentLevel 2, and
		// the game returns to the set-up screen afterwards.
		game.choose(1);
		game.choose(2);
		assertEquals(2, c.currentLevel);
		assertEquals(6, GameCanvas.screenState);
		game.choose(2);
		game.choose(1);
		assertEquals(1, c.driverIndex);
		game.choose(3);
		assertEquals(1, c.skill);
		// Three UPs move the highlight back up to the row that starts the race (state 3).
		game.press(Game.UP);
		game.press(Game.UP);
		game.press(Game.UP);
		game.press(Game.SELECT);
		assertEquals(3, GameCanvas.screenState);
		game.finishRace();
		assertTrue(c.raceEnd > 0L);
		assertEquals(0, c.carSpeed[0]);
		assertTrue(c.playerPlace >= 1 && c.playerPlace <= 8);
		game.press(Game.SOFT_RIGHT);
		assertEquals(5, GameCanvas.screenState);
	}

	@Test
	public void drivingSteersAcceleratesBrakesSlowsOffRoadAndMeetsRivals() throws Exception {
		quickRace();
		c.carScreenPos[0] = 0;
		game.hold(Game.UP);
		game.frames(40);
		// UP is the throttle; it stays held until it is released further down, so the next steps
		// still accelerate.
		assertTrue(c.carSpeed[0] > 200);
		game.hold(Game.LEFT);
		game.frames(10);
		game.release(Game.LEFT);
		assertTrue(c.carScreenPos[0] < -20);
		int speed = c.carSpeed[0];
		game.hold(Game.DOWN);
		game.frames(10);
		game.release(Game.DOWN);
		// DOWN brakes: ten frames must take more than 50 off the speed measured just after
		// steering.
		assertTrue(c.carSpeed[0] < speed - 50);
		// off the road the car shakes and loses a tenth of its speed each frame, throttle or not
		c.carScreenPos[0] = 500;
		game.frames(30);
		assertTrue(c.offRoadShake > 0);
		// At a tenth lost each frame, 30 frames leave about 0.9^30, roughly 4%, of the speed, so
		// any speed under about 2800 ends below 120.
		assertTrue(c.carSpeed[0] < 120);
		// off the left side, the left roadside reaches the screen's left edge on every row
		c.carScreenPos[0] = -500;
		game.frames(2);
		// Rows 140 to 189 must show the same colour at x = 0 as at x = 20, meaning the roadside
		// fill runs to the screen's edge.
		for (int y = 140; y < 190; y++) {
			assertEquals("row " + y, game.pixel(20, y), game.pixel(0, y));
		}
		game.release(Game.UP);
		// a slower rival just ahead in the player's lane holds the player 16 below its speed
		game.run(new Runnable() {
			public void run() {
				c.carScreenPos[0] = 0;
				for (int i = 0; i < 6; i++) {
					c.carSpeed[0] = 400;
					c.carSpeed[1] = 200;
					// Each frame resets both speeds and puts rival 1 (30 << 4) + 400 = 880 units
					// ahead of the player, so it stays just in front for all six frames.
					c.carDistance[1] = c.carDistance[0] + (30 << 4) + 400;
					c.paint(game.screen.getGraphics());
					// 88 is half the 176-pixel screen width; shifting the rival's lateral by twice
					// its screen offset (minus steerLag) brings it back into the player's lane for
					// the next frame.
					c.carLateral[1] -= 2 * (c.carScreenPos[1] - 88 - c.steerLag);
				}
			}
		});
		assertEquals(200 - 16, c.carSpeed[0]);
	}

	@Test
	public void starAndHashStuntsRaisePopupsThatPayCash() throws Exception {
		game.toMainMenu();
		game.choose(2);
		game.choose(0);
		game.frames(40);
		game.hold(Game.UP);
		// '*' pays only while the car still gains more than 4 a frame, below speed 300
		game.frames(15);
		game.hold('*');
		// The stunt keys are held for 400 ms of real time with a frame painted at the end, so the
		// hold is measured by the clock, not by counting frames.
		Thread.sleep(400);
		game.frames(1);
		game.release('*');
		game.hold(Game.DOWN);
		game.hold('#');
		Thread.sleep(400);
		game.frames(1);
		game.release('#');
		game.release(Game.DOWN);
		game.release(Game.UP);
		int cash = c.stuntScores[c.currentLevel];
		// Popups pay out over later frames, so the cash taken before them must grow by the end of
		// these 400 frames.
		game.frames(400);
		assertTrue("star", c.popupTotals[3] > 0);
		assertTrue("hash", c.popupTotals[4] > 0);
		assertTrue(c.stuntScores[c.currentLevel] > cash);
	}

	@Test
	public void pauseMenuContinuesRestartsAndQuits() throws Exception {
		quickRace();
		game.hold(Game.UP);
		game.frames(20);
		game.release(Game.UP);
		game.press(Game.SOFT_RIGHT);
		int distance = c.carDistance[0];
		game.frames(20);
		assertEquals(1, c.gamePaused);
		assertEquals(distance, c.carDistance[0]);
		// The pause menu opens on its first row, so SELECT continues the race.
		game.press(Game.SELECT);
		assertEquals(0, c.gamePaused);
		game.frames(5);
		assertTrue(c.carDistance[0] > distance);
		// restart: the second row, then yes
		game.press(Game.SOFT_RIGHT);
		game.frames(10);
		game.choose(1);
		game.press(Game.SELECT);
		assertTrue(c.startCountdown > 20);
		assertTrue(c.carDistance[0] < distance);
		assertEquals(3, GameCanvas.screenState);
		// quit: the third row, then yes
		game.press(Game.SOFT_RIGHT);
		game.frames(10);
		game.choose(2);
		game.press(Game.SELECT);
		// Quitting a quick race goes back to the set-up screen (6) it was started from.
		assertEquals(6, GameCanvas.screenState);
	}

	@Test
	public void careerSeasonRunsFromProfileThroughRoundsToItsEnd() throws Exception {
		game.toMainMenu();
		game.choose(1);
		assertEquals(9, GameCanvas.screenState);
		// a new driver spends the 18 starting points
		game.press(Game.SELECT);
		assertEquals(15, GameCanvas.screenState);
		for (int i = 0; i < 18; i++) {
			// Each SELECT puts one of the 18 starting points into upgradeLevels[0]; once none are
			// left, the screen moves on to the round menu (17).
			game.press(Game.SELECT);
		}
		assertEquals(18, c.upgradeLevels[0]);
		assertEquals(17, GameCanvas.screenState);
		// practice: alone on the track, back to the round after the laps
		game.choose(0);
		// carStates[1] == -1 means rival 1 is not in the practice session.
		assertEquals(-1, c.carStates[1]);
		game.finishRace();
		assertEquals(17, GameCanvas.screenState);
		// qualifying: a lap, then leave by the pause menu; the best lap sets the grid place
		game.choose(1);
		game.drive(1500);
		assertTrue(c.bestLapTime > 0L);
		game.press(Game.SOFT_RIGHT);
		game.frames(10);
		game.choose(1);
		game.press(Game.SELECT);
		game.frames(60);
		game.press(Game.SOFT_RIGHT);
		assertEquals(17, GameCanvas.screenState);
		int grid = c.playerPlace;
		assertTrue(grid < 8);
		// the race: results, standings, then points for a podium place
		game.choose(2);
		// In the race, rival 7 is active (state 1), which the practice session did not have.
		assertEquals(1, c.carStates[7]);
		game.finishRace();
		int place = c.playerPlace;
		// For example, second place gives positionPoints[1] = 8 points.
		assertEquals(GameData.positionPoints[place - 1], c.championshipPoints[0]);
		game.press(Game.SOFT_RIGHT);
		assertEquals(1, c.showStandings);
		game.press(Game.SOFT_RIGHT);
		assertEquals(1, c.currentLevel);
		assertEquals(2, c.roundCount);
		assertEquals(place < 4 ? 15 : 17, GameCanvas.screenState);
		// A podium place earns 4 - place upgrade points (3, 2 or 1) and opens the upgrade screen
		// (15); any lower place earns none and goes straight back to the round menu (17).
		assertEquals(place < 4 ? 4 - place : 0, c.upgradePoints);
		// the last round ends the season
		c.currentLevel = 8;
		c.roundCount = 9;
		c.upgradePoints = 0;
		game.frames(3);
		game.choose(2);
		game.finishRace();
		game.press(Game.SOFT_RIGHT);
		game.press(Game.SOFT_RIGHT);
		assertEquals(5, GameCanvas.screenState);
		assertEquals(1, c.roundCount);
		// The end of the season sends the game to screen 5 and resets the round counter and the
		// player's points.
		assertEquals(0, c.championshipPoints[0]);
	}

	@Test
	public void stuntModeEndsInTheScoreTable() throws Exception {
		game.toMainMenu();
		game.choose(2);
		assertEquals(18, GameCanvas.screenState);
		game.choose(0);
		assertEquals(2, c.gameMode);
		game.finishRace();
		int total = c.stuntScores[c.currentLevel];
		assertTrue(total > 0);
		game.press(Game.SOFT_RIGHT);
		assertEquals(4, GameCanvas.screenState);
		boolean listed = false;
		for (int i = 0; i < 8; i++) {
			// The new total may land in any of the track's eight slots, currentLevel * 8 to
			// currentLevel * 8 + 7.
			listed |= AngleTable.scores[c.currentLevel * 8 + i] == total;
		}
		assertTrue(listed);
		game.press(Game.SOFT_RIGHT);
		assertEquals(18, GameCanvas.screenState);
	}

	@Test
	public void timeTrialEndsInTheTimeTable() throws Exception {
		game.toMainMenu();
		game.choose(3);
		game.choose(0);
		assertEquals(3, c.gameMode);
		assertEquals(-1, c.carStates[1]);
		game.finishRace();
		assertEquals(20, GameCanvas.screenState);
		// The default times start at twice the top-speed lap, so any real lap from this drive
		// should take the track's first slot.
		assertEquals((int) c.bestLapTime, AngleTable.times[c.currentLevel * 8]);
		game.press(Game.SELECT);
		assertEquals(18, GameCanvas.screenState);
	}

	@Test
	public void settingsChangeLapsAndSound() throws Exception {
		game.toMainMenu();
		game.choose(4);
		assertEquals(21, GameCanvas.screenState);
		game.press(Game.SELECT);
		game.press(Game.SELECT);
		// Each SELECT on the first settings row changes the lap count; two presses give 3.
		assertEquals(3, c.lapCount);
		game.choose(1);
		assertEquals(0, c.soundOn);
		game.choose(1);
		assertEquals(23, GameCanvas.screenState);
		game.press(Game.SELECT);
		assertEquals(21, GameCanvas.screenState);
		game.press(Game.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenState);
		// with the sound off, the race's start lights start no tone
		game.choose(0);
		game.choose(0);
		game.frames(40);
		// sounds[0] is the tone player the start lights would use; Game.playing reads its private
		// flag.
		assertFalse(Game.playing(c.sounds[0]));
	}

	@Test
	public void instructionsScroll() throws Exception {
		game.toMainMenu();
		game.choose(5);
		assertEquals(2, GameCanvas.screenState);
		game.hold(Game.DOWN);
		game.frames(200);
		game.release(Game.DOWN);
		// 200 frames are more than scrolling needs, so scrollY stops at 536, its limit.
		assertEquals(536, c.scrollY);
		game.hold(Game.UP);
		game.frames(10);
		game.release(Game.UP);
		assertTrue(c.scrollY < 536);
		game.press(Game.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenState);
	}

	@Test
	public void recordsCareerAndSettingsSurviveARestart() throws Exception {
		game.toMainMenu();
		game.choose(4);
		game.press(Game.SELECT);
		game.press(Game.SOFT_RIGHT);
		game.choose(1);
		game.choose(1);
		game.press(Game.UP);
		game.press(Game.SELECT);
		game.press(Game.SOFT_RIGHT);
		assertEquals("PLAYERA", new String(c.nameBuffer).trim());
		game.run(new Runnable() {
			public void run() {
				c.currentLevel = 4;
				// With currentLevel 4, slot 4 * 8 = 32 is the first time of that track, and 1234
				// ms beats all of the defaults.
				Game.call(c, "insertTime", "PLAYERA", 1234);
			}
		});
		game.press(Game.SOFT_RIGHT);
		game.stop();
		// Overwriting the static value here means the 1234 seen after the restart must come from
		// the record store, not from memory left over in the JVM.
		AngleTable.times[32] = 99999;
		game = new Game();
		c = game.canvas;
		assertEquals(1234, AngleTable.times[32]);
		assertEquals("PLAYERA", AngleTable.timeNames[32]);
		assertEquals("PLAYERA", new String(c.nameBuffer).trim());
		// A single SELECT on the first settings row gave lap count 2, and record 2 carries that
		// value across the restart.
		assertEquals(2, c.lapCount);
	}

	@Test
	public void quitPromptEndsTheMidlet() throws Exception {
		game.toMainMenu();
		game.press(Game.SOFT_RIGHT);
		assertEquals(22, GameCanvas.screenState);
		game.press(Game.DOWN);
		// DOWN then SELECT answers the quit prompt (22) with its second row, which goes back to
		// the main menu.
		game.press(Game.SELECT);
		assertEquals(0, GameCanvas.screenState);
		game.press(Game.SOFT_RIGHT);
		// one frame only: once the game thread has ended the MIDlet, its display is gone
		game.hold(Game.SELECT);
		// Only one frame: after the game thread ends the MIDlet, its display is gone, and painting
		// more frames would fail.
		game.frames(1);
		assertFalse(Car.running);
		((Car) game.midlet).gameThread.join(2000);
		assertFalse(((Car) game.midlet).gameThread.isAlive());
	}

	@Test
	public void hidingDuringARacePausesIt() throws Exception {
		quickRace();
		game.hold(Game.UP);
		game.frames(20);
		game.release(Game.UP);
		Display display = Display.getDisplay(game.midlet);
		display.setCurrent(new Form("call"));
		Emulator.waitForEvents(game.midlet);
		// The Form covers the canvas and showing the canvas again brings it back; waiting on the
		// event queue after each switch lets the hide and show notices arrive before the distance
		// is read.
		display.setCurrent(c);
		Emulator.waitForEvents(game.midlet);
		int distance = c.carDistance[0];
		game.frames(20);
		assertEquals(1, c.gamePaused);
		assertEquals(distance, c.carDistance[0]);
		// the platform pauses the MIDlet, then resumes it through startApp: the same race goes on
		Thread thread = ((Car) game.midlet).gameThread;
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(game.midlet).startApp();
		Emulator.waitForEvents(game.midlet);
		assertSame(c, display.getCurrent());
		// Resuming through startApp must keep both the canvas and the game thread from before the
		// pause.
		assertSame(thread, ((Car) game.midlet).gameThread);
		assertEquals(3, GameCanvas.screenState);
	}
}
