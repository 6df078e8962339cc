/*
 * MIDlet entry point: startApp builds and shows one GameCanvas the first time it runs, and later
 * calls reuse it. destroyApp releases the canvas level and the shared pieces before notifying the
 * platform; exceptions in both methods are ignored.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Aquababe extends MIDlet {

        public GameCanvas canvas;

       public Aquababe() {
        }

       
        public final void startApp(){
        	try {
                if (canvas == null) {               	
                	canvas = new GameCanvas(this); 
                 	Display.getDisplay(this).setCurrent(canvas);
                }
        	} catch (Exception e) { }
        }

        public void pauseApp(){

        }
        
        public final void destroyApp(boolean unconditional) {
        	try {
        		if (canvas != null) {
        			canvas.releaseLevel();
        		}
        		PieceRegistry.getInstance().clearPieces();
    	    	canvas = null;
    	    	System.gc();
    	        notifyDestroyed();
        	} catch(Exception e) { }
        }
}
