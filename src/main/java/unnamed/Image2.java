package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds the Image that is drawn; setImage swaps it in place so holders see the new picture.
 */
public final class Image2 {

	public Image image;

	/**
	 * Holds the reference, so later drawing into a mutable image shows.
	 */
	public Image2(Image image) {
		this.image = image;
	}

	public void setImage(Image image) {
		this.image = image;
	}
}
