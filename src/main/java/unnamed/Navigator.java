package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas: the menu, the game loop, the link screen, key routing, the tables
 * of best scores, text wrapping and sound.
 */
public final class Navigator extends Canvas implements Runnable {

    static GameState game;

    static SoundSet sounds;

    /** The open link screen, or null. */
    static Screen link;

    static volatile boolean running = true;

    /** The key code of the left soft key, where the phone puts Back. */
    static final int BACK = -6;

    /** The chosen menu entry, an index into entries(). */
    private static int selected;

    /** The five best scores of each event, best first; null until read from the phone. */
    private static int[][] best;

    /** The record store that keeps the tables between runs, in one record. */
    private static final String STORE = "best";

    private static int result;

    Navigator() {
        setFullScreenMode(true);
        Platform.canvas = this;
        game = new GameScreen();
        sounds = new SoundSet();
        game.registerSounds(sounds);
        game.clearSlots();
        Session.showScreen(4);
        new Thread(this).start();
    } //Navigator()

    public static void go(int screen, boolean push) {
        if (push) {
            Session.pushScreen(screen);
        } else {
            Session.showScreen(screen);
        }
    } //go()

    /**
     * Appends to out the lines of text, broken at spaces to fit width.
     */
    public static void wrap(Vector out, Font font, String text, int width, boolean b) {
        String line = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            final String word = text.substring(start, end);
            if (line == null) {
                line = word;
            } else if (font.stringWidth(line + " " + word) > width) {
                out.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        if (line != null) {
            out.addElement(line);
        }
    } //wrap()

    /**
     * Enters score in the table of the five best of mode; false when it does not reach it.
     */
    public static boolean enterScore(int mode, int score, String name, int n) {
        final int[] table = tables()[mode];
        int place = 0;
        while (place < table.length && table[place] >= score) {
            place++;
        }
        if (place == table.length) {
            return false;
        }
        System.arraycopy(table, place, table, place + 1, table.length - place - 1);
        table[place] = score;
        result = place;
        save();
        return true;
    } //enterScore()

    /**
     * The tables, read from the record store the first time; empty when it can't be read.
     */
    private static int[][] tables() {
        if (best == null) {
            best = new int[4][5];
            try {
                final RecordStore store = RecordStore.openRecordStore(STORE, true);
                try {
                    if (store.getNumRecords() > 0) {
                        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                        final int[][] read = new int[4][5];
                        for (int mode = 0; mode < read.length; mode++) {
                            for (int place = 0; place < read[mode].length; place++) {
                                read[mode][place] = in.readInt();
                            }
                        }
                        best = read;
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return best;
    } //tables()

    /**
     * Writes the tables to the record store; a store that can't be written keeps them in memory.
     */
    private static void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int mode = 0; mode < best.length; mode++) {
                for (int place = 0; place < best[mode].length; place++) {
                    out.writeInt(best[mode][place]);
                }
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    } //save()

    /**
     * The place of the last score that enterScore entered, 0 for the best.
     */
    public static int getPlace() {
        return result;
    }

    public static void playSound(int id) {
        sounds.play(id);
    } //playSound()

    public final void run() {
        while (running) {
            final long start = System.currentTimeMillis();
            synchronized (this) {
                step();
            }
            repaint();
            final long wait = game.getTimeout() - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    } //run()

    /**
     * One frame: handles the queued keys, then runs the event while it is shown.
     */
    final void step() {
        if (Session.state == 1) {
            choose(0);
        }
        while (Session.nextKey()) {
            handleKey(Session.currentKey());
        }
        if (Session.state == 0) {
            game.update();
        }
        Platform.tick++;
    } //step()

    private void handleKey(int action) {
        if (action == BACK && link == null) {
            if (Session.state == 0) {
                game.handleCommand(13);
            }
        } else if (link != null) {
            if (action == FIRE && Session.softKeys == 1) {
                link.isPressed(74);
            } else {
                closeLink();
            }
        } else if (Session.state == 1) {
            switch (action) {
                case UP:
                    choose(-1);
                    break;
                case DOWN:
                    choose(1);
                    break;
                case FIRE:
                    take(entries()[selected]);
                    break;
            }
        }
    } //handleKey()

    /**
     * The menu entries: the four events, and More games when WAP-LINK is set.
     */
    private static int[] entries() {
        if (Session.getParam("WAP-LINK") == null) {
            return new int[] {12, 13, 14, 15};
        }
        return new int[] {12, 13, 14, 15, 16};
    } //entries()

    /**
     * Moves the choice by step entries, skipping those that are off; step 0 keeps it when on.
     */
    private static void choose(int step) {
        final int[] entries = entries();
        int i = selected;
        for (int n = 0; n < entries.length; n++) {
            i = (i + step + entries.length) % entries.length;
            if (Session.isEnabled(entries[i])) {
                selected = i;
                return;
            }
            if (step == 0) {
                step = 1;
            }
        }
    } //choose()

    private void take(int entry) {
        if (!Session.isEnabled(entry)) {
            return;
        }
        if (entry == 16) {
            link = new WapLinkScreen();
            link.tick();
            link.setPosition(1, 0);
        } else if (game.handleCommand(entry - 3)) {
            Session.clearQueue();
            game.enableSounds(sounds);
            game.exit(true);
            game.onAction(0, 0);
        }
    } //take()

    private static void closeLink() {
        link.setPosition(0, 1);
        link = null;
    } //closeLink()

    protected final void keyPressed(int keyCode) {
        if (Session.state == 0 && Session.hint != 0) {
            Session.hint = 0;
            return;
        }
        if (keyCode == BACK) {
            Session.addKey(BACK);
            return;
        }
        final int action = getGameAction(keyCode);
        Platform.keyChanged(action, true);
        Session.addKey(action);
    } //keyPressed()

    protected final void keyReleased(int keyCode) {
        Platform.keyChanged(getGameAction(keyCode), false);
    } //keyReleased()

    protected final void pointerPressed(int x, int y) {
        Platform.pointerChanged(x);
    }

    protected final void pointerDragged(int x, int y) {
        Platform.pointerChanged(x);
    }

    protected final void hideNotify() {
        synchronized (this) {
            Platform.state = 1;
            game.setPaused(true);
            game.refresh();
        }
    } //hideNotify()

    protected final void showNotify() {
        synchronized (this) {
            Platform.state = 0;
            game.refresh();
            game.setPaused(false);
        }
    } //showNotify()

    protected final void paint(Graphics g) {
        synchronized (this) {
            Platform.graphics = g;
            if (link != null) {
                link.paintLayer(g, 1);
            } else if (Session.state == 0) {
                game.paint(g);
                paintHint();
            } else {
                paintMenu(g);
            }
        }
    } //paint()

    private void paintMenu(Graphics g) {
        game.paintScroll(g, 0);
        final int lineHeight = Platform.font.getHeight();
        final int x = getWidth() >> 1;
        int y = ImageBank.getHeight(20) + lineHeight;
        g.setColor(0xFFFFFF);
        Platform.drawString(ImageBank.getText(Session.screen), x, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight * 2;
        final int[] entries = entries();
        for (int i = 0; i < entries.length; i++) {
            final String label = ImageBank.getText(entries[i]);
            if (!Session.isEnabled(entries[i])) {
                g.setColor(0x808080);
            } else if (i == selected) {
                final int w = Platform.textWidth(label) + 8;
                g.setColor(0xFFFFFF);
                g.fillRect(x - (w >> 1), y, w, lineHeight);
                g.setColor(0x203060);
            } else {
                g.setColor(0x000000);
            }
            Platform.drawString(label, x, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight + 4;
        }
    } //paintMenu()

    /**
     * The hint text over the event, wrapped on a panel in the middle of the screen.
     */
    private void paintHint() {
        if (Session.hint == 0) {
            return;
        }
        final Graphics g = Platform.graphics;
        final Vector lines = new Vector();
        wrap(lines, Platform.font, ImageBank.getText(Session.hint), getWidth() - 24, false);
        final int lineHeight = Platform.font.getHeight();
        final int h = lines.size() * lineHeight + 8;
        int y = (getHeight() - h) >> 1;
        g.setColor(0x203060);
        g.fillRect(8, y, getWidth() - 16, h);
        g.setColor(0xFFFFFF);
        y += 4;
        for (int i = 0; i < lines.size(); i++) {
            Platform.drawString((String) lines.elementAt(i), getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    } //paintHint()
} //class
