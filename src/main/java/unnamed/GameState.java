package unnamed;

/**
 * A shared holder, reached through Engine.state, for the current phase, the root player node, and
 * the caches.
 */
public final class GameState {

	public GameApp app;
	public Cache cache;
	public Cache spare;
	public PlayerNode node;
	public Phase phase;
	public Extra extra;
}
