package unnamed;

/**
 * What GameLogic.render draws on: the screen engine paint attaches.
 */
public final class RenderContext {

	public boolean invalid;
	/**
	 * Must be set before render, which draws on its graphics.
	 */
	public Engine screen;
}
