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
	int getServeCount();

	/**
	 * The ball hit the net.
	 */
	void onBallBounced();

	/**
	 * The player who hit the ball last, 1 or 2.
	 */
	int getServer();

	/**
	 * The point is lost by player a: reason 1, the ball was not returned; reason 2, the shot was
	 * out (a fault on a serve).
	 */
	void updateScore(int a, int reason);
}
