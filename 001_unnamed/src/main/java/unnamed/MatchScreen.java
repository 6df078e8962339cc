package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One match, won by the first to three games: the human (player A, near side) against the computer
 * (player B). It steps the players and the ball, keeps the score and tells it through the court's
 * messages.
 */
public class MatchScreen implements GameHost {
	private GameScreen game;
	private CourtRenderer court;
	private String opponentName;
	private Player playerA;
	private Player playerB;
	private Ball ball;
	private Rally rally;
	private Input input = new Input();
	private boolean secondServe;
	private boolean redraw = true;
	private boolean finished;
	private String nextMessage;
	private int playerPoints;
	private int opponentPoints;
	private int missCount;

	public MatchScreen(GameScreen game, CourtRenderer court, int opponentIndex, String opponentName) {
		this.game = game;
		this.court = court;
		this.opponentName = opponentName;
		playerA = new CpuPlayer(this, 1);
		playerB = new Player(this, 2, opponentIndex);
		court.setMatch(this);
		newPoint();
	}

	/**
	 * One step of the match. The next point is served once the messages of the last one are over.
	 */
	public void update() {
		// back from the menu, the court has to be drawn again in full
		if (game.returning)
			redraw = true;
		// the arrows move the player the way they point on the screen
		input.up = game.leftPressed;
		input.down = game.rightPressed;
		input.right = game.upPressed;
		input.left = game.downPressed;
		input.fire = game.firePressed;
		if (finished)
			return;

		playerA.update();
		playerB.update();
		if (rally.shots > 0)
			ball.step();
		if (rally.over && !court.isMessageActive()) {
			if (nextMessage != null) {
				court.setMessage(nextMessage, false, false);
				nextMessage = null;
			} else if (playerA.games == 3 || playerB.games == 3) {
				finished = true;
				game.reportResult(playerA.games == 3 ? 1 : 2, playerA.games, playerB.games);
			} else
				newPoint();
		}
	}

	public void paint(Graphics g) {
		if (redraw) {
			redraw = false;
			court.render(g);
		} else
			court.drawScene(g);
	}

	private void newPoint() {
		ball = new Ball(this);
		rally = new Rally();
		// the players serve a game each in turn, the human first
		boolean humanServes = (playerA.games + playerB.games) % 2 == 0;
		playerA.prepareServe(humanServes, secondServe);
		playerB.prepareServe(!humanServes, secondServe);
	}

	/**
	 * Takes the first result of a point; a fault on a first serve only calls for the second.
	 */
	private void decide(int loser, int reason) {
		if (rally.over)
			return;
		rally.over = true;
		if (reason == 2 && rally.shots == 1 && !secondServe) {
			secondServe = true;
			court.setMessage(Strings.texts[7], false, false);
			return;
		}
		secondServe = false;
		Player winner = loser == 1 ? playerB : playerA;
		Player other = loser == 1 ? playerA : playerB;
		if (loser == 1) {
			opponentPoints++;
			if (reason == 2)
				missCount++;
		} else
			playerPoints++;

		if (other.pointIndex == 4) {
			// the advantage is lost: deuce again
			other.pointIndex = 3;
			court.setMessage(Strings.texts[42], true, false);
		} else if (winner.pointIndex == 4 || winner.pointIndex == 3 && other.pointIndex < 3) {
			winner.games++;
			winner.pointIndex = 0;
			other.pointIndex = 0;
			if (winner.games == 3)
				court.setMessage(Strings.texts[loser == 1 ? 12 : 10], false, true);
			else
				court.setMessage(Strings.texts[loser == 1 ? 13 : 11], false, true);
		} else {
			winner.pointIndex++;
			if (winner.pointIndex == 3 && other.pointIndex == 3)
				court.setMessage(Strings.texts[42], true, false);
			else if (loser == 1)
				court.setMessage(opponentName + Strings.texts[9], true, false);
			else
				court.setMessage(Strings.texts[8], true, false);
			// the next point can win the game for the one ahead
			Player lead = winner.pointIndex > other.pointIndex ? winner : other;
			if (lead.pointIndex >= 3 && winner.pointIndex != other.pointIndex)
				nextMessage = Strings.texts[lead.games == 2 ? 5 : 6];
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public int getPlayerPoints() {
		return playerPoints;
	}

	public int getOpponentPoints() {
		return opponentPoints;
	}

	public int getMissCount() {
		return missCount;
	}

	public Player getPlayerA() {
		return playerA;
	}

	public Player getPlayerB() {
		return playerB;
	}

	public Ball getBall() {
		return ball;
	}

	public String getOpponentName() {
		return opponentName;
	}

	public void onMessageDone() {
		// wipes the message off the court
		redraw = true;
	}

	public Input getInput() {
		return input;
	}

	public Rally getRally() {
		return rally;
	}

	public int getShotCount() {
		return rally.shots;
	}

	public void onNetHit() {
		decide(rally.hitter, 2);
	}

	public int getLastHitter() {
		return rally.hitter;
	}

	public void updateScore(int loser, int reason) {
		decide(loser, reason);
	}
}
