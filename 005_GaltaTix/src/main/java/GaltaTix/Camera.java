package GaltaTix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pseudo-3D road of a race. GameScreen holds one instance as track; the projection tables
 * the object renderer reads are static. Rows count down the screen from the horizon.
 */
public final class Camera {
	/**
	 * Rows below the horizon that the per-row tables cover.
	 */
	public static final int ROWS = 208;
	/**
	 * round(256 * sin(i degrees)) for i = 0..449, so entry i + 90 is the cosine.
	 */
	public static final short[] sineTable = new short[450];
	public static final short[] sinTable = sineTable;
	public static final short[] heights = sineTable;
	/**
	 * Screen row of a track position: entry 469 - position, nearer positions give larger rows.
	 */
	public static final int[] depthTable = new int[470];
	/**
	 * Per row: curve x shift, road edges (columns 0 and 3 outer, 1 and 2 inner), extra y, and hill
	 * y (read at row + rowBias).
	 */
	public static final int[] sway = new int[ROWS];
	public static final int[] curveOffset = sway;
	public static final int[] offsetList = sway;
	public static final int[][] heightTable = new int[4][ROWS];
	public static final int[][] offsetTable = heightTable;
	public static final int[] rowShifts = new int[ROWS];
	public static final int[] pitchOffsets = new int[ROWS * 2];
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int horizonY;
	/**
	 * Minimap path of the current track, one point per segment.
	 */
	public static int[] mapX = new int[0];
	public static int[] mapY = new int[0];
	/**
	 * Per track: triples of object kind, position and lateral offset placed at race start.
	 */
	public static final int[][] segmentTable = new int[15][0];

	public int curve;
	public int curveScale;
	public int curveActive;
	public int curveDir;
	public int turnWarning;
	public int segmentCount;
	public int minRow;
	public int rowBias;
	public int trackY;
	/**
	 * Entry 0 is the track being raced.
	 */
	public final int[] trackIndex = new int[1];
	/**
	 * Road textures of the track and weather, loaded by GameScreen.
	 */
	public final Image[] hudImages = new Image[2];
	public final Image[] bikeImages = new Image[6];
	public final Image[] riderImages = new Image[10];
	/**
	 * Per-track tables from M_BI, and the global one at its start.
	 */
	public int[] backdropA;
	public int[] backdropB;
	public int[] backdropC;
	public int[] dataBuffer;
	private GameScreen screen;

	static {
		for (int i = 0; i < sineTable.length; ++i) {
			sineTable[i] = (short) Math.floor(256.0 * Math.sin(Math.toRadians(i)) + 0.5);
		}

		// Position 20, the nearest drawn, lands 76 rows down (the bottom of a 208 screen with the
		// horizon at 132); position 299 lands 9 rows down.
		for (int i = 0; i < depthTable.length; ++i) {
			depthTable[i] = 76 * 40 / (489 - i);
		}
	}

	public final void reset() {
		this.curve = 0;
		this.curveActive = 0;
		this.curveDir = 0;
		this.turnWarning = 0;
		this.segmentCount = 0;
		cameraX = 0;
		cameraZ = 0;
	}

	public final void attach(GameScreen gameScreen) {
		this.screen = gameScreen;
		this.trackIndex[0] = GameScreen.bikeType;
	}

	// The road logic (update, draw, onLapComplete, drawOverlay) belongs to the race issue.
	public final void update(GameScreen gameScreen) {
	}

	public final void draw(Graphics graphics, GameScreen gameScreen) {
	}

	public final void onLapComplete(GameScreen gameScreen) {
	}

	public final void drawOverlay(Graphics graphics, GameScreen gameScreen) {
	}
}
