package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The device layer: screen size, drawing on the Graphics that Navigator paints with, the
 * game font, random numbers, the input that Navigator latches, sound and the game clock.
 */
public final class Platform {

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Set and cleared by WapLinkScreen.setPosition. */
    public static boolean busy;

    static Canvas canvas;
    static Graphics graphics;
    static int state;
    static int tick;

    private static final Random random = new Random();

    private static boolean firePressed;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static int pointerMoves;
    private static int pointerX;

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    /**
     * 1 while the canvas is hidden, else 0.
     */
    public static int getState() {
        return state;
    }

    public static void beginPaint() {
        graphics.setFont(font);
    } //beginPaint()

    public static void endPaint() {
        graphics.setClip(0, 0, getWidth(), getHeight());
    } //endPaint()

    public static void drawSprite(int id, int x, int y, int anchor) {
        drawSprite(graphics, id, x, y, false, anchor);
    } //drawSprite()

    /**
     * Draws image id, mirrored when flip; nothing when the image is absent.
     */
    public static void drawSprite(Graphics g, int id, int x, int y, boolean flip, int anchor) {
        final Image image = ImageBank.getImage(id);
        if (image == null) {
            return;
        }
        if (flip) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    } //drawSprite()

    /**
     * Draws text in the game font; a VCENTER anchor centres the line on y.
     */
    public static void drawString(String text, int x, int y, int anchor) {
        graphics.setFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
            y -= font.getHeight() >> 1;
        }
        graphics.drawString(text, x, y, anchor);
    } //drawString()

    public static int textWidth(String text) {
        return font.stringWidth(text);
    } //textWidth()

    /**
     * Fills the rectangle row by row from top to bottom, shading from topColour to bottomColour.
     */
    public static void drawGradient(Graphics g, int left, int top, int right, int bottom,
            int topColour, int bottomColour) {
        final int rows = MathUtil.max(bottom - top, 1);
        for (int row = 0; row < bottom - top; row++) {
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                final int from = (topColour >> shift) & 0xFF;
                final int to = (bottomColour >> shift) & 0xFF;
                colour |= (from + (to - from) * row / rows) << shift;
            }
            g.setColor(colour);
            g.drawLine(left, top + row, right - 1, top + row);
        }
    } //drawGradient()

    /**
     * A number from lo up to but not including hi; lo when they are equal. When hi is below
     * lo, the range is taken from hi up to lo.
     */
    public static int randomInt(int lo, int hi) {
        if (lo == hi) {
            return lo;
        }
        if (hi < lo) {
            return randomInt(hi, lo);
        }
        return lo + random.nextInt(hi - lo);
    } //randomInt()

    /**
     * The length of the vector (a, b).
     */
    public static int hypot(int a, int b) {
        return MathUtil.sqrt((long) a * a + (long) b * b);
    } //hypot()

    static synchronized void keyChanged(int action, boolean down) {
        switch (action) {
            case Canvas.FIRE:
                fireHeld = down;
                firePressed |= down;
                break;
            case Canvas.LEFT:
                leftHeld = down;
                break;
            case Canvas.RIGHT:
                rightHeld = down;
                break;
        }
    } //keyChanged()

    static synchronized void pointerChanged(int x) {
        pointerMoves++;
        pointerX = x;
    } //pointerChanged()

    /**
     * True once for each FIRE press.
     */
    public static synchronized boolean isFirePressed() {
        final boolean pressed = firePressed;
        firePressed = false;
        return pressed;
    } //isFirePressed()

    public static boolean isFireHeld() {
        return fireHeld;
    }

    public static boolean isLeftHeld() {
        return leftHeld;
    }

    public static boolean isRightHeld() {
        return rightHeld;
    }

    /**
     * Pointer presses and drags since the last call.
     */
    public static synchronized int pointerMoved() {
        final int moves = pointerMoves;
        pointerMoves = 0;
        return moves;
    } //pointerMoved()

    public static int getPointerX() {
        return pointerX;
    }

    public static synchronized void resetInput() {
        firePressed = false;
        fireHeld = false;
        leftHeld = false;
        rightHeld = false;
        pointerMoves = 0;
    } //resetInput()

    /**
     * Whether the JAD has the attribute Feature-n.
     */
    public static boolean hasFeature(int n) {
        return Session.getParam("Feature-" + n) != null;
    } //hasFeature()

    /**
     * Sound command; its one use, (6, -1), stops every sound that plays.
     */
    public static void setSound(int command, int id) {
        if (Navigator.sounds != null) {
            Navigator.sounds.stopAll();
        }
    } //setSound()

    /**
     * The clock less the time counted as paused.
     */
    public static long timeMillis() {
        return System.currentTimeMillis() - Session.pausedTime;
    } //timeMillis()

    public static int getTick() {
        return tick;
    }
} //class

