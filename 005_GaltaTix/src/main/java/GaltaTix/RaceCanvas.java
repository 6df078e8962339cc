/*
 * Runs the race screen of the game: a canvas that loads its resources once, drives a fixed-rate
 * frame loop on its own thread, and holds the race state in shared static arrays. startGame fills
 * defaults and buffers and then sets ready, and paint draws only after that. run calls tick
 * repeatedly until the thread is replaced or an exit is requested. onHide and onShow stop and
 * restart that thread as the canvas loses or regains visibility. setupRace fills a 30-slot table
 * (eight riders, then track objects), steerCar keeps the player's rider inside the track edges,
 * and unloadAll drops every loaded reference.
 */
package GaltaTix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class RaceCanvas extends GameCanvas {
    public static final int[] modeTable = { 0, 1, 5, 6 };
    /**
     * Holds the screen that was showing when the canvas was hidden, or -1 when none is saved;
     * volatile because visibility callbacks and the game thread both touch it.
     */
    private volatile int activeIndex;
    private static int eventCounter;
    /**
     * Thirteen ascending values, so twelve consecutive differences; no use of them is shown here.
     */
    public static final int[] offsetTable = new int[] { 4, 118, 237, 355, 478, 605, 738, 872, 992, 1109, 1227, 1348, 1475 };
    public static final int[] groupTable = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7 };
    private final Camera track = new Camera();
    private final SaveManager controller = new SaveManager();

    private static GaltaTix midlet;

    private static Thread runningThread;

    public static boolean running;

    public static int frameCount;

    /**
     * A shared 32 KB scratch buffer, allocated once and never reallocated by this class.
     */
    public static final byte[] workBuffer = new byte[32768];

    private static byte[] packedData;

    private static byte[] unpackedData;

    private static Image hudLeft;

    private static Image backgroundImage2;

    private static Image carImage;

    private static Image logoImage;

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

    public static byte[] extraData;

    public static Image[] spriteImages = new Image[21];

    private static final Image[] iconImages = new Image[6];

    private static final Image[] menuImages = new Image[12];

    private static Image backgroundImage;

    private static Image arrowImage;

    private static int menuX;

    private static int bumpState;

    private static int crashFlag;

    private static Image gaugeImage;

    /**
     * The arrays of length 30 are parallel slot tables: setupRace puts the eight riders in slots 0
     * to 7 and track objects in slots 8 to 29, and carX2 == -1 marks a free slot.
     */
    private static final int[] lapCount3 = new int[30];

    private static final int[] lateralOffset = new int[30];

    public static final int[] carX2 = new int[30];

    public static final int[] carY2 = new int[30];

    public static final int[] speeds = new int[30];

    /**
     * Holds along-track positions multiplied by 16 through a left shift of 4; slots from 8 up are
     * stored relative to the player's start value in bestTimes[0].
     */
    public static final int[] bestTimes = new int[30];

    public static byte difficulty;

    public static byte carIndex;

    public static byte cameraMode;

    public static byte bikeType;

    public static byte gearIndex;

    public static byte keyNitro;

    public static byte keyPause;

    public static byte credits;

    private static int menuPage;

    private static int menuRow;

    private static int menuColumn;

    public static char[] playerName = new char[12];

    public static char[] codeBufferA = new char[12];

    public static char[] initials = new char[12];

    public static char[] codeBufferB = new char[12];

    public static int lapTotal;

    public static int lapCount;

    private static long bestLapTime;

    private static int bangCount;

    private static int cursorSaveB;

    public static int budget;

    public static int nitro;

    public static int lapCount2;

    public static int damage;

    public static int boost;

    public static int gearIndex2;

    public static int stage;

    public static int gameMode;

    private static int confirmMode;

    public static int[] laneWidths = new int[] { 0, 0, 0, 0 };

    public static int[] laneOffsets = new int[] { 0, 0, 0, 0 };

    public static int[] carDamage = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Names aside, setupRace indexes these three eight-entry tables by grid position minus one, so
     * grid positions must stay between 1 and 8.
     */
    private static final int[] HUD_X = new int[] { 120, 118, 80, 78, 76, 40, 38, 36 };

    private static final int[] HUD_Y = new int[] { 50, 43, 30, 28, 26, 10, 8, 6 };

    private static final int[] HUD_DELTA = new int[] { 20, 240, -180, 20, 240, -180, 20, 240 };

    private static int carLimit = 6;

    private static int codeLenA = 8;

    private static int laneCount = 6;

    private static int codeLenB = 8;

    private static boolean ready = false;

    private static boolean exitRequested = false;

    private static boolean visibilityChanged = false;

    private static int cursorIndex;

    private static int cameraOffset;

    private static int cursorX;

    private static int cursorY;

    private static int cursorMax;

    /**
     * Eight entries, one per rider slot 0 to 7; setupRace zeroes them at every race start.
     */
    public static final int[] carX = new int[8];

    public static final int[] carY = new int[8];

    private static int positionDelay;

    private static int crashTimer;

    private static int crashFlag2;

    private static long finishTime;

    private static long frameStart;

    private static long frameEnd;

    private static long frameDuration;

    /**
     * Reset by setupRace to 150, 170, … 290, rising by 20 with the rider index.
     */
    private static final int[] brakeHeat = new int[8];

    public static final int[] carOrder = new int[4];

    private static byte crashTimer2;

    public static byte cameraMode2;

    public static byte cameraSpeed;

    public static byte autoSteer;

    public static byte cameraLock;

    private static final int[] trackCurve = new int[] { 80, 86, 86, 88, 88, 89, 89, 73, 67, 62, 58, 55,
            47, 0, 0, 0, 80, 81, 81, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 89, 52, 78, 81, 83, 86, 86, 87, 86, 69, 65, 61, 58, 55,
            47, 0, 0, 0, 79, 80, 80, 79, 79, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 86, 51, 71, 78, 82, 83, 83, 84, 85, 64, 62, 59, 55, 53,
            47, 0, 0, 0, 73, 73, 72, 72, 72, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 84, 49, 76, 82, 82, 85, 86, 86, 85, 66, 63, 56, 53, 51,
            43, 0, 0, 0, 76, 77, 76, 76, 76, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 86, 46, 80, 84, 87, 88, 89, 90, 90, 72, 68, 64, 60, 57,
            50, 0, 0, 0, 79, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 89, 54, 78, 82, 84, 86, 86, 85, 87, 68, 63, 57, 52, 50,
            42, 0, 0, 0, 78, 79, 78, 78, 78, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 85, 46 };

    private static final int[] gridLayoutA = new int[] { 16, 16, 16, 16, 16, 17, 17, 17, 17, 17, 17,
            17, 17, 17, 16, 16 };

    private static final int[] gridLayoutB = new int[] { 19, 19, 19, 18, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 19, 19 };

    private static final int[] dustFrames = new int[] { 16, 16, 17, 17, 19, 19, 20, 20, 19, 19, 20,
            20, 19, 19, 17, 17, 16, 16 };

    private static final int[] bikeClass = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 3, 4, 5 };

    private static final int[] paletteColors = new int[] { -5000960, -8355712, -4144960, -8355712, -4145152, -4144960,
            -4144960, -4145152, -4144960, -8355712, -8355712, -4144960, -8355712, -4144960, -16777024, -16772956,
            -16744448, -16727872, -4161536, -16777024, -16727872, -16777024, -16728064, -16728064, -8355712, -8355712,
            -4144960, -10461088, -4144960, -16777088, -16763612, -10461088, -10461088, -10461088, -10461088, -10461088,
            -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -16777120 };

    private static final int[] flashColors = new int[] { -16744256, -1, -16744256, -1, -16744256, -6237984, -16744256,
            -1, -16744256, -1, -16744256, -1, -16744256, -522133280, -16744256, -1, -12558256, -4339758, -16744256,
            -1, -16744256, -1, -16744256, -6237984, -16744256, -1, -16744256, -1, -16744256, -1 };

    private static final int[] shadeColors = new int[] { 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304,
            4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752, 1052688,
            2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912, 4194304,
            4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752, 8421504, 12632256, 4210752,
            4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 16384, 32768, 49152, 16384,
            4210688, 8421376, 12632064, 4210688, 16384, 32768, 49152, 16384, 4210752, 8421504, 12632256, 4210752,
            4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912,
            4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752,
            1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912,
            4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752, 8421504, 12632256, 4210752 };

    /**
     * This and the following track tables all have fifteen entries and are declared side by side;
     * how they are indexed is not shown here.
     */
    private static final int[] trackSpeedCaps = new int[] { 450, 450, 450, 450, 450, 450, 450, 450, 450, 400, 450,
            380, 320, 380, 350 };

    private static final int[] trackCategories = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 3, 2, 3 };

    private static final int[] trackRecords = new int[] { 403900, 455700, 416500, 384000, 451000, 367000, 361700,
            521500, 463500, 372200, 287000, 355500, 352000, 324000, 276500 };

    private static final int[] trackLapFactors = new int[] { 1, 1, 1, 1, 3, 1, 3, 1, 2, 1, 1, 1, 1, 1, 1 };

    private static final int[] trackFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };

    private static final int[] defaultOrder = new int[] { 0, 1, 2, 3 };

    private static final int[] textColors = new int[] { 16777215, 6324384, 16777215, 16777215, 6324384, 16777215 };

    private static final int[] shadowColors = new int[] { 0, 10535136, 0, 255, 10535136, 255 };

    private static final int[] trackSettings = new int[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 6, 2, 4 };

    public static final int[] bitmapSizesA = new int[] { 2404, 3060, 3796, 4508, 5212, 6028, 6708, 7468, 8196, 8936, 9672, 10288,
            11056, 11704, 12360 };

    public static final int[] bitmapSizesB = new int[] { 2632, 3328, 4040, 4744, 5504, 6272, 6968, 7696, 8440, 9164, 9860, 10548,
            11244, 11892, 12500 };

    public static final int[] bitmapSizesC = new int[] { 2880, 3576, 4288, 4992, 5752, 6520, 7216, 7944, 8692, 9412, 10108, 10796,
            11492, 12140, 12748 };

    public static final int[] spriteOffsets = new int[] { 4786, 1598, 4, 1598, 2395, 3989, 801, 3192 };

    private Player engineSound;

    private Player activePlayer;

    public static boolean finished;

    /**
     * All state apart from the sound players is static, so the constructor clears the thread and
     * flags that an earlier instance might have left set. The owning MIDlet is kept statically so
     * run can call quit.
     */
    public RaceCanvas(GaltaTix owner) {
        midlet = owner;
        runningThread = null;
        exitRequested = false;
        ready = false;
        running = false;
        activeIndex = -1;
        engineSound = null;
        activePlayer = null;
    }

    /**
     * Only a running canvas reacts. Screens 0, 1 and 24 are left alone, and screen 3 pauses the
     * race. Any other screen stops the music, is saved in activeIndex and replaced by screen 71,
     * but only when no screen is already saved, so a second hide cannot overwrite the first saved
     * value with 71. The thread stops afterwards in every case.
     */
    public final void onHide() {
        visibilityChanged = true;
        if (running) {
            switch (screen) {
                case 0:
                case 1:
                case 24: {
                    break;
                }
                case 3: {
                    pauseRace();
                    break;
                }

                default: {
                    if (activeIndex == -1) {
                        stopMusic();
                        activeIndex = screen;
                        setScreen(71);
                    }
                    break;
                }
            }

            // Cleared before stopThread so the running state already reads false while the thread
            // is being stopped.
            running = false;
            stopThread();
        }
    }

    /**
     * Restarts the thread only if onHide stopped it, so repeated show events never start a second
     * loop.
     */
    public final void onShow() {
        visibilityChanged = true;
        if (!running) {
            running = true;
            startThread();
        }
    }

    public final int getScreenWidth() {
        return canvasWidth;
    }

    public final int getScreenHeight() {
        return canvasHeight;
    }

    /**
     * The canvas size must be read before setupCanvas and init run. The player and team defaults
     * are reset before the three controller buffers are loaded and the language and high-score
     * calls are made. ready is set last, so paint draws nothing while loading is still in
     * progress.
     */
    public final void startGame() {
        canvasWidth = getWidth();
        canvasHeight = screenHeight();
        setupCanvas(6);
        screen = 24;
        init((byte)9, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 4, 3, -2);

        track.reset();
        difficulty = 0;
        carIndex = 1;
        cameraMode = 0;
        bikeType = 0;
        gearIndex = 0;
        menuPage = -1;
        menuRow = -1;
        menuColumn = -1;
        lapTotal = 0;
        lapCount = 0;
        lapCount2 = 0;
        damage = 10;
        cursorIndex = 0;
        cameraOffset = 0;
        cursorX = 0;
        cursorY = 0;
        cursorMax = 0;
        eventCounter = 0;
        resetAll();
        cameraMode2 = 0;
        cameraSpeed = 1;
        autoSteer = 1;
        cameraLock = 1;
        // Fills three buffers from the same resource name with different numeric arguments; the
        // returned array replaces the field each time.
        controller.scores = loadRawBytes(controller.scores, 952, "M_BI");
        controller.times = loadRawBytes(controller.times, 1436, "M_BI");
        controller.bestLaps = loadRawBytes(controller.bestLaps, 1920, "M_BI");
        controller.saveLanguage(this, 0);
        controller.syncHighScores(this, 0);
        logoImage = loadImage("logo");
        ready = true;
    }

    /**
     * Runs only while the inherited gameThread field refers to this thread, so the loop ends once
     * that field points elsewhere. An exit request makes the loop call quit and leave after the
     * current frame.
     */
    public final void run() {
        runningThread = Thread.currentThread();
        while(runningThread == gameThread) {
            tick();
            if(exitRequested) {
                midlet.quit();
                break;
            }
        }
    }

    /**
     * Measures how long the repaint request and the counter update took and sleeps for the rest of
     * a 35 ms frame; for example, a 12 ms frame sleeps 23 ms. A frame of 35 ms or more only
     * yields.
     */
    public final void tick() {
        frameStart = System.currentTimeMillis();
        repaint(0, 0, canvasWidth, canvasHeight);
        frameCount++;
        frameEnd = System.currentTimeMillis();
        frameDuration = frameEnd - frameStart;

        // Keep the frame rate at roughly one frame per 35 ms
        try {
            if(frameDuration < 35) {
                Thread.sleep(35 - frameDuration);
            }
            else {
                Thread.yield();
            }
        }
        catch(Exception ignored) {
        }
    }

    public final void paint(Graphics graphics) {

        // Draws only while ready is set: after startGame finishes and before unloadAll clears the
        // flag.
        if(ready) {
            paintRace(graphics);
            return;
        }

    }

    /**
     * Music is released first and ready is cleared before the thread stops, so no later paint
     * touches the arrays that are then emptied. Fixed-size image arrays are nulled entry by entry
     * instead of being replaced, and garbage collection is requested only after every reference
     * has been dropped.
     */
    public final void unloadAll() {
        releaseMusic();
        ready = false;
        stopThread();
        clearImages(spriteImages);
        clearImages(iconImages);
        arrowImage = null;
        clearImages(menuImages);
        clearImages(track.roadFrames);
        clearImages(track.skyFrames);
        clearImages(images);
        clearImages(carFrames);
        clearImages(numberImages);
        clearImages(hudImages);
        clearImages(track.shadowFrames);
        hudLeft = null;
        backgroundImage2 = null;
        carImage = null;
        flagsImage = null;
        fbImage = null;
        fontImage = null;
        backgroundImage = null;
        bikeData = null;
        rawDataB = null;
        levelBytes = null;
        hbData = null;
        hfData = null;
        arrowImage = null;
        gaugeImage = null;
        packedData = null;
        extraData = null;
        unpackedData = null;
        edData = null;
        track.sprites = null;
        track.backdropImage = null;
        track.shadowImage = null;
        track.trackImage = null;
        controller.scores = null;
        controller.times = null;
        controller.bestLaps = null;
        loadedResources = null;
        releaseImages();
        collectGarbage();
    }

    /**
     * Keeps the array object and nulls each entry, so final array fields stay usable for a later
     * load.
     */
    private final void clearImages(Image[] images) {
        for(int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    /**
     * Names are twelve-character space-padded buffers, and each length field matches the unpadded
     * text: 6 for PLAYER and 4 for TEAM.
     */
    private final void resetPlayer() {
        keyNitro = 0;
        playerName = "PLAYER      ".toCharArray();
        carLimit = 6;
        codeBufferA = "TEAM        ".toCharArray();
        codeLenA = 4;
        lapCount2 = 1;
        bikeType = 0;
        budget = 18;
        nitro = 18;
        for(int i = 0; i < 8; ++i) {
            carDamage[i] = 0;
        }

        for(int i = 0; i < 4; ++i) {
            laneWidths[i] = 0;
            laneOffsets[i] = 0;
        }

        boost = 0;
        gearIndex2 = 0;
        finishTime = 0;
        lapTotal = 0;
        lapCount = 0;
    }

    /**
     * Sets bikeType to 9 after resetPlayer set it to 0, so resetAll leaves it at 9.
     */
    private final void resetTeam() {
        initials = "PLAYER      ".toCharArray();
        laneCount = 6;
        codeBufferB = "TEAM        ".toCharArray();
        codeLenB = 4;
        credits = 1;
        damage = 10;
        bikeType = 9;
        finishTime = 0;
        keyPause = 0;
    }

    /**
     * Fills all 120 save entries, and their backups, by cycling through the eight defaults with i
     * & 7; for example, entry 13 takes default 5. bangCount 8 makes setupRace place the player in
     * the last grid position.
     */
    private final void resetAll() {
        resetPlayer();
        resetTeam();
        for(int i = 0; i < 120; ++i) {
            SaveManager.entries[i] = SaveManager.defaultEntries[i & 7];
            SaveManager.backupEntries[i] = SaveManager.defaultEntries[i & 7];
        }

        bangCount = 8;
        cursorSaveB = 8;
    }

    /**
     * Must run after bangCount, gameMode, stage, bikeType, difficulty and the camera's track index
     * are set, because the grid and track-object slots are built from them. The eight rider slots
     * are placed first, then track objects go into slots from 8 upward.
     */
    private final void setupRace() {
        finishTime = 0;
        menuX = 0;
        bumpState = 0;
        crashFlag = 0;
        crashTimer = 0;
        crashFlag2 = 0;
        crashTimer2 = 30;
        bestLapTime = 0;
        confirmMode = 0;
        positionDelay = 2;
        track.attach(this);
        carOrder[0] = -1;
        for(int i = 0; i < 8; ++i) {
            carX[i] = 0;
            carY[i] = 0;
            brakeHeat[i] = i * 20 + 150;
        }

        carY2[0] = -180;
        for(int i = 0; i < 30; ++i) {
            bestTimes[i] = 0;
            speeds[i] = 0;
            carX2[i] = -1;
            lapCount3[i] = 0;
        }

        // Grid positions 3 to 5 subtract 20 from the other riders' table values, and positions 1
        // and 2 subtract 40.
        int gridShift = 0;
        if(bangCount < 6) {
            gridShift = 20;
        }

        if(bangCount < 3) {
            gridShift = 40;
        }

        carX2[0] = 0;
        // With bangCount 4, the player starts at HUD_Y[3] << 4 = 28 * 16 = 448 with lateral value
        // HUD_DELTA[3] = 20.
        bestTimes[0] = HUD_Y[bangCount - 1] << 4;
        carY2[0] = HUD_DELTA[bangCount - 1];
        // Other riders are placed unless gameMode is 3, or gameMode is 1 with stage below 2; in
        // those modes only the player is on the grid.
        if((gameMode != 1 || stage >= 2) && gameMode != 3) {
            // Place the other riders on the grid, skipping the player's position
            int gridSlot = 1;
            // Walks grid positions from 1 and skips the player's one. With bangCount 4, cars 1 to
            // 3 take positions 1 to 3 and car 4 takes position 5.
            for(int car = 1; car < 8; ++car) {
                if(gridSlot == bangCount) {
                    ++gridSlot;
                }

                // Subtraction binds tighter than the shift, so this is (HUD_X - gridShift) * 16.
                // For grid position 5 with gridShift 20, that is (76 - 20) << 4 = 896.
                bestTimes[car] = HUD_X[gridSlot - 1] - gridShift << 4;
                lateralOffset[car] = HUD_DELTA[gridSlot - 1];
                carX2[car] = 1;
                ++gridSlot;
            }
        }

        int slot = 0;
        int trackId = track.trackIndex[0];
        // Reads the track's segment row as triples of type, position and offset. Slots 8 to 29
        // hold 22 entries, so the row can hold at most 66 values.
        for(int entry = 0; entry < Camera.segmentTable[trackId].length; entry += 3) {
            carX2[8 + slot] = Camera.segmentTable[trackId][entry];
            bestTimes[8 + slot] = (Camera.segmentTable[trackId][entry + 1] << 4) - bestTimes[0];
            lateralOffset[8 + slot] = Camera.segmentTable[trackId][entry + 2];
            ++slot;
        }

        // Each bike type has six consecutive codes, and each difficulty level spans 15 bike types;
        // for example, bikeType 9 at difficulty 0 reads codes 54 to 59.
        int spriteBase = bikeType * 6 + difficulty * 15 * 6;
        buildSkyGradient(SPRITE_CODES[spriteBase], SPRITE_CODES[spriteBase + 1], SPRITE_CODES[spriteBase + 2], SPRITE_CODES[spriteBase + 3], SPRITE_CODES[spriteBase + 4], SPRITE_CODES[spriteBase + 5]);
    }

    /**
     * Does nothing unless one of the two speeds is above 60. The absolute half-width minus 10
     * gives the edge: with halfWidth -200 the edge is 190, so at carY2[0] = -195 with a negative
     * direction and step 5, the rider moves back to -190.
     */
    private final void steerCar(int speedA, int speedB, int direction, int halfWidth, int step) {
        if(halfWidth < 0) {
            halfWidth = -halfWidth;
        }

        if(speedB <= 60 && speedA <= 60) {
            return;
        }

        if(carY2[0] < -(halfWidth - 10) && direction < 0) {
            carY2[0] += step;
            // Pushes cameraOffset to at least 4 on the left edge, and at most -4 on the right edge
            // below, without reducing a larger offset that is already set.
            if(cameraOffset < 4) {
                cameraOffset = 4;
            }

            // At a speed above 150, hitting an edge starts crashTimer, but only when no crash
            // timer is already running.
            if(speeds[0] > 150 && crashTimer == 0) {
                crashTimer = 1;
            }
        }

        if(carY2[0] > halfWidth - 10 && direction > 0) {
            carY2[0] -= step;
            if(cameraOffset > -4) {
                cameraOffset = -4;
            }

            if(speeds[0] > 150 && crashTimer == 0) {
                crashTimer = 1;
            }
        }
    }

    /**
     * Writes to the first slot from 8 upward whose carX2 is -1. When all 22 slots are taken, the
     * new entry is dropped without any error.
     */
    public final void addSlot(int type, int distance, int offset) {
        // Fills the first free slot (marked -1) after the eight riders
        for(int i = 8; i < 30; ++i) {
            if(carX2[i] == -1) {
                carX2[i] = type;
                bestTimes[i] = distance;
                lateralOffset[i] = offset;
                return;
            }
        }
    }
}
