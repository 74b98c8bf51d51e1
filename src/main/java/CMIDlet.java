import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	public static GameState game = null;
	public static MidiPlayer player;

	/**
	 * GameState is built first; the MidiPlayer constructor takes it.
	 */
	public CMIDlet() {
		instance = this;
		game = new GameState();
		player = new MidiPlayer(game);
		player.start();
	}

	/**
	 * The constructor has made the canvas current; a resume after pauseApp shows it again, as the
	 * platform's showNotify would.
	 */
	public final void startApp() {
		if (GameState.paused) {
			game.showNotify();
		}
		MidiPlayer.closed = false;
	}

	/**
	 * An interruption hides the canvas, as the platform's hideNotify would.
	 */
	public final void pauseApp() {
		game.hideNotify();
		GameState.suspend();
		MidiPlayer.shutdown();
	}

	/**
	 * Clears the static references so the state and player can be collected.
	 */
	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent( null );
		this.notifyDestroyed();
		game = null;
		player = null;
	}


}
