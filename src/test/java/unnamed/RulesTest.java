/*
 * Checks the rules the game's jobs rest on, inside the emulator that Phone starts once per JVM:
 * the random range, the one-shot Fire press, word wrap, the five-place score table, integer square
 * root and sine, and bundled resources. The input test first returns to the menu so no earlier key
 * or event is waiting; the rest call static helpers directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    /**
     * Phone.start returns at once when the emulator is already running, so several test classes
     * can share one start.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void randomIntStaysInItsRangeEitherWayRoundAndIsLoWhenTheBoundsMeet() {
        boolean sawLo = false;
        boolean sawTop = false;
        // 2000 draws make it near certain that both ends of [-3, 3) appear; swapped bounds must
        // keep the same range.
        for (int i = 0; i < 2000; i++) {
            final int up = Platform.randomInt(-3, 3);
            final int down = Platform.randomInt(3, -3);
            assertTrue(up >= -3 && up < 3);
            assertTrue(down >= -3 && down < 3);
            sawLo |= up == -3;
            sawTop |= up == 2;
        }
        assertTrue(sawLo && sawTop);
        // Equal bounds leave an empty range, yet the call returns that bound, 7.
        assertEquals(7, Platform.randomInt(7, 7));
    }

    @Test
    public void aFirePressIsSeenOnceAndResetInputClearsIt() throws Exception {
        Phone.menu();
        // Pressing without releasing keeps Fire held, so the first isFirePressed is true and the
        // second false: a press is consumed once read.
        Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.FIRE));
        assertTrue(Platform.isFireHeld());
        assertTrue(Platform.isFirePressed());
        assertFalse(Platform.isFirePressed());
        Phone.canvas.keyReleased(Phone.canvas.getKeyCode(Canvas.FIRE));
        assertFalse(Platform.isFireHeld());
        // Phone.press sends press and release, leaving a press pending for resetInput to drop.
        Phone.press(Canvas.FIRE);
        Platform.resetInput();
        assertFalse(Platform.isFirePressed());
    }

    @Test
    public void wrapBreaksAtSpacesToFitAndKeepsALongWordWhole() {
        // The width fits "aaa bbb" exactly, so "ccc" starts a new line and the long word overflows
        // alone without being split.
        final int width = Platform.font.stringWidth("aaa bbb");
        final Vector out = new Vector();
        Navigator.wrap(out, Platform.font, "aaa bbb ccc averyveryverylongword d", width, false);
        assertEquals(Arrays.asList("aaa bbb", "ccc", "averyveryverylongword", "d"), out);
        out.clear();
        Navigator.wrap(out, Platform.font, "", width, false);
        assertTrue(out.isEmpty());
    }

    @Test
    public void theFiveBestPutATieBehindAndRefuseTheSixth() {
        // top leaves room for top + 1 below Integer.MAX_VALUE.
        final int top = 1500000000;
        assertTrue(Navigator.enterScore(1, top, null, 1));
        assertEquals(0, Navigator.getPlace());
        assertTrue(Navigator.enterScore(1, top, null, 1));
        assertEquals(1, Navigator.getPlace());
        for (int i = 2; i < 5; i++) {
            assertTrue(Navigator.enterScore(1, top - i, null, 1));
            assertEquals(i, Navigator.getPlace());
        }
        // The table now holds top, top, top-2, top-3, top-4; a further top-4 only ties the last
        // and is refused.
        assertFalse(Navigator.enterScore(1, top - 4, null, 1));
        assertTrue(Navigator.enterScore(1, top + 1, null, 1));
        assertEquals(0, Navigator.getPlace());
    }

    @Test(timeout = 5000)
    public void sqrtAndSinOfHoldAtTheirQuarterPoints() {
        assertEquals(0, MathUtil.sqrt(0));
        // Results round down: 15 gives 3, 16 gives 4, and a negative gives 0.
        assertEquals(3, MathUtil.sqrt(15));
        assertEquals(4, MathUtil.sqrt(16));
        assertEquals(1 << 20, MathUtil.sqrt(1L << 40));
        assertEquals(0, MathUtil.sqrt(-5));
        // 1024 is a full turn, so 256 is a quarter turn, and results are scaled by 1024.
        assertEquals(0, MathUtil.sinOf(0));
        assertEquals(1024, MathUtil.sinOf(256));
        assertEquals(0, MathUtil.sinOf(512));
        assertEquals(-1024, MathUtil.sinOf(768));
        assertEquals(0, MathUtil.sinOf(1024));
    }

    @Test
    public void resourcesGiveTheSequencesAndTextsTheGameNames() {
        assertEquals(8, ImageBank.loadBytes(211).length);
        assertEquals(6, ImageBank.loadBytes(231).length);
        assertEquals("Score: ", ImageBank.getText(109));
        assertEquals(16, ImageBank.getWidth(ImageBank.loadBytes(211)[0]));
    }
}
