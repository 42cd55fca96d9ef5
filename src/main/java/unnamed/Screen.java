/*
 * Declares a screen's per-frame tick, reset, input, score, speed, layered painting and
 * element-state queries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {

    void tick();

    void resetScreen();

    boolean isPressed(int type);

    int getScore();

    int getSpeed(int player);

    int paintLayer(Graphics g, int screenY);

    void setPosition(int x, int y);

    boolean isActive(int elementId);
}
