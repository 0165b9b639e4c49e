/*
 * Plays MIDI resources through MMAPI players on its own polling thread. Callers load players,
 * either a single one from a resource path or a numbered series of resources, and then request a
 * track. The request is stored in pendingTrack, and run() starts that track on its next 100 ms
 * poll. Synchronized methods keep the callers and the polling thread from changing players and
 * currentPlayer at the same time.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer extends Thread
{	
	public int playerCount = 0;
	public int pendingTrack = -1;
	public int loopCount;
	public Player[] players;
	public Player currentPlayer = null;
	
	public MidiPlayer() {
		playerCount = 0;
		pendingTrack = -1;
	}

	private synchronized void stopAll() {
		stopCurrent();
		if (players != null && players.length > 0) {
			for (int i = 0; i < players.length; i++) {
				try {
					players[i].stop();
					players[i].close();
				} catch (Exception e) {
				}
				players[i] = null;
			}
		}
		players = null;
		playerCount = 0;
		pendingTrack = -1;
		System.gc();
	}

	public final synchronized void playFile(String resource) {
		stopAll();
		playerCount = 1;
		players = new Player[playerCount];
		try {
			InputStream in = getClass().getResourceAsStream(resource);
			players[0] = Manager.createPlayer(in, "audio/midi");
			players[0].realize();
			players[0].prefetch();
			players[0].setLoopCount(1);
		} catch (Exception e) {
		}
		System.gc();
	}

	public final synchronized void loadTracks(String resource, int count) {
		stopAll();
		playerCount = count;
		players = new Player[playerCount];
		for (int i = 0; i < playerCount; i++) {
			try {
				System.out.println("Starting midi /" + resource + i);
				InputStream in = getClass().getResourceAsStream("/" + resource + i);
				players[i] = Manager.createPlayer(in, "audio/midi");
				players[i].realize();
				// This loop count is replaced by the requested one when startPending starts the
				// track.
				players[i].setLoopCount(1);
				System.out.println("Success");
			} catch (Exception e) {
				System.out.println("Error \\");
				System.out.println("Mem: " + Runtime.getRuntime().freeMemory());
				e.printStackTrace();
				System.out.println("Error /");
			}
		}
	}

	private synchronized void stopCurrent() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				// Deallocate returns the player to the realized state, so it can be prefetched and
				// started again on a later request.
				currentPlayer.deallocate();
			} catch (Exception e) {
			}
			currentPlayer = null;
		}
	}

	private synchronized void startPending() {
		stopCurrent();
		// A negative index or an index past the loaded players is ignored, but the request is
		// still cleared below.
		if (pendingTrack > -1 && pendingTrack < players.length) {
			currentPlayer = players[pendingTrack];
			try {
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.prefetch();
				currentPlayer.start();
			} catch (Exception e) {
				currentPlayer = null;
			}
		}
		pendingTrack = -1;
	}

	public final synchronized void queueTrack(int index, int flag) {
		scheduleTrack(index, 1, flag);
	}

	// A track index of -2 makes the thread release all players and exit
	public final synchronized void scheduleTrack(int index, int loops, int mode) {
		// Any mode other than 1 cancels the request and stops the current track. A loop count of
		// zero or less becomes -1, the MMAPI value for endless looping. Index -2 is not -1, so the
		// current track keeps playing until run() sees it.
		pendingTrack = (mode == 1) ? index : -1;
		loopCount = (loops > 0) ? loops : -1;
		if (pendingTrack == -1) {
			stopCurrent();
		}
	}

	public final synchronized boolean isPlaying() {
		try {
			if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
				return true;
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	public final void run() {
		while(true) {
			if (pendingTrack > -1) {
				startPending();
			}
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			// Checked after the sleep, so a -2 request set during the pause ends the thread on
			// this pass.
			if (pendingTrack == -2) {
				stopAll();
				break;
			}
		}
	}
}
