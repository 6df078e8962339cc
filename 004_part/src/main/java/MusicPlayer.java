/*
 * Plays MIDI tracks through three MMAPI Player slots, each tagged with a numeric track id in
 * trackIds. initPlayers preloads ids 9, 7 and 1 into slots 0 to 2. play stops every slot;
 * loadPlayer then reuses a slot whose id matches, or replaces slot 0 with a newly created player,
 * and finally a volume is applied. Ids 7 and 1 have no case in loadPlayer, so they can only play
 * after initPlayers. Errors from the media API are swallowed throughout, which leaves slots null
 * or unchanged.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    private Player[] players;
    private InputStream currentStream, tankenStream, krugStream;
    /**
     * Parallel to players; an entry of -1 marks a released slot, while slots never loaded keep the
     * default 0.
     */
    private int[] trackIds;
    /**
     * Only play checks muted, so a track already started keeps playing when muted is set.
     */
    public boolean muted;
    
    private static MusicPlayer instance;

    private MusicPlayer() {
        players = new Player[3];
        trackIds = new int[3];
        muted = false;
    }

    public static final MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public final void initPlayers() {
        try {
            // Releasing first lets initPlayers run again without leaving earlier players open.
            releasePlayer(0);
            releasePlayer(1);
            releasePlayer(2);
            currentStream = getClass().getResourceAsStream("/title_short.mid");
            players[0] = Manager.createPlayer(currentStream, "audio/midi");
            trackIds[0] = 9;
            
            tankenStream = getClass().getResourceAsStream("/tanken.mid");
            players[1] = Manager.createPlayer(tankenStream, "audio/midi");
            trackIds[1] = 7;
            
            krugStream = getClass().getResourceAsStream("/krug.mid");
    		players[2] = Manager.createPlayer(krugStream, "audio/midi");
    		trackIds[2] = 1;
            
        } catch (Exception e) { }
    }

    public final void play(int id, int volumeLevel, boolean fadein, long startAt) {
    	try {
	    	if (muted) return;
	        
	        // Every slot is stopped before the chosen one starts, so tracks started through play
	        // do not overlap.
	        stopAll();
	        Player player = null;
	        if ((player = loadPlayer(id)) != null) {
	        	player.start();
	        	// Volume is applied after start, because start realizes the player and applyVolume
	        	// returns early on an unrealized one.
	        	applyVolume(player, volumeLevel, id);
	        }
    	} catch (MediaException e) {
        } catch (IllegalStateException e) {
        	
        }
    }
    
    private int findSlot(int id) {
        for (int i = 0; i < trackIds.length; i++) {
            // The first slot with a matching id wins; -1 means that id is not loaded.
            if (trackIds[i] == id) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * An unrealized player has no controls, so it is skipped, and so is a player whose control
     * lookup fails.
     */
    private void applyVolume(Player player, int volumeLevel, int id) {
    	if (player.getState() == Player.UNREALIZED) {
    		return;
    	}
        VolumeControl vc = null;

        try {
            vc = (VolumeControl) player.getControl("VolumeControl");
        }
        catch (Exception e) { }
        if (vc == null) {
            return;
        }

        // A volumeLevel of 0, 1 or 2 maps to 45, 70 or 100. Any other value keeps the player's
        // current level.
        if (volumeLevel == 0) {
        	vc.setLevel(45);
        }
        else if (volumeLevel == 1) {
        	vc.setLevel(70);
        }
        else if (volumeLevel == 2) {
        	vc.setLevel(100);
        }

        if (id == 5) {
            // Track 5 is lowered by a further 20, so volumeLevel 1 gives 70 and then 50.
            vc.setLevel(vc.getLevel() - 20);
        }
    }

    /**
     * The order is stop, deallocate, close, then null the slot and clear its id so that findSlot
     * never returns a closed player.
     */
    private void releasePlayer(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
                players[index].deallocate();
                players[index].close();
                players[index] = null;
                trackIds[index] = -1;
                System.gc();
            }

        } catch (Exception e) { }
    }

    public final void stopAll() {
        try {
            // Players are only stopped, not released, so a preloaded track started again by play
            // continues from the media time where it stopped. An exception from one stop ends the
            // loop for the remaining slots.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }

        } catch (Exception e) { }
    }

    /**
     * A slot whose id is found always holds a player, because releasePlayer clears the id.
     */
    public final boolean isPlaying(int id) {
        int i = 0;
        if ((i = findSlot(id)) >= 0 && players[i].getState() == Player.STARTED) {
            return true;
        }

        return false;
    }
    
    public final void updateVolume(int id, int volumeLevel, boolean fadein) {
        int i = 0;
        // Only a started player is changed, so adjusting an idle track has no effect.
        if ((i = findSlot(id)) >= 0 && players[i].getState() == Player.STARTED) {
        	applyVolume(players[i], volumeLevel, id);
        }
    }

    /**
     * Preloaded ids return their existing player. Any other id evicts slot 0, including the title
     * track loaded at init. An id with no case leaves slot 0 null and without an id.
     */
    private Player loadPlayer(int id) {
        int slot = 0;

        if ((slot = findSlot(id)) >= 0) {
            return players[slot];
        }

        // Tracks that are not preloaded share slot 0
        releasePlayer(0);

        try {
            // The id is stored only after the player is created, so a failed creation leaves
            // players[0] null.
            switch (id) {
                case 2:
                    currentStream = getClass().getResourceAsStream("/kruggegner.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 2;
                    break;

                case 3:
                    currentStream = getClass().getResourceAsStream("/level_finished.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 3;
                    break;

                case 4:
                    currentStream = getClass().getResourceAsStream("/level_start.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 4;
                    break;

                case 5:
                    currentStream = getClass().getResourceAsStream("/mistgabel.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 5;
                    break;

                case 6:
                    currentStream = getClass().getResourceAsStream("/sterben.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 6;
                    break;

                case 8:
                    currentStream = getClass().getResourceAsStream("/toeten.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 8;
                    break;
                    
                case 9:
                    currentStream = getClass().getResourceAsStream("/title_short.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 9;
                    break;
                    
                case 10:
                    currentStream = getClass().getResourceAsStream("/title_long.mid");
                    players[0] = Manager.createPlayer(currentStream, "audio/midi");
                    trackIds[0] = 10;
                    break;
                
            }
        }
        catch ( Exception e ) { }

         // Returns null when the id has no case or creation failed, and play then starts nothing.
         return players[0];
    }
    
    public final long getMediaTime(int id) {
        if (isPlaying(id)) {
        	int i = findSlot(id);
        	// MMAPI media time is in microseconds; -1 is returned when the track is not started.
        	return players[i].getMediaTime();
        }

        return -1L;
    }

}
