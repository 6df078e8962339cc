/*
 * Draws one frame of a pseudo-3D race onto a J2ME Graphics and loads the car sprite assets that
 * the drawing uses. render builds a camera basis from the player car's heading and projects the
 * eleven upcoming track points into sectionSlots. It then paints sky, hills, ground, and road and
 * scenery polygons from far to near with distance fog. After that it draws the other cars and the
 * player's car in screen order, then a minimap, a speed and damage gauge, and race text.
 * projectPoint returns its result through the cameraX/Y/Z fields, so each caller reads them before
 * the next projection. render stores the Graphics and screen height in g and clipHeight, which
 * drawOutlinedText and fillEdgeSpans then rely on.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackRenderer {

	/**
	 * One image per carSpriteNames entry, indexed the same way as carSpriteData, which holds the
	 * tile tables passed to drawSprite.
	 */
	public Image[] carImages;
	public byte[][] carSpriteData;
	/**
	 * The crystal, light and mask arrays are indexed by car slot, matching modelIndices, not by
	 * model.
	 */
	public byte[][] crystalData;
	public Image[] crystalImages;
	public byte[][] lightData;
	public Image[] lightImages;
	public byte[][] maskData;
	/**
	 * drawCar picks an entry with car.model modulo this length. Entries in the first half load a
	 * plain PNG, and the rest load that PNG with a palette patch.
	 */
	public String[] carSpriteNames = {
		"/skyline_azul", "/koening_rojo", "/skyline_azul", "/koening_rojo"
	};
	public String[] modelNames = {
		"/skyline", "/koening"
	};
	/**
	 * Maps each car slot to a modelNames entry, so slots 0 and 2 share model 0 and slots 1 and 3
	 * share model 1.
	 */
	public int[] modelIndices = {0, 1, 0, 1};

	public SpriteRenderer spriteRenderer;
	public Image horizonImage;
	public Image hillImage;
	public Image hudImage;


	/**
	 * Builds carImages and carSpriteData for all four names. The .cor data is read before the
	 * image. If an image fails to load, its slot stays null and the loop moves on.
	 */
	public final void loadCarImages() 
	{
		carImages = new Image[carSpriteNames.length];
		carSpriteData = new byte[carSpriteNames.length][];

		for(int i=0;i<carSpriteNames.length;i++)
		{	
			System.gc();

			byte[] data = readResource(carSpriteNames[i] +".cor");

			carSpriteData[i] = data;
			
			System.gc();
			try{
				// the second half of the cars reuse a bitmap with a different palette
				if(i < carSpriteNames.length/2)
					carImages[i] = Image.createImage(carSpriteNames[i] +".png");
				else		
					carImages[i] = loadPalettedImage(carSpriteNames[i] +".png",
														carSpriteNames[i] +".pal");
			}catch(Exception e)
			{
				// Only the image slot stays null here; carSpriteData[i] was already stored above.
				continue;
			}
		}
	}

	/**
	 * render resets this to 0 on any frame where timeOffset is not positive and increments it once
	 * at the end of every completed frame.
	 */
	public int frames;
	// 11 projected track points, 4 ints each: x, y, depth, style | side << 8
	public int[] sectionSlots;

	/**
	 * Loads the HUD image and car images, then the light, crystal and mask assets for each model.
	 * Each model's loads are caught separately, so one model failing leaves only its slots null. A
	 * failure before the model loop skips all model assets.
	 */
	public TrackRenderer()
	{
		System.currentTimeMillis();

		frames = 0;
		// 44 = 11 projected points × 4 ints.
		sectionSlots = new int[44];
		// Holds until the first render call replaces it with the real screen height.
		clipHeight = 666;
		try{
			System.gc();
			hudImage = Image.createImage("/cklm.png");
			System.gc();
			loadCarImages();
			
			crystalImages = new Image[modelIndices.length];
			crystalData = new byte[modelIndices.length][];
			
			lightImages = new Image[modelIndices.length];
			lightData = new byte[modelIndices.length][];
			
			maskData = new byte[modelIndices.length][];
			
			// Loops over the two models, not the four slots; the inner loop fans each result out
			// to the slots.
			for(int i = 0; i < modelNames.length; i++)
			{
				try{
					System.gc();
					Image lightImage = Image.createImage(modelNames[i] + "_luces.png");
					System.gc();
					byte[] lightData = readResource(modelNames[i] + "_luces.cor");
					
					System.gc();
					Image crystalImage = Image.createImage(modelNames[i] + "_cristales.png");
					System.gc();
					byte[] crystalData = readResource(modelNames[i] + "_cristales.cor");
					System.gc();
					
					byte[] maskData = readResource(modelNames[i] + "_mask.crt");
					
					// One loaded asset set is shared by every car slot whose model index matches
					// this model.
					for(int j = 0; j < modelIndices.length; j++) {
						if(modelIndices[j] == i) {
							this.lightImages[j] = lightImage;
							this.lightData[j] = lightData;
							
							this.crystalImages[j] = crystalImage;
							this.crystalData[j] = crystalData;
							
							this.maskData[j] = maskData;
						}
					}
				}catch(Exception e)
				{
					System.out.println("Unable to load all");
				}
			}

		}catch(Exception e)
		{
			System.out.println("Error loading files");
		}
	}

	/**
	 * Reads the whole resource in two passes. The first pass counts bytes in 1024-byte chunks,
	 * then the stream is reopened and exactly that many bytes are read into a right-sized array.
	 */
	public final byte[] readResource(String name)
	{
		System.gc();
		InputStream is = this.getClass().getResourceAsStream(name);
		byte[] buf = new byte[1024];
		// Exceptions are caught here, so the method returns whatever buffer it holds at that point
		// instead of throwing.
		try{

			// first pass only measures the resource length
			int total = 0;
			int r = 0;
			while( (r = is.read(buf, 0, buf.length)) > 0)
			{
				total += r;
			}
			System.gc();
			buf = new byte[total];
			is.close();
			is = this.getClass().getResourceAsStream(name);
			int filled = is.read(buf, 0, buf.length);
			// A single read may return fewer bytes than asked, so reading continues until the
			// array is full.
			while(filled < buf.length)
			{
				filled += is.read(buf,filled, buf.length - filled);
			}
			is.close();
		}catch(Exception e){}

		System.gc();

		return buf;
	}

	public Graphics g;
	public int clipHeight;

	/**
	 * Renders one frame for the given car. It needs Game.instance and a track with at least four
	 * pointData entries, and returns early otherwise. Each visible section runs from slot n-1 to
	 * slot n, and fog, colours and clipping are applied per polygon.
	 */
	public final void render(int millis, Graphics g, int screenW, int screenH, Car car) 
	{
		if(carImages == null)
			loadCarImages();
		
		// fillEdgeSpans clips rows against this, so it must be set before any road polygon is
		// drawn.
		clipHeight = screenH;
		this.g = g;
		Game game=Game.instance;
		if(game == null)
			return;

		if (game.timeOffset <= 0)
		{
			frames = 0;
		}

		int viewScale = game.viewScale;
		int eyeHeight = game.cameraHeight;
		int eyePitch = game.cameraPitch;

		// Higher speed narrows the view and lowers the eye. For example, smoothedSpeed 64 lowers
		// viewScale by 8 and eyeHeight by 4.
		viewScale -= car.smoothedSpeed>>3;
		eyeHeight -= car.smoothedSpeed>>4;

		// projection scale for the current screen width
		int mul = viewScale * screenW / 128;

		// Fills the whole screen first, so anything the sky image does not cover shows this
		// colour.
		g.setColor(0x10A0C0);
		g.fillRect(0, 0, screenW, screenH);

		Track track = car.track;

		// Used only for fog, as scale * z2 >> 10 clamped to 0..255. For example, segmentScale 256
		// gives scale 256, and z2 = 500 then gives fog 125.
		int scale = 65536 / track.segmentScale;
		int sky = track.skyColor;

		// pointData stores each track point as an x, y, z triple.
		if(track.pointData.length < 4)
			return;

	// ---------------------------------------------------------------------
	// Camera / player state
	// ---------------------------------------------------------------------
		int lateral = car.getLateral();
		int seg = car.segment;
		int cx = car.currentCurveX();
		int cy = car.currentCurveY();
		int cz = car.currentCurveZ();
		int sin = car.getHeadingSin();
		int cos = car.getHeadingCos();
		int dz = car.getDeltaZ();

		// Moves the camera sideways by the steering amount along the direction perpendicular to
		// the heading.
		cx += game.player.steering * FixedMath.toInt(2048 * cos) / 4096;
		cy -= game.player.steering * FixedMath.toInt(2048 * sin) / 4096;
		int xcen = screenW >> 1;
		int ycen = screenH >> 1;

		// Reciprocal of the heading vector's length, used to scale cos and sin to unit length.
		int invLen = FixedMath.div(FixedMath.ONE, FixedMath.sqrt(FixedMath.mul(sin, sin) + FixedMath.mul(cos, cos)));
		int camHeight = eyeHeight / 5;

		// The returned nine values are the rows of the rotation used by every projectPoint call
		// this frame. Pitch comes from cameraPitch plus the height difference dz - cz.
		int[] rotateMatrix = computePlane(0, FixedMath.toFixed(camHeight) / 50, 0,
			FixedMath.mul(cos, invLen), FixedMath.toFixed(eyePitch) / 10 + (dz - cz) / 60, FixedMath.mul(sin, invLen));

		g.setColor(255);
		// Projects the camera's own ground point; only the resulting cameraY is used, to compute
		// vanish for the hill placement.
		projectPoint(rotateMatrix, 0 - cy, 0 - camHeight - FixedMath.toInt(cz), 0 - cx);
		
		int vanish = mul * (cameraY + camHeight) / 500;

		int skyX = FixedMath.toInt(car.heading * 64);
		
		if(horizonImage != null) {
			// Wraps skyX into 0..width-1 so that two copies drawn side by side cover the screen.
			// For example, width 176 and skyX -30 give 146, drawing copies at -30 and 146.
			while(skyX < 0)
				skyX += horizonImage.getWidth();
			skyX %= horizonImage.getWidth();
			
			g.drawImage(horizonImage, skyX - horizonImage.getWidth(),0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(horizonImage, skyX,0,Graphics.LEFT|Graphics.TOP);
		}
		int slot = 0;
	// ---------------------------------------------------------------------
	// Gather visible sections (cache projected positions and styles)
	// ---------------------------------------------------------------------
		for(int n=0; n < 11;n++)
		{
			// Index of the point's x in pointData, wrapping past the end of the track. For
			// example, with 300 entries, seg 95 and n 7 give 306 % 300 = 6, which is point 2.
			int sec = ((seg+n)*3) % track.pointData.length;

			int x = track.pointData[sec  ];
			int y = track.pointData[sec+1];
			int z = FixedMath.toInt(track.pointData[sec+2]);

			byte style = track.sectionOrder[sec/3];
			byte side_id = track.sceneryOrder[sec/3];

			projectPoint(rotateMatrix, y-cy, z-camHeight-FixedMath.toInt(cz), x-cx);
			// The x value includes the car's lateral offset, so the road shifts as the car moves
			// across it.
			sectionSlots[slot]   = this.cameraX * this.cameraZ / 25 + lateral;
			sectionSlots[slot+1] = this.cameraY + camHeight;
			sectionSlots[slot+2] = this.cameraZ;
			// Packs the road style into the low byte and the scenery id into the next byte; the
			// drawing loop below unpacks them.
			sectionSlots[slot+3] = style + (side_id << 8);

			slot += 4;
		}

		// the farthest cached point gives the ground horizon
		int start_y = sectionSlots[41];
		int start_z = sectionSlots[42];
		// Keeps the division below from dividing by zero when the farthest point lies at or behind
		// the camera.
		if(start_z <= 0) start_z = 1;

		int groundY = ycen + mul * start_y / start_z;
		
		if(hillImage != null) {
			int hillTop = groundY - hillImage.getHeight();
			
			int hillX = FixedMath.toInt(car.heading * 32);
			while(hillX < 0)
				hillX += hillImage.getWidth();
			hillX %= hillImage.getWidth();
			
			int min = vanish + ycen - hillImage.getHeight();
			// Averages three candidate rows, then the check below keeps the hills from rising
			// above the row where their bottom meets the ground.
			int hillY = (min + 2 * screenH / 3 - hillImage.getHeight() + hillTop) / 3;
			
			if(hillY < hillTop)
				hillY = hillTop;
			
			g.drawImage(hillImage, hillX - hillImage.getWidth(),hillY,Graphics.LEFT|Graphics.TOP);
			g.drawImage(hillImage, hillX,hillY,Graphics.LEFT|Graphics.TOP);
		}

		g.setColor(0x101010);
		// The height extends past the screen bottom; the clip trims it.
		g.fillRect(0, groundY, screenW, screenH);

		// Keeping red and blue in one int with green removed leaves an 8-bit gap between them, so
		// one multiply blends both channels before the mask drops the overflow.
		int sky_r = sky & 0xFF00FF;
		int sky_g = sky & 0xFF00;

		// draw sections back to front
		for(int n=10; n > 0; n--) {
			int seg_i = n << 2;
			int x1  = sectionSlots[seg_i-4  ];
			int y1  = sectionSlots[seg_i-4+1];
			int z1  = sectionSlots[seg_i-4+2];
			int x2  = sectionSlots[seg_i	];
			int y2  = sectionSlots[seg_i+1];
			int z2  = sectionSlots[seg_i+2];
			int style =  sectionSlots[seg_i+3] & 0xff;
			int side_id =  (sectionSlots[seg_i+3] >> 8) & 0xff;

			TrackSection road = track.trackSections[style];
			// An out-of-range scenery id falls back to entry 0 instead of indexing past the array.
			if(side_id < 0 || side_id >= track.scenery.length) side_id = 0;
			TrackSection side = track.scenery[side_id];

			// Skips a section whose far end is at or behind the camera. A near end behind the
			// camera is clamped to depth 1 instead.
			if(road!=null && z2 > 0)
			{
				int[] roadQuads=road.polygons;
				int[] roadLines=road.lines;

				if(z1 <= 0)
					z1 = 1;

				int dx = x1 - x2;
				int dy = y1 - y2;
				int dzz = z1 - z2;
				// Far-end coordinates are pre-shifted, x by 8 and y and z by 6, so that the
				// interpolated offsets below add onto them in the same scaled units.
				int farX = x2<<8;
				int farY = y2<<6;
				int farZ = z2<<6;

				// distance fog factor
				int fog = scale * z2>>10;
				if(fog > 255)
					fog = 255;
				else if(fog < 0)
					fog = 0;

				// Each polygon record is 9 ints: left1, right1, left2, right2, t1, t2, col, flags,
				// altCol. Records with flag bit 0 set are skipped.
				for(int a = 0; a < roadQuads.length; a += 9) {
					int left1 = roadQuads[a+0];
					int right1 = roadQuads[a+1];
					int left2 = roadQuads[a+2];
					int right2 = roadQuads[a+3];
					int t1 = roadQuads[a+4];
					int t2 = roadQuads[a+5];
					int col = roadQuads[a+6];
					int flags = roadQuads[a+7];
					int altCol = roadQuads[a+8];

					if((flags & 1) != 0)
						continue;

					// t1 and t2 select positions between the far and near ends of the section;
					// depth and rise use t >> 10 and across uses t >> 8.
					int depth1 = (dzz * t1>>10) + farZ;
					int depth2 = (dzz * t2>>10) + farZ;

					if(depth1 <= 0) depth1 = 1;
					if(depth2 <= 0) depth2 = 1;

					int rise1 = (dy * t1>>10) + farY;
					int rise2 = (dy * t2>>10) + farY;
					// The projection factor is kept in 16.16 fixed point, so the products below
					// shift right by 16, or by 18 for x, which also carries the extra <<8 of farX.
					int pa = mul * FixedMath.ONE / depth1;
					int pb = mul * FixedMath.ONE / depth2;
					int across1 = (dx * t1>>8) + farX;
					int across2 = (dx * t2>>8) + farX;

					int sy1 = rise1 * pa>>16;
					int sy2 = rise2 * pb>>16;
					int sx1 = pa * (left1 + across1)>>18;
					int sx2 = pa * (right1 + across1)>>18;
					int sx3 = pb * (left2 + across2)>>18;
					int sx4 = pb * (right2 + across2)>>18;

					// alternate colour on every other section
					if((n + seg & 1) == 0)
						col = altCol;

					// blend towards the sky colour by distance
					int h_r = col & 0xFF00FF;
					int h_g = col & 0xFF00;
					// fog 0 keeps the colour and 255 gives nearly the sky colour. For example,
					// green 0x4000 toward sky green 0xC000 with fog 128 gives 0x4000 + (0x8000 *
					// 128 >> 8) = 0x8000.
					int shade = ((h_r + (((sky_r - h_r) * fog) >> 8)) & 0xFF00FF)
						| ((h_g + (((sky_g - h_g) * fog) >> 8)) & 0xFF00);

					g.setColor(shade);
					fillEdgeSpans(sx1 + xcen, sx2 + xcen, sx3 + xcen, sx4 + xcen, sy1 + ycen, sy2 + ycen, shade);
				}

				// Each line record is 6 ints: x1, t1, x2, t2, col, altCol. It is projected like
				// the polygons but drawn as one line.
				for(int a = 0; a < roadLines.length; a += 6) {
					int lx1 = roadLines[a];
					int t1 = roadLines[a+1];
					int lx2 = roadLines[a+2];
					int t2 = roadLines[a+3];
					int col = roadLines[a+4];
					int altCol = roadLines[a+5];

					int depth1 = (dzz * t1>>10) + farZ;
					int depth2 = (dzz * t2>>10) + farZ;
					int rise1 = (dy * t1>>10) + farY;
					int rise2 = (dy * t2>>10) + farY;
					int across1 = (dx * t1>>8) + farX;
					int across2 = (dx * t2>>8) + farX;
					
					if(depth1 <= 0) depth1 = 1;
					if(depth2 <= 0) depth2 = 1;
					
					int pa = mul*FixedMath.ONE/depth1;
					int pb = mul*FixedMath.ONE/depth2;
					
					int sy1 = rise1*pa>>16;
					int sy2 = rise2*pb>>16;
					
					int sx1 = pa * (lx1 + across1)>>18;
					int sx2 = pb * (lx2 + across2)>>18;

					if((n + seg & 1) == 0)
						col = altCol;

					int h_r = col & 0xFF00FF;
					int h_g = col & 0xFF00;

					g.setColor(((h_r + (((sky_r - h_r) * fog) >> 8)) & 0xFF00FF)
						| ((h_g + (((sky_g - h_g) * fog) >> 8)) & 0xFF00));
					g.drawLine(sx1 + xcen,sy1 + ycen,sx2 + xcen,sy2 + ycen);
				}

				if(side != null) {
					int[] sideQuads=side.polygons;
					int[] sideLines=side.lines;

					// side decorations are scaled flat at the section's depth
					for(int a = 0; a < sideQuads.length; a += 9) {
						int left1 = sideQuads[a+0];
						int right1 = sideQuads[a+1];
						int left2 = sideQuads[a+2];
						int right2 = sideQuads[a+3];
						int top = sideQuads[a+4];
						int bottom = sideQuads[a+5];
						int col = sideQuads[a+6];

						int syTop = top + y2;
						int syBottom = bottom + y2;
						
						// z2 is positive here because of the section check above, so these
						// divisions are defined.
						syTop = mul * syTop / z2;
						syBottom = mul * syBottom / z2;

						int baseX = mul * x2 / z2;

						int sx1 = mul*left1/z2>>8;
						int sx2 = mul*right1/z2>>8;
						int sx3 = mul*left2/z2>>8;
						int sx4 = mul*right2/z2>>8;

						// fog was already clamped when computed, so these checks never change it.
						if(fog > 255)
							fog = 255;
						if(fog < 0)
							fog = 0;

						int h_r = col & 0xFF00FF;
						int h_g = col & 0xFF00;

						col = ((h_r + (((sky_r - h_r) * fog) >> 8)) & 0xFF00FF)
							| ((h_g + (((sky_g - h_g) * fog) >> 8)) & 0xFF00);

						g.setColor(col);
						fillEdgeSpans(sx1 + baseX + xcen, sx2 + baseX + xcen, sx3 + baseX + xcen, sx4 + baseX + xcen, syTop + ycen, syBottom + ycen, col);
					}

					for(int a = 0; a < sideLines.length; a += 6) {
						int lx1 = sideLines[a];
						int top = sideLines[a+1];
						int lx2 = sideLines[a+2];
						int bottom = sideLines[a+3];
						int col = sideLines[a+4];

						int syTop = top + y2;
						int syBottom = bottom + y2;
						syTop = mul * syTop / z2;
						syBottom = mul * syBottom / z2;

						int baseX = mul * x2 / z2;
						int sx1 = mul * lx1 / z2 >> 8;
						int sx2 = mul * lx2 / z2 >> 8;

						if(fog > 255)
							fog = 255;
						if(fog < 0)
							fog = 0;

						int h_r = col & 0xFF00FF;
						int h_g = col & 0xFF00;

						g.setColor(((h_r + (((sky_r - h_r) * fog) >> 8)) & 0xFF00FF)
							| ((h_g + (((sky_g - h_g) * fog) >> 8)) & 0xFF00));
						g.drawLine(sx1 + baseX + xcen, syTop + ycen, sx2 + baseX + xcen, syBottom + ycen);
					}
				}
			}
		}

		// Frame index for the player's car; drawCar clamps it to 0..17.
		int speedFrame = car.smoothedSpeed >> 5;

		// project the other cars and store their screen placement
		try{
			Car[] cars = game.allCars;
			// While a ghost is active in human mode, the ghost is the only other car placed.
			if(game.humanMode != 0 && game.ghostRecorder.active)
			{
				cars = new Car[1];
				cars[0] = game.ghostRecorder;
			}
			for(int i=0;i<cars.length;i++)
			{
				if(cars[i] == car)
					continue;

				int otherPos = cars[i].position;
				int ownPos = car.position;
				if(game.humanMode != 0)
				{
					// Wraps positions to one lap, 128 units per section. For example, 50 sections
					// give a lap of 6400.
					otherPos %= (track.sectionOrder.length << 7);
					ownPos %= (track.sectionOrder.length << 7);
				}

				int bounce_offset = screenH-6 - screenH/10 - (ycen*car.velocity >> 9);
				// Places only cars ahead by less than 1408 units, which is 11 sections of 128 and
				// matches the eleven projected points.
				if(otherPos < ownPos || otherPos >= ownPos+1408)
				{
					// -111 marks the car as hidden for the drawing loop, and -1000 boxes move its
					// collision rectangle far off screen.
					cars[i].screenX = -111;
					cars[i].scaleFrame = -111;
					
					if(cars[i].screenY > screenH - 20)
						cars[i].screenY += ycen;
					
					cars[i].boxLeft = -1000;
					cars[i].boxRight = -1000;
					cars[i].boxTop = -1000;
					cars[i].boxBottom = -1000;
					continue;
				}

				int x = cars[i].currentCurveX();
				int y = cars[i].currentCurveY();
				int z = FixedMath.toInt(cars[i].currentCurveZ());

				projectPoint(rotateMatrix, y-cy, z-camHeight-FixedMath.toInt(cz), x-cx);

				int carY = this.cameraY + camHeight;

				int carX = this.cameraX * this.cameraZ / 25 - cars[i].getLateral() + lateral;

				// The same hiding applies to a car that projects at or behind the camera, before
				// the divisions below would use that depth.
				if(this.cameraZ <= 0)
				{
					// behind the camera
					cars[i].screenX = -111;
					cars[i].scaleFrame = -111;
					if(cars[i].screenY > screenH - 20)
						cars[i].screenY += ycen;
					cars[i].boxLeft = -1000;
					cars[i].boxRight = -1000;
					cars[i].boxTop = -1000;
					cars[i].boxBottom = -1000;
					
					continue;
				}

				carX = mul * carX / this.cameraZ;
				carY = mul * carY / this.cameraZ;

				int gap = cars[i].position;
				int base = car.position;

				if(game.humanMode != 0)
				{
					gap %= (track.sectionOrder.length << 7);
					base %= (track.sectionOrder.length << 7);
				}

				// Turns the position difference into the units compared against
				// Game.instance.scaleDistances.
				gap = (gap - base) / 11;

				// pick the sprite scale step from the distance
				int scaleStep = 0;
				// The scale step is the number of scale distances not greater than the distance; for
				// example with ends {2,5,9} and distance 6 it is 2.
				for(scaleStep = 0; scaleStep < Game.instance.scaleDistances.length &&
					Game.instance.scaleDistances[scaleStep] <= gap; scaleStep++)
				{
				}

				// The base frame is twice the scale step. Cars whose projected row lies above the
				// line bounce_offset + ycen also add half the player's speed frame.
				int frame = (scaleStep << 1) + (bounce_offset + ycen > carY ? speedFrame >> 1 : 0);

				// The half-step and the human-mode draw apply only when the step is strictly
				// between 0 and the table length.
				if(scaleStep > 0 && scaleStep < Game.instance.scaleDistances.length)
				{
					// Past the midpoint between two scale distances the car uses the next, odd, frame
					// for a half step.
					if(gap > (Game.instance.scaleDistances[scaleStep - 1] +
							Game.instance.scaleDistances[scaleStep]) >> 1)
						frame++;
						
					if(game.humanMode != 0)
						drawCar(cars[i], g, carX+xcen, carY+ycen, -cars[i].steering>>3, frame);
				}
				cars[i].screenX = carX + xcen;
				cars[i].steerFrame = -cars[i].steering>>3;
				cars[i].screenY = carY + ycen;
				cars[i].scaleFrame = frame;
			}
		}catch(Exception e){}

		// draw the cars, inserting the player's car in depth order
		try{
			// Cars are drawn in array order. The player's car is inserted just before the first
			// other car whose screenY is not above the player's, so cars higher on screen are
			// painted beneath it.
			Car [] cars = game.allCars;
			int carx=screenW / 2;

			int bounce_offset = screenH - screenH/10 - (ycen*car.velocity >> 9);
			car.model = Game.instance.selectedCar;

			// The player's screenY is set only for the comparison below, and sits 10 pixels under
			// its drawn row.
			car.screenY = bounce_offset+10;

			boolean shown=false;
			for(int i=0;i<cars.length;i++)
			{
				if(cars[i] == car)
				{
					continue;
				}

				if(cars[i].screenY < car.screenY) {
					if(cars[i].scaleFrame != -111)
						drawCar(cars[i], g, cars[i].screenX,cars[i].screenY,
							cars[i].steerFrame, cars[i].scaleFrame);
				}else{
					if(!shown){
						shown = true;
						drawCar(car, g,carx, bounce_offset, -car.steering>>3, speedFrame);
					}

					if(cars[i].scaleFrame != -111)
						drawCar(cars[i], g, cars[i].screenX,cars[i].screenY,
							cars[i].steerFrame, cars[i].scaleFrame);
				}
			}

			// If no other car was at or below the player, the player's car is drawn last.
			if(!shown)
			{
				drawCar(car, g,carx,bounce_offset, -car.steering>>3, speedFrame);
			}
		}catch(Exception e){e.printStackTrace();}

		// minimap
		{
			g.setClip(0, 0, screenW, screenH);
			// Divisor from track units to map pixels. For example, screenW 176 gives xcen 88 and a
			// scale of 6.
			int mapScale = 600 / xcen;
			g.setColor(0xFFFFFF);
			int trackPos = car.position + car.probeAhead;
			// The map starts 40 sections behind the probe position; a negative start wraps by
			// adding the section count.
			int mapStart = (trackPos>>7) - 40;

			if(mapStart<0)
				mapStart = track.sectionOrder.length + mapStart;

			try{
				// Positions on the map are taken relative to this point, which sits at pixel
				// 25,25, the centre of the 50×50 clip.
				int segIndex = (trackPos>>7) * 3 % track.pointData.length;

				int x = track.pointData[segIndex  ];
				int y = track.pointData[segIndex+1];
				
				g.setClip(0, 0, 50, 50);
				
				// first pass draws a black outline, second the white track
				for(int pass = 0; pass < 2; pass++)
				{
					int x0 = track.pointData[(mapStart*3) % track.pointData.length] - x;
					int y0 = track.pointData[(mapStart*3) % track.pointData.length + 1] - y;

					if(pass == 0)
						g.setColor(0);
					else
						g.setColor(0xFFFFFF);

					// Each of the 20 steps advances 4 points (12 ints), so the line spans 80
					// points from mapStart, the same window used for the car markers.
					for(int i = 0; i < 20; i++)
					{
						int mapPoint = (i * 12 + mapStart * 3) % track.pointData.length;

						int x1 = track.pointData[mapPoint  ] - x;
						int y1 = track.pointData[mapPoint+1] - y;

						int sx0 = x0 / mapScale;
						int sy0 = y0 / mapScale;
						int sx1 = x1 / mapScale;
						int sy1 = y1 / mapScale;
						
						if(pass == 0)
						{
							// Four copies offset by one pixel form a black outline that the white
							// pass then draws over.
							g.drawLine(sx0 + 25, sy0 + 25 + 1, sx1 + 25, sy1 + 25 + 1);
							g.drawLine(sx0 + 25, sy0 + 25 - 1, sx1 + 25, sy1 + 25 - 1);
							g.drawLine(sx0 + 25 + 1, sy0 + 25, sx1 + 25 + 1, sy1 + 25);
							g.drawLine(sx0 + 25 - 1, sy0 + 25, sx1 + 25 - 1, sy1 + 25);
						}
						else
							g.drawLine(sx0 + 25, sy0 + 25, sx1 + 25, sy1 + 25);

						x0 = x1;
						y0 = y1;
					}
				}

				int count = game.aiCars.length;
				if(game.humanMode != 0 && game.ghostRecorder.active)
				{
					count = 1;
				}
				for(int i = 0;i<count;i++)
				{
					int carSection = 0;
					if(game.humanMode == 0)
						carSection = game.aiCars[i].position >> 7;
					else
					{
						carSection = game.ghostRecorder.segment %
							(track.pointData.length / 3);
						mapStart %= track.pointData.length / 3;
					}
					// Draws a marker only for cars within 80 sections after mapStart.
					if(carSection >=mapStart && carSection <=mapStart+80)
					{
						int point = (carSection % track.sectionOrder.length) * 3;

						int px = track.pointData[point  ] - x;
						int py = track.pointData[point+1] - y;
						
						int x0 = px / mapScale + 25;
						int y0 = py / mapScale + 25;
						
						g.setColor(0x4040FF);
						
						g.fillRect(x0- 2,y0- 2,5,5);
					}
				}

				g.setColor(0xFF0000);
				// The red square at the map centre marks the player's position.
				g.fillRect(23, 23, 5, 5);
			}catch(Exception e){e.printStackTrace();}
		}		

		g.setClip(0, 0, screenW, screenH);

		int fx = screenW - hudImage.getWidth() - 1;
		int fy = screenH - hudImage.getHeight() - 1;
		g.drawImage(hudImage, fx, fy, Graphics.LEFT|Graphics.TOP);

		// speedometer needle angle
		int needleAngle = (FixedMath.PI >> 3) + (FixedMath.PI >> 1) +
										(FixedMath.toFixed(car.velocity)>>5);

		int dirx = FixedMath.toInt(FixedMath.cos(needleAngle) * (hudImage.getWidth() >> 1));
		int diry = FixedMath.toInt(FixedMath.sin(needleAngle) * (hudImage.getWidth() >> 1));

		int offX = 0, offY = 0;
		// Needle pivot and damage-bar offsets match the four HUD image widths; any other width
		// leaves them at 0 and draws from the image corner.
		if(hudImage.getWidth() == 52)
		{
			offX = 24;
			offY = 23;
		}
		else if(hudImage.getWidth() == 40)
		{
			offX = 18;
			offY = 18;
		}
		else if(hudImage.getWidth() == 30)
		{
			offX = 14;
			offY = 13;
		}
		else if(hudImage.getWidth() == 22)
		{
			offX = 10;
			offY = 9;
		}

		int centerx = fx + offX;
		int centery = fy + offY;

		g.setColor(0xFF0000);

		// Draws the needle from a quarter of its length behind the pivot to its full length in
		// front.
		g.drawLine(centerx-(dirx>>2),centery-(diry>>2),centerx+dirx,centery+diry);

		g.setColor(0xF000);
		int barX = 0, barY = 0, barW = 0;
		int barH = 0;
		// Damage bar rectangles for the same four HUD widths; any other width leaves a zero-size
		// bar.
		if(hudImage.getWidth() == 52)
		{
			barX = 41;
			barY = 20;
			barW = 5;
			barH = 30;
		}
		else if(hudImage.getWidth() == 40)
		{
			barX = 32;
			barY = 16;
			barW = 3;
			barH = 22;
		}
		else if(hudImage.getWidth() == 30)
		{
			barX = 24;
			barY = 12;
			barW = 2;
			barH = 16;
		}
		else if(hudImage.getWidth() == 22)
		{
			barX = 18;
			barY = 10;
			barW = 2;
			barH = 10;
		}
		// damageLevel 0 fills the whole bar and 10 empties it. For example, barH 30 and damage 4
		// leave 12 pixels empty, and the remaining 18 are drawn from 12 pixels down.
		int barEmpty = (barH*car.damageLevel/10);
		g.fillRect(fx+barX,fy+barY+barEmpty,barW,barH-barEmpty);

		if(game.timeOffset < 0)
		{
			// Integer division makes the last partial second read 0, which shows as "GO".
			int timeleft = -game.timeOffset;
			timeleft /= 1000;
			String text = (timeleft)+"";
			if(timeleft == 0)
			{
				text = "GO";
				checkerOffset = 0;
			}
			drawOutlinedText(text, xcen, ycen);
		}
		if(car.crashed)
		{
			drawOutlinedText("Crashed!", xcen, ycen);
		}
		else if(game.raceOver == 1)
		{
			String string = "Finish";
			int y = ycen;
			g.setClip(0, 0, screenW, screenH);
			// scrolling checkered band
			for(int i = y - 20; i <= y + 20; i += 10) {
				for(int x = 0; x < screenW / 10 + 5; x++) {
					if((i / 10 + x) % 2 == 0)
						g.setColor(0);
					else
						g.setColor(0xFFFFFF);
					
					g.fillRect(x * 10 - checkerOffset, i, 10, 10);
				}
			}

			drawOutlinedText(string, xcen, ycen);
			
			checkerOffset = (checkerOffset + 1) % 20;
		}

		g.setClip(0, 0, screenW, screenH);

		// race position: count the cars ahead of the player
		int place = 1;
		// Another car counts as ahead only when its position exceeds the player's by more than
		// 127, just under one 128-unit section.
		int aheadLine = car.position + 127;

		for(int i = 0;i < game.allCars.length;i++)
		{
			if(game.allCars[i] != car && (game.allCars[i].position) > aheadLine)
			{
				place++;
			}
		}

		game.finishPlace = place;
	
		g.setColor(0xFFFFFF);

		int lapTime = (int)game.raceTime;
		// Shows zero until the first lap has started counting.
		if(game.lapCounter == 0)
			lapTime = 0;
		drawLabelledTime(g, "lap time: ", lapTime,screenW - 6,2);

		if(game.mode == 1)
		{
			// blink the best lap while the best-lap blink timer runs
			if((game.bestLapBlink >> 2 & 1) > 0)
				g.setColor(0xFF0000);
			else
				g.setColor(0xFFFFFF);
			if(game.bestLapBlink>0)
				game.bestLapBlink--;
			drawLabelledTime(g, "best lap: ", (int)game.bestTime, screenW - 6, 19);

			// This assigns game.place to place; when the race is over and that value is 0, the
			// text shows 4.
			if(game.raceOver==1 && (place = game.place)==0)
				place=4;
			String string = "pos "+(place)+"/"+ (game.carCount+1) +" lap " + game.lapCounter +
				"/" + game.maxLaps;

			drawWhiteText(g, string, screenW - 6, 36, 24);
		}
		else
		{
			switch(game.playerSlots) {
				case 0:
				case 1:
					drawLabelledTime(g, "last lap: ", (int)game.lapTime,screenW - 6,18);
					drawLabelledTime(g, "best lap: ", (int)game.bestTime,screenW - 6,36);
					break;
				case 2:
				case 3:
				case 4:
				{
					int bestLap = game.bestLapTimes[0];
					int bestPlayer = 0;
					for(int i = 1; i < game.playerSlots; i++) {
						// Zero times mean no lap yet and are ignored, so a zero start is replaced
						// by the first time set.
						if((game.bestLapTimes[i] < bestLap || bestLap == 0) && game.bestLapTimes[i] != 0) {
							bestLap = game.bestLapTimes[i];
							bestPlayer = i;
						}
					}

					int timeSum = 0;
					for(int i = 0; i < game.playerSlots;i++) {
						timeSum += game.bestLapTimes[i];
					}

					// A zero sum means no player has a lap time yet, so the label is white instead
					// of a player colour.
					if(timeSum != 0)
						g.setColor(game.colors[bestPlayer]);
					else
						g.setColor(0xFFFFFF);

					drawLabelledTime(g, "best lap: ", bestLap, screenW - 6, 20);

					g.setColor(game.colors[game.carIndex]);

					g.drawString("player " + (game.carIndex + 1),6,4,20);

					break;
				}
				default:
					break;
			}
		}

		// Runs after drawCar has updated every drawn car's box fields for this frame.
		if(game.player == car)
			game.checkCollisions();

		frames++;
	}
		
	public int checkerOffset = 0;

	/**
	 * Draws five black copies along a diagonal, then a white copy on top. Anchor 17 is HCENTER |
	 * TOP.
	 */
	public final void drawOutlinedText(String text, int xcen, int ycen) {
		g.setColor(0);
		g.drawString(text, xcen-2, ycen-2, 17);
		g.drawString(text, xcen-1, ycen-1, 17);
		g.drawString(text, xcen, ycen, 17);
		g.drawString(text, xcen+1, ycen+1, 17);
		g.drawString(text, xcen+2, ycen+2, 17);
		g.setColor(0xFFFFFF);
		
		g.drawString(text, xcen, ycen, 17);
	}

	public final void drawLabelledTime(Graphics g, String s, int time, int x, int y) {
		Game game = Game.instance;
		// Anchor 24 is RIGHT | TOP, so x is the right edge of the text.
		g.drawString(s + game.formatTime(time), x, y, 24);
	}

	public final void drawWhiteText(Graphics g, String s, int x, int y, int anchor) {
		g.setColor(0xFFFFFF);
		g.drawString(s,x,y,anchor);
	}

	/**
	 * Draws a car as four 50×50 tiles centred on x, y, with glass and light overlays, and stores
	 * its collision box from the mask table. steerFrame is clamped to -2..2 and scaleFrame to
	 * 0..17 before use.
	 */
	public final void drawCar(Car car, Graphics g, int x, int y,
		int steerFrame, int scaleFrame)
	{
		// While the frame is more than 4 below the held one, holdCount counts up to 6 before the
		// held frame is reset to it.
		if(car.heldFrame > scaleFrame + 4)
		{
			if(car.holdCount < 6)
			{
				car.holdCount++;
			}else
			{
				car.heldFrame = scaleFrame;
				car.holdCount = 0;
			}
		} else
		{
			car.heldFrame = scaleFrame;
			car.holdCount = 0;
		}

		if(steerFrame < -2)
			steerFrame = -2;
		if(steerFrame > 2)
			steerFrame = 2;
		if(scaleFrame < 0)
			scaleFrame = 0;
		if(scaleFrame > 17)
			scaleFrame = 17;


		// Indexes the asset arrays; for example, model 5 maps to entry 1.
		int id = car.model % carSpriteNames.length;

		// Odd scale frames are the half steps, drawn one pixel inward on each tile.
		int xAlign = scaleFrame & 0x01;
		int yAlign = xAlign;

		// each sprite frame is made of four 50x50 tiles
		int tile = (steerFrame+3)*2 +((scaleFrame>>1)) * 7 * 4;

		Image img = carImages[id];
		byte[] spriteData = carSpriteData[id];

		spriteRenderer.drawSprite(img, x - 50 + xAlign,y - 50 + yAlign,
			tile,spriteData, 1);

		spriteRenderer.drawSprite(img, x - xAlign,y - 50 + yAlign,
			tile+1,spriteData, 1);

		spriteRenderer.drawSprite(img, x - 50 + xAlign, y - xAlign, tile+14,spriteData, 1);

		spriteRenderer.drawSprite(img, x - xAlign, y - xAlign, tile+15,spriteData,1);		
		
		// The overlays are drawn only when the car's flag is set, and they use the unshifted
		// corners, ignoring the odd-frame offset.
		if(crystalImages[id] != null && car.glassBroken) {
			tile = (steerFrame+3)*2 +((scaleFrame>>1)) * 7 * 4;
				
			spriteRenderer.drawSprite(crystalImages[id], x - 50, y - 50,
				tile,crystalData[id], 1);
	
			spriteRenderer.drawSprite(crystalImages[id], x, y - 50,
				tile+1,crystalData[id], 1);
	
			spriteRenderer.drawSprite(crystalImages[id], x - 50, y, tile+14,crystalData[id], 1);
			
			spriteRenderer.drawSprite(crystalImages[id], x, y, tile+15,crystalData[id],1);	
		}
		
		if(lightImages[id] != null && car.braking) {
			tile = (steerFrame+3)*2 +((scaleFrame>>1)) * 7 * 4;
			spriteRenderer.drawSprite(lightImages[id], x - 50, y - 50,
				tile,lightData[id], 1);
	
			spriteRenderer.drawSprite(lightImages[id], x, y - 50,
				tile+1,lightData[id], 1);
	
			spriteRenderer.drawSprite(lightImages[id], x - 50, y, tile+14,lightData[id], 1);
			
			spriteRenderer.drawSprite(lightImages[id], x, y, tile+15,lightData[id],1);
		}
		
		// collision rectangle of the current frame
		if(id >= 0 && id < maskData.length) {
			byte[] rect = maskData[id];
			// One 4-byte rectangle per steer and scale pair, seven per scale row. For example,
			// steer 0 and scale 5 give (3 + 14) * 4 = 68.
			tile = (steerFrame+3)+((scaleFrame>>1)) * 7;
			tile <<= 2;

			// Skips the box update when the table is too short for this frame.
			if(tile < 0 || tile + 3 >= rect.length) {
				return;
			}

			int x0 = rect[tile + 0];
			int y0 = rect[tile + 1];
			int x1 = rect[tile + 2];
			int y1 = rect[tile + 3] - 2;

			// Half-step frames shrink the box by one pixel on each side, matching the inward tile
			// shift.
			if((scaleFrame & 0x01) != 0)
			{
				x0++;
				y0++;
				x1--;
				y1--;
			}

			// Mask coordinates are relative to the sprite's top-left corner at x-50, y-50.
			car.boxLeft    = x0 + x - 50;
			car.boxTop  = y0 + y - 50;
			car.boxRight   = x1 + x - 50;
			car.boxBottom  = y1 + y - 50;

			g.setClip(0, 0, 500, 500);
		}
	}

	// fills a trapezoid between a left and a right edge, row runs at a time
	public final void fillEdgeSpans(int p1x, int p2x, int p3x, int p4x,
		int ystart, int yend, int col) {
		// Fills rows from ystart down to yend, interpolating the left edge from p1x to p3x and the
		// right edge from p2x to p4x. Values carry 8 fractional bits, and adding 127 rounds to the
		// nearest pixel.
		int yh = yend - ystart;

		if(yh < 1) {
			return;
		}

		int xstart8 = p1x<<8;
		int xend8 = p2x<<8;

		// Clips only the bottom. The slopes below still use the unclipped height, so the edges
		// keep their angle.
		if(yend > clipHeight)
			yend = clipHeight;
	
		// For example, p1x 10, p3x 30 and yh 40 give (20 << 8) / 40 = 128, which is half a pixel
		// per row.
		int dx_start8 = (p3x-p1x <<8)/yh;
		int dx_end8 = (p4x-p2x <<8)/yh;

		while(yend > ystart) {
			int xstart = xstart8+127 >>8;
			int xend = xend8+127 >>8;

			int n = 0;

			// merge consecutive rows with the same span
			do {
				xstart8 += dx_start8;
				xend8 += dx_end8;
				n++;
				ystart++;
			} while(xstart == (xstart8+127>>8) &&
				xend == (xend8+127>>8) &&
				yend > ystart);

			g.fillRect(xstart, ystart - n, xend-xstart,  n);
		}
	}

	public int cameraX, cameraY, cameraZ;

	/**
	 * Builds a camera basis from the direction p2 - p1: the normalised forward vector, a right
	 * vector from crossing forward with up (0, 1, 0), and a true up from right × forward. The
	 * right vector is (-dz, 0, dx), so a direction with no horizontal part gives it zero length
	 * before normalising.
	 */
	public final int[] computePlane(int p1x, int p1y, int p1z, int p2x, int p2y,
		int p2z)
	{
		int dx = p2x - p1x;
		int dy = p2y - p1y;
		int dz = p2z - p1z;

		int len_squared = FixedMath.mul(dx, dx) + 
			FixedMath.mul(dy, dy) + 
			FixedMath.mul(dz, dz);


		int len = FixedMath.sqrt(len_squared);
		int invlen = FixedMath.div(FixedMath.ONE, len);

		dx = FixedMath.mul(dx, invlen);
		dy = FixedMath.mul(dy, invlen);
		dz = FixedMath.mul(dz, invlen);

		// cross product with the up vector (0, 1, 0)
		int worldUpX = 0;
		int worldUpZ = 0;
		// invlen now stands for the up vector's y component of one.
		invlen=FixedMath.ONE;
		int rightX = FixedMath.mul(dy, worldUpX) - FixedMath.mul(dz, invlen);
		int rightY = FixedMath.mul(dz, worldUpZ) - FixedMath.mul(dx, worldUpX);
		int rightZ = FixedMath.mul(dx, invlen) - FixedMath.mul(dy, worldUpZ);

		len_squared = FixedMath.mul(rightX, rightX) + FixedMath.mul(rightY, rightY) + FixedMath.mul(rightZ, rightZ);
		len = FixedMath.sqrt(len_squared);
		invlen = FixedMath.div(FixedMath.ONE, len);

		rightX = FixedMath.mul(rightX, invlen);
		rightY = FixedMath.mul(rightY, invlen);
		rightZ = FixedMath.mul(rightZ, invlen);

		int upX = FixedMath.mul(rightY, dz) - FixedMath.mul(rightZ, dy);
		int upY = FixedMath.mul(rightZ, dx) - FixedMath.mul(rightX, dz);
		int upZ = FixedMath.mul(rightX, dy) - FixedMath.mul(rightY, dx);

		// The rows are negated right, negated up, then forward; projectPoint takes their dot
		// products to get camera x, y and depth.
		return new int[]
		{
			-rightX, -rightY, -rightZ,
			-upX, -upY, -upZ,
			dx, dy, dz
		};
	}

	/**
	 * Rotates the point by the three rows and converts the results to ints. It overwrites cameraX,
	 * cameraY and cameraZ, so callers must copy them before projecting again.
	 */
	public final void projectPoint(int[] plane, int px, int py, int pz)
	{
		int newx = plane[0] * px + plane[1] * py + plane[2] * pz;
		int newy = plane[3] * px + plane[4] * py + plane[5] * pz;
		int newz = plane[6] * px + plane[7] * py + plane[8] * pz;
		
		cameraX = FixedMath.toInt(newx);
		cameraY = FixedMath.toInt(newy);
		cameraZ = FixedMath.toInt(newz);
	}

	// patches a palette block into the PNG data before decoding it
	public final Image loadPalettedImage(String image_png, String palette_pal) {
		byte[] imageData = readResource(image_png);
		byte[] paletteData = readResource(palette_pal);
		Image im = null;
		// The first four palette bytes form a big-endian write offset, and the remaining bytes are
		// copied over the PNG data at that offset.
		int writePos = (paletteData[0]<<24)+ (paletteData[1]<<16) + (paletteData[2]<<8)+paletteData[3];
		System.arraycopy(paletteData, 4, imageData, writePos, paletteData.length - 4);

		try {
			// A decode failure is logged and the method returns null, which loadCarImages stores
			// as the image.
			im = Image.createImage(imageData, 0, imageData.length);
		} catch(Exception e) {
			System.out.println("exception while creating image from palette: "+e.getMessage() + " from "+image_png +" : "+palette_pal);
		}
		System.gc();
		return im;
	}
}
