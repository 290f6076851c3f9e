import javax.microedition.lcdui.Graphics;

public final class GameRenderer extends GameState2 {

    public static void runFrame() {
        if (weatherType != 0) {
            // intensityState: -1 idle, 0 rising toward the target, 1 holding, 2 falling
            if (intensityState == -1) {
                // The intensity roll runs once every timeScale / 1800 frames, so timeScale must be
                // at least 1800 or this modulo divides by zero. Each roll has a 15% chance to
                // start rising toward a random target between 40 and maxIntensity.
                if ((frameCount % (timeScale / 1800)) == 0L) {
                    if (randomRange(0, 100) < 15) {
                        intensityState = 0;
                        intensityTarget = randomRange(40, maxIntensity);
                    }
                }
            }

            // While holding, each roll on the same frame spacing has a 10% chance to start the
            // fall.
            if (intensityState == 1) {
                if ((frameCount % (timeScale / 1800)) == 0L) {
                    if (randomRange(0, 100) < 10) {
                        intensityState = 2;
                    }
                }
            }

            // Intensity moves one step per frame. It climbs to the target, then falls back to 2
            // before returning to idle, so it never drops below 2 once it has risen.
            if (intensityState == 0) {
                if (intensity < intensityTarget) {
                    intensity += 1;
                } else {
                    intensityState = 1;
                }
            } else {
                if (intensityState == 2) {
                    if (intensity > 2) {
                        intensity -= 1;
                    } else {
                        intensityState = -1;
                    }
                }
            }

            // Weather is neither updated nor drawn in states 11 to 18, in state 1 after phase 4,
            // or while a replay runs in state 9. The intensity cycle above still advances in those
            // states.
            if ((Match.state != 11) && (Match.state != 12) && (Match.state != 13) && (Match.state != 14)
                    && (Match.state != 15) && (Match.state != 16) && (Match.state != 17) && (Match.state != 18)
                    && ((Match.state != 1) || (Match.phase <= 4))
                    && ((Match.state != 9) || (!Replay.isRunning()))) {
                // The stars are rebuilt once after weatherDirty is set, and the flag is cleared so
                // this does not repeat every frame.
                if (weatherDirty) {
                    updateStars();
                    weatherDirty = false;
                }

                if (weatherType == 1) {
                    updateRain();
                } else {
                    if (weatherType == 2) {
                        drawRain();
                    }
                }
            }
        }

        if ((Match.state != 11) && (Match.state != 12) && (Match.state != 13) && (Match.state != 14)
                && (Match.state != 15) && (Match.state != 17) && (Match.state != 16) && (Match.state != 18)
                && (Match.state != 9) && ((Match.state != 1) || (Match.phase != 0)) && (viewMode != 6)) {
            drawBanner2();
        }
        // View modes 6 and 2 draw only the two bars and return here. They skip the state switch
        // and the HUD block below, including the final clip reset.
        if (viewMode == 6) {
            drawHealthBar();
            drawSpeedBar();
            return;
        }

        if (viewMode == 2) {
            drawHealthBar();
            drawSpeedBar();
            return;
        }

        // drawHud is cleared every frame, and the cases below turn it back on where the full HUD
        // belongs.
        drawHud = false;
        drawBonusList();
        switch (Match.state) {
            case 1:
                if (Match.phase == 2) {
                    GameScreens.drawSquadEditor();
                } else {
                    if (((Match.phase == 0) && (Player.focused != null)) && (Player.focused.team.side != Match.activeSide)) {
                        drawEntity(Player.focused, true);
                    }

                    if ((Match.phase <= 4) && (Match.timer > 8)) {
                        graphics.setClip(0, 0, 320, 224);
                        drawBackdrop();
                        drawDistanceHud(graphics);
                    }

                    if (Match.timer <= 85) {
                        if (Match.timer == 35) {
                            GameScreens.updateStatusText();
                        }

                        drawBanner();
                        // The text is chosen on frames 79 to 85 only while resultTextId is outside
                        // 818 to 821, so it is normally chosen once per banner.
                        if ((Match.timer <= 85) && (Match.timer >= 79) && ((resultTextId < 818) || (resultTextId > 821))) {
                            resultText = null;
                            resultTextId = 818;
                            // Match results are stored six entries per goal, indexed by the goal
                            // count minus one. With no goals at all the index is -6, so this path
                            // needs at least one goal. With 3 goals the index is 12.
                            int resultIndex = ((Match.homeTeam.goals + Match.awayTeam.goals) - 1) * 6;
                            if (matchResults[resultIndex] != matchResults[resultIndex + 2]) {
                                resultTextId = 828;
                            } else if (rating >= 50) {
                                // A rating from 50 to 89 adds rating / 10 - 5, so 73 gives 818 + 2
                                // = 820. A rating of 90 or more adds 4. Below 50, or when the two
                                // compared result entries differ, the other ids are used.
                                resultTextId += ((rating == 100) ? 4 : ((rating / 10) - 5));
                            }

                            resultText = getString(resultTextId);
                            GameScreens.resetAnimation();
                        }
                    } else if (Match.timer < 200) {
                        GameScreens.drawTimedBanner(116, (bannerHeight + 3), 55);
                        if ((bannerTimer > 3) && (bannerTimer < 50)) {
                            if (bannerTimer < 30) {
                                graphics.setClip(0, 119, 320, (bannerHeight - 2));
                                textTop = 121;
                                drawTextBox(resultText, 73, 121, 8, 1, 1, 1, 3);
                            } else {
                                drawIconAt(headerIcon, 85, 135, 16);
                                drawString(graphics, headerText, 108, 135, 2, 17, 1);
                            }

                            drawPrompt(35, ((116 + bannerOffset) - 17), 0);
                        }
                    }
                }

                if (Match.phase == 5) {
                    Match.advance();
                }
                drawHud = true;
                break;
            case 2:
                if (Match.phase == 5) {
                    GameScreens.drawScoreboard();
                    Match.advance();
                }
                drawHud = true;
                break;
            case 3:
                if ((((Match.phase == 5) || (Match.phase == 12)) && (!Match.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if ((Match.phase == 0) && (Match.timer > 8)) {
                    GameScreens.drawSlideBanner(getString(494));
                }

                drawHud = true;
                break;
            case 4:
                if ((((Match.phase == 3) || (Match.phase == 12)) && (!Match.holdInput))) {
                    String s = (getString(552) + ' ') + getString(553);
                    GameScreens.drawSquadEditor();
                }

                if ((Match.phase == 0) && (Match.timer > 8)) {
                    GameScreens.drawSlideBanner(getString(491));
                }

                drawHud = true;
                break;
            case 5:
                if ((((Match.phase == 3) || (Match.phase == 12)) && (!Match.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if ((Match.phase == 0) && (Match.timer > 8)) {
                    GameScreens.drawSlideBanner(getString(492));
                }

                drawHud = true;
                int panelIndex;
                if (Match.activePlayer.team.mirrored) {
                    panelIndex = (Match.activePlayer.direction > 0) ? 2 : 1;
                } else {
                    panelIndex = (Match.activePlayer.direction > 0) ? 0 : 3;
                }
                if ((Match.phase < 6) && (showPanel)) {
                    drawPanelBoxAlt(panelIndex);
                }

                if ((Match.phase >= 6) && (showPanel)) {
                    drawExtendedPanel(panelIndex);
                }

                drawHeaderIcons();
                break;
            case 6:
                if ((((Match.phase == 1) || (Match.phase == 12)) && (!Match.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if (Match.phase == 2) {
                    GameScreens.drawSquadEditor();
                }

                drawHeaderIcons();
                if ((Match.phase == 0) && (Match.timer > 8)) {
                    GameScreens.drawSlideBanner(getString(496));
                }

                drawHud = true;
                break;
            case 7:
                if (((((Match.phase == 1) || (Match.phase == 12)) || (Match.phase == 2)) && (!Match.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if ((Match.phase == 0) && (Match.timer > 8)) {
                    GameScreens.drawSlideBanner(getString(497));
                }

                drawHeaderIcons();
            // Case 7 has no break, so after the header icons it falls through into default and
            // sets drawHud.
            default:
                drawHud = true;
                break;
            case 8:
                if ((Match.phase == 0) && (Match.timer > 8)) {
                    if (matchType != 99) {
                        graphics.setColor(0);
                        GameScreens.drawSlideBanner(getString(495));
                    }

                }

                if ((Match.phase == 2) && (!Match.holdInput)) {
                    GameScreens.drawSquadEditor();
                }

                if ((((viewMode != 13) && ((Match.phase == 5) || (Match.phase == 11))) && (Match.activeSide == 1))) {
                    // This branch runs only while activeSide is 1, so the goalkeeper taken is
                    // player 0 of team 0.
                    Player goalkeeper = Match.teams[1 - Match.activeSide].players[0];
                    goalkeeper.targetSide = goalkeeper.team.side;
                    if (Match.kickDirection == -1) {
                        // When the second projectPoint call also runs, it replaces projectedX and
                        // projectedY, so the indicator uses the offset of +1280 rather than -1280.
                        GameScreens.projectPoint((goalkeeper.x - 1280), (goalkeeper.y - 7680), 0);
                        if ((matchType != 99) && (!Match.activePlayer.team.mirrored)) {
                            GameScreens.projectPoint((goalkeeper.x + 1280), (goalkeeper.y - 7680), 0);
                        }

                        Actor.indicator.screenX = projectedX;
                        Actor.indicator.screenY = projectedY;
                        if (Actor.indicator.animation != 37) {
                            // The animation is restarted only when it changes, so it keeps running
                            // across frames.
                            Actor.indicator.setAnimation(37, true);
                        }

                        Actor.indicator.draw(graphics, scrollX, scrollY);
                        Actor.indicator.update();
                    } else if (Match.kickDirection == 1) {
                        GameScreens.projectPoint((goalkeeper.x - 1280), (goalkeeper.y + 5120), 0);
                        if ((matchType != 99) && (!Match.activePlayer.team.mirrored)) {
                            GameScreens.projectPoint((goalkeeper.x + 1280), (goalkeeper.y + 5120), 0);
                        }

                        Actor.indicator.screenX = projectedX;
                        Actor.indicator.screenY = projectedY;
                        if (Actor.indicator.animation != 38) {
                            Actor.indicator.setAnimation(38, true);
                        }

                        Actor.indicator.draw(graphics, scrollX, scrollY);
                        Actor.indicator.update();
                    }
                }

                if (((matchType == 99) && (Match.penaltyCount != 0)) && (Match.phase == 0)) {
                    graphics.setClip(0, 0, 320, 224);
                    GameScreens.fillRectColor(94, 142, 132, 40);
                    graphics.setClip(0, 0, 320, 224);
                    Actor.panel.sprite.drawPart(graphics, 78, 0, 92, 124, 0, 0);
                    graphics.setColor(5123203);
                    graphics.drawLine(96, 161, 222, 161);
                    for (int column = 0; column < 5; column++) {
                        graphics.drawLine(126 + (column * 19), 142, 126 + (column * 19), 180);
                    }

                    setupSprite(0, 101, 148);
                    drawSpriteClipped(graphics, 101, 148);
                    setupSprite(1, 101, 166);
                    drawSpriteClipped(graphics, 101, 166);
                    drawString(graphics, getString(495), 160, 130, 2, 18, 0);
                    // one mark per kick of the current round of ten, two rows
                    for (int shot = 0; shot < (((Match.penaltyCount - 1) % 10) + 1); shot++) {
                        Actor.indicator.setAnimation((Match.penaltyScored[shot]) ? 32 : 31, false);
                        Actor.indicator.sprite.drawFrameFlipped(graphics, 135 + (19 * (shot / 2)), 151 + (19 * (shot % 2)), false, false, Actor.indicator.frame, 0);
                    }

                }

                if ((((Match.activePlayer != null) && ((Match.phase == 9) || (Match.phase == 5))) && ((viewMode != 13) || (Match.activePlayer == Player.selected)))) {
                    drawString(graphics, getString(533), 7, 172 - fontHeights[2] - 2, 2, 1, ((weatherType == 1) ? 3 : 1));
                    int nameId = (Match.activePlayer.team.side == Match.homeTeam.side) ? 744 : 797;
                    drawTextLines(splitLines(getString(nameId), 293), 7, 172, 8, 1, 1, ((weatherType == 1) ? 3 : 1), -1);
                }
                break;
            case 9:
                if ((Replay.isRunning()) && (Match.timer > 30)) {
                    drawBackdrop();
                }

                if (Match.timer == 1) {
                    drawHud = true;
                }

                if (displayMode == 5) {
                    redrawView(scrollX, scrollY);
                    renderScene();
                }

                if (Match.timer < 55) {
                    GameScreens.drawScoreboard();
                } else if ((Match.timer >= 55) && (Match.timer <= 65)) {
                    GameScreens.resetAnimation();
                } else {
                    if (bannerStyle != 106) {
                        GameScreens.drawTimedBanner(152, (bannerHeight + 12), 80);
                    }

                    if ((bannerTimer > 3) && (bannerTimer < 75)) {
                        drawTextBox(resultText, 85, 157, 8, 1, 1, 1, (-1));
                        drawPrompt(35, ((132 + bannerHeight) - bannerShift), 0);
                    }

                    if ((Match.timer >= 120) && ((frameCount % 10L) < 5L)) {
                        drawString(graphics, getString(794), 160, 203, 2, 2, 2);
                    }

                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                drawBackdrop();
                if ((Match.state == 12) || (Match.state == 13)) {
                    drawCountdown();
                }

                renderView(500, true);
                break;
            case 15:
            case 16:
            case 17:
                if ((Match.state == 15) || (Match.state == 17)) {
                    int minTimer = (modeFlags[modeIndex] == 0) ? 0 : 100;
                    // State 15 shows the goals only when modeFlags is nonzero. Either state shows
                    // them only while the timer is above minTimer and below 420.
                    if ((!(((Match.state == 15) && (modeFlags[modeIndex] == 0))) && ((Match.timer > minTimer) && (Match.timer < 420)))) {
                        if (homeOnLeft) {
                            // The two goals swap color sets depending on homeOnLeft, so each
                            // team's goal keeps its own color.
                            selectTeamColors(1, 2);
                        } else {
                            selectTeamColors(5, 2);
                        }

                        drawSpriteAt((668 - scrollX), (672 - scrollY), 1, goalSprite);
                        if (homeOnLeft) {
                            selectTeamColors(5, 2);
                        } else {
                            selectTeamColors(1, 2);
                        }

                        drawSpriteAt((848 - scrollX), (610 - scrollY), 1, goalSprite);
                    }

                    renderView(500, true);
                    graphics.setClip(0, 15, 320, 194);
                    drawBackdrop();
                }

                drawModeScreen(Match.state - 15);
                break;
            case 18:
                drawBackdrop();
                renderView(500, true);
                // The intro ends after 60 ticks or on a key press. It returns at once so the HUD
                // block below is not drawn for this frame.
                if (((Match.timer >= 60) || (isKeyPressed(4352, 2)))) {
                    GameScreens.setState(2);
                    GameFlow.playSound(107);
                    GameScreens.resetAnimation();
                    Match.startState(1);
                    Match.phase = 4;
                    return;
                }

                break;
            case 19:
                renderViewWithOptions(500, false, false, true);
                break;
            case 20:
                if ((((Match.phase == 5) || (Match.phase == 12)) && (!Match.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                break;
        }
        if (drawHud) {
            graphics.setClip(0, 0, 320, 224);
            if (matchType != 99) {
                if ((((Actor.eventType == 1) || (Actor.eventType == 10)) && (!Actor.eventHidden))) {
                    GameScreens.projectPoint(Actor.eventX, Actor.eventY, 0);
                    Actor.indicator.screenX = projectedX;
                    Actor.indicator.screenY = projectedY;
                    Actor.indicator.setAnimation(20, true);
                    Actor.indicator.draw(graphics, scrollX, scrollY);
                }

                drawClockHud();
                drawDistanceHud(graphics);
                drawHealthBar();
                drawFlagMarker();
                updateHitFlashes();
                if (Match.showDistance()) {
                    // The distance is rounded to the nearest ten before being shown in metres. A
                    // distance of 347 shows as "35 m".
                    drawString(graphics, ((Match.getDistance() + 5) / 10) + " m", 160, 65, 2, 18, (weatherType == 1) ? 9 : 1);
                }

                if (viewMode == 13) {
                }

            } else {
                drawHealthBar();
            }
        } else if (((Match.state == 8) && (Match.phase > 3))) {
            graphics.setClip(0, 0, 320, 224);
            if (matchType != 99) {
                drawClockHud();
                drawDistanceHud(graphics);
            }

            drawHealthBar();
        } else if ((((Match.state == 7) || (Match.state == 3)) || (Match.state == 6)) || (Match.state == 5) || (Match.state == 4)) {
            if (Match.phase > 5) {
                drawClockHud();
                drawDistanceHud(graphics);
                drawHealthBar();
            }
        }
        drawSpeedBar();
        graphics.setClip(0, 0, 320, 224);
    }

    public static void drawInfoBar() {
        String s = "";
        if (infoMode == 0) {
            s = teamNames[0] + getString(1091);
            for (int i = 0; i < 3; i++) {
                // stats are stored as signed bytes and shown unsigned
                s = s + (teamStats[3 * selectedTeams[0] + i] + ((teamStats[3 * selectedTeams[0] + i] < 0) ? 256 : 0)) + getString(927) + getString(562 + i) + getString(928);
            }
        }
        drawInfoText(s, 0, 208, 320, 16);
    }

    static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        // Empty or negative sizes are skipped without changing the current color.
        if ((width <= 0) || (height <= 0)) {
            return;
        }

        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void initSlots(int slot) {
        // Every one of the ten slots starts at -1, whatever value is passed in.
        slots = new int[10];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }

    }

    public static void drawSquareGrid() {
        graphics.setColor(0, 0, 0);
        int step = Match.transitionTimer;
        if ((step <= 0) || (step > 24)) {
            return;
        }

        // The step is 1 to 24 here, so % 32 has no effect. The square grows 1 pixel per step up to
        // 16 at step 16, then shrinks back to 8 at step 24. Each square stays centred on its
        // 16-pixel cell, at 8 + 16 * column.
        int size = ((step % 32) < 16) ? ((step % 32) << 1) / 2 : 32 - (((step % 32) << 1) / 2);
        for (int column = 0; column < 21; column++) {
            for (int row = 0; row < 15; row++) {
                graphics.fillRect(8 + (column << 4) - (size >> 1), 8 + (row << 4) - (size >> 1), size, size);
            }

        }

    }

    public static void handlePause() {
        if (Match.holdInput) {
            Match.resume();
        }

    }

    private static void drawSpeedBar() {
        if (hudHidden) {
            return;
        }

        int offset = 0;
        if (viewMode == 6) {
            offset = hudOffset;
        }
        boolean showBar = false;
        // The bar also stays visible until frameCount reaches barVisibleUntil, even after the kick
        // states have ended.
        if ((((((Player.kickState == 5) && (Player.power >= 3)) || (Player.kickState == 7)) || (Player.kickState == 2)) || (Player.kickState == 3)) || ((Player.kicker != null) && ((Player.kicker.action == 3) || (Player.kicker.action == 4))) || (frameCount < Player.barVisibleUntil)) {
            showBar = true;
        }

        if (showBar) {
            if ((Player.kicker != null) && ((Player.kicker.action == 3) || (Player.kicker.action == 4))) {
                if (!Player.kicker.team.mirrored) {
                    // Once the kicker is at or past 49152 on its attacking side, with the sign
                    // flipped for a mirrored team, the bar is not drawn at all.
                    if (Player.kicker.x >= 49152) {
                        return;
                    }
                } else {
                    if (Player.kicker.x <= (-49152)) {
                        return;
                    }
                }
            }

            int barWidth = barSprite.frameWidths[1];
            // Power runs on a scale of 12. With a bar 60 pixels wide, power 6 clips the painted
            // bar to 30 pixels.
            int fillWidth = (barWidth * Player.power) / 12;
            graphics.setClip(barX - 3, (barY - 1) - offset, fillWidth, barSprite.frameHeights[1]);
            barSprite.paint(graphics, 1, barX - 2, (barY - 1) - offset, 0);
            if (Player.powerMarker != 0) {
                int markerPos;
                // The marker is clamped to the bar's width, so a powerMarker above 12 still sits
                // at the right end.
                if ((markerPos = (barWidth * Player.powerMarker) / 12) > barWidth) {
                    markerPos = barWidth;
                }

                markerPos += barX;
                Glyphs.sheets[4].drawPart(graphics, 42, barFrame, markerPos - 5, barY - 7, 0, 0);
                // The marker frame alternates on every draw, which makes it flicker.
                barFrame = (barFrame == 0) ? 1 : 0;
            }

        }
    }

    public static void drawDistanceHud(Graphics g) {
        if (4 != displayMode) {
            return;
        }

        g.setClip(0, 0, 320, 224);
        drawPanelBox(g, 5, 7, 59, 14);
        int side = homeOnLeft ? 0 : 1;
        int dl = homeOnLeft ? Match.homeTeam.goals : Match.awayTeam.goals;
        int dr = homeOnLeft ? Match.awayTeam.goals : Match.homeTeam.goals;
        if (flagsImage != null) {
            g.setClip(8, 9, 11, 9);
            g.setColor(0);
            g.fillRect(8, 9, 11, 9);
            g.setClip(9, 10, 9, 7);
            // The flags image holds two 7-pixel rows. When side is 0, the left box shows row 0 and
            // the right box shows row 1; when side is 1 they swap.
            g.drawImage(flagsImage, 9, 10 + ((0 - side) * 7), 0);
            g.setClip(49, 9, 11, 9);
            g.setColor(0);
            g.fillRect(49, 9, 11, 9);
            g.setClip(50, 10, 9, 7);
            g.drawImage(flagsImage, 50, 10 + ((side - 1) * 7), 0);
        }

        drawString(g, (dl + getString(931)) + dr, 35, 10, 2, 2, 1);
    }

    private static void drawPanelBox(Graphics g, int x, int y, int w, int h) {
        fillColorRect(g, 664482, x + 1, y + 1, w - 3, h - 3);
        g.setColor(0);
        g.drawLine(x + 1, y, (x + w) - 3, y);
        g.drawLine(x, y + 1, x, (y + h) - 3);
        g.drawLine((x + w) - 2, y + 1, (x + w) - 2, (y + h) - 3);
        g.drawLine(x + 1, (y + h) - 2, (x + w) - 3, (y + h) - 2);
    }

    private static void drawClockHud() {
        graphics.setClip(0, 0, 320, 224);
        drawPanelBox(graphics, 262, 7, 40, 14);
        clockText.delete(0, clockText.length());
        // The clock stops at 45:00 for matchType 1 and at 90:00 otherwise, whatever minutes holds.
        if (minutes >= ((matchType == 1) ? 45 : 90)) {
            clockText.append((matchType == 1) ? "45:00" : "90:00");
        } else {
            if (minutes < 10) {
                clockText.append('0');
            }

            clockText.append(minutes);
            clockText.append(':');
            if (seconds < 10) {
                clockText.append('0');
            }

            clockText.append(seconds);
        }

        if ((matchType == 3) || (matchType == 4)) {
            drawPanelBox(graphics, 242, 7, 20, 14);
            drawString(graphics, getString(1093), 252, 14, 2, 18, 1);
            drawString(graphics, clockText.toString(), 282, 14, 2, 18, 3);
        } else {
            drawString(graphics, clockText.toString(), 281, 13, 2, 18, 1);
        }

        // The ticker is reset at minute 39 or 84, one minute before the scroll text starts.
        if ((minutes == 39) || (minutes == 84)) {
            tickerX = 320;
        }

        // Outside the scrolling period, the marker is put back to its resting place.
        if ((((minutes > 39) && (matchType == 1)) || ((minutes > 84) && (matchType == 2)))) {
            GameScreens.drawScrollText();
        } else {
            markerY = -1;
            markerX = 13;
        }

    }

    private static void drawBanner() {
        if (Match.timer < 35) {
            if (Match.timer < 5) {
                // The banner slides in 54 pixels per tick, from 480 at tick 0 to 264 at tick 4. It
                // holds at 160 during ticks 5 to 14, then slides out to -110 by tick 20.
                bannerX = 480 - (54 * Match.timer);
            } else if (Match.timer < 15) {
                bannerX = 160;
            } else if (Match.timer < 21) {
                bannerX = 160 - (54 * (Match.timer - 15));
            }

            // The badge moves 5 pixels left per tick, and the label never goes left of 320.
            int labelX = (badgeX = 480 - (Match.timer * 5)) - 55;
            if (labelX <= 320) {
                labelX = 320;
            }

            drawCountLabel(rating, labelX);
            // blink while the banner holds still
            if (((Match.timer > 5) && (Match.timer < 15)) && ((Match.timer % 4) < 2)) {
                return;
            }

            graphics.setClip(bannerX - 55, 40, bannerImage.getWidth(), bannerImage.getHeight());
            graphics.drawImage(bannerImage, bannerX - 55, 40, 20);
        } else {
            // Past tick 83 the counter is reset, so the next banner counts up from zero.
            if ((Match.timer > 83)) {
                ratingCounter = 0;
            } else {
                drawCountLabel(rating, 320);
            }

            GameScreens.drawScoreboard();
        }

    }

    private static void drawCountLabel(int progress, int x) {
        if (Match.timer == 0) {
            return;
        }

        int resultIndex = (Match.homeTeam.goals + Match.awayTeam.goals) - 1;
        // The label is hidden under the same condition that picks text 828 in runFrame. Like that
        // code, it needs at least one goal for the index to be valid.
        if ((matchResults != null) && (matchResults[resultIndex * 6] != matchResults[resultIndex * 6 + 2])) {
            return;
        }

        int frame;
        // The sprite frame is 1 for a rating of 90 or more, 0 for 80 to 89, 2 for 70 to 79 and 3
        // below 70.
        if (progress >= 80) {
            frame = (progress < 90) ? 0 : 1;
        } else {
            frame = (progress >= 70) ? 2 : 3;
        }

        // The counter is shown as tens and units around a separator string, so 73 shows its 7 and
        // 3. A counter of 100 is shown as "10".
        String ts = (ratingCounter / 10) + getString(925) + (ratingCounter % 10);
        if (ratingCounter == 100) {
            ts = "10";
        }

        graphics.setClip(x - 100 - 1, 105, 320 - (x - 100) + 1, 35);
        ratingSprite.sprite.drawFrame(graphics, frame + 0, x, 105, 0, 0, 0);
        // The counter only advances once the label has reached its resting x of 320.
        if (x == 320) {
            drawString(graphics, ts + "", x - 63, 112, 0, 0, 1);
            // count up by three until the rating is reached
            ratingCounter = ((ratingCounter + 3) < progress) ? (ratingCounter + 3) : progress;
        }

    }
}
