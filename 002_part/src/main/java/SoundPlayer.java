/*
 * Keeps a table of media players, one per sound resource /Data/Snd/sfxN.s, built up front by
 * initSoundsWithLoops and freed by releaseAll. Only one sound is treated as current: playSound
 * stops the previous one before switching, and starts the chosen one only when it is not already
 * playing. A slot whose player failed to build stays null and playSound skips it. Calling
 * initSoundsWithLoops again first frees every existing player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private static TSU midlet;
	private static Player[] players;
	private static int currentIndex;
	
	public static final void initSounds(TSU midlet,int[] IDs, String[] types)
	{
		// Each of the ten supplied loop counts is 1, so these sounds play once per start.
		initSoundsWithLoops(midlet,IDs,types, new int[] {1,1,1,1,1,1,1,1,1,1});
	}
	
	public static final void initSoundsWithLoops(TSU mid, int[] IDs, String[] types, int[] loopCounts)
	{
		midlet = mid;
		// Frees the previous set so their native resources go before new players are allocated.
		releaseAll();
		players = new Player[IDs.length];
		for(int i = 0; i< IDs.length; ++i)
		{
			try
			{
				InputStream loaderStream = midlet.getClass().getResourceAsStream("/Data/Snd/sfx" + IDs[i] + ".s"); 
				players[i] = Manager.createPlayer(loaderStream,types[i]);
				players[i].realize();
				players[i].prefetch();
				// A count of -1 loops without end, which TSU uses for its music.
				players[i].setLoopCount(loopCounts[i]);
				loaderStream.close();
				System.gc();
			}
			catch (Throwable t)
			{
				// A failed sound leaves a null slot, which playSound skips.
				players[i] = null;
				System.out.println("Error beim generieren von Sound: "+ i+" m: "+t.getMessage());
			}
		}
		currentIndex = -1;
	}
	public static final void play(int i) 
	{
		playSound(i);
	}
	public static final void playSound(int index)
	{
		if(index >= players.length || players[index] == null)
		return;

		if(currentIndex != index) 
		{
			// When nothing has played yet currentIndex is -1, and the index error from this stop
			// is absorbed by the empty catch.
			try
			{	
				players[currentIndex].stop();
			}
			catch (Throwable t){}
			currentIndex = index;
		}
		 
		// A sound that is already playing is left running rather than restarted.
		if(players[currentIndex].getState() != Player.STARTED)
		{
			try
			{
				players[currentIndex].start();
			}
			catch (Throwable t)
			{
				// With -1 no sound is current, so the next switch has no player to stop.
				currentIndex = -1;
				System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXX  play.start() Num: "+index);
			}
		}
	}
	
	public static final void releaseAll()
	{
		if(players == null)
		return;
		for(int i=0; i<players.length; i++)
		releasePlayer(i);
		players = null;
		System.gc();
	}
	
	public static final void releasePlayer(int index)
	{
		if(players[index] == null)
		return;
        
		try
		{
			if(currentIndex == index)
			{
				try
				{
					players[index].stop();
				} catch(Throwable t){}
			}
			
			try
			{
				players[index].deallocate();
			} catch(Throwable t){}
			try
			{
				players[index].close();
			} catch(Throwable t){}
			
			players[index] = null;
			System.gc();
		} catch(Throwable t){}
	}
}
