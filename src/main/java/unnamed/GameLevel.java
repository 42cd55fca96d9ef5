/*
 * A launch-and-bounce level run as a state machine: state 0 waits, states 1 to 3 drive a gauge, 4
 * is a ball in flight and 5 ends the round. Each tick, tick calls swing and handleInput, then
 * either updateMotion, followBall and updatePhase, or updateScroll once state is 5. Ball position
 * is in world units (x from 0 to 4000, y negative upward), and velocity is in thousandths of a
 * unit per tick. land adds each flight's peak to score, and the fifth landing calls endRound.
 * paintContent converts world units to pixels through depthScale and offset, so setup must run
 * before drawing or ticking.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/* Game level 2: a launched ball bouncing between wall pegs */
public final class GameLevel extends MenuScreen {

    /**
     * World units per screen pixel: 4000 divided by the pixels left beside the bar, e.g. a
     * 40-pixel bar gives 4000 / 200 = 20; getBarHeight must stay below 240.
     */
    private int depthScale;
    /**
     * Screen height expressed in world units, used by drawPegs to bound the topmost peg drawn.
     */
    private int scrollSpeed;
    /**
     * Pixels the view is shifted up to follow the ball; 0 while the ball is low.
     */
    private int offset;
    
    private int groundMargin;
    /**
     * xPos and yPos are in world units; xVel and yVel are added to them divided by 1000 each tick.
     */
    private int xPos;
    private int yPos;
    private int xVel;
    private int yVel;
    /**
     * Launch velocities per arc index, 16 entries each; handleInput picks the index from the gauge
     * band.
     */
    private static final short[] arcX = {
        -80, -80, -60, -30, -5, 0, 5, 20, 40, 60, 100, 50, 30, 10, -20, -30
    };
    private static final short[] arcY = {
        20, -20, -40, -70, -95, -100, -95, -80, -60, -40, 0, 50, 70, 90, 80, 70
    };
    /**
     * Starting offsets per arc index, added to the launch point (2000, -1274) by loadArc.
     */
    private static final short[] sinTable = {
        -460, -601, -650, -601, -460, -249, 0, 249, 460, 601, 650, 601, 460, 249, 0, -249
    };
    private static final short[] cosTable = {
        460, 249, 0, -249, -460, -601, -650, -601, -460, -249, 0, 249, 460, 601, 650, 601
    };
    private int state;
    private int stateTicks;
    private int score;
    private int altitude;
    private int bestScore;
    private int highScore;
    private int peakHeight;
    private int flashTicks;
    /**
     * Launches made this round; land ends the round when it reaches 5.
     */
    private int roundCount;
    /**
     * Meter level, 1 to 5 while filling and 6 to 10 while cycling; drawMarker shows sprite 185
     * plus this value.
     */
    private int gauge;
    /**
     * Oscillates between -360 and 360 in steps of angleStep and tilts each launch in loadArc.
     */
    private int angle;
    private int swingCount;
    private int angleStep;
    private int swayStep;
    private int swayLimit;
    private int swayOffset;
    /**
     * Millisecond time of the last side-hit dispatch, so dispatch(204) fires at most once per 600
     * ms.
     */
    private long lastBounceTime;

    public GameLevel() {
        super(2);
    }

    @Override
    public final void setup() {
        super.setup();
        // The setup fields are derived from the bar height and screen height, then round state is
        // cleared.
        depthScale = 4000 / (240 - getBarHeight());
        groundMargin = super.height * 25 / 100;
        scrollSpeed = super.height * depthScale;
        bestScore = 0;
        highScore = 0;
        angle = 0;
        swingCount = 0;
        angleStep = 7;
        state = 0;
        resetRound();
    }

    /**
     * Clears per-round and per-flight values; angle, swingCount and highScore are kept.
     */
    private void resetRound() {
        xPos = 0;
        yPos = 0;
        xVel = 0;
        yVel = 0;
        offset = 0;
        score = 0;
        gauge = 0;
        altitude = 0;
        roundCount = 0;
        peakHeight = 0;
        flashTicks = 0;
        stateTicks = 0;
        bestScore = 0;
    }

    /**
     * Example: height 320 and margin 80 give limit -240; a ball at row -300 gets offset 60, so
     * toScreenY puts it at 320 - 300 + 60 = 80, the margin below the top.
     */
    private void followBall() {
        int row = yPos / depthScale;
        int limit = -super.height + groundMargin;
        if (row < limit) {
            offset = limit - row;
        } else {
            offset = 0;
        }
    }

    private void handleInput() {
        switch (state) {
            // Waits up to 20 ticks or a fire press, then starts the gauge filling.
            case 0:
                stateTicks++;
                if (stateTicks < 20 && !Platform.isFirePressed()) {
                    return;
                }
                state = 1;
                stateTicks = 0;
                gauge = 1;
                return;
            case 1:
                // The gauge is raised by updatePhase; input only notices when it is full.
                if (gauge >= 5) {
                    state = 2;
                    break;
                }
                return;
            case 2:
                if (Platform.isFirePressed()) {
                    state = 3;
                    gauge = 6;
                    return;
                }
                return;
            // Gauge 6 takes the lowest arc range and gauge 10 the highest; any other gauge leaves
            // arcIndex 0.
            case 3:
                if (Platform.isFirePressed()) {
                    int arcIndex = 0;
                    int lo;
                    int hi;
                    switch (gauge) {
                        case 6:
                            lo = 0;
                            hi = 3;
                            arcIndex = Platform.randomInt(lo, hi);
                            break;
                        case 7:
                            lo = 3;
                            hi = 6;
                            arcIndex = Platform.randomInt(lo, hi);
                            break;
                        case 8:
                            lo = 6;
                            hi = 8;
                            arcIndex = Platform.randomInt(lo, hi);
                            break;
                        case 9:
                            lo = 8;
                            hi = 12;
                            arcIndex = Platform.randomInt(lo, hi);
                            break;
                        case 10:
                            lo = 12;
                            hi = 16;
                            arcIndex = Platform.randomInt(lo, hi);
                            break;
                    }
                    roundCount++;
                    loadArc(arcIndex);
                    state = 4;
                    break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Example: index 5 with angle 0 gives xVel 0 plus the angle terms, yVel -500000 plus the sinOf
     * term, a start x of 2000 - 249 = 1751 and a start y of -601 - 1274 = -1875.
     */
    private void loadArc(int index) {
        xVel = arcX[index] * 5000 + angle * 1200;
        yVel = arcY[index] * 5000 + MathUtil.sinOf(angle) / 3 * 1200;
        xPos = sinTable[index] + 2000;
        yPos = cosTable[index] - 1274;
    }

    /**
     * Acts only within 468 units of either wall; a peg at the ball's height throws it back,
     * otherwise reaching the wall clamps and reflects it.
     */
    private void bounce() {
        int sideHit = 0;
        int bottomHit = 0;
        int dir = 1;
        if (xPos < 468) {
            if (isInWindow(true)) {
                sideHit = 1;
                // xVel briefly holds the distance to the wall, capped at 370, before sideHit turns
                // it into speed.
                xVel = MathUtil.min(xPos, 370);
            } else if (xPos <= 0) {
                bottomHit = 1;
                xPos = 0;
            }
        } else if (xPos > 3532) {
            if (isInWindow(false)) {
                sideHit = 1;
                xVel = MathUtil.min(4000 - xPos, 370);
                dir = -1;
            } else if (xPos >= 4000) {
                bottomHit = 1;
                xPos = 4000;
            }
        }
        if (sideHit != 0) {
            if (yVel > -60000) {
                // Kick grows with height: at yPos -10000 the term is -1000 * (200 + 2) = -202000,
                // plus a quarter of the old yVel.
                yVel = -1000 * (200 - yPos / 5000) + yVel / 4;
                // Example: a distance of 200 gives 200 * 500 + 20000 = 120000, i.e. 120 units per
                // tick away from the wall.
                xVel = xVel * 500 + 20000;
            } else {
                yVel -= 50000;
                xVel = xVel * 200 + 30000;
            }
            // Above -40000 the upward speed is fixed at -50000 regardless of the kick.
            if (yPos < -40000) {
                yVel = -50000;
            }
            xVel *= dir;
            long now = System.currentTimeMillis();
            if (now - lastBounceTime > 600L) {
                lastBounceTime = now;
                dispatch(204);
            }
            return;
        }
        if (bottomHit != 0) {
            // A wall miss reverses xVel at 80% speed and adds a slight downward push.
            xVel = -(xVel * 8 / 10);
            yVel += 1000;
            dispatch(208);
        }
    }

    private void updatePeak() {
        int prevAltitude = altitude;
        // Altitude is a tenth of the height above ground, zero up to 100.
        altitude = -yPos / 10;
        if (altitude <= 100) {
            altitude = 0;
        }
        // A peak is recorded on the first tick the altitude drops; a new best pauses flight for 40
        // ticks of flashTicks.
        if (altitude < prevAltitude && prevAltitude > peakHeight) {
            peakHeight = prevAltitude;
            if (peakHeight > 100 && peakHeight > bestScore) {
                Platform.isFirePressed();
                bestScore = peakHeight;
                flashTicks = 40;
            }
        }
    }

    private void land() {
        state = 0;
        score += peakHeight;
        peakHeight = 0;
        altitude = 0;
        if (roundCount == 5) {
            endRound();
        }
    }

    private void updateMotion() {
        if (state != 4) {
            return;
        }
        // While the best-height popup shows, motion is frozen; fire dismisses it early.
        if (flashTicks > 0) {
            flashTicks--;
            if (Platform.isFirePressed()) {
                flashTicks = 0;
            }
            return;
        }
        // Drag keeps 99.3% of xVel per tick, and gravity adds 5280 to yVel.
        xVel = xVel * 993 / 1000;
        yVel += 5280;
        xPos += xVel / 1000;
        yPos += yVel / 1000;
        // Near the ground the flight ends before peak and bounce checks run.
        if (yPos > -100) {
            dispatch(207);
            land();
            return;
        }
        updatePeak();
        bounce();
    }

    // Checks whether the ball's height lies within a peg on the given wall
    private boolean isInWindow(boolean leftSide) {
        int limit = leftSide ? -1260 : -4060;
        int center = limit + (yPos - 335 - limit) / 6400 * 6400;
        if (yPos >= center - 335 && yPos <= center + 335) {
            return true;
        }
        return false;
    }

    private void endRound() {
        if (score > highScore) {
            highScore = score;
        }
        // State 5 sends tick to updateScroll instead of motion.
        open(2, score);
        state = 5;
    }

    private void updatePhase() {
        switch (state) {
            case 0:
            case 4:
            case 5:
                gauge = 0;
                break;
            // Fills the gauge by one every 2 ticks until it holds at 5.
            case 1:
                stateTicks++;
                if (stateTicks >= 2) {
                    stateTicks = 0;
                    if (gauge < 5) {
                        gauge++;
                        break;
                    } else {
                        return;
                    }
                }
                return;
            case 2:
                gauge = 5;
                break;
            // Cycles the gauge 6 to 10 every 2 ticks, wrapping from 11 back to 6 until fire is
            // pressed.
            case 3:
                stateTicks++;
                if (stateTicks >= 2) {
                    stateTicks = 0;
                    gauge++;
                    if (gauge > 10) {
                        gauge = 6;
                        break;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    private void drawMarker() {
        // The marker is skipped once the view has scrolled past its sprite height.
        if (offset > ImageBank.getHeight(185)) {
            return;
        } else {
            Platform.drawSprite(
                    185 + gauge,
                    (Platform.getWidth() >> 1) - 58,
                    super.height + offset - 137,
                    20);
            return;
        }
    }

    public final void tick() {
        // swing runs before handleInput so loadArc uses this tick's angle.
        swing();
        handleInput();
        if (state != 5) {
            updateMotion();
            followBall();
            updatePhase();
            return;
        } else {
            updateScroll();
            return;
        }
    }

    /**
     * Each return to -360 nudges angle by swingCount (1 to 6, then 0), shifting the swing's phase.
     */
    private void swing() {
        angle += angleStep;

        if (angle > 360) {
            angle = 360;
            angleStep = -7;
        }
        if (angle < -360) {
            angle = -360;
            angleStep = 7;
            if (++swingCount > 6) {
                swingCount = 0;
            }
            angle += swingCount;
        }
    }

    public final void paintContent(Graphics graphics) {
        drawGradient(graphics, -3284237, -8476715, 400, offset);
        drawLauncher(graphics);
        drawPegs();
        drawMarker();
        drawBall(graphics);
        drawHud(graphics);
        if (state == 5) {
            drawInfo(graphics);
        }
    }

    /**
     * Channels become fixed point with 10 fractional bits (red >> 6, green << 2 and blue << 10
     * each equal the channel << 10). The start is advanced by pos steps so the gradient scrolls,
     * and each channel is clamped so it never goes below the target. Rows are drawn from the
     * bottom up.
     */
    private void drawGradient(Graphics graphics, int from, int to, int steps, int pos) {
        int fromR = (from & 0xff0000) >> 6;
        int fromG = (from & 0xff00) << 2;
        int fromB = (from & 0xff) << 10;
        int toR = (to & 0xff0000) >> 6;
        int toG = (to & 0xff00) << 2;
        int toB = (to & 0xff) << 10;
        int stepR = (toR - fromR) / steps;
        int stepG = (toG - fromG) / steps;
        int stepB = (toB - fromB) / steps;
        int curR = fromR + stepR * pos;
        int curG = fromG + stepG * pos;
        int curB = fromB + stepB * pos;
        if (curR < toR) {
            curR = toR;
        }
        if (curG < toG) {
            curG = toG;
        }
        if (curB < toB) {
            curB = toB;
        }
        int screenWidth = Platform.getWidth();
        int rows = super.height;
        for (int row = 0; row < rows; row++) {
            int y = rows - row - 1;
            graphics.setColor(curR >> 10, curG >> 10, curB >> 10);
            graphics.drawLine(0, y, screenWidth, y);
            curR += stepR;
            curG += stepG;
            curB += stepB;
            if (curR < toR) {
                curR = toR;
            }
            if (curG < toG) {
                curG = toG;
            }
            if (curB < toB) {
                curB = toB;
            }
        }
    }

    /**
     * Converts a world y to a pixel row: screen bottom, plus y scaled down by depthScale, plus the
     * scroll offset.
     */
    private int toScreenY(int value) {
        return super.height + value / depthScale + offset;
    }

    private void drawTiles() {
        int tile = ImageBank.getHeight(196);
        // Taking offset modulo the tile height keeps the wall tiles aligned while scrolling; tiles
        // are stacked bottom-anchored until one reaches the top.
        int start = offset % tile;
        int index = 0;
        int y;
        do {
            y = super.height + start - (index++ * tile);
            Platform.drawSprite(196, 0, y, 36);
            Platform.drawSprite(197, Platform.getWidth(), y, 40);
        } while (y - tile > 0);
    }

    private void drawBall(Graphics graphics) {
        if (state == 4) {
            int halfBar = getBarHeight() >> 1;
            int baseX = 0 + xPos / depthScale;
            int screenY = toScreenY(yPos);
            if (flashTicks > 0) {
                String text = formatValue(bestScore);
                int textH = ImageBank.getHeight(22);
                int textW = ImageBank.getWidth(22);
                int boxH = textH + 9 + Platform.font.getHeight();
                int boxW = MathUtil.max(Platform.textWidth(text), textW) + 6;
                // The popup is centred on the ball and clamped to stay within the screen width.
                int boxX = MathUtil.min(Platform.getWidth() - boxW, MathUtil.max(0, baseX + halfBar - (boxW >> 1)));
                int boxY = screenY - (textH >> 1) - 3;
                graphics.setColor(0xffa8c8e7);
                graphics.fillRect(boxX, boxY, boxW, boxH);
                graphics.setColor(0x00ffffff);
                graphics.drawLine(boxX - 1, boxY - 2, boxX + boxW, boxY - 2);
                graphics.drawLine(boxX - 1, boxY + boxH + 1, boxX + boxW, boxY + boxH + 1);
                graphics.drawLine(boxX - 2, boxY - 1, boxX - 2, boxY + boxH);
                graphics.drawLine(boxX + boxW + 1, boxY - 1, boxX + boxW + 1, boxY + boxH);
                Platform.drawString(text, boxX + (boxW >> 1), boxY + boxH, 33);
            }
            drawStats(baseX + halfBar, screenY, xVel, yVel, 3);
        }
    }

    private void drawLauncher(Graphics graphics) {
        // The launcher is drawn only while it is still on screen; its sprite alternates every 4
        // ticks.
        boolean blink = offset < ImageBank.getHeight(183) ? true : false;
        drawTiles();
        if (blink == false) {
            return;
        } else {
            int sprite;
            sprite = (Platform.getTick() >> 2 & 1) == 0 ? 183 : 184;
            Platform.drawSprite(sprite, 0, super.height + offset, 36);
            return;
        }
    }

    /**
     * 0 if the peg is above the ball's 335-unit window, 1 if it overlaps, 2 if it is below;
     * drawPegs adds this to the sprite base.
     */
    private int zoneOf(int value) {
        if (value < yPos - 335) {
            return 0;
        }
        if (value < yPos + 335) {
            return 1;
        } else {
            return 2;
        }
    }

    private void drawPegs() {
        int start;
        // start is the world y at the screen bottom; bottom lies one screen plus one peg sprite
        // higher, so partly visible pegs still draw.
        int bottom = (start = -offset * depthScale) - scrollSpeed - depthScale * ImageBank.getHeight(179);
        int firstY;
        // The first grid point is found with the same truncating arithmetic as isInWindow, then
        // the loop steps upward by 6400.
        for (int y = firstY = -1260 - (-1260 - start) / 6400 * 6400; y > bottom; y -= 6400) {
            Platform.drawSprite(177 + zoneOf(y), 0, toScreenY(y), 20);
        }
        int secondY;
        for (int y2 = secondY = -4060 - (-4060 - start) / 6400 * 6400; y2 > bottom; y2 -= 6400) {
            Platform.drawSprite(180 + zoneOf(y2), 240, toScreenY(y2), 24);
        }
    }

    private void drawRope(Graphics graphics, int index) {
        // (angle + 360) / 72 runs from 0 to 10 and tilts each line; the sway adds a vertical bob.
        int ropeY = swayOffset >> 10;
        graphics.drawLine(
                centerX() - 7,
                super.height + ropeY + offset - (10 - index - (angle + 360) / 72),
                centerX() + 7,
                super.height + ropeY + offset - index - (angle + 360) / 72);
    }

    private void drawHud(Graphics graphics) {
        int remaining = 5 - roundCount;
        int shown = state == 4 ? altitude : 0;
        if (flashTicks > 0) {
            shown = bestScore;
        }
        drawFrame(graphics, shown, score, remaining);
        if (offset < ImageBank.getHeight(183)) {
            // Once the sway returns to rest, a new random speed and depth are chosen; it reverses
            // on reaching the limit.
            if (swayOffset >= 0) {
                swayStep = -Platform.randomInt(30, 150);
                swayLimit = -Platform.randomInt(1024, 4096);
            }
            swayOffset += swayStep;
            if (swayOffset <= swayLimit) {
                swayStep = -swayStep;
            }
            graphics.setColor(0xffffffff);
            drawRope(graphics, 0);
            drawRope(graphics, 1);
        }
    }

    @Override
    public final void refresh() {
        // Unlike resetRound, this also clears the high score.
        highScore = 0;
        resetRound();
        state = 0;
    }
}
