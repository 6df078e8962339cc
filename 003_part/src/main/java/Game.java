/*
 * Runs a racing game as a MIDlet: one background thread calls updateState about every 40 ms, and
 * the state value picks between updateIntro, the logo animator and the menu input handler, where
 * updateIntro walks a pendingAction script through logos, menus and races. Menus are built by
 * showScreen into the parallel arrays menuItems and menuLayout, read by navigateMenu and drawn by
 * paintScreen, and handleCommand turns each chosen command into the next screen or into flags that
 * end the menu. A race is loaded by loadTrack, which reads and rescales a track resource and
 * places the cars; updateRace then moves the cars by a fixed 149 ms of race time per frame, counts
 * laps and ends the race. Four save slots live in the "tocadata" record store and sound settings
 * in "prefs"; both are read at start and written again on exit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the MIDlet, the Runnable run by the game thread and the CommandListener of the name
 * text box, and keeps the game state in public fields shared by the menu code, the race code and
 * the canvas it passes itself to.
 */
public class Game extends MIDlet implements Runnable, CommandListener
{
    /**
     * Returned by getFrameStep, so raceTime, timeOffset and elapsed all advance by this amount
     * each frame whatever the real frame took; at a 40 ms loop, race time runs faster than wall
     * time.
     */
    public int baseSpeed = 149;  // milliseconds of race time per frame
    /**
     * Music index last handed to the canvas; -1 means none, so the next playMusic call starts its
     * track, while a request equal to this value is skipped.
     */
    public int lastMusic = -1;
    public GameCanvas gameCanvas;
    public int animFrame = 0;
    /**
     * handleCommand sets it to 1 when the pre-race page closes and to 0 after any command that
     * ends a menu through the common exit path.
     */
    public int launchState = 0;  // 2 while the pre-race screen is shown
    public String playerName = "Player 1";
    public TextBox nameBox = null;
    /**
     * True while the TextBox owns the display; startApp then shows the box again instead of the
     * canvas.
     */
    public boolean nameEntryActive = false;
    /**
     * Set by the exit screen (16); the next exit command (-2 or -3) then stops the game loop.
     * showScreen clears it on every screen change.
     */
    public boolean quitPending = false;
    /**
     * State held by textEntry and restored by commandAction when the name is accepted.
     */
    public int savedState;
    /**
     * Four save slots filled by loadRecords and written back by saveRecords: the player name, the
     * track index reached and the chosen car for each slot.
     */
    public String[] slotNames;
    public byte[] slotTracks;
    public byte[] slotCars;
    /**
     * Slot picked by commands 26 to 29; name, track and car writes go to this index.
     */
    public byte selectedSlot;
    public int selectedTrack;
    /**
     * Track recorded for the slot: resetRace copies selectedTrack here in career mode, and
     * commandAction stores it into slotTracks.
     */
    public int slotTrack;
    /**
     * Number of AI cars loadTrack creates: 3 in career mode (command 30) and 0 for commands 11 to
     * 15. showScreen(9) draws this many distinct rival names.
     */
    public int carCount = 0;
    public int humanMode = 0;  // non-zero when the ghost recorder is used
    public int quitMessageShown = 0;
    /**
     * Start position for this race, taken from gridPositions; shifted right by 7 it is also the
     * start section used for lap counting.
     */
    public int gridPosition;
    public int editMode = 0;  // 1 while the car selection menu is shown
    public int selectedCar = 0;
    /**
     * 1 for the career flow started by command 30, 0 after command 16; it decides whether a chosen
     * track goes straight to the pre-race page (0) or first to its intro (1), and whether the car
     * choice is stored in the slot.
     */
    public int mode = 0;
    /**
     * Finish-line crossings in the current race: the first crossing starts lap timing, so a value
     * of n means n - 1 laps are complete.
     */
    public int lapCounter = 0;
    /**
     * Last section counted for lap detection; updateRace keeps it one section behind the player,
     * so a crossing counts only when the finish section is reached from before it.
     */
    public int checkpoint = 0;
    /**
     * Race time of the lap in progress; reset to 0 at each crossing, or set to finishTime once the
     * race is over.
     */
    public long raceTime = 0L;
    /**
     * Best lap time in this race, 0 until a lap has been completed.
     */
    public long bestTime = 0L;
    public long lapTime = 0L;
    /**
     * Career result time set when the fourth crossing completes the third lap; showScreen(9)
     * prints it and derives the rival times from it.
     */
    public long finishTime = 0L;
    public int lastSelection = -1;
    public int place = 0;
    public int bestLapBlink = 0; // set when a new record is made
    public int finishPlace = 0;
    /**
     * Number of turns in the player-count modes, 1 to 4; 0 in career, where updateRace ends the
     * race instead of starting the next turn.
     */
    public int playerSlots = 0;
    public Image[] carImages = null;
    public boolean pauseMenuShown = false;
    public long tickCount = 0L;
    public Image carImage;
    /**
     * Per track, how many sections past the start section the finish line lies; indexed by
     * selectedTrack like gridPositions.
     */
    public int[] finishLineOffsets = {6, 4, 9, 6, 6, 6};
    /**
     * Per-track start positions; shifting right by 7 gives the start section, so the first entry
     * maps to section 20.
     */
    public int[] gridPositions = {2560, 128, 2688, 768, 384, 768};
    /**
     * brightColors, darkColors, shadowColors and outlineColors are each indexed by fadeStep 0 to
     * 5, so label colors change while labels slide in; index 5 is the settled color.
     */
    public int[] brightColors = {3832216, 5803649, 8694623, 11914297, 14805784, 16776960};
    public int[] darkColors = {3832216, 5803432, 8694974, 11914712, 14805999, 16777215};
    public int[] shadowColors = {3832216, 3237761, 2378846, 1453625, 594710, 0};
    public int[] outlineColors = {14737632, 11776947, 8355711, 5000268, 1973790, 0};
    /**
     * Slide-in step for menu text: reset to 0 by handleCommand and by a new main-menu selection,
     * raised each frame by updateRaceInput and clamped to 5 by drawMenuTextAt, which uses it as
     * the color index.
     */
    public int fadeStep = 0;
    /**
     * Player's section within a lap, set each updateRace frame from the player's segment count.
     */
    public int currentSection;
    /**
     * Non-zero while the race classification screen (9) is up; the exit command then moves on to
     * the podium screen (10).
     */
    public int showingResults = 0;
    /**
     * 1 sends the exit command back to the main menu, 2 back to the in-race menu; set by text
     * screens and cleared when used.
     */
    public int resultType = 0;
    public int maxLaps = 3;
    /**
     * Best timed lap per turn in the player-count modes, 0 meaning none yet; updateRace keeps the
     * lowest value per carIndex.
     */
    public int[] bestLapTimes = new int[4];
    /**
     * Created by loadTrack only when humanMode is non-zero; updateRace records samples into it and
     * commits them when a lap beats bestTime.
     */
    public GhostRecorder ghostRecorder = null;
    /**
     * Wall-clock time of the last ghost sample; updateRace records another once more than 1000 ms
     * have passed.
     */
    public long lastRecordTime = -1L;
    /**
     * Index of the turn being driven, cycling through playerSlots.
     */
    public int carIndex = 0;
    public int[] colors = {16711680, 65280, 255, 0};
    public int resultsShown = 0;
    /**
     * Section table read by loadSectorTable, three ints per entry.
     */
    public int[] trackData;
    /**
     * 1 while the track intro (screen 8) is up, so the exit command opens the pre-race page (13)
     * next.
     */
    public int needTrackLoad = 0;
    public Thread gameThread;
    /**
     * Music indexes passed to gameCanvas.playTrack for the menus and for races.
     */
    public int menuMusic = 0;
    public int raceMusic = 1;
    public boolean exiting = false;
    /**
     * Set by pauseApp; the game loop then skips input, updates and repaints but keeps sleeping.
     */
    public boolean paused = false;
    public long frameStart;
    public int sleepTime;
    public int randomIndex = 0;  // used to draw random numbers
    /**
     * Only nextRandom writes these words, so the same fixed values give the same sequence of
     * numbers on every launch.
     */
    public int[] randomState = {440777937, 1385877358, -210086711, 541049956, 838251821};

    // input variables
    public int softKey;
    public int turnInput;
    public int moveInput;
    public int digitKey;
    public int lastKey;

    // previous input variables
    public int prevSoftKey;
    public int prevTurnInput;
    public int prevMoveInput;

    /**
     * One of the STATE_ constants; updateState dispatches on it each frame.
     */
    public int state = 0;
    public boolean soundOn = true;  //needed for enabling or disabling sound
    public boolean vibrateOn = true;  // the same for vibration
    public String[][] text;
    /**
     * Number of logo frames startIntro plays; advanceLogo finishes when frameIndex reaches it.
     */
    public int targetFrame = 0;
    public int frameIndex = 0;
    public int[] logoColors;
    /**
     * Milliseconds each logo frame stays on screen.
     */
    public int logoDelay;
    public long logoStart;
    public boolean dirty;
    /**
     * True once the current menu is finished: updateRaceInput then returns true so updateState
     * goes back to STATE_LOAD, and paintScreen stops drawing the menu. showScreen clears it.
     */
    public boolean done;
    public Image background;
    /**
     * Menu mode used by navigateMenu and paintScreen: 2 scrolling text, 3 selectable list, 4 paged
     * text.
     */
    public int menuState;
    public int selectedItem;
    /**
     * Command of the entry chosen by navigateMenu, or -2 or -3 to leave the screen; handleCommand
     * receives it.
     */
    public int menuResult;
    /**
     * Menu area; text is centered between menuX and menuX + menuWidth, and pages are filled up to
     * menuHeight.
     */
    public int menuX;
    public int menuWidth;
    public int menuHeight;
    /**
     * Vertical offset of scrolling text, lowered one pixel per frame; once below -scrollLimit the
     * scroll ends.
     */
    public int scrollY;
    public int scrollLimit;
    /**
     * First entry on the current page of paged text; visibleItems counts the entries that fit
     * below menuHeight from there.
     */
    public int topItem;
    public int visibleItems;
    public Font font;
    public String[][] menuItems;   // every item string and amount of lines
    /**
     * One int[5] per entry, in the same order as menuItems; see addMenuEntry.
     */
    public int[][] menuLayout;
    /**
     * Step of the script run by updateIntro; the values are the case labels there, and updateRace
     * sets 40 when a career race ends.
     */
    public int pendingAction = 0;
    public byte[] prefsData;  // for saving data to prefs
    /**
     * Screen number last passed to showScreen; 0 is the main menu, which paintScreen draws with
     * the logo, the arrow and the moving strips.
     */
    public int screenType;
    public Image logoImage = null;
    public Image arrowImage = null;
    /**
     * Counts 0 to 5 in the game loop; paintScreen uses it to bob the main menu arrow.
     */
    public int frameCounter = 0;
    public Image scrollBack = null;
    public Image scrollMiddle = null;
    public Image scrollFront = null;
    public int animTick = 0;  // timer that uses for animating
    /**
     * Set by tickWait while a race runs; cleared when the quit flow or the pre-race page ends.
     */
    public boolean waiting;
    /**
     * Set to 3 only by the in-race quit item (command 5); updateIntro's race step then leaves the
     * race for the quit message.
     */
    public int pendingCommand;
    /**
     * Set by startTrack to this object.
     */
    public static Game instance;
    public Car player;
    public AiCar[] aiCars;
    public Car[] allCars;  // one human car + 'aiCars' == allCars
    public Random random = new Random();
    /**
     * Flipped on every checkCollisions call, so it alternates each race frame after the first
     * second.
     */
    public boolean cameraFlip = false;
    /**
     * Track read by readTrackFile and rescaled by prepareTrack; logMemory sets it to null after a
     * race.
     */
    public Track track;
    public int[] scaleDistances = {7, 16, 31, 46, 61, 77, 93, 109, 124};
    public int cameraHeight = 40;
    public int cameraPitch = 0;
    public int viewScale = 40;
    /**
     * Race time relative to the start signal: resetRace sets -4000 and updateRace adds 149 per
     * frame, so cars take input once it is above 0, on the 27th frame.
     */
    public int timeOffset = 0;
    /**
     * 1 once the player's race or turn has finished; sortCars then keeps the last order and
     * elapsed starts counting.
     */
    public int raceOver = 0;
    /**
     * Race time since raceOver was set; above 2500 updateRace ends the race or starts the next
     * turn.
     */
    public int elapsed = 0;
    public int trackIndex;
    public int[] aiThrottle = {0, 0, 1, 1, 2, 2, 3, 3, 4};

    /**
     * STATE_LOAD runs updateIntro, STATE_LOGO_INTRO runs advanceLogo and STATE_MENU the menu
     * input; STATE_NAME_ENTRY has no case in updateState, so the loop does nothing while the text
     * box is up.
     */
    private static final int STATE_LOAD = 0;
    private static final int STATE_LOGO_INTRO = 11;
    private static final int STATE_NAME_ENTRY = 10000;
    private static final int STATE_MENU = 22;

    /**
     * Shows the canvas and reads the save slots before starting the game thread, so the slot
     * arrays exist before run can reach the slot menu; texts, images and preferences are loaded
     * later by run on that thread.
     */
    public Game() {
        System.gc();

        //create gameCanvas object
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);

        System.gc();

        loadAll();   // loading data

        gameThread = new Thread(this);
        System.gc();
        gameThread.start();
    }


    // fills the four save slots with empty "-----" entries
    public final void initRecord(final byte[] data) {
        int recordOffset = 0;
        int charOffset = 1;
        for (int i = 0; i < 4; i++) {
            recordOffset = 30 * i;
            data[0 + recordOffset] = 5;

            charOffset = 6;
            data[1 + recordOffset] = 45;
            data[2 + recordOffset] = 45;
            data[3 + recordOffset] = 45;
            data[4 + recordOffset] = 45;
            data[5 + recordOffset] = 45;
            for (int ch = charOffset; ch < 30; ch++) {
            data[ch + recordOffset] = (byte)i;
            }
        }
    }

    /**
     * Opens or creates the "tocadata" store, adds the default record when it is empty, and parses
     * record 1 as four 30-byte slots of a length byte, that many name bytes, a track byte, a car
     * byte and padding. Any exception is printed and leaves the slot arrays null or partly filled.
     */
    public final void loadRecords() {
        byte[] temp = new byte[4*30];
        initRecord(temp);

        byte len;
        ByteArrayInputStream bais;
        DataInputStream dis;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("tocadata", true);

            // In a new store this record gets id 1, the id read below and rewritten by
            // saveRecords.
            if (store.getNumRecords() == 0) {
                store.addRecord(temp, 0, temp.length);
            }

            // init data
            slotNames = new String[4];
            slotTracks = new byte[4];
            slotCars = new byte[4];

            temp = store.getRecord(1);
            bais = new ByteArrayInputStream(temp);
            dis = new DataInputStream(bais);
            for (int i = 0; i < 4; i++) {
                len = dis.readByte();
                // saveRecords caps the length at 27, which keeps this signed byte positive and the
                // array size valid.
                final byte[] bytes = new byte[len];
                dis.readFully(bytes, 0, len);
                slotNames[i] = new String(bytes);
                slotTracks[i] = dis.readByte();
                slotCars[i] = dis.readByte();
                // skip the padding of the slot
                dis.readFully(new byte[30], 0, 30 - (len + 2 + 1 + 1 + 1) + 2);
            }

            selectedSlot = 0;
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("exception " + ex + " " + ex.getMessage());
        }
    }

    public final void loadAll() {
        loadRecords();
    }

    /**
     * Rebuilds all four slots in the layout loadRecords parses and overwrites record 1; the store
     * is opened without create, so it relies on loadRecords having created it. Exceptions are only
     * printed.
     */
    public final void saveRecords() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 4; i++) {
                // The length byte counts the encoded bytes that follow, which loadRecords reads back;
                // at most 27 of them fit in the slot.
                final byte[] nameBytes = slotNames[i].getBytes();
                final int len = Math.min(nameBytes.length, 27);
                dos.writeByte(len);
                dos.write(nameBytes, 0, len);
                dos.writeByte(slotTracks[i]);
                dos.writeByte(slotCars[i]);
                // Padding is 30 - (len + 5) + 2, so the slot is 30 bytes whatever the name length;
                // loadRecords skips the same amount, and both formulas must change together.
                final int padding = 30 - (len + 2 + 1 + 1 + 1) + 2;
                for (int j = 0; j < padding; ++j) {
                    dos.writeByte(0);
                }
            }

            RecordStore store;
            store = RecordStore.openRecordStore("tocadata", false);
            // Each slot writes 1 + len + 2 + (27 - len) = 30 bytes, so the record is 120 bytes
            // whatever the names, the size loadRecords reads.
            store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception " + e + " :: " + e.getMessage());
        }
    }

    /**
     * Called at launch and on resume: shows the name box if name entry was interrupted, else the
     * canvas, and clears paused so run resumes updates.
     */
    public final void startApp() {
        if (nameEntryActive) {
            Display.getDisplay(this).setCurrent(nameBox);
        }
        else if (gameCanvas != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.visible = true;
        }
        paused = false;
    }

    /**
     * Only stops updates; the game thread keeps looping and sleeping while paused.
     */
    public final void pauseApp() {
        paused = true;
        notifyPaused();
    }

    /**
     * Writes the slots and preferences, stops the game loop through exiting and releases the
     * display before telling the platform the MIDlet is done; run also calls it after its loop
     * exits.
     */
    public final void destroyApp(final boolean unconditional) {
        saveRecords();
        savePreferences();
        exiting = true;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Loads texts, canvas resources and preferences on the game thread, then loops: copy inputs,
     * update, request a repaint and refresh, aiming at 40 ms per frame. An exception from the
     * update is printed and the loop goes on with the next frame; leaving the loop stops the
     * music, saves and destroys the MIDlet.
     */
    public final void run() {
        System.gc();
        loadTexts();

        System.gc();
        gameCanvas.initialize();
        gameCanvas.rescale();
        // the main menu's arrow is drawn from the end of the logos on
        arrowImage = gameCanvas.loadImage("/arrow.png");
        System.gc();
        loadSettings();
        System.gc();

        while (!exiting) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                // Inputs are copied once per frame, so every update in this frame sees the same
                // values and can compare them with the previous frame's copy.
                copyInputs();

                try {
                    updateState();
                    gameCanvas.requestRepaint();
                }
                catch (Exception ex) {
                    System.out.println("*** Exception en la parte L\u00f3gica ***");
                    ex.printStackTrace();
                }

                if (gameCanvas.visible) {
                    gameCanvas.refresh();
                }
            }

            frameCounter++;
            if (frameCounter > 5) {
                frameCounter = 0;
            }

            // Sleeps for what is left of 40 ms, but at least 1 ms: a 15 ms frame sleeps 25 ms, a
            // 60 ms frame sleeps 1 ms.
            sleepTime = 40 - (int)(System.currentTimeMillis() - frameStart);
            if (sleepTime < 1) {
                sleepTime = 1;
            }

            try {
                Thread.sleep(sleepTime);
            }
            catch (Exception ex) {
            }
        }

        gameCanvas.stopTrack();
        shutdown();
        destroyApp(true);
    }

    /**
     * Mixes the state by xoring one word into the next, then takes 8 bits of the following word
     * shifted right by randomIndex and scales them to 0 through maxValue - 1. For maxValue 5 the
     * byte 255 gives 255 * 5 >> 8 = 4 and 0 gives 0. The index wraps after 23, so the shift runs
     * from 0 to 23.
     */
    public final int nextRandom(final int maxValue) {
        // The left index is taken before ++randomIndex runs, so word i absorbs word i + 1, modulo
        // 5.
        randomState[randomIndex % 5] ^= randomState[++randomIndex % 5];
        if (randomIndex > 23) {
            randomIndex = 0;
        }
        final int mixed = randomState[randomIndex % 5] >> randomIndex;
        return (mixed & 0xFF) * maxValue >> 8;
    }

    /**
     * Reads the resource twice: once into a 1024-byte scratch buffer only to count its bytes, then
     * into an array of exactly that size. On an exception it returns whatever array it allocated
     * last, which is the scratch buffer if the first pass failed.
     */
    public final byte[] readResource(final String resPath) {
        byte[] result = null;
        InputStream inputStream;
        int bytesRead = 0;

        System.gc();
        inputStream = this.getClass().getResourceAsStream(resPath);
        result = new byte[1024];

        try {
            int size = 0;
            // first pass only measures the resource size
            while ((size = inputStream.read(result, 0, result.length)) > 0) {
                bytesRead += size;
            }

            System.gc();

            result = new byte[bytesRead];
            inputStream.close();
            inputStream = this.getClass().getResourceAsStream(resPath);

            // Keeps reading until the array is full, since one read may return fewer bytes than
            // asked.
            for (bytesRead = inputStream.read(result, 0, result.length); bytesRead < result.length; bytesRead += inputStream.read(result, bytesRead, result.length - bytesRead)) {
            }

            inputStream.close();
        }
        catch (Exception ex) {
        }

        System.gc();

        return result;
    }

    // splits the text resource into entries; "{...}" groups several lines into one entry
    public final String[][] parseText(final byte[] resData) {
        final String fullText = new String(resData);
        final char[] chars = fullText.toCharArray();
        int groupHeader = 0;
        int charPos = 0;
        boolean inLine = false;
        boolean inGroup = false;
        boolean skipNewline = true;

        // Starts and lengths are shorts in a 1024-slot table, so the text must stay below 32768
        // characters and its lines and headers within 1024 values.
        short[] textIndex = new short[1024];

        System.gc();

        int entryCount = 0;
        for (int i = 0; i < chars.length; i++) {
            if (inLine) {
                if (chars[i] == '}') {
                    inGroup = false;
                    inLine = true;
                }

                if ((chars[i] < ' ' && chars[i] >= 0) || chars[i] == '|' || chars[i] == '}') {
                    textIndex[charPos + 1] = (short)(i - textIndex[charPos]);
                    charPos += 2;
                    inLine = false;
                }
            }
            else if (chars[i] == '}') {
                inGroup = false;
            }
            else if (chars[i] == '{') {
                groupHeader = charPos;
                textIndex[charPos++] = 0;
                inLine = false;
                inGroup = true;
                entryCount++;
            }
            else if (inGroup && chars[i] == '\n') {
                // After each text line one bare newline passes without an entry; any further bare
                // newline inside a group adds a one-character line, which becomes " " in the
                // second pass.
                if (skipNewline) {
                    skipNewline = false;
                }
                else {
                    textIndex[charPos++] = (short)i;
                    textIndex[charPos++] = 1;
                    if (!inGroup) {
                        entryCount++;
                    }
                    else {
                        --textIndex[groupHeader];
                    }
                }
            }
            else if (chars[i] >= ' ') {
                inLine = true;
                textIndex[charPos] = (short)i;
                if (!inGroup) {
                    entryCount++;
                }
                else {
                    --textIndex[groupHeader];
                }
                skipNewline = true;
            }
        }

        final String[][] entries = new String[entryCount][];
        int indexNow = 0;
        for (int i = 0; i < entries.length; i++) {
            int arrayLen;
            if (textIndex[indexNow] < 0) {
                arrayLen = textIndex[indexNow] * -1;
                ++indexNow;
            }
            else {
                arrayLen = 1;
            }

            entries[i] = new String[arrayLen];
            for (int j = 0; j < entries[i].length; j++) {
                // Offset and length come from two consecutive slots; Java evaluates arguments left
                // to right, so the first increment reads the start.
                entries[i][j] = new String(chars, textIndex[indexNow++], textIndex[indexNow++]);
                if (entries[i][j].length() < 2) {
                    entries[i][j] = " ";
                }
            }
        }

        return entries;
    }

    /**
     * Moves this frame's values into the prev fields before reading the canvas, so a key counts as
     * freshly pressed only in the one frame where it differs from the previous copy.
     */
    public final void copyInputs() {
        prevSoftKey = softKey;
        prevTurnInput = turnInput;
        prevMoveInput = moveInput;
        softKey = gameCanvas.softKey;
        turnInput = gameCanvas.turnInput;
        moveInput = gameCanvas.moveInput;
        digitKey = gameCanvas.digitKey;
        lastKey = gameCanvas.lastKey;
    }

    public final void loadTexts() {
        // Every menu and message indexes this table by entry number, so it must be loaded before
        // the first showScreen.
        text = parseText(readResource("/text_en.txt"));
    }

    public final void loadSettings() {
        loadPreferences();
    }

    public final void shutdown() {
        saveRecords();
        savePreferences();
    }


    //-------------------------------------------------------- UPDATE

    public final void updateState() {
        switch (state)
        {
            case STATE_LOAD: {
                updateIntro();
                return;
            }

            case STATE_LOGO_INTRO: {
                if (advanceLogo()) {
                    state = STATE_LOAD;
                }
                return;
            }

            case STATE_MENU: {
                if (updateRaceInput()) {
                    state = STATE_LOAD;
                }
                return;
            }

            default: {
                return;
            }
        }
    }

    //--------------------------------------

    public final void startIntro(final int frames, final int[] colorList, final int delay) {
        targetFrame = frames;
        frameIndex = 0;
        logoColors = colorList;
        logoDelay = delay;
        logoStart = System.currentTimeMillis() - logoDelay;
        dirty = false;
        state = STATE_LOGO_INTRO;
    }

    /**
     * Each time logoDelay has passed, loads "/Logo<n>.png" with its fill color and moves on; once
     * frameIndex reaches targetFrame it returns true. With 2 frames and 2000 ms, Logo0 shows at
     * once, Logo1 after 2 s, and true comes 2 s later with frameIndex left at 2.
     */
    public final boolean advanceLogo() {
        if (System.currentTimeMillis() - logoStart < logoDelay) {
            return false;
        }
        if (frameIndex == targetFrame) {
            dirty = true;
            return true;
        }
        gameCanvas.setFillColor(logoColors[frameIndex]);
        gameCanvas.loadingImage = gameCanvas.loadImage("/Logo" + frameIndex + ".png");
        ++frameIndex;
        logoStart = System.currentTimeMillis();
        return false;
    }

    /**
     * Handles one frame of menu input: advances the fade and animation counters, then either
     * closes text screens on a soft key or passes the change in direction input to navigateMenu.
     * Returns true once a command has set done.
     */
    public final boolean updateRaceInput() {
        if (fadeStep < 100) {
            ++fadeStep;
        }

        ++animTick;
        // On scrolling and paged screens a fresh press of soft key -1 or 2 closes the screen
        // immediately with the exit command.
        if ((menuState == 2 || menuState == 4)
            && (softKey == -1 || softKey == 2)
            && softKey != prevSoftKey)
        {
            handleCommand(-2);
        }
        else {
            // Only a change counts: a new vertical value wins over a new horizontal one, and a
            // held key gives 0 after its first frame, so holding a direction moves the selection
            // once.
            final int input = (moveInput != prevMoveInput) ? moveInput : ((turnInput != prevTurnInput) ? turnInput : 0);
            // The select flag is a soft key above 0 that was not down in the previous frame.
            if (navigateMenu(input, softKey != prevSoftKey && softKey > 0)) {
                handleCommand(menuResult);
            }
        }

        // done may have been set by handleCommand in this same frame.
        if (done) return true;

        return false;
    }

    //----------------------------------

    public final void setMenuBounds(final int x, final int y, final int width, final int height) {
        menuX = x;
        menuWidth = width;
        menuHeight = height;
    }

    /**
     * Starts an empty menu; entries are added with addMenuEntry and its wrappers.
     */
    public final void clearMenu() {
        menuItems = null;
        menuLayout = null;
        selectedItem = 0;
    }

    /**
     * Adds the string as one entry when it fits menuWidth, otherwise one entry per line from
     * wrapText; every entry gets command 0, so these lines are text rather than choices.
     */
    public final void addWrappedText(int fontId, String s) {
        final Font fuente = menuFont(fontId);
        if (fuente.stringWidth(s) <= menuWidth) {
            addMenuEntry(fontId, new String[] { s }, 0, 0);
            return;
        }
        final String[] splitted = wrapText(fontId, s);
        for (int i = 0; i < splitted.length; i++) {
            addMenuEntry(fontId, new String[] { splitted[i] }, 0, 0);
        }
    }

    /**
     * Adds each string of a text group as wrapped lines, so one group can fill several pages.
     */
    public final void addTextLines(int fontId, String[] rawText) {
        for (int i = 0; i < rawText.length; i++) {
            this.addWrappedText(fontId, rawText[i]);
        }
    }

    public final void addTextEntry(int fontId, String value, int command) {
        addMenuEntry(fontId, new String[] { value }, command, 0);
    }

    /**
     * Only the first string of optionTexts is kept, so the entry has one value and a select leaves
     * its option index at 0.
     */
    public final void addOptionLine(int fontId, String[] optionTexts, int command) {
        addMenuEntry(fontId, new String[] { optionTexts[0] }, command, 0);
    }

    // layout entry: font, command, selected option, width, height
    public final void addMenuEntry(final int fontId, final String[] values, final int command, final int option) {
        final int currentCount = (menuLayout != null) ? menuLayout.length : 0;

        final String[][] newMenuItems = new String[currentCount + 1][];
        final int[][] newMenuLayout = new int[currentCount + 1][];

        int index = 0;
        while (index < currentCount) {
            newMenuLayout[index] = menuLayout[index];
            newMenuItems[index] = menuItems[index];
            ++index;
        }

        final Font fuente = menuFont(fontId);

        int maxWidth = 8;
        for (int i = 0; i < values.length; ++i) {
            final int textWidth = fuente.stringWidth(values[i]);

            if (maxWidth < textWidth) {
                maxWidth = textWidth;
            }
        }

        newMenuItems[index] = values;
        newMenuLayout[index] = new int[] { fontId, command, option, maxWidth, fuente.getHeight() };

        menuItems = newMenuItems;
        menuLayout = newMenuLayout;
    }

    /**
     * Ignores fontId and returns the medium bold proportional font, so every entry has the same
     * height.
     */
    public final Font menuFont(int fontId) {
        return Font.getFont(64, 1, 0);
    }

    public final void resetMenuSelection() {
        setMenuSelection(0);
    }

    /**
     * Also switches to list mode (menuState 3).
     */
    public final void setMenuSelection(int index) {
        selectedItem = index;
        menuState = 3;
    }

    /**
     * Switches to paged text and counts how many entries from the top fit: an entry counts only
     * while the running height stays below menuHeight. With 16-pixel lines and menuHeight 100,
     * heights 16 to 96 fit and the seventh line (112) does not, so visibleItems is 6.
     */
    public final void layoutMenu() {
        menuState = 4;
        topItem = 0;
        visibleItems = 0;

        int accHeight = 0;
        for (int i = 0; i < menuLayout.length; i++) {
            accHeight += menuLayout[i][4];
            if (accHeight >= menuHeight) {
                break;
            }
            visibleItems++;
        }
    }

    /**
     * Applies one frame's input to the current menu mode and returns true when menuResult holds a
     * command for handleCommand. In list mode up and down wrap at both ends: with 6 entries, -1 at
     * entry 0 goes to 5 and +1 at 5 goes to 0. A select advances the entry's option index,
     * wrapping at its number of values, before reporting the command, so handleCommand reads the
     * new option through getMenuValue.
     */
    public final boolean navigateMenu(final int input, final boolean swipe) {
        if (menuState == 3) {
            if (input == -1 && selectedItem > 0) {
                --selectedItem;
                dirty = true;
            } else if (input ==  1 && selectedItem < menuLayout.length - 1) {
                ++selectedItem;
                dirty = true;
            } else if (input == -1 && selectedItem == 0) {
                selectedItem = menuLayout.length - 1;
                dirty = true;
            } else if (input ==  1 && selectedItem == menuLayout.length - 1) {
                selectedItem = 0;
                dirty = true;
            }
            if (swipe) {
                if (++menuLayout[selectedItem][2] == menuItems[selectedItem].length)
                    menuLayout[selectedItem][2] = 0;
                menuResult = menuLayout[selectedItem][1];
                dirty = true;
                return true;
            }
        }

        // Scroll mode moves the text up one pixel per frame and ends with the exit command once it
        // has moved past scrollLimit; a select ends it with -3, which handleCommand treats like
        // -2.
        if (menuState == 2) {
            scrollY--;
            if (scrollY < -scrollLimit) {
                menuResult = -2; // exit command
                return true;
            }
            if (swipe) {
                menuResult = -3;
                return true;
            }
        } else if (menuState == 4 && (swipe || input != 0)) {
            topItem += visibleItems;
            visibleItems = 0;

            int accHeight = 0;

            while (topItem < menuLayout.length && menuItems[topItem][0] == " ") {
                topItem++;
            }

            for (int i = topItem; i < menuLayout.length; i++) {
                accHeight += menuLayout[i][4];
                if (accHeight >= menuHeight) {
                    break;
                }
                visibleItems++;
            }

            // trim trailing empty lines
            int j = topItem + visibleItems - 1;
            // The loop stops at topItem, so a page keeps its first entry.
            while (j > topItem) {
                if (menuItems[j--][0] != " ") {
                    break;
                }

                visibleItems--;
            }

            // No entries left means the last page was passed, so the exit command closes the text.
            if (visibleItems == 0) {
                menuResult = -2;
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Option index of the selected entry, e.g. 0 or 1 for the sound entry after a select has
     * cycled it.
     */
    public final int getMenuValue() {
        return menuLayout[selectedItem][2];
    }

    /**
     * Draws the current menu screen with the canvas helpers: the main menu (screenType 0) gets the
     * logo and a bobbing arrow, other screens a fill with the background tiled at offsets given by
     * animFrame, which runs 0 to 15. The entries are then drawn according to menuState.
     */
    public final void paintScreen(final Graphics g) {
        if (done) return;

        g.setClip(0, 0, gameCanvas.viewWidth, gameCanvas.viewHeight);
        if (screenType == 0) {
            if (logoImage != null) {
                gameCanvas.fillScreen(0xFFFFFF);
                gameCanvas.drawCentered(logoImage);
            }
            // The arrow rests 2 pixels in from the bottom-right corner and sits 5 - frameCounter
            // pixels above that, so it bobs with the six-step frame counter.
            gameCanvas.drawImageAt(arrowImage, gameCanvas.viewWidth - arrowImage.getWidth() - 2, gameCanvas.viewHeight - arrowImage.getHeight() - 2 - (5 - frameCounter));
        }
        else {
            gameCanvas.fillScreen(0xFFFFFF);

            if (background != null) gameCanvas.drawTiled(background, animFrame, animFrame);
        }

        animFrame++;
        if (animFrame > 15) animFrame = 0;

        font = menuFont(0);
        g.setFont(font);

        switch (menuState)
        {
            case 2: { // scroll
                int footY = scrollY;
                for (int i = 0; i < menuItems.length; i++) {
                    drawMenuText(g, 0, menuItems[i][0], 0, footY);
                    footY += menuLayout[i][4];
                }
                break;
            }

            case 3: { // menu
                // calculate Y of first row
                final int count = menuItems.length;
                final int h = font.getHeight();
                // Spaces the entries with equal gaps above, between and below: with a 208-pixel
                // view and 4 entries of 16 pixels, offset is (208 - 64) / 5 = 28 and rows start at
                // 28, 72, 116 and 160.
                int offset = (gameCanvas.viewHeight - count * h) / (count + 1);
                int i = offset;

                if (editMode == 1) { // This is for cars
                    // Car images are loaded once, one per menu entry as "/car_1.png" upward; a
                    // missing image stays null and is not drawn.
                    if (carImages == null) {
                        carImages = new Image[menuItems.length];
                        for (int resIdx = 0; resIdx < carImages.length; resIdx++) {
                            try {
                                carImages[resIdx] = Image.createImage("/car_" + (resIdx + 1) + ".png");
                            }
                            catch (Exception ex) {
                            }
                        }
                    }

                    if (selectedItem != lastSelection) {
                        carImage = null;
                        lastSelection = selectedItem;
                    }
                    carImage = carImages[selectedItem];
                    if (carImage != null) gameCanvas.drawCenteredAt(carImage, 0, 5);

                    // The selected entry's current option is drawn 8 pixels above the bottom edge,
                    // under the car picture.
                    drawMenuText(g, 0, menuItems[selectedItem][menuLayout[selectedItem][2]], 0, gameCanvas.viewHeight - font.getHeight() - 8);
                } else {
                    if (carImage != null) {
                        carImage = null;
                        System.gc();
                    }

                    if (screenType == 0) { // special main menu
                        // A new selection restarts the slide-in, so each label animates when it
                        // appears.
                        if (selectedItem != lastSelection) {
                            fadeStep = 0;
                            lastSelection = selectedItem;
                        }

                        String s = menuItems[selectedItem][menuLayout[selectedItem][2]];
                        s = new StringBuffer().append("> ").append(s).append(" <").toString();

                        // Centers the label on the middle of the bottom third: for a 208-pixel
                        // view and a 16-pixel font, 208 - 34 - 8 = 166.
                        final int menuY = (gameCanvas.viewHeight - ((gameCanvas.viewHeight / 3) >> 1) - (font.getHeight() >> 1));

                        // The three strips move 4, 3 and 2 pixels per tick; each is drawn at x and
                        // at x minus the view width, so the part that wraps off the right edge
                        // reappears from the left.
                        if (scrollBack != null) {
                            gameCanvas.drawImageAt(scrollBack,   (animTick*4)                      % gameCanvas.viewWidth, menuY - (scrollBack.getHeight() >> 1));
                            gameCanvas.drawImageAt(scrollBack,   (animTick*4)                      % gameCanvas.viewWidth - gameCanvas.viewWidth, menuY - (scrollBack.getHeight() >> 1));
                            gameCanvas.drawImageAt(scrollMiddle, (gameCanvas.viewWidth/7 + animTick*3) % gameCanvas.viewWidth, menuY);
                            gameCanvas.drawImageAt(scrollMiddle, (gameCanvas.viewWidth/7 + animTick*3) % gameCanvas.viewWidth - gameCanvas.viewWidth, menuY);
                            gameCanvas.drawImageAt(scrollFront,  (gameCanvas.viewWidth/3 + animTick*2)  % gameCanvas.viewWidth, menuY + (scrollFront.getHeight() >> 1));
                            gameCanvas.drawImageAt(scrollFront,  (gameCanvas.viewWidth/3 + animTick*2)  % gameCanvas.viewWidth - gameCanvas.viewWidth, menuY + (scrollFront.getHeight() >> 1));
                        }

                        drawMenuTextAt(g, 0, s, 0, menuY, false);
                    } else {
                        for (int j = 0; j < menuItems.length; j++) {
                            String sItem = menuItems[j][menuLayout[j][2]];
                            if (j == selectedItem)
                                sItem = "> "+ sItem +" <";
                            drawMenuTextAt(g, 0, sItem, 0, i, j == selectedItem);
                            i += offset + font.getHeight();
                        }
                    }
                }
                break;
            }

            // Paged text: the visible entries are centered vertically within menuHeight.
            case 4: { // visible mode
                int totalHeight = 0;
                for (int i = topItem; i < topItem + visibleItems; i++)
                    totalHeight += menuLayout[i][4];

                int y = (menuHeight - totalHeight) / 2;

                for (int i = topItem; i < topItem + visibleItems; i++) {
                    final String text = menuItems[i][0];
                    drawMenuText(g, 0, text, 0, y);
                    y += menuLayout[i][4];
                }
                break;
            }

            default:
            break;
        }
    }

    public final void drawMenuText(Graphics g, int x, String text, int layoutY, int y) {
        drawMenuTextAt(g, x, text, layoutY, y, false);
    }

    /**
     * The x argument is replaced by a position that centers the text in the menu area, and layoutY
     * is not used. Text gets four 1-pixel diagonal copies in the border color and then one copy on
     * top; until fadeStep reaches 5 all of it is shifted by (5 - fadeStep) * 2 pixels, 10 at step
     * 0, downward on the main menu and to the left elsewhere. Anchor 20 is TOP | LEFT.
     */
    public final void drawMenuTextAt(Graphics g, int x, String text, int layoutY, int yArg, boolean selected) {
        x = menuX + (menuWidth - font.stringWidth(text)) / 2;

        g.setClip(0, 0, gameCanvas.viewWidth, gameCanvas.viewHeight);

        // Writes the clamp back into the field, which doubles as the index into the six-entry
        // color tables.
        if (fadeStep > 4) fadeStep = 5; // max fade level

        // draw borders
        if (screenType == 0) {
            g.setColor(outlineColors[fadeStep]);
            g.drawString(text, x-1, yArg-1 + (5 - fadeStep) * 2, 20);
            g.drawString(text, x+1, yArg-1 + (5 - fadeStep) * 2, 20);
            g.drawString(text, x-1, yArg+1 + (5 - fadeStep) * 2, 20);
            g.drawString(text, x+1, yArg+1 + (5 - fadeStep) * 2, 20);
        } else {
            g.setColor(shadowColors[fadeStep]);
            g.drawString(text, x - 1 - (5 - fadeStep) * 2, yArg-1, 20);
            g.drawString(text, x + 1 - (5 - fadeStep) * 2, yArg-1, 20);
            g.drawString(text, x - 1 - (5 - fadeStep) * 2, yArg+1, 20);
            g.drawString(text, x + 1 - (5 - fadeStep) * 2, yArg+1, 20);
        }

        // hi-lite state
        if (selected) {
            g.setColor(brightColors[fadeStep]);
        } else {
            if (screenType == 0) {
                g.setColor(darkColors[5]);
            } else {
                g.setColor(darkColors[fadeStep]);
            }
        }

        if (screenType == 0) {
            g.drawString(text, x, yArg + (5 - fadeStep) * 2, 20);
        } else {
            g.drawString(text, x - (5 - fadeStep) * 2, yArg, 20);
        }
    }

    /**
     * Greedy wrap by pixel width: each line scans characters until their width reaches menuWidth,
     * remembering the last space, and breaks there; the space is dropped because the next line
     * starts after it. If no space was found, the line runs to the end of the current run of
     * characters from '0' upward, so such a word is not split. With 6-pixel characters and a
     * 60-pixel width, "the quick brown fox" becomes "the quick" and "brown fox".
     */
    public final String[] wrapText(final int fontId, final String txt) {
        String[] message = new String[0];
        int pos = 0, lineStart = 0, i = 0, l = 0;

        final Font font = this.menuFont(fontId);

        while (pos < txt.length()) {
            for (i = lineStart, l = 0; l < menuWidth;) {
                if (i == txt.length()) {
                    pos = i;
                    break;
                }

                char c = txt.charAt(i++);
                l += font.charWidth(c);

                if (c == ' ') {
                    pos = i - 1;
                }
            }

            if (pos - lineStart < 1) {
                while (i < txt.length() && txt.charAt(i) >= '0') {
                    ++i;
                }
                pos = i;
            }
            // adds the string to the list
            String[] tmpList = new String[message.length + 1];
            for (int j = 0; j < message.length; j++) {
                tmpList[j] = message[j];
            }
            message = tmpList;
            message[message.length - 1] = txt.substring(lineStart, pos);

            lineStart = pos + 1;
        }

        return message;
    }

    /**
     * Blocks the game thread, so no updates run meanwhile; updateIntro uses it for the fixed logo
     * and message pauses.
     */
    public final void waitFor(int delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (final Exception ex) {
        }
    }

    //---------------------------------------------------------- PREFERENCES
    // writes the given data, or reads the stored data when none is given
    public final byte[] readWritePrefs(byte[] data) {
        // Uses record 1 of the "prefs" store, creating the store if needed. Writing returns the
        // same array; reading returns null when the store has no record, and any exception returns
        // null in both modes.
        try {
            final RecordStore store = RecordStore.openRecordStore("prefs", true);
            if (data != null && data.length > 0) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            else if (store.getNumRecords() == 0) {
                data = null;
            }
            else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        }
        catch (final Exception ex) {
            return null;
        }
    }

    // asks for a player name for the selected slot
    public final void textEntry() {
        // Shows a box with the default name text[54], title text[55], a 15-character limit and one
        // OK command (type 4), and switches to STATE_NAME_ENTRY, for which updateState has no
        // case, so the loop idles until commandAction. selectedTrack and slotTrack are reset so
        // the new slot starts at track 0.
        savedState = state; //  actual state

        nameEntryActive = true;

        nameBox = null;

        System.gc();

        playerName = text[54][0];
        selectedTrack = 0;
        slotTrack = 0;

        nameBox = new TextBox(text[55][0], playerName, 15, 0);

        nameBox.addCommand(new Command(text[1][0], 4, 1));

        nameBox.setCommandListener(this);

        state = STATE_NAME_ENTRY;

        Display.getDisplay(this).setCurrent(nameBox);
    }

    /**
     * Any command on the name box accepts the name, stores it with track 0 in the selected slot,
     * saves, and goes to car selection.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        nameEntryActive = false;

        showScreen(6);
        // Line breaks become spaces, so the name stays on one menu line.
        playerName = nameBox.getString().replace('\n', ' ');
        slotNames[selectedSlot] = playerName;
        slotTracks[selectedSlot] = (byte)slotTrack;
        saveRecords();

        // textEntry is only called from the slot commands, which run while state is STATE_MENU, so
        // this keeps the car menu from showScreen(6) active.
        state = savedState;

        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * Runs the script one pendingAction step per call: logos and a message (0, 1, 5), the main
     * menu (10), loading a track (20, 21), the race loop (22), the in-race menu (25), the quit
     * message (30) and the results (40). Steps that open a menu switch state to STATE_MENU, so
     * this method runs again only after that menu is done. Steps 20 and 21 break out of the switch
     * to load the track and move on to 22.
     */
    public final void updateIntro() {
        switch (pendingAction) {
            case 0: {
                // Two logo frames of 2000 ms each; startIntro takes over the state until they have
                // been shown.
                startIntro(2, new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF }, 2000);
                pendingAction = 1;
                return;
            }
            case 1: {
                gameCanvas.setFillColor(0xFFFFFF);
                gameCanvas.setMessage(this.text[59][0], 0, 0, 0, 26);
                gameCanvas.requestRepaint();
                // Blocks 4 s with the message on screen.
                waitFor(4000);
                pendingAction = 5;
                return;
            }
            case 5: {
                // frameIndex is 2 after the two-frame intro, so this uses the third color of the
                // list.
                gameCanvas.setFillColor(this.logoColors[frameIndex]);
                gameCanvas.loadingImage = gameCanvas.loadImage("/Logo2.png");

                gameCanvas.requestRepaint();
                waitFor(this.logoDelay);

                pendingAction = 10;
                return;
            }
            case 10: {
                background = gameCanvas.loadImage("/background.png");
                // Whatever menu is up when done is set, the script resumes at step 20 and loads
                // the selected track.
                this.showScreen(0);
                pendingAction = 20;
                return;
            }
            case 20: {
                // The ++ after the switch then makes the step 22.
                pendingAction++;
                break;
            }
            case 21: {
                break;
            }
            case 22: {
                // A fresh press of soft key -1 during the race opens the in-race menu.
                if (softKey == -1 && prevSoftKey != -1) {
                    pendingAction = 25;
                    return;
                }

                // tickWait runs one updateRace frame and returns true only when a command has been
                // left in pendingCommand.
                if (!tickWait()) {
                    return;
                }
                // Back to step 21, which reloads the track on the next frame, unless the command
                // is 3, the quit item, which goes to step 30.
                pendingAction--;

                switch (pendingCommand) {
                    case 3: {
                        pendingAction = 30;
                        break;
                    }
                }

                pendingCommand = 0;
                return;
            }
            case 25: {
                // The in-race menu; its resume item (command 1) sets done, and the script returns
                // here to step 22 with the race state untouched.
                showScreen(1);
                pendingAction = 22;
                return;
            }
            case 30: {
                waiting = false;
                this.showScreen(15);
                pendingAction = 20;
                return;
            }
            case 40: {
                // Set by updateRace 2.5 s of race time after a career race ends; a crash counts as
                // fourth place and skips the classification.
                if (player.crashed) {
                    place = 4;
                    showScreen(10);
                    return;
                }
                // No break: after showScreen(9) control falls into default and returns.
                showScreen(9);
            }
            default: {
                return;
            }
        }

        // Reached only from steps 20 and 21.
        beginTrack();
        pendingCommand = 0;
        pendingAction++;
    }

    // loads system data, if no data then default values set
    public final void loadPreferences() {
        // Reads three bytes from the prefs store, or uses 1, 1, 0 when nothing is stored; byte 0
        // is sound and byte 1 vibration, and vibration is turned off afterwards whatever was
        // stored.
        prefsData = this.readWritePrefs(null);
        if (prefsData == null) {
            prefsData = new byte[] { 1, 1, 0 };
        }
        soundOn = (prefsData[0] != 0);
        vibrateOn = (prefsData[1] != 0);
        vibrateOn = false;
    }

    // saves data
    public final void savePreferences() {
        // prefsData must already hold the array from loadPreferences; only its first two bytes
        // change before it is written back.
        prefsData[0] = (byte)(this.soundOn ? 1 : 0);
        prefsData[1] = (byte)(this.vibrateOn ? 1 : 0);
        readWritePrefs(prefsData);
    }

    /**
     * Formats milliseconds as minutes, seconds and thousandths, each zero-padded: 65007 gives
     * "01:05:007" and 83456 gives "01:23:456". 0 means no time and gives dashes; minutes above 99
     * print more digits.
     */
    public final String formatTime(final long millis) {
        if (millis == 0L) {
            return "--:--:---";
        }
        final int minutes = (int)(millis / 60000L);
        final int seconds = (int)(millis / 1000L) % 60;
        final int fraction = (int)(millis % 1000L);
        final boolean padMinutes = minutes < 10;
        final boolean padSeconds = seconds < 10;
        final boolean padFractionTwice = fraction < 10;
        final boolean padFraction = fraction < 100;
        final StringBuffer sb = new StringBuffer();
        if (padMinutes) {
            sb.append("0");
        }
        sb.append(minutes);
        sb.append(":");
        if (padSeconds) {
            sb.append("0");
        }
        sb.append(seconds);
        sb.append(":");
        if (padFraction) {
            sb.append("0");
        }
        if (padFractionTwice) {
            sb.append("0");
        }
        sb.append(fraction);
        return sb.toString();
    }

    /**
     * Rebuilds the menu for the given screen number and hands control to the menu by setting state
     * to STATE_MENU. It first resets the per-screen flags, keeps the menu music going and sets the
     * menu area to the whole view. List screens end with resetMenuSelection (menuState 3), text
     * screens with layoutMenu (menuState 4).
     */
    public final void showScreen(final int screenType) {
        quitPending = false;

        if (screenType == 1) {
            pauseMenuShown = true;
        }
        else {
            pauseMenuShown = false;
        }

        logoImage = null;

        System.gc();

        // Resetting lastMusic lets playMusic restart the menu music on the main
        // menu.
        if (screenType == 0) lastMusic = -1;

        lastSelection = -1;

        // Starts the menu music only if something else was last played, so moving between menus
        // does not restart it.
        this.playMusic(this.menuMusic, 0);
        this.screenType = screenType;
        done = false;
        setMenuBounds(0, 0, gameCanvas.viewWidth, gameCanvas.viewHeight);

        switch (screenType) {
            case 0: { // Main menu
                try {
                    // A failed load leaves logoImage null, and paintScreen then skips the logo.
                    logoImage = Image.createImage("/Logo2.png");
                    if (scrollBack == null) {
                        scrollBack  = Image.createImage("/scroll0.png");
                        scrollMiddle = Image.createImage("/scroll1.png");
                        scrollFront = Image.createImage("/scroll2.png");
                    }
                    if (arrowImage == null) arrowImage = Image.createImage("/arrow.png");
                } catch (final Exception e) {
                    logoImage = null;
                }
                clearMenu();
                // Main menu commands: 30 career, 16 player count, 6 sound, 2 and 3 open text
                // screens 2 and 3, 39 exit.
                addOptionLine(0, this.text[0], 30);
                addOptionLine(0, this.text[13], 16);
                // The sound entry starts on option 1 when sound is on, so a select flips it before
                // command 6 reads it.
                addMenuEntry(0, this.text[2], 6, soundOn ? 1 : 0);
                addOptionLine(0, this.text[6], 2);
                addOptionLine(0, this.text[7], 3);
                addOptionLine(0, this.text[9], 39);
                resetMenuSelection();
                break;
            }

            case 1: { // menu
                clearMenu();
                // In-race menu: 1 resumes, 6 toggles sound, 34 shows text screen 14, 5 ends the
                // race.
                addOptionLine(0, this.text[1], 1);
                addMenuEntry(0, this.text[2], 6, soundOn ? 1 : 0);
                addOptionLine(0, this.text[6], 34);
                addOptionLine(0, this.text[8], 5);
                resetMenuSelection();
                break;
            }

            case 2: {
                // resultType 1 makes the exit command return to the main menu.
                resultType = 1;
                clearMenu();
                addTextLines(0, this.text[11]);
                layoutMenu();
                break;
            }

            case 3: {
                resultType = 1;
                clearMenu();
                addTextLines(0, this.text[12]);
                layoutMenu();
                break;
            }

            case 4: {
                clearMenu();
                // Commands 12 to 15 choose one to four turns.
                addOptionLine(0, this.text[15], 12);
                addOptionLine(0, this.text[16], 13);
                addOptionLine(0, this.text[17], 14);
                addOptionLine(0, this.text[18], 15);
                resetMenuSelection();
                break;
            }

            case 5: { // save slots
                clearMenu();
                for (int i = 0; i < 4; ++i) {
                    // Commands 26 to 29 select slots 0 to 3.
                    addTextEntry(0, " - " + this.slotNames[i] + " -", 26 + i);
                }

                resetMenuSelection();
                break;
            }

            case 6: { // car selection
                // editMode 1 makes paintScreen show the picture of the selected car; commands 23,
                // 24, 35 and 36 choose cars 0 to 3.
                editMode = 1;
                lastSelection = -1;
                clearMenu();
                addOptionLine(0, this.text[56], 23);
                addOptionLine(0, this.text[57], 24);
                addOptionLine(0, this.text[56], 35);
                addOptionLine(0, this.text[57], 36);
                resetMenuSelection();
                break;
            }

            case 7: { // track selection
                clearMenu();
                // Commands 17 to 22 choose tracks 0 to 5; each track's name is at an odd text
                // index and its intro at the next even one.
                addOptionLine(0, this.text[19], 17);
                addOptionLine(0, this.text[21], 18);
                addOptionLine(0, this.text[23], 19);
                addOptionLine(0, this.text[25], 20);
                addOptionLine(0, this.text[27], 21);
                addOptionLine(0, this.text[29], 22);
                resetMenuSelection();
                break;
            }

            case 8: { // track introduction
                clearMenu();
                int introText = 0;
                switch (selectedTrack) {
                    case 0: {
                        introText = 20;
                        break;
                    }
                    case 1: {
                        introText = 22;
                        break;
                    }
                    case 2: {
                        introText = 24;
                        break;
                    }
                    case 3: {
                        introText = 26;
                        break;
                    }
                    case 4: {
                        introText = 28;
                        break;
                    }
                    case 5: {
                        introText = 30;
                        break;
                    }
                }

                // "0" in the text is replaced by the player name
                int markerPos = 0;
                String intro = null;
                // Only the first "0" is replaced: "Go 0!" with the name "Player 1" gives "Go
                // Player 1!".
                if ((markerPos = this.text[introText][0].indexOf("0")) >= 0) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(this.text[introText][0].substring(0, markerPos));
                    sb.append(playerName);
                    sb.append(this.text[introText][0].substring(markerPos + 1));
                    intro = sb.toString();
                }
                else {
                    intro = this.text[introText][0];
                }

                addWrappedText(0, intro);
                // Makes the exit command open the pre-race page next.
                needTrackLoad = 1;

                layoutMenu();
                break;
            }

            case 9: { // race classification
                // random rival names, no name twice
                final int[] rivalNames = new int[carCount];
                // Repeats a draw until it differs from all earlier ones, so carCount distinct
                // values from 0 to 4 result; carCount must not exceed 5 or the loop never ends.
                for (int i = 0; i < rivalNames.length; i++) {
                    boolean unique = false;
                    while (!unique) {
                        final int name = nextRandom(5);
                        unique = true;
                        for (int j = 0; j < i && unique; j++) {
                            if (rivalNames[j] == name) {
                                unique = false;
                            }
                        }
                        rivalNames[i] = name;
                    }
                }

                clearMenu();
                showingResults = 1;

                boolean playerPrinted = false;
                // place must be 1 to allCars.length; the car in the player's finishing row gets
                // the player's segment.
                int playerIndex = place - 1;
                int rivalTime = 0;

                allCars[playerIndex].segment = player.segment;

                // Separates cars that share the player's segment: for a tie ahead, every car up to
                // that one moves 2 forward; for a tie behind, that car and all after it move 2
                // back. With segments 12, 10, 10, 8 and the player third, the first two become 14
                // and 12.
                for (int i = 0; i < allCars.length; i++) {
                    if (i < playerIndex && allCars[i].segment == allCars[playerIndex].segment) {
                        for (int j = 0; j <= i; j++) {
                            allCars[j].segment += 2;
                        }
                    }
                    if (i > playerIndex && allCars[i].segment == allCars[playerIndex].segment) {
                        for (int j = i; j < allCars.length; j++) {
                            allCars[j].segment -= 2;
                        }
                    }
                }

                // Forces a strictly falling order, each car at least one segment behind the one
                // before: 14, 14, 10 becomes 14, 13, 10.
                int previousSegment = allCars[0].segment;
                for (int i = 1; i < allCars.length; i++) {
                    int segment = allCars[i].segment;
                    if (previousSegment - segment < 1) {
                        segment = previousSegment - 1;
                    }
                    allCars[i].segment = segment;
                    previousSegment = segment;
                }

                for (int i = 0; i < allCars.length; i++) {
                    if (i == playerIndex) {
                        addWrappedText(0, new StringBuffer().append(String.valueOf(place)).append(" - ").append(playerName).toString());
                        addWrappedText(0, this.formatTime(finishTime));
                        playerPrinted = true;
                    }
                    else {
                        // Rows after the player use the previous name index, since the player
                        // takes one row; that keeps k below carCount.
                        int k = i;
                        if (playerPrinted) {
                            k--;
                        }

                        int rivalName;

                        rivalName = rivalNames[k];

                        // Tracks 3 to 5 use the second set of five names.
                        if (selectedTrack > 2) {
                            rivalName += 5;
                        }

                        addWrappedText(0, new StringBuffer().append(String.valueOf(i + 1)).append(" - ").append(String.valueOf(text[37 + rivalName][0])).toString());
                        if (i < playerIndex) {
                            // Each segment of gap is worth 350 ms plus 1 to 35 ms from nextRandom:
                            // with segments 14 against 10 and finishTime 81400, the leader shows
                            // 81400 - 1400 - r.
                            final int gap = allCars[i].segment - allCars[playerIndex].segment;

                            rivalTime = (int)finishTime - gap * 350 - (nextRandom(35) + 1);
                        }

                        if (i > playerIndex) {
                            final int gap = allCars[playerIndex].segment - allCars[i].segment;

                            rivalTime = (int)(finishTime + gap * 350 + (nextRandom(35) + 1));
                        }

                        addWrappedText(0, formatTime(rivalTime));
                    }
                }
                layoutMenu();

                break;
            }

            case 10: { // podium
                System.out.println("showing results!!");
                // Non-zero while the podium is up; the exit command then updates the slot on a win
                // and opens screen 11.
                resultsShown = 1;
                // Frees the track and the section table, so a new race must go through loadTrack.
                logMemory();
                clearMenu();
                if (player.crashed) {
                    addTextLines(0, text[34]);
                }
                else {
                    switch (place) {
                        case -1: {
                            addTextLines(0, text[34]);
                            break;
                        }
                        case 1: {
                            // Winning the last track (5) shows its own text.
                            if (selectedTrack == 5) {
                                addTextLines(0, text[66]);
                                break;
                            }
                            addTextLines(0, text[31]);
                            break;
                        }
                        case 2: {
                            addTextLines(0, text[32]);
                            break;
                        }
                        case 3:
                        case 4: {
                            addTextLines(0, text[33]);
                            break;
                        }
                    }
                }
                layoutMenu();
                break;
            }

            case 11: {
                clearMenu();
                // Command 32 opens the intro of selectedTrack, which a win has already advanced;
                // only its label depends on whether the player won.
                if (place == 1) {
                    addOptionLine(0, text[48], 32);
                } else addOptionLine(0, text[52], 32);

                addOptionLine(0, text[50], 31);
                resetMenuSelection();
                break;
            }

            case 12: { // selected slot is in use
                clearMenu();
                // Command 32 goes to the intro of the slot's saved track; command 33 clears the
                // slot.
                addOptionLine(0, this.text[1], 32);
                addOptionLine(0, text[53], 33);
                resetMenuSelection();
                break;
            }

            case 13: { // before the race starts
                // Loads the section table for the selected track; the exit command on this page
                // sets done and the script starts the race.
                needTrackLoad = 0;
                loadSectorTable(trackPath(this.selectedTrack));
                clearMenu();
                addWrappedText(0, " ");
                // launchState 2 makes the next exit command finish the menu with done.
                launchState = 2;
                layoutMenu();
                break;
            }

            case 14: {
                resultType = 2;
                clearMenu();
                addTextLines(0, this.text[11]);
                layoutMenu();
                break;
            }

            case 15: {
                logMemory();
                // Makes the exit command return to the main menu.
                quitMessageShown = 1;
                clearMenu();
                addTextLines(0, this.text[5]);
                layoutMenu();
                break;
            }

            case 16: { // exit screen
                clearMenu();
                resultType = 1;
                // The next exit command stops the game loop and with it the MIDlet.
                quitPending = true;
                addTextLines(0, this.text[61]);
                layoutMenu();
                break;
            }

            default: {
                break;
            }
        }

        // Every screen hands control to the menu input handler; updateIntro runs again only after
        // done is set.
        state = STATE_MENU;
    }

    /**
     * Carries out a menu command. -2 and -3 mean the screen was left: the flags set by showScreen
     * are checked in a fixed order, each cleared when used, and the first set one decides the next
     * screen. Commands that break out of the switch (0, 1 and an exit with no flag set) close the
     * menu with done, which returns control to updateIntro.
     */
    public final void handleCommand(final int command) {
        // Clears the soft key here and in the canvas so the next screen starts without a pressed
        // soft key, and resets fadeStep so its text slides in.
        softKey = 0;
        gameCanvas.softKey = 0;
        pauseMenuShown = false;
        fadeStep = 0;
        switch (command) {
            case -3:
            case -2: {
                if (quitPending) {
                    exiting = true;
                    return;
                }
                if (quitMessageShown == 1) {
                    quitMessageShown = 0;
                    showScreen(0); // menu
                    return;
                }
                if (resultType == 1) {
                    resultType = 0;
                    showScreen(0);
                    return;
                }
                if (resultType == 2) {
                    resultType = 0;
                    showScreen(1);
                    return;
                }
                if (showingResults != 0) {
                    showingResults = 0;
                    showScreen(10);
                    return;
                }
                if (resultsShown != 0) {
                    resultsShown = 0;
                    if (place == 1) {
                        // A win moves the slot to the next track and saves it, so the next intro
                        // and a later resume use that track.
                        selectedTrack++;
                        // Winning the last track keeps selectedTrack at 5 and returns to the main
                        // menu without saving.
                        if (selectedTrack == 6) {
                            selectedTrack = 5;
                            pendingAction = 20;
                            showScreen(0);
                            return;
                        }
                        slotTracks[selectedSlot] = (byte)selectedTrack;
                        saveRecords();
                    }
                    pendingAction = 20;

                    showScreen(11);
                    return;
                }
                if (needTrackLoad == 1) {
                    needTrackLoad = 0;
                    showScreen(13);
                    return;
                }
                if (launchState == 2) {
                    launchState = 1;
                    done = true;
                    waiting = false;
                    return;
                }
                break;
            }
            case 0:
            case 1: {
                break;
            }

            case 2: {
                showScreen(2);
                return;
            }
            case 3: {
                showScreen(3);
                return;
            }
            case 4: {
                exiting = true;
                return;
            }
            case 5: {
                done = true;
                pendingCommand = 3;
                return;
            }
            case 6: { // turning music on or off
                // navigateMenu has already cycled the option, so 1 means sound on.
                soundOn = (this.getMenuValue() != 0);
                if (!soundOn) {
                    // Clearing lastMusic lets playMusic restart the music when sound comes back
                    // on.
                    this.lastMusic = -1;
                    gameCanvas.stopTrack();
                    return;
                }
                this.playMusic(this.menuMusic, 0);
                return;
            }
            case 7: {
                vibrateOn = (this.getMenuValue() != 0);
                if (vibrateOn) {
                    return;
                }
                return;
            }
            // Cases 11 to 15 set up the player-count modes: no AI cars, ghost recording on,
            // playerSlots turns with their best laps cleared, then car selection.
            case 11: {
                carCount = 0;
                humanMode = 1;
                playerSlots = 1;
                bestLapTimes[0] = 0;
                carIndex = 0;
                showScreen(6);
                return;
            }
            case 12: {
                carCount = 0;
                humanMode = 1;
                playerSlots = 1;
                bestLapTimes[0] = 0;
                carIndex = 0;
                showScreen(6);
                return;
            }
            case 13: {
                carCount = 0;
                humanMode = 1;
                playerSlots = 2;
                bestLapTimes[0] = 0;
                bestLapTimes[1] = 0;
                carIndex = 0;
                showScreen(6);
                return;
            }
            case 14: {
                carCount = 0;
                humanMode = 1;
                playerSlots = 3;
                bestLapTimes[0] = 0;
                bestLapTimes[1] = 0;
                bestLapTimes[2] = 0;
                carIndex = 0;
                showScreen(6);
                return;
            }
            case 15: {
                carCount = 0;
                humanMode = 1;
                playerSlots = 4;
                bestLapTimes[0] = 0;
                bestLapTimes[1] = 0;
                bestLapTimes[2] = 0;
                bestLapTimes[3] = 0;
                carIndex = 0;
                showScreen(6);
                return;
            }
            case 16: {
                mode = 0;
                showScreen(4);
                return;
            }
            case 17: {
                selectedTrack = 0;
                // In mode 0 the track goes straight to the pre-race page; in mode 1 it first shows
                // its intro.
                switch (mode) {
                    case 0: {
                        showScreen(13);
                        break;
                    }
                    case 1: {
                        showScreen(8);
                        break;
                    }
                }
                return;
            }
            case 18: {
                selectedTrack = 1;
                switch (mode) {
                    case 0: {
                        showScreen(13);
                        break;
                    }
                    case 1: {
                        showScreen(8);
                        break;
                    }
                }
                return;
            }
            case 19: {
                selectedTrack = 2;
                showScreen(8);
                switch (mode) {
                    case 0: {
                        showScreen(13);
                        break;
                    }
                    case 1: {
                        showScreen(8);
                        break;
                    }
                }
                return;
            }
            case 20: {
                selectedTrack = 3;
                showScreen(8);
                switch (mode) {
                    case 0: {
                        showScreen(13);
                        break;
                    }
                    case 1: {
                        showScreen(8);
                        break;
                    }
                }
                return;
            }
            case 21: {
                selectedTrack = 4;
                showScreen(8);
                switch (mode) {
                    case 0: {
                        showScreen(13);
                        break;
                    }
                    case 1: {
                        showScreen(8);
                        break;
                    }
                }
                return;
            }
            case 22: {
                selectedTrack = 5;
                switch (mode) {
                    case 0: {
                        showScreen(13);
                        break;
                    }
                    case 1: {
                        showScreen(8);
                        break;
                    }
                }
                return;
            }
            // Commands 23, 24 and 35 to 38 pick cars 0 to 5; in career mode the choice is stored
            // in the slot and the track intro follows, otherwise track selection.
            case 23: {
                editMode = 0;
                selectedCar = 0;
                if (mode == 1) {
                    slotCars[selectedSlot] = (byte)selectedCar;
                    showScreen(8);
                    return;
                }
                showScreen(7);
                return;
            }
            case 24: {
                editMode = 0;
                selectedCar = 1;
                if (mode == 1) {
                    slotCars[selectedSlot] = (byte)selectedCar;
                    showScreen(8);
                    return;
                }
                showScreen(7);
                return;
            }
            case 25: {
                showScreen(5);
                return;
            }
            case 26: {
                selectedSlot = 0;
                playerName = slotNames[0];
                // An unused slot (name "-----") asks for a name first; a used one offers continue
                // or clear.
                selectedTrack = slotTracks[0];
                selectedCar = slotCars[0];
                if (playerName.compareTo("-----") == 0) {
                    textEntry();
                    return;
                }
                showScreen(12);
                return;
            }

            case 27: {
                selectedSlot = 1;
                playerName = slotNames[1];
                selectedTrack = slotTracks[1];
                selectedCar = slotCars[1];
                if (playerName.compareTo("-----") == 0) {
                    textEntry();
                    return;
                }
                showScreen(12);
                return;
            }

            case 28: {
                selectedSlot = 2;
                playerName = slotNames[2];
                selectedTrack = slotTracks[2];
                selectedCar = slotCars[2];
                if (playerName.compareTo("-----") == 0) {
                    textEntry();
                    return;
                }
                showScreen(12);
                return;
            }

            case 29: {
                selectedSlot = 3;
                playerName = slotNames[3];
                selectedTrack = slotTracks[3];
                selectedCar = slotCars[3];
                if (playerName.compareTo("-----") == 0) {
                    textEntry();
                    return;
                }
                showScreen(12);
                return;
            }

            case 30: {
                // Career: 3 AI cars, no ghost and playerSlots 0, so updateRace ends the race after
                // one run.
                carCount = 3;
                humanMode = 0;
                mode = 1;
                playerSlots = 0;
                carIndex = 0;
                ghostRecorder = null;
                showScreen(5);
                return;
            }
            case 31: {
                showScreen(0);
                return;
            }
            case 32: {
                showScreen(8);
                return;
            }
            case 33: {
                // Only the arrays change; the store is written at the next saveRecords.
                slotNames[selectedSlot] = "-----";
                slotTracks[selectedSlot] = 0;
                selectedTrack = 0;
                slotTrack = 0;
                showScreen(5);
                return;
            }
            case 34: {
                showScreen(14);
                return;
            }
            case 35: {
                editMode = 0;
                selectedCar = 2;
                if (mode == 1) {
                    slotCars[selectedSlot] = (byte)selectedCar;
                    showScreen(8);
                    return;
                }
                showScreen(7);
                return;
            }
            case 36: {
                editMode = 0;
                selectedCar = 3;
                if (mode == 1) {
                    slotCars[selectedSlot] = (byte)selectedCar;
                    showScreen(8);
                    return;
                }
                showScreen(7);
                return;
            }
            case 37: {
                editMode = 0;
                selectedCar = 4;
                if (mode == 1) {
                    slotCars[selectedSlot] = (byte)selectedCar;
                    showScreen(8);
                    return;
                }
                showScreen(7);
                return;
            }
            case 38: {
                editMode = 0;
                selectedCar = 5;
                if (mode == 1) {
                    slotCars[selectedSlot] = (byte)selectedCar;
                    showScreen(8);
                    return;
                }
                showScreen(7);
                return;
            }
            case 39: {
                showScreen(16);
                return;
            }
            default: {
                return;
            }
        }
        // Reached by commands 0 and 1 and by exits with no flag set: the menu closes and lastMusic
        // is cleared so the race music starts again.
        launchState = 0;
        done = true;

        lastMusic = -1;
    }

    public final void beginTrack() {
        startTrack();
    }

    /**
     * Runs one race frame and returns false, or returns true without running it when a command is
     * waiting.
     */
    public final boolean tickWait() {
        if (pendingCommand != 0) {
            return true;
        }
        waiting = true;
        updateRace();
        return false;
    }

    // loads the track file and converts its coordinates to the engine's scale
    public final void prepareTrack(final String path) {
        System.out.println("Loading track");
        track = null;
        System.gc();
        readTrackFile(path);
        for (int i = 0; i < track.trackSections.length; i++) {
            final TrackSection piece = track.trackSections[i];
            if (piece != null) {
                for (int j = 0; j < piece.polygons.length; j += 9) {
                    final int flags = piece.polygons[j + 7];
                    if ((flags & 0x2) != 0x0) {
                        piece.polygons[j + 2] = -1200;
                        piece.polygons[j] = -1200;
                    }
                    if ((flags & 0x4) != 0x0) {
                        piece.polygons[j + 3] = 1200;
                        piece.polygons[j + 1] = 1200;
                    }
                    piece.polygons[j] -= 200;
                    piece.polygons[j + 1] -= 200;
                    piece.polygons[j + 2] -= 200;
                    piece.polygons[j + 3] -= 200;
                    piece.polygons[j] <<= 8;
                    piece.polygons[j + 1] <<= 8;
                    piece.polygons[j + 2] <<= 8;
                    piece.polygons[j + 3] <<= 8;
                    piece.polygons[j] /= 6;
                    piece.polygons[j + 1] /= 6;
                    piece.polygons[j + 2] /= 6;
                    piece.polygons[j + 3] /= 6;
                    // Track polygon values 4 and 5 become v * 65536 / 140, so 140 maps to 65536;
                    // the shift overflows for magnitudes of 32768 or more.
                    piece.polygons[j + 4] <<= 16;
                    piece.polygons[j + 4] /= 140;
                    piece.polygons[j + 5] <<= 16;
                    piece.polygons[j + 5] /= 140;
                }
                // Line records are 6 ints: 0 and 2 get the coordinate rule, 1 and 3 the * 65536 /
                // 140 rule.
                for (int j = 0; j < piece.lines.length; j += 6) {
                    piece.lines[j] -= 200;
                    piece.lines[j + 2] -= 200;
                    piece.lines[j] <<= 8;
                    piece.lines[j + 2] <<= 8;
                    piece.lines[j] /= 6;
                    piece.lines[j + 2] /= 6;
                    piece.lines[j + 1] <<= 16;
                    piece.lines[j + 3] <<= 16;
                    piece.lines[j + 1] /= 140;
                    piece.lines[j + 3] /= 140;
                }
            }
        }
        for (int j = 0; j < track.scenery.length; j++) {
            final TrackSection piece = track.scenery[j];
            if (piece != null) {
                for (int k = 0; k < piece.polygons.length; k += 9) {
                    piece.polygons[k] -= 200;
                    piece.polygons[k + 1] -= 200;
                    piece.polygons[k + 2] -= 200;
                    piece.polygons[k + 3] -= 200;
                    piece.polygons[k] <<= 8;
                    piece.polygons[k + 1] <<= 8;
                    piece.polygons[k + 2] <<= 8;
                    piece.polygons[k + 3] <<= 8;
                    piece.polygons[k] /= 6;
                    piece.polygons[k + 1] /= 6;
                    piece.polygons[k + 2] /= 6;
                    piece.polygons[k + 3] /= 6;
                    // Scenery uses another rule for values 4 and 5: (v - 140) >> 2, so 140 becomes
                    // 0 and 540 becomes 100.
                    piece.polygons[k + 4] -= 140;
                    piece.polygons[k + 5] -= 140;
                    piece.polygons[k + 4] >>= 2;
                    piece.polygons[k + 5] >>= 2;
                }
                for (int k = 0; k < piece.lines.length; k += 6) {
                    piece.lines[k] -= 200;
                    piece.lines[k + 2] -= 200;
                    piece.lines[k] <<= 8;
                    piece.lines[k + 2] <<= 8;
                    piece.lines[k] /= 6;
                    piece.lines[k + 2] /= 6;
                    piece.lines[k + 1] -= 140;
                    piece.lines[k + 3] -= 140;
                    piece.lines[k + 1] >>= 2;
                    piece.lines[k + 3] >>= 2;
                }
            }
        }
    }

    /**
     * Reads a count and then, per entry, two ints and a signed byte into trackData, three slots
     * per entry. On an exception the message is printed and trackData is null or partly filled.
     */
    public final void loadSectorTable(final String path) {
        System.out.println("pre-loading :: " + path);
        trackData = null;
        System.gc();
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            final DataInputStream dis = new DataInputStream(resourceAsStream);
            final int numSegs = dis.readInt();
            trackData = new int[numSegs * 3];
            for (int i = 0; i < numSegs; ++i) {
                trackData[i * 3 + 0] = dis.readInt();
                trackData[i * 3 + 1] = dis.readInt();
                trackData[i * 3 + 2] = dis.readByte();
            }
            resourceAsStream.close();
        }
        catch (final Exception ex) {
            System.out.println("exception == " + ex.getMessage());
        }
        System.gc();
    }

    /**
     * Parses the track resource in this order: point count and points of two ints and an id byte,
     * the section table, the section order, a block of ints that is read and dropped, the scenery
     * table and the scenery order. Each table starts with two bytes whose sum sizes the array, the
     * second counting the entries that follow; each entry is an index byte, a short count of
     * polygon ints and a short count of line ints. Counts and indexes are signed bytes, so they
     * must stay below 128.
     */
    public final void readTrackFile(final String file) {
        track = new Track();
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(file);
            final DataInputStream dis = new DataInputStream(resourceAsStream);
            int elements = dis.readInt();
            for (int i = 0; i < elements; i++) {
                final int coordX = dis.readInt();
                final int coordY = dis.readInt();
                final byte id = dis.readByte();
                track.addPoint(coordX, coordY, id);
            }
            final int spareSections = dis.readByte();
            final int sectionCount = dis.readByte();
            elements = spareSections + sectionCount;
            track.trackSections = new TrackSection[elements];
            // Entries go to the index they name, so slots never named stay null; prepareTrack
            // skips null pieces.
            for (int i = 0; i < sectionCount; i++) {
                final int sectionIndex = dis.readByte();
                elements = dis.readShort();
                final int[] polygons = new int[elements];
                for (int j = 0; j < polygons.length; j++) {
                    polygons[j] = dis.readInt();
                }
                elements = dis.readShort();
                final int[] lines = new int[elements];
                for (int j = 0; j < lines.length; j++) {
                    lines[j] = dis.readInt();
                }
                final TrackSection section = new TrackSection(polygons, lines);
                track.trackSections[sectionIndex] = section;
            }

            elements = dis.readInt();
            track.sectionOrder = new byte[elements];
            for (int k = 0; k < track.sectionOrder.length; k++) {
                track.sectionOrder[k] = dis.readByte();
            }
            elements = dis.readInt();
            System.out.println("----" + elements);
            while (elements > 0) {
                dis.readInt();
                elements--;
            }
            //-----------------------------------------------------------
            final int spareScenery = dis.readByte();
            final int sceneryCount = dis.readByte();
            track.scenery = null;
            System.gc();
            track.scenery = new TrackSection[spareScenery + sceneryCount];
            for (int l = 0; l < sceneryCount; l++) {
                final int sceneryIndex = dis.readByte();
                elements = dis.readShort();
                final int[] polygons = new int[elements];
                for (int j = 0; j < polygons.length; j++) {
                    polygons[j] = dis.readInt();
                }
                elements = dis.readShort();
                final int[] lines = new int[elements];
                for (int j = 0; j < lines.length; j++) {
                    lines[j] = dis.readInt();
                }
                final TrackSection piece = new TrackSection(polygons, lines);
                track.scenery[sceneryIndex] = piece;
            }
            final int sceneryOrderLength = dis.readInt();
            track.sceneryOrder = new byte[sceneryOrderLength];
            for (int index = 0; index < track.sceneryOrder.length; index++) {
                track.sceneryOrder[index] = dis.readByte();
            }
            dis.close();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        // These run even if reading threw, and on the raw values before prepareTrack rescales
        // them.
        track.build();
        track.prepare();
        System.out.println("Updated track.. all ok");
    }

    /**
     * Publishes this object in Game.instance before the track and cars are created.
     */
    public final void startTrack() {
        Game.instance = this;
        loadTrack(this.selectedTrack);
    }

    /**
     * Maps track numbers 0 to 5 to resources; any other number gives an empty path.
     */
    private final String trackPath(int trackIndex) {
        String path = "";
        switch (trackIndex) {
            case 0: {
                path = "/A1-ring.trk";
                break;
            }
            case 1: {
                path = "/Catalunya.trk";
                break;
            }
            case 2: {
                path = "/Nurburgring.trk";
                break;
            }
            case 3: {
                path = "/Kyalami.trk";
                break;
            }
            case 4: {
                path = "/Road_America.trk";
                break;
            }
            case 5: {
                path = "/manthorp_park.trk";
                break;
            }
        }

        return path;
    }

    /**
     * Loads and rescales the track, picks the horizon images, creates carCount AI cars and the
     * player, orders them in allCars, sets up the ghost recorder in human mode and places everyone
     * through resetRace. The whole car set is replaced, so it must run before updateRace uses
     * player or aiCars.
     */
    public final void loadTrack(int trackNumber) {
        trackData = null;
        System.gc();
        this.prepareTrack(trackPath(trackNumber));
        trackIndex = trackNumber;
        try {
            System.gc();
            // Horizon images alternate by track parity: tracks 0, 2 and 4 use horizon_1, tracks 1,
            // 3 and 5 horizon_2.
            gameCanvas.worldRenderer.hillImage = Image.createImage("/horizon_" + (trackNumber % 2 + 1) + ".png");
            System.gc();
            // trackNumber % 1 is always 0, so every track uses sky_1.png.
            gameCanvas.worldRenderer.horizonImage = Image.createImage("/sky_" + (trackNumber % 1 + 1) + ".png");
            System.gc();
        }
        catch (Exception ex) {
        }

        aiCars = new AiCar[carCount];
        for (int j = 0; j < carCount; j++) {
            // j + 1 << 7 groups as (j + 1) << 7, so the three career cars get 128, 256 and 384,
            // and 150, 158 and 166 as the third argument.
            aiCars[j] = new AiCar(null, j + 1 << 7, 150 + j * 8);
            // Rivals use the model two after the player's car, wrapping at 4: car 0 gives 2, car 3
            // gives 1.
            aiCars[j].model = (selectedCar + 2) % 4;
        }

        player = new Car(null);
        player.track = track;
        allCars = new Car[aiCars.length + 1];
        sortCars();

        for (int j = 0; j < aiCars.length; j++) {
            aiCars[j].track = track;
        }

        if (this.humanMode != 0) {
            ghostRecorder = new GhostRecorder(track);
            ghostRecorder.model = (selectedCar + 2) % 4;
            lastRecordTime = 0L;
        }

        bestTime = 0L;
        resetRace();
    }

    /**
     * Puts the player and the AI cars on the grid and resets the race timers for a new race or the
     * next turn; with timeOffset at -4000, input is ignored for 26 frames of 149 ms.
     */
    public final void resetRace() {
        if (mode == 1) {
            slotTrack = selectedTrack;
        }
        gridPosition = gridPositions[selectedTrack];
        raceTime = 0L;
        timeOffset = -4000;
        bestLapBlink = 0;
        lapTime = 0L;
        raceOver = 0;
        elapsed = 0;
        player.speed = 0;
        player.lateral = 0;
        player.model = selectedCar;
        showingResults = 0;
        player = new Car(null);
        player.track = track;
        player.position = gridPosition;
        player.lateral = -3072;
        lapCounter = 0;
        // Not yet a section number; the first updateRace frame finds it far from currentSection
        // and sets it to currentSection - 1.
        checkpoint = gridPosition - 1;
        player.placeOnTrack();
        player.lastPosition = player.position;
        player.prevPosition = player.position;
        player.collisionTimer = 0;
        player.crashed = false;
        if (ghostRecorder != null) {
            ghostRecorder.reset();
        }

        for (int j = 0; j < aiCars.length; j++) {
            aiCars[j].speed = 0;
            aiCars[j].lateral = 0;
            // AI cars start ahead of the player, 358 units for the first and 128 more for each
            // next one, on alternating sides: with gridPosition 2560 they sit at 2918, 3046 and
            // 3174.
            aiCars[j].position = gridPosition + (j << 7) + 358;
            if ((j & 0x1) == 0x1) {
                aiCars[j].lateral = -3072;
            }
            else {
                aiCars[j].lateral = 3072;
            }
            aiCars[j].placeOnTrack();
            aiCars[j].lastPosition = aiCars[j].position;
            aiCars[j].prevPosition = aiCars[j].position;
        }

        tickCount = 0L;
    }

    // orders allCars by distance, leader first
    public final void sortCars() {
        // Refills allCars with the player and the AI cars and selection-sorts them by position,
        // highest first: 300, 900, 500 become 900, 500, 300. Once raceOver is 1 it does nothing,
        // so the order at the finish stays for the results screen.
        if (raceOver != 1) {
            allCars[0] = player;

            for (int i = 0; i < this.aiCars.length; i++) {
                this.allCars[i + 1] = this.aiCars[i];
            }

            for (int i = 0; i < this.allCars.length; i++) {
                final Car current = this.allCars[i];
                Car best = current;
                int k = i;
                for (int j = i + 1; j < this.allCars.length; j++) {
                    if (best.position < this.allCars[j].position) {
                        best = this.allCars[j];
                        k = j;
                    }
                }

                this.allCars[i] = best;
                this.allCars[k] = current;
            }
        }
    }

    public final void checkCollisions() {
        // Sets pacing flags from the gaps in the sorted order, then tests the player's box against
        // every other car and records the contact side. A car whose boxLeft and boxRight are both
        // 0 is skipped; only pairs with the player are tested, and when several overlap the last
        // one decides contactCar and hitSide.
        cameraFlip = !cameraFlip;
        for (int i = 0; i < this.allCars.length - 1; ++i) {
            // A car less than 256 ahead of the next one gets pendingBoost, the leader within 640
            // of second gets accelerate, and each car but the last that is more than 1408 ahead of
            // the player gets brake.
            if (this.allCars[i].position - this.allCars[i + 1].position < 256) {
                this.allCars[i].pendingBoost = true;
            }
            if (i == 0 && this.allCars[i].position - this.allCars[i + 1].position < 640) {
                this.allCars[i].accelerate = true;
            }
            if (this.allCars[i].position - player.position > 1408) {
                this.allCars[i].brake = true;
            }
        }
        final int left = player.boxLeft;
        final int top = player.boxTop;
        final int right = player.boxRight;
        final int bottom = player.boxBottom;
        final int centerX = (left + right) >> 1;
        final int centerY = (top + bottom) >> 1;
        this.player.inContact = false;
        for (int k = 0; k < this.allCars.length; k++) {
            if (player != this.allCars[k]) {
                this.allCars[k].inContact = false;
                final int otherLeft = this.allCars[k].boxLeft;
                final int otherRight = this.allCars[k].boxRight;
                if (otherLeft != 0 || otherRight != 0) {
                    final int otherTop = this.allCars[k].boxTop;
                    final int otherBottom = this.allCars[k].boxBottom;
                    // Overlap holds when the player's left or right edge lies inside the other
                    // car's x range and its top or bottom edge inside the other's y range.
                    if (((left >= otherLeft && left <= otherRight) || (right >= otherLeft && right <= otherRight))
                            && ((top >= otherTop && top <= otherBottom) || (bottom >= otherTop && bottom <= otherBottom))) {
                        this.allCars[k].inContact = true;
                        this.allCars[k].contactCar = this.player;
                        this.player.inContact = true;
                        this.player.contactCar = this.allCars[k];
                        final int dx = ((otherLeft + otherRight) >> 1) - centerX;
                        final int dy = ((otherTop + otherBottom) >> 1) - centerY;
                        // Half of dx squared is weighed against dy squared, so a side hit needs
                        // |dx| above about 1.41 times |dy|: dx 10, dy 6 gives 50 > 36 and hitSide
                        // 3, while dx 8, dy 6 gives 32, a vertical hit, and dy > 0 gives 1.
                        if (dx * dx >> 1 > dy * dy) {
                            if (dx < 0) {
                                this.player.hitSide = 2;
                            } else {
                                this.player.hitSide = 3;
                            }
                        }
                        else if (dy < 0) {
                            this.player.hitSide = 0;
                        } else {
                            this.player.hitSide = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints free memory before and after dropping the track and section table; track stays null
     * until loadTrack runs again.
     */
    public final void logMemory() {
        System.out.println("before: " + Runtime.getRuntime().freeMemory());
        track = null;
        trackData = null;
        System.gc();
        System.out.println("aftah: " + Runtime.getRuntime().freeMemory());
    }

    public final void clearCollisionFlags() {
        player.inContact = false;
        for (int i = 0; i < this.allCars.length; i++) {
            this.allCars[i].inContact = false;
        }
    }

    /**
     * A fixed step, so race timers depend on the number of frames, not on the clock.
     */
    public final long getFrameStep()
    {
        return baseSpeed;
    }

    /**
     * Advances one race frame: ends the turn 2.5 s of race time after raceOver, records ghost
     * samples, counts laps at the finish section and moves the cars. Before the start signal and
     * after the finish the cars run with no steering and player input is ignored.
     */
    public final void updateRace() {
        ++tickCount;

        // At 149 ms per frame, elapsed first exceeds 2500 on the 17th frame after the finish
        // (2533). Career races hand over to script step 40; otherwise the next turn starts.
        if (elapsed > 2500) {
            if (playerSlots == 0) {
                pendingAction = 40;
                return;
            }
            carIndex = (carIndex + 1) % playerSlots;
            resetRace();
        }

        final long now = System.currentTimeMillis();
        final long frameStep = this.getFrameStep();

        raceTime += frameStep;

        if (raceOver == 1) {
            elapsed += frameStep;
        }

        // Ghost samples are taken by wall clock, at most one per second.
        if (humanMode != 0 && now - lastRecordTime > 1000L) {
            lastRecordTime = now;
            ghostRecorder.record((int)tickCount, player.getX(), player.getZ(), player.getAngle(), player.position, player.getFrame(), player.lateral);
        }

        // pointData holds three ints per point, so this wraps the segment count to one lap: with
        // 60 points, segment 65 is section 5.
        currentSection = player.segment % (player.track.pointData.length / 3);
        final int startSection = gridPosition >> 7;

        // crossing the finish line
        if (checkpoint < startSection + finishLineOffsets[selectedTrack] && currentSection == startSection + finishLineOffsets[selectedTrack]) {
            lapCounter++;

            // The first crossing starts the first lap; from the second on, the lap just ended is
            // kept in lapTime.
            if (lapCounter > 1) {
                lapTime = raceTime;
            }

            // && binds before ||: the first crossing never sets a record, and later a lap is a
            // record when no best exists or it is faster. A non-record lap restarts the ghost
            // recording; a record commits it.
            if (raceTime >= bestTime && bestTime != 0L || lapCounter == 1) {
                if (humanMode != 0) {
                    tickCount = 0L;
                    ghostRecorder.reset();
                }
            } else {
                bestTime = raceTime; // new record
                bestLapBlink = 64;
                if (humanMode != 0) {
                    ghostRecorder.record((int)tickCount, player.getX(), player.getZ(), player.getAngle(), player.position, player.getFrame(), player.lateral);
                    ghostRecorder.commit();
                    tickCount = 0L;
                }
            }

            // Player-count modes time one lap per turn: the second crossing stores the turn's best
            // and ends the turn.
            if (playerSlots > 1) {
                if ((raceTime < bestLapTimes[carIndex] || bestLapTimes[carIndex] == 0) && lapCounter != 1) {
                    bestLapTimes[carIndex] = (int) raceTime;
                }

                if (lapCounter > 1) {
                    lapCounter = 0;
                    raceOver = 1;
                    tickCount = 0L;
                }
            }

            // Career races end at the fourth crossing, after three laps; finishTime is timeOffset
            // - 4000, so a timeOffset of 85400 gives 81400.
            if (lapCounter > 3 && mode == 1) {
                finishTime = timeOffset - 4000;
                place = finishPlace;
                raceOver = 1;
                lapCounter = maxLaps;
            }
            raceTime = 0L;
            if (raceOver == 1) raceTime = finishTime;

            checkpoint = currentSection;

            if (humanMode != 0) {
                lastRecordTime = now;
                ghostRecorder.record((int)tickCount, player.getX(), player.getZ(), player.getAngle(), player.position, player.getFrame(), player.lateral);
            }
        }
        else if (checkpoint < currentSection - 1 || checkpoint > currentSection + 1) {
            checkpoint = currentSection - 1;
        }

        if (humanMode != 0) {
            if (playerSlots > 1) {
                if (lapCounter != 0) ghostRecorder.update((int)tickCount);
            } else {
                if (lapCounter != 0) ghostRecorder.update((int)tickCount);
            }
        }

        timeOffset += frameStep;

        // Cars take steering only once the 4000 ms countdown has passed and until the race ends;
        // AI cars move before the player, then the order is refreshed.
        if (timeOffset > 0 && raceOver == 0) {
            try {
                player.track = track;

                // moveInput -1 sets input 1 and +1 sets -1; releasing clears only -1, so input 1
                // stays until +1 is pressed.
                if (moveInput == -1) {
                    player.input = 1;
                }

                if (moveInput ==  1) {
                    player.input = -1;
                }

                if (moveInput ==  0 && player.input < 0) {
                    player.input = 0;
                }

                for (int index = 0; index < aiCars.length; index++) {
                    aiCars[index].track = track;
                    aiCars[index].updateAi((int)frameStep, false);
                }

                player.applyInput((int)frameStep, turnInput, true);
                sortCars();

                // collisions are checked after the first second
                if (timeOffset > 1000) {
                    checkCollisions();
                }
                else {
                    clearCollisionFlags();
                }
            }
            catch (Exception ex) {
            }
        }
        else {
            try {
                player.applyInput((int)frameStep, 0, false);
                for (int index = 0; index < aiCars.length; index++) {
                    aiCars[index].track = track;
                    aiCars[index].applyInput((int)frameStep, 0, false);
                }
                sortCars();
                clearCollisionFlags();
            }
            catch (Exception ex) {
            }
        }
        // Called every frame; playMusic starts the race music only when something else was last
        // played, e.g. after a menu cleared lastMusic.
        playMusic(raceMusic, 0);
    }

    public final void playMusic(final int music, final int loops) {
        // Nothing plays before rescale has loaded the music (showNotify comes first); the main
        // menu then starts it.
        if (gameCanvas == null || gameCanvas.players == null) {
            return;
        }
        // lastMusic changes only when a track is actually started, so with sound off a later call
        // still sees the old value.
        if (lastMusic != music && soundOn) {
            gameCanvas.playTrack(music, loops);
            lastMusic = music;
        }
    }
}
