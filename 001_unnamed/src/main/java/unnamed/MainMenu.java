/*
 * Builds the main menu list and all its sub-screens up front, then routes every command through
 * one commandAction. That method dispatches on which screen fired the command and on the selected
 * item or command label. Continue Game and End Game appear only when allowContinue is set; New
 * Game then also passes through the confirmation form. Commands arriving within 1500 ms after
 * resumeGame are dropped. initCommands must be called to give the main list its own commands and
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import main.MainMIDlet;

public class MainMenu extends List implements CommandListener {
	private MainMIDlet midlet;
	private GameScreen game;
	private Form instructionsForm;
	private Form aboutForm;
	private List optionsList;
	private List soundList;
	private List opponentList;
	private Form confirmForm;
	private int levelCount;
	private boolean allowContinue;
	/**
	 * True when End Game opened the confirmation form, false when New Game did.
	 */
	private boolean confirmNewGame;
	private static String blankText = "";

	public MainMenu(MainMIDlet midlet, GameScreen game, boolean allowContinue) {
		super(Strings.texts[19], List.IMPLICIT);
		GameScreen.pauseOnHide = false;
		// Both continuation items depend on allowContinue, so item positions shift by two;
		// commandAction therefore matches labels instead of indexes.
		if (allowContinue)
			append(Strings.texts[20], null);
		if (allowContinue)
			append(Strings.texts[21], null);
		append(Strings.texts[22], null);
		append(Strings.texts[23], null);
		append(Strings.texts[24], null);
		append(Strings.texts[25], null);
		append(Strings.texts[26], null);

		this.midlet = midlet;
		this.game = game;
		this.allowContinue = allowContinue;
		this.levelCount = game.scores.getLevel() + 1;
		instructionsForm = new Form(Strings.texts[24]);
		instructionsForm.append(new StringItem("", Strings.texts[27]));
		addSelectCommand(instructionsForm);
		addBackCommand(instructionsForm);
		instructionsForm.setCommandListener(this);
		aboutForm = new Form(Strings.texts[25]);
		aboutForm.append(new StringItem((new StringBuffer()).append(Strings.texts[19]).append(" ").toString(),
				"v1.1.10 (c)2004 Acme Games"));
		addSelectCommand(aboutForm);
		addBackCommand(aboutForm);
		aboutForm.setCommandListener(this);
		optionsList = new List(Strings.texts[23], List.IMPLICIT);
		optionsList.append(Strings.texts[29], null);
		addSelectCommand(optionsList);
		addBackCommand(optionsList);
		optionsList.setCommandListener(this);
		soundList = new List(Strings.texts[29], List.IMPLICIT);
		soundList.append(Strings.texts[30], null);
		soundList.append(Strings.texts[31], null);
		addSelectCommand(soundList);
		addBackCommand(soundList);
		soundList.setCommandListener(this);
		confirmForm = new Form(Strings.texts[32]);
		confirmForm.append(new StringItem("", Strings.texts[33]));
		// The confirmation form gets Yes and No in place of Select and Back; commandAction tells
		// them apart by label.
		confirmForm.addCommand(new Command(Strings.texts[34], Command.OK, 1));
		confirmForm.addCommand(new Command(Strings.texts[35], Command.BACK, 1));
		confirmForm.setCommandListener(this);
	}

	public void initCommands() {
		// Until this runs, the main list has no Select or Back command and no listener.
		addSelectCommand(this);
		addBackCommand(this);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// ignore commands for a short while after returning to the game
		if (GameScreen.keyLockTime != 0L) {
			if (System.currentTimeMillis() - GameScreen.keyLockTime > 1500L)
				GameScreen.keyLockTime = 0L;
			else {
				System.out.println("omitiendo el output 2");
				return;
			}
		}
		if (d == this) {
			// Back on the main list resumes the game.
			if (c.getLabel().equals(Strings.texts[36]))
				resumeGame();
			else {
				String label = getString(getSelectedIndex());
				if (Strings.texts[20].equals(label))
					resumeGame();
				else if (Strings.texts[22].equals(label)) {
					// With a game in progress, New Game asks for confirmation first; without one
					// it starts right away.
					if (allowContinue) {
						confirmNewGame = false;
						midlet.show(confirmForm);
					} else
						openGame();
				} else if (Strings.texts[21].equals(label)) {
					confirmNewGame = true;
					midlet.show(confirmForm);
				} else if (Strings.texts[23].equals(label))
					midlet.show(optionsList);
				else if (Strings.texts[24].equals(label))
					midlet.show(instructionsForm);
				else if (Strings.texts[25].equals(label))
					midlet.show(aboutForm);
				else if (Strings.texts[26].equals(label))
					midlet.exitApp();
			}
		} else if (d == instructionsForm)
			midlet.show(this);
		else if (d == aboutForm)
			midlet.show(this);
		else if (d == confirmForm) {
			if (Strings.texts[34].equals(c.getLabel())) {
				if (confirmNewGame) {
					// Ending the game moves to state 0 before resumeGame runs.
					game.transitionTo(0);
					resumeGame();
				} else
					openGame();
			} else if (Strings.texts[35].equals(c.getLabel()))
				midlet.show(this);
		} else if (d == optionsList) {
			// Back returns to the main list; any other command acts on the highlighted option.
			if (Strings.texts[36].equals(c.getLabel()))
				midlet.show(this);
			else
				switch (optionsList.getSelectedIndex()) {
				case 0:
					// Preselects On or Off from the stored setting before showing the sound list.
					if (game.scores.isSoundEnabled())
						soundList.setSelectedIndex(0, true);
					else
						soundList.setSelectedIndex(1, true);
					midlet.show(soundList);
					break;
				default:
					break;
				}
		} else if (d == soundList) {
			System.out.println("HOLA_!??!?!?!");
			switch (soundList.getSelectedIndex()) {
			case 0:
				// Errors from saving or playing are swallowed, and the menu still goes back to the
				// options list.
				try {
					game.scores.setSoundEnabled(true);
					// The intro sound is not started while the game is in state 1.
					if (game.state != 1)
						game.playSound("/intro");
				} catch (Exception exception) {
				}
				break;

			case 1:
				try {
					game.stopSound();
					game.scores.setSoundEnabled(false);
				} catch (Exception exception) {
				}
				break;

			default:
				break;
			}
			midlet.show(optionsList);
		} else if (d == opponentList) {
			if (Strings.texts[36].equals(c.getLabel())) {
				midlet.show(this);
			} else {
				// The selected index is passed to restart as the opponent choice.
				game.restart(opponentList.getSelectedIndex());
				midlet.show(game);
			}
		}
	}

	private void openGame() {
		game.transitionTo(5);
		midlet.show(game);
		game.onPause();
	}

	private void resumeGame() {
		// In state 0 the game is set to state 0 again through setState before the match is
		// updated.
		if (game.state == 0)
			game.setState(0);
		game.updateMatch();
		midlet.show(game);
		// Opens the 1500 ms window checked at the top of commandAction.
		GameScreen.keyLockTime = System.currentTimeMillis();
		game.returning = false;
	}

	private void addSelectCommand(Displayable d) {
		d.addCommand(new Command(Strings.texts[37], Command.OK, 1));
	}

	private void addBackCommand(Displayable d) {
		d.addCommand(new Command(Strings.texts[36], Command.BACK, 1));
	}
}
