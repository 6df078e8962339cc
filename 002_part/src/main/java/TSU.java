/*
 * Starts the game: it loads default and saved player data, optionally starts looping music, shows
 * two splash images while fonts and game objects load, then alternates between a menu loop and a
 * race loop until an exit is requested. Frame pacing in both loops busy-waits until
 * TextRenderer.timerEnd and then zeroes it. Player data is one 401-byte record in the record store
 * /Player.res, rewritten whole on each save and replaced by the reset.dat defaults when it cannot
 * be read at full length. Resource reading goes through one shared stream, so openResource, the
 * read helpers and closeResource must run in strict sequence and cannot be nested.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TSU extends MIDlet
{
	/**
	 * Defaults read from reset.dat; their length, 401, is also the exact length a saved record
	 * must have to be accepted.
	 */
	private static byte[] defaultData = new byte[401];
	public static byte[] Player_Data = new byte[defaultData.length];
	private static Display display;
	private static GameMenuScreen menuScreen;
	private static RaceGame raceGame;
	private static InputCanvas canvas;
	private static RecordStore recordStore;
	private static int recordLength;
	/**
	 * Guards against a second startApp, which MIDP sends on resume after a pause, since game()
	 * runs the whole program inside the first call and returns only after exit.
	 */
	private static boolean started = false;
	/**
	 * One stream shared by every read helper; openResource replaces it, so only one resource is
	 * read at a time.
	 */
	private static InputStream resourceStream = null;
    
    public void startApp()
    {
    	if (!started) {
    		started = true;
			this.game();
		}
    }

    public void game() {
    	try {
    		loadResourceBytes(this, "reset.dat", defaultData);
		} catch (Throwable e) {
			System.out.println("MidasMidlet - Error Loading reset.dat");
		}
    	// Must follow the default load, because a missing or short save is replaced by a copy of
    	// defaultData.
    	load_Data();
    	// Byte 1 of the player data turns music on: sound 6 is loaded as AMR and looped without
    	// end.
    	if (Player_Data[1] > 0){
			SoundPlayer.initSoundsWithLoops(this, new int[] {6}, new String[] {"audio/amr"}, new int[] {-1});
			SoundPlayer.playSound(0);
    	}
    	// The canvas must exist before TextRenderer.init, which takes its Graphics, and init must
    	// come before showSplash, which needs that Graphics and the fallback image.
    	canvas = new InputCanvas();
    	display = Display.getDisplay(this);
    	display.setCurrent(canvas);
    	TextRenderer.init(this);
    	// drawSplash sets timerEnd to now plus 1000 ms, so font loading runs while the logo shows
    	// and the wait below only covers the time left.
    	showSplash("/logo.png",172, 223, 231, 1000);
    	TextRenderer.loadFonts(this, new int[] {4, 4, 2, 1, 1}, new String [] {"F_H10", "F_H10_B", "ZIF_RU_H15","ZIF_SYS_H9", "ZIF_SYS_H9"}, new int[] {1, 1, 3, 3, 2, 2});
    	while (System.currentTimeMillis() < TextRenderer.timerEnd){delayMilliSekunden(10);};
    	// Same pattern with 3000 ms: the race and menu objects are built while the title is on
    	// screen.
    	showSplash("/title.png",172, 223, 231, 3000);
    	raceGame = new RaceGame();
    	menuScreen = new GameMenuScreen();
    	// Must follow the constructors above and come before start, which runs after the
    	// title screen's 3000 ms wait.
    	GameMenuScreen.init();
    	RaceGame.startGame();
    	while (System.currentTimeMillis() < TextRenderer.timerEnd){delayMilliSekunden(10);};
		GameMenuScreen.start();
	     while(true)
	     {
	    	 // While no transition is pending the menu is updated, flushed and held until
	    	 // timerEnd; zeroing timerEnd afterwards means a frame that sets no new deadline is
	    	 // not delayed.
	    	 if (!TextRenderer.transitionDone)
	    	 {
	    			menuScreen.update();
	    			canvas.flushGraphics();
	    			while (System.currentTimeMillis() < TextRenderer.timerEnd);
	    			TextRenderer.timerEnd = 0;
	    	 }
	    	 else
	    	 {
	    		 	// On a transition the menu frees its resources first; the race loop below runs
	    		 	// until transitionDone is true, which it already is on entry, so it iterates
	    		 	// only if startRace has set it back to false.
	    		 	GameMenuScreen.unload();
	    			if (!TextRenderer.exitRequested)
	    			{
	    				RaceGame.startRace();
	    				canvas.flushGraphics();
	    				while (!TextRenderer.transitionDone)
	    				{
	    					raceGame.update();
	    					// The frame in which update sets transitionDone is not flushed.
	    					if (!TextRenderer.transitionDone)
	    						canvas.flushGraphics();
	    					while (System.currentTimeMillis() < TextRenderer.timerEnd);
	    					TextRenderer.timerEnd = 0;
	    				}
	    				RaceGame.releaseImages();
	    			}
	    			if (!TextRenderer.exitRequested)
	    			{
	    				// The menu is restarted and drawn once before control returns to the top
	    				// of the outer loop.
	    				GameMenuScreen.start();
	    				menuScreen.render();
	    				canvas.flushGraphics();
	    			}
	    			
	    			if (TextRenderer.exitRequested)
	    			{
	    				// destroyApp releases the sounds and the shared stream before the MIDlet
	    				// reports itself destroyed.
	    				this.destroyApp(false);
	    				this.notifyDestroyed();
	    				break;
	    			}
	    	 }
	     }
    }
        /**
         * Spins on the clock without sleeping, so the calling thread stays busy for the whole
         * delay.
         */
        public static void delayMilliSekunden(long zeit)
        {
        	long t = System.currentTimeMillis()+zeit;
        	while (System.currentTimeMillis()<t);
        }
        public void pauseApp()
        {
        }
        
        public void destroyApp(boolean unconditional)
        {
        	SoundPlayer.releaseAll();
        	if (resourceStream != null)
        	{
        		try {
            		resourceStream.close();
            		resourceStream = null;
				} catch (Throwable e) {
				}
        	}
        }
    	private static void showSplash(String imgName,int bgRed, int bgGreen, int bgBlue, int millisecondsDuration)
        {
    		TextRenderer.drawSplash(imgName, bgRed,bgGreen,bgBlue,millisecondsDuration);
    		canvas.flushGraphics();
        }
    	
		        public void save_Data()
		        {
		                try{
		                	if (recordStore != null){
		                		try{
			                		recordStore.closeRecordStore();
				                	recordStore = null;
		                		}catch (Throwable t){}
		                	}		                	
		                  
		                	try{
		                	    // Deleting first means the new store holds a single record with ID
		                	    // 1, the one load_Data reads; a failed delete, as when no store
		                	    // exists yet, is only logged.
		                	    RecordStore.deleteRecordStore("/Player.res");
		                	}catch(Throwable t){
		                		System.out.println("Delete missed");
		                	}
						    recordStore = RecordStore.openRecordStore("/Player.res",true);
						    
						    recordStore.addRecord(Player_Data,0,Player_Data.length);
						    
							recordStore.closeRecordStore(); 
							recordStore = null;
						}catch (Throwable e){
							System.out.println("Save versuche zu schliessen ist misslungen");
						}
		        }
		        
		        public void load_Data()
		        {
		                recordLength = 0;
		                try{
		                        recordStore = null;
		                        recordStore = RecordStore.openRecordStore("/Player.res",false);
		                        // Reads record 1 into Player_Data; an absent store or record, or a
		                        // record too long for the buffer, ends in the catch with length 0.
		                        recordLength = recordStore.getRecord(1, Player_Data, 0);
		                        
		                          
		                        recordStore.closeRecordStore();
		                        recordStore = null;
		                }catch (Throwable e){
		                	recordLength = 0;
		                }
		                // Only a record of exactly 401 bytes is kept; anything else, including a
		                // first run, restores the defaults and writes them back.
		                if (recordLength != defaultData.length)
		                {
		                        System.out.println("Load went wrong");
		                        reset_Data();
		                }
		        }
		        
		        public void reset_Data()
		        {
		                for (int i = 0; i < Player_Data.length; i++)
		                {
		                        Player_Data[i] = defaultData[i];
		                }
		                // Saving here means the next start finds a valid 401-byte record.
		                save_Data();
		        }
		        
		        public static final void openResource(Object context, String path) throws Throwable
		        {
		                // Any stream still open is closed first, so calling this while another
		                // resource is being read ends that read.
		                if (resourceStream != null){
		                	try {
								resourceStream.close();
							}catch (Throwable t){}
		                	resourceStream = null;
		                }
		                // getResourceAsStream returns null for an absent path; the read helpers
		                // and closeResource swallow the resulting errors, while
		                // get_bytes_available lets its error escape.
		                resourceStream = context.getClass().getResourceAsStream(path);
		        }
		        
		        
		        public static final void closeResource() throws Throwable
		        {
		        	try {
						resourceStream.close();
					}catch (Throwable t){}
		        	resourceStream = null;
		        }

		        /**
		         * Counts a resource's length by reading it to the end one byte at a time, then
		         * closes it, so the data must be read through a fresh open.
		         */
		        public static int get_bytes_available(Object context, String path) throws Throwable
		        {
		        	int l = 0;
		        	openResource(context,path);
		        	while (true){
		        		if (resourceStream.read() == -1){
		        			break;
		        		}
		        		l++;
		        	}
		        	closeResource();
		        	return l;
		        }

		        public static final void readShorts(short[] data) 
		        {
		                try{
		                	byte b1,b2;
		                	for (int i = 0 ; i < data.length; i++)
		                	{
		                		b1 = (byte)resourceStream.read();
		                		b2 = (byte)resourceStream.read();
			                	// Big-endian: the first byte is the signed high half, the second
			                	// the unsigned low half. Bytes 0x01 0x2C give 256 | 44 = 300;
			                	// bytes 0xFF 0xFE give -256 | 254 = -2.
			                	data[i] = b1; data[i] <<= 8;data[i] |= 0xFF & b2;
		                	}
		                }catch (Throwable t){}
		        }

		        public static final void readBytes(byte[] data) 
		        {
		        	try {
		        		for (int i = 0 ; i < data.length; i++)
		                {
		        			// Past the end of the stream read returns -1, so the remaining slots
		        			// fill with -1.
		        			data[i] = (byte)resourceStream.read();
		                }
		        	}catch (Throwable t){}
		        }

		        /**
		         * The nested readers fill arrays in row-major order from the current stream, so
		         * the resource layout must match the array shapes exactly.
		         */
		        public static final void readBytes4D(byte[][][][] data)
		        {
		                for (int i  = 0; i < data.length; i++)
		                {
		                        readBytes3D(data[i]);
		                }
		        }
		        
		        public static final void readBytes3D(byte[][][] data)
		        {
		                for (int i  = 0; i < data.length; i++)
		                {
		                        readBytes2D(data[i]);
		                }
		        }
		        
		        public static final void readBytes2D(byte[][] data)
		        {
		                for (int i  = 0; i < data.length; i++)
		                {
		                        readBytes(data[i]);
		                }
		        }
		        
		        public static final void readByteArray(byte[] array)
		        {
		                readBytes(array);
		        }
		        
		        public static final void readShorts3D(short[][][] data)
		        {
		                for (int i  = 0; i < data.length; i++)
		                {
		                        readShorts2D(data[i]);
		                }
		        }
		        
		        public static final void readShorts2D(short[][] data)
		        {
		                for (int i  = 0; i < data.length; i++)
		                {
		                        readShorts(data[i]);
		                }
		        }
		        
		        public static final void readShortArray(short[] array)
		        {
		                readShorts(array);
		        }
		        /**
		         * Opens, reads exactly data.length bytes and closes; a shorter resource leaves -1
		         * bytes in the tail.
		         */
		        public static final void loadResourceBytes(Object context,String path, byte[] data)throws Throwable
		        {
		                openResource(context,path);
		                readBytes(data);
		                closeResource();
		        }
		        
		        public static final void loadResourceBytes2D(Object context, String path,byte[][] data)throws Throwable
		        {
		                openResource(context,path);
		                readBytes2D(data);
		                closeResource();
		        }
		        
		        public static final void loadResourceBytes3D(Object context,String path, byte[][][] data)throws Throwable
		        {
		                openResource(context,path);
		                readBytes3D(data);
		                closeResource();
		        }
		          
		                            
    }
