package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Makes the Image2 that sprites draw.
 */
public final class Draw {

	public static Image2 loadImage(String path) throws IOException {
		return new Image2(Image.createImage(path));
	}

	/**
	 * A PNG held in the first length bytes of data.
	 */
	public static Image2 createImage(byte[] data, int length) {
		return new Image2(Image.createImage(data, 0, length));
	}

	public static Image2 createImage(int w, int h) {
		// A blank mutable image that can be drawn on, unlike one made from a PNG.
		return new Image2(Image.createImage(w, h));
	}
}
