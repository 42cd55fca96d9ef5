/*
 * Wraps one MenuScreen delegate, chosen by handleCommand, and forwards painting, ticking, setup
 * and refresh to it when it is set. advanceState moves the Session between states based on the
 * platform state and the current key, timing the key-8 path with startTime and adding the elapsed
 * time to the Session on the way back. Each of modes 0 to 3 owns a Session slot and a menu entry
 * that claimSlot marks used once. Each mode also owns a bit set that enableSounds and hasFlag
 * match against flagTable to pick sounds. The visible flag links paint, update and reset, so the
 * sound in update waits until paint has run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameState {

    /**
     * Null until handleCommand picks a mode; the forwarding calls check for null, and getMode
     * reports -1 then.
     */
    private MenuScreen currentState = null;
    private boolean active;
    /**
     * Set by paint and cleared by reset, so update only plays its sound once the screen has been
     * drawn since the last reset.
     */
    private boolean visible;
    /**
     * Zero means no timing is running; advanceState sets it on key 8 and clears it after adding
     * the elapsed time.
     */
    private long startTime;
    public int frameCount;

    /**
     * Horizontal offset of the grass strip, kept between minus the strip width and -1 by
     * paintScroll.
     */
    private int scrollX = 0;

    public final int getMode() {
        return (currentState == null ? -1 : currentState.mode);
    }

    public final boolean isOpaque() {

        return true;
    }

    public final void paint(Graphics g) {
        if (this.currentState != null) {
            this.currentState.paint(g);
        }
        this.visible = true;
        paintWatermark(g);

    } //paint()

    public final boolean handleKey(int keyCode) {

        return false;

    }

    public final void update() {
        if (this.active && this.visible) {
            // The flag is cleared right after the sound starts, so it plays once each time active
            // is set.
            this.active = false;
            Platform.setSound(6, -1);

        }
        tick();

    } //update()

    private void tick() {
        // frameCount restarts at 0 in reset and grows by one per tick.
        this.frameCount++;

        if (this.currentState != null) {
            this.currentState.tick();
        }

    } //tick()

    public final void refresh() {
        advanceState();
    } //refresh()

    public final void advanceState() {

        // In platform state 1 the key decides whether to leave the current Session state;
        // otherwise the code handles coming back from phase 29.
        if (Platform.getState() == 1) {

            final int key = Session.currentKey();

            if ((Session.state == 0 && (key == 7 || key == 8))
                    || (Session.state == 1)
                    || (Session.state == 2)) {

                if (key == 8 && Platform.getState() == 1) {
                    // A start time that is already running is kept, so pressing key 8 twice does
                    // not restart the measurement.
                    if (this.startTime == 0) {
                        this.startTime = Platform.timeMillis();
                    }
                }

                // State 2 wipes and resets the Session before leaving it.
                if (Session.state == 2) {

                    Session.clearAll();
                    Session.reset();
                }//if

                // previousState is saved before setState so the return branch can tell whether to
                // go back to state 0.
                Session.previousState = Session.state;
                Session.setState(5, 29);
            } //if

        } else {


            if (Session.state == 1 && Session.getPhase() == 29) {
                if (Session.currentKey() == 8) {
                    // Example: startTime 1000 and a current time of 4500 add 3500, and startTime
                    // returns to 0 for the next run.
                    Session.addElapsed(Platform.timeMillis() - this.startTime);
                    this.startTime = 0;

                } //if
                Session.showScreen(3);
                // Only a previous state of 0 is written back.
                if (Session.previousState == 0) {
                    Session.state = Session.previousState;
                }
            } //if

        } //else

    } //advanceState()

    public final void exit(boolean active) {

        // When active is true, screen 65 is pushed before the work and restored after it; reset is
        // called with false so this bracket is not opened twice.
        if (active) {
            Session.pushScreen(65);
        }
        Session.hideAll();

        if (this.currentState != null) {
            this.currentState.setup();

        }
        reset(false);

        if (active) {
            Session.restore();
        }

    } //exit()

    public final void reset(boolean active) {

        if (active) {
            Session.pushScreen(65);
        }
        this.frameCount = 0;

        if (this.currentState != null) {
            this.currentState.refresh();
        }
        // Clearing visible makes update wait for the next paint before playing its sound.
        this.visible = false;
        if (active) {
            Session.restore();
        }
    } //reset()

    public final void setPaused(boolean active) {

        // Pausing plays sound 6 unless active is still set and calls clearDirty on the delegate;
        // resuming calls markClean instead.
        if (active) {

            if (!this.active) {
                Platform.setSound(6, -1);
            }

            if (this.currentState != null) {
                this.currentState.clearDirty();
            }

        } else if (this.currentState != null) {

            this.currentState.markClean();
        }
    } //setPaused()

    public final void clearSlots() {
        Session.setValue(7, 0);
        Session.setValue(8, 0);
        Session.setValue(9, 0);
        Session.setValue(10, 0);
    }

    public final boolean handleCommand(int command) {
        // Value 6 is set to 1 on the first command of any kind, even one that returns false.
        if (Session.getValue(6) == 0) {
            Session.setValue(6, 1);
        }

        // Commands 9 to 12 replace the delegate with a new screen and then go through enterNext;
        // 13 keeps the delegate and claims its slot directly.
        switch (command) {
            case 9: {

                this.currentState = new RacingScreen();

                break;
            }
            case 10: {
                this.currentState = new AnimationScene();

                break;
            }
            case 11: {

                this.currentState = new GameLevel();

                break;
            }
            case 12: {

                this.currentState
                        = new GameScene();

                break;
            }
            case 13: {

                Session.pushScreen(88);
                Session.clearQueue();
                Session.stop();

                // claimSlot reads currentState.mode, so this branch expects a delegate chosen by
                // an earlier command 9 to 12.
                if (!claimSlot()) {
                    Session.showScreen(8);
                } //if

                return true;
            }
            // Unknown commands return false and leave the delegate unchanged.
            default:
                return false;
        } //switch

        enterNext();

        return true;

    } //handleCommand()

    /**
     * Marks the slot of the current mode as used and disables its entry.
     * Returns false if the slot was already used.
     */
    private boolean claimSlot() {

        // A mode outside 0 to 3 leaves slot and entry at 0.
        int slot = 0;

        int entry = 0;

        switch (this.currentState.mode) {

            case 0: {
                slot = 7;
                entry = 12;
                break;
            }
            case 1: {
                slot = 8;
                entry = 13;

                break;
            }
            case 2: {
                slot = 9;
                entry = 14;

                break;
            }
            case 3: {
                slot = 10;
                entry = 15;

                break;
            }

        } //switch

        // Example: mode 1 reads value 8; if it is 0, entry 13 is disabled, value 8 becomes 1 and
        // true is returned, and a second call finds 1 and returns false.
        if (Session.getValue(slot) == 0) {

            Session.setEnabled(entry, false);

            Session.setValue(slot, 1);
            return true;
        }

        return false;
    } //claimSlot()

    /**
     * Enables entry 27 when the session is locked, otherwise claims the
     * slot of the current mode and shows screen 8 if it was already used.
     */
    private void enterNext() {
        if (Session.isLocked()) {
            Session.setEnabled(27, true);

        } else {
            if (!claimSlot()) {
                Session.showScreen(8);
            } //if
        }
    } //enterNext()

    public final void onAction(int key, int param) {

        switch (key) {
            case 0:
                Session.showHint(180);
                break;
        } //switch

    } //onAction()

    public final int getPriority() {
        return 0;
    } //getPriority()

    public final void paintScroll(Graphics g, int firstScroll) {
        // Drawn only in Session state 1.
        if (Session.state != 1) {
            return;

        }
        final int w = Platform.getWidth();
        final int h = Platform.getHeight();

        final int darkBlue = 0x7188A9;
        final int lightBlue = 0xB2D5FF;
        final int paleBlue = 0xDFEDFA;

        // The sky is two gradients: dark to light blue over the top half, then light to pale blue
        // over the bottom half.
        Platform.drawGradient(g, 0, 0, w, h >> 1, darkBlue, lightBlue);
        Platform.drawGradient(g, 0, h >> 1, w, h, lightBlue, paleBlue);

        final int grassWidth = ImageBank.getWidth(21);

        // Moves the grass one pixel left per call and moves it back by one width once it passes
        // below minus the width; with width 40 the offset runs -1 to -40 and then back to -1.
        if (--scrollX < -grassWidth) {
            scrollX += grassWidth;
        }
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the strip sits on the bottom edge.
        Platform.drawSprite(21, scrollX, h, 36);

        // A second copy fills the gap on the right when the first tile ends before the screen
        // edge.
        if (scrollX + grassWidth < w) {
            Platform.drawSprite(21, scrollX + grassWidth, h, 36);
        }
        if (firstScroll == 0) {
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centers sprite 20 at the top; it
            // is drawn only when firstScroll is 0.
            Platform.drawSprite(20, w >> 1, 0, 17);
        }

    } //paintScroll()

    public final int measure(Graphics g, int q) {
        return 0;

    } //measure()

    public final void enableSounds(SoundSet set) {
        // With value 0 at 0, no sound is added or unmuted.
        if (Session.getValue(0) == 0) {
            return;

        }
        registerSounds(set);

        if (this.currentState != null) {

            // Example: mode 1 gives bits 1, 8 and 16, so sounds 204, 208 and 207 are unmuted.
            final int stateFlags = getModeFlags(this.currentState.mode);

            for (int i = 0; i < flagTable.length; i++) {
                if ((stateFlags & flagTable[i][0]) != 0) {
                    set.setMuted(flagTable[i][1], false);
                }
            }
        } //if
    } //enableSounds()

    /**
     * Flag bits of a mode; each bit is paired with a sound in flagTable.
     */
    private static final int getModeFlags(int mode) {

        int flags = 0;

        switch (mode) {
            case 0: {
                flags = 1 | 2 | 4 | 8;
                break;
            }
            case 1: {
                flags = 1 | 8 | 16;
                break;
            }
            case 2: {
                flags = 1 | 8 | 16;
                break;
            }
            case 3: {
                flags = 4 | 8;
                break;
            }
            default: {
                break;
            }
        }//switch

        return flags;
    } //getModeFlags()

    public final static boolean hasFlag(int mode, int flag) {

        final int stateFlags = getModeFlags(mode);

        // f stays 0 for a sound id that is not in flagTable, so the result is then false. Example:
        // mode 3 has bits 4 and 8, so sound 206 gives true and 204 gives false.
        int f = 0;
        for (int i = 0; i < flagTable.length; i++) {
            if (flag == flagTable[i][1]) {
                f = flagTable[i][0];
            }
        }//for
        return (((stateFlags & f) != 0));

    } //hasFlag()

    /**
     * flag bit, sound id
     */
    private final static int[][] flagTable = {
        {1, 204},
        {2, 205},
        {4, 206},
        {8, 208},
        {16, 207}

    };

    public final void registerSounds(SoundSet set) {

        // A null set is ignored; otherwise all five sound ids of flagTable are added.
        if (set == null) {
            return;
        }

        set.addSound(204);
        set.addSound(208);
        set.addSound(205);
        set.addSound(206);
        set.addSound(207);
    } //registerSounds()

    public final int getFirstKey() {

        return 204;
    } //getFirstKey()

    public final long getTimeout() {
        return 42;
    } //getTimeout()
    public final int getDelay(int scroll) {
        return 0;
    }

    /**
     * Draws the "Game-Designer" label in the top left corner when feature 7 is on.
     */
    private final static void paintWatermark(Graphics g) {
        if (Platform.hasFeature(7)) {
            // The box behind the text is black, two pixels wider than the string and one font line
            // high, and the text is drawn in white at x 1 so it stays readable over any scene.
            g.setFont(Platform.font);
            g.setColor(0);
            g.fillRect(0, 0, Platform.textWidth("Game-Designer") + 2, Platform.font.getHeight());
            g.setColor(-1);
            g.drawString("Game-Designer", 1, 0, 0);

        } //if
    } //paintWatermark()
} //class
