package unnamed;

/**
 * The game phase: the key that is current, the pause bookkeeping and the frame's context.
 */
public final class GameFlow extends Phase {

	public int currentKey;
	public boolean suspended;
	public long pausedTime;
	public long frameStart;
	public FrameContext frame;
	public boolean updated;

	public GameFlow() {
		// frame and its render context exist from construction on.
		this.frame = new FrameContext();
		this.frame.context = new RenderContext();
	}
}
