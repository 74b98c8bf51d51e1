import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MIDlet's pause and resume, and the music thread that follows the sound setting. */
public class LifecycleTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** First start, answering the sound question, to the main menu. */
	private Emulator mainMenuWithSound(Emulator game, boolean sound) {
		game.expectScreen(0);
		game.press(Emulator.FIRE);
		game.expectScreen(1);
		if (!sound) {
			game.press(Emulator.DOWN);
		}
		game.press(Emulator.FIRE);
		game.expectScreen(2);
		return game;
	}

	/** Stage select, then the first stage's briefing, which asks for track 1. */
	private void openBriefing(Emulator game) {
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.expectScreen(3);
		game.press(Emulator.FIRE);
		game.expectScreen(17);
	}

	private int lastTrack(Emulator game) {
		return ((Number) game.get("MidiPlayer", "lastTrackIndex")).intValue();
	}

	@Test
	public void soundOffPlaysNoTrack() throws Exception {
		Emulator game = mainMenuWithSound(new Emulator(home.getRoot()), false);
		openBriefing(game);
		game.frames(10);
		assertEquals(-1, lastTrack(game));
		game.close();
	}

	@Test
	public void suspendAndResumeInTheSplashMenusAndPlay() throws Exception {
		Emulator game = new Emulator(home.getRoot());
		Object midlet = game.call("org.microemu.MIDletBridge", "getMIDletAccess");
		// the splash: its clock leaves out the time hidden, and the start-up goes on
		game.frames(3);
		assertTrue(game.num("screenState") < 2);
		game.call(midlet, "pauseApp");
		Thread.sleep(2500);
		game.call(midlet, "startApp");
		mainMenuWithSound(game, true);
		assertTrue("the menu track", game.waitFor(3000, () -> lastTrack(game) == 0));

		game.call(midlet, "pauseApp");
		long frozen = game.num("frameCount");
		game.frames(10);
		assertEquals("no frames while paused", frozen, game.num("frameCount"));

		game.call(midlet, "startApp");
		game.expectScreen(20);
		game.press(Emulator.SOFT_RIGHT);
		game.expectScreen(2);
		assertTrue(((Thread) game.get("CMIDlet", "player")).isAlive());
		openBriefing(game);
		assertTrue("the music thread still plays", game.waitFor(3000, () -> lastTrack(game) == 1));
		// play: the stage is paused in its pause menu
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(20000, () -> game.num("screenState") == 2));
		game.call(midlet, "pauseApp");
		game.call(midlet, "startApp");
		game.frames(5);
		assertEquals(8, game.menu());
		// hidden again in the pause menu: the play time banked stays as it is
		long banked = (Long) game.get("GameState", "playTimeMs");
		Thread.sleep(300);
		game.call(midlet, "pauseApp");
		game.call(midlet, "startApp");
		assertEquals(banked, (long) (Long) game.get("GameState", "playTimeMs"));
		game.close();
	}
}
