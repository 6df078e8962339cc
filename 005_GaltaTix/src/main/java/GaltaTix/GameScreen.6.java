/*
 * Draws one menu or results page per call onto a Graphics and, for the interactive pages, also
 * reads the pending key and changes game state. drawPage switches on the page number; each case
 * lays out a striped panel, text and images, shifting every x coordinate by a slide offset looked
 * up in Camera.heights so panels can slide sideways. The keyboard, upgrade and results pages react
 * only when GameCanvas.keyFlag is 1, then clear it, so each key press is handled once. The static
 * fields (selection, names and their lengths, race counters, points, standings) persist across
 * pages and calls, and carry choices from one page to the next.
 */
package GaltaTix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private static byte keyboardCase;
    private static byte layoutRow;
    private static byte colorIndex;
    /**
     * Index of the highlighted item on list-style pages; it picks rider frames, track images, text
     * rows and the upgrade row being edited.
     */
    private static byte selection;
    private static int marginX;
    private static int marginY;
    private static int[] textColors;
    /**
     * Per-row indices into Camera.heights; entry 2 drives the whole-panel slide, entries 0 to 7
     * drive the staggered rows of the records page.
     */
    private static int[] slideIndex;
    /**
     * Highlight state per item: on the upgrade page the row being left is set to 2 and the newly
     * selected row to 1.
     */
    private static byte[] itemStates;
    private static int hintColor;
    private static int scrollOffset;
    /**
     * Maps a selection on the description page to a row of texts, spaced 3 apart from TEXT[143];
     * selection 2 gives row 5, so TEXT[158].
     */
    public static final int[] DESCRIPTION_ROWS = {0, 1, 5, 6};
    private static String label;
    public static final int[] numY = {4, 118, 237, 355, 478, 605, 738, 872, 992, 1109, 1227, 1348, 1475};
    public static final int[] tipo = {0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7};
    private final SaveManager controlador = new SaveManager();
    public static int gameMode;
    public static int random;
    public static final byte[] dat = new byte[32768];
    private static Image riderImages;
    private static Image flagW;
    public static Image bip;
    private static final Image[] fondo = new Image[15];
    public static byte nivel;
    public static byte balancin;
    public static byte vruta;
    public static byte currentRace;
    public static byte raceSetting;
    public static byte upgradeFlag;
    public static byte credits;
    /**
     * Times shown per finishing row on the race results page, read as standings[row] whatever
     * rider occupies that row.
     */
    public static final int[] standings = new int[15];
    /**
     * Fixed 12-character buffers; the typed length lives in a separate counter, and the whole
     * array is always converted to a String for display, so unused slots must hold spaces.
     */
    public static char[] playerName = new char[12];
    public static char[] teamName = new char[12];
    public static char[] careerPlayerName = new char[12];
    public static char[] careerTeamName = new char[12];
    public static int riderChoice;
    public static int teamChoice;
    private static long lastRaceTime;
    private static int playerPosition;
    private static int lastPosition;
    public static int upgradePointsTotal;
    public static int upgradePoints;
    public static int championshipRaces;
    public static int careerRaces;
    public static int playerRank;
    public static int resultsPhase;
    public static int championshipMode;
    private static int raceCounter;
    private static int showStandings;
    public static int[] upgrades = {0, 0, 0, 0};
    /**
     * Championship points per rider, indexed by rider number, where 0 is the player.
     */
    public static int[] riderPoints = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rider numbers in standings order; an entry of 0 marks the player's row.
     */
    public static int[] riderOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Keyboard cursor: 0 to 35 address a 10-column grid cell as row = cursor / 10 and column =
     * cursor % 10, 40 is the first button under the grid (space) and 41 the second (delete); it
     * starts on the delete button.
     */
    private static int keyCursor = 41;
    /**
     * Typed lengths of the four name buffers, kept separately for the quick-race (gameMode 0) and
     * career pairs; they must stay within 0 to 12.
     */
    private static int playerNameLength = 6;
    private static int teamNameLength = 8;
    private static int careerPlayerNameLength = 6;
    private static int careerTeamNameLength = 8;
    /**
     * Level table indexed by random & 3, so results 0 and 1 both give level 0, 2 gives 1 and 3
     * gives 2: level 0 is twice as likely as either other.
     */
    private static final int[] difficulty = {0, 0, 1, 2};
    /**
     * Only its low byte is read: the player's result row is drawn while that byte is below 128,
     * giving a blink with a 50 percent duty cycle.
     */
    private static long blinkTimer;

    /**
     * Draws page number page; unknown page numbers draw nothing. The current font is saved first
     * and restored after the switch, so callers keep their font even though every case switches to
     * the large font.
     */
    private final void drawPage(Graphics graphics, int page) {
        // Cached once because every case spaces its lines by this height.
        int lineHeight = super.lineHeight;
        ((GameCanvas) this).saveFont(graphics);
        ((GameCanvas) this).setLargeFont(graphics);
        switch (page) {
            case 1:
            case 5:
            case 14:
                {
                    // Panel sits just above the bottom margin imageIndices[2]: it is four lines
                    // plus two margins tall and starts one further margin above that, so with
                    // lineHeight 12 and marginY 4 it begins 60 pixels above that margin.
                    int top = super.screenX - super.imageIndices[2] - lineHeight * 4 - marginY * 3;
                    // The horizontal slide offset, taken from Camera.heights at slideIndex[2]
                    // shifted by 90; it is added to every x below so the whole panel moves
                    // together.
                    short slide = Camera.heights[slideIndex[2] + 90];
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, lineHeight * 4 + marginY * 2);
                    int y = top + marginY;
                    GameCanvas.drawText(graphics, super.TEXT[82] + ": " + super.TEXT[102 + currentRace],
                            marginX + slide, y, textColors[colorIndex]);
                    y += lineHeight;
                    // Page 14 shows only the level, while pages 1 and 5 append the balancin
                    // setting on the same line.
                    if (page == 14) {
                        GameCanvas.drawText(graphics, super.TEXT[83] + ": " + super.TEXT[89 + nivel],
                                marginX + slide, y, textColors[colorIndex]);
                    } else {
                        GameCanvas.drawText(graphics, super.TEXT[83] + ": " + super.TEXT[89 + nivel]
                                + ", " + super.TEXT[45] + ": " + super.TEXT[84 + balancin],
                                marginX + slide, y, textColors[colorIndex]);
                    }
                    y += lineHeight;
                    GameCanvas.drawText(graphics, super.TEXT[77] + ": " + super.TEXT[22 + vruta],
                            marginX + slide, y, textColors[colorIndex]);
                    // The fourth line is drawn at y + lineHeight without advancing y, since
                    // nothing follows it.
                    GameCanvas.drawText(graphics, super.TEXT[93] + ": " + super.TEXT[69 + raceSetting],
                            marginX + slide, y + lineHeight, textColors[colorIndex]);
                    break;
                }
            case 2:
                {
                    int top = super.imageIndices[0];
                    short slide = Camera.heights[slideIndex[2] + 90];
                    // Stripes start one line and one margin below the top edge, leaving room for a
                    // heading, and are sized to stop the same distance above the bottom.
                    drawStripes(graphics, 0 + slide, top + lineHeight + marginY, super.screenWidth,
                            super.screenX - top * 2 - lineHeight - marginY);
                    int y = top + (marginY + marginY + lineHeight);
                    // The portrait, description and badges exist only in gameMode 0; in other
                    // modes the stat bars start directly below the heading.
                    if (gameMode == 0) {
                        // riderImages is a horizontal strip of 32-pixel frames; clipping to one
                        // 32x32 cell and shifting the strip left by 32 * selection shows only
                        // frame selection. The clip is then reset to the full screen, or later
                        // drawing would be cut off.
                        graphics.setClip(marginX + slide, y, 32, 32);
                        graphics.drawImage(riderImages, marginX - 32 * selection + slide, y, 0);
                        graphics.setClip(0, 0, super.screenWidth, super.screenX);
                        int textX = 32 + marginX + marginX;
                        for (int line = 0; line < 2; line++) {
                            // Each rider owns three consecutive texts from TEXT[141]; the first
                            // two are printed here as two lines, and rider r's name elsewhere is
                            // TEXT[142 + 3r].
                            GameCanvas.drawText(graphics, super.TEXT[141 + selection * 3 + line], textX + slide,
                                    y + line * lineHeight, 16777215);
                        }
                        // Badges go below the portrait strip, one image height plus two margins
                        // down.
                        int badgeY = y + (riderImages.getHeight() + marginY + marginY);
                        graphics.setColor(16777215);
                        // Two filled ovals, 26x16, serve as backgrounds for a short label and a
                        // number drawn in the standard small plain proportional font.
                        graphics.fillArc(10 + slide, badgeY, 26, 16, 0, 360);
                        graphics.fillArc(44 + slide, badgeY, 26, 16, 0, 360);
                        graphics.setFont(Font.getFont(32, 0, 8));
                        GameCanvas.drawText(graphics, super.TEXT[94 + selection], 14 + slide, badgeY + 3, 0);
                        GameCanvas.drawText(graphics, SaveManager.NUM[selection], 52 + slide, badgeY + 3, 0);
                        // The stat bars then start below the badges.
                        y = badgeY + (16 + marginY);
                    }
                    ((GameCanvas) this).setLargeFont(graphics);
                    // stat bars of the selected rider
                    for (int stat = 0; stat < 4; stat++) {
                        // Each stat is a full-width background bar with a filled bar of 2 pixels
                        // per stat point over it, so a stat of 40 fills 80 pixels; the stat name
                        // is centred on top.
                        graphics.setColor(8421504);
                        graphics.fillRect(marginX + slide, y + stat * (lineHeight + 1), super.screenWidth - marginX * 2,
                                lineHeight);
                        graphics.setColor(15790080);
                        graphics.fillRect(marginX + slide, y + stat * (lineHeight + 1),
                                SaveManager.STAT[selection][stat] << 1, lineHeight);
                        label = super.TEXT[78 + stat];
                        GameCanvas.drawText(graphics, label,
                                (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide,
                                y + 1 + stat * (lineHeight + 1), 0);
                    }
                    // The left arrow appears unless the first item is selected and the right arrow
                    // unless the last one is; SPRITE_LAYOUT[layoutRow][7] holds the item count.
                    drawArrows(graphics, super.screenWidth / 2, super.screenX - super.imageIndices[2] / 2,
                            selection != 0, SPRITE_LAYOUT[layoutRow][7] - 1 != selection);
                    break;
                }
            case 3:
                {
                    // Track preview occupies the right half of the screen; the stripes reach one
                    // margin left of the centre line.
                    int half = super.screenWidth / 2;
                    int top = super.imageIndices[0] + marginY;
                    // Image, text and record lookups are all offset by gameMode, so modes index
                    // their own run of entries in fondo, TEXT and TA.
                    int imageIndex = selection + gameMode;
                    int unused = 0;
                    int width = fondo[imageIndex].getWidth();
                    int height = fondo[imageIndex].getHeight();
                    short slide = Camera.heights[slideIndex[2] + 90];
                    drawStripes(graphics, half + slide - marginX, top, half + marginX,
                            super.imageIndices[1] - marginY * 2);
                    // The track image is centred horizontally in the right half and vertically in
                    // a 54-pixel band; for example with half 88, width 40 and height 30 it is
                    // drawn at x 112 and 12 pixels below top.
                    graphics.drawImage(fondo[imageIndex], half + (half - width) / 2 + slide, top + (54 - height) / 2, 0);
                    int y = top + 54;
                    if (gameMode == 0) {
                        // Same strip technique as the rider portrait: a 32x22 clip shows frame
                        // selection of the flag strip.
                        graphics.setClip(half + slide, y, 32, 22);
                        graphics.drawImage(flagW, half - 32 * selection + slide, y, 0);
                        graphics.setClip(0, 0, super.screenWidth, super.screenX);
                        y += flagW.getHeight() + marginY;
                    }
                    GameCanvas.drawText(graphics, super.TEXT[102 + selection + gameMode], half + slide, y, 16777215);
                    y += lineHeight;
                    if (gameMode == 0) {
                        GameCanvas.drawText(graphics, super.TEXT[117 + selection + gameMode], half + slide, y,
                                12632256);
                        y += lineHeight;
                    }
                    GameCanvas.drawText(graphics, super.TEXT[45] + ": " + super.TEXT[84 + balancin], half + slide, y,
                            12632256);
                    y += lineHeight;
                    GameCanvas.drawText(graphics, super.TEXT[133] + ": ", half + slide, y, 12632256);
                    // Records are stored 8 per track, so (selection + gameMode) * 8 is the first,
                    // best time of that track; selection 2 in gameMode 0 reads TA[16].
                    GameCanvas.drawText(graphics, "" + formatTime((long) controlador.TA[(selection + gameMode) * 8]),
                            half + slide, y + lineHeight, 12632256);
                    break;
                }
            case 6:
                {
                    int top = super.screenX - super.imageIndices[2] - lineHeight * 4 - marginY * 3;
                    short slide = Camera.heights[slideIndex[2] + 90];
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, lineHeight * 4 + marginY * 2);
                    int y = top + marginY;
                    String name;
                    String team;
                    // Shows the names belonging to the current mode; rider and team choices are
                    // listed only for gameMode 0.
                    if (gameMode == 0) {
                        name = String.valueOf(playerName);
                        team = String.valueOf(teamName);
                    } else {
                        name = String.valueOf(careerPlayerName);
                        team = String.valueOf(careerTeamName);
                    }
                    GameCanvas.drawText(graphics, super.TEXT[64] + ": " + name, marginX + slide, y,
                            textColors[colorIndex]);
                    y += lineHeight;
                    GameCanvas.drawText(graphics, super.TEXT[65] + ": " + team, marginX + slide, y,
                            textColors[colorIndex]);
                    y += lineHeight;
                    if (gameMode == 0) {
                        // TEXT[142 + 3 * riderChoice] is the rider name slot in the three-text
                        // groups used on the rider page.
                        GameCanvas.drawText(graphics, super.TEXT[66] + ": " + super.TEXT[142 + riderChoice * 3],
                                marginX + slide, y, textColors[colorIndex]);
                        GameCanvas.drawText(graphics, super.TEXT[67] + ": " + super.TEXT[117 + teamChoice],
                                marginX + slide, y + lineHeight, textColors[colorIndex]);
                    }
                    break;
                }
            case 7:
            case 8:
                {
                    // on-screen keyboard for entering the player (7) or team (8) name
                    int top = super.imageIndices[0];
                    short slide = Camera.heights[slideIndex[2] + 90];
                    // The length variables are local copies so the same editing code serves all
                    // four buffers; the final values are written back at the end of this case.
                    drawStripes(graphics, 0 + slide, top + marginY, super.screenWidth, super.screenX - top * 2);
                    String name;
                    int nameLength;
                    String team;
                    int teamLength;
                    if (gameMode == 0) {
                        name = String.valueOf(playerName);
                        nameLength = playerNameLength;
                        team = String.valueOf(teamName);
                        teamLength = teamNameLength;
                    } else {
                        name = String.valueOf(careerPlayerName);
                        nameLength = careerPlayerNameLength;
                        team = String.valueOf(careerTeamName);
                        teamLength = careerTeamNameLength;
                    }
                    int length;
                    // Page 7 edits the player name, page 8 the team name, each in the buffer pair
                    // for the current mode.
                    if (page == 7) {
                        length = nameLength;
                        GameCanvas.drawText(graphics, super.TEXT[64] + ": " + name, 20 + slide,
                                super.screenX - (lineHeight << 2), 16776960);
                    } else {
                        length = teamLength;
                        GameCanvas.drawText(graphics, super.TEXT[65] + ": " + team, 20 + slide,
                                super.screenX - (lineHeight << 2), 16776960);
                    }
                    int y = super.imageIndices[0] + marginY;
                    int unusedA = 0;
                    int unusedB = 0;
                    // The grid is laid out as cells 12 pixels wide on a 16-pixel pitch from x 8,
                    // with rows lineHeight + 2 apart; cell i is at column i % 10 and row i / 10.
                    y += 8;
                    for (int column = 0; column < 10; column++) {
                        graphics.setColor(4210752);
                        graphics.fillRect(8 + column * 16 + slide, y + 0 * (lineHeight + 2), 12, lineHeight);
                        graphics.fillRect(8 + column * 16 + slide, y + 1 * (lineHeight + 2), 12, lineHeight);
                        graphics.fillRect(8 + column * 16 + slide, y + 2 * (lineHeight + 2), 12, lineHeight);
                        // Only columns 0 to 5 of the fourth row get a box, so the grid has 36
                        // cells, matching cursor values 0 to 35.
                        if (column < 6) {
                            graphics.fillRect(8 + column * 16 + slide, y + 3 * (lineHeight + 2), 12, lineHeight);
                        }
                        GameCanvas.drawText(graphics, SaveManager.RECORDS[column], 12 + column * 16 + slide,
                                y + 0 * (lineHeight + 2) + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.RECORDS[column + 10], 12 + column * 16 + slide,
                                y + 1 * (lineHeight + 2) + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.RECORDS[column + 20], 12 + column * 16 + slide,
                                y + 2 * (lineHeight + 2) + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.RECORDS[column + 30], 12 + column * 16 + slide,
                                y + 3 * (lineHeight + 2) + 1, 16777215);
                    }
                    // The two buttons below the grid take their labels from CW in pairs selected
                    // by keyboardCase, and the second button is placed 6 pixels after the first
                    // label's width.
                    GameCanvas.drawText(graphics, SaveManager.CW[0 + (keyboardCase << 1)], 8 + slide,
                            y + 4 * (lineHeight + 2) + 1, 16777215);
                    GameCanvas.drawText(graphics, SaveManager.CW[1 + (keyboardCase << 1)],
                            8 + slide + super.largeFont.stringWidth(SaveManager.CW[0 + (keyboardCase << 1)]) + 6,
                            y + 4 * (lineHeight + 2) + 1, 16777215);
                    // The cursor rectangle is drawn around button one for 40, button two for 41,
                    // otherwise around the grid cell; cursor 23, for instance, frames column 3 of
                    // row 2 at x 56 plus slide.
                    graphics.setColor(textColors[0]);
                    if (keyCursor == 40) {
                        graphics.drawRect(7 + slide, y + 4 * (lineHeight + 2) + 1,
                                super.largeFont.stringWidth(SaveManager.CW[0 + (keyboardCase << 1)]) + 2, lineHeight);
                    } else if (keyCursor == 41) {
                        graphics.drawRect(
                                7 + slide + super.largeFont.stringWidth(SaveManager.CW[0 + (keyboardCase << 1)]) + 6,
                                y + 4 * (lineHeight + 2) + 1,
                                super.largeFont.stringWidth(SaveManager.CW[1 + (keyboardCase << 1)]) + 2, lineHeight);
                    } else {
                        graphics.drawRect(8 + slide + (keyCursor - keyCursor / 10 * 10) * 16,
                                y + keyCursor / 10 * (lineHeight + 2), 12, lineHeight);
                    }
                    // The continue hint appears only once something is typed, matching the check
                    // that lets the 0x200 key leave the page.
                    if (length > 0) {
                        label = super.TEXT[3];
                        GameCanvas.drawShadowText(graphics, label,
                                super.screenWidth - super.largeFont.stringWidth(label) - marginX,
                                super.screenX - lineHeight - marginY, hintColor);
                    }
                    if (GameCanvas.keyFlag == 1) {
                        // Either bit 0x10 or 0x100 presses the highlighted key.
                        if ((GameCanvas.keyState & 0x10) == 16 || (GameCanvas.keyState & 0x100) == 256) {
                            Object unusedObject = null;
                            if (keyCursor == 40) {
                                // space
                                if (length < 12) {
                                    if (page == 7) {
                                        if (gameMode == 0) {
                                            playerName[length] = ' ';
                                        } else {
                                            careerPlayerName[length] = ' ';
                                        }
                                    } else if (gameMode == 0) {
                                        teamName[length] = ' ';
                                    } else {
                                        careerTeamName[length] = ' ';
                                    }
                                    length++;
                                }
                            } else if (keyCursor == 41) {
                                // delete
                                if (length > 0) {
                                    // Delete shortens the length first, then blanks the slot at
                                    // the new length; at length 0 it just rewrites slot 0 with a
                                    // space.
                                    length--;
                                }
                                if (page == 7) {
                                    if (gameMode == 0) {
                                        playerName[length] = ' ';
                                    } else {
                                        careerPlayerName[length] = ' ';
                                    }
                                } else if (gameMode == 0) {
                                    teamName[length] = ' ';
                                } else {
                                    careerTeamName[length] = ' ';
                                }
                            } else {
                                // Only the first character of the key label is stored, and at
                                // length 12 the key press is ignored.
                                char[] key = SaveManager.RECORDS[keyCursor].toCharArray();
                                if (length < 12) {
                                    if (page == 7) {
                                        if (gameMode == 0) {
                                            playerName[length] = key[0];
                                        } else {
                                            careerPlayerName[length] = key[0];
                                        }
                                    } else if (gameMode == 0) {
                                        teamName[length] = key[0];
                                    } else {
                                        careerTeamName[length] = key[0];
                                    }
                                }
                                if (length < 12) {
                                    length++;
                                }
                            }
                        }
                        // Leaving needs a non-empty name; gameMode 0 opens screen 41 and other
                        // modes screen 38.
                        if (length > 0 && (GameCanvas.keyState & 0x200) == 512) {
                            if (gameMode == 0) {
                                openScreen(41);
                            } else {
                                openScreen(38);
                            }
                        }
                        // Bit 8 moves right: from 35 the next step lands on button 40 instead of
                        // the missing cells 36 to 39, and the cursor stops at 41.
                        if ((GameCanvas.keyState & 8) == 8) {
                            if (keyCursor < 41) {
                                keyCursor++;
                            }
                            if (keyCursor == 36) {
                                keyCursor = 40;
                            }
                        }
                        // Bit 4 moves left: from 40 the cursor steps back to 39 and is redirected
                        // to 35, the last real cell; it stops at 0.
                        if ((GameCanvas.keyState & 4) == 4) {
                            if (keyCursor > 0) {
                                keyCursor--;
                            }
                            if (keyCursor == 39) {
                                keyCursor = 35;
                            }
                        }
                        // Bit 2 moves down a row; any result past 35, such as 28 becoming 38,
                        // snaps to button 40, and buttons do not move further down.
                        if ((GameCanvas.keyState & 2) == 2) {
                            if (keyCursor < 40) {
                                keyCursor += 10;
                            }
                            if (keyCursor > 35) {
                                keyCursor = 40;
                            }
                        }
                        // Bit 1 moves up a row from any row but the first; from the buttons 40 and
                        // 41 this lands on cells 30 and 31.
                        if ((GameCanvas.keyState & 1) == 1 && keyCursor >= 10) {
                            keyCursor -= 10;
                        }
                        // Clearing the flag consumes the press, so holding the key does not repeat
                        // the action on the next frame.
                        GameCanvas.keyFlag = 0;
                    }
                    // Writes the edited length back to the counter that matches the page and mode,
                    // so the next frame resumes from it.
                    if (page == 7) {
                        if (gameMode == 0) {
                            playerNameLength = length;
                            break;
                        }
                        careerPlayerNameLength = length;
                        break;
                    }
                    if (gameMode == 0) {
                        teamNameLength = length;
                        break;
                    }
                    careerTeamNameLength = length;
                    break;
                }
            case 9:
                {
                    int top = super.imageIndices[0];
                    short slide = Camera.heights[slideIndex[2] + 90];
                    drawStripes(graphics, 0 + slide, top + lineHeight + marginY, super.screenWidth,
                            super.screenX - top * 2 - 8);
                    int y = top + (marginY + marginY + lineHeight);
                    // The description text is wrapped to the panel width imageIndices[1] -
                    // marginY, one lineHeight per line.
                    drawWrappedText(graphics, 0, marginX + slide, y, super.imageIndices[1] - marginY, lineHeight,
                            super.TEXT[143 + 3 * DESCRIPTION_ROWS[selection]], 16777215, false);
                    drawArrows(graphics, super.screenWidth / 2, super.screenX - super.imageIndices[2] / 2,
                            selection != 0, SPRITE_LAYOUT[layoutRow][7] - 1 != selection);
                    break;
                }
            case 11:
            case 17:
                {
                    // distribution of upgrade points
                    int top = super.screenX / 2;
                    short slide = Camera.heights[slideIndex[2] + 90];
                    // When every point is spent, TEXT[7] is shown at the bottom as a hint;
                    // confirming is only accepted in that state.
                    if (upgradePoints == 0) {
                        GameCanvas.drawShadowText(graphics, super.TEXT[7], marginX,
                                super.screenX - lineHeight - marginY, hintColor);
                    }
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, top - super.imageIndices[2] - marginY);
                    int y = top + marginY;
                    // Shows total points earned and points still to spend.
                    label = super.TEXT[74] + ": " + upgradePointsTotal + ", " + super.TEXT[75] + ": " + upgradePoints;
                    GameCanvas.drawText(graphics, label,
                            (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide, y, 16777215);
                    y += lineHeight;
                    for (int stat = 0; stat < 4; stat++) {
                        graphics.setColor(16776960);
                        graphics.fillRect(marginX + slide, y, super.screenWidth - marginX * 2, lineHeight);
                        graphics.setColor(16711680);
                        // Each upgrade level fills 2 pixels of its bar, the same scale as the
                        // rider stat bars.
                        graphics.fillRect(marginX + slide, y, upgrades[stat] << 1, lineHeight);
                        label = super.TEXT[78 + stat] + ": " + upgrades[stat];
                        GameCanvas.drawText(graphics, label,
                                (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide, y + 1, 0);
                        if (selection == stat) {
                            drawSideMarkers(graphics, 10 + slide, super.screenWidth - 12 + slide, y + 2, 0);
                        }
                        y += lineHeight + 2;
                    }
                    if (GameCanvas.keyFlag == 1) {
                        // Right moves a point from the pool into the selected stat and left
                        // returns one; the checks keep upgradePoints and every upgrades entry at
                        // zero or above, so the points always add up to upgradePointsTotal.
                        if ((GameCanvas.keyState & 8) == 8 && upgradePoints > 0) {
                            upgrades[selection]++;
                            upgradePoints--;
                        } else if ((GameCanvas.keyState & 4) == 4) {
                            if (upgrades[selection] > 0) {
                                upgrades[selection]--;
                                upgradePoints++;
                            }
                        } else if ((GameCanvas.keyState & 1) == 1) {
                            // Up and down move the selection within 0 to count - 1, marking the
                            // row left with state 2 and the new row with state 1.
                            if (selection != 0) {
                                itemStates[selection--] = 2;
                                itemStates[selection] = 1;
                            }
                        } else if ((GameCanvas.keyState & 2) == 2) {
                            if (selection < SPRITE_LAYOUT[layoutRow][7] - 1) {
                                itemStates[selection++] = 2;
                                itemStates[selection] = 1;
                            }
                        } else if ((GameCanvas.keyState & 0x100) == 256 && upgradePoints == 0) {
                            // Confirming resets the player's position to 8 and draws a new level
                            // from the difficulty table before moving on: page 11 sets upgradeFlag
                            // and opens screen 48, page 17 opens screen 49.
                            playerPosition = 8;
                            nivel = (byte) difficulty[random & 3];
                            if (page == 11) {
                                upgradeFlag = 1;
                                openScreen(48);
                            } else {
                                openScreen(49);
                            }
                        } else if ((GameCanvas.keyState & 0x200) == 512 && page == 11) {
                            openScreen(46);
                        }
                        GameCanvas.keyFlag = 0;
                    }
                    break;
                }
            case 12:
            case 19:
                {
                    int half = super.screenWidth / 2;
                    int top = super.imageIndices[0] + marginY;
                    // Bike preview shares the layout of the track preview: image centred in the
                    // right half, flag strip only in gameMode 0.
                    int imageIndex = selection + gameMode;
                    int width = fondo[imageIndex].getWidth();
                    int height = fondo[imageIndex].getHeight();
                    int unused = 0;
                    short slide = Camera.heights[slideIndex[2] + 90];
                    drawStripes(graphics, half + slide - marginX, top, half + marginX,
                            super.imageIndices[1] - marginY * 2);
                    graphics.drawImage(fondo[imageIndex], half + (half - width) / 2 + slide, top + (54 - height) / 2, 0);
                    int y = top + 54;
                    int infoY;
                    if (gameMode == 0) {
                        graphics.setClip(half + slide, y, 32, 22);
                        graphics.drawImage(flagW, half - 32 * selection + slide, y, 0);
                        graphics.setClip(0, 0, super.screenWidth, super.screenX);
                        int textY = y + (flagW.getHeight() + marginY);
                        GameCanvas.drawText(graphics, super.TEXT[201] + " " + (selection + 1), half + slide, textY,
                                16777215);
                        infoY = textY + lineHeight;
                    } else {
                        GameCanvas.drawText(graphics, super.TEXT[201] + " " + (selection + 1), half + slide, y,
                                16777215);
                        int textY = y + lineHeight;
                        // In career modes the price is 1000 times the selection and the available
                        // money is credits times 100; selection 2 shows $2000 and 15 credits show
                        // $1500.
                        GameCanvas.drawText(graphics, super.TEXT[207] + " $" + (1000 * selection), half + slide, textY,
                                textColors[colorIndex]);
                        int moneyY = textY + lineHeight;
                        GameCanvas.drawText(graphics, super.TEXT[211] + " $" + (credits * 100), half + slide, moneyY,
                                textColors[colorIndex]);
                        infoY = moneyY + lineHeight;
                    }
                    GameCanvas.drawText(graphics, super.TEXT[89 + nivel], half + slide, infoY, textColors[colorIndex]);
                    // Bike stats are indexed by selection + gameMode, the same offset used for the
                    // image.
                    drawBikeStats(graphics, half + slide, infoY + lineHeight, selection + gameMode);
                    break;
                }
            case 13:
                {
                    int half = super.screenWidth / 2;
                    int top = super.imageIndices[0] + marginY;
                    // Preview of the upcoming race: the image for currentRace is centred in the
                    // left half while level and stats are drawn in the right half.
                    byte race = currentRace;
                    int width = fondo[race].getWidth();
                    int height = fondo[race].getHeight();
                    int unused = 0;
                    short slide = Camera.heights[slideIndex[2] + 90];
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, super.screenX / 2);
                    int y = top + marginY;
                    label = super.TEXT[181 + currentRace];
                    GameCanvas.drawText(graphics, label,
                            (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide, y, 16777215);
                    y += lineHeight;
                    graphics.drawImage(fondo[race], 0 + (half - width) / 2 + slide, y + (54 - height) / 2, 0);
                    GameCanvas.drawText(graphics, super.TEXT[89 + nivel], half + slide, y, textColors[colorIndex]);
                    drawBikeStats(graphics, half + slide, y + lineHeight, currentRace);
                    break;
                }
            case 15:
                {
                    // best times of the current track, each row sliding in
                    int recordBase = currentRace * 8;
                    int y = super.imageIndices[0] + marginY;
                    int unusedA = 0;
                    int unusedB = 0;
                    int unusedC = 0;
                    for (int row = 0; row < 8; row++) {
                        // Each row has its own slide index, so rows can move in one after another;
                        // the row is shifted left by 256 minus the table value, so a value of 256
                        // puts it in place.
                        int offset = 256 - Camera.heights[slideIndex[row]];
                        graphics.setColor(8388608);
                        // A row is a 14-pixel position cell followed by a 156-pixel cell holding
                        // the name and, 112 pixels further in, the time.
                        graphics.fillRect(marginX - offset, y, 14, lineHeight + 2);
                        graphics.setColor(0);
                        graphics.fillRect(marginX + 14 - offset, y, 156, lineHeight + 2);
                        GameCanvas.drawText(graphics, "" + (row + 1), marginX + 3 - offset, y + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.RECORD_NAMES[row + recordBase],
                                marginX + 14 + 2 - offset, y + 1, 16777215);
                        GameCanvas.drawText(graphics, "" + formatTime((long) controlador.TA[row + recordBase]),
                                marginX + 14 + 112 + 2 - offset, y + 1, 16776960);
                        y += lineHeight + 3;
                    }
                    break;
                }
            case 16:
                {
                    // race results and championship standings
                    int titleY = marginY;
                    int titleX = marginX;
                    // The title depends on the phase: standings get TEXT[34] after race 8 or
                    // TEXT[33] otherwise in gameMode 0, and TEXT[32] in other modes; results use
                    // TEXT[31] or TEXT[30].
                    if (showStandings > 0) {
                        if (gameMode == 0) {
                            if (currentRace == 8) {
                                GameCanvas.drawShadowText(graphics, super.TEXT[34], titleX, titleY, 16777215);
                            } else {
                                GameCanvas.drawShadowText(graphics, super.TEXT[33], titleX, titleY, 16777215);
                            }
                        } else {
                            GameCanvas.drawShadowText(graphics, super.TEXT[32], titleX, titleY, 16777215);
                        }
                    } else if (championshipMode == 1 && resultsPhase == 1) {
                        GameCanvas.drawShadowText(graphics, super.TEXT[31], titleX, titleY, 16777215);
                    } else {
                        GameCanvas.drawShadowText(graphics, super.TEXT[30], titleX, titleY, 16777215);
                    }
                    int y = titleY + (lineHeight + marginY);
                    // The bottom hint is TEXT[7] when the points phase of a championship is
                    // showing, TEXT[5] otherwise.
                    if (championshipMode == 1 && resultsPhase == 2) {
                        label = super.TEXT[7];
                    } else {
                        label = super.TEXT[5];
                    }
                    GameCanvas.drawShadowText(graphics, label,
                            super.screenWidth - super.largeFont.stringWidth(label) - marginX,
                            super.screenX - lineHeight - marginY, hintColor);
                    // Counts computer riders as their rows are filled, so each name appears once
                    // while the player's row is drawn separately.
                    int rider = 0;
                    int unusedA = 0;
                    int unusedB = 0;
                    int unusedC = 0;
                    for (int row = 0; row < 8; row++) {
                        graphics.setColor(8388608);
                        graphics.fillRect(marginX, y, 14, lineHeight + 2);
                        graphics.setColor(0);
                        graphics.fillRect(marginX + 14, y, 156, lineHeight + 2);
                        GameCanvas.drawText(graphics, "" + (row + 1), marginX + 3, y + 1, 16777215);
                        // Standings mode lists riders in riderOrder with their points and records
                        // the player's place in playerRank while drawing.
                        if (showStandings > 0) {
                            if (riderOrder[row] == 0) {
                                GameCanvas.drawText(graphics, String.valueOf(playerName), marginX + 14 + 2, y + 1,
                                        16777215);
                                playerRank = row + 1;
                            } else {
                                GameCanvas.drawText(graphics, super.TEXT[22 + riderOrder[row]], marginX + 14 + 2, y + 1,
                                        16777215);
                            }
                            GameCanvas.drawText(graphics, "" + riderPoints[riderOrder[row]], marginX + 14 + 112 + 2,
                                    y + 1, 16776960);
                            y += lineHeight + 3;
                        } else {
                            // The player's row is the one at playerPosition; its name and value
                            // are drawn only while the blink timer's low byte is below 128, so the
                            // row flashes.
                            if (row + 1 == playerPosition) {
                                // the player's row blinks
                                if ((blinkTimer & 0xffL) < 128L) {
                                    // With championshipMode 0 the player appears under the name of
                                    // the rider vruta; otherwise the player's own name for the
                                    // current mode is shown.
                                    if (championshipMode == 0) {
                                        GameCanvas.drawText(graphics, super.TEXT[22 + vruta], marginX + 14 + 2, y + 1,
                                                16777215);
                                    } else if (gameMode == 0) {
                                        GameCanvas.drawText(graphics, String.valueOf(playerName), marginX + 14 + 2,
                                                y + 1, 16777215);
                                    } else {
                                        GameCanvas.drawText(graphics, String.valueOf(careerPlayerName),
                                                marginX + 14 + 2, y + 1, 16777215);
                                    }
                                    // In the points phase the value is the points (gameMode 0) or
                                    // the prize times 100 for the finishing position; otherwise it
                                    // is the player's last race time.
                                    if (championshipMode == 1 && resultsPhase == 2) {
                                        if (gameMode == 0) {
                                            GameCanvas.drawText(graphics,
                                                    "" + SaveManager.RACE_POINTS[playerPosition - 1],
                                                    marginX + 14 + 112 + 2, y + 1, 16776960);
                                        } else {
                                            GameCanvas.drawText(graphics,
                                                    "$" + SaveManager.RACE_PRIZES[playerPosition - 1] * 100,
                                                    marginX + 14 + 112 + 2, y + 1, 16776960);
                                        }
                                    } else {
                                        GameCanvas.drawText(graphics, "" + formatTime(lastRaceTime),
                                                marginX + 14 + 112 + 2, y + 1, 16776960);
                                    }
                                }
                            } else {
                                // Skips the rider the player is using, vruta when championshipMode
                                // is 0 or rider 0 in a championship; with vruta 3 and the player
                                // in row 1, rows 0, 2, 3, 4 show riders 0, 1, 2 and 4.
                                if (vruta == rider && championshipMode == 0 || championshipMode == 1 && rider == 0) {
                                    rider++;
                                }
                                GameCanvas.drawText(graphics, super.TEXT[22 + rider], marginX + 14 + 2, y + 1,
                                        16777215);
                                if (championshipMode == 1 && resultsPhase == 2) {
                                    if (gameMode == 0) {
                                        GameCanvas.drawText(graphics, "" + SaveManager.RACE_POINTS[row],
                                                marginX + 14 + 112 + 2, y + 1, 16776960);
                                    } else {
                                        GameCanvas.drawText(graphics, "$" + SaveManager.RACE_PRIZES[row] * 100,
                                                marginX + 14 + 112 + 2, y + 1, 16776960);
                                    }
                                } else {
                                    // Times come from standings by row, so they follow the
                                    // finishing order rather than the rider shown.
                                    GameCanvas.drawText(graphics, "" + formatTime((long) standings[row]),
                                            marginX + 14 + 112 + 2, y + 1, 16776960);
                                }
                                rider++;
                            }
                            y += lineHeight + 3;
                        }
                    }
                    if (GameCanvas.keyFlag == 1) {
                        // All results navigation uses the 0x200 key: a single race returns to
                        // screen 26 or 27 depending on gameMode.
                        if ((GameCanvas.keyState & 0x200) == 512) {
                            if (championshipMode == 0) {
                                if (gameMode == 0) {
                                    gotoScreen(26);
                                } else {
                                    gotoScreen(27);
                                }
                            } else if (championshipMode == 1 && resultsPhase == 2) {
                                // In the points phase of gameMode 0 the first press switches to
                                // the standings table, and only the second press moves on.
                                if (showStandings == 0 && gameMode == 0) {
                                    showStandings = 1;
                                } else {
                                    if (gameMode == 0) {
                                        // Upgrade points reward the top three: position 1 gives 3,
                                        // 2 gives 2, 3 gives 1, any other gives 0 and skips the
                                        // upgrade screen for screen 49.
                                        upgradePoints = 0;
                                        if (playerPosition < 4) {
                                            upgradePoints = 4 - playerPosition;
                                        }
                                        upgradePointsTotal = upgradePoints;
                                        if (upgradePoints > 0) {
                                            gotoScreen(52);
                                        } else {
                                            gotoScreen(49);
                                        }
                                    } else {
                                        // Career prize money is the position's prize scaled by
                                        // careerRaces - 9 and is added to credits.
                                        credits += SaveManager.RACE_PRIZES[playerPosition - 1] * (careerRaces - 9);
                                        gotoScreen(58);
                                    }
                                    // Advancing the race and resetting counters and positions to 8
                                    // happen after the next screen is chosen but within this
                                    // press, so that screen sees the new race.
                                    currentRace++;
                                    if (gameMode == 0) {
                                        championshipRaces++;
                                    } else {
                                        careerRaces++;
                                    }
                                    nivel = (byte) difficulty[random & 3];
                                    raceCounter = 0;
                                    resultsPhase = 0;
                                    lastPosition = 8;
                                    playerPosition = 8;
                                    if (gameMode == 0) {
                                        // The championship ends once currentRace passes 8 and the
                                        // career once it passes 14; state is reset and screen 25
                                        // overrides the screen chosen above.
                                        if (currentRace > 8) {
                                            resetAll();
                                            gotoScreen(25);
                                        }
                                    } else if (currentRace > 14) {
                                        resetAll();
                                        gotoScreen(25);
                                    }
                                }
                            } else if (championshipMode == 1 && resultsPhase == 1) {
                                // After the results phase the 0x200 key goes on to screen 49 in
                                // gameMode 0 or screen 59 in other modes.
                                if (gameMode == 0) {
                                    gotoScreen(49);
                                } else {
                                    gotoScreen(59);
                                }
                            }
                        }
                        GameCanvas.keyFlag = 0;
                    }
                    break;
                }
            case 18:
                {
                    // scrolling credits
                    int top = super.imageIndices[0];
                    // Clipping to the panel keeps scrolling lines out of the top and bottom areas.
                    graphics.setClip(0, top, super.screenWidth, super.imageIndices[1]);
                    for (int line = 0; line < SaveManager.CROLL.length; line++) {
                        // Lines are drawn only once below y 0, and the loop stops after the first
                        // line past the bottom edge, so off-screen lines cost nothing.
                        if (top + line * lineHeight + scrollOffset > 0) {
                            ((GameCanvas) this).drawCentered(graphics, SaveManager.CROLL[line],
                                    top + line * lineHeight + scrollOffset, 16777215);
                        }
                        if (top + line * lineHeight + scrollOffset > super.screenX) {
                            break;
                        }
                    }
                    // The text moves up 2 pixels per frame; once the offset drops below -96 lines
                    // (for example -1152 with lineHeight 12) it restarts from the bottom edge.
                    scrollOffset -= 2;
                    if (scrollOffset < -(96 * lineHeight)) {
                        scrollOffset = super.screenX;
                    }
                    // The full-screen clip is restored so later drawing is not limited to the
                    // panel.
                    graphics.setClip(0, 0, super.screenWidth, super.screenX);
                    break;
                }
            default:
                break;
        }
        ((GameCanvas) this).restoreFont(graphics);
    }
}
