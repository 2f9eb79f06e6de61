import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet Car started in MicroEmulator's headless device, as the emulator starts it (its game
 * thread runs too). The test drives the canvas on the display's event thread, where the emulator
 * also paints and delivers keys, so the test's frames and keys never interleave with the game's.
 */
final class Game {
	static final int SELECT = -5, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	final MIDlet midlet;
	final GameCanvas canvas;
	final Image screen;

	Game() throws Exception {
		GameCanvas.keyMask = 0;
		midlet = Emulator.start("Car");
		Object current = null;
		for (int i = 0; i < 500 && !(current instanceof GameCanvas); i++) {
			Thread.sleep(10);
			current = Emulator.current(midlet);
		}
		canvas = (GameCanvas) current;
		screen = Image.createImage(176, 208);
		Emulator.waitForEvents(midlet);
	}

	/**
	 * Ends the MIDlet as its quit prompt does: the game loop stops, and its thread reports the
	 * MIDlet destroyed to the emulator, which calls destroyApp.
	 */
	void stop() throws Exception {
		Car.running = false;
		((Car) midlet).gameThread.join(2000);
	}

	/** Runs the code on the display's event thread and waits for it; its failures fail the test. */
	void run(final Runnable code) throws Exception {
		final Throwable[] failure = {null};
		final Runnable guarded = new Runnable() {
			public void run() {
				try {
					code.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(guarded);
		Emulator.waitForEvents(midlet);
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** Paints n frames, each one a call of the canvas's paint. */
	void frames(final int n) throws Exception {
		run(new Runnable() {
			public void run() {
				Graphics g = screen.getGraphics();
				for (int i = 0; i < n; i++) {
					canvas.paint(g);
				}
			}
		});
	}

	/** Presses the key for two frames, then releases it for two. */
	void press(final int key) throws Exception {
		hold(key);
		frames(2);
		release(key);
		frames(1);
	}

	void hold(final int key) throws Exception {
		run(new Runnable() {
			public void run() {
				canvas.keyPressed(key);
			}
		});
	}

	/** Releases the key and paints a frame, so the next press counts as a new one. */
	void release(final int key) throws Exception {
		run(new Runnable() {
			public void run() {
				canvas.keyReleased(key);
			}
		});
		frames(1);
	}

	/** Leaves the splash and the title for the main menu, as a player does. */
	void toMainMenu() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (GameCanvas.screenState == 24 && System.currentTimeMillis() < end) {
			frames(1);
			Thread.sleep(50);
		}
		press(SELECT);
	}

	/** Moves the menu highlight down to row n and chooses it. */
	void choose(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/**
	 * Drives for up to n frames, or until the race is over: throttle held, and the joystick steers
	 * back toward the middle of the road whenever the car drifts more than 60 from it.
	 */
	void drive(int n) throws Exception {
		hold(UP);
		for (int done = 0; done < n && canvas.raceEnd == 0L; done += 100) {
			run(new Runnable() {
				public void run() {
					Graphics g = screen.getGraphics();
					for (int i = 0; i < 100 && canvas.raceEnd == 0L; i++) {
						int pos = canvas.carScreenPos[0];
						canvas.keyReleased(LEFT);
						canvas.keyReleased(RIGHT);
						if (pos > 60 || pos < -60) {
							canvas.keyPressed(pos > 0 ? LEFT : RIGHT);
						}
						canvas.paint(g);
					}
				}
			});
		}
		release(LEFT);
		release(RIGHT);
		release(UP);
	}

	/** Drives to the end of the race, then paints until the car has stopped and the results show. */
	void finishRace() throws Exception {
		drive(5000);
		frames(60);
	}

	/** Calls a private method of the canvas, such as formatTime or insertRecord. */
	static Object call(GameCanvas canvas, String name, Object... args) {
		try {
			for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError(e.getCause());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	/** Whether the tone player was told to play and not yet to stop. */
	static boolean playing(Object sound) throws Exception {
		java.lang.reflect.Field f = sound.getClass().getDeclaredField("playing");
		f.setAccessible(true);
		return f.getBoolean(sound);
	}

	/** The colour of one pixel of the last frame. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
