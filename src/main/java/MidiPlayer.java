/*
 * Plays MIDI tracks on its own thread. Callers post requests through the synchronized requestTrack
 * and requestRelease, and run polls the volatile flags until GameState.stopRequested, handling a
 * release before a pending track. Players are built once from GameState.streams, one per track
 * index, realized and given their volume from volumeLevels. closePlayers discards them, so the
 * next request rebuilds them. Each media failure appends a digit to errorLog instead of
 * propagating.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer extends Thread {

	public static Player currentPlayer = null;
	public static Player[] players;
	public static volatile int trackIndex = 0;
	/**
	 * Index of the last track that started successfully; -1 means none, so the first request never
	 * matches it.
	 */
	public static int lastTrackIndex = -1;
	public static volatile boolean loop;
	public static volatile boolean releasePending = false;
	public static volatile boolean pending = false;
	// Collects single-digit codes of the media operations that failed
	public static String errorLog;
	public static boolean closed = false;
	/**
	 * Volume per track index; needs at least streamCount entries.
	 */
	public static int[] volumeLevels = new int[] { 60, 60, 60, 60, 80, 80 };

	static {
		errorLog = "";
	}

	public MidiPlayer(GameState game) {
	}

	public static void shutdown() {
		closed = true;
	}

	public final void destroy () {

	}

	public final void run()
	{
		while (!GameState.stopRequested) {

			// A release is handled first and also clears pending, so a track requested before the
			// release is dropped.
			if (releasePending)
			{
				releaseCurrent();
				releasePending = false;
				pending = false;
			}

			// With sound off the request stays pending and is tried again once soundOn becomes
			// true.
			if (GameState.soundOn && pending)
			{
				playTrack();
				pending = false;
			}
			Thread.yield();
		}

	}

	private static String getMimeType() {
		return "audio/midi";
	}

	public static synchronized void closePlayers() {
		if (players != null) {
			for (int i = 0; i < GameState.streamCount; i++) {
				try {
					players[i].close();
				} catch (Exception e) {
					errorLog += "2";
				}
			}
		}
		// Cleared even when some close calls failed, so requestTrack rebuilds the whole set.
		players = null;
	}

	public static synchronized void createPlayers() {
		if (GameState.streams == null) {
			GameState.loadMusic();
		}
		players = new Player[GameState.streamCount];

		try {
			for (int i = 0; i < GameState.streamCount; i++) {
				// Each stream is rewound before the player reads it, and closed once the player is
				// realized.
				GameState.streams[i].reset();
				players[i] = Manager.createPlayer(GameState.streams[i], getMimeType());
				players[i].realize();
				((VolumeControl) ((Controllable) players[i]).getControl("VolumeControl")).setLevel(volumeLevels[i]);
				GameState.streams[i].close();
				System.gc();
			}
		} catch (Exception e) {
			errorLog += "3";
		}
	}

	private static void releaseCurrent() {
		if (currentPlayer != null) {
			try {
				deallocateCurrent();
			} catch (Exception e) {
				errorLog += "1";
			}
		}
	}

	private static void deallocateCurrent() {
		if (currentPlayer != null) {
			try {
				currentPlayer.deallocate();
			} catch (Exception e) {
				errorLog += "4";
			}
		}
	}

	private static boolean prefetchCurrent() {
		if (currentPlayer != null) {
			try {
				currentPlayer.prefetch();
				return true;
			} catch (Exception e) {
				// A run of failures is logged once, so repeated requests cannot grow the log.
				if (errorLog.length() <= 0 || errorLog.charAt(errorLog.length() - 1) != '5') {
					errorLog += "5";
				}

				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean playTrack() {
		// Out-of-range or not-yet-ready requests return true without touching the current player.
		if (!GameState.soundOn || !GameState.streamsReady || trackIndex >= GameState.streamCount || trackIndex < 0) {
			return true;
		}

		if (currentPlayer != null) {
			// A started player keeps playing the same track, and another track replaces it only
			// when looping.
			if (currentPlayer.getState() == Player.STARTED) {
				// Example: with track 2 started, a request for 2 returns at once without
				// restarting, and a request for 3 with loop false returns false while track 2
				// plays on.
				if (trackIndex == lastTrackIndex) {
					return true;
				}

				if (!loop) {
					return false;
				}

				releaseCurrent();
			}

			// A prefetched player's resources are freed before switching tracks.
			if (currentPlayer.getState() == Player.PREFETCHED && trackIndex != lastTrackIndex) {
				deallocateCurrent();
			}
		}

		// The chosen player, possibly the same one, restarts from time zero; lastTrackIndex moves
		// only when start succeeds.
		currentPlayer = players[trackIndex];

		try {
			// A realized player is prefetched first; a prefetch that fails declines the request.
			if (currentPlayer.getState() == Player.REALIZED && !prefetchCurrent()) {
				return false;
			}

			currentPlayer.setMediaTime(0L);
			currentPlayer.start();
		} catch (Exception e) {
			errorLog += "0";

			return false;
		}

		lastTrackIndex = trackIndex;
		return true;
	}

	public static synchronized void requestTrack(boolean pendingValue, int track, boolean looping) {
		if (players == null) {
			createPlayers();
		}

		// A request posted while another is pending is ignored, including its track and loop flag.
		if (!pending) {
			pending = pendingValue;
			trackIndex = track;
			loop = looping;
		}
	}

	public static synchronized void requestRelease(boolean release) {
		// After shutdown a release is not queued; startApp clears closed.
		if (!closed) {
			releasePending = release;
		}
	}

}
