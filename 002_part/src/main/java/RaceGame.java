import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame extends TextRenderer {

    private static String dataPath = "/Data/Game/";

    private static short[][][] rightRoadColors;
    private static short[][][] leftRoadColors;
    private static short[][][] leftEdgePoints;
    private static short[][][] rightEdgePoints;
    private static short[][][] speedTable;
    private static byte[][][] spriteData;
    private static byte[][][] trackData;
    private static byte[][][] segmentLengths;
    private static short[][] hudSizes;
    private static short[][] imageSizes;
    private static short[][] overlaySizes;
    private static short[][] carDims;
    private static short[][] segmentCounts;
    private static short[][] sidePanelsA;
    private static short[][] sidePanelsB;
    private static short[][] panelBoxes;
    private static short[][] bannerRects;
    private static short[][] laneState;
    private static short[][] spriteList;
    private static short[][] spriteListB;
    private static short[][] roadsideObjects;
    private static byte[][] statusTexts;
    private static byte[][] buttonTexts;
    private static byte[][] hudTexts;
    private static byte[][] labelTexts;
    private static byte[][] npcDisData;
    private static byte[][] segmentCountBytes;
    private static byte[][] lineOffsets;
    private static byte[][] roadIndexTable;
    private static byte[][] carRowLengths;
    private static byte[][] forkBranches = new byte[3][2];
    private static byte[][] laneMarkers;
    private static byte[][] npcOffsets;
    private static byte[][] carOffsets;
    private static Image[] panoramaImages;
    private static Image[] sceneImages;
    private static Image[] carImages;
    private static Image[] spriteImages;
    private static Graphics[] sceneGraphics;
    private static int[] playerPosition = new int[2];
    private static int[] opponentPosition = new int[2];
    private static int[] carBaseSpeeds;
    private static long[] roadBitmaps;
    private static short[] hudPosition;
    private static short[] sceneOffset;
    private static short[] sceneOffset2;
    private static short[] scorePosition;
    private static short[] lapPosition;
    private static short[] menuPosition;
    private static short[] speedPosition;
    private static short[] pausePosition;
    private static short[] startPosition;
    private static short[] finishPosition;
    private static short[] buttonAPosition;
    private static short[] buttonBPosition;
    private static short[] rankPosition;
    private static short[] roadWidths;
    private static short[] roadOffsets;
    private static short[] roadLimits;
    private static short[] roadEdges;
    private static short[] panoramaAngles;
    private static short[] startHeadings;
    private static short[] playerCar = new short[7];
    private static short[] opponentCar = new short[3];
    private static short[] maxSpeeds;
    private static short[] timePositions;
    private static short[] effectRect;
    private static short[] timings;
    private static short[] riseTable;
    private static byte[] roadBuffer;
    private static byte[] roadJitter;
    private static byte[] laneOffsets;
    private static byte[] carFlags;
    private static byte[] carHalfWidths;
    private static byte[] playerStats = new byte[12];
    private static byte[] opponentStats = new byte[12];
    private static byte[] gearSpeeds;
    private static byte[] steerTable;
    private static byte[] offsetTableA;
    private static byte[] offsetTableB;
    private static byte[] speedDigits;
    private static byte[] distanceDigits;
    private static byte[] rowHalfWidths;
    private static byte[] segmentIds;
    private static byte[] laneSegIds;
    private static byte[] randomTable;
    private static byte[] sortedSprites;
    private static byte[] sortedSprites2;
    private static byte[] spriteOrder;
    private static Image hudImage;
    private static Image tempImage;
    private static Image pauseImage;
    private static Image dustImage;
    private static Image arrowImage;
    private static Image smokeImage;
    private static Image signImage;
    private static long prevTime;
    private static long lastTime;
    private static long bitMask;
    private static int panoramaWidth;
    private static int elapsedTime;
    private static int timeLimit;
    private static int frameDelta;
    private static int unitTime;
    private static int countdown;
    private static int finishLine;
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
    private static int panelX;
    private static int panelY;
    private static int xLeftBound;
    private static int xRightBound;
    private static int downCount;
    private static int upCount;
    private static int spriteCount;
    private static short maxX;
    private static short trackWidth;
    private static short halfWidth;
    private static short leftLimit;
    private static short rightLimit;
    private static short lowCut;
    private static short highCut;
    private static short clipLeft;
    private static short clipRight;
    private static short rankId;
    private static short roadPos;
    private static short maxY;
    private static short minY;
    private static short roadSpan;
    private static short segmentStep;
    private static short stepFine;
    private static short randMax;
    private static short doubleStart;
    private static byte scanIdx;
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
    private static int tmpX;
    private static int xLeft;
    private static int xRight;
    private static int randVal;
    private static short scratchShort;
    private static byte laneCount;
    private static byte laneRange;
    private static byte widthA;
    private static byte halfWidth2;
    private static byte prevCountdownStep;
    private static byte countdownStep;
    private static byte phase;
    private static byte trackIndex;
    private static byte segCount;
    private static byte topBit;
    private static byte laneBitCount;
    private static byte laneIdxMax;
    private static byte laneBase;
    private static byte sceneY;
    private static byte stepIdx;
    private static byte hillIndex;
    private static byte hillIndexMax;
    private static byte randIdx;
    private static byte stepDir;
    private static byte carIndex;
    private static byte startOffset;
    private static byte npcSteer;
    private static byte turnIdx;
    private static byte turnDir;
    private static byte laneSlot;
    private static byte overtakeDir;
    private static byte lastBlock;
    private static byte laneMax;
    private static byte laneMin;
    private static byte laneCap;
    private static byte panelPhase;
    private static byte panelTimer;
    private static byte animFrame;
    private static byte sideState;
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
    private static byte brakeOffset;
    private static byte delayCounter;
    private static byte rankPos;
    private static byte rankPrev;
    private static byte scrollY;
    private static byte pitchDiv;
    private static byte lineRowOffset;
    private static byte laneSel;
    private static byte carVariant;
    private static byte spriteIdx;
    private static byte spriteCountL;
    private static byte laneNumber;
    private static byte laneTotal;
    private static byte npcHalfWidth;
    private static byte collisionDir;
    private static byte bonusCount;
    private static byte brakeAmount;
    private static byte hitsLeft;
    private static byte panelShown;
    private static byte carSelector;
    private static boolean hudRefresh;
    private static boolean firstFrame;
    private static boolean startBanner2;
    private static boolean menuShown;
    private static boolean skipStart;
    private static boolean spawning;
    private static boolean spawnPending;
    private static boolean turnedFlag;
    private static boolean drawRoadFlag;
    private static boolean pendingSide;
    private static boolean overtaking;
    private static boolean overtakeLeft;
    private static boolean overtakeRight;
    private static boolean showSign;
    private static boolean sortChanged;
    private static boolean showScoreUpdate;
    private static boolean soundOn;
    private static boolean audioStarted;

    public static final void startGame() {
        loadTrackData();
        loadImages();
        TextRenderer.redraw = true;
    }

    public static final void startRace() {
        System.gc();
        TextRenderer.redraw = true;
        InputCanvas.ready = true;
        InputCanvas.clearKeys();
        soundOn = TSU.Player_Data[1] > 0;
        // Two scenery sets alternate across the seven races; even race numbers use set 0 and odd
        // ones set 1.
        trackIndex = (byte) (TSU.Player_Data[17] % 2);

        switch (TSU.Player_Data[17]) {
            case 0:
                opponentStats[6] = 0;
                carVariant = 0;
                break;
            case 1:
                opponentStats[6] = 0;
                carVariant = 1;
                break;
            case 2:
                opponentStats[6] = 0;
                carVariant = 2;
                break;
            case 3:
                opponentStats[6] = 1;
                carVariant = 0;
                break;
            case 4:
                opponentStats[6] = 1;
                carVariant = 1;
                break;
            case 5:
                opponentStats[6] = 1;
                carVariant = 2;
                break;
            case 6:
                opponentStats[6] = 2;
                carVariant = 0;
                break;
        }

        carSelector = TSU.Player_Data[2];
        // Player_Data[2] sets the difficulty: it fixes the number of hits the player starts with
        // (playerStats[8]) and how often the spawned object is the bike kind.
        if (carSelector == 1) {
            hitsLeft = 5;
            playerStats[8] = 25;
        } else if (carSelector == 2) {
            hitsLeft = 3;
            playerStats[8] = 30;
        } else {
            hitsLeft = 10;
            playerStats[8] = 35;
        }

        loadRaceImages();
        loadTrackSprites();
        resetRace();
        InputCanvas.ready = false;
        SoundPlayer.initSoundsWithLoops(TextRenderer.midlet, new int[]{3}, new String[]{"audio/midi"}, new int[]{1});
    }

    public final void update() {
        // If more than 2 seconds pass between updates, the game forces the pause menu open, so the
        // clock does not jump after a suspend.
        if ((System.currentTimeMillis() - lastTime) > 2000) {
            TextRenderer.pauseState = 0;
            lastTime = System.currentTimeMillis();
        }
        if (InputCanvas.hashPressed) {
            if (TextRenderer.pauseState < 0) {
                TextRenderer.pauseState = 0;
            }
        }

        // While paused, only menu input is handled and the scene is redrawn. The return skips the
        // frame timing, so time spent paused is not added to elapsedTime.
        if (TextRenderer.pauseState > -1) {
            if (phase != 0) {
                checkStartInput();
                if (TextRenderer.pauseState > -1) {
                    drawScene();
                    render();
                    return;
                }
            } else {
                // There is no pause menu during the intro phase; pauseState is cleared instead.
                TextRenderer.pauseState = -1;
            }
        }
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        // The frame delta in milliseconds drives all movement. Many values are scaled by delta/40
        // or delta/36, so a 40 ms frame counts as one unit.
        frameDelta = (int) (lastTime - prevTime);
        switch (phase) {
            case 0: {
                TextRenderer.redraw = false;
                updateMenu();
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
                drawScene();
                updateFinish();
                break;
            }
        }
        render();
    }

    private static void loadTrackData() {
        effectRect = new short[4];
        carRowLengths = new byte[][]{new byte[17], new byte[19], new byte[20], new byte[21], new byte[24], new byte[24],
                new byte[26], new byte[23], new byte[23], new byte[24], new byte[25], new byte[23], new byte[27],
                new byte[26], new byte[31], new byte[31], new byte[29], new byte[27], new byte[26], new byte[24],
                new byte[26], new byte[28], new byte[25], new byte[23], new byte[24], new byte[21], new byte[21]};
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
        hudSizes = new short[][]{new short[4], new short[4], new short[4], new short[4], new short[4], new short[4], new short[4]};
        imageSizes = new short[][]{new short[4], new short[4], new short[4], new short[4], new short[4],
            new short[4], new short[4], new short[4], new short[4], new short[4]};
        overlaySizes = new short[][]{new short[2], new short[2], new short[2], new short[2], new short[2]};
        sidePanelsA = new short[][]{new short[6], new short[6]};
        sidePanelsB = new short[][]{new short[6], new short[6]};
        bannerRects = new short[][]{new short[5], new short[5], new short[5],
            new short[5], new short[5]};
        panelBoxes = new short[][]{new short[3], new short[3]};
        speedTable = new short[][][]{{new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]},
                                     {new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]},
                                     {new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]}};
        laneMarkers = new byte[][]{new byte[5], new byte[7], new byte[7],
                            new byte[4], new byte[7], new byte[7], new byte[7]};
        npcOffsets = new byte[][]{new byte[4], new byte[4], new byte[4]};
        carOffsets = new byte[][]{new byte[4], new byte[4], new byte[4]};
        segmentCounts = new short[][]{new short[4], new short[7], new short[7], new short[4],
            new short[7], new short[7], new short[7]};
        roadIndexTable = new byte[][]{new byte[17], new byte[15], new byte[15], new byte[16], new byte[16], new byte[17], new byte[17]};
        segmentIds = new byte[51];
        laneSegIds = new byte[17];
        randomTable = new byte[36];
        startHeadings = new short[7];
        timePositions = new short[5];
        maxSpeeds = new short[7];
        hudPosition = new short[2];
        rowHalfWidths = new byte[51];
        carFlags = new byte[2];
        gearSpeeds = new byte[3];
        offsetTableA = new byte[7];
        offsetTableB = new byte[7];
        try {
            TSU.openResource(TextRenderer.midlet, dataPath + "gam_dat_k700.dat");
            TSU.readBytes2D(carRowLengths);
            TSU.readBytes2D(spriteData[1]);
            TSU.readBytes2D(spriteData[2]);
            TSU.readBytes2D(spriteData[5]);
            TSU.readBytes2D(spriteData[6]);
            TSU.readBytes2D(spriteData[7]);
            TSU.readBytes2D(spriteData[8]);
            TSU.readShorts3D(rightRoadColors);
            TSU.readShorts3D(leftRoadColors);
            TSU.readBytes3D(segmentLengths);
            TSU.readShorts2D(hudSizes);
            TSU.readShorts2D(imageSizes);
            TSU.readShorts2D(overlaySizes);
            TSU.readShorts2D(sidePanelsA);
            TSU.readShorts2D(sidePanelsB);
            TSU.readShorts2D(bannerRects);
            TSU.readShorts2D(panelBoxes);
            TSU.readShorts3D(speedTable);
            TSU.readBytes2D(laneMarkers);
            TSU.readBytes2D(npcOffsets);
            TSU.readBytes2D(carOffsets);
            TSU.readShorts2D(segmentCounts);
            TSU.readBytes2D(roadIndexTable);
            TSU.readByteArray(segmentIds);
            TSU.readByteArray(laneSegIds);
            TSU.readByteArray(randomTable);
            TSU.readShortArray(startHeadings);
            TSU.readShortArray(timePositions);
            TSU.readShortArray(maxSpeeds);
            TSU.readShortArray(hudPosition);
            TSU.readByteArray(rowHalfWidths);
            TSU.readByteArray(carFlags);
            TSU.readByteArray(gearSpeeds);
            TSU.readByteArray(offsetTableA);
            TSU.readByteArray(offsetTableB);
            TSU.closeResource();
        } catch (Throwable e) {
        }

        // Records each segment's length (the size of its inner array) as a byte. This works only
        // while no segment holds more than 127 entries.
        segmentCountBytes = new byte[segmentLengths.length][];
        for (idxA = 0; idxA < segmentCountBytes.length; idxA++) {
            segmentCountBytes[idxA] = new byte[segmentLengths[idxA].length];
        }
        for (idxA = 0; idxA < segmentCountBytes.length; idxA++) {
            for (idxB = 0; idxB < segmentCountBytes[idxA].length; idxB++) {
                segmentCountBytes[idxA][idxB] = (byte) segmentLengths[idxA][idxB].length;
            }
        }
        carBaseSpeeds = new int[]{432500, 752000, 742000, 621000, 785000, 868000, 973000};
        carDims = new short[7][7];
        carHalfWidths = new byte[carDims.length];
        try {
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
            timings = new short[6];
            laneCount = (byte) imageSizes[0][1];
            widthA = (byte) imageSizes[1][0];
            laneRange = (byte) imageSizes[1][1];
            halfWidth2 = (byte) (widthA / 2);
            laneNumber = 5;
            laneTotal = (byte) (laneNumber * 2);
            segCount = (byte) (laneCount - 1);
            topBit = (byte) (segCount - 1);
            startOffset = -35;
            timeLimit = 420000;
            maxX = 20000;
            laneMax = 3;
            laneMin = 0;
            laneCap = 6;
            roadPeriod = 27;
            laneBitCount = 17;
            laneIdxMax = (byte) (laneBitCount - 1);
            laneBase = (byte) (laneRange - laneBitCount);
            pitchDiv = 5;
            lineRowOffset = 12;
            laneSel = 5;
            maxY = 10;
            minY = -300;
            bonusCount = -1;
            brakeAmount = 4;
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
        spriteImages = new Image[9];
        carImages = new Image[3];
        panoramaImages = new Image[4];
        riseTable = new short[]{(short) TextRenderer.halfWidth, 146, 1};
        sceneY = 71;
        sceneOffset = new short[]{53, 25};
        sceneOffset2 = new short[]{(short) TextRenderer.halfWidth, (short) (sceneY + 20)};
        scorePosition = new short[]{92, 14, 2};
        lapPosition = new short[]{(short) TextRenderer.halfWidth, (short) (overlaySizes[2][1] - 2), 1};
        startPosition = new short[]{40, 110, 0};
        menuPosition = new short[]{8, 31, 0};
        pausePosition = new short[]{40, 110, 0};
        finishPosition = new short[]{40, 110, 0};
        buttonAPosition = new short[]{(short) TextRenderer.halfWidth, 95, 1};
        buttonBPosition = new short[]{(short) TextRenderer.halfWidth, 125, 1};
        speedPosition = new short[]{43, 53, 2};
        rankPosition = new short[]{2, 90};
        for (idxA = 0; idxA < bannerRects.length; idxA++) {
            // Turns the stored banner x values from relative offsets into screen coordinates.
            // Because it uses +=, the data must be loaded only once before this runs.
            bannerRects[idxA][4] += sceneOffset2[0];
        }
        roadWidths = new short[segCount];
        roadOffsets = new short[segCount];
        roadJitter = new byte[segCount];
        laneOffsets = new byte[segCount];
        roadLimits = new short[segCount];
        roadEdges = new short[laneBitCount];
        panoramaAngles = new short[panoramaImages.length];
        laneState = new short[laneBitCount][2];
        spriteList = new short[(3 + 2 * laneNumber)][8];
        spriteListB = new short[(3 + 2 * laneNumber)][8];
        sortedSprites = new byte[spriteList.length];
        sortedSprites2 = new byte[spriteList.length];
        spriteOrder = new byte[spriteListB.length];
        roadsideObjects = new short[laneNumber * 2][4];
        roadBuffer = new byte[segCount * 2];
        try {
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "LineL.dat", roadBuffer);
            for (int idx = 0; idx < segCount; idx++) {
                // Masks with 0xff so widths from 128 to 255 come out positive; the raw byte -1
                // becomes 255.
                roadWidths[idx] = (short) (0xff & roadBuffer[idx]);
            }
            int src = segCount;
            for (int idx = 0; idx < segCount; idx++) {
                roadJitter[idx] = roadBuffer[src];
                // A row's full span is its width plus the jitter on both sides. For width 40 and
                // jitter 3 that is 46, and the left start is -(40/2) - 3 = -23, so the span stays
                // centred on 0.
                roadOffsets[idx] = (short) (roadBuffer[src] * 2 + roadWidths[idx]);
                laneOffsets[idx] = (byte) (-(roadWidths[idx] / 2) - roadBuffer[src]);
                src++;
            }
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "DisR_F.dat", roadBuffer);
            // big-endian 16-bit distances
            int readIdx = 0;
            int writeIdx = 0;
            // readIdx advances by two per pass, so roadBuffer must hold exactly segCount * 2 bytes
            // or the last value is read half-filled.
            while (readIdx < roadBuffer.length) {
                // Builds each 16-bit value high byte first. The low byte is masked with 0xff so a
                // byte of 0x80 or above adds 128..255 rather than a negative number; for example
                // bytes 0x01, 0xF4 give 256 + 244 = 500.
                roadLimits[writeIdx] = (short) (roadBuffer[readIdx++] << 8);
                roadLimits[writeIdx] += (0xff & roadBuffer[readIdx++]);
                writeIdx++;
            }
            roadBuffer = null;
            roadBuffer = new byte[laneBitCount * 2];
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "DisR_R.dat", roadBuffer);
            readIdx = 0;
            writeIdx = 0;
            while (readIdx < roadBuffer.length) {
                roadEdges[writeIdx] = (short) (roadBuffer[readIdx++] << 8);
                roadEdges[writeIdx] += (0xff & roadBuffer[readIdx++]);
                writeIdx++;
            }
            finishLine = roadLimits[0];
            doubleStart = (short) (finishLine * 2);
            // Extends the first near-edge distance by one step past its neighbour. For example
            // edges 100 and 80 give 100 + 20 = 120.
            trackStart = roadEdges[0] + (roadEdges[0] - roadEdges[1]);
            // Extends the last far limit by one step in the same way, so a sprite between the last
            // two recorded rows still maps to a row.
            startLine = roadLimits[roadLimits.length - 1] + (roadLimits[roadLimits.length - 1] - roadLimits[roadLimits.length - 2]);
            trackEnd = roadEdges[roadEdges.length - 1];
            scanIdx = 0;
            // Scans forward to the first negative entry of roadLimits and leaves scanIdx on it,
            // which is then overwritten with 0. The scan has no length bound, so the data must
            // contain a negative entry or the loop runs past the array. scanIdx then serves as the
            // row offset from the horizon in the layout values below.
            while (roadLimits[scanIdx++] >= 0) {
            }
            scanIdx--;
            roadLimits[scanIdx] = 0;
            turnEnd = trackEnd * 3 / 4;
            turnStart = roadEdges[laneSel];
            roadBuffer = null;
            npcDisData = new byte[2][7];
            TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "npc_0_dis.dat", npcDisData);
            tmpByte = npcDisData[1][5];
            npcDisData = (byte[][]) null;
            trackWidth = roadWidths[scanIdx];
            halfWidth = (short) (trackWidth / 2);
            leftLimit = (short) (-halfWidth + tmpByte);
            rightLimit = (short) (halfWidth - tmpByte);
            lowCut = (short) (-halfWidth + 5);
            highCut = (short) (halfWidth - 5);
            clipLeft = (short) (-halfWidth - 9);
            clipRight = (short) (halfWidth + 9);
            leftEdgePoints = new short[2][segCount][2];
            rightEdgePoints = new short[2][segCount][2];
            roadSpan = (short) (finishLine - trackStart);
            // Splits the visible span into laneNumber equal gaps, so the opponents of each side
            // start evenly spaced. stepFine is one hundredth of a gap and is scaled by a random
            // table value in resetRace.
            segmentStep = (short) (roadSpan / laneNumber);
            stepFine = (short) (segmentStep / 100);
            // random lateral targets the opponent steers towards
            steerTable = new byte[30];
            int fill = 0;
            // Consumes 30 values from the random table at load time, which also advances randSeed
            // before the race starts.
            while (fill < steerTable.length) {
                scratchShort = (short) (trackWidth * nextRandom() / 100);
                // Values above halfWidth are shifted down by halfWidth and kept positive; smaller
                // values are negated. Every entry then falls on one side or the other of the
                // centre line.
                scratchShort = (short) (scratchShort > halfWidth ? scratchShort - halfWidth : -scratchShort);
                // Pulls targets at or beyond the limits back by 3, so the opponent steering
                // towards them never reaches the lane edge exactly.
                if (scratchShort <= leftLimit) {
                    scratchShort = (short) (leftLimit + 3);
                } else if (scratchShort >= rightLimit) {
                    scratchShort = (short) (rightLimit - 3);
                }
                steerTable[fill++] = (byte) scratchShort;
            }
            effectRect[2] = (short) (TextRenderer.halfWidth - spriteData[8][0][0] / 2);
            effectRect[3] = (short) (overlaySizes[2][1] + scanIdx + spriteData[8][0][3]);
            effectRect[0] = (short) spriteData[8][0][0];
            effectRect[1] = (short) spriteData[8][0][1];
            for (int idx = 0; idx < sidePanelsA.length; idx++) {
                // These also use += on loaded data. Running this block twice would shift the
                // panels twice.
                sidePanelsA[idx][5] += (short) (overlaySizes[2][1] + scanIdx - sidePanelsA[idx][1] + 1);
                sidePanelsA[idx][4] += (short) TextRenderer.halfWidth;
            }
            for (int idx = 0; idx < sidePanelsA.length; idx++) {
                sidePanelsB[idx][5] += overlaySizes[2][1] + scanIdx - sidePanelsB[idx][1] + 1;
            }
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    private static void loadImages() {
        sceneImages = new Image[imageSizes.length];
        sceneGraphics = new Graphics[imageSizes.length];
        for (int idx = 0; idx < imageSizes.length; idx++) {
            sceneImages[idx] = Image.createImage(imageSizes[idx][0], imageSizes[idx][1]);
            sceneGraphics[idx] = sceneImages[idx].getGraphics();
        }
        try {
            tempImage = Image.createImage(dataPath + "Gui.png");
            tmp = overlaySizes[0][1];
            // The assignment to tmp just above is overwritten at once by this loop. Only scene
            // images 2 to 4 receive a slice of Gui.png.
            for (tmp = 2; tmp < 5; tmp++) {
                sceneGraphics[tmp].drawImage(tempImage, -imageSizes[tmp][2], overlaySizes[0][1] - imageSizes[tmp][3], Graphics.TOP | Graphics.LEFT);
            }
            tempImage = null;
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    public static final void releaseImages() {
        hudImage = null;
        tempImage = null;
        TextRenderer.clearImages(carImages);
        TextRenderer.clearImages(panoramaImages);
        TextRenderer.clearImages(spriteImages);
        signImage = null;
        dustImage = null;
        pauseImage = null;
        tempImage = null;
        smokeImage = null;
        arrowImage = null;
        trackData = (byte[][][]) null;
        roadBuffer = null;
        npcDisData = (byte[][]) null;
        System.gc();
    }

    private static void loadRaceImages() {
        hudImage = TextRenderer.loadImage(dataPath + "gegner.png");
        try {
            tempImage = TextRenderer.loadImage(dataPath + "SaF_" + trackIndex + ".png");
            for (int idx = 5; idx < imageSizes.length; idx++) {
                sceneGraphics[idx].drawImage(tempImage, -imageSizes[idx][2], -imageSizes[idx][3], Graphics.TOP | Graphics.LEFT);
            }
            sceneGraphics[0].drawImage(tempImage, 0, laneCount, Graphics.BOTTOM | Graphics.LEFT);
            sceneGraphics[1].drawImage(tempImage, -overlaySizes[1][0], -overlaySizes[1][1], Graphics.TOP | Graphics.LEFT);
            sceneGraphics[8].drawImage(tempImage, -imageSizes[8][2], -imageSizes[8][3], Graphics.TOP | Graphics.LEFT);
            sceneGraphics[9].drawImage(tempImage, -imageSizes[9][2], -imageSizes[9][3], Graphics.TOP | Graphics.LEFT);
            // Resets the translation to the origin before clipping to the whole screen, then moves
            // to the view offset. The later translate calls assume the origin starts there.
            TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            tempImage = null;
            System.gc();
            TextRenderer.cachedName = dataPath + "dCar_" + TSU.Player_Data[15];
            for (int idx = 0; idx < carImages.length; idx++) {
                carImages[idx] = TextRenderer.loadImageFromResources(TextRenderer.midlet,
                        TextRenderer.cachedName + "_" + idx + "_0.dat",
                        TextRenderer.cachedName + "_" + TSU.Player_Data[16] + ".pal",
                        TextRenderer.cachedName + "_" + idx + "_1.dat");
            }
            tempImage = TextRenderer.loadImageFromResources(TextRenderer.midlet,
                    dataPath + "dCar_Pos_" + TSU.Player_Data[15] + "_0.dat",
                    TextRenderer.cachedName + "_" + TSU.Player_Data[16] + ".pal",
                    dataPath + "dCar_Pos_" + TSU.Player_Data[15] + "_1.dat");
            sceneGraphics[8].drawImage(tempImage, 0, 0, 0x10 | Graphics.LEFT);
            tempImage = null;
            npcDisData = (byte[][]) null;
            System.gc();
            TextRenderer.cachedName = null;
            TextRenderer.cachedName = dataPath + "Pan_" + trackIndex + "_";
            int fallback = 0;
            for (int panIdx = 0; panIdx < panoramaImages.length; panIdx++) {
                try {
                    panoramaImages[panIdx] = TextRenderer.loadImageFromResources(TextRenderer.midlet,
                            TextRenderer.cachedName + "hd.dat",
                            TextRenderer.cachedName + "pa.dat",
                            TextRenderer.cachedName + panIdx + ".dat");
                } catch (Throwable e) {
                    // If a panorama fails to load, it reuses an earlier image. fallback counts up,
                    // so consecutive failures take image 0, then 1, and so on; this requires the
                    // first image to have loaded.
                    panoramaImages[panIdx] = panoramaImages[fallback];
                    fallback++;
                }
                // Spreads the panoramas evenly around 360. With 4 images the angles are 0, 90, 180
                // and 270.
                panoramaAngles[panIdx] = (short) (360 / panoramaImages.length * panIdx);
            }
            panoramaWidth = panoramaImages[0].getWidth();
            tempImage = null;
            arrowImage = Image.createImage(dataPath + "ar.png");
            smokeImage = TextRenderer.loadImageFromResources(TextRenderer.midlet, dataPath + "smk0.dat", dataPath + "smkp" + trackIndex + ".dat", dataPath + "smk1.dat");
            dustImage = TextRenderer.loadImageFromResources(TextRenderer.midlet, dataPath + "dus0.dat", dataPath + "smkp" + trackIndex + ".dat", dataPath + "dus1.dat");
            spriteImages[0] = TextRenderer.loadImageFromResources(TextRenderer.midlet, dataPath + "npc_" + opponentStats[6] + "_0.dat", dataPath + "npc_" + opponentStats[6] + "_p" + carVariant + ".dat", dataPath + "npc_" + opponentStats[6] + "_1.dat");

            TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "npc_" + opponentStats[6] + "_dis.dat", spriteData[0]);
            sceneGraphics[9].drawImage(spriteImages[0], -npcOffsets[opponentStats[6]][2], -npcOffsets[opponentStats[6]][3], Graphics.TOP | Graphics.LEFT);
            spriteImages[8] = Image.createImage(dataPath + "fire.png");
            for (int treeIdx = 2; treeIdx < 6; treeIdx++) {
                try {
                    spriteImages[treeIdx] = Image.createImage(dataPath + "tree_" + trackIndex + "_" + treeIdx + ".png");
                } catch (Throwable e) {
                }
                if (treeIdx == 3 | treeIdx == 4) {
                    try {
                        TSU.loadResourceBytes2D(TextRenderer.midlet, dataPath + "tree_" + trackIndex + "_" + (treeIdx - 3) + "dis.dat", spriteData[treeIdx]);
                    } catch (Throwable e) {
                    }
                }
            }
            spriteImages[1] = Image.createImage(dataPath + "sign.png");
            spriteImages[7] = Image.createImage(dataPath + "van.png");
            spriteImages[6] = Image.createImage(dataPath + "bike.png");
            signImage = Image.createImage(dataPath + "sally.png");
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    private static void loadTrackSprites() {
        // Allocates one row per segment of the selected track, sized from the lengths recorded in
        // loadTrackData, before Track_N.dat fills them.
        trackData = new byte[(byte) segmentCountBytes[TSU.Player_Data[17]].length][][];
        for (int idx = 0; idx < trackData.length; idx++) {
            trackData[idx] = new byte[segmentCountBytes[TSU.Player_Data[17]][idx]][8];
        }
        try {
            TSU.loadResourceBytes3D(TextRenderer.midlet, dataPath + "Track_" + TSU.Player_Data[17] + ".dat", trackData);
            // Car dimensions arrive as signed bytes, so each value must lie between -128 and 127.
            roadBuffer = new byte[carDims.length * carDims[0].length];
            TSU.loadResourceBytes(TextRenderer.midlet, dataPath + "dCar_di_" + TSU.Player_Data[15] + ".dat", roadBuffer);
            int srcIdx = 0;
            for (byte row = 0; row < carDims.length; row++) {
                for (byte col = 0; col < carDims[row].length; col++) {
                    carDims[row][col] = (short) roadBuffer[srcIdx++];
                }
            }
        } catch (Throwable e) {
            TextRenderer.loadFailed = true;
        }
    }

    private static void resetRace() {
        countdown = 5999;
        elapsedTime = 0;
        TextRenderer.pauseState = -1;
        rotDist = 0;
        heading = startHeadings[trackIndex];
        rankId = 0;
        phase = 0;
        countdownStep = 4;
        carIndex = TSU.Player_Data[17];
        stepIdx = 0;
        hillIndex = 0;
        hillIndexMax = (byte) (roadIndexTable[carIndex].length - 1);
        delayCounter = 10;
        TextRenderer.transitionDone = false;
        audioStarted = false;
        InputCanvas.ready = false;
        startBanner2 = false;
        TextRenderer.redraw = true;
        menuShown = false;
        firstFrame = true;
        showSign = TSU.Player_Data[2] < 2;
        overtakeRight = false;
        overtakeLeft = false;
        overtaking = false;
        playerStats[6] = TSU.Player_Data[15];
        playerCar[1] = maxSpeeds[carIndex];
        for (int idx = 0; idx < carDims.length; idx++) {
            // Uses += on carDims, which loadTrackSprites re-reads from a file before every race.
            // The shift therefore applies once per fresh load; calling resetRace without reloading
            // would apply it again.
            carDims[idx][6] += (short) (overlaySizes[2][1] + scanIdx + 1);
        }
        for (int idx = 0; idx < 3; idx++) {
            byte[] bs = forkBranches[idx];
            forkBranches[idx][1] = 0;
            bs[0] = 0;
        }
        for (int idx = 0; idx < carDims.length; idx++) {
            carHalfWidths[idx] = (byte) (carDims[idx][5] - 1);
        }
        opponentPosition[1] = playerPosition[1] = 0;
        opponentGap = 0;
        prevOpponentGap = -1;
        opponentPosition[0] = playerPosition[0] = carBaseSpeeds[carIndex];
        npcHalfWidth = spriteData[0][1][5];
        opponentStats[0] = playerStats[0] = 0;
        opponentStats[1] = playerStats[1] = 0;
        opponentStats[2] = playerStats[2] = 0;
        opponentStats[3] = playerStats[3] = opponentStats[4] = playerStats[4] = opponentStats[5] = playerStats[5] = 0;
        opponentStats[7] = 0;
        playerStats[11] = 120;
        opponentStats[11] = gearSpeeds[opponentStats[6]];
        opponentDistance = 0;
        distance = 0;
        playerCar[0] = opponentCar[0] = 0;
        playerCar[2] = (short) startOffset;
        opponentCar[2] = (short) -startOffset;
        drawRoadFlag = true;
        lastBlock = 0;
        laneSlot = laneMax;
        roadPhase = 0;
        for (idxA = 0; idxA < 2; idxA++) {
            for (idxB = 0; idxB < laneNumber; idxB++) {
                tmp = laneNumber * idxA + idxB;
                roadsideObjects[tmp][2] = (short) (1 * (-1 * idxA));
                roadsideObjects[tmp][1] = (short) (trackStart + segmentStep * idxB + stepFine * nextRandom());
                randomizeSpawn(roadsideObjects[tmp]);
            }
        }
        collisionDir = 0;
        brakeOffset = 0;
        overtakeDir = 0;
        sideState = -1;
        pendingSide = false;
        panelTimer = 2;
        panelPhase = 2;
        rankPrev = 5;
        randSeed = (byte) (int) (System.currentTimeMillis() & 7L);
        raceResult = -1;
        timings[5] = -2000;
        spawnPending = true;
        spawning = false;
        timings[1] = timings[3] = 10000;
        pauseImage = null;
        System.gc();
        pauseImage = TextRenderer.loadImage(dataPath + "Gui.png");
        if (trackIndex == 0) {
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontA, TextRenderer.colorG);
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontE, TextRenderer.colorG);
        } else {
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontA, TextRenderer.colorG);
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontE, TextRenderer.colorG);
        }
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontB, TextRenderer.colorI);
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontC, TextRenderer.colorH);
        TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontD, TextRenderer.colorH);
        updateRace();
    }

    private static void updateRace() {
        // Schedules the next frame about 81 ms after this one.
        TextRenderer.timerEnd = (lastTime + 81);
        // Integer division means frames shorter than 40 ms give unitTime 0, and speed-based
        // increments stop for those frames.
        unitTime = (frameDelta / 40);
        if (phase > 1) {
            elapsedTime += frameDelta;
            if (opponentGap <= finishLine && opponentGap >= trackStart && opponentStats[3] <= 0 && !skipStart && opponentPosition[1] >= maxX) {
                npcSteer = chooseSteer();
            } else {
                npcSteer = 0;
                skipStart = false;
            }
            opponentCar[1] = speedTable[carSelector][carIndex][opponentStats[1]];
            if (opponentGap < turnStart) {
                opponentCar[1] += offsetTableA[carIndex];
            } else if (opponentGap > turnEnd) {
                opponentCar[1] -= offsetTableB[carIndex];
            }
            // This overwrites the assignment from the if/else above. Only the turnStart comparison
            // affects the final value.
            opponentCar[1] = (opponentGap > turnStart) ? speedTable[carSelector][carIndex][opponentStats[1]] : (short) (speedTable[carSelector][carIndex][opponentStats[1]] + offsetTableA[carIndex]);
            if (opponentPosition[0] < 0) {
                opponentStats[3] = 1;
                opponentStats[5] = -20;
            }
            // Keeps the opponent's cap one below the table value.
            opponentCar[1]--;
            updatePhysics(opponentStats, opponentCar, npcSteer, leftLimit, rightLimit);
            playerStats[7] = 0;
            if (InputCanvas.moveY < 0) {
                playerCar[0] -= 10 * unitTime;
            }
            // Inside the lowCut..highCut band the car is on the road. Outside it the car loses
            // speed, shakes (turnDir toggles between 0 and 1), and cycles the dust animation.
            if (playerCar[2] >= lowCut && playerCar[2] <= highCut) {
                turnDir = 0;
                panelPhase = 2;
                turnedFlag = false;
            } else {
                playerCar[0] -= 2 * unitTime + 1;
                // ~turnDir & 1 flips between 0 and 1 each frame. That value shifts the car sprite
                // by a pixel.
                turnDir = (byte) (~turnDir & 1);
                panelPhase--;
                if (panelPhase < 0) {
                    panelPhase = 2;
                }
                turnedFlag = true;
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
            }
            tmp = (playerCar[0] < 0 ? 0 : playerCar[0] / 80);
            // Steering grows with speed. At playerCar[0] 160, tmp is 2, so a full press gives moveX
            // * 4 * unitTime / 2.
            tmpByte = (byte) (InputCanvas.moveX * (2 + tmp) * unitTime / 2);
            if (tmpByte < 0) {
                laneSlot--;
                if (!turnedFlag) {
                    playerCar[0] -= 2 * unitTime;
                }
            } else if (tmpByte > 0) {
                laneSlot++;
                if (!turnedFlag) {
                    playerCar[0] -= 2 * unitTime;
                }
            }
            if (playerStats[3] > 6) {
                laneSlot += overtakeDir;
            }
            // Keeps laneSlot within laneMin..laneCap, because it indexes the carDims rows.
            laneSlot = (laneSlot > laneCap ? laneCap : (laneSlot < laneMin ? laneMin : laneSlot));
            updatePhysics(playerStats, playerCar, tmpByte, clipLeft, clipRight);
            if (playerCar[0] > 0) {
                tmpByte = (byte) (playerCar[0] / 19);
                if (tmpByte < 1) {
                    tmpByte = 1;
                }
                // Scrolls the road stripes by an amount that follows speed, at least 1 per frame
                // while moving. The modulo keeps it below roadPeriod, the number of road bitmaps.
                roadPhase += tmpByte;
                roadPhase %= roadPeriod;
            }
        }
        playerStep = moveCarDistance(playerCar, playerPosition);
        opponentStep = moveCarDistance(opponentCar, opponentPosition);
        prevOpponentGap = opponentGap;
        // The gap along the track is positive while the opponent is ahead.
        opponentGap = opponentPosition[1] - playerPosition[1];
        distance += playerStep;
        opponentDistance += opponentStep;
        if (playerPosition[0] < 10000) {
            panelShown = 0;
        }
        // playerPosition[0] starts at the track length and counts down, so a negative value means
        // the player crossed the line. The result depends on who is further along.
        if (playerPosition[0] < 0) {
            phase = 3;
            if (opponentPosition[1] > playerPosition[1]) {
                raceResult = 1;
            } else {
                raceResult = 0;
                panelShown = 0;
            }
        }
        // Whichever car is further ahead advances its segment first. advanceRowB reads the
        // forkBranches that advanceRowA fills, and the reverse also holds.
        if (playerPosition[1] > opponentPosition[1]) {
            advanceRowB();
            advanceRowA();
        } else {
            advanceRowA();
            advanceRowB();
        }
        // Finds the distance that covers one step of the current segment. A zero in
        // trackData[..][..][0] here would divide by zero.
        segmentLength = segmentLengths[carIndex][playerStats[1]][playerStats[2]] * 1000 / trackData[playerStats[1]][playerStats[2]][0];
        distByte = (byte) (distance / segmentLength);
        rowIdx = (byte) (trackData[playerStats[1]][playerStats[2]][1] + distByte * trackData[playerStats[1]][playerStats[2]][2]);
        rowScale = (trackData[playerStats[1]][playerStats[2]][3]);
        if (trackData[playerStats[1]][playerStats[2]][4] != 0) {
            tmp = trackData[playerStats[1]][playerStats[2]][4] * 17;
            rotDist += playerStep;
            // Turning uses whole steps of tmp distance. The remainder is kept by the % below, so
            // slow movement still adds up to a turn.
            rotByte = (byte) (rotDist / tmp * rowScale);
            if (playerCar[0] > 60) {
                playerCar[2] += (byte) (rotByte * trackData[playerStats[1]][playerStats[2]][5] / -8);
                if (playerCar[2] < clipLeft) {
                    playerCar[2] = clipLeft;
                } else if (playerCar[2] > clipRight) {
                    playerCar[2] = clipRight;
                }
            }
            // Keeps heading within 0..360, the range used to place the panorama images.
            heading += rotByte;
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
        rankId += (short) playerStep;
        // Each time the counter passes the segment's count, stepIdx moves one row toward randIdx
        // and then back to 0. This makes the horizon rise and fall.
        if (rankId >= segmentCounts[carIndex][playerStats[1]]) {
            rankId %= segmentCounts[carIndex][playerStats[1]];
            if (stepIdx == 0) {
                randIdx = nextRoadIndex();
                stepDir = 1;
            } else if (stepIdx == randIdx) {
                stepDir = -1;
            }
            stepIdx += stepDir;
        }
        spriteCountL = -1;
        spriteIdx = -1;
        spriteCount = -1;
        upCount = -1;
        downCount = -1;
        if (spawning) {
            timings[3] = timings[1];
            // Moves the spawned object closer by the player's distance less its own speed, so a
            // fast object can close in from behind or pull away.
            timings[1] -= (short) (playerStep - timings[4] * frameDelta / 36);
            if (timings[3] > finishLine && playerStats[2] >= trackData[playerStats[1]].length - 2) {
                timings[5] = -300;
                spawning = false;
            } else if (spawnPending && timings[3] <= finishLine) {
                if (opponentGap >= trackStart && opponentGap <= finishLine) {
                    if (opponentCar[2] > -carDims[0][5] && opponentCar[2] < carDims[0][5]) {
                        // When the opponent is near the centre, the object is placed at least one
                        // car half-width off centre, on the side away from the opponent.
                        timings[2] = (short) (nextRandom() % (randMax - carDims[0][5]) + carDims[0][5]);
                    } else {
                        timings[2] = (short) (nextRandom() % randMax);
                    }
                    timings[2] *= (short) (opponentCar[2] > 0 ? -1 : 1);
                } else {
                    tmp = nextRandom();
                    timings[2] = (short) (tmp > 50 ? 1 : -1);
                    timings[2] *= (short) (tmp % randMax);
                }
                timings[1] = (short) (finishLine + playerStep);
                spawnPending = false;
            } else if (timings[1] > -doubleStart && timings[1] < doubleStart) {
                if (timings[0] > 5) {
                    overtakeOpponent();
                }
            } else {
                timings[5] = 0;
                spawning = false;
                timings[3] = timings[1] = doubleStart;
            }
        } else {
            timings[5] += (short) frameDelta;
            if (timings[5] > laneMarkers[carIndex][playerStats[1]]) {
                spawnOpponent();
            }
        }
        handleCollision();
        drawScene();
        for (idxF = 0; idxF < laneTotal; idxF++) {
            roadsideObjects[idxF][3] = roadsideObjects[idxF][1];
            roadsideObjects[idxF][1] -= (short) playerStep;
            // Objects that pass behind the camera wrap to the far end, keeping the leftover
            // distance, and get a new kind and offset.
            if (roadsideObjects[idxF][1] < trackStart) {
                tmp = roadsideObjects[idxF][1] - trackStart;
                roadsideObjects[idxF][1] = (short) (finishLine + playerStep - tmp);
                randomizeSpawn(roadsideObjects[idxF]);
            }
        }
        // Off the left edge, roadside objects of kind 1 on the left side (indices laneNumber and
        // up) can be hit. The next block does the same for the right side.
        if (playerCar[2] <= lowCut) {
            for (idxA = laneNumber; idxA < laneTotal; idxA++) {
                if (roadsideObjects[idxA][0] == 1) {
                    markHit(roadsideObjects[idxA]);
                }
            }
        }
        if (playerCar[2] >= highCut) {
            for (idxA = 0; idxA < laneNumber; idxA++) {
                if (roadsideObjects[idxA][0] == 1) {
                    markHit(roadsideObjects[idxA]);
                }
            }
        }
        scrollY = (byte) (halfWidth2 - playerCar[2] / pitchDiv);
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX() + sceneOffset[0], TextRenderer.originY - TextRenderer.graphics.getTranslateY() + sceneOffset[1]);
        TextRenderer.graphics.setClip(0, 0, imageSizes[1][0], imageSizes[1][1]);
        TextRenderer.graphics.drawImage(sceneImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawLeftRoad();
        drawRightRoad();
        if (showScoreUpdate) {
            if (playerStats[8] <= 0) {
                playerStats[8] = 0;
                phase = 3;
                raceResult = 3;
            }
            if (soundOn) {
                SoundPlayer.playSound(0);
            }
            brakeOffset = brakeAmount;
        } else {
            brakeOffset = 0;
        }
        if (!spawnPending && timings[1] <= finishLine) {
            addSprite(timings[1], timings[2], spriteData[timings[0]], 0);
        }
        if (overtaking) {
            if (sideState > 0) {
                addSprite(opponentGap, opponentCar[2], spriteData[0], 1);
                if (pendingSide) {
                    addSprite(-1, opponentCar[2], spriteData[8], 1);
                    pendingSide = false;
                }
            } else {
                addSprite(opponentGap, opponentCar[2], spriteData[0], 0);
                if (pendingSide) {
                    addSprite(-1, opponentCar[2], spriteData[8], 0);
                    pendingSide = false;
                }
            }
            for (idxH = laneNumber; idxH < laneTotal; idxH++) {
                addSprite(roadsideObjects[idxH][1], roadsideObjects[idxH][2], spriteData[roadsideObjects[idxH][0]], 0);
            }
            for (idxH = 0; idxH < laneNumber; idxH++) {
                addSprite(roadsideObjects[idxH][1], roadsideObjects[idxH][2], spriteData[roadsideObjects[idxH][0]], 1);
            }
            overtaking = false;
        } else {
            if (drawRoadFlag) {
                addSprite(opponentGap, opponentCar[2], spriteData[0], 0);
                if (pendingSide) {
                    addSprite(-1, opponentCar[2], spriteData[8], 0);
                    pendingSide = false;
                }
            }
            for (idxH = 0; idxH < laneTotal; idxH++) {
                addSprite(roadsideObjects[idxH][1], roadsideObjects[idxH][2], spriteData[roadsideObjects[idxH][0]], 0);
            }
        }
        // spriteList entries sort far to near. spriteListB entries are sorted below in the
        // opposite direction, nearest first.
        sortBySpriteOrder(sortedSprites, downCount);
        sortBySpriteOrder(sortedSprites2, upCount);
        do {
            sortChanged = false;
            // This is a bubble sort over spriteCount + 1 entries. spriteCount is the last used
            // index, not a count.
            for (idxA = 0; idxA < spriteCount; idxA++) {
                if (spriteListB[spriteOrder[idxA]][0] > spriteListB[spriteOrder[idxA + 1]][0]) {
                    tmpByte = spriteOrder[idxA];
                    spriteOrder[idxA] = spriteOrder[idxA + 1];
                    spriteOrder[idxA + 1] = tmpByte;
                    sortChanged = true;
                }
            }
        } while (sortChanged);
        TextRenderer.graphics.setClip(0, 0, imageSizes[1][0], imageSizes[1][1]);
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX() + sceneOffset[0], TextRenderer.originY - TextRenderer.graphics.getTranslateY() + sceneOffset[1]);
        if (spriteCount >= 0) {
            for (idxA = 0; idxA <= spriteCount; idxA++) {
                TextRenderer.graphics.setClip(0, 0, imageSizes[1][0], imageSizes[1][1]);
                TextRenderer.graphics.clipRect(spriteListB[spriteOrder[idxA]][2], spriteListB[spriteOrder[idxA]][3], spriteListB[spriteOrder[idxA]][4], spriteListB[spriteOrder[idxA]][5]);
                TextRenderer.graphics.drawImage(spriteImages[spriteListB[spriteOrder[idxA]][1]], spriteListB[spriteOrder[idxA]][6], spriteListB[spriteOrder[idxA]][7], Graphics.TOP | Graphics.LEFT);
            }
        }
        // When no steering is held, the car pose eases back one slot per frame toward the straight
        // pose, laneMax.
        if (InputCanvas.moveX == 0 && laneSlot != laneMax) {
            if (laneSlot > laneMax) {
                laneSlot--;
            } else {
                laneSlot++;
            }
        }
        if (laneSlot > laneCap) {
            laneSlot = laneCap;
        } else if (laneSlot < laneMin) {
            laneSlot = laneMin;
        }
        playerCar[3] = (short) (TextRenderer.halfWidth - carDims[laneSlot][5]);
        playerCar[4] = (short) (carDims[laneSlot][6] - turnDir - brakeOffset);
        playerCar[5] = (short) (playerCar[3] - carDims[laneSlot][3]);
        playerCar[6] = (short) (playerCar[4] - carDims[laneSlot][4]);
        if (panelTimer > 0) {
            panelTimer--;
            smokeX = sidePanelsA[panelTimer][4] - sidePanelsA[panelTimer][2] + (laneMax - laneSlot) * 2;
            smokeY = sidePanelsA[panelTimer][5] + turnDir - brakeOffset;
        } else {
            panelTimer = 2;
        }
        if (panelPhase < 2) {
            if (playerCar[2] < 0) {
                panelX = playerCar[3] - sidePanelsB[panelPhase][4];
            } else {
                panelX = (playerCar[3] + carDims[laneSlot][1] + sidePanelsB[panelPhase][4]) - sidePanelsB[panelPhase][0];
            }
            panelY = sidePanelsB[panelPhase][5] + turnDir - brakeOffset;
        }
        speedDigits = null;
        speedDigits = TextRenderer.digitsOf((playerPosition[0] / 10));
        tmp = elapsedTime;
        // Splits elapsed milliseconds into minutes, tens of seconds, seconds and tenths. For 83456
        // ms the digits are 1, 2, 3, 4.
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
        // Shows the gap as a magnitude, capped at 9999 so it fits in four digits.
        tmp = (opponentGap > 0) ? opponentGap / 10 : -opponentGap / 10;
        if (tmp > 9999) {
            tmp = 9999;
        }
        distanceDigits = TextRenderer.digitsOf(tmp);
        rankPos = (byte) ((opponentPosition[1] > playerPosition[1]) ? 2 : 1);
    }

    private static void drawScene() {
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX() + overlaySizes[2][0], TextRenderer.originY - TextRenderer.graphics.getTranslateY() + overlaySizes[2][1]);
        TextRenderer.graphics.setClip(0, 0, imageSizes[0][0], imageSizes[0][1]);
        TextRenderer.graphics.drawImage(sceneImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Both sides run ahead of roadPhase by 2 and 4, wrapping around roadPeriod. With period 27
        // and phase 25, sideA is 3 + 25 - 27 = 1.
        sideA = (roadPhase < roadPeriod - 3) ? (byte) (roadPhase + 2) : (byte) (3 + roadPhase - roadPeriod);
        sideB = (roadPhase < roadPeriod - 5) ? (byte) (roadPhase + 4) : (byte) (5 + roadPhase - roadPeriod);
        roadPos = (short) (TextRenderer.halfWidth - playerCar[2]);
        drawRoadSide(leftEdgePoints[0]);
        // At a fork, both branches are drawn, with the curve sign flipped for the second. rowScale
        // is flipped back each time so it ends with its original sign.
        if (overtaking) {
            rowSel = 0;
            rowScale *= -1;
            drawRoadSide(leftEdgePoints[1]);
            drawRoadEdgePair(rightEdgePoints[1], leftEdgePoints[1]);
            rowScale *= -1;
            drawRoadEdgePair(rightEdgePoints[0], leftEdgePoints[0]);
            drawTrackRows();
            rowScale *= -1;
            drawTrackRows();
            rowScale *= -1;
            if (overtakeLeft) {
                for (idxA = laneNumber; idxA < laneTotal; idxA++) {
                    if (roadsideObjects[idxA][0] == 1) {
                        roadsideObjects[idxA][0] = 3;
                        roadsideObjects[idxA][2] -= (short) (3 * roadJitter[scanIdx]);
                        overtakeLeft = false;
                    }
                }
            } else if (overtakeRight) {
                for (idxA = 0; idxA < laneNumber; idxA++) {
                    if (roadsideObjects[idxA][0] == 1) {
                        roadsideObjects[idxA][0] = 3;
                        roadsideObjects[idxA][2] += (short) (3 * roadJitter[scanIdx]);
                        overtakeRight = false;
                    }
                }
            }
        } else {
            rowSel = rowIdx;
            drawRoadEdgePair(rightEdgePoints[0], leftEdgePoints[0]);
            drawTrackRows();
        }
    }

    private static void randomizeSpawn(short[] spawn) {
        spawn[2] = (short) (spawn[2] < 0 ? -1 : 1);
        // Out of 14 values, 0 gives kind 1, placed just off the road edge. Other values give kind
        // 3 or 4, placed further out. The sign of spawn[2] picks the side.
        randVal = nextRandom() % 14;
        if (randVal == 0) {
            spawn[0] = 1;
            spawn[2] *= (short) (halfWidth + roadJitter[scanIdx]);
            return;
        }
        // Java's % keeps the sign of the dividend, so a negative table value is negated first to
        // get 0 or 1.
        spawn[0] = (short) (3 + (randVal < 0 ? -randVal % 2 : randVal % 2));
        spawn[2] *= (short) (halfWidth + roadJitter[scanIdx] * (3 + randVal % 5));
    }

    private static void spawnOpponent() {
        // No object is spawned near a segment's last two rows. The negative timer delays the next
        // attempt.
        if (playerStats[2] >= trackData[playerStats[1]].length - 2) {
            timings[5] = -200;
            return;
        }
        timings[1] = (short) (finishLine + 2000);
        // A higher hitsLeft (easier setting) makes kind 6 more likely than kind 7.
        if (nextRandom() % 10 < hitsLeft) {
            timings[4] = 90;
            timings[0] = 6;
            randMax = (short) (halfWidth - 4 - spriteData[6][1][5]);
        } else {
            timings[4] = 100;
            timings[0] = 7;
            randMax = (short) (halfWidth - 2 - spriteData[7][1][5]);
        }
        spawning = true;
        spawnPending = true;
        timings[5] = 0;
        timings[3] = timings[1];
    }

    private static void markHit(short[] sprite) {
        // Only objects whose distance moved through the band minY..maxY this frame are hit.
        if (sprite[1] <= maxY && sprite[3] > minY) {
            sprite[0] = 2;
            delayCounter = bonusCount;
            playerStats[8]--;
            showScoreUpdate = true;
        }
    }

    // sets collisionDir to the side on which an object crosses the player's car, 0 if it misses
    private static void checkOverlap(int yA, int yB, short center, short half) {
        collisionDir = 0;
        // If both the previous and current distances are beyond the same end of the band, the
        // object did not pass the car this frame.
        if (yB > maxY && yA > maxY) {
            return;
        }
        if (yB < minY && yA < minY) {
            return;
        }
        xLeftBound = playerCar[2] - carHalfWidths[laneSlot];
        xRightBound = playerCar[2] + carHalfWidths[laneSlot];
        xLeft = center - half;
        xRight = center + half;
        // The object overlaps the left edge of the car.
        if (xRight > xLeftBound && xLeft <= xLeftBound) {
            collisionDir = -1;
            return;
        }
        if (xLeft < xRightBound && xRight >= xRightBound) {
            collisionDir = 1;
            return;
        }
        // The object is fully inside the car's width. The side is taken from which half its centre
        // is in.
        if (xLeft >= xLeftBound && xRight <= xRightBound) {
            collisionDir = (byte) (center < playerCar[2] ? -1 : 1);
        }
    }

    private static void overtakeOpponent() {
        checkOverlap(timings[3], timings[1], timings[2], (short) spriteData[timings[0]][1][5]);
        if (collisionDir == 0) {
            return;
        }
        if (timings[0] == 7) {
            playerStats[3] = 8;
            playerStats[4] = (byte) (-collisionDir * 2);
            overtakeDir = (byte) (collisionDir * 2);
            playerCar[2] += (short) (playerStats[4] * 5);
            // A non-negative previous distance means the object was in front when it hit the car.
            // That costs a hit, and the object is pushed ahead.
            if (timings[3] >= 0) {
                delayCounter = bonusCount;
                playerStats[5] = -1;
                timings[1] = (short) (timings[3] + playerStep * 2);
                playerStats[8]--;
                showScoreUpdate = true;
            } else {
                playerStats[5] = 0;
                addSprite(-1, timings[2], spriteData[8], 0);
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
            }
        } else {
            overtakeDir = (byte) (collisionDir * 2);
            timings[0] = 5;
            timings[4] = 0;
            playerStats[4] = 0;
            if (timings[3] >= 0) {
                delayCounter = bonusCount;
                timings[1] = timings[3];
                playerStats[8]--;
                showScoreUpdate = true;
            } else {
                addSprite(-1, timings[2], spriteData[8], 0);
                timings[1] = timings[3] = -2;
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
            }
        }
        laneSlot += overtakeDir;
        laneSlot = (laneSlot > laneCap ? laneCap : (laneSlot < laneMin ? laneMin : laneSlot));
    }

    private static void handleCollision() {
        checkOverlap(prevOpponentGap, opponentGap, opponentCar[2], (short) npcHalfWidth);
        if (collisionDir != 0) {
            playerStats[3] = 8;
            playerStats[4] = (byte) (-collisionDir * 2);
            opponentStats[3] = 8;
            opponentStats[4] = (byte) (collisionDir * 2);
            // Hitting from behind (prevOpponentGap >= 0) costs a hit and resets the opponent to just ahead.
            // A side-swipe only bumps both cars.
            if (prevOpponentGap >= 0) {
                delayCounter = bonusCount;
                overtakeDir = (byte) (-collisionDir * 2);
                playerCar[2] += (short) (playerStats[4] * 2);
                playerStats[5] = -2;
                opponentPosition[0] = playerPosition[0] - playerStep;
                opponentPosition[1] = playerPosition[1] + playerStep;
                opponentGap = opponentPosition[1] - playerPosition[1];
                opponentDistance = distance + playerStep;
                playerStats[8]--;
                showScoreUpdate = true;
            } else {
                overtakeDir = (byte) (collisionDir * 2);
                playerCar[2] += (short) (playerStats[4] * 5);
                opponentStats[5] = -2;
                playerStats[5] = 0;
                if (soundOn) {
                    SoundPlayer.playSound(0);
                }
                pendingSide = true;
            }
            laneSlot += overtakeDir;
            laneSlot = (laneSlot > laneCap ? laneCap : (laneSlot < laneMin ? laneMin : laneSlot));
        }
    }

    private static byte nextRandom() {
        randSeed++;
        // Cycles through the table. The sequence repeats every 36 calls from a seed that depends
        // on the clock.
        if (randSeed >= randomTable.length) {
            randSeed = 0;
        }
        return randomTable[randSeed];
    }

    private static void sortBySpriteOrder(byte[] order, int count) {
        do {
            sortChanged = false;
            for (idxA = 0; idxA < count; idxA++) {
                if (spriteList[order[idxA]][0] < spriteList[order[idxA + 1]][0]) {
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
        if (pos > finishLine || pos < trackStart) {
            return;
        }
        // Objects far enough away are projected on the far road (roadLimits rows). Near ones also
        // go through the near road (roadEdges rows) below, so a single object can produce two
        // entries.
        if (pos >= startLine) {
            int seg;
            // roadLimits decreases toward the horizon, so the search walks from the nearest far
            // row toward the horizon until pos fits.
            for (seg = roadLimits.length - 1; pos > roadLimits[seg]; seg--) {
            }
            byte spriteId = segmentIds[seg];
            spriteIdx++;
            // Scales the lateral offset by the road width at this row. Offset halfWidth sits at
            // that row's edge.
            int latOffset = lat * (roadWidths[seg] / 2) / halfWidth;
            int segSel = (stepIdx > seg ? (int) stepIdx : seg);
            spriteList[spriteIdx][2] = (short) (rightEdgePoints[side][segSel][0] + roadWidths[segSel] / 2 + latOffset - defs[spriteId][5]);
            // Entries fully off-screen horizontally are dropped by undoing the index increment.
            if (spriteList[spriteIdx][2] < TextRenderer.screenWidth && spriteList[spriteIdx][2] + defs[spriteId][1] >= 0) {
                spriteList[spriteIdx][3] = (short) (overlaySizes[2][1] + 1 + segSel - defs[spriteId][6]);
                spriteList[spriteIdx][4] = (short) defs[spriteId][1];
                spriteList[spriteIdx][5] = (short) defs[spriteId][2];
                tmp = overlaySizes[2][1] + 1 + segCount - (spriteList[spriteIdx][3] + spriteList[spriteIdx][5]);
                // Trims the sprite's height so it does not draw below the far road's last row.
                if (tmp < 1) {
                    spriteList[spriteIdx][5] += (short) tmp;
                }
                spriteList[spriteIdx][6] = (short) (spriteList[spriteIdx][2] - defs[spriteId][3]);
                spriteList[spriteIdx][7] = (short) (spriteList[spriteIdx][3] - defs[spriteId][4]);
                spriteList[spriteIdx][1] = (short) defs[spriteId][0];
                spriteList[spriteIdx][0] = (short) pos;
                // Objects ahead of the camera go in the list drawn behind the car; those behind go
                // in the list drawn over it.
                if (pos >= 0) {
                    downCount++;
                    sortedSprites[downCount] = spriteIdx;
                } else {
                    upCount++;
                    sortedSprites2[upCount] = spriteIdx;
                }
            } else {
                spriteIdx--;
            }
        }
        if (pos > trackEnd) {
            return;
        }
        int seg;
        for (seg = 0; pos > roadEdges[seg]; seg++) {
        }
        byte spriteId = laneSegIds[seg];
        spriteCountL++;
        int latOffset = lat * (roadWidths[seg] / 2) / halfWidth;
        spriteListB[spriteCountL][2] = (short) (laneState[laneIdxMax - seg][0] + roadWidths[seg] / 2 + latOffset - defs[spriteId][5]);
        if (spriteListB[spriteCountL][2] >= widthA || spriteListB[spriteCountL][2] + defs[spriteId][1] < 0) {
            spriteCountL--;
            return;
        }
        spriteListB[spriteCountL][3] = (short) (laneBase + seg - defs[spriteId][6]);
        spriteListB[spriteCountL][4] = (short) defs[spriteId][1];
        spriteListB[spriteCountL][5] = (short) defs[spriteId][2];
        spriteListB[spriteCountL][6] = (short) (spriteListB[spriteCountL][2] - defs[spriteId][3]);
        spriteListB[spriteCountL][7] = (short) (spriteListB[spriteCountL][3] - defs[spriteId][4]);
        spriteListB[spriteCountL][1] = (short) defs[spriteId][0];
        spriteListB[spriteCountL][0] = (short) pos;
        spriteCount++;
        spriteOrder[spriteCount] = spriteCountL;
    }

    private static void checkStartInput() {
        if (InputCanvas.moveY != 0) {
            // Up and down move the selection between 0 and 1. The short timer makes the next frame
            // come soon.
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
            lastTime = System.currentTimeMillis();
        }
    }

    private static void updateMenu() {
        panelShown = 1;
        TextRenderer.redraw = false;
        TextRenderer.timerEnd = (lastTime + 100);
        panelTimer = 2;
        if (!firstFrame && TextRenderer.fontColorIndex[TextRenderer.fontA] != TextRenderer.fontColorIndex[TextRenderer.fontB]) {
            TextRenderer.setFontColor(TextRenderer.midlet, TextRenderer.fontA, TextRenderer.fontColorIndex[TextRenderer.fontB]);
        }
        if (!menuShown) {
            return;
        }
        if (InputCanvas.selectPressed) {
            phase++;
            lastTime = System.currentTimeMillis();
            startBanner2 = true;
            TextRenderer.timerEnd = 0;
        }
    }

    private static void updateCountdown() {
        panelShown = 0;
        TextRenderer.timerEnd = (lastTime + 100);
        panelTimer = 2;
        countdown -= frameDelta;
        prevCountdownStep = countdownStep;
        // Each step lasts 1500 ms. 5999 ms gives steps 3, 2, 1 and then 0, which starts the race.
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

    private static void updateFinish() {
        if (!audioStarted && soundOn) {
            if (raceResult > 0) {
                // The win and loss results each loop a different clip.
                SoundPlayer.initSoundsWithLoops(TextRenderer.midlet, new int[]{4}, new String[]{"audio/amr"}, new int[]{-1});
            } else {
                SoundPlayer.initSoundsWithLoops(TextRenderer.midlet, new int[]{6}, new String[]{"audio/amr"}, new int[]{-1});
            }
            SoundPlayer.play(0);
            audioStarted = true;
        }
        TextRenderer.timerEnd = (lastTime + 200);
        panelTimer = 2;
        panelPhase = 2;
        animFrame++;
        if (animFrame > 10) {
            animFrame = 0;
        }
        if (raceResult > 0) {
            if (TSU.Player_Data[17] < 6) {
                panelShown = 2;
            }
            if (soundOn) {
                SoundPlayer.play(4);
            }
        } else {
            if (TSU.Player_Data[17] < 6) {
                panelShown = 1;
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
        tmp = lineOffsets[laneBitCount - 1 + lineRowOffset][rowSel] * rowScale;
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            bitMask >>= laneBitCount;
            idxF = 0;
            idxI = topBit - laneBitCount;
            idxG = laneRange - 1;
            TextRenderer.graphics.setColor(leftRoadColors[trackIndex][idxE][0], leftRoadColors[trackIndex][idxE][1], leftRoadColors[trackIndex][idxE][2]);
            for (idxA = laneBitCount - 1; idxA >= 0; idxA--) {
                // Each bit picks one of two colours for a road row. The pass with idxE 0 draws one
                // colour and the pass with 1 draws the other.
                if ((int) ((roadBitmaps[tmpByte] & bitMask) >> idxI) == idxE) {
                    laneState[idxF][0] = (short) (scrollY + laneOffsets[idxA] + lineOffsets[idxA + lineRowOffset][rowSel] * rowScale - tmp);
                    laneState[idxF][1] = (short) (laneState[idxF][0] + roadOffsets[idxA]);
                    TextRenderer.graphics.drawLine(laneState[idxF][0], idxG, laneState[idxF][1], idxG);
                }
                bitMask <<= 1;
                idxF++;
                idxI++;
                idxG--;
            }
        }
    }

    private static void drawRightRoad() {
        tmpByte = (byte) (roadPeriod - 1 - roadPhase);
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            bitMask >>= laneBitCount;
            idxF = 0;
            idxI = topBit - laneBitCount;
            idxG = laneRange - 1;
            TextRenderer.graphics.setColor(rightRoadColors[trackIndex][idxE][0], rightRoadColors[trackIndex][idxE][1], rightRoadColors[trackIndex][idxE][2]);
            for (idxA = laneBitCount - 1; idxA >= 0; idxA--) {
                if ((int) ((roadBitmaps[tmpByte] & bitMask) >> idxI) == idxE) {
                    // Widens the right-hand coloured rows inward by each row's jitter, based on
                    // the edges drawLeftRoad stored in laneState. So it must run after
                    // drawLeftRoad in the same frame.
                    laneState[idxF][0] += roadJitter[idxA];
                    laneState[idxF][1] -= roadJitter[idxA];
                    TextRenderer.graphics.drawLine(laneState[idxF][0], idxG, laneState[idxF][1], idxG);
                }
                bitMask <<= 1;
                idxF++;
                idxI++;
                idxG--;
            }
        }
    }

    private static void drawTrackRows() {
        tmp = stepIdx;
        // Rows cut off by the raised horizon (stepIdx) are skipped.
        idxI = carRowLengths[sideA].length - tmp;
        TextRenderer.graphics.setColor(panelBoxes[trackIndex][0], panelBoxes[trackIndex][1], panelBoxes[trackIndex][2]);
        for (idxA = 0; idxA < idxI; idxA++) {
            idxH = carRowLengths[sideA][idxA];
            xLeft = roadPos + lineOffsets[idxH][rowIdx] * rowScale - rowHalfWidths[idxH];
            xRight = xLeft + 2 * rowHalfWidths[idxH];
            idxG = stepIdx + idxH;
            idxG++;
            TextRenderer.graphics.drawLine(xLeft, idxG, xRight, idxG);
        }
    }

    private static void drawRoadEdgePair(short[][] dst, short[][] src) {
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            idxF = 0;
            idxH = 0;
            tmp = stepIdx;
            idxG = stepIdx + 1;
            idxH = stepIdx;
            TextRenderer.graphics.setColor(rightRoadColors[trackIndex][idxE][0], rightRoadColors[trackIndex][idxE][1], rightRoadColors[trackIndex][idxE][2]);
            // Rows from the top bit down to stepIdx are drawn, starting at screen row stepIdx + 1.
            for (idxA = topBit; idxA >= tmp; idxA--) {
                if ((int) ((roadBitmaps[roadPhase] & bitMask) >> idxA) == idxE) {
                    // Reads edges that drawRoadSide stored in src for the same row, so
                    // drawRoadSide must run first.
                    dst[idxH][0] = (short) (src[idxH][0] + roadJitter[idxF]);
                    xLeft = dst[idxH][0] < 0 ? 0 : (int) dst[idxH][0];
                    dst[idxH][1] = (short) (dst[idxH][0] + roadWidths[idxF]);
                    xRight = dst[idxH][1] > TextRenderer.screenWidth ? TextRenderer.screenWidth : (int) dst[idxH][1];
                    TextRenderer.graphics.drawLine(xLeft, idxG, xRight, idxG);
                }
                bitMask >>= 1;
                idxF++;
                idxG++;
                idxH++;
            }
        }
    }

    private static void drawRoadSide(short[][] edge) {
        for (idxE = 0; idxE < 2; idxE++) {
            bitMask = 1L << topBit;
            tmp = stepIdx;
            idxF = 0;
            idxH = stepIdx;
            idxG = stepIdx + 1;
            TextRenderer.graphics.setColor(leftRoadColors[trackIndex][idxE][0], leftRoadColors[trackIndex][idxE][1], leftRoadColors[trackIndex][idxE][2]);
            for (idxA = topBit; idxA >= stepIdx; idxA--) {
                // The & 1L keeps only the selected bit. drawRoadEdgePair has no such mask; it
                // relies on the mask holding a single bit.
                if (((roadBitmaps[sideB] & bitMask) >> idxA & 1L) == idxE) {
                    edge[idxH][0] = (short) (roadPos + laneOffsets[idxF] + lineOffsets[idxF][rowIdx] * rowScale);
                    xLeft = edge[idxH][0] < 0 ? 0 : (int) edge[idxH][0];
                    edge[idxH][1] = (short) (edge[idxH][0] + roadOffsets[idxF]);
                    xRight = edge[idxH][1] > TextRenderer.screenWidth ? TextRenderer.screenWidth : (int) edge[idxH][1];
                    TextRenderer.graphics.drawLine(xLeft, idxG, xRight, idxG);
                }
                bitMask >>= 1;
                idxF++;
                idxH++;
                idxG++;
            }
        }
    }

    private static byte nextRoadIndex() {
        if (hillIndex < hillIndexMax) {
            hillIndex++;
        } else {
            hillIndex = 0;
        }
        return roadIndexTable[carIndex][hillIndex];
    }

    private static void advanceRowA() {
        tmp = segmentLengths[carIndex][opponentStats[1]][opponentStats[2]] * 1000;
        if (opponentDistance > tmp) {
            opponentDistance -= tmp;
            opponentStats[2]++;
            if (opponentStats[2] >= segmentLengths[carIndex][opponentStats[1]].length) {
                opponentStats[2] = 0;
                // Every third segment is a fork. The side the opponent takes follows the player's
                // choice there, or the opponent's own position if the player has not reached it
                // yet.
                if (opponentStats[1] % 3 == 0) {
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

    private static void advanceRowB() {
        tmp = segmentLengths[carIndex][playerStats[1]][playerStats[2]] * 1000;
        if (distance <= tmp) {
            // The cars took different branches at the last fork. The opponent is hidden, and after
            // 3000 distance the race ends with result 4.
            if (playerStats[2] == 0 && forkBranches[lastBlock][0] != forkBranches[lastBlock][1] && forkBranches[lastBlock][1] != 0 && playerStats[0] != 0) {
                drawRoadFlag = false;
                if (distance >= 3000) {
                    phase = 3;
                    raceResult = 4;
                }
            }
            // Near the last row of a fork segment, the fork is drawn and the side label is set
            // from the branch choices.
            if (playerStats[2] == segmentLengths[carIndex][playerStats[1]].length - 1 && trackData[playerStats[1]][playerStats[2]][7] == 2) {
                overtaking = true;
                skipStart = true;
                if (forkBranches[playerStats[0]][1] != 0) {
                    sideState = forkBranches[playerStats[0]][1] <= 0 ? (byte) 0 : (byte) 1;
                    return;
                }
                if (opponentGap > 0) {
                    if (sideState > -1) {
                        return;
                    }
                    sideState = opponentCar[2] < 0 ? (byte) 0 : (byte) 1;
                    return;
                }
                sideState = -1;
                return;
            }
        } else {
            sideState = -1;
            distance -= tmp;
            playerStats[2]++;
            if (playerStats[2] >= segmentLengths[carIndex][playerStats[1]].length) {
                playerStats[2] = 0;
                if (playerStats[1] % 3 == 0) {
                    // The player's lateral position picks the branch: left takes the next segment,
                    // right skips one.
                    if (playerCar[2] <= 0) {
                        playerStats[1]++;
                        forkBranches[playerStats[0]][0] = -1;
                        overtakeRight = true;
                    } else {
                        playerStats[1] += 2;
                        forkBranches[playerStats[0]][0] = 1;
                        overtakeLeft = true;
                    }
                    lastBlock = playerStats[0];
                    playerStats[0]++;
                    return;
                }
                playerStats[1] = (byte) (playerStats[0] * 3);
            }
        }
    }

    private static int moveCarDistance(short[] speedArr, int[] posArr) {
        // Distance moved is speed times delta divided by 36. At speed 72 and 40 ms that is 80. The
        // remaining distance in [0] shrinks and the travelled distance in [1] grows.
        tmp = speedArr[0] * frameDelta / 36;
        posArr[0] -= tmp;
        posArr[1] += tmp;
        return tmp;
    }

    private static void updatePhysics(byte[] state, short[] pos, byte accel, short lo, short hi) {
        // While a knock is active (state[3] > 0), speed changes by state[5] per unit and position
        // drifts by state[4]. Otherwise it accelerates, with an extra 2 every state[11] frames.
        if (state[3] > 0) {
            pos[0] += (short) (state[5] * unitTime - 1);
            pos[2] += state[4];
            state[3]--;
            state[7] = 0;
        } else {
            pos[0] += (short) (2 * unitTime);
            if (state[7] >= state[11]) {
                pos[0] += 2;
                state[7] = 0;
            } else {
                state[7]++;
            }
        }
        pos[2] += accel;
        // Keeps speed within 0..pos[1] and lateral position within lo..hi.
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

    private static byte chooseSteer() {
        // The opponent holds its line while the spawned object lies between it and the player.
        if (timings[1] <= finishLine && timings[1] > opponentGap) {
            return 0;
        }
        if (opponentGap < 0) {
            tmpByte = playerCar[2] < opponentCar[2] ? (byte) -1 : (byte) 1;
        } else {
            if (opponentCar[2] == steerTable[turnIdx]) {
                // At the end of the table, the steering restarts near index 3 or 4 rather than 0.
                turnIdx = turnIdx < steerTable.length - 2 ? (byte) (turnIdx + 1) : (byte) (3 + playerCar[2] % 2);
            }
            tmpByte = opponentCar[2] > steerTable[turnIdx] ? (byte) -1 : (byte) 1;
        }
        return tmpByte;
    }

    private static void render() {
        // Nothing is drawn while a full redraw is pending.
        if (TextRenderer.redraw) {
            return;
        }
        if (firstFrame) {
            TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
            TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            TextRenderer.graphics.drawImage(pauseImage, overlaySizes[0][0], overlaySizes[0][1], Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, hudTexts[1], TextRenderer.fontA, 1, menuPosition[0], menuPosition[1], menuPosition[2]);
            pauseImage = null;
            showScoreUpdate = true;
            firstFrame = false;
            TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
        }
        TextRenderer.graphics.translate(TextRenderer.originX - TextRenderer.graphics.getTranslateX(), TextRenderer.originY - TextRenderer.graphics.getTranslateY());
        TextRenderer.graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
        for (idxK = 0; idxK < panoramaAngles.length; idxK++) {
            tmpX = panoramaAngles[idxK] - heading;
            if (tmpX < TextRenderer.screenWidth && ((panoramaWidth + tmpX)) >= 0) {
                TextRenderer.graphics.drawImage(panoramaImages[idxK], tmpX, sceneY + stepIdx, Graphics.TOP | Graphics.LEFT);
            }
            // Draws the panorama a second time one turn later, so it wraps across the 0/360 seam.
            tmpX += 360;
            if (tmpX < TextRenderer.screenWidth && tmpX >= 0) {
                TextRenderer.graphics.drawImage(panoramaImages[idxK], tmpX, sceneY + stepIdx, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (showSign) {
            idxK = trackData[playerStats[1]][playerStats[2]][7];
            if (idxK > -1) {
                TextRenderer.graphics.setClip(bannerRects[idxK][4], sceneOffset2[1], bannerRects[idxK][0], bannerRects[idxK][1]);
                TextRenderer.graphics.drawImage(arrowImage, bannerRects[idxK][4] - bannerRects[idxK][2], sceneOffset2[1] - bannerRects[idxK][3], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (downCount >= 0) {
            for (idxK = 0; idxK <= downCount; idxK++) {
                if (spriteImages[spriteList[sortedSprites[idxK]][1]] != null) {
                    TextRenderer.graphics.setClip(spriteList[sortedSprites[idxK]][2], spriteList[sortedSprites[idxK]][3], spriteList[sortedSprites[idxK]][4], spriteList[sortedSprites[idxK]][5]);
                    TextRenderer.graphics.drawImage(spriteImages[spriteList[sortedSprites[idxK]][1]], spriteList[sortedSprites[idxK]][6], spriteList[sortedSprites[idxK]][7], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (delayCounter <= 0) {
            TextRenderer.drawImageClipped(TextRenderer.graphics, spriteImages[8], effectRect);
            delayCounter++;
        }
        TextRenderer.graphics.setClip(playerCar[3], playerCar[4], carDims[laneSlot][1], carDims[laneSlot][2]);
        TextRenderer.graphics.drawImage(carImages[carDims[laneSlot][0]], playerCar[5], playerCar[6], Graphics.TOP | Graphics.LEFT);
        if (panelTimer < 2) {
            TextRenderer.graphics.setClip(smokeX, smokeY, sidePanelsA[panelTimer][0], sidePanelsA[panelTimer][1]);
            TextRenderer.graphics.drawImage(smokeImage, smokeX - sidePanelsA[panelTimer][2], smokeY - sidePanelsA[panelTimer][3], Graphics.TOP | Graphics.LEFT);
        }
        if (panelPhase < 2) {
            TextRenderer.graphics.setClip(panelX, panelY, sidePanelsB[panelPhase][0], sidePanelsB[panelPhase][1]);
            TextRenderer.graphics.drawImage(dustImage, panelX - sidePanelsB[panelPhase][2], panelY - sidePanelsB[panelPhase][3], Graphics.TOP | Graphics.LEFT);
        }
        if (upCount >= 0) {
            for (idxK = 0; idxK <= upCount; idxK++) {
                TextRenderer.graphics.setClip(spriteList[sortedSprites2[idxK]][2], spriteList[sortedSprites2[idxK]][3], spriteList[sortedSprites2[idxK]][4], spriteList[sortedSprites2[idxK]][5]);
                TextRenderer.graphics.drawImage(spriteImages[spriteList[sortedSprites2[idxK]][1]], spriteList[sortedSprites2[idxK]][6], spriteList[sortedSprites2[idxK]][7], Graphics.TOP | Graphics.LEFT);
            }
        }
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[5], imageSizes[5]);
        TextRenderer.drawText(TextRenderer.graphics, speedDigits, 4, 1, speedPosition[0], speedPosition[1], speedPosition[2]);
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[2], imageSizes[2]);
        for (idxK = 0; idxK < 4; idxK++) {
            TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.timeDigits[idxK], 3, 1, timePositions[idxK], timePositions[4], 0);
        }
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[3], imageSizes[3]);
        TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.digitsOf(playerCar[0]), 2, 3, overlaySizes[3][0], overlaySizes[3][1], 2);
        // The rank box is redrawn only when the rank changes.
        if (rankPos != rankPrev) {
            rankPrev = rankPos;
            TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[6], imageSizes[6]);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, new byte[]{rankPos}, TextRenderer.fontE, 1, imageSizes[6][2], imageSizes[6][3] + TextRenderer.glyphHeights[TextRenderer.fontE], 0);
            if (rankPrev == 1) {
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[8], imageSizes[9]);
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[9], imageSizes[8]);
            } else {
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[8], imageSizes[8]);
                TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[9], imageSizes[9]);
            }
        }
        TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[7], imageSizes[7]);
        TextRenderer.drawTextSpaced(TextRenderer.graphics, distanceDigits, TextRenderer.fontE, 1, scorePosition[0], scorePosition[1], scorePosition[2]);
        if (showScoreUpdate) {
            TextRenderer.drawImageClipped(TextRenderer.graphics, sceneImages[4], imageSizes[4]);
            TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.digitsOf(playerStats[8]), 3, 2, overlaySizes[4][0], overlaySizes[4][1], 0);
            showScoreUpdate = false;
        }
        if (sideState >= 0) {
            TextRenderer.drawTextSpaced(TextRenderer.graphics, hudTexts[2 + sideState], TextRenderer.fontB, 1, lapPosition[0], lapPosition[1], lapPosition[2]);
        }
        // While paused, the highlighted button is drawn with font 1 and the frame ends there.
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
        if (startBanner2) {
            if (countdownStep >= 0 && countdownStep <= 3) {
                tmpX = 0 + trackIndex;
                TextRenderer.drawTextSpaced(TextRenderer.graphics, statusTexts[countdownStep], 1, 1, startPosition[0], startPosition[1], startPosition[2]);
                if (elapsedTime > 800) {
                    startBanner2 = false;
                } else {
                    panelShown = 0;
                }
                hudRefresh = countdownStep > 1;
            }
        }
        if (panelShown > -1) {
            if (TSU.Player_Data[17] < 6) {
                TextRenderer.graphics.setClip(rankPosition[0], rankPosition[1], carOffsets[panelShown][0], carOffsets[panelShown][1]);
                TextRenderer.graphics.drawImage(signImage, rankPosition[0] - carOffsets[panelShown][2], rankPosition[1] - carOffsets[panelShown][3], Graphics.TOP | Graphics.LEFT);
                panelShown = -1;
            }
        }
        if (phase == 2) {
            return;
        }
        if (phase == 0) {
            tmpX = 0 + trackIndex;
            TextRenderer.drawTextSpaced(TextRenderer.graphics, hudTexts[0], 1, 1, pausePosition[0], pausePosition[1], pausePosition[2]);
            if ((System.currentTimeMillis() % 1000) < 500) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.playerName, 1, 1, riseTable[0], riseTable[1], riseTable[2]);
            } else {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, TextRenderer.playerName, 0, 1, riseTable[0], riseTable[1], riseTable[2]);
            }
            menuShown = true;
            hudRefresh = true;
        }
        if (hudRefresh) {
            TextRenderer.graphics.setClip(hudPosition[0], hudPosition[1], hudSizes[TSU.Player_Data[17]][0], hudSizes[TSU.Player_Data[17]][1]);
            TextRenderer.graphics.drawImage(hudImage, hudPosition[0] - hudSizes[TSU.Player_Data[17]][2], hudPosition[1] - hudSizes[TSU.Player_Data[17]][3], Graphics.TOP | Graphics.LEFT);
            hudRefresh = false;
            return;
        }
        if (phase == 3) {
            // The final label alternates with the result text every 6 of 11 animation frames.
            if (animFrame <= 5) {
                TextRenderer.drawTextSpaced(TextRenderer.graphics, labelTexts[5], 1, 1, finishPosition[0], finishPosition[1], finishPosition[2]);
                return;
            }
            TextRenderer.drawTextSpaced(TextRenderer.graphics, labelTexts[raceResult], 1, 1, finishPosition[0], finishPosition[1], finishPosition[2]);
        }
    }
}
