package unnamed;

/**
 * Per-frame state: stepX, stepY are the motion that input asks of the next tick.
 */
public final class FrameContext {

	public int cooldown;
	public long accumulated;
	/**
	 * Engine.updateKey sets these to plus or minus 8, or 0.
	 */
	public int stepX;
	public int stepY;
	public RenderContext context;
}
