import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas whose key handlers set static movement and button flags for the game loops to
 * read.
 */
public final class InputCanvas extends GameCanvas
{
	public static byte moveX;
	public static byte moveY;
    public static boolean inputLocked;
    public static boolean keyHeld = false;
    public static boolean selectPressed;
    public static boolean starPressed;
    public static boolean hashPressed;
    private static Graphics graphics;
    private static int keyStates;

    public InputCanvas()
    {
    	// false keeps keyPressed events coming, so the key events below are delivered.
    	super(false);
    	this.setFullScreenMode(true);
    	graphics = this.getGraphics();
    	
    	// While inputLocked stays true, keyPressed returns at once, so all key input is ignored
    	// until something else clears it.
    	inputLocked = true;
    }
    
    public static final Graphics getScreenGraphics()
    {
    	return graphics;
    }
    
    public final void hideNotify()
    {
    	// Losing visibility sets pauseState to 0 for other code to see.
    	TextRenderer.pauseState = 0;
    }
    
    public final void keyPressed(int keyCode)
    {
    	if (inputLocked){
    		return;
    	}
        // Only one action is held at a time, so a new press replaces any earlier direction or
        // button.
        clearKeys();
        // Game action states take precedence and are mapped to raw key codes
        keyStates = this.getKeyStates(); 
        // The game-action bits from getKeyStates override keyCode. Their priority order is left,
        // right, fire, up, down.
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0){
            keyCode = -3;
        }else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0){
            keyCode = -4;
        }else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0){
            keyCode = 8;
        }else if ((keyStates & GameCanvas.UP_PRESSED) != 0){
            keyCode = -1;
        }else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0){
            keyCode = -2;
        }

        if ((keyCode == InputCanvas.KEY_NUM4) || (keyCode == -3))
        {
            moveX = -1;
            keyHeld = true;
        }
        else if ((keyCode == InputCanvas.KEY_NUM6) || (keyCode == -4))
        {
            moveX = 1;
            keyHeld = true;
        }
        else if ((keyCode == InputCanvas.KEY_NUM2) || (keyCode == -1))
        {
            // The up key sets a positive moveY, and the down key sets a negative one.
            moveY = 1;
            keyHeld = true;
        }
        else if ((keyCode == InputCanvas.KEY_NUM8) || (keyCode == -2))
        {
            moveY = -1;
            keyHeld = true;
        }
        else if ((keyCode == InputCanvas.KEY_NUM5)  || (keyCode == 8))
        {
        	keyHeld = true;
            selectPressed = true;
        }
        else if ((keyCode == InputCanvas.KEY_POUND) || (keyCode == -7))
        {
            keyHeld = true;
            hashPressed = true;
        }
        else if ((keyCode == InputCanvas.KEY_STAR) || (keyCode == -6))
        {
            keyHeld = true;
            starPressed = true;
        }
    }

    public final void keyReleased(int keyCode)
    {
        // getKeyStates latches a key until it is next read, so it is read here as well; otherwise
        // the next press would still report this key and could take its place.
        keyStates = this.getKeyStates();
        // Releasing any key clears every flag, not just the one for that key.
        if (keyHeld){
            clearKeys();
        }
    }

    public static final void clearKeys(){
        hashPressed = false;
        starPressed = false;
        selectPressed = false;
        keyHeld = false;
        moveY = 0;
        moveX = 0;
    }
}
