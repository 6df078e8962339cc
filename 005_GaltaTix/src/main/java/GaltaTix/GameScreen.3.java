/*
 * Runs a motorcycle racing canvas. Each paint either draws a race frame (frameCount 3) or a screen
 * picked by frameCount, and the loading screens advance asset loading by one step per frame while
 * drawing a progress bar. Screen 0 calls loadStep for steps 0..28 and then starts the countdown on
 * screen 1. Screen 12 calls runLoadStep for steps 0..11 to load images for the chosen bike and
 * difficulty, then switches to the race. Static state links the phases: bikeType and difficulty
 * index the per-bike tables, menuPage/menuRow/menuColumn record what is loaded so reloads can be
 * skipped, and errorFlag restarts a loading sequence.
 */
package GaltaTix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static int hudX;
    private static int cameraX;

    public static final int[] LANE_OFFSETS = new int[]{0, 1, 5, 6};
    /**
     * Set to -1 on race and most menu frames; volatile, so a write from the paint thread is
     * visible to other threads.
     */
    private volatile int activeIndex;

    /**
     * Palette argument for each of the 12 billboard images in load step 10, read at the same index
     * as ANIM_GROUPS; the four values repeat three times.
     */
    public static final int[] GEAR_RATIOS;
    /**
     * Frame offset inside a bike class's 21-entry DISTANCE_TABLE block for each billboard image,
     * so the 12 billboards reuse frames 0, 1 and 7.
     */
    public static final int[] ANIM_GROUPS;
    private final Camera track = new Camera();
    private final SaveManager controller = new SaveManager();
    public static int variant;
    public static int difficulty2;
    private static byte[] paletteData;
    private static byte[] decodeBuffer;
    private static byte[] spriteData;
    /**
     * Set to 60 by keyState bit 128 while the player is moving, and reset to 0 when a race starts.
     */
    private static int bufferPos;
    /**
     * Tells paintRace whether the hudLeft layer wraps horizontally; scrollLayerB does the same for
     * backgroundImage2. Load step 4 makes exactly one of them true.
     */
    private static boolean scrollLayerA;
    private static boolean scrollLayerB;
    private static Image hudLeft;
    private static Image backgroundImage2;
    private static Image logoImage;
    private static byte[] rawDataB;
    private static byte[] hbData;
    private static byte[] hfData;
    public static byte[] edData;
    public static byte[] bankData;
    public static int fileOffset;
    public static Image[] numberImages2;
    private static final Image[] buttonImages;
    private static final Image[] billboardImages;
    private static int bumpState;
    private static final Image[] countdownImages;
    /**
     * Player and racer lateral positions from before this frame's movement; updateSteering copies
     * carY2[0] here before it changes it.
     */
    private static final int[] opponentX;
    /**
     * Lateral position per racer slot; slot 0 is the player. It is clamped to ±610, and beyond
     * ±320 the player counts as off the track.
     */
    public static final int[] carY2;
    /**
     * Speed per racer slot. The player's normal top speed is 450 + laneOffsets[2], capped further
     * by maxBoost.
     */
    public static final int[] speeds;
    public static final int[] bestTimes;
    public static byte difficulty;
    public static byte carIndex;
    public static byte cameraMode;
    public static byte bikeType;
    public static byte gearIndex;
    public static byte keyNitro;
    /**
     * menuPage, menuRow and menuColumn hold the bikeType, bike class and difficulty of the last
     * completed load; -1 after an error forces a full reload.
     */
    private static int menuPage;
    private static int menuRow;
    private static int menuColumn;
    private static long pauseMillis;
    /**
     * Set to 0, 1 or 3 by screens 6–11 before loading starts.
     */
    public static int brake;
    /**
     * Four tuning values used by updateSteering: [0] shrinks the steering divisor, [1] adds
     * braking, [2] raises top speed, [3] speeds up acceleration.
     */
    public static int[] laneOffsets;
    private static boolean exitRequested;
    private static boolean errorFlag;
    /**
     * The four label tables are indexed by cameraMode2 (0..4), the language picked on screen 24.
     */
    private static final String[] LANGUAGE_NAMES = new String[]{"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
    private static final String[] SELECT_LABELS = new String[]{"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."};
    private static final String[] EXIT_LABELS = new String[]{"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};
    private static final String[] PLATFORM_NOTES = new String[]{"Also on PC and Xbox", "Egalement sur PC et Xbox", "Anche su PC e Xbox", "Ferner bei PC und Xbox", "Tambi\u00e9n en PC y Xbox"};
    /**
     * Step counter for both loading sequences and the width of their progress bars; it is reset to
     * 0 whenever loading restarts.
     */
    private static int hudAlpha;
    private static int cameraOffset;
    /**
     * Player lean, limited to ±steerLimit in updateSteering; its sign sets the direction of
     * lateral movement.
     */
    private static int cursorIndex;
    /**
     * 0 while on the track; cycles 1..4 while off it, driven by cursorX.
     */
    private static int cursorMax;
    private static int cursorX;
    /**
     * Holds the 23 sky gradient colours built by buildSkyGradient.
     */
    public static final int[] eventTimers;
    /**
     * While nonzero, the player cannot accelerate and gets the off-track slowdown.
     */
    private static int crashTimer;
    /**
     * Any positive value stops player control; the bike then coasts to a stop.
     */
    private static long finishTime;
    /**
     * Milliseconds since lastSplit, recomputed at the start of every paint.
     */
    private static long currentTime;
    private static long lastSplit;
    private static long screenDeadline;
    private static int countdown;
    /**
     * While nonzero, both braking and acceleration are disabled.
     */
    private static byte crashTimer2;
    public static byte cameraMode2;
    /**
     * When 1, the bike keeps accelerating without the throttle key, but only once it is already
     * moving.
     */
    public static byte autoSteer;
    /**
     * Per-bikeType class (15 bikes). It picks the 21-image DISTANCE_TABLE block used in load steps
     * 9 and 10.
     */
    private static final int[] bikeClass;
    /**
     * Per-bike ceiling applied right after acceleration, for example 320 for bikeType 12.
     */
    private static final int[] maxBoost;
    private static final int[] boostPenalty;
    /**
     * Despite the name, this is the per-bike lean step per frame in updateSteering; reversing
     * direction uses double this value.
     */
    private static final int[] lapCounts;
    /**
     * The three bitmapSizes tables give the per-bike size argument used by load step 2 to load
     * track.backdropA, B and C.
     */
    public static final int[] bitmapSizesA;
    public static final int[] bitmapSizesB;
    public static final int[] bitmapSizesC;

    // Fills eventTimers with 23 packed RGB colours blended in 8.8 fixed point.
    private final void buildSkyGradient(int r1, int g1, int b1, int r2, int g2, int b2) {
        int red = r1 << 8;
        int green = g1 << 8;
        int blue = b1 << 8;
        int redEnd = r2 << 8;
        int greenEnd = g2 << 8;
        int blueEnd = b2 << 8;
        // The steps divide the range into 23 parts, but only 23 samples are written, so the last
        // colour stops one step short of the end colour. For example, red 0→230 gives a step of
        // 2560 (10.0), producing reds 0, 10, …, 220.
        int redStep = (redEnd - red) / 23;
        int greenStep = (greenEnd - green) / 23;
        int blueStep = (blueEnd - blue) / 23;
        for (int i = 0; i < 23; ++i) {
            // >>8 drops the fraction before packing 0xRRGGBB. Each component stays within 0..255
            // as long as both input colours do.
            eventTimers[i] = ((red >> 8) << 16) + ((green >> 8) << 8) + (blue >> 8);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * Moves the player (slot 0) one frame. Lean comes from keys, speed from brake or throttle, and
     * lateral movement from lean and track curve; off-track slowdown and Camera.cameraZ follow.
     * paintRace calls it after drawing, so the result shows on the next frame.
     */
    private final void updateSteering() {
        int steerStep;
        int steerStepFast = (steerStep = lapCounts[bikeType]) << 1;
        // Maximum lean grows with speed (speed 40 allows ±10) and is capped at 16. At standstill
        // it is 0, so the lean keys are clamped back to no lean.
        int steerLimit = speeds[0] / 4;
        // Once the race is finished, the player only loses 10 speed per frame down to 0. No
        // steering, position or camera update happens.
        if (finishTime > 0L) {
            if (speeds[0] > 0) {
                speeds[0] -= 10;
            }
            if (speeds[0] < 0) {
                speeds[0] = 0;
            }
            return;
        }
        if (steerLimit > 16) {
            steerLimit = 16;
        } else if (steerLimit < -16) {
            steerLimit = -16;
        }
        opponentX[0] = carY2[0];
        if ((keyState & 128) == 128 && speeds[0] > 0) {
            bufferPos = 60;
            bumpState = 1;
        }
        // keyState bit 4 leans toward negative. If the lean is still positive, an extra double
        // step pulls it back to no further than 0. With step 4, lean 6 and limit 10: 6-4=2, then
        // 2-8 is clamped to 0.
        if ((keyState & 4) == 4) {
            if (cursorIndex > -steerLimit) {
                cursorIndex -= steerStep;
            }
            if (cursorIndex > 0) {
                cursorIndex -= steerStepFast;
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                }
            }
            if (cursorIndex < -steerLimit) {
                cursorIndex = -steerLimit;
            }
        } else if ((keyState & 8) == 8) {
            if (cursorIndex < steerLimit) {
                cursorIndex += steerStep;
            }
            if (cursorIndex < 0) {
                cursorIndex += steerStepFast;
                if (cursorIndex > 0) {
                    cursorIndex = 0;
                }
            }
            if (cursorIndex > steerLimit) {
                cursorIndex = steerLimit;
            }
        } else if (cursorIndex > 0) {
            --cursorIndex;
        } else if (cursorIndex < 0) {
            ++cursorIndex;
        }
        // Braking takes priority over throttle and removes 6 + laneOffsets[1]/5 per frame, never
        // going below 0.
        if ((keyState & 2) == 2 && speeds[0] > 0 && crashTimer2 == 0) {
            speeds[0] -= 6 + laneOffsets[1] / 5;
            if (speeds[0] < 0) {
                speeds[0] = 0;
            }
        } else if (!((keyState & 1) == 1 || autoSteer == 1 && speeds[0] > 0) || speeds[0] >= 450 + laneOffsets[2] || crashTimer2 != 0 || crashTimer != 0) {
            if (speeds[0] > 0) {
                int decay;
                if ((decay = speeds[0] / 50) == 0) {
                    decay = 1;
                }
                speeds[0] -= decay;
            }
        } else {
            int gain;
            // Acceleration shrinks as speed nears top speed. With offsets 0, bike 0 at speed 0
            // gains 450/30 = 15; at speed 440, 10/30 is 0 and is raised to 1.
            if ((gain = (450 + laneOffsets[2] - speeds[0]) / (30 - laneOffsets[3] / 10) - boostPenalty[bikeType]) == 0) {
                gain = 1;
            }
            speeds[0] += gain;
            if (speeds[0] > maxBoost[bikeType]) {
                speeds[0] = maxBoost[bikeType];
            }
        }
        int factor;
        // Steering authority falls with speed: speed 100 gives 250, and speed 300 or more hits the
        // floor of 150. At standstill it is 0, so lean cannot move the bike.
        if ((factor = (600 - speeds[0]) / 2) < 150) {
            factor = 150;
        }
        if (speeds[0] == 0) {
            factor = 0;
        }
        // For example, lean 10 at speed 100 with laneOffsets[0] 0 moves 10*250/100 = 25 units.
        int steerDelta = cursorIndex * factor / (100 - laneOffsets[0]);
        carY2[0] += steerDelta;
        // Curves push the bike sideways in proportion to speed. A higher gearIndex or difficulty
        // lowers the divisor from 800, which makes the drift stronger.
        if (track.curve != 0) {
            int curveTerm = track.curve * track.curveScale / 110;
            int range = 800 - gearIndex * 100 - difficulty * 100;
            carY2[0] += curveTerm * speeds[0] / range;
        }
        cursorMax = 0;
        // The off-track effect is checked before clamping. cursorX gathers speed, and its bits 6–7
        // give cursorMax 1..4. Above speed 40 the bike loses a tenth of its speed each frame.
        if (carY2[0] < -320 || carY2[0] > 320 || crashTimer > 0) {
            cursorX += speeds[0];
            cursorMax = (cursorX >> 6 & 3) + 1;
            if (speeds[0] > 40) {
                speeds[0] -= speeds[0] / 10;
            }
        }
        // The camera follows lateral position: carY2 0 gives -80 and 320 gives -96. It uses the
        // value before clamping.
        Camera.cameraZ = -80 - carY2[0] / 20;
        if (carY2[0] < -610) {
            carY2[0] = -610;
        }
        if (carY2[0] > 610) {
            carY2[0] = 610;
        }
    }

    /**
     * Runs one step of bike and track loading, called by screen 12 with steps 0..11; steps 0, 1
     * and 11 do nothing. Any exception sets hudAlpha to 0 and raises errorFlag. Screen 12 then
     * clears the loaded-asset record so the whole sequence runs again.
     */
    private final void runLoadStep(int step) {
        byte bike = bikeType;
        byte level = difficulty;
        int classIndex = bikeClass[bike];
        try {
            switch (step) {
                case 2:
                    // If the same bike and difficulty are already loaded, only the race is reset.
                    // hudAlpha 11 becomes 12 after screen 12 increments it, so steps 3–10 are
                    // skipped.
                    if (menuPage == bike && menuColumn == level) {
                        hudAlpha = 11;
                        setupRace();
                        track.reset();
                        break;
                    }
                    // Old images are dropped and collected before the new backdrops load, so old
                    // and new sets are never held in memory together.
                    hudLeft = null;
                    backgroundImage2 = null;
                    clearImages(track.hudImages);
                    clearImages(buttonImages);
                    clearImages(track.bikeImages);
                    clearImages(track.riderImages);
                    track.backdropA = null;
                    track.backdropB = null;
                    track.backdropC = null;
                    collectGarbage();
                    track.backdropA = loadSizedImage(track.backdropA, bitmapSizesA[bike], "M_BI");
                    track.backdropB = loadSizedImage(track.backdropB, bitmapSizesB[bike], "M_BI");
                    track.backdropC = loadSizedImage(track.backdropC, bitmapSizesC[bike], "M_BI");
                    break;
                case 3:
                    setupRace();
                    track.reset();
                    break;
                case 4:
                    // Three difficulty entries per bike; for example, bike 2 at level 1 reads
                    // entry 7.
                    int index = level + bike * 3;
                    hudLeft = loadImageAt(hfData, TRACK_WIDTH[index]);
                    backgroundImage2 = loadImageAt(hbData, TRACK_HEIGHT[index]);
                    // Only bike 0 below level 2 wraps the far layer; every other combination wraps
                    // the near layer.
                    if (bike == 0 && level != 2) {
                        scrollLayerA = true;
                        scrollLayerB = false;
                        break;
                    }
                    scrollLayerA = false;
                    scrollLayerB = true;
                    break;
                case 5:
                    // Five TRACK_OFFSET entries per bike: two image offsets followed by three
                    // palette offsets chosen by level. For bike 1 at level 2 these are entries 5
                    // and 6, with palette entry 9.
                    int base = bike * 5;
                    track.hudImages[0] = loadImageFromChunks(rawDataB, TRACK_OFFSET[0 + base], paletteData, TRACK_OFFSET[2 + level + base]);
                    track.hudImages[1] = loadImageFromChunks(rawDataB, TRACK_OFFSET[1 + base], paletteData, TRACK_OFFSET[2 + level + base]);
                    break;
                case 6:
                    // Bikes 0..8 share group 0, and bikes 9..14 map to groups 1..6; each group
                    // owns six TRACK_CURVE entries.
                    int group = 0;
                    if (bike >= 9) {
                        group = bike - 9 + 1;
                    }
                    for (int i = 0; i < 6; ++i) {
                        buttonImages[i] = loadImageFromChunks(bankData, TRACK_CURVE[i + group * 6], paletteData, 7768);
                    }
                    break;
                case 7:
                    group = 0;
                    if (bike >= 9) {
                        group = bike - 9 + 1;
                    }
                    // Level 2 moves to the second set of COLOR_TABLE rows, 7 and up.
                    if (level == 2) {
                        group += 7;
                    }
                    track.bikeImages[0] = loadImageFromChunks(edData, 157, paletteData, COLOR_TABLE[group][0]);
                    track.bikeImages[1] = loadImageFromChunks(edData, 234, paletteData, COLOR_TABLE[group][1]);
                    track.bikeImages[2] = loadImageFromChunks(edData, 4, paletteData, COLOR_TABLE[group][2]);
                    track.bikeImages[3] = loadImageFromChunks(edData, 80, paletteData, COLOR_TABLE[group][3]);
                    track.bikeImages[4] = loadImageFromChunks(edData, 157, paletteData, COLOR_TABLE[group][4]);
                    track.bikeImages[5] = loadImageFromChunks(edData, 234, paletteData, COLOR_TABLE[group][5]);
                    break;
                case 8:
                    group = 0;
                    if (bike >= 9) {
                        group = bike - 9 + 1;
                    }
                    if (level == 2) {
                        group += 7;
                    }
                    track.riderImages[0] = loadImageFromChunks(edData, 4, paletteData, COLOR_TABLE[group][6]);
                    track.riderImages[1] = loadImageFromChunks(edData, 157, paletteData, COLOR_TABLE[group][7]);
                    track.riderImages[2] = loadImageFromChunks(edData, 80, paletteData, COLOR_TABLE[group][8]);
                    track.riderImages[3] = loadImageFromChunks(edData, 234, paletteData, COLOR_TABLE[group][9]);
                    track.riderImages[4] = loadImageFromChunks(edData, 80, paletteData, COLOR_TABLE[group][10]);
                    track.riderImages[5] = loadImageFromChunks(edData, 234, paletteData, COLOR_TABLE[group][11]);
                    track.riderImages[6] = loadImageFromChunks(edData, 80, paletteData, COLOR_TABLE[group][12]);
                    track.riderImages[7] = loadImageFromChunks(edData, 234, paletteData, COLOR_TABLE[group][13]);
                    track.riderImages[8] = loadImageFromChunks(edData, 80, paletteData, COLOR_TABLE[group][14]);
                    track.riderImages[9] = loadImageFromChunks(edData, 234, paletteData, COLOR_TABLE[group][15]);
                    break;
                case 9:
                    // Number images are only released when the bike class changes, but all 21 are
                    // reloaded every time this step runs.
                    if (classIndex != menuRow) {
                        clearImages(numberImages2);
                        collectGarbage();
                    }
                    for (int i = 0; i < 21; ++i) {
                        numberImages2[i] = loadImageFromChunks(spriteData, DISTANCE_TABLE[i + classIndex * 21], decodeBuffer, 0);
                    }
                    break;
                case 10:
                    if (classIndex != menuRow) {
                        clearImages(billboardImages);
                        collectGarbage();
                    }
                    // Billboards come from the same 21-image class block as the numbers, with
                    // their own palettes.
                    for (int i = 0; i < 12; ++i) {
                        billboardImages[i] = loadImageFromChunks(spriteData, DISTANCE_TABLE[ANIM_GROUPS[i] + classIndex * 21], paletteData, GEAR_RATIOS[i]);
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            hudAlpha = 0;
            errorFlag = true;
            return;
        }
    }

    /**
     * Copies riderNames 0..7 into textLines 22..29. copyPaletteHigh writes riderNames 8..15 into
     * the same slots, so whichever runs last wins.
     */
    private final void copyPaletteLow() {
        int textIndex = 22;
        for (int i = 0; i < 8; ++i) {
            super.textLines[textIndex++] = SaveManager.riderNames[i];
        }
    }

    private final void copyPaletteHigh() {
        int textIndex = 22;
        for (int i = 0; i < 8; ++i) {
            super.textLines[textIndex++] = SaveManager.riderNames[i + 8];
        }
    }

    /**
     * Frame 3 draws the race in a fixed order: sky, parallax layers, track update, race update,
     * optional white flash, track, objects, steering, rain, HUD. Every other frame value goes to
     * paintScreen.
     */
    private final void paintRace(Graphics graphics) {
        int zero = 0;
        int screenW = super.screenWidth;
        int frame = super.frameCount;
        bindGraphics(graphics);
        // Countdown deadlines and pauseMillis are compared with this relative time.
        currentTime = System.currentTimeMillis() - lastSplit;
        if (frame == 3) {
            resumeMusic();
            activeIndex = -1;
            Camera.horizonY = 132;
            int pad = 0;
            int horizon = (162 + Camera.depthTable[80]) / 3 - 45;
            int colorIndex = 22;
            int width = super.screenWidth;
            // Draws a 20-pixel band at 110 in colour 22, then 22 bands of 5 pixels from y=105 up
            // to 0 using colours 22 down to 1. eventTimers[0] is never drawn.
            graphics.setColor(eventTimers[22]);
            graphics.fillRect(0, 110, width, 20);
            for (int y = 105; y >= 0; y -= 5) {
                graphics.setColor(eventTimers[colorIndex]);
                graphics.fillRect(0, y, width, 5);
                --colorIndex;
            }
            // The far layer scrolls at half and the near layer at a quarter of this offset. A
            // wrapping layer takes the offset modulo width; Java's % keeps the sign, so x lies
            // strictly between -width and width.
            int scroll = Camera.offsetTable[0][50] + Camera.offsetList[50] + Camera.cameraZ;
            int xFar;
            if (scrollLayerA) {
                xFar = (scroll >> 1) % width;
            } else {
                xFar = scroll >> 1;
            }
            int xNear;
            if (scrollLayerB) {
                xNear = (scroll >> 2) % width;
            } else {
                xNear = scroll >> 2;
            }
            int yNear = 132 - horizon - backgroundImage2.getHeight() + 9;
            graphics.drawImage(backgroundImage2, xNear, yNear, 0);
            if (scrollLayerB) {
                // This test is xNear < 0. A second copy fills the gap on the right when the image
                // is shifted left, otherwise on the left; for example, xNear -30 puts the copy at
                // width-30.
                if (xNear + super.screenWidth < super.screenWidth) {
                    graphics.drawImage(backgroundImage2, xNear + super.screenWidth, yNear, 0);
                } else {
                    graphics.drawImage(backgroundImage2, xNear - super.screenWidth, yNear, 0);
                }
            }
            int yFar = 132 - horizon - hudLeft.getHeight() + 9;
            graphics.drawImage(hudLeft, xFar, yFar, 0);
            if (scrollLayerA) {
                if (xFar + super.screenWidth < super.screenWidth) {
                    graphics.drawImage(hudLeft, xFar + super.screenWidth, yFar, 0);
                } else {
                    graphics.drawImage(hudLeft, xFar - super.screenWidth, yFar, 0);
                }
            }
            track.update(this);
            updateRace(graphics);
            // At difficulty 2, when the low seven bits of difficulty2 are 10 or 12, the area above
            // y=132 is painted white over the layers before the track is drawn.
            if (difficulty == 2 && ((difficulty2 & 0x7f) == 10 || (difficulty2 & 0x7f) == 12)) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenW, 132);
            }
            track.draw(graphics, this);
            drawObjects(graphics, 0, track.trackY);
            updateSteering();
            if (difficulty > 0) {
                drawRain(graphics);
            }
            drawRaceScreen(graphics);
            return;
        }
        paintScreen(graphics, frame);
    }

    /**
     * Draws and advances every non-race screen picked by frameCount. Screens not listed, such as
     * 2, 4 or 13–23, draw nothing.
     */
    private final void paintScreen(Graphics graphics, int screen) {
        int zero = 0;

        switch (screen) {
            // Startup screen: logo, localised texts and a progress bar 4 px per step over 29
            // loadStep calls. The exit check comes first, so exit works mid-load.
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenX);
                setLargeFont(graphics);
                graphics.drawImage(logoImage, (super.screenWidth - logoImage.getWidth()) / 2, 32, 0);
                drawCentered(graphics, "(c) Sample Games 2005", super.screenX - 64, 0);
                drawCentered(graphics, PLATFORM_NOTES[cameraMode2], super.screenX - 40, 0);
                int margin = getTotalLaps();
                int barY = super.screenX / 2 - 9;
                graphics.setColor(0);
                graphics.drawRect(margin + 1, barY, super.screenWidth - margin - margin - 2, 19);
                graphics.setColor(255);
                graphics.fillRect(margin + 2, barY + 1, hudAlpha * 4, 18);
                int hintY = super.screenX - super.largeFontHeight - getRaceLength();
                drawText(graphics, "v0.3.7", 2, hintY, 0);
                drawText(graphics, EXIT_LABELS[cameraMode2], super.screenWidth - graphics.getFont().stringWidth(EXIT_LABELS[cameraMode2]) - getTotalLaps(), hintY, 0);

                if ((keyState & 512) == 512) {
                    exitRequested = true;
                    return;
                }

                if (errorFlag) {
                    hudAlpha = 0;
                    errorFlag = false;
                    return;
                }

                if (hudAlpha < 29) {
                    loadStep(hudAlpha);
                    ++hudAlpha;
                    return;
                } else if (hudAlpha == 29 && !errorFlag) {
                    collectGarbage();
                    super.frameCount = 1;
                    screenDeadline = System.currentTimeMillis() + 2500L;
                    countdown = 3;
                    return;
                }
                break;

            case 1:
                // countdown 3, 2, 1 selects images 0, 1, 2, and the logo is overlaid on the last
                // one.
                graphics.drawImage(countdownImages[3 - countdown], 0, 0, 0);
                if (countdown == 1) {
                    graphics.drawImage(logoImage, super.screenWidth - logoImage.getWidth() - 8, 8, 0);
                }
                if (screenDeadline < currentTime) {
                    --countdown;
                    if (countdown != 0) {
                        screenDeadline = currentTime + 2500L;
                        return;
                    }
                    try {
                        logoImage = null;
                        clearImages(countdownImages);
                        collectGarbage();
                    } catch (Exception e) {}
                    // After the last image, the images are released and the game moves to screen
                    // 25 with state saved and music started.
                    super.frameCount = 25;
                    saveState();
                    startMusic();
                    return;
                }
                break;

            case 5:
                return;

            // Screens 6–11 each pick a variant (0 or 9) and brake value (0, 1 or 3), then restart
            // loading on screen 12 with a fresh counter.
            case 6:
                variant = 0;
                brake = 0;
                hudAlpha = 0;
                errorFlag = false;
                super.frameCount = 12;
                return;

            case 7:
                variant = 9;
                brake = 0;
                hudAlpha = 0;
                errorFlag = false;
                super.frameCount = 12;
                return;

            case 8:
                variant = 0;
                brake = 1;
                hudAlpha = 0;
                errorFlag = false;
                super.frameCount = 12;
                return;

            case 9:
                variant = 9;
                brake = 1;
                hudAlpha = 0;
                errorFlag = false;
                super.frameCount = 12;
                return;

            case 10:
                variant = 0;
                brake = 3;
                hudAlpha = 0;
                errorFlag = false;
                super.frameCount = 12;
                return;

            case 11:
                variant = 9;
                brake = 3;
                hudAlpha = 0;
                errorFlag = false;
                super.frameCount = 12;
                return;

            case 12:
                resumeMusic();
                drawBackground(graphics);
                saveFont(graphics);
                // Proportional, bold, small font for the title, restored afterwards.
                graphics.setFont(Font.getFont(64, 1, 8));
                drawShadowText(graphics, super.textLines[9], hudX, 10, cameraX);
                restoreFont(graphics);
                margin = getTotalLaps();
                barY = super.screenX / 2 - 9;
                graphics.setColor(16777215);
                graphics.drawRect(margin + 1, barY, super.screenWidth - margin - margin - 2, 19);
                graphics.setColor(255);
                graphics.fillRect(margin + 2, barY + 1, hudAlpha * 12, 18);

                // An error clears the record of loaded assets, so the next pass cannot take the
                // step-2 shortcut.
                if (errorFlag) {
                    hudAlpha = 0;
                    errorFlag = false;
                    menuPage = -1;
                    menuColumn = -1;
                    menuRow = -1;
                    return;
                }

                if (hudAlpha < 12) {
                    runLoadStep(hudAlpha);
                    ++hudAlpha;
                    return;
                } else if (hudAlpha == 12 && !errorFlag) {
                    collectGarbage();
                    menuPage = bikeType;
                    menuRow = bikeClass[bikeType];
                    menuColumn = difficulty;
                    track.update(this);
                    updateRace(graphics);
                    track.draw(graphics, this);
                    bufferPos = 0;
                    cameraOffset = 0;
                    cursorIndex = 0;
                    pauseMillis = currentTime + 600000L;
                    super.frameCount = 3;
                }
                break;

            case 24:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenX);
                setLargeFont(graphics);
                int fontH = super.largeFontHeight;
                int index = 0;

                // Language list: rows are fontH+4 apart from y=56, and the current choice gets a
                // rounded frame.
                for (int i = 0; i < 5; ++i) {
                    if (cameraMode2 == i) {
                        graphics.setColor(0);
                        int stringWidth = graphics.getFont().stringWidth(LANGUAGE_NAMES[i]);
                        graphics.drawRoundRect((super.screenWidth - stringWidth) / 2 - 16, 56 + i * (fontH + 4) - 3, stringWidth + 32, fontH + 3, 16, fontH + 3);
                        drawCentered(graphics, LANGUAGE_NAMES[i], 56 + i * (fontH + 4), 15597568);
                    } else {
                        drawCentered(graphics, LANGUAGE_NAMES[i], 56 + i * (fontH + 4), 0);
                    }
                }

                hintY = super.screenX - fontH - getRaceLength();
                drawText(graphics, SELECT_LABELS[cameraMode2], getTotalLaps(), hintY, 0);
                drawText(graphics, EXIT_LABELS[cameraMode2], super.screenWidth - graphics.getFont().stringWidth(EXIT_LABELS[cameraMode2]) - getTotalLaps(), hintY, 0);

                // keyFlag gating lets each key press move the selection only once; bits 1 and 2
                // step within 0..4.
                if (keyFlag == 1) {
                    if ((keyState & 1) == 1) {
                        keyFlag = 0;
                        if (cameraMode2 > 0) {
                            --cameraMode2;
                        }
                    } else if ((keyState & 2) == 2) {
                        keyFlag = 0;
                        if (cameraMode2 < 4) {
                            ++cameraMode2;
                        }
                    }
                }

                // Bit 16 or 256 saves the language and returns to screen 0; otherwise bit 512
                // requests exit.
                if ((keyState & 16) != 16 && (keyState & 256) != 256) {
                    if ((keyState & 512) == 512) {
                        exitRequested = true;
                    }
                } else {
                    controller.saveLanguage(this, 1);
                    super.frameCount = 0;
                    errorFlag = false;
                }
                break;

            // These menus repaint and animate without reading input.
            case 42:
            case 43:
            case 47:
            case 52:
                resumeMusic();
                activeIndex = -1;
                drawBackground(graphics);
                drawRoad(graphics);
                updateColors();
                updateTimers();
                break;

            // These read input but, unlike the general case below, neither resume music nor reset
            // activeIndex.
            case 53:
            case 62:
            case 63:
            case 64:
            case 71:
                drawBackground(graphics);
                drawRoad(graphics);
                handleInput();
                updateColors();
                updateTimers();
                break;

            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                resumeMusic();
                activeIndex = -1;
                drawBackground(graphics);
                drawRoad(graphics);
                handleInput();
                updateColors();
                updateTimers();
        }
    }

    static {
        // Per-racer arrays have 30 slots. Per-bike tables have 15 entries, so bikeType must stay
        // within 0..14.
        GEAR_RATIOS = new int[]{801, 1598, 2395, 3192, 801, 1598, 2395, 3192, 801, 1598, 2395, 3192};
        ANIM_GROUPS = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7};
        decodeBuffer = new byte[1024];
        numberImages2 = new Image[21];
        buttonImages = new Image[6];
        billboardImages = new Image[12];
        countdownImages = new Image[3];
        opponentX = new int[30];
        carY2 = new int[30];
        speeds = new int[30];
        bestTimes = new int[30];
        laneOffsets = new int[]{0, 0, 0, 0};
        exitRequested = false;
        errorFlag = false;
        eventTimers = new int[23];
        // Bikes 0–8 and 10 are class 1, bike 9 is class 0, and bikes 11–14 are classes 2–5.
        bikeClass = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 3, 4, 5};
        maxBoost = new int[]{450, 450, 450, 450, 450, 450, 450, 450, 450, 400, 450, 380, 320, 380, 350};
        boostPenalty = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 3, 2, 3};
        lapCounts = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 6, 2, 4};
        bitmapSizesA = new int[]{2404, 3060, 3796, 4508, 5212, 6028, 6708, 7468, 8196, 8936, 9672, 10288, 11056, 11704, 12360};
        bitmapSizesB = new int[]{2632, 3328, 4040, 4744, 5504, 6272, 6968, 7696, 8440, 9164, 9860, 10548, 11244, 11892, 12500};
        bitmapSizesC = new int[]{2880, 3576, 4288, 4992, 5752, 6520, 7216, 7944, 8692, 9412, 10108, 10796, 11492, 12140, 12748};
    }
}
