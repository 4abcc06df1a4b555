import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Simple global-sound player.
 *
 * Usage:
 *   MusicPlayer bg = new MusicPlayer("/bgm.mid");
 *   bg.play(); // will respect global sound setting
 */
public final class MusicPlayer {
    // Global sound on/off switch (shared across all instances)
    private static boolean soundOn = true;

    // Player instance
    private Player player = null;
    /**
     * A running player of equal or higher priority blocks play(). The public constructors only
     * ever set 0.
     */
    private int priority;
    
    // instance that was started last
    private static MusicPlayer current = null;

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
    	// The current player is stopped before the flag changes, so music never keeps running
    	// after sound is switched off.
    	stopCurrent();
        soundOn = on;
    }
    
    
    public static final void toggleSound() {
    	stopCurrent();
        soundOn =!soundOn;
    }

    public MusicPlayer() {
    	
    }
    
    /** Create player for resource. Does NOT start playback. */
    public MusicPlayer(String resourceName) {
    	this(resourceName, 0);
    }

    private  MusicPlayer(String resourceName, int priority) {
        
        // Files ending in ".amr" are opened as audio/amr and everything else as MIDI. The player
        // is prefetched at construction, and any failure leaves it null, so play() does nothing.
        InputStream is = getClass().getResourceAsStream(resourceName);

        try {
        	String type = "audio/midi";
        	if (resourceName.endsWith(".amr")) {
        	    type = "audio/amr";
        	}
            player = Manager.createPlayer(is, type);
            player.prefetch();
        } catch (Exception e) {
        }
        this.priority = priority;
    }

    public static final void stopCurrent() {
    	if (current != null) {
    		current.stopPlayer();
    		current = null;
    	}
    }
    private void stopPlayer() {
        if (player == null) return;
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch(Exception ex) {
        	return;
        }
    }
    /**
     * Play this instance if global sound is enabled.
     * Does nothing while another player of equal or higher priority is running.
     */
    public final void play() {
    	// respect global toggle
        if (!soundOn) return;
        
        // if no player, nothing to do
        if (player == null) return;
        
        // Because all public instances share priority 0, a sound that is still playing is never
        // cut off by another play() call.
        if (current != null && current.player != null && current.player.getState() == Player.STARTED && current.priority >= this.priority) {
        	return;
        }
        // Only one player is tracked as current, and it is stopped before this one starts.
        stopCurrent();
        
        try {
        	player.start();
        	current = this;
        } catch (Exception ex) {
        	
        }
    }
}
