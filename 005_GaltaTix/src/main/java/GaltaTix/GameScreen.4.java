/*
 * Runs one motorcycle race screen: it draws the heads-up display, a track minimap with racer
 * markers, turn signs and the start lights, and it advances up to 30 racers each frame, including
 * the player's contact with rivals, lap counting, best-lap timing and championship points. Racer
 * data lives in parallel static arrays indexed by racer, and index 0 is always the player. Drawing
 * also changes state: drawMap moves the minimap markers and counts down the start lights, and
 * drawRaceScreen recomputes the displayed position and ends a timed race. Pausing saves the
 * current screen and pause start so that resumeGame can return to that screen and add the time
 * spent paused.
 */
package GaltaTix;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends GameCanvas {
    private static int hudX;
    private static int hudBottomMargin;
    private static int pauseMenuScreen;
    private static int pauseBackScreen;
    public static final int[] LANE_OFFSETS = {0, 1, 5, 6};
    /**
     * Screen that was showing when the race was paused. pauseGame only acts while this is -1, and
     * resumeGame returns to it.
     */
    private volatile int activeIndex;
    private final Camera track = new Camera();
    private final SaveManager controller = new SaveManager();
    public final Random random = new Random();
    public static int variant;
    public static int difficulty;
    public static final byte[] buffer = new byte[32768];
    /**
     * Frames left during which track.drawOverlay is drawn instead of the turn sign. It counts down
     * by one per drawMap call.
     */
    private static int overlayFrames;
    private static final Image[] hudImages = new Image[2];
    private static final Image[] trackMapImages = new Image[15];
    private static final int[] PALETTE_COLORS = {16711680, 65280, 255, 16763904, 33023, 16711935, 8421504, 14721120};
    private static Image arrowImage;
    /**
     * Set to 1 with a 1 in 16 chance when the player is held back behind a slower rival.
     */
    private static int crashFlag;
    private static Image gaugeImage;
    /**
     * Each rival's screen x from the previous frame. A contact bump is applied only when the rival
     * was not already overlapping in that frame.
     */
    private static final int[] opponentX = new int[30];
    private static final int[] lapCounts = new int[30];
    private static final int[] sortKeys = new int[30];
    /**
     * Sideways steering value per racer. The curve drift keeps it within about ±250, and contact
     * nudges move it by 60.
     */
    private static final int[] lateralOffset = new int[30];
    /**
     * -1 marks an inactive slot that updateRace skips. Values 0, 1 and 2 select how the racer
     * advances, and any other value only tracks distance.
     */
    public static final int[] racerState = new int[30];
    public static final int[] racerScreenX = new int[30];
    /**
     * Racer indices sorted by descending distance. The player's key gets a boost (see updateRace).
     */
    public static final int[] raceOrder = new int[30];
    public static final int[] speeds = new int[30];
    public static final int[] distances = new int[30];
    /**
     * Distance ahead of the player, shifted right by 4. Negative values drop most racers out of
     * play.
     */
    public static final int[] relativeDistance = new int[30];
    public static byte totalLaps;
    public static byte cameraMode;
    public static byte trackIndex;
    public static byte gearIndex;
    /**
     * Nine target times filled by computeGridPositions, spaced from the player's own slot.
     */
    public static final int[] gridTimes = new int[15];
    public static char[] playerName = new char[12];
    public static char[] initials = new char[12];
    private static long lapStartTime;
    private static long bestLapTime;
    private static long timeLimitEnd;
    private static int racePosition;
    private static int finalPosition;
    private static int needleAngle;
    public static int subMode;
    public static int gameMode;
    /**
     * While 0, the position count early in a race treats rivals level with the player as ahead.
     * computePosition sets it.
     */
    private static int hasBestLap;
    public static int[] championshipPoints = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Racer indices ordered by championshipPoints, highest first. It is rebuilt at every
     * points-scoring finish.
     */
    public static int[] standings = {0, 1, 2, 3, 4, 5, 6, 7};
    private static boolean errorFlag = false;
    /**
     * Contact tests treat 88 + cameraOffset as the player's screen x.
     */
    private static int cameraOffset;
    /**
     * Set to -4 or 4 when a rival bumps the player, depending on which side the rival is on.
     */
    private static int bumpDirection;
    /**
     * Minimap segment for each of the first 8 racers. It advances once per 1500 accumulated speed
     * units and wraps at the track's segment count.
     */
    public static final int[] mapSegment = new int[8];
    public static final int[] segmentProgress = new int[8];
    /**
     * Frames for which the displayed position stays unchanged before it is recomputed.
     */
    private static int positionDelay;
    /**
     * Zero while racing. At the finish it is set 5000 ms ahead, and the end screens follow once
     * the player has also stopped.
     */
    private static long finishTime;
    private static long currentTime;
    /**
     * Total time spent paused. resumeGame adds each pause's length to it.
     */
    private static long pausedTime;
    private static long pauseStart;
    /**
     * A fresh best lap blinks until currentTime passes this value.
     */
    private static long nextCheckTime;
    /**
     * Counts down once per drawMap call. While it is nonzero, racers keep their speed, the clock
     * shows zero and no contact is tested.
     */
    private static byte startLightTimer;
    private static final int[] MAX_SPEED = {450, 450, 450, 450, 450, 450, 450, 450, 450, 400, 450, 380, 320, 380, 350}; // Top speed per track
    /**
     * Used in updateRace to wrap a rival's relative distance when the two are one or two laps
     * apart.
     */
    private static final int[] TRACK_LENGTH = {403900, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500, 372200,
            287000, 355500, 352000, 324000, 276500}; // Lap distance per track

    /**
     * Each frame, either leaves the race once it is finished and the player has stopped, or draws
     * the minimap, updates the shown position and paints the timer, speedometer and mode-specific
     * panel.
     */
    private final void drawRaceScreen(Graphics g) {        
        if (finishTime > 0 && speeds[0] == 0) {
            if (gameMode == 1 && subMode == 0) {
                if (variant == 0) {
                    setScreen(49);
                } else {
                    setScreen(59);
                }
                // Hands the position computed from the best lap to the screen that follows.
                racePosition = finalPosition;
                return;
            }
            if (gameMode == 3) {
                // Record the best lap
                String player;
                if (variant == 0) {
                    player = String.valueOf(playerName);
                } else {
                    player = String.valueOf(initials);
                }
                // addRecord ignores a zero time, so a run with no completed timed lap adds no
                // entry.
                addRecord(player, (int)bestLapTime);
                setScreen(50);
                return;
            }
            // Top and bottom bars
            drawStripes(g, 0, 0, screenWidth, getBarHeight(0));
            drawStripes(g, 0, screenHeight - getBarHeight(2), screenWidth, getBarHeight(2));
            // Both bars are drawn before screen 16 is painted over the race view.
            drawScreen(g, 16);
            return;
        }
        // Bit 512 of the key state pauses the game. pauseGame ignores repeats while a pause is
        // already active.
        if ((GameCanvas.keyState & 512) == 512) {
            pauseGame();
        }
        drawMap(g);
        // The -500 margin means a rival counts as ahead only when it leads by at least 500. With
        // the player at 10000, a rival at 10400 is not counted (9900 < 10000), but one at 10600
        // is. Early in a race with no best lap, the margin is 0.
        int n5 = -500;
        if (distances[0] < 1000 && hasBestLap == 0) {
            n5 = 0;
        }
        if (startLightTimer != 0 || finishTime != 0) {
            // Position stays frozen
        } else {
            // The position starts at 1, and only rivals 1 to 7 are compared with the player.
            int n6 = 1;
            for (int n7 = 1; n7 < 8; ++n7) {
                if (distances[n7] + n5 < distances[0]) continue;
                ++n6;
            }
            if (positionDelay == 0) {
                racePosition = n6;
            } else {
                --positionDelay;
            }
        }
        setLargeFont(g);
        // The timing panel is anchored to the right screen edge, and its text is offset from the
        // panel's left side.
        int n8 = screenWidth - hudImages[1].getWidth();
        g.drawImage(hudImages[1], n8, 0, 0);
        GameCanvas.drawText(g, textLines[19], n8 + 8, 5, 16777215);
        GameCanvas.drawText(g, textLines[20], n8 + 12, 38, 16777215);
        if (startLightTimer == 0) {
            GameCanvas.drawText(g, "" + formatTime(currentTime - lapStartTime), n8 + 14, 17, 16776960);
        } else {
            GameCanvas.drawText(g, "" + formatTime(0L), n8 + 14, 17, 16776960);
        }
        if (bestLapTime > 0) {
            // For the 4000 ms after a new best lap, the time is hidden whenever the low 9 bits of
            // the clock are below 256, which is half of every 512 ms.
            if (nextCheckTime > currentTime && (currentTime & 511) < 256) {
                // Blink a freshly set best lap
            } else {
                GameCanvas.drawText(g, "" + formatTime(bestLapTime), n8 + 18, 50, 16776960);
            }
        } else {
            GameCanvas.drawText(g, "--:--:--", n8 + 18, 50, 16776960);
        }
        int n9 = screenWidth - gaugeImage.getWidth() - getGaugeMarginX();
        int n10 = screenHeight - gaugeImage.getHeight() - getGaugeMarginY();
        g.drawImage(gaugeImage, n9, n10, 0);
        setLargeFont(g);
        // The speed shown is half the internal per-frame speed value.
        GameCanvas.drawText(g, "" + (speeds[0] >> 1), n9 + 12, n10 + 24, 16757760);
        // The needle angle starts at 150 and rises with speed, wrapping past 360. A speed of 300
        // gives 300. A speed of 450 gives 375, which wraps to 15. Any wrapped angle is capped at
        // 30.
        needleAngle = 150 + (speeds[0] >> 1);
        if (needleAngle >= 360) {
            needleAngle -= 360;
            if (needleAngle > 30) {
                needleAngle = 30;
            }
        }
        g.setColor(16728128);
        int n11 = n9 + 19;
        int n12 = n10 + 19;
        // sinTable[angle + 90] supplies the cosine term, and both terms are shifted down by 4 to
        // set the needle length.
        g.drawLine(n11, n12, n11 + (Camera.sinTable[needleAngle + 90] >> 4), n12 + (Camera.sinTable[needleAngle] >> 4));
        // This mode shows only the timer and the gauge.
        if (gameMode == 1 && subMode == 0) return;
        if (gameMode == 1 && subMode == 1) {
            // Time-limited race: show the remaining time
            int n13 = largeFontHeight;
            // Before the start, the full 600000 ms limit is shown, the same amount drawMap sets
            // when the lights finish.
            long l1 = startLightTimer > 0 ? 600000L : timeLimitEnd - currentTime;
            if (l1 < 0) {
                l1 = 0;
            }
            g.setColor(0);
            GameCanvas.drawText(g, textLines[21], 3, 3, 16777215);
            GameCanvas.drawText(g, "" + formatTime(l1), 3, 3 + n13, 16776960);
            // Once the limit has passed, timeLimitEnd is pinned to the current time so the
            // remaining time stays at zero. The finish and the final position are then computed
            // only once, guarded by finishTime.
            if (currentTime > timeLimitEnd) {
                timeLimitEnd = currentTime;
                if (finishTime == 0) {
                    finishTime = currentTime + 5000;
                    computePosition();
                    computeGridPositions();
                }
            }
            return;
        }
        if (gameMode != 3) {
            // Lap and position panel
            g.drawImage(hudImages[0], 0, 0, 0);
            // Proportional, bold, large font for the big lap and position numbers.
            g.setFont(Font.getFont(64, 1, 16));
            // After the final crossing, lapCounts[0] reaches totalLaps + 1, so the display is
            // capped at totalLaps.
            if (lapCounts[0] > totalLaps) {
                GameCanvas.drawText(g, "" + totalLaps, 16, 18, 16777215);
            } else {
                GameCanvas.drawText(g, "" + lapCounts[0], 16, 18, 16777215);
            }
            GameCanvas.drawText(g, "" + racePosition, 16, 60, 16777215);
            setLargeFont(g);
            GameCanvas.drawText(g, "/ " + totalLaps, 24, 20, 16777215);
            GameCanvas.drawText(g, textLines[17], 16, 5, 16777215);
            GameCanvas.drawText(g, textLines[18], 12, 46, 16777215);
        }
    }

    /**
     * Pauses the race: stops the music, remembers the screen and the pause start time, and chooses
     * three screen numbers from variant, gameMode, subMode and whether a finish is already
     * recorded. The first is shown now, and the other two are kept in pauseMenuScreen and
     * pauseBackScreen.
     */
    private final void pauseGame() {
        if (activeIndex != -1) {
            // Already paused
            return;
        }
        stopMusic();
        // resumeGame returns to this screen, so it must be saved before setScreen replaces it.
        activeIndex = currentScreen;
        int n = 53;
        int n2;
        int n3;
        if (variant == 0) {
            // Modes 0 and 3 always use the same pair. In the other modes, sub-modes 0 and 1 have
            // fixed choices, and the remaining sub-modes depend on whether finishTime is set.
            if (gameMode != 0 && gameMode != 3) {
                if (subMode == 0) {
                    n2 = 53;
                    n3 = 49;
                } else if (subMode == 1) {
                    n2 = 53;
                    n3 = -30;
                } else if (finishTime > 0) {
                    n = 53;
                    n2 = 53;
                    n3 = 49;
                } else {
                    n = 63;
                    n2 = 63;
                    n3 = 49;
                }
            } else {
                n2 = 53;
                n3 = 25;
            }
        } else if (gameMode != 0 && gameMode != 3) {
            if (subMode == 0) {
                n2 = 53;
                n3 = 59;
            } else if (subMode == 1) {
                n2 = 53;
                n3 = -30;
            } else if (finishTime > 0) {
                n = 53;
                n2 = 53;
                n3 = 59;
            } else {
                n = 63;
                n2 = 63;
                n3 = 59;
            }
        } else {
            n2 = 53;
            n3 = 25;
        }
        pauseMenuScreen = n2;
        pauseBackScreen = n3;
        setScreen(n);
        // Recorded so that resumeGame can add the paused interval to pausedTime.
        pauseStart = currentTime;
    }

    /**
     * Must only follow pauseGame, since it relies on the activeIndex and pauseStart set there.
     */
    private final void resumeGame() {
        setScreen(activeIndex);
        pausedTime += currentTime - pauseStart;
    }

    /**
     * Draws the track map at the bottom left and one marker per racer, advancing each marker along
     * the map by that racer's speed. It also draws either the overlay or a turn sign, plus the
     * start lights, which it counts down.
     */
    private final void drawMap(Graphics g) {
        int n2 = hudX;
        int n3 = screenHeight - trackMapImages[trackIndex].getHeight() - hudBottomMargin;
        g.drawImage(trackMapImages[trackIndex], n2, n3, 0);
        // Drawn from racer 7 down to 0 so the player's marker ends up on top.
        for (int n4 = 7; n4 >= 0; --n4) {
            int n6 = Camera.mapX[mapSegment[n4]];
            int n7 = Camera.mapY[mapSegment[n4]];
            g.setColor(0);
            g.fillRect(n2 + n6 - 2, n3 + n7 - 2, 5, 5);
            g.setColor(PALETTE_COLORS[n4]);
            // The player's marker switches between 5x5 and 3x3 on the low 8 bits of the clock, so
            // it flashes.
            if ((currentTime & 255) < 128 && n4 == 0) {
                g.fillRect(n2 + n6 - 2, n3 + n7 - 2, 5, 5);
            } else {
                g.fillRect(n2 + n6 - 1, n3 + n7 - 1, 3, 3);
            }
            segmentProgress[n4] += speeds[n4];
            if (segmentProgress[n4] >= 1500) {
                segmentProgress[n4] -= 1500;
                mapSegment[n4]++;
                // Only the player's wrap around the map reports a completed lap to the track.
                if (mapSegment[n4] == track.segmentCount) {
                    mapSegment[n4] = 0;
                    if (n4 == 0) {
                        track.onLapComplete(this);
                    }
                }
            }
        }
        if (overlayFrames != 0) {
            --overlayFrames;
            track.drawOverlay(g, this);
        } else {
            int n9;
            if ((n9 = track.turnWarning) != 0) {
                // Pick the turn sign frame from the curve strength
                int n10 = 0;
                if (n9 <= -100) {
                    n10 = 0;
                } else if (n9 <= -60) {
                    n10 = 1;
                } else if (n9 < 0) {
                    n10 = 2;
                } else if (n9 >= 100) {
                    n10 = 5;
                } else if (n9 >= 60) {
                    n10 = 4;
                } else if (n9 > 0) {
                    n10 = 3;
                }
                int n11 = (screenWidth >> 1) - 16;
                int n12 = (screenHeight >> 1) - 16;
                // The clip shows one 32-pixel frame of the horizontal arrow strip, which is
                // shifted left by 32 pixels per frame index.
                g.setClip(n11, n12, 32, 32);
                g.drawImage(arrowImage, n11 - n10 * 32, n12, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        if (startLightTimer > 0) {
            // Start lights countdown
            g.setColor(16777215);
            g.fillRect(60, 60, 56, 56);
            g.setColor(6316128);
            g.fillRect(62, 62, 52, 52);
            g.setColor(0);
            g.fillRect(76, 64, 26, 48);
            int n13 = 0;
            // While the timer is above 10, the first and last lamps use colors shifted by n13, so
            // the lamps change look for the final 10 frames.
            if (startLightTimer > 10) {
                n13 = 6;
            }
            g.setColor(6291456 + n13 * 1048576);
            g.fillArc(82, 66, 14, 14, 0, 360);
            g.setColor(10420224 + n13 * 1048576);
            g.fillArc(85, 68, 8, 8, 0, 360);
            g.setColor(6299648);
            g.fillArc(82, 82, 14, 14, 0, 360);
            g.setColor(8404992);
            g.fillArc(85, 84, 8, 8, 0, 360);
            g.setColor(45056 - n13 * 4096);
            g.fillArc(82, 98, 14, 14, 0, 360);
            g.setColor(61440 - n13 * 4096);
            g.fillArc(85, 100, 8, 8, 0, 360);
            startLightTimer--;
            // The lap clock and the 600000 ms time limit both start at the moment the lights
            // finish.
            if (startLightTimer == 0) {
                lapStartTime = currentTime;
                timeLimitEnd = currentTime + 600000L;
            }
        }
    }

    /**
     * Inserts a time into this track's 8-entry table, which starts at trackIndex * 8 and is kept
     * in ascending order. The new time goes before the first stored time that is larger, lower
     * entries shift down one place, and the eighth entry drops out. For example, inserting 60 into
     * 50, 60, 70 lands at slot 2, behind the equal 60. The table is synced even when nothing was
     * inserted.
     */
    private final void addRecord(String team, int time) {
        int j = trackIndex * 8;
        if (time == 0) { return; }
        for (int i = 0; i < 8; ++i) {
            if (controller.times[j + i] <= time) continue;
            for (int k = 7; k >= i + 1; --k) {
                controller.times[j + k] = controller.times[j + k - 1];
                SaveManager.highScoreTeams[j + k] = SaveManager.highScoreTeams[j + k - 1];
            }
            controller.times[j + i] = time;
            SaveManager.highScoreTeams[j + i] = team;
            break;
        }
        controller.syncHighScores(this, 1);        
    }

    /**
     * Ranks the best lap against the first seven stored scores for this track, counting one place
     * for each score that is faster. For example, a best lap of 61000 against 55000, 60000 and
     * 62000 beats only the third, so the position is 3. With no timed lap, the player is ranked
     * 8th.
     */
    private final void computePosition() {
        racePosition = 1;
        if (bestLapTime == 0) {
            racePosition = 8;
            hasBestLap = 0;
            finalPosition = 8;
            return;
        }
        for (int i = 0; i < 7; ++i) {
            if (bestLapTime > controller.scores[i + trackIndex * 8]) {
                racePosition += 1;
            }
        }
        hasBestLap = 1;
        finalPosition = racePosition;
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths. For example, 83450 ms becomes 8345
     * hundredths, then 1 minute, 23 seconds and 45, giving "1:23:45". Times over 60000 hundredths
     * drop the last field.
     */
    private final String formatTime(long ms) {
        long tenths = ms / 10L;
        long minutes = tenths / 6000L;
        long seconds = tenths / 100L - minutes * 60L;
        long fraction = tenths - seconds * 100L - minutes * 6000L;
        String sep1 = seconds >= 10L ? ":" + seconds : ":0" + seconds;
        String sep2 = fraction >= 10L ? ":" + fraction : ":0" + fraction;
        if (tenths > 60000L) {
            return "" + minutes + sep1;
        }
        return "" + minutes + sep1 + sep2;
    }

    /**
     * Advances every active racer by its state, then rebuilds raceOrder. State 1 rivals get a
     * screen position, drift with curves, can slow or bump the player, and steer toward a target
     * speed. State 2 entries drive the player's lap counting, finish and championship points.
     */
    private final void updateRace(Graphics g) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = track.roadCurve;
        byte b2 = trackIndex;
        for (int i = 0; i < 30; ++i) {
            if (racerState[i] == -1) continue;
            switch (racerState[i]) {
                case 0: {
                    distances[i] = distances[i] + speeds[i];
                    relativeDistance[i] = 20;
                    break;
                }
                case 1: {
                    // Distance to the player, wrapped around the lap
                    relativeDistance[i] = distances[i] - distances[0] >> 4;
                    // When the player leads by at least a lap, the distance is measured from the
                    // lap wrap. For example, with a length of 403900, the player at 410000 and the
                    // rival at 5000, the result is (2000 - 1100) >> 4 = 56.
                    if (distances[0] - distances[i] >= TRACK_LENGTH[b2]) {
                        relativeDistance[i] = 2000 - (distances[0] - distances[i] - TRACK_LENGTH[b2]) >> 4;
                    }
                    if (distances[i] - distances[0] >= TRACK_LENGTH[b2]) {
                        relativeDistance[i] = distances[i] - distances[0] - TRACK_LENGTH[b2] >> 4;
                    }
                    if (distances[i] - distances[0] >= TRACK_LENGTH[b2] << 1) {
                        relativeDistance[i] = distances[i] - distances[0] - (TRACK_LENGTH[b2] << 1) >> 4;
                    }
                    int n7 = relativeDistance[i];
                    // Clamping to 0..300 keeps the depthTable index within 169..469.
                    if (n7 < 0) {
                        n7 = 0;
                    } else if (n7 > 300) {
                        n7 = 300;
                    }
                    int n5 = Camera.depthTable[469 - n7];
                    int n8 = 175 + n5 * lateralOffset[i] / 100 + (lateralOffset[i] >> 5);
                    racerScreenX[i] = n8 + Camera.curveOffset[n5] + Camera.roadShift;
                    // Beyond 50 units ahead, and while the track curves, rivals drift 10 per frame
                    // toward the side opposite the curve sign, stopping once they pass ±250.
                    if (relativeDistance[i] >= 50 && track.curveStrength > 0) {
                        if (n4 < 0) {
                            if (lateralOffset[i] < 250) {
                                lateralOffset[i] = lateralOffset[i] + 10;
                            }
                        } else if (n4 > 0 && lateralOffset[i] > -250) {
                            lateralOffset[i] = lateralOffset[i] - 10;
                        }
                    }
                    // Contact applies only for rivals 5 to 65 units ahead, after the start, and
                    // within 26 pixels of the player's x.
                    if (relativeDistance[i] > 5 && relativeDistance[i] < 65 && startLightTimer == 0 && racerScreenX[i] - (88 + cameraOffset) < 26 && racerScreenX[i] - (88 + cameraOffset) > -26) {
                        if (relativeDistance[i] < 20) {
                            if (lateralOffset[i] < 0) {
                                lateralOffset[i] = lateralOffset[i] + 60;
                            } else {
                                lateralOffset[i] = lateralOffset[i] - 60;
                            }
                        } else if (speeds[0] > speeds[i]) {
                            // A faster player is held just below the rival's speed.
                            speeds[0] = speeds[i] - 16;
                            if ((random.nextInt() & 15) == 0 && crashFlag == 0) {
                                crashFlag = 1;
                            }
                        }
                        if (opponentX[i] - (88 + cameraOffset) < 26 && opponentX[i] - (88 + cameraOffset) > -26 || relativeDistance[i] < 25) {
                            // Already overlapping in the previous frame
                        } else {
                            // On fresh contact, the player is pushed away from the rival's side by
                            // 40 plus the player's own x drift, and loses 40 + 10 * gearIndex
                            // speed, floored at 0.
                            n2 = opponentX[0] - racerScreenX[0];
                            if (n2 < 0) {
                                n2 = -n2;
                            }
                            n3 = 40 + gearIndex * 10;
                            if (racerScreenX[i] - (88 + cameraOffset) >= 0) {
                                racerScreenX[0] = racerScreenX[0] - (40 + n2);
                                bumpDirection = -4;
                                speeds[0] = speeds[0] - n3;
                                if (speeds[0] < 0) {
                                    speeds[0] = 0;
                                }
                            } else {
                                racerScreenX[0] = racerScreenX[0] + (40 + n2);
                                bumpDirection = 4;
                                speeds[0] = speeds[0] - n3;
                                if (speeds[0] < 0) {
                                    speeds[0] = 0;
                                }
                            }
                        }
                    }
                    distances[i] = distances[i] + speeds[i];
                    int n6;
                    // The step shrinks near top speed. A speed of 300 gives 5, and a speed of 440
                    // gives 0, which is raised to 1.
                    if ((n6 = (450 - speeds[i]) / 30) == 0) {
                        n6 = 1;
                    }
                    n2 = n4;
                    if (gearIndex == 0) {
                        n2 *= 3;
                    }
                    if (n2 < 0) {
                        n2 = -n2;
                    }
                    if (relativeDistance[7] > 200) {
                        n2 += 200;
                    }
                    if (n2 > 250) {
                        n2 = 250;
                    }
                    // Target speed falls with curve strength (tripled in gear 0, plus 200 when
                    // racer 7 leads by over 200, capped at 250) and rises for lower racer indices.
                    // For example, racer 3 on a curve of 20 in gear 1 targets 350 - 20 + 75 = 405.
                    n = 350 - n2 + (8 - i) * 15;
                    if (startLightTimer == 0) {
                        if (speeds[i] < n) {
                            speeds[i] = speeds[i] + n6;
                            if (speeds[i] > MAX_SPEED[b2]) {
                                speeds[i] = MAX_SPEED[b2];
                            }
                        } else if (speeds[i] > n) {
                            speeds[i] = speeds[i] - n6;
                        }
                    }
                    // Kept so the next frame can tell a new contact from a continuing one.
                    opponentX[i] = racerScreenX[i];
                    break;
                }
                case 2: {
                    n = relativeDistance[i];
                    relativeDistance[i] = distances[i] - distances[0] >> 4;
                    // A lap is counted when this entry's relative distance drops from at least 20
                    // to below 20. The first crossing only starts lap timing.
                    if (relativeDistance[i] < 20 && n >= 20) {
                        ++lapCounts[0];
                        if (lapCounts[0] > 1) {
                            if (currentTime - lapStartTime < bestLapTime || bestLapTime == 0) {
                                bestLapTime = currentTime - lapStartTime;
                            }
                            lapStartTime = currentTime;
                            nextCheckTime = currentTime + 4000;
                        }
                        // The race finishes on the crossing that makes the count totalLaps + 1.
                        // Timed mode instead finishes through the clock in drawRaceScreen.
                        if ((gameMode != 1 || subMode != 1) && lapCounts[0] == totalLaps + 1) {
                            computeGridPositions();
                            finishTime = currentTime + 5000;
                            if ((gameMode != 1 || subMode != 0) && gameMode != 3) {
                                championshipPoints[0] = championshipPoints[0] + SaveManager.racePoints[racePosition - 1];
                                n2 = 0;
                                // Rivals take the remaining point slots in order, skipping the
                                // player's slot. For example, in 3rd place, rivals 1, 2 and 3 get
                                // slots 0, 1 and 3.
                                for (int j = 1; j < 8; ++j) {
                                    if (n2 == racePosition - 1) {
                                        ++n2;
                                    }
                                    championshipPoints[j] = championshipPoints[j] + SaveManager.racePoints[n2];
                                    ++n2;
                                }
                                for (int j = 0; j < 8; ++j) {
                                    standings[j] = j;
                                }
                                // Bubble sort by points, highest first. It swaps only when points
                                // are strictly lower, so tied racers keep index order.
                                for (n2 = 0; n2 < 8; ++n2) {
                                    for (n3 = 0; n3 < 7; ++n3) {
                                        if (championshipPoints[standings[n3]] >= championshipPoints[standings[n3 + 1]]) continue;
                                        n = standings[n3];
                                        standings[n3] = standings[n3 + 1];
                                        standings[n3 + 1] = n;
                                    }
                                }
                            }
                        }
                    }
                    if (relativeDistance[i] < 0) {
                        racerState[i] = -1;
                    }
                    break;
                }
                default: {
                    relativeDistance[i] = distances[i] - distances[0] >> 4;
                    if (relativeDistance[i] < 0) {
                        racerState[i] = -1;
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < 30; ++i) {
            sortKeys[i] = distances[i];
            raceOrder[i] = i;
        }
        // The player's key is boosted by speed + 100 so the player sorts ahead of rivals at nearly
        // the same distance.
        sortKeys[0] = sortKeys[0] + speeds[0] + 100;
        for (int i = 0; i < 30; ++i) {
            for (int j = 0; j < 29; ++j) {
                if (sortKeys[raceOrder[j]] > sortKeys[raceOrder[j + 1]]) continue;
                n2 = raceOrder[j];
                raceOrder[j] = raceOrder[j + 1];
                raceOrder[j + 1] = n2;
            }
        }
    }

    /**
     * Spreads nine target times around the leader time so that the player's own slot, racePosition
     * - 1, gets exactly that time and each other slot is offset by one gap per place. For example,
     * with difficulty 1 the gap is 476, so in 3rd place slot 0 is 952 below the leader time and
     * slot 3 is 476 above it.
     */
    private final void computeGridPositions() {
        int gap = 238 * ((difficulty & 3) + 1);
        long leaderTime = bestLapTime;
        // With no timed lap, the first stored score is used as the leader time.
        if (leaderTime == 0) {
            leaderTime = controller.scores[0];
        }
        for (int i = 0; i < 9; ++i) {
            int dist = i - (racePosition - 1);
            gridTimes[i] = (int)leaderTime + dist * gap;
        }
    }

    /**
     * Loads "/res/<name>.png". Any failure sets errorFlag and returns null, so callers must cope
     * with a null image.
     */
    private final Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

}
