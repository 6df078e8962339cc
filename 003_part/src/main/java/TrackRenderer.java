import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackRenderer {

	public Image[] carImages;
	public byte[][] carSpriteData;
	public byte[][] crystalData;
	public Image[] crystalImages;
	public byte[][] lightData;
	public Image[] lightImages;
	public byte[][] maskData;
	public String[] carSpriteNames = {
		"/skyline_azul", "/koening_rojo", "/skyline_azul", "/koening_rojo"
	};
	public String[] modelNames = {
		"/skyline", "/koening"
	};
	public int[] modelIndices = {0, 1, 0, 1};

	public SpriteRenderer spriteRenderer;
	public Image horizonImage;
	public Image hillImage;
	public Image hudImage;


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
				// A car whose image fails keeps a null image while its sprite data stays set.
				continue;
			}
		}
	}

	public int frames;
	// 11 projected track points, 4 ints each: x, y, depth, style | side << 8
	public int[] sectionSlots;

	public TrackRenderer()
	{
		System.currentTimeMillis();

		frames = 0;
		// 44 ints hold 11 points of 4 values each.
		sectionSlots = new int[44];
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

	public final byte[] readResource(String name)
	{
		System.gc();
		InputStream is = this.getClass().getResourceAsStream(name);
		byte[] barr = new byte[1024];
		try{

			// first pass only measures the resource length
			int total = 0;
			int r = 0;
			// The stream is read twice because its length is not known in advance: this loop only
			// counts bytes, then a second stream fills an array of exactly that size.
			while( (r = is.read(barr, 0, barr.length)) > 0)
			{
				total += r;
			}
			System.gc();
			barr = new byte[total];
			is.close();
			is = this.getClass().getResourceAsStream(name);
			int skipped = is.read(barr, 0, barr.length);
			// A single read may return fewer bytes than asked for, so reading continues until the
			// array is full. A read returning -1 early would step the position backwards and never
			// finish.
			while(skipped < barr.length)
			{
				skipped += is.read(barr,skipped, barr.length - skipped);
			}
			is.close();
		}catch(Exception e){}

		System.gc();

		return barr;
	}

	public Graphics g;
	public int clipHeight;

	public final void render(int millis, Graphics g, int screenW, int screenH, Car car) 
	{
		if(carImages == null)
			loadCarImages();
		
		clipHeight = screenH;
		this.g = g;
		Game game=Game.instance;
		if(game == null)
			return;

		if (game.timeOffset <= 0)
		{
			frames = 0;
		}

		int maxDist = game.viewScale;
		int horizonz = game.cameraHeight;
		int horizonzz = game.cameraPitch;

		maxDist -= car.smoothedSpeed>>3;
		horizonz -= car.smoothedSpeed>>4;

		// projection scale for the current screen width
		int mul = maxDist * screenW / 128;

		g.setColor(0x10A0C0);
		g.fillRect(0, 0, screenW, screenH);

		Track track = car.track;

		int scale = 65536 / track.segmentScale;
		int sky = track.skyColor;

		if(track.pointData.length < 4)
			return;

	// ---------------------------------------------------------------------
	// Camera / player state
	// ---------------------------------------------------------------------
		int side2 = car.getLateral();
		int seg = car.segment;
		int cx = car.currentCurveX();
		int cy = car.currentCurveY();
		int cz = car.currentCurveZ();
		int sin = car.getHeadingSin();
		int cos = car.getHeadingCos();
		int dz = car.getDeltaZ();

		cx += game.player.steering * FixedMath.toInt(2048 * cos) / 4096;
		cy -= game.player.steering * FixedMath.toInt(2048 * sin) / 4096;
		int xcen = screenW >> 1;
		int ycen = screenH >> 1;

		int ia = FixedMath.div(FixedMath.ONE, FixedMath.sqrt(FixedMath.mul(sin, sin) + FixedMath.mul(cos, cos)));
		int camHeight = horizonz / 5;

		int[] rotateMatrix = computePlane(0, FixedMath.toFixed(camHeight) / 50, 0,
			FixedMath.mul(cos, ia), FixedMath.toFixed(horizonzz) / 10 + (dz - cz) / 60, FixedMath.mul(sin, ia));

		g.setColor(255);
		projectPoint(rotateMatrix, 0 - cy, 0 - camHeight - FixedMath.toInt(cz), 0 - cx);
		
		// This must come after projecting the origin, since it reads the cameraY just set.
		int vanish = mul * (cameraY + camHeight) / 500;

		int trackAngle = FixedMath.toInt(car.heading * 64);
		
		// The horizon strip is drawn twice, one width apart, so it tiles when wrapped by the
		// heading angle.
		if(horizonImage != null) {
			while(trackAngle < 0)
				trackAngle += horizonImage.getWidth();
			trackAngle %= horizonImage.getWidth();
			
			g.drawImage(horizonImage, trackAngle - horizonImage.getWidth(),0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(horizonImage, trackAngle,0,Graphics.LEFT|Graphics.TOP);
		}
		int slot = 0;
	// ---------------------------------------------------------------------
	// Gather visible sections (cache projected positions and styles)
	// ---------------------------------------------------------------------
		for(int n=0; n < 11;n++)
		{
			// Each track point is three ints, so the section index is multiplied by 3 and wraps
			// round the point array, letting the view run past the finish back to the start.
			int sec = ((seg+n)*3) % track.pointData.length;

			int x = track.pointData[sec  ];
			int y = track.pointData[sec+1];
			int z = FixedMath.toInt(track.pointData[sec+2]);

			byte style = track.sectionTypes[sec/3];
			byte side_id = track.sectionSides[sec/3];

			projectPoint(rotateMatrix, y-cy, z-camHeight-FixedMath.toInt(cz), x-cx);
			// cameraX is scaled by depth over 25 and then offset by the player's lateral position,
			// so the road shifts sideways as the car moves across it.
			sectionSlots[slot]   = this.cameraX * this.cameraZ / 25 + side2;
			sectionSlots[slot+1] = this.cameraY + camHeight;
			sectionSlots[slot+2] = this.cameraZ;
			sectionSlots[slot+3] = style + (side_id << 8);

			slot += 4;
		}

		// the farthest cached point gives the ground horizon
		int start_y = sectionSlots[41];
		int start_z = sectionSlots[42];
		// The depth is clamped to at least 1 so the horizon division never divides by zero or
		// flips sign.
		if(start_z <= 0) start_z = 1;

		int horizon2 = ycen + mul * start_y / start_z;
		
		if(hillImage != null) {
			int h2 = horizon2 - hillImage.getHeight();
			
			// Hills scroll at half the horizon's rate for parallax.
			int angle2 = FixedMath.toInt(car.heading * 32);
			while(angle2 < 0)
				angle2 += hillImage.getWidth();
			angle2 %= hillImage.getWidth();
			
			int min = vanish + ycen - hillImage.getHeight();
			int hillY = (min + 2 * screenH / 3 - hillImage.getHeight() + h2) / 3;
			
			// The hills are never drawn above the ground horizon minus their height.
			if(hillY < h2)
				hillY = h2;
			
			g.drawImage(hillImage, angle2 - hillImage.getWidth(),hillY,Graphics.LEFT|Graphics.TOP);
			g.drawImage(hillImage, angle2,hillY,Graphics.LEFT|Graphics.TOP);
		}

		g.setColor(0x101010);
		g.fillRect(0, horizon2, screenW, screenH);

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

			TrackSection p = track.sectionSprites[style];
			// An out-of-range side id falls back to entry 0 rather than throwing.
			if(side_id < 0 || side_id >= track.sideSprites.length) side_id = 0;
			TrackSection q = track.sideSprites[side_id];

			// A piece whose far end is behind the camera is skipped; a near end behind the camera
			// is clamped to depth 1 instead.
			if(p!=null && z2 > 0)
			{
				int[] q_quad=p.polygons;
				int[] q_lin=p.lines;

				if(z1 <= 0)
					z1 = 1;

				int dx = x1 - x2;
				int dy = y1 - y2;
				int dzz = z1 - z2;
				int dh = x2<<8;
				int ch = y2<<6;
				int bh = z2<<6;

				// distance fog factor
				int e2 = scale * z2>>10;
				if(e2 > 255)
					e2 = 255;
				else if(e2 < 0)
					e2 = 0;

				for(int a = 0; a < q_quad.length; a += 9) {
					int dx1 = q_quad[a+0];
					int dy1 = q_quad[a+1];
					int dx2 = q_quad[a+2];
					int dy2 = q_quad[a+3];
					int t1 = q_quad[a+4];
					int t2 = q_quad[a+5];
					int col = q_quad[a+6];
					int flags = q_quad[a+7];
					int altCol = q_quad[a+8];

					// Quads with bit 0 of their flags set are skipped.
					if((flags & 1) != 0)
						continue;

					// t1 and t2 are positions along the piece in 1/1024 steps between its far and
					// near ends; depths are clamped to 1 to keep the projection divisions finite.
					int Q = (dzz * t1>>10) + bh;
					int T = (dzz * t2>>10) + bh;

					if(Q <= 0) Q = 1;
					if(T <= 0) T = 1;

					int R = (dy * t1>>10) + ch;
					int U = (dy * t2>>10) + ch;
					// The projection factor is kept in 16.16 fixed point, so the products below
					// shift right by 16, or by 18 for x, which also carries the extra <<8 of dh.
					int pa = mul * 65536 / Q;
					int pb = mul * 65536 / T;
					int S = (dx * t1>>8) + dh;
					int V = (dx * t2>>8) + dh;

					int E = R * pa>>16;
					int F = U * pb>>16;
					int sx1 = pa * (dx1 + S)>>18;
					int sx2 = pa * (dy1 + S)>>18;
					int sx3 = pb * (dx2 + V)>>18;
					int sx4 = pb * (dy2 + V)>>18;

					// alternate colour on every other section
					if((n + seg & 1) == 0)
						col = altCol;

					// blend towards the sky colour by distance
					int h_r = col & 0xFF00FF;
					int h_g = col & 0xFF00;
					int h = ((h_r + (((sky_r - h_r) * e2) >> 8)) & 0xFF00FF)
						| ((h_g + (((sky_g - h_g) * e2) >> 8)) & 0xFF00);

					g.setColor(h);
					fillEdgeSpans(sx1 + xcen, sx2 + xcen, sx3 + xcen, sx4 + xcen, E + ycen, F + ycen, h);
				}

				for(int a = 0; a < q_lin.length; a += 6) {
					int lx1 = q_lin[a];
					int t1 = q_lin[a+1];
					int lx2 = q_lin[a+2];
					int t2 = q_lin[a+3];
					int col = q_lin[a+4];
					int altCol = q_lin[a+5];

					int Q = (dzz * t1>>10) + bh;
					int U = (dzz * t2>>10) + bh;
					int R = (dy * t1>>10) + ch;
					int W = (dy * t2>>10) + ch;
					int V = (dx * t1>>8) + dh;
					int Y = (dx * t2>>8) + dh;
					
					if(Q <= 0) Q = 1;
					if(U <= 0) U = 1;
					
					int pa = mul*65536/Q;
					int pb = mul*65536/U;
					
					int sy1 = R*pa>>16;
					int sy2 = W*pb>>16;
					
					int sx1 = pa * (lx1 + V)>>18;
					int sx2 = pb * (lx2 + Y)>>18;

					if((n + seg & 1) == 0)
						col = altCol;

					int h_r = col & 0xFF00FF;
					int h_g = col & 0xFF00;

					g.setColor(((h_r + (((sky_r - h_r) * e2) >> 8)) & 0xFF00FF)
						| ((h_g + (((sky_g - h_g) * e2) >> 8)) & 0xFF00));
					g.drawLine(sx1 + xcen,sy1 + ycen,sx2 + xcen,sy2 + ycen);
				}

				if(q != null) {
					int[] s_quad=q.polygons;
					int[] s_lin=q.lines;

					// side decorations are scaled flat at the section's depth
					for(int a = 0; a < s_quad.length; a += 9) {
						int dx1 = s_quad[a+0];
						int dy1 = s_quad[a+1];
						int dx2 = s_quad[a+2];
						int dy2 = s_quad[a+3];
						int top = s_quad[a+4];
						int bottom = s_quad[a+5];
						int col = s_quad[a+6];

						int y1_ = top + y2;
						int y2_ = bottom + y2;
						
						y1_ = mul * y1_ / z2;
						y2_ = mul * y2_ / z2;

						int S = mul * x2 / z2;

						int sx1 = mul*dx1/z2>>8;
						int sx2 = mul*dy1/z2>>8;
						int sx3 = mul*dx2/z2>>8;
						int sx4 = mul*dy2/z2>>8;

						// e2 was already clamped when computed, so these checks never change it.
						if(e2 > 255)
							e2 = 255;
						if(e2 < 0)
							e2 = 0;

						int h_r = col & 0xFF00FF;
						int h_g = col & 0xFF00;

						col = ((h_r + (((sky_r - h_r) * e2) >> 8)) & 0xFF00FF)
							| ((h_g + (((sky_g - h_g) * e2) >> 8)) & 0xFF00);

						g.setColor(col);
						fillEdgeSpans(sx1 + S + xcen, sx2 + S + xcen, sx3 + S + xcen, sx4 + S + xcen, y1_ + ycen, y2_ + ycen, col);
					}

					for(int a = 0; a < s_lin.length; a += 6) {
						int lx1 = s_lin[a];
						int top = s_lin[a+1];
						int lx2 = s_lin[a+2];
						int bottom = s_lin[a+3];
						int col = s_lin[a+4];

						int y1_ = top + y2;
						int y2_ = bottom + y2;
						y1_ = mul * y1_ / z2;
						y2_ = mul * y2_ / z2;

						int S = mul * x2 / z2;
						int sx1 = mul * lx1 / z2 >> 8;
						int sx2 = mul * lx2 / z2 >> 8;

						if(e2 > 255)
							e2 = 255;
						if(e2 < 0)
							e2 = 0;

						int h_r = col & 0xFF00FF;
						int h_g = col & 0xFF00;

						g.setColor(((h_r + (((sky_r - h_r) * e2) >> 8)) & 0xFF00FF)
							| ((h_g + (((sky_g - h_g) * e2) >> 8)) & 0xFF00));
						g.drawLine(sx1 + S + xcen, y1_ + ycen, sx2 + S + xcen, y2_ + ycen);
					}
				}
			}
		}

		int xsthen = car.smoothedSpeed >> 5;

		// project the other cars and store their screen placement
		try{
			Car[] cars = game.allCars;
			if(game.humanMode != 0 && game.ghostRecorder.active)
			{
				cars = new Car[1];
				cars[0] = game.ghostRecorder;
			}
			for(int i=0;i<cars.length;i++)
			{
				if(cars[i] == car)
					continue;

				int a1 = cars[i].position;
				int a2 = car.position;
				if(game.humanMode != 0)
				{
					// In human mode positions are wrapped to one lap of 128 units per section so
					// lap counts don't affect distance.
					a1 %= (track.sectionTypes.length << 7);
					a2 %= (track.sectionTypes.length << 7);
				}

				int bounce_offset = screenH-6 - screenH/10 - (ycen*car.velocity >> 9);
				// Cars behind the player or more than 1408 position units ahead are hidden: their
				// sprite fields get the -111 and -1000 markers the draw pass and collision
				// rectangles skip.
				if(a1 < a2 || a1 >= a2+1408)
				{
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

				int tt = this.cameraY + camHeight;

				int width = this.cameraX * this.cameraZ / 25 - cars[i].getLateral() + side2;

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

				width = mul * width / this.cameraZ;
				tt = mul * tt / this.cameraZ;

				int laps = cars[i].position;
				int lapsme = car.position;

				if(game.humanMode != 0)
				{
					laps %= (track.sectionTypes.length << 7);
					lapsme %= (track.sectionTypes.length << 7);
				}

				laps = (laps - lapsme) / 11;

				// pick the sprite scale step from the distance
				int othersay = 0;
				// The scale step is the number of scale distances not greater than the distance; for
				// example with ends {2,5,9} and distance 6 it is 2.
				for(othersay = 0; othersay < Game.instance.scaleDistances.length &&
					Game.instance.scaleDistances[othersay] <= laps; othersay++)
				{
				}
				int mesay = othersay;

				int othersay2 = (othersay << 1) + (bounce_offset + ycen > tt ? xsthen >> 1 : 0);

				if(mesay > 0 && mesay < Game.instance.scaleDistances.length)
				{
					// Past the midpoint between two scale distances the car uses the next, odd, frame
					// for a half step.
					if(laps > (Game.instance.scaleDistances[mesay - 1] +
							Game.instance.scaleDistances[mesay]) >> 1)
						othersay2++;
						
					if(game.humanMode != 0)
						drawCar(cars[i], g, width+xcen, tt+ycen, -cars[i].steering>>3, othersay2);
				}
				cars[i].screenX = width + xcen;
				cars[i].steerFrame = -cars[i].steering>>3;
				cars[i].screenY = tt + ycen;
				cars[i].scaleFrame = othersay2;
			}
		}catch(Exception e){}

		// draw the cars, inserting the player's car in depth order
		try{
			Car [] cars = game.allCars;
			int carx=screenW / 2;

			int bounce_offset = screenH - screenH/10 - (ycen*car.velocity >> 9);
			car.model = Game.instance.selectedCar;

			car.screenY = bounce_offset+10;

			boolean shown=false;
			for(int i=0;i<cars.length;i++)
			{
				if(cars[i] == car)
				{
					continue;
				}

				// Cars are drawn in the order of the array, and the player's car goes in before
				// the first car whose screen y is not above it, so cars lower on screen cover it.
				if(cars[i].screenY < car.screenY) {
					if(cars[i].scaleFrame != -111)
						drawCar(cars[i], g, cars[i].screenX,cars[i].screenY,
							cars[i].steerFrame, cars[i].scaleFrame);
				}else{
					if(!shown){
						shown = true;
						drawCar(car, g,carx, bounce_offset, -car.steering>>3, xsthen);
					}

					if(cars[i].scaleFrame != -111)
						drawCar(cars[i], g, cars[i].screenX,cars[i].screenY,
							cars[i].steerFrame, cars[i].scaleFrame);
				}
			}

			// If every other car is higher on screen, or there are none, the player's car is drawn
			// last.
			if(!shown)
			{
				drawCar(car, g,carx,bounce_offset, -car.steering>>3, xsthen);
			}
		}catch(Exception e){e.printStackTrace();}

		// minimap
		{
			g.setClip(0, 0, screenW, screenH);
			// Minimap scale is screen-width dependent; with a 240-pixel screen xcen is 120 and
			// each pixel covers 5 track units.
			int scalecount = 600 / xcen;
			g.setColor(0xFFFFFF);
			int trackPos = car.position + car.cameraOffset;
			int seg2 = (trackPos>>7) - 40;

			// Starting 40 sections back wraps to the end of the track when near the start.
			if(seg2<0)
				seg2 = track.sectionTypes.length + seg2;

			try{
				int segIndex = (trackPos>>7) * 3 % track.pointData.length;

				int x = track.pointData[segIndex  ];
				int y = track.pointData[segIndex+1];
				
				g.setClip(0, 0, 50, 50);
				
				// first pass draws a black outline, second the white track
				for(int ii = 0; ii < 2; ii++)
				{
					int x0 = track.pointData[(seg2*3) % track.pointData.length] - x;
					int y0 = track.pointData[(seg2*3) % track.pointData.length + 1] - y;

					if(ii == 0)
						g.setColor(0);
					else
						g.setColor(0xFFFFFF);

					for(int i = 0; i < 20; i++)
					{
						// Each minimap step skips four sections, 12 ints, so 20 steps span 80
						// sections, matching the range used for marking cars.
						int seg1 = (i * 12 + seg2 * 3) % track.pointData.length;

						int x1 = track.pointData[seg1  ] - x;
						int y1 = track.pointData[seg1+1] - y;

						int sx0 = x0 / scalecount;
						int sy0 = y0 / scalecount;
						int sx1 = x1 / scalecount;
						int sy1 = y1 / scalecount;
						
						if(ii == 0)
						{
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
					int cax = 0;
					if(game.humanMode == 0)
						cax = game.aiCars[i].position >> 7;
					else
					{
						cax = game.ghostRecorder.segment %
							(track.pointData.length / 3);
						seg2 %= track.pointData.length / 3;
					}
					if(cax >=seg2 && cax <=seg2+80)
					{
						int point = (cax % track.sectionTypes.length) * 3;

						int px = track.pointData[point  ] - x;
						int py = track.pointData[point+1] - y;
						
						int x0 = px / scalecount + 25;
						int y0 = py / scalecount + 25;
						
						g.setColor(0x4040FF);
						
						g.fillRect(x0- 2,y0- 2,5,5);
					}
				}

				g.setColor(0xFF0000);
				g.fillRect(23, 23, 5, 5);
			}catch(Exception e){e.printStackTrace();}
		}		

		g.setClip(0, 0, screenW, screenH);

		int fx = screenW - hudImage.getWidth() - 1;
		int fy = screenH - hudImage.getHeight() - 1;
		g.drawImage(hudImage, fx, fy, Graphics.LEFT|Graphics.TOP);

		// speedometer needle angle
		int hudHue = (FixedMath.PI >> 3) + (FixedMath.PI >> 1) +
										(FixedMath.toFixed(car.velocity)>>5);

		int dirx = FixedMath.toInt(FixedMath.cos(hudHue) * (hudImage.getWidth() >> 1));
		int diry = FixedMath.toInt(FixedMath.sin(hudHue) * (hudImage.getWidth() >> 1));

		int offX = 0, offY = 0;
		// Needle pivot and fuel-bar offsets match the four HUD image widths; any other width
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

		g.drawLine(centerx-(dirx>>2),centery-(diry>>2),centerx+dirx,centery+diry);

		g.setColor(0xF000);
		int barX = 0, barY = 0, rw = 0;
		int oh = 0;
		if(hudImage.getWidth() == 52)
		{
			barX = 41;
			barY = 20;
			rw = 5;
			oh = 30;
		}
		else if(hudImage.getWidth() == 40)
		{
			barX = 32;
			barY = 16;
			rw = 3;
			oh = 22;
		}
		else if(hudImage.getWidth() == 30)
		{
			barX = 24;
			barY = 12;
			rw = 2;
			oh = 16;
		}
		else if(hudImage.getWidth() == 22)
		{
			barX = 18;
			barY = 10;
			rw = 2;
			oh = 10;
		}
		// The bar empties from the top; a level of 10 leaves zero height and 0 leaves it full.
		int f1 = (oh*car.damageLevel/10);
		g.fillRect(fx+barX,fy+barY+f1,rw,oh-f1);

		if(game.timeOffset < 0)
		{
			int timeleft = -game.timeOffset;
			timeleft /= 1000;
			String text = (timeleft)+"";
			if(timeleft == 0)
			{
				text = "GO";
				// The checkered band restarts at zero when the countdown reaches GO.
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
		int r = 1;
		// A car counts as ahead only when more than 127 units, about one section, in front, so
		// cars side by side keep the same place.
		int laerone = car.position + 127;

		for(int i = 0;i < game.allCars.length;i++)
		{
			if(game.allCars[i] != car && (game.allCars[i].position) > laerone)
			{
				r++;
			}
		}

		game.finishPlace = r;
	
		g.setColor(0xFFFFFF);

		int lapTime = (int)game.raceTime;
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

			// The assignment inside the condition replaces the counted place with the stored one
			// once the race is over, and 0 is shown as 4.
			if(game.raceOver==1 && (r = game.place)==0)
				r=4;
			String string = "pos "+(r)+"/"+ (game.carCount+1) +" lap " + game.lapCounter +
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
					int m = game.bestLapTimes[0];
					int best = 0;
					for(int i = 1; i < game.playerSlots; i++) {
						// Zero times mean no lap yet and are ignored, so a zero start is replaced
						// by the first time set.
						if((game.bestLapTimes[i] < m || m == 0) && game.bestLapTimes[i] != 0) {
							m = game.bestLapTimes[i];
							best = i;
						}
					}

					int s1 = 0;
					for(int i = 0; i < game.playerSlots;i++) {
						s1 += game.bestLapTimes[i];
					}

					String s = "best lap: ";
					if(s1 != 0)
						g.setColor(game.colors[best]);
					else
						g.setColor(0xFFFFFF);

					drawLabelledTime(g, s, m, screenW - 6, 20);

					g.setColor(game.colors[game.carIndex]);

					g.drawString("player " + (game.carIndex + 1),6,4,20);

					break;
				}
				default:
					break;
			}
		}

		if(game.player == car)
			game.checkCollisions();

		frames++;
	}
		
	public int checkerOffset = 0;

	/**
	 * Five dark copies on a diagonal give a shadow, then the white text goes on top; anchor 17 is
	 * HCENTER|TOP.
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
		g.drawString(s + game.formatTime(time), x, y, 24);
	}

	public final void drawWhiteText(Graphics g, String s, int x, int y, int anchor) {
		g.setColor(0xFFFFFF);
		g.drawString(s,x,y,anchor);
	}

	public final void drawCar(Car car, Graphics g, int x, int y,
		int hCenter, int reg)
	{
		// When the frame stays within 4 of the last one for several calls, wheelSpin counts up to
		// 6 before the stored frame is reset.
		if(car.idleTicks > reg + 4)
		{
			if(car.wheelSpin < 6)
			{
				car.wheelSpin++;
			}else
			{
				car.idleTicks = reg;
				car.wheelSpin = 0;
			}
		} else
		{
			car.idleTicks = reg;
			car.wheelSpin = 0;
		}

		// The steer index is limited to -2..2 and the scale frame to 0..17 so sprite indexes stay
		// inside the sheet.
		if(hCenter < -2)
			hCenter = -2;
		if(hCenter > 2)
			hCenter = 2;
		if(reg < 0)
			reg = 0;
		if(reg > 17)
			reg = 17;


		int id = car.model % carSpriteNames.length;

		// Odd frames shift the tiles one pixel inwards, giving a half-size step between the
		// sheet's scales.
		int xAlign = reg & 0x01;
		int yAlign = xAlign;

		// each sprite frame is made of four 50x50 tiles
		int m = (hCenter+3)*2 +((reg>>1)) * 7 * 4;

		Image i = carImages[id];
		byte[] spriteData = carSpriteData[id];

		spriteRenderer.drawSprite(i, x - 50 + xAlign,y - 50 + yAlign,
			m,spriteData, 1);

		spriteRenderer.drawSprite(i, x - xAlign,y - 50 + yAlign,
			m+1,spriteData, 1);

		spriteRenderer.drawSprite(i, x - 50 + xAlign, y - xAlign, m+14,spriteData, 1);

		spriteRenderer.drawSprite(i, x - xAlign, y - xAlign, m+15,spriteData,1);		
		
		if(crystalImages[id] != null && car.glassBroken) {
			m = (hCenter+3)*2 +((reg>>1)) * 7 * 4;
				
			spriteRenderer.drawSprite(crystalImages[id], x - 50, y - 50,
				m,crystalData[id], 1);
	
			spriteRenderer.drawSprite(crystalImages[id], x, y - 50,
				m+1,crystalData[id], 1);
	
			spriteRenderer.drawSprite(crystalImages[id], x - 50, y, m+14,crystalData[id], 1);
			
			spriteRenderer.drawSprite(crystalImages[id], x, y, m+15,crystalData[id],1);	
		}
		
		if(lightImages[id] != null && car.braking) {
			m = (hCenter+3)*2 +((reg>>1)) * 7 * 4;
			spriteRenderer.drawSprite(lightImages[id], x - 50, y - 50,
				m,lightData[id], 1);
	
			spriteRenderer.drawSprite(lightImages[id], x, y - 50,
				m+1,lightData[id], 1);
	
			spriteRenderer.drawSprite(lightImages[id], x - 50, y, m+14,lightData[id], 1);
			
			spriteRenderer.drawSprite(lightImages[id], x, y, m+15,lightData[id],1);
		}
		
		// collision rectangle of the current frame
		if(id >= 0 && id < maskData.length) {
			byte[] rect = maskData[id];
			// The mask holds four bytes per frame, one frame per steer step, so its index has no
			// factor of two, unlike the sprite index.
			m = (hCenter+3)+((reg>>1)) * 7;
			m <<= 2;

			// A frame beyond the mask data leaves the previous collision rectangle in place.
			if(m < 0 || m + 3 >= rect.length) {
				return;
			}

			int x0 = rect[m + 0];
			int y0 = rect[m + 1];
			int x1 = rect[m + 2];
			int y1 = rect[m + 3] - 2;

			if((reg & 0x01) != 0)
			{
				x0++;
				y0++;
				x1--;
				y1--;
			}

			car.boxLeft    = x0 + x - 50;
			car.boxTop  = y0 + y - 50;
			car.boxRight   = x1 + x - 50;
			car.boxBottom  = y1 + y - 50;

			// The clip is widened here since later HUD drawing resets it to the screen anyway.
			g.setClip(0, 0, 500, 500);
		}
	}

	// fills a trapezoid between a left and a right edge, row runs at a time
	public final void fillEdgeSpans(int p1x, int p2x, int p3x, int p4x,
		int ystart, int yend, int col) {
		int yh = yend - ystart;

		// A trapezoid with zero or negative height draws nothing, which also keeps the slope
		// divisions below from dividing by zero.
		if(yh < 1) {
			return;
		}

		int xstart8 = p1x<<8;
		int ex1_8 = p2x<<8;

		// Only the bottom is clipped; the slopes above still use the unclipped height so the edges
		// keep their shape.
		if(yend > clipHeight)
			yend = clipHeight;
	
		// Edge slopes are kept in 24.8 fixed point; for example a left edge moving 30 pixels over
		// 60 rows steps by 128, half a pixel per row.
		int dx_start8 = (p3x-p1x <<8)/yh;
		int dex_s8 = (p4x-p2x <<8)/yh;

		while(yend > ystart) {
			// Adding 127 before the shift rounds the 8.8 position to the nearest pixel, with
			// halves rounding down.
			int xstart = xstart8+127 >>8;
			int ex1 = ex1_8+127 >>8;

			int n = 0;

			// merge consecutive rows with the same span
			do {
				xstart8 += dx_start8;
				ex1_8 += dex_s8;
				n++;
				ystart++;
			} while(xstart == (xstart8+127>>8) &&
				ex1 == (ex1_8+127>>8) &&
				yend > ystart);

			// ystart has already moved past the run, so the rectangle starts n rows back.
			g.fillRect(xstart, ystart - n, ex1-xstart,  n);
		}
	}

	public int cameraX, cameraY, cameraZ;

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
		int a1 = 0;
		int a2 = 0;
		// invlen is reused here as the unit y of the up vector.
		invlen=FixedMath.ONE;
		int b1 = FixedMath.mul(dy, a1) - FixedMath.mul(dz, invlen);
		int b2 = FixedMath.mul(dz, a2) - FixedMath.mul(dx, a1);
		int b3 = FixedMath.mul(dx, invlen) - FixedMath.mul(dy, a2);

		len_squared = FixedMath.mul(b1, b1) + FixedMath.mul(b2, b2) + FixedMath.mul(b3, b3);
		len = FixedMath.sqrt(len_squared);
		invlen = FixedMath.div(FixedMath.ONE, len);

		b1 = FixedMath.mul(b1, invlen);
		b2 = FixedMath.mul(b2, invlen);
		b3 = FixedMath.mul(b3, invlen);

		int c1 = FixedMath.mul(b2, dz) - FixedMath.mul(b3, dy);
		int c2 = FixedMath.mul(b3, dx) - FixedMath.mul(b1, dz);
		int c3 = FixedMath.mul(b1, dy) - FixedMath.mul(b2, dx);

		// The rows are right, up and forward, with right and up negated to match screen
		// directions.
		return new int[]
		{
			-b1, -b2, -b3,
			-c1, -c2, -c3,
			dx, dy, dz
		};
	}

	public final void projectPoint(int[] plane, int px, int py, int pz)
	{
		// Inputs are whole units times fixed-point matrix entries, so toInt brings the result back
		// to whole units; results are left in cameraX/Y/Z instead of being returned.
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
		// The first four bytes of the palette file are a big-endian write offset into the PNG
		// bytes; the rest is copied there. Bytes are signed, so a byte of 0x80 or more in the
		// lower three positions would subtract rather than add.
		int writePos = (paletteData[0]<<24)+ (paletteData[1]<<16) + (paletteData[2]<<8)+paletteData[3];
		// The PNG bytes are patched in place before decoding, so the palette file must fit inside
		// the image data starting at that offset or arraycopy throws.
		System.arraycopy(paletteData, 4, imageData, writePos, paletteData.length - 4);

		try {
			im = Image.createImage(imageData, 0, imageData.length);
		} catch(Exception e) {
			System.out.println("exception while creating image from palette: "+e.getMessage() + " from "+image_png +" : "+palette_pal);
		}
		System.gc();
		return im;
	}
}
