/*
 * Plays each event from the menu with keys and frames, then checks the event's fields and the
 * static state of Session, Navigator, Platform and ImageBank. Loops are capped in frames, so a run
 * that never reaches its goal fails on the assertion after the loop instead of hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the game, each played from the menu with keys. */
public class GameTest {

    private static final int FIRE = Canvas.FIRE;

    /**
     * Static state outlives each test, so properties and recorded requests are emptied and the
     * menu shown before every test.
     */
    @Before
    public void backToMenu() throws Exception {
        Phone.properties.clear();
        Phone.requests.clear();
        Phone.menu();
    }

    @Test
    public void startShowsTheMainMenuWithFourEventsAndMoreGamesWhenLinked() throws Exception {
        assertEquals(1, Phone.startState);
        assertEquals(4, Phone.startScreen);
        // With four entries, DOWN from index 3 wraps: (3 + 1 + 4) % 4 = 0.
        Phone.select(3);
        Phone.press(Canvas.DOWN);
        Phone.frames(1);
        assertEquals(0, Phone.get(Navigator.class, null, "selected"));
        // With WAP-LINK set the menu has five entries, so the same DOWN stops on index 4, More
        // games.
        Phone.properties.put("WAP-LINK", "localhost:8080/games");
        Phone.select(3);
        Phone.press(Canvas.DOWN);
        Phone.frames(1);
        assertEquals(4, Phone.get(Navigator.class, null, "selected"));
    }

    @Test
    public void launchAndFlyPlaysFiveRoundsToTheResultsAndFireGreysItInTheMenu() throws Exception {
        final MenuScreen event = Phone.play(0);
        assertTrue(event instanceof RacingScreen);
        int flights = 0;
        int last = -1;
        for (int i = 0; i < 3000 && Session.state == 0; i++) {
            final int state = Phone.getInt(event, "state");
            if (state != 2 && state != 3 && state != 4 || state == 3 && Phone.getInt(event, "phaseTimer") == 9) {
                Phone.press(FIRE);
            }
            final int velocityY = Phone.getInt(event, "velocityY");
            Phone.frames(1);
            // State 3 before the last frame and 4 before this one makes the frame just run the
            // first in flight.
            if (last == 3 && state == 4) {
                // The first tick of a flight: its lift, brakeLevel * velocityX * 3 / 10240,
                // works against gravity's 64.
                final long input = (long) Phone.getInt(event, "brakeLevel") * Phone.getInt(event, "velocityX");
                // Worked: brakeLevel 100 and velocityX 2048 give 614400 / 10240 = 60 of lift, so
                // velocityY should change by 64 - 60 = 4, give or take 3.
                assertEquals(input * 3 / 10240, velocityY + 64 - Phone.getInt(event, "velocityY"), 3);
                flights++;
            }
            last = state;
        }
        assertTrue(flights > 0);
        assertEquals(6, Phone.getInt(event, "state"));
        assertTrue(Phone.getInt(event, "totalDistance") > 0);
        assertEquals(1, Session.state);
        assertEquals(4, Session.screen);
        // The next frame's choose(0) finds index 0 greyed and moves selected to the next enabled
        // entry.
        assertFalse(Session.isEnabled(12));
        Phone.frames(1);
        assertNotEquals(0, Phone.get(Navigator.class, null, "selected"));
    }

    @Test
    public void catchTheSwingScoresWhenFireCatchesTheSwing() throws Exception {
        final MenuScreen event = Phone.play(1);
        assertTrue(event instanceof AnimationScene);
        for (int i = 0; i < 2000 && Phone.getInt(event, "scrollY") == 0; i++) {
            if (i % 10 == 0) {
                Phone.press(FIRE);
            }
            Phone.frames(1);
        }
        assertTrue(Phone.getInt(event, "scrollY") > 0);
    }

    @Test
    public void wallBounceScoresTheHeightOfALaunch() throws Exception {
        final MenuScreen event = Phone.play(2);
        assertTrue(event instanceof GameLevel);
        for (int i = 0; i < 1000 && Phone.getInt(event, "score") == 0; i++) {
            if (i % 15 == 0) {
                Phone.press(FIRE);
            }
            Phone.frames(1);
        }
        assertTrue(Phone.getInt(event, "score") > 0);
    }

    @Test
    public void powerGlideScoresAKickedGlideAndEndsOnItsResults() throws Exception {
        int score = 0;
        // Up to five rounds, since a glide may end without a score; each round restarts from the
        // menu.
        for (int round = 0; round < 5 && score == 0; round++) {
            Phone.menu();
            final MenuScreen event = Phone.play(3);
            assertTrue(event instanceof GameScene);
            int falling = 0;
            for (int i = 0; i < 2000 && Phone.getInt(event, "phase") != 16; i++) {
                final int phase = Phone.getInt(event, "phase");
                // falling counts straight frames in phase 5 and resets otherwise, so each stretch
                // of phase 5 gets one press, on its fourth frame.
                falling = phase == 5 ? falling + 1 : 0;
                if (phase < 3 || phase > 10 && i % 10 == 0 || falling == 4) {
                    Phone.press(FIRE);
                }
                Phone.frames(1);
            }
            score = Phone.getInt(event, "score");
        }
        assertTrue(score > 0);
        assertEquals(0, Session.state);
    }

    @Test
    public void theResultsRankAScoreAmongTheFiveBestKeptFromTheLastRun() throws Exception {
        final MenuScreen event = Phone.play(2);
        final Method text = MenuScreen.class.getDeclaredMethod("statusText");
        text.setAccessible(true);
        final int best = 2000000000;
        event.open(2, best);
        assertEquals(106, text.invoke(event));
        final Field tables = Navigator.class.getDeclaredField("best");
        tables.setAccessible(true);
        // Dropping the cached tables makes Navigator re-read its one record, so the ranks below
        // rest on what save() wrote.
        tables.set(null, null);
        for (int i = 1; i < 5; i++) {
            event.open(2, best - i);
            assertEquals(107, text.invoke(event));
        }
        // Five scores from 2000000000 down to 1999999996 now fill the table; every entry is at
        // least 1, so enterScore reaches place 5 and returns false, as for 0.
        event.open(2, 1);
        assertEquals(108, text.invoke(event));
        event.open(2, 0);
        assertEquals(108, text.invoke(event));
    }

    @Test
    public void backLeavesTheEventForScreenEight() throws Exception {
        Phone.play(2);
        Phone.frames(2);
        assertEquals(0, Session.state);
        // BACK in the event reaches game.handleCommand(13), which ends on screen 8 with entry 14
        // greyed.
        Phone.press(Navigator.BACK);
        Phone.frames(1);
        assertEquals(1, Session.state);
        assertEquals(8, Session.screen);
        assertFalse(Session.isEnabled(14));
    }

    @Test
    public void moreGamesOpensTheLinkWithFireAndNothingWhenTheLinkIsNo() throws Exception {
        Phone.properties.put("WAP-LINK", "localhost:8080/games");
        Phone.select(4);
        Phone.press(FIRE);
        Phone.frames(1);
        assertNotNull(Navigator.link);
        // Image 19 exists only while the link is open: with no /19.png for getImage to load, it
        // returns null once released, as checked below.
        assertEquals(0x2878DC, pixel(ImageBank.getImage(19)));
        // FIRE goes to link.isPressed(74) only while softKeys is 1; here it records one request
        // instead of closing the link.
        Phone.press(FIRE);
        Phone.frames(1);
        assertEquals(Arrays.asList("http://localhost:8080/games"), Phone.requests);
        Phone.press(Navigator.BACK);
        Phone.frames(1);
        assertNull(Navigator.link);
        assertNull(ImageBank.getImage(19));

        Phone.properties.put("WAP-LINK", "NO");
        Phone.press(FIRE);
        Phone.frames(1);
        assertEquals(0xC83C3C, pixel(ImageBank.getImage(19)));
        Phone.press(FIRE);
        Phone.frames(1);
        assertNull(Navigator.link);
        assertEquals(1, Phone.requests.size());
    }

    @Test
    public void hidingTheGamePausesTheEventOnScreenFiveAndShowingResumesIt() throws Exception {
        Phone.play(0);
        Phone.frames(2);
        // pauseApp calls hideNotify, which pauses the game; step updates only while Session.state
        // is 0, so frameCount must not move.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals(1, Session.state);
        assertEquals(5, Session.screen);
        final int frames = RacingScreen.frameCount;
        Phone.frames(2);
        assertEquals(frames, RacingScreen.frameCount);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        assertEquals(0, Session.state);
        Phone.frames(2);
        assertTrue(RacingScreen.frameCount > frames);
    }

    @Test
    public void theHintShowsAtTheStartOfAnEventAndTheFirstKeyOnlyClearsIt() throws Exception {
        // From the menu selected is 0, so FIRE starts event 0 and shows its hint 180.
        Phone.press(FIRE);
        Phone.frames(1);
        assertEquals(0, Session.state);
        assertEquals(180, Session.hint);
        // keyPressed clears the hint and returns before Platform.keyChanged, so this press latches
        // no FIRE.
        Phone.press(FIRE);
        assertEquals(0, Session.hint);
        assertFalse(Platform.isFirePressed());
        Phone.press(FIRE);
        assertTrue(Platform.isFirePressed());
    }

    @Test
    public void theWatermarkDrawsOnlyWithFeatureSeven() throws Exception {
        Phone.play(0);
        Phone.frames(1);
        assertNotEquals(0, pixel(Phone.screen));
        Phone.properties.put("Feature-7", "on");
        // hasFeature reads the attribute on every call, so the very next frame's top-left pixel
        // turns black.
        Phone.frames(1);
        assertEquals(0, pixel(Phone.screen));
    }

    /** The colour of the top left pixel. */
    private static int pixel(javax.microedition.lcdui.Image image) {
        // Alpha is masked off, leaving 0xRRGGBB.
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
