package unnamed;

import javax.microedition.media.Player;

/**
 * A tune (its resource number) or one playing of it; a tune's next is the sound that plays it.
 */
public final class Sound {

	public int resource;
	public Sound next;
	/**
	 * Only a playing sound has a player; releaseSound sets it back to null.
	 */
	public Player player;

	public Sound(int resource) {
		this.resource = resource;
	}
}
