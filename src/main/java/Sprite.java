/*
 * Loads a packed little-endian sprite description from a byte array and draws it with MIDP
 * Graphics. A sprite is made of modules (palette image tiles or colored rectangles), frames built
 * from positioned module records, and animation sequences of timed frames. loadFromBytes parses
 * all sections, palettes and per-module pixel data, sometimes re-encoding the pixels. decodeModule
 * then expands one module into ARGB pixels through the current palette, either ahead of time in
 * prepareImages or on demand in drawModules. Animation, slot and text-layout state live in static
 * arrays shared by every instance. Text is drawn by using frames as glyphs indexed by character
 * code, with inline markers for line breaks and palette changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances start empty and become usable only after loadFromBytes; drawing before that
 * dereferences null arrays.
 */
final class Sprite
{

    Sprite()
    {
    }

    /**
     * Returns field j of frame record i. In the new format each record is 6 bytes: an unsigned
     * module index, X and Y as 16-bit little-endian values whose high byte is sign-extended, and
     * an attribute byte; any other j yields 0. In the old format records are 4 bytes, with an
     * unsigned module index and signed one-byte X, Y and attributes.
     */
    private int readFrameValue(int i, int j)
    {
        if(newFormat)
        {
            i *= 6;
            switch(j)
            {
            case 0: // '\0'
                return frameRecords[i] & 0xff;

            case 1: // '\001'
                // Example: bytes 0x10 then 0xFF give 16 + (-1 << 8) = -240, because only the low
                // byte is masked.
                return (frameRecords[i + 1] & 0xff) + (frameRecords[i + 2] << 8);

            case 2: // '\002'
                return (frameRecords[i + 3] & 0xff) + (frameRecords[i + 4] << 8);

            case 3: // '\003'
                return frameRecords[i + 5] & 0xff;
            }
            return 0;
        }
        if(j == 0)
            return frameRecords[(i << 2) + j] & 0xff;
        else
            return frameRecords[(i << 2) + j];
    }

    /**
     * Parses a sprite starting at offset i of data; all multi-byte values are little-endian.
     * Sections must appear in the order read here, since each one's position follows from the
     * lengths of those before it. Any exception, such as reading past the end of data, is caught
     * and ignored, and the fields set so far stay in place.
     */
    final void loadFromBytes(byte data[], int i)
    {
        try
        {
            System.gc();
            short version = (short)((data[i] & 0xff) + ((data[i + 1] & 0xff) << 8));
            i += 2;
            // A wrong version only prints a message; parsing carries on.
            if(version != 991)
                System.out.println("ERROR: Invalid BSprite version !");
            flags = (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8) + ((data[i + 2] & 0xff) << 16) + ((data[i + 3] & 0xff) << 24);
            i += 4;
            // Bit 0x400 selects 6-byte frame records over 4-byte ones, and readFrameValue follows
            // the same choice.
            newFormat = (flags & 0x400) != 0;
            moduleCount = (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8);
            i += 2;
            if(moduleCount > 0)
            {
                moduleWidth = new byte[moduleCount];
                moduleHeight = new byte[moduleCount];
                moduleType = new byte[moduleCount];
                moduleColor = new int[moduleCount];
                for(int j = 0; j < moduleCount; j++)
                {
                    // A marker byte of 255 or 254 introduces a colored rectangle module with a
                    // 4-byte color. Any other value is not consumed and is read below as the width
                    // of an image module.
                    if((data[i] & 0xff) == 255)
                    {
                        i++;
                        // Type 1 is drawn as an outline and type 2 filled, per drawModules.
                        moduleType[j] = 1;
                        moduleColor[j] = (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8) + ((data[i + 2] & 0xff) << 16) + ((data[i + 3] & 0xff) << 24);
                        i += 4;
                    } else
                    if((data[i] & 0xff) == 254)
                    {
                        i++;
                        moduleType[j] = 2;
                        moduleColor[j] = (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8) + ((data[i + 2] & 0xff) << 16) + ((data[i + 3] & 0xff) << 24);
                        i += 4;
                    } else
                    {
                        moduleType[j] = 0;
                    }
                    moduleWidth[j] = data[i++];
                    moduleHeight[j] = data[i++];
                }

            }
            // Frame record block: a 16-bit record count followed by the raw records, copied as is
            // and decoded later by readFrameValue.
            int k = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            if(k > 0)
            {
                if(newFormat)
                    frameRecords = new byte[k * 6];
                else
                    frameRecords = new byte[k << 2];
                System.arraycopy(data, i, frameRecords, 0, frameRecords.length);
                i += frameRecords.length;
            }
            // Frame table: for each frame, a record count byte, one skipped byte, and the 16-bit
            // index of the frame's first record.
            k = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            if(k > 0)
            {
                frameRecordCount = new byte[k];
                frameRecordStart = new short[k];
                for(int l = 0; l < k; l++)
                {
                    frameRecordCount[l] = data[i++];
                    i++;
                    frameRecordStart[l] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

                // When present, frameRects holds 4 bytes per frame. The text code reads byte 0
                // as signed extra spacing, byte 2 as glyph width and byte 3 as line height.
                if((flags & 0x1000) != 4096)
                {
                    // These rects are present only when flag bit 0x1000 is clear, so the text
                    // methods need that bit clear.
                    frameRects = new byte[k << 2];
                    for(int n = 0; n < frameRects.length; n++)
                        frameRects[n] = data[i++];

                }
                // Four bytes per frame, present only when bit 0x2000 is set.
                if((flags & 0x2000) == 8192)
                {
                    collisionRects = new byte[k << 2];
                    for(int n = 0; n < collisionRects.length; n++)
                        collisionRects[n] = data[i++];

                }
            }
            // Animation frames, 5 bytes each: frame index low byte, duration in ticks, signed X
            // and Y offsets, and a byte holding transform bits (low 4) and frame index bits 8 and
            // 9 (top 2).
            k = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            if(k > 0)
            {
                frameInfo = new byte[k * 5];
                System.arraycopy(data, i, frameInfo, 0, frameInfo.length);
                i += frameInfo.length;
            }
            // Sequences: for each sequence, a frame count byte, one skipped byte, and the 16-bit
            // index of its first animation frame in frameInfo.
            k = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            if(k > 0)
            {
                seqLength = new byte[k];
                seqOffset = new short[k];
                for(int n = 0; n < k; n++)
                {
                    seqLength[n] = data[i++];
                    i++;
                    seqOffset[n] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

            }
            // A sprite with no modules stops here with palettes and pixel data null; prepareImages
            // then returns at once and decodeModule returns null.
            if(moduleCount <= 0)
            {
                System.out.println("WARNING: sprite with num modules = " + moduleCount);
                System.gc();
                return;
            }
            // Palettes and pixel data exist only when bit 0x1000000 is set; drawModules draws
            // nothing when it is clear.
            if((flags & 0x1000000) != 0)
            {
                short pixelFormat = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                paletteCount = data[i++] & 0xff;
                int colors;
                // A stored color count of 0 means 256, which a byte cannot hold.
                if((colors = data[i++] & 0xff) == 0)
                    colors = 256;
                // The array always has 16 slots; slots at or past paletteCount stay null, and
                // decodeModule returns null when paletteIndex selects one.
                palettes = new int[16][];
                for(int p = 0; p < paletteCount; p++)
                {
                    palettes[p] = new int[colors];
                    if(pixelFormat == -30584)
                    {
                        // 32-bit ARGB entries
                        for(int c = 0; c < colors; c++)
                        {
                            int entry = data[i++] & 0xff;
                            entry += (data[i++] & 0xff) << 8;
                            entry += (data[i++] & 0xff) << 16;
                            entry += (data[i++] & 0xff) << 24;
                            // needsAlpha becomes true if any entry of any palette is not fully
                            // opaque; drawModules passes it to createRGBImage for modules decoded
                            // on the fly.
                            if((entry & 0xff000000) != 0xff000000)
                                needsAlpha = true;
                            palettes[p][c] = entry;
                        }

                    } else
                    if(pixelFormat == 17476)
                    {
                        // 4 bits per channel, expanded to 8
                        for(int c = 0; c < colors; c++)
                        {
                            int entry = data[i++] & 0xff;
                            entry += (data[i++] & 0xff) << 8;
                            if((entry & 0xf000) != 61440)
                                needsAlpha = true;
                            // Each nibble is copied into both halves of its byte: entry 0xF80C
                            // becomes 0xFF8800CC.
                            palettes[p][c] = (entry & 0xf000) << 16 | (entry & 0xf000) << 12 | (entry & 0xf00) << 12 | (entry & 0xf00) << 8 | (entry & 0xf0) << 8 | (entry & 0xf0) << 4 | (entry & 0xf) << 4 | entry & 0xf;
                        }

                    } else
                    if(pixelFormat == 21781)
                    {
                        // 1-bit alpha with 5 bits per color channel
                        for(int c = 0; c < colors; c++)
                        {
                            int entry = data[i++] & 0xff;
                            entry += (data[i++] & 0xff) << 8;
                            int alpha = 0xff000000;
                            if((entry & 0x8000) != 32768)
                            {
                                alpha = 0;
                                needsAlpha = true;
                            }
                            // The 5-bit channels move to the top of each byte with the low 3 bits
                            // zero, so 0xFFFF becomes 0xFFF8F8F8; a clear top bit makes the entry
                            // fully transparent.
                            palettes[p][c] = (alpha | (entry & 0x7c00) << 9 | (entry & 0x3e0) << 6 | (entry & 0x1f) << 3);
                        }

                    } else
                    if(pixelFormat == 25861)
                    {
                        // RGB 565, magenta is transparent
                        for(int c = 0; c < colors; c++)
                        {
                            int entry = data[i++] & 0xff;
                            entry += (data[i++] & 0xff) << 8;
                            int alpha = 0xff000000;
                            if(entry == 63519)
                            {
                                alpha = 0;
                                needsAlpha = true;
                            }
                            // Example: 0xFFFF becomes 0xFFF8FCF8; green keeps 6 bits, red and blue
                            // 5.
                            palettes[p][c] = (alpha | (entry & 0xf800) << 8 | (entry & 0x7e0) << 5 | (entry & 0x1f) << 3);
                        }

                    }
                }

                // compression follows the palettes; it selects the decoder in decodeModule and may
                // be replaced below.
                compression = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                if(compression == 25840 || compression == 22018)
                {
                    // codeShift becomes the number of bits needed for indices 0 to colors-1, and
                    // codeMask the matching mask. For example, 16 colors give shift 4 and mask 15,
                    // 256 give 8 and 255, and 1 color gives 0 and 0.
                    int n = colors - 1;
                    codeMask = 1;
                    codeShift = 0;
                    for(; n != 0; n >>= 1)
                    {
                        codeMask <<= 1;
                        codeShift++;
                    }

                    codeMask--;
                }
                if(moduleCount > 0)
                {
                    // Each module's pixel block is prefixed by a 16-bit size. This pass uses its
                    // own cursor j, leaving i at the first prefix, and records offsets of the
                    // blocks without their prefixes: sizes 10 and 20 give offsets 0 and 10 and
                    // total 30.
                    moduleOffset = new int[moduleCount];
                    int total = 0;
                    int j = i;
                    for(int m = 0; m < moduleCount; m++)
                    {
                        int size = (data[j++] & 0xff) + ((data[j++] & 0xff) << 8);
                        moduleOffset[m] = total;
                        j += size;
                        total += size;
                    }

                    // 8-bit indexed data is re-packed as run-length encoded data when the palette is small enough
                    if(compression == 22018 && (codeShift <= 6 || colors <= 127))
                    {
                        // Mode 25840 packs a run length minus one above a codeShift-bit index in
                        // one byte. Mode 10225 writes a single pixel as its index and a run as
                        // count+128 followed by the index, which needs indices below 128.
                        int mode = 0;
                        int maxRun = 0;
                        if(codeShift <= 6)
                        {
                            mode = 25840;
                            // The run limit is what fits in the bits above the index: 16 colors
                            // give ((0xFF & ~15) >> 4) + 1 = 16.
                            maxRun = ((0xff & ~codeMask) >> codeShift) + 1;
                        } else
                        if(colors <= 127)
                        {
                            mode = 10225;
                            maxRun = 127;
                        }
                        // Two passes over the pixels follow. The first only counts output bytes so
                        // the array can be sized exactly, and the second writes them; the encoding
                        // logic in both must stay in step.
                        int src = 0;
                        int packedSize = 0;
                        for(int m = 0; m < moduleCount; m++)
                        {
                            // Skips this module's size prefix. src keeps counting pixels across
                            // modules, so each type 0 block must hold exactly width*height bytes
                            // for later modules to be read at the right place.
                            i += 2;
                            if(moduleType[m] == 0)
                            {
                                int run = 1;
                                byte prev = data[i + src++];
                                int n = 0;
                                for(int pixels = (moduleWidth[m] & 0xff) * (moduleHeight[m] & 0xff); ++n < pixels;)
                                {
                                    byte cur;
                                    // A run is closed when the index changes or the run reaches
                                    // maxRun; the closed run is the one held in prev.
                                    if((cur = data[i + src++]) != prev || run == maxRun)
                                    {
                                        switch(mode)
                                        {
                                        case 25840: 
                                            packedSize++;
                                            break;

                                        case 10225: 
                                            if(run > 1)
                                                packedSize++;
                                            packedSize++;
                                            break;
                                        }
                                        run = 1;
                                        prev = cur;
                                    } else
                                    {
                                        run++;
                                    }
                                }

                                // Flushes the final run of the module, which the loop leaves open.
                                switch(mode)
                                {
                                case 25840: 
                                    packedSize++;
                                    break;

                                case 10225: 
                                    if(run > 1)
                                        packedSize++;
                                    packedSize++;
                                    break;
                                }
                            }
                        }

                        byte packed[] = new byte[packedSize];
                        packedSize = 0;
                        src = 0;
                        // The counting pass added 2 per module to i, so this rewinds to the first
                        // size prefix.
                        int pos = i - 2 * moduleCount;
                        for(int m = 0; m < moduleCount; m++)
                        {
                            pos += 2;
                            if(moduleType[m] == 0)
                            {
                                int run = 1;
                                byte prev = data[pos + src++];
                                int n = 0;
                                for(int pixels = (moduleWidth[m] & 0xff) * (moduleHeight[m] & 0xff); ++n < pixels;)
                                {
                                    byte cur;
                                    if((cur = data[pos + src++]) != prev || run == maxRun)
                                    {
                                        switch(mode)
                                        {
                                        case 25840: 
                                            // Example with codeShift 4: a run of 4 pixels of index
                                            // 5 is stored as (3 << 4) | 5 = 0x35.
                                            packed[packedSize++] = (byte)(run - 1 << codeShift | prev);
                                            break;

                                        case 10225: 
                                            if(run > 1)
                                                packed[packedSize++] = (byte)(run + 128);
                                            packed[packedSize++] = prev;
                                            break;
                                        }
                                        run = 1;
                                        prev = cur;
                                    } else
                                    {
                                        run++;
                                    }
                                }

                                switch(mode)
                                {
                                case 25840: 
                                    packed[packedSize++] = (byte)(run - 1 << codeShift | prev);
                                    break;

                                case 10225: 
                                    if(run > 1)
                                        packed[packedSize++] = (byte)(run + 128);
                                    packed[packedSize++] = prev;
                                    break;
                                }
                            }
                            // Offsets of all modules after the first are replaced with their
                            // positions in the packed array; offset 0 stays.
                            if(m != moduleCount - 1)
                                moduleOffset[m + 1] = packedSize;
                        }

                        pixelData = packed;
                        // From here decodeModule uses the run-length decoder of the chosen mode
                        // instead of one byte per pixel.
                        compression = (short)mode;
                    } else
                    {
                        // Otherwise the blocks are copied without their prefixes into one array,
                        // at the offsets computed above.
                        pixelData = new byte[total];
                        for(int m = 0; m < moduleCount; m++)
                        {
                            int size = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                            System.arraycopy(data, i, pixelData, moduleOffset[m], size);
                            i += size;
                        }

                    }
                }
            }
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * After this decodeModule returns null, so only modules already cached by prepareImages can
     * still be drawn as images.
     */
    final void releaseData()
    {
        pixelData = null;
        moduleOffset = null;
        System.gc();
    }

    /**
     * Only palette is used, and the other arguments are overwritten. paletteIndex is
     * switched for the call because decodeModule reads the current palette. palette must be below
     * paletteCount.
     */
    final void prepareImages(int palette, int savedPalette, int k, int pixelCount)
    {
        // With no modules nothing is built and images stays as it was.
        if(moduleCount == 0)
            return;
        int last = moduleCount - 1;
        // The outer array is sized by paletteCount on first use and kept until reset clears it.
        if(images == null)
            images = new Image[paletteCount][];
        if((flags & 0x1000000) != 0)
        {
            if(images[palette] == null)
                images[palette] = new Image[moduleCount];
            // decodeModule reads paletteIndex, so it is switched to the requested palette here and
            // restored after the loop.
            savedPalette = paletteIndex;
            paletteIndex = palette;
            System.gc();
            Runtime.getRuntime().freeMemory();
            for(k = 0; k <= last; k++)
            {
                pixelCount = (moduleWidth[k] & 0xff) * (moduleHeight[k] & 0xff);
                int w = moduleWidth[k] & 0xff;
                int h = moduleHeight[k] & 0xff;
                // Zero-size modules and modules that decodeModule rejects, such as rectangle
                // modules, leave a null entry, which drawModules treats as not cached.
                if(w <= 0 || h <= 0)
                    continue;
                int pixels[] = decodeModule(k);
                if(pixels == null)
                    continue;
                boolean hasAlpha = false;
                // Alpha is decided per module, true once any pixel is not fully opaque, so opaque
                // modules get images without alpha.
                for(int n = 0; n < pixelCount; n++)
                {
                    if((pixels[n] & 0xff000000) == 0xff000000)
                        continue;
                    hasAlpha = true;
                    break;
                }

                images[palette][k] = Image.createRGBImage(pixels, w, h, hasAlpha);
            }

            System.gc();
            paletteIndex = savedPalette;
        }
        System.gc();
    }

    /**
     * Signed byte 0 of the frame's rect; the text code adds it to each glyph's advance.
     */
    private int getFrameRectX(int i)
    {
        return frameRects[i << 2];
    }

    final int getFrameWidth(int i)
    {
        return frameRects[(i << 2) + 2] & 0xff;
    }

    /**
     * Always reads byte 3 of frame 0's rect whatever i is, so every text line uses one height.
     */
    final int getLineHeight(int i)
    {
        return frameRects[3] & 0xff;
    }

    final int getFrameHeight(int i)
    {
        return frameRects[(i << 2) + 3] & 0xff;
    }

    /**
     * Drops every cached module image; i is not used.
     */
    final void reset(int i)
    {
        images = null;
    }

    static void releaseAll()
    {
        System.gc();
    }

    /**
     * Static form of setPalette.
     */
    static void setPaletteOf(Sprite sprite, int i)
    {
        sprite.setPalette(i);
    }

    /**
     * Reads the frame's second record, and j is unused.
     */
    final int getFrameOffsetX(int i, int j)
    {
        return readFrameValue(frameRecordStart[i] + 1, 1);
    }

    /**
     * Y counterpart of getFrameOffsetX, read from the same record.
     */
    final int getFrameOffsetY(int i, int j)
    {
        return readFrameValue(frameRecordStart[i] + 1, 2);
    }

    /**
     * Starts sequence j from its first frame on animation slot i. The anim arrays are static, so
     * their 400 slots are shared by all sprites and callers must keep indices apart.
     */
    static void resetAnim(int i, int j, boolean loop)
    {
        animSeq[i] = j;
        animFrame[i] = 0;
        animTicks[i] = 0;
        animLoop[i] = loop;
    }

    /**
     * Returns the frame shown by slot i at its current position. The low 8 bits come from byte 0
     * and bits 8-9 from the top two bits of byte 4, so byte 0 = 5 and byte 4 = 0x40 give 5 | 0x100
     * = 261.
     */
    final int getFrameIndex(int i)
    {
        int j = (seqOffset[animSeq[i]] + animFrame[i]) * 5;
        return (frameInfo[j] & 0xff) | ((frameInfo[j + 4] & 0xc0) << 2);
    }

    /**
     * Draws the current frame of animation slot seq. The frame's signed X offset is added to
     * baseOfsX when mirror bit 1 is set and subtracted otherwise, and the frame is drawn at x
     * minus the result; Y uses bit 2 the same way. The frame's own transform bits are XORed into
     * mirror. Returns the slot's frame position within its sequence.
     */
    final int drawFrame(Graphics g, int seq, int x, int y, int mirror, int baseOfsX, int baseOfsY)
    {
        int frameOfs = (seqOffset[animSeq[seq]] + animFrame[seq]) * 5;
        int modIdx = (frameInfo[frameOfs] & 0xff) | ((frameInfo[frameOfs + 4] & 0xc0) << 2);
        int ofsX = (mirror & 1) != 0 ? baseOfsX + frameInfo[frameOfs + 2] : baseOfsX - frameInfo[frameOfs + 2];
        int ofsY = (mirror & 2) != 0 ? baseOfsY + frameInfo[frameOfs + 3] : baseOfsY - frameInfo[frameOfs + 3];
        drawModules(g, modIdx, x - ofsX, y - ofsY, mirror ^ frameInfo[frameOfs + 4] & 0xf, ofsX, ofsY);
        return animFrame[seq];
    }

    /**
     * Counts one tick for slot seq and moves on once the ticks reach the current frame's duration
     * byte. Duration 3 moves on at the third call, while 0 or 1 move on every call; paused leaves
     * the state untouched.
     */
    final int advanceFrame(int seq, boolean paused)
    {
        if(paused)
            return animFrame[seq];
        int frameOfs = (seqOffset[animSeq[seq]] + animFrame[seq]) * 5;
        animTicks[seq]++;
        if(animTicks[seq] >= (frameInfo[frameOfs + 1] & 0xff))
        {
            animFrame[seq]++;
            // At the end a looping slot wraps to frame 0. A non-looping slot steps back to its
            // last frame and keeps its ticks, which is what isLastFrame tests.
            if(animFrame[seq] >= (seqLength[animSeq[seq]] & 0xff))
                if(animLoop[seq])
                {
                    animTicks[seq] = 0;
                    animFrame[seq] = 0;
                } else
                {
                    animFrame[seq]--;
                }
            else
                animTicks[seq] = 0;
        }
        return animFrame[seq];
    }

    /**
     * True only for a non-looping slot on its sequence's last frame whose ticks have reached that
     * frame's duration; a looping slot never reports true.
     */
    final boolean isLastFrame(int seq)
    {
        int frameOfs = (seqOffset[animSeq[seq]] + animFrame[seq]) * 5;
        if(!animLoop[seq] && animFrame[seq] + 1 == (seqLength[animSeq[seq]] & 0xff) && animTicks[seq] >= (frameInfo[frameOfs + 1] & 0xff))
            return true;
        else
            return false;
    }

    /**
     * The slot arrays are static with 40 entries shared by all sprites; setSlotAnim maps each slot
     * to an animation slot.
     */
    static void setSlotParams(int slot, int palette, int y, int delay, int repeat, int flag, boolean visible)
    {
        slotPalette[slot] = palette;
        slotPosY[slot] = y;
        slotDelay[slot] = delay;
        slotRepeat[slot] = repeat;
        slotFlag[slot] = flag;
    }

    static void setSlotAnim(int slot, int seq)
    {
        slotAnim[slot] = seq;
    }

    /**
     * Advances the animation slot that this slot maps to.
     */
    final void advanceSlot(int slot, boolean paused)
    {
        advanceFrame(slotAnim[slot], paused);
    }

    /**
     * Draws the animation slot mapped to this slot; drawFrame receives 0 for both base offsets.
     */
    final int drawSlot(Graphics g, int slot, int x, int y, int mirror, int baseOfsX, int baseOfsY)
    {
        int seq = slotAnim[slot];
        int palette = slotPalette[slot];
        // The palette comes from slotPalette and stays set after the call.
        paletteIndex = palette;
        return drawFrame(g, seq, x, y, mirror, 0, 0);
    }

    /**
     * Draws every record of the given frame at (x, y). mirror bit 1 flips X positions and bit 2
     * flips Y, and the transform applied is mirror XOR the record's low four attribute bits.
     * Nested frames recurse with that combined value, so flips compose down the tree. Rectangle
     * modules use their stored color. Image modules come from the prepareImages cache for the
     * current palette, or are decoded on each call.
     */
    final void drawModules(Graphics g, int frame, int x, int y, int mirror, int baseOfsX, int baseOfsY)
    {
        int count = frameRecordCount[frame] & 0xff;
        for(int l = 0; l < count; l++)
        {
            int rec = frameRecordStart[frame] + l;
            int attr = readFrameValue(rec, 3);
            int modIdx = readFrameValue(rec, 0);
            int posX;
            if((mirror & 1) != 0)
                posX = x - readFrameValue(rec, 1);
            else
                posX = x + readFrameValue(rec, 1);
            int posY;
            if((mirror & 2) != 0)
                posY = y - readFrameValue(rec, 2);
            else
                posY = y + readFrameValue(rec, 2);
            // bit 0x10 marks a nested frame instead of a module
            if((attr & 0x10) != 0)
            {
                drawModules(g, modIdx, posX, posY, mirror ^ attr & 0xf, baseOfsX, baseOfsY);
                continue;
            }
            // When flipped, the record point marks the module's far edge, so the top-left corner
            // moves back by the module size.
            if((mirror & 1) != 0)
                posX -= moduleWidth[modIdx] & 0xff;
            if((mirror & 2) != 0)
                posY -= moduleHeight[modIdx] & 0xff;
            int trans = mirror ^ attr & 0xf;
            int w = moduleWidth[modIdx] & 0xff;
            int h = moduleHeight[modIdx] & 0xff;
            if(w <= 0 || h <= 0)
                continue;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Modules wholly outside the clip are skipped. So is every module, rectangles
            // included, when the sprite was loaded without pixel data (bit 0x1000000 clear).
            if(posX + w < clipX || posY + h < clipY || posX >= clipX + clipW || posY >= clipY + clipH || (flags & 0x1000000) == 0)
                continue;
            Image image = null;
            if(moduleType[modIdx] != 0)
            {
                g.setColor(moduleColor[modIdx]);
                if(moduleType[modIdx] == 1)
                {
                    g.drawRect(posX, posY, w, h);
                } else
                {
                    g.fillRect(posX, posY, w, h);
                }
                continue;
            }
            if(images != null && images[paletteIndex] != null)
                image = images[paletteIndex][modIdx];
            if(image == null)
            {
                int pixels[] = decodeModule(modIdx);
                if(pixels == null)
                {
                    System.out.println("DecodeImage() FAILED !");
                    continue;
                }
                // An uncached image uses the sprite-wide needsAlpha flag, unlike prepareImages,
                // which checks each module.
                image = Image.createRGBImage(pixels, w, h, needsAlpha);
            }
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            // Bit 1 of trans flips horizontally, bit 2 vertically and bit 4 rotates; they map to
            // MIDP transform codes. For example, 1 alone gives 2 (mirror), 1 and 2 give 3 (rotate
            // 180), and 4 alone gives 5 (rotate 90). Anchor 0 is treated by MIDP as top-left.
            if((trans & 1) != 0)
                if((trans & 2) != 0)
                    if((trans & 4) != 0)
                        g.drawRegion(image, 0, 0, imgW, imgH, 6, posX, posY, 0);
                    else
                        g.drawRegion(image, 0, 0, imgW, imgH, 3, posX, posY, 0);
                else
                if((trans & 4) != 0)
                    g.drawRegion(image, 0, 0, imgW, imgH, 7, posX, posY, 0);
                else
                    g.drawRegion(image, 0, 0, imgW, imgH, 2, posX, posY, 0);
            else
            if((trans & 2) != 0)
                if((trans & 4) != 0)
                    g.drawRegion(image, 0, 0, imgW, imgH, 4, posX, posY, 0);
                else
                    g.drawRegion(image, 0, 0, imgW, imgH, 1, posX, posY, 0);
            else
            if((trans & 4) != 0)
                g.drawRegion(image, 0, 0, imgW, imgH, 5, posX, posY, 0);
            else
                g.drawImage(image, posX, posY, 0);
        }

    }

    /**
     * Expands module i through palettes[paletteIndex] into the static 5120-entry pixelBuffer and
     * returns that same array, so the result holds only until the next call on any sprite. Returns
     * null for rectangle modules, missing pixel data or palette, or more than 5120 pixels.
     */
    private int[] decodeModule(int i)
    {
        if(pixelData == null || moduleOffset == null)
            return null;
        if(moduleType[i] != 0)
            return null;
        int w = moduleWidth[i] & 0xff;
        int h = moduleHeight[i] & 0xff;
        if(w * h > pixelBuffer.length)
        {
            System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + pixelBuffer.length + ") !!!");
            return null;
        }
        int out[] = pixelBuffer;
        int palette[];
        if((palette = palettes[paletteIndex]) == null)
            return null;
        byte data[] = pixelData;
        int pos = moduleOffset[i];
        int n = 0;
        int total = w * h;
        // Each byte holds a palette index in the low codeShift bits and a run length minus one
        // above them: with codeShift 4, 0x35 writes index 5 four times.
        if(compression == 25840)
        {
            // run length in the high bits, palette index in the low bits
            do
            {
                if(n >= total)
                    break;
                int code;
                int color = palette[(code = data[pos++] & 0xff) & codeMask];
                for(code >>= codeShift; code-- >= 0;)
                    out[n++] = color;

            } while(true);
        } else
        if(compression == 10225)
        {
            // A byte above 127 is a count plus 128 followed by one index repeated count times; any
            // other byte is a single index.
            do
            {
                if(n >= total)
                    break;
                int code;
                if((code = data[pos++] & 0xff) > 127)
                {
                    int color = palette[data[pos++] & 0xff];
                    for(code -= 128; code-- > 0;)
                        out[n++] = color;

                } else
                {
                    out[n++] = palette[code];
                }
            } while(true);
        } else
        if(compression == 22258)
        {
            // Here a byte above 127 introduces count-128 literal indices, and a byte up to 127 is
            // a repeat count followed by one index.
            do
            {
                if(n >= total)
                    break;
                int code;
                if((code = data[pos++] & 0xff) > 127)
                {
                    for(code -= 128; code-- > 0;)
                        out[n++] = palette[data[pos++] & 0xff];

                } else
                {
                    int color = palette[data[pos++] & 0xff];
                    for(; code-- > 0;)
                        out[n++] = color;

                }
            } while(true);
        } else
        if(compression == 5632)
            while(n < total) 
            {
                // Two 4-bit indices per byte, high nibble first.
                out[n++] = palette[data[pos] >> 4 & 0xf];
                out[n++] = palette[data[pos] & 0xf];
                pos++;
            }
        else
        if(compression == 1024)
            while(n < total) 
            {
                // Four 2-bit indices per byte, highest bits first.
                out[n++] = palette[data[pos] >> 6 & 3];
                out[n++] = palette[data[pos] >> 4 & 3];
                out[n++] = palette[data[pos] >> 2 & 3];
                out[n++] = palette[data[pos] & 3];
                pos++;
            }
        else
        if(compression == 512)
            while(n < total) 
            {
                // Eight 1-bit indices per byte, most significant bit first.
                out[n++] = palette[data[pos] >> 7 & 1];
                out[n++] = palette[data[pos] >> 6 & 1];
                out[n++] = palette[data[pos] >> 5 & 1];
                out[n++] = palette[data[pos] >> 4 & 1];
                out[n++] = palette[data[pos] >> 3 & 1];
                out[n++] = palette[data[pos] >> 2 & 1];
                out[n++] = palette[data[pos] >> 1 & 1];
                out[n++] = palette[data[pos] & 1];
                pos++;
            }
        else
        if(compression == 22018)
            while(n < total) 
                out[n++] = palette[data[pos++] & 0xff];
        return out;
    }

    final void setPalette(int i)
    {
        paletteIndex = i;
    }

    final int getPalette()
    {
        return paletteIndex;
    }

    /**
     * Sets the static textWidth to the widest line and textHeight to the total height of the
     * characters from textStart to textEnd. Values of -1, or an end past the string, mean the
     * string's start and end. Two lines with line height 10 and lineGap 2 give textHeight 22.
     */
    final void measureText(String s)
    {
        textWidth = 0;
        textHeight = getLineHeight(0);
        int lineWidth = 0;
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd < 0 || textEnd > s.length() ? s.length() : textEnd;
        for(int l = start; l < end; l++)
        {
            int c;
            // Characters are taken by their low 8 bits. A space advances by frame 0's width, '|'
            // ends a line, and '^' or '~' skip the palette digit after them.
            if((c = s.charAt(l) & 0xff) == 32)
                lineWidth += charGap + getFrameWidth(0);
            else
            if(c == 124)
            {
                if(lineWidth > textWidth)
                    textWidth = lineWidth;
                lineWidth = 0;
                textHeight += lineGap + getLineHeight(0);
            } else
            if(c == 94 || c == 126)
                l++;
            else
            {
                // Glyph frames start at character 33, so 'A' (65) uses frame 33. The advance is
                // charGap + width + signed spacing: charGap 1, width 6 and spacing -1 give 6.
                if(c > 32)
                    c -= 32;
                lineWidth += charGap + getFrameWidth(c) + getFrameRectX(c);
            }
        }

        if(lineWidth > textWidth)
            textWidth = lineWidth;
    }

    /**
     * The anchor bits are Graphics constants, and the text is measured only when RIGHT, HCENTER,
     * BOTTOM or VCENTER is set.
     */
    final void drawText(Graphics g, String s, int anchorX, int y, int anchor)
    {
        int anchorY = y - frameRecords[2];
        if((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
        {
            measureText(s);
            if((anchor & Graphics.RIGHT) != 0)
                anchorX -= textWidth;
            else
            if((anchor & Graphics.HCENTER) != 0)
                anchorX -= textWidth >> 1;
            if((anchor & Graphics.BOTTOM) != 0)
                anchorY -= textHeight;
            else
            if((anchor & Graphics.VCENTER) != 0)
                anchorY -= textHeight >> 1;
        }
        int x = anchorX;
        y = anchorY;
        // '#' and the end of the call restore basePalette, but '~' replaces it, so a '~' change
        // outlives the call.
        int basePalette = paletteIndex;
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd < 0 || textEnd > s.length() ? s.length() : textEnd;
        for(int charIdx = start; charIdx < end; charIdx++)
        {
            int c;
            if((c = s.charAt(charIdx) & 0xff) == 32)
                x += charGap + getFrameWidth(0);
            else
            if(c == 124)
            {
                x = anchorX;
                y += lineGap + getLineHeight(0);
            } else
            if(c == 35)
            {
                // '#' restores the base palette and skips the character after it.
                charIdx++;
                paletteIndex = basePalette;
            } else
            if(c == 94)
            {
                charIdx++;
                // The next character is read as a digit, so '3' gives palette 3.
                paletteIndex = s.charAt(charIdx) - 48;
            } else
            if(c == 126)
            {
                charIdx++;
                paletteIndex = s.charAt(charIdx) - 48;
                basePalette = paletteIndex;
            } else
            {
                if(c > 32)
                    c -= 32;
                // Glyphs are drawn unflipped with the pen at the top of the line.
                drawModules(g, c, x, y, 0, 0, 0);
                x += charGap + getFrameWidth(c) + getFrameRectX(c);
            }
        }

        paletteIndex = basePalette;
    }

    /**
     * Splits s into lines no wider than wrapWidth and then, by mode, draws or only measures them.
     * Mode 0 draws all lines, mode 2 draws lines firstLine to firstLine+lineCount-1 clamped to the
     * line count, and modes 1 and 3 only measure. Modes 2 and 3 return the line count, the others
     * the block height. With rewrap false, the breaks from the previous call are reused; they are
     * static and shared by all sprites.
     */
    final int drawWrappedText(Graphics g, String s, int x, int y, int wrapWidth, int firstLine, int lineCount, 
            int anchor, int mode, boolean rewrap)
    {
        if(rewrap)
        {
            int lineWidth = 0;
            int lastSpace = 0;
            int len = s.length();
            textLines = 0;
            // Scans characters up to len-3. lineBreaks[k] records the exclusive end of line k, and
            // the last line always ends at len.
            for(int charIdx = 0; charIdx < len - 2; charIdx++)
            {
                int c;
                if((c = s.charAt(charIdx) & 0xff) == 32)
                {
                    // A space is a candidate break: its position is stored and the width before it
                    // kept in lastSpace, and a later space on the same line overwrites both.
                    lastSpace = lineWidth;
                    lineBreaks[textLines] = charIdx;
                    lineWidth += charGap + getFrameWidth(0);
                } else
                if(c == 124)
                {
                    lineWidth = 0;
                    lastSpace = 0;
                    lineBreaks[textLines] = charIdx;
                    textLines++;
                } else
                if(c != 94 && c != 126)
                {
                    if(c > 32)
                        c -= 32;
                    // For a break at a space with charGap 1, lastSpace 40 and width 65 leave 65 -
                    // 40 - 1 = 24, the width carried onto the new line.
                    if((lineWidth += charGap + getFrameWidth(c) + getFrameRectX(c)) > wrapWidth)
                    {
                        if(lastSpace == 0)
                        {
                            // With no space on the line, the break falls before the current
                            // character and the width restarts at 0.
                            lineBreaks[textLines] = charIdx - 1;
                            lineWidth = 0;
                        } else
                        {
                            lineWidth = lineWidth - lastSpace - charGap;
                        }
                        lastSpace = 0;
                        textLines++;
                    }
                }
            }

            lineBreaks[textLines++] = len;
        }
        int lineStep = lineGap + getLineHeight(0);
        // Block height is lines times (lineGap + line height) minus one gap: 3 lines of height 10
        // with gap 2 give 34.
        int textH = mode != 2 && mode != 3 ? lineStep * textLines - lineGap : lineStep * lineCount - lineGap;
        if(mode == 0 || mode == 2)
        {
            if((anchor & Graphics.VCENTER) != 0)
                y -= textH >> 1;
            else
            if((anchor & Graphics.BOTTOM) != 0)
                y -= textH;
            if(mode == 0)
            {
                firstLine = 0;
                lineCount = textLines;
            }
            int savedPalette = paletteIndex;
            // Negative line numbers are skipped, so a window can start above the text.
            for(int line = firstLine; line < (firstLine + lineCount > textLines ? textLines : firstLine + lineCount); line++)
            {
                if(line < 0)
                    continue;
                if((textStart = line > 0 ? lineBreaks[line - 1] : 0) >= s.length())
                    break;
                int c;
                // When a line starts on the space or '|' that broke it, that character is left
                // out.
                if((c = s.charAt(textStart) & 0xff) != 124 && c != 32)
                    textStart = line > 0 ? lineBreaks[line - 1] : 0;
                else
                    textStart = line > 0 ? lineBreaks[line - 1] + 1 : 0;
                textEnd = lineBreaks[line];
                // Each line is drawn top-anchored with only the horizontal anchor bits kept, so
                // drawText measures a line only for RIGHT or HCENTER.
                drawText(g, s, x, y + (line - firstLine) * lineStep, anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER) | Graphics.TOP);
            }

            paletteIndex = savedPalette;
        }
        // Restores the whole-string window, so later drawText and measureText calls are not
        // limited to the last line drawn.
        textStart = -1;
        textEnd = -1;
        if(mode == 2 || mode == 3)
            return textLines;
        else
            return textH;
    }

    private int moduleCount;
    private byte moduleWidth[];
    private byte moduleHeight[];
    /**
     * Number of records in each frame; frameRecordStart holds the index of each frame's first
     * record.
     */
    private byte frameRecordCount[];
    private short frameRecordStart[];
    private byte frameRects[];
    byte collisionRects[];
    /**
     * Raw frame records, 6 or 4 bytes each depending on newFormat, read through readFrameValue.
     */
    private byte frameRecords[];
    private byte seqLength[];
    private short seqOffset[];
    /**
     * Animation frames, 5 bytes each, indexed by seqOffset plus the frame position.
     */
    private byte frameInfo[];
    private int flags;
    private int palettes[][];
    int paletteCount;
    private int paletteIndex;
    private boolean needsAlpha;
    /**
     * Selects the decoder for pixelData. It is read from the stream and changed to 25840 or 10225
     * when loadFromBytes re-packs 22018 data.
     */
    private short compression;
    /**
     * Set only for compressions 25840 and 22018, and read by the 25840 decoder.
     */
    private int codeMask;
    private int codeShift;
    private byte pixelData[];
    /**
     * Start of each module's pixels in pixelData.
     */
    private int moduleOffset[];
    /**
     * Module images cached by prepareImages, indexed by palette then module.
     */
    Image images[][];
    /**
     * Per-slot animation state: sequence, frame position, ticks on the current frame and looping
     * flag.
     */
    private static int animSeq[] = new int[400];
    private static int animFrame[] = new int[400];
    private static int animTicks[] = new int[400];
    private static boolean animLoop[] = new boolean[400];
    private boolean newFormat;
    private byte moduleType[];
    private int moduleColor[];
    /**
     * Shared decode buffer; a module above 5120 pixels, such as 72 by 72 (5184), is refused.
     */
    private static int pixelBuffer[] = new int[5120];
    private static int slotAnim[] = new int[40];
    private static int slotPalette[] = new int[40];
    private static int slotPosY[] = new int[40];
    private static int slotDelay[] = new int[40];
    private static int slotRepeat[] = new int[40];
    private static int slotFlag[] = new int[40];
    /**
     * Results of measureText, overwritten by each measurement on any sprite.
     */
    public static int textWidth;
    private static int textHeight;
    public int lineGap = 0;
    public int charGap = 0;
    /**
     * Character window for measureText and drawText; -1 means the whole string.
     */
    private static int textStart = -1;
    private static int textEnd = -1;
    private static int textLines = 0;
    /**
     * Line end indices from the last wrap, with room for 150 lines.
     */
    private static int lineBreaks[] = new int[150];

}
