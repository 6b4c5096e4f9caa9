import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   // Screen handlers are driven by a step: 0 = enter, 1 = update, 2 = draw, 3 = leave.
   public static final void runLogoScreen(int step) {
      // The logo's step 1 runs once the clock has moved at least 1 ms past entry, which in
      // practice is the first update after the screen is entered.
      if(step == 0) {
         startTime3 = System.currentTimeMillis();
         forceDraw = true;
      }

      if(step == 1 && System.currentTimeMillis() - startTime3 > 0L) {
         score2 = 2;
         nextScreen = 1;
         autoSave = false;
         cameraY = difficulty;
         pushAction(0);
         pushAction(4);
         pushAction(55);
         pushAction(2);
         markQueueDirty();
      }

      if(step == 2 && forceDraw) {
         backBuffer.setColor(16777215);
         backBuffer.fillRect(0, 0, 176, 220);
         sprites[60].drawFrame(backBuffer, 0, 88, 110, 0, 0, 0);
         forceDraw = false;
      }

      // Texts, buffers and the record store are loaded when the logo screen is left. InputState is
      // initialised last, with the 176x220 screen size.
      if(step == 3) {
         loadTexts();
         allocateBuffers();
         loadRecordStore();
         InputState.init(GloftHAMA.instance, GloftHAMA.display, 176, 220);
      }

   }

   public static final void runIntroScreen(int step) {
      if(step == 0) {
         state = new int[4];
         startTime3 = System.currentTimeMillis();
         // The line spacing is raised on entry and lowered on leave, so the two steps must stay
         // paired or sprite 2 keeps the extra spacing.
         ++sprites[2].lineSpacing;
         sprites[2].letterSpacing = 1;
         sprites[2].setPalette(1);
         setSelection(-1, -1);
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
         keyState = 0;
         keyState2 = 0;
         ++state[2];
      }

      if(step == 2 && forceDraw) {
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 176, 220);
         switch(state[0]) {
         case 0:
            sprites[61].drawFrame(backBuffer, 0, 88, 110, 0, 0, 0);
            break;
         case 1:
            sprites[61].drawFrame(backBuffer, 1, 88, 110, 0, 0, 0);
            break;
         case 2:
            sprites[2].drawWrappedText(backBuffer, labels[58], 88, 110, 156, -1, -1, 3, 0, true);
            break;
         case 3:
            sprites[2].drawWrappedText(backBuffer, labels[81], 88, 110, 156, -1, -1, 3, 0, true);
         }

         forceDraw = false;
      }

      if(step == 3) {
         --sprites[2].lineSpacing;
      }

   }

   public static final void runMainMenu2(int step) {
      if(step == 0) {
         state = new int[3];
         menuCounter = 0;
         animating = false;
         initMenu(7, 1, 0);
         if(activeMap != -1) {
            addMenuEntry(labels[11], 76, true);
         }

         addMenuEntry(labels[7], 70, true);
         if(hasSave) {
            addMenuEntry(labels[12], 71, true);
         }

         addMenuEntry(labels[13], 73, true);
         if(InputState.hasFirstOption()) {
            addMenuEntryKind(labels[21], 52, 5);
            sprites[18].initAnimation(396, 5, true);
         }

         if(InputState.hasSecondOption()) {
            sprites[18].initAnimation(395, 5, true);
         }

         if(InputState.hasSecondOption()) {
            addMenuEntryKind(labels[22], 78, 6);
         }

         addMenuEntry(labels[19], 57, true);
         addMenuEntry(labels[16], 58, true);
         addMenuEntry(labels[23], 50, true);
         addMenuEntry(labels[24], 54, true);
         addMenuEntry(labels[25], 56, true);
         if(autoRepeat) {
            state[0] = 0;
         } else {
            state[0] = 1;
         }

         if(exitPending) {
            playTrack(0, 0);
            exitPending = false;
         }

         // While autoRepeat is on, no entry is highlighted.
         setSelection(autoRepeat?-1:0, -1);
         needsRedraw = true;
         forceDraw = true;
         // Sprites 60 and 61 are only drawn by the logo and intro screens. Sprite 62 is kept while
         // autoRepeat is on.
         sprites[61] = null;
         sprites[60] = null;
         if(!autoRepeat) {
            sprites[62] = null;
         }
      }

      if(step == 1) {
         if(autoRepeat) {
            // "& ~0" tests whether any key bit is set at all.
            if((keyState & ~0) != 0) {
               nextScreen = 2;
               autoSave = false;
               cameraY = difficulty;
               loading = false;
               pushAction(0);
               exitPending = true;
               pushAction(2);
               markQueueDirty();
               sprites[0].setPalette(0);
               forceDraw = false;
            }
         } else if(state[0] == 0) {
            forceDraw = true;
            state[0] = 1;
            setSelection(0, -1);
         } else {
            // A six-key sequence toggles hasSave
            if((keyState & 64) != 0 && comboStep == 0 || (keyState & 128) != 0 && comboStep == 1 || (keyState & 8) != 0 && comboStep == 2 || (keyState & 64) != 0 && comboStep == 3 || (keyState & 128) != 0 && comboStep == 4 || (keyState & 8) != 0 && comboStep == 5) {
               ++comboStep;
               // The sixth matching key flips hasSave. Turning it on resets all 8 stages in both
               // slots and adds the labels[12] entry.
               if(comboStep == 6) {
                  hasSave = !hasSave;
                  if(hasSave) {
                     for(int stage = 0; stage < 8; ++stage) {
                        for(int slot = 0; slot < 2; ++slot) {
                           resetStage(slot, stage);
                        }
                     }
                  }

                  addMenuEntry(labels[12], 71, true);
                  pushAction(2);
                  markQueueDirty();
                  comboStep = 0;
               }
            } else if((keyState & ~0) != 0) {
               comboStep = 0;
            }

            // Each mask holds several key bits, so any one of them triggers the action.
            if((keyState & 131328) != 0) {
               scrollMenuDown();
            } else if((keyState & 16388) != 0) {
               scrollMenuUp();
            } else if((keyState & 266272) != 0) {
               playTrack(11, 0);
               if(itemIds[menuCursor] == 76) {
                  // Entry 76 is only added when activeMap != -1, so this index is in range. The
                  // last stage's value is compared with phase capped at 8.
                  if(levelStars[activeMap][7][0] < (phase > 8?8:phase)) {
                     canUpgrade = true;
                     attemptCount = 0;
                     currentSlot = activeMap;
                     currentLevel = 0;

                     // This picks the highest stage whose value is not -2, or stage 7 when hasSave
                     // is set. If no stage qualifies it stays at 0.
                     for(int stage = 7; stage >= 0; --stage) {
                        if(levelStars[currentSlot][stage][0] != -2 || hasSave) {
                           currentLevel = stage;
                           break;
                        }
                     }

                     // The menu id is overwritten before pushAction below, so the action pushed is
                     // the replacement. Because 76 is gone, the 70 and 71 checks that follow
                     // cannot also match on the same press.
                     itemIds[menuCursor] = 62;
                  } else {
                     canUpgrade = false;
                     attemptCount = 0;
                     itemIds[menuCursor] = 59;
                  }

                  nextScreen = 3;
                  autoSave = false;
                  cameraY = difficulty;
                  pushAction(0);
                  exitPending = true;
               }

               if(itemIds[menuCursor] == 70) {
                  canUpgrade = false;
                  attemptCount = 0;
                  if(activeMap != -1) {
                     canUse = true;
                     itemIds[menuCursor] = 64;
                  } else {
                     exitPending = true;
                     itemIds[menuCursor] = 59;
                  }
               } else if(itemIds[menuCursor] == 71) {
                  attemptCount = 4;
                  itemIds[menuCursor] = 59;
               }

               if(itemIds[menuCursor] == 52 || itemIds[menuCursor] == 78) {
                  stopPlayback();
                  exitPending = true;
               }

               pushAction(itemIds[menuCursor]);
               markQueueDirty();
            }
         }

         keyDown = 0;
         keyLast = 0;
         keyState = 0;
         keyState2 = 0;
         needsRedraw = true;
      }

      if(step == 2) {
         // The first draw after a key ends autoRepeat only clears the flag and draws nothing.
         if(nextScreen == 2 && autoRepeat) {
            autoRepeat = false;
            return;
         }

         if(forceDraw) {
            drawBackdrop(backBuffer);
            if(state[0] == 1) {
               drawTitle(backBuffer, labels[45]);
               drawMenuList(backBuffer, sprites[0], 88, 110, 20);
            }

            if(hasSave) {
               sprites[2].setPalette(1);
               sprites[2].drawString(backBuffer, labels[8], 16, 39, 20);
            }

            forceDraw = false;
            drawSelection(backBuffer, true);
         } else if(autoRepeat) {
            // With a null Graphics the call only measures height. The clip covers the text centred
            // on y 195 plus 2 px, so a height of 30 clips from y 180 with 32 rows.
            int textHeight = sprites[0].drawWrappedText((Graphics)null, labels[59], 0, 0, 176, -1, -1, 20, 1, true);
            backBuffer.setClip(0, 195 - (textHeight >> 1), 176, textHeight + 2);
            drawBackdrop(backBuffer);
            // The prompt is shown for 10 out of every 20 counts of bufferOffsetY, which makes it
            // blink.
            if(bufferOffsetY % 20 < 10) {
               sprites[0].setPalette(1);
               sprites[0].drawWrappedText(backBuffer, labels[59], 88, 195, 176, -1, -1, 3, 0, true);
            }

            backBuffer.setClip(0, 0, 176, 220);
         } else {
            drawMenuList(backBuffer, sprites[0], 88, 110, 20);
         }
      }

      if(step == 3) {
         state = null;
         clearMenu();
         Sprite.releaseCache();
      }

   }

   public static final void runUnitSelectScreen(int step) {
      if(step == 0) {
         state = new int[18];
         chosenCard = 0;
         state[4] = -1;

         for(int stage = 0; stage < 8; ++stage) {
            if(levelStars[currentSlot][stage][0] == -1) {
               state[4] = stage;
               sprites[22].initAnimation(384, 0, true);
               break;
            }
         }

         sprites[22].initAnimation(385, 2, true);
         markSelection(currentLevel);
         resetSelectState();
         requestSong(1);
         needsRedraw = true;
      }

      if(step == 1) {
         switch(state[2]) {
         case 4:
            // This check runs before the main switch, so it sees the key state of this update
            // before any state change.
            if(hasSave && (keyState & 2048) != 0 && attemptCount == 0 && levelStars[currentSlot][currentLevel][0] < (phase > 8?8:phase)) {
               updateStageRecord(selectedMode, currentLevel, levelStars[currentSlot][currentLevel][0], 1);
            }
         }

         int direction;
         switch(state[2]) {
         case 3:
            if((keyState & 266272) != 0) {
               state[2] = 4;
               markSelection(currentLevel);
               if(soundOn) {
                  if(InputState.hasFirstOption()) {
                     pushAction(53);
                     pushAction(52);
                  } else {
                     pushAction(2);
                  }

                  exitPending = true;
                  markQueueDirty();
                  stopPlayback();
                  soundOn = false;
               }
            }
            break;
         case 4:
            direction = -1;
            if((keyState & 16388) != 0) {
               direction = 2;
            } else if((keyState & 131328) != 0) {
               direction = 3;
            }

            if((keyState & 32784) != 0) {
               direction = 4;
            } else if((keyState & 65600) != 0) {
               direction = 5;
            } else if((keyState & 266272) != 0) {
               // Confirm rules depend on the mode. Mode 0 checks levelStars, mode 2 checks
               // inputBuffer, and mode 1 always accepts. A -2 entry blocks confirm unless hasSave
               // is set.
               if(attemptCount == 0 && (levelStars[currentSlot][currentLevel][0] != -2 || hasSave) || attemptCount == 2 && (inputBuffer[currentLevel] != -2 || hasSave) || attemptCount == 1) {
                  state[2] = 7;
                  // Each stage has its own text at label 233 + 13 * currentLevel, so level 2 uses
                  // label 259. The call with a null Graphics only measures the text, and the
                  // result is kept in state[5].
                  state[8] = 233 + 13 * currentLevel;
                  state[5] = sprites[2].drawWrappedText((Graphics)null, labels[state[8]], 0, 0, 80, -1, -1, 20, 3, true);
                  state[6] = 0;
                  state[7] = 0;
               }
            } else if((keyState & 8192) != 0) {
               stopPlayback();
               playTrack(10, 0);
               saveRecordStore();
               nextScreen = 2;
               autoSave = false;
               cameraY = difficulty;
               pushAction(0);
               // Which action follows the title push depends on canUpgrade and the mode.
               if(canUpgrade && attemptCount == 0) {
                  pushAction(2);
               } else {
                  pushAction(attemptCount == 2?73:2);
               }

               exitPending = true;
               System.out.println(new StringBuffer().append("menu_replayTitleSound").append(exitPending).toString());
               markQueueDirty();
            }

            if(direction >= 0) {
               // Neighbouring stage in the given direction, stored 1-based
               if(attemptCount == 0) {
                  // Each stage owns six 16-bit big-endian entries in audioData[3]. "<<" binds
                  // looser than "+", so the byte offset is (currentLevel * 6 + direction) * 2. For
                  // example, level 1 with direction 3 reads bytes 18 and 19. Entries 2 to 5 name
                  // the neighbour for each direction, and the "- 1" turns the stored 1-based
                  // number into a stage index.
                  int target = (short)((audioData[3][currentLevel * 6 + direction << 1] & 255) << 8 | audioData[3][(currentLevel * 6 + direction << 1) + 1] & 255) - 1;
                  // A neighbour equal to currentLevel means there is no move that way. A -2 entry
                  // blocks the move unless hasSave is set.
                  if(target != currentLevel && (levelStars[currentSlot][target][0] != -2 || hasSave)) {
                     currentLevel = target;
                     markSelection(currentLevel);
                  }
               } else if(attemptCount == 2) {
                  int target = (short)((audioData[3][currentLevel * 6 + direction << 1] & 255) << 8 | audioData[3][(currentLevel * 6 + direction << 1) + 1] & 255) - 1;
                  if(target != currentLevel && (inputBuffer[target] != -2 || hasSave)) {
                     currentLevel = target;
                     markSelection(currentLevel);
                  }
               } else if(attemptCount == 1) {
                  int target = (short)((audioData[3][currentLevel * 6 + direction << 1] & 255) << 8 | audioData[3][(currentLevel * 6 + direction << 1) + 1] & 255) - 1;
                  if(target != currentLevel) {
                     currentLevel = target;
                     markSelection(currentLevel);
                  }
               }
            }
            break;
         case 6:
            if(!advanceScroll(3) && (keyState & 262176) == 0) {
               break;
            }

            state[2] = 4;
            break;
         case 7:
            ++state[7];
            if((keyState & 266272) != 0 || state[7] > 70) {
               // The text pages three lines at a time through state[6]. Once the last page is
               // shown, a confirm key or more than 70 updates without input acts on the stage.
               if(state[6] + 3 < state[5]) {
                  state[6] += 3;
                  state[7] = 0;
                  break;
               }

               if(attemptCount == 0) {
                  // The value is compared against phase capped at 8. A stage already at or above
                  // that cap is reset and set to its defaults before it is opened.
                  if(levelStars[currentSlot][currentLevel][0] >= (phase > 8?8:phase)) {
                     resetStage(currentSlot, currentLevel);
                     setStageDefault(currentSlot, currentLevel);
                  }

                  // A stage whose value is neither -1 nor at the cap goes through action 72.
                  // Otherwise the stage is reset and play starts straight away.
                  if(levelStars[currentSlot][currentLevel][0] != -1 && levelStars[currentSlot][currentLevel][0] < (phase > 8?8:phase)) {
                     // audioData[2] holds 9 bytes per stage, and byte 8 is its difficulty. Level 3
                     // reads index 35.
                     difficulty = (byte)(audioData[2][currentLevel * 9 + 8] & 255);
                     confirmed = false;
                     pushAction(72);
                     markQueueDirty();
                  } else {
                     difficulty = (byte)(audioData[2][currentLevel * 9 + 8] & 255);
                     resetStage(currentSlot, currentLevel);
                     isFlashing = false;
                     actionType = 3;
                     screenId2 = 20;
                     fireHeld2 = true;
                     nextScreen = 4;
                     autoSave = true;
                     cameraY = currentLevel;
                     pushAction(0);
                     pushAction(51);
                     markQueueDirty();
                  }

                  activeMap = currentSlot;
               } else if(attemptCount == 2) {
                  stageProgress = 0;
                  difficulty = (byte)(audioData[2][currentLevel * 9 + 8] & 255);
                  confirmed = false;
                  pushAction(72);
                  markQueueDirty();
               } else if(attemptCount == 1) {
                  fireHeld2 = true;
                  isFlashing = false;
                  actionType = 3;
                  screenId2 = 20;
                  difficulty = (byte)(audioData[2][currentLevel * 9 + 8] & 255);
                  nextScreen = 4;
                  autoSave = true;
                  cameraY = difficulty;
                  pushAction(0);
                  pushAction(51);
                  markQueueDirty();
               }
            } else if((keyState & 8192) != 0) {
               state[2] = 4;
               // Cancelling the text rewinds this stage's sprite to frame 0 so it starts over next
               // time.
               Sprite.resetAnimation(sprites[shortTable[currentLevel]], 0);
            }
            break;
         case 8:
            if((keyState & 266272) != 0) {
               // A -2 entry marks the item seen and shows the state 3 notice before the list.
               if(inputBuffer[currentLevel] == -2) {
                  markItemSeen(currentLevel);
                  state[2] = 3;
                  break;
               }

               state[2] = 4;
               markSelection(currentLevel);
               if(soundOn) {
                  if(InputState.hasFirstOption()) {
                     pushAction(53);
                     pushAction(52);
                  } else {
                     pushAction(2);
                  }

                  exitPending = true;
                  markQueueDirty();
                  stopPlayback();
                  soundOn = false;
               }
            }
         }

         --state[1];
         needsRedraw = true;
         keyDown = 0;
         keyLast = 0;
         keyState = 0;
         keyState2 = 0;
      }

      if(step == 2) {
         // State 6 fills the whole screen, so the list is not drawn beneath it.
         if(state[2] != 6) {
            drawUnitList(backBuffer);
            drawUnitInfo(backBuffer);
         }

         switch(state[2]) {
         case 3:
            // "220 - state[0] >> 1" is (220 - state[0]) / 2. With state[0] = 0 that gives 110, the
            // screen's vertical centre.
            drawCenterIcon(backBuffer, 220 - state[0] >> 1, state[0], needsRedraw);
            sprites[0].drawWrappedText(backBuffer, labels[86], 88, 110, 166, -1, -1, 3, 0, true);
            break;
         case 6:
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
            drawScroll(backBuffer, 88, 10, 2);
            break;
         case 7:
            sprites[24].setPalette(1 + currentLevel);
            sprites[24].drawFrame(backBuffer, 0, 88, 220, 0, 0, 0);
            sprites[shortTable[currentLevel]].drawFrame(backBuffer, 0, 0, 0, 0, 0, 0);
            sprites[2].setPalette(0);
            sprites[2].drawWrappedText(backBuffer, labels[state[8]], 54, 175, 80, state[6], 3, 1, 2, true);
            break;
         case 8:
            drawCenterIcon(backBuffer, 220 - state[0] >> 1, state[0], needsRedraw);
            // The labels[87] line is drawn only for levels below 7.
            if(currentLevel < 7) {
               sprites[0].drawWrappedText(backBuffer, labels[87], 88, 77, 166, -1, -1, 3, 0, true);
            }

            sprites[7].drawFrame(backBuffer, getUnitIndex(currentLevel), 88, 110, 0, 0, 0);
            sprites[0].drawWrappedText(backBuffer, labels[84], 88, 150, 166, -1, -1, 3, 0, true);
         }

         drawSelection(backBuffer, true);
      }

      if(step == 3) {
         state = null;
         clearMenu();
      }

   }

   /**
    * The palette is 1 for stages that are unavailable in the current mode while hasSave is off,
    * and 0 otherwise. Mode 1 always uses 0.
    */
   public static final void drawUnitList(Graphics g) {
      sprites[20].drawFrame(g, 0, 88, 110, 0, 0, 0);

      for(int index = 0; index < 8; ++index) {
         if(attemptCount == 1) {
            sprites[21].setPalette(0);
            sprites[21].drawFrame(g, 0 + index, (short)((audioData[3][index * 6 + 0 << 1] & 255) << 8 | audioData[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][index * 6 + 1 << 1] & 255) << 8 | audioData[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
         } else if(attemptCount == 0) {
            if(levelStars[currentSlot][index][0] == -2 && !hasSave) {
               sprites[21].setPalette(1);
               sprites[21].drawFrame(g, 0 + index, (short)((audioData[3][index * 6 + 0 << 1] & 255) << 8 | audioData[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][index * 6 + 1 << 1] & 255) << 8 | audioData[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
               sprites[22].drawFrame(g, 1, (short)((audioData[3][index * 6 + 0 << 1] & 255) << 8 | audioData[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][index * 6 + 1 << 1] & 255) << 8 | audioData[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            } else {
               sprites[21].setPalette(0);
               sprites[21].drawFrame(g, 0 + index, (short)((audioData[3][index * 6 + 0 << 1] & 255) << 8 | audioData[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][index * 6 + 1 << 1] & 255) << 8 | audioData[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            }
         } else if(attemptCount == 2) {
            if(inputBuffer[index] == -2 && !hasSave) {
               sprites[21].setPalette(1);
               sprites[21].drawFrame(g, 0 + index, (short)((audioData[3][index * 6 + 0 << 1] & 255) << 8 | audioData[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][index * 6 + 1 << 1] & 255) << 8 | audioData[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            } else {
               sprites[21].setPalette(0);
               sprites[21].drawFrame(g, 0 + index, (short)((audioData[3][index * 6 + 0 << 1] & 255) << 8 | audioData[3][(index * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][index * 6 + 1 << 1] & 255) << 8 | audioData[3][(index * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
            }
         }
      }

   }

   public static final void drawUnitInfo(Graphics g) {
      // state[4] is the first stage whose value is -1, or -1 if there is none. Only in mode 0 does
      // it get animation 384.
      if(attemptCount == 0 && state[4] >= 0) {
         sprites[22].drawAnimation(g, 384, (short)((audioData[3][state[4] * 6 + 0 << 1] & 255) << 8 | audioData[3][(state[4] * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][state[4] * 6 + 1 << 1] & 255) << 8 | audioData[3][(state[4] * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
         sprites[22].updateAnimation(384, animating);
      }

      sprites[22].drawAnimation(g, 385, (short)((audioData[3][currentLevel * 6 + 0 << 1] & 255) << 8 | audioData[3][(currentLevel * 6 + 0 << 1) + 1] & 255) & '\uffff', (short)((audioData[3][currentLevel * 6 + 1 << 1] & 255) << 8 | audioData[3][(currentLevel * 6 + 1 << 1) + 1] & 255) & '\uffff', 0, 0, 0);
      sprites[22].updateAnimation(385, animating);
      sprites[1].drawWrappedText(g, labels[100 + getUnitIndex(currentLevel)], 88, 17, 156, 0, 2, 3, 2, true);
   }

   /**
    * Level and unit index are the same, so any label or frame offset by this value follows the
    * stage order.
    */
   public static final int getUnitIndex(int level) {
      return level;
   }

   /**
    * When dataDirty is set, the screen opens on state 8 first. The flag is cleared either way, so
    * this happens only once per change.
    */
   public static final void resetSelectState() {
      state[0] = 0;
      state[3] = 0;
      if(dataDirty) {
         state[2] = 8;
         setSelection(0, -1);
      } else {
         state[2] = 4;
      }

      dataDirty = false;
   }

   /**
    * Selection -1 grays out a stage that cannot be chosen in the current mode. Mode 1 never grays
    * a stage.
    */
   public static final void markSelection(int level) {
      if(attemptCount == 0) {
         if(levelStars[currentSlot][level][0] == -2 && !hasSave) {
            setSelection(-1, 1);
         } else {
            setSelection(0, 1);
         }
      } else if(attemptCount == 2) {
         if(inputBuffer[level] == -2 && !hasSave) {
            setSelection(-1, 1);
         } else {
            setSelection(0, 1);
         }
      } else {
         setSelection(0, 1);
      }

   }

   static int phase;
   public static Graphics screenGraphics;
   public static int gameMode;
   public static int score;
   public static int colCount;
   public static int lastInput;
   public static int lastSound;
   public static int frameCounter;
   public static int bufferOffsetX;
   public static boolean isPaused;
   public static boolean busy;
   public static long elapsedMs;
   public static final int[] keyMap;
   public static long elapsedMs2;
   static int[][] animTable;
   static int[][] bobStates;
   public static byte[][] currentLayer;
   public static long bufferTimeD;
   public static int[] activeSlots;
   public static boolean blocked;
   public static int[] animDelays;
   public static int[] itemPositions;
   public static int[] iconState;
   public static int[] activeIndices;
   public static Sprite[] sprites;
   public static byte[][] audioData;
   public static String[] labels;
   public static int nextScreen;
   public static int cameraY;
   public static boolean autoSave;
   public static boolean loading;
   public static int attemptCount;
   public static boolean autoRepeat;
   public static boolean hasSave;
   public static int comboStep;
   public static int currentLevel;
   public static int chosenCard;
   public static boolean confirmed;
   public static boolean soundOn;
   public static byte currentSlot;
   public static int[] itemIds;
   public static int menuCursor;
   public static boolean exitPending;
   public static boolean canUse;
   public static boolean canUpgrade;
   public static int menuCounter;
   public static boolean isFlashing;
   public static byte difficulty;
   public static int screenId2;
   public static int stageProgress;
   public static boolean fireHeld2;
   public static boolean dataDirty;
   public static byte selectedMode;
   public static byte actionType;
   public static boolean animating;
   public static short[] shortTable;
   public static byte activeMap;
   public static byte[] inputBuffer;
   public static byte[][][] levelStars;
   public static Graphics backBuffer;
   public static long startTime3;
   public static int score2;
   public static int bufferOffsetY;
   public static int keyDown;
   public static int keyState;
   public static int keyLast;
   public static int keyState2;
   public static boolean needsRedraw;
   public static boolean forceDraw;
   public static int[] state;

}
