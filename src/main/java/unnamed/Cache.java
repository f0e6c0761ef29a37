package unnamed;

/**
 * Room for a fixed number of entries.
 */
public final class Cache {

	public Object[] entries;

	public Cache(int size) {
		// Every slot starts null; a negative size throws NegativeArraySizeException.
		this.entries = new Object[size];
	}
}
