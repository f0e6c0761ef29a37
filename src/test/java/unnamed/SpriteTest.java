/*
 * Checks Sprite's loading and drawing against the back buffer. Each test writes a description and
 * its data as numbered files at the classpath root, where DataStream finds them as "/n", loads a
 * Sprite from them and reads pixels back with getRGB. screen() first fills the back buffer with
 * opaque black, so any untouched pixel reads as CLEAR.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {

	private static final int[] COLOURS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
	// A 4 by 2 image: colours 0 1 2 3 on top, 3 2 1 0 below.
	private static final int[] PIXELS = { 0, 1, 2, 3, 3, 2, 1, 0 };
	private static final int CLEAR = 0xFF000000;

	/**
	 * Numbers start at 100 and move past each set written, so no load reads files that another
	 * load wrote.
	 */
	private static int nextResource = 100;

	@Before
	public void screen() throws Exception {
		Host.boot();
		// createSurface makes the back buffer only once, so every Engine here draws on the image
		// that row() reads.
		Engine.screen = new Engine(Engine.createSurface(240, 320));
		Engine.canvas = new GameCanvas();
		Sprite.setDrawer(Engine.canvas);
		Engine.backGraphics.setColor(CLEAR);
		Engine.backGraphics.fillRect(0, 0, 240, 320);
	}

	/** Writes the resources after the description to the test classpath; returns its number. */
	private static int resources(byte[] description, byte[][] rest) throws Exception {
		int index = nextResource;
		nextResource += 1 + rest.length;
		// Two levels up from unnamed/Host.class is the classpath root, where getResourceAsStream
		// looks for "/" plus the number.
		File dir = new File(SpriteTest.class.getResource("/unnamed/Host.class").toURI()).getParentFile().getParentFile();
		for (int i = 0; i <= rest.length; i++) {
			// The description goes to index and the other resources to index+1 onward, each named
			// by its bare number.
			FileOutputStream out = new FileOutputStream(new File(dir, "" + (index + i)));
			out.write(i == 0 ? description : rest[i - 1]);
			out.close();
		}
		return index;
	}

	/**
	 * Images 4 by 2; one sequence of one entry, image 0 at x, y with transform; no frames; variant
	 * maps each image id when given.
	 */
	private static byte[] description(boolean atlas, int images, int x, int y, int transform, byte[] variant)
			throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Byte 0 is 0 for an atlas and 1 otherwise; after the image count an atlas has an x and a
		// y byte per image, all zero here.
		out.writeByte(atlas ? 0 : 1);
		out.writeShort(images);
		for (int i = 0; i < (atlas ? 2 * images : 0); i++) {
			out.writeByte(0);
		}
		for (int i = 0; i < images; i++) {
			// Then a width byte per image, all 4, and a height byte per image, all 2.
			out.writeByte(4);
		}
		for (int i = 0; i < images; i++) {
			out.writeByte(2);
		}
		out.write(new byte[] { 0, 1, 1, 0, 1, (byte) x, (byte) y, 0, (byte) transform, 0, 0, 0, 0 });
		// When the variant byte is 1, one byte per image follows, naming the image drawn in its
		// place.
		out.writeByte(variant == null ? 0 : 1);
		if (variant != null) {
			out.write(variant);
		}
		return bytes.toByteArray();
	}

	/** Palette data: the coded bytes of each image; colours as type 129 or RGB565 words (type 5), none for others. */
	private static byte[] paletteData(int mode, int type, int[][] palettes, byte[]... coded) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header: decode mode, colour type, palette count, and the colours per palette taken from
		// the first palette's length.
		out.write(new byte[] { (byte) mode, (byte) type, (byte) palettes.length, (byte) palettes[0].length });
		for (int p = 0; p < palettes.length; p++) {
			for (int c = 0; c < palettes[p].length; c++) {
				if (type == 5) {
					out.writeShort(palettes[p][c]);
				} else if (type == 129) {
					out.writeInt(palettes[p][c]);
				}
			}
		}
		// One length word per image first, then all the coded bytes in the same order.
		for (int i = 0; i < coded.length; i++) {
			out.writeShort(coded[i].length);
		}
		for (int i = 0; i < coded.length; i++) {
			out.write(coded[i]);
		}
		return bytes.toByteArray();
	}

	private static Sprite load(int flags, byte[] description, byte[][] rest) throws Exception {
		Sprite sprite = new Sprite(flags);
		sprite.loadSprite(resources(description, rest));
		return sprite;
	}

	private static int[] row(int x, int y, int w) {
		int[] argb = new int[w];
		Engine.backBuffer.getRGB(argb, 0, w, x, y, w, 1);
		return argb;
	}

	private static int[] colours(int... indices) {
		int[] argb = new int[indices.length];
		for (int i = 0; i < indices.length; i++) {
			argb[i] = indices[i] < 0 ? CLEAR : COLOURS[indices[i]];
		}
		return argb;
	}

	@Test
	public void loadedSpriteDrawsThroughCanvasIntoBackBuffer() throws Exception {
		Sprite sprite = load(0, description(false, 1, 0, 0, 0, null),
				new byte[][] { paletteData(24, 129, new int[][] { COLOURS }, new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 }) });
		// Anchor 0 at 10, 20 puts the 4 by 2 image on x 10..13 and y 20..21; the rows check one
		// pixel of margin on each side and the row below.
		sprite.drawEntry(0, 10, 20, 0);
		assertArrayEquals(colours(-1, 0, 1, 2, 3, -1), row(9, 20, 6));
		assertArrayEquals(colours(-1, 3, 2, 1, 0, -1), row(9, 21, 6));
		assertArrayEquals(colours(-1, -1, -1, -1), row(10, 22, 4));
		assertEquals(0x1000, sprite.flags & 0x1000);
		sprite.release();
		assertEquals(0, sprite.flags & 0x1000);
		assertEquals(0x80, sprite.flags & 0x80);
	}

	@Test
	public void everyDecodeModeGivesTheSamePixels() throws Exception {
		int[] modes = { 18, 20, 24, 49, 50, 51 };
		// Each array is the same 4 by 2 picture in its mode's coding, so every mode must give the
		// rows 0 1 2 3 and 3 2 1 0.
		byte[][] coded = { { 0x1B, (byte) 0xE4 }, { 0x01, 0x23, 0x32, 0x10 }, { 0, 1, 2, 3, 3, 2, 1, 0 },
				{ 0, 1, 2, 7, 2, 1, 0 }, { 0, 1, 2, (byte) 0x81, 3, 2, 1, 0 },
				{ 2, 0, 1, 2, (byte) 0x81, 3, 2, 2, 1, 0 } };
		for (int m = 0; m < modes.length; m++) {
			screen();
			// 0x2000 builds and caches the image instead of writing pixels.
			Sprite sprite = load(m % 2 == 0 ? 0 : 0x2000, description(false, 1, 0, 0, 0, null),
					new byte[][] { paletteData(modes[m], 129, new int[][] { COLOURS }, coded[m]) });
			sprite.drawEntry(0, 0, 0, 0);
			assertArrayEquals("mode " + modes[m], colours(0, 1, 2, 3), row(0, 0, 4));
			assertArrayEquals("mode " + modes[m], colours(3, 2, 1, 0), row(0, 1, 4));
		}
	}

	@Test
	public void rgb565ColoursWidenAndKeyColourIsTransparent() throws Exception {
		int[] words = { 0xF800, 0xF81F, 0xFFFF, 0x001F };
		for (int cached = 0; cached <= 0x2000; cached += 0x2000) {
			screen();
			Sprite sprite = load(cached, description(false, 1, 0, 0, 0, null),
					new byte[][] { paletteData(24, 5, new int[][] { words }, new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 }) });
			sprite.drawEntry(0, 0, 0, 0);
			int[] argb = row(0, 0, 4);
			// Each RGB565 field is shifted to the top of its byte: 0xF800 gives F8 00 00, 0xFFFF
			// gives F8 FC F8, 0x001F gives 00 00 F8; pixel 1, word 0xF81F, is the key colour and
			// is left out here.
			assertArrayEquals(new int[] { 0xFFF80000, 0xFFF8FCF8, 0xFF0000F8 }, new int[] { argb[0], argb[2], argb[3] });
		}
		// MicroEmulator's drawRGB stores even alpha-zero pixels, so the key shows only on the cached image.
		assertEquals(CLEAR, row(1, 0, 1)[0]);
		// Any other colour type leaves the palette zero: nothing shows.
		screen();
		// Type 7 writes no colour words, only the header, the length word and eight zero pixel
		// bytes.
		load(0, description(false, 1, 0, 0, 0, null),
				new byte[][] { paletteData(24, 7, new int[][] { COLOURS }, new byte[8]) }).drawEntry(0, 0, 0, 0);
		assertArrayEquals(colours(-1, -1, -1, -1), row(0, 0, 4));
	}

	@Test
	public void imagePartlyOffLeftOrTopIsClippedNotSheared() throws Exception {
		Sprite sprite = load(0, description(false, 1, 0, 0, 0, null),
				new byte[][] { paletteData(24, 129, new int[][] { COLOURS }, new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 }) });
		// At x -1 the first column falls off the left edge; each row must lose its own first pixel
		// rather than shift into the next row.
		sprite.drawEntry(0, -1, 5, 0);
		assertArrayEquals(colours(1, 2, 3, -1), row(0, 5, 4));
		assertArrayEquals(colours(2, 1, 0, -1), row(0, 6, 4));
		// At y -1 only the bottom row lands, on screen row 0, and row 1 stays black.
		sprite.drawEntry(0, 10, -1, 0);
		assertArrayEquals(colours(3, 2, 1, 0), row(10, 0, 4));
		assertArrayEquals(colours(-1, -1, -1, -1), row(10, 1, 4));
	}

	@Test
	public void mirroredOrRotatedImagesDrawTransformedWithOrWithoutCache() throws Exception {
		for (int cached = 0; cached <= 0x2000; cached += 0x2000) {
			screen();
			byte[] pixels = paletteData(24, 129, new int[][] { COLOURS }, new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 });
			// Transform 1 mirrors left to right, so the top row reads 3 2 1 0.
			load(cached, description(false, 1, 0, 0, 1, null), new byte[][] { pixels }).drawEntry(0, 0, 0, 0);
			assertArrayEquals("cache " + cached, colours(3, 2, 1, 0), row(0, 0, 4));
			// Turned clockwise into a 2 by 4 box; the second one is partly above the top edge.
			Sprite turned = load(cached, description(false, 1, 0, 0, 4, null), new byte[][] { pixels });
			turned.drawEntry(0, 10, 0, 0);
			turned.drawEntry(0, 20, -3, 0);
			// Turned clockwise, row i of the result is the pair bottom[i], top[i]: row 0 is 3 0
			// and row 3 is 0 3, and when it is drawn at y -3 only row 3 shows, on screen row 0.
			assertArrayEquals("cache " + cached, colours(3, 0), row(10, 0, 2));
			assertArrayEquals("cache " + cached, colours(0, 3), row(10, 3, 2));
			assertArrayEquals("cache " + cached, colours(0, 3, -1), row(20, 0, 3));
		}
	}

	@Test
	public void palettePagesAndVariantsPickColoursAndImages() throws Exception {
		int[] second = { 0xFF000000 | 0x123456, COLOURS[1], COLOURS[2], COLOURS[3] };
		// Image 1 is all colour 3; the variant draws it in place of image 0.
		Sprite sprite = load(0, description(false, 2, 0, 0, 0, new byte[] { 1, 1 }),
				new byte[][] { paletteData(24, 129, new int[][] { COLOURS, second }, new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 },
						new byte[] { 3, 3, 3, 3, 3, 3, 3, 3 }) });
		// On page 1 the entry draws image 0's own pixels in the second palette; back on page 0
		// with activePalette 0 it draws image 1, all colour 3.
		sprite.setCurrentPage(1);
		sprite.drawEntry(0, 0, 0, 0);
		assertArrayEquals(new int[] { second[0], second[1] }, row(0, 0, 2));
		sprite.setCurrentPage(0);
		sprite.activePalette = 0;
		sprite.drawEntry(0, 0, 0, 0);
		assertArrayEquals(colours(3, 3, 3, 3), row(0, 0, 4));
	}

	/** An indexed width by 2 PNG, all palette index 1; the palette starts at byte 41. */
	private static byte[] png(int[] palette, int width) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		// IHDR: the width as four bytes with only the low one set, so it stays under 256; height
		// 2; bit depth 8; colour type 3, indexed; zero compression, filter and interlace.
		chunk(bytes, "IHDR", new byte[] { 0, 0, 0, (byte) width, 0, 0, 0, 2, 8, 3, 0, 0, 0 });
		chunk(bytes, "PLTE", plte(palette));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		// Each row is filter byte 0 followed by width bytes of index 1; width 4 gives 10 bytes in
		// all.
		for (int i = 0; i < 2 * (width + 1); i++) {
			deflate.write(i % (width + 1) == 0 ? 0 : 1);
		}
		deflate.close();
		chunk(bytes, "IDAT", raw.toByteArray());
		chunk(bytes, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static byte[] plte(int[] palette) {
		byte[] rgb = new byte[3 * palette.length];
		for (int i = 0; i < rgb.length; i++) {
			// Byte i takes the red, green or blue of colour i/3 by shifting 16, 8 or 0: 0xFF0000
			// gives FF 00 00.
			rgb[i] = (byte) (palette[i / 3] >> (16 - 8 * (i % 3)));
		}
		return rgb;
	}

	/** Length, type, data, CRC; with no stream, only the part a page swaps in: data and CRC. */
	private static byte[] chunk(ByteArrayOutputStream stream, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (stream != null) {
			out.writeInt(data.length);
			out.writeBytes(type);
		}
		out.write(data);
		out.writeInt((int) crc.getValue());
		if (stream != null) {
			stream.write(bytes.toByteArray());
		}
		return bytes.toByteArray();
	}

	@Test
	public void atlasPagesSwapTheirPaletteIn() throws Exception {
		// The second page's colour 1 is cyan, while the PNG's own colour 1 is red.
		int[] other = { 0, 0x00FFFF };
		// Flags 1: two pages.
		Sprite sprite = load(1, description(true, 1, 0, 0, 0, null),
				new byte[][] { png(new int[] { 0, 0xFF0000 }, 4), chunk(null, "PLTE", plte(other)) });
		sprite.drawEntry(0, 0, 0, 0);
		assertEquals(0xFFFF0000, row(0, 0, 1)[0]);
		sprite.setCurrentPage(1);
		sprite.drawEntry(0, 0, 0, 0);
		assertEquals(0xFF00FFFF, row(0, 0, 1)[0]);
		// Back on page 0 red must return, so the swap must not overwrite page 0's palette for
		// good.
		sprite.setCurrentPage(0);
		sprite.drawEntry(0, 0, 0, 0);
		assertEquals(0xFFFF0000, row(0, 0, 1)[0]);
		// Byte offsets are unsigned: image 0 sits at x 128 of a 132 wide page.
		byte[] description = description(true, 1, 0, 0, 0, null);
		// Byte 3 is image 0's x offset; read as signed, 128 would be -128.
		description[3] = (byte) 128;
		load(0, description, new byte[][] { png(new int[] { 0, 0x00FF00 }, 132) }).drawEntry(0, 0, 0, 0);
		assertEquals(0xFF00FF00, row(0, 0, 1)[0]);
	}

	@Test
	public void boundsFollowEachTransformAndAnchorsPlaceTheBox() throws Exception {
		// Entry at 2, 3 of a 4 by 2 image.
		Sprite sprite = load(0, description(false, 1, 2, 3, 0, null),
				new byte[][] { paletteData(24, 129, new int[][] { COLOURS }, new byte[8]) });
		// Boxes are left, top, right, bottom: with no transform the entry spans 2..6 by 3..5;
		// mirroring in x gives -6..-2, in y -5..-3, both flips give both, and transform 4's turn
		// gives a 2 by 4 box at -5..-3 by 2..6.
		int[][] expected = { { 2, 3, 6, 5 }, { -6, 3, -2, 5 }, { 2, -5, 6, -3 }, { -6, -5, -2, -3 }, { -5, 2, -3, 6 } };
		int[] transforms = { 0, 1, 2, 3, 4 };
		for (int t = 0; t < transforms.length; t++) {
			assertArrayEquals("transform " + t, expected[t], sprite.computeBounds(0, 0, 0, transforms[t]).clone());
		}
		int[] anchors = { 0, 0x2 | 0x20, 0x1 | 0x10 };
		// The anchor places the entry's box, not its offset. Anchor 0 puts its top-left at 20, 20.
		// 0x2 with 0x20 puts its right and bottom edges there, so its top-left is 16, 18. 0x1 with
		// 0x10 puts its centre there, so its top-left is 18, 19.
		int[][] corners = { { 20, 20 }, { 16, 18 }, { 18, 19 } };
		for (int a = 0; a < anchors.length; a++) {
			screen();
			sprite.drawEntry(0, 20, 20, anchors[a]);
			int x = corners[a][0];
			int y = corners[a][1];
			// The image data is all zero, so the box's first row is four colour 0 pixels framed by
			// black; its second row is colour 0 and the row after it is black.
			assertArrayEquals("anchor " + anchors[a], colours(-1, 0, 0, 0, 0, -1), row(x - 1, y, 6));
			assertEquals(CLEAR, row(x, y - 1, 1)[0]);
			assertEquals(COLOURS[0], row(x, y + 1, 1)[0]);
			assertEquals(CLEAR, row(x, y + 2, 1)[0]);
		}
	}
}
