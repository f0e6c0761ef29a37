package unnamed;

/**
 * Marks what Sprite is; it declares nothing of its own.
 */
public interface Tickable2 {
}
