package unnamed;

/**
 * Reads count values from a stream into dst, or into a new array when dst is null.
 */
public final class ArrayReader {

	/**
	 * dst must hold at least count values or the loop throws; a count of 0 reads nothing.
	 */
	public static byte[] readArray(DataStream stream, int count, byte[] dst) {
		if (dst == null) {
			dst = new byte[count];
		}
		for (int i = 0; i < count; i++) {
			dst[i] = (byte) stream.read();
		}
		return dst;
	}

	public static short[] readArray(DataStream stream, int count, short[] dst) {
		if (dst == null) {
			dst = new short[count];
		}
		for (int i = 0; i < count; i++) {
			dst[i] = stream.readWord();
		}
		return dst;
	}
}
