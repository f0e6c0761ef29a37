/*
 * Checks two edge rules of key input on Engine's statics, after a game has been started and
 * stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyRulesTest {

	@Test
	public void releaseOfKeyZeroChangesNothing() throws Exception {
		Host.stop(Host.startGame());
		GameFlow flow = Engine.game;
		Engine.updateKey(Canvas.LEFT, false, flow);
		Engine.updateKey(0, true, flow);
		assertEquals(Canvas.LEFT, flow.currentKey);
		assertEquals(Canvas.LEFT, flow.pending[Canvas.LEFT]);
		assertEquals(-8, flow.frame.stepX);
	}

	@Test
	public void unmappedKeyPostsNothingAndFullQueueDrops() throws Exception {
		GameApp app = Host.startGame();
		Host.stop(app);
		// A digit has no game action here.
		Engine.keyDown(48);
		Engine.keyUp(48);
		assertEquals(0, app.queued);
		for (int i = 0; i < 9; i++) {
			Engine.postEvent((short) 7, (short) 0, (short) i, app);
		}
		// Of nine posts the ninth is dropped; the last one kept, i = 7, packs type 7 at bit 48 and
		// lo 7 at bit 16.
		assertEquals(8, app.queued);
		assertEquals(7L << 48 | 7L << 16, app.queue[7]);
	}
}
