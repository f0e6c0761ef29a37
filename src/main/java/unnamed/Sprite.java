/*
 * Holds a sprite set loaded from numbered resources and draws its parts. loadSprite reads the
 * layout through loadData: image rectangles, sequences of positioned image entries, and frames of
 * records that each place one sequence. It then reads the pixels, either one image per page cut
 * with drawRegion or palette-indexed data that decodeImage turns into RGB arrays, optionally
 * cached per page. drawRecord and drawEntry both end in drawSequence, which mirrors and rotates
 * each entry and draws it through the static drawer. computeBounds reruns drawSequence with
 * renderMode 2 so it only grows the shared frameBounds rectangle, and setCurrentPage picks the
 * page image or palette used by later draws.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Sprite set read from a packed resource: images (imageCount of them), sequences of positioned
 * image entries, and frames of records that each draw a whole sequence. Draws through the shared
 * drawer or, in render mode 2, only measures.
 */
public final class Sprite
        implements Tickable2 {
    /**
     * Bit field: the low three bits are page count minus one, 0x10 and 0x20 select short image
     * offsets and short entry coordinates, 0x40 drops per-record offsets, 0x80 marks
     * palette-indexed pixels and 0x100 page images (both set by loadData), 0x200 and 0x400 build
     * all images or drop encoded pixels at load in palette mode, 0x1000 marks loaded, and 0x2000
     * enables the decoded-image cache.
     */
    int flags;
    private int imageCount;
    /**
     * Source position of each image inside the page image; the short pair is used when 0x10 is
     * set, the byte pair otherwise, and neither is read in palette mode.
     */
    private short[] shortXOffsets;
    private short[] shortYOffsets;
    private byte[] xOffsets;
    private byte[] yOffsets;
    /**
     * Image sizes, read as unsigned bytes (0..255) and used by both pixel modes.
     */
    private byte[] imageWidths;
    private byte[] imageHeights;
    private int sequenceCount;
    /**
     * Prefix sums of per-sequence entry counts, sequenceCount + 1 long, so sequence s owns entries
     * sequenceStarts[s] up to but not including sequenceStarts[s + 1].
     */
    private short[] sequenceStarts;
    private int entryCount;
    /**
     * Per-entry offset from the sequence origin, in short or byte form as chosen by flag 0x20.
     */
    private short[] shortEntryXs;
    private short[] shortEntryYs;
    private byte[] entryXs;
    private byte[] entryYs;
    /**
     * Per-entry image index and three-bit transform, both read as unsigned bytes.
     */
    private byte[] entryImageIds;
    private byte[] entryTransforms;
    private int frameCount;
    /**
     * Prefix sums of per-frame record counts, built the same way as sequenceStarts.
     */
    short[] frameStarts;
    private int recordCount;
    /**
     * Per-record offsets, read only when flag 0x40 is clear.
     */
    private byte[] recordXs;
    private byte[] recordYs;
    /**
     * Sequence each record draws, as an unsigned byte.
     */
    byte[] recordSequences;
    private byte[] recordAux;
    private byte[] recordTransforms;
    /**
     * Selects the page image in page mode, and the palette and cache row in palette mode.
     */
    private int currentPage;
    /**
     * One image per page; loadSprite creates only index 0 and setCurrentPage builds the rest.
     */
    private Image2[] pageImages;
    /**
     * Encoded bytes of page 0, kept when there are several pages so the other pages can be built
     * by patching them.
     */
    private byte[] pageData;
    private byte[][] pageDataParts;
    private Image2[][] cachedImages;
    private int colorMode;
    private int bitDepth;
    /**
     * Start of each image's encoded pixels in paletteData, plus one closing entry.
     */
    private int[] paletteOffsets;
    private byte[] paletteData;
    /**
     * One ARGB colour table per page, indexed by the decoded pixel values.
     */
    private int[][] palettes;
    /**
     * Index into paletteVariants, or -1 to draw each entry's own image id.
     */
    int activePalette = -1;
    private int paletteVariantCount = 0;
    /**
     * Per-variant tables that map an image id to the image drawn in its place.
     */
    private byte[][] paletteVariants;

    /**
     * Sets the drawer shared by every instance.
     */
    static void setDrawer(GameCanvas canvas) {
        drawer = canvas;
    }

    Sprite(int flags) {
        this.flags = flags;
    }

    /**
     * Drops every loaded array and image and clears the loaded flag 0x1000; counts and other flags
     * stay, so the sprite must be loaded again before any draw or lookup.
     */
    final void release() {
        this.shortXOffsets = null;
        this.shortYOffsets = null;
        this.xOffsets = null;
        this.yOffsets = null;
        this.imageWidths = null;
        this.imageHeights = null;
        this.sequenceStarts = null;
        this.shortEntryXs = null;
        this.shortEntryYs = null;
        this.entryXs = null;
        this.entryYs = null;
        this.entryImageIds = null;
        this.entryTransforms = null;
        this.frameStarts = null;
        this.recordXs = null;
        this.recordYs = null;
        this.recordSequences = null;
        this.recordAux = null;
        this.recordTransforms = null;
        this.pageImages = null;
        this.pageData = null;
        this.pageDataParts = null;
        this.cachedImages = null;
        this.paletteOffsets = null;
        this.paletteData = null;
        this.palettes = null;
        this.paletteVariants = null;
        this.flags &= ~0x1000;
        System.gc();
    }

    /**
     * Reads the sequence's first entry and returns its x offset from the array chosen by flag
     * 0x20.
     */
    public final int getEntryX(int sequence) {
        sequence = this.sequenceStarts[sequence];
        return (this.flags & 0x20) == 0 ? this.entryXs[sequence] : this.shortEntryXs[sequence];
    }

    /**
     * Width of the image used by the sequence's first entry; getEntryHeight does the same for
     * height.
     */
    public final int getEntryWidth(int sequence) {
        sequence = this.sequenceStarts[sequence];
        return this.imageWidths[this.entryImageIds[sequence] & 0xFF] & 0xFF;
    }

    public final int getEntryHeight(int sequence) {
        sequence = this.sequenceStarts[sequence];
        return this.imageHeights[this.entryImageIds[sequence] & 0xFF] & 0xFF;
    }

    // Combines two flip/rotate transforms (bit 0/1 = mirror, bit 2 = rotate)
    private static int applyTransform(int transform, int mode) {
        // Without rotation the mirror bits commute, so XOR combines them; for example, 1 and 2
        // give 3.
        if ((transform & 0x4) == 0) {
            return transform ^ mode;
        }
        // With rotation, a later mirror acts on the other axis, so mode's bit 0 flips bit 1 and
        // its bit 1 flips bit 0, while a later rotation XORs all three bits; transform 4 with mode
        // 1 gives 6.
        if ((mode & 0x1) != 0) {
            transform ^= 0x2;
        }
        if ((mode & 0x2) != 0) {
            transform ^= 0x1;
        }
        if ((mode & 0x4) != 0) {
            transform ^= 0x7;
        }
        return transform;
    }

    /**
     * Draws the record at offset within frame (counted from frameStarts[frame]) and composes the
     * record's transform with the caller's; the record's x/y shift applies only while 0x40 is
     * clear.
     */
    final void drawRecord(int frame, int offset, int x, int y, int transform) {
        offset += this.frameStarts[frame];
        if ((this.flags & 0x40) == 0) {
            drawSequence((this.recordSequences[offset]) & 0xFF, x + this.recordXs[offset], y + this.recordYs[offset], applyTransform(this.recordTransforms[offset],
                    transform));
        } else {
            drawSequence((this.recordSequences[offset]) & 0xFF, x, y, applyTransform(this.recordTransforms[offset],
                    transform));
        }
    }

    /**
     * Draws a sequence so that the point chosen by anchor lands at x, y: bounds are measured at
     * the origin with no transform and then subtracted. Bits 0x2 and 0x1 pick the right edge or
     * the horizontal centre, 0x20 and 0x10 the bottom or the vertical centre, and otherwise left
     * and top are used.
     */
    final void drawEntry(int sequence, int x, int y, int anchor) {
        int anchorX;
        int anchorY;
        computeBounds(sequence, 0, 0, 0);
        if ((anchor & 0x2) != 0) {
            anchorX = frameBounds[2];
        } else if ((anchor & 0x1) != 0) {
            // + binds tighter than >>, so this is (left + right) halved and rounded down;
            // frameBounds[0] = -8 and frameBounds[2] = 8 give 0.
            anchorX = frameBounds[0] + frameBounds[2] >> 1;
        } else {
            anchorX = frameBounds[0];
        }
        if ((anchor & 0x20) != 0) {
            anchorY = frameBounds[3];
        } else if ((anchor & 0x10) != 0) {
            anchorY = frameBounds[1] + frameBounds[3] >> 1;
        } else {
            anchorY = frameBounds[1];
        }
        drawSequence(sequence, x - anchorX, y - anchorY, 0);
    }

    /**
     * Draws every entry of the sequence at x, y plus the entry's offset, each with its own
     * transform composed with transform. renderMode 0 draws and renderMode 2 measures; any other
     * mode does nothing.
     */
    final void drawSequence(int sequence, int x, int y, int transform) {
        int count = this.sequenceStarts[sequence + 1] - this.sequenceStarts[sequence];
        for (int i = 0; i < count; i++) {
            int ownerX, ownerY;
            int offset = this.sequenceStarts[sequence] + i;
            if ((this.flags & 0x20) == 0) {
                ownerX = this.entryXs[offset];
                ownerY = this.entryYs[offset];
            } else {
                ownerX = this.shortEntryXs[offset];
                ownerY = this.shortEntryYs[offset];
            }
            int entryImage = this.entryImageIds[offset] & 0xFF;
            int entryTransform = this.entryTransforms[offset] & 0xFF;
            // Caller transforms move the entry's offset around the sequence origin, using the
            // entry's drawn size, which is swapped when the entry itself is rotated.
            if ((transform & 0x7) != 0) {
                int width, height;
                if ((entryTransform & 0x4) == 0) {
                    width = this.imageWidths[entryImage] & 0xFF;
                    height = this.imageHeights[entryImage] & 0xFF;
                } else {
                    width = this.imageHeights[entryImage] & 0xFF;
                    height = this.imageWidths[entryImage] & 0xFF;
                }
                if ((transform & 0x1) != 0) {
                    // Mirroring about x = 0 keeps the part's extent: offset 3 with width 10 spans
                    // 3..13 and becomes -13, spanning -13..-3.
                    ownerX = (-ownerX) - width;
                }
                if ((transform & 0x2) != 0) {
                    ownerY = (-ownerY) - height;
                }
                // Rotation maps (x, y) to (-y - height, x), applied after both mirrors.
                if ((transform & 0x4) != 0) {
                    int swap = ownerX;
                    ownerX = (-ownerY) - height;
                    ownerY = swap;
                }
                entryTransform = applyTransform(entryTransform, transform);
            }
            int drawY = y + ownerY;
            int drawX = x + ownerX;
            int imageId = entryImage;
            // A palette variant changes only which image is drawn; the offset step above used the
            // entry's own image size.
            if (this.activePalette >= 0) {
                imageId = this.paletteVariants[this.activePalette][imageId] & 0xFF;
            }
            // Page mode cuts the image's rectangle out of the current page image; palette mode
            // draws a decoded image.
            if (renderMode == 0) {
                if ((this.flags & 0x80) == 0) {
                    Image2 image = this.pageImages[this.currentPage];
                    // Source coordinates are unsigned: 0..255 in byte form and 0..65535 in short
                    // form.
                    if ((this.flags & 0x10) == 0) {
                        drawer.drawRegion(image, this.xOffsets[imageId] & 0xFF, this.yOffsets[imageId] & 0xFF, this.imageWidths[imageId] & 0xFF, this.imageHeights[imageId] & 0xFF, transformTable[entryTransform], drawX, drawY, 20);
                    } else {
                        drawer.drawRegion(image, this.shortXOffsets[imageId] & 0xFFFF, this.shortYOffsets[imageId] & 0xFFFF, this.imageWidths[imageId] & 0xFF, this.imageHeights[imageId] & 0xFF, transformTable[entryTransform], drawX, drawY, 20);
                    }
                } else {
                    Image2 image = null;
                    // Looks up an image built earlier for this page; on a miss, flag 0x2000
                    // decides between decoding on the spot and building into the cache.
                    if (this.cachedImages != null && this.cachedImages[this.currentPage] != null) {
                        image = this.cachedImages[this.currentPage][imageId];
                    }
                    if (image == null) {
                        int width = this.imageWidths[imageId] & 0xFF;
                        int height = this.imageHeights[imageId] & 0xFF;
                        if ((this.flags & 0x2000) == 0) {
                            // With 0x2000 clear nothing is cached: the image is decoded on every
                            // draw and, untransformed, written with drawRGB from its first visible
                            // pixel, rows kept a full image width apart; an unrotated part ending
                            // before the left or top edge is skipped.
                            if ((entryTransform & 0x4) != 0 || drawX >= -width && drawY >= -height) {
                                int[] argb;
                                int scan = width;
                                int start = 0;
                                // (drawX | drawY) < 0 is true when either value is negative,
                                // because the sign bit survives the OR.
                                if ((drawX | drawY) < 0) {
                                    // Partly off screen: clip to the top-left edge
                                    argb = new int[(this.imageWidths[imageId] & 0xFF) * (this.imageHeights[imageId] & 0xFF)];
                                    // Decoded like decodePixels, while width and height are still
                                    // untrimmed, so argb holds the whole image.
                                    decodeImage(this.colorMode, this.palettes[this.currentPage], this.paletteData, this.paletteOffsets[imageId], argb.length, argb);
                                    if (drawX < 0) {
                                        // Skips the hidden columns: drawX -3 with width 10 gives
                                        // start 3, width 7 and drawX 0. scan stays the full width,
                                        // so each row still steps a whole image row.
                                        start -= drawX;
                                        width += drawX;
                                        drawX = 0;
                                    }
                                    if (drawY < 0) {
                                        // Each hidden row skips a whole scan; drawY -2 adds 2 *
                                        // scan to start.
                                        start -= drawY * scan;
                                        height += drawY;
                                        drawY = 0;
                                    }
                                } else {
                                    argb = decodePixels(imageId);
                                }
                                if (entryTransform == 0) {
                                    drawer.drawRGB(argb, start, scan, drawX, drawY, width, height);
                                } else {
                                    // drawRGB cannot mirror or turn pixels, so such a part is drawn
                                    // whole from its own position, through an image that drawRegion
                                    // transforms and clips.
                                    drawer.drawRegion(new Image2(Image.createRGBImage(argb, this.imageWidths[imageId] & 0xFF, this.imageHeights[imageId] & 0xFF, true)), 0, 0, this.imageWidths[imageId] & 0xFF, this.imageHeights[imageId] & 0xFF, transformTable[entryTransform], x + ownerX, y + ownerY, 20);
                                }
                            }
                            // continue skips the shared drawRegion below, because the part has
                            // already been drawn or lies off screen.
                            continue;
                        }
                        // With 0x2000 set, the image is decoded once into the page's cache and
                        // reused by later draws.
                        image = buildImage(imageId);
                    }
                    drawer.drawRegion(image, 0, 0, this.imageWidths[imageId] & 0xFF, this.imageHeights[imageId] & 0xFF, transformTable[entryTransform], drawX, drawY, 20);
                }
            } else if (renderMode == 2) {
                // When measuring, the part's screen rectangle, with width and height swapped for
                // rotated entries, is merged into frameBounds.
                int width = this.imageWidths[imageId] & 0xFF;
                int height = this.imageHeights[imageId] & 0xFF;
                if ((entryTransform & 0x4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                GameEngine.unionRect(frameBounds, frameBounds, GameEngine.setRect(GameEngine.partRect, drawX, drawY, width, height));
            }
        }
    }

    /**
     * Sequence drawn by a frame's record, with offset counted from the frame's first record.
     */
    public final int getRecordSequence(int frame, int offset) {
        offset += frameStarts[frame];
        return recordSequences[offset] & 0xFF;
    }

    // Decodes palette-indexed pixel data: 17..24 packed bits, 49..51 run-length variants
    private int[] decodeImage(int mode, int[] palette, byte[] buffer, int bufferOffset, int pixelCount, int[] dst) {
        // Fills dst from index 0 and returns it; a mode not listed leaves dst unchanged.
        // pixelCount bounds the loop, but each run is written whole, so the encoded data is
        // expected to end exactly on pixelCount pixels.
        if (dst == null) {
            dst = new int[pixelCount];
        }
        int dstIndex = 0;
        switch (mode) {

            case 49:
                // Each byte holds a palette index in its low bitDepth bits and a repeat count
                // above them, giving repeat + 1 pixels; with bitDepth 3, byte 45 gives index 5 six
                // times.
                int bits = this.bitDepth;
                int andMask = (1 << bits) - 1;
                while (dstIndex < pixelCount) {
                    int byteVal = buffer[bufferOffset++] & 0xFF;
                    int pixel = palette[byteVal & andMask];
                    int repeat = byteVal >> bits;
                    while (repeat-- >= 0) {
                        dst[dstIndex++] = pixel;
                    }
                }
                break;
            case 50:
                // A byte with bit 7 set is a run: the next byte is the palette index and the low
                // seven bits plus one give the length. Otherwise the byte itself is the index, so
                // single pixels reach only indices 0..127.
                int flagByte;
                while (dstIndex < pixelCount) {
                    if (((flagByte = buffer[bufferOffset++] & 0xFF) & 0x80) != 0) {
                        int color = palette[buffer[bufferOffset++] & 0xFF];
                        int count = flagByte & 0x7F;
                        while (count-- >= 0) {
                            dst[dstIndex++] = color;
                        }
                    } else {
                        dst[dstIndex++] = palette[flagByte & 0xFF];
                    }
                }
                break;
            case 51:
                // Runs work as in mode 50; a byte with bit 7 clear is followed by that many plus
                // one literal index bytes.
                while (dstIndex < pixelCount) {
                    if (((flagByte = buffer[bufferOffset++] & 0xFF) & 0x80) != 0) {
                        int color = palette[buffer[bufferOffset++] & 0xFF];
                        int count = flagByte & 0x7F;
                        while (count-- >= 0) {
                            dst[dstIndex++] = color;
                        }
                    } else {
                        int count = flagByte;
                        while (count-- >= 0) {
                            dst[dstIndex++] = palette[buffer[bufferOffset++] & 0xFF];
                        }
                    }
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // Modes 17..24 pack 1..8 bits per pixel, most significant first, with bits = mode
                // - 16.
                bits = mode - 17 + 1;
                andMask = (1 << bits) - 1;
                int shift = 0;
                int buf = 0;
                while (dstIndex < pixelCount) {
                    // shift counts the unread bits left in buf, and when too few remain a new byte
                    // is appended below them; with 4 bits, one byte yields its high nibble and
                    // then its low nibble.
                    if ((shift -= bits) < 0) {
                        shift += 8;
                        buf = buf << 8 | buffer[bufferOffset++] & 0xFF;
                    }
                    dst[dstIndex++] = palette[buf >> shift & andMask];
                }
                break;
        }
        return dst;
    }

    /**
     * Reads the layout in stream order: a mode byte (1 selects palette mode 0x80, any other value
     * page mode 0x100), image count, image offsets (page mode only) and sizes, sequence lengths,
     * entries, frame lengths, records, then palette variant tables. Counts are unsigned 16-bit
     * words, and any exception is printed and leaves the rest unread.
     */
    final void loadData(DataStream stream) {
        try {
            if (stream.read() == 1) {
                this.flags |= 0x80;
            } else {
                this.flags |= 0x100;
            }
            this.imageCount = stream.readWord() & 0xFFFF;
            if ((this.flags & 0x80) == 0) {
                if ((this.flags & 0x10) == 0) {
                    this.xOffsets = ArrayReader.readArray(stream, this.imageCount, (byte[]) null);
                    this.yOffsets = ArrayReader.readArray(stream, this.imageCount, (byte[]) null);
                } else {
                    this.shortXOffsets = ArrayReader.readArray(stream, this.imageCount, (short[]) null);
                    this.shortYOffsets = ArrayReader.readArray(stream, this.imageCount, (short[]) null);
                }
            }
            this.imageWidths = ArrayReader.readArray(stream, this.imageCount, (byte[]) null);
            this.imageHeights = ArrayReader.readArray(stream, this.imageCount, (byte[]) null);
            this.sequenceCount = stream.readWord() & 0xFFFF;
            this.sequenceStarts = new short[this.sequenceCount + 1];
            this.sequenceStarts[0] = 0;
            // Each following byte is one sequence length, summed into starts; lengths 2 and 3 give
            // 0, 2, 5.
            int sum = 0;
            for (int i = 1; i <= this.sequenceCount; i++) {
                sum += stream.read() & 0xFF;
                this.sequenceStarts[i] = (short) sum;
            }
            this.entryCount = stream.readWord() & 0xFFFF;
            if ((this.flags & 0x20) == 0) {
                this.entryXs = ArrayReader.readArray(stream, this.entryCount, (byte[]) null);
                this.entryYs = ArrayReader.readArray(stream, this.entryCount, (byte[]) null);
            } else {
                this.shortEntryXs = ArrayReader.readArray(stream, this.entryCount, (short[]) null);
                this.shortEntryYs = ArrayReader.readArray(stream, this.entryCount, (short[]) null);
            }
            this.entryImageIds = ArrayReader.readArray(stream, this.entryCount, (byte[]) null);
            this.entryTransforms = ArrayReader.readArray(stream, this.entryCount, (byte[]) null);
            this.frameCount = stream.readWord() & 0xFFFF;
            this.frameStarts = new short[this.frameCount + 1];
            this.frameStarts[0] = 0;
            sum = 0;
            for (int i = 1; i <= this.frameCount; i++) {
                sum += stream.read() & 0xFF;
                this.frameStarts[i] = (short) sum;
            }
            this.recordCount = stream.readWord() & 0xFFFF;
            // With 0x40 set, records carry no positions and drawRecord draws them at the caller's
            // point.
            if ((this.flags & 0x40) == 0) {
                this.recordXs = ArrayReader.readArray(stream, this.recordCount, (byte[]) null);
                this.recordYs = ArrayReader.readArray(stream, this.recordCount, (byte[]) null);
            }
            this.recordSequences = ArrayReader.readArray(stream, this.recordCount, (byte[]) null);
            this.recordAux = ArrayReader.readArray(stream, this.recordCount, (byte[]) null);
            this.recordTransforms = ArrayReader.readArray(stream, this.recordCount, (byte[]) null);
            // Zero variants leaves paletteVariants null, so activePalette has to stay -1.
            this.paletteVariantCount = stream.read() & 0xFF;
            if (this.paletteVariantCount > 0) {
                this.paletteVariants = new byte[this.paletteVariantCount][];
                for (int i = 0; i < this.paletteVariantCount; i++) {
                    this.paletteVariants[i] = ArrayReader.readArray(stream, this.imageCount, (byte[]) null);
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("XSprite.LoadData:").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the page images with a single image loaded from path; if the load throws, the error
     * is printed and pageImages stays as it was.
     */
    final void loadImage(String path) {
        try {
            System.gc();
            this.pageImages = new Image2[]{Draw.loadImage(path)};
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("LoadGraphicsImage(").append(path).append(")").append(":").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Loads the layout from resource index through loadData, then the pixels from the following
     * resources. Page mode reads page 0's bytes from index + 1 and each further page's part from
     * index + 2 onward; palette mode reads palettes and encoded pixels from index + 1. Sets 0x1000
     * once both steps return, and prints any error.
     */
    final void loadSprite(int index) {
        try {
            DataStream stream = new DataStream(index);
            loadData(stream);
            stream.close();
            // Page count is the low three bits plus one, so 1..8.
            int i = (this.flags & 7) + 1;
            if ((this.flags & 0x100) != 0) {
                this.pageData = DataStream.loadBytes(index + 1);
                if (i > 1) {
                    this.pageDataParts = new byte[i][];
                    // Resource index + 2 is opened here only for its size. That many bytes of page
                    // 0's data from offset 41 are saved as page 0's part, so setCurrentPage can
                    // swap parts in and out of the shared buffer.
                    stream = new DataStream(index + 2);
                    int size = stream.size();
                    stream.close();
                    this.pageDataParts[0] = new byte[size];
                    System.arraycopy(this.pageData, 41, this.pageDataParts[0],
                            0, size);
                    for (int j = 1; j < i; j++) {
                        this.pageDataParts[j] = DataStream.loadBytes(index + j + 1);
                    }
                }
                this.pageImages = new Image2[i];
                this.pageImages[0] = Draw.createImage(this.pageData, this.pageData.length);
                if (i == 1) {
                    // A single page never has to be rebuilt, so its encoded bytes are dropped.
                    this.pageData = null;
                    System.gc();
                }
            } else if ((this.flags & 0x80) != 0) {
                int j;
                stream = new DataStream(index + 1);
                try {
                    // Header fields: pixel mode for decodeImage, colour format, palette count and
                    // colours per palette.
                    this.colorMode = stream.read() & 0xFF;
                    int colorType = stream.read() & 0xFF;
                    int paletteCount = stream.read() & 0xFF;
                    int colorCount = stream.read() & 0xFF;
                    this.bitDepth = 0;
                    // bitDepth is the number of bits needed to hold colorCount - 1; 8 colours give
                    // 3.
                    if (this.colorMode == 49) {
                        int j2 = 0;
                        for (j = colorCount - 1; j != 0; j >>= 1) {
                            j2++;
                        }
                        this.bitDepth = j2;
                    }
                    this.palettes = new int[paletteCount][];
                    for (j = 0; j < paletteCount; j++) {
                        this.palettes[j] = new int[colorCount];
                        int rgb;
                        // Colour formats other than 129 and 5 leave the palette array zero-filled.
                        switch (colorType) {

                            case 129:
                                // Format 129 stores each colour as a 32-bit word, used as read.
                                for (i = 0; i < colorCount; i++) {
                                    this.palettes[j][i] = stream.readDword();
                                }
                                break;
                            case 5:
                                // RGB565 colours; 0xF81F is the transparent key
                                short[] colors = ArrayReader.readArray(stream, colorCount, (short[]) null);
                                for (i = 0; i < colorCount; i++) {
                                    int rg = colors[i] & 0xFFFF;
                                    if (rg == 63519) {
                                        rgb = 16711935;
                                    } else {
                                        // Spreads the 5-6-5 fields into the top bits of each 8-bit
                                        // channel and sets full alpha; 0x07E0 gives 0xFF00FC00.
                                        rgb = ((rg & 0xF800) << 8 | (rg & 0x7E0) << 5 | (rg & 0x1F) << 3) | 0xFF000000;
                                    }
                                    this.palettes[j][i] = rgb;
                                }
                                break;
                        }

                    }
                    // Each image's encoded size is stored as a word. The offsets are the running
                    // sum of these sizes, and the last entry is the total byte count read into
                    // paletteData.
                    this.paletteOffsets = new int[this.imageCount + 1];
                    int dataSize = 0;
                    for (int k = 0; k < this.imageCount; k++) {
                        this.paletteOffsets[k] = dataSize;
                        dataSize += stream.readWord() & 0xFFFF;
                    }
                    this.paletteOffsets[this.imageCount] = dataSize;
                    this.paletteData = ArrayReader.readArray(stream, dataSize, (byte[]) null);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("XSprite.LoadGraphics:").append(ex).toString());
                    ex.printStackTrace();
                }
                stream.close();
                // With 0x200, every image used by an entry is decoded and cached for the current
                // page now.
                if ((this.flags & 0x200) != 0) {
                    buildAllImages();
                }
                // With 0x400, the encoded pixels are dropped and only the images already cached
                // remain.
                if ((this.flags & 0x400) != 0) {
                    this.paletteOffsets = null;
                    this.paletteData = null;
                }
            }
            this.flags |= 0x1000;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Load:").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Measures the sequence's drawn rectangle. frameBounds is first seeded with extreme values,
     * then drawSequence runs in renderMode 2 so each part merges its rectangle in, and the
     * previous mode is restored. Returns the shared static array, which the next computeBounds or
     * getEntryOffset call overwrites.
     */
    final int[] computeBounds(int sequence, int x, int y, int transform) {
        GameEngine.setRect(frameBounds, 536870912,
                536870912, -1073741824, -1073741824);
        int mode = renderMode;
        renderMode = 2;
        drawSequence(sequence, x, y, transform);
        renderMode = mode;
        return frameBounds;
    }

    /**
     * Writes the position of the entry at offset in the sequence, shifted by x, y, into
     * frameBounds[0] and [1]; slots 2 and 3 keep their old values.
     */
    final int[] getEntryOffset(int sequence, int x, int y, int offset) {
        sequence = this.sequenceStarts[sequence] + offset;
        if ((this.flags & 0x20) == 0) {
            frameBounds[0] = this.entryXs[sequence] + x;
            frameBounds[1] = this.entryYs[sequence] + y;
        } else {
            frameBounds[0] = this.shortEntryXs[sequence] + x;
            frameBounds[1] = this.shortEntryYs[sequence] + y;
        }
        return frameBounds;
    }

    /**
     * Number of records in the frame, taken from the prefix sums.
     */
    final int getRecordCount(int frame) {
        return this.frameStarts[frame + 1] - this.frameStarts[frame];
    }

    /**
     * Unsigned per-record byte stored alongside each record's sequence and transform.
     */
    final int getRecordAux(int frame, int offset) {
        offset += this.frameStarts[frame];
        return this.recordAux[offset] & 0xFF;
    }

    /**
     * Reads the record's sequence byte, the same value getRecordSequence returns.
     */
    final int getPixelColor(int frame, int offset) {
        offset += this.frameStarts[frame];
        return this.recordSequences[offset] & 0xFF;
    }

    /**
     * Decodes one image with the current page's palette into a new width × height ARGB array.
     */
    private int[] decodePixels(int imageId) {
        int width = this.imageWidths[imageId] & 0xFF;
        int height = this.imageHeights[imageId] & 0xFF;
        int[] palette = this.palettes[this.currentPage];
        int[] argb = new int[width * height];
        decodeImage(this.colorMode, palette, this.paletteData, this.paletteOffsets[imageId], argb.length, argb);
        return argb;
    }

    /**
     * Builds the cache for each entry's image id in entry order; an id shared by several entries
     * is decoded again each time.
     */
    private void buildAllImages() {
        for (int i = 0; i < this.entryImageIds.length; i++) {
            buildImage(this.entryImageIds[i] & 0xFF);
        }
    }

    /**
     * Decodes imageId for the current page and stores it in cachedImages, creating the outer array
     * (one row per palette) and the page row (imageCount slots) when they are absent. Each slot's
     * Image2 is created once as a 1×1 image and then given new content through setImage, so the
     * same object stays in the cache.
     */
    private Image2 buildImage(int imageId) {
        if (this.cachedImages == null) {
            this.cachedImages = new Image2[this.palettes.length][];
        }
        if (this.cachedImages[this.currentPage] == null) {
            this.cachedImages[this.currentPage] = new Image2[this.imageCount];
        }
        if (this.cachedImages[this.currentPage][imageId] == null) {
            this.cachedImages[this.currentPage][imageId] = Draw.createImage(1, 1);
        }
        int[] argb = decodePixels(imageId);
        this.cachedImages[this.currentPage][imageId].setImage(
                Image.createRGBImage(argb,
                        this.imageWidths[imageId] & 0xFF,
                        this.imageHeights[imageId] & 0xFF, true));
        return this.cachedImages[this.currentPage][imageId];
    }

    /**
     * In page mode, a page not built yet is created from the shared page-0 bytes, with that page's
     * part copied in at offset 41 when parts exist. Palette mode only records the page, which then
     * selects the palette and cache row.
     */
    final void setCurrentPage(int page) {
        if ((this.flags & 0x80) == 0 && this.pageImages[page] == null && this.pageData != null) {
            if (this.pageDataParts != null) {
                System.arraycopy(this.pageDataParts[page], 0, this.pageData, 41, this.pageDataParts[page].length);
            }
            this.pageImages[page] = Draw.createImage(this.pageData, this.pageData.length);
        }
        this.currentPage = page;
    }

    static GameCanvas drawer;
    /**
     * Shared result rectangle of computeBounds and getEntryOffset; drawEntry reads slots 0 and 2
     * as horizontal edges and slots 1 and 3 as vertical edges.
     */
    static int[] frameBounds = new int[4];
    /**
     * Maps the three-bit transform (bit 0 mirror x, bit 1 mirror y, bit 2 rotate) to the value
     * passed to drawRegion.
     */
    private static int[] transformTable = new int[]{
            0,
            0x2,
            0x1,
            0x3,
            0x5,
            0x7,
            0x4,
            0x6
    };

    /**
     * 0 draws and 2 only measures into frameBounds; computeBounds switches it temporarily.
     */
    static int renderMode;
}
