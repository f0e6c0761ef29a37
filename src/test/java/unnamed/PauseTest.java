/*
 * Checks pausing and resuming: pauseApp must freeze the loop, drop the held key and close the
 * tune's player, and a later startApp must move the frame clock on past the pause, restart the
 * tune and leave a full-screen clear for the next paint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseStopsTheGameAndResumeRestoresIt() throws Exception {
		GameApp app = Host.startGame();
		final GameFlow flow = Engine.game;
		final Sound tune = Engine.rootNode().children[0].child.slot;
		Engine.canvas.keyPressed(-3);
		Host.await(new Host.Condition() {
			public boolean holds() {
				return flow.currentKey == Canvas.LEFT;
			}
		});
		app.pauseApp();
		Host.await(new Host.Condition() {
			public boolean holds() {
				return flow.paused;
			}
		});
		// Lets a tick already under way finish before frameStart and x are sampled.
		Thread.sleep(50);
		long frameStart = flow.frameStart;
		int x = GameLogic.x;
		Thread.sleep(300);
		assertEquals(frameStart, flow.frameStart);
		assertEquals(x, GameLogic.x);
		assertFalse(flow.active);
		assertTrue(flow.suspended);
		assertEquals(0, flow.currentKey);
		assertEquals(0, flow.pending[Canvas.LEFT]);
		assertNull(tune.next.player);

		long start = flow.times[0];
		final GameApp resumed = app;
		resumed.startApp();
		Host.await(new Host.Condition() {
			public boolean holds() {
				return !resumed.busy;
			}
		});
		// The clock must have moved on by at least the 300 ms the game sat paused.
		assertTrue(flow.times[0] - start >= 300);
		assertTrue(flow.active);
		assertFalse(flow.suspended);
		assertEquals(0, flow.frame.stepX);
		assertEquals(0, flow.frame.stepY);
		assertTrue(tune.next.player != null);
		// Headless, nothing paints until the test does, so the clear is still pending.
		assertEquals(1, Engine.screen.clearCount);
		assertEquals(240, Engine.screen.clearRect[2]);
		assertEquals(320, Engine.screen.clearRect[3]);
		Host.paint();
		assertEquals(0, Engine.screen.clearCount);
		assertEquals(0xFF204080, Host.pixel(2, 2));
		Host.stop(app);
	}

	@Test
	public void secondPauseKeepsFirstTimeAndResumeWithoutPausePostsNothing() throws Exception {
		GameApp app = Host.startGame();
		Thread running = app.thread;
		// startApp on a running app must not post a resume event or start a second thread.
		app.startApp();
		assertEquals(0, app.queued);
		assertSame(running, app.thread);
		Host.stop(app);

		app.pauseApp();
		long first = app.pausedAt;
		Thread.sleep(5);
		// With the loop stopped nothing drains the queue, so the event 5 of both pauses stays
		// queued while pausedAt keeps the first time.
		app.pauseApp();
		assertEquals(first, app.pausedAt);
		assertTrue(app.dirty);
		assertEquals(2, app.queued);
	}
}
