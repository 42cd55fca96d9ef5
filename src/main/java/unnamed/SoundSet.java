package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound clips: one player for each registered /<id>.wav, muted until setMuted unmutes
 * it. A player that cannot be made or started (no audio device) is skipped, silently.
 */
public final class SoundSet {

    private final Hashtable players = new Hashtable();

    private final Hashtable muted = new Hashtable();

    public final void addSound(int id) {
        final Integer key = new Integer(id);
        if (!muted.containsKey(key)) {
            try {
                final Player player = Manager.createPlayer(
                        SoundSet.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                player.realize();
                players.put(key, player);
            } catch (Exception e) {
            }
        }
        muted.put(key, Boolean.TRUE);
    } //addSound()

    public final void setMuted(int id, boolean mute) {
        final Integer key = new Integer(id);
        if (muted.containsKey(key)) {
            muted.put(key, mute ? Boolean.TRUE : Boolean.FALSE);
        }
    } //setMuted()

    /**
     * Plays clip id from its start when it is registered and not muted.
     */
    final void play(int id) {
        final Integer key = new Integer(id);
        final Player player = (Player) players.get(key);
        if (player == null || !Boolean.FALSE.equals(muted.get(key))) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    } //play()

    final void stopAll() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).stop();
            } catch (Exception ex) {
            }
        }
    } //stopAll()
} //class
