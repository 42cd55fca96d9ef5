/*
 * Runs a five-round launch-and-fly game screen: a sprite drops toward a launcher, a timed fire
 * press picks a random launch velocity, and a tick loop flies it with gravity, friction, lift and
 * player-controlled spin until it comes to rest on the floor. Positions and velocities are 8.8
 * fixed-point world values, with 45 world units across the screen width, and toWorld and toScreen
 * convert between world and screen. tick drives a state machine through setState: 0 and 1 idle, 2
 * start, 3 charge, 4 flight, 5 landed and 6 final. paintContent draws the same shared sprite
 * arrays and distances. Each round adds its distance to a running total, and after the fifth
 * landing the totals go to open and the screen stays in state 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RacingScreen extends MenuScreen {

    /**
     * Screen pixels per world unit in 8.8 form, screenWidth*256/45. For example it is 1024 on a
     * 180-pixel-wide screen, so toWorld(10) = 640 and toScreen(640) = 10.
     */
    private static int scaleFactor;
    /**
     * Last pointer X. It is read in setup and on every pointer movement during flight, and it is
     * only consulted on ticks where the pointer moved.
     */
    private static int lastSensor = 0;

    /**
     * Incremented at the end of every tick and never reset here.
     */
    public static int frameCount;

    /** Physics scale factor */
    private static int physicsScale = 50;

    /** Launch ranges per charge level: {velocityX, velocityY, angularVelocity}; consecutive rows bound the random range */
    private static final int[][] trajectoryTable = {
            {makeFixed(8, 0),     makeFixed(1, 500),   makeFixed(5, 0)},
            {makeFixed(11, 500),  makeFixed(-4, 500),  makeFixed(-3, 0)},
            {makeFixed(15, 0),    makeFixed(-6, 0),    makeFixed(-6, 0)},
            {makeFixed(12, 0),    makeFixed(-6, 500),  makeFixed(-8, 0)},
            {makeFixed(7, 0),     makeFixed(-6, 0),    makeFixed(-12, 0)},
            {makeFixed(2, 0),     makeFixed(-5, 0),    makeFixed(-15, 0)},
    };

    /** Horizontal friction applied each physics tick */
    private static final int friction = makeFixed(0, 8);

    private int screenWidth;
    private int screenHeight;
    private int quarterHeight;
    private int halfHeight;
    /**
     * Three quarters down the screen; distance labels sit a fixed number of pixels above it.
     */
    private int groundY;
    /** World Y of the floor */
    private int floorY;
    /** World-Y offset: toWorld(quarterHeight) */
    private int trackOffset;

    /**
     * Image-id sequences loaded by loadSequences. frameSeq maps the flight angle to a lean image in
     * proportion to the angle.
     */
    private byte[] frameSeq;
    private byte[] leftFrames;
    private byte[] rightFrames;
    private byte[] bounceFrames;
    private byte[] landFrames;
    private byte[] flyFrames;
    private byte[] startFrames;
    private byte[] idleFrames;

    private int shadowWidth;
    private int shadowHeight;
    private int animFrame;

    // ---- Runtime state ----
    private int brakeLevel;
    /**
     * Step counter for whichever player sequence the current state plays; setState resets it
     * whenever a new sequence starts.
     */
    private int frameIndex;
    /**
     * Step counter for the target sprite's idle, start or fly sequence. In the charge state it
     * also times the launch, which fires when it reaches 3.
     */
    private int auxIndex;
    private int state;
    /** Horizontal scroll position */
    private int cameraX;
    /** Player's starting world X */
    private int startX;

    /**
     * Each sprite is {world X, world Y, image id} as built by makeSprite; updates write index 2 to
     * change the image.
     */
    private int[] targetPos;
    private int[] playerPos;
    private int[] markerA;
    private int[] markerB;
    private int[] balloonA;
    private int[] balloonB;
    private int[][] scenery;
    private int bestDistance;
    /**
     * setup zeroes it, entering state 2 increments it, and entering state 5 ends the game when it
     * reaches 5.
     */
    private int stage = 1;
    private int currentDistance = 0;
    private int totalDistance = 0;
    /**
     * Millisecond time before which the target's idle cycle pauses. It starts at zero, so the
     * cycle begins at once.
     */
    private long nextIdleTime;
    private int phaseTimer;
    private boolean launched;

    // Physics state (world coordinates)
    private int velocityX;
    /**
     * Negative is upward, because the floor is the largest Y a sprite reaches.
     */
    private int velocityY;
    /**
     * Rotation in 8.8 degrees; during flight it is wrapped to [0, 92160), that is 0 to 360
     * degrees.
     */
    private int angle;
    private int angularVelocity;
    /**
     * Sequence that advanceFrame plays after landing; null keeps a fixed image.
     */
    private byte[] currentFrames;

    /** Landing mark positions (ring buffer) */
    private int[][] trailPoints;
    /**
     * Total landings recorded; it is never capped and is used modulo the buffer length.
     */
    private int trailCount;

    public RacingScreen() {
        super(0);
    }

    @Override
    public final void setup() {
        super.setup();
        screenWidth = Platform.getWidth();
        screenHeight = super.height;
        scaleFactor = (screenWidth << 8) / 45;
        quarterHeight = screenHeight >> 2;
        halfHeight = screenHeight >> 1;
        groundY = (screenHeight * 3) >> 2;
        trackOffset = toWorld(quarterHeight);
        shadowWidth = (ImageBank.getWidth(22) * 3) >> 2;
        shadowHeight = ImageBank.getHeight(22) / 3;
        loadSequences();
        bestDistance = 0;
        currentDistance = 0;
        totalDistance = 0;
        // Zero, so the first fire press (state 2) makes this round 1.
        stage = 0;
        bestDistance = 0;
        resetRound();
        floorY = targetPos[1];
        lastSensor = Platform.getPointerX();
    }

    /**
     * Resets per-round motion, camera, trail and sprites, but keeps the totals and stage; state 1
     * uses it to begin the next round.
     */
    private void resetRound() {
        trailCount = 0;
        trailPoints = new int[10][];
        velocityX = 0;
        velocityY = 0;
        angle = 0;
        angularVelocity = 0;
        cameraX = 0;
        auxIndex = 0;
        frameIndex = 0;
        currentDistance = 0;
        placeSprites();
        initSprites();
    }

    /**
     * Builds every sprite from pixel coordinates and then shifts all Y values down by trackOffset.
     * All sprites except the player go into scenery, which is drawn in one pass.
     */
    private void placeSprites() {
        markerA = makeSprite(0, 15, 46);
        targetPos = makeSprite(-4, 35, 85);
        markerB = makeSprite(130, 15, 92);
        playerPos = makeSprite(37, -133, 60);
        balloonA = makeSprite(0, 15, 91);
        balloonB = makeSprite(0, 15, 91);
        startX = playerPos[0];
        // Balloons start 50 and 100 world units right of the player. tick moves each one 100 units
        // ahead once it falls behind, so they leapfrog at 50-unit spacing.
        balloonA[0] = 50 * 256 + startX;
        balloonB[0] = 100 * 256 + startX;
        scenery = new int[][]{markerA, markerB, balloonA, balloonB, targetPos};
        for (int i = 0; i < scenery.length; i++) {
            scenery[i][1] += trackOffset;
        }
        playerPos[1] += trackOffset;
    }

    /**
     * Stores the state first, then runs its entry actions; entering 5 on the final round re-enters
     * with 6.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                setup();
                break;
            case 1:
                resetRound();
                break;
            case 2:
                frameIndex = 0;
                phaseTimer = 0;
                launched = false;
                targetPos[2] = startFrames[0];
                auxIndex = 0;
                stage++;
                queueCommand(204, 500, false);
                break;
            case 3:
                frameIndex = 0;
                playerPos[2] = landFrames[landFrames.length - 1];
                break;
            case 4:
                animFrame = 89;
                queueCommand(208, 780, false);
                break;
            case 5:
                velocityX = 0;
                velocityY = 0;
                frameIndex = 0;
                // angle is in [0, 360) degrees after flight, and mapping values above 180 to
                // negative gives a signed tilt, e.g. 300 becomes -60.
                int deg = angle >> 8;
                if (deg > 180) deg -= 360;
                // A tilt under 75 degrees counts as flat and over 105 as upside down; the 75 to
                // 105 band picks the right or left sequence by sign.
                if (MathUtil.abs(deg) < 75) { // landed flat
                    currentFrames = null;
                    playerPos[2] = 22;
                } else if (MathUtil.abs(deg) > 105) { // landed upside down
                    currentFrames = null;
                    playerPos[2] = frameSeq[frameSeq.length >> 1];
                } else if (deg > 0) { // landed tilted right
                    currentFrames = rightFrames;
                    playerPos[2] = rightFrames[0];
                } else if (deg < 0) { // landed tilted left
                    currentFrames = leftFrames;
                    playerPos[2] = leftFrames[0];
                }
                totalDistance += currentDistance;
                if (currentDistance > bestDistance) bestDistance = currentDistance;
                // stage reached 1 in the first round, so the fifth landing ends the game.
                if (stage == 5) { // final stage
                    open(0, totalDistance);
                    setState(6);
                }
                break;
        }
    }

    private void loadSequences() {
        frameIndex = 0;
        auxIndex = 0;
        frameSeq = ImageBank.loadBytes(211);
        leftFrames = ImageBank.loadBytes(212);
        rightFrames = ImageBank.loadBytes(213);
        bounceFrames = ImageBank.loadBytes(214);
        landFrames = ImageBank.loadBytes(215);
        flyFrames = ImageBank.loadBytes(216);
        startFrames = ImageBank.loadBytes(217);
        idleFrames = ImageBank.loadBytes(218);
    }

    @Override
    public final void paintContent(Graphics g) {
        // Background image strip drawn in world space, scrolled by cameraX
        drawBackground(g);

        // All sprites scrolled by cameraX, centered with halfScreen
        drawSprites();

        // Distance labels on markers
        int mx = toScreen(markerB[0] - cameraX) + 35;
        int my = groundY - 38;
        Platform.drawString(MenuScreen.formatValue(bestDistance) + "m", mx, my, 33);

        // Distance labels on balloons
        int bx = toScreen(balloonA[0] - cameraX) + 24;
        my = groundY - 25;
        // Shows the balloon's distance from the start in whole world units, e.g. 50 for balloonA
        // at first.
        Platform.drawString(String.valueOf((balloonA[0] - startX) >> 8), bx, my, 33);

        bx = toScreen(balloonB[0] - cameraX) + 24;
        my = groundY - 25;
        Platform.drawString(String.valueOf((balloonB[0] - startX) >> 8), bx, my, 33);

        // Shadow under the player
        if (state == 4) drawShadow(g);

        // Trail
        for (int i = 0; i < MathUtil.min(10, trailCount); i++) {
            drawSprite(trailPoints[i], 3);
        }

        // Speed effect
        if (state == 4 && brakeLevel > 0) drawSpeedEffect(g);

        // Player sprite; anchor changes in flight and after a flat or upside-down landing
        int flip = 36;
        // Passes 6 instead of 36 as the last drawImage argument in flight, or when the landed pose
        // is a fixed image.
        if (state == 4 || (currentFrames == null && (state == 5 || state == 6))) {
            flip = 6;
        }
        drawSprite(playerPos, flip);

        drawDistance(g);

        if (state == 6) drawInfo(g);
    }

    private void drawDistance(Graphics g) {
        // Rounds remaining, e.g. 4 during the first round.
        int index = 5 - stage;
        drawFrame(g, currentDistance, totalDistance, index);
    }

    private void drawSprites() {
        for (int i = 0; i < scenery.length; i++) {
            drawSprite(scenery[i], 36);
        }
    }

    private void drawShadow(Graphics g) {
        int y = playerPos[1];
        // Drawn only in flight and while the player is lower than world Y -3840.
        boolean draw = y > -3840 & (state == 4);
        if (draw) {
            // Grey fades linearly from 255 at Y -3840 to 128 at floorY, so the ellipse darkens as
            // the player nears the floor. It sits on the floor line at the player's X.
            int c = 255 + (y - -3840) * -127 / (floorY - -3840);
            g.setColor(c, c, c);
            g.fillArc(
                    toScreen(playerPos[0] - cameraX),
                    toScreen(floorY) + halfHeight - (shadowHeight >> 1),
                    shadowWidth, shadowHeight, 0, 360);
        }
    }

    private void drawSpeedEffect(Graphics g) {
        int ex = toScreen(playerPos[0] - cameraX);
        int ey = toScreen(playerPos[1]) + halfHeight;
        int ew = ImageBank.getWidth(22) >> 2;

        // Frame 89 / 90 are the effect
        int iw = ImageBank.getWidth(animFrame);
        int ih = ImageBank.getHeight(animFrame);
        // gw pixels are cut from the left, so a larger brakeLevel shows less; e.g. brakeLevel 128
        // on a 40-pixel image leaves the right 20.
        int gw = MathUtil.min(iw, (iw * brakeLevel) >> 8);

        g.setClip(ex + gw - ew, ey, iw - gw, ih);
        Platform.drawSprite(animFrame, ex - ew, ey, 20);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Alternates between images 89 and 90 on each paint.
        animFrame = animFrame == 89 ? 90 : 89;

    }

    private static final int toScreen(int value) {
        // Inverse of toWorld: value*screenWidth/(45*256), truncated by the shift.
        return (value * scaleFactor) >> 16;
    }

    private void drawBackground(Graphics g) {
        // Background scrolls with the camera
        drawSprites(g, -toScreen(cameraX), (screenHeight * 60 / 100), (screenHeight * 70 / 100));
    }

    @Override
    public final void tick() {
        switch (state) {
            case 0:
            case 1:
                // updateIdle still runs once on the tick that enters state 2.
                if (Platform.isFirePressed()) setState(2);
                updateIdle();
                break;
            case 2:
                updateStart();
                break;
            case 3:
                updateCharge();
                break;
            case 4:
                // Steering by keys or by pointer position
                // Right half: spin right; left half: spin left
                int blinkMode = Platform.pointerMoved();
                if (blinkMode != 0) lastSensor = Platform.getPointerX();
                boolean left = Platform.isLeftHeld() || (blinkMode != 0 && lastSensor < Platform.getWidth() >> 1);
                // Each steering tick changes angularVelocity by 20480*physicsScale/1000, which is
                // 1024 (4 degrees) at scale 50. A pointer exactly at the centre steers neither
                // way.
                if (left) angularVelocity -= 20480 * getPhysicsScale() / 1000;
                boolean right = Platform.isRightHeld() || (blinkMode != 0 && lastSensor > Platform.getWidth() >> 1);
                if (right) angularVelocity += 20480 * getPhysicsScale() / 1000;
                updateFlight();
                break;
            case 5:
                advanceFrame();
                // Returning to state 1 starts the next round and keeps the totals and stage.
                if (Platform.isFirePressed()) setState(1);
                break;
            case 6:
                updateScroll();
                advanceFrame();
                break;
        }
        // A balloon more than 3840 world units left of the camera jumps 100 units ahead.
        if (balloonA[0] - cameraX < -3840) balloonA[0] += 100 * 256;
        if (balloonB[0] - cameraX < -3840) balloonB[0] += 100 * 256;
        frameCount++;
        flushPending();
    }

    /**
     * The target loops idleFrames one step per tick and pauses 2 to 5 random seconds after each
     * full cycle. The player's bounceFrames play once per reset of frameIndex.
     */
    private void updateIdle() {
        if (nextIdleTime < System.currentTimeMillis()) {
            auxIndex = (auxIndex + 1) % idleFrames.length;
            targetPos[2] = idleFrames[auxIndex];
            if (auxIndex == idleFrames.length - 1) {
                nextIdleTime = System.currentTimeMillis() + Platform.randomInt(2000, 5000);
            }
        }
        if (frameIndex < bounceFrames.length) {
            playerPos[2] = bounceFrames[frameIndex++];
            if (frameIndex == bounceFrames.length) queueCommand(205, 440, false);
        }
    }

    private void updateStart() {
        // When the player's landFrames end, state 3 begins, whether or not the target's
        // startFrames have finished.
        playerPos[2] = landFrames[frameIndex++];
        if (auxIndex < startFrames.length) targetPos[2] = startFrames[auxIndex++];
        if (frameIndex == landFrames.length) setState(3);
    }

    private void updateCharge() {
        // timer counts down from 12. Moving diff/timer each tick brings the player exactly to
        // targetPos Y, which is floorY, when timer is 1.
        int timer = 12 - phaseTimer;
        if (timer > 0) {
            int a = playerPos[1];
            int b = targetPos[1];
            int diff = b - a;
            int divd = diff / timer;
            playerPos[1] += divd;
        }
        phaseTimer++;
        if (!launched) {
            if (Platform.isFirePressed()) {
                launched = true;
                auxIndex = 0;
            }
        }
        if (launched) {
            if (auxIndex < flyFrames.length) targetPos[2] = flyFrames[auxIndex++];
        }
        // The launch comes on the tick auxIndex reaches 3, the third fly frame after fire. Only
        // timer 1 to 5 (phaseTimer 7 to 11) launches, and timer chooses the table rows.
        if (launched && auxIndex == 3) {
            boolean inRange = timer < 1 + trajectoryTable.length - 1 & timer >= 1;
            if (inRange) startFlight(timer);
        } else if (playerPos[1] >= floorY) {
            playerPos[1] = floorY;
            playerPos[1] = targetPos[1];
            angle = 256 * 90;
            queueCommand(206, 340, false);
            setState(5);
        }
    }

    private void startFlight(int i) {
        // Each value is drawn between rows i-1 and i; e.g. i = 1 gives velocityX between 2048 and
        // 2944. Flight starts at -23 degrees, 9 units above the floor.
        int step = i - 1; // table is 0-indexed
        velocityX = randomRange(trajectoryTable[step][0], trajectoryTable[step + 1][0]);
        velocityY = randomRange(trajectoryTable[step][1], trajectoryTable[step + 1][1]);
        angularVelocity = randomRange(trajectoryTable[step][2], trajectoryTable[step + 1][2]);
        angle = -23 * 256;
        playerPos[2] = frameSeq[0];
        playerPos[1] = floorY - 9 * 256;
        setState(4);
    }

    private void updateFlight() {
        // Friction slows forward movement each frame (scaled by physicsScale)
        velocityX -= scaleByPhysics(friction * velocityX) >> 8;
        // Gravity adds 64 per tick.
        velocityY += scaleByPhysics(128);
        angle += scaleByPhysics(angularVelocity);
        // Adding 360 degrees before the modulo keeps the result non-negative while angle stays
        // above -360 degrees.
        angle = (angle + (90 * 256 * 4)) % (90 * 256 * 4);

        // With 8 frames, 90 degrees (23040) selects index 2.
        int leanSegment = (angle * frameSeq.length / (90 * 256 * 4));
        playerPos[2] = frameSeq[leanSegment];

        // Continue the target's animation during flight
        if (launched & auxIndex < flyFrames.length) {
            targetPos[2] = flyFrames[auxIndex++];
        }

        // Prevent backward movement
        if (velocityX < 0) velocityX = 0;

        // Below 90 deg, boost horizontal speed
        if (angle < 90 * 256) velocityX += scaleByPhysics(21);
        applyWind();

        // Dampen upward velocity above 30% of the screen height, down to zero at 50%
        int highThresh = -toWorld(screenHeight * 30 / 100);
        int lowThresh = -toWorld(screenHeight * 50 / 100);
        if (velocityY < 0 && playerPos[1] < highThresh) {
            velocityY = MathUtil.min(0, lowThresh - playerPos[1]) * velocityY / (lowThresh - highThresh);
        }

        playerPos[0] += scaleByPhysics(velocityX);
        playerPos[1] += scaleByPhysics(velocityY);

        // Tenths of a world unit, e.g. 12.5 units past the start gives 125.
        currentDistance = ((playerPos[0] - startX) * 10) >> 8;
        checkLanding();
        cameraX = 0;
        int x = playerPos[0];
        // Past 22.5 units, half the screen width, the camera keeps the player horizontally
        // centred.
        if (x > 45 * 128) cameraX = x - 45 * 128;
    }

    private void applyWind() {
        brakeLevel = 0;
        // Angular distance from -23 degrees, the launch angle, folded into 0 to 180 degrees.
        int rotAngle = MathUtil.abs(angle + 23 * 256);
        if (rotAngle > (90 * 256 * 2)) rotAngle = MathUtil.abs((90 * 256 * 4) - (rotAngle));
        int top = MathUtil.abs(15 * 256);
        if (rotAngle < top) {
            int dot = MathUtil.abs(playerPos[1] - floorY);
            // Equals 256*(1 + h/28), where h is the height above the floor in world units.
            dot = 256 + (dot << 8) / (28 * 256);
            // Equals 256*(1 - rot/15)/(1 + h/28): 256 when aligned at the floor, 128 when aligned
            // 28 units up.
            brakeLevel = ((top - rotAngle << 8) / top << 8) / dot;
            // Lift: brakeLevel 256 at velocityX 2560 gives ((327680/20)>>8)*3 = 192 upward against
            // gravity's 64.
            velocityY -= ((scaleByPhysics(brakeLevel * velocityX) / 20) >> 8) * 300 / 100;
        }
    }

    private void checkLanding() {
        if (playerPos[1] >= floorY) {
            playerPos[1] = floorY;
            int ptangle = angle >> 8;
            if (ptangle > 180) ptangle -= 360;
            recordTrail();
            if (MathUtil.abs(ptangle) < 75) { // landed flat
                // Keeps 60% of the vertical speed (153/256) and 80% of the horizontal. Spin
                // becomes -4 times the tilt, e.g. 30 degrees gives -120. A rebound weaker than
                // -128 ends the round.
                velocityY = -((velocityY * (153)) >> 8);
                velocityX = (velocityX * (204)) >> 8;
                angularVelocity = ptangle * 36 / -9;
                angle = 0;
                if (velocityY > -128) setState(5);
            } else if (MathUtil.abs(ptangle) > 105) { // landed upside down
                // Keeps half of each speed, and spin becomes 1.8 times the tilt.
                velocityY = -((velocityY * (128)) >> 8);
                velocityX = (velocityX * (128)) >> 8;
                angularVelocity = ptangle * 36 / 20;
                angle = 90 * 256 * 2;
                if (velocityY > -128) setState(5);
            } else setState(5);
            queueCommand(206, 340, false);
        }
    }

    private void recordTrail() {
        // The mark sits at floor level with image 93, and the eleventh landing overwrites the
        // first.
        int[] trailEntry = {playerPos[0], floorY, 93};
        trailPoints[trailCount++ % trailPoints.length] = trailEntry;
    }

    private void advanceFrame() {
        // Steps once per tick and stops on the last frame.
        if (currentFrames != null) {
            if (frameIndex < currentFrames.length - 1) {
                playerPos[2] = currentFrames[++frameIndex];
            }
        }
    }

    private static int getPhysicsScale() {
        return physicsScale;
    }

    private int scaleByPhysics(int input) {
        // physicsScale cancels out, so the result is about half the input for any scale, e.g. 128
        // gives 64.
        int scaled = (int) (((long) getPhysicsScale() * input * 50 / 100 << 8) / physicsScale >> 8);
        return scaled;
    }

    private static int randomRange(int i, int j) {
        // Orders the bounds because table columns can decrease, e.g. velocityY rows go from 384 to
        // -1152.
        return Platform.randomInt(i < j ? i : j, i < j ? j : i);
    }

    private void drawSprite(int[] pointer, int i) {
        // The X is taken relative to the camera, and the Y is offset by halfHeight so world Y 0 is
        // mid-screen; pointer[2] is the image id.
        int sx = toScreen(pointer[0] - cameraX);
        int sy = toScreen(pointer[1]) + halfHeight;
        int anchor = pointer[2];
        Platform.drawSprite(anchor, sx, sy, i);
    }

    private static int[] makeSprite(int x, int y, int imageId) {
        return new int[]{toWorld(x), toWorld(y), imageId};
    }

    /**
     * Converts (major, minor in thousandths) to 8.8 fixed point.
     */
    private static final int makeFixed(int major, int minor) {
        // A negative major flips minor's sign so the whole value is negative, e.g. makeFixed(-4,
        // 500) = -4500*256/1000 = -1152.
        if (major < 0) minor *= -1;
        return ((major * 1000 + minor << 8) / 1000);
    }

    private static final int toWorld(int px) {
        // scaleFactor starts at 0, so this must not run before setup.
        return (px << 16) / scaleFactor;
    }

    @Override
    public final void refresh() {
        // Full restart: setup through state 0, then input is cleared.
        setState(0);
        Platform.resetInput();
    }

}
