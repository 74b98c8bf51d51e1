import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A loaded stage: units walk the routes their move orders give, and the HUD keeps to its strip. */
public class StageTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private Emulator game;

	@Before
	public void firstTeamStage() throws Exception {
		game = new Emulator(home.getRoot());
		game.toMainMenu();
		game.set("GameState", "musicOn", Boolean.FALSE); // the hints option off
		game.playStage(1);
	}

	@After
	public void close() {
		game.close();
	}

	private int x(Object object) {
		return ((Number) game.get(game.get(object, "anim"), "y")).intValue();
	}

	private int y(Object object) {
		return ((Number) game.get(game.get(object, "anim"), "x")).intValue();
	}

	@Test
	public void moveOrderWalksRoundTheWall() {
		Object unit = ((Object[]) game.get("LevelMap", "objects"))[0];
		Object pointer = game.get("GameState", "playerUnit");
		// The wall of column 12 (x 132..142) is open only below row 21 (y 231).
		while (x(pointer) < 165) {
			game.hold(Emulator.RIGHT, 4);
		}
		int targetX = x(pointer), targetY = y(pointer);
		assertEquals("move look", 0, ((Number) game.get(game.get(pointer, "anim"), "sequence")).intValue());
		game.press(Emulator.FIRE);
		int[] lowest = { 0 };
		assertTrue("the unit reaches the pointer", game.waitFor(40000, () -> {
			lowest[0] = Math.max(lowest[0], y(unit));
			return Math.abs(x(unit) - targetX) <= 4 && Math.abs(y(unit) - targetY) <= 4;
		}));
		assertTrue("through the gap below row 21", lowest[0] > 231);
	}

	@Test
	public void hudKeepsToItsStrip() {
		game.frames(10);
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
		assertTrue("three portraits", inStrip >= 3 * 64);
	}
}
