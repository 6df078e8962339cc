package GaltaTix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pseudo-3D road of a race. GameScreen holds one instance as track; the projection tables
 * the object renderer reads are static. Rows count down the screen from the horizon, and the
 * player rides on row PLAYER_ROW, the bottom one.
 *
 * A track is its three M_BI tables: roadTable holds the road as triples (length, curve, height
 * at its end), lengths in track distance summing to the lap; objectTable the roadside objects of
 * a lap as triples (kind, position, lateral offset), positions in sixteenths of track distance
 * from the lap line, ascending; mapPath the minimap path as (x, y) points evenly spaced along the
 * lap. gridObjects, global, holds for every track five triples (kind, position, lateral offset)
 * of the objects around the starting grid, which attach copies into segmentTable. A positive
 * curve bends the road to the left.
 */
public final class Camera {
	/**
	 * Rows below the horizon that the per-row tables cover.
	 */
	public static final int ROWS = 208;
	/**
	 * Row of the player, at track position 20.
	 */
	public static final int PLAYER_ROW = 76;
	/**
	 * Track distance of the first lap line; the starting grid lies before it.
	 */
	public static final int LINE = 2400;
	/**
	 * round(256 * sin(i degrees)) for i = 0..449, so entry i + 90 is the cosine.
	 */
	public static final short[] sineTable = new short[450];
	/**
	 * Screen row of a track position: entry 469 - position, nearer positions give larger rows.
	 */
	public static final int[] depthTable = new int[470];
	/**
	 * Track distance ahead of the player that each row shows (negative below the player's row).
	 */
	public static final int[] rowDistance = new int[ROWS];
	/**
	 * Per row: curve and side x shift, road edges (columns 0 and 3 the road's sides, 1 and 2 the
	 * wall lines beyond them), extra y of hills, and the same hill y read at row + rowBias.
	 */
	public static final int[] sway = new int[ROWS];
	public static final int[][] heightTable = new int[4][ROWS];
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
	public int rowBias = 4;
	public int trackY;
	/**
	 * Entry 0 is the track being raced.
	 */
	public final int[] trackIndex = new int[1];
	/**
	 * Road textures of the track and weather, loaded by GameScreen.
	 */
	public final Image[] asphaltImages = new Image[2];
	public final Image[] kerbImages = new Image[6];
	public final Image[] groundImages = new Image[10];
	/**
	 * Per-track tables from M_BI, and the global one at its start.
	 */
	public int[] roadTable;
	public int[] objectTable;
	public int[] mapPath;
	public int[] gridObjects;
	private GameScreen screen;
	/**
	 * Lap length, the sum of the road's segment lengths.
	 */
	private int lapLength;
	/**
	 * Start of the segment the last find returned.
	 */
	private int segmentStart;
	/**
	 * Streaming: the next object of objectTable and the lap it belongs to, and the lap of the next
	 * lap line.
	 */
	private int nextObject;
	private int objectLap;
	private int lineLap;
	/**
	 * Lap shown by the lap banner.
	 */
	private int lap;
	/**
	 * Screen width, the right end of every painted row.
	 */
	private int width;

	static {
		for (int i = 0; i < sineTable.length; ++i) {
			sineTable[i] = (short) Math.floor(256.0 * Math.sin(Math.toRadians(i)) + 0.5);
		}

		// Position 20, the player's, lands on row 76 (the bottom of a 208 screen with the horizon
		// at 132); position 299 lands 9 rows down.
		for (int i = 0; i < depthTable.length; ++i) {
			depthTable[i] = PLAYER_ROW * 40 / (489 - i);
		}

		// The inverse: a row shows position 3040 / row - 20, sixteen distance units a position.
		// The road is 640 wide and the wall lines 900 apart, projected as the objects are.
		for (int r = 0; r < ROWS; ++r) {
			rowDistance[r] = 16 * (PLAYER_ROW * 40 / Math.max(r, 1) - 40);
			heightTable[0][r] = 175 + r * -320 / 100 + (-320 >> 4);
			heightTable[1][r] = 175 + r * -450 / 100 + (-450 >> 4);
			heightTable[2][r] = 175 + r * 450 / 100 + (450 >> 4);
			heightTable[3][r] = 175 + r * 320 / 100 + (320 >> 4);
		}
	}

	public final void reset() {
		this.curve = 0;
		this.curveScale = 0;
		this.curveActive = 0;
		this.curveDir = 0;
		this.turnWarning = 0;
		this.nextObject = 0;
		this.objectLap = 0;
		this.lineLap = 0;
		this.lap = 1;
		cameraX = 0;
		cameraZ = 0;
	}

	/**
	 * Binds the track being raced: its grid objects, lap length and minimap path.
	 */
	public final void attach(GameScreen gameScreen) {
		this.screen = gameScreen;
		int t = this.trackIndex[0] = GameScreen.bikeType;
		segmentTable[t] = new int[15];
		System.arraycopy(this.gridObjects, 15 * t, segmentTable[t], 0, 15);
		this.lapLength = 0;
		for (int i = 0; i < this.roadTable.length; i += 3) {
			this.lapLength += this.roadTable[i];
		}

		// One minimap segment per 1500 distance, its point interpolated between the path's.
		this.segmentCount = this.lapLength / 1500;
		mapX = new int[this.segmentCount];
		mapY = new int[this.segmentCount];
		int[] path = this.mapPath;
		int points = path.length / 2;
		for (int i = 0; i < this.segmentCount; ++i) {
			int at = i * points * 256 / this.segmentCount;
			int a = at >> 8;
			int b = (a + 1) % points;
			int w = at & 255;
			mapX[i] = path[2 * a] + ((path[2 * b] - path[2 * a]) * w >> 8);
			mapY[i] = path[2 * a + 1] + ((path[2 * b + 1] - path[2 * a + 1]) * w >> 8);
		}
	}

	/**
	 * Lap position (0 .. lapLength - 1) of a track distance counted from the first lap line.
	 */
	private int lapPosition(int distance) {
		return (distance % this.lapLength + this.lapLength) % this.lapLength;
	}

	/**
	 * Index in roadTable of the segment holding a lap position; its start goes to segmentStart.
	 */
	private int find(int position) {
		int i = 0;
		this.segmentStart = 0;
		while (i + 3 < this.roadTable.length && this.segmentStart + this.roadTable[i] <= position) {
			this.segmentStart += this.roadTable[i];
			i += 3;
		}

		return i;
	}

	private int curveAt(int position) {
		return this.roadTable[find(position) + 1];
	}

	/**
	 * Road height at a lap position, rising evenly over each segment from the previous end.
	 */
	private int heightAt(int position) {
		int i = find(position);
		int from = this.roadTable[(i == 0 ? this.roadTable.length : i) - 1];
		return from + (this.roadTable[i + 2] - from) * (position - this.segmentStart) / this.roadTable[i];
	}

	/**
	 * Takes the curve under the player, warns of the one ahead, and streams the lap lines and the
	 * roadside objects in as they come within sight (position 300).
	 */
	public final void update(GameScreen gameScreen) {
		int position = lapPosition(GameScreen.distances[0] - LINE);
		this.curve = curveAt(position);
		// The drift of a bend builds up over its first eleven frames.
		if (this.curve == 0) {
			this.curveScale = 0;
		} else if (this.curveScale < 110) {
			this.curveScale += 10;
		}

		this.curveActive = this.curve != 0 ? 1 : 0;
		this.curveDir = this.curve > 0 ? 1 : (this.curve < 0 ? -1 : 0);
		this.turnWarning = -3 * curveAt(lapPosition(position + 6000));
		int sight = GameScreen.distances[0] + 16 * 300;
		while (LINE + this.lineLap * this.lapLength <= sight) {
			gameScreen.addSlot(2, LINE + this.lineLap * this.lapLength, 0);
			++this.lineLap;
		}

		int[] objects = this.objectTable;
		while (objects.length > 0 && LINE + this.objectLap * this.lapLength + 16 * objects[this.nextObject + 1] <= sight) {
			gameScreen.addSlot(objects[this.nextObject], LINE + this.objectLap * this.lapLength + 16 * objects[this.nextObject + 1], objects[this.nextObject + 2]);
			this.nextObject += 3;
			if (this.nextObject == objects.length) {
				this.nextObject = 0;
				++this.objectLap;
			}
		}
	}

	/**
	 * Fills the per-row tables for this frame, then paints the road from the player's row up to
	 * the horizon, each screen line once: grass, verges, kerbs, asphalt and the centre line, in
	 * stripes that move with the track. Grass and verges are the two pairs of groundImages that
	 * GameScreen.GROUND_TEXTURES names for the track, four entries a track.
	 */
	public final void draw(Graphics graphics, GameScreen gameScreen) {
		int side = GameScreen.slotX[0];
		int distance = GameScreen.distances[0];
		int position = lapPosition(distance - LINE);
		int height = heightAt(position);
		cameraX = -87 - side / 16;
		cameraY = horizonY;
		this.trackY = cameraY;
		// A bend shifts each row further than the one below it; the player's own side shift is
		// smaller further away. Hills lift a row by its height above the player's.
		int bend = 0;
		int step = 0;
		for (int r = ROWS - 1; r >= 0; --r) {
			int ahead = lapPosition(position + rowDistance[r]);
			if (r < PLAYER_ROW) {
				step += curveAt(ahead);
				bend += step;
			}

			sway[r] = -(bend >> 9) - side * r / 100;
			rowShifts[r] = (height - heightAt(ahead)) * r >> 8;
			pitchOffsets[r + this.rowBias] = rowShifts[r];
		}

		int width = this.width = gameScreen.screenWidth;
		int[] ground = GameScreen.GROUND_TEXTURES;
		int t = 4 * this.trackIndex[0];
		int top = gameScreen.screenHeight;
		this.minRow = 0;
		for (int r = PLAYER_ROW; r >= 0; --r) {
			int y = cameraY + r + rowShifts[r];
			if (y >= top) {
				// hidden behind a crest: boards this far are not drawn either
				if (this.minRow == 0 && y > top + 1 && top < gameScreen.screenHeight) {
					this.minRow = r + 1;
				}
				continue;
			}

			int h = top - y;
			int stripe = (distance + rowDistance[r]) / 1200 & 1;
			int left = heightTable[0][r] + sway[r] + cameraX;
			int right = heightTable[3][r] + sway[r] + cameraX;
			int kerb = r / 6 + 1;
			tile(graphics, this.groundImages[ground[t + stripe]], 0, width, y, h);
			tile(graphics, this.groundImages[ground[t + 2 + stripe]], heightTable[1][r] + sway[r] + cameraX, heightTable[2][r] + sway[r] + cameraX, y, h);
			tile(graphics, this.kerbImages[stripe], left - kerb, right + kerb, y, h);
			tile(graphics, this.asphaltImages[stripe], left, right, y, h);
			if (stripe == 0) {
				int middle = (left + right) / 2;
				tile(graphics, this.kerbImages[4], middle - kerb / 2, middle + kerb / 2 + 1, y, h);
			}

			top = y;
		}

		// Ground beyond a crest, down from the horizon.
		if (top > cameraY) {
			tile(graphics, this.groundImages[ground[t]], 0, width, cameraY, top - cameraY);
		}

		graphics.setClip(0, 0, width, gameScreen.screenHeight);
	}

	/**
	 * Covers x0..x1, y..y + h with copies of the image.
	 */
	private void tile(Graphics graphics, Image image, int x0, int x1, int y, int h) {
		if (x0 < 0) {
			x0 = 0;
		}

		if (x1 > this.width) {
			x1 = this.width;
		}

		if (x1 <= x0) {
			return;
		}

		graphics.setClip(x0, y, x1 - x0, h);
		int w = image.getWidth();
		for (int ty = y; ty < y + h; ty += image.getHeight()) {
			for (int x = x0 - x0 % w; x < x1; x += w) {
				graphics.drawImage(image, x, ty, 0);
			}
		}
	}

	/**
	 * The player's marker came round the minimap: a banner shows the lap now starting.
	 */
	public final void onLapComplete(GameScreen gameScreen) {
		++this.lap;
		GameScreen.overlayFrames = 40;
	}

	/**
	 * The lap banner: the lap's number, with chequered flags on the last lap and at the finish.
	 */
	public final void drawOverlay(Graphics graphics, GameScreen gameScreen) {
		// where the turn sign goes, below the lap and time panels
		int y = gameScreen.screenHeight / 2 - 8;
		graphics.setColor(0);
		graphics.fillRect(0, y - 2, gameScreen.screenWidth, GameScreen.fbImage.getHeight() + 4);
		if (this.lap >= GameScreen.raceLaps) {
			graphics.drawImage(GameScreen.fbImage, 4, y, 0);
			graphics.drawImage(GameScreen.fbImage, gameScreen.screenWidth - GameScreen.fbImage.getWidth() - 4, y, 0);
		}

		if (this.lap <= GameScreen.raceLaps) {
			gameScreen.setLargeFont(graphics);
			gameScreen.drawCentered(graphics, gameScreen.TEXT[17] + " " + this.lap, y, 16776960);
		}
	}
}
