/**
 * Menu flow. applyState is the screen switch of the menu system (gameState 2): every screen passes
 * to the next through it, and openMenu enters the menus at a screen from another game state. The
 * other members are small helpers of the screens. All state lives in GameState2's static fields.
 */
public final class GameFlow {

    /**
     * Switches to screen n. The screen left becomes currentScreen, which the Back keys of 119/121
     * (502), 356 (512 or 106) and 515 (507) read. The highlighted row and the scrolling window
     * start at the top, except on the main menu 101, which gets back the row and window it saved
     * when one of its entries was chosen (its row cursor textOffset is moved only by 101 itself).
     * changed asks the new screen for a full redraw, animTick2 restarts its frame count (101
     * starts music 11 when it reaches 1), animationStep marks the entry time for the delayed hints
     * of 103, and exitRequested starts the six-frame transition that ScreenPainter.render plays
     * before the first frame; a caller that sets scrollDelay to 6 skips it. The footer ticker
     * restarts as on a selection change.
     */
    public static void applyState(int n) {
        GameState2.currentScreen = GameState2.screenId;
        GameState2.screenId = n;
        if (n == 101) {
            GameState2.activeIndex = GameState2.blinkState;
            GameState2.scrollOffset2 = GameState2.savedScrollOffset;
            // A match or competition picked from here opens the team pick 103 afresh (pickIndex
            // 0: the first OK picks the home team), on the grid and in no competition's mode
            // until one is picked (the quit of a career comes here too).
            GameState2.pickIndex = 0;
            GameState2.inAction = false;
            GameState2.gameMode2 = GameState2.lastAction = 0;
        } else {
            GameState2.activeIndex = 0;
            GameState2.scrollOffset2 = 0;
        }
        GameState2.changed = true;
        GameState2.animTick2 = 0;
        GameState2.animationStep = GameState2.score;
        GameState2.exitRequested = true;
        GameScreens.syncSelection();
        // 103 walks the grid between minCol and cameraY2: the custom tournament its first five
        // pages, whose OK takes the kind from the column (formationType = column / 8 - 1), the
        // four kinds that 759 and 760 draw; a league level (lastAction 5) the eight columns of its
        // level and the club cup (lastAction 3) 32..79, as 102 sets them for a saved custom team;
        // the careers the clubs (from column 32); the other modes the whole grid. 351 walks
        // gridIds up to its last column that holds a nation (13). The cursor starts inside.
        if (n == 103 || n == 351) {
            GameState2.minCol = 0;
            GameState2.cameraY2 = n == 351 ? 13 : GameState2.gameMode2 == 8 ? 39 : GameState2.tileMap[0].length - 1;
            if (n == 103 && GameState2.gameMode2 == 2 && GameState2.lastAction == 5) {
                GameActions.selectClubColumns(GameState2.uTable[GameState2.selectedMode << 1]);
            } else if (n == 103 && (GameState2.gameMode2 == 6 || GameState2.gameMode2 == 7)) {
                GameActions.selectClubColumns(-1);
            } else if (n == 103 && GameState2.gameMode2 == 1 && GameState2.lastAction == 3) {
                GameState2.minCol = 32;
                GameState2.cameraY2 = 79;
            }
            // The names table holds teams 0..203: a pick that names the team under the cursor
            // (ScreenPainter, GameScreens.isRestricted) stops before the custom team 204's page,
            // column 88, which only the quick match and the wild slot of the editor and the
            // market show.
            if (n == 103 && GameScreens.isRestricted() && !(GameState2.switchPending && GameState2.level == 0)) {
                GameState2.cameraY2 = Math.min(GameState2.cameraY2, 87);
            }
            if (GameState2.cursorCol > GameState2.cameraY2 || GameState2.cursorCol < GameState2.minCol) {
                GameState2.cursorCol = GameState2.scrollRow = GameState2.minCol;
                GameState2.cameraX2 = GameState2.firstRow = 0;
            }
        }
        // The trophy screens 113 and 125 draw the trophy animation, made on entry.
        if (n == 113 || n == 125) {
            GameScreens.loadCalibration();
        }
    }

    /**
     * Enters the menus at screen n after GameScreens.setState(2): the loader's return menu, the
     * first menu after "press key", the in-match pause menu 3 and the match dialog 369. Only screen
     * 3 opens over a running match, so exitRequested2 (read by 101, 120, 138 and 143, and cleared
     * on the ways back to the match) is set for it and cleared for the others, and so is busyFlag,
     * which sends 51, 105, 124 and 600 back to the pause menu or the match.
     */
    public static void openMenu(int n) {
        GameState2.exitRequested2 = n == 3;
        GameState2.busyFlag = n == 3;
        applyState(n);
    }

    /**
     * Screen 103: the grid moved to another block of eight, so its title hints wait again.
     */
    public static void updateTargetPiece() {
        GameState2.animationStep = GameState2.score;
    }

    /**
     * Options 120 (fourth toggle) and 502 (first row): flips the setting shown there as string
     * 536 or 537. It is the sound switch (autoPlay, also the answer to the sound question):
     * turned off, the sound playing stops; turned on, the next playSound plays.
     */
    public static void toggleSound() {
        GameState2.autoPlay = !GameState2.autoPlay;
        if (!GameState2.autoPlay) {
            GameState2.stopSound();
        }
    }

    /**
     * Runs after a menu is drawn: a screen left pending in pendingAction (-1 for none) is applied
     * once its row has been drawn pressed.
     */
    public static void processPendingAction() {
        if (GameState2.pendingAction != -1) {
            int n = GameState2.pendingAction;
            GameState2.pendingAction = -1;
            applyState(n);
        }
    }

    /**
     * Hub 500: the transfer market is open while the next stage of the season calendar is one
     * without a match (type 6).
     */
    public static boolean isSpecialStage() {
        return GameState2.alBytes[GameState2.dYIndex << 1] == 6;
    }

    /**
     * Hub 500, start of a new stage (dYIndex already advanced): in the manager career the clubs
     * answer the bids made on 515 (amBytes records whose byte 8 is -1). A player still at the club
     * is sold (byte 8 1, kept for 507): at the bid if it reaches the asking price of 301 (three
     * quarters of his value), else at the asking price, put in bytes 9-10. A player gone is
     * refused (byte 8 0). Answers show on the hub (isEnabled2) until fire, which keeps the sales.
     */
    public static void loadMapEntries() {
        byte[] offers = GameState2.amBytes;
        for (int offset = 0; offset < 120 && GameState2.gameMode2 == 6; offset += 12) {
            if (offers[offset + 2] != -1 && offers[offset + 8] == -1) {
                int team = GameRenderer.readShortBE(offers, offset);
                GameRenderer.mChain(0, team, 0);
                int slot = GameActions.findPlayer(team, GameRenderer.readShortBE(offers, offset + 5));
                int asking = slot == -1 ? 0 : GameActions.playerValue(0, slot) * 75 / 100;
                offers[offset + 8] = (byte) (slot == -1 ? 0 : 1);
                if (GameRenderer.readShortBE(offers, offset + 3) < asking) {
                    offers[offset + 9] = (byte) (asking >> 8);
                    offers[offset + 10] = (byte) asking;
                }
                GameState2.isEnabled2 = true;
                GameRenderer.mChain(0, GameState2.bShorts[GameState2.eShort], 0);
            }
        }
    }

    /**
     * Screen 600: only the eleven on the pitch who have not been sent off can be picked.
     */
    public static void markValidSlots(boolean[] valid) {
        for (int i = 0; i < valid.length; i++) {
            valid[i] = i < 11 && BattleEngine.currentArmy.units[i].status == 0;
        }
    }

    /**
     * Scorer lines (143, 106): whether text put in front of the minutes already in line still fits
     * the minutes' part of a half-panel line in the given font.
     */
    public static boolean fitsWithin(StringBuffer line, String text, int font) {
        return GameRenderer.measureText(text + line.toString(), font) <= 56;
    }

    /**
     * Scorer lines (143, 106): the name cut, with a dot, to the name's part of a half-panel line in
     * the given font.
     */
    public static String truncateText(String name, int font) {
        if (GameRenderer.measureText(name, font) <= 44) {
            return name;
        }
        int length = name.length();
        String cut;
        do {
            cut = name.substring(0, --length) + ".";
        } while (length > 1 && GameRenderer.measureText(cut, font) > 44);
        return cut;
    }
}
