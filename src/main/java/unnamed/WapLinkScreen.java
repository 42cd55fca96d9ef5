/*
 * Shows a link page. tick reads the WAP-LINK parameter, picks an image path and a soft-key count,
 * and turns the value into a URL that key 74 opens. setPosition loads that image into slot 0x13
 * when the screen comes in and releases it when it leaves, so tick must run first for imagePath to
 * be set. paintLayer clears layers 1 and 2 to white and centers sprite 19, which is slot 0x13.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WapLinkScreen
        implements Screen
{
    private String url;

    private String imagePath;

    public final int paintLayer(Graphics g, int layer) {
        switch (layer) {
            case 1:
            case 2: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());

                Platform.drawSprite(19, Platform.getWidth() >> 1,
                        Platform.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);

                // 0xFF is returned for the drawn layers and 0 for all others.
                return 0xFF;
            }
        }
        //default
        return 0;
    }

    public final int getScore() {
        return 0;
    }

    public final boolean isActive(int phase) {
        if (phase == 1 || phase == 2) {
            return true;
        }
        return false;
    }

    public final boolean isPressed(int key) {
        switch (key) {
            case 74: {
                Session.launchUrl(url);
                return true;
            }
        }
        return false;
    }

    public final int getSpeed(int action) {
        switch (action) {
            case 2: {
                return 2;
            }
        }
        return 0;
    }

    public final void tick() {
        url = Session.getParam("WAP-LINK");

        // Without the parameter, url becomes null and neither imagePath nor the soft keys change.
        if (url == null) {
            return;
        }

        int softKeys = 0;
        if (url.equals("NO")) {
            imagePath = "/NoWapLink1.png";
            softKeys = 2;
        } else {
            imagePath = "/WapLink1.png";
            url = "http://" + url;

            softKeys = 1;
        }
        Session.configure(0x0, 1, 0x37, 5, softKeys, 0x0);
    }

    public final void resetScreen() {
    }

    public final void setPosition(int left, int right) {
        if (left == 2) {
            Platform.busy = true;
        }
        if (right == 2) {
            Platform.busy = false;
        }

        // Release wins when right is 1 or 2; the image is loaded only when left is 1 or 2 and
        // right is neither, and a failed load leaves the slot unchanged.
        if (right == 1 || right == 2) {
            ImageBank.releaseImage(0x13);
        } else if (left == 1 || left == 2) {
            try {
                ImageBank.setImage(0x13, Image.createImage(imagePath));
            } catch (IOException e) {
            }
        }
    }
}
