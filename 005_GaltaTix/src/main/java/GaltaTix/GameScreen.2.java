/*
 * Draws the moving objects and roadside scenery of one race frame over a pseudo-3D road whose
 * projection tables live in Camera. It walks 30 object slots in the order given by slotOrder,
 * turns each slot's track position into a screen row through Camera.depthTable, and then draws
 * according to the slot's kind code in carX2. Kind 0 is the player's bike, and drawing it also
 * advances the steering, bump, wobble and spin animations and changes the player's speed. The
 * other kinds build gates, signs, walls, fences, tunnels and posts from rectangles, quads and
 * quarter-clipped images. The slot-indexed static arrays are shared state that other code fills
 * before each draw, and cameraLock == 1 turns on extra detail.
 */
package GaltaTix;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size comes from GameCanvas through super.screenWidth and super.screenHeight. Nearly all
 * per-slot and animation state is static, so every instance shares it.
 */
public final class GameScreen extends GameCanvas {

    public static final int[] LANE_OFFSETS = {0, 1, 5, 6};
    /**
     * Per-object curve and row state is read from this instance (curveActive, curveDir, minRow,
     * rowBias), while the projection tables are read from Camera's static fields.
     */
    private final Camera track = new Camera();
    public final Random random = new Random();
    /**
     * Rider body frames, indexed by the values in steerFrames (0 to 12); frame 0 is also drawn
     * under every bump, wobble and idle overlay.
     */
    private static final Image[] carFrames = new Image[13];
    /**
     * Overlay frames indexed by the wobble and bump table values (16 to 20), by steerFrames
     * values, and by the fixed idle frame 13 and spin frames 14 and 15.
     */
    public static Image[] numberImages2 = new Image[21];
    /**
     * Sign images for slot kinds 25 to 30, picked by kind minus 25.
     */
    private static final Image[] buttonImages = new Image[6];
    /**
     * Three sets of four billboard images: 0-3 on straights, 4-7 when the curve direction is
     * negative and 8-11 when it is positive.
     */
    private static final Image[] billboardImages = new Image[12];
    /**
     * Cursor into bumpFrames. It only counts up here, so the bump animation stops being drawn once
     * it reaches bumpFrames.length (18), until other code resets it.
     */
    private static int bumpFrame;
    /**
     * Cursor into wobbleFramesA, kept in 0..15 by a 0xf mask. That branch runs only while the
     * cursor is nonzero, so a start at any value 1..15 plays through to 15, wraps to 0 and stops.
     */
    private static int wobbleFrameA;
    /**
     * Cursor into wobbleFramesB. It follows the same one-shot rule as wobbleFrameA, and the 0xf
     * mask means only the first 16 of its 18 entries are ever used.
     */
    private static int wobbleFrameB;
    /**
     * Running sum of speed per slot. Only slot 0 is advanced here, and bits 6 to 8 of it pick the
     * shade and length of the rider's trail mark.
     */
    private static final int[] travelAccum = new int[30];
    /**
     * Signed side offset per slot, projected as 175 + row * offset / 100 + (offset >> 4). Kinds 19
     * and 20 instead use it as an index into their six wall colors, so for them it must be 0..5.
     */
    private static final int[] lateralOffset = new int[30];
    /**
     * Kind code per slot, used as the switch key. A value of -1 means the slot is empty and is
     * skipped.
     */
    public static final int[] carX2 = new int[30];
    /**
     * Horizontal screen position per slot, read by the billboard case. For slot 0 its sign chooses
     * the spin direction, and it is clamped to -200..200 when a spin ends.
     */
    public static final int[] screenX = new int[30];
    /**
     * Draw order: entry i is the slot drawn i-th, so later slots paint over earlier ones.
     */
    public static final int[] slotOrder = new int[30];
    /**
     * Speed per slot. Slot 0 is the player, whose speed lifts the rider sprite, gates the
     * particles and is cut by 10 per frame during a spin.
     */
    public static final int[] speeds = new int[30];
    /**
     * Track position per slot. Only values 20..299 are drawn; each maps to row depthTable[469 -
     * position], so position 20 reads index 449 and 299 reads index 170.
     */
    public static final int[] carPosition = new int[30];
    /**
     * Any positive value makes the rider throw particles once speed is over 10.
     */
    public static byte surfaceEffect;
    /**
     * Index into the 15-entry per-type tables (bikeClass, wallHeightShift, spriteInset) and,
     * doubled, into colorPairs, so it must stay within 0..14. Type 12 also gets its own particle
     * color.
     */
    public static byte bikeType;
    /**
     * The bump animation is drawn only while this is below 4.
     */
    private static int collisionCount;
    /**
     * Horizontal shift of the rider sprite. It eases toward steerAngle by one pixel per drawn
     * frame, so a jump in steering becomes a slide.
     */
    private static int displayedSteer;
    /**
     * Steering input. It is mapped to (steerAngle + 16) >> 1 to index the 20-entry steerFrames, so
     * it must stay within -16..23.
     */
    private static int steerAngle;
    /**
     * Added to the rider's y; together with the speed conditions it also decides whether particles
     * are thrown.
     */
    private static int jumpHeight;
    /**
     * Player speed recorded on the previous detailed frame. A rise in speed below 80 counts as
     * accelerating and throws particles.
     */
    private static int lastSpeed;
    /**
     * Spin animation counter. A nonzero value starts the spin, which runs until the counter
     * reaches 30 and is reset to 0.
     */
    private static int spinTimer;
    /**
     * Sideways spread of the spin frames. It copies spinTimer only while the bike still moves, so
     * the pose freezes once speed hits 0.
     */
    private static int spinOffset;
    /**
     * A positive value allows the bump animation to be drawn.
     */
    private static long bumpTime;
    /**
     * Horizontal inset per quarter when an image is drawn as four clipped quarters: 0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right.
     */
    private static final int[] clipXOffsets = new int[4];
    /**
     * Vertical inset per quarter, using the same quarter order as clipXOffsets.
     */
    private static final int[] clipYOffsets = new int[4];
    /**
     * Scratch x coordinates of a four-point polygon for fillPolygon. Most cases fill them as near
     * base, near top, far top, far base, and they are overwritten by every quad-drawing case.
     */
    private static final int[] drawSign = new int[4];
    /**
     * Scratch y coordinates matching drawSign point for point.
     */
    private static final int[] actY = new int[4];
    /**
     * Filled only by kind 2 gates: x, y, width and height of the strip under the last such gate
     * drawn in the pass.
     */
    public static final int[] bannerRect = new int[4];
    /**
     * Detail switch: particles, the trail mark, sign outlines, streamers, flags and block shading
     * are drawn only when this equals 1.
     */
    public static byte cameraLock;
    /**
     * Steering index to rider frame. Index 8 (steerAngle 0 or 1) gives frame 0, the upright pose,
     * where idle and wobble variants can replace it; index 0 gives 12 and index 16 gives 6.
     */
    private static final int[] steerFrames = {12, 12, 11, 10, 9, 8, 7, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 0, 0, 0};
    /**
     * Frame numbers for one wobble pass, used for both the overlay image and the frameOffsetX
     * lookup.
     */
    private static final int[] wobbleFramesA = {16, 16, 16, 16, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16};
    /**
     * Frame numbers for the bump animation, played once from cursor 0 to 17.
     */
    private static final int[] bumpFrames = {19, 19, 19, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 19, 19};
    /**
     * Frame numbers for the second wobble; only entries 0..15 are reachable.
     */
    private static final int[] wobbleFramesB = {16, 16, 17, 17, 19, 19, 20, 20, 19, 19, 20, 20, 19, 19, 17, 17, 16, 16};
    /**
     * Per bike type, the block of 32 frameOffsetX entries to use. Types 0-8 use block 1, type 9
     * block 0 and types 10-14 blocks 1-5.
     */
    private static final int[] bikeClass = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 3, 4, 5};
    /**
     * Two colors per bike type: entry type*2 fills the fence panel of kind 22 and entry type*2+1
     * fills its top and bottom rails.
     */
    private static final int[] colorPairs = {-16744256, -1, -16744256, -1, -16744256, -6237984, -16744256, -1, -16744256, -1,
            -16744256, -1, -16744256, -522133280, -16744256, -1, -12558256, -4339758, -16744256, -1, -16744256, -1,
            -16744256, -6237984, -16744256, -1, -16744256, -1, -16744256, -1};
    /**
     * Per bike type, the left shift that turns a row into fence height for kind 22. A shift of 3
     * at row 20 gives 160 pixels, a shift of 1 gives 40.
     */
    private static final int[] wallHeightShift = {1, 1, 1, 1, 3, 1, 3, 1, 2, 1, 1, 1, 1, 1, 1};
    /**
     * Per bike type, subtracted from the billboard's horizontal squash, so a 1 draws that type's
     * billboards one pixel wider on each side.
     */
    private static final int[] spriteInset = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    /**
     * Maps slot & 3 to a color index, so only the first four entries of cornerColor and
     * strokeColors are ever reached.
     */
    private static final int[] ImageFind = {0, 1, 2, 3};
    private static final int[] cornerColor = {16777215, 6324384, 16777215, 16777215, 6324384, 16777215};
    private static final int[] strokeColors = {0, 10535136, 0, 255, 10535136, 255};

    // Draws every visible slot (the player's bike, opponents, signs, walls, gates) in slot order.
    private final void drawSceneryObjects(Graphics g, int offsetX, int offsetY) {
        // Copying the Camera tables into locals avoids repeated static field reads inside the
        // 30-slot loop.
        int[] scrX = Camera.sway;
        int[] depthTable = Camera.depthTable;
        int[][] heightTable = Camera.heightTable;
        int[] rowShifts = Camera.rowShifts;
        int[] pitchOffsets = Camera.pitchOffsets;
        int cameraX = Camera.cameraX;
        int renderY = Camera.cameraY;
        // Fixed entry 80 of the pitch table, added to every rider y so the bike follows the camera
        // pitch.
        int nHorizon = Camera.pitchOffsets[80];
        int screenW = super.screenWidth;
        byte group = bikeType;
        // Start of this bike type's block in frameOffsetX. For example bikeType 11 gives bikeClass
        // 2, so the offset is 64.
        int bikeVariantOffset = bikeClass[bikeType] * 32;
        // Slots are visited in draw order, not by index, so nearer objects can be listed later and
        // painted over farther ones.
        for (int idx = 0; idx < 30; idx++) {
            int yPos = slotOrder[idx];
            if (carX2[yPos] != -1) {
                int position = carPosition[yPos];
                int accel = -1;
                // Positions outside 20..299 keep accel at -1 and are not drawn, which also keeps
                // 469 - position inside 170..449.
                if (position >= 20 && position < 300) {
                    // Converts track position to a screen row. Sizes in every case below scale
                    // with this row, so a larger accel draws a larger object; position 100 reads
                    // depthTable[369].
                    accel = depthTable[469 - position];
                }
                if (accel != -1) {
                    // Extra vertical shift for this row, used by the cases that do not use
                    // pitchOffsets.
                    int baseY = rowShifts[accel];
                    switch (carX2[yPos]) {
                        case 0:
                            {
                                // Faster bikes sit higher: speed 160 lifts the rider by 160 >> 5 =
                                // 5 pixels.
                                int riderY = renderY + 4 - (speeds[0] >> 5);
                                // Easing displayedSteer one step per frame toward steerAngle makes
                                // the sprite slide to the new position instead of jumping.
                                if (displayedSteer > steerAngle) {
                                    displayedSteer--;
                                } else if (displayedSteer < steerAngle) {
                                    displayedSteer++;
                                }
                                // Example: steerAngle -6 gives (10 >> 1) = 5, which is
                                // steerFrames[5] = 8; steerAngle 0 gives index 8, the upright
                                // frame 0.
                                int steerIndex = steerAngle + 16 >> 1;
                                // While a bump is playing, only the bump frame is drawn and the
                                // method returns at once. The rest of the rider logic, and every
                                // slot after this one in slotOrder, is skipped for that frame.
                                if (bumpTime > 0L && bumpFrame < bumpFrames.length && collisionCount < 4) {
                                    g.drawImage(carFrames[0], frameOffsetX[bumpFrames[bumpFrame] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + nHorizon + jumpHeight - carFrames[0].getHeight(), 0);
                                    g.drawImage(numberImages2[bumpFrames[bumpFrame]],
                                            frameOffsetX[bumpFrames[bumpFrame] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + nHorizon + jumpHeight - numberImages2[bumpFrames[bumpFrame]].getHeight(), 0);
                                    bumpFrame++;
                                    return;
                                }
                                // Spin: two frames drift sideways by spinOffset, away from the
                                // centre when screenX[0] is positive and toward it otherwise. No
                                // steering frames or particles are drawn during a spin.
                                if (spinTimer > 0) {
                                    if (speeds[0] > 0) {
                                        spinOffset = spinTimer;
                                    }
                                    if (screenX[0] > 0) {
                                        g.drawImage(numberImages2[14], 50 - spinOffset,
                                                riderY + 72 + nHorizon + jumpHeight - numberImages2[14].getHeight(), 0);
                                        g.drawImage(numberImages2[15], 100 - (spinOffset >> 1),
                                                riderY - spinOffset + 52 + nHorizon + jumpHeight - numberImages2[15].getHeight(), 0);
                                    } else {
                                        g.drawImage(numberImages2[14], 50 + spinOffset,
                                                riderY + 72 + nHorizon + jumpHeight - numberImages2[14].getHeight(), 0);
                                        g.drawImage(numberImages2[15], 100 + (spinOffset >> 1),
                                                riderY - spinOffset + 52 + nHorizon + jumpHeight - numberImages2[15].getHeight(), 0);
                                    }
                                    // Speed falls by 10 per spin frame and is floored at 0: 45
                                    // becomes 35, 25, 15, 5 and then 0 instead of -5.
                                    if (speeds[0] > 0) {
                                        speeds[0] -= 10;
                                    }
                                    if (speeds[0] < 0) {
                                        speeds[0] = 0;
                                    }
                                    spinTimer++;
                                    // After 30 frames the spin ends with the bike stopped and its
                                    // screen x pulled back into -200..200.
                                    if (spinTimer == 30) {
                                        spinTimer = 0;
                                        speeds[0] = 0;
                                        if (screenX[0] < -200) {
                                            screenX[0] = -200;
                                        }
                                        if (screenX[0] > 200) {
                                            screenX[0] = 200;
                                        }
                                    }
                                    break;
                                }
                                // Frame 0 is the upright pose, which gets variants: the idle frame
                                // 13 when stopped, otherwise a running wobble animation, or else
                                // the plain steering frame.
                                if (steerFrames[steerIndex] == 0) {
                                    if (speeds[0] == 0) {
                                        g.drawImage(carFrames[0], 80 - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - carFrames[0].getHeight(), 0);
                                        g.drawImage(numberImages2[13], 80 - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - numberImages2[13].getHeight(), 0);
                                    } else if (steerAngle == 0 && wobbleFrameB > 0) {
                                        g.drawImage(carFrames[0], frameOffsetX[wobbleFramesB[wobbleFrameB] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - carFrames[0].getHeight(), 0);
                                        g.drawImage(numberImages2[wobbleFramesB[wobbleFrameB]],
                                                frameOffsetX[wobbleFramesB[wobbleFrameB] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - numberImages2[steerFrames[steerIndex]].getHeight(), 0);
                                        wobbleFrameB++;
                                        wobbleFrameB &= 0xf;
                                    } else if (steerAngle == 0 && wobbleFrameA > 0) {
                                        g.drawImage(carFrames[0], frameOffsetX[wobbleFramesA[wobbleFrameA] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - carFrames[0].getHeight(), 0);
                                        g.drawImage(numberImages2[wobbleFramesA[wobbleFrameA]],
                                                frameOffsetX[wobbleFramesA[wobbleFrameA] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - numberImages2[steerFrames[steerIndex]].getHeight(), 0);
                                        wobbleFrameA++;
                                        wobbleFrameA &= 0xf;
                                    } else {
                                        g.drawImage(carFrames[steerFrames[steerIndex]],
                                                frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - carFrames[steerFrames[steerIndex]].getHeight(), 0);
                                        g.drawImage(numberImages2[steerFrames[steerIndex]],
                                                frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + nHorizon + jumpHeight - numberImages2[steerFrames[steerIndex]].getHeight(), 0);
                                    }
                                } else {
                                    g.drawImage(carFrames[steerFrames[steerIndex]],
                                            frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + nHorizon + jumpHeight - carFrames[steerFrames[steerIndex]].getHeight(), 0);
                                    g.drawImage(numberImages2[steerFrames[steerIndex]],
                                            frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + nHorizon + jumpHeight - numberImages2[steerFrames[steerIndex]].getHeight(), 0);
                                }
                                // Particles are thrown in any of four cases: airborne and faster
                                // than 10; on the ground, below 80 and speeding up since last
                                // frame; on a surface effect; or bike type 12 above speed 10.
                                if (cameraLock == 1 && (jumpHeight > 0 && speeds[0] > 10
                                        || speeds[0] < 80 && jumpHeight == 0 && speeds[0] > lastSpeed
                                        || surfaceEffect > 0 && speeds[0] > 10 || bikeType == 12 && speeds[0] > 10)) {
                                    // Bike type 12 has its own particle color, then airborne, then
                                    // the default.
                                    if (bikeType == 12) {
                                        g.setColor(11309644);
                                    } else if (jumpHeight > 0) {
                                        g.setColor(12615680);
                                    } else {
                                        g.setColor(10526880);
                                    }
                                    // scatter small particles behind the rear wheel
                                    for (int p = 0; p < 8; p++) {
                                        // Masking with 0xf gives jitter of 0..15 pixels in each
                                        // axis, also for negative nextInt values.
                                        int dx = this.random.nextInt() & 0xf;
                                        int dy = this.random.nextInt() & 0xf;
                                        g.fillRect(dx + frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer + 7,
                                                dy + riderY + 112 + nHorizon + jumpHeight
                                                        - numberImages2[steerFrames[steerIndex]].getHeight(), 1, 2);
                                    }
                                }
                                if (cameraLock == 1) {
                                    // lastSpeed is updated only on detailed frames, so the
                                    // acceleration test compares against the last frame on which
                                    // it ran.
                                    lastSpeed = speeds[0];
                                    // Bits 6 to 8 of the travel sum give a shade 0..7; travelAccum
                                    // 640 gives 640 >> 6 = 10, and 10 & 7 = 2, so the shade cycles
                                    // as the bike covers distance.
                                    int trailShade = travelAccum[0] >> 6 & 7;
                                    g.setColor(4210752 + trailShade * 1052688);
                                    int absSteer;
                                    if ((absSteer = steerAngle) < 0) {
                                        absSteer = -absSteer;
                                    }
                                    int angle;
                                    // Wrapping steerAngle + 270 into 0..359 means sinTable is read
                                    // at 90..449. Steering 0 reads sinTable[360].
                                    if ((angle = steerAngle + 270) >= 360) {
                                        angle -= 360;
                                    }
                                    if (angle < 0) {
                                        angle += 360;
                                    }
                                    // A two-pixel vertical mark whose x leans with steering and
                                    // with shade times the scaled sine, and which rises as the
                                    // shade grows.
                                    g.drawLine(93 + (steerAngle >> 1) - displayedSteer + (Camera.sinTable[angle + 90] >> 6) * trailShade,
                                            renderY + 14 + nHorizon + 42 - trailShade + (absSteer >> 1),
                                            93 + (steerAngle >> 1) - displayedSteer + (Camera.sinTable[angle + 90] >> 6) * trailShade,
                                            renderY + 14 + nHorizon + 42 - trailShade + (absSteer >> 1) + 2);
                                }
                                // The distance sum is advanced after drawing, so the shade change
                                // shows on the next frame.
                                travelAccum[0] += speeds[0];
                                break;
                            }
                        case 1:
                            {
                                // Billboards on rows below 3 are too small to draw.
                                if (accel < 3) {
                                    break;
                                }
                                // The low two bits of the slot number vary the image; a curve then
                                // moves to the left-curve (+4) or right-curve (+8) set.
                                int frame = yPos & 3;
                                if (track.curveActive > 0) {
                                    if (track.curveDir < 0) {
                                        frame += 4;
                                    } else if (track.curveDir > 0) {
                                        frame += 8;
                                    }
                                }
                                Image image;
                                int width = (image = billboardImages[frame]).getWidth();
                                int height = image.getHeight();
                                int halfW = width >> 1;
                                int halfH = height >> 1;
                                int skewX = 0;
                                // Billboards use a scaled row into heightTable: accel 50 reads row
                                // 50 * 88 / 100 + 10 = 54.
                                int row = accel * 88 / 100 + 10;
                                // The squash shrinks as the road span heightTable[3] -
                                // heightTable[0] grows. With span 110, halfW 24 and inset 0:
                                // squashX = 24 - 160 / 16 = 14, and squashY with halfH 24 is 24 -
                                // 125 / 11 = 13.
                                int squashX = halfW - spriteInset[group] - (heightTable[3][row] - heightTable[0][row] + 50) / 16;
                                int squashY = halfH - (heightTable[3][row] - heightTable[0][row] + 15) / 11;
                                // Clamping to 0..half keeps every quarter inside its own clip box,
                                // between full size and nothing.
                                if (squashX < 0) {
                                    squashX = 0;
                                }
                                if (squashY < 0) {
                                    squashY = 0;
                                }
                                if (squashX > halfW) {
                                    squashX = halfW;
                                }
                                if (squashY > halfH) {
                                    squashY = halfH;
                                }
                                for (int k = 0; k < 4; k++) {
                                    clipXOffsets[k] = squashX;
                                    clipYOffsets[k] = squashY;
                                }
                                // On curves one side's vertical inset is halved and a top
                                // quarter's horizontal inset is halved, and the top half is
                                // shifted by skewX so the sprite leans with the curve.
                                if (frame >= 4 && frame < 8) {
                                    clipXOffsets[3] = squashX;
                                    clipYOffsets[3] = squashY >> 1;
                                    clipXOffsets[0] = squashX >> 1;
                                    skewX = squashX >> 1;
                                } else if (frame >= 8) {
                                    clipXOffsets[2] = squashX;
                                    clipYOffsets[2] = squashY >> 1;
                                    clipXOffsets[1] = squashX >> 1;
                                    skewX = -(squashX >> 1);
                                }
                                int drawY = renderY + accel + baseY;
                                int drawX = screenX[yPos];
                                // draw the sprite as four clipped quarters, each shifted to scale it down
                                g.setClip(drawX, drawY, halfW, halfH);
                                // Each quarter is clipped to one quadrant around (drawX, drawY),
                                // and the whole image is drawn offset so its edge ends inset
                                // pixels short. With halfW 20 and inset 5, the image's right edge
                                // lands at drawX + 15 instead of drawX + 20.
                                g.drawImage(image, drawX - halfW - clipXOffsets[3], drawY - halfH - clipYOffsets[3], 0);
                                g.setClip(drawX - halfW, drawY, halfW, halfH);
                                g.drawImage(image, drawX - halfW + clipXOffsets[2], drawY - halfH - clipYOffsets[2], 0);
                                if (squashX != 0 || squashY != 0) {
                                    // The top half is shifted by skewX only when the sprite is
                                    // actually squashed.
                                    drawX = screenX[yPos] - skewX;
                                }
                                g.setClip(drawX, drawY - halfH, halfW, halfH);
                                g.drawImage(image, drawX - halfW - clipXOffsets[1], drawY - halfH + clipYOffsets[1], 0);
                                g.setClip(drawX - halfW, drawY - halfH, halfW, halfH);
                                g.drawImage(image, drawX - halfW + clipXOffsets[0], drawY - halfH + clipYOffsets[0], 0);
                                // The clip must be restored to the full screen, or every later
                                // draw in this pass would be cut to the last quarter.
                                g.setClip(0, 0, super.screenWidth, super.screenHeight);
                                break;
                            }
                        // Gates: two posts spread by 7 * accel on each side of x 175. At accel 20,
                        // leftPost = 175 - 140 - 44 = -9 and rightPost = 175 + 140 + 43 = 358. The
                        // posts are 2 * accel + 10 tall.
                        case 2:
                        case 4:
                            {
                                int spareA = 0;
                                int spareB = 0;
                                int leftPost = 175 + accel * -700 / 100 - 44;
                                int rightPost = 175 + accel * 700 / 100 + 43;
                                g.setColor(4210752);
                                // Each post is a darker rectangle 2 + accel / 8 wide, overlaid two
                                // pixels in by a lighter one accel / 8 wide, so small rows show
                                // only the dark edge.
                                g.fillRect(leftPost + cameraX + scrX[accel], renderY + accel + baseY - (accel << 1) - 10,
                                        2 + (accel >> 3), (accel << 1) + 10);
                                g.fillRect(rightPost + cameraX + scrX[accel], renderY + accel + baseY - (accel << 1) - 10,
                                        2 + (accel >> 3), (accel << 1) + 10);
                                g.setColor(8421504);
                                g.fillRect(leftPost + cameraX + scrX[accel] + 2, renderY + accel + baseY - (accel << 1) - 10,
                                        accel >> 3, (accel << 1) + 10);
                                g.fillRect(rightPost + cameraX + scrX[accel] + 2, renderY + accel + baseY - (accel << 1) - 10,
                                        accel >> 3, (accel << 1) + 10);
                                // Kind 2 draws a banner above the posts with a palette stripe at
                                // each end, records the strip under it in bannerRect and returns.
                                // Kind 4 falls through to colors chosen by slot & 3.
                                if (carX2[yPos] == 2) {
                                    g.setColor(10526880);
                                    g.fillRect(leftPost + cameraX + scrX[accel] - 8,
                                            renderY + accel + baseY - (accel << 1) - 10 - (accel >> 1) - (accel >> 1) - 4,
                                            rightPost - leftPost + 2 + (accel >> 4) + 16, accel + 8);
                                    g.setColor(13684944);
                                    g.fillRect(leftPost + cameraX + scrX[accel] - 6,
                                            renderY + accel + baseY - (accel << 1) - 8 - (accel >> 1) - (accel >> 1) - 4,
                                            rightPost - leftPost + 2 + (accel >> 4) + 12, accel + 4);
                                    g.setColor(palettePrimary[group + 15]);
                                    // Each end stripe is one seventh of the inner banner width.
                                    int stripeW = (rightPost - leftPost + 2 + (accel >> 4) + 12) / 7;
                                    g.fillRect(leftPost + cameraX + scrX[accel] - 6,
                                            renderY + accel + baseY - (accel << 1) - 8 - (accel >> 1) - (accel >> 1) - 4,
                                            stripeW, accel + 4);
                                    g.fillRect(rightPost + cameraX + scrX[accel] - 6 - stripeW + 16,
                                            renderY + accel + baseY - (accel << 1) - 8 - (accel >> 1) - (accel >> 1) - 4,
                                            stripeW, accel + 4);
                                    bannerRect[0] = leftPost + cameraX + scrX[accel] - 6;
                                    bannerRect[1] = renderY + accel + baseY;
                                    bannerRect[2] = rightPost - leftPost + 2 + (accel >> 4) + 12;
                                    bannerRect[3] = (accel >> 3) + 1;
                                    break;
                                }
                                // Kind 4 gate board: an outer color, an inner color and a thin
                                // base strip (accel / 8) + 1 high along the post feet.
                                g.setColor(cornerColor[ImageFind[yPos & 3]]);
                                g.fillRect(leftPost + cameraX + scrX[accel] - 8,
                                        renderY + accel + baseY - (accel << 1) - 10 - (accel >> 1) - (accel >> 1) - 4,
                                        rightPost - leftPost + 2 + (accel >> 4) + 16, accel + 8);
                                g.setColor(strokeColors[ImageFind[yPos & 3]]);
                                g.fillRect(leftPost + cameraX + scrX[accel] - 6,
                                        renderY + accel + baseY - (accel << 1) - 8 - (accel >> 1) - (accel >> 1) - 4,
                                        rightPost - leftPost + 2 + (accel >> 4) + 12, accel + 4);
                                g.setColor(0);
                                g.fillRect(leftPost + cameraX + scrX[accel] - 6, renderY + accel + baseY,
                                        rightPost - leftPost + 2 + (accel >> 4) + 12, (accel >> 3) + 1);
                                break;
                            }
                        // Roadside boards: a quad from this slot's row to the row 100 positions
                        // nearer, with height (row / 2) + 2 at each end. The near-end x is 175 +
                        // accel * offset / 100 + (offset >> 4); offset 300 at accel 40 gives 175 +
                        // 120 + 18 = 313.
                        case 7:
                        case 8:
                        case 12:
                        case 35:
                        case 36:
                            {
                                int spare = 0;
                                int farPos;
                                // The far end is clamped to position 10, keeping the depthTable
                                // index at 459 or less.
                                if ((farPos = carPosition[yPos] - 100) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                // Boards whose near row is above the track's minimum row are
                                // skipped entirely, including the steerCar call.
                                if (accel < track.minRow) {
                                    break;
                                }
                                int offset = lateralOffset[yPos];
                                int nearX = 175 + accel * offset / 100 + (offset >> 4);
                                int farX = 175 + farRow * offset / 100 + (offset >> 4);
                                drawSign[0] = nearX + scrX[accel] + cameraX;
                                drawSign[1] = drawSign[0];
                                drawSign[2] = farX + scrX[farRow] + cameraX;
                                drawSign[3] = drawSign[2];
                                actY[0] = renderY + accel + pitchOffsets[accel + track.rowBias];
                                actY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                actY[1] = actY[0] - (accel >> 1) - 2;
                                actY[2] = actY[3] - (farRow >> 1) - 2;
                                // Drawn only if some end lies at x >= 0 and some end lies left of
                                // the screen width. This is a loose test, so a board spanning the
                                // screen still draws.
                                if ((drawSign[0] >= 0 || drawSign[2] >= 0) && (drawSign[0] < screenW || drawSign[2] < screenW)) {
                                    int shade;
                                    // The shade grows by 65793 per row and caps at 4144959, which
                                    // is reached at accel 63.
                                    if ((shade = accel * 65793) > 4144959) {
                                        shade = 4144959;
                                    }
                                    // Color by kind: 36 uses a fixed base, 7 palette entry
                                    // type+30, 12 entry type+15, and 8 and 35 entry type+0, each
                                    // plus the shade.
                                    if (carX2[yPos] == 36) {
                                        this.fillPolygon(g, drawSign, 0, actY, 0, 4, -8355712 + shade);
                                    } else if (carX2[yPos] == 7) {
                                        this.fillPolygon(g, drawSign, 0, actY, 0, 4, palettePrimary[group + 30] + shade);
                                    } else if (carX2[yPos] != 8 && carX2[yPos] != 35) {
                                        this.fillPolygon(g, drawSign, 0, actY, 0, 4, palettePrimary[group + 15] + shade);
                                    } else {
                                        this.fillPolygon(g, drawSign, 0, actY, 0, 4, palettePrimary[group + 0] + shade);
                                    }
                                    if (cameraLock == 1) {
                                        g.setColor(0);
                                        g.drawLine(drawSign[0], actY[1], drawSign[2], actY[2]);
                                        g.drawLine(drawSign[0], actY[0], drawSign[0], actY[1]);
                                    }
                                }
                                // Kinds 35 and 36 add three streamer lines above the board, each
                                // gap 1.5 times the last. At accel 20 the rises are 24, 36 and 54,
                                // and each line is drawn in a different color.
                                if (cameraLock == 1 && (carX2[yPos] == 35 || carX2[yPos] == 36)) {
                                    int nearRise = accel + 4;
                                    int farRise = farRow + 4;
                                    for (int k = 0; k < 3; k++) {
                                        g.setColor(16777215 - k * 2105376);
                                        g.drawLine(drawSign[0], actY[1] - nearRise, drawSign[2], actY[2] - farRise);
                                        nearRise += nearRise >> 1;
                                        farRise += farRise >> 1;
                                    }
                                }
                                // Hands the board's near and far rows and its side offset to
                                // steerCar with the fixed value 30.
                                steerCar(accel, farRow, lateralOffset[yPos], lateralOffset[yPos], 30);
                                break;
                            }
                        // Walls: kind 19 uses heightTable column 1 and kind 20 column 2 for their
                        // x, then get a far end 50 positions nearer, a height of 3 * row + 16 and
                        // an end cap at the far end.
                        case 19:
                        case 20:
                            {
                                int[] wallColors = {-6251392, -16192, -16727872, -8355712, -8339328, -16776961};
                                int side = 1;
                                if (carX2[yPos] == 20) {
                                    side = 2;
                                }
                                int farPos;
                                if ((farPos = carPosition[yPos] - 50) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                int nearX = heightTable[side][accel] + scrX[accel] + cameraX;
                                int nearH = accel * 3;
                                int farH = farRow * 3;
                                // The end cap is farRow + 10 wide. Kind 20 puts it right of the
                                // far edge and kind 19 left of it, and its bottom quarter is drawn
                                // in a darker color.
                                int depth = farRow + 10;
                                int nearStep = (nearH + 16) / 8;
                                int farStep = (farH + 16) / 8;
                                int nearY = renderY + accel + pitchOffsets[accel + track.rowBias];
                                int farY = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                drawSign[0] = nearX;
                                drawSign[1] = nearX;
                                drawSign[2] = heightTable[side][farRow] + scrX[farRow] + cameraX;
                                drawSign[3] = drawSign[2];
                                actY[0] = nearY;
                                actY[1] = nearY - 16 - nearH;
                                actY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                actY[2] = actY[3] - farH - 16;
                                // lateralOffset is used here as the wall color index, which is why
                                // it must be 0..5 for these kinds.
                                this.fillPolygon(g, drawSign, 0, actY, 0, 4, wallColors[lateralOffset[yPos]]);
                                g.setColor(237, 237, 218);
                                int endDx;
                                if (carX2[yPos] == 20) {
                                    g.fillRect(drawSign[2], farY - farH - 16, depth, farH + 16);
                                    g.setColor(60, 60, 60);
                                    g.fillRect(drawSign[2], farY - (farH + 16 >> 2), depth, farH + 16 >> 2);
                                    endDx = depth;
                                    // The cap-to-edge line fan is drawn only when the far edge
                                    // lies toward the cap's side of the near edge; otherwise the
                                    // case ends after the cap.
                                    if (drawSign[2] < nearX) {
                                        break;
                                    }
                                } else {
                                    g.fillRect(drawSign[2] - depth, farY - farH - 16, depth, farH + 16);
                                    g.setColor(60, 60, 60);
                                    g.fillRect(drawSign[2] - depth, farY - (farH + 16 >> 2), depth, farH + 16 >> 2);
                                    endDx = -depth;
                                    if (drawSign[2] > nearX) {
                                        break;
                                    }
                                }
                                g.setColor(8421631 - accel * 65792);
                                // One line per farStep going up the cap. With farH 30, farStep is
                                // (30 + 16) / 8 = 5, giving 10 lines; each also runs to a near
                                // point that climbs by nearStep.
                                for (int lineY = farY; lineY > farY - farH - 16; lineY -= farStep) {
                                    g.drawLine(drawSign[2] + endDx, lineY, drawSign[2], lineY);
                                    g.drawLine(drawSign[2], lineY, nearX, nearY);
                                    nearY -= nearStep;
                                }
                                break;
                            }
                        // Fences: a panel from this row to the row 50 positions nearer, with
                        // height row << wallHeightShift, six vertical posts and thin rails along
                        // the bottom and top.
                        case 22:
                            {
                                int farPos;
                                if ((farPos = carPosition[yPos] - 50) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                int heightShift = wallHeightShift[group];
                                int offset = lateralOffset[yPos];
                                int nearX = 175 + accel * offset / 100 + (offset >> 4);
                                int farX = 175 + farRow * offset / 100 + (offset >> 4);
                                drawSign[0] = nearX + scrX[accel] + cameraX;
                                drawSign[1] = drawSign[0];
                                drawSign[2] = farX + scrX[farRow] + cameraX;
                                drawSign[3] = drawSign[2];
                                actY[0] = renderY + accel + pitchOffsets[accel + track.rowBias];
                                actY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                actY[1] = actY[0] - (accel << heightShift) - 2;
                                actY[2] = actY[3] - (farRow << heightShift) - 2;
                                if ((drawSign[0] >= 0 || drawSign[2] >= 0) && (drawSign[0] < screenW || drawSign[2] < screenW)) {
                                    // The panel uses the first color of the bike type's pair; the
                                    // posts and rails follow only when the panel passed the same
                                    // loose on-screen test as the boards.
                                    this.fillPolygon(g, drawSign, 0, actY, 0, 4, colorPairs[group << 1]);
                                    g.setColor(16777215);
                                    // Posts are placed at 0, 10, …, 50 positions nearer. The last
                                    // one, at 50, recomputes the same far row as the panel, so
                                    // farRow is unchanged for the rails and for steerCar.
                                    for (int step = 0; step < 60; step += 10) {
                                        int pos;
                                        if ((pos = carPosition[yPos] - step) < 10) {
                                            pos = 10;
                                        }
                                        farRow = Camera.depthTable[469 - pos];
                                        int postX = 175 + farRow * lateralOffset[yPos] / 100 + (lateralOffset[yPos] >> 4);
                                        drawSign[0] = postX + scrX[farRow] + cameraX;
                                        actY[0] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                        actY[1] = actY[0] - (farRow << heightShift) - 2;
                                        g.drawLine(drawSign[0], actY[0], drawSign[0], actY[1]);
                                    }
                                    // Only drawSign[0] was overwritten by the posts, so restoring
                                    // it brings back the panel's near x before the rails are
                                    // filled.
                                    drawSign[0] = nearX + scrX[accel] + cameraX;
                                    actY[0] = renderY + accel + pitchOffsets[accel + track.rowBias];
                                    actY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                    actY[1] = actY[0] - (accel >> 1) - 2;
                                    actY[2] = actY[3] - (farRow >> 1) - 2;
                                    this.fillPolygon(g, drawSign, 0, actY, 0, 4, colorPairs[(group << 1) + 1]);
                                    // The second rail is the first raised by the fence height,
                                    // giving one rail at the foot and one along the top.
                                    actY[0] = actY[0] - (accel << heightShift) - 2;
                                    actY[3] = actY[3] - (farRow << heightShift) - 2;
                                    actY[1] = actY[0] - (accel >> 1) - 2;
                                    actY[2] = actY[3] - (farRow >> 1) - 2;
                                    this.fillPolygon(g, drawSign, 0, actY, 0, 4, colorPairs[(group << 1) + 1]);
                                    g.setColor(12632256);
                                    // The far end block extends left for negative offsets and
                                    // right otherwise, so it always faces away from the road's
                                    // centre x.
                                    if (lateralOffset[yPos] < 0) {
                                        g.fillRect(drawSign[3] - farRow, actY[2], farRow,
                                                renderY + farRow + pitchOffsets[farRow + track.rowBias] - actY[2]);
                                    } else {
                                        g.fillRect(drawSign[3], actY[2], farRow,
                                                renderY + farRow + pitchOffsets[farRow + track.rowBias] - actY[2]);
                                    }
                                }
                                steerCar(accel, farRow, lateralOffset[yPos], lateralOffset[yPos], 30);
                                break;
                            }
                        // Sign images: the visible size follows the road span at this row, scale =
                        // (span + 10) / 10, capped at the image width. A negative scale skips the
                        // sign.
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            {
                                Image trafficSign;
                                int width = (trafficSign = buttonImages[carX2[yPos] - 25]).getWidth();
                                int height = trafficSign.getHeight();
                                int halfW = width >> 1;
                                int halfH = height >> 1;
                                int scale;
                                if ((scale = (heightTable[3][accel] - heightTable[0][accel] + 10) / 10) > width) {
                                    scale = width;
                                } else if (scale < 0) {
                                    break;
                                }
                                // The inset is (width - scale) / 4 across and width - scale down,
                                // both based on width. Width 40 with scale 20 gives insets of 5
                                // and 20.
                                for (int k = 0; k < 4; k++) {
                                    clipXOffsets[k] = width - scale >> 2;
                                    clipYOffsets[k] = width - scale;
                                }
                                // Lifts the draw centre by the un-inset half height so the
                                // shrunken sign sits on its row.
                                int renderRow = renderY + accel + baseY - (halfH - clipYOffsets[3]);
                                int baseX = 175 + accel * lateralOffset[yPos] / 100 + (lateralOffset[yPos] >> 4);
                                int drawX;
                                if (lateralOffset[yPos] == 0) {
                                    drawX = baseX + scrX[accel] + cameraX;
                                } else {
                                    drawX = baseX + scrX[accel] + cameraX;
                                }
                                g.setClip(drawX, renderRow, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW - clipXOffsets[3], renderRow - halfH - clipYOffsets[3], 0);
                                g.setClip(drawX - halfW, renderRow, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW + clipXOffsets[2], renderRow - halfH - clipYOffsets[2], 0);
                                g.setClip(drawX, renderRow - halfH, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW - clipXOffsets[1], renderRow - halfH + clipYOffsets[1], 0);
                                g.setClip(drawX - halfW, renderRow - halfH, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW + clipXOffsets[0], renderRow - halfH + clipYOffsets[0], 0);
                                // Restores the full-screen clip after the quarter draws, as in the
                                // billboard case.
                                g.setClip(0, 0, super.screenWidth, super.screenHeight);
                                break;
                            }
                        // Flag: a pole accel / 4 wide and 2 * accel + 4 tall, a diagonal line, and
                        // two stacked rectangles reaching out left. Drawn only in detail mode.
                        case 32:
                            if (cameraLock == 1) {
                                int baseX;
                                int drawX = (baseX = 175 + accel * lateralOffset[yPos] / 100 + (lateralOffset[yPos] >> 4))
                                        + scrX[accel] + cameraX;
                                g.setColor(16777215);
                                g.fillRect(drawX, renderY + accel + baseY - accel - accel - 4, accel >> 2, accel + accel + 4);
                                g.drawLine(drawX, renderY + accel + baseY - accel, drawX - accel,
                                        renderY + accel + baseY - accel - accel);
                                g.setColor(14737632);
                                g.fillRect(drawX - accel - accel, renderY + accel + baseY - accel - accel - 4, accel + accel,
                                        accel >> 3);
                                g.setColor(192);
                                g.fillRect(drawX - accel - accel - accel, renderY + accel + baseY - accel - accel - 4, accel,
                                        accel >> 2);
                            }
                            break;
                        // Tunnel: a floor strip, then 20 wall and ceiling segments stepping 2
                        // positions nearer each time. The last segment (step 38) uses colors
                        // raised by step * 197379 instead of the fixed ones.
                        case 37:
                            {
                                int farPos;
                                if ((farPos = carPosition[yPos] - 38) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                // The left edge uses the far row and the right edge the near row,
                                // spreading 6 * row on each side of x 175.
                                int leftEdge = 175 + farRow * -600 / 100 - 38;
                                int rightEdge = 175 + accel * 600 / 100 + 37;
                                g.setColor(2105376);
                                g.fillRect(leftEdge + cameraX + scrX[farRow], renderY + accel + baseY,
                                        rightEdge - leftEdge + farRow * 3, accel + 4);
                                for (int step = 0; step < 40; step += 2) {
                                    int pos;
                                    if ((pos = carPosition[yPos] - step) < 10) {
                                        pos = 10;
                                    }
                                    // Each segment's wall is twice (2 * row + 4) tall and row + 4
                                    // wide, so segments grow as they come nearer.
                                    int wallH = (farRow = depthTable[469 - pos]) * 2 + 4;
                                    int wallW = farRow + 4;
                                    int left = 175 + farRow * -600 / 100 - 38;
                                    int right = 175 + farRow * 600 / 100 + 37;
                                    if (step < 38) {
                                        g.setColor(8421504);
                                        g.fillRect(left + cameraX + scrX[farRow] - wallW, renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    } else {
                                        g.setColor(8421504 + step * 197379);
                                        g.fillRect(left + cameraX + scrX[farRow] - wallW, renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    }
                                    if (step < 38) {
                                        g.setColor(6316128);
                                        g.fillRect(right + cameraX + scrX[farRow], renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    } else {
                                        g.setColor(8421504 + step * 197379);
                                        g.fillRect(right + cameraX + scrX[farRow], renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    }
                                    if (step < 38) {
                                        g.setColor(4210752);
                                        g.fillRect(left + cameraX + scrX[farRow], renderY + farRow + baseY - wallH - wallH,
                                                right - left, farRow + 4);
                                    } else {
                                        g.setColor(14737632);
                                        g.fillRect(left + cameraX + scrX[farRow], renderY + farRow + baseY - wallH - wallH,
                                                right - left, farRow + 4);
                                    }
                                }
                                // Hands both tunnel sides, at offsets -450 and +450, to steerCar
                                // with the same rows.
                                steerCar(accel, farRow, -450, 450, 30);
                                steerCar(accel, farRow, 450, 450, 30);
                                break;
                            }
                        // Stacked blocks: five blocks at 0, 10, …, 40 positions nearer, each (row
                        // / 2) + 2 wide and three times (row / 4) + 2 tall. Kind 39 takes its four
                        // colors from entries 4..7 of the bike type's group of 8 in colorMasks,
                        // kind 38 from entries 0..3.
                        case 38:
                        case 39:
                            {
                                int colorBase = 0;
                                int farRow = 0;
                                if (accel < track.minRow) {
                                    break;
                                }
                                if (carX2[yPos] == 39) {
                                    colorBase = 4;
                                }
                                for (int step = 0; step < 50; step += 10) {
                                    int pos;
                                    if ((pos = carPosition[yPos] - step) < 10) {
                                        pos = 10;
                                    }
                                    farRow = depthTable[469 - pos];
                                    int baseX = 175 + farRow * lateralOffset[yPos] / 100 + (lateralOffset[yPos] >> 4);
                                    int unitH = (farRow >> 2) + 2;
                                    int unitW = (farRow >> 1) + 2;
                                    // A block is drawn only when its left edge is no further right
                                    // than the screen width and its left edge minus one eighth of
                                    // its width is not negative.
                                    if (baseX + cameraX + scrX[farRow] - unitW <= screenW
                                            && baseX + cameraX + scrX[farRow] - unitW - (unitW >> 3) >= 0) {
                                        if (cameraLock == 1) {
                                            g.setColor(colorMasks[colorBase + 0 + (group << 3)]);
                                            g.fillRect(baseX + cameraX + scrX[farRow] - unitW,
                                                    renderY + farRow + baseY - unitH - unitH - unitH, unitW, unitH + unitH + unitH);
                                            g.setColor(colorMasks[colorBase + 1 + (group << 3)]);
                                            g.fillRect(baseX + cameraX + scrX[farRow] - unitW + (unitW >> 3),
                                                    renderY + farRow + baseY - unitH - unitH - unitH + 1, unitW - (unitW >> 2),
                                                    unitH + unitH + unitH);
                                        }
                                        // The middle fill is always drawn; the outer fills and the
                                        // two horizontal lines need detail mode.
                                        g.setColor(colorMasks[colorBase + 2 + (group << 3)]);
                                        g.fillRect(baseX + cameraX + scrX[farRow] - unitW + (unitW >> 2),
                                                renderY + farRow + baseY - unitH - unitH - unitH + 2, unitW - (unitW >> 1),
                                                unitH + unitH + unitH);
                                        if (cameraLock == 1) {
                                            g.setColor(colorMasks[colorBase + 3 + (group << 3)]);
                                            g.drawLine(baseX + cameraX + scrX[farRow] - unitW, renderY + farRow + baseY - unitH - unitH,
                                                    baseX + cameraX + scrX[farRow], renderY + farRow + baseY - unitH - unitH);
                                            g.drawLine(baseX + cameraX + scrX[farRow] - unitW, renderY + farRow + baseY - unitH,
                                                    baseX + cameraX + scrX[farRow], renderY + farRow + baseY - unitH);
                                        }
                                    }
                                }
                                // The value passed to steerCar is |offset| - 50: offset -200 gives
                                // 150.
                                int span;
                                if ((span = lateralOffset[yPos]) < 0) {
                                    span = -span;
                                }
                                span -= 50;
                                steerCar(accel, farRow, lateralOffset[yPos], span, 30);
                                break;
                            }
                        // Ground strip: a quad from the inner offset to an outer edge 450 further
                        // out on the same side, raised 2 * (row + 2) + 2 pixels. Its color rises
                        // by 256 per unit of the far row.
                        case 40:
                            {
                                int farPos;
                                if ((farPos = carPosition[yPos] - 100) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                int offset = lateralOffset[yPos];
                                int nearInner = 175 + accel * offset / 100 + (offset >> 4);
                                int farInner = 175 + farRow * offset / 100 + (offset >> 4);
                                int outerOffset;
                                if (offset < 0) {
                                    outerOffset = offset - 450;
                                } else {
                                    outerOffset = offset + 450;
                                }
                                int nearOuter = 175 + accel * outerOffset / 100 + (outerOffset >> 4);
                                int farOuter = 175 + farRow * outerOffset / 100 + (outerOffset >> 4);
                                drawSign[0] = nearInner + scrX[accel] + cameraX;
                                drawSign[1] = nearOuter + scrX[accel] + cameraX;
                                drawSign[2] = farOuter + scrX[farRow] + cameraX;
                                drawSign[3] = farInner + scrX[farRow] + cameraX;
                                actY[0] = renderY + accel + pitchOffsets[accel + track.rowBias];
                                actY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                actY[1] = actY[0] - (accel + 2 << 1) - 2;
                                actY[2] = actY[3] - (farRow + 2 << 1) - 2;
                                // Skipped only when both inner corners lie off the same side of
                                // the screen.
                                if (drawSign[0] < 0 && drawSign[3] < 0 || drawSign[0] >= screenW && drawSign[3] >= screenW) {
                                    break;
                                }
                                this.fillPolygon(g, drawSign, 0, actY, 0, 4, -12558336 + farRow * 256);
                                break;
                            }
                        // Post pair: two posts accel apart with a framed panel, outer 2 * accel
                        // square and inner 4 pixels smaller.
                        case 41:
                            {
                                int baseX;
                                int drawX = (baseX = 175 + accel * lateralOffset[yPos] / 100 + (lateralOffset[yPos] >> 4))
                                        + scrX[accel] + cameraX;
                                g.setColor(16777215);
                                g.fillRect(drawX, renderY + accel + baseY - accel - accel - 4, accel >> 2, accel + accel + 4);
                                g.fillRect(drawX + accel, renderY + accel + baseY - accel - accel - 4, accel >> 2,
                                        accel + accel + 4);
                                g.setColor(14737632);
                                g.fillRect(drawX - 4, renderY + accel + baseY - accel - accel - 4, accel + accel, accel + accel);
                                g.setColor(5263615);
                                g.fillRect(drawX - 2, renderY + accel + baseY - accel - accel - 2, accel + accel - 4,
                                        accel + accel - 4);
                                break;
                            }
                        // Kinds not listed draw nothing, but they still take their place in the
                        // draw order.
                        default:
                            break;
                    }
                }
            }
        }
    }
}
