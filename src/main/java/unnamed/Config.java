package unnamed;

/**
 * The values Offsets and SpriteConstants derive from; chosen so both derived values are 0.
 */
public final class Config {

	/**
	 * Compile-time constants, so classes using them must be recompiled after a change.
	 */
	public static final int baseValue = 166;
	public static final int codeBase = 46;
}
