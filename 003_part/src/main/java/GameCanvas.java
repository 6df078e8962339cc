/*
 * Full-screen Nokia canvas that draws the game, decodes key presses and plays music. paint calls
 * renderFrame only while needsRedraw is set, and graphics holds the paint Graphics only for that
 * call; requestRepaint and waitForRedraw set the flag and force a paint. Each frame draws, in
 * order, a pending fill, a one-shot loading image, a pending message and the first-time render
 * setup, then the HUD when the game is dirty. Key events are decoded into public input fields, and
 * sprite drawing goes through bufferGraphics and directGraphics, which initDirectGraphics sets up
 * before it calls worldRenderer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements SpriteRenderer so initDirectGraphics can set this canvas as worldRenderer's sprite
 * renderer.
 */
public final class GameCanvas extends FullCanvas implements SpriteRenderer
{
	/**
	 * While game.state equals this value, renderFrame draws nothing, not even pending fills or
	 * messages.
	 */
	private static final int STATE_NAME_ENTRY = 10000;

	/**
	 * Set by both showNotify and hideNotify; requestRepaint restarts the menu music when it finds
	 * this set, then clears it.
	 */
	public boolean hidden = false;

	public boolean visible = false;

	public Game game;

	/**
	 * Per-track model scale factors, indexed by trackNumber in drawRotatingModel; rescale rewrites
	 * them in place from the screen size.
	 */
	public int[] scales =
	{
			// Factores de escala (base 256)
			256, 384, 235, 210, 450, 384
	};

	public Graphics graphics;

	/**
	 * Bounces between 8 and 20 by arrowStep each edit-mode HUD frame; shifted right by 2 it gives
	 * colour index 2 to 5.
	 */
	public int arrowOffset = 8;
	public int arrowStep = 1;

	public int angle = 0;

	/**
	 * drawHud counts this down and wraps it from -1 back to 20.
	 */
	public int blinkCounter = 0;

	// Input
	public int softKey;
	/**
	 * softKey is -1 for the left soft key, 2 for OK (right soft key, 5 or fire) and 0 otherwise;
	 * turnInput and moveInput are -1, 0 or 1.
	 */
	public int turnInput;
	public int moveInput;
	/**
	 * Keypad digit pressed, with 10 for zero and the character codes 42 and 35 for star and pound;
	 * 0 when none.
	 */
	public int digitKey;
	/**
	 * Raw code of the key held down, 0 after any release.
	 */
	public int lastKey;

	// Mensaje
	public String message;
	/**
	 * Pre-split lines; when null, drawMessage wraps message itself.
	 */
	public String[] messageLines;
	public int messageX;
	public int messageY;
	public int messageColor;
	public int messageFlags;
	/**
	 * Consumed by the next renderFrame, which draws the message once.
	 */
	public boolean messagePending = false;

	// Texto
	public int offsetX = 0;

	/**
	 * Added to every drawTextLines position after alignment.
	 */
	public int offsetY = 0;
	/**
	 * canvasWidth and canvasHeight drive text wrapping and alignment; viewWidth and viewHeight
	 * drive images, clipping and the model. Both pairs come from the canvas size at construction.
	 */
	public int canvasWidth = getWidth();

	public int canvasHeight = getHeight();

	public int viewWidth = getWidth();

	public int viewHeight = getHeight();

	public int fillColor;
	/**
	 * Consumed by the next renderFrame, which fills the screen once.
	 */
	public boolean fillPending = false;

	// Imagenes de UI
	public Image loadingImage;
	/**
	 * Starts true so the first paint renders; paint clears it before rendering, and waitForRedraw
	 * spins until that happens.
	 */
	public boolean needsRedraw = true;

	// Musica
	public Player[] players;
	/**
	 * Index into players of the track playing, or -1 for none.
	 */
	public int currentTrack = -1;

	// Camara
	public int cameraX;

	/**
	 * cameraX and cameraY are subtracted from sprite positions; clipWidth and clipHeight, set by
	 * rescale, bound the sprite culling in drawSprite.
	 */
	public int cameraY;
	public int clipWidth;
	public int clipHeight;

	// Renderizado
	public Graphics bufferGraphics;

	/**
	 * Null until initDirectGraphics runs; flipped sprites need it.
	 */
	public DirectGraphics directGraphics = null;

	public TrackRenderer worldRenderer = new TrackRenderer();

	public GameCanvas(Game game)
	{
		System.out.println(FixedMath.text(1));
		this.game = game;
		// Queues a white fill and the loading image, then forces the first paint.
		initialize();
	}

	/**
	 * Renders only when a redraw was requested; exceptions are printed and swallowed, so
	 * needsRedraw stays cleared and waiters are released.
	 */
	public final void paint(Graphics g)
	{
		if (needsRedraw)
		{
			needsRedraw = false;
			graphics = g;
			try
			{
				renderFrame();
			}
			catch (Exception e)
			{
				System.out.println("*** Exception en la parte Grafica ***");
				e.printStackTrace();
			}
			// graphics is only valid inside renderFrame; drawing helpers that use it must run from
			// there.
			graphics = null;
		}
	}

	public final void waitForRedraw()
	{
		// Polls every millisecond until paint has cleared needsRedraw.
		requestRepaint();
		while (needsRedraw)
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e)
			{
			}
	}

	/**
	 * Each press first clears all input, then sets the fields for this key only. Keypad keys also
	 * set digitKey, so 2 gives digitKey 2 and moveInput -1. The game-action lookup runs only when
	 * no soft key was found, so 5 and the soft keys skip it. Afterwards softKey 1 becomes 2, so
	 * the right soft key, 5 and fire all mean OK, and any left soft key, move or turn clears
	 * game.quitPending.
	 */
	public final void keyPressed(int keyCode)
	{
		softKey = 0;
		turnInput = 0;
		moveInput = 0;
		digitKey = 0;

		lastKey = keyCode;

		switch (lastKey)
		{
		case Canvas.KEY_NUM1:
			digitKey = 1;
			break;

		case Canvas.KEY_NUM3:
			digitKey = 3;
			break;

		case Canvas.KEY_NUM7:
			digitKey = 7;
			break;

		case Canvas.KEY_NUM9:
			digitKey = 9;
			break;

		case Canvas.KEY_STAR:
			digitKey = 42;
			break;

		case Canvas.KEY_POUND:
			digitKey = 35;
			break;

		case Canvas.KEY_NUM0:
			digitKey = 10;
			break;

		case Canvas.KEY_NUM4:
			digitKey = 4;
			turnInput = -1;
			break;

		case Canvas.KEY_NUM6:
			digitKey = 6;
			turnInput = 1;
			break;

		case Canvas.KEY_NUM2:
			digitKey = 2;
			moveInput = -1;
			break;

		case Canvas.KEY_NUM8:
			digitKey = 8;
			moveInput = 1;
			break;

		case Canvas.KEY_NUM5:
			digitKey = 5;
			softKey = 2;
			break;

		case FullCanvas.KEY_SOFTKEY1:
			softKey = -1; // Soft Key izquierda
			break;

		case FullCanvas.KEY_SOFTKEY2:
			softKey = 1; // Soft Key derecha
			break;
		}

		// Direction keys already mapped above get the same value again here; this mainly catches
		// keys whose code is not a keypad digit.
		if (softKey == 0)
		{
			switch (getGameAction(keyCode))
			{
			case Canvas.UP:
				moveInput = -1;
				break;

			case Canvas.DOWN:
				moveInput = 1;
				break;

			case Canvas.LEFT:
				turnInput = -1;
				break;

			case Canvas.RIGHT:
				turnInput = 1;
				break;

			case Canvas.FIRE:
				softKey = 2;
				break;
			}
		}

		// Convertir softKey=1 a OK
		if (softKey == 1)
			softKey = 2;

		// Cancelar salida si hay alguna pulsacion
		if (softKey == -1 || moveInput != 0 || turnInput != 0)
			game.quitPending = false;
	}

	/**
	 * Any release clears all input, so only the most recent key counts as held.
	 */
	public final void keyReleased(int keyCode)
	{
		softKey = 0;
		turnInput = 0;
		moveInput = 0;
		digitKey = 0;

		lastKey = 0;
	}

	/**
	 * Returning to the canvas either opens screen 1 when action 22 is pending without the pause
	 * menu, or clears game.done and restarts the menu music. Both paths unpause the game.
	 */
	public final void showNotify()
	{
		if (game != null)
		{
			game.lastMusic = -1;

			if (game.pendingAction == 22 && !game.pauseMenuShown)
			{
				game.showScreen(1);
			}
			else
			{
				game.done = false;
				game.lastMusic = -1;
				stopTrack();
				game.playMusic(game.menuMusic, 0);
			}

			game.paused = false;
		}
		// Because hidden is set here too, the next requestRepaint plays the menu music again.
		hidden = true;
	}

	public final void hideNotify()
	{
		// MicroEmulator follows a setCurrent of the canvas already shown with a hideNotify while
		// the canvas stays shown; that one must not pause the game.
		if (isShown())
			return;

		// Pauses the game and stops music; lastMusic -1 forces a restart on return.
		hidden = true;
		if (game != null)
		{
			game.paused = true;
			game.lastMusic = -1;
		}
		stopTrack();
	}

	/**
	 * Tiles img over the view, shifted left and up by x and y modulo the image size. With a
	 * 32-pixel-wide image and x = 40, xOff is 8, so columns start at -8, 24, 56…; the two extra
	 * tiles cover partial tiles at both edges. A negative x gives a negative remainder and shifts
	 * tiles right.
	 */
	public final void drawTiled(Image img, int x, int y)
	{
		int xOff = x % img.getWidth();
		int yOff = y % img.getHeight();

		final int tilesX = (viewWidth / img.getWidth()) + 2;
		final int tilesY = (viewHeight / img.getHeight()) + 2;

		for (int ty = 0; ty < tilesY; ty++)
			for (int tx = 0; tx < tilesX; tx++)
				drawImageAt(img, (tx * img.getWidth()) - xOff, (ty * img.getHeight()) - yOff);
	}

	public final void drawCentered(Image img)
	{
		drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), (viewWidth - img.getWidth()) / 2, (viewHeight - img.getHeight()) / 2);
	}

	public final void drawCenteredAt(Image img, int x, int y)
	{
		drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), ((viewWidth - img.getWidth()) / 2) + x, ((viewHeight - img.getHeight()) / 2) + y);
	}

	public final void drawImageAt(Image img, int x, int y)
	{
		drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y);
	}

	/**
	 * Draws the w by h region at (x, y) of img with its corner at (dstX, dstY) by clipping to the
	 * destination and offsetting the whole image. For x = 16, dstX = 10 and w = 16, the image is
	 * drawn at -6 and the clip 10..26 shows source columns 16..31. Only regions starting past the
	 * right or bottom edge are skipped.
	 */
	public final void drawImageRegion(Image img, int x, int y, int w, int h, int dstX, int dstY)
	{
		if (dstX >= viewWidth || dstY >= viewHeight)
			return;

		graphics.setClip(dstX, dstY, w, h);
		graphics.drawImage(img, dstX - x, dstY - y, Graphics.TOP | Graphics.LEFT);
	}

	public final void fillScreen(int color)
	{
		// Earlier draws leave a small clip, so it is reset to the full view first.
		graphics.setClip(0, 0, viewWidth, viewHeight);

		graphics.setColor(color);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Deferred: the fill happens at the start of the next renderFrame.
	 */
	public final void setFillColor(int color)
	{
		fillColor = color;
		fillPending = true;
	}

	public final Image loadImage(String name)
	{
		// Collects garbage before and after decoding to free heap for the image.
		System.gc();

		Image img = null;
		try
		{
			img = Image.createImage(name);
		}
		catch (IOException ex)
		{
			// On a read error the failure is printed and null is returned.
			System.out.println("Error leyendo PNG: " + name);
		}

		System.gc();
		return img;
	}

	public final void setMessage(String text, int x, int y, int color, int flags)
	{
		// Clearing messageLines makes drawMessage wrap the new text.
		messageLines = null;
		message = text;

		messageX = x;
		messageY = y;
		// Wrapping always uses canvasWidth.
		messageColor = color;
		messageFlags = flags;

		messagePending = true;
	}

	public final void drawMessage()
	{
		// Pre-split lines sit 20 pixels apart, and each is wrapped again by drawText.
		if (messageLines != null)
			for (int i = 0; i < messageLines.length; i++)
				drawText(messageLines[i], messageX, messageY + i * 20, messageColor, messageFlags);
		else
			drawText(message, messageX, messageY, messageColor, messageFlags);
	}

	public final void drawText(String text, int x, int y, int color, int flags)
	{
		// Flag bits pick the font: any bit in 0x00f0 selects bold; 0x0f00 equal to 0 gives small,
		// 0x0100 gives medium and anything else large. For example 0x1102 is outlined, medium and
		// horizontally centred.
		drawTextLines(wrapText(text, canvasWidth, Font.getFont(Font.FACE_PROPORTIONAL, (flags & 0x00f0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, (flags & 0x0f00) == 0 ? Font.SIZE_SMALL : (flags & 0x0f00) == 256 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)), x, y, color, flags);
	}

	public final void drawTextLines(String[] lines, int x, int y, int color, int flags)
	{
		// The font is rebuilt from flags exactly as drawText does, so wrapping and measuring
		// agree.
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, (flags & 0x00f0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, (flags & 0x0f00) == 0 ? Font.SIZE_SMALL : (flags & 0x0f00) == 256 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		// Flag 0x0008 centres the block vertically and 0x0004 aligns it to the bottom, both within
		// canvasHeight. For 3 lines of a 16-pixel font on a 208-pixel canvas, centring adds (208 -
		// 48) / 2 = 80 to y.
		graphics.setFont(font);

		// Offsets verticales
		if ((flags & 0x0008) != 0)
			y += (canvasHeight - (lines.length * font.getHeight())) / 2;
		else if ((flags & 0x0004) != 0)
			y += canvasHeight - (lines.length * font.getHeight());

		// Aplicar offset global
		x += offsetX;
		y += offsetY;

		for (int i = 0; i < lines.length; i++)
		{
			// Offsets horizontales
			int xoff = 0;
			// Flag 0x0002 centres each line and 0x0001 right-aligns it within canvasWidth, as an
			// offset added to x.
			if ((flags & 0x0002) != 0)
				xoff += (canvasWidth - font.stringWidth(lines[i])) / 2;
			else if ((flags & 0x0001) != 0)
				xoff += canvasWidth - font.stringWidth(lines[i]);

			int yoff = font.getHeight() * i;

			// Outline (borde negro)
			if ((flags & 0x1000) != 0)
			{
				// The outline is four black copies offset one pixel diagonally, drawn before the
				// coloured text.
				graphics.setColor(0x000000);
				graphics.drawString(lines[i], x - 1 + xoff, y - 1 + yoff, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[i], x + 1 + xoff, y - 1 + yoff, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[i], x - 1 + xoff, y + 1 + yoff, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[i], x + 1 + xoff, y + 1 + yoff, Graphics.TOP | Graphics.LEFT);
			}

			// Texto principal
			graphics.setColor(color);
			graphics.drawString(lines[i], x + xoff, y + yoff, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Texto centrado en H contorneado
	public final void drawCenteredOutline(Graphics g, String text, int y)
	{
		// Measures with the small plain system font but draws with whatever font g currently has.
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int tx = (viewWidth - fnt.stringWidth(text)) >> 1;

		game.font.getHeight();

		// Outline
		g.setColor(0x000000);
		g.drawString(text, tx - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, tx + 1, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, tx - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, tx + 1, y + 1, Graphics.TOP | Graphics.LEFT);

		// Texto blanco
		g.setColor(0xffffff);
		g.drawString(text, tx, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
	}

	public final void drawCenteredOutlineFixed(Graphics g, String text, int y)
	{
		// Centres using game.font's width; the caller must have set that font on g.
		int tx = (viewWidth - game.font.stringWidth(text)) >> 1;

		game.font.getHeight();

		// Outline
		g.setColor(0x000000);
		g.drawString(text, tx - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, tx + 1, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, tx - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, tx + 1, y + 1, Graphics.TOP | Graphics.LEFT);

		// Texto blanco
		g.setColor(0xffffff);
		g.drawString(text, tx, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
	}

	public final void drawOutlinedText(Graphics graphics, String text, int posX, int posY, int colorIndex, int align)
	{
		int x = 0;

		// Align 0 places text at posX; align 1 treats posX as a margin from the right edge, so
		// with viewWidth 176, width 40 and posX 2, x is 134. Other values draw at x = 0.
		switch (align)
		{
		case 0:

			// Left
			x = posX;
			break;

		case 1:

			// RIGHT
			x = viewWidth - game.font.stringWidth(text) - posX;
			break;
		}

		// colorIndex indexes both colour tables, so it must be valid in each.
		graphics.setColor(game.shadowColors[colorIndex]);
		graphics.drawString(text, x - 1, posY - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, posY - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x - 1, posY + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, posY + 1, Graphics.TOP | Graphics.LEFT);

		graphics.setColor(game.darkColors[colorIndex]);

		graphics.drawString(text, x, posY, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
	}

	/**
	 * Unless launchState is 1, draws the title with a double underline, then the track's vertex
	 * triples projected as a spinning closed curve, and advances angle. With launchState 1 it
	 * draws a caption instead.
	 */
	public final void drawRotatingModel(int[] worldVerts, Graphics g, String title, int trackNumber)
	{
		g.setClip(0, 0, viewWidth, viewHeight);

		if (game.launchState != 1)
		{
			drawCenteredOutlineFixed(g, title, 8);

			int textHeight = game.font.getHeight();
			g.drawLine(0, 8 + textHeight + 2, viewWidth, 8 + textHeight + 2);
			g.setColor(0xffffff);
			g.drawLine(0, 8 + textHeight + 1, viewWidth, 8 + textHeight + 1);

			// Slot 2 of each vertex is copied through unchanged; only x and y are projected.
			int[] projectedVerts = new int[worldVerts.length];
			int vertCount = worldVerts.length / 3;

			// The bounding box is found correctly only for coordinates within ±10000.
			int minX = 10000;
			int minY = 10000;

			int maxX = -10000;
			int maxY = -10000;

			for (int i = 0; i < vertCount; i++)
			{
				int vx = worldVerts[i * 3 + 0];
				int vy = worldVerts[i * 3 + 1];

				if (vx < minX)
					minX = vx;

				if (vx > maxX)
					maxX = vx;

				if (vy < minY)
					minY = vy;

				if (vy > maxY)
					maxY = vy;
			}

			int w = maxX - minX;
			int h = maxY - minY;

			// ox and oy become offsets from the box centre; x in 0..100 gives centerX 50 and
			// offsets -50..50.
			int centerX = w >> 1;
			int centerY = h >> 1;

			int sinY = FixedMath.sin(angle);
			int cosY = FixedMath.cos(angle);

			int sinX = FixedMath.sin(-40033);
			int cosX = FixedMath.cos(-40033);

			for (int i = 0; i < vertCount; i++)
			{
				int ox = worldVerts[i * 3 + 0] - minX - centerX;
				int oy = worldVerts[i * 3 + 1] - minY - centerY;

				// Y is shifted by 7 instead of 8, so it is scaled twice as much as X. With scale
				// 32, an offset of 50 gives 6 in X and 12 in Y.
				int scaleX = (ox * scales[trackNumber]) >> 8;
				int scaleY = (oy * scales[trackNumber]) >> 7;

				// Rotacion Y
				int rx = FixedMath.toInt(scaleX * cosY - scaleY * sinY);
				// Rotates (scaleX, scaleY) in the plane by angle with fixed-point sine and cosine.
				int ry = FixedMath.toInt(scaleX * sinY + scaleY * cosY);

				// Rotacion Z
				int rz = FixedMath.toInt(ry * sinX);
				// A fixed tilt splits the rotated y into a depth rz and a shortened screen y.
				ry = FixedMath.toInt(ry * cosX);

				// Proyeccion perspectiva simple
				int sx = (256 * 2 * rx) / (580 + (rz >> 2));
				// Perspective divides by 580 plus a quarter of the depth; at depth 0, rx = 10
				// gives 512 * 10 / 580 = 8 pixels.
				int sy = (256 * 2 * ry) / (580 + (rz >> 2));

				projectedVerts[i * 3 + 0] = sx;
				projectedVerts[i * 3 + 1] = sy;
				projectedVerts[i * 3 + 2] = worldVerts[i * 3 + 2];
			}

			int lastX = projectedVerts[0];
			int lastY = projectedVerts[1];

			// Each group of three vertices yields one cubic segment of 6 samples (12 ints).
			// Segment i uses vertices 3i to 3i+3, so it ends on the control point where segment
			// i+1 starts.
			int[] curvePoints = new int[(projectedVerts.length / 9) * 12];

			// Primera pasada en negro (sombra)
			g.setColor(0x000000);

			// Pass 1 computes and stores the samples and draws them in black, offset 2 right and 6
			// down as a shadow. Pass 0 reuses the stored samples and draws them in white at their
			// true place.
			for (int pass = 1; pass >= 0; pass--)
			{
				int firstX = 0;
				int firstY = 0;

				for (int i = 0; i < projectedVerts.length / 9; i++)
				{
					int baseIdx = i * 3 * 3;
					int vp1 = 0;
					int vp2 = 3;
					int vp3 = 6;
					int vp4 = 9;

					int p0x = projectedVerts[baseIdx + vp1 + 0];
					int p1x = projectedVerts[baseIdx + vp2 + 0];
					int p2x = projectedVerts[baseIdx + vp3 + 0];
					int p3x = projectedVerts[baseIdx + vp4 + 0];

					int p0y = projectedVerts[baseIdx + vp1 + 1];
					int p1y = projectedVerts[baseIdx + vp2 + 1];
					int p2y = projectedVerts[baseIdx + vp3 + 1];
					int p3y = projectedVerts[baseIdx + vp4 + 1];

					int t = 0;

					for (int k = 0; k < 6; k++)
					{
						// Sampling happens only in pass 1, so pass 0 reads exactly the shadow's
						// points.
						if (pass == 1)
						{
							// Curva de Bezier cubica
							int ti = FixedMath.ONE - t;

							// Bernstein weights in FixedMath units: (1-t)³, 3t(1-t)², 3t²(1-t) and
							// t³.
							int t2 = FixedMath.mul(t, t);
							int ti2 = FixedMath.mul(ti, ti);

							int w0 = FixedMath.mul(ti2, ti);
							int w1 = 3 * FixedMath.mul(t, ti2);
							int w2 = 3 * FixedMath.mul(t2, ti);
							int w3 = FixedMath.mul(t2, t);

							// The sum stays in FixedMath scale until toInt below turns it into
							// pixels.
							int px = (w0 * p0x) + (w1 * p1x) + (w2 * p2x) + (w3 * p3x);
							int py = (w0 * p0y) + (w1 * p1y) + (w2 * p2y) + (w3 * p3y);

							curvePoints[i * 12 + k * 2 + 0] = px;
							curvePoints[i * 12 + k * 2 + 1] = py;
						}

						int px = curvePoints[i * 12 + k * 2 + 0];
						int py = curvePoints[i * 12 + k * 2 + 1];

						px = FixedMath.toInt(px) + pass * 2;
						py = FixedMath.toInt(py) + pass * 6;

						int offX = viewWidth / 2;
						int offY = viewHeight / 2;

						px += offX;
						py += offY;

						// Segment 0 draws nothing; firstX and firstY end at its last sample, where
						// the closing line from the final sample lands. Each line is drawn twice
						// one pixel apart for thickness.
						if (i != 0)
						{
							g.drawLine(lastX, lastY, px, py);
							g.drawLine(lastX, lastY + 1, px, py + 1);
						}
						else
						{
							firstX = px;
							firstY = py;
						}

						lastX = px;
						lastY = py;
						// Six samples per segment at t = 0, 0.2 … 1 of ONE.
						t += (FixedMath.ONE / 5);
					}
				}

				g.drawLine(lastX, lastY, firstX, firstY);
				g.drawLine(lastX, lastY + 1, firstX, firstY + 1);

				g.setColor(0xffffff);
			}

			// Advances the spin once per drawn frame.
			angle += 2600;

			return;
		}

		// A launchState of 1 shows this caption once and is then reset.
		drawCenteredOutline(g, game.text[10][0], viewHeight - 25);
		game.launchState = 0;
	}

	/**
	 * Splits text into lines no wider than width. From each line start it sums character widths: a
	 * space marks a possible break, '_' forces one, and the end of the text ends the line. The
	 * break character is dropped. With 10-pixel characters and width 50, "AB CD EF" becomes "AB",
	 * "CD", "EF". Empty text gives an empty array.
	 */
	public final String[] wrapText(String text, int width, Font font)
	{
		int lineCount = 0;

		int lastBreakPos = 0;
		int breakPos = 0;
		// Room for at most 512 lines.
		int[] breaks = new int[8 * 64];

		// Buscar final de linea
		while (breakPos < text.length())
		{
			int x = 0;
			int i = lastBreakPos;

			{
				// Buscar final de linea o un caracter de rotura
				while (x < width)
				{
					// Fin del texto
					if (i == text.length())
					{
						breakPos = i;
						break;
					}

					char c = text.charAt(i++);

					// '_' breaks even when the line has room, acting as a forced newline.
					if (c == '_')
					{
						breakPos = i - 1;
						break;
					}
					else if (c == ' ')
					{
						breakPos = i - 1;
					}

					x += font.charWidth(c);
				}
			}

			// Word larger than screen
			final int lineLen = breakPos - lastBreakPos;

			// No usable break in this line: the scan goes on past width to the next character
			// below '0', such as a space, so an overlong word stays whole.
			if (lineLen < 1)
			{
				while (i < text.length() && text.charAt(i) >= '0')
					i++;

				breakPos = i;
			}

			// The next line starts after the break character, skipping it.
			lastBreakPos = breakPos + 1;
			breaks[lineCount] = breakPos;
			lineCount++;
		}

		String[] lines = new String[lineCount];

		int start = 0;

		for (int i = 0; i < lineCount; i++)
		{
			final int end = breaks[i];

			lines[i] = text.substring(start, end);
			start = end + 1;
		}

		return lines;
	}

	public final void initialize()
	{
		// Imagen de carga
		setFillColor(0xffffff);
		loadingImage = loadImage("/Loading.png");
		requestRepaint();
	}

	// Forzar redibujado en el proximo frame
	public final void requestRepaint()
	{
		// When the canvas had been hidden, the menu music is restarted first. repaint followed by
		// serviceRepaints makes paint run before this returns while the canvas is shown.
		needsRedraw = true;
		if (hidden)
		{
			game.lastMusic = -1;
			game.playMusic(game.menuMusic, 0);
		}
		hidden = false;
		repaint();
		serviceRepaints();
	}

	public final void refresh()
	{
		// Flushes pending repaints without setting needsRedraw, so paint draws nothing unless a
		// redraw was already requested.
		serviceRepaints();
	}

	/**
	 * Synchronized so the HUD is never drawn from two calls at once.
	 */
	public final synchronized void renderFrame()
	{
		boolean fullRedraw = false;

		// During name entry nothing is drawn at all.
		if (game.state != STATE_NAME_ENTRY)
		{
			// Fondo de pantalla
			if (fillPending)
			{
				fillPending = false;
				fillScreen(fillColor);
			}

			// Imagen de carga
			if (loadingImage != null)
			{
				// The loading image is shown once and then dropped to free memory.
				drawCentered(loadingImage);
				loadingImage = null;
				System.gc();

				fullRedraw = true;
			}

			// Mensaje
			if (messagePending)
			{
				messagePending = false;
				drawMessage();
				fullRedraw = true;
			}

			handlePaint(graphics);

			// The HUD is skipped in any frame that drew the loading image or a message, so those
			// stay visible.
			if (game.dirty && !fullRedraw)
				drawHud();
		}
	}

	public final void drawHud()
	{
		// Dibujar texto del juego
		game.paintScreen(graphics);

		// Aviso de salida
		if (game.quitPending)
		{
			// The quit prompt puts one text at the bottom left and another at the bottom right,
			// using colour index 5.
			int lcdHeight = game.font.getHeight();
			drawOutlinedText(graphics, game.text[63][0], 2, viewHeight - lcdHeight - 1, 5, 0);
			drawOutlinedText(graphics, game.text[62][0], 2, viewHeight - lcdHeight - 1, 5, 1);
		}

		// Modelo 3D rotatorio
		if (game.launchState > 0)
			drawRotatingModel(game.trackData, graphics, game.text[19 + game.selectedTrack * 2][0], game.selectedTrack);

		// Menu con flechas
		if (game.editMode == 1)
		{
			drawCenteredOutlineFixed(graphics, game.text[60][0], 8);

			int lcdHeight = game.font.getHeight();
			int texty = 8 + lcdHeight;

			// selectedItem % 2 picks one of two texts; its colour index follows arrowOffset, so it
			// pulses through indices 2 to 5.
			drawOutlinedText(graphics, game.text[64 + game.selectedItem % 2][0], 0, texty + 2, arrowOffset >> 2, 1);

			graphics.drawLine(0, texty + 3 + lcdHeight, viewWidth, texty + 3 + lcdHeight);
			graphics.setColor(0xffffff);
			graphics.drawLine(0, texty + 2 + lcdHeight, viewWidth, texty + 2 + lcdHeight);

			blinkCounter--;

			if (blinkCounter < 0)
				blinkCounter = 20;

			int arrowX = 0;
			int arrowY = 8;

			int arrowX2 = viewWidth - 7;
			int arrowY2 = 8;

			graphics.setColor(0x000000);
			graphics.drawString("<", arrowX + 1, arrowY + 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("<", arrowX + 1, arrowY - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("<", arrowX - 1, arrowY - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("<", arrowX - 1, arrowY + 1, Graphics.TOP | Graphics.LEFT);

			graphics.drawString(">", arrowX2 + 1, arrowY2 + 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(">", arrowX2 + 1, arrowY2 - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(">", arrowX2 - 1, arrowY2 - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(">", arrowX2 - 1, arrowY2 + 1, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			graphics.drawString("<", arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(">", arrowX2, arrowY2, Graphics.TOP | Graphics.LEFT);

			// The equality tests rely on arrowOffset starting in 8..20 with a step of ±1.
			arrowOffset += arrowStep;

			if (arrowOffset == 8)
				arrowStep = 1;

			if (arrowOffset == 20)
				arrowStep = -1;
		}
	}

	public final void loadMusic()
	{
		// Six slots, of which only 0 and 1 are loaded.
		players = new Player[6];
		players[0] = loadPlayer("/0.mid");
		players[1] = loadPlayer("/1.mid");
	}

	public final Player loadPlayer(String name)
	{
		Player player = null;

		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");

			// Realizing and prefetching up front keeps start fast; if either fails, the created
			// player is still returned, and null only if creation failed.
			player.realize();
			player.prefetch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return player;
	}

	// loops < 1: repetir indefinidamente
	public final void playTrack(int index, int loops)
	{
		// Loop counts below 1 become -1, which MMAPI plays without end.
		if (loops < 1)
			loops = -1;

		// The current track stops even when sound is off, so turning sound off silences music.
		stopTrack();

		// Si el sonido esta desactivado, salir
		if (!game.soundOn)
			return;

		try
		{
			VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");

			// Volume 80 is set only where the player offers a VolumeControl.
			if (vc != null)
				vc.setLevel(80);

			players[index].setLoopCount(loops);
			players[index].start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		currentTrack = index;
	}

	public final void stopTrack()
	{
		if (currentTrack != -1)
		{
			// Stop errors are ignored, and the track counts as stopped either way.
			try
			{
				players[currentTrack].stop();
			}
			catch (Exception e)
			{

			}
			currentTrack = -1;
		}
	}

	public final void rescale()
	{
		int size;
		// Sprite culling bounds become the view size.
		clipWidth = viewWidth;
		clipHeight = viewHeight;

		// Escalar mediante resolucion
		for (int i = 0; i < scales.length; i++)
		{
			size = viewWidth + viewHeight;

			if (size > 320 + 75)
				size = 320 + 75;

			// size is the view's width plus height, capped at 395. On 128x128, 256 becomes 256 *
			// 256 / 384 = 170, then 21 after the shift by 3.
			scales[i] = (((scales[i] * size) / (384)) >> 3);
		}

		// Esperar a que pinte y se redibuje
		waitForRedraw();
		// Music loads only after the first frame has been painted.
		loadMusic();
	}

	public final void handlePaint(Graphics g)
	{
		// Render setup runs once each time game.waiting is set, inside paint.
		if (game.waiting)
		{
			game.waiting = false;
			initRendering();
		}
	}

	// /////////////////////
	// Render stuff
	// /////////////////////
	public final void initRendering()
	{
		initDirectGraphics();
	}

	public final void drawSpriteSheet(Image img, int x, int y, int flag, byte[] sprites, int spriteCount)
	{
		// Each sprite record is six signed bytes: offset x, offset y, width, height, sheet x and
		// sheet y. flag picks a block of spriteCount records, so flag 2 with 4 sprites starts at
		// byte 48.
		int index = flag * (spriteCount * 6);

		for (int i = 0; i < spriteCount; i++)
		{
			int frameOffsetX = sprites[index++];
			int frameOffsetY = sprites[index++];
			int frameWidth = sprites[index++];

			// A zero width ends the list early, after reading only three bytes.
			if (frameWidth == 0)
				break;

			int frameHeight = sprites[index++];
			int flip = 0;

			// A negative width flips horizontally and a negative height vertically; both together
			// make flip 3.
			if (frameWidth < 0)
			{
				frameWidth *= -1;
				flip = 1;
			}

			if (frameHeight < 0)
			{
				frameHeight *= -1;

				flip |= 2;
			}

			int sx = sprites[index++];
			int sy = sprites[index++];

			// Sheet coordinates are stored minus 128 to fit signed bytes, and positions are moved
			// into screen space by the camera.
			drawSprite(img, sx + 128, sy + 128, frameWidth, frameHeight, x + frameOffsetX - cameraX, y + frameOffsetY - cameraY, flip);
		}
	}

	public final void drawSprite(Image img, int x, int y, int flag, byte[] sprites, int spriteCount)
	{
		drawSpriteSheet(img, x, y, flag, sprites, spriteCount);
	}

	public final void drawSprite(Image img, int frameX, int frameY, int frameW, int frameH, int posX, int posY, int flip)
	{
		// Skips frames wholly outside 0..clipWidth by 0..clipHeight.
		if (posX > clipWidth || posX + frameW < 0)
			return;

		if (posY > clipHeight || posY + frameH < 0)
			return;

		bufferGraphics.setClip(posX, posY, frameW, frameH);
		bufferGraphics.clipRect(posX, posY, frameW, frameH);

		// Flipped cases shift the draw point so the mirrored frame still lands at posX and posY.
		// For a 64-pixel image, frameX 10 and frameW 16, the mirrored frame starts at column 38,
		// so the image is drawn at posX - 38. Flip values outside 0..3 draw nothing.
		switch (flip)
		{
		case 0:
			bufferGraphics.drawImage(img, posX - frameX, posY - frameY, Graphics.TOP | Graphics.LEFT);
			break;

		case 1:
			directGraphics.drawImage(img, posX + frameX - img.getWidth() + frameW, posY - frameY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			break;

		case 2:
			directGraphics.drawImage(img, posX - frameX, posY + frameY - img.getHeight() + frameH, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
			break;

		case 3:
			directGraphics.drawImage(img, posX + frameX - img.getWidth() + frameW, posY + frameY - img.getHeight() + frameH, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
			break;
		}

	}

	/**
	 * Obtiene el DirectGraphics asociado y lanza el renderizado del mundo
	 */
	public final void initDirectGraphics()
	{
		// paint clears graphics after each frame, so sprite drawing keeps its own reference.
		bufferGraphics = graphics;

		directGraphics = DirectUtils.getDirectGraphics(graphics);

		// Set default color
		directGraphics.setARGBColor(0xffffffff);
		graphics.setClip(0, 0, viewWidth, viewHeight);

		// Wired before render is called, so the renderer has this canvas for sprite drawing.
		worldRenderer.spriteRenderer = this;
		worldRenderer.render(0, graphics, viewWidth, viewHeight, game.player);
	}
}
