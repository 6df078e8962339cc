package unnamed;

/**
 * A player moved by device input: arrow keys move it directly in state 0, are latched during state
 * 1 and steer auto-movement later.
 */
public class CpuPlayer extends Player {
	private boolean upHeld;
	private boolean rightHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private int rallyDistance;
	private boolean lastServeInput;

	public CpuPlayer(GameHost match, int id) {
		super(match, id);
		moveSpeed = 200;
		hitting = false;
	}

	public void captureServeInput(boolean on, boolean skip) {
		super.captureServeInput(on, skip);
		// Remembers whether fire was already held, so a held press has to be released before a new
		// serve can start charging.
		lastServeInput = host.getInput().fire;
	}

	public void update() {
		super.update();
		if (state == 0) {
			if (host.getInput().up)
				position.x -= moveSpeed;
			else if (host.getInput().down)
				position.x += moveSpeed;

			if (host.getPlayerB().getState() != 2 && host.getPlayerB().getState() != 3) {
				if (host.getInput().right) {
					position.z += moveSpeed;

					// Keeps the player at or behind z=-1280 when moving forward.
					if (position.z > -1280)
						position.z = -1280;
				} else if (host.getInput().left)
					position.z -= moveSpeed;

				if (host.getInput().left) {
					if (rallyDistance < 0)
						rallyDistance = 0;
					rallyDistance += moveSpeed;
				} else
					rallyDistance -= moveSpeed * 2;
			}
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

	public void steer(Vec3 ball) {
		if (GameScreen.nextRandom() % 2 == 0) {
			if (host.getInput().up)
				ball.x -= 2240;
			if (host.getInput().down)
				ball.x += 2240;
		}
	}

	public void moveTowardTarget(Vec3 ball, Vec3 position) {
		super.moveTowardTarget(ball, position);
		int LIMIT = 960;

		boolean up = false;
		boolean down = false;
		boolean right = false;
		boolean left = false;

		// Live keys override the directions latched in state 1. Up wins over down and right over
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

		// A smaller limit lets the target go closer to the side edge at x=±4160.
		if (right || host.getShotCount() <= 3)
			LIMIT = 128;

		if (up)
			target.x = -(4160 - LIMIT);
		else if (down)
			target.x = 4160 - LIMIT;
		else
			target.x = ball.x;

		if (!left)
			target.z = 8256;
		else
			target.z = 3520;

		// After holding left long enough (over 50*64 units) the player goes back to the centre.
		if ((rallyDistance >> 6) > 50) {
			target.x = 0;
			target.z = 5440;
			approach(ball, target, position, 2);
		} else if ((Math.abs(ball.z) >> 6) < 30)
			approach(ball, target, position, 5);
		else
			approach(ball, target, position, 1);
	}

	public boolean isWaitingForServe() {
		return !host.getInput().fire;
	}
}
