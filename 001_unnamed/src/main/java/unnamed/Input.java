package unnamed;

/**
 * The keys held this frame, in the player's directions: up and down move along x, right and left
 * along z.
 */
public class Input {
	public boolean up;

	public boolean down;

	public boolean left;

	public boolean right;

	public boolean fire;
}
