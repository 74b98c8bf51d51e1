import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What play shows and how it answers besides the orders: the pointer and camera, unit switching,
 * the gunship's view mode on stage 0, the hints and the notices after removals.
 */
public class PlayViewTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private Emulator game;

	private void play(int stage, boolean hints) throws Exception {
		game = new Emulator(home.newFolder());
		game.toMainMenu();
		game.set("GameState", "hintsOn", hints);
		game.playStage(stage);
	}

	@After
	public void close() {
		game.close();
	}

	private Object pointer() {
		return game.get("GameState", "pointerUnit");
	}

	@Test
	public void pointerAcceleratesStaysWithTheUnitAndKey0CyclesTheLivingUnits() throws Exception {
		play(1, false);
		int start = game.x(pointer());
		game.press(Emulator.RIGHT);
		int shortStep = game.x(pointer()) - start;
		start = game.x(pointer());
		game.hold(Emulator.RIGHT, 12);
		assertTrue("faster when held: " + shortStep + " then " + (game.x(pointer()) - start), game.x(pointer()) - start > 4 * shortStep);
		game.hold(Emulator.RIGHT, 40);
		// the soldier's left edge (30 - 6) and the pointer's right edge (+ 5) span one screen
		assertEquals(24 + 208 - 5, game.x(pointer()));
		// key 0: the camera glides to the scout, the pointer goes ahead of it
		game.call(game.object(1), "setPosition", 60, 330);
		game.press(Emulator.KEY0);
		assertEquals(1, game.num("activeIndex"));
		assertTrue(game.flag("pathActive"));
		int glide = game.num("cameraY");
		assertTrue(glide > 0 && glide < 177);
		assertTrue(game.waitFor(2000, () -> game.num("cameraY") == 177));
		assertEquals(60, game.x(pointer()));
		// a unit lost is skipped
		game.set(game.object(2), "health", 0);
		assertTrue(game.waitFor(3000, () -> game.object(2) == null));
		game.press(Emulator.KEY0);
		assertEquals(0, game.num("activeIndex"));
		assertTrue(game.waitFor(2000, () -> !game.flag("pathActive")));
		game.press(Emulator.KEY0);
		assertEquals(1, game.num("activeIndex"));
	}

	@Test
	public void gunshipAimsItsProbeFiresAndIsLostWithTheStage() throws Exception {
		play(0, false);
		game.frames(10);
		Object gunship = game.object(0);
		assertEquals(3, ((Number) game.get(gunship, "kind")).intValue());
		// the probe moves in screen space, only inside the sector beside the gunship's course
		int[] probe = { (Integer) game.get(pointer(), "probeX"), (Integer) game.get(pointer(), "probeY") };
		boolean moved = false;
		for (int key : new int[] { Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT, Emulator.UP }) {
			game.hold(key, 4);
			moved |= (Integer) game.get(pointer(), "probeX") != probe[0] || (Integer) game.get(pointer(), "probeY") != probe[1];
		}
		assertTrue(moved);
		// fire held on a guard under the pointer
		Object guard = game.object(1);
		game.call(game.game(), "keyPressed", Emulator.FIRE);
		try {
			assertTrue("the guard is shot down", game.waitFor(3000, () -> {
				if (game.object(1) != null) {
					game.call(guard, "setPosition", game.x(pointer()), game.y(pointer()) + 4);
				}
				return game.object(1) == null;
			}));
			assertTrue((Boolean) game.get("GameObject", "burning"));
		} finally {
			game.call(game.game(), "keyReleased", Emulator.FIRE);
		}
		assertTrue(game.waitFor(1000, () -> !(Boolean) game.get("GameObject", "burning")));
		// losing the gunship ends the view mode and fails the stage
		game.set(gunship, "health", 0);
		game.expectScreen(14);
	}

	@Test
	public void hintsFreezePlayUntilFireOnTheFirstStages() throws Exception {
		play(0, true);
		assertTrue("stage 0's hint", game.waitFor(6000, () -> game.flag("messageShown")));
		game.press(Emulator.KEY0);
		assertTrue("key 0 does not answer a plain hint", game.flag("messageShown"));
		game.press(Emulator.FIRE);
		assertFalse(game.flag("messageShown"));
		game.close();
		play(1, true);
		// far from the unit, the pointer calls hint 131 (bit 1)
		game.hold(Emulator.RIGHT, 8);
		assertTrue(game.waitFor(6000, () -> game.flag("messageShown")));
		assertEquals(1L, (long) (Long) game.get("GameState", "shownHints") & 1L);
		int x = game.x(pointer());
		game.hold(Emulator.LEFT, 8);
		assertEquals("play is frozen", x, game.x(pointer()));
		game.press(Emulator.FIRE);
		assertFalse(game.flag("messageShown"));
		game.hold(Emulator.LEFT, 8);
		assertTrue(game.x(pointer()) < x);
	}

	@Test
	public void lastTargetDownWithDefencesLeftOffersToEndTheStageWithKey0() throws Exception {
		play(1, false);
		// all but one of the stage's targets down; the soldier shoots the last guard
		game.set("GameState", "killedCount", (byte) (game.num("spawnedCount") - 1));
		game.call(game.object(5), "setPosition", 60, 225);
		game.call(game.object(0), "setPosition", 60, 300);
		game.call(pointer(), "setPosition", 60, 225);
		assertTrue("fire look", game.waitFor(2000, () -> ((Number) game.get(game.get(pointer(), "anim"), "sequence")).intValue() == 3));
		assertTrue(game.waitFor(10000, () -> {
			game.press(Emulator.FIRE);
			return game.object(5) == null;
		}));
		assertTrue(game.waitFor(2000, () -> game.flag("messageShown")));
		assertEquals("targets down, the shield stands", 1, game.num("gameMode"));
		game.press(Emulator.KEY0);
		assertEquals(8, game.num("gameMode"));
		game.expectScreen(15);
	}
}
