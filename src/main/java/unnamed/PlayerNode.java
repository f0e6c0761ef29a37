/*
 * A tree of sound-player nodes that also listens for player events. Type 1 builds the root: it
 * registers itself, becomes Engine.state.node, and gets a type-3 sibling holding Engine.slotCount
 * sound slots plus one type-0 child whose own child is type 2. When a prefetched player reports
 * end of media or stop, playerUpdate searches the slots for it, releases the matching sound, and
 * replays the child node when that child's loop flag is set.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerNode implements PlayerListener {

	public short kind;
	public short id;
	public short limit;

	public PlayerNode child;
	public PlayerNode sibling;
	public PlayerNode[] children;

	public Sound slot;
	public Sound spare;
	public Sound[] slots;
	public int count;

	public int[] values;
	public boolean loop;
	public boolean ready;

	public PlayerNode(int type) {
		kind = (short) type;
		switch (type) {
		// Covers type 0 and any unlisted type; the type-2 child builds nothing further, so the
		// recursion ends there.
		default:
			child = new PlayerNode(2);
			return;
		case 1:
			children = null;
			limit = 255;
			sibling = new PlayerNode(3);
			id = Engine.registerNode(this);
			Engine.state.node = this;
			PlayerNode[] nodes = new PlayerNode[1];
			// Runs exactly once, filling the single child entry.
			for (int i = 0; i <= 0; i++) {
				nodes[0] = new PlayerNode(0);
			}
			children = nodes;
			return;
		case 2:
			limit = 255;
			return;
		case 3:
			slots = new Sound[Engine.slotCount];
			values = new int[Engine.slotCount];
			return;
		}
	}

	public final void playerUpdate(Player player, String s, Object data) {
		Sound[] slots = this.slots;

		int i = 0;
		int j = 0;

		// Compares by reference against the PlayerListener event constants.
		boolean ended = (s == PlayerListener.END_OF_MEDIA);
		boolean stopped = (s == PlayerListener.STOPPED);
		if (ended || stopped) {
			// first the root's child slot, then this node's own slots
			int[] limits = new int[2];
			limits[0] = 1;
			limits[1] = Engine.slotCount;

			// Each enterCall is balanced by decrementing this thread's callDepth entry before
			// every return.
			Engine.enterCall();

			// A player that stopped in any state but PREFETCHED releases nothing.
			if (player.getState() == Player.PREFETCHED) {
				for (i = 0; i < limits.length; i++) {
					for (j = 0; j < limits[i]; j++) {
						Sound slot = null;
						if (i == 0) {
							slot = Engine.rootNode().children[j].child.slot.next;
						} else {
							slot = slots[j];
						}
						if ((slot != null) && (slot.player == player)) {
							Engine.releaseSound(slot);
							PlayerNode node = Engine.rootNode().children[j].child;
							Engine.enterCall();
							boolean loop = node.loop;
							int threadIdx = Engine.threadIndex(Thread.currentThread());
							Engine.callDepth[threadIdx] = Engine.callDepth[threadIdx] - 1;
							if (loop) {
								// Replay only when the child's loop is set; otherwise the released
								// sound just ends.
								Engine.replay(Engine.rootNode().children[j].child);
							}
							threadIdx = Engine.threadIndex(Thread.currentThread());
							// Undoes the first enterCall before the early return; the one inside
							// the match was undone above.
							Engine.callDepth[threadIdx] = Engine.callDepth[threadIdx] - 1;
							return;
						}
					}
				}
			}
			int threadIdx = Engine.threadIndex(Thread.currentThread());
			Engine.callDepth[threadIdx] = Engine.callDepth[threadIdx] - 1;
		}
		// Runs on every event, whether or not a slot was matched, and is immediately balanced.
		Engine.enterCall();
		int threadIdx = Engine.threadIndex(Thread.currentThread());
		Engine.callDepth[threadIdx] = Engine.callDepth[threadIdx] - 1;
	}
}
