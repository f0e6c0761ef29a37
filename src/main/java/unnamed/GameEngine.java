package unnamed;

/**
 * Boxes stored as their edges: left, top, right, bottom.
 */
public final class GameEngine {

	// Scratch box for Sprite.drawSequence.
	public static int[] partRect = new int[4];

	public static int[] setRect(int[] r, int x, int y, int w, int h) {
		r[0] = x;
		r[1] = y;
		// Right and bottom are exclusive: x 2 with w 4 gives edges 2 and 6.
		r[2] = x + w;
		r[3] = y + h;
		return r;
	}

	/**
	 * dst may be a or b.
	 */
	public static int[] unionRect(int[] dst, int[] a, int[] b) {
		dst[0] = Math.min(a[0], b[0]);
		dst[1] = Math.min(a[1], b[1]);
		dst[2] = Math.max(a[2], b[2]);
		dst[3] = Math.max(a[3], b[3]);
		return dst;
	}
}
