public final class GameRenderer extends GameState2 {

  private static void updateStars() {
    scrollDirty = true;
    if (starTimer > 1) {
      starTimer--;
    } else {
      // nextInt() may be negative, so the % 100 term is -99..99; scaled by 80/100 it is -79..79.
      // The timer therefore restarts somewhere in 121..279 frames.
      starTimer = 200 + rng.nextInt() % 100 * 80 / 100;
      starSpeed = randomRange(-1, 1);
    }
    for (int i = 0; i < 160; i++) {
      if (i % 9 == 0) {
        // The extra draw on every ninth star shifts the random sequence that the jitter and size
        // calls below consume.
        rng.nextInt();
      }
      starY[i]++;
      // Wrapping by whole screen heights keeps each star within one 224-pixel span below viewY, so
      // the field follows the camera.
      while (starY[i] < viewY) {
        starY[i] += 224;
      }
      while (starY[i] > viewY + 224) {
        starY[i] -= 224;
      }
      // Sideways jitter applies only when the 1..100 roll exceeds 80, giving roughly one frame in
      // five a -3..3 nudge.
      starX[i] = (short)(starX[i] + (randomRange(1, 100) > 80 ? randomRange(-3, 3) : 0));
      // Same wrap horizontally: x stays within one 320-pixel screen width starting at viewX.
      while (starX[i] > viewX + 320) {
        starX[i] -= 320;
      }
      while (starX[i] < viewX) {
        starX[i] += 320;
      }
      graphics.setColor(starColors[i]);
      // The size is rerolled every frame, so stars flicker between 1 and 3 pixels.
      int width = randomRange(1, 3);
      int height = randomRange(1, 3);
      graphics.fillRect(starX[i] - viewX, starY[i] - viewY, width, height);
    }
  }

  /**
   * columnBounds holds an (x, y) pair per column at indices column*2 and column*2+1. Stars are
   * confined to an 80x100 box at that origin.
   */
  private static void updateStarColumn(int column) {
    if (starTimer > 1) {
      starTimer--;
    } else {
      starTimer = 200 + rng.nextInt() % 100 * 80 / 100;
      starSpeed = randomRange(-1, 1);
    }
    for (int i = 0; i < 10; i++) {
      if (i % 9 == 0) {
        rng.nextInt();
      }
      columnY[i]++;
      if (columnY[i] > columnBounds[(column << 1) + 1] + 130) {
        // The star falls 130 below the column top, then restarts at top + 0..99. The abs() keeps
        // it from restarting above the box.
        columnY[i] = (short)(columnBounds[(column << 1) + 1] + Math.abs(rng.nextInt() % 100) * 100 / 100);
      }
      columnX[i] = (short)(columnX[i] + (randomRange(1, 100) > 80 ? randomRange(-4, 4) : 0));
      // x runs inside an 80-pixel band. Leaving on the right snaps it to the left edge; leaving on
      // the left adds one band width.
      if (columnX[i] > columnBounds[column << 1] + 80) {
        columnX[i] = (short)columnBounds[column << 1];
      }
      if (columnX[i] < columnBounds[column << 1]) {
        columnX[i] += 80;
      }
      // The clip is set per star and reset to the full 320x224 screen right after each fill, so
      // later drawing is never clipped to the column.
      graphics.setClip(columnBounds[column << 1] - viewX, columnBounds[(column << 1) + 1] - viewY, 80, 100);
      graphics.setColor(starColors[i]);
      int width = randomRange(1, 3);
      int height = randomRange(1, 3);
      graphics.fillRect(columnX[i] - viewX, columnY[i] - viewY, width, height);
      graphics.setClip(0, 0, 320, 224);
    }
  }

  static void updateRain() {
    int dx;
    int dy;
    int drift;
    if (starTimer > 1) {
      starTimer--;
    } else {
      starTimer = 200 + rng.nextInt() % 100 * 80 / 100;
      // This variant picks starSpeed from -9..9 rather than -1..1.
      starSpeed = rng.nextInt() % 100 / 10;
    }
    graphics.setColor(-1);
    // Outside round step 50, or while paused, the field always drifts forward. Otherwise it moves
    // only on a fresh key press, and key 64 reverses the direction.
    if (roundStep != 50 || paused) {
      dx = 1;
      dy = 1;
      drift = starSpeed;
    } else if (keyCurrent != keyPrev && keyCurrent != keyOld && keyCount > 0) {
      if (isKeyHeld(64) || isKeyPressed(64)) {
        dx = -1;
        dy = -1;
        drift = -starSpeed;
      } else if (isKeyHeld(4) || isKeyPressed(4)) {
        dx = 1;
        dy = 1;
        drift = starSpeed;
      } else {
        dx = 0;
        dy = 0;
        drift = 0;
      }
    } else {
      dx = 0;
      dy = 0;
      drift = 0;
    }
    for (int i = 0; i < starCount; i++) {
      // starDirection splits the stars into two groups that move opposite ways horizontally.
      if (starDirection[i] > 0) {
        starX[i] += dx;
      } else {
        starX[i] -= dx;
      }
      // The arithmetic shift rounds toward negative infinity, e.g. a drift of -3 adds -2 and a
      // drift of 3 adds 1.
      starX[i] += drift >> 1;
      starY[i] += dy;
      while (starY[i] < viewY) {
        starY[i] += 224;
      }
      while (starY[i] > viewY + 224) {
        starY[i] -= 224;
      }
      while (starX[i] > viewX + 320) {
        starX[i] -= 320;
      }
      while (starX[i] < viewX) {
        starX[i] += 320;
      }
      graphics.fillRect(starX[i] - viewX, starY[i] - viewY, 1, 1);
      // Second, larger drop offset from the first and wrapped into the view.
      int echoX = starX[i] + 28;
      int echoY = starY[i] + 36;
      if (echoX > viewX + 320) {
        echoX -= 320;
      }
      if (echoY > viewY + 224) {
        echoY -= 224;
      }
      graphics.fillRect(echoX - viewX, echoY - viewY, 2, 2);
    }
  }

  public static void drawRain() {
    int dx;
    int dy;
    graphics.setColor(-2368549);
    int count = starCount;
    // Only the first half of the star slots are moved and drawn as rain streaks.
    int half = count >> 1;
    if (roundStep != 50 || paused) {
      // The default motion is 9 left and 15 down per frame, and key 64 reverses it. The streak
      // below always slants 3 left and 8 down, whatever the motion.
      dx = -9;
      dy = 15;
    } else if (keyCurrent != keyPrev && keyCurrent != keyOld && keyCount > 0) {
      if (isKeyHeld(64) || isKeyPressed(64)) {
        dx = 9;
        dy = -15;
      } else if (isKeyHeld(4) || isKeyPressed(4)) {
        dx = -9;
        dy = 15;
      } else {
        dx = 0;
        dy = 0;
      }
    } else {
      dx = 0;
      dy = 0;
    }
    for (int i = 0; i < half; i++) {
      starX[i] += dx;
      starY[i] += dy;
      while (starY[i] < viewY) {
        starY[i] += 224;
      }
      while (starY[i] > viewY + 224) {
        starY[i] -= 224;
      }
      while (starX[i] > viewX + 320) {
        starX[i] -= 320;
      }
      while (starX[i] < viewX) {
        starX[i] += 320;
      }
      int startX = starX[i] - viewX;
      int startY = starY[i] - viewY;
      int endX = startX - 3;
      int endY = startY + 8;
      graphics.drawLine(startX, startY, endX, endY);
    }
  }

  public static void renderScene() {
    // heldCount is rebuilt below from the visible kind-23 actors.
    heldCount = 0;
    resetSendHeader();

    Actor.drawCount = 0;
    int savedX = 0;
    int savedY = 0;
    for (int i = 0; i < Actor.count; i++) {
      Actor actor;
      // Skip actors that are hidden in the current screen state.
      if ((actor = Actor.actors[i]).type == 3) {
        continue;
      }
      if ((actor == Actor.goalkeeperA || actor == Actor.goalkeeperB) && GameState.screen != 15) {
        continue;
      }
      // While subState is 1 or 2 on screen 7, the selected non-slot-0 player is left out of the
      // scene.
      if (GameState.screen == 7
          && GameState.selected != null
          && GameState.selected == Player.selected
          && actor == GameState.selected
          && GameState.selected.slot != 0
          && (GameState.subState == 1 || GameState.subState == 2)) {
        continue;
      }
      if (actor == Actor.referee
          && (GameState.selected == null
          || GameState.screen != 7
          || GameState.screen == 7
          && GameState.subState != 1
          && GameState.subState != 2)) {
        continue;
      }
      if (actor == Actor.captain
          && ((GameState.subState != 12 && GameState.subState != 2)
          || GameState.subState == 2 && (GameState.screen == 2 || GameState.screen == 1))) {
        continue;
      }

      if (actor.kind == 15
          && actor != Actor.bench[0]
          && actor != Actor.bench[Actor.benchCount]
          && (GameState.screen != 9 || bonusLevel != 100)
          && GameState.screen != 17
          && GameState.screen != 19
          && GameState.subState != 1
          && GameState.subState != 2
          && GameState.subState != 12) {
        continue;
      }
      if (actor.kind != 16
          || (GameState.screen == 15
          || GameState.screen == 17
          || GameState.screen == 1
          || GameState.screen == 9
          || (GameState.subState == 2 || GameState.subState == 12)
              && (GameState.subState != 2
              || GameState.lineupIndex != GameState.teamA.id
              || GameState.selected != null))
          && (GameState.screen != 15 || teamFlags[GameState2.selectedIndex] == 0)) {

        if (actor.kind == 17) {
          if (actor.state == 2 && actor.active) {
            actor.setAnimation(0, true);
          }
          if (actor.state == 3 && actor.active) {
            actor.setAnimation(1, true);
          }
        }
        // move() runs before the visibility checks below, because those read the visible flag it
        // produces.
        actor.move(viewX, viewY);
        if (actor.visible && actor.kind == 23) {
          heldCount++;
        }
        if (actor.kind == 17 && (Actor.stage == 2 || Actor.stage == 9)) {
          if (actor.visible && actor.state == 1) {
            actor.setAnimation(3, true);
            actor.moving = false;
          } else if (actor.visible && actor.state == 0) {
            actor.setAnimation(2, true);
            actor.moving = false;
          }
        }
        if (actor.visible || actor.kind == 2) {
          if (actor.type == 2) {
            actor.draw(graphics, viewX, viewY);
          } else {
            int pos;
            if (actor.kind == 2) {
              // The kind-2 actor is drawn at the home position. Its own x/y is saved here and
              // written onto Actor.focus once the loop ends.
              savedX = actor.x;
              savedY = actor.y;
              actor.x = Actor.homeX;
              actor.y = Actor.homeY;
              if (Player.flip) {
                actor.y--;
              }
            }
            if (viewMode == 2 && actor.kind == 0) {
              Player player = (Player) actor;
              if (actor == Actor.captain || player.team.id == 1 && player.slot != 0) {
                // This skip comes after the kind-2 position swap, so the saved coordinates are
                // still applied.
                continue;
              }
            }
            int start = 0;
            // On screen 17, kind-15 actors begin their search at the last entry, so they go at or
            // after position drawCount-1 instead of being fully y-sorted.
            if (GameState.screen == 17 && actor.kind == 15) {
              start = Actor.drawCount - 1;
            }
            // Insert into the draw list sorted by y.
            for (pos = start; pos < Actor.drawCount && Actor.drawOrder[pos].y < actor.y; pos++) {
            }
            for (start = Actor.drawCount; start > pos; start--) {
              Actor.drawOrder[start] = Actor.drawOrder[start - 1];
            }
            Actor.drawOrder[pos] = actor;
            Actor.drawCount++;
          }
        }
      }
    }
    Actor.focus.x = savedX;
    Actor.focus.y = savedY;
    // Beyond ±135168 in world x, focus is moved into the kind-3 entry's slot. Whether this happens
    // depends on the draw order of the kind-3 and kind-2 entries and on Actor.isReversed().
    if (Actor.focus.worldX > 135168 || Actor.focus.worldX < -135168) {
      int kind3Index = -1;
      int kind2Index = -1;
      for (int i = 0; i < Actor.drawCount; i++) {
        Actor entry;
        if ((entry = Actor.drawOrder[i]).kind == 3) {
          kind3Index = i;
        } else if (entry.kind == 2) {
          kind2Index = i;
        }
      }
      if (kind3Index != -1 && kind2Index != -1) {
        if (kind3Index < kind2Index) {
          if (!Actor.isReversed()) {
            for (int i = kind2Index; i > kind3Index; i--) {
              Actor.drawOrder[i] = Actor.drawOrder[i - 1];
            }
            Actor.drawOrder[kind3Index] = Actor.focus;
          }
        } else if (Actor.isReversed()) {
          for (int i = kind2Index; i < kind3Index; i++) {
            Actor.drawOrder[i] = Actor.drawOrder[i + 1];
          }
          Actor.drawOrder[kind3Index] = Actor.focus;
        }
      }
    }
    if (showCompass) {
      int side = Actor.focus.worldX > 0 ? 135168 : -135168;
      // The offset interpolates from horizonA to horizonB over 67 time units. Its sign flips by
      // which team is at home.
      int offset =
          Player.horizonA + (Player.horizonB - Player.horizonA) * (elapsedTime - startTime) / 67;
      int lateral = GameState.teams[0].home ? offset : -offset;
      Actor.marker.setAnimation(Actor.focus.worldX > 0 ? 33 : 34, true);
      GameScreens.projectPoint(side, lateral, 0);
      Actor.marker.x = cursorX - 10;
      Actor.marker.y = cursorY - 10;
      Actor.marker.draw(graphics, viewX, viewY);
    }
    if (GameState.hasArc()) {
      GameState.showArc = false;
      int arcX = Actor.focus.x - viewX - GameState.arcRadius;
      int arcY = Actor.focus.y - viewY - (GameState.arcRadius >> 1);
      // arcX and arcY were already computed from the old radius. The reset only affects the sizes
      // drawn below.
      if (GameState.arcRadius < 0) {
        GameState.arcRadius = 174;
      }
      graphics.setColor(2695209);
      graphics.drawArc(arcX, arcY, GameState.arcRadius << 1, GameState.arcRadius, 0, 360);
      graphics.drawArc(arcX - 1, arcY, GameState.arcRadius << 1, GameState.arcRadius, 0, 360);
      if (GameState.arcAngle < 354) {
        graphics.fillArc(arcX, arcY, GameState.arcRadius << 1, GameState.arcRadius,
            GameState.arcAngle, 5);
      }
      // The highlighted segment advances 10 degrees per frame and wraps to 0 after 330.
      GameState.arcAngle = GameState.arcAngle < 339 ? GameState.arcAngle + 10 : 0;
    }
    int[] overlayIndices = {-1, -1};
    int overlayCount = 0;

    for (int i = 0; i < Actor.drawCount; i++) {
      if (Actor.drawOrder[i].kind == 2 && (Actor.tracking && (autoAim || autoAim && Player.selected.team.id == 0) && Player.selected.team.flags == 0 || introActive)) {
        Actor.updating = true;
        Actor trailed = Actor.drawOrder[i];
        int savedWorldX = trailed.worldX;
        int savedWorldY = trailed.worldY;
        int savedWorldZ = trailed.worldZ;
        // The trail drawing calls setAnimation and move on the live actor. Its world position and
        // savedA/savedB are restored afterwards.
        int savedA = trailed.savedA;
        int savedB = trailed.savedB;
        // Draw the trail from the stored past positions.
        for (int step = 0; step < Actor.trailLength && Actor.stage != 7; step++) {
          int trailIndex = step;
          trailed.worldX = Actor.trail[trailIndex * Actor.trailStride];
          trailed.worldY = Actor.trail[trailIndex * Actor.trailStride + 1];
          trailed.worldZ = Actor.trail[trailIndex * Actor.trailStride + 2];
          if ((Actor.stage != 9 || (Player.selected.flags & 4) == 0)
              && (Actor.stage != 1 || (Player.selected.flags & 2) == 0)
              && (Actor.stage != 2 || (Player.selected.flags & 2) == 0)
              && (Player.goalie == null || (Player.goalie.flags & 16) == 0)
              && !introActive) {
            // Trail frames are picked in reverse step order: the oldest sample uses frame 2 +
            // trailLength - 1, and the newest uses frame 2. The alternate set starts at 9.
            trailed.setAnimation(2 + Actor.trailLength - step - 1, true);
          } else {
            trailed.setAnimation(9 + Actor.trailLength - step - 1, true);
          }
          trailed.move(viewX, viewY);
          trailed.draw(graphics, viewX, viewY);
        }
        trailed.worldX = savedWorldX;
        trailed.worldY = savedWorldY;
        trailed.worldZ = savedWorldZ;
        int angle;
        int speed;
        if ((speed = Math.abs(trailed.velX) + Math.abs(trailed.velY) + Math.abs(trailed.velZ))
            > 1024) {
          speed = 1024;
        }
        int interval = 10 - (speed >> 6);
        // tickCounter is shared with updateActors, so both paths advance the same cadence.
        if (tickCounter++ >= interval && interval < 9) {
          tickCounter = 0;
          trailed.tick();
        }
        angle = Player.angleOf(trailed.worldX - trailed.targetX, trailed.worldY - trailed.targetY);
        if (speed > 0) {
          if (!Player.isInSector(angle, 3) && trailed.state != 1) {
            trailed.setAnimation(1, true);
          } else if (Player.isInSector(angle, 3) && trailed.state != 0) {
            trailed.setAnimation(0, true);
          }
        }
        trailed.savedA = savedA;
        trailed.savedB = savedB;
        trailed.move(viewX, viewY);
        Actor.updating = false;
      }
      if (Actor.drawOrder[i].kind == 24) {
        // The first kind-24 entry is drawn twice here. The second one is drawn again after every
        // other entry, so it ends up on top.
        overlayIndices[overlayCount++] = i;
        if (overlayCount == 1) {
          Actor.drawOrder[i].draw(graphics, viewX, viewY);
        }
      }
      Actor.drawOrder[i].draw(graphics, viewX, viewY);
      if (Actor.drawOrder[i].kind == 0) {
        drawEntityHook((Player) Actor.drawOrder[i]);
      }
    }
    if (overlayIndices[1] != -1) {
      Actor.drawOrder[overlayIndices[1]].draw(graphics, viewX, viewY);
    }
    int showPending;
    // pendingTarget is drawn only on screens 3 to 7, and only while subState is 5..10.
    if ((showPending = GameState.screen != 4 && GameState.screen != 5 && GameState.screen != 3
        && GameState.screen != 7 && GameState.screen != 6
        ? 0
        : (GameState.subState >= 5 && GameState.subState < 11 ? 1 : 0)) != 0
        && GameState.pendingTarget != null) {
      drawEntity(GameState.pendingTarget, false);
    }
    updateActors();
    if (GameState.screen == 0
        || GameState.screen == 1
        || GameState.screen == 2
        || GameState.subState > 5
        || GameState.timer >= 10010) {

      Actor.scoreSprite.drawFor(graphics, viewX - 1, viewY - 10, Player.playerSprite);
      if (showHint && GameState.screen != 8 && GameState.screen != 5) {
        Actor.timerSprite.drawFor(graphics, viewX - 1, viewY - 10, GameState.spareTarget);
      }
    }
    // Queued output is committed last, after all scene drawing.
    commitQueue();
  }

  public static void updateActors() {
    if (introActive) {
      Actor.banner.draw(graphics, viewX, viewY);
      Actor.banner.tick();
      if (Actor.banner.active) {
        // The intro ends once the banner reports itself active after its tick.
        introActive = false;
      }
    }
    if (showEffects) {
      for (int i = 0; i < Actor.count; i++) {
        Actor actor;
        if ((actor = Actor.actors[i]).kind == 2) {
          int speed;
          if ((speed =
              Math.abs(actor.velX) + Math.abs(actor.velY) + Math.abs(actor.velZ))
              > 1024) {
            speed = 1024;
          }
          int interval = 10 - (speed >> 6);
          if (tickCounter++ >= interval && interval < 9) {
            tickCounter = 0;
            actor.tick();
          }
          int angle = Player.angleOf(actor.worldX - actor.targetX, actor.worldY - actor.targetY);
          if (speed > 0) {
            if (!Player.isInSector(angle, 3) && actor.state != 1) {
              actor.setAnimation(1, true);
            } else if (Player.isInSector(angle, 3) && actor.state != 0) {
              actor.setAnimation(0, true);
            }
          }
        } else if (actor.type != 3) {
          actor.tick();
        }
      }
    }
  }

  public static void drawEntity(Player player, boolean raised) {
    if (gameOver || viewMode == 3) {
      return;
    }
    int y = 0;
    String label;
    y += player.y - viewY - yOffset;
    if (GameState.pendingTarget.team.flags == 1 && GameState.screen != 0
        || player.team.flags == 1 && player != Player.lastHit
        || raised) {
      y += 2;
      if (player != Player.playerSprite && player != GameState.spareTarget && GameScreens.isInjured(player)) {
        y -= 2;
      }
    }
    if (!player.visible) {
      return;
    }
    label = GameState2.frameTable[player.team.id][player.slot];
    int halfWidth = absValue(label, 2);
    int x = player.x - viewX;
    // The label's half width keeps it fully inside the 320-pixel screen.
    x = clamp(x, halfWidth, 320 - halfWidth);
    int slot = player.slot;
    GameState2.drawSprite(graphics, (GameState2.frameTable[player.team.id][slot]), x, y, 2, 18, GameState2.difficulty == 1 ? 9 : 1);
  }

  private static void updateHitFlashes() {
    for (int i = 0; i < hitFlash.length; i++) {
      if (hitFlash[i] > 0) {
        if (GameState.screen == 0) {
          // The flash index encodes the team as i / 11 and the player as i % 11. It still counts
          // down on screens other than 0, where nothing is drawn.
          drawEntity(GameState.teams[i / 11].players[i % 11], false);
        }
        hitFlash[i]--;
      }
    }
  }

  public static void resetStates() {
    for (int i = 0; i < 10; i++) {
      // Only every fifth entry of slotStates is cleared, for the first 10 groups.
      slotStates[i * 5] = -1;
    }
    for (int i = 0; i < 11; i++) {
      GameState.teamA.players[i].slotState = -1;
      GameState.teamB.players[i].slotState = -1;
    }
  }

  private static void drawEntityHook(Player player) {}

  public static void drawBanner2() {
    int offsetX = 0;
    int offsetY = 0;
    Glyphs.sprites[4].draw(graphics, 23, offsetX, 8, offsetY + 224 - 10, 2, 0, 0);
  }
}
