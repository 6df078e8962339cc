/*
 * Runs a full-screen MIDP game canvas as a small state machine, with states for a logo splash (0),
 * the match (1), a title/transition screen (2), a fade-in (3), the result picture (4) and the
 * opponent picker (5). A background thread asks for a repaint, waits until paint signals the frame
 * is done, then sleeps to aim at about 33 ms per frame. paint dispatches on state and draws into
 * an off-screen buffer when the device lacks double buffering. Key handlers only set flags that
 * the draw methods read on the next frame. Screen changes go through setState, which resets the
 * frame counter and cached image, or through the title state, whose transitionCode decides at
 * frame 2 where to go next.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import main.MainMIDlet;

public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Set by setState when the pending transition code is -3; while true the run loop stops
     * counting matchFrames. startMatch clears it.
     */
    public boolean returning = false;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    private long timestamp;
    private MatchScreen match;
    private CourtRenderer court;
    /**
     * Opponent shown in the picker, kept in 0..3 by the arrow handling; also the slot updateScore
     * reads and writes.
     */
    private int opponentIndex = 0;
    /**
     * These three arrays are indexed in parallel by opponentIndex and chosenOpponent, so each
     * needs four entries to match the picker's 0..3 range.
     */
    public static final String opponentNames[] = {"Sergei Ivanov", "Lisa Gallagher", "James Donovan", "Ming Lao"};
    public static final String opponentShortNames[] = {"SERGEI", "LISA", "JAMES", "MING"};
    public static final String opponentTitles[] = {Strings.texts[14], Strings.texts[15], Strings.texts[16], Strings.texts[17]};
    /**
     * When non-zero, keyPressed and keyReleased ignore keys until 1500 ms have passed since this
     * time, then reset it to 0.
     */
    public static long keyLockTime = 0;
    private final MainMIDlet midlet;
    /**
     * Set by every accepted key press; consumeKeyEvent reads and clears it.
     */
    private boolean keyEvent = false;
    /**
     * Opponent captured by startMatch and used at title frame 2 to build the match.
     */
    private int chosenOpponent;
    public static boolean pauseOnHide = true;

    /**
     * Per-state frame counter: setState sets it to -1 and paint increments it after drawing, so a
     * state entered during paint draws its first frame with 0.
     */
    private int frame;
    private Thread thread = null;
    /**
     * transitionCode holds either a negative routing code read by drawTitle (-1, -2, -3, -4) or a
     * state number to enter after the title; previousState is the state to restore when a menu is
     * shown.
     */
    public int state = 0, transitionCode, previousState;
    public static int screenWidth, screenHeight;
    /**
     * Image cached by the current state; setState clears it so each state loads its own on its
     * first draw.
     */
    private Image currentImage, buffer;
    private Graphics bufferGraphics;
    public Command selectCommand = new Command(Strings.texts[37], Command.SCREEN, 1);
    public OptionsStore scores;
    private String message = "";
    /**
     * When true, paint uses the off-screen buffer even if the platform double-buffers.
     */
    private boolean forceBuffer;
    /**
     * Set by animated screens; when true the run loop sleeps only the 5 ms minimum.
     */
    private boolean drawing;
    /**
     * Once set, paint writes it at the top-left and the run loop exits.
     */
    private Throwable error;
    private javax.microedition.media.Player sound;

    private boolean introPending; // set by a key press on the logo screen
    private WipeTransition transition;
    private int logoOffsetX;
    /**
     * -1 means no exit wipe is running in the picker; 0 or more counts its frames.
     */
    private int outroFrame = -1;
    private Sprite opponentSprite, arrowSprite;
    /**
     * True after the picker moved left or right; changes how the rebuilt picture is revealed and
     * keeps the existing image.
     */
    private boolean sliding = false;
    /**
     * -1 until reportResult stores the first result of a match; 1 selects the winner picture.
     */
    private int matchResult;
    private boolean pendingOutro = false;
    private int scorePercent;

    private boolean firstRun = true;
    public boolean clearScreen;

    private int idleFrames = 0;
    /**
     * Counts frames after the match reports finished; at 20 the closing wipe starts.
     */
    private int matchFrames = 0;

    /**
     * Table of 1000 values from a fixed seed, read in a cycle by nextRandom.
     */
    private static int[] randomTable;
    private static int randomIndex = 0;

    // fixed-seed table, so the sequence is the same on every run
    static {
        randomTable = new int[1000];
        Random random = new Random(0L);
        for (int i = 0; i < randomTable.length; i++) {
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }
            randomTable[i] = value;
        }
    }

    /**
     * Enters the title state with code 0, so at its frame 2 drawTitle calls setState(0) and the
     * logo follows.
     */
    public GameScreen(MainMIDlet m) {
        try {

            screenWidth = getWidth();
            screenHeight = getHeight();
            scores = new OptionsStore();
            // show the logo once the title screen is done
            transitionCode = 0;
            setState(2);

        } catch (Throwable t) {
            handleError(t);
        } finally {
            // Assigned in finally so the final field is set on every path, including when the
            // setup above throws.
            midlet = m;
        }

    }

    /**
     * Reports whether a key was pressed since the last call, and clears the flag so each press is
     * seen once.
     */
    public boolean consumeKeyEvent() {
        boolean pressed = keyEvent;
        keyEvent = false;
        return pressed;
    }

    public void restart(int index) {
        startMatch(index);
    }

    /**
     * Clears held-key flags so a key held in the picker does not carry into the match;
     * transitionTo(-4) routes through the title state, which builds the match at its frame 2.
     */
    public void startMatch(int index) {
        matchResult = -1;
        matchFrames = 0;
        returning = false;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        firePressed = false;
        currentImage = null;
        System.gc();
        chosenOpponent = index;

        transitionTo(-4);
    }

    public void hideNotify() {
        // When pauseOnHide is set, losing visibility parks the game on the title state with code
        // -3, which reopens the menu. When it is cleared, one hide is ignored and the flag re-arms
        // itself.
        if (pauseOnHide) {
            previousState = state;
            transitionCode = -3;
            setState(2);
        } else {
            pauseOnHide = true;
        }
    }

    public void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * run compares the current thread with this field on each pass, so nulling it ends the loop
     * after the current frame.
     */
    public void stopThread() {
        thread = null;
    }

    public void paint(Graphics g) {
        try {
            Graphics oldGraphics = g;
            // Without platform double buffering, drawing goes to a screen-sized image created on
            // first use, and oldGraphics keeps the real target for the blit below.
            if (isDoubleBuffered() && !forceBuffer) {

            } else {
                if (buffer == null) {
                    buffer = Image.createImage(screenWidth, screenHeight);
                    bufferGraphics = buffer.getGraphics();
                }
                g = bufferGraphics;
            }

            switch (state) {
                case 0:
                    drawLogo(g);
                    break;
                case 1:
                    drawMatch(g);
                    break;
                case 2:
                    drawTitle(g);
                    break;
                case 3:
                    drawFadeIn(g);
                    break;
                case 4:
                    drawResult(g);
                    break;
                case 5:
                    drawOpponentSelect(g);
                    break;
                default:
                    System.out.println("got milk!");
                    break;
            }

            if( error != null )
                g.drawString( error.toString(), 0, 0, Graphics.LEFT | Graphics.TOP );

            // Incremented after drawing, so the -1 set by setState becomes 0 for the next frame.
            frame++;

            if( isDoubleBuffered() && !forceBuffer) {

            } else {
                oldGraphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            // Wakes the run loop blocked in waitFrame.
            signalFrame();

        } catch (Throwable t) {
            handleError(t);
        }

    }

    /**
     * Routes a change through the title state: drawTitle blacks the screen once because
     * clearScreen is set, then acts on code c at its frame 2.
     */
    public void transitionTo(int c) {
        transitionCode = c;
        clearScreen = true;

        setState(2);

    }

    /**
     * Reads transitionCode as it is on entry; on -3 it starts the 1500 ms key lock and marks
     * returning. Callers that set the code after this call do not trigger that.
     */
    public void setState(int s) {
        if (transitionCode == -3) {
            keyLockTime = System.currentTimeMillis();
            returning = true;
        }
        drawing = false;
        currentImage = null;
        timestamp = -1;
        this.state = s;
        frame = -1;
        if (court != null) {
            court = null;
        }
        System.gc();
    }

    /**
     * Plays the named MIDI sound once, when sound is on.
     */
    public void playSound(String name) {
        // Closes any earlier player first, so only one is held at a time. A missing resource gives
        // a null stream, which makes createPlayer throw into the catch.
        stopSound();
        if (!scores.isSoundEnabled())
            return;
        try {
            sound = Manager.createPlayer(getClass().getResourceAsStream(name + ".mid"), "audio/midi");
            sound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the sound that is playing.
     */
    public void stopSound() {
        if (sound != null) {
            sound.close();
            sound = null;
        }
    }

    /**
     * Runs on every logo frame: resets the picker to the first opponent and drops any match.
     */
    private void drawLogo(Graphics g) throws Exception {
        drawing = true;
        opponentIndex = 0;
        sliding = false;
        if (match != null) {
            match = null;
        }
        System.gc();
        // First logo frame: loads the image, prepares a white wipe and starts the intro music.
        if (currentImage == null) {
            timestamp = -1;
            currentImage = loadImage("/logo.png");
            if (currentImage.getWidth() > screenWidth) {
                logoOffsetX = -(currentImage.getWidth() - screenWidth) / 2;
            }

            introPending = false;
            transition = new WipeTransition(screenWidth, screenHeight, 1, 0xffffff);
            transition.speedDivisor = 1;
            playSound("/intro");

        }
        // The line-by-line reveal runs only for the first screenHeight/2 frames; after that
        // nothing in this state redraws the image.
        if (frame < screenHeight / 2)
            drawSplash(g);
        // A key press sets introPending; the wipe then plays each frame, and when its paint
        // returns false the title state opens the main menu with code -1.
        if (introPending) {
            if (!transition.paint(g)) {
                introPending = false;
                previousState = state;
                setState(2);
                transitionCode = -1;
            }
        }

    }

    /**
     * Setting 1 and setting 2 hold the stored player and opponent games for the current opponent.
     * On a win the stored pair is replaced if it was not a win or if its margin is larger: stored
     * 6-2 (margin 4) and new 6-4 (margin 2) gives 4 > 2, so 6-4 is stored. On a loss it is
     * replaced only if the stored pair is not a win and its player games are no more than the new
     * ones. Storage exceptions are swallowed.
     */
    public void updateScore(int playerGames, int opponentGames) {
        try {
            int storedPlayer = scores.getSetting(opponentIndex, 1);
            int storedOpponent = scores.getSetting(opponentIndex, 2);
            if (playerGames > opponentGames) {
                if (storedPlayer <= storedOpponent || storedPlayer - storedOpponent > playerGames - opponentGames)
                    scores.setSetting(opponentIndex, playerGames, opponentGames);

            } else {
                if (storedPlayer <= storedOpponent && storedPlayer <= playerGames)
                    scores.setSetting(opponentIndex, playerGames, opponentGames);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the first report after startMatch counts, because startMatch resets matchResult to -1.
     */
    public void reportResult(int result, int playerGames, int opponentGames) {
        if (matchResult == -1) {
            matchResult = result;

            updateScore(playerGames, opponentGames);
        }
    }

    public void onPause() {
    }

    public void onSceneEnd() {
    }

    private void drawOpponentSelect(Graphics g) {
        drawing = true;

        // On frame 0 the whole picker picture is built once into currentImage; later frames only
        // reveal it through clipping.
        if (frame == 0) {
            if (match != null) match = null;
            System.gc();

            if (opponentSprite == null)
                 opponentSprite = new Sprite("/opponents.png", 44, 50, true);
            if (arrowSprite == null)
                arrowSprite = new Sprite("/arrows.png", 9, 13, true);

            if (!sliding || currentImage == null)
                currentImage = Image.createImage(screenWidth, screenHeight);
            Graphics imageGraphics = currentImage.getGraphics();

            setFullClip(imageGraphics);

            // Blends two blues with 0..64 weights, drawing each row and its mirror, so the edges
            // are darker and the middle lighter. With screenHeight 208 and y 52, p1 = p2 = 32 and
            // red = (41*32 + 136*32) >> 6 = 88.
            for (int y = 0; y <= screenHeight / 2; y += 1) {
                int r1 = 41;
                int g1 = 101;
                int b1 = 163;

                int r2 = 136;
                int g2 = 195;
                int b2 = 255;

                int p1 = ((y << 6) / (screenHeight / 2));
                int p2 = (((screenHeight / 2) - y) << 6) / (screenHeight / 2);
                r1 = (r1 * p2 + r2 * p1) >> 6;
                g1 = (g1 * p2 + g2 * p1) >> 6;
                b1 = (b1 * p2 + b2 * p1) >> 6;

                int colour = (r1<< 16) | (g1<< 8) | b1;
                imageGraphics.setColor(colour);
                imageGraphics.drawLine(0, y, screenWidth, y);
                imageGraphics.drawLine(0, screenHeight - y, screenWidth, screenHeight - y);

            }

            drawText(Strings.texts[39], -1, 35, 0xff, imageGraphics);

            opponentSprite.drawFrame(screenWidth / 2 - opponentSprite.getFrameWidth() / 2,
                    screenHeight / 2 - opponentSprite.getFrameHeight() / 2, opponentIndex, imageGraphics);
            drawText(opponentNames[opponentIndex], -1, 151,
                    0x00, imageGraphics);

            drawText(opponentTitles[opponentIndex], -1, 168,
                    0x00, imageGraphics);
            int playerScore, opponentScore;
            playerScore = scores.getSetting(opponentIndex, 1);
            opponentScore = scores.getSetting(opponentIndex, 2);
            int col = 0;
            // The score line appears only when a result is stored, in red (colour 2) when the
            // opponent leads.
            if (playerScore != 0 || opponentScore != 0) {
                String str = "(" + playerScore + " - " + opponentScore + ")";

                 if (playerScore < opponentScore) col = 2;
                drawText(str, -1, 113, col, imageGraphics);
            }

        }

        // After a move, a 4-pixel band at frame+50 is copied each frame. On a first entry the clip
        // starts at row frame and grows in height. Past the bottom the whole image is drawn.
        if (sliding) {
            if (frame < screenHeight - 50)
                g.setClip(0, frame + 50, screenWidth, 4);
            else
                setFullClip(g);
            g.drawImage(currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            if (frame < screenHeight)
                g.setClip(0, frame, screenWidth, frame);
            else
                setFullClip(g);
            g.drawImage(currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // Arrows appear once the reveal passes the middle (38 frames earlier when sliding); the
        // left one only if an earlier opponent exists, the right one only if a later one exists.
        if (frame > screenHeight / 2 && !sliding
                || frame + 38 > screenHeight / 2 && sliding) {
            if (opponentIndex > 0)
                arrowSprite.drawFrame(20, screenHeight / 2 - 4, 0, g);
            if (opponentIndex < 3)
                arrowSprite.drawFrame(screenWidth - 30 + 6, screenHeight / 2 - 4, 1, g);
        }

        // frame > 10 keeps a held key from skipping several opponents; resetting frame to -1 makes
        // the next paint rebuild the picture at frame 0.
        if (leftPressed && frame > 10 && opponentIndex > 0) {
            frame = -1;
            opponentIndex--;
            sliding = true;
        }
        if (rightPressed && frame > 10 && opponentIndex < 3) {
            frame = -1;
            opponentIndex++;
            sliding = true;
        }

        // Fire starts a black exit wipe; outroFrame >= 0 keeps it painting on later frames.
        if (firePressed || pendingOutro) {
            pendingOutro = false;
            outroFrame = 0;
            transition = new WipeTransition(screenWidth, screenHeight, 1, 0x000000);
            transition.speedDivisor = 1;
            firePressed = false;
        }

        if (outroFrame >= 0) {
            outroFrame++;

            setFullClip(g);
            // When the wipe reports done, the sprites are freed and restart routes through the
            // title state to start the match against the shown opponent.
            if (!transition.paint(g)) {
                outroFrame = -1;
                opponentSprite = null;
                arrowSprite = null;
                System.gc();
                restart(opponentIndex);
                sliding = false;
                stopSound();
                onSceneEnd();

            }
        }

    }

    /**
     * colour picks font and tint: 0 and 2 use the small plain font, others bold medium. 0x23 uses
     * bold with colour 0's gold, 1 gives blue, 2 gives red. An x or y of -1 centres the text. An x
     * below -1 aligns the text to the right edge, offset by x: text 40 wide on a 176-wide screen
     * with x -5 starts at 131.
     */
    public static void drawText(String text, int x, int y, int colour, Graphics g) {
        if (colour == 0 || colour == 2)
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        else
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (colour == 0 || colour == 2)
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        else if (colour == 0x23) {
            colour = 0;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        } else
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        if (y == -1)
            y = screenHeight / 2 - g.getFont().getHeight() / 2;

        if (x == -1)
            x = screenWidth / 2 - g.getFont().stringWidth(text) / 2;
        if (x < -1)
            x = screenWidth - g.getFont().stringWidth(text) + x;

        // Eight black copies offset by one pixel form the outline under the coloured text.
        setFullClip(g);
        g.setColor(0x000000);
        g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);

        int r = 0xff, gr = 0xd1, b = 0x1a;
        if (colour == 1) {
            r = 0x1b;
            gr = 0x55;
            b = 0xd7;
        } else if (colour == 2) {
            r = 0xff;
            gr = 0;
            b = 0;
        }
        int fontHeight = g.getFont().getHeight();
        int step = 40;
        if (colour == 1) step = 30;
        // Each pass clips from row y+q downward and redraws the text, so later passes overwrite
        // lower rows and each row keeps its own shade. The shade brightens by step per row, capped
        // at 255: gold goes ff d1 1a, then ff f9 42, then ff ff 6a.
        for (int q = 0; q < fontHeight; q++) {
            g.setClip(0, y + q, screenWidth, y + q);
            g.setColor(r << 16 | gr << 8 | b);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
            r += step;
            if (r > 255) r = 255;
            gr += step;
            if (gr > 255) gr = 255;
            b += step;
            if (b > 255) b = 255;
        }
        // Restores the full clip so callers are not left with the last row clip.
        setFullClip(g);
    }

    private void drawResult(Graphics g) {
        drawing = true;

        if (currentImage == null) {
            // a key pressed during the match does not close the result screen
            consumeKeyEvent();
            // Any result other than 1 shows the loser picture and sound.
            if (matchResult == 1) {
                currentImage = loadImage("/winner.png");
                playSound("/winner");
            } else {
                currentImage = loadImage("/looser.png");
                playSound("/looser");
            }
        }
        drawSplash(g);

        // Once the splash is revealed, scorePercent is computed a single time and the match is
        // dropped. With points 12 to 4: (8 * 50) / 4 = 100. With 10 misses, missDiff is 2, giving
        // 100 - 2 + 50 = 148, capped to 100. Misses beyond 16 count half, and missDiff is capped
        // at 20: 30 misses give 8 + 7 = 15.
        if (frame >= screenHeight / 2) {
            if (match != null) {
                final int shotsPerRound = 4;
                final int shotsPerMiss = 8;
                scorePercent = ((match.getPlayerPoints() - match.getOpponentPoints())
                        * (100 / 2))  / shotsPerRound;
                int missDiff = match.getMissCount() - shotsPerMiss;
                if (missDiff > shotsPerMiss) {
                    missDiff = shotsPerMiss + ((missDiff - shotsPerMiss) / 2);
                }
                if (missDiff > (100 / 5)) {
                    missDiff = (100 / 5);
                }
                scorePercent -= missDiff;
                scorePercent += ((100 / 2));

                if (scorePercent > 100)
                    scorePercent = 100;
                match = null;
                System.gc();
            }
        }

        // A key press after the reveal opens the main menu through the title state with code -1.
        if (frame > screenHeight / 2 && consumeKeyEvent()) {
            previousState = state;
            transitionCode = -1;
            setState(2);
        }

    }

    /**
     * Reveals the centred image two single rows per frame, one from the top and one from the
     * bottom. On an even height the bottom rows are shifted by one so they land on odd rows
     * between the top's even rows. With height 208: frame 1 draws rows 2 and 207, frame 2 draws
     * rows 4 and 205. From frame screenHeight/2 on, the whole image is drawn.
     */
    private void drawSplash(Graphics g) {
        int zoom = 1;
        int x = screenWidth / 2 - currentImage.getWidth() / 2;
        int y = screenHeight / 2 - currentImage.getHeight() / 2;
        if (frame < screenHeight / 2 / zoom) {
            for (int i = 0; i < zoom; i++) {
                g.setClip(0, frame * 2 * zoom + i * 2, screenWidth, 1);
                g.drawImage(currentImage, x, y, Graphics.LEFT | Graphics.TOP);
                int h = screenHeight - frame * 2 * zoom + i * 2;
                // one line lower when the height is even
                if (screenHeight % 2 == 0) h++;
                g.setClip(0, h, screenWidth, 1);
                g.drawImage(currentImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            setFullClip(g);
        } else {
            setFullClip(g);
            g.drawImage(currentImage, x, y, Graphics.LEFT | Graphics.TOP);
        }

    }

    private void drawFadeIn(Graphics g) {
        drawing = true;
        g.drawImage(currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Enters the match when the transition's paint returns true.
        if (transition.paint(g)) {
            setState(1);
            frame = 0;
        }
    }

    private void drawTitle(Graphics g) throws Exception {
        if (clearScreen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            clearScreen = false;
        }
        // First pass shows the centred splash logo with three text lines and plays its music;
        // later passes show only the centred text over the cleared screen.
        if (firstRun) {
            // initial setup
            setFullClip(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (currentImage == null)
                currentImage = loadImage("/gflogo.png");
            g.drawImage(currentImage, screenWidth / 2 - currentImage.getWidth() / 2,
                    screenHeight / 2 - currentImage.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
            drawText(Strings.texts[18], -1, screenHeight - 48, 0, g);
            drawText("WWW.GAMESTUDIO.EXAMPLE", -1, screenHeight - 30, 0, g);
            drawText("(C)2004 GAMESTUDIO", -1, screenHeight - 12, 0, g);

            playSound("/cl");
        } else {
            drawText(Strings.texts[18], -1, -1, 0, g);
        }
        // The title state acts once, at frame 2, so the screen above is visible before moving on.
        if (frame == 2)
        {
            if (transitionCode == -1) {
                // State is restored directly rather than through setState, so the paused screen's
                // state is what the canvas resumes with.
                state = previousState;
                MainMenu menu = new MainMenu(midlet, this, false);
                midlet.show(menu);
                menu.initCommands();

                repaint();
                serviceRepaints();
            } else if (transitionCode == -3) {
                state = previousState;
                boolean allowContinue = true;
                // A pause from the picker cannot continue: the canvas goes to the logo state, the
                // code becomes -2 and the menu is built without a continue choice.
                if (state == 5) {
                    allowContinue = false;
                    setState(0);
                    transitionCode = -2;
                }
                MainMenu menu = new MainMenu(midlet, this, allowContinue);
                midlet.show(menu);
                menu.initCommands();

                repaint();
                serviceRepaints();
            } else if (transitionCode == -2) {
                // Code -2 resumes the existing match behind a new wipe.
                transition = new WipeTransition(screenWidth, screenHeight, 0, 0);
                setState(1);
            } else if (transitionCode == -4) {
                if (court == null) {
                    court = new CourtRenderer(screenWidth, screenHeight);
                }
                match = new MatchScreen(this, court, chosenOpponent, opponentShortNames[chosenOpponent]);
                transition = new WipeTransition(screenWidth, screenHeight, 0, 0);
                setState(1);
            } else
            {
                // A non-negative code is a target state, so code 0 leads to the logo.
                if (firstRun) {
                    // hold the title screen for three seconds on the first run
                    long start = System.currentTimeMillis();
                    while (System.currentTimeMillis() - start < 3000) {
                    }
                    stopSound();
                }
                setState(transitionCode);
            }
            firstRun = false;
        }
    }

    public void updateMatch() {
        if (match != null)
            match.update();
    }

    /**
     * Steps the match once per painted frame. After 20 frames past the finish, a white wipe
     * starts, and when its paint reports done the result screen follows.
     */
    synchronized private void drawMatch(Graphics g) throws Exception {

        // The match logic steps once per painted frame.
        match.update();
        idleFrames++;

        match.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (matchFrames == 20) {
            transition = new WipeTransition(screenWidth, screenHeight, 1, 0xffffff);
            transition.speedDivisor = 1;
        }

        if (matchFrames >= 20) {
            if (!transition.paint(g))
                setState(4);
        }

    }

    /**
     * frameReady and frameLock form a one-slot handshake: paint sets the flag and notifies, and
     * waitFrame blocks until it is set, then clears it.
     */
    public void signalFrame() {
        synchronized (frameLock) {
            frameReady = 1;
            frameLock.notifyAll();
        }
    }

    public void waitFrame() {
        synchronized (frameLock) {
            while (true) {
                if (frameReady > 0)
                    break;
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                }
            }
            frameReady = 0;
        }
    }

    public Integer frameLock = new Integer(0);
    public int frameReady;

    private static boolean running = false;

    private int fps, frameCount;
    private long fpsTimer;

    /**
     * Loops while this thread is still the one stored in thread. It sleeps 33 ms minus the time
     * the frame took, with at least 5 ms: a 20 ms frame sleeps 13, a 40 ms frame sleeps 5. It
     * stops once an error is recorded, and recomputes fps over windows longer than 2 seconds.
     */
    public void run() {
        try {
            Thread currentThread = Thread.currentThread();
            fpsTimer = System.currentTimeMillis();
            frameCount = 0;
            while (currentThread == thread) {
                running = true;
                long time = System.currentTimeMillis();
                repaint();
                // matchFrames counts only frames after the match reports finished, and not while
                // returning from a pause.
                if (state == 1 && match != null && !returning && match.isFinished())
                    matchFrames++;
                serviceRepaints();

                waitFrame();

                int sleepTime = (int) (33 - (System.currentTimeMillis() - time));
                if (drawing)
                    sleepTime = 0;

                if (sleepTime < 5)
                    sleepTime = 5;
                Thread.sleep(sleepTime);
                if( error != null ) break;
                if (System.currentTimeMillis() - fpsTimer > 2000) {
                    fps = (int)(frameCount * 1000 / (System.currentTimeMillis() - fpsTimer));
                    fpsTimer = System.currentTimeMillis();
                    frameCount = 0;
                }
                frameCount++;
            }
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void keyPressed(int code) {

        if (keyLockTime != 0) {
            if ((System.currentTimeMillis() - keyLockTime > 1500)) {
                keyLockTime = 0;
            } else
                return;
        }
        try {
            keyEvent = true;
            int action = getGameAction(code);
            char c = (char) code;

            // handle cancel/back first
            if (state != 0 && (code == -6 || code == -7 || code == 22 || code == 21)) {
                if (state == 5) {
                    firePressed = true;
                } else {
                    previousState = state;
                    transitionCode = -3;
                    setState(2);
                }
            } else if (state == 1 || state == 5 || state == 0) {
                // then everything else
                if (c == '6' || action == Canvas.RIGHT) {
                    rightPressed = true;
                    leftPressed = false;
                } else if (c == '4' || action == Canvas.LEFT) {
                    leftPressed = true;
                    rightPressed = false;
                } else if (c == '2' || action == Canvas.UP) {
                    upPressed = true;
                } else if (c == '8' || action == Canvas.DOWN) {
                    downPressed = true;
                } else if (c == '5' || c == '7' || action == Canvas.FIRE || code == -14 || code == -5  || code == -13 || code == -15) {
                    firePressed = true;
                }
                // On the logo, a press starts the intro wipe unless an up or down flag is set.
                if (state == 0 && !upPressed && !downPressed)
                    introPending = true;
            }

        } catch (Throwable t) {
            handleError(t);
        }

    }

    public void keyReleased(int code) {
        if (keyLockTime != 0) {
            if ((System.currentTimeMillis() - keyLockTime > 1500)) {
                keyLockTime = 0;
            } else
                return;
        }

        // Clears only the flag of the released key; the fire keys are checked first.
        int action = getGameAction(code);
        char c = (char) code;
        if (state == 1 || state == 5 || state == 0) {
            if (c == '5' || c == '7' || action == Canvas.FIRE || code == -14 || code == -5 || code == -13 || code == -15)
                firePressed = false;
            else if (c == '6' || action == Canvas.RIGHT) {
                rightPressed = false;
            } else if (c == '4' || action == Canvas.LEFT) {
                leftPressed = false;
            }
            else if (c == '2' || action == Canvas.UP) {
                upPressed = false;
            } else if (c == '8' || action == Canvas.DOWN) {
                downPressed = false;
            }  else if (c == '5' || c == '7' || action == Canvas.FIRE || code == -14 || code == -5   || code == -13 || code == -15) {
                firePressed = false;
            }
        }
    }

    /**
     * paint draws the stored error on each frame and run stops after its next sleep.
     */
    private void handleError(Throwable t) {
        error = t;
        t.printStackTrace();
    }

    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns null when the image cannot be created, after printing the trace.
     */
    public static Image loadImage(String name) {
        Image i = null;
        try {
            i = Image.createImage(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Hands out the fixed table in order and wraps to the start after 1000 calls; the index is
     * static, so all callers share one sequence.
     */
    public static int nextRandom() {
        if (randomIndex >= randomTable.length) {
            randomIndex = 0;
        }
        return randomTable[randomIndex++];
    }

}
