/*
 * Runs the game on the headless host and checks it end to end: each test starts a GameApp, drives
 * it through the canvas key methods, and waits for the loop thread before asserting on GameLogic's
 * position, the phase's key tables or back-buffer pixels, which hold a frame only after
 * Host.paint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameAppTest {

	private static final int BACKGROUND = 0xFF204080;
	/**
	 * Opaque form of the colour the game's 16 by 16 sprite is expected to fill.
	 */
	private static final int SQUARE = 0xFFFFC000;

	@Test
	public void loopDrawsBackgroundAndSprite() throws Exception {
		GameApp app = Host.startGame();
		Host.paint();
		assertEquals(BACKGROUND, Host.pixel(2, 2));
		// The 16 by 16 square is centred on the game's position.
		assertEquals(SQUARE, Host.pixel(GameLogic.x - 8, GameLogic.y - 8));
		assertEquals(SQUARE, Host.pixel(GameLogic.x + 7, GameLogic.y + 7));
		assertEquals(BACKGROUND, Host.pixel(GameLogic.x + 8, GameLogic.y));
		Host.stop(app);
	}

	@Test
	public void keyMovesSpriteOneStepAndRepeatedPressIsIgnored() throws Exception {
		GameApp app = Host.startGame();
		final int x = GameLogic.x;
		// On this device -4 gives the RIGHT game action, so one tick adds 8 to x.
		Engine.canvas.keyPressed(-4);
		Host.await(new Host.Condition() {
			public boolean holds() {
				return GameLogic.x != x;
			}
		});
		assertEquals(x + 8, GameLogic.x);
		// The held key is current, so a second press of it asks for no step.
		Engine.canvas.keyPressed(-4);
		Thread.sleep(200);
		assertEquals(x + 8, GameLogic.x);
		Engine.canvas.keyReleased(-4);
		Host.await(new Host.Condition() {
			public boolean holds() {
				return Engine.game.currentKey == 0;
			}
		});
		for (int i = 0; i < 33; i++) {
			assertEquals(0, Engine.game.buffer[i]);
			assertEquals(0, Engine.game.pending[i]);
		}
		Host.paint();
		assertEquals(SQUARE, Host.pixel(x + 8 - 8, GameLogic.y));
		assertEquals(BACKGROUND, Host.pixel(x - 8, GameLogic.y));
		Host.stop(app);
	}

	@Test
	public void rightSoftKeyEndsTheGame() throws Exception {
		GameApp app = Host.startGame();
		// -7 is the right soft key; the loop should then end its thread, set quit and mark the
		// phase ended.
		Engine.canvas.keyPressed(-7);
		app.thread.join(2000);
		assertFalse(app.thread.isAlive());
		assertTrue(app.quit);
		assertTrue(Engine.state.phase.ended);
	}
}
