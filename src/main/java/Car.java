/*
 * Drives the game's sprite actors and the flight of one shared object, playerCar. Each Car plays
 * an animation segment stored in its SpriteSheet's five-byte part records: setSegment starts a
 * segment and advance steps it by ticksElapsed, which tick derives from elapsed time. paint draws
 * the current frame at a screen position that updateVisibility projects from world coordinates for
 * layer 0. initLevel and resetAll fill the static sprites table and the named actor statics
 * through createCar. For playerCar, startSegment picks a motion state, launch velocity and forces,
 * and simulateTrajectory precomputes up to 100 positions into pathX/pathY/pathZ; updatePhysics
 * walks those points, while updateState clips the motion against fixed planes, reflects it through
 * applyImpulse and recomputes the path, all through static state shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public class Car {
    /**
     * Bounds are {left, top, right, bottom} offsets from the screen position, copied in that order
     * by createCar. For this box, an actor at screenX 100 spans 90 to 110 across and 28 above to 4
     * below.
     */
    private static int[] frontBounds = {-10, -28, 10, 4};
    private static int[] flagBounds = {-66, -85, 122, 38};
    private static int[] finishBounds = {-120, -85, 60, 30};
    /**
     * With left and right both 5, updateVisibility sees only the point screenX + 5, so a default
     * actor counts as on screen while that point lies within the 320-wide view.
     */
    private static int[] defaultBounds = {5, -5, 5, -5};
    public static Car pitEntry;
    public static Car startLine;
    public static Car pitBox;
    public static Car leaderCar;
    public static Car rearCar;
    public static int spriteCount;
    public static Car[] sprites;
    public static int tickCount;
    public static Car[] ghostSprites;
    public static Car playerCar;
    public static Car startSprite;
    public static Car finishLine;
    public static Car gaugeSprite;
    public static Car pitExit;
    public static Car sideSprite;
    public static Unit leadRacer;
    public static Car finishSprite;
    /**
     * Kind-3 actors placed at fixed screen points by initLevel. updateState switches one of them
     * to a hit segment after a collision, and paint restarts both once a kind-3 actor finishes its
     * non-looping segment.
     */
    private static Car turnLeft;
    private static Car turnRight;
    public int typeId;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    /**
     * Layer 0 actors are projected from world coordinates in updateVisibility; createCar
     * overwrites this default with its layer argument.
     */
    public int layer = 3;
    /**
     * Selects branches in paint and updatePhysics: 2 is playerCar, kinds 0 and 1 are cast to Unit,
     * and kind 3 triggers the turn-marker restart.
     */
    public int kind;
    public SpriteSheet model;
    /**
     * Index into model.sequenceOffsets and model.sequenceIds; sequenceIds[segment] is the point
     * count that advance wraps at.
     */
    protected int segment;
    /**
     * When true, advance wraps to point 0 at the segment end; when false it holds the last point.
     */
    protected boolean loop = true;
    /**
     * True only for the advance call that ran past the segment's last point; setSegment and each
     * new advance call clear it.
     */
    protected boolean segmentDone;
    protected int pathIndex;
    /**
     * Frame number rebuilt from bytes 0 and 4 of the current point record, so it spans ten bits.
     */
    public int frameIndex;
    /**
     * Ticks already spent on the current point; advance moves on when this reaches the point's
     * duration byte.
     */
    protected int pathOffset;
    /**
     * Whole steps counted by the last tick call; advance and the path walk in updatePhysics
     * consume this many steps per frame.
     */
    public static int ticksElapsed;
    /**
     * Leftover time below 100 after tick; updatePhysics also reads it as the sub-step phase when
     * interpolating along the path.
     */
    private static int elapsedHundredths;
    protected boolean flipX;
    protected boolean flipY;
    protected int screenX;
    protected int screenY;
    public boolean onScreen;
    /**
     * Ground-level projection of playerCar, stored by updateVisibility and used by paint to place
     * the gauge sprite under it.
     */
    public static int savedX;
    public static int savedY;
    public static boolean paused;
    public int worldX;
    public int worldY;
    public int worldZ;
    /**
     * Position at the start of the current updatePhysics call, used to revert a move and to build
     * the trail in updateState.
     */
    public int prevX;
    public int prevY;
    private int prevZ;
    /**
     * Signed run length: counts up while playerCar stays in the zone tested in updatePhysics and
     * down while it stays outside.
     */
    private static int offTrackCount;
    private static int edgeMargin;
    /**
     * Index of the current path point; kept below 95 so the reads of pathX[lapProgress + 4] and
     * pathX[segIndex + 1] stay inside the 100-entry arrays.
     */
    public static int lapProgress;
    /**
     * Position along the path as 8.8 fixed point: the high bits index pathX/pathY/pathZ and the
     * low 8 bits interpolate toward the next point.
     */
    private static int lapFraction;
    /**
     * elapsedHundredths captured when the path walk starts; simulateTrajectory resets it to -1 so
     * the next walk captures it again.
     */
    private static int lapStart;
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Per-step amounts that applyDrag subtracts from velX and velY; updateFriction derives them
     * from dirX/dirY.
     */
    protected int frictionX;
    protected int frictionY;
    /**
     * Subtracted from velZ on each airborne step by bounceVertical and the state 7 branch of
     * updateState.
     */
    protected int drag;
    /**
     * Target or predicted landing point: startSegment sets it to the aim point and later steps
     * replace it with predicted ground positions.
     */
    public int lastSafeX;
    public int lastSafeY;
    public int targetZ;
    private static int stuckTicks;
    public static boolean raceEnded;
    public static boolean raceWon;
    /**
     * Motion mode of playerCar: 6 is at rest, 7 is free movement under friction, and the launched
     * modes 0 to 5, 9 and 10 follow the precomputed path.
     */
    public static int state;
    /**
     * Raised by a ground contact or impulse; updateState consumes it by predicting a new lastSafe
     * point and then clears it.
     */
    private static boolean bounced;
    /**
     * Heading scaled so a unit vector has length 256; friction, kicks and the path bend all
     * multiply by it and shift right by 8.
     */
    private static int dirX;
    private static int dirY;
    /**
     * updateFriction uses brakeForce while worldZ <= 0 and accelForce while airborne; startSegment
     * and applyImpulse reset both per state.
     */
    private static int brakeForce;
    private static int accelForce;
    /**
     * Landing point predicted by startSegment for states 1 and 10.
     */
    protected static int jumpX;
    protected static int jumpY;
    /**
     * Set by a bounce, by a hit or by the launch modes; it switches clampSpeed and updateFriction
     * to their settled behaviour and gates the state 0 end test in updatePhysics.
     */
    protected static boolean trackDone;
    /**
     * Up to 100 precomputed positions written by simulateTrajectory and walked by updatePhysics.
     */
    public static int[] pathX;
    public static int[] pathY;
    public static int[] pathZ;
    /**
     * The trackDone and bounced values recorded at each path point; updateState ORs them in as the
     * walk passes each point.
     */
    private static boolean[] pathFlagA;
    private static boolean[] pathFlagB;
    /**
     * Set the first time updateState finds playerCar inside isInStartZone; until then the far
     * plane there sits at 142592 rather than 140800.
     */
    public static boolean startReached;
    public static boolean moving;
    /**
     * Trail of pathSamples points, pathStride ints each (x, y, z), rebuilt by updateState whenever
     * playerCar moves.
     */
    public static int pathSamples;
    public static int pathStride;
    public static int[] pathBuffer;
    /**
     * Per-skill tables for states 2 and 9, indexed by skill 0 to 3.
     */
    private static int[] speedScaleA;
    private static int[] speedScaleB;
    private static int[] maxSpeedTable;
    /**
     * GameState2.elapsedTime2 value at which a tween from startTween ends; launchFrom retargets
     * the tween until then.
     */
    private static long tweenUntil;
    private static boolean turnDone;
    /**
     * Marks a clamped or long launch; later steps then cut the forces to 60% or set lastSafe once
     * the object has slowed.
     */
    private static boolean fastTurn;
    /**
     * Filled by startSegment for states 1 and 10: index 1 marks a path point at x >= 135168 and
     * index 0 one at x <= -135168.
     */
    private static boolean[] sideHit;
    /**
     * Distance to the target measured by the last startSegment call, never below 1.
     */
    public static int segLength;
    /**
     * Added to the forces in states 0 and 5 (which then reset it to 0) and used as an index for
     * states 2 and 10, so it must stay in 0..3.
     */
    public static int skill;
    // Statics the landscape callers read that have no slot in initLevel. Nothing in the first
    // commit creates the actors below (the landscape loader calls Actor.resetAll() for that).
    public static int firstDynamic;
    public static int staticCount;
    public static boolean pathDone;
    public static boolean resetting;
    public static Car banner;
    public static Car[] bench;
    public static int benchCount;
    public static Car goalkeeperA;
    public static Car goalkeeperB;
    public static Car referee;
    public static Car countdownActor;
    public static Car cursor;
    public static Car uiSprites;
    public static Car bustSet;
    public static Car screens;
    public static Car menuActor;
    public static Car badgeActor;
    public static Car cursorActor;
    public static Car menuCursor;
    public static Car loadingSpinner;
    public static Car weatherIcons;
    public static Car weatherFront;
    public static Car weatherBack;
    public static Car actorA;
    public static Car actorB;
    public static Car sprites2;
    public static Car menuLeft;
    public static Car menuRight;
    public static Car sound;
    public static Car first;
    public static Car second;
    public static Car third;
    public static Car fourth;
    public static Car defaultActor;
    public static Car secondItem;
    public static Car highlight;
    public static Car plain;
    public static Car primary;
    public static Car secondary;

    static {
        int[] bounds = {-150, -28, 300, 4};
        int[] bounds1 = {-75, -70, 25, 25};
        // Slack used in updatePhysics before the boundary test fires.
        edgeMargin = 576;
        // Starts at rest, so updatePhysics does not walk the empty path before any startSegment.
        state = 6;
        trackDone = true;
        pathX = new int[100];
        pathY = new int[100];
        pathZ = new int[100];
        pathFlagA = new boolean[100];
        pathFlagB = new boolean[100];
        pathSamples = 4;
        pathStride = 3;
        // Four samples of three ints each, 12 entries.
        pathBuffer = new int[pathSamples * pathStride];
        speedScaleA = new int[]{100, 90, 83, 70};
        speedScaleB = new int[]{150, 130, 110, 100};
        maxSpeedTable = new int[]{26, 25, 22, 18};
        turnDone = false;
        sideHit = new boolean[2];
        segLength = 0;
        skill = 0;
    }

    /**
     * Builds a bare kind-11 actor with its own new SpriteSheet. It does not go through createCar,
     * so it gets no bounds and is not placed in sprites.
     */
    public static Car newPlayer() {
        Car car;
        (car = new Car()).typeId = 11;
        car.kind = 11;
        car.segment = 0;
        car.model = new SpriteSheet();
        car.model.kind = 11;
        car.loop = true;
        return car;
    }

    /**
     * Builds a Unit when isUnit is set (so callers may cast the result), copies the bounds array
     * and stores the actor at sprites[typeId], replacing any earlier actor there; typeId must be
     * below the array length of 38.
     */
    private static Car createCar(boolean isUnit, int typeId, int kind, int segment, int layer, int[] bounds) {
        Car car;
        if (isUnit) {
            car = new Unit();
        } else {
            car = new Car();
        }
        car.typeId = typeId;
        car.kind = kind;
        car.segment = segment;
        car.layer = layer;
        car.boundLeft = bounds[0];
        car.boundTop = bounds[1];
        car.boundRight = bounds[2];
        car.boundBottom = bounds[3];
        sprites[typeId] = car;
        return car;
    }

    /**
     * Creates both BattleEngine sides and fills 37 of the 38 slots in a fixed order: playerCar at
     * 0, one kind-1 unit per side at 1 and 2, 21 kind-0 units at 3 to 23, then the marker, gauge
     * and HUD actors at 24 to 36. The units are wired into BattleEngine before assignSide runs on
     * each side.
     */
    public static void initLevel() {
        BattleEngine.instances = new BattleEngine[2];
        BattleEngine.currentArmy = new BattleEngine();
        BattleEngine.active = new BattleEngine();
        BattleEngine.instances[0] = BattleEngine.currentArmy;
        BattleEngine.instances[1] = BattleEngine.active;
        sprites = new Car[38];
        ghostSprites = new Car[38];
        int index = 0;
        // Slot 0 is taken by playerCar through its literal typeId, so the counter moves to 1
        // first.
        index++;
        playerCar = createCar(false, 0, 2, 0, 0, defaultBounds);
        for (int side = 0; side < 2; side++) {
            Car car = createCar(true, index++, 1, 0, 0, frontBounds);
            // Each side's kind-1 unit fills units[0] of its BattleEngine.
            BattleEngine.instances[side].units[0] = (Unit) car;
        }
        for (int n = 0; n < 21; n++) {
            Car car;
            // The last of the 21 (n == 20) starts on segment 68 and becomes leadRacer; the others
            // start on segment 0.
            if (n < 20) {
                car = createCar(true, index++, 0, 0, 0, frontBounds);
            } else {
                car = createCar(true, index++, 0, 68, 0, frontBounds);
            }
            if (n < 10) {
                // n 0..9 fill currentArmy.units[1..10] and n 10..19 fill active.units[1..10]; for
                // example n 10 gives index 1 and n 19 gives index 10.
                BattleEngine.currentArmy.units[n + 1] = (Unit) car;
            } else if (n < 20) {
                BattleEngine.active.units[n - 9] = (Unit) car;
            } else {
                leadRacer = (Unit) car;
            }
        }
        (startSprite = createCar(false, index++, 4, 11, 3, defaultBounds)).loop = true;
        (finishLine = createCar(false, index++, 4, 13, 3, defaultBounds)).loop = true;
        (gaugeSprite = createCar(false, index++, 4, 22, 3, defaultBounds)).loop = true;
        (pitEntry = createCar(false, index++, 5, 0, 3, defaultBounds)).loop = true;
        (pitExit = createCar(false, index++, 4, 36, 1, defaultBounds)).loop = true;
        startLine = createCar(false, index++, 5, 0, 3, defaultBounds);
        (leaderCar = createCar(false, index++, 5, 33, 3, defaultBounds)).loop = true;
        (rearCar = createCar(false, index++, 5, 33, 3, defaultBounds)).loop = true;
        (pitBox = createCar(false, index++, 5, 33, 3, defaultBounds)).loop = true;
        // The turn markers sit on layer 1, so updateVisibility never projects them; their screen
        // position is set once here and kept.
        Car leftCar = turnLeft = createCar(false, index++, 3, 0, 1, flagBounds);
        turnLeft.worldX = 1863;
        leftCar.screenX = 1863;
        Car left = turnLeft;
        turnLeft.worldY = 168;
        left.screenY = 168;
        // Without looping, the marker ends its segment and sets segmentDone, which is what lets
        // paint restart both markers.
        turnLeft.loop = false;
        Car rightCar = turnRight = createCar(false, index++, 3, 2, 1, finishBounds);
        turnRight.worldX = 497;
        rightCar.screenX = 497;
        Car right = turnRight;
        turnRight.worldY = 648;
        right.screenY = 648;
        turnRight.loop = false;
        // Same starting point and frame that paint restores when it restarts the markers.
        turnLeft.pathIndex = 0;
        turnLeft.frameIndex = 4;
        turnRight.pathIndex = 0;
        turnRight.frameIndex = 0;
        sideSprite = createCar(false, index++, 8, 0, 3, defaultBounds);
        finishSprite = createCar(false, index++, 7, 0, 3, defaultBounds);
        // 37 for this layout.
        spriteCount = index;
        // Runs after both unit arrays are filled.
        BattleEngine.currentArmy.assignSide(0);
        BattleEngine.active.assignSide(1);
    }

    /**
     * Boot step 5 of GameScreens.loadResources: builds the actors the menus and the HUD draw
     * directly. They are all off the scene (layer 3) and stand in sprites[0..spriteCount), so that
     * the step after the sheets are loaded (GameScreens.initEntities) gives each one the sheet of
     * its kind and starts its segment. Kind is the sheet slot: 6 is the menu sheet (reloaded with
     * the menus after a match), 14 the weather and countdown icons, 4 the match HUD sheet and 0
     * the outfield player sheet, whose palettes are the team kits. initLevel later rebuilds the
     * whole array for a match, so the actors below stay reachable only through these statics, and
     * firstDynamic stays 0.
     */
    public static void resetAll() {
        // The menus (103 to 51, the competitions' setupStage) use the two teams and their players
        // before the first match loads them again.
        initLevel();
        // The match actors that initLevel just built stay reachable only through their statics
        // from here on.
        sprites = new Car[38];
        ghostSprites = new Car[38];
        int index = 0;
        // Menu sheet: the item frames and icons (uiSprites, menuActor), the animated cursors, the
        // soft keys and buttons, and the per-item actors of drawMenuItem.
        uiSprites = createCar(false, index++, 6, 0, 3, defaultBounds);
        menuActor = createCar(false, index++, 6, 0, 3, defaultBounds);
        badgeActor = createCar(false, index++, 6, 0, 3, defaultBounds);
        cursorActor = createCar(false, index++, 6, 0, 3, defaultBounds);
        menuCursor = createCar(false, index++, 6, 0, 3, defaultBounds);
        loadingSpinner = createCar(false, index++, 6, 0, 3, defaultBounds);
        menuLeft = createCar(false, index++, 6, 0, 3, defaultBounds);
        menuRight = createCar(false, index++, 6, 0, 3, defaultBounds);
        sound = createCar(false, index++, 6, 0, 3, defaultBounds);
        sprites2 = createCar(false, index++, 6, 0, 3, defaultBounds);
        actorA = createCar(false, index++, 6, 0, 3, defaultBounds);
        first = createCar(false, index++, 6, 0, 3, defaultBounds);
        second = createCar(false, index++, 6, 0, 3, defaultBounds);
        third = createCar(false, index++, 6, 0, 3, defaultBounds);
        fourth = createCar(false, index++, 6, 0, 3, defaultBounds);
        defaultActor = createCar(false, index++, 6, 0, 3, defaultBounds);
        secondItem = createCar(false, index++, 6, 0, 3, defaultBounds);
        highlight = createCar(false, index++, 6, 0, 3, defaultBounds);
        plain = createCar(false, index++, 6, 0, 3, defaultBounds);
        bustSet = createCar(false, index++, 6, 0, 3, defaultBounds);
        screens = createCar(false, index++, 6, 0, 3, defaultBounds);
        // The two kit-coloured players of the team screens: the outfield sheet, drawn with the
        // team's palette.
        actorB = createCar(false, index++, 0, 0, 3, defaultBounds);
        // Weather and countdown icons (sheet 14, as GameRenderer draws them). The weather pair
        // gets its segment in the match loader.
        weatherIcons = createCar(false, index++, 14, 0, 3, defaultBounds);
        weatherFront = createCar(false, index++, 14, 0, 3, defaultBounds);
        weatherBack = createCar(false, index++, 14, 0, 3, defaultBounds);
        countdownActor = createCar(false, index++, 14, 0, 3, defaultBounds);
        // Match HUD sheet: the pitch cursor and the intro banner, painted at their own points.
        cursor = createCar(false, index++, 4, 0, 3, defaultBounds);
        banner = createCar(false, index++, 4, 0, 3, defaultBounds);
        // 28 actors in this layout (slots 0 to 27).
        spriteCount = index;
        staticCount = index;
        firstDynamic = 0;
    }

    /**
     * Adds delta to the leftover time and turns each full 100 into one step. For example, a
     * leftover of 40 plus a delta of 170 gives 210, so ticksElapsed becomes 2 and 10 is left over;
     * a total below 100 gives zero steps this frame.
     */
    public static void tick(int delta) {
        elapsedHundredths += delta;
        ticksElapsed = 0;
        while (elapsedHundredths >= 100) {
            elapsedHundredths -= 100;
            ticksElapsed++;
        }
    }

    /**
     * Sums the duration bytes (byte 1) of the segment's first count points, then subtracts one
     * with a floor of 1. Durations 3 and 4 with count 2 give 7, so 6 is returned; a count of zero
     * or less returns 0.
     */
    public final int distanceAhead(int count) {
        int total = 0;
        if (count <= 0) {
            return 0;
        }
        while (count > 0) {
            count--;
            total += model.partRecords[(model.sequenceOffsets[segment] + count) * 5 + 1] & 0xff;
        }
        if (total > 1) {
            return total - 1;
        }
        return 1;
    }

    /**
     * Ticks already spent in the current segment: the durations of the points before pathIndex
     * plus pathOffset. Durations 3 and 4 with pathIndex 2 and pathOffset 1 give 8.
     */
    public final int progressDistance() {
        int dist = this.pathOffset;
        int index = this.pathIndex;
        while (index > 0) {
            index--;
            dist += model.partRecords[(model.sequenceOffsets[segment] + index) * 5 + 1] & 0xff;
        }
        return dist;
    }

    /**
     * Without force, asking for the segment already playing leaves the running animation alone, so
     * callers may ask for it every frame. Otherwise it restarts at point 0 and refreshes
     * frameIndex from that point.
     */
    protected final void setSegment(int segment, boolean force) {
        if (!force && this.segment == segment) {
            return;
        }
        this.segment = segment;
        pathIndex = 0;
        pathOffset = 0;
        segmentDone = false;
        // Each path point uses 5 bytes in partRecords. Byte 0 holds the low 8 bits of the frame and
        // byte 4's top two bits supply bits 8 and 9. Example: byte 0 0x10 and byte 4 0x40 give
        // frame 0x110.
        int base = model.sequenceOffsets[this.segment] * 5;
        frameIndex = model.partRecords[base] & 0xff;
        frameIndex |= (model.partRecords[base + 4] & 0xc0) << 2;
    }

    /**
     * Steps the animation once per tick counted by tick. On screen state 3 of game state 2, only
     * leaderCar animates.
     */
    public void advance() {
        if (GameState2.gameState == 2 && GameState2.screenId == 3 && this != leaderCar) {
            return;
        }
        segmentDone = false;
        // Each step adds one tick to pathOffset and moves to the next point once the point's
        // duration is reached. With duration 3, the third step moves on.
        for (int step = 0; step < ticksElapsed; step++) {
            int frameTime;
            if ((frameTime = model.partRecords[(model.sequenceOffsets[segment] + pathIndex) * 5 + 1] & 0xff) == 0) {
                // A point with duration 0 stops the animation; returning here also leaves
                // frameIndex as it was.
                return;
            }
            pathOffset++;
            if (frameTime <= pathOffset) {
                pathOffset = 0;
                pathIndex++;
                // Past the last point, segmentDone is raised and the index wraps to 0 or stays on
                // the last point, depending on loop.
                if (pathIndex >= model.sequenceIds[segment]) {
                    segmentDone = true;
                    if (loop) {
                        pathIndex = 0;
                    } else {
                        pathIndex--;
                    }
                }
            }
        }
        // Frame refresh for the point reached, using the same bit layout as setSegment.
        int i = (model.sequenceOffsets[segment] + pathIndex) * 5;
        frameIndex = model.partRecords[i] & 0xff;
        frameIndex |= (model.partRecords[i + 4] & 0xc0) << 2;
    }

    /**
     * Only layer 0 sprites are projected from world coordinates; other layers keep the
     * screenX/screenY they were given. The player also saves the ground-level projection for the
     * gauge drawn under it. Bounds are offsets from the screen position, checked against a 320 by
     * 224 view.
     */
    public final void updateVisibility(int viewX, int viewY) {
        if (layer == 0) {
            // projectPoint leaves its result in GameState2.cuCount and cxCount, which are read
            // right after.
            GameScreens.projectPoint(worldX, worldY, worldZ);
            screenX = GameState2.cuCount;
            screenY = GameState2.cxCount;
            if (kind == 2) {
                GameScreens.projectPoint(worldX, worldY, 0);
                savedX = GameState2.cuCount;
                savedY = GameState2.cxCount;
            }
        }
        // Box test of bounds against the view. With frontBounds, screenX 100 and viewX 0: 110 >= 0
        // and 90 <= 320, so the horizontal test passes.
        onScreen = screenX + boundRight >= viewX && screenX + boundLeft <= viewX + 320 && screenY + boundBottom >= viewY && screenY + boundTop <= viewY + 224;
    }

    public final void paint(Graphics graphics, int viewX, int viewY) {
        // playerCar draws the gauge under itself first, except while paused, after the race ends
        // or while a unit is busy; in that last case playerCar itself is not drawn either.
        if (kind == 2 && !paused) {
            if (raceEnded || raceWon || Unit.isBusy()) {
                return;
            }
            // Segment 21 below height 3840, 22 otherwise; the non-forced call keeps the animation
            // running while the height band stays the same. The gauge is kind 4, so its own paint
            // call does not recurse again.
            gaugeSprite.setSegment(playerCar.worldZ < 3840 ? 21 : 22, false);
            gaugeSprite.screenX = savedX;
            gaugeSprite.screenY = savedY;
            gaugeSprite.paint(graphics, viewX, viewY);
        }
        int localX = screenX - viewX;
        int localY = screenY - viewY;
        int frameOffset = 0;
        // A finished kind-3 marker restarts both turn markers on their idle segments.
        if (kind == 3 && segmentDone) {
            turnLeft.pathIndex = 0;
            turnLeft.frameIndex = 4;
            turnLeft.setSegment(0, true);
            turnRight.pathIndex = 0;
            turnRight.frameIndex = 0;
            turnRight.setSegment(2, true);
        }
        // Hidden units are skipped. Kind 0 units take the palette of their team side (0 or 1);
        // leadRacer keeps palette 0.
        if (kind == 0) {
            Unit unit;
            if ((unit = (Unit) this).hidden != 0) {
                return;
            }
            if (this == leadRacer) {
                frameOffset = 0;
            } else {
                frameOffset = 0 + unit.team.side;
            }
        } else if (kind == 1) {
            Unit unit;
            if ((unit = (Unit) this).hidden != 0) {
                return;
            }
            frameOffset = 2;
            if (!raceEnded && !Unit.isBusy()) {
                frameOffset = 130;
            }
        }
        // Actors on sheet kind 3 follow that sheet's current palette instead of the choice above.
        if (model.kind == 3) {
            frameOffset = SpriteSheet.sheets[3].currentPalette;
        }
        // Bit 0 is the horizontal flip and bit 1 the vertical flip.
        int flags = (flipX ? 1 : 0) | (flipY ? 2 : 0);
        model.currentPalette = frameOffset;
        int frameBase = (model.sequenceOffsets[segment] + pathIndex) * 5;
        // The low four flag bits of the point's byte 4 are XORed with the actor's flips, so flipX
        // reverses a point already mirrored in the data: flags 1 against record bits 1 draw
        // unflipped.
        model.drawFrame(graphics, frameIndex, localX, localY + 0, flags ^ model.partRecords[frameBase + 4] & 0xf, 0, 0);
        // The same draw is also queued with GameRenderer.
        GameRenderer.enqueueCommand(model.kind, localX, localY + 0, flipX, flipY, frameIndex, frameOffset);
    }

    /**
     * Draws a marker for leader when its team's controlMode is 0; otherwise nothing is drawn. An
     * on-screen leader gets the marker above it; an off-screen leader gets it clamped to the
     * nearest view edge. Segments 11, 13, 15, 17 and 19 serve the top and bottom positions and 10,
     * 12, 14, 16 and 18 the side positions.
     */
    public final void steerTowards(Graphics graphics, int viewX, int viewY, Unit leader) {
        if (leader != null && leader.team.controlMode == 0) {
            if (leader.onScreen && leader.screenX >= viewX && leader.screenX <= viewX + 320) {
                screenX = leader.screenX;
                screenY = leader.screenY - 34;
                flipX = false;
                flipY = false;
                // If the marker 34 above the leader would leave the top of the view, it moves 10
                // below and flips vertically.
                if (screenY < viewY) {
                    screenY = leader.screenY + 10;
                    flipY = true;
                }
                // A user-controlled leader shows one segment when it holds or dribbles and another
                // when it does not; otherwise a pending pass target or BattleEngine.cameraMode
                // decides.
                if (leader.userControlled) {
                    if (leader != Unit.holder && leader != Unit.dribbler) {
                        setSegment(13, true);
                    } else {
                        setSegment(11, true);
                    }
                } else if (Unit.passTarget != null && Unit.passTarget != Unit.holder && Unit.passTarget != Unit.dribbler) {
                    setSegment(15, true);
                } else {
                    switch (BattleEngine.cameraMode) {
                        case 1:
                            // In camera mode 1 the looping segment 17 keeps playing through
                            // advance instead of restarting each frame.
                            if (segment == 17) {
                                advance();
                                break;
                            }
                            loop = true;
                            setSegment(17, false);
                            break;
                        case 2:
                            setSegment(15, true);
                            break;
                        case 3:
                            setSegment(19, true);
                            break;
                        default:
                            setSegment(13, true);
                            break;
                    }
                }
            } else {
                // Offsets from the view centre (160, 112 is half of 320 by 224). The larger offset
                // picks a top/bottom or left/right edge marker.
                int dx = leader.screenX - viewX - 160;
                int dy;
                // Example: a leader at view-relative (400, 150) gives dx 240 and dy 38; since |dy|
                // < |dx| it takes the side branch and lands at viewX + 310, unflipped.
                if (Math.abs(dy = leader.screenY - viewY - 112) >= Math.abs(dx)) {
                    screenX = GameRenderer.clamp(leader.screenX, viewX + 4, viewX + 320 - 4);
                    flipX = false;
                    if (dy < 0) {
                        screenY = viewY + 10;
                        flipY = true;
                    } else {
                        // In game mode 6 the bottom marker sits another 20 higher.
                        screenY = viewY + 224 - 10 - (GameState2.gameMode == 6 ? 20 : 0);
                        flipY = false;
                    }
                    if (leader.userControlled) {
                        if (leader != Unit.holder && leader != Unit.dribbler) {
                            setSegment(13, true);
                        } else {
                            setSegment(11, true);
                        }
                    } else if (Unit.passTarget != null && Unit.passTarget != Unit.holder && Unit.passTarget != Unit.dribbler) {
                        setSegment(15, true);
                    } else {
                        switch (BattleEngine.cameraMode) {
                            case 1:
                                // Here advance runs before the non-forced setSegment, which only
                                // switches to 17 when another segment is playing.
                                advance();
                                setSegment(17, false);
                                break;
                            case 2:
                                setSegment(15, true);
                                break;
                            case 3:
                                setSegment(19, true);
                                break;
                            default:
                                setSegment(13, true);
                                break;
                        }
                    }
                } else {
                    // Side markers keep the leader's height, clamped between 6 below the view top
                    // and 16 above its bottom (36 above it in game mode 6).
                    screenY = GameRenderer.clamp(leader.screenY, viewY + 6, viewY + 224 - 16 - (GameState2.gameMode == 6 ? 20 : 0));
                    flipY = false;
                    if (dx < 0) {
                        screenX = viewX + 10;
                        flipX = true;
                    } else {
                        screenX = viewX + 320 - 10;
                        flipX = false;
                    }
                    if (leader.userControlled) {
                        if (leader == Unit.holder || leader == Unit.dribbler) {
                            setSegment(10, true);
                        } else {
                            setSegment(12, true);
                        }
                    } else if (Unit.passTarget != null && Unit.passTarget != Unit.holder && Unit.passTarget != Unit.dribbler) {
                        setSegment(14, true);
                    } else {
                        switch (BattleEngine.cameraMode) {
                            case 1:
                                if (segment == 16) {
                                    advance();
                                    break;
                                }
                                loop = true;
                                setSegment(16, false);
                                break;
                            case 2:
                                setSegment(14, true);
                                break;
                            case 3:
                                setSegment(18, true);
                                break;
                            default:
                                setSegment(12, true);
                                break;
                        }
                    }
                }
            }
            // Forced so paint draws the marker; the marker's own visibility test is not used.
            onScreen = true;
            paint(graphics, viewX, viewY);
        }
    }

    /**
     * Moves the actor one frame. playerCar in a launched state walks the precomputed path, and in
     * states 6 and 7 it moves by velocity; it then runs the boundary and zone checks. Other actors
     * must be Units: they move by velocity and are held back from the player and the boundary.
     */
    public final void updatePhysics() {
        prevX = worldX;
        prevY = worldY;
        prevZ = worldZ;
        if (kind == 2) {
            // Path walk for launched states: the position is set directly from the path points,
            // interpolated by lapFraction.
            if (state != 7 && state != 6) {
                Car self = this;
                // The walk's time base is captured on the first call after simulateTrajectory
                // reset it.
                if (lapProgress == 0 && lapStart == -1) {
                    lapStart = elapsedHundredths;
                }
                int segIndex;
                if (lapFraction != 0) {
                    segIndex = lapFraction >> 8;
                } else {
                    segIndex = 0;
                }
                self.worldX = pathX[segIndex];
                self.worldY = pathY[segIndex];
                self.worldZ = pathZ[segIndex];
                int nextX = pathX[segIndex + 1];
                int nextY = pathY[segIndex + 1];
                int nextZ = pathZ[segIndex + 1];
                // Linear interpolation with the low 8 bits as the fraction. Example: lapFraction
                // 0x340 gives segIndex 3 and fraction 64, a quarter of the way from point 3 to
                // point 4.
                self.worldX += (nextX - self.worldX) * (lapFraction & 0xff) >> 8;
                self.worldY += (nextY - self.worldY) * (lapFraction & 0xff) >> 8;
                self.worldZ += (nextZ - self.worldZ) * (lapFraction & 0xff) >> 8;
                // Stops advancing short of 95 so later reads up to lapProgress + 4 and segIndex +
                // 1 stay inside the arrays.
                if (lapProgress < 95 - ticksElapsed) {
                    // The first call moves one point even when no whole tick has elapsed.
                    if (lapProgress == 0 && ticksElapsed == 0) {
                        lapProgress++;
                    } else {
                        lapProgress += ticksElapsed;
                    }
                    int lapCount;
                    int elapsedDelta;
                    // The sub-step phase is measured from lapStart; when the leftover time has
                    // wrapped below lapStart, one step is borrowed and 100 added.
                    if (elapsedHundredths >= lapStart) {
                        lapCount = lapProgress;
                        elapsedDelta = elapsedHundredths - lapStart;
                    } else {
                        lapCount = Math.max(0, lapProgress - 1);
                        elapsedDelta = elapsedHundredths + 100 - lapStart;
                    }
                    // Example: lapCount 3 and elapsedDelta 50 give (3 << 8) + 12800 / 100 = 768 +
                    // 128, halfway between points 3 and 4.
                    lapFraction = (lapCount << 8) + (elapsedDelta << 8) / 100;
                }
            } else {
                // Velocity is scaled by GameState2.startTime / 100 per frame in the rest and free
                // states.
                worldX = (int) (worldX + velX * GameState2.startTime / 100L);
                worldY = (int) (worldY + velY * GameState2.startTime / 100L);
                worldZ = (int) (worldZ + velZ * GameState2.startTime / 100L);
                // In state 7, while the holder stands still (action 0) and moves slower than 1280,
                // the object may not drift more than 1280 from it; such a move is undone.
                if (state == 7 && Unit.holder != null && Unit.holder.action == 0 && GameRenderer.distance(worldX - Unit.holder.worldX, worldY - Unit.holder.worldY) > 1280
                        && Unit.holder.speed < 1280) {
                    worldX = prevX;
                    worldY = prevY;
                    worldZ = prevZ;
                }
            }
            if (worldZ < 0) {
                worldZ = 0;
            }
            // Only in phase 0, and only when the position exceeds the ±135168 by ±86016 limits by
            // more than edgeMargin; for example, worldX 135800 - 576 = 135224 exceeds 135168.
            if (BattleEngine.phase == 0 && (worldX - edgeMargin > 135168 || worldX + edgeMargin < -135168 || worldY - edgeMargin > 86016 || worldY + edgeMargin < -86016)) {
                Unit unit = Unit.holder != null ? Unit.holder : Unit.lastToucher;
                // Counts consecutive frames inside (positive) or outside (negative) the goal zone
                if (Math.abs(playerCar.worldX) > 135168 && Math.abs(playerCar.worldX) < 142592 && playerCar.worldY > -9472 && playerCar.worldY < 9472
                        && playerCar.worldZ < 10240) {
                    // Entering the zone after a run outside restarts the count at 0, and leaving
                    // it after a run inside restarts it at 0 the other way. From -3, one frame
                    // inside gives 0, so two more frames are needed to reach 2.
                    if (++offTrackCount < 0) {
                        offTrackCount = 0;
                    }
                } else if (--offTrackCount > 0) {
                    offTrackCount = 0;
                }
                // Two frames in the zone either flag a retry (difficulty 99) or credit the side
                // picked by the sign of worldX: the other side gets handleAction 10 in game mode 6
                // and 1 otherwise, the scoring side's actionCount and recordGoal are updated, and
                // the round ends.
                if (offTrackCount >= 2) {
                    if (GameState2.difficulty == 99) {
                        BattleEngine.isRetrying = true;
                    } else {
                        int side;
                        if (worldX > 0) {
                            side = BattleEngine.activeSide;
                        } else {
                            side = 1 - BattleEngine.activeSide;
                        }
                        if (GameState2.gameMode == 6) {
                            BattleEngine.comboD = true;
                            BattleEngine.handleAction(10, 1 - side, 0, 0);
                        } else {
                            BattleEngine.handleAction(1, 1 - side, 0, 0);
                        }
                        BattleEngine.instances[side].actionCount++;
                        GameRenderer.recordGoal(side);
                        GameLogic.endRound();
                    }
                } else if (GameState2.difficulty != 99 && offTrackCount <= -2) {
                    if (unit.team.facingLeft ? worldX < -135168 : worldX > 135168) {
                        BattleEngine.handleAction(5, 1 - unit.team.side, unit.team.facingLeft ? -134656 : 134400, worldY <= 0 ? -84736 : 85504);
                    } else if (unit.team.facingLeft ? worldX > 135168 : worldX < -135168) {
                        // In states 2, 9 and 3, a crossing with |y| below 21760 also sets
                        // GameState2.isRunning and turns BattleEngine.autoMove off.
                        if ((state == 2 || state == 9 || state == 3) && playerCar.worldY > -21760 && playerCar.worldY < 21760) {
                            GameState2.isRunning = true;
                            BattleEngine.autoMove = false;
                        }
                        if (GameState2.gameMode == 6) {
                            BattleEngine.handleAction(10, 1 - unit.team.side, unit.team.facingLeft ? 119296 : -119296, playerCar.worldY > 0 ? 10240 : -10240);
                        } else {
                            BattleEngine.handleAction(4, 1 - unit.team.side, unit.team.facingLeft ? 119296 : -119296, playerCar.worldY > 0 ? 10240 : -10240);
                        }
                    } else if (worldY > 86016 || worldY < -85248) {
                        if (GameState2.gameMode == 6) {
                            BattleEngine.handleAction(10, 1 - unit.team.side, worldX, worldY <= 0 ? -87040 : 87552);
                        } else {
                            BattleEngine.handleAction(3, 1 - unit.team.side, worldX, worldY <= 0 ? -87040 : 87552);
                        }
                    }
                }
            } else {
                offTrackCount = 0;
            }
            // State 0 ends when the step from prevX/prevY to the current position passes the
            // target point as judged by GameRenderer.projectsOntoSegment; both flags are raised
            // and the later checks are skipped for this frame.
            if (state == 0 && !trackDone && GameRenderer.projectsOntoSegment(lastSafeX, lastSafeY, worldX, worldY, prevX, prevY)) {
                trackDone = true;
                bounced = true;
                return;
            }
        } else {
            worldX = (int) (worldX + velX * GameState2.startTime / 100L);
            worldY = (int) (worldY + velY * GameState2.startTime / 100L);
            worldZ = (int) (worldZ + velZ * GameState2.startTime / 100L);
            if (worldZ < 0) {
                worldZ = 0;
            }
            // Non-player actors reaching this branch must be Unit instances or the cast throws.
            Unit unit = (Unit) this;
            // While the camera is locked, a user-controlled kind 0 unit may not come within 30720
            // of playerCar; the move is undone.
            if (BattleEngine.cameraLocked && kind == 0 && unit.userControlled && GameRenderer.approxDistance(playerCar.worldX - worldX, playerCar.worldY - worldY) < 30720) {
                worldX = prevX;
                worldY = prevY;
                worldZ = prevZ;
            }
            // A unit that steps from inside the limits to outside, in phase 0 or sub-phase 3, is
            // clamped back inside. Units the user controls are only clamped when they hold or
            // dribble.
            if ((BattleEngine.phase == 0 || BattleEngine.subPhase == 3) && (!unit.userControlled || unit == Unit.holder || unit == Unit.dribbler)
                    && (worldY > 86016 || worldY < -86016 || worldX > 135168 || worldX < -135168) && prevX <= 135168 && prevX >= -135168
                    && prevY <= 86016 && prevY >= -86016) {
                int slide = Unit.directionTo(worldX - prevX, worldY - prevY);
                worldX = GameRenderer.clamp(worldX, -135168, 135168);
                worldY = GameRenderer.clamp(worldY, -86016, 86016);
                // A holder pushed back drops the object, which is sent at speed 5120 along the
                // unit's step direction as a state 0 launch toward the point one step ahead of it.
                if (unit == Unit.holder) {
                    unit.dropBall();
                    Unit.setVelocity(5120, slide);
                    startSegment(0, playerCar.worldX + Unit.stepDx, playerCar.worldY + Unit.stepDy, 0, -1, -1);
                }
                unit.settle();
            }
        }
    }

    /**
     * Tests (x, y) within 1280 of the stretch from playerCar's position to the path point step
     * points ahead; step + lapProgress must stay below 100. States 6 and 7 have no path, so they
     * return false.
     */
    public static boolean collidesAhead(int x, int y, int step) {
        if (state != 7 && state != 6) {
            int index = step + lapProgress;
            return GameRenderer.isNearSegment(x, y, playerCar.worldX, playerCar.worldY, pathX[index], pathY[index], 1280);
        }
        return false;
    }

    /**
     * Like collidesAhead, but tests the single stretch between path points step - 1 and step
     * ahead; step 0 uses the stretch from the current position to the current point.
     */
    public static boolean collidesAt(int x, int y, int step) {
        if (state != 7 && state != 6) {
            if (step == 0) {
                return GameRenderer.isNearSegment(x, y, playerCar.worldX, playerCar.worldY, pathX[lapProgress], pathY[lapProgress], 1280);
            }
            int index = step + lapProgress;
            return GameRenderer.isNearSegment(x, y, pathX[index - 1], pathY[index - 1], pathX[index], pathY[index], 1280);
        }
        return false;
    }

    /**
     * Box with |x| between 135168 and 140800, |y| below 9472 and z below 10240.
     */
    private static boolean isInStartZone() {
        if (Math.abs(playerCar.worldX) > 135168 && Math.abs(playerCar.worldX) < 140800 && playerCar.worldY > -9472 && playerCar.worldY < 9472 && playerCar.worldZ < 10240) {
            return true;
        }
        return false;
    }

    /**
     * Decides by the sign of playerCar.worldX. On the positive side, anything at or inside x
     * 135168, or higher than 10240, returns true; inside the box of isInStartZone the projected
     * screen point decides, and outside that box a y at or beyond 9472 returns true. On the
     * negative side, false is returned only for x >= -140800, y <= 9472 and z <= 10240.
     */
    public static boolean isOffTrack() {
        if (playerCar.worldX > 0) {
            if (playerCar.worldX > 135168 && playerCar.worldZ <= 10240) {
                if (isInStartZone()) {
                    GameScreens.projectPoint(playerCar.worldX, playerCar.worldY, playerCar.worldZ);
                    int projX = GameState2.cuCount;
                    int projY = GameState2.cxCount;
                    // Inside the screen rectangle 1800..1889 by 130..197, only rows above 167 can
                    // return true, and rows up to 160 lying on or right of the diagonal (projX -
                    // 1800) * 30 >= (projY - 130) * 89 are excluded. Example: (1810, 140) gives
                    // 300 < 890 and returns true, while (1880, 140) gives 2400 >= 890 and falls
                    // through.
                    if ((projX >= 1800 && projX <= 1889 && projY >= 130 && projY <= 197
                            ? projY >= 167 ? 0 : projY <= 160 && (projX - 1800) * 30 >= (projY - 130) * 89 ? 0 : 1 : 0) != 0) {
                        return true;
                    }
                } else if (playerCar.worldY >= 9472) {
                    return true;
                }
                return false;
            }
            return true;
        }
        if (playerCar.worldX >= -140800 && playerCar.worldY <= 9472 && playerCar.worldZ <= 10240) {
            return false;
        }
        return true;
    }

    // Precomputes the path into pathX/pathY/pathZ, optionally bending it into a curve
    private static void simulateTrajectory(int lookahead, int turnSign) {
        // Every piece of playerCar state and both shared flags are saved here and restored at the
        // end, so the simulation changes only the path arrays, dirX/dirY, lastSafe and the lap
        // counters.
        int savedX = playerCar.worldX;
        int savedY = playerCar.worldY;
        int savedZ = playerCar.worldZ;
        int savedVelX = playerCar.velX;
        int savedVelY = playerCar.velY;
        int savedVelZ = playerCar.velZ;
        int savedFricX = playerCar.frictionX;
        int savedFricY = playerCar.frictionY;
        int savedDrag = playerCar.drag;
        boolean savedBounced = Car.bounced;
        boolean savedTrackDone = Car.trackDone;
        int hit = -1;
        int step = 0;
        // Flight phase: each step applies bounceVertical (gravity, friction, drag), then adds the
        // velocity. It stops at the first ground touch, or in state 2 when the target height and
        // lastSafeX are reached. If neither happens within 100 steps, hit stays -1 and all 100
        // points hold the flight.
        while (step < 100) {
            Car.trackDone = false;
            Car.bounced = false;
            playerCar.bounceVertical();
            playerCar.worldX += playerCar.velX;
            playerCar.worldY += playerCar.velY;
            playerCar.worldZ += playerCar.velZ;
            // lastSafeX counts as passed in the direction away from the start side: beyond it when
            // the start was at positive x, short of it when negative.
            if (state == 2 && lookahead > 0 && playerCar.worldZ >= playerCar.targetZ && (savedX > 0 ? playerCar.worldX >= playerCar.lastSafeX : playerCar.worldX <= playerCar.lastSafeX)) {
                hit = step;
                pathX[step] = playerCar.worldX;
                pathY[step] = playerCar.worldY;
                pathZ[step] = playerCar.worldZ;
                pathFlagA[step] = Car.trackDone;
                pathFlagB[step] = Car.bounced;
                break;
            }
            if (playerCar.worldZ >= 0) {
                pathX[step] = playerCar.worldX;
                pathY[step] = playerCar.worldY;
                pathZ[step] = playerCar.worldZ;
                pathFlagA[step] = Car.trackDone;
                pathFlagB[step] = Car.bounced;
                step++;
                continue;
            }
            playerCar.worldZ = 0;
            hit = step;
            pathX[step] = playerCar.worldX;
            pathY[step] = playerCar.worldY;
            pathZ[step] = playerCar.worldZ;
            pathFlagA[step] = Car.trackDone;
            pathFlagB[step] = Car.bounced;
            // States 10 and 1 take the landing point as their new lastSafe point.
            if (state == 10 || state == 1) {
                playerCar.lastSafeX = playerCar.worldX;
                playerCar.lastSafeY = playerCar.worldY;
            }
            break;
        }
        // Bending: when lookahead is positive and a hit was found, the flight points up to hit are
        // moved onto a curve that keeps both end points. With no turnSign given, the side is
        // chosen from the GameState2 counts in state 2, and otherwise from which corner band
        // (beyond ±131328 and ±82176) the start lies in.
        if (lookahead > 0 && hit != -1) {
            if (turnSign == 0) {
                if (state == 2) {
                    if (GameState2.chCount <= GameState2.cvCount + 33) {
                        turnSign = -1;
                    } else {
                        turnSign = 1;
                    }
                } else if (savedX > 0) {
                    if (savedY > 0) {
                        if (savedX > 131328 && savedY > 82176) {
                            turnSign = -1;
                        } else {
                            turnSign = 1;
                        }
                    } else if (savedX <= 131328 || savedY >= -82176) {
                        turnSign = -1;
                    } else {
                        turnSign = 1;
                    }
                } else if (savedY > 0) {
                    if (savedX >= -131328 || savedY <= 82176) {
                        turnSign = -1;
                    } else {
                        turnSign = 1;
                    }
                } else if (savedX < -131328 && savedY < -82176) {
                    turnSign = -1;
                } else {
                    turnSign = 1;
                }
            }
            int dot;
            // absDot is the distance along the heading from the start to the hit point, and scaled
            // is lookahead percent of it.
            int absDot = Math.abs(dot = ((pathX[hit] - savedX) * dirX >> 8) + ((pathY[hit] - savedY) * dirY >> 8));
            int scaled;
            int shift = (scaled = lookahead * absDot / 100) - absDot / 2;
            int root = GameRenderer.fixedSqrt((scaled >> 8) * scaled - (absDot >> 8) * absDot / 4);
            // Each point is moved sideways by root2 - root. Treating fixedSqrt as a square root,
            // lookahead 100 gives zero offset at the start and at the hit point and about 0.13 ×
            // absDot at the midpoint. turnSign multiplies the y terms twice, so -1 mirrors the
            // bend to the other side.
            for (int k = 0; k <= hit; k++) {
                int px = pathX[k];
                int py = pathY[k];
                int proj = ((px - savedX) * dirX >> 8) + ((py - savedY) * dirY >> 8) + shift;
                int sq;
                int root2 = GameRenderer.fixedSqrt(sq = 2 * (proj >> 8) * scaled - (proj >> 8) * proj);
                int nx = ((proj - shift) * dirX >> 8) - ((root2 - root) * (turnSign * dirY) >> 8) + savedX;
                int ny = ((proj - shift) * (turnSign * dirY) >> 8) + ((root2 - root) * dirX >> 8) + turnSign * savedY;
                pathX[k] = nx;
                pathY[k] = turnSign * ny;
            }
            // After bending, the heading follows the last bent stretch and the speed keeps its
            // size in that direction; the forces are rescaled for the new heading. A hit at step 0
            // stops horizontal motion instead.
            if (hit > 0) {
                int dx = pathX[hit] - pathX[hit - 1];
                int dy = pathY[hit] - pathY[hit - 1];
                int len = GameRenderer.distance(dx, dy);
                dirX = (dx << 8) / len;
                dirY = (dy << 8) / len;
                scaleTimers(256, dirX, dirY);
                int speed = GameRenderer.distance(playerCar.velX, playerCar.velY);
                playerCar.velX = dirX * speed >> 8;
                playerCar.velY = dirY * speed >> 8;
            } else {
                dirX = 0;
                dirY = 0;
                playerCar.velX = 0;
                playerCar.velY = 0;
            }
        }
        // Roll phase: from the point after the hit, stepping continues on the ground until all
        // velocity is zero, padding five copies of the last point, or until 100 points are filled.
        if (hit != -1) {
            for (int n = hit + 1; n < 100; n++) {
                // A clamped state 0 launch records, once, where it slows to 1024 as its new
                // lastSafe point.
                if (state == 0 && fastTurn && GameRenderer.distance(playerCar.velX, playerCar.velY) <= 1024) {
                    playerCar.lastSafeX = playerCar.worldX;
                    playerCar.lastSafeY = playerCar.worldY;
                    fastTurn = false;
                }
                if (playerCar.velX == 0 && playerCar.velY == 0 && playerCar.velZ == 0) {
                    int runStart = n;
                    for (; n < runStart + 5 && n < 100; n++) {
                        pathX[n] = pathX[runStart - 1];
                        pathY[n] = pathY[runStart - 1];
                        pathZ[n] = pathZ[runStart - 1];
                        pathFlagA[n] = Car.trackDone;
                        pathFlagB[n] = Car.bounced;
                    }
                    break;
                }
                Car.trackDone = false;
                Car.bounced = false;
                playerCar.bounceVertical();
                playerCar.worldX += playerCar.velX;
                playerCar.worldY += playerCar.velY;
                playerCar.worldZ += playerCar.velZ;
                if (playerCar.worldZ < 0) {
                    playerCar.worldZ = 0;
                }
                pathX[n] = playerCar.worldX;
                pathY[n] = playerCar.worldY;
                pathZ[n] = playerCar.worldZ;
                pathFlagA[n] = Car.trackDone;
                pathFlagB[n] = Car.bounced;
            }
        }
        playerCar.worldX = savedX;
        playerCar.worldY = savedY;
        playerCar.worldZ = savedZ;
        playerCar.velX = savedVelX;
        playerCar.velY = savedVelY;
        playerCar.velZ = savedVelZ;
        playerCar.frictionX = savedFricX;
        playerCar.frictionY = savedFricY;
        playerCar.drag = savedDrag;
        Car.bounced = savedBounced;
        Car.trackDone = savedTrackDone;
        // The path walk in updatePhysics restarts from point 0 with a fresh time base.
        lapProgress = 0;
        lapStart = -1;
        lapFraction = 0;
    }

    /**
     * Tests whether the next step crosses the plane where one axis equals level, inside a
     * rectangle on the other two axes. Mode 1 uses z as the plane axis (A = x, B = y), mode 2 uses
     * y (A = x, B = z) and mode 3 uses x (A = y, B = z). On a hit the position moves to one unit
     * on the current side of the crossing point and true is returned; velocity is left to the
     * caller.
     */
    public final boolean clipSegment(int mode, int level, int minA, int maxA, int maxB, int minB) {
        int axisA;
        int axisB;
        int axisC;
        int nextA;
        int nextB;
        int nextC;
        if (mode == 1) {
            axisA = this.worldX;
            axisB = this.worldY;
            axisC = this.worldZ;
            nextA = this.worldX + velX;
            nextB = this.worldY + velY;
            if ((nextC = this.worldZ + velZ) < 0) {
                nextC = 0;
            }
        } else if (mode == 2) {
            axisA = this.worldX;
            axisB = this.worldZ;
            axisC = this.worldY;
            nextA = this.worldX + velX;
            nextB = this.worldZ + velZ;
            nextC = this.worldY + velY;
            if (nextB < 0) {
                nextB = 0;
            }
        } else {
            axisA = this.worldY;
            axisB = this.worldZ;
            axisC = this.worldX;
            nextA = this.worldY + velY;
            nextB = this.worldZ + velZ;
            nextC = this.worldX + velX;
            if (nextB < 0) {
                nextB = 0;
            }
        }
        if (axisC < level && nextC >= level || axisC > level && nextC <= level) {
            int span = nextC - axisC;
            // The crossing point is interpolated on coordinates shifted right by 8. Example for
            // mode 3: x 134912 stepping 512 to 135424 crosses 135168 halfway, so y 0 moving to
            // 2560 gives (0 × 256 + 10 × 256) / 512 = 5, then 1280.
            int hitA = ((axisA >> 8) * (nextC - level) + (nextA >> 8) * (level - axisC)) / span << 8;
            int hitB = ((axisB >> 8) * (nextC - level) + (nextB >> 8) * (level - axisC)) / span << 8;
            // The bounds come as minA, maxA, maxB, minB, in that order.
            if (hitA >= minA && hitA <= maxA && hitB <= maxB && hitB >= minB) {
                if (mode == 1) {
                    if (this.worldX < hitA) {
                        this.worldX = hitA - 1;
                    } else {
                        this.worldX = hitA + 1;
                    }
                    if (this.worldY < hitB) {
                        this.worldY = hitB - 1;
                    } else {
                        this.worldY = hitB + 1;
                    }
                    if (this.worldZ < level) {
                        this.worldZ = level - 1;
                    } else {
                        this.worldZ = level + 1;
                    }
                } else if (mode == 2) {
                    if (this.worldX < hitA) {
                        this.worldX = hitA - 1;
                    } else {
                        this.worldX = hitA + 1;
                    }
                    if (this.worldZ < hitB) {
                        this.worldZ = hitB - 1;
                    } else {
                        this.worldZ = hitB + 1;
                    }
                    if (this.worldY < level) {
                        playerCar.worldY = level - 1;
                    } else {
                        playerCar.worldY = level + 1;
                    }
                } else {
                    if (this.worldY < hitA) {
                        this.worldY = hitA - 1;
                    } else {
                        this.worldY = hitA + 1;
                    }
                    if (this.worldZ < hitB) {
                        this.worldZ = hitB - 1;
                    } else {
                        this.worldZ = hitB + 1;
                    }
                    if (this.worldX < level) {
                        playerCar.worldX = level - 1;
                    } else {
                        playerCar.worldX = level + 1;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets the per-step friction. A slow object (speed ≤ 1024) outside state 5, and outside states
     * 1 and 10 unless trackDone, gets a flat 32 (24 in state 4). Otherwise it gets brakeForce on
     * the ground or accelForce in the air, cut to 60% for a fastTurn in states 2 and 9 beyond
     * |lastSafeX|.
     */
    private void updateFriction() {
        int speed;
        int scale;
        int alt;
        if ((speed = GameRenderer.distance(velX, velY)) <= 1024 && (state != 1 && state != 10 || trackDone) && state != 5) {
            alt = state == 4 ? 24 : 32;
            scale = alt;
        } else {
            scale = worldZ <= 0 ? brakeForce : accelForce;
            if ((state == 2 || state == 9) && fastTurn && Math.abs(worldX) > Math.abs(lastSafeX)) {
                alt = scale * 6 / 10;
                scale = alt;
            }
        }
        // Example: dirX 100 and scale 32 give 12, which clampSpeed lifts to 16 in the settled
        // case.
        frictionX = clampSpeed(dirX * scale >> 8);
        frictionY = clampSpeed(dirY * scale >> 8);
    }

    /**
     * Once settled (trackDone, or any state other than 1, 10 and 0), friction has a minimum size
     * of 16, or 12 in state 4; a zero counts as positive and becomes 16.
     */
    private static int clampSpeed(int v) {
        if (trackDone || state != 1 && state != 10 && state != 0) {
            if (state == 4) {
                if (v >= 0 && v < 12) {
                    return 12;
                }
                if (v < 0 && v > -12) {
                    return -12;
                }
            } else {
                if (v >= 0 && v < 16) {
                    return 16;
                }
                if (v < 0 && v > -16) {
                    return -16;
                }
            }
        }
        return v;
    }

    /**
     * Subtracts friction from each horizontal velocity, stopping at zero instead of reversing.
     * With dirX > 0, velX 20 and frictionX 16, velX becomes 4, and on the next call 4 <= 16 sets
     * it to 0. A zero heading component zeroes that velocity at once.
     */
    private void applyDrag() {
        if (dirX >= 0 && velX <= frictionX || dirX <= 0 && velX >= frictionX) {
            velX = 0;
        } else {
            velX -= frictionX;
        }
        if (dirY >= 0 && velY <= frictionY || dirY <= 0 && velY >= frictionY) {
            velY = 0;
            return;
        }
        velY -= frictionY;
    }

    /**
     * One vertical step followed by friction and drag. A downward object at or below ground stops
     * if slow (velZ ≥ -512 in state 0, ≥ -768 otherwise); else it rebounds at half speed (a third
     * in states 2 and 9). Outside states 0 and 5 the rebound also pushes along the heading by a
     * quarter of the new velZ and raises both flags: velZ -1024 gives 512 and a push of 128 × dirX
     * >> 8. An airborne object loses drag from velZ.
     */
    private void bounceVertical() {
        if (velZ < 0 && worldZ <= 0) {
            if (state == 0 ? velZ >= -512 : velZ >= -768) {
                worldZ = 0;
                velZ = 0;
                if (state != 0 && state != 5) {
                    bounced = true;
                }
            } else {
                if (state != 2 && state != 9) {
                    velZ = -(velZ >> 1);
                } else {
                    velZ = -(velZ / 3);
                }
                if (state != 0 && state != 5) {
                    int kick = velZ >> 2;
                    velX += dirX * kick >> 8;
                    velY += dirY * kick >> 8;
                    trackDone = true;
                    bounced = true;
                }
            }
        } else if (worldZ != 0 || velZ != 0) {
            if (state == 9 && fastTurn && velZ < 0 && Math.abs(worldX) > Math.abs(lastSafeX)) {
                velZ -= drag * 6 / 10;
            } else {
                velZ -= drag;
            }
        }
        updateFriction();
        applyDrag();
    }

    /**
     * Per-frame control of playerCar's motion state. Launched states aim velocity at the next path
     * position and run the collision planes; state 7 decays velocity until rest; state 6 keeps
     * lastSafe on the position. Every state except 6 and 7 ends by refreshing moving and the trail
     * buffer.
     */
    public final void updateState() {
        l1: {
            switch (state) {
                case 0:
                    // In state 0 after the end test, every fifth frame checks whether lastSafe
                    // lies more than 1280 from the path point four ahead and raises bounced if so.
                    if (trackDone) {
                        stuckTicks++;
                        if (stuckTicks == 5) {
                            if (!bounced && GameRenderer.distance(lastSafeX - pathX[lapProgress + 5 - 1], lastSafeY - pathY[lapProgress + 5 - 1]) > 1280) {
                                bounced = true;
                            }
                            stuckTicks = 0;
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                    break;
                case 6:
                    lastSafeX = this.worldX;
                    lastSafeY = this.worldY;
                    break l1;
                case 7:
                    // A product of zero or more means subtracting friction keeps the velocity's
                    // sign; otherwise that component stops. Once all three are zero the object
                    // comes to rest in state 6.
                    if ((this.velX - frictionX) * frictionX >= 0) {
                        this.velX -= frictionX;
                    } else {
                        this.velX = 0;
                    }
                    if ((this.velY - frictionY) * frictionY >= 0) {
                        this.velY -= frictionY;
                    } else {
                        this.velY = 0;
                    }
                    if (this.worldZ > 0) {
                        this.velZ -= drag;
                    } else {
                        this.velZ = 0;
                    }
                    if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
                        this.worldZ = 0;
                        state = 6;
                    }
                    break l1;
                default:
                    break l1;
            }
            // Velocity is set to reach the interpolated path position, so the plane tests below
            // see where the next step would go. The flags stored at the current path point are
            // merged into the shared ones.
            if (!Unit.suspended) {
                Car self = this;
                int segIndex;
                if (lapFraction != 0) {
                    segIndex = lapFraction >> 8;
                } else {
                    segIndex = 0;
                }
                int x1 = pathX[segIndex];
                int y1 = pathY[segIndex];
                int z1 = pathZ[segIndex];
                int x2 = pathX[segIndex + 1];
                int y2 = pathY[segIndex + 1];
                int z2 = pathZ[segIndex + 1];
                int ix = x1 + ((x2 - x1) * (lapFraction & 0xff) >> 8);
                int iy = y1 + ((y2 - y1) * (lapFraction & 0xff) >> 8);
                int iz = z1 + ((z2 - z1) * (lapFraction & 0xff) >> 8);
                self.velX = ix - self.worldX;
                self.velY = iy - self.worldY;
                self.velZ = iz - self.worldZ;
                trackDone |= pathFlagA[lapProgress];
                bounced |= pathFlagB[lapProgress];
            }
            Car self = this;
            int mirror;
            // Negative x is mirrored to positive so one set of planes serves both ends; the mirror
            // is undone after the loop, including on the current path point.
            if ((mirror = this.worldX < 0 ? 1 : 0) != 0) {
                self.velX = -self.velX;
                self.worldX = -self.worldX;
                dirX = -dirX;
                pathX[lapProgress] = -pathX[lapProgress];
            }
            int hitAny = 0;
            // The far plane sits at 140800 once startReached is set, and at 142592 until playerCar
            // is first found inside isInStartZone.
            int limitX = 140800;
            if (!startReached) {
                if (isInStartZone()) {
                    startReached = true;
                    limitX = 140800;
                } else {
                    limitX = 142592;
                }
            }
            // Near the positive end, the motion is tested against side planes at y ±9472, a top
            // plane at z 10240, the far plane and two bands on x 135168. Each hit reflects and
            // damps the motion, and the loop tests again with the new velocity until no plane is
            // hit. A top-plane hit while not rising applies full strength and ends the loop.
            while (self.worldX > 123136 && (self.worldX >= 135168 || self.velX >= 0)) {
                if (self.clipSegment(2, -9472, 135680, limitX, 10240, 0)) {
                    applyImpulse(2, 16);
                    hitAny = 1;
                    continue;
                }
                if (self.clipSegment(2, 9472, 135680, limitX, 10240, 0)) {
                    applyImpulse(2, 16);
                    hitAny = 1;
                    continue;
                }
                if (self.clipSegment(1, 10240, 135680, limitX, 10496, -10496)) {
                    if (self.velZ > 0) {
                        applyImpulse(1, 16);
                        hitAny = 1;
                        continue;
                    }
                    applyImpulse(1, 256);
                    hitAny = 1;
                } else {
                    if (self.clipSegment(3, limitX, -9472, 9472, 10240, 0)) {
                        applyImpulse(3, 16);
                        hitAny = 1;
                        continue;
                    }
                    if (self.velX > 0 && self.clipSegment(3, 135168, -9472, 9472, 10752, 9728)) {
                        applyImpulse(3, 128);
                        hitAny = 1;
                        // A band hit scatters the motion at random: |velX| plus |velZ| keeps the
                        // old speed, the heading is renewed through Unit.setVelocityTo, and an
                        // object still within 528 after its next step is pushed to 135424 (529
                        // after >> 8).
                        int len = GameRenderer.distance(self.velX, self.velZ);
                        if (GameRenderer.randomRange(0, 1) == 0) {
                            self.velX = GameRenderer.randomRange(self.velX, self.velX >> 1);
                        } else {
                            self.velX = GameRenderer.randomRange(-self.velX, self.velX >> 1);
                        }
                        self.velZ = len - Math.abs(self.velX);
                        if (GameRenderer.randomRange(0, 1) == 0) {
                            self.velZ = -self.velZ;
                        }
                        Unit.setVelocityTo(256, playerCar.velX, playerCar.velY);
                        dirX = Unit.stepDx;
                        dirY = Unit.stepDy;
                        if (self.velX > 0 && self.worldX + playerCar.velX >> 8 <= 528) {
                            self.worldX = 135424;
                        }
                        GameLogic.resetSpin(0);
                        continue;
                    }
                    if (self.velX > 0 && (self.clipSegment(3, 135168, -9984, -8960, 10240, 0) || self.clipSegment(3, 135168, 8960, 9984, 10240, 0))) {
                        applyImpulse(3, 128);
                        hitAny = 1;
                        int len = GameRenderer.distance(self.velX, self.velY);
                        if (GameRenderer.randomRange(0, 1) == 0) {
                            self.velX = -self.velX;
                        }
                        self.velY = len - Math.abs(self.velX);
                        if (GameRenderer.randomRange(0, 1) == 0) {
                            self.velY = -self.velY;
                        }
                        Unit.setVelocityTo(256, playerCar.velX, playerCar.velY);
                        dirX = Unit.stepDx;
                        dirY = Unit.stepDy;
                        if (self.velX > 0 && self.worldX + playerCar.velX >> 8 <= 528) {
                            self.worldX = 135424;
                        }
                        GameLogic.resetSpin(0);
                        continue;
                    }
                }
                break;
            }
            if (mirror != 0) {
                self.velX = -self.velX;
                self.worldX = -self.worldX;
                dirX = -dirX;
                pathX[lapProgress] = -pathX[lapProgress];
            }
            // Any hit recomputes the path without bending and plays the hit segment on the turn
            // marker of that side.
            if (hitAny != 0) {
                simulateTrajectory(-1, 0);
            }
            if (hitAny != 0) {
                if (self.worldX < 0) {
                    turnRight.setSegment(3, true);
                } else {
                    turnLeft.setSegment(1, true);
                }
            }
            Car self1 = this;
            // The outer planes are tested after that; at most one applies per frame, each
            // reflecting at half strength and recomputing the path.
            if (this.velY > 0 && self1.worldY > 86016 && self1.clipSegment(2, 90880, -156160, 190720, 64000, 0)) {
                applyImpulse(2, 128);
                simulateTrajectory(-1, 0);
            } else if (self1.velY < 0 && self1.worldY < -86016 && self1.clipSegment(2, -100864, -190976, 149248, 64000, 0)) {
                applyImpulse(2, 128);
                simulateTrajectory(-1, 0);
            } else if (self1.velX > 0 && self1.worldX > 135168 && self1.clipSegment(3, 158720, -141568, 123136, 64000, 0)) {
                applyImpulse(3, 128);
                simulateTrajectory(-1, 0);
            } else if (self1.velX < 0 && self1.worldX < -86016 && self1.clipSegment(3, -155648, -136192, 142080, 64000, 0)) {
                applyImpulse(3, 128);
                simulateTrajectory(-1, 0);
            }
            // After a bounce, an airborne object outside state 0 is stepped ahead on a copy of its
            // motion until it lands, and the landing point becomes lastSafe; otherwise lastSafe
            // becomes the path point four ahead.
            if (bounced) {
                Car self2 = this;
                if (state != 0 && (self2.worldZ > 0 || self2.velZ != 0)) {
                    int savedX = self2.worldX;
                    int savedY = self2.worldY;
                    int savedZ = self2.worldZ;
                    int savedVelX = self2.velX;
                    int savedVelY = self2.velY;
                    int savedVelZ = self2.velZ;
                    self2.worldX += self2.velX;
                    self2.worldY += self2.velY;
                    self2.worldZ += self2.velZ;
                    self2.frictionX = dirX * accelForce >> 8;
                    self2.frictionY = dirY * accelForce >> 8;
                    while (self2.worldZ > 0) {
                        self2.velZ -= self2.drag;
                        self2.updateFriction();
                        self2.applyDrag();
                        self2.worldX += self2.velX;
                        self2.worldY += self2.velY;
                        self2.worldZ += self2.velZ;
                    }
                    self2.lastSafeX = self2.worldX;
                    self2.lastSafeY = self2.worldY;
                    self2.worldX = savedX;
                    self2.worldY = savedY;
                    self2.worldZ = savedZ;
                    self2.velX = savedVelX;
                    self2.velY = savedVelY;
                    self2.velZ = savedVelZ;
                } else {
                    self2.lastSafeX = pathX[lapProgress + 5 - 1];
                    self2.lastSafeY = pathY[lapProgress + 5 - 1];
                }
                bounced = false;
            }
            if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
                this.worldZ = 0;
                state = 6;
            }
        }
        // The trail places pathSamples points behind the current position at fractions of the last
        // move. A move of 100 in x gives offsets 20, 40, 60 and 80; state 2 divides by 9 instead,
        // giving 11, 22, 33 and 44, and state 9 divides by 13.
        if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            moving = false;
        } else {
            moving = true;
            int samples = pathSamples;
            if (state == 2) {
                samples = pathSamples << 1;
            }
            if (state == 9) {
                samples = pathSamples * 3;
            }
            for (int i = 0; i < pathSamples; i++) {
                pathBuffer[i * pathStride] = this.worldX - (this.worldX - prevX) / (samples + 1) * (i + 1);
                pathBuffer[i * pathStride + 1] = this.worldY - (this.worldY - prevY) / (samples + 1) * (i + 1);
                pathBuffer[i * pathStride + 2] = this.worldZ - (this.worldZ - prevZ) / (samples + 1) * (i + 1);
            }
        }
    }

    /**
     * Places playerCar at (x, y) on the ground with no velocity, at rest.
     */
    public static void resetPosition(int x, int y) {
        playerCar.worldX = x;
        playerCar.worldY = y;
        playerCar.worldZ = 0;
        playerCar.velX = 0;
        playerCar.velY = 0;
        playerCar.velZ = 0;
        state = 6;
    }

    /**
     * During a tween the target is re-aimed to the point in front of the unit (the offset left in
     * Unit.stepDx/stepDy by Unit.setVelocity, plus the unit's velocity) for the remaining frames.
     * Otherwise playerCar takes the unit's velocity, cannot rise, loses its friction and, in phase
     * 0, sits in front of the unit; it then moves freely in state 7.
     */
    protected static void launchFrom(Unit unit) {
        if (GameState2.elapsedTime2 < tweenUntil) {
            int remaining = (int) (tweenUntil - GameState2.elapsedTime2);
            Unit.setVelocity(1280, unit.facing);
            startTween(unit.worldX + Unit.stepDx + unit.velX, unit.worldY + Unit.stepDy + unit.velY, remaining);
            return;
        }
        playerCar.velX = unit.velX;
        playerCar.velY = unit.velY;
        if (playerCar.velZ > 0) {
            playerCar.velZ = -playerCar.velZ;
        }
        playerCar.frictionX = 0;
        playerCar.frictionY = 0;
        Unit.setVelocity(1280, unit.facing);
        if (BattleEngine.phase == 0) {
            playerCar.worldX = unit.worldX + Unit.stepDx;
            playerCar.worldY = unit.worldY + Unit.stepDy;
        }
        state = 7;
    }

    /**
     * Sets the step offset along the unit's velocity (11424 when grounded, 2142 otherwise) and
     * sends playerCar toward that offset as an unbent state 0 launch.
     */
    protected static void recoverFrom(Unit unit) {
        int i = 11424;
        if (!unit.grounded) {
            i = 2142;
        }
        Unit.setVelocityTo(i, unit.velX, unit.velY);
        if (unit.grounded) {
        }
        startSegment(0, playerCar.worldX + Unit.stepDx, playerCar.worldY + Unit.stepDy, 0, -1, -1);
    }

    /**
     * Velocity covers the distance in frames steps, truncated: dx 1000 over 3 frames gives 333 per
     * step. frames must not be zero. State 7 with zero friction keeps that velocity constant until
     * the tween ends.
     */
    protected static void startTween(int targetX, int targetY, int frames) {
        tweenUntil = GameState2.elapsedTime2 + frames;
        int dx = targetX - playerCar.worldX;
        int dy = targetY - playerCar.worldY;
        playerCar.velX = dx / frames;
        playerCar.velY = dy / frames;
        playerCar.drag = 512;
        playerCar.frictionX = 0;
        playerCar.frictionY = 0;
        state = 7;
    }

    /**
     * Multiplies both forces by 365 / GameRenderer.approxDistance(x, y); a result of 292 turns 180
     * into 225. An exception from that work ends the method quietly.
     */
    private static void scaleTimers(int unused, int x, int y) {
        try {
            brakeForce = brakeForce * 365 / GameRenderer.approxDistance(x, y);
            accelForce = accelForce * 365 / GameRenderer.approxDistance(x, y);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Starts a launched motion toward (targetX, targetY, targetZ). It stores the target and
     * heading, sets newState, picks per-state drag, forces and launch velocity, then precomputes
     * the path with the given bend. Example heading: dx 3000 and dy 4000 over dist 5000 give dirX
     * 153 and dirY 204.
     */
    protected static void startSegment(int newState, int targetX, int targetY, int targetZ, int lookahead, int turnSign) {
        int dx = targetX - playerCar.worldX;
        int dy = targetY - playerCar.worldY;
        int dist;
        if (newState != 0 && newState != 1 && newState != 10) {
            dist = GameRenderer.distance(dx, dy);
        } else {
            dist = GameRenderer.approxMagnitude(dx, dy);
        }
        if (dist <= 0) {
            dist = 1;
        }
        segLength = dist;
        playerCar.lastSafeX = targetX;
        playerCar.lastSafeY = targetY;
        playerCar.targetZ = targetZ;
        dirX = (dx << 8) / dist;
        dirY = (dy << 8) / dist;
        bounced = false;
        trackDone = false;
        Car.state = newState;
        fastTurn = false;
        switch (newState) {
            case 0:
            // States 0 and 5 consume skill into the forces. State 0 adds 8192 to the distance and
            // clamps it to 6144..131072, marking fastTurn when the clamp changes it. Launch speed
            // grows with the square root of distance × accelForce, and lift is a fifth of it.
            case 5:
                {
                    playerCar.drag = 260 + skill;
                    brakeForce = 180 + skill;
                    accelForce = 180 + skill;
                    skill = 0;
                    if (newState == 0) {
                        dist += 8192;
                        int before = dist;
                        if ((dist = GameRenderer.clamp(dist, 6144, 131072)) != before) {
                            fastTurn = true;
                        }
                        scaleTimers(256, dirX, dirY);
                    }
                    int root = GameRenderer.fixedSqrt(dist * accelForce >> 7);
                    playerCar.velX = dirX * root >> 8;
                    playerCar.velY = dirY * root >> 8;
                    playerCar.velZ = root / 5;
                    if (playerCar.worldZ < 1024) {
                        playerCar.worldZ = 1;
                    }
                    trackDone = newState == 5;
                    break;
                }
            case 1:
            case 10:
                {
                    // Drag falls linearly with the clamped distance: state 10 goes from 300 at
                    // 30720 to 210 at 122880, and state 1 from 256 to 218. In state 10, accelForce
                    // drops by 16 per skill level, so skill 2 gives 96.
                    int clamped = GameRenderer.clamp(dist, 6144, 131072);
                    if (Car.state == 10) {
                        playerCar.drag = 300 - 90 * (clamped - 30720) / 92160;
                        brakeForce = 64;
                        accelForce = 128;
                        accelForce = 128 - (skill << 4);
                    } else {
                        playerCar.drag = 256 - 38 * (clamped - 30720) / 92160;
                        brakeForce = 64;
                        accelForce = 80;
                    }
                    scaleTimers(256, dirX, dirY);
                    int root = GameRenderer.fixedSqrt(clamped * 8 * accelForce / 3 >> 8);
                    playerCar.velX = dirX * root >> 8;
                    playerCar.velY = dirY * root >> 8;
                    // Lift is solved so the flight reaches targetZ; steer and travel then predict
                    // the landing point stored in jumpX/jumpY. A launch from above the ground
                    // loses an eighth of its lift.
                    playerCar.velZ = (8 * accelForce * accelForce * (targetZ - playerCar.worldZ >> 8) + playerCar.drag * (root * root >> 8)) / (4 * (accelForce * root >> 8));
                    int steer = (4 * accelForce * playerCar.velZ - root * playerCar.drag) / (2 * accelForce * playerCar.drag);
                    int travel = clamped + ((root >> 1) * steer + (accelForce * steer * steer >> 1));
                    jumpX = playerCar.worldX + (travel * dirX >> 8);
                    jumpY = playerCar.worldY + (travel * dirY >> 8);
                    if (playerCar.worldZ == 0) {
                        playerCar.worldZ = 1;
                        break;
                    }
                    playerCar.velZ -= playerCar.velZ >> 3;
                    break;
                }
            case 2:
            case 9:
                {
                    // A target inside |y| ≤ 9472 and z ≤ 10240 records the last toucher as the
                    // scorer.
                    if (targetY >= -9472 && targetY <= 9472 && targetZ <= 10240) {
                        Unit.goalScorer = Unit.lastToucher;
                    }
                    if (Car.state == 9) {
                        playerCar.drag = speedScaleA[0];
                        brakeForce = 128;
                        accelForce = speedScaleB[0];
                    } else {
                        playerCar.drag = speedScaleA[skill];
                        brakeForce = 128;
                        accelForce = speedScaleB[skill];
                    }
                    // From beyond |x| 92160 toward a target above 10240 inside that y band, drag
                    // drops by a quarter and fastTurn is set.
                    if (Math.abs(playerCar.worldX) > 92160 && -9472 <= targetY && targetY <= 9472 && targetZ > 10240) {
                        playerCar.drag -= playerCar.drag >> 2;
                        fastTurn = true;
                    }
                    if (dist > 40960) {
                        dist -= dist >> 2;
                    }
                    int root;
                    // Speed is capped by the skill's table entry; skill 0 gives 26 << 8 = 6656.
                    if ((root = GameRenderer.fixedSqrt(dist * 32 * accelForce / 7 >> 8)) > maxSpeedTable[skill] << 8) {
                        root = maxSpeedTable[skill] << 8;
                    }
                    playerCar.velX = dirX * root >> 8;
                    playerCar.velY = dirY * root >> 8;
                    if (playerCar.worldZ == targetZ) {
                        playerCar.velZ = playerCar.drag * root / accelForce >> 3;
                    } else {
                        playerCar.velZ = (8 * accelForce * accelForce * (playerCar.worldZ - targetZ >> 8) - playerCar.drag * (root * root >> 8))
                                / (4 * (accelForce * root >> 8));
                        if (playerCar.worldZ < targetZ) {
                            playerCar.velZ = -playerCar.velZ;
                        }
                    }
                    // In phase 8 or at difficulty 99, side 1 draws a random power of 2 to 12; any
                    // power is raised to at least 6, and above 9 adds 1024 of lift.
                    if (BattleEngine.phase == 8 || GameState2.difficulty == 99) {
                        if (BattleEngine.actionSide == 1) {
                            Unit.power = GameRenderer.randomRange(2, 12);
                        }
                        if (Unit.power < 6) {
                            Unit.power = 6;
                        }
                        if (Unit.power > 9) {
                            playerCar.velZ += 1024;
                        }
                    }
                    if (playerCar.worldZ == 0) {
                        playerCar.worldZ = 1;
                    }
                    trackDone = true;
                    break;
                }
            case 4:
                {
                    playerCar.drag = 256;
                    brakeForce = 64;
                    accelForce = 80;
                    // With drag 256, steps is 8, so speed = (80 × 64 + 2 × dist) / 16 = 320 + dist
                    // / 8; dist 8000 gives 1320.
                    int steps = 2048 / playerCar.drag;
                    int speed = (accelForce * steps * steps + dist * 2) / (steps * 2);
                    playerCar.velX = dirX * speed >> 8;
                    playerCar.velY = dirY * speed >> 8;
                    playerCar.velZ = 1024;
                    trackDone = true;
                    break;
                }
            default:
                break;
        }
        // sideHit is rebuilt after every launch, and is set only for states 10 and 1.
        simulateTrajectory(lookahead, turnSign);
        sideHit[0] = false;
        sideHit[1] = false;
        if (newState == 10 || newState == 1) {
            for (int n = 0; n < 100; n++) {
                if (pathX[n] >= 135168) {
                    sideHit[1] = true;
                } else if (pathX[n] <= -135168) {
                    sideHit[0] = true;
                }
            }
        }
    }

    /**
     * Deflects playerCar off a unit and recomputes its path from the unit's position. The damping
     * is random 32..80 for variant 0 and 96 otherwise. Facing 0 or 4 reflects y; other facings
     * reflect x, except for a variant 0 unit in action 7 whose stance is not 102, which takes the
     * special cases below.
     */
    protected static void placeOnRacer(Unit unit) {
        int roll;
        if (unit.variant == 0) {
            roll = GameRenderer.randomRange(32, 80);
        } else {
            roll = 96;
        }
        int turn = 0;
        if (unit.facing != 0 && unit.facing != 4) {
            if (unit.variant == 0 && unit.action == 7 && unit.stance != 102) {
                // Stance 104 and 103 set the left and right flags; any other stance counts as
                // plain.
                int plain = unit.stance != 104 && unit.stance != 103 ? 1 : 0;
                int leftFlag = unit.stance == 104 ? 1 : 0;
                int rightFlag = unit.stance == 103 ? 1 : 0;
                if (plain != 0 && playerCar.velZ < 0) {
                    applyImpulse(1, roll);
                } else {
                    applyImpulse(3, roll);
                    // Negating again after the x reflection keeps the original x direction at the
                    // damped size.
                    playerCar.velX = -playerCar.velX;
                }
                // Inside the band -19..18 (after >> 8), a plain stance doubles velX or sends it
                // back four times larger, with a high lift; the flagged stances only reverse x.
                // Outside the band, velY gets a fixed random size and a sign chosen by the flags,
                // the team's facing or the previous direction.
                if (playerCar.lastSafeY >> 8 <= 18 && playerCar.lastSafeY >> 8 >= -19) {
                    if (plain != 0) {
                        playerCar.velX = GameRenderer.randomRange(0, 1) == 0 ? playerCar.velX << 1 : -playerCar.velX << 2;
                        playerCar.velZ = GameRenderer.randomRange(6, 8) << 8;
                        turn = 1;
                    } else {
                        playerCar.velX = -playerCar.velX;
                    }
                } else {
                    int sign = playerCar.velY > 0 ? 1 : -1;
                    playerCar.velY = GameRenderer.randomRange(8, 10) << 8;
                    if (rightFlag != 0 && !unit.team.facingLeft || leftFlag != 0 && unit.team.facingLeft || rightFlag == 0 && leftFlag == 0 && sign < 0) {
                        playerCar.velY = -playerCar.velY;
                    }
                    turn = 1;
                }
            } else {
                applyImpulse(3, roll);
            }
        } else {
            applyImpulse(2, roll);
        }
        // Without a special case, velY is randomised within its own size and lift is set from the
        // horizontal speed.
        if (turn == 0) {
            playerCar.velY = GameRenderer.randomRange(-playerCar.velY, playerCar.velY);
        }
        // Horizontal speed is capped at ±2560 and the heading is rebuilt; zero speed leaves a zero
        // heading.
        playerCar.velX = GameRenderer.clamp(playerCar.velX, -2560, 2560);
        playerCar.velY = GameRenderer.clamp(playerCar.velY, -2560, 2560);
        int len = GameRenderer.distance(playerCar.velX, playerCar.velY);
        dirX = 0;
        dirY = 0;
        if (len != 0) {
            dirX = (playerCar.velX << 8) / len;
            dirY = (playerCar.velY << 8) / len;
        }
        if (turn == 0) {
            playerCar.velZ = GameRenderer.randomRange(len >> 1, len);
        }
        playerCar.worldX = unit.worldX;
        playerCar.worldY = unit.worldY;
        simulateTrajectory(-1, 0);
    }

    /**
     * Reflects the chosen axis (1 z, 2 y, 3 x), scales all velocity by power / 256 (halved in
     * state 9), caps horizontal speed at ±2560 and rebuilds the heading. Example: velX 2000
     * reflected on axis 3 with power 128 gives -1000. It also resets the forces and switches to
     * state 3 with both flags raised.
     */
    private static void applyImpulse(int axis, int power) {
        playerCar.drag = 192;
        brakeForce = 64;
        accelForce = 80;
        if (axis == 1) {
            playerCar.velZ = -playerCar.velZ;
        } else if (axis == 2) {
            playerCar.velY = -playerCar.velY;
        } else if (axis == 3) {
            playerCar.velX = -playerCar.velX;
        }
        if (state == 9) {
            power >>= 1;
        }
        playerCar.velX = playerCar.velX * power >> 8;
        playerCar.velY = playerCar.velY * power >> 8;
        playerCar.velZ = playerCar.velZ * power >> 8;
        playerCar.velX = GameRenderer.clamp(playerCar.velX, -2560, 2560);
        playerCar.velY = GameRenderer.clamp(playerCar.velY, -2560, 2560);
        int len;
        if ((len = GameRenderer.distance(playerCar.velX, playerCar.velY)) != 0) {
            dirX = (playerCar.velX << 8) / len;
            dirY = (playerCar.velY << 8) / len;
        } else {
            // No horizontal speed leaves a fixed diagonal heading instead of dividing by zero.
            dirX = 16;
            dirY = 16;
        }
        state = 3;
        bounced = true;
        trackDone = true;
    }
}
