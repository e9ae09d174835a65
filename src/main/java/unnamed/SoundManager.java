/*
 * Manages Mobile Media API players kept in one array of slots. init allocates the array once, and
 * until then every method returns early. load finds a resource by trying each
 * TableNames.soundFiles suffix after the slot's SoundBank name, builds a realized and prefetched
 * player with a MIME type taken from the extension, then sets the slot's bit in mutedMask and
 * counts it. play runs one sound at a time, ranked by sound group, and closeSound frees a player
 * and flips its bit back.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    private static VolumeControl volumeControl;
    private static Player[] players = null;
    private static int currentSlot = -1;
    public static int mutedMask = 0;
    public static int loadedCount = 0;
    public static int playCount = 0;

    public static final void init(int maxSlots) {
        if (players == null) {
            players = new Player[maxSlots];
            SoundBank.enableChannels();
        }
    }

    public static final boolean load(int slot) {
        if (players == null) {
            return false;
        }
        // A set bit means the slot was already loaded, so it is not loaded twice.
        if ((mutedMask & 1 << slot) != 0) {
            return false;
        }
        players[slot] = null;
        boolean ok = true;
        String mimeType = null;
        InputStream is = null;
        int index = 0;
        // The first suffix that yields a resource wins, and index keeps pointing at it.
        for (index = 0; index < TableNames.soundFiles.length; index++) {
            if ((is = WCP2010.game.getClass().getResourceAsStream(new StringBuffer().append("/").append(SoundBank.soundNames[slot]).append(TableNames.soundFiles[index]).toString())) != null) {
                break;
            }
        }
        if (is == null) {
            return false;
        }
        // An extension other than wav, mid or amr leaves mimeType null for Manager.createPlayer.
        if (TableNames.soundFiles[index].endsWith("wav")) {
            mimeType = "audio/x-wav";
        } else if (TableNames.soundFiles[index].endsWith("mid")) {
            mimeType = "audio/midi";
        } else if (TableNames.soundFiles[index].endsWith("amr")) {
            mimeType = "audio/amr";
        }
        String fullPath = new String(new StringBuffer().append("/").append(SoundBank.soundNames[slot]).append(TableNames.soundFiles[index]).toString());
        try {
            try {
                players[slot] = Manager.createPlayer(is, mimeType);
                players[slot].realize();
                players[slot].prefetch();
                volumeControl = (VolumeControl)((Controllable)players[slot]).getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(100);
                }
            } catch (Throwable e) {
                players[slot] = null;
                ok = false;
            }
        }
        finally {
            // The stream is closed whether or not the player was created.
            try {
                is.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        mutedMask |= 1 << slot;
        loadedCount++;
        System.gc();
        return ok;
    }

    public static final void stopSound(int slot) {
        if (players == null) return;
        if (slot < 0) return;
        if (players[slot] != null) {
            closeSound(slot);
        }
    }

    public static final int play(int slot) {
        if (!Options.soundEnabled) {
            return -1;
        }
        if (players == null) {
            return -1;
        }
        if (players[slot] == null) {
            return -1;
        }
        // State 0 is Player.CLOSED; a closed player cannot start.
        if (players[slot].getState() == 0) {
            return -1;
        }
        // A new sound interrupts the current one only if its group number is higher and halt
        // succeeds; otherwise the current slot keeps playing and is returned.
        if (isPlaying(currentSlot)) {
            if (SoundBank.soundGroups[slot] > SoundBank.soundGroups[currentSlot]) {
                if (!halt(currentSlot)) {
                    return currentSlot;
                }
            } else {
                return currentSlot;
            }
        }
        try {
            currentSlot = slot;
            players[slot].start();
        } catch (Throwable e) {
            return -1;
        }
        return slot;
    }

    public static final boolean isPlaying(int slot) {
        if (players == null) return false;
        if (slot < 0) return false;
        if (players[slot] == null) {
            return false;
        }
        // 400 is Player.STARTED.
        if (players[slot].getState() == 400) {
            return true;
        }
        return false;
    }

    public static final boolean halt(int slot) {
        if (players == null) return false;
        if (players[slot] != null) {
            try {
                // Stops the player and deallocates it; returns false if either call throws, and
                // true when the slot is empty.
                players[slot].stop();
                players[slot].deallocate();
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    public static final void closeSound(int slot) {
        if (players == null) {
            return;
        }
        if (players[slot] != null) {
            try {
                players[slot].deallocate();
                players[slot].close();
                players[slot] = null;
            } catch (Throwable e) {}
            finally {
                // Runs even if closing threw, so the bit and the count always drop together.
                mutedMask ^= 1 << slot;
                loadedCount--;
            }
        }
    }
}
