/*
 * Advances the ball one tick per step call with integer physics: velocity moves the position, is
 * damped and pulled down, then the ball is checked against a z limit, a one-time net crossing and
 * the ground, where landings report scores to GameHost.
 */
package unnamed;

public class Ball {
	private Vec3 position = new Vec3();

	private Vec3 velocity = new Vec3();

	private GameHost host;

	private int bounceCount;

	private boolean hitNet;

	private int previousZ;

	public Ball(GameHost host) {
		this.host = host;
		position.x = 0;
		position.z = -256 * 195;
		position.y = 256 * 25;
		velocity.x = 0;
		velocity.y = 100;
		velocity.z = -100;
	}

	public void reset() {
		bounceCount = 0;
	}

	public void step() {
		position.x += velocity.x;
		position.y += velocity.y;
		position.z += velocity.z;

		// Truncating division shrinks each component slightly, e.g. 100 becomes 30000 / 301 = 99.
		velocity.x = (velocity.x * 300) / 301;
		velocity.y = (velocity.y * 300) / 301;
		velocity.z = (velocity.z * 300) / 301;

		velocity.y -= 15;

		if (position.z > (256 * 55)) {
			position.z = 256 * 55 - 1;
			velocity.z = -velocity.z / 2;
			velocity.x = velocity.x / 2;
			velocity.y = velocity.y / 2;
		}

		// Zeros are replaced with 1 so the sign test below never divides by zero.
		if (!hitNet) {
			if (previousZ == 0) {
				previousZ = 1;
			}

			if (position.z == 0) {
				position.z = 1;
			}

			// the ball crossed z == 0 while low enough to hit the net
			if ((previousZ / Math.abs(previousZ) != position.z
					/ Math.abs(position.z))
					&& position.y < 1024) {
				velocity.z = -velocity.z / 10;
				velocity.x = velocity.x / 2;
				velocity.y = velocity.y / 2;
				position.z = 0;
				// hitNet is never cleared, reset included, so each Ball can hit the net at most
				// once.
				hitNet = true;
				host.onNetHit();
			}
		}

		if (position.y < 0) {
			int margin = 300;
			if (position.x < 16 * 260 + margin && position.x > -16 * 260 - margin
					&& position.z < 32 * 260 + margin && position.z > -32 * 260 - margin) {
				// Inside the court only the second contact (bounceCount 1) scores; outside it
				// every contact scores, with arguments chosen by bounceCount and the last hitter.
				if (bounceCount == 1) {
					if (host.getLastHitter() == 1) {
						host.updateScore(2, 1);
					} else {
						host.updateScore(1, 1);
					}
				}
			} else {
				if (bounceCount == 1) {
					if (host.getLastHitter() == 1) {
						host.updateScore(2, 1);
					} else {
						host.updateScore(1, 1);
					}
				} else {
					if (host.getLastHitter() == 1) {
						host.updateScore(1, 2);
					} else {
						host.updateScore(2, 2);
					}
				}
			}

			position.y = 0;
			// Reflects with two-thirds speed minus 10, e.g. -90 becomes 50, while -12 gives -2 and
			// is clamped to 0.
			velocity.y = -(velocity.y * 2) / 3 - 10;
			if (velocity.y < 0) {
				velocity.y = 0;
			}
			bounceCount++;
		}

		previousZ = position.z;
	}

	public Vec3 getPosition() {
		return position;
	}

	public Vec3 getVelocity() {
		return velocity;
	}

	public int getBounceCount() {
		return bounceCount;
	}
}
