import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A fresh start of the game for each test, with its record store in a folder of its own. */
public abstract class GameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Game game;
	GameCanvas c;

	@Before
	public void start() throws Exception {
		Emulator.rmsDir = tmp.newFolder("rms");
		game = new Game();
		c = game.canvas;
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** From the main menu: quick start, then start race on the set-up screen; waits out the lights. */
	void quickRace() throws Exception {
		game.toMainMenu();
		game.choose(0);
		game.choose(0);
		game.frames(40);
	}
}
