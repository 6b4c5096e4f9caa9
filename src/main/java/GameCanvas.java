import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static boolean isBusy;
    static int phase = 0;
    // Bit mask of the enabled slots, one bit per slot
    static int frame = 0;
    public static Graphics screenGraphics;
    public static int score;
    /**
     * Five-cell FIFO used by enqueue and dequeue, where -1 marks a free cell. It starts as zeros,
     * so clearQueue must run before first use or the queue reads as full and non-empty.
     */
    static int[] columnOffsets = new int[5];
    public static boolean paused;
    static int[][] grid2;
    public static boolean soundOn2;
    public static long startTime2;
    public static int lastInput;
    public static long lastTick;
    public static int score2;
    public static int bonusY;
    public static int colCount;
    public static int frameCounter;
    public static int lastAction;
    public static int lastSound;
    public static boolean isPaused;
    public static boolean flagU;
    public static boolean facingRight;
    public static boolean busy;
    public static int[] itemCounts2;
    public static long startTime3;
    public static final int[] keyMap = {-2, 4, -4, 2, -2, 4, -2, 6, 0};
    public static final int[] FIXED_VALUES = {0, -5, -6, -4, -2, 0, -2, 0, 2, 0};
    public static boolean gameOver;
    public static boolean flagC;
    static int[][] grid;
    public static boolean[] flags;
    public static int[] bufferA;
    public static int[] bufferB;
    public static int[] bufferC;
    public static int lives = 3;
    public static int bobOffset;
    public static int combo;
    public static int combo2;
    public static int bonus;
    public static boolean isBonusActive;
    public static boolean isFastDrop;
    public static int coins;
    public static int coinCount;
    public static int rowIndex;
    public static int loadedStage;
    public static long markTime;
    public static long lastEventTime;
    public static boolean flagV = true;
    public static boolean dirty;
    public static long currentTime;
    public static long pauseTime = 60000L;
    static int[][] conditions;
    static int[][] laneData;
    static int[] enemyFlags;
    static int[] enemyStates;
    static boolean atEnd;
    static boolean isWaiting;
    static boolean fireDown;
    public static final int[][] paletteData = {{0, 456}, {516, 696}, {816, 1164}, {1260, 1320}};
    public static boolean cloudFlag;
    public static boolean chasing;
    public static boolean fireHeld;
    public static boolean dragging;
    public static long elapsedMs;
    static int[][] animTable;
    static int[][] bobStates;
    public static byte[][] currentLayer;
    public static long elapsedMs2;
    public static int[] itemPositions;
    public static int[] laneTimer;
    public static int[] laneX;
    public static int[] carTypes;
    public static int[] laneMove;
    public static int[] heights;
    public static boolean[] hitFlags;
    public static int[] laneMinX;
    public static int[] colors;
    public static final int[] angleTable = {95, 176};
    public static final int[] cosTable = {0, 80};
    public static int[] targetX;
    public static int[] targetY;
    public static int[] enemyLevels;
    public static int[] itemCounts;
    public static boolean[] hidden;
    public static boolean[] canAttack;
    public static int[][] itemGrid;
    public static int[] hitTimers;
    public static int[] hitCounts;
    public static int[] hitLimits;
    public static boolean blocked;
    public static int[] imageIds = new int[7];
    public static int[] botX;
    public static int[] botY;
    public static int[] botAngle;
    public static int[] bestScores;
    public static int[] botTimer;
    public static int[] botState;
    public static int[] bulletY;
    public static int[] bulletDirs;
    public static int[] botMoved;
    public static long[] bulletTime;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyAngle;
    public static int[] armorValues;
    public static int[] enemyHealth;
    public static int[] colorIds;
    public static int[] animFrames;
    public static int[] animDelays;
    public static int[] animTicks;
    public static long[] enemyTurnTime;
    public static int activeCount;
    public static int enemyTargetCount;
    public static int[] activeSlots;
    public static int[] enemyTargetIds;
    public static long frameStart;
    public static boolean hitRight;
    public static boolean hitLeft;
    public static boolean bgmLoaded;
    public static boolean downHeld;
    public static boolean[] bulletActive;
    public static int[] boardOffsetX;
    public static int[] boardOffsetY;
    public static int[] boardWidths;
    public static int[] boardHeights;
    public static int[] boardSteps;
    public static long[] bulletLastHitTime;
    public static long lastRegenTick;
    public static long clockMs;
    public static int[] blinkCounters;
    public static int[] cellStartY;
    public static int[] cellEndX;
    public static int[] birdIds;
    public static int[] cellColors;
    public static int[] cellTimers;
    public static int[] cellStates;
    public static int[] cellCounts;
    public static int[] cellPriorities;
    public static long deadlineMs;
    static boolean drawnFlag;
    static boolean hitPending;
    public static int[] highlightRows;
    public static boolean gameOver2;
    static int[][][] frameData;
    static int[][][] frameMasks;
    public static boolean isScrolling;
    public static boolean hardMode;
    static int[][][] cellIndex;
    static int[][] objectData;
    public static int[] bulletSprites;
    public static int[] enemyIds;
    public static long lastBulletTick;
    public static int[] bulletY2;
    public static int[] bulletState;
    public static int[] bulletDelay;
    public static int[] enemyNext;
    public static int[] enemyPrev;
    public static int[] enemyX2;
    public static int[] enemyY2;
    public static int[] enemyDir;
    public static long endTime;
    public static int screenId;
    public static int loadProgress;
    public static Sprite[] sprites = new Sprite[63];
    public static byte[][] audioData = new byte[4][];
    public static Image[] images = new Image[6];
    public static byte[][] soundData = new byte[15][];
    public static String[] labels;
    public static byte[][][] byteTables = new byte[1][][];
    public static int[][][] levelData = new int[5][][];
    public static int[][] intArrays = new int[0][];
    public static int nextScreen;
    public static int cameraY;
    public static boolean autoSave;
    public static boolean loading;
    public static int loadWait;
    public static int gameMode;
    public static boolean autoRepeat = true;
    public static boolean hasSave = false;
    public static int comboStep = 0;
    public static int currentLevel;
    public static int chosenSlot;
    public static int chosenCard;
    public static boolean confirmed = false;
    public static int[][] gameInfo = {{2, 0, 60, 40, 20}, {1, 0, 10, 20, 40}, {0, 0, 0, 0, 0},
                                      {1, 0, 15, 25, 40}, {0, 0, 0, 0, 0}, {2, 0, 90, 70, 50},
                                      {1, 0, 30, 40, 50}, {1, 0, 30, 60, 90}, {1, 0, 60, 120, 180},
                                      {1, 0, 15, 25, 40}, {1, 0, 15, 25, 40}, {2, 0, 90, 60, 50}};
    public static int[] availableIds = {0, 1, 8, 7, 9, 6, 3, 11, 10, 5};
    public static boolean soundOn = false;
    public static byte currentSlot;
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
    public static int menuX;
    public static int menuY;
    public static boolean exitPending = true;
    public static boolean canUse = true;
    public static boolean canUpgrade = false;
    public static int iconState = 0;
    public static int hintX;
    public static int hintY;
    public static int hint2X;
    public static int hint2Y;
    static int lineCursor;
    static int charCursor;
    public static boolean isFlashing;
    public static boolean isBlinking;
    public static long cycleTime;
    public static boolean finished;
    public static byte difficulty;
    public static int nextState;
    public static int screenId2;
    public static int countdownMs;
    public static int fadeLevel;
    public static int actionCard;
    public static int attemptCount;
    public static int elapsedSeconds;
    public static boolean timeRecorded = false;
    public static boolean fireHeld2 = false;
    public static boolean dataDirty = false;
    public static byte continues;
    public static byte actionType;
    public static boolean returnToMenu;
    public static boolean musicLoop;
    public static boolean hasSlotA;
    public static boolean hasSlotB;
    public static boolean flagY;
    public static boolean showLevel;
    public static boolean isBonus;
    public static boolean isFirstRun;
    public static boolean animating;
    public static boolean firstFrame;
    public static long creditsTime;
    public static short[] shortTable = {31, 25, 26, 32, 28, 29, 30, 27};
    public static int subState;
    public static int rankCount;
    public static int rankIndex;
    public static int frameA;
    public static int frameB;
    public static long startTime = 0;
    public static long elapsedMillis = 0;
    public static boolean introPending = true;
    public static boolean canLoad = true;
    public static int[] bubbleIds = new int[5];
    public static int[] bubbleX = new int[5];
    public static int[] bubbleY = new int[5];
    public static int[] bubbleDone = new int[5];
    public static int[] bubbleKind = new int[5];
    public static int[] bubbleFrame = new int[5];
    public static int bubbleCount;
    public static int bubbleCursor;
    public static long frameCount = 0;
    public static long lastLoadMs = 0;
    public static int saveVersion = 0;
    public static int loadVersion = 0;
    public static byte[] saveBuffer = null;
    public static byte helpShown = 0;
    public static byte infoShown = 0;
    public static byte lastKeyCode = -1;
    public static byte activeMap = -1;
    public static byte[] inputBuffer = null;
    public static short[] scores = null;
    public static byte[][][] levelStars = null;
    public static byte[][] spriteMasks = null;
    public static byte saveMagicD;
    public static int loopState = -1;
    public static Player musicPlayer = null;
    public static int currentSong = -1;
    public static int requestedScreen = -1;
    public static int bgmIndex = -1;
    public static int jingleIndex = -1;
    public static int ambientIndex = -1;
    public static boolean musicPlaying;
    public static boolean musicInitialized;
    public static String playerName;
    public static int nameLength;
    public static int nameCursor;
    public static int nameMaxLength;
    public static int nameFlags;
    public static int nameX;
    public static int nameY;
    public static int nameWidth;
    public static int nameHeight;
    public static int activeWidget = 2;
    static int menuTicks = 0;
    public static Graphics backBuffer;
    public static int bufferWidth;
    public static long bufferTimeA;
    public static long bufferTimeB;
    public static long bufferTimeC;
    public static long bufferTimeD;
    public static long bufferTimeE;
    public static int bufferOffsetX = 0;
    public static int bufferOffsetY;
    public static int currentSlot2;
    public static int queueTail;
    public static boolean isBuffered;
    public static boolean isFlushed;
    public static int[] actionQueue;
    public static int keyDown;
    public static int keyState;
    public static int keyLast;
    public static int keyState2;
    public static int keysReleased;
    public static boolean needsRedraw;
    public static boolean isMapDirty;
    public static boolean forceDraw;
    public static boolean isAnimating;
    public static boolean isMapActive;
    public static int[] state;
    public static boolean isMapReady;
    public static int blinkTick = 0;
    public static int delayFrames = 12;
    static DataInputStream dataStream;
    static String[] configNames;
    static int[] codeA;
    static int[] codeB;
    static int streamSize;
    static int bitCursor = -1;
    static int bitOffset = 1;
    static int byteOffset = 0;
    static int byteTableIndex = 0;
    static int bitBuffer = 0;
    static int bitCount = 0;
    static int readIndex = 0;
    static int readLength = 0;
    static int readStart = 0;
    static int readEnd = 0;

    // All twelve slots start enabled; phase counts them
    static {
        frame |= 1;
        phase++;
        frame |= 2;
        phase++;
        frame |= 4;
        phase++;
        frame |= 8;
        phase++;
        frame |= 0x10;
        phase++;
        frame |= 0x20;
        phase++;
        frame |= 0x40;
        phase++;
        frame |= 0x80;
        phase++;
        frame |= 0x100;
        phase++;
        frame |= 0x200;
        phase++;
        frame |= 0x400;
        phase++;
        frame |= 0x800;
        phase++;
    }

    /**
     * Maps a position among enabled slots to a slot number by stepping past each disabled bit.
     * index grows as it skips, which also extends the loop bound. With only bit 1 clear, logical 2
     * becomes slot 3.
     */
    static final int toPhysicalIndex(int index) {
        int bit;
        for (bit = 0; bit < index + 1 && bit < 12; ++bit) {
            if ((frame & 1 << bit) == 0) {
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
            if ((frame & 1 << j) != 0) {
                ++logical;
            }
        }

        return logical;
    }

    /**
     * Wraps through 0..11 and skips disabled bits. If no bit 0..11 of frame is set this never
     * returns. With a single enabled slot, that same slot comes back.
     */
    static final int nextSlot(int slot) {
        do {
            ++slot;
            if (slot >= 12) {
                slot = 0;
            }
        } while ((frame & 1 << slot) == 0);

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
        } while ((frame & 1 << slot) == 0);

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
        long i = num >> ((byte) (int) (b + (4919131752702878224L >> (byte) (int) (x * 4L) & 7L)) >> 1);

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
        int i = (random.nextInt() & Integer.MAX_VALUE) % 4;
        return 0 + i;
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
        int i = (random.nextInt() & Integer.MAX_VALUE) % 4;
        return 0 + i;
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
        if (sprites[11].frames != null) {
            int i;
            for (i = 0; i < sprites[11].frameCount; ++i) {
                if (sprites[11].frames[i] != null) {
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
        if (sprites[12].frames != null) {
            int i;
            for (i = 0; i < sprites[12].frameCount; ++i) {
                if (sprites[12].frames[i] != null) {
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
        int remainder = 0;
        String text;
        if ((minutes = millis / 60000) > 99) {
            text = "99'59\"99";
        } else if (minutes > 9) {
            text = (new StringBuffer()).append("").append(minutes).append('\'').toString();
        } else if (minutes > 0) {
            text = (new StringBuffer()).append(minutes).append(":").toString();
        } else {
            text = "0:";
        }

        if (minutes < 100) {
            if ((seconds = (remainder = millis - minutes * 60 * 1000) / 1000) > 9) {
                text = (new StringBuffer()).append(text).append("").append(seconds).toString();
            } else if (seconds > 0) {
                text = (new StringBuffer()).append(text).append("0").append(seconds).toString();
            } else {
                text = (new StringBuffer()).append(text).append("00").toString();
            }
        }

        return text;
    }

    public static final void drawProgressBar(Graphics graphics, int type, int value, int maxValue, int x, int y) {
        // Each call advances score. x moves right one pixel when score % 4 is 0 or 1, so the
        // frame-4 part jitters with a four-call period.
        ++score;
        if (score % 4 <= 1) {
            ++x;
        }

        // Frame 49 is drawn whole, then frame 50 over it, clipped to value * 85 / maxValue pixels
        // from x 46; 30 of 60 gives 42. Both are drawn at 88,7 whatever x and y are. A maxValue of
        // 0 throws ArithmeticException.
        sprites[17].drawFrame(graphics, 4, x, y + 0, 0, 0, 0);
        sprites[17].drawFrame(graphics, 49, 88, 7, 0, 0, 0);
        graphics.setClip(46, 7, value * 85 / maxValue, 25);
        sprites[17].drawFrame(graphics, 50, 88, 7, 0, 0, 0);
        // Restores the full 176x220 clip so later drawing is not cut to the bar.
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void clearQueue() {
        for (int i = 0; i < 5; ++i) {
            columnOffsets[i] = -1;
        }

    }

    /**
     * Fills the first free cell, and when all five are taken the value is dropped. Storing -1
     * would read as a free cell.
     */
    public static final void enqueue(int value) {
        for (int i = 0; i < 5; ++i) {
            if (columnOffsets[i] == -1) {
                columnOffsets[i] = value;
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
            if (columnOffsets[i] != -1 && !found) {
                result = columnOffsets[i];
                found = true;
            }

            if (i < 4) {
                columnOffsets[i] = columnOffsets[i + 1];
            } else {
                columnOffsets[i] = -1;
            }
        }

        return result;
    }

    public static final boolean isQueueEmpty() {
        for (int i = 0; i < 5; ++i) {
            if (columnOffsets[i] != -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Values below 0 hide the matching label in drawSelection.
     */
    public static final void setSelection(int action, int sound) {
        if (lastAction != action || lastSound != sound) {
            lastAction = action;
            lastSound = sound;
        }

    }

    /**
     * lastAction is drawn at the left (x 3) and lastSound at the right (x 163) of row 211.
     */
    public static final void drawSelection(Graphics graphics, boolean flag) {
        if (lastAction > -1) {
            sprites[3].drawFrame(graphics, lastAction, 3, 211, 0, 0, 0);
        }

        if (lastSound > -1) {
            sprites[3].drawFrame(graphics, lastSound, 163, 211, 0, 0, 0);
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
            return (short) ((audioData[0][angle << 1] & 255) << 8
                    | audioData[0][(angle << 1) + 1] & 255);
        } else if (angle <= 180) {
            return -((short) ((audioData[0][(180 - angle << 1)] & 255) << 8
                    | audioData[0][((180 - angle << 1) + 1)] & 255));
        } else {
            return angle <= 270 ? -((short) ((audioData[0][(angle - 180 << 1)] & 255) << 8
                    | audioData[0][((angle - 180 << 1) + 1)] & 255))
                    : (short) ((audioData[0][(360 - angle << 1)] & 255) << 8
                    | audioData[0][((360 - angle << 1) + 1)] & 255);
        }
    }

    public static final int tanFixed(int degrees) {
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
        if ((short) ((audioData[1][88] & 255) << 8
                | audioData[1][89] & 255) < value) {
            return 45;
        } else {
            int low = 0;
            int high = 44;

            int mid;
            // low..high always brackets the answer. An exact hit returns at once; otherwise the
            // loop ends when low and high meet, at the smallest index whose entry is at least
            // value.
            for (mid = 22; high - low >= 1; mid = (low + high) / 2) {
                if (value < (short) ((audioData[1][mid << 1] & 255) << 8
                        | audioData[1][(mid << 1) + 1] & 255)) {
                    high = mid;
                } else {
                    if (value
                            <= (short) ((audioData[1][mid << 1] & 255) << 8
                            | audioData[1][(mid << 1) + 1] & 255)) {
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
    public static final void initMenu(int limit, int y, int x) {
        clearMenu();
        itemIds = new int[20];
        itemKinds = new int[20];
        itemLabels = new String[20];
        menuCursor = 0;
        itemTotal = 0;
        itemLimit = limit;
        firstItem = 0;
        lineCursor = 0;
        charCursor = 0;
        menuX = x;
        menuY = y;
        sprites[0].setAnimation(0);
        sprites[18].assignFrame(398, 1, true);
        sprites[18].assignFrame(397, 2, true);
    }

    /**
     * After this, entries cannot be added until initMenu allocates the arrays again.
     */
    public static final void clearMenu() {
        itemTotal = 0;
        itemIds = null;
        itemKinds = null;
        itemIds = null;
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

    public static final void refreshMenu() {
        // actionQueue must be non-null and indexable by currentSlot2 before any scroll.
        if (actionQueue[currentSlot2] == 2) {
            playTrack(14, 0);
        } else {
            playTrack(14, 0);
        }

    }

    public static final void scrollMenuUp() {
        refreshMenu();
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
        refreshMenu();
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

}
