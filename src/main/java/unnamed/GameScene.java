/*
 * Runs a physics-driven distance game on a MIDP canvas: the hero gets a velocity, is pulled down
 * by gravity each tick, bounces or stops at ground level and can latch onto passing obstacles,
 * while the camera and score follow how far right it travels. Every moving object is an int array
 * (position and velocity in units with 10 fractional bits, frame set, frame, timing, mode), and
 * allSprites holds them all so that tick moves them and paintContent draws them. Three state
 * numbers, phase, subPhase and speedPhase, each get an entry action through their setter and a
 * per-tick handler in tick. Handlers move the game on by calling those setters again. setup must
 * run first: it fixes the pixel scale and loads the frame tables that every animated sprite
 * indexes into.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * World y grows downward, with ground at -12288 and more negative values higher up, and world y
 * equal to cameraY lands on the screen's bottom edge.
 */
public final class GameScene
        extends MenuScreen {

    private int spriteLeft;
    private int spriteJump;
    private int spriteRun;
    private int spriteFall;
    private int spriteHit;
    private int spriteStar;
    private int spriteCoin;
    private int spriteBird;
    private int spriteDust;
    private int spriteFlag;
    private int spriteSkull;
    private int spriteGem;
    private int spriteBomb;
    private int spriteRock;
    private int spriteRope;
    private int spriteHero;
    private int spriteCloud;
    private int spriteSun;

    /**
     * step uses this as both multiplier and divisor.
     */
    private static int UNIT = 10 * 5;

    private int cameraX;
    private int cameraY;
    /**
     * Holds the very arrays of the named sprite fields and the two pools, so one loop moves them
     * all and one loop draws them all, in this order.
     */
    private int[][] allSprites;
    private int[] heroState;
    private int[] coinState;
    private int[] runnerState;
    private int[] fallState;
    private int[] hitState;
    private int[] jumpState;
    private int[] birdState;

    private int[] skyTiles;
    private int[] groundTiles;
    private int[] hillTiles;
    private int[] cloudTiles;


    /**
     * Five obstacle rows that wrap from one side of the camera to the other; attached and
     * activeObstacle refer to these same rows.
     */
    private int[][] obstacles;
    /**
     * Five block rows that spawnBlock reuses in turn.
     */
    private int[][] blocks;

    /**
     * Grows by one per spawnBlock; modulo 5 picks the next block slot.
     */
    private int spawnCounter;

    private int screenWidth;
    private int screenHeight;
    /**
     * Screen width over 240, with 10 fractional bits: 1024 at 240 pixels wide, 2048 at 480.
     */
    private int scale;

    /**
     * sliderX bounces in 0..100 and sliderY in 0..85; both feed the launch velocity in
     * updateBirdFlight and the HUD gauge.
     */
    private int sliderX;
    private int sliderY;
    private int sliderDX;
    private int sliderDY;

    /**
     * Milliseconds since setup, read at the start of every tick; all animation and spawn times
     * compare against it.
     */
    private int elapsed;
    /**
     * Units with 10 fractional bits in 0..100<<10: full when an obstacle is latched, spent while
     * fire is held in phase 9.
     */
    private int energy;
    /**
     * Starts at 3 and drops by one per launch in updateBirdFlight; updateRope ends the run at
     * zero.
     */
    private int lives;
    /**
     * Count of obstacles currently attached, 0..5.
     */
    private int hitCount;
    private int subPhase;

    /**
     * The obstacles row that was latched first; the hero carries it and every other attached row
     * copies it.
     */
    private int[] activeObstacle;
    /**
     * Parallel to obstacles: true while that row follows activeObstacle.
     */
    private boolean[] attached;

    /**
     * Elapsed time at which maybeRespawnNow next replays the hero animation.
     */
    private int nextSpawn;
    private int score;
    private int phase;
    private long startTime;
    private int bestScore;
    private int speedPhase;

    /**
     * Zero here marks the HUD layout as not yet computed; paintHud fills all these fields on its
     * first call.
     */
    private int panelWidth = 0;    // Ширина экрана
    private int panelHeight;       // Высота экрана
    private int iconSize;          // Ширина картинки
    private int iconH;             // Высота картинки
    private int timerX;
    private int timerLeft;
    private int timerTop;
    private int barY;              // Верхняя координата рамки полоски уровня
    private int barX;
    private int barRight;
    private int barLeft;
    private int barTop;
    private int barW;              // Ширина рамки полоски уровня
    private int barH;              // Высота рамки полоски уровня
    private int barMidY;
    private int gaugeY;            // Верхняя координата датчика угла наклона
    private int gaugeLeft;            // Левая координата датчика угла наклона
    private int gaugeRight;
    private int gaugeW;            // Ширина датчика угла наклона
    private int gaugeH;            // Высота датчика угла наклона
    private int dialX;             // Левая координата циферблата на датчике угла наклона
    private int dialY;             // Верхняя координата циферблата на датчике угла наклона
    private int dialW;             // Ширина циферблата на датчике угла наклона
    private int dialH;             // Высота циферблата на датчике угла наклона
    private int gaugeX;            // Левая координата полоски наклона по шкале
    private int gaugeBase;         // Нижняя координата полоски

    public GameScene() {
        super(3);
    }

    /**
     * Order matters: screen size and scale are needed by toWorld while the level is built, and the
     * frame tables must be loaded before refresh builds sprite arrays that index into them.
     */
    public final void setup() {
        super.setup();

        screenWidth = Platform.getWidth();
        screenHeight = super.height;

        // At 240 pixels wide scale is 1024; at 176 it is (176 << 10) / 240 = 750.
        scale = ((screenWidth << 10) / 240);

        // elapsedMillis counts from here.
        startTime = System.currentTimeMillis();

        loadSpriteTable();
        refresh();
    }

    /**
     * Clears the best score, then starts a new run.
     */
    public final void refresh() {
        bestScore = 0;
        restart();
    }

    /**
     * setPhase(0) must come first, because its initLevel builds jumpState and the other arrays
     * that setSpeedPhase(0) writes into.
     */
    private void restart() {
        setPhase(0);
        setSubPhase(0);
        setSpeedPhase(0);
    }

    /**
     * Runs the entry action for the new phase before storing it, so entry actions still see the
     * old phase; phases 2, 8, 12 and 13 have no entry action.
     */
    private void setPhase(int phase1) {
        switch (phase1) {
            default:
                break;

            case 3:
                playRunAnimation();
                break;

            case 5:
                setHeroIdle();
                break;

            case 7:
                updateHeroAngle();
                break;

            case 16:
                updateHighScore();
                break;

            case 1:
                playFlagAnimation();
                break;

            case 0:
                initLevel();
                break;

            case 4:
                playStartAnimation();
                break;

            case 6:
                glideHero();
                break;

            case 9:
                moveHeroUp();
                break;

            case 10:
                playHitAnimation();
                break;

            case 11:
                startSlider();
                break;

            case 15:
                updateBirdFlight();
                break;

            case 14:
                initCoinLoop();
                break;
        }
        phase = phase1;
    }

    /**
     * Same pattern as setPhase: 1 starts the runner animation, 2 launches fallState, 3 parks it, 0
     * has no entry action.
     */
    private void setSubPhase(int subPhase1) {
        switch (subPhase1) {
            default:
                break;

            case 1:
                runFrames();
                break;

            case 3:
                initFallSetup();
                break;

            case 2:
                initFallFrames();
                break;
        }
        subPhase = subPhase1;
    }

    /**
     * Moves jumpState through four stages: 0 parked below the view, 1 dropping in from above, 2
     * riding on the hero, 3 flying off.
     */
    private void setSpeedPhase(int speedPhase1) {
        switch (speedPhase1) {
            default:
                break;

            case 3:
                initBounceState();
                break;

            case 1:
                initDropState();
                break;

            case 2:
                initLandState();
                break;

            case 0:
                initHiddenState();
                break;
        }
        speedPhase = speedPhase1;
    }

    private void initHiddenState() {
        // A positive y lies below the screen's bottom edge, so jumpState stays out of view while
        // parked.
        jumpState[1] = 0x3c000;
        jumpState[2] = 0;
        jumpState[3] = 0;
    }

    private void initDropState() {
        // Starts one screen height above the camera's bottom edge, which is the top of the view.
        jumpState[1] = -(Platform.getHeight() << 10) + cameraY;
        // The shift binds after the addition, so x is (hero x + 0x3c000) doubled; updateLanding
        // then halves the gap to the hero each tick.
        jumpState[0] = heroState[0] + 0x3c000 << 1;
        jumpState[3] = 0x9000;
        jumpState[2] = 0;
    }

    /**
     * Gives jumpState and the hero the same downward speed, snaps jumpState onto the hero at once
     * through updateFallPhysics and restarts the hero on the spriteRock frames.
     */
    private void initLandState() {
        jumpState[3] = 4915;
        jumpState[2] = 0;
        heroState[3] = 4915;
        updateFallPhysics();
        setAnimMode(jumpState, 2);
        setSpriteFrame(heroState, spriteRock);
        setAnimMode(heroState, 1);
    }

    /**
     * Throws jumpState left and flips its vertical speed at double size: vy 4915 becomes -9830,
     * moving up.
     */
    private void initBounceState() {
        jumpState[2] = -9828;
        jumpState[3] *= -2;
    }

    /**
     * Parks fallState at y 19660, below the bottom edge, with no velocity.
     */
    private void initFallSetup() {
        fallState[1] = 19660;
        fallState[2] = 0;
        fallState[3] = 0;
    }

    /**
     * Launches fallState from the left, moving right and slightly up; updateBird adds gravity to
     * it each tick.
     */
    private void initFallFrames() {
        fallState[0] = 0x1e000;
        fallState[1] = -58982;
        fallState[2] = 22118;
        fallState[3] = -1966;
    }

    private void runFrames() {
        setSpriteFrame(runnerState, spriteFlag);
        setAnimMode(runnerState, 1);
        // A delay of 50 steps the runner frames twice as fast as the default of 100 from newBlock;
        // checkStart waits for this play-once run to end.
        runnerState[8] = 50;
    }

    /**
     * Keeps the higher score, then passes the final score to MenuScreen.open with 3.
     */
    private void updateHighScore() {
        if (score > bestScore)
            bestScore = score;
        open(3, score);
    }

    /**
     * checkIdle moves to phase 15 once this play-once animation stops.
     */
    private void initCoinLoop() {
        setSpriteFrame(hitState, spriteRun);
        setAnimMode(hitState, 1);
    }

    /**
     * Entry to phase 15. It nudges both sliders by a random offset and clamps them, then turns
     * them into the hero's launch velocity: sliderX sets the overall strength and sliderY shifts
     * it from sideways to upward. With sliderX 100 and sliderY 0 the result is vx 61440, vy -8601;
     * with sliderX 100 and sliderY 85 it is vx 19660, vy -61440.
     */
    private void updateBirdFlight() {
        sliderX += Platform.randomInt(-5, 5);
        sliderX = MathUtil.clamp(sliderX, 0, 100);
        sliderY += Platform.randomInt(-5, 5);
        sliderY = MathUtil.clamp(sliderY, 0, 85);
        heroState[2] = 19660
                + ((41780 * sliderX) / 100) * (85 - sliderY) / 85;
        heroState[3] = -8601
                + ((-52839 * sliderX) / 100) * sliderY / 85;
        // Puts the hero above the ground line of -12288, so the next updateMove does not treat it
        // as grounded.
        heroState[1] = -24576;
        spawnBlock();
        setSpriteFrame(heroState, spriteBomb);
        // Every launch costs one life; updateRope checks the count after the hero stops.
        lives--;
        queueCommand(206, 340, false);
    }

    /**
     * Starts sliderX full and sliderY at zero, with steps of 10; phase 13 then bounces sliderY,
     * and after fire phase 12 bounces sliderX.
     */
    private void startSlider() {
        sliderX = 100;
        sliderY = 0;
        sliderDX = 10;
        sliderDY = 10;
        setSpriteFrame(hitState, spriteFall);
        setAnimMode(hitState, 1);
    }

    /**
     * Places hitState 0x1e000 right of the hero, looping spriteHit and moving left at 4915 per
     * tick until updateFlagMove catches it at the hero.
     */
    private void playHitAnimation() {
        hitState[0] = heroState[0] + 0x1e000;
        setSpriteFrame(hitState, spriteHit);
        setAnimMode(hitState, 2);
        hitState[2] = -4915;
    }

    /**
     * Entry to phase 9 after checkObstacleHit. The obstacle takes the hero's position, the hero's
     * vx becomes the obstacle's vx plus a quarter of its own, its vy is halved, and both then
     * share one velocity. Example: obstacle vx 6000, hero vx 20000 and vy 8000 give vx 11000 and
     * vy 4000.
     */
    private void moveHeroUp() {
        activeObstacle[0] = heroState[0];
        activeObstacle[1] = heroState[1];
        heroState[2] = activeObstacle[2] + (heroState[2] >> 2);
        heroState[3] = heroState[3] >> 1;
        activeObstacle[2] = heroState[2];
        activeObstacle[3] = heroState[3];
        setSpriteFrame(heroState, spriteRock);
        setAnimMode(heroState, 1);
        // Stops the obstacle's animation on frame 0; updateCollect restarts it while fire is held.
        activeObstacle[7] = 0;
        activeObstacle[10] = 0;
        // Energy starts full for each new latch.
        energy = 100 << 10;
    }

    /**
     * Picks the frame from the current velocity and stops the frame timer, so in phase 6 only
     * updateHeroSprite chooses the hero's frames.
     */
    private void glideHero() {
        setSpriteFrame(heroState, spriteBomb);
        updateHeroSprite();
        heroState[10] = 0;
    }

    /**
     * Entry to phase 7 after a slow landing: the hero stops dead at ground height and a block is
     * dropped.
     */
    private void updateHeroAngle() {
        heroState[2] = 0;
        heroState[3] = 0;
        heroState[1] = -12288;
        setSpriteFrame(heroState, spriteCloud);
        setAnimMode(heroState, 1);
        spawnBlock();
    }

    private void setHeroIdle() {
        // Sets the frame set without resetting the frame index, so the hero keeps its current
        // frame number; mode 0 stops timed stepping.
        heroState[6] = spriteBomb;
        heroState[10] = 0;
        heroState[2] = 2949;
        heroState[3] = 5160;
    }

    private void playRunAnimation() {
        setSpriteFrame(coinState, spriteSkull);
        setAnimMode(coinState, 1);
    }

    private void playStartAnimation() {
        // In phase 4 nothing else moves the hero, so it drifts right at 1474 per tick until phase
        // 5.
        heroState[2] = 1474;
        setSpriteFrame(heroState, spriteRope);
        setAnimMode(heroState, 1);
        queueCommand(206, 340, false);
    }

    private void playFlagAnimation() {
        // Same x where updateStart stops sliding the coin, so it also lands there when fire skips
        // the slide.
        coinState[0] = 68812;
        setSpriteFrame(coinState, spriteCoin);
        setAnimMode(coinState, 1);
        setAnimMode(runnerState, 1);
    }

    private static void setSpriteFrame(int[] sprite, int frameSet) {
        sprite[6] = frameSet;
        // Switching frame set always restarts at frame 0, since the old index could lie past the
        // new set's end.
        sprite[7] = 0;
    }

    private void initLevel() {
        attached = new boolean[5];
        for (int i = 0; i < attached.length; i++)
            attached[i] = false;

        activeObstacle = null;
        hitCount = 0;
        energy = 0;
        lives = 3;
        spawnCounter = 0;
        // Zeroed before loadLevelArrays, because placeObstacle positions obstacles relative to
        // cameraX.
        cameraY = cameraX = 0;
        score = 0;
        loadLevelArrays();
        setAnimMode(coinState, 2);
        // The next hero replay comes 2000 to 6000 ms after now.
        nextSpawn = elapsed + Platform.randomInt(2000, 6000);
        initSprites();
    }


    /**
     * Frame tables by id, in load order; each row lists per-frame values that are passed to
     * Platform.drawSprite and ImageBank.
     */
    private short[][] frameData;

    /**
     * Appends one table and returns its index, growing the array by one on each call, so the first
     * call returns 0. Bytes are read unsigned, so every entry is 0..255.
     */
    private int loadFrames(byte[] data) {
        if (frameData == null)
            frameData = new short[0][];
        int frameId = frameData.length;
        short[][] grow = new short[frameId + 1][];
        System.arraycopy(frameData, 0, grow, 0, frameId);
        frameData = grow;
        short[] f = new short[data.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (short) (data[i] & 0xff);
        }
        frameData[frameId] = f;
        return frameId;
    }

    private void loadSpriteTable() {
        // The call order fixes each id: 0 for spriteLeft, counting up to 17 for spriteSun.
        spriteLeft = loadFrames(ImageBank.loadBytes(219));
        spriteJump = loadFrames(ImageBank.loadBytes(220));
        spriteRun = loadFrames(ImageBank.loadBytes(221));
        spriteFall = loadFrames(ImageBank.loadBytes(222));
        spriteHit = loadFrames(ImageBank.loadBytes(223));
        spriteStar = loadFrames(ImageBank.loadBytes(224));
        spriteCoin = loadFrames(ImageBank.loadBytes(225));
        spriteBird = loadFrames(ImageBank.loadBytes(226));
        spriteDust = loadFrames(ImageBank.loadBytes(227));
        spriteFlag = loadFrames(ImageBank.loadBytes(228));
        spriteSkull = loadFrames(ImageBank.loadBytes(229));
        spriteGem = loadFrames(ImageBank.loadBytes(230));
        spriteBomb = loadFrames(ImageBank.loadBytes(231));
        spriteRock = loadFrames(ImageBank.loadBytes(232));
        spriteRope = loadFrames(ImageBank.loadBytes(233));
        spriteHero = loadFrames(ImageBank.loadBytes(234));
        spriteCloud = loadFrames(ImageBank.loadBytes(235));
        spriteSun = loadFrames(ImageBank.loadBytes(236));
    }

    private void loadLevelArrays() {
        // Static sprites take an ImageBank id directly; animated ones created below take a
        // frame-set id.
        groundTiles = newSprite(47, -14745, 0);
        skyTiles = newSprite(48, -14745, -167116);
        hillTiles = newSprite(46, 0, -22118);
        cloudTiles = newSprite(152, 186777, -34406);
        runnerState = newBlock(spriteBird, 0, 0x1b000, -24576);
        // Replaces the default anchor of 36 from newBlock for the runner.
        runnerState[5] = 40;
        birdState = newSprite(151, 221184, -2457);
        heroState = newBlock(spriteHero, 0, 103219, -167116);
        coinState = newBlock(spriteStar, 0, 0, -167116);
        jumpState = newBlock(spriteJump, 0, -245760, -12288);
        hitState = newBlock(spriteHit, 0, -245760, -12288);
        fallState = newBlock(spriteDust, 0, -245760, -12288);
        obstacles = new int[5][];      // [5 obstacles]
        // Each obstacle loops its animation (mode 2) and is first placed left of the camera by
        // placeObstacle with true.
        for (int i = 0; i < 5; i++) {
            int[] obstacleRow = newBlock(spriteLeft, 2, -245760, -12288);
            placeObstacle(obstacleRow, true);
            obstacles[i] = obstacleRow;
        }
        blocks = new int[5][];        // [5 blocks]
        for (int i = 0; i < 5; i++) {
            // Blocks stay stopped, 2 scaled pixels below the ground line, until spawnBlock moves
            // one and plays it.
            int[] blockRow = newBlock(spriteGem, 0, -245760, -12288 + toWorld(2));
            blocks[i] = blockRow;
        }

        allSprites = new int[][]{
                obstacles[0], obstacles[1], obstacles[2], obstacles[3], obstacles[4], hillTiles, skyTiles, cloudTiles, birdState, coinState,
                runnerState, groundTiles, jumpState, hitState, fallState, heroState, blocks[0], blocks[1], blocks[2], blocks[3],
                blocks[4]
        };
    }


    public final void paintContent(Graphics g) {
        // Background first, then all sprites, then the HUD on top.
        paintBackground(g);
        paintSprites();
        paintHud(g);
    }

    private final void paintHud(Graphics g) {
        if (panelWidth == 0) {
            panelWidth = Platform.getWidth();
            panelHeight = Platform.getHeight();

            iconSize = ImageBank.getWidth(153);
            iconH = ImageBank.getHeight(153);

            barY = 3;
            barRight = panelWidth - 15 - iconSize;

            barLeft = panelWidth - 15 - iconSize - 1;

            barTop = barY - 1;
            barW = iconSize + 1;
            barH = iconH + 1;

            barMidY = 15 + iconSize + 5 ;
            barX = panelWidth * 36 / 100;
            timerX = panelWidth - 4;

            timerLeft = barRight - 9;
            timerTop = barY - 1;

            gaugeW = ImageBank.getWidth(157);
            gaugeH = ImageBank.getHeight(157);
            gaugeY = height - 12 - gaugeH;
            gaugeLeft = 117 - gaugeW;
            gaugeRight = 117 - gaugeW - 1;
            gaugeBase = height - 12;
            gaugeX = 117 - gaugeW;

            dialX = 138 - ImageBank.getWidth(156) * 95 / 100;
            dialY = gaugeY + ImageBank.getWidth(156) * 5 / 100;
            dialW = ImageBank.getWidth(156) * 2 * 95 / 100;
            dialH = ImageBank.getHeight(156) * 2 * 95 / 100;
        }
        drawEdges(g, barX, barMidY);
        g.setColor(991812);
        g.drawRect(barLeft, barTop, barW, barH);

        if (hitCount > 0 && energy > 0) {
            // Energy of full 100<<10 fills the whole icon width; with iconSize 40 and energy 51200
            // the width is 40 * 51200 / 100 >> 10 = 20.
            int clipW = iconSize * energy / 100 >> 10;
            // The clip ends at the bar's right end and starts clipW left of it, so the bar empties
            // from the left as energy drops.
            g.setClip(panelWidth - 15 - clipW, barY, clipW, iconH);
            Platform.drawSprite(153, barRight, barY, 20);
            // Restores the full-screen clip so later drawing is not cut.
            g.setClip(0, 0, panelWidth, panelHeight);
        }
        Platform.drawString(MenuScreen.formatValue(score), 4, super.textY, 20);
        Platform.drawString(String.valueOf(hitCount), timerX, super.textY, 24);
        Platform.drawSprite(154, timerLeft, timerTop, 20);
        drawRating(lives);
        // The gauge shows only while a slider is moving.
        if (phase == 12 || phase == 13) {
            // The clip's top rises with sliderX: at 50 it sits half the gauge height above
            // gaugeBase, so the lower half of the sprite shows.
            g.setClip(gaugeX, gaugeBase - gaugeH * sliderX / 100, gaugeW, gaugeH);
            Platform.drawSprite(
                    157, gaugeLeft, gaugeY, 20
            );
            g.setClip(0, 0, panelWidth, panelHeight);
            g.setColor(13668950);
            g.drawRect(gaugeRight, gaugeY, gaugeW, gaugeH);
            g.setColor(0);
            Platform.drawSprite(156, 138, gaugeY, 20);
            // fillArc angles are in degrees, so a 5-degree wedge starting at sliderY, which stays
            // within 0..85, marks the current angle on the dial.
            g.fillArc(
                    dialX, dialY, dialW, dialH,
                    sliderY >= 0 ? sliderY : 0, 5
            );
        }
        if (phase == 16) {
            drawInfo(g);
        }
    }

    private void paintBackground(Graphics g) {
        // Lowers the background base as the camera rises: cameraY -51200 adds 50 pixels.
        int baseY = super.height * 75 / 100 - (cameraY >> 10);
        drawSprites(g, -toScreenX(cameraX), baseY, baseY + screenHeight * 10 / 100);
    }

    private void paintSprites() {
        for (int i = 0; i < allSprites.length; i++) {
            int[] sprite = allSprites[i];
            // Both axes go through toScreenX, so world units scale the same way vertically; adding
            // screenHeight puts world y equal to cameraY on the bottom edge.
            int sx = toScreenX(sprite[0] - cameraX);
            int sy = toScreenX(sprite[1] - cameraY) + screenHeight;
            int depth = sprite[5];
            int id;

            // Static sprites keep the image id in slot 6; animated ones look it up through their
            // frame set and frame.
            if (sprite[4] == 1) {
                id = sprite[6];
            } else {
                int frameSet = sprite[6];
                int frameIndex = sprite[7];
                id = frameData[frameSet][frameIndex];
            }
            if (id != -1)
                Platform.drawSprite(id, sx, sy, depth);
        }
    }


    /**
     * The switches read their fields one after another, so a change made by an earlier switch,
     * such as updateBird setting phase 6, is already handled by a later switch in the same tick.
     * After the three handlers every sprite moves and animates, then the camera follows.
     */
    public final void tick() {
        // Read once per tick so every handler below uses the same time.
        elapsed = elapsedMillis();

        switch (subPhase) {
            case 1:
                checkStart();
                break;

            case 2:
                updateBird();
                break;

            default:
                break;
        }
        switch (phase) {
            case 0:
                updateStart();
                break;

            case 1:
                updateWait();
                break;

            case 2:
                updateAir();
                break;

            case 15:
                updateHit();
                updateMove();
                break;

            case 16:
                updateEnding();
                break;

            case 3:
                checkRunEnd();
                break;

            case 10:
                updateFlagMove();
                break;

            case 11:
                checkFlag();
                break;

            case 12:
                updateSliderX();
                break;

            case 13:
                updateSliderY();
                break;

            case 14:
                checkIdle();
                break;

            case 9:
                updateCollect();
                break;

            case 7:
                updateRope();
                break;

            case 4:
                checkCoin();
                checkGround();
                break;

            case 5:
                updateMove();
                checkGround();
                break;

            case 6:
                updateMove();
                break;
        }
        switch (speedPhase) {
            case 2:
                updateFallPhysics();
                break;

            case 1:
                updateLanding();
                break;

            case 3:
                checkJumpDone();
                break;

        }
        updateObstacles();
        updateCamera();
        flushPending();
    }

    private void checkJumpDone() {
        // Once jumpState is two screen heights above the ground line it is parked again.
        if (jumpState[1] < -2 * (super.height << 10))
            setSpeedPhase(0);
    }

    /**
     * Keeps jumpState sitting on the hero, its bottom at the hero frame's top and 20 scaled pixels
     * to the left, and quarters the hero's vx every tick of the ride. A latched obstacle ends the
     * ride with speedPhase 3, and so does jumpState sinking below -233472, which also switches the
     * hero to phase 6.
     */
    private void updateFallPhysics() {
        jumpState[1] = heroState[1] - toWorld(ImageBank.getHeight(frameSize(heroState)));
        jumpState[0] = (heroState[0] - toWorld(20));
        heroState[2] /= 4;
        if (checkObstacleHit()) {
            setSpeedPhase(3);
            return;
        }
        if (jumpState[1] > -233472) {
            setPhase(6);
            setSpeedPhase(3);
        }
    }


    private void updateLanding() {
        // The shift applies to the whole sum, so x moves halfway toward 20 scaled pixels right of
        // the hero each tick: a target of 100000 and a current x of 140000 give 120000.
        jumpState[0] = heroState[0] + toWorld(20) + jumpState[0] >> 1;
        // Dropping in during phase 9 releases every latched obstacle.
        if (phase == 9)
            clearObstacles();
        // Switches to riding once jumpState's y plus the world height of image 139 passes the
        // hero's y.
        if (jumpState[1] + toWorld(ImageBank.getHeight(139)) > heroState[1]) {
            setSpeedPhase(2);
            // Phase 8 has no entry action or tick handler, so meanwhile only speedPhase 2 and
            // plain sprite motion act on the hero.
            setPhase(8);
        }
    }

    private void checkStart() {
        // Waits for the runner's play-once animation to stop, then queues command 208 with 780 and
        // launches fallState.
        if (runnerState[10] == 0) {
            queueCommand(208, 780, false);
            setSubPhase(2);
        }
    }


    private void updateBird() {
        // Gravity of 2457 per tick.
        fallState[3] += 2457;

        // Below 19660 fallState is parked.
        if (fallState[1] > 19660)
            setSubPhase(3);
        // Touching the hero in phase 5 relaunches it: the vertical gap, jittered by up to the
        // hero's vy, gives two ratios in 1/1024 units, each scaling a range of 41779 that is added
        // to vx from 19660 and taken from vy from -8601.
        if (overlaps(heroState, fallState) && phase == 5) {
            int dy = heroState[1] - fallState[1];
            dy += Platform.randomInt(-heroState[3], heroState[3]);
            int ratioX = ((29491 - MathUtil.sqrt(dy)) << 10) / 29491;
            heroState[2] = 19660 + (ratioX * 41779 >> 10);
            int ratioY = (MathUtil.sqrt(29491 - dy) << 10) / 58982;
            heroState[3] = -8601 - (ratioY * 41779 >> 10);
            setPhase(6);
        }
    }

    private void checkIdle() {
        // Moves to phase 15 once the play-once spriteRun animation stops.
        if (hitState[10] == 0)
            setPhase(15);
    }


    /**
     * After the spriteRun animation stops, hitState loops spriteHit and runs left at 39321 per
     * tick; once it is 0x3c000 left of cameraX it stops and the hero goes to phase 6.
     */
    private void updateHit() {
        if (hitState[6] == spriteRun && hitState[10] == 0) {
            setSpriteFrame(hitState, spriteHit);
            setAnimMode(hitState, 2);
            hitState[2] = -39321;
        }
        if (hitState[0] < cameraX - 0x3c000) {
            hitState[2] = 0;
            setPhase(6);
        }
    }


    /**
     * Bounces sliderX between 0 and 100: at 95 with step 10 it reaches 105, is clamped to 100 and
     * the step turns to -10. Fire keeps the value and moves on to phase 14.
     */
    private void updateSliderX() {
        sliderX += sliderDX;

        if (sliderX > 100) {
            sliderX = 100;
            sliderDX *= -1;
        } else if (sliderX < 0) {
            sliderX = 0;
            sliderDX *= -1;
        }
        if (Platform.isFirePressed())
            setPhase(14);
    }


    /**
     * Same bounce for sliderY within 0..85; fire moves to phase 12 to set sliderX.
     */
    private void updateSliderY() {
        sliderY += sliderDY;

        if (sliderY > 85) {
            sliderY = 85;
            sliderDY *= -1;
        } else if (sliderY < 0) {
            sliderY = 0;
            sliderDY *= -1;
        }
        if (Platform.isFirePressed())
            setPhase(12);
    }

    private void checkFlag() {
        // Starts the sliderY stage once the play-once spriteFall animation stops.
        if (hitState[10] == 0)
            setPhase(13);
    }


    /**
     * Ends when hitState reaches the hero from the right, or when fire skips the wait; either way
     * it snaps to the hero.
     */
    private void updateFlagMove() {
        if (hitState[0] <= heroState[0] ||
                Platform.isFirePressed()) {

            hitState[0] = heroState[0];
            hitState[2] = 0;
            setPhase(11);
        }
    }

    private void updateEnding() {
        updateScroll();
    }

    /**
     * Runs on the first tick of phase 7: the hero loops spriteSun at 200 per frame, then the run
     * ends in phase 16 if no lives are left or the hero lies at or left of 179404, and otherwise
     * another launch starts in phase 10.
     */
    private void updateRope() {
        setSpriteFrame(heroState, spriteSun);
        setAnimMode(heroState, 2);
        heroState[8] = 200;
        setPhase(lives <= 0 || heroState[0] <= 179404 ? 16 : 10);
    }


    private void checkRunEnd() {
        // Phase 4 starts once the coin's animation reaches frame 2.
        if (coinState[7] == 2)
            setPhase(4);
    }

    private void checkCoin() {
        // Phase 5 starts once the coin's play-once animation stops.
        if (coinState[10] == 0)
            setPhase(5);
    }


    private void checkGround() {
        // subPhase is set back to 0 only by restart, so fire starts subPhase 1 at most once per
        // run.
        if (subPhase == 0 && Platform.isFirePressed())
            setSubPhase(1);
    }


    /**
     * Shared flight step: a drag of 122 on vx, floored at 0, and gravity of 1966 per tick, halved
     * in phase 5.
     */
    private void updateMove() {
        updateHeroSprite();
        heroState[2] -= 122;
        if (heroState[2] < 0)
            heroState[2] = 0;
        heroState[3] += phase != 5 ? 1966 : 983;
        // Rising above -368640 while jumpState is parked calls it in and skips the ground check
        // for this tick.
        if (heroState[1] < -368640 && speedPhase == 0) {
            setSpeedPhase(1);
            return;
        }
        // Ground contact clamps y to the ground line before the speed and position tests.
        if (heroState[1] > -12288) {
            heroState[1] = -12288;

            int hillWidth = ImageBank.getWidth(151);
            int heroX = toScreenX(heroState[0]);
            int hillX = toScreenX(birdState[0]);
            // A grounded hero with vx of 4915 or less stops: phase 7.
            if (heroState[2] <= 4915) {
                queueCommand(206, 340, false);
                setPhase(7);
                return;
            }
            // From one image-135 width before the birdState image up to its middle, the hero rolls
            // on with 4300 more vx and no vertical speed. From the middle up to four fifths of its
            // width, widened by the current speed in pixels, it gains 8601 vx and is thrown up
            // with a random vy between -8601 and -vx/2.
            if (heroX > hillX - ImageBank.getWidth(135) && heroX < hillX + (hillWidth >> 1)) {
                heroState[2] += 4300;
                heroState[3] = 0;
                heroState[7] = 2;
            } else if (heroX >= hillX + (hillWidth >> 1) && heroX < hillX + hillWidth * 4 / 5 + toScreenX(heroState[2])) {
                heroState[2] += 8601;
                heroState[3] = Platform.randomInt(-8601, -(heroState[2] >> 1));
                heroState[7] = 1;
                queueCommand(206, 340, false);
            } else {
                heroState[2] /= 2;
                heroState[3] /= -2;
                queueCommand(206, 340, false);
                spawnBlock();
            }
        } else if (subPhase == 3) {
            checkObstacleHit();
        }
    }

    /**
     * Picks frame 0..5 from velocity, tested top to bottom, with positive vy meaning falling.
     * Examples: vx 5000 and vy 13000 give 5, vx 20000 and vy 0 give 2, vx 5000 and vy -10000 give
     * 0. The last test always holds when it is reached, so every velocity sets a frame.
     */
    private void updateHeroSprite() {
        int vx = heroState[2];
        int vy = heroState[3];
        if (vx < 9830 && vy > 12288)
            heroState[7] = 5;
        else if (vx < 9830 && vy > 7372)
            heroState[7] = 4;
        else if (vy > 2457)
            heroState[7] = 3;
        else if (vy > -2457)
            heroState[7] = 2;
        else if (vx > 9830 || vy > -7372)
            heroState[7] = 1;
        else if (vx <= 9830)
            heroState[7] = 0;
    }


    /**
     * Takes the blocks in turn, 0 to 4 then 0 again, puts the next one a quarter of image 149's
     * width left of the hero and plays its frames once; its y stays where loadLevelArrays put it.
     */
    private void spawnBlock() {
        int index = spawnCounter++ % 5;
        int[] block = blocks[index];
        block[0] = heroState[0] - toWorld(ImageBank.getWidth(149) >> 2);
        block[7] = 0;
        block[10] = 1;
    }


    /**
     * Only obstacles with vy 0 qualify, which placeObstacle guarantees; released ones keep a
     * nonzero vy until they are placed again. The first match in index order is latched, counted
     * as hitCount 1, and switches to phase 9.
     */
    private boolean checkObstacleHit() {
        for (int i = 0; i < obstacles.length; i++) {
            int[] obstacle = obstacles[i];
            if (overlaps(heroState, obstacle) && obstacle[3] == 0) {
                activeObstacle = obstacle;
                attached[i] = true;
                hitCount = 1;
                setPhase(9);
                return true;
            }
        }
        return false;
    }


    private void updateCollect() {
        // Rising too high while jumpState is parked calls it in.
        if (speedPhase == 0 && heroState[1] < -368640)
            setSpeedPhase(1);
        // Near the ground every obstacle is released and the hero flies on in phase 6.
        if (heroState[1] > -3686) {
            clearObstacles();
            heroState[3] = 0;
            setPhase(6);
            return;
        }
        // Half-extents are 37.5% of image 98's world size; an unattached obstacle whose position
        // lies strictly inside this box around the active one is picked up.
        int halfW = toWorld(ImageBank.getWidth(98)) * 75 / 200;
        int halfH = toWorld(ImageBank.getHeight(98)) * 75 / 200;
        for (int idx = 0; idx < 5; idx++) {
            int[] obstacle = obstacles[idx];

            if (attached[idx])
                continue;
            if (
                    obstacle[0] <= activeObstacle[0] - halfW || obstacle[0] >= activeObstacle[0] + halfW ||
                            obstacle[1] <= activeObstacle[1] - halfH || obstacle[1] >= activeObstacle[1] + halfH
            ) {
                continue;
            }
            // Running mean that counts each pickup as full energy: energy 51200 with hitCount 1
            // becomes (51200 + 102400) / 2 = 76800.
            energy = ((energy * hitCount) + (100 << 10)) / (hitCount + 1);
            hitCount++;
            attached[idx] = true;
        }
        // vx loses 442 per tick but stays within 9830..25600; vy gains 442, and once it exceeds
        // 442 each attached obstacle adds more speed in both directions.
        heroState[2] -= 442;
        if (heroState[2] < 9830)
            heroState[2] = 9830;
        else if (heroState[2] > 25600)
            heroState[2] = 25600;
        heroState[3] += 442;
        if (heroState[3] > 442) {
            heroState[2] += 196 * hitCount + 540;
            heroState[3] += 49 * hitCount;
        }
        // Holding fire spends (6 - hitCount) << 10 energy per tick, so one obstacle empties full
        // energy in 20 ticks and five take 100, and it adds a random boost sized by height.
        if (Platform.isFireHeld() && energy > 0) {
            energy -= (6 - hitCount) << 10;
            heroState[2] += 565 + Platform.randomInt(0, (860 + 24 * hitCount) * ((heroState[1] - -3686) >> 10) / 272);
            heroState[3] += -614 + Platform.randomInt(0, (1474 + 73 * hitCount) * ((heroState[1] - -3686) >> 10) / 272);
            if (activeObstacle[10] == 0) {
                activeObstacle[7] = 0;
                activeObstacle[10] = 1;
            }
        }
        // The active obstacle rides 8 scaled pixels right of the hero with its bottom 4 pixels
        // below the hero frame's top; each attached row, the active one included, then copies all
        // of its fields.
        activeObstacle[0] = heroState[0] + toWorld(8);
        activeObstacle[1] = heroState[1] - toWorld(ImageBank.getHeight(frameSize(heroState)) - 4);
        activeObstacle[2] = heroState[2];
        activeObstacle[3] = heroState[3];
        for (int slot = 0; slot < 5; slot++) {
            if (attached[slot])
                System.arraycopy(activeObstacle, 0, obstacles[slot], 0, activeObstacle.length);
        }
    }

    /**
     * Releases every attached obstacle with a random rightward speed and an upward vy of
     * 8601..12901, looping its animation; the nonzero vy keeps checkObstacleHit from latching it
     * again until placeObstacle resets it.
     */
    private void clearObstacles() {
        hitCount = 0;
        energy = 0;
        for (int i = 0; i < 5; i++) {
            if (attached[i]) {
                int[] obstacle = obstacles[i];
                obstacle[2] = Platform.randomInt(8601, 12901);
                obstacle[3] = -Platform.randomInt(8601, 12901);
                obstacle[10] = 2;
                attached[i] = false;
            }
        }
    }


    /**
     * Moves every sprite by its velocity through step and advances the frames of animated ones.
     */
    private void updateObstacles() {
        for (int i = 0; i < allSprites.length; i++) {
            int[] sprite = allSprites[i];
            sprite[0] += step(sprite[2]);
            sprite[1] += step(sprite[3]);
            if (sprite[4] == 0)
                advanceFrame(sprite);
        }
        // Once birdState's right edge leaves the left of the screen, it jumps ahead by a random
        // 0x78000..737280.
        if (toScreenX(birdState[0] - cameraX) + ImageBank.getWidth(birdState[6]) < 0)
            birdState[0] += Platform.randomInt(0x78000, 737280);

        // Obstacles wrap around the view: one more than 270336 right of the camera and faster than
        // the hero is moved to the left side, and one more than 36864 left of it and slower is
        // moved to the right side.
        for (int obstacleIdx = 0; obstacleIdx < obstacles.length; obstacleIdx++) {
            int[] obstacle = obstacles[obstacleIdx];
            if (obstacle[0] > 270336 + cameraX && obstacle[2] > heroState[2])
                placeObstacle(obstacle, true);
            else
            if (obstacle[0] < -36864 + cameraX && obstacle[2] < heroState[2])
                placeObstacle(obstacle, false);
        }
    }

    private void updateCamera() {
        int heroX = heroState[0];

        // Following starts once the hero passes 159744: a lead over 159744 snaps the camera, and a
        // lead between 0x1e000 and that creeps it 7372 per tick.
        if (heroX > 159744) {
            if (heroX - cameraX > 159744)
                cameraX = heroX - 159744;
            else if (heroX - cameraX > 0x1e000)
                cameraX += 7372;
            // Whole units travelled from the hero's start x of 103219, times 640/240: 240 units
            // give a score of 640.
            score = (heroState[0] - 103219 >> 10) * 10 * 64 / 240;
        }
        int heroY = heroState[1];
        // Vertical follow starts above 65% of a screen height: at height 320 the limit is -212992,
        // and a hero at -262144 gives cameraY -49152.
        int limit = -(super.height << 10) * 65 / 100;
        cameraY = heroY < limit ? heroY - limit : 0;
    }

    /**
     * true places the obstacle between 282624 and 36864 left of the camera, false between 270336
     * and 491520 right of it; height and vx are random too, and vy 0 marks it free to latch.
     */
    private void placeObstacle(int[] obstacle, boolean ahead) {
        int minX, maxX;
        if (ahead) {
            minX = -282624;
            maxX = -36864;
        } else {
            minX = 270336;
            maxX = 491520;
        }
        obstacle[0] = cameraX + Platform.randomInt(minX, maxX);
        obstacle[1] = Platform.randomInt(-233472, -184320);
        obstacle[2] = Platform.randomInt(3686, 8601);
        obstacle[3] = 0;
    }


    private int elapsedMillis() {
        // Milliseconds since setup, cast to int.
        return (int) (System.currentTimeMillis() - startTime);
    }


    /**
     * Slides the coin right by 2949 per tick until it reaches 68812, then phase 1; fire skips the
     * slide.
     */
    private void updateStart() {
        maybeRespawnNow();
        if (coinState[0] < 68812)
            coinState[0] += 2949;
        else
            setPhase(1);
        if (Platform.isFirePressed())
            setPhase(1);
    }

    /**
     * Both play-once animations started on entry to phase 1 must stop before phase 2.
     */
    private void updateWait() {
        maybeRespawnNow();
        if (coinState[10] == 0 && runnerState[10] == 0)
            setPhase(2);
    }


    private void updateAir() {
        maybeRespawnNow();
        if (Platform.isFirePressed())
            setPhase(3);
    }

    /**
     * When nextSpawn passes, picks a new time 2000..6000 ahead and replays the hero's current
     * frame set once, from frame 0.
     */
    private void maybeRespawnNow() {
        if (nextSpawn < elapsed) {
            nextSpawn = elapsed + Platform.randomInt(2000, 6000);
            heroState[7] = 0;
            setAnimMode(heroState, 1);
        }
    }


    /**
     * Keeps the current frame and schedules the first step one delay from now; call setSpriteFrame
     * first to restart from frame 0.
     */
    private void setAnimMode(int[] sprite, int mode) {
        sprite[10] = mode;
        sprite[9] = elapsed + sprite[8];
    }


    /**
     * Steps at most one frame per call. The next time moves on by the delay but never stays behind
     * elapsed, so a late tick causes no burst of catch-up steps: delay 100, next 1000 and elapsed
     * 1350 give next 1350. Past the last frame, mode 2 wraps to 0, while mode 1 holds the last
     * frame and stops.
     */
    private void advanceFrame(int[] sprite) {
        if (sprite[10] == 0)
            return;
        if (sprite[9] < elapsed) {
            sprite[9] += sprite[8];
            if (elapsed > sprite[9])
                sprite[9] = elapsed;
            sprite[7]++;
        }
        if (sprite[7] >= frameData[sprite[6]].length) {
            switch (sprite[10]) {
                case 2:
                    sprite[7] = 0;
                    break;

                case 1:
                    sprite[7]--;
                    sprite[10] = 0;
                    break;
            }
        }
    }


    // Static sprite: x, y, vx, vy, fixed flag, anchor, image id
    private static int[] newSprite(int frame, int x, int y) {
        // Slot 4 set to 1 makes paintSprites use slot 6 as the image id and makes updateObstacles
        // skip frame stepping.
        return new int[]{x, y, 0, 0, 1, 36, frame};
    }


    // Animated sprite: x, y, vx, vy, fixed flag, anchor, frame set, frame, delay, next time, mode
    private static int[] newBlock(int frame, int mode, int x, int y) {
        // The parameters come in a different order from the array; mode 0 stops stepping, 1 plays
        // once and 2 loops.
        return new int[]{x, y, 0, 0, 0, 36, frame, 0, 100, 0, mode};
    }


    /**
     * Screen-space box test with each sprite's bottom-left corner at its position and its size
     * taken from its current frame's image; edges that only touch do not count.
     */
    private boolean overlaps(int[] a, int[] b) {
        int ax = toScreenX(a[0]);
        int ay = toScreenX(a[1]);
        int aSize = frameSize(a);
        int aRight = ax + ImageBank.getWidth(aSize);
        int aTop = ay - ImageBank.getHeight(aSize);
        int bx = toScreenX(b[0]);
        int by = toScreenX(b[1]);
        int bSize = frameSize(b);
        int bRight = bx + ImageBank.getWidth(bSize);
        int bTop = by - ImageBank.getHeight(bSize);
        return ax < bRight && aRight > bx && aTop < by && ay > bTop;
    }

    private int frameSize(int[] sprite) {
        // Returns the current frame's table entry, which callers pass to ImageBank for width and
        // height.
        return frameData[sprite[6]][sprite[7]];
    }

    private static int unitValue() {
        return UNIT;
    }

    private int step(int i) {
        // Equals i whenever 50 * i fits in an int.
        return unitValue() * i / UNIT;
    }

    private int toScreenX(int i) {
        // Drops the fraction first, then scales: 10240 at scale 2048 gives 20.
        return (i >> 10) * scale >> 10;
    }

    private int toWorld(int i) {
        // Inverse of toScreenX: at scale 1024, 20 pixels become 20480; at 2048 they become 10240.
        return (i << 20) / scale;
    }
}
