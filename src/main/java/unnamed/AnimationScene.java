/*
 * Runs a timed throwing mini-game over ten items. Each item in turn glides to a launch point,
 * plays a hit burst, then rises and falls while a fire press sweeps a cursor across its path.
 * Looping sprite animations live in stateTable rows advanced by updateSlots, and per-item progress
 * lives in itemStates; tick() advances both and the paint methods read them back. Slots trigger
 * item steps and item steps restart slots, so the sequence only moves while tick keeps being
 * called. A catch flies the item to a landing point scored by its distance from an ideal point,
 * and after the tenth landing the scene pauses a second and then calls open with the accumulated
 * total.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationScene extends MenuScreen {

    /**
     * Pixel offsets from centerX and from the bottom edge (height). Rows 0 and 1 place the two
     * background sprites, and the third field of a spriteTable entry picks the row used for that
     * frame. Row 1's y also sets the sky height.
     */
    private static final int[][] spriteOffsets = {
            new int[]{-120, 0}, new int[]{-119, -54}, new int[]{-83, 0}, new int[]{-120, 0}
    };
    /**
     * Per-step offsets for the hit burst, indexed by sequenceStep together with hitFrames. Row 0
     * is also the point a selected item glides to.
     */
    private static final int[][] effectOffsets = {
            new int[]{28, -66}, new int[]{28, -66}, new int[]{28, -56}, new int[]{29, -57}, new int[]{30, -49}
    };
    /**
     * Placement bounds relative to centerX and height: indices 0 and 2 bound x, index 3 is the
     * starting y and index 1 the upper y bound.
     */
    private static final int[] buttonOffsets = {
            -33, -79, 18, -84
    };
    private static final short[] pulseFrames = new short[]{61, 62};
    private static final short[] hitFrames = new short[]{60, 64, 65, 66, 65};
    private static final short[] fallFrames = new short[]{60, 61, 62};
    /**
     * Collision extents of the thrown item and the cursor; the 100/100 factor leaves the image
     * width unchanged. Their sum is the span used by computeTarget.
     */
    private static final int buttonSize = 100 * ImageBank.getWidth(22) / 100;
    private static final int cursorSize = 100 * ImageBank.getWidth(165) / 100;
    /**
     * One row per slot, each entry {sprite id, milliseconds the frame stays, spriteOffsets row}.
     * Row 0's first frame lasts 1200 ms, which is the delay between a hit burst and the next
     * throw.
     */
    private static final short[][][] spriteTable = new short[][][]{
            {new short[]{158, 1200, 2}, new short[]{159, 120, 2}, new short[]{160, 120, 2}, new short[]{159, 120, 2}, new short[]{158, 120, 2}},
            {new short[]{168, 120, 3}},
            {new short[]{169, 120, 3}, new short[]{170, 120, 3}},
            {new short[]{171, 120, 3}, new short[]{172, 240, 3}, new short[]{173, 120, 3}},
            {new short[]{162, 120, 0}, new short[]{163, 120, 0}}
    };
    /**
     * Per-slot state {frame count, draw anchor, active flag, current frame, end mode}. End mode -1
     * stops the slot after its last frame and -3 holds the last frame. Each frame count equals the
     * length of the matching spriteTable row.
     */
    private byte[][] stateTable = {
            {5, 36, 0, 0, 0},
            {1, 36, 0, 0, 0},
            {2, 36, 0, 0, 0},
            {3, 36, 0, 0, 0},
            {2, 3, 0, 0, 0}
    };
    private Image sky = null;
    private byte sequenceStep = -1;
    private long sequenceTime = 0L;
    private byte[] dropCounts = new byte[10];
    private long nextSpawnTime = 0L;
    private byte slotCount;
    private long[] slotTimes;
    /**
     * 0 idle, 1 sweeping, 2 and 3 two 120 ms pose phases after the sweep ends or a catch happens.
     */
    private byte cursorPhase = 0;
    private int[] playerPos = new int[2];
    private long cursorStart = 0L;
    private long dragStart = 0L;
    private byte pulseIndex = 0;
    private long pulseTime = 0L;
    private short[] dragPos = new short[2];
    /**
     * Live position of the item while it is in state 3; y moves by swingOffset / 1000 on each
     * step.
     */
    private short[] targetPos = new short[2];
    private boolean swingLeft = true;
    private byte swingSpeed = 0;
    private int swingAngle = 0;
    private long swingTime = 0L;
    /**
     * Vertical velocity in thousandths of a pixel per 60 ms step. It starts negative so the item
     * first rises, and +2000 per step pulls it back down.
     */
    private int swingOffset = 0;
    private long flyStart = 0L;
    /**
     * -1 when nothing is flying, 0 during the 200 ms flight to the landing point.
     */
    private byte flyState = -1;
    private short[] flyPos = new short[2];
    private short[] launchPos = new short[2];
    private short[] flyDelta = new short[2];
    private byte currentIndex = 0;
    private long[] dropTimes = new long[10];
    private short[][] itemPos = new short[10][2];
    /**
     * Per-item phase: 0 waiting, 1 gliding to the launch point, 2 hit burst, 3 in the air, 4
     * resolved, 5 flying to its landing point, 6 landed.
     */
    private byte[] itemStates = new byte[10];
    private int pendingScore;
    private int offsetX;
    private int scrollY;
    private long frameTick;
    /**
     * 2 while playing (fire is read), 0 during the one-second pause after the last landing, 1 once
     * the result is opened.
     */
    private byte stage;
    private long idleStart;

    public AnimationScene() {
        super(1);
        // One timestamp per stateTable row, so both arrays share indices 0..4.
        this.slotCount = (byte) this.stateTable.length;
        this.slotTimes = new long[this.slotCount];
    }

    @Override
    public final void setup() {
        super.setup();
        this.prepare();
    }

    private void prepare() {
        if (this.sky == null) {
            // The sky ends at the y where the second background sprite is drawn. It is built only
            // once, so later height changes do not resize it.
            int bgHeight = this.height + spriteOffsets[1][1];
            this.sky = Image.createImage(8, bgHeight);
            Graphics g = this.sky.getGraphics();
            // Only 8 pixels wide because paintBackground tiles it across the screen width.
            Platform.drawGradient(g, 0, 0, 8, bgHeight, -8476715, -3284237);
        }

        this.restart();
    }

    private void restart() {
        this.pendingScore = 0;
        this.offsetX = 0;
        this.scrollY = 0;
        this.cursorPhase = 0;
        this.flyState = -1;
        this.placeItems();
        this.initSlots();
        // Slot 0 starts on its last frame in hold mode, so its index stays at 4 and never reaches
        // 1. No throw starts until the hit burst restarts the slot from frame 0.
        this.activateSlot(0, 4, (byte) -3);
        this.activateSlot(2, 0, (byte) -3);
        // Item 0 begins gliding at once; the other items wait in state 0.
        this.selectItem(0);
        this.stage = 2;
    }

    private void placeItems() {
        this.itemPos = null;
        this.itemPos = new short[10][2];
        // Each y is drawn between the previous y and height-79, starting from height-84, so later
        // items sit no higher than earlier ones.
        short y = (short) (this.height + buttonOffsets[3]);

        for (int i = 0; i < 10; ++i) {
            this.dropCounts[i] = 0;
            this.itemPos[i][0] = (short) Platform.randomInt(this.centerX() + buttonOffsets[0], this.centerX() + buttonOffsets[2]);
            y = (short) Platform.randomInt(y, this.height + buttonOffsets[1]);
            this.itemPos[i][1] = y;
        }
    }

    private void initSlots() {
        for (int i = 0; i < 10; ++i) {
            this.itemStates[i] = 0;
        }

        for (int i = 0; i < this.slotCount; ++i) {
            this.deactivateSlot(i, true);
        }
    }

    /**
     * count is the starting frame index, not a length, and next is the end mode. Resetting the
     * timestamp restarts the frame timer.
     */
    private void activateSlot(int index, int count, byte next) {
        this.stateTable[index][3] = (byte) count;
        this.stateTable[index][4] = next;
        this.stateTable[index][2] = 1;
        this.slotTimes[index] = now();
    }

    /**
     * With reset false only the active flag clears, and the frame index and end mode are kept.
     */
    private void deactivateSlot(int index, boolean reset) {
        if (reset) {
            this.stateTable[index][3] = 0;
            this.stateTable[index][4] = -1;
            this.slotTimes[index] = 0L;
        }

        this.stateTable[index][2] = 0;
    }

    public final void paintContent(Graphics g) {
        this.paintAll(g);
    }

    private final void paintAll(Graphics g) {
        this.paintBackground(g);
        this.paintSlots(g);
        this.paintOverlay(g);
    }

    private final void paintOverlay(Graphics g) {
        this.drawLabels(g, this.offsetX, this.scrollY);
        if (this.stage == 1) {
            this.drawInfo(g);
        }
    }

    private void addScroll(int n) {
        if (n < 0) {
            return;
        }

        this.offsetX = n;
        this.scrollY += n;
    }

    private final void paintBackground(Graphics g) {
        if (this.sky != null) {
            int w = this.sky.getWidth();
            // One tile more than fits, and the loop also includes limit, so a partial last tile
            // still reaches the right edge. Anchor 20 is Graphics TOP|LEFT.
            int limit = Platform.getWidth() / w + 1;

            for (int i = 0; i <= limit; ++i) {
                g.drawImage(this.sky, i * w, 0, 20);
            }
        }

        Platform.drawSprite(g, 175, this.centerX() + spriteOffsets[0][0], this.height + spriteOffsets[0][1], false, 36);
        Platform.drawSprite(g, 176, this.centerX() + spriteOffsets[1][0], this.height + spriteOffsets[1][1], false, 36);
    }

    private final void paintSlots(Graphics g) {
        for (int i = 0; i < this.slotCount; ++i) {
            byte[] slot;
            if ((slot = this.stateTable[i])[2] == 1) {
                short[][] sprites = spriteTable[i];
                short frame = spriteTable[i][slot[3]][0];
                short anchor = sprites[slot[3]][2];
                int offX = spriteOffsets[anchor][0];
                int offY = spriteOffsets[anchor][1];
                // Slot 4 is drawn at the item's floor point (centerX+59, height-22), where
                // startTarget places the item.
                if (i == 4) {
                    offX = 59;
                    offY = -22;
                }

                Platform.drawSprite(frame, this.centerX() + offX, this.height + offY, slot[1]);
            }
        }

        this.paintItems();
        this.paintPhase();
    }

    public final void tick() {
        // After the last landing the scene waits one second, then opens the result with the
        // accumulated scrollY.
        if (this.stage == 0 && now() - this.idleStart > 1000L) {
            this.stage = 1;
            this.open(1, this.scrollY);
        }

        if (this.stage == 1) {
            this.updateScroll();
        }

        this.frameTick += 42L;
        this.updateSlots();
    }

    private void updateSlots() {
        long now = now();

        for (int i = 0; i < this.slotCount; ++i) {
            byte[] slot;
            // A frame advances only after its spriteTable duration has passed. slotTimes is then
            // set to now, so late ticks do not carry time over.
            if ((slot = this.stateTable[i])[2] == 1 && now - this.slotTimes[i] >= spriteTable[i][slot[3]][1]) {
                this.slotTimes[i] = now;
                ++slot[3];
                // Slot 3 reaching frame 1 starts the cursor sweep; cursorStart 0 tells updatePhase
                // to set the start point.
                if (i == 3 && slot[3] == 1) {
                    this.cursorStart = 0L;
                    this.cursorPhase = 1;
                }

                // Slot 0 reaches frame 1 1200 ms after a restart from frame 0, and this launches
                // the current item.
                if (i == 0 && slot[3] == 1) {
                    this.startTarget();
                } else if (i == 4 && slot[3] == 1) {
                    // Slot 4 is the miss animation. Its second frame restarts slot 0, which throws
                    // the same item again.
                    this.activateSlot(0, 0, (byte) -3);
                }

                // In hold mode the index returns to the last frame, so it bounces between last and
                // last+1. For slot 0, held at frame 4, the throw trigger therefore does not
                // repeat.
                if (slot[3] >= slot[0]) {
                    slot[3] = 0;
                    if (slot[4] == -1) {
                        slot[2] = 0;
                        // Once the sweep animation ends, slot 2's idle pose resumes in hold mode.
                        if (i == 3) {
                            this.deactivateSlot(3, true);
                            this.activateSlot(2, 0, (byte) -3);
                        }
                    } else if (slot[4] == -3) {
                        slot[3] = (byte) (slot[0] - 1);
                        // Fire is sampled only when slot 2's held frame expires (every 120 ms),
                        // and only while the cursor is idle and play is running. A press swaps in
                        // slot 3's sweep animation.
                        if (i == 2 && this.cursorPhase == 0 && this.stage == 2 && Platform.isFirePressed()) {
                            this.deactivateSlot(2, true);
                            this.activateSlot(3, 0, (byte) -1);
                        }
                    }
                }
            }
        }

        this.updatePhase();
        this.updateItems();
    }

    private void updatePhase() {
        if (this.cursorPhase == 0) {
            return;
        }

        long now = now();
        if (this.cursorPhase == 1) {
            int endX = this.centerX() + 75;
            int endY = this.height - 113;
            int startX = this.centerX() - 60;
            int startY = this.height - 62;
            if (this.cursorStart == 0L) {
                this.cursorStart = now;
                this.playerPos[0] = startX;
                this.playerPos[1] = startY;
            }

            long elapsed = now - this.cursorStart;
            // Progress is a percentage of a 250 ms sweep. For example, 125 ms gives 50, which puts
            // the cursor halfway from (centerX-60, height-62) to (centerX+75, height-113). Once it
            // reaches 100, the cursor snaps to the end point.
            long progress = elapsed * 100L / 250L;
            this.playerPos[0] = (int) ((long) startX + (long) (endX - startX) * progress / 100L);
            this.playerPos[1] = (int) ((long) startY + (long) (endY - startY) * progress / 100L);
            if (progress >= 100L) {
                this.cursorStart = now;
                this.playerPos[0] = endX;
                this.playerPos[1] = endY;
                this.cursorPhase = 2;
            }
        } else if (this.cursorPhase == 2) {
            // The two 120 ms pose phases end in phase 0, which lets updateSlots check fire again.
            if (now - this.cursorStart < 120L) {
                return;
            }

            this.cursorStart = now;
            this.cursorPhase = 3;
        } else if (this.cursorPhase == 3) {
            if (now - this.cursorStart < 120L) {
                return;
            }

            this.cursorStart = 0L;
            this.cursorPhase = 0;
        }
    }

    private short[] computeTarget() {
        short[] result = new short[]{0, 0};
        int endX = this.centerX() + 75;
        int endY = this.height - 113;
        int span = buttonSize + cursorSize;
        // Screen y grows downward. A target below the cursor moves the landing point up toward
        // height-156, and one above moves it down toward height-70. Overlap keeps the gap under
        // about half the span, so ratio stays below roughly 50.
        if (this.targetPos[1] > this.playerPos[1]) {
            int ratio = (this.targetPos[1] - this.playerPos[1]) * 100 / span;
            result[1] = (short) (endY + (this.height - 156 - endY) * ratio / 100);
        } else if (this.playerPos[1] > this.targetPos[1]) {
            int ratio = (this.playerPos[1] - this.targetPos[1]) * 100 / span;
            result[1] = (short) (endY - (endY - (this.height - 70)) * ratio / 100);
        } else {
            result[1] = (short) endY;
        }

        int dx = Math.abs(endX - (this.centerX() + 36));
        // x is offset from endX by MathUtil.sinOf(swingAngle) * 39 / 1024.
        result[0] = (short) (endX + MathUtil.sinOf(this.swingAngle) * dx / 1024);
        int dy = Math.abs(endY - (this.height - 156));
        int clampX = Math.min(Math.abs(result[0] - endX), dx);
        int clampY = Math.min(Math.abs(result[1] - endY), dy);
        // Distances are capped at dx and dy and then made per-mille, so each ratio lies in
        // 0..1000.
        long ratioX = (long) Math.abs(clampX) * 1000L / (long) dx;
        long ratioY = (long) Math.abs(clampY) * 1000L / (long) dy;
        // The penalty is the root term shifted right by 5, which is the same as dividing by 32. A
        // root of 1000 costs 31 and scores 969, and the result is floored at 0.
        this.pendingScore = (int) Math.max(1000L - (MathUtil.sqrt(ratioX * ratioX + ratioY * ratioY) >> 5), 0L);
        return result;
    }

    private void startWait() {
        // Only a cursor that is already active moves on to the first pose phase.
        if (this.cursorPhase == 0) {
            return;
        }

        this.cursorStart = now();
        this.cursorPhase = 2;
    }

    private final void paintPhase() {
        if (this.cursorPhase == 0) {
            return;
        }

        // 165 while sweeping, 166 and 167 for the two pose phases.
        int frame = this.cursorPhase == 1 ? 165 : (this.cursorPhase == 2 ? 166 : 167);
        Platform.drawSprite(frame, this.playerPos[0], this.playerPos[1], 3);
    }

    private void updateItems() {
        long now = now();

        // Items after the current one play a three-frame idle animation. dropCounts is the frame
        // index (0 means at rest); it advances every 240 ms and returns to 0 after the last frame.
        for (int i = this.currentIndex + 1; i < 10; ++i) {
            if (this.dropCounts[i] > 0 && now - this.dropTimes[i] > 240L) {
                this.dropTimes[i] = now;
                ++this.dropCounts[i];
                if (this.dropCounts[i] >= fallFrames.length) {
                    this.dropCounts[i] = 0;
                }
            }
        }

        // A random later item is picked. If it is already animating, nextSpawnTime stays
        // unchanged, so another pick happens on the next tick.
        if (this.currentIndex < 9 && now >= this.nextSpawnTime) {
            int slot = Platform.randomInt(this.currentIndex + 1, 10);
            if (this.dropCounts[slot] == 0) {
                this.dropCounts[slot] = 1;
                this.dropTimes[slot] = now;
                this.nextSpawnTime = now + (long) Platform.randomInt(100, 1500);
            }
        }

        if (this.currentIndex >= 0) {
            switch (this.itemStates[this.currentIndex]) {
                case 1:
                    int dx = this.centerX() + effectOffsets[0][0] - this.itemPos[this.currentIndex][0];
                    int dy = this.height + effectOffsets[0][1] - this.itemPos[this.currentIndex][1];
                    long elapsed = now - this.dragStart;
                    // The glide to the launch point takes 900 ms; at 100 the hit burst starts from
                    // step 0.
                    long progress = elapsed * 100L / 900L;
                    this.dragPos[0] = (short) ((int) ((long) this.itemPos[this.currentIndex][0] + (long) dx * progress / 100L));
                    this.dragPos[1] = (short) ((int) ((long) this.itemPos[this.currentIndex][1] + (long) dy * progress / 100L));
                    if (now - this.pulseTime > 240L) {
                        ++this.pulseIndex;
                        this.pulseTime = now;
                        if (this.pulseIndex >= pulseFrames.length) {
                            this.pulseIndex = 0;
                        }
                    }

                    if (progress >= 100L) {
                        this.itemStates[this.currentIndex] = 2;
                        this.sequenceStep = 0;
                        this.sequenceTime = now;
                    }
                    break;
                case 2:
                    // The burst steps every 60 ms through five frames. Afterwards slot 0 restarts
                    // from frame 0, which triggers startTarget 1200 ms later.
                    if (now - this.sequenceTime > 60L) {
                        ++this.sequenceStep;
                        this.sequenceTime = now;
                        if (this.sequenceStep >= hitFrames.length) {
                            this.sequenceStep = -1;
                            this.itemStates[this.currentIndex] = 4;
                            this.activateSlot(0, 0, (byte) -3);
                        }
                    }
                    break;
                case 3:
                    // Every 60 ms the velocity grows by 2000 and y moves by velocity/1000. For
                    // example, a start of -30000 first moves y up 28 pixels. The angle changes by
                    // swingSpeed per step and wraps within 0..1024.
                    if (now - this.swingTime > 60L) {
                        this.swingOffset += 2000;
                        this.targetPos[1] = (short) (this.targetPos[1] + 100 * this.swingOffset / 100000);
                        this.swingTime = now;
                        this.swingAngle += this.swingSpeed;
                        if (this.swingAngle > 1024) {
                            this.swingAngle = 0;
                        } else if (this.swingAngle < 0) {
                            this.swingAngle = 1024;
                        }
                    }

                    // Box overlap between the item (buttonSize) and the cursor (cursorSize),
                    // tested only during the sweep phase.
                    if (this.cursorPhase == 1 && this.targetPos[0] - (buttonSize >> 1) < this.playerPos[0] + (cursorSize >> 1)
                            && this.targetPos[0] + (buttonSize >> 1) > this.playerPos[0] - (cursorSize >> 1)
                            && this.targetPos[1] + (buttonSize >> 1) > this.playerPos[1] - (cursorSize >> 1)
                            && this.targetPos[1] - (buttonSize >> 1) < this.playerPos[1] + (cursorSize >> 1)) {
                        // The cursor snaps to the item's x. computeTarget reads only the cursor's
                        // y and sets pendingScore before the flight starts.
                        this.playerPos[0] = this.targetPos[0];
                        this.itemStates[this.currentIndex] = 4;
                        this.startWait();
                        short[] ss = this.computeTarget();
                        this.launchItem(this.targetPos[0], this.targetPos[1], ss[0], ss[1]);
                    }

                    // Reaching the starting floor counts as a miss. The first rise step runs in
                    // the same pass as startTarget because swingTime dates from an earlier throw,
                    // so this check does not fire at once.
                    if (this.targetPos[1] >= this.height - 22) {
                        this.itemStates[this.currentIndex] = 4;
                        this.activateSlot(4, 0, (byte) -1);
                        this.queueCommand(207, 700, false);
                    }
            }
        }

        if (this.flyState != -1) {
            if (this.flyStart == 0L) {
                this.flyStart = now;
                this.flyPos[0] = this.launchPos[0];
                this.flyPos[1] = this.launchPos[1];
            }

            // A 200 ms flight. flyStart 0 marks a fresh launch, so the first pass records the
            // start time.
            long progress = (now - this.flyStart) * 100L / 200L;
            this.flyPos[0] = (short) ((int) ((long) this.launchPos[0] + (long) this.flyDelta[0] * progress / 100L));
            this.flyPos[1] = (short) ((int) ((long) this.launchPos[1] + (long) this.flyDelta[1] * progress / 100L));
            if (progress >= 100L) {
                this.flyState = -1;
                this.flyStart = 0L;
                this.itemStates[this.currentIndex] = 6;
                // offsetX keeps the latest score and scrollY the running total drawn by
                // drawLabels.
                this.addScroll(this.pendingScore);
                this.pendingScore = 0;
                if (this.currentIndex < 9) {
                    ++this.currentIndex;
                    this.selectItem(this.currentIndex);
                } else if (this.stage != 0) {
                    this.stage = 0;
                    this.idleStart = now;
                    this.deactivateSlot(2, true);
                    this.deactivateSlot(3, true);
                    this.activateSlot(1, 0, (byte) -3);
                }
            }
        }
    }

    private void selectItem(int index) {
        this.currentIndex = (byte) index;
        this.itemStates[this.currentIndex] = 1;
        this.dragPos[0] = this.itemPos[this.currentIndex][0];
        this.dragPos[1] = this.itemPos[this.currentIndex][1];
        this.dragStart = now();
    }

    private void startTarget() {
        this.itemStates[this.currentIndex] = 3;
        this.targetPos[0] = (short) (this.centerX() + 59);
        this.targetPos[1] = (short) (this.height - 22);
        // A starting rise of 25 to 35 pixels per step, in thousandths. randomInt(0, 2) > 0 picks
        // the swing direction, and the speed is 5..90 angle units per step.
        this.swingOffset = -Platform.randomInt(25000, 35000);
        this.swingLeft = Platform.randomInt(0, 2) > 0;
        int speed = Platform.randomInt(5, 90);
        this.swingSpeed = (byte) (this.swingLeft ? speed : -speed);
        this.queueCommand(204, 500, false);
    }

    private void launchItem(int x, int y, int targetX, int targetY) {
        this.itemStates[this.currentIndex] = 5;
        // itemPos is overwritten with the landing point, so the landed sprite (state 6) is drawn
        // there.
        this.itemPos[this.currentIndex][0] = (short) targetX;
        this.itemPos[this.currentIndex][1] = (short) targetY;
        this.launchPos[0] = (short) x;
        this.launchPos[1] = (short) y;
        this.flyDelta[0] = (short) (targetX - x);
        this.flyDelta[1] = (short) (targetY - y);
        this.flyStart = 0L;
        this.flyState = 0;
        this.queueCommand(208, 780, true);
    }

    private final void paintItems() {
        for (int i = 0; i < 10; ++i) {
            short frame;
            if (this.itemStates[i] == 0) {
                // Only states 0 and 6 are drawn in this loop; the current item's moving states are
                // drawn below.
                frame = fallFrames[this.dropCounts[i]];
            } else {
                if (this.itemStates[i] != 6) {
                    continue;
                }

                frame = 164;
            }

            Platform.drawSprite(frame, this.itemPos[i][0], this.itemPos[i][1], 3);
        }

        if (this.currentIndex >= 0) {
            switch (this.itemStates[this.currentIndex]) {
                case 1:
                    Platform.drawSprite(pulseFrames[this.pulseIndex], this.dragPos[0], this.dragPos[1], 3);
                    break;
                case 2:
                    Platform.drawSprite(hitFrames[this.sequenceStep], this.centerX() + effectOffsets[this.sequenceStep][0], this.height + effectOffsets[this.sequenceStep][1], 3);
                    break;
                case 3:
                    this.drawIcon(this.targetPos[0], this.targetPos[1], this.swingAngle, 3);
                    break;
                case 4:
                default:
                    break;
                case 5:
                    this.drawIcon(this.flyPos[0], this.flyPos[1], this.flyState, 3);
                    break;
            }
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    @Override
    public final void refresh() {
        // Restarts the round without rebuilding the sky image.
        this.restart();
    }
}
