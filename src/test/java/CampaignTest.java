import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The campaign from start to end: the twelve stages' data, the stage end (wipe, scoring, results),
 * saved progress across restarts, failure and retry, the high-score entry at the end, stage select
 * and the pause menu. The first stage is won with the keys alone; elsewhere a quick win marks the
 * stage's targets finished, so that the game's own removal pass (onObjectRemoved) and stage end run on
 * them; a quick loss takes the party's health, so that the units die through their own update.
 */
public class CampaignTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Emulator game;

	@After
	public void close() {
		if (game != null) {
			game.close();
		}
	}

	@Test
	public void everyStageLoadsReachesPlayAndIsWon() throws Exception {
		start(() -> game.set("GameState", "unlockedStages", (byte) 12));
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.expectScreen(3);
		for (int stage = 0; stage < 12; stage++) {
			String at = "stage " + stage;
			if (stage > 0) {
				game.press(Emulator.DOWN);
			}
			game.press(Emulator.FIRE);
			game.expectScreen(17);
			game.press(Emulator.FIRE);
			waitForPlay();
			assertEquals(at, stage, game.num("stageIndex"));
			assertTrue(at, (short) game.get("LevelMap", "mapWidth") >= 20 && (short) game.get("LevelMap", "mapHeight") >= 17);
			assertTrue(at + " has a routing graph", (byte) game.get("LevelMap", "pathSize") > 1);
			Object[] objects = objects();
			if (stage % 2 == 0) {
				assertEquals(at, 1, game.num("playerCount"));
				assertEquals(at + " flies the kind-3 unit", 3, num(objects[0], "kind"));
			} else {
				assertEquals(at, 3, game.num("playerCount"));
				for (int i = 0; i < 3; i++) {
					assertEquals(at + " party first", 0, num(objects[i], "type"));
					assertEquals(at + " party first", i, num(objects[i], "kind"));
				}
				// wall A runs down column 12 (x 132-142) above its gap
				assertTrue(at + " wall is solid", (int) game.call("LevelMap", "maskAt", 137, 100) != 0);
				assertEquals(at + " floor is free", 0, (int) game.call("LevelMap", "maskAt", 100, 100));
			}
			assertTrue(at + " has targets", game.num("spawnedCount") > 0);
			assertEquals(at, game.num("playerCount"), game.num("livingAllies"));
			winQuickly();
			assertTrue(at + " won", playUntil(20000, () -> game.menu() == 15));
			assertEquals(at, 2, game.num("gameMode"));
			game.press(Emulator.FIRE);
			game.expectScreen(3);
		}
	}

	@Test
	public void newCampaignWinsStageZeroSavesAndContinuesAfterRestart() throws Exception {
		start(() -> { });
		game.press(Emulator.FIRE);
		game.expectScreen(16);
		game.press(Emulator.UP);
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		assertEquals(0, game.num("stageIndex"));
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(10000, () -> game.num("screenState") == 4 && game.num("stage") > 10));
		assertTrue("progress bar", count(game.screen(), 0x00FF00, 180) > 100);
		waitForPlay();
		assertEquals(3, num(objects()[0], "kind"));
		assertTrue("every target shot down", shootDownTheTargets());
		assertTrue("wipe", playUntil(5000, () -> game.num("screenState") == 6));
		game.frames(8);
		assertTrue("wipe bands", count(game.screen(), 0x735B2E, 0) > 5000);
		game.expectScreen(15);
		int score = game.num("score");
		assertTrue(score > 500);
		assertEquals(score, game.num("totalScore"));
		assertEquals(1, game.num("savedStage"));
		assertEquals(2, game.num("unlockedStages"));
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		assertEquals(1, game.num("stageIndex"));
		game.press(Emulator.FIRE);
		waitForPlay();
		assertEquals(3, game.num("livingAllies"));
		quitFromPause();
		game.close();

		game = new Emulator(home.getRoot());
		game.expectScreen(1);
		game.press(Emulator.DOWN);
		pressFor(Emulator.FIRE, 2);
		assertEquals("continue preselected", 1, ((byte[]) game.get("GameState", "menuCursors"))[2]);
		assertEquals(score, game.num("totalScore"));
		assertEquals(2, game.num("unlockedStages"));
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		assertEquals(1, game.num("stageIndex"));
		game.press(Emulator.SOFT_RIGHT);
		game.expectScreen(2);
		// a new campaign over this one asks first, then enters the old run into the table
		game.press(Emulator.UP);
		game.press(Emulator.FIRE);
		game.expectScreen(19);
		game.press(Emulator.FIRE);
		game.expectScreen(16);
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		assertEquals(0, game.num("stageIndex"));
		assertEquals(0, game.num("totalScore"));
		int rank = java.util.Arrays.asList(scoreNames()).indexOf("BAAA");
		assertTrue(rank >= 0);
		assertEquals(String.valueOf(score), ((String[]) game.get("GameState", "scoreValues"))[rank]);
	}

	@Test
	public void failedStageRetriesAndQuitsWithProgressKept() throws Exception {
		continueAt(3, 700);
		failQuickly();
		game.expectScreen(14);
		assertEquals(4, game.num("gameMode"));
		assertEquals(3, game.num("savedStage"));
		assertEquals(700, game.num("totalScore"));
		game.press(Emulator.FIRE);
		waitForPlay();
		assertEquals("retry brings the party back", 3, game.num("livingAllies"));
		assertEquals(0, game.num("gameMode"));
		failQuickly();
		game.expectScreen(14);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.expectScreen(10);
		game.press(Emulator.FIRE);
		game.expectScreen(2);
		assertNull(game.get("GameState", "level"));
		assertEquals(3, game.num("savedStage"));
		assertEquals(4, game.num("unlockedStages"));
		assertEquals(700, game.num("totalScore"));
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		game.press(Emulator.FIRE);
		waitForPlay();
		assertEquals(3, game.num("stageIndex"));
	}

	@Test
	public void lastStageEndsTheCampaignInTheHighScoreTable() throws Exception {
		continueAt(11, 4000);
		game.set("GameState", "playerName", "ZED ");
		winQuickly();
		assertTrue(playUntil(20000, () -> game.menu() == 15));
		int total = game.num("totalScore");
		assertEquals(4000 + game.num("score"), total);
		assertEquals(-1, game.num("savedStage"));
		game.press(Emulator.FIRE);
		game.expectScreen(18);
		game.press(Emulator.FIRE);
		game.expectScreen(9);
		assertEquals("ZED ", scoreNames()[0]);
		assertEquals(String.valueOf(total), ((String[]) game.get("GameState", "scoreValues"))[0]);
		game.press(Emulator.SOFT_RIGHT);
		game.expectScreen(2);
		assertEquals("continue hidden", 16, ((byte[][]) game.get("GameState", "menuFlags"))[2][1]);
		game.close();

		game = new Emulator(home.getRoot());
		game.expectScreen(1);
		assertEquals("ZED ", scoreNames()[0]);
		assertEquals(-1, game.num("savedStage"));
		assertEquals(0, game.num("totalScore"));
	}

	@Test
	public void stageSelectLeavesTheCampaignAndTableAlone() throws Exception {
		start(() -> {
			setProgress(2, 1500);
			game.set("GameState", "starCount", (byte) 1);
		});
		String[] names = scoreNames().clone();
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.expectScreen(3);
		byte[] shown = ((byte[][]) game.get("GameState", "menuFlags"))[3];
		assertArrayEquals(new byte[] { 1, 1, 1, 16 }, java.util.Arrays.copyOf(shown, 4));
		game.press(Emulator.DOWN);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		game.press(Emulator.FIRE);
		waitForPlay();
		assertFalse(game.flag("hasSave"));
		winQuickly();
		assertTrue(playUntil(20000, () -> game.menu() == 15));
		game.press(Emulator.FIRE);
		game.expectScreen(3);
		assertEquals(2, game.num("savedStage"));
		assertEquals(3, game.num("unlockedStages"));
		assertEquals(1500, game.num("totalScore"));
		assertEquals(1, game.num("starCount"));
		assertArrayEquals(names, scoreNames());
		game.press(Emulator.SOFT_RIGHT);
		game.expectScreen(2);
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		assertEquals(2, game.num("stageIndex"));
	}

	@Test
	public void endMissionInThePauseMenuScoresTheStageAsKey0Does() throws Exception {
		continueAt(1, 0);
		for (Object o : objects()) {
			if (target(o) && (num(o, "flags") & 0x10) == 0) {
				game.set(o, "finished", true);
			}
		}
		assertTrue("targets down, the shield stands", playUntil(5000, () -> game.num("gameMode") == 1));
		game.press(Emulator.SOFT_LEFT);
		game.expectScreen(8);
		game.press(Emulator.DOWN);
		int kills = game.num("score");
		game.press(Emulator.FIRE);
		assertTrue("wipe", game.waitFor(3000, () -> game.num("screenState") == 6));
		game.expectScreen(15);
		assertTrue("time and units booked", game.num("score") > kills + 300);
		assertEquals(game.num("score"), game.num("totalScore"));
		assertEquals(2, game.num("stageIndex"));
	}

	@Test
	public void pauseFreezesPlayResumesAndQuits() throws Exception {
		start(() -> { });
		game.playStage(3);
		Object patrol = objects()[3];
		game.press(Emulator.SOFT_LEFT);
		game.expectScreen(8);
		int y = position(patrol);
		game.frames(15);
		assertEquals("frozen while paused", y, position(patrol));
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(2000, () -> game.num("screenState") == 2));
		assertTrue("moves again", game.waitFor(2000, () -> position(patrol) != y));
		game.press(Emulator.SOFT_RIGHT);
		game.expectScreen(8);
		for (int i = 0; i < 3; i++) {
			game.press(Emulator.DOWN);
		}
		game.press(Emulator.FIRE);
		game.expectScreen(10);
		game.press(Emulator.SOFT_RIGHT);
		game.expectScreen(8);
		quitFromPauseMenu();
		assertNull(game.get("GameState", "level"));
	}

	/** First start with the campaign saved at the given stage, continued into play. */
	private void continueAt(int stage, int total) throws Exception {
		start(() -> setProgress(stage, total));
		game.press(Emulator.FIRE);
		game.expectScreen(17);
		game.press(Emulator.FIRE);
		waitForPlay();
	}

	/** Progress fields as persist reads them, set before the main menu opens. */
	private void setProgress(int stage, int total) {
		game.set("GameState", "savedStage", (byte) stage);
		game.set("GameState", "stageIndex", (byte) stage);
		game.set("GameState", "unlockedStages", (byte) (stage + 1));
		game.set("GameState", "totalScore", (short) total);
	}

	private void waitForPlay() {
		assertTrue(game.waitFor(20000, () -> game.num("screenState") == 2));
		game.frames(3);
	}

	/** Waits for a condition in play, closing any tutorial hint that freezes the stage meanwhile. */
	private boolean playUntil(long millis, java.util.function.BooleanSupplier condition) {
		return game.waitFor(millis, () -> {
			if (game.num("screenState") == 2 && game.flag("messageShown")) {
				game.press(Emulator.FIRE);
			}
			return condition.getAsBoolean();
		});
	}

	/** First start: the language list and the sound question (sound off), with a setup before the main menu opens. */
	private void start(Runnable setup) throws Exception {
		game = new Emulator(home.getRoot());
		game.expectScreen(0);
		pressFor(Emulator.FIRE, 1);
		setup.run();
		game.press(Emulator.DOWN);
		pressFor(Emulator.FIRE, 2);
	}

	/** Presses a key until the screen opens, for a press that may land before the screen reads keys. */
	private void pressFor(int key, int screen) {
		for (int i = 0; i < 3 && game.menu() != screen; i++) {
			game.press(key);
			game.waitFor(2000, () -> game.menu() == screen);
		}
		game.expectScreen(screen);
	}

	private void quitFromPause() {
		game.press(Emulator.SOFT_LEFT);
		game.expectScreen(8);
		quitFromPauseMenu();
	}

	/** Pause menu: resume, (end mission), options, help, quit mission, exit. */
	private void quitFromPauseMenu() {
		for (int i = 0; i < 3; i++) {
			game.press(Emulator.DOWN);
		}
		game.press(Emulator.FIRE);
		game.expectScreen(10);
		game.press(Emulator.FIRE);
		game.expectScreen(2);
	}

	/**
	 * Plays a gunship stage with the keys alone: the arrows steer the probe onto the nearest target on
	 * the screen, and fire is held while the probe is over one (the game reads one key at a time).
	 */
	private boolean shootDownTheTargets() {
		int[] held = { 0 };
		boolean won = playUntil(150000, () -> {
			Object pointer = game.get("GameState", "pointerUnit");
			int focus = num(pointer, "partnerIndex");
			int[] offset = offsetToTarget(pointer);
			int key = offset == null ? 0 : focus >= 0 && target(objects()[focus]) ? Emulator.FIRE
					: Math.abs(offset[0]) > Math.abs(offset[1]) ? (offset[0] > 0 ? Emulator.RIGHT : Emulator.LEFT)
					: offset[1] != 0 ? (offset[1] > 0 ? Emulator.DOWN : Emulator.UP) : 0;
			if (key != held[0]) {
				game.call(game.game(), "keyReleased", held[0]);
			}
			game.call(game.game(), "keyPressed", held[0] = key);
			game.frames(1);
			return game.num("screenState") != 2 || remainingTargets() == 0;
		});
		game.call(game.game(), "keyReleased", held[0]);
		return won && remainingTargets() == 0;
	}

	/** From the probe to the point just above the nearest target on the screen, or null when none is on it. */
	private int[] offsetToTarget(Object pointer) {
		int[] best = null;
		for (Object o : objects()) {
			if (target(o)) {
				int dx = game.x(o) - game.x(pointer), dy = game.y(o) - 4 - game.y(pointer);
				int sx = game.x(o) - game.num("cameraX"), sy = game.y(o) - game.num("cameraY");
				if (sx >= 0 && sx < 208 && sy >= 0 && sy < 175 && (best == null || dx * dx + dy * dy < best[0] * best[0] + best[1] * best[1])) {
					best = new int[] { dx, dy };
				}
			}
		}
		return best;
	}

	private boolean target(Object o) {
		return o != null && num(o, "type") != 0 && (num(o, "flags") & 0x17) != 0;
	}

	private int remainingTargets() {
		int n = 0;
		for (Object o : objects()) {
			n += target(o) ? 1 : 0;
		}
		return n;
	}

	/** Marks every target and shield finished; the next frame removes them through onObjectRemoved. */
	private void winQuickly() {
		for (Object o : objects()) {
			if (target(o)) {
				game.set(o, "finished", true);
			}
		}
	}

	private void failQuickly() {
		for (int i = 0; i < game.num("playerCount"); i++) {
			game.set(objects()[i], "health", -1);
		}
	}

	private Object[] objects() {
		return (Object[]) game.get("LevelMap", "objects");
	}

	private String[] scoreNames() {
		return (String[]) game.get("GameState", "scoreNames");
	}

	private int position(Object unit) {
		Object anim = game.get(unit, "anim");
		return num(anim, "y") * 1000 + num(anim, "x");
	}

	private int num(Object target, String field) {
		return ((Number) game.get(target, field)).intValue();
	}

	/** Pixels of about one colour (the display may drop low bits) in the rows from y down. */
	private static int count(BufferedImage image, int rgb, int y) {
		int n = 0;
		for (int j = y; j < image.getHeight(); j++) {
			for (int i = 0; i < image.getWidth(); i++) {
				int p = image.getRGB(i, j);
				n += Math.abs((p >> 16 & 255) - (rgb >> 16)) < 8 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 8
						&& Math.abs((p & 255) - (rgb & 255)) < 8 ? 1 : 0;
			}
		}
		return n;
	}
}
