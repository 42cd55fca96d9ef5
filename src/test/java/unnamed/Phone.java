package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator and plays it as a player would: keys on
 * the canvas, frames of its loop, each painted. The loop thread is stopped so that each
 * frame runs when a test says. App properties are set here, and the URLs that the MIDlet
 * asks the phone to open are kept.
 */
final class Phone {

    static final Map<String, String> properties = new HashMap<String, String>();

    static final Vector<String> requests = new Vector<String>();

    static Navigator canvas;

    static Image screen;

    static int startState;

    static int startScreen;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
            "--rms", "memory", "--appclassloader", "system", "unnamed.Session"});
        startState = Session.state;
        startScreen = Session.screen;
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("getAppProperty")) {
                            return properties.get(args[0]);
                        }
                        if (m.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                            return false;
                        }
                        return m.invoke(real, args);
                    }
                }));
        Navigator.running = false;
        Thread.sleep(300);
        canvas = (Navigator) Platform.canvas;
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /** Back on the main menu with every event on again and no link, hint or key waiting. */
    static void menu() throws Exception {
        start();
        if (Navigator.link != null) {
            press(Navigator.BACK);
        }
        frames(1);
        Navigator.game.clearSlots();
        Session.reset();
        Session.showScreen(4);
        Session.hint = 0;
        Session.clearQueue();
        frames(1);
    }

    static void press(int action) {
        final int code = action == Navigator.BACK ? action : canvas.getKeyCode(action);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Runs n frames of the loop, 42 ms apart, and paints each. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            synchronized (canvas) {
                canvas.step();
            }
            canvas.paint(screen.getGraphics());
            Thread.sleep(42);
        }
    }

    /** Moves the menu's choice to entry index with Down. */
    static void select(int index) throws Exception {
        while (((Integer) get(Navigator.class, null, "selected")) != index) {
            press(Canvas.DOWN);
            frames(1);
        }
    }

    /** Starts the event of menu entry index with FIRE; the next key clears the hint. */
    static MenuScreen play(int index) throws Exception {
        select(index);
        press(Canvas.FIRE);
        frames(1);
        press(Canvas.FIRE);
        return event();
    }

    static MenuScreen event() throws Exception {
        return (MenuScreen) get(GameScreen.class, Navigator.game, "currentState");
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        while (true) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o.getClass(), o, name)).intValue();
    }
}
