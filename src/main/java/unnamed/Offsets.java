package unnamed;

/**
 * OFFSET is fixed at Config.baseValue minus 166 when the interface initialises.
 */
public interface Offsets {
    int OFFSET = Config.baseValue - 166;
}
