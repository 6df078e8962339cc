/*
 * Draws the tennis court each frame. The court background is painted once into an off-screen
 * image. Each frame, only the rectangles covered last frame by the ball, its ground mark and the
 * two players are copied back from that image, and the sprites are then redrawn at their new
 * projected positions. Positions come from the match passed to setMatch, which must be called
 * before render or drawScene. project turns world coordinates into screen coordinates through the
 * shared screenPoint, and drawScene reads screenPoint right after each drawPlayer call to remember
 * where that sprite went. Frame counters advanced in drawScene time a banner message and a
 * hit-marker area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CourtRenderer {
	/**
	 * pitch is the angle passed to SineTable in project; depthOffset and heightOffset are added to
	 * the rotated depth and height there.
	 */
	private int pitch = 80;
	private int depthOffset = -46720;
	private int heightOffset = 0;
	private int screenWidth;
	private int screenHeight;
	private int centerX;
	private int centerY;
	private Sprite ballSprite;
	private Sprite[] playerASprites = new Sprite[4];
	private Sprite[] playerBSprites = new Sprite[4];
	private Sprite serveUiSprite;
	/**
	 * Sprite indexes used in the last frame for each player, kept so drawScene can erase a
	 * rectangle of that sprite's size next frame.
	 */
	private int playerAFrame = 0;
	private int playerBFrame = 0;
	private GameHost match;
	/**
	 * Scratch vectors reused by drawBall and drawPlayer; screenPoint holds the last projected
	 * point and is read by drawScene after drawPlayer.
	 */
	private Vec3 worldPoint = new Vec3();
	private Vec3 screenPoint = new Vec3();
	private Image backBuffer;
	private String message;
	/**
	 * -1 means no marker is pending; otherwise it counts frames, see drawScene.
	 */
	private int markerTimer = -1;
	private int markerX;
	private int markerY;
	/**
	 * Top-left corners where the ball, its ground mark and the players were drawn last, used to
	 * erase them next frame.
	 */
	private int ballSpotX;
	private int ballSpotY;
	private int ballMarkX;
	private int ballMarkY;
	private int playerAX;
	private int playerAY;
	private int playerBX;
	private int playerBY;
	/**
	 * -16 means no message; setMessage sets -15, drawScene adds one per frame, and the text shows
	 * once the value reaches 0.
	 */
	private int messageState = -16;
	private boolean showGames;
	private boolean showPointScore;

	public CourtRenderer(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		centerX = w / 2;
		centerY = h / 2;
		// The background is drawn into this image once; frames copy it whole or in clipped pieces
		// instead of redrawing the court.
		backBuffer = Image.createImage(w, h);
		Graphics bufGfx = backBuffer.getGraphics();
		drawBackground(bufGfx);
		loadSprites();
	}

	public void loadSprites() {
		ballSprite = new Sprite("/ball.png", 5, 5, true);

		// Slot 3 of each player array shares an already loaded sprite rather than loading a fourth
		// image, so all four animation slots hold a sprite.
		playerBSprites[0] = new Sprite("/playerb_fh.png", 14, 17, true);
		playerBSprites[1] = new Sprite("/playerb_bh.png", 18, 20, true);
		playerBSprites[2] = new Sprite("/playerb_serve.png", 13, 19, true, true);
		playerBSprites[3] = playerBSprites[1];

		playerASprites[0] = new Sprite("/playera_fh.png", 24, 21, true);
		playerASprites[1] = new Sprite("/playera_bh.png", 19, 23, true);
		playerASprites[2] = new Sprite("/playera_serve.png", 17, 34, true, true);
		playerASprites[3] = playerASprites[0];

		serveUiSprite = new Sprite("/serve_ui.png", 7, 23, true);
	}

	public void setMatch(GameHost match) {
		this.match = match;
	}

	private void drawBackground(Graphics g) {
		Image bg = GameScreen.loadImage("/court_bg_0.png");
		// Screens taller than 128 pixels get the image centred; smaller ones draw it from the
		// top-left corner.
		if (screenHeight > 128)
			g.drawImage(bg, (screenWidth / 2) - (bg.getWidth() / 2), (screenHeight / 2) - (bg.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The court pixels now live in backBuffer, so the only reference to the source image is
		// dropped and a collection is requested.
		bg = null;
		System.gc();
	}

	public void render(Graphics g) {
		// A message already past its lead-in is cancelled here before the full back buffer
		// repaints the screen.
		if (messageState > 0)
			setMessage(null, false, false);

		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawScene(g);
	}

	public void drawScene(Graphics g) {
		// restore the background under everything drawn in the previous frame
		drawClipped(ballSpotX, ballSpotY, 5, 5, g);
		drawClipped(ballMarkX, ballMarkY, 5, 5, g);
		// The frame indexes here are still last frame's, since playerAFrame and playerBFrame are
		// updated further down, so the erased rectangle matches the sprite that was actually
		// drawn.
		drawClipped(playerAX, playerAY, playerASprites[playerAFrame].getFrameWidth(), playerASprites[playerAFrame].getFrameHeight(), g);
		drawClipped(playerBX, playerBY, playerBSprites[playerBFrame].getFrameWidth(), playerBSprites[playerBFrame].getFrameHeight(), g);

		// the ball is drawn between the players according to its depth
		int playerAZ = match.getPlayerA().getPosition().z;
		int playerBZ = match.getPlayerB().getPosition().z;
		int ballZ = match.getBall().getPosition().z;
		// Larger z is drawn first. When player B's z is above player A's, exactly one of the three
		// ball tests holds: deeper than B, between the two, or at or in front of A.
		if (ballZ > playerBZ)
			drawBall(g);
		playerBFrame = match.getPlayerB().getAnimation();
		drawPlayer(match.getPlayerB(), playerBSprites[playerBFrame], g);
		// screenPoint still holds drawPlayer's top-left corner here; a later drawBall overwrites
		// it, so it is saved at once.
		playerBX = screenPoint.x;
		playerBY = screenPoint.y;
		if (ballZ <= playerBZ && ballZ > playerAZ)
			drawBall(g);
		playerAFrame = match.getPlayerA().getAnimation();
		drawPlayer(match.getPlayerA(), playerASprites[playerAFrame], g);
		playerAX = screenPoint.x;
		playerAY = screenPoint.y;
		if (ballZ <= playerAZ)
			drawBall(g);

		// drawPlayer sets the counter back to 0 on every frame a player is hitting, so the 30
		// frames count from the last such frame; then the marker rectangle is restored from the
		// background and the counter stops.
		if (markerTimer >= 30) {
			drawClipped(markerX, markerY, serveUiSprite.getFrameWidth(), serveUiSprite.getFrameHeight(), g);
			markerTimer = -1;
		}
		if (markerTimer != -1)
			markerTimer++;

		if (message != null && messageState >= 0) {
			drawMessage(message, -1, 38, g);
			Player playerA = match.getPlayerA();
			Player playerB = match.getPlayerB();
			if (showPointScore) {
				// Point index 4 against 3 is shown as advantage. Any other score is shown as two
				// lines of score text.
				if (playerA.getPointIndex() == 4 && playerB.getPointIndex() == 3) {
					drawMessage(Strings.texts[0], -1, 68, g);
					drawMessage(Strings.texts[1], -1, 83, g);
				} else if (playerA.getPointIndex() == 3 && playerB.getPointIndex() == 4) {
					drawMessage(Strings.texts[0], -1, 68, g);
					drawMessage(match.getOpponentName(), -1, 83, g);
				} else {
					drawMessage(Strings.texts[2], 29, 68, g);
					drawMessage(playerA.getScoreText(), 81, 68, g);
					drawMessage(match.getOpponentName(), 29, 83, g);
					drawMessage(playerB.getScoreText(), 81, 83, g);
				}
			} else if (showGames) {
				drawMessage(Strings.texts[2], 18, 68, g);
				drawMessage(new StringBuffer().append(playerA.getGames()).append(Strings.texts[3]).toString(), 64, 68, g);
				drawMessage(match.getOpponentName(), 18, 83, g);
				drawMessage(new StringBuffer().append(playerB.getGames()).append(Strings.texts[3]).toString(), 64, 83, g);
				drawMessage(Strings.texts[4], -1, 105, g);
			}
			// Frames after messageState reaches 0: 48 for the games summary, 32 for the point
			// score and 16 for anything else.
			int duration = 32;
			if (showGames)
				duration = 48;
			else if (!showPointScore)
				duration = 16;
			// Example with duration 32: the first 15 calls only count from -15 up to 0, then the
			// text is drawn at states 0 through 33; at 33 it is cleared, reset to -16 and the
			// match is notified.
			if (messageState > duration) {
				message = null;
				messageState = -16;
				match.onMessageDone();
			}
		}
		// At -16 the counter stays put, so it only runs while a message is pending.
		if (messageState >= -15)
			messageState++;
	}

	public boolean isMessageActive() {
		// True from setMessage through the lead-in frames until the message is cleared.
		return message != null && messageState >= -15;
	}

	public void drawMessage(String txt, int x, int y, Graphics g) {
		// -1 goes to drawText unchanged; any other coordinate is moved 25 right or 40 down.
		if (x != -1)
			x += 25;
		if (y != -1)
			y += 40;
		GameScreen.drawText(txt, x, y, Graphics.HCENTER, g);
	}

	public void setMessage(String msg, boolean showPointScore, boolean showGames) {
		this.showPointScore = showPointScore;
		this.showGames = showGames;
		// null clears at once; any text restarts the lead-in at -15, replacing a message already
		// showing.
		if (msg == null) {
			message = null;
			messageState = -16;
		} else {
			message = msg;
			messageState = -15;
		}
	}

	private void drawBall(Graphics g) {
		worldPoint.set(match.getBall().getPosition());
		// ((z >> 6) + 130) * 3 / 240, clamped to 0..2: z = 0 gives 390 / 240 = 1, and z = 8320
		// gives 3, clamped to 2.
		int ballFrame = ((worldPoint.z >> 6) + 130) * 3 / 240;
		if (ballFrame < 0)
			ballFrame = 0;
		if (ballFrame > 2)
			ballFrame = 2;
		// The ground mark adds y / 1500 to the ball frame, capped at 2; ball frame 1 at y = 1600
		// gives 2, drawn as sprite frame 3 + 2.
		int markFrame = ballFrame + (worldPoint.y / 1500);
		if (markFrame > 2)
			markFrame = 2;
		// Zeroing the height projects the point on the ground under the ball.
		worldPoint.y = 0;
		project(worldPoint, screenPoint);
		ballMarkX = screenPoint.x - 3;
		ballMarkY = screenPoint.y - 3;
		// The mark is not drawn when its screen y falls within 51..60.
		if (screenPoint.y < 51 || screenPoint.y > 60)
			ballSprite.drawFrame(ballMarkX, ballMarkY, 3 + markFrame, g);
		// The position is read again because worldPoint.y was zeroed above.
		worldPoint.set(match.getBall().getPosition());
		project(worldPoint, screenPoint);
		ballSpotX = screenPoint.x - 3;
		ballSpotY = screenPoint.y - 3;
		ballSprite.drawFrame(ballSpotX, ballSpotY, ballFrame, g);
	}

	private void drawPlayer(Player p, Sprite ps, Graphics g) {
		worldPoint.set(p.getPosition());
		project(worldPoint, screenPoint);
		// Shifts the corner so the sprite's bottom centre sits on the projected foot point.
		screenPoint.x -= ps.getFrameWidth() / 2;
		screenPoint.y -= ps.getFrameHeight();
		ps.drawFrame(screenPoint.x, screenPoint.y, p.getFrame(), g);
		// In state 2 the serve gauge is drawn 24 pixels right of the sprite: frame 1 first, then
		// frame 0 clipped to its lower part.
		if (p.getState() == 2) {
			int charge = p.getCharge();
			if (charge < 0)
				charge = 0;
			int sx = screenPoint.x + 24;
			int sy = screenPoint.y - 1;
			serveUiSprite.drawFrame(sx, sy, 1, g);
			// With frame height 23: charge 100 gives offset 0 and a full bar, charge 50 gives 23 -
			// 1150 / 100 = 12 and shows the bottom 11 rows, and charge 0 shows nothing.
			int barY = serveUiSprite.getFrameHeight() - charge * serveUiSprite.getFrameHeight() / 100;
			serveUiSprite.drawFrameAt(sx, sy, barY, 0, g);
		} else if (p.isHitting()) {
			int x = screenPoint.x;
			int y = screenPoint.y;
			if (p instanceof CpuPlayer) {
				x += 20;
				y += 12;
			} else {
				x += 21;
				y -= 2;
			}
			// Starts the timer after which drawScene paints the hit marker area over.
			markerTimer = 0;
			markerX = x;
			markerY = y;
		}
	}

	private void drawClipped(int x, int y, int w, int h, Graphics g) {
		// The clip stays set after this returns; each sprite draw sets its own clip first.
		g.setClip(x, y, w, h);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void project(Vec3 world, Vec3 screen) {
		int wx = world.x;
		// Rotates y/z by pitch using the 15-bit fixed-point sine table, then shifts the camera
		// back by depthOffset.
		int y = world.y * SineTable.cosLookup(pitch) - world.z * SineTable.sinLookup(pitch) >> 15;
		int z = (world.y * SineTable.sinLookup(pitch) + world.z * SineTable.cosLookup(pitch) >> 15) + depthOffset;
		y += heightOffset;
		// Six fractional bits are dropped before the divide. Example with y = z = 0: z becomes
		// -46720 and cz = -730; world x = 640 gives sx = 10, and (-10 << 9) / -730 = 7, so the
		// point lands 7 pixels right of centerX.
		int sx = wx >> 6;
		int sy = y >> 6;
		int cz = z >> 6;
		// When cz is 0 the screen point is left as it was, keeping whatever was projected before.
		if (cz != 0) {
			screen.x = (-sx << 9) / cz + centerX;
			screen.y = (-sy << 9) / cz + centerY;
		}
	}
}
