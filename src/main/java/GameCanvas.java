import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static boolean isBusy;
    static int enabledSlotCount = 0;
    // Bit mask of the enabled slots, one bit per slot
    static int enabledSlots = 0;
    public static Graphics screenGraphics;
    public static int progressBarTick;
    /**
     * Five-cell FIFO used by enqueue and dequeue, where -1 marks a free cell. It starts as zeros,
     * so clearQueue must run before first use or the queue reads as full and non-empty.
     */
    static int[] animQueue = new int[5];
    public static boolean ropeLowBalance;
    static int[][] ropeLandedProjectiles;
    public static boolean ropeStunEffectOn;
    public static long ropeElapsedMillis;
    public static int ropeRecoveryStep;
    public static long ropeRecoveryStepTick;
    public static int ropeRecoveryPromptX;
    public static int ropeRecoveryPromptY;
    public static int ropeOverlayAnim;
    public static int ropeOverlayStarted;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean carMarkerMovingRight;
    public static boolean carScrollPending;
    public static boolean leaderFallsRight;
    public static boolean leaderCarAnimated;
    public static int[] carLevels;
    public static long carClockNow;
    public static final int[] raftShakeOffsets = {-2, 4, -4, 2, -2, 4, -2, 6, 0};
    public static final int[] raftBobOffsets = {0, -5, -6, -4, -2, 0, -2, 0, 2, 0};
    public static boolean raftCameraCatchingUp;
    public static boolean flagC;
    static int[][] grid;
    public static boolean[] dominoFalling;
    public static int[] dominoAngles;
    public static int[] dominoFallDirs;
    public static int[] dominoX;
    public static int dominoPointerStep = 3;
    public static int dominoMarkerOffset;
    public static int pointerSwing;
    public static int pointerJumpShift;
    public static int dominoLanding;
    public static boolean pointerMovingLeft;
    public static boolean dominoMarkerVisible;
    public static int dominoCourseEnd;
    public static int dominoesCrossed;
    public static int dominoJumpStep;
    public static int dominoJumpTargetX;
    public static long dominoLandTick;
    public static long dominoGrowStartTick;
    public static boolean flagV = true;
    public static boolean restartSparkle;
    public static long currentTime;
    public static long dominoTimeLimit = 60000L;
    static int[][] routePoints;
    static int[][] routeDirections;
    static int[] routeStepX;
    static int[] routeSpeeds;
    static boolean atEnd;
    static boolean trackAnimating;
    static boolean leanedRight;
    public static final int[][] raceGroundRanges = {{0, 456}, {516, 696}, {816, 1164}, {1260, 1320}};
    public static boolean cameraRecentering;
    public static boolean chasing;
    public static boolean chainAngleRising;
    public static boolean chainSwinging;
    public static long elapsedMs;
    static int[][] raceActorStates;
    static int[][] raceSwingStates;
    public static byte[][] currentLayer;
    public static long bunClockMs;
    public static int[] laneAction;
    public static int[] laneSlot;
    public static int[] laneX;
    public static int[] laneY;
    public static int[] laneDirection;
    public static int[] laneHits;
    public static boolean[] laneGoalReached;
    public static int[] laneAnimId;
    public static int[] laneShownAnimId;
    public static final int[] laneRangeMaxX = {95, 176};
    public static final int[] laneRangeMinX = {0, 80};
    public static int[] targetX;
    public static int[] targetY;
    public static int[] targetTrack;
    public static int[] targetStartAnimId;
    public static boolean[] targetMovingRight;
    public static boolean[] targetActive;
    public static int[][] targetDistances;
    public static int[] targetRightBound;
    public static int[] targetLeftBound;
    public static int[] laneTrack;
    public static boolean strikeLanded;
    public static int[] explosionAnim = new int[7];
    public static int[] botX;
    public static int[] botY;
    public static int[] botAngle;
    public static int[] botAlive;
    public static int[] botHealth;
    public static int[] botTarget;
    public static int[] botClaimedBy;
    public static int[] botInRange;
    public static int[] botTurnState;
    public static long[] botTurnTime;
    public static int[] allyX;
    public static int[] allyY;
    public static int[] allyAngle;
    public static int[] allyAlive;
    public static int[] allyHealth;
    public static int[] allyClaimedBy;
    public static int[] allyTarget;
    public static int[] allyInRange;
    public static int[] allyTurnState;
    public static long[] allyTurnTime;
    public static int activeCount;
    public static int enemyTargetCount;
    public static int[] activeSlots;
    public static int[] enemyTargetIds;
    public static long tankRetargetTick;
    public static boolean hitRight;
    public static boolean hitLeft;
    public static boolean hitBottom;
    public static boolean hitTop;
    public static boolean[] bulletActive;
    public static int[] bulletOriginX;
    public static int[] bulletOriginY;
    public static int[] bulletAngle;
    public static int[] bulletDistance;
    public static int[] bulletEndCount;
    public static long[] bulletLastHitTime;
    public static long lastRegenTick;
    public static long clockMs;
    public static int[] blinkCounters;
    public static int[] laneObstacleIds;
    public static int[] socketIds;
    public static int[] birdIds;
    public static int[] jewelIds;
    public static int[] laneObstacleStates;
    public static int[] laneObstacleX;
    public static int[] laneObstacleY;
    public static int[] laneObstacleAnims;
    public static long laneClockMs;
    static boolean lanePlayerDrawn;
    static boolean hitPending;
    public static int[] gapLanes;
    public static boolean hopCameraCatchingUp;
    static int[][][] hopTiles;
    static int[][][] hopDecorations;
    public static boolean isScrolling;
    public static boolean hardMode;
    static int[][][] wallEnemyGrid;
    static int[][] wallEnemies;
    public static int[] bulletSprites;
    public static int[] enemyIds;
    public static long lastBulletTick;
    public static int[] towerBulletY;
    public static int[] bulletState;
    public static int[] towerEnemyState;
    public static int[] towerEnemyAnim;
    public static int[] towerEnemyLastAnim;
    public static int[] towerEnemyX;
    public static int[] towerEnemyY;
    public static int[] towerEnemySide;
    public static long endTime;
    public static int loadingLabel;
    public static int loadProgress;
    public static Sprite[] sprites = new Sprite[63];
    public static byte[][] dataTables = new byte[4][];
    public static Image[] images = new Image[6];
    public static byte[][] soundData = new byte[15][];
    public static String[] labels;
    public static byte[][][] byteTables = new byte[1][][];
    public static int[][][] levelData = new int[5][][];
    public static int[][] intArrays = new int[0][];
    public static int loadingGroup;
    public static int loadingLevel;
    public static boolean loadingPerLevel;
    public static boolean loading;
    public static int loadWait;
    public static int gameMode;
    public static boolean showingTitle = true;
    public static boolean cheatEnabled = false;
    public static int cheatKeyStep = 0;
    public static int currentLevel;
    public static int chosenSlot;
    public static int chosenGame;
    public static boolean returnedFromRound = false;
    public static int[][] gameInfo = {{2, 0, 60, 40, 20}, {1, 0, 10, 20, 40}, {0, 0, 0, 0, 0},
                                      {1, 0, 15, 25, 40}, {0, 0, 0, 0, 0}, {2, 0, 90, 70, 50},
                                      {1, 0, 30, 40, 50}, {1, 0, 30, 60, 90}, {1, 0, 60, 120, 180},
                                      {1, 0, 15, 25, 40}, {1, 0, 15, 25, 40}, {2, 0, 90, 60, 50}};
    public static int[] availableIds = {0, 1, 8, 7, 9, 6, 3, 11, 10, 5};
    public static boolean leagueWonPending = false;
    public static byte currentLeague;
    public static int menuPhase;
    public static int pageCount;
    public static String statusText;
    public static int[] itemIds;
    public static int[] itemKinds;
    public static String[] itemLabels;
    public static int menuCursor;
    public static int itemTotal;
    public static int itemLimit;
    public static int firstItem;
    public static int menuLastVisible;
    public static int menuNormalPalette;
    public static int menuSelectedPalette;
    public static boolean replayTitleSound = true;
    public static boolean newGameReset = true;
    public static boolean mapFromContinue = false;
    public static int backdropType = 0;
    public static int firstBadgeX;
    public static int firstBadgeY;
    public static int secondBadgeX;
    public static int secondBadgeY;
    static int revealedLines;
    static int charCursor;
    public static boolean transitionActive;
    public static boolean transitionClosing;
    public static long lastTickMs;
    public static boolean finished;
    public static byte difficulty;
    public static int resumePhase;
    public static int roundPhase;
    public static int countdownMs;
    public static int phaseTimerMs;
    public static int gameScreen;
    public static int survivalScore;
    public static int roundScore;
    public static boolean recordDisabled = false;
    public static boolean fireHeld2 = false;
    public static boolean cupWonPending = false;
    public static byte continues;
    public static byte transitionTarget;
    public static boolean rebuildPauseMenu;
    public static boolean optionsMenuOpen;
    public static boolean quitPromptOpen;
    public static boolean controlsPromptOpen;
    public static boolean flagY;
    public static boolean helpPageOpen;
    public static boolean roundWon;
    public static boolean roundLost;
    public static boolean gamePaused;
    public static boolean startSoundReady;
    public static long startSoundTick;
    public static short[] cupSpriteIds = {31, 25, 26, 32, 28, 29, 30, 27};
    public static int subState;
    public static int rankCount;
    public static int rankIndex;
    public static int frameA;
    public static int frameB;
    public static long pauseStartMs = 0;
    public static long roundStartMs = 0;
    public static boolean introPending = true;
    public static boolean canLoad = true;
    public static int[] bubbleIds = new int[5];
    public static int[] bubbleX = new int[5];
    public static int[] bubbleY = new int[5];
    public static int[] bubbleDone = new int[5];
    public static int[] bubbleKind = new int[5];
    public static int[] bubbleFrame = new int[5];
    public static int messageLabel;
    public static int lastMessageLabel;
    public static long frameCount = 0;
    public static long messagePageTick = 0;
    public static int messagePages = 0;
    public static int messageLine = 0;
    public static byte[] saveBuffer = null;
    public static byte firstPromoSeen = 0;
    public static byte secondPromoSeen = 0;
    public static byte highestLeagueWon = -1;
    public static byte continueLeague = -1;
    public static byte[] survivalRecords = null;
    public static short[] scores = null;
    public static byte[][][] levelStars = null;
    public static byte[][] cupTickets = null;
    public static byte goldLeagueUnlocked;
    public static int pendingSong = -1;
    public static Player musicPlayer = null;
    public static int currentSong = -1;
    public static int requestedScreen = -1;
    public static int bgmIndex = -1;
    public static int jingleIndex = -1;
    public static int resumeSong = -1;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static String scrollText;
    public static int scrollWidth;
    public static int scrollViewHeight;
    public static int scrollLength;
    public static int scrollLineHeight;
    public static int scrollPosition;
    public static int scrollOffsetY;
    public static int scrollFirstLine;
    public static int scrollLineCount;
    public static int scrollFontSprite = 2;
    static int menuTicks = 0;
    public static Graphics backBuffer;
    public static int controlsSwapped;
    public static long screenStartTime;
    public static long bufferTimeB;
    public static long bufferTimeC;
    public static long bufferTimeD;
    public static long loadEndMs;
    public static int loaderLogoStyle = 0;
    public static int frameTicks;
    public static int queueHead;
    public static int queueTail;
    public static boolean switchPending;
    public static boolean isFlushed;
    public static int[] screenQueue;
    public static int keyDown;
    public static int pressedKeys;
    public static int keyLast;
    public static int heldKeys;
    public static int keysHeldNow;
    public static boolean needsRedraw;
    public static boolean menuFullRedraw;
    public static boolean forceDraw;
    public static boolean isAnimating;
    public static boolean isMapActive;
    public static int[] state;
    public static boolean isMapReady;
    public static int blinkTick = 0;
    public static int delayFrames = 12;
    static DataInputStream dataStream;
    static String[] fileNames;
    static int[] fileSizes;
    static int[] recordTable;
    static int openFileIndex;
    static int streamPos = -1;
    static int recordCount = 1;
    static int loadCursor = 0;
    static int spriteSlot = 0;
    static int dataTableSlot = 0;
    static int soundSlot = 0;
    static int byteTableSlot = 0;
    static int imageSlot = 0;
    static int levelDataSlot = 0;
    static int intArraySlot = 0;

    // All twelve slots start enabled; enabledSlotCount counts them
    static {
        enabledSlots |= 1;
        enabledSlotCount++;
        enabledSlots |= 2;
        enabledSlotCount++;
        enabledSlots |= 4;
        enabledSlotCount++;
        enabledSlots |= 8;
        enabledSlotCount++;
        enabledSlots |= 0x10;
        enabledSlotCount++;
        enabledSlots |= 0x20;
        enabledSlotCount++;
        enabledSlots |= 0x40;
        enabledSlotCount++;
        enabledSlots |= 0x80;
        enabledSlotCount++;
        enabledSlots |= 0x100;
        enabledSlotCount++;
        enabledSlots |= 0x200;
        enabledSlotCount++;
        enabledSlots |= 0x400;
        enabledSlotCount++;
        enabledSlots |= 0x800;
        enabledSlotCount++;
    }

    /**
     * Maps a position among enabled slots to a slot number by stepping past each disabled bit.
     * index grows as it skips, which also extends the loop bound. With only bit 1 clear, logical 2
     * becomes slot 3.
     */
    static final int toPhysicalIndex(int index) {
        int bit;
        for (bit = 0; bit < index + 1 && bit < 12; ++bit) {
            if ((enabledSlots & 1 << bit) == 0) {
                ++index;
            }
        }

        return index;
    }

    /**
     * Counts enabled bits from 0 through index, less one, so the result is -1 when none are set. A
     * disabled index yields the logical number of the nearest enabled slot below it. With bit 1
     * clear, index 3 counts bits 0, 2 and 3 and gives 2.
     */
    static final int toLogicalIndex(int index) {
        int logical = -1;

        for (int j = 0; j < index + 1; ++j) {
            if ((enabledSlots & 1 << j) != 0) {
                ++logical;
            }
        }

        return logical;
    }

    /**
     * Wraps through 0..11 and skips disabled bits. If no bit 0..11 of enabledSlots is set this never
     * returns. With a single enabled slot, that same slot comes back.
     */
    static final int nextSlot(int slot) {
        do {
            ++slot;
            if (slot >= 12) {
                slot = 0;
            }
        } while ((enabledSlots & 1 << slot) == 0);

        return slot;
    }

    /**
     * Same rule as nextSlot in the other direction: at least one of bits 0..11 must be set or this
     * loops forever.
     */
    static final int prevSlot(int slot) {
        do {
            --slot;
            if (slot < 0) {
                slot = 11;
            }
        } while ((enabledSlots & 1 << slot) == 0);

        return slot;
    }

    /**
     * Edges are inclusive, so rectangles that only touch on a side or corner count as overlapping.
     */
    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return bottom1 >= top2 && top1 <= bottom2 && left1 <= right2 && right1 >= left2;
    }

    // Integer square root by Newton's iteration from a table-based first guess
    public static final int isqrt(long num) {
        if (num <= 0L) {
            return 0;
        }

        byte b = 0;
        long x;
        for (x = num; x > 15L; b = (byte) (b + 4)) {
            x >>= 4;
        }

        // The loop above leaves b as the bit position of the top nibble and x as that nibble
        // (1..15). The 64-bit constant packs one 4-bit field per nibble value; the low 3 bits of
        // the chosen field are added to b, and half the sum is the shift that gives the first
        // guess.
        long i = num >> ((b + (4919131752702878224L >> (x * 4L) & 7L)) >> 1);

        // Newton step: l is the guess plus num / guess, and half of l is the next guess. It stops
        // once the new guess differs from the old one by at most 1.
        while (true) {
            long l;
            if (((l = i + num / i) >> 1) - i > 1L || i - (l >> 1) > 1L) {
                i = (l >> 1);
                continue;
            }

            // Roots of 2^62 and above exceed Integer.MAX_VALUE and wrap on this cast.
            return (int) (l >> 1);
        }
    }

    public static final int getSlotA() {
        return 0;
    }

    public static final int getSlotB() {
        return 0;
    }

    public static final int randomIndex() {
        // Clearing the sign bit keeps the remainder in 0..3; a negative nextInt would give -3..0.
        return (random.nextInt() & Integer.MAX_VALUE) % 4;
    }

    public static final int getSlotC(int i) {
        return 0;
    }

    public static final int getSlotD(int i) {
        return 0;
    }

    public static final int getSlotE() {
        return 0;
    }

    public static final int getSlotF() {
        return 0;
    }

    public static final int randomIndexB() {
        return (random.nextInt() & Integer.MAX_VALUE) % 4;
    }

    public static final int getSlotG(int i) {
        return 0;
    }

    public static final int getSlotH(int i) {
        return 0;
    }

    /**
     * Returns the index of the first non-null frame of sprites[11], or 0 if every frame is null.
     * When there is no frame array it returns a random 0..3.
     */
    public static final int firstFilledSlotA() {
        if (sprites[11].images != null) {
            int i;
            for (i = 0; i < sprites[11].paletteCount; ++i) {
                if (sprites[11].images[i] != null) {
                    return i;
                }
            }

            return 0;
        } else {
            return randomIndexB();
        }
    }

    /**
     * Same as firstFilledSlotA, for sprites[12].
     */
    public static final int firstFilledSlotB() {
        if (sprites[12].images != null) {
            int i;
            for (i = 0; i < sprites[12].paletteCount; ++i) {
                if (sprites[12].images[i] != null) {
                    return i;
                }
            }

            return 0;
        } else {
            return randomIndex();
        }
    }

    // Approximate distance without a square root
    public static final int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Adds about 0.43 × smaller² / larger (110/256) to the larger delta. From (0,0) to (30,40)
        // this gives 40 + (900·110/40 >> 8) = 40 + 9 = 49, against an exact 50. A zero larger
        // delta means both are zero, so it returns before dividing. smaller² × 110 overflows int
        // once the smaller delta passes about 4400.
        if (dy >= dx) {
            return dy == 0 ? 0 : dy + ((dx * dx) * 110 / dy >> 8);
        } else {
            return dx == 0 ? 0 : dx + ((dy * dy) * 110 / dx >> 8);
        }
    }

    /**
     * Under ten minutes a colon follows the minutes; from ten on, an apostrophe. Seconds are
     * always two digits and no hundredths are added. 125000 gives "2:05" and 754000 gives "12'34".
     * From 100 minutes the text is fixed at "99'59\"99".
     */
    public static final String formatTime(int millis) {
        int minutes = 0;
        int seconds = 0;
        String text;
        if ((minutes = millis / 60000) > 99) {
            text = "99'59\"99";
        } else if (minutes > 9) {
            text = "" + minutes + '\'';
        } else if (minutes > 0) {
            text = minutes + ":";
        } else {
            text = "0:";
        }

        if (minutes < 100) {
            if ((seconds = (millis - minutes * 60 * 1000) / 1000) > 9) {
                text = text + seconds;
            } else if (seconds > 0) {
                text = text + "0" + seconds;
            } else {
                text = text + "00";
            }
        }

        return text;
    }

    public static final void drawProgressBar(Graphics graphics, int type, int value, int maxValue, int x, int y) {
        // Each call advances progressBarTick. x moves right one pixel when progressBarTick % 4 is 0 or 1, so the
        // frame-4 part jitters with a four-call period.
        ++progressBarTick;
        if (progressBarTick % 4 <= 1) {
            ++x;
        }

        // Frame 49 is drawn whole, then frame 50 over it, clipped to value * 85 / maxValue pixels
        // from x 46; 30 of 60 gives 42. Both are drawn at 88,7 whatever x and y are. A maxValue of
        // 0 throws ArithmeticException.
        sprites[17].drawModules(graphics, 4, x, y, 0, 0, 0);
        sprites[17].drawModules(graphics, 49, 88, 7, 0, 0, 0);
        graphics.setClip(46, 7, value * 85 / maxValue, 25);
        sprites[17].drawModules(graphics, 50, 88, 7, 0, 0, 0);
        // Restores the full 176x220 clip so later drawing is not cut to the bar.
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void clearQueue() {
        for (int i = 0; i < 5; ++i) {
            animQueue[i] = -1;
        }

    }

    /**
     * Fills the first free cell, and when all five are taken the value is dropped. Storing -1
     * would read as a free cell.
     */
    public static final void enqueue(int value) {
        for (int i = 0; i < 5; ++i) {
            if (animQueue[i] == -1) {
                animQueue[i] = value;
                return;
            }
        }

    }

    /**
     * Returns the first stored value, or -1 when empty, and shifts every cell left one place even
     * when empty. Entries stay packed at the front because enqueue fills the first gap.
     */
    public static final int dequeue() {
        int result = -1;
        boolean found = false;

        for (int i = 0; i < 5; ++i) {
            if (animQueue[i] != -1 && !found) {
                result = animQueue[i];
                found = true;
            }

            if (i < 4) {
                animQueue[i] = animQueue[i + 1];
            } else {
                animQueue[i] = -1;
            }
        }

        return result;
    }

    public static final boolean isQueueEmpty() {
        for (int i = 0; i < 5; ++i) {
            if (animQueue[i] != -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Values below 0 hide the matching label in drawSoftKeys.
     */
    public static final void setSoftKeys(int left, int right) {
        if (leftSoftKey != left || rightSoftKey != right) {
            leftSoftKey = left;
            rightSoftKey = right;
        }

    }

    /**
     * leftSoftKey is drawn at the left (x 3) and rightSoftKey at the right (x 163) of row 211.
     */
    public static final void drawSoftKeys(Graphics graphics, boolean flag) {
        if (leftSoftKey > -1) {
            sprites[3].drawModules(graphics, leftSoftKey, 3, 211, 0, 0, 0);
        }

        if (rightSoftKey > -1) {
            sprites[3].drawModules(graphics, rightSoftKey, 163, 211, 0, 0, 0);
        }

    }

    // Sine in fixed point, read from a quarter-wave table of big-endian shorts
    public static final int sinFixed(int degrees) {
        int angle;
        // Java's % keeps the sign of the dividend, so -30 stays -30 here and is lifted to 330.
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }

        // Only table entries 0..90 are read, two bytes each. The (short) cast keeps the sign of
        // the 16-bit value.
        if (angle <= 90) {
            return (short) ((dataTables[0][angle << 1] & 255) << 8
                    | dataTables[0][(angle << 1) + 1] & 255);
        } else if (angle <= 180) {
            return -((short) ((dataTables[0][(180 - angle << 1)] & 255) << 8
                    | dataTables[0][((180 - angle << 1) + 1)] & 255));
        } else {
            return angle <= 270 ? -((short) ((dataTables[0][(angle - 180 << 1)] & 255) << 8
                    | dataTables[0][((angle - 180 << 1) + 1)] & 255))
                    : (short) ((dataTables[0][(360 - angle << 1)] & 255) << 8
                    | dataTables[0][((360 - angle << 1) + 1)] & 255);
        }
    }

    public static final int cotFixed(int degrees) {
        if (degrees == 90 || degrees == 270) {
            --degrees;
        }

        // The result is f(90 - d) / f(d), scaled by 4096.
        return (sinFixed(90 - degrees) << 12) / sinFixed(degrees);
    }

    public static final int angleOf(long dx, long dy) {
        if (dx == 0L) {
            // A zero dx returns 89 for positive dy and 179 for zero or negative dy, before any
            // division.
            return dy > 0L ? 89 : 179;
        } else {
            byte swapped = 0;
            long ratio;
            // Dividing the smaller component by the larger keeps the ratio near or below 4096 (1.0
            // with 12 fraction bits). For dx = dy = 100 the test gives 100, so there is no swap
            // and the ratio is 409600 / 100 = 4096. The test truncates, so dy 201 against dx 200
            // is not swapped and yields 4116.
            if (Math.abs(dy * 100L / dx) > 100L) {
                ratio = (dx << 12) / dy;
                swapped = 1;
            } else {
                ratio = (dy << 12) / dx;
            }

            int angle = arcLookup((int) Math.abs(ratio));
            // A swapped ratio measures from the other axis, hence 90 minus the lookup.
            if (swapped != 0) {
                angle = 90 - angle;
            }

            // Quadrant is chosen by sign, and a zero dy counts with the negative side.
            if (dx > 0L) {
                if (dy > 0L) {
                    return angle;
                } else {
                    return 360 - angle;
                }
            } else if (dy > 0L) {
                return 180 - angle;
            } else {
                return 180 + angle;
            }
        }
    }

    // Binary search of the angle table for the given fixed-point ratio
    public static final int arcLookup(int value) {
        // Entry 44 (bytes 88..89) is the largest, and any value above it returns 45 without
        // searching. The search assumes entries 0..44 ascend.
        if ((short) ((dataTables[1][88] & 255) << 8
                | dataTables[1][89] & 255) < value) {
            return 45;
        } else {
            int low = 0;
            int high = 44;

            int mid;
            // low..high always brackets the answer. An exact hit returns at once; otherwise the
            // loop ends when low and high meet, at the smallest index whose entry is at least
            // value.
            for (mid = 22; high - low >= 1; mid = (low + high) / 2) {
                if (value < (short) ((dataTables[1][mid << 1] & 255) << 8
                        | dataTables[1][(mid << 1) + 1] & 255)) {
                    high = mid;
                } else {
                    if (value
                            <= (short) ((dataTables[1][mid << 1] & 255) << 8
                            | dataTables[1][(mid << 1) + 1] & 255)) {
                        return mid;
                    }

                    low = mid + 1;
                }
            }

            return mid;
        }
    }

    /**
     * The arrays hold 20 entries, and a 21st addMenuEntryKind throws
     * ArrayIndexOutOfBoundsException. limit is the number of visible rows; 0, or at least the
     * entry count, turns off the scrolling window.
     */
    public static final void initMenu(int limit, int selectedPalette, int normalPalette) {
        clearMenu();
        itemIds = new int[20];
        itemKinds = new int[20];
        itemLabels = new String[20];
        menuCursor = 0;
        itemTotal = 0;
        itemLimit = limit;
        firstItem = 0;
        revealedLines = 0;
        charCursor = 0;
        menuNormalPalette = normalPalette;
        menuSelectedPalette = selectedPalette;
        sprites[0].setPalette(0);
        sprites[18].resetAnim(398, 1, true);
        sprites[18].resetAnim(397, 2, true);
    }

    /**
     * After this, entries cannot be added until initMenu allocates the arrays again.
     */
    public static final void clearMenu() {
        itemTotal = 0;
        itemIds = null;
        itemKinds = null;
        itemLabels = null;
        System.gc();
    }

    public static final void addMenuEntry(String label, int id, boolean enabled) {
        // Disabled entries get kind 4.
        addMenuEntryKind(label, id, enabled ? 0 : 4);
    }

    public static final void addMenuEntryKind(String label, int id, int kind) {
        itemLabels[itemTotal] = label;
        itemIds[itemTotal] = id;
        itemKinds[itemTotal] = kind;
        ++itemTotal;
        // menuLastVisible ends one past the last entry whose kind is not 1. scrollMenuUp uses it
        // to place the window when the cursor wraps to the bottom.
        if (kind != 1) {
            menuLastVisible = itemTotal;
        }

    }

    public static final void playMenuSound() {
        // screenQueue must be non-null and indexable by queueHead before any scroll.
        if (screenQueue[queueHead] == 2) {
            playTrack(14, 0);
        } else {
            playTrack(14, 0);
        }

    }

    public static final void scrollMenuUp() {
        playMenuSound();
        forceDraw = true;
        if (itemTotal > 1) {
            // Adding itemTotal before subtracting keeps the remainder non-negative, so cursor 0 of
            // 5 wraps to 4. With one entry the cursor stays put, but the sound and redraw still
            // happen.
            menuCursor = (menuCursor + itemTotal - 1) % itemTotal;
            if (itemLimit > 0 && itemLimit < itemTotal) {
                if (menuCursor == menuLastVisible - 1) {
                    firstItem = menuLastVisible - itemLimit;
                } else if (menuCursor < firstItem + 1) {
                    firstItem = menuCursor - 1;
                }

                if (firstItem < 0) {
                    firstItem = 0;
                }
            }
        }

    }

    public static final void scrollMenuDown() {
        playMenuSound();
        forceDraw = true;
        if (itemTotal > 1) {
            menuCursor = (menuCursor + 1) % itemTotal;
            if (itemLimit > 0 && itemLimit < itemTotal) {
                if (menuCursor == 0) {
                    firstItem = 0;
                } else if (menuCursor > firstItem + itemLimit - 2) {
                    firstItem = menuCursor - itemLimit + 2;
                }

                // The window never runs past the last entry.
                if (firstItem > itemTotal - itemLimit) {
                    firstItem = itemTotal - itemLimit;
                }
            }
        }

    }


    // Types the menu labels out a couple of characters per frame; returns false once the reveal is over.
    public static final boolean drawMenuReveal(Graphics graphics, Sprite font, int centerX, int centerY, int lineHeight) {
        // revealedLines is reset whenever a visible label is still partial and grows by one for
        // each complete label. The reveal therefore ends on the call after one where every visible
        // label was drawn in full. Example: with labels of 5 and 3 characters and charCursor
        // starting at 0, calls at 0, 2, 4 and 6 return true and the next call returns false.
        int visibleCount = itemTotal;
        if (itemLimit > 0 && itemLimit < itemTotal) {
            visibleCount = itemLimit;
        }
        if (revealedLines >= visibleCount) {
            return false;
        }
        // Centres the visible lines on centerY. With 3 lines of height 20 the offsets are -20, 0
        // and 20.
        int lineY = -(visibleCount - 1) * lineHeight / 2;
        for (int index = firstItem; index < firstItem + visibleCount; index++) {
            int savedPalette = font.getPalette();
            // Types 5 and 6 use palette 2; the saved palette is restored after each line.
            if (itemKinds[index] == 5) {
                font.setPalette(2);
            }
            if (itemKinds[index] == 6) {
                font.setPalette(2);
            }
            if (charCursor < itemLabels[index].length()) {
                font.measureText(itemLabels[index]);
                // The full label is measured first so the growing prefix starts at the left edge
                // the centred full label will occupy, and the text does not shift as it grows.
                font.drawText(graphics, itemLabels[index].substring(0, charCursor), centerX - Sprite.textWidth / 2, centerY + lineY, Graphics.LEFT | Graphics.VCENTER);
                revealedLines = 0;
            } else {
                revealedLines++;
                font.drawText(graphics, itemLabels[index], centerX, centerY + lineY, Graphics.HCENTER | Graphics.VCENTER);
                if (itemKinds[index] == 5 && firstPromoSeen == 0) {
                    // The badge sits 15 px right of the measured label and is drawn only while its
                    // state is 0.
                    firstBadgeX = centerX + Sprite.textWidth / 2 + 15;
                    firstBadgeY = centerY + lineY;
                    sprites[18].drawFrame(graphics, 396, firstBadgeX, firstBadgeY, 0, 0, 0);
                    sprites[18].advanceFrame(396, gamePaused);
                }
                if (itemKinds[index] == 6 && secondPromoSeen == 0) {
                    secondBadgeX = centerX + Sprite.textWidth / 2 + 15;
                    secondBadgeY = centerY + lineY;
                    sprites[18].drawFrame(graphics, 395, secondBadgeX, secondBadgeY, 0, 0, 0);
                    sprites[18].advanceFrame(395, gamePaused);
                }
                if (itemKinds[index] == 1) {
                    // Types 1, 2 and 3 get a marker frame 18 px left of the label.
                    sprites[19].drawModules(graphics, 26, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (itemKinds[index] == 2) {
                    sprites[19].drawModules(graphics, 28, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (itemKinds[index] == 3) {
                    sprites[19].drawModules(graphics, 27, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                }
            }
            lineY += lineHeight;
            font.setPalette(savedPalette);
        }
        charCursor += 2;
        return true;
    }

    public static final void drawMenu(Graphics graphics, Sprite font, int centerX, int centerY, int lineHeight) {
        // Nothing else is drawn while the labels are still being revealed.
        if (GameCanvas.drawMenuReveal(graphics, font, centerX, centerY, lineHeight)) {
            return;
        }
        int savedPalette = font.getPalette();
        int visibleCount = itemTotal;
        if (itemLimit > 0 && itemLimit < itemTotal) {
            visibleCount = itemLimit;
        }
        int lineY = -(visibleCount - 1) * lineHeight / 2;
        if (itemLimit > 0 && itemLimit < itemTotal) {
            // scroll arrows above and below the visible entries
            int arrowX = centerX;
            int topArrowY = centerY + lineY - lineHeight;
            // Each arrow's small box is repainted with the background before the triangle is
            // drawn, erasing the arrow from the previous frame.
            graphics.setClip(arrowX - 2 - 2, topArrowY - 2 - 2, 8, 10);
            GameCanvas.drawMenuBackground(graphics);
            graphics.setColor(0);
            // bounce is 2 px on frames 4 to 7 of every 8. The top arrow moves down and the bottom
            // arrow up, both toward the list.
            int bounce = frameTicks % 8 > 3 ? 2 : 0;
            graphics.fillTriangle(arrowX, topArrowY - 2 + bounce, arrowX - 2, topArrowY + 2 + bounce, arrowX + 2, topArrowY + 2 + bounce);
            // lineY is negative here, so this mirrors the top arrow one line below the last
            // visible entry.
            int bottomArrowY = centerY - lineY + lineHeight;
            graphics.setClip(arrowX - 2 - 2, bottomArrowY - 2 - bounce - 2, 8, 4 + bounce + 4);
            GameCanvas.drawMenuBackground(graphics);
            int bottomBounce = frameTicks % 8 > 3 ? bounce : 0;
            graphics.setColor(0);
            graphics.fillTriangle(arrowX, bottomArrowY + 2 - bottomBounce, arrowX - 2, bottomArrowY - 2 - bottomBounce, arrowX + 2, bottomArrowY - 2 - bottomBounce);
            // 176 x 220 is the full-screen clip restored after every partial redraw.
            graphics.setClip(0, 0, 176, 220);
        }
        if (menuFullRedraw) {
            for (int index = firstItem; index < firstItem + visibleCount; index++) {
                font.measureText(itemLabels[index]);
                if (index == menuCursor) {
                    font.setPalette(menuSelectedPalette);
                } else if (itemKinds[index] != 5 && itemKinds[index] != 6) {
                    font.setPalette(menuNormalPalette);
                } else {
                    font.setPalette(2);
                }
                if (index == menuCursor) {
                    font.drawText(graphics, itemLabels[index], centerX, centerY + lineY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    font.drawText(graphics, itemLabels[index], centerX, centerY + lineY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (itemKinds[index] == 1) {
                    sprites[19].drawModules(graphics, 26, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (itemKinds[index] == 2) {
                    sprites[19].drawModules(graphics, 28, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (itemKinds[index] == 3) {
                    sprites[19].drawModules(graphics, 27, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                }
                lineY += lineHeight;
            }
        } else {
            // only the selected entry is redrawn
            font.measureText(itemLabels[menuCursor]);
            // Offset of the selected line from centerY, counted from the first visible entry at
            // firstItem.
            int selectedY = lineY + (menuCursor - firstItem) * lineHeight;
            font.setPalette(menuSelectedPalette);
            // Style 2 clears the full screen width for the selected line; other styles clear only
            // the measured label width. In both, the strip is lineHeight + 5 high and centred on
            // the line.
            if (screenQueue[queueHead] == 2) {
                graphics.setClip(0, centerY + selectedY - (lineHeight + 5 >> 1), 176, lineHeight + 5);
            } else {
                graphics.setClip(centerX - (Sprite.textWidth >> 1), centerY + selectedY - (lineHeight + 5 >> 1), Sprite.textWidth, lineHeight + 5);
            }
            GameCanvas.drawMenuBackground(graphics);
            font.drawText(graphics, itemLabels[menuCursor], centerX, centerY + selectedY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(0, 0, 176, 220);
            if (screenQueue[queueHead] == 2) {
                int iconLineY = -(visibleCount - 1) * lineHeight / 2;
                // In style 2 the badge icons of entries 5 and 6 are repainted each frame over a 29
                // x 11 box so their animations advance.
                for (int index = firstItem; index < firstItem + visibleCount; index++) {
                    if (itemKinds[index] == 5 && InputState.isFirstBadgeEnabled() && firstPromoSeen == 0) {
                        font.measureText(itemLabels[index]);
                        firstBadgeX = centerX + Sprite.textWidth / 2 + 15;
                        firstBadgeY = centerY + iconLineY;
                        graphics.setClip(firstBadgeX, firstBadgeY - 5, 29, 11);
                        GameCanvas.drawMenuBackground(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[18].drawFrame(graphics, 396, firstBadgeX, firstBadgeY, 0, 0, 0);
                        sprites[18].advanceFrame(396, gamePaused);
                    }
                    if (itemKinds[index] == 6 && InputState.isSecondBadgeEnabled() && secondPromoSeen == 0) {
                        font.measureText(itemLabels[index]);
                        secondBadgeX = centerX + Sprite.textWidth / 2 + 15;
                        secondBadgeY = centerY + iconLineY;
                        graphics.setClip(secondBadgeX, secondBadgeY - 5, 29, 11);
                        GameCanvas.drawMenuBackground(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[18].drawFrame(graphics, 395, secondBadgeX, secondBadgeY, 0, 0, 0);
                        sprites[18].advanceFrame(395, gamePaused);
                    }
                    iconLineY += lineHeight;
                }
            }
        }
        font.setPalette(savedPalette);
    }

    public static final void drawTitle(Graphics graphics, String string) {
        sprites[1].drawWrappedText(graphics, string, 88, 8, 176, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
    }

    public static final void drawMenuBackground(Graphics graphics) {
        // (88, 110) is the centre of the 176 x 220 screen. While gamePaused, the pause frame replaces
        // every background.
        if (gamePaused) {
            sprites[17].drawModules(graphics, 93, 88, 110, 0, 0, 0);
            return;
        }
        if (backdropType == 0) {
            if (showingTitle) {
                sprites[62].drawModules(graphics, 0, 88, 110, 0, 0, 0);
                return;
            }
            sprites[19].drawModules(graphics, 2, 88, 110, 0, 0, 0);
            return;
        }
        if (backdropType == 2) {
            sprites[19].drawModules(graphics, 18, 88, 110, 0, 0, 0);
            return;
        }
        // A backdropType other than 0, 1 or 2 draws nothing.
        if (backdropType == 1) {
            sprites[19].drawModules(graphics, 1, 88, 110, 0, 0, 0);
        }
    }

    /**
     * Always draws the same frame as backdropType 1; the parameters are not used.
     */
    public static final void drawPlainBackground(Graphics graphics, int n2, int n3, boolean bl2) {
        sprites[19].drawModules(graphics, 1, 88, 110, 0, 0, 0);
    }

    public static final void drawTransition(Graphics graphics) {
        sprites[19].drawFrame(graphics, 382, 0, 0, 0, 0, 0);
        sprites[19].advanceFrame(382, gamePaused);
    }

    /**
     * Starts the opening half (mode 0) of animation 382; updatePhase starts the closing half.
     */
    public static final void startTransition() {
        transitionActive = true;
        transitionClosing = false;
        sprites[19].resetAnim(382, 0, false);
    }

    public static final void updatePhase() {
        if (transitionActive) {
            if (transitionClosing) {
                if (sprites[19].isLastFrame(382)) {
                    transitionActive = false;
                }
            } else if (sprites[19].isLastFrame(382)) {
                // The opening half of animation 382 has finished. Phase 18 runs once between the
                // two halves to act on transitionTarget, and transitionActive stays true until the
                // closing half (mode 1) ends.
                roundPhase = 18;
                sprites[19].resetAnim(382, 1, false);
                transitionClosing = true;
            }
        }
        switch (roundPhase) {
            case 7:
                Sprite.setPaletteOf(sprites[19], 0);
                if (fireHeld2) {
                    setSoftKeys(2, 3);
                } else {
                    setSoftKeys(2, -1);
                }
                if (frameCount - startSoundTick >= 6L) {
                    startSoundReady = true;
                }
                // The intro sound plays once when animation 388 ends. Music and play (roundPhase 9)
                // start only after 387 has also ended.
                if (finished && sprites[17].isLastFrame(388)) {
                    startSoundReady = false;
                    if (introPending) {
                        playTrack(12, 0);
                        introPending = false;
                    }
                    if (sprites[17].isLastFrame(387)) {
                        requestSong(pendingSong);
                        resumeSong = pendingSong;
                        // pendingSong is cleared so it is not started again, while resumeSong
                        // keeps it for later.
                        pendingSong = -1;
                        roundPhase = 9;
                        finished = false;
                    }
                }
                break;
            case 8:
                // Gaps of 500 ms or more between ticks are not deducted, so a long stall does not
                // use up the delay.
                if (countdownMs >= 0 && System.currentTimeMillis() - lastTickMs < 500L) {
                    countdownMs -= (int) (System.currentTimeMillis() - lastTickMs);
                    if (countdownMs < 0) {
                        countdownMs = 0;
                        roundPhase = 9;
                        // Input is cleared when the delay ends so keys pressed during it are not
                        // acted on in roundPhase 9.
                        keyDown = 0;
                        keyLast = 0;
                        pressedKeys = 0;
                        heldKeys = 0;
                    }
                }
                break;
            case 9:
                lastTickMs = System.currentTimeMillis();
                if (cheatEnabled) {
                    // The break keeps both shifts from happening in the same frame.
                    if ((pressedKeys & 0x800) != 0) {
                        endRound(true);
                        break;
                    }
                    if ((pressedKeys & 0x400) != 0) {
                        endRound(false);
                    }
                }
                break;
            case 10:
                phaseTimerMs -= (int) (System.currentTimeMillis() - lastTickMs);
                // The transitionActive check keeps an expired timer from restarting the transition
                // every frame.
                if (phaseTimerMs < 0 && !transitionActive) {
                    transitionTarget = 1;
                    startTransition();
                }
                break;
            case 16:
                phaseTimerMs -= (int) (System.currentTimeMillis() - lastTickMs);
                if (phaseTimerMs < 0 && !transitionActive) {
                    // The music stops once, just before the transition to target 2 starts.
                    stopAllMusic();
                    transitionTarget = 2;
                    startTransition();
                }
                break;
            case 17:
                // pause menu
                if (currentSong != 11 && currentSong != 14) {
                    // The music stops on every pause-menu frame unless song 11 or 14 is playing.
                    stopAllMusic();
                }
                // 0x41020 is the confirm set, 0x2000 back, 0x20100 previous and 0x4004 next.
                // Phases 22 and 23 use the same masks.
                if ((pressedKeys & 0x41020) != 0) {
                    menuFullRedraw = true;
                    // Action ids come from the menu built by addMenuEntry. The top pause menu uses
                    // 0, 2, 5, 6 and 9; its sub-menus use 3, 14, 7, 8, 10 and 11.
                    switch (itemIds[menuCursor]) {
                        case 0:
                            resumeRound();
                            break;
                        case 2:
                            initMenu(-1, 1, 0);
                            addMenuEntry(soundEnabled ? labels[37] : labels[38], 3, true);
                            addMenuEntry(musicEnabled ? labels[39] : labels[40], 14, true);
                            optionsMenuOpen = true;
                            break;
                        case 3:
                            soundEnabled = !soundEnabled;
                            playTrack(11, 0);
                            itemLabels[menuCursor] = soundEnabled ? labels[37] : labels[38];
                            break;
                        case 5:
                            if (!helpPageOpen) {
                                helpPageOpen = true;
                                setSoftKeys(-1, 1);
                                needsRedraw = true;
                            }
                            break;
                        case 6:
                            initMenu(-1, 1, 0);
                            addMenuEntry(labels[46], 7, true);
                            addMenuEntry(labels[47], 8, true);
                            // The quit prompt opens on its second entry, action 8, which only
                            // closes the prompt, so a single confirm press does not leave the
                            // game.
                            menuCursor = 1;
                            quitPromptOpen = true;
                            break;
                        case 7:
                            {
                                pauseStartMs = 0L;
                                countdownMs = 0;
                                if (leagueWonPending) {
                                    leagueWonPending = false;
                                }
                                loadingGroup = 2;
                                loadingPerLevel = false;
                                loadingLevel = difficulty;
                                pushScreen(0);
                                pushScreen(2);
                                replayTitleSound = true;
                                markQueueDirty();
                                break;
                            }
                        case 8:
                            quitPromptOpen = false;
                            rebuildPauseMenu = true;
                            break;
                        case 9:
                            initMenu(-1, 1, 0);
                            addMenuEntry(labels[46], 10, true);
                            addMenuEntry(labels[47], 11, true);
                            // Opens on action 11, which only closes this prompt without flipping
                            // controlsSwapped.
                            menuCursor = 1;
                            controlsPromptOpen = true;
                            break;
                        case 10:
                            // Flips only bit 0 of controlsSwapped.
                            controlsSwapped ^= 1;
                            break;
                        case 11:
                            controlsPromptOpen = false;
                            rebuildPauseMenu = true;
                            break;
                        case 14:
                            musicEnabled = !musicEnabled;
                            if (musicEnabled) {
                                playTrack(11, 0);
                            }
                            itemLabels[menuCursor] = musicEnabled ? labels[39] : labels[40];
                            break;
                        default:
                            break;
                    }
                } else if ((pressedKeys & 0x2000) != 0) {
                    menuFullRedraw = true;
                    // Back closes whichever sub-menu is open; with none open it resumes the game.
                    if (optionsMenuOpen) {
                        optionsMenuOpen = false;
                        rebuildPauseMenu = true;
                    } else if (helpPageOpen) {
                        helpPageOpen = false;
                        rebuildPauseMenu = true;
                        setSoftKeys(0, 1);
                    } else if (quitPromptOpen) {
                        quitPromptOpen = false;
                        rebuildPauseMenu = true;
                    } else if (controlsPromptOpen) {
                        controlsPromptOpen = false;
                        rebuildPauseMenu = true;
                    } else {
                        resumeRound();
                    }
                } else if ((pressedKeys & 0x20100) != 0 && !helpPageOpen) {
                    scrollMenuDown();
                } else if ((pressedKeys & 0x4004) != 0 && !helpPageOpen) {
                    scrollMenuUp();
                }
                // Input is cleared after every pause-menu frame so one press acts only once.
                keyDown = 0;
                keyLast = 0;
                pressedKeys = 0;
                heldKeys = 0;
                keyLast = 0;
                keyDown = 0;
                break;
            case 18:
                if (transitionTarget == 1) {
                    if (gameMode == 4) {
                        loadingGroup = 2;
                        loadingPerLevel = false;
                        loadingLevel = difficulty;
                        pushScreen(0);
                        pushScreen(2);
                        replayTitleSound = true;
                        markQueueDirty();
                        break;
                    }
                    if (gameMode == 3) {
                        setSoftKeys(0, -1);
                        System.out.println(new StringBuffer().append("game_selectedGame").append(chosenGame).toString());
                        System.out.println(new StringBuffer().append("update?")
                                .append(gameInfo[toLogicalIndex(chosenGame)][0] == 1 && scores[chosenGame] < roundScore || gameInfo[toLogicalIndex(chosenGame)][0] == 2 && scores[chosenGame] > roundScore
                                || scores[chosenGame] < 0).toString());
                        // Rule type 1 keeps the highest score and 2 the lowest. A negative best
                        // score is always replaced unless recordDisabled is set.
                        if (!recordDisabled && (gameInfo[toLogicalIndex(chosenGame)][0] == 1 && scores[chosenGame] < roundScore || gameInfo[toLogicalIndex(chosenGame)][0] == 2 && scores[chosenGame] > roundScore || scores[chosenGame] < 0)) {
                            // Stored as a short, so a score beyond the short range wraps.
                            scores[chosenGame] = (short) roundScore;
                            backdropType = 1;
                            roundPhase = 22;
                            break;
                        }
                        backdropType = 1;
                        initMenu(-1, 1, 0);
                        addMenuEntry(labels[46], 14, true);
                        addMenuEntry(labels[47], 15, true);
                        menuCursor = 0;
                        roundPhase = 23;
                        menuFullRedraw = true;
                        break;
                    }
                    if (gameMode == 2) {
                        survivalScore++;
                        returnedFromRound = true;
                        pushScreen(72);
                        markQueueDirty();
                        break;
                    }
                    if (gameMode == 0) {
                        if (roundWon) {
                            recordStageHit(continues, currentLevel, chosenSlot, 1);
                        }
                        if (roundLost) {
                            setSoftKeys(-1, 3);
                            roundPhase = 19;
                            sprites[2].setPalette(1);
                            initScroll(labels[229], 176, 220, 0, 0);
                            advanceScroll(3);
                            break;
                        }
                        // The goal is enabledSlotCount capped at 8.
                        if (levelStars[currentLeague][currentLevel][0] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)) {
                            roundPhase = 19;
                            setSoftKeys(-1, 3);
                            int animId = 381;
                            // Five effects start at the bottom edge 29 px apart (x from 29 to
                            // 145), with animation ids 381 down to 377.
                            for (int i = 0; i < 5; i++) {
                                bubbleIds[i] = animId--;
                                bubbleX[i] = 29 * (i + 1);
                                bubbleY[i] = 220;
                                bubbleDone[i] = 0;
                                // Masking the sign bit keeps the remainder non-negative, giving a
                                // variant of 0, 1 or 2. Frames 3 to 5 loop while rising, and
                                // frames 0 to 2 are the burst started in roundPhase 19.
                                bubbleKind[i] = (random.nextInt() & Integer.MAX_VALUE) % 3;
                                bubbleFrame[i] = 3 + bubbleKind[i];
                                sprites[6].resetAnim(bubbleIds[i], bubbleFrame[i], true);
                            }
                            sprites[2].setPalette(1);
                            initScroll(labels[228], 176, 220, 0, 0);
                            advanceScroll(3);
                            playTrack(4, 0);
                            break;
                        }
                        roundPhase = 20;
                        returnedFromRound = true;
                        pushScreen(72);
                        markQueueDirty();
                        break;
                    }
                    if (gameMode == 1) {
                        roundPhase = 20;
                        returnedFromRound = true;
                        pushScreen(72);
                        markQueueDirty();
                    }
                    break;
                }
                if (transitionTarget == 2) {
                    if (gameMode == 3) {
                        setSoftKeys(0, -1);
                        System.out.println(new StringBuffer().append("update?")
                                .append(gameInfo[toLogicalIndex(chosenGame)][0] == 1 && scores[chosenGame] < roundScore || gameInfo[toLogicalIndex(chosenGame)][0] == 2 && scores[chosenGame] > roundScore
                                || scores[chosenGame] < 0).toString());
                        if (!recordDisabled && (gameInfo[toLogicalIndex(chosenGame)][0] == 1 && scores[chosenGame] < roundScore || gameInfo[toLogicalIndex(chosenGame)][0] == 2 && scores[chosenGame] > roundScore || scores[chosenGame] < 0)) {
                            scores[chosenGame] = (short) roundScore;
                            backdropType = 1;
                            roundPhase = 22;
                            break;
                        }
                        backdropType = 1;
                        initMenu(-1, 1, 0);
                        addMenuEntry(labels[46], 14, true);
                        addMenuEntry(labels[47], 15, true);
                        menuCursor = 0;
                        roundPhase = 23;
                        menuFullRedraw = true;
                        break;
                    }
                    // Modes other than 0 to 3 replay the round at once without loading.
                    if (gameMode != 0 && gameMode != 1) {
                        if (gameMode == 2) {
                            returnedFromRound = true;
                            pushScreen(72);
                            markQueueDirty();
                            break;
                        }
                        keyDown = 0;
                        keyLast = 0;
                        pressedKeys = 0;
                        heldKeys = 0;
                        prepareRound(0);
                        sprites[17].resetAnim(388, 15, false);
                        sprites[17].resetAnim(387, 16, false);
                        introPending = true;
                        roundPhase = 7;
                        break;
                    }
                    if (gameMode == 0) {
                        // Mode 0 reports here with a final argument of 0, against 1 when
                        // transitionTarget is 1.
                        recordStageHit(continues, currentLevel, chosenSlot, 0);
                    }
                    returnedFromRound = true;
                    pushScreen(72);
                    markQueueDirty();
                    break;
                }
                if (transitionTarget == 3) {
                    setSoftKeys(-1, -1);
                    sprites[17].resetAnim(388, 15, false);
                    sprites[17].resetAnim(387, 16, false);
                    introPending = true;
                    roundPhase = 20;
                    // Only modes 0 and 1 load gameScreen; other modes go on to roundPhase 20 without
                    // loading.
                    if (gameMode != 1 && gameMode != 0) {
                        break;
                    }
                    pushScreen(gameScreen);
                    markQueueDirty();
                }
                break;
            case 19:
                {
                    // effects rising over the stage result message
                    if (!roundLost) {
                        for (int i = 0; i < 5; i++) {
                            if (bubbleDone[i] == 0) {
                                // Effects rise 12 px per frame. Once above y 55 they play the
                                // burst once, then restart at the bottom on their looping frame.
                                bubbleY[i] -= 12;
                                if (bubbleY[i] < 55) {
                                    bubbleDone[i] = 1;
                                    bubbleFrame[i] = bubbleKind[i];
                                    sprites[6].resetAnim(bubbleIds[i], bubbleFrame[i], false);
                                }
                            } else if (sprites[6].isLastFrame(bubbleIds[i])) {
                                bubbleDone[i] = 0;
                                bubbleY[i] = 220;
                                bubbleFrame[i] = 3 + bubbleKind[i];
                                sprites[6].resetAnim(bubbleIds[i], bubbleFrame[i], true);
                            }
                        }
                    }
                    // Leaves this roundPhase only when advanceScroll(3) returns true or back (0x2000)
                    // is pressed.
                    if (!advanceScroll(3) && (pressedKeys & 0x2000) == 0) {
                        break;
                    }
                    if (roundLost) {
                        if (gameMode == 0) {
                            // Loss, record and result are applied before the save, so the saved
                            // state includes them.
                            resetStage(currentLeague, currentLevel);
                            clearStageCounters(currentLeague, currentLevel);
                            recordStageHit(7, currentLevel, chosenSlot, 0);
                            setStageDefault(currentLeague, currentLevel);
                        }
                        loadingGroup = 3;
                        loadingPerLevel = false;
                        loadingLevel = difficulty;
                        pushScreen(0);
                        pushScreen(62);
                    } else {
                        if (gameMode == 0) {
                            recordStageHit(0, currentLevel, chosenSlot, 0);
                            cupWonPending = true;
                            // When stage 7 of the current world reaches the goal, highestLeagueWon is
                            // raised to the current world, and in world 1 goldLeagueUnlocked is set
                            // once.
                            if (levelStars[currentLeague][7][0] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)) {
                                if (highestLeagueWon < currentLeague) {
                                    highestLeagueWon = currentLeague;
                                }
                                if (goldLeagueUnlocked == 0 && currentLeague == 1) {
                                    goldLeagueUnlocked = 1;
                                }
                            }
                            saveRecordStore();
                        }
                        loadingGroup = 3;
                        loadingPerLevel = false;
                        loadingLevel = difficulty;
                        pushScreen(0);
                        pushScreen(62);
                    }
                    markQueueDirty();
                    break;
                }
            case 20:
                // Phase 20 lasts one frame: it restarts the intro animations and hands over to
                // roundPhase 7.
                sprites[17].resetAnim(388, 15, false);
                sprites[17].resetAnim(387, 16, false);
                introPending = true;
                roundPhase = 7;
                break;
            case 22:
                phaseTimerMs -= (int) (System.currentTimeMillis() - lastTickMs);
                // Confirm is ignored while the closing half of the transition is still playing.
                if (!transitionActive && (pressedKeys & 0x41020) != 0) {
                    initMenu(-1, 1, 0);
                    addMenuEntry(labels[46], 14, true);
                    addMenuEntry(labels[47], 15, true);
                    menuCursor = 0;
                    roundPhase = 23;
                    menuFullRedraw = true;
                }
                break;
            case 23:
                if ((pressedKeys & 0x41020) != 0) {
                    // In this menu action 14 replays the round and any other action returns to
                    // state 2. The same ids mean something else in the pause menu.
                    if (itemIds[menuCursor] == 14) {
                        recordDisabled = false;
                        roundScore = 0;
                        keyDown = 0;
                        keyLast = 0;
                        pressedKeys = 0;
                        heldKeys = 0;
                        prepareRound(0);
                        sprites[17].resetAnim(388, 15, false);
                        sprites[17].resetAnim(387, 16, false);
                        introPending = true;
                        roundPhase = 7;
                        menuFullRedraw = true;
                        break;
                    }
                    loadingGroup = 2;
                    loadingPerLevel = false;
                    loadingLevel = difficulty;
                    pushScreen(0);
                    pushScreen(75);
                    replayTitleSound = true;
                    markQueueDirty();
                    break;
                }
                if ((pressedKeys & 0x20100) != 0) {
                    scrollMenuDown();
                    break;
                }
                if ((pressedKeys & 0x4004) != 0) {
                    scrollMenuUp();
                }
                break;
            default:
                break;
        }
        // Taken every frame, so the timers in phases 8, 10, 16 and 22 subtract only the time since
        // the previous frame.
        lastTickMs = System.currentTimeMillis();
        // open the pause menu unless the current roundPhase must not be interrupted
        if ((pressedKeys & 0x1000) != 0 && roundPhase != 17 && roundPhase != 16 && !transitionActive && roundPhase != 11 && roundPhase != 23 && roundPhase != 22 && roundPhase != 10
                && roundPhase != 19) {
            pauseStartMs = System.currentTimeMillis();
            setSoftKeys(0, 1);
            // resumePhase keeps the roundPhase that was interrupted.
            resumePhase = roundPhase;
            roundPhase = 17;
            menuFullRedraw = true;
            gamePaused = true;
            sprites[19].resetAnim(392, 0, true);
            rebuildPauseMenu = true;
            needsRedraw = true;
            // resumeSong is overwritten only when music is playing, so pausing during silence
            // keeps the earlier value.
            if (isPlayingSong(bgmIndex)) {
                resumeSong = bgmIndex;
            }
            stopAllMusic();
            // Cleared so the key that opened the pause menu does not also act inside it.
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
            delayFrames = 12;
        }
        // This runs after the pause check, so a pause menu opened this frame is built in the same
        // frame.
        if (rebuildPauseMenu) {
            // Building the top menu also clears every sub-menu flag.
            initMenu(-1, 1, 0);
            addMenuEntry(labels[35], 0, true);
            addMenuEntry(labels[19], 2, true);
            addMenuEntry(labels[23], 5, true);
            addMenuEntry(labels[45], 6, true);
            addMenuEntry(labels[25], 9, true);
            optionsMenuOpen = false;
            helpPageOpen = false;
            flagY = false;
            quitPromptOpen = false;
            controlsPromptOpen = false;
            rebuildPauseMenu = false;
        }
    }

	public static final void drawRoundOverlay(Graphics g) {
		g.setClip(0, 0, 176, 220);
		sprites[0].setPalette(0);

		switch (roundPhase) {
			case 7:
				if (finished) {
					if (!sprites[17].isLastFrame(388)) {
						sprites[17].drawFrame(g, 388, 88, 110, 0, 0, 0);
						sprites[17].advanceFrame(388, gamePaused);
					} else {
						sprites[17].drawFrame(g, 387, 88, 110, 0, 0, 0);
						sprites[17].advanceFrame(387, gamePaused);
					}
				}
				break;
			case 10:
				if (roundWon) {
					sprites[17].drawFrame(g, 386, 88, 55, 0, 0, 0);
					sprites[17].advanceFrame(386, gamePaused);
				} else if (roundLost) {
					g.setColor(0x000000);
					g.fillRect(0, 0, 176, 220);
					sprites[19].drawModules(g, 0, 88, 110, 0, 0, 0);
					sprites[0].drawText(g, labels[75], 88, 110, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			case 16:
				sprites[17].drawFrame(g, 386, 88, 55, 0, 0, 0);
				sprites[17].advanceFrame(386, gamePaused);
				break;
			case 17:
				g.setClip(0, 0, 176, 220);
				forceDraw = true;
				if (forceDraw) {
					if (resumePhase == 6 || resumePhase == 12) {
						drawTransition(g);
					}
					drawMenuBackground(g);
				}

				if (helpPageOpen) {
					sprites[0].setPalette(1);
					if (screenQueue[queueHead] == 16) {
						// gameScreen starts at 5, so 5 selects labels[88] and labels[184].
						sprites[0].drawWrappedText(g, "^" + 1 + labels[88 + gameScreen - 5], 88, 62, 131, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
						sprites[2].drawWrappedText(g, "^" + 0 + labels[184 + gameScreen - 5], 88, 115, 141, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
					} else if (screenQueue[queueHead] == 51) {
						sprites[0].drawWrappedText(g, "^" + 1 + labels[83], 88, 72, 131, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
						sprites[2].drawWrappedText(g, "^" + 0 + labels[179], 88, 123, 141, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
					} else {
						sprites[0].drawWrappedText(g, "^" + 1 + labels[88 + gameScreen - 5], 88, 72, 131, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
						sprites[2].drawWrappedText(g, "^" + 0 + labels[184 + gameScreen - 5], 88, 123, 141, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
					}
				} else if (quitPromptOpen) {
					sprites[0].drawWrappedText(g, labels[48], 88, 68, 141, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
					drawMenu(g, sprites[0], 88, 134, 17);
				} else if (controlsPromptOpen) {
					sprites[0].drawWrappedText(g, labels[51], 88, 68, 141, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
					drawMenu(g, sprites[0], 88, 134, 17);
				} else {
					drawMenu(g, sprites[0], 88, 110, 17);
				}
				forceDraw = false;
				break;
			case 19:
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 220);
				if (!roundLost) {
					for (int i = 0; i < 5; i++) {
						sprites[6].drawFrame(g, bubbleIds[i], bubbleX[i], bubbleY[i], 0, 0, 0);
						sprites[6].advanceFrame(bubbleIds[i], gamePaused);
					}
				}
				drawScroll(g, 88, 55, 2);
				break;
			case 22:
				if (forceDraw || isAnimating) {
					drawMenuBackground(g);
					sprites[0].drawWrappedText(g, labels[72] + "|" + scores[chosenGame] + "|" + labels[73], 88, 110, 176, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
					int statusIndex = -1;
					// Zero and the negative markers -1 and -2 are not graded.
					if (scores[chosenGame] > 0) {
						// Type 1 counts a score as good when it reaches a threshold and type 2
						// when it stays under it. Thresholds [4], [3], [2] are tried best first
						// and map to frames 22, 21, 20.
						if ((gameInfo[toLogicalIndex(chosenGame)][0] == 1 && gameInfo[toLogicalIndex(chosenGame)][4] <= scores[chosenGame])
								|| (gameInfo[toLogicalIndex(chosenGame)][0] == 2 && gameInfo[toLogicalIndex(chosenGame)][4] >= scores[chosenGame])) {
							statusIndex = 22;
						} else if ((gameInfo[toLogicalIndex(chosenGame)][0] == 1 && gameInfo[toLogicalIndex(chosenGame)][3] <= scores[chosenGame])
								|| (gameInfo[toLogicalIndex(chosenGame)][0] == 2 && gameInfo[toLogicalIndex(chosenGame)][3] >= scores[chosenGame])) {
							statusIndex = 21;
						} else if ((gameInfo[toLogicalIndex(chosenGame)][0] == 1 && gameInfo[toLogicalIndex(chosenGame)][2] <= scores[chosenGame])
								|| (gameInfo[toLogicalIndex(chosenGame)][0] == 2 && gameInfo[toLogicalIndex(chosenGame)][2] >= scores[chosenGame])) {
							statusIndex = 20;
						}

						if (statusIndex != -1 && sprites[19] != null) {
							sprites[19].drawModules(g, statusIndex, 88, 137, 0, 0, 0);
						}
					}
				}
				break;
			case 23:
				if (forceDraw || isAnimating) {
					drawMenuBackground(g);
					sprites[0].drawWrappedText(g, labels[49], 88, 85, 136, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
				}
				drawMenu(g, sprites[0], 88, 129, 17);
				break;
		}

		drawSoftKeys(g, false);

		if (transitionActive) {
			drawTransition(g);
		}

	}


	public static final void resumeRound() {
		// For these target states pauseStartMs holds a start timestamp. It is turned into an elapsed
		// span, added to the total and zeroed.
		if (resumePhase == 9 || (screenQueue[queueHead] != 11 && resumePhase == 7)) {
			pauseStartMs = System.currentTimeMillis() - pauseStartMs;
			roundStartMs += pauseStartMs;
			pauseStartMs = 0;
		}
		if (fireHeld2) {
			setSoftKeys(2, 3);
		} else {
			setSoftKeys(2, -1);
		}
		// With resumeSong at -1, requestSong returns without doing anything.
		requestSong(resumeSong);
		roundPhase = resumePhase;
		gamePaused = false;
	}

	public static final void endRound(boolean won) {
		setSoftKeys(-1, -1);
		phaseTimerMs = 3000;
		roundPhase = 10;
		roundWon = won;
		roundLost = !won;
		if (won) {
			sprites[17].resetAnim(386, 17, false);
			stopAllMusic();
			playTrack(3, 0);
		} else {
			sprites[17].resetAnim(386, 18, false);
			// Track 8 is not restarted if it is already playing.
			if (!isPlayingSong(8)) {
				stopAllMusic();
				playTrack(8, 0);
			}
		}
	}

	public static final void setSubState(int newSubState) {
		if (newSubState == 296) {
			// With one continue left, the special state is entered instead of using it up.
			if (continues == 1) {
				endRound(false);
			} else {
				roundWon = false;
				roundPhase = 16;
				sprites[17].resetAnim(386, 18, false);
				continues--;
				stopAllMusic();
				playTrack(2, 0);
			}
			// Set after endRound, so 4000 replaces the 3000 it sets.
			phaseTimerMs = 4000;
			setSoftKeys(-1, -1);
		}
		subState = newSubState;
	}

	public static final void drawPendingText(Graphics g) {
		if (lastMessageLabel != messageLabel) {
			messageLine = 0;
			// On screen 17 lastMessageLabel is not updated, so this block runs again on every
			// call.
			if (17 != roundPhase) {
				lastMessageLabel = messageLabel;
			}
			messagePageTick = frameCount;
			// Only the return value of drawWrappedText is used here, with no Graphics. Text pages by 3
			// units, so messagePages is the page count when there is more than one page.
			if (3 < sprites[2].drawWrappedText(null, labels[messageLabel], 0, 0, 120, -1, -1, Graphics.LEFT | Graphics.TOP, 3, true)) {
				messagePages = sprites[2].drawWrappedText(null, labels[messageLabel], 0, 0, 120, -1, -1, Graphics.LEFT | Graphics.TOP, 3, true) / 3;
			} else {
				messagePages = 0;
			}
			if (messageLabel != 0) {
				sprites[17].drawFrame(g, 391, 88, 7, 0, 0, 0);
				sprites[17].advanceFrame(391, gamePaused);
				// The text is not drawn until the opening animation has finished.
				if (!sprites[17].isLastFrame(391)) {
					return;
				}
			}
		}

		if (messageLabel != 0) {
			// On screen 7 these keys move to the next page, or close a message that has only one
			// page.
			if (roundPhase == 7 && (pressedKeys & 0x40020) != 0) {
				if (messagePages > 0) {
					messageLine += 3;
					if (messageLine >= sprites[2].drawWrappedText(null, labels[messageLabel], 0, 0, 120, -1, -1, Graphics.LEFT | Graphics.TOP, 3, true)) {
						messageLabel = 0;
						messagePages = 0;
					}
					messagePageTick = frameCount;
				} else {
					messageLabel = 0;
					messagePages = 0;
				}
			}

			// Moves to the next 3-unit page every 30 frames. Once past the end the message is
			// cleared.
			if (frameCount > messagePageTick + 30) {
				messageLine += 3;
				messagePageTick = frameCount;
				if (messageLine >= sprites[2].drawWrappedText(null, labels[messageLabel], 0, 0, 120, -1, -1, Graphics.LEFT | Graphics.TOP, 3, true)) {
					messageLabel = 0;
					messagePages = 0;
				}
			}

			sprites[2].charGap = 1;
			sprites[2].lineGap = 3;

			if (messageLabel != 0) {
				sprites[17].drawModules(g, 0, 88, 7, 0, 0, 0);
				if (messagePages > 0) {
					sprites[17].drawModules(g, 95, 126, 66, 0, 0, 0);
				}

				sprites[2].setPalette(0);
				sprites[2].drawWrappedText(g, labels[messageLabel], 88, 20, 120, messageLine, 3, Graphics.HCENTER, 2, true);
			}
		}
	}


	public static final boolean isPlayingSong(int songIndex) {
		// Only counts as playing if the player exists, holds this song and is in the STARTED
		// state.
		if (musicPlayer != null && currentSong == songIndex) {
			if (musicPlayer.getState() == Player.STARTED) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static final void releasePlayer() {
		if (musicPlayer != null) {
			// Unlike stopPlayback, this leaves currentSong as it is.
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		}
	}

	public static final void requestSong(int songIndex) {
		if (songIndex < 0) {
			return;
		}
		// Before music is set up, the request is only remembered in bgmIndex. After that it plays
		// looping forever and clears the ambient request.
		if (!musicEnabled) {
			bgmIndex = songIndex;
		} else {
			jingleIndex = songIndex;
			bgmIndex = jingleIndex;
			playTrack(jingleIndex, -1);
			resumeSong = -1;
		}
	}

	public static final void playTrack(int trackIndex, int loopCount) {
		if (trackIndex < 0) {
			return;
		}

		if (trackIndex != currentSong || !isPlayingSong(currentSong)) {
			// Before music is set up, a tune request only records bgmIndex for later. Tracks other
			// than 0, 2, 3 and 8 are switched to loop forever.
			if (trackIndex < 10 && loopCount != -1) {
				if (!musicEnabled) {
					bgmIndex = trackIndex;
					return;
				}
				jingleIndex = trackIndex;
				bgmIndex = jingleIndex;
				if (trackIndex != 0 && trackIndex != 3 && trackIndex != 2 && trackIndex != 8) {
					loopCount = -1;
				}
			}

			if (trackIndex < 10 || currentSong >= 10 || !isPlayingSong(currentSong)) {
				if (soundEnabled || (musicEnabled && jingleIndex == trackIndex)) {
					stopPlayback();

					try {
						// Content type is chosen from the header bytes ("MThd", "RIFF", "ID3").
						if (soundData[trackIndex] != null && currentSong != trackIndex) {
							if (soundData[trackIndex][0] == 77
									&& soundData[trackIndex][1] == 84
									&& soundData[trackIndex][2] == 104
									&& soundData[trackIndex][3] == 100) {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/midi");
							} else if (soundData[trackIndex][0] == 82
									&& soundData[trackIndex][1] == 73
									&& soundData[trackIndex][2] == 70
									&& soundData[trackIndex][3] == 70) {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/x-wav");
							} else if (soundData[trackIndex][0] == 73
									&& soundData[trackIndex][1] == 68
									&& soundData[trackIndex][2] == 51
									&& soundData[trackIndex][3] == 3) {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/aac");
							} else {
								musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[trackIndex]), "audio/amr");
							}
						}

						// realize and prefetch come before start so the first start does not stall
						// on loading.
						if (musicPlayer != null && currentSong != trackIndex) {
							musicPlayer.realize();
							musicPlayer.prefetch();
						}

						// A loop count of 0 leaves the player's default. Player.setLoopCount
						// rejects 0.
						if (loopCount != 0) {
							musicPlayer.setLoopCount(loopCount);
						}
						musicPlayer.start();
						currentSong = trackIndex;
					} catch (Exception ex) {
						ex.printStackTrace();
						stopPlayback();
						musicPlayer = null;
						currentSong = -1;
					}

					if (trackIndex < 10 && loopCount != -1) {
						resumeSong = -1;
					}
				} else {
					currentSong = trackIndex;
				}
			}
		}
	}

	public static final void stopPlayback() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Cleared even when there is no player, so the next playTrack is never skipped as already
		// playing.
		currentSong = -1;
	}

	public static final void stopAllMusic() {
		stopPlayback();
	}

	public static final void initScroll(String text, int width, int height, int lineHeight, int spriteIndex) {
		scrollText = text;
		scrollWidth = width;
		scrollViewHeight = height;
		scrollPosition = 0;
		scrollLineHeight = sprites[spriteIndex].lineGap + sprites[spriteIndex].getLineHeight(0);
		// Number of visible lines plus 2, so partly visible lines at the top and bottom are also
		// drawn. A height of 100 with 12-pixel lines gives 10.
		scrollLineCount = scrollViewHeight / scrollLineHeight + 2;
		// The scroll length is the text extent plus the view height, so the text scrolls fully out
		// before it wraps.
		scrollLength = sprites[spriteIndex].drawWrappedText(null, scrollText, 0, 0, scrollWidth, -1, -1, Graphics.LEFT | Graphics.TOP, 1, true) + scrollViewHeight;
	}

	public static final boolean advanceScroll(int delta) {
		boolean wrapped = false;
		scrollPosition += delta;
		if (scrollPosition > scrollLength) {
			scrollPosition -= scrollLength;
			wrapped = true;
		} else if (scrollPosition < 0) {
			scrollPosition = 0;
		}

		if (scrollPosition < scrollViewHeight) {
			scrollFirstLine = 0;
			scrollOffsetY = scrollViewHeight - scrollPosition;
		} else {
			// scrollFirstLine is the first visible line and scrollOffsetY is the pixel offset. With line height
			// 12, view 100 and position 130, this gives line 2 and offset 24 - 130 + 100 = -6.
			scrollFirstLine = (scrollPosition - scrollViewHeight) / scrollLineHeight;
			scrollOffsetY = (scrollPosition - scrollViewHeight) / scrollLineHeight * scrollLineHeight - scrollPosition + scrollViewHeight;
		}
		return wrapped;
	}

	public static final void drawScroll(Graphics g, int x, int y, int spriteIndex) {
		sprites[spriteIndex].drawWrappedText(g, scrollText, x, y + scrollOffsetY, scrollWidth, scrollFirstLine, scrollLineCount, Graphics.HCENTER | Graphics.TOP, 2, false);
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public static final void allocateBuffers() {
		// Must run before any load, reset or save, because they all index these arrays. enabledSlotCount is
		// capped at 8 star slots.
		levelStars = new byte[3][8][1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)];
		cupTickets = new byte[3][8];
		survivalRecords = new byte[8];
		scores = new short[12];
		// Record size is a 5-byte header, (1 + min(enabledSlotCount, 8)) star bytes per level for 3 maps of 8
		// levels, 24 mask bytes, 8 item bytes and 12 two-byte scores. With enabledSlotCount 3 that is 96 + 24
		// + 8 + 24 + 5 = 157 bytes.
		saveBuffer = new byte[3 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) * 8 + 24 + 8 + 24 + 5];
	}

	public static final void writeSaveData(byte[] buffer) {
		int index = 0;

		buffer[index++] = firstPromoSeen;
		buffer[index++] = secondPromoSeen;
		buffer[index++] = continueLeague;
		buffer[index++] = goldLeagueUnlocked;
		buffer[index++] = highestLeagueWon;

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				for (int item = 0; item < 1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount); item++) {
					int slot = index++;
					// saveBuffer holds what is already stored, so saving never loses progress.
					// Slot 0 (the level's count) keeps the higher value, and a flag slot that is
					// already 1 stays 1.
					if ((item == 0 && saveBuffer[slot] < levelStars[map][level][item])
							|| (item != 0 && saveBuffer[slot] != 1)) {
						saveBuffer[slot] = levelStars[map][level][item];
					}
					buffer[slot] = saveBuffer[slot];
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				buffer[index++] = cupTickets[map][level];
			}
		}

		for (int item = 0; item < 8; item++) {
			int slot = index++;
			// Item bytes only ever rise, so an item that was seen is not locked again by the
			// in-memory copy.
			if (saveBuffer[slot] < survivalRecords[item]) {
				saveBuffer[slot] = survivalRecords[item];
			}
			buffer[slot] = saveBuffer[slot];
		}

		for (int item = 0; item < 12; item++) {
			buffer[index++] = (byte) ((scores[item] & 0xFF00) >> 8);
			buffer[index++] = (byte) (scores[item] & 0xFF);
		}
	}

	public static final void readSaveData(byte[] buffer) {
		int index = 0;

		firstPromoSeen = buffer[index++];
		secondPromoSeen = buffer[index++];
		continueLeague = buffer[index++];
		goldLeagueUnlocked = buffer[index++];
		highestLeagueWon = buffer[index++];

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				for (int item = 0; item < 1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount); item++) {
					levelStars[map][level][item] = buffer[index++];
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				cupTickets[map][level] = buffer[index++];
			}
		}

		for (int item = 0; item < 8; item++) {
			survivalRecords[item] = buffer[index++];
		}
		for (int item = 0; item < 12; item++) {
			// The high byte is sign-extended on purpose; the low byte is masked so its sign bits
			// do not overwrite the high byte.
			scores[item] = (short) (buffer[index++] << 8);
			scores[item] |= buffer[index++] & 0xFF;
		}
	}

	public static final void resetSaveData() {
		// Starts at 2, so the first two header bytes in saveBuffer are left as they were.
		int pos = 2;

		continueLeague = -1;
		saveBuffer[pos++] = -1;
		goldLeagueUnlocked = 0;
		saveBuffer[pos++] = 0;
		highestLeagueWon = -1;
		saveBuffer[pos++] = -1;

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				// Only the first level of each map starts open (-1); the others start locked (-2)
				// until markStageUnlocked.
				if (level % 8 == 0) {
					levelStars[map][level][0] = -1;
					saveBuffer[pos++] = -1;
				} else {
					levelStars[map][level][0] = -2;
					saveBuffer[pos++] = -2;
				}
				for (int item = 1; item < 1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount); item++) {
					levelStars[map][level][item] = 0;
					saveBuffer[pos++] = 0;
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				if (map == 0) {
					cupTickets[map][level] = 7;
					saveBuffer[pos++] = 7;
				} else if (map == 1) {
					cupTickets[map][level] = 5;
					saveBuffer[pos++] = 5;
				} else {
					cupTickets[map][level] = 4;
					saveBuffer[pos++] = 4;
				}
			}
		}

		for (int item = 0; item < 8; item++) {
			survivalRecords[item] = -2;
			saveBuffer[pos++] = -2;
		}

		for (int item = 0; item < 12; item++) {
			scores[item] = -2;
			// -2 as a big-endian short is 0xFF 0xFE, which is the bytes -1 and -2 that
			// readSaveData turns back into -2.
			saveBuffer[pos++] = -1;
			saveBuffer[pos++] = -2;
		}

		saveRecordStore();
	}

	public static final void markScoreUnlocked(int index) {
		// Only moves -2 to -1, so a score that was already set is not cleared.
		if (scores[index] == -2) {
			scores[index] = -1;
		}
	}

	public static final void markItemSeen(int index) {
		if (survivalRecords[index] == -2) {
			survivalRecords[index] = -1;
		}
		saveRecordStore();
	}

	public static final void resetStage(int map, int levelIndex) {
		levelStars[map][levelIndex][0] = 0;
		for (int item = 0; item < (enabledSlotCount > 8 ? 8 : enabledSlotCount); item++) {
			levelStars[map][levelIndex][item + 1] = 0;
		}
		setStageDefault(map, levelIndex);
	}

	public static final void clearStageCounters(int map, int levelIndex) {
		// Offset of a level's count byte is 5 + map*8*(1+n) + level*(1+n), with n = min(enabledSlotCount, 8).
		// With enabledSlotCount 3, map 1 and level 2 give 5 + 32 + 8 = 45. Levels whose stored count has
		// reached n are left untouched.
		if (saveBuffer != null && saveBuffer[5 + map * 8 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + levelIndex * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] < (enabledSlotCount > 8 ? 8 : enabledSlotCount)) {
			saveBuffer[5 + map * 8 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + levelIndex * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] = 0;
			for (int item = 0; item < (enabledSlotCount > 8 ? 8 : enabledSlotCount); item++) {
				saveBuffer[5 + map * 8 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + levelIndex * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + item + 1] = 0;
			}
		}
	}

	public static final void recordStageHit(int continuesLeft, int levelIndex, int gameSlot, int won) {
		if (won == 1) {
			levelStars[currentLeague][levelIndex][0]++;
			levelStars[currentLeague][levelIndex][gameSlot + 1] = 1;
			// dataTables[2] uses 9 entries per level, which is one more than the cap of 8 per
			// level.
			markScoreUnlocked(dataTables[2][levelIndex * 9 + gameSlot] & 0xFF);
		}

		// A level counts as complete once its count reaches min(enabledSlotCount, 8). Completing it opens the
		// next level (levels 0 to 7) and puts its mask back to the map default.
		if (levelStars[currentLeague][levelIndex][0] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)) {
			if (levelIndex < 7) {
				markStageUnlocked(currentLeague, levelIndex + 1);
			}
			setStageDefault(currentLeague, levelIndex);
		} else {
			cupTickets[currentLeague][levelIndex] = (byte) continuesLeft;
		}

		// Completing the last level of the current map turns leagueWonPending on.
		if (levelStars[currentLeague][7][0] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)) {
			leagueWonPending = true;
		}
		saveRecordStore();
	}

	public static final void setStageDefault(int map, int levelIndex) {
		if (map == 0) {
			cupTickets[map][levelIndex] = 7;
		} else if (map == 1) {
			cupTickets[map][levelIndex] = 5;
		} else {
			cupTickets[map][levelIndex] = 4;
		}
	}

	public static final void markStageUnlocked(int map, int levelIndex) {
		if (levelStars[map][levelIndex][0] == -2) {
			levelStars[map][levelIndex][0] = -1;
			setStageDefault(map, levelIndex);
		}
	}

	public static final void saveRecordStore() {
		byte[] data = new byte[3 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) * 8 + 24 + 8 + 24 + 5];
		writeSaveData(data);

		try {
			RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, 3 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) * 8 + 24 + 8 + 24 + 5);
			} else {
				// The store holds one record. The first record added to a new RecordStore gets ID
				// 1.
				recordStore.setRecord(1, data, 0, 3 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) * 8 + 24 + 8 + 24 + 5);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void loadRecordStore() {
		boolean needsReset = false;
		try {
			RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
			if (recordStore.getNumRecords() == 0) {
				needsReset = true;
			} else {
				byte[] data = recordStore.getRecord(1);
				// A record of a different length, for example after enabledSlotCount changed, is not read but
				// replaced with fresh defaults.
				if (data.length != 3 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) * 8 + 24 + 8 + 24 + 5) {
					needsReset = true;
				} else {
					// The loaded record becomes the baseline that writeSaveData merges against.
					saveBuffer = data;
					readSaveData(data);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (needsReset) {
			resetSaveData();
		}
	}

    // Called repeatedly: the first call frees the resources that are no longer needed,
    // every later call loads the next pending record. Returns true once all are loaded.
    static final boolean tickLoad()
    {
        // Snapshot so every record in this call is tested against the same screen, portal and
        // level values.
        int screen_copy = loadingGroup;
        boolean usePortal_copy = loadingPerLevel;
        int level_copy = loadingLevel;
        // loadCursor 0 is the freeing pass; any later value is one more than the record index
        // where the loading scan resumes.
        if(loadCursor == 0)
        {
            levelDataSlot = 0;
            intArraySlot = 0;
            spriteSlot = 0;
            dataTableSlot = 0;
            soundSlot = 0;
            byteTableSlot = 0;
            imageSlot = 0;
            for(int i = 0; i < recordCount;)
            {
                // Each type's counter advances for every record of that type, needed or not, so
                // the counter always equals that record's slot in its array.
                if((recordTable[i * 5 + 0] & 0xff) == 0)
                {
                    // A model record is followed by its parts (type 1)
                    int mask = 0;
                    int member = i;
                    do
                    {
                        int memberBase = member * 5;
                        if(isRecordUnneeded(memberBase, screen_copy, usePortal_copy))
                        {
                            if(sprites[spriteSlot] != null && sprites[spriteSlot].images != null)
                                sprites[spriteSlot].images[member - i] = null;
                            // Clearing 0x100 marks the record as not loaded, so the loading pass
                            // fetches it again if it becomes pending.
                            recordTable[member * 5 + 0] &= 0xff;
                        } else
                        if((recordTable[memberBase + 1] & 1 << screen_copy) != 0 && (!usePortal_copy || (recordTable[i * 5 + 2] & 1 << level_copy + 16) != 0))
                            mask |= 1 << member - i;
                        member++;
                    } while(member < recordCount && (recordTable[member * 5 + 0] & 0xff) == 1);
                    // The whole sprite is dropped only when no part of the group is still wanted.
                    if(sprites[spriteSlot] != null && mask == 0)
                        sprites[spriteSlot] = null;
                    i = member;
                    spriteSlot++;
                } else
                if((recordTable[i * 5 + 0] & 0xff) == 2)
                {
                    if(isRecordUnneeded(i * 5, screen_copy, usePortal_copy))
                    {
                        dataTables[dataTableSlot] = null;
                        recordTable[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    dataTableSlot++;
                } else
                if((recordTable[i * 5 + 0] & 0xff) == 3)
                {
                    if(isRecordUnneeded(i * 5, screen_copy, usePortal_copy))
                    {
                        soundData[soundSlot] = null;
                        recordTable[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    soundSlot++;
                } else
                if((recordTable[i * 5 + 0] & 0xff) == 6)
                {
                    if(isRecordUnneeded(i * 5, screen_copy, usePortal_copy))
                    {
                        images[imageSlot] = null;
                        recordTable[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    imageSlot++;
                } else
                if((recordTable[i * 5 + 0] & 0xff) == 4)
                {
                    if(isRecordUnneeded(i * 5, screen_copy, usePortal_copy))
                    {
                        byteTables[byteTableSlot] = null;
                        recordTable[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    byteTableSlot++;
                } else
                if((recordTable[i * 5 + 0] & 0xff) == 7)
                {
                    if(isRecordUnneeded(i * 5, screen_copy, usePortal_copy))
                    {
                        levelData[levelDataSlot] = null;
                        recordTable[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    levelDataSlot++;
                } else
                if((recordTable[i * 5 + 0] & 0xff) == 5)
                {
                    if(isRecordUnneeded(i * 5, screen_copy, usePortal_copy))
                    {
                        intArrays[intArraySlot] = null;
                        recordTable[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    intArraySlot++;
                }
            }

            System.gc();
            // The loading pass rescans from record 0, so the counters must restart to stay equal
            // to the slot indices.
            levelDataSlot = 0;
            intArraySlot = 0;
            spriteSlot = 0;
            dataTableSlot = 0;
            soundSlot = 0;
            byteTableSlot = 0;
            imageSlot = 0;
            loadCursor++;
            return false;
        }
        // The counters kept their values from the previous call, so they already match record j.
        int j = loadCursor - 1;
        boolean searching = j < recordCount;
        while(searching) 
        {
            int base = j * 5;
            if((recordTable[base + 0] & 0xff) == 0)
            {
                int mask = 0;
                int member = j;
                do
                {
                    int memberBase = member * 5;
                    if(isRecordPending(memberBase, screen_copy, usePortal_copy))
                    {
                        mask |= 1 << member - j;
                        // The loaded flag is set before loading and is never cleared on failure,
                        // so a failed record is not retried.
                        recordTable[member * 5 + 0] |= 0x100;
                    }
                    member++;
                } while(member < recordCount && (recordTable[member * 5 + 0] & 0xff) == 1);
                if(mask != 0)
                {
                    // Must run before spriteSlot++, because loadRecord uses the current counters as
                    // the target slot.
                    loadRecord(j, mask, member);
                    searching = false;
                }
                j = member;
                spriteSlot++;
            } else
            {
                if(isRecordPending(base, screen_copy, usePortal_copy))
                {
                    loadRecord(j, 0, j + 1);
                    recordTable[base + 0] |= 0x100;
                    searching = false;
                }
                j++;
                if((recordTable[base + 0] & 0xff) == 2)
                    dataTableSlot++;
                else
                if((recordTable[base + 0] & 0xff) == 3)
                    soundSlot++;
                else
                if((recordTable[base + 0] & 0xff) == 6)
                    imageSlot++;
                else
                if((recordTable[base + 0] & 0xff) == 4)
                    byteTableSlot++;
                else
                if((recordTable[base + 0] & 0xff) == 7)
                    levelDataSlot++;
                else
                if((recordTable[base + 0] & 0xff) == 5)
                    intArraySlot++;
            }
            if(j >= recordCount)
                searching = false;
        }
        // Loading the last record leaves j equal to recordCount, so loading finishes in the same call.
        if(j < recordCount)
        {
            loadCursor = j + 1;
            return false;
        } else
        {
            endLoad();
            loading = false;
            return true;
        }
    }

    // The record's data runs up to the next record's offset, or to the end of its file
    static final void loadRecord(int record, int groupMask, int nextRecord)
    {
        // An offset of 0 marks the first record of a new file, so this record runs to the end of
        // its file. Offsets 100 and 340 give 240 bytes.
        boolean toEnd = nextRecord == recordCount || recordTable[nextRecord * 5 + 3] == 0;
        int length;
        if(toEnd)
            length = fileSizes[recordTable[record * 5 + 2] & 0xffff] - recordTable[record * 5 + 3];
        else
            length = recordTable[nextRecord * 5 + 3] - recordTable[record * 5 + 3];
        try
        {
            // The stream is reopened only when the file changes; streamPos tracks the position
            // within the open stream.
            if((recordTable[record * 5 + 2] & 0xffff) != openFileIndex)
            {
                openFileIndex = recordTable[record * 5 + 2] & 0xffff;
                openResource("/" + fileNames[openFileIndex]);
                streamPos = 0;
            }
            if((recordTable[record * 5 + 0] & 0xff) == 0)
            {
                // A sprite that is kept through the freeing pass is not read again; only its layer
                // is refreshed.
                if(sprites[spriteSlot] == null)
                {
                    sprites[spriteSlot] = new Sprite();
                    sprites[spriteSlot].loadFromBytes(readRecordBytes(recordTable[record * 5 + 3], length), 0);
                }
                refreshLayer(groupMask);
            } else
            if((recordTable[record * 5 + 0] & 0xff) == 2)
                dataTables[dataTableSlot] = readRecordBytes(recordTable[record * 5 + 3], length);
            else
            if((recordTable[record * 5 + 0] & 0xff) == 3)
                soundData[soundSlot] = readRecordBytes(recordTable[record * 5 + 3], length);
            else
            if((recordTable[record * 5 + 0] & 0xff) == 6)
            {
                byte data[] = readRecordBytes(recordTable[record * 5 + 3], length);
                images[imageSlot] = Image.createImage(data, 0, length);
            } else
            if((recordTable[record * 5 + 0] & 0xff) == 4)
            {
                int pos = 0;
                byte data[] = readRecordBytes(recordTable[record * 5 + 3], length);
                // Format: a count byte, then for each entry a 2-byte big-endian length and that
                // many bytes. 02 00 03 a b c 00 01 d gives arrays of 3 and 1 bytes.
                byteTables[byteTableSlot] = new byte[data[pos++]][];
                for(int n = 0; n < byteTables[byteTableSlot].length; n++)
                {
                    byteTables[byteTableSlot][n] = new byte[(data[pos++] & 0xff) << 8 | data[pos++] & 0xff];
                    System.arraycopy(data, pos, byteTables[byteTableSlot][n], 0, byteTables[byteTableSlot][n].length);
                    pos += byteTables[byteTableSlot][n].length;
                }

            } else
            if((recordTable[record * 5 + 0] & 0xff) == 7)
            {
                int pos = 0;
                byte data[] = readRecordBytes(recordTable[record * 5 + 3], length);
                // Format: an unsigned count byte, then for each entry a 2-byte big-endian size and
                // that many unsigned 2-byte big-endian values (0 to 65535).
                levelData[levelDataSlot] = new int[data[pos++] & 0xff][];
                for(int n = 0; n < levelData[levelDataSlot].length; n++)
                {
                    int size = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    levelData[levelDataSlot][n] = new int[size];
                    for(int m = 0; m < size; m++)
                    {
                        int value = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        levelData[levelDataSlot][n][m] = value;
                    }

                }

            } else
            if((recordTable[record * 5 + 0] & 0xff) == 5)
            {
                int pos = 0;
                byte data[] = readRecordBytes(recordTable[record * 5 + 3], length);
                // Unlike types 4 and 7, this count and the values are little-endian. Bytes 03 00
                // give a count of 3, followed by 4 bytes per value.
                int count = data[pos++] & 0xff;
                count |= (data[pos++] & 0xff) << 8;
                intArrays[intArraySlot] = new int[count];
                for(int n = 0; n < count; n++)
                    intArrays[intArraySlot][n] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;

            }
        }
        catch(Exception exception)
        {
            // The failure is swallowed, and a slot may be left null or partly filled.
            exception.printStackTrace();
        }
    }

    // Skips forward to the given offset in the open resource and reads the given number of bytes
    static final byte[] readRecordBytes(int offset, int length)
        throws Exception
    {
        // Only skips forward, so within a file the records must be read in increasing offset
        // order. The ascending scan in tickLoad keeps that order.
        int skip = offset - streamPos;
        if(skip > 0)
        {
            skipBytes(skip);
            streamPos += skip;
        }
        byte data[] = new byte[length];
        readBytes(data);
        streamPos += length;
        return data;
    }

    static final void refreshLayer(int mask)
    {
        // None of these ids is 11 to 16, so this branch always resets the sprite and returns.
        if(spriteSlot == 1 || spriteSlot == 2 || spriteSlot == 0 || spriteSlot == 4 || spriteSlot == 5 || spriteSlot == 6 || spriteSlot == 7 || spriteSlot == 8 || spriteSlot == 10 || spriteSlot == 24 || spriteSlot == 25 || spriteSlot == 26 || spriteSlot == 27 || spriteSlot == 28 || spriteSlot == 29 || spriteSlot == 30 || spriteSlot == 31 || spriteSlot == 32 || spriteSlot == 37 || spriteSlot == 22 || spriteSlot == 21 || spriteSlot == 17)
        {
            sprites[spriteSlot].reset(-1);
            if(spriteSlot != 11 && spriteSlot != 12 && spriteSlot != 13 && spriteSlot != 14 && spriteSlot != 15 && spriteSlot != 16)
                return;
        }
        // By default only item 0 is enabled. For 11 and 12, a single random item is enabled; an
        // index of 2 gives a mask of 0b100.
        int enabled = 1;
        if(spriteSlot == 11)
            enabled = 1 << randomIndexB();
        if(spriteSlot == 12)
            enabled = 1 << randomIndex();
        int count = 0;
        for(int n = 0; n < sprites[spriteSlot].paletteCount; n++)
            if((enabled & 1 << n) != 0)
            {
                sprites[spriteSlot].prepareImages(n, 0, -1, -1);
                count++;
            }

        // The added items are kept only when every item of the sprite was added; otherwise the
        // sprite is reset.
        if(sprites[spriteSlot].paletteCount == count)
        {
            return;
        } else
        {
            sprites[spriteSlot].reset(-1);
            return;
        }
    }

    // Opens a resource of the jar as dataStream, closing the one open before
    static final void openResource(String name)
        throws Exception
    {
        if(dataStream != null)
            dataStream.close();
        dataStream = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }

    // A single skip may stop short, so it is repeated until n bytes are passed
    static final void skipBytes(int n)
        throws Exception
    {
        while(n > 0)
            n -= dataStream.skipBytes(n);
    }

    static final void readBytes(byte data[])
        throws Exception
    {
        dataStream.readFully(data);
    }

    // Loaded, but not needed on this screen (or, for a level load, not on this level): to be freed
    static final boolean isRecordUnneeded(int base, int screen, boolean usePortal)
    {
        return (recordTable[base + 0] & 0x100) != 0 && ((recordTable[base + 1] & 1 << screen) == 0 || usePortal && (recordTable[base + 2] & 1 << loadingLevel + 16) == 0);
    }

    // Needed on this screen (and level) and not loaded yet
    static final boolean isRecordPending(int base, int screen, boolean usePortal)
    {
        return (recordTable[base + 0] & 0x100) == 0 && (recordTable[base + 1] & 1 << screen) != 0 && (!usePortal || (recordTable[base + 2] & 1 << loadingLevel + 16) != 0);
    }

    // End of a load: the stream is closed, and the next tickLoad starts with the freeing pass
    static final void endLoad()
    {
        try
        {
            if(dataStream != null)
                dataStream.close();
        }
        catch(Exception exception) { }
        dataStream = null;
        openFileIndex = -1;
        streamPos = 0;
        loadCursor = 0;
    }

    // Builds the record table at start-up from /index.bin (big-endian): u16 file count, then per
    // file its name (UTF) and size (int); u16 record count, then per record four ints: type,
    // screen mask, file index | level mask << 16, offset in the file.
    static final void loadRecordTable()
    {
        try
        {
            openResource("/index.bin");
            fileNames = new String[dataStream.readUnsignedShort()];
            fileSizes = new int[fileNames.length];
            for(int i = 0; i < fileNames.length; i++)
            {
                fileNames[i] = dataStream.readUTF();
                fileSizes[i] = dataStream.readInt();
            }
            recordCount = dataStream.readUnsignedShort();
            recordTable = new int[recordCount * 5];
            for(int i = 0; i < recordCount; i++)
            {
                for(int k = 0; k < 4; k++)
                    recordTable[i * 5 + k] = dataStream.readInt();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        endLoad();
    }

    // Reads labels from /labels.txt, plain UTF-8, one string per line: line i is labels[i]
    static final void loadTexts()
    {
        try
        {
            openResource("/labels.txt");
            byte data[] = new byte[0x4000];
            int length = 0;
            for(int n; (n = dataStream.read(data, length, data.length - length)) > 0;)
            {
                length += n;
                if(length == data.length)
                {
                    byte more[] = new byte[length * 2];
                    System.arraycopy(data, 0, more, 0, length);
                    data = more;
                }
            }
            dataStream.close();
            dataStream = null;
            openFileIndex = -1;
            String text = new String(data, 0, length, "UTF-8");
            int count = 0;
            for(int i = 0; i < text.length(); i++)
                if(text.charAt(i) == '\n')
                    count++;
            if(length > 0 && data[length - 1] != '\n')
                count++;
            labels = new String[count];
            int start = 0;
            for(int i = 0; i < count; i++)
            {
                int end = text.indexOf('\n', start);
                if(end < 0)
                    end = text.length();
                labels[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                start = end + 1;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loading screen: 0 = start, 1 = advance, 2 = paint, 3 = finish.
     */
    public static final void loadingScreen(int step) {
        if (step == 0) {
            forceDraw = true;
            setSoftKeys(-1, -1);

            loadProgress = 0;
            blinkTick = 0;
            // The player state array is dropped here, so nothing may read state until it is
            // rebuilt.
            state = null;
            releasePlayer();
            System.gc();

            // Pick the label shown while loading
            if (gameMode == 2) {
                loadingLabel = 225;
            } else if (gameMode == 3) {
                loadingLabel = 226;
            } else {
                // The other modes get a random label from 409..431 (23 labels).
                loadingLabel = (random.nextInt() & Integer.MAX_VALUE) % 23 + 409;
            }
        } else if (step == 1) {
            if (loading) {
                if (tickLoad()) {
                    markQueueDirty();
                }
            } else if (loadProgress < 50) {
                // The first 10 ticks wait at progress 0 before tickLoad is first called. After
                // that, progress rises by one per tick whatever tickLoad returns, except that with
                // loadingGroup 0 a finished load jumps straight to 50. While loading stays false,
                // the queue is first marked dirty on tick 61.
                if (loadProgress == 0 && loadWait < 10) {
                    loadWait++;
                } else {
                    boolean isLoaded = tickLoad();
                    if (loadingGroup == 0 && isLoaded) {
                        loadProgress = 50;
                    } else {
                        loadProgress++;
                    }
                }

                // loadWait is reset after the first step, so the wait happens only once per load.
                if (loadProgress != 0) {
                    loadWait = 0;
                }
            } else {
                markQueueDirty();
            }
        } else if (step == 2 && !loading) {
            // && binds tighter than ||. The screen is
            // cleared to black except in modes 0 and 2 while loadingGroup equals gameScreen, where
            // the previous picture is kept.
            if (gameMode != 0 && gameMode != 2 || loadingGroup != gameScreen) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 176, 220);
            }
            // A nonzero loaderLogoStyle shows sprite 60 centred on a white 176x220 screen instead of
            // the labels. The extra bar is drawn only when it is 2.
            if (loaderLogoStyle != 0 && (sprites[60]) != null) {
                backBuffer.setColor(0xffffff);
                backBuffer.fillRect(0, 0, 176, 220);

                sprites[60].drawModules(backBuffer, 0, 88, 110, 0, 0, 0);

                // Draw progress bar in mode 2
                if (loaderLogoStyle == 2) {
                    drawProgressBar();
                }
            } else if (sprites[4] != null) {
                // loadingGroup 0 draws nothing here, and loadingGroup 2 draws the bar without a label.
                if (loadingGroup != 0) {
                    if (loadingGroup != 2) {
                        if (loadingGroup == gameScreen) {
                            sprites[2].setPalette(1);

                            if (gameMode == 1) {
                                // Level picture and level text
                                if (sprites[cupSpriteIds[currentLevel]] != null) {
                                    sprites[cupSpriteIds[currentLevel]].drawModules(backBuffer, 1, 45, 154, 0, 0, 0);
                                }
                                // Thirteen labels per level, offset by chosenGame + 1. Level 2
                                // with card 0 gives 233 + 26 + 1 = 260.
                                loadingLabel = 233 + 13 * currentLevel + (chosenGame + 1);
                                sprites[2].drawWrappedText(backBuffer, labels[loadingLabel], 14, 1, 147, -1, -1, Graphics.LEFT | Graphics.TOP, 0, true);
                            } else if (gameMode == 0 || gameMode == 2) {
                                // The status panel is painted once per load, since forceDraw is
                                // set again only in phase 0.
                                if (forceDraw) {
                                    drawCupInfo(backBuffer);
                                    forceDraw = false;
                                }
                            }
                            
                        } else { // Centered loading label
                            sprites[2].setPalette(1);
                            sprites[2].drawWrappedText(backBuffer, labels[loadingLabel], 88, 110, 147, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
                        }
                    }

                    // Loading bar: background frame, then the filled part clipped to the progress
                    if (gameMode == 0 || gameMode == 2) {
                        if (loadingGroup != gameScreen) {
                            sprites[4].drawModules(backBuffer, 0, 88, 207, 0, 0, 0);
                            // The division by 3 happens before the multiply, so the clip grows in
                            // steps every three progress points and reaches the full 175 at
                            // progress 30 (10 * 175 / 10). At 50 it is 16 * 175 / 10 = 280, wider
                            // than the screen.
                            backBuffer.setClip(1, 207, (loadProgress / 3 * 175) / 10, 20);
                            sprites[4].drawModules(backBuffer, 1, 88, 207, 0, 0, 0);
                        } else {
                            sprites[4].drawModules(backBuffer, 0, 88, 207, 0, 0, 0);
                            backBuffer.setClip(1, 207, (loadProgress / 3 * 175) / 10, 20);
                            sprites[4].drawModules(backBuffer, 1, 88, 207, 0, 0, 0);
                        }
                        
                    } else {
                        sprites[4].drawModules(backBuffer, 0, 88, 207, 0, 0, 0);
                        backBuffer.setClip(1, 207, (loadProgress / 3 * 175) / 10, 20);
                        sprites[4].drawModules(backBuffer, 1, 88, 207, 0, 0, 0);
                        
                    }
                    // Reset clip to full screen
                    backBuffer.setClip(0, 0, 176, 220);

                }
            }
        } else if (step == 3) {
            System.gc();
            loadEndMs = System.currentTimeMillis();

            // Reset key states to avoid input carried over into the game
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }

    }

    /**
     * Draws the loading progress bar.
     */
    public static final void drawProgressBar() {
        backBuffer.setColor(0x000000); // Black background
        backBuffer.fillRect(8, 205, 158, 4);

        // Draw inner white bar
        backBuffer.setColor(0xFFFFFF); // White fill
        backBuffer.fillRect(8, 206, 158, 2);

        backBuffer.setClip(8, 205, 158, 4); // Set clip for fill area

        backBuffer.setColor(0xF4AA0D);
        // Scales progress 0..50 onto the 158-pixel bar: 50 * 176 * 18 / 20 / 50 = 158, and
        // progress 25 gives 79.
        backBuffer.fillRect(8, 206, loadProgress * 176 * 18 / 20 / 50, 2);
        backBuffer.setClip(0, 0, 176, 220);
    }

    // ==== boot and menu screens ====
    // ---- logo (first screen), intro (4), main menu (2), world map (62) ----
   // Screen handlers are driven by a step: 0 = enter, 1 = update, 2 = draw, 3 = leave.
   public static final void runLogoScreen(int step) {
      // The logo's step 1 runs once the clock has moved at least 1 ms past entry, which in
      // practice is the first update after the screen is entered.
      if(step == 0) {
         screenStartTime = System.currentTimeMillis();
         forceDraw = true;
      }

      if(step == 1 && System.currentTimeMillis() - screenStartTime > 0L) {
         loaderLogoStyle = 2;
         loadingGroup = 1;
         loadingPerLevel = false;
         loadingLevel = difficulty;
         pushScreen(0);
         pushScreen(4);
         pushScreen(55);
         pushScreen(2);
         markQueueDirty();
      }

      if(step == 2 && forceDraw) {
         backBuffer.setColor(16777215);
         backBuffer.fillRect(0, 0, 176, 220);
         sprites[60].drawModules(backBuffer, 0, 88, 110, 0, 0, 0);
         forceDraw = false;
      }

      // Texts, buffers and the record store are loaded when the logo screen is left. InputState is
      // initialised last, with the 176x220 screen size.
      if(step == 3) {
         loadTexts();
         allocateBuffers();
         loadRecordStore();
         InputState.init(GloftHAMA.gMIDlet, GloftHAMA.display, 176, 220);
      }

   }

   public static final void runIntroScreen(int step) {
      if(step == 0) {
         state = new int[4];
         screenStartTime = System.currentTimeMillis();
         // The line spacing is raised on entry and lowered on leave, so the two steps must stay
         // paired or sprite 2 keeps the extra spacing.
         ++sprites[2].lineGap;
         sprites[2].charGap = 1;
         sprites[2].setPalette(1);
         setSoftKeys(-1, -1);
         forceDraw = true;
         state[0] = 0;
      }

      if(step == 1) {
         switch(state[0]) {
         case 0:
            // state[2] counts updates. Each phase lasts 20 updates, and the counter resets when
            // the phase changes.
            if(state[2] >= 20) {
               state[0] = 1;
               state[2] = 0;
               forceDraw = true;
            }
            break;
         case 1:
            if(state[2] >= 20) {
               state[0] = 2;
               state[2] = 0;
               forceDraw = true;
            }
            break;
         case 2:
            if(state[2] >= 20) {
               state[0] = 3;
               state[2] = 0;
               forceDraw = true;
            }
            break;
         case 3:
            if(state[2] >= 20) {
               // In the last phase the counter is never reset, so markQueueDirty runs on every
               // update from then on.
               markQueueDirty();
               forceDraw = true;
            }
         }

         // Key state is cleared on every update, so input is ignored during the intro.
         keyDown = 0;
         keyLast = 0;
         pressedKeys = 0;
         heldKeys = 0;
         ++state[2];
      }

      if(step == 2 && forceDraw) {
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 176, 220);
         switch(state[0]) {
         case 0:
            sprites[61].drawModules(backBuffer, 0, 88, 110, 0, 0, 0);
            break;
         case 1:
            sprites[61].drawModules(backBuffer, 1, 88, 110, 0, 0, 0);
            break;
         case 2:
            sprites[2].drawWrappedText(backBuffer, labels[58], 88, 110, 156, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
            break;
         case 3:
            sprites[2].drawWrappedText(backBuffer, labels[81], 88, 110, 156, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
         }

         forceDraw = false;
      }

      if(step == 3) {
         --sprites[2].lineGap;
      }

   }

   public static final void mainMenuScreen(int step) {
      if(step == 0) {
         state = new int[3];
         backdropType = 0;
         gamePaused = false;
         initMenu(7, 1, 0);
         if(continueLeague != -1) {
            addMenuEntry(labels[11], 76, true);
         }

         addMenuEntry(labels[7], 70, true);
         if(cheatEnabled) {
            addMenuEntry(labels[12], 71, true);
         }

         addMenuEntry(labels[13], 73, true);
         if(InputState.hasFirstOption()) {
            addMenuEntryKind(labels[21], 52, 5);
            sprites[18].resetAnim(396, 5, true);
         }

         if(InputState.hasSecondOption()) {
            sprites[18].resetAnim(395, 5, true);
         }

         if(InputState.hasSecondOption()) {
            addMenuEntryKind(labels[22], 78, 6);
         }

         addMenuEntry(labels[19], 57, true);
         addMenuEntry(labels[16], 58, true);
         addMenuEntry(labels[23], 50, true);
         addMenuEntry(labels[24], 54, true);
         addMenuEntry(labels[25], 56, true);
         if(showingTitle) {
            state[0] = 0;
         } else {
            state[0] = 1;
         }

         if(replayTitleSound) {
            playTrack(0, 0);
            replayTitleSound = false;
         }

         // While showingTitle is on, no entry is highlighted.
         setSoftKeys(showingTitle?-1:0, -1);
         needsRedraw = true;
         forceDraw = true;
         // Sprites 60 and 61 are only drawn by the logo and intro screens. Sprite 62 is kept while
         // showingTitle is on.
         sprites[61] = null;
         sprites[60] = null;
         if(!showingTitle) {
            sprites[62] = null;
         }
      }

      if(step == 1) {
         if(showingTitle) {
            if(pressedKeys != 0) {
               loadingGroup = 2;
               loadingPerLevel = false;
               loadingLevel = difficulty;
               loading = false;
               pushScreen(0);
               replayTitleSound = true;
               pushScreen(2);
               markQueueDirty();
               sprites[0].setPalette(0);
               forceDraw = false;
            }
         } else if(state[0] == 0) {
            forceDraw = true;
            state[0] = 1;
            setSoftKeys(0, -1);
         } else {
            // A six-key sequence toggles cheatEnabled
            if((pressedKeys & 64) != 0 && cheatKeyStep == 0 || (pressedKeys & 128) != 0 && cheatKeyStep == 1 || (pressedKeys & 8) != 0 && cheatKeyStep == 2 || (pressedKeys & 64) != 0 && cheatKeyStep == 3 || (pressedKeys & 128) != 0 && cheatKeyStep == 4 || (pressedKeys & 8) != 0 && cheatKeyStep == 5) {
               ++cheatKeyStep;
               // The sixth matching key flips cheatEnabled. Turning it on resets all 8 stages in both
               // slots and adds the labels[12] entry.
               if(cheatKeyStep == 6) {
                  cheatEnabled = !cheatEnabled;
                  if(cheatEnabled) {
                     for(int stage = 0; stage < 8; ++stage) {
                        for(int slot = 0; slot < 2; ++slot) {
                           resetStage(slot, stage);
                        }
                     }
                  }

                  addMenuEntry(labels[12], 71, true);
                  pushScreen(2);
                  markQueueDirty();
                  cheatKeyStep = 0;
               }
            } else if(pressedKeys != 0) {
               cheatKeyStep = 0;
            }

            // Each mask holds several key bits, so any one of them triggers the action.
            if((pressedKeys & 131328) != 0) {
               scrollMenuDown();
            } else if((pressedKeys & 16388) != 0) {
               scrollMenuUp();
            } else if((pressedKeys & 266272) != 0) {
               playTrack(11, 0);
               if(itemIds[menuCursor] == 76) {
                  // Entry 76 is only added when continueLeague != -1, so this index is in range. The
                  // last stage's value is compared with enabledSlotCount capped at 8.
                  if(levelStars[continueLeague][7][0] < (enabledSlotCount > 8?8:enabledSlotCount)) {
                     mapFromContinue = true;
                     gameMode = 0;
                     currentLeague = continueLeague;
                     currentLevel = 0;

                     // This picks the highest stage whose value is not -2, or stage 7 when cheatEnabled
                     // is set. If no stage qualifies it stays at 0.
                     for(int stage = 7; stage >= 0; --stage) {
                        if(levelStars[currentLeague][stage][0] != -2 || cheatEnabled) {
                           currentLevel = stage;
                           break;
                        }
                     }

                     // The menu id is overwritten before pushScreen below, so the action pushed is
                     // the replacement. Because 76 is gone, the 70 and 71 checks that follow
                     // cannot also match on the same press.
                     itemIds[menuCursor] = 62;
                  } else {
                     mapFromContinue = false;
                     gameMode = 0;
                     itemIds[menuCursor] = 59;
                  }

                  loadingGroup = 3;
                  loadingPerLevel = false;
                  loadingLevel = difficulty;
                  pushScreen(0);
                  replayTitleSound = true;
               }

               if(itemIds[menuCursor] == 70) {
                  mapFromContinue = false;
                  gameMode = 0;
                  if(continueLeague != -1) {
                     newGameReset = true;
                     itemIds[menuCursor] = 64;
                  } else {
                     replayTitleSound = true;
                     itemIds[menuCursor] = 59;
                  }
               } else if(itemIds[menuCursor] == 71) {
                  gameMode = 4;
                  itemIds[menuCursor] = 59;
               }

               if(itemIds[menuCursor] == 52 || itemIds[menuCursor] == 78) {
                  stopPlayback();
                  replayTitleSound = true;
               }

               pushScreen(itemIds[menuCursor]);
               markQueueDirty();
            }
         }

         keyDown = 0;
         keyLast = 0;
         pressedKeys = 0;
         heldKeys = 0;
         needsRedraw = true;
      }

      if(step == 2) {
         // The first draw after a key ends showingTitle only clears the flag and draws nothing.
         if(loadingGroup == 2 && showingTitle) {
            showingTitle = false;
            return;
         }

         if(forceDraw) {
            drawMenuBackground(backBuffer);
            if(state[0] == 1) {
               drawTitle(backBuffer, labels[45]);
               drawMenu(backBuffer, sprites[0], 88, 110, 20);
            }

            if(cheatEnabled) {
               sprites[2].setPalette(1);
               sprites[2].drawText(backBuffer, labels[8], 16, 39, Graphics.TOP | Graphics.LEFT);
            }

            forceDraw = false;
            drawSoftKeys(backBuffer, true);
         } else if(showingTitle) {
            // With a null Graphics the call only measures height. The clip covers the text centred
            // on y 195 plus 2 px, so a height of 30 clips from y 180 with 32 rows.
            int textHeight = sprites[0].drawWrappedText(null, labels[59], 0, 0, 176, -1, -1, Graphics.TOP | Graphics.LEFT, 1, true);
            backBuffer.setClip(0, 195 - (textHeight >> 1), 176, textHeight + 2);
            drawMenuBackground(backBuffer);
            // The prompt is shown for 10 out of every 20 counts of frameTicks, which makes it
            // blink.
            if(frameTicks % 20 < 10) {
               sprites[0].setPalette(1);
               sprites[0].drawWrappedText(backBuffer, labels[59], 88, 195, 176, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
            }

            backBuffer.setClip(0, 0, 176, 220);
         } else {
            drawMenu(backBuffer, sprites[0], 88, 110, 20);
         }
      }

      if(step == 3) {
         state = null;
         clearMenu();
         Sprite.releaseAll();
      }

   }

   public static final void cupMapScreen(int step) {
      if(step == 0) {
         state = new int[18];
         chosenGame = 0;
         state[4] = -1;

         for(int stage = 0; stage < 8; ++stage) {
            if(levelStars[currentLeague][stage][0] == -1) {
               state[4] = stage;
               sprites[22].resetAnim(384, 0, true);
               break;
            }
         }

         sprites[22].resetAnim(385, 2, true);
         updateMapSoftKeys(currentLevel);
         resetMapState();
         requestSong(1);
         needsRedraw = true;
      }

      if(step == 1) {
         switch(state[2]) {
         case 4:
            // This check runs before the main switch, so it sees the key state of this update
            // before any state change.
            if(cheatEnabled && (pressedKeys & 2048) != 0 && gameMode == 0 && levelStars[currentLeague][currentLevel][0] < (enabledSlotCount > 8?8:enabledSlotCount)) {
               recordStageHit(continues, currentLevel, levelStars[currentLeague][currentLevel][0], 1);
            }
         }

         int direction;
         switch(state[2]) {
         case 3:
            if((pressedKeys & 266272) != 0) {
               state[2] = 4;
               updateMapSoftKeys(currentLevel);
               if(leagueWonPending) {
                  if(InputState.hasFirstOption()) {
                     pushScreen(53);
                     pushScreen(52);
                  } else {
                     pushScreen(2);
                  }

                  replayTitleSound = true;
                  markQueueDirty();
                  stopPlayback();
                  leagueWonPending = false;
               }
            }
            break;
         case 4:
            direction = -1;
            if((pressedKeys & 16388) != 0) {
               direction = 2;
            } else if((pressedKeys & 131328) != 0) {
               direction = 3;
            }

            if((pressedKeys & 32784) != 0) {
               direction = 4;
            } else if((pressedKeys & 65600) != 0) {
               direction = 5;
            } else if((pressedKeys & 266272) != 0) {
               // Confirm rules depend on the mode. Mode 0 checks levelStars, mode 2 checks
               // survivalRecords, and mode 1 always accepts. A -2 entry blocks confirm unless cheatEnabled
               // is set.
               if(gameMode == 0 && (levelStars[currentLeague][currentLevel][0] != -2 || cheatEnabled) || gameMode == 2 && (survivalRecords[currentLevel] != -2 || cheatEnabled) || gameMode == 1) {
                  state[2] = 7;
                  // Each stage has its own text at label 233 + 13 * currentLevel, so level 2 uses
                  // label 259. The call with a null Graphics only measures the text, and the
                  // result is kept in state[5].
                  state[8] = 233 + 13 * currentLevel;
                  state[5] = sprites[2].drawWrappedText(null, labels[state[8]], 0, 0, 80, -1, -1, Graphics.TOP | Graphics.LEFT, 3, true);
                  state[6] = 0;
                  state[7] = 0;
               }
            } else if((pressedKeys & 8192) != 0) {
               stopPlayback();
               playTrack(10, 0);
               saveRecordStore();
               loadingGroup = 2;
               loadingPerLevel = false;
               loadingLevel = difficulty;
               pushScreen(0);
               // Which action follows the title push depends on mapFromContinue and the mode.
               if(mapFromContinue && gameMode == 0) {
                  pushScreen(2);
               } else {
                  pushScreen(gameMode == 2?73:2);
               }

               replayTitleSound = true;
               System.out.println("menu_replayTitleSound" + replayTitleSound);
               markQueueDirty();
            }

            if(direction >= 0) {
               // Neighbouring stage in the given direction, stored 1-based
               if(gameMode == 0) {
                  // Each stage owns six 16-bit big-endian entries in dataTables[3]. "<<" binds
                  // looser than "+", so the byte offset is (currentLevel * 6 + direction) * 2. For
                  // example, level 1 with direction 3 reads bytes 18 and 19. Entries 2 to 5 name
                  // the neighbour for each direction, and the "- 1" turns the stored 1-based
                  // number into a stage index.
                  int target = (short)((dataTables[3][currentLevel * 6 + direction << 1] & 255) << 8 | dataTables[3][(currentLevel * 6 + direction << 1) + 1] & 255) - 1;
                  // A neighbour equal to currentLevel means there is no move that way. A -2 entry
                  // blocks the move unless cheatEnabled is set.
                  if(target != currentLevel && (levelStars[currentLeague][target][0] != -2 || cheatEnabled)) {
                     currentLevel = target;
                     updateMapSoftKeys(currentLevel);
                  }
               } else if(gameMode == 2) {
                  int target = (short)((dataTables[3][currentLevel * 6 + direction << 1] & 255) << 8 | dataTables[3][(currentLevel * 6 + direction << 1) + 1] & 255) - 1;
                  if(target != currentLevel && (survivalRecords[target] != -2 || cheatEnabled)) {
                     currentLevel = target;
                     updateMapSoftKeys(currentLevel);
                  }
               } else if(gameMode == 1) {
                  int target = (short)((dataTables[3][currentLevel * 6 + direction << 1] & 255) << 8 | dataTables[3][(currentLevel * 6 + direction << 1) + 1] & 255) - 1;
                  if(target != currentLevel) {
                     currentLevel = target;
                     updateMapSoftKeys(currentLevel);
                  }
               }
            }
            break;
         case 6:
            if(!advanceScroll(3) && (pressedKeys & 262176) == 0) {
               break;
            }

            state[2] = 4;
            break;
         case 7:
            ++state[7];
            if((pressedKeys & 266272) != 0 || state[7] > 70) {
               // The text pages three lines at a time through state[6]. Once the last page is
               // shown, a confirm key or more than 70 updates without input acts on the stage.
               if(state[6] + 3 < state[5]) {
                  state[6] += 3;
                  state[7] = 0;
                  break;
               }

               if(gameMode == 0) {
                  // The value is compared against enabledSlotCount capped at 8. A stage already at or above
                  // that cap is reset and set to its defaults before it is opened.
                  if(levelStars[currentLeague][currentLevel][0] >= (enabledSlotCount > 8?8:enabledSlotCount)) {
                     resetStage(currentLeague, currentLevel);
                     setStageDefault(currentLeague, currentLevel);
                  }

                  // A stage whose value is neither -1 nor at the cap goes through action 72.
                  // Otherwise the stage is reset and play starts straight away.
                  if(levelStars[currentLeague][currentLevel][0] != -1 && levelStars[currentLeague][currentLevel][0] < (enabledSlotCount > 8?8:enabledSlotCount)) {
                     // dataTables[2] holds 9 bytes per stage, and byte 8 is its difficulty. Level 3
                     // reads index 35.
                     difficulty = dataTables[2][currentLevel * 9 + 8];
                     returnedFromRound = false;
                     pushScreen(72);
                     markQueueDirty();
                  } else {
                     difficulty = dataTables[2][currentLevel * 9 + 8];
                     resetStage(currentLeague, currentLevel);
                     transitionActive = false;
                     transitionTarget = 3;
                     roundPhase = 20;
                     fireHeld2 = true;
                     loadingGroup = 4;
                     loadingPerLevel = true;
                     loadingLevel = currentLevel;
                     pushScreen(0);
                     pushScreen(51);
                     markQueueDirty();
                  }

                  continueLeague = currentLeague;
               } else if(gameMode == 2) {
                  survivalScore = 0;
                  difficulty = dataTables[2][currentLevel * 9 + 8];
                  returnedFromRound = false;
                  pushScreen(72);
                  markQueueDirty();
               } else if(gameMode == 1) {
                  fireHeld2 = true;
                  transitionActive = false;
                  transitionTarget = 3;
                  roundPhase = 20;
                  difficulty = dataTables[2][currentLevel * 9 + 8];
                  loadingGroup = 4;
                  loadingPerLevel = true;
                  loadingLevel = difficulty;
                  pushScreen(0);
                  pushScreen(51);
                  markQueueDirty();
               }
            } else if((pressedKeys & 8192) != 0) {
               state[2] = 4;
               // Cancelling the text sets this stage's sprite back to palette 0.
               Sprite.setPaletteOf(sprites[cupSpriteIds[currentLevel]], 0);
            }
            break;
         case 8:
            if((pressedKeys & 266272) != 0) {
               // A -2 entry marks the item seen and shows the state 3 notice before the list.
               if(survivalRecords[currentLevel] == -2) {
                  markItemSeen(currentLevel);
                  state[2] = 3;
                  break;
               }

               state[2] = 4;
               updateMapSoftKeys(currentLevel);
               if(leagueWonPending) {
                  if(InputState.hasFirstOption()) {
                     pushScreen(53);
                     pushScreen(52);
                  } else {
                     pushScreen(2);
                  }

                  replayTitleSound = true;
                  markQueueDirty();
                  stopPlayback();
                  leagueWonPending = false;
               }
            }
         }

         --state[1];
         needsRedraw = true;
         keyDown = 0;
         keyLast = 0;
         pressedKeys = 0;
         heldKeys = 0;
      }

      if(step == 2) {
         // State 6 fills the whole screen, so the list is not drawn beneath it.
         if(state[2] != 6) {
            drawMapCups(backBuffer);
            drawMapMarkers(backBuffer);
         }

         switch(state[2]) {
         case 3:
            // "220 - state[0] >> 1" is (220 - state[0]) / 2. With state[0] = 0 that gives 110, the
            // screen's vertical centre.
            drawPlainBackground(backBuffer, 220 - state[0] >> 1, state[0], needsRedraw);
            sprites[0].drawWrappedText(backBuffer, labels[86], 88, 110, 166, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
            break;
         case 6:
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
            drawScroll(backBuffer, 88, 10, 2);
            break;
         case 7:
            sprites[24].setPalette(1 + currentLevel);
            sprites[24].drawModules(backBuffer, 0, 88, 220, 0, 0, 0);
            sprites[cupSpriteIds[currentLevel]].drawModules(backBuffer, 0, 0, 0, 0, 0, 0);
            sprites[2].setPalette(0);
            sprites[2].drawWrappedText(backBuffer, labels[state[8]], 54, 175, 80, state[6], 3, Graphics.HCENTER, 2, true);
            break;
         case 8:
            drawPlainBackground(backBuffer, 220 - state[0] >> 1, state[0], needsRedraw);
            // The labels[87] line is drawn only for levels below 7.
            if(currentLevel < 7) {
               sprites[0].drawWrappedText(backBuffer, labels[87], 88, 77, 166, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
            }

            sprites[7].drawModules(backBuffer, cupIndex(currentLevel), 88, 110, 0, 0, 0);
            sprites[0].drawWrappedText(backBuffer, labels[84], 88, 150, 166, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
         }

         drawSoftKeys(backBuffer, true);
      }

      if(step == 3) {
         state = null;
         clearMenu();
      }

   }

   /**
    * The palette is 1 for stages that are unavailable in the current mode while cheatEnabled is off,
    * and 0 otherwise. Mode 1 always uses 0.
    */
   public static final void drawMapCups(Graphics g) {
      sprites[20].drawModules(g, 0, 88, 110, 0, 0, 0);

      for(int index = 0; index < 8; ++index) {
         if(gameMode == 1) {
            sprites[21].setPalette(0);
            sprites[21].drawModules(g, 0 + index, (short)((dataTables[3][index * 6 + 0 << 1] & 255) << 8 | dataTables[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][index * 6 + 1 << 1] & 255) << 8 | dataTables[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
         } else if(gameMode == 0) {
            if(levelStars[currentLeague][index][0] == -2 && !cheatEnabled) {
               sprites[21].setPalette(1);
               sprites[21].drawModules(g, 0 + index, (short)((dataTables[3][index * 6 + 0 << 1] & 255) << 8 | dataTables[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][index * 6 + 1 << 1] & 255) << 8 | dataTables[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
               sprites[22].drawModules(g, 1, (short)((dataTables[3][index * 6 + 0 << 1] & 255) << 8 | dataTables[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][index * 6 + 1 << 1] & 255) << 8 | dataTables[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            } else {
               sprites[21].setPalette(0);
               sprites[21].drawModules(g, 0 + index, (short)((dataTables[3][index * 6 + 0 << 1] & 255) << 8 | dataTables[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][index * 6 + 1 << 1] & 255) << 8 | dataTables[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            }
         } else if(gameMode == 2) {
            if(survivalRecords[index] == -2 && !cheatEnabled) {
               sprites[21].setPalette(1);
               sprites[21].drawModules(g, 0 + index, (short)((dataTables[3][index * 6 + 0 << 1] & 255) << 8 | dataTables[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][index * 6 + 1 << 1] & 255) << 8 | dataTables[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            } else {
               sprites[21].setPalette(0);
               sprites[21].drawModules(g, 0 + index, (short)((dataTables[3][index * 6 + 0 << 1] & 255) << 8 | dataTables[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][index * 6 + 1 << 1] & 255) << 8 | dataTables[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            }
         }
      }

   }

   public static final void drawMapMarkers(Graphics g) {
      // state[4] is the first stage whose value is -1, or -1 if there is none. Only in mode 0 does
      // it get animation 384.
      if(gameMode == 0 && state[4] >= 0) {
         sprites[22].drawFrame(g, 384, (short)((dataTables[3][state[4] * 6 + 0 << 1] & 255) << 8 | dataTables[3][(state[4] * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][state[4] * 6 + 1 << 1] & 255) << 8 | dataTables[3][(state[4] * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
         sprites[22].advanceFrame(384, gamePaused);
      }

      sprites[22].drawFrame(g, 385, (short)((dataTables[3][currentLevel * 6 + 0 << 1] & 255) << 8 | dataTables[3][(currentLevel * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((dataTables[3][currentLevel * 6 + 1 << 1] & 255) << 8 | dataTables[3][(currentLevel * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
      sprites[22].advanceFrame(385, gamePaused);
      sprites[1].drawWrappedText(g, labels[100 + cupIndex(currentLevel)], 88, 17, 156, 0, 2, Graphics.HCENTER | Graphics.VCENTER, 2, true);
   }

   /**
    * Level and unit index are the same, so any label or frame offset by this value follows the
    * stage order.
    */
   public static final int cupIndex(int level) {
      return level;
   }

   /**
    * When cupWonPending is set, the screen opens on state 8 first. The flag is cleared either way, so
    * this happens only once per change.
    */
   public static final void resetMapState() {
      state[0] = 0;
      state[3] = 0;
      if(cupWonPending) {
         state[2] = 8;
         setSoftKeys(0, -1);
      } else {
         state[2] = 4;
      }

      cupWonPending = false;
   }

   /**
    * Selection -1 grays out a stage that cannot be chosen in the current mode. Mode 1 never grays
    * a stage.
    */
   public static final void updateMapSoftKeys(int level) {
      if(gameMode == 0) {
         if(levelStars[currentLeague][level][0] == -2 && !cheatEnabled) {
            setSoftKeys(-1, 1);
         } else {
            setSoftKeys(0, 1);
         }
      } else if(gameMode == 2) {
         if(survivalRecords[level] == -2 && !cheatEnabled) {
            setSoftKeys(-1, 1);
         } else {
            setSoftKeys(0, 1);
         }
      } else {
         setSoftKeys(0, 1);
      }

   }
    // ---- cup (72), quick play (77), mode menu (73), free play list (75), promo pages (52, 78), message (53), about (54) ----
    // Picks a random game of the cup that has not been played yet, starting from a random slot.
    public static final int pickNextGame(int league, int cup) {
        // Slot n-1 is the last game of the cup. It is returned once the count in
        // levelStars[..][0] reaches n-1, meaning all regular slots are done. It is also the
        // fallback when every regular slot is marked played.
        if (levelStars[league][cup][0] == (enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1) {
            return (enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1;
        }
        int start;
        // The start slot is drawn from 1..n-1, where n is enabledSlotCount capped at 8, and the loop runs
        // n-1 times over i % (n-1). Every regular slot 0..n-2 is tried exactly once. With n = 8
        // and start = 7, i runs 7..13 and visits slots 0,1,...,6 in that order.
        for (int i = start = (random.nextInt() & 0x7fffffff) % ((enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1 - 1 + 1) + 1; i
                < start + ((enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1); i++) {
            // Game id 6 is skipped while the played count is still 0, so it is never the first
            // game of a cup. It stays available for later picks.
            if ((dataTables[2][cup * 9 + i % ((enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1)] & 0xff) == 6
                    && levelStars[league][cup][0] <= 0) {
                System.out.println("Bite The Bun Skipped ...game " + i);
            } else if (levelStars[league][cup][i % ((enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1) + 1] != 1) {
                return i % ((enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1);
            }
        }
        return (enabledSlotCount > 8 ? 8 : enabledSlotCount) - 1;
    }

    public static final void cupScreen(int step) {
        if (step == 0) {
            Sprite.releaseAll();
            forceDraw = true;
            state = new int[9];
            state[0] = 0;
            state[2] = 0;
            if (gameMode == 0) {
                continues = cupTickets[currentLeague][currentLevel];
            } else {
                initMenu(-1, 2, 0);
                chosenGame = 0;
            }
            setSoftKeys(0, 1);
        }
        if (step == 1) {
            switch (state[0]) {
                case 0:
                    // Modes other than 0 and 2 skip the commentary and list the cup's games as a
                    // menu. The list is always 8 entries long, regardless of enabledSlotCount.
                    if (gameMode != 0 && gameMode != 2) {
                        state[0] = 6;
                        forceDraw = true;
                        for (int i = 0; i < 8; i++) {
                            addMenuEntryKind(labels[88 + (dataTables[2][currentLevel * 9 + i] & 0xff)], i, 0);
                        }
                        break;
                    }
                    // The screen holds for 16 frames before commentary or the next game is chosen.
                    if (state[2] > 15) {
                        if (gameMode == 0 && returnedFromRound) {
                            state[0] = 1;
                            forceDraw = true;
                            if (roundWon) {
                                // Each game has three commentary labels for a win (from 337) and
                                // three for a loss (from 373). One of the three is chosen at
                                // random.
                                state[3] = 337 + chosenGame * 3 + ((random.nextInt() & 0x7fffffff) % 3);
                            } else {
                                state[3] = 373 + chosenGame * 3 + ((random.nextInt() & 0x7fffffff) % 3);
                            }
                            // The graphics argument is null here, and the returned value is kept
                            // in [6] as the line count used by the paging in steps 1 and 3.
                            state[6] = sprites[2].drawWrappedText(null, labels[state[3]], 0, 0, 60, -1, -1, Graphics.TOP | Graphics.LEFT, 3, true);
                            // Lines per page drop to 7 when only one or two lines would spill onto
                            // the last page. 17 lines give pages of 7, 7 and 3 instead of 8, 8 and
                            // 1. 16 lines keep 8 per page.
                            if (state[6] % 8 <= 2 && state[6] % 8 > 0) {
                                state[8] = 7;
                            } else {
                                state[8] = 8;
                            }
                            state[5] = 0;
                            state[4] = 0;
                        } else if (gameMode == 2 && returnedFromRound) {
                            forceDraw = true;
                            if (!roundWon) {
                                if (survivalScore > survivalRecords[currentLevel]) {
                                    backdropType = 2;
                                    state[0] = 8;
                                    // The record is stored as a byte, so it only holds scores that
                                    // fit in a signed byte.
                                    survivalRecords[currentLevel] = (byte) survivalScore;
                                    state[7] = -1;
                                    // Award frames: 22 for 24 or more, 21 for 16..23, 20 for
                                    // 8..15. Below 8, [7] stays -1 and no award is drawn.
                                    if (survivalRecords[currentLevel] > 0) {
                                        if (survivalRecords[currentLevel] >= 24) {
                                            state[7] = 22;
                                        } else if (survivalRecords[currentLevel] >= 16 && survivalRecords[currentLevel] < 24) {
                                            state[7] = 21;
                                        } else if (survivalRecords[currentLevel] >= 8 && survivalRecords[currentLevel] < 16) {
                                            state[7] = 20;
                                        }
                                    }
                                } else {
                                    backdropType = 2;
                                    state[0] = 9;
                                    initMenu(-1, 1, 0);
                                    addMenuEntry(labels[46], 0, true);
                                    addMenuEntry(labels[47], 1, true);
                                    menuCursor = 0;
                                }
                            } else {
                                state[0] = 2;
                            }
                        } else {
                            state[0] = 2;
                            forceDraw = true;
                        }
                        state[2] = 0;
                    }
                    break;
                case 1:
                    isAnimating = true;
                    state[4]++;
                    // A page advances on a confirm key or after 90 frames. When the next page
                    // would start at or past the line count, the sequence moves on to the next
                    // step.
                    if ((pressedKeys & 0x41020) == 0 && state[4] <= 90) {
                        break;
                    }
                    if (state[5] + state[8] < state[6]) {
                        state[5] += state[8];
                        state[4] = 0;
                        break;
                    }
                    state[0] = 2;
                    state[2] = 0;
                    forceDraw = true;
                    break;
                case 2:
                    if (gameMode == 0) {
                        // The game is only picked again while the played count is below n.
                        // Otherwise the previous chosenGame is kept.
                        if (levelStars[currentLeague][currentLevel][0] < (GameCanvas.enabledSlotCount > 8 ? 8 : GameCanvas.enabledSlotCount)) {
                            chosenSlot = pickNextGame(currentLeague, currentLevel);
                            chosenGame = dataTables[2][currentLevel * 9 + chosenSlot] & 0xff;
                        }
                    } else if (gameMode == 2) {
                        // In survival mode the slot cycles with the score. With n = 8, a score of
                        // 9 plays slot 1 again.
                        chosenGame = dataTables[2][currentLevel * 9 + survivalScore % (GameCanvas.enabledSlotCount > 8 ? 8 : GameCanvas.enabledSlotCount)] & 0xff;
                    }
                    gameScreen = 5 + chosenGame;
                    // Intro labels are grouped 13 per cup, with the game id offset by one inside
                    // the cup's block. Cup 1 with game 2 gives 233 + 13 + 3 = 249.
                    state[3] = 233 + 13 * currentLevel + (chosenGame + 1);
                    state[6] = sprites[2].drawWrappedText(null, labels[state[3]], 0, 0, 60, -1, -1, Graphics.TOP | Graphics.LEFT, 3, true);
                    if (state[6] % 8 <= 2 && state[6] % 8 > 0) {
                        state[8] = 7;
                    } else {
                        state[8] = 8;
                    }
                    state[5] = 0;
                    state[4] = 0;
                    state[0] = 3;
                    forceDraw = true;
                    state[2] = 0;
                    break;
                case 3:
                    isAnimating = true;
                    state[4]++;
                    if ((pressedKeys & 0x41020) == 0 && state[4] <= 90) {
                        break;
                    }
                    if (state[5] + state[8] < state[6]) {
                        state[5] += state[8];
                        state[4] = 0;
                        break;
                    }
                    state[0] = 4;
                    forceDraw = true;
                    state[2] = 0;
                    sprites[19].resetAnim(1, 2, false);
                    break;
                case 4:
                    isAnimating = true;
                    if (sprites[19].isLastFrame(1)) {
                        state[0] = 5;
                        forceDraw = true;
                        state[2] = 0;
                    }
                    break;
                case 5:
                    {
                        // The back key is masked out so it cannot start the game. Back is handled
                        // after the switch. Without a key press, the game starts on its own once
                        // the step has lasted 30 frames.
                        if ((pressedKeys & ~0x2000) == 0 && state[2] <= 30 || gameMode != 0 && gameMode != 1 && gameMode != 2) {
                            break;
                        }
                        transitionActive = false;
                        transitionTarget = 3;
                        roundPhase = 20;
                        loadingGroup = gameScreen;
                        loadingPerLevel = true;
                        loadingLevel = currentLevel;
                        // State 0 is queued before the game's state, and both are applied
                        // together.
                        pushScreen(0);
                        pushScreen(gameScreen);
                        markQueueDirty();
                        break;
                    }
                case 6:
                    if ((pressedKeys & 0x4004) != 0) {
                        scrollMenuUp();
                        break;
                    }
                    if ((pressedKeys & 0x20100) != 0) {
                        scrollMenuDown();
                        break;
                    }
                    if ((pressedKeys & 0x41020) != 0) {
                        // Menu rows map directly to cup slots, so the cursor is used as the slot
                        // index.
                        chosenGame = dataTables[2][currentLevel * 9 + menuCursor] & 0xff;
                        playTrack(11, 0);
                        gameScreen = chosenGame + 5;
                        transitionActive = false;
                        transitionTarget = 3;
                        roundPhase = 20;
                        loadingGroup = gameScreen;
                        loadingPerLevel = true;
                        loadingLevel = currentLevel;
                        pushScreen(0);
                        pushScreen(gameScreen);
                        markQueueDirty();
                    }
                    break;
                case 7:
                    state[0] = 3;
                    forceDraw = true;
                    state[2] = 0;
                    break;
                case 8:
                    if ((pressedKeys & 0x41020) != 0) {
                        initMenu(-1, 1, 0);
                        addMenuEntry(labels[46], 0, true);
                        addMenuEntry(labels[47], 1, true);
                        // After the record screen, the cursor starts on item 1, not on the retry
                        // item (id 0).
                        menuCursor = 1;
                        state[0] = 9;
                        forceDraw = true;
                        state[2] = 0;
                    }
                    break;
                case 9:
                    if ((pressedKeys & 0x41020) != 0) {
                        // Item id 0 restarts survival from a score of 0. Any other item saves and
                        // leaves to state 62.
                        if (itemIds[menuCursor] == 0) {
                            survivalScore = 0;
                            state[0] = 2;
                            forceDraw = true;
                            state[2] = 0;
                            break;
                        }
                        stopPlayback();
                        saveRecordStore();
                        if (loadingGroup != 3) {
                            loadingGroup = 3;
                            loadingPerLevel = false;
                            loadingLevel = difficulty;
                            pushScreen(0);
                        }
                        pushScreen(62);
                        markQueueDirty();
                        break;
                    }
                    if ((pressedKeys & 0x20100) != 0) {
                        scrollMenuDown();
                        break;
                    }
                    if ((pressedKeys & 0x4004) != 0) {
                        scrollMenuUp();
                    }
                    break;
                default:
                    break;
            }
            // Back works from every step. It saves, then returns to state 62. It resets the
            // session and queues state 0 only when loadingGroup is not already 3.
            if ((pressedKeys & 0x2000) != 0) {
                stopPlayback();
                playTrack(10, 0);
                saveRecordStore();
                if (loadingGroup != 3) {
                    loadingGroup = 3;
                    loadingPerLevel = false;
                    loadingLevel = difficulty;
                    pushScreen(0);
                }
                pushScreen(62);
                markQueueDirty();
            }
            // [2] counts frames spent in the current step. Every step change resets it to 0.
            state[2]++;
        }
        if (step == 2) {
            // The clip is reset to the full 176x220 screen on every paint, because other screens
            // narrow it.
            backBuffer.setClip(0, 0, 176, 220);
            if (forceDraw) {
                if (gameMode != 0 && gameMode != 2) {
                    drawMenuBackground(backBuffer);
                    sprites[1].drawText(backBuffer, labels[100 + cupIndex(currentLevel)], 88, 17, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    drawCupInfo(backBuffer);
                }
            }
            switch (state[0]) {
                case 1:
                case 3:
                    {
                        if (!forceDraw && !isAnimating) {
                            break;
                        }
                        sprites[5].drawModules(backBuffer, 0, 45, 154, 0, 0, 0);
                        sprites[2].setPalette(0);
                        sprites[2].drawWrappedText(backBuffer, labels[state[3]], 133, 44, 60, state[5], state[8], Graphics.HCENTER, 2, true);
                        break;
                    }
                case 4:
                    {
                        if (!forceDraw && !isAnimating) {
                            break;
                        }
                        sprites[19].drawFrame(backBuffer, 1, 88, 110, 0, 0, 0);
                        // The animation advances during paint, so step 4 only ends after frames
                        // have been drawn.
                        sprites[19].advanceFrame(1, gamePaused);
                        break;
                    }
                case 5:
                    {
                        if (!forceDraw && !isAnimating) {
                            break;
                        }
                        sprites[19].drawFrame(backBuffer, 1, 88, 110, 0, 0, 0);
                        sprites[0].setPalette(1);
                        sprites[0].drawWrappedText(backBuffer, labels[88 + (gameScreen - 5)], 88, 110, 156, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
                        sprites[2].setPalette(1);
                        sprites[2].drawWrappedText(backBuffer, labels[59], 88, 214, 176, -1, -1, Graphics.HCENTER | Graphics.BOTTOM, 0, true);
                        break;
                    }
                case 6:
                    sprites[2].setPalette(0);
                    drawMenu(backBuffer, sprites[2], 88, 110, 20);
                    break;
                case 8:
                    {
                        if (!forceDraw && !isAnimating) {
                            break;
                        }
                        drawMenuBackground(backBuffer);
                        sprites[0].drawWrappedText(backBuffer,
                                labels[72] + "|" + survivalRecords[currentLevel] + "|" + labels[73], 88, 110, 176, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
                        if (state[7] != -1) {
                            sprites[19].drawModules(backBuffer, state[7], 88, 137, 0, 0, 0);
                        }
                        break;
                    }
                case 9:
                    sprites[0].setPalette(0);
                    if (forceDraw || isAnimating) {
                        drawMenuBackground(backBuffer);
                        sprites[0].drawWrappedText(backBuffer, labels[49], 88, 85, 156, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                    }
                    drawMenu(backBuffer, sprites[0], 88, 129, 17);
                    break;
                default:
                    break;
            }
            drawSoftKeys(backBuffer, true);
            // Both redraw flags are cleared after every paint, so the next frame repaints only
            // what phase 1 flags again.
            forceDraw = false;
            isAnimating = false;
        }
        if (step == 3) {
            // Teardown drops the per-screen state and turns off commentary for the next visit.
            state = null;
            returnedFromRound = false;
            Sprite.releaseAll();
        }
    }

    public static final void drawCupInfo(Graphics graphics) {
        sprites[19].drawModules(graphics, 14, 88, 110, 0, 0, 0);
        sprites[0].setPalette(0);
        sprites[1].drawWrappedText(graphics, labels[100 + cupIndex(currentLevel)], 88, 17, 156, 0, 2, Graphics.HCENTER | Graphics.VCENTER, 2, true);
        sprites[19].drawModules(graphics, 19, 45, 154, 0, 0, 0);
        sprites[cupSpriteIds[currentLevel]].drawModules(graphics, 1, 45, 154, 0, 0, 0);
        sprites[2].setPalette(2);
        sprites[0].setPalette(1);
        if (gameMode == 0) {
            sprites[0].setPalette(0);
            sprites[0].drawText(graphics, labels[76], 132, 161, Graphics.HCENTER | Graphics.VCENTER);
            // up to five icons on the first row, the rest on a second row
            int x = continues < 5 ? 132 - (continues * 10 >> 1) : 107;
            for (int i = 0; i < continues && i < 5; i++) {
                sprites[19].drawModules(graphics, 24, x + 10 * i, 173, 0, 0, 0);
            }
            // The second row is centred on the remainder only. A continues of 7 puts two icons at
            // 122 and 132. With 5 or fewer, this loop draws nothing.
            int secondRowX = 132 - ((continues - 5) * 10 >> 1);
            for (int j = 5; j < continues; j++) {
                sprites[19].drawModules(graphics, 24, secondRowX + 10 * (j - 5), 188, 0, 0, 0);
            }
            sprites[0].drawText(graphics,
                    labels[78] + ": ~" + 1 + levelStars[currentLeague][currentLevel][0], 14, 165, 0);
            return;
        }
        if (gameMode == 2) {
            sprites[0].setPalette(0);
            sprites[0].drawText(graphics,
                    labels[77] + ": ~" + 1 + survivalScore, 14, 165,
                    0);
        }
    }

    public static final void quickPlayScreen(int phase) {
        if (phase == 0) {
            initMenu(8, 2, 0);
            for (int i = 0; i < 12; i++) {
                // Bit i of enabledSlots unlocks game i, and only the low 12 bits are read. Rows
                // are placed at index i, so locked games leave their rows unset.
                if ((enabledSlots & 1 << i) != 0) {
                    addMenuEntryKind(labels[88 + i], i, 0);
                }
            }
            chosenGame = toPhysicalIndex(0);
            setSoftKeys(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((pressedKeys & 0x41020) != 0) {
                // The cursor is mapped back to a game id through toPhysicalIndex, not used as an id
                // directly.
                chosenGame = toPhysicalIndex(menuCursor);
                playTrack(11, 0);
                transitionActive = false;
                transitionTarget = 3;
                roundPhase = 20;
                gameScreen = chosenGame + 5;
                loadingGroup = gameScreen;
                loadingPerLevel = false;
                loadingLevel = difficulty;
                pushScreen(0);
                pushScreen(gameScreen);
                markQueueDirty();
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(59);
                markQueueDirty();
            }
            needsRedraw = true;
            // All key states are cleared every frame, so a single press triggers one action only.
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
        if (phase == 2) {
            if (forceDraw) {
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[9]);
                drawSoftKeys(backBuffer, true);
            }
            sprites[2].setPalette(0);
            drawMenu(backBuffer, sprites[2], 88, 110, 14);
            forceDraw = false;
        }
        if (phase == 3) {
            state = null;
            clearMenu();
        }
    }

    public static final void modeMenuScreen(int phase) {
        if (phase == 0) {
            backdropType = 0;
            initMenu(6, 1, 0);
            addMenuEntry(labels[14], 74, true);
            addMenuEntry(labels[15], 75, true);
            setSoftKeys(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
                updateModeSelection(menuCursor);
            } else if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
                updateModeSelection(menuCursor);
            } else if ((pressedKeys & 0x41020) != 0) {
                // Menu item ids double as the state to enter next. 74 selects survival mode, and
                // 75 selects mode 3.
                if (itemIds[menuCursor] == 74) {
                    currentLevel = 0;
                    // The highest cup whose survival record is not -2 is chosen, falling back to
                    // cup 0.
                    for (int cup = 7; cup >= 0; cup--) {
                        if (survivalRecords[cup] != -2) {
                            currentLevel = cup;
                            break;
                        }
                    }
                    gameMode = 2;
                    // The item id is overwritten so that state 62 is entered, after state 0,
                    // instead of 74.
                    itemIds[menuCursor] = 62;
                    loadingGroup = 3;
                    loadingPerLevel = false;
                    loadingLevel = difficulty;
                    pushScreen(0);
                } else {
                    gameMode = 3;
                }
                pushScreen(itemIds[menuCursor]);
                markQueueDirty();
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
            }
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if (phase == 2) {
            if (forceDraw) {
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[13]);
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
                drawSoftKeys(backBuffer, true);
                forceDraw = false;
            } else {
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
            }
        }
        if (phase == 3) {
            clearMenu();
            state = null;
        }
    }

    public static final void updateModeSelection(int index) {
        setSoftKeys(0, 1);
    }

    public static final void gameSelectScreen(int phase) {
        if (phase == 0) {
            backdropType = 0;
            initMenu(-1, 2, 0);
            recordDisabled = false;
            for (int i = 0; i < availableIds.length; i++) {
                int style = 0;
                // locked games are shown greyed out
                if (scores[availableIds[i]] == -2) {
                    style = 2;
                }
                addMenuEntryKind(labels[88 + availableIds[i]], i, style);
            }
            updateGameSelection(availableIds[0]);
            needsRedraw = true;
            forceDraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
                updateGameSelection(availableIds[menuCursor]);
            } else if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
                updateGameSelection(availableIds[menuCursor]);
            } else if ((pressedKeys & 0x41020) != 0) {
                // Locked games can only be started when cheatEnabled is set.
                if (scores[availableIds[menuCursor]] != -2 || cheatEnabled) {
                    stopPlayback();
                    playTrack(11, 0);
                    chosenGame = availableIds[menuCursor];
                    gameMode = 3;
                    roundPhase = 20;
                    gameScreen = chosenGame + 5;
                    loadingGroup = gameScreen;
                    loadingPerLevel = true;
                    loadingLevel = difficulty;
                    pushScreen(0);
                    pushScreen(gameScreen);
                    markQueueDirty();
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(73);
                markQueueDirty();
            }
            needsRedraw = true;
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
        if (phase == 2) {
            if (forceDraw) {
                sprites[2].setPalette(0);
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[15]);
                drawMenu(backBuffer, sprites[2], 88, 110, 16);
                drawSoftKeys(backBuffer, true);
                forceDraw = false;
            } else {
                drawMenu(backBuffer, sprites[2], 88, 110, 16);
            }
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void updateGameSelection(int game) {
        if (scores[game] == -2) {
            // Locked games get -1 as the first selection argument, and unlocked ones get 0.
            setSoftKeys(-1, 1);
            return;
        }
        setSoftKeys(0, 1);
    }

    public static final void firstPromoScreen(int phase) {
        if (phase == 0) {
            InputState.load(labels[60], 0);
            // The first visit is recorded and saved only once. Later visits do not write the
            // record store again.
            if (firstPromoSeen == 0) {
                firstPromoSeen = 1;
                saveRecordStore();
            }
        }
        if (phase == 1) {
            int key = 0;
            // Key groups are checked in this order, so when several are pressed, the earliest
            // group wins.
            if ((pressedKeys & 0x4004) != 0) {
                key = 21;
            } else if ((pressedKeys & 0x20100) != 0) {
                key = 32;
            } else if ((pressedKeys & 0x8010) != 0) {
                key = 23;
            } else if ((pressedKeys & 0x10040) != 0) {
                key = 24;
            } else if ((pressedKeys & 0x2000) != 0) {
                key = 26;
            } else if ((pressedKeys & 0x41020) != 0) {
                key = 25;
            } else if ((pressedKeys & 0x400) != 0) {
                key = 0;
            }
            // handleKey returns true when the help view closes, and the screen then goes to state
            // 2.
            if (InputState.handleKey(key)) {
                pushScreen(2);
                markQueueDirty();
            }
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
        if (phase == 2) {
            InputState.paint(backBuffer);
        }
    }

    public static final void secondPromoScreen(int phase) {
        if (phase == 0) {
            InputState.loadAlternate(labels[60], 0);
            if (secondPromoSeen == 0) {
                secondPromoSeen = 1;
                saveRecordStore();
            }
        }
        if (phase == 1) {
            int key = 0;
            if ((pressedKeys & 0x4004) != 0) {
                key = 21;
            } else if ((pressedKeys & 0x20100) != 0) {
                key = 32;
            } else if ((pressedKeys & 0x8010) != 0) {
                key = 23;
            } else if ((pressedKeys & 0x10040) != 0) {
                key = 24;
            } else if ((pressedKeys & 0x2000) != 0) {
                key = 26;
            } else if ((pressedKeys & 0x41020) != 0) {
                key = 25;
            } else if ((pressedKeys & 0x400) != 0) {
                key = 0;
            }
            if (InputState.handleKey(key)) {
                pushScreen(2);
                markQueueDirty();
            }
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
        if (phase == 2) {
            InputState.paint(backBuffer);
        }
    }

    public static final void messageScreen(int phase) {
        if (phase == 0) {
            setSoftKeys(0, -1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((pressedKeys & 0x41020) != 0) {
                if (leagueWonPending) {
                    leagueWonPending = false;
                }
                Sprite.releaseAll();
                // No new state is queued here, so whatever state was already queued is applied.
                markQueueDirty();
            }
            keyDown = 0;
            keyLast = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
        if (phase == 2 && needsRedraw) {
            drawMenuBackground(backBuffer);
            sprites[0].drawWrappedText(backBuffer, labels[204], 88, 110, 126, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
            drawSoftKeys(backBuffer, true);
        }
    }

    public static final void aboutScreen(int phase) {
        if (phase == 0) {
            sprites[2].setPalette(0);
            String text;
            int versionPos;
            // the "X.X.X" placeholder is replaced with the MIDlet version
            if ((versionPos = (text = "~2" + labels[79] + "|~" + 2
                    + labels[80] + "~" + 0 + labels[82]).indexOf("X.X.X")) > 0) {
                String version = GloftHAMA.gMIDlet.getAppProperty("MIDlet-Version");
                text = text.substring(0, versionPos) + version
                        + text.substring(versionPos + 5, text.length());
            }
            sprites[scrollFontSprite].lineGap = 2;
            initScroll(text, 176, 170, 0, scrollFontSprite);
            setSoftKeys(-1, 1);
        }
        if (phase == 1) {
            int scroll = 0;
            // Scrolling reads heldKeys rather than pressedKeys, so holding up or down scrolls 10
            // per frame. Without a key, the text auto-scrolls by 1.
            if ((heldKeys & 0x4004) != 0) {
                scroll = -10;
            } else if ((heldKeys & 0x20100) != 0) {
                scroll = 10;
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
                keyDown = 0;
                keyLast = 0;
                pressedKeys = 0;
                heldKeys = 0;
            } else {
                scroll = 1;
            }
            // This also runs after back is pressed, with a scroll of 0.
            advanceScroll(scroll);
        }
        if (phase == 2) {
            sprites[19].drawModules(backBuffer, 3, 88, 110, 0, 0, 0);
            // The clip height of 170 matches the height given to layoutScrollText. Frame 4 is
            // painted after the clip is restored, so it draws over the text.
            backBuffer.setClip(0, 10, 176, 170);
            drawScroll(backBuffer, 88, 10, scrollFontSprite);
            backBuffer.setClip(0, 0, 176, 220);
            sprites[19].drawModules(backBuffer, 4, 88, 110, 0, 0, 0);
            drawSoftKeys(backBuffer, false);
        }
        if (phase == 3) {
            collectGarbage();
        }
    }
    // ---- sound prompt (55), controls (56), settings (57), records (58), slot/difficulty (59), erase confirm (64) ----
    /**
     * Entry 0 turns both sound flags on and entry 1 turns both off. The cursor starts on entry 1.
     */
    public static final void soundPromptScreen(int step) {
        if (step == 0) {
            loaderLogoStyle = 0;
            initMenu(-1, 1, 0);
            addMenuEntry(labels[46], 0, true);
            addMenuEntry(labels[47], 1, true);
            menuCursor = 1;
            // Sprite 2 is switched to palette 1 for this screen and set back to palette 0 in state
            // 3, which other screens expect.
            sprites[2].setPalette(1);
            sprites[2].charGap = 1;
            sprites[2].lineGap = 3;
            setSoftKeys(0, -1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (step == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                switch (itemIds[menuCursor]) {
                    case 0:
                        soundEnabled = true;
                        musicEnabled = true;
                        markQueueDirty();
                        break;
                    case 1:
                        soundEnabled = false;
                        musicEnabled = false;
                        markQueueDirty();
                        break;
                }
            }
            // Key state is cleared after every update, so one press is acted on only once.
            keyDown = keyLast = pressedKeys = heldKeys = 0;
            needsRedraw = true;
        }
        // This draws only when forceDraw is set, and clears it afterwards.
        if (step == 2 && forceDraw) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
            sprites[2].setPalette(1);
            sprites[2].drawWrappedText(backBuffer, labels[53], 88, 90, 180, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
            for (int i = 0; i < 2; i++) {
                if (i == menuCursor) {
                    // The spacing is 15 scaled by 220/320 in integer arithmetic, evaluated left to
                    // right. Row 1 is 120 + 3300/320 = 130.
                    sprites[2].drawText(backBuffer, "> " + itemLabels[i] + " <", 88, 120 + i * 15 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    sprites[2].drawText(backBuffer, itemLabels[i], 88, 120 + i * 15 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            drawSoftKeys(backBuffer, true);
            forceDraw = false;
        }
        if (step == 3) {
            sprites[2].setPalette(0);
            clearMenu();
        }
    }

    public static final void controlsScreen(int step) {
        if (step == 0) {
            initMenu(-1, 1, 0);
            addMenuEntry(labels[46], 0, true);
            addMenuEntry(labels[47], 1, true);
            menuCursor = 1;
            setSoftKeys(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (step == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                switch (itemIds[menuCursor]) {
                    case 0:
                        // This returns before the key reset and redraw request below.
                        controlsSwapped ^= 1;
                        menuCursor = 0;
                        return;
                    case 1:
                        pushScreen(2);
                        markQueueDirty();
                        break;
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                // Going back plays track 10 before queueing action 2. The other screens use the
                // same order.
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
            }
            keyDown = keyLast = pressedKeys = heldKeys = 0;
            needsRedraw = true;
        }
        if (step == 2) {
            forceDraw = true;
            if (forceDraw) {
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[25]);
                sprites[0].setPalette(0);
                sprites[0].drawWrappedText(backBuffer, labels[51], 88, 41, 126, -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
                drawSoftKeys(backBuffer, true);
                forceDraw = false;
            } else {
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
            }
        }
        if (step == 3) {
            clearMenu();
        }
    }

    public static final void runSettingsMenu(int step) {
        if (step == 0) {
            initMenu(-1, 1, 0);
            addMenuEntry(soundEnabled ? labels[37] : labels[38], 0, true);
            addMenuEntry(musicEnabled ? labels[39] : labels[40], 1, true);
            addMenuEntry(labels[29], 3, true);
            setSoftKeys(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (step == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
            } else if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
            } else if ((pressedKeys & 0x41020) != 0) {
                // A full redraw is needed because the chosen entry's label is replaced in place
                // below.
                forceDraw = true;
                switch (itemIds[menuCursor]) {
                    case 0:
                        // Switching on plays track 11 as audible feedback. Switching off stops any
                        // playback.
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            playTrack(11, 0);
                        } else {
                            stopPlayback();
                        }
                        itemLabels[menuCursor] = soundEnabled ? labels[37] : labels[38];
                        break;
                    case 1:
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            playTrack(11, 0);
                        } else {
                            stopPlayback();
                        }
                        itemLabels[menuCursor] = musicEnabled ? labels[39] : labels[40];
                        break;
                    case 3:
                        // newGameReset is cleared before action 64 is queued. The confirm screen reads
                        // it to choose its text and where to go next.
                        newGameReset = false;
                        pushScreen(64);
                        markQueueDirty();
                        break;
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
            }
            keyDown = keyLast = pressedKeys = heldKeys = 0;
            needsRedraw = true;
        }
        if (step == 2) {
            if (forceDraw) {
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[19]);
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
                drawSoftKeys(backBuffer, true);
                forceDraw = false;
            } else {
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
            }
        }
        if (step == 3) {
            clearMenu();
        }
    }

    public static final void recordsScreen(int step) {
        if (step == 0) {
            // Screen state is kept in nine slots. state[0] is the tab (0..3) and state[1] is the
            // scroll offset. state[2..4] count scores by tier, best first, and state[5..7] count
            // survivalRecords values by tier, best first. state[8] is how many entries from the top
            // count as reached. countMedals only adds to slots 2..7, so it relies on this
            // fresh zeroed array.
            state = new int[9];
            state[8] = 0;
            // last entry (counting from the top) that has progress in any of the three blocks
            for (int j = 7; j >= 0; j--) {
                // An entry counts as reached when any of its three blocks holds a value of at
                // least min(enabledSlotCount, 8). Each entry uses 1 + min(enabledSlotCount, 8) bytes, after a 5-byte
                // lead. With enabledSlotCount 3 the stride is 4, so entry 2 of the block starting at row 8
                // sits at 5 + 8*4 + 2*4 = 45. When cheatEnabled is set every entry counts, so the scan
                // stops at j = 7 and the limit becomes 8.
                if (saveBuffer[5 + 0 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + j * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)
                        || saveBuffer[5 + 8 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + j * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)
                        || saveBuffer[5 + 16 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + j * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)
                        || cheatEnabled) {
                    state[state.length - 1] = j + 1;
                    break;
                }
            }
            sprites[18].resetAnim(0, 1, true);
            sprites[18].resetAnim(1, 2, true);
            sprites[18].resetAnim(2, 3, true);
            sprites[18].resetAnim(3, 4, true);
            state[0] = 0;
            countMedals();
            setSoftKeys(-1, 1);
            needsRedraw = true;
        }
        if (step == 1) {
            if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
            } else if ((pressedKeys & 0x8010) != 0) {
                // Changing tab resets the scroll, because each tab has its own row count and
                // limits.
                state[1] = 0;
                state[0]--;
                // The tabs wrap around: going left from 0 lands on 3, and going right from 3 lands
                // on 0.
                if (state[0] < 0) {
                    state[0] = 3;
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x10040) != 0) {
                state[1] = 0;
                state[0]++;
                if (state[0] > 3) {
                    state[0] = 0;
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x4004) != 0) {
                state[1]--;
                if (state[1] < 0) {
                    state[1] = 0;
                }
                needsRedraw = true;
            } else if ((pressedKeys & 0x20100) != 0) {
                state[1]++;
                // This tab always has 8 entries and shows 6 rows, so the largest offset is 8 - 6 =
                // 2.
                if (state[0] == 2) {
                    if (state[1] > 2) {
                        state[1] = 2;
                    }
                } else if (state[0] == 1) {
                    // With fewer than 6 ids this limit goes negative, and the check below pulls it
                    // back to 0.
                    if (state[1] > availableIds.length - 6) {
                        state[1] = availableIds.length - 6;
                    }
                    if (state[1] < 0) {
                        state[1] = 0;
                    }
                } else if (state[0] == 3) {
                    // This tab shows three rows, so the offset stops three short of the reached
                    // count and never goes below 0.
                    if (state[1] > state[state.length - 1] - 3) {
                        state[1] = state[state.length - 1] - 3;
                        if (state[1] < 0) {
                            state[1] = 0;
                        }
                    }
                }
                needsRedraw = true;
            }
            keyDown = keyLast = pressedKeys = heldKeys = 0;
        }
        if (step == 2) {
            sprites[0].setPalette(0);
            drawMenuBackground(backBuffer);
            drawTitle(backBuffer, labels[16]);
            boolean showDownArrow = true;
            if (state[0] == 2) {
                drawHeader(backBuffer, labels[14]);
                for (int j = 0; j < 8 - state[1] && j < 6; j++) {
                    int cup = j + state[1];
                    sprites[2].setPalette(0);
                    // Rows are 30 scaled by 220/320 apart: j = 1 gives 65 + 20 = 85, and j = 5
                    // gives 65 + 103 = 168.
                    sprites[2].drawText(backBuffer, labels[100 + cupIndex(cup)], 88, 65 + j * 30 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                    int medalFrame = -1;
                    if (survivalRecords[cup] > 0) {
                        byte item = survivalRecords[cup];
                        // Tiers are steps of 8: 24 and up gives frame 22, 16..23 gives 21, and
                        // 8..15 gives 20. Values 1..7 get no frame, so the number is drawn centred
                        // at x 88 rather than beside a frame at x 48.
                        if (survivalRecords[cup] >= 3 * 8) {
                            medalFrame = 22;
                        } else if (survivalRecords[cup] >= 2 * 8 && survivalRecords[cup] < 3 * 8) {
                            medalFrame = 21;
                        } else if (survivalRecords[cup] >= 1 * 8 && survivalRecords[cup] < 2 * 8) {
                            medalFrame = 20;
                        }
                        if (medalFrame != -1) {
                            sprites[19].drawModules(backBuffer, medalFrame, 128, 65 + j * 30 * 220 / 320 + 10, 0, 0, 0);
                            sprites[2].drawText(backBuffer, item + "", 48, 65 + j * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            sprites[2].drawText(backBuffer, item + "", 88, 65 + j * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        sprites[2].drawText(backBuffer, "0", 88, 65 + j * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (state[1] + 6 >= 8) {
                    showDownArrow = false;
                }
            } else if (state[0] == 1) {
                drawHeader(backBuffer, labels[15]);
                for (int i = 0; i < availableIds.length - state[1] && i < 6; i++) {
                    int game = availableIds[i + state[1]];
                    sprites[2].setPalette(0);
                    sprites[2].drawText(backBuffer, labels[88 + game], 88, 65 + i * 30 * 220 / 320, Graphics.HCENTER | Graphics.VCENTER);
                    int medalFrame = -1;
                    if (scores[game] > 0) {
                        short item = scores[game];
                        // gameInfo[..][0] picks the direction. With 1, the score must reach the
                        // threshold; with 2, it must stay at or below it. Thresholds [4], [3] and
                        // [2] give frames 22, 21 and 20, tested best first. For example, type 1
                        // with thresholds 100/200/300 and a score of 250 draws frame 21.
                        if (((gameInfo[toLogicalIndex(game)][0] == 1) && gameInfo[toLogicalIndex(game)][4] <= scores[game])
                                || ((gameInfo[toLogicalIndex(game)][0] == 2) && gameInfo[toLogicalIndex(game)][4] >= scores[game])) {
                            medalFrame = 22;
                        } else if (((gameInfo[toLogicalIndex(game)][0] == 1) && gameInfo[toLogicalIndex(game)][3] <= scores[game])
                                || ((gameInfo[toLogicalIndex(game)][0] == 2) && gameInfo[toLogicalIndex(game)][3] >= scores[game])) {
                            medalFrame = 21;
                        } else if (((gameInfo[toLogicalIndex(game)][0] == 1) && gameInfo[toLogicalIndex(game)][2] <= scores[game])
                                || ((gameInfo[toLogicalIndex(game)][0] == 2) && gameInfo[toLogicalIndex(game)][2] >= scores[game])) {
                            medalFrame = 20;
                        }
                        if (medalFrame != -1) {
                            sprites[19].drawModules(backBuffer, medalFrame, 128, 65 + i * 30 * 220 / 320 + 10, 0, 0, 0);
                            sprites[2].drawText(backBuffer, item + "", 48, 65 + i * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            sprites[2].drawText(backBuffer, item + "", 88, 65 + i * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        sprites[2].drawText(backBuffer, "0", 88, 65 + i * 30 * 220 / 320 + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (state[1] + 6 >= availableIds.length) {
                    showDownArrow = false;
                }
            } else if (state[0] == 0) {
                drawHeader(backBuffer, labels[17]);
                showDownArrow = false;
                // The overview tab has no scrolling. Forcing the offset to 0 keeps the up arrow
                // hidden here.
                state[1] = 0;
                sprites[2].setPalette(2);
                sprites[2].drawText(backBuffer, labels[7], 88, 74, Graphics.HCENTER | Graphics.VCENTER);
                sprites[2].setPalette(0);
                for (int j = 0; j < 3; j++) {
                    sprites[2].drawText(backBuffer, labels[54 + j], 88, 74 + (j + 1) * 15 * 220 / 320, Graphics.VCENTER | Graphics.LEFT);
                    // A star frame marks each of the three blocks whose last entry has reached
                    // min(enabledSlotCount, 8).
                    if (levelStars[j][7][0] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)) {
                        sprites[19].drawModules(backBuffer, 24, 58, 74 + (j + 1) * 15 * 220 / 320 - 7, 0, 0, 6);
                    }
                }
                // A highestLeagueWon of -1 means there is nothing to quote. Any other value indexes
                // labels from 125.
                if (highestLeagueWon != -1) {
                    sprites[2].setPalette(0);
                    sprites[2].drawText(backBuffer,
                            "\"" + labels[125 + highestLeagueWon] + "\"",
                            88, 57, Graphics.HCENTER | Graphics.VCENTER);
                }
                sprites[2].setPalette(2);
                sprites[2].drawText(backBuffer, labels[14], 88, 123, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawModules(backBuffer, 20, 37, 134, 0, 0, 0);
                sprites[2].setPalette(0);
                sprites[2].drawText(backBuffer, " " + state[7], 48, 134, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawModules(backBuffer, 21, 88, 134, 0, 0, 0);
                sprites[2].drawText(backBuffer, " " + state[6], 99, 134, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawModules(backBuffer, 22, 139, 134, 0, 0, 0);
                sprites[2].drawText(backBuffer, " " + state[5], 150, 134, Graphics.HCENTER | Graphics.VCENTER);
                sprites[2].setPalette(2);
                sprites[2].drawText(backBuffer, labels[15], 88, 158, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawModules(backBuffer, 20, 37, 169, 0, 0, 0);
                sprites[2].setPalette(0);
                sprites[2].drawText(backBuffer, " " + state[4], 48, 169, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawModules(backBuffer, 21, 88, 169, 0, 0, 0);
                sprites[2].drawText(backBuffer, " " + state[3], 99, 169, Graphics.HCENTER | Graphics.VCENTER);
                sprites[19].drawModules(backBuffer, 22, 139, 169, 0, 0, 0);
                sprites[2].drawText(backBuffer, " " + state[2], 150, 169, Graphics.HCENTER | Graphics.VCENTER);
            } else if (state[0] == 3) {
                showDownArrow = true;
                boolean noneShown = true;
                drawHeader(backBuffer, labels[18]);
                for (int i = 0; i < 8 - state[1]; i++) {
                    int index = i + state[1];
                    int trophy = cupIndex(index);
                    if (saveBuffer[5 + 0 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + index * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)
                            || saveBuffer[5 + 8 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + index * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)
                            || saveBuffer[5 + 16 * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount)) + index * (1 + (enabledSlotCount > 8 ? 8 : enabledSlotCount))] >= (enabledSlotCount > 8 ? 8 : enabledSlotCount)
                            || cheatEnabled) {
                        // Rows are placed by loop position i, not by how many entries were drawn.
                        // An entry that is not reached leaves its row empty, and drawing stops at
                        // the first reached entry past row 2.
                        if (i < 3) {
                            noneShown = false;
                            sprites[2].drawWrappedText(backBuffer, labels[116 + trophy], 48,
                                    74 + i * 45, 88, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
                            sprites[7].drawModules(backBuffer, trophy, 132, 74 + i * 45, 0, 0, 0);
                        } else {
                            break;
                        }
                    }
                }
                // The empty-list text appears only at the top of the list and only when none of
                // the first three rows was drawn.
                if (noneShown && state[1] == 0) {
                    sprites[2].drawText(backBuffer, labels[124], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The down arrow stays hidden once the last reached entry fits on screen, or when
                // nothing was drawn.
                if ((state[1] + 3) >= state[state.length - 1] || noneShown) {
                    showDownArrow = false;
                }
            }
            // The up arrow shows while scrolled down, and the down arrow shows while more rows
            // remain below.
            if (state[1] > 0) {
                sprites[18].drawFrame(backBuffer, 0, 88, 55, 0, 0, 0);
                sprites[18].advanceFrame(0, gamePaused);
            }
            if (showDownArrow) {
                sprites[18].drawFrame(backBuffer, 1, 88, 196, 0, 0, 0);
                sprites[18].advanceFrame(1, gamePaused);
            }
            drawSoftKeys(backBuffer, true);
        }
        if (step == 3) {
            sprites[0].setPalette(0);
            // Dropping state here means the screen must pass through state 0 again before any
            // other state runs.
            state = null;
            Sprite.releaseAll();
        }
    }

    public static final void drawHeader(Graphics display, String title) {
        sprites[0].setPalette(1);
        sprites[0].drawText(display, title, 88, 37, Graphics.HCENTER | Graphics.VCENTER);
        sprites[18].drawFrame(display, 2, 20, 37, 0, 0, 0);
        sprites[18].advanceFrame(2, gamePaused);
        sprites[18].drawFrame(display, 3, 156, 37, 0, 0, 0);
        sprites[18].advanceFrame(3, gamePaused);
    }

    public static final void countMedals() {
        for (int j = 0; j < 12; j++) {
            if (scores[j] > 0) {
                // This uses the same tier rules as the inventory list, so the totals match the
                // frames shown there. Both loops assume scores has at least 12 entries and
                // survivalRecords at least 8.
                if (((gameInfo[toLogicalIndex(j)][0] == 1) && gameInfo[toLogicalIndex(j)][4] <= scores[j])
                        || ((gameInfo[toLogicalIndex(j)][0] == 2) && gameInfo[toLogicalIndex(j)][4] >= scores[j])) {
                    state[2]++;
                } else if (((gameInfo[toLogicalIndex(j)][0] == 1) && gameInfo[toLogicalIndex(j)][3] <= scores[j])
                        || ((gameInfo[toLogicalIndex(j)][0] == 2) && gameInfo[toLogicalIndex(j)][3] >= scores[j])) {
                    state[3]++;
                } else if (((gameInfo[toLogicalIndex(j)][0] == 1) && gameInfo[toLogicalIndex(j)][2] <= scores[j])
                        || ((gameInfo[toLogicalIndex(j)][0] == 2) && gameInfo[toLogicalIndex(j)][2] >= scores[j])) {
                    state[4]++;
                }
            }
        }
        for (int j = 0; j < 8; j++) {
            if (survivalRecords[j] > 0) {
                if (survivalRecords[j] >= 3 * 8) {
                    state[5]++;
                } else if (survivalRecords[j] >= 2 * 8 && survivalRecords[j] < 3 * 8) {
                    state[6]++;
                } else if (survivalRecords[j] >= 1 * 8 && survivalRecords[j] < 2 * 8) {
                    state[7]++;
                }
            }
        }
    }

    public static final void leagueSelectScreen(int step) {
        if (step == 0) {
            backdropType = 0;
            initMenu(6, 1, 0);
            menuCursor = 1;
            addMenuEntry(labels[54], 0, true);
            addMenuEntry(labels[55], 1, true);
            int goldEntryKind = 0;
            // In mode 4 the third entry is always a plain entry. Otherwise goldLeagueUnlocked picks its
            // kind: 0 gives kind 1, and 1 gives kind 4.
            if (gameMode != 4) {
                if (goldLeagueUnlocked == 0) {
                    goldEntryKind = 1;
                } else if (goldLeagueUnlocked == 1) {
                    goldEntryKind = 4;
                }
            }
            addMenuEntryKind(labels[56], 2, goldEntryKind);
            setSoftKeys(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (step == 1) {
            if ((pressedKeys & 0x20100) != 0) {
                scrollMenuDown();
                updateLeagueSoftKeys(menuCursor);
            } else if ((pressedKeys & 0x4004) != 0) {
                scrollMenuUp();
                updateLeagueSoftKeys(menuCursor);
            } else if ((pressedKeys & 0x41020) != 0) {
                // In mode 4 the cursor position, 0..2, becomes the difficulty.
                if (gameMode == 4) {
                    difficulty = (byte) menuCursor;
                    pushScreen(77);
                    markQueueDirty();
                } else if (goldLeagueUnlocked != 0 || menuCursor != 2) {
                    currentLevel = 0;
                    loadingGroup = 3;
                    loadingPerLevel = false;
                    // loadingLevel takes the difficulty from before this confirm. Action 0 is queued
                    // before action 62, and the slot comes from the cursor.
                    loadingLevel = difficulty;
                    pushScreen(0);
                    pushScreen(62);
                    currentLeague = (byte) menuCursor;
                    markQueueDirty();
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
            }
            keyDown = keyLast = pressedKeys = heldKeys = 0;
            needsRedraw = true;
        }
        if (step == 2) {
            if (forceDraw) {
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[26]);
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
                drawSoftKeys(backBuffer, true);
                forceDraw = false;
            } else {
                drawMenu(backBuffer, sprites[0], 88, 110, 20);
            }
        }
        if (step == 3) {
            clearMenu();
            state = null;
        }
    }

    /**
     * The selection is hidden only on entry 2 outside mode 4 while goldLeagueUnlocked is 0. Every other
     * case shows it.
     */
    public static final void updateLeagueSoftKeys(int entry) {
        if (2 == entry && goldLeagueUnlocked == 0 && gameMode != 4) {
            setSoftKeys(-1, 1);
            return;
        }
        setSoftKeys(0, 1);
    }

    public static final void runConfirmScreen(int step) {
        if (step == 0) {
            state = new int[1];
            initMenu(-1, 1, 0);
            addMenuEntry(labels[46], 0, true);
            addMenuEntry(labels[47], 1, true);
            menuCursor = 1;
            setSoftKeys(0, 1);
            needsRedraw = true;
            forceDraw = true;
        }
        if (step == 1) {
            // state[0] is 0 while asking and 1 after a reset when newGameReset is false. In state 1 any
            // confirm key leaves through action 57.
            if (state[0] == 0) {
                if ((pressedKeys & 0x20100) != 0) {
                    scrollMenuDown();
                } else if ((pressedKeys & 0x4004) != 0) {
                    scrollMenuUp();
                } else if ((pressedKeys & 0x41020) != 0) {
                    switch (itemIds[menuCursor]) {
                        case 0:
                            // The reset runs before branching. With newGameReset set it exits through
                            // action 59; otherwise it stays on this screen to show the notice.
                            resetSaveData();
                            if (newGameReset) {
                                pushScreen(59);
                                markQueueDirty();
                                replayTitleSound = true;
                            } else {
                                state[0] = 1;
                                setSoftKeys(0, -1);
                            }
                            forceDraw = true;
                            break;
                        case 1:
                            // Cancelling follows newGameReset as well: action 2 when set, action 57 when
                            // not.
                            if (newGameReset) {
                                pushScreen(2);
                            } else {
                                pushScreen(57);
                            }
                            markQueueDirty();
                            break;
                    }
                } else if ((pressedKeys & 0x2000) != 0) {
                    playTrack(10, 0);
                    if (newGameReset) {
                        pushScreen(2);
                    } else {
                        pushScreen(57);
                    }
                    markQueueDirty();
                }
            } else if ((pressedKeys & 0x41020) != 0) {
                pushScreen(57);
                markQueueDirty();
            }
            keyDown = keyLast = pressedKeys = heldKeys = 0;
            needsRedraw = true;
        }
        if (step == 2) {
            forceDraw = true;
            if (forceDraw) {
                drawMenuBackground(backBuffer);
                drawTitle(backBuffer, labels[28]);
                if (state[0] == 0) {
                    sprites[0].setPalette(0);
                    if (newGameReset) {
                        sprites[0].drawWrappedText(backBuffer, labels[30], 88, 41, 126,
                                -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                    } else {
                        sprites[0].drawWrappedText(backBuffer, labels[31], 88, 41, 126,
                                -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                    }
                    drawMenu(backBuffer, sprites[0], 88, 147, 20);
                } else {
                    sprites[0].setPalette(0);
                    sprites[0].drawWrappedText(backBuffer, labels[32], 88, 110, 126,
                            -1, -1, Graphics.HCENTER | Graphics.TOP, 0, true);
                }
                drawSoftKeys(backBuffer, true);
                forceDraw = false;
            } else if (state[0] == 0) {
                drawMenu(backBuffer, sprites[0], 88, 147, 20);
            }
        }
        if (step == 3) {
            clearMenu();
        }
    }

    // ---- help (50) and cup opening (51) ----

    // Help, screen 50 (main menu entry labels[23]): the help text labels[50] in the about screen's
    // frame. It opens on the first line; holding up or down scrolls it between its first line and
    // its end. Back returns to the main menu.
    public static final void helpTextScreen(int step) {
        if (step == 0) {
            sprites[scrollFontSprite].lineGap = 2;
            initScroll(labels[50], 176, 170, 0, scrollFontSprite);
            advanceScroll(170);
            setSoftKeys(-1, 1);
        }
        if (step == 1) {
            if ((heldKeys & 0x4004) != 0 && scrollPosition > scrollViewHeight) {
                advanceScroll(-10);
            } else if ((heldKeys & 0x20100) != 0 && scrollPosition < scrollLength - scrollViewHeight) {
                advanceScroll(10);
            } else if ((pressedKeys & 0x2000) != 0) {
                playTrack(10, 0);
                pushScreen(2);
                markQueueDirty();
            }
        }
        if (step == 2) {
            sprites[19].drawModules(backBuffer, 3, 88, 110, 0, 0, 0);
            backBuffer.setClip(0, 10, 176, 170);
            drawScroll(backBuffer, 88, 10, scrollFontSprite);
            backBuffer.setClip(0, 0, 176, 220);
            sprites[19].drawModules(backBuffer, 4, 88, 110, 0, 0, 0);
            drawSoftKeys(backBuffer, false);
        }
    }

    // Cup opening, screen 51: the map enters it through the loader (resource group 4) when a cup
    // starts afresh, having set roundPhase 20 and transitionTarget 3. It runs as an in-game screen:
    // updatePhase plays the start animations (phases 20, 7), then in play (phase 9) the cup's
    // picture and name wait for fire. Fire starts the wipe; its phase 18 (transitionTarget 3) pushes
    // gameScreen, here the cup screen 72. The pause menu's help shows labels[83] and labels[179].
    public static final void cupOpeningScreen(int step) {
        if (step == 0) {
            finished = true;
        }
        if (step == 1) {
            if (roundPhase == 9 && !transitionActive && (pressedKeys & 0x40020) != 0) {
                gameScreen = 72;
                startTransition();
            }
            updatePhase();
        }
        if (step == 2) {
            if (roundPhase != 17 || forceDraw) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 176, 220);
                sprites[cupSpriteIds[currentLevel]].drawModules(backBuffer, 0, 0, 0, 0, 0, 0);
                sprites[1].drawWrappedText(backBuffer, labels[100 + cupIndex(currentLevel)], 88, 17, 156, 0, 2, Graphics.HCENTER | Graphics.VCENTER, 2, true);
                if (roundPhase == 9) {
                    sprites[2].setPalette(1);
                    sprites[2].drawWrappedText(backBuffer, labels[59], 88, 214, 176, -1, -1, Graphics.HCENTER | Graphics.BOTTOM, 0, true);
                }
            }
            drawRoundOverlay(backBuffer);
        }
    }

    // ---- game 0, screen 5: rope crossing ----
    // action: 0 = init, 1 = update, 2 = draw, 3 = release
    public static final void ropeStage(int action){

        if (action == 0){          // init
            finished=false;
            // 88 slots cover indices up to 87. Per-mode tuning lives in 82 to 87, and state[86] is
            // the world's right edge.
            state = new int[88];
            ropeLandedProjectiles = new int[3][8];

            if (gameMode==3){ // timed mode
                pauseStartMs=0;
                ropeElapsedMillis=0;
                state[82] = 100;
                state[83] = 70;
                state[84] = 90;
                state[85] = 60;
                state[86] = 1056;  // worldRightEdge
                state[87]=5;

            }else { // 0=easy, 1=medium, 2=hard
                state[87] = 20;
                    if(difficulty==0){
                        state[82] = 85;
                        state[83] = 35;
                        state[84] = 80;
                        state[85] = 25;

                        state[86] = 704;  // worldRightEdge

                    }else if(difficulty==1){
                        state[82] = 95;
                        state[83] = 45;
                        state[84] = 90;
                        state[85] = 30;

                        state[86] = 704;  // worldRightEdge
                    } else{
                        state[82] = 95;
                        state[83] = 60;
                        state[84] = 90;
                        state[85] = 45;

                        state[86] = 880;  // worldRightEdge
                    }
            }
            subState = 1;
            setRopePlayerState(0);
            state[40] = 0;
            frameCount = 0;
            ropeRecoveryStep = 0;

            state[0] = 20;state[24] =0;
            state[1] = 110;state[45] =110;
            state[66] = 0;
            // state[56] takes its starting value from state[1], so state[1] must be set first.
            state[69] = -1;state[56]=state[1];
            state[2] = 650;
            state[3] = 0;   // camera X
            state[4] = 220;state[49] = 0;
            state[20] = 400;state[35] = 0;
            state[47] = 58;state[50] = 0;
            state[54] = 27;
            state[70] = 30;
            // state[26] swings between state[28] and state[27], which sit state[42] frames either
            // side of frame 8. Both are recomputed from state[42] on every in-game update.
            state[26] = 8;state[42] = 0;state[27]=8+state[42];state[28]=8-state[42];state[29] = 1;state[30] = 0;
            state[6] = 0;
            ropeStunEffectOn=false;
            screenGraphics=backBuffer;
            ropeLowBalance=false;

            state[51] = 8;state[52] = 9;state[53] = 7;

            ropeOverlayAnim=6;messageLabel=148;
            clearQueue(); clearTable();
            state[23] = 15;
            int palette = firstFilledSlotB();
            int dynamicN_val = getSlotB();
            int dynamicM_val = getSlotA();
            int dynamicY_val = getSlotD(dynamicN_val);
            int dynamicP_val = getSlotC(dynamicM_val);
            startSoundReady = true;
            introPending = true;
            sprites[12].setSlotParams(0, palette, dynamicY_val, dynamicP_val, dynamicN_val, dynamicM_val, false);
            state[81] = 0;
            sprites[12].setSlotAnim(0, 0);
            sprites[12].resetAnim(0, state[23], false);
            sprites[35].resetAnim(3, 8, true);
            sprites[35].resetAnim(4, 9, true);
            sprites[35].resetAnim(5, 7, true);
            sprites[17].resetAnim(6, 5, true);
            sprites[17].resetAnim(391, 0, false);
            sprites[12].resetAnim(11, 11, false);
            sprites[37].resetAnim(12, 1, false);
            sprites[12].resetAnim(13, 26, false);
            setSoftKeys(2, -1);
            pendingSong = 0;
        }
        if(action == 1){ // update
            if (roundPhase == 7){
                        // The credits track starts only once, guarded by startSoundReady. It starts
                        // either when messageLabel leaves 149 or when finished is already set, and
                        // startSoundTick keeps the frame count at that moment.
                        if(messageLabel != 149 && lastMessageLabel == 149){
                            finished = true;
                            if(startSoundReady){
                                playTrack(13, 0);
                                startSoundTick = frameCount;
                                startSoundReady = false;
                            }
                        }
                        if(finished && startSoundReady){
                                playTrack(13, 0);
                                startSoundTick = frameCount;
                                startSoundReady = false;
                        }
                        // Once messageLabel leaves its init value of 148, it is forced to 149 a
                        // single time.
                        if(messageLabel != 148 && introPending){
                            messageLabel = 149;
                            introPending = false;
                        }
                        frameCount++;
            }

            if (roundPhase == 9||roundPhase == 10){ // in game
                switch (subState) {
                    case 1:
                        if(sprites[12].isLastFrame(0)) {
                            roundStartMs = System.currentTimeMillis();
                            state[66] = 96;
                            sprites[12].resetAnim(0, 0x10, true);
                            state[42] = 3;
                            setSubState(2);
                        }
                        break;
                    case 2:
                        // The player moves state[66]>>4 px per tick, which is 6 px at the 96 set
                        // on entry, and stops once within 4 px of state[70]+60. That window holds
                        // 9 positions, so any step of 9 px or less (state[66] up to 159) lands in
                        // it. A larger step can jump across it and swing back and forth for good.
                        if (Math.abs(state[70] + 60 - state[0]) < 5) {
                            sprites[12].resetAnim(0, 13, true);
                            setRopePlayerState(0);
                            state[42] = 1;
                            state[66] = 0;
                            setSubState(4);
                            state[50] = 0;
                        } else {    // move the player towards the wall
                            if (state[70] + 60 >= state[0]) {
                                state[0] += state[66] >> 4;
                            } else {
                                state[0] -= state[66] >> 4;
                            }
                            state[42] = 3;
                            scrollCamera();
                            updateMovement();

                        }
                        if(gameMode==3){
                            // In timed mode ropeElapsedMillis holds the milliseconds since subState 1
                            // ended; the timer in the draw step formats this value.
                            ropeElapsedMillis=System.currentTimeMillis()-roundStartMs;
                        }
                        break;

                    case 0x04:
                    scrollCamera();
                    updateMovement();
                    updateRopePlayer();
                    if (Math.abs(state[70] + 60 - state[0]) >= 5 && state[21]==0) {
                        state[66] = 96;
                        sprites[12].resetAnim(0, 16, true);
                        state[42] = 3;
                        state[24] = 1;
                        setSubState(2);
                        }
                        if(gameMode==3){
                            ropeElapsedMillis=System.currentTimeMillis()-roundStartMs;
                        }
                    break;

                    case 0x16:
                        updateRopePlayer();
                        scrollCamera();
                        updateMovement();
                        if(gameMode==3){
                            ropeElapsedMillis=System.currentTimeMillis()-roundStartMs;
                        }
                        break;

                    default:
                        break;
            }

                    // These run on every in-game tick, whatever the subState. state[40] is the
                    // tick count that the 5-tick cooldowns compare against state[39].
                    updateDrop();
                    updatePhysics();
                    state[40]++;
                    frameCount++;
                    state[27]=8+state[42];
                    state[28]=8-state[42];
            }

            updatePhase();
        }


        if (action == 2){ // draw
            // Screen 17 skips the scene unless forceDraw is set, but drawRoundOverlay still runs.
            if(roundPhase != 17||forceDraw==true){
                    // drawRopeGround narrows the clip, so the full 176 by 220 screen is restored
                    // first.
                    backBuffer.setClip(0, 0,176,220);
                    screenGraphics = backBuffer;
                    drawFarBackground(screenGraphics);
                    drawRopeNearBackground(screenGraphics);
                    drawRopeGround(backBuffer);
                    drawRope(backBuffer);
                    drawItems(backBuffer);
                    drawRopePlayerAndImpact(backBuffer);

                    drawRopeOverlay(backBuffer);
                    drawRopeStunEffect(backBuffer);

                    drawEdgeTiles(backBuffer);
                    // The trail is drawn in exactly one layer per frame, chosen by depth
                    // state[16]: above 1000 in drawRopeNearBackground, 651 to 1000 in drawRope, 551 to 650
                    // in drawEdgeTiles, and 550 or less here. Deeper flights therefore sit behind
                    // more of the scene. The four ranges must stay disjoint and together cover
                    // every value, or the trail is drawn twice or not at all.
                    if(550>=state[16]){
                        drawTrail(backBuffer);
                     }
                    if(ropeRecoveryStep!=0){
                        drawRopeRecoveryPrompt(backBuffer);
                    }
                    drawLeftHazards(backBuffer);
                    drawRightHazards(backBuffer);

                    if (gameMode==3){ // timed mode
                        sprites[17].drawModules(backBuffer, 37, 88,208, 0, 0, 0);
                        sprites[2].drawText(backBuffer, formatTime((int)ropeElapsedMillis), 93, 206, Graphics.HCENTER);

                    } else {
                        if(subState!=0x32&&state[21]!=0xC&&state[21]!=0xD&&subState!=0x128){
                            // Player x and usable width are both in tens of px; with an edge of
                            // 704 the bar's full length is 67.
                            drawProgressBar(backBuffer, 3, state[0]/10, (state[86]-29)/10, 167, 93);
                        }
                    }

                    drawPendingText(backBuffer);

                if(state[49]==1&&subState!=0x32){
                    drawRopePole(backBuffer);
                }
            }
            drawRoundOverlay(backBuffer);

        }

        if (action == 3){ // release
                // After release state is null, so update and draw fail until init runs again.
                state=null;
                ropeLandedProjectiles = null;
                Sprite.releaseAll();
        }
    }
    public static final void drawRopePole(Graphics g){

                    int animNum=6;
                    int angle;
                    if(state[77]==0){
                        // angle is 90 at state[20]=400 and tilts 40 more per 400 lost, one way or
                        // the other by state[77]. state[20]=0 gives 130 or 50.
                        angle=90+(400-state[20])*40/400;
                    }else{
                        angle=90-(400-state[20])*40/400;
                    }

                    // Frame 6 is used above 250, 8 from 121 to 250, and 7 at 120 or less.
                    if(state[20]<=120){
                        animNum=7;
                    } else if(state[20]<=250){
                        animNum=8;
                    }

                        int x = state[0]-state[3];
                        int y = state[4]-(state[1]+51);
                        // second sprite is offset 27 px along the angle
                        int xShad = x - (27*sinFixed(angle)>>12);
                        int yShad = (y+27) - (27*sinFixed(90-angle)>>12);
                        sprites[17].drawModules(g, 5, x, y, 0, 0, 0);

                    // frame 7 blinks every third tick
                    if(!(animNum==7&&state[40]%3==0)){
                        sprites[17].drawModules(g, animNum, xShad, yShad, 0, 0, 0);
                    }
    }
    public static final void drawFarBackground(Graphics g){
     // Camera x is rounded down to even before wrapping at the 176 px tile width, so this layer
     // moves in 2 px steps. Camera 353 gives offset 0.
     int offset = (state[3]/2)*2%176;
        // Starting at -offset, at most two 176 px tiles cover the screen.
        for(int x = offset * -1;x < 176;x += 176){
            sprites[14].drawModules(g, 0, x, 0, 0, 0, 0);
            sprites[13].drawModules(g, 0, x, 0, 0, 0, 0);
        }

    }
    public static final void drawRopeNearBackground(Graphics g){
        if(1000<state[16]){
            drawTrail(g);
        }
        int offset=state[3]%176;
        for(int x = offset * -1;x < 176;x += 176){
            sprites[13].drawModules(g, 1, x, 0, 0, 0, 0);
        }
    }
    public static final void drawLeftHazards(Graphics g){
                    if((state[47]+110>=state[3])&&((state[47]<=state[3]+176))){

                        sprites[35].drawModules(g, state[54], state[47]+50-state[3], 232, 0, 0, 0);
                        sprites[35].drawFrame(g, 5, state[47]+80-state[3], 232, 0, 0, 0);
                        sprites[35].advanceFrame(5, gamePaused);
                        sprites[35].drawFrame(g, 4, state[47]+30-state[3], 237, 0, 0, 0);
                        sprites[35].advanceFrame(4, gamePaused);

                    }
    }

    public static final void drawRightHazards(Graphics g){
                    if(Math.abs(state[70]-state[3])<0xCE){
                        sprites[35].drawModules(g, 27, state[70]+20-state[3], 232, 0, 0, 0);

                        sprites[35].drawFrame(g, 3, state[70]-state[3], 232, 0, 0, 0);
                        sprites[35].advanceFrame(3, gamePaused);
                    }
    }
    public static final void drawItems(Graphics g){
            for(int i =0; i<8;i++){
                // Rows hold frame, world x and height. The list ends at the first -1 frame or
                // after 8 entries.
                if(ropeLandedProjectiles[0][i]==-1){
                    break;
                }
                sprites[35].drawModules(g, ropeLandedProjectiles[0][i], ropeLandedProjectiles[1][i]-state[3], 220-ropeLandedProjectiles[2][i], 0, 0, 0);
            }
    }

    public static final void drawTrail(Graphics g){

                 if(state[13]==1 || state[55]==1){
                     sprites[35].drawModules(g, state[34], state[14]-state[3], 220-state[15], 0, 0, 0);
                     if(state[13]==1){
                        int frame=1+(state[34]-state[73]);
                        int dx = state[78]-state[14];
                        int dy = state[79]-state[15];
                        int dz = state[80]-state[16];
                        int hasDirection = 1;
                        // scale the step towards the previous position to percent
                        if(Math.abs(dz)>Math.abs(dy)){
                                        dy=(dy*100)/Math.abs(dz);
                                        dx=(dx*100)/Math.abs(dz);
                                    }else if(Math.abs(dy)>Math.abs(dx)){
                                        dx=(dx*100)/Math.abs(dy);
                                        dy=(dy*100)/Math.abs(dy);
                                    }else if(dx!=0){
                                        dy=(dy*100)/Math.abs(dx);
                                        dx=(dx*100)/Math.abs(dx);
                                    }else{
                                        hasDirection=0;
                                    }
                        if(hasDirection!=0){
                            if(dx>40){
                                dx=40;
                            }
                            if(dy>40){
                                dy=40;
                            }
                            // Seven points sit at 20% to 80% of the scaled step back towards the
                            // previous position. The image index starts at 1 plus the depth step
                            // and grows by one per point until it reaches 4.
                            for(int step = 1;step<=7;step++){
                                int pointY = state[15]+(dy*((10*step)+10))/100;
                                int pointX = state[14]+(dx*((10*step)+10))/100;
                                g.drawImage(images[frame],pointX-state[3],220-pointY, 3);

                                if(frame<4){
                                    frame++;
                                }
                            }
                        }
                    }
                 }
    }
    public static final void drawRopeStunEffect(Graphics g){

                if(ropeStunEffectOn){
                    sprites[12].drawFrame(g, 11, state[0]-state[3], state[1], 0, 0, 0);
                    sprites[12].advanceFrame(11, gamePaused);
                    if(sprites[12].isLastFrame(11)){
                        // The animation plays once; the flag clears when animation 11 ends.
                        ropeStunEffectOn=false;
                    }
                }

    }
    public static final void drawRopePlayerAndImpact(Graphics g){
                sprites[12].drawSlot(g, 0, state[0]-state[3], state[4]-state[1], state[24], 0, 0);
                sprites[12].advanceSlot(0, gamePaused);

                int impactX = state[63];
                int impactY = state[64];

                sprites[12].drawFrame(g, 13, impactX-state[3], state[4]-impactY, state[24], 0, 0);
                sprites[12].advanceFrame(13, gamePaused);

    }
            public static final void drawRopeGround(Graphics g){

            // Until the camera passes world x 38, tiles start at world 38. After that they start
            // at camera minus camera%15, keeping a 15 px step.
            int Posx = 38<state[3]?(state[3]%15)*-1:38-state[3];

            while(Posx<176){
                // Tiles stop at world x state[86]-36. The tile that crosses that line is clipped
                // there, and the clip is reset after every tile.
                if(Posx<state[86]-42+6-state[3]){
                    // clip the last tile at the right edge of the world
                    if(Posx>state[86]-42+6-15-state[3]){
                        g.setClip(0,0,state[86]-42+6-state[3],220);
                    }
                    sprites[36].drawModules(g, 4, Posx, state[4]-142+66, 0, 0, 0);
                    Posx+=15;
                    g.setClip(0,0,176,220);
                }else{
                    break;
                }
            }

    }

    public static final void drawEdgeTiles(Graphics g){

    if(650>=state[16]&&550<state[16]){
        drawTrail(g);
    }
    if(Math.abs(state[86]-42-state[3])<176){
        sprites[36].drawModules(g, 3, state[86]-42-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
    }
    if(Math.abs(0-state[3])<176){
        sprites[36].drawModules(g, 1, 0-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
    }
    }

    public static final void drawRope(Graphics g){
            // The swing amplitude is zeroed outside world x 42 to state[86]-39. Where state[21] is
            // 0 or 4 it is recomputed from state[20]: 400 gives 0 and 0 gives 3. The new value
            // reaches state[27] and state[28] only on the next update.
            if(state[0]>state[86]-42+3||state[0]<42){
                state[42]=0;
            }
            if((state[21]==0||state[21]==4)&& state[42]>0){
                state[42]=(400-state[20])>>7;
            }

            if(1000>=state[16]&&650<state[16]){
                drawTrail(g);
            }

            // Swing cycle: from 1, case 4 dips the frame to state[28] and brings it back to 8.
            // Case 1 then picks case 2, because state[30] has flipped, and case 2 rises to
            // state[27] and returns. With state[42]=3 the frame runs 8, 5, 8, 11, 8. Each step
            // moves state[1] by one the other way, so these branches keep state[1]+state[26]
            // unchanged (118 after init).
            switch (state[29]) {
                case 1:
                    state[26]=8;
                    if(state[30]==0){
                        state[29]=4;
                    }else{
                        state[29]=2;
                    }
                    break;
                case 2:
                    if(state[30]==0){
                        state[26]--;state[1] += 1;
                    } else if(state[26]<state[27]){
                        state[26]++;state[1] -= 1;
                    } else{
                        state[30]=0;
                    }
                    if(state[26]==8){
                        state[29]=1;
                    }
                    break;
                case 4:
                    if(state[30]==1){
                        state[26]++;state[1] -= 1;
                    } else if(state[26]>state[28]){
                        state[26]--;state[1] += 1;
                    } else{
                        state[30]=1;
                    }
                    if(state[26]==8){
                        state[29]=1;
                    }
                    break;
                default:
                    break;
            }


            int Posx, PosY = 0;
            // Tiles snap to a 14 px world grid. The loop bound of 176+14 also draws the partly
            // visible tile at the right edge.
            int startX = state[0] - state[0]%14 - state[3];   // where the row should start

            int rowFrame=state[26];
            int tileCount = 0;
            int drawX = startX;
            // forwards
            while(drawX<176+14){
                PosY = state[4]-state[45]-((sprites[36].getFrameHeight(rowFrame))>>1);
                sprites[36].drawModules(g, rowFrame, drawX, PosY, 0, 0, 0);
                    drawX+=14;
                    tileCount++;
                    // Away from the player the bend eases back to frame 8 by one frame every two
                    // tiles. Case 2 frames lie above 8 and count down, other frames count up, and
                    // frame 8 is never passed.
                    if(rowFrame!=8){
                        if(tileCount==2){
                            if(state[29]==2){
                                rowFrame--;
                            }else{
                                rowFrame++;
                            }
                            tileCount=0;
                        }
                    }
            }


            Posx = startX;
            tileCount = 0;
            // From here drawX holds the frame index, not a position.
            drawX = state[26];
            // backwards
            while(Posx>-14){
                PosY = state[4]-state[45]-((sprites[36].getFrameHeight(drawX))>>1);
                sprites[36].drawModules(g, drawX, Posx, PosY, 0, 0, 0);
                    Posx -= 14;
                    tileCount++;
                    if(drawX!=8){
                        if(tileCount==2){
                            if(state[29]==2){
                                drawX--;
                            }else{
                                drawX++;
                            }
                            tileCount=0;
                        }
                    }
            }


            if(state[86]-42-state[3]<176){
                sprites[36].drawModules(g, 2, state[86]-42-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
            }
            if(0-state[3]<176){
                sprites[36].drawModules(g, 0, 0-state[3], state[4]-142-(sprites[36].getFrameHeight(8)>>1)+10, 0, 0, 0);
            }

        }


    public static final void drawRopeRecoveryPrompt(Graphics g){


        if(ropeRecoveryStep==3){
            sprites[17].drawFrame(g, 6, ropeRecoveryPromptX, ropeRecoveryPromptY, 0, 0, 0);
            sprites[17].advanceFrame(6, gamePaused);
        }
    }
    public static final void showRopeOverlay(int anim){

        state[71] = state[0]-state[3];
        // The overlay anchor is the player's screen x, two thirds of the current frame height
        // above the player.
        state[72] = state[4]-state[1]-sprites[12].getFrameHeight(sprites[12].getFrameIndex(state[23]))*2/3;
        ropeOverlayAnim=anim;
    }
    public static final void drawRopeOverlay(Graphics g){
        if(ropeOverlayAnim!=6){
            // ropeOverlayStarted holds the animation last started, so the animation restarts only when
            // ropeOverlayAnim changes. A ropeOverlayAnim of 6 means there is nothing to show.
            if(ropeOverlayAnim!=ropeOverlayStarted){
                sprites[37].resetAnim(12, ropeOverlayAnim, false);
                ropeOverlayStarted=ropeOverlayAnim;
            }
            sprites[37].drawFrame(g, 12,state[71],state[72], 0, 0, 0);
            sprites[37].advanceFrame(12, gamePaused);
            if(sprites[37].isLastFrame(12)){
                ropeOverlayAnim=6;
            }
        }
    }
    public static final void updateDrop(){
        if(subState==4){
            if(state[51]==8){
                // The drop needs three things: the player at most 70 px right of state[70],
                // nothing in flight (state[13] is 0), and at least 5 ticks since state[39].
                if(state[0]<=state[70]+60+10&&state[13]==0&&state[40]>=state[39]+5){
                    state[51] = 6;
                    sprites[35].resetAnim(3, 6, false);
                }
            }else if(state[51]==6){
                // The launch happens when the drop animation ends, and then the idle loop resumes.
                if(sprites[35].isLastFrame(3)){
                    randomizeTarget();
                    state[13]=1;
                    state[51]=8;
                    sprites[35].resetAnim(3, 8, true);
                }
            }
        }
    }
    public static final void updateMovement(){
        if(subState == 0x16||subState == 2||subState == 4){
            // state[47] follows the camera at +58, so the left hazard stays at a fixed screen x.
            state[47] = state[3]+88-30;
        }

        if(subState==0x16||subState==4){
            // mouth animation
            if(state[53]==1){

                if(sprites[35].isLastFrame(5)){
                        state[53]=7;
                        sprites[35].resetAnim(5, 7, true);
                }
                if(state[21]==4||state[21]==5||state[21]==8||state[21]==9||state[21]==6||state[21]==7){
                    if(state[13]==0&&state[40]>=state[39]+5){
                        state[53]=0;
                        sprites[35].resetAnim(5, 0, false);
                    }
                }
            } else if(state[53]==7){
                if(state[52]==9&&(state[21]==4||state[21]==5||state[21]==8||state[21]==9||state[21]==7||state[21]==6)){
                    if(state[13]==0&&state[40]>=state[39]+5){
                        state[53]=0;
                        sprites[35].resetAnim(5, 0, false);
                    }
                }
            } else if(state[53]==0){
                if(sprites[35].isLastFrame(5)){
                    state[52] = 2;
                    sprites[35].resetAnim(4, 2, false);

                    state[53] = 0xA;
                    sprites[35].resetAnim(5, 0xA, false);
                }
            } else if(state[53]==0xA){
                if(sprites[35].isLastFrame(5)){
                    state[53]=0xB;
                    sprites[35].resetAnim(5, 0xB, false);
                }
            } else if(state[53]==0xB){
                if(sprites[35].isLastFrame(5)){
                    randomizeTarget();
                    state[13]=1;
                    state[53]=7;
                    sprites[35].resetAnim(5, 7, false);
                }
            }

            // eyes animation
            if(state[52]==2){
                if(sprites[35].isLastFrame(4)){
                    state[52] = 9;
                    sprites[35].resetAnim(4, 9, true);
                }
            } else if(state[52]==5){
                if(sprites[35].isLastFrame(4)){
                    state[52] = 9;
                    sprites[35].resetAnim(4, 9, true);
                }
            }
            else if(state[52]==9){
                int dx = state[0]-(state[47]+50);
                // Within 70 px the face shows frame 27. Beyond that the eyes turn once, to 28 on
                // the left or 29 on the right. At exactly 70 px neither branch runs and the face
                // keeps its frame.
                if(Math.abs(dx)<70){
                    state[54] = 27;
                } else{
                    // Checking state[54] stops the turn from replaying while the face already
                    // looks that way.
                    if(state[54] != 28&&dx<0&&Math.abs(dx) > 70){

                        state[52] = 3;
                        sprites[35].resetAnim(4, 3, false);

                    } else if(state[54] != 29&&dx>0&&Math.abs(dx) > 70){
                        state[52] = 4;
                        sprites[35].resetAnim(4, 4, false);
                    }
                }
            } else if(state[52]==3){
                if(sprites[35].isLastFrame(4)){
                    state[54] = 28;
                    state[52] = 9;
                    sprites[35].resetAnim(4, 9, true);
                }
            } else if(state[52]==4){
                if(sprites[35].isLastFrame(4)){
                    state[54] = 29;
                    state[52] = 9;
                    sprites[35].resetAnim(4, 9, true);
                }
            }
        }
    }
    public static final void updatePhysics(){
        if(state[13]==1){
            // previous position
            state[78] = state[14];
            state[79] = state[15];
            state[80] = state[16];
            int z=0;

            state[14] = state[63]+(state[7]*state[12]/3/10);
            // t is state[12] and grows by 2 per tick. Each axis moves velocity*t/30 from the
            // launch point in state[63..65], and height also loses (4*t*t/9)>>1. Example: t=6 and
            // state[8]=100 give 20 up minus 8 of fall, so state[15] = state[64]+12. Division runs
            // left to right, so the product is taken before dividing.
            state[15] = state[64]+((state[8]*state[12]/3/10)-((4*state[12]*state[12]/3/3)>>1));
            state[16] = state[65]+(state[9]*state[12]/3/10);

            // Depth picks one of five frame steps of 400 units each: 0 to 399 gives 0, and 1600
            // and up gives 4.
            z=state[16] / 400;
            if(z>=5){
                z = 4;
            }
            state[34] = state[73]+z;
            state[11] = sprites[35].getFrameWidth(state[34])>>1;
            // Landing height depends on depth. From 551 to 699 the flight stops at 37, clamped
            // there, and calls pushHistory. At 700 and up it stops at 72 or lower, and otherwise at 0
            // or lower. Leaving the visible camera range also ends the flight.
            if (state[16] > 550&&state[16] < 700){
                if(state[15]<=37){
                        state[15] = 37;
                    pushHistory();
                    state[13] = 0;

                }
            } else if(state[16] >= 700){
                if(state[15]<=72){
                    state[13] = 0;
                }
            } else if(state[15]<=0){
                state[13] = 0;
            }
            if(state[14]<state[3]||state[14]>state[3]+176){
                state[13]=0;
            }


            // checkHit still runs on the tick the flight ended.
            state[12]+=2;
            if(state[31] == 0){
                checkHit();
            }
        }
    }

    // ---- game 0: rope crossing logic ----
    /**
     * Picks a random target point near the player in state[36..38] and aims at it via computeAim.
     * In subState 4 the target is the player position offset by half the second frame dimension.
     * Otherwise nothing happens outside states 4, 5, 6, 7 and 9 or when the chosen divisor is 0.
     */
    public static final void randomizeTarget() {
        int spreadDivisor;
        int coneDistLarge;
        int arcUpper;
        int spriteW = sprites[12].getFrameWidth(sprites[12].getFrameIndex(0)) - 10;
        int coneDistSmall = sprites[12].getFrameHeight(sprites[12].getFrameIndex(0)) - 6;
        if (subState == 4) {
            state[36] = state[0];
            state[37] = state[1] + (coneDistSmall >> 1);
            state[38] = state[2];
            computeAim();
        } else {
            spreadDivisor = 0;
            switch (state[21]) {
                case 4: 
                case 9: {
                    spreadDivisor = state[82];
                    break;
                }
                case 5: {
                    spreadDivisor = state[83];
                    break;
                }
                case 6: 
                case 7: {
                    spreadDivisor = state[85];
                }
            }
            if (spreadDivisor != 0) {
                // Spread widths as percent of the divisor. A frame width of 50 gives 40, so with
                // state[11] = 40 and divisor 100: (40 + 80)·100 / 100 = 120.
                coneDistLarge = (spriteW + state[11] * 2) * 100 / spreadDivisor;
                int arcLower;
                coneDistSmall = (coneDistSmall + state[11]) * 100 / spreadDivisor;
                // Masking the sign bit keeps the random value non-negative, so the remainder lies
                // in 0..coneDistLarge. coneDistLarge must be at least 0, or the modulus is zero or
                // negative.
                arcUpper = (random.nextInt() & Integer.MAX_VALUE) % (coneDistLarge + 1);
                // Centers the range: with 120 the x offset falls in −60..60.
                arcLower = arcUpper - (coneDistLarge >> 1);
                state[36] = state[0] + arcLower;
                // The y offset is one-sided, 0..coneDistSmall added to state[1].
                arcUpper = (random.nextInt() & Integer.MAX_VALUE) % (coneDistSmall + 1);
                state[37] = state[1] + arcUpper;
                state[38] = state[2];
                // The target is kept at most 50 toward smaller x and at most 70 in y from the
                // player; offsets toward larger x are not limited.
                if (state[0] - state[36] > 50) {
                    state[36] = state[0] - 50;
                }
                if (state[37] - state[1] > 70) {
                    state[37] = state[1] + 70;
                }
                computeAim();
            }
        }
    }

   public static final void computeAim() {
        state[31] = 0;
        state[55] = 0;
        // state[10] is the flight time in ticks, 7 here and 6 otherwise; it is a divisor below and
        // must stay nonzero.
        if (subState == 4) {
            state[17] = state[70] - 2;
            state[18] = 50;
            state[19] = 0;
            state[73] = 34;
            state[10] = 7;
        } else {
            state[17] = state[47] + 28;
            state[18] = 50;
            state[19] = 0;
            state[73] = 14;
            state[10] = 6;
        }
        state[63] = state[17];
        state[64] = state[18];
        state[65] = state[19];
        int xDistance = state[36] - state[63];
        int heightDistance = state[37] - state[64];
        int depthDistance = state[38] - state[65];
        // Solves dy = v·t − ½·4·t² for the vertical speed v, scaled by 10; 4·t·t >> 1 is the
        // ½·4·t² term. With t = 6 and dy = 30: (30 + 72)·10 / 6 = 170.
        state[8] = (heightDistance + (4 * state[10] * state[10] >> 1)) * 10 / state[10];
        // Only the x and z offsets form the horizontal distance; dividing by state[10] gives a
        // per-tick speed rounded down.
        int horizontalDistance = isqrt(xDistance * xDistance + depthDistance * depthDistance);
        int horizontalSpeed = horizontalDistance / state[10];
        // The horizontal speed is split with sin(90 − angle) for state[9] and sin(angle) for
        // state[7]. With speed 20 and angle 90, sinFixed(90) = 4096 gives 20·4096·10 >> 12 = 200
        // in state[7].
        int horizontalAngle = angleOf(xDistance, depthDistance);
        // fixed-point sine with 12 fractional bits
        state[9] = horizontalSpeed * sinFixed(90 - horizontalAngle) * 10 >> 12;
        state[7] = horizontalSpeed * sinFixed(horizontalAngle) * 10 >> 12;
        // state[11] = 40 is the half-size of the square checkHit tests against the player box.
        state[11] = 40;
        state[12] = 0;
        state[39] = state[40];
    }

   /**
    * Tests the projectile square at (state[14], state[15]) with half-size state[11] against the
    * player box. On contact it stops or deflects the projectile and flags the hit.
    */
   public static final void checkHit() {
        int spriteW = sprites[12].getFrameWidth(sprites[12].getFrameIndex(0)) - 10;
        int spriteH = sprites[12].getFrameHeight(sprites[12].getFrameIndex(0)) - 6;
        state[48] = 3;
        // Depth must be strictly within 40 of state[2]. The box spans the first frame dimension
        // centered on state[0], and in y runs from one sixth of the second dimension to its full
        // size past state[1].
        if (state[16] < state[2] + 40 && state[16] > state[2] - 40 && rectsOverlap(state[0] - (spriteW >> 1), state[1] + spriteH / 6, state[0] + (spriteW >> 1), state[1] + spriteH, state[14] - state[11], state[15] - state[11], state[14] + state[11], state[15] + state[11])) {
            state[31] = 1;
            if (subState == 4) {
                if (state[48] > 0) {
                    state[48] = 0;
                    state[49] = 1;
                    state[13] = 0;
                    state[8] = 0;
                    state[7] = 0;
                    state[9] = 0;
                    setRopePlayerState(4);
                    setSubState(22);
                    messageLabel = 135;
                } else {
                    messageLabel = 133;
                    state[63] = state[14];
                    state[64] = state[15];
                    state[65] = state[16];
                    state[8] = 0;
                    state[7] = 0;
                    state[9] = 0;
                    state[12] = 0;
                }
                state[48]--;
                return;
            }
            state[63] = state[14];
            state[64] = state[15];
            state[65] = state[16];
            if (state[21] != 9) {
                // updateRopePlayer consumes state[35] on its next run and clears it. In state 9,
                // showRopeOverlay(5) is called instead and no flag is set.
                state[35] = 1;
            } else {
                showRopeOverlay(5);
            }
            int hitDx = state[0] - state[14];
            int hitDy = state[1] + (spriteH >> 1) - state[15];
            state[8] -= 40 * state[12] / 3;
            state[52] = 5;
            sprites[35].resetAnim(4, 5, false);
            state[53] = 1;
            sprites[35].resetAnim(5, 1, false);
            state[12] = 0;
            // Removes half of state[9], so the kept part rounds up for odd positive values: 7
            // becomes 4.
            state[9] -= state[9] >> 1;
            // A hit within 30% of the width and height from the box center stops the projectile
            // entirely.
            if (Math.abs(hitDx) < 3 * spriteW / 10 && Math.abs(hitDy) < 3 * spriteH / 10) {
                state[8] = 0;
                state[7] = 0;
                state[9] = 0;
                state[69] = 0;
            } else {
                if (hitDx > 0) {
                    // Fast speeds are halved and slow ones moved by a fixed 75: 200 becomes 100,
                    // 100 becomes 25.
                    if (state[7] > 150) {
                        state[7] -= state[7] >> 1;
                    } else {
                        state[7] -= 75;
                    }
                    state[69] = 1;
                } else {
                    if (state[7] > 150) {
                        state[7] += state[7] >> 1;
                    } else {
                        state[7] += 75;
                    }
                    state[69] = 2;
                }
                if (hitDy < 0) {
                    state[8] += state[8] / 4;
                    state[69] = 3;
                } else {
                    state[8] -= state[8] / 3;
                    state[69] = 4;
                }
            }
            sprites[12].resetAnim(13, 26, false);
        }
    }

   /**
    * One tick of player logic. The player moves by state[66] along state[24] and x is clamped.
    * Then a flagged hit is applied, the low-state[20] sequences are updated and input for
    * state[21] is handled.
    */
   public static final void updateRopePlayer() {
        if (state[21] == 5 && state[21] == 1) {
            if (state[24] == 1) {
                state[0] = state[0] - 3;
            }
            if (state[24] == 0) {
                state[0] = state[0] + 3;
            }
        } else if (state[21] != 0 && state[21] != 4) {
            if (state[24] == 1) {
                state[0] = state[0] - (state[66] >> 4);
            }
            if (state[24] == 0) {
                state[0] = state[0] + (state[66] >> 4);
            }
            state[77] = state[24] == 1 ? 0 : 1;
        }
        // x stays within state[70] + 60 .. state[86] − 29. The lower bound is applied last, so it
        // wins if the range is empty.
        if (state[0] > state[86] - 29) {
            state[0] = state[86] - 29;
        }
        if (state[0] < state[70] + 60) {
            state[0] = state[70] + 60;
        }
        // Reaching the upper bound with state[49] == 1 ends the run. In game mode 3 the whole
        // seconds of ropeElapsedMillis / 1000 are stored.
        if (state[0] >= state[86] - 29 && state[49] == 1) {
            enqueue(107);
            setRopePlayerState(14);
            if (gameMode == 3) {
                roundScore = (int)(ropeElapsedMillis / 1000L);
            }
            setSubState(50);
            endRound(true);
        }
        // The hit is applied once per flag. Game mode 3 takes an extra 150 except in state 9.
        if (state[35] == 1 && state[21] != 11) {
            if (gameMode == 3 && state[21] != 9) {
                state[20] = state[20] - 150;
            }
            boolean collapsed = false;
            if ((random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                showRopeOverlay(1);
            } else {
                showRopeOverlay(2);
            }
            switch (state[21]) {
                case 4: {
                    state[20] = state[20] - 200;
                    break;
                }
                case 5: {
                    state[20] = state[20] - 200;
                    break;
                }
                case 6: 
                case 7: {
                    state[20] = state[20] - 170;
                    // If the drop empties state[20] in state 6 or 7 the player goes down at once.
                    // collapsed skips the normal hit queue below.
                    if (state[20] <= 0) {
                        sprites[12].resetAnim(11, 11, false);
                        ropeStunEffectOn = true;
                        state[20] = 0;
                        state[66] = 0;
                        enqueue(2);
                        enqueue(22);
                        if (continues == 1 && gameMode != 3) {
                            setRopePlayerState(12);
                        } else {
                            // setRopePlayerState(11) followed by setRopePlayerState(14) leaves 11 in state[22], so
                            // the queue hands over to state 11 when it runs dry.
                            setRopePlayerState(11);
                            setRopePlayerState(14);
                            ropeRecoveryStep = 1;
                            ropeRecoveryStepTick = state[40];
                        }
                        collapsed = true;
                    }
                }
            }
            if (!collapsed) {
                switch (state[21]) {
                    case 4: {
                        enqueue(2);
                        break;
                    }
                    case 5: {
                        enqueue(28);
                        break;
                    }
                    case 9: {
                        enqueue(61);
                    }
                }
                setRopePlayerState(14);
            }
            // A remainder of 1 out of 26, about one hit in 26 outside state 9, resets the player.
            // It goes to state 0 with state[20] back at 400 and state[70] at x − 176, at least 30.
            if ((random.nextInt() & Integer.MAX_VALUE) % 26 == 1 && state[21] != 9) {
                sprites[12].resetAnim(11, 11, false);
                setRopePlayerState(0);
                ropeStunEffectOn = true;
                state[49] = 0;
                state[70] = state[0] - 176;
                if (state[70] < 30) {
                    state[70] = 30;
                }
                state[50] = 0;
                messageLabel = 137;
                state[20] = 400;
                setSubState(4);
            }
            state[35] = 0;
        }
        // ropeLowBalance marks state[20] between 81 and 249 and selects alternative sequences. The flag
        // makes each crossing switch the sequence only once, and state[81] allows messageLabel 136
        // only the first time.
        if (state[20] < 250 && state[20] > 80 && !ropeLowBalance) {
            ropeLowBalance = true;
            if (ropeRecoveryStep == 0 && state[81] < 1) {
                messageLabel = 136;
                state[81]++;
            }
            switch (state[21]) {
                case 6: {
                    state[23] = 24;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 7: {
                    state[23] = 24;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 5: {
                    state[23] = 10;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 4: {
                    state[23] = 6;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 9: {
                    state[23] = 54;
                    sprites[12].resetAnim(0, state[23], true);
                }
            }
        } else if (state[20] >= 250 && ropeLowBalance) {
            ropeLowBalance = false;
            switch (state[21]) {
                case 7: {
                    state[23] = 23;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 6: {
                    state[23] = 27;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 5: {
                    state[23] = 0;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 4: {
                    state[23] = 1;
                    sprites[12].resetAnim(0, state[23], true);
                    break;
                }
                case 9: {
                    state[23] = 54;
                    sprites[12].resetAnim(0, state[23], true);
                }
            }
        }
        // Below zero outside states 11 to 14 the player goes straight to 12. Between 1 and 80,
        // state[20] becomes 0 and either state 12 follows (continues == 1 outside mode 3) or state
        // 11. Exactly 0 triggers neither.
        if (!(state[20] >= 0 || state[21] == 11 || state[21] == 12 || state[21] == 13 || state[21] == 14)) {
            state[49] = 0;
            state[66] = 0;
            setRopePlayerState(12);
        } else if (state[20] <= 80 && state[20] > 0) {
            sprites[12].resetAnim(11, 11, false);
            if (state[49] == 1) {
                ropeStunEffectOn = true;
            }
            state[20] = 0;
            state[66] = 0;
            if (continues == 1 && gameMode != 3) {
                setRopePlayerState(12);
            } else {
                enqueue(22);
                setRopePlayerState(11);
                setRopePlayerState(14);
                ropeRecoveryStep = 1;
                ropeRecoveryStepTick = state[40];
            }
        }
        switch (state[21]) {
            case 4: {
                // Keys in 32784 drive toward smaller x, keys in 65600 toward larger x, and keys in
                // 262176 enter state 9. In state 4 a key against the facing only turns the player
                // that tick.
                if ((heldKeys & 32784) != 0) {
                    if (state[24] != 1) {
                        state[24] = 1;
                        break;
                    }
                    if (state[66] < 16) {
                        state[66] = 16;
                    }
                    if (!(state[66] >= 96 || state[20] <= 300)) {
                        state[66] = state[66] + 8;
                    }
                    setRopePlayerState(5);
                    break;
                }
                if ((heldKeys & 65600) != 0) {
                    if (state[24] != 0) {
                        state[24] = 0;
                        break;
                    }
                    if (state[66] < 16) {
                        state[66] = 16;
                    }
                    if (!(state[66] >= 96 || state[20] <= 300)) {
                        state[66] = state[66] + 8;
                    }
                    setRopePlayerState(5);
                    break;
                }
                if ((pressedKeys & 262176) != 0) {
                    setRopePlayerState(9);
                    break;
                }
                // With no key the speed drops to 0 and state[20] recovers 4 per tick up to 400.
                // state[77] is refreshed only at 400.
                state[66] = 0;
                if (state[20] < 400) {
                    state[20] = state[20] + 4;
                    break;
                }
                state[77] = state[24] == 1 ? 0 : 1;
                break;
            }
            case 5: {
                if ((heldKeys & 32784) != 0) {
                    if (state[24] == 1) {
                        // Speeding up in state 5 costs 3 of state[20] per tick. Pressing against
                        // the direction brakes by 15 and recovers 14 until speed is below 16, then
                        // turns.
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                            if (state[20] > 0) {
                                state[20] = state[20] - 3;
                            }
                        }
                    } else if (state[66] < 16) {
                        state[24] = 1;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        } else {
                            state[77] = state[24] == 1 ? 0 : 1;
                        }
                    }
                } else if ((heldKeys & 65600) != 0) {
                    if (state[24] == 0) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                            if (state[20] > 0) {
                                state[20] = state[20] - 3;
                            }
                        }
                    } else if (state[66] < 16) {
                        state[24] = 0;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        } else {
                            state[77] = state[24] == 1 ? 0 : 1;
                        }
                    }
                } else if ((pressedKeys & 262176) != 0) {
                    state[66] = 0;
                    setRopePlayerState(9);
                } else {
                    if (state[66] > 15) {
                        state[66] = state[66] - 15;
                    }
                    if (state[20] < 400) {
                        state[20] = state[20] + 4;
                    }
                }
                // Above 48 the player switches to state 7, below 16 back to 4. The extra +4 below
                // means state[20] can end above 400, e.g. 398 + 14 = 412.
                if (state[49] == 1 && state[21] == 5) {
                    if (state[66] > 48) {
                        setRopePlayerState(7);
                    } else if (state[66] < 16) {
                        setRopePlayerState(4);
                    }
                }
                if (state[20] < 400) {
                    state[20] = state[20] + 4;
                    break;
                }
                break;
            }
            case 6: {
                if ((heldKeys & 32784) != 0) {
                    if (state[24] == 1) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 1;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((heldKeys & 65600) != 0) {
                    if (state[24] == 0) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 0;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((pressedKeys & 262176) != 0) {
                    state[66] = 0;
                    setRopePlayerState(9);
                } else {
                    if (state[66] > 15) {
                        state[66] = state[66] - 15;
                    }
                    if (state[20] < 400) {
                        state[20] = state[20] + 4;
                    }
                }
                // State 6 moves to 7 above 56 and back to 5 below 48; state 7 drops to 6 below 56.
                if (state[49] == 1 && state[21] == 6) {
                    if (state[66] > 56) {
                        setRopePlayerState(7);
                    } else if (state[66] < 48) {
                        setRopePlayerState(5);
                    }
                }
                // State 6 drains 7 per tick and can go below zero, which the check above catches
                // next tick. State 7 drains only while above 7.
                if (state[20] > 0) {
                    state[20] = state[20] - 7;
                    break;
                }
                break;
            }
            case 7: {
                if ((heldKeys & 32784) != 0) {
                    if (state[24] == 1) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 1;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((heldKeys & 65600) != 0) {
                    if (state[24] == 0) {
                        if (state[66] < 96) {
                            state[66] = state[66] + 8;
                        }
                    } else if (state[66] < 16) {
                        state[24] = 0;
                    } else {
                        if (state[66] > 15) {
                            state[66] = state[66] - 15;
                        }
                        if (state[20] < 400) {
                            state[20] = state[20] + 14;
                        }
                    }
                } else if ((pressedKeys & 262176) != 0) {
                    state[66] = 0;
                    setRopePlayerState(9);
                } else {
                    if (state[66] > 15) {
                        state[66] = state[66] - 15;
                    }
                    if (state[20] < 400) {
                        state[20] = state[20] + 4;
                    }
                }
                if (state[49] == 1 && state[21] == 7) {
                    if (state[66] < 56) {
                        setRopePlayerState(6);
                    }
                }
                if (state[20] > 7) {
                    state[20] = state[20] - 7;
                    break;
                }
                break;
            }
            case 9: {
                // State 9 lasts while a key in 262176 is held, until state[75] exceeds state[87];
                // releasing returns to 4.
                if ((heldKeys & 262176) != 0) {
                    // One pose is chosen per approach while the projectile is in flight and within
                    // 200 in depth; state[76] != 0 blocks changes. It resets to 54 when that no
                    // longer holds.
                    if (state[13] == 1 && state[16] <= state[2] + 200 && state[16] >= state[2] - 200) {
                        if (state[76] == 0) {
                            int spriteHeight = sprites[12].getFrameHeight(sprites[12].getFrameIndex(0)) - 6;
                            // Within 10 in x the pose depends on height around the box center.
                            // Otherwise it depends on side, mirrored by state[24].
                            if (Math.abs(state[36] - state[0]) <= 10) {
                                if (Math.abs(state[37] - (state[1] + (spriteHeight >> 1))) < 10) {
                                    state[23] = 55;
                                    state[76] = 5;
                                } else if (state[37] < state[1] + (spriteHeight >> 1)) {
                                    state[23] = 56;
                                    state[76] = 4;
                                } else {
                                    state[23] = 57;
                                    state[76] = 3;
                                }
                            } else if (state[36] < state[0]) {
                                if (state[24] == 0) {
                                    state[23] = 58;
                                } else {
                                    state[23] = 59;
                                }
                                state[76] = 1;
                            } else {
                                if (state[24] == 0) {
                                    state[23] = 59;
                                } else {
                                    state[23] = 58;
                                }
                                state[76] = 2;
                            }
                            sprites[12].resetAnim(0, state[23], true);
                        }
                    } else if (state[76] != 0) {
                        state[23] = 54;
                        state[76] = 0;
                        sprites[12].resetAnim(0, state[23], true);
                    }
                    if (state[75] > state[87]) {
                        setRopePlayerState(4);
                    }
                    state[75]++;
                } else {
                    setRopePlayerState(4);
                }
                if (state[20] < 400) {
                    state[20] = state[20] + 14;
                    break;
                }
                state[77] = state[24] == 1 ? 0 : 1;
                break;
            }
            case 11: {
                updateRopeRecovery();
                break;
            }
            case 12: {
                state[49] = 0;
                // States 12 and 13 wait for sprite 12's sequence to finish before moving on.
                if (!sprites[12].isLastFrame(0)) break;
                setRopePlayerState(13);
                break;
            }
            case 13: {
                if (!sprites[12].isLastFrame(0)) break;
                if (gameMode == 3) {
                    recordDisabled = true;
                    roundScore = (int)(ropeElapsedMillis / 1000L);
                }
                setSubState(296);
                break;
            }
            case 14: {
                // With an empty queue the previous state from state[22] resumes when the sequence
                // ends. Otherwise the next queued sequence plays, and setRopePlayerState(14) from 14 keeps
                // state[22] intact.
                if (isQueueEmpty()) {
                    if (!sprites[12].isLastFrame(0)) break;
                    setRopePlayerState(state[22]);
                    break;
                }
                if (!sprites[12].isLastFrame(0)) break;
                state[23] = dequeue();
                setRopePlayerState(14);
            }
        }
    }

   /**
    * Moves the scroll offset state[3] by the player's speed so state[0] − state[3] stays in
    * 88..107. Below 88 it scrolls toward smaller x, at 108 or more toward larger x, and state[6]
    * and state[58] are set on a move.
    */
   public static final void scrollCamera() {
        if (state[0] - state[3] < 108) {
            // Scrolling toward smaller x stops once state[3] is 2 or less.
            if (!(state[3] <= 2 || state[0] - 88 >= state[3])) {
                state[3] = state[3] - (state[66] >> 4);
                state[6] = 1;
                state[58] = 1;
            }
        } else if (!(state[0] - state[3] <= 68 || state[3] >= state[86] - 176 || state[0] - 88 <= state[3])) {
            state[3] = state[3] + (state[66] >> 4);
            state[6] = 1;
            state[58] = 1;
        }
    }

   /**
    * Switches the player state to n, picks its sequence into state[23] and restarts sprite 12 on
    * it. The old state is saved in state[22] before state[21] is overwritten, except when leaving
    * 14, so sequences queued in state 14 hand back to the state that was active before the queue.
    * An n with no case keeps the current state[23] and passes true.
    */
   public static final void setRopePlayerState(int n) {
        boolean loop = true;
        if (state[21] != 14) {
            state[22] = state[21];
        }
        switch (n) {
            case 13: {
                state[23] = 20;
                state[42] = 0;
                loop = false;
                break;
            }
            case 12: {
                state[50] = 0;
                state[23] = 19;
                state[42] = 0;
                loop = false;
                break;
            }
            case 11: {
                state[50] = 0;
                state[70] = state[0] - 176;
                if (state[70] < 30) {
                    state[70] = 30;
                }
                state[23] = 4;
                state[42] = 3;
                loop = true;
                break;
            }
            case 14: {
                // Dequeues only when entering 14 from another state; while already in 14 the
                // caller has put the next sequence into state[23] itself.
                if (state[21] != 14 && !isQueueEmpty()) {
                    state[23] = dequeue();
                }
                loop = false;
                break;
            }
            case 9: {
                state[75] = 0;
                if (ropeLowBalance) {
                    state[23] = 54;
                } else {
                    state[23] = 54;
                }
                state[42] = 2;
                loop = true;
                break;
            }
            case 7: {
                if (ropeLowBalance) {
                    state[23] = 24;
                } else {
                    state[23] = 23;
                }
                state[42] = 3;
                loop = true;
                break;
            }
            case 6: {
                if (ropeLowBalance) {
                    state[23] = 24;
                } else {
                    state[23] = 27;
                }
                state[42] = 3;
                loop = true;
                break;
            }
            case 5: {
                if (ropeLowBalance) {
                    state[23] = 10;
                } else {
                    state[23] = 0;
                }
                state[42] = 3;
                loop = true;
                break;
            }
            case 4: {
                if (state[20] == 400) {
                    state[77] = state[24] == 1 ? 0 : 1;
                }
                if (ropeLowBalance) {
                    state[23] = 6;
                } else {
                    state[23] = 1;
                }
                state[42] = 1;
                loop = true;
                break;
            }
            case 3: {
                if (ropeLowBalance) {
                    state[23] = 17;
                } else {
                    state[23] = 29;
                }
                state[42] = 3;
                loop = true;
                break;
            }
            case 2: {
                if (ropeLowBalance) {
                    state[23] = 17;
                } else {
                    state[23] = 16;
                }
                state[42] = 3;
                loop = true;
                break;
            }
            case 1: {
                if (ropeLowBalance) {
                    state[23] = 30;
                } else {
                    state[23] = 29;
                }
                state[42] = 3;
                loop = true;
                break;
            }
            case 0: {
                if (ropeLowBalance) {
                    state[23] = 9;
                } else {
                    state[23] = 13;
                }
                loop = true;
                state[42] = 1;
            }
        }
        state[21] = n;
        sprites[12].resetAnim(0, state[23], loop);
    }

   /**
    * Steps through ropeRecoveryStep with state[40] as the tick clock. Step 1 waits, 3 counts key ticks, 5
    * moves to state 12, and 6 restores state[20] to 400 and returns to state 0.
    */
   public static final void updateRopeRecovery() {
        switch (ropeRecoveryStep) {
            case 1: {
                if (state[40] <= ropeRecoveryStepTick + 1L) break;
                ropeRecoveryStep = 3;
                ropeRecoveryStepTick = state[40];
                state[46] = 4;
                // Stores state[0] − state[3] and state[56] − 20 when step 3 opens.
                ropeRecoveryPromptX = state[0] - state[3];
                ropeRecoveryPromptY = state[56] - 20;
                state[74] = 0;
                break;
            }
            case 3: {
                // Every tick with a key in 262176 held counts, and more than 5 leads to step 6. A
                // key in 131328, or 30 ticks past ropeRecoveryStepTick, leads to step 5.
                if ((pressedKeys & 262176) != 0) {
                    state[74]++;
                    if (state[23] != 21) {
                        state[23] = 21;
                        sprites[12].resetAnim(0, state[23], true);
                    }
                } else if ((pressedKeys & 131328) != 0) {
                    ropeRecoveryStep = 5;
                }
                if (state[74] > 5) {
                    ropeRecoveryStep = 6;
                    break;
                }
                if (ropeRecoveryStepTick + 30L < state[40]) {
                    ropeRecoveryStep = 5;
                    break;
                }
                break;
            }
            case 5: {
                ropeRecoveryStep = 0;
                setRopePlayerState(12);
                break;
            }
            case 6: {
                state[49] = 0;
                messageLabel = 137;
                enqueue(5);
                // Order matters: setRopePlayerState(0) saves 11 in state[22], then setRopePlayerState(14) saves 0
                // there, so the player ends in state 0 once the queue is empty.
                setRopePlayerState(0);
                setRopePlayerState(14);
                setSubState(4);
                state[50] = 0;
                ropeRecoveryStep = 0;
                state[20] = 400;
            }
        }
    }

   /**
    * Sets the first eight entries of ropeLandedProjectiles[0] to −1; ropeLandedProjectiles[0] must hold at least 8.
    */
   public static final void clearTable() {
        for (int n = 0; n < 8; ++n) {
            ropeLandedProjectiles[0][n] = -1;
        }
    }

    // ---- game 0 pushHistory and game 1, screen 6: car hopping ----
    // Stores the current values in the first free slot; when all eight are used the oldest entry is dropped.
    public static final void pushHistory() {
        // A value of -1 in row 0 marks a free slot. Slots fill from the left.
        for (int slot = 0; slot < 8; slot++)  {
            if (ropeLandedProjectiles[0][slot] == -1) {
                ropeLandedProjectiles[0][slot] = state[34];
                ropeLandedProjectiles[1][slot] = state[14];
                ropeLandedProjectiles[2][slot] = state[15];
                return;
            }
        }
        
        // Entries shift left by one, dropping slot 0, so this loop ends with slot at 7, which
        // receives the new values.
        int slot = 0;
        
        for (; slot < 7; slot++) {
            ropeLandedProjectiles[0][slot] = ropeLandedProjectiles[0][(slot + 1)];
            ropeLandedProjectiles[1][slot] = ropeLandedProjectiles[1][(slot + 1)];
            ropeLandedProjectiles[2][slot] = ropeLandedProjectiles[2][(slot + 1)];
        }
        
        ropeLandedProjectiles[0][slot] = state[34];
        ropeLandedProjectiles[1][slot] = state[14];
        ropeLandedProjectiles[2][slot] = state[15];
    }
    
    /**
     * Event 0 initialises, 1 updates, 2 draws and 3 releases.
     */
    public static final void platformStage(int event) {
        if (event == 0) {
            finished = false;
            // Index 16 holds the current state and 15 the previous one; 7 is the step count and 8
            // the camera x.
            state = new int[21];

            setSubState(0);
            startSoundReady = true;
            int palette = firstFilledSlotB();
            int width = getSlotB();
            int height = getSlotA();
            int x_0 = getSlotD(width);
            int y_0 = getSlotC(height);
            
            sprites[12].setSlotParams(0, palette, x_0, y_0, width, height, false);
            sprites[12].setSlotAnim(0, 0);
            sprites[12].resetAnim(0, 15, true);
            sprites[12].resetAnim(3, 94, false);
            sprites[38].resetAnim(1, 0, true);
            sprites[39].resetAnim(2, 0, false);
            sprites[17].resetAnim(4, 6, true);
            sprites[17].resetAnim(9, 11, false);
            sprites[17].resetAnim(10, 14, false);
            state[0] = 33;
            state[1] = 147;
            state[3] = 0;
            state[2] = 30;
            state[8] = 0;
            state[9] = 220;
            state[13] = 0;
            state[12] = 0;
            state[10] = 107;
            state[11] = 145;
            carMarkerMovingRight = false;
            leaderFallsRight = false;
            pauseStartMs = 0L;
            frameCount = 0L;
            introPending = true;
            ropeRecoveryStep = 0;
            introPending = true;
            messageLabel = 139;
            sprites[2].charGap = 1;
            sprites[2].lineGap = 3;
            clearQueue();
            screenGraphics = backBuffer;
            // Any other difficulty leaves state[18] at 0 unless the mode is 3.
            if (difficulty == 0) {
                state[18] = 8;
            } else if (difficulty == 1) {
                state[18] = 12;
            } else if (difficulty == 2) {
                state[18] = 20;
            }
            if (gameMode == 3) {
                state[18] = 200;
                roundStartMs = System.currentTimeMillis();
                carClockNow = System.currentTimeMillis();
            }
            // Two spare entries beyond the car count are needed because updatePosition reads
            // carLevels[state[7]], and state[7] can reach state[18] + 1. The spares stay 0.
            carLevels = new int[state[18] + 2];
            // This is the course length in pixels. For example, with difficulty 0 there are 8
            // cars, so the length is 8*29 + 9*14 + 98 = 456, and the right edge sits at 456 - 49 =
            // 407.
            state[19] = state[18] * 29 + (state[18] + 1) * 14 + 98;
            state[20] = state[19] - 49;
            for (int i = 0; i < state[18]; i++) {
                if (i != 0) {
                    // Clearing the sign bit keeps the remainder at 0 or 1. The first car is always
                    // 0.
                    carLevels[i] = (random.nextInt() & Integer.MAX_VALUE) % 2;
                } else {
                    carLevels[i] = 0;
                }
            }
            pendingSong = 6;
            setSoftKeys(2, -1);
        }
        if (event == 1) {
            if (roundPhase == 7) {
                // The startSoundReady check makes track 13 start once, and the time it started is kept
                // in startSoundTick.
                if ((messageLabel != 140) && (lastMessageLabel == 140)) {
                    finished = true;
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                }
                if ((finished) && (startSoundReady)) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                if ((messageLabel != 139) && (introPending)) {
                    messageLabel = 140;
                    introPending = false;
                }
            }
            if ((roundPhase == 9) || (roundPhase == 10)) {
                switch (subState) {
                    case 0:
                        setSubState(1);
                        setState(0, true);
                        state[7] = 0;
                        roundStartMs = System.currentTimeMillis();
                        break;
                    case 1:
                        updateGame();
                        break;
                    case 2:
                        scrollView();
                        break;
                    default:
                        break;
                }
            }
            // frameCount stops while paused, so startSoundTick measures only unpaused frames.
            if (!gamePaused) {
                frameCount += 1L;
            }
            updatePhase();
        }
        if (event == 2) {
            // Screen 17 skips scene drawing unless forceDraw is set; drawRoundOverlay still runs.
            if ((roundPhase != 17) || (forceDraw)) {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawBackgroundLayer(screenGraphics);
                drawMidLayer(screenGraphics);
                drawCarFrontLayer(screenGraphics);
                drawCarFallEffect(backBuffer);
                // In state 5 the leader is drawn before the cars and edges so that they cover it.
                // Otherwise it is drawn on top.
                if (state[16] == 5) {
                    drawLeader(backBuffer);
                }
                drawCars(backBuffer);
                drawEdges(backBuffer);
                if (state[16] != 5) {
                    drawLeader(backBuffer);
                }
                if ((state[16] != 4) && (state[16] != 5) && (subState == 1)) {
                    drawCarMarkers(backBuffer);
                    if (gameMode != 3) {
                        drawProgressBar(backBuffer, 3, state[7], state[18] + 1, 167, 93);
                    }
                }
                if (gameMode == 3) {
                    drawCarTimer(backBuffer);
                }
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (event == 3) {
            carLevels = null;
            Sprite.releaseAll();
        }
    }
    
    // Parallax layers: each one scrolls at its own fraction of the camera position and repeats every 176 pixels.
    public static final void drawBackgroundLayer(Graphics g) {
        int i = state[8] / 10;
        int j = i % 176;
        int k = j * -1;
        // Drawing starts between -175 and 0 and steps by 176 px, which tiles the full 176 px
        // width.
        while (k < 176) {
            sprites[14].drawModules(g, 0, k, 0, 0, 0, 0);
            sprites[13].drawModules(g, 0, k, 0, 0, 0, 0);
            k += 176;
        }
    }
    
    public static final void drawMidLayer(Graphics g) {
        int i = state[8] / 10;
        int j = i * 3 % 176;
        int k = j * -1;
        while (k < 176) {
            sprites[13].drawModules(g, 3, k, 0, 0, 0, 0);
            k += 176;
        }
    }
    
    public static final void drawCarFrontLayer(Graphics g) {
        int i = state[8] / 10;
        // For example, a camera x of 250 shifts the back layer by 25 px, the middle layer by 75 px
        // and this layer by 250 % 176 = 74 px.
        int j = i * 10 % 176;
        int k = j * -1;
        while (k < 176) {
            sprites[13].drawModules(g, 4, k, 0, 0, 0, 0);
            sprites[15].drawModules(g, 0, k, 0, 0, 0, 0);
            k += 176;
        }
    }
    
    public static final void drawCars(Graphics g) {
        for (int i = 0; i < state[18]; i++) {
            // Car i sits at world x 63 + 43i and is drawn only if part of it can be on screen.
            if ((63 + 43 * i - state[8] > -29) && (63 + 43 * i - state[8] < 176)) {
                if ((leaderCarAnimated) && (i == state[7] - 1) && (subState != 2)) {
                    // Car height is scaled by 21 * 220 / 320, multiplied before dividing. A count
                    // of 1 gives 4620 / 320 = 14, so y is 117. This 14 matches the step applied to
                    // state[1] when the leader lands.
                    sprites[38].drawFrame(g, 1, 63 + 43 * i - state[8], 131 - carLevels[i] * 21 * 220 / 320, 0, 0, 0);
                    sprites[38].advanceFrame(1, gamePaused);
                } else {
                    sprites[38].drawModules(g, 0, 63 + 43 * i - state[8], 131 - carLevels[i] * 21 * 220 / 320, 0, 0, 0);
                }
            }
        }
    }
    
    public static final void drawEdges(Graphics g) {
        if (0 - state[8] >= -49) {
            if (0 - state[8] < 176) {
                sprites[38].drawModules(g, 2, 0 - state[8], 131, 0, 0, 0);
            }
        }
        if (state[20] - state[8] >= 0) {
            if (state[20] - state[8] < 176) {
                sprites[38].drawModules(g, 3, state[20] - state[8], 131, 0, 0, 0);
            }
        }
    }
    
    public static final void drawCarMarkers(Graphics g) {
        if ((state[16] == 0) || (state[16] == 3) || (state[16] == 1) || (state[16] == 2)) {
            if ((state[7] > 0) && (state[7] < state[18] + 1)) {
                int k = 131 - carLevels[(state[7] - 1)] * 21 * 220 / 320 + 20;
                sprites[17].drawFrame(g, 10, state[12] + state[3] - state[8], k, 0, 0, 0);
                sprites[17].advanceFrame(10, gamePaused);
            }
        }
        if (state[16] == 3) {
            state[10] += 6;
        }
        if (subState == 1) {
            // swings the marker back and forth between the two limits
            if (state[16] != 3) {
                if (carMarkerMovingRight) {
                    // The marker moves 5 px per frame and is only checked before each step.
                    // Starting from 0, a limit of 16 lets it swing to ±20, while the limit of 10
                    // on the final step gives ±10.
                    if (state[13] < (state[7] != state[18] + 1 ? 16 : 10)) {
                        state[13] += 5;
                    } else {
                        carMarkerMovingRight = false;
                    }
                } else if (state[13] > (state[7] != state[18] + 1 ? -16 : -10)) {
                    state[13] -= 5;
                } else {
                    carMarkerMovingRight = true;
                }
            }
            sprites[17].drawModules(g, 21, state[10] + state[13] - state[8], state[11], 0, 0, 0);
        }
        if (state[7] > 0) {
            if ((state[16] == 0) || (state[16] == 1) || (state[16] == 2)) {
                int j = 0;
                // The tilt frame grows with the distance of state[2] from 30. For example, 10
                // gives (30 - 10) / 4 = 5, which is frame 32. Exactly 60 gives frame 35, and
                // values outside 0..60 give frame 27.
                if ((state[2] < 30) && (state[2] >= 0)) {
                    j = (30 - state[2]) / 4;
                } else if ((state[2] > 30) && (state[2] < 60)) {
                    j = (state[2] - 30) / 4;
                } else if (state[2] == 60) {
                    j = 8;
                }
                sprites[17].drawModules(g, 27 + j, state[10] + state[13] - state[8], state[11], 0, 0, 0);
            }
        }
    }
    
    public static final void drawCarFallEffect(Graphics g) {
        if (state[16] == 5) {
            // The effect is drawn 16 px toward the side of the fall.
            int i = leaderFallsRight ? 16 : -16;
            sprites[39].drawFrame(g, 2, state[0] + i - state[8], state[1] + 55, 0, 0, 0);
            sprites[39].advanceFrame(2, gamePaused);
        }
    }
    
    public static final void drawLeader(Graphics g) {
        sprites[12].drawSlot(g, 0, state[0] - state[8], state[1], state[4], 0, 0);
        sprites[12].advanceSlot(0, gamePaused);
    }
    
    public static final void drawCarTimer(Graphics g) {
        if (roundPhase == 7) {
            // On screen 7 the elapsed time reads as zero, so the full two minutes are shown.
            roundStartMs = carClockNow;
        }
        // The clock is sampled only while not paused and in sub-state 1.
        if ((!gamePaused) && (subState == 1)) {
            carClockNow = System.currentTimeMillis();
        }
        // Elapsed time is clamped to two minutes. This keeps the countdown at or above 0 and keeps
        // quarter at most 8, so the frame stays within 27..35.
        if (carClockNow - roundStartMs > 120000L) {
            roundStartMs = carClockNow - 120000L;
        }
        int quarter = (int)((carClockNow - roundStartMs) / 15000L);
        sprites[17].drawModules(g, 37, 88, 200, 0, 0, 0);
        sprites[17].drawModules(g, 27 + quarter, 74, 226, 0, 0, 0);
        sprites[2].drawText(g, formatTime((int)(120000L - (carClockNow - roundStartMs))), 93, 198, Graphics.HCENTER);

        // digits of the count, least significant first
        int[] digits = new int[10];
        int remaining = state[7];
        int count = 0;
        int totalWidth = 0;
        int drawnWidth = 0;
        // A count of 0 draws no digits. Ten slots fit any non-negative int.
        while (remaining > 0) {
            digits[count] = remaining % 10;
            remaining /= 10;
            totalWidth += sprites[17].getFrameWidth(83 + digits[count]);
            count++;
        }
        
        // The digits are right-aligned to end at x = 120.
        int startX = 120 - totalWidth;
        
        for (int k = count - 1; k >= 0; k--) {
            sprites[17].drawModules(g, 83 + digits[k], startX + drawnWidth, 24, 0, 0, 0);
            drawnWidth += sprites[17].getFrameWidth(83 + digits[k]);
        }
    }

    public static final void updateGame() {
        int targetX;
        if (gameMode == 3) {
            roundScore = state[7];
            if (carClockNow - roundStartMs >= 120000L) {
                // Once two minutes have passed, goal type 1 needs at least gameInfo[..][2] cars
                // and type 2 needs at most that many. Any other outcome goes to softkey 296.
                if (((gameInfo[toLogicalIndex(chosenGame)][0] == 1) && (gameInfo[toLogicalIndex(chosenGame)][2] <= roundScore)) || ((gameInfo[toLogicalIndex(chosenGame)][0] == 2) && (gameInfo[toLogicalIndex(chosenGame)][2] >= roundScore))) {
                    setState(6, true);
                    setSubState(2);
                    endRound(true);
                } else {
                    setSubState(296);
                }
            }
        }
        if (((pressedKeys & 0x40020) != 0)) {
            if ((state[16] == 0) || (state[16] == 1) || (state[16] == 2)) {
                state[3] = state[13];
                state[12] = state[10];
                state[7] += 1;
                setState(3, true);
                // This simplifies to 43 * state[7] + 34, which is 14 px right of the left edge of
                // car state[7] - 1. For example, step 1 gives a target of 77.
                targetX = 49 + 29 * (state[7] - 1) + 14 * state[7] + 14;
                if (state[7] != state[18]) {
                    // A jump that lands within 11 px of the target selects animation 14, otherwise
                    // 13. The final car (state[7] == state[18]) keeps whatever was set before.
                    if ((state[10] + state[3] <= targetX + 11) && (state[10] + state[3] >= targetX - 11)) {
                        sprites[17].resetAnim(10, 14, false);
                    } else {
                        sprites[17].resetAnim(10, 13, false);
                    }
                }
                carScrollPending = true;
                leaderCarAnimated = false;
            }
        }
        // Step logic runs only while state[7] is between 1 and state[18] + 1.
        if ((state[7] > 0) && (state[7] < state[18] + 2)) {
            switch (state[16]) {
                case 0:
                    targetX = 49 + 29 * (state[7] - 1) + 14 * state[7] + 14;
                    if (state[0] < targetX - 5) {
                        state[2] -= 1;
                    } else {
                        state[2] += 1;
                    }
                    // state[2] is a balance value centred on 30. Leaving the range 20..40 tips the
                    // leader, and reaching 60 or dropping below 0 makes it fall, except on the
                    // final step.
                    if (state[2] > 40) {
                        setState(1, true);
                    } else if (state[2] < 20) {
                        setState(2, true);
                    }
                    break;
                case 1:
                    state[2] += 1;
                    if (state[2] > 60) {
                        if (state[7] < state[18] + 1) {
                            leaderFallsRight = true;
                            setState(4, true);
                        }
                    }
                    break;
                case 2:
                    state[2] -= 1;
                    if (state[2] < 0) {
                        if (state[7] < state[18] + 1) {
                            leaderFallsRight = false;
                            setState(4, true);
                        }
                    }
                    break;
                case 3:
                    state[2] = 30;

                    // The leader closes one fifth of the remaining distance per frame. Integer
                    // division leaves a gap of under 5 px, which is snapped away when the
                    // animation ends.
                    int diffX = state[12] + state[3] - state[0];
                    int step = diffX / 5;

                    state[0] += step;

                    if (sprites[12].isLastFrame(0)) {
                        playTrack(14, 0);
                        state[0] = (state[12] + state[3]);
                        if ((state[7] != 1) && (carLevels[(state[7] - 2)] > carLevels[(state[7] - 1)])) {
                            state[1] += 14;
                        } else if ((state[7] != 1) && (carLevels[(state[7] - 2)] < carLevels[(state[7] - 1)])) {
                            state[1] -= 14;
                        }

                        // On the last step, the leader is placed back at ground height and clamped
                        // so that half its frame width still fits on screen.
                        if (state[7] == state[18] + 1) {
                            state[1] = 147;
                            state[0] += 16;
                            int maxX = 176 - sprites[12].getFrameWidth(327) / 2 + state[8];
                            state[0] = state[0] > maxX ? maxX : state[0];
                            setState(6, true);
                            setSubState(2);
                            endRound(true);
                            return;
                        }
                        targetX = 49 + 29 * (state[7] - 1) + 14 * state[7] + 14;
                        // The leader can only fall off before the last car. Beyond ±11 px it
                        // falls; within ±5 px it stands level.
                        if (state[7] < state[18]) {
                            if (state[0] > targetX + 11) {
                                leaderFallsRight = true;
                                setState(4, true);
                                return;
                            }
                            if (state[0] < targetX - 11) {
                                leaderFallsRight = false;
                                setState(4, true);
                                return;
                            }
                        }
                        if (state[0] < targetX - 5) {
                            setState(2, true);
                        } else if (state[0] > targetX + 5) {
                            setState(1, true);
                        } else {
                            setState(0, true);
                        }

                    }
                    leaderCarAnimated = true;
                    break;
                case 4:
                    if (sprites[12].isLastFrame(0)) {
                        setState(5, true);
                    }
                    break;
                case 5:
                    if (sprites[12].isLastFrame(0)) {
                        leaderCarAnimated = false;
                        setSubState(296);
                    }
                    break;
                default:
                    break;
            }
        }
        updatePosition();

        if (carScrollPending) {
            scrollView();
        }
    }

    public static final void updatePosition() {
        // In state 3 the marker drifts right on its own (6 px per frame in drawCarMarkers), so it is
        // not reattached to the leader.
        if (state[16] != 3) {
            state[10] = (state[0] + 43);
        }
        // When state[7] reaches state[18] + 1, this index reads the last spare entry of
        // carLevels.
        state[11] = (131 - carLevels[state[7]] * 21 * 220 / 320);
        if (state[16] == 3) {
            state[11] = (131 - carLevels[(state[7] - 1)] * 21 * 220 / 320);
        }
    }

    public static final void setState(int newState, boolean apply) {
        // State 7 is never recorded as the previous state, so state[15] keeps the state that was
        // active before it.
        if (state[16] != 7) {
            state[15] = state[16];
        }
        state[16] = newState;
        if (apply) {
            applyCarState(newState);
        }
    }

    public static final void applyCarState(int newState) {
        boolean loop = true;
        switch (newState) {
            case 0:

                if (state[7] == 0) {
                    state[5] = 13;
                } else {
                    state[5] = 31;
                    state[17] = 2;
                }
                break;
            case 1:

                state[5] = 32;
                state[17] = 0;
                break;
            case 2:

                state[5] = 33;
                state[17] = 1;
                break;
            case 3:

                if ((state[7] != 1) && (carLevels[(state[7] - 2)] > carLevels[(state[7] - 1)])) {
                    state[5] = 36;
                } else if ((state[7] != 1) && (carLevels[(state[7] - 2)] < carLevels[(state[7] - 1)])) {
                    state[5] = 35;
                } else {
                    state[5] = 34;
                }
                // One-shot states play without looping; updateGame waits for
                // isLastFrame(0) before leaving states 3, 4 and 5.
                loop = false;
                break;
            case 4:

                if (leaderFallsRight) {
                    state[5] = 93;
                } else {
                    state[5] = 95;
                }
                loop = false;
                break;
            case 5:

                if (leaderFallsRight) {
                    state[5] = 94;
                } else {
                    state[5] = 96;
                }
                loop = false;
                break;
            case 6:

                state[5] = 107;
                break;
            case 7:

                loop = false;
                break;
            default:
                break;
        }
        // The animation is restarted only when its id changes, so calling setState again with the
        // same state does not rewind it.
        if (state[6] != state[5]) {
            sprites[12].resetAnim(0, state[5], loop);
            sprites[38].resetAnim(1, state[17], true);
            state[6] = state[5];
        }
    }

    public static final void scrollView() {
        // Scrolling stops once the leader is within 44 px of the view's left edge. Otherwise the
        // camera moves 10 px per call, but not past state[19] - 186. If that limit is reached
        // first, carScrollPending stays set.
        if (state[0] - 44 <= state[8]) {
            carScrollPending = false;
        } else if (state[8] < state[19] - 176 - 10) {
            state[8] += 10;
            return;
        }
    }

    // ---- Game 2, screen 7: the raft river ----

    public static final void runnerStage(int event) {
        if (event == 0) {
            finished = false;
            raftCameraCatchingUp = false;
            pauseStartMs = 0L;
            // This is enough for eleven 35-wide columns starting at 32 (up to index 416) plus the
            // other fields.
            state = new int[417];
            grid = new int[10][7];
            setSubState(0);
            state[26] = 0;
            state[24] = 8;
            frameCount = 0L;
            int width = getSlotB();
            int height = getSlotA();
            int x_0 = getSlotD(width);
            int y_0 = getSlotC(height);
            sprites[12].setSlotParams(0, firstFilledSlotB(), x_0, y_0, width, height, false);
            sprites[12].setSlotAnim(0, 0);
            sprites[12].resetAnim(0, 15, true);
            sprites[40].resetAnim(1, 0, false);
            sprites[40].resetAnim(3, 1, true);
            sprites[17].resetAnim(2, 4, true);
            sprites[17].resetAnim(4, 5, true);
            sprites[40].resetAnim(5, 7, true);
            sprites[33].resetAnim(7, 2, true);
            messageLabel = 150;
            startSoundReady = true;
            clearQueue();
            state[27] = 0;
            state[5] = 0;
            state[6] = 220;
            screenGraphics = backBuffer;
            loadLevel();
            state[10] = state[20];
            // The + binds tighter than &, so the two entries are summed first and then masked to
            // 16 bits.
            state[1] = state[32 + state[10] + 140] + state[32 + state[10] + 210] & 0xFFFF;
            state[0] = state[32 + state[10] + 105];
            state[15] = raftBobOffsets.length - 1;
            state[28] = raftShakeOffsets.length - 1;
            setSoftKeys(2, -1);
            introPending = true;
            pendingSong = 7;
        }
        if (event == 1) {
            if (roundPhase == 7) {
                if ((messageLabel != 151) && (lastMessageLabel == 151)) {
                    finished = true;
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                    sprites[33].resetAnim(7, 1, false);
                }
                if ((finished) && (startSoundReady)) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                if ((messageLabel != 150) && (introPending)) {
                    messageLabel = 151;
                    introPending = false;
                }
            }
            // Unlike platformStage, the whole runner update is skipped while paused.
            if (((roundPhase == 9) || (roundPhase == 10)) && (!gamePaused)) {
                switch (subState) {
                    case 0:
                        messageLabel = 0;
                        setSubState(1);
                        setRaftState(2);
                        break;
                    case 1:
                        // The runner walks in at 4 px per frame until its x reaches 73.
                        if (73 > state[0]) {
                            state[0] += 4;
                        } else {
                            setRaftState(0);
                            setSubState(2);
                        }
                        break;
                    case 2:
                        updateRaft();
                        handleRaftInput();
                        updateCurrentBomber();
                        updateRaftCamera();
                        checkProximity();
                        break;
                    default:
                        break;
                }
            }
            updatePhase();
            // state[9] advances on every update, including while paused.
            state[9] += 1;
            if (!gamePaused) {
                frameCount += 1L;
            }
        }
        if (event == 2) {
            if ((roundPhase != 17) || (forceDraw)) {
                backBuffer.setClip(0, 0, 176, 220);

                screenGraphics = backBuffer;
                // The camera offset is clamped at 0 before any layer uses it.
                if (state[5] < 0) {
                    state[5] = 0;
                }
                drawRiverBackdrop(screenGraphics);
                drawGround(screenGraphics);
                drawBackLayer(backBuffer);
                drawMiddleLayer(backBuffer);
                drawRaftFrontLayer(backBuffer);
                drawRaftPlayer(backBuffer);
                drawSelectionBeam(backBuffer);
                drawRaftOverlay(backBuffer);

                if (subState != 3) {
                    if (subState != 296) {
                        drawProgressBar(backBuffer, 3, state[0], 1948, 165, 93);
                    }
                }
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (event == 3) {
            state = null;
            grid = null;
            Sprite.releaseAll();
        }
    }

    public static final void drawRaftOverlay(Graphics g) {
        if (state[8] == 6) {
            // Screen y is state[6] (220) minus the height. State 8 drops the 37 px lift that the
            // others add.
            sprites[17].drawFrame(g, 2, state[0] - state[5], state[6] - (state[1] + 37), 0, 0, 0);
            sprites[17].advanceFrame(2, gamePaused);
            return;
        }
        if (state[8] == 7) {
            sprites[17].drawFrame(g, 2, state[0] - state[5], state[6] - (state[1] + 37), 0, 0, 0);
            sprites[17].advanceFrame(2, gamePaused);
            return;
        }
        if (state[8] == 8) {
            sprites[17].drawFrame(g, 2, state[0] - state[5], state[6] - state[1], 0, 0, 0);
            sprites[17].advanceFrame(2, gamePaused);
            return;
        }
        if (state[27] == 1) {
            sprites[17].drawFrame(g, 4, state[0] - state[5], state[6] - (state[1] + 37), 0, 0, 0);
            sprites[17].advanceFrame(4, gamePaused);
        }
    }

    public static final void loadLevel() {
        state[19] = levelData[0][0].length;
        // Each field occupies its own 35-entry column, so a level row longer than 35 would
        // overwrite the next column.
        for (int i = 0; i < state[19]; i++) {
            // The columns are filled before initRaftObject(i), so it sees this unit's loaded values.
            state[32 + i + 0] = 1;
            state[32 + i + 35] = levelData[0][0][i];
            state[32 + i + 105] = levelData[0][1][i];
            state[32 + i + 140] = levelData[0][2][i];
            state[32 + i + 210] = levelData[0][3][i];
            state[32 + i + 175] = levelData[0][4][i];
            state[32 + i + 70] = 0;
            initRaftObject(i);
        }
    }

	public static final void initRaftObject(int index) {
		switch (state[32 + index + 35]) {

		case 3:
			state[32 + index + 350] = 1;
			state[32 + index + 70] = 2;
			state[32 + index + 280] = 1;
			state[32 + index + 245] = 19;
			// Takes the next grid slot for this object, so state[29] must stay below grid's
			// length. state[24] hands out a new animation id per slot.
			state[32 + index + 315] = state[29];
			// Masking the sign bit keeps the remainder at 0 or 1, which chooses between animations
			// 10 and 0 below.
			grid[state[29]][0] = (random.nextInt() & Integer.MAX_VALUE) % 2;
			grid[state[29]][1] = state[24]++;
			grid[state[29]][4] = state[32 + index + 105] + 0;
			grid[state[29]][5] = state[32 + index + 140] + state[32 + index + 210];
			if (grid[state[29]][0] == 0)
				sprites[10].resetAnim(grid[state[29]][1], 10, true);
			else
				sprites[10].resetAnim(grid[state[29]][1], 0, true);
			state[29]++;
			return;

		case 4:

			state[32 + index + 350] = 1;
			state[32 + index + 70] = 2;
			state[32 + index + 280] = 1;
			state[32 + index + 245] = 24;
			return;

		case 5:

			state[32 + index + 0] = 1;
			state[32 + index + 350] = 1;
			state[32 + index + 70] = 1;
			// Only one type-5 object is tracked; a later one replaces state[22].
			state[22] = index;
			state[32 + index + 140] = 88;
			return;

		case 6:

			state[32 + index + 350] = 1;
			// Only object 0 of this type gets a grid slot and becomes state[20]. Any other index
			// is stored in state[21], and the last one initialised wins.
			if (index == 0) {
				state[20] = index;
				state[32 + index + 315] = state[29];
				grid[state[29]][0] = (random.nextInt() & Integer.MAX_VALUE) % 2;
				grid[state[29]][1] = state[24]++;
				grid[state[29]][4] = state[32 + index + 105] + 10;
				grid[state[29]][5] = state[32 + index + 140] + state[32 + index + 210];
				if (grid[state[29]][0] == 0)
					sprites[10].resetAnim(grid[state[29]][1], 10, true);
				else
					sprites[10].resetAnim(grid[state[29]][1], 0, true);
				state[29]++;
				// Anchor for sprites[33] animation 7: a quarter of field 175 left of the object's
				// x, and field 140 plus field 210 plus 3 in y.
				state[30] = state[32 + index + 105] - (state[32 + index + 175] >> 2);
				state[31] = state[32 + index + 140] + state[32 + index + 210] + 3;
				return;
			}
			state[21] = index;
			break;

		case 7:

			state[32 + index + 350] = 1;
			state[32 + index + 70] = 2;
			state[32 + index + 280] = 1;
			state[32 + index + 245] = 60;
			sprites[40].resetAnim(6, 2, true);
			return;

		default:
			break;
		}
	}

	public static final void drawBackLayer(Graphics graphics) {
		for (int index = 0; index < 35; index++) {
			// Field 70 is the layer: 0, 1 and 2 are drawn by the back, middle and front passes.
			// Field 0 must also be non-zero.
			if (state[32 + index + 70] == 0 && state[32 + index + 0] != 0) {
				drawRaftObject(graphics, index);
			}
		}
	}

	public static final void drawMiddleLayer(Graphics graphics) {
		for (int index = 0; index < 35; index++) {
			if (state[32 + index + 70] == 1 && state[32 + index + 0] != 0) {
				drawRaftObject(graphics, index);
			}
		}
	}

	public static final void drawRaftFrontLayer(Graphics graphics) {
		for (int index = 0; index < 35; index++) {
			if (state[32 + index + 70] == 2 && state[32 + index + 0] != 0) {
				drawRaftObject(graphics, index);
			}
		}
	}

	public static final void drawRaftObject(Graphics graphics, int index) {
		int mirror = 1;

		switch (state[32 + index + 35]) {
		case 0: {
			int s_dist;
			// s_dist is measured from the screen centre, which is the camera x in state[5] plus
			// 88. Objects farther away than the per-type range (here 96) are not drawn.
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 96) {
				if (s_dist < 0) {
					mirror = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					// Distance picks one of five frames, using |s_dist| / 30 capped at 4. At
					// s_dist = -75, b_dist is 2, so case 0 draws frame 2 with mirror cleared.
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 4 - b_dist;
					// Lift on a large circle so distant objects sink towards the horizon
					int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
					sprites[40].drawModules(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height), mirror, 0, 0);
					return;
				}
			}
			break;
		}
		case 1: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 131) {
				if (s_dist < 0) {
					mirror = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 14 - b_dist;
					int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
					sprites[40].drawModules(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height), mirror, 0, 0);
					return;
				}
			}
			break;
		}
		case 3: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 134) {
				if (s_dist < 0) {
					mirror = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 19 - b_dist;
					int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
					sprites[40].drawModules(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height), mirror, 0, 0);
					int bomber = state[32 + index + 315];
					if (grid[bomber][6] != 2 && grid[bomber][6] != 3) {
						sprites[10].drawFrame(graphics, grid[bomber][1], grid[bomber][4] - state[5],
								state[6] - grid[bomber][5], grid[bomber][6], 0, 0);
						sprites[10].advanceFrame(grid[bomber][1], gamePaused);
						return;
					}
					sprites[10].drawFrame(graphics, grid[bomber][1], grid[bomber][4] - state[5],
							state[6] - grid[bomber][5], 0, 0, 0);
					sprites[10].advanceFrame(grid[bomber][1], gamePaused);
					return;
				}
			}
			break;
		}
		case 4: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 101) {
				// state[26] limits messageLabel 166 to the first time any type-4 object comes into
				// range.
				if (state[26] < 1) {
					messageLabel = 166;
					state[26]++;
				}
				// Field 0 values 2 and 3 switch to the looping animation 1, drawn without the
				// curve or mirroring.
				if (state[32 + index + 0] != 2 && state[32 + index + 0] != 3) {
					if (s_dist < 0) {
						mirror = 0;
					}
					if (Math.abs(s_dist) <= 1700) {
						int b_dist;
						if ((b_dist = Math.abs(s_dist) / 30) > 4) {
							b_dist = 4;
						}
						int frame = 24 - b_dist;
						int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
						sprites[40].drawModules(graphics, frame, state[32 + index + 105] - state[5],
								state[6] - (state[32 + index + 140] - b_height), mirror, 0, 0);
						return;
					}
					break;
				}
				sprites[40].drawFrame(graphics, 1, state[32 + index + 105] - state[5],
						state[6] - state[32 + index + 140], 0, 0, 0);
				sprites[40].advanceFrame(1, gamePaused);
				return;
			}
			break;
		}
		case 5:
			drawRaft(graphics);
			return;
		case 6: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 146 && Math.abs(s_dist) <= 1700) {
				int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
				sprites[40].drawModules(graphics, 52, state[32 + index + 105] - state[5],
						state[6] - (state[32 + index + 140] - b_height), 0, 0, 0);
				if (index == state[20]) {
					sprites[40].drawModules(graphics, 54, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height), 0, 0, 0);
					sprites[33].drawFrame(graphics, 7, state[30] - state[5], state[6] - state[31] + 2, 1, 0, 0);
					sprites[33].advanceFrame(7, gamePaused);
					int bomber = state[32 + index + 315];
					if (grid[bomber][6] != 2 && grid[bomber][6] != 3) {
						sprites[10].drawFrame(graphics, grid[bomber][1], grid[bomber][4] - state[5],
								state[6] - grid[bomber][5], grid[bomber][6], 0, 0);
						sprites[10].advanceFrame(grid[bomber][1], gamePaused);
						return;
					}
					sprites[10].drawFrame(graphics, grid[bomber][1], grid[bomber][4] - state[5],
							state[6] - grid[bomber][5], 0, 0, 0);
					sprites[10].advanceFrame(grid[bomber][1], gamePaused);
					return;
				}
				if (index == state[21]) {
					sprites[40].drawFrame(graphics, 3, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height), 0, 0, 0);
					sprites[40].advanceFrame(3, gamePaused);
				}
			}
			break;
		}
		case 7: {
			if (Math.abs(state[32 + index + 105] - (state[5] + 88)) < 101) {
				sprites[40].drawFrame(graphics, 6, state[32 + index + 105] - state[5],
						state[6] - state[32 + index + 140], 0, 0, 0);
				sprites[40].advanceFrame(6, gamePaused);
				return;
			}
			break;
		}
		case 9: {
			int s_dist;
			if (Math.abs(s_dist = state[32 + index + 105] - (state[5] + 88)) < 131) {
				if (s_dist < 0) {
					mirror = 0;
				}
				if (Math.abs(s_dist) <= 1700) {
					int b_dist;
					if ((b_dist = Math.abs(s_dist) / 30) > 4) {
						b_dist = 4;
					}
					int frame = 79 - b_dist;
					int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
					sprites[40].drawModules(graphics, frame, state[32 + index + 105] - state[5],
							state[6] - (state[32 + index + 140] - b_height), mirror, 0, 0);
					return;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public static final void drawRaft(Graphics graphics) {
		int s_dist;
		if (Math.abs(s_dist = state[32 + state[22] + 105] - (state[5] + 88)) <= 1700) {
			int b_height = 1700 - isqrt(2890000 - s_dist * s_dist);
			sprites[40].drawModules(graphics, 53, state[32 + state[22] + 105] - state[5],
					state[6] - (state[32 + state[22] + 140] - b_height), 0, 0, 0);
		}
	}

	public static final void drawSelectionBeam(Graphics graphics) {
		int s;
		if (Math.abs(s = state[32 + state[22] + 105] - (state[5] + 88)) <= 1700) {
			int b_height = 1700 - isqrt(2890000 - s * s);

			sprites[40].drawModules(graphics, 80, 88, 220, 0, 0, 0);
			// The beam runs from 9 above the state[22] object's curved top to the fixed point (88,
			// 220), widening from 14 to 36.
			drawBeam(graphics, state[32 + state[22] + 105] - state[5],
					state[6] - (state[32 + state[22] + 140] - (9 + b_height)), 88, 220, 14, 36);
			sprites[40].drawFrame(graphics, 5, 88, 220, 0, 0, 0);
			sprites[40].advanceFrame(5, gamePaused);
		}
	}

	// Draws a filled beam between two points, widening from startWidth to endWidth, with outlined edges
	public static final void drawBeam(Graphics graphics, int beamX, int beamY, int targetX,
			int targetY, int startWidth, int endWidth) {
		// With startWidth = 14, the top of the beam spans beamX - 7 to beamX + 7.
		int leftTopX = beamX - (startWidth >> 1);
		int topY = beamY;
		int leftBottomX = targetX - (endWidth >> 1);
		int bottomY = targetY;
		// Slopes are fixed point with 7 fraction bits, meaning x change per row times 128. The
		// divisor is the row count, so targetY must differ from the start y or this throws
		// ArithmeticException.
		int slopeL = (leftBottomX - leftTopX << 7) / (bottomY - topY);
		int rightTopX = beamX + (startWidth >> 1);
		int edgeTopY = beamY;
		int rightBottomX = targetX + (endWidth >> 1);
		int edgeBottomY = targetY;
		int slopeR = (rightBottomX - rightTopX << 7) / (edgeBottomY - edgeTopY);
		int rows = edgeBottomY - edgeTopY;
		int width = startWidth;
		graphics.setColor(0x92, 0x5e, 0xf1);

		// Rows are filled two pixels high. The width grows with the edges until it reaches endWidth
		// and then stays fixed.
		for (int row = 0; row <= rows; row += 2) {
			if (width < endWidth) {
				width = rightTopX + (row * slopeR >> 7) - (leftTopX + (row * slopeL >> 7));
			}
			graphics.fillRect(leftTopX + (row * slopeL >> 7), topY + row, width, 2);
		}

		graphics.setColor(0x2d, 0xa6, 0xd3);
		graphics.drawLine(leftTopX - 1, topY, leftBottomX - 1, bottomY);
		graphics.setColor(0x41, 0x55, 0xae);
		graphics.drawLine(leftTopX, topY, leftBottomX, bottomY);
		graphics.drawLine(leftTopX + 1, topY, leftBottomX + 1, bottomY);
		graphics.setColor(222, 186, 244);
		graphics.drawLine(leftTopX + 2, topY, leftBottomX + 2, bottomY);
		graphics.setColor(222, 186, 244);
		graphics.drawLine(rightTopX - 1, topY, rightBottomX - 1, bottomY);
		graphics.setColor(0x41, 0x55, 0xae);
		graphics.drawLine(rightTopX, topY, rightBottomX, bottomY);
		graphics.drawLine(rightTopX + 1, topY, rightBottomX + 1, bottomY);
		graphics.setColor(0x2d, 0xa6, 0xd3);
		graphics.drawLine(rightTopX + 2, topY, rightBottomX + 2, bottomY);
	}

	public static final void drawRiverBackdrop(Graphics graphics) { // Draws the far-away background
		int disp, i;

		// Dividing first makes this layer move 5 pixels for every 3 of camera travel, against 3
		// for the ground. With state[5] = 100, disp is 165, so tiles start at -165 and 11 and
		// cover the 176-pixel width.
		disp = ((state[5] / 3) * 5) % 176;
		for (i = disp * -1; i < 176; i += 176) {
			sprites[16].drawModules(graphics, 0, i, 0, 0, 0, 0);
			sprites[13].drawModules(graphics, 5, i, 0, 0, 0, 0);
		}
	}

	public static final void drawGround(Graphics graphics) { // Draws the ground
		int disp, i;

		disp = ((state[5] / 3) * 3) % 176;
		for (i = disp * -1; i < 176; i += 176)
			sprites[15].drawModules(graphics, 1, i, 0, 0, 0, 0);
	}

	public static final void drawRaftPlayer(Graphics graphics) {
		sprites[12].drawSlot(graphics, 0, state[0] - state[5], state[6] - state[1], state[2], 0, 0);
		sprites[12].advanceSlot(0, gamePaused);
	}

	public static final void updateCurrentBomber() { // Updates the bomber of the current object
		for (int lookIn = 0; lookIn < 35; lookIn++) {
			// Only the object whose index equals state[10] is updated, and only if it is type 3 or
			// the one stored in state[20].
			if ((state[32 + lookIn + 35] == 3 || lookIn == state[20])
					&& lookIn == state[10]) {
				updateBomber(lookIn);
			}
		}
	}

	public static final void updateBomber(int index) {
		int bomber = state[32 + index + 315];
		// grid[bomber][2] is a phase. Phase 0 goes to 5 once this object is current. Phase 5
		// trails state[0] at 2 pixels per call until the state[22] object is more than 73 ahead.
		// Phase 4 closes in at 5 per call until within 18. Phase 3 waits for the one-shot
		// animation to end.
		switch (grid[bomber][2]) {
		case 0:
			if (state[10] == index) {

				if (grid[bomber][0] == 1) {

					sprites[10].resetAnim(grid[bomber][1], 26, true);
				} else {

					sprites[10].resetAnim(grid[bomber][1], 26, true);
				}
				grid[bomber][2] = 5;
				return;
			}
			break;

		case 3:
			if (sprites[10].isLastFrame(grid[bomber][1])) {
				// If the bomber is still within 18 when the animation ends, this sets flagC and
				// state 9. Either way it returns to phase 0 with grid[bomber][6] set to 2.
				if (Math.abs(grid[bomber][4] - state[0]) < 18) {
					flagC = true;
					setRaftState(9);
				}
				if (grid[bomber][0] == 1) {

					sprites[10].resetAnim(grid[bomber][1], 0, true);
				} else {

					sprites[10].resetAnim(grid[bomber][1], 10, true);
				}
				grid[bomber][6] = 2;
				grid[bomber][2] = 0;
			}
			break;

		case 4: {
			int offset;
			if (Math.abs(offset = grid[bomber][4] - state[0]) < 18) {

				if (grid[bomber][0] == 1) {

					sprites[10].resetAnim(grid[bomber][1], 4, false);
				} else {

					sprites[10].resetAnim(grid[bomber][1], 14, false);
				}
				grid[bomber][2] = 3;
				return;
			}
			if (offset > 0) {
				// grid[bomber][6] is 1 while moving left and 0 while moving right. drawRaftObject
				// draws values 2 and 3 as 0.
				if (grid[bomber][6] != 1) {
					grid[bomber][6] = 1;
				}
				grid[bomber][4] -= 5;
				return;
			}
			if (grid[bomber][6] != 0) {
				grid[bomber][6] = 0;
			}
			grid[bomber][4] += 5;
			return;
		}

		case 5:
			// Phase 5 pauses while state[8] is 9.
			if (state[8] != 9) {
				if (grid[bomber][4] - state[0] > 0) {
					if (grid[bomber][6] != 1) {
						grid[bomber][6] = 1;
					}
					grid[bomber][4] -= 2;
				} else {
					if (grid[bomber][6] != 0) {
						grid[bomber][6] = 0;
					}
					grid[bomber][4] += 2;
				}

				if (state[32 + state[22] + 105] - state[32 + index + 105] > 73) {

					if (grid[bomber][0] == 1) {

						sprites[10].resetAnim(grid[bomber][1], 2, true);
					} else {

						sprites[10].resetAnim(grid[bomber][1], 12, true);
					}
					grid[bomber][2] = 4;
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	public static final void checkProximity() {
		if (state[27] == 0 && state[8] != 5) {
			int margin = 0;
			if (state[10] == state[22]) {
				for (int index = 0; index <= 5; index++) {
					// Only objects 0 to 5 are checked, and the scan ends at the first one more
					// than 176 to the right of state[0].
					if (state[0] + 176 < state[32 + index + 105]) {
						return;
					}
					if (state[32 + index + 350] == 1 && state[32 + index + 0] != 0 && index != state[22]) {
						switch (state[32 + index + 35]) {
						case 3:
							margin = 5;
							break;
						case 4:
							margin = 30;
							break;
						default:
							margin = 0;
							break;
						}
						// The object must be within field 175 plus margin on either side, and on
						// the side state[2] points to. A value of 0 needs the object at or right
						// of state[0]; 1 needs it at or left.
						if (state[0] <= state[32 + index + 105] + state[32 + index + 175] + margin
								&& state[0] >= state[32 + index + 105] - (state[32 + index + 175] + margin)
								&& (state[0] <= state[32 + index + 105] && state[2] == 0
										|| state[0] >= state[32 + index + 105] && state[2] == 1)) {
							state[27] = 1;
							return;
						}
					}
				}
			}
		}
	}

	public static final void selectTarget() {
		// -1 marks no target. It stays -1 only when the scan from index 0 finds nothing.
		state[27] = 0;
		state[11] = -1;
		if (state[10] != state[22]) {
			// Searches only past the current object and skips types 4 and 7. The reach is field
			// 175 plus 51.
			for (int index = state[10] + 1; index <= 34; index++) {
				if (state[32 + index + 350] == 1 && state[32 + index + 0] != 0
						&& index != state[22]
						&& state[32 + index + 35] != 4
						&& state[32 + index + 35] != 7
						&& state[0] <= state[32 + index + 105]
								+ state[32 + index + 175] + 51
						&& state[0] >= state[32 + index + 105]
								- (state[32 + index + 175] + 51)
						&& (state[0] <= state[32 + index + 105]
								&& state[2] == 0 || state[0] >= state[32 + index
								+ 105]
								&& state[2] == 1)) {
					state[11] = index;
					break;
				}
			}
			if (state[11] == -1) {
				// If nothing was found and state[0] is a quarter of field 175 past the current
				// object's x, the state[22] object is chosen when within reach. Otherwise the
				// current object stays the target.
				if (state[0] >= state[32 + state[10] + 105]
						+ (state[32 + state[10] + 175] >> 2)) {
					if (state[0] <= state[32 + state[22] + 105]
							+ state[32 + state[22] + 175] + 51
							&& state[0] >= state[32 + state[22] + 105]
									- (state[32 + state[22] + 175] + 51)) {
						state[11] = state[22];
						return;
					}
					state[11] = state[10];
					return;
				}
				state[11] = state[10];
			}
			return;
		}
		for (int index = 0; index <= 34; index++) {
			if (state[32 + index + 350] == 1 && state[32 + index + 0] != 0
					&& index != state[22]
					&& state[0] <= state[32 + index + 105]
							+ state[32 + index + 175] + 51
					&& state[0] >= state[32 + index + 105]
							- (state[32 + index + 175] + 51)
					&& (state[0] <= state[32 + index + 105]
							&& state[2] == 0 || state[0] >= state[32 + index
							+ 105]
							&& state[2] == 1)) {

				// When searching from the state[22] object, reaching a type-4 object targets
				// state[22] instead.
				if (state[32 + index + 35] == 4) {
					state[11] = state[22];
					return;
				}
				state[11] = index;
				return;
			}
		}
	}

	public static final void setRaftState(int newState) {
		// Leaving state 11 keeps state[18] unchanged, so it still holds the state from before 11.
		if (11 != state[8]) {
			state[18] = state[8];
		}
		state[8] = newState;
		switch (newState) {
		case 0:
			if (state[10] == state[21]) {
				state[3] = 107;
				sprites[12].resetAnim(0, state[3], true);
				state[4] = state[3];
				setSubState(3);
				endRound(true);
				return;
			}
			if (state[10] == state[22]) {
				state[2] = 0;
				state[0] = state[32 + state[10] + 105];
				applyAction(newState);
				return;
			}
			applyAction(newState);
			return;

		case 5:
			selectTarget();
			applyAction(newState);
			return;

		default:
			applyAction(newState);
			return;
		}
	}

    public static final void applyAction(int newState) {
        boolean loop = true;
        switch (newState) {
            case 0:
                state[3] = 49;
                break;
            case 1:
                state[3] = 48;
                loop = false;
                break;
            case 2:
            case 3:
                state[3] = 29;
                break;
            case 4:
                state[11] = state[22];
                state[12] = 11;
                if (state[2] == 1) {
                    state[13] = -17;
                } else {
                    state[13] = 17;
                }

                state[3] = 12;
                loop = false;
                break;
            case 5:
                // The jump depends on the object type at the target state[11]. A target of -1,
                // or the same type as the current object, gives the plain jump (animation 46 in
                // place on the raft, otherwise a 62 px leap). Types 3 and 6 get the high jump of
                // 44 px. Other types get the 29 px jump, which rises (dy -13) only when the target
                // is the raft. A negative dx is used whenever facing (state[2]) is 1.
                if (state[32 + state[11] + 35] != -1 && state[32 + state[11] + 35] != state[32 + state[10] + 35]) {
                    if (state[32 + state[11] + 35] != 6
                            && state[32 + state[11] + 35] != 3) {
                        if (state[11] == state[22]) {
                            state[3] = 45;
                            state[12] = -13;
                            if (state[2] == 1) {
                                state[13] = -29;
                            } else {
                                state[13] = 29;
                            }

                        } else {
                            state[3] = 37;
                            state[12] = 0;
                            if (state[2] == 1) {
                                state[13] = -29;
                            } else {
                                state[13] = 29;
                            }

                        }

                    } else {
                        state[3] = 44;
                        state[12] = 13;
                        if (state[2] == 1) {
                            state[13] = -44;
                        } else {
                            state[13] = 44;
                        }

                    }

                } else if (state[11] == state[22]) {
                    state[3] = 46;
                    state[12] = 0;
                    state[13] = 0;
                } else {
                    state[3] = 37;
                    state[12] = 0;
                    if (state[2] == 1) {
                        state[13] = -62;
                    } else {
                        state[13] = 62;
                    }

                }

                loop = false;
                break;
            case 6:
                sprites[17].resetAnim(2, 3, true);
                state[14] = 15;
                state[3] = 33;
                loop = true;
                break;
            case 7:
                sprites[17].resetAnim(2, 4, true);
                state[14] = 15;
                state[3] = 32;
                loop = true;
                break;
            case 8:
                sprites[17].resetAnim(2, 5, true);
                state[14] = 15;
                if (state[10] == state[22]) {
                    state[3] = 47;
                } else {
                    state[3] = 4;
                }

                loop = true;
                break;
            case 9:
                state[27] = 0;
                if (flagC) {
                    state[3] = 38;
                } else {
                    state[3] = 40;
                }

                loop = false;
                break;
            case 10:
                setSubState(296);
                if (flagC) {
                    state[3] = 39;
                } else {
                    state[3] = 41;
                }

                loop = true;
                break;
            case 11:
                if (!isQueueEmpty()) {
                    state[3] = dequeue();
                    loop = false;
                } else {
                    setRaftState(state[18]);
                }

                break;
        }

        // The animation is reapplied only when it changes. Requesting the current one again never
        // restarts it, whatever the loop flag says.
        if (state[4] != state[3]) {
            sprites[12].resetAnim(0, state[3], loop);
            state[4] = state[3];
        }

    }

    public static final void updateRaft() {
        if (state[32 + state[22] + 0] == 1) {
            if (raftBobOffsets.length - 1 > state[15]) {
                state[15]++;
            }

            // The bob index stops at the last entry, so the raft settles at 88 plus that offset.
            state[32 + state[22] + 140] = 88 + raftBobOffsets[state[15]];
            // The raft advances 3 px per tick while the camera is at or below 2068 and the raft is
            // not past the right screen edge (camera + 176). A standing player is carried along,
            // except in state 5, which moves by its own dx.
            if (state[5] <= 2068
                    && state[5] + 176 >= state[32 + state[22] + 105]) {
                state[32 + state[22] + 105] += 3;
                if (state[10] == state[22]
                        && state[8] != 5) {
                    state[0] += 3;
                }

            }

            // Reaching x 2068 on the raft drops the player with flagC false.
            if (state[10] == state[22]
                    && state[0] >= 2068) {
                state[10] = -1;
                flagC = false;
                setRaftState(9);
            }

            // The raft retires (state 5) once it is 44 px past the right edge, unless the player
            // stands on object state[21].
            if (state[5] + 176 + 44 < state[32 + state[22] + 105]
                    && state[10] != state[21]) {
                state[32 + state[22] + 0] = 5;
            }

            if (state[10] == state[22]) {
                state[1] = state[32 + state[22] + 140] + state[32 + state[22] + 210];
            }

        }

    }

    /**
     * Runs once the jump animation ends. The stored dx/dy is applied once here, then the new x/y
     * is tested against the target object.
     */
    public static final void resolveLanding() {
        if (state[32 + state[11] + 35] == 5) {
            state[0] += state[13];
            state[1] += state[12];
            // Horizontal catch window is the raft centre ±width/2. Vertically the player only
            // needs to reach 10 px above the raft top; anything else falls with flagC true.
            if (state[0] <= state[32 + state[22] + 105] + (state[32 + state[22] + 175] >> 1)
                    && state[0] >= state[32 + state[22] + 105] - (state[32 + state[22] + 175] >> 1)) {
                if (state[1] >= state[32 + state[22] + 140] - 10) {
                    state[1] = state[32 + state[22] + 140] + state[32 + state[22] + 210];
                    state[10] = state[22];
                    state[15] = 0;
                    // Landing zones measured from the raft centre, in quarters and eighths of its
                    // width. With width 64: within 16 px is a clean landing (state 1 plus effect
                    // 14); 16 to 24 px gives state 7 on the left or 6 on the right; beyond 24 px
                    // (3/8 of the width, 16 + 8) gives edge state 8, facing is set and x snaps to
                    // the edge at ±32. Each shift truncates on its own, so width 60 gives 15 + 7 =
                    // 22, not 22.5.
                    if (state[0] <= state[32 + state[22] + 105] - ((state[32 + state[22] + 175] >> 2) + (state[32 + state[22] + 175] >> 3))) {
                        state[2] = 0;
                        state[0] = state[32 + state[22] + 105] - (state[32 + state[22] + 175] >> 1);
                        setRaftState(8);
                    } else if (state[0] >= state[32 + state[22] + 105] + ((state[32 + state[22] + 175] >> 2) + (state[32 + state[22] + 175] >> 3))) {
                        state[2] = 1;
                        state[0] = state[32 + state[22] + 105] + (state[32 + state[22] + 175] >> 1);
                        setRaftState(8);
                    } else if (state[0] <= state[32 + state[22] + 105] - (state[32 + state[22] + 175] >> 2)) {
                        setRaftState(7);
                    } else if (state[0] >= state[32 + state[22] + 105] + (state[32 + state[22] + 175] >> 2)) {
                        setRaftState(6);
                    } else {
                        setRaftState(1);
                        playTrack(14, 0);
                    }

                } else {
                    state[10] = -1;
                    flagC = true;
                    setRaftState(9);
                }

            } else {
                state[10] = -1;
                flagC = true;
                setRaftState(9);
            }

        } else if (state[32 + state[11] + 35] == 3
                || state[32 + state[11] + 35] == 6) {
            state[0] += state[13];
            state[1] += state[12];
            if (state[0] <= state[32 + state[11] + 105] + (state[32 + state[11] + 175] >> 1)
                    && state[0] >= state[32 + state[11] + 105] - (state[32 + state[11] + 175] >> 1)) {
                // Type 3 and 6 targets are measured from their top plus their y offset. Only
                // object state[21] has edge zones (outer quarter gives state 8); every other
                // one lands straight into state 0. A miss falls with flagC false.
                if (state[1] >= state[32 + state[11] + 140] + state[32 + state[11] + 210] - 10) {
                    state[1] = state[32 + state[11] + 140] + state[32 + state[11] + 210];
                    state[10] = state[11];
                    if (state[11] == state[21]) {
                        if (state[0] <= state[32 + state[11] + 105] - (state[32 + state[11] + 175] >> 2)) {
                            setRaftState(8);
                        } else if (state[0] >= state[32 + state[11] + 105] + (state[32 + state[11] + 175] >> 2)) {
                            setRaftState(8);
                        } else {
                            setRaftState(0);
                        }

                    } else {
                        setRaftState(0);
                    }

                } else {
                    state[10] = -1;
                    flagC = false;
                    setRaftState(9);
                }

            } else {
                state[10] = -1;
                flagC = false;
                setRaftState(9);
            }

        } else {
            state[0] += state[13];
            state[1] += state[12];
            setRaftState(0);
        }

    }

    public static final void handleRaftInput() {
        switch (state[8]) {
            case 0:
                if ((heldKeys & 0x10040) != 0) {
                    if (state[10] != state[22]) {
                        if (state[2] == 0) {
                            setRaftState(2);
                        } else {
                            state[2] = 0;
                        }
                    }

                } else if ((pressedKeys & 0x40020) != 0
                        || (pressedKeys & 0x4004) != 0) {
                    setRaftState(5);
                }

                break;
            case 1:
                // The 0x4004 bits are taken by the first branch, so only the 0x40020 bits reach
                // state 5 here.
                if ((pressedKeys & 0x4004) != 0) {
                    setRaftState(0);
                } else if ((pressedKeys & 0x40020) != 0
                        || (pressedKeys & 0x4004) != 0) {
                    setRaftState(5);
                }

                // Checked after input, so a finished animation still moves the player to state 3
                // in the same tick.
                if (sprites[12].isLastFrame(0)) {
                    setRaftState(3);
                }

                break;
            case 2:
                if ((heldKeys & 0x10040) != 0) {
                    if (state[2] == 0) {
                        state[0] += 4;
                    } else {
                        state[2] = 0;
                    }

                } else if ((pressedKeys & 0x40020) == 0
                        && (pressedKeys & 0x4004) == 0) {
                    setRaftState(0);
                } else {
                    setRaftState(5);
                }

                // Walking off the footprint of the current object falls, except on type 3 or
                // object state[20], where the player drops into state 4.
                if (!(state[0] <= state[32 + state[10] + 105] + (state[32 + state[10] + 175] >> 1)
                        && state[0] >= state[32 + state[10] + 105] - (state[32 + state[10] + 175] >> 1))) {
                    if (state[32 + state[10] + 35] != 3
                            && state[10] != state[20]) {
                        state[10] = -1;
                        flagC = true;
                        setRaftState(9);
                    } else {
                        setRaftState(4);
                    }

                }

                break;
            case 3: {
                int move;
                // Slides 4 px per tick toward the object centre and snaps once within 4 px.
                // Starting 10 px left of centre takes 4, 4, then a snap from 2.
                if (Math.abs(move = state[0] - state[32 + state[10] + 105]) < 4) {
                    state[0] = state[32 + state[10] + 105];
                    setRaftState(0);
                } else if (move < 0) {
                    state[0] += 4;
                } else {
                    state[0] -= 4;
                }

                if ((pressedKeys & 0x40020) != 0
                        || (pressedKeys & 0x4004) != 0) {
                    setRaftState(5);
                }

                break;
            }
            case 4:
                if (sprites[12].isLastFrame(0)) {
                    resolveLanding();
                }

                break;
            case 5:
                if (sprites[12].isLastFrame(0)) {
                    resolveLanding();
                } else if (state[10] == state[22]
                        && state[3] == 46) {
                    // updateRaft does not carry a player in state 5, so this 3 px drift is the
                    // only horizontal motion during the in-place raft jump.
                    if (state[2] == 0) {
                        state[0] += 3;
                    } else {
                        state[0] -= 3;
                    }

                }

                break;
            case 6:
                if ((heldKeys & 0x8010) != 0) {
                    state[14] += 5;
                } else {
                    state[14]--;
                }

                // Balance meter: applyAction starts it at 15. Each held tick adds 5 and each tick
                // without the key takes 1, so holding the key recovers in 3 ticks and doing
                // nothing falls after 15.
                if (state[14] >= 30) {
                    setRaftState(3);
                } else if (state[14] <= 0) {
                    state[10] = -1;
                    flagC = true;
                    setRaftState(9);
                }

                break;
            case 7:
                if ((heldKeys & 0x10040) != 0) {
                    state[14] += 5;
                } else {
                    state[14]--;
                }

                if (state[14] >= 30) {
                    setRaftState(3);
                } else if (state[14] <= 0) {
                    state[10] = -1;
                    flagC = false;
                    setRaftState(9);
                }

                break;
            case 8:
                if ((heldKeys & 0x40020) != 0) {
                    state[14] += 5;
                } else {
                    state[14]--;
                }

                // Recovering from an edge landing scores 53 on the raft and 5 elsewhere. The
                // queued state is cleared only after state 11 is entered.
                if (state[14] >= 30) {
                    if (state[10] == state[22]) {
                        enqueue(53);
                    } else {
                        enqueue(5);
                    }

                    setRaftState(11);
                    state[18] = 0;
                } else if (state[14] <= 0) {
                    state[10] = -1;
                    flagC = false;
                    setRaftState(9);
                }

                break;
            case 9:
                if (sprites[12].isLastFrame(0)) {
                    setRaftState(10);
                }

                break;
            case 11:
                if (sprites[12].isLastFrame(0)) {
                    setRaftState(11);
                }
                break;
        }

        // No collisions during a jump or while standing on nothing.
        if (state[8] != 5
                && state[10] != -1) {
            checkCollisions();
        }

    }

    public static final void checkCollisions() {
        int ax1 = state[0] - 3;
        int ax2 = state[0] + 3;
        int ay2 = state[1] + 34;
        int ay1 = state[1] + 5;
        // Object fields sit 35 entries apart from index 32: +0 state, +35 type, +105 x, +140 y,
        // +175 width, +210 y offset, +245 collision box, +280 active flag. Only active objects
        // with a nonzero state are tested.
        for (int num = 0; num < 35; num++) {
            if (state[32 + num + 280] == 1
                    && state[32 + num + 0] != 0) {
                // Each box is 4 ints in sprite 40's table: x offset, y offset, width, height.
                // Boxes extend upward from the object's y, so by1 = y - (h + yoff) and by2 = y -
                // yoff.
                int bx1 = state[32 + num + 105] + sprites[40].collisionRects[state[32 + num + 245] * 4 + 0];
                int bx2 = state[32 + num + 105] + (sprites[40].collisionRects[state[32 + num + 245] * 4 + 2] + sprites[40].collisionRects[state[32 + num + 245] * 4 + 0]);
                int by1 = state[32 + num + 140] - (sprites[40].collisionRects[state[32 + num + 245] * 4 + 3] + sprites[40].collisionRects[state[32 + num + 245] * 4 + 1]);
                int by2 = state[32 + num + 140] - sprites[40].collisionRects[state[32 + num + 245] * 4 + 1];
                if (rectsOverlap(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                    // Any type but 4 knocks the player off. A type 4 object at or ahead of the
                    // player's x does too, and is set to state 2. One already behind the player is
                    // set to state 3 and the loop goes on. The loop returns on the first fall so
                    // that setRaftState(9) runs only once.
                    if (state[32 + num + 35] != 4) {
                        state[10] = -1;
                        flagC = false;
                        setRaftState(9);
                        return;
                    }
                    if (state[32 + num + 105] >= state[0]) {
                        sprites[40].resetAnim(1, 0, false);
                        state[32 + num + 0] = 2;
                        state[10] = -1;
                        flagC = false;
                        setRaftState(9);
                        return;
                    }
                    sprites[40].resetAnim(1, 5, false);
                    state[32 + num + 0] = 3;
                }

            }

        }

    }

    public static final void updateRaftCamera() {
        // Once the player is more than 110 px ahead of the camera, catch-up mode scrolls 3 px per
        // tick until the player sits 88 px (half of the 176 px screen) from the left edge. Then it
        // snaps the camera there.
        if (state[0] - state[5] > 110) {
            raftCameraCatchingUp = true;
        }

        // Dead zone: the camera only scrolls, 3 px per tick, when the player's screen x is below
        // 84 or above 92. It is kept between 3 and 1892.
        if (state[0] - state[5] < 84) {
            if (state[5] > 3
                    && state[0] - 88 < state[5]) {
                state[5] -= 3;
            }

        } else if (state[0] - state[5] > 92
                && state[5] < 1892
                && state[0] - 88 > state[5]) {
            state[5] += 3;
        }

        if (raftCameraCatchingUp) {
            if (state[0] - 88 > state[5]) {
                if (state[5] < 1892) {
                    state[5] += 3;
                }

            } else {
                state[5] = state[0] - 88;
                raftCameraCatchingUp = false;
            }

        }

        // The shake index stops at the last entry, and that entry is then added to the camera on
        // every call, so the camera drifts unless it is 0.
        if (raftShakeOffsets.length - 1 > state[28]) {
            state[28]++;
        }

        // Shake moves the camera x by the offset and state[6] by twice the offset.
        state[6] = 220 + raftShakeOffsets[state[28]] * 2;
        state[5] += raftShakeOffsets[state[28]];
    }

    // ---- Game 3, screen 8: the dominoes ----

    // 0 = set up, 1 = update, 2 = paint, 3 = release resources
    public static final void dominoStage(int event) {
        if (event == 0) {
            finished = false;
            state = new int[12];
            // difficulty must be 0, 1 or 2. Otherwise the platform count stays 0 and the
            // dominoCourseEnd line reads dominoX[-1]. Timed mode (gameMode 3) always gets
            // 50 platforms. dominoPointerStep sets the pointer speed.
            if (difficulty == 0) {
                if (gameMode == 3) {
                    state[11] = 50;
                } else {
                    state[11] = 9;
                }
                dominoPointerStep = 2;
            } else if (difficulty == 1) {
                if (gameMode == 3) {
                    state[11] = 50;
                } else {
                    state[11] = 15;
                }
                dominoPointerStep = 3;
            } else if (difficulty == 2) {
                if (gameMode == 3) {
                    state[11] = 50;
                } else {
                    state[11] = 20;
                }
                dominoPointerStep = 4;
            }

            startSoundReady = true;
            dominoFalling = new boolean[state[11]];
            dominoAngles = new int[state[11]];
            dominoFallDirs = new int[state[11]];
            dominoX = new int[state[11]];
            state[0] = 25;
            state[1] = 148;
            state[3] = 0;
            screenGraphics = backBuffer;
            // Platforms are 39 px apart starting at 85: 85, 124, 163, and so on. With 9 platforms
            // the last is at 397 and dominoCourseEnd is 443. With 50 it is 1996 and 2042.
            for (int x = 0; x < state[11]; x++) {
                if (x == 0) {
                    dominoX[x] = 85;
                } else {
                    dominoX[x] = dominoX[x - 1] + 26 + 13;
                }
                // A height of 89 maps to frame 0 in drawPlatforms: 17 - (89 + 13) / 6 = 0.
                dominoAngles[x] = 89;
                dominoFallDirs[x] = 0;
                dominoFalling[x] = false;
            }

            int palette = firstFilledSlotB();
            int width = getSlotB();
            int height = getSlotA();
            int slotX = getSlotD(width);
            int slotY = getSlotC(height);
            sprites[12].setSlotParams(0, palette, slotX, slotY, width, height, false);
            sprites[12].setSlotAnim(0, 0);
            sprites[12].resetAnim(0, 15, true);
            sprites[17].resetAnim(2, 5, true);
            sprites[42].resetAnim(3, 3, true);
            sprites[17].resetAnim(4, 9, false);
            dominoCourseEnd = dominoX[state[11] - 1] + 46;
            dominoMarkerVisible = false;
            state[8] = 0;
            frameCount = 0L;
            state[7] = 0;
            messageLabel = 146;
            introPending = true;
            setSubState(0);
            dominoesCrossed = 0;
            pauseStartMs = 0L;
            roundStartMs = System.currentTimeMillis();
            currentTime = System.currentTimeMillis();
            pendingSong = 6;
        }

        if (event == 1) {
            if (roundPhase == 7) {
                // The hint effect fires at most once per setup, because startSoundReady is set only in
                // mode 0. finished keeps the request alive until then.
                if (messageLabel != 147
                        && lastMessageLabel == 147) {
                    finished = true;
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }

                }

                if (finished && startSoundReady) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }

                // The first move away from 146 is forced to 147.
                if (messageLabel != 146
                        && introPending) {
                    messageLabel = 147;
                    introPending = false;
                }

                frameCount += 1L;
            }

            if (roundPhase == 9 || roundPhase == 10 || roundPhase == 16) {
                switch (subState) {
                    case 0:
                        setSubState(5);
                        setDominoPhase(6, true);
                        roundStartMs = System.currentTimeMillis();
                        break;
                    case 1:
                        if (gameMode == 3 && currentTime - roundStartMs >= dominoTimeLimit) {
                            // && binds tighter than ||. Goal type 1 needs at least the target
                            // count collected; goal type 2 needs at most that count.
                            if (gameInfo[toLogicalIndex(chosenGame)][0] == 1 && gameInfo[toLogicalIndex(chosenGame)][2] <= dominoesCrossed || gameInfo[toLogicalIndex(chosenGame)][0] == 2 && gameInfo[toLogicalIndex(chosenGame)][2] >= dominoesCrossed) {
                                setDominoPhase(3, true);
                                setSubState(2);
                                endRound(true);
                            } else {
                                setSubState(296);
                            }

                        }

                        updateDominoPlayer();
                        advanceDominoCamera();
                        break;
                    case 2:
                        // Keeps both effect timers pinned to the current tick, so their time
                        // windows start only when this state is left.
                        dominoGrowStartTick = dominoLandTick = frameCount;
                        if (gameMode != 3) {
                            advanceDominoCamera();
                        }
                        break;
                    case 3:
                        advanceDominoCamera();
                        break;
                    case 5:
                        // The walk-in moves 5 px per tick from 25, so it takes 3 ticks to reach
                        // 40. The round clock restarts afterwards so the walk-in is not timed.
                        if (state[0] < 40) {
                            state[0] = state[0] + 5;
                            break;
                        }
                        roundStartMs = System.currentTimeMillis();
                        setSubState(1);
                        setDominoPhase(7, true);
                        dominoGrowStartTick = dominoLandTick = frameCount;
                        break;
                    case 296:
                        advanceDominoCamera();
                        break;
                }

                frameCount += 1L;
                updateFallingDominoes();
            }

            updatePhase();
        }

        if (event == 2) {
            // The scene is skipped in game state 17 unless forceDraw is set. The interface is
            // always drawn last, on top. The draw calls above run back to front.
            if (roundPhase != 17
                    || forceDraw) {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawDominoBackground(screenGraphics);
                drawCourseEnds(backBuffer);
                drawPlatforms(backBuffer);
                drawDominoPlayer(backBuffer);
                applyClip(backBuffer);
                drawMarker(backBuffer);
                drawPointer(backBuffer);
                drawSparkle(backBuffer);
                if (gameMode == 3) {
                    drawDominoTimer(backBuffer);
                }

                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }

        if (event == 3) {
            Sprite.releaseAll();
        }

    }

    public static final void drawDominoTimer(Graphics graphics) {
        // The clock freezes while paused or outside play state 1. It shows the full time during
        // the walk-in or in game state 7.
        if (!gamePaused && subState == 1) {
            currentTime = System.currentTimeMillis();
        }

        if (subState == 5 || roundPhase == 7) {
            currentTime = roundStartMs;
        }

        // dominoTimeLimit must be at least 8, or dominoTimeLimit / 8 is 0 and this divides by zero. Elapsed
        // time picks one of 9 frames: with a 60000 ms limit, each 7500 ms moves one frame.
        int clockFrame = (int) ((currentTime - roundStartMs) / (dominoTimeLimit / 8L));
        sprites[17].drawModules(graphics, 37, 88, 200, 0, 0, 0);
        sprites[17].drawModules(graphics, 27 + clockFrame, 74, 226, 0, 0, 0);
        sprites[2].drawText(graphics, formatTime((int) (dominoTimeLimit - (currentTime - roundStartMs))), 93, 198, Graphics.HCENTER);
        sprites[2].drawText(graphics, "X " + dominoesCrossed, 152, 205, Graphics.HCENTER);
    }

    public static final void drawDominoBackground(Graphics graphics) {
        int screenW = 176;
        // Scroll is rounded down to a multiple of 5, so the background moves in 5 px steps. For
        // 183: 180 % 176 = 4, and tiles are drawn at -4 and 171.
        int step = state[3] / 5;
        int offset = step * 5 % screenW;
        int startX = offset * -1;
        for (int x = startX; x < screenW; x += (screenW - 1)) {
            sprites[41].drawModules(graphics, 0, x, 0, 0, 0, 0);
        }

    }

    public static final void drawCourseEnds(Graphics graphics) {
        sprites[42].drawModules(graphics, 21, 46 - state[3], 213, 0, 0, 0);
        sprites[42].drawModules(graphics, 21, dominoX[state[11] - 1] - state[3], 213, 1, 0, 0);
    }

    public static final void drawPlatforms(Graphics graphics) {
        int growIndex;
        if (state[7] != 0) {
            growIndex = state[7] - 1;
        } else {
            growIndex = 0;
        }

        // The last platform is skipped because drawCourseEnds draws it. Drawing right to left lets
        // the left platforms overlap the ones after them.
        for (int x = state[11] - 2; x >= 0; x--) {
            // The platform before state[7] plays its grow animation for 50 ticks after
            // dominoGrowStartTick, as long as it still has full height.
            if (x == growIndex
                    && dominoAngles[x] == 89
                    && state[7] != 0
                    && frameCount - dominoGrowStartTick < 50L) {
                sprites[42].drawFrame(graphics, 3, dominoX[x] - state[3], 213, 0, 0, 0);
                sprites[42].advanceFrame(3, gamePaused);
            } else if (dominoX[x] - state[3] < 186) {
                int index = 17 - (dominoAngles[x] + 13) / 6;
                if (dominoFallDirs[x] == 1) {
                    sprites[42].drawModules(graphics, index, dominoX[x] - state[3], 213, 1, 0, 0);
                } else {
                    sprites[42].drawModules(graphics, index, dominoX[x] - state[3], 213, 0, 0, 0);
                }

            }

        }

    }

    public static final void drawDominoPlayer(Graphics graphics) {
        sprites[12].drawSlot(graphics, 0, state[0] - state[3], state[1], 0, 0, 0);
        sprites[12].advanceSlot(0, gamePaused);
    }

    public static final void drawMarker(Graphics graphics) {
        if (dominoMarkerVisible) {
            if (state[7] != state[11] - 1 && subState == 1) {
                sprites[17].drawFrame(graphics, 5, dominoX[state[7]] - 6 + dominoMarkerOffset - state[3], 156, 0, 0, 0);
            }

            // Advances even when the marker is not drawn, so it stays in step.
            sprites[17].advanceFrame(5, gamePaused);
        }
    }

    public static final void drawPointer(Graphics graphics) {
        // The offset moves before the bounds test, so it can pass ±15 by up to dominoPointerStep - 1. With
        // step 4 from 0 it reaches 16 before turning. At state[7] equal to the count, the lower
        // turn point is -8.
        if (pointerSwing < 15 && !pointerMovingLeft) {
            pointerSwing += dominoPointerStep;
        } else if (pointerSwing > -15 && pointerMovingLeft) {
            pointerSwing -= dominoPointerStep;
        }

        if (state[7] != state[11]) {
            if (pointerSwing >= 15) {
                pointerMovingLeft = true;
            }

            if (pointerSwing <= -15) {
                pointerMovingLeft = false;
            }

        } else {
            if (pointerSwing >= 15) {
                pointerMovingLeft = true;
            }

            if (pointerSwing <= -8) {
                pointerMovingLeft = false;
            }

        }

        if (state[6] == 5) {
            // pointerJumpShift grows by dominoJumpStep only in phase 5, while below
            // dominoJumpTargetX - dominoJumpStep. Any other phase resets it to 0.
            if (pointerJumpShift < dominoJumpTargetX - dominoJumpStep) {
                pointerJumpShift += dominoJumpStep;
            }

        } else {
            pointerJumpShift = 0;
        }

        if (state[7] != state[11]
                && subState == 1) {
            sprites[17].drawModules(graphics, 21, dominoX[state[7]] - 6 + pointerSwing + pointerJumpShift - state[3], 131, 0, 0, 0);
        }

    }

    public static final void drawSparkle(Graphics graphics) {
        if (restartSparkle) {
            restartSparkle = false;
            sprites[17].resetAnim(4, 9, false);
        }

        if (state[7] != state[11] && state[7] != 0
                && roundPhase == 9) {
            if (!sprites[17].isLastFrame(4)) {
                sprites[17].drawFrame(graphics, 4, dominoX[state[7]] - 6 + pointerSwing + pointerJumpShift - state[3], 131, 0, 0, 0);
            }

            // The sparkle advances every 4th tick for 32 ticks after dominoLandTick, so at most 8
            // frames.
            if ((frameCount - dominoLandTick) % 4L == 0L && frameCount - dominoLandTick < 32L) {
                sprites[17].advanceFrame(4, gamePaused);
            }

        }

    }

    /**
     * i must be below the platform count.
     */
    public static final void markPlatform(int i, int dir) {
        dominoFalling[i] = true;
        dominoFallDirs[i] = dir;
    }

    /**
     * With updateAnim false the phase is stored without calling setDominoPlayerAnim.
     */
    public static final void setDominoPhase(int newPhase, boolean updateAnim) {
        state[6] = newPhase;
        if (updateAnim) {
            setDominoPlayerAnim(newPhase);
        }

    }


    public static final void setDominoPlayerAnim(int newPhase) {
        boolean loop = true;
        switch (newPhase) {
            case 0:
                break;

            case 1:
                state[9] = 60;
                break;

            case 2:
                if (flagV) {
                    state[9] = 50;
                } else {
                    state[9] = 52;
                }
                loop = false;
                break;

            case 3:
                state[9] = 107;
                break;

            case 4:
            default:
                break;

            case 5:
                state[9] = 51;
                loop = false;
                break;

            case 6:
                state[9] = 16;
                break;

            case 7:
                state[9] = 13;
                break;
        }
        if (state[10] != state[9]) {
            sprites[12].resetAnim(0, state[9], loop);
            state[10] = state[9];
        }
    }

    public static final void updateFallingDominoes() {
        for (int i = state[11] - 2; i >= 0; i--) {
            if (dominoFalling[i]) {
                // sinFixed and cotFixed return values with 12 fractional bits
                int tipX = dominoX[i] + ((60 * sinFixed(dominoAngles[i])) >> 12);
                int tipY = (60 * sinFixed(90 - dominoAngles[i])) >> 12;
                // The first entry falling with direction 1 turns only while its tip is less than
                // 32 pixels right of its base.
                if (i == 0 && dominoFallDirs[i] == 1) {
                    if (tipX < dominoX[i] + 32) {
                        dominoAngles[i] -= 10;
                    }
                } else if (i == state[11] - 2 && dominoFallDirs[i] == 2) {
                    if (tipX < dominoX[i + 1]) {
                        dominoAngles[i] -= 10;
                    }
                } else if (dominoFallDirs[i] == 2) {
                    int reach;
                    // 53248 is 13 << 12, so reach is 13 divided by the neighbour's cosine, in
                    // whole pixels: at angle 0 the cosine is 4096 and reach is 13. A neighbour
                    // angle of 90 makes the divisor zero.
                    int offset = (reach = 53248 / sinFixed(90 - dominoAngles[i + 1])) * sinFixed(dominoAngles[i + 1]) >> 12;
                    int contactX = dominoX[i + 1] - (reach - (offset * sinFixed(dominoAngles[i + 1]) >> 12));
                    int contactY = (offset * sinFixed(90 - dominoAngles[i + 1])) >> 12;
                    int neighbourY;
                    // If the tip has not yet reached the neighbour's line, the entry keeps turning
                    // in steps of 10 while its own line passes above the contact point. Otherwise
                    // the neighbour starts falling and takes this entry's direction.
                    if ((neighbourY = (cotFixed(dominoAngles[i + 1]) * (tipX + reach - dominoX[i + 1])) >> 12) < tipY) {
                        int ownY;
                        if ((ownY = (cotFixed(dominoAngles[i]) * (contactX - dominoX[i])) >> 12) > contactY) {
                            dominoAngles[i] -= 10;
                        }
                    } else {
                        dominoFalling[i + 1] = true;
                        if (dominoFallDirs[i] != dominoFallDirs[i + 1]) {
                            dominoFallDirs[i + 1] = dominoFallDirs[i];
                        }
                    }
                } else if (dominoFallDirs[i] == 1) {
                    int reach;
                    int offset = (reach = 53248 / sinFixed(90 - dominoAngles[i - 1])) * sinFixed(dominoAngles[i - 1]) >> 12;
                    int contactX = dominoX[i] + 26 + 13 - (reach - (offset * sinFixed(dominoAngles[i - 1]) >> 12));
                    int contactY = (offset * sinFixed(90 - dominoAngles[i - 1])) >> 12;
                    int neighbourY;
                    if ((neighbourY = (cotFixed(dominoAngles[i - 1]) * (tipX + reach - (dominoX[i] + 26 + 13))) >> 12) < tipY) {
                        int ownY;
                        if ((ownY = (cotFixed(dominoAngles[i]) * (contactX - dominoX[i])) >> 12) > contactY) {
                            dominoAngles[i] -= 10;
                        }
                    } else {
                        dominoFalling[i - 1] = true;
                        if (dominoFallDirs[i] != dominoFallDirs[i - 1]) {
                            dominoFallDirs[i - 1] = dominoFallDirs[i];
                        }
                    }
                }
            }
        }
    }

    public static final void updateDominoPlayer() {
        roundScore = dominoesCrossed = state[7];
        // When every entry has been crossed and the last landing was not short, the run ends.
        if (state[7] == state[11] && dominoLanding >= 0) {
            setDominoPhase(3, true);
            setSubState(2);
            endRound(true);
        }
        // After more than 32 counted frames since dominoLandTick, the player falls and the entries on
        // both sides are knocked over.
        if (state[7] != 0 && state[6] != 2) {
            if (frameCount - dominoLandTick > 32L) {
                flagV = true;
                markPlatform(state[7] - 1, 1);
                if (state[7] != state[11] - 1) {
                    markPlatform(state[7], 2);
                }
                setDominoPhase(2, true);
            }
        }
        switch (state[6]) {
            case 0:
                break;

            case 1:
            case 7:
                if (state[7] != 0) {
                    state[0] = dominoX[state[7] - 1] + ((60 * sinFixed(dominoAngles[state[7] - 1])) >> 12) - 6;
                    state[1] = 213 - ((60 * sinFixed(90 - dominoAngles[state[7] - 1])) >> 12) - 5;
                    if (dominoAngles[state[7] - 1] < 45) {
                        flagV = true;
                        setDominoPhase(2, true);
                    }
                }
                if ((pressedKeys & 0x40020) != 0) {
                    // A pointerSwing of exactly -8 or 8 matches no branch and leaves dominoLanding as it was.
                    if (pointerSwing > -8 && pointerSwing < 8) {
                        dominoLanding = 0;
                        sprites[17].resetAnim(5, 14, false);
                    } else if (pointerSwing < -8) {
                        dominoLanding = -10;
                        sprites[17].resetAnim(5, 13, false);
                    } else if (pointerSwing > 8) {
                        dominoLanding = 10;
                        sprites[17].resetAnim(5, 13, false);
                    }
                    dominoMarkerVisible = true;
                    dominoMarkerOffset = pointerSwing;
                    dominoJumpTargetX = (dominoX[state[7]] - 6 + pointerSwing) + pointerJumpShift;
                    if (state[7] == state[11] - 1) {
                        dominoJumpTargetX += 7;
                    }
                    // The move is split into four steps: from 60 to a target of 100, dominoJumpStep is 10.
                    // Case 5 returns before incrementing state[7], so the index advances only on
                    // landing.
                    dominoJumpStep = (dominoJumpTargetX - state[0]) / 4;
                    if (state[7] != 0) {
                        markPlatform(state[7] - 1, 1);
                    }
                    setDominoPhase(5, true);
                }
                break;

            case 2:
                if (sprites[12].isLastFrame(0)) {
                    setSubState(296);
                }
                break;

            case 5:
                if (state[0] < dominoJumpTargetX) {
                    restartSparkle = true;
                    state[0] = state[0] + dominoJumpStep;
                    return;
                }
                dominoMarkerVisible = false;
                restartSparkle = true;
                if (dominoLanding == 0) {
                    setDominoPhase(1, true);
                    dominoLandTick = frameCount;
                    dominoGrowStartTick = dominoLandTick;
                    playTrack(14, 0);
                } else if (dominoLanding == 10) {
                    if (state[7] != state[11] - 1) {
                        markPlatform(state[7], 1);
                        if (state[7] != state[11] - 1) {
                            markPlatform(state[7] + 1, 2);
                        }
                        flagV = true;
                        setDominoPhase(2, true);
                    } else {
                        setDominoPhase(1, true);
                        dominoLandTick = frameCount;
                        dominoGrowStartTick = dominoLandTick;
                    }
                } else if (dominoLanding == -10) {
                    // An undershoot knocks over the entry behind and the current one.
                    if (state[7] != 0) {
                        markPlatform(state[7] - 1, 1);
                    }
                    if (state[7] == 0) {
                        markPlatform(state[7], 2);
                    }
                    if (state[7] != state[11] - 1) {
                        markPlatform(state[7], 2);
                    }
                    flagV = false;
                    setDominoPhase(2, true);
                }
                state[7]++;
                break;
        }
    }

    public static final void advanceDominoCamera() {
        // The camera follows only once the player is more than 88 pixels ahead, half the 176-pixel
        // screen width. It moves 7 per call once the lead reaches 132. It stops at dominoCourseEnd - 181.
        if (state[0] - state[3] > 88 && state[3] < dominoCourseEnd - 176 - 5) {
            if (state[0] - state[3] < 132) {
                state[3] += 5;
            } else {
                state[3] += 7;
            }
        }
    }

    public static final void applyClip(Graphics g) {
        // Only subState 2 resets the clip to the full 176 x 220 screen.
        switch (subState) {
            case 2:
                g.setClip(0, 0, 176, 220);
                break;

            default:
                break;
        }
    }

    public static final void handleState(int mode) {
        if (mode == 0) { // INIT
            finished = false;
            frameCount = 0L;

            state = new int[24];
            // state[23] is the round length in ms: 300000 in mode 3, 60000 otherwise.
            if (gameMode == 3) {
                state[23] = 300000;
            } else {
                state[23] = 60000;
            }
            // state[19] is the score needed to win outside mode 3 and the hits an enemy lane
            // needs. state[22] is the enemy hit chance out of 11, so 3 gives 3 in 11. A difficulty
            // other than 0..2 leaves these at 0.
            if (difficulty == 0) {
                state[19] = 3;
                state[20] = 4;
                state[21] = 6;
                state[22] = 3;
            } else if (difficulty == 1) {
                state[19] = 3;
                state[20] = 5;
                state[21] = 10;
                state[22] = 5;
            } else if (difficulty == 2) {
                state[19] = 3;
                state[20] = 10;
                state[21] = 10;
                state[22] = 8;
            }
            laneAction = new int[2];
            laneSlot = new int[2];
            laneX = new int[2];
            laneY = new int[2];
            laneDirection = new int[2];
            laneHits = new int[2];
            laneGoalReached = new boolean[2];
            laneAnimId = new int[2];
            laneShownAnimId = new int[2];
            laneTrack = new int[2];
            state[8] = 0;
            state[9] = 220;
            state[0] = 88;
            state[1] = 185;
            state[2] = 0;
            state[18] = 0;
            state[3] = getSlotB();
            state[4] = getSlotA();
            state[5] = getSlotC(state[4]);
            state[6] = getSlotD(state[3]);
            // state[7] must be set before initLanes, which keeps drawing slot indices until it
            // gets one that differs from state[7].
            state[7] = firstFilledSlotB();
            sprites[12].setSlotParams(0, state[7], state[6], state[5], state[3], state[4], false);
            sprites[12].setSlotAnim(0, 2);
            sprites[12].resetAnim(2, 15, true);
            sprites[47].resetAnim(0, 3, true);
            sprites[17].resetAnim(1, 3, true);
            roundStartMs = System.currentTimeMillis();
            bunClockMs = System.currentTimeMillis();
            initLanes(62);
            initTargets();
            introPending = true;
            strikeLanded = false;
            messageLabel = 143;
            sprites[2].charGap = 1;
            sprites[2].lineGap = 3;
            setSubState(0);
            screenGraphics = backBuffer;
            setSoftKeys(2, -1);
            startSoundReady = true;
            pendingSong = 7;
        }
        if (mode == 1) { // UPDATE
            if (roundPhase == 7) {
                // Finishes once the menu leaves state 144. startSoundReady makes the closing track and
                // startSoundTick get set only once.
                if (messageLabel != 144 && lastMessageLabel == 144) {
                    finished = true;
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }

                }
                if (finished) {
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }

                }
                // Turns the intro menu state into 144 the first time it changes away from 143.
                if (messageLabel != 143 && introPending) {
                    messageLabel = 144;
                    introPending = false;
                }
                // frameCount advances only on screens 7, 9 and 10.
                frameCount++;
            }
            if (roundPhase == 9 || roundPhase == 10) {
                switch (subState) {
                    default:
                        break;
                    case 0:
                        // subState 0 restarts the round clock and puts the player into the idle
                        // action state.
                        pauseStartMs = 0L;
                        roundStartMs = System.currentTimeMillis();
                        bunClockMs = System.currentTimeMillis();
                        setSubState(1);
                        setPlayerAction(1, true);
                        break;
                    case 1:
                        // A target struck in updateStage keeps targetActive false until moveTargets
                        // respawns it on the next frame.
                        moveTargets();
                        updateStage();
                        updateLanes();
                        break;
                }
                frameCount++;
            }
            updatePhase();
        }
        if (mode == 2) { // DRAW
            // Screen 17 skips the scene unless forceDraw is set, but drawRoundOverlay still runs every
            // frame.
            if (roundPhase != 17 || forceDraw) {
                // Resets the clip to the full 176x220 screen before drawing.
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                paintBackdrop(screenGraphics);
                paintEnemies(backBuffer);
                paintBunPlayer(backBuffer);
                paintScroller(backBuffer);
                paintTargets(backBuffer);
                paintBunHud(backBuffer);
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (mode == 3) { // DESTROY
            // Releases the lane arrays and sprite data; state and the target arrays keep their
            // values.
            laneAction = null;
            laneSlot = null;
            laneX = null;
            laneY = null;
            laneDirection = null;
            laneAnimId = null;
            laneShownAnimId = null;
            laneTrack = null;
            laneHits = null;
            laneGoalReached = null;
            Sprite.releaseAll();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GAME GRAPHICS">
    public static final void paintBackdrop(Graphics g) {
        sprites[14].drawModules(g, 1, 0, 0, 0, 0, 0);
        sprites[48].drawModules(g, 0, 0, 0, 0, 0, 0);
    }

    public static final void paintScroller(Graphics graphics) {
        if (roundPhase != 7) {
            // The scroller offset cycles 0, 2, ..., 42 and back to 0; it stays still on screen 7.
            if (state[15] < 42) {
                state[15] += 2;
            } else {
                state[15] = 0;
            }
        }
        sprites[47].drawModules(graphics, 0, state[15], 77, 0, 0, 0);
    }

    public static final void paintBunPlayer(Graphics g) {
        sprites[17].drawModules(g, 38, state[0] - state[8], state[1], 0, 0, 0);
        sprites[12].drawSlot(g, 0, state[0] - state[8], state[1], 0, 0, 0);
        sprites[12].advanceSlot(0, gamePaused);
    }

    public static final void paintEnemies(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            sprites[12].drawSlot(graphics, laneSlot[i], laneX[i] - state[8], laneY[i], 0, 0, 0);
            sprites[12].advanceSlot(laneSlot[i], gamePaused);
        }
    }

    public static final void paintTargets(Graphics g) {
        for (int i = 0; i < 3; i++) {
            sprites[47].drawFrame(g, targetTrack[i], targetX[i] - state[8], targetY[i], 0, 0, 0);
            sprites[47].advanceFrame(targetTrack[i], gamePaused);
        }
    }

    public static final void paintBunHud(Graphics g) {
        int i = 0;
        // bunClockMs advances only while playing and not paused, so the clock freezes
        // otherwise; roundStartMs is the start mark.
        if (!gamePaused && subState == 1) {
            bunClockMs = System.currentTimeMillis();
        }
        // Pins the elapsed time at the limit, so the dial step stays at most 8 and the remaining
        // time passed to formatTime never goes negative.
        if (bunClockMs - roundStartMs > state[23]) {
            roundStartMs = bunClockMs - state[23];
        }
        // Timer dial step from 0 to 8 is the elapsed time over one eighth of the limit. With a
        // 60000 ms limit each step is 7500 ms, so 30000 ms elapsed picks frame 27 + 4 = 31.
        i = (int) ((bunClockMs - roundStartMs) / (state[23] / 8));
        sprites[17].drawModules(g, 37, 88, 208, 0, 0, 0);
        // During the last second, frame 35 replaces the computed step.
        if (state[23] - (bunClockMs - roundStartMs) <= 1000L) {
            sprites[17].drawModules(g, 35, 74, 234, 0, 0, 0);
        } else {
            sprites[17].drawModules(g, 27 + i, 74, 234, 0, 0, 0);
        }
        sprites[2].drawText(g, formatTime((int) (state[23] - (bunClockMs - roundStartMs))), 93, 206, Graphics.HCENTER);
        if (gameMode != 3) {
            // Outside mode 3 the score is capped at the goal and drawn as the single frame 79 +
            // score.
            if (state[18] > state[19]) {
                state[18] = state[19];
            }
            sprites[17].drawModules(g, 79 + state[18], 88, 24, 0, 0, 0);
            return;
        }
        // score digits, centred around x = 88
        int[] digits = new int[10];
        // Ten digit slots fit any non-negative int. A score of 0 skips the loop and draws nothing.
        int num = state[18];
        int len = 0;
        int width = 0;
        int x = 0;
        while (num > 0) {
            digits[len] = num % 10;
            num /= 10;
            width += sprites[17].getFrameWidth(83 + digits[len]);
            len++;
        }
        int startX = 88 - width / 2;
        for (i = len - 1; i >= 0; i--) {
            sprites[17].drawModules(g, 83 + digits[i], startX + x, 24, 0, 0, 0);
            x += sprites[17].getFrameWidth(83 + digits[i]);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GAME CONSTRUCT">
    public static final void initLanes(int animIndex) {
        int slot = 1;
        int track = 3;
        for (int i = 0; i < 2; i++) {
            // Lanes use slots 1 and 2 and tracks 3 and 4; slot 0 and track 2 belong to the player.
            laneSlot[i] = slot;
            laneTrack[i] = track;

            int slotB = getSlotB();
            int slotA = getSlotA();
            int slotD = getSlotD(slotB);
            int palette;

            // Выбираем слот, не равный state[7]
            while ((palette = randomIndex()) == state[7]);

            sprites[12].setSlotParams(laneSlot[i], palette, slotD, 1, slotB, slotA, false);
            sprites[12].setSlotAnim(laneSlot[i], laneTrack[i]);
            sprites[12].resetAnim(laneTrack[i], animIndex, true);

            // Lanes start at x 44 and 132, 44 px either side of the centre at 88.
            if (i < 1) {
                laneX[i] = (i + 1) * 44;
            } else {
                laneX[i] = (i + 2) * 44;
            }

            laneY[i] = 185;
            laneGoalReached[i] = false;
            laneHits[i] = 0;

            slot++;
            track++;
        }
    }

    public static final void initTargets() {
        targetDistances = new int[3][2];
        targetRightBound = new int[3];
        targetLeftBound = new int[3];
        targetX = new int[3];
        targetY = new int[3];
        targetTrack = new int[3];
        targetStartAnimId = new int[3];
        targetMovingRight = new boolean[3];
        targetActive = new boolean[3];
        int k = 0;
        for (int i = 0; i < 3; i++) {
            // Targets start at x 58, 116 and 174, with animations 5, 6 and 7.
            targetX[i] = (i + 1) * 58;
            targetY[i] = 77;
            targetTrack[i] = 5 + i;
            targetStartAnimId[i] = 3;
            targetMovingRight[i] = true;
            targetActive[i] = true;
            sprites[47].resetAnim(targetTrack[i], targetStartAnimId[i], true);
        }
    }

    public static final void moveTargets() {
        for (int i = 0; i < 3; i++) {
            if (targetMovingRight[i]) {
                // While targetMovingRight is set, a target moves right 2 px per frame up to targetRightBound[i]. It then
                // moves left down to targetLeftBound[i]. targetRightBound starts at 0, so on the first frame
                // each target picks a right bound at once and turns left toward 0.
                if (targetX[i] < targetRightBound[i]) {
                    targetX[i] += 2;
                } else if (targetActive[i]) {
                    // Masking with 0x7fffffff clears the sign, so % 89 gives 0..88. The right
                    // bound is 88..176 and the left bound 0..88.
                    targetRightBound[i] = (random.nextInt() & Integer.MAX_VALUE) % 89 + 88;
                    targetMovingRight[i] = false;
                } else {
                    targetRightBound[i] = 176;
                }
            } else if (targetX[i] > targetLeftBound[i]) {
                targetX[i] -= 2;
            } else if (targetActive[i]) {
                targetLeftBound[i] = (random.nextInt() & Integer.MAX_VALUE) % 89;
                targetMovingRight[i] = true;
            } else {
                targetLeftBound[i] = 0;
            }
            // A struck target reappears at the left or right edge with animation 3 and can be hit
            // again.
            if (!targetActive[i]) {
                if ((random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                    targetX[i] = 0;
                } else {
                    targetX[i] = 176;
                }
                sprites[47].resetAnim(targetTrack[i], 3, true);
                targetActive[i] = true;
            }
        }
    }

    public static final void updateStage() {
        // Once the round time is used up, soft key 296 is sent every frame.
        if (bunClockMs - roundStartMs >= state[23]) {
            setSubState(296);
        }
        switch (state[11]) {
            default:
                break;
            case 0:
                break;
            case 1:
                state[2] = 0;
                if ((heldKeys & 0x8010) != 0) {
                    setPlayerAction(5, true);
                } else if ((heldKeys & 0x10040) != 0) {
                    setPlayerAction(6, true);
                } else if ((pressedKeys & 0x40020) != 0 || (heldKeys & 0x4004) != 0) {
                    setPlayerAction(2, true);
                }
                // Outside mode 3, reaching state[19] points ends the stage. In mode 3 the score is
                // copied into roundScore.
                if (gameMode != 3) {
                    if (state[18] >= state[19]) {
                        setPlayerAction(13, true);
                        setSubState(2);
                        endRound(true);
                        return;
                    }
                    break;
                }
                roundScore = state[18];
                break;
            case 2:
                if (sprites[12].isLastFrame(2)) {
                    if (strikeLanded) {
                        setPlayerAction(3, true);
                        strikeLanded = false;
                        break;
                    }
                    setPlayerAction(4, true);
                    break;
                }
                for (int i = 0; i < 3; i++) { // БИТЬ ЦЕЛИ
                    if (targetActive[i] && spritesCollide(sprites[12], 2, state[0], state[1], sprites[47], targetTrack[i], targetX[i], targetY[i], true)) {
                        // strikeLanded lets one strike score at most one target. When the strike
                        // animation ends, it selects the hit (3) or miss (4) follow-up and is
                        // cleared.
                        if (!strikeLanded) {
                            strikeLanded = true;
                            // Points count only while time remains and on screen 9.
                            if (state[23] - (bunClockMs - roundStartMs) > 0L && roundPhase == 9) {
                                state[18]++;
                                roundScore = state[18];
                            }
                            targetActive[i] = false;
                            sprites[47].resetAnim(targetTrack[i], 2, true);
                        }
                    }
                }
                break;
            case 3:
            case 4:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(1, true);
                }
                break;
            case 5:
                state[2] = 1;
                if ((heldKeys & 0x8010) != 0) {
                    // Walking steps 5 px per frame within 12..164, and only when playerAttack returns
                    // false.
                    if (!playerAttack(state[2]) && state[0] - 5 > 12) {
                        state[0] -= 5;
                    }
                    break;
                }
                setPlayerAction(1, true);
                break;
            case 6:
                state[2] = 2;
                if ((heldKeys & 0x10040) != 0) {
                    if (!playerAttack(state[2]) && state[0] + 5 < 164) {
                        state[0] += 5;
                    }
                    break;
                }
                setPlayerAction(1, true);
                break;
            case 7:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(1, true);
                }
                break;
            case 8:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(1, true);
                }
                break;
            case 9:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(11, true);
                }
                break;
            case 10:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(12, true);
                }
                break;
            case 11:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(1, true);
                }
                break;
            case 12:
                if (sprites[12].isLastFrame(2)) {
                    setPlayerAction(1, true);
                }
                break;
        }
    }

    public static final void updateLanes() {
        updateEnemyAI();
        for (int i = 0; i < 2; i++) {
            switch (laneAction[i]) {
                case 1: // СТОЯТЬ НА МЕСТЕ
                    laneDirection[i] = 0;
                    break;
                case 2:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 1, true);
                        break;
                    }
                    // An enemy strike can hit only the target with its own index, with a chance of
                    // state[22] in 11.
                    if (spritesCollide(sprites[12], laneTrack[i], laneX[i], laneY[i], sprites[47], targetTrack[i], targetX[i], targetY[i], true) && (random.nextInt() & Integer.MAX_VALUE) % 11 < state[22]) {
                        targetActive[i] = false;
                        sprites[47].resetAnim(targetTrack[i], 2, true);
                        laneHits[i]++;
                        messageLabel = 145;
                        // Outside mode 3, the state[19]th hit sends the lane to state 13. That
                        // state clears the lane's hits when its animation ends.
                        if (gameMode != 3 && laneHits[i] == state[19]) {
                            laneGoalReached[i] = true;
                            setEnemyAction(i, 13, true);
                        }
                    }
                    break;
                case 5:
                    laneDirection[i] = 1;
                    // A lane steps 3 px per frame, staying strictly inside laneRangeMinX..laneRangeMaxX, and
                    // only when enemyAttack is false.
                    if (!enemyAttack(i, laneDirection[i]) && laneX[i] - 3 > laneRangeMinX[i]) {
                        laneX[i] -= 3;
                    }
                    break;
                case 6:
                    laneDirection[i] = 2;
                    if (!enemyAttack(i, laneDirection[i]) && laneX[i] + 3 < laneRangeMaxX[i]) {
                        laneX[i] += 3;
                    }
                    break;
                case 7:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 1, true);
                    }
                    break;
                case 8:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 1, true);
                    }
                    break;
                case 9:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 11, true);
                    }
                    break;
                case 10:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 12, true);
                    }
                    break;
                case 11:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 1, true);
                    }
                    break;
                case 12:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        setEnemyAction(i, 1, true);
                    }
                    break;
                case 13:
                    if (sprites[12].isLastFrame(laneTrack[i])) {
                        laneGoalReached[i] = false;
                        laneHits[i] = 0;
                        setEnemyAction(i, 1, true);
                    }
                    break;
                case 15: // уходит вбок за край экрана, затем пересоздаётся
                    // The lane leaves toward the nearer edge at 3 px per frame. Once x is outside
                    // 0..176 it respawns with a new look in state 0.
                    if (laneX[i] < 88) {
                        laneX[i] -= 3;
                        updateEnemyAnimation(5, i);
                    } else {
                        laneX[i] += 3;
                        updateEnemyAnimation(6, i);
                    }
                    if (laneX[i] >= 0 && laneX[i] <= 176) {
                        break;
                    }
                    int slotB = getSlotB();
                    int slotA = getSlotA();
                    int slotD = getSlotD(slotB);
                    int palette;
                    while ((palette = randomIndex()) == state[7]);
                    sprites[12].setSlotParams(laneSlot[i], palette, slotD, 1, slotB, slotA, false);
                    sprites[12].setSlotAnim(laneSlot[i], laneTrack[i]);
                    laneGoalReached[i] = false;
                    laneHits[i] = 0;
                    setEnemyAction(i, 0, true);
                    break;
                default:
                    break;
            }
        }
    }
    // </editor-fold>

	public static final void setPlayerAction(int action, boolean animate)
	{
		// With animate false, only the action changes and the sprite keeps its current animation.
		state[11] = action;
		if (animate)
		{
			updatePlayerAnimation(action);
		}
	}

	public static final void setEnemyAction(int enemy, int action, boolean animate)
	{
		laneAction[enemy] = action;
		if (animate)
		{
			updateEnemyAnimation(action, enemy);
		}
	}

	// Maps the player's action to an animation id and starts it when it changed
	public static final void updatePlayerAnimation(int action)
	{
		boolean loop = true;
		switch (action)
		{
			case 0:
				state[12] = 15;
				break;
			case 1:
				state[12] = 62;
				break;
			case 2:
				state[12] = 72;
				// Attack, hit and the other non-looping actions play once. Idle and walk
				// animations loop.
				loop = false;
				break;
			case 3:
				state[12] = 74;
				loop = false;
				break;
			case 4:
				state[12] = 73;
				loop = false;
				break;
			case 5:
				state[12] = 64;
				break;
			case 6:
				state[12] = 65;
				break;
			case 7:
				state[12] = 70;
				loop = false;
				break;
			case 8:
				state[12] = 71;
				loop = false;
				break;
			case 9:
				state[12] = 67;
				loop = false;
				break;
			case 10:
				state[12] = 66;
				loop = false;
				break;
			case 11:
				state[12] = 69;
				loop = false;
				break;
			case 12:
				state[12] = 68;
				loop = false;
				break;
			case 13:
				state[12] = 63;
				break;
			case 16:
				state[12] = 62;
				break;
			default:
				break;
		}
		// The animation restarts only when the id changes, so repeating an action does not reset
		// it. Actions with no case keep the previous id.
		if (state[13] != state[12])
		{
			sprites[12].resetAnim(2, state[12], loop);
			state[13] = state[12];
		}
	}

	// Maps an enemy's action to an animation id and starts it when it changed
	public static final void updateEnemyAnimation(int action, int enemy)
	{
		boolean loop = true;
		switch (action)
		{
			case 0:
				laneAnimId[enemy] = 15;
				break;
			case 1:
				laneAnimId[enemy] = 62;
				break;
			case 2:
				laneAnimId[enemy] = 72;
				loop = false;
				break;
			case 5:
				laneAnimId[enemy] = 64;
				break;
			case 6:
				laneAnimId[enemy] = 65;
				break;
			case 7:
				laneAnimId[enemy] = 70;
				loop = false;
				break;
			case 8:
				laneAnimId[enemy] = 71;
				loop = false;
				break;
			case 9:
				laneAnimId[enemy] = 67;
				loop = false;
				break;
			case 10:
				laneAnimId[enemy] = 66;
				loop = false;
				break;
			case 11:
				laneAnimId[enemy] = 69;
				loop = false;
				break;
			case 12:
				laneAnimId[enemy] = 68;
				loop = false;
				break;
			case 13:
				laneAnimId[enemy] = 63;
				// Unlike the player, action 13 does not loop for enemies.
				loop = false;
				break;
			case 16:
				laneAnimId[enemy] = 62;
				break;
			default:
				break;
		}
		if (laneShownAnimId[enemy] != laneAnimId[enemy])
		{
			sprites[12].resetAnim(laneTrack[enemy], laneAnimId[enemy], loop);
			laneShownAnimId[enemy] = laneAnimId[enemy];
		}
	}

	// Lets the player hit an enemy within 30 units on the given side (1 = left, 2 = right)
	public static final boolean playerAttack(int direction)
	{
		// Only the first qualifying enemy in index order is hit per call.
		for (int enemy = 0; enemy < 2; enemy++)
		{
			if (!laneGoalReached[enemy])
			{
				if (direction == 1)
				{
					// Enemies already in a hit action (9-12) are skipped, so a hit cannot restart
					// while one is playing. The range check is strict: a gap of exactly 30 misses.
					if (laneX[enemy] < state[0] && state[0] - laneX[enemy] < 30 && laneAction[enemy] != 9
							&& laneAction[enemy] != 10 && laneAction[enemy] != 11 && laneAction[enemy] != 12)
					{
						setPlayerAction(7, true);
						setEnemyAction(enemy, 9, true);
						return true;
					}
				}
				else if (direction == 2 && laneX[enemy] > state[0] && laneX[enemy] - state[0] < 30
						&& laneAction[enemy] != 9 && laneAction[enemy] != 10 && laneAction[enemy] != 11
						&& laneAction[enemy] != 12)
				{
					setPlayerAction(8, true);
					setEnemyAction(enemy, 10, true);
					return true;
				}
			}
		}
		return false;
	}

	// Lets an enemy hit another enemy or the player within 30 units on the given side
	public static final boolean enemyAttack(int attacker, int direction)
	{
		for (int other = 0; other < 2; other++)
		{
			if (!laneGoalReached[other] && other != attacker)
			{
				if (direction == 1)
				{
					if (laneX[other] < laneX[attacker] && laneX[attacker] - laneX[other] < 30
							&& laneAction[other] != 9 && laneAction[other] != 10 && laneAction[other] != 11
							&& laneAction[other] != 12)
					{
						setEnemyAction(attacker, 7, true);
						// The masked roll is 0..10, so the hit lands only when the roll is below
						// state[20]. The attacker's swing still plays and true is still
						// returned on a miss.
						if ((random.nextInt() & Integer.MAX_VALUE) % 11 < state[20])
						{
							setEnemyAction(other, 9, true);
						}
						return true;
					}
				}
				else if (direction == 2 && laneX[other] > laneX[attacker] && laneX[other] - laneX[attacker] < 30
						&& laneAction[other] != 9 && laneAction[other] != 10 && laneAction[other] != 11
						&& laneAction[other] != 12)
				{
					setEnemyAction(attacker, 8, true);
					if ((random.nextInt() & Integer.MAX_VALUE) % 11 < state[20])
					{
						setEnemyAction(other, 10, true);
					}
					return true;
				}
			}
		}
		// Other enemies are checked before the player, so the player is a target only when no
		// enemy is in reach on that side.
		if (direction == 1)
		{
			// The player cannot be hit while already in a hit action (9-12), in action 3, or while
			// strikeLanded is set.
			if (state[0] < laneX[attacker] && laneX[attacker] - state[0] < 30 && state[11] != 9
					&& state[11] != 10 && state[11] != 11 && state[11] != 12 && state[11] != 3
					&& !strikeLanded)
			{
				setEnemyAction(attacker, 7, true);
				if ((random.nextInt() & Integer.MAX_VALUE) % 11 < state[20])
				{
					setPlayerAction(9, true);
				}
				return true;
			}
		}
		else if (direction == 2 && state[0] > laneX[attacker] && state[0] - laneX[attacker] < 30
				&& state[11] != 9 && state[11] != 10 && state[11] != 11 && state[11] != 12
				&& state[11] != 3 && !strikeLanded)
		{
			setEnemyAction(attacker, 8, true);
			if ((random.nextInt() & Integer.MAX_VALUE) % 11 < state[20])
			{
				setPlayerAction(10, true);
			}
			return true;
		}
		return false;
	}

	// Moves each idle enemy toward the nearest target in its range, or toward the player
	public static final void updateEnemyAI()
	{
		for (int enemy = 0; enemy < 2; enemy++)
		{
			// Enemies that are attacking, being hit, or in actions 2, 13 or 15 keep their current
			// action. The AI only steers idle or moving enemies.
			if (laneAction[enemy] != 7 && laneAction[enemy] != 8 && laneAction[enemy] != 9
					&& laneAction[enemy] != 10 && laneAction[enemy] != 11 && laneAction[enemy] != 12
					&& laneAction[enemy] != 2 && laneAction[enemy] != 13 && laneAction[enemy] != 15
					&& !laneGoalReached[enemy])
			{
				for (int target = 0; target < 3; target++)
				{
					int offset = targetX[target] - laneX[enemy];
					targetDistances[target][0] = offset < 0 ? -offset : offset;
					// Keeps the target index next to its distance so the index survives the sort.
					targetDistances[target][1] = target;
				}
				// Bubble sort the targets by distance
				for (int last = 2; last >= 0; last--)
				{
					for (int j = 1; j <= last; j++)
					{
						if (targetDistances[j - 1][0] > targetDistances[j][0])
						{
							int distance = targetDistances[j - 1][0];
							int index = targetDistances[j - 1][1];
							targetDistances[j - 1][0] = targetDistances[j][0];
							targetDistances[j - 1][1] = targetDistances[j][1];
							targetDistances[j][0] = distance;
							targetDistances[j][1] = index;
						}
					}
				}
				int nearest = targetDistances[0][1];
				// The enemy chases the nearest target only while it lies strictly inside that
				// enemy's own x range. Otherwise it chases the player, and with neither in range
				// it falls back to action 1.
				if (targetX[nearest] > laneRangeMinX[enemy] && targetX[nearest] < laneRangeMaxX[enemy])
				{
					int offset;
					// The dead zone of 3 units stops the enemy flipping between left and right
					// once it is near the goal.
					if ((offset = targetX[nearest] - laneX[enemy]) < -3)
					{
						setEnemyAction(enemy, 5, true);
					}
					else if (offset > 3)
					{
						setEnemyAction(enemy, 6, true);
					}
				}
				else if (state[0] > laneRangeMinX[enemy] && state[0] < laneRangeMaxX[enemy])
				{
					int offset;
					if ((offset = state[0] - laneX[enemy]) < -3)
					{
						setEnemyAction(enemy, 5, true);
					}
					else if (offset > 3)
					{
						setEnemyAction(enemy, 6, true);
					}
				}
				else
				{
					setEnemyAction(enemy, 1, true);
				}
				int offset;
				// Uses the nearest target even when that target was outside the enemy's range. It
				// must be active and within 9 units, and then passes the same 0..10 roll against
				// state[21].
				if ((offset = targetX[nearest] - laneX[enemy]) > -10 && offset < 10 && targetActive[nearest]
						&& (random.nextInt() & Integer.MAX_VALUE) % 11 < state[21])
				{
					setEnemyAction(enemy, 2, true);
				}
			}
		}
	}

	// Tests the current frame rectangles of two sprites for overlap
	public static final boolean spritesCollide(Sprite first, int firstAnim, int firstX, int firstY, Sprite second,
			int secondAnim, int secondX, int secondY, boolean check)
	{
		if (check)
		{
			// collisionRects holds four entries per frame: x offset, y offset, width and height.
			int x1 = firstX + first.collisionRects[first.getFrameIndex(firstAnim) * 4 + 0];
			int y1 = firstY + first.collisionRects[first.getFrameIndex(firstAnim) * 4 + 1];
			byte width1 = first.collisionRects[first.getFrameIndex(firstAnim) * 4 + 2];
			byte height1 = first.collisionRects[first.getFrameIndex(firstAnim) * 4 + 3];
			int x2 = secondX + second.collisionRects[second.getFrameIndex(secondAnim) * 4 + 0];
			int y2 = secondY - second.collisionRects[second.getFrameIndex(secondAnim) * 4 + 1];
			return rectsOverlap(x1, y1, x1 + width1, y1 + height1, x2, y2,
					x2 + second.collisionRects[second.getFrameIndex(secondAnim) * 4 + 2],
					y2 + second.collisionRects[second.getFrameIndex(secondAnim) * 4 + 3]);
		}
		// With check false, this always reports no collision.
		return false;
	}

	// 0 = init, 1 = update, 2 = paint, 3 = release
	public static final void processGame(int phase)
	{
		if (phase == 0)
		{
			finished = false;
			// Must be allocated before initPlayer, which writes into it.
			state = new int[20];
			initPlayer();
			initTanks();
			initAllies();
			resetBlinkTimers();
			state[7] = 0;
			state[8] = 0;
			frameCount = 0L;
			lastRegenTick = 0L;
			startSoundReady = true;
			screenGraphics = backBuffer;
			tankRetargetTick = frameCount;
			activeSlots = new int[3];
			enemyTargetIds = new int[4];
			bulletActive = new boolean[7];
			bulletOriginX = new int[7];
			bulletOriginY = new int[7];
			bulletAngle = new int[7];
			bulletDistance = new int[7];
			bulletEndCount = new int[7];
			bulletLastHitTime = new long[7];
			messageLabel = 154;
			for (int slot = 0; slot < 7; slot++)
			{
				// Effect slot layout: 0 is the player, 1-2 are the allies (ally + 1), and 3-6 are
				// the tanks (tank + 3). Each starts on its non-looping animation 0, and slot 8
				// carries the looping player effect.
				explosionAnim[slot] = slot;
				sprites[50].resetAnim(explosionAnim[slot], 0, false);
			}
			sprites[50].resetAnim(8, 1, true);
			setSubState(0);
			pauseStartMs = 0L;
			roundStartMs = System.currentTimeMillis();
			clockMs = System.currentTimeMillis();
			setSoftKeys(2, -1);
			introPending = true;
			updateTeams();
			pendingSong = 5;
		}
		if (phase == 1)
		{
			if (roundPhase == 7)
			{
				if (messageLabel != 155 && lastMessageLabel == 155)
				{
					finished = true;
					// startSoundReady makes the transition sound and startSoundTick fire only
					// once per game.
					if (startSoundReady)
					{
						playTrack(13, 0);
						startSoundTick = frameCount;
						startSoundReady = false;
					}
				}
				if (finished && startSoundReady)
				{
					playTrack(13, 0);
					startSoundTick = frameCount;
					startSoundReady = false;
				}
				// Switches messageLabel to 155 only once, the first time it leaves 154.
				if (messageLabel != 154 && introPending)
				{
					messageLabel = 155;
					introPending = false;
				}
				frameCount += 1L;
			}
			if ((roundPhase == 9 || roundPhase == 10) && !gamePaused)
			{
				switch (subState)
				{
					case 0:
						roundStartMs = System.currentTimeMillis();
						setSubState(1);
						// Timing restarts after the stage loads, so loading time is not counted.
						roundStartMs = System.currentTimeMillis();
						break;
					case 1:
						if (gameMode != 3)
						{
							regenerateHealth();
						}
						if (gameMode == 3)
						{
							// Respawn destroyed tanks at a random column
							for (int tank = 0; tank < 4; tank++)
							{
								if (botAlive[tank] == 0)
								{
									// A respawn picks one of the columns 22, 66, 110 or 154. It
									// comes back at y 95 (389120 >> 12), below the initial row of
									// 120.
									botX[tank] = 22 + ((random.nextInt() & Integer.MAX_VALUE) % 4) * 44 << 12;
									botY[tank] = 389120;
									botAngle[tank] = 270;
									botAlive[tank] = 1;
									botHealth[tank] = 100;
									botTarget[tank] = 200;
									botClaimedBy[tank] = 200;
									// Resets this tank's explosion slot so the effect can play
									// again on its next death.
									sprites[50].resetAnim(explosionAnim[tank + 1 + 2], 0, false);
								}
							}
						}
						updateTeams();
						handleTankInput();
						updateTankShots();
						updateTankAI();
						break;
					default:
						break;
				}
				frameCount += 1L;
			}
			updatePhase();
		}
		if (phase == 2)
		{
			// Screen 17 keeps the previous frame unless forceDraw is set. The overlay is drawn
			// either way.
			if (roundPhase != 17 || forceDraw)
			{
				backBuffer.setClip(0, 0, 176, 220);
				screenGraphics = backBuffer;
				drawArena(screenGraphics);
				drawTankMarker(backBuffer);
				drawUnits(backBuffer);
				drawBullets(backBuffer);
				drawExplosions(backBuffer);
				if (gameMode == 3)
				{
					drawTankTimer(backBuffer);
				}
				drawPendingText(backBuffer);
			}
			drawRoundOverlay(backBuffer);
		}
		if (phase == 3)
		{
			Sprite.releaseAll();
		}
	}

	public static final void drawTankMarker(Graphics graphics)
	{
		if (state[18] > 0)
		{
			sprites[50].drawFrame(graphics, 8, (state[2] >> 12) - state[7],
					220 - (state[3] >> 12) - state[8], 0, 0, 0);
			sprites[50].advanceFrame(8, gamePaused);
		}
	}

	public static final void drawTankTimer(Graphics graphics)
	{
		if (!gamePaused && subState == 1)
		{
			// clockMs is refreshed only while running subState 1, so the shown time freezes
			// during pause.
			clockMs = System.currentTimeMillis();
			roundScore = (int) ((clockMs - roundStartMs) / 1000L);
		}
		sprites[17].drawModules(graphics, 37, 88, 20, 0, 0, 0);
		sprites[2].drawText(graphics, formatTime((int) (clockMs - roundStartMs)), 93, 18, Graphics.HCENTER);
	}

	// Draws the destruction animations of tanks, allies and the player
	public static final void drawExplosions(Graphics graphics)
	{
		for (int tank = 0; tank < 4; tank++)
		{
			// An explosion plays only after the unit's health drops to 0 or below, and only until
			// its animation finishes.
			if (!sprites[50].isLastFrame(explosionAnim[tank + 1 + 2]) && botHealth[tank] <= 0)
			{
				sprites[50].drawFrame(graphics, explosionAnim[tank + 1 + 2], (botX[tank] >> 12) - state[7],
						220 - (botY[tank] >> 12) - state[8], 0, 0, 0);
				sprites[50].advanceFrame(explosionAnim[tank + 1 + 2], gamePaused);
			}
		}
		for (int ally = 0; ally < 2; ally++)
		{
			if (!sprites[50].isLastFrame(explosionAnim[ally + 1]) && allyHealth[ally] <= 0)
			{
				sprites[50].drawFrame(graphics, explosionAnim[ally + 1], (allyX[ally] >> 12) - state[7],
						220 - (allyY[ally] >> 12) - state[8], 0, 0, 0);
				sprites[50].advanceFrame(explosionAnim[ally + 1], gamePaused);
			}
		}
		if (!sprites[50].isLastFrame(0) && state[18] <= 0)
		{
			sprites[50].drawFrame(graphics, 0, (state[2] >> 12) - state[7],
					220 - (state[3] >> 12) - state[8], 0, 0, 0);
			sprites[50].advanceFrame(0, gamePaused);
		}
	}

	// Draws tanks, allies, the player and scenery sorted by depth.
	// Ids: 10+ tank, 20+ ally, 30+ player, 40+ scenery.
	public static final void drawUnits(Graphics graphics)
	{
		// The three extra entries hold the scenery pieces, which are sorted together with the
		// units.
		int[] ids = new int[activeCount + enemyTargetCount + 3];
		int[] depths = new int[activeCount + enemyTargetCount + 3];
		int count = 0;
		for (int n = 0; n < enemyTargetCount; n++)
		{
			ids[count] = 10 + enemyTargetIds[n];
			// Depth is the unit's screen y, 220 minus the world y, because world y grows upward.
			// After the ascending sort, lower depths are drawn first, so units nearer the bottom
			// overlap the ones behind them.
			depths[count] = 220 - (botY[enemyTargetIds[n]] >> 12);
			count++;
		}
		for (int n = 0; n < activeCount; n++)
		{
			// An activeSlots entry of 2 stands for the player and gets an id in the 30s instead of
			// an ally id.
			if (activeSlots[n] != 2)
			{
				ids[count] = 20 + activeSlots[n];
				depths[count] = 220 - (allyY[activeSlots[n]] >> 12);
				count++;
			}
			else
			{
				ids[count] = 30 + activeSlots[n];
				depths[count] = 220 - (state[3] >> 12);
				count++;
			}
		}
		for (int n = 0; n < 3; n++)
		{
			ids[count] = 40 + (1 + n);
			// Scenery depth is the bottom edge of its frame (offset plus height), so units above
			// that edge are drawn behind it.
			depths[count] = sprites[51].getFrameOffsetY(1 + n, 1) + sprites[51].collisionRects[(1 + n) * 4 + 3];
			count++;
		}
		for (int n = 0; n < activeCount + enemyTargetCount + 3; n++)
		{
			for (int m = n + 1; m < activeCount + enemyTargetCount + 3; m++)
			{
				if (depths[m] < depths[n])
				{
					int depth = depths[n];
					depths[n] = depths[m];
					depths[m] = depth;
					int id = ids[n];
					ids[n] = ids[m];
					ids[m] = id;
				}
			}
		}
		for (int n = 0; n < activeCount + enemyTargetCount + 3; n++)
		{
			if (ids[n] >= 30 && ids[n] < 40)
			{
				if (!sprites[50].isLastFrame(0))
				{
					// Selects one of 16 facing frames. Example: 90 degrees gives 90*16/360 = 4,
					// and 359 gives 15.
					int frame = state[4] * 16 / 360;
					sprites[49].setPalette(0);
					// A blink timer of -1 is idle. While running, odd values switch to palette 4,
					// and the count drops on every other frame until it reaches -1.
					if (blinkCounters[0] != -1)
					{
						sprites[49].setPalette(blinkCounters[0] % 2 == 0 ? 0 : 4);
						if (blinkTick % 2 == 0)
						{
							blinkCounters[0]--;
						}
					}
					sprites[49].drawModules(graphics, frame, (state[2] >> 12) - state[7],
							220 - (state[3] >> 12) - state[8], 0, 0, 0);
					graphics.setColor(0);
					// The outline is 26x3 and sits one pixel left of and above the 25x2 bar it
					// frames.
					graphics.drawRect((state[2] >> 12) - 13 - 1 - state[7],
							220 - ((state[3] >> 12) - 15 + 1) - state[8], 26, 3);
					graphics.setColor(65280);
					graphics.fillRect((state[2] >> 12) - 13 - state[7],
							220 - ((state[3] >> 12) - 15) - state[8], 25 * state[18] / 100, 2);
				}
			}
			else if (ids[n] < 20)
			{
				// Tank 2 is drawn with palette 3 and the other tanks with palette 1. That base
				// palette is restored on the even blink steps.
				if (ids[n] - 10 == 2)
				{
					sprites[49].setPalette(3);
				}
				else
				{
					sprites[49].setPalette(1);
				}
				int palette = 1;
				if (ids[n] - 10 == 2)
				{
					palette = 3;
				}
				int blink = 3 + (ids[n] - 10);
				if (blinkCounters[blink] != -1)
				{
					sprites[49].setPalette(blinkCounters[blink] % 2 == 0 ? palette : 4);
					if (blinkTick % 2 == 0)
					{
						blinkCounters[blink]--;
					}
				}
				int frame = botAngle[ids[n] - 10] * 16 / 360;
				sprites[49].drawModules(graphics, frame, (botX[ids[n] - 10] >> 12) - state[7],
						220 - (botY[ids[n] - 10] >> 12) - state[8], 0, 0, 0);
				graphics.setColor(0);
				graphics.drawRect((botX[ids[n] - 10] >> 12) - 13 - 1 - state[7],
						220 - ((botY[ids[n] - 10] >> 12) - 15 + 1) - state[8], 26, 3);
				graphics.setColor(65280);
				graphics.fillRect((botX[ids[n] - 10] >> 12) - 13 - state[7],
						220 - ((botY[ids[n] - 10] >> 12) - 15) - state[8], 25 * botHealth[ids[n] - 10] / 100, 2);
			}
			else if (ids[n] > 19 && ids[n] < 30)
			{
				sprites[49].setPalette(2);
				int blink = 1 + (ids[n] - 20);
				if (blinkCounters[blink] != -1)
				{
					sprites[49].setPalette(blinkCounters[blink] % 2 == 0 ? 2 : 4);
					if (blinkTick % 2 == 0)
					{
						blinkCounters[blink]--;
					}
				}
				int frame = allyAngle[ids[n] - 20] * 16 / 360;
				sprites[49].drawModules(graphics, frame, (allyX[ids[n] - 20] >> 12) - state[7],
						220 - (allyY[ids[n] - 20] >> 12) - state[8], 0, 0, 0);
				graphics.setColor(0);
				graphics.drawRect((allyX[ids[n] - 20] >> 12) - 13 - 1 - state[7],
						220 - ((allyY[ids[n] - 20] >> 12) - 15 + 1) - state[8], 26, 3);
				graphics.setColor(65280);
				graphics.fillRect((allyX[ids[n] - 20] >> 12) - 13 - state[7],
						220 - ((allyY[ids[n] - 20] >> 12) - 15) - state[8], 25 * allyHealth[ids[n] - 20] / 100, 2);
			}
			else if (ids[n] >= 40)
			{
				sprites[51].drawModules(graphics, ids[n] - 40, 0, 0, 0, 0, 0);
			}
		}
	}

	public static final void resetBlinkTimers()
	{
		blinkCounters = new int[7];
		for (int n = 0; n < 7; n++)
		{
			// -1 marks every blink timer idle. Index 0 is the player, 1-2 the allies, 3-6 the
			// tanks.
			blinkCounters[n] = -1;
		}
	}

	public static final void initPlayer()
	{
		// The start is x 145, y 20 in whole units (593920 >> 12 and 81920 >> 12), facing 90
		// degrees.
		state[2] = 593920;
		state[3] = 81920;
		state[4] = 90;
		state[18] = 100;
		state[19] = 200;
	}

	public static final void initTanks()
	{
		botX = new int[4];
		botY = new int[4];
		botAngle = new int[4];
		botAlive = new int[4];
		botHealth = new int[4];
		botTarget = new int[4];
		botClaimedBy = new int[4];
		botInRange = new int[4];
		botTurnState = new int[4];
		botTurnTime = new long[4];
		for (int tank = 0; tank < 4; tank++)
		{
			// Positions are fixed point with 12 fraction bits. The shift binds after the addition,
			// so tank 3 starts at (22 + 132) << 12, which is x 154. 491520 >> 12 puts it at y 120.
			botX[tank] = 22 + tank * 44 << 12;
			botY[tank] = 491520;
			botAngle[tank] = 270;
			botAlive[tank] = 1;
			botHealth[tank] = 100;
			botTarget[tank] = 200;
			botClaimedBy[tank] = 200;
		}
	}

	public static final void initAllies()
	{
		allyX = new int[2];
		allyY = new int[2];
		allyAngle = new int[2];
		allyAlive = new int[2];
		allyHealth = new int[2];
		allyTarget = new int[2];
		allyClaimedBy = new int[2];
		allyInRange = new int[2];
		allyTurnState = new int[2];
		allyTurnTime = new long[2];
		for (int ally = 0; ally < 2; ally++)
		{
			if (ally < 2)
			{
				// Allies start at x 29 and x 87.
				allyX[ally] = 29 + ally * 58 << 12;
			}
			else
			{
				allyX[ally] = 29 + (ally + 1) * 58 << 12;
			}
			allyY[ally] = 81920;
			allyAngle[ally] = 90;
			allyAlive[ally] = 1;
			allyHealth[ally] = 100;
			allyTarget[ally] = 200;
			allyClaimedBy[ally] = 200;
		}
	}

	// Turns, fires or moves the player according to the pressed keys
	public static final void handleTankInput()
	{
		if ((pressedKeys & 0x8010) != 0)
		{
			state[4] += 15;
			if (state[4] > 359)
			{
				state[4] = 0;
			}
		}
		else if ((pressedKeys & 0x10040) != 0)
		{
			state[4] -= 15;
			if (state[4] < 0)
			{
				state[4] = 359;
			}
		}
		else if ((pressedKeys & 0x41020) != 0 && frameCount - bulletLastHitTime[0] >= 5L)
		{
			bulletLastHitTime[0] = frameCount;
			bulletActive[0] = true;
			// Shot slot 0 belongs to the player.
			bulletOriginX[0] = state[2];
			bulletOriginY[0] = state[3];
			bulletAngle[0] = state[4];
			return;
		}
		// Snap the heading to steps of 22.5 degrees
		int heading = state[4] * 10 / 225 * 225 / 10;
		if (!hitRight && !hitLeft && !hitBottom && !hitTop)
		{
			state[2] = state[2] + 2 * sinFixed(heading);
			// sinFixed(90 - heading) is the sine, so this moves along the snapped heading. Nothing
			// moves while any blocked flag is set.
			state[3] = state[3] + 2 * sinFixed(90 - heading);
		}
	}

    /**
     * One AI step for the four bots and two allies: release stale targets, choose targets, steer,
     * move and fire, then resolveCollisions. Nothing runs unless activeCount and enemyTargetCount are
     * both non-zero, so the distance arrays below are never empty. 200 means "no target" or
     * "unclaimed". A bot's target id is 0 or 1 for an ally, or 2 for the unit kept in state:
     * position state[2..3] when choosing, steering and checking range, heading
     * state[4], health state[18].
     */
    public static final void updateTankAI()
    {
    	if (activeCount != 0 && enemyTargetCount != 0)
    	{
	        // every 60 frames all target assignments are released and chosen again
	        if (frameCount - tankRetargetTick > 60L)
	        {
	            // Runs only after more than 60 frames, so resets are at least 61 frames apart.
	            // Both sides are cleared together: botTarget/allyTarget hold each unit's own
	            // target, while allyClaimedBy[ally], state[19] and botClaimedBy[bot] record who claimed it.
	            tankRetargetTick = frameCount;

	            for (int bot = 0; bot < 4; ++bot)
	            {
	                botTarget[bot] = 200;
	                botClaimedBy[bot] = 200;
	            }

	            for (int ally = 0; ally < 2; ++ally)
	            {
	                allyTarget[ally] = 200;
	                allyClaimedBy[ally] = 200;
	            }

	            state[19] = 200;
	        }

	        // a unit stuck for too many steps starts a forced turn
	        for (int unit = 0; unit < 7; ++unit)
	        {
	            // Unit 0 only has its counter cleared. Units 1-2 map to allies 0-1 and units 3-6
	            // to bots 0-3, the same offsets the bullet slots use below.
	            if (bulletEndCount[unit] > 3)
	            {
	                if (unit > 0 && unit <= 2)
	                {
	                    allyTurnState[unit - 1] = 1;
	                }

	                if (unit > 2)
	                {
	                    botTurnState[unit - 2 - 1] = 1;
	                }

	                bulletEndCount[unit] = 0;
	            }
	        }

	        for (int bot = 0; bot < 4; ++bot)
	        {
	            if (botAlive[bot] == 1)
	            {
	                if (botTarget[bot] == 200)
	                {
	                    // Allocated afresh each time a bot needs a target, sized to activeCount.
	                    int[] distances = new int[activeCount];
	                    int[] facingAway = new int[activeCount];

	                    for (int slot = 0; slot < activeCount; ++slot)
	                    {
	                        if (activeSlots[slot] != 2)
	                        {
	                            // Whole pixels, as in the range check below, keep the squares
	                            // in int range.
	                            int dx = botX[bot] - allyX[activeSlots[slot]] >> 12;
	                            int dy = botY[bot] - allyY[activeSlots[slot]] >> 12;
	                            distances[slot] = dx * dx + dy * dy;
	                            int angle;
	                            // A target counts as facing away when its heading lies in the
	                            // other half of the circle from the bot's bearing to it. For
	                            // example, bearing 90 with heading 270 gives 1. A heading of
	                            // exactly 180 never counts.
	                            if ((angle = angleOf(allyX[activeSlots[slot]] - botX[bot], allyY[activeSlots[slot]] - botY[bot])) <= 180)
	                            {
	                                if (allyAngle[activeSlots[slot]] > 180)
	                                {
	                                    facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                    facingAway[slot] = 0;
	                                }
	                            }

	                            if (angle > 180)
	                            {
	                                if (allyAngle[activeSlots[slot]] < 180)
	                                {
	                                    facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                    facingAway[slot] = 0;
	                                }
	                            }
	                        }
	                        else
	                        {
	                            int dx = botX[bot] - state[2] >> 12;
	                            int dy = botY[bot] - state[3] >> 12;
	                            distances[slot] = dx * dx + dy * dy;
	                            int angle;
	                            if ((angle = angleOf(state[2] - botX[bot], state[3] - botY[bot])) <= 180)
	                            {
	                                if (state[4] > 180)
	                                {
	                                	facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                	facingAway[slot] = 0;
	                                }
	                            }

	                            if (angle > 180)
	                            {
	                                if (state[4] < 180)
	                                {
	                                	facingAway[slot] = 1;
	                                }
	                                else
	                                {
	                                	facingAway[slot] = 0;
	                                }
	                            }
	                        }
	                    }

	                    // nearest target not yet claimed by another bot
	                    int found = 0;
	                    int nearest = 0;
	                    int nearestSlot = 0;

	                    for (int slot = 0; slot < activeCount; ++slot)
	                    {
	                        if (activeSlots[slot] != 2)
	                        {
	                            if (allyClaimedBy[activeSlots[slot]] == 200)
	                            {
	                                if (found == 0)
	                                {
	                                    nearest = distances[slot];
	                                    nearestSlot = slot;
	                                }

	                                // Strict comparison keeps the earliest slot on equal
	                                // distances.
	                                if (nearest > distances[slot])
	                                {
	                                    nearest = distances[slot];
	                                    nearestSlot = slot;
	                                }

	                                ++found;
	                            }
	                        }
	                        else if (state[19] == 200)
	                        {
	                            if (found == 0)
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            if (nearest > distances[slot])
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            ++found;
	                        }
	                    }

	                    if (found != 0)
	                    {
	                        // The claim is written on the target's side as well, so later bots in
	                        // this same pass skip it in the unclaimed search.
	                        botTarget[bot] = activeSlots[nearestSlot];
	                        if (activeSlots[nearestSlot] != 2)
	                        {
	                            allyClaimedBy[activeSlots[nearestSlot]] = bot;
	                        }
	                        else
	                        {
	                            state[19] = bot;
	                        }
	                    }
	                    else
	                    {
	                        // otherwise the nearest target facing away
	                        int awayFound = 0;
	                        int awayNearest = 0;
	                        int awaySlot = 0;

	                        for (int slot = 0; slot < activeCount; ++slot)
	                        {
	                            if (facingAway[slot] == 1)
	                            {
	                                if (awayFound == 0)
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                if (awayNearest > distances[slot])
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                ++awayFound;
	                            }
	                        }

	                        if (awayFound != 0)
	                        {
	                            botTarget[bot] = activeSlots[awaySlot];
	                            if (activeSlots[awaySlot] != 2)
	                            {
	                                allyClaimedBy[activeSlots[awaySlot]] = bot;
	                            }
	                            else
	                            {
	                                state[19] = bot;
	                            }
	                        }
	                        else
	                        {
	                            // otherwise simply the nearest target
	                            int anyNearest = 0;
	                            int anySlot = 0;

	                            for (int slot = 0; slot < activeCount; ++slot)
	                            {
	                                // This last fallback ignores claims, so several bots can share
	                                // one target.
	                                if (slot == 0)
	                                {
	                                    anyNearest = distances[slot];
	                                    anySlot = slot;
	                                }

	                                if (anyNearest > distances[slot])
	                                {
	                                    anyNearest = distances[slot];
	                                    anySlot = slot;
	                                }
	                            }

	                            botTarget[bot] = activeSlots[anySlot];
	                            if (activeSlots[anySlot] != 2)
	                            {
	                                allyClaimedBy[activeSlots[anySlot]] = bot;
	                            }
	                            else
	                            {
	                                state[19] = bot;
	                            }
	                        }
	                    }
	                }

	                // Only the bot's own target is released when the target's health is gone. Its
	                // claim in allyClaimedBy or state[19] stays until the periodic reset, so other bots
	                // still see it as taken.
	                if (botTarget[bot] != 2)
	                {
	                    if (allyHealth[botTarget[bot]] <= 0)
	                    {
	                        botTarget[bot] = 200;
	                    }
	                }
	                else if (state[18] <= 0)
	                {
	                    botTarget[bot] = 200;
	                }
	            }
	        }

	        for (int ally = 0; ally < 2; ++ally)
	        {
	            if (allyAlive[ally] == 1)
	            {
	                if (allyTarget[ally] == 200)
	                {
	                    // Mirror of the bot search. Candidates are bot indices from
	                    // enemyTargetIds, and claims go into botClaimedBy[bot].
	                    int[] distances = new int[enemyTargetCount];
	                    int[] facingAway = new int[enemyTargetCount];

	                    for (int slot = 0; slot < enemyTargetCount; ++slot)
	                    {
	                        int dx = allyX[ally] - botX[enemyTargetIds[slot]] >> 12;
	                        int dy = allyY[ally] - botY[enemyTargetIds[slot]] >> 12;
	                        distances[slot] = dx * dx + dy * dy;
	                        int angle;
	                        if ((angle = angleOf(botX[enemyTargetIds[slot]] - allyX[ally], botY[enemyTargetIds[slot]] - allyY[ally])) <= 180)
	                        {
	                            if (botAngle[enemyTargetIds[slot]] > 180)
	                            {
	                            	facingAway[slot] = 1;
	                            }
	                            else
	                            {
	                            	facingAway[slot] = 0;
	                            }
	                        }

	                        if (angle > 180)
	                        {
	                            if (botAngle[enemyTargetIds[slot]] < 180)
	                            {
	                            	facingAway[slot] = 1;
	                            }
	                            else
	                            {
	                            	facingAway[slot] = 0;
	                            }
	                        }
	                    }

	                    int found = 0;
	                    int nearest = 0;
	                    int nearestSlot = 0;

	                    for (int slot = 0; slot < enemyTargetCount; ++slot)
	                    {
	                        if (botClaimedBy[enemyTargetIds[slot]] == 200)
	                        {
	                            if (found == 0)
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            if (nearest > distances[slot])
	                            {
	                                nearest = distances[slot];
	                                nearestSlot = slot;
	                            }

	                            ++found;
	                        }
	                    }

	                    if (found != 0)
	                    {
	                        allyTarget[ally] = enemyTargetIds[nearestSlot];
	                        botClaimedBy[enemyTargetIds[nearestSlot]] = ally;
	                    }
	                    else
	                    {
	                        int awayFound = 0;
	                        int awayNearest = 0;
	                        int awaySlot = 0;

	                        for (int slot = 0; slot < enemyTargetCount; ++slot)
	                        {
	                            if (facingAway[slot] == 1)
	                            {
	                                if (awayFound == 0)
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                if (awayNearest > distances[slot])
	                                {
	                                    awayNearest = distances[slot];
	                                    awaySlot = slot;
	                                }

	                                ++awayFound;
	                            }
	                        }

	                        if (awayFound != 0)
	                        {
	                            allyTarget[ally] = enemyTargetIds[awaySlot];
	                            botClaimedBy[enemyTargetIds[awaySlot]] = ally;
	                        }
	                        else if (enemyTargetCount != 0)
	                        {
	                            int anyNearest = distances[0];
	                            int anySlot = 0;

	                            for (int slot = 0; slot < enemyTargetCount; ++slot)
	                            {
	                                if (anyNearest > distances[slot])
	                                {
	                                    anyNearest = distances[slot];
	                                    anySlot = slot;
	                                }
	                            }

	                            allyTarget[ally] = enemyTargetIds[anySlot];
	                            botClaimedBy[enemyTargetIds[anySlot]] = ally;
	                        }
	                    }
	                }

	                // allyTarget[ally] holds a bot index 0-3 here, because whenever it was 200
	                // one of the three branches above assigned a target.
	                if (botHealth[allyTarget[ally]] <= 0)
	                {
	                    allyTarget[ally] = 200;
	                }
	            }
	        }

	        for (int bot = 0; bot < 4; ++bot)
	        {
	            if (botAlive[bot] == 1 && botTarget[bot] != 200)
	            {
	                if (botTarget[bot] != 2)
	                {
	                    // botTurnState: 0 aims at the target. 1 starts a forced turn of 22 degrees. 2
	                    // keeps the turned heading until more than 5 frames have passed, then goes
	                    // back to 0. Wrap example: 350 becomes 22 - 10 = 12.
	                    if (botTurnState[bot] == 0)
	                    {
	                        // Target ids other than 2 are ally indices, so they index
	                        // allyX/allyY directly.
	                        botAngle[bot] = angleOf(allyX[botTarget[bot]] - botX[bot], allyY[botTarget[bot]] - botY[bot]);
	                    }
	                    else
	                    {
	                        if (botTurnState[bot] == 1)
	                        {
	                            if (botAngle[bot] < 338)
	                            {
	                                botAngle[bot] = botAngle[bot] + 22;
	                            }
	                            else
	                            {
	                                botAngle[bot] = 22 - (360 - botAngle[bot]);
	                            }

	                            botTurnState[bot] = 2;
	                            botTurnTime[bot] = frameCount;
	                        }

	                        if (frameCount - botTurnTime[bot] > 5L)
	                        {
	                            botTurnState[bot] = 0;
	                        }
	                    }

	                    // Out-of-range angles are clamped to the ends rather than wrapped by 360.
	                    if (botAngle[bot] > 359)
	                    {
	                        botAngle[bot] = 0;
	                    }

	                    if (botAngle[bot] < 0)
	                    {
	                        botAngle[bot] = 359;
	                    }

	                    // snap the heading to steps of 22.5 degrees
	                    int heading = botAngle[bot] * 10 / 225 * 225 / 10;
	                    // A unit in firing range (botInRange 1) holds still. During a forced turn
	                    // (2) it moves anyway so it can get clear. The y step uses cos(90 -
	                    // heading) as the sine.
	                    if (botInRange[bot] == 0 || botTurnState[bot] == 2)
	                    {
	                        botX[bot] = botX[bot] + 2 * sinFixed(heading);
	                        botY[bot] = botY[bot] + 2 * sinFixed(90 - heading);
	                    }
	                }
	                else
	                {
	                    if (botTurnState[bot] == 0)
	                    {
	                        botAngle[bot] = angleOf(state[2] - botX[bot], state[3] - botY[bot]);
	                    }
	                    else
	                    {
	                        if (botTurnState[bot] == 1)
	                        {
	                            if (botAngle[bot] < 338)
	                            {
	                                botAngle[bot] = botAngle[bot] + 22;
	                            }
	                            else
	                            {
	                                botAngle[bot] = 22 - (360 - botAngle[bot]);
	                            }

	                            botTurnState[bot] = 2;
	                            botTurnTime[bot] = frameCount;
	                        }

	                        if (frameCount - botTurnTime[bot] > 5L)
	                        {
	                            botTurnState[bot] = 0;
	                        }
	                    }

	                    if (botAngle[bot] > 359)
	                    {
	                        botAngle[bot] = 0;
	                    }

	                    if (botAngle[bot] < 0)
	                    {
	                        botAngle[bot] = 359;
	                    }

	                    int heading = botAngle[bot] * 10 / 225 * 225 / 10;
	                    if (botInRange[bot] == 0 || botTurnState[bot] == 2)
	                    {
	                        botX[bot] = botX[bot] + 2 * sinFixed(heading);
	                        botY[bot] = botY[bot] + 2 * sinFixed(90 - heading);
	                    }
	                }

	                // close enough to the target: stop and fire
	                if (botTarget[bot] != 2)
	                {
	                    // Shifting by 12 before squaring keeps the product in int range and makes
	                    // 70 a coarse distance. For example, a raw gap of 286720 becomes 70, which
	                    // is just in range.
	                    int dx = botX[bot] - allyX[botTarget[bot]] >> 12;
	                    int dy = botY[bot] - allyY[botTarget[bot]] >> 12;

	                    if (70 >= isqrt(dx * dx + dy * dy))
	                    {
	                        botInRange[bot] = 1;
	                        // The shot waits while bulletLastHitTime for this slot is 5 or fewer
	                        // frames old, and this method never updates that time. The shot starts
	                        // at the bot's position with its unsnapped angle in bullet slot 3 +
	                        // bot.
	                        if (frameCount - bulletLastHitTime[3 + bot] > 5L)
	                        {
	                            bulletActive[3 + bot] = true;
	                            bulletOriginX[3 + bot] = botX[bot];
	                            bulletOriginY[3 + bot] = botY[bot];
	                            bulletAngle[3 + bot] = botAngle[bot];
	                        }
	                    }
	                    else
	                    {
	                        botInRange[bot] = 0;
	                    }
	                }
	                else
	                {
	                    // For target 2, range is measured to state[2..3], the same point the bot
	                    // steers toward.
	                    int dx = botX[bot] - state[2] >> 12;
	                    int dy = botY[bot] - state[3] >> 12;

	                    if (70 >= isqrt(dx * dx + dy * dy))
	                    {
	                        botInRange[bot] = 1;
	                        if (frameCount - bulletLastHitTime[3 + bot] > 5L)
	                        {
	                            bulletActive[3 + bot] = true;
	                            bulletOriginX[3 + bot] = botX[bot];
	                            bulletOriginY[3 + bot] = botY[bot];
	                            bulletAngle[3 + bot] = botAngle[bot];
	                        }
	                    }
	                    else
	                    {
	                        botInRange[bot] = 0;
	                    }
	                }
	            }
	        }

	        for (int ally = 0; ally < 2; ++ally)
	        {
	            if (allyAlive[ally] == 1 && allyTarget[ally] != 200)
	            {
	                if (allyTurnState[ally] == 0)
	                {
	                    // Requires allyTarget[ally] to be a valid bot index, which the target
	                    // pass above guarantees. allyTurnState and allyInRange follow the same rules as
	                    // botTurnState and botInRange for bots.
	                    allyAngle[ally] = angleOf(botX[allyTarget[ally]] - allyX[ally], botY[allyTarget[ally]] - allyY[ally]);
	                }
	                else
	                {
	                    if (allyTurnState[ally] == 1)
	                    {
	                        if (allyAngle[ally] < 338)
	                        {
	                            allyAngle[ally] = allyAngle[ally] + 22;
	                        }
	                        else
	                        {
	                            allyAngle[ally] = 22 - (360 - allyAngle[ally]);
	                        }

	                        allyTurnState[ally] = 2;
	                        allyTurnTime[ally] = frameCount;
	                    }

	                    if (frameCount - allyTurnTime[ally] > 5L)
	                    {
	                        allyTurnState[ally] = 0;
	                    }
	                }

	                if (allyAngle[ally] > 359)
	                {
	                    allyAngle[ally] = 0;
	                }

	                if (allyAngle[ally] < 0)
	                {
	                    allyAngle[ally] = 359;
	                }

	                int heading = allyAngle[ally] * 10 / 225 * 225 / 10;
	                if (allyInRange[ally] == 0 || allyTurnState[ally] == 2)
	                {
	                    allyX[ally] = allyX[ally] + 2 * sinFixed(heading);
	                    allyY[ally] = allyY[ally] + 2 * sinFixed(90 - heading);
	                }

	                int dx = allyX[ally] - botX[allyTarget[ally]] >> 12;
	                int dy = allyY[ally] - botY[allyTarget[ally]] >> 12;

	                if (70 >= isqrt(dx * dx + dy * dy))
	                {
	                    allyInRange[ally] = 1;
	                    // Ally shots use bullet slots 1 + ally, below the bot slots 3 to 6.
	                    if (frameCount - bulletLastHitTime[1 + ally] > 5L)
	                    {
	                        bulletActive[1 + ally] = true;
	                        bulletOriginX[1 + ally] = allyX[ally];
	                        bulletOriginY[1 + ally] = allyY[ally];
	                        bulletAngle[1 + ally] = allyAngle[ally];
	                    }
	                }
	                else
	                {
	                    allyInRange[ally] = 0;
	                }
	            }
	        }

	        // Runs after every unit has moved this frame, so it sees the final positions.
	        resolveCollisions();
    	}
    }

    // ---- updateTankShots: moves the 7 bullets and tests them against walls, player and allies ----
    // Bullet 0 is the player's, 1-2 belong to the two allies, 3-6 to the enemy bots.
    public static final void updateTankShots() {
        // The slot also picks the blink index: a player hit sets blinkCounters[0], ally hits set 1
        // + ally, and bot hits set 3 + bot.
        for (int bullet = 0; bullet < 7; bullet++) {
            if (bulletActive[bullet]) {
                if (bullet == 0) {
                    bulletDistance[bullet] += 7;
                    // Integer division snaps the heading down to a multiple of 22.5 degrees,
                    // truncated to whole degrees, so bullets move in the same 16 directions as
                    // their frames. For example, 50 gives 500/225 = 2, then 450/10 = 45, and 30
                    // gives 22.
                    int angle = bulletAngle[bullet] * 10 / 225 * 225 / 10;
                    // Addition binds tighter than the shift, so the 12-bit fixed-point origin plus
                    // distance times the fixed-point factor is shifted as a whole. posX and posY
                    // come out in whole pixels.
                    int posX = bulletOriginX[bullet] + bulletDistance[bullet] * sinFixed(angle) >> 12;
                    // sinFixed of 90 minus the angle supplies the vertical component, since cos(90
                    // - a) equals sin(a).
                    int posY = bulletOriginY[bullet] + bulletDistance[bullet] * sinFixed(90 - angle) >> 12;
                    for (int wall = 1; wall <= 3; wall++) {
                        int wallX = sprites[51].getFrameOffsetX(wall, 1);
                        int wallY = sprites[51].getFrameOffsetY(wall, 1);
                        byte wallW = sprites[51].collisionRects[wall * 4 + 2];
                        byte wallH = sprites[51].collisionRects[wall * 4 + 3];
                        // Wall frames are placed in screen space, so the bullet y is flipped
                        // against 220 before the test. Bounds are inclusive on all four sides.
                        if (posX >= wallX && posX <= wallX + wallW && 220 - posY >= wallY && 220 - posY <= wallY + wallH) {
                            bulletDistance[bullet] = 0;
                            bulletActive[bullet] = false;
                        }
                    }
                    for (int ally = 0; ally < 2; ally++) {
                        if (allyAlive[ally] == 1) {
                            // Headings 0 to 359 map to frames 0 to 15; for example, 100 gives
                            // 1600/360 = 4. Each frame holds four bytes in collisionRects (x, y,
                            // width, height), so a heading of 360 or more would index past the
                            // table.
                            int frameIndex = allyAngle[ally] * 16 / 360;
                            int boxX = (allyX[ally] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 0];
                            int boxY = (allyY[ally] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 1];
                            byte boxW = sprites[49].collisionRects[frameIndex * 4 + 2];
                            byte boxH = sprites[49].collisionRects[frameIndex * 4 + 3];
                            if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                bulletDistance[bullet] = 0;
                                bulletActive[bullet] = false;
                            }
                        }
                    }
                    // Bots are tested only while the bullet is still live, so a bullet already
                    // stopped by a wall or ally this step deals no damage.
                    if (bulletActive[bullet]) {
                        for (int bot = 0; bot < 4; bot++) {
                            if (botAlive[bot] == 1) {
                                int frameIndex = botAngle[bot] * 16 / 360;
                                int boxX = (botX[bot] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 0];
                                int boxY = (botY[bot] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 1];
                                byte boxW = sprites[49].collisionRects[frameIndex * 4 + 2];
                                byte boxH = sprites[49].collisionRects[frameIndex * 4 + 3];
                                if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                    bulletDistance[bullet] = 0;
                                    bulletActive[bullet] = false;
                                    if (gameMode == 3) {
                                        // Each hit takes 50 and regeneration adds 25 per tick up
                                        // to 100, so two hits between ticks destroy a bot at full
                                        // health.
                                        botHealth[bot] -= 50;
                                    } else {
                                        botHealth[bot] -= 50;
                                    }
                                    blinkCounters[3 + bot] = 3;
                                    if (botHealth[bot] <= 0) {
                                        // Zero in botAlive takes the bot out of every collision
                                        // test and out of regeneration.
                                        botAlive[bot] = 0;
                                        // botTarget is used as an index into allyClaimedBy. The values 2
                                        // and 200 are skipped; otherwise the linked entry is set to 200.
                                        if (botTarget[bot] != 2 && botTarget[bot] != 200) {
                                            allyClaimedBy[botTarget[bot]] = 200;
                                        }
                                        if (botClaimedBy[bot] != 2 && botClaimedBy[bot] != 200) {
                                            allyTarget[botClaimedBy[bot]] = 200;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The distance grows by 7 per step from 0, so a bullet is tested at 7 through
                    // 77 and dropped on its eleventh step.
                    if (bulletDistance[bullet] > 70) {
                        bulletDistance[bullet] = 0;
                        bulletActive[bullet] = false;
                    }
                } else if (bullet > 0 && bullet <= 2) {
                    bulletDistance[bullet] += 7;
                    int angle = bulletAngle[bullet] * 10 / 225 * 225 / 10;
                    int posX = bulletOriginX[bullet] + bulletDistance[bullet] * sinFixed(angle) >> 12;
                    int posY = bulletOriginY[bullet] + bulletDistance[bullet] * sinFixed(90 - angle) >> 12;
                    for (int wall = 1; wall <= 3; wall++) {
                        int wallX = sprites[51].getFrameOffsetX(wall, 1);
                        int wallY = sprites[51].getFrameOffsetY(wall, 1);
                        byte wallW = sprites[51].collisionRects[wall * 4 + 2];
                        byte wallH = sprites[51].collisionRects[wall * 4 + 3];
                        if (posX >= wallX && posX <= wallX + wallW && 220 - posY >= wallY && 220 - posY <= wallY + wallH) {
                            bulletDistance[bullet] = 0;
                            bulletActive[bullet] = false;
                        }
                    }
                    for (int ally = 0; ally < 2; ally++) {
                        // an ally's bullet does not hit the ally that fired it
                        if (ally != bullet - 1 && allyAlive[ally] == 1) {
                            int frameIndex = allyAngle[ally] * 16 / 360;
                            int boxX = (allyX[ally] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 0];
                            int boxY = (allyY[ally] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 1];
                            byte boxW = sprites[49].collisionRects[frameIndex * 4 + 2];
                            byte boxH = sprites[49].collisionRects[frameIndex * 4 + 3];
                            if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                bulletDistance[bullet] = 0;
                                bulletActive[bullet] = false;
                            }
                        }
                    }
                    // Ally bullets stop on the player's box but cause no damage there.
                    int playerFrame = state[4] * 16 / 360;
                    int playerX = (state[2] >> 12) + sprites[49].collisionRects[playerFrame * 4 + 0];
                    int playerY = (state[3] >> 12) + sprites[49].collisionRects[playerFrame * 4 + 1];
                    byte playerW = sprites[49].collisionRects[playerFrame * 4 + 2];
                    byte playerH = sprites[49].collisionRects[playerFrame * 4 + 3];
                    if (posX >= playerX && posX <= playerX + playerW && posY >= playerY && posY <= playerY + playerH) {
                        bulletDistance[bullet] = 0;
                        bulletActive[bullet] = false;
                    }
                    if (bulletActive[bullet]) {
                        for (int bot = 0; bot < 4; bot++) {
                            if (botAlive[bot] == 1) {
                                int frameIndex = botAngle[bot] * 16 / 360;
                                int boxX = (botX[bot] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 0];
                                int boxY = (botY[bot] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 1];
                                byte boxW = sprites[49].collisionRects[frameIndex * 4 + 2];
                                byte boxH = sprites[49].collisionRects[frameIndex * 4 + 3];
                                if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                    bulletDistance[bullet] = 0;
                                    bulletActive[bullet] = false;
                                    // For ally and bot bullets, a hit or running out of range
                                    // bumps bulletEndCount and stamps the frame. A wall stop does
                                    // neither.
                                    bulletEndCount[bullet]++;
                                    bulletLastHitTime[bullet] = frameCount;
                                    botHealth[bot] -= 50;
                                    blinkCounters[3 + bot] = 3;
                                    if (botHealth[bot] <= 0) {
                                        botAlive[bot] = 0;
                                        if (botTarget[bot] != 2 && botTarget[bot] != 200) {
                                            allyClaimedBy[botTarget[bot]] = 200;
                                        }
                                        if (botClaimedBy[bot] != 200) {
                                            allyTarget[botClaimedBy[bot]] = 200;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (bulletDistance[bullet] > 70) {
                        bulletDistance[bullet] = 0;
                        bulletActive[bullet] = false;
                        bulletEndCount[bullet]++;
                        bulletLastHitTime[bullet] = frameCount;
                    }
                } else if (bullet > 2) {
                    bulletDistance[bullet] += 7;
                    int angle = bulletAngle[bullet] * 10 / 225 * 225 / 10;
                    int posX = bulletOriginX[bullet] + bulletDistance[bullet] * sinFixed(angle) >> 12;
                    int posY = bulletOriginY[bullet] + bulletDistance[bullet] * sinFixed(90 - angle) >> 12;
                    for (int wall = 1; wall <= 3; wall++) {
                        int wallX = sprites[51].getFrameOffsetX(wall, 1);
                        int wallY = sprites[51].getFrameOffsetY(wall, 1);
                        byte wallW = sprites[51].collisionRects[wall * 4 + 2];
                        byte wallH = sprites[51].collisionRects[wall * 4 + 3];
                        if (posX >= wallX && posX <= wallX + wallW && 220 - posY >= wallY && 220 - posY <= wallY + wallH) {
                            bulletDistance[bullet] = 0;
                            bulletActive[bullet] = false;
                        }
                    }
                    if (bulletActive[bullet]) {
                        int playerFrame = state[4] * 16 / 360;
                        int playerX = (state[2] >> 12) + sprites[49].collisionRects[playerFrame * 4 + 0];
                        int playerY = (state[3] >> 12) + sprites[49].collisionRects[playerFrame * 4 + 1];
                        byte playerW = sprites[49].collisionRects[playerFrame * 4 + 2];
                        byte playerH = sprites[49].collisionRects[playerFrame * 4 + 3];
                        if (posX >= playerX && posX <= playerX + playerW && posY >= playerY && posY <= playerY + playerH) {
                            // A bot bullet costs the player 5 in mode 3 and 50 otherwise.
                            if (gameMode == 3) {
                                state[18] -= 5;
                            } else {
                                state[18] -= 50;
                            }
                            blinkCounters[0] = 3;
                            bulletDistance[bullet] = 0;
                            bulletActive[bullet] = false;
                            bulletEndCount[bullet]++;
                            bulletLastHitTime[bullet] = frameCount;
                        }
                        for (int ally = 0; ally < 2; ally++) {
                            if (allyAlive[ally] == 1) {
                                int frameIndex = allyAngle[ally] * 16 / 360;
                                int boxX = (allyX[ally] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 0];
                                int boxY = (allyY[ally] >> 12) + sprites[49].collisionRects[frameIndex * 4 + 1];
                                byte boxW = sprites[49].collisionRects[frameIndex * 4 + 2];
                                byte boxH = sprites[49].collisionRects[frameIndex * 4 + 3];
                                if (posX >= boxX && posX <= boxX + boxW && posY >= boxY && posY <= boxY + boxH) {
                                    bulletDistance[bullet] = 0;
                                    bulletActive[bullet] = false;
                                    bulletEndCount[bullet]++;
                                    bulletLastHitTime[bullet] = frameCount;
                                    allyHealth[ally] -= 50;
                                    blinkCounters[1 + ally] = 3;
                                    // A destroyed ally clears its links in both directions:
                                    // allyTarget indexes botClaimedBy and allyClaimedBy indexes botTarget.
                                    // Each is skipped when it holds 200, and the linked entry is set
                                    // to 200.
                                    if (allyHealth[ally] <= 0) {
                                        allyAlive[ally] = 0;
                                        if (allyTarget[ally] != 200) {
                                            botClaimedBy[allyTarget[ally]] = 200;
                                        }
                                        if (allyClaimedBy[ally] != 200) {
                                            botTarget[allyClaimedBy[ally]] = 200;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (bulletDistance[bullet] > 70) {
                        bulletDistance[bullet] = 0;
                        bulletActive[bullet] = false;
                        bulletEndCount[bullet]++;
                        bulletLastHitTime[bullet] = frameCount;
                    }
                }
            }
        }
    }

    // ---- drawBullets: bullet rendering ----
    public static final void drawBullets(Graphics graphics) {
        for (int bullet = 0; bullet < 7; bullet++) {
            if (bulletActive[bullet]) {
                int angle = bulletAngle[bullet] * 10 / 225 * 225 / 10;
                // Here the sum stays in fixed point and is shifted at the draw call, giving the
                // same pixel position as updateTankShots.
                int posX = bulletOriginX[bullet] + bulletDistance[bullet] * sinFixed(angle);
                int posY = bulletOriginY[bullet] + bulletDistance[bullet] * sinFixed(90 - angle);
                int frameIndex = bulletAngle[bullet] * 16 / 360;
                // The camera offsets state[7] and state[8] move the bullet into screen space, and
                // y is flipped against 220 as in the wall test.
                sprites[50].drawModules(graphics, frameIndex, (posX >> 12) - state[7], 220 - (posY >> 12) - state[8], 0, 0, 0);
            }
        }
    }

    // ---- regenerateHealth: periodic health regeneration ----
    public static final void regenerateHealth() {
        // This runs once every 7 counted frames. Since frameCount stops while paused,
        // regeneration pauses too.
        if (frameCount - lastRegenTick > 6L) {
            lastRegenTick = frameCount;
            // The player, live bots and live allies each gain 25, capped at 100.
            state[18] += 25;
            if (state[18] > 100) {
                state[18] = 100;
            }
            for (int bot = 0; bot < 4; bot++) {
                if (botAlive[bot] != 0) {
                    botHealth[bot] += 25;
                    if (botHealth[bot] > 100) {
                        botHealth[bot] = 100;
                    }
                }
            }
            for (int ally = 0; ally < 2; ally++) {
                if (allyAlive[ally] != 0) {
                    allyHealth[ally] += 25;
                    if (allyHealth[ally] > 100) {
                        allyHealth[ally] = 100;
                    }
                }
            }
        }
    }

/**
 * Car positions are fixed point with 12 fraction bits, and headings are whole degrees. World y
 * grows upward, and 220 - y gives the screen row. state[2], state[3] and state[4] are the player's
 * x, y and heading.
 */

    public static final void resolveCollisions() {
        int playerHit = 0;
        int obstacleHit = 0;
        // player bounding box for the current rotation frame
        int frame = state[4] * 16 / 360;
        // collisionRects holds four bytes per frame: x offset, y offset, width, height.
        int left = (state[2] >> 12) + sprites[49].collisionRects[frame * 4 + 0];
        int bottom = (state[3] >> 12) + sprites[49].collisionRects[frame * 4 + 1];
        byte width = sprites[49].collisionRects[frame * 4 + 2];
        byte height = sprites[49].collisionRects[frame * 4 + 3];
        // Edges only block outward motion. Past x 176 the player is stopped only when the heading
        // is outside 90..270, so a car turned back inward can leave.
        if ((state[2] >> 12) + (sprites[49].collisionRects[frame * 4 + 2] + sprites[49].collisionRects[frame * 4 + 0]) > 176) {
            if (state[4] >= 90 && state[4] <= 270) {
                hitRight = false;
            } else {
                hitRight = true;
                playerHit = 1;
            }
        } else {
            hitRight = false;
        }
        if ((state[2] >> 12) - (sprites[49].collisionRects[frame * 4 + 2] + sprites[49].collisionRects[frame * 4 + 0]) < 0) {
            if (state[4] > 90 && state[4] < 270) {
                hitLeft = true;
                playerHit = 1;
            } else {
                hitLeft = false;
            }
        } else {
            hitLeft = false;
        }
        // This stops the car at the bottom of the screen while heading 181..358. The test below
        // stops it above screen row 80 while heading 1..179.
        if (220 - (state[3] >> 12) + (sprites[49].collisionRects[frame * 4 + 3] + sprites[49].collisionRects[frame * 4 + 1]) > 220) {
            if (state[4] > 180 && state[4] < 359) {
                hitBottom = true;
                playerHit = 1;
            } else {
                hitBottom = false;
            }
        } else {
            hitBottom = false;
        }
        if (220 - (state[3] >> 12) - (sprites[49].collisionRects[frame * 4 + 3] + sprites[49].collisionRects[frame * 4 + 1]) < 80) {
            if (state[4] < 180 && state[4] > 0) {
                hitTop = true;
                playerHit = 1;
            } else {
                hitTop = false;
            }
        } else {
            hitTop = false;
        }
        for (int index = 0; index < 2; index++) {
            // Only allies whose allyAlive entry is 1 are solid to the player. A slot taken over
            // in updateTeams gets 0 here.
            if (allyAlive[index] == 1) {
                int otherFrame = allyAngle[index] * 16 / 360;
                int otherLeft = (allyX[index] >> 12) + sprites[49].collisionRects[otherFrame * 4 + 0];
                int otherBottom = (allyY[index] >> 12) + sprites[49].collisionRects[otherFrame * 4 + 1];
                byte otherWidth = sprites[49].collisionRects[otherFrame * 4 + 2];
                byte otherHeight = sprites[49].collisionRects[otherFrame * 4 + 3];
                int angle;
                int angleDiff;
                // A car counts only when it lies within 90 degrees of the player's heading, so an
                // overlapping car behind the player does not stop it.
                if ((angle = angleOf(allyX[index] - state[2], allyY[index] - state[3])) >= state[4]) {
                    angleDiff = angle - state[4];
                } else {
                    angleDiff = state[4] - angle;
                }
                if (rectsOverlap(left, bottom, left + width, bottom + height, otherLeft, otherBottom,
                        otherLeft + otherWidth, otherBottom + otherHeight) && (angleDiff <= 90 || angleDiff >= 270)) {
                    playerHit = 1;
                }
            }
        }
        for (int index = 0; index < 4; index++) {
            // Only bots whose botAlive entry is 1 are solid to the player.
            if (botAlive[index] == 1) {
                int otherFrame = botAngle[index] * 16 / 360;
                int otherLeft = (botX[index] >> 12) + sprites[49].collisionRects[otherFrame * 4 + 0];
                int otherBottom = (botY[index] >> 12) + sprites[49].collisionRects[otherFrame * 4 + 1];
                byte otherWidth = sprites[49].collisionRects[otherFrame * 4 + 2];
                byte otherHeight = sprites[49].collisionRects[otherFrame * 4 + 3];
                int angle;
                int angleDiff;
                if ((angle = angleOf(botX[index] - state[2], botY[index] - state[3])) >= state[4]) {
                    angleDiff = angle - state[4];
                } else {
                    angleDiff = state[4] - angle;
                }
                if (rectsOverlap(left, bottom, left + width, bottom + height, otherLeft, otherBottom,
                        otherLeft + otherWidth, otherBottom + otherHeight) && (angleDiff <= 90 || angleDiff >= 270)) {
                    playerHit = 1;
                }
            }
        }
        // obstacles are frames 1..3 of sprite 51, in screen coordinates
        for (int index = 1; index <= 3; index++) {
            int obstacleX = sprites[51].getFrameOffsetX(index, 1);
            int obstacleY = sprites[51].getFrameOffsetY(index, 1);
            byte obstacleWidth = sprites[51].collisionRects[index * 4 + 2];
            byte obstacleHeight = sprites[51].collisionRects[index * 4 + 3];
            int angle;
            int angleDiff;
            // Obstacle positions are in screen coordinates with y growing downward. For that
            // reason the angle is mirrored as 360 minus the result, and the player's box is
            // flipped with 220 - y.
            if ((angle = 360 - angleOf(obstacleX + obstacleWidth / 2 - (state[2] >> 12),
                    obstacleY + obstacleHeight / 2 - (220 - (state[3] >> 12)))) >= state[4]) {
                angleDiff = angle - state[4];
            } else {
                angleDiff = state[4] - angle;
            }
            if (rectsOverlap(left, 220 - bottom - height, left + width, 220 - bottom, obstacleX, obstacleY,
                    obstacleX + obstacleWidth, obstacleY + obstacleHeight) && (angleDiff <= 90 || angleDiff >= 270)) {
                playerHit = 1;
                obstacleHit = 1;
            }
        }
        boolean[] botBlocked = new boolean[4];
        boolean[] botHitObstacle = new boolean[4];
        for (int bot = 0; bot < 4; bot++) {
            int botFrame = botAngle[bot] * 16 / 360;
            int botLeft = (botX[bot] >> 12) + sprites[49].collisionRects[botFrame * 4 + 0];
            int botBottom = (botY[bot] >> 12) + sprites[49].collisionRects[botFrame * 4 + 1];
            byte botWidth = sprites[49].collisionRects[botFrame * 4 + 2];
            byte botHeight = sprites[49].collisionRects[botFrame * 4 + 3];
            for (int other = 0; other < 4; other++) {
                if (other != bot) {
                    int dist = approxDistance(botX[bot] >> 12, botY[bot] >> 12, botX[other] >> 12, botY[other] >> 12);
                    int angle;
                    int angleDiff;
                    if ((angle = angleOf(botX[other] - botX[bot], botY[other] - botY[bot])) >= botAngle[bot]) {
                        angleDiff = angle - botAngle[bot];
                    } else {
                        angleDiff = botAngle[bot] - angle;
                    }
                    if (dist <= 40 && (angleDiff <= 90 || angleDiff >= 270)) {
                        botBlocked[bot] = true;
                    }
                }
            }
            for (int other = 0; other < 2; other++) {
                // Allies block a bot whatever their allyAlive entry is. Car-to-car tests for
                // bots and allies use a 40-pixel centre distance, not boxes.
                int dist = approxDistance(botX[bot] >> 12, botY[bot] >> 12, allyX[other] >> 12, allyY[other] >> 12);
                int angle;
                int angleDiff;
                if ((angle = angleOf(allyX[other] - botX[bot], allyY[other] - botY[bot])) >= botAngle[bot]) {
                    angleDiff = angle - botAngle[bot];
                } else {
                    angleDiff = botAngle[bot] - angle;
                }
                if (dist <= 40 && (angleDiff <= 90 || angleDiff >= 270)) {
                    botBlocked[bot] = true;
                }
            }
            int angle;
            int angleDiff;
            if ((angle = angleOf(state[2] - botX[bot], state[3] - botY[bot])) >= botAngle[bot]) {
                angleDiff = angle - botAngle[bot];
            } else {
                angleDiff = botAngle[bot] - angle;
            }
            if (approxDistance(botX[bot] >> 12, botY[bot] >> 12, state[2] >> 12, state[3] >> 12) <= 40 && (angleDiff <= 90 || angleDiff >= 270)) {
                // A bot whose botTarget is 2, the id updateTeams uses for the player, is stopped by
                // the player only while its botHealth is at most 50 or the two are within 30
                // pixels.
                if (botTarget[bot] == 2) {
                    if (botHealth[bot] <= 50 || approxDistance(botX[bot] >> 12, botY[bot] >> 12, state[2] >> 12, state[3] >> 12) <= 30) {
                        botBlocked[bot] = true;
                    }
                } else {
                    botBlocked[bot] = true;
                }
            }
            for (int obstacle = 1; obstacle <= 3; obstacle++) {
                int obstacleX = sprites[51].getFrameOffsetX(obstacle, 1);
                int obstacleY = sprites[51].getFrameOffsetY(obstacle, 1);
                byte obstacleWidth = sprites[51].collisionRects[obstacle * 4 + 2];
                byte obstacleHeight = sprites[51].collisionRects[obstacle * 4 + 3];
                int obstacleAngle;
                int obstacleAngleDiff;
                if ((obstacleAngle = 360 - angleOf(obstacleX + obstacleWidth / 2 - (botX[bot] >> 12),
                        obstacleY + obstacleHeight / 2 - (220 - (botY[bot] >> 12)))) >= botAngle[bot]) {
                    obstacleAngleDiff = obstacleAngle - botAngle[bot];
                } else {
                    obstacleAngleDiff = botAngle[bot] - obstacleAngle;
                }
                if (rectsOverlap(botLeft, 220 - botBottom - botHeight, botLeft + botWidth, 220 - botBottom, obstacleX,
                        obstacleY, obstacleX + obstacleWidth, obstacleY + obstacleHeight) && (obstacleAngleDiff <= 90 || obstacleAngleDiff >= 270)) {
                    botHitObstacle[bot] = true;
                    botBlocked[bot] = true;
                }
            }
            if ((botX[bot] >> 12) + (sprites[49].collisionRects[botFrame * 4 + 2] + sprites[49].collisionRects[botFrame * 4 + 0]) > 176
                    && (botAngle[bot] < 90 || botAngle[bot] > 270)) {
                botBlocked[bot] = true;
            }
            if ((botX[bot] >> 12) - (sprites[49].collisionRects[botFrame * 4 + 2] + sprites[49].collisionRects[botFrame * 4 + 0]) < 0
                    && botAngle[bot] > 90 && botAngle[bot] < 270) {
                botBlocked[bot] = true;
            }
            if (220 - (botY[bot] >> 12) + (sprites[49].collisionRects[botFrame * 4 + 3] + sprites[49].collisionRects[botFrame * 4 + 1]) > 220
                    && botAngle[bot] > 180 && botAngle[bot] < 359) {
                botBlocked[bot] = true;
            }
            if (220 - (botY[bot] >> 12) - (sprites[49].collisionRects[botFrame * 4 + 3] + sprites[49].collisionRects[botFrame * 4 + 1]) < 80
                    && botAngle[bot] < 180 && botAngle[bot] > 0) {
                botBlocked[bot] = true;
            }
        }
        boolean[] allyBlocked = new boolean[2];
        boolean[] allyHitObstacle = new boolean[2];
        for (int ally = 0; ally < 2; ally++) {
            int allyFrame = allyAngle[ally] * 16 / 360;
            int allyLeft = (allyX[ally] >> 12) + sprites[49].collisionRects[allyFrame * 4 + 0];
            int allyBottom = (allyY[ally] >> 12) + sprites[49].collisionRects[allyFrame * 4 + 1];
            byte allyWidth = sprites[49].collisionRects[allyFrame * 4 + 2];
            byte allyHeight = sprites[49].collisionRects[allyFrame * 4 + 3];
            for (int other = 0; other < 2; other++) {
                if (other != ally) {
                    int dist = approxDistance(allyX[ally] >> 12, allyY[ally] >> 12, allyX[other] >> 12, allyY[other] >> 12);
                    int angle;
                    int angleDiff;
                    if ((angle = angleOf(allyX[other] - allyX[ally], allyY[other] - allyY[ally])) >= allyAngle[ally]) {
                        angleDiff = angle - allyAngle[ally];
                    } else {
                        angleDiff = allyAngle[ally] - angle;
                    }
                    if (dist <= 40 && (angleDiff <= 90 || angleDiff >= 270)) {
                        allyBlocked[ally] = true;
                    }
                }
            }
            for (int other = 0; other < 4; other++) {
                int dist = approxDistance(allyX[ally] >> 12, allyY[ally] >> 12, botX[other] >> 12, botY[other] >> 12);
                int angle;
                int angleDiff;
                if ((angle = angleOf(botX[other] - allyX[ally], botY[other] - allyY[ally])) >= allyAngle[ally]) {
                    angleDiff = angle - allyAngle[ally];
                } else {
                    angleDiff = allyAngle[ally] - angle;
                }
                if (dist <= 40 && (angleDiff <= 90 || angleDiff >= 270)) {
                    allyBlocked[ally] = true;
                }
            }
            int angle = angleOf(state[2] - allyX[ally], state[3] - allyY[ally]);
            int dist = approxDistance(allyX[ally] >> 12, allyY[ally] >> 12, state[2] >> 12, state[3] >> 12);
            int angleDiff;
            if (angle >= allyAngle[ally]) {
                angleDiff = angle - allyAngle[ally];
            } else {
                angleDiff = allyAngle[ally] - angle;
            }
            if (dist <= 40 && (angleDiff <= 90 || angleDiff >= 270)) {
                allyBlocked[ally] = true;
            }
            for (int obstacle = 1; obstacle <= 3; obstacle++) {
                int obstacleX = sprites[51].getFrameOffsetX(obstacle, 1);
                int obstacleY = sprites[51].getFrameOffsetY(obstacle, 1);
                byte obstacleWidth = sprites[51].collisionRects[obstacle * 4 + 2];
                byte obstacleHeight = sprites[51].collisionRects[obstacle * 4 + 3];
                int obstacleAngle;
                int obstacleAngleDiff;
                if ((obstacleAngle = 360 - angleOf(obstacleX + obstacleWidth / 2 - (allyX[ally] >> 12),
                        obstacleY + obstacleHeight / 2 - (220 - (allyY[ally] >> 12)))) >= allyAngle[ally]) {
                    obstacleAngleDiff = obstacleAngle - allyAngle[ally];
                } else {
                    obstacleAngleDiff = allyAngle[ally] - obstacleAngle;
                }
                if (rectsOverlap(allyLeft, 220 - allyBottom - allyHeight, allyLeft + allyWidth, 220 - allyBottom,
                        obstacleX, obstacleY, obstacleX + obstacleWidth, obstacleY + obstacleHeight) && (obstacleAngleDiff <= 90 || obstacleAngleDiff >= 270)) {
                    allyHitObstacle[ally] = true;
                    allyBlocked[ally] = true;
                }
            }
            if ((allyX[ally] >> 12) + (sprites[49].collisionRects[allyFrame * 4 + 2] + sprites[49].collisionRects[allyFrame * 4 + 0]) > 176
                    && (allyAngle[ally] < 90 || allyAngle[ally] > 270)) {
                allyBlocked[ally] = true;
            }
            if ((allyX[ally] >> 12) - (sprites[49].collisionRects[allyFrame * 4 + 2] + sprites[49].collisionRects[allyFrame * 4 + 0]) < 0
                    && allyAngle[ally] > 90 && allyAngle[ally] < 270) {
                allyBlocked[ally] = true;
            }
            if (220 - (allyY[ally] >> 12) + (sprites[49].collisionRects[allyFrame * 4 + 3] + sprites[49].collisionRects[allyFrame * 4 + 1]) > 220
                    && allyAngle[ally] > 180 && allyAngle[ally] < 359) {
                allyBlocked[ally] = true;
            }
            if (220 - (allyY[ally] >> 12) - (sprites[49].collisionRects[allyFrame * 4 + 3] + sprites[49].collisionRects[allyFrame * 4 + 1]) < 80
                    && allyAngle[ally] < 180 && allyAngle[ally] > 0) {
                allyBlocked[ally] = true;
            }
        }
        // push every blocked car back along its heading
        if (playerHit != 0) {
            // Snaps the heading down to a multiple of 22.5 degrees by integer truncation, in line
            // with the 16 sprite frames. For 100, 1000/225 = 4 and 4*225/10 = 90. For 30 the
            // result is 22.
            int heading = state[4] * 10 / 225 * 225 / 10;
            state[2] = state[2] - 2 * sinFixed(heading);
            state[3] = state[3] - 2 * sinFixed(90 - heading);
        }
        // obstacleHit is only ever set together with playerHit, so touching an obstacle pushes the
        // player back twice: once here and once above.
        if (obstacleHit != 0) {
            int heading = state[4] * 10 / 225 * 225 / 10;
            state[2] = state[2] - 2 * sinFixed(heading);
            state[3] = state[3] - 2 * sinFixed(90 - heading);
        }
        for (int bot = 0; bot < 4; bot++) {
            if (botBlocked[bot]) {
                int heading = botAngle[bot] * 10 / 225 * 225 / 10;
                botX[bot] = botX[bot] - 2 * sinFixed(heading);
                botY[bot] = botY[bot] - 2 * sinFixed(90 - heading);
                botTurnState[bot] = 1;
                botBlocked[bot] = false;
            }
            // botHitObstacle is only set together with botBlocked, so an obstacle contact moves
            // the bot back twice.
            if (botHitObstacle[bot]) {
                int heading = botAngle[bot] * 10 / 225 * 225 / 10;
                botX[bot] = botX[bot] - 2 * sinFixed(heading);
                botY[bot] = botY[bot] - 2 * sinFixed(90 - heading);
                botTurnState[bot] = 1;
                botHitObstacle[bot] = false;
            }
        }
        for (int ally = 0; ally < 2; ally++) {
            if (allyBlocked[ally]) {
                int heading = allyAngle[ally] * 10 / 225 * 225 / 10;
                allyX[ally] = allyX[ally] - 2 * sinFixed(heading);
                allyY[ally] = allyY[ally] - 2 * sinFixed(90 - heading);
                allyTurnState[ally] = 1;
                allyBlocked[ally] = false;
            }
            // allyHitObstacle is only set together with allyBlocked, so an obstacle contact
            // moves the ally back twice.
            if (allyHitObstacle[ally]) {
                int heading = allyAngle[ally] * 10 / 225 * 225 / 10;
                allyX[ally] = allyX[ally] - 2 * sinFixed(heading);
                allyY[ally] = allyY[ally] - 2 * sinFixed(90 - heading);
                allyTurnState[ally] = 1;
                allyHitObstacle[ally] = false;
            }
        }
    }

    public static final void drawArena(Graphics graphics) {
        sprites[51].drawModules(graphics, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Rebuilds activeSlots from teammate slots 0 and 1 that still have health, plus id 2 for the
     * player. It also rebuilds the list of bots with botHealth above 0. The game state changes when
     * either side runs out.
     */
    public static final void updateTeams() {
        activeCount = 0;
        for (int slot = 0; slot < 2; slot++) {
            if (allyHealth[slot] > 0) {
                activeSlots[activeCount] = slot;
                activeCount++;
            }
        }
        // state[18] is the player car's health. It receives allyHealth when the player takes over
        // a slot.
        if (state[18] > 0) {
            activeSlots[activeCount] = 2;
            activeCount++;
        } else if (activeCount == 0) {
            if (gameMode == 3) {
                // Card rule: type 1 needs at least gameInfo[...][2] seconds elapsed, and type 2
                // needs at most that many. With a limit of 60 and 45 seconds elapsed, only type 2
                // passes.
                if (gameInfo[toLogicalIndex(chosenGame)][0] == 1 && gameInfo[toLogicalIndex(chosenGame)][2] <= roundScore
                        || gameInfo[toLogicalIndex(chosenGame)][0] == 2 && gameInfo[toLogicalIndex(chosenGame)][2] >= roundScore) {
                    endRound(true);
                    setSubState(4);
                } else {
                    setSubState(296);
                }
            } else {
                setSubState(4);
                endRound(false);
            }
        } else {
            // the player takes over the last remaining teammate car
            state[2] = allyX[activeSlots[activeCount - 1]];
            state[3] = allyY[activeSlots[activeCount - 1]];
            state[4] = allyAngle[activeSlots[activeCount - 1]];
            state[18] = allyHealth[activeSlots[activeCount - 1]];
            state[19] = allyClaimedBy[activeSlots[activeCount - 1]];
            // The slot is emptied and its allyAlive entry set to 0, so resolveCollisions no
            // longer treats it as a solid car. activeCount is not reduced.
            allyX[activeSlots[activeCount - 1]] = 0;
            allyY[activeSlots[activeCount - 1]] = 0;
            allyAngle[activeSlots[activeCount - 1]] = 0;
            allyHealth[activeSlots[activeCount - 1]] = 0;
            allyClaimedBy[activeSlots[activeCount - 1]] = 200;
            allyAlive[activeSlots[activeCount - 1]] = 0;
            for (int bot = 0; bot < 4; bot++) {
                // botTarget holds the same ids as activeSlots. Bots aiming at the taken slot switch
                // to id 2, the player now driving that car.
                if (botHealth[bot] > 0 && botTarget[bot] == activeSlots[activeCount - 1]) {
                    botTarget[bot] = 2;
                }
            }
            // This must come last, because every step above reads the slot id from this entry.
            activeSlots[activeCount - 1] = 2;
        }
        enemyTargetCount = 0;
        for (int bot = 0; bot < 4; bot++) {
            if (botHealth[bot] > 0) {
                enemyTargetIds[enemyTargetCount] = bot;
                enemyTargetCount++;
            }
        }
        // This check also runs after the player-side branch above, so both state changes can
        // happen in one call.
        if (enemyTargetCount <= 0) {
            setSubState(2);
            endRound(true);
        }
    }

    // ==== game 8, screen 13: lane climb ====
    // ---- laneClimbStage: dispatches stage lifecycle actions (0=init, 1=update, 2=draw, 3=teardown) ----
    public static final void laneClimbStage(int action) {
        if (action == 0) {
            finished = false;
            state = new int[15];
            pauseStartMs = 0L;
            int slotF = getSlotF();
            int slotE = getSlotE();
            int slotH = getSlotH(slotF);
            int slotG = getSlotG(slotE);
            sprites[11].setSlotParams(0, firstFilledSlotA(), slotH, slotG, slotF, slotE, true);
            sprites[11].setSlotAnim(0, 0);
            sprites[11].resetAnim(0, 0, true);
            lanePlayerDrawn = false;
            hitPending = false;
            messageLabel = 156;
            sprites[2].charGap = 1;
            sprites[2].lineGap = 3;
            startSoundReady = true;
            // difficulty must be 0, 1 or 2 unless mode 3 overrides it. Otherwise state[10] and
            // state[14] stay 0, giving no segments and a zero divisor in drawBackgroundLayers.
            if (difficulty == 0) {
                state[10] = 10;
                state[11] = 1;
                state[14] = 3;
                state[13] = 7;
            } else if (difficulty == 1) {
                state[10] = 15;
                state[11] = 1;
                state[14] = 3;
                state[13] = 6;
            } else if (difficulty == 2) {
                state[10] = 20;
                state[11] = 1;
                state[14] = 5;
                state[13] = 10;
            }
            if (gameMode == 3) {
                state[10] = 250;
                state[14] = 5;
                state[13] = 10;
                roundStartMs = System.currentTimeMillis();
                laneClockMs = System.currentTimeMillis();
            }
            // Segment i sits at world y 600 + 250 * i. With 10 segments the end is 3100, the
            // player starts 50 above it at 3050, and the camera sits 150 above the player at 2900.
            state[12] = 600 + state[10] * 250;
            state[1] = state[12] - 50;
            // 88 is the horizontal centre also used by drawLaneTimer for its centred graphics.
            state[0] = 88;
            state[6] = state[1] - 150;
            initObstacles();
            // This is allocated after the mode-3 override because drawLevelObjects reads one entry
            // per segment, up to state[10] - 1.
            gapLanes = new int[state[10]];
            randomizeLanes();
            setSubState(0);
            introPending = true;
            screenGraphics = backBuffer;
            pendingSong = 4;
            return;
        }
        if (action == 1) {
            if (roundPhase == 7) {
                if (messageLabel != 157 && lastMessageLabel == 157) {
                    finished = true;
                    // startSoundReady keeps the credits track from starting more than once, whichever
                    // of the two checks sees the finish first.
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                }
                if (finished && startSoundReady) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                if (messageLabel != 156 && introPending) {
                    messageLabel = 157;
                    introPending = false;
                }
            }
            if ((roundPhase == 9 || roundPhase == 10) && !gamePaused) {
                switch (subState) {
                    case 0:
                        messageLabel = 0;
                        setSubState(1);
                        setLanePlayerState(0, true);
                        // Resetting roundStartMs here sets the zero point for the mode-3 clock in
                        // drawLaneTimer.
                        roundStartMs = System.currentTimeMillis();
                        break;
                    case 1:
                        updateLanePlayer();
                        updateObstacles();
                        break;
                    default:
                        break;
                }
            }
            // frameCount is the clock for regeneration and bullet timestamps, so it holds still
            // while paused.
            if (!gamePaused) {
                frameCount++;
            }
            updatePhase();
            return;
        }
        if (action == 2) {
            // Screen 17 skips the stage layers unless forceDraw is set; drawRoundOverlay runs in every
            // case.
            if (roundPhase != 17 || forceDraw) {
                screenGraphics = backBuffer;
                drawBackgroundLayers(screenGraphics);
                if (subState == 0) {
                    drawLanePlayer(backBuffer);
                }
                drawLevelObjects(backBuffer);
                if (gameMode == 3) {
                    drawLaneTimer(backBuffer);
                }
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
            return;
        }
        if (action == 3) {
            // Drops the per-stage arrays. state keeps its values until the next init replaces it.
            gapLanes = null;
            laneObstacleStates = null;
            laneObstacleX = null;
            laneObstacleY = null;
            laneObstacleAnims = null;
            laneObstacleIds = null;
            jewelIds = null;
            socketIds = null;
            birdIds = null;
            Sprite.releaseAll();
        }
    }

    // ---- drawBackgroundLayers: tiled background scrolled by the camera ----
    public static final void drawBackgroundLayers(Graphics graphics) {
        int cameraY = state[6];
        int step = state[14];
        // The camera is snapped to a multiple of state[14], so the background moves in steps. With
        // camera 2900 and step 3, snappedY is 2898, 2898 % 160 is 18, and tiles draw at -18 and
        // 142.
        int steps = cameraY / step;
        int snappedY = steps * step;

        // Tiles are 160 tall and repeat until y reaches 220, so two or three tiles cover the
        // screen.
        int startY = (snappedY % 160) * -1;
        int y = startY;
        while (y < 220) {
            sprites[53].drawModules(graphics, 0, 0, y, 0, 0, 0);
            y += 160;
        }

        // extra background layer, skipped in mode 3
        if (gameMode != 3) {
            sprites[57].drawModules(graphics, 6, 0, -state[6], 0, 0, 0);
        }
    }

    // ---- drawLevelObjects: level objects, then per-segment rows with player and specials drawn in depth order ----
    public static final void drawLevelObjects(Graphics graphics) {
        int objectCount = levelData[3][0].length;
        int socketIndex = 0; int skyIndex = 0; int jewelIndex = 0;
        for (int object = 0; object < objectCount; object++) {
            switch (levelData[3][0][object]) {
            case 0:
                sprites[52].drawModules(graphics, 3, levelData[3][1][object], levelData[3][2][object] - state[6], 0, 0, 0);
                break;
            case 1:
                sprites[52].drawModules(graphics, 4, levelData[3][1][object], levelData[3][2][object] - state[6], 0, 0, 0);
                break;
            case 2:
                // Objects of types 2 and 3 share jewelIndex, so jewelIds needs one entry per
                // object of either type. socketIds counts only type 2 and birdIds only type 3.
                sprites[52].drawFrame(graphics, socketIds[socketIndex], levelData[3][1][object], levelData[3][2][object] - state[6], 0, 0, 0);
                sprites[52].advanceFrame(socketIds[socketIndex], gamePaused);
                sprites[17].drawFrame(graphics, jewelIds[jewelIndex], levelData[3][1][object], levelData[3][2][object] - state[6], 0, 0, 0);
                sprites[17].advanceFrame(jewelIds[jewelIndex], gamePaused);
                socketIndex++; jewelIndex++;
                break;
            case 3:
                sprites[52].drawFrame(graphics, birdIds[skyIndex], levelData[3][1][object], levelData[3][2][object] - state[6], 0, 0, 0);
                sprites[52].advanceFrame(birdIds[skyIndex], gamePaused);
                sprites[17].drawFrame(graphics, jewelIds[jewelIndex], levelData[3][1][object], levelData[3][2][object] - state[6], 0, 0, 0);
                sprites[17].advanceFrame(jewelIds[jewelIndex], gamePaused);
                skyIndex++; jewelIndex++;
                break;
            default:
                break;
            }
        }
        boolean anyVisible = false;
        for (int segment = 0; segment < state[10]; segment++) {
            int segTopY = 600 + 250 * segment - 85 - state[6];
            int baseY = 600 + 250 * segment - state[6];
            // A segment occupies the 85 pixels above its baseline and is drawn when any of that
            // band lies between 0 and 220.
            if (segTopY < 220 && baseY >= 0) {
                // Segments above the player are drawn before it. From the first segment at or
                // below the player, the player and specials are drawn first so the segment covers
                // them.
                if (600 + 250 * segment < state[1]) {
                    sprites[52].drawModules(graphics, 0, 0, 600 + 250 * segment - state[6], 0, 0, 0);
                    for (int lane = 0; lane < 4; lane++) {
                        // Lane x is 40 * lane + 14, giving 14, 54, 94 and 134.
                        sprites[52].drawModules(graphics, 1, 15 * lane + 14 + lane * 25, 600 + 250 * segment - 59 - state[6], 0, 0, 0);
                        if (gapLanes[segment] == lane) {
                            // Redrawing the highlighted lane with flash on alternate frames makes
                            // it blink. The flash is reset so later draws are unaffected.
                            sprites[52].setPalette((int) frameCount % 2);
                            sprites[52].drawModules(graphics, 1, 15 * lane + 14 + lane * 25, 600 + 250 * segment - 59 - state[6], 0, 0, 0);
                            sprites[52].setPalette(0);
                        }
                    }
                    // lanePlayerDrawn lets the player and specials be drawn only once per call, at the
                    // first visible segment.
                    if (!lanePlayerDrawn) {
                        // When the player is less than 115 below this baseline, specials are drawn
                        // over the player; further down, the player is drawn over them.
                        if (state[1] < 600 + 250 * segment + 115) {
                            drawLanePlayer(graphics);
                            drawSpecials(graphics);
                        } else {
                            drawSpecials(graphics);
                            drawLanePlayer(graphics);
                        }
                        lanePlayerDrawn = true;
                    }
                } else {
                    if (!lanePlayerDrawn) {
                        drawSpecials(graphics);
                        drawLanePlayer(graphics);
                        lanePlayerDrawn = true;
                    }
                    sprites[52].drawModules(graphics, 0, 0, 600 + 250 * segment - state[6], 0, 0, 0);
                    for (int lane = 0; lane < 4; lane++) {
                        if (gapLanes[segment] != lane) {
                            sprites[52].drawModules(graphics, 1, 15 * lane + lane * 25 + 14, 600 + 250 * segment - 59 - state[6], 0, 0, 0);
                        } else {
                            sprites[52].drawModules(graphics, 2, 15 * lane + lane * 25 + 14, 600 + 250 * segment - 59 - state[6], 0, 0, 0);
                        }
                    }
                }
                anyVisible = true;
            }
        }
        // When no segment is on screen, the loop never draws the player and specials, so they are
        // drawn here.
        if (!anyVisible) {
            drawSpecials(graphics);
            drawLanePlayer(graphics);
        }
        // Reset so the next call draws the player again.
        lanePlayerDrawn = false;
    }

    public static final void drawLanePlayer(Graphics graphics) {
        sprites[11].drawSlot(graphics, 0, state[0], state[1] - state[6], 0, 0, 0);
        sprites[11].advanceSlot(0, gamePaused);
    }

    public static final void drawSpecials(Graphics graphics) {
        for (int item = 0; item < state[11]; item++) {
            sprites[54].drawFrame(graphics, laneObstacleIds[item], laneObstacleX[item], laneObstacleY[item] - state[6], 0, 0, 0);
            sprites[54].advanceFrame(laneObstacleIds[item], gamePaused);
        }
    }

    // ---- drawLaneTimer: remaining time and remaining segment count in mode 3 ----
    public static final void drawLaneTimer(Graphics graphics) {
        if (roundPhase == 7) {
            roundStartMs = laneClockMs;
        }
        if (!gamePaused && subState == 1) {
            // The clock advances only while playing and not paused, so the shown time freezes
            // otherwise.
            laneClockMs = System.currentTimeMillis();
        }
        // passed counts whole segments between the first baseline and the player; for example, y
        // 3050 gives 9.
        int passed = (state[1] - 600) / 250;
        // The stage index advances every 22.5 seconds. Over the 180-second limit shown below, it
        // runs from 0 to 8, picking frames 27 to 35.
        int stage = (int) ((laneClockMs - roundStartMs) / 22500L);
        sprites[17].drawModules(graphics, 37, 88, 200, 0, 0, 0);
        sprites[17].drawModules(graphics, 27 + stage, 74, 226, 0, 0, 0);
        sprites[2].drawText(graphics, formatTime((int) (180000L - (laneClockMs - roundStartMs))), 93, 198, Graphics.HCENTER);
        int[] digits = new int[10];
        int remaining = state[10] - passed - 1;
        int count = 0;
        int total = 0;
        int halfWidth = 0;
        int offset = 0;
        // split the remaining count into digits, lowest first
        while (remaining > 0) {
            digits[count] = remaining % 10;
            remaining /= 10;
            halfWidth = (total += sprites[17].getFrameWidth(83 + digits[count])) / 2;
            count++;
        }
        int x = 88 - halfWidth;
        // Digits are stored lowest first, so they are read back to front and drawn left to right
        // from 88 minus halfWidth.
        for (int digit = count - 1; digit >= 0; digit--) {
            sprites[17].drawModules(graphics, 83 + digits[digit], x + offset, 24, 0, 0, 0);
            offset += sprites[17].getFrameWidth(83 + digits[digit]);
        }
    }

    // ==== game 8 play logic ====

    public static final void updateLanePlayer()
    {
        if(gameMode == 3)
        {
            // This is the same rows-ahead count as in raiseLaneClimbSpeed. For example, 20 rows with
            // state[1]=1600 gives 20-4-1=15.
            roundScore = state[10] - (state[1] - 600) / 250 - 1;
            if(laneClockMs - roundStartMs >= 180000L)
                setSubState(296);
        }
        // Mode 3 never ends at the top. y wraps to state[12]-50, the camera follows, and the lane
        // gaps are rerolled. Other modes end here.
        if(state[1] <= 150)
            if(gameMode != 3)
            {
                setLanePlayerState(6, true);
                setSubState(2);
                endRound(true);
                return;
            } else
            {
                state[1] = state[12] - 50;
                state[6] = state[1] - 150;
                randomizeLanes();
            }
        // In state 5 nothing moves or collides, and setSubState(296) is called every frame
        // below.
        if(state[9] != 5)
        {
            state[1] -= state[14];
            checkLaneCollisions();
            checkTriggers();
        }
        switch(state[9])
        {
        case 0: // '\0'
            // The left mask is tested before the right one, so with both held the left move wins.
            if((heldKeys & 0x8010) != 0)
                setLanePlayerState(1, true);
            else
            if((heldKeys & 0x10040) != 0)
                setLanePlayerState(2, true);
            break;

        case 1: // '\001'
            if((heldKeys & 0x8010) != 0)
            {
                // A step is taken only if the result stays inside 8..168. It is not clamped, so
                // near an edge the step is skipped entirely, for example x=10 with step 4.
                if(state[0] - state[13] > 7)
                    state[0] -= state[13];
            } else
            if((heldKeys & 0x10040) != 0)
                setLanePlayerState(2, true);
            else
                setLanePlayerState(0, true);
            break;
        case 2: // '\002'
            if((heldKeys & 0x10040) != 0)
            {
                if(state[0] + state[13] < 169)
                    state[0] += state[13];
            } else
            if((heldKeys & 0x8010) != 0)
                setLanePlayerState(1, true);
            else
                setLanePlayerState(0, true);
            break;

        case 5: // '\005'
            setSubState(296);
            break;
        }
        updateCameraY();
    }

    public static final void updateCameraY()
    {
        state[6] = state[1] - 150;
    }

    public static final void setLanePlayerState(int playerState, boolean applyAnim)
    {
        // State 7 is never recorded as the previous state, so state[8] keeps whatever came before
        // it.
        if(state[9] != 7)
            state[8] = state[9];
        state[9] = playerState;
        if(applyAnim)
            setPlayerFrame(playerState);
    }

    public static final void setPlayerFrame(int playerState)
    {
        boolean loop = true;
        switch(playerState)
        {
        case 0: // '\0'
            state[3] = 2;
            loop = true;
            break;

        case 1: // '\001'
            state[3] = 26;
            loop = true;
            break;

        case 2: // '\002'
            state[3] = 23;
            loop = true;
            break;
        case 5: // '\005'
            // hitPending is consumed here, so only the first entry into state 5 after a trigger
            // uses frame 43.
            if(hitPending)
            {
                state[3] = 43;
                hitPending = false;
            } else
            {
                state[3] = 42;
            }
            // The state-5 animation is started with loop false, while the others pass true.
            loop = false;
            break;

        case 6: // '\006'
            state[3] = 24;
            loop = true;
            break;
        }
        // state[4] caches the applied animation, so calling again with the same state does not
        // restart it.
        if(state[4] != state[3])
        {
            sprites[11].resetAnim(0, state[3], loop);
            state[4] = state[3];
        }
    }

    public static final void updateObstacles()
    {
        for(int i = 0; i < state[11]; i++)
            switch(laneObstacleStates[i])
            {
            case 2: // '\002'
                laneObstacleX[i] -= 2;
                if(laneObstacleX[i] < 40)
                    setObstacleState(i, 3, true);
                break;

            case 3: // '\003'
                laneObstacleX[i] += 2;
                if(laneObstacleX[i] > 136)
                    setObstacleState(i, 2, true);
                break;
            }
    }

    public static final void setObstacleState(int obstacle, int obstacleState, boolean applyAnim)
    {
        laneObstacleStates[obstacle] = obstacleState;
        if(applyAnim)
            updateObstacleFrame(obstacleState, obstacle);
    }

    public static final void updateObstacleFrame(int obstacleState, int obstacle)
    {
        switch(obstacleState)
        {
        default:
            break;

        case 0: // '\0'
            laneObstacleAnims[obstacle] = 0;
            break;

        case 1: // '\001'
            laneObstacleAnims[obstacle] = 2;
            break;

        case 2: // '\002'
            laneObstacleAnims[obstacle] = 2;
            break;

        case 3: // '\003'
            laneObstacleAnims[obstacle] = 2;
            break;

        case 4: // '\004'
            laneObstacleAnims[obstacle] = 3;
            break;
        }
        // The obstacle's animation is addressed by laneObstacleIds[obstacle], which holds its instance number.
        sprites[54].resetAnim(laneObstacleIds[obstacle], laneObstacleAnims[obstacle], true);
    }

    public static final void randomizeLanes()
    {
        for(int i = 0; i < state[10]; i++)
            gapLanes[i] = (random.nextInt() & Integer.MAX_VALUE) % 4;
    }


    public static final void initObstacles()
    {
        laneObstacleStates = new int[state[11]];
        laneObstacleX = new int[state[11]];
        laneObstacleY = new int[state[11]];
        laneObstacleAnims = new int[state[11]];
        laneObstacleIds = new int[state[11]];
        for(int i = 0; i < state[11]; i++)
        {
            laneObstacleIds[i] = 2 + i;
            laneObstacleStates[i] = 2;
            laneObstacleX[i] = 88;
            laneObstacleY[i] = 320;
            laneObstacleAnims[i] = 2;
            sprites[54].resetAnim(laneObstacleIds[i], laneObstacleAnims[i], true);
        }

        // Instance numbers come from one running sequence: obstacles from 2, then 7 numbers from
        // state[11]+2, 11 from state[11]+9 and 18 from state[11]+20. With 3 obstacles that is
        // 2..4, 5..11, 12..22 and 23..40.
        int firstSocketId = 1 + state[11] + 1;
        socketIds = new int[7];
        for(int k = 0; k < 7; k++)
        {
            socketIds[k] = firstSocketId + k;
            sprites[52].resetAnim(socketIds[k], 1, true);
        }

        int firstBirdId = 1 + state[11] + 7 + 1;
        birdIds = new int[11];
        for(int i1 = 0; i1 < 11; i1++)
        {
            birdIds[i1] = firstBirdId + i1;
            sprites[52].resetAnim(birdIds[i1], 2, true);
        }

        int firstJewelId = 1 + state[11] + 7 + 11 + 1;
        jewelIds = new int[18];
        for(int k1 = 0; k1 < 18; k1++)
        {
            jewelIds[k1] = firstJewelId + k1;
            sprites[17].resetAnim(jewelIds[k1], 23, true);
        }
    }

    public static final void checkTriggers()
    {
        int objectCount = levelData[3][0].length;
        for(int j = 0; j < objectCount; j++)
            switch(levelData[3][0][j])
            {
            case 2: // '\002'
                // This is a hit when the player point lies strictly inside a box centred on the
                // trigger, half as wide and high as frame 5. The method returns on the first hit,
                // so at most one trigger fires per frame.
                if(state[0] > levelData[3][1][j] - (sprites[52].getFrameWidth(5) >> 1) && state[0] < levelData[3][1][j] + (sprites[52].getFrameWidth(5) >> 1) && state[1] > levelData[3][2][j] - (sprites[52].getFrameHeight(5) >> 1) && state[1] < levelData[3][2][j] + (sprites[52].getFrameHeight(5) >> 1))
                {
                    hitPending = true;
                    setLanePlayerState(5, true);
                    return;
                }
                break;

            case 3: // '\003'
                if(state[0] > levelData[3][1][j] - (sprites[52].getFrameWidth(7) >> 1) && state[0] < levelData[3][1][j] + (sprites[52].getFrameWidth(7) >> 1) && state[1] > levelData[3][2][j] - (sprites[52].getFrameHeight(7) >> 1) && state[1] < levelData[3][2][j] + (sprites[52].getFrameHeight(7) >> 1))
                {
                    hitPending = true;
                    setLanePlayerState(5, true);
                    return;
                }
                break;
            }
    }

    public static final void raiseLaneClimbSpeed()
    {
        int passed = (state[1] - 600) / 250;
        int remaining = state[10] - passed - 1;
        // remaining counts the rows still ahead. For example, state[10]=20 at row 4 gives remaining=15, so the
        // speed rises after every fifth row, including when remaining reaches 0.
        if(remaining % 5 == 0)
            state[14]++;
    }

    public static final void checkLaneCollisions()
    {
        // Rows sit 250 apart, starting at y 600. When row falls outside 0..state[10]-1, obstacles
        // are tested instead.
        int row = (state[1] - 600) / 250;
        if(row >= 0 && row < state[10])
        {
            int rowY = 600 + row * 250;
            // This is true on the frame whose one-step window [state[1]-state[14], state[1]]
            // reaches this row's line at 600+250*row. Passing a row is what triggers the speed
            // check.
            if(state[1] >= rowY && state[1] - state[14] <= rowY)
            {
                // The gap in lane n starts at 15*(n+1)+25*n = 15+40n and is 25 wide. The player
                // passes only when x lies more than one pixel inside both edges. For lane 2 the
                // gap is 95..120, so x must be 97..118.
                if(state[0] - 1 <= 15 * (gapLanes[row] + 1) + gapLanes[row] * 25 || state[0] + 1 >= 15 * (gapLanes[row] + 1) + gapLanes[row] * 25 + 25)
                {
                    setLanePlayerState(5, true);
                    return;
                }
                raiseLaneClimbSpeed();
            }
        } else
        {
            for(int k = 0; k < state[11]; k++)
                if(collides(sprites[11], 0, state[0], state[1], sprites[54], laneObstacleIds[k], laneObstacleX[k], laneObstacleY[k], false))
                {
                    setLanePlayerState(5, true);
                    // Obstacle state 4 has no case in updateObstacles, so a struck obstacle stops
                    // moving. The loop does not return, so every overlapping obstacle is marked.
                    setObstacleState(k, 4, true);
                }

        }
    }

    // ==== game 9, screen 14: tile hop ====

    // 0: set up the level, 1: update, 2: draw, 3: release the level data
    public static final void tileHopStage(int phase)
    {
        if(phase == 0)
        {
            finished = false;
            state = new int[26];
            pauseStartMs = 0L;
            // state[25] is the row count: 50 in mode 3, otherwise 20, 25 or 32 by difficulty. Both
            // tile arrays are sized by it and must exist before buildRows runs.
            if (gameMode == 3)
                state[25] = 50;
            else if (difficulty == 0)
                state[25] = 20;
            else if (difficulty == 1)
                state[25] = 25;
            else
                state[25] = 32;
            hopTiles = new int[state[25]][3][9];
            hopDecorations = new int[state[25]][3][6];
            startSoundReady = true;
            screenGraphics = backBuffer;
            // This is the next free sprite instance number. buildRows hands out one number per
            // tile, starting here.
            state[15] = 3;
            int slotF = getSlotF();
            int slotE = getSlotE();
            int slotH = getSlotH(slotF);
            int slotG = getSlotG(slotE);
            sprites[11].setSlotParams(0, firstFilledSlotA(), slotH, slotG, slotF, slotE, true);
            sprites[11].setSlotAnim(0, 0);
            sprites[11].resetAnim(0, 0, true);
            sprites[17].resetAnim(2, 5, true);
            hopCameraCatchingUp = false;
            state[5] = 0;
            // The level spans (rows+1)*30+195 pixels. With 20 rows that is 825, so the camera
            // starts at 605 to show the bottom 220-pixel screen, and the player starts at y 785.
            state[6] = (state[25] + 1) * 30 + 195 - 220;
            state[0] = 88;
            state[1] = (state[25] + 1) * 30 + 195 - 40;
            clearQueue();
            setSubState(0);
            state[13] = 0;
            setSoftKeys(2, -1);
            // Row -1 means the player has not reached the first row yet. Lane 1 is the middle
            // lane.
            state[18] = -1;
            state[19] = 1;
            buildRows();        
            state[12] = 10;
            messageLabel = 158;
            state[24] = -1;
            introPending = true;

            pendingSong = 5;
        }
        if(phase == 1)
        {
            if(roundPhase == 7)
            {
                // The credits track starts only once, either on leaving menu 159 or when finished
                // is already set. startSoundReady guards both paths.
                if(messageLabel != 159 && lastMessageLabel == 159)
                {
                    finished = true;
                    if(startSoundReady)
                    {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                }
                if(finished && startSoundReady)
                {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                // The switch from 158 to 159 happens only once, after messageLabel has moved off 158.
                if(messageLabel != 158 && introPending)
                {
                    messageLabel = 159;
                    introPending = false;
                }
                frameCount++;
            }
            if(roundPhase == 9 || roundPhase == 10)
                if(!gamePaused)
                {
                    switch(subState)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        messageLabel = 0;
                        setSubState(2);
                        setPlayerAction(2);
                        refreshRowTiles();
                        break;
                    case 1: // '\001'
                        // This is a camera pan. While state[22] is even the camera scrolls up by 4
                        // to the top; while it is odd it scrolls back down to the bottom. Each leg
                        // ends clamped exactly on its limit, and play begins after two legs. With
                        // 20 rows each leg takes about 152 frames.
                        if(state[22] % 2 == 1)
                        {
                            if(state[6] < (state[25] + 1) * 30 + 195 - 220)
                                state[6] += 4;
                            else
                            {
                                state[6] = (state[25] + 1) * 30 + 195 - 220;
                                state[22]++;
                            }
                        } else
                        if(state[6] > 0)
                            state[6] -= 4;
                        else
                        {
                            state[6] = 0;
                            state[22]++;
                        }
                        if(state[22] >= 2)
                        {
                            setSubState(2);
                            setPlayerAction(2);
                            refreshRowTiles();
                        }
                        break;

                    case 2: // '\002'
                        // The player climbs 7 pixels a frame until it stands at the level height
                        // minus 110.
                        if((state[25] + 1) * 30 + 195 - 110 < state[1])
                        {
                            state[1] -= 7;
                        } else
                        {
                            state[1] = (state[25] + 1) * 30 + 195 - 110;
                            setSubState(3);
                            setPlayerAction(0);
                        }
                        break;

                    case 3: // '\003'
                        updateHopPlayer();
                        if(state[8] != 0)
                            updateHopCamera();
                        updateRowCells();
                        break;
                    }
                }
            updatePhase();
            // This is incremented on every update, whatever the sub-state.
            state[9]++;
        }
        if(phase == 2)
        {
            // Screen 17 keeps the previous picture unless forceDraw is set. drawRoundOverlay runs
            // either way.
            if(roundPhase != 17 || forceDraw)
            {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawHopBackground(screenGraphics);
                drawRows(backBuffer);
                drawHopPlayer(backBuffer);
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if(phase == 3)
        {
            state = null;
            hopTiles = null;
            hopDecorations = null;
            Sprite.releaseAll();
        }
    }



    public static final void drawHopBackground(Graphics g)
    {
        g.setColor(171, 135, 110); 
        g.fillRect(0, 0, 176, 220);
        sprites[55].drawModules(g, 1, 0, (state[25] + 1) * 30 + 195 - 110 - state[6], 0, 0, 0);
        sprites[16].drawModules(g, 1, 0, 0 - state[6], 0, 0, 0);
        sprites[55].drawModules(g, 2, 0, 0 - state[6], 0, 0, 0);
    }

    public static final void buildRows()
    {
        int rowY = (state[25] + 1) * 30 + 195 - 110;
        int pathLane = 1;
        // walk a path of type-1 tiles from row to row, moving at most one lane each step
        for(int j1 = 1; j1 < state[25] - 1; j1++)
        {
            int lo = pathLane - 1 < 0 ? 0 : pathLane - 1;
            int hi = pathLane + 1 > 2 ? 2 : pathLane + 1;
            int pick = (random.nextInt() & Integer.MAX_VALUE) % (hi - lo + 1) + lo;
            // Landing on the current lane is rerolled once, which favours changing lane while
            // staying within one step. Starting at lane 1 keeps row 1 next to row 0's fixed middle
            // tile.
            if(pathLane == pick)
               	pick = (random.nextInt() & Integer.MAX_VALUE) % (hi - lo + 1) + lo;
            hopTiles[j1][pick][0] = 1;
            pathLane = pick;
         }

        hopTiles[0][1][0] = 1;
        hopTiles[state[25] - 1][1][0] = 1;
        for(int k1 = 0; k1 < state[25]; k1++)
        {
            // Row k sits at levelHeight-110-30*(k+1), so with 20 rows row 0 is at 685 and row 19
            // at 115. Lanes are 55 apart, at x 33, 88 and 143.
            rowY -= 30;
            int tileX = 33;
            if(k1 > 0 && k1 < state[25] - 1)
            {
               	// For inner rows these draws only advance the random sequence.
               	random.nextInt();
               	random.nextInt();
            }
            for(int l1 = 0; l1 < 3; l1++)
            {
                if(k1 == 0 || k1 == state[25] - 1)
                    hopTiles[k1][l1][7] = 0;
                else
                    hopTiles[k1][l1][7] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 1;
                if(hopTiles[k1][l1][0] != 1)
                {
                    // A second roll on 1 makes plain tiles rarer: 1 comes up with 1/9, while 0 and
                    // 2 each come up with 4/9.
                    int tileType = (random.nextInt() & Integer.MAX_VALUE) % 3;
                    if(tileType == 1)
                    	tileType = (random.nextInt() & Integer.MAX_VALUE) % 3;
                    hopTiles[k1][l1][0] = tileType;
                }
               	if(hopTiles[k1][l1][0] == 0)
                {
              		if(l1 == 1)
                    	hopDecorations[k1][l1][0] = 0;
	               	else
                    	hopDecorations[k1][l1][0] = (random.nextInt() & Integer.MAX_VALUE) % 3;
                    // On an empty side tile the decoration sits 20 pixels outward. On a filled
                    // side tile it sits 40 pixels outward and appears only on a 1-in-6 roll, and
                    // even then it can come out as 0.
                    if(l1 == 0)
                    {
                        hopDecorations[k1][l1][4] = tileX - 20;
                        hopDecorations[k1][l1][3] = rowY + 10;
                    } else
                    if(l1 == 2)
                    {
                        hopDecorations[k1][l1][4] = tileX + 20;
                        hopDecorations[k1][l1][3] = rowY + 10;
                    }
                } else
                {
               		if(l1 != 1 && ((random.nextInt() & Integer.MAX_VALUE) % 6) == 1)
                        hopDecorations[k1][l1][0] = (random.nextInt() & Integer.MAX_VALUE) % 3;
                   	if(l1 == 0)
                    {
                        hopDecorations[k1][l1][4] = tileX - 40;
                        hopDecorations[k1][l1][3] = rowY + 10;
                    } else
                   	if(l1 == 2)
                    {
                        hopDecorations[k1][l1][4] = tileX + 40;
                        hopDecorations[k1][l1][3] = rowY + 10;
                    }
                }
                hopTiles[k1][l1][4] = tileX;
                hopTiles[k1][l1][3] = rowY;    
                // Tile instance numbers are consecutive from state[15], in row-major order.
                hopTiles[k1][l1][1] = state[15]++;
 
                tileX += 55;
            }
        }

        // The side lanes of the first and last rows become empty, overriding the random pick
        // above, so only the middle tile remains there. Their decoration values are left as they
        // were.
        hopTiles[0][0][0] = 0;
        hopTiles[0][2][0] = 0;
        hopTiles[state[25] - 1][0][0] = 0;
        hopTiles[state[25] - 1][2][0] = 0;
        refreshRowTiles();
    }


    public static final void refreshRowTiles()
    {
        for(int i1 = 0; i1 < state[25]; i1++)
        {
            for(int j = 0; j < 3; j++)
            {
                // Each variant has its own idle animation: variant 1 uses 2, variant 2 uses 5, and
                // all others use 0. setCellState uses the same choice for states 0 and 3.
                if(hopTiles[i1][j][7] == 1)
                    sprites[56].resetAnim(hopTiles[i1][j][1], 2, true);
                else if(hopTiles[i1][j][7] == 2)
                    sprites[56].resetAnim(hopTiles[i1][j][1], 5, true);
                else
                    sprites[56].resetAnim(hopTiles[i1][j][1], 0, true);
            }
        }
    }

    public static final void drawRows(Graphics g)
    {
        int flip = 0;
        // topmost row that can be on screen
        int start = (((state[25] + 1) * 30 + 195) - 110 - state[6]) / 30;
        // The clamp makes a camera near the top start at the last row. Drawing then works down to
        // row 0, which sits lowest on screen.
        if(start >= state[25])
            start = state[25] - 1;
        for(int k1 = start; k1 >= 0; k1--)
        {
            // Rows are drawn until one lies more than 60 pixels below the screen. Every
            // lower-numbered row is further down, so the whole draw returns here.
            if(hopTiles[k1][0][3] - 60 - state[6] > 220)
                return;
            for(int l1 = 0; l1 < 3; l1++)
            {
                if(hopTiles[k1][l1][0] == 1)
                    sprites[56].setPalette(0);
                else
                    sprites[56].setPalette(1);
                if(hopTiles[k1][l1][0] != 0)
                {
                    sprites[56].drawFrame(g, hopTiles[k1][l1][1], hopTiles[k1][l1][4] - state[5], hopTiles[k1][l1][3] - state[6], 0, 0, 0);
                    sprites[56].advanceFrame(hopTiles[k1][l1][1], gamePaused);
                }
                if(hopTiles[k1][l1][0] == 2)
                {
                    if(subState == 1)
                        sprites[17].drawModules(g, 39, hopTiles[k1][l1][4] - state[5], hopTiles[k1][l1][3] - state[6], 0, 0, 0);
                }
                // This sets the mirror flag for decorations: lane 0 is drawn plain and lane 2
                // flipped. Lane 1 reuses lane 0's value.
                if(l1 == 0)
                    flip = 0;
                else if(l1 == 2)
                    flip = 1;
                if(hopDecorations[k1][l1][0] == 1)
                    sprites[55].drawModules(g, 3, hopDecorations[k1][l1][4] - state[5], hopDecorations[k1][l1][3] - state[6], flip, 0, 0);
                else
                if(hopDecorations[k1][l1][0] == 2)
                    sprites[55].drawModules(g, 4, hopDecorations[k1][l1][4] - state[5], hopDecorations[k1][l1][3] - state[6], flip, 0, 0);
            }
        }
    }

    public static final void updateRowCells()
    {
        int start = (((state[25] + 1) * 30 + 195) - 110 - state[6]) / 30;
        if(start >= state[25])
            start = state[25] - 1;
        for(int i1 = start; i1 >= 0; i1--)
        {
            // Unlike drawRows, there is no 60-pixel margin here.
            if(hopTiles[i1][0][3] - state[6] > 220)
                return;
            for(int k1 = 0; k1 < 3; k1++)
            {
            // Cell states 2 and 3 last for 5 frames and then start the one-shot animation of state
            // 1. When that animation ends the cell becomes 4 and is left alone.
            switch(hopTiles[i1][k1][2])
                {
                case 1: // '\001'
                    if(sprites[56].isLastFrame(hopTiles[i1][k1][1]))
                    {
                        setCellState(i1, k1, 4);
                        // Only the tile under the player leads to phase 7, and not when the
                        // previous state is 3, 7, 8 or 9. The continue moves on to the next lane.
                        if(i1 != state[18] || k1 != state[19] || state[8] == 3 || state[8] == 7 || state[8] == 9 || state[8] == 8)
                            continue;
                        if(((random.nextInt() & Integer.MAX_VALUE) % 2) == 0)
                            state[3] = 18;
                        else
                            state[3] = 19;
                        setPlayerAction(7);
                    }
                    break;
                case 2: // '\002'
                    hopTiles[i1][k1][8]++;
                    if(hopTiles[i1][k1][8] >= 5)
                        setCellState(i1, k1, 1);
                    break;
                case 3: // '\003'
                    hopTiles[i1][k1][8]++;
                    if(hopTiles[i1][k1][8] >= 5)
                        setCellState(i1, k1, 1);
                    break;
                default:
                    break;
                }
            }
        }
    }

    public static final void setCellState(int row, int lane, int cellState)
    {
        hopTiles[row][lane][2] = cellState;
        switch(hopTiles[row][lane][2])
        {
        case 1: // '\001'
            // State 1 plays once. Variant 2 and the default share animation 7.
            if(hopTiles[row][lane][7] == 1)
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 4, false);
            }
            else if(hopTiles[row][lane][7] == 2)
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 7, false);            	
            }
            else
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 7, false);   
            }
            break;

        case 2: // '\002'
            if(hopTiles[row][lane][7] == 1)
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 3, true);
            }
            else if(hopTiles[row][lane][7] == 2)
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 6, true);
            }
            else
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 1, true);
            }
            
            break;

        case 0: // '\0'
        case 3: // '\003'
            if(hopTiles[row][lane][7] == 1)
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 2, true);
            }
            else if(hopTiles[row][lane][7] == 2)
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 5, true);
            }
            else
            {
            	sprites[56].resetAnim(hopTiles[row][lane][1], 0, true);
            }
            break;
        }
    }

    public static final void drawHopPlayer(Graphics g)
    {
       // Frame 48 is drawn under the player only up to row 1, which includes the start position at
       // row -1.
       if(state[18] <= 1 && state[8] != 7 && state[8] != 10)
            sprites[17].drawModules(g, 48, state[0] - state[5], state[1] - state[6], 0, 0, 0);
        // Only transforms 0 and 1 are passed through. Any other state[2] is drawn untransformed.
        if(state[2] == 1 || state[2] == 0)
            {
        	sprites[11].drawSlot(g, 0, state[0] - state[5], state[1] - state[6], state[2], 0, 0);
            }
            else
            {
        	sprites[11].drawSlot(g, 0, state[0] - state[5], state[1] - state[6], 0, 0, 0);
            }
        sprites[11].advanceSlot(0, gamePaused);
    }

    public static final void planNextMove()
    {
        state[20] = state[18];
        state[21] = state[19];
        // state[24] picks the move: 2 goes straight ahead, 1 goes one lane left, and 0 goes one
        // lane right, each one row on. state[11] and state[10] receive the step, matching the
        // 55-pixel lane and 30-pixel row spacing.
        if(state[24] == 2)
        {
            state[11] = 0;
            state[10] = -30;
            state[20] = state[18] + 1;
            // Past the last row there is no tile to read, so the path animation is used.
            if(state[20] < state[25])
            {
                if(hopTiles[state[20]][state[21]][0] == 1)
                    state[3] = 3;
                else
                if(hopTiles[state[20]][state[21]][0] == 2)
                    state[3] = 12;
                else
                    state[3] = 9;
            } else
            {
                state[3] = 3;
            }
            setPlayerAction(3);
            return;
        }
        if(state[24] == 1)
        {
            if(state[19] > 0)
            {
                state[20] = state[18] + 1;
                state[21] = state[19] - 1;
                state[11] = -55;
                state[10] = -30;
                if(state[20] < state[25])
                {
                    if(hopTiles[state[20]][state[21]][0] == 1)
                        state[3] = 4;
                    else
                    if(hopTiles[state[20]][state[21]][0] == 2)
                        state[3] = 11;
                    else
                        state[3] = 7;
                } else
                {
                    state[3] = 4;
                }
                setPlayerAction(3);
                return;
            }
            // A left move from lane 0 is dropped and the request is cleared. A right move from
            // lane 2 is handled the same way below.
            state[24] = -1;
            return;
        }
        if(state[24] == 0)
        {
            if(state[19] < 2)
            {
                state[3] = 5;
                state[11] = 55;
                state[10] = -30;
                state[20] = state[18] + 1;
                state[21] = state[19] + 1;
                if(state[20] < state[25])
                {
                    if(hopTiles[state[20]][state[21]][0] == 1)
                        state[3] = 5;
                    else
                    if(hopTiles[state[20]][state[21]][0] == 2)
                        state[3] = 10;
                    else
                        state[3] = 6;
                } else
                {
                    state[3] = 5;
                }
                setPlayerAction(3);
                return;
            }
            state[24] = -1;
            return;
        }
    }

    // ==== game 9 player ====

    public static final void setPlayerAction(int action) {
        // remember the previous action unless it was action 11
        if (11 != state[8]) {
            state[16] = state[8];
        }
        state[8] = action;
        switch (action) {
            // Action 3 clears the direction to -1 (none chosen) and state[13], then shares
            // action 4's reset of state[23], which action 4 increments every tick.
            case 3:
                state[24] = -1;
                state[13] = 0;
                // falls through
            case 4:
                state[23] = 0;
                break;
            default:
                break;
        }
        applyPlayerAction(action);
    }

    public static final void applyPlayerAction(int action) {
        boolean loop = true;
        switch (action) {
            case 0:
                state[3] = 0;
                break;
            case 1:
                state[3] = 2;
                break;
            case 2:
                state[3] = 2;
                break;
            // Actions 3, 7 and 8 keep whatever animation id the caller left in state[3]. They
            // play once so updateHopPlayer can wait for the end.
            case 3:
                loop = false;
                break;
            case 4:
                state[3] = 1;
                loop = true;
                break;
            case 5:
                state[3] = 1;
                loop = true;
                break;
            case 7:
                loop = false;
                break;
            case 8:
                loop = false;
                break;
            case 9:
                if (state[3] == 19) {
                    state[3] = 20;
                } else {
                    state[3] = 17;
                }
                loop = false;
                break;
            case 10:
                if (gameMode == 3) {
                    roundScore = state[18];
                }
                // In mode 3 the current floor row is kept in roundScore before the stage moves to
                // sub-state 296.
                setSubState(296);
                state[3] = 22;
                loop = true;
                break;
            case 11:
                if (!isQueueEmpty()) {
                    state[3] = dequeue();
                    loop = false;
                    break;
                }
                // Resumes the action that was active before 11. setPlayerAction skips the copy
                // into state[16] while 11 is current, so state[16] never holds 11 and this
                // call cannot come back into action 11.
                setPlayerAction(state[16]);
                break;
            default:
                break;
        }
        // Slot 0 of sprites[11] is the player. state[4] records the last animation applied.
        sprites[11].resetAnim(0, state[3], loop);
        if (state[4] != state[3]) {
            state[4] = state[3];
        }
    }

    public static final void landPlayer() {
        // Applies the jump offsets, then sets the floor cell the player stood on, if any, to state
        // 3.
        state[0] += state[11];
        state[1] += state[10];
        if (state[18] >= 0) {
            setCellState(state[18], state[19], 3);
        }
        // The jump ended on a floor cell only while state[20] is below state[25].
        // state[18] and [19] then remember that cell; otherwise the player returns to action
        // 0.
        if (state[20] < state[25]) {
            state[18] = state[20];
            state[19] = state[21];
            if (hopTiles[state[20]][state[21]][0] == 1) {
                setPlayerAction(4);
                setCellState(state[20], state[21], 2);
                playTrack(14, 0);
                return;
            }
            // Type 2 maps animation 10 to 13, 11 to 14 and any other to 15 before action 8. Cells
            // of any other type give action 9.
            if (hopTiles[state[20]][state[21]][0] == 2) {
                if (state[3] == 10) {
                    state[3] = 13;
                } else if (state[3] == 11) {
                    state[3] = 14;
                } else {
                    state[3] = 15;
                }
                setPlayerAction(8);
                setCellState(state[20], state[21], 1);
                return;
            }
            setPlayerAction(9);
            return;
        }
        setPlayerAction(0);
    }

    public static final void updateHopPlayer() {
        switch (state[8]) {
            case 0:
                // Any pressed key starts a jump. The masks only pick direction 2, 1 or 0, and when
                // none matches the previous direction stays.
                if (pressedKeys != 0) {
                    // choose the jump direction from the pressed keys
                    if ((pressedKeys & 0x40020) != 0) {
                        state[24] = 2;
                    } else if ((pressedKeys & 0x8010) != 0) {
                        state[24] = 1;
                    } else if ((pressedKeys & 0x10040) != 0) {
                        state[24] = 0;
                    }
                    planNextMove();
                }
                break;
            case 3:
                // Landing is checked before the keys, so a key held in the same tick still sets
                // the direction afterwards.
                if (sprites[11].isLastFrame(0)) {
                    landPlayer();
                }
                if (pressedKeys != 0) {
                    if ((pressedKeys & 0x40020) != 0) {
                        state[24] = 2;
                        break;
                    }
                    if ((pressedKeys & 0x8010) != 0) {
                        state[24] = 1;
                        break;
                    }
                    if ((pressedKeys & 0x10040) != 0) {
                        state[24] = 0;
                    }
                }
                break;
            case 4:
                // -1 means no direction chosen yet, so the player waits for a key. Otherwise the
                // jump starts at once.
                if (state[24] == -1) {
                    if (pressedKeys != 0) {
                        if ((pressedKeys & 0x40020) != 0) {
                            state[24] = 2;
                        } else if ((pressedKeys & 0x8010) != 0) {
                            state[24] = 1;
                        } else if ((pressedKeys & 0x10040) != 0) {
                            state[24] = 0;
                        }
                        planNextMove();
                    }
                } else {
                    planNextMove();
                }
                state[23]++;
                break;
            case 5:
                if (pressedKeys != 0) {
                    planNextMove();
                    break;
                }
                // Without a key, state[12] counts down. At 0, animation 18 plays under action
                // 7, which chains to action 9 and then 10.
                state[12]--;
                if (state[12] <= 0) {
                    state[3] = 18;
                    setPlayerAction(7);
                }
                break;
            case 7:
                if (sprites[11].isLastFrame(0)) {
                    setPlayerAction(9);
                }
                break;
            case 8:
                if (sprites[11].isLastFrame(0)) {
                    state[3] = 16;
                    setPlayerAction(7);
                }
                break;
            case 9:
                if (sprites[11].isLastFrame(0)) {
                    setPlayerAction(10);
                }
                break;
            case 11:
                if (sprites[11].isLastFrame(0)) {
                    setPlayerAction(11);
                }
                break;
            default:
                break;
        }
        // the player has reached the top of the stage
        if (85 >= state[1]) {
            state[3] = 24;
            sprites[11].resetAnim(0, state[3], true);
            state[4] = state[3];
            setSubState(4);
            if (gameMode == 3) {
                roundScore = state[18];
            }
            endRound(true);
        }
    }

    /**
     * state[6] is the camera's top y. Once the player comes within 100 of it, the camera rises
     * 4 per call until the player is 100 below the top edge, then snaps there.
     */
    public static final void updateHopCamera() {
        if (state[1] - state[6] < 100) {
            hopCameraCatchingUp = true;
        }
        // The camera also rises 4 while the player is less than 199 below the top. The cam > 4
        // test keeps it from going below 0.
        if (state[1] - state[6] < 199 && state[6] > 4 && state[1] - 199 < state[6]) {
            state[6] -= 4;
        }
        if (hopCameraCatchingUp) {
            if (state[1] - 100 < state[6]) {
                if (state[6] > 0) {
                    state[6] -= 4;
                    return;
                }
            } else {
                state[6] = state[1] - 100;
                hopCameraCatchingUp = false;
            }
        }
    }

    // ---- Game 10, screen 15: wall climb ----

    // phase 0 sets the stage up, 1 updates it, 2 paints it and 3 releases it
    public static final void wallClimbStage(int phase) {
        if (phase == 0) {
            finished = false;
            pauseStartMs = 0L;
            state = new int[23];
            startSoundReady = true;
            if (gameMode == 3) {
                // Rows by columns are 40×3 in mode 3, otherwise 10×2, 10×3 or 15×3 by difficulty.
                // With 120 cells in mode 3, the 80-enemy cap can leave upper rows empty.
                state[22] = 40;
                state[21] = 3;
            } else if (difficulty == 0) {
                state[22] = 10;
                state[21] = 2;
            } else if (difficulty == 1) {
                state[22] = 10;
                state[21] = 3;
            } else {
                state[22] = 15;
                state[21] = 3;
            }
            wallEnemies = new int[80][8];
            wallEnemyGrid = new int[state[22]][state[21]][1];
            screenGraphics = backBuffer;
            // Must precede generateEnemies, which takes enemy animation slots upward from this
            // value.
            state[12] = 4;
            int slotF = getSlotF();
            int slotE = getSlotE();
            int slotH = getSlotH(slotF);
            int slotG = getSlotG(slotE);
            sprites[11].setSlotParams(0, firstFilledSlotA(), slotH, slotG, slotF, slotE, true);
            sprites[11].setSlotAnim(0, 0);
            sprites[11].resetAnim(0, 0, true);
            sprites[9].resetAnim(3, 8, false);
            sprites[17].resetAnim(2, 5, true);
            isScrolling = false;
            state[5] = 44;
            if (gameMode == 3) {
                // Mode 3 skips the intro scroll, so the camera starts at the stage bottom, which
                // is the height minus the 220-pixel screen.
                state[6] = (state[22] + 1) * 200 + 225 - 220;
            } else {
                state[6] = 0;
            }
            state[0] = 132;
            // The player starts 40 above the stage bottom, which is 2385 with 10 rows.
            state[1] = (state[22] + 1) * 200 + 225 - 40;
            clearQueue();
            setSubState(0);
            state[10] = 0;
            setSoftKeys(2, -1);
            generateEnemies();
            messageLabel = 160;
            introPending = true;
            state[20] = 0;
            pendingSong = 4;
        }
        if (phase == 1) {
            if (roundPhase == 7) {
                if (messageLabel != 160 && introPending) {
                    messageLabel = 161;
                    introPending = false;
                    if (gameMode == 3) {
                        setSubState(0);
                        setWallPlayerState(0);
                        finished = true;
                        // Every path plays sound 13 only while startSoundReady is set and then clears
                        // it, so the start sound plays once and startSoundTick keeps its tick.
                        if (startSoundReady) {
                            playTrack(13, 0);
                            startSoundTick = frameCount;
                            startSoundReady = false;
                        }
                    } else if (subState != 1 && !finished) {
                        setSubState(1);
                        setWallPlayerState(0);
                    }
                }
                if (subState == 1) {
                    // intro scroll over the stage, in three steps
                    if (state[20] == 0) {
                        // Shift binds looser than addition, so this compares against the whole
                        // stage height shifted right by three. With 10 rows the height is
                        // (10+1)*200+225 = 2425, so the first leg stops at 303.
                        if (state[6] < (state[22] + 1) * 200 + 225 >> 3) {
                            state[6] += 10;
                        } else {
                            state[20]++;
                        }
                    } else if (state[20] == 1) {
                        // The second leg runs at 40 per tick up to the height minus (height>>3)
                        // minus one 220-pixel screen. With 10 rows that is 2425-303-220 = 1902.
                        if (state[6] < (state[22] + 1) * 200 + 225 - (((state[22] + 1) * 200 + 225 >> 3) + 220)) {
                            state[6] += 40;
                        } else {
                            state[20]++;
                        }
                    } else if (state[20] == 2) {
                        // The last leg creeps at 10 per tick and is clamped to the height minus
                        // 220. That camera value puts the stage bottom on the screen's bottom edge
                        // (2205 with 10 rows) and is the value mode 3 starts at.
                        if (state[6] < (state[22] + 1) * 200 + 225 - 220) {
                            state[6] += 10;
                        } else {
                            state[6] = (state[22] + 1) * 200 + 225 - 220;
                            state[20]++;
                        }
                    }
                    if (state[20] >= 3) {
                        setSubState(0);
                        setWallPlayerState(0);
                        finished = true;
                        if (startSoundReady) {
                            playTrack(13, 0);
                            startSoundTick = frameCount;
                            startSoundReady = false;
                        }
                    }
                }
                if (finished && startSoundReady) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                frameCount += 1L;
            }
            if ((roundPhase == 9 || roundPhase == 10) && !gamePaused) {
                switch (subState) {
                    case 0:
                        messageLabel = 0;
                        setSubState(2);
                        sprites[11].resetAnim(0, 41, false);
                        break;
                    case 1:
                        // Odd steps scroll down to the bottom view and even steps up to height>>3.
                        // After two legs, sub-state 2 takes over.
                        if (state[20] % 2 == 1) {
                            if (state[6] < (state[22] + 1) * 200 + 225 - 220) {
                                state[6] += 10;
                            } else {
                                state[6] = (state[22] + 1) * 200 + 225 - 220;
                                state[20]++;
                            }
                        } else if (state[6] > (state[22] + 1) * 200 + 225 >> 3) {
                            state[6] -= 10;
                        } else {
                            state[6] = (state[22] + 1) * 200 + 225 >> 3;
                            state[20]++;
                        }
                        if (state[20] >= 2) {
                            setSubState(2);
                            setWallPlayerState(1);
                        }
                        break;
                    case 2:
                        // Play begins only after the player's animation ends, and sub-state 3 runs
                        // the game logic.
                        if (sprites[11].isLastFrame(0)) {
                            setSubState(3);
                            setWallPlayerState(3);
                        }
                        break;
                    case 3:
                        updateWallPlayer();
                        updateWallCamera();
                        updateWallEnemies();
                        break;
                    default:
                        break;
                }
                frameCount += 1L;
            }
            updatePhase();
            state[9]++;
        }
        if (phase == 2) {
            // State 6 never repaints the stage, and state 17 repaints it only when forceDraw is
            // set. The overlay is drawn in every case.
            if ((roundPhase != 17 || forceDraw) && roundPhase != 6) {
                // Resets the clip to the full 176×220 screen, which drawWallBackground narrows and
                // restores.
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                screenGraphics = backBuffer;
                drawWallBackground(screenGraphics);
                drawEnemies(backBuffer);
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (phase == 3) {
            state = null;
            wallEnemies = null;
            Sprite.releaseAll();
        }
    }

    public static final void drawWallBackground(Graphics graphics) {
        // Background tiles are 176×160 and are offset by the camera remainder, so the first tile
        // starts at or above the top edge.
        int startY = (state[6] % 160) * -1;
        int startX = -1 * (state[5] % 176);
        for (int y = startY; y < 220; y += 160) {
            for (int x = startX; x < 176; x += 176) {
                sprites[53].drawModules(graphics, 1, x, y, 0, 0, 0);
            }
        }
        int wallOffset = state[6] % 150;
        int wallStartX;
        if (state[5] >= 20) {
            wallStartX = -1 * (state[5] % 176);
        } else {
            wallStartX = 20 - state[5];
        }
        // Wall tiles repeat every 150 down and 156 across. Past 88 minus the scroll, the clip ends
        // at the right wall, 244 minus the horizontal scroll.
        for (int y = wallOffset * -1; y < 220; y += 150) {
            int x = wallStartX;
            while (x < 176) {
                if (x > 88 - state[5]) {
                    graphics.setClip(0, 0, 244 - state[5], 220);
                }
                sprites[57].drawModules(graphics, 2, x, y, 0, 0, 0);
                x += 156;
                graphics.setClip(0, 0, 176, 220);
            }
        }
        // The stage top pieces are drawn only while the camera is within the top 128 pixels.
        if (state[6] < 128) {
            int x = wallStartX;
            while (x < 176) {
                if (x > 201 - state[5]) {
                    graphics.setClip(0, 0, 244 - state[5], 220);
                }
                sprites[57].drawModules(graphics, 3, x, 0 - state[6], 0, 0, 0);
                x += 43;
                graphics.setClip(0, 0, 176, 220);
            }
            sprites[57].drawModules(graphics, 4, 132 - state[5], 70 - state[6], 0, 0, 0);
        }
        // Wall edges sit at 20 and 244 in stage coordinates. With the horizontal scroll of 44 set
        // in setup, they land at -24 and 200.
        sprites[57].drawModules(graphics, 0, 20 - state[5], 0, 0, 0, 0);
        sprites[57].drawModules(graphics, 0, 244 - state[5], 0, 0, 0, 0);
        if (state[6] < 128) {
            sprites[57].drawModules(graphics, 5, 30 - state[5], 70 - state[6], 0, 0, 0);
        }
    }

    public static final void generateEnemies() {
        // Rows are laid out upward from the stage bottom. With 10 rows the height is 2425,
        // state[17] becomes 2425-85-100 = 2240, row 0 sits at 2040 and each next row is 200
        // higher.
        int rowY = (state[22] + 1) * 200 + 225 - 85;
        int count = 0;
        for (int row = 0; row < state[22]; row++) {
            for (int col = 0; col < state[21]; col++) {
                // Every cell starts as -1, so cells left empty by the early breaks below or by the
                // 80-enemy cap read as empty in the draw and update loops.
                wallEnemyGrid[row][col][0] = -1;
            }
        }
        rowY -= 100;
        state[17] = rowY;
        for (int row = 0; row < state[22]; row++) {
            rowY -= 200;
            // Masking the sign bit keeps the remainder non-negative, so the first x is 20..244.
            // Each next enemy in the row is 41..200 further right.
            int x = (random.nextInt() & Integer.MAX_VALUE) % 225 + 20;
            for (int col = 0; col < state[21]; col++) {
                wallEnemyGrid[row][col][0] = count;
                wallEnemies[count][4] = x;
                wallEnemies[count][5] = rowY;
                wallEnemies[count][6] = row;
                // Each enemy gets its own animation slot in sprites[9], numbered upward from 4
                // because state[12] is set to 4 before this runs. Slot 3 is drawn separately
                // as the catch effect.
                wallEnemies[count][0] = state[12]++;
                sprites[9].resetAnim(wallEnemies[count][0], 9, true);
                x += (random.nextInt() & Integer.MAX_VALUE) % 160 + 41;
                count++;
                // A row ends on a one-in-three roll, at the 80-record limit of enemies, or once x
                // reaches 264.
                if ((random.nextInt() & Integer.MAX_VALUE) % 3 == 1 || count >= 80 || x >= 264) {
                    break;
                }
            }
            if (count >= 80) {
                return;
            }
        }
    }

    public static final void drawEnemies(Graphics graphics) {
        boolean playerDrawn = false;
        boolean done = false;
        int row;
        // This is the row at the top of the view, clamped to the last row. Drawing runs from there
        // down to row 0, so lower enemies are drawn later and overlap higher ones.
        if ((row = (state[17] - state[6]) / 200) >= state[22]) {
            row = state[22] - 1;
        }
        for (; row >= 0 && !done; row--) {
            for (int col = 0; col < state[21]; col++) {
                int index;
                if ((index = wallEnemyGrid[row][col][0]) == -1) {
                    continue;
                }
                // the player is drawn between the rows so that it overlaps correctly
                if (!playerDrawn && wallEnemies[index][5] > state[1]) {
                    paintPlayerScrolled(graphics);
                    playerDrawn = true;
                }
                int distance;
                // 110 is half the 220-pixel screen height, so an enemy is drawn only when its y
                // lies within 166 of the screen's centre line.
                if (Math.abs(distance = wallEnemies[index][5] - (state[6] + 110)) < 166) {
                    if (wallEnemies[index][3] != 2 && wallEnemies[index][3] != 3) {
                        sprites[9].drawFrame(graphics, wallEnemies[index][0], wallEnemies[index][4] - state[5], wallEnemies[index][5] - state[6], wallEnemies[index][3], 0, 0);
                        sprites[9].advanceFrame(wallEnemies[index][0], gamePaused);
                        if (sprites[9].isLastFrame(3)) {
                            state[18] = 0;
                        }
                        if (state[18] == 1 && state[19] == index) {
                            sprites[9].drawFrame(graphics, 3, wallEnemies[index][4] - state[5], wallEnemies[index][5] - state[6], wallEnemies[index][3], 0, 0);
                            sprites[9].advanceFrame(3, gamePaused);
                        }
                    } else {
                        sprites[9].drawFrame(graphics, wallEnemies[index][0], wallEnemies[index][4] - state[5], wallEnemies[index][5] - state[6], 0, 0, 0);
                        sprites[9].advanceFrame(wallEnemies[index][0], gamePaused);
                    }
                    continue;
                }
                // Enemies above the view are skipped. The first one below it ends the whole loop,
                // because every remaining row lies further down.
                if (distance < 0) {
                    continue;
                }
                done = true;
                break;
            }
        }
        // The player is drawn last when no visible enemy lies below it.
        if (!playerDrawn) {
            paintPlayerScrolled(graphics);
        }
    }

    public static final void updateWallEnemies() {
        int row;
        int previousRow;
        // This is the player's row and the row with the next lower index, which lies further down.
        // Integer division truncates toward zero, so a player up to 199 below state[17] still
        // maps to row 0.
        if ((previousRow = (row = (state[17] - state[1]) / 200) - 1) >= state[22]) {
            previousRow = state[22] - 1;
        }
        if (row >= state[22]) {
            row = state[22] - 1;
        }
        // Enemies in the lower row are updated only while already active (state not 0), so they
        // can finish reacting after the player climbs past them.
        if (previousRow >= 0) {
            for (int col = 0; col < state[21]; col++) {
                int index;
                if ((index = wallEnemyGrid[previousRow][col][0]) != -1 && wallEnemies[index][1] != 0) {
                    updateEnemy(index, previousRow, col);
                }
            }
        }
        for (int col = 0; col < state[21]; col++) {
            int index;
            // In the player's own row, only enemies whose y is above the player's are updated.
            if ((index = wallEnemyGrid[row][col][0]) != -1 && wallEnemies[index][5] < state[1]) {
                updateEnemy(index, row, col);
            }
        }
    }

    public static final void updateEnemy(int index, int row, int col) {
        // A positive dy means the enemy is lower than the player. Most states drop back to idle
        // (0) once it exceeds 15.
        int dy = wallEnemies[index][5] - state[1];
        switch (wallEnemies[index][1]) {
            case 0:
                {
                    int dx;
                    // An idle enemy waits until its update count reaches 4 before reacting to a
                    // player within 150 horizontally. Beyond 100 it enters state 2; closer, state
                    // 1.
                    if (wallEnemies[index][2] >= 4 && dy < 15 && Math.abs(dx = wallEnemies[index][4] - state[0]) <= 150) {
                        if (Math.abs(dx) > 100) {
                            setEnemyState(index, 2);
                            break;
                        }
                        setEnemyState(index, 1);
                    }
                    break;
                }
            case 1:
            case 2:
            case 5:
                {
                    int dx;
                    if (Math.abs(dx = wallEnemies[index][4] - state[0]) > 150) {
                        setEnemyState(index, 0);
                    } else if (Math.abs(dx) < 30) {
                        if (Math.abs(wallEnemies[index][5] - state[1]) < 15) {
                            // the enemy catches the player
                            if (state[8] != 6 && state[8] != 4) {
                                state[18] = 1;
                                state[19] = index;
                                sprites[9].resetAnim(3, 8, false);
                                setWallPlayerState(4);
                                setEnemyState(index, 9);
                            }
                        } else {
                            // Within 30 horizontally but at a different height, the enemy switches
                            // to state 11, which moves at speed 3.
                            setEnemyState(index, 11);
                        }
                    } else if (dx > 0) {
                        // A positive dx means the enemy is to the right, so it faces direction 1
                        // and steps left by its speed. A change of facing clears the update count
                        // and sets idle first.
                        if (wallEnemies[index][3] != 1) {
                            wallEnemies[index][3] = 1;
                            wallEnemies[index][2] = 0;
                            setEnemyState(index, 0);
                        } else if (wallEnemies[index][4] - wallEnemies[index][7] >= 0 && isPositionFree(row, col, wallEnemies[index][4] - wallEnemies[index][7])) {
                            wallEnemies[index][4] -= wallEnemies[index][7];
                        } else {
                            setEnemyState(index, 0);
                        }
                    } else {
                        if (wallEnemies[index][3] != 0) {
                            wallEnemies[index][3] = 0;
                            wallEnemies[index][2] = 0;
                            setEnemyState(index, 0);
                        }
                        if (wallEnemies[index][4] - wallEnemies[index][7] <= 264 && isPositionFree(row, col, wallEnemies[index][4] + wallEnemies[index][7])) {
                            wallEnemies[index][4] += wallEnemies[index][7];
                        } else {
                            setEnemyState(index, 0);
                        }
                    }
                    if (dy > 15) {
                        setEnemyState(index, 0);
                    }
                    break;
                }
            case 3:
                if (state[8] != 6) {
                    setEnemyState(index, 0);
                    wallEnemies[index][2] = 0;
                }
                if (dy > 15) {
                    setEnemyState(index, 0);
                }
                break;
            case 8:
                {
                    int dx;
                    if (Math.abs(dx = wallEnemies[index][4] - state[0]) < 30) {
                        if (Math.abs(wallEnemies[index][5] - state[1]) < 15 && state[8] != 6 && state[8] != 4) {
                            state[18] = 1;
                            state[19] = index;
                            sprites[9].resetAnim(3, 8, false);
                            setWallPlayerState(4);
                            setEnemyState(index, 9);
                        }
                    } else if (wallEnemies[index][3] == 1) {
                        wallEnemies[index][4] -= wallEnemies[index][7];
                    } else {
                        wallEnemies[index][4] += wallEnemies[index][7];
                    }
                    if (sprites[9].isLastFrame(wallEnemies[index][0])) {
                        setEnemyState(index, 9);
                        if (Math.abs(dx) >= 30) {}
                    }
                    break;
                }
            case 9:
                if (sprites[9].isLastFrame(wallEnemies[index][0])) {
                    setEnemyState(index, 10);
                }
                break;
            case 11:
                {
                    int dx;
                    if (Math.abs(dx = wallEnemies[index][4] - state[0]) > 150) {
                        setEnemyState(index, 0);
                    } else if (Math.abs(dx) < 30) {
                        if (Math.abs(dx) < 30) {
                            if (Math.abs(wallEnemies[index][5] - state[1]) < 15) {
                                if (state[8] != 6 && state[8] != 4) {
                                    state[18] = 1;
                                    state[19] = index;
                                    sprites[9].resetAnim(3, 8, false);
                                    setWallPlayerState(4);
                                    setEnemyState(index, 9);
                                }
                            } else if (Math.abs(wallEnemies[index][5] - state[1]) < 40) {
                                // Within 40 vertically it enters state 8, a one-shot animation
                                // that ends in state 9 unless a catch comes first.
                                setEnemyState(index, 8);
                            }
                        } else if (dx > 0) {
                            if (wallEnemies[index][3] != 1) {
                                wallEnemies[index][3] = 1;
                            }
                            if (wallEnemies[index][4] - wallEnemies[index][7] >= 0 && isPositionFree(row, col, wallEnemies[index][4] - wallEnemies[index][7])) {
                                wallEnemies[index][4] -= wallEnemies[index][7];
                            }
                        } else {
                            if (wallEnemies[index][3] != 0) {
                                wallEnemies[index][3] = 0;
                            }
                            if (wallEnemies[index][4] - wallEnemies[index][7] <= 264 && isPositionFree(row, col, wallEnemies[index][4] + wallEnemies[index][7])) {
                                wallEnemies[index][4] += wallEnemies[index][7];
                            }
                        }
                    } else {
                        setEnemyState(index, 1);
                    }
                    if (dy > 15) {
                        setEnemyState(index, 0);
                    }
                    break;
                }
            case 12:
                if (sprites[9].isLastFrame(wallEnemies[index][0])) {
                    setEnemyState(index, 10);
                }
                break;
            default:
                break;
        }
        // Counts updates for this enemy. It is cleared only on turning and on leaving state 3, and
        // state 0 uses it as a delay.
        wallEnemies[index][2]++;
    }

    public static final void setEnemyState(int index, int state) {
        wallEnemies[index][1] = state;
        applyWallEnemyState(index, state);
    }

    public static final void applyWallEnemyState(int index, int state) {
        boolean loop = true;
        // Reads the state back from the enemy record, not from the parameter, so it only matches
        // when called through setEnemyState, which stores it first.
        switch (wallEnemies[index][1]) {
            case 0:
                // state[15] only carries the animation id to the resetAnim call at the end.
                GameCanvas.state[15] = 9;
                break;
            case 1:
                // Speed per state is 6 for state 1, 8 for state 2 and 3 for states 8 and 11.
                // States 0 and 5 keep the speed they had.
                wallEnemies[index][7] = 6;
                if ((random.nextInt() & Integer.MAX_VALUE) % 2 == 1) {
                    GameCanvas.state[15] = 1;
                    break;
                }
                GameCanvas.state[15] = 0;
                break;
            case 2:
                if ((random.nextInt() & Integer.MAX_VALUE) % 2 == 1) {
                    GameCanvas.state[15] = 2;
                } else {
                    GameCanvas.state[15] = 3;
                }
                wallEnemies[index][7] = 8;
                break;
            case 3:
                GameCanvas.state[15] = 4;
                // These play once, because updateEnemy polls isLastFrame to leave states
                // 8, 9 and 12.
                loop = false;
                break;
            case 5:
                GameCanvas.state[15] = 1;
                break;
            case 8:
                wallEnemies[index][7] = 3;
                GameCanvas.state[15] = 7;
                loop = false;
                break;
            case 9:
                GameCanvas.state[15] = 5;
                loop = false;
                break;
            case 10:
                GameCanvas.state[15] = 6;
                break;
            case 11:
                wallEnemies[index][7] = 3;
                GameCanvas.state[15] = 4;
                break;
            case 12:
                GameCanvas.state[15] = 9;
                break;
            default:
                break;
        }
        sprites[9].resetAnim(wallEnemies[index][0], GameCanvas.state[15], loop);
    }

    // ---- Game 10 player and game 11 handler ----

    // Player logic

    public static final void updateWallPlayer() {
        switch (state[8]) {
            // Pressing toward the current direction starts state 1; pressing any other direction
            // only turns.
            case 0:
                if ((heldKeys & 32784) != 0) {
                    if (state[2] == 1) {
                        setWallPlayerState(1);
                        break;
                    } else {
                        state[2] = 1;
                        break;
                    }
                } else if ((heldKeys & 65600) != 0) {
                    if (state[2] == 0) {
                        setWallPlayerState(1);
                        break;
                    } else {
                        state[2] = 0;
                        break;
                    }
                } else if ((heldKeys & 16388) != 0) {
                    if (state[2] == 2) {
                        setWallPlayerState(1);
                        break;
                    } else {
                        state[2] = 2;
                        break;
                    }
                } else if ((heldKeys & 131328) != 0) {
                    if (state[2] == 3) {
                        setWallPlayerState(1);
                        break;
                    } else {
                        state[2] = 3;
                        break;
                    }
                } else {
                    break;
                }
            case 1:
                // Speed is 7 only while the held key matches the facing. Facings 0 and 1 use
                // state[10]; facings 2 and 3 use state[11].
                if ((heldKeys & 32784) != 0) {
                    if (state[2] == 1) {
                        state[10] = 7;
                    } else {
                        state[10] = 0;
                    }
                } else if ((heldKeys & 65600) != 0) {
                    if (state[2] == 0) {
                        state[10] = 7;
                    } else {
                        state[10] = 0;
                    }
                } else if ((heldKeys & 16388) != 0) {
                    if (state[2] == 2) {
                        state[11] = 7;
                    } else {
                        state[11] = 0;
                    }
                } else if ((heldKeys & 131328) != 0) {
                    if (state[2] == 3) {
                        state[11] = 7;
                    } else {
                        state[11] = 0;
                    }
                } else {
                    state[10] = 0;
                    state[11] = 0;
                }
                // True only when state[10] <= 0 and state[11] == 0 while still in state 1, so a
                // negative state[10] also counts as stopped.
                if (((state[10] > 0 ? 1 : 0) | (state[11] != 0 ? 1 : 0)) == 0 && state[8] == 1) {
                    setWallPlayerState(0);
                    break;
                }
                break;
            case 3:
                if ((heldKeys & 32784) != 0) {
                    // A step is taken only if the result stays strictly inside 20..244. It does
                    // not clamp: x = 25 stays at 25 rather than moving to 21.
                    if (state[0] - 7 > 20) {
                        state[0] = state[0] - 7;
                    }
                    if (34 != state[3]) {
                        state[3] = 34;
                        sprites[11].resetAnim(0, state[3], true);
                    }
                } else if ((heldKeys & 65600) != 0) {
                    if (state[0] + 7 < 244) {
                        state[0] = state[0] + 7;
                    }
                    if (33 != state[3]) {
                        state[3] = 33;
                        sprites[11].resetAnim(0, state[3], true);
                    }
                } else {
                    state[10] = 0;
                    if (!(35 == state[3] || 36 == state[3] || 37 == state[3])) {
                        // Masking the sign bit keeps the remainder in 0..2. A negative nextInt()
                        // would give -1 or -2 and always fall to the last branch.
                        int num = (random.nextInt() & Integer.MAX_VALUE) % 3;
                        if (num == 0) {
                            state[3] = 35;
                        } else if (num == 1) {
                            state[3] = 36;
                        } else {
                            state[3] = 37;
                        }
                        sprites[11].resetAnim(0, state[3], true);
                    }
                }
                // Vertical speed in state 3 depends on the held key: 11, 4, or 7 when neither is
                // held. setWallPlayerState(3) sets direction 2, so this speed is subtracted from state[1].
                if ((heldKeys & 16388) != 0) {
                    state[11] = 11;
                } else if ((heldKeys & 131328) != 0) {
                    state[11] = 4;
                } else {
                    state[11] = 7;
                }
                break;
            case 4:
                if (sprites[11].isLastFrame(0)) {
                    setWallPlayerState(5);
                    break;
                }
                break;
            case 7:
                if (sprites[11].isLastFrame(0)) {
                    setWallPlayerState(7);
                    break;
                }
                break;
        }
        // Only directions 2 and 3 move state[1]; speed 7 in direction 2 takes 2525 to 2518 in one
        // frame.
        if (state[2] == 2) {
            state[1] = state[1] - state[11];
        } else if (state[2] == 3) {
            state[1] = state[1] + state[11];
        }
        // Reaching 70 or less ends the run: animation 40 is forced, the soft key is handled, and
        // the special state begins.
        if (70 >= state[1]) {
            state[3] = 40;
            sprites[11].resetAnim(0, state[3], true);
            state[4] = state[3];
            if (gameMode == 3) {
                roundScore = (state[17] - state[1]) / 200;
            }
            setSubState(4);
            endRound(true);
        }
    }

    // Scrolling

    public static final void updateWallCamera() {
        if (state[1] - state[6] < 170) {
            isScrolling = true;
        }
        if (state[1] - state[6] < 250) {
            // The camera moves 7 per frame vertically and 5 horizontally. It moves only while the
            // player is past the 110 and 88 offsets.
            if (state[6] > 7 && state[1] - 110 < state[6]) {
                state[6] = state[6] - 7;
            }
        } else if (state[1] - state[6] > -30
                && state[6] < (state[22] + 1) * 200 + 225 - 220
                && state[1] - 110 > state[6]) {
            state[6] = state[6] + 7;
        }
        if (state[0] - state[5] < 115) {
            if (state[5] > 5 && state[0] - 88 < state[5]) {
                state[5] = state[5] - 5;
            }
        } else if (state[0] - state[5] > 61 && state[5] < 88 && state[0] - 88 > state[5]) {
            state[5] = state[5] + 5;
        }
        if (isScrolling) {
            if (state[1] - 170 < state[6]) {
                if (state[6] > 0) {
                    // Within 14 of the player the camera steps 14 up per frame. Otherwise it snaps
                    // so the player sits 170 below the top, and scrolling ends.
                    if (Math.abs(state[1] - state[6]) < 14) {
                        state[6] = state[6] - 14;
                    } else {
                        state[6] = state[1] - 170;
                        isScrolling = false;
                    }
                }
            } else {
                state[6] = state[1] - 170;
                isScrolling = false;
            }
        }
        // Whichever branch ran, the camera never goes above world 0.
        if (state[6] < 0) {
            state[6] = 0;
        }
    }

    // Collision detection

    public static final boolean isPositionFree(int row, int col, int x) {
        int index = 0;
        for (int i2 = 0; i2 < state[21]; i2++) {
            // index is read from wallEnemyGrid only when i2 differs from col, and -1 marks an empty cell. A
            // cell blocks when its value is within 40 of x: x = 100 against 130 blocks, against
            // 140 does not.
            if (!(i2 == col || (index = wallEnemyGrid[row][i2][0]) == -1)
                    && Math.abs(wallEnemies[index][4] - x) < 40) {
                return false;
            }
        }
        return true;
    }

    public static final void paintPlayerScrolled(Graphics graphics) {
        // Only facings 0 and 1 pass state[2] as the transform; other facings draw untransformed.
        if (state[2] != 1 && state[2] != 0) {
            sprites[11].drawSlot(graphics, 0, state[0] - state[5], state[1] - state[6], 0, 0, 0);
        } else {
            sprites[11].drawSlot(graphics, 0, state[0] - state[5], state[1] - state[6], state[2], 0, 0);
        }
        sprites[11].advanceSlot(0, gamePaused);
    }

    /**
     * i selects the phase: 0 sets up a run, 1 updates, 2 paints, 3 releases bullet arrays and
     * sprites.
     */
    public static final void handleLifecycle(int i) {
        if (i == 0) {
            finished = false;
            pauseStartMs = 0;
            // A fresh array zeroes every state slot, so nothing carries over from the previous
            // run.
            state = new int[14];
            int F = getSlotF();
            int E = getSlotE();
            int H = getSlotH(F);
            int G = getSlotG(E);
            sprites[11].setSlotParams(0, firstFilledSlotA(), H, G, F, E, true);
            sprites[11].setSlotAnim(0, 0);
            sprites[11].resetAnim(0, 0, true);
            sprites[17].resetAnim(1, 3, true);
            messageLabel = 162;
            sprites[2].charGap = 1;
            sprites[2].lineGap = 3;
            initTowerBullets();
            initTowerEnemies();
            initScreenScale();
            introPending = true;
            state[0] = 88;
            state[1] = 2525;
            // The camera starts 200 above the player: 2525 - 200 = 2325.
            state[6] = state[1] - 200;
            roundStartMs = System.currentTimeMillis();
            endTime = System.currentTimeMillis();
            setSubState(0);
            pendingSong = 4;
            startSoundReady = true;
            screenGraphics = backBuffer;
        }
        if (i == 1) {
            if (roundPhase == 7) {
                if (messageLabel != 163 && lastMessageLabel == 163) {
                    finished = true;
                    // startSoundReady guards both paths, so the credits track starts and startSoundTick is
                    // taken only once.
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                }
                if (finished && startSoundReady) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                if (messageLabel != 162 && introPending) {
                    messageLabel = 163;
                    introPending = false;
                }
            }
            if ((roundPhase == 9 || roundPhase == 10) && !gamePaused) {
                switch (subState) {
                    case 0:
                        roundStartMs = System.currentTimeMillis();
                        messageLabel = 0;
                        setSubState(1);
                        setTowerPlayerState(0, true);
                        break;
                    case 1:
                        updateTowerPlayer();
                        if (state[1] > 200) {
                            updateTowerBullets();
                        }
                        updateTowerEnemies();
                        break;
                }
            }
            // frameCount stands still while paused, and bullet launches are timed by it, so
            // they pause too.
            if (!gamePaused) {
                frameCount++;
            }
            updatePhase();
        }
        if (i == 2) {
            // Screen 17 keeps the previous back buffer unless forceDraw is set; drawRoundOverlay still
            // runs.
            if (roundPhase != 17 || forceDraw) {
                screenGraphics = backBuffer;
                paintBackground(screenGraphics);
                paintObstacles(backBuffer);
                paintHud(backBuffer);
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (i == 3) {
            bulletSprites = null;
            towerBulletY = null;
            bulletState = null;
            enemyIds = null;
            towerEnemyState = null;
            Sprite.releaseAll();
        }
    }

    public static final void paintBackground(Graphics graphics) {
        // Scroll is rounded down to a multiple of 5 before wrapping the 160-pixel tile. state[6] =
        // 2327 gives 2325 % 160 = 85, so tiles go at -85 and 75, and the loop stops at 235.
        int i = state[6] / 5;
        int i2 = (i * 5) % 160;
        int i3 = -i2;
        while (i3 < 220) {
            sprites[53].drawModules(graphics, 0, 0, i3, 0, 0, 0);
            i3 += 160;
        }
        int i5 = -((i * 5) % 189);
        while (i5 < 220) {
            sprites[58].drawModules(graphics, 0, 0, i5, 0, 0, 0);
            i5 += 189;
        }
    }

    public static final void paintObstacles(Graphics graphics) {
        boolean playerDrawn = false;
        int i = 0;
        sprites[58].drawModules(graphics, 1, 0, 0, 0, 0, 0);
        sprites[58].drawModules(graphics, 12, 0, 0, 0, 0, 0);
        sprites[58].drawModules(graphics, 26, 0, -state[6], 0, 0, 0);
        sprites[58].drawModules(graphics, 14, 0, -state[6], 0, 0, 0);
        int length = levelData[4][0].length;
        // i counts only type 0 and 1 entries, so towerEnemyX, towerEnemyY and enemyIds hold one slot per
        // such obstacle in list order; types 2 to 7 never advance it.
        for (int i3 = 0; i3 < length; i3++) {
            switch (levelData[4][0][i3]) {
                case 0:
                    // Drawn while any of its 69 rows (41 + 28) is below the top edge and its top
                    // is above the 220-pixel bottom.
                    if (levelData[4][2][i3] + 41 + 28 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        int leftX = towerLeftSlant(levelData[4][2][i3] - state[6]);
                        // The frame is picked by the 73-pixel screen band holding the obstacle's
                        // top. Screen y 150 gives 150 / 73 = 2, so frame 5. A top above the
                        // screen, such as -50, truncates to 0, so frame 3.
                        sprites[58].drawModules(graphics, 3 + (levelData[4][2][i3] - state[6]) / 73, leftX, levelData[4][2][i3] - state[6], 0, 0, 0);
                        if (!(towerEnemyX[i] == 0 && towerEnemyY[i] == 0)) {
                            sprites[59].drawFrame(graphics, enemyIds[i], towerEnemyX[i], towerEnemyY[i] - state[6], 0, 0, 0);
                            sprites[59].advanceFrame(enemyIds[i], gamePaused);
                        }
                        // playerDrawn keeps the player and bullets to one draw, made between the back and
                        // front frames of the first left-side obstacle spanning the player's y, so
                        // the front frame covers them.
                        if (state[0] < 64
                                && levelData[4][2][i3] < state[1]
                                && levelData[4][2][i3] + 55 > state[1]
                                && !playerDrawn) {
                            if (state[1] > 200) {
                                paintBullets(graphics);
                            }
                            paintPlayer(graphics);
                            playerDrawn = true;
                        }
                        sprites[58].drawModules(graphics, 6 + (levelData[4][2][i3] - state[6]) / 73, leftX, levelData[4][2][i3] - state[6], 0, 0, 0);
                        int baseFrame = 3 + ((levelData[4][2][i3] - state[6]) / 73);
                        // Frame 1 is redrawn only below this obstacle's base frame. The clip must
                        // go back to the full 176 x 220 screen before the next draw, or later
                        // frames would be cut.
                        graphics.setClip(0, levelData[4][2][i3] + sprites[58].getFrameHeight(baseFrame) - state[6], 176, 220);
                        sprites[58].drawModules(graphics, 1, 0, 0, 0, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[58].drawModules(graphics, 9 + (levelData[4][2][i3] - state[6]) / 73, leftX, levelData[4][2][i3] - state[6], 0, 0, 0);
                    }
                    i++;
                    break;
                case 1:
                    if (levelData[4][2][i3] + 41 + 28 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        int rightX = towerRightSlant(levelData[4][2][i3] - state[6]);
                        sprites[58].drawModules(graphics, 15 + (levelData[4][2][i3] - state[6]) / 73, rightX, levelData[4][2][i3] - state[6], 0, 0, 0);
                        if (!(towerEnemyX[i] == 0 && towerEnemyY[i] == 0)) {
                            sprites[59].drawFrame(graphics, enemyIds[i], towerEnemyX[i], towerEnemyY[i] - state[6], 1, 0, 0);
                            sprites[59].advanceFrame(enemyIds[i], gamePaused);
                        }
                        // Same as the left side, but for the right side (state[0] > 112).
                        if (state[0] > 112
                                && levelData[4][2][i3] < state[1]
                                && levelData[4][2][i3] + 55 > state[1]
                                && !playerDrawn) {
                            if (state[1] > 200) {
                                paintBullets(graphics);
                            }
                            paintPlayer(graphics);
                            playerDrawn = true;
                        }
                        sprites[58].drawModules(graphics, 18 + (levelData[4][2][i3] - state[6]) / 73, rightX, levelData[4][2][i3] - state[6], 0, 0, 0);
                        int baseFrame = 15 + ((levelData[4][2][i3] - state[6]) / 73);
                        graphics.setClip(0, levelData[4][2][i3] + sprites[58].getFrameHeight(baseFrame) - state[6], 176, 220);
                        sprites[58].drawModules(graphics, 12, 0, 0, 0, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[58].drawModules(graphics, 21 + (levelData[4][2][i3] - state[6]) / 73, rightX, levelData[4][2][i3] - state[6], 0, 0, 0);
                    }
                    i++;
                    break;
                case 2:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawModules(graphics, 37, towerLeftSlant(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawModules(graphics, 37, towerRightSlant(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawModules(graphics, 38, towerLeftSlant(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 5:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawModules(graphics, 38, towerRightSlant(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 6:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawModules(graphics, 39, towerLeftSlant(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
                case 7:
                    if (levelData[4][2][i3] + 26 - state[6] > 0
                            && levelData[4][2][i3] - state[6] < 220) {
                        sprites[58].drawModules(graphics, 39, towerRightSlant(levelData[4][2][i3] - state[6]) + levelData[4][1][i3], levelData[4][2][i3] - state[6], 0, 0, 0);
                        break;
                    } else {
                        break;
                    }
            }
        }
        // If no obstacle took the player, player and bullets are drawn last, over everything.
        if (!playerDrawn) {
            if (state[1] > 200) {
                paintBullets(graphics);
            }
            paintPlayer(graphics);
        }
    }

    public static final void paintPlayer(Graphics graphics) {
        sprites[11].drawSlot(graphics, 0, state[0], state[1] - state[6], 0, 0, 0);
        sprites[11].advanceSlot(0, gamePaused);
    }

    public static final void paintBullets(Graphics graphics) {
        for (int i = 0; i < 6; i++) {
            sprites[58].drawFrame(graphics, bulletSprites[i], 88, towerBulletY[i] - state[6], 0, 0, 0);
            sprites[58].advanceFrame(bulletSprites[i], gamePaused);
        }
    }

    public static final void paintHud(Graphics graphics) {
        if (gameMode == 3) {
            // endTime advances only during play, so the shown time freezes while paused or
            // outside subState 1.
            if (!gamePaused && subState == 1) {
                endTime = System.currentTimeMillis();
            }
            sprites[17].drawModules(graphics, 99, 88, 200, 0, 0, 0);
            sprites[2].drawText(graphics, formatTime((int) (endTime - roundStartMs)), 93, 198, Graphics.HCENTER);
        }
        if (state[9] == 5 || state[9] == 6) {
            sprites[17].drawFrame(graphics, 1, state[0], state[1] - state[6] - 70, 0, 0, 0);
            sprites[17].advanceFrame(1, gamePaused);
        }
    }

    public static final void updateTowerBullets() {
        for (int i = 0; i < 6; i++) {
            switch (bulletState[i]) {
                case 0:
                    towerBulletY[i] = 100;
                    // lastBulletTick is shared, so at most one waiting bullet launches per 100
                    // counted frames, lowest index first. The rest keep waiting at y = 100.
                    if (frameCount - lastBulletTick >= 100) {
                        lastBulletTick = frameCount;
                        setBulletState(i, 1, true);
                        break;
                    } else {
                        break;
                    }
                // Moving bullets fall 4 per frame. The animation changes as they enter the 73 to
                // 146 screen band, then again below 146, measured relative to state[6].
                case 1:
                    towerBulletY[i] = towerBulletY[i] + 4;
                    if (towerBulletY[i] - state[6] > 73
                            && towerBulletY[i] - state[6] < 146) {
                        setBulletState(i, 2, true);
                        break;
                    }
                    break;
                case 2:
                    towerBulletY[i] = towerBulletY[i] + 4;
                    if (towerBulletY[i] - state[6] > 146) {
                        setBulletState(i, 3, true);
                        break;
                    }
                    break;
                case 3:
                    towerBulletY[i] = towerBulletY[i] + 4;
                    // 2635 is a world position, not a screen one. Past it the bullet spends one
                    // frame in state 4, then goes back to waiting.
                    if (towerBulletY[i] > 2635) {
                        setBulletState(i, 4, true);
                        break;
                    }
                    break;
                case 4:
                    setBulletState(i, 0, true);
                    break;
            }
        }
    }

    /**
     * States 0 and 4 leave the current animation unchanged.
     */
    public static final void setBulletState(int i, int newState, boolean force) {
        bulletState[i] = newState;
        if (newState == 1) {
            sprites[58].resetAnim(bulletSprites[i], 0, true);
        } else if (newState == 2) {
            sprites[58].resetAnim(bulletSprites[i], 1, true);
        } else if (newState == 3) {
            sprites[58].resetAnim(bulletSprites[i], 2, true);
        }
    }

    public static final void setWallPlayerState(int state) {
        // Leaving state 7 is not recorded, so state[13] keeps the state from before the queued
        // animations and case 7 of setPlayerAnim can return there.
        if (7 != GameCanvas.state[8]) {
            GameCanvas.state[13] = GameCanvas.state[8];
        }
        GameCanvas.state[8] = state;
        if (GameCanvas.state[8] == 3) {
            GameCanvas.state[2] = 2;
            GameCanvas.state[11] = 7;
        } else if (GameCanvas.state[8] == 6) {
            GameCanvas.state[11] = 0;
        } else if (GameCanvas.state[8] == 4) {
            GameCanvas.state[11] = 0;
        }
        setPlayerAnim(state);
    }

    public static final void setPlayerAnim(int state) {
        boolean loop = true;
        switch (state) {
            case 0:
                GameCanvas.state[3] = 0;
                break;
            case 1:
                GameCanvas.state[3] = 35;
                break;
            case 2:
                GameCanvas.state[3] = 35;
                break;
            case 3:
                int num = (random.nextInt() & Integer.MAX_VALUE) % 3;
                if (num == 0) {
                    GameCanvas.state[3] = 35;
                    break;
                } else if (num == 1) {
                    GameCanvas.state[3] = 36;
                    break;
                } else {
                    GameCanvas.state[3] = 37;
                    break;
                }
            case 4:
                if (hardMode) {
                    GameCanvas.state[3] = 38;
                } else {
                    GameCanvas.state[3] = 38;
                }
                // Non-looping so that isLastFrame in updateWallPlayer case 4 can move the player on to
                // state 5.
                loop = false;
                break;
            case 5:
                if (gameMode == 3) {
                    roundScore = (GameCanvas.state[17] - GameCanvas.state[1]) / 200;
                }
                setSubState(296);
                GameCanvas.state[3] = 39;
                loop = true;
                break;
            case 6:
                GameCanvas.state[3] = 0;
                break;
            case 7:
                // Queued animations play once each; updateWallPlayer waits for isLastFrame, then
                // re-enters 7 to take the next. An empty queue restores state[13] through
                // setWallPlayerState, which sets the animation itself.
                if (!isQueueEmpty()) {
                    GameCanvas.state[3] = dequeue();
                    loop = false;
                    break;
                } else {
                    setWallPlayerState(GameCanvas.state[13]);
                    break;
                }
        }
        sprites[11].resetAnim(0, GameCanvas.state[3], loop);
        // state[4] mirrors the last animation set.
        if (GameCanvas.state[4] != GameCanvas.state[3]) {
            GameCanvas.state[4] = GameCanvas.state[3];
        }
    }

    // ---- Game 11 player, platforms and enemies ----

    public static final void updateTowerPlayer() {
        // Upper limit reached
        if (state[1] < 120) {
            if (gameMode == 3) {
                // Record elapsed seconds
                roundScore = (int) ((endTime - roundStartMs) / 1000);
            }
            setTowerPlayerState(11, true);
            setSubState(2);
            endRound(true);
            return;
        }

        // Collision with the moving objects
        for (int i = 0; i < 6; i++) {
            // Uses the collision boxes with the moving object at x 88. It counts only while
            // state[1] is above 200 and the state is not already 10, so a second overlap in the
            // same loop does not restart the hit.
            if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, towerBulletY[i], false)
                    && state[1] > 200
                    && state[9] != 10) {
                if (gameMode == 3) {
                    recordDisabled = true;
                }
                setTowerPlayerState(10, true);
            }
        }

        // Movement and direction change
        switch (state[9]) {
            case 0: // Standing/idle - handle movement
                // Key masks are 0x4004 up, 0x20100 down, 0x8010 left and 0x10040 right. With
                // several keys held, the else-if order lets up win over down, down over left, and
                // left over right.
                if ((heldKeys & 0x4004) != 0) {
                    // Moving up
                    if (canMove(0)) {
                        setTowerPlayerState(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    // Moving down
                    if (canMove(1)) {
                        setTowerPlayerState(2, true);
                        // The test comes before the step, so y can reach 2529 (2524 + 5). Upward
                        // moves clamp at 0 instead.
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((heldKeys & 0x8010) != 0) {
                    // Moving left
                    if (canMove(2)) {
                        // Grab a nearby slot object on the left side
                        for (int j = 0; j < 14; j++) {
                            if (towerEnemySide[j] == 0) {
                                int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                                if (dist < 32) {
                                    towerEnemyY[j] = state[1];
                                    setTowerEnemyState(j, 1, true);
                                    setTowerPlayerState(5, true);
                                    sprites[17].resetAnim(1, 3, true);
                                    break;
                                }
                            }
                        }
                        // Runs whether or not a slot object was grabbed. The setTowerPlayerState(3) below
                        // then replaces state 5, which stays in state[8] as the previous state.
                        state[0] -= 6;
                        setTowerPlayerState(3, true);
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    // Moving right
                    if (canMove(3)) {
                        // Grab a nearby slot object on the right side
                        for (int j = 0; j < 14; j++) {
                            if (towerEnemySide[j] == 1) {
                                int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                                if (dist < 32) {
                                    towerEnemyY[j] = state[1];
                                    setTowerEnemyState(j, 1, true);
                                    setTowerPlayerState(6, true);
                                    sprites[17].resetAnim(1, 4, true);
                                    break;
                                }
                            }
                        }
                        state[0] += 6;
                        setTowerPlayerState(4, true);
                    }
                }
                break;

            case 1: // Moving up
                if ((heldKeys & 0x4004) != 0) {
                    if (canMove(0)) {
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    if (canMove(1)) {
                        setTowerPlayerState(2, true);
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((heldKeys & 0x8010) != 0) {
                    if (canMove(2)) {
                        setTowerPlayerState(3, true);
                        state[0] -= 6;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setTowerPlayerState(4, true);
                    }
                } else {
                    setTowerPlayerState(0, true);
                }
                break;

            case 2: // Moving down
                if ((heldKeys & 0x4004) != 0) {
                    if (canMove(0)) {
                        setTowerPlayerState(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    if (canMove(1)) {
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((heldKeys & 0x8010) != 0) {
                    if (canMove(2)) {
                        setTowerPlayerState(3, true);
                        state[0] -= 6;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setTowerPlayerState(4, true);
                    }
                } else {
                    setTowerPlayerState(0, true);
                }
                break;

            case 3: // Moving left
                if ((heldKeys & 0x4004) != 0) {
                    if (canMove(0)) {
                        setTowerPlayerState(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    if (canMove(1)) {
                        setTowerPlayerState(2, true);
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((heldKeys & 0x8010) != 0) {
                    if (canMove(2)) {
                        // Grab a nearby slot object on the left side
                        for (int j = 0; j < 14; j++) {
                            if (towerEnemySide[j] == 0) {
                                int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                                if (dist < 32) {
                                    towerEnemyY[j] = state[1];
                                    // Unlike the grab from idle, this grab also snaps the slot
                                    // object to 20 pixels left of the player.
                                    towerEnemyX[j] = state[0] - 20;
                                    setTowerEnemyState(j, 1, true);
                                    setTowerPlayerState(5, true);
                                    sprites[17].resetAnim(1, 3, true);
                                    break;
                                }
                            }
                        }
                        state[0] -= 6;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setTowerPlayerState(4, true);
                    }
                } else {
                    setTowerPlayerState(0, true);
                }
                break;

            case 4: // Moving right
                if ((heldKeys & 0x4004) != 0) {
                    // Moving up
                    if (canMove(0)) {
                        setTowerPlayerState(1, true);
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    // Moving down
                    if (canMove(1)) {
                        setTowerPlayerState(2, true);
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((heldKeys & 0x8010) != 0) {
                    // Moving left
                    if (canMove(2)) {
                        setTowerPlayerState(3, true);
                        state[0] -= 6;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    // Moving right
                    if (canMove(3)) {
                        // Grab a nearby slot object on the right side
                        for (int j = 0; j < 14; j++) {
                            if (towerEnemySide[j] == 1) {
                                int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                                if (dist < 32) {
                                    towerEnemyY[j] = state[1];
                                    towerEnemyX[j] = state[0] + 20;
                                    setTowerEnemyState(j, 1, true);
                                    setTowerPlayerState(6, true);
                                    sprites[17].resetAnim(1, 4, true);
                                    break;
                                }
                            }
                        }
                        state[0] += 6;
                    }
                } else {
                    setTowerPlayerState(0, true);
                }
                break;

            case 5: // Holding a slot object on the left
                // Pushing reads newly pressed keys, so each press moves 8 pixels rather than every
                // tick. Every left-side slot object in reach moves, and the player moves 8 once
                // per such object.
                if ((pressedKeys & 0x8010) != 0) {
                    // Push held objects left
                    for (int j = 0; j < 14; j++) {
                        int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                        if (dist < 32 && towerEnemySide[j] == 0 && canMove(2)) {
                            state[0] -= 8;
                            towerEnemyX[j] -= 8;
                        }
                    }
                } else if ((heldKeys & 0x4004) != 0) {
                    if (canMove(0)) {
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    if (canMove(1)) {
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (canMove(3)) {
                        state[0] += 6;
                        setTowerPlayerState(4, true);
                    }
                } else {
                    // Held objects slide back to the right
                    for (int j = 0; j < 14; j++) {
                        // With no key held, each held object in reach draws the player and itself
                        // back 2 pixels per tick until x reaches 58. After that the state returns
                        // to idle.
                        int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                        if (dist < 32 && towerEnemySide[j] == 0) {
                            if (state[0] < 58) {
                                if (canMove(3)) {
                                    state[0] += 2;
                                    towerEnemyX[j] += 2;
                                }
                            } else {
                                setTowerPlayerState(0, true); // Reset to idle
                            }
                        }
                    }
                }
                break;

            case 6: // Holding a slot object on the right
                if ((heldKeys & 0x8010) != 0) {
                    if (canMove(2)) {
                        state[0] -= 6;
                        setTowerPlayerState(3, true);
                    }
                } else if ((heldKeys & 0x4004) != 0) {
                    if (canMove(0)) {
                        if (state[1] - 5 > 0) {
                            state[1] -= 5;
                        } else {
                            state[1] = 0;
                        }
                    }
                } else if ((heldKeys & 0x20100) != 0) {
                    if (canMove(1)) {
                        if (state[1] < 2525) {
                            state[1] += 5;
                        }
                    }
                } else if ((pressedKeys & 0x10040) != 0) {
                    // Push held objects right
                    for (int j = 0; j < 14; j++) {
                        // Mirror of state 5 on the right: a newly pressed key, and 8 pixels per
                        // object in reach.
                        int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                        if (dist < 32 && towerEnemySide[j] == 1 && canMove(3)) {
                            state[0] += 8;
                            towerEnemyX[j] += 8;
                        }
                    }
                } else {
                    // Held objects slide back to the left
                    for (int j = 0; j < 14; j++) {
                        int dist = approxDistance(state[0], state[1], towerEnemyX[j], towerEnemyY[j]);
                        if (dist < 32 && towerEnemySide[j] == 1) {
                            // Slides back until x is 118 or less, then returns to idle.
                            if (state[0] > 118) {
                                if (canMove(2)) {
                                    state[0] -= 2;
                                    towerEnemyX[j] -= 2;
                                }
                            } else {
                                setTowerPlayerState(0, true); // Reset to idle
                            }
                        }
                    }
                }
                break;

            case 9:
                // Wait for animation to complete
                if (sprites[11].isLastFrame(0)) {
                    setTowerPlayerState(0, true); // Reset to idle
                }
                break;

            case 10: // After a collision
                if (sprites[11].isLastFrame(0)) {
                    // Called on every tick after the animation ends, for as long as the state
                    // stays 10.
                    setSubState(296);
                }
                break;
        }

        updateTowerScroll();
    }

    public static final void updateTowerScroll() {
        // Height above 200, clamped at zero
        if (state[1] - 200 > 0) {
            // For example, y 350 gives 150.
            state[6] = state[1] - 200;
        } else {
            state[6] = 0;
        }
    }

    public static final void setTowerPlayerState(int newState, boolean doApply) {
        // State 12 is never recorded as the previous state, so state[8] keeps the state from
        // before it. With doApply false only state[9] changes and the animation stays.
        if (state[9] != 12) {
            state[8] = state[9];
        }
        state[9] = newState;
        if (doApply) {
            applyState(newState);
        }
    }

    // Apply the player animation that belongs to a state
    public static final void applyState(int stateId) {
        boolean shouldLoop = true;
        switch (stateId) {
            case 0: // Idle/standing
                state[3] = 0;
                break;
            case 1: // Moving up
                state[3] = 30;
                break;
            case 2: // Moving down
                state[3] = 25;
                break;
            case 3: // Moving left
                state[3] = 26;
                break;
            case 4: // Moving right
                state[3] = 23;
                break;
            case 5: // Holding left
                state[3] = 29;
                break;
            case 6: // Holding right
                state[3] = 28;
                break;
            case 9:
                state[3] = 27;
                shouldLoop = false;
                break;
            case 10: // After a collision: one of two animations at random
                // Masking off the sign bit keeps the remainder non-negative, so the pick is 0 or 1
                // with equal odds. The same idiom gives 0..2 and 0..22 elsewhere.
                if ((random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                    state[3] = 31;
                } else {
                    state[3] = 32;
                }
                shouldLoop = false;
                break;
            case 11:
                state[3] = 24;
                shouldLoop = true;
                break;
        }

        // Same guard for the player. The animation restarts only when the state maps to a
        // different animation id, so re-entering a state keeps the running animation.
        if (state[4] != state[3]) {
            sprites[11].resetAnim(0, state[3], shouldLoop);
            state[4] = state[3];
        }
    }

    public static final void updateTowerEnemies() {
        for (int i = 0; i < 14; i++) {
            switch (towerEnemyState[i]) {
                case 1: // Held: released once out of reach
                    // A held slot object goes back to state 0 once the player is 32 or more away.
                    int dist = approxDistance(state[0], state[1], towerEnemyX[i], towerEnemyY[i]);
                    if (dist >= 32) {
                        setTowerEnemyState(i, 0, true);
                    }
                    break;
            }
        }
    }

    /**
     * newState is the new slot state, 0 or 1, here and in applyTowerEnemyState.
     */
    public static final void setTowerEnemyState(int index, int newState, boolean doApply) {
        towerEnemyState[index] = newState;
        if (doApply) {
            applyTowerEnemyState(newState, index);
        }
    }

    public static final void applyTowerEnemyState(int newState, int index) {
        switch (newState) {
            case 0: // Animation 1
                towerEnemyAnim[index] = 1;
                break;
            case 1: // Animation 0
                towerEnemyAnim[index] = 0;
                break;
        }
        // Only a change of animation reaches the sprite, so calling this every tick does not
        // restart the animation. A new towerEnemyLastAnim holds 0 and state 0 asks for animation 1, so the
        // first call always sets it.
        if (towerEnemyLastAnim[index] != towerEnemyAnim[index]) {
            sprites[59].resetAnim(enemyIds[index], towerEnemyAnim[index], true);
            towerEnemyLastAnim[index] = towerEnemyAnim[index];
        }
    }

    /**
     * Factors -31/320 for towerLeftSlant and 31/320 for towerRightSlant.
     */
    public static final void initScreenScale() {
        state[10] = -31;
        state[11] = 320;
        state[12] = 31;
        state[13] = 320;
    }

    public static final int towerLeftSlant(int value) {
        // Multiplying before dividing keeps precision. towerLeftSlant(100) = -3100 / 320 = -9, truncated
        // toward zero, and towerRightSlant(100) = 9. The product overflows int for values beyond about 69
        // million.
        return value * state[10] / state[11];
    }

    public static final int towerRightSlant(int value) {
        return value * state[12] / state[13];
    }

    public static final void initTowerBullets() {
        bulletSprites = new int[6];
        towerBulletY = new int[6];
        bulletState = new int[6];
        for (int i = 0; i < 6; i++) {
            bulletSprites[i] = 2 + i;
            sprites[58].resetAnim(bulletSprites[i], 0, true);
            // The moving objects start 650 apart, at y 100, 750, 1400, 2050, 2700 and 3350 on
            // layers 2..7. The collision code always places them at x 88.
            towerBulletY[i] = 100 + i * 650;
            bulletState[i] = 1;
        }
        lastBulletTick = 0;
    }

    public static final void initTowerEnemies() {
        enemyIds = new int[14];
        towerEnemyState = new int[14];
        towerEnemyAnim = new int[14];
        towerEnemyLastAnim = new int[14];
        towerEnemyX = new int[14];
        towerEnemyY = new int[14];
        towerEnemySide = new int[14];

        int count = 0;
        for (int i = 0; i < 14; i++) {
            // Slot objects use layers 8..21 of sprite 59.
            enemyIds[i] = 8 + i;
            towerEnemyX[i] = 0;
            towerEnemyY[i] = 0;
            setTowerEnemyState(i, 0, true);
        }

        // Each level entry of type 0 or 1 takes the next slot, so a level may hold at most 14 such
        // entries or count runs past the arrays. Slots without an entry stay at 0,0 on side 0.
        int length = levelData[4][0].length;
        count = 0;
        for (int i = 0; i < length; i++) {
            switch (levelData[4][0][i]) {
                case 0:
                    // One time in three the slot object is parked at 0,0. Otherwise it sits at x
                    // 40 (left) or 140 (right), at the row's y plus 40.
                    if ((random.nextInt() & Integer.MAX_VALUE) % 3 == 1) {
                        towerEnemyX[count] = 0;
                        towerEnemyY[count] = 0;
                    } else {
                        towerEnemyX[count] = 40;
                        towerEnemyY[count] = levelData[4][2][i] + 40;
                    }
                    towerEnemySide[count] = 0;
                    count++;
                    break;
                case 1:
                    if ((random.nextInt() & Integer.MAX_VALUE) % 3 == 1) {
                        towerEnemyX[count] = 0;
                        towerEnemyY[count] = 0;
                    } else {
                        towerEnemyX[count] = 140;
                        towerEnemyY[count] = levelData[4][2][i] + 40;
                    }
                    towerEnemySide[count] = 1;
                    count++;
                    break;
            }
        }
    }

    public static final boolean canMove(int direction) {
        int length = levelData[4][0].length;

        if (direction == 0) { // Moving up
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 0) {
                    // A type-0 row blocks only when x is under 64, and a type-1 row only when x is
                    // over 112. Inside a row's band (y + 30 to y + 55, exclusive) the first
                    // matching row decides: up is allowed only above y + 35, down only below y +
                    // 50. With y 400, up works from 436 to 454 and down from 431 to 449.
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] < 64) {
                        if (state[1] > levelData[4][2][i] + 30 + 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (levelData[4][0][i] == 1) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] > 112) {
                        if (state[1] > levelData[4][2][i] + 30 + 5) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            return true;
        } else if (direction == 1) { // Moving down
            // Check collisions with the moving objects first
            for (int i = 0; i < 6; i++) {
                // Downward and sideways moves are refused on any frame-size overlap with a moving
                // object. Upward moves skip this test.
                if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, towerBulletY[i], true)) {
                    return false;
                }
            }
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 0) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] < 64) {
                        if (state[1] < levelData[4][2][i] + 55 - 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (levelData[4][0][i] == 1) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] > 112) {
                        if (state[1] < levelData[4][2][i] + 55 - 5) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            return true;
        } else if (direction == 2) { // Moving left
            for (int i = 0; i < 6; i++) {
                if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, towerBulletY[i], true)) {
                    return false;
                }
            }
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 0) {
                    // Left of x 64 is reachable only inside a type-0 row's band, while x is above
                    // 39. Right of 112 is reachable likewise only inside a type-1 row's band,
                    // while x is under 137.
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] > 39) {
                        return true;
                    }
                }
            }
            // Outside those bands a left step is allowed only while x is above 64, and a right
            // step only while x is under 112.
            return state[0] > 64 ? true : false;
        } else if (direction == 3) { // Moving right
            for (int i = 0; i < 6; i++) {
                if (collides(sprites[11], 0, state[0], state[1], sprites[58], bulletSprites[i], 88, towerBulletY[i], true)) {
                    return false;
                }
            }
            for (int i = 0; i < length; i++) {
                if (levelData[4][0][i] == 1) {
                    if (state[1] > levelData[4][2][i] + 30 && state[1] < levelData[4][2][i] + 55 && state[0] < 137) {
                        return true;
                    }
                }
            }
            return state[0] < 112 ? true : false;
        }
        // Any other direction value is allowed.
        return true;
    }

    // Rectangle test between two sprite layers; precise uses the frame size, otherwise the frame's collision box
    public static final boolean collides(Sprite src, int frameS, int srcX, int srcY, Sprite dest, int frameD, int destX, int destY, boolean precise) {
       
        if (precise) {
            // Frames are anchored at bottom centre: the left edge is x - width / 2 and the top
            // edge is y - height.
            int left1 = srcX - (src.getFrameWidth(src.getFrameIndex(frameS)) >> 1);
            int top1 = srcY - src.getFrameHeight(src.getFrameIndex(frameS));
            int width1 = src.getFrameWidth(src.getFrameIndex(frameS));
            int height1 = src.getFrameHeight(src.getFrameIndex(frameS));

            int left2 = destX - (dest.getFrameWidth(dest.getFrameIndex(frameD)) >> 1);
            int top2 = destY - dest.getFrameHeight(dest.getFrameIndex(frameD));
            int width2 = dest.getFrameWidth(dest.getFrameIndex(frameD));
            int height2 = dest.getFrameHeight(dest.getFrameIndex(frameD));

            // Both modes also require destY >= srcY, so an object at a smaller y than the source
            // never counts.
            if (rectsOverlap(left1, top1, left1 + width1, top1 + height1,
                    left2, top2, left2 + width2,
                    top2 + height2)
                    && destY >= srcY) {
                return true;
            }
        } else {
            // collisionRects holds four bytes per frame: x offset, y offset, width and height, all
            // relative to the position.
            int left1 = srcX + src.collisionRects[src.getFrameIndex(frameS) * 4 + 0];
            int top1 = srcY + src.collisionRects[src.getFrameIndex(frameS) * 4 + 1];
            byte width1 = src.collisionRects[src.getFrameIndex(frameS) * 4 + 2];
            byte height1 = src.collisionRects[src.getFrameIndex(frameS) * 4 + 3];

            int left2 = destX + dest.collisionRects[dest.getFrameIndex(frameD) * 4 + 0];
            int top2 = destY + dest.collisionRects[dest.getFrameIndex(frameD) * 4 + 1];
            int width2 = dest.collisionRects[dest.getFrameIndex(frameD) * 4 + 2];
            int height2 = dest.collisionRects[dest.getFrameIndex(frameD) * 4 + 3];

            if (rectsOverlap(left1, top1, left1 + width1, top1 + height1,
                    left2, top2, left2 + width2,
                    top2 + height2)
                    && destY >= srcY) {
                return true;
            }
        }
        return false;
    }

    // ---- game 4, screen 9: the balance ride ----
    /**
     * step selects the phase: 0 initialises, 1 updates, 2 draws and 3 releases the route arrays.
     * Phase 3 must be followed by phase 0 before 1 or 2 run again, because those read the arrays
     * it clears.
     */
    public static final void runPhase(int step) {
        if (step == 0) {
            finished = false;
            // A fresh array zeroes every slot, including the steering offset state[14].
            state = new int[16];
            int firstSlot = firstFilledSlotB();
            int slotB = getSlotB();
            int slotA = getSlotA();
            int slotD = getSlotD(slotB);
            int slotC = getSlotC(slotA);
            sprites[12].setSlotParams(0, firstSlot, slotD, slotC, slotB, slotA, false);
            sprites[12].setSlotAnim(0, 0);
            sprites[12].resetAnim(0, 31, true);
            sprites[43].resetAnim(2, 2, true);
            sprites[17].resetAnim(1, 3, true);
            startSoundReady = true;
            clearQueue();
            // This must precede the two lines below, because it sets state[2] and state[3].
            initRoute();
            // positions are fixed point with 20 fractional bits
            state[0] = state[2];
            // 0x2600000 is 38 << 20, so the player starts 38 pixels above the path point.
            state[1] = state[3] - 0x2600000;
            // 30 is the middle of the neutral band 20 to 40 that handleBalanceInput uses.
            state[5] = 30;
            state[8] = 0;
            state[13] = 0;
            pauseStartMs = 0L;
            frameCount = 0L;
            atEnd = false;
            trackAnimating = false;
            messageLabel = 141;
            sprites[2].charGap = 1;
            sprites[2].lineGap = 3;
            introPending = true;
            setSubState(0);
            screenGraphics = backBuffer;
            // This is the steering rate. A difficulty other than 0 to 2 leaves it at 0.
            switch (difficulty) {
                case 0:
                    state[15] = 1;
                    break;

                case 1:
                    state[15] = 2;
                    break;

                case 2:
                    state[15] = 3;
                    break;
            }
            pendingSong = 7;
            setSoftKeys(2, -1);
        }
        if (step == 1) {
            if (roundPhase == 7) {
                // Leaving menu state 142 starts the credits. startSoundReady makes the track play only
                // once.
                if (messageLabel != 142 && lastMessageLabel == 142) {
                    finished = true;
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                }
                if (finished && startSoundReady) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                if (messageLabel != 141 && introPending) {
                    messageLabel = 142;
                    introPending = false;
                }
            }
            if (roundPhase == 9 || roundPhase == 10 || roundPhase == 16) {
                if (!gamePaused) {
                    switch (subState) {
                        case 296:
                            advanceRoute();
                            trackAnimating = false;
                            break;

                        case 2:
                            trackAnimating = false;
                            if (sprites[12].isLastFrame(0)) {
                                if (!atEnd) {
                                    // atEnd makes this jump apply only once: 0x2800000 is 40
                                    // pixels and 0xaf00000 puts y at 175.
                                    state[0] = state[0] + 0x2800000;
                                    state[1] = 0xaf00000;
                                    atEnd = true;
                                }
                                setMode(5, true);
                            }
                            break;

                        case 1:
                            advanceRoute();
                            handleBalanceInput();
                            if (state[12] != 3 && state[12] != 4) {
                                scrollStep();
                            }
                            break;

                        case 0:
                            messageLabel = 0;
                            setMode(0, true);
                            setSubState(1);
                            state[5] = 30;
                            trackAnimating = true;
                            break;
                    }
                }
            }
            if (!gamePaused) {
                // Timers compare against frameCount, so they stop while the game is paused.
                frameCount++;
            }
            updatePhase();
        }
        if (step == 2) {
            // Layers are drawn back to front. The overlay follows the player so it sits in front.
            if (roundPhase != 17 || forceDraw) {
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawRideBackground(screenGraphics);
                drawMidground(screenGraphics);
                drawForeground(screenGraphics);
                drawClouds(screenGraphics);
                drawTrack(backBuffer);
                drawRidePlayer(backBuffer);
                if (subState == 1 && state[12] != 3 && state[12] != 4) {
                    drawBalanceMeter(backBuffer);
                }
                drawRideOverlay(backBuffer);
                if (subState == 1) {
                    // The progress bar compares pixel x with the last waypoint x, both divided by
                    // 10.
                    drawProgressBar(backBuffer, 3, (state[0] >> 20) / 10, levelData[1][0][levelData[1][0].length - 1] / 10, 167, 137);
                }
                drawPendingText(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (step == 3) {
            routePoints = null;
            routeDirections = null;
            routeStepX = null;
            routeSpeeds = null;
            Sprite.releaseAll();
        }
    }

    public static final void drawRideBackground(Graphics g) {
        int scroll = state[8] / 5;
        int shift = scroll * 1;
        // This layer moves at a fifth of the camera scroll. 176-wide tiles are drawn at -wrapped
        // and -wrapped + 176 to cover the screen.
        int wrapped = shift % 176;
        for (int x = wrapped * -1; x < 176; x += 176) {
            sprites[14].drawModules(g, 0, x, 0, 0, 0, 0);
            sprites[13].drawModules(g, 0, x, 0, 0, 0, 0);
        }
    }

    public static final void drawMidground(Graphics g) {
        int scroll = state[8] / 5;
        int shift = scroll * 3;
        // The middle layer moves 3 pixels for every 5 pixels of scroll. At state[8] = 900, shift
        // is 540 and wrapped is 12, so tiles land at -12 and 164.
        int wrapped = shift % 176;
        for (int x = wrapped * -1; x < 176; x += 176) {
            sprites[13].drawModules(g, 3, x, 0, 0, 0, 0);
        }
    }

    public static final void drawForeground(Graphics g) {
        // The divisor is the whole-pixel x speed of the current segment, which must be at least 1.
        // Scroll is rounded down to a multiple of it.
        int scroll = state[8] / (routeStepX[state[13]] >> 20);
        int shift = scroll * (routeStepX[state[13]] >> 20);
        int wrapped = shift % 176;
        for (int x = wrapped * -1; x < 176; x += 176) {
            sprites[13].drawModules(g, 4, x, 0, 0, 0, 0);
            sprites[15].drawModules(g, 0, x, 0, 0, 0, 0);
        }
    }

    public static final void drawClouds(Graphics g) {
        sprites[43].drawModules(g, 0, -state[8], 0, 0, 0, 0);
        sprites[43].drawModules(g, 1, -state[8], 0, 0, 0, 0);
        sprites[43].drawModules(g, 2, -state[8], 0, 0, 0, 0);
    }

    public static final void drawRideOverlay(Graphics g) {
        sprites[43].drawModules(g, 3, -state[8], 0, 0, 0, 0);
    }

    public static final void drawTrack(Graphics g) {
        sprites[43].drawFrame(g, 2, (state[2] >> 20) - state[8], state[3] >> 20, 0, 0, 0);
        if (trackAnimating) {
            sprites[43].advanceFrame(2, gamePaused);
        }
    }

    public static final void drawRidePlayer(Graphics g) {
        sprites[12].drawSlot(g, 0, (state[0] >> 20) - state[8], state[1] >> 20, state[4], 0, 0);
        if (subState != 0) {
            sprites[12].advanceSlot(0, gamePaused);
        }
    }

    public static final void drawBalanceMeter(Graphics g) {
        int angle = 60 + state[5];
        int baseX = (state[0] >> 20) - state[8];
        int baseY = (state[1] >> 20) - 55;
        int tipX = baseX - ((27 * sinFixed(angle)) >> 12);
        int tipY = (baseY + 27) - ((27 * sinFixed(90 - angle)) >> 12);
        sprites[17].drawModules(g, 5, baseX, baseY, 0, 0, 0);
        // The bounds are exclusive, so a balance of exactly 20, 25, 35 or 40 draws no marker. The
        // outer bands blink, drawing on every third frame.
        if (state[5] > 25 && state[5] < 35) {
            sprites[17].drawModules(g, 6, tipX, tipY, 0, 0, 0);
        } else if ((state[5] > 20 && state[5] < 25) || (state[5] > 35 && state[5] < 40)) {
            sprites[17].drawModules(g, 8, tipX, tipY, 0, 0, 0);
        } else if (((state[5] > 0 && state[5] < 20) || (state[5] > 40 && state[5] < 60)) && frameCount % 3L == 0L) {
            sprites[17].drawModules(g, 7, tipX, tipY, 0, 0, 0);
        }
        if (state[12] == 2) {
            sprites[17].drawFrame(g, 1, ((state[0] >> 20) - state[8]) + 44, (state[1] >> 20) - 8, 0, 0, 0);
            sprites[17].advanceFrame(1, gamePaused);
        } else if (state[12] == 1) {
            sprites[17].drawFrame(g, 1, ((state[0] >> 20) - state[8]) - 44, (state[1] >> 20) - 8, 0, 0, 0);
            sprites[17].advanceFrame(1, gamePaused);
        }
    }

    public static final void setMode(int mode, boolean doApply) {
        // The previous mode is kept in state[11] unless the current mode is 6.
        if (state[12] != 6) {
            state[11] = state[12];
        }
        state[12] = mode;
        if (doApply) {
            setStateFrame(mode);
        }
    }

    public static final void setStateFrame(int mode) {
        boolean loop = true;
        switch (mode) {
            case 0:
                state[6] = 31;
                break;

            case 1:
                leanedRight = true;
                state[6] = 32;
                break;

            case 2:
                leanedRight = false;
                state[6] = 33;
                break;

            case 3:
                // Modes 3 and 4 pick their animation from the last lean direction (leanedRight) and
                // whether the segment index is below 2.
                if (leanedRight) {
                    if (state[13] < 2) {
                        state[6] = 99;
                    } else {
                        state[6] = 101;
                    }
                } else if (state[13] < 2) {
                    state[6] = 97;
                } else {
                    state[6] = 101;
                }
                loop = false;
                break;

            case 4:
                if (leanedRight) {
                    if (state[13] < 2) {
                        state[6] = 100;
                    } else {
                        state[6] = 102;
                    }
                } else if (state[13] < 2) {
                    state[6] = 98;
                } else {
                    state[6] = 102;
                }
                loop = false;
                break;

            case 5:
                state[6] = 107;
                break;

            case 6:
            default:
                break;

            case 7:
                state[6] = 36;
                loop = false;
                break;
        }
        // state[7] caches the applied animation, so resetAnim runs only when it changes. Case 6
        // and unknown modes keep the current one.
        if (state[7] != state[6]) {
            sprites[12].resetAnim(0, state[6], loop);
            state[7] = state[6];
        }
    }

    public static final void advanceRoute() {
        // 0x3d9 is the end x, 985 pixels.
        if (state[2] >> 20 < 0x3d9) {
            // Reaching the next waypoint needs both x and y at or past it. That frame only
            // advances the segment, capped at 3, and makes no move.
            if (state[2] >= routePoints[state[13] + 1][0] << 20 && state[3] >= routePoints[state[13] + 1][1] << 20) {
                if (state[13] < 3) {
                    state[13]++;
                }
                return;
            }
            if (state[12] == 0 || state[12] == 1 || state[12] == 2) {
                state[0] = state[2] + state[14];
                state[1] = state[3] - 0x2600000;
            }
            // The per-frame move is speed times the unit direction, which has 20 fractional bits.
            // For direction (3, 4) at speed 2, x gains 1.2 pixels.
            state[2] = state[2] + routeSpeeds[state[13]] * routeDirections[state[13]][0];
            state[3] = state[3] + routeSpeeds[state[13]] * routeDirections[state[13]][1];
        } else {
            trackAnimating = false;
            if (state[12] != 3 && state[12] != 4) {
                setMode(7, true);
                setSubState(2);
                endRound(true);
            }
        }
    }

    public static final void handleBalanceInput() {
        if (state[12] == 0 || state[12] == 1) {
            // The balance drifts by the difficulty rate every frame. Keys push it at twice that
            // rate.
            state[5] = state[5] + state[15];
        }
        if (state[12] == 2) {
            state[5] = state[5] - state[15];
        }
        if ((heldKeys & 0x10040) != 0) {
            state[5] = state[5] + 2 * state[15];
        } else if ((heldKeys & 0x8010) != 0) {
            state[5] = state[5] - 2 * state[15];
        }
        switch (state[12]) {
            case 3:
                if (sprites[12].isLastFrame(0)) {
                    setMode(4, true);
                }
                break;

            case 4:
                if (sprites[12].isLastFrame(0)) {
                    setSubState(296);
                }
                break;

            case 0:
                // state[14] only changes in steps of 0x100000 (one pixel), so re-centring ends
                // exactly at zero.
                if (state[14] > 0) {
                    state[14] -= 0x100000;
                } else if (state[14] < 0) {
                    state[14] += 0x100000;
                }
                if (state[5] > 40) {
                    setMode(1, true);
                    sprites[17].resetAnim(1, 3, true);
                } else if (state[5] < 20) {
                    setMode(2, true);
                    sprites[17].resetAnim(1, 4, true);
                }
                break;

            case 1:
                // While leaning, the lateral offset grows one pixel per frame until the player is
                // 7 pixels from the path point.
                if (state[0] >> 20 < (state[2] >> 20) + 7) {
                    state[14] += 0x100000;
                }
                // A balance past 60, or below 0 in mode 2, is a fall (mode 3). Exactly 40 in mode
                // 1 keeps the lean.
                if (state[5] < 40) {
                    setMode(0, true);
                }
                if (state[5] > 60) {
                    setMode(3, true);
                }
                break;

            case 2:
                if (state[0] >> 20 > (state[2] >> 20) - 7) {
                    state[14] -= 0x100000;
                }
                if (state[5] > 20) {
                    setMode(0, true);
                }
                if (state[5] < 0) {
                    setMode(3, true);
                }
                break;
        }
    }

    public static final void scrollStep() {
        state[8] = state[8] + (routeStepX[state[13]] >> 20);
    }

    public static final void initRoute() {
        routePoints = new int[levelData[1][0].length][2];
        routeDirections = new int[levelData[1][0].length][2];
        routeStepX = new int[levelData[1][0].length];
        routeSpeeds = new int[levelData[1][0].length];
        for (int i = 0; i < routePoints.length; i++) {
            routePoints[i][0] = levelData[1][0][i];
            routePoints[i][1] = levelData[1][1][i];
        }
        // levelData[1][2] must be no longer than levelData[1][0].
        for (int j = 0; j < levelData[1][2].length; j++) {
            routeSpeeds[j] = levelData[1][2][j];
        }
        computeSegments();
        state[2] = routePoints[0][0] << 20;
        state[3] = routePoints[0][1] << 20;
    }

    public static final void computeSegments() {
        // Only the first three segments are computed.
        int i = 0;
        do {
            if (i >= 3) {
                break;
            }
            routeDirections[i][0] = routePoints[i + 1][0] - routePoints[i][0];
            routeDirections[i][1] = routePoints[i + 1][1] - routePoints[i][1];
            // Two consecutive waypoints at the same point give a length of 0. A difference of 2048
            // pixels or more overflows the shift below.
            int length = isqrt((routeDirections[i][0] * routeDirections[i][0]) + (routeDirections[i][1] * routeDirections[i][1]));
            // unit direction with 20 fractional bits
            routeDirections[i][0] = (routeDirections[i][0] << 20) / length;
            routeDirections[i][1] = (routeDirections[i][1] << 20) / length;
            // This is the x advance per frame, with 20 fractional bits. The scroll uses its
            // whole-pixel part.
            routeStepX[i] = routeDirections[i][0] * routeSpeeds[i];
            i++;
        } while (true);
    }

    // ---- game 5, screen 10: the race against a rival ----
    // action: 0 = init, 1 = update, 2 = paint, 3 = release
    public static final void runRaceScreen(int action) {
        if (action == 0) {
            finished = false;
            pauseStartMs = 0L;
            // Sized so the object slots end exactly at the last element: 51 + 140 + 20 = 211. This
            // caps a level at 20 objects.
            state = new int[211];
            // Allows at most 6 actors of types 1 and 12 together and 4 swings of type 9. One more
            // throws ArrayIndexOutOfBoundsException in initRaceObject.
            raceActorStates = new int[6][9];
            raceSwingStates = new int[4][10];
            startSoundReady = true;
            screenGraphics = backBuffer;
            // state[23] is the next free animation instance. Instances 0 to 3 go to the player,
            // effect, landmark and held item set up below.
            state[23] = 4;
            state[24] = 0;
            state[25] = 0;
            int width = getSlotB();
            int height = getSlotA();
            int x = getSlotD(width);
            int y = getSlotC(height);
            sprites[12].setSlotParams(0, firstFilledSlotB(), x, y, width, height, false);
            sprites[12].setSlotAnim(0, 0);
            sprites[12].resetAnim(0, 15, true);
            sprites[17].resetAnim(1, 5, true);
            sprites[45].resetAnim(2, 8, true);
            sprites[39].resetAnim(3, 0, false);
            state[50] = 0;
            state[39] = 1;
            cameraRecentering = false;
            state[5] = 0;
            state[6] = 220;
            state[10] = 19;
            state[0] = 30;
            state[1] = 45;
            state[38] = 300;
            clearQueue();
            chainAngleRising = false;
            chainSwinging = false;
            setSubState(0);
            state[21] = 0;
            loadTileMap();
            loadObjects();
            setSoftKeys(2, -1);
            // Masking the sign bit keeps the remainder in 0..2. nextInt can be negative, and %
            // would then give a negative palette index.
            state[45] = (random.nextInt() & Integer.MAX_VALUE) % 3;
            messageLabel = 152;
            introPending = true;
            if (gameMode == 3) {
                elapsedMs = 0L;
                state[47] = 22;
            } else if (difficulty == 0) {
                state[47] = 22;
            } else if (difficulty == 1) {
                state[47] = 28;
            } else {
                state[47] = 32;
            }
            pendingSong = 0;
        }
        if (action == 1) {
            if (roundPhase == 7) {
                // Counts 153 only on the tick it first appears. The check below covers finished
                // being set elsewhere, and startSoundReady keeps the sound and startSoundTick to a
                // single time.
                if (messageLabel != 153 && lastMessageLabel == 153) {
                    finished = true;
                    if (startSoundReady) {
                        playTrack(13, 0);
                        startSoundTick = frameCount;
                        startSoundReady = false;
                    }
                }
                if (finished && startSoundReady) {
                    playTrack(13, 0);
                    startSoundTick = frameCount;
                    startSoundReady = false;
                }
                // Once messageLabel leaves its initial 152, it is forced to 153 a single time, so a
                // 153 already held then is not read as a new press.
                if (messageLabel != 152 && introPending) {
                    messageLabel = 153;
                    introPending = false;
                }
                frameCount += 1L;
            }
            // Gameplay advances only on screens 9, 10 and 16, and not while paused. state[9] below
            // still counts every update.
            if ((roundPhase == 9 || roundPhase == 10 || roundPhase == 16) && !gamePaused) {
                switch (subState) {
                    case 0:
                        messageLabel = 0;
                        setSubState(1);
                        roundStartMs = System.currentTimeMillis();
                        setRacePlayerState(0);
                        break;
                    case 1:
                        if (gameMode != 3) {
                            moveRival();
                        } else {
                            // Mode 3 has no rival. Its on-screen clock is wall time since subState 1
                            // began.
                            elapsedMs = System.currentTimeMillis() - roundStartMs;
                        }
                        updateObjectActivation();
                        updateRacePlayer();
                        moveBackground();
                        break;
                    case 2:
                        if (gameMode != 3) {
                            updateObjectActivation();
                            if (gameMode != 3) {
                                moveRival();
                                // state[49] steps the ending. Step 0 pans the camera left 7 pixels
                                // a tick until the rival is right of the view centre. Step 1 pans
                                // right until camera x reaches 1132, then finishes the run once.
                                if (state[49] == 0) {
                                    if (state[38] / 10 - (state[5] + 88) > 0) {
                                        state[49]++;
                                        break;
                                    }
                                    state[5] -= 7;
                                    break;
                                }
                                if (state[49] == 1) {
                                    if (state[5] < 1132) {
                                        state[5] += 7;
                                        break;
                                    }
                                    endRound(true);
                                    state[49]++;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (gameMode != 3) {
                            moveRival();
                            if (state[49] == 0 && state[50] == 1) {
                                // The camera follows the rival right 7 pixels a tick while the
                                // rival is at or past the view centre and camera x is below 1132.
                                // Otherwise it moves to subState 296, where only the rival and the
                                // objects keep updating.
                                if (state[38] / 10 - (state[5] + 88) >= 0 && state[5] < 1132) {
                                    state[5] += 7;
                                } else {
                                    state[49]++;
                                    setSubState(296);
                                }
                            }
                        }
                        updateObjectActivation();
                        break;
                    case 296:
                        if (gameMode != 3) {
                            moveRival();
                        }
                        updateObjectActivation();
                        break;
                    default:
                        break;
                }
                frameCount += 1L;
            }
            updatePhase();
            state[9]++;
        }
        if (action == 2) {
            // Screen 17 keeps the last frame unless forceDraw is set. The buffer is flushed
            // either way.
            if (roundPhase != 17 || forceDraw) {
                screenGraphics = backBuffer;
                // The clip is reset to the full 176 by 220 screen. Draw order sets layering: sky
                // first, then overlays, HUD and effect last.
                backBuffer.setClip(0, 0, 176, 220);
                screenGraphics = backBuffer;
                drawSky(screenGraphics);
                drawRaceBackground(screenGraphics);
                drawScenery(screenGraphics);
                // Screen y is state[6] minus world y throughout, so world y counts upward from the
                // bottom of the 220-pixel screen.
                drawTileMap(screenGraphics, state[5], state[6]);
                drawLandmark(screenGraphics);
                drawObjects(backBuffer);
                if (gameMode == 3) {
                    sprites[17].drawModules(backBuffer, 37, 88, 208, 0, 0, 0);
                    sprites[2].drawText(backBuffer, formatTime((int) elapsedMs), 93, 206, Graphics.HCENTER);
                } else {
                    // Rival x is stored in tenths of a pixel, hence the /10.
                    sprites[45].drawModules(backBuffer, 17, state[38] / 10 - state[5], state[6] - 185, 0, 0, 0);
                }
                drawHeldItem(backBuffer);
                sprites[12].drawSlot(backBuffer, 0, state[0] - state[5], state[6] - state[1], state[2], 0, 0);
                sprites[12].advanceSlot(0, gamePaused);
                drawObjectOverlays(backBuffer);
                drawPendingText(backBuffer);
                drawRacePlayerEffect(backBuffer);
            }
            drawRoundOverlay(backBuffer);
        }
        if (action == 3) {
            // After release, actions 1 and 2 throw NullPointerException until action 0 runs again.
            state = null;
            raceActorStates = null;
            raceSwingStates = null;
            Sprite.releaseAll();
        }
    }

    public static final void drawHeldItem(Graphics graphics) {
        if (state[8] == 10) {
            // Drawn 22 pixels to the facing side, only while state[8] is 10.
            int offset = chasing ? 22 : -22;
            sprites[39].drawFrame(graphics, 3, state[0] + offset - state[5], state[6] - (state[1] - 80), 0, 0, 0);
            sprites[39].advanceFrame(3, gamePaused);
        }
    }

    public static final void drawRacePlayerEffect(Graphics graphics) {
        if (state[42] != 0) {
            // Every effect draws the same instance, and setPlayerEffect picks its animation.
            // Effect 0, or any value outside 1 to 4, draws nothing.
            switch (state[42]) {
                case 1:
                    {
                        sprites[17].drawFrame(graphics, 1, state[0] - state[5], state[6] - (state[1] + 41), 0, 0, 0);
                        sprites[17].advanceFrame(1, gamePaused);
                        return;
                    }
                case 2:
                    {
                        sprites[17].drawFrame(graphics, 1, state[0] - state[5], state[6] - (state[1] + 41), 0, 0, 0);
                        sprites[17].advanceFrame(1, gamePaused);
                        return;
                    }
                case 3:
                    {
                        sprites[17].drawFrame(graphics, 1, state[0] - state[5], state[6] - (state[1] + 41), 0, 0, 0);
                        sprites[17].advanceFrame(1, gamePaused);
                        return;
                    }
                case 4:
                    {
                        sprites[17].drawFrame(graphics, 1, state[0] - state[5], state[6] - (state[1] + 41), 0, 0, 0);
                        sprites[17].advanceFrame(1, gamePaused);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public static final void setPlayerEffect(int effect) {
        // Values other than 1 to 4 are stored but leave the animation unchanged.
        state[42] = effect;
        if (state[42] != 0) {
            switch (state[42]) {
                case 1:
                    sprites[17].resetAnim(1, 5, true);
                    return;
                case 2:
                    sprites[17].resetAnim(1, 3, true);
                    return;
                case 3:
                    sprites[17].resetAnim(1, 4, true);
                    return;
                case 4:
                    sprites[17].resetAnim(1, 1, true);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void drawLandmark(Graphics graphics) {
        // The landmark at x 348 is drawn while camera x is between 172 and 427.
        if (348 <= state[5] + 176 && 427 >= state[5]) {
            sprites[45].drawFrame(graphics, 2, 348 - state[5], state[6] - 156, 0, 0, 0);
            sprites[45].advanceFrame(2, gamePaused);
        }
    }

    // Map header: tile width, tile height, columns, rows
    public static final void loadTileMap() {
        currentLayer = byteTables[0];
        state[15] = currentLayer[0][0];
        state[16] = currentLayer[0][1];
        state[17] = currentLayer[0][2];
        state[18] = currentLayer[0][3];
        // The subtraction binds before the shift, so this is (240 - tile width * columns) / 2. For
        // 16-pixel tiles and 10 columns it gives 40.
        state[19] = 240 - state[15] * state[17] >> 1;
        state[20] = 0;
    }

    public static final void drawTileMap(Graphics graphics, int scrollX, int scrollY) {
        // The first visible column is shifted left by the part already scrolled past. Example:
        // scrollX 37 with 16-pixel tiles draws column 2 from x -5.
        int startX = (scrollX % state[15]) * -1;
        int firstColumn;
        int lastColumn = (firstColumn = scrollX / state[15]) + 176 / state[15];
        // Adds one more column whenever a tile is no wider than the 176-pixel view, so the column
        // cut at the right edge by the scroll offset is still drawn.
        if (176 / state[15] != 0) {
            lastColumn++;
        }
        for (int row = 0; row < state[18]; row++) {
            for (int column = firstColumn; column < state[17] && column <= lastColumn; column++) {
                byte tile;
                // Tile bytes follow the four header bytes, row by row. A value of -1 marks an
                // empty cell.
                if ((tile = currentLayer[0][4 + row * state[17] + column]) != -1) {
                    int frame = tile & 0x7f;
                    // High bit marks a mirrored tile
                    int transform = (tile & 0x80) == 0 ? 0 : 1;
                    sprites[44].drawModules(graphics, frame, (column - firstColumn) * state[15] + startX, row * state[16] + 28, transform, 0, 0);
                }
            }
        }
    }

    // Object slots in state from 51: +0 state, +20 type, +40 x, +60 y, +80 width, +120 data index, +140 activation range
    public static final void loadObjects() {
        // Each object field is 20 entries apart. With more than 20 objects, one field would
        // overwrite the slots of the next field.
        state[22] = levelData[2][0].length;
        for (int index = 0; index < state[22]; index++) {
            state[51 + index + 0] = 0;
            state[51 + index + 20] = levelData[2][0][index];
            state[51 + index + 40] = levelData[2][1][index];
            state[51 + index + 60] = levelData[2][2][index];
            // Table row 3 goes to the +100 slot and row 4 to the +80 width slot, so the table rows
            // are not in slot order.
            state[51 + index + 100] = levelData[2][3][index];
            state[51 + index + 80] = levelData[2][4][index];
            state[51 + index + 140] = levelData[2][5][index];
            initRaceObject(index);
        }
        state[130] = 45;
        state[129] = 33;
    }

    public static final void initRaceObject(int index) {
        switch (state[51 + index + 20]) {
            case 1:
                state[51 + index + 120] = state[24];
                raceActorStates[state[24]][0] = state[23]++;
                raceActorStates[state[24]][1] = 1;
                raceActorStates[state[24]][2] = 15;
                raceActorStates[state[24]][8] = state[51 + index + 60];
                sprites[10].resetAnim(raceActorStates[state[24]][0], 23, true);
                state[24]++;
                return;
            case 3:
                state[35] = state[23]++;
                sprites[45].resetAnim(state[35], 2, true);
                return;
            case 4:
                state[34] = index;
                state[37] = state[23]++;
                sprites[45].resetAnim(state[37], 5, true);
                return;
            case 6:
                state[30] = index;
                state[27] = 0;
                return;
            case 7:
                state[26] = 125;
                state[33] = index;
                // The chain end sits 90 pixels from the anchor. With sin in 12-bit fixed point,
                // angle 125 gives an x offset of about 73.
                state[43] = state[51 + index + 40] + (90 * sinFixed(state[26]) >> 12);
                break;
            case 9:
                state[51 + index + 120] = state[25];
                raceSwingStates[state[25]][1] = 0;
                raceSwingStates[state[25]][4] = 0;
                // Consecutive swings cycle through palettes 0, 1 and 2, starting from the random
                // value set at init.
                raceSwingStates[state[25]][9] = state[45]++ % 3;
                // A swing starts at -60 degrees. The pivot sits 84 above the seat, the same length
                // used when the seat position is recomputed.
                raceSwingStates[state[25]][5] = -60;
                raceSwingStates[state[25]][6] = state[51 + index + 60] + 84;
                raceSwingStates[state[25]][7] = state[51 + index + 40];
                raceSwingStates[state[25]][2] = state[51 + index + 60];
                raceSwingStates[state[25]][3] = state[51 + index + 40];
                raceSwingStates[state[25]][0] = state[23]++;
                sprites[10].resetAnim(raceSwingStates[state[25]][0], 10, true);
                state[25]++;
                return;
            case 11:
                state[32] = index;
                state[40] = state[51 + index + 40];
                return;
            case 12:
                state[51 + index + 120] = state[24];
                raceActorStates[state[24]][0] = state[23]++;
                sprites[8].resetAnim(raceActorStates[state[24]][0], 0, true);
                raceActorStates[state[24]][7] = 0;
                raceActorStates[state[24]][5] = state[51 + index + 40];
                raceActorStates[state[24]][6] = state[51 + index + 60];
                // Type 12 takes two animation instances: one for the actor and one for its item at
                // fields 5 and 6.
                raceActorStates[state[24]][4] = state[23]++;
                sprites[45].resetAnim(raceActorStates[state[24]][4], 7, true);
                state[24]++;
                return;
            default:
                break;
        }
    }

    public static final void drawObjects(Graphics graphics) {
        for (int index = 0; index < state[22]; index++) {
            drawRaceObject(graphics, index);
        }
    }

    public static final void drawObjectOverlays(Graphics graphics) {
        for (int index = 0; index < state[22]; index++) {
            if (state[51 + index + 20] == 9) {
                drawSwing(graphics, index, false);
            } else {
                if (state[51 + index + 20] == 7
                        && Math.abs(state[51 + index + 40] - (state[5] + 88)) < 176 + state[51 + index + 80] >> 1) {
                    int endX = state[51 + index + 40] + (90 * sinFixed(state[26]) >> 12) - state[5];
                    int endY = state[6] + (90 * sinFixed(90 - state[26]) >> 12) - state[51 + index + 60];
                    graphics.setColor(0);
                    drawChain(graphics, state[51 + index + 40] - state[5] - 2, state[6] - state[51 + index + 60] + 12, endX, endY);
                    sprites[45].drawModules(graphics, 21, state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                }
            }
        }
    }

    // front selects the pass: the anchor and the nearer half of the swing, or the farther half
    public static final void drawSwing(Graphics graphics, int index, boolean front) {
        int slot = state[51 + index + 120];
        if (front) {
            sprites[10].drawFrame(graphics, raceSwingStates[slot][0], state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
            sprites[10].advanceFrame(raceSwingStates[slot][0], gamePaused);
        }
        // The seat is drawn in only one of the two passes. Angles up to 5 draw before the player
        // sprite, and angles above 5 draw after it, over the player.
        if (front && raceSwingStates[slot][5] <= 5 || !front && raceSwingStates[slot][5] > 5) {
            raceSwingStates[slot][2] = raceSwingStates[slot][6] - (84 * sinFixed(raceSwingStates[slot][5]) >> 12);
            // Seat x drifts left 1 pixel per 10 degrees: -60 gives +6 and 30 gives -3.
            raceSwingStates[slot][3] = raceSwingStates[slot][7] - (raceSwingStates[slot][5] / 10);
            // Seat frame 0 to 3 by angle band: below -20, -20 to -1, 0 to 19, and 20 up.
            if (raceSwingStates[slot][5] >= 20) {
                raceSwingStates[slot][4] = 3;
            } else if (raceSwingStates[slot][5] >= 0) {
                raceSwingStates[slot][4] = 2;
            } else if (raceSwingStates[slot][5] >= -20) {
                raceSwingStates[slot][4] = 1;
            } else {
                raceSwingStates[slot][4] = 0;
            }
            sprites[46].setPalette(raceSwingStates[slot][9]);
            sprites[46].drawModules(graphics, raceSwingStates[slot][4], raceSwingStates[slot][3] - state[5], state[6] - raceSwingStates[slot][2], 0, 0, 0);
            // Between -20 and 0, frame + 4 is also drawn at height 45 minus a tenth of the angle.
            if (raceSwingStates[slot][5] <= 0 && raceSwingStates[slot][5] >= -20) {
                sprites[46].drawModules(graphics, raceSwingStates[slot][4] + 4, raceSwingStates[slot][3] - state[5], state[6] - (45 - raceSwingStates[slot][5] / 10), 0, 0, 0);
            }
            // The rope is skipped once either end is left of the screen edge. The two lines one
            // pixel apart give a 2-pixel rope.
            if (raceSwingStates[slot][7] - state[5] >= 0 && raceSwingStates[slot][3] - state[5] >= 0) {
                graphics.setColor(0);
                graphics.drawLine(raceSwingStates[slot][7] - state[5] - 1, state[6] - raceSwingStates[slot][6], raceSwingStates[slot][3] - state[5] - 1,
                        state[6] - raceSwingStates[slot][2]);
                graphics.drawLine(raceSwingStates[slot][7] - state[5], state[6] - raceSwingStates[slot][6], raceSwingStates[slot][3] - state[5], state[6] - raceSwingStates[slot][2]);
            }
        }
    }

    public static final void drawRaceObject(Graphics graphics, int index) {
        int slot = state[51 + index + 120];
        // This is the distance from the view centre. The view is 176 pixels wide, so its centre is
        // the camera x in state[5] plus 88.
        int distanceX = state[51 + index + 40] - (state[5] + 88);
        switch (state[51 + index + 20]) {
            case 1:
                {
                    // The shift binds after the addition, so the bound is (176 + width) / 2. An
                    // object is drawn while within half the view plus half its width of the
                    // centre: width 32 gives 104.
                    if (Math.abs(state[51 + index + 40] - (state[5] + 88)) < 176 + state[51 + index + 80] >> 1) {
                        if (raceActorStates[slot][3] != 2 && raceActorStates[slot][3] != 3) {
                            sprites[10].drawFrame(graphics, raceActorStates[slot][0], state[51 + index + 40] - state[5], state[6] - state[51 + index + 60],
                                    raceActorStates[slot][3], 0, 0);
                            sprites[10].advanceFrame(raceActorStates[slot][0], gamePaused);
                            return;
                        }
                        sprites[10].drawFrame(graphics, raceActorStates[slot][0], state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                        sprites[10].advanceFrame(raceActorStates[slot][0], gamePaused);
                        return;
                    }
                    break;
                }
            case 3:
                if (Math.abs(distanceX) < 176 + state[51 + index + 80] >> 1) {
                    sprites[45].drawFrame(graphics, state[35], state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                    sprites[45].advanceFrame(state[35], gamePaused);
                    return;
                }
                break;
            case 4:
                if (Math.abs(distanceX) < 176 + state[51 + index + 80] >> 1) {
                    sprites[45].drawFrame(graphics, state[37], state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                    sprites[45].advanceFrame(state[37], gamePaused);
                    return;
                }
                break;
            case 6:
                {
                    // Steps one frame every 15 units over a 180 cycle, giving frames 0 to 11.
                    // state[27] of 60 gives 67 / 15 = 4.
                    int frame = (state[27] + 7) % 180 / 15;
                    if (Math.abs(distanceX) < 176 + state[51 + index + 80] >> 1) {
                        sprites[45].drawModules(graphics, frame, state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                        return;
                    }
                    break;
                }
            case 9:
                if (Math.abs(distanceX) < 176 + state[51 + index + 80] >> 1) {
                    drawSwing(graphics, index, true);
                }
                break;
            case 11:
                if (Math.abs(distanceX) < 176 + state[51 + index + 80] >> 1) {
                    sprites[45].drawModules(graphics, 28, state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                    return;
                }
                break;
            case 12:
                {
                    if (state[51 + index + 20] == 12 && Math.abs(raceActorStates[slot][5] - (state[5] + 88)) < 176 + state[51 + index + 80] >> 1) {
                        sprites[45].drawModules(graphics, 29, raceActorStates[slot][5] - state[5], state[6] - raceActorStates[slot][6], 0, 0, 0);
                    }
                    if (Math.abs(state[51 + index + 40] - (state[5] + 88)) < 176 + state[51 + index + 80] >> 1) {
                        sprites[8].drawFrame(graphics, raceActorStates[slot][0], state[51 + index + 40] - state[5], state[6] - state[51 + index + 60], 0, 0, 0);
                        sprites[8].advanceFrame(raceActorStates[slot][0], gamePaused);
                    }
                    if (state[51 + index + 20] == 12 && Math.abs(raceActorStates[slot][5] - (state[5] + 88)) < 176 + state[51 + index + 80] >> 1) {
                        sprites[45].drawFrame(graphics, raceActorStates[slot][4], raceActorStates[slot][5] - state[5], state[6] - raceActorStates[slot][6], 0, 0, 0);
                        sprites[45].advanceFrame(raceActorStates[slot][4], gamePaused);
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Draws chain links from (x1, y1) towards (x2, y2) along the angle in state[26], 12-bit fixed point
    public static final void drawChain(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = state[26] - 360;
        // Nothing is drawn when both ends coincide.
        if (dx == 0 && dy == 0) {
            return;
        }
        int stepX = 4 * sinFixed(angle);
        int stepY = 4 * sinFixed(90 - angle);
        // Counts 4-pixel steps along the longer axis. With dx 40 and stepX 16384, 40 * 4096 /
        // 16384 = 10, so 11 links are drawn, then the end piece.
        int steps = Math.abs(dx) > Math.abs(dy) ? (dx << 12) / stepX : (dy << 12) / stepY;
        // This is (x1 - 2) << 12. Link positions stay in 12-bit fixed point and start 2 pixels up
        // and left of the anchor.
        int posX = x1 - 2 << 12;
        int posY = y1 - 2 << 12;
        for (int step = steps; step >= 0; step--) {
            sprites[45].drawModules(graphics, 22, posX >> 12, posY >> 12, 0, 0, 0);
            posX += stepX;
            posY += stepY;
        }
        sprites[45].drawModules(graphics, 23, posX >> 12, posY >> 12, 0, 0, 0);
    }

    public static final void moveRival() {
        // state[38] is the rival's x in tenths of a pixel and advances state[47] per tick until it
        // reaches pixel 1272. From 300, that takes 565 ticks at 22 per tick or 389 at 32.
        if (1272 > state[38] / 10) {
            state[38] += state[47];
            return;
        }
        // Past the end, subState 3 is entered only outside subState 2 and while state[8] is neither 7 nor
        // 10. Setting state[50] to 1 is what lets subState 3 scroll the camera.
        if (subState != 2 && state[8] != 7 && state[8] != 10) {
            setSubState(3);
            state[50] = 1;
        }
    }

    // Objects become active near the player and inactive once far from both player and view
    public static final void updateObjectActivation() {
        for (int index = 0; index < state[22]; index++) {
            if (state[51 + index + 0] != 2) {
                if (state[51 + index + 0] != 0) {
                    updateObject(index);
                    // Deactivates only when the object is outside its activation range from the
                    // player and more than width + 88 from the view centre. State 2 is never
                    // updated or reactivated.
                    if (Math.abs(state[51 + index + 40] - state[0]) > state[51 + index + 140]
                            && Math.abs(state[51 + index + 40] - (state[5] + 88)) > state[51 + index + 80] + 88) {
                        state[51 + index + 0] = 0;
                    }
                } else {
                    if (Math.abs(state[51 + index + 40] - state[0]) <= state[51 + index + 140]) {
                        state[51 + index + 0] = 1;
                    }
                }
            }
        }
    }

    // ---- game 5: objects, mover, enemies, chaser, jump target, player state ----
	public static final void updateObject(int index) {
		int temp = 0;
		int slot = state[51 + index + 120];
		switch (state[51 + index + 20]) {
			case 6:
				if (state[46] >= 10) {
					state[27] = state[27] + 6;
					if (state[27] >= 360) {
						state[27] = state[27] - 360;
					}
					if (state[10] == state[30]
								&& 4 != state[8]) {
						// The product is shifted back by 12 bits, and 90 - temp supplies the
						// cosine term; the vertical swing is halved, so the carried player follows
						// an ellipse twice as wide as it is tall.
						temp = (state[27] + state[44]) % 360;
						state[0] = state[51 + index + 40]
									+ (state[29] * sinFixed(temp) >> 12);
						state[1] = state[51 + index + 60]
									+ (state[29] * sinFixed(90 - temp) >> 12)
												/ 2;
					}
					// Resetting the tick counter at the 0 and 180 ends of a turn pauses rotation
					// for 10 ticks; with a step of 6, the <6 test catches the wrap past 360.
					if (state[27] < 6 || Math.abs(state[27] - 180) < 3) {
						state[46] = 0;
					}
				}
				state[46] = state[46] + 1;
				return;
			case 4:
				if (sprites[45].isLastFrame(state[37])) {
					sprites[45].resetAnim(
								state[37],
								5,
								true);
					if (state[51 + state[10] + 20] == 4) {
						setRacePlayerState(4);
					}
				}
				if (state[10] == state[34]
							&& state[8] != 4) {
					temp = sprites[45].getFrameIndex(state[37]);
					state[1] = state[51 + state[10] + 60]
								+ (sprites[45].getFrameHeight(
											temp)
											- 5);
				}
				break;
			case 12:
				updateRaceChaser(index);
				return;
			case 7:
				if (state[8] != 6 && chainSwinging) {
					if (chainAngleRising) {
						// The value in state[26] swings between about 65 and 125. The step in
						// state[48] stays within 2 to 6, easing above 100 and below 80 and
						// speeding up in between.
						if (state[26] < 125) {
							state[26] = state[26] + state[48];
							if (state[26] > 100) {
								if (state[48] > 2) {
									state[48] = state[48] - 1;
								}
							} else {
								if (state[26] < 80 && state[48] < 6) {
									state[48] = state[48] + 1;
								}
							}
						} else {
							chainAngleRising = false;
						}
					} else {
						if (state[26] >= 65) {
							state[26] = state[26] - state[48];
							if (state[26] < 80) {
								if (state[48] > 2) {
									state[48] = state[48] - 1;
								}
							} else {
								if (state[26] > 100 && state[48] < 6) {
									state[48] = state[48] + 1;
								}
							}
						} else {
							chainAngleRising = true;
						}
					}
					// Stopping needs the value to be within one step of zero and the player not in
					// state 5.
					if (state[8] != 5 && Math.abs(state[26]) <= state[48]) {
						state[26] = 0;
						chainSwinging = false;
					}
				}
				break;
			case 1:
				updateRaceEnemy(index);
				return;
			case 3:
				updateMover(index);
				return;
			case 9:
				if (raceSwingStates[slot][8] == 0) {
					if (sprites[10].isLastFrame(
								raceSwingStates[slot][0])) {
						sprites[10].resetAnim(
									raceSwingStates[slot][0],
									10,
									true);
						raceSwingStates[slot][1] = 0;
					}
					// The angle climbs by 3 up to 40, then falls by 3 to -60; animation 15 starts
					// once, past -33, guarded by column 1.
					if (raceSwingStates[slot][5] < 40) {
						raceSwingStates[slot][5] = raceSwingStates[slot][5] + 3;
					} else {
						raceSwingStates[slot][8] = 1;
					}
				} else {
					if (raceSwingStates[slot][5] > -60) {
						raceSwingStates[slot][5] = raceSwingStates[slot][5] - 3;
						if (raceSwingStates[slot][5] < -33
									&& raceSwingStates[slot][1] != 1) {
							raceSwingStates[slot][1] = 1;
							sprites[10].resetAnim(
										raceSwingStates[slot][0],
										15,
										false);
						}
					} else {
						raceSwingStates[slot][8] = 0;
					}
				}
				// The y anchor [2] swings by 84 scaled by sinFixed of the angle in [5], and the
				// >>12 drops the fixed-point scale; the x anchor [3] only drifts by angle/10, e.g.
				// angle 40 moves it 4 left of [7].
				raceSwingStates[slot][2] = raceSwingStates[slot][6]
											- (84 * sinFixed(
														raceSwingStates[slot][5])
											>> 12);
				raceSwingStates[slot][3] = raceSwingStates[slot][7]
											- (raceSwingStates[slot][5] / 10);
				// The frame index tracks the swing angle in bands of 20: 20 and above gives 3,
				// down to below -20 gives 0.
				if (raceSwingStates[slot][5] >= 20) {
					raceSwingStates[slot][4] = 3;
				} else if (raceSwingStates[slot][5] >= 0) {
					raceSwingStates[slot][4] = 2;
				} else if (raceSwingStates[slot][5] >= -20) {
					raceSwingStates[slot][4] = 1;
				} else {
					raceSwingStates[slot][4] = 0;
				}
				if (state[8] != 11 && state[8] != 4
							&& state[8] != 8) {
					checkSwingHit(slot);
				}
				break;
			case 11:
				if (state[51 + index + 0] != 2) {
					if (state[39] == 0) {
						// Patrols 37 either side of state[40] at 3 per tick; state[39] holds the
						// direction.
						if (state[51 + index + 40] < state[40]
									+ 37) {
							state[51 + index + 40] =
										state[51 + index
													+ 40] + 3;
						} else {
							state[39] = 1;
						}
					} else {
						if (state[51 + index + 40] > state[40]
									- 37) {
							state[51 + index + 40] =
										state[51 + index
													+ 40] - 3;
						} else {
							state[39] = 0;
						}
					}
					if (state[8] != 11
								&& state[8] != 4
								&& state[8] != 8
								&& state[8] != 10
								&& state[8] != 7
								&& Math.abs(state[51 + index + 40]
											- state[0]) < state[51
														+ index + 80]) {
						state[21] = 0;
						enqueue(78);
						setRacePlayerState(11);
						state[41] = 8;
						// Status 2 stops both the patrol and the contact test, so this contact
						// fires only once.
						state[51 + index + 0] = 2;
					}
				}
				break;
		}
	}

	public static final void checkSwingHit(int slot) {
		// Contact counts only while the swing angle is within 5 of zero, so the hazard can only
		// hit near the middle of its arc.
		if (Math.abs(raceSwingStates[slot][5]) > 5) {
			return;
		} else {
			// The player's hit box is 6 wide around x and spans y+5 to y+37; updateMover repeats
			// this box.
			int playerLeft = state[0] - 3;
			int playerRight = state[0] + 3;
			int playerBottom = state[1] + 37;
			int playerTop = state[1] + 5;
			int frame = raceSwingStates[slot][4];
			// collisionRects holds four entries per frame: x offset, y offset, width, height; the box
			// extends upward from the anchor y, so the top subtracts both y offset and height.
			int boxLeft = raceSwingStates[slot][3]
						+ sprites[46].collisionRects[frame * 4 + 0];
			int boxRight = raceSwingStates[slot][3]
						+ (sprites[46].collisionRects[frame * 4 + 2] + sprites[46].collisionRects[frame * 4 + 0]);
			int boxTop = raceSwingStates[slot][2]
						- (sprites[46].collisionRects[frame * 4 + 3] + sprites[46].collisionRects[frame * 4 + 1]);
			int boxBottom = raceSwingStates[slot][2]
						- sprites[46].collisionRects[frame * 4 + 1];
			if (rectsOverlap(playerLeft, playerTop,
						playerRight, playerBottom, boxLeft, boxTop,
						boxRight, boxBottom)) {
				// The outcome depends on the swing direction in [8]: while [8] is 1, contact
				// queues animation 78 and enters state 11; otherwise the player is knocked off
				// (state 7) and [8] is set to 1 so the next pass through takes the first branch.
				if (raceSwingStates[slot][8] == 1) {
					enqueue(78);
					setRacePlayerState(11);
					state[41] = 8;
					raceSwingStates[slot][8] = 0;
				} else {
					if (state[8] != 7
								&& state[8] != 10) {
						state[10] = -1;
						chasing = true;
						setRacePlayerState(7);
						raceSwingStates[slot][8] = 1;
					}
				}
			}
		}
	}

	public static final void updateMover(int index) {
		// Status sequence: 1 starts the animation, 5 moves right 5 per tick up to 300, 3 drops 25
		// per tick and clamps at 45, 6 drifts one right and one up per tick until 40, and 7 leaves
		// 25 per tick until 0, then 2.
		switch (state[51 + index + 0]) {
			case 1:
				sprites[45].resetAnim(state[35], 1,
							true);
				state[51 + index + 0] = 5;
				return;
			case 6:
				if (state[51 + index + 60] <= 40) {
					state[51 + index
								+ 0] = 7;
					return;
				} else {
					state[51 + index + 40] =
								state[51 + index + 40]
											+ 1;
					state[51 + index + 60] =
								state[51 + index
													+ 60] - 1;
					if (state[8] != 7
								&& state[8] != 10) {
						int playerLeft = state[0] - 3;
						int playerRight = state[0] + 3;
						int playerBottom = state[1] + 37;
						int playerTop = state[1] + 5;
						int frame = sprites[45].getFrameIndex(
									state[35]);
						int boxLeft = state[51 + index + 40]
									+ sprites[45].collisionRects[frame * 4 + 0];
						int boxRight = state[51 + index + 40]
									+ (sprites[45].collisionRects[frame * 4 + 2] + sprites[45].collisionRects[frame * 4 + 0]);
						int boxTop = state[51 + index + 60]
									- (sprites[45].collisionRects[frame * 4 + 3] + sprites[45].collisionRects[frame * 4 + 1]);
						int boxBottom = state[51 + index + 60]
									- sprites[45].collisionRects[frame * 4 + 1];
						if (rectsOverlap(playerLeft, playerTop,
									playerRight, playerBottom, boxLeft,
									boxTop, boxRight, boxBottom)) {
							setRacePlayerState(9);
						}
					}
				}
				break;
			case 3:
				if (state[51 + index + 60] <= 45) {
					state[51 + index
								+ 60] = 45;
					state[51 + index
								+ 0] = 6;
					return;
				}
				state[51 + index + 60] =
							state[51 + index + 60] - 25;
				if (state[8] != 7 && state[8] != 10) {
					int playerLeft = state[0] - 3;
					int playerRight = state[0] + 3;
					int playerBottom = state[1] + 37;
					int playerTop = state[1] + 5;
					int frame = sprites[45].getFrameIndex(
								state[35]);
					int boxLeft = state[51 + index + 40]
								+ sprites[45].collisionRects[frame * 4 + 0];
					int boxRight = state[51 + index + 40]
								+ (sprites[45].collisionRects[frame * 4 + 2] + sprites[45].collisionRects[frame * 4 + 0]);
					int boxTop = state[51 + index + 60]
								- (sprites[45].collisionRects[frame * 4 + 3] + sprites[45].collisionRects[frame * 4 + 1]);
					int boxBottom = state[51 + index + 60]
								- sprites[45].collisionRects[frame * 4 + 1];
					if (rectsOverlap(playerLeft, playerTop,
								playerRight, playerBottom, boxLeft,
								boxTop, boxRight, boxBottom)) {
						state[10] = -1;
						chasing = true;
						setRacePlayerState(7);
					}
				}
				break;
			case 5:
				if (state[51 + index
											+ 40] >= 300) {
					state[51 + index
								+ 0] = 3;
					return;
				} else {
					state[51 + index + 40] =
								state[51 + index
													+ 40] + 5;
					return;
				}
			case 7:
				if (state[51 + index + 60] <= 0) {
					state[51 + index
								+ 0] = 2;
					return;
				} else {
					state[51 + index + 60] =
								state[51 + index + 60] - 25;
				}
				return;
		}
	}

	public static final void updateRaceEnemy(int index) {
		int slot = state[51 + index + 120];
		switch (raceActorStates[slot][1]) {
			case 0:
				int frameCounter = raceActorStates[
							slot][2];
				if (frameCounter < 15) {
					int distToPlayer = state[51
												+ index + 40] - state[0];
					if (Math.abs(distToPlayer) < 11
								&& state[8] != 12
								&& state[8] != 10
								&& state[8] != 7
								&& state[8] != 4) {
						// Masking off the sign bit keeps the modulo non-negative: 0 to 100, of
						// which 50 of 101 values pick the grab.
						if ((random.nextInt() & Integer.MAX_VALUE)
									% 101 < 50) {
							setRacePlayerState(12);
							sprites[10].resetAnim(
										raceActorStates[slot][0],
										8, true);
							raceActorStates[slot][1] = 5;
						} else {
							distToPlayer = state[51
														+ index + 40] - state[0];
							if (Math.abs(distToPlayer) < 11) {
								sprites[10].resetAnim(
											raceActorStates[slot][0],
											5, false);
								raceActorStates[slot][1] = 6;
							}
						}
					}
				} else {
					sprites[10].resetAnim(
								raceActorStates[slot][0],
								24, true);
					raceActorStates[slot][1] = 4;
				}
				break;
			case 4:
				// Phase 4 moves down one pixel per tick until the next step would reach the limit
				// in column 8, then waits in phase 1 with the counter cleared.
				if (state[51 + index + 60] + 1 < raceActorStates[slot][8]) {
					state[51 + index + 60] =
								state[51 + index + 60] + 1;
				} else {
					sprites[10].resetAnim(
								raceActorStates[slot][0],
								23, true);
					raceActorStates[slot][1] = 1;
					raceActorStates[slot][2] = 0;
				}
				break;
			case 3:
				// Phase 3 rises until one step would reach the player's y.
				if (state[51 + index
											+ 60] - 1
											> state[1]) {
					state[51 + index + 60] =
								state[51 + index + 60] - 1;
				} else {
					sprites[10].resetAnim(
								raceActorStates[slot][0],
								0, true);
					raceActorStates[slot][1] = 0;
					raceActorStates[slot][2] = 0;
				}
				break;
			case 1:
				if (raceActorStates[slot][2] > 15) {
					int distToPlayer = state[51
												+ index + 40] - state[0];
					if (Math.abs(distToPlayer) < 90) {
						sprites[10].resetAnim(
									raceActorStates[slot][0],
									24, true);
						raceActorStates[slot][1] = 3;
						break;
					}
				}
				break;
			case 5:
				if (state[8] != 12) {
					sprites[10].resetAnim(
								raceActorStates[slot][0],
								24, true);
					raceActorStates[slot][1] = 4;
					raceActorStates[slot][2] = 15;
					setPlayerEffect(0);
				}
				break;
			case 6:
				if (sprites[10].isLastFrame(
							raceActorStates[slot][0])) {
					if (state[8] != 4) {
						int distToPlayer = state[51
													+ index + 40] - state[0];
						if (Math.abs(distToPlayer) < 11) {
							setRacePlayerState(7);
						}
					}
					sprites[10].resetAnim(
								raceActorStates[slot][0],
								24, true);
					raceActorStates[slot][1] = 4;
				}
				break;
		}
		// Every phase depends on this per-row tick counter; phases that restart a timer reset it
		// to 0, or to 15 in phase 5 so that the 15-tick threshold of phases 0 and 1 is already
		// passed.
		raceActorStates[slot][2]++;
	}

	public static final void updateRaceChaser(int index) {
		int slot = state[51 + index + 120];
		int distToPlayer = state[51 + index + 40] - state[0];
		switch (raceActorStates[slot][1]) {
			case 0:
				// The trigger animation on sprite 45 fires once, when x passes state[38]/10;
				// column 7 goes 0, 1, 2 so it is never repeated.
				if (state[51 + index + 40] < state[38] / 10
							&& raceActorStates[slot][7] == 0) {
					raceActorStates[slot][7] = 1;
					sprites[45].resetAnim(
								raceActorStates[slot][4],
								6, false);
				}
				if (raceActorStates[slot][7] == 1
							&& sprites[45].isLastFrame(
										raceActorStates[slot][4])) {
					raceActorStates[slot][7] = 2;
					if (distToPlayer > 0) {
						sprites[8].resetAnim(
									raceActorStates[slot][0],
									5, true);
					} else {
						sprites[8].resetAnim(
									raceActorStates[slot][0],
									4, true);
					}
					raceActorStates[slot][1] = 7;
				}
				break;
			case 7:
				if (Math.abs(distToPlayer) > 97) {
					sprites[8].resetAnim(raceActorStates[slot][0],
								0, true);
					raceActorStates[slot][1] = 0;
				} else {
					if (Math.abs(distToPlayer) < 11) {
						if (state[8] != 12
									&& state[8] != 10
									&& state[8] != 7
									&& state[8] != 4) {
							sprites[8].resetAnim(
										raceActorStates[slot][0],
										2, false);
							raceActorStates[slot][1] = 6;
						}
					} else {
						if (distToPlayer > 0) {
							// Column 3 caches the facing so the walk animation restarts only when
							// direction changes; a step that isOnRaceGround rejects ends the walk in
							// phase 9.
							if (raceActorStates[slot][3] != 1) {
								raceActorStates[slot][3] = 1;
								sprites[8].resetAnim(
											raceActorStates[slot][0],
											5, true);
							}
							if (isOnRaceGround(state[51 + index + 40] - 5)) {
								state[51 + index + 40] =
											state[51 + index
																+ 40] - 5;
							} else {
								sprites[8].resetAnim(
											raceActorStates[slot][0],
											0, true);
								raceActorStates[slot][1] = 9;
							}
						} else {
							if (raceActorStates[slot][3] != 0) {
								raceActorStates[slot][3] = 0;
								sprites[8].resetAnim(
											raceActorStates[slot][0],
											4, true);
							}
							if (isOnRaceGround(state[51 + index + 40] + 5)) {
								state[51 + index + 40] =
											state[51 + index
																+ 40] + 5;
							} else {
								sprites[8].resetAnim(
											raceActorStates[slot][0],
											0, true);
								raceActorStates[slot][1] = 9;
							}
						}
					}
				}
				break;
			case 6:
				if (sprites[8].isLastFrame(
							raceActorStates[slot][0])) {
					if (state[8] != 4) {
						if (Math.abs(state[51 + index + 40] - state[0]) < 11) {
							setRacePlayerState(7);
						}
					}
					sprites[8].resetAnim(raceActorStates[slot][0],
								0, true);
					raceActorStates[slot][1] = 0;
				}
				break;
		}
		raceActorStates[slot][2]++;
	}

	public static final void drawSky(Graphics g) {
		int scrollX = state[5];
		int parallaxFactor = 3;
		int parallaxDivisor = 7;
		// The far layer scrolls at 3/7 speed: scroll 700 gives 100 * 3 = 300, and 300 % 176 = 124,
		// so tiles are drawn at -124 and 52.
		int slowScroll = scrollX / parallaxDivisor;
		int scaledScroll = slowScroll * parallaxFactor;
		int offset = scaledScroll % 176;
		// Two 176-wide tiles always cover the 176-pixel view for non-negative scroll.
		for (int x = -1 * offset; x < 176; x += 176) {
			g.setColor(8840191);
			g.fillRect(x, 0, 176, 146);
			sprites[13].drawModules(g, 0, x, 0,
						0, 0, 0);
		}
	}

	public static final void drawRaceBackground(Graphics g) {
		int scrollX = state[5];
		int tileWidth = 176;
		int offset = scrollX % tileWidth;
		for (int x = -1 * offset; x < tileWidth; x += tileWidth) {
			sprites[13].drawModules(g, 3, x, 0, 0,
						0, 0);
			sprites[13].drawModules(g, 4, x, 0, 0,
						0, 0);
		}
	}

	public static final void drawScenery(Graphics g) {
		int scrollX = state[5];
		for (int x = -1 * (scrollX % 176); x < 176; x += 176) {
			sprites[15].drawModules(g, 0, x, -6, 0,
						0, 0);
		}
	}

	// Picks the platform the player will land on next (stored in state[11]).
	public static final void selectJumpTarget() {
		// From object 19, the candidates state[30], state[34] and state[32] are tried in that
		// order. The first one within half its width plus 41 wins only if the player faces it
		// (state[2] 0 toward larger x, 1 toward smaller x); otherwise the target is 19.
		if (state[10] == 19) {
			if (Math.abs(state[0] - state[51
										+ state[30] + 40]) <= (state[51
																		+ state[30] + 80] >> 1) + 41) {
				if (state[0] - state[51
															+ state[30] + 40] < 0 && state[2] == 0
											|| state[0] - state[51
																					+ state[30] + 40] > 0
											&& state[2] == 1) {
					state[11] = state[30];
				} else {
					state[11] = 19;
				}
			} else if (Math.abs(state[0] - state[51
												+ state[34] + 40]) <= (state[51
																				+ state[34] + 80] >> 1) + 41) {
				if (state[0] - state[51
															+ state[34] + 40] < 0 && state[2] == 0
											|| state[0] - state[51
																					+ state[34] + 40] > 0
											&& state[2] == 1) {
					state[11] = state[34];
				} else {
					state[11] = 19;
				}
			} else if (Math.abs(state[0] - state[51
												+ state[32] + 40]) <= (state[51
																				+ state[32] + 80] >> 1) + 41) {
				if (state[0] - state[51
															+ state[32] + 40] < 0 && state[2] == 0
											|| state[0] - state[51
																					+ state[32] + 40] > 0
											&& state[2] == 1) {
					state[11] = state[32];
				} else {
					state[11] = 19;
				}
			} else {
				state[11] = 19;
			}
		} else if (state[10] == 18) {
			state[11] = 19;
		} else if (state[10] == state[30]) {
			state[11] = 19;
		} else if (state[10] == state[34]) {
			state[11] = 19;
		} else if (state[10] == state[33]) {
			state[11] = 18;
		}
	}

	public static final void setRacePlayerState(int nextState) {
		// state[41] keeps the state to return to after the queued animations of state 11. It is
		// not overwritten while in 11, so when the queue runs dry, setAnimation's recursive
		// setRacePlayerState(state[41]) goes back to the state before 11.
		if (11 != state[8]) {
			state[41] = state[8];
		}
		state[8] = nextState;
		switch (nextState) {
			case 11:
				state[21] = 0;
				break;
			case 5:
				state[21] = 0;
				setPlayerEffect(0);
				chainSwinging = true;
				break;
			case 4:
				state[21] = 0;
				selectJumpTarget();
				break;
			case 9:
				state[21] = 0;
				break;
			case 8:
				setPlayerEffect(1);
				state[21] = 0;
				break;
			case 12:
				setPlayerEffect(1);
				state[21] = 0;
				break;
			default:
				setPlayerEffect(0);
				break;
		}
		setAnimation(nextState);
	}

	public static final void setAnimation(int playerState) {
		// loop is passed as the third argument of resetAnim; states that need a one-shot or a
		// held animation set it false.
		boolean loop = true;
		switch (playerState) {
			case 0:
				state[3] = 49;
				break;
			case 1:
				state[3] = 84;
				break;
			case 2:
				state[3] = 29;
				break;
			case 3:
				state[3] = 16;
				break;
			case 4:
				if (state[11] != state[10]) {
					if (state[11] == 19
								&& (state[10] == state[30]
										|| state[10] == state[34] || state[10] == 18)) {
						if (state[10] != 18) {
							state[3] = 80;
						} else {
							state[3] = 82;
						}
						// state[12] is the per-tick y step and state[13] the per-tick x step used
						// by moveToTarget; the x sign follows the facing in state[2].
						state[12] = 5;
						if (state[2] == 1) {
							state[13] = -47;
						} else {
							state[13] = 47;
						}
					} else if (state[11] == state[34]) {
						state[3] = 80;
						state[12] = -5;
						if (state[2] == 1) {
							state[13] = -47;
						} else {
							state[13] = 47;
						}
					} else if (state[11] == 18) {
						state[3] = 77;
						state[12] = -15;
						state[13] = 20;
					} else if (state[11] == state[30]) {
						state[3] = 80;
						state[12] = -5;
						if (state[2] == 1) {
							state[13] = -47;
						} else {
							state[13] = 47;
						}
					} else {
						state[3] = 80;
						state[12] = 0;
						if (state[2] == 1) {
							state[13] = -51;
						} else {
							state[13] = 51;
						}
					}
				} else {
					state[3] = 80;
					state[12] = 0;
					if (state[2] == 1) {
						state[13] = -51;
					} else {
						state[13] = 51;
					}
				}
				loop = false;
				break;
			case 5:
				state[3] = 76;
				break;
			case 6:
				state[11] = 18;
				state[3] = 77;
				state[12] = -15;
				state[13] = 20;
				loop = false;
				break;
			case 7:
				if (chasing) {
					state[3] = 38;
				} else {
					state[3] = 40;
				}
				loop = false;
				break;
			case 8:
				state[3] = 83;
				break;
			case 9:
				state[3] = 86;
				loop = false;
				break;
			case 10:
				if (gameMode == 3) {
					recordDisabled = true;
					roundScore = (int) (elapsedMs / 1000L);
				}
				setSubState(296);
				state[3] = 39;
				loop = true;
				break;
			case 12:
				state[14] = 22;
				state[3] = 85;
				break;
			case 11:
				// When the queue is empty, the recursion re-enters setRacePlayerState, which replays the
				// animation for the restored state.
				if (!isQueueEmpty()) {
					state[3] = dequeue();
					loop = false;
				} else {
					setRacePlayerState(state[41]);
				}
				break;
		}
		sprites[12].resetAnim(0, state[3], loop);
		if (state[4] != state[3]) {
			state[4] = state[3];
		}
	}

	public static final void moveToTarget() {
		if (state[51 + state[11] + 20] == 4) {
			state[0] = state[0] + state[13];
			// For this kind, the extra 12 per tick pulls the jump down; the landing succeeds only
			// when within half the target's width and no more than 7 above its y.
			state[1] = state[1] + state[12] + 12;
			if (Math.abs(state[0] - state[51
										+ state[11] + 40]) <= state[51
																								+ state[11] + 80] >> 1) {
				if (state[1] >= state[51
															+ state[11] + 60] - 7) {
					sprites[45].resetAnim(state[37], 4,
								false);
					state[10] = state[11];
					setRacePlayerState(0);
				} else {
					state[10] = -1;
					chasing = true;
					setRacePlayerState(7);
				}
			} else {
				state[10] = -1;
				chasing = true;
				setRacePlayerState(7);
			}
		} else if (state[51 + state[11] + 20] == 6) {
			state[0] = state[0] + state[13];
			state[1] = state[1] + state[12];
			if (Math.abs(state[0] - state[51
										+ state[11] + 40]) <= state[51
																								+ state[11] + 80] >> 1) {
				// A rotating target only accepts a landing near angle 0 (above 335 or below 25) or
				// near 180 (155 to 205); state[44] is set so angle plus offset lands near 180,
				// e.g. angle 0 gives offset 180.
				if (state[27] < 335 && state[27] > 25) {
					if (state[27] >= 155
								&& state[27] <= 205) {
						state[44] = 0;
						state[29] = 26;
						state[10] = state[11];
						setRacePlayerState(1);
					} else {
						state[10] = -1;
						chasing = true;
						setRacePlayerState(7);
					}
				} else {
					state[44] = 180;
					state[29] = 26;
					state[10] = state[11];
					setRacePlayerState(1);
				}
			} else {
				state[10] = -1;
				chasing = true;
				setRacePlayerState(7);
			}
		} else if (state[51 + state[11] + 20] == 11) {
			state[0] = state[0] + state[13];
			state[1] = state[1] + state[12];
			state[10] = 19;
			setRacePlayerState(0);
			// The y snap comes after the state change, so the player sits exactly on the new
			// support.
			state[1] = state[51 + state[10] + 60];
		} else {
			state[0] = state[0] + state[13];
			state[1] = state[1] + state[12];
			state[10] = state[11];
			setRacePlayerState(0);
			state[1] = state[51 + state[10] + 60];
		}
	}

	public static final void clampPlayer() {
		// On object 19, the first range whose end is at or beyond x decides: at or after its
		// start, the player stands; before it, in a gap, the player falls. Beyond every range
		// nothing happens.
		if (state[10] == 19) {
			for (int i = 0; i < 4; ++i) {
				if (state[0] <= raceGroundRanges[i][1]) {
					if (state[0] >= raceGroundRanges[i][0]) {
						break;
					}
					state[10] = -1;
					chasing = true;
					setRacePlayerState(7);
					break;
				}
			}
		} else if (state[10] == 18) {
			// On object 18 the player stands only between 1237 and 1248; at the right edge x is
			// clamped.
			if (state[0] <= 1236) {
				state[10] = -1;
				chasing = true;
				setRacePlayerState(7);
			} else if (state[0] > 1248) {
				state[0] = 1248;
			}
		}
	}

	// False when posX lies at or before the start of the first range that ends at or after it.
	public static final boolean isOnRaceGround(int posX) {
		for (int i = 0; i < 4; ++i) {
			if (posX <= raceGroundRanges[i][1]) {
				if (posX <= raceGroundRanges[i][0]) {
					return false;
				}
				break;
			}
		}
		// Also true when posX is past the end of every range.
		return true;
	}

    // ---- game 5: player input and camera ----
    public static final void updateRacePlayer() {
        int gapAhead = state[51 + state[30] + 40] - state[0];
        int gapBehind = state[0] - state[51 + state[33] + 40];
        int gapFar = state[51 + state[34] + 40] - state[0];

        // While chainSwinging, effect 1 is set while state[26] is 70 or less, and effect 0 above that.
        if (chainSwinging) {
            if (state[26] <= 70) {
                setPlayerEffect(1);
            } else {
                setPlayerEffect(0);
            }
        }
        if (state[8] == 0 || state[8] == 2 || state[8] == 3) {
            // Any of these four distance windows triggers effect 4, and only states 0, 2 and 3
            // test them.
            if (Math.abs(state[51 + state[32] + 40] - state[0]) < 51 || gapAhead < 80 && gapAhead > 0 || gapBehind > 7 && gapBehind < 73 || gapFar < 51 && gapFar > 0) {
                setPlayerEffect(4);
            }
        }
        switch (state[8]) {
            case 1:
                if ((pressedKeys & 0x4004) != 0) {
                    setRacePlayerState(4);
                }
                break;
            case 0:
                if ((heldKeys & 0x8010) != 0) {
                    // Pushing the way already faced sets speed to at least 16 and then adds 16. A
                    // start from rest therefore reaches 32 (2 px per frame) and enters state 2.
                    // Pushing the other way only turns around.
                    if (state[2] == 1) {
                        if (state[21] < 16) {
                            state[21] = 16;
                        }
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                        setRacePlayerState(2);
                    } else {
                        state[2] = 1;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (state[2] == 0) {
                        if (state[21] < 16) {
                            state[21] = 16;
                        }
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                        setRacePlayerState(2);
                    } else {
                        state[2] = 0;
                    }
                } else if ((pressedKeys & 0x4004) != 0) {
                    setRacePlayerState(4);
                } else {
                    state[21] = 0;
                }
                // Within 10 px of state[43], state[33] is stored in state[10], event 75 is queued
                // and state 11 begins.
                if (Math.abs(state[0] - state[43]) < 10) {
                    state[10] = state[33];
                    enqueue(75);
                    setRacePlayerState(11);
                    state[41] = 5;
                }
                break;
            case 2:
                // Pushing the facing way adds 16, up to 128. Pushing against it brakes by 64 and
                // turns around only once speed is under 16.
                if ((heldKeys & 0x8010) != 0) {
                    if (state[2] == 1) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 1;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (state[2] == 0) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 0;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((pressedKeys & 0x4004) != 0) {
                    setRacePlayerState(4);
                } else if (state[21] > 64) {
                    state[21] -= 64;
                } else {
                    state[21] = 0;
                }
                // Below 16 the player drops back to state 0. Above 70 it goes to state 3, which
                // returns to 0 only once speed falls below 16.
                if (state[21] < 16 && state[8] == 2) {
                    setRacePlayerState(0);
                } else if (state[21] > 70) {
                    setRacePlayerState(3);
                }
                clampPlayer();
                if (Math.abs(state[0] - state[43]) < 10) {
                    state[10] = state[33];
                    enqueue(75);
                    setRacePlayerState(11);
                    state[41] = 5;
                }
                break;
            case 3:
                if ((heldKeys & 0x8010) != 0) {

                    if (state[2] == 1) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 1;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((heldKeys & 0x10040) != 0) {
                    if (state[2] == 0) {
                        if (state[21] < 128) {
                            state[21] += 16;
                        }
                    } else if (state[21] < 16) {
                        state[2] = 0;
                    } else if (state[21] > 64) {
                        state[21] -= 64;
                    } else {
                        state[21] = 0;
                    }
                } else if ((pressedKeys & 0x4004) != 0) {
                    setRacePlayerState(4);
                } else if (state[21] > 64) {
                    state[21] -= 64;
                } else {
                    state[21] = 0;
                }
                if (state[21] < 16 && state[8] == 3) {
                    setRacePlayerState(0);
                }
                clampPlayer();
                if (Math.abs(state[0] - state[43]) < 10) {
                    state[10] = state[33];
                    enqueue(75);
                    setRacePlayerState(11);
                    state[41] = 5;
                }
                break;
            case 4:
                // This state waits for the player animation in slot 0 to finish before moving on.
                if (sprites[12].isLastFrame(0)) {
                    moveToTarget();
                    clampPlayer();
                    playTrack(14, 0);
                }
                break;
            case 5:
                if ((pressedKeys & 0x40020) != 0) {
                    setRacePlayerState(6);
                    break;
                }
                // Swings on an arc of radius 90 around the entry picked by state[33]. The product
                // is shifted right by 12, so a sinFixed value of 2048 gives an offset of 45 px.
                state[0] = -16 + (state[51 + state[33] + 40] + (90 * sinFixed(state[26]) >> 12));
                state[1] = -44 + (state[51 + state[33] + 60] - Math.abs(90 * sinFixed(90 - state[26]) >> 12));
                break;
            case 6:
                if (sprites[12].isLastFrame(0)) {
                    moveToTarget();
                    clampPlayer();
                }
                break;
            case 7:
                if (sprites[12].isLastFrame(0)) {
                    setRacePlayerState(10);
                }
                break;
            case 8:
                if ((pressedKeys & 0x40020) != 0) {
                    enqueue(79);
                    setRacePlayerState(11);
                    state[41] = 0;
                    setPlayerEffect(0);
                }
                break;
            case 9:
                if (sprites[12].isLastFrame(0)) {
                    state[0] -= 30;
                    enqueue(87);
                    setRacePlayerState(11);
                    state[41] = 0;
                }
                break;
            case 10:
                break;
            case 11:
                if (sprites[12].isLastFrame(0)) {
                    setRacePlayerState(11);
                }
                break;

            case 12:
                // Holding fire adds 5 and releasing it subtracts 1. Reaching 50 recovers to state
                // 0; falling to 0 sets chasing and goes to state 7.
                if ((pressedKeys & 0x40020) != 0) {
                    state[14] += 5;
                } else {
                    state[14]--;
                }
                if (state[14] >= 50) {
                    setRacePlayerState(0);
                    break;
                }
                if (state[14] <= 0) {
                    state[10] = -1;
                    chasing = true;
                    setRacePlayerState(7);
                }
                break;
        }
        // state[2] is facing: 1 moves left and 0 moves right. Any other value leaves x unchanged.
        if (state[2] == 1) {
            // Speed is in 1/16 pixel, so state[21] >> 4 is the move per frame. The cap of 128
            // gives 8 px per frame, and one step of 16 gives 1 px.
            state[0] -= state[21] >> 4;
        }
        if (state[2] == 0) {
            state[0] += state[21] >> 4;
        }
        // x never goes below 30. At 1272 or more the end-of-run sequence starts, and in mode 3 the
        // elapsed whole seconds are stored first.
        if (state[0] < 30) {
            state[0] = 30;
        }
        if (1272 <= state[0]) {
            state[3] = 107;
            sprites[12].resetAnim(0, state[3], true);
            state[4] = state[3];
            setSubState(2);
            state[49] = 0;
            if (gameMode == 3) {
                roundScore = (int) (elapsedMs / 1000L);
                endRound(true);
            }
        }
    }

    public static final void moveBackground() {
        // Being more than 22 px from the camera's centre point (camera + 88) starts recentering.
        if (Math.abs(state[0] - (state[5] + 88)) > 22) {
            cameraRecentering = true;
        }
        // Inside the 86..90 band the camera holds still. Outside it the camera follows at the
        // player's speed, only while within 7..1132.
        if (state[0] - state[5] < 86) {
            if (state[5] > 7 && state[0] - 88 < state[5]) {
                state[5] -= state[21] >> 4;
            }
        } else if (state[0] - state[5] > 90 && state[5] < 1132 && state[0] - 88 > state[5]) {
            state[5] += state[21] >> 4;
        }
        if (cameraRecentering) {
            int offset;
            // Recentering moves 7 px per frame until within 7 px, then snaps exactly and clears
            // the flag.
            if (Math.abs(offset = state[0] - (state[5] + 88)) > 7) {
                if (offset > 0) {
                    if (state[5] < 1132) {
                        state[5] += 7;
                    }
                } else if (state[5] > 7) {
                    state[5] -= 7;
                }
            } else {
                state[5] = state[0] - 88;
                cameraRecentering = false;
            }
        }
        // The snap can take the camera below zero; this floor keeps it at 0 or more.
        if (state[5] < 0) {
            state[5] = 0;
        }
    }

    // The runtime: the off-screen buffer every screen draws into, the frame loop, the keys and the
    // screen queue (screenQueue[queueHead] is the running screen).
    static Image bufferImage;
    static int pendingKeys;

    GameCanvas() {
        setFullScreenMode(true);
        bufferImage = Image.createImage(176, 220);
        backBuffer = screenGraphics = bufferImage.getGraphics();
    }

    public void run() {
        screenQueue = new int[16];
        queueTail = -1;
        loadRecordTable();
        while (!tickLoad()) {
        }
        pushScreen(0);
        pushScreen(1);
        callScreen(0, 0);
        while (GloftHAMA.gameCanvas == this) {
            long start = System.currentTimeMillis();
            if (switchPending) {
                switchScreen();
            }
            synchronized (GameCanvas.class) {
                pressedKeys = pendingKeys;
                heldKeys = keysHeldNow | pendingKeys;
                pendingKeys = 0;
            }
            callScreen(screenQueue[queueHead], 1);
            callScreen(screenQueue[queueHead], 2);
            frameTicks++;
            repaint();
            serviceRepaints();
            needsRedraw = false;
            try {
                Thread.sleep(Math.max(1L, 66L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    final int keyMask(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1 << (code - KEY_NUM0);
        }
        if (code == KEY_STAR) {
            return 0x400;
        }
        if (code == KEY_POUND) {
            return 0x800;
        }
        if (code == -6) {
            return 0x1000;
        }
        if (code == -7) {
            return 0x2000;
        }
        switch (getGameAction(code)) {
            case UP:
                return 0x4000;
            case LEFT:
                return 0x8000;
            case RIGHT:
                return 0x10000;
            case DOWN:
                return 0x20000;
            case FIRE:
                return 0x40000;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int mask = keyMask(code);
        synchronized (GameCanvas.class) {
            keysHeldNow |= mask;
            pendingKeys |= mask;
        }
    }

    protected void keyReleased(int code) {
        int mask = keyMask(code);
        synchronized (GameCanvas.class) {
            keysHeldNow &= ~mask;
        }
    }

    public static final void pushScreen(int id) {
        screenQueue[++queueTail] = id;
    }

    public static final void markQueueDirty() {
        switchPending = true;
    }

    // Leaves the running screen and enters the next queued one.
    static final void switchScreen() {
        switchPending = false;
        if (queueTail <= queueHead) {
            return;
        }
        callScreen(screenQueue[queueHead], 3);
        queueTail -= queueHead + 1;
        System.arraycopy(screenQueue, queueHead + 1, screenQueue, 0, queueTail + 1);
        queueHead = 0;
        callScreen(screenQueue[0], 0);
        forceDraw = true;
    }

    public static final void prepareRound(int step) {
        callScreen(screenQueue[queueHead], step);
    }

    static final void callScreen(int id, int step) {
        switch (id) {
            case 0:
                loadingScreen(step);
                break;
            case 1:
                runLogoScreen(step);
                break;
            case 2:
                mainMenuScreen(step);
                break;
            case 4:
                runIntroScreen(step);
                break;
            case 5:
                ropeStage(step);
                break;
            case 6:
                platformStage(step);
                break;
            case 7:
                runnerStage(step);
                break;
            case 8:
                dominoStage(step);
                break;
            case 11:
                handleState(step);
                break;
            case 12:
                processGame(step);
                break;
            case 13:
                laneClimbStage(step);
                break;
            case 14:
                tileHopStage(step);
                break;
            case 15:
                wallClimbStage(step);
                break;
            case 16:
                handleLifecycle(step);
                break;
            case 9:
                runPhase(step);
                break;
            case 10:
                runRaceScreen(step);
                break;
            case 50:
                helpTextScreen(step);
                break;
            case 51:
                cupOpeningScreen(step);
                break;
            case 52:
                firstPromoScreen(step);
                break;
            case 53:
                messageScreen(step);
                break;
            case 54:
                aboutScreen(step);
                break;
            case 55:
                soundPromptScreen(step);
                break;
            case 56:
                controlsScreen(step);
                break;
            case 57:
                runSettingsMenu(step);
                break;
            case 58:
                recordsScreen(step);
                break;
            case 59:
                leagueSelectScreen(step);
                break;
            case 62:
                cupMapScreen(step);
                break;
            case 64:
                runConfirmScreen(step);
                break;
            case 72:
                cupScreen(step);
                break;
            case 73:
                modeMenuScreen(step);
                break;
            case 75:
                gameSelectScreen(step);
                break;
            case 77:
                quickPlayScreen(step);
                break;
            case 78:
                secondPromoScreen(step);
                break;
        }
    }
}
