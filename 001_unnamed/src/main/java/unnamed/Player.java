package unnamed;

/**
 * A player on the court: position, serve, swing and score. Player 1 plays the near half (z < 0),
 * player 2 the far half. This class moves and aims by itself, as the computer opponent; CpuPlayer
 * replaces the moving and aiming with the keys.
 */
public class Player {
	private static final String[] scoreTexts = {"0", "15", "30", "40", "40"};

	/** Ground-plane distance within which the ball can be hit. */
	private static final int REACH = 1100;

	protected GameHost host;

	protected int id;

	/** Opponent difficulty 0..3, only used by the computer. */
	protected int level;

	protected int moveSpeed;

	protected boolean hitting;

	/** 0 running, 1 swinging, 2 waiting to serve or charging, 3 serve motion. */
	protected int state;

	protected Vec3 position = new Vec3();

	protected int serveCharge = -1;

	protected Vec3 target = new Vec3();

	private int side;

	private int timer;

	private int chargeStep;

	private int releaseCharge;

	private int animation = 3;

	private int frame;

	int pointIndex;

	int games;

	public Player(GameHost host, int id) {
		this(host, id, 0);
	}

	public Player(GameHost host, int id, int level) {
		this.host = host;
		this.id = id;
		this.level = level;
		side = id == 1 ? -1 : 1;
		moveSpeed = 50 + 40 * level;
		position.z = side * 8960;
	}

	/**
	 * Called at the start of every serve: the server waits to charge, the receiver stands ready.
	 * Both take their place on the deuce or the advantage side, by the points played in the game.
	 */
	public void prepareServe(boolean server, boolean secondServe) {
		int court = (host.getPlayerA().pointIndex + host.getPlayerB().pointIndex) % 2 == 0 ? 1 : -1;
		position.x = court * -side * 1600;
		position.z = side * 8960;
		state = server ? 2 : 0;
		serveCharge = -1;
		hitting = false;
		timer = 0;
		// the computer releases a second serve earlier, which makes it slower
		releaseCharge = secondServe ? 50 : 70 + GameScreen.nextRandom() % 31;
	}

	public void update() {
		Ball ball = host.getBall();
		timer++;
		if (state == 1) {
			frame = timer / 2;
			if (timer == 6) {
				// the keys held during the swing aim the shot while it is still on this side
				if (host.getLastHitter() == id && ball.getBounceCount() == 0 && !host.getRally().isOver()
						&& ball.getPosition().z * side > 0)
					aimShot(ball.getPosition(), ball.getVelocity());
				state = 0;
				hitting = false;
				animation = 3;
				frame = 0;
			}
		} else if (state == 2) {
			if (serveCharge < 0 && id == 2 && timer > 30) {
				serveCharge = 0;
				chargeStep = 5;
			}
			if (serveCharge >= 0) {
				// the charge runs up to 100 and back down, so the release has to be timed
				if (serveCharge == 0)
					chargeStep = 5;
				else if (serveCharge == 100)
					chargeStep = -5;
				serveCharge += chargeStep;
				if (releasesServe()) {
					state = 3;
					timer = 0;
				}
			}
			holdBall(ball, 0);
			animation = 2;
			frame = 0;
		} else if (state == 3) {
			frame = timer / 3;
			if (timer < 8)
				holdBall(ball, timer * 128);
			else if (timer == 8) {
				target.x = -position.x;
				target.y = 0;
				target.z = -side * 3840;
				steer(target);
				approach(ball.getPosition(), target, ball.getVelocity(), serveCharge > 60 ? 5 : 1);
				ball.reset();
				host.getRally().hit(id);
			} else if (timer == 12) {
				state = 0;
				serveCharge = -1;
				animation = 3;
				frame = 0;
			}
		} else {
			if (id == 2)
				chase(ball);
			if (canHit(ball)) {
				state = 1;
				hitting = true;
				timer = 0;
				animation = (ball.getPosition().x - position.x) * side < 0 ? 0 : 1;
				aimShot(ball.getPosition(), ball.getVelocity());
				ball.reset();
				host.getRally().hit(id);
			}
		}

		if (position.x > 5760)
			position.x = 5760;
		if (position.x < -5760)
			position.x = -5760;
		if (position.z * side > 11520)
			position.z = side * 11520;
		if (position.z * side < 640)
			position.z = side * 640;
	}

	private void holdBall(Ball ball, int toss) {
		ball.getPosition().set(position);
		ball.getPosition().y = 2048 + toss;
	}

	private boolean canHit(Ball ball) {
		Vec3 b = ball.getPosition();
		return host.getShotCount() > 0 && host.getLastHitter() != id && !host.getRally().isOver()
				&& b.z * side > 0 && b.y < 2560 && position.distanceSquared(b) < REACH * REACH;
	}

	/**
	 * The computer runs to where the ball will cross its depth, and back to the middle of its
	 * baseline when the ball goes away.
	 */
	private void chase(Ball ball) {
		Vec3 b = ball.getPosition();
		Vec3 v = ball.getVelocity();
		int tx = host.getShotCount() == 0 ? position.x : 0;
		if (host.getShotCount() > 0 && !host.getRally().isOver() && v.z * side > 0)
			tx = b.x + v.x * ((position.z - b.z) / v.z);
		position.x += Math.max(-moveSpeed, Math.min(moveSpeed, tx - position.x));
		if (host.getPlayerA().getState() < 2)
			position.z += Math.max(-moveSpeed, Math.min(moveSpeed, side * 8960 - position.z));
	}

	/**
	 * Aiming error of the computer, smaller for the harder opponents.
	 */
	public void steer(Vec3 aim) {
		int error = 8000 - 1600 * level;
		aim.x += GameScreen.nextRandom() % error - error / 2;
	}

	/**
	 * Chooses the shot when the ball is hit at ball and writes the ball's new velocity into out.
	 */
	public void aimShot(Vec3 ball, Vec3 out) {
		int width = 2000 + 400 * level;
		target.x = GameScreen.nextRandom() % (2 * width + 1) - width;
		target.y = 0;
		target.z = -side * (5120 + GameScreen.nextRandom() % 3001);
		steer(target);
		approach(ball, target, out, Math.abs(ball.z) < 1920 ? 5 : 1);
	}

	/**
	 * Writes into out the velocity that takes the ball from from to the ground at to, under the
	 * drag and gravity of Ball.step, and over the net. Shot type 2 is a lob, 5 a fast shot near the
	 * net, anything else a normal shot.
	 */
	public void approach(Vec3 from, Vec3 to, Vec3 out, int shotType) {
		int time = shotType == 2 ? 64 : shotType == 5 ? 26 : 40;
		while (true) {
			// distance per unit of start speed (16 fraction bits) and the fall, after time steps
			long reach = 0;
			long drop = 0;
			long speed = 1 << 16;
			int fall = 0;
			for (int i = 0; i < time; i++) {
				reach += speed;
				drop += fall;
				speed = speed * 300 / 301;
				fall = fall * 300 / 301 - 15;
			}
			out.x = (int) (((long) (to.x - from.x) << 16) / reach);
			out.z = (int) (((long) (to.z - from.z) << 16) / reach);
			out.y = (int) (((-from.y - drop) << 16) / reach);

			// the flight as Ball.step makes it, whose rounding slows the ball more: the aim is
			// corrected by what it misses, and the height is taken where it crosses the net
			int netY = -1;
			for (int pass = 0; pass < 3; pass++) {
				int x = from.x;
				int y = from.y;
				int z = from.z;
				int vx = out.x;
				int vy = out.y;
				int vz = out.z;
				netY = -1;
				while (y >= 0) {
					x += vx;
					y += vy;
					z += vz;
					vx = vx * 300 / 301;
					vy = vy * 300 / 301 - 15;
					vz = vz * 300 / 301;
					if (netY == -1 && (z < 0) != (from.z < 0))
						netY = y;
				}
				out.x += (int) (((long) (to.x - x) << 16) / reach);
				out.z += (int) (((long) (to.z - z) << 16) / reach);
			}
			if (netY >= 1280 || time > 100)
				return;
			time += 4;
		}
	}

	public boolean releasesServe() {
		return serveCharge >= releaseCharge;
	}

	public Vec3 getPosition() {
		return position;
	}

	public int getAnimation() {
		return animation;
	}

	public int getFrame() {
		return frame;
	}

	public int getState() {
		return state;
	}

	public int getCharge() {
		return serveCharge;
	}

	public boolean isHitting() {
		return hitting;
	}

	public int getPointIndex() {
		return pointIndex;
	}

	public String getScoreText() {
		return scoreTexts[pointIndex];
	}

	public int getGames() {
		return games;
	}
}
