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
        sprites[17].drawModules(graphics, 4, x, y + 0, 0, 0, 0);
        sprites[17].drawModules(graphics, 49, 88, 7, 0, 0, 0);
        graphics.setClip(46, 7, value * 85 / maxValue, 25);
        sprites[17].drawModules(graphics, 50, 88, 7, 0, 0, 0);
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
            sprites[3].drawModules(graphics, lastAction, 3, 211, 0, 0, 0);
        }

        if (lastSound > -1) {
            sprites[3].drawModules(graphics, lastSound, 163, 211, 0, 0, 0);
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


    // Types the menu labels out a couple of characters per frame; returns false once the reveal is over.
    public static final boolean drawMenuReveal(Graphics graphics, Sprite font, int centerX, int centerY, int lineHeight) {
        // lineCursor is reset whenever a visible label is still partial and grows by one for
        // each complete label. The reveal therefore ends on the call after one where every visible
        // label was drawn in full. Example: with labels of 5 and 3 characters and charCursor
        // starting at 0, calls at 0, 2, 4 and 6 return true and the next call returns false.
        int visibleCount = itemTotal;
        if (itemLimit > 0 && itemLimit < itemTotal) {
            visibleCount = itemLimit;
        }
        if (lineCursor >= visibleCount) {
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
                font.drawText(graphics, itemLabels[index].substring(0, charCursor), centerX - Sprite.textWidth / 2, centerY + lineY, 6);
                lineCursor = 0;
            } else {
                lineCursor++;
                font.drawText(graphics, itemLabels[index], centerX, centerY + lineY, 3);
                if (itemKinds[index] == 5 && helpShown == 0) {
                    // The badge sits 15 px right of the measured label and is drawn only while its
                    // state is 0.
                    hintX = centerX + Sprite.textWidth / 2 + 15;
                    hintY = centerY + lineY;
                    sprites[18].drawFrame(graphics, 396, hintX, hintY, 0, 0, 0);
                    sprites[18].advanceFrame(396, animating);
                }
                if (itemKinds[index] == 6 && infoShown == 0) {
                    hint2X = centerX + Sprite.textWidth / 2 + 15;
                    hint2Y = centerY + lineY;
                    sprites[18].drawFrame(graphics, 395, hint2X, hint2Y, 0, 0, 0);
                    sprites[18].advanceFrame(395, animating);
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
            int arrowPadX = 0;
            int arrowPadY = 0;
            // Each arrow's small box is repainted with the background before the triangle is
            // drawn, erasing the arrow from the previous frame.
            graphics.setClip(arrowX - 2 - 2, topArrowY - 2 - 2, 8, 10);
            GameCanvas.drawMenuBackground(graphics);
            graphics.setColor(0);
            // bounce is 2 px on frames 4 to 7 of every 8. The top arrow moves down and the bottom
            // arrow up, both toward the list.
            int bounce = bufferOffsetY % 8 > 3 ? 2 : 0;
            graphics.fillTriangle(arrowX, topArrowY - 2 + bounce, arrowX - 2, topArrowY + 2 + bounce, arrowX + 2, topArrowY + 2 + bounce);
            // lineY is negative here, so this mirrors the top arrow one line below the last
            // visible entry.
            int bottomArrowY = centerY - lineY + lineHeight;
            graphics.setClip(arrowX - 2 - 2, bottomArrowY - 2 - bounce - 2, 8, 4 + bounce + 4);
            GameCanvas.drawMenuBackground(graphics);
            int bottomBounce = bufferOffsetY % 8 > 3 ? bounce : 0;
            graphics.setColor(0);
            graphics.fillTriangle(arrowX, bottomArrowY + 2 - bottomBounce, arrowX - 2, bottomArrowY - 2 - bottomBounce, arrowX + 2, bottomArrowY - 2 - bottomBounce);
            // 176 x 220 is the full-screen clip restored after every partial redraw.
            graphics.setClip(0, 0, 176, 220);
        }
        if (isMapDirty) {
            for (int index = firstItem; index < firstItem + visibleCount; index++) {
                font.measureText(itemLabels[index]);
                if (index == menuCursor) {
                    font.setPalette(menuY);
                } else if (itemKinds[index] != 5 && itemKinds[index] != 6) {
                    font.setPalette(menuX);
                } else {
                    font.setPalette(2);
                }
                if (index == menuCursor) {
                    font.drawText(graphics, itemLabels[index], centerX, centerY + lineY, 3);
                } else {
                    font.drawText(graphics, itemLabels[index], centerX, centerY + lineY, 3);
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
            font.setPalette(menuY);
            // Style 2 clears the full screen width for the selected line; other styles clear only
            // the measured label width. In both, the strip is lineHeight + 5 high and centred on
            // the line.
            if (actionQueue[currentSlot2] == 2) {
                graphics.setClip(0, centerY + selectedY - (lineHeight + 5 >> 1), 176, lineHeight + 5);
            } else {
                graphics.setClip(centerX - (Sprite.textWidth >> 1), centerY + selectedY - (lineHeight + 5 >> 1), Sprite.textWidth, lineHeight + 5);
            }
            GameCanvas.drawMenuBackground(graphics);
            font.drawText(graphics, itemLabels[menuCursor], centerX, centerY + selectedY, 3);
            graphics.setClip(0, 0, 176, 220);
            if (actionQueue[currentSlot2] == 2) {
                int iconLineY = -(visibleCount - 1) * lineHeight / 2;
                // In style 2 the badge icons of entries 5 and 6 are repainted each frame over a 29
                // x 11 box so their animations advance.
                for (int index = firstItem; index < firstItem + visibleCount; index++) {
                    if (itemKinds[index] == 5 && InputState.isFirstBadgeEnabled() && helpShown == 0) {
                        font.measureText(itemLabels[index]);
                        hintX = centerX + Sprite.textWidth / 2 + 15;
                        hintY = centerY + iconLineY;
                        graphics.setClip(hintX, hintY - 5, 29, 11);
                        GameCanvas.drawMenuBackground(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[18].drawFrame(graphics, 396, hintX, hintY, 0, 0, 0);
                        sprites[18].advanceFrame(396, animating);
                    }
                    if (itemKinds[index] == 6 && InputState.isSecondBadgeEnabled() && infoShown == 0) {
                        font.measureText(itemLabels[index]);
                        hint2X = centerX + Sprite.textWidth / 2 + 15;
                        hint2Y = centerY + iconLineY;
                        graphics.setClip(hint2X, hint2Y - 5, 29, 11);
                        GameCanvas.drawMenuBackground(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[18].drawFrame(graphics, 395, hint2X, hint2Y, 0, 0, 0);
                        sprites[18].advanceFrame(395, animating);
                    }
                    iconLineY += lineHeight;
                }
            }
        }
        font.setPalette(savedPalette);
    }

    public static final void drawTitle(Graphics graphics, String string) {
        sprites[1].drawWrappedText(graphics, string, 88, 8, 176, -1, -1, 17, 0, true);
    }

    public static final void drawMenuBackground(Graphics graphics) {
        // (88, 110) is the centre of the 176 x 220 screen. While animating, the pause frame replaces
        // every background.
        if (animating) {
            sprites[17].drawModules(graphics, 93, 88, 110, 0, 0, 0);
            return;
        }
        if (iconState == 0) {
            if (autoRepeat) {
                sprites[62].drawModules(graphics, 0, 88, 110, 0, 0, 0);
                return;
            }
            sprites[19].drawModules(graphics, 2, 88, 110, 0, 0, 0);
            return;
        }
        if (iconState == 2) {
            sprites[19].drawModules(graphics, 18, 88, 110, 0, 0, 0);
            return;
        }
        // A iconState other than 0, 1 or 2 draws nothing.
        if (iconState == 1) {
            sprites[19].drawModules(graphics, 1, 88, 110, 0, 0, 0);
        }
    }

    /**
     * Always draws the same frame as iconState 1; the parameters are not used.
     */
    public static final void drawPlainBackground(Graphics graphics, int n2, int n3, boolean bl2) {
        sprites[19].drawModules(graphics, 1, 88, 110, 0, 0, 0);
    }

    public static final void drawTransition(Graphics graphics) {
        sprites[19].drawFrame(graphics, 382, 0, 0, 0, 0, 0);
        sprites[19].advanceFrame(382, animating);
    }

    /**
     * Starts the opening half (mode 0) of animation 382; updatePhase starts the closing half.
     */
    public static final void startTransition() {
        isFlashing = true;
        isBlinking = false;
        sprites[19].resetAnim(382, 0, false);
    }

    public static final void updatePhase() {
        if (isFlashing) {
            if (isBlinking) {
                if (sprites[19].isLastFrame(382)) {
                    isFlashing = false;
                }
            } else if (sprites[19].isLastFrame(382)) {
                // The opening half of animation 382 has finished. Phase 18 runs once between the
                // two halves to act on actionType, and isFlashing stays true until the
                // closing half (mode 1) ends.
                screenId2 = 18;
                sprites[19].resetAnim(382, 1, false);
                isBlinking = true;
            }
        }
        switch (screenId2) {
            case 7:
                Sprite.resetAnimation(sprites[19], 0);
                if (fireHeld2) {
                    setSelection(2, 3);
                } else {
                    setSelection(2, -1);
                }
                if (frameCount - creditsTime >= 6L) {
                    firstFrame = true;
                }
                // The intro sound plays once when animation 388 ends. Music and play (screenId2 9)
                // start only after 387 has also ended.
                if (finished && sprites[17].isLastFrame(388)) {
                    firstFrame = false;
                    if (introPending) {
                        playTrack(12, 0);
                        introPending = false;
                    }
                    if (sprites[17].isLastFrame(387)) {
                        requestSong(loopState);
                        ambientIndex = loopState;
                        // loopState is cleared so it is not started again, while ambientIndex
                        // keeps it for later.
                        loopState = -1;
                        screenId2 = 9;
                        finished = false;
                    }
                }
                break;
            case 8:
                // Gaps of 500 ms or more between ticks are not deducted, so a long stall does not
                // use up the delay.
                if (countdownMs >= 0 && System.currentTimeMillis() - cycleTime < 500L) {
                    countdownMs -= (int) (System.currentTimeMillis() - cycleTime);
                    if (countdownMs < 0) {
                        countdownMs = 0;
                        screenId2 = 9;
                        // Input is cleared when the delay ends so keys pressed during it are not
                        // acted on in screenId2 9.
                        keyDown = 0;
                        keyLast = 0;
                        keyState = 0;
                        keyState2 = 0;
                    }
                }
                break;
            case 9:
                cycleTime = System.currentTimeMillis();
                if (hasSave) {
                    // The break keeps both shifts from happening in the same frame.
                    if ((keyState & 0x800) != 0) {
                        enterSpecialState(true);
                        break;
                    }
                    if ((keyState & 0x400) != 0) {
                        enterSpecialState(false);
                    }
                }
                break;
            case 10:
                fadeLevel -= (int) (System.currentTimeMillis() - cycleTime);
                // The isFlashing check keeps an expired timer from restarting the transition
                // every frame.
                if (fadeLevel < 0 && !isFlashing) {
                    actionType = 1;
                    startTransition();
                }
                break;
            case 16:
                fadeLevel -= (int) (System.currentTimeMillis() - cycleTime);
                if (fadeLevel < 0 && !isFlashing) {
                    // The music stops once, just before the transition to target 2 starts.
                    stopAllMusic();
                    actionType = 2;
                    startTransition();
                }
                break;
            case 17:
                // pause menu
                if (currentSong != 11 && currentSong != 14) {
                    // Audio is animating on every pause-menu frame except on screens 11 and 14.
                    stopAllMusic();
                }
                // 0x41020 is the confirm set, 0x2000 back, 0x20100 previous and 0x4004 next.
                // Phases 22 and 23 use the same masks.
                if ((keyState & 0x41020) != 0) {
                    isMapDirty = true;
                    // Action ids come from the menu built by addMenuItem. The top pause menu uses
                    // 0, 2, 5, 6 and 9; its sub-menus use 3, 14, 7, 8, 10 and 11.
                    switch (itemIds[menuCursor]) {
                        case 0:
                            commitState();
                            break;
                        case 2:
                            initMenu(-1, 1, 0);
                            addMenuEntry(musicPlaying ? labels[37] : labels[38], 3, true);
                            addMenuEntry(musicInitialized ? labels[39] : labels[40], 14, true);
                            musicLoop = true;
                            break;
                        case 3:
                            musicPlaying = !musicPlaying;
                            playTrack(11, 0);
                            itemLabels[menuCursor] = musicPlaying ? labels[37] : labels[38];
                            break;
                        case 5:
                            if (!showLevel) {
                                showLevel = true;
                                setSelection(-1, 1);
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
                            hasSlotA = true;
                            break;
                        case 7:
                            {
                                startTime = 0L;
                                countdownMs = 0;
                                if (soundOn) {
                                    soundOn = false;
                                }
                                nextScreen = 2;
                                autoSave = false;
                                cameraY = difficulty;
                                pushAction(0);
                                pushAction(2);
                                exitPending = true;
                                markQueueDirty();
                                break;
                            }
                        case 8:
                            hasSlotA = false;
                            returnToMenu = true;
                            break;
                        case 9:
                            initMenu(-1, 1, 0);
                            addMenuEntry(labels[46], 10, true);
                            addMenuEntry(labels[47], 11, true);
                            // Opens on action 11, which only closes this prompt without flipping
                            // bufferWidth.
                            menuCursor = 1;
                            hasSlotB = true;
                            break;
                        case 10:
                            // Flips only bit 0 of bufferWidth.
                            bufferWidth ^= 1;
                            break;
                        case 11:
                            hasSlotB = false;
                            returnToMenu = true;
                            break;
                        case 14:
                            musicInitialized = !musicInitialized;
                            if (musicInitialized) {
                                playTrack(11, 0);
                            }
                            itemLabels[menuCursor] = musicInitialized ? labels[39] : labels[40];
                            break;
                        default:
                            break;
                    }
                } else if ((keyState & 0x2000) != 0) {
                    isMapDirty = true;
                    // Back closes whichever sub-menu is open; with none open it resumes the game.
                    if (musicLoop) {
                        musicLoop = false;
                        returnToMenu = true;
                    } else if (showLevel) {
                        showLevel = false;
                        returnToMenu = true;
                        setSelection(0, 1);
                    } else if (hasSlotA) {
                        hasSlotA = false;
                        returnToMenu = true;
                    } else if (hasSlotB) {
                        hasSlotB = false;
                        returnToMenu = true;
                    } else {
                        commitState();
                    }
                } else if ((keyState & 0x20100) != 0 && !showLevel) {
                    scrollMenuDown();
                } else if ((keyState & 0x4004) != 0 && !showLevel) {
                    scrollMenuUp();
                }
                // Input is cleared after every pause-menu frame so one press acts only once.
                keyDown = 0;
                keyLast = 0;
                keyState = 0;
                keyState2 = 0;
                keyLast = 0;
                keyDown = 0;
                break;
            case 18:
                if (actionType == 1) {
                    if (gameMode == 4) {
                        nextScreen = 2;
                        autoSave = false;
                        cameraY = difficulty;
                        pushAction(0);
                        pushAction(2);
                        exitPending = true;
                        markQueueDirty();
                        break;
                    }
                    if (gameMode == 3) {
                        setSelection(0, -1);
                        System.out.println(new StringBuffer().append("game_selectedGame").append(chosenCard).toString());
                        System.out.println(new StringBuffer().append("update?")
                                .append(gameInfo[toLogicalIndex(chosenCard)][0] == 1 && scores[chosenCard] < elapsedSeconds || gameInfo[toLogicalIndex(chosenCard)][0] == 2 && scores[chosenCard] > elapsedSeconds
                                || scores[chosenCard] < 0).toString());
                        // Rule type 1 keeps the highest score and 2 the lowest. A negative best
                        // score is always replaced unless timeRecorded is set.
                        if (!timeRecorded && (gameInfo[toLogicalIndex(chosenCard)][0] == 1 && scores[chosenCard] < elapsedSeconds || gameInfo[toLogicalIndex(chosenCard)][0] == 2 && scores[chosenCard] > elapsedSeconds || scores[chosenCard] < 0)) {
                            // Stored as a short, so a score beyond the short range wraps.
                            scores[chosenCard] = (short) elapsedSeconds;
                            iconState = 1;
                            screenId2 = 22;
                            break;
                        }
                        iconState = 1;
                        initMenu(-1, 1, 0);
                        addMenuEntry(labels[46], 14, true);
                        addMenuEntry(labels[47], 15, true);
                        menuCursor = 0;
                        screenId2 = 23;
                        isMapDirty = true;
                        break;
                    }
                    if (gameMode == 2) {
                        attemptCount++;
                        confirmed = true;
                        pushAction(72);
                        markQueueDirty();
                        break;
                    }
                    if (gameMode == 0) {
                        if (isBonus) {
                            recordStageHit(continues, currentLevel, chosenSlot, 1);
                        }
                        if (isFirstRun) {
                            setSelection(-1, 3);
                            screenId2 = 19;
                            sprites[2].setPalette(1);
                            initScroll(labels[229], 176, 220, 0, 0);
                            advanceScroll(3);
                            break;
                        }
                        // The goal is phase capped at 8.
                        if (levelStars[currentSlot][currentLevel][0] >= (phase > 8 ? 8 : phase)) {
                            screenId2 = 19;
                            setSelection(-1, 3);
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
                                // frames 0 to 2 are the burst started in screenId2 19.
                                bubbleKind[i] = (random.nextInt() & 0x7fffffff) % 3 + 0;
                                bubbleFrame[i] = 3 + bubbleKind[i];
                                sprites[6].resetAnim(bubbleIds[i], bubbleFrame[i], true);
                            }
                            sprites[2].setPalette(1);
                            initScroll(labels[228], 176, 220, 0, 0);
                            advanceScroll(3);
                            playTrack(4, 0);
                            break;
                        }
                        screenId2 = 20;
                        confirmed = true;
                        pushAction(72);
                        markQueueDirty();
                        break;
                    }
                    if (gameMode == 1) {
                        screenId2 = 20;
                        confirmed = true;
                        pushAction(72);
                        markQueueDirty();
                    }
                    break;
                }
                if (actionType == 2) {
                    if (gameMode == 3) {
                        setSelection(0, -1);
                        System.out.println(new StringBuffer().append("update?")
                                .append(gameInfo[toLogicalIndex(chosenCard)][0] == 1 && scores[chosenCard] < elapsedSeconds || gameInfo[toLogicalIndex(chosenCard)][0] == 2 && scores[chosenCard] > elapsedSeconds
                                || scores[chosenCard] < 0).toString());
                        if (!timeRecorded && (gameInfo[toLogicalIndex(chosenCard)][0] == 1 && scores[chosenCard] < elapsedSeconds || gameInfo[toLogicalIndex(chosenCard)][0] == 2 && scores[chosenCard] > elapsedSeconds || scores[chosenCard] < 0)) {
                            scores[chosenCard] = (short) elapsedSeconds;
                            iconState = 1;
                            screenId2 = 22;
                            break;
                        }
                        iconState = 1;
                        initMenu(-1, 1, 0);
                        addMenuEntry(labels[46], 14, true);
                        addMenuEntry(labels[47], 15, true);
                        menuCursor = 0;
                        screenId2 = 23;
                        isMapDirty = true;
                        break;
                    }
                    // Modes other than 0 to 3 replay the round at once without loading.
                    if (gameMode != 0 && gameMode != 1) {
                        if (gameMode == 2) {
                            confirmed = true;
                            pushAction(72);
                            markQueueDirty();
                            break;
                        }
                        keyDown = 0;
                        keyLast = 0;
                        keyState = 0;
                        keyState2 = 0;
                        prepareRound(0);
                        sprites[17].resetAnim(388, 15, false);
                        sprites[17].resetAnim(387, 16, false);
                        introPending = true;
                        screenId2 = 7;
                        break;
                    }
                    if (gameMode == 0) {
                        // Mode 0 reports here with a final argument of 0, against 1 when
                        // actionType is 1.
                        recordStageHit(continues, currentLevel, chosenSlot, 0);
                    }
                    confirmed = true;
                    pushAction(72);
                    markQueueDirty();
                    break;
                }
                if (actionType == 3) {
                    setSelection(-1, -1);
                    sprites[17].resetAnim(388, 15, false);
                    sprites[17].resetAnim(387, 16, false);
                    introPending = true;
                    screenId2 = 20;
                    // Only modes 0 and 1 load actionCard; other modes go on to screenId2 20 without
                    // loading.
                    if (gameMode != 1 && gameMode != 0) {
                        break;
                    }
                    pushAction(actionCard);
                    markQueueDirty();
                }
                break;
            case 19:
                {
                    // effects rising over the stage result message
                    if (!isFirstRun) {
                        for (int i = 0; i < 5; i++) {
                            if (bubbleDone[i] == 0) {
                                // Effects rise 12 px per frame. Once above y 55 they play the
                                // burst once, then restart at the bottom on their looping frame.
                                bubbleY[i] -= 12;
                                if (bubbleY[i] < 55) {
                                    bubbleDone[i] = 1;
                                    bubbleFrame[i] = 0 + bubbleKind[i];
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
                    // Leaves this screenId2 only when advanceScroll(3) returns true or back (0x2000)
                    // is pressed.
                    if (!advanceScroll(3) && (keyState & 0x2000) == 0) {
                        break;
                    }
                    if (isFirstRun) {
                        if (gameMode == 0) {
                            // Loss, record and result are applied before the save, so the saved
                            // state includes them.
                            resetStage(currentSlot, currentLevel);
                            clearStageCounters(currentSlot, currentLevel);
                            recordStageHit(7, currentLevel, chosenSlot, 0);
                            setStageDefault(currentSlot, currentLevel);
                        }
                        nextScreen = 3;
                        autoSave = false;
                        cameraY = difficulty;
                        pushAction(0);
                        pushAction(62);
                    } else {
                        if (gameMode == 0) {
                            recordStageHit(0, currentLevel, chosenSlot, 0);
                            dataDirty = true;
                            // When stage 7 of the current world reaches the goal, lastKeyCode is
                            // raised to the current world, and in world 1 saveMagicD is set
                            // once.
                            if (levelStars[currentSlot][7][0] >= (phase > 8 ? 8 : phase)) {
                                if (lastKeyCode < currentSlot) {
                                    lastKeyCode = currentSlot;
                                }
                                if (saveMagicD == 0 && currentSlot == 1) {
                                    saveMagicD = 1;
                                }
                            }
                            saveRecordStore();
                        }
                        nextScreen = 3;
                        autoSave = false;
                        cameraY = difficulty;
                        pushAction(0);
                        pushAction(62);
                    }
                    markQueueDirty();
                    break;
                }
            case 20:
                // Phase 20 lasts one frame: it restarts the intro animations and hands over to
                // screenId2 7.
                sprites[17].resetAnim(388, 15, false);
                sprites[17].resetAnim(387, 16, false);
                introPending = true;
                screenId2 = 7;
                break;
            case 22:
                fadeLevel -= (int) (System.currentTimeMillis() - cycleTime);
                // Confirm is ignored while the closing half of the transition is still playing.
                if (!isFlashing && (keyState & 0x41020) != 0) {
                    initMenu(-1, 1, 0);
                    addMenuEntry(labels[46], 14, true);
                    addMenuEntry(labels[47], 15, true);
                    menuCursor = 0;
                    screenId2 = 23;
                    isMapDirty = true;
                }
                break;
            case 23:
                if ((keyState & 0x41020) != 0) {
                    // In this menu action 14 replays the round and any other action returns to
                    // state 2. The same ids mean something else in the pause menu.
                    if (itemIds[menuCursor] == 14) {
                        timeRecorded = false;
                        elapsedSeconds = 0;
                        keyDown = 0;
                        keyLast = 0;
                        keyState = 0;
                        keyState2 = 0;
                        prepareRound(0);
                        sprites[17].resetAnim(388, 15, false);
                        sprites[17].resetAnim(387, 16, false);
                        introPending = true;
                        screenId2 = 7;
                        isMapDirty = true;
                        break;
                    }
                    nextScreen = 2;
                    autoSave = false;
                    cameraY = difficulty;
                    pushAction(0);
                    pushAction(75);
                    exitPending = true;
                    markQueueDirty();
                    break;
                }
                if ((keyState & 0x20100) != 0) {
                    scrollMenuDown();
                    break;
                }
                if ((keyState & 0x4004) != 0) {
                    scrollMenuUp();
                }
                break;
            default:
                break;
        }
        // Taken every frame, so the timers in phases 8, 10, 16 and 22 subtract only the time since
        // the previous frame.
        cycleTime = System.currentTimeMillis();
        // open the pause menu unless the current screenId2 must not be interrupted
        if ((keyState & 0x1000) != 0 && screenId2 != 17 && screenId2 != 16 && !isFlashing && screenId2 != 11 && screenId2 != 23 && screenId2 != 22 && screenId2 != 10
                && screenId2 != 19) {
            startTime = System.currentTimeMillis();
            setSelection(0, 1);
            // nextState keeps the screenId2 that was interrupted.
            nextState = screenId2;
            screenId2 = 17;
            isMapDirty = true;
            animating = true;
            sprites[19].resetAnim(392, 0, true);
            returnToMenu = true;
            needsRedraw = true;
            // ambientIndex is overwritten only when music is playing, so pausing during silence
            // keeps the earlier value.
            if (isPlayingSong(bgmIndex)) {
                ambientIndex = bgmIndex;
            }
            stopAllMusic();
            // Cleared so the key that opened the pause menu does not also act inside it.
            keyDown = 0;
            keyLast = 0;
            keyState = 0;
            keyState2 = 0;
            delayFrames = 12;
        }
        // This runs after the pause check, so a pause menu opened this frame is built in the same
        // frame.
        if (returnToMenu) {
            // Building the top menu also clears every sub-menu flag.
            initMenu(-1, 1, 0);
            addMenuEntry(labels[35], 0, true);
            addMenuEntry(labels[19], 2, true);
            addMenuEntry(labels[23], 5, true);
            addMenuEntry(labels[45], 6, true);
            addMenuEntry(labels[25], 9, true);
            musicLoop = false;
            showLevel = false;
            flagY = false;
            hasSlotA = false;
            hasSlotB = false;
            returnToMenu = false;
        }
    }

	public static final void renderFrame2(Graphics g) {
		g.setClip(0, 0, 176, 220);
		sprites[0].setPalette(0);

		switch (screenId2) {
			case 7:
				if (finished) {
					if (!sprites[17].isLastFrame(388)) {
						sprites[17].drawFrame(g, 388, 88, 110, 0, 0, 0);
						sprites[17].advanceFrame(388, animating);
					} else {
						sprites[17].drawFrame(g, 387, 88, 110, 0, 0, 0);
						sprites[17].advanceFrame(387, animating);
					}
				}
				break;
			case 10:
				if (isBonus) {
					sprites[17].drawFrame(g, 386, 88, 55, 0, 0, 0);
					sprites[17].advanceFrame(386, animating);
				} else if (isFirstRun) {
					g.setColor(0x000000);
					g.fillRect(0, 0, 176, 220);
					sprites[19].drawModules(g, 0, 88, 110, 0, 0, 0);
					sprites[0].drawText(g, labels[75], 88, 110, 33);
				}
				break;
			case 16:
				sprites[17].drawFrame(g, 386, 88, 55, 0, 0, 0);
				sprites[17].advanceFrame(386, animating);
				break;
			case 17:
				g.setClip(0, 0, 176, 220);
				forceDraw = true;
				if (forceDraw) {
					if (nextState == 6 || nextState == 12) {
						drawTransition(g);
					}
					drawMenuBackground(g);
				}

				if (showLevel) {
					sprites[0].setPalette(1);
					if (actionQueue[currentSlot2] == 16) {
						// actionCard starts at 5, so 5 selects labels[88] and labels[184].
						sprites[0].drawWrappedText(g, "^" + 1 + labels[88 + actionCard - 5], 88, 62, 131, -1, -1, 3, 0, true);
						sprites[2].drawWrappedText(g, "^" + 0 + labels[184 + actionCard - 5], 88, 115, 141, -1, -1, 3, 0, true);
					} else if (actionQueue[currentSlot2] == 51) {
						sprites[0].drawWrappedText(g, "^" + 1 + labels[83], 88, 72, 131, -1, -1, 3, 0, true);
						sprites[2].drawWrappedText(g, "^" + 0 + labels[179], 88, 123, 141, -1, -1, 3, 0, true);
					} else {
						sprites[0].drawWrappedText(g, "^" + 1 + labels[88 + actionCard - 5], 88, 72, 131, -1, -1, 3, 0, true);
						sprites[2].drawWrappedText(g, "^" + 0 + labels[184 + actionCard - 5], 88, 123, 141, -1, -1, 3, 0, true);
					}
				} else if (hasSlotA) {
					sprites[0].drawWrappedText(g, labels[48], 88, 68, 141, -1, -1, 17, 0, true);
					drawMenu(g, sprites[0], 88, 134, 17);
				} else if (hasSlotB) {
					sprites[0].drawWrappedText(g, labels[51], 88, 68, 141, -1, -1, 17, 0, true);
					drawMenu(g, sprites[0], 88, 134, 17);
				} else {
					drawMenu(g, sprites[0], 88, 110, 17);
				}
				forceDraw = false;
				break;
			case 19:
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 220);
				if (!isFirstRun) {
					for (int i = 0; i < 5; i++) {
						sprites[6].drawFrame(g, bubbleIds[i], bubbleX[i], bubbleY[i], 0, 0, 0);
						sprites[6].advanceFrame(bubbleIds[i], animating);
					}
				}
				drawScroll(g, 88, 55, 2);
				break;
			case 22:
				if (forceDraw || isAnimating) {
					drawMenuBackground(g);
					sprites[0].drawWrappedText(g, labels[72] + "|" + scores[chosenCard] + "|" + labels[73], 88, 110, 176, -1, -1, 3, 0, true);
					int statusIndex = -1;
					// Zero and the negative markers -1 and -2 are not graded.
					if (scores[chosenCard] > 0) {
						// Type 1 counts a score as good when it reaches a threshold and type 2
						// when it stays under it. Thresholds [4], [3], [2] are tried best first
						// and map to frames 22, 21, 20.
						if ((gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][4] <= scores[chosenCard])
								|| (gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][4] >= scores[chosenCard])) {
							statusIndex = 22;
						} else if ((gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][3] <= scores[chosenCard])
								|| (gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][3] >= scores[chosenCard])) {
							statusIndex = 21;
						} else if ((gameInfo[toLogicalIndex(chosenCard)][0] == 1 && gameInfo[toLogicalIndex(chosenCard)][2] <= scores[chosenCard])
								|| (gameInfo[toLogicalIndex(chosenCard)][0] == 2 && gameInfo[toLogicalIndex(chosenCard)][2] >= scores[chosenCard])) {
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
					sprites[0].drawWrappedText(g, labels[49], 88, 85, 136, -1, -1, 17, 0, true);
				}
				drawMenu(g, sprites[0], 88, 129, 17);
				break;
		}

		drawSelection(g, false);

		if (isFlashing) {
			drawTransition(g);
		}

	}


	public static final void commitState() {
		// For these target states startTime holds a start timestamp. It is turned into an elapsed
		// span, added to the total and zeroed.
		if (nextState == 9 || (actionQueue[currentSlot2] != 11 && nextState == 7)) {
			startTime = System.currentTimeMillis() - startTime;
			elapsedMillis += startTime;
			startTime = 0;
		}
		if (fireHeld2) {
			setSelection(2, 3);
		} else {
			setSelection(2, -1);
		}
		// With ambientIndex at -1, requestSong returns without doing anything.
		requestSong(ambientIndex);
		screenId2 = nextState;
		animating = false;
	}

	public static final void enterSpecialState(boolean bonus) {
		setSelection(-1, -1);
		fadeLevel = 3000;
		screenId2 = 10;
		isBonus = bonus;
		isFirstRun = !bonus;
		if (bonus) {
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

	public static final void handleSoftKey(int keyCode) {
		if (keyCode == 296) {
			// With one continue left, the special state is entered instead of using it up.
			if (continues == 1) {
				enterSpecialState(false);
			} else {
				isBonus = false;
				screenId2 = 16;
				sprites[17].resetAnim(386, 18, false);
				continues--;
				stopAllMusic();
				playTrack(2, 0);
			}
			// Set after enterSpecialState, so 4000 replaces the 3000 it sets.
			fadeLevel = 4000;
			setSelection(-1, -1);
		}
		subState = keyCode;
	}

	public static final void drawPendingText(Graphics g) {
		if (bubbleCursor != bubbleCount) {
			loadVersion = 0;
			// On screen 17 bubbleCursor is not updated, so this block runs again on every
			// call.
			if (17 != screenId2) {
				bubbleCursor = bubbleCount;
			}
			lastLoadMs = frameCount;
			// Only the return value of drawText is used here, with no Graphics. Text pages by 3
			// units, so saveVersion is the page count when there is more than one page.
			if (3 < sprites[2].drawWrappedText(null, labels[bubbleCount], 0, 0, 120, -1, -1, 20, 3, true)) {
				saveVersion = sprites[2].drawWrappedText(null, labels[bubbleCount], 0, 0, 120, -1, -1, 20, 3, true) / 3;
			} else {
				saveVersion = 0;
			}
			if (bubbleCount != 0) {
				sprites[17].drawFrame(g, 391, 88, 7, 0, 0, 0);
				sprites[17].advanceFrame(391, animating);
				// The text is not drawn until the opening animation has finished.
				if (!sprites[17].isLastFrame(391)) {
					return;
				}
			}
		}

		if (bubbleCount != 0) {
			// On screen 7 these keys move to the next page, or close a message that has only one
			// page.
			if (screenId2 == 7 && (keyState & 0x40020) != 0) {
				if (saveVersion > 0) {
					loadVersion += 3;
					if (loadVersion >= sprites[2].drawWrappedText(null, labels[bubbleCount], 0, 0, 120, -1, -1, 20, 3, true)) {
						bubbleCount = 0;
						saveVersion = 0;
					}
					lastLoadMs = frameCount;
				} else {
					bubbleCount = 0;
					saveVersion = 0;
				}
			}

			// Moves to the next 3-unit page every 30 frames. Once past the end the message is
			// cleared.
			if (frameCount > lastLoadMs + 30) {
				loadVersion += 3;
				lastLoadMs = frameCount;
				if (loadVersion >= sprites[2].drawWrappedText(null, labels[bubbleCount], 0, 0, 120, -1, -1, 20, 3, true)) {
					bubbleCount = 0;
					saveVersion = 0;
				}
			}

			sprites[2].charGap = 1;
			sprites[2].lineGap = 3;

			if (bubbleCount != 0) {
				sprites[17].drawModules(g, 0, 88, 7, 0, 0, 0);
				if (saveVersion > 0) {
					sprites[17].drawModules(g, 95, 126, 66, 0, 0, 0);
				}

				sprites[2].setPalette(0);
				sprites[2].drawWrappedText(g, labels[bubbleCount], 88, 20, 120, loadVersion, 3, 1, 2, true);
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
		if (!musicInitialized) {
			bgmIndex = songIndex;
		} else {
			jingleIndex = songIndex;
			bgmIndex = jingleIndex;
			playTrack(jingleIndex, -1);
			ambientIndex = -1;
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
				if (!musicInitialized) {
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
				if (musicPlaying || (musicInitialized && jingleIndex == trackIndex)) {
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
						ambientIndex = -1;
					}
				} else {
					currentSong = trackIndex;
				}
			}
		}
	}

	public static final void stopPlayback() {
		if (currentSong >= 0 && musicPlayer != null) {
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
		playerName = text;
		nameLength = width;
		nameCursor = height;
		nameX = 0;
		nameFlags = sprites[spriteIndex].lineGap + sprites[spriteIndex].getLineHeight(0);
		// Number of visible lines plus 2, so partly visible lines at the top and bottom are also
		// drawn. A height of 100 with 12-pixel lines gives 10.
		nameHeight = nameCursor / nameFlags + 2;
		// The scroll length is the text extent plus the view height, so the text scrolls fully out
		// before it wraps.
		nameMaxLength = sprites[spriteIndex].drawWrappedText(null, playerName, 0, 0, nameLength, -1, -1, 20, 1, true) + nameCursor;
	}

	public static final boolean advanceScroll(int delta) {
		boolean wrapped = false;
		nameX += delta;
		if (nameX > nameMaxLength) {
			nameX -= nameMaxLength;
			wrapped = true;
		} else if (nameX < 0) {
			nameX = 0;
		}

		if (nameX < nameCursor) {
			nameWidth = 0;
			nameY = nameCursor - nameX;
		} else {
			// nameWidth is the first visible line and nameY is the pixel offset. With line height
			// 12, view 100 and position 130, this gives line 2 and offset 24 - 130 + 100 = -6.
			nameWidth = (nameX - nameCursor) / nameFlags;
			nameY = (nameX - nameCursor) / nameFlags * nameFlags - nameX + nameCursor;
		}
		return wrapped;
	}

	public static final void drawScroll(Graphics g, int x, int y, int spriteIndex) {
		sprites[spriteIndex].drawWrappedText(g, playerName, x, y + nameY, nameLength, nameWidth, nameHeight, 17, 2, false);
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public static final void allocateBuffers() {
		// Must run before any load, reset or save, because they all index these arrays. phase is
		// capped at 8 star slots.
		levelStars = new byte[3][8][1 + (phase > 8 ? 8 : phase)];
		spriteMasks = new byte[3][8];
		inputBuffer = new byte[8];
		scores = new short[12];
		// Record size is a 5-byte header, (1 + min(phase, 8)) star bytes per level for 3 maps of 8
		// levels, 24 mask bytes, 8 item bytes and 12 two-byte scores. With phase 3 that is 96 + 24
		// + 8 + 24 + 5 = 157 bytes.
		saveBuffer = new byte[3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5];
	}

	public static final void writeSaveData(byte[] buffer) {
		int index = 0;

		buffer[index++] = helpShown;
		buffer[index++] = infoShown;
		buffer[index++] = activeMap;
		buffer[index++] = saveMagicD;
		buffer[index++] = lastKeyCode;

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				for (int item = 0; item < 1 + (phase > 8 ? 8 : phase); item++) {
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
				buffer[index++] = spriteMasks[map][level];
			}
		}

		for (int item = 0; item < 8; item++) {
			int slot = index++;
			// Item bytes only ever rise, so an item that was seen is not locked again by the
			// in-memory copy.
			if (saveBuffer[slot] < inputBuffer[item]) {
				saveBuffer[slot] = inputBuffer[item];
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

		helpShown = buffer[index++];
		infoShown = buffer[index++];
		activeMap = buffer[index++];
		saveMagicD = buffer[index++];
		lastKeyCode = buffer[index++];

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				for (int item = 0; item < 1 + (phase > 8 ? 8 : phase); item++) {
					levelStars[map][level][item] = buffer[index++];
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				spriteMasks[map][level] = buffer[index++];
			}
		}

		for (int item = 0; item < 8; item++) {
			inputBuffer[item] = buffer[index++];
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

		activeMap = -1;
		saveBuffer[pos++] = -1;
		saveMagicD = 0;
		saveBuffer[pos++] = 0;
		lastKeyCode = -1;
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
				for (int item = 1; item < 1 + (phase > 8 ? 8 : phase); item++) {
					levelStars[map][level][item] = 0;
					saveBuffer[pos++] = 0;
				}
			}
		}

		for (int map = 0; map < 3; map++) {
			for (int level = 0; level < 8; level++) {
				if (map == 0) {
					spriteMasks[map][level] = 7;
					saveBuffer[pos++] = 7;
				} else if (map == 1) {
					spriteMasks[map][level] = 5;
					saveBuffer[pos++] = 5;
				} else {
					spriteMasks[map][level] = 4;
					saveBuffer[pos++] = 4;
				}
			}
		}

		for (int item = 0; item < 8; item++) {
			inputBuffer[item] = -2;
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
		if (inputBuffer[index] == -2) {
			inputBuffer[index] = -1;
		}
		saveRecordStore();
	}

	public static final void resetStage(int map, int levelIndex) {
		levelStars[map][levelIndex][0] = 0;
		for (int item = 0; item < (phase > 8 ? 8 : phase); item++) {
			levelStars[map][levelIndex][item + 1] = 0;
		}
		setStageDefault(map, levelIndex);
	}

	public static final void clearStageCounters(int map, int levelIndex) {
		// Offset of a level's count byte is 5 + map*8*(1+n) + level*(1+n), with n = min(phase, 8).
		// With phase 3, map 1 and level 2 give 5 + 32 + 8 = 45. Levels whose stored count has
		// reached n are left untouched.
		if (saveBuffer != null && saveBuffer[5 + map * 8 * (1 + (phase > 8 ? 8 : phase)) + levelIndex * (1 + (phase > 8 ? 8 : phase))] < (phase > 8 ? 8 : phase)) {
			saveBuffer[5 + map * 8 * (1 + (phase > 8 ? 8 : phase)) + levelIndex * (1 + (phase > 8 ? 8 : phase))] = 0;
			for (int item = 0; item < (phase > 8 ? 8 : phase); item++) {
				saveBuffer[5 + map * 8 * (1 + (phase > 8 ? 8 : phase)) + levelIndex * (1 + (phase > 8 ? 8 : phase)) + item + 1] = 0;
			}
		}
	}

	public static final void recordStageHit(int subIndex, int levelIndex, int actionIndex, int result) {
		if (result == 1) {
			levelStars[currentSlot][levelIndex][0]++;
			levelStars[currentSlot][levelIndex][actionIndex + 1] = 1;
			// audioData[2] uses 9 entries per level, which is one more than the cap of 8 per
			// level.
			markScoreUnlocked(audioData[2][levelIndex * 9 + actionIndex] & 0xFF);
		}

		// A level counts as complete once its count reaches min(phase, 8). Completing it opens the
		// next level (levels 0 to 7) and puts its mask back to the map default.
		if (levelStars[currentSlot][levelIndex][0] >= (phase > 8 ? 8 : phase)) {
			if (levelIndex < 7) {
				markStageUnlocked(currentSlot, levelIndex + 1);
			}
			setStageDefault(currentSlot, levelIndex);
		} else {
			spriteMasks[currentSlot][levelIndex] = (byte) subIndex;
		}

		// Completing the last level of the current map turns soundOn on.
		if (levelStars[currentSlot][7][0] >= (phase > 8 ? 8 : phase)) {
			soundOn = true;
		}
		saveRecordStore();
	}

	public static final void setStageDefault(int map, int levelIndex) {
		if (map == 0) {
			spriteMasks[map][levelIndex] = 7;
		} else if (map == 1) {
			spriteMasks[map][levelIndex] = 5;
		} else {
			spriteMasks[map][levelIndex] = 4;
		}
	}

	public static final void markStageUnlocked(int map, int levelIndex) {
		if (levelStars[map][levelIndex][0] == -2) {
			levelStars[map][levelIndex][0] = -1;
			setStageDefault(map, levelIndex);
		}
	}

	public static final void saveRecordStore() {
		byte[] data = new byte[3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5];
		writeSaveData(data);

		try {
			RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, 3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5);
			} else {
				// The store holds one record. The first record added to a new RecordStore gets ID
				// 1.
				recordStore.setRecord(1, data, 0, 3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5);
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
				// A record of a different length, for example after phase changed, is not read but
				// replaced with fresh defaults.
				if (data.length != 3 * (1 + (phase > 8 ? 8 : phase)) * 8 + 24 + 8 + 24 + 5) {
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

    // The runtime: the off-screen buffer every screen draws into, the frame loop, the keys and the
    // screen queue (actionQueue[currentSlot2] is the running screen).
    static Image bufferImage;
    static int pendingKeys;

    GameCanvas() {
        setFullScreenMode(true);
        bufferImage = Image.createImage(176, 220);
        backBuffer = screenGraphics = bufferImage.getGraphics();
    }

    public void run() {
        actionQueue = new int[16];
        queueTail = -1;
        pushAction(0);
        pushAction(1);
        callScreen(0, 0);
        while (GloftHAMA.gameCanvas == this) {
            long start = System.currentTimeMillis();
            if (isBuffered) {
                switchScreen();
            }
            synchronized (GameCanvas.class) {
                keyState = pendingKeys;
                keyState2 = keysReleased | pendingKeys;
                pendingKeys = 0;
            }
            callScreen(actionQueue[currentSlot2], 1);
            callScreen(actionQueue[currentSlot2], 2);
            bufferOffsetY++;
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
            keysReleased |= mask;
            pendingKeys |= mask;
        }
    }

    protected void keyReleased(int code) {
        int mask = keyMask(code);
        synchronized (GameCanvas.class) {
            keysReleased &= ~mask;
        }
    }

    public static final void pushAction(int id) {
        actionQueue[++queueTail] = id;
    }

    public static final void markQueueDirty() {
        isBuffered = true;
    }

    // Leaves the running screen and enters the next queued one; entering a game starts its round.
    static final void switchScreen() {
        isBuffered = false;
        if (queueTail <= currentSlot2) {
            return;
        }
        callScreen(actionQueue[currentSlot2], 3);
        queueTail -= currentSlot2 + 1;
        System.arraycopy(actionQueue, currentSlot2 + 1, actionQueue, 0, queueTail + 1);
        currentSlot2 = 0;
        callScreen(actionQueue[0], 0);
        if (actionQueue[0] >= 5 && actionQueue[0] <= 16 || actionQueue[0] == 51) {
            commitState();
        }
        forceDraw = true;
    }

    public static final void prepareRound(int step) {
        callScreen(actionQueue[currentSlot2], step);
    }

    static final void callScreen(int id, int step) {
        switch (id) {
        }
    }
}
