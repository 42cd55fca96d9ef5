package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's state: which menu screen shows, the key queue, the values
 * and the enabled menu entries.
 */
public final class Session extends MIDlet {

    /** 0 while the event is shown, 1 while a menu screen is. */
    public static int state = 1;

    public static int previousState;

    /** The menu screen shown: the id of its title text. */
    static int screen;

    /** The text shown over the event until a key, 0 for none. */
    static int hint;

    /** The soft keys of the open link screen. */
    static int softKeys;

    /** The time counted as paused, which Platform.timeMillis() leaves out. */
    static long pausedTime;

    private static int phase;

    private static int pushed = -1;

    private static int currentKey;

    private static final Vector keys = new Vector();

    private static final Vector disabled = new Vector();

    private static final int[] values = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static Session instance;

    private static Navigator navigator;

    /**
     * Starts the Navigator and shows it; on a later start (the phone resumes the MIDlet)
     * the Navigator is shown again.
     */
    protected final void startApp() {
        instance = this;
        if (navigator == null) {
            navigator = new Navigator();
            Display.getDisplay(this).setCurrent(navigator);
        } else {
            navigator.showNotify();
        }
    } //startApp()

    protected final void pauseApp() {
        navigator.hideNotify();
    } //pauseApp()

    protected final void destroyApp(boolean unconditional) {
        Navigator.running = false;
    } //destroyApp()

    public static void showScreen(int id) {
        setState(id, 0);
    } //showScreen()

    public static void setState(int id, int newPhase) {
        screen = id;
        phase = newPhase;
        state = 1;
    } //setState()

    public static int getPhase() {
        return phase;
    }

    /**
     * Shows screen id in place of the current one, which restore() brings back.
     */
    public static void pushScreen(int id) {
        pushed = screen;
        screen = id;
    } //pushScreen()

    public static void restore() {
        screen = pushed;
        pushed = -1;
    } //restore()

    public static boolean isLocked() {
        return pushed != -1;
    }

    public static void hideAll() {
        state = 0;
    } //hideAll()

    /**
     * Leaves the event for the menu, with nothing pushed.
     */
    public static void stop() {
        state = 1;
        pushed = -1;
    } //stop()

    static synchronized void addKey(int action) {
        keys.addElement(new Integer(action));
    } //addKey()

    /**
     * Takes the next queued key as the current one; false when there is none.
     */
    static synchronized boolean nextKey() {
        if (keys.isEmpty()) {
            return false;
        }
        currentKey = ((Integer) keys.elementAt(0)).intValue();
        keys.removeElementAt(0);
        return true;
    } //nextKey()

    public static int currentKey() {
        return currentKey;
    }

    public static synchronized void clearQueue() {
        keys.removeAllElements();
        Platform.resetInput();
    } //clearQueue()

    public static int getValue(int i) {
        return values[i];
    }

    public static void setValue(int i, int v) {
        values[i] = v;
    }

    public static void clearAll() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    } //clearAll()

    public static void setEnabled(int id, boolean on) {
        final Integer key = new Integer(id);
        disabled.removeElement(key);
        if (!on) {
            disabled.addElement(key);
        }
    } //setEnabled()

    static boolean isEnabled(int id) {
        return !disabled.contains(new Integer(id));
    }

    /**
     * Turns every menu entry back on.
     */
    public static void reset() {
        disabled.removeAllElements();
    } //reset()

    public static void addElapsed(long ms) {
        pausedTime += ms;
    } //addElapsed()

    public static void showHint(int id) {
        hint = id;
    } //showHint()

    public static void configure(int a, int b, int c, int d, int linkKeys, int f) {
        softKeys = linkKeys;
    } //configure()

    public static String getParam(String name) {
        return instance.getAppProperty(name);
    } //getParam()

    public static void launchUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    } //launchUrl()
} //class
