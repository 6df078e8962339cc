/*
 * Moves a Player from the host's input state. In state 0 up/down move it along x and right/left
 * along z. In state 1 the direction keys are latched, and in state 2 the fire key starts the serve
 * charge. aimShot then turns live or latched keys into a target for the inherited approach method.
 * A retreat built up by holding left can override that target.
 */
package unnamed;

public class CpuPlayer extends Player {
	private boolean upHeld;
	private boolean rightHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private int retreatDistance;
	private boolean lastServeInput;

	public CpuPlayer(GameHost match, int id) {
		super(match, id);
		moveSpeed = 200;
		hitting = false;
	}

	public void prepareServe(boolean server, boolean secondServe) {
		super.prepareServe(server, secondServe);
		// Recording fire here means a key already held at serve setup must be released once before
		// a charge can start.
		lastServeInput = host.getInput().fire;
	}

	public void update() {
		super.update();
		if (state == 0) {
			if (host.getInput().up)
				position.x -= moveSpeed;
			else if (host.getInput().down)
				position.x += moveSpeed;

			// Depth movement is frozen while player B is in state 2 or 3.
			if (host.getPlayerB().getState() != 2 && host.getPlayerB().getState() != 3) {
				if (host.getInput().right) {
					position.z += moveSpeed;

					if (position.z > -1280)
						position.z = -1280;
				} else if (host.getInput().left)
					position.z -= moveSpeed;

				// Left adds 200 per frame from a floor of 0, and any other frame takes 400 with no
				// floor. From 0, 17 left frames reach 3400, and 3400 >> 6 = 53 passes the limit of
				// 50 in aimShot, while 16 frames give exactly 50.
				if (host.getInput().left) {
					if (retreatDistance < 0)
						retreatDistance = 0;
					retreatDistance += moveSpeed;
				} else
					retreatDistance -= moveSpeed * 2;
			}
			// Keys latched in state 1 are cleared whenever the player is back in state 0.
			leftHeld = false;
			rightHeld = false;
			downHeld = false;
			upHeld = false;
		} else {
			if (state == 1) {
				if (host.getInput().up)
					upHeld = true;
				if (host.getInput().down)
					downHeld = true;
				if (host.getInput().right)
					rightHeld = true;
				if (host.getInput().left)
					leftHeld = true;
			} else if (state == 2) {
				if (lastServeInput) {
					if (!host.getInput().fire)
						lastServeInput = false;
				} else if (host.getInput().fire && serveCharge == -1 && !host.getRally().isOver())
					serveCharge = 0;
			}
		}
	}

	public void steer(Vec3 aim) {
		// On an even random value each held up or down key shifts the aim 2240 along x.
		if (GameScreen.nextRandom() % 2 == 0) {
			if (host.getInput().up)
				aim.x -= 2240;
			if (host.getInput().down)
				aim.x += 2240;
		}
	}

	public void aimShot(Vec3 ball, Vec3 out) {
		super.aimShot(ball, out);
		int margin = 960;

		boolean up = false;
		boolean down = false;
		boolean right = false;
		boolean left = false;

		// Live keys win; otherwise latched keys are used, with up beating down and right beating
		// left.
		if (host.getInput().up || host.getInput().down) {
			up = host.getInput().up;
			down = host.getInput().down;
		} else {
			up = upHeld;
			if (!upHeld)
				down = downHeld;
		}

		if (host.getInput().right || host.getInput().left) {
			right = host.getInput().right;
			left = host.getInput().left;
		} else {
			right = rightHeld;
			if (!rightHeld)
				left = leftHeld;
		}

		// A smaller margin lets the target go closer to the side edge at x=±4160.
		if (right || host.getShotCount() <= 3)
			margin = 128;

		// Margin 960 puts target.x at ±3200, margin 128 at ±4032.
		if (up)
			target.x = -(4160 - margin);
		else if (down)
			target.x = 4160 - margin;
		else
			target.x = ball.x;

		if (!left)
			target.z = 8256;
		else
			target.z = 3520;

		// Past the retreat limit the target becomes x = 0, z = 5440 with factor 2; otherwise
		// factor 5 applies when |z| < 1920, else factor 1.
		if ((retreatDistance >> 6) > 50) {
			target.x = 0;
			target.z = 5440;
			approach(ball, target, out, 2);
		} else if ((Math.abs(ball.z) >> 6) < 30)
			approach(ball, target, out, 5);
		else
			approach(ball, target, out, 1);
	}

	public boolean releasesServe() {
		return !host.getInput().fire;
	}
}
