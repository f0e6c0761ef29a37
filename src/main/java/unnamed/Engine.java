package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The program's shared statics (app, state, phase, canvas, back buffer, event queue) and, as an
 * instance, the screen engine that all drawing goes through.
 */
public final class Engine {

	public static GameApp app;
	public static GameState state;
	public static Engine screen;
	public static GameFlow game;
	public static GameCanvas canvas;
	// Set by the loop, cleared by paint on the UI thread.
	public static volatile boolean needsRepaint;
	// The loop and paint hold this while they touch the game.
	public static final Object lock = new Object();
	// Frame budget in milliseconds.
	public static int frameTime = 50;
	/**
	 * Made once by createSurface; later calls hand back this same buffer.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;

	// Pass 1 of PlayerNode.playerUpdate indexes the root's children by slot, and the root has one.
	public static final int slotCount = 1;
	// Call depth per thread, indexed by threadIndex.
	public static int[] callDepth = new int[0];
	/**
	 * threads and callDepth grow together, so one index fits both.
	 */
	private static Thread[] threads = new Thread[0];
	private static PlayerNode[] nodes = new PlayerNode[0];

	// Pixels a direction key moves the game by.
	private static final int STEP = 8;

	public Graphics graphics;
	// Pending full clears of clearRect (x, y, width, height) that paint carries out.
	public int clearCount;
	public short[] clearRect = new short[4];

	public Engine(Image surface) {
		this.graphics = surface.getGraphics();
	}

	/**
	 * The screen engine's surface is the back buffer, so the canvas makes no second one.
	 */
	public static Image createSurface(int w, int h) {
		if (backBuffer == null) {
			backBuffer = Image.createImage(w, h);
			backGraphics = backBuffer.getGraphics();
		}
		return backBuffer;
	}

	/**
	 * Packs type into the top 16 bits and hi, lo into the 32 below, as run() unpacks them; a full
	 * queue drops the event.
	 */
	public static void postEvent(short type, short hi, short lo, GameApp app) {
		// The masks keep a negative lo out of hi and a negative hi out of type; the low 16 bits
		// stay 0. Type 7 with lo 7 gives 7 << 48 | 7 << 16.
		long entry = ((long) type << 48) | (((long) ((hi << 16) | (lo & 0xffff)) & 0xffffffffL) << 16);
		// Posts can come from more than one thread, so the count and its slot change under one
		// lock.
		synchronized (app.queue) {
			if (app.queued < app.queue.length) {
				app.queue[app.queued] = entry;
				app.queued += 1;
			}
		}
	}

	public static GameFlow currentGame() {
		return (GameFlow) state.phase;
	}

	/**
	 * A device key with a game action becomes game key 1..12 (the action's own number); 0 is none.
	 */
	private static int gameKey(int keyCode) {
		try {
			// MIDP throws IllegalArgumentException for a code that is no key.
			return canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public static void keyDown(int keyCode) {
		// The right soft key ends the game.
		if (keyCode == -7) {
			postEvent((short) 8, (short) 0, (short) 0, app);
			return;
		}
		int key = gameKey(keyCode);
		if (key != 0) {
			// hi is unused; lo carries the game key.
			postEvent((short) 3, (short) 0, (short) key, app);
		}
	}

	public static void keyUp(int keyCode) {
		int key = gameKey(keyCode);
		if (key != 0) {
			postEvent((short) 4, (short) 0, (short) key, app);
		}
	}

	/**
	 * A press records the key as held and current and asks the next tick for its step; a release
	 * undoes that. Key 0 is no key and changes nothing.
	 */
	public static void updateKey(int key, boolean release, Phase phase) {
		if (key == 0) {
			return;
		}
		GameFlow flow = (GameFlow) phase;
		short held = release ? 0 : (short) key;
		// Both arrays are indexed by game key, so they need more than 12 slots.
		phase.buffer[key] = held;
		phase.pending[key] = held;
		if (!release) {
			flow.currentKey = key;
		} else if (flow.currentKey == key) {
			flow.currentKey = 0;
		}
		// A release zeroes the whole axis, so letting go of LEFT while RIGHT is held also stops
		// the move.
		int step = release ? 0 : STEP;
		switch (key) {
		case Canvas.LEFT:
			flow.frame.stepX = -step;
			break;
		case Canvas.RIGHT:
			flow.frame.stepX = step;
			break;
		case Canvas.UP:
			flow.frame.stepY = -step;
			break;
		case Canvas.DOWN:
			flow.frame.stepY = step;
			break;
		default:
			break;
		}
	}

	public static void exit(GameApp midlet) {
		// Cleanup runs before notifyDestroyed, after which the MIDlet should do nothing more.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * The pause time is kept only from the first pause, so resume() skips all of it; dirty makes a
	 * resume() that comes before event 5 still post event 6.
	 */
	public static void pause(GameApp app) {
		if (app.pausedAt == -1) {
			app.pausedAt = System.currentTimeMillis();
		}
		app.dirty = true;
		postEvent((short) 5, (short) 0, (short) 0, app);
	}

	/**
	 * The next paint blacks out the whole screen; with redraw set a repaint is asked for at once.
	 */
	public static void restore(boolean redraw) {
		screen.clearRect[0] = 0;
		screen.clearRect[1] = 0;
		screen.clearRect[2] = 240;
		screen.clearRect[3] = 320;
		screen.clearCount = 1;
		if (redraw) {
			needsRepaint = true;
		}
	}

	public static synchronized short registerNode(PlayerNode node) {
		PlayerNode[] grown = new PlayerNode[nodes.length + 1];
		System.arraycopy(nodes, 0, grown, 0, nodes.length);
		grown[nodes.length] = node;
		nodes = grown;
		// A node's index is its place in nodes and does not change.
		return (short) (nodes.length - 1);
	}

	/**
	 * The listener tree of the current state, built the first time it is asked for.
	 */
	public static PlayerNode rootNode() {
		if (state.node == null) {
			// Only state.node is read afterwards; the node built here is not kept.
			new PlayerNode(1);
		}
		return state.node;
	}

	public static void enterCall() {
		int i = threadIndex(Thread.currentThread());
		// Each thread changes only its own slot.
		callDepth[i] = callDepth[i] + 1;
	}

	/**
	 * A thread keeps the index it was first given; callDepth grows with the threads.
	 */
	public static synchronized int threadIndex(Thread thread) {
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == thread) {
				return i;
			}
		}
		Thread[] grown = new Thread[threads.length + 1];
		System.arraycopy(threads, 0, grown, 0, threads.length);
		grown[threads.length] = thread;
		int[] depths = new int[grown.length];
		// The old depths are copied so threads already known keep theirs.
		System.arraycopy(callDepth, 0, depths, 0, callDepth.length);
		threads = grown;
		callDepth = depths;
		return threads.length - 1;
	}

	public static void releaseSound(Sound sound) {
		// A second release, or one with no player, does nothing.
		if (sound.player != null) {
			sound.player.close();
			sound.player = null;
		}
	}

	/**
	 * Plays the node's tune again on a new player whose events go to the root's sibling, the node
	 * that holds slots.
	 */
	public static void replay(PlayerNode node) {
		Sound tune = node.slot;
		try {
			Player player = Manager.createPlayer(
					new ByteArrayInputStream(DataStream.loadBytes(tune.resource)), "audio/midi");
			player.addPlayerListener(rootNode().sibling);
			Sound playing = new Sound(tune.resource);
			playing.player = player;
			// The previous playing sound is replaced here, not closed.
			tune.next = playing;
			player.start();
		} catch (Exception e) {
			// A failure in loading or creating the player leaves tune.next as it was, and the game
			// goes on silent.
			e.printStackTrace();
		}
	}
}
