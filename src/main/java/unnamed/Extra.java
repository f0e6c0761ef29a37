package unnamed;

/**
 * Plain holder typed by GameState.
 */
public final class Extra {
}
