import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The orders of the first team stage (stage 1), each given with the game's own keys: units and
 * targets are placed near each other by reflection, the pointer is put on the target, and fire gives
 * the order its look offers. Level 0's team objects: 0 soldier, 1 scout, 2 engineer, 3 patrolling
 * guard, 4 guard, 5 waiting guard (kind 2, which hurts only its target), 6 mine, 7 prisoner.
 */
public class PlayTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private Emulator game;

	@Before
	public void firstTeamStage() throws Exception {
		game = new Emulator(home.getRoot());
		game.toMainMenu();
		game.set("GameState", "hintsOn", Boolean.FALSE);
		game.playStage(1);
	}

	@After
	public void close() {
		game.close();
	}

	private void place(Object object, int x, int y) {
		game.call(object, "setPosition", x, y);
	}

	private int health(int index) {
		return ((Number) game.get(game.object(index), "health")).intValue();
	}

	private int look() {
		return ((Number) game.get(game.get(game.get("GameState", "pointerUnit"), "anim"), "sequence")).intValue();
	}

	private int supply(String field) {
		return ((Number) game.get("GameObject", field)).intValue();
	}

	/** Puts the pointer on a spot and waits for the look the game gives it there. */
	private void point(int x, int y, int look) {
		place(game.get("GameState", "pointerUnit"), x, y);
		assertTrue("look " + look + ", not " + look(), game.waitFor(2000, () -> look() == look));
	}

	/** Key 0 until the unit of the given index is active. */
	private void select(int index) {
		while (game.num("activeIndex") != index) {
			game.press(Emulator.KEY0);
		}
		game.waitFor(2000, () -> !game.flag("pathActive"));
	}

	@Test
	public void moveOrderWalksRoundTheWall() {
		Object unit = game.object(0);
		Object pointer = game.get("GameState", "pointerUnit");
		// The wall of column 12 (x 132..142) is open only below row 21 (y 231).
		while (game.x(pointer) < 165) {
			game.hold(Emulator.RIGHT, 4);
		}
		int targetX = game.x(pointer), targetY = game.y(pointer);
		assertEquals("move look", 0, look());
		game.press(Emulator.FIRE);
		int[] lowest = { 0 };
		assertTrue("the unit reaches the pointer", game.waitFor(40000, () -> {
			lowest[0] = Math.max(lowest[0], game.y(unit));
			return Math.abs(game.x(unit) - targetX) <= 4 && Math.abs(game.y(unit) - targetY) <= 4;
		}));
		assertTrue("through the gap below row 21", lowest[0] > 231);
	}

	@Test
	public void hudKeepsToItsStripWhicheverUnitIsActive() {
		game.frames(10);
		for (int active : new int[] { 0, 2 }) {
			select(active);
			// the whole strip drawn again, as after a ticker: no panel covers another
			redrawStrip();
			BufferedImage screen = game.screen();
			int inStrip = 0;
			for (int y = 0; y < 208; y++) {
				for (int x = 0; x < 208; x++) {
					// the unit portraits' placeholder colour is the HUD's own
					if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x80A0FF) {
						assertFalse("HUD at " + x + "," + y, y < 175);
						inStrip++;
					}
				}
			}
			assertTrue("three portraits with unit " + active + " active", inStrip >= 3 * 64);
		}
	}

	@Test
	public void moveOrderIgnoresTheSameSpotAndAWall() {
		Object unit = game.object(0);
		place(game.get("GameState", "pointerUnit"), 80, 100);
		game.press(Emulator.DOWN); // a moved pointer asks for a route
		assertTrue(game.waitFor(2000, () -> look() == 0));
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(5000, () -> game.y(unit) > 100 && ((Number) game.get(unit, "state")).intValue() == 0));
		place(unit, 30, 35);
		game.press(Emulator.FIRE);
		game.frames(10);
		assertEquals("the same spot again", 30, game.x(unit));
		place(game.get("GameState", "pointerUnit"), 137, 60);
		game.press(Emulator.DOWN);
		assertTrue("blocked look on the wall", game.waitFor(2000, () -> look() == 1));
		game.press(Emulator.FIRE);
		game.frames(10);
		assertEquals(30, game.x(unit));
	}

	@Test
	public void closeAttackWalksUpAndStrikes() {
		place(game.object(5), 60, 225);
		place(game.object(0), 60, 255);
		point(60, 225, 2);
		game.press(Emulator.FIRE);
		assertTrue("a 60-point blow", game.waitFor(5000, () -> health(5) == 128 - 60));
	}

	@Test
	public void soldierFireSpendsAmmunitionAndHurts() {
		place(game.object(5), 60, 225);
		place(game.object(0), 60, 300);
		point(60, 225, 3);
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(2000, () -> health(5) < 128));
		assertEquals(99, supply("baseLimitB"));
		// the soldier's panel shows 99 alone, as a panel drawn fresh does
		int[] shown = soldierPanel();
		redrawStrip();
		assertArrayEquals(soldierPanel(), shown);
	}

	/** Has the HUD strip drawn whole on the next frames, as drawHud does after a ticker. */
	private void redrawStrip() {
		game.set("GameState", "redrawMenu", true);
		game.set("GameState", "redrawHud", true);
		game.frames(3);
	}

	/** The soldier's portrait, ammunition fill and number, left of its health bar. */
	private int[] soldierPanel() {
		return game.screen().getRGB(1, 176, 26, 18, null, 0, 26);
	}

	@Test
	public void scoutFiresWhileFireIsHeldAndLooksBeyondTheScreen() {
		select(1);
		place(game.object(5), 60, 180);
		place(game.object(1), 60, 330);
		point(60, 180, 4);
		game.hold(Emulator.FIRE, 24);
		int left = supply("baseCountB");
		assertTrue("two shots or more: " + left, left <= 23);
		assertTrue(game.object(5) == null || health(5) < 128);
		// the pointer goes past the screen's edge; the camera follows it there, fire does nothing and
		// key 0 brings the view back to the scout
		place(game.object(1), 60, 60);
		assertTrue(game.waitFor(10000, () -> {
			game.hold(Emulator.DOWN, 4);
			return game.flag("edgeScroll");
		}));
		assertTrue(game.num("cameraY") > 60);
		game.press(Emulator.FIRE);
		assertEquals(left, supply("baseCountB"));
		game.press(Emulator.KEY0);
		assertEquals(1, game.num("activeIndex"));
		assertTrue(game.waitFor(2000, () -> !game.flag("edgeScroll") && game.num("cameraY") == 0));
	}

	@Test
	public void strikeSpendsOneChargeAtATimeAndDestroysTheTarget() {
		select(2);
		place(game.object(5), 60, 225);
		place(game.object(2), 60, 300);
		point(60, 225, 5);
		game.press(Emulator.FIRE);
		game.press(Emulator.FIRE);
		assertEquals("one strike at a time", 3, supply("baseCountD"));
		assertTrue("the blast", game.waitFor(5000, () -> game.object(5) == null));
	}

	@Test
	public void engineerClearsTheMine() {
		select(2);
		place(game.object(2), 45, 250);
		point(45, 300, 6);
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(5000, () -> game.object(6) == null));
		assertEquals(1, game.num("killedCount"));
	}

	@Test
	public void engineerHealsADamagedAllyOnly() {
		select(2);
		place(game.object(4), 300, 200); // out of the way
		place(game.object(2), 45, 250);
		place(game.object(0), 90, 250);
		game.frames(3);
		// a full-health ally offers no heal
		place(game.get("GameState", "pointerUnit"), 90, 248);
		game.frames(5);
		assertFalse(look() == 7);
		game.set(game.object(0), "health", 300);
		point(90, 248, 7);
		game.press(Emulator.FIRE);
		assertTrue("200 points", game.waitFor(5000, () -> health(0) == 500));
		assertEquals(3, supply("charges"));
		// a heal waits while the engineer walks; lost on the way after key 0, it gives none, and play goes on
		game.set(game.object(0), "health", 300);
		place(game.object(0), 45, 150);
		assertTrue(game.waitFor(3000, () -> ((Number) game.get(game.object(2), "timer")).intValue() == 0));
		point(45, 148, 7);
		game.press(Emulator.FIRE);
		game.press(Emulator.KEY0);
		game.set(game.object(2), "health", 0);
		assertTrue(game.waitFor(3000, () -> game.object(2) == null));
		int x = game.x(game.get("GameState", "pointerUnit"));
		game.hold(Emulator.LEFT, 6);
		assertTrue("the pointer still moves", game.x(game.get("GameState", "pointerUnit")) != x);
		assertEquals(300, health(0));
	}

	@Test
	public void useFreesThePrisoner() {
		place(game.object(0), 280, 290);
		point(300, 305, 8);
		game.press(Emulator.FIRE);
		assertTrue(game.waitFor(5000, () -> game.object(7) == null));
		assertEquals(1, game.num("killedCount"));
	}

	@Test
	public void enemiesPatrolSpotAttackAndDieWithAKillNotice() {
		Object guard = game.object(3);
		int startY = game.y(guard);
		place(game.object(0), 190, 150);
		assertTrue("it patrols towards the unit, spots it and fires",
				game.waitFor(10000, () -> health(0) < 512));
		assertTrue(game.y(guard) > startY);
		point(game.x(guard), game.y(guard), 3);
		while (game.object(3) != null && supply("baseLimitB") > 80) {
			game.press(Emulator.FIRE);
			game.frames(3);
		}
		assertNull(game.object(3));
		assertTrue("the kill ticker", game.num("msgState") > 0);
	}
}
