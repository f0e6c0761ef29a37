/*
 * Drives the slot node's listener without a running game: each test gets a fresh GameState, tune 2
 * in the music node, and a playing Sound whose Player is a proxy that reports a chosen state and
 * records close. Events go to rootNode().sibling.playerUpdate, and the tests check which events
 * close the player and which replay the tune.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

public class PlayerNodeTest {

	private PlayerNode music;
	private Sound playing;
	private int state;
	private boolean closed;
	private Player player;
	private int depth;

	@Before
	public void playTune() throws Exception {
		Host.boot();
		Engine.state = new GameState();
		this.music = Engine.rootNode().children[0].child;
		this.music.slot = new Sound(2);
		// In MMAPI a player that has played to its end is back in PREFETCHED, so END_OF_MEDIA
		// arrives with this state.
		this.state = Player.PREFETCHED;
		// The host's player as the listener sees it: its state, and whether it was closed.
		this.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getState")) {
							return Integer.valueOf(PlayerNodeTest.this.state);
						}
						if (method.getName().equals("close")) {
							PlayerNodeTest.this.closed = true;
						}
						return null;
					}
				});
		this.playing = new Sound(2);
		this.playing.player = this.player;
		this.music.slot.next = this.playing;
		// The call depth before any event; each event must leave it as it was.
		this.depth = depth();
	}

	private static int depth() {
		// threadIndex also registers a thread it has not seen, growing callDepth to match.
		int thread = Engine.threadIndex(Thread.currentThread());
		return Engine.callDepth[thread];
	}

	private void endOfMedia(Player p, String event) {
		Engine.rootNode().sibling.playerUpdate(p, event, null);
		assertEquals(this.depth, depth());
	}

	@Test
	public void endOfMediaReleasesAndReplaysLoopingTune() {
		this.music.loop = true;
		endOfMedia(this.player, PlayerListener.END_OF_MEDIA);
		assertTrue(this.closed);
		assertNull(this.playing.player);
		Sound replay = this.music.slot.next;
		assertNotSame(this.playing, replay);
		assertTrue(replay.player != null);
		// Closes the player that the replay created.
		Engine.releaseSound(replay);
	}

	@Test
	public void endOfMediaOnlyReleasesTuneThatDoesNotLoop() {
		endOfMedia(this.player, PlayerListener.END_OF_MEDIA);
		assertTrue(this.closed);
		assertSame(this.playing, this.music.slot.next);
	}

	@Test
	public void otherStateEventOrPlayerReleasesNothing() {
		this.music.loop = true;
		// A STOPPED event, a STARTED event, and an END_OF_MEDIA whose player no longer belongs to
		// the playing Sound must each leave the player open and the tune unreplayed.
		this.state = Player.STARTED;
		endOfMedia(this.player, PlayerListener.STOPPED);
		this.state = Player.PREFETCHED;
		endOfMedia(this.player, PlayerListener.STARTED);
		this.playing.player = null;
		endOfMedia(this.player, PlayerListener.END_OF_MEDIA);
		assertFalse(this.closed);
		assertSame(this.playing, this.music.slot.next);
	}
}
