/*
 * Loads game resources in numbered steps and draws the background, rain and menu decorations on a
 * GameCanvas. Step 1 of loadStep releases every image, byte table and sound. Steps 2 to 26 fill
 * the static fields from /res files. Step 27 assembles images from byte tables loaded in steps 8,
 * 15 and 22, so those steps must run first. The readers share static scratch state: lengthBytes
 * holds the last 4-byte field read, fileOffset the length decoded from it, and buffer is a 32 KB
 * work area reused by string, table and image decoding, so those calls must not interleave. Any
 * loader failure sets errorFlag and yields null instead of throwing.
 */
package GaltaTix;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static byte classIndex;
    private static byte colorIndex;
    private static byte selectedItem;
    private static int hudX;
    private static int hudBottomMargin;
    private static int[] itemColors;
    private static int[] itemOffsets;
    private static byte[] cursorMarks;
    private static byte[] itemTimers;
    private static int cameraX;
    private static int cameraY;
    private static byte lapCounter;
    private static byte racePosition;
    private static int raceTimer;
    public static final int[] LANE_OFFSETS = new int[] {0, 1, 5, 6};
    private static String currentLine;
    /**
     * Byte offsets into bikeData, one per entry of numberImages; step 27 builds each image from
     * the chunk at that offset.
     */
    public static final int[] ENGINE_CURVE = new int[] {4698, 3383, 1654, 4, 2214, 1155, 583, 2842, 4096, 5319, 6845, 7790, 5903,
        6365, 7349};
    /**
     * Byte offsets into levelBytes for the 13 carFrames built in step 27.
     */
    public static final int[] ROW_Y = new int[] {4, 118, 237, 355, 478, 605, 738, 872, 992, 1109, 1227, 1348, 1475};
    public static final int[] ANIM_GROUPS = new int[] {0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7};
    /**
     * Step 1 clears this object's bankData images and step 8 fills its dataBuffer.
     */
    private final Camera track = new Camera();
    public final Random random = new Random();
    public static int variant;
    /**
     * Shared work area for loadStrings, loadIntTable and loadImageFromChunks; whatever they decode
     * must fit in 32768 bytes.
     */
    public static final byte[] buffer = new byte[32768];
    /**
     * Holds the 4 bytes last read as a tag or length field; step 20 copies it into decodeBuffer
     * right after a read.
     */
    private static final byte[] lengthBytes = new byte[4];
    private static byte[] bpData;
    /**
     * After step 20 holds a 4-byte little-endian length from M_RP followed by that many bytes from
     * offset 4, the length-prefixed layout loadImageAt reads; the entry must be at most 1020
     * bytes.
     */
    private static byte[] decodeBuffer = new byte[1024];
    private static byte[] bkData;
    private static Image hudLeft;
    private static Image backgroundImage2;
    private static Image carImage;
    private static Image flagsImage;
    private static Image fontImage;
    public static Image fbImage;
    private static final Image[] carFrames = new Image[13];
    private static final Image[] hudImages = new Image[2];
    private static final Image[] numberImages = new Image[15];
    private static byte[] levelBytes;
    private static byte[] rawDataB;
    private static byte[] hbData;
    private static byte[] hfData;
    private static byte[] bikeData;
    public static byte[] edData;
    public static byte[] bankData;
    /**
     * Despite the name, the length of the last entry or chunk decoded by loadSpgBytes or
     * copyChunk; callers read it right after those calls.
     */
    public static int fileOffset;
    private static Image backgroundImage;
    private static Image arrowImage;
    private static Image gaugeImage;
    private static final Image[] countdownImages = new Image[3];
    public static final int[] speeds = new int[30];
    public static final int[] bestTimes = new int[30];
    public static final int[] carPosition = new int[30];
    public static byte difficulty;
    public static byte carIndex;
    public static byte cameraMode;
    public static byte keyPause;
    public static int lapCount2;
    public static int gearIndex2;
    public static int[] carDamage = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by every .spg loader on failure and never cleared by the code here.
     */
    private static boolean errorFlag = false;
    private static int hudAlpha;
    /**
     * Drop positions in fixed point with 8 fractional bits; drawRain draws each drop at value >>
     * 8.
     */
    private static final int[] rainX = new int[8];
    private static final int[] rainY = new int[8];
    /**
     * Per-drop frame counter used by drawRain; a drop respawns once its counter passes 130.
     */
    private static final int[] brakeHeat = new int[8];
    /**
     * Per-drop direction, an index into Camera.sineTable from 0 to 345 in steps of 23.
     */
    private static final int[] brakeWear = new int[8];
    public static byte cameraMode2;

    /**
     * Performs one loading step; callers step through 1 to 28 in order, since later steps use data
     * from earlier ones. Any exception is swallowed and only sets hudAlpha to 0, so fields meant
     * to be set later in that step stay null.
     */
    private final void loadStep(int step) {
        try {
            switch(step) {
                case 1:
                    this.clearImages(countdownImages);
                    this.clearImages(carFrames);
                    this.clearImages(numberImages);
                    this.clearImages(hudImages);
                    this.clearImages(this.track.bankData);
                    fbImage = hudLeft = backgroundImage2 = carImage = flagsImage = fontImage = backgroundImage = arrowImage = gaugeImage = null;
                    bikeData = rawDataB = levelBytes = hbData = hfData = null;
                    this.clearImages(images);
                    bpData = bankData = bkData = edData = null;
                    textLines = null;
                    releaseSounds();
                    releaseMusic();
                    break;
                case 2:
                    // Rebuilds the 216 UI strings in the language chosen by cameraMode2, which
                    // must be 0 to 6 for loadStrings.
                    textLines = new String[216];
                    loadStrings(textLines, cameraMode2);
                    copyPaletteLow();
                    countdownImages[0] = loadImage("thq");
                    break;
                case 3:
                    countdownImages[1] = loadImage("rgl");
                    break;
                case 4:
                    countdownImages[2] = loadImage("spl");
                    break;
                case 5:
                    images[0] = loadImage("H");
                    break;
                case 6:
                    images[1] = loadImage("M");
                    break;
                case 7:
                    images[2] = loadImage("F");
                    loadImageHeights();
                    break;
                case 8:
                    this.track.dataBuffer = loadRawBytes(this.track.dataBuffer, 4, "M_BI");
                    bikeData = loadRawBytes(bikeData, 8330, "M_MA");
                    break;
                case 9:
                    images[3] = loadImage("X_H");
                    break;
                case 10:
                    images[4] = loadImage("X_M");
                    break;
                case 11:
                    images[5] = loadImage("X_F");
                    break;
                case 12:
                    fontImage = loadImage("menuback");
                    break;
                case 13:
                    carImage = loadImage("riders");
                    fbImage = loadImage("FB");
                    break;
                case 14:
                    flagsImage = loadImage("flags");
                    break;
                case 15:
                    bpData = loadRawBytes(bpData, 8642, "M_BP");
                    break;
                case 16:
                    bankData = loadRawBytes(bankData, 5356, "M_OB");
                    break;
                case 17:
                    hudImages[0] = loadImage("LapPos");
                    break;
                case 18:
                    hudImages[1] = loadImage("times");
                    break;
                case 19:
                    gaugeImage = loadImage("s");
                    arrowImage = loadImage("a");
                    break;
                case 20:
                    bkData = loadRawBytes(bkData, 100907, "M_BK");
                    // Reads the M_RP entry whose length field sits at byte 4786 into decodeBuffer
                    // from offset 4, then the next line copies that length field into bytes 0 to
                    // 3.
                    loadSpgBytes(decodeBuffer, false, 4786, 4, "M_RP");
                    System.arraycopy(lengthBytes, 0, decodeBuffer, 0, 4);
                    break;
                case 21:
                    rawDataB = loadRawBytes(rawDataB, 5797, "M_RD");
                    break;
                case 22:
                    levelBytes = loadRawBytes(levelBytes, 1606, "M_SD");
                    break;
                case 23:
                    backgroundImage = loadImage("rain");
                    break;
                case 24:
                    hbData = loadRawBytes(hbData, 10709, "M_HB");
                    break;
                case 25:
                    hfData = loadRawBytes(hfData, 8389, "M_HF");
                    break;
                case 26:
                    edData = loadRawBytes(edData, 311, "M_ED");
                    break;
                case 27:
                    int i;
                    // All images share the header chunk at offset 8565 of bpData; frames use the
                    // one at 3989.
                    for(i = 0; i < ENGINE_CURVE.length; ++i) {
                        numberImages[i] = loadImageFromChunks(bikeData, ENGINE_CURVE[i], bpData, 8565);
                    }

                    for(i = 0; i < 13; ++i) {
                        carFrames[i] = loadImageFromChunks(levelBytes, ROW_Y[i], bpData, 3989);
                    }
                    break;
                case 28:
                    loadLoopMusic();
            }
        } catch (Exception e) {
            hudAlpha = 0;
        }

    }

    /**
     * Draws and moves drops only while speeds[0] exceeds 40; difficulty 1 uses 3 drops instead of
     * 6. A respawned drop starts with its counter at i*10 and is offset from the centre in
     * proportion to it, then lives until the counter passes 130: 131 frames for drop 0, 81 for
     * drop 5.
     */
    private final void drawRain(Graphics graphics) {
        int lanes = 6;
        if (difficulty == 1) {
            lanes = 3;
        }

        if (speeds[0] > 40) {
            for(int i = 0; i < lanes; ++i) {
                if (brakeHeat[i] > 130) {
                    // respawn the drop near the screen centre in a random direction
                    brakeHeat[i] = i * 10;
                    // (random & 15) picks one of 16 directions, 0, 23, ... 345; with the +90
                    // lookup, Camera.sineTable must hold at least 436 entries.
                    brakeWear[i] = (this.random.nextInt() & 15) * 23;
                    // screenX serves as the screen height here and elsewhere in this class; both
                    // centre coordinates are shifted left 8 bits to match the fixed-point
                    // positions.
                    rainX[i] = (screenWidth >> 1 << 8) + Camera.sineTable[brakeWear[i] + 90] * brakeHeat[i];
                    rainY[i] = (screenX >> 1 << 8) + Camera.sineTable[brakeWear[i]] * brakeHeat[i];
                }

                graphics.drawImage(backgroundImage, rainX[i] >> 8, rainY[i] >> 8, 0);
                // The step is sine * speed / ((i + 1) << 7), so drop 0 divides by 128 and drop 2
                // by 384: higher-index drops move more slowly.
                rainX[i] += Camera.sineTable[brakeWear[i] + 90] * speeds[0] / (i + 1 << 7);
                rainY[i] += Camera.sineTable[brakeWear[i]] * speeds[0] / (i + 1 << 7);
                ++brakeHeat[i];
            }
        }

    }

    /**
     * Reads one entry from /res/name.spg. It checks the 4-byte "SPNG" tag, skips to absolute byte
     * skip and reads a little-endian length there into fileOffset. It then fills target from
     * offset with exactly that many bytes, and readFully throws at end of stream. With allocate it
     * returns a new array of that length; otherwise target is reused and must hold offset + length
     * bytes. Example: skip 4786 skips 4782 bytes after the tag, so the length field starts at byte
     * 4786.
     */
    private final byte[] loadSpgBytes(byte[] target, boolean allocate, int skip, int offset, String name) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).append(".spg").toString());
            if (null == inputStream) {
                errorFlag = true;
                return null;
            } else {
                DataInputStream data = new DataInputStream(inputStream);
                if (null == data) {
                    errorFlag = true;
                    return null;
                } else {
                    String magic;
                    try {
                        data.read(lengthBytes, 0, 4);
                        magic = new String(lengthBytes, 0, 4);
                        if (!magic.equals("SPNG")) {
                            errorFlag = true;
                            return null;
                        }

                        // skip to the entry, then read its little-endian length
                        data.skip((long)(skip - 4));
                        data.read(lengthBytes, 0, 4);
                        fileOffset = this.readInt(lengthBytes, 0);
                        if (allocate) {
                            target = new byte[fileOffset];
                        }

                        data.readFully(target, offset, fileOffset);
                        data.close();
                    } catch (Exception e) {
                        errorFlag = true;
                        return null;
                    }

                    return target;
                }
            }
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads the start of /res/name.spg into a new array of the caller's length, with no tag or
     * length field; the returned array replaces target rather than filling it.
     */
    private final byte[] loadRawBytes(byte[] target, int length, String name) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).append(".spg").toString());
            if (null == inputStream) {
                errorFlag = true;
                return null;
            } else {
                DataInputStream data = new DataInputStream(inputStream);
                if (null == data) {
                    errorFlag = true;
                    return null;
                } else {
                    byte[] resultBytes = new byte[length];
                    data.read(resultBytes);
                    data.close();
                    return resultBytes;
                }
            }
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Decodes one .spg entry into buffer, then converts it to fileOffset / 4 big-endian ints;
     * example: length 12 gives ints from bytes 0-3, 4-7 and 8-11. A length that is not a multiple
     * of 4 makes the loop index past the array, and the method returns null.
     */
    private final int[] loadIntTable(int[] resultInts, int skip, String name) {
        try {
            this.loadSpgBytes(buffer, false, skip, 0, name);
            int[] resultInts2 = new int[fileOffset >> 2];
            int index = 0;

            for(int pos = 0; pos < fileOffset; pos += 4) {
                resultInts2[index] = this.readIntBigEndian(buffer, pos);
                ++index;
            }

            return resultInts2;
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads a chunk stored as a 4-byte little-endian length followed by that many image bytes,
     * starting at offset.
     */
    private final Image loadImageAt(byte[] data, int offset) {
        try {
            System.arraycopy(data, offset, lengthBytes, 0, 4);
            return Image.createImage(data, offset + 4, this.readInt(lengthBytes, 0));
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Copies the payload of the length-prefixed chunk at sourceOffset to targetOffset and leaves
     * its length in fileOffset for the caller.
     */
    private final byte[] copyChunk(byte[] source, byte[] target, int sourceOffset, int targetOffset) {
        System.arraycopy(source, sourceOffset, lengthBytes, 0, 4);
        fileOffset = this.readInt(lengthBytes, 0);
        System.arraycopy(source, sourceOffset + 4, target, targetOffset, fileOffset);
        return target;
    }

    // builds an image from a shared header chunk followed by the image's own chunk
    private final Image loadImageFromChunks(byte[] source, int sourceOffset, byte[] header, int headerOffset) {
        try {
            int position = 0;
            // With header length h and image chunk length s, the header goes to buffer[33..33+h)
            // and the chunk follows at 33+h, so position becomes h + s. The last copy moves the
            // chunk's final 33 bytes to buffer[0..33), over the header bytes placed there just
            // before, and the image is built from the first h + s bytes. Example: h 100, s 500
            // puts the chunk at 133 to 632 and decodes bytes 0 to 599. Needs s >= 33 and 33 + h +
            // s <= 32768.
            this.copyChunk(header, buffer, headerOffset, 33);
            System.arraycopy(buffer, 33, buffer, 0, 33);
            int imageEnd = 33 + fileOffset;
            this.copyChunk(source, buffer, sourceOffset, imageEnd);
            position = imageEnd + (fileOffset - 33);
            System.arraycopy(buffer, position, buffer, 0, 33);
            return Image.createImage(buffer, 0, position);
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads /res/name, with no extension added, into target and returns a status. It returns 0 on
     * success, -1 when the resource is missing, -3 when reading fails and -2 or -4 for the other
     * branches. Unlike the .spg loaders it never sets errorFlag.
     */
    private final int readResource(byte[] target, String name) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).toString());
            if (null == inputStream) {
                return -1;
            } else {
                DataInputStream data = new DataInputStream(inputStream);
                if (null == data) {
                    return -2;
                } else {
                    try {
                        data.read(target);
                        data.close();
                        return 0;
                    } catch (Exception e) {
                        return -3;
                    }
                }
            }
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * A languageIndex outside 0 to 6 throws before the try block, so that exception reaches the
     * caller.
     */
    private final void loadStrings(String[] strings, int languageIndex) {
        String[] languages = new String[] {"en", "fr", "it", "de", "es", "nl", "pt"};
        int offset = 0;
        int pos = 0;
        int length = 0;
        this.readResource(buffer, new StringBuffer().append("cUItext_").append(languages[languageIndex]).append(".bin").toString());

        try {
            // each entry is a 16-bit little-endian length followed by the text bytes
            for(int i = 0; i < 216; ++i) {
                // readShort is signed, so a length above 32767 turns negative and the String
                // constructor throws; any exception ends the loop and leaves later entries
                // unchanged. Example: bytes 5, 0 then 5 text bytes make one entry and advance
                // offset by 7.
                length = this.readShort(buffer, offset);
                offset += 2;
                strings[pos++] = new String(buffer, offset, length);
                offset += length;
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Little-endian 16-bit: bytes 0x34, 0x12 give 0x1234.
     */
    private final short readShort(byte[] data, int offset) {
        int low = data[offset] & 255;
        return (short)(low + ((data[offset + 1] & 255) << 8));
    }

    /**
     * Little-endian 32-bit: bytes 1, 0, 0, 0 give 1.
     */
    private final int readInt(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }

    /**
     * The same bytes in big-endian order: 1, 0, 0, 0 give 16777216.
     */
    private final int readIntBigEndian(byte[] data, int offset) {
        return (data[offset + 3] & 255) + ((data[offset + 2] & 255) << 8) + ((data[offset + 1] & 255) << 16) + ((data[offset] & 255) << 24);
    }

    /**
     * Stacks three images: the top at y 0, the middle directly below it and the bottom aligned to
     * the screen bottom. A variant other than 0 picks the set at indices 3 to 5 loaded in steps 9
     * to 11, but positions always use the heights of images[0] and images[2].
     */
    public final void drawBackground(Graphics graphics) {
        int i = 0;
        if (variant != 0) {
            i = 3;
        }

        graphics.drawImage(images[0 + i], 0, 0, 0);
        graphics.drawImage(images[1 + i], 0, images[0].getHeight(), 0);
        graphics.drawImage(images[2 + i], 0, screenX - images[2].getHeight(), 0);
    }

    /**
     * Snapshots frameCount, classIndex and selectedItem; restoreState copies the same three back,
     * and without an earlier saveState it writes the default zeros.
     */
    private final void saveState() {
        raceTimer = frameCount;
        lapCounter = classIndex;
        racePosition = selectedItem;
    }

    private final void restoreState() {
        frameCount = raceTimer;
        classIndex = lapCounter;
        selectedItem = racePosition;
    }

    /**
     * Resets slots 0 to colorIndex - 1 from the template colour kept in the extra last slot, with
     * offset 20 and timers 2, 6, 10 and so on. The byte timer wraps from slot 32 on: 2 + 4*32 =
     * 130 becomes -126.
     */
    private final void resetSlots() {
        byte timer = 2;

        for(int i = 0; i < colorIndex; ++i) {
            itemColors[i] = itemColors[colorIndex];
            cursorMarks[i] = 0;
            itemOffsets[i] = 20;
            itemTimers[i] = timer;
            timer = (byte)(timer + 4);
        }

        cursorMarks[selectedItem] = 1;
    }

    /**
     * Each array gets one entry more than slotCount; index slotCount holds firstColor as the
     * template resetSlots copies. The font heights are added to, not assigned, so each init call
     * shifts them further.
     */
    private final void init(byte slotCount, int firstColor, int cameraXStart, int cameraYStart, int hudXStart, int hudBottomStart, int fontDelta) {
        itemColors = new int[slotCount + 1];
        itemOffsets = new int[slotCount + 1];
        cursorMarks = new byte[slotCount + 1];
        itemTimers = new byte[slotCount + 1];
        colorIndex = slotCount;
        itemColors[colorIndex] = firstColor;
        this.resetSlots();
        cameraX = cameraXStart;
        cameraY = cameraYStart;
        hudX = hudXStart;
        hudBottomMargin = hudBottomStart;
        selectedItem = 0;
        cursorMarks[0] = 1;
        classIndex = 0;
        largeFontHeight += fontDelta;
        mediumFontHeight += fontDelta;
        smallFontHeight += fontDelta;
    }

    /**
     * Returns the hudXStart value stored by init.
     */
    private final int getTotalLaps() {
        return hudX;
    }

    /**
     * Returns the hudBottomStart value stored by init.
     */
    private final int getRaceLength() {
        return hudBottomMargin;
    }

    /**
     * Draws two small solid triangles, each 4 pixels wide, growing left from x1 and right from x2.
     * Column i is 7 - 2i pixels tall (7, 5, 3, 1), so both triangles point outward from the span
     * between them.
     */
    private final void drawBars(Graphics graphics, int x1, int x2, int y, int color) {
        graphics.setColor(color);

        for(int i = 0; i < 4; ++i) {
            graphics.drawLine(x1 - i, y + i, x1 - i, y + 6 - i);
            graphics.drawLine(x2 + i, y + i, x2 + i, y + 6 - i);
        }

    }

    /**
     * The first flag draws a triangle whose rows widen from 1 to 7 pixels downward from (x, y),
     * pointing up. The second draws the mirror image centred on x - 10, widening upward from y +
     * 4, pointing down.
     */
    private final void drawArrows(Graphics graphics, int x, int y, boolean left, boolean right) {
        graphics.setColor(16777200);
        int i;
        if (left) {
            for(i = 0; i < 4; ++i) {
                graphics.drawLine(x + i, y + i, x - i, y + i);
            }
        }

        if (right) {
            for(i = 0; i < 4; ++i) {
                graphics.drawLine(x - 10 + i, y + 4 - i, x - 10 - i, y + 4 - i);
            }
        }

    }

    // lines in the text are separated by '|'
    private final boolean drawWrappedText(Graphics graphics, int x, int y, int firstLine, int lineCount, int lineHeight, String text, int color, boolean centered) {
        // x is the index of the first line shown, y the horizontal text position and firstLine the
        // starting vertical position. lineCount is a pixel height, giving lineCount / lineHeight
        // lines, so 60 and 15 show 4 lines. Every line, including the last, must end with '|', or
        // indexOf returns -1 and substring throws. Returns false when the text runs out inside the
        // block, true when the block fills.
        int charPos = 0;
        int linesPerBlock = lineCount / lineHeight;
        int index = 0;
        int lineY = firstLine;
        boolean hasMore = true;

        for(int i = 0; i < x; ++i) {
            charPos += text.indexOf('|', charPos) - charPos + 1;
        }

        for(int i = x; i < x + linesPerBlock; ++i) {
            if (charPos >= text.length()) {
                hasMore = false;
                break;
            }

            currentLine = text.substring(charPos, text.indexOf('|', charPos));
            int lineLength;
            // An empty line, two '|' in a row, draws nothing but still takes a line of height; the
            // centered path ignores y.
            if ((lineLength = text.indexOf('|', charPos) - charPos) > 0) {
                if (centered) {
                    this.drawCentered(graphics, currentLine, lineY, color);
                } else {
                    GameCanvas.drawText(graphics, currentLine, y, lineY, color);
                }
            }

            lineY += lineHeight;
            charPos += lineLength + 1;
        }

        return hasMore;
    }

    /**
     * Draws three rows only when variant is 0, each largeFontHeight below the last. The first
     * compares lapCount2 with position + 1, and equal, less or greater selects textLines 197, 196
     * or 199. The second shows textLines[202] with gearIndex2, or " --" when lapCount2 is 1. The
     * third shows textLines[198] with carDamage[0].
     */
    private final void drawPositionInfo(Graphics graphics, int x, int y, int position) {
        this.setLargeFont(graphics);
        if (variant == 0) {
            if (lapCount2 == position + 1) {
                GameCanvas.drawText(graphics, textLines[197], x, y, 16776960);
            } else if (lapCount2 < position + 1) {
                GameCanvas.drawText(graphics, textLines[196], x, y, 16711680);
            } else {
                GameCanvas.drawText(graphics, textLines[199], x, y, 12632256);
            }

            y += largeFontHeight;
            if (lapCount2 == 1) {
                GameCanvas.drawText(graphics, (new StringBuffer()).append(textLines[202]).append(" --").toString(), x, y, 14737632);
            } else {
                GameCanvas.drawText(graphics, (new StringBuffer()).append(textLines[202]).append(" ").append(gearIndex2).toString(), x, y, 14737632);
            }

            y += largeFontHeight;
            GameCanvas.drawText(graphics, (new StringBuffer()).append(textLines[198]).append(" ").append(carDamage[0]).toString(), x, y, 14737632);
        }
    }

    /**
     * Draws a one-pixel row of images[2] just above and just below the box and fills the box with
     * fontImage once per row, shifted right one pixel on odd rows. Each later draw starts a row
     * lower and covers the rows beneath, so where the image is opaque every row shows its top
     * pixel row. The clip is reset to the full screen at the end.
     */
    private final void drawStripes(Graphics graphics, int x, int y, int width, int height) {
        int lineY = y - 1;
        graphics.setClip(x, lineY, width, 1);
        graphics.drawImage(images[2], x, lineY, 0);
        ++lineY;
        graphics.setClip(x, y, width, height);

        for(int i = 0; i < height; ++i) {
            graphics.drawImage(fontImage, x + (i & 1), lineY, 0);
            ++lineY;
        }

        graphics.setClip(x, lineY, width, 1);
        graphics.drawImage(images[2], 0, lineY, 0);
        graphics.setClip(0, 0, screenWidth, screenX);
    }

}
