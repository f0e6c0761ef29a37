/*
 * A MIDlet that owns the game loop thread. Input and lifecycle events are packed into a small long
 * queue, and run() drains that queue under Engine.lock before each frame. On a pass where busy is
 * false, the loop advances the phase timer, calls GameLogic.tick, repaints through the canvas, and
 * sleeps for the rest of Engine.frameTime. While busy, it polls every 100 ms instead. resume()
 * builds the shared Engine objects once and then starts the thread.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameApp extends MIDlet implements Runnable {

	public boolean canStart;
	/**
	 * -1 means not paused; otherwise this is the time pausing began.
	 */
	public long pausedAt = -1;
	/**
	 * Holds a base time, so that now minus elapsed gives the game clock in milliseconds.
	 */
	private long elapsed;
	public volatile boolean busy;
	private long lastInput;
	public boolean redraw;
	public String label = "";
	public Thread thread;
	public boolean refreshed;
	public volatile boolean quit;
	public boolean ended;
	/**
	 * Fixed room for 8 pending events; queued counts how many are valid from index 0.
	 */
	public long[] queue;
	public int queued;
	public boolean hidden;
	public volatile boolean dirty;

	public GameApp() {
		this.elapsed = System.currentTimeMillis();

		this.canStart = true;

		this.pausedAt = -1;
		this.queue = new long[8];
		this.queued = 0;
		this.busy = false;
		this.lastInput = System.currentTimeMillis();
		this.redraw = false;
		this.label = "";
		this.thread = null;
		this.refreshed = false;
		this.quit = false;
		this.ended = false;
		this.hidden = false;
		this.dirty = false;
		Engine.app = this;
	}

	public void startApp() {
		resume();
	}

	public final void resume() {
		// Adding the paused span keeps the game clock from jumping. For example, a pause at 10000
		// and a resume at 13000 add 3000 to elapsed.
		if (this.pausedAt != -1) {
			this.elapsed += System.currentTimeMillis() - this.pausedAt;
			this.pausedAt = -1;
		}
		// run() clears canStart, so later calls never build a second thread or a second set of
		// engine objects.
		if ((this.thread == null) && this.canStart) {
			this.thread = new Thread(this);

			// GameState must exist before GameFlow is built, because the Phase constructor writes
			// Engine.state.phase.
			Engine.state = new GameState();
			Engine.state.app = this;

			// The screen is created before GameCanvas, whose constructor copies Engine.screen into
			// its drawing target.
			Engine.screen = new Engine(Engine.createSurface(240, 320));
			Engine.game = new GameFlow();
			Engine.canvas = new GameCanvas();
			Sprite.setDrawer(Engine.canvas);

			Engine.needsRepaint = true;

			Display.getDisplay(this).setCurrent(Engine.canvas);
			this.thread.start();
		} else if (this.dirty || this.busy) {
			// Once running, a resume while dirty or busy is handed to the game thread as event 6.
			Engine.postEvent((short) 6, (short) 0, (short) 0, this);
		}
	}

	public void pauseApp() {
		Engine.pause(this);
	}

	public void destroyApp(boolean unconditional) {
		// Only sets the flag; run() stops at its next check.
		if (!this.quit) {
			this.quit = true;
		}
	}

	public void run() {
		Engine.canvas.ready = true;
		// Stops any later resume() from creating a second thread.
		this.canStart = false;
		while (!this.quit) {
			long t = System.currentTimeMillis();
			int ms = 0;
			synchronized (Engine.lock) {
				while (this.queued > 0) {
					short type;
					int arg;
					synchronized (this.queue) {
						// entry: event type in the top 16 bits, argument in the next 32
						long entry = this.queue[0];
						type = (short) (entry >>> 48);
						arg = (int) ((entry & 0xffffffff0000L) >>> 16);
						// Shifts every entry left to drop the head; the last slot keeps its old
						// value, but queued limits what is read.
						if (this.queued > 1) {
							for (int i = 0; i < this.queue.length - 1; i++) {
								this.queue[i] = this.queue[i + 1];
							}
						}
						this.queued -= 1;
					}

					switch (type) {
					case 1:
						Engine.keyDown(arg);
						break;
					case 2:
						Engine.keyUp(arg);
						break;
					case 3:
						if (Engine.game.currentKey != arg) {
							Engine.updateKey(arg, false, Engine.game);
						}
						break;
					case 4:
						Engine.updateKey(arg, true, Engine.game);
						break;
					case 5:
						// Setting busy makes the loop skip ticking and fall into the 100 ms
						// polling branch.
						this.dirty = false;
						this.busy = true;
						Phase pausing = Engine.state.phase;
						if (pausing.active) {
							pausing.active = false;
							pausing.changed = true;

							for (int i = 0; i < pausing.pending.length; i++) {
								Engine.updateKey(pausing.pending[i], true, pausing);
							}
						}

						pausing = Engine.state.phase;
						if (!(pausing.paused)) {
							pausing.paused = true;
							// Records when the pause began, so event 6 can subtract it.
							pausing.times[1] = System.currentTimeMillis();

							// The suspended flag ensures GameLogic.suspend runs once per pause.
							if (!(((GameFlow) pausing).suspended)) {
								GameLogic.suspend();
								((GameFlow) pausing).suspended = true;
							}
						}
						break;
					case 6:
						this.lastInput = System.currentTimeMillis();

						if (this.busy) {
							Phase resuming = Engine.state.phase;
							if (!(resuming.active)) {
								resuming.active = true;
								resuming.changed = true;
							}
							resuming = Engine.state.phase;
							if (resuming.paused) {
								resuming.paused = false;
								// Shifts the phase start by the paused span. For example, a pause
								// at 5000 and a resume at 7000 add 2000 to times[0].
								resuming.times[0] = resuming.times[0]
										+ (System.currentTimeMillis() - resuming.times[1]);
								resuming.times[1] = 0;

								GameFlow g = (GameFlow) resuming;
								if (g.suspended) {
									g.pausedTime = g.pausedTime
											+ (System.currentTimeMillis() - g.frameStart);

									FrameContext s = Engine.currentGame().frame;
									// Zeroes the frame counters so no cooldown or step carries
									// over from before the pause.
									s.cooldown = 0;
									s.accumulated = 0;
									s.stepX = 0;
									s.stepY = 0;

									g.suspended = false;
									GameLogic.resume();
								}
							}

							Engine.rootNode();

							Engine.restore(this.redraw);

							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
							}

							this.busy = false;
							// Makes paint request one more full repaint after the resume.
							this.refreshed = true;
						}
						break;
					case 7:
						Engine.needsRepaint = true;
						Engine.state.phase.changed = true;
						break;
					case 8:
						Phase ending = Engine.state.phase;
						if (ending.ended == false) {
							ending.ended = true;
						}
						Engine.exit(Engine.app);
						break;
					default:
						break;
					}
				}
			}

			if (!(this.busy)) {
				synchronized (Engine.lock) {
					GameCanvas canvas = Engine.canvas;
					// The game clock freezes at pausedAt while paused and otherwise runs as now
					// minus elapsed.
					int current = (this.pausedAt == -1) ? (int) (System
							.currentTimeMillis() - this.elapsed)
							: (int) (this.pausedAt - this.elapsed);

					int diff = current - canvas.lastTime;

					Phase phase = Engine.state.phase;
					if (phase.frames != 0) {
						// Integer.MAX_VALUE acts as a reset sentinel that sets the timer to -350.
						// Otherwise the timer grows by each frame's diff and drops to 0 once it
						// passes 150.
						if (phase.timer == Integer.MAX_VALUE) {
							phase.timer = -350;
						} else {
							phase.timer = phase.timer + diff;
							if (phase.timer > 150) {
								phase.timer = 0;
							}
						}
					}

					GameFlow asFlow = (GameFlow) phase;
					FrameContext stats = asFlow.frame;

					asFlow.frameStart = System.currentTimeMillis();

					GameLogic.tick();

					asFlow.updated = true;
					if (stats.cooldown > 0) {
						stats.cooldown--;
					}
					stats.stepX = 0;
					stats.stepY = 0;

					canvas.lastTime = current;

					Engine.needsRepaint = true;
				}

				if (this.quit) {
					return;
				}

				// For 2 seconds after event 6 updates lastInput, every frame is forced to repaint.
				if (t - this.lastInput < 2000) {
					Engine.needsRepaint = true;
					Engine.state.phase.changed = true;
				}

				if (Engine.needsRepaint && Engine.state.phase.changed) {
					Engine.canvas.repaint();
					try {
						Engine.canvas.serviceRepaints();
					} catch (Exception e) {
					}
				}

				ms = (int) (System.currentTimeMillis() - t);

				// The thread sleeps at least 1 ms even when a frame overruns. For example, with
				// frameTime 50 and ms 70, wait becomes 1.
				long wait = Engine.frameTime - ms;
				try {
					if (wait < 1) {
						wait = 1;
					}
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			} else {
				// After hideNotify set hidden, the canvas reappearing triggers resume() from this
				// thread.
				if (this.hidden && Engine.canvas.isShown()) {
					this.hidden = false;
					resume();
				}

				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	}
}
