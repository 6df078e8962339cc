package unnamed;

/**
 * What the ball, the players and the court renderer ask of the running match.
 */
public interface GameHost {
	Player getPlayerA();

	Player getPlayerB();

	Ball getBall();

	String getOpponentName();

	void onMessageDone();

	Input getInput();

	Rally getRally();

	/**
	 * Shots played in the current point, the serve included.
	 */
	int getShotCount();

	/**
	 * The ball hit the net.
	 */
	void onNetHit();

	/**
	 * The player who hit the ball last, 1 or 2.
	 */
	int getLastHitter();

	/**
	 * The point is lost by player loser: reason 1, the ball was not returned; reason 2, the shot
	 * was out (a fault on a serve).
	 */
	void updateScore(int loser, int reason);
}
