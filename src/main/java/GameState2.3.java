/*
 * Runs the game's main loop and per-frame state machine on a full-screen canvas. run() paces
 * repaints about 47 ms apart, and paint() turns each repaint into one or more logic passes, each
 * calling Actor.updateAll and then updateAndDraw. updateAndDraw switches on the static gameState
 * through the logo, menu, loading, match, yes/no, continue and notice screens. Almost all state is
 * static and shared with GameScreens, GameLogic, GameRenderer and GameState, which move gameState
 * on through GameScreens.changeState. stateFrame goes up once per updateAndDraw and times
 * blinking, delays and first-frame setup. A taller-than-wide screen halts the game behind a rotate
 * warning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameState2 extends Canvas implements Runnable {
  public static int pendingAction;
  public static boolean running = true;
  public static long matchFrames = 0L;
  /**
   * Advanced by Actor.tickStep once per run-loop iteration. Its low four bits trigger garbage
   * collection, and it also times the continue prompt's blink.
   */
  public static long tickCounter = 0L;
  /**
   * Milliseconds between the two latest paints, capped at 100 so that a long stall does not push
   * actors forward by a huge step.
   */
  public static long frameDelta;
  private static long lastPaintTime;
  /**
   * End time of the previous sleep. run() measures the time spent since then to shorten the next
   * sleep.
   */
  private static long lastFrameTime;
  public static int fpsSetting = 20;
  public static int gameState = 1;
  public static int stateFrame = 0;
  public static boolean firstLaunch = true;
  public static Graphics graphics;
  public static boolean drawingWorld;
  /**
   * Re-entrancy guard for paint(), so that a nested paint call returns without running logic.
   */
  private static boolean painting;
  private static boolean speedControlActive = false;
  static boolean fastForward = false;
  public static boolean skipRender = false;
  /**
   * Logic passes per paint in fast-forward, kept between 1 and 8 by the speed keys.
   */
  public static int speedFactor = 1;
  /**
   * renderedFrames counts updateAndDraw calls and targetFrames is the count fast-forward aims for.
   * paint() keeps running passes while rendered lags target.
   */
  public static int renderedFrames;
  public static int targetFrames;
  public static boolean timingEnabled = false;
  public static long elapsedTime = 0L;
  public static boolean resumePending = false;
  static byte[][] byteTables;
  static int[][] intTables;
  public static Actor animSprite;
  /**
   * Default frame per animation id, used by drawAnimAt when the caller passes frame 0.
   */
  public static final byte[] animDefaultFrames = {0, 0, 2, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3, 3, 3, 3};
  public static int[] intValues;
  public static short[][] shortTables;
  public static final short[] shortLookup;
  public static final short[] shortLookupAlt;
  public static int selectedItem;
  public static int menuCursor;
  public static int loadStep;
  public static int nextMenu;
  public static boolean menuLocked;
  public static boolean menuChanged;
  public static int cursorX;
  public static int cursorY;
  public static Image loadingImage;
  public static Image logoImage;
  public static Actor menuSprite;
  public static Image[] frameImages;
  public static Image backgroundImage;
  public static Image[] iconImages;
  public static int matchIndex;
  public static int matchPhase;
  public static boolean matchStarted;
  public static int scrollOffset;
  public static int viewWidth;
  public static int scrollTarget;
  static byte[][][] tempData;
  public static int debugTextId;
  public static int textTimer;
  public static final byte[] byteLookup;
  public static boolean confirmPressed;
  public static int confirmTimer;
  public static int menuTop;
  public static int menuBottom;
  public static boolean menuVisible;
  public static int yesNoChoice;
  public static int menuItemCount;
  public static int menuItemOffset;
  public static String[] menuTexts;
  public static boolean specialMode;
  public static boolean inMatch;
  public static boolean needsRedraw;
  public static boolean textChanged;
  public static int gameMode;
  public static long startTime;
  protected static int cameraX;
  protected static int cameraY;
  public static Actor overlaySprite;
  public static boolean leftKeyShown;
  public static boolean rightKeyShown;
  static int overlayMode;
  public static boolean showSecondCursor;
  static byte[] fontVerticalPadding;
  static byte[] fontVerticalOffsets;
  public static int[] keyStates;
  public static int matchMode;
  public static boolean soundEnabled;
  public static boolean textLoaded;
  public static boolean hasBackup;
  public static boolean backupEnabled;
  public static int matchType;
  static RecordStore recordStore;
  public static byte[] saveBuffer;
  public static boolean debugMode;
  public static boolean debugPause;
  /**
   * When set, the run loop only yields and neither sleeps nor repaints.
   */
  private static boolean hidden;
  private static int displayMode;
  private static boolean modeChanged;
  public static int confirmState;
  /**
   * Set to 1 when the key is pressed on the continue screen (state 10), which then leaves for
   * state 3 in that same frame.
   */
  private static int continueState;
  public static long idleTimer;
  /**
   * While non-null, every loop iteration releases screen resources and hands this string to
   * platformRequest. The field is not cleared here.
   */
  public static String pendingUrl;

  /**
   * Full-screen mode lets the fixed 320x224 layout used by the screens below cover the whole
   * display.
   */
  public GameState2() {
    this.setFullScreenMode(true);
  }

  public void run() {
    while (running) {
      if (hidden) {
        Thread.yield();
        continue;
      }
      // Collects garbage whenever the low four bits of tickCounter are zero, which is every 16
      // iterations if tickStep is 1.
      if ((tickCounter & 0xfL) == 0L) {
        System.gc();
      }
      Thread.yield();
      // sleep so that each frame takes about 47 ms
      long cur = System.currentTimeMillis();
      // If the clock reads earlier than the last frame end, the min keeps the elapsed time at zero
      // instead of going negative, so the sleep stays at the full 47 ms.
      lastFrameTime = Math.min(lastFrameTime, cur);
      try {
        // Sleeps for 47 ms minus the time already spent, but never less than 1 ms. For example, 20
        // ms of work gives a 27 ms sleep, and 60 ms of work gives a 1 ms sleep.
        Thread.sleep(Math.max(1L, 47L - (cur - lastFrameTime)));
      } catch (Exception e) {
      }

      lastFrameTime = System.currentTimeMillis();
      this.repaint();
      // serviceRepaints blocks until paint has finished, so logic never overlaps the next sleep.
      this.serviceRepaints();
      if (pendingUrl != null) {
        GameScreens.releaseResources();
        try {
          GloftRF11.instance.platformRequest(pendingUrl);
        } catch (Exception e) {
        }
      }

      tickCounter += (long) Actor.tickStep;
    }

    // Reached only after running turns false. The MIDlet is destroyed and its static instance
    // cleared.
    GloftRF11.instance.destroyApp(true);
    GloftRF11.instance = null;
  }

  /**
   * Drawing entry point.
   */
  protected void paint(Graphics graphics) {
    if (painting) {
      return;
    }
    painting = true;
    long currentTimeMillis = System.currentTimeMillis();
    // After a 250 ms stall, frameDelta becomes 100, which bounds how far Actor.updateAll can move
    // things in one pass.
    if ((frameDelta = currentTimeMillis - lastPaintTime) > 100L) {
      frameDelta = 100L;
    }
    lastPaintTime = currentTimeMillis;
    long loopTime = 0L;
    // Each fast-forward paint raises the target by speedFactor. If the target gets more than 40
    // frames ahead of what was rendered, it drops back to renderedFrames so the game stops trying
    // to catch up.
    if (fastForward && (targetFrames += speedFactor) - renderedFrames > 40) {
      targetFrames = renderedFrames;
    }
    int pass = 0;
    // in fast-forward several logic frames run per paint while time allows
    for (; (pass < speedFactor || renderedFrames < targetFrames) && (pass == 0 || loopTime < 46L && 4 == gameState && fastForward);
        loopTime = System.currentTimeMillis() - currentTimeMillis, pass++) {
      Actor.updateAll((int) frameDelta);
      this.updateAndDraw(graphics);
      if (timingEnabled) {
        addElapsed(frameDelta);
      }
    }
    // Runs once per paint, after all the logic passes.
    GameLogic.endFrame();
    painting = false;
  }

  private static void addElapsed(long elapsed) {
    elapsedTime += elapsed;
  }

  /**
   * Blanks the full new area through the shared static graphics. A portrait size shows the warning
   * and calls hideNotify, and a landscape size calls showNotify.
   */
  public void sizeChanged(int width, int height) {
    graphics.setColor(0);
    graphics.setClip(0, 0, width, height);
    graphics.fillRect(0, 0, width, height);
    if (width < height) {
      this.drawRotateWarning(graphics);
      this.hideNotify();
      return;
    }
    this.showNotify();
  }

  /**
   * Draws eight white lines (16777215 is 0xFFFFFF) spaced 20 px apart, from 70 px above to 70 px
   * below the centre. Anchor 17 is HCENTER|TOP.
   */
  private void drawRotateWarning(Graphics g) {
    try {
      g.setColor(0);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      int centerX = this.getWidth() >> 1;
      int centerY = this.getHeight() >> 1;
      g.drawString("THIS GAME", centerX, centerY - 70, 17);
      g.drawString("CANNOT RUN IN", centerX, centerY - 50, 17);
      g.drawString("PORTRAIT MODE.", centerX, centerY - 30, 17);
      g.drawString("PLEASE SWITCH", centerX, centerY - 10, 17);
      g.drawString("YOUR SCREEN", centerX, centerY + 10, 17);
      g.drawString("BACK TO", centerX, centerY + 30, 17);
      g.drawString("LANDSCAPE", centerX, centerY + 50, 17);
      g.drawString("MODE.", centerX, centerY + 70, 17);

    } catch (Exception e) {
    }
  }

  private void updateAndDraw(Graphics g) {
    int width = this.getWidth();
    int height = this.getHeight();
    // A portrait canvas runs no game logic at all this pass.
    if (height > width) {
      this.drawRotateWarning(g);
      this.hideNotify();
      return;
    }
    // On the first frame of a state, a hidden game is made visible again.
    if (stateFrame == 0 && hidden) {
      this.showNotify();
    }

    renderedFrames++;
    // In fast-forward during a match, only every speedFactor-th pass draws the world in full. With
    // speedFactor 4, passes whose renderedFrames is 5, 6 or 7 reuse the cached frame and pass 8
    // draws.
    skipRender = fastForward && 4 == gameState && renderedFrames % speedFactor != 0;
    applyDisplayMode(displayMode);
    GameState2.graphics = g;
    GameRenderer.beginFrame();
    switch (gameState) {
      case 1:
        GameScreens.clearScreen(0);
        // The first frame of the logo state loads the logo image and the animated menu sprite,
        // then draws the logo centred vertically on the 224-pixel height. Any load failure just
        // ends this frame.
        if (stateFrame == 0) {
          try {
            logoImage = Image.createImage("/l1");
            graphics.drawImage(logoImage, 160, (224 - logoImage.getHeight()) / 2, 17);
            (menuSprite = Actor.create()).glyphs.load("/ml");
            menuSprite.setAnim(0, true);
            System.gc();
            break;
          } catch (Exception e) {
            break;
          }
        }
        graphics.drawImage(logoImage, 160, (224 - logoImage.getHeight()) / 2, 17);
        menuSprite.advance();
        menuSprite.glyphs.draw(graphics, 290, 194, false, false, menuSprite.palette, 0);
        GameScreens.drawLoadingBar();
        GameRenderer.drawSoftKeys(10);
        break;
      case 2:
        Splash.update();
        // Intro.draw runs only while loadStep is 0 or 3.
        if (loadStep != 0 && loadStep != 3) {
          break;
        }
        Intro.draw();
        break;
      case 3:
        // Prepares the match and moves straight on to state 4, all within one frame.
        GameLogic.prepareMatch();
        GameScreens.changeState(4);
        GameScreens.clearScreen(0);
        break;
      case 4:
        matchFrames += 1L;
        if (debugMode) {
          GameLogic.updateDebug();
          if (debugPause) {
            break;
          }
        }
        // In matchMode 6 this key ends the cutscene. Before match phase 2, matchMode is reset and
        // the game goes back to state 3 to prepare again. Otherwise the next match starts with
        // nextMenu 131 and the cutscene flag set again.
        if (matchMode == 6) {
          if (isKeyPressed(4096)) {
            GameState.cutsceneActive = false;
            GameState.endCutscene();
            if (matchPhase < 2) {
              matchMode = 0;
              GameScreens.changeState(3);
              return;
            }
            GameLogic.startNextMatch();
            nextMenu = 131;
            GameState.cutsceneActive = true;
            painting = false;
            return;
          }
        } else if (isKeyPressed(8192) && GameState.currentStage != 12 && GameState.currentStage != 13
            && GameState.currentStage != 14 && GameState.currentStage != 15 && GameState.currentStage != 16
            && GameState.currentStage != 17 && GameState.currentStage != 18 && GameState.currentStage != 9
            && (GameState.currentStage != 1 || GameState.subStage != 0) && GameState.subStage != 1
            && GameState.currentStage != 19) {
          try {
            saveGame();
          } catch (Exception e) {
            e.printStackTrace();
          }
          GameScreens.changeState(2);
          Menu.open(3);
          inMatch = false;
        } else if (isKeyHeldFor(4352, 2) && GameState.currentStage == 19) {
          if (matchType == 7) {
            matchMode = 13;
          }
          GameState.setStage(2, GameState.previousStage, 0, 0);
          GameState.selectedIndex = -1;
          GameState.menuState = 15;
          if (Actor.primary != null && Actor.primary.glyphs != null) {
            Actor.primary.glyphs.unload();
          }
          if (Actor.secondary != null && Actor.secondary.glyphs != null) {
            Actor.secondary.glyphs.unload();
          }
          System.gc();
        }
        // Speed keys are active only in matchMode 13 on stages 0, 1, 3 to 10, 18 and above 19, and
        // only when there is no controlled player or its state is non-zero. The result is also
        // stored for drawMatch's indicator.
        if (speedControlActive = matchMode == 13 && GameState.currentStage != 19
            && (GameState.currentStage < 11 || GameState.currentStage > 17) && GameState.currentStage >= 0
            && GameState.currentStage != 2 && (Player.controlled == null || Player.controlled.state != 0)) {
          if (isKeyPressed(131136)) {
            // Halves or doubles the speed, clamped with bounds 1 and 8. For example, 4 becomes 2
            // or 8, 1 halved stays 1, and 8 doubled stays 8.
            GameScreens.setSpeed(GameRenderer.clamp(speedFactor >> 1, 1, 8));
          }
          if (isKeyPressed(32772)) {
            GameScreens.setSpeed(GameRenderer.clamp(speedFactor << 1, 1, 8));
          }
        } else {
          // Leaving the speed-control conditions always drops fast-forward back to normal speed.
          if (fastForward) {
            GameScreens.setSpeed(1);
          }
          if (timingEnabled) {
            GameScreens.drawTimer();
          }
        }
        if (matchMode == 6 && isKeyPressed(8192) && GameState.currentStage == 0) {
          // Clears bit 0x2000, the same bit tested by isKeyPressed(8192), during the stage-0
          // cutscene so the press does not also trigger later handling.
          keyStates[0] &= ~0x2000;
        }
        if (matchMode == 6 && (GameState.currentStage == 0 || GameState.currentStage == 2 && GameState.subStage == 5
            || GameState.currentStage == 1 || GameState.currentStage == 10)) {
          GameState.updateCutscene();
          // updateCutscene may switch to state 5. If it does, this frame stops here and clears the
          // paint guard itself.
          if (gameState == 5) {
            painting = false;
            return;
          }
        }
        // Full match logic runs only when no cutscene is pending or active, or when the state has
        // just become 5. Otherwise the else path below only redraws the world.
        if (!GameState.cutscenePending && !GameState.cutsceneActive || gameState == 5) {
          GameLogic.updatePlayers();
          GameLogic.updateBall();
          GameLogic.updateCamera(false);
          this.drawMatch();
          GameRenderer.updateEffects();
          if (matchMode == 6) {
            GameRenderer.drawHud();
          }
          if (GameState.currentStage == 0 && stateFrame % 100 == 0 && GameRenderer.soundCommand(0, 1) == 0
              && (matchMode == 0 || matchMode == 13) && gameMode != 99) {
            textLoaded = false;
            startMessage(-1);
          }
          // Every 60th frame on stage 0, sends sound command 3 when the away team has control 1
          // and is more than 8 from the ball's zone. It is skipped when the home team also meets
          // the matching test in matchMode 0 or 7.
          if ((GameState.currentStage != 0 || GameState.homeTeam.control != 1
              || GameState.homeTeam.distanceTo(Actor.ball.zone) <= 0 || gameMode == 99 || stateFrame % 60 != 0
              || matchMode != 0 && matchMode != 7) && GameState.currentStage == 0 && GameState.awayTeam.control == 1
              && GameState.awayTeam.distanceTo(Actor.ball.zone) > 8 && gameMode != 99 && stateFrame % 60 == 0) {
            GameRenderer.soundCommand(0, 3);
          }
          // Message 1001 is restarted every frame on stages up to 9 and 11 to 16, but only in
          // matchModes 0, 7 and 13.
          if (GameState.currentStage > 9 && GameState.currentStage != 16
              && (GameState.currentStage < 11 || GameState.currentStage > 15)
              || matchMode != 0 && matchMode != 7 && matchMode != 13) {
            break;
          }
          textLoaded = false;
          startMessage(1001);
          break;
        }
        // Once matchFrames passes cutsceneEnd for a valid cutscene id, the pending cutscene is
        // marked skipped.
        if (matchFrames > GameState.cutsceneEnd && GameState.cutsceneId >= 0) {
          GameState.cutscenePending = false;
          GameState.cutsceneSkipped = true;
        }
        GameRenderer.setCamera(cameraX, cameraY);
        drawWorld();
        GameRenderer.drawField();
        if (overlayMode == 1) {
          GameRenderer.drawReplayTop();
        } else if (overlayMode == 2) {
          GameRenderer.drawReplayBottom();
        }
        GameRenderer.drawHud();
        break;
      case 5:
        GameLogic.loadMatch();
        GameScreens.loadPhase();
        GameScreens.drawLoadingScreen();
        break;
      case 6:
        GameScreens.updatePhase();
        GameScreens.drawMatchScreen();
        menuSprite.glyphs.draw(graphics, 153, 160, false, false, menuSprite.palette, 0);
        menuSprite.advance();
        drawText(graphics, getText(770), 166, 180, 2, 2, 0);
        break;
      case 8: {
        graphics.drawImage(loadingImage, 0, 0, 0);
        graphics.setClip(0, 0, 320, 224);
        // Places a 14-pixel black bar near the bottom using font row 2's padding and offset. The
        // prompt inside it is shown for 5 of every 10 frames.
        int barY = 224 - fontVerticalPadding[2] - 14 + fontVerticalOffsets[2] - 9;
        graphics.setColor(0);
        graphics.fillRect(0, barY, 320, 14);
        int textY = barY + 2;
        if (stateFrame % 10 < 5) {
          drawText(graphics, getText(794), 160, textY, 2, 2, 0);
        }
        // On this key, the menu held in nextMenu opens, confirmTimer is preset to 6 and the
        // loading image is released.
        if (isKeyPressed(256)) {
          GameScreens.changeState(2);
          confirmTimer = 6;
          Menu.open(nextMenu);
          loadingImage = null;
          GameRenderer.freeLoading();
        }
        viewWidth = 320;
        break;
      }
      case 9:
      case 13:
        if (specialMode) {
          GameScreens.clearScreen(Integer.MAX_VALUE);
        } else {
          GameScreens.clearScreen(5133);
        }
        GameScreens.drawMenu();
        if (!confirmPressed) {
          if (isKeyPressed(17)) {
            // Toggles the choice between 0 and 1.
            yesNoChoice = 1 - yesNoChoice;
            needsRedraw = true;
          }
          if (isKeyPressed(8448) && !confirmPressed) {
            confirmPressed = true;
          }
          break;
        }
        // After confirmation, about six more frames pass, with the timer going from 0 to 6, before
        // the choice is applied. This keeps the same key press from carrying over.
        if (confirmPressed && confirmTimer <= 5) {
          confirmTimer++;
          break;
        }
        if (confirmTimer > 0) {
          confirmPressed = false;
          confirmTimer = 0;
          needsRedraw = true;
          if (gameState == 9) {
            // Choice 0 means sound on.
            soundEnabled = yesNoChoice == 0;
            // When a backup is enabled and either its record is missing or GameScreens reports a
            // change, the save record is overwritten with 767 zero bytes. Record 1 is written only
            // if the store already holds records, and the store is always closed in the finally
            // block.
            if (backupEnabled && !GameLogic.checkRecordStore("DataForRFBeckup", false)
                || backupEnabled && GameLogic.checkRecordStore("DataForRFBeckup", false) && GameScreens.hasRecordChanged()) {
              GameLogic.checkRecordStore("DataForRF", false);
              GameLogic.checkRecordStore("DataForRFBeckup", true);
              saveBuffer = new byte[767];

              for (int index = 0; index < saveBuffer.length; index++) {
                saveBuffer[index] = 0;
              }

              try {
                if ((recordStore = RecordStore.openRecordStore("cl_sav11", true)).getNumRecords() > 0) {
                  recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }
                saveBuffer = null;
              } catch (Exception e) {
                e.printStackTrace();
              } finally {
                try {
                  recordStore.closeRecordStore();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              GameLogic.checkRecordStore("DataForRFBeckup", false);
              hasBackup = true;
            } else if (backupEnabled && GameLogic.checkRecordStore("DataForRFBeckup", false) && !GameScreens.hasRecordChanged()) {
              GameLogic.checkRecordStore("DataForRF", false);
              GameLogic.checkRecordStore("DataForRFBeckup", true);
              hasBackup = true;
            } else {
              hasBackup = false;
            }
            // Every path through this confirmation ends on state 8 with message 11, and
            // firstLaunch is cleared.
            GameScreens.changeState(8);
            textLoaded = false;
            startMessage(11);
            firstLaunch = false;
          }
        }
        break;
      case 10: {
        if (isKeyPressed(256)) {
          continueState = 1;
          graphics.setColor(5133);
          graphics.fillRect(0, 203, 320, 224);
          GameState.cutsceneSkipped = false;
        }
        confirmState = 1;
        if (debugMode) {
          if (isKeyPressed(128)) {
            // In debug mode these keys step debugTextId through 690 to 765, wrapping at both ends.
            if (--debugTextId < 690) {
              debugTextId = 765;
            }
          } else if (isKeyPressed(2) && ++debugTextId > 765) {
            debugTextId = 690;
          }
        }
        needsRedraw = true;
        if (true != false) {
          needsRedraw = false;
          GameScreens.drawMatchScreen();
        }
        String prompt = continueState == 1 ? getText(951) : getText(794);
        setHint("");
        // The prompt is visible for 18 of every 20 ticks.
        if (tickCounter % 20L < 18L) {
          drawText(graphics, prompt, 160, 211, 2, 2, 8);
        }
        // confirmState was just set to 1, so the key press alone moves on to state 3 in the same
        // frame.
        if (continueState == 1 && confirmState == 1) {
          tempData = null;
          GameScreens.changeState(3);
          continueState = 0;
          confirmState = 0;
          idleTimer = 60L;
        }
        break;
      }
      case 12:
        GameScreens.clearScreen(0);
        // The wrapped notice shows for frames 0 to 72, then the game switches to state 9. The text
        // block is centred near y 100. For example, with a padding of 12 and 3 lines, top is 82
        // and the second line is drawn at 82 + 12 * 4 = 130.
        if (stateFrame <= 72) {
          String wrapped = wrapText(getText(945), 286);
          int lineCount = GameRenderer.countLines(wrapped);
          int top = 100 - fontVerticalPadding[2] * lineCount / 2;
          drawWrappedText(wrapped, 160, top, 8, 1, 2, 0, -1);
          int linkY = top + fontVerticalPadding[2] * (lineCount + 1);
          drawText(graphics, "www.game-site.example", 160, linkY, 2, 2, 0);
          break;
        }
        if (stateFrame > 72) {
          GameScreens.changeState(9);
        }
        break;
      default:
        break;
    }
    if (gameState == 3) {
      GameScreens.clearScreen(0);
    }
    stateFrame++;
    Overlay.draw(graphics);
    // In special mode, every frame adds 1 to the play time of all 11 players on both teams, except
    // on stages 15 and 17.
    if (specialMode && GameState.currentStage != 15 && GameState.currentStage != 17) {
      for (int index = 0; index < 11; index++) {
        GameState.homeTeam.players[index].playTime += 1L;
        GameState.awayTeam.players[index].playTime += 1L;
      }
    }
    // A changed display mode is reset to 0 outside the match state.
    if (modeChanged && gameState != 4) {
      applyDisplayMode(0);
    }
    // Cleared here as well, because some paths above return before reaching paint()'s own reset.
    painting = false;
  }

  private void drawMatch() {
    // On skipped fast-forward passes, the cached image of the field is drawn instead of redrawing
    // the world. drawingWorld brackets both kinds of drawing.
    if (skipRender) {
      drawingWorld = true;
      GameRenderer.drawCachedFrame();
      drawingWorld = false;
      return;
    }
    GameRenderer.setCamera(cameraX, cameraY);
    drawingWorld = true;
    drawWorld();
    GameRenderer.drawField();
    drawingWorld = false;
    // The radar appears outside matchMode 6 and gameMode 99 on stages 1 to 7, on stage 0 unless
    // matchMode is 5, and on stage 8 at subStage 9.
    if (gameMode != 99 && (GameState.currentStage == 0 && matchMode != 5 || GameState.currentStage <= 7 && GameState.currentStage > 0
        || GameState.currentStage == 8 && GameState.subStage == 9) && matchMode != 6) {
      GameRenderer.drawRadar();
    }
    if (speedControlActive) {
      GameScreens.drawSpeedIndicator();
    }
    GameRenderer.drawPlayers();
    // The cursor, and the optional second marker, sit 1 px left of and 10 px above the camera
    // point.
    if (GameState.currentStage == 0 || GameState.currentStage == 1 || GameState.currentStage == 2 || GameState.subStage > 5
        || GameState.stageTimer >= 10010) {
      Actor.cursor.drawAt(graphics, cameraX - 1, cameraY - 10, Player.cursorFrame);
      if (showSecondCursor && GameState.currentStage != 8 && GameState.currentStage != 5) {
        Actor.marker.drawAt(graphics, cameraX - 1, cameraY - 10, GameState.markerFrame);
      }
    }
    GameRenderer.drawEffects();
    GameRenderer.drawScore();
    GameRenderer.drawMessages();
    if (speedControlActive) {
      GameScreens.drawSpeedIndicator();
    }
  }

  public static void drawAnim(int id, int frame) {
    drawAnimAt(id, 160, 96, frame);
  }

  private static void drawAnimAt(int id, int x, int y, int frame) {
    // Frame 0 means the default frame from animDefaultFrames for this id, so id must be between 0
    // and 15.
    if (frame == 0) {
      frame = animDefaultFrames[id];
    }

    animSprite.setAnim(id, false);
    animSprite.glyphs.draw(graphics, 160, 96, false, false, animSprite.palette, frame);
    animSprite.advance();
  }

  public static Image loadImage(String name, int flags) {
    return loadImage(name, 0, false);
  }
}
