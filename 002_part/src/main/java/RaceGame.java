/*
 * Runs one race between the player and a computer opponent. startGame loads the shared tables,
 * texts and HUD images once. startRace then loads the images for the chosen level, car and
 * opponent and calls resetRace. After that, update runs once per frame and dispatches on phase: 0
 * waits for select, 1 counts down, 2 races and 3 shows the result. During a race frame, updateRace
 * moves both cars, advances them through blocks and forks, moves traffic and roadside objects, and
 * draws the far road and the mirror. It also fills the sprite lists that render later draws with
 * the car and the HUD. All state lives in static fields shared by every method, so each method
 * relies on the others having run earlier in the same frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame extends TextRenderer {

    /**
     * Prefix for every resource path below, so all game assets are read from this one folder.
     */
    private static String dataPath = "/Data/Game/";

    private static short[][][] rightRoadColors;
    private static short[][][] leftRoadColors;
    private static short[][][] leftEdgePoints;
    private static short[][][] rightEdgePoints;
    private static short[][][] speedTable;
    /**
     * Holds one table per sprite kind, with seven values per scale step: 0 the spriteImages index,
     * 1 width, 2 height, 3 and 4 the frame offset inside the image, 5 half width, and 6 the height
     * above its ground row. addSprite reads the table in this layout.
     */
    private static byte[][][] spriteData;
    /**
     * Holds eight values per block and segment of the current level. 0 is the divisor that splits
     * a segment into curve steps, 1 and 2 are the start and step of the lineOffsets column, 3 is
     * the curve sign, 4 the turn rate, 5 the sideways drift, and 7 the arrow sign index. Value 2
     * in field 7 on a block's last segment marks a fork.
     */
    private static byte[][][] trackData;
    private static byte[][][] segmentLengths;
    private static short[][] portraitRects;
    private static short[][] sceneRects;
    private static short[][] overlayPositions;
    /**
     * Holds seven car poses with seven values each: 0 the carImages index, 1 width, 2 height, 3
     * and 4 the frame offset, 5 half width and 6 screen y. resetRace shifts field 6 into screen
     * coordinates.
     */
    private static short[][] carDims;
    private static short[][] hillStepLengths;
    private static short[][] smokeFrames;
    private static short[][] dustFrames;
    private static short[][] stripeColors;
    private static short[][] arrowRects;
    private static short[][] mirrorEdges;
    /**
     * Per-frame sprite list filled by addSprite. Each entry holds 0 the track distance used as the
     * sort key, 1 the spriteImages index, 2 and 3 the clip position, 4 and 5 the clip size, and 6
     * and 7 the image draw position. mirrorSprites uses the same layout.
     */
    private static short[][] farSprites;
    private static short[][] mirrorSprites;
    /**
     * Each entry holds 0 the sprite kind, 1 the distance ahead of the player, 2 the lateral offset
     * and 3 last frame's distance. The first objectsPerSide entries sit at positive offsets and
     * the rest at negative ones.
     */
    private static short[][] roadsideObjects;
    private static byte[][] statusTexts;
    private static byte[][] buttonTexts;
    private static byte[][] hudTexts;
    private static byte[][] labelTexts;
    private static byte[][] npcDisData;
    private static byte[][] stepCounts;
    private static byte[][] lineOffsets;
    private static byte[][] hillHeights;
    private static byte[][] stripeRows;
    /**
     * Has one row per fork, indexed by how many forks a car has passed. Column 0 holds the
     * player's branch and column 1 the opponent's. -1 means the next block, 1 means the block two
     * on, and 0 means not yet chosen.
     */
    private static byte[][] forkBranches = new byte[3][2];
    private static byte[][] trafficDelays;
    private static byte[][] npcOffsets;
    private static byte[][] faceFrames;
    private static Image[] panoramaImages;
    private static Image[] sceneImages;
    private static Image[] carImages;
    private static Image[] spriteImages;
    private static Graphics[] sceneGraphics;
    /**
     * Index 0 counts down from the level's track length to the finish, and index 1 counts up the
     * distance covered. moveCarDistance changes both by the same step. opponentPosition works the
     * same way, so the gap between the two index-1 values is the gap between the cars.
     */
    private static int[] playerPosition = new int[2];
    private static int[] opponentPosition = new int[2];
    private static int[] trackLengths;
    /**
     * Holds 27 bit patterns, one per road phase, matching roadPeriod of 27. The road drawing
     * methods pick a pattern by phase and test one bit per row.
     */
    private static long[] roadBitmaps;
    private static short[] portraitPosition;
    private static short[] mirrorOffset;
    private static short[] signPosition;
    private static short[] gapPosition;
    private static short[] branchLabelPosition;
    private static short[] titlePosition;
    private static short[] remainingPosition;
    private static short[] promptPosition;
    private static short[] countdownPosition;
    private static short[] finishPosition;
    private static short[] buttonAPosition;
    private static short[] buttonBPosition;
    private static short[] facePosition;
    private static short[] roadWidths;
    private static short[] rowSpans;
    private static short[] farRowDistances;
    private static short[] mirrorRowDistances;
    private static short[] panoramaAngles;
    private static short[] startHeadings;
    /**
     * Index 0 is speed, 1 the speed cap and 2 the lateral offset from the road centre. Indices 3
     * to 6 are the clip corner and image origin of the car frame, set at the end of updateRace.
     * opponentCar uses only the first three, with the same meaning.
     */
    private static short[] playerCar = new short[7];
    private static short[] opponentCar = new short[3];
    private static short[] maxSpeeds;
    private static short[] timePositions;
    private static short[] fireRect;
    /**
     * Index 0 is the spriteData kind, 1 the distance ahead, 2 the lateral offset and 3 last
     * frame's distance. Index 4 is the vehicle's own speed in moveCarDistance units, and 5 is a
     * millisecond timer counting toward the next spawn.
     */
    private static short[] traffic;
    private static short[] namePosition;
    private static byte[] roadBuffer;
    private static byte[] roadJitter;
    private static byte[] rowStarts;
    private static byte[] carFlags;
    private static byte[] carHalfWidths;
    /**
     * playerStats and opponentStats share one layout. 0 counts forks passed, 1 is the current
     * block, 2 the segment within it, 3 the knockback frames left, 4 the lateral push per
     * knockback frame, and 5 the speed change per time unit during knockback. 6 is the car model,
     * 7 the acceleration counter, 8 the hits left (player only) and 11 the frames between
     * acceleration bonuses.
     */
    private static byte[] playerStats = new byte[12];
    private static byte[] opponentStats = new byte[12];
    private static byte[] accelIntervals;
    private static byte[] steerTable;
    private static byte[] earlySpeedBonus;
    private static byte[] lateSpeedPenalty;
    private static byte[] remainingDigits;
    private static byte[] gapDigits;
    private static byte[] rowHalfWidths;
    private static byte[] farScaleRows;
    private static byte[] mirrorScaleRows;
    private static byte[] randomTable;
    private static byte[] aheadOrder;
    private static byte[] behindOrder;
    private static byte[] mirrorOrder;
    private static Image portraitImage;
    private static Image tempImage;
    private static Image guiImage;
    private static Image dustImage;
    private static Image arrowImage;
    private static Image smokeImage;
    private static Image faceImage;
    /**
     * prevTime and lastTime are the wall-clock start of the previous and the current update. Their
     * difference becomes frameDelta, which scales all movement.
     */
    private static long prevTime;
    private static long lastTime;
    private static long bitMask;
    private static int panoramaWidth;
    private static int elapsedTime;
    private static int timeLimit;
    private static int frameDelta;
    private static int unitTime;
    private static int countdown;
    private static int horizonDistance;
    private static int startLine;
    private static int trackStart;
    private static int trackEnd;
    private static int turnStart;
    private static int turnEnd;
    private static int heading;
    private static int opponentGap;
    private static int prevOpponentGap;
    private static int opponentDistance;
    private static int distance;
    private static int playerStep;
    private static int opponentStep;
    private static int segmentLength;
    private static int rotDist;
    private static int smokeX;
    private static int smokeY;
    private static int dustX;
    private static int dustY;
    private static int xLeftBound;
    private static int xRightBound;
    private static int lastAhead;
    private static int lastBehind;
    private static int lastMirrorOrder;
    private static short minSteerDistance;
    private static short trackWidth;
    private static short halfTrackWidth;
    private static short leftLimit;
    private static short rightLimit;
    private static short lowCut;
    private static short highCut;
    private static short clipLeft;
    private static short clipRight;
    private static short hillDistance;
    private static short roadPos;
    private static short maxY;
    private static short minY;
    private static short roadSpan;
    private static short segmentStep;
    private static short stepFine;
    private static short trafficSpread;
    /**
     * Traffic whose distance leaves the band of plus or minus this value is retired.
     */
    private static short doubleHorizon;
    private static byte carRow;
    private static byte tmpByte;
    private static int idxA;
    private static int idxB;
    private static int idxE;
    private static int idxF;
    private static int idxG;
    private static int idxH;
    private static int idxI;
    private static int idxK;
    private static int tmp;
    private static int panoramaX;
    private static int xLeft;
    private static int xRight;
    private static int randVal;
    private static short scratchShort;
    private static byte farViewHeight;
    private static byte mirrorHeight;
    private static byte mirrorWidth;
    private static byte halfMirrorWidth;
    private static byte prevCountdownStep;
    private static byte countdownStep;
    private static byte phase;
    private static byte scenery;
    private static byte farRows;
    private static byte topBit;
    private static byte mirrorRows;
    private static byte lastMirrorRow;
    private static byte mirrorRoadTop;
    private static byte sceneY;
    private static byte horizonRise;
    private static byte hillIndex;
    private static byte hillIndexMax;
    private static byte hillTarget;
    private static byte horizonDir;
    private static byte level;
    private static byte startOffset;
    private static byte npcSteer;
    private static byte steerTarget;
    private static byte shake;
    private static byte carPose;
    private static byte poseKick;
    private static byte lastBlock;
    private static byte straightPose;
    private static byte minPose;
    private static byte maxPose;
    private static byte dustFrame;
    private static byte smokeFrame;
    private static byte animFrame;
    private static byte branchLabel;
    private static byte roadPhase;
    private static byte roadPeriod;
    private static byte randSeed;
    private static byte raceResult;
    private static byte distByte;
    private static byte rowIdx;
    private static byte rowScale;
    private static byte rotByte;
    private static byte sideA;
    private static byte sideB;
    private static byte rowSel;
    private static byte bumpOffset;
    private static byte fireTimer;
    private static byte rankPos;
    private static byte rankPrev;
    private static byte mirrorScrollX;
    private static byte pitchDiv;
    private static byte lineRowOffset;
    private static byte turnStartRow;
    private static byte opponentPalette;
    private static byte lastFarSprite;
    private static byte lastMirrorSprite;
    private static byte objectsPerSide;
    private static byte objectCount;
    private static byte npcHalfWidth;
    private static byte collisionDir;
    private static byte fireStart;
    private static byte bumpHeight;
    private static byte bikeOdds;
    private static byte faceFrame;
    private static byte difficulty;
    private static boolean portraitDirty;
    private static boolean firstFrame;
    private static boolean showCountdown;
    private static boolean menuShown;
    private static boolean skipStart;
    private static boolean spawning;
    private static boolean spawnPending;
    private static boolean offRoad;
    private static boolean showOpponent;
    private static boolean firePending;
    private static boolean atFork;
    private static boolean pushLeftObject;
    private static boolean pushRightObject;
    private static boolean showSign;
    private static boolean sortChanged;
    private static boolean hitsChanged;
    private static boolean soundOn;
    private static boolean audioStarted;

    /**
     * Builds the tables and the cached HUD patches that outlive single races. It must run before
     * startRace, because resetRace and the loaders index these arrays.
     */
    public static final void startGame() {
        loadTrackData();
        loadImages();
        TextRenderer.redraw = true;
    }

    /**
     * Prepares one race from the saved player settings, with input locked until resetRace has
     * finished.
     */
    public static final void startRace() {
        System.gc();
        TextRenderer.redraw = true;
        InputCanvas.inputLocked = true;
        InputCanvas.clearKeys();
        soundOn = TSU.Player_Data[1] > 0;
        // Level index parity picks one of two scenery sets, so levels 0, 2, 4 and 6 share scenery
        // 0.
        scenery = (byte) (TSU.Player_Data[17] % 2);

        // The level picks the opponent model in opponentStats[6] and its palette. Levels 0 to 2
        // use model 0, 3 to 5 model 1 and 6 model 2, and the palette cycles through 0, 1, 2. Level
        // 4, for example, gives model 1 with palette 1.
        switch (TSU.Player_Data[17]) {
            case 0:
                opponentStats[6] = 0;
                opponentPalette = 0;
                break;
            case 1:
                opponentStats[6] = 0;
                opponentPalette = 1;
                break;
            case 2:
                opponentStats[6] = 0;
                opponentPalette = 2;
                break;
            case 3:
                opponentStats[6] = 1;
                opponentPalette = 0;
                break;
            case 4:
                opponentStats[6] = 1;
                opponentPalette = 1;
                break;
            case 5:
                opponentStats[6] = 1;
                opponentPalette = 2;
                break;
            case 6:
                opponentStats[6] = 2;
                opponentPalette = 0;
                break;
        }

        difficulty = TSU.Player_Data[2];
        // Player_Data[2] sets the difficulty: it fixes the number of hits the player starts with
        // (playerStats[8]) and how often the spawned object is the bike kind.
        if (difficulty == 1) {
            bikeOdds = 5;
            playerStats[8] = 25;
        } else if (difficulty == 2) {
            bikeOdds = 3;
            playerStats[8] = 30;
        } else {
            // Any difficulty other than 1 or 2 falls here, with the most hits and the highest
            // bikeOdds.
            bikeOdds = 10;
            playerStats[8] = 35;
        }

        // The order matters. loadRaceImages fills spriteData[0], loadTrackSprites fills trackData
        // and carDims, and resetRace reads all of them.
        loadRaceImages();
        loadTrackSprites();
        resetRace();
        InputCanvas.inputLocked = false;
        SoundPlayer.initSoundsWithLoops(TextRenderer.midlet, new int[]{3}, new String[]{"audio/midi"}, new int[]{1});
    }

    /**
     * The per-frame entry point. It handles the pause overlay first, then measures frameDelta and
     * runs the step for the current phase before render.
     */
    public final void update() {
        // A gap of more than two seconds since the last frame opens the pause overlay, for
        // instance after the application was suspended. The race then does not jump forward by the
        // lost time.
        if ((System.currentTimeMillis() - lastTime) > 2000) {
            TextRenderer.pauseState = 0;
            lastTime = System.currentTimeMillis();
        }
        if (InputCanvas.hashPressed) {
            if (TextRenderer.pauseState < 0) {
                TextRenderer.pauseState = 0;
            }
        }

        // In phase 0 a pause request is dropped. In later phases the paused frame redraws the
        // frozen scene and returns before time advances, so frameDelta is not touched.
        if (TextRenderer.pauseState > -1) {
            if (phase != 0) {
                handlePauseInput();
                if (TextRenderer.pauseState > -1) {
                    drawScene();
                    render();
                    return;
                }
            } else {
                TextRenderer.pauseState = -1;
            }
        }
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        // frameDelta is real elapsed milliseconds, so speeds stay the same whatever the frame
        // rate.
        frameDelta = (int) (lastTime - prevTime);
        switch (phase) {
            // Phase 0 also calls updateRace so the scene is drawn behind the start prompt. The
            // phase check inside updateRace keeps the cars still.
            case 0: {
                TextRenderer.redraw = false;
                updatePreStart();
                updateRace();
                break;
            }
            case 1: {
                updateRace();
                updateCountdown();
                break;
            }
            case 2: {
                updateRace();
                break;
            }
            case 3: {
                // A finished race only redraws the far road and updates the result screen;
                // updateRace no longer runs.
                drawScene();
                updateFinish();
                break;
            }
        }
        render();
    }

    /**
     * Allocates every table to its exact shape and fills the tables from resources in a fixed
     * order, then derives the layout constants used by drawing and collision. The read helpers
     * fill the pre-sized arrays, so the shapes and the read order must match the resource layout.
     */
    private static void loadTrackData() {
        fireRect = new short[4];
        // Has 27 rows, one per road phase like roadBitmaps. Each row lists the far-road rows that
        // get a stripe line in drawTrackRows.
        stripeRows = new byte[][]{new byte[17], new byte[19], new byte[20], new byte[21], new byte[24], new byte[24],
                new byte[26], new byte[23], new byte[23], new byte[24], new byte[25], new byte[23], new byte[27],
                new byte[26], new byte[31], new byte[31], new byte[29], new byte[27], new byte[26], new byte[24],
                new byte[26], new byte[28], new byte[25], new byte[23], new byte[24], new byte[21], new byte[21]};
        // Kinds 0, 3 and 4 are not read here; loadRaceImages fills them from per-level files.
        spriteData = new byte[9][15][7];
        rightRoadColors = new short[][][]{{new short[3], new short[3]},
            {new short[3], new short[3]}
        };
        leftRoadColors = new short[][][]{{new short[3], new short[3]},
            {new short[3], new short[3]}
        };
        segmentLengths = new byte[][][]{{new byte[14], new byte[16], new byte[19], new byte[9]},
            {new byte[3], new byte[26], new byte[26], new byte[22], new byte[18], new byte[21], new byte[7]},
            {new byte[10], new byte[21], new byte[10], new byte[26], new byte[10], new byte[17], new byte[11]},
            {new byte[22], new byte[16], new byte[13], new byte[14]},
            {new byte[3], new byte[30], new byte[18], new byte[18], new byte[22], new byte[22], new byte[18]},
            {new byte[27], new byte[26], new byte[23], new byte[13], new byte[30], new byte[31], new byte[13]},
            {new byte[16], new byte[23], new byte[17], new byte[22], new byte[28], new byte[25], new byte[26]}};
        portraitRects = new short[][]{new short[4], new short[4], new short[4], new short[4], new short[4], new short[4], new short[4]};
        sceneRects = new short[][]{new short[4], new short[4], new short[4], new short[4], new short[4],
            new short[4], new short[4], new short[4], new short[4], new short[4]};
        overlayPositions = new short[][]{new short[2], new short[2], new short[2], new short[2], new short[2]};
        smokeFrames = new short[][]{new short[6], new short[6]};
        dustFrames = new short[][]{new short[6], new short[6]};
        arrowRects = new short[][]{new short[5], new short[5], new short[5],
            new short[5], new short[5]};
        stripeColors = new short[][]{new short[3], new short[3]};
        speedTable = new short[][][]{{new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]},
                                     {new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]},
                                     {new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]}};
        trafficDelays = new byte[][]{new byte[5], new byte[7], new byte[7],
                            new byte[4], new byte[7], new byte[7], new byte[7]};
        npcOffsets = new byte[][]{new byte[4], new byte[4], new byte[4]};
        faceFrames = new byte[][]{new byte[4], new byte[4], new byte[4]};
        hillStepLengths = new short[][]{new short[4], new short[7], new short[7], new short[4],
            new short[7], new short[7], new short[7]};
        hillHeights = new byte[][]{new byte[17], new byte[15], new byte[15], new byte[16], new byte[16], new byte[17], new byte[17]};
        farScaleRows = new byte[51];
        mirrorScaleRows = new byte[17];
        randomTable = new byte[36];
        startHeadings = new short[7];
        timePositions = new short[5];
        maxSpeeds = new short[7];
        portraitPosition = new short[2];
        rowHalfWidths = new byte[51];
        carFlags = new byte[2];
        accelIntervals = new byte[3];
        earlySpeedBonus = new byte[7];
        lateSpeedPenalty = new byte[7];
        // If a read throws, reading stops and the arrays not yet read keep their zero contents;
        // loadFailed is not set here.
        try {
            TSU.openResource(TextRenderer.midlet, dataPath + "gam_dat_k700.dat");
            TSU.readBytes2D(stripeRows);
            TSU.readBytes2D(spriteData[1]);
            TSU.readBytes2D(spriteData[2]);
            TSU.readBytes2D(spriteData[5]);
            TSU.readBytes2D(spriteData[6]);
            TSU.readBytes2D(spriteData[7]);
            TSU.readBytes2D(spriteData[8]);
            TSU.readShorts3D(rightRoadColors);
            TSU.readShorts3D(leftRoadColors);
            TSU.readBytes3D(segmentLengths);
            TSU.readShorts2D(portraitRects);
            TSU.readShorts2D(sceneRects);
            TSU.readShorts2D(overlayPositions);
            TSU.readShorts2D(smokeFrames);
            TSU.readShorts2D(dustFrames);
            TSU.readShorts2D(arrowRects);
            TSU.readShorts2D(stripeColors);
            TSU.readShorts3D(speedTable);
            TSU.readBytes2D(trafficDelays);
            TSU.readBytes2D(npcOffsets);
            TSU.readBytes2D(faceFrames);
            TSU.readShorts2D(hillStepLengths);
            TSU.readBytes2D(hillHeights);
            TSU.readByteArray(farScaleRows);
            TSU.readByteArray(mirrorScaleRows);
            TSU.readByteArray(randomTable);
            TSU.readShortArray(startHeadings);
            TSU.readShortArray(timePositions);
            TSU.readShortArray(maxSpeeds);
            TSU.readShortArray(portraitPosition);
            TSU.readByteArray(rowHalfWidths);
            TSU.readByteArray(carFlags);
            TSU.readByteArray(accelIntervals);
            TSU.readByteArray(earlySpeedBonus);
            TSU.readByteArray(lateSpeedPenalty);
            TSU.closeResource();
        } catch (Throwable e) {
        }

        // stepCounts[level][block] records how many segments each block has, copied from the row
        // lengths of segmentLengths. loadTrackSprites uses it to size trackData. For level 0 the
        // counts are 14, 16, 19 and 9.
        stepCounts = new byte[segmentLengths.length][];
        for (idxA = 0; idxA < stepCounts.length; idxA++) {
            stepCounts[idxA] = new byte[segmentLengths[idxA].length];
        }
        for (idxA = 0; idxA < stepCounts.length; idxA++) {
            for (idxB = 0; idxB < stepCounts[idxA].length; idxB++) {
                stepCounts[idxA][idxB] = (byte) segmentLengths[idxA][idxB].length;
            }
        }
        // Each level's starting value for playerPosition[0] and opponentPosition[0], in the same
        // units as moveCarDistance.
        trackLengths = new int[]{432500, 752000, 742000, 621000, 785000, 868000, 973000};
        carDims = new short[7][7];
        carHalfWidths = new byte[carDims.length];
        try {
            // Has one row per screen row and one column per curve step, giving the sideways offset
            // of that row. Callers multiply it by rowScale to get its direction.
            lineOffsets = new byte[51][36];
            TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "lineS.dat", lineOffsets);
            statusTexts = new byte[][]{new byte[5], new byte[3], new byte[3], new byte[5]};
            buttonTexts = new byte[][]{new byte[8], new byte[4]};
            hudTexts = new byte[][]{new byte[12], new byte[4], new byte[4], new byte[5]};
            labelTexts = new byte[][]{new byte[11], new byte[7], new byte[10], new byte[11], new byte[11], new byte[9]};
            try {
                TSU.openResource(TextRenderer.midlet, dataPath + "gam_txt_ENG.dat");
                TSU.readBytes2D(statusTexts);
                TSU.readBytes2D(buttonTexts);
                TSU.readBytes2D(hudTexts);
                TSU.readBytes2D(labelTexts);
                TSU.closeResource();
            } catch (Throwable e) {
            }
            roadBitmaps = new long[]{951291249360896L, 867728902553600L, 1360310111813632L, 797360150011904L, 1008501006528512L, 868308979021824L, 481281018166272L,
                                441561159564800L, 25943683366656L, 58929032200064L, 638388839645152L, 75437812350960L, 1315686928416764L, 752668289073150L, 1888746748280831L, 1027829152104447L,
                                1243333431140351L, 1384036295510015L, 1383490834662399L, 1770518795518463L, 1911393723875583L, 2228055220158590L, 2192870781485087L, 1507582979866639L,
                                1789127716241415L, 867736955518979L, 217376364625921L};
            traffic = new short[6];
            // Scene rect 0 is the far road view and rect 1 the mirror; their width and height
            // fields set the road sizes.
            farViewHeight = (byte) sceneRects[0][1];
            mirrorWidth = (byte) sceneRects[1][0];
            mirrorHeight = (byte) sceneRects[1][1];
            halfMirrorWidth = (byte) (mirrorWidth / 2);
            objectsPerSide = 5;
            objectCount = (byte) (objectsPerSide * 2);
            // The far road draws farRows rows. topBit is the highest bit index tested in a
            // roadBitmaps pattern, one bit per row.
            farRows = (byte) (farViewHeight - 1);
            topBit = (byte) (farRows - 1);
            // The player starts 35 units left of centre and the opponent, via the negated value in
            // resetRace, 35 units right.
            startOffset = -35;
            // Race time limit in milliseconds; updateRace ends the race with result 2 beyond it.
            timeLimit = 420000;
            minSteerDistance = 20000;
            // Poses run from minPose to maxPose, with 3 as the straight-ahead frame, matching the
            // seven carDims rows.
            straightPose = 3;
            minPose = 0;
            maxPose = 6;
            roadPeriod = 27;
            mirrorRows = 17;
            lastMirrorRow = (byte) (mirrorRows - 1);
            // The mirror road fills the bottom mirrorRows rows of the mirror image, so its top row
            // is the mirror height minus 17.
            mirrorRoadTop = (byte) (mirrorHeight - mirrorRows);
            pitchDiv = 5;
            lineRowOffset = 12;
            turnStartRow = 5;
            maxY = 10;
            minY = -300;
            fireStart = -1;
            bumpHeight = 4;
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
        spriteImages = new Image[9];
        carImages = new Image[3];
        panoramaImages = new Image[4];
        // Text positions hold x, y and a third value passed to the text routines as an alignment
        // mode.
        namePosition = new short[]{(short) TextRenderer.halfWidth, 146, 1};
        sceneY = 71;
        mirrorOffset = new short[]{53, 25};
        signPosition = new short[]{(short) TextRenderer.halfWidth, (short) (sceneY + 20)};
        gapPosition = new short[]{92, 14, 2};
        branchLabelPosition = new short[]{(short) TextRenderer.halfWidth, (short) (overlayPositions[2][1] - 2), 1};
        countdownPosition = new short[]{40, 110, 0};
        titlePosition = new short[]{8, 31, 0};
        promptPosition = new short[]{40, 110, 0};
        finishPosition = new short[]{40, 110, 0};
        buttonAPosition = new short[]{(short) TextRenderer.halfWidth, 95, 1};
        buttonBPosition = new short[]{(short) TextRenderer.halfWidth, 125, 1};
        remainingPosition = new short[]{43, 53, 2};
        facePosition = new short[]{2, 90};
        // Arrow x positions are stored relative to the sign centre and made absolute here, so this
        // loop must run once per load.
        for (idxA = 0; idxA < arrowRects.length; idxA++) {
            arrowRects[idxA][4] += signPosition[0];
        }
        roadWidths = new short[farRows];
        rowSpans = new short[farRows];
        roadJitter = new byte[farRows];
        rowStarts = new byte[farRows];
        farRowDistances = new short[farRows];
        mirrorRowDistances = new short[mirrorRows];
        panoramaAngles = new short[panoramaImages.length];
        mirrorEdges = new short[mirrorRows][2];
        // Capacity is 3 plus 2 × objectsPerSide = 13 entries: opponent, fire and traffic, plus ten
        // roadside objects.
        farSprites = new short[(3 + 2 * objectsPerSide)][8];
        mirrorSprites = new short[(3 + 2 * objectsPerSide)][8];
        aheadOrder = new byte[farSprites.length];
        behindOrder = new byte[farSprites.length];
        mirrorOrder = new byte[mirrorSprites.length];
        roadsideObjects = new short[objectsPerSide * 2][4];
        // LineL.dat holds farRows road widths followed by farRows jitter values, so the buffer
        // takes twice farRows bytes.
        roadBuffer = new byte[farRows * 2];
        try {
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "LineL.dat", roadBuffer);
            for (int idx = 0; idx < farRows; idx++) {
                // Widths are read unsigned, so byte values above 127 stay positive.
                roadWidths[idx] = (short) (0xff & roadBuffer[idx]);
            }
            int src = farRows;
            for (int idx = 0; idx < farRows; idx++) {
                roadJitter[idx] = roadBuffer[src];
                // A row's outer span is the road width plus one jitter on each side, and its start
                // is centred on the road. Width 40 with jitter 3 gives span 46 and start -23.
                rowSpans[idx] = (short) (roadBuffer[src] * 2 + roadWidths[idx]);
                rowStarts[idx] = (byte) (-(roadWidths[idx] / 2) - roadBuffer[src]);
                src++;
            }
            // DisR_F.dat reuses the buffer, since it holds one 16-bit distance per far row and so
            // the same farRows × 2 bytes.
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "DisR_F.dat", roadBuffer);
            // big-endian 16-bit distances
            int readIdx = 0;
            int writeIdx = 0;
            // readIdx advances by two per pass, so roadBuffer must hold exactly farRows * 2 bytes
            // or the last value is read half-filled.
            while (readIdx < roadBuffer.length) {
                farRowDistances[writeIdx] = (short) (roadBuffer[readIdx++] << 8);
                farRowDistances[writeIdx] += (0xff & roadBuffer[readIdx++]);
                writeIdx++;
            }
            roadBuffer = null;
            roadBuffer = new byte[mirrorRows * 2];
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "DisR_R.dat", roadBuffer);
            readIdx = 0;
            writeIdx = 0;
            while (readIdx < roadBuffer.length) {
                mirrorRowDistances[writeIdx] = (short) (roadBuffer[readIdx++] << 8);
                mirrorRowDistances[writeIdx] += (0xff & roadBuffer[readIdx++]);
                writeIdx++;
            }
            // Row 0 is the top far row, so its distance is the furthest point at which anything is
            // drawn.
            horizonDistance = farRowDistances[0];
            doubleHorizon = (short) (horizonDistance * 2);
            // trackStart extrapolates one row beyond mirror row 0. With rows at -500 and -450 it
            // becomes -550, the point behind the player where objects are recycled.
            trackStart = mirrorRowDistances[0] + (mirrorRowDistances[0] - mirrorRowDistances[1]);
            // startLine extrapolates one row nearer than the last far row. Objects at or beyond it
            // go through the far view in addSprite.
            startLine = farRowDistances[farRowDistances.length - 1] + (farRowDistances[farRowDistances.length - 1] - farRowDistances[farRowDistances.length - 2]);
            // The last mirror row's distance is the nearest point still shown in the mirror.
            trackEnd = mirrorRowDistances[mirrorRowDistances.length - 1];
            carRow = 0;
            // Scans forward to the first negative entry of farRowDistances and leaves carRow on
            // it, which is then overwritten with 0. The scan has no length bound, so the data must
            // contain a negative entry or the loop runs past the array. carRow then serves as the
            // row offset from the horizon in the layout values below.
            while (farRowDistances[carRow++] >= 0) {
            }
            carRow--;
            farRowDistances[carRow] = 0;
            // The two bounds used when setting the opponent's speed: three quarters of trackEnd,
            // and the distance of mirror row 5.
            turnEnd = trackEnd * 3 / 4;
            turnStart = mirrorRowDistances[turnStartRow];
            roadBuffer = null;
            // Only one value of npc_0_dis.dat is kept: field 5 (half width) of scale row 1. It
            // narrows the opponent's lateral limits so its sprite stays on the road.
            npcDisData = new byte[2][7];
            TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "npc_0_dis.dat", npcDisData);
            tmpByte = npcDisData[1][5];
            npcDisData = null;
            // trackWidth is the road width at the car's own row, which all lateral offsets are
            // measured against.
            trackWidth = roadWidths[carRow];
            halfTrackWidth = (short) (trackWidth / 2);
            leftLimit = (short) (-halfTrackWidth + tmpByte);
            rightLimit = (short) (halfTrackWidth - tmpByte);
            // lowCut and highCut lie 5 units inside the road edges and mark where the car counts
            // as off-road. clipLeft and clipRight lie 9 units outside and bound how far the player
            // can drift.
            lowCut = (short) (-halfTrackWidth + 5);
            highCut = (short) (halfTrackWidth - 5);
            clipLeft = (short) (-halfTrackWidth - 9);
            clipRight = (short) (halfTrackWidth + 9);
            leftEdgePoints = new short[2][farRows][2];
            rightEdgePoints = new short[2][farRows][2];
            roadSpan = (short) (horizonDistance - trackStart);
            // Splits the visible span into objectsPerSide equal gaps, so the roadside objects of each
            // side start evenly spaced. stepFine is one hundredth of a gap and is scaled by a random
            // table value in resetRace.
            segmentStep = (short) (roadSpan / objectsPerSide);
            stepFine = (short) (segmentStep / 100);
            // random lateral targets the opponent steers towards
            steerTable = new byte[30];
            int fill = 0;
            while (fill < steerTable.length) {
                // nextRandom acts as a percentage of trackWidth here. With trackWidth 60, a value
                // of 70 gives 42, then 12 after the shift below. A value of 30 gives 18, then -18.
                scratchShort = (short) (trackWidth * nextRandom() / 100);
                // Values above halfTrackWidth are shifted down by it and kept positive; smaller
                // values are negated. Every entry then falls on one side or the other of the
                // centre line.
                scratchShort = (short) (scratchShort > halfTrackWidth ? scratchShort - halfTrackWidth : -scratchShort);
                // Out-of-range targets are pulled 3 units inside the opponent's limits.
                if (scratchShort <= leftLimit) {
                    scratchShort = (short) (leftLimit + 3);
                } else if (scratchShort >= rightLimit) {
                    scratchShort = (short) (rightLimit - 3);
                }
                steerTable[fill++] = (byte) scratchShort;
            }
            // fireRect holds width, height, x and y, the same order as sceneRects. The fire is
            // centred horizontally and placed at the car's row inside the far view.
            fireRect[2] = (short) (TextRenderer.halfWidth - spriteData[8][0][0] / 2);
            fireRect[3] = (short) (overlayPositions[2][1] + carRow + spriteData[8][0][3]);
            fireRect[0] = spriteData[8][0][0];
            fireRect[1] = spriteData[8][0][1];
            for (int idx = 0; idx < smokeFrames.length; idx++) {
                // These also use += on loaded data. Running this block twice would shift the
                // frames twice.
                smokeFrames[idx][5] += (short) (overlayPositions[2][1] + carRow - smokeFrames[idx][1] + 1);
                // Smoke x becomes absolute by adding the screen centre; the y offset already
                // accounts for the far view top and the car row.
                smokeFrames[idx][4] += (short) TextRenderer.halfWidth;
            }
            for (int idx = 0; idx < smokeFrames.length; idx++) {
                dustFrames[idx][5] += overlayPositions[2][1] + carRow - dustFrames[idx][1] + 1;
            }
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    /**
     * Creates one mutable image with its Graphics per sceneRects entry. These patches are drawn
     * back over the screen by render to redraw HUD areas without repainting everything.
     */
    private static void loadImages() {
        sceneImages = new Image[sceneRects.length];
        sceneGraphics = new Graphics[sceneRects.length];
        for (int idx = 0; idx < sceneRects.length; idx++) {
            sceneImages[idx] = Image.createImage(sceneRects[idx][0], sceneRects[idx][1]);
            sceneGraphics[idx] = sceneImages[idx].getGraphics();
        }
        try {
            tempImage = Image.createImage(dataPath + "Gui.png");
            // Only scene images 2 to 4 receive a slice of Gui.png.
            for (tmp = 2; tmp < 5; tmp++) {
                // The GUI image is drawn on screen at overlayPositions[0] (see render), so a patch
                // cut with this y offset lines up with the screen area it covers.
                sceneGraphics[tmp].drawImage(tempImage, -sceneRects[tmp][2], overlayPositions[0][1] - sceneRects[tmp][3], Graphics.TOP | Graphics.LEFT);
            }
            tempImage = null;
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    /**
     * Drops references to the race-only images and buffers so garbage collection can reclaim them.
     * Scene images and tables stay, so startRace can run again without startGame.
     */
    public static final void releaseImages() {
        portraitImage = null;
        tempImage = null;
        TextRenderer.clearImages(carImages);
        TextRenderer.clearImages(panoramaImages);
        TextRenderer.clearImages(spriteImages);
        faceImage = null;
        dustImage = null;
        guiImage = null;
        tempImage = null;
        smokeImage = null;
        arrowImage = null;
        trackData = null;
        roadBuffer = null;
        npcDisData = null;
        System.gc();
    }

    /**
     * Loads the background, car, panorama, opponent, tree, traffic and face images for the current
     * level and car choice, and copies the needed parts into the scene patches. Any exception
     * outside the inner try blocks sets loadFailed.
     */
    private static void loadRaceImages() {
        portraitImage = TextRenderer.loadImage(dataPath + "gegner.png");
        try {
            // The scenery background is cut into patches 5 to 9, the far view (aligned to its
            // bottom edge) and the mirror background, then drawn whole onto the screen.
            tempImage = TextRenderer.loadImage(dataPath + "SaF_" + scenery + ".png");
            for (int idx = 5; idx < sceneRects.length; idx++) {
                sceneGraphics[idx].drawImage(tempImage, -sceneRects[idx][2], -sceneRects[idx][3], Graphics.TOP | Graphics.LEFT);
            }
            sceneGraphics[0].drawImage(tempImage, 0, farViewHeight, Graphics.BOTTOM | Graphics.LEFT);
            sceneGraphics[1].drawImage(tempImage, -overlayPositions[1][0], -overlayPositions[1][1], Graphics.TOP | Graphics.LEFT);
            sceneGraphics[8].drawImage(tempImage, -sceneRects[8][2], -sceneRects[8][3], Graphics.TOP | Graphics.LEFT);
            sceneGraphics[9].drawImage(tempImage, -sceneRects[9][2], -sceneRects[9][3], Graphics.TOP | Graphics.LEFT);
            // The translation is reset to zero and the clip widened before moving to the screen
            // origin. Otherwise a translation or clip left from an earlier draw would offset the
            // full-screen image.
            TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            tempImage = null;
            System.gc();
            TextRenderer.cachedName = dataPath + "dCar_" + TSU.Player_Data[15];
            // carImages are the three image sheets of the selected car. They share the palette
            // picked by Player_Data[16], and carDims[pose][0] chooses among them.
            for (int idx = 0; idx < carImages.length; idx++) {
                carImages[idx] = TextRenderer.loadImageFromResources(TextRenderer.midlet,
                        TextRenderer.cachedName + "_" + idx + "_0.dat",
                        TextRenderer.cachedName + "_" + TSU.Player_Data[16] + ".pal",
                        TextRenderer.cachedName + "_" + idx + "_1.dat");
            }
            // The car's small badge image is drawn into scene patch 8. Patch 9 gets an opponent
            // crop further down, and render swaps the two when the rank changes.
            tempImage = TextRenderer.loadImageFromResources(TextRenderer.midlet,
                    dataPath + "dCar_Pos_" + TSU.Player_Data[15] + "_0.dat",
                    TextRenderer.cachedName + "_" + TSU.Player_Data[16] + ".pal",
                    dataPath + "dCar_Pos_" + TSU.Player_Data[15] + "_1.dat");
            sceneGraphics[8].drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            tempImage = null;
            npcDisData = null;
            System.gc();
            TextRenderer.cachedName = null;
            TextRenderer.cachedName = dataPath + "Pan_" + scenery + "_";
            int fallback = 0;
            // A failed panorama load copies an earlier image: the first failure reuses index 0,
            // the next index 1, and so on.
            for (int panIdx = 0; panIdx < panoramaImages.length; panIdx++) {
                try {
                    panoramaImages[panIdx] = TextRenderer.loadImageFromResources(TextRenderer.midlet,
                            TextRenderer.cachedName + "hd.dat",
                            TextRenderer.cachedName + "pa.dat",
                            TextRenderer.cachedName + panIdx + ".dat");
                } catch (Throwable e) {
                    panoramaImages[panIdx] = panoramaImages[fallback];
                    fallback++;
                }
                // Four images give angles 0, 90, 180 and 270. render subtracts heading from them
                // to get each image's x.
                panoramaAngles[panIdx] = (short) (360 / panoramaImages.length * panIdx);
            }
            panoramaWidth = panoramaImages[0].getWidth();
            tempImage = null;
            arrowImage = Image.createImage(dataPath + "ar.png");
            smokeImage = TextRenderer.loadImageFromResources(TextRenderer.midlet, dataPath + "smk0.dat", dataPath + "smkp" + scenery + ".dat", dataPath + "smk1.dat");
            dustImage = TextRenderer.loadImageFromResources(TextRenderer.midlet, dataPath + "dus0.dat", dataPath + "smkp" + scenery + ".dat", dataPath + "dus1.dat");
            // The opponent sheet and palette follow the model and palette chosen in startRace. Its
            // spriteData rows come from the matching dis file on the next line.
            spriteImages[0] = TextRenderer.loadImageFromResources(TextRenderer.midlet, dataPath + "npc_" + opponentStats[6] + "_0.dat", dataPath + "npc_" + opponentStats[6] + "_p" + opponentPalette + ".dat", dataPath + "npc_" + opponentStats[6] + "_1.dat");

            TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "npc_" + opponentStats[6] + "_dis.dat", spriteData[0]);
            sceneGraphics[9].drawImage(spriteImages[0], -npcOffsets[opponentStats[6]][2], -npcOffsets[opponentStats[6]][3], Graphics.TOP | Graphics.LEFT);
            spriteImages[8] = Image.createImage(dataPath + "fire.png");
            // Tree images 2 to 5 are optional; a missing one leaves a null slot, and render skips
            // null images in the ahead list. Kinds 3 and 4 also load their scale tables from tree
            // files 0 and 1.
            for (int treeIdx = 2; treeIdx < 6; treeIdx++) {
                try {
                    spriteImages[treeIdx] = Image.createImage(dataPath + "tree_" + scenery + "_" + treeIdx + ".png");
                } catch (Throwable e) {
                }
                if (treeIdx == 3 | treeIdx == 4) {
                    try {
                        TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "tree_" + scenery + "_" + (treeIdx - 3) + "dis.dat", spriteData[treeIdx]);
                    } catch (Throwable e) {
                    }
                }
            }
            // The remaining fixed slots are filled here: 1 the sign, 6 and 7 the two traffic kinds
            // used by spawnTraffic, and 8 the fire.
            spriteImages[1] = Image.createImage(dataPath + "sign.png");
            spriteImages[7] = Image.createImage(dataPath + "van.png");
            spriteImages[6] = Image.createImage(dataPath + "bike.png");
            faceImage = Image.createImage(dataPath + "sally.png");
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    /**
     * Sizes trackData from stepCounts for the current level and reads the level's track file into
     * it. It then loads the car's pose table into carDims as signed bytes.
     */
    private static void loadTrackSprites() {
        trackData = new byte[(byte) stepCounts[TSU.Player_Data[17]].length][][];
        for (int idx = 0; idx < trackData.length; idx++) {
            trackData[idx] = new byte[stepCounts[TSU.Player_Data[17]][idx]][8];
        }
        try {
            TSU.loadResourceBytes3D(TextRenderer.midlet, dataPath + "Track_" + TSU.Player_Data[17] + ".dat", trackData);
            roadBuffer = new byte[carDims.length * carDims[0].length];
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "dCar_di_" + TSU.Player_Data[15] + ".dat", roadBuffer);
            int srcIdx = 0;
            for (byte row = 0; row < carDims.length; row++) {
                for (byte col = 0; col < carDims[row].length; col++) {
                    carDims[row][col] = roadBuffer[srcIdx++];
                }
            }
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    /**
     * Puts every race variable back to its start value for the current level and loads the GUI
     * image. It then runs updateRace once so a first scene exists before phase 0 begins.
     */
    private static void resetRace() {
        // The countdown runs in milliseconds. Dividing by 1500 gives steps 3, 2, 1 and 0.
        // countdownStep starts at 4 so that the first step is seen as a change.
        countdown = 5999;
        elapsedTime = 0;
        TextRenderer.pauseState = -1;
        rotDist = 0;
        heading = startHeadings[scenery];
        hillDistance = 0;
        phase = 0;
        countdownStep = 4;
        level = TSU.Player_Data[17];
        horizonRise = 0;
        hillIndex = 0;
        hillIndexMax = (byte) (hillHeights[level].length - 1);
        fireTimer = 10;
        TextRenderer.transitionDone = false;
        audioStarted = false;
        InputCanvas.inputLocked = false;
        showCountdown = false;
        TextRenderer.redraw = true;
        menuShown = false;
        firstFrame = true;
        // The arrow signs show only on difficulties 0 and 1.
        showSign = TSU.Player_Data[2] < 2;
        pushRightObject = false;
        pushLeftObject = false;
        atFork = false;
        playerStats[6] = TSU.Player_Data[15];
        playerCar[1] = maxSpeeds[level];
        // Car y values become screen rows below the far view's top. carDims is reloaded by
        // loadTrackSprites before every reset, so this += does not build up.
        for (int idx = 0; idx < carDims.length; idx++) {
            carDims[idx][6] += (short) (overlayPositions[2][1] + carRow + 1);
        }
        for (int idx = 0; idx < 3; idx++) {
            forkBranches[idx][1] = 0;
            forkBranches[idx][0] = 0;
        }
        for (int idx = 0; idx < carDims.length; idx++) {
            // The collision half width is one less than the drawn half width, so cars that only
            // touch edges do not collide.
            carHalfWidths[idx] = (byte) (carDims[idx][5] - 1);
        }
        opponentPosition[1] = playerPosition[1] = 0;
        opponentGap = 0;
        prevOpponentGap = -1;
        // Both cars start with the full track length remaining and nothing covered.
        opponentPosition[0] = playerPosition[0] = trackLengths[level];
        npcHalfWidth = spriteData[0][1][5];
        opponentStats[0] = playerStats[0] = 0;
        opponentStats[1] = playerStats[1] = 0;
        opponentStats[2] = playerStats[2] = 0;
        opponentStats[3] = playerStats[3] = opponentStats[4] = playerStats[4] = opponentStats[5] = playerStats[5] = 0;
        opponentStats[7] = 0;
        // The player gets an acceleration bonus every 120 frames. The opponent's interval comes
        // from accelIntervals by model.
        playerStats[11] = 120;
        opponentStats[11] = accelIntervals[opponentStats[6]];
        opponentDistance = 0;
        distance = 0;
        playerCar[0] = opponentCar[0] = 0;
        playerCar[2] = startOffset;
        opponentCar[2] = (short) -startOffset;
        showOpponent = true;
        lastBlock = 0;
        carPose = straightPose;
        roadPhase = 0;
        // Side 0 objects start with offset 0 and side 1 with -1, which randomizeSpawn turns into
        // signs +1 and -1. Each object is placed segmentStep further than the last, plus a random
        // fraction. With segmentStep 300, stepFine 3 and a random 40, object 2 sits at trackStart
        // + 600 + 120.
        for (idxA = 0; idxA < 2; idxA++) {
            for (idxB = 0; idxB < objectsPerSide; idxB++) {
                tmp = objectsPerSide * idxA + idxB;
                roadsideObjects[tmp][2] = (short) (1 * (-1 * idxA));
                roadsideObjects[tmp][1] = (short) (trackStart + segmentStep * idxB + stepFine * nextRandom());
                randomizeSpawn(roadsideObjects[tmp]);
            }
        }
        collisionDir = 0;
        bumpOffset = 0;
        poseKick = 0;
        branchLabel = -1;
        firePending = false;
        smokeFrame = 2;
        dustFrame = 2;
        rankPrev = 5;
        // The low three clock bits pick one of the first eight positions in randomTable, so races
        // do not repeat the same sequence.
        randSeed = (byte) (System.currentTimeMillis() & 7L);
        raceResult = -1;
        // The first traffic spawn waits 2000 ms longer than later ones. Traffic distances start at
        // 10000, outside the drawn range.
        traffic[5] = -2000;
        spawnPending = true;
        spawning = false;
        traffic[1] = traffic[3] = 10000;
        guiImage = null;
        System.gc();
        // render's first frame draws this image once and then releases it.
        guiImage = TextRenderer.loadImage(dataPath + "Gui.png");
        if (scenery == 0) {
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontRaceText, TextRenderer.raceTextColor);
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontHudDigits, TextRenderer.raceTextColor);
        } else {
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontRaceText, TextRenderer.raceTextColor);
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontHudDigits, TextRenderer.raceTextColor);
        }
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontRaceBold, TextRenderer.raceBoldColor);
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontSpeedDigits, TextRenderer.counterDigitColor);
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontCounterDigits, TextRenderer.counterDigitColor);
        updateRace();
    }

    /**
     * Runs one frame of the race. It moves both cars, advances them through the track, drives
     * traffic and roadside objects, detects hits, and draws the far road and mirror. It then fills
     * and sorts the sprite lists and updates the HUD values that render shows.
     */
    private static void updateRace() {
        TextRenderer.timerEnd = (lastTime + 81);
        // Speed changes are counted in 40 ms units. A frame of 85 ms gives 2 units; frames under
        // 40 ms give 0, so no speed is gained that frame.
        unitTime = (frameDelta / 40);
        if (phase > 1) {
            elapsedTime += frameDelta;
            // The opponent steers only while it is within the visible range, not knocked back,
            // past minSteerDistance, and not on the frame a fork begins.
            if (opponentGap <= horizonDistance && opponentGap >= trackStart && opponentStats[3] <= 0 && !skipStart && opponentPosition[1] >= minSteerDistance) {
                npcSteer = chooseSteer();
            } else {
                npcSteer = 0;
                skipStart = false;
            }
            opponentCar[1] = speedTable[difficulty][level][opponentStats[1]];
            if (opponentGap < turnStart) {
                opponentCar[1] += earlySpeedBonus[level];
            } else if (opponentGap > turnEnd) {
                opponentCar[1] -= lateSpeedPenalty[level];
            }
            opponentCar[1] = (opponentGap > turnStart) ? speedTable[difficulty][level][opponentStats[1]] : (short) (speedTable[difficulty][level][opponentStats[1]] + earlySpeedBonus[level]);
            // An opponent that runs out of remaining distance is given one knockback frame with a
            // strong slowdown.
            if (opponentPosition[0] < 0) {
                opponentStats[3] = 1;
                opponentStats[5] = -20;
            }
            opponentCar[1]--;
            // The opponent is clamped to the narrower leftLimit/rightLimit, while the player uses
            // clipLeft/clipRight and can leave the road.
            updatePhysics(opponentStats, opponentCar, npcSteer, leftLimit, rightLimit);
            playerStats[7] = 0;
            // Pushing up brakes by 10 speed per time unit.
            if (InputCanvas.moveY < 0) {
                playerCar[0] -= 10 * unitTime;
            }
            // Inside the lowCut..highCut band the car is on the road. Outside it the car loses
            // speed, shakes (shake toggles between 0 and 1), and cycles the dust animation.
            if (playerCar[2] >= lowCut && playerCar[2] <= highCut) {
                shake = 0;
                dustFrame = 2;
                offRoad = false;
            } else {
                playerCar[0] -= 2 * unitTime + 1;
                // ~shake & 1 flips between 0 and 1 each frame. That value shifts the car sprite
                // by a pixel.
                shake = (byte) (~shake & 1);
                dustFrame--;
                if (dustFrame < 0) {
                    dustFrame = 2;
                }
                offRoad = true;
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
            }
            tmp = (playerCar[0] < 0 ? 0 : playerCar[0] / 80);
            // Steering grows with speed. At playerCar[0] 160, tmp is 2, so a full press gives moveX
            // * 4 * unitTime / 2.
            tmpByte = (byte) (InputCanvas.moveX * (2 + tmp) * unitTime / 2);
            // Each steering frame moves the pose one slot and, on the road, costs 2 speed per time
            // unit.
            if (tmpByte < 0) {
                carPose--;
                if (!offRoad) {
                    playerCar[0] -= 2 * unitTime;
                }
            } else if (tmpByte > 0) {
                carPose++;
                if (!offRoad) {
                    playerCar[0] -= 2 * unitTime;
                }
            }
            // During the first two of the eight knockback frames (counter 8 and 7) the pose is
            // pushed further by poseKick.
            if (playerStats[3] > 6) {
                carPose += poseKick;
            }
            // Keeps carPose within minPose..maxPose, because it indexes the carDims rows.
            carPose = (carPose > maxPose ? maxPose : (carPose < minPose ? minPose : carPose));
            updatePhysics(playerStats, playerCar, tmpByte, clipLeft, clipRight);
            // Stripes scroll with speed: at speed 100 the phase advances 5, wrapping at 27. Any
            // positive speed advances at least 1.
            if (playerCar[0] > 0) {
                tmpByte = (byte) (playerCar[0] / 19);
                if (tmpByte < 1) {
                    tmpByte = 1;
                }
                roadPhase += tmpByte;
                roadPhase %= roadPeriod;
            }
        }
        // Both cars move even in phases 0 and 1, but with zero speed their steps are 0.
        playerStep = moveCarDistance(playerCar, playerPosition);
        opponentStep = moveCarDistance(opponentCar, opponentPosition);
        prevOpponentGap = opponentGap;
        // The gap along the track is positive while the opponent is ahead.
        opponentGap = opponentPosition[1] - playerPosition[1];
        distance += playerStep;
        opponentDistance += opponentStep;
        if (playerPosition[0] < 10000) {
            faceFrame = 0;
        }
        // The race ends when the player's remaining distance drops below zero. Result 1 is used if
        // the opponent has covered more, otherwise 0.
        if (playerPosition[0] < 0) {
            phase = 3;
            if (opponentPosition[1] > playerPosition[1]) {
                raceResult = 1;
            } else {
                raceResult = 0;
                faceFrame = 0;
            }
        }
        // Whichever car is further ahead advances its segment first. advancePlayer reads the
        // forkBranches that advanceOpponent fills, and the reverse also holds.
        if (playerPosition[1] > opponentPosition[1]) {
            advancePlayer();
            advanceOpponent();
        } else {
            advanceOpponent();
            advancePlayer();
        }
        // segmentLength is the segment's length scaled by 1000 and divided by the trackData
        // divisor. distByte counts how many of these pieces the player has covered and chooses the
        // lineOffsets column. Length 20 with divisor 4 gives 5000; distance 12000 then gives
        // distByte 2, and with base 3 and step 5, rowIdx 13.
        segmentLength = segmentLengths[level][playerStats[1]][playerStats[2]] * 1000 / trackData[playerStats[1]][playerStats[2]][0];
        distByte = (byte) (distance / segmentLength);
        rowIdx = (byte) (trackData[playerStats[1]][playerStats[2]][1] + distByte * trackData[playerStats[1]][playerStats[2]][2]);
        rowScale = (trackData[playerStats[1]][playerStats[2]][3]);
        // On turning segments heading changes once per tmp units travelled. With turn rate 2, tmp
        // is 34; rotDist 70 with rowScale -1 gives rotByte -2, and 2 remains in rotDist for the
        // next frame.
        if (trackData[playerStats[1]][playerStats[2]][4] != 0) {
            tmp = trackData[playerStats[1]][playerStats[2]][4] * 17;
            rotDist += playerStep;
            rotByte = (byte) (rotDist / tmp * rowScale);
            // Above speed 60 the curve pushes the car sideways by the drift value, clamped to the
            // player's lateral bounds.
            if (playerCar[0] > 60) {
                playerCar[2] += (byte) (rotByte * trackData[playerStats[1]][playerStats[2]][5] / -8);
                if (playerCar[2] < clipLeft) {
                    playerCar[2] = clipLeft;
                } else if (playerCar[2] > clipRight) {
                    playerCar[2] = clipRight;
                }
            }
            heading += rotByte;
            // Heading stays between 0 and 360, the same range the panorama angles cover.
            if (heading < 0) {
                heading += 360;
            } else if (heading > 360) {
                heading -= 360;
            }
            rotDist %= tmp;
        } else {
            rotDist = 0;
            rotByte = 0;
        }
        hillDistance += (short) playerStep;
        // Each time the counter passes the segment's count, horizonRise moves one row toward
        // hillTarget and then back to 0. This makes the horizon rise and fall.
        if (hillDistance >= hillStepLengths[level][playerStats[1]]) {
            hillDistance %= hillStepLengths[level][playerStats[1]];
            if (horizonRise == 0) {
                hillTarget = nextHillHeight();
                horizonDir = 1;
            } else if (horizonRise == hillTarget) {
                horizonDir = -1;
            }
            horizonRise += horizonDir;
        }
        // Sprite lists are emptied each frame; -1 marks an empty list before addSprite appends.
        lastMirrorSprite = -1;
        lastFarSprite = -1;
        lastMirrorOrder = -1;
        lastBehind = -1;
        lastAhead = -1;
        // While a vehicle is active, its distance changes by the player's step minus its own speed
        // step, using moveCarDistance's formula. With playerStep 50, speed 90 and 72 ms, its own
        // step is 180, so the distance grows by 130.
        if (spawning) {
            traffic[3] = traffic[1];
            traffic[1] -= (short) (playerStep - traffic[4] * frameDelta / 36);
            // On the last two segments of a block a vehicle still beyond the horizon is cancelled.
            // The next spawn is then delayed by 300 ms.
            if (traffic[3] > horizonDistance && playerStats[2] >= trackData[playerStats[1]].length - 2) {
                traffic[5] = -300;
                spawning = false;
            } else if (spawnPending && traffic[3] <= horizonDistance) {
                if (opponentGap >= trackStart && opponentGap <= horizonDistance) {
                    if (opponentCar[2] > -carDims[0][5] && opponentCar[2] < carDims[0][5]) {
                        traffic[2] = (short) (nextRandom() % (trafficSpread - carDims[0][5]) + carDims[0][5]);
                    } else {
                        traffic[2] = (short) (nextRandom() % trafficSpread);
                    }
                    traffic[2] *= (short) (opponentCar[2] > 0 ? -1 : 1);
                } else {
                    tmp = nextRandom();
                    traffic[2] = (short) (tmp > 50 ? 1 : -1);
                    traffic[2] *= (short) (tmp % trafficSpread);
                }
                // The vehicle appears at the horizon plus this frame's step, which is taken off
                // again on the next frame.
                traffic[1] = (short) (horizonDistance + playerStep);
                spawnPending = false;
            } else if (traffic[1] > -doubleHorizon && traffic[1] < doubleHorizon) {
                // Hits are tested only for kinds above 5; a vehicle turned into kind 5 by
                // hitTraffic cannot be hit again.
                if (traffic[0] > 5) {
                    hitTraffic();
                }
            } else {
                // A vehicle outside twice the horizon range is retired and parked at
                // doubleHorizon, and the spawn timer restarts.
                traffic[5] = 0;
                spawning = false;
                traffic[3] = traffic[1] = doubleHorizon;
            }
        } else {
            // With no active vehicle, elapsed milliseconds build up until the level's delay for
            // the current block is passed.
            traffic[5] += (short) frameDelta;
            if (traffic[5] > trafficDelays[level][playerStats[1]]) {
                spawnTraffic();
            }
        }
        // Collisions are resolved before drawScene, so pushes and pose kicks show in this frame's
        // image.
        handleCollision();
        drawScene();
        // Objects move toward the player by this frame's step. One that passes trackStart is
        // placed at the horizon, carrying its overshoot, and gets a new random kind and offset.
        // With trackStart -500 and a new position of -520, the overshoot of 20 puts it at
        // horizonDistance + step + 20.
        for (idxF = 0; idxF < objectCount; idxF++) {
            roadsideObjects[idxF][3] = roadsideObjects[idxF][1];
            roadsideObjects[idxF][1] -= (short) playerStep;
            if (roadsideObjects[idxF][1] < trackStart) {
                tmp = roadsideObjects[idxF][1] - trackStart;
                roadsideObjects[idxF][1] = (short) (horizonDistance + playerStep - tmp);
                randomizeSpawn(roadsideObjects[idxF]);
            }
        }
        // Off the left edge, roadside objects of kind 1 on the left side (indices objectsPerSide and
        // up) can be hit. The next block does the same for the right side.
        if (playerCar[2] <= lowCut) {
            for (idxA = objectsPerSide; idxA < objectCount; idxA++) {
                if (roadsideObjects[idxA][0] == 1) {
                    markHit(roadsideObjects[idxA]);
                }
            }
        }
        if (playerCar[2] >= highCut) {
            for (idxA = 0; idxA < objectsPerSide; idxA++) {
                if (roadsideObjects[idxA][0] == 1) {
                    markHit(roadsideObjects[idxA]);
                }
            }
        }
        // The mirror road is centred in the mirror and shifts by a fifth of the player's lateral
        // offset. With half width 26 and offset 35, it sits at 19.
        mirrorScrollX = (byte) (halfMirrorWidth - playerCar[2] / pitchDiv);
        // Mirror drawing happens here, straight after its road edges are computed, because
        // addSprite below reads mirrorEdges for mirror sprite positions.
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX() + mirrorOffset[0], TextRenderer.originY - TextRenderer.graphics.getTranslateY() + mirrorOffset[1]);
        TextRenderer.graphics.setClip(0, 0, sceneRects[1][0], sceneRects[1][1]);
        TextRenderer.graphics.drawImage(sceneImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawLeftRoad();
        drawRightRoad();
        // A hit lifts the car by bumpHeight for this frame. Reaching zero hits left ends the race
        // with result 3.
        if (hitsChanged) {
            if (playerStats[8] <= 0) {
                playerStats[8] = 0;
                phase = 3;
                raceResult = 3;
            }
            if (soundOn) {
                SoundPlayer.playSound(0);
            }
            bumpOffset = bumpHeight;
        } else {
            bumpOffset = 0;
        }
        // The vehicle is added only once its lateral position has been placed and it is within the
        // horizon.
        if (!spawnPending && traffic[1] <= horizonDistance) {
            addSprite(traffic[1], traffic[2], spriteData[traffic[0]], 0);
        }
        // At a fork the opponent and objects are drawn on one of the two road copies. The opponent
        // goes on the branch named by branchLabel, negative-offset objects on copy 0 and
        // positive-offset ones on copy 1.
        if (atFork) {
            if (branchLabel > 0) {
                addSprite(opponentGap, opponentCar[2], spriteData[0], 1);
                if (firePending) {
                    // A distance of -1 places the fire sprite just behind the player, at the
                    // opponent's lateral offset.
                    addSprite(-1, opponentCar[2], spriteData[8], 1);
                    firePending = false;
                }
            } else {
                addSprite(opponentGap, opponentCar[2], spriteData[0], 0);
                if (firePending) {
                    addSprite(-1, opponentCar[2], spriteData[8], 0);
                    firePending = false;
                }
            }
            for (idxH = objectsPerSide; idxH < objectCount; idxH++) {
                addSprite(roadsideObjects[idxH][1], roadsideObjects[idxH][2], spriteData[roadsideObjects[idxH][0]], 0);
            }
            for (idxH = 0; idxH < objectsPerSide; idxH++) {
                addSprite(roadsideObjects[idxH][1], roadsideObjects[idxH][2], spriteData[roadsideObjects[idxH][0]], 1);
            }
            atFork = false;
        } else {
            if (showOpponent) {
                addSprite(opponentGap, opponentCar[2], spriteData[0], 0);
                if (firePending) {
                    addSprite(-1, opponentCar[2], spriteData[8], 0);
                    firePending = false;
                }
            }
            for (idxH = 0; idxH < objectCount; idxH++) {
                addSprite(roadsideObjects[idxH][1], roadsideObjects[idxH][2], spriteData[roadsideObjects[idxH][0]], 0);
            }
        }
        // farSprites entries sort far to near. mirrorSprites entries are sorted below in the
        // opposite direction, nearest first.
        sortBySpriteOrder(aheadOrder, lastAhead);
        sortBySpriteOrder(behindOrder, lastBehind);
        do {
            sortChanged = false;
            // This is a bubble sort over lastMirrorOrder + 1 entries.
            for (idxA = 0; idxA < lastMirrorOrder; idxA++) {
                if (mirrorSprites[mirrorOrder[idxA]][0] > mirrorSprites[mirrorOrder[idxA + 1]][0]) {
                    tmpByte = mirrorOrder[idxA];
                    mirrorOrder[idxA] = mirrorOrder[idxA + 1];
                    mirrorOrder[idxA + 1] = tmpByte;
                    sortChanged = true;
                }
            }
        } while (sortChanged);
        // The clip is set before translating, so it is measured in the old origin; it is set again
        // per sprite in the loop below.
        TextRenderer.graphics.setClip(0, 0, sceneRects[1][0], sceneRects[1][1]);
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX() + mirrorOffset[0], TextRenderer.originY - TextRenderer.graphics.getTranslateY() + mirrorOffset[1]);
        if (lastMirrorOrder >= 0) {
            // Each mirror sprite is clipped to its own frame rectangle, and the whole sheet is
            // drawn offset so only that frame shows.
            for (idxA = 0; idxA <= lastMirrorOrder; idxA++) {
                TextRenderer.graphics.setClip(0, 0, sceneRects[1][0], sceneRects[1][1]);
                TextRenderer.graphics.clipRect(mirrorSprites[mirrorOrder[idxA]][2], mirrorSprites[mirrorOrder[idxA]][3], mirrorSprites[mirrorOrder[idxA]][4], mirrorSprites[mirrorOrder[idxA]][5]);
                TextRenderer.graphics.drawImage(spriteImages[mirrorSprites[mirrorOrder[idxA]][1]], mirrorSprites[mirrorOrder[idxA]][6], mirrorSprites[mirrorOrder[idxA]][7], Graphics.TOP | Graphics.LEFT);
            }
        }
        // When no steering is held, the car pose eases back one slot per frame toward the straight
        // pose, straightPose.
        if (InputCanvas.moveX == 0 && carPose != straightPose) {
            if (carPose > straightPose) {
                carPose--;
            } else {
                carPose++;
            }
        }
        // Clamped again because hitTraffic and handleCollision may have kicked the pose this
        // frame.
        if (carPose > maxPose) {
            carPose = maxPose;
        } else if (carPose < minPose) {
            carPose = minPose;
        }
        // The car frame is centred on the screen by its half width, raised by shake and any bump.
        // The image origin is the clip corner minus the frame offset.
        playerCar[3] = (short) (TextRenderer.halfWidth - carDims[carPose][5]);
        playerCar[4] = (short) (carDims[carPose][6] - shake - bumpOffset);
        playerCar[5] = (short) (playerCar[3] - carDims[carPose][3]);
        playerCar[6] = (short) (playerCar[4] - carDims[carPose][4]);
        // Smoke plays frames 1 and 0, then one frame with value 2, which render skips, and then
        // repeats. It moves 2 pixels per pose slot away from straight.
        if (smokeFrame > 0) {
            smokeFrame--;
            smokeX = smokeFrames[smokeFrame][4] - smokeFrames[smokeFrame][2] + (straightPose - carPose) * 2;
            smokeY = smokeFrames[smokeFrame][5] + shake - bumpOffset;
        } else {
            smokeFrame = 2;
        }
        // Dust is drawn on the side of the car facing the road edge the car has crossed: to the
        // left when the lateral offset is negative, otherwise to the right.
        if (dustFrame < 2) {
            if (playerCar[2] < 0) {
                dustX = playerCar[3] - dustFrames[dustFrame][4];
            } else {
                dustX = (playerCar[3] + carDims[carPose][1] + dustFrames[dustFrame][4]) - dustFrames[dustFrame][0];
            }
            dustY = dustFrames[dustFrame][5] + shake - bumpOffset;
        }
        remainingDigits = null;
        remainingDigits = TextRenderer.digitsOf((playerPosition[0] / 10));
        // The time splits into minutes, tens of seconds, seconds and tenths. For 83450 ms the four
        // digits are 1, 2, 3 and 4.
        tmp = elapsedTime;
        TextRenderer.timeDigits[0][0] = (byte) (tmp / 60000);
        tmp %= 60000;
        TextRenderer.timeDigits[1][0] = (byte) (tmp / 10000);
        tmp %= 10000;
        TextRenderer.timeDigits[2][0] = (byte) (tmp / 1000);
        tmp %= 1000;
        TextRenderer.timeDigits[3][0] = (byte) (tmp / 100);
        if (elapsedTime > timeLimit) {
            phase = 3;
            raceResult = 2;
        }
        // The gap shown is the absolute gap divided by 10, capped at four digits.
        tmp = (opponentGap > 0) ? opponentGap / 10 : -opponentGap / 10;
        if (tmp > 9999) {
            tmp = 9999;
        }
        gapDigits = TextRenderer.digitsOf(tmp);
        // Rank 2 is shown while the opponent has covered more distance.
        rankPos = (byte) ((opponentPosition[1] > playerPosition[1]) ? 2 : 1);
    }

    /**
     * Draws the far road into its window: background, edge bands, road surface and stripes. At a
     * fork it draws two road copies with opposite curves, and it moves roadside objects off the
     * branch not taken.
     */
    private static void drawScene() {
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX() + overlayPositions[2][0], TextRenderer.originY - TextRenderer.graphics.getTranslateY() + overlayPositions[2][1]);
        TextRenderer.graphics.setClip(0, 0, sceneRects[0][0], sceneRects[0][1]);
        TextRenderer.graphics.drawImage(sceneImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // sideA and sideB are the road phase shifted by 2 and 4, wrapped near the end of the
        // period. They offset the stripe and edge patterns from the surface pattern.
        sideA = (roadPhase < roadPeriod - 3) ? (byte) (roadPhase + 2) : (byte) (3 + roadPhase - roadPeriod);
        sideB = (roadPhase < roadPeriod - 5) ? (byte) (roadPhase + 4) : (byte) (5 + roadPhase - roadPeriod);
        // The road centre moves opposite to the player's lateral offset, so the car stays at the
        // screen centre.
        roadPos = (short) (TextRenderer.halfWidth - playerCar[2]);
        drawRoadSide(leftEdgePoints[0]);
        if (atFork) {
            rowSel = 0;
            // The second copy is drawn with the curve negated and then restored, so the two
            // branches bend apart.
            rowScale *= -1;
            drawRoadSide(leftEdgePoints[1]);
            drawRoadEdgePair(rightEdgePoints[1], leftEdgePoints[1]);
            rowScale *= -1;
            drawRoadEdgePair(rightEdgePoints[0], leftEdgePoints[0]);
            drawTrackRows();
            rowScale *= -1;
            drawTrackRows();
            rowScale *= -1;
            // After the player picks a branch, the hittable kind-1 objects on the other side
            // become kind 3 and move 3 jitters further out. Every matching object on that side is
            // changed, not just the first.
            if (pushLeftObject) {
                for (idxA = objectsPerSide; idxA < objectCount; idxA++) {
                    if (roadsideObjects[idxA][0] == 1) {
                        roadsideObjects[idxA][0] = 3;
                        roadsideObjects[idxA][2] -= (short) (3 * roadJitter[carRow]);
                        pushLeftObject = false;
                    }
                }
            } else if (pushRightObject) {
                for (idxA = 0; idxA < objectsPerSide; idxA++) {
                    if (roadsideObjects[idxA][0] == 1) {
                        roadsideObjects[idxA][0] = 3;
                        roadsideObjects[idxA][2] += (short) (3 * roadJitter[carRow]);
                        pushRightObject = false;
                    }
                }
            }
        } else {
            // Off a fork, the mirror uses the same curve column as the far view.
            rowSel = rowIdx;
            drawRoadEdgePair(rightEdgePoints[0], leftEdgePoints[0]);
            drawTrackRows();
        }
    }

    /**
     * Gives a recycled object a new kind and offset while keeping its side sign. One value in 14
     * makes a hittable kind 1 right at the road edge. Otherwise it becomes kind 3 or 4 placed
     * further out: a random 7 gives kind 4 at halfTrackWidth plus 5 jitters.
     */
    private static void randomizeSpawn(short[] spawn) {
        spawn[2] = (short) (spawn[2] < 0 ? -1 : 1);
        randVal = nextRandom() % 14;
        if (randVal == 0) {
            spawn[0] = 1;
            spawn[2] *= (short) (halfTrackWidth + roadJitter[carRow]);
            return;
        }
        spawn[0] = (short) (3 + (randVal < 0 ? -randVal % 2 : randVal % 2));
        spawn[2] *= (short) (halfTrackWidth + roadJitter[carRow] * (3 + randVal % 5));
    }

    /**
     * Starts a new vehicle unless the player is on the last two segments of a block; in that case
     * it retries after a 200 ms head start. A bike (kind 6, speed 90) is chosen when a random
     * digit falls below bikeOdds, otherwise a van (kind 7, speed 100).
     */
    private static void spawnTraffic() {
        if (playerStats[2] >= trackData[playerStats[1]].length - 2) {
            traffic[5] = -200;
            return;
        }
        traffic[1] = (short) (horizonDistance + 2000);
        // A higher bikeOdds (easier setting) makes kind 6 more likely than kind 7.
        if (nextRandom() % 10 < bikeOdds) {
            traffic[4] = 90;
            traffic[0] = 6;
            // trafficSpread keeps the vehicle's half width plus a small margin inside the road
            // edge.
            trafficSpread = (short) (halfTrackWidth - 4 - spriteData[6][1][5]);
        } else {
            traffic[4] = 100;
            traffic[0] = 7;
            trafficSpread = (short) (halfTrackWidth - 2 - spriteData[7][1][5]);
        }
        spawning = true;
        spawnPending = true;
        traffic[5] = 0;
        traffic[3] = traffic[1];
    }

    /**
     * Counts a hit only if the object entered the car's band this frame: now at or below maxY and
     * last frame above minY. Moving from 30 to 5 qualifies. The object becomes kind 2, so it is
     * not counted twice.
     */
    private static void markHit(short[] sprite) {
        if (sprite[1] <= maxY && sprite[3] > minY) {
            sprite[0] = 2;
            fireTimer = fireStart;
            playerStats[8]--;
            hitsChanged = true;
        }
    }

    // sets collisionDir to the side on which an object crosses the player's car, 0 if it misses
    private static void checkOverlap(int yA, int yB, short center, short half) {
        collisionDir = 0;
        // No overlap is possible when both last and current distances are beyond maxY, or both
        // behind minY, because the object never entered the car's band.
        if (yB > maxY && yA > maxY) {
            return;
        }
        if (yB < minY && yA < minY) {
            return;
        }
        xLeftBound = playerCar[2] - carHalfWidths[carPose];
        xRightBound = playerCar[2] + carHalfWidths[carPose];
        xLeft = center - half;
        xRight = center + half;
        // With the player at 0 and half width 8 the bounds are -8 to 8. An object centred at -10
        // with half width 4 spans -14 to -6 and straddles the left bound, giving -1. An object
        // wider than the car on both sides also matches this first test.
        if (xRight > xLeftBound && xLeft <= xLeftBound) {
            collisionDir = -1;
            return;
        }
        if (xLeft < xRightBound && xRight >= xRightBound) {
            collisionDir = 1;
            return;
        }
        if (xLeft >= xLeftBound && xRight <= xRightBound) {
            collisionDir = (byte) (center < playerCar[2] ? -1 : 1);
        }
    }

    /**
     * Handles a hit with the active vehicle. A van (kind 7) knocks the player sideways for eight
     * frames. A bike becomes kind 5 and stops. Only a hit with the vehicle ahead (last distance
     * not negative) costs a hit; contact from behind only shows fire and plays a sound.
     */
    private static void hitTraffic() {
        checkOverlap(traffic[3], traffic[1], traffic[2], spriteData[traffic[0]][1][5]);
        if (collisionDir == 0) {
            return;
        }
        if (traffic[0] == 7) {
            playerStats[3] = 8;
            playerStats[4] = (byte) (-collisionDir * 2);
            poseKick = (byte) (collisionDir * 2);
            playerCar[2] += (short) (playerStats[4] * 5);
            if (traffic[3] >= 0) {
                fireTimer = fireStart;
                playerStats[5] = -1;
                // After a van hit from behind, the van is moved ahead by twice the player's step
                // so the cars separate.
                traffic[1] = (short) (traffic[3] + playerStep * 2);
                playerStats[8]--;
                hitsChanged = true;
            } else {
                playerStats[5] = 0;
                addSprite(-1, traffic[2], spriteData[8], 0);
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
            }
        } else {
            poseKick = (byte) (collisionDir * 2);
            traffic[0] = 5;
            traffic[4] = 0;
            playerStats[4] = 0;
            if (traffic[3] >= 0) {
                fireTimer = fireStart;
                traffic[1] = traffic[3];
                playerStats[8]--;
                hitsChanged = true;
            } else {
                addSprite(-1, traffic[2], spriteData[8], 0);
                // A bike hit from behind is parked just behind the player at -2.
                traffic[1] = traffic[3] = -2;
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
            }
        }
        carPose += poseKick;
        carPose = (carPose > maxPose ? maxPose : (carPose < minPose ? minPose : carPose));
    }

    /**
     * Tests the opponent using last and current gap, so a car that passes through the player
     * within one frame still counts. Both cars are knocked in opposite directions for eight
     * frames.
     */
    private static void handleCollision() {
        checkOverlap(prevOpponentGap, opponentGap, opponentCar[2], npcHalfWidth);
        if (collisionDir != 0) {
            playerStats[3] = 8;
            playerStats[4] = (byte) (-collisionDir * 2);
            opponentStats[3] = 8;
            opponentStats[4] = (byte) (collisionDir * 2);
            // Hitting from behind (prevOpponentGap >= 0) costs a hit and resets the opponent to just ahead.
            // A side-swipe only bumps both cars.
            if (prevOpponentGap >= 0) {
                fireTimer = fireStart;
                poseKick = (byte) (-collisionDir * 2);
                playerCar[2] += (short) (playerStats[4] * 2);
                playerStats[5] = -2;
                // The opponent is moved one player step ahead. With 50000 covered and a step of 40
                // it sits at 50040, and the gap and its segment distance follow.
                opponentPosition[0] = playerPosition[0] - playerStep;
                opponentPosition[1] = playerPosition[1] + playerStep;
                opponentGap = opponentPosition[1] - playerPosition[1];
                opponentDistance = distance + playerStep;
                playerStats[8]--;
                hitsChanged = true;
            } else {
                poseKick = (byte) (collisionDir * 2);
                playerCar[2] += (short) (playerStats[4] * 5);
                opponentStats[5] = -2;
                playerStats[5] = 0;
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
                // The fire sprite is added in the next updateRace pass, where firePending is read.
                firePending = true;
            }
            carPose += poseKick;
            carPose = (carPose > maxPose ? maxPose : (carPose < minPose ? minPose : carPose));
        }
    }

    /**
     * Walks cyclically through the 36-entry randomTable; the seed is advanced first, so the first
     * value comes from the entry after the seed.
     */
    private static byte nextRandom() {
        randSeed++;
        if (randSeed >= randomTable.length) {
            randSeed = 0;
        }
        return randomTable[randSeed];
    }

    /**
     * Bubble-sorts far-sprite indices by distance, largest first, so nearer sprites draw over
     * farther ones. count is the last valid index; with -1 no comparison runs.
     */
    private static void sortBySpriteOrder(byte[] order, int count) {
        do {
            sortChanged = false;
            for (idxA = 0; idxA < count; idxA++) {
                if (farSprites[order[idxA]][0] < farSprites[order[idxA + 1]][0]) {
                    tmpByte = order[idxA];
                    order[idxA] = order[idxA + 1];
                    order[idxA + 1] = tmpByte;
                    sortChanged = true;
                }
            }
        } while (sortChanged);
    }

    // projects an object at track distance pos and lateral offset lat onto the screen
    private static void addSprite(int pos, int lat, byte[][] defs, int side) {
        // Nothing outside trackStart..horizonDistance is drawn. An object near the player can get
        // both a far entry and a mirror entry.
        if (pos > horizonDistance || pos < trackStart) {
            return;
        }
        // Objects far enough away are projected on the far road (farRowDistances rows). Near ones
        // also go through the near road (mirrorRowDistances rows) below, so a single object can
        // produce two entries.
        if (pos >= startLine) {
            int seg;
            // farRowDistances decreases toward the horizon, so the search walks from the nearest
            // far row toward the horizon until pos fits.
            for (seg = farRowDistances.length - 1; pos > farRowDistances[seg]; seg--) {
            }
            // The row's scale index picks the sprite size row from defs.
            byte spriteId = farScaleRows[seg];
            lastFarSprite++;
            // Scales the lateral offset by the road width at this row. Offset halfTrackWidth sits at
            // that row's edge.
            int latOffset = lat * (roadWidths[seg] / 2) / halfTrackWidth;
            // Rows above the raised horizon are not drawn, so the sprite is anchored no higher
            // than horizonRise.
            int segSel = (horizonRise > seg ? horizonRise : seg);
            // x is the row's left road edge from drawRoadEdgePair, plus half the road, plus the
            // scaled offset, minus half the sprite. A sprite entirely off screen is removed again.
            farSprites[lastFarSprite][2] = (short) (rightEdgePoints[side][segSel][0] + roadWidths[segSel] / 2 + latOffset - defs[spriteId][5]);
            if (farSprites[lastFarSprite][2] < TextRenderer.screenWidth && farSprites[lastFarSprite][2] + defs[spriteId][1] >= 0) {
                farSprites[lastFarSprite][3] = (short) (overlayPositions[2][1] + 1 + segSel - defs[spriteId][6]);
                farSprites[lastFarSprite][4] = defs[spriteId][1];
                farSprites[lastFarSprite][5] = defs[spriteId][2];
                // A sprite reaching below the far view is shortened. With the view bottom at 60, a
                // top of 55 and a height of 8, tmp is -3 and the height becomes 5.
                tmp = overlayPositions[2][1] + 1 + farRows - (farSprites[lastFarSprite][3] + farSprites[lastFarSprite][5]);
                if (tmp < 1) {
                    farSprites[lastFarSprite][5] += (short) tmp;
                }
                farSprites[lastFarSprite][6] = (short) (farSprites[lastFarSprite][2] - defs[spriteId][3]);
                farSprites[lastFarSprite][7] = (short) (farSprites[lastFarSprite][3] - defs[spriteId][4]);
                farSprites[lastFarSprite][1] = defs[spriteId][0];
                farSprites[lastFarSprite][0] = (short) pos;
                // Objects at or ahead of the player go to the ahead list, drawn before the car.
                // Those behind go to the behind list, drawn over the car.
                if (pos >= 0) {
                    lastAhead++;
                    aheadOrder[lastAhead] = lastFarSprite;
                } else {
                    lastBehind++;
                    behindOrder[lastBehind] = lastFarSprite;
                }
            } else {
                lastFarSprite--;
            }
        }
        // Only objects no nearer than trackEnd reach the mirror.
        if (pos > trackEnd) {
            return;
        }
        int seg;
        for (seg = 0; pos > mirrorRowDistances[seg]; seg++) {
        }
        byte spriteId = mirrorScaleRows[seg];
        lastMirrorSprite++;
        int latOffset = lat * (roadWidths[seg] / 2) / halfTrackWidth;
        // mirrorEdges is filled from the bottom mirror row upward, so mirror row seg is at index
        // lastMirrorRow - seg.
        mirrorSprites[lastMirrorSprite][2] = (short) (mirrorEdges[lastMirrorRow - seg][0] + roadWidths[seg] / 2 + latOffset - defs[spriteId][5]);
        if (mirrorSprites[lastMirrorSprite][2] >= mirrorWidth || mirrorSprites[lastMirrorSprite][2] + defs[spriteId][1] < 0) {
            lastMirrorSprite--;
            return;
        }
        mirrorSprites[lastMirrorSprite][3] = (short) (mirrorRoadTop + seg - defs[spriteId][6]);
        mirrorSprites[lastMirrorSprite][4] = defs[spriteId][1];
        mirrorSprites[lastMirrorSprite][5] = defs[spriteId][2];
        mirrorSprites[lastMirrorSprite][6] = (short) (mirrorSprites[lastMirrorSprite][2] - defs[spriteId][3]);
        mirrorSprites[lastMirrorSprite][7] = (short) (mirrorSprites[lastMirrorSprite][3] - defs[spriteId][4]);
        mirrorSprites[lastMirrorSprite][1] = defs[spriteId][0];
        mirrorSprites[lastMirrorSprite][0] = (short) pos;
        lastMirrorOrder++;
        mirrorOrder[lastMirrorOrder] = lastMirrorSprite;
    }

    /**
     * Up and down move the highlight between entries 0 and 1. Select on entry 0 resumes, and on
     * entry 1 leaves the race with raceOutcome -1.
     */
    private static void handlePauseInput() {
        if (InputCanvas.moveY != 0) {
            TextRenderer.pauseState = TextRenderer.clampToRange(TextRenderer.pauseState, InputCanvas.moveY, 0, 1);
            TextRenderer.timerEnd = System.currentTimeMillis() + 350;
        } else {
            if (InputCanvas.selectPressed) {
                if (TextRenderer.pauseState == 0) {
                    TextRenderer.pauseState = -1;
                } else {
                    TextRenderer.timerEnd = 0;
                    if (soundOn) {
                        SoundPlayer.playSound(0);
                    }
                    TextRenderer.transitionDone = true;
                    TextRenderer.raceOutcome = -1;
                }
            }
            // Keeps lastTime current while paused, so resuming does not produce one large
            // frameDelta and the two-second check in update does not fire again.
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Keeps the start face and prompt showing. After render has drawn the prompt once (menuShown),
     * select moves to the countdown phase.
     */
    private static void updatePreStart() {
        faceFrame = 1;
        TextRenderer.redraw = false;
        TextRenderer.timerEnd = (lastTime + 100);
        smokeFrame = 2;
        // After the first frame the race text font takes the bold font's colour index; this is
        // skipped when the two already match.
        if (!firstFrame && TextRenderer.fontColorIndex[TextRenderer.fontRaceText] != TextRenderer.fontColorIndex[TextRenderer.fontRaceBold]) {
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontRaceText, TextRenderer.fontColorIndex[TextRenderer.fontRaceBold]);
        }
        if (!menuShown) {
            return;
        }
        if (InputCanvas.selectPressed) {
            phase++;
            lastTime = System.currentTimeMillis();
            showCountdown = true;
            TextRenderer.timerEnd = 0;
        }
    }

    /**
     * Counts down 1500 ms per step. After about 4.5 s countdown falls below 1500, step 0 is
     * reached, and the race phase begins with lastTime reset.
     */
    private static void updateCountdown() {
        faceFrame = 0;
        TextRenderer.timerEnd = (lastTime + 100);
        smokeFrame = 2;
        countdown -= frameDelta;
        prevCountdownStep = countdownStep;
        countdownStep = (byte) (countdown / 1500);
        if (countdownStep < prevCountdownStep) {
            switch (countdownStep) {
                case 0:
                    if (soundOn) {
                        SoundPlayer.playSound(0);
                    }
                    phase++;
                    lastTime = System.currentTimeMillis();
                    break;
                case 1:
                case 2:
                case 3:
                    break;
            }
        }
    }

    /**
     * Starts the result audio once, then blinks the result label via animFrame, which runs 0 to
     * 10. Select or hash passes raceResult to TextRenderer and ends the race screen.
     */
    private static void updateFinish() {
        if (!audioStarted && soundOn) {
            // Results above 0 (1 to 4) take the first sound and face frame 2, and result 0 the
            // other pair. The face is shown only below level 6.
            if (raceResult > 0) {
                SoundPlayer.initSoundsWithLoops(TextRenderer.midlet, new int[]{4}, new String[]{"audio/amr"}, new int[]{-1});
            } else {
                SoundPlayer.initSoundsWithLoops(TextRenderer.midlet, new int[]{6}, new String[]{"audio/amr"}, new int[]{-1});
            }
            SoundPlayer.play(0);
            audioStarted = true;
        }
        TextRenderer.timerEnd = (lastTime + 200);
        smokeFrame = 2;
        dustFrame = 2;
        animFrame++;
        if (animFrame > 10) {
            animFrame = 0;
        }
        if (raceResult > 0) {
            if (TSU.Player_Data[17] < 6) {
                faceFrame = 2;
            }
            if (soundOn) {
                SoundPlayer.play(4);
            }
        } else {
            if (TSU.Player_Data[17] < 6) {
                faceFrame = 1;
            }
            if (soundOn) {
                SoundPlayer.play(5);
            }
        }
        if (InputCanvas.selectPressed || InputCanvas.hashPressed) {
            TextRenderer.raceOutcome = raceResult;
            TextRenderer.transitionDone = true;
            TextRenderer.redraw = true;
            TextRenderer.timerEnd = 0;
        }
    }

    // each bit of a road bitmap picks one of two colours for a scanline
    private static void drawLeftRoad() {
        tmpByte = (byte) (roadPeriod - 1 - sideB);
        tmp = lineOffsets[mirrorRows - 1 + lineRowOffset][rowSel] * rowScale;
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            bitMask >>= mirrorRows;
            idxF = 0;
            idxI = topBit - mirrorRows;
            idxG = mirrorHeight - 1;
            TextRenderer.graphics.setColor(leftRoadColors[scenery][idxE][0], leftRoadColors[scenery][idxE][1], leftRoadColors[scenery][idxE][2]);
            for (idxA = mirrorRows - 1; idxA >= 0; idxA--) {
                if ((int) ((roadBitmaps[tmpByte] & bitMask) >> idxI) == idxE) {
                    // Edges are stored in mirrorEdges for drawRightRoad and for addSprite's mirror
                    // positions.
                    mirrorEdges[idxF][0] = (short) (mirrorScrollX + rowStarts[idxA] + lineOffsets[idxA + lineRowOffset][rowSel] * rowScale - tmp);
                    mirrorEdges[idxF][1] = (short) (mirrorEdges[idxF][0] + rowSpans[idxA]);
                    TextRenderer.graphics.drawLine(mirrorEdges[idxF][0], idxG, mirrorEdges[idxF][1], idxG);
                }
                bitMask <<= 1;
                idxF++;
                idxI++;
                idxG--;
            }
        }
    }

    /**
     * Draws the mirror road surface over the band, using the plain road phase reversed for the
     * mirror.
     */
    private static void drawRightRoad() {
        tmpByte = (byte) (roadPeriod - 1 - roadPhase);
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            bitMask >>= mirrorRows;
            idxF = 0;
            idxI = topBit - mirrorRows;
            idxG = mirrorHeight - 1;
            TextRenderer.graphics.setColor(rightRoadColors[scenery][idxE][0], rightRoadColors[scenery][idxE][1], rightRoadColors[scenery][idxE][2]);
            for (idxA = mirrorRows - 1; idxA >= 0; idxA--) {
                if ((int) ((roadBitmaps[tmpByte] & bitMask) >> idxI) == idxE) {
                    // Widens the right-hand coloured rows inward by each row's jitter, based on
                    // the edges drawLeftRoad stored in mirrorEdges. So it must run after
                    // drawLeftRoad in the same frame.
                    mirrorEdges[idxF][0] += roadJitter[idxA];
                    mirrorEdges[idxF][1] -= roadJitter[idxA];
                    TextRenderer.graphics.drawLine(mirrorEdges[idxF][0], idxG, mirrorEdges[idxF][1], idxG);
                }
                bitMask <<= 1;
                idxF++;
                idxI++;
                idxG--;
            }
        }
    }

    /**
     * Draws stripe lines for the rows listed by stripeRows[sideA]. Each line is twice the row's
     * half width, centred on the road plus the curve offset, and drawn one row below horizonRise +
     * row.
     */
    private static void drawTrackRows() {
        tmp = horizonRise;
        // Rows cut off by the raised horizon (horizonRise) are skipped.
        idxI = stripeRows[sideA].length - tmp;
        TextRenderer.graphics.setColor(stripeColors[scenery][0], stripeColors[scenery][1], stripeColors[scenery][2]);
        for (idxA = 0; idxA < idxI; idxA++) {
            idxH = stripeRows[sideA][idxA];
            xLeft = roadPos + lineOffsets[idxH][rowIdx] * rowScale - rowHalfWidths[idxH];
            xRight = xLeft + 2 * rowHalfWidths[idxH];
            idxG = horizonRise + idxH;
            idxG++;
            TextRenderer.graphics.drawLine(xLeft, idxG, xRight, idxG);
        }
    }

    /**
     * Draws the far road surface one row at a time: left edge from src plus the row's jitter,
     * width from roadWidths. The unclamped edges are stored in dst, which addSprite uses to place
     * sprites. The table row idxF starts at 0 while the screen row starts at horizonRise + 1, so a
     * raised horizon shifts the road down.
     */
    private static void drawRoadEdgePair(short[][] dst, short[][] src) {
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            idxF = 0;
            idxH = 0;
            tmp = horizonRise;
            idxG = horizonRise + 1;
            idxH = horizonRise;
            TextRenderer.graphics.setColor(rightRoadColors[scenery][idxE][0], rightRoadColors[scenery][idxE][1], rightRoadColors[scenery][idxE][2]);
            // Rows from the top bit down to horizonRise are drawn, starting at screen row
            // horizonRise + 1.
            for (idxA = topBit; idxA >= tmp; idxA--) {
                if ((int) ((roadBitmaps[roadPhase] & bitMask) >> idxA) == idxE) {
                    dst[idxH][0] = (short) (src[idxH][0] + roadJitter[idxF]);
                    xLeft = dst[idxH][0] < 0 ? 0 : dst[idxH][0];
                    // Stored edges may lie off screen; only the drawn line is clamped to 0 and the
                    // screen width.
                    dst[idxH][1] = (short) (dst[idxH][0] + roadWidths[idxF]);
                    xRight = dst[idxH][1] > TextRenderer.screenWidth ? TextRenderer.screenWidth : dst[idxH][1];
                    TextRenderer.graphics.drawLine(xLeft, idxG, xRight, idxG);
                }
                bitMask >>= 1;
                idxF++;
                idxG++;
                idxH++;
            }
        }
    }

    /**
     * Draws the wider band around the far road using rowStarts and rowSpans, and stores each row's
     * edges in edge. drawScene calls this before drawRoadEdgePair with the same array, because the
     * surface is built from these edges.
     */
    private static void drawRoadSide(short[][] edge) {
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            tmp = horizonRise;
            idxF = 0;
            idxH = horizonRise;
            idxG = horizonRise + 1;
            TextRenderer.graphics.setColor(leftRoadColors[scenery][idxE][0], leftRoadColors[scenery][idxE][1], leftRoadColors[scenery][idxE][2]);
            for (idxA = topBit; idxA >= horizonRise; idxA--) {
                if (((roadBitmaps[sideB] & bitMask) >> idxA & 1L) == idxE) {
                    edge[idxH][0] = (short) (roadPos + rowStarts[idxF] + lineOffsets[idxF][rowIdx] * rowScale);
                    xLeft = edge[idxH][0] < 0 ? 0 : edge[idxH][0];
                    edge[idxH][1] = (short) (edge[idxH][0] + rowSpans[idxF]);
                    xRight = edge[idxH][1] > TextRenderer.screenWidth ? TextRenderer.screenWidth : edge[idxH][1];
                    TextRenderer.graphics.drawLine(xLeft, idxG, xRight, idxG);
                }
                bitMask >>= 1;
                idxF++;
                idxH++;
                idxG++;
            }
        }
    }

    /**
     * Returns the next hill height in the level's list, wrapping to index 0. The first call
     * returns entry 1, since the index is advanced before reading.
     */
    private static byte nextHillHeight() {
        if (hillIndex < hillIndexMax) {
            hillIndex++;
        } else {
            hillIndex = 0;
        }
        return hillHeights[level][hillIndex];
    }

    /**
     * Moves the opponent to its next segment once its distance passes the segment length × 1000,
     * carrying the remainder over. Blocks 0, 3 and 6 end in a fork. From such a block the opponent
     * goes one block on (-1) or two on (1). From a branch block it rejoins at the next fork block,
     * forks passed × 3.
     */
    private static void advanceOpponent() {
        tmp = segmentLengths[level][opponentStats[1]][opponentStats[2]] * 1000;
        if (opponentDistance > tmp) {
            opponentDistance -= tmp;
            opponentStats[2]++;
            if (opponentStats[2] >= segmentLengths[level][opponentStats[1]].length) {
                opponentStats[2] = 0;
                if (opponentStats[1] % 3 == 0) {
                    // If the player has already taken this fork, the opponent follows the same
                    // branch. Otherwise its own lateral side decides. The choice is written to
                    // column 1 for advancePlayer.
                    switch (forkBranches[opponentStats[0]][0]) {
                        case -1:
                            opponentStats[1]++;
                            forkBranches[opponentStats[0]][1] = -1;
                            break;
                        case 0:
                            if (opponentCar[2] < 0) {
                                opponentStats[1]++;
                                forkBranches[opponentStats[0]][1] = -1;
                                break;
                            }
                            opponentStats[1] += 2;
                            forkBranches[opponentStats[0]][1] = 1;
                            break;
                        case 1:
                            opponentStats[1] += 2;
                            forkBranches[opponentStats[0]][1] = 1;
                            break;
                        default:
                            break;
                    }
                    opponentStats[0]++;
                    return;
                }
                opponentStats[1] = (byte) (opponentStats[0] * 3);
            }
        }
    }

    /**
     * Moves the player through segments like advanceOpponent. It also detects the branches
     * splitting and the approach to a fork. At a fork the lateral sign chooses the branch: 0 or
     * left goes one block on, right goes two on.
     */
    private static void advancePlayer() {
        tmp = segmentLengths[level][playerStats[1]][playerStats[2]] * 1000;
        if (distance <= tmp) {
            // On the first segment after a fork where the two cars took different branches, the
            // opponent is hidden. If the player then covers 3000 units into the segment, the race
            // ends with result 4.
            if (playerStats[2] == 0 && forkBranches[lastBlock][0] != forkBranches[lastBlock][1] && forkBranches[lastBlock][1] != 0 && playerStats[0] != 0) {
                showOpponent = false;
                if (distance >= 3000) {
                    phase = 3;
                    raceResult = 4;
                }
            }
            // On the last segment of a block with marker 2, the fork view is enabled. branchLabel
            // names the opponent's branch if it has already chosen. Otherwise, while the opponent
            // is ahead, branchLabel is set from its current side and kept after that.
            if (playerStats[2] == segmentLengths[level][playerStats[1]].length - 1 && trackData[playerStats[1]][playerStats[2]][7] == 2) {
                atFork = true;
                skipStart = true;
                if (forkBranches[playerStats[0]][1] != 0) {
                    branchLabel = forkBranches[playerStats[0]][1] <= 0 ? (byte) 0 : (byte) 1;
                    return;
                }
                if (opponentGap > 0) {
                    if (branchLabel > -1) {
                        return;
                    }
                    branchLabel = opponentCar[2] < 0 ? (byte) 0 : (byte) 1;
                    return;
                }
                branchLabel = -1;
                return;
            }
        } else {
            branchLabel = -1;
            distance -= tmp;
            playerStats[2]++;
            if (playerStats[2] >= segmentLengths[level][playerStats[1]].length) {
                playerStats[2] = 0;
                if (playerStats[1] % 3 == 0) {
                    if (playerCar[2] <= 0) {
                        playerStats[1]++;
                        forkBranches[playerStats[0]][0] = -1;
                        pushRightObject = true;
                    } else {
                        playerStats[1] += 2;
                        forkBranches[playerStats[0]][0] = 1;
                        pushLeftObject = true;
                    }
                    // lastBlock records which fork the player just passed, so the check above
                    // compares the two cars' choices for that fork.
                    lastBlock = playerStats[0];
                    playerStats[0]++;
                    return;
                }
                playerStats[1] = (byte) (playerStats[0] * 3);
            }
        }
    }

    /**
     * Step = speed × frameDelta / 36. Speed 90 over 40 ms gives 100, subtracted from remaining and
     * added to covered. The step is returned and also left in tmp.
     */
    private static int moveCarDistance(short[] speedArr, int[] posArr) {
        tmp = speedArr[0] * frameDelta / 36;
        posArr[0] -= tmp;
        posArr[1] += tmp;
        return tmp;
    }

    /**
     * Applies one frame of physics to either car. During knockback, speed changes by state[5] per
     * unit minus 1 and the car is pushed sideways. Otherwise speed rises 2 per unit, plus 2 each
     * time the counter reaches state[11]. The accel argument is then added to the lateral offset,
     * and speed and offset are clamped to 0..pos[1] and lo..hi.
     */
    private static void updatePhysics(byte[] state, short[] pos, byte accel, short lo, short hi) {
        if (state[3] > 0) {
            pos[0] += (short) (state[5] * unitTime - 1);
            pos[2] += state[4];
            state[3]--;
            state[7] = 0;
        } else {
            pos[0] += (short) (2 * unitTime);
            // A counter of 0 with interval 120 gives the extra 2 on the 121st normal frame, after
            // which the counter restarts.
            if (state[7] >= state[11]) {
                pos[0] += 2;
                state[7] = 0;
            } else {
                state[7]++;
            }
        }
        pos[2] += accel;
        if (pos[0] > pos[1]) {
            pos[0] = pos[1];
        } else if (pos[0] < 0) {
            pos[0] = 0;
        }
        if (pos[2] < lo) {
            pos[2] = lo;
        } else {
            if (pos[2] > hi) {
                pos[2] = hi;
            }
        }
    }

    /**
     * Returns -1, 0 or 1 as the opponent's lateral move for this frame. It holds still while
     * visible traffic is between it and the horizon. Behind the player it moves toward the
     * player's lateral position; ahead of the player it heads for the current steerTable target.
     */
    private static byte chooseSteer() {
        if (traffic[1] <= horizonDistance && traffic[1] > opponentGap) {
            return 0;
        }
        if (opponentGap < 0) {
            tmpByte = playerCar[2] < opponentCar[2] ? (byte) -1 : (byte) 1;
        } else {
            if (opponentCar[2] == steerTable[steerTarget]) {
                // Reaching a target exactly moves to the next one. Near the end of the table the
                // index restarts at 3 plus the parity of the player's offset.
                steerTarget = steerTarget < steerTable.length - 2 ? (byte) (steerTarget + 1) : (byte) (3 + playerCar[2] % 2);
            }
            tmpByte = opponentCar[2] > steerTable[steerTarget] ? (byte) -1 : (byte) 1;
        }
        return tmpByte;
    }

    /**
     * Draws the frame: panorama, sign, ahead sprites, fire, car, smoke and dust, behind sprites,
     * then the HUD patches and texts. Waiting for redraw skips it. Digit areas are redrawn by
     * first drawing their patch, which erases the old digits.
     */
    private static void render() {
        if (TextRenderer.redraw) {
            return;
        }
        // On the first frame the full GUI and title are drawn once and the GUI image is released.
        // hitsChanged is forced so the hits counter appears.
        if (firstFrame) {
            TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            TextRenderer.graphics.drawImage(guiImage, overlayPositions[0][0], overlayPositions[0][1], Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, hudTexts[1], TextRenderer.fontRaceText, 1, titlePosition[0], titlePosition[1], titlePosition[2]);
            guiImage = null;
            hitsChanged = true;
            firstFrame = false;
            TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
        }
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
        TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
        for (idxK = 0; idxK < panoramaAngles.length; idxK++) {
            // Each panorama sits at its angle minus heading and is drawn a second time 360 further
            // to cover the wrap. With heading 300, image 0 falls at -300 (not drawn) and again at
            // 60.
            panoramaX = panoramaAngles[idxK] - heading;
            if (panoramaX < TextRenderer.screenWidth && (panoramaWidth + panoramaX) >= 0) {
                TextRenderer.graphics.drawImage(panoramaImages[idxK], panoramaX, sceneY + horizonRise, Graphics.TOP | Graphics.LEFT);
            }
            panoramaX += 360;
            if (panoramaX < TextRenderer.screenWidth && panoramaX >= 0) {
                TextRenderer.graphics.drawImage(panoramaImages[idxK], panoramaX, sceneY + horizonRise, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (showSign) {
            // trackData field 7 picks the arrow frame for the current segment; negative values
            // show no sign.
            idxK = trackData[playerStats[1]][playerStats[2]][7];
            if (idxK > -1) {
                TextRenderer.graphics.setClip(arrowRects[idxK][4], signPosition[1], arrowRects[idxK][0], arrowRects[idxK][1]);
                TextRenderer.graphics.drawImage(arrowImage, arrowRects[idxK][4] - arrowRects[idxK][2], signPosition[1] - arrowRects[idxK][3], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (lastAhead >= 0) {
            for (idxK = 0; idxK <= lastAhead; idxK++) {
                if (spriteImages[farSprites[aheadOrder[idxK]][1]] != null) {
                    TextRenderer.graphics.setClip(farSprites[aheadOrder[idxK]][2], farSprites[aheadOrder[idxK]][3], farSprites[aheadOrder[idxK]][4], farSprites[aheadOrder[idxK]][5]);
                    TextRenderer.graphics.drawImage(spriteImages[farSprites[aheadOrder[idxK]][1]], farSprites[aheadOrder[idxK]][6], farSprites[aheadOrder[idxK]][7], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (fireTimer <= 0) {
            TextRenderer.drawImageClipped(TextRenderer.graphics, spriteImages[8], fireRect);
            fireTimer++;
        }
        TextRenderer.graphics.setClip(playerCar[3], playerCar[4], carDims[carPose][1], carDims[carPose][2]);
        TextRenderer.graphics.drawImage(carImages[carDims[carPose][0]], playerCar[5], playerCar[6], Graphics.TOP | Graphics.LEFT);
        if (smokeFrame < 2) {
            TextRenderer.graphics.setClip(smokeX, smokeY, smokeFrames[smokeFrame][0], smokeFrames[smokeFrame][1]);
            TextRenderer.graphics.drawImage(smokeImage, smokeX - smokeFrames[smokeFrame][2], smokeY - smokeFrames[smokeFrame][3], Graphics.TOP | Graphics.LEFT);
        }
        if (dustFrame < 2) {
            TextRenderer.graphics.setClip(dustX, dustY, dustFrames[dustFrame][0], dustFrames[dustFrame][1]);
            TextRenderer.graphics.drawImage(dustImage, dustX - dustFrames[dustFrame][2], dustY - dustFrames[dustFrame][3], Graphics.TOP | Graphics.LEFT);
        }
        if (lastBehind >= 0) {
            for (idxK = 0; idxK <= lastBehind; idxK++) {
                TextRenderer.graphics.setClip(farSprites[behindOrder[idxK]][2], farSprites[behindOrder[idxK]][3], farSprites[behindOrder[idxK]][4], farSprites[behindOrder[idxK]][5]);
                TextRenderer.graphics.drawImage(spriteImages[farSprites[behindOrder[idxK]][1]], farSprites[behindOrder[idxK]][6], farSprites[behindOrder[idxK]][7], Graphics.TOP | Graphics.LEFT);
            }
        }
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[5], sceneRects[5]);
        TextRenderer.drawText(TextRenderer.graphics, remainingDigits, TextRenderer.fontHudDigits, 1, remainingPosition[0], remainingPosition[1], remainingPosition[2]);
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[2], sceneRects[2]);
        for (idxK = 0; idxK < 4; idxK++) {
            TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.timeDigits[idxK], TextRenderer.fontCounterDigits, 1, timePositions[idxK], timePositions[4], 0);
        }
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[3], sceneRects[3]);
        TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.digitsOf(playerCar[0]), TextRenderer.fontSpeedDigits, 3, overlayPositions[3][0], overlayPositions[3][1], 2);
        // The rank box is redrawn only when rank changes. In first place the two badge patches
        // swap rectangles, so the player's badge and the opponent's change places.
        if (rankPos != rankPrev) {
            rankPrev = rankPos;
            TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[6], sceneRects[6]);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, new byte[]{rankPos}, TextRenderer.fontHudDigits, 1, sceneRects[6][2], sceneRects[6][3] + TextRenderer.glyphHeights[TextRenderer.fontHudDigits], 0);
            if (rankPrev == 1) {
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[8], sceneRects[9]);
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[9], sceneRects[8]);
            } else {
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[8], sceneRects[8]);
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[9], sceneRects[9]);
            }
        }
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[7], sceneRects[7]);
        TextRenderer.drawTextSpaced(TextRenderer.graphics, gapDigits, TextRenderer.fontHudDigits, 1, gapPosition[0], gapPosition[1], gapPosition[2]);
        if (hitsChanged) {
            TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[4], sceneRects[4]);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.digitsOf(playerStats[8]), TextRenderer.fontCounterDigits, 2, overlayPositions[4][0], overlayPositions[4][1], 0);
            hitsChanged = false;
        }
        if (branchLabel >= 0) {
            TextRenderer.drawTextSpaced(TextRenderer.graphics, hudTexts[2 + branchLabel], TextRenderer.fontRaceBold, 1, branchLabelPosition[0], branchLabelPosition[1], branchLabelPosition[2]);
        }
        // While paused the entry with font 1 and spacing 4 marks the highlighted choice, and
        // nothing below is drawn.
        if (TextRenderer.pauseState > -1) {
            TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            if (TextRenderer.pauseState == 0) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, buttonTexts[0], 1, 4, buttonAPosition[0], buttonAPosition[1], buttonAPosition[2]);
                TextRenderer.drawTextSpaced(TextRenderer.graphics, buttonTexts[1], 0, 1, buttonBPosition[0], buttonBPosition[1], buttonBPosition[2]);
                return;
            } else {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, buttonTexts[0], 0, 1, buttonAPosition[0], buttonAPosition[1], buttonAPosition[2]);
                TextRenderer.drawTextSpaced(TextRenderer.graphics, buttonTexts[1], 1, 4, buttonBPosition[0], buttonBPosition[1], buttonBPosition[2]);
            }
            return;
        }
        if (showCountdown) {
            if (countdownStep >= 0 && countdownStep <= 3) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, statusTexts[countdownStep], 1, 1, countdownPosition[0], countdownPosition[1], countdownPosition[2]);
                // elapsedTime grows only once racing starts, so the last countdown text stays on
                // screen for the first 800 ms of the race.
                if (elapsedTime > 800) {
                    showCountdown = false;
                } else {
                    faceFrame = 0;
                }
                portraitDirty = countdownStep > 1;
            }
        }
        // A face frame is drawn once and then cleared to -1; code elsewhere sets faceFrame again
        // to redraw the face.
        if (faceFrame > -1) {
            if (TSU.Player_Data[17] < 6) {
                TextRenderer.graphics.setClip(facePosition[0], facePosition[1], faceFrames[faceFrame][0], faceFrames[faceFrame][1]);
                TextRenderer.graphics.drawImage(faceImage, facePosition[0] - faceFrames[faceFrame][2], facePosition[1] - faceFrames[faceFrame][3], Graphics.TOP | Graphics.LEFT);
                faceFrame = -1;
            }
        }
        if (phase == 2) {
            return;
        }
        if (phase == 0) {
            TextRenderer.drawTextSpaced(TextRenderer.graphics, hudTexts[0], 1, 1, promptPosition[0], promptPosition[1], promptPosition[2]);
            // The player name switches between fonts 1 and 0 every half second.
            if ((System.currentTimeMillis() % 1000) < 500) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.playerName, 1, 1, namePosition[0], namePosition[1], namePosition[2]);
            } else {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.playerName, 0, 1, namePosition[0], namePosition[1], namePosition[2]);
            }
            menuShown = true;
            portraitDirty = true;
        }
        // The opponent portrait is drawn from the level's rectangle. The return skips the result
        // label on that frame.
        if (portraitDirty) {
            TextRenderer.graphics.setClip(portraitPosition[0], portraitPosition[1], portraitRects[TSU.Player_Data[17]][0], portraitRects[TSU.Player_Data[17]][1]);
            TextRenderer.graphics.drawImage(portraitImage, portraitPosition[0] - portraitRects[TSU.Player_Data[17]][2], portraitPosition[1] - portraitRects[TSU.Player_Data[17]][3], Graphics.TOP | Graphics.LEFT);
            portraitDirty = false;
            return;
        }
        if (phase == 3) {
            // The result label blinks: for animFrame 0 to 5 it shows label 5, and for 6 to 10 the
            // label for raceResult.
            if (animFrame <= 5) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, labelTexts[5], 1, 1, finishPosition[0], finishPosition[1], finishPosition[2]);
                return;
            }
            TextRenderer.drawTextSpaced(TextRenderer.graphics, labelTexts[raceResult], 1, 1, finishPosition[0], finishPosition[1], finishPosition[2]);
        }
    }
}
