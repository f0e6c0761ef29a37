package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resource number index of the suite jar, stored as "/index". Words and dwords are
 * big-endian, high byte first.
 */
public final class DataStream {

	private byte[] data;
	private int position;

	public DataStream(int index) throws IOException {
		this.data = loadBytes(index);
	}

	public static byte[] loadBytes(int index) throws IOException {
		// StringBuffer, not +: javac builds + with StringBuilder, which CLDC 1.1 lacks.
		InputStream in = DataStream.class.getResourceAsStream(new StringBuffer().append("/").append(index).toString());
		if (in == null) {
			throw new IOException(new StringBuffer().append("no resource ").append(index).toString());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		// read returns -1 at the end of the resource, which ends the loop.
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * One byte, 0..255; past the end it throws.
	 */
	public int read() {
		return this.data[this.position++] & 0xFF;
	}

	public short readWord() {
		// The left read runs first, so the first byte is the high one: 0x12 then 0x34 gives
		// 0x1234.
		return (short) (read() << 8 | read());
	}

	public int readDword() {
		// Masking the low word stops its sign bit from filling the high half.
		return readWord() << 16 | (readWord() & 0xFFFF);
	}

	public int size() {
		return this.data.length;
	}

	public void close() {
		// After close, read and size throw NullPointerException.
		this.data = null;
	}
}
