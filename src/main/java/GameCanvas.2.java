import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose static state drives the menus, the screen transition and the round phases stepped
 * by updatePhase.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static Random random = new Random();
    static int goalLimit;
    static int extraLimit;
    public static Graphics screenGraphics;
    public static int modeValue;
    public static int stepValue;
    public static int posX;
    public static int posY;
    public static int offsetX;
    public static int offsetY;
    public static boolean running;
    public static boolean visible;
    public static long startTime;
    public static int[] keyCodes;
    public static boolean loaded;
    public static int[] colorTable;
    public static Sprite[] sprites;
    public static String[] texts;
    public static int nextState;
    public static int nextSubState;
    public static boolean stateReady;
    public static int playMode;
    public static boolean altBackground;
    public static boolean viewShiftEnabled;
    public static int stageIndex;
    public static int stageParam;
    public static int selectedGame;
    public static boolean loadPending;
    /**
     * Element 0 of a rule is 1 when the highest score is kept and 2 when the lowest is kept.
     */
    public static int[][] gameRules;
    public static boolean resumePending;
    public static byte currentWorld;
    public static int[] menuActions;
    public static int[] menuItemTypes;
    public static String[] menuLabels;
    public static int menuSelection;
    public static int menuCount;
    /**
     * With 0, or a value not below menuCount, every entry is shown; otherwise the list scrolls.
     */
    public static int menuVisibleCount;
    public static int menuScroll;
    public static int menuNormalColor;
    public static int menuSelectedColor;
    public static boolean stateChanged;
    public static int backgroundType;
    public static int firstIconX;
    public static int firstIconY;
    public static int secondIconX;
    public static int secondIconY;
    static int revealFrames;
    static int revealLength;
    public static boolean transitionActive;
    public static boolean transitionClosing;
    public static long lastTickTime;
    public static boolean outroPending;
    public static byte returnSubState;
    public static int previousPhase;
    public static int phase;
    public static int delayTimer;
    public static int phaseTimer;
    public static int returnScreen;
    public static int retryCount;
    public static int resultScore;
    public static boolean recordDisabled;
    public static boolean hintVisible;
    public static boolean stageCleared;
    public static byte resultKind;
    /**
     * 1, 2 or 3; read by phase 18 once the opening half of the transition ends.
     */
    public static byte transitionTarget;
    public static boolean menuRebuild;
    public static boolean optionsMenuOpen;
    public static boolean quitMenuOpen;
    public static boolean toggleMenuOpen;
    public static boolean extraMenuOpen;
    public static boolean helpOpen;
    public static boolean reportResult;
    public static boolean gameOver;
    public static boolean paused;
    public static boolean countdownElapsed;
    public static long countdownStart;
    public static long pauseStartTime;
    public static boolean introSoundPending;
    public static int[] fxAnimIds;
    public static int[] fxX;
    public static int[] fxY;
    public static int[] fxState;
    public static int[] fxVariant;
    public static int[] fxFrame;
    public static long clockNow;
    public static byte firstIconState;
    public static byte secondIconState;
    public static byte highestWorld;
    /**
     * A negative entry counts as no record yet.
     */
    public static short[] bestScores;
    /**
     * Indexed by world and stage; element 0 is compared with goalLimit capped at 8.
     */
    public static byte[][][] stageProgress;
    public static byte bonusUnlocked;
    public static int pendingMusic;
    public static int currentScreen;
    public static int currentMusic;
    public static int resumeMusic;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int controlScheme;
    public static int frameCount;
    public static int menuStyleIndex;
    public static int[] menuStyles;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysRepeated;
    public static boolean menuJustOpened;
    public static boolean redrawAllMenu;
    public static int pauseDelay;

    // Types the menu labels out a couple of characters per frame; returns false once the reveal is over.
    public static final boolean drawMenuReveal(Graphics graphics, Sprite font, int centerX, int centerY, int lineHeight) {
        // revealFrames is reset whenever a visible label is still partial and grows by one for
        // each complete label. The reveal therefore ends on the call after one where every visible
        // label was drawn in full. Example: with labels of 5 and 3 characters and revealLength
        // starting at 0, calls at 0, 2, 4 and 6 return true and the next call returns false.
        int visibleCount = menuCount;
        if (menuVisibleCount > 0 && menuVisibleCount < menuCount) {
            visibleCount = menuVisibleCount;
        }
        if (revealFrames >= visibleCount) {
            return false;
        }
        // Centres the visible lines on centerY. With 3 lines of height 20 the offsets are -20, 0
        // and 20.
        int lineY = -(visibleCount - 1) * lineHeight / 2;
        for (int index = menuScroll; index < menuScroll + visibleCount; index++) {
            int savedPalette = font.getPalette();
            // Types 5 and 6 use palette 2; the saved palette is restored after each line.
            if (menuItemTypes[index] == 5) {
                font.setPalette(2);
            }
            if (menuItemTypes[index] == 6) {
                font.setPalette(2);
            }
            if (revealLength < menuLabels[index].length()) {
                font.measure(menuLabels[index]);
                // The full label is measured first so the growing prefix starts at the left edge
                // the centred full label will occupy, and the text does not shift as it grows.
                font.drawString(graphics, menuLabels[index].substring(0, revealLength), centerX - Sprite.textWidth / 2, centerY + lineY, 6);
                revealFrames = 0;
            } else {
                revealFrames++;
                font.drawString(graphics, menuLabels[index], centerX, centerY + lineY, 3);
                if (menuItemTypes[index] == 5 && firstIconState == 0) {
                    // The badge sits 15 px right of the measured label and is drawn only while its
                    // state is 0.
                    firstIconX = centerX + Sprite.textWidth / 2 + 15;
                    firstIconY = centerY + lineY;
                    sprites[18].drawAnimation(graphics, 396, firstIconX, firstIconY, 0, 0, 0);
                    sprites[18].updateAnimation(396, paused);
                }
                if (menuItemTypes[index] == 6 && secondIconState == 0) {
                    secondIconX = centerX + Sprite.textWidth / 2 + 15;
                    secondIconY = centerY + lineY;
                    sprites[18].drawAnimation(graphics, 395, secondIconX, secondIconY, 0, 0, 0);
                    sprites[18].updateAnimation(395, paused);
                }
                if (menuItemTypes[index] == 1) {
                    // Types 1, 2 and 3 get a marker frame 18 px left of the label.
                    sprites[19].drawFrame(graphics, 26, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (menuItemTypes[index] == 2) {
                    sprites[19].drawFrame(graphics, 28, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (menuItemTypes[index] == 3) {
                    sprites[19].drawFrame(graphics, 27, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                }
            }
            lineY += lineHeight;
            font.setPalette(savedPalette);
        }
        revealLength += 2;
        return true;
    }

    public static final void drawMenu(Graphics graphics, Sprite font, int centerX, int centerY, int lineHeight) {
        // Nothing else is drawn while the labels are still being revealed.
        if (GameCanvas.drawMenuReveal(graphics, font, centerX, centerY, lineHeight)) {
            return;
        }
        int savedPalette = font.getPalette();
        int visibleCount = menuCount;
        if (menuVisibleCount > 0 && menuVisibleCount < menuCount) {
            visibleCount = menuVisibleCount;
        }
        int lineY = -(visibleCount - 1) * lineHeight / 2;
        if (menuVisibleCount > 0 && menuVisibleCount < menuCount) {
            // scroll arrows above and below the visible entries
            int arrowX = centerX;
            int topArrowY = centerY + lineY - lineHeight;
            int arrowPadX = 0;
            int arrowPadY = 0;
            // Each arrow's small box is repainted with the background before the triangle is
            // drawn, erasing the arrow from the previous frame.
            graphics.setClip(arrowX - 2 - 2, topArrowY - 2 - 2, 8, 10);
            GameCanvas.drawBackground(graphics);
            graphics.setColor(0);
            // bounce is 2 px on frames 4 to 7 of every 8. The top arrow moves down and the bottom
            // arrow up, both toward the list.
            int bounce = frameCount % 8 > 3 ? 2 : 0;
            graphics.fillTriangle(arrowX, topArrowY - 2 + bounce, arrowX - 2, topArrowY + 2 + bounce, arrowX + 2, topArrowY + 2 + bounce);
            // lineY is negative here, so this mirrors the top arrow one line below the last
            // visible entry.
            int bottomArrowY = centerY - lineY + lineHeight;
            graphics.setClip(arrowX - 2 - 2, bottomArrowY - 2 - bounce - 2, 8, 4 + bounce + 4);
            GameCanvas.drawBackground(graphics);
            int bottomBounce = frameCount % 8 > 3 ? bounce : 0;
            graphics.setColor(0);
            graphics.fillTriangle(arrowX, bottomArrowY + 2 - bottomBounce, arrowX - 2, bottomArrowY - 2 - bottomBounce, arrowX + 2, bottomArrowY - 2 - bottomBounce);
            // 176 x 220 is the full-screen clip restored after every partial redraw.
            graphics.setClip(0, 0, 176, 220);
        }
        if (redrawAllMenu) {
            for (int index = menuScroll; index < menuScroll + visibleCount; index++) {
                font.measure(menuLabels[index]);
                if (index == menuSelection) {
                    font.setPalette(menuSelectedColor);
                } else if (menuItemTypes[index] != 5 && menuItemTypes[index] != 6) {
                    font.setPalette(menuNormalColor);
                } else {
                    font.setPalette(2);
                }
                if (index == menuSelection) {
                    font.drawHighlightedString(graphics, menuLabels[index], centerX, centerY + lineY, 3);
                } else {
                    font.drawString(graphics, menuLabels[index], centerX, centerY + lineY, 3);
                }
                if (menuItemTypes[index] == 1) {
                    sprites[19].drawFrame(graphics, 26, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (menuItemTypes[index] == 2) {
                    sprites[19].drawFrame(graphics, 28, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                } else if (menuItemTypes[index] == 3) {
                    sprites[19].drawFrame(graphics, 27, centerX - Sprite.textWidth / 2 - 18, centerY + lineY, 0, 0, 0);
                }
                lineY += lineHeight;
            }
        } else {
            // only the selected entry is redrawn
            font.measure(menuLabels[menuSelection]);
            // Offset of the selected line from centerY, counted from the first visible entry at
            // menuScroll.
            int selectedY = lineY + (menuSelection - menuScroll) * lineHeight;
            font.setPalette(menuSelectedColor);
            // Style 2 clears the full screen width for the selected line; other styles clear only
            // the measured label width. In both, the strip is lineHeight + 5 high and centred on
            // the line.
            if (menuStyles[menuStyleIndex] == 2) {
                graphics.setClip(0, centerY + selectedY - (lineHeight + 5 >> 1), 176, lineHeight + 5);
            } else {
                graphics.setClip(centerX - (Sprite.textWidth >> 1), centerY + selectedY - (lineHeight + 5 >> 1), Sprite.textWidth, lineHeight + 5);
            }
            GameCanvas.drawBackground(graphics);
            font.drawHighlightedString(graphics, menuLabels[menuSelection], centerX, centerY + selectedY, 3);
            graphics.setClip(0, 0, 176, 220);
            if (menuStyles[menuStyleIndex] == 2) {
                int iconLineY = -(visibleCount - 1) * lineHeight / 2;
                // In style 2 the badge icons of entries 5 and 6 are repainted each frame over a 29
                // x 11 box so their animations advance.
                for (int index = menuScroll; index < menuScroll + visibleCount; index++) {
                    if (menuItemTypes[index] == 5 && InputState.isFirstBadgeEnabled() && firstIconState == 0) {
                        font.measure(menuLabels[index]);
                        firstIconX = centerX + Sprite.textWidth / 2 + 15;
                        firstIconY = centerY + iconLineY;
                        graphics.setClip(firstIconX, firstIconY - 5, 29, 11);
                        GameCanvas.drawBackground(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[18].drawAnimation(graphics, 396, firstIconX, firstIconY, 0, 0, 0);
                        sprites[18].updateAnimation(396, paused);
                    }
                    if (menuItemTypes[index] == 6 && InputState.isSecondBadgeEnabled() && secondIconState == 0) {
                        font.measure(menuLabels[index]);
                        secondIconX = centerX + Sprite.textWidth / 2 + 15;
                        secondIconY = centerY + iconLineY;
                        graphics.setClip(secondIconX, secondIconY - 5, 29, 11);
                        GameCanvas.drawBackground(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        sprites[18].drawAnimation(graphics, 395, secondIconX, secondIconY, 0, 0, 0);
                        sprites[18].updateAnimation(395, paused);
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

    public static final void drawBackground(Graphics graphics) {
        // (88, 110) is the centre of the 176 x 220 screen. While paused, the pause frame replaces
        // every background.
        if (paused) {
            sprites[17].drawFrame(graphics, 93, 88, 110, 0, 0, 0);
            return;
        }
        if (backgroundType == 0) {
            if (altBackground) {
                sprites[62].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
                return;
            }
            sprites[19].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
            return;
        }
        if (backgroundType == 2) {
            sprites[19].drawFrame(graphics, 18, 88, 110, 0, 0, 0);
            return;
        }
        // A backgroundType other than 0, 1 or 2 draws nothing.
        if (backgroundType == 1) {
            sprites[19].drawFrame(graphics, 1, 88, 110, 0, 0, 0);
        }
    }

    /**
     * Always draws the same frame as backgroundType 1; the parameters are not used.
     */
    public static final void drawPlainBackground(Graphics graphics, int n2, int n3, boolean bl2) {
        sprites[19].drawFrame(graphics, 1, 88, 110, 0, 0, 0);
    }

    public static final void drawTransition(Graphics graphics) {
        sprites[19].drawAnimation(graphics, 382, 0, 0, 0, 0, 0);
        sprites[19].updateAnimation(382, paused);
    }

    /**
     * Starts the opening half (mode 0) of animation 382; updatePhase starts the closing half.
     */
    public static final void startTransition() {
        transitionActive = true;
        transitionClosing = false;
        sprites[19].startAnimation(382, 0, false);
    }

    public static final void updatePhase() {
        if (transitionActive) {
            if (transitionClosing) {
                if (sprites[19].isAnimationFinished(382)) {
                    transitionActive = false;
                }
            } else if (sprites[19].isAnimationFinished(382)) {
                // The opening half of animation 382 has finished. Phase 18 runs once between the
                // two halves to act on transitionTarget, and transitionActive stays true until the
                // closing half (mode 1) ends.
                phase = 18;
                sprites[19].startAnimation(382, 1, false);
                transitionClosing = true;
            }
        }
        switch (phase) {
            case 7:
                Sprite.applyMode(sprites[19], 0);
                if (hintVisible) {
                    setSoftKeys(2, 3);
                } else {
                    setSoftKeys(2, -1);
                }
                if (clockNow - countdownStart >= 6L) {
                    countdownElapsed = true;
                }
                // The intro sound plays once when animation 388 ends. Music and play (phase 9)
                // start only after 387 has also ended.
                if (outroPending && sprites[17].isAnimationFinished(388)) {
                    countdownElapsed = false;
                    if (introSoundPending) {
                        playSound(12, 0);
                        introSoundPending = false;
                    }
                    if (sprites[17].isAnimationFinished(387)) {
                        playMusic(pendingMusic);
                        resumeMusic = pendingMusic;
                        // pendingMusic is cleared so it is not started again, while resumeMusic
                        // keeps it for later.
                        pendingMusic = -1;
                        phase = 9;
                        outroPending = false;
                    }
                }
                break;
            case 8:
                // Gaps of 500 ms or more between ticks are not deducted, so a long stall does not
                // use up the delay.
                if (delayTimer >= 0 && System.currentTimeMillis() - lastTickTime < 500L) {
                    delayTimer -= (int) (System.currentTimeMillis() - lastTickTime);
                    if (delayTimer < 0) {
                        delayTimer = 0;
                        phase = 9;
                        // Input is cleared when the delay ends so keys pressed during it are not
                        // acted on in phase 9.
                        keysHeld = 0;
                        keysReleased = 0;
                        keysPressed = 0;
                        keysRepeated = 0;
                    }
                }
                break;
            case 9:
                lastTickTime = System.currentTimeMillis();
                if (viewShiftEnabled) {
                    // The break keeps both shifts from happening in the same frame.
                    if ((keysPressed & 0x800) != 0) {
                        shiftView(true);
                        break;
                    }
                    if ((keysPressed & 0x400) != 0) {
                        shiftView(false);
                    }
                }
                break;
            case 10:
                phaseTimer -= (int) (System.currentTimeMillis() - lastTickTime);
                // The transitionActive check keeps an expired timer from restarting the transition
                // every frame.
                if (phaseTimer < 0 && !transitionActive) {
                    transitionTarget = 1;
                    startTransition();
                }
                break;
            case 16:
                phaseTimer -= (int) (System.currentTimeMillis() - lastTickTime);
                if (phaseTimer < 0 && !transitionActive) {
                    // finishRound runs once, just before the transition to target 2 starts.
                    finishRound();
                    transitionTarget = 2;
                    startTransition();
                }
                break;
            case 17:
                // pause menu
                if (currentScreen != 11 && currentScreen != 14) {
                    // Audio is paused on every pause-menu frame except on screens 11 and 14.
                    pauseAudio();
                }
                // 0x41020 is the confirm set, 0x2000 back, 0x20100 previous and 0x4004 next.
                // Phases 22 and 23 use the same masks.
                if ((keysPressed & 0x41020) != 0) {
                    redrawAllMenu = true;
                    // Action ids come from the menu built by addMenuItem. The top pause menu uses
                    // 0, 2, 5, 6 and 9; its sub-menus use 3, 14, 7, 8, 10 and 11.
                    switch (menuActions[menuSelection]) {
                        case 0:
                            resumeGame();
                            break;
                        case 2:
                            resetMenu(-1, 1, 0);
                            addMenuItem(soundEnabled ? texts[37] : texts[38], 3, true);
                            addMenuItem(vibrationEnabled ? texts[39] : texts[40], 14, true);
                            optionsMenuOpen = true;
                            break;
                        case 3:
                            soundEnabled = !soundEnabled;
                            playSound(11, 0);
                            menuLabels[menuSelection] = soundEnabled ? texts[37] : texts[38];
                            break;
                        case 5:
                            if (!helpOpen) {
                                helpOpen = true;
                                setSoftKeys(-1, 1);
                                menuJustOpened = true;
                            }
                            break;
                        case 6:
                            resetMenu(-1, 1, 0);
                            addMenuItem(texts[46], 7, true);
                            addMenuItem(texts[47], 8, true);
                            // The quit prompt opens on its second entry, action 8, which only
                            // closes the prompt, so a single confirm press does not leave the
                            // game.
                            menuSelection = 1;
                            quitMenuOpen = true;
                            break;
                        case 7:
                            {
                                pauseStartTime = 0L;
                                delayTimer = 0;
                                if (resumePending) {
                                    resumePending = false;
                                }
                                nextState = 2;
                                stateReady = false;
                                nextSubState = returnSubState;
                                queueLoad(0);
                                queueLoad(2);
                                stateChanged = true;
                                startLoading();
                                break;
                            }
                        case 8:
                            quitMenuOpen = false;
                            menuRebuild = true;
                            break;
                        case 9:
                            resetMenu(-1, 1, 0);
                            addMenuItem(texts[46], 10, true);
                            addMenuItem(texts[47], 11, true);
                            // Opens on action 11, which only closes this prompt without flipping
                            // controlScheme.
                            menuSelection = 1;
                            toggleMenuOpen = true;
                            break;
                        case 10:
                            // Flips only bit 0 of controlScheme.
                            controlScheme ^= 1;
                            break;
                        case 11:
                            toggleMenuOpen = false;
                            menuRebuild = true;
                            break;
                        case 14:
                            vibrationEnabled = !vibrationEnabled;
                            if (vibrationEnabled) {
                                playSound(11, 0);
                            }
                            menuLabels[menuSelection] = vibrationEnabled ? texts[39] : texts[40];
                            break;
                        default:
                            break;
                    }
                } else if ((keysPressed & 0x2000) != 0) {
                    redrawAllMenu = true;
                    // Back closes whichever sub-menu is open; with none open it resumes the game.
                    if (optionsMenuOpen) {
                        optionsMenuOpen = false;
                        menuRebuild = true;
                    } else if (helpOpen) {
                        helpOpen = false;
                        menuRebuild = true;
                        setSoftKeys(0, 1);
                    } else if (quitMenuOpen) {
                        quitMenuOpen = false;
                        menuRebuild = true;
                    } else if (toggleMenuOpen) {
                        toggleMenuOpen = false;
                        menuRebuild = true;
                    } else {
                        resumeGame();
                    }
                } else if ((keysPressed & 0x20100) != 0 && !helpOpen) {
                    menuPrevious();
                } else if ((keysPressed & 0x4004) != 0 && !helpOpen) {
                    menuNext();
                }
                // Input is cleared after every pause-menu frame so one press acts only once.
                keysHeld = 0;
                keysReleased = 0;
                keysPressed = 0;
                keysRepeated = 0;
                keysReleased = 0;
                keysHeld = 0;
                break;
            case 18:
                if (transitionTarget == 1) {
                    if (playMode == 4) {
                        nextState = 2;
                        stateReady = false;
                        nextSubState = returnSubState;
                        queueLoad(0);
                        queueLoad(2);
                        stateChanged = true;
                        startLoading();
                        break;
                    }
                    if (playMode == 3) {
                        setSoftKeys(0, -1);
                        System.out.println(new StringBuffer().append("game_selectedGame").append(selectedGame).toString());
                        System.out.println(new StringBuffer().append("update?")
                                .append(gameRules[gameRuleIndex(selectedGame)][0] == 1 && bestScores[selectedGame] < resultScore || gameRules[gameRuleIndex(selectedGame)][0] == 2 && bestScores[selectedGame] > resultScore
                                || bestScores[selectedGame] < 0).toString());
                        // Rule type 1 keeps the highest score and 2 the lowest. A negative best
                        // score is always replaced unless recordDisabled is set.
                        if (!recordDisabled && (gameRules[gameRuleIndex(selectedGame)][0] == 1 && bestScores[selectedGame] < resultScore || gameRules[gameRuleIndex(selectedGame)][0] == 2 && bestScores[selectedGame] > resultScore || bestScores[selectedGame] < 0)) {
                            // Stored as a short, so a score beyond the short range wraps.
                            bestScores[selectedGame] = (short) resultScore;
                            backgroundType = 1;
                            phase = 22;
                            break;
                        }
                        backgroundType = 1;
                        resetMenu(-1, 1, 0);
                        addMenuItem(texts[46], 14, true);
                        addMenuItem(texts[47], 15, true);
                        menuSelection = 0;
                        phase = 23;
                        redrawAllMenu = true;
                        break;
                    }
                    if (playMode == 2) {
                        retryCount++;
                        loadPending = true;
                        queueLoad(72);
                        startLoading();
                        break;
                    }
                    if (playMode == 0) {
                        if (reportResult) {
                            recordResult(resultKind, stageIndex, stageParam, 1);
                        }
                        if (gameOver) {
                            setSoftKeys(-1, 3);
                            phase = 19;
                            sprites[2].setPalette(1);
                            showMessage(texts[229], 176, 220, 0, 0);
                            updateMessage(3);
                            break;
                        }
                        // The goal is goalLimit capped at 8.
                        if (stageProgress[currentWorld][stageIndex][0] >= (goalLimit > 8 ? 8 : goalLimit)) {
                            phase = 19;
                            setSoftKeys(-1, 3);
                            int animId = 381;
                            // Five effects start at the bottom edge 29 px apart (x from 29 to
                            // 145), with animation ids 381 down to 377.
                            for (int i = 0; i < 5; i++) {
                                fxAnimIds[i] = animId--;
                                fxX[i] = 29 * (i + 1);
                                fxY[i] = 220;
                                fxState[i] = 0;
                                // Masking the sign bit keeps the remainder non-negative, giving a
                                // variant of 0, 1 or 2. Frames 3 to 5 loop while rising, and
                                // frames 0 to 2 are the burst started in phase 19.
                                fxVariant[i] = (random.nextInt() & 0x7fffffff) % 3 + 0;
                                fxFrame[i] = 3 + fxVariant[i];
                                sprites[6].startAnimation(fxAnimIds[i], fxFrame[i], true);
                            }
                            sprites[2].setPalette(1);
                            showMessage(texts[228], 176, 220, 0, 0);
                            updateMessage(3);
                            playSound(4, 0);
                            break;
                        }
                        phase = 20;
                        loadPending = true;
                        queueLoad(72);
                        startLoading();
                        break;
                    }
                    if (playMode == 1) {
                        phase = 20;
                        loadPending = true;
                        queueLoad(72);
                        startLoading();
                    }
                    break;
                }
                if (transitionTarget == 2) {
                    if (playMode == 3) {
                        setSoftKeys(0, -1);
                        System.out.println(new StringBuffer().append("update?")
                                .append(gameRules[gameRuleIndex(selectedGame)][0] == 1 && bestScores[selectedGame] < resultScore || gameRules[gameRuleIndex(selectedGame)][0] == 2 && bestScores[selectedGame] > resultScore
                                || bestScores[selectedGame] < 0).toString());
                        if (!recordDisabled && (gameRules[gameRuleIndex(selectedGame)][0] == 1 && bestScores[selectedGame] < resultScore || gameRules[gameRuleIndex(selectedGame)][0] == 2 && bestScores[selectedGame] > resultScore || bestScores[selectedGame] < 0)) {
                            bestScores[selectedGame] = (short) resultScore;
                            backgroundType = 1;
                            phase = 22;
                            break;
                        }
                        backgroundType = 1;
                        resetMenu(-1, 1, 0);
                        addMenuItem(texts[46], 14, true);
                        addMenuItem(texts[47], 15, true);
                        menuSelection = 0;
                        phase = 23;
                        redrawAllMenu = true;
                        break;
                    }
                    // Modes other than 0 to 3 replay the round at once without loading.
                    if (playMode != 0 && playMode != 1) {
                        if (playMode == 2) {
                            loadPending = true;
                            queueLoad(72);
                            startLoading();
                            break;
                        }
                        keysHeld = 0;
                        keysReleased = 0;
                        keysPressed = 0;
                        keysRepeated = 0;
                        prepareRound(0);
                        sprites[17].startAnimation(388, 15, false);
                        sprites[17].startAnimation(387, 16, false);
                        introSoundPending = true;
                        phase = 7;
                        break;
                    }
                    if (playMode == 0) {
                        // Mode 0 reports here with a final argument of 0, against 1 when
                        // transitionTarget is 1.
                        recordResult(resultKind, stageIndex, stageParam, 0);
                    }
                    loadPending = true;
                    queueLoad(72);
                    startLoading();
                    break;
                }
                if (transitionTarget == 3) {
                    setSoftKeys(-1, -1);
                    sprites[17].startAnimation(388, 15, false);
                    sprites[17].startAnimation(387, 16, false);
                    introSoundPending = true;
                    phase = 20;
                    // Only modes 0 and 1 load returnScreen; other modes go on to phase 20 without
                    // loading.
                    if (playMode != 1 && playMode != 0) {
                        break;
                    }
                    queueLoad(returnScreen);
                    startLoading();
                }
                break;
            case 19:
                {
                    // effects rising over the stage result message
                    if (!gameOver) {
                        for (int i = 0; i < 5; i++) {
                            if (fxState[i] == 0) {
                                // Effects rise 12 px per frame. Once above y 55 they play the
                                // burst once, then restart at the bottom on their looping frame.
                                fxY[i] -= 12;
                                if (fxY[i] < 55) {
                                    fxState[i] = 1;
                                    fxFrame[i] = 0 + fxVariant[i];
                                    sprites[6].startAnimation(fxAnimIds[i], fxFrame[i], false);
                                }
                            } else if (sprites[6].isAnimationFinished(fxAnimIds[i])) {
                                fxState[i] = 0;
                                fxY[i] = 220;
                                fxFrame[i] = 3 + fxVariant[i];
                                sprites[6].startAnimation(fxAnimIds[i], fxFrame[i], true);
                            }
                        }
                    }
                    // Leaves this phase only when updateMessage(3) returns true or back (0x2000)
                    // is pressed.
                    if (!updateMessage(3) && (keysPressed & 0x2000) == 0) {
                        break;
                    }
                    if (gameOver) {
                        if (playMode == 0) {
                            // Loss, record and result are applied before the save, so the saved
                            // state includes them.
                            applyStageLoss(currentWorld, stageIndex);
                            updateStageRecord(currentWorld, stageIndex);
                            recordResult(7, stageIndex, stageParam, 0);
                            saveStageState(currentWorld, stageIndex);
                        }
                        nextState = 3;
                        stateReady = false;
                        nextSubState = returnSubState;
                        queueLoad(0);
                        queueLoad(62);
                    } else {
                        if (playMode == 0) {
                            recordResult(0, stageIndex, stageParam, 0);
                            stageCleared = true;
                            // When stage 7 of the current world reaches the goal, highestWorld is
                            // raised to the current world, and in world 1 bonusUnlocked is set
                            // once.
                            if (stageProgress[currentWorld][7][0] >= (goalLimit > 8 ? 8 : goalLimit)) {
                                if (highestWorld < currentWorld) {
                                    highestWorld = currentWorld;
                                }
                                if (bonusUnlocked == 0 && currentWorld == 1) {
                                    bonusUnlocked = 1;
                                }
                            }
                            saveProgress();
                        }
                        nextState = 3;
                        stateReady = false;
                        nextSubState = returnSubState;
                        queueLoad(0);
                        queueLoad(62);
                    }
                    startLoading();
                    break;
                }
            case 20:
                // Phase 20 lasts one frame: it restarts the intro animations and hands over to
                // phase 7.
                sprites[17].startAnimation(388, 15, false);
                sprites[17].startAnimation(387, 16, false);
                introSoundPending = true;
                phase = 7;
                break;
            case 22:
                phaseTimer -= (int) (System.currentTimeMillis() - lastTickTime);
                // Confirm is ignored while the closing half of the transition is still playing.
                if (!transitionActive && (keysPressed & 0x41020) != 0) {
                    resetMenu(-1, 1, 0);
                    addMenuItem(texts[46], 14, true);
                    addMenuItem(texts[47], 15, true);
                    menuSelection = 0;
                    phase = 23;
                    redrawAllMenu = true;
                }
                break;
            case 23:
                if ((keysPressed & 0x41020) != 0) {
                    // In this menu action 14 replays the round and any other action returns to
                    // state 2. The same ids mean something else in the pause menu.
                    if (menuActions[menuSelection] == 14) {
                        recordDisabled = false;
                        resultScore = 0;
                        keysHeld = 0;
                        keysReleased = 0;
                        keysPressed = 0;
                        keysRepeated = 0;
                        prepareRound(0);
                        sprites[17].startAnimation(388, 15, false);
                        sprites[17].startAnimation(387, 16, false);
                        introSoundPending = true;
                        phase = 7;
                        redrawAllMenu = true;
                        break;
                    }
                    nextState = 2;
                    stateReady = false;
                    nextSubState = returnSubState;
                    queueLoad(0);
                    queueLoad(75);
                    stateChanged = true;
                    startLoading();
                    break;
                }
                if ((keysPressed & 0x20100) != 0) {
                    menuPrevious();
                    break;
                }
                if ((keysPressed & 0x4004) != 0) {
                    menuNext();
                }
                break;
            default:
                break;
        }
        // Taken every frame, so the timers in phases 8, 10, 16 and 22 subtract only the time since
        // the previous frame.
        lastTickTime = System.currentTimeMillis();
        // open the pause menu unless the current phase must not be interrupted
        if ((keysPressed & 0x1000) != 0 && phase != 17 && phase != 16 && !transitionActive && phase != 11 && phase != 23 && phase != 22 && phase != 10
                && phase != 19) {
            pauseStartTime = System.currentTimeMillis();
            setSoftKeys(0, 1);
            // previousPhase keeps the phase that was interrupted.
            previousPhase = phase;
            phase = 17;
            redrawAllMenu = true;
            paused = true;
            sprites[19].startAnimation(392, 0, true);
            menuRebuild = true;
            menuJustOpened = true;
            // resumeMusic is overwritten only when music is playing, so pausing during silence
            // keeps the earlier value.
            if (isMusicPlaying(currentMusic)) {
                resumeMusic = currentMusic;
            }
            pauseAudio();
            // Cleared so the key that opened the pause menu does not also act inside it.
            keysHeld = 0;
            keysReleased = 0;
            keysPressed = 0;
            keysRepeated = 0;
            pauseDelay = 12;
        }
        // This runs after the pause check, so a pause menu opened this frame is built in the same
        // frame.
        if (menuRebuild) {
            // Building the top menu also clears every sub-menu flag.
            resetMenu(-1, 1, 0);
            addMenuItem(texts[35], 0, true);
            addMenuItem(texts[19], 2, true);
            addMenuItem(texts[23], 5, true);
            addMenuItem(texts[45], 6, true);
            addMenuItem(texts[25], 9, true);
            optionsMenuOpen = false;
            helpOpen = false;
            extraMenuOpen = false;
            quitMenuOpen = false;
            toggleMenuOpen = false;
            menuRebuild = false;
        }
    }
}
