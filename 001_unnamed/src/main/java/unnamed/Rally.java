package unnamed;

/**
 * One point: who hit the ball last, how many shots were played and whether it is decided.
 */
public class Rally {
	int hitter;

	int shots;

	boolean over;

	public void hit(int id) {
		hitter = id;
		shots++;
	}

	public boolean isOver() {
		return over;
	}
}
