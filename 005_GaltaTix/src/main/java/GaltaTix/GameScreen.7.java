/*
 * Drives the game's menu screens and their music. Each screen is one row of SPRITE_LAYOUT, found
 * by id in setScreen through findScreenIndex; drawHud paints that row's title, item list,
 * highlight box and soft-key labels, and handleInput turns key bits into actions. handleAction
 * either opens a screen (non-negative ids) or runs a command that writes selectedItem into a
 * setting and moves on. updateColors and updateTimers animate the items each frame through the
 * shared cursorMarks, itemColors, itemOffsets and itemTimers arrays. The music methods share
 * engineSound, activePlayer and the finished flag, which records that playback should restart on
 * resumeMusic.
 */
package GaltaTix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    /**
     * Row of SPRITE_LAYOUT for the current screen; it changes only when findScreenIndex finds a
     * matching id, so an unknown id leaves the old row in place.
     */
    private static byte classIndex;
    private static byte colorIndex;
    /**
     * Cursor row in the current list, reset to 0 on each screen change; handleInput keeps it below
     * layout[7] when moving down, and stops it at 0 when moving up.
     */
    private static byte selectedItem;
    private static int hudX;
    private static int hudBottomMargin;
    /**
     * Per-item text colours; the slot at colorIndex holds the base colour that faded items return
     * to.
     */
    private static int[] itemColors;
    /**
     * Per-item indices into Camera.sineTable; an item is drawn at hudX - (256 -
     * sineTable[offset]), so the offset sets its horizontal slide.
     */
    private static int[] itemOffsets;
    /**
     * Per-item marks: 1 = highlighted and pulsing, 2 = fading back to the base colour, 0 = idle.
     */
    private static byte[] cursorMarks;
    /**
     * Per-item frame delays; an item's offset only starts advancing once its timer reaches 0.
     */
    private static byte[] itemTimers;
    private static int cameraX;
    private static int cameraY;
    /**
     * Screen id opened by command -28.
     */
    private static int bestTime;
    /**
     * Target of command -29: a non-negative value is a screen id, and -30 restarts the race state.
     */
    private static int frameCounter;
    /**
     * Set by the up key; in scrolling-text screens it makes drawHud scroll back one line, then it
     * is cleared.
     */
    private static boolean isPaused;
    /**
     * Set by the down key; drawHud consumes it to scroll forward only when more text remains.
     */
    private static boolean downPressed;
    /**
     * First visible line of a scrolling-text screen, never below 0.
     */
    private static int score;
    private static int savedY;
    /**
     * Maps a menu row to a selectedTrack value in command -7, e.g. row 2 gives 5.
     */
    public static final int[] LANE_OFFSETS = {0, 1, 5, 6};
    private static String currentLine;
    /**
     * Phase into Camera.sineTable for the highlight pulse, stepped by 8 and wrapped to 0 once it
     * passes 180.
     */
    private static int colorPhase;
    public static final int[] ROW_Y = {4, 118, 237, 355, 478, 605, 738, 872, 992, 1109, 1227, 1348, 1475};
    public static final int[] ANIM_GROUPS = {0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7};
    private final SaveManager controller = new SaveManager();
    public static int variant;
    public static int difficulty2;
    public static final byte[] buffer = new byte[32768];
    private static byte[] decodeBuffer = new byte[1024];
    public static int fileOffset;
    public static Image[] numberImages2 = new Image[21];
    public static final int[] carY2 = new int[30];
    public static final int[] carSpeed = new int[30];
    public static final int[] speeds = new int[30];
    public static final int[] bestTimes = new int[30];
    public static final int[] carPosition = new int[30];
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
    public static int selectedTrack;
    public static int lapCount;
    private static long bestLapTime;
    private static int bangCount;
    /**
     * Copy of bangCount that command -31 restores.
     */
    private static int cursorSaveB;
    public static int lapCount2;
    public static int damage;
    public static int pitStops;
    public static int brake;
    private static int inTopEight;
    /**
     * Set only by command -26.
     */
    private static boolean exitRequested = false;
    private static long finishTime;
    private static long currentTime;
    public static byte cameraSpeed;
    public static byte autoSteer;
    public static byte cameraLock;
    public static final int[] bonusTable = {4786, 1598, 4, 1598, 2395, 3989, 801, 3192};
    /**
     * Loaded looping MIDI player; null until loadLoopMusic succeeds or after releaseMusic.
     */
    private Player engineSound;
    /**
     * Player currently started, cleared by stopMusic; its presence gates stopping.
     */
    private Player activePlayer;
    /**
     * True when playback was stopped or failed to start and should be restarted by resumeMusic.
     */
    public static boolean finished;

    private final void drawHud(Graphics graphics) {
        // Layout row fields used here: 1 title text, 2/4 left and right soft-key text (0 = none),
        // 6 footer type, 7 item count, 8 list style, and 9 + 2i the text of item i.
        int[] layout = SPRITE_LAYOUT[classIndex];
        saveFont(graphics);
        graphics.setFont(Font.getFont(64, 1, 8));
        GameCanvas.drawShadowText(graphics, textLines[layout[1]], hudX, 10, cameraX);
        setLargeFont(graphics);
        int lineHeight = largeFontHeight;
        // Lists start just below the top image plus the bottom margin, unless style 4 moves them.
        int baseY = imageIndices[0] + hudBottomMargin;
        // The labelled block lets styles 1–3 draw their own content and skip the generic list
        // below, while style 4 and unknown styles fall through to it.
        menu: {
            if (layout[7] != 0) {
                switch (layout[8]) {
                case 1:
                    // Style 1 draws only the selected item's text, on one line that slides by item
                    // 0's offset.
                    GameCanvas.drawText(graphics, textLines[layout[9 + 2 * selectedItem]], hudX - (256 - Camera.sineTable[itemOffsets[0]]), baseY, itemColors[selectedItem]);
                    break menu;
                case 2:
                    {
                        // Style 2 is a fixed five-row options list, each row showing its label
                        // plus the current value of carIndex, cameraSpeed, autoSteer or cameraLock
                        // looked up in textLines.
                        int shift = 256 - Camera.sineTable[itemOffsets[selectedItem]];
                        if (selectedItem == 0) {
                            // currentLine is built only to size the highlight box for the selected
                            // row, so the box matches the text that will be drawn.
                            currentLine = new StringBuffer().append(textLines[layout[9]]).append(": ").append(textLines[84 + carIndex]).toString();
                        } else if (selectedItem == 1) {
                            currentLine = new StringBuffer().append(textLines[layout[11]]).append(": ").append(textLines[212 + cameraSpeed]).toString();
                        } else if (selectedItem == 2) {
                            currentLine = new StringBuffer().append(textLines[layout[13]]).append(": ").append(textLines[214 + autoSteer]).toString();
                        } else if (selectedItem == 3) {
                            currentLine = new StringBuffer().append(textLines[layout[15]]).append(": ").append(textLines[209 + cameraLock]).toString();
                        } else if (selectedItem == 4) {
                            currentLine = textLines[layout[17]];
                        }
                        graphics.setColor(11184640);
                        // The box sits 3 pixels above the row and is 5 wider than the text; it
                        // slides with the selected item's shift, so it enters with the row.
                        graphics.drawRoundRect(1 - shift, baseY + lineHeight * selectedItem - 3, largeFont.stringWidth(currentLine) + 5, lineHeight + 3, 16, lineHeight + 3);
                        GameCanvas.drawText(graphics, new StringBuffer().append(textLines[layout[9]]).append(": ").append(textLines[84 + carIndex]).toString(), hudX - (256 - Camera.sineTable[itemOffsets[0]]), baseY + lineHeight * 0, itemColors[0]);
                        GameCanvas.drawText(graphics, new StringBuffer().append(textLines[layout[11]]).append(": ").append(textLines[212 + cameraSpeed]).toString(), hudX - (256 - Camera.sineTable[itemOffsets[1]]), baseY + lineHeight * 1, itemColors[1]);
                        GameCanvas.drawText(graphics, new StringBuffer().append(textLines[layout[13]]).append(": ").append(textLines[214 + autoSteer]).toString(), hudX - (256 - Camera.sineTable[itemOffsets[2]]), baseY + lineHeight * 2, itemColors[2]);
                        GameCanvas.drawText(graphics, new StringBuffer().append(textLines[layout[15]]).append(": ").append(textLines[209 + cameraLock]).toString(), hudX - (256 - Camera.sineTable[itemOffsets[3]]), baseY + lineHeight * 3, itemColors[3]);
                        GameCanvas.drawText(graphics, textLines[layout[17]], hudX - (256 - Camera.sineTable[itemOffsets[4]]), baseY + lineHeight * 4, itemColors[4]);
                        break menu;
                    }
                case 3:
                    {
                        boolean textHit;
                        // Style 3 shows the selected item's text wrapped between baseY and the
                        // bottom image, starting at line score; a true result is taken to mean
                        // more text is below, so only then does a pending down press advance
                        // score.
                        if ((textHit = drawWrappedText(graphics, score, 0, baseY, imageIndices[1] - hudBottomMargin, lineHeight, textLines[layout[9 + 2 * selectedItem]], 16777215, true)) && downPressed) {
                            downPressed = false;
                            score++;
                        }
                        if (isPaused) {
                            isPaused = false;
                            // An up press scrolls back a line; the clamp keeps score at 0 or more.
                            score--;
                            if (score < 0) {
                                score = 0;
                            }
                        }
                        // The up arrow shows when scrolled past the first line, the down arrow
                        // when more text remains.
                        drawArrows(graphics, screenWidth / 2, screenX - imageIndices[2] / 2, score != 0, textHit);
                        break menu;
                    }
                case 4:
                    // Style 4 bottom-aligns the list: e.g. 3 items at line height 20 above a
                    // 40-pixel bottom image on a 320 bottom edge start at 320 − 60 − 40 = 220.
                    baseY = screenX - layout[7] * lineHeight - imageIndices[2];
                    break;
                }
                int shift = 256 - Camera.sineTable[itemOffsets[selectedItem]];
                graphics.setColor(11184640);
                graphics.drawRoundRect(1 - shift, baseY + lineHeight * selectedItem - 3, largeFont.stringWidth(textLines[layout[9 + 2 * selectedItem]]) + 5, lineHeight + 3, 16, lineHeight + 3);
                // Each row uses its own offset, so rows whose timers expire later slide in later.
                for (int index = 0; index < layout[7]; index++) {
                    int rowShift = 256 - Camera.sineTable[itemOffsets[index]];
                    GameCanvas.drawText(graphics, textLines[layout[9 + 2 * index]], hudX - rowShift, baseY + lineHeight * index, itemColors[index]);
                }
            }
        }
        setLargeFont(graphics);
        int bottomLineHeight = largeFontHeight;
        // Soft-key labels sit one line above the bottom edge less the margin; the right one is
        // right-aligned by subtracting its width and hudX from screenWidth.
        if (layout[2] != 0) {
            GameCanvas.drawShadowText(graphics, textLines[layout[2]], hudX, screenX - bottomLineHeight - hudBottomMargin, cameraY);
        }
        if (layout[4] != 0) {
            currentLine = textLines[layout[4]];
            GameCanvas.drawShadowText(graphics, currentLine, screenWidth - largeFont.stringWidth(currentLine) - hudX, screenX - bottomLineHeight - hudBottomMargin, cameraY);
        }
        // The font is restored before the footer so drawScreen starts from the font saved on
        // entry.
        restoreFont(graphics);
        int footerType;
        if ((footerType = layout[6]) != 0) {
            drawScreen(graphics, footerType);
        }
    }

    /**
     * Linear search for the first layout row whose id matches; the result is ignored by setScreen,
     * so a failed search keeps the previous row.
     */
    private final boolean findScreenIndex(byte screenId) {
        boolean found = false;
        int count = SPRITE_LAYOUT.length;
        for (int i = 0; i < count; i++) {
            if (SPRITE_LAYOUT[i][0] == screenId) {
                classIndex = (byte) i;
                found = true;
                break;
            }
        }
        return found;
    }

    // Non-negative actions open the screen with that id; negative ones are menu commands.
    private final void handleAction(int action) {
        if (action >= 0) {
            if (action == 25) {
                // Opening screen 25 also resets variant to 0 and copies the low palette first.
                variant = 0;
                copyPaletteLow();
            }
            // State is saved before switching so commands that call restoreState can return here.
            saveState();
            selectedItem = 0;
            setScreen(action);
            savedY = screenX;
        } else {
            switch (action) {
            case -39:
                resetTeam();
                controller.saveLanguage(this, 0);
                setScreen(27);
                break;
            case -38:
                resetPlayer();
                controller.saveLanguage(this, 0);
                setScreen(26);
                break;
            case -37:
                cameraLock = selectedItem;
                controller.saveLanguage(this, 1);
                setScreen(28);
                break;
            case -36:
                controller.syncPointTable(this, 1);
                controller.saveLanguage(this, 1);
                inTopEight = 0;
                copyPaletteHigh();
                setScreen(27);
                break;
            case -35:
                inTopEight = 0;
                bangCount = 8;
                cursorSaveB = 8;
                variant = 9;
                copyPaletteHigh();
                controller.syncPointTable(this, 0);
                setScreen(58);
                break;
            case -34:
                controller.syncPointTable(this, 0);
                resetTeam();
                setScreen(38);
                break;
            case -33:
                controller.syncPointTable(this, 0);
                resetPlayer();
                setScreen(41);
                break;
            case -32:
                controller.syncPointTable(this, 1);
                controller.saveLanguage(this, 1);
                inTopEight = 0;
                copyPaletteLow();
                setScreen(26);
                break;
            case -31:
                bangCount = cursorSaveB;
                if (variant == 0) {
                    setScreen(8);
                    break;
                }
                setScreen(9);
                break;
            case -29:
                if (frameCounter >= 0) {
                    if (frameCounter == 25) {
                        variant = 0;
                        copyPaletteLow();
                    }
                    setScreen(frameCounter);
                    break;
                }
                if (frameCounter == -30) {
                    speeds[0] = 0;
                    finishTime = currentTime + 500L;
                    computePosition();
                    computeGridPositions();
                    resumeGame();
                }
                break;
            case -28:
                setScreen(bestTime);
                break;
            case -27:
                inTopEight = 0;
                bangCount = 8;
                cursorSaveB = 8;
                variant = 0;
                copyPaletteLow();
                controller.syncPointTable(this, 0);
                setScreen(48);
                break;
            case -26:
                exitRequested = true;
                break;
            case -25:
                // A bike costs 10 credits per row: row 2 needs 20 credits and sets bikeType 11 and
                // damage 12; when credits fall short the method returns before resetSlots, so the
                // menu stays as it is.
                if (credits >= 10 * selectedItem) {
                    bikeType = (byte) (selectedItem + 9);
                    damage = bikeType + 1;
                    setScreen(59);
                    break;
                }
                return;
            case -24:
                keyPause = 1;
                gearIndex = selectedItem;
                setScreen(58);
                break;
            case -23:
                autoSteer = selectedItem;
                controller.saveLanguage(this, 1);
                setScreen(28);
                break;
            case -22:
                cameraSpeed = selectedItem;
                controller.saveLanguage(this, 1);
                // cameraSpeed doubles as the music switch: 0 releases the player, and any other
                // value reloads and starts it, though startMusic plays only when it is 1.
                if (cameraSpeed == 0) {
                    releaseMusic();
                } else {
                    loadLoopMusic();
                    startMusic();
                }
                setScreen(28);
                break;
            case -21:
                variant = 9;
                if (bikeType < 9) {
                    bikeType = 9;
                }
                copyPaletteHigh();
                setScreen(66);
                break;
            case -20:
                variant = 0;
                if (bikeType >= 9) {
                    bikeType = 0;
                }
                copyPaletteLow();
                setScreen(26);
                break;
            case -19:
                resumeGame();
                break;
            case -18:
            case -15:
                brake = 3;
                bangCount = 8;
                cursorSaveB = 8;
                break;
            case -17:
                {
                    int next;
                    // The next screen depends on both a stored point table and keyPause being 1;
                    // otherwise screen 38 opens.
                    if (controller.hasPointTable(this) && keyPause == 1) {
                        next = 67;
                    } else {
                        next = 38;
                    }
                    setScreen(next);
                    break;
                }
            case -16:
            case -13:
                brake = 0;
                bangCount = 8;
                cursorSaveB = 8;
                break;
            case -14:
                {
                    int next;
                    if (controller.hasPointTable(this) && keyNitro == 1) {
                        next = 61;
                    } else {
                        next = 41;
                    }
                    setScreen(next);
                    break;
                }
            case -12:
                bikeType = selectedItem;
                bikeType += 9;
                restoreState();
                break;
            case -11:
                pitStops = selectedItem;
                // Row 1 becomes 2 when inTopEight is 1; a final value of 1 clears inTopEight and
                // bestLapTime.
                if (pitStops == 1 && inTopEight == 1) {
                    pitStops = 2;
                }
                if (pitStops == 1) {
                    inTopEight = 0;
                    bestLapTime = 0L;
                }
                if (variant == 0) {
                    setScreen(8);
                    break;
                }
                setScreen(9);
                // Credits are charged only on the non-zero variant path, at 10 per bike tier above
                // 9, and never go below 0.
                credits -= (bikeType - 9) * 10;
                if (credits < 0) {
                    credits = 0;
                }
                break;
            case -10:
                // Only the row matching lapCount2 − 1 opens screen 49; any other row returns
                // without resetSlots.
                if (lapCount2 == selectedItem + 1) {
                    setScreen(49);
                    break;
                }
                return;
            case -9:
                gearIndex = selectedItem;
                setScreen(47);
                break;
            case -8:
                lapCount = selectedItem;
                restoreState();
                break;
            case -7:
                selectedTrack = LANE_OFFSETS[selectedItem];
                restoreState();
                break;
            case -6:
                carIndex = (byte) (selectedItem + 1);
                controller.saveLanguage(this, 1);
                restoreState();
                break;
            case -5:
                difficulty = selectedItem;
                restoreState();
                break;
            case -4:
                {
                    cameraMode = selectedItem;
                    // The chosen cameraMode picks the bonusTable entry passed to loadSpgBytes;
                    // menuPage and menuRow are then reset to -1.
                    loadSpgBytes(decodeBuffer, false, bonusTable[cameraMode], 4, "M_RP");
                    menuPage = -1;
                    menuRow = -1;
                    restoreState();
                    break;
                }
            case -3:
                bikeType = selectedItem;
                restoreState();
                break;
            case -2:
                gearIndex = selectedItem;
                restoreState();
                break;
            default:
                break;
            }
        }
        // Reached by every path except the early returns of -25 and -10.
        resetSlots();
    }

    private final void handleInput() {
        int[] layout = SPRITE_LAYOUT[classIndex];
        // keyFlag marks a pending press; it is cleared at the end so each press is handled only
        // once, and only the first matching key bit counts.
        if (GameCanvas.keyFlag == 1) {
            if ((GameCanvas.keyState & 1) == 1) {
                isPaused = true;
                if (selectedItem != 0) {
                    // The item being left is marked to fade and the new one to pulse.
                    cursorMarks[selectedItem--] = 2;
                    cursorMarks[selectedItem] = 1;
                }
            } else if ((GameCanvas.keyState & 2) == 2) {
                downPressed = true;
                if (selectedItem < SPRITE_LAYOUT[classIndex][7] - 1) {
                    cursorMarks[selectedItem++] = 2;
                    cursorMarks[selectedItem] = 1;
                }
            } else if ((GameCanvas.keyState & 0x10) == 16) {
                isPaused = false;
                downPressed = false;
                if (layout[7] != 0) {
                    // The select bit runs the selected item's action from layout[10 + 2i], but
                    // only when the screen has items.
                    handleAction(layout[10 + selectedItem * 2]);
                }
            } else if ((GameCanvas.keyState & 0x100) == 256) {
                isPaused = false;
                downPressed = false;
                if (layout[2] != 0) {
                    // The left soft key runs layout[3] when set, otherwise the selected item's
                    // action, and only when a left label exists.
                    if (layout[3] != 0) {
                        handleAction(layout[3]);
                    } else {
                        handleAction(layout[10 + selectedItem * 2]);
                    }
                }
            } else if ((GameCanvas.keyState & 0x200) == 512) {
                isPaused = false;
                downPressed = false;
                if (layout[4] != 0) {
                    // The right soft key runs layout[5] when set, otherwise returns to the saved
                    // state and resets slots.
                    if (layout[5] != 0) {
                        handleAction(layout[5]);
                    } else {
                        restoreState();
                        resetSlots();
                    }
                }
            }
            GameCanvas.keyFlag = 0;
        }
    }

    // Pulses the highlighted item and fades the others back to the base colour.
    private final void updateColors() {
        for (int i = 0; i < colorIndex; i++) {
            if (cursorMarks[i] == 1) {
                // One phase is shared by all pulsing items and advances once per pulsing item per
                // call.
                short sine = Camera.sineTable[colorPhase];
                colorPhase += 8;
                if (colorPhase > 180) {
                    colorPhase = 0;
                }
                // Red and green both take the sine value and blue stays 0, e.g. 128 gives
                // 0x808000.
                itemColors[i] = (sine << 16) + (sine << 8) & 0xffff00;
            } else if (cursorMarks[i] == 2) {
                if (cursorMarks[i] == itemColors[colorIndex]) {
                    cursorMarks[i] = 0;
                    itemColors[i] = itemColors[colorIndex];
                } else {
                    int curR = itemColors[i] >> 16 & 0xff;
                    int curG = itemColors[i] >> 8 & 0xff;
                    int curB = itemColors[i] & 0xff;
                    int tgtR = itemColors[colorIndex] >> 16 & 0xff;
                    int tgtG = itemColors[colorIndex] >> 8 & 0xff;
                    int tgtB = itemColors[colorIndex] & 0xff;
                    int pad = 0;
                    // Each channel moves 16 toward the base colour and is clamped so it never
                    // overshoots: red 200 toward 255 goes 216, 232, 248, then 255.
                    if (curR < tgtR) {
                        if ((curR += 16) > tgtR) {
                            curR = tgtR;
                        }
                    } else if (curR > tgtR) {
                        if ((curR -= 16) < tgtR) {
                            curR = tgtR;
                        }
                    }
                    if (curG < tgtG) {
                        if ((curG += 16) > tgtG) {
                            curG = tgtG;
                        }
                    } else if (curG > tgtG) {
                        if ((curG -= 16) < tgtG) {
                            curG = tgtG;
                        }
                    }
                    if (curB < tgtB) {
                        if ((curB += 16) > tgtB) {
                            curB = tgtB;
                        }
                    } else if (curB > tgtB) {
                        if ((curB -= 16) < tgtB) {
                            curB = tgtB;
                        }
                    }
                    itemColors[i] = (curR << 16) + (curG << 8) + curB;
                }
            }
        }
    }

    private final void updateTimers() {
        for (int i = 0; i < colorIndex; i++) {
            if (itemTimers[i] == 0) {
                // Offsets grow by 5 per call and stop once at least 90, e.g. 85 reaches 90 and
                // halts, while 88 stops at 93.
                if (itemOffsets[i] < 90) {
                    itemOffsets[i] += 5;
                }
            } else {
                itemTimers[i]--;
            }
        }
    }

    private final void setScreen(int screenIndex) {
        // frameCount holds the current screen id; selection, scroll line and both scroll flags are
        // cleared so no press carries over to the new screen.
        super.frameCount = screenIndex;
        findScreenIndex((byte) screenIndex);
        selectedItem = 0;
        score = 0;
        isPaused = false;
        downPressed = false;
    }

    private final void loadImageHeights() {
        // Heights of the top, bottom and footer images, used by drawHud for list placement and
        // bottom alignment.
        imageIndices[0] = images[0].getHeight();
        imageIndices[1] = images[1].getHeight();
        imageIndices[2] = images[2].getHeight();
    }

    private Player loadMidi(String path) throws Exception {
        Player player;
        // Creates a MIDI player from a class resource; a missing resource or a failed creation
        // throws to the caller.
        return player = Manager.createPlayer(((Object)this).getClass().getResourceAsStream(path), "audio/midi");
    }

    public final void loadLoopMusic() {
        try {
            // Failures are swallowed, leaving engineSound as it was, so startMusic does nothing if
            // it was never loaded.
            engineSound = loadMidi("/res/loop.mid");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void stopMusic() {
        if (activePlayer != null) {
            try {
                // finished is set before stopping so resumeMusic restarts playback later, even if
                // stop throws.
                finished = true;
                activePlayer.stop();
            } catch (Exception ex) {
            }
            activePlayer = null;
        }
    }

    public final void resumeMusic() {
        if (finished) {
            finished = false;
            startMusic();
        }
    }

    public final void releaseMusic() {
        stopMusic();
        // Clearing finished and dropping the player stops resumeMusic from restarting until the
        // music is loaded again.
        finished = false;
        engineSound = null;
        collectGarbage();
    }

    public final void startMusic() {
        // Plays only when a player is loaded and cameraSpeed is 1; setLoopCount(-1) repeats the
        // track endlessly, and a failure sets finished so resumeMusic will try again.
        if (engineSound != null && cameraSpeed == 1) {
            try {
                engineSound.realize();
                engineSound.prefetch();
                engineSound.setLoopCount(-1);
                engineSound.start();
                activePlayer = engineSound;
                return;
            } catch (Exception ex) {
                finished = true;
                return;
            }
        }
    }

    public final void collectGarbage() {
        try {
            System.gc();
            System.gc();
            // The two collections are followed by a 500 ms sleep, so the calling thread blocks for
            // half a second.
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }
}
