/*
 * Holds the game's fixed English texts in one array that other classes read by index.
 * CourtRenderer uses entries 0 to 4, and MainMenu uses entries from 19 to 37 for titles, items and
 * command labels.
 */
package unnamed;

public class Strings {
	/**
	 * Indexes are part of the contract: removing or inserting an entry shifts every later index,
	 * while appending at the end keeps them. MainMenu identifies choices by comparing labels with
	 * these strings, so entries used there must stay distinct.
	 */
	public static final String[] texts = {
		"ADVANTAGE", // 0
		"PLAYER", // 1
		"YOU", // 2
		" GAMES", // 3
		"PLAYING TO 3 GAMES", // 4
		"MATCH POINT!", // 5
		"GAME POINT!", // 6
		"FAULT!", // 7
		"YOU WON THE POINT", // 8
		" WON THE POINT", // 9
		"MATCH WON!", // 10
		"GAME PLAYER!", // 11
		"MATCH LOST!", // 12
		"GAME COMPUTER", // 13
		"(easy)", // 14
		"(medium)", // 15
		"(hard)", // 16
		"(very hard)", // 17
		"Please Wait", // 18
		"Pro Tennis", // 19
		"Continue Game", // 20
		"End Game", // 21
		"New Game", // 22
		"Options", // 23
		"Instructions", // 24
		"About", // 25
		"Quit", // 26
		"Welcome to Pro Tennis!\n\n"
				+ "To win a tennis match in Pro Tennis you need to be the first to win three games.\n\n"
				+ "Control the movement of your player using the arrow keys or the number keys 2, 6, 8 and 4 on the phone.\n\n"
				+ "To serve press and hold down the middle key. When serving try to make the red bar as big as possible by releasing "
				+ "the serve button at the right time.\n\nYou can control the direction of the ball using the arrow keys just after "
				+ "you have hit the ball. This works when returning a ball and when serving.", // 27
		"v1.1.10 (c)2004 Acme Games", // 28
		"Sound", // 29
		"On", // 30
		"Off", // 31
		"Confirmation", // 32
		"Are you sure?", // 33
		"Yes", // 34
		"No", // 35
		"Back", // 36
		"Select", // 37
		"Menu", // 38
		"Choose Opponent", // 39
		"LOADING CHAMPIONS", // 40
		"CONNECTION ERROR!", // 41
		"DEUCE", // 42
	};
}
