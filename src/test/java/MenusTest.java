/*
 * Drives the game's front end through Emulator and checks GameState statics, display pixels and
 * the one record of the BHD store. Each test starts a fresh Emulator on the rule's folder, and the
 * exit test starts a second one on the same folder to read back what the first saved. choose and
 * tap push keys while the game's frame thread runs: tap waits on tickCount so each press and each
 * release spans two frames, and choose steers a list screen's menuCursors entry before firing.
 * interrupt swaps another screen in and out through Display.setCurrent. Entries are indexed into
 * menuFlags, where the asserts treat 16 as hidden.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The front end: splash and logo, the first-run questions, the main menu and its screens, the pause
 * menu, the resume screen and the settings kept in the record store across a restart.
 */
public class MenusTest {
	/**
	 * Emulator points user.home at this folder, so the file-backed record store starts empty in
	 * every test.
	 */
	@Rule public TemporaryFolder home = new TemporaryFolder();

	// main menu entries (menu.bin screen 2); entry 1, continue, is hidden without a saved campaign
	static final int CONTINUE = 1, SELECT_STAGE = 2, OPTIONS = 3, HELP = 4, HIGH_SCORES = 5, ABOUT = 6, EXIT = 7;
	// pause menu entries (screen 8); entry 1, end mission, is hidden outside a won campaign stage
	static final int RESUME = 0, PAUSE_OPTIONS = 2, QUIT_MISSION = 4, PAUSE_EXIT = 5;

	@Test public void firstStartShowsSplashLogoLanguagesSoundQuestionAndMainMenu() throws Exception {
		Emulator g = new Emulator(home.getRoot());
		// Two pixels identify the splash, the centre of the 208x208 display and a corner; rgb
		// gives -1 until an image exists, so the wait keeps polling instead of failing.
		assertTrue("splash", g.waitFor(5000, () -> g.num("screenState") == 0 && rgb(g, 104, 104) == 0xC03030 && rgb(g, 1, 1) == 0xFFFFFF));
		interrupt(g); // hidden during the splash: no resume screen follows
		assertTrue("logo", g.waitFor(8000, () -> g.num("screenState") == 1 && rgb(g, 104, 104) == 0x3050C0));
		g.expectScreen(0);
		// Row 0 of menuItemIds belongs to screen 0, the language list, so its length counts the
		// languages offered.
		assertEquals("english and german", 2, ((short[][]) g.get("GameState", "menuItemIds"))[0].length);
		tap(g, Emulator.SOFT_RIGHT);
		assertEquals("no back on the first language list", 0, g.menu());
		choose(g, 0, 1);
		g.expectScreen(1);
		assertEquals("ton einschalten?", text(g, 7));
		// Byte 2 of the record holds the language; bytes 0 and 1 hold sound and hints, as the
		// restart test reads them.
		assertEquals("language saved", 1, record(g)[2]);
		// Entry 1 of the sound question turns sound off, which soundOn false confirms.
		choose(g, 1, 1);
		g.expectScreen(2);
		assertFalse(g.flag("soundOn"));
		assertEquals("sound choice saved", 0, record(g)[0]);
		assertEquals("continue hidden without a save", 16, flags(g, 2)[CONTINUE]);
		assertEquals(0, cursor(g, 2));
		tap(g, Emulator.UP);
		assertEquals("cursor stops at the top", 0, cursor(g, 2));
		tap(g, Emulator.DOWN);
		// Entry 1 carries flag 16, so a single DOWN from 0 lands on 2.
		assertEquals("cursor skips the hidden entry", SELECT_STAGE, cursor(g, 2));
		// Eight presses exceed the seven steps from 0 to EXIT, so the cursor must stop at 7
		// instead of wrapping.
		for (int i = 0; i < 8; i++) {
			tap(g, Emulator.DOWN);
		}
		assertEquals("cursor stops at the bottom", EXIT, cursor(g, 2));
		tap(g, Emulator.SOFT_RIGHT);
		assertEquals("no back from the main menu", 2, g.menu());
		g.close();
	}

	@Test public void optionsToggleSoundAndHintsAndChangeTheLanguage() throws Exception {
		Emulator g = new Emulator(home.getRoot());
		g.toMainMenu();
		choose(g, 2, OPTIONS);
		g.expectScreen(5);
		// The hints entry carries 4 here, not the hidden 16.
		assertEquals("hints shown from the main menu", 4, flags(g, 5)[1]);
		choose(g, 5, 0);
		// The toggle takes effect on the frame thread, so the flag is polled rather than read
		// once.
		assertTrue("sound on", g.waitFor(2000, () -> g.flag("soundOn")));
		choose(g, 5, 1);
		assertTrue("hints off", g.waitFor(2000, () -> !g.flag("hintsOn")));
		assertEquals("hints saved", 0, record(g)[1]);
		choose(g, 5, 2);
		g.expectScreen(0);
		// From options the language list gets a second soft-key id, and the SOFT_RIGHT tap below
		// leaves without changing the language.
		assertNotEquals("back key on the language list from options", -1, ((short[][]) g.get("GameState", "menuSoftKeyIds"))[0][1]);
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(5);
		choose(g, 5, 2);
		// Picked from options, a language returns to options (screen 5) rather than to the sound
		// question.
		choose(g, 0, 1);
		g.expectScreen(5);
		assertEquals("optionen", text(g, 14));
		assertEquals("language saved", 1, record(g)[2]);
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(2);
		g.close();
	}

	@Test public void helpAboutHighScoresAndStageSelectOpenScrollAndGoBack() throws Exception {
		Emulator g = new Emulator(home.getRoot());
		g.toMainMenu();
		choose(g, 2, HELP);
		g.expectScreen(6);
		int lines = g.num("lineCount");
		assertTrue("help needs scrolling", lines > 7);
		for (int i = 0; i < lines; i++) {
			String line = ((String[]) g.get("GameState", "menuLines"))[i];
			// Every help line must measure at most 192 pixels, within the 208-pixel display.
			assertTrue("fits: " + line, ((Number) g.call("GameState", "textWidth", line, (byte) 4)).intValue() <= 192);
		}
		for (int i = 0; i < lines; i++) {
			tap(g, Emulator.DOWN);
		}
		// Seven lines fit a page, so scrolling stops at lines - 7; with 20 lines the index would
		// end at 13.
		assertEquals("scrolling stops at the last page", lines - 7, g.num("scrollIndex"));
		tap(g, Emulator.SOFT_RIGHT);
		choose(g, 2, ABOUT);
		g.expectScreen(7);
		assertTrue("version from the JAD", java.util.Arrays.asList((String[]) g.get("GameState", "menuLines")).contains("version 1.0.0"));
		tap(g, Emulator.SOFT_RIGHT);
		choose(g, 2, HIGH_SCORES);
		g.expectScreen(9);
		String[] names = (String[]) g.get("GameState", "scoreNames"), values = (String[]) g.get("GameState", "scoreValues");
		// Ten default rows; the asserts pin the first and the last row's name and score.
		assertEquals(10, g.num("scoreCount"));
		assertEquals("Eve 1000", names[0] + " " + values[0]);
		assertEquals("Kim 100", names[9] + " " + values[9]);
		for (int i = 0; i < 10; i++) {
			tap(g, Emulator.DOWN);
		}
		// The table scroll stops at 10 - 3 = 7, leaving three rows visible.
		assertEquals("the table stops at its last three rows", 7, g.num("scoreScroll"));
		tap(g, Emulator.SOFT_RIGHT);
		// Set before opening stage select so its entries reflect three unlocked stages.
		g.set("GameState", "unlockedStages", (byte) 3);
		choose(g, 2, SELECT_STAGE);
		g.expectScreen(3);
		// Stages 0-2 carry 1 and the other nine carry 16.
		assertArrayEquals("only unlocked stages shown", new byte[] { 1, 1, 1, 16, 16, 16, 16, 16, 16, 16, 16, 16 }, flags(g, 3));
		for (int i = 0; i < 5; i++) {
			tap(g, Emulator.DOWN);
		}
		assertEquals("cursor stops at the last unlocked stage", 2, cursor(g, 3));
		tap(g, Emulator.FIRE);
		g.expectScreen(17);
		assertEquals(2, g.num("stageIndex"));
		assertFalse("single stage, not campaign", g.flag("hasSave"));
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(3);
		// Set while on stage select; the main menu shown after going back then offers continue
		// with its cursor on it.
		g.set("GameState", "savedStage", (byte) 1);
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(2);
		assertEquals("continue shown with a save", 1, flags(g, 2)[CONTINUE]);
		assertEquals("and preselected", CONTINUE, cursor(g, 2));
		tap(g, Emulator.FIRE);
		g.expectScreen(17);
		assertEquals("continue briefs the saved stage", 1, g.num("stageIndex"));
		assertTrue(g.flag("hasSave"));
		g.close();
	}

	@Test public void exitSavesTheSettingsAndARestartReadsThemBack() throws Exception {
		Emulator g = new Emulator(home.getRoot());
		g.expectScreen(0);
		choose(g, 0, 1);
		choose(g, 1, 1);
		choose(g, 2, OPTIONS);
		choose(g, 5, 1); // hints off, saved at once
		choose(g, 5, 0); // sound on, saved only on exit
		tap(g, Emulator.SOFT_RIGHT);
		choose(g, 2, EXIT);
		g.expectScreen(11);
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(2);
		// Sound was toggled on but byte 0 is still 0.
		assertEquals("the sound toggle alone is not saved", 0, record(g)[0]);
		choose(g, 2, EXIT);
		g.expectScreen(11);
		tap(g, Emulator.FIRE);
		// A confirmed exit clears CMIDlet.game.
		assertTrue("the game ends", g.waitFor(5000, () -> g.get("CMIDlet", "game") == null));

		// A new class loader gives fresh statics, so everything checked below comes from the saved
		// record.
		Emulator h = new Emulator(home.getRoot());
		h.expectScreen(1); // not a first run: no language list
		// Cursor 0 on the sound question follows the saved sound byte of 1.
		assertEquals("cursor on the saved sound choice", 0, cursor(h, 1));
		assertEquals("ton einschalten?", text(h, 7));
		assertFalse("hints off", h.flag("hintsOn"));
		byte[] saved = record(h);
		assertArrayEquals("sound, hints, language", new byte[] { 1, 0, 1 }, java.util.Arrays.copyOf(saved, 3));
		tap(h, Emulator.FIRE);
		h.expectScreen(2);
		assertTrue(h.flag("soundOn"));
		h.close();
	}

	@Test public void pauseMenuInPlayAndResumeScreenAfterAnInterruption() throws Exception {
		Emulator g = new Emulator(home.getRoot());
		g.toMainMenu();
		g.set("GameState", "unlockedStages", (byte) 2);
		choose(g, 2, SELECT_STAGE);
		choose(g, 3, 1);
		choose(g, 17, 0);
		// screenState 4 is the loading phase before play (state 2).
		assertTrue("loading", g.waitFor(3000, () -> g.num("screenState") == 4));
		interrupt(g);
		g.expectScreen(20); // hidden while loading: the resume screen, and back goes on loading
		tap(g, Emulator.SOFT_RIGHT);
		assertTrue("stage 1 plays", g.waitFor(20000, () -> g.num("screenState") == 2));
		assertEquals("no play time while loading", 0L, (long) (Long) g.get("GameState", "playTimeMs"));
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(8);
		assertEquals("end mission hidden outside a campaign", 16, flags(g, 8)[1]);
		choose(g, 8, RESUME);
		assertTrue("resumed", g.waitFor(3000, () -> g.num("screenState") == 2));
		tap(g, Emulator.SOFT_LEFT);
		g.expectScreen(8);
		choose(g, 8, PAUSE_OPTIONS);
		g.expectScreen(5);
		assertEquals("hints shown on stage 1", 4, flags(g, 5)[1]);
		tap(g, Emulator.SOFT_RIGHT);
		// Changed while options is open, so reopening options from the pause menu reads stage 3;
		// it is set back to 1 below.
		g.set("GameState", "stageIndex", (byte) 3);
		choose(g, 8, PAUSE_OPTIONS);
		g.expectScreen(5);
		assertEquals("hints hidden after stage 1", 16, flags(g, 5)[1]);
		tap(g, Emulator.DOWN);
		// The hidden hints entry is skipped, moving the cursor from 0 to 2.
		assertEquals("cursor skips the hidden hints entry", 2, cursor(g, 5));
		tap(g, Emulator.SOFT_RIGHT);
		g.set("GameState", "stageIndex", (byte) 1);
		g.expectScreen(8);
		choose(g, 8, PAUSE_EXIT);
		g.expectScreen(11);
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(8);
		choose(g, 8, RESUME);
		assertTrue("resumed", g.waitFor(3000, () -> g.num("screenState") == 2));
		interrupt(g);
		g.expectScreen(8); // hidden in play: paused, not the resume screen
		choose(g, 8, QUIT_MISSION);
		g.expectScreen(10);
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(8);
		choose(g, 8, QUIT_MISSION);
		g.expectScreen(10);
		tap(g, Emulator.FIRE);
		g.expectScreen(2);
		// Back in the main menu, an interruption brings up the resume screen.
		interrupt(g);
		g.expectScreen(20);
		assertEquals("the game was interrupted.", ((String[]) g.get("GameState", "menuLines"))[0]);
		tap(g, Emulator.FIRE);
		assertEquals("only back leaves the resume screen", 20, g.menu());
		tap(g, Emulator.SOFT_RIGHT);
		g.expectScreen(2);
		g.close();
	}

	/** Moves the cursor of a list screen to an entry with the arrow keys and selects it. */
	private static void choose(Emulator g, int screen, int entry) {
		g.expectScreen(screen);
		// Twelve taps cover the longest list, stage select's twelve entries; a hidden or
		// unreachable target leaves the cursor short and fails the assert below.
		for (int i = 0; i < 12 && cursor(g, screen) != entry; i++) {
			tap(g, cursor(g, screen) < entry ? Emulator.DOWN : Emulator.UP);
		}
		assertEquals("cursor of screen " + screen, entry, cursor(g, screen));
		tap(g, Emulator.FIRE);
	}

	/**
	 * Presses and releases a key, each held until the game has drawn two frames, so that a slow frame
	 * (players made again after an interruption) loses no press.
	 */
	private static void tap(Emulator g, int key) {
		// The canvas is taken before the press so the release reaches the same object even after a
		// confirmed exit clears CMIDlet.game.
		Object canvas = g.game();
		long pressed = ticks(g);
		g.call(canvas, "keyPressed", key);
		// The null check ends the wait at once when the press ended the game, since its ticks
		// stop.
		g.waitFor(5000, () -> ticks(g) >= pressed + 2 || g.get("CMIDlet", "game") == null);
		g.call(canvas, "keyReleased", key);
		long released = ticks(g);
		g.waitFor(5000, () -> ticks(g) >= released + 2 || g.get("CMIDlet", "game") == null);
	}

	/** Covers the game with another screen and shows it again, as an incoming call would. */
	private static void interrupt(Emulator g) throws Exception {
		Object display = g.call("javax.microedition.lcdui.Display", "getDisplay", g.get("CMIDlet", "instance"));
		// The Form class comes through the game's own class loader, the same lcdui classes as the
		// Display it is handed to.
		Object call = Class.forName("javax.microedition.lcdui.Form", true, g.game().getClass().getClassLoader())
				.getConstructor(String.class).newInstance("call");
		g.call(display, "setCurrent", call);
		g.frames(10);
		g.call(display, "setCurrent", g.game());
		g.frames(10);
	}

	/** The game's one record in its record store. */
	private static byte[] record(Emulator g) {
		// Opened without creating, so a missing store fails the test through call's
		// IllegalStateException; the record read is id 1.
		Object store = g.call("javax.microedition.rms.RecordStore", "openRecordStore", "BHD", false);
		try {
			return (byte[]) g.call(store, "getRecord", 1);
		} finally {
			// Closing in finally releases the store even when getRecord fails.
			g.call(store, "closeRecordStore");
		}
	}

	private static long ticks(Emulator g) {
		return ((Number) g.get("GameState", "tickCount")).longValue();
	}

	private static int cursor(Emulator g, int screen) {
		// menuCursors holds one cursor per screen id.
		return ((byte[]) g.get("GameState", "menuCursors"))[screen];
	}

	private static byte[] flags(Emulator g, int screen) {
		return ((byte[][]) g.get("GameState", "menuFlags"))[screen];
	}

	private static String text(Emulator g, int id) {
		return (String) g.call("GameState", "text", id);
	}

	/** A pixel of the display, or -1 before the display has an image. */
	private static int rgb(Emulator g, int x, int y) {
		try {
			// The reflective look-ups in screen() report failure as IllegalStateException, which
			// is mapped to -1.
			return g.screen().getRGB(x, y) & 0xFFFFFF;
		} catch (IllegalStateException e) {
			return -1;
		}
	}
}
