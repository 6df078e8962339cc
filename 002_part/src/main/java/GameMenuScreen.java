/*
 * Drives the front-end menus of a race game as a state machine built on static fields. init sets
 * up the screen layout and fills the text and rectangle tables from resources. start loads the
 * images and picks the first state from TextRenderer.raceOutcome, and each update runs one state
 * handler and then render. Handlers never draw: they change state, subState and currentFrame and
 * raise dirty flags, and render repaints only the flagged regions before it redraws the bottom
 * bar. Progress, difficulty, the sound flag, the name and best times live in TSU.Player_Data and
 * are written back through save_Data, so init must run before start and start before update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so the instance methods update, render and the public handlers work on
 * the same shared state as the static helpers do.
 */
public final class GameMenuScreen extends TextRenderer {
    private static String menuPath = "/Data/Menue/";
    /**
     * Story pages for each character type, indexed as [type][page][line], with three pages per
     * type; the page on show is picked from the clock in multiples of frameDelay.
     */
    private static byte[][][][] frameSets;
    /**
     * Indexed as [type][frame][7]: width, height, source x and y inside the character image,
     * screen x and y, and the characterImages index. Frames 0 to 4 form the animation cycle and
     * frame 5 is the portrait drawn at boxX, boxY.
     */
    private static short[][][] spriteRects;
    private static byte[][][] characterFrames;
    private static byte[][][] stateFrames;
    private static byte[][][] levelFrames;
    private static byte[][][] menuFrames;
    private static byte[][][] screenFrames;
    /**
     * One row for each state value plus row 20 for the title; each row lists the bottom bar
     * captions for that state's options, and the row's length bounds subState in waitForInput.
     */
    private static byte[][][] textTable;
    private static byte[][][] colorNames;
    /**
     * Indexed as [level][5]: entry 1 is the clip height and entry 4 is the trackImages index.
     */
    private static short[][] trackRects;
    /**
     * Same shape as trackRects, but entries 2 and 3 also shift the drawn enemy image left and up.
     */
    private static short[][] enemyRects;
    /**
     * Entries 0 and 1 are the bar texts shown during name entry; entries 2 to 4 are the difficulty
     * names, chosen by Player_Data[2] + 2.
     */
    private static byte[][] dataTables;
    private static byte[][] raceNames;
    private static byte[][] rankNames;
    /**
     * Lines drawn in the menu box, line i at lineY[i], so every frame assigned here must have at
     * most lineCount lines.
     */
    private static byte[][] currentFrame;
    private static Image[] trackImages;
    private static Image[] enemyImages;
    private static Image[] characterImages;
    /**
     * X position of each of the twelve name glyphs while the name is being edited.
     */
    private static short[] nameSlotX;
    /**
     * Holds {width, height, x, y} of the bottom bar; index 3 is the bar's top edge, which also
     * ends the picture area.
     */
    private static short[] barBox;
    private static short[] menuBox;
    private static short[] panelBox;
    /**
     * Y position of each of the lineCount menu lines, filled in init.
     */
    private static short[] lineY;
    private static short[] barColor;
    private static short[] barLineColor;
    private static short[] bannerPos;
    /**
     * Left and right bar texts, drawn in place of the caption while textDirty is set.
     */
    private static byte[] leftText;
    private static byte[] rightText;
    /**
     * Name of the record being viewed; screenFrames[9][5] points at this same array, so filling it
     * changes the records page.
     */
    private static byte[] recordName;
    /**
     * Working copy changed by up and down during name entry; screenFrames[4][1] points at it, so
     * the difficulty screen shows the pending name.
     */
    private static byte[] editedName;
    /**
     * What render draws during entry: editedName with the cursor slot swapped for glyph 20 on
     * blink ticks.
     */
    private static byte[] shownName;
    private static Image backgroundImage;
    private static Image endImage;
    private static Image rankImage;
    private static Image bannerImage;
    /**
     * Milliseconds each story page stays on screen.
     */
    private static int frameDelay;
    /**
     * Selects the handler run by update and the textTable row used for the bar caption; it takes
     * values 0 to 19.
     */
    private static int state;
    /**
     * Index of the highlighted option within textTable[state]. Most transitions reset it to 0, but
     * start presets 1 after a won race and the color picker presets the current color.
     */
    private static int subState;
    /**
     * Height of the background tile, set in start. drawTiledStrip uses it as both modulo and step,
     * so render needs start to have run first.
     */
    private static short tileHeight;
    private static short rankImageY;
    private static short pictureHeight;
    private static short pictureTop;
    private static short panelX;
    private static short panelTop;
    private static short panelHeight;
    private static short barHeight;
    private static short textY;
    private static short centerX;
    private static short leftEdge;
    private static short topY;
    private static short menuWidth;
    private static short lineCount;
    private static short lineGap;
    private static short spriteCenterX;
    private static short spriteStripHeight;
    private static short spriteOffsetY;
    private static short boxX;
    private static short boxY;
    /**
     * Level shown on the records screen, kept between 0 and 5.
     */
    private static byte recordLevel;
    private static byte helpPage;
    /**
     * Copies of Player_Data[15] and [16] taken in loadCharacterImages. characterType indexes
     * frameSets and spriteRects, which have two rows, so it must be 0 or 1.
     */
    private static byte characterType;
    private static byte characterSub;
    /**
     * Slot being edited during name entry, 0 to nameLength - 1.
     */
    private static byte nameCursor;
    private static byte nameLength;
    private static boolean nameDirty;
    private static boolean menuDirty;
    /**
     * A flag ending in AreaDirty only asks render to repaint its region with background tiles; the
     * matching flag without Area also redraws the content. render clears each flag it handles.
     */
    private static boolean menuAreaDirty;
    private static boolean backgroundDirty;
    /**
     * Set when a state is entered, so that its handler spends the next tick on setup before it
     * reads input.
     */
    private static boolean entering;
    /**
     * Flips on each name entry tick and decides whether the cursor slot shows glyph 20.
     */
    private static boolean blink;
    private static boolean panelDirty;
    private static boolean panelAreaDirty;
    private static boolean portraitDirty;
    private static boolean portraitAreaDirty;
    private static boolean spriteDirty;
    private static boolean spriteAreaDirty;
    private static boolean enemyDirty;
    private static boolean statusImagesDirty;
    private static boolean pictureAreaDirty;
    private static boolean endDirty;
    /**
     * Makes the next render call return without drawing anything.
     */
    private static boolean skipFrame;
    private static boolean textDirty;
    /**
     * Asks the next render to show the title textTable[20][0] in the bar once, in place of the
     * caption.
     */
    private static boolean titleDirty;

    /**
     * Sets fixed layout values, allocates the tables, then fills them from two resource files. The
     * reads take arrays already allocated here, so every inner length must follow the file layout,
     * and the read calls must stay in file order.
     */
    public static final void init() {
        leftEdge = 82;
        topY = 85;
        menuWidth = 92;
        lineCount = 7;
        lineGap = 4;
        // With leftEdge 82 and menuWidth 92 this gives 82 + 46 = 128, the x that the menu lines,
        // track, rank and enemy pictures are drawn around.
        centerX = (short)(leftEdge + menuWidth / 2);
        barHeight = (short)(TextRenderer.glyphHeights[TextRenderer.fontLarge] + 2);
        textY = (short)(TextRenderer.glyphHeights[TextRenderer.fontLarge] + 1);
        // Stored as {width, height, x, y}: the bar spans the full width and sits flush with the
        // bottom edge, barHeight tall.
        barBox = new short[]{(short)TextRenderer.screenWidth, barHeight, 0, (short)(TextRenderer.screenHeight - barHeight)};
        nameLength = 12;
        panelX = 80;
        panelTop = 12;
        panelHeight = 25;
        boxX = 1;
        boxY = 2;
        spriteCenterX = (short)TextRenderer.halfWidth;
        spriteOffsetY = 31;
        // Two character types times six frames times seven shorts, all zero until the data file is
        // read.
        spriteRects = new short[][][]{
            new short[][]{new short[7], new short[7], new short[7], new short[7], new short[7], new short[7]},
            new short[][]{new short[7], new short[7], new short[7], new short[7], new short[7], new short[7]}
        };
        trackRects = new short[][]{new short[5], new short[5], new short[5], new short[5], new short[5], new short[5], new short[5]};
        enemyRects = new short[][]{new short[5], new short[5], new short[5], new short[5], new short[5], new short[5]};
        // Any Throwable from opening or reading is caught and dropped, so the arrays keep whatever
        // values they hold at that point.
        try {
            TSU.openResource(TextRenderer.midlet, menuPath + "men_dat_k700.dat");
            TSU.readShorts3D(spriteRects);
            TSU.readShorts2D(trackRects);
            TSU.readShorts2D(enemyRects);
            TSU.closeResource();
        }
        catch(Throwable throwable) {
        }
        spriteStripHeight = 0;
        int set = 0;
        // The inner bound of length - 1 leaves frame 5, the portrait, at its raw values, because
        // render draws it at boxX, boxY and not at a computed screen position.
        while(set < spriteRects.length) {
            int frame = 0;
            while(frame < spriteRects[set].length - 1) {
                // spriteStripHeight is taken from the raw height in [1] plus the raw field [5],
                // before [5] is moved by spriteOffsetY, so it measures height within the sprite
                // strip and not screen position.
                if(spriteStripHeight < spriteRects[set][frame][1] + spriteRects[set][frame][5]) {
                    spriteStripHeight = (short)(spriteRects[set][frame][1] + spriteRects[set][frame][5]);
                }
                // Centers the frame on the screen: a frame 40 wide on a screen whose halfWidth is
                // 88 gets x 88 - 20 = 68.
                spriteRects[set][frame][4] = (short)(spriteCenterX - spriteRects[set][frame][0] / 2);
                // Screen y is the strip top spriteOffsetY (31) plus the raw vertical offset, so a
                // raw offset of 4 puts the frame at y 35.
                spriteRects[set][frame][5] = (short)(spriteOffsetY + spriteRects[set][frame][5]);
                ++frame;
            }
            ++set;
        }
        frameSets = new byte[][][][]{
            new byte[][][]{new byte[][]{new byte[1], new byte[1], new byte[8], new byte[8], new byte[6]}, new byte[][]{new byte[1], new byte[1], new byte[8], new byte[7], new byte[12]}, new byte[][]{new byte[1], new byte[1], new byte[8], new byte[6], new byte[11]}},
            new byte[][][]{new byte[][]{new byte[1], new byte[1], new byte[8], new byte[7], new byte[12]}, new byte[][]{new byte[1], new byte[1], new byte[8], new byte[6], new byte[11]}, new byte[][]{new byte[1], new byte[1], new byte[8], new byte[10], new byte[9]}}
        };
        menuFrames = new byte[][][]{new byte[][]{new byte[11], new byte[11], new byte[11], new byte[11], new byte[7], new byte[11]}, new byte[][]{new byte[4], new byte[9], new byte[10], new byte[13], new byte[15], new byte[13]}, new byte[][]{new byte[12], new byte[7], new byte[5], new byte[6], new byte[4]}, new byte[][]{new byte[10], new byte[6], new byte[3], new byte[5], new byte[10], new byte[7]}, new byte[][]{new byte[5], new byte[11], new byte[6], new byte[11], new byte[6], new byte[11]}, new byte[][]{new byte[6], new byte[10], new byte[8], new byte[13], new byte[15], new byte[13]}, new byte[][]{new byte[13], new byte[12], new byte[9], new byte[8], new byte[10], new byte[10]}};
        levelFrames = new byte[][][]{new byte[][]{new byte[1], new byte[9], new byte[7], new byte[12], new byte[10], new byte[7]}, new byte[][]{new byte[1], new byte[3], new byte[12], new byte[14], new byte[8], new byte[7]}, new byte[][]{new byte[1], new byte[8], new byte[12], new byte[11], new byte[9], new byte[7]}, new byte[][]{new byte[1], new byte[11], new byte[7], new byte[7], new byte[7]}, new byte[][]{new byte[1], new byte[7], new byte[9], new byte[5], new byte[4], new byte[9]}, new byte[][]{new byte[1], new byte[1], new byte[3], new byte[2], new byte[9]}, new byte[][]{new byte[1], new byte[7], new byte[16], new byte[10], new byte[6], new byte[17]}};
        stateFrames = new byte[][][]{new byte[][]{new byte[9], new byte[8], new byte[9], new byte[9], new byte[5], new byte[10]}, new byte[][]{new byte[10], new byte[9], new byte[11], new byte[12], new byte[4]}, new byte[][]{new byte[9], new byte[8], new byte[15], new byte[16], new byte[7], new byte[12]}, new byte[][]{new byte[9], new byte[8], new byte[6], new byte[11], new byte[6], new byte[12], new byte[4]}, new byte[][]{new byte[4], new byte[13], new byte[8], new byte[10], new byte[6], new byte[10]}, new byte[][]{new byte[11], new byte[11], new byte[10], new byte[9], new byte[7], new byte[13]}, new byte[][]{new byte[7], new byte[14], new byte[8], new byte[10], new byte[12], new byte[8], new byte[9]}, new byte[][]{new byte[10], new byte[8], new byte[10], new byte[7], new byte[11], new byte[11]}, new byte[][]{new byte[1], new byte[11], new byte[12], new byte[7], new byte[12]}, new byte[][]{new byte[1]}};
        characterFrames = new byte[][][]{new byte[][]{new byte[1], new byte[11], new byte[8], new byte[10], new byte[6], new byte[11]}, new byte[][]{new byte[1], new byte[11], new byte[12], new byte[15], new byte[14]}, new byte[][]{new byte[6], new byte[10], new byte[8], new byte[13], new byte[9]}, new byte[][]{new byte[1], new byte[1], new byte[1], new byte[14], new byte[5], new byte[7]}, new byte[][]{new byte[11], new byte[14], new byte[8], new byte[9], new byte[12], new byte[11]}, new byte[][]{new byte[1], new byte[11], new byte[6], new byte[12], new byte[10], new byte[11]}};
        screenFrames = new byte[][][]{
            new byte[][]{new byte[11], new byte[11], new byte[10], new byte[10], new byte[12]},
            new byte[][]{new byte[1], new byte[1], new byte[4], new byte[13]},
            new byte[][]{new byte[7], new byte[9], new byte[8], new byte[15], new byte[11], new byte[13], new byte[10]},
            new byte[][]{new byte[1], new byte[5]},
            new byte[][]{new byte[1], new byte[1], new byte[9], new byte[9], new byte[8]},
            new byte[][]{new byte[1], new byte[1], new byte[12]},
            new byte[][]{new byte[1], new byte[7], new byte[5], new byte[9]},
            new byte[][]{new byte[1], new byte[7], new byte[7], new byte[13]},
            new byte[][]{new byte[5], new byte[11], new byte[4], new byte[10], new byte[11], new byte[10]},
            new byte[][]{new byte[10], new byte[1], new byte[3], new byte[6], new byte[4], new byte[1]},
            new byte[][]{new byte[1], new byte[1], new byte[11], new byte[9], new byte[1]},
            new byte[][]{new byte[1], new byte[3], new byte[1], new byte[3], new byte[1], new byte[4]}
        };
        // 21 rows: one per state from 0 to 19, plus row 20 for the title drawn by markTitleDirty.
        textTable = new byte[][][]{
            new byte[][]{new byte[1], new byte[14], new byte[9], new byte[14], new byte[8], new byte[8]},
            new byte[][]{new byte[1]},
            new byte[][]{new byte[1]},
            new byte[][]{new byte[10], new byte[7], new byte[12], new byte[8]},
            new byte[][]{new byte[13], new byte[15], new byte[17], new byte[14], new byte[9], new byte[13], new byte[8]},
            new byte[][]{new byte[7], new byte[6]},
            new byte[][]{new byte[7], new byte[6]},
            new byte[][]{new byte[8]},
            new byte[][]{new byte[8]},
            new byte[][]{new byte[8]},
            new byte[][]{new byte[1], new byte[1], new byte[1], new byte[1], new byte[1]},
            new byte[][]{new byte[8]},
            new byte[][]{new byte[10], new byte[8]},
            new byte[][]{new byte[12], new byte[8]},
            new byte[][]{new byte[13], new byte[6]},
            new byte[][]{new byte[7], new byte[6]},
            new byte[][]{new byte[8]},
            new byte[][]{new byte[5]},
            new byte[][]{new byte[4]},
            new byte[][]{new byte[8]},
            new byte[][]{new byte[16]}
        };
        dataTables = new byte[][]{new byte[4], new byte[4], new byte[6], new byte[3], new byte[8]};
        raceNames = new byte[][]{new byte[11], new byte[13], new byte[10], new byte[10], new byte[12], new byte[12], new byte[12]};
        rankNames = new byte[][]{new byte[9], new byte[7], new byte[10], new byte[9], new byte[10], new byte[8], new byte[9]};
        colorNames = new byte[][][]{new byte[][]{new byte[14], new byte[14], new byte[16], new byte[9], new byte[16]}, new byte[][]{new byte[13], new byte[14], new byte[15], new byte[16], new byte[9]}};
        // Reads the English text file in a fixed order that must match the file; a failure is
        // dropped in the same way as in the data read above.
        try {
            TSU.openResource(TextRenderer.midlet, menuPath + "men_txt_k700_ENG.dat");
            TSU.readBytes4D(frameSets);
            TSU.readBytes3D(menuFrames);
            TSU.readBytes3D(levelFrames);
            TSU.readBytes3D(stateFrames);
            TSU.readBytes3D(characterFrames);
            TSU.readBytes3D(screenFrames);
            TSU.readBytes3D(textTable);
            TSU.readBytes2D(dataTables);
            TSU.readBytes2D(raceNames);
            TSU.readBytes2D(rankNames);
            TSU.readBytes3D(colorNames);
            TSU.closeResource();
        }
        catch(Throwable throwable) {
        }
        short[][] spareRects = new short[][]{new short[]{70, 55, 0, 0}};
        short[] spareOffsets = new short[]{0, 31, 0};
        // Two character images, whose index comes from spriteRects entry 6, three enemy images and
        // four track images; start and loadCharacterImages fill them.
        characterImages = new Image[2];
        enemyImages = new Image[3];
        trackImages = new Image[4];
        lineY = new short[lineCount];
        // TextRenderer.index, cursor and offset are shared scratch fields that this class reuses
        // as counters and temporaries; they hold no meaning between calls.
        TextRenderer.index = 0;
        TextRenderer.cursor = topY;
        // Each menu line sits one small-font height plus lineGap below the previous one, starting
        // at topY.
        while(TextRenderer.index < lineCount) {
            lineY[TextRenderer.index] = (short)TextRenderer.cursor;
            TextRenderer.index++;
            TextRenderer.cursor += (short)(TextRenderer.glyphHeights[TextRenderer.fontSmall] + lineGap);
        }
        TextRenderer.offset = topY - TextRenderer.glyphHeights[TextRenderer.fontSmall];
        // The menu box starts one small-font height above the first line and ends at the last
        // line's y. With a small font 8 high, lines run from 85 to 85 + 6 * 12 = 157, so the box
        // is y 77 and height 80.
        menuBox = new short[]{leftEdge, (short)TextRenderer.offset, menuWidth, (short)(lineY[lineCount - 1] - TextRenderer.offset)};
        TextRenderer.offset = panelTop - TextRenderer.glyphHeights[TextRenderer.fontSmall];
        // The panel runs from panelX to the right screen edge, starting one small-font height
        // above panelTop, and is panelHeight tall.
        panelBox = new short[]{panelX, (short)TextRenderer.offset, (short)(TextRenderer.screenWidth - panelX), panelHeight};
        short[] spareColor = new short[]{198, 223, 222};
        // Both are RGB triples: the bar body color and the one-pixel line above it.
        barColor = new short[]{144, 162, 184};
        barLineColor = new short[]{219, 226, 249};
        bannerPos = new short[]{0, 93};
        nameSlotX = new short[nameLength];
        // Twelve slots are spread evenly over the menu width: the step is menuWidth / 13,
        // integer-divided, so with width 92 the step is 7 and slots start at leftEdge + 7.
        TextRenderer.offset = menuWidth / (nameLength + 1);
        TextRenderer.index = 0;
        TextRenderer.cursor = leftEdge + TextRenderer.offset;
        // With a step of 7 the twelve slots fall at 89, 96 and so on up to 89 + 11 * 7 = 166.
        while(TextRenderer.index < nameLength) {
            nameSlotX[TextRenderer.index] = (short)TextRenderer.cursor;
            TextRenderer.index++;
            TextRenderer.cursor += TextRenderer.offset;
        }
        // Four name buffers of nameLength bytes: the record name, the stored player name, the
        // working copy and the drawn copy.
        recordName = new byte[nameLength];
        TextRenderer.playerName = new byte[nameLength];
        editedName = new byte[nameLength];
        shownName = new byte[nameLength];
        frameDelay = 1300;
        pictureTop = 31;
        rankImageY = 160;
        // The picture area runs from pictureTop down to the top of the bottom bar.
        pictureHeight = (short)(barBox[3] - pictureTop);
        TextRenderer.transitionDone = false;
        // Rendering stays paused until start or the intro's entry step releases it.
        TextRenderer.renderPaused = true;
        textTable[0][0] = null;
        // Rebuilds the intro caption with room for the name: two fixed codes, twelve name bytes at
        // 2 to 13, and two fixed codes at 14 and 15, 16 bytes in all. restoreSlots fills the
        // middle.
        textTable[0][0] = new byte[4 + nameLength];
        textTable[0][0][0] = 17;
        textTable[0][0][nameLength + 2] = 21;
        textTable[0][0][1] = 21;
        textTable[0][0][nameLength + 3] = 16;
        // These frame lines are aliased to the live name arrays, so writing editedName, playerName
        // or recordName changes the shown text without reassigning any frame.
        screenFrames[4][1] = editedName;
        screenFrames[10][4] = screenFrames[5][1] = TextRenderer.playerName;
        screenFrames[9][5] = recordName;
    }

    /**
     * Drops the image references held here and asks TextRenderer.clearImages to clear the three
     * image arrays. The arrays themselves stay allocated, so a later start can fill them again.
     */
    public static final void unload() {
        endImage = null;
        rankImage = null;
        bannerImage = null;
        backgroundImage = null;
        TextRenderer.clearImages(characterImages);
        TextRenderer.clearImages(enemyImages);
        TextRenderer.clearImages(trackImages);
        System.gc();
    }

    /**
     * Loads the images for the current save, resets every region flag, then maps
     * TextRenderer.raceOutcome to a state and a frame. Input stays locked and rendering paused
     * while this runs.
     */
    public static final void start() {
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontSmall, TextRenderer.smallFontColor);
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontLarge, TextRenderer.largeFontColor);
        InputCanvas.clearKeys();
        loadCharacterImages();
        // restoreSlots must follow loadCharacterImages' reads of Player_Data, and it must come
        // before any caption is drawn, so that the intro caption carries the stored name.
        restoreSlots();
        backgroundImage = TextRenderer.loadImage(menuPath + "BG.png");
        // tileHeight is set here from the tile image, before any render can call drawTiledStrip.
        tileHeight = (short)backgroundImage.getHeight();
        bannerImage = TextRenderer.loadImage(menuPath + "sally.png");
        // Picks the rank picture from the current level in Player_Data[17].
        loadRankImage();
        TextRenderer.index = 0;
        while(TextRenderer.index < enemyImages.length) {
            enemyImages[TextRenderer.index] = TextRenderer.loadImage(menuPath + "gegner_" + TextRenderer.index + ".png");
            TextRenderer.index++;
        }
        TextRenderer.index = 0;
        while(TextRenderer.index < trackImages.length) {
            trackImages[TextRenderer.index] = TextRenderer.loadImage(menuPath + "TRACK_" + TextRenderer.index + ".png");
            TextRenderer.index++;
        }
        TextRenderer.timerEnd = 0L;
        subState = 0;
        InputCanvas.inputLocked = true;
        backgroundDirty = true;
        TextRenderer.renderPaused = true;
        entering = true;
        menuAreaDirty = false;
        endDirty = false;
        TextRenderer.transitionDone = false;
        panelDirty = false;
        panelAreaDirty = false;
        portraitDirty = false;
        portraitAreaDirty = false;
        spriteAreaDirty = false;
        spriteDirty = false;
        enemyDirty = false;
        statusImagesDirty = false;
        pictureAreaDirty = false;
        titleDirty = false;
        textDirty = false;
        // Registers one MIDI sound as index 0, the sound that playClickSound plays.
        SoundPlayer.initSounds(TextRenderer.midlet, new int[]{0}, new String[]{"audio/midi"});
        // raceOutcome carries how the menu was entered: -2 goes to the intro, -1 to the level
        // menu, and 0 to 4 to the outcome screens that follow a round.
        switch(TextRenderer.raceOutcome) {
            // -2 returns at once and leaves inputLocked, renderPaused and entering true;
            // handleIntro's entry step on the first update then releases input and rendering.
            case -2: {
                state = 0;
                return;
            }
            case -1: {
                // The frame is set here directly, because entering is cleared at the end of start
                // and handleLevelMenu therefore will not run its entry step.
                state = 4;
                entering = true;
                currentFrame = screenFrames[5];
                break;
            }
            case 0: {
                // Outcome 0 is a won round. Below level 6 it leads to the won screen, and at level
                // 6 it loads the end picture and goes to the ending.
                if(TSU.Player_Data[17] < 6) {
                    state = 15;
                    // The won text depends on whether checkHighScore stored a new best time.
                    if(checkHighScore()) {
                        currentFrame = stateFrames[4];
                    }
                    else {
                        currentFrame = stateFrames[5];
                    }
                    // Preselects option 1, which handleRaceWon treats as advancing to the next
                    // level.
                    subState = 1;
                    break;
                }
                endImage = TextRenderer.loadImage(menuPath + "end.png");
                state = 17;
                currentFrame = stateFrames[7];
                break;
            }
            case 1: {
                state = 14;
                // Outcome 1 uses a different text at level 6 than below it; outcomes 2 to 4 each
                // have their own text.
                if(TSU.Player_Data[17] < 6) {
                    currentFrame = stateFrames[0];
                    break;
                }
                currentFrame = stateFrames[6];
                break;
            }
            case 2: {
                state = 14;
                currentFrame = stateFrames[1];
                break;
            }
            case 3: {
                state = 14;
                currentFrame = stateFrames[2];
                break;
            }
            case 4: {
                state = 14;
                currentFrame = stateFrames[3];
                break;
            }
            default: {
                break;
            }
        }
        // Reached by every outcome except -2: it redraws the menu and panel, then releases input
        // and rendering.
        menuDirty = true;
        panelDirty = true;
        InputCanvas.inputLocked = false;
        TextRenderer.renderPaused = false;
        skipFrame = false;
        entering = false;
    }

    /**
     * Runs once per tick: it resets timerEnd, dispatches on state, then renders. Handlers that
     * change state do so within this call, so render already shows the new state in the same tick.
     */
    public final void update() {
        // timerEnd starts each tick at the current time; handlers that call setDeadline move it
        // later for this tick only.
        TextRenderer.timerEnd = System.currentTimeMillis();
        switch(state) {
            case 0: {
                handleIntro();
                break;
            }
            case 1: {
                handleExit();
                break;
            }
            case 2: {
                handleNameEntry();
                break;
            }
            case 3: {
                handleDifficulty();
                break;
            }
            case 4: {
                handleLevelMenu();
                break;
            }
            case 5: {
                handleReset();
                break;
            }
            case 6: {
                handleSoundToggle();
                break;
            }
            case 7: {
                handleInfo();
                break;
            }
            case 8: {
                handleHelpPages();
                break;
            }
            case 9: {
                handleRecords();
                break;
            }
            case 10: {
                handleCharacterPick();
                break;
            }
            case 11: {
                handleStory();
                break;
            }
            case 12: {
                handleStatus();
                break;
            }
            case 13: {
                handleBriefing();
                break;
            }
            case 14: {
                handleRaceLost();
                break;
            }
            case 15: {
                handleRaceWon();
                break;
            }
            case 16: {
                handleLevelAdvance();
                break;
            }
            case 17: {
                handleEnding();
                break;
            }
            case 18: {
                handleFinalEnd();
                break;
            }
            case 19: {
                resetGame();
                break;
            }
            default: {
                break;
            }
        }
        // render runs on every tick, but it repaints only flagged regions plus the bottom bar.
        render();
    }

    // Saves the round's four values and the slot names when the round's time is lower than the stored one.
    private static boolean checkHighScore() {
        boolean newRecord = false;
        // Records start at byte 23, with 126 bytes per difficulty and 18 per level. Each record
        // keeps the name in bytes 0 to 11 and four time values in 14 to 17, and the extra 14
        // points offset at the times. Difficulty 1, level 2 gives 126 + 36 + 37 = 199, so the
        // times sit at 199 to 202.
        TextRenderer.offset = 126 * TSU.Player_Data[2] + TSU.Player_Data[17] * 18 + 23 + 14;
        TextRenderer.index = 0;
        // Compares the first entry of each timeDigits row with the stored value, most significant
        // first. An equal time runs all four steps without setting newRecord, so a tie is not a
        // record.
        while(TextRenderer.index < 4) {
            if(TextRenderer.timeDigits[TextRenderer.index][0] < TSU.Player_Data[TextRenderer.offset + TextRenderer.index]) {
                newRecord = true;
                // Setting the index to 10 ends the scan at the first differing value, so the most
                // significant difference decides.
                TextRenderer.index = 10;
            }
            else if(TextRenderer.timeDigits[TextRenderer.index][0] > TSU.Player_Data[TextRenderer.offset + TextRenderer.index]) {
                TextRenderer.index = 10;
            }
            TextRenderer.index++;
        }
        if(newRecord) {
            TextRenderer.index = 0;
            while(TextRenderer.index < 4) {
                TSU.Player_Data[TextRenderer.offset + TextRenderer.index] = TextRenderer.timeDigits[TextRenderer.index][0];
                TextRenderer.index++;
            }
            // Stepping back 14 bytes reaches the record's name, 185 to 196 in the example above,
            // which receives the current playerName.
            TextRenderer.offset -= 14;
            TextRenderer.index = 0;
            while(TextRenderer.index < nameLength) {
                TSU.Player_Data[TextRenderer.offset + TextRenderer.index] = TextRenderer.playerName[TextRenderer.index];
                TextRenderer.index++;
            }
            TextRenderer.midlet.save_Data();
        }
        return newRecord;
    }

    /**
     * Copies the stored name from Player_Data[3..14] into playerName, then into slots 2 to 13 of
     * the intro caption textTable[0][0].
     */
    private static void restoreSlots() {
        TextRenderer.index = 0;
        while(TextRenderer.index < nameLength) {
            TextRenderer.playerName[TextRenderer.index] = TSU.Player_Data[3 + TextRenderer.index];
            TextRenderer.index++;
        }
        int slot = 0;
        while(slot < nameLength) {
            textTable[0][0][2 + slot] = TextRenderer.playerName[slot];
            ++slot;
        }
    }

    /**
     * Reads character type and color from Player_Data[15] and [16], then builds two images. Each
     * is made from two data files and a palette chosen by the color, so type 1, color 3, image 0
     * uses MC1_0_0.dat, MC1_3.pal and MC1_0_1.dat.
     */
    private static void loadCharacterImages() {
        characterType = TSU.Player_Data[15];
        characterSub = TSU.Player_Data[16];
        // The old images are cleared and collected before loading, so they can be reclaimed before
        // the new ones are built.
        TextRenderer.clearImages(characterImages);
        System.gc();
        int n = 0;
        while(n < characterImages.length) {
            try {
                characterImages[n] = TextRenderer.loadImageFromResources(TextRenderer.midlet, menuPath + "MC" + characterType + "_" + n + "_0.dat", menuPath + "MC" + characterType + "_" + characterSub + ".pal", menuPath + "MC" + characterType + "_" + n + "_1.dat");
            }
            catch(Throwable throwable) {
                // A failed load leaves TextRenderer.emptyImage in the slot, so render still has an
                // image to draw.
                characterImages[n] = TextRenderer.emptyImage;
            }
            ++n;
        }
    }

    private static void loadRankImage() {
        rankImage = null;
        try {
            // Levels 0 to 6 map to group level / 3 and palette level % 3. Level 4 becomes group 1,
            // palette 1: MGC_1_0.dat, MGC_1_1.pal, MGC_1_1.dat. Any other value keeps the group
            // and palette from the previous call.
            switch(TSU.Player_Data[17]) {
                case 0: {
                    TextRenderer.tempIndex = 0;
                    TextRenderer.fileVariant = 0;
                    break;
                }
                case 1: {
                    TextRenderer.tempIndex = 0;
                    TextRenderer.fileVariant = 1;
                    break;
                }
                case 2: {
                    TextRenderer.tempIndex = 0;
                    TextRenderer.fileVariant = 2;
                    break;
                }
                case 3: {
                    TextRenderer.tempIndex = 1;
                    TextRenderer.fileVariant = 0;
                    break;
                }
                case 4: {
                    TextRenderer.tempIndex = 1;
                    TextRenderer.fileVariant = 1;
                    break;
                }
                case 5: {
                    TextRenderer.tempIndex = 1;
                    TextRenderer.fileVariant = 2;
                    break;
                }
                case 6: {
                    TextRenderer.tempIndex = 2;
                    TextRenderer.fileVariant = 0;
                    break;
                }
                default: {
                    break;
                }
            }
            rankImage = TextRenderer.loadImageFromResources(TextRenderer.midlet, menuPath + "MGC_" + TextRenderer.tempIndex + "_0.dat", menuPath + "MGC_" + TextRenderer.tempIndex + "_" + TextRenderer.fileVariant + ".pal", menuPath + "MGC_" + TextRenderer.tempIndex + "_1.dat");
        }
        catch(Throwable throwable) {
            rankImage = TextRenderer.emptyImage;
        }
    }

    /**
     * Sets the two bar texts and raises textDirty, so render shows them in place of the caption.
     */
    private static void setTexts(byte[] left, byte[] right) {
        leftText = left;
        rightText = right;
        textDirty = true;
    }

    private static void markTitleDirty() {
        titleDirty = true;
    }

    /**
     * Returns true only when select is pressed. Left or right moves subState within the current
     * textTable row, resets the deadline, clears the keys and returns false; with no input it
     * sleeps 10 ms. selectPressed is not cleared here, so each caller that acts on true clears it
     * itself.
     */
    private static boolean waitForInput() {
        if(InputCanvas.moveX != 0) {
            subState = TextRenderer.clampToRange(subState, InputCanvas.moveX, 0, textTable[state].length - 1);
            setDeadline(0);
            InputCanvas.clearKeys();
            return false;
        }
        if(InputCanvas.selectPressed) {
            playClickSound();
            return true;
        }
        TSU.delayMilliSekunden(10L);
        return false;
    }

    private static void playClickSound() {
        // Player_Data[1] is the sound setting that handleSoundToggle writes; 0 mutes the click.
        if(TSU.Player_Data[1] == 0) {
            return;
        }
        SoundPlayer.playSound(0);
    }

    /**
     * Runs on each tick while state is 1, setting the exit and transition flags again and moving
     * the deadline 2 seconds past the current time.
     */
    private static void handleExit() {
        setDeadline(2000);
        TextRenderer.exitRequested = true;
        TextRenderer.transitionDone = true;
    }

    /**
     * On its first tick the intro shows its frame and releases the lock and pause left by start or
     * resetGame. After that, select leads to the level menu, name entry, sound, reset, info or
     * exit for options 0 to 5.
     */
    private void handleIntro() {
        if(entering) {
            currentFrame = screenFrames[0];
            menuDirty = true;
            panelAreaDirty = true;
            entering = false;
            InputCanvas.inputLocked = false;
            TextRenderer.renderPaused = false;
            return;
        }
        if(waitForInput()) {
            menuDirty = true;
            switch(subState) {
                case 0: {
                    state = 4;
                    entering = true;
                    // skipFrame makes this tick's render return without drawing, so nothing is
                    // drawn until the level menu's entry step has set its frame on the next tick.
                    skipFrame = true;
                    break;
                }
                case 1: {
                    entering = true;
                    currentFrame = screenFrames[2];
                    state = 2;
                    break;
                }
                case 2: {
                    state = 6;
                    currentFrame = screenFrames[7];
                    break;
                }
                case 3: {
                    state = 5;
                    currentFrame = screenFrames[6];
                    // Enters the reset confirmation with the deadline one second ahead.
                    setDeadline(1000);
                    break;
                }
                case 4: {
                    state = 7;
                    currentFrame = screenFrames[8];
                    break;
                }
                case 5: {
                    state = 1;
                    currentFrame = screenFrames[1];
                    break;
                }
                default: {
                    break;
                }
            }
            // Each target state starts on its first option and with select consumed.
            subState = 0;
            InputCanvas.selectPressed = false;
        }
    }

    /**
     * Redraws the menu, name and bar texts on every tick. The first tick after entering copies the
     * stored name into the working buffers and places the cursor at slot 0.
     */
    private static void handleNameEntry() {
        menuDirty = true;
        nameDirty = true;
        textDirty = true;
        if(entering) {
            setTexts(dataTables[0], dataTables[1]);
            nameCursor = 0;
            TextRenderer.index = 0;
            while(TextRenderer.index < nameLength) {
                // Editing starts from the stored slots; shownName and editedName both
                // begin as copies of them.
                shownName[TextRenderer.index] = editedName[TextRenderer.index] = TextRenderer.playerName[TextRenderer.index];
                TextRenderer.index++;
            }
            currentFrame = screenFrames[3];
            entering = false;
            blink = false;
            return;
        }
        blink = !blink;
        // Moving the cursor sets blink true, so the new slot shows glyph 20 at once.
        if(InputCanvas.moveX != 0) {
            nameCursor = (byte)TextRenderer.clampToRange(nameCursor, InputCanvas.moveX, 0, nameLength - 1);
            blink = true;
            InputCanvas.moveX = 0;
        }
        else if(InputCanvas.moveY != 0) {
            // Up and down step the glyph code at the cursor within 21 to 47; blink is cleared so
            // the changed glyph shows.
            editedName[nameCursor] = (byte)TextRenderer.clampToRange(editedName[nameCursor], InputCanvas.moveY, 21, 47);
            blink = false;
            InputCanvas.moveY = 0;
        }
        else {
            // # returns to the intro without saving: playerName and Player_Data are untouched, so
            // the edits are dropped.
            if(InputCanvas.hashPressed) {
                playClickSound();
                subState = 0;
                state = 0;
                currentFrame = screenFrames[0];
                textDirty = false;
                nameDirty = false;
                return;
            }
            // * moves on to the difficulty screen, whose frame shows editedName through its alias;
            // nothing is saved until a difficulty is chosen.
            if(InputCanvas.starPressed) {
                playClickSound();
                subState = 0;
                state = 3;
                currentFrame = screenFrames[4];
                textDirty = false;
                nameDirty = false;
                return;
            }
        }
        // Pushes the deadline 350 ms ahead, then rebuilds shownName from the working copy plus the
        // blink glyph.
        setDeadline(350);
        TextRenderer.index = 0;
        while(TextRenderer.index < nameLength) {
            shownName[TextRenderer.index] = editedName[TextRenderer.index];
            TextRenderer.index++;
        }
        // The edited slot blinks by showing glyph 20 every other tick.
        if(blink) {
            shownName[nameCursor] = 20;
        }
    }

    /**
     * Option 3 goes back to name entry; options 0 to 2 pick a difficulty and start a new game.
     */
    public final void handleDifficulty() {
        if(waitForInput()) {
            switch(subState) {
                case 3: {
                    // Returns to name entry without setting entering, so editedName and the cursor
                    // survive; the bar texts are set again because the entry step that sets them
                    // is skipped.
                    state = 2;
                    currentFrame = screenFrames[3];
                    setTexts(dataTables[0], dataTables[1]);
                    nameDirty = true;
                    menuDirty = true;
                    return;
                }
                default: {
                    // Choosing a mode stores the mode, commits the edited slots to both storage
                    // and playerName, and zeroes bytes 15 to 22, resetting character and level
                    // progress.
                    TSU.Player_Data[2] = (byte)subState;
                    TextRenderer.index = 3;
                    TextRenderer.cursor = 0;
                    while(TextRenderer.cursor < nameLength) {
                        TSU.Player_Data[TextRenderer.index] = TextRenderer.playerName[TextRenderer.cursor] = editedName[TextRenderer.cursor];
                        TextRenderer.index++;
                        TextRenderer.cursor++;
                    }
                    TextRenderer.index = 15;
                    while(TextRenderer.index < 23) {
                        TSU.Player_Data[TextRenderer.index] = 0;
                        TextRenderer.index++;
                    }
                    TextRenderer.midlet.save_Data();
                    state = 4;
                    entering = true;
                    // restoreSlots reloads the name just stored. loadCharacterImages then loads
                    // type 0, color 0, because bytes 15 and 16 were zeroed.
                    restoreSlots();
                    loadCharacterImages();
                    InputCanvas.selectPressed = false;
                    break;
                }
            }
        }
    }

    /**
     * The first tick after entering shows the level menu and resets the option. After that,
     * options 0 to 6 open status, story, character color, records, help, the intro and exit.
     */
    public final void handleLevelMenu() {
        if(entering) {
            currentFrame = screenFrames[5];
            subState = 0;
            entering = false;
            TextRenderer.renderPaused = false;
            panelDirty = true;
            menuDirty = true;
            return;
        }
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            menuDirty = true;
            switch(subState) {
                case 0: {
                    // Calling handleStatus now runs its entry step within this same tick.
                    state = 12;
                    entering = true;
                    handleStatus();
                    break;
                }
                case 1: {
                    state = 11;
                    // The story page comes from the clock: three pages times 1300 ms gives a 3900
                    // ms cycle, so a time with remainder 2700 picks page 2.
                    TextRenderer.offset = frameSets[characterType].length * frameDelay;
                    TextRenderer.tempIndex = (int)(System.currentTimeMillis() % TextRenderer.offset / frameDelay);
                    currentFrame = frameSets[characterType][TextRenderer.tempIndex];
                    spriteDirty = true;
                    menuDirty = true;
                    subState = 0;
                    return;
                }
                case 2: {
                    state = 10;
                    menuDirty = true;
                    // Starts the color picker on the stored color and loads that character type's
                    // color names as the state 10 captions.
                    subState = TSU.Player_Data[16];
                    currentFrame = screenFrames[10];
                    textTable[10] = colorNames[TSU.Player_Data[15]];
                    spriteDirty = true;
                    portraitDirty = true;
                    return;
                }
                case 3: {
                    state = 9;
                    entering = true;
                    recordLevel = 0;
                    // menuDirty stays false here because the records entry step sets it once the
                    // page is filled.
                    menuDirty = false;
                    subState = 0;
                    currentFrame = screenFrames[9];
                    return;
                }
                case 4: {
                    state = 8;
                    helpPage = 0;
                    currentFrame = menuFrames[0];
                    menuDirty = true;
                    break;
                }
                case 5: {
                    state = 0;
                    subState = 0;
                    menuDirty = false;
                    entering = true;
                    return;
                }
                case 6: {
                    state = 1;
                    currentFrame = screenFrames[1];
                    break;
                }
                default: {
                    break;
                }
            }
            subState = 0;
        }
    }

    /**
     * Option 0 erases the save through reset_Data, and any other option returns without erasing.
     * Either way the name, character and rank picture are reloaded and the intro re-enters.
     */
    public final void handleReset() {
        if(waitForInput()) {
            if(subState == 0) {
                TextRenderer.midlet.reset_Data();
            }
            state = 0;
            subState = 0;
            restoreSlots();
            loadCharacterImages();
            loadRankImage();
            entering = true;
            InputCanvas.selectPressed = false;
        }
    }

    private static void handleSoundToggle() {
        if(waitForInput()) {
            menuDirty = true;
            // Option 0 turns sound on by storing 1 and any other option stores 0; the choice is
            // saved right away.
            if(subState == 0) {
                TSU.Player_Data[1] = 1;
            }
            else {
                TSU.Player_Data[1] = 0;
            }
            TextRenderer.midlet.save_Data();
            state = 0;
            subState = 0;
            currentFrame = screenFrames[0];
            InputCanvas.selectPressed = false;
        }
    }

    /**
     * The info screen reacts only to select; left and right are not read, so subState stays 0.
     */
    public static final void handleInfo() {
        if(InputCanvas.selectPressed) {
            playClickSound();
            entering = true;
            state = 0;
            InputCanvas.selectPressed = false;
        }
    }

    /**
     * Left and right page through the menuFrames help pages, and select returns to the level menu.
     */
    private static void handleHelpPages() {
        if(InputCanvas.moveX != 0) {
            helpPage = (byte)TextRenderer.clampToRange(helpPage, InputCanvas.moveX, 0, menuFrames.length - 1);
            currentFrame = menuFrames[helpPage];
            menuDirty = true;
            InputCanvas.moveX = 0;
            return;
        }
        if(InputCanvas.selectPressed) {
            playClickSound();
            subState = 0;
            state = 4;
            entering = true;
            InputCanvas.selectPressed = false;
        }
    }

    /**
     * The entry step fills the records page for recordLevel at the current difficulty; left and
     * right change the level and enter again.
     */
    private static void handleRecords() {
        if(entering) {
            screenFrames[9][1] = raceNames[recordLevel];
            // This offset points at the record's name, without the extra 14 used in
            // checkHighScore: difficulty 0, level 3 gives 54 + 23 = 77, the name sits at 77 to 88
            // and the times at 91 to 94.
            TextRenderer.offset = 126 * TSU.Player_Data[2] + recordLevel * 18 + 23;
            // Bytes 0, 2, 3 and 5 of the time line receive the four stored values, and bytes 1 and
            // 4 keep what the text file put there.
            screenFrames[9][3][0] = TSU.Player_Data[TextRenderer.offset + 14];
            screenFrames[9][3][2] = TSU.Player_Data[TextRenderer.offset + 15];
            screenFrames[9][3][3] = TSU.Player_Data[TextRenderer.offset + 16];
            screenFrames[9][3][5] = TSU.Player_Data[TextRenderer.offset + 17];
            TextRenderer.index = 0;
            while(TextRenderer.index < nameLength) {
                recordName[TextRenderer.index] = TSU.Player_Data[TextRenderer.offset + TextRenderer.index];
                TextRenderer.index++;
            }
            menuDirty = true;
            entering = false;
            return;
        }
        if(InputCanvas.moveX != 0) {
            // The preview cursor stops one short of the last race name, which the preview does
            // not use.
            recordLevel = (byte)TextRenderer.clampToRange(recordLevel, InputCanvas.moveX, 0, raceNames.length - 2);
            // Re-entering rebuilds the page for the new level on the next tick.
            entering = true;
            InputCanvas.moveX = 0;
            return;
        }
        if(InputCanvas.selectPressed) {
            playClickSound();
            subState = 0;
            state = 4;
            entering = true;
            InputCanvas.selectPressed = false;
        }
    }

    public final void handleCharacterPick() {
        if(InputCanvas.moveX != 0) {
            // The color, 0 to 4, is written straight into Player_Data[16] and copied to subState,
            // so the bar caption names it from textTable[10]. It is saved to storage only on
            // select.
            subState = TSU.Player_Data[16] = (byte)TextRenderer.clampToRange(TSU.Player_Data[16], InputCanvas.moveX, 0, 4);
            spriteDirty = true;
            portraitDirty = true;
            loadCharacterImages();
            InputCanvas.moveX = 0;
            return;
        }
        if(InputCanvas.selectPressed) {
            playClickSound();
            TextRenderer.midlet.save_Data();
            state = 4;
            entering = true;
            spriteAreaDirty = true;
            // Goes back to the level menu and runs its entry step now; spriteAreaDirty makes sure
            // the sprite strip is repainted.
            handleLevelMenu();
            InputCanvas.selectPressed = false;
            return;
        }
        // With no input the sprite is flagged on every tick, so render keeps the animation
        // running.
        spriteDirty = true;
    }

    /**
     * Each tick picks the story page from the clock, in the same way as the level menu's story
     * option, and redraws it with the sprite. Select saves and returns to the level menu.
     */
    public final void handleStory() {
        TextRenderer.offset = frameSets[characterType].length * frameDelay;
        TextRenderer.tempIndex = (int)(System.currentTimeMillis() % TextRenderer.offset / frameDelay);
        currentFrame = frameSets[characterType][TextRenderer.tempIndex];
        spriteDirty = true;
        menuDirty = true;
        if(InputCanvas.selectPressed) {
            playClickSound();
            TextRenderer.midlet.save_Data();
            state = 4;
            // Clearing spriteDirty while setting spriteAreaDirty makes render repaint the strip
            // with background only, removing the character.
            spriteDirty = false;
            entering = true;
            spriteAreaDirty = true;
            handleLevelMenu();
            InputCanvas.selectPressed = false;
            return;
        }
    }

    /**
     * The entry step shows the status frame with the rank and race names of the current level,
     * plus the track and rank pictures. Names come from 7-entry tables, so Player_Data[17] must be
     * 0 to 6.
     */
    public final void handleStatus() {
        if(entering) {
            pictureAreaDirty = true;
            menuDirty = true;
            statusImagesDirty = true;
            currentFrame = screenFrames[11];
            screenFrames[11][2] = rankNames[TSU.Player_Data[17]];
            screenFrames[11][4] = raceNames[TSU.Player_Data[17]];
            entering = false;
            return;
        }
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            // Any option above 0 returns to the level menu and clears the menu and picture areas;
            // option 0 opens the briefing with the level's text and enemy picture.
            if(subState > 0) {
                state = 4;
                menuAreaDirty = true;
                pictureAreaDirty = true;
                entering = true;
                handleLevelMenu();
                return;
            }
            state = 13;
            menuDirty = true;
            enemyDirty = true;
            pictureAreaDirty = true;
            currentFrame = levelFrames[TSU.Player_Data[17]];
            return;
        }
    }

    /**
     * Option above 0 returns to the status screen, running its entry step at once; option 0 starts
     * the race.
     */
    public final void handleBriefing() {
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            if(subState > 0) {
                state = 12;
                entering = true;
                pictureAreaDirty = true;
                subState = 0;
                handleStatus();
                return;
            }
            // Starting a race sets transitionDone, shows the title for one render, and sets
            // raceOutcome to -1, which start maps to the level menu.
            TextRenderer.transitionDone = true;
            setDeadline(0);
            markTitleDirty();
            TextRenderer.raceOutcome = -1;
        }
    }

    public final void handleRaceLost() {
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            // Option above 0 returns to the level menu; option 0 starts the race again in the same
            // way as the briefing.
            if(subState > 0) {
                state = 4;
                entering = true;
                subState = 0;
                return;
            }
            TextRenderer.transitionDone = true;
            setDeadline(0);
            markTitleDirty();
            TextRenderer.raceOutcome = -1;
        }
    }

    public final void handleRaceWon() {
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            if(subState > 0) {
                // The text comes from the level just finished, before the increment below.
                currentFrame = characterFrames[TSU.Player_Data[17]];
                // Finishing level 3 switches to character type 1 with color 0, which changes the
                // rows used from frameSets and spriteRects.
                if(TSU.Player_Data[17] == 3) {
                    TSU.Player_Data[15] = 1;
                    TSU.Player_Data[16] = 0;
                    loadCharacterImages();
                    spriteDirty = true;
                }
                // The level count advances and is saved, then the rank picture is reloaded for the
                // new level.
                TSU.Player_Data[17]++;
                TextRenderer.midlet.save_Data();
                state = 16;
                subState = 0;
                loadRankImage();
                menuDirty = true;
                return;
            }
            // Option 0 replays the race without advancing the level.
            setDeadline(0);
            markTitleDirty();
            TextRenderer.transitionDone = true;
            TextRenderer.raceOutcome = -1;
        }
    }

    public final void handleLevelAdvance() {
        // Level 4 here means level 3 was just finished and the character changed, so the new
        // sprite is animated on every tick.
        if(TSU.Player_Data[17] == 4) {
            spriteDirty = true;
        }
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            state = 4;
            entering = true;
            // Leaving after the character change plays the click, then repaints the sprite strip
            // with background only.
            if(TSU.Player_Data[17] == 4) {
                playClickSound();
                spriteDirty = false;
                spriteAreaDirty = true;
            }
            subState = 0;
            handleLevelMenu();
            // Returns to the level menu with the deadline one second past the current time.
            setDeadline(1000);
            return;
        }
    }

    /**
     * Select moves from the first ending text to the second.
     */
    public final void handleEnding() {
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            currentFrame = stateFrames[8];
            state = 18;
            subState = 0;
            menuDirty = true;
            return;
        }
    }

    public final void handleFinalEnd() {
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            currentFrame = stateFrames[9];
            // The rank picture is released before the end picture is drawn full screen by
            // endDirty, and the next select resets the game.
            rankImage = null;
            System.gc();
            menuDirty = true;
            endDirty = true;
            state = 19;
            subState = 0;
            return;
        }
    }

    /**
     * Select clears level, character type and color, sets Player_Data[18] to -1, reloads the
     * images and saves, then returns to the intro.
     */
    public final void resetGame() {
        if(waitForInput()) {
            InputCanvas.selectPressed = false;
            TSU.Player_Data[17] = 0;
            TSU.Player_Data[16] = 0;
            TSU.Player_Data[15] = 0;
            TSU.Player_Data[18] = -1;
            loadCharacterImages();
            loadRankImage();
            TextRenderer.midlet.save_Data();
            subState = 0;
            state = 0;
            entering = true;
            // Rendering pauses until the intro's entry step releases it; backgroundDirty then
            // makes that first render repaint the whole screen.
            TextRenderer.renderPaused = true;
            backgroundDirty = true;
            return;
        }
    }

    // Repeats the background image vertically over the given area.
    private static void drawTiledStrip(int x, int y, int width, int height) {
        int bottom = y + height;
        // Aligns the first tile to the tile grid: with tileHeight 40, y 77 and height 80, tiles go
        // at 40, 80 and 120, and 160 is past the bottom at 157. Tiles are drawn at x 0 and
        // clipped, so each patch lines up with full-screen tiling.
        int start = y - y % tileHeight;
        TextRenderer.graphics.setClip(x, y, width, height);
        int tileY = start;
        while(tileY <= bottom) {
            TextRenderer.graphics.drawImage(backgroundImage, 0, tileY, Graphics.TOP | Graphics.LEFT);
            tileY += tileHeight;
        }
        // Restores the full-screen clip, which later drawing steps rely on.
        TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
    }

    /**
     * Draws layers in a fixed order: background, menu area, panel, sprite, picture, status images,
     * enemy, portrait, end picture, menu text and name. The bottom bar is redrawn on every call,
     * and later layers cover earlier ones.
     */
    public final void render() {
        if(skipFrame) {
            skipFrame = false;
            return;
        }
        if(TextRenderer.renderPaused) {
            return;
        }
        if(backgroundDirty) {
            // The full background is drawn with the translation removed and clipped to clipWidth
            // and clipHeight, so h0.png covers the whole drawable area. It is loaded again each
            // time, and a failed load is ignored.
            TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.setClip(0, 0, TextRenderer.clipWidth, TextRenderer.clipHeight);
            try {
                TextRenderer.graphics.drawImage(Image.createImage(menuPath + "h0.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            catch(Throwable throwable) {
            }
            // Moves the origin to originX, originY before tiling the screen and drawing the
            // banner.
            TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
            drawTiledStrip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            TextRenderer.graphics.drawImage(bannerImage, bannerPos[0], bannerPos[1], Graphics.TOP | Graphics.LEFT);
            backgroundDirty = false;
        }
        // Resets the translation from whatever the last render left, since each render ends
        // translated to the bar.
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
        TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
        if(menuAreaDirty || menuDirty) {
            drawTiledStrip(menuBox[0], menuBox[1], menuBox[2], menuBox[3]);
            // The banner is drawn again after the menu area is cleared.
            TextRenderer.graphics.drawImage(bannerImage, bannerPos[0], bannerPos[1], Graphics.TOP | Graphics.LEFT);
            menuAreaDirty = false;
        }
        if(panelAreaDirty || panelDirty) {
            drawTiledStrip(panelBox[0], panelBox[1], panelBox[2], panelBox[3]);
            panelAreaDirty = false;
            // Any panel clear also queues a portrait area clear; redrawing the panel text queues a
            // full portrait redraw as well.
            portraitAreaDirty = true;
            if(panelDirty) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.playerName, 0, 1, panelX, panelTop, 0);
                // The second panel line, the difficulty name, is drawn at y panelHeight (25).
                TextRenderer.drawTextSpaced(TextRenderer.graphics, dataTables[TSU.Player_Data[2] + 2], 0, 1, panelX, panelHeight, 0);
                panelDirty = false;
                portraitDirty = true;
            }
        }
        if(spriteDirty || spriteAreaDirty) {
            drawTiledStrip(0, spriteOffsetY, TextRenderer.screenWidth, spriteStripHeight);
            spriteAreaDirty = false;
            if(spriteDirty) {
                // The animation frame comes from the clock: 500 ms per frame over a 2500 ms cycle,
                // so a remainder of 1730 shows frame 3.
                TextRenderer.frameSlot = (int)(System.currentTimeMillis() % 2500L / 500L);
                // Clips to the frame's screen rectangle and shifts the image up-left by the source
                // offset, so only that frame's region of the image shows.
                TextRenderer.graphics.setClip(spriteRects[characterType][TextRenderer.frameSlot][4], spriteRects[characterType][TextRenderer.frameSlot][5], spriteRects[characterType][TextRenderer.frameSlot][0], spriteRects[characterType][TextRenderer.frameSlot][1]);
                TextRenderer.graphics.drawImage(characterImages[spriteRects[characterType][TextRenderer.frameSlot][6]], spriteRects[characterType][TextRenderer.frameSlot][4] - spriteRects[characterType][TextRenderer.frameSlot][2], spriteRects[characterType][TextRenderer.frameSlot][5] - spriteRects[characterType][TextRenderer.frameSlot][3], Graphics.TOP | Graphics.LEFT);
                spriteDirty = false;
            }
        }
        if(pictureAreaDirty) {
            drawTiledStrip(leftEdge, pictureTop, TextRenderer.screenWidth - leftEdge, pictureHeight);
            pictureAreaDirty = false;
        }
        if(statusImagesDirty) {
            // The track picture is clipped to the menu box width and its trackRects height; the
            // rank picture is clipped to the picture area and placed at y 160, both centered on
            // centerX.
            TextRenderer.graphics.setClip(menuBox[0], pictureTop, menuBox[2], trackRects[TSU.Player_Data[17]][1]);
            TextRenderer.graphics.drawImage(trackImages[trackRects[TSU.Player_Data[17]][4]], centerX, pictureTop, Graphics.TOP | Graphics.HCENTER);
            TextRenderer.graphics.setClip(leftEdge, pictureTop, TextRenderer.screenWidth - leftEdge, pictureHeight);
            TextRenderer.graphics.drawImage(rankImage, centerX, rankImageY, Graphics.TOP | Graphics.HCENTER);
            statusImagesDirty = false;
        }
        // Enemy images exist only for levels below 6, so the enemy picture is skipped beyond that.
        if(enemyDirty && TSU.Player_Data[17] < 6) {
            TextRenderer.graphics.setClip(menuBox[0], pictureTop, menuBox[2], enemyRects[TSU.Player_Data[17]][1]);
            TextRenderer.graphics.drawImage(enemyImages[enemyRects[TSU.Player_Data[17]][4]], centerX - enemyRects[TSU.Player_Data[17]][2], pictureTop - enemyRects[TSU.Player_Data[17]][3], Graphics.TOP | Graphics.HCENTER);
            enemyDirty = false;
        }
        if(portraitAreaDirty || portraitDirty) {
            // The portrait uses frame 5 of the current type's spriteRects and sits at boxX, boxY.
            drawTiledStrip(boxX, boxY, spriteRects[characterType][5][0], spriteRects[characterType][5][1]);
            portraitAreaDirty = false;
            if(portraitDirty) {
                TextRenderer.graphics.setClip(boxX, boxY, spriteRects[characterType][5][0], spriteRects[characterType][5][1]);
                TextRenderer.graphics.drawImage(characterImages[spriteRects[characterType][5][6]], boxX - spriteRects[characterType][5][2], boxY - spriteRects[characterType][5][3], Graphics.TOP | Graphics.LEFT);
                portraitDirty = false;
            }
        }
        if(endDirty) {
            TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            // Fills the screen with a fixed color and centers the end picture on it.
            TextRenderer.graphics.setColor(172, 223, 231);
            TextRenderer.graphics.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            TextRenderer.graphics.drawImage(endImage, TextRenderer.halfWidth, TextRenderer.halfHeight, Graphics.VCENTER | Graphics.HCENTER);
            endDirty = false;
        }
        if(menuDirty) {
            TextRenderer.glyphIndex = 0;
            // Each line of currentFrame is drawn at centerX on its own lineY entry, so a frame
            // longer than lineCount would run past the array.
            while(TextRenderer.glyphIndex < currentFrame.length) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, currentFrame[TextRenderer.glyphIndex], TextRenderer.fontSmall, 1, centerX, lineY[TextRenderer.glyphIndex], 1);
                TextRenderer.glyphIndex++;
            }
            menuDirty = false;
        }
        if(nameDirty) {
            TextRenderer.glyphIndex = 0;
            while(TextRenderer.glyphIndex < nameLength) {
                // The twelve name glyphs go at their slot x positions on the fourth menu line.
                TextRenderer.drawGlyph(TextRenderer.graphics, shownName[TextRenderer.glyphIndex], TextRenderer.fontSmall, nameSlotX[TextRenderer.glyphIndex], lineY[3], 1);
                TextRenderer.glyphIndex++;
            }
            nameDirty = false;
        }
        // Moves the origin to the bar's top edge. The line color fills the whole bar, then the bar
        // color covers everything from y 1, leaving a one-pixel line on top.
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), barBox[3] - TextRenderer.graphics.getTranslateY());
        TextRenderer.graphics.setColor(barLineColor[0], barLineColor[1], barLineColor[2]);
        TextRenderer.graphics.fillRect(0, 0, TextRenderer.screenWidth, barHeight);
        TextRenderer.graphics.setColor(barColor[0], barColor[1], barColor[2]);
        TextRenderer.graphics.setClip(0, 1, TextRenderer.screenWidth, barHeight);
        TextRenderer.graphics.fillRect(0, 1, TextRenderer.screenWidth, barHeight);
        // Bar text order: leftText and rightText while textDirty is set, otherwise the title once
        // after markTitleDirty, otherwise the caption.
        if(textDirty) {
            // The left text starts 5 pixels from the left edge and the right text is placed at 5
            // pixels from the right edge.
            TextRenderer.drawTextSpaced(TextRenderer.graphics, leftText, TextRenderer.fontLarge, 2, 5, textY, 0);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, rightText, TextRenderer.fontLarge, 2, TextRenderer.screenWidth - 5, textY, 2);
            textDirty = false;
            return;
        }
        if(titleDirty) {
            TextRenderer.drawTextSpaced(TextRenderer.graphics, textTable[20][0], TextRenderer.fontLarge, 2, TextRenderer.halfWidth, textY, 1);
            titleDirty = false;
            return;
        }
        // The caption is looked up as textTable[state][subState], so subState must stay within
        // that row's length.
        TextRenderer.drawTextSpaced(TextRenderer.graphics, textTable[state][subState], TextRenderer.fontLarge, 2, TextRenderer.halfWidth, textY, 1);
    }

    /**
     * Sets timerEnd to the given number of milliseconds past the current time; 0 sets it to the
     * current time.
     */
    private static void setDeadline(int delay) {
        TextRenderer.timerEnd = System.currentTimeMillis() + delay;
    }
}
