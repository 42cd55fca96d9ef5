/*
 * Navigator builds GameScreen and registers its sounds, then calls update and paint each frame;
 * hiding the canvas pauses it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game as Navigator drives it; GameScreen is the game.
 */
public interface GameState {

    void registerSounds(SoundSet set);

    void clearSlots();

    /**
     * Navigator sleeps what remains of this many milliseconds after each frame, at least 1.
     */
    long getTimeout();

    void update();

    void paint(Graphics g);

    void paintScroll(Graphics g, int firstScroll);

    boolean handleCommand(int command);

    void enableSounds(SoundSet set);

    void exit(boolean active);

    void onAction(int key, int param);

    void setPaused(boolean active);

    void refresh();
}
