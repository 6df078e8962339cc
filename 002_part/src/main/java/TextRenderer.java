/*
 * Holds shared screen and font state and draws splash images, glyphs and text strings onto the
 * canvas Graphics. A font is a table of per-glyph metrics from a .dis file plus a few strip
 * images, each assembled in memory from a 33-byte header file, a palette file and a trailer file,
 * so recolouring a font means rebuilding its images with another palette. In each glyph's metrics,
 * byte 0 packs an image index in its top three bits and a width in its low five, and byte 1 is a
 * vertical offset within the line. init must run after the canvas exists and before any image
 * loading, since it fetches the Graphics and creates the fallback empty image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer
{
	public static byte[][] timeDigits = new byte[4][1];
	
	public static int raceOutcome;
	
	/**
	 * The canvas's hideNotify sets this to 0.
	 */
	public static int pauseState = -1;
	
	
	/**
	 * Absolute deadline in milliseconds that TSU's loops busy-wait for; they reset it to 0 after
	 * each frame.
	 */
	public static long timerEnd;
	
	/**
	 * TSU runs the menu loop while this is false and the race loop until it becomes true.
	 */
	public static boolean transitionDone;
	
	public static TSU  midlet = null;
	public static byte[][][] glyphMetrics;
	private static Image[][] glyphImages;
	private static String[] fontNames;
	public static byte[] glyphHeights;
	public static byte[] fontColorIndex;
	public static byte[] playerName;
	public static Graphics graphics;
	public static String cachedName;
	public static String fontPath;
	public static Image emptyImage;
	public static int fontCount;
	public static int sideMargin;
	public static int topMargin;
	public static int labelX;
	public static int labelY;
	public static int cursorX;
	public static int cursorY;
	public static int rowSpacing;
	public static int columnSpacing;
	public static int tickCount;
	public static int frameCount;
	public static int pageIndex;
	public static int lineHeight;
	public static int screenWidth;
	public static int halfWidth;
	public static int screenHeight;
	public static int halfHeight;
	public static int clipWidth;
	public static int clipHeight;
	public static int originX;
	public static int originY;
	public static short spareShort;
	public static byte alignLeft;
	public static byte alignCenter;
	public static byte alignRight;
	public static byte alignJustify;
	public static byte alignFill;
	public static byte styleNone;
	public static byte styleShadow;
	public static byte styleBold;
	public static byte styleItalic;
	/**
	 * TSU checks this after each phase and destroys the MIDlet when it is true.
	 */
	public static boolean exitRequested;
	public static boolean unusedFlag;
	public static boolean initialized;
	public static int index;
	public static int cursor;
	public static int offset;
	public static int tempIndex;
	public static int fileVariant;
	public static int glyphIndex;
	public static int frameSlot;
	public static int fontSmall;
	public static int fontLarge;
	public static int fontRaceText;
	public static int fontRaceBold;
	public static int fontSpeedDigits;
	public static int fontCounterDigits;
	public static int fontHudDigits;
	public static int smallFontColor;
	public static int largeFontColor;
	public static int raceTextColor;
	public static int counterDigitColor;
	public static int raceBoldColor;
	public static boolean renderPaused;
	public static boolean redraw;
	public static boolean loadFailed;

	
	
	public static final void drawSplash(String imgName, int bgRed, int bgGreen, int bgBlue, int millisecondsDuration)
	{
		// The deadline is set before the image loads, so load time counts toward the display
		// duration.
		timerEnd = System.currentTimeMillis() + millisecondsDuration;
		Image splash = TextRenderer.loadImage(imgName);
		// Undoes any translation left by earlier drawing so the fill and the image use screen
		// coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setColor(bgRed, bgGreen, bgBlue);
		graphics.setClip(0,0,screenWidth,clipHeight);
		graphics.fillRect(0, 0, clipWidth, clipHeight); 
		// Centres the image: on the 176-wide screen a 100-wide image starts at 88 - 50 = 38.
		graphics.drawImage(splash, (0 + screenWidth) / 2 - splash.getWidth() / 2, (0 + screenHeight) / 2 - splash.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		System.gc();
	}
	public static final void init(TSU midlet)
    {
		graphics = InputCanvas.getScreenGraphics();
        InputCanvas.clearKeys();
        TextRenderer.midlet = midlet;
        // Screen size is fixed at 176 by 208 rather than read from the canvas.
        int maxW = 176;
        int maxH = 208;
        screenWidth = maxW; 
        halfWidth = screenWidth / 2;
        screenHeight = maxH;
        halfHeight = screenHeight / 2;
        clipWidth = maxW;
        clipHeight = maxH;
        
        originX = 0;
        originY = 0;
        initialized = true;
        alignLeft = 0;
        alignCenter = 1;
        alignRight = 2;
        alignJustify = 3;
        alignFill = 4;
        styleNone = 0;
        styleShadow = 1;
        styleBold = 3;
        styleItalic = 4;
        fontPath = "/Data/Font/";
        exitRequested = false;
        transitionDone = false;
        // -2 means no race has been run yet, so the menu opens on the intro.
        raceOutcome = -2;
        // Font slots as TSU loads them: 0 F_H10, 1 F_H10_B, 2 ZIF_RU_H15, 3 and 4 ZIF_SYS_H9.
        fontSmall = 0;
        fontLarge = 1;
        fontRaceText = 0;
        fontRaceBold = 1;
        fontSpeedDigits = 2;
        fontCounterDigits = 3;
        fontHudDigits = 4;
        // Palette numbers of /Data/Font/Pal_N.dat.
        smallFontColor = 1;
        largeFontColor = 1;
        raceTextColor = 2;
        counterDigitColor = 3;
        raceBoldColor = 1;
       
        // Fallback returned by loadImage and buildImage when an image cannot be created.
        emptyImage = Image.createImage(1, 1);
    }
    
    /**
     * Wraps rather than clamps: leaving the range on one side lands on the opposite limit. With
     * range 0..4, value 4 plus 1 gives 0 and value 0 minus 1 gives 4; a step that overshoots by
     * more than one still lands exactly on the opposite limit.
     */
    public static final int clampToRange(int value, int delta, int negLimit, int posLimit){
    	int result = value + delta;

    	if (result < negLimit){
    		return posLimit;
    	}
    	if (result > posLimit){
    		return negLimit;
    	}
    	return result;
    }
    
    public static final void loadFonts(Object context, int[] fontSizes, String[] fileNames, int[] colorIndices)
    {
    	int fontCount = fontSizes.length;
    	fontNames = fileNames;
    	// Each font has 52 metric entries of two bytes, so 104 bytes are read from each .dis file.
    	glyphMetrics = new byte[fontCount][52][2];
    	glyphImages = new Image[fontCount][];
    	glyphHeights = new byte[fontCount];
    	fontColorIndex = new byte[fontCount];
    	try
    	{
	        for (int i = 0; i < fontCount; i++)
	        {
	        	TSU.loadResourceBytes2D(context, fontPath + fontNames[i] + ".dis", glyphMetrics[i]);
	        	fontColorIndex[i] = -1;
	        	glyphImages[i] = new Image[fontSizes[i]];
	        	// Only the first call does work; setFontColor stores the colour index on success,
	        	// and later calls with the same index return at once.
	        	for (int f = 0 ; f < fontSizes[i]; f++)
	        		setFontColor(context, i, colorIndices[i]);
	        	// This line height sets the clip strip and baseline in drawGlyph and the text
	        	// drawers.
	        	glyphHeights[i] = glyphMetrics[i][21][1];
	        }
    	}catch(Throwable t){
    		// The catch is outside the loop, so once one font fails the fonts after it get no
    		// images or heights.
    		System.out.println("Error Font Laden");
    	}
    }
    
    public static final void setFontColor(Object context, int fontIndex, int colorIndex)
    {
    	// An index of -1 marks a font without valid images, so any palette forces a rebuild.
    	if (colorIndex == fontColorIndex[fontIndex]){
    		return;
    	}
    	try{
    		// Old images are dropped before loading so their memory can be reclaimed first.
    		clearImages(glyphImages[fontIndex]);
    		String pallettePath = fontPath + "Pal_" + colorIndex + ".dat";
    		// The palette length is found by reading the file once, then the file is read again
    		// into a buffer of that size.
    		int palletteDatalength = TSU.get_bytes_available(context, pallettePath);
    		byte[] palette = new byte[palletteDatalength];
			TSU.loadResourceBytes(context, pallettePath, palette);
	    	for (int i = 0; i < glyphImages[fontIndex].length; i++){
					// Image i of a font is built from NAME_i_0.dat as header and NAME_i_1.dat as
					// trailer around the shared palette.
					String headerPath = fontPath + fontNames[fontIndex] + "_" + i + "_0.dat";
					String trailerPath = fontPath + fontNames[fontIndex] + "_" + i + "_1.dat";
					glyphImages[fontIndex][i] = buildImage(context, headerPath, palette, trailerPath);
			}
	        fontColorIndex[fontIndex] = (byte)colorIndex;
	        cachedName = null;
	    }catch(Throwable t){
	    	
	    	System.out.println("error setFont Color");
	    	// Resetting the index means the next call retries even with the same colour.
	    	fontColorIndex[fontIndex] = -1;
	    }
    }
    
    
    // Joins the fixed 33-byte image header, the palette and the remaining image data
    public static final byte[] concatHeader(byte[] header, byte[] palette, byte[] trailer)
    {
        // Assumes header has at least 33 bytes. For example, a 48-byte palette and 200 bytes of
        // trailing data give a 281-byte image.
        byte[] data = new byte[33+palette.length+trailer.length];
        System.arraycopy(
                header,
                0,
                data,
                0,
                33);
        System.arraycopy(
                palette,
                0,
                data,
                33,
                palette.length);
        System.arraycopy(
                trailer,
                0,
                data,
                33+palette.length,
                trailer.length);
        return data;
    }

    public static final Image loadImage(String name)
    {
        Image result = null;
        try{
            result = Image.createImage(name);
        }catch (Throwable t){
        	return emptyImage;
		}
        return result;
    }
    
    public static final Image loadImageFromResources(Object context, String headerFileName, String paletteFileName, String trailerFileName) throws Throwable
    {
    	int paletteLength = TSU.get_bytes_available(context, paletteFileName);
    	byte[] palette = new byte[paletteLength];
        TSU.loadResourceBytes(context, paletteFileName, palette);
        return buildImage(context, headerFileName, palette, trailerFileName);
    }
    
    public static final Image buildImage(Object context, String headerFileName, byte[] palette, String trailerFileName) throws Throwable
    {
    	byte[] header = new byte[33];
    	// Only the first 33 bytes of the header file are read; the trailer is sized by reading it
    	// through first.
    	byte[] trailer = new byte[TSU.get_bytes_available(context, trailerFileName)];
        TSU.loadResourceBytes(context, headerFileName, header);
        TSU.loadResourceBytes(context, trailerFileName, trailer);
        byte[] imgData = concatHeader(header, palette, trailer);
        // An absent resource throws out of this method, but bytes that do not form an image give
        // emptyImage.
        try{
            return Image.createImage(imgData, 0, imgData.length);
        }catch (Throwable t){
        	return emptyImage;
        }
    }
    
    public static final void clearImages(Image[] images)
    {
    	if (images == null){
    		return;
    	}
        for (int i = 0; i < images.length; i++){
        	images[i] = null;
        }
        System.gc();
    }
    
    public static final byte[] digitsOf(int number){
		// Negative numbers are shown as 0.
		if (number < 0){
			number = 0;
		}
		int tens = 1;
        int count = 0;
        // Counts digits by raising tens past the number, then peels them off from the top. For
        // 305, tens reaches 1000 with count 3, and the digits come out as 3, 0, 5; for 0 the
        // result is one digit, 0.
        do{
            tens = tens * 10;
            count++;
        }while(number >= tens);
        byte[] digits = new byte[count];
        for (int i = 0; i < count; ++i){
            tens = tens / 10;
            digits[i] = (byte)(number / tens);
            number = number % tens;
        }
        return digits;
	}

        
    public static final void drawGlyph(Graphics g, byte glyph, int fontIndex, int x, int y, int horizontalAlign)
    {
        // y is the bottom of the text line; the clip is the full-width strip of the line's height
        // just above it.
        int glyphY = y - glyphHeights[fontIndex];
        g.setClip(0, glyphY, screenWidth, glyphHeights[fontIndex]);
        if (horizontalAlign > 0)
        {
            // The low five bits are the glyph width; alignment 1 subtracts half of it and 2 or
            // more all of it. For width 9 centred at x 50, drawing starts at 46.
            int width = (glyphMetrics[fontIndex][glyph][0] & 0x1F);
            x -= (horizontalAlign == 1) ? (width / 2) : width;
        }
        // The top three bits pick the strip image, drawn at x and at the line top plus the glyph's
        // byte-1 offset.
        g.drawImage(
                glyphImages[fontIndex][(glyphMetrics[fontIndex][glyph][0] & 0xE0) >> 5],
                x,
                glyphY + glyphMetrics[fontIndex][glyph][1],
                Graphics.TOP | Graphics.LEFT);
    }
    
    public static final void drawText(Graphics g, byte[] text, int fontIndex, int deltaX, int x, int y, int horizontalAlign)
    {
        int textY = y - glyphHeights[fontIndex];
        g.setClip(0, textY, screenWidth, glyphHeights[fontIndex]);
        // Every glyph advances by entry 9's width plus deltaX, so the text is monospaced.
        int glyphAdvance = ((glyphMetrics[fontIndex][9][0] & 0x1F) + deltaX);
        // For 3 glyphs with entry 9 width 6 and deltaX 1, the advance is 7 and widthSum 21:
        // centring subtracts 10, right alignment subtracts 20, leaving out the trailing gap.
        int widthSum = text.length * glyphAdvance;
        if (horizontalAlign > 0)
        {
            x -= (horizontalAlign < 2) ? (widthSum / 2) : (widthSum - deltaX );
        }
        for (int i = 0; i < text.length; i++)
        {
            g.drawImage(
                    glyphImages[fontIndex][(glyphMetrics[fontIndex][text[i]][0] & 0xE0) >> 5],
                    x,
                    textY + glyphMetrics[fontIndex][text[i]][1],
                    Graphics.TOP | Graphics.LEFT);
            x += glyphAdvance;
        }
    }
    
    /**
     * Unlike drawText, each glyph advances by its own width plus deltaX, so the width used for
     * alignment is summed glyph by glyph.
     */
    public static final void drawTextSpaced(Graphics g, byte[] text, int fontIndex, int deltaX, int x, int y, int horizontalAlign)
    {
        int textY = y - glyphHeights[fontIndex];
        g.setClip(0, textY, screenWidth, glyphHeights[fontIndex]);
        if (horizontalAlign > 0)
        {
            int widthSum = 0;
            for (int i = 0; i < text.length; i++)
            {
                widthSum += deltaX + (glyphMetrics[fontIndex][text[i]][0] & 0x1F);
            }
            // Example: widths 5 and 7 with deltaX 2 sum to 16; centring subtracts 8, right
            // alignment subtracts 14.
            x -= (horizontalAlign < 2) ? (widthSum / 2) : (widthSum - deltaX  );
        }
        for (int i = 0; i < text.length; )
        {
            g.drawImage(
                    glyphImages[fontIndex][(glyphMetrics[fontIndex][text[i]][0] & 0xE0) >> 5],
                    x,
                    textY + glyphMetrics[fontIndex][text[i]][1],
                    Graphics.TOP | Graphics.LEFT);
            x += (glyphMetrics[fontIndex][text[i]][0] & 0x1F) + deltaX;
            i++;
        }
    }
	
	/**
	 * rect holds width, height, x and y in that order; the image is drawn at x, y and only the
	 * part inside that box shows.
	 */
	public static final void drawImageClipped(Graphics g, Image image, short[] rect)
    {
        g.setClip(
                rect[2],
                rect[3],
                rect[0],
                rect[1]);
        g.drawImage(
                image,
                rect[2],
                rect[3],
                Graphics.TOP | Graphics.LEFT);
    }
    
}
