/*
 * Runs one frame of a menu-driven game screen. drawScreen takes a screen id, draws that screen
 * into the shared screenGraphics and reads keys to move the highlighted row or switch to another
 * screen. State kept between frames lives in public static fields that the cases read and write:
 * activeIndex and scrollOffset2 hold the highlighted and first visible row, menuItems holds the
 * current id list, and changed asks for a full redraw of background, panels and dialog and is
 * cleared once that is done. Cases that end with break fall through to one shared
 * GameController.updateState call, and the others return, some after calling it themselves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas and implements Runnable, but drawScreen works only through static fields, so
 * every value it keeps between frames lives in the fields below rather than in an instance.
 */
public class GameState2 extends Canvas implements Runnable {

	/**
	 * Draws screen i and handles its input for one frame. Ids with no case return at once without
	 * updating the controller.
	 */
	public static void drawScreen(int i) {

		switch (i) {

		case 3: {
			// Any exception from pollWorker or stopSound is only printed, so the menu still draws
			// this frame.
			try {
				GameActions.pollWorker();
				stopSound();
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			// The flags choose which menu to show and are checked in the order flag20, flag14,
			// flag17, flag11, flag13, then the seven-entry default. flag13 requires !flag11 and
			// flag14 requires !flag13, so those three never compete.
			boolean flag9 = difficulty == 99;
			boolean flag11 = !confirmFlag
					&& (flag9
							|| BattleEngine.stage != 0
							|| (BattleEngine.stage == 9 && GameActions
									.shouldSwapTurn()))
					&& gameMode != 2;
			boolean flag13 = (gameMode == 2 || gameMode == 6)
					&& !flag11;
			boolean flag14 = (BattleEngine.stage == 7
					|| BattleEngine.stage == 5
					|| (BattleEngine.stage == 8 && !confirmFlag && difficulty != 99)
					|| BattleEngine.stage == 3 || BattleEngine.stage == 6)
					&& (BattleEngine.pendingIndex == 0 || -1 == BattleEngine.pendingIndex)
					&& (BattleEngine.stageCode == 5
							|| BattleEngine.stageCode == 6) && !flag13;
			boolean flag17 = flag11
					&& (BattleEngine.stageCode == 12
							|| BattleEngine.stageCode == 7
							|| BattleEngine.stageCode == 11
							|| BattleEngine.stageCode == 17
							|| BattleEngine.stageCode == 15
							|| BattleEngine.stageCode == 0
							|| BattleEngine.stageCode == 3
							|| ((BattleEngine.stage == 4 || BattleEngine.menuId == 5
							|| BattleEngine.stage == 7 || BattleEngine.stage == 6)
									&& BattleEngine.currentPlayer != null && BattleEngine.currentPlayer.ammo != 0))
					|| (BattleEngine.stage == 7 && BattleEngine.currentUnit != null && BattleEngine.currentUnit.rank == 2);
			boolean flag20 = flag9 || confirmFlag;
			// On a full redraw the game view is rebuilt first, so the menu and dialog drawn below
			// sit on top of it.
			if (changed) {
				GameRenderer.redrawView(cameraX, cameraY);
				GameRenderer.renderScene();
				GameRenderer.updateHint();
				GameScreens.drawBackground(true, true);
			}
			if (flag20) {
				menuItems = (new int[] { 463, 467, 468, 469 });
			} else if (flag14) {
				menuItems = (new int[] { 463, 465, 466, 470, 467, 468,
						469 });
			} else if (flag17) {
				menuItems = (new int[] { 463, 466, 467, 468, 469 });
			} else if (flag11) {
				menuItems = (new int[] { 463, 465, 466, 467, 468, 469 });
			} else if (flag13) {
				if (extendedMode) {
					menuItems = (new int[] { 463, 464, 467, 474, 469 });
				} else {
					menuItems = (new int[] { 463, 467, 474, 469 });
				}
			} else {
				menuItems = (new int[] { 463, 465, 466, 464, 467, 468,
						469 });
			}
			// At most four rows show at once. With the seven-entry default list, k is 7 and l is
			// 4, and the end row passed to drawMenuItems is capped at k.
			int k = menuItems.length;
			int l = k <= 4 ? k : 4;
			Car.sound.play(97, true);
			drawMenuItems(screenGraphics, 160, 44,
					scrollOffset2 + l <= k ? scrollOffset2 + l : k,
					activeIndex, menuItems, 0);
			int j1;
			// Maps the highlighted id to a caption string id. Ids with no mapping, such as 470 and
			// 474, give -1, so the caption shows only the score line.
			switch (menuItems[activeIndex]) {
			default:
				j1 = -1;
				break;

			case 463:
				j1 = 611;
				break;

			case 464:
				j1 = 614;
				break;

			case 465:
				j1 = 612;
				break;

			case 466:
				j1 = 613;
				break;

			case 467:
				j1 = 615;
				break;

			case 468:
				j1 = 616;
				break;

			case 469:
				j1 = 617;
				break;
			}
			// Score line: first label, score of playerA, the separator string 931, score of
			// playerB, then the second label.
			String s6 = (new StringBuffer()).append(labelArray[0])
					.append(" ").append(BattleEngine.playerA.score)
					.append(getStringAt(931))
					.append(BattleEngine.playerB.score).append(" ")
					.append(labelArray[1]).toString();
			if (gameMode == 0) {
				String s8 = s6;
				if (j1 > 0)
					s8 = (new StringBuffer()).append(getStringAt(j1))
							.append(" - ").append(s6).toString();
				drawScrollingMessageAt(s8, 0, 208, 320, 16);
			}
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(534), true, true);
			}
			// When the list scrolls, an indicator is drawn around the middle of the visible rows.
			// With l 4 it is at y 41 + (116 - 3) / 2 = 97 with size 58.
			if (k > 4)
				drawMenuItem(160, 41 + ((l * 29 - 3) / 2), l * 29 / 2,
						0, 0);
			// Wraps around the ends. Mask 1 on row 0 jumps to the last row and scrolls it to the
			// bottom: k 7 and l 4 give activeIndex 6 and scrollOffset2 3. Mask 16 on the last row
			// returns to the top. Any other move goes through stepValue.
			if (activeIndex == 0 && isKeyHeld(1) || activeIndex == k - 1
					&& isKeyHeld(16)) {
				if (activeIndex == 0 && isKeyHeld(1)) {
					activeIndex = k - 1;
					scrollOffset2 = activeIndex - l + 1;
				} else {
					activeIndex = 0;
					scrollOffset2 = 0;
				}
			} else {
				activeIndex = stepValue(1, 16, activeIndex, k, true);
			}
			// Keeps the highlighted row visible. Moving below the window puts it on the bottom
			// row, and moving above it shifts the window up by one.
			if (activeIndex > ((scrollOffset2 + l) - 1))
				scrollOffset2 = activeIndex - l + 1;
			else if (activeIndex < scrollOffset2)
				scrollOffset2--;
			// map the visible row to the full option index
			int l1 = activeIndex;
			// The shift is l1 + 2 for flag17 rows after the first, l1 + 1 for flag11 rows past 2,
			// and l1 + 2 (extendedMode) or l1 + 3 for flag13 rows 1 to 5. For example, flag11 row
			// 3 becomes 4, and non-extended flag13 row 2 becomes 5.
			if (flag14 || flag20) {
				;
			} else if (flag17) {
				if (l1 > 0)
					l1 += 2;
			} else if (flag11) {
				if (l1 > 2)
					l1++;
			} else if (flag13 && l1 != 0 && l1 < 6)
				if (extendedMode) {
					l1 += 2;
				} else {
					l1 += 3;
				}
			if (isKeyHeld(0x2100)) {
				// Option 0 goes to state 4 and every other option to state 2 before the option's
				// own state id is applied.
				GameScreens.setState(l1 == 0 ? 4 : 2);
				if (l1 == 0) {
					exitRequested2 = false;
					// Leaving through option 0 settles a pending event: trySpawnEvent runs once,
					// confirmPending is cleared, and phase 20 is set when itemCounts[0] differs
					// from itemLimits[0]. The mask 4096 path below repeats this block, so both
					// must stay in step.
					if (confirmPending
							&& outcome != -1
							&& BattleEngine.stageCode < 11) {
						GameRenderer.trySpawnEvent();
						confirmPending = false;
						if (itemLimits[0] != itemCounts[0])
							BattleEngine.setPhase(20,
									BattleEngine.pendingIndex,
									BattleEngine.changed,
									BattleEngine.showResult);
					}
					return;
				}
				int i2;
				// The state id comes from hintBytes for the short list and from levelKeys
				// otherwise. Option 3 is overridden to 600 (also setting busyFlag) under flag14,
				// or to 105 under flag17.
				if (flag20) {
					i2 = hintBytes[l1];
				} else {
					i2 = levelKeys[l1];
				}
				if (flag14 && l1 == 3) {
					busyFlag = true;
					i2 = 600;
				}
				if (flag17 && l1 == 3) {
					i2 = 105;
				}
				GameFlow.applyState(i2);
				// hitCount is reset whenever an option is taken.
				hitCount = 0;
				// Options 5 and 6 set menuPhase to 0 and 1. Under flag20 menuPhase is l1 - 2
				// instead, which replaces any value set just above.
				if (l1 == 5 || l1 == 6)
					menuPhase = l1 - 5;
				if (flag20)
					menuPhase = l1 - 2;
				return;
			}
			// Mask 4096 leaves like option 0, but also stops isMuted and plays sound 1001 first.
			if (isKeyHeld(4096)) {
				isMuted = false;
				playSound(1001);
				GameScreens.setState(4);
				exitRequested2 = false;
				if (confirmPending && outcome != -1
						&& BattleEngine.stageCode < 11) {
					GameRenderer.trySpawnEvent();
					confirmPending = false;
					if (itemLimits[0] != itemCounts[0])
						BattleEngine.setPhase(20, BattleEngine.pendingIndex,
								BattleEngine.changed, BattleEngine.showResult);
				}
			}
			return;
		}

		case 50: {
			// receivePacket(0) runs every frame this screen is shown, before any drawing.
			GameRenderer.receivePacket(0);
			// repaintNeeded makes initParticles run once and is then cleared.
			if (repaintNeeded) {
				GameRenderer.initParticles();
				repaintNeeded = false;
			}
			if (highScore == 2) {
				GameRenderer.drawRain();
			} else if (highScore == 1) {
				GameRenderer.updateRain();
			}
			// Mask 0x100 flips isStopped, which chooses between the two-bar and triangle marker
			// drawn below.
			if (isKeyHeld(0x100))
				isStopped = !isStopped;

			// The tick values are copied here and written back at the end of the drawing branch,
			// so calls made while drawing cannot leave them changed. The local maxTick hides the
			// field, which is why the field is written as GameState2.maxTick.
			int curTick = currentTick;
			int minTck = minTick;
			int maxTick = GameState2.maxTick;
			// Leaves the screen on mask 0x1000, on mask 0x100 once currentTick has reached
			// maxTick, or when InputState key 7 is held with state 4.
			if (isKeyHeld(0x1000) || curTick == maxTick && isKeyHeld(0x100) || InputState.isHeld(7, 0) && InputState.keyState(7) == 4) {
				exitRequested = false;
				isStopped = true;
				hasFocus = true;
				exitRequested2 = false;
				BattleEngine.needsRedraw = true;
				// With gameMode2 0, lastStep 2 and a score change, the turn is finished and
				// nextScreen is set to 106, returning before state 4 is set.
				if (gameMode2 == 0 && lastStep == 2
						&& GameActions.hasScoreChange()) {
					GameActions.finishTurn();
					nextScreen = 106;
					return;
				}
				GameScreens.setState(4);
				hitCount = -1;
			} else {
				// k3 is the top of the bar row, one font height plus one pixel above the bottom
				// edge at 224.
				int k3 = 224 - bitmapBytes[2] - 1;
				drawTopBar(500, false);
				Car.uiSprites.renderer.draw(screenGraphics, 83, 0, 280, 5, 0, 0);
				if (animTick2 % 10 < 5)
					drawText(screenGraphics, getStringAt(918), 5, 7, 0, 17, 0);
				// Draws the two arrow buttons: l4 0 labelled "4" and l4 1 labelled "6". An arrow
				// turns yellow while its mask (0x40 or 4) is held or flagged, and lighting it also
				// clears isStopped.
				for (int l4 = 0; l4 < 2; l4++) {
					if ((!isKeyHeld(0x40) && !hasFlag(0x40) || l4 != 0)
							&& (!isKeyHeld(4) && !hasFlag(4) || l4 != 1)) {
						screenGraphics.setColor(0xffffff);
					} else {
						screenGraphics.setColor(251, 207, 2);
						isStopped = false;
					}
					drawText(screenGraphics, l4 == 0 ? "4" : "6", (l4 == 0 ? 3 : 75) + xOffset, 214, 2, 1, 0);
					screenGraphics.setClip(0, 0, 320, 224);
					screenGraphics.fillRect((l4 == 0 ? 21 : 62) + xOffset, k3, 2, 8);
					screenGraphics.fillTriangle((l4 == 0 ? 21 : 64) + xOffset, k3, (l4 == 0 ? 13 : 72) + xOffset, k3 + 4, (l4 == 0 ? 22 : 62) + xOffset, k3 + 4 + 4);
				}

				screenGraphics.setColor(0xffffff);
				screenGraphics.drawRect(24 + xOffset, k3 + 1, 36, 5);
				screenGraphics.setColor(228, 140, 6);
				// Fill width is elapsed over total, scaled to 35 pixels, with both spans unwrapped
				// through 8600. For example, minTick 8500, currentTick 100 and maxTick 300 give i5
				// 200 and j5 400, so the fill is 17 pixels. j5 is never 0 after the second check.
				int i5 = currentTick - minTick;
				int j5 = GameState2.maxTick - minTick;
				if (i5 < 0)
					i5 = currentTick + 8600 - minTick;
				if (j5 <= 0)
					j5 = GameState2.maxTick + 8600 - minTick;
				screenGraphics.fillRect(25 + xOffset, k3 + 2, (i5 * 35) / j5, 4);
				screenGraphics.setColor(0xff0000);

				// At maxTick a solid square is drawn. Otherwise a marker blinks on for five of
				// every ten animTick2 values, showing two bars when isStopped is set and a triangle
				// when it is not.
				if (currentTick == GameState2.maxTick) {
					screenGraphics.fillRect(90 + xOffset, k3 + 1, 8, 8);
				} else if (animTick2 % 10 < 5) {
					if (isStopped) {
						screenGraphics.fillRect(90 + xOffset, k3 + 1, 4, 8);
						screenGraphics.fillRect(96 + xOffset, k3 + 1, 4, 8);
					} else {
						screenGraphics.fillTriangle(91 + xOffset, k3, 99 + xOffset, k3 + 4, 91 + xOffset, k3 + 4 + 4);
					}
				}
				drawText(screenGraphics, "5", 105 + xOffset, 214, 2, 1, 0);
				currentTick = curTick;
				GameState2.minTick = minTck;
				GameState2.maxTick = maxTick;
			}
			return;
		}

		case 101: {
			// Consumes the flag set by case 205, so input cleared on leaving that screen stays
			// cleared on the first frame back here.
			if (isMouseDown) {
				isMouseDown = false;
				inputLocked = false;
				InputState.clearInput();
			}
			// On the first frame, sound 11 is played. firstRun is cleared only when autoPlay is
			// on, so without it the sound repeats each time animTick2 is 1.
			if (animTick2 == 1 && firstRun) {
				isMuted = false;
				playSound(11);
				if (autoPlay)
					firstRun = false;
			}
			// A full redraw repaints the whole screen, skipping the loading background while
			// exitRequested2 is set. Other frames redraw only the 160 by 68 region at 160,140.
			if (changed) {
				GameScreens.drawBackground(true, false);
				if (!exitRequested2) {
					screenGraphics.setClip(0, 0, 320, 224);
					GameScreens.drawLoadingBackground();
				}
			} else {
				screenGraphics.setClip(160, 140, 160, 68);
				GameScreens.drawLoadingBackground();
			}
			// count the entries that are shown
			cursorRow = 0;
			// cursorRow is rebuilt from scratch each frame, so it follows the current
			// Dialog.isEnabled and soundReady.
			for (int j = 0; j < tableIndices.length; j++) {
				if ((Dialog.isEnabled() || j != 3) && (soundReady || j != 4))
					cursorRow++;
			}
			// rows counts raw entries from scrollOffset2 until five visible ones are found. With
			// scrollOffset2 0 and entries 3 and 4 both hidden, indexes 0, 1, 2, 5 and 6 are shown,
			// so rows is 7. The loop always ends because entries past 4 always count. The end
			// index passed to drawMenuItems is capped at 9.
			int rows = 0;
			int shown = 0;
			int index = 0;
			while (shown < 5) {
				if ((Dialog.isEnabled() || index + scrollOffset2 != 3)
						&& (soundReady || index + scrollOffset2 != 4))
					shown++;
				rows++;
				index++;
			}
			drawMenuItems(screenGraphics, 160, 44,
					scrollOffset2 + rows > 9 ? 9 : rows + scrollOffset2,
					activeIndex, tableIndices, 0);
			GameScreens.drawTimedCaption(9, rows);
			drawScrollingMessageAt(getStringAt(588 + activeIndex), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(0), false, true);
			}
			// In extendedMode, mask 512 cycles gameMode 0 to 3 to 13 to 0 and copies it to
			// prevModeCode, while other modes stay unchanged. Mask 2048 cycles Unit.debugCount
			// through 1 to 10, so 10 becomes 1 and 3 becomes 4. The mode and count are then
			// printed in red.
			if (extendedMode) {
				String mode = "other";
				if (isKeyHeld(512)) {
					switch (gameMode) {
					case 0:
						gameMode = 3;
						break;

					case 3:
						gameMode = 13;
						break;

					case 13:
						gameMode = 0;
						break;

					default:
						break;
					}
					prevModeCode = gameMode;
				} else if (isKeyHeld(2048)) {
					Unit.debugCount = Unit.debugCount % 10 + 1;
				}
				switch (gameMode) {
				case 0:
					mode = "NORMAL";
					break;

				case 3:
					mode = "CPU VS CPU";
					break;

				case 13:
					mode = "LEGEND";
					break;

				default:
					break;
				}
				screenGraphics.setClip(0, 0, 320, 224);
				screenGraphics.setColor(0xff0000);
				screenGraphics.drawString((new StringBuffer()).append("mode:").append(mode).toString(), 20, 30, 0);
				screenGraphics.drawString((new StringBuffer()).append("num:").append(Unit.debugCount).toString(), 20, 40, 0);
			}
			// This case returns after its own updateState call, so it also runs updateTitleMenu
			// each frame.
			GameController.updateState();
			GameActions.updateTitleMenu();
			return;
		}

		case 107:
			hasFocus = true;
			// Rewinds currentTick to minTick and switches to screen 50. Either side menu whose
			// openFlag is nonzero is set back to frame 0.
			currentTick = minTick;
			InputState.render(screenGraphics);
			GameFlow.applyState(50);
			if (Car.menuLeft.openFlag != 0)
				Car.menuLeft.setFrame(0, false);
			if (Car.menuRight.openFlag != 0)
				Car.menuRight.setFrame(0, false);
			return;

		case 125: {
			int i1 = 0;
			// i1 equals detailIndex for 0 to 3, 12 and 13, and detailIndex + 3 for 4 to 11. Any
			// other value leaves it at 0.
			switch (detailIndex) {
			case 0:
				i1 = detailIndex;
				break;

			case 1:
				i1 = detailIndex;
				break;

			case 2:
				i1 = detailIndex;
				break;

			case 3:
				i1 = detailIndex;
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				i1 = detailIndex + 3;
				break;

			case 12:
				i1 = 12;
				break;

			case 13:
				i1 = 13;
				break;
			}
			int i2;
			// Picks the title string. Indexes 9 and 10 are fixed; otherwise i1 above 6 maps to 901
			// + i1 - 7 and the rest to i1 + 73. For example, detailIndex 5 gives i1 8 and string
			// 902, and detailIndex 2 gives string 75.
			if (detailIndex == 10)
				i2 = 60;
			else if (detailIndex == 9)
				i2 = 61;
			else if (i1 > 6)
				i2 = 901 + (i1 - 7);
			else
				i2 = i1 + 73;
			screenGraphics.setClip(0, 0, 320, 224);
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
				GameScreens.drawPanel(27, 46, 262, 144);
				Car.uiSprites.renderer.draw(screenGraphics, 100, 0,
						21, 46, 0, 0);
				drawText(screenGraphics, getStringAt(i2), 160, 51, 2,
						2, 0);
				drawMenuItem(160, 50, 94, 1, 0);
			}
			recordIndex = 66;
			// j2 is 1 unless the flag byte equals 1. k2 joins bytes 1 and 2 little-endian: bytes
			// 0x34 and 0x12 give 0x1234. The & 0xff keeps a negative low byte from spreading its
			// sign into the high bits.
			int j2 = slotColumns[detailIndex * 3] != 1 ? 1 : 0;
			int k2 = (slotColumns[detailIndex * 3 + 1] & 0xff)
					| ((slotColumns[detailIndex * 3 + 2] << 8) & 0xff00);
			// Only on a full redraw: j2 1 shows the wrapped string 538, otherwise the species k2
			// is loaded and its icon and label are drawn.
			if (changed)
				if (j2 == 1) {
					screenGraphics.setColor(0xffffff);
					String s;
					drawWrappedText(s = wrapText(getStringAt(538), 250),
							160, 154, 10, 1, 2, 5, -1);
				} else {
					GameRenderer.loadSpecies(0, k2, 0);
					String s1 = (new StringBuffer()).append(
							labelArray[0]).append(" ").append(
							getStringAt(336)).toString();
					drawIcon(screenGraphics, k2, 153, 154);
					drawText(screenGraphics, s1, 160, 167, 1, 2, 0);
				}
			drawSprite(pointTable[detailIndex], j2 != 0 ? 1
					: flagTable[pointTable[detailIndex]]);
			drawScrollingMessage("");
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(304), true, false);
			}
			// Masks 0x40 and 4 step detailIndex through stepValue with count 11 and wrapping
			// enabled, and set changed so the next frame redraws the page for the new index.
			if (isKeyHeld(0x40) || isKeyHeld(4)) {
				changed = true;
				detailIndex = stepValue(64, 4, detailIndex, 11, true);
			}
			break;
		}

		case 129:
			// Unlike most menus, changed is cleared before drawing, and the dialog header is drawn
			// on every frame.
			switch (lastSoundId) {
			case 0:
				menuItems = (new int[] { 73, 74, 75 });
				break;

			case 1:
				menuItems = (new int[] { 76, 77 });
				break;

			case 9:
				menuItems = (new int[] { 82, 83 });
				break;
			}
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
			}
			changed = false;
			drawMenuItems(screenGraphics, 100, 74, menuItems.length,
					activeIndex, menuItems, 62);
			drawScrollingMessageAt(getStringAt(39), 0, 208, 320, 16);
			GameScreens.drawDialog(getStringAt(64 + lastSoundId), true,
					true);
			break;

		case 132: {
			Dialog.draw(screenGraphics);
			// Maps the first matching key mask to a dialog code, checked in this order. When
			// Dialog.handleKey returns true the screen switches to 101, and either way no
			// updateState follows.
			int DlgCode = 0;
			if (isKeyHeld(0x2100))
				DlgCode = 25;
			else if (isKeyHeld(1))
				DlgCode = 21;
			else if (isKeyHeld(16))
				DlgCode = 32;
			else if (isKeyHeld(64))
				DlgCode = 23;
			else if (isKeyHeld(4))
				DlgCode = 24;
			else if (isKeyHeld(4096))
				DlgCode = 26;
			if (Dialog.handleKey(DlgCode)) {
				GameFlow.applyState(101);
				return;
			}
			return;
		}

		case 137: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
			}
			// Fixed five-entry list with up to six rows visible from scrollOffset2.
			menuItems = (new int[] { 62, 64, 65, 68, 69 });
			drawMenuItems(screenGraphics, 88, 31,
					scrollOffset2 + 6 > menuItems.length ? menuItems.length
							: scrollOffset2 + 6, activeIndex,
					menuItems, 73);
			if (6 < menuItems.length)
				GameScreens.drawTimedCaption(menuItems.length, 6);
			changed = false;
			int l2 = 619 + activeIndex;
			if (activeIndex == 2)
				l2 = 640;
			else if (activeIndex == 3)
				l2 = 626;
			// For indexes 0 to 4 the value set here is the one used; 619 + activeIndex is kept
			// only for any other index.
			switch (activeIndex) {
			default:
				break;

			case 0:
				l2 = 619;
				break;

			case 1:
				l2 = 621;
				break;

			case 2:
				l2 = 622;
				break;

			case 3:
				l2 = 625;
				break;

			case 4:
				l2 = 626;
				break;
			}
			drawScrollingMessageAt((new StringBuffer()).append(
					getStringAt(l2)).append(" - ")
					.append(getStringAt(39)).toString(), 0, 208, 320, 16);
			GameScreens.drawDialog(getStringAt(55), true, true);
			break;
		}

		case 138:
			// The list is drawn only on a full redraw, and the dialog header on every frame.
			menuItems = (new int[] { 901, 902, 903, 904, 905 });
			if (changed) {
				GameScreens.drawBackground(true, false);
				if (!exitRequested2) {
					screenGraphics.setClip(0, 0, 320, 224);
					GameScreens.drawLoadingBackground();
				}
				drawMenuItems(screenGraphics, 160, 47,
						scrollOffset2 + 5, activeIndex, menuItems, 0);
			}
			GameScreens.drawDialog(getStringAt(77), true, true);
			break;

		case 140:
			GameController.updateState();
			return;

		case 141:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// The list grows with dYIndex: 0 gives three entries, a count not divisible by 5
			// gives four, and a nonzero multiple of 5 gives five. For example, 7 gives four and 10
			// gives five.
			if (dYIndex == 0) {
				menuItems = (new int[] { 195, 196, 199 });
			} else if (dYIndex % 5 != 0) {
				menuItems = (new int[] { 195, 196, 199, 197 });
			} else {
				menuItems = (new int[] { 195, 196, 199, 197, 198 });
			}
			drawMenuItems(screenGraphics, 160, 42, scrollOffset2 + 3,
					activeIndex, menuItems, 0);
			if (menuItems.length > 3)
				drawMenuItem(160, 83, 50, 0, 0);
			GameScreens.drawPanel(21, 160, 278, 30);
			// The description string follows the highlighted row, starting at 968.
			drawWrappedText(getStringAt(968 + activeIndex), 160, 172, 8,
					1, 18, 0, -1);

			drawScrollingMessageAt(getStringAt(570), 0, 208, 320, 16);

			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(54), true, true);
			}
			// updateMainMenu returning true ends the frame here. Otherwise break leads to the
			// shared updateState.
			if (!GameRenderer.updateMainMenu())
				break;
			return;

		case 142:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
				GameScreens.drawPanel(80, 25, 160, 155);
				Car.uiSprites.renderer.draw(screenGraphics, 89, 0, 74, 25, 0, 0);
				// Shows page activeIndex, five rows at a time, with row n = activeIndex * 5 + k4,
				// stopping before 121. Scores come from scoreBytes[2n] and [2n+1] and appear only
				// for rows already dealt; row n equal to dYIndex uses style 2. For example,
				// page 2 row 3 is n 13, reading bytes 26 and 27.
				for (int k4 = 0; k4 < 5; k4++) {
					if (activeIndex * 5 + k4 >= 121)
						break;
					if (activeIndex * 5 + k4 < dYIndex) {
						drawText(screenGraphics, (new StringBuffer()).append("").append(scoreBytes[((activeIndex << 1) * 5) + k4 * 2]).toString(), 147, 54 + k4 * 26, 2, 4, 0);
						drawText(screenGraphics, (new StringBuffer()).append("").append(scoreBytes[(activeIndex << 1) * 5 + k4 * 2 + 1]).toString(), 167, 54 + k4 * 26, 2, 1, 0);
					}
					drawText(screenGraphics, (new StringBuffer()).append(getStringAt(974)).append(" ").append(activeIndex * 5 + k4 + 1).toString(), 91, 54 + k4 * 26, 2, 1, activeIndex * 5 + k4 != dYIndex ? 0 : 2);
					drawText(screenGraphics, getStringAt(929), 151, 54 + k4 * 26, 2, 1, activeIndex * 5 + k4 != dYIndex ? 0 : 2);
					GameRenderer.drawSpriteClipped(screenGraphics,
							activeCards[activeIndex * 5 + k4], 192,
							54 + k4 * 26 - 3);
					drawText(screenGraphics, unitNames[activeCards[activeIndex * 5 + k4]], 212, 54 + k4 * 26, 2, 1, 0);
				}

			}
			drawMenuItem(160, 28, 64, 7, 1);
			drawText(screenGraphics, getStringAt(973), 160, 30, 2, 2, 0);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(196), true, false);
			}
			GameController.updateState();
			return;

		case 143:
			// actionCode is -1 while confirmFlag is set, and 659 otherwise.
			actionCode = -1;
			if (changed) {
				GameScreens.drawBackground(true, false);
				changed = false;
			}
			if (!exitRequested2)
				screenGraphics.setClip(0, 0, 320, 224);
			GameScreens.drawLoadingBackground();
			screenGraphics.setClip(0, 0, 320, 224);
			if (!confirmFlag)
				actionCode = 659;
			if (drawSplit) {
				GameScreens.drawRosterScreen();
			} else {
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.fillRectColor(25, 25, 270, 173, 0x060612, true);
				screenGraphics.setColor(0x120625);
				screenGraphics.fillRect(28, 28, 264, 52);
				GameScreens.drawShadowBox(25, 53, 292, 53);
				GameScreens.drawShadowBox(25, 83, 292, 83);
				// The left header shows activeBase, and the right header shows the card chosen by
				// gridCounts for BattleEngine.otherSide.
				int j3 = activeBase;
				drawIcon(screenGraphics, j3, 54, 32);
				drawText(screenGraphics, unitNames[j3], 62, 44 + pixelBytes[1] - 1, 1, 2, 0);
				short word2 = activeCards[gridCounts[BattleEngine.otherSide]];
				drawIcon(screenGraphics, word2, 252, 32);
				drawText(screenGraphics, unitNames[word2], 256, 44 + pixelBytes[1] - 1, 1, 2, 0);
				// inputReset swaps which score is printed first.
				drawText(
					screenGraphics,
					(new StringBuffer())
						.append("")
						.append(inputReset ? BattleEngine.playerA.score
							: BattleEngine.playerB.score)
						.append(" ").append(getStringAt(931))
						.append(" ").append(
							inputReset ? BattleEngine.playerB.score
								: BattleEngine.playerA.score)
						.toString(), 150,
					34 + pixelBytes[0] + 1, 0, 2, 0);

				// Loop bound: difficulty 100 gives 10, a combined score above 100 gives 110,
				// otherwise 10 + visibleCardCount. confirmFlag removes 10. Iterations below
				// visibleCardCount are skipped and rank = l6 - miny, so miny 3 with a bound of 13
				// draws ranks 0 to 9.
				int k5;
				if (difficulty == 100)
					k5 = 10;
				else if (BattleEngine.playerA.score
						+ BattleEngine.playerB.score > 100)
					k5 = 110;
				else
					k5 = 10 + visibleCardCount;
				if (confirmFlag)
					k5 -= 10;
				int miny = visibleCardCount;
				actionTicks++;
				recordIndex = 89;
				for (int l6 = 0; l6 < k5; l6++) {
					int rank = l6 - miny;
					if (l6 < miny)
						continue;
					String s5 = getStringAt(rank + 552);
					int l7 = statTable[BattleEngine.activeSide][rank];
					int j8 = statTable[BattleEngine.otherSide][rank];
					// Rank 9 is shown as 100 * rank 9 / rank 11, or 0 when rank 11 is 0. For
					// example, 7 and 20 give 35.
					if (rank == 9) {
						l7 = statTable[BattleEngine.activeSide][rank + 2] != 0 ? (100 * statTable[BattleEngine.activeSide][rank])
								/ statTable[BattleEngine.activeSide][rank + 2]
								: 0;
						j8 = statTable[BattleEngine.otherSide][rank + 2] != 0 ? (100 * statTable[BattleEngine.otherSide][rank])
								/ statTable[BattleEngine.otherSide][rank + 2]
								: 0;
					}
					// The lower value gets colour 4 and the higher colour 7, reversed for ranks 4
					// to 7. The two sides use opposite choices, and equal values use colour 0.
					// Ranks above 7 get a % suffix.
					int k8 = l7 < j8 ? 4 : 7;
					if (rank == 4 || rank == 5 || rank == 6 || rank == 7)
						k8 = l7 > j8 ? 4 : 7;
					drawText(screenGraphics, (new StringBuffer()).append("").append(l7).append(rank <= 7 ? " " : "%").toString(), 40, recordIndex + rank * 10, 2, 1, l7 != j8 ? k8 : 0);
					int j12 = l7 > j8 ? 4 : 7;
					if (rank == 4 || rank == 5 || rank == 6 || rank == 7)
						j12 = l7 < j8 ? 4 : 7;
					drawText(screenGraphics, (new StringBuffer()).append("").append(j8).append(rank <= 7 ? " " : "%").toString(), 280, recordIndex + rank * 10, 2, 4, l7 != j8 ? j12 : 0);
					drawText(screenGraphics, s5, 160, recordIndex + rank * 10, 2, 2, 0);
				}

				// ai holds (side, entry) pairs, at most one per event, and ai1 holds one event
				// bitmask per entry of each side.
				int ai[] = new int[miny << 1];
				int ai1[][] = new int[2][];
				ai1[0] = new int[cardCounts[0]];
				ai1[1] = new int[cardCounts[1]];
				for (int k11 = 0; k11 < 2; k11++) {
					for (int k9 = 0; k9 < cardCounts[k11]; k9++)
						ai1[k11][k9] = 0;
				}

				// collect each scorer once, with a bit per event
				int i9 = 0;
				// For event l10, byte 2 selects the side and byte 1 is matched against byte 30 of
				// each entry in that side's lData block. Each matching entry is added to ai
				// once and gets bit l10 in its mask.
				for (int l10 = 0; l10 < miny; l10++) {
					byte byte0 = cardStates[l10 * 6 + 2];
					for (int i11 = 0; i11 < cardCounts[byte0]; i11++)
						if (cardStates[l10 * 6 + 1] == lData[byte0
								* 1050 + i11 * 35 + 30]) {
							boolean flag7 = false;
							for (int k13 = 0; k13 < i9 >> 1; k13++) {
								if (ai[(k13 << 1) + 1] != i11
										|| ai[k13 * 2] != byte0)
									continue;
								flag7 = true;
								break;
							}

							if (!flag7) {
								ai[i9] = byte0;
								ai[i9 + 1] = i11;
								i9 += 2;
							}
							ai1[byte0][i11] |= 1 << l10;
						}

				}

				// l11 and i12 are the text origin. When lines are drawn, the origin moves to 32,62
				// over a larger panel split by a line at x 160.
				int l11 = 80;
				int i12 = 65;
				overflowFlag = false;
				if (i9 > 0 && !confirmFlag
						&& drawLines) {
					l11 = 32;
					i12 = 62;
					screenGraphics.setClip(0, 0, 320, 224);
					GameRenderer.drawRating();
					GameScreens.fillRectColor(22, 52, 276, 138, 0x060612, true);
					screenGraphics.setColor(0x503768);
					screenGraphics.drawLine(160, 57, 160, 185);
				}
				int ai2[] = { 0, 0 };
				if (!confirmFlag) {
					// For each collected entry, a list of its events is built by walking from the
					// last event to the first and prepending, so the text reads in event order.
					// Byte 3 adds a value with an apostrophe unless it is -1 or -2, those two add
					// string 1081, and byte 0 differing from byte 2 adds string 889 in brackets.
					for (int j13 = 0; j13 < i9 >> 1; j13++) {
						StringBuffer stringbuffer = new StringBuffer();
						int l13 = ai1[ai[j13 << 1]][ai[(j13 << 1) + 1]];
						for (int j10 = miny - 1; j10 >= 0; j10--) {
							if ((1 << j10 & l13) == 0)
								continue;
							String s2 = "";
							if (cardStates[j10 * 6 + 3] != -2) {
								if (cardStates[j10 * 6 + 3] == -1) {
									s2 = (new StringBuffer()).append(
											s2).append("").toString();
								} else {
									s2 = (new StringBuffer()).append(
											s2).append(
											cardStates[j10 * 6 + 3])
											.append("'").toString();
								}
							}
							if (cardStates[j10 * 6 + 3] == -2
									|| cardStates[j10 * 6 + 3] == -1) {
								s2 = (new StringBuffer())
										.append(s2)
										.append(getStringAt(1081))
										.toString();
							}
							if (cardStates[j10 * 6] != cardStates[j10 * 6 + 2]) {
								s2 = (new StringBuffer()).append(s2)
										.append("(")
										.append(getStringAt(889))
										.append(")").toString();
							}
							// Once the next part no longer fits, "..." is prepended and the older
							// events are dropped.
							if (!GameFlow.fitsWithin(
									stringbuffer,
									s2,
									2)) {
								stringbuffer.insert(0, "...");
								break;
							}
							stringbuffer.insert(0, s2);
						}

						String s = nameTable[ai[j13 << 1]][ai[(j13 << 1) + 1]];
						String s3 = GameFlow.truncateText(
								s, 2);
						// Each side keeps its own row counter ai2, and the other side is drawn 244
						// pixels to the right. Without drawLines only rows 0 and 1 of a side are
						// drawn, since (row + 1) * 10 must be at most 20. From row 2 on,
						// overflowFlag is set.
						if (i12 + (ai2[ai[j13 << 1]] + 1) * 10 <= i12 + 30 - 10
								|| drawLines) {
							drawText(
									screenGraphics,
									(new StringBuffer())
											.append(s3)
											.append(" (")
											.append(stringbuffer
													.toString())
											.append(")")
											.toString(),
									l11
											+ (ai[j13 << 1] == BattleEngine.otherSide ? 244
													: 0),
									i12 + ai2[ai[j13 << 1]] * 10,
									2,
									ai[j13 << 1] == BattleEngine.otherSide ? 4
											: 1, 0);
						}
						if (i12 + (ai2[ai[j13 << 1]] + 1) * 10 > i12 + 30 - 6)
							overflowFlag = true;
						ai2[ai[j13 << 1]]++;
					}

				}
			}
			// The overflow indicator is drawn only in the stat view, never over the roster.
			if (!drawSplit && overflowFlag)
				drawMenuItem(160, 112, 108, 1, 1);
			drawScrollingMessageAt("", 0, 208, 320, 16);
			GameScreens.drawDialog(getStringAt(13), true, false);
			break;

		case 204:
			try {
				GameActions.pollWorker();
				stopSound();
			} catch (Exception exception2) {
				exception2.printStackTrace();
			}
			GameActions.doNothing(204);
			InputState.resetKeys();
			// Key 7 state 1 returns to state 4 and plays sound 1001. State 3 finishes the turn,
			// resets the slot arrays of both sides, sets nextScreen to 103 and moves to screen
			// 206. Every path returns without updateState.
			if (InputState.isHeld(7, 0)) {
				int k6;
				if ((k6 = InputState.keyState(7)) == 1) {
					GameScreens.setState(4);
					exitRequested2 = false;
					exitRequested = false;
					BattleEngine.needsRedraw = true;
					isMuted = false;
					playSound(1001);
					return;
				}
				if (k6 == 3) {
					GameActions.finishTurn();
					GameRenderer.initSlotArrays(0);
					GameRenderer.initSlotArrays(1);
					nextScreen = 103;
					exitRequested2 = false;
					advanceFlag = false;
					GameFlow.applyState(206);
					return;
				}
				if (k6 == 7)
					return;
			}
			return;

		case 205:
			// isMouseDown makes the next screen-101 frame clear input again. The pending screen is
			// either 208, which releases resources, or is applied with scrollDelay set to 6.
			// gameMode is reset to 0 on both paths.
			isMouseDown = true;
			inputLocked = false;
			InputState.clearInput();
			if (pendingScreen == 208)
				GameScreens.releaseResources();
			else {
				GameFlow.applyState(pendingScreen);
				scrollDelay = 6;
			}
			gameMode = 0;
			return;

		case 206: {
			GameActions.doNothing(206);
			int i6 = InputState.countPressed();
			boolean flag8 = InputState.isHeld(19, 0);
			boolean flag10 = InputState.isHeld(10, 0);
			boolean flag12 = InputState.isHeld(12, 0);
			// eFIndex 3 moves to 1 only while keys 19, 10 and 12 are all held. In state 1 with
			// eGIndex 51, exactly one pressed key sets state 6. updateStep gets the current values
			// every frame.
			switch (eFIndex) {
			default:
				break;

			case 1:
				if (eGIndex == 51 && i6 == 1)
					GameScreens.setState(6);
				break;

			case 3:
				if (flag10 && flag8 && flag12)
					eFIndex = 1;
				break;
			}
			InputState.updateStep(eFIndex, eGIndex);
			return;
		}

		case 350: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameScreens.drawPanel(27, 73, 267, 91);
			Car.uiSprites.renderer.draw(screenGraphics, 100, 0, 24, 73, 0, 0);
			GameScreens.drawShadowBox(29, 109, 289, 109);
			String s3;
			drawWrappedText(s3 = wrapText(getStringAt(131), 259), 160, 78, 8, 1, 2, 0, -1);
			String s4;
			// Centres string 92 vertically on y 133. Three lines, for example, start at 133 - 12 =
			// 121.
			int l8 = 133 - ((GameRenderer.countLines(s4 = getStringAt(92)) * 8) >> 1);
			drawWrappedText(s4, 160, l8, 8, 1, 2, 5, -1);
			GameRenderer.drawText(inputBuffer.toString(), cursorPos, 160, 100, 2, 0, 18);
			drawScrollingMessage(getStringAt(92));
			if (changed) {
				GameScreens.drawDialog(getStringAt(981), true, true);
				changed = false;
			}
			// When neither the main menu nor the dialog takes the frame, the text input is updated
			// and break leads to updateState.
			if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
				editName();
				break;
			}
			return;
		}

		case 351:
			actionCode = -1;
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			screenGraphics.setClip(0, 0, 320, 224);
			if (changed) {
				drawMenuItem(160, 100, 147, 11, 1);
				GameScreens.drawPanel(35, 35, 251, 147);
				Car.uiSprites.renderer.draw(screenGraphics, 100, 0, 24, 35, 0, 0);
				drawText(screenGraphics, infoText, 160, 41, 2, 2, 0);
				GameScreens.drawShadowBox(37, 74, 281, 74);
				// Shows the page of six columns containing cursorCol. For example, cursorCol 8
				// shows columns 6 to 11 with the cursor in column 2, and cameraX2 gives the cursor
				// row. All of this is drawn only on a full redraw.
				for (int i7 = 0; i7 < 6; i7++) {
					for (int l9 = 0; l9 < 6; l9++)
						if (gridIds[i7][cursorCol / 6 * 6 + l9] != -1) {
							drawIcon(
									screenGraphics,
									gridIds[i7][cursorCol / 6 * 6 + l9],
									44 + l9 * 44, 83 + i7 * 15);
							GameRenderer.drawSelectionFrame(screenGraphics, 44 + l9 * 44, 83 + i7 * 15);
						}

				}

				int i5 = Car.uiSprites.renderer.frameCount(37);
				Car.uiSprites.renderer.draw(screenGraphics, 37, animTick2 % i5, 42 + (cursorCol % 6) * 44, 80 + cameraX2 * 15, 0, 0);
				drawIcon(screenGraphics, gridCounts[0], 46, 58);
				GameRenderer.drawSelectionFrame(screenGraphics, 46, 58);
				drawText(screenGraphics, labelArray[0], 66, 60, 2, 1, 0);
			}
			drawScrollingMessage((new StringBuffer()).append(
					getStringAt(635)).append(" - ")
					.append(getStringAt(571)).toString());
			if (changed) {
				GameScreens.drawDialog(getStringAt(159), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 352: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameScreens.drawPanel(17, 32, 287, 155);
			Car.uiSprites.renderer.draw(screenGraphics, 61, 0, 7, 27, 0, 0);
			drawText(screenGraphics, inputBuffer.toString(), 160, 32, 2, 2, 0);
			drawIcon(screenGraphics, gridCounts[0], 72, 60);
			drawText(screenGraphics, labelArray[0], 72, 82, 2, 17, 0);
			String s2 = "";
			// Rows 0 to 4 show mData bytes 25 to 29, each as an offset into its own string
			// range starting at 138, 141, 144, 148 and 151. The highlighted row also gets a marker
			// at x 239.
			for (int k7 = 0; k7 < 5; k7++) {
				int k9 = 102 + k7 * 15;
				if (k7 == activeIndex) {
					Car.uiSprites.renderer.draw(screenGraphics, 101, 0, 20, k9, 0, 0);
					drawMenuItem(239, (k9 + 1), 34, 7, 1);
				}
				switch (k7) {
				case 0:
					s2 = getStringAt(138 + mData[25]);
					break;

				case 1:
					s2 = getStringAt(141 + mData[26]);
					break;

				case 2:
					s2 = getStringAt(144 + mData[27]);
					break;

				case 3:
					s2 = getStringAt(148 + mData[28]);
					break;

				case 4:
					s2 = getStringAt(151 + mData[29]);
					break;
				}
				int l9 = k9 + (bitmapBytes[1] / 2 - 3);
				drawText(screenGraphics, s2, 240, l9, 2, 2, 0);
				drawText(screenGraphics, getStringAt(k7 + 133), 65, l9, 2, 1, 0);
			}
			screenGraphics.drawImage(portraitImage, 211 - (portraitImage.getWidth() >> 1), 77, 6);
			screenGraphics.setClip(0, 0, 320, 224);
			// The model is marked dirty and rebuilt before setFrame(293) so the mirrored draw uses
			// current data. BattleEngine.activeSide decides the mirroring.
			Car.model.dirty = true;
			Car.model.rebuild();
			Car.model.setFrame(293, false);
			Car.model.renderer.drawMirrored(screenGraphics, 211, 77,
					Car.model.posX, Car.model.posY,
					Car.model.heading, BattleEngine.activeSide);
			String s7 = getStringAt(38);
			if (activeIndex == 0)
				s7 = (new StringBuffer()).append(getStringAt(636))
						.append(" - ").append(s7).toString();
			drawScrollingMessage(s7);
			if (changed) {
				GameScreens.drawDialog(getStringAt(167), true, true);
				changed = false;
			}
			GameController.updateState();
			return;
		}

		case 353:
		case 358:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameActions.drawStatsScreen();
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				GameScreens.drawDialog(getStringAt(161), false, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 354:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			screenGraphics.setClip(0, 0, 320, 224);
			if (changed) {
				GameScreens.drawPanel(18, 42, 284, 149);
				Car.uiSprites.renderer.draw(screenGraphics, 61, 0, 7, 37, 0, 0);
				drawText(screenGraphics, getStringAt(65), 160, 42, 2, 2, 0);
			}
			screenGraphics.setColor(0xff0004f4);
			// The highlight bar at 63 + activeIndex * 25 lines up with the rows drawn at 62 + j7 *
			// 25.
			screenGraphics.fillRect(21, 63 + activeIndex * 25, 278, 18);
			for (int j7 = 0; j7 < 5; j7++) {
				int i10 = 62 + j7 * 25;
				drawText(
					screenGraphics,
					getStringAt(j7 + 901),
					160,
					i10 + 9,
					2,
					18, 0
					);
			}

			drawScrollingMessage((new StringBuffer()).append(
					getStringAt(637)).append(" - ")
					.append(getStringAt(570)).toString());
			if (changed) {
				GameScreens.drawDialog(getStringAt(160), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 355:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
				GameScreens.drawPanel(15, 42, 290, 150);
				GameScreens.drawShadowBox(156, 42, 156, 187);
				Car.uiSprites.renderer.draw(screenGraphics, 61, 0, 7, 39, 0, 0);
				drawText(screenGraphics, infoText, 160, 44, 2, 2, 0);
				drawWrappedText((new StringBuffer()).append(
						getStringAt(498)).append("^")
						.append(labelTexts[0]).toString(), 228, 110, 8,
						1, 18, 0, -1);
				// One row per entry of cardIdList, 18 pixels apart from y 128. rankNames must be
				// at least as long as cardIdList. The highlighted row gets sprite 78 drawn twice.
				for (int j9 = 0; j9 < cardIdList.length; j9++) {
					int j10 = 128 + j9 * 18;
					if (j9 == activeIndex) {
						Car.uiSprites.renderer.draw(screenGraphics, 78, 0, 18, j10 - 10 + 2, 0, 0);
						Car.uiSprites.renderer.draw(screenGraphics, 78, 0, 21, j10 - 10 + 2, 0, 0);
					}
					drawText(screenGraphics, rankNames[j9], 48, j10 - 2, 2, 17, 0);
					drawIcon(screenGraphics, cardIdList[j9], 32, j10 - 7);
					GameRenderer.drawSelectionFrame(screenGraphics, 32, j10 - 7);
				}

				GameScreens.drawHeaderBar(228, 160, 18);
				drawShape(228, 160, 2, cardImages[0], 0, 1, 0x0303ff);
			}
			// Record bytes 23, 24 and 25 are redrawn on every frame, outside the full-redraw
			// block.
			drawIcon(screenGraphics, mData[23], 32, 67);
			GameRenderer.drawSelectionFrame(screenGraphics, 32, 67);
			drawText(screenGraphics, detailText, 48, 73, 2, 17, 0);
			drawText(
				screenGraphics,
				(new StringBuffer())
					.append(getStringAt(128))
					.append(" ")
					.append(
						getStringAt(138 + mData[25]))
					.toString(), 32, 91, 2, 17, 0);
			drawText(
				screenGraphics,
				(new StringBuffer())
					.append(getStringAt(129))
					.append(" ")
					.append(mData[24])
					.toString(), 32, 106, 2, 17, 0
				);
			screenGraphics.drawImage(portraitImage, 228 - (portraitImage.getWidth() >> 1), 85, 6);
			screenGraphics.setClip(0, 0, 320, 224);
			Car.model.dirty = true;
			Car.model.rebuild();
			Car.model.setFrame(293, false);
			Car.model.renderer.drawMirrored(screenGraphics, 228, 85,
					Car.model.posX, Car.model.posY,
					Car.model.heading, BattleEngine.activeSide);
			drawScrollingMessage((new StringBuffer()).append(
					getStringAt(638)).append(" - ")
					.append(getStringAt(570)).toString());
			if (changed) {
				GameScreens.drawDialog(getStringAt(171), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 356:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameActions.drawScrollList();

			// The caption is drawn only while editCountUp is positive.
			if (editCountUp > 0)
				drawScrollingMessage(getStringAt(639));
			if (changed) {
				GameScreens.drawDialog(getStringAt(164), true, true);
				changed = false;
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;

		case 359:
		case 360:
		case 361:
		case 362:
		case 500:
		case 504:
		case 505:
		case 506:
		case 513:
		case 514:
		case 752:
		case 753: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// The list depends on the screen id. The final else covers 505: with gameMode2 7 it
			// has a fifth entry when isBrief is set, and otherwise four.
			if (i == 500) {
				if (gameMode2 == 6)
					menuItems = (new int[] { 195, 196, 204, 206, 207, 209 });
				else
					menuItems = (new int[] { 195, 196, 157, 158, 206, 209 });
			} else if (i == 504) {
				if (gameMode2 == 6) {
					menuItems = (new int[] { 200, 201, 202 });
				} else {
					menuItems = (new int[] { 200, 201, 202, 170 });
				}
			} else if (i == 506) {
				menuItems = (new int[] { 210, 211, 214 });
			} else if (i == 359) {
				menuItems = (new int[] { 161, 215, 164 });
			} else if (i == 360) {
				menuItems = (new int[] { 165, 166 });
			} else if (i == 361) {
				menuItems = (new int[] { 168, 169 });
			} else if (i == 362) {
				menuItems = (new int[] { 168, 169 });
			} else if (i == 513) {
				menuItems = (new int[] { 205, 87 });
			} else if (i == 514) {
				menuItems = (new int[] { 239, 240, 238 });
			} else if (i == 752) {
				menuItems = (new int[] { 195, 196, 204, 206, 209 });
			} else if (i == 753 || gameMode2 != 7) {
				menuItems = (new int[] { 233, 234, 235, 236 });
			} else {
				if (isBrief) {
					menuItems = (new int[] { 233, 234, 235, 236, 237 });
				} else {
					menuItems = (new int[] { 233, 234, 235, 236 });
				}
			}
			// Up to five rows are visible, or four on screen 500.
			int j6 = menuItems.length <= 5 ? menuItems.length : 5;
			if (i == 500)
				j6 = menuItems.length > 4 ? 4 : menuItems.length;
			if (i == 500) {
				Car.sprites2.renderer.drawMirrored(screenGraphics, 14, 21, false, false, Car.sprites2.heading, 0);
				// Screen 500 shows two counters derived from dYIndex, dYIndex / 2 + 1 and
				// dYIndex % 2 + 1. For example, 5 gives 3 and 2.
				drawText(screenGraphics, (new StringBuffer()).append(getStringAt(974)).append(" ").append(dYIndex / 2 + 1).toString(), 14, 43 - (bitmapBytes[2] >> 1), 2, 1, 0);
				drawText(screenGraphics, (new StringBuffer()).append(getStringAt(247)).append(" ").append(dYIndex % 2 + 1).toString(), 14, 43 + (bitmapBytes[2] >> 1) + 2, 2, 1, 0);
				if (gameMode2 == 6) {
					Car.uiSprites.renderer.draw(screenGraphics, 50, 0, 70, 21, 0, 0);
					drawText(screenGraphics, GameActions.portraitLabel(eSIndex), 70, 39, 2, 1, 0);
					if (GameFlow.isSpecialStage()) {
						Car.uiSprites.renderer.draw(screenGraphics, 51, 0, 127, 21, 0, 0);
						drawText(screenGraphics, getStringAt(210), 127, 39, 2, 1, 0);
					}
				}
				GameScreens.drawLoadingBar(0, 199);
			}
			drawScrollingMessageAt(getStringAt(570), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				// Header string: 513 and 360 use 27, and 505 takes the first set flag in the order
				// isBrief, isFirst, isSecond, hasCharm, isSpecialMode. When nothing is chosen,
				// 504 uses 206, 506 uses 207 and the rest use 208.
				int l5 = 0;
				if (i == 513 || i == 360)
					l5 = 27;
				else if (i == 505) {
					if (isBrief)
						l5 = 12;
					else if (isFirst)
						l5 = 11;
					else if (isSecond)
						l5 = 202;
					else if (hasCharm)
						l5 = 170;
					else if (isSpecialMode)
						l5 = 237;
				} else if (i == 361) {
					l5 = 165;
				} else if (i == 362) {
					l5 = 166;
				} else if (i == 359) {
					l5 = 157;
				} else if (i == 514) {
					l5 = 237;
				} else if (i == 752) {
					l5 = 267;
				}
				if (l5 != 0)
					GameScreens.drawDialog(getStringAt(l5), true, true);
				else
					GameScreens.drawDialog(getStringAt((i == 504) ? 206 : ((i == 506) ? 207 : 208)), true, true);
			}
			if (isBlank && adjustValue >= 320) {
				// translucent overlay, drawn in four strips of 56 rows
				if (pixelBuffer == null) {
					pixelBuffer = new int[17920];
					for (int i4 = 0; i4 < 17920; i4++)
						pixelBuffer[i4] = 0x80000000;
				}
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 0, 320, 56, true);
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 56, 320, 56, true);
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 56 * 2, 320, 56, true);
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 56 * 3, 320, 56, true);
				GameActions.flushRecords();
				Car.uiSprites.renderer.draw(screenGraphics, 94, 0, 143, 139, 0, 0);
				drawText(screenGraphics, getStringAt(887), 160, 145, 2, 2, 0);
			} else {
				// Centres the visible rows vertically, subtracting before the shift: j6 5 gives
				// (224 - 145) >> 1 = 39, then 15 is added on screen 500 and 5 elsewhere.
				int i3 = 224 - j6 * 29 >> 1;
				drawMenuItems(screenGraphics, 88, i3 + ((i != 500) ? 5 : 15), j6 + scrollOffset2 <= menuItems.length ? j6 + scrollOffset2 : menuItems.length, activeIndex, menuItems, 73);
				if (menuItems.length > 5)
					GameScreens.drawTimedCaption(menuItems.length, i == 500 ? 4 : 5);
			}
			// Screens other than 500 and 504 always update. Those two update only when neither the
			// main menu nor the dialog took the frame.
			if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()
					|| i != 500 && i != 504)
				GameController.updateState();
			if (i == 500) {
				GameActions.updateMlCheatMode();
			}
			return;
		}

		case 363: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			String s4[] = { getStringAt(174), getStringAt(175),
					getStringAt(176), getStringAt(177),
					getStringAt(178), getStringAt(179) };
			GameScreens.drawPanel(30, 55, 260, 118);
			Car.uiSprites.renderer.draw(screenGraphics, 100, 0, 24, 50, 0, 0);
			drawIcon(screenGraphics, gridCounts[0], 42, 54);
			GameRenderer.drawSelectionFrame(screenGraphics, 42, 54);
			drawText(screenGraphics, labelArray[0], 62, 56, 2, 1, 0);
			for (int i8 = 0; i8 < 6; i8++) {
				drawText(screenGraphics, s4[i8], 56 + i8 * 41, 77, 1, 2, 0);
				// Values are read as unsigned bytes. Column 5 is byte 3 minus byte 4.
				if (i8 == 5) {
					drawText(screenGraphics, (new StringBuffer()).append("").append((statBytes[recordTicks][3] & 0xff) - (statBytes[recordTicks][4] & 0xff)).toString(), 56 + i8 * 41, 93, 1, 2, 0);
				} else {
					drawText(screenGraphics, (new StringBuffer()).append("").append(statBytes[recordTicks][i8] & 0xff).toString(), 56 + i8 * 41, 93, 1, 2, 0);
				}
			}
			screenGraphics.setClip(0, 0, 320, 224);
			screenGraphics.setColor(0x503768);
			screenGraphics.drawRect(32, 106, 256, 1);
			drawText(screenGraphics, getStringAt(185), 41, 114, 1, 1, 0);
			String s5 = getStringAt(925);
			String s7;
			// With no results, 0 is printed followed by the separator string 925 and 00.
			if ((statBytes[recordTicks][0] & 0xff)
					+ (statBytes[recordTicks][1] & 0xff)
					+ (statBytes[recordTicks][2] & 0xff) == 0) {
				s7 = (new StringBuffer()).append("0").append(s5)
						.append("00").toString();
			} else {
				// win rate in hundredths of a percent
				int l7 = ((statBytes[recordTicks][0] & 0xff) * 10000)
						/ ((statBytes[recordTicks][0] & 0xff)
								+ (statBytes[recordTicks][1] & 0xff) + (statBytes[recordTicks][2] & 0xff));
				// l7 is the share of byte 0 in hundredths of a percent, and remainders under 10
				// get a leading zero. For example, 3 of 8 gives 3750 and prints 37, separator, 50.
				// 1 of 11 gives 909 and prints 9, separator, 09.
				if (l7 % 100 < 10) {
					s7 = (new StringBuffer()).append(l7 / 100)
							.append(s5).append("0").append(l7 % 100)
							.toString();
				} else {
					s7 = (new StringBuffer()).append(l7 / 100)
							.append(s5).append(l7 % 100).toString();
				}
			}
			drawText(screenGraphics, (new StringBuffer()).append(s7).append("%").toString(), 281, 114, 1, 4, 0);
			drawScrollingMessage("");
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(169), true, false);
			}
			GameController.updateState();
			return;
		}

		case 365:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawPanel(13, 84, 294, 72);
			if (GameActions.hasSpecialEntry()) {
				drawWrappedText(wrapText(
						(new StringBuffer()).append(
								getStringAt(172)).append(
								labelArray[0]).toString(), 274), 160,
						120, 8, 1, 2, 0,
						-1);
			} else {
				drawWrappedText(wrapText(getStringAt(173), 274), 160,
						120, 8, 1, 2, 0,
						-1);
			}
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(210), false, true);
			}
			GameController.updateState();
			return;

		case 366: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawPanel(5, 32, 311, 157);
			Car.uiSprites.renderer.draw(screenGraphics, 61, 0, 7, 28, 0, 0);
			drawIcon(screenGraphics, gridCounts[0], 18, 32);
			drawText(screenGraphics, labelArray[0], 36, 34, 1, 1, 0);
			drawText(screenGraphics, getStringAt(532), 16, 60, 2, 1, 0);
			drawText(screenGraphics, getStringAt(531), 126, 60, 2, 2, 0);
			drawText(screenGraphics, getStringAt(234), 195, 60, 2, 2, 0);
			drawText(screenGraphics, getStringAt(235), 265, 60, 2, 2, 0);
			int i7 = 80;
			// Shows four rows starting at cursorX. Rows before hFlag come from historyBytes,
			// the row at hFlag sums columns 1 to 3 of winTable and lossTable at
			// mData[31], and later rows are skipped without moving i7.
			for (int j8 = cursorX; j8 < cursorX + 4; j8++) {
				String s6;
				int i9;
				int k9;
				int l9;
				if (j8 == hFlag) {
					s6 = (new StringBuffer()).append(2010 + hFlag).append(" - ").append(2011 + hFlag).toString();
					i9 = gridCounts[0];
					k9 = winTable[1][mData[31]] + winTable[2][mData[31]] + winTable[3][mData[31]];
					l9 = lossTable[1][mData[31]] + lossTable[2][mData[31]] + lossTable[3][mData[31]];
				} else if (j8 < hFlag) {
					s6 = (new StringBuffer()).append(2010 + historyBytes[j8 * 5]).append(" - ").append(2011 + historyBytes[j8 * 5]).toString();
					i9 = GameRenderer.readShortBE(historyBytes, j8 * 5 + 1);
					k9 = historyBytes[j8 * 5 + 3] & 0xff;
					l9 = historyBytes[j8 * 5 + 4] & 0xff;
				} else {
					continue;
				}
				screenGraphics.setClip(0, 0, 320, 224);
				screenGraphics.setColor(0x4e2c83);
				screenGraphics.drawRect(7, i7 - 10, 306, 18);
				drawText(screenGraphics, s6, 16, i7 - 1, 2, 1, 0);
				drawIcon(screenGraphics, i9, 120, i7 - 4);
				drawText(screenGraphics, (new StringBuffer()).append("").append(k9).toString(), 195, i7 - 1, 2, 2, 0);
				drawText(screenGraphics, (new StringBuffer()).append("").append(l9).toString(), 265, i7 - 1, 2, 2, 0);
				i7 += 18;
			}

			int sumwin = 0;
			int sumloss = 0;
			// Totals always cover the first 19 history records plus the live row, whatever cursorX
			// is, so historyBytes needs at least 95 bytes.
			for (int sum = 0; sum < 19; sum++) {
				sumwin += historyBytes[sum * 5 + 3] & 0xff;
				sumloss += historyBytes[sum * 5 + 4] & 0xff;
			}

			sumwin += winTable[1][mData[31]] + winTable[2][mData[31]] + winTable[3][mData[31]];
			sumloss += lossTable[1][mData[31]] + lossTable[2][mData[31]] + lossTable[3][mData[31]];

			drawText(screenGraphics, getStringAt(180), 60, 176, 2, 1, 0);
			drawText(screenGraphics, (new StringBuffer()).append("").append(sumwin).toString(), 195, 176, 2, 2, 0);
			drawText(screenGraphics, (new StringBuffer()).append("").append(sumloss).toString(), 265, 176, 2, 2, 0);

			int k10;
			// The indicator appears only when hFlag is above 5.
			if ((k10 = hFlag - 4) <= 0)
				k10 = 1;
			if (k10 > 1)
				drawMenuItemSimple(24, 117, 63, 0);
			drawScrollingMessage("");
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(215), true, false);
			}
			GameController.updateState();
			return;
		}

		case 367:
		case 368:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			if (i == 367)
				menuItems = (new int[] { 188, 189 });
			else
				menuItems = (new int[] { 190, 191 });
			GameScreens.drawPanel(13, 114, 294, 83);
			// Row 0 of screen 368 also shows the selected icon, the label and string 1019. The
			// wrapped text is centred on y 134 by moving up four pixels per line.
			if (activeIndex == 0) {
				String s5 = wrapText(
						i == 367 ? getStringAt(1020)
								: getStringAt(1018), 294);
				if (i != 367) {
					drawWrappedText(
							s5,
							110,
							(134 + (-GameRenderer.countLines(s5) * 8) / 2),
							8, 1, 1, 0, -1);
					drawIcon(screenGraphics, gridCounts[0], 138,
							144);
					drawText(screenGraphics, labelArray[0], 159,
							144, 1, 1, 0);
					drawWrappedText(getStringAt(1019), 110, 164, 8, 1,
							1, 0, -1);
				} else {
					drawWrappedText(
							s5,
							23,
							(134 + (-GameRenderer.countLines(s5) * 8) / 2),
							8, 1, 1, 0, -1);
				}
			} else {
				String s6 = wrapText(i == 367 ? getStringAt(1021) : getStringAt(1017), 294);
				drawWrappedText(s6, 20, (134 + (-GameRenderer.countLines(s6) * 8) / 2), 8, 1, 1, 0, -1);
			}
			drawMenuItems(screenGraphics, 160, 55, 2, activeIndex, menuItems, 0);
			if (changed) {
				if (i == 367)
					GameScreens.drawDialog(getStringAt(186), true, true);
				else
					GameScreens.drawDialog(getStringAt(187), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 369:
			GameRenderer.updateDialog();
			return;

		case 400:
			GameActions.drawNameEntry();
			return;

		case 401:
			GameActions.drawNameConfirm();
			return;

		case 501:
		case 754:
			if (i == 501) {
				GameActions.drawPlayerPanel();
				if (lastAction == 10) {
					drawScrollingMessageAt(getStringAt(1076), 0, 208, 320, 16);
				} else {
					drawScrollingMessageAt(getStringAt(1075), 0, 208, 320, 16);
				}
			} else {
				GameActions.drawPairList();
				drawScrollingMessageAt(getStringAt(1074), 0, 208, 320, 16);
			}
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(196), true, false);
			}

			GameController.updateState();
			return;

		case 502: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			menuItems = (new int[] { 302, 303, 226, 225 });
			// With four entries, top is 91 - 70 / 2 = 56, and rows are 17 pixels apart.
			int top = 91 - ((menuItems.length + 1) * 14) / 2;
			if (changed)
				GameScreens.drawPanel(30, top, 261,
						menuItems.length * 17 + 30);
			for (int i6 = 0; i6 < menuItems.length; i6++) {
				int j7 = top + 12 + i6 * 17;
				if (i6 == activeIndex) {
					Car.uiSprites.renderer.draw(screenGraphics, 77, 0, 33, j7 + 2, 0, 0);
					if (i6 != 1 && i6 != 3)
						drawMenuItemSimple(237, (j7 + 3), 37, 7);
				}
				int k8 = j7 + (bitmapBytes[1] / 2 + 4);
				drawText(screenGraphics, getStringAt(menuItems[i6]), 62, k8, 2, 17, 0);
				String s2 = "";
				// Only rows 0 and 2 show a value, taken from autoPlay and isShown as string
				// 536 or 537. Rows 1 and 3 get no value and no side marker.
				switch (i6) {
				case 0:
					s2 = getStringAt(536 + (autoPlay ? 0 : 1));
					break;

				case 2:
					s2 = getStringAt(536 + (isShown ? 0 : 1));
					break;

				}

				drawText(screenGraphics, s2, 237, k8, 2, 18, 0);
			}

			int j7 = 0;
			if (activeIndex == 0)
				j7 = 653;
			if (activeIndex == 1) {
				j7 = 654;
			} else if (activeIndex == 2)
				j7 = 633;
			else if (activeIndex == 3)
				j7 = 634;
			// The " - " and string 38 suffix is left off when gameMode2 is 6 or 7.
			drawScrollingMessageAt(
					(new StringBuffer())
							.append(
									getStringAt(j7))
							.append(
									(gameMode2 != 6 && gameMode2 != 7) ? (new StringBuffer())
											.append(" - ")
											.append(
													getStringAt(38))
											.toString()
											: "")
							.toString(), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(
						getStringAt(305),
						true,
						activeIndex == 1
								|| activeIndex == 3);
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;
		}

		case 507:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameActions.flushRecords();
			drawScrollingMessageAt((new StringBuffer()).append(
					getStringAt(570)).append(" ").append(
					getStringAt(632)).toString(), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(214), true, false);
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;

		case 508:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// isFilled shows ten pairs in a taller panel, otherwise six.
			GameScreens.drawPanel(80, 30, 160, isFilled ? 166 : 105);
			Car.uiSprites.renderer.draw(screenGraphics, 89, 0, 74, 30, 0, 0);
			drawText(screenGraphics,
					(new StringBuffer())
							.append(getStringAt(65))
							.append(
									isFilled ? " A" : " B").toString(),
					160, 34, 2, 2, 0);
			for (int j4 = 0; j4 < (isFilled ? 10 : 6); j4++) {
				drawIcon(screenGraphics, cShorts[j4 << 1], 95,
						54 + j4 * 13);
				drawText(screenGraphics, unitNames[cShorts[j4 << 1]],
						112, 54 + j4 * 13 + 3, 2, 1, 0);
				drawIcon(screenGraphics, cShorts[(j4 << 1) + 1],
						180, 54 + j4 * 13);
				drawText(screenGraphics,
						unitNames[cShorts[(j4 << 1) + 1]], 197,
						54 + j4 * 13 + 3, 2, 1, 0);
			}

			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(12), false, true);
			}
			GameController.updateState();
			return;

		case 509: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			// The first pressed key's index selects a pair from the two tables. Only index 0 uses
			// a computed value, stepSizes[6] + 1.
			int ai2[] = { stepSizes[6] + 1, 6, 7, 0, 8, 9, 10, 11 };
			int ai3[] = { 400, 200, 500, 0, 0, 0, 0, 0 };
			for (int l3 = 0; l3 < keyPressed.length; l3++) {
				if (keyPressed[l3]) {
					GameActions.setSelection(ai2[l3], ai3[l3]);
					break;
				}
			}

			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(304), false, true);
			}
			GameController.updateState();
			return;
		}

		case 510:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			// The reset routine runs on every frame this screen is shown, not only on entry. The
			// same holds for screens 511 and 512.
			GameActions.resetBaseline();
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(196), false, true);
			}
			GameController.updateState();
			return;

		case 511:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			GameActions.resetSaved();
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(520), false, true);
			}
			GameController.updateState();
			return;

		case 512:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			GameActions.resetCounters();
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(304), false, true);
			}
			GameController.updateState();
			return;

		case 515:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameScreens.drawPanel(28, 25, 264, 67);
			Car.uiSprites.renderer.draw(screenGraphics, 100, 0, 24, 25, 0, 0);
			// Without a loaded effectImages[0], a bordered frame is drawn in place of the icon.
			if (effectImages[0] != null) {
				drawIcon(screenGraphics, selectedCardId, 43, 29);
			} else {
				drawBorderedFrame(0, 43, 29);
			}
			drawText(screenGraphics, getName(selectedCardId),
					70, 31, 1, 1, 0);
			drawText(screenGraphics, getStringAt(257), 258, 50, 2, 2, 0);
			screenGraphics.setColor(5123203);
			screenGraphics.fillRect(31, 64, 258, 22);
			GameScreens.drawStatBar(42, 71, lifeCount);
			drawText(screenGraphics, cardName, 50, 72, 2, 1, 2);
			drawText(screenGraphics, cardDescription, 78, 72, 2, 1, 0);
			Car.uiSprites.renderer.drawMirrored(screenGraphics, 235, 72, false, false, 126, 0);
			drawText(screenGraphics,
					GameActions.portraitLabel(selectedCardValue), 252,
					72, 2, 1, 0);
			GameScreens.fillPanelColor(28, 89, 264, 99, 0xcf082753, true);
			drawText(screenGraphics, getStringAt(132), 160, 99, 1, 2, 2);
			// damageScale is shown times ten, formatted to four characters. The marker below moves
			// 9 pixels for each priceStep.
			drawText(screenGraphics,
					GameActions.formatField((new StringBuffer()).append(
							"").append(damageScale * 10).toString(), 4), 160,
					126, 0, 2, 0);
			drawMenuItemSimple(146 + priceStep * 9, 131, 10, 0);
			screenGraphics.setColor(5123203);
			screenGraphics.drawLine(37, 157, 283, 157);
			drawWrappedText(
					wrapText((new StringBuffer())
							.append(getStringAt(1077))
							.append("^")
							.append(getStringAt(1078))
							.toString(), 264), 160, 166, 8, 1,
					18, 5, -1);
			drawScrollingMessage(getStringAt(260));
			if (changed) {
				GameScreens.drawDialog(getStringAt(257), true, true);
				changed = false;
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;

		case 751:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// Layout 0, or any type while isDefeated is set, shows two blocks of four columns
			// by four rows, with activeCards at column * 4 + row and 16 added for the lower block.
			// Types 1 and 3 show three such columns, and type 2 shows two columns of six.
			if (formationType == 0 || isDefeated) {
				GameScreens.drawPanel(81, 30, 159, 158);
				Car.uiSprites.renderer.draw(screenGraphics, 90,
						0, 80, 30, 0, 0);
				drawText(screenGraphics, "      A        B        C        D      ", 160, 33, 1, 2, 0);
				for (int j2 = 0; j2 < 4; j2++) {
					drawIcon(screenGraphics, activeCards[j2 << 2],
							95 + j2 * 40, 54);
					drawIcon(screenGraphics, activeCards[(j2 << 2)
							+ 1], 95 + j2 * 40, 67);
					drawIcon(screenGraphics, activeCards[(j2 << 2)
							+ 2], 95 + j2 * 40, 80);
					drawIcon(screenGraphics, activeCards[(j2 << 2)
							+ 3], 95 + j2 * 40, 93);
				}

				Car.uiSprites.renderer.draw(screenGraphics, 90,
						0, 80, 108, 0, 0);
				drawText(screenGraphics, "      E        F        G        H      ",
					160, 111, 1, 2, 0);
				for (int k4 = 0; k4 < 4; k4++) {
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 16], 95 + k4 * 40, 133);
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 17], 95 + k4 * 40, 146);
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 18], 95 + k4 * 40, 159);
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 19], 95 + k4 * 40, 172);
				}

				// The cursor column is (eaIndex / 4) % 4, the row is eaIndex % 4, and
				// indexes from 16 up move 79 pixels down. For example, 21 gives column 1 and row 1
				// in the lower block, at 133,143, three pixels above its icon.
				int k5 = Car.uiSprites.renderer.frameCount(37);
				Car.uiSprites.renderer.draw(screenGraphics, 37,
						animTick2 % k5, 93
								+ ((eaIndex / 4) % 4) * 40, 51
								+ (eaIndex % 4) * 13
								+ ((eaIndex / 4) / 4 > 0 ? 79 : 0),
								0, 0);
			} else if ((formationType == 1 || formationType == 3)) {
				GameScreens.drawPanel(85, 70, 150, 79);
				Car.uiSprites.renderer.draw(screenGraphics, 78, 0, 85, 70, 0, 0);
				Car.uiSprites.renderer.draw(screenGraphics, 78, 0, 100, 70, 0, 0);
				drawText(screenGraphics, "    A        B         C   ", 160, 73, 1, 2, 0);
				for (int k2 = 0; k2 < 3; k2++) {
					drawIcon(screenGraphics, activeCards[k2 << 2], 115 + k2 * 40, 90);
					drawIcon(screenGraphics, activeCards[(k2 << 2) + 1], 115 + k2 * 40, 103);
					drawIcon(screenGraphics, activeCards[(k2 << 2) + 2], 115 + k2 * 40, 116);
					drawIcon(screenGraphics, activeCards[(k2 << 2) + 3], 115 + k2 * 40, 129);
				}

				int l5 = Car.uiSprites.renderer.frameCount(37);
				Car.uiSprites.renderer.draw(screenGraphics, 37, animTick2 % l5, 113 + eaIndex / 4 * 40, 87 + (eaIndex % 4) * 13, 0, 0);
			} else if (formationType == 2) {
				GameScreens.drawPanel(93, 40, 134, 104);
				Car.uiSprites.renderer.draw(screenGraphics, 78, 0, 93, 40, 0, 0);
				drawText(screenGraphics, "      A        B      ", 160, 43, 1, 2, 0);
				for (int l2 = 0; l2 < 2; l2++) {
					drawIcon(screenGraphics, activeCards[l2 * 6], 134 + l2 * 40, 60);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 1], 134 + l2 * 40, 73);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 2], 134 + l2 * 40, 86);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 3], 134 + l2 * 40, 99);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 4], 134 + l2 * 40, 112);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 5], 134 + l2 * 40, 125);
				}

				int i6 = Car.uiSprites.renderer.frameCount(37);
				// In the six-row layout the cursor uses eaIndex / 6 for the column and % 6
				// for the row.
				Car.uiSprites.renderer.draw(screenGraphics, 37, animTick2 % i6, 132 + eaIndex / 6 * 40, 57 + (eaIndex % 6) * 13, 0, 0);
			}
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(dYIndex > 0 ? 269 : 266), false, true);
			}
			GameController.updateState();
			return;

		case 756:
		case 760: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawPanel(20, 30, 280, 130);
			String s8;
			if (i == 760)
				s8 = getStringAt(265);
			else
				s8 = getStringAt(264);
			// Centres the wrapped text in the 130-pixel panel: y = 30 + (130 - lineHeight * lines)
			// / 2.
			int j7 = GameRenderer.countLines(s8 = insertLineBreaks(s8, 260, 1));
			GameScreens.drawTimedBanner(s8, 160,
					30 + (130 - bitmapBytes[2] * j7) / 2,
					bitmapBytes[2], 1, 2, 0);

			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				if (i == 760)
					GameScreens.drawDialog(getStringAt(268), true, true);
				else
					GameScreens.drawDialog(getStringAt(268), false, true);
			}
			GameController.updateState();
			return;
		}

		case 757:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawPanel(80, 30, 159, 155);
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(12), false, true);
			}
			GameController.updateState();
			return;

		case 758:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawPanel(80, 30, 159, 155);
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(12), true, true);
			}
			GameController.updateState();
			return;

		case 759:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameActions.drawPanel();
			drawScrollingMessage(getStringAt(1073));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(277), true, true);
			}
			// updateState runs only when updateDialog returns false.
			if (!GameRenderer.updateDialog())
				break;
			return;

		case 1101:
		case 1102: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
			}
			menuItems = (new int[] { 60, 61 });
			String s7 = getStringAt(52);
			if (i == 1102) {
				menuItems = (new int[] { 71, 72 });
				s7 = getStringAt(62);
			}
			drawMenuItems(screenGraphics, 88, 90, menuItems.length,
					activeIndex, menuItems, 73);
			if (6 < menuItems.length)
				GameScreens.drawTimedCaption(menuItems.length, 6);
			changed = false;
			int k4;
			// The caption follows the highlighted row, starting at string 597 on screen 1102 and
			// 627 on screen 1101.
			if (i == 1102)
				k4 = 597 + activeIndex;
			else
				k4 = 627 + activeIndex;
			drawScrollingMessageAt(getStringAt(k4), 0, 208, 320, 16);
			GameScreens.drawDialog(s7, true, true);
			break;
		}

		default:
			return;
		}
		// Shared tail for every case that ends with break.
		GameController.updateState();
	}

}
